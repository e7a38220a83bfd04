/*
 * Generates an XBRL formula linkbase for a report produced from an Excel template mapping. It
 * creates or reuses a linkbase document with one generic link and declares the namespaces, role
 * references and schema locations that formula elements need. It then pre-builds the shared
 * period, segment, scenario and merge-cell filters that assertions refer to by id. The constructor
 * runs these steps in a fixed order, because every parameter and filter is appended to the generic
 * link that createLinkbase or ensureGenericLink sets up. Callers then add assertions through
 * buildValueAssertion and buildTupleAssertion, which use toXPath, the filter maps and the
 * not-filter builders, and finally call compileFormulas to store and compile the linkbase.
 */
package net.obsavex.xbrl.excel.report;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.obsavex.xbrl.core.AccelerateType;
import net.obsavex.xbrl.core.Arc;
import net.obsavex.xbrl.core.ArcroleRef;
import net.obsavex.xbrl.core.ArcroleType;
import net.obsavex.xbrl.core.ConceptType;
import net.obsavex.xbrl.core.DateUnionElement;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.GenericLink;
import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.core.formula.Filter;
import net.obsavex.xbrl.core.formula.FormulaContext;
import net.obsavex.xbrl.core.formula.General;
import net.obsavex.xbrl.core.formula.IAssertionInfo;
import net.obsavex.xbrl.core.formula.Parameter;
import net.obsavex.xbrl.core.formula.Period;
import net.obsavex.xbrl.core.formula.ScenarioFilter;
import net.obsavex.xbrl.core.formula.SegmentFilter;
import net.obsavex.xbrl.core.formula.VariableFilterArc;
import net.obsavex.xbrl.excel.template.XmtOcc;
import net.obsavex.xbrl.excel.template.XmtPeriod;
import net.obsavex.xbrl.excel.template.XmtPeriodDate;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.AxisValue;
import net.obsavex.xbrl.excel.template.mapping.CompiledExpression;
import net.obsavex.xbrl.excel.template.mapping.ComplexRule;
import net.obsavex.xbrl.excel.template.mapping.ElementType;
import net.obsavex.xbrl.excel.template.mapping.FormulaConst;
import net.obsavex.xbrl.excel.template.mapping.FormulaGroup;
import net.obsavex.xbrl.excel.template.mapping.FormulaOperator;
import net.obsavex.xbrl.excel.template.mapping.FormulaVar;
import net.obsavex.xbrl.excel.template.mapping.FunctionCall;
import net.obsavex.xbrl.excel.template.mapping.IItemRule;
import net.obsavex.xbrl.excel.template.mapping.MapConcept;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.MapTuple;
import net.obsavex.xbrl.excel.template.mapping.SimpleRule;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.qizx.api.DataModelException;
import system.qizx.api.ItemSequence;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.api.util.time.DateTime;
import system.qizx.api.util.time.DateTimeException;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XQName;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.XQItemType;
import system.qizx.xquery.XQType;
import system.qizx.xquery.dt.SingleMoment;
import system.xml.NameTable;
import system.xml.XmlBoolean;
import system.xml.XmlNameTable;

/**
 * Formula link base builder.
 */
public class FormulaBuilder
{
	static private final Logger logger = LoggerFactory.getLogger(FormulaBuilder.class);

	public static final String xfixURI = "http://www.xbrl.org/2014/extension/xfix-2014-12-31.xml";

	/**
	 * The set comes from the base builder at construction and is null when there is no base
	 * builder.
	 */
	Set<Fact> getInapplicableFacts() {
		return inapplicableFacts;
	}

	/**
	 * ExtendBuilder
	 */
	ExtendBuilder getExtendBuilder() {
		return extendBuilder;
	}

	/**
	 * The owner document of the builder's instance is looked up lazily and cached on the first
	 * call where it is non-null. Until one is found, each call retries the lookup and, if it is
	 * still null, falls back to the global IQName table. The document's createQName takes the
	 * namespace first, so the argument order is swapped here.
	 */
	QName createQName(String localName, String uri) {
		if (ownerDocument == null)
			ownerDocument = getXbrlBuilder().getXbrlInstance().getOwnerDocument();
		if (ownerDocument != null)
			return ownerDocument.createQName(uri, localName);
		return IQName.get(uri, localName);
	}

	TaxonomySet getTaxonomySet() {
		return taxonomySet;
	}

	WorkbookMapping getMapping() {
		return mapping;
	}

	/**
	 * XbrlBuilder
	 */
	IBuilder getXbrlBuilder() {
		return xbrlBuilder;
	}

	/**
	 * Resolves the item's period reference by name against the template's period definitions.
	 */
	XmtPeriod getPeriod(MapItemType item) {
		return this.template.getPeriod(item.getPeriodRef());
	}

	Map<QName, List<Fact>> getFactsByName() {
		return factsByName;
	}
	
	XmtTemplate getTemplate() {
		return this.template;
	}

	private TaxonomySet taxonomySet; // current dts
	private ExtendBuilder extendBuilder;
	private IBuilder xbrlBuilder;

	/**
	 * The constructor sets this from extendBuilder, but createFormulaLinkbase replaces it with the
	 * base builder's mapping whenever it has to create a new linkbase.
	 */
	WorkbookMapping mapping;
	private XbrlInstance xbrlInstance;
	private XmtTemplate template;

	/**
	 * Cache used only by createQName, so the instance document is not looked up again on every
	 * call.
	 */
	private XbrlDocument ownerDocument;

	/**
	 * Counts of Segment and Scenario occs in the template, set by buildSegmentScenarioFilters. A
	 * count of one or less makes the matching not-filter builder return null, because only the
	 * default value exists.
	 */
	int segmentCount = 0;
	int scenarioCount = 0;
	/**
	 * Filled only when either count exceeds one, and then both lists are built together. Each list
	 * holds only the occs that carry a simple-type element, because the not-filter test text is
	 * built from that element.
	 */
	private List<XmtOcc> segmentOccs;
	private List<XmtOcc>  scenarioOccs;
	/**
	 * Shared cache for buildSegmentNotFilter and buildScenarioNotFilter. It maps the collection of
	 * occs to exclude to the id of the filter already built for it, so an identical exclusion set
	 * reuses one filter resource.
	 */
	private Map<XmtOcc.XmtOccCollection, String> occCollectionFilters;

	/**
	 * Set when a Segment or Scenario occ is dynamic, meaning its filter matches the element itself
	 * rather than one fixed value.
	 */
	boolean hasDynamicSegment ;
	boolean hasDynamicScenario ;
	/**
	 * Turned on together with the creation of the two pending arc lists below, once any dynamic
	 * segment or scenario occ exists.
	 */
	boolean needsFilterLists;

	List<VariableFilterArc> pendingSegmentArcs;
	List<VariableFilterArc> pendingScenarioArcs;

	/**
	 * True only when the extend builder has a target schema.
	 */
	boolean useExtendedMode;
	
	private Set<Fact> inapplicableFacts;

	// facts by name
	private Map<QName, List<Fact>> factsByName;

	/**
	 * Maps a filter id to the filter resource already appended to the generic link, so assertions
	 * can point at shared filters instead of building new ones.
	 */
	HashMap<String, Filter> filterById = new HashMap<String, Filter>();
	/**
	 * Maps a logical filter name, such as "Segment_" plus the occ name, to the id actually used in
	 * the linkbase.
	 */
	HashMap<String, String> filterAliases = new HashMap<String, String>();
	
	/**
	 * Sequence behind the generated "FILTER" ids. It is shared by every alias, so ids are unique
	 * across all filter kinds.
	 */
	private int filterCounter;

	/**
	 * Role and arcrole URIs that already have a roleRef or arcroleRef in the linkbase, so each is
	 * declared at most once.
	 */
	private HashSet<String> loadedRefs = new HashSet<String>();

	/**
	 * Linkbases whose existing arcroleRefs have already been copied into loadedRefs.
	 */
	private HashSet<Linkbase> processedLinkbases = new HashSet<Linkbase>();

	private Linkbase formulaLinkbase;

	private String linkbaseUri;
	private GenericLink genericLink;

	/**
	 * Namespace URIs already declared on the linkbase root. Entries are added only when a prefix
	 * was found for the URI.
	 */
	HashSet<String> registeredNamespaces = new HashSet<String>();

	/**
	 * Copied into each new assertion's checkChildValues.
	 */
	boolean validateAssertions = true;

