/*
 * Builds and maintains an extension taxonomy for an XBRL instance: a schema whose namespace is
 * derived from the builder's scheme, identifier and period-end date, plus calculation and label
 * linkbases. Of the three constructors, the public five-argument one creates the extension schema,
 * its linkbases and a fresh instance document and then loads them as the target DTS. The editing
 * constructor leaves schema creation to ensureTargetSchema, and the private one only wraps an
 * existing instance. The concept builders (BuildConcept, BuildTuple, resolveConcept) add items and
 * tuples to that schema, label them, import foreign schemas they reference and recompile; bindings
 * cached on ExtendConcept and recorded in builtExtendConcepts let clear() undo them. buildRules
 * walks a workbook mapping and hands qualifying rules to a lazily created FormulaBuilder, and
 * compileExtendedSchema is meant to run once after all mapping so concepts built along the way
 * become usable.
 */
package net.obsavex.xbrl.excel.report;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import net.obsavex.xbrl.core.AccelerateType;
import net.obsavex.xbrl.core.Arc;
import net.obsavex.xbrl.core.ArcUse;
import net.obsavex.xbrl.core.ConceptType;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.Loc;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.RoleRef;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.SchemaRef;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.excel.template.XmtDts;
import net.obsavex.xbrl.excel.template.XmtFile;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.ComplexRule;
import net.obsavex.xbrl.excel.template.mapping.ExtendConcept;
import net.obsavex.xbrl.excel.template.mapping.FormulaOperator;
import net.obsavex.xbrl.excel.template.mapping.IItemRule;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.MapConcept;
import net.obsavex.xbrl.excel.template.mapping.MapItem;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.MapTuple;
import net.obsavex.xbrl.excel.template.mapping.SheetMapping;
import net.obsavex.xbrl.excel.template.mapping.SimpleRule;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.template.mapping.XbrlUsage;
import net.obsavex.xbrl.excel.utils.PinyinHelper;
import net.obsavex.xbrl.excel.utils.StringHelper;
import net.obsavex.xbrl.excel.utils.XbrlExtHelper;
import net.obsavex.xbrl.io.XbrlStorage;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.impl.common.XMLChar;

import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.extensions.PrefixLocalName;
import system.qizx.extensions.XmlHelper;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmNode;
import system.xml.NameTable;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaAttributeGroupRef;
import system.xml.schema.XmlSchemaComplexContent;
import system.xml.schema.XmlSchemaComplexContentRestriction;
import system.xml.schema.XmlSchemaComplexType;
import system.xml.schema.XmlSchemaElement;
import system.xml.schema.XmlSchemaForm;
import system.xml.schema.XmlSchemaImport;
import system.xml.schema.XmlSchemaObject;
import system.xml.schema.XmlSchemaSequence;

/**
 * 监管扩展构建器
 * 
 */
public class ExtendBuilder implements IExtendBuilder {
	/**
	 * DTS that receives extension concepts and is searched for concepts, prefixes and role types.
	 * It is null when createInstanceDocument finds other than exactly one discovered set, and
	 * getTargetTaxonomySet then falls back to the official set.
	 */
	private TaxonomySet targetTaxonomySet;

	/** 当前处理的实例文档 */
	private XbrlInstance instance;

	/** 父XBRL文档处理器 */
	private IBuilder xbrlBuilder;

	/** 新增的概念保存在此名称空间的定义文档中 */
	private XbrlSchema targetSchema;

	/** 公司的标识符Default Identifier */
	private String defaultIdentifier;

	/** 公司标识符对应的Scheme */
	private String defaultScheme;

	/** 监管扩展名称空间 */
	private String extendNamespaceURI;

	/** 实例文档父目录 */
	private String parentDirectory;

	/**
	 * Base URI of the edited instance's owner document; only the editing constructor sets it, to
	 * put the extension schema in the instance's folder.
	 */
	private String instanceBaseURI;

	/** 监管扩展定义文档 */
	private String schemaFileName;
	/**
	 * Prefix bound to the extension namespace in the schema's namespace context and on the
	 * instance root; the five-argument constructor passes it through toValidNCName, the editing
	 * constructor builds it directly.
	 */
	private String userPrefix;
	/**
	 * Paths of the calculation and label linkbases made next to a new extension schema. They stay
	 * null when the schema already existed or the editing constructor was used, and findLinkbase
	 * then falls back to any writable linkbase of the same kind.
	 */
	private String calculationFileName;
	private String labelFileName;

	public XbrlInstance getInstance() {
		return instance;
	}

	/**
	 * Creates an empty calculation linkbase at pathname, replacing any file already there, links
	 * it from the extension schema, stores it and records it as removable. Any failure is rethrown
	 * as an IOException carrying the path.
	 */
	private void createCalculationLinkbase(XbrlSchema ts, String pathname) throws IOException {
		try {
			// An existing file at the path is deleted before the new in-memory document with a
			// single empty calculationLink is built.
			if (new File(pathname).exists())
				new File(pathname).delete();
			XbrlDocument doc = new XbrlDocument(pathname, this.nameTable);
			Linkbase lb = doc.createLinkbase();
			doc.appendChild(lb);
			lb.appendChild(lb.createExtendedLink(QNameConstants.calculationLink));
			// The linkbaseRef on the extension schema is how loading that schema reaches this
			// linkbase; listing the path in canRemoveFiles lets callers delete it afterwards.
			ts.addLinkbaseRef(doc);
			storage.putEntry(pathname, doc);
			this.canRemoveFiles.add(pathname);
		} catch (Throwable err) {
			throw new IOException(pathname, err);
		}
	}

	/**
	 * Same steps as createCalculationLinkbase, but for a label linkbase: deletes any existing
	 * file, builds one labelLink on the standard link role, references it from the schema, stores
	 * it, lists it as removable, and rethrows any failure as an IOException carrying the path.
	 */
	private void createLabelLinkbase(XbrlSchema ts, String pathname) throws IOException {
		try {
			if (new File(pathname).exists())
				new File(pathname).delete();
			XbrlDocument doc = new XbrlDocument(pathname, this.nameTable);
			Linkbase lb = doc.createLinkbase();
			doc.appendChild(lb);
			ExtendedLink link = lb.createExtendedLink(QNameConstants.labelLink);
			// addConceptLabel fetches the labelLink by this exact role, so the two must stay the
			// same.
			link.setRole("http://www.xbrl.org/2003/role/link");
			lb.appendChild(link);
			ts.addLinkbaseRef(doc);
			storage.putEntry(pathname, doc);
			this.canRemoveFiles.add(pathname);
		} catch (Throwable err) {
			throw new IOException(pathname, err);
		}
	}

	/** 记录新增的可移除xbrd文件 */
	private List<String> canRemoveFiles = new ArrayList<String>();

	/**
	 * Holds each document created here, keyed by path; createInstanceDocument maps the loader's
	 * local zip base onto the builder's storage so the loader can read them back.
	 */
	private XbrlStorage storage;

	/** 监管规定的表示和规则定义对应的TaxonomySet */
	private TaxonomySet officialTaxonomySet;

	/**
	 * Path of the instance created by createInstanceDocument; it is also the storage key and the
	 * id handed to the loader.
	 */
	private String instanceFullName;

	@Override
	public List<String> getCanRemoveFiles() {
		// Returns the live list, so paths added later, such as the formula linkbase URI from
		// getFormulaBuilder, are seen by anyone holding it.
		return canRemoveFiles;
	}

	@Override
	public IBuilder getXbrlBuilder() {
		return xbrlBuilder;
	}

	/**
	 * Copy of the official schema paths given to the five-argument constructor; null for the other
	 * constructors.
	 */
	private String[] officialSchemas;

	@Override
	public String[] getOfficialSchemas() {
		return officialSchemas;
	}

	/**
	 * Makes a value usable as an XML prefix. A valid NCName is returned unchanged; otherwise every
	 * non-digit character that is not a valid NCName on its own is replaced by '_'. Digits are
	 * kept because a lone digit fails the NCName test yet is allowed after the first character.
	 * Example: "user_600 01" becomes "user_600_01" and "user_a-b" becomes "user_a_b".
	 */
	private String toValidNCName(String value) {
		if (XMLChar.isValidNCName(value))
			return value;
		StringBuilder sb = new StringBuilder(value);
		for (int i = sb.length() - 1; i > -1; i--) {
			char ch = sb.charAt(i);
			if (Character.isDigit(ch))
				continue;
			if (!XMLChar.isValidNCName(String.valueOf(ch))) {
				sb.setCharAt(i, '_');
			}
		} // for i.
		return sb.toString();
	}

