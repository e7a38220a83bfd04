/*
 * Applies one set of filing rules to a taxonomy and to its instance. process first locates the
 * extension schema and the base taxonomy, which are then read by the role validator, presentation
 * checker and label checker it builds afterwards. processInstance checks file naming, periods,
 * date items and tables against the latest context end date. Several checks are empty hooks here
 * and the namespaces come from initNamespace, so subclasses supply version-specific behaviour by
 * overriding them and getVersion. The helper methods resolve labels, role definitions and role
 * codes for the checker classes.
 */
package net.obsavex.xbrl.filing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.cleaner.CasCleaner;
import net.obsavex.xbrl.core.ConceptType;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.Pair;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlSchema;

import org.apache.commons.lang3.StringUtils;

import system.lang.GenericMutable;
import system.qizx.api.util.time.Date;
import system.xml.schema.XmlSchema;

/**
 * 财政部（企业会计准则）报表业务规则：对DTS执行角色、组件模型、展示关系与标签的检查，
 * 对实例执行文件命名、期间与文本块表格的检查。
 */
public class CasProcessor extends BaseFilingProcessor {

	/**
	 * 角色类别：角色代码第6位为1～4时分别对应主表、信息披露、会计政策、详细披露，
	 * 重定义的角色定义写作 "[代码] markText - 名称"。
	 */
	public static class RoleTypeRule {
		/**
		 * Category text matched in role definitions. markText2 is the same text followed by ' - ',
		 * the form that comes before the name in a redefined definition.
		 */
		public final String markText;
		public final String markText2;

		RoleTypeRule(String markText) {
			this.markText = markText;
			this.markText2 = markText + " - ";
		}
	}

	/**
	 * Index i holds the category for code digit i + 1.
	 */
	public static final RoleTypeRule[] rules = { new RoleTypeRule("主表"), new RoleTypeRule("信息披露"),
			new RoleTypeRule("会计政策"), new RoleTypeRule("详细披露") };

	/** 报表项的类别，只有同类报表项的标签才相互比较。 */
	public enum XcType {
		Abstract, Monetary, Numeric, Text, Other
	}

	private static final String LABEL_ROLE = "http://www.xbrl.org/2003/role/label";
	private static final String CAS_TAXONOMY = "http://xbrl.mof.gov.cn/taxonomy/";

	protected String cas_NamespaceURI;
	protected String ogi_NamespaceURI;
	protected String bnk_NamespaceURI;
	protected String cas_SchemaLocation;
	protected String cas_EntryPointLocation;
	protected String ogi_EntryPointLocation;
	protected String bnk_EntryPointLocation;
	protected String role130000URI;

	/** 基本标准（扩展所依据的分类标准）。 */
	protected TaxonomySet currentTaxonomySet;
	/** 扩展模式下重定义的角色，键为角色URI。 */
	protected Map<String, CasRedefineRoleType> redefineRoles = new HashMap<String, CasRedefineRoleType>();
	protected XbrlConcept supplementAxis;
	/** 扩展分类标准的模式文件。 */
	XbrlSchema schemaDocument;

	public CasProcessor(DisclosureSystemType type) {
		super(type);
		// The catalog name is stored upper-cased, giving CASFILING.
		catalog = "CasFiling".toUpperCase();
		initNamespace();
	}

	/**
	 * A value of 2015 or above makes process use the V2015 role rules; 2010 selects
	 * RoleVersion.V2013.
	 */
	protected int getVersion() {
		return 2010;
	}

	protected void initNamespace() {
		cas_NamespaceURI = "http://xbrl.mof.gov.cn/taxonomy/2010-09-30/cas";
		cas_SchemaLocation = "http://xbrl.mof.gov.cn/taxonomy/2010-09-30/cas_core_2010-09-30.xsd";
		cas_EntryPointLocation = "http://xbrl.mof.gov.cn/taxonomy/2010-09-30/cas_entry_point_2010-09-30.xsd";
	}

