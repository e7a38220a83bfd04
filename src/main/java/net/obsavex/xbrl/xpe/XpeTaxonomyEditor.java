/*
 * Extends a taxonomy with user-supplied concepts, labels, relationship networks and business
 * rules, writing them into a custom schema and its linkbases inside the report's TaxonomySet.
 * Concepts go into the schema found by prefix, creating the custom schema first when needed, and
 * each concept's labels pass through addLabel into a per-language label linkbase. Relationships
 * pass through writeNetwork, which opens a linkbase and extended link for the network role and
 * then appends locators and arcs per relationship, sharing one SummaryCache. ensureCustomSchema is
 * the single place the custom schema is built, and it also re-points the instance's schemaRef at
 * it.
 */
package net.obsavex.xbrl.xpe;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.Arc;
import net.obsavex.xbrl.core.ArcEnd;
import net.obsavex.xbrl.core.ArcroleType;
import net.obsavex.xbrl.core.BalanceType;
import net.obsavex.xbrl.core.ConceptType;
import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.Definition;
import net.obsavex.xbrl.core.DefinitionArc;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.LinkbaseRef;
import net.obsavex.xbrl.core.LinkbaseType;
import net.obsavex.xbrl.core.Loc;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.Resource;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.SchemaRef;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlContentType;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.core.XbrlSchemaAnnotation;
import net.obsavex.xbrl.core.XbrlSchemaAppInfo;
import net.obsavex.xbrl.xpe.model.MetaConcept;
import net.obsavex.xbrl.xpe.model.MetaLabel;
import net.obsavex.xbrl.xpe.model.MetaRelationship;
import net.obsavex.xbrl.xpe.rules.BusinessRule;

import org.apache.commons.lang.StringUtils;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.XdmNode;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaForm;
import system.xml.schema.XmlSchemaImport;

/**
 * 用于扩展分类标准，包括概念、标签、关系、业务规则等
 */
public class XpeTaxonomyEditor extends XpeMessageThrower {
	void initialize() {
	}

	private XpeReport report;
	private TaxonomySet taxonomySet;
	private ProcessContext processContext;
	private XbrlSchema[] customSchemas;

	/**
	 * Per-batch cache of ExtendedLinkSummary objects keyed by extended link; writeNetwork builds
	 * one per call so that every relationship in the batch sees the locators and arcs appended by
	 * the earlier ones when choosing unique labels.
	 */
	private class SummaryCache {
		private Map<ExtendedLink, ExtendedLinkSummary> summaries = new HashMap();
		/**
		 * Network being written; addRelationship reads it for the arc element name and for the
		 * relationship set role used to compute arc order.
		 */
		NetworkKey network;

		/**
		 * Builds a summary on first request for a link and returns the same instance afterwards,
		 * so addRelationship calls registered on it accumulate across the batch.
		 */
		ExtendedLinkSummary getSummary(ExtendedLink el) {
			ExtendedLinkSummary summary = summaries.get(el);
			if (summary == null) {
				summary = new ExtendedLinkSummary(el, taxonomySet);
				summaries.put(el, summary);
			}
			return summary;
		}
	}

	XpeTaxonomyEditor(XpeReport report) {
		// The message thrower base is initialised with the report setting's default language.
		super(report.getSetting().getDefaultLang());
		this.report = report;
		this.taxonomySet = report.getTaxonomySet();
		this.processContext = report.getProcessContext();
	}

	/**
	 * Looks first in the custom schemas and then in every XbrlSchema of the taxonomy set, matching
	 * the prefix bound to each schema's own target namespace; a null prefix or no match yields
	 * null.
	 */
	private XbrlSchema findSchemaByPrefix(String prefix) {
		if (prefix == null)
			return null;
		for (XbrlSchema schema : loadCustomSchemas()) {
			if (prefix.equals(schema.getPrefixOfNamespace(schema
					.getTargetNamespace())))
				return schema;
		}
		for (XmlSchema xschema : taxonomySet.getSchemas()) {
			if (xschema instanceof XbrlSchema) {
				XbrlSchema schema = ((XbrlSchema) xschema);
				if (prefix.equals(schema.getPrefixOfNamespace(schema
						.getTargetNamespace())))
					return schema;
			}
		}
		return null;
	}

