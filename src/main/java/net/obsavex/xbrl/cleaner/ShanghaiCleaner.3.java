/*
 * Edits an XBRL taxonomy set (dts) and its instance. It copies dimensional arcs into a definition
 * link summary by walking presentation children, moves facts whose concept only exists in the
 * extension namespace, deletes a concept together with its facts and the contexts that use it, and
 * aligns the decimals of numeric facts in presentation sets. The public entry points run bugFix
 * first with this.out set to null so its messages are suppressed, then restore it, report through
 * IOHelper.writeMessage and return _hasBugFixed. factsByConcept is shared state that
 * remapFactNamespaces, removeConcept or adjustDecimals fills and the decimals scan reads.
 */
package net.obsavex.xbrl.cleaner;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.LinkbaseRef;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.core.dimension.ExplicitMember;
import net.obsavex.xbrl.core.dimension.MemberElement;
import net.obsavex.xbrl.filing.CasProcessor;

import org.apache.commons.lang3.StringUtils;

import system.io.IOHelper;
import system.lang.Int32;
import system.lang.MutableInteger;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.util.Pair;
import system.xml.schema.XmlSchemaElement;

public class ShanghaiCleaner extends Cleaner {
	/**
	 * Map key pairing a concept name with a relationship set; equals compares names by value but
	 * the set by identity. The hash is cached lazily, so a combined hash that happens to be 0 is
	 * recomputed on every call.
	 */
	static class RelationshipKey {
		private QName name;
		private RelationshipSet relationshipSet;
		private int cachedHash;

		public RelationshipKey(QName name, RelationshipSet relationshipSet) {
			this.name = name;
			this.relationshipSet = relationshipSet;
		}

		public int hashCode() {
			if(cachedHash == 0) {
				cachedHash = name.hashCode()*31 + relationshipSet.hashCode();
			}
			return cachedHash;
		}

		public boolean equals(Object o) {
			if(this == o) return true;
			if(o instanceof RelationshipKey){
				RelationshipKey other = (RelationshipKey)o; 
				return (other.name.equals(name) && other.relationshipSet == relationshipSet);
			}
			return false;
		}
	}

	private HashSet<QName> pendingNames;

	private Map<QName,List<QName>> alternatives;

	private Map<QName, List<Fact>> factsByConcept;

	/**
	 * A fact that carries a non-empty value for this attribute is left untouched by
	 * roundFactDecimals.
	 */
	public static final QName customDecimalsQName = IQName.get("http://report.obsavex.net/xbrl", "dec");

	private Set<Object> seenObjects;

	private Map<QName, XbrlConcept> conceptsByName;

	/**
	 * Searched first by findDefinitionLinkbase for a relationship that is not read-only.
	 */
	private Collection<RelationshipSet> definitionSets;

	private boolean hasChanges;

	private XbrlConcept currentConcept;

	/**
	 * Only the constructor's three fields are set here; otherSet, firstRelationship,
	 * reverseRelationship and summary start as null.
	 */
	static class ConceptLink {
		XbrlConcept toConcept;

		RelationshipSet set;

		RelationshipSet otherSet;

		XbrlConcept fromConcept;

		Relationship firstRelationship;

		Relationship reverseRelationship;

		ExtendedLinkSummary summary;

		@Override
		public String toString() {
			return fromConcept + " ->" + toConcept;
		}

		ConceptLink(XbrlConcept from, XbrlConcept to, RelationshipSet relationshipSet) {
			fromConcept = from;
			toConcept = to;
			this.set = relationshipSet;
		}
	}

	private String targetName;

	/**
	 * Non-static so collectLinks can pass the enclosing cleaner's dts to each summary.
	 */
	class DocumentPair {
		XbrlDocument first = null;

		XbrlDocument second = null;

		Map<ExtendedLink, ExtendedLinkSummary> summaries = null;

