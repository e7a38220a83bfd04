package net.obsavex.xbrl.cleaner;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.Unit;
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

/**
 * Reconciles an instance with its taxonomy: repairs fact namespaces, removes a concept together
 * with its facts, contexts and relationships, and aligns decimals across facts shown in the same
 * presentation set.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class CasCleaner extends Cleaner {

	private HashSet<QName> qnameSet;
	private Map<QName, List<QName>> childQNames;
	private Map<QName, List<Fact>> factsByConcept;

	public final static QName customDecimalsQName = IQName
			.get("http://report.obsavex.net/xbrl", "dec");
	private Set<Object> visitedObjects;
	private Collection<RelationshipSet> definitionSets;
	private XbrlConcept currentConcept;

	private Map<QNameRelationshipKey, Boolean> keyFlags;
	private Map<ExtendedLink, String> linkRoles;

	// 文本工具
	static class StringPair {

		/**
		 * Cached hash; 0 means not yet computed, and both setters reset it so a changed field is
		 * never hashed with a stale value.
		 */
		int hash;
		private String localName;
		private String first;

		public String getLocalName() {
			return localName;
		}

		public void setLocalName(String value) {
			// Null is stored as an empty string so hashCode and equals never meet a null field.
			localName = (value != null) ? value : "";
			hash = 0;
		}

		public String getFirst() {
			return first;
		}

		public void setFirst(String value) {
			first = (value != null) ? value : "";
			hash = 0;
		}

		public int hashCode() {
			if (hash == 0) {
				// Example: first "a" and localName "b" give "a".hashCode() + "b".hashCode() * 17 =
				// 97 + 98 * 17 = 1763.
				hash = (getFirst().hashCode() + getLocalName().hashCode() * 17);
			}

			return hash;
		}

		public boolean equals(Object other) {
			if (other instanceof StringPair) {
				StringPair nameKey = (StringPair) other;
				return first.equals(nameKey.first)
						&& localName.equals(nameKey.localName);
			}

			return false;
		}
	}

	// Map key pairing a concept name with a relationship set; the name is compared by value, the
	// set by identity.
	static class QNameRelationshipKey {

		private QName name;
		private RelationshipSet relationshipSet;
		private int hash;

		public QNameRelationshipKey(QName name, RelationshipSet relationshipSet) {
			this.name = name;
			this.relationshipSet = relationshipSet;
		}

		public int hashCode() {
			if (hash == 0) {
				// Computed once on first use, so name and relationshipSet must not change after
				// the key is put into a map.
				hash = name.hashCode() * 31 + relationshipSet.hashCode();
			}
			return hash;
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}

			if (other instanceof QNameRelationshipKey) {
				QNameRelationshipKey privateKey = (QNameRelationshipKey) other;

				if (privateKey.name.equals(name)
						&& privateKey.relationshipSet == relationshipSet) {
					return true;
				}
			}
			return false;
		}
	}

	static final BigDecimal TENTH = new BigDecimal("0.1");

	// Groups facts by concept, parent element, unit and context, all compared by reference, so two
	// equal-looking contexts that are different objects give different keys.
	static class FactKey {
		XbrlConcept concept;
		XdmElement parent;
		Unit unit;
		Context context;
		private int hash;

		public static FactKey fromFact(Fact fact, Context ctx) {
			FactKey fk = new FactKey();
			fk.concept = fact.getConcept();
			fk.parent = fact.getParent();
			fk.unit = fact.getUnit();
			fk.context = ctx;
			return fk;
		}

		public boolean equals(Object other) {

			if (other instanceof FactKey) {
				FactKey factKey = (FactKey) other;
				if (other.hashCode() == factKey.hashCode()) {
					// Every field is compared with ==, never with equals.
					return context == factKey.context && unit == factKey.unit
							&& concept == factKey.concept && parent == factKey.parent;
				}
			}
			return false;
		}

		public int hashCode() {
			if (hash == 0) {
				// Weights keep the fields apart in the sum, e.g. context hash 1, unit hash 2,
				// parent hash 3 and concept hash 4 give 1 + 20 + 3000 + 40000 = 43021. Overflow
				// only wraps. Parent and concept must not be null; context and unit may be.
				hash = (context != null ? context.hashCode() : 0)
						+ (unit == null ? 0 : unit.hashCode()) * 10 + parent.hashCode()
						* 1000 + concept.hashCode() * 10000;
			}

			return hash;
		}
	}

	// Wraps a context so that contexts that are XDT-equal collapse to one map key even when they
	// are different objects.
	private static class ContextKey {
		private int hash;
		private Context context;

		public ContextKey(Context ctx) {
			context = ctx;
			// Hash is taken once from computeHashCode, so the context must not change while the
			// key is in use.
			hash = ctx.computeHashCode();
		}

		public int hashCode() {
			return hash;
		}

		public boolean equals(Object obj) {
			ContextKey key = obj instanceof ContextKey ? (ContextKey) obj : null;
			if (key == null) {
				return false;
			}
			if (key.context == context) {
				return true;
			}

			// Falls back to XDT equality only after the cheaper identity check fails.
			return context.XdtEqual(key.context);
		}
	}

	// 查找可编辑的定义链接库
	private Linkbase findLinkbase() {
		// An editable relationship already in a definition set is preferred; its arc's linkbase is
		// returned without adding arcrole refs.
		for (RelationshipSet rs : definitionSets) {
			for (Relationship r : rs.getRelationships()) {
				if (!r.isReadOnly()) {
					return r.arc().getOwnerExtended().getOwnerLinkbase();
				}
			}
		}

		Linkbase defaultDef = null;
		for (IXbrlDocument doc : dts.getDocuments()) {
			if (!doc.isReadOnly() && doc instanceof XbrlDocument) {
				XbrlDocument defDoc = (XbrlDocument) doc;
				if (defDoc.getDocumentElement() instanceof Linkbase) {
					Linkbase lb = (Linkbase) defDoc.getDocumentElement();
					for (XdmNode c = lb.getFirstChild(); c != null; c = c
							.getNextSibling()) {
						// The first editable linkbase that already has a definitionLink child wins
						// over any name-based match.
						if (c.getNodeNature() == 2
								&& QNameConstants.definitionLink.equals(c.getNodeName())) {
							addMissingArcroleRefs(lb);
							return lb;
						}
					}

					String baseURI = defDoc.getBaseURI();
					// Otherwise a linkbase whose file name ends in definition.xml or def.xml is
					// kept as a fallback; if several match, the last one seen is used.
					if (baseURI.endsWith("definition.xml")
							|| baseURI.endsWith("def.xml")) {
						defaultDef = lb;
					}
				}
			}
		}

		// defaultDef may still be null here when no editable linkbase qualifies.
		addMissingArcroleRefs(defaultDef);
		return defaultDef;
	}

	// Moves facts whose concept is not in the DTS to the same local name in the extension
	// namespace, but only when the extension concept exists and its period type matches the fact's
	// context.
	private void fixFactNamespaces() {
		if (xbrlInstance == null || StringUtils.isEmpty(extendNamespaceURI)) {
			return;
		}

		factsByConcept = xbrlInstance.getAllFacts(true);
		try {
			for (Map.Entry<QName, List<Fact>> entry : factsByConcept.entrySet()) {

				// A fact whose concept already resolves is left as it is.
				XbrlConcept con = dts.getConcept(entry.getKey());
				if (con != null) {
					continue;
				}

				con = dts.getConcept(entry.getKey().getLocalPart(), extendNamespaceURI);
				if (con == null) {
					continue; // 概念未找到，放弃此次的修复操作
				}

				boolean isDuration = con.getPeriodType() == PeriodType.Duration;
				for (Fact f : entry.getValue()) {
					Context cxt = f.getContext();
					// A fact without a context counts as non-duration.
					boolean cxtDuration = cxt != null
							&& cxt.getPeriodType() == PeriodType.Duration;

					if (isDuration != cxtDuration) {
						continue; // 周期类型不同则跳过
					}

					// The prefix is read before the fact is replaced so that its namespace
					// declaration can be removed from the copy.
					String nsPrefix = f.getPrefixOfNamespace(f.getNamespaceURI());
					Fact newFact = xbrlInstance.createFact(con.getQName());
					f.copyTo(newFact);
					XdmElement p = f.getParent();
					// Inserting before removing keeps the new fact at the old fact's position
					// among its siblings.
					p.insertBefore(newFact, f);
					p.removeChild(f);

					newFact.removeAttributeNode(nsPrefix,
							XMLConstants.XMLNS_ATTRIBUTE_NS_URI);
					_hasBugFixed = true;

					fixBug("fact " + f.getLocalName() + " ns: " + f.getNamespaceURI()
							+ " ->" + extendNamespaceURI);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean removeConcept(String ref) {
		_targetAction = TargetAction.RemoveConcept;
		XbrlConcept con = null;
		QName conQName = null;
		if (StringUtils.isEmpty(ref)) {
			IOHelper.writeMessage(out, "请提供删除的元素名！");
			return false;
		}

		// Output is switched off while bugFix runs so its repair messages stay silent; it is
		// restored before the messages of the removal itself.
		OutputStream os = out;
		out = null;
		bugFix(); // 把原报告中的实例修复

		out = os;

		// 取最后一个可编辑的入口分类标准
		XbrlSchema defaultDoc = null;
		// Keeps the last editable entry schema, not the first.
		for (XbrlSchema doc : getEntrySchema()) {
			if (doc != null && !doc.isReadOnly()) {
				defaultDoc = doc;
			}
		}

		if (defaultDoc == null) {
			IOHelper.writeMessage(out, "没有找到可编辑的入口分类标准！");
			return false;
		}

		// A name with a colon is resolved through the DTS prefixes; a bare name is looked up only
		// in the chosen entry schema.
		if (ref.contains(":")) {
			// prefix:local-name
			con = dts.getConcept(ref);
		} else {
			// local-name
			XmlSchemaElement se = defaultDoc.getElementByName(ref);
			if (se != null && se instanceof XbrlConcept) {
				con = (XbrlConcept) se;
			}
		}

		conQName = con != null ? con.getQName() : null;
		// If the concept is not defined, a QName is still built so that facts and contexts using
		// that name can be removed.
		if (con == null) {
			// 概念未找到时，按名称构造 QName
			int k = ref.indexOf(":");
			if (k != -1) {
				String namespaceURI = dts.getNamespaceOfPrefix(ref.substring(0, k));
				if (StringUtils.isEmpty(namespaceURI)) {
					IOHelper.writeMessage(out, "解析元素名失败，前缀未定义！");
					return false;
				}
				conQName = defaultDoc.createQName(namespaceURI,
						ref.substring(k + 1));
			} else {
				conQName = defaultDoc
						.createQName(defaultDoc.getTargetNamespace(), ref);
			}
		}

		// 1. 删除实例文档事实和上下文
		if (xbrlInstance != null) {
			// Facts are read again here because bugFix may have changed the instance.
			factsByConcept = xbrlInstance.getAllFacts(true);
			List<Fact> facts = factsByConcept.get(conQName);
			if (facts != null) {
				for (Fact f : facts) {
					IOHelper.writeMessage(out, "remove " + f.toString());
					_hasBugFixed = true;
					f.getParent().removeChild(f);
					f.getOwnerDocument().setModified(true);
				}
			}
			factsByConcept.remove(conQName);
			Map<Context, List<Fact>> factGroup = xbrlInstance.getAllItemsGroupByContext();
			// A context is removed, together with all its items, when the concept is one of its
			// dimensions or the dimension content of one of its explicit members.
			for (Context ctx : xbrlInstance.getContexts()) {
				Map<QName, MemberElement[]> members = ctx.getDimensionContents();
				boolean dimFacts = members.containsKey(conQName);
				if (!dimFacts) { // 维度事实
					for (MemberElement[] meArray : members.values()) {
						for (MemberElement me : meArray) {
							if (me instanceof ExplicitMember) {
								ExplicitMember expMem = (ExplicitMember) me;
								if (conQName.equals(expMem.getDimensionContent())) { // 所在维度对应的概念
									dimFacts = true;
									break;
								}
							}
						}
					}
				}
				if (dimFacts) {

					List<Fact> cxtFacts = factGroup.get(ctx);
					if (cxtFacts != null) {
						for (Fact f : cxtFacts) {
							IOHelper.writeMessage(out, "remove " + f.toString());
							f.getParent().removeChild(f);
							f.getOwnerDocument().setModified(true);
							_hasBugFixed = true;
						}
					}
					XdmElement parent = ctx.getParent();
					parent.removeChild(ctx);
					ctx.getOwnerDocument().setModified(true);
					_hasBugFixed = true;
				}
			}
		}

		if (con != null) {
			// 2. 删除概念定义，以及相关关系
			XbrlSchema schema = con.getSchema();
			// A read-only schema keeps its definition; label and reference links lose the concept,
			// other links have relationships purged or prohibited.
			if (schema.isReadOnly()) {
				// 支持删除实例只读模型的概念
				for (RelationshipSet rs : dts.getRelationshipSets()) {
					if (rs.contains(con)) {
						QName extendedName = rs.getExtendedName();
						if (QNameConstants.labelLink.equals(extendedName)
								|| QNameConstants.referenceLink.equals(extendedName)) {
							rs.removeTarget(con, true);
						} else {
							// 删除或禁用相关关系
							rs.purgeOrProhibitTarget(con, false);
						}
						// Each changed set is queued and rebuilt once at the end.
						pendingRelationshipSets.add(rs);
					}
				}
				IOHelper.writeMessage(out, "删除关系，保留定义.");
			} else {
				// 可 编辑 的概念
				if (con.getSchema().removeConcept(dts, con, true)) {
					schema.setModified(true);
					_hasBugFixed = true;
					IOHelper.writeMessage(out, "删除元素定义及其关系.");
				}
			}

		}

		os = out;
		out = null;
		// Rebuilding runs with output switched off as well.
		if (pendingRelationshipSets.size() > 0) {
			rebuildRelationshipSet();
		}
		out = os;
		return _hasBugFixed;
	}

	// An empty role processes every presentation set; an empty rootConcept processes every concept
	// in each set. Returns false when the root or the role is not found, or when there is no
	// instance.
	public boolean adjustDecimals(String presentationSetRole, String rootConcept) {
		_targetAction = TargetAction.AdjustDecimals;
		OutputStream os = out;
		out = null;

		bugFix(); // 把原报告中的实例修复

		out = os;
		if (xbrlInstance == null) {
			return false;
		}

		XbrlConcept root = null; // 准备处理的根概念，为null，处理所有出现的概念
		if (!StringUtils.isEmpty(rootConcept)) {
			root = dts.getConceptById(rootConcept);
			if (root == null) {
				IOHelper.writeMessage(out, "指定的根元素未找到：" + rootConcept);
				return false;
			}
		}

		// Facts read earlier, for example during bugFix, are reused.
		if (factsByConcept == null) {
			factsByConcept = xbrlInstance.getAllFacts(true);
		}

		RelationshipSet rs = null;
		Collection<RelationshipSet> rss = null;
		if (!StringUtils.isEmpty(presentationSetRole)) {
			// 单一展示关系的处理
			rs = dts.getPresentationRelationships(presentationSetRole);
			if (rs == null) {
				IOHelper.writeMessage(out, "展示关系没有找到：" + presentationSetRole);
				return false;
			}

			rss = new ArrayList<RelationshipSet>();
			rss.add(rs);
		} else {
			rss = new ArrayList<RelationshipSet>();
			rss.addAll(dts.getPresentationRelationships());
		}

		// One ConceptInfo is shared by all sets; adjustDecimalsForSet clears it at the start of
		// each set.
		final ConceptInfo ci = new ConceptInfo(root);
		for (RelationshipSet rs1 : rss) {
			// 准备要处理的概念
			adjustDecimalsForSet(rs1, ci);
		}

		return _hasBugFixed;
	}

	private static class ConceptInfo {
		final XbrlConcept concept;
		Set<Object> objects = new HashSet<Object>();
		MutableInteger counter = new MutableInteger();

		Set<XbrlConcept> relatedConcepts = new HashSet<XbrlConcept>();
		Set<XbrlConcept> children = new HashSet<XbrlConcept>();
		Set<XbrlConcept> visitedConcepts = new HashSet<XbrlConcept>();
		Set<XbrlConcept> pendingConcepts = new HashSet<XbrlConcept>();

		ConceptInfo(XbrlConcept c) {
			concept = c;
		}
	}

	// Groups the numeric concepts of one set by data type and repairs decimals only for a type
	// whose facts disagree.
	private void adjustDecimalsForSet(RelationshipSet rs, ConceptInfo ci) {
		if (factsByConcept == null || factsByConcept.size() == 0)
			return;

		final Set<Object> objects = ci.objects;
		final MutableInteger counter = ci.counter;
		final Set<XbrlConcept> relatedConcepts = ci.relatedConcepts;
		final Set<XbrlConcept> children = ci.children;
		final Set<XbrlConcept> visitedConcepts = ci.visitedConcepts;
		final Set<XbrlConcept> pendingConcepts = ci.pendingConcepts;

		objects.clear();
		relatedConcepts.clear();
		children.clear();
		visitedConcepts.clear();
		pendingConcepts.clear();

		if (ci.concept == null) {
			// 处理所有出现的概念
			rs.getAllTargets(objects);
		} else {
			// 处理指定的子树
			collectSubtreeLinks(rs, ci.concept, objects, new HashSet<>());
		}

		// 每种数据类型占两格：最小精确度、最大精确度
		int[] limitValues = new int[] { Integer.MAX_VALUE, Integer.MAX_VALUE,
				Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
				Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE };

		boolean hasFact = false;
		for (Object obj : objects) {
			if (obj instanceof XbrlConcept) {
				XbrlConcept c = (XbrlConcept) obj;
				if (c.isAbstract() || c.isNonNumeric()) {
					continue;
				}

				int type = CasProcessor.getConceptDataType(c);
				if (type == -1) {
					continue;
				}

				List<Fact> facts = factsByConcept.get(c.getQName());
				// Concepts without facts are left out of every group and do not count as a fact.
				if (facts == null || facts.size() == 0) {
					continue;
				}

				switch (type) {
					case 6:
						children.add(c);
						break;
					case 0:
						visitedConcepts.add(c);
						break;
					case 4:
						relatedConcepts.add(c);
						break;
					case 2:
						pendingConcepts.add(c);
						break;
				}

				int min = Integer.MAX_VALUE;
				int max = Integer.MAX_VALUE;
				hasFact = true;

				for (Fact f : facts) {
					String decimals = f.getDecimals();
					// Empty and INF decimals, and values that do not parse, are ignored.
					if (StringUtils.isEmpty(decimals) || "INF".equals(decimals)) {
						continue;
					}

					if (Int32.tryParse(decimals, counter)) {
						if (min == Integer.MAX_VALUE || min > counter.intValue()) {
							min = counter.intValue();
						}

						if (max == Integer.MAX_VALUE || max < counter.intValue()) {
							max = counter.intValue();
						}

					}
				}

				// A concept whose facts all have empty, INF or unparsable decimals leaves the
				// limits unchanged.
				if (min == Integer.MAX_VALUE) {
					continue;
				}

				if (limitValues[type] == Integer.MAX_VALUE
						|| limitValues[type] > min) {
					limitValues[type] = min;
				}
				if (limitValues[type + 1] == Integer.MAX_VALUE
						|| limitValues[type + 1] < max) {
					limitValues[type + 1] = max;
				}
			}
		}

		if (!hasFact) { // 过滤不包含事实的展示关系
			return;
		}

		// Equal low and high values mean the facts of that type already agree, so that pass is
		// skipped.
		if (limitValues[4] != limitValues[5]) {
			alignDoubleDecimals(ci);
		}

		if (limitValues[6] != limitValues[7]) {
			alignIntegerDecimals(ci);
		}

		if (limitValues[2] != limitValues[3]) {
			fixDecimals(ci);
		}

		if (limitValues[0] != limitValues[1]) {
			harmonizeDecimals(ci);
		}
	}

	// Acts only when the highest decimals in the type-0 group is 2; non-negative decimals below 2
	// are raised to 2 and the values rounded again. Negative decimals are kept.
	private void harmonizeDecimals(ConceptInfo ci) {
		Pair<Integer, Integer> decimalRange = getDecimalRangeOfGroup(ci);
		int max = decimalRange.value;
		if (decimalRange.value == 2) {
			for (XbrlConcept c2 : ci.visitedConcepts) {
				List<Fact> facts2 = factsByConcept.get(c2.getQName());
				for (Fact f : facts2) {
					String decimals = f.getDecimals();
					if (StringUtils.isEmpty(decimals) || "INF".equals(decimals)) {
						continue;
					}

					// Facts with a custom dec attribute keep their decimals.
					if (!StringUtils.isEmpty(f.getAttributeValue(customDecimalsQName))) {
						continue; // 跳过带自定义精确度属性的事实
					}

					if (Int32.tryParse(decimals, ci.counter)) {
						if (ci.counter.intValue() >= 0 && ci.counter.intValue() < max) {
							// 仅处理非负精确度
							String origin = f.toString();
							f.setDecimals(Integer.toString(max));
							f.setInnerText(Fact.getDecimalRoundedValue(f.getInnerText(),
									max));
							fixBug(origin + " @decimals=" + ci.counter + "->" + max);
						}
					}
				}
			}
		}
	}

	// Returns (min, max) of the parsable decimals of one concept's facts, with Integer.MAX_VALUE
	// for both when there are none. The concept must have a fact list.
	private Pair<Integer, Integer> getConceptDecimalRange(XbrlConcept c, ConceptInfo ci) {
		int min = Integer.MAX_VALUE;
		int max = Integer.MAX_VALUE;
		MutableInteger counter = ci.counter;

		List<Fact> facts = factsByConcept.get(c.getQName());
		for (Fact f : facts) {
			String decimals = f.getDecimals();
			if (StringUtils.isEmpty(decimals) || "INF".equals(decimals)) {
				continue;
			}

			if (!StringUtils.isEmpty(f.getAttributeValue(customDecimalsQName))) {
				continue; // 跳过带自定义精确度属性的事实
			}

			if (Int32.tryParse(decimals, counter)) {
				if (min == Integer.MAX_VALUE || min > counter.intValue()) {
					min = counter.intValue();
				}

				if (max == Integer.MAX_VALUE || max < counter.intValue()) {
					max = counter.intValue();
				}
			}
		}

		return new Pair(min, max);
	}

	// Same range as for one concept, taken over all type-0 concepts together.
	private Pair<Integer, Integer> getDecimalRangeOfGroup(ConceptInfo ci) {
		int min = Integer.MAX_VALUE;
		int max = Integer.MAX_VALUE;
		MutableInteger counter = ci.counter;
		for (XbrlConcept c2 : ci.visitedConcepts) {
			List<Fact> facts2 = factsByConcept.get(c2.getQName());
			for (Fact f : facts2) {
				String decimals = f.getDecimals();
				if (StringUtils.isEmpty(decimals) || "INF".equals(decimals)) {
					continue;
				}

				if (!StringUtils.isEmpty(f.getAttributeValue(customDecimalsQName))) {
					continue; // 跳过带自定义精确度属性的事实
				}

				if (Int32.tryParse(decimals, counter)) {
					if (min == Integer.MAX_VALUE || min > counter.intValue()) {
						min = counter.intValue();
					}

					if (max == Integer.MAX_VALUE || max < counter.intValue()) {
						max = counter.intValue();
					}
				}
			}
		}

		return new Pair(min, max);
	}

	// Per concept of type 4, every fact below that concept's highest decimals is raised to it;
	// e.g. decimals 0 and 2 turn the 0 into 2 and round its value again. Concepts whose facts
	// already agree are skipped.
	private void alignDoubleDecimals(ConceptInfo ci) {
		for (XbrlConcept c : ci.relatedConcepts) {
			Pair<Integer, Integer> decimalRange = getConceptDecimalRange(c, ci);
			if (decimalRange.key == Integer.MAX_VALUE
					|| decimalRange.key == decimalRange.value) {
				continue;
			}

			int max = decimalRange.value;

			List<Fact> facts2 = factsByConcept.get(c.getQName());
			for (Fact f : facts2) {
				String decimals = f.getDecimals();
				if (StringUtils.isEmpty(decimals) || "INF".equals(decimals)) {
					continue;
				}

				if (!StringUtils.isEmpty(f.getAttributeValue(customDecimalsQName))) {
					continue; // 跳过带自定义精确度属性的事实
				}

				if (Int32.tryParse(decimals, ci.counter)) {
					if (ci.counter.intValue() < max) {
						String origin = f.toString();
						f.setDecimals(Integer.toString(max));
						f.setInnerText(Fact.getDecimalRoundedValue(f.getInnerText(), max));
						fixBug(origin + " @decimals=" + ci.counter + "->" + max);
					}
				}
			}
		}
	}

	// Same raising as for type 4, for the concepts of type 6.
	private void alignIntegerDecimals(ConceptInfo ci) {
		for (XbrlConcept c : ci.children) {
			Pair<Integer, Integer> decimalRange = getConceptDecimalRange(c, ci);
			if (decimalRange.key == Integer.MAX_VALUE
					|| decimalRange.key == decimalRange.value) {
				continue;
			}

			int max = decimalRange.value;

			List<Fact> facts2 = factsByConcept.get(c.getQName());
			for (Fact f : facts2) {
				String decimals = f.getDecimals();
				if (StringUtils.isEmpty(decimals) || "INF".equals(decimals)) {
					continue;
				}

				if (!StringUtils.isEmpty(f.getAttributeValue(customDecimalsQName))) {
					continue; // 跳过带自定义精确度属性的事实
				}

				if (Int32.tryParse(decimals, ci.counter)) {
					if (ci.counter.intValue() < max) {
						String origin = f.toString();
						f.setDecimals(Integer.toString(max));
						f.setInnerText(Fact.getDecimalRoundedValue(f.getInnerText(), max));
						fixBug(origin + " @decimals=" + ci.counter + "->" + max);
					}
				}
			}
		}
	}

}