	/**
	 * DTS规则：角色命名与定义、角色代码、维度、缺省成员、组件模型、展示关系和标签。
	 */
	@Override
	public void process(TaxonomySet taxonomy) {
		super.process(taxonomy);
		// When dts is null after the superclass pass, no rule runs.
		if (dts == null)
			return;
		// Both values must be found before any checker is built, because the checkers below read
		// them.
		schemaDocument = findExtensionSchema(dts);
		currentTaxonomySet = findBaseTaxonomySet();

		CasRoleValidator validator = new CasRoleValidator(this, currentTaxonomySet,
				getVersion() >= 2015 ? RoleVersion.V2015 : RoleVersion.V2013);
		// 扩展命名空间须为 http://域名/... 的形式，角色才能按其域名前缀归属到扩展
		String ns = schemaDocument != null ? schemaDocument.getTargetNamespace() : null;
		if (ns != null && ns.startsWith("http://") && ns.indexOf('/', 7) != -1) {
			validator.loadRedefineRoles();
			redefineRoles = validator.getRedefineRoles();
		}
		validator.reportDuplicateRoleSuffixes();
		checkRoleURICode1(validator, redefineRoles);
		// Without a base taxonomy, the hypercube and component-model checks are skipped, and
		// getConcepts gives the presentation checker an empty map.
		if (currentTaxonomySet != null)
			checkHypercubeDimensions(null);
		checkAxisDefault();
		if (currentTaxonomySet != null)
			new CasComponentModelCheck(this, currentTaxonomySet).checkRedefineRoles(redefineRoles);

		PresentationRuleChecker presentation = new PresentationRuleChecker(this, schemaDocument);
		presentation.conceptsByName = getConcepts(currentTaxonomySet, null);
		presentation.checkTextBlockRoles();
		presentation.checkDetailedTrees();
		presentation.checkDetailsAbstractTrees();
		presentation.checkExplanatoryTrees();
		presentation.checkStatementTotals(dts.getPresentationRelationships());

		ConceptLabelChecker labels = new ConceptLabelChecker(this);
		// Labels are checked for the extension schema's concepts only. With no extension schema,
		// getConcepts falls back to all concepts under the CAS namespace.
		labels.conceptMap = getConcepts(dts, schemaDocument);
		// Redefined roles are passed only in redefine mode; otherwise the label checker gets null.
		labels.roleTypes = getExtendMode().isRedefineMode() ? redefineRoles : null;
		labels.relationshipSets = dts.getPresentationRelationships();
		labels.taxonomySet = currentTaxonomySet;
		labels.checkLabels();
	}