		public boolean isIncomplete() {
			if (first != null && second != null) return false;
			return true;
		}

		/**
		 * Only direct children of the document element are examined; extended links nested deeper
		 * are not summarised.
		 */
		private void collectLinks(XbrlDocument document, Map<ExtendedLink, ExtendedLinkSummary> map) {
			for (XdmNode node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof ExtendedLink) {
					ExtendedLink link = (ExtendedLink) node;
					map.put(link, new ExtendedLinkSummary(link, ShanghaiCleaner.this.dts));
				}
			}
		}

		/**
		 * Both first and second must be set (isIncomplete returns false) before calling, since
		 * collectLinks dereferences each document.
		 */
		public Map<ExtendedLink, ExtendedLinkSummary> buildSummaries() {
			summaries = new HashMap<>();
			collectLinks(first, summaries);
			collectLinks(second, summaries);
			return summaries;
		}
	}

	static class LinkbaseEntry {
		private String path;

		private LinkbaseRef linkbaseRef;

		private Linkbase linkbase;

		public boolean handled;
	}

	static final BigDecimal ONE_TENTH = new BigDecimal("0.1");

	/**
	 * Returns false when the from-concept or pres is null, when the to-concept is not a dimension,
	 * or when the summary refuses the hypercube-dimension arc; otherwise it copies the arc order
	 * and adds every domain found under the dimension in pres.
	 */
	private boolean addHypercubeDimension(ExtendedLinkSummary outLinkSummary, Relationship hypercualRelationDef,
			RelationshipSet pres) {
		XbrlConcept hypercubeEle = hypercualRelationDef.fromConcept();
		if (hypercubeEle == null || pres == null) return false;
		XbrlConcept dimensionEle = hypercualRelationDef.toConcept();
		if (dimensionEle == null || !dimensionEle.isDimension()) return false;

		Relationship res = outLinkSummary.addRelationship(hypercubeEle, dimensionEle, QNameConstants.definitionArc,
				"http://xbrl.org/int/dim/arcrole/hypercube-dimension");
		if (res == null) return false;

		res.arc().setOrder(hypercualRelationDef.arc().getOrder());
		Collection<Relationship> domains = pres.getChildren(dimensionEle);

		for (Relationship domainRel : domains) {
			// Each domain gets its own visited set, so a member shared by two domains is added
			// under both.
			addDimensionDomain(outLinkSummary, domainRel, pres, new HashSet());
			// A default member is added only when the dimension has exactly one child in pres, and
			// only if the DTS declares no default or declares that same root. Example: dimension D
			// with the single child DomainA and no declared default gets a dimension-default arc
			// D→DomainA; with two children, no default arc is added.
			if (domains.size() == 1) {
				QName defaultDim = dts.getDefaultDimensionMember(dimensionEle.getQName()); // distinguish default
				XbrlConcept domainRoot = domainRel.toConcept();
				if (domainRoot != null
						&& (defaultDim == null || defaultDim.equals(domainRoot.getQName()))) addDefaultMember(
						outLinkSummary, domainRel);
			}
		}

		return true;
	}

	/**
	 * Adds the dimension-domain arc unless it already exists, then recurses through
	 * addDomainMember with the shared visited set. A relationship already visited returns true
	 * without any work, which stops cycles in pres.
	 */
	private boolean addDimensionDomain(ExtendedLinkSummary outLinkSummary, Relationship dimensionRel,
			RelationshipSet pres, Set<Relationship> visited) {
		if (visited.contains(dimensionRel)) return true;

		XbrlConcept dimensionEle = dimensionRel.fromConcept();
		XbrlConcept domain = dimensionRel.toConcept();
		if (dimensionEle == null || domain == null) return false;

		if (!outLinkSummary.containsRelationship(dimensionEle, domain, "http://xbrl.org/int/dim/arcrole/dimension-domain")) {
			Relationship res = outLinkSummary.addRelationship(dimensionEle, domain, QNameConstants.definitionArc,
					"http://xbrl.org/int/dim/arcrole/dimension-domain");
			if (res == null) return false;
			res.arc().setOrder(dimensionRel.arc().getOrder());
		}

		visited.add(dimensionRel);

		for (Relationship children : pres.getChildren(domain)) {
			addDomainMember(outLinkSummary, children, pres, visited);
		}

		return true;
	}

	/**
	 * The order of the default arc is always set to "2.0" instead of being copied from the
	 * presentation arc.
	 */
	private boolean addDefaultMember(ExtendedLinkSummary outLinkSummary, Relationship defaultMemberRel) {
		XbrlConcept dimension = defaultMemberRel.fromConcept();
		XbrlConcept domainMember = defaultMemberRel.toConcept();
		if (dimension == null || domainMember == null) return false;

		Relationship res = outLinkSummary.addRelationship(dimension, domainMember, QNameConstants.definitionArc,
				"http://xbrl.org/int/dim/arcrole/dimension-default");
		if (res == null) return false;

		res.arc().setOrder("2.0");
		return true;
	}

	/**
	 * Returns the number of domain-member arcs newly added in this subtree. Arcs that already
	 * exist count 0 but are still descended into. Example: Domain→A→B with neither arc present
	 * returns 2.
	 */
	private int addDomainMember(ExtendedLinkSummary outLinkSummary, Relationship domainRel, RelationshipSet pres,
			Set<Relationship> visited) {
		if (outLinkSummary == null || domainRel == null) return 0;
		if (visited.contains(domainRel)) return 0;

		XbrlConcept domain = domainRel.fromConcept();
		XbrlConcept domainMember = domainRel.toConcept();
		if (domain == null || domainMember == null) return 0;

		int outCount = 0;

		if (!outLinkSummary.containsRelationship(domain, domainMember, "http://xbrl.org/int/dim/arcrole/domain-member")) {
			Relationship res = outLinkSummary.addRelationship(domain, domainMember, QNameConstants.definitionArc,
					"http://xbrl.org/int/dim/arcrole/domain-member");
			// When the summary refuses the arc, the whole subtree is abandoned and this
			// relationship is not marked visited.
			if (res == null) return 0;
			res.arc().setOrder(domainRel.arc().getOrder());
			outCount++;
		}

		visited.add(domainRel);
		// collect
		for (Relationship children : pres.getChildren(domainMember)) {
			outCount += addDomainMember(outLinkSummary, children, pres, visited);
		}
		return outCount;
	}

	/**
	 * Returns the extended link that owns the arc of the first relationship that is not read-only,
	 * or null if every relationship is read-only.
	 */
	private ExtendedLink findWritableLink(RelationshipSet pres) {
		for (Relationship r : pres.getRelationships()) {
			if (r.isReadOnly()) continue;
			return r.arc().getOwnerExtended();
		}
		return null;
	}

	/**
	 * Three fallbacks in order: the linkbase owning a writable relationship in definitionSets
	 * (returned without addMissingArcroleRefs), then the first writable linkbase that already has
	 * a definitionLink child, then the last writable linkbase whose URI ends in definition.xml or
	 * def.xml. The result may be null.
	 */
	private Linkbase findDefinitionLinkbase() {
		for (RelationshipSet set : definitionSets) {
			for (Relationship r : set.getRelationships()) {
				if (r.isReadOnly()) continue;
				return r.arc().getOwnerExtended().getOwnerLinkbase();
			}
		}

		Linkbase definitionBase = null;
		for (IXbrlDocument docBase : dts.getDocuments()) {
			if (docBase.isReadOnly()) continue;
			if (!(docBase instanceof XbrlDocument)) continue;
			XbrlDocument doc = (XbrlDocument) docBase;
			if (!(doc.getDocumentElement() instanceof Linkbase)) continue;
			Linkbase linkbase = (Linkbase) doc.getDocumentElement();
			XdmNode node = linkbase.getFirstChild();
			while (node != null) {
				if (node.getNodeNature() == 2 && QNameConstants.definitionLink.equals(node.getNodeName())) {
					addMissingArcroleRefs(linkbase);
					return linkbase;
				}
				node = node.getNextSibling();
			}

			String name = doc.getBaseURI();
			if (name.endsWith("definition.xml") || name.endsWith("def.xml")) {
				definitionBase = linkbase;
			}
		}
		addMissingArcroleRefs(definitionBase);
		return definitionBase;
	}

	/**
	 * Handles only facts whose name is unknown to the DTS but whose local name exists in
	 * extendNamespaceURI. Any exception is printed and ends the remaining work.
	 */
	private void remapFactNamespaces() {
		if (xbrlInstance == null) return;
		if (StringUtils.isEmpty(extendNamespaceURI)) return;

		this.factsByConcept = xbrlInstance.getAllFacts(true);
		try {
			for (Map.Entry<QName, List<Fact>> e : factsByConcept.entrySet()) {
				XbrlConcept concept = dts.getConcept(e.getKey());
				if (concept != null) continue;
				concept = dts.getConcept(e.getKey().getLocalPart(), this.extendNamespaceURI);
				if (concept == null) continue;

				boolean isDuration = concept.getPeriodType() == PeriodType.Duration;
				for (Fact fact : e.getValue()) {
					Context context = fact.getContext();
					// A fact without a context counts as non-duration; a fact whose period type
					// differs from the concept's is skipped.
					boolean isDurationFact = (context != null && context.getPeriodType() == PeriodType.Duration);
					if (isDurationFact != isDuration) continue;

					// The prefix is captured before the copy so that its namespace declaration can
					// be stripped from the new element afterwards.
					String nsprefix = fact.getPrefixOfNamespace(fact.getNamespaceURI());
					Fact newFact = xbrlInstance.createFact(concept.getQName());
					fact.copyTo(newFact);

					XdmElement pnode = fact.getParent();
					// Inserting before removing keeps the fact at the same position in document
					// order.
					pnode.insertBefore(newFact, fact);
					pnode.removeChild(fact);
					newFact.removeAttributeNode(nsprefix, "http://www.w3.org/2000/xmlns/");
					_hasBugFixed = true;
					fixBug("fact " + fact.getLocalName() + " ns: " + fact.getNamespaceURI() + " ->" + this.extendNamespaceURI);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Accepts "prefix:name", resolved through the DTS, or a bare local name looked up in the
	 * editable entry schema. If no concept is found, a QName is still built so that leftover facts
	 * and contexts can be deleted.
	 */
	public boolean removeConcept(String qname) {
		_targetAction = TargetAction.RemoveConcept;
		if (StringUtils.isEmpty(qname)) {
			IOHelper.writeMessage(this.out, "请提供删除的元素名！");
			return false;
		}

		OutputStream old_out = this.out;
		this.out = null;
		bugFix();
		this.out = old_out;

		XbrlSchema extendedSchema = null;
		// The last writable entry schema wins when there are several.
		for (XbrlSchema ss : this.getEntrySchema()) {
			if (ss == null || ss.isReadOnly()) continue;
			extendedSchema = ss;
		}
		if (extendedSchema == null) {
			IOHelper.writeMessage(this.out, "没有找到可编辑的入口分类标准！");
			return false;
		}

		XbrlConcept concept = null;
		if (qname.contains(":")) {
			concept = dts.getConcept(qname);
		} else {
			XmlSchemaElement e = extendedSchema.getElementByName(qname);
			if (e != null && e instanceof XbrlConcept) concept = (XbrlConcept) e;
		}
		if (concept != null && concept.getSchema().isReadOnly()) {
			IOHelper.writeMessage(this.out, qname + "元素所在Schema文件不可修改！");
			return false;
		}

		QName name = concept != null ? concept.getQName() : null;
		// use prefix resolve QName

		if (concept == null) {// find Element by QName
			// Example: "abc:Foo" resolves the prefix "abc" through the DTS and keeps the local
			// part "Foo"; an unresolvable prefix aborts.
			int n = qname.indexOf(":");
			if (n != -1) {
				String nsURI = dts.getNamespaceOfPrefix(qname.substring(0, n));
				if (StringUtils.isEmpty(nsURI)) {
					IOHelper.writeMessage(this.out, "解析元素名失败，前缀未定义！");
					return false;
				}
				name = extendedSchema.createQName(nsURI, qname.substring(n + 1));
			} else {
				name = extendedSchema.createQName(extendedSchema.getTargetNamespace(), qname);
			}
		}

		// remove fact and context
		if (this.xbrlInstance != null) {
			// Refreshed here so the list reflects facts already removed or moved by bugFix.
			this.factsByConcept = xbrlInstance.getAllFacts(true);
			List<Fact> list = factsByConcept.get(name);
			if (list != null) {
				for (Fact fact : list) {
					IOHelper.writeMessage(this.out, "remove " + fact.toString());
					_hasBugFixed = true;
					XdmElement node = fact.getParent();
					node.removeChild(fact);
					fact.getOwnerDocument().setModified(true);
				}
			}
			factsByConcept.remove(name);

			Map<Context, List<Fact>> allFacts = xbrlInstance.getAllItemsGroupByContext();
			for (Context contextRef : xbrlInstance.getContexts()) {
				// if contextRef has concept name dimension then remove it
				Map<QName, MemberElement[]> dimDefs = contextRef.getDimensionContents();
				// A context is removed when the name appears either as a dimension key or as the
				// value of an explicit member.
				boolean clean = dimDefs.containsKey(name);
				if (!clean) {
					for (MemberElement[] dims : dimDefs.values()) {
						for (MemberElement md : dims) {
							if (md instanceof ExplicitMember && name.equals(((ExplicitMember) md).getDimensionContent())) {
								clean = true;
								break;
							}
						}
					}
				}
				if (!clean) continue;
				List<Fact> facts = allFacts.get(contextRef);
				if (facts != null) {
					for (Fact fact : facts) {
						IOHelper.writeMessage(this.out, "remove " + fact.toString());
						XdmElement node = fact.getParent();
						node.removeChild(fact);
						fact.getOwnerDocument().setModified(true);
						_hasBugFixed = true;
					}
				}
				// The context is removed even when no facts refer to it.
				contextRef.getParent().removeChild(contextRef);
				contextRef.getOwnerDocument().setModified(true);
				_hasBugFixed = true;
			}
		}

		// remove concept definition
		if (concept != null) {
			XbrlSchema schema = concept.getSchema();
			if (concept.getSchema().removeConcept(dts, concept, true)) {
				schema.setModified(true);
				_hasBugFixed = true;
				IOHelper.writeMessage(this.out, "删除元素定义及其关系.");
			}
		}

		old_out = this.out;
		this.out = null;
		// Output is suppressed again, and sets are rebuilt and unused role types pruned only when
		// relationship sets are pending.
		if (pendingRelationshipSets.size() > 0) {
			rebuildRelationshipSet();
			pruneUnusedRoleTypes();
		}
		this.out = old_out;

		return this._hasBugFixed;
	}

	/**
	 * 统一展示关系下数值元素的精度（decimals）。
	 * 
	 * @param roleURI 展示关系的角色，为空时处理全部展示关系
	 * @param conceptId 根元素的ID，为空时处理整个展示关系
	 */
	public boolean adjustDecimals(String roleURI, String conceptId) {
		// factsByConcept is reused if an earlier step already filled it, otherwise loaded once
		// here.
		_targetAction = TargetAction.AdjustDecimals;
		OutputStream old_out = this.out;
		this.out = null;
		bugFix();
		this.out = old_out;

		if (xbrlInstance == null) return false;
		XbrlConcept concept = null;
		if (!StringUtils.isEmpty(conceptId)) {
			concept = dts.getConceptById(conceptId);
			if (concept == null) {
				IOHelper.writeMessage(this.out, "指定的根元素未找到：" + conceptId);
				return false;
			}
		}

		if (factsByConcept == null) this.factsByConcept = xbrlInstance.getAllFacts(true);

		RelationshipSet rs = null;
		ArrayList<RelationshipSet> tasks;

		if (!StringUtils.isEmpty(roleURI)) {
			rs = dts.getPresentationRelationships(roleURI);
			if (rs == null) {
				IOHelper.writeMessage(this.out, "展示关系没有找到：" + roleURI);
				return false;
			}
			tasks = new ArrayList<>();
			tasks.add(rs);
		} else {
			tasks = new ArrayList<>();
			tasks.addAll(dts.getPresentationRelationships());
		}

		// One ConceptInfo serves all tasks; scanFactDecimals clears its collections at the start
		// of each set, so nothing carries over between sets.
		ConceptInfo info = new ConceptInfo(concept);
		for (RelationshipSet pres : tasks) {
			scanFactDecimals(pres, info);
		}
		return this._hasBugFixed;
	}

	/**
	 * Scratch state for one presentation set. The four concept sets sort concepts by
	 * CasProcessor.getConceptDataType code: 0 into ancestors2, 2 into children2, 4 into ancestors
	 * and 6 into children. counter receives parsed decimals.
	 */
	private static class ConceptInfo {
		final XbrlConcept concept;
		Set<Object> visited = new HashSet<>();
		MutableInteger counter = new MutableInteger();
		Set<XbrlConcept> ancestors = new HashSet<>();
		Set<XbrlConcept> children = new HashSet<>();
		Set<XbrlConcept> ancestors2 = new HashSet<>();
		Set<XbrlConcept> children2 = new HashSet<>();

		ConceptInfo(XbrlConcept newConcept) {
			concept = newConcept;
		}
	}

	/**
	 * Collects the concepts reachable in pres (all targets, or those under info.concept), then for
	 * each numeric, non-abstract concept with facts folds the minimum and maximum integer decimals
	 * into decimalRanges. A type whose minimum and maximum differ triggers the rounding routine
	 * for that type.
	 */
	private void scanFactDecimals(RelationshipSet pres, ConceptInfo info) {
		if (factsByConcept == null || factsByConcept.size() == 0) return;
		// 检查该展示连接下同层次的数值元素的precision 都应该一致
		Set<Object> visited = info.visited;
		MutableInteger counter = info.counter;

		Set<XbrlConcept> ancestors = info.ancestors;
		Set<XbrlConcept> children = info.children;
		Set<XbrlConcept> ancestors2 = info.ancestors2;
		Set<XbrlConcept> children2 = info.children2;
		visited.clear();
		ancestors.clear();
		children.clear();
		ancestors2.clear();
		children2.clear();

		if (info.concept == null) pres.getAllTargets(visited);
		else collectReachableLinks(pres, info.concept, visited, new HashSet<>());

		// 每种数据类型占两格：[类型] 为最小精度，[类型 + 1] 为最大精度
		int[] decimalRanges = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
				Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE };

		boolean hasStdResult = false;
		// Example: a type-0 concept with facts of decimals "2", "-3" and "INF" gives mindec -3 and
		// maxdec 2, so decimalRanges[0]=-3 and decimalRanges[1]=2; they differ, so
		// roundFactDecimals runs. If only INF facts exist, both slots stay MAX_VALUE and no
		// rounding happens.
		for (Object obj : visited) {
			if (!(obj instanceof XbrlConcept)) continue;
			XbrlConcept concept = (XbrlConcept) obj;
			if (concept.isAbstract() || concept.isNonNumeric()) continue;
			int cpttype = CasProcessor.getConceptDataType(concept);
			if (cpttype == -1) continue;

			List<Fact> facts = factsByConcept.get(concept.getQName());
			if (facts == null || facts.size() == 0) continue;
			switch (cpttype) {
			case 0:
				ancestors2.add(concept);
				break;
			case 2:
				children2.add(concept);
				break;
			case 4:
				ancestors.add(concept);
				break;
			case 6:
				children.add(concept);
				break;
			default:
				break;
			}

			int mindec = Integer.MAX_VALUE;
			int maxdec = Integer.MAX_VALUE;
			// Set as soon as any qualifying concept has facts, even when none of its decimals
			// parse.
			hasStdResult = true;
			for (Fact fact : facts) {
				String decimals = fact.getDecimals();
				if (StringUtils.isEmpty(decimals) || "INF".equals(decimals)) continue;
				if (!Int32.tryParse(decimals, counter)) continue;
				if (mindec == Integer.MAX_VALUE || mindec > counter.intValue()) mindec = counter.intValue();
				if (maxdec == Integer.MAX_VALUE || maxdec < counter.intValue()) maxdec = counter.intValue();
			}
			if (mindec != Integer.MAX_VALUE
					&& (decimalRanges[cpttype] == Integer.MAX_VALUE || decimalRanges[cpttype] > mindec)) {
				decimalRanges[cpttype] = mindec;
			}
			if (maxdec != Integer.MAX_VALUE
					&& (decimalRanges[cpttype + 1] == Integer.MAX_VALUE || decimalRanges[cpttype + 1] < maxdec)) {
				decimalRanges[cpttype + 1] = maxdec;
			}
		}
		if (!hasStdResult) return;
		if (decimalRanges[4] != decimalRanges[5]) roundDecimalsOfD(info);
		if (decimalRanges[6] != decimalRanges[7]) roundDecimalsOfE(info);
		if (decimalRanges[2] != decimalRanges[3]) roundDecimalsOfG(info);
		if (decimalRanges[0] != decimalRanges[1]) roundFactDecimals(info);
	}

	/**
	 * Acts only when getGroupDecimalRange yields a value of 2. Facts of type-0 concepts with
	 * parsed decimals in [0, 2) are raised to 2 and their values rewritten by
	 * Fact.getDecimalRoundedValue; negative decimals, INF, empty decimals and facts carrying the
	 * dec attribute are left alone.
	 */
	private void roundFactDecimals(ConceptInfo info) {
		Pair<Integer, Integer> minMax = getGroupDecimalRange(info);
		int bestGroupDec = minMax.value;

		if (minMax.value != 2) return;

		// 各个具体值采取 四舍五入方法以对齐精度要求
		for (XbrlConcept concept : info.ancestors2) {
			// The map lookup always returns a non-empty list here, because scanFactDecimals put a
			// concept into ancestors2 only after finding facts for it.
			for (Fact fact : factsByConcept.get(concept.getQName())) {
				String decimals = fact.getDecimals();
				if (StringUtils.isEmpty(decimals) || "INF".equals(decimals)) continue;
				if (!StringUtils.isEmpty(fact.getAttributeValue(customDecimalsQName))) continue;

				if (!Int32.tryParse(decimals, info.counter)) continue;

				if (info.counter.intValue() < 0 || info.counter.intValue() >= bestGroupDec) continue;

				// 调整数据值
				String before = fact.toString();
				fact.setDecimals(Integer.toString(bestGroupDec));
				fact.setInnerText(Fact.getDecimalRoundedValue(fact.getInnerText(), bestGroupDec));

				// info.counter still holds the old decimals, so the message records the change as
				// old -> new, for example 0->2.
				fixBug(before + " @decimals=" + info.counter + "->" + bestGroupDec);
			}
		}
	}
}