	/**
	 * 获取命名空间为指定URI的XBRL标准.
	 */
	private XbrlSchema[] loadCustomSchemas() {
		// Only a non-empty result is cached, so an empty lookup is repeated on every call until a
		// matching schema appears.
		if (customSchemas != null && customSchemas.length != 0)
			return customSchemas;
		final String namespaceURI = report.getSetting().getCustomNamespaceURI();
		// First choice: schemas registered under exactly the configured custom namespace; a single
		// match that is not an XbrlSchema yields an empty array.
		XmlSchema[] matchedSchemas = taxonomySet.getSchemas(namespaceURI);
		if (matchedSchemas != null && matchedSchemas.length != 0) {
			if (matchedSchemas.length == 1) {
				if (matchedSchemas[0] instanceof XbrlSchema) {
					customSchemas = new XbrlSchema[] { (XbrlSchema) matchedSchemas[0] };
					return customSchemas;
				} else {
					customSchemas = new XbrlSchema[0];
					return customSchemas;
				}
			} else {
				// 赋值
				customSchemas = new XbrlSchema[matchedSchemas.length];
				int index = 0;
				for (int i = 0; i < matchedSchemas.length; i++) {
					if (matchedSchemas[i] instanceof XbrlSchema) {
						customSchemas[index++] = (XbrlSchema) matchedSchemas[i];
					}
				}
				return customSchemas;
			}
		}
		// 寻找可编辑的schema
		for (XmlSchema schema : taxonomySet.getSchemas()) {
			if (schema instanceof XbrlSchema) {
				XbrlSchema xsd = (XbrlSchema) schema;
				if (!xsd.isReadOnly() && xsd.getTargetNamespace()
						.equalsIgnoreCase(namespaceURI)) {
					customSchemas = new XbrlSchema[] { xsd };
					return customSchemas;
				}
			}
		}
		customSchemas = new XbrlSchema[0];
		return customSchemas;
	}

