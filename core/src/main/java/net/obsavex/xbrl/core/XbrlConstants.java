/*
 * Holds the string constants that name XBRL namespaces, roles and arcroles, and groups some of
 * them into read-only sets and maps built once when the class loads. The sets answer membership
 * questions, such as whether a namespace comes from an XBRL specification or whether a label role
 * is standard. The maps give a default prefix and a schema location for a namespace URI. Every
 * member is static and final, and the wrapped collections reject changes.
 */
package net.obsavex.xbrl.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Namespaces, standard roles and arcroles, standard prefixes and schema locations of XBRL 2.1 and its modules.
 */
public final class XbrlConstants {
	/**
	 * Private so the class is never instantiated; it only carries static members.
	 */
	private XbrlConstants() {
	}

	/**
	 * Namespace URIs are matched with equals, as in XbrlConcept, so each one must match the text
	 * in a document exactly.
	 */
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XML = "http://www.w3.org/XML/1998/namespace";
	/**
	 * XMLNS appears in none of the sets or maps below.
	 */
	public static final String XMLNS = "http://www.w3.org/2000/xmlns/";
	public static final String Xbrli = "http://www.xbrl.org/2003/instance";
	public static final String Link = "http://www.xbrl.org/2003/linkbase";
	public static final String XLink = "http://www.w3.org/1999/xlink";
	public static final String Xl = "http://www.xbrl.org/2003/XLink";
	/**
	 * Iso4217 has a standard prefix but no schema location entry.
	 */
	public static final String Iso4217 = "http://www.xbrl.org/2003/iso4217";
	public static final String Xbrldt = "http://xbrl.org/2005/xbrldt";
	public static final String Xbrldi = "http://xbrl.org/2006/xbrldi";
	public static final String Generic = "http://xbrl.org/2008/generic";
	public static final String GenericLabel = "http://xbrl.org/2008/label";
	public static final String GenericReference = "http://xbrl.org/2008/reference";
	public static final String Formula = "http://xbrl.org/2008/formula";
	public static final String Variable = "http://xbrl.org/2008/variable";
	public static final String ValueAssertion = "http://xbrl.org/2008/assertion/value";
	public static final String ExistenceAssertion = "http://xbrl.org/2008/assertion/existence";
	public static final String ConsistencyAssertion = "http://xbrl.org/2008/assertion/consistency";
	public static final String ConceptFilter = "http://xbrl.org/2008/filter/concept";
	public static final String DimensionFilter = "http://xbrl.org/2008/filter/dimension";
	public static final String PeriodFilter = "http://xbrl.org/2008/filter/period";
	public static final String SegmentScenarioFilter = "http://xbrl.org/2008/filter/segment-scenario";
	public static final String AspectCoverFilter = "http://xbrl.org/2010/filter/aspect-cover";
	public static final String Message = "http://xbrl.org/2010/message";
	/**
	 * The numeric and non-numeric type namespaces have prefixes and schema locations but are not
	 * in XbrlSpecificationNamespaces.
	 */
	public static final String NonNumeric = "http://www.xbrl.org/dtr/type/non-numeric";
	public static final String Numeric = "http://www.xbrl.org/dtr/type/numeric";
	public static final String Ref2006 = "http://www.xbrl.org/2006/ref";

	// standard roles
	public static final String LinkRoleDefault = "http://www.xbrl.org/2003/role/link";
	/**
	 * These label roles have constants. The standard label role set below also lists the positive,
	 * negative, zero and guidance roles as literal strings, because no constants exist for them.
	 */
	public static final String LabelRole = "http://www.xbrl.org/2003/role/label";
	public static final String TerseLabelRole = "http://www.xbrl.org/2003/role/terseLabel";
	public static final String VerboseLabelRole = "http://www.xbrl.org/2003/role/verboseLabel";
	public static final String DocumentationRole = "http://www.xbrl.org/2003/role/documentation";
	public static final String PeriodStartLabelRole = "http://www.xbrl.org/2003/role/periodStartLabel";
	public static final String PeriodEndLabelRole = "http://www.xbrl.org/2003/role/periodEndLabel";
	public static final String TotalLabelRole = "http://www.xbrl.org/2003/role/totalLabel";
	public static final String FootnoteRole = "http://www.xbrl.org/2003/role/footnote";
	/**
	 * Roles of linkbaseRef elements, one for each standard linkbase kind. They pair with
	 * LinkbaseRefArcrole below, which sits under the XLink namespace rather than an XBRL one.
	 */
	public static final String CalculationLinkbaseRef = "http://www.xbrl.org/2003/role/calculationLinkbaseRef";
	public static final String PresentationLinkbaseRef = "http://www.xbrl.org/2003/role/presentationLinkbaseRef";
	public static final String DefinitionLinkbaseRef = "http://www.xbrl.org/2003/role/definitionLinkbaseRef";
	public static final String LabelLinkbaseRef = "http://www.xbrl.org/2003/role/labelLinkbaseRef";
	public static final String ReferenceLinkbaseRef = "http://www.xbrl.org/2003/role/referenceLinkbaseRef";
	public static final String LinkbaseRefArcrole = "http://www.w3.org/1999/xlink/properties/linkbase";

