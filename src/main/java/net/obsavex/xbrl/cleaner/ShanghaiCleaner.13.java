/*
 * Copies optional extension concepts and optional presentation and calculation arcs from a zipped
 * historical report into the current DTS, and, when cleaning by instance, drops read-only linkbase
 * references whose standard links touch no concept that has facts. importHistory loads the
 * historical DTS from zip bytes, runs bugFix with output silenced, then calls
 * importExtensionElements and importRelationships as the options ask; each sets _hasBugFixed when
 * it adds anything. pruneLinkbases reads factsByConcept, which must already be filled.
 * importConcept writes labels into the DocumentPair returned by getLabelDocuments.
 */
package net.obsavex.xbrl.cleaner;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.obsavex.xbrl.core.CalculationArc;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.LinkbaseRef;
import net.obsavex.xbrl.core.PresentationArc;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.core.XbrlUrlResolver;

import org.apache.commons.lang3.StringUtils;

import system.io.IOHelper;
import system.io.compression.ZipStream;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmNode;
import system.xml.schema.XmlSchema;

/**
 * 上报报告清洗器。
 */
public class ShanghaiCleaner extends Cleaner
{
	private Map<QName, List<QName>> alternatives;
	private Map<QName, List<Fact>> factsByConcept;
	private Map<QName, XbrlConcept> conceptsByName;

	/**
	 * When set, importHistory builds its loader from this set with XbrlLoader.create instead of a
	 * fresh XbrlLoader.
	 */
	private TaxonomySet taxonomySet;

	/**
	 * Map key pairing a QName with a relationship set; names are compared with equals, but sets
	 * only by identity.
	 */
	static class RelationshipKey
	{
		private QName name;
		private RelationshipSet relationshipSet;
		private int cachedHash;

		public RelationshipKey(QName name, RelationshipSet relationshipSet)
		{
			this.name = name;
			this.relationshipSet = relationshipSet;
		}