	/**
	 * 在自定义schema文件中添加概念对象.
	 * 
	 * @param listConcepts
	 *            用户添加的概念列表.
	 * @throws XpeException
	 */
	public void addConcepts(List<MetaConcept> listConcepts)
			throws XpeException, IOException {
		if (listConcepts == null || listConcepts.size() == 0)
			return;
		XbrlConcept concept = null;
		XbrlSchema selectedSchema = null;
		XbrlSchema lastSchema = null;
		String lastPrefix = null;
		try {
			// Before the loop, checks whether any concept uses the configured custom prefix; if
			// one does and no schema has that prefix yet, ensureCustomSchema builds it so the
			// prefix lookup below can succeed.
			String activePrefix = report.getSetting().getCustomPrefix();
			boolean hasCustomConcept = false;
			if (!StringUtils.isEmpty(activePrefix)) {
				for (MetaConcept mc : listConcepts) {
					if (activePrefix.equals(mc.getPrefix())) {
						hasCustomConcept = true;
						break;
					}
				}
			}
			if (hasCustomConcept && findSchemaByPrefix(activePrefix) == null) {
				// 自定义schema尚未创建
				ensureCustomSchema();
			}
			for (MetaConcept metaConcept : listConcepts) {
				String prefix = metaConcept.getPrefix();
				// Consecutive concepts with the same prefix reuse the previously found schema
				// instead of searching again; an unknown prefix aborts with an XpeException,
				// leaving concepts already added in place.
				if (prefix.equals(lastPrefix)) {
					selectedSchema = lastSchema;
				} else {
					selectedSchema = findSchemaByPrefix(prefix);
					if (selectedSchema == null)
						throw new XpeException(
								"schema not found. prefix = " + prefix);
				}

				concept = new XbrlConcept(selectedSchema, true);
				concept.setName(metaConcept.getName());
				concept.setId(metaConcept.getId());
				// Every added concept is made nillable regardless of the input.
				concept.setNillable(true);
				concept.setAbstract(metaConcept.isAbstract());
				// Substitution group and type are given as prefixed names, e.g.
				// "xbrli:monetaryItemType", and resolved through toQName; a name without a colon
				// becomes null.
				concept.setSubstitutionGroup(toQName(selectedSchema,
						metaConcept.getSubstitutionGroup()));
				concept.setSchemaTypeName(
						toQName(selectedSchema, metaConcept.getType()));
				// Balance is applied only when the type text contains "monetaryItemType" after its
				// first character, e.g. "xbrli:monetaryItemType" gives index 6 and qualifies,
				// while a bare "monetaryItemType" gives 0 and does not.
				if (metaConcept.getBalance() != null
						&& metaConcept.getType() != null
						&& metaConcept.getType().indexOf("monetaryItemType") > 0)
					concept.setBalance(
							BalanceType.tryParse(metaConcept.getBalance()));
				concept.setPeriodType(
						PeriodType.tryParse(metaConcept.getPeriodType()));
				// Hypercube and dimension items are forced abstract even when the input marks them
				// concrete.
				if (!concept.isAbstract()) {
					int contentType = concept.getContentType();
					if (ConceptType.is(contentType, ConceptType.HypercubeItem)
							|| ConceptType.is(contentType,
									ConceptType.DimensionItem))
						concept.setAbstract(true);
				}

				// 标签的逻辑
				List<MetaLabel> listMetaLabel = metaConcept.getLabels();
				if (listMetaLabel != null && listMetaLabel.size() != 0) {
					for (MetaLabel model : listMetaLabel) {
						if (model == null)
							continue;
						// 写入标签信息

						addLabel(concept, model);
					}
				}
				// The schema is compiled after each concept and its labels are written, and only
				// then flagged modified and remembered for the next iteration.
				selectedSchema.compile(processContext);
				lastPrefix = prefix;
				lastSchema = selectedSchema;
				selectedSchema.setModified(true);
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
			throw new XpeException(e);
		}
	}

	/**
	 * Writes one label for a concept into the label linkbase for the label's language and returns
	 * the extended link holding it. If the concept already has a label with the same language and
	 * role, only its text is updated; otherwise a locator, label resource and concept-label arc
	 * are appended.
	 */
	ExtendedLink addLabel(XbrlConcept concept, MetaLabel model)
			throws XpeException {
		Linkbase lb = null;
		try {
			// getLinkbase opens or creates the label linkbase selected by language; its checked
			// exceptions are wrapped in XpeException.
			lb = getLinkbase(QNameConstants.labelLink, model.getLang());
		} catch (URISyntaxException e) {
			e.printStackTrace();
			throw new XpeException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new XpeException(e);
		}

		String role = "http://www.xbrl.org/2003/role/link";
		String arcrole = "http://www.xbrl.org/2003/arcrole/concept-label";
		// An empty role on the input falls back to the standard label role.
		String labelrole = StringUtils.isEmpty(model.getRole())
				? "http://www.xbrl.org/2003/role/label" : model.getRole();
		String lang = model.getLang();

		ExtendedLink el = lb.getExtendedLink(QNameConstants.labelLink, role);
		if (el == null) {
			el = lb.addExtendedLink(QNameConstants.labelLink, role);
			el.getOwnerDocument().setModified(true);
		}

		if (!"http://www.xbrl.org/2003/role/link".equals(role)
				&& lb.getRoleRef(role) == null) {
			// 标准角色定义不需要加
			final RoleType[] rts = taxonomySet.getRoleTypes().get(role);
			if (rts.length > 0)
				lb.addRoleRef(rts[0]);
		}

		int nextColumnIndex = 0;
		// Scans every label relationship set for the concept's existing labels. For each match in
		// the same language, the arc order base is set to the number of that concept's labels in
		// the set, e.g. two existing labels give order "3.0" on the new arc.
		for (RelationshipSet rs : taxonomySet.getLabelRelationships()) {
			List<Relationship> labels = new ArrayList<Relationship>(
					rs.getChildren(concept));
			for (Relationship relationship : labels) {
				if (relationship.toTarget() instanceof Label) {
					Label l = (Label) relationship.toTarget();
					String lang2 = l.getLang();
					if (lang2.equals(lang)) {
						nextColumnIndex = labels.size();// 记录最后列
						// A same-language, same-role label is updated in place, and the file is
						// flagged modified only when the text actually changes; no new resource is
						// created in that case.
						if (l.getRole().equals(labelrole)) {
							// 更新
							if (!l.getInnerText().equals(model.getValue())) {
								l.setInnerText(model.getValue());
								l.getOwnerDocument().setModified(true);
							}
							return l.getOwnerExtended();
						}
					}
				}
			}
		}

		ExtendedLinkSummary elInfo = new ExtendedLinkSummary(el, taxonomySet);
		String labelValue = model.getValue();
		XbrlDocument doc = el.getOwnerDocument();
		String fromLabel = concept.getName();
		List<ArcEnd> aes = elInfo.getArcEnds(fromLabel);
		Loc loc = null;
		boolean exists = false;
		// Among arc ends already using the concept name as label, a Loc pointing at this concept
		// is reused; any other end with that label forces a fresh label from getNextLabel so the
		// new locator does not collide.
		for (ArcEnd ae : aes) {
			if (!(ae instanceof Loc)) {
				exists = true;
				continue;
			}
			Loc lc = (Loc) ae;
			if (lc.getFinalTarget() == concept) {
				loc = lc;
				break;
			}
			exists = true;
		}

		if (loc == null) {
			if (exists)
				fromLabel = elInfo.getNextLabel(fromLabel);
			loc = el.createLoc(concept, fromLabel);
			el.appendChild(loc);
		}

		// The resource label is derived from the locator label, e.g. locator "Cash" gives
		// "label_Cash", and is uniqued the same way if taken.
		String labelId = "label_" + fromLabel;
		if (elInfo.hasArcEnd(labelId))
			labelId = elInfo.getNextLabel(labelId);
		Resource r = el.createResource(QNameConstants.label, labelId,
				labelrole);
		r.setAttribute(QNameConstants.xmlLang, lang);
		r.appendChild(doc.createTextNode(labelValue));
		el.appendChild(r);

		Arc arc = el.createArc(QNameConstants.labelArc, arcrole,
				(nextColumnIndex + 1) + ".0");
		arc.setAttribute(QNameConstants.xlinkFrom, fromLabel);
		arc.setAttribute(QNameConstants.xlinkTo, labelId);
		el.appendChild(arc);
		// Registers the new relationship on the summary so later label checks on this link see the
		// new locator and resource.
		elInfo.addRelationship(loc, r, arc);
		el.getOwnerDocument().setModified(true);
		return el;
	}

	/**
	 * Asks storage for a linkbase file name built from the link type and language, then opens or
	 * creates that file with the standard link role and adds its document to the taxonomy set.
	 */
	private Linkbase getLinkbase(QName name, String lang)
			throws XpeException, URISyntaxException, IOException {
		XbrlContentType contentType = XbrlContentType.Linkbase;
		LinkbaseType t = LinkbaseType.getType(name);
		XpeFileArgs fileArgs = new XpeFileArgs(contentType, t, lang);

		final XpeDocumentManager ds = report.getFactory().getStorage();
		final String newFilePath = ds.getNewFileName(report, fileArgs);
		// 传送的是逻辑文件名
		Linkbase linkbase = openLinkbase(newFilePath, name,
				"http://www.xbrl.org/2003/role/link");
		XbrlDocument doc = linkbase.getOwnerDocument();
		taxonomySet.addDocument(doc);
		return linkbase;
	}

	/**
	 * Same as getLinkbase, but the file name is requested without a language and the extended link
	 * is created under the given role.
	 */
	private Linkbase createLinkbase(QName name, String role)
			throws XpeException, URISyntaxException, IOException {
		XbrlContentType contentType = XbrlContentType.Linkbase;
		LinkbaseType t = LinkbaseType.getType(name);
		XpeFileArgs fileArgs = new XpeFileArgs(contentType, t);
		final XpeDocumentManager ds = report.getFactory().getStorage();
		final String newFilePath = ds.getNewFileName(report, fileArgs);
		Linkbase linkbase = openLinkbase(newFilePath, name, role);
		XbrlDocument doc = linkbase.getOwnerDocument();
		taxonomySet.addDocument(doc);
		return linkbase;
	}

	/**
	 * 打开linkbase文件，不存在时新建
	 * 
	 * @param logicFileName
	 *            逻辑文件名
	 * @param linkName
	 *            扩展链接名称
	 * @param role
	 *            扩展链接角色
	 * @throws URISyntaxException
	 * @throws IOException
	 */
	Linkbase openLinkbase(String logicFileName, QName linkName, String role)
			throws XpeException, URISyntaxException, IOException {
		// An existing document with this logical name must contain a link:linkbase element among
		// its top-level nodes; if it is registered but has none, an XpeException is raised. A
		// DataModelException during the scan is printed and also ends in that exception.
		IXbrlDocument doc = taxonomySet.getDocument(logicFileName);
		XbrlDocument linkbaseDoc = null;
		Linkbase l = null;
		if (doc != null) {
			if (doc instanceof XbrlDocument) {
				try {
					Node node = ((XbrlDocument) doc).getFirstChild();
					while (node != null) {
						// 2: 元素节点
						if (2 == node.getNodeNature()
								&& QNameConstants.linkbase
										.equals(node.getNodeName())) {
							l = (Linkbase) node;
							linkbaseDoc = l.getOwnerDocument();
							break;
						}
						node = node.getNextSibling();
					}
				} catch (DataModelException e) {
					e.printStackTrace();
				}
			}
			if (linkbaseDoc == null)
				throw new XpeException(
						"file has been included in the dts, but not a linkbase file");
		}

		// A new linkbase gets the link, xlink and xsi namespaces and a schemaLocation, and is
		// referenced from the custom schema through a linkbaseRef; this call may create the custom
		// schema itself.
		if (l == null) {
			linkbaseDoc = new XbrlDocument(logicFileName,
					taxonomySet.getNameTable());
			l = (Linkbase) linkbaseDoc.createElement(QNameConstants.linkbase);
			l.addNamespace(linkbaseDoc.createNSAttribute("link",
					"http://www.xbrl.org/2003/linkbase"));
			l.addNamespace(linkbaseDoc.createNSAttribute("xlink",
					"http://www.w3.org/1999/xlink"));
			l.addNamespace(linkbaseDoc
					.createNSAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance"));
			l.setAttribute("schemaLocation", "http://www.w3.org/2001/XMLSchema-instance",
					"http://www.xbrl.org/2003/linkbase http://www.xbrl.org/2003/xbrl-linkbase-2003-12-31.xsd");
			linkbaseDoc.appendChild(l);
			XbrlSchema schema = ensureCustomSchema();
			LinkbaseRef lr = schema.addLinkbaseRef(linkbaseDoc);
			// The linkbaseRef role is set only when XbrlHelper returns a standard role for this
			// link name.
			String lrr = XbrlHelper.getStandardLinkbaseRefRole(linkName);
			if (!StringUtils.isEmpty(lrr))
				lr.setAttribute(QNameConstants.xlinkRole, lrr);
			taxonomySet.addDocument(linkbaseDoc);
		}

		// When a link name is given, a roleRef is added for a non-standard role and the extended
		// link is created only if absent, so calling twice for the same name and role adds no
		// duplicate.
		if (linkName != null && !linkName.isEmpty()) {
			if (StringUtils.isEmpty(role))
				role = "http://www.xbrl.org/2003/role/link";
			if (!"http://www.xbrl.org/2003/role/link".equals(role)) {
				// 标准角色定义不需要加
				final RoleType[] rts = taxonomySet.getRoleTypes().get(role);
				if (rts.length > 0)
					l.addRoleRef(rts[0]);
			}
			if (l.getExtendedLink(linkName, role) == null)
				l.addExtendedLink(linkName, role);
		}

		return l;
	}

	/**
	 * Splits "prefix:local" at the first colon, resolves the prefix through the taxonomy set and
	 * builds the QName in the given schema; names without a colon or a null name or taxonomy set
	 * yield null.
	 */
	QName toQName(XmlSchema schema, String name) {
		if (taxonomySet == null || name == null)
			return null;
		QName result = null;
		int i = name.indexOf(":");
		if (i > -1) {
			String nstext = taxonomySet
					.getNamespaceOfPrefix(name.substring(0, i));
			result = schema.createQName(nstext, name.substring(i + 1,
					name.length()));
		}
		return result;
	}

	/**
	 * Returns the schema bound to the configured custom prefix, or builds one: a new file
	 * targeting the custom namespace, with namespace bindings, an empty annotation/appinfo block,
	 * imports of the instance, dimensions and type schemas, and an import of the standard entry
	 * schema. It fails if that entry point is not an XbrlSchema in the current DTS.
	 */
	private XbrlSchema ensureCustomSchema()
			throws XpeException, URISyntaxException, IOException {

		String prefix = report.getSetting().getCustomPrefix();
		XbrlSchema schema = findSchemaByPrefix(prefix);
		if (schema != null)
			return schema;

		XpeFileArgs fa = new XpeFileArgs(XbrlContentType.Schema);
		final XpeDocumentManager ds = report.getFactory().getStorage();
		final String newFilePath = ds.getNewFileName(report, fa);
		schema = new XbrlSchema(newFilePath, taxonomySet.getNameTable());
		schema.setTargetNamespace(report.getSetting().getCustomNamespaceURI());
		schema.setAttributeFormDefault(XmlSchemaForm.UNQUALIFIED);
		schema.setElementFormDefault(XmlSchemaForm.QUALIFIED);
		schema.getNamespaceContext().add("", "http://www.w3.org/2001/XMLSchema");
		schema.getNamespaceContext().add("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		schema.getNamespaceContext().add(prefix,
				report.getSetting().getCustomNamespaceURI());
		schema.getNamespaceContext().add("xlink", "http://www.w3.org/1999/xlink");
		schema.getNamespaceContext().add("link", "http://www.xbrl.org/2003/linkbase");
		schema.getNamespaceContext().add("xbrli",
				"http://www.xbrl.org/2003/instance");
		schema.getNamespaceContext().add("xbrldt",
				"http://xbrl.org/2005/xbrldt");
		schema.getNamespaceContext().add("num", "http://www.xbrl.org/dtr/type/numeric");
		schema.getNamespaceContext().add("nonnum", "http://www.xbrl.org/dtr/type/non-numeric");
		// 增加 annotation/appinfo 块
		XbrlSchemaAnnotation saschema = new XbrlSchemaAnnotation();
		XbrlSchemaAppInfo appinfo = new XbrlSchemaAppInfo();
		saschema.getItems().add(appinfo);
		appinfo.setParent(saschema);
		schema.getItems().add(saschema);
		saschema.setParent(schema);

		addSchemaImport(schema, "http://www.xbrl.org/2003/instance",
				"http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd");
		addSchemaImport(schema, "http://xbrl.org/2005/xbrldt",
				"http://www.xbrl.org/2005/xbrldt-2005.xsd");

		addSchemaImport(schema, "http://www.xbrl.org/dtr/type/non-numeric",
				"http://www.xbrl.org/dtr/type/nonNumeric-2009-12-16.xsd");
		addSchemaImport(schema, "http://www.xbrl.org/dtr/type/numeric",
				"http://www.xbrl.org/dtr/type/numeric-2009-12-16.xsd");
		// 导入入口文件
		String schemaEntry = report.getSetting().getStandardEntryPath();
		IXbrlDocument xsd = taxonomySet.getDocument(schemaEntry);
		if (xsd == null || !(xsd instanceof XbrlSchema)) {
			throw new XpeException("标准入口文件在当前DTS没有找到：" + schemaEntry);
		}

		String nameSpace = ((XbrlSchema) xsd).getTargetNamespace();
		addSchemaImport(schema, nameSpace, schemaEntry);
		// The schema is registered and compiled before the instance is re-pointed, so the
		// schemaRef target is a compiled schema.
		taxonomySet.add(schema);

		schema.setModified(true);
		schema.compile(processContext);
		/**
		 * 更新 instance 中schemaRef引用到新的schema上
		 */
		String standardSchemaRef = report.getSetting().getStandardEntryPath();
		// Walks the instance's leading SchemaRef children only, stopping at the first other node,
		// and retargets each one whose href or discovered URI equals the standard entry path.
		XdmNode node = report.getXbrlInstance().getFirstChild();
		while (node != null && node instanceof SchemaRef) {
			SchemaRef sr = (SchemaRef) node;
			if (standardSchemaRef.equals(sr.getHref())
					|| standardSchemaRef
							.equals(sr.getDiscoveredUri(sr).toASCIIString())) {
				sr.setTarget(schema);
				report.getXbrlInstance().getOwnerDocument().setModified(true);
			}
			node = node.getNextSibling();
		}
		return schema;
	}

	private void addSchemaImport(XbrlSchema schema, String nameSpace,
			String schemaLocation) {
		// Creates an xs:import with the given namespace and location, attached to the schema as
		// its parent.
		XmlSchemaImport sa = new XmlSchemaImport(schema);
		sa.setParent(schema);
		sa.setNamespace(nameSpace);
		sa.setSchemaLocation(schemaLocation);
	}

	/**
	 * 新增关系集合.
	 * 
	 * @param network
	 *            关系网络.
	 * @param relationships
	 *            元素关系信息集合.
	 * @throws XpeException
	 */
	public void addRelationships(NetworkKey network,
			List<MetaRelationship> relationships) throws XpeException,
			IOException {
		// Empty input or an invalid network is ignored quietly here, whereas writeNetwork rejects
		// them with IllegalArgumentException.
		if (relationships == null || relationships.size() == 0)
			return;
		if (network == null || !network.isValid())
			return;

		try {
			writeNetwork(network, relationships);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			throw new XpeException(e);
		}
	}

	/**
	 * @param network
	 * @param relationships
	 * @throws URISyntaxException
	 * @throws XpeException
	 * @throws IOException
	 */
	private void writeNetwork(NetworkKey network,
			List<MetaRelationship> relationships)
			throws XpeException, URISyntaxException, IOException {
		// Opens a linkbase and extended link for the network role, makes sure the role is declared
		// and referenced, then appends each relationship in list order.
		if (network == null || relationships == null)
			throw new IllegalArgumentException("argument can not be null.");
		if (!network.isValid())
			throw new IllegalArgumentException("invalid network.");

		String arcRole = network.getRole();
		Linkbase linkbase = null;
		try {
			linkbase = createLinkbase(network.getNetworkName(), arcRole);
			// Declares the xbrldt namespace on the linkbase root for dimensional arc attributes
			// written later.
			linkbase.setAttribute("xmlns:xbrldt",
					"http://xbrl.org/2005/xbrldt");
		} catch (URISyntaxException e) {
			e.printStackTrace();
			throw new XpeException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new XpeException(e);
		}

		ExtendedLink el = linkbase.getExtendedLink(network.getNetworkName(),
				arcRole);
		if (el == null) {
			el = linkbase.addExtendedLink(network.getNetworkName(), arcRole);
			linkbase.getOwnerDocument().setModified(true);
		}

		// For a non-standard role with no known RoleType, a new one is created in the custom
		// schema only when the network supplies a role id, with a definition if one is given, and
		// added to the taxonomy's role types.
		if (!"http://www.xbrl.org/2003/role/link".equals(arcRole)) {
			boolean needNewRole = false;
			// 标准角色定义不需要加
			RoleType[] rts = taxonomySet.getRoleTypes().get(arcRole);
			if (rts == null || rts.length == 0) {
				if (!StringUtils.isEmpty(network.getRoleId()))
					needNewRole = true;
			}
			if (needNewRole) {
				// 新增 roletype
				XbrlSchema customSchema = ensureCustomSchema();
				RoleType rt = customSchema.createRoleType(arcRole,
						network.getRoleId());
				if (!StringUtils.isEmpty(network.getRoleDefinition())) {
					// 新增 definition
					Definition def = rt.createDefinition();
					def.setInnerText(network.getRoleDefinition());
					rt.appendChild(def);
				}
				customSchema.addRoleType(rt);
				customSchema.setModified(true);
				taxonomySet.getRoleTypes().add(rt);
				rts = new RoleType[] { rt };
			}
			// The first matching RoleType gets a roleRef in this linkbase and is marked usable on
			// this link element if it is not already.
			if (rts != null && rts.length > 0) {
				RoleType rt = rts[0];
				linkbase.addRoleRef(rt);
				if (!rt.canUsedOn(network.getNetworkName())) {
					rt.addUsedOn(network.getNetworkName());
				}
			}
		}

		SummaryCache cacheInfo = new SummaryCache();
		cacheInfo.network = network;
		for (MetaRelationship mr : relationships) {
			addRelationship(linkbase, el, mr, cacheInfo);
		}
	}

	/**
	 * Adds an arcroleRef for the arc's arcrole only when the linkbase lacks one and the taxonomy
	 * defines that arcrole type; standard arcroles without a type are skipped.
	 */
	private void addArcroleRef(Linkbase lb, Arc arc) {
		String arcrole = arc.getArcrole();
		if (StringUtils.isEmpty(arcrole))
			return;
		if (lb.getArcroleRef(arcrole) == null) {
			ArcroleType at = taxonomySet.getArcroleTypes().getSingle(arcrole);
			if (at != null)
				lb.addArcroleRef(arc, at);
		}
	}

	/**
	 * Appends one relationship: a from-locator, reused when one already points at the concept, a
	 * new to-locator and an arc whose element name, arcrole and attributes depend on the network's
	 * arc type.
	 */
	private ExtendedLink addRelationship(Linkbase linkbase, ExtendedLink el,
			MetaRelationship relationship, SummaryCache cacheInfo)
			throws XpeException {
		ExtendedLinkSummary elInfo = cacheInfo.getSummary(el);

		XbrlConcept fromConcept = getConcept2(relationship.fromConcept());
		XbrlConcept toConcept = getConcept2(relationship.toConcept());
		// Either unresolved concept is reported with message key "10" and the concept's prefixed
		// name.
		if (fromConcept == null) {
			throwMessageWithArg("10",
					relationship.fromConcept().getPrefixedName());
		}
		if (toConcept == null) {
			throwMessageWithArg("10",
					relationship.toConcept().getPrefixedName());
		}

		String fromLabel = fromConcept.getName();

		List<ArcEnd> aes = elInfo.getArcEnds(fromLabel);
		Loc fromLoc = null;
		boolean exists = false;
		for (ArcEnd ae : aes) {
			if (!(ae instanceof Loc)) {
				exists = true;
				continue;
			}
			Loc lc = (Loc) ae;
			if (lc.getFinalTarget() == fromConcept) {
				fromLoc = lc;
				break;
			}
			exists = true;
		}

		if (fromLoc == null) {
			if (exists)
				fromLabel = elInfo.getNextLabel(fromLabel);
			fromLoc = el.createLoc(fromConcept, fromLabel);
			el.appendChild(fromLoc);
		}

		// The to-locator is always new, taking a fresh label when the concept name is already used
		// as an arc end.
		String toLabel = toConcept.getName();
		if (elInfo.hasArcEnd(toLabel))
			toLabel = elInfo.getNextLabel(toLabel);
		Loc toLoc = el.createLoc(toConcept, toLabel);
		el.appendChild(toLoc);

		QName baseName = getArcName(cacheInfo.network);
		// Order continues after the last existing child of the from-concept in the matching
		// relationship set, e.g. last order 2.0 gives "3.0"; with no set or no children it is "1".
		BigDecimal nextOrder = BigDecimal.ONE;
		RelationshipSet set = taxonomySet
				.getRelationshipSet(el.getNodeName(), cacheInfo.network.getRole());
		if (set != null) {
			List<Relationship> children = set.getChildren(fromConcept);
			if (children.size() > 0) {
				nextOrder = children.get(children.size() - 1).arc().getOrder()
						.add(BigDecimal.ONE);
			}
		}

		Arc arc = el.createArc(baseName, relationship.arc().getArcrole(),
				nextOrder.toPlainString());
		arc.setAttribute(QNameConstants.xlinkFrom, fromLabel);
		arc.setAttribute(QNameConstants.xlinkTo, toLabel);
		el.appendChild(arc);
		// Presentation arcs always become parent-child, whatever arcrole was supplied, and carry
		// the preferred label only when one is given.
		if (QNameConstants.presentationArc.equals(baseName)) {
			arc.setArcrole("http://www.xbrl.org/2003/arcrole/parent-child");
			if (!StringUtils.isEmpty(relationship.arc().getPreferredLabel()))
				arc.setAttribute(QNameConstants.preferredLabel,
						relationship.arc().getPreferredLabel());
		} else if (QNameConstants.definitionArc.equals(baseName)) {
			DefinitionArc defArc = (DefinitionArc) arc;
			String arcRole = relationship.arc().getArcrole();
			// With no arcrole given, it is inferred from the two items: hypercube to dimension
			// gives hypercube-dimension, from a dimension gives dimension-domain, to a hypercube
			// gives all, and every other case stays domain-member. Hypercubes and dimensions
			// involved are made abstract.
			if (StringUtils.isEmpty(arcRole)) {
				arcRole = "http://xbrl.org/int/dim/arcrole/domain-member";
				if (fromConcept.isItem() && toConcept.isItem()) {
					if (fromConcept.isHypercube()
							|| fromConcept.isDimension()) {
						if (fromConcept.isHypercube()
								&& toConcept.isDimension()) {
							fromConcept.setAbstract(true);
							toConcept.setAbstract(true);
							arcRole = "http://xbrl.org/int/dim/arcrole/hypercube-dimension";
						} else if (fromConcept.isDimension()) {
							fromConcept.setAbstract(true);
							arcRole = "http://xbrl.org/int/dim/arcrole/dimension-domain";
						}
					} else if (toConcept.isHypercube()) {
						toConcept.setAbstract(true);// 规范中Header要求Hypercube是抽象概念
						arcRole = "http://xbrl.org/int/dim/arcrole/all";
						// An "all" arc takes the closed flag and context element from the input,
						// falling back to the setting's default context element and reporting
						// message key "13" when that is empty too.
						defArc.setClosed(relationship.arc().isClosed());
						String contextElement = relationship.arc()
								.getContextElement();
						if (StringUtils.isEmpty(contextElement)) {
							contextElement = report.getSetting()
									.getDefaultContextElement().toString();
							if (StringUtils.isEmpty(contextElement))
								throwMessageByKey("13");
						}
						defArc.setContextElement(
								ContextElementType.parse(contextElement));
					} else if (toConcept.isDimension()) {

					}
				}
			}
			arc.setArcrole(arcRole);
			addArcroleRef(linkbase, arc);
		} else if (QNameConstants.calculationArc.equals(baseName)) {
			// Calculation arcs are always summation-item, with weight defaulting to 1 when none is
			// supplied.
			arc.setArcrole("http://www.xbrl.org/2003/arcrole/summation-item");
			BigDecimal weight = relationship.arc().getWeight();
			if (weight == null)
				weight = BigDecimal.ONE;
			arc.setAttribute(QNameConstants.weight, weight.toPlainString());
		}

		// Registering the relationship on the shared summary lets later relationships in this
		// batch see the new locators when choosing labels.
		elInfo.addRelationship(fromLoc, toLoc, arc);
		el.getOwnerDocument().setModified(true);
		return el;
	}

	/**
	 * Maps the network's link name to its standard arc element name via XbrlHelper.
	 */
	private QName getArcName(NetworkKey network) {
		return XbrlHelper.getStandardArcName(network.getNetworkName());
	}

	@Override
	TaxonomySet getTaxonomySet() {
		return taxonomySet;
	}

	/**
	 * 写入BR到报表设置，并生成对应公式.
	 */
	public void addBusinessRules(List<BusinessRule> businessRules) {
		// Rules are stored on the setting before FormulaBuilder generates the formulas for the
		// same list.
		report.getSetting().setBusinessRules(businessRules);
		FormulaBuilder builder = new FormulaBuilder(report);
		builder.generate(businessRules);
	}

	/**
	 * 从报表设置获取业务规则列表.
	 */
	public List<BusinessRule> getBusinessRules() {
		return report.getSetting().getBusinessRules();
	}

}