	FormulaBuilder(TaxonomySet dts, ExtendBuilder extendBuilder)
		throws DataModelException, IOException, XMLStreamException
	{
		this.taxonomySet = dts;
		this.extendBuilder = extendBuilder;
		this.xbrlBuilder = extendBuilder.getXbrlBuilder();
		this.xbrlInstance = extendBuilder.getInstance();

		// get common information, facts, context.
		IBuilder baseBuilder = extendBuilder.getXbrlBuilder();
		// Extended mode is used only when a target schema exists to receive the linkbase
		// reference.
		this.useExtendedMode = extendBuilder != null && extendBuilder.getTargetSchema() != null;

		// The base builder's fact map is reused only if its facts belong to the same document as
		// this instance. Only the first fact of the first non-empty list is checked. A mismatch or
		// any exception during the check discards the map.
		this.factsByName = baseBuilder != null ? baseBuilder.getAllFacts() : null;
		if (this.factsByName != null && this.factsByName.size() > 0) {
			try {
			for (List<Fact> factList : this.factsByName.values()) {
				if (factList.size() <= 0)
					continue;
				for (Fact f : factList) {
					if (f.getOwnerDocument() != this.xbrlInstance
							.getOwnerDocument()) {
						factsByName = null;
					}
					break;
				}
				break;
			}
			} catch (Exception e2) {
				factsByName = null;
			}
		}
		// Fallback: the facts are collected again from the instance itself, including facts that
		// have ids.
		if (this.factsByName == null)
			this.factsByName = this.xbrlInstance != null ? this.xbrlInstance.getAllFacts(true/*WithId*/) : null;
		this.template = extendBuilder.getTemplate();
		this.mapping = extendBuilder.getMapping();
		this.inapplicableFacts = baseBuilder != null ? baseBuilder.getInapplicableFacts() : null;

		// With a concrete XbrlBuilder, the QName set is shared by reference, so names registered
		// here and in the builder end up in one set.
		if (xbrlBuilder instanceof XbrlBuilder)
		{
			this.registeredQNames = ((XbrlBuilder)xbrlBuilder).qnames;
		}

		// 1. create link base.
		this.createFormulaLinkbase();

		// 2. register generic link schema location
        registerNamespaceOf(QNameConstants.genericLink);
        // 2.1 register validation assertion schema
        registerNamespaceOf(QNameConstants.valueAssertion);
        // 2.2 register custom function schema
        registerNamespaceOf(QNameConstants.cfConceptName);
        // 2.3 register variable arc schema location
        registerNamespaceOf(QNameConstants.variableArc);
        // 2.4 register namespace of instance functions.
        formulaLinkbase.setAttribute("xmlns:xfi", "http://www.xbrl.org/2008/function/instance");
        
        // 2.5 register namespace of layout attributes
        formulaLinkbase.setAttribute("xmlns:w", "http://www.i-moss.net/word/layout");
        // 2.6 register namespace of function definition
        registerNamespaceOf(new XQName("http://xbrl.org/2010/custom-function", "implementation", "cfi")); 
        // 2.7 register namespace of Aspect Cover Filter
        registerNamespaceOf(QNameConstants.acfAspectCover); 
        // 2.8 register namespace of period Filter
        registerNamespaceOf(QNameConstants.pfPeriod); 
        // 2.9 register namespace of SSF Segment
        registerNamespaceOf(QNameConstants.ssfSegment); 
        // 2.10 register namespace of message
        registerNamespaceOf(QNameConstants.msgMessage);
        // 2.11 register namespace of message filter
        registerNamespaceOf(XfbValueAssertion.parentFilter);
        // The message validation schema joins the DTS only if the core loader already knows it.
        this.addSchemaIfPresent("http://xbrl.org/2010/message/validation");

        // 2.12 register namespace of naming parameters
        registerNamespaceOf(new XQName("http://mapping.word.org/2014/formula/naming", "REPORT_END_DATE", "fnm")); 

        // Role references are declared before the generic link is created, because the link uses
        // the first role and messages use the second.
        this.addRoleRef("http://www.xbrl.org/2008/role/link");
        this.addRoleRef("http://www.xbrl.org/2010/role/message");
		// Order matters from here on. Parameters come before filters because the period filters
		// test against the fnm date parameters, and all of these are appended to this generic
		// link.
		this.ensureGenericLink();
		this.buildPeriodDateParameters();

		// Build filters
		this.buildSegmentScenarioFilters();
		this.buildPeriodFilters();
		addNoMergeFilter();

		this.finishInit();
	}

	/**
	 * Returns the mapped id for a logical name, or the name unchanged, so callers can pass either
	 * a fixed id such as "PTuple" or an alias.
	 */
	String resolveAlias(String alias)
	{
		String filterId = filterAliases.get(alias);
		if (filterId != null)
		{
			return filterId;
		}
		return alias;
	}

	/**
	 * Idempotent per alias, and the counter advances only for new aliases. For example, "PCurrent"
	 * gets FILTER1, then "Segment_A" gets FILTER2, and asking for "PCurrent" again returns
	 * FILTER1.
	 */
	String allocateFilterId(String alias)
	{
		String filterId = filterAliases.get(alias);
		if (filterId != null)
		{
			return filterId;
		}
		filterCounter++;
		filterId = "FILTER" + filterCounter;
		filterAliases.put(alias, filterId);
		return filterId;
	}