		@Override
		public int hashCode()
		{
			// Zero marks the hash as not yet computed; a key whose real hash is zero just
			// recomputes it on each call and still gives the same value.
			if (0 == cachedHash)
			{
				cachedHash = name.hashCode() * 31 + relationshipSet.hashCode();
			}
			return cachedHash;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj) return true;
			if (obj instanceof RelationshipKey)
			{
				RelationshipKey other = (RelationshipKey) obj;
				if (other.name.equals(this.name) && other.relationshipSet == this.relationshipSet) return true;
			}
			return false;
		}
	}

	/**
	 * Holds the two concepts of a link, the set it belongs to, and optional arc and summary
	 * details filled in by its users.
	 */
	static class ConceptLink
	{
		XbrlConcept toConcept;
		RelationshipSet set;
		RelationshipSet otherSet;
		XbrlConcept fromConcept;

		Relationship firstRelationship;
		Relationship reverseRelationship;

		ExtendedLinkSummary summary;

		public String toString()
		{
			return fromConcept + " ->" + toConcept;
		}

		ConceptLink(XbrlConcept fromConcept, XbrlConcept toConcept, RelationshipSet set)
		{
			this.fromConcept = fromConcept;
			this.toConcept = toConcept;
			this.set = set;
		}
	}

	private String currentRole;

	private XbrlConcept currentConcept;

	/**
	 * Pairs two documents and summarizes every extended link they contain; both documents must be
	 * set, as isIncomplete checks, before buildSummaries runs, or getDocumentElement is called on
	 * null.
	 */
	class DocumentPair
	{
		XbrlDocument firstDocument = null;
		XbrlDocument secondDocument = null;
		Map<ExtendedLink, ExtendedLinkSummary> summaries = null;

		public boolean isIncomplete()
		{
			return (null == firstDocument || null == secondDocument);
		}

		private void collectSummaries(XbrlDocument document, Map<ExtendedLink, ExtendedLinkSummary> summaries)
		{
			// Only direct children of the root element are visited, so extended links nested
			// deeper are not summarized.
			XdmNode node = document.getDocumentElement().getFirstChild();
			while (node != null)
			{
				if (node instanceof ExtendedLink)
				{
					ExtendedLink link = (ExtendedLink) node;
					summaries.put(link, new ExtendedLinkSummary(link, dts));
				}
				node = node.getNextSibling();
			}
		}

		public Map<ExtendedLink, ExtendedLinkSummary> buildSummaries()
		{
			// A new map replaces any earlier one, so each call returns summaries of the documents'
			// current state.
			summaries = new HashMap<ExtendedLink, ExtendedLinkSummary>();
			collectSummaries(firstDocument, summaries);
			collectSummaries(secondDocument, summaries);

			return summaries;
		}
	}

	/**
	 * 删除只读链接库中的无关内容。
	 */
	private void pruneLinkbases()
	{
		// 仅按实例清理时处理
		if (!byInstance) return;

		// Only editable entry schemas are examined; the linkbases they reference are pruned only
		// if those linkbases are read-only.
		for (XbrlSchema schema : getEntrySchema())
		{
			if (null == schema || schema.isReadOnly()) continue;
			Map<String, LinkbaseEntry> readonlyLinkbases = collectReadOnlyLinkbases(schema);

			// 检查链接库是否有关
			for (LinkbaseEntry entry : readonlyLinkbases.values())
			{
				// 已经处理过
				if (entry.loaded || null == entry.linkbase) continue;

				// 只删除报告链接库
				Linkbase linkbase = entry.linkbase;

				// Three states: null means no standard link was seen and the linkbase is kept,
				// false means all standard links were irrelevant, true means one was relevant. A
				// linkbase holding only non-standard links stays null and is never removed.
				Boolean found = null;
				for (ExtendedLink link : linkbase.getExtendedLinks())
				{
					if (link.getNodeName().equals(QNameConstants.presentationLink)
							|| link.getNodeName().equals(QNameConstants.definitionLink)
							|| link.getNodeName().equals(QNameConstants.calculationLink)
							|| link.getNodeName().equals(QNameConstants.referenceLink)
							|| link.getNodeName().equals(QNameConstants.labelLink))
					{
						// 检查是否与当前报告有关
						if (hasRelevantRelationship(link))
						{
							found = true;
							break;
						}
						if (null == found)
						{
							found = false;
						}
					}
				}
				// 没有相关关系
				if (null != found && !found)
				{
					// 删除链接库引用
					schema.removeLinkbaseRef(entry.linkbaseRef);
					entry.loaded = true;

					// 删除链接库的全部关系
					dts.removeRelationships(linkbase.getOwnerDocument());
				}
			}
		}
	}

	/**
	 * A link is relevant when either end of any of its relationships is a concept that has facts.
	 * When not cleaning by instance, every link counts as relevant.
	 */
	private boolean hasRelevantRelationship(ExtendedLink link)
	{
		if (byInstance)
		{
			for (Relationship r : link.getRelationships())
			{
				XbrlConcept toConcept = r.toConcept();
				if (null != toConcept && factsByConcept.containsKey(toConcept.getQName()))
				{
					return true;
				}
				XbrlConcept fromConcept = r.fromConcept();
				if (null != fromConcept && factsByConcept.containsKey(fromConcept.getQName()))
				{
					return true;
				}
			}
			return false;
		}
		else
			return true;
	}

	/**
	 * Keyed by the linkbase document's base URI, so two refs that resolve to the same document
	 * collapse into one entry holding the later ref. Refs that do not resolve, or that resolve to
	 * writable documents, are left out.
	 */
	private Map<String, LinkbaseEntry> collectReadOnlyLinkbases(XbrlSchema schema)
	{
		Map<String, LinkbaseEntry> result = new HashMap<String, LinkbaseEntry>();
		for (LinkbaseRef ref : schema.getLinkbaseRefs())
		{
			Linkbase lb = resolveLinkbase(ref);
			if (null != lb && lb.getOwnerDocument().isReadOnly())
			{
				LinkbaseEntry lbe = new LinkbaseEntry();
				lbe.href = lb.getOwnerDocument().getBaseURI();
				lbe.linkbase = lb;
				lbe.linkbaseRef = ref;
				result.put(lbe.href, lbe);
			}
		}
		return result;
	}

	static class LinkbaseEntry
	{
		private String href;
		private LinkbaseRef linkbaseRef;
		private Linkbase linkbase;
		public boolean loaded;
	}

	private Linkbase resolveLinkbase(LinkbaseRef ref)
	{
		// Returns null when the ref has no discovered URI, when the DTS holds no such document, or
		// when the document's root is not a Linkbase.
		URI uri = ref.getDiscoveredUri(null);
		if (null != uri)
		{
			IXbrlDocument doc = dts.getDocument(uri);
			if (null != doc && doc instanceof XbrlDocument)
			{
				XbrlDocument xdoc = (XbrlDocument) doc;
				XdmNode rootNode = xdoc.getDocumentElement();
				if (rootNode instanceof Linkbase) return (Linkbase) rootNode;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------------------------------------------------------
	// 历史报告导入

	/**
	 * 从历史报告导入关系。
	 * 
	 * @param options
	 *            导入参数。
	 * @return true 表示有效操作。
	 */
	public boolean importHistory(ImportOptions options)
	{
		// Returns false with no side effects when there is no current DTS or nothing to import.
		if (null == dts || null == options || options.isEmpty() || options.getDtsBytes() == null) return false;
		// The given stream replaces this.out for this and later calls.
		if (null != options.out) this.out = options.out;
		try
		{
			// 解析DTS
			XbrlUrlResolver resolver = new XbrlUrlResolver();
			ZipStream zs = new ZipStream(options.getDtsBytes());
			resolver.addZipMapping(ZipStream.FILE_DOMAIN, zs);
			// 查找入口报告文件
			String entryName = null;
			// The first entry ending in .xsd, in the zip's entry order, becomes the historical
			// entry point.
			for (String name : zs.getEntries())
			{
				if (name.endsWith(".xsd"))
				{
					entryName = name;
					break;
				}
			}
			if (null == entryName)
			{
				IOHelper.writeMessage(this.out, "没有找到历史报告的入口分类标准文件！");
				return false;
			}

			// A leading slash is stripped so the virtual address reads as FILE_DOMAIN +
			// "dir/a.xsd" rather than FILE_DOMAIN + "/dir/a.xsd".
			if (entryName.startsWith("/")) entryName = entryName.substring(1);
			// 构造虚地址
			String uri = ZipStream.FILE_DOMAIN + entryName;

			// 加载入口文档，构造DTS。
			XbrlLoader loader = (null != taxonomySet) ? XbrlLoader.create(taxonomySet) : new XbrlLoader();
			loader.getHandlerContext().setXmlResolver(resolver);
			loader.getHandlerContext().setDefaultSilence(true);
			loader.load(uri);
			TaxonomySet dts2 = loader.getActiveDTS();

			// 历史报告入口
			XbrlSchema schema2 = null;
			// The first schema that is not read-only is taken as the historical report's own entry
			// schema.
			for (XmlSchema sc : dts2.getSchemas())
			{
				if (sc instanceof XbrlSchema && !((XbrlSchema) sc).isReadOnly())
				{
					schema2 = (XbrlSchema) sc;
					break;
				}
			}
			if (null == schema2)
			{
				IOHelper.writeMessage(this.out, "没有找到历史报告的入口模式文件！");
				return false;
			}

			XbrlSchema schema1 = getSingleEntry();
			if (null == schema1)
			{
				IOHelper.writeMessage(this.out, "没有找到当前报告的入口分类标准文件！");
				return false;
			}

			// 先执行纠错
			OutputStream localOut = this.out;
			// bugFix runs with output cleared so its messages are not written; the caller's stream
			// is restored afterwards.
			this.out = null;
			bugFix();
			this.out = localOut;

			// 导入扩展元素
			int extResult = 0;
			if (options.isImportConcept())
			{
				extResult = importExtensionElements(schema1, schema2, dts2);
			}
			int linkResult = 0;
			if (options.isImportRelaitonship())
			{
				linkResult = importRelationships(dts2);
			}
			// True when at least one concept or relationship was added.
			return (extResult != 0 || linkResult != 0);
		}
		catch (Exception e)
		{
			// Changes made before the exception stay in the current DTS; only the return value
			// reports failure.
			e.printStackTrace();
			IOHelper.writeMessage(this.out, e.getMessage());
		}
		return false;
	}

	/**
	 * 导入关系，包括部分presentation和calculation。
	 * <p>
	 * 仅导入可选的关系。
	 */
	private int importRelationships(TaxonomySet dts2)
	{
		// Counts the arcs newly added to the current DTS, not errors.
		int errorCount = 0;

		// One list reused for each source concept: it holds that concept's matched or new arcs in
		// order, so each new arc's order can follow the last one.
		List<Relationship> group = new ArrayList<Relationship>();

		for (RelationshipSet s2 : dts2.getRelationshipSets())
		{
			QName extendedName = s2.getExtendedName();
			boolean filter = extendedName.equals(QNameConstants.presentationLink)
					|| extendedName.equals(QNameConstants.calculationLink);
			if (!filter) continue;

			// The historical set is paired with the current set having the same link name and
			// role; roles missing from the current DTS are skipped entirely.
			RelationshipSet s1 = dts.getRelationshipSet(extendedName, s2.getRoleURI());
			if (null == s1) continue; // 忽略不存在的链接角色

			String arcRole = extendedName.equals(QNameConstants.presentationLink) ? "http://www.xbrl.org/2003/arcrole/parent-child"
					: "http://www.xbrl.org/2003/arcrole/summation-item";
			boolean presentationArc = (extendedName.equals(QNameConstants.presentationLink));
			IQName arcName = (presentationArc) ? QNameConstants.presentationArc : QNameConstants.calculationArc;

			// Created once per relationship set, on the first arc that actually needs adding, so
			// sets where everything already exists never touch a writable link.
			ExtendedLinkSummary summary = null;
			// 收集所有关系组
			for (Object source : s2.getFromTargets())
			{
				// 暂时只处理概念的边
				if (!(source instanceof XbrlConcept)) continue;

				// 每个关系组

				group.clear();
				XbrlConcept sourceConcept2 = (XbrlConcept) source;
				XbrlConcept sourceConcept1 = dts.getConcept(sourceConcept2.getQName());
				if (null == sourceConcept1) continue; // 忽略不存在的概念

				// 单个关系
				for (Relationship r : s2.getChildren(source))
				{
					if (!r.isOptional()) continue; // 只导入可选关系
					if (presentationArc ? !(r.arc() instanceof PresentationArc) : !(r.arc() instanceof CalculationArc)) continue; // 忽略另一个链接

					XbrlConcept targetConcept2 = r.toConcept();
					if (null == targetConcept2) continue; // 忽略非概念目标

					XbrlConcept targetConcept1 = dts.getConcept(targetConcept2.getQName());
					if (null == targetConcept1) continue; // 忽略不存在的概念

					Relationship existRelationship = null;

					// 查找是否已经存在该关系
					if (presentationArc)
					{
						// Presentation arcs match only when the preferred labels are equal;
						// calculation arcs match on any optional arc to the same target.
						existRelationship = findMatchingArc(s1, sourceConcept1, targetConcept1, r);
					}
					else
					{
						existRelationship = findOptionalArc(s1, sourceConcept1, targetConcept1, r);
					}
					if (null != existRelationship)
					{
						group.add(existRelationship);
						continue;
					}

					if (null == summary)
					{
						ExtendedLink link = findWritableLink(s1);
						// With no writable link, summary stays null and the next arc tries again.
						if (null == link) continue; // 没有合适的可写链接库
						summary = new ExtendedLinkSummary(link, dts);
					}

					// Order is the last grouped arc's order plus 0.1, or 0.1 for an empty group.
					// After an existing arc with order 2, new arcs get 2.1, then 2.2.
					Relationship newRelationship = summary.addRelationship(sourceConcept1, targetConcept1, arcName,
							arcRole, ((group.isEmpty()) ? BigDecimal.ZERO : group.get(group.size() - 1).arc().getOrder())
									.add(TENTH).toPlainString());
					if (presentationArc)
					{
						String pl = ((PresentationArc) r.arc()).getPreferredLabel();
						if (!StringUtils.isEmpty(pl))
						{
							((PresentationArc) newRelationship.arc()).setAttribute(QNameConstants.preferredLabel, pl);
						}
					}
					else
					{
						// The historical weight is copied as a plain string, so 1 and -1 keep
						// their sign.
						BigDecimal weight = ((CalculationArc) r.arc()).getWeight();
						((CalculationArc) newRelationship.arc()).setAttribute(QNameConstants.weight,
								weight.toPlainString());
					}
					errorCount++;
					group.add(newRelationship);
				}

			} // 遍历每个描述关系集
		}

		// The message is written even when nothing was imported.
		IOHelper.writeMessage(this.out, "导入" + errorCount + "个元素关系；");

		// 设置正常标志
		if (errorCount != 0)
		{
			_hasBugFixed = true;
		}
		return errorCount;
	}

	static final BigDecimal TENTH = new BigDecimal("0.1");

	/**
	 * Targets are compared by identity, so fromTarget and toTarget must be the current DTS's own
	 * concept objects. StringUtils.equals treats two missing preferred labels as equal.
	 */
	private Relationship findMatchingArc(RelationshipSet s1, Object fromTarget, Object toTarget, Relationship r2)
	{
		PresentationArc arc = null;
		for (Relationship r1 : s1.getChildren(fromTarget))
		{
			if (r1.toTarget() == toTarget && r1.isOptional() && r1.arc() instanceof PresentationArc)
			{
				arc = (PresentationArc) r1.arc();
				PresentationArc arc2 = (PresentationArc) r2.arc();
				if (StringUtils.equals(arc.getPreferredLabel(), arc2.getPreferredLabel()))
				{
					return r1;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first optional child arc to the same target, whatever its arc type or weight.
	 */
	private Relationship findOptionalArc(RelationshipSet s1, Object fromTarget, Object toTarget, Relationship r2)
	{
		// 查找以及存在的边(可选)
		for (Relationship r1 : s1.getChildren(fromTarget))
		{
			if (r1.toTarget() == toTarget && r1.isOptional())
			{
				return r1;
			}
		}
		return null;
	}

	/**
	 * 导入报告的扩展元素。
	 * 
	 * @param schema1
	 *            当前报告的schema。
	 * @param schema2
	 *            历史报告的schema。
	 * @param dts2
	 *            历史报告DTS。
	 * @return 扩展元素数。
	 */
	private int importExtensionElements(XbrlSchema schema1, XbrlSchema schema2, TaxonomySet dts2)
	{
		int count = 0;
		// Here entry2 comes from the historical schema; an element is skipped when the current
		// schema already has an element with the same local name.
		for (Map.Entry<?, ?> entry2 : ((Map<?, ?>) schema2.getElements()).entrySet())
		{
			if (null != schema1.getElementByName(((QName) entry2.getKey()).getLocalPart())) continue;

			XbrlConcept concept1 = (entry2.getValue() instanceof XbrlConcept) ? (XbrlConcept) entry2.getValue() : null;
			if (null != concept1)
			{
				// 从历史报告导入一个概念
				if (importConcept(concept1, schema1, dts2))
				{
					// Only concepts for which importConcept reports success are counted.
					count++;
				}
			}
		}
		IOHelper.writeMessage(this.out, "导入" + count + "个扩展元素；");

		// 设置正常标志
		if (count != 0)
		{
			_hasBugFixed = true;
		}
		return count;
	}

	/** 所有的标签边 */
	private Collection<RelationshipSet> labelRelationships;

	/**
	 * 从历史报告导入一个概念，部分属性可以修改为当前的。
	 * 
	 * @param concept1
	 *            历史概念
	 * @param schema1
	 *            当前报告的schema
	 * @param dts2
	 *            历史报告DTS
	 * @return 是否导入了该概念
	 */
	private boolean importConcept(XbrlConcept concept1, XbrlSchema schema1, TaxonomySet dts2)
	{
		// 收集标签
		if (null == labelRelationships) labelRelationships = dts2.getLabelRelationships();
		// Without any label sets the concept is never built and false is returned.
		if (null == labelRelationships || labelRelationships.size() == 0) return false;

		String ns = schema1.getTargetNamespace();
		String name = concept1.getName();

		// 开始构造新概念
		XbrlConcept concept2 = new XbrlConcept(schema1, true);
		concept2.setName(name);
		concept2.setSchemaTypeName(concept1.getSchemaTypeName());
		// The id joins the namespace prefix and the name, so prefix ext with name Cash gives
		// ext_Cash.
		concept2.setId(schema1.getPrefixOfNamespace(ns) + "_" + name);
		concept2.setPeriodType(concept1.getPeriodType());
		concept2.setBalance(concept1.getBalance());
		concept2.setSubstitutionGroup(concept1.getSubstitutionGroup());
		concept2.setAbstract(concept1.isAbstract());
		concept2.setNillable(concept1.isNillable());
		concept2.setDefaultValue(concept1.getDefaultValue());
		concept2.setFixedValue(concept1.getFixedValue());

		XbrlHelper.processConcept(concept2);

		int count = 0;

		// When no label documents are available, no label is copied, count stays 0 and the concept
		// is removed.
		DocumentPair docPair = getLabelDocuments();

		if (null != docPair)
		{
			// 添加标签
			for (RelationshipSet s1 : labelRelationships)
			{
				for (Relationship r1 : s1.getChildren(concept1))
				{
					// Only optional arcs whose target is a Label resource are counted and copied.
					// The arcs come from the historical concept, concept1.
					if (!r1.isOptional() || !(r1.toTarget() instanceof Label)) continue;
					count++;
					// 添加标签到文档
					addConceptLabel(concept2, (Label) r1.toTarget(), docPair);
				} // 遍历概念的每个关系
			} // 遍历每个描述关系集
		}

		// 最后处理
		if (count == 0)
		{
			// 从schema中移除该概念
			schema1.removeItem(concept2);
			return false;
		}
		else
		{

			return true;
		}
	}

}