	/**
	 * Sets up an extender for a new report. Unless ts already holds a schema for the computed
	 * extension namespace, it writes a new extension schema with calculation and label linkbases;
	 * in both cases it then creates and loads a new instance document. formulaLinkbases go to the
	 * loader as extra documents, and either their presence or a genericLink relationship set in ts
	 * marks the extender as containing formulas.
	 */
	public ExtendBuilder(TaxonomySet ts, IXbrlBuilder xbrlBuilder, String[] officalSchemas, String focusInstanceFileName,
			String[] formulaLinkbases) throws IOException, URISyntaxException {
		if (formulaLinkbases != null && formulaLinkbases.length > 0) {
			containsFormula = true;
		} else {
			for (RelationshipSet rs : ts.getRelationshipSets())
				if (QNameConstants.genericLink.equals(rs.getExtendedName())) {
					containsFormula = true;
					break;
				}
		}

		this.xbrlBuilder = xbrlBuilder;
		this.officialSchemas = officalSchemas != null ? Arrays.copyOf(officalSchemas, officalSchemas.length) : null;
		this.storage = xbrlBuilder.getStorage();
		this.officialTaxonomySet = ts;
		this.nameTable = new NameTable(ts.getNameTable());
		this.instanceFullName = focusInstanceFileName;

		this.defaultScheme = xbrlBuilder.getDefaultScheme();
		// A null identifier becomes "", so the namespace and file names still build, just with an
		// empty identifier segment.
		this.defaultIdentifier = xbrlBuilder.getDefaultIdentifier() != null ? xbrlBuilder.getDefaultIdentifier().trim()
				: "";
		this.extendNamespaceURI = this.defaultScheme;
		// With scheme S, identifier 600001 and period end P, a scheme ending in '/' gives S +
		// "taxonomy/600001/P" and any other gives S + "/taxonomy/600001/P", so exactly one slash
		// is inserted.
		if (this.extendNamespaceURI != null && this.extendNamespaceURI.endsWith("/")) {
			this.extendNamespaceURI = this.extendNamespaceURI + "taxonomy/" + this.defaultIdentifier + "/"
					+ xbrlBuilder.getPeriodEndDate();
		} else {
			this.extendNamespaceURI = this.extendNamespaceURI + "/taxonomy/" + this.defaultIdentifier + "/"
					+ xbrlBuilder.getPeriodEndDate();
		}
		this.userPrefix = this.toValidNCName("user_" + this.defaultIdentifier);

		String instancePath = this.storage.getParent(focusInstanceFileName);
		// instanceName is empty, so baseName is just identifier-periodEnd, e.g. "600001-P", giving
		// "600001-P.xsd", "600001-P-calculation.xml" and "600001-P-label.xml" in the instance's
		// folder.
		String instanceName = "";
		String baseName = defaultIdentifier + "-" + xbrlBuilder.getPeriodEndDate() + instanceName;
		this.schemaFileName = instancePath + "/" + baseName + ".xsd";

		/* 如果扩展文件已经存在，则不生成新的扩展文件 */
		XmlSchema[] extendSchemas = ts.getSchemas(extendNamespaceURI);
		// Only the first schema registered for the extension namespace is considered; finding one
		// skips creating the schema and linkbases entirely.
		XbrlSchema ts0 = (extendSchemas != null && extendSchemas.length > 0) ? (XbrlSchema) extendSchemas[0] : null;
		if (ts0 == null) {
			String calculationLinkFile = instancePath + "/" + baseName + "-calculation.xml";
			String labelFile = instancePath + "/" + baseName + "-label.xml";
			this.calculationFileName = calculationLinkFile;
			this.labelFileName = labelFile;
			ts0 = new XbrlSchema(schemaFileName);
			ts0.setTargetNamespace(extendNamespaceURI);
			ts0.getNamespaceContext().add(userPrefix, extendNamespaceURI);
			ts0.getNamespaceContext().add("xlink", "http://www.w3.org/1999/xlink");
			ts0.getNamespaceContext().add("link", "http://www.xbrl.org/2003/linkbase");
			ts0.getNamespaceContext().add("xbrli", "http://www.xbrl.org/2003/instance");
			// The instance and linkbase imports carry their public locations, but their schema
			// objects are taken from ts through XbrlExtHelper.
			XmlSchemaImport impXbrlInst = new XmlSchemaImport(ts0);
			impXbrlInst.setNamespace("http://www.xbrl.org/2003/instance");
			impXbrlInst.setSchemaLocation("http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd");
			impXbrlInst.setSchema(XbrlExtHelper.getSchema(ts, "http://www.xbrl.org/2003/instance"));
			ts0.getExternals().add(impXbrlInst);
			XmlSchemaImport impLinkbase = new XmlSchemaImport(ts0);
			impLinkbase.setNamespace("http://www.xbrl.org/2003/linkbase");
			impLinkbase.setSchemaLocation("http://www.xbrl.org/2003/xbrl-linkbase-2003-12-31.xsd");
			impLinkbase.setSchema(XbrlExtHelper.getSchema(ts, "http://www.xbrl.org/2003/linkbase"));
			ts0.getExternals().add(impLinkbase);

			// The dimension import is added only for dimensional templates, and only when ts
			// actually contains the xbrldt schema.
			if (this.xbrlBuilder.getActiveTemplate().isDimensional()) {
				XmlSchemaImport impDim = new XmlSchemaImport(ts0);
				impDim.setNamespace("http://xbrl.org/2005/xbrldt");
				impDim.setSchemaLocation("http://www.xbrl.org/2005/xbrldt-2005.xsd");
				impDim.setSchema(XbrlExtHelper.getSchema(ts, "http://xbrl.org/2005/xbrldt"));
				if (impDim.getSchema() != null)
					ts0.getExternals().add(impDim);
			}
			// Import all offical dts schemas.
			if (officalSchemas != null) {
				// Each official path is looked up as given, then after resolving it through ts's
				// XML resolver. Paths that yield nothing or a non-schema document are skipped
				// without error, and the import keeps the path as written for its location.
				for (String fileName : officalSchemas) {
					IXbrlDocument xbrlDocument = ts.getDocument(fileName);
					if (xbrlDocument == null) {
						xbrlDocument = ts
								.getDocument(ts.getHandlerContext().getXmlResolver().resolveUri(new URI(fileName), fileName));
					}
					XbrlSchema offSchema = (xbrlDocument != null && (xbrlDocument instanceof XbrlSchema))
							? (XbrlSchema) xbrlDocument : null;
					if (offSchema != null) {
						XmlSchemaImport impOfficial = new XmlSchemaImport(ts0);
						impOfficial.setNamespace(offSchema.getTargetNamespace());
						impOfficial.setSchemaLocation(fileName);
						impOfficial.setSchema(offSchema);
						ts0.getExternals().add(impOfficial);
					}
				}
			}

			ts0.setElementFormDefault(XmlSchemaForm.QUALIFIED);
			ts0.setAttributeFormDefault(XmlSchemaForm.UNQUALIFIED);

			// The linkbases are created before the schema is stored, so their linkbaseRefs are
			// already on the schema when it goes into storage.
			createCalculationLinkbase(ts0, calculationLinkFile);
			createLabelLinkbase(ts0, labelFile);

			storage.putEntry(schemaFileName, ts0);

			// The schema must be in storage before this call, because the loader follows the new
			// instance's schemaRef through the storage mapping to reach it.
			this.createInstanceDocument(formulaLinkbases);
			xbrlBuilder.setXbrlInstance(instance);
			xbrlBuilder.setTaxonomySet(this.targetTaxonomySet);
			// ts0 is replaced by the schema that the loaded target set holds for the extension
			// namespace, so later edits go to the object that set compiles. When no single target
			// set was found, the locally built ts0 is kept.
			if (this.targetTaxonomySet != null) {
				ts0 = this.targetTaxonomySet.getSchema(this.extendNamespaceURI);
			}
		} else {
			// With an existing extension schema only a fresh instance document is made, and
			// calculationFileName and labelFileName stay null.
			this.createInstanceDocument(formulaLinkbases);
		}
		this.targetSchema = ts0;
	}

	/**
	 * Wraps an existing instance without writing files. createExtender calls it, and so does
	 * createFormulaExtender with everything but ts null. When schemaUri lists extra documents, the
	 * instance's schemaRef target is loaded together with them, and the result replaces ts as
	 * target set only if it holds more documents than schemaUri.
	 */
	private ExtendBuilder(XbrlInstance instance, TaxonomySet ts, IXbrlBuilder xbrlBuilder, String[] schemaUri)
			throws IOException, URISyntaxException {
		this.instance = instance;
		if (schemaUri != null && schemaUri.length > 0) {
			containsFormula = true;
		} else {
			for (RelationshipSet rs : ts.getRelationshipSets())
				if (QNameConstants.genericLink.equals(rs.getExtendedName())) {
					containsFormula = true;
					break;
				}
		}
		this.xbrlBuilder = xbrlBuilder;
		this.officialSchemas = null;
		this.storage = xbrlBuilder != null ? xbrlBuilder.getStorage() : null;
		this.officialTaxonomySet = ts;
		defaultScheme = xbrlBuilder != null ? xbrlBuilder.getDefaultScheme() : null;
		targetTaxonomySet = ts;
		if (schemaUri != null && schemaUri.length > 0) {
			boolean isNewTs = true;
			for (String zipItem : schemaUri)
				if (ts.getDocument(zipItem) == null) {
					isNewTs = true;
					break;
				}
			if (isNewTs) {
				XbrlLoader loader = XbrlLoader.create(officialTaxonomySet);
				HandlerContext ctx = loader.getHandlerContext();
				ctx.setTraceDiscovery(false);
				ctx.getOptions().setValidate(false);
				ctx.getOptions().setTraceLoading(false);
				ctx.getOptions().setTraceFormula(false);
				ctx.getOptions().setValidateFormula(false);
				ctx.getOptions().setAccelerateType(XbrlBuilder.AccelarateTypes);
				if (xbrlBuilder instanceof IXbrlBuilder) {
					IXbrlBuilder builder = xbrlBuilder;
					if (builder.getXbrlUsage() != null && !builder.getXbrlUsage().contains(XbrlUsage.Validate)) {
						ctx.getOptions().setValidate(false);
						ctx.getOptions().setValidateFormula(false);
					}
				}
				String schemaHref = getSchemaHref(instance);
				// An instance without a schemaRef keeps ts as the target set and skips loading.
				if (schemaHref == null)
					return;
				loader.load(schemaHref, schemaUri);
				// Example: with two extra documents, a loaded DTS of three or more documents
				// becomes the target set, while one of two or fewer is ignored and ts stays.
				if (loader.getActiveDTS().getDocumentCount() > schemaUri.length) {
					targetTaxonomySet = loader.getActiveDTS();
				}
			}
		}
	}

