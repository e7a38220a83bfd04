/*
 * Holds qualified names of XBRL elements, attributes and item types as static final fields, so
 * callers compare and build nodes against shared values instead of rebuilding names. Each field is
 * built once, when the class is initialised, by IQName.get from a namespace and a local name. The
 * fields are grouped by namespace: instance, linkbase, generic link, dimension, schema-instance,
 * XML and XLink names, then unprefixed attributes, numeric and non-numeric item types, and
 * formula, filter, assertion and message names. RelationshipSet.prohibit uses the weight and
 * preferredLabel names as attribute keys when it writes a prohibiting arc.
 */
package net.obsavex.xbrl.core;

import system.qizx.xdm.IQName;

/**
 * Names of the elements and attributes of XBRL 2.1 and its modules.
 */
public final class QNameConstants {
	/**
	 * The private constructor stops instantiation, because the class holds nothing but static
	 * fields.
	 */
	private QNameConstants() {
	}

	/**
	 * Item and Tuple are capitalised field names for the local names item and tuple. The
	 * lower-case fields below use the local name itself.
	 */
	public static final IQName Item = IQName.get(XbrlConstants.Xbrli, "item");
	public static final IQName Tuple = IQName.get(XbrlConstants.Xbrli, "tuple");
	public static final IQName xbrl = IQName.get(XbrlConstants.Xbrli, "xbrl");
	public static final IQName pure = IQName.get(XbrlConstants.Xbrli, "pure");
	public static final IQName shares = IQName.get(XbrlConstants.Xbrli, "shares");
	public static final IQName decimalItemType = IQName.get(XbrlConstants.Xbrli, "decimalItemType");
	public static final IQName monetaryItemType = IQName.get(XbrlConstants.Xbrli, "monetaryItemType");
	public static final IQName stringItemType = IQName.get(XbrlConstants.Xbrli, "stringItemType");
	/**
	 * From here the Link namespace supplies the linkbase, reference and standard link and arc
	 * names that the relationship code works with.
	 */
	public static final IQName linkbase = IQName.get(XbrlConstants.Link, "linkbase");
	public static final IQName schemaRef = IQName.get(XbrlConstants.Link, "schemaRef");
	public static final IQName linkbaseRef = IQName.get(XbrlConstants.Link, "linkbaseRef");
	public static final IQName roleRef = IQName.get(XbrlConstants.Link, "roleRef");
	public static final IQName arcroleRef = IQName.get(XbrlConstants.Link, "arcroleRef");
	public static final IQName roleType = IQName.get(XbrlConstants.Link, "roleType");
	public static final IQName loc = IQName.get(XbrlConstants.Link, "loc");
	public static final IQName label = IQName.get(XbrlConstants.Link, "label");
	public static final IQName footnote = IQName.get(XbrlConstants.Link, "footnote");
	public static final IQName presentationLink = IQName.get(XbrlConstants.Link, "presentationLink");
	public static final IQName calculationLink = IQName.get(XbrlConstants.Link, "calculationLink");
	public static final IQName definitionLink = IQName.get(XbrlConstants.Link, "definitionLink");
	public static final IQName labelLink = IQName.get(XbrlConstants.Link, "labelLink");
	public static final IQName referenceLink = IQName.get(XbrlConstants.Link, "referenceLink");
	public static final IQName presentationArc = IQName.get(XbrlConstants.Link, "presentationArc");
	public static final IQName calculationArc = IQName.get(XbrlConstants.Link, "calculationArc");
	public static final IQName definitionArc = IQName.get(XbrlConstants.Link, "definitionArc");
	public static final IQName labelArc = IQName.get(XbrlConstants.Link, "labelArc");
	public static final IQName referenceArc = IQName.get(XbrlConstants.Link, "referenceArc");
	public static final IQName footnoteArc = IQName.get(XbrlConstants.Link, "footnoteArc");
	/**
	 * The generic link and arc use the local names link and arc in the Generic namespace. They are
	 * a different name from anything in the Link namespace, so the fields carry a generic prefix
	 * to keep them apart.
	 */
	public static final IQName genericLink = IQName.get(XbrlConstants.Generic, "link");
	public static final IQName genericArc = IQName.get(XbrlConstants.Generic, "arc");
	public static final IQName explicitMember = IQName.get(XbrlConstants.Xbrldi, "explicitMember");
	public static final IQName typedMember = IQName.get(XbrlConstants.Xbrldi, "typedMember");
	/**
	 * These four xbrldt attribute names match the values DefinitionArc exposes: closed,
	 * contextElement, targetRole and usable. Relationship.equivalenceKey adds those values to the
	 * key of a definition arc.
	 */
	public static final IQName closed = IQName.get(XbrlConstants.Xbrldt, "closed");
	public static final IQName contextElement = IQName.get(XbrlConstants.Xbrldt, "contextElement");
	public static final IQName targetRole = IQName.get(XbrlConstants.Xbrldt, "targetRole");
	public static final IQName usable = IQName.get(XbrlConstants.Xbrldt, "usable");
	public static final IQName nil = IQName.get(XbrlConstants.XSI, "nil");
	public static final IQName schemaLocation = IQName.get(XbrlConstants.XSI, "schemaLocation");
	public static final IQName xmlLang = IQName.get(XbrlConstants.XML, "lang");
	public static final IQName xlinkType = IQName.get(XbrlConstants.XLink, "type");
	public static final IQName xlinkHref = IQName.get(XbrlConstants.XLink, "href");
	public static final IQName xlinkRole = IQName.get(XbrlConstants.XLink, "role");
	public static final IQName xlinkTitle = IQName.get(XbrlConstants.XLink, "title");
	public static final IQName xlinkFrom = IQName.get(XbrlConstants.XLink, "from");
	public static final IQName xlinkTo = IQName.get(XbrlConstants.XLink, "to");
	/**
	 * Unlike the names above, these attribute names pass an empty string rather than a namespace
	 * constant as the first argument.
	 */
	public static final IQName id = IQName.get("", "id");
	public static final IQName order = IQName.get("", "order");
	public static final IQName use = IQName.get("", "use");
	public static final IQName priority = IQName.get("", "priority");
	/**
	 * The weight and preferredLabel names are the only map keys RelationshipSet.prohibit may put
	 * in the attributes of the arc it creates. It copies the old calculation arc's weight, and the
	 * presentation arc's preferred label when one is set.
	 */
	public static final IQName weight = IQName.get("", "weight");
	public static final IQName preferredLabel = IQName.get("", "preferredLabel");
	public static final IQName contextRef = IQName.get("", "contextRef");
	public static final IQName decimals = IQName.get("", "decimals");
	public static final IQName precision = IQName.get("", "precision");
	/**
	 * dimension here and dfDimension further down share the local name dimension but not the
	 * namespace. The field prefixes are what keep such pairs apart, as with cfQName and dfQName,
	 * which are both qname.
	 */
	public static final IQName dimension = IQName.get("", "dimension");
	public static final IQName strict = IQName.get("", "strict");
	public static final IQName nils = IQName.get("", "nils");
	public static final IQName select = IQName.get("", "select");
	public static final IQName absoluteAcceptanceRadius = IQName.get("", "absoluteAcceptanceRadius");
	/**
	 * The nonnum and num prefixes name the item-type namespaces, so these types cannot be mixed up
	 * with the xbrli item types listed first.
	 */
	public static final IQName nonnumDomainItemType = IQName.get(XbrlConstants.NonNumeric, "domainItemType");
	public static final IQName nonnumEscapedItemType = IQName.get(XbrlConstants.NonNumeric, "escapedItemType");
	public static final IQName nonnumTextBlockItemType = IQName.get(XbrlConstants.NonNumeric, "textBlockItemType");
	public static final IQName numPerShareItemType = IQName.get(XbrlConstants.Numeric, "perShareItemType");
	public static final IQName numPercentItemType = IQName.get(XbrlConstants.Numeric, "percentItemType");
	/**
	 * The formula names follow. Each prefix (acf, cf, df, pf, ssf) shortens the filter namespace
	 * its name is built from.
	 */
	public static final IQName acfAspect = IQName.get(XbrlConstants.AspectCoverFilter, "aspect");
	public static final IQName acfAspectCover = IQName.get(XbrlConstants.AspectCoverFilter, "aspectCover");
	public static final IQName cfConcept = IQName.get(XbrlConstants.ConceptFilter, "concept");
	public static final IQName cfConceptName = IQName.get(XbrlConstants.ConceptFilter, "conceptName");
	public static final IQName cfQName = IQName.get(XbrlConstants.ConceptFilter, "qname");
	public static final IQName dfArcrole = IQName.get(XbrlConstants.DimensionFilter, "arcrole");
	public static final IQName dfAxis = IQName.get(XbrlConstants.DimensionFilter, "axis");
	public static final IQName dfDimension = IQName.get(XbrlConstants.DimensionFilter, "dimension");
	public static final IQName dfExplicitDimension = IQName.get(XbrlConstants.DimensionFilter, "explicitDimension");
	public static final IQName dfLinkrole = IQName.get(XbrlConstants.DimensionFilter, "linkrole");
	public static final IQName dfQName = IQName.get(XbrlConstants.DimensionFilter, "qname");
	public static final IQName existenceAssertion = IQName.get(XbrlConstants.ExistenceAssertion, "existenceAssertion");
	public static final IQName valueAssertion = IQName.get(XbrlConstants.ValueAssertion, "valueAssertion");
	public static final IQName factVariable = IQName.get(XbrlConstants.Variable, "factVariable");
	public static final IQName variableArc = IQName.get(XbrlConstants.Variable, "variableArc");
	public static final IQName variableFilterArc = IQName.get(XbrlConstants.Variable, "variableFilterArc");
	public static final IQName variableSetFilterArc = IQName.get(XbrlConstants.Variable, "variableSetFilterArc");
	public static final IQName precondition = IQName.get(XbrlConstants.Variable, "precondition");
	public static final IQName formulaFormula = IQName.get(XbrlConstants.Formula, "formula");
	/**
	 * genericMessage and msgMessage are built from identical arguments, the Message namespace and
	 * the local name message, so both fields name the same element.
	 */
	public static final IQName genericMessage = IQName.get(XbrlConstants.Message, "message");
	public static final IQName msgMessage = IQName.get(XbrlConstants.Message, "message");
	public static final IQName pfPeriod = IQName.get(XbrlConstants.PeriodFilter, "period");
	public static final IQName ssfScenario = IQName.get(XbrlConstants.SegmentScenarioFilter, "scenario");
	public static final IQName ssfSegment = IQName.get(XbrlConstants.SegmentScenarioFilter, "segment");
}