	// standard arcroles
	public static final String SummationItem = "http://www.xbrl.org/2003/arcrole/summation-item";
	/**
	 * Together with SummationItem, these nine XBRL 2.1 arcroles make up StandardArcroles.
	 */
	public static final String ParentChild = "http://www.xbrl.org/2003/arcrole/parent-child";
	public static final String ConceptLabel = "http://www.xbrl.org/2003/arcrole/concept-label";
	public static final String ConceptReference = "http://www.xbrl.org/2003/arcrole/concept-reference";
	public static final String FactFootnote = "http://www.xbrl.org/2003/arcrole/fact-footnote";
	public static final String GeneralSpecial = "http://www.xbrl.org/2003/arcrole/general-special";
	public static final String EssenceAlias = "http://www.xbrl.org/2003/arcrole/essence-alias";
	public static final String SimilarTuples = "http://www.xbrl.org/2003/arcrole/similar-tuples";
	public static final String RequiresElement = "http://www.xbrl.org/2003/arcrole/requires-element";
	/**
	 * The dimension arcroles are not in StandardArcroles, so a check against that set treats them
	 * as non-standard.
	 */
	public static final String HypercubeDimension = "http://xbrl.org/int/dim/arcrole/hypercube-dimension";
	public static final String DimensionDomain = "http://xbrl.org/int/dim/arcrole/dimension-domain";
	public static final String DomainMember = "http://xbrl.org/int/dim/arcrole/domain-member";
	public static final String All = "http://xbrl.org/int/dim/arcrole/all";
	public static final String NotAll = "http://xbrl.org/int/dim/arcrole/notAll";
	public static final String DimensionDefault = "http://xbrl.org/int/dim/arcrole/dimension-default";
	/**
	 * The generic element-label arcrole is also outside StandardArcroles.
	 */
	public static final String ElementLabel = "http://xbrl.org/arcrole/2008/element-label";
	/** Namespaces defined by the XBRL specifications themselves (not by a taxonomy author). */
	public static final Set<String> XbrlSpecificationNamespaces = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			XSD, XSI, XML, Xbrli, Link, XLink, Xl, Iso4217, Xbrldt, Xbrldi, Generic, GenericLabel, GenericReference, Formula,
			Variable, ValueAssertion, ExistenceAssertion, ConsistencyAssertion, ConceptFilter, DimensionFilter, PeriodFilter,
			SegmentScenarioFilter, AspectCoverFilter, Message, Ref2006)));

	/** The arcroles defined by XBRL 2.1. */
	public static final Set<String> StandardArcroles = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			SummationItem, ParentChild, ConceptLabel, ConceptReference, FactFootnote, GeneralSpecial, EssenceAlias,
			SimilarTuples, RequiresElement)));

	/** The label roles defined by XBRL 2.1. */
	public static final Set<String> StandardLabelRoles = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			LabelRole, TerseLabelRole, VerboseLabelRole, PeriodStartLabelRole, PeriodEndLabelRole, TotalLabelRole,
			"http://www.xbrl.org/2003/role/positiveLabel", "http://www.xbrl.org/2003/role/positiveTerseLabel",
			"http://www.xbrl.org/2003/role/positiveVerboseLabel", "http://www.xbrl.org/2003/role/negativeLabel",
			"http://www.xbrl.org/2003/role/negativeTerseLabel", "http://www.xbrl.org/2003/role/negativeVerboseLabel",
			"http://www.xbrl.org/2003/role/zeroLabel", "http://www.xbrl.org/2003/role/zeroTerseLabel",
			"http://www.xbrl.org/2003/role/zeroVerboseLabel", DocumentationRole,
			"http://www.xbrl.org/2003/role/definitionGuidance", "http://www.xbrl.org/2003/role/disclosureGuidance",
			"http://www.xbrl.org/2003/role/presentationGuidance", "http://www.xbrl.org/2003/role/measurementGuidance",
			"http://www.xbrl.org/2003/role/commentaryGuidance", "http://www.xbrl.org/2003/role/exampleGuidance")));

	/** Usual prefixes of the standard namespaces, used when a document declares none. */
	public static final Map<String, String> StandardPrefixes;
	/** Where the standard schemas live. */
	public static final Map<String, String> StandardSchemaLocations;

	static {
		// Runs once at class load. The maps are filled as locals and only then wrapped and
		// assigned, so the public fields are never seen writable.
		Map<String, String> p = new HashMap<>();
		p.put(XSD, "xs");
		p.put(XSI, "xsi");
		p.put(XML, "xml");
		p.put(Xbrli, "xbrli");
		p.put(Link, "link");
		p.put(XLink, "xlink");
		p.put(Xl, "xl");
		p.put(Iso4217, "iso4217");
		p.put(Xbrldt, "xbrldt");
		p.put(Xbrldi, "xbrldi");
		p.put(Generic, "gen");
		// The map is keyed by namespace URI with one prefix each, so finding the namespace for a
		// prefix needs a search over the values.
		p.put(GenericLabel, "label");
		p.put(GenericReference, "reference");
		p.put(Formula, "formula");
		p.put(Variable, "variable");
		p.put(ValueAssertion, "va");
		p.put(ExistenceAssertion, "ea");
		p.put(ConsistencyAssertion, "ca");
		p.put(ConceptFilter, "cf");
		p.put(DimensionFilter, "df");
		p.put(PeriodFilter, "pf");
		p.put(SegmentScenarioFilter, "ssf");
		p.put(AspectCoverFilter, "acf");
		p.put(Message, "msg");
		p.put(NonNumeric, "nonnum");
		p.put(Numeric, "num");
		p.put(Ref2006, "ref");
		// Wrapping makes put and remove throw UnsupportedOperationException.
		StandardPrefixes = Collections.unmodifiableMap(p);

		// Covers fewer namespaces than the prefix map: XSD, XSI, XML and Iso4217 have no entry, so
		// get returns null for them.
		Map<String, String> s = new HashMap<>();
		s.put(Xbrli, "http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd");
		s.put(Link, "http://www.xbrl.org/2003/xbrl-linkbase-2003-12-31.xsd");
		s.put(Xl, "http://www.xbrl.org/2003/xl-2003-12-31.xsd");
		s.put(XLink, "http://www.xbrl.org/2003/xlink-2003-12-31.xsd");
		s.put(Xbrldt, "http://www.xbrl.org/2005/xbrldt-2005.xsd");
		s.put(Xbrldi, "http://www.xbrl.org/2006/xbrldi-2006.xsd");
		s.put(Generic, "http://www.xbrl.org/2008/generic-link.xsd");
		s.put(GenericLabel, "http://www.xbrl.org/2008/generic-label.xsd");
		s.put(GenericReference, "http://www.xbrl.org/2008/generic-reference.xsd");
		s.put(Formula, "http://www.xbrl.org/2008/formula.xsd");
		s.put(Variable, "http://www.xbrl.org/2008/variable.xsd");
		s.put(ValueAssertion, "http://www.xbrl.org/2008/value-assertion.xsd");
		s.put(ExistenceAssertion, "http://www.xbrl.org/2008/existence-assertion.xsd");
		s.put(ConsistencyAssertion, "http://www.xbrl.org/2008/consistency-assertion.xsd");
		s.put(ConceptFilter, "http://www.xbrl.org/2008/concept-filter.xsd");
		s.put(DimensionFilter, "http://www.xbrl.org/2008/dimension-filter.xsd");
		s.put(PeriodFilter, "http://www.xbrl.org/2008/period-filter.xsd");
		s.put(SegmentScenarioFilter, "http://www.xbrl.org/2008/segment-scenario-filter.xsd");
		s.put(AspectCoverFilter, "http://www.xbrl.org/2010/aspect-cover-filter.xsd");
		s.put(Message, "http://www.xbrl.org/2010/generic-message.xsd");
		s.put(NonNumeric, "http://www.xbrl.org/dtr/type/nonNumeric-2009-12-16.xsd");
		s.put(Numeric, "http://www.xbrl.org/dtr/type/numeric-2009-12-16.xsd");
		s.put(Ref2006, "http://www.xbrl.org/2006/ref-2006-02-27.xsd");
		// Read-only once wrapped, like the prefix map.
		StandardSchemaLocations = Collections.unmodifiableMap(s);
	}
}