	/**
	 * Returns the href of the first schemaRef among the instance's direct children, or null when
	 * there is none.
	 */
	private String getSchemaHref(XbrlInstance instance) {
		for (XdmNode child = instance.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (!child.isElement())
				continue;
			if (child instanceof SchemaRef) {
				return ((SchemaRef) child).getHref();
			}
		}
		return null;
	}

	public static ExtendBuilder createExtender(XbrlInstance instance, TaxonomySet ts, IXbrlBuilder xbrlBuilder,
			String[] schemaUri) throws IOException, URISyntaxException {
		return new ExtendBuilder(instance, ts, xbrlBuilder, schemaUri);
	}

	/**
	 * 创建仅用于公式的扩展器，不绑定实例文档和文档处理器。
	 * 
	 */
	public static ExtendBuilder createFormulaExtender(TaxonomySet ts) throws IOException, URISyntaxException {
		return new ExtendBuilder(null, ts, null, null);
	}

	public TaxonomySet getOfficialTaxonomySet() {
		return officialTaxonomySet;
	}

	public TaxonomySet getTargetTaxonomySet() {
		// Falls back to the official set whenever no separate target set was established.
		return this.targetTaxonomySet != null ? this.targetTaxonomySet : this.getOfficialTaxonomySet();
	}

	/**
	 * Builds a new instance document at instanceFullName that declares the user prefix and the
	 * template's DTS namespaces and has one schemaRef to the extension schema. It stores the
	 * document, then loads it with schemaUri as extra documents to obtain the loaded instance and
	 * target DTS. Validation, tracing, and presentation and reference linkbase loading are turned
	 * off for this load.
	 */
	private void createInstanceDocument(String[] schemaUri) throws IOException {
		// 构造实例文档
		String id = this.instanceFullName;
		XbrlDocument doc = new XbrlDocument(id, new NameTable());
		doc.setSchemas(this.officialTaxonomySet);
		doc.appendChild(doc.createComment("XBRL created by WordReport."));
		XbrlInstance inst = doc.createXbrlInstance();
		doc.appendChild(inst);
		inst.setOwnerDTS(this.officialTaxonomySet);

		inst.setAttribute("xmlns:gbc", "http://www.obsavex.net");

		// Add userPrefix.
		if (!StringUtils.isEmpty(this.userPrefix)) {
			inst.setAttribute("xmlns:" + this.userPrefix, this.extendNamespaceURI);
		}

		XmtTemplate xmt = this.xbrlBuilder.getActiveTemplate();
		XmtDts dts = xmt.getInstance().getActiveDts();
		if (dts != null) {
			// Each non-XDT template file with both a prefix and a namespace is declared on the
			// root, and those with an official file also append a "namespace location" pair to
			// schemaLocation. For example, files A then B yield "nsA a.xsd nsB b.xsd".
			for (XmtFile dtsFile : dts.getNonXdtFiles()) {
				if (!StringUtils.isEmpty(dtsFile.prefix) && !StringUtils.isEmpty(dtsFile.namespaceURI)) {
					inst.setAttribute("xmlns:" + dtsFile.prefix, dtsFile.namespaceURI);
					if (!StringUtils.isEmpty(dtsFile.officialFile)) {
						String valSchemaLocation = inst.getAttributeValue(QNameConstants.schemaLocation);
						if (StringUtils.isEmpty(valSchemaLocation)) {
							inst.setAttribute(QNameConstants.schemaLocation,
									dtsFile.namespaceURI + " " + dtsFile.officialFile);
						} else {
							inst.setAttribute(QNameConstants.schemaLocation,
									valSchemaLocation + " " + dtsFile.namespaceURI + " " + dtsFile.officialFile);
						}
					}
				}
			}
		}
		// The schemaRef href is storage.getFileName of the extension schema path, which the
		// constructor placed in the instance's folder.
		SchemaRef refs = inst.createSchemaRef(storage.getFileName(this.schemaFileName));
		inst.appendChild(refs);

		// The instance is stored before loading because the loader reads it back by id through the
		// storage mapping added below.
		storage.putEntry(id, doc);

		// 带着只读的DTS构建目标DTS。
		XbrlLoader loader = XbrlLoader.create(this.officialTaxonomySet);
		HandlerContext ctx = loader.getHandlerContext();
		ctx.setTraceDiscovery(false);
		ctx.getOptions().setValidate(false);
		ctx.getOptions().setTraceLoading(false);
		ctx.getOptions().setTraceFormula(false);
		ctx.getOptions().setValidateFormula(false);
		loader.getHandlerContext().getXmlResolver().addZipMapping("http://zip.local/", this.xbrlBuilder.getStorage());

		EnumSet<AccelerateType> ac = XbrlBuilder.AccelarateTypes;
		ac.add(AccelerateType.NoPresentationLinkLoading);
		ac.add(AccelerateType.NoReferenceLinkeLoading);
		ctx.getOptions().setAccelerateType(ac);

		if (this.xbrlBuilder instanceof IXbrlBuilder) {
			IXbrlBuilder builder = (IXbrlBuilder) this.xbrlBuilder;
			if (builder.getXbrlUsage() != null && !builder.getXbrlUsage().contains(XbrlUsage.Validate)) {
				ctx.getOptions().setValidate(false);
				ctx.getOptions().setValidateFormula(false);
			}
		}

		loader.load(id, schemaUri, ctx);
		XbrlDocument xbrlDocument0 = (XbrlDocument) loader.getDocument(id);
		this.instance = (xbrlDocument0 != null ? (XbrlInstance) xbrlDocument0.getDocumentElement() : null);
		// Exactly one discovered taxonomy set becomes the target; with zero or several,
		// targetTaxonomySet is null. instance is null when the loader holds no document for the
		// id.
		this.targetTaxonomySet = (loader.getDiscoveredTaxonomySets().length == 1
				? loader.getDiscoveredTaxonomySets()[0] : null);
	}

	/**
	 * Name table derived from the official set's table, used for the linkbase documents created
	 * here; createInstanceDocument uses a fresh table for the instance instead.
	 */
	NameTable nameTable;

	/**
	 * 构造函数。
	 * 
	 * @param ts
	 *            当前DTS
	 * @param instance
	 *            当前要编辑的文档。
	 */
	public ExtendBuilder(TaxonomySet ts, XbrlInstance instance, IBuilder xbrlBuilder) {
		this.storage = xbrlBuilder.getStorage();
		this.nameTable = new NameTable(ts.getNameTable());
		this.targetTaxonomySet = ts;
		this.instance = instance;
		this.xbrlBuilder = xbrlBuilder;
		this.defaultScheme = xbrlBuilder.getDefaultScheme();
		// No schema or linkbase is created here: ensureTargetSchema builds the extension schema
		// when first needed, and calculationFileName and labelFileName stay null.
		this.defaultIdentifier = xbrlBuilder.getDefaultIdentifier().trim();
		this.extendNamespaceURI = this.defaultScheme;
		if (extendNamespaceURI.endsWith("/")) {
			this.extendNamespaceURI = this.extendNamespaceURI + "taxonomy/" + this.defaultIdentifier + "/"
					+ xbrlBuilder.getPeriodEndDate();
		} else {
			this.extendNamespaceURI = this.extendNamespaceURI + "/taxonomy/" + this.defaultIdentifier + "/"
					+ xbrlBuilder.getPeriodEndDate();
		}
		this.instanceBaseURI = this.instance.getOwnerDocument().getBaseURI();
		parentDirectory = storage.getParent(this.instanceBaseURI);
		// Example: with parent folder D, identifier 600001 and period end P, the schema path is
		// "D/600001-P.xsd".
		this.schemaFileName = parentDirectory + "/" + defaultIdentifier + "-" + xbrlBuilder.getPeriodEndDate()
				+ ".xsd";
		this.userPrefix = "user_" + this.defaultIdentifier;
	}

	@Override
	public String getExtendNamespaceURI() {
		return extendNamespaceURI;
	}

	String getUserPrefix() {
		return this.userPrefix;
	}

	void setExtendNamespaceURI(String extendNamespaceURI) {
		this.extendNamespaceURI = extendNamespaceURI;
	}