	private void buildPeriodFilters()
			throws DataModelException, IOException, XMLStreamException
	{
		// Filter[PTuple]
		if (this.genericLink == null)
		{
			this.ensureGenericLink();
		}

		XmtTemplate template = this.extendBuilder.getTemplate();
		if (template == null)
			return;

		// "PTuple" is an aspect-cover filter whose single aspect child names the period aspect.
		@SuppressWarnings("unchecked")
		Filter filter = (Filter) this.genericLink.
				createResource(QNameConstants.acfAspectCover, "PTuple", null /* role */);
		this.genericLink.appendChild(filter);
		XdmElement ptAspect = this.genericLink.getOwnerDocument().createElement(
				QNameConstants.acfAspect);
		ptAspect.setInnerText("period");

		filter.appendChild(ptAspect);
		filter.setId("PTuple");
		this.filterById.put("PTuple", filter);

		// Filter[PINSTANT]
		String prefix = "fnm";
		Period periodFilter;
		// A date-only instant in XBRL means the end of that day, which xfi:period-instant returns
		// as midnight of the next day. The test therefore compares against the _24H parameter,
		// which holds the date plus one day.
		periodFilter = (Period) this.genericLink.
				createResource(QNameConstants.pfPeriod, "PINSTANT", null /* role */);
		periodFilter.setTestExpression("xfi:period-instant(.) eq $" + prefix + ":REPORT_END_DATE_24H");
		String atitle = "appInfo:instant=" + prefix + ":REPORT_END_DATE_24H";
		periodFilter.setTitle(atitle);

		String startDate = "REPORT_START_DATE";
		String endDate = "REPORT_END_DATE";
		filter = periodFilter;
		this.genericLink.appendChild(filter);
		this.filterById.put("PINSTANT", filter);
		filter.setId("PINSTANT");

		// Filter[PDURATION]
		periodFilter = (Period) this.genericLink
				.
						createResource(QNameConstants.pfPeriod, "PDURATION", null /* role */);
		// A duration start date means the start of that day, so it is compared with the plain date
		// parameter, while the end date uses the _24H variant, as for instants.
		periodFilter.setTestExpression(
				"xfi:period-start(.) eq $" + prefix + ":" + startDate
				+ " and xfi:period-end(.) eq $" + prefix + ":"
				+ endDate + "_24H");

		atitle = "appInfo:startDate=" + prefix + ":" + startDate
				+ ";endDate=" + prefix + ":" + endDate + "_24H";
		periodFilter.setTitle(atitle);

		filter = periodFilter;
		this.genericLink.appendChild(filter);
		filter.setId("PDURATION");
		this.filterById.put("PDURATION", filter);

		WorkbookMapping mapping = this.mapping;
		List<XmtPeriod> periods = template.getInstance().getContexts()
				.getPeriods();
		// One filter is built for each template period that the mapping marks as used. When there
		// is no mapping, every period gets a filter. For example, a period named " Current " gets
		// the alias "PCurrent" and the next FILTER id.
		for (XmtPeriod period : periods) {
			if (mapping != null && !mapping.isPeriodUsed(period.name))
				continue;
			String filterName = "P" + period.name.trim();
			String periodFilterId = this.allocateFilterId(filterName);
			Period newPeriodFilter = (Period) this.genericLink.createResource(QNameConstants.pfPeriod,
					periodFilterId, null /* role */);
			Period periodFilter2 = newPeriodFilter;
			periodFilter2.setId(periodFilterId);
			Boolean isValid = true;
			String period1 = null;
			String period2 = null;
			// For an instant, the instant name is taken first and endDate is used when instant is
			// empty. Each value names a fnm date parameter, not a literal date.
			if (period.getPeriodType() == PeriodType.Instant) {
				period1 = period.instant;
				if (StringUtils.isEmpty(period1))
					period1 = period.endDate;
				newPeriodFilter
						.setTestExpression("xfi:period-instant(.) eq $"
								+ prefix + ":" + period1 + "_24H");
				String atitle2 = "appInfo:instant=" + prefix + ":" + period1
						+ "_24H";
				newPeriodFilter.setTitle(atitle2);
			} else {
				// A duration needs both a start name and an end name, with the end taken from
				// instant before endDate. If either is empty, the filter is marked invalid.
				period1 = period.instant;
				if (StringUtils.isEmpty(period1))
					period1 = period.endDate;
				period2 = period.startDate;
				if (StringUtils.isEmpty(period2))
					isValid = false;
				else if (StringUtils.isEmpty(period1))
					isValid = false;
				newPeriodFilter
						.setTestExpression("xfi:period-start(.) eq $" + prefix
								+ ":" + period2 + " and xfi:period-end(.) eq $"
								+ prefix + ":" + period1 + "_24H");
				String atitle2 = "appInfo:startDate=" + prefix + ":" + period2
						+ ";endDate=" + prefix + ":" + period1 + "_24H";
				newPeriodFilter.setTitle(atitle2);
			}
			// An invalid filter is created but neither appended nor put into filterById, while its
			// alias keeps the allocated id.
			if (isValid) {
				this.genericLink.appendChild(periodFilter2);
				this.filterById.put(periodFilterId, periodFilter2);
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void buildSegmentScenarioFilters()
			throws DataModelException, IOException, XMLStreamException
	{
		if (this.genericLink == null)
		{
			this.ensureGenericLink();
		}

		XmtTemplate template = this.extendBuilder.getTemplate();
		if (template == null)
			return; // Invalid template or invalid mapping.

		String name;
		String filterName;
		XdmElement value;
		String newSsfTest;
		String filterId;

		// NoSegment and NoScenario carry no test attribute and are registered under their fixed
		// ids.
		Filter noSegment = (Filter) this.genericLink.createResource(
				QNameConstants.ssfSegment, "NoSegment", null/* role */);
		this.genericLink.appendChild(noSegment);
		noSegment.setId("NoSegment");
		this.filterById.put("NoSegment", noSegment);

		Filter noScenario = (Filter) this.genericLink.createResource(
				QNameConstants.ssfScenario, "NoScenario", null/* role */);
		this.genericLink.appendChild(noScenario);
		noScenario.setId("NoScenario");
		this.filterById.put("NoScenario", noScenario);

		// We may need to generate filters for each OCC.
		for (XmtOcc occ : template.getInstance().getContexts().getOccs())
		{
			name = occ.name;
			switch (occ.contextElement)
			{
			case Segment:
			{
				segmentCount++;
				filterName = "Segment_" + name.trim();
				filterId = this.allocateFilterId(filterName);
				SegmentFilter sf = (SegmentFilter) (Object) this.genericLink
						.createResource(QNameConstants.ssfSegment, filterId, null /* role */);
				sf.setId(filterId);

				// With a simple-type element, a dynamic occ's test is the bare prefixed element
				// name, so it matches any segment containing that element. Its id gets the suffix
				// "_Dyna" and the alias is remapped, for example from FILTER2 to FILTER2_Dyna. A
				// static occ compares the element's string value with its text. Both cases declare
				// the element's prefix on the linkbase root.
				value = occ.getSimpleType();
				if (value != null)
				{
					if (occ.isDynamic())
					{
						// 如果是动态元素, 则只需要一个过滤器.
						hasDynamicSegment = true;
						filterId = filterId + "_Dyna";
						sf.setId(filterId);
						filterAliases.put("Segment_" + name.trim(), filterId);
						newSsfTest = value.getPrefix() + ":" + value.getLocalName();
						sf.setAttribute("test", newSsfTest);
						formulaLinkbase.setAttribute("xmlns:" + value.getPrefix(), value.getNamespaceURI());
					}
					else
					{
						newSsfTest = "fn:string(" + value.getPrefixedName() + ") eq '" + value.getInnerText() + "'";
						sf.setAttribute("test", newSsfTest);
						formulaLinkbase.setAttribute("xmlns:" + value.getPrefix(), value.getNamespaceURI());
					}
				}
				else
				{
					// Without a simple-type element, the occ supplies its own segment test
					// expression.
					newSsfTest = occ.getSsfTestExpression();
					sf.setAttribute("test", newSsfTest);
				}
				this.genericLink.appendChild(sf);
				((HashMap) this.filterById).put(filterId, sf);
				break;
			}
			case Scenario:
			{
				scenarioCount++;
				filterName = "Scenario_" + name.trim();
				filterId = this.allocateFilterId(filterName);
				ScenarioFilter scenario = (ScenarioFilter) (Object) this.genericLink
						.createResource(QNameConstants.ssfScenario, filterId, null/* role */);
				scenario.setId(filterId);
				value = occ.getSimpleType();
				if (value != null)
				{
					if (occ.isDynamic())
					{
						hasDynamicScenario = true;

						// 如果是动态元素, 则只需要一个过滤器.
						filterId = filterId + "_Dyna";
						scenario.setId(filterId);
						filterAliases.put("Scenario_" + name.trim(), filterId);

						newSsfTest = value.getPrefix() + ":" + value.getLocalName();
						scenario.setAttribute("test", newSsfTest);
						formulaLinkbase.setAttribute("xmlns:" + value.getPrefix(), value.getNamespaceURI());
					}
					else
					{
						newSsfTest = "fn:string(" + value.getPrefixedName() + ") eq '" + value.getInnerText() + "'";
						scenario.setAttribute("test", newSsfTest);
						formulaLinkbase.setAttribute("xmlns:" + value.getPrefix(), value.getNamespaceURI());
					}
				}
				else
				{
					newSsfTest = occ.getSsfTestExpression();
					scenario.setAttribute("test", newSsfTest);
				}
				this.genericLink.appendChild(scenario);
				((HashMap) this.filterById).put(filterId, scenario);
				break;
			}
			}
		}

		// These lists are needed only when there is more than one segment or scenario occ, because
		// the not-filter builders return early otherwise.
		if (segmentCount > 1 || scenarioCount > 1) {
			segmentOccs = new ArrayList<XmtOcc>();
			scenarioOccs = new ArrayList<XmtOcc>();
			// at least 2.
			for (XmtOcc occ : template.getInstance().getContexts().getOccs()) {
				switch (occ.contextElement)
				{
				case Segment:
					if (occ.getSimpleType() != null)
						segmentOccs.add(occ);
					break;
				case Scenario:
					if (occ.getSimpleType() != null)
						scenarioOccs.add(occ);
					break;
				}
			}
		}

		// When either axis has a dynamic occ, empty pending arc lists are created and
		// needsFilterLists is set.
		if (hasDynamicScenario || hasDynamicSegment) {
			pendingSegmentArcs = new ArrayList<VariableFilterArc>();
			pendingScenarioArcs = new ArrayList<VariableFilterArc>();
			this.needsFilterLists = true;
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	String buildSegmentNotFilter(List<AxisValue> axisValues)
	{
		if (this.segmentCount <= 1)
		{
			// Only has default segment value. This case cannot excluded default.
			return null;
		}

		// The filter excludes segment occs that the given axis values do not reference. Each
		// referenced occ is removed from a copy of segmentOccs, by the first match on its name. If
		// the referenced occ is dynamic, every remaining occ with the same element name is removed
		// as well, since the dynamic filter already covers that element.
		List<XmtOcc> filters = new ArrayList<XmtOcc>(segmentOccs);
		for (AxisValue rule : axisValues)
		{
			String occName = rule.occRef;
			if (!StringUtils.isEmpty(occName))
			{
				for (int i = filters.size() - 1; i > -1; i--)
				{
					XmtOcc segmentOcc = filters.get(i);
					if (occName.equals(segmentOcc.getName()))
					{
						filters.remove(i);
						break;
					}
				}

				XmtOcc occ = template.getOcc(occName);
				if (occ != null && occ.isDynamic()) {
					XdmElement elem = occ.getSimpleType();
					if (elem != null)
					{
						for (int i = filters.size() - 1; i > -1; i--)
						{
							XmtOcc segmentOcc = filters.get(i);
							XdmElement segmentElem = segmentOcc != null ? segmentOcc.getSimpleType() : null;
							if (segmentElem != null)
							{
								if (segmentElem.getNodeName().equals(elem.getNodeName()))
								{
									filters.remove(i);
								}
							}
						}
					}
				}
			}
		}

		// Null is returned when every occ was referenced, leaving nothing to exclude, or when none
		// was, so an unconstrained fact set is not narrowed.
		if (filters.size() == 0)
			return null;

		if (filters.size() == this.segmentOccs.size()) {
			// none of the axis values matched, so no filter is built.
			return null;
		}

		// The remaining collection is the cache key, so a repeated exclusion set returns the id
		// built earlier.
		XmtOcc.XmtOccCollection occCollection = new XmtOcc.XmtOccCollection(filters);
		if (occCollectionFilters != null) {
			String filterId = occCollectionFilters.get(occCollection);
			if (!StringUtils.isEmpty(filterId))
				return filterId;
		}

		// otherwise create new filter.
		String summary = null;
		String testPart = null;
		for (int i = 0; i < filters.size(); i++) {
			XmtOcc occ = filters.get(i);
			XdmElement elem = occ.getSimpleType();
			if (occ.isDynamic()) {
				if (i == 0)
				{
					summary = occ.getName().trim();
					testPart = elem.getPrefixedName();
				}
				else
				{
					summary += occ.getName().trim();
					testPart += " or " + elem.getPrefixedName();
				}
			}
			else
			{
				if (i == 0)
				{
					summary = occ.getName().trim();
					testPart = elem.getPrefixedName() + " = '" + elem.getInnerText() + "'";
				}
				else
				{
					summary += occ.getName().trim();
					testPart += " or " + elem.getPrefixedName() + " = '" + elem.getInnerText() + "'";
				}
			}
		}

		String newSsfTest = "not( " + testPart + " )";
		String filterName = "Segment_No_" + summary;
		String filterId = this.allocateFilterId(filterName);
		SegmentFilter sf = (SegmentFilter) (Object) this.genericLink.createResource(
				QNameConstants.ssfSegment, filterId, null /* role */);
		sf.setId(filterId);
		sf.setAttribute("test", newSsfTest);
		this.genericLink.appendChild(sf);
		((HashMap) this.filterById).put(filterId, sf);

		// cache the filter id for this occ collection
		if (occCollectionFilters == null) {
			occCollectionFilters = new HashMap<XmtOcc.XmtOccCollection, String>();
		}
		occCollectionFilters.put(occCollection, filterId);
		return filterId;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	String buildScenarioNotFilter(List<AxisValue> axisValues) {
		if (this.scenarioCount <= 1) {
			// Only has default scenario value. This case cannot excluded
			// default.
			return null;
		}
		// Mirrors buildSegmentNotFilter over scenarioOccs. Referenced occs and same-element
		// dynamic occs are removed, and the remaining occs are negated in one scenario filter.
		List<XmtOcc> filters = new ArrayList<XmtOcc>(scenarioOccs);
		for (AxisValue rule : axisValues) {
			String occName = rule.occRef;
			if (!StringUtils.isEmpty(occName)) {
				for (int i = filters.size() - 1; i > -1; i--) {
					XmtOcc segmentOcc = filters.get(i);
					if (occName.equals(segmentOcc.getName())) {
						filters.remove(i);
						break;
					}
				}
				XmtOcc occ = template.getOcc(occName);
				if (occ != null && occ.isDynamic()) {
					XdmElement elem = occ.getSimpleType();
					if (elem != null) {
						for (int i = filters.size() - 1; i > -1; i--) {
							XmtOcc segmentOcc = filters.get(i);
							XdmElement segmentElem = segmentOcc != null ? segmentOcc
									.getSimpleType() : null;
							if (segmentElem != null) {
								if (segmentElem.getNodeName().equals(
										elem.getNodeName())) {
									filters.remove(i);
								}
							}
						}
					}
				}
			}
		}
		// As for segments, there is no filter when nothing remains or nothing was removed.
		if (filters.size() == 0)
			return null;
		if (filters.size() == this.scenarioOccs.size()) {
			// none of the axis values matched, so no filter is built.
			return null;
		}

		// Uses the same cache map as the segment builder, keyed by the remaining occ collection.
		XmtOcc.XmtOccCollection occCollection = new XmtOcc.XmtOccCollection(filters);
		if (occCollectionFilters != null) {
			String filterId = occCollectionFilters.get(occCollection);
			if (!StringUtils.isEmpty(filterId))
				return filterId;
		}

		// otherwise create new filter.
		String summary = null;
		String testPart = null;
		// Builds the summary and the or-joined test in the same way as the segment version, and
		// the alias prefix becomes "Scenario_No_".
		for (int i = 0; i < filters.size(); i++) {
			XmtOcc occ = filters.get(i);
			XdmElement elem = occ.getSimpleType();
			if (occ.isDynamic()) {
				if (i == 0) {
					summary = occ.getName().trim();
					testPart = elem.getPrefixedName();
				} else {
					summary += occ.getName().trim();
					testPart += " or " + elem.getPrefixedName();
				}
			} else {
				if (i == 0) {
					summary = occ.getName().trim();
					testPart = elem.getPrefixedName() + " = '"
							+ elem.getInnerText() + "'";
				} else {
					summary += occ.getName().trim();
					testPart += " or " + elem.getPrefixedName() + " = '"
							+ elem.getInnerText() + "'";
				}
			}
		}
		String newSsfTest = "not( " + testPart + " )";
		String filterName = "Scenario_No_" + summary;
		String filterId = this.allocateFilterId(filterName);
		ScenarioFilter sf = (ScenarioFilter) (Object) this.genericLink.createResource(
				QNameConstants.ssfScenario, filterId, null /* role */);
		sf.setId(filterId);
		sf.setAttribute("test", newSsfTest);
		this.genericLink.appendChild(sf);
		((HashMap) this.filterById).put(filterId, sf);

		// cache the filter id for this occ collection
		if (occCollectionFilters == null) {
			occCollectionFilters = new HashMap<XmtOcc.XmtOccCollection, String>();
		}
		occCollectionFilters.put(occCollection, filterId);
		return filterId;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	void addArcroleRef(Arc parent, String uri) {
		// Arcrole types are looked up in the DTS first and then in the core taxonomy. On a core
		// hit, the defining schema document is added to the DTS so the reference resolves.
		if (this.loadedRefs.contains(uri)) {
			return;
		}
		ArcroleType[] types = this.taxonomySet.getArcroleTypes().get(uri);
		if (types == null || types.length == 0) {
			types = XbrlLoader.getXbrlCore().getArcroleTypes().get(uri);
			if (types != null && types.length > 0) {
				String str = types[0].getOwnerDocument().getBaseURI();
				if (!StringUtils.isEmpty(str)) {
					IXbrlDocument doc = XbrlLoader.getXbrlCore().getDocument(
							str);
					if (doc != null && doc instanceof XbrlSchema) {
						this.taxonomySet.add((XbrlSchema) doc);
					}
				}
			}
		}
		// When a type is found for the first time, the linkbase's existing arcroleRefs are copied
		// into loadedRefs, so arcroles it already declares are not declared twice. Only the first
		// matching type is referenced. If no type is found, the URI is not remembered, so later
		// calls look it up again.
		if (types != null && types.length > 0) {
			if (!this.processedLinkbases.contains(this.formulaLinkbase)) {
				this.processedLinkbases.add(this.formulaLinkbase);
				for (ArcroleRef arcroleRef : (List<ArcroleRef>) (List) this.formulaLinkbase
						.getArcroleRefs()) {
					String arcroleUri = arcroleRef.getArcroleURI();
					if (!StringUtils.isEmpty(arcroleUri))
						this.loadedRefs.add(arcroleUri);
				}
			}
			if (this.loadedRefs.contains(uri))
				return;
			this.formulaLinkbase.addArcroleRef(parent, types[0]);
			this.loadedRefs.add(uri);
		}
	}

	/**
	 * Role types are looked up in the DTS first and then in the core. The URI is recorded only
	 * when a type is found.
	 */
	void addRoleRef(String uri) {
		if (this.loadedRefs.contains(uri))
			return;
		RoleType[] types = this.taxonomySet.getRoleTypes().get(uri);
		if (types == null || types.length == 0) {
			types = XbrlLoader.getXbrlCore().getRoleTypes().get(uri);
		}

		// The defining schema is taken from the core and then from the DTS. Its namespace and base
		// URI are appended to the root's schemaLocation unless the namespace text already appears
		// there. For example, an empty attribute becomes " ns schemaUri", with a leading space.
		if (types != null && types.length > 0) {
			String str = types[0].getOwnerDocument().getBaseURI();
			// 当前document没有roleType
			IXbrlDocument doc = XbrlLoader.getXbrlCore().getDocument(str);
			XbrlSchema schema = (doc != null && doc instanceof XbrlSchema) ? ((XbrlSchema) doc)
					: null;
			if (schema == null) {
				doc = this.taxonomySet.getDocument(str);
				schema = (doc != null && doc instanceof XbrlSchema) ? ((XbrlSchema) doc)
						: null;
			}
			if (schema != null) {
				String namespace = schema.getTargetNamespace();
				if (!StringUtils.isEmpty(namespace)) {
					String schemaLocation = this.formulaLinkbase
							.getAttributeValue(QNameConstants.schemaLocation);
					if (StringUtils.isEmpty(schemaLocation)
							|| !schemaLocation.contains(namespace)) {
						schemaLocation = StringUtils.defaultString(schemaLocation) + " " + namespace
								+ " " + schema.getBaseURI();
						this.formulaLinkbase.setAttribute(
								QNameConstants.schemaLocation, schemaLocation);
					}
				}
			}
			this.formulaLinkbase.addRoleRef(types[0]);
			this.loadedRefs.add(uri);
		}
	}

	@SuppressWarnings("unchecked")
	private void createFormulaLinkbase()
			throws DataModelException, IOException, XMLStreamException
	{
		// An existing linkbase is kept: first the one in this field, then a generic linkbase the
		// extend builder already has. On that reuse path genericLink stays null and
		// ensureGenericLink creates it later.
		if (this.formulaLinkbase != null) {
			return;
		}
		this.formulaLinkbase = this.extendBuilder.findLinkbase(QNameConstants.genericLink);
		if (this.formulaLinkbase != null) {
			return;
		}

		this.mapping = this.xbrlBuilder != null ? this.xbrlBuilder.getMapping() : null;
		String docId = this.xbrlBuilder != null ? this.xbrlBuilder.getDefaultIdentifier() : null;
		// The new URI is the parent folder of the instance document followed by
		// "/identifier-periodEndDate-formula.xml". Without a base builder the base is a fixed
		// temporary host, and the null identifier and empty end date give "null--formula.xml".
		String baseURI = this.xbrlBuilder != null ? this.xbrlBuilder.getStorage().getParent(this.xbrlBuilder.getXbrlInstance().getOwnerDocument().getBaseURI()) : "http://temp.io";
		this.linkbaseUri = baseURI + "/" + docId + "-"
				+ (this.xbrlBuilder != null ? this.xbrlBuilder.getPeriodEndDate() : "") + "" + "-formula.xml";

		// Create linkbase file.
		this.formulaLinkbase = this.createLinkbase(this.extendBuilder.getTargetSchema(), this.linkbaseUri);
	}

	String getLinkbaseUri() {
		return this.linkbaseUri;
	}

	@SuppressWarnings("unchecked")
	private GenericLink ensureGenericLink()
			throws DataModelException, IOException, XMLStreamException {
		// createFormulaLinkbase may itself set genericLink through createLinkbase, so it is
		// checked again before a second link is created.
		if (this.genericLink == null) {
			if (this.formulaLinkbase == null) {
				this.createFormulaLinkbase();
			}
			if (this.genericLink != null) {
				return genericLink;
			}

			genericLink = (GenericLink) this.formulaLinkbase
					.createExtendedLink(QNameConstants.genericLink);
			genericLink.setRole("http://www.xbrl.org/2008/role/link");
			genericLink.setTitle("自定义函数及参数定义");
			this.formulaLinkbase.appendChild(genericLink);
		}
		return this.genericLink;
	}

	private Linkbase createLinkbase(XbrlSchema targetSchema,
			String newBaseURI) throws DataModelException, IOException,
			XMLStreamException {

		XbrlDocument doc;
		// Any stored entry at the target URI is removed first, so the new document replaces it.
		if (this.xbrlBuilder != null) {
			this.xbrlBuilder.getStorage().removeEntry(newBaseURI);
		}

		XmlNameTable nameTable = (this.xbrlBuilder != null) ? this.xbrlBuilder
				.getXbrlInstance().getOwnerDocument().getNameTable() : null;
		// A read-only name table is wrapped in a new NameTable, because building the new document
		// adds names to it.
		if (nameTable != null && nameTable.isReadOnly()) {
			nameTable = new NameTable(nameTable);  
		}
		doc = new XbrlDocument(newBaseURI, nameTable);

		@SuppressWarnings("unchecked")
		Linkbase result = doc.createLinkbase();
		doc.appendChild(result);
		result.setAttribute("xmlns:variable",
				"http://xbrl.org/2008/variable");
		result.setAttribute("xmlns:xfix",
				"http://www.xbrl.org/2014/function/instance/extension");
		
        // Define the xfix functions
        XbrlDocument tempDoc = new XbrlDocument("http://dummy.com", nameTable);
        // Bundled extension function and parameter definitions are loaded from the classpath.
        // Their root attributes are copied onto the new linkbase, and their top-level children are
        // imported into it.
        InputStream xfixStream = FormulaBuilder.class.getResourceAsStream("/net/obsavex/xbrl/excel/formula/" + "xfix" + "-2013-12-31.xml");
        if(xfixStream != null)
        {
      	  int temp_len = 0;
      	  tempDoc.load(xfixStream );
      	  xfixStream.close();
      	  for(Node attrNode : tempDoc.getOwnerDocument().getAttributes())
      	  {
      		  XdmAttribute attr = (XdmAttribute) attrNode;
      		  result.setAttribute(attr.getNodeName(), attr.getInnerText());
      	  }
      	  IQName parameterQName =  IQName.get("http://xbrl.org/2008/variable", "parameter");
      	  
      	  IQName minRadiusQName = IQName.get("http://www.xbrl.org/2014/function/instance/extension", "minRadius");
      	  for(XdmNode node = tempDoc.getDocumentElement().getFirstChild(); node != null ; node = node.getNextSibling())
      	  {
      		  if(node != null)
      		  {
      			  XdmNode importNode = doc.importNode(node, true);
      		  // remove parameters already defined by the DTS
      		  XdmNode nextChild;
      		  // The next sibling is saved before a child is removed, so the loop continues after
      		  // the removal.
      		  for(XdmNode child = importNode.getFirstChild(); child != null; child = nextChild)
      		  {
      			  nextChild = child.getNextSibling();
      			  if(child.isElement() && parameterQName.equals(child.getNodeName()))
      			  {
      				  String paramName = ((XdmElement)child).getAttributeValue("name");
      				  try{
      				  // The xfix:minRadius parameter is dropped when the DTS formula context
      				  // already defines it, so the linkbase does not define the same parameter
      				  // twice.
      				  if("xfix:minRadius".equals(paramName) && this.getTaxonomySet() != null && this.getTaxonomySet().getFormulaContext() != null &&
      						  this.getTaxonomySet().getFormulaContext().getParameter(minRadiusQName) != null)
      				  {
      					  child.getParent().removeChild(child);
      				  }
                  } catch(Throwable e)
                  {
                  	e.printStackTrace();
                  }
      			  }
      		  }
      		  
      		  if(importNode != null)
      		  {
      			  result.appendChild(importNode);
      			  temp_len++;
      		  }
      		  }
      	  }
      	  // Missing or empty resources are reported only on standard error, and the linkbase is
      	  // still built without them.
      	  if(temp_len == 0)
      	  {
      		  System.err.println("xfix-2013-12-31.xml resource file is empty.");
      	  }
        }
        else
        {
      	  System.err.println("xfix-2013-12-31.xml resource file not found.");
        }
        
		// This generic link receives every parameter, filter and assertion. It is stored in
		// genericLink, which is why ensureGenericLink checks that field again.
		GenericLink link = (GenericLink) result
				.createExtendedLink(QNameConstants.genericLink);
		link.setRole("http://www.xbrl.org/2008/role/link");
		link.setTitle("自定义函数及参数定义");
		result.appendChild(link);
		this.genericLink = link;

		// The target schema gets a linkbaseRef, and the document is stored and added to the DTS so
		// later compilation finds it.
		if (targetSchema != null)
			targetSchema.addLinkbaseRef(doc);

		if (this.xbrlBuilder != null)
			this.xbrlBuilder.getStorage().putEntry(newBaseURI, doc);

		this.taxonomySet.addDocument(doc);
		return result;
	}
	
	void finishInit() {
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map<QName, ItemSequence> createRuntimeParameters() {
		Map params = new HashMap<QName, ItemSequence>();
		// The template comes from the builder's active template, or from the extend builder's
		// template when there is no base builder. An empty map is returned when neither exists.
		XmtTemplate template = this.xbrlBuilder != null ? this.xbrlBuilder.getActiveTemplate() : (this.extendBuilder != null ? this.extendBuilder.getTemplate() : null);
		if (template == null)
			return params;
		SingleMoment temp;
		boolean fn1 = false;
		boolean fn2 = false;
		for (XmtPeriodDate occ : template.getInstance().getContexts()
				.getPeriodDates()) {
			if ("REPORT_END_DATE".equals(occ.name)) {
				fn1 = true;
			}
			if ("REPORT_START_DATE".equals(occ.name)) {
				fn2 = true;
			}
			IQName qname = IQName
					.get("http://mapping.word.org/2014/formula/naming",
							occ.name);
			// An empty value gives no entry. A value that does not parse is printed and skipped,
			// so the map may lack that name.
			if (!StringUtils.isEmpty(occ.value)) {
				ResultSequence dynamicParam = new ResultSequence();
				try {
					temp = new SingleMoment(DateTime.parseDateTime(occ.value
							+ "T00:00:00"), XQItemType.DATE_TIME);
					dynamicParam.addItem(temp);
					params.put(qname, dynamicParam);
				} catch (DateTimeException e) {
					e.printStackTrace();
				}
			}
		}
		// When the template does not define the report end or start date, the builder's period
		// dates are used. They stay out of the map if empty or missing.
		if (!fn1) {
			XmtPeriodDate occ = new XmtPeriodDate(null);
			occ.value = this.xbrlBuilder != null ? this.xbrlBuilder.getPeriodEndDate() : null;
			occ.name = "REPORT_END_DATE";
			IQName qname = IQName
					.get("http://mapping.word.org/2014/formula/naming",
							occ.name);
			if (!StringUtils.isEmpty(occ.value)) {
				ResultSequence dynamicParam = new ResultSequence();
				try {
					temp = new SingleMoment(DateTime.parseDateTime(occ.value
							+ "T00:00:00"), XQItemType.DATE_TIME);
					dynamicParam.addItem(temp);
					params.put(qname, dynamicParam);
				} catch (DateTimeException e) {
					e.printStackTrace();
				}
			}
		}
		if (!fn2) {
			XmtPeriodDate occ = new XmtPeriodDate(null);
			occ.value = this.xbrlBuilder != null ? this.xbrlBuilder.getPeriodStartDate() : null;
			occ.name = "REPORT_START_DATE";
			IQName qname = IQName
					.get("http://mapping.word.org/2014/formula/naming",
							occ.name);
			if (!StringUtils.isEmpty(occ.value)) {
				ResultSequence dynamicParam = new ResultSequence();
				try {
					temp = new SingleMoment(DateTime.parseDateTime(occ.value
							+ "T00:00:00"), XQItemType.DATE_TIME);
					dynamicParam.addItem(temp);
					params.put(qname, dynamicParam);
				} catch (DateTimeException e) {
					e.printStackTrace();
				}
			}
		}
		return params;
	}

	/**
	 * Fills the caller's map with each period-date name and its _24H variant. It needs the base
	 * builder's active template and does nothing without it or without a map.
	 */
	void addPeriodDateParameters(Map<QName, ItemSequence> params) {
		XmtTemplate template = this.xbrlBuilder != null ? this.xbrlBuilder.getActiveTemplate() : null;
		if (template == null || params == null)
			return;
		boolean fn1 = false;
		boolean fn2 = false;
		for (XmtPeriodDate occ : template.getInstance().getContexts()
				.getPeriodDates()) {
			if ("REPORT_END_DATE".equals(occ.name)) {
				fn1 = true;
			}
			if ("REPORT_START_DATE".equals(occ.name)) {
				fn2 = true;
			}
			addPeriodDateSequences(occ, params);			
		}
		// A missing report end date is also appended to the template's period-date list, so later
		// lookups see it. A missing start date is only put into the map.
		if (!fn1) {
			XmtPeriodDate occ = new XmtPeriodDate(null);
			occ.value = this.xbrlBuilder != null ? this.xbrlBuilder.getPeriodEndDate() : null;
			occ.name = "REPORT_END_DATE";
			template.getInstance().getContexts().getPeriodDates().add(occ);
			addPeriodDateSequences(occ, params);
		}
		if (!fn2) {
			XmtPeriodDate occ = new XmtPeriodDate(null);
			occ.value = this.xbrlBuilder != null ? this.xbrlBuilder.getPeriodStartDate() : null;
			occ.name = "REPORT_START_DATE";
			addPeriodDateSequences(occ, params);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void addPeriodDateSequences(XmtPeriodDate occ,
			Map<QName, ItemSequence> params) {
		String dateTimeStr = null;
		String name = null;
		// Values and names are trimmed, and an empty value or name adds nothing. For value V the
		// map gets name set to V at midnight and name_24H set to V plus one day. Any failure is
		// printed and that date is skipped.
		dateTimeStr = occ.value != null ? occ.value.trim() : "";
		name = occ.name != null ? occ.name.trim() : "";
		if (!StringUtils.isEmpty(dateTimeStr)
				&& !StringUtils.isEmpty(name)) {
			try {
				ResultSequence dynamicParam = new ResultSequence(
						new SingleMoment(
								DateTime.parseDateTime(dateTimeStr
										+ "T00:00:00"),
										XQType.DATE_TIME));
				((Map) params).put(IQName.get(
						"http://mapping.word.org/2014/formula/naming", name),
						dynamicParam);
				String name2 = name + "_24H";
				ResultSequence dynamicParam2 = new ResultSequence(
						new SingleMoment(
								DateTime.parseDateTime(dateTimeStr
										+ "T00:00:00").add(DateUnionElement.P1D),
										XQType.DATE_TIME));
				((Map) params).put(IQName.get(
						"http://mapping.word.org/2014/formula/naming", name2),
						dynamicParam2);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Declares variable:parameter elements in the generic link for every period date. The period
	 * filters built afterwards refer to these parameters as $fnm names.
	 */
	void buildPeriodDateParameters() throws DataModelException,
	IOException, XMLStreamException {
		if (this.genericLink == null) {
			this.ensureGenericLink();
		}

		XmtTemplate template = this.extendBuilder.getTemplate();
		if (template == null)
			return;
		boolean fn1 = false; // REPORT_END_DATE
		boolean fn2 = false; // REPORT_START_DATE
		for (XmtPeriodDate occ : template.getInstance().getContexts()
				.getPeriodDates()) {
			if ("REPORT_END_DATE".equals(occ.name)) {
				fn1 = true;
			}
			if ("REPORT_START_DATE".equals(occ.name)) {
				fn2 = true;
			}
			addPeriodDateParameter(occ);
		}
		// As in addPeriodDateParameters, a missing end date is added to the template's list, while
		// a missing start date is declared but not added.
		if(!fn1) {
			XmtPeriodDate occ = new XmtPeriodDate(null);
			occ.value = this.xbrlBuilder != null ? this.xbrlBuilder.getPeriodEndDate() : null;
			occ.name = "REPORT_END_DATE";
			template.getInstance().getContexts().getPeriodDates().add(occ);
			addPeriodDateParameter(occ);
		}
		if(!fn2) {
			XmtPeriodDate occ = new XmtPeriodDate(null);
			occ.value = this.xbrlBuilder != null ? this.xbrlBuilder.getPeriodStartDate() : null;
			occ.name = "REPORT_START_DATE";
			addPeriodDateParameter(occ);
		}
	}

	private void addPeriodDateParameter(XmtPeriodDate occ) {
		String dateTimeStr = null;
		String name = null;
		dateTimeStr = occ.value != null ? occ.value.trim() : "";
		name = occ.name != null ? occ.name.trim() : "";
		// A name already defined as a parameter in the DTS formula context is skipped entirely,
		// including its _24H partner. An error during that check is printed, and the parameter is
		// declared anyway.
		IQName qname = IQName.get("http://mapping.word.org/2014/formula/naming", name);
		try {
			FormulaContext context = this.getTaxonomySet().getFormulaContext() ;
			Parameter[] existedParams = context != null ? context.getParameter(qname) : null;
			if(existedParams != null && existedParams.length > 0)
				return;
		} catch(Throwable ignore_error) { 
			ignore_error.printStackTrace();  
		 }
		// With a value V, the parameter selects the literal xs:dateTime('VT00:00:00') and its _24H
		// partner adds one day.
		if (!StringUtils.isEmpty(dateTimeStr)
				&& !StringUtils.isEmpty(name)) {
			Parameter param = this.genericLink.createParameter(null, name);
			param.setSelect("xs:dateTime('"+ dateTimeStr+"T00:00:00')");
			this.genericLink.appendChild(param);
			param.setParameterName(IQName
					.get("http://mapping.word.org/2014/formula/naming", name));
			String name2 = name + "_24H";
			Parameter param2 = this.genericLink.createParameter(null, name2);
			param2.setSelect("xs:dateTime('"+ dateTimeStr+"T00:00:00') + xs:dayTimeDuration('P1D')");
			this.genericLink.appendChild(param2);
			param2.setParameterName(IQName
					.get("http://mapping.word.org/2014/formula/naming", name2));
		} else {
			// Without a value, the parameter is declared with no select expression, and the _24H
			// partner is computed from $fnm:name plus one day.
			Parameter param = this.genericLink.createParameter(null, name);
			this.genericLink.appendChild(param);
			param.setParameterName(IQName
					.get("http://mapping.word.org/2014/formula/naming", name));
			String name2 = name + "_24H";
			Parameter param2 = this.genericLink.createParameter(null, name2);
			param2.setSelect("$fnm:"+name+" + xs:dayTimeDuration('P1D')");
			this.genericLink.appendChild(param2);
			param2.setParameterName(IQName
					.get("http://mapping.word.org/2014/formula/naming", name2));
		}
	}

	/**
	 * Adds a core schema to the DTS only when the core knows it and the DTS does not already hold
	 * it.
	 */
	private void addSchemaIfPresent(String uri) {
		XbrlSchema schema = XbrlLoader.getXbrlCore().getSchema(uri);
		if (schema != null
				&& this.getTaxonomySet().getSchema(uri) == null) {
			// only add to the dts!
			this.getTaxonomySet().add(schema);
		}
	}

	void registerNamespaceOf(QName qname) {
		String uri = qname.getNamespaceURI();
		// Each namespace URI is declared at most once.
		if (this.registeredNamespaces.contains(uri)) {
			return;
		}
		String prefix = null;
		String baseUri = null;
		Boolean loaded = false;
		if (qname instanceof QName)
			prefix = qname.getPrefix();
		// When the QName has no prefix, the core schema for the namespace supplies the prefix and
		// base URI, and it is added to the DTS if missing.
		if (StringUtils.isEmpty(prefix)) {
			XbrlSchema schema = XbrlLoader.getXbrlCore().getSchema(uri);
			if (schema != null) {
				prefix = schema.getPrefixOfNamespace(uri);
				baseUri = schema.getBaseURI();
				if (this.getTaxonomySet().getSchema(uri) == null) {
					// only add to the dts!
					this.getTaxonomySet().add(schema);
					loaded = true;
				}
			}
		}
		// Even with a prefix, the core schema is added to the DTS when the DTS lacks it.
		if (!loaded) {
			XbrlSchema schema = XbrlLoader.getXbrlCore().getSchema(uri);
			if (schema != null) {
				if (this.getTaxonomySet().getSchema(uri) == null) {
					// only add to the dts!
					this.getTaxonomySet().add(schema);
					loaded = true;
				}
			}
		}
		if (StringUtils.isEmpty(prefix)) {
			XbrlSchema schema = this.getTaxonomySet().getSchema(uri);
			if (schema != null) {
				prefix = schema.getPrefixOfNamespace(uri);
			}
		}

		if (baseUri == null) {
			XbrlSchema schema = XbrlLoader.getXbrlCore().getSchema(uri);
			if (schema != null) {
				baseUri = schema.getBaseURI();
			}
		}
		// The xmlns declaration and the schemaLocation pair are written only when a prefix was
		// found. Only then is the URI recorded, so an unresolvable namespace is tried again on the
		// next call.
		if (!StringUtils.isEmpty(prefix)) {
			this.formulaLinkbase.setAttribute("xmlns:" + prefix, uri);
			if (!StringUtils.isEmpty(baseUri)) {
				String schemaLocation = this.formulaLinkbase
						.getAttributeValue(QNameConstants.schemaLocation);
				if (schemaLocation == null || !schemaLocation.contains(uri))
				{
					schemaLocation = StringUtils.defaultString(schemaLocation) + " " + uri + " "
							+ baseUri;
					this.formulaLinkbase.setAttribute(
							QNameConstants.schemaLocation, schemaLocation);
				}
			}
			this.registeredNamespaces.add(uri);
		}
	}

	String toXPath(CompiledExpression expr, XfbValueAssertion rule) {
		StringBuilder sb = new StringBuilder();
		if (expr.getChildren() != null) {
			appendExpression(expr, sb, rule);
		}
		// Variables rendered as sum( $v ) would always count as one item inside count. The sum is
		// therefore stripped there, so " count ( sum( $v ) ) " becomes " count ( ( $v ) ) ".
		return StringUtils.replace(sb.toString(), "count ( sum(", "count ( (");
	}

	private void appendExpression(IExpression expr, StringBuilder sb,
			XfbValueAssertion rule) {
		appendExpressionList(expr, sb, rule, false);
	}

	private void appendExpressionList(IExpression expr, StringBuilder sb,
			XfbValueAssertion rule, boolean fnSum) {
		// When fnSum is set, the children form an argument list and are separated by commas.
		// Otherwise they are written in sequence as operands and operators.
		int childIndex = -1;
		List<? extends IExpression> children = expr.getChildren();
		for (IExpression element : children) {
			childIndex++;
			if (fnSum && childIndex > 0)
				sb.append(" , ");
			FormulaOperator op = element instanceof FormulaOperator ? ((FormulaOperator) element)
					: null;
			if (op != null) {
				String opName = op.getSign();
				String closeString = "";
				// Division signs map to div, == to eq, || to or, && to and, and <> or != to ne.
				// Other signs such as + or < are written unchanged. A "(" operator encloses its
				// own children in parentheses.
				if (op.getSign().equals("÷"))
					opName = "div";
				else if (op.getSign().equals("/"))
					opName = "div";
				else if (op.getSign().equals("("))
				{
					opName = "(";
					closeString = ")";
				}
				else if (op.getSign().equals("=="))
					opName = " eq ";
				else if (op.getSign().equals("||"))
					opName = " or ";
				else if (op.getSign().equals("&&"))
					opName = " and ";
				else if (op.getSign().equals("<>") || op.getSign().equals("!="))
					opName = " ne ";
				sb.append(" ").append(opName).append(" ");
				if (element.getChildren() != null) {
					appendExpression(element, sb, rule);
				}
				if(closeString != "")
					sb.append(" ").append(closeString).append(" ");
				continue;
			}
			FormulaVar var = element instanceof FormulaVar ? ((FormulaVar) element)
					: null;
			if (var != null) {
				// A name with no fact variable in the rule is rendered as $tuple for "this" or
				// "$this", and as $fnm:name for a period-date parameter. Any other name marks the
				// rule as failed, logs it, and stops rendering this list.
				XfbFactVariable factVar = rule.getVariable(var.getName());
				if (factVar == null) {
					if ("$this".equals(var.getName())
							|| "this".equals(var.getName())) {
						sb.append("$tuple");
					} else {
						if (isPeriodDateName(var.getName())) {
							sb.append("$fnm:").append(var.getName());
						} else {
							// Append to error log. and ignore error.
							rule.setError(true);
							rule.logRuleError("变量未找到："
									+ (var != null ? var.getName() : ""));
							return;
						}
					}
					continue;
				}
				Boolean isSerialItem = false;
				MapItemType factMappingInfo = factVar.getConceptMapping() instanceof MapItemType ? (MapItemType) factVar
						.getConceptMapping() : null;
				// Numeric serial concepts and variables that GetLocationType places among the
				// primary parent's descendants can bind several facts, so they are summed. Other
				// variables are written as a plain $name, and Sibling is assumed when the rule has
				// no target variable.
				if (factMappingInfo != null && factMappingInfo.isSerialConcept()
						&& factMappingInfo.getXbrlConcept() != null
						&& factMappingInfo.getXbrlConcept().isNumeric()) {
					isSerialItem = true;
				}
				XfbFactVariable targetVariable = rule.getTargetVariable();
				LocationType locationType = targetVariable != null ? targetVariable.GetLocationType(factVar, rule, this) : LocationType.Sibling;
				if (locationType == LocationType.PrimaryParentDecedants || isSerialItem)
					sb.append(" sum( ").append("$").append(factVar.getVariableName()).append(" ) ");
				else
					sb.append("$").append(factVar.getVariableName());
				continue;
			}
			FormulaGroup grp = element instanceof FormulaGroup ? ((FormulaGroup) element)
					: null;
			if (grp != null) {
				sb.append(" (");
				if (element.getChildren() != null) {
					appendExpressionList(element, sb, rule, isAdditive(element));
				}
				sb.append(") ");
				continue;
			}

			FormulaConst constExpr = element instanceof FormulaConst ? ((FormulaConst) element)
					: null;
			if (constExpr != null) {
				String constStr = constExpr.toString();
				// A true or false constant becomes the function call true() or false() when the
				// element two positions back is a variable mapped to a boolean concept. For
				// example, "flag == true" becomes "$flag eq true()". Constants whose token is a
				// literal are quoted, and others are written as they are.
				if ("true".equals(constStr) || "false".equals(constStr)) {
					Boolean fnBool = false;
					if (childIndex > 1) {
						IExpression exprPrev = children.get(childIndex - 2);
						if (exprPrev instanceof FormulaVar) {
							FormulaVar var1 = (FormulaVar) exprPrev;
							if (var1.getMapInfo() != null
									&& var1.getMapInfo() instanceof MapConcept) {
								MapConcept concept = (MapConcept) var1
										.getMapInfo();
								XbrlConcept schemaConcept = concept
										.getXbrlConcept();
								if (schemaConcept != null
										&& schemaConcept
										.isTypeOf(ConceptType.BooleanItem)) {
									fnBool = true;
								}
							}
						}
					}
					if (fnBool) {
						constStr += "()";
						sb.append(" ").append(constStr).append(" ");
						continue;
					}
				}
				if (constExpr.getRpnToken().getElementType() == ElementType.Literal) {
					sb.append(" '").append(constExpr).append("' ");
				} else {
					sb.append(" ").append(constExpr).append(" ");
				}
				continue;
			}

			FunctionCall funCall = element instanceof FunctionCall ? ((FunctionCall) element)
					: null;
			if (funCall != null) {
				// The alias name takes precedence over the raw function name.
				String funname = !StringUtils.isEmpty(funCall.getAliasName()) ? funCall
						.getAliasName() : funCall.FunctionName;
				Boolean fiWrapper = false;
				// length becomes string-length. When its single argument is a variable mapped to a
				// non-string concept, the argument is wrapped, giving " string-length ( string( $v
				// ) ) ".
				if (funname.equals("length")) {
					funname = "string-length";
					if (element.getChildren() != null
							&& element.getChildren().size() == 1) {
						IExpression expr2 = element.getChildren().get(0);
						if (expr2 instanceof FormulaVar) {
							FormulaVar var1 = (FormulaVar) expr2;
							if (var1.getMapInfo() instanceof MapItemType) {
								MapItemType info = (MapItemType) var1
										.getMapInfo();
								if (info != null
										&& info.getXbrlConcept() != null
										&& !info.getXbrlConcept()
										.isStringItem()) {
									fiWrapper = true;
								}
							}
						}
					}
				} else if (funname.equals("sqr") || funname.equals("sqrt"))
				{
					funname = "xfix:sqrt";
				} else if (funname.equals("square"))
				{
					funname = "xfix:square";
				}

				Boolean fiWrapper2 = false;
				// min and max with more than one argument get an extra pair of parentheses, so the
				// arguments form one sequence, as in max(($a , $b)).
				if ("min".equals(funname) || "max".equals(funname)) {
					fiWrapper2 = true;
					if (fiWrapper2 && element.getChildren() != null
							&& element.getChildren().size() == 1) {
						fiWrapper2 = false;
					}
				}
				sb.append(" ").append(funname).append(" (");
				if (fiWrapper) {
					sb.append(" string(");
				}
				if (fiWrapper2) {
					sb.append("(");
				}
				if (element.getChildren() != null) {
					appendExpressionList(element, sb, rule, isAdditive(element));
				}
				if (fiWrapper2) {
					sb.append(")");
				}
				sb.append(") ");
				if (fiWrapper) {
					sb.append(")");
				}
				continue;
			}
			// Other node kinds are rendered only through their children.
			if (element.getChildren() != null) {
				appendExpression(element, sb, rule);
			}

		}
	}

	boolean isPeriodDateName(String name) {
		if (StringUtils.isEmpty(name))
			return false;
		// The _24H suffix is ignored, so "REPORT_END_DATE_24H" counts as a period-date name just
		// as "REPORT_END_DATE" does. Other names qualify only if the active template defines them
		// as period dates.
		if (name.endsWith("_24H")) {
			name = name.substring(0, name.length() - 4);
		}
		if ("REPORT_END_DATE".equals(name)
				|| "REPORT_START_DATE".equals(name)) {
			return true;
		}
		// 在模板中定义的值
		XmtTemplate template = this.xbrlBuilder != null ? this.xbrlBuilder.getActiveTemplate() : this.extendBuilder != null ? this.extendBuilder.getTemplate() : null;
		if (template != null) {
			for (XmtPeriodDate occ : template.getInstance().getContexts()
					.getPeriodDates()) {
				if (name.equals(occ.name)) {
					return true;
				}
			}
		}

		return false;
	}

	// Always returns false.
	boolean matchesFact(Fact fact, String singleName) {
		return false;
	}

	private boolean isAdditive(IExpression element) {
		// Returns true only when there is more than one child and none is an arithmetic,
		// comparison or logical operator. The children are then read as a comma-separated argument
		// list. An operator with another sign, such as "(", does not prevent this, and a single
		// child returns false.
		if (element.getChildren() != null && element.getChildren().size() > 1) {
			for (IExpression child : element.getChildren()) {
				FormulaOperator op = child instanceof FormulaOperator ? ((FormulaOperator) child) : null;
				if (op != null) {
					String opName = op.getSign();
					if (opName.equals("+"))
						return false;
					if (opName.equals("-"))
						return false;
					if (opName.equals("÷"))
						return false;
					if (opName.equals("*"))
						return false;
					if (opName.equals("/"))
						return false;
					if (op.getSign().equals("=="))
						return false;
					if (op.getSign().equals("<"))
						return false;
					if (op.getSign().equals(">"))
						return false;
					if (StringUtils.equalsAny(opName, "=", ">=", "<=", "<>", "!=", "&&", "||", "and", "or", "eq", "ne", "lt", "le", "gt", "ge"))
						return false;
				}

			}
			return true;
		}
		return false;
	}

	/**
	 * Create value assertion with specific concept.
	 * @param mapInfo concept
	 * @param rules the rule.
	 */
	void buildValueAssertion(MapItemType mapInfo, IItemRule rules) {
		// A SimpleRule is built only when its condition starts with COMPLEX, ignoring case. A
		// ComplexRule needs a non-empty expression and must not be disabled. Other rule types go
		// straight to building.
		if(rules == null)
			return;
		if(rules instanceof SimpleRule)
		{
			SimpleRule rule = (SimpleRule)rules;
			if(StringUtils.isEmpty(rule.getCondition()) 
					|| !StringUtils.startsWithIgnoreCase(rule.getCondition(), "COMPLEX"))
			{
				return;
			}
		}
		
		if(rules instanceof ComplexRule)
		{
			ComplexRule rule = (ComplexRule)rules;
			if(StringUtils.isEmpty(rule.getExpression()))
				return;
			//检查是否禁用
			if(rule.isDisabled())
				return;
		}
		
		XfbValueAssertion assert0;
		// The assertion builds its own link into the linkbase. If the assertion reports an error
		// or throws, that link is removed so the linkbase stays schema-valid. Only successful
		// builds are counted, and exceptions are logged at debug level only.
		assert0 = new XfbValueAssertion(mapInfo, rules, this);
		assert0.checkChildValues = this.validateAssertions;
		try {
			assert0.buildRule(formulaLinkbase);
			if (assert0.hasError()) {
				// remove invalid assertion to avoid invalid linkbase.
				if (assert0.getLink() != null)
					formulaLinkbase.removeChild(assert0.getLink());
			} else {
				buildCount++;
			}
		} catch (Exception e) {
			logger.debug(e.toString());
			if (assert0.getLink() != null)
				formulaLinkbase.removeChild(assert0.getLink());
		}
	}

	public Linkbase getFormulaLinkbase() {
		return this.formulaLinkbase;
	}

	void buildTupleAssertion(MapTuple mapInfo, IItemRule rules) {
		// Applies the same gating as buildValueAssertion, but for a tuple mapping.
		if(rules == null)
			return;
		if(rules instanceof SimpleRule)
		{
			SimpleRule rule = (SimpleRule)rules;
			if(StringUtils.isEmpty(rule.getCondition()) 
				|| !StringUtils.startsWithIgnoreCase(rule.getCondition(), "COMPLEX"))
			{ 
				return;
			}
		}
		
		if(rules instanceof ComplexRule)
		{
			ComplexRule rule = (ComplexRule)rules;
			if(StringUtils.isEmpty(rule.getExpression()))
				return;
			//检查是否禁用
			if(rule.isDisabled())
				return;
		}
		
		XfbValueAssertion assert0;
		// Builds in the same way as for a value assertion, except that any Throwable is caught and
		// printed before the partial link is removed.
		assert0 = new XfbValueAssertion(mapInfo, rules, this);
		assert0.checkChildValues = this.validateAssertions;
		try {
			assert0.buildRule(formulaLinkbase);
			if (assert0.hasError()) {
				// remove invalid assertion to avoid invalid linkbase.
				if (assert0.getLink() != null)
					formulaLinkbase.removeChild(assert0.getLink());
			} else {
				buildCount++;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			if (assert0.getLink() != null)
				formulaLinkbase.removeChild(assert0.getLink());
		}
	}

	/**
	 * Number of assertions built without error since construction.
	 */
	private int buildCount;

	Set<String> idSet = new HashSet<String>();

	public int getBuildCount() {
		return buildCount;
	}

	public void compileFormulas() throws IOException {
		// Does nothing without both a linkbase and a base builder. The linkbase document is stored
		// first so that compilation can resolve it by its URI.
		if(this.formulaLinkbase != null && this.xbrlBuilder != null)
		{
			this.xbrlBuilder.getStorage().putEntry(formulaLinkbase.getOwnerDocument().getBaseURI(), formulaLinkbase.getOwnerDocument());
			HandlerContext context = this.getTaxonomySet().getHandlerContext();
			EnumSet<AccelerateType> accelerateTypes = context.getOptions().getAccelerateType();
			// Reference and presentation link processing is switched off only while this one
			// linkbase compiles. The previous option set is restored in the finally block, even
			// when compilation throws.
			context.getOptions().setAccelerateType(EnumSet.of(AccelerateType.NoReferenceLinkProcess, AccelerateType.NoPresentationLinkProcess));
			try
			{
				this.getTaxonomySet().compileLinkbases(Arrays.asList(this.formulaLinkbase));
			}
			finally
			{
				context.getOptions().setAccelerateType(accelerateTypes);
			}
		}
	}

	/**
	 * Holds the same set object as XbrlBuilder.qnames when the constructor received an
	 * XbrlBuilder. Otherwise getQNameSet creates an empty set lazily.
	 */
	private HashSet<QName> registeredQNames;

	HashSet<QName> getQNameSet() {
		if (registeredQNames == null)
			registeredQNames = new HashSet<QName>();
		return registeredQNames;
	}

	void setQNameSet(HashSet<QName> qnames) {
		this.registeredQNames = qnames;
	}

	private Boolean raiseBuildError;

	boolean isRaiseBuildError() {
		// The system property is read once and cached, and it defaults to false when unset.
		if (raiseBuildError == null) {
			raiseBuildError = XmlBoolean.valueOf(System.getProperty("RAISE_FORMULA_BUILD_ERROR", "false"));
		}
		return raiseBuildError;
	}

	private Map<String, Integer> idCounters;

	/**
	 * Appends the id with a per-id counter that starts at 1. For example, "A" yields "A-1" and the
	 * next call yields "A-2". An empty id appends nothing and advances no counter.
	 */
	void appendIdWithCounter(String id, StringBuilder sb) {
		if (StringUtils.isEmpty(id))
			return;
		if (idCounters == null)
			idCounters = new HashMap<String, Integer>();
		Integer counter = idCounters.get(id);
		if (counter == null) {
			counter = 1;
			idCounters.put(id, counter);
			sb.append(id).append("-").append(counter.toString());
		} else {
			counter = counter + 1;
			idCounters.put(id, counter);
			sb.append(id).append("-").append(counter.toString());
		}
	}

	private void addNoMergeFilter()
			throws DataModelException, IOException, XMLStreamException {
		if (this.genericLink == null) {
			this.ensureGenericLink();
		}

	      // A general filter that rejects facts whose w:merge attribute equals 'true'. The w
	      // prefix is declared on the root by the constructor. It has the fixed id NoMergeCell and
	      // is not put into filterById.
	      registerNamespaceOf(IQName.getQName("general", "http://xbrl.org/2008/filter/general"));
	      General filter = new General("gf", "general", "http://xbrl.org/2008/filter/general", this.genericLink.getOwnerDocument());
          genericLink.appendChild(filter);
          filter.setLabel("NoMergeCell");
          filter.setId("NoMergeCell");
          filter.setXlinkType();
			filter.setAttribute("test",
					"not(@w:merge eq 'true')");
	}

	/**
	 * Official assertion ids that isOfficialAssertion has matched. It stays null until the first
	 * match.
	 */
	private Set<String> usedAssertionIds;

	Set<String> getUsedAssertionIds() {
		return usedAssertionIds;
	}

	private Set<String> officialAssertionIds;
	boolean officialLoaded;
	private FormulaContext officialFormulaContext;
	boolean buildOption;

	private void loadOfficialContext() {
		if (!this.officialLoaded)
			return;
		if (this.officialAssertionIds == null) {
			// Load official assertion IDs.
			TaxonomySet baseTaxonomy = this.extendBuilder.getOfficialTaxonomySet();
			// Official ids are loaded only when the extend builder's official taxonomy is exactly
			// the DTS's base taxonomy and has a formula context. Otherwise an empty set is stored
			// and officialLoaded is cleared.
			if (baseTaxonomy != null
					&& this.taxonomySet != null
					&& this.taxonomySet.getBaseTaxonomySet() == baseTaxonomy
					&& baseTaxonomy.getFormulaContext() != null) {
				this.officialFormulaContext = baseTaxonomy.getFormulaContext();
				officialAssertionIds = this.officialFormulaContext
						.getAssertionIDs();
				this.officialLoaded = true;
			}
			if (this.officialAssertionIds == null) {
				this.officialAssertionIds = new HashSet<String>();
				this.officialLoaded = false;
			}
		}
	}

	// Tell if the assertion Id is an official assertion.
	boolean isOfficialAssertion(String id) {
		// A match is recorded in usedAssertionIds. Empty ids and the not-loaded state return false
		// without a lookup.
		if (StringUtils.isEmpty(id))
			return false;
		if (!this.officialLoaded)
			return false;
		if (this.officialAssertionIds == null)
			this.loadOfficialContext();
		if (this.officialAssertionIds.contains(id)) {
			if (this.usedAssertionIds == null)
				this.usedAssertionIds = new HashSet<String>();
			this.usedAssertionIds.add(id);
			return true;
		}
		return false;
	}

	IAssertionInfo getAssertionInfo(String id) {
		// Returns null when no official formula context was loaded.
		this.loadOfficialContext();
		return this.officialFormulaContext != null ? this.officialFormulaContext
				.getAssertionInfo(id) : null;
	}

	String getFactAxisCountFilter(int axisCount) {
		// Cached per count through an alias mapped to itself. For example, 2 gives the id
		// FACT_AXIS_COUNT_2 with the test "xfix:fact-has-axis-count(.) eq 2". Null is returned if
		// the generic link cannot be created.
		String filterName = "FACT_AXIS_COUNT_" + axisCount;
		String filterId = this.filterAliases.get(filterName);
		if (!StringUtils.isEmpty(filterId))
			return filterId;
		if (this.genericLink == null) {
			try {
				this.ensureGenericLink();
			} catch (Exception err) {
				logger.error("create default Generic link:", err);
				return null;
			}
		}
		registerNamespaceOf(IQName.getQName("general", "http://xbrl.org/2008/filter/general"));
		General filter = new General("gf", "general", "http://xbrl.org/2008/filter/general", this.genericLink.getOwnerDocument());
          genericLink.appendChild(filter);
          filter.setLabel(filterName);
          filter.setId(filterName);
          filter.setAttribute(QNameConstants.xlinkType, "resource");
          filter.setAttribute("test",
					"xfix:fact-has-axis-count(.) eq " + axisCount);
          this.filterAliases.put(filterName, filterName);
          this.filterById.put(filterName, filter);
          return filterName;
	}
	

	public void registerNamespace(String nsURI,String prefix) {
		// Declares a caller-chosen prefix without touching schemaLocation. An empty prefix leaves
		// the URI unregistered, so a later call can still declare it.
		if(registeredNamespaces.contains(nsURI))
		{
			return;
		}
		if(!StringUtils.isEmpty(prefix))
		{
			formulaLinkbase.setAttribute("xmlns:" + prefix, nsURI);
			registeredNamespaces.add(nsURI);
		}
	}
}