	/**
	 * 实例规则：文件命名、期间、日期格式和文本块中的表格数字。
	 */
	@Override
	protected void processInstance(XbrlInstance inst) {
		if (inst == null)
			return;
		// prepareInstance runs before _equalContexts and facts are read below.
		prepareInstance(inst);
		// processInstance may run without process having set schemaDocument, so it is looked up
		// here as well.
		if (schemaDocument == null)
			schemaDocument = findExtensionSchema(dts);
		Collection<List<Context>> contexts = _equalContexts.values();
		String periodEnd = findPeriodEnd(contexts);
		Date date = parseDate(periodEnd);

		new FilingNameChecker(this, inst, schemaDocument).checkFiling(periodEnd, facts, contexts);
		// The period checks need a parsed end date. With no context end date, or one that does not
		// parse, they are skipped.
		if (date != null)
			new FilingPeriodValidator(inst, this, contexts, facts).checkPeriods(date);
		checkDateItems();
		// A failure in the table check is printed and does not escape processInstance.
		try {
			new TableFactChecker(this, inst, facts).check(isIndividualReport(inst), date);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 2015版规则（Cas2015Processor）检查角色代码与基本标准的对应；2010版规则没有这一项。 */
	protected void checkRoleURICode1(CasRoleValidator checker, Map<String, CasRedefineRoleType> roleDefines) {
	}

	/** 2015版规则检查超立方体角色的代码；2010版规则没有这一项。 */
	void checkHypercubeDimensions(String[] roleURIFilter) {
	}

	/** 2015版规则检查缺省成员与基本标准一致；2010版规则没有这一项。 */
	protected void checkAxisDefault() {
	}

	/** 基本标准：DTS声明的基础分类标准，或DTS本身已包含财政部核心模式时为DTS。 */
	private TaxonomySet findBaseTaxonomySet() {
		TaxonomySet base = dts.getBaseTaxonomySet();
		// The shared XBRL core set does not count as a base taxonomy.
		if (base != null && base != XbrlLoader.getXbrlCore())
			return base;
		XmlSchema[] schemas = dts.getSchemas(cas_NamespaceURI);
		// Null means there is no base taxonomy, and process then skips the checks that need one.
		return schemas != null && schemas.length > 0 ? dts : null;
	}

	/** 第一个可编辑的XBRL模式，即扩展分类标准。 */
	static XbrlSchema findExtensionSchema(TaxonomySet taxonomy) {
		// Returns the first editable schema in the order getSchemas gives them, or null when every
		// schema is read-only.
		for (XmlSchema xs : taxonomy.getSchemas()) {
			if (xs instanceof XbrlSchema && !((XbrlSchema) xs).isReadOnly())
				return (XbrlSchema) xs;
		}
		return null;
	}

	/** 以名称为键的概念；schema为null时取财政部命名空间下的全部概念。 */
	private static Map<String, XbrlConcept> getConcepts(TaxonomySet taxonomy, XbrlSchema schema) {
		Map<String, XbrlConcept> concepts = new HashMap<String, XbrlConcept>();
		if (taxonomy == null)
			return concepts;
		for (XmlSchema xs : taxonomy.getSchemas()) {
			if (!(xs instanceof XbrlSchema))
				continue;
			// With a schema, only that schema's elements are taken; without one, every XBRL schema
			// whose namespace starts with CAS_TAXONOMY. A concept overwrites an earlier one of the
			// same name.
			if (schema != null ? xs != schema
					: !StringUtils.startsWith(xs.getTargetNamespace(), CAS_TAXONOMY))
				continue;
			for (Object element : ((XbrlSchema) xs).getElements().values()) {
				if (element instanceof XbrlConcept)
					concepts.put(((XbrlConcept) element).getName(), (XbrlConcept) element);
			}
		}
		return concepts;
	}

	/** 报表期末日：各上下文截止日期（或时点）中最晚者，yyyy-MM-dd。 */
	static String findPeriodEnd(Collection<List<Context>> contexts) {
		String periodEnd = null;
		for (List<Context> group : contexts) {
			for (Context context : group) {
				Pair<String, String> period = context.getPeriodDuration();
				String end = period.getValue();
				// Dates in yyyy-MM-dd form sort as text in time order, so compareTo finds the
				// latest end. Null ends are skipped, and no contexts at all give null.
				if (end != null && (periodEnd == null || end.compareTo(periodEnd) > 0))
					periodEnd = end;
			}
		}
		return periodEnd;
	}

	static Date parseDate(String s) {
		if (StringUtils.isEmpty(s))
			return null;
		try {
			// Any parse failure gives null rather than an exception.
			return Date.parseDate(s);
		} catch (Exception e) {
			return null;
		}
	}

	/** 未使用合并及母公司报表轴的报表视为单体报表。 */
	private boolean isIndividualReport(XbrlInstance inst) {
		XbrlConcept axis = dts.getConcept("cas:ConsolidatedAndIndividualFinancialStatementAxis");
		// If the DTS lacks the axis, no context can use it and the result is true. A single
		// context with a value on the axis makes the result false.
		if (axis == null)
			return true;
		for (Context context : inst.getContexts()) {
			if (context.getDimensionValue(axis.getQName()) != null)
				return false;
		}
		return true;
	}

	/**
	 * 报告所用的行业分类标准的前缀（财政部核心分类标准"cas"除外），取自DTS中财政部的 *_core_* 模式。
	 */
	public static String[] getIndustry(TaxonomySet taxonomy) {
		List<String> industries = new ArrayList<String>();
		for (XmlSchema xs : taxonomy.getSchemas()) {
			String ns = xs.getTargetNamespace();
			// Namespaces outside CAS_TAXONOMY are skipped, and so is the core one ending in
			// '/cas'. Only schemas whose source URI contains '_core_' count.
			if (ns == null || !ns.startsWith(CAS_TAXONOMY) || ns.endsWith("/cas"))
				continue;
			if (xs.getSourceURI() == null || !xs.getSourceURI().contains("_core_"))
				continue;
			String prefix = taxonomy.getPrefixOfNamespaceURI(ns);
			// Each prefix is kept once, in the order its schema first appears.
			if (!StringUtils.isEmpty(prefix) && !industries.contains(prefix))
				industries.add(prefix);
		}
		return industries.toArray(new String[industries.size()]);
	}

	/**
	 * 数值类型分组（每组占最小、最大精确度两格）：0 货币，2 股数，4 小数，6 整数；其它为 -1。
	 */
	public static int getConceptDataType(XbrlConcept concept) {
		if (concept.isMonetaryItem())
			return 0;
		if (concept.isSharesItem())
			return 2;
		// Integer is tested before decimal, so an integer item gets 6 even when it also counts as
		// a decimal type.
		if (concept.isTypeOf(ConceptType.IntegerItem))
			return 6;
		if (concept.isTypeOf(ConceptType.DecimalItem))
			return 4;
		return -1;
	}

	/** 角色定义的名称部分：不能为空，也不能再含方括号。 */
	public static boolean isValidDefinitionText(String text) {
		return !StringUtils.isBlank(text) && StringUtils.containsNone(text, "[]");
	}

	XcType getXcType(XbrlConcept concept) {
		// Abstract is tested first, so an abstract monetary concept is classed Abstract.
		if (concept.isAbstract())
			return XcType.Abstract;
		if (concept.isMonetaryItem())
			return XcType.Monetary;
		if (concept.isNumeric())
			return XcType.Numeric;
		if (concept.isNonNumeric())
			return XcType.Text;
		return XcType.Other;
	}

	/** 概念在给定分类标准中的标准标签，中文优先；没有标签时为null。 */
	static String getStandardLabel(XbrlConcept concept, TaxonomySet taxonomy) {
		if (concept == null || taxonomy == null)
			return null;
		String first = null;
		for (Label label : concept.getLabels(taxonomy)) {
			// Only the standard label role counts. The first label whose lang starts with zh is
			// returned at once; otherwise the first standard label in any language, so labels in
			// en and then zh give the zh one.
			if (!LABEL_ROLE.equals(label.getRole()))
				continue;
			if (label.getLang() != null && label.getLang().startsWith("zh"))
				return label.getInnerText();
			if (first == null)
				first = label.getInnerText();
		}
		return first;
	}

	/** 报告中的标签；没有时为前缀名，概念为null时为空串。 */
	public String getConceptLabel(XbrlConcept concept) {
		if (concept == null)
			return "";
		String label = getStandardLabel(concept, dts);
		return label != null ? label : concept.getPrefixedName();
	}

	String getLabel(XbrlConcept concept) {
		String label = getStandardLabel(concept, dts);
		return label != null ? label : "";
	}

	/** 基本标准中的标签，没有时为null；扩展分类标准的报表项不属于基本标准（基本标准即DTS时也是如此）。 */
	String getBaseLabel(XbrlConcept concept) {
		return concept.getSchema() == schemaDocument ? null : getStandardLabel(concept, currentTaxonomySet);
	}

	Object describeConcept(XbrlConcept concept) {
		return getConceptLabel(concept);
	}

	/** 角色定义文本，没有角色类型时为空串。 */
	String getRoleDefinition(String roleURI) {
		RoleType rt = dts.getRoleTypes().getSingle(roleURI);
		String text = rt != null ? rt.getDefinitionText() : null;
		return text != null ? text : "";
	}

	/** 角色定义（没有时为URI）。 */
	public String getRoleName(String roleURI) {
		return findRoleName(roleURI, dts);
	}

	/** 去掉 "[代码]" 后的角色定义。 */
	String getRoleCaption(String roleURI) {
		String text = getRoleDefinition(roleURI);
		int p = text.indexOf(']');
		// A definition '[210000] Balance sheet' gives the caption 'Balance sheet'; text without
		// ']' is returned whole.
		return p != -1 ? text.substring(p + 1).trim() : text;
	}

	String describeRole(String roleURI) {
		String text = getRoleDefinition(roleURI);
		// A definition 'X' gives 'X (uri)'; an empty definition gives the URI alone.
		return text.length() == 0 ? roleURI : text + " (" + roleURI + ")";
	}

	/** 在各分类标准中查找角色定义，找不到时为URI。 */
	String findRoleName(String roleURI, TaxonomySet... taxonomies) {
		// Taxonomies are tried in the given order and null ones are skipped. A role type with
		// empty definition text is passed over.
		for (TaxonomySet taxonomy : taxonomies) {
			RoleType rt = taxonomy != null ? taxonomy.getRoleTypes().getSingle(roleURI) : null;
			if (rt != null && !StringUtils.isEmpty(rt.getDefinitionText()))
				return rt.getDefinitionText();
		}
		return roleURI;
	}

	/** 在各分类标准中查找代码为code的角色的定义，找不到时为代码本身。 */
	String findCodeName(String code, TaxonomySet[] taxonomies) {
		GenericMutable<String> redefined = new GenericMutable<String>();
		for (TaxonomySet taxonomy : taxonomies) {
			if (taxonomy == null)
				continue;
			for (RoleType rt : taxonomy.getRoleTypes()) {
				// Reset for each role type before parseRoleCode fills it.
				redefined.value = null;
				String roleCode = parseRoleCode(rt.getRoleURI(), redefined);
				// A role matches if either its URI code or its bracketed redefined code equals
				// code. A null code never matches and is returned as it is.
				if (code != null && (code.equals(roleCode) || code.equals(redefined.value))
						&& !StringUtils.isEmpty(rt.getDefinitionText()))
					return rt.getDefinitionText();
			}
		}
		return code;
	}

	String getCodeLabel(String code) {
		return findCodeName(code, new TaxonomySet[] { currentTaxonomySet, dts });
	}

	/**
	 * 角色URI的代码：最后一段（'-' 或 '/' 之后）的前6位；
	 * redefined 得到其角色定义 "[代码]" 中与之不同的代码（没有时为空）。
	 */
	String parseRoleCode(String roleURI, GenericMutable<String> redefined) {
		// A URI ending in '-210000a' gives code '210000'. With neither '-' nor '/', p is -1 and
		// the whole URI is used.
		int p = Math.max(roleURI.lastIndexOf('-'), roleURI.lastIndexOf('/'));
		String code = roleURI.substring(p + 1);
		if (code.length() > 6)
			code = code.substring(0, 6);
		redefined.value = StringUtils.EMPTY;
		// The definition is looked up in the DTS first, then in the base taxonomy.
		RoleType rt = dts.getRoleTypes().getSingle(roleURI);
		if (rt == null && currentTaxonomySet != null)
			rt = currentTaxonomySet.getRoleTypes().getSingle(roleURI);
		String text = rt != null ? rt.getDefinitionText() : null;
		// With definition '[310000] Name' and URI code 210000, redefined gets 310000. When the
		// bracket code equals the URI code, it stays empty.
		if (text != null && text.indexOf('[') != -1 && text.indexOf(']') > text.indexOf('[')) {
			String inner = text.substring(text.indexOf('[') + 1, text.indexOf(']')).trim();
			if (!inner.equals(code))
				redefined.value = inner;
		}
		return code;
	}

	String getExtendNamespaceURI() {
		return schemaDocument != null ? schemaDocument.getTargetNamespace() : null;
	}

	/** 与展示角色配对的定义（维度）关系集。 */
	List<RelationshipSet> getDimensionRelationshipSets(String roleURI) {
		List<RelationshipSet> sets = new ArrayList<RelationshipSet>();
		for (RelationshipSet rs : dts.getDefinitionRelationships()) {
			// Every definition set of the DTS is tested, and the result keeps the order of
			// getDefinitionRelationships.
			if (CasCleaner.isPairURI(roleURI, rs.getRoleURI()))
				sets.add(rs);
		}
		return sets;
	}
}