	/**
	 * Lazily fills targetSchema. It reuses the target set's schema for the extension namespace, or
	 * else builds one with the standard imports, imports each schema reached through the
	 * instance's schemaRefs, registers it in the target set and compiles it. Every concept builder
	 * calls this first, since they all write into targetSchema.
	 */
	void ensureTargetSchema() {
		if (this.targetSchema == null) {
			XbrlSchema ts = targetTaxonomySet.getSchema(this.extendNamespaceURI);
			if (ts == null) {
				ts = new XbrlSchema(schemaFileName);
				ts.setTargetNamespace(this.extendNamespaceURI);
				ts.getNamespaceContext().add(userPrefix, this.extendNamespaceURI);
				ts.getNamespaceContext().add("xlink", "http://www.w3.org/1999/xlink");
				ts.getNamespaceContext().add("link", "http://www.xbrl.org/2003/linkbase");
				ts.getNamespaceContext().add("xbrli", "http://www.xbrl.org/2003/instance");
				XmlSchemaImport impXbrlInst = new XmlSchemaImport(ts);
				impXbrlInst.setNamespace("http://www.xbrl.org/2003/instance");
				impXbrlInst.setSchemaLocation("http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd");
				impXbrlInst.setSchema(targetTaxonomySet.getSchema("http://www.xbrl.org/2003/instance"));
				ts.getExternals().add(impXbrlInst);

				XmlSchemaImport impLinkbase = new XmlSchemaImport(ts);
				impLinkbase.setNamespace("http://www.xbrl.org/2003/linkbase");
				impLinkbase.setSchemaLocation("http://www.xbrl.org/2003/xbrl-linkbase-2003-12-31.xsd");
				impLinkbase.setSchema(targetTaxonomySet.getSchema("http://www.xbrl.org/2003/linkbase"));
				ts.getExternals().add(impLinkbase);

				XmlSchemaImport impDim = new XmlSchemaImport(ts);
				impDim.setNamespace("http://xbrl.org/2005/xbrldt");
				impDim.setSchemaLocation("http://www.xbrl.org/2005/xbrldt-2005.xsd");
				// The dimension import is added whenever the target set has the xbrldt schema,
				// independent of the template's dimensional flag.
				impDim.setSchema(targetTaxonomySet.getSchema("http://xbrl.org/2005/xbrldt"));
				if (impDim.getSchema() != null)
					ts.getExternals().add(impDim);

				// iRef counts every schemaRef met, resolvable or not, so only the instance's first
				// schemaRef can be repointed to the extension schema. Later resolvable ones are
				// removed, because their schemas are now reached through the imports added here.
				int iRef = -1;
				for (XdmNode child = instance.getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child instanceof SchemaRef) {
						iRef++;
						SchemaRef schemaRef = (SchemaRef) child;
						IXbrlDocument ixd = targetTaxonomySet.getDocument(schemaRef.getAbosoluteHref());
						XbrlSchema refSchema = (ixd != null && ixd instanceof XbrlSchema) ? (XbrlSchema) ixd : null;
						if (refSchema != null) {
							XmlSchemaImport impRef = new XmlSchemaImport(refSchema);
							impRef.setNamespace(refSchema.getTargetNamespace());
							impRef.setSchemaLocation(schemaRef.getHref());
							ts.getExternals().add(impRef);
							if (iRef == 0) {
								schemaRef.setHref(storage.getFileName(this.schemaFileName));
							} else {
								instance.removeChild(schemaRef);
							}
						}
					}
				}

				ts.setElementFormDefault(XmlSchemaForm.QUALIFIED);
				ts.setAttributeFormDefault(XmlSchemaForm.UNQUALIFIED);
				// Adding the schema as a document and as a schema and then compiling makes its
				// concepts visible to lookups through targetTaxonomySet.
				targetTaxonomySet.addDocument(ts);
				targetTaxonomySet.add(ts);
				targetTaxonomySet.compile();

				// Declaring the prefix on the instance root lets facts written later use the
				// extension namespace.
				this.instance.setAttribute("xmlns:" + userPrefix, this.extendNamespaceURI);
			}
			this.targetSchema = ts;
		}
	}

	/**
	 * Each ExtendConcept bound to a concept built here, kept so clear() can unbind them all.
	 */
	private HashSet<ExtendConcept> builtExtendConcepts = new HashSet<ExtendConcept>();

	/**
	 * Any exception is printed and turned into null, so callers must treat null as a failed build.
	 */
	public XbrlConcept BuildConcept(ExtendConcept ec, IMapInfo ownerInfo) {
		try {
			return this.buildConceptFromMapping(ec, ownerInfo);
		} catch (Throwable err) {
			err.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the concept already bound to ec, or else finds or creates one in the extension
	 * schema. The name comes from ec or from PinyinHelper applied to the standard label. After
	 * type fill-in, ec with a data type or a period type becomes an item, and one with neither
	 * becomes a tuple referencing ownerInfo's resolved children. A newly created concept is
	 * compiled into the schema, bound to ec and labelled.
	 */
	XbrlConcept buildConceptFromMapping(ExtendConcept ec, IMapInfo ownerInfo) {
		if (ec.getXbrlConcept() != null)
			return ec.getXbrlConcept();
		String elementName;
		this.ensureTargetSchema();

		elementName = ec.getConceptName();
		String displayLabel = StringUtils.isEmpty(ec.getStandardLabel()) ? ec.getShortLabel() : ec.getStandardLabel();
		if (StringUtils.isEmpty(elementName)) {
			// TODO: 制定统一的元素命名规范。
			String tuplePrefix = "";
			if (ownerInfo.getChildren() != null) {
				for (IMapInfo mi : ownerInfo.getChildren()) {
					MapItem mi1 = (mi instanceof MapItem) ? (MapItem) mi : null;
					if (mi1 != null && mi1.getExtendConcept() != null && StringUtils
							.equals(mi1.getExtendConcept().getStandardLabel(), ec.getStandardLabel())) {
						tuplePrefix = "Tuple";
						break;
					}
				}
			}
			elementName = tuplePrefix + PinyinHelper.getConceptName(ec.getStandardLabel());
			if ("Tuple".equals(tuplePrefix)) {
				displayLabel = "元组：" + displayLabel;
			}
		}
		/* 名称中去除空格 */
		elementName = elementName.replace(" ", "");

		// 缺少数据类型或期间类型时，从引用的概念获取。
		if (StringUtils.isEmpty(ec.getDataType()) || ec.getPeriodType() == PeriodType.None) {
			// When either type is missing, both are copied from the reference concept, overwriting
			// what ec had; the data type is stored in prefix:local form through getPrefixedName.
			if (!StringUtils.isEmpty(ec.getReferenceConcept())) {
				XbrlConcept refConcept = this.targetTaxonomySet.getConcept(ec.getReferenceConcept());
				if (refConcept != null) {
					ec.setDataType(getPrefixedName(refConcept, refConcept.getSchemaTypeName()));
					ec.setPeriodType(refConcept.getPeriodType());
				}
			}
		}
		// Existing elements are matched by name in the extension namespace. A match only gets
		// missing tuple children added, and a compile if its content type is still 0; it is then
		// returned without a new label and without binding ec.
		QName eleName = instance.getOwnerDocument().createQName(this.extendNamespaceURI, elementName);
		XmlSchemaElement xmlElement = targetSchema.getElementByName(eleName);
		if (xmlElement != null && xmlElement instanceof XbrlConcept) {
			XbrlConcept ex = (XbrlConcept) xmlElement;
			this.buildTupleChildren(ex, ownerInfo); // 补齐可能不同的子元素。
			if (ex.getContentType() == 0) {
				/* 如果内容模型未编译，此处编译一下。 */
				this.targetSchema.compile(this.xbrlBuilder.getProcessContext());
			}
			return ex;
		}

		// A label that derives to an empty name produces no concept.
		if (StringUtils.isEmpty(elementName))
			return null;
		XbrlConcept ele = new XbrlConcept(this.targetSchema, true);
		ele.setName(elementName);
		// Example: prefix user_600001 and name Abc give id "user_600001_Abc"; addConceptLabel keys
		// its loc on this id.
		ele.setId(userPrefix + "_" + elementName);
		ele.setSubstitutionGroup(QNameConstants.Item);
		ele.setPeriodType(ec.getPeriodType());
		ele.setNillable(true);

		// 项目，但无数据类型：默认为stringItemType.
		if (ec.getPeriodType() != PeriodType.None && StringUtils.isEmpty(ec.getDataType())) {
			// An item period type without a data type defaults to xbrli:stringItemType, and the
			// default is also written back into ec.
			ec.setDataType("xbrli:stringItemType");
		}
		if (!StringUtils.isEmpty(ec.getDataType())) {
			// "xbrli:monetaryItemType" maps straight to monetaryItemType in the XBRL instance
			// namespace. Any other prefix is looked up in the target set, and the type stays unset
			// when the split fails or the prefix is unknown.
			if (ec.getDataType().startsWith("xbrli:")) {
				ele.setSchemaTypeName(instance.getOwnerDocument().createQName("http://www.xbrl.org/2003/instance",
						ec.getDataType().substring("xbrli:".length())));
			} else {
				// 返回已注册的命名空间，可能与targetSchema的前缀不一致。
				PrefixLocalName pl = new PrefixLocalName();
				if (XmlHelper.split(ec.getDataType(), pl)) {
					String itemNs = targetTaxonomySet.getNamespaceOfPrefix(pl.prefix);
					if (!StringUtils.isEmpty(itemNs))
						ele.setSchemaTypeName(instance.getOwnerDocument().createQName(itemNs, pl.localName));
				}
			}
		} else {
			// With neither data type nor period type the concept becomes a tuple: tuple
			// substitution group, and complex content restricting anyType with the tupleAttrs
			// group and a sequence of child references.
			ele.setPeriodType(PeriodType.None);
			ele.setSubstitutionGroup(QNameConstants.Tuple);
			XmlSchemaComplexType ct = new XmlSchemaComplexType(targetSchema, false);
			ele.setSchemaType(ct);
			XmlSchemaComplexContent cc = new XmlSchemaComplexContent();
			cc.setMixed(false);
			ct.setContentModel(cc);
			XmlSchemaComplexContentRestriction ccr = new XmlSchemaComplexContentRestriction();
			ccr.setBaseTypeName(instance.getOwnerDocument().createQName("http://www.w3.org/2001/XMLSchema", "anyType"));
			XmlSchemaAttributeGroupRef attgroup = new XmlSchemaAttributeGroupRef(targetSchema);
			attgroup.setRefName(tupleAttrsName);
			ccr.getAttributes().add(attgroup);
			cc.setContent(ccr);
			// 创建content
			XmlSchemaSequence seq = new XmlSchemaSequence();
			ccr.setParticle(seq);
			List<QName> qnChilds = new ArrayList<QName>();
			// Children are resolved through resolveConcept, which may itself create concepts.
			// Duplicate QNames are skipped, each reference allows 0 to unbounded occurrences, and
			// its namespace prefix is declared on the schema.
			if (ownerInfo.getChildren() != null) {
				for (IMapInfo mi : ownerInfo.getChildren()) {
					XbrlConcept xc = this.resolveConcept(mi);
					if (xc != null) {
						QName bindQN = xc.getQName();
						// A child without a usable QName is referenced by its local name in the
						// extension namespace.
						if (bindQN == null || bindQN.isEmpty()) {
							bindQN = instance.getOwnerDocument().createQName(this.extendNamespaceURI,
									xc.getQName().getLocalPart());
						}
						if (xc != null && !qnChilds.contains(bindQN)) {
							qnChilds.add(bindQN);
							XbrlConcept xc2 = new XbrlConcept(targetSchema, false);
							xc2.setMinOccurs(0);
							xc2.setMaxOccurs("unbounded");
							xc2.getRef().setTargetQName(bindQN);
							seq.getItems().add(xc2);
							this.addNamespaceOf(bindQN);
						}
					}
				}
			}
		}
		// 添加类型定义
		if (!targetSchema.getItems().contains(ele)) {
			targetSchema.getItems().add(ele);
		}
		// 重新编译schema，避免只编译了片段。
		this.targetSchema.compile(this.xbrlBuilder.getProcessContext());

		// ec is bound only after the element is added and compiled; from then on, calls with the
		// same ec return at the first check.
		ec.setXbrlConcept(ele);
		this.builtExtendConcepts.add(ec);
		// The label is the standard label, or the short label when the standard one is empty, with
		// the tuple marker added for derived tuple names.
		this.addConceptLabel(ele, displayLabel);

		return ele;
	}

	/**
	 * Builds a numbered copy of a serial item's concept in the extension namespace. The name is
	 * the base local name passed through StringHelper.trimEndNumber with the item position
	 * appended, and an existing concept of that name in the target set or schema is returned as
	 * is. Type, period type and balance come from the base concept when found; otherwise a
	 * duration stringItemType is used. The label gets the same position suffix.
	 */
	@Override
	public XbrlConcept BuildConcept(ISerialItem pt) {
		this.ensureTargetSchema();
		PrefixLocalName pl = new PrefixLocalName();
		XmlHelper.split(pt.getItem().getConcept(), pl);
		String elementName = StringHelper.trimEndNumber(pl.localName) + pt.getPosition();

		XbrlConcept ele = this.targetTaxonomySet.getConcept(elementName, getExtendNamespaceURI());
		if (ele != null)
			return ele;

		QName eleName = targetSchema.createQName(this.getExtendNamespaceURI(), elementName);
		XmlSchemaElement xmlElement = this.targetSchema.getElementByName(eleName);
		if (xmlElement != null && xmlElement instanceof XbrlConcept)
			return (XbrlConcept) xmlElement;
		ele = new XbrlConcept(this.targetSchema, true);
		ele.setName(elementName);
		ele.setId(this.userPrefix + "_" + elementName);
		ele.setSubstitutionGroup(QNameConstants.Item); // xbrli:item sustitutionGroup

		ele.setNillable(true);
		XbrlConcept basedElement = this.targetTaxonomySet.getConcept(pt.getItem().getConcept());
		String displayLabel = pt.getItem().getLabel();
		if (basedElement == null) {
			ele.setSchemaTypeName(QNameConstants.stringItemType);
			ele.setPeriodType(PeriodType.Duration);
		} else {
			ele.setSchemaTypeName(basedElement.getSchemaTypeName());
			ele.setPeriodType(basedElement.getPeriodType());
			ele.setBalance(basedElement.getBalance());
			// Add label.
			String label = this.xbrlBuilder.getLabel(this.targetTaxonomySet, basedElement);
			if (!StringUtils.isEmpty(label))
				displayLabel = label;
		}
		// 添加类型定义
		if (!targetSchema.getItems().contains(ele)) {
			targetSchema.getItems().add(ele);
		}
		this.addConceptLabel(ele, StringHelper.trimEndNumber(displayLabel) + pt.getPosition());
		// 重新编译schema，因为已经写入元素定义，不会被编译掉。
		this.targetSchema.compile(this.xbrlBuilder.getProcessContext());
		return ele;
	}

	/**
	 * 完成所有映射后统一重新编译一次，避免个别文件局部更新后绑定未被更新。
	 *
	 */
	@Override
	public void compileExtendedSchema() {
		// Does nothing until a target schema exists, i.e. until some concept has been built.
		if (this.targetSchema != null) {
			// 编译之后，过程中构建的概念才能使用。
			this.targetTaxonomySet.reprocess(this.targetSchema);
		}
	}

	/**
	 * 返回带前缀名称，如：Prefix:LocalName
	 *
	 */
	String getPrefixedName(XbrlConcept concept, QName qname) {
		// Looks up the prefix first in the concept's own schema, then in the target set, and falls
		// back to qname.toString(). Example: the instance namespace with prefix xbrli gives
		// "xbrli:monetaryItemType".
		String prefix = null;
		if (concept != null) {
			prefix = concept.getSchema().getPrefixOfNamespace(qname.getNamespaceURI());
		}
		if (StringUtils.isEmpty(prefix) && this.targetTaxonomySet != null) {
			prefix = this.targetTaxonomySet.getPrefixOfNamespaceURI(qname.getNamespaceURI());
		}
		return StringUtils.isEmpty(prefix) ? qname.toString()
				: (prefix + ":" + qname.getLocalPart());
	}

	/**
	 * Maps a MapConcept to a concept, and returns null for other map entries. An explicit prefixed
	 * name is looked up in the target set. An unprefixed or derived name is looked up in the
	 * extension schema, then by local name across the schema's items, and finally created from ec.
	 * Concepts created here are added to the schema but not compiled; a later compile by
	 * buildConceptFromMapping or compileExtendedSchema makes them usable.
	 */
	private XbrlConcept resolveConcept(IMapInfo mi) {
		MapConcept mapConcept = (mi instanceof MapConcept) ? (MapConcept) mi : null;
		if (mapConcept == null)
			return null;
		String conceptName = mapConcept.getConcept();
		ExtendConcept ec = mapConcept.getExtendConcept();

		if (StringUtils.isEmpty(conceptName) && ec != null) {
			// 检测扩展的概念是否有效。
			if (ec.getXbrlConcept() != null)
				return ec.getXbrlConcept();

			String displayLabel = ec.getStandardLabel();
			// When the reference concept contains ":FuZhu_" and the label does not already start
			// with "附注", the label is prefixed with "附注_" before the name is derived.
			if (!StringUtils.isEmpty(ec.getReferenceConcept()) && ec.getReferenceConcept().contains(":FuZhu_")
					&& !displayLabel.startsWith("附注")) {
				displayLabel = "附注_" + displayLabel;
			}
			conceptName = PinyinHelper.getConceptName(displayLabel);
			conceptName = conceptName.replace(" ", "");
		}
		if (StringUtils.isEmpty(conceptName))
			return null;

		XbrlConcept concept = null;
		// For a prefixed name, the found concept's namespace is declared on the extension schema;
		// only schemas with an http base URI are also imported, while local ones just get the
		// prefix.
		if (conceptName.contains(":")) {
			// 概念带前缀。
			concept = this.targetTaxonomySet.getConcept(conceptName);
			if (concept != null) {
				XbrlSchema refSchema = concept.getSchema();
				String prefix = refSchema.getTargetNamespace();
				prefix = refSchema.getPrefixOfNamespace(prefix);
				this.targetSchema.getNamespaceContext().add(prefix, refSchema.getTargetNamespace());
				// 远程引用才支持导入
				if (refSchema.getBaseURI().startsWith("http://")) {
					this.addSchemaImportOf(concept);
				}
			}
			return concept;
		}

		QName eleName = instance.getOwnerDocument().createQName(this.extendNamespaceURI, conceptName);
		XmlSchemaElement xmlElement = targetSchema.getElementByName(eleName);
		// The fallback matches any item in the schema with the same local name, whatever its
		// namespace, and binds ec to it.
		if (xmlElement == null) {
			// 检测targetSchema内不同命名空间下同名概念
			for (XmlSchemaObject item : targetSchema.getItems()) {
				concept = (item instanceof XbrlConcept) ? (XbrlConcept) item : null;
				if (concept != null && StringUtils.equals(concept.getName(), conceptName)) {
					if (ec != null) {
						ec.setXbrlConcept(concept); // 關聯到概念
					}
					return concept;
				}
			}
		}

		if (xmlElement != null && xmlElement instanceof XbrlConcept) {
			if (ec != null) {
				ec.setXbrlConcept((XbrlConcept) xmlElement); // 關聯到概念
			}
			return (XbrlConcept) xmlElement;
		}

		// 建立新概念，如：披露项目-自定义细项
		if (ec == null)
			return null;
		XbrlConcept ele = new XbrlConcept(targetSchema, true);
		ele.setName(conceptName);
		ele.setId(userPrefix + "_" + conceptName);
		ele.setSubstitutionGroup(QNameConstants.Item);
		ele.setPeriodType(ec.getPeriodType());
		ele.setNillable(true);

		// A concept with neither data type nor reference concept becomes a tuple, while still
		// keeping ec's period type.
		if (StringUtils.isEmpty(ec.getDataType()) && StringUtils.isEmpty(ec.getReferenceConcept())) {
			ele.setSubstitutionGroup(QNameConstants.Tuple);
			XmlSchemaComplexType ct = new XmlSchemaComplexType(targetSchema, false);
			ele.setSchemaType(ct);
			XmlSchemaComplexContent cc = new XmlSchemaComplexContent();
			cc.setMixed(false);
			ct.setContentModel(cc);
			XmlSchemaComplexContentRestriction ccr = new XmlSchemaComplexContentRestriction();
			ccr.setBaseTypeName(anyTypeName);
			cc.setContent(ccr);
			// 创建content
			XmlSchemaSequence seq = new XmlSchemaSequence();
			ccr.setParticle(seq);
			// Nested children are resolved depth-first, so each child concept exists before the
			// tuple references it; duplicate QNames are skipped.
			List<QName> qnChilds = new ArrayList<QName>();
			if (mi.getChildren() != null) {
				for (IMapInfo mi0 : mi.getChildren()) {
					XbrlConcept xc = resolveConcept(mi0);
					if (xc != null && !qnChilds.contains(xc.getQName())) {
						qnChilds.add(xc.getQName());
						// Each child ref is added to the sequence and may occur any number of times.
						XmlSchemaElement xc2 = new XmlSchemaElement(targetSchema, false);
						xc2.setMinOccurs(0);
						xc2.setMaxOccurs("unbounded");
						xc2.getRef().setTargetQName(xc.getQName());
						seq.getItems().add(xc2);
					}
				}
			}
		} else {
			// A reference concept takes precedence over the data type; when it cannot be found,
			// the type stays unset.
			if (!StringUtils.isEmpty(ec.getReferenceConcept())) {
				XbrlConcept refConcept = this.targetTaxonomySet.getConcept(ec.getReferenceConcept());
				if (refConcept != null) {
					ele.setSchemaTypeName(refConcept.getSchemaTypeName());
					ele.setPeriodType(refConcept.getPeriodType());
				}
			} else {
				// 返回已注册的命名空间，可能与targetSchema的前缀不一致。
				if (ec.getDataType().startsWith("xbrli:")) {
					ele.setSchemaTypeName(instance.getOwnerDocument().createQName("http://www.xbrl.org/2003/instance",
							ec.getDataType().substring("xbrli:".length())));
				} else {
					PrefixLocalName pl = new PrefixLocalName();
					if (XmlHelper.split(ec.getDataType(), pl)) {
						String itemNs = targetTaxonomySet.getNamespaceOfPrefix(pl.prefix);
						if (!StringUtils.isEmpty(itemNs))
							ele.setSchemaTypeName(instance.getOwnerDocument().createQName(itemNs, pl.localName));
					}
				}
			}
		}

		// 添加类型定义
		if (!this.targetSchema.getItems().contains(ele)) {
			this.targetSchema.getItems().add(ele);
		}

		// Binding ec here means later calls with the same ec return at the cached-concept check.
		ec.setXbrlConcept(ele);
		this.builtExtendConcepts.add(ec);

		return ele;
	}

	/**
	 * anyType from XML Schema, the base type that resolveConcept's tuples restrict.
	 */
	private static QName anyTypeName = IQName.getQName("anyType", "http://www.w3.org/2001/XMLSchema");

	/**
	 * Adds an import of the concept's schema to the extension schema. Nothing happens when there
	 * is no schema, when it is the extension namespace itself, or when it was already imported.
	 * The location is the schema's source URI, or its base URI when it was loaded from a saved
	 * copy.
	 */
	private void addSchemaImportOf(XbrlConcept ec) {
		XbrlSchema sc = ec.getSchema();
		if (sc == null || StringUtils.equals(sc.getTargetNamespace(), this.extendNamespaceURI)
				|| importedSchemas.contains(sc))
			return;
		String targetNs = sc.getTargetNamespace();
		String baseUri = sc.getSourceURI();
		if (StringUtils.isEmpty(baseUri)) {
			// 保存过的情况。
			baseUri = sc.getBaseURI();
			if (baseUri != null && baseUri.contains("http\\")) {
				baseUri = baseUri.substring(baseUri.indexOf("http\\")).replace("http\\", "http://").replace('\\', '/');
			}
		}
		boolean bContains = false;
		// Scanning the existing imports also records their schemas in importedSchemas, so the next
		// call for them returns early; the scan stops at the first import with the same namespace.
		for (XmlSchemaObject item : this.targetSchema.getExternals()) {
			XmlSchemaImport xs = (item instanceof XmlSchemaImport) ? (XmlSchemaImport) item : null;
			if (xs == null)
				continue;
			XbrlSchema sc2 = (xs.getSchema() instanceof XbrlSchema) ? (XbrlSchema) xs.getSchema() : null;
			if (sc2 != null)
				this.importedSchemas.add(sc2);
			if (StringUtils.equals(xs.getNamespace(), sc.getTargetNamespace())) {
				bContains = true;
				break;
			}
		}
		// An import is added only when a location is known; otherwise the concept's namespace
		// stays unimported.
		if (!bContains && !StringUtils.isEmpty(baseUri)) {
			XmlSchemaImport imp = new XmlSchemaImport(targetSchema);
			imp.setNamespace(targetNs);
			imp.setSchemaLocation(baseUri);
			imp.setSchema(sc);
			this.targetSchema.getExternals().add(imp);
			this.importedSchemas.add(sc);
		}
	}

	/**
	 * Items without complex rules or a bound concept are skipped entirely, including their COMPLEX
	 * simple rules.
	 */
	@Override
	public void buildRule(MapItemType mis) {
		if (mis == null)
			return;
		if (mis.getComplexRules() == null)
			return;
		if (mis.getXbrlConcept() == null)
			return;

		this.buildItemRules(mis);
	}

	public void buildRule(MapTuple mt) {
		if (mt == null)
			return;
		if (mt.getComplexRules() == null)
			return;
		if (mt.getXbrlConcept() == null)
			return;

		this.buildTupleRules(mt);
	}

	/**
	 * True until buildRules starts; getFormulaBuilder copies it into the builder's
	 * validateAssertions on every call.
	 */
	boolean rulesPending = true;
	private XmtTemplate template;
	private WorkbookMapping workbookMapping;

	/**
	 * Prefers the template given to buildRules, then the builder's active template; returns null
	 * when neither exists.
	 */
	XmtTemplate getTemplate() {
		return this.template != null ? this.template : this.xbrlBuilder != null ? this.xbrlBuilder.getActiveTemplate() : null;
	}

	WorkbookMapping getMapping() {
		return this.workbookMapping != null ? this.workbookMapping : this.xbrlBuilder != null ? this.xbrlBuilder.getMapping() : null;
	}

	// 扫描映射关系
	public void buildRules(WorkbookMapping mapping, XmtTemplate template) {
		// rulesPending is cleared before getFormulaBuilder runs, so the builder it returns has
		// validateAssertions off while rules are built. The template and mapping stored here take
		// precedence in getTemplate and getMapping.
		this.rulesPending = false;
		this.template = template;
		this.workbookMapping = mapping;
		this.getFormulaBuilder().mapping = mapping;

		// Tuples are passed on only with a non-empty complex rule list, while item types are
		// always handed to buildRule, which does its own checks.
		for (IMapInfo inf : mapping.getAllMapping().values()) {
			if (inf instanceof MapTuple) {
				MapTuple mt = (MapTuple) inf;
				if (mt.getComplexRules() != null && mt.getComplexRules().size() > 0) {
					this.buildRule(mt);
				}
			} else if (inf instanceof MapItemType) {
				this.buildRule((MapItemType) inf);
			}
		}
	}

	/**
	 * 创建一个公式规则
	 *
	 */
	private void buildTupleRules(MapTuple mt) {
		if (mt.getComplexRules() == null || mt.getComplexRules().size() <= 0)
			return;
		// 具体的公式
		for (ComplexRule rule : mt.getComplexRules()) {
			addTupleFormulaRule(mt, rule);
		}
	}

	private void buildItemRules(MapItemType mis) {
		if (mis.getComplexRules() != null && mis.getComplexRules().length > 0) {
			for (ComplexRule rule : mis.getComplexRules()) {
				// The parent is set before the assertion is built.
				rule.setParent(mis);
				this.addItemFormulaRule(mis, rule);
			} // for (ComplexRule rule : ..
		}

		SimpleRule[] simpleRules = mis.getSimpleRules();
		if (simpleRules == null || simpleRules.length <= 0)
			return;
		for (SimpleRule rule : simpleRules) {
			String condition = rule.getCondition();
			// A simple rule qualifies only when its condition starts with "COMPLEX", ignoring
			// case; "complex:x" qualifies, "SUM" does not.
			if (StringUtils.isEmpty(condition) || !StringUtils.startsWithIgnoreCase(condition, "COMPLEX")) {
				continue;
			}
			this.addItemFormulaRule(mis, rule);
		} // for SimpleRule
	}

	/**
	 * Every rule passed to the formula builder; being a set, each rule is held once.
	 */
	private HashSet<IItemRule> formulaRules = new HashSet<IItemRule>();
	/**
	 * Set by the constructors when formula linkbases exist and by the first rule added here;
	 * isContainFormula reports it.
	 */
	private boolean containsFormula;
	FormulaBuilder formulaBuilder;

	@Override
	public boolean isContainFormula() {
		return containsFormula;
	}

	private void addItemFormulaRule(MapItemType mis, IItemRule rule) {
		this.formulaRules.add(rule);
		this.containsFormula = true;
		this.getFormulaBuilder().buildValueAssertion(mis, rule);
	}

	private void addTupleFormulaRule(MapTuple mt, IItemRule rule) {
		this.formulaRules.add(rule);
		this.containsFormula = true;
		this.getFormulaBuilder().buildTupleAssertion(mt, rule);
	}

	/**
	 * Returns the linkbase to write relationships of the given kind into. For calculation and
	 * label links it first looks for the linkbase created by the constructor, matched by URI among
	 * the target set's documents. Otherwise it takes the owner linkbase of the first relationship
	 * of that kind whose document is not read-only, or null when none qualifies.
	 */
	Linkbase findLinkbase(QName extendedName) {
		XbrlDocument doc;
		// 优先返回新建的计算或标签链接库，否则返回第一个可写的链接库。
		if (extendedName.equals(QNameConstants.calculationLink)) {
			if (!StringUtils.isEmpty(this.calculationFileName)) {
				try {
					URI uri0 = new URI(this.calculationFileName);
					for (IXbrlDocument idoc : this.targetTaxonomySet.getDocuments()) {
						if (uri0.equals(idoc.getDocUri())) {
							doc = (idoc instanceof XbrlDocument) ? (XbrlDocument) idoc : null;
							Linkbase lb = (doc != null && doc.getDocumentElement() instanceof Linkbase)
									? (Linkbase) doc.getDocumentElement() : null;
							if (lb != null)
								return lb;
						}
					}
				} catch (URISyntaxException e) {
					// A path that is not a valid URI is printed, and the search falls through to
					// the general scan below.
					e.printStackTrace();
				}
			}
		} else if (extendedName.equals(QNameConstants.labelLink)) {
			if (!StringUtils.isEmpty(this.labelFileName)) {
				try {
					URI uri0 = new URI(this.labelFileName);
					for (IXbrlDocument idoc : this.targetTaxonomySet.getDocuments()) {
						if (uri0.equals(idoc.getDocUri())) {
							doc = (idoc instanceof XbrlDocument) ? (XbrlDocument) idoc : null;
							Linkbase lb = (doc != null && doc.getDocumentElement() instanceof Linkbase)
									? (Linkbase) doc.getDocumentElement() : null;
							if (lb != null)
								return lb;
						}
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		}
		RelationshipSet rs;
		for (Iterator<RelationshipSet> it = this.targetTaxonomySet.getRelationshipSets(extendedName).iterator(); it
				.hasNext();) {
			rs = it.next();
			for (Iterator<Relationship> it2 = rs.getRelationships().iterator(); it2.hasNext();) {
				ExtendedLink link = it2.next().getOwnerExtended();
				if (!link.getOwnerDocument().isReadOnly()) {
					return link.getOwnerLinkbase();
				}
			}
		}

		return null;
	}

	@Override
	public FormulaBuilder getFormulaBuilder() {
		// Created lazily. A failure is printed and leaves the field null, so the next call tries
		// again. The checked flag is copied into officialLoaded only at creation, and a non-empty
		// formula linkbase URI is listed as removable.
		if (formulaBuilder == null) {
			try {
				formulaBuilder = new FormulaBuilder(this.targetTaxonomySet, this);
				formulaBuilder.officialLoaded = this.checked;
				String uri = formulaBuilder.getLinkbaseUri();
				if (!StringUtils.isEmpty(uri)) {
					this.canRemoveFiles.add(uri);
				}
			} catch (DataModelException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XMLStreamException e) {
				e.printStackTrace();
			}
		}
		if (formulaBuilder != null) {
			// Refreshed on every call, so the builder follows rulesPending at the time of the
			// latest call.
			formulaBuilder.validateAssertions = rulesPending;
		}
		return formulaBuilder;
	}

	/**
	 * Writes a summation-item calculation link from the item's concept to the concepts in items2,
	 * under the role of its sheet. Operators in items2 decide the weight of the concept after
	 * them. Example: [A, "+", B, "-", C] gives orders 1, 2, 3, with A carrying no weight
	 * attribute, B weight 1 and C weight -1.
	 */
	private void buildCalculationLink(MapItemType mi, List<Object> items2) {
		Linkbase lb = this.findLinkbase(QNameConstants.calculationLink);
		if (lb == null)
			return;
		String roleUri = this.getRoleUri(mi);
		// For a role other than the default link role, a roleRef is prepended to the linkbase when
		// the role type is known to the target set.
		if ("http://www.xbrl.org/2003/role/link" != roleUri) {
			RoleType rt = this.targetTaxonomySet.getRoleTypes().getSingle(roleUri);
			if (rt != null) {
				RoleRef rr = lb.createRoleRef();
				lb.prependChild(rr);
				rr.setRoleType(rt);
			}
		}
		XbrlConcept subClass = mi.getXbrlConcept();
		// 覆盖相同role的连接
		ExtendedLink link = lb.addExtendedLink(QNameConstants.calculationLink, roleUri); // 创建相应的link
		ExtendedLinkSummary els = new ExtendedLinkSummary(link, this.targetTaxonomySet); // 创建link的摘要
		int iOrder = 0;
		XbrlConcept item;
		HashMap attrs = new HashMap();
		for (int i = 0; i < items2.size(); i++) {
			// attrs is cleared per concept, so a weight never carries over to a concept that has
			// no preceding operator.
			attrs.clear();
			item = (items2.get(i) instanceof XbrlConcept) ? (XbrlConcept) items2.get(i) : null;
			if (item == null)
				continue;
			iOrder++;
			if (i > 0) {
				FormulaOperator fo = (items2.get(i - 1) instanceof FormulaOperator)
						? (FormulaOperator) items2.get(i - 1) : null;
				if (fo != null) {
					String weight = (fo.getSign() == "+") ? "1" : (fo.getSign() == "-") ? "-1" : "1";
					attrs.put(QNameConstants.weight, weight);
				}
			}
			els.addRelationship(subClass, item, QNameConstants.calculationArc,
					"http://www.xbrl.org/2003/arcrole/summation-item", Integer.toString(iOrder), 0, ArcUse.Optional,
					attrs); // 添加连接详细信息
		}
	}

	/**
	 * Adds a zh-CN standard label for the concept in the default-role labelLink. An existing loc
	 * for the concept id is reused, or one is created. Each call appends a new label resource and
	 * arc; existing labels are not checked. Nothing happens without a label linkbase or with an
	 * empty label.
	 */
	private void addConceptLabel(XbrlConcept ele, String displayLabel) {
		if (ele == null || StringUtils.isEmpty(displayLabel))
			return;

		// link:labelLink封装link:label和link:loc
		Linkbase lb = findLinkbase(QNameConstants.labelLink);
		if (lb == null)
			return;

		ExtendedLink link = lb.getExtendedLink(QNameConstants.labelLink, "http://www.xbrl.org/2003/role/link");
		ExtendedLinkSummary els = new ExtendedLinkSummary(link, targetTaxonomySet);

		Loc loc = null;
		{
			List<XdmNode> locs = els.getArcEnds(ele.getId());
			loc = (locs != null && locs.size() > 0 && (locs.get(0) instanceof Loc)) ? (Loc) locs.get(0) : null;
		}
		if (loc == null) {
			loc = link.createLoc(ele, ele.getId());
			link.appendChild(loc);
		}

		// The resource is named "sdt_" plus the concept id and linked from the loc by a
		// concept-label arc with order 1.0.
		Label label = (Label) link.createResource(QNameConstants.label, "sdt_" + ele.getId(),
				"http://www.xbrl.org/2003/role/label");
		label.setAttribute(QNameConstants.xmlLang, "zh-CN");
		label.setInnerText(displayLabel);
		link.appendChild(label);
		Arc arc = link.createArc(QNameConstants.labelArc, "http://www.xbrl.org/2003/arcrole/concept-label", "1.0");
		arc.setFrom(loc.getLabel());
		arc.setTo(label.getLabel());
		link.appendChild(arc);
		els.addRelationship(loc, label, arc); // 添加连接
	}

	/**
	 * Finds the nearest SheetMapping ancestor and returns a role URI for it, creating the role
	 * type when needed. Example: a sheet named BS gives value "RTBS" and URI extension namespace +
	 * "/role/RTBS". Without a sheet ancestor the default link role is returned.
	 */
	private String getRoleUri(MapItemType mit) {
		SheetMapping sheetMapping = null;
		for (IMapInfo p = mit.getParent(); p != null; p = p.getParent()) {
			if (p instanceof SheetMapping) {
				sheetMapping = (SheetMapping) p;
				break;
			}
		}
		if (sheetMapping == null)
			return "http://www.xbrl.org/2003/role/link";
		String value = "RT" + sheetMapping.getName();
		String title = sheetMapping.getTitle();
		String uri = this.extendNamespaceURI + "/role/" + value;
		RoleType rt = this.targetTaxonomySet.getRoleTypes().getSingle(uri);
		if (rt == null) {
			// A new role type is usable on calculation and presentation links, titled with the
			// sheet title, and registered both in the schema and in the target set's role types so
			// later lookups find it.
			rt = this.targetSchema.createRoleType(uri, value);
			rt.addUsedOn(QNameConstants.calculationLink);
			rt.addUsedOn(QNameConstants.presentationLink);
			rt.setDefinitionText(title);

			this.targetSchema.addRoleType(rt);
			// 在编辑模式下，targetTaxonomySet也要增加
			this.targetTaxonomySet.getRoleTypes().add(rt);
		} else if (!rt.canUsedOn(QNameConstants.calculationLink)) {
			rt.addUsedOn(QNameConstants.calculationLink);
		}
		return uri;
	}

	/**
	 * Returns the item's bound concept if it is numeric. A concept is built from its ExtendConcept
	 * only when none is bound. A bound non-numeric concept yields null without building anything.
	 */
	private XbrlConcept getNumericConcept(MapItemType mit) {
		if (mit == null)
			return null;
		XbrlConcept item = null;
		item = mit.getXbrlConcept();
		if (item != null && item.isNumeric())
			return item;
		if (item == null && mit.getExtendConcept() != null) {
			item = this.BuildConcept(mit.getExtendConcept(), mit);
			if (item != null && item.isNumeric())
				return item;
		}
		return null;
	}

	/**
	 * anyType base for tuples created by BuildTuple.
	 */
	private static final QName tupleBaseTypeName = IQName.getQName("anyType", "http://www.w3.org/2001/XMLSchema");

	// {http://www.xbrl.org/2003/instance}tupleAttrs
	private static final QName tupleAttrsName = IQName.getQName("tupleAttrs", "http://www.xbrl.org/2003/instance");

	/**
	 * Schemas already imported into the extension schema, filled by addSchemaImportOf, which
	 * returns early for them.
	 */
	private HashSet<XbrlSchema> importedSchemas = new HashSet<XbrlSchema>();
	/**
	 * Copied into the formula builder's officialLoaded when getFormulaBuilder creates it; later
	 * changes are not passed on.
	 */
	boolean checked;

	/**
	 * 检测并提交Schema内定义的元组和实际填写的内容的对应关系。
	 * <p>
	 * 如果现有构造的元素又少于当前元组内的元素，补齐现有元组内的孩子内容模型。
	 * </p>
	 */
	private void addMissingChildren(XbrlConcept eleTuple, List<XbrlConcept> eleChildren) {
		// Walks complex type, complex content, restriction and sequence; if any level is missing
		// or of another kind, the tuple is left unchanged.
		XmlSchemaComplexType ct = (eleTuple.getSchemaType() instanceof XmlSchemaComplexType)
				? (XmlSchemaComplexType) eleTuple.getSchemaType() : null;
		if (ct == null)
			return;
		XmlSchemaComplexContent cc = (ct.getContentModel() instanceof XmlSchemaComplexContent)
				? (XmlSchemaComplexContent) ct.getContentModel() : null;
		if (cc == null)
			return;
		XmlSchemaComplexContentRestriction ccr = (cc.getContent() instanceof XmlSchemaComplexContentRestriction)
				? (XmlSchemaComplexContentRestriction) cc.getContent() : null;
		if (ccr == null)
			return;
		XmlSchemaSequence seq = (ccr.getParticle() instanceof XmlSchemaSequence)
				? (XmlSchemaSequence) ccr.getParticle() : null;
		if (seq == null)
			return;
		boolean bContains;
		XbrlConcept xc2;
		for (XbrlConcept xc : eleChildren) {
			bContains = false;
			for (XmlSchemaObject item : seq.getItems()) {
				xc2 = (item instanceof XbrlConcept) ? (XbrlConcept) item : null;
				// A child counts as present when some sequence entry's ref name equals its QName.
				if (xc2 != null && xc.getQName().equals(xc2.getRefName())) {
					bContains = true;
					break;
				}
			}
			if (!bContains) {
				// Each missing child is appended as a 0 to unbounded reference, and the tuple's
				// content type is reset so that it has to be compiled again.
				xc2 = new XbrlConcept(this.targetSchema, false);
				xc2.getRef().setTargetQName(xc.getQName());
				xc2.setMinOccurs(0);
				xc2.setMaxOccurs("unbounded");
				seq.getItems().add(xc2);
				// 清除内容类型。
				eleTuple.setContentType(ConceptType.None);
			}
		} // for .
	}

	/**
	 * 检测并提交Schema内定义的元组和实际填写的内容的对应关系。
	 * <p>
	 * 如果现有构造的元素又少于当前元组内的元素，补齐现有元组内的孩子内容模型。
	 * </p>
	 */
	private void buildTupleChildren(XbrlConcept eleTuple, IMapInfo ownerInfo) {
		// Resolves ownerInfo's children, possibly creating concepts, drops duplicates, and passes
		// them to addMissingChildren; no children means no change.
		List<XbrlConcept> eleChildren = null;
		if (ownerInfo.getChildren() != null && ownerInfo.getChildren().size() > 0) {
			eleChildren = new ArrayList<XbrlConcept>();
			for (IMapInfo mi : ownerInfo.getChildren()) {
				XbrlConcept xc = this.resolveConcept(mi);
				if (xc != null && !eleChildren.contains(xc)) {
					eleChildren.add(xc);
				}
			}
			if (eleChildren.size() > 0)
				this.addMissingChildren(eleTuple, eleChildren);
		} // .Children.Count > 0
	}

	/**
	 * Returns a tuple named after eleBase plus "Tuple", with spaces removed, e.g. "Revenue" gives
	 * "RevenueTuple". An existing one only gets missing children added. A new one imports
	 * eleBase's schema and puts a reference to eleBase first in its sequence, followed by 0 to
	 * unbounded references to each child. It is then added to the schema and compiled.
	 */
	@Override
	public XbrlConcept BuildTuple(XbrlConcept eleBase, List<XbrlConcept> eleChildren) {
		this.ensureTargetSchema();
		String name = eleBase.getName() + "Tuple";
		name = name.replace(" ", "");
		QName eleName = instance.getOwnerDocument().createQName(this.extendNamespaceURI, name);
		XmlSchemaElement xmlElement = targetSchema.getElementByName(eleName);
		if (xmlElement != null && xmlElement instanceof XbrlConcept) {
			XbrlConcept ex = (XbrlConcept) xmlElement;
			this.addMissingChildren(ex, eleChildren);
			return ex;
		}

		this.addSchemaImportOf(eleBase);

		// 先创建要使用的元素，然后和目标元素的attribute一起构建type.
		XbrlConcept ele = new XbrlConcept(targetSchema, true);
		ele.setName(name);
		ele.setId(this.userPrefix + "_" + name);
		ele.setSubstitutionGroup(QNameConstants.Tuple);
		ele.setNillable(true);
		XmlSchemaComplexType ct = new XmlSchemaComplexType(targetSchema, false);
		ele.setSchemaType(ct);
		/* 内容复杂类型 */
		XmlSchemaComplexContent cc = new XmlSchemaComplexContent();
		cc.setMixed(false);
		ct.setContentModel(cc);
		// 约束类型
		XmlSchemaComplexContentRestriction ccr = new XmlSchemaComplexContentRestriction();
		ccr.setBaseTypeName(tupleBaseTypeName);
		cc.setContent(ccr);
		// Tuple属性组
		XmlSchemaAttributeGroupRef tupleAttrsRef = new XmlSchemaAttributeGroupRef(targetSchema);
		tupleAttrsRef.setRefName(tupleAttrsName);
		ccr.getAttributes().add(tupleAttrsRef);
		// 创建content
		XmlSchemaSequence seq = new XmlSchemaSequence();
		ccr.setParticle(seq);

		// Add a link to tuple abstract.
		XbrlConcept xc0 = new XbrlConcept(this.targetSchema, false);
		// The eleBase reference keeps default occurrence limits, unlike the children's references.
		xc0.getRef().setTargetQName(eleBase.getQName());
		seq.getItems().add(xc0);
		String prefix0 = this.targetTaxonomySet.getPrefixOfNamespaceURI(eleBase.getQName().getNamespaceURI());
		if (!StringUtils.isEmpty(prefix0)) {
			this.targetSchema.getNamespaceContext().add(prefix0, eleBase.getQName().getNamespaceURI());
		}

		// 子项允许出现多次。
		for (XbrlConcept xc : eleChildren) {
			XbrlConcept xc2 = new XbrlConcept(targetSchema, false);
			xc2.getRef().setTargetQName(xc.getQName());
			xc2.setMinOccurs(0);
			xc2.setMaxOccurs("unbounded");
			seq.getItems().add(xc2);
			this.addNamespaceOf(xc.getQName());
		}

		// 添加类型定义
		if (!targetSchema.getItems().contains(ele)) {
			targetSchema.getItems().add(ele);
		}
		// 重新编译schema，避免只编译了片段。
		this.targetSchema.compile(this.xbrlBuilder.getProcessContext());

		return ele;
	}

	/**
	 * Declares the QName's namespace on the extension schema under the target set's prefix; null
	 * names, the extension namespace and namespaces without a known prefix are skipped.
	 */
	private void addNamespaceOf(QName qname) {
		if (qname == null || qname.getNamespaceURI().equals(this.extendNamespaceURI))
			return;
		String prefix0 = this.targetTaxonomySet.getPrefixOfNamespaceURI(qname.getNamespaceURI());
		if (!StringUtils.isEmpty(prefix0)) {
			this.targetSchema.getNamespaceContext().add(prefix0, qname.getNamespaceURI());
		}
	}

	@Override
	public XbrlSchema getTargetSchema() {
		return this.targetSchema;
	}

	@Override
	public void clear() {
		// Unbinding every recorded ExtendConcept makes later builds look up or create their
		// concepts again instead of returning the cached ones.
		for (ExtendConcept ec : this.builtExtendConcepts) {
			ec.setXbrlConcept(null);
		}
	}

	/**
	 * An explicit flag on the template wins. Without one, two fixed combinations of guideline
	 * date, report type and a marker in the regulator text return true; everything else, including
	 * a missing template, returns false.
	 */
	boolean isSingleTaggedItemCheck() {
		XmtTemplate template = this.getTemplate();
		if (template != null) {
			Boolean singled = template.isCheckSingleTaggedItem();
			if (singled != null)
				return singled.booleanValue();
			String guideLineDate = template.getGuidelineDate();
			String regulator = template.getRegulator();
			
			// 1、2018-12-31年报，报表类型GBA101，监管方含ABS时。
			// optional condition: regulator contains "ABS"
			if ("2018-12-31".equals(guideLineDate) && "GBA101".equals(template.getReportType())
					&& regulator != null && regulator.contains("ABS"))
				return true;
			
			// 2、2018-12-31年报，报表类型GB0101，监管方含债券部时。
			if ("2018-12-31".equals(guideLineDate) 
					&& "GB0101".equals(template.getReportType())
					&& regulator != null && regulator.contains("债券部"))
				return true;
		}
		return false;
	}

}
