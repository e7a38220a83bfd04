/*
 * Maps each formula-linkbase element name (namespace plus local name) to a constructor for its
 * typed node, and maps each formula namespace to a conventional prefix. It also builds new
 * resources and arcs in an extended link. The static initializer fills both tables. register()
 * copies the type table into XbrlDocument once. create() calls register() before asking the
 * document for an element, so the node it returns already has the mapped type. resource() and
 * arc() set the xlink attributes, and the public create methods add defaults and child elements on
 * top of them.
 */
package net.obsavex.xbrl.core.formula;

import java.util.LinkedHashMap;
import java.util.Map;

import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.XbrlConstants;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlElement;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XQName;

/**
 * The element names of the XBRL Formula 1.0 specifications (formula, variables, filters, assertions, messages) and
 * the typed nodes that documents create for them. {@link #register()} hands the types to {@link XbrlDocument}, so
 * that loaded and created formula linkbases hold them; the create methods build the resources and arcs of a
 * generic link.
 */
public final class FormulaElements {
	/**
	 * Only static members are used, so the class is never instantiated.
	 */
	private FormulaElements() {
	}

	/**
	 * Namespace URIs: the ones taken from XbrlConstants keep its values, and the rest are written
	 * out here. Each of these twenty constants is a key of the prefixes table.
	 */
	public static final String FORMULA = XbrlConstants.Formula;
	public static final String VARIABLE = XbrlConstants.Variable;
	public static final String VALUE_ASSERTION = XbrlConstants.ValueAssertion;
	public static final String EXISTENCE_ASSERTION = XbrlConstants.ExistenceAssertion;
	public static final String CONSISTENCY_ASSERTION = XbrlConstants.ConsistencyAssertion;
	public static final String VALIDATION = "http://xbrl.org/2008/validation";
	public static final String MESSAGE = XbrlConstants.Message;
	public static final String CONCEPT_FILTER = XbrlConstants.ConceptFilter;
	public static final String DIMENSION_FILTER = XbrlConstants.DimensionFilter;
	public static final String PERIOD_FILTER = XbrlConstants.PeriodFilter;
	public static final String GENERAL_FILTER = "http://xbrl.org/2008/filter/general";
	public static final String SEGMENT_SCENARIO_FILTER = XbrlConstants.SegmentScenarioFilter;
	public static final String ASPECT_COVER_FILTER = XbrlConstants.AspectCoverFilter;
	public static final String ENTITY_FILTER = "http://xbrl.org/2008/filter/entity";
	public static final String UNIT_FILTER = "http://xbrl.org/2008/filter/unit";
	public static final String VALUE_FILTER = "http://xbrl.org/2008/filter/value";
	public static final String BOOLEAN_FILTER = "http://xbrl.org/2008/filter/boolean";
	public static final String MATCH_FILTER = "http://xbrl.org/2008/filter/match";
	public static final String TUPLE_FILTER = "http://xbrl.org/2008/filter/tuple";
	public static final String CUSTOM_FUNCTION = "http://xbrl.org/2010/custom-function";

	/**
	 * Arcrole URIs written into xlink:arcrole. Of the create methods here, createVariableArc uses
	 * the variable-set arcrole and createVariableFilterArc uses the variable-filter arcrole.
	 */
	public static final String ARCROLE_VARIABLE_SET = "http://xbrl.org/arcrole/2008/variable-set";
	public static final String ARCROLE_VARIABLE_FILTER = "http://xbrl.org/arcrole/2008/variable-filter";
	public static final String ARCROLE_VARIABLE_SET_FILTER = "http://xbrl.org/arcrole/2008/variable-set-filter";
	public static final String ARCROLE_PRECONDITION = "http://xbrl.org/arcrole/2008/variable-set-precondition";
	public static final String ARCROLE_ASSERTION_SET = "http://xbrl.org/arcrole/2008/assertion-set";
	public static final String ARCROLE_CONSISTENCY_FORMULA = "http://xbrl.org/arcrole/2008/consistency-assertion-formula";
	public static final String ARCROLE_SATISFIED_MESSAGE = "http://xbrl.org/arcrole/2010/assertion-satisfied-message";
	public static final String ARCROLE_UNSATISFIED_MESSAGE = "http://xbrl.org/arcrole/2010/assertion-unsatisfied-message";
	public static final String ARCROLE_BOOLEAN_FILTER = "http://xbrl.org/arcrole/2008/boolean-filter";
	public static final String ARCROLE_FUNCTION_IMPLEMENTATION = "http://xbrl.org/arcrole/2010/function-implementation";

	/** Creates the typed node of an element name. */
	interface Factory {
		/**
		 * The constructors in the static block fit this signature through method references. The
		 * prefix passed in may be empty.
		 */
		XbrlElement create(String prefix, String localName, String ns, XbrlDocument doc);
	}

	/**
	 * Keyed by IQName of namespace and local name. Insertion order is kept, so register() hands
	 * the types over in the order of the static block.
	 */
	private static final Map<QName, Factory> types = new LinkedHashMap<>();
	/**
	 * Namespace to prefix, used when creating elements. A namespace that is not listed gives null.
	 */
	private static final Map<String, String> prefixes = new LinkedHashMap<>();
	/**
	 * Volatile so that the unlocked first test in register() sees a true written by another thread
	 * inside the synchronized block.
	 */
	private static volatile boolean registered;

	private static void put(String ns, String local, Factory f) {
		types.put(IQName.get(ns, local), f);
	}

	static {
		// Both tables are filled during class initialization, before any register(), prefixOf() or
		// create() call can read them, so they are never read half-filled.
		prefixes.put(FORMULA, "formula");
		prefixes.put(VARIABLE, "variable");
		prefixes.put(VALUE_ASSERTION, "va");
		prefixes.put(EXISTENCE_ASSERTION, "ea");
		prefixes.put(CONSISTENCY_ASSERTION, "ca");
		prefixes.put(VALIDATION, "validation");
		prefixes.put(MESSAGE, "msg");
		prefixes.put(CONCEPT_FILTER, "cf");
		prefixes.put(DIMENSION_FILTER, "df");
		prefixes.put(PERIOD_FILTER, "pf");
		prefixes.put(GENERAL_FILTER, "gf");
		prefixes.put(SEGMENT_SCENARIO_FILTER, "ssf");
		prefixes.put(ASPECT_COVER_FILTER, "acf");
		prefixes.put(ENTITY_FILTER, "ef");
		prefixes.put(UNIT_FILTER, "uf");
		prefixes.put(VALUE_FILTER, "vf");
		prefixes.put(BOOLEAN_FILTER, "bf");
		prefixes.put(MATCH_FILTER, "mf");
		prefixes.put(TUPLE_FILTER, "tf");
		prefixes.put(CUSTOM_FUNCTION, "cfi");

		// One factory can serve several names: XfmDecimals is registered for both decimals and
		// precision, and QNameElement for qname in the formula, concept-filter and
		// dimension-filter namespaces.
		put(FORMULA, "formula", XfmFormula::new);
		put(FORMULA, "decimals", XfmDecimals::new);
		put(FORMULA, "precision", XfmDecimals::new);
		put(FORMULA, "concept", XfmConcept::new);
		put(FORMULA, "qname", QNameElement::new);
		put(FORMULA, "entityIdentifier", XfmEntityIdentifier::new);
		put(FORMULA, "period", XfmPeriod::new);
		put(FORMULA, "instant", XfmInstant::new);
		put(FORMULA, "duration", XfmDuration::new);
		put(FORMULA, "unit", XfmUnit::new);
		put(FORMULA, "multiplyBy", XfmMultiplyBy::new);
		put(FORMULA, "divideBy", XfmDivideBy::new);
		put(FORMULA, "explicitDimension", XfmExplicitDimension::new);
		put(FORMULA, "member", XfmMember::new);
		put(VARIABLE, "factVariable", FactVariable::new);
		put(VARIABLE, "generalVariable", GeneralVariable::new);
		put(VARIABLE, "parameter", Parameter::new);
		put(VARIABLE, "precondition", Precondition::new);
		put(VARIABLE, "function", CustomFunction::new);
		put(VARIABLE, "variableArc", VariableArc::new);
		put(VARIABLE, "variableFilterArc", VariableFilterArc::new);
		put(VARIABLE, "variableSetFilterArc", VariableSetFilterArc::new);
		put(VALUE_ASSERTION, "valueAssertion", ValueAssertion::new);
		put(EXISTENCE_ASSERTION, "existenceAssertion", ExistenceAssertion::new);
		put(CONSISTENCY_ASSERTION, "consistencyAssertion", ConsistencyAssertion::new);
		put(VALIDATION, "assertionSet", AssertionSet::new);
		put(MESSAGE, "message", GenericMessage::new);
		put(CONCEPT_FILTER, "conceptName", ConceptName::new);
		put(CONCEPT_FILTER, "conceptDataType", ConceptDataType::new);
		put(CONCEPT_FILTER, "concept", ConceptNameConcept::new);
		put(CONCEPT_FILTER, "type", ConceptDataTypeType::new);
		put(CONCEPT_FILTER, "qname", QNameElement::new);
		put(DIMENSION_FILTER, "explicitDimension", ExplicitDimension::new);
		put(DIMENSION_FILTER, "typedDimension", TypedDimension::new);
		put(DIMENSION_FILTER, "dimension", DimensionFilterDimension::new);
		put(DIMENSION_FILTER, "member", ExplicitDimensionMember::new);
		put(DIMENSION_FILTER, "qname", QNameElement::new);
		put(PERIOD_FILTER, "period", Period::new);
		put(PERIOD_FILTER, "instantDuration", InstantDuration::new);
		put(GENERAL_FILTER, "general", General::new);
		put(SEGMENT_SCENARIO_FILTER, "segment", SegmentFilter::new);
		put(SEGMENT_SCENARIO_FILTER, "scenario", ScenarioFilter::new);
		// Names without a class of their own get the generic Filter node. Each loop registers a
		// batch of local names under one namespace.
		for (String local : new String[] { "periodStart", "periodEnd", "periodInstant", "forever" })
			put(PERIOD_FILTER, local, Filter::new);
		for (String local : new String[] { "conceptPeriodType", "conceptBalance", "conceptSubstitutionGroup",
				"conceptCustomAttribute" })
			put(CONCEPT_FILTER, local, Filter::new);
		put(ASPECT_COVER_FILTER, "aspectCover", Filter::new);
		for (String local : new String[] { "identifier", "specificScheme", "specificIdentifier", "regexpScheme",
				"regexpIdentifier" })
			put(ENTITY_FILTER, local, Filter::new);
		put(UNIT_FILTER, "singleMeasure", Filter::new);
		put(UNIT_FILTER, "generalMeasures", Filter::new);
		put(VALUE_FILTER, "nil", Filter::new);
		put(VALUE_FILTER, "precision", Filter::new);
		put(BOOLEAN_FILTER, "andFilter", Filter::new);
		put(BOOLEAN_FILTER, "orFilter", Filter::new);
		for (String local : new String[] { "matchConcept", "matchLocation", "matchUnit", "matchEntityIdentifier",
				"matchPeriod", "matchSegment", "matchScenario", "matchNonXDTSegment", "matchNonXDTScenario",
				"matchDimension" })
			put(MATCH_FILTER, local, Filter::new);
		put(TUPLE_FILTER, "parentFilter", Filter::new);
		put(TUPLE_FILTER, "ancestorFilter", Filter::new);
		put(TUPLE_FILTER, "siblingFilter", Filter::new);
		put(TUPLE_FILTER, "locationFilter", Filter::new);
	}

	/** Makes documents create the formula types (once per JVM). */
	public static void register() {
		// Double-checked: once registration is done, this test skips the lock.
		if (registered)
			return;
		synchronized (types) {
			// A second thread that passed the first test while another was registering stops here,
			// so the loop runs once.
			if (registered)
				return;
			// Each entry becomes a document element type for its namespace and local name, with
			// the factory's create method as the constructor.
			for (Map.Entry<QName, Factory> e : types.entrySet())
				XbrlDocument.registerElementType(e.getKey().getNamespaceURI(), e.getKey().getLocalPart(),
						e.getValue()::create);
			// Set only after the whole loop, so a thread that reads true finds every type already
			// registered.
			registered = true;
		}
	}

	/** The usual prefix of a formula namespace, or null. */
	public static String prefixOf(String ns) {
		// For example, prefixOf(CONCEPT_FILTER) gives "cf", and an unknown namespace gives null.
		return prefixes.get(ns);
	}

	/** A new element of a document (not attached), typed when it is a formula element. */
	static XbrlElement create(XbrlDocument doc, String ns, String localName) {
		// Registering first makes createElement return the typed node, which the casts in
		// resource(), arc() and createExplicitDimensionChildMember rely on.
		register();
		String prefix = prefixes.get(ns);
		// A namespace with no prefix entry gets the empty prefix. For example, create(doc,
		// VARIABLE, "factVariable") makes an element named variable:factVariable.
		return (XbrlElement) doc.createElement(new XQName(ns, localName, prefix == null ? "" : prefix));
	}

	/**
	 * The link only supplies the owner document: the new element is not appended, so the caller
	 * must attach it. A null label leaves xlink:label unset. type.cast throws ClassCastException
	 * when the node's mapped type is not T.
	 */
	static <T> T resource(ExtendedLink link, Class<T> type, String ns, String localName, String label) {
		XbrlElement e = create(link.getOwnerDocument(), ns, localName);
		e.setAttribute(IQName.get(XbrlConstants.XLink, "type"), "resource");
		if (label != null)
			e.setAttribute(IQName.get(XbrlConstants.XLink, "label"), label);
		return type.cast(e);
	}

	/**
	 * Sets only xlink:type and xlink:arcrole. The caller supplies xlink:from and xlink:to and
	 * appends the arc.
	 */
	static <T> T arc(ExtendedLink link, Class<T> type, String ns, String localName, String arcrole) {
		XbrlElement e = create(link.getOwnerDocument(), ns, localName);
		e.setAttribute(IQName.get(XbrlConstants.XLink, "type"), "arc");
		e.setAttribute(IQName.get(XbrlConstants.XLink, "arcrole"), arcrole);
		return type.cast(e);
	}

	// ---- the resources and arcs of a generic link (GenericLink.createXxx hands on to these)

	public static ValueAssertion createValueAssertion(ExtendedLink link, String label) {
		// New value assertions default to the dimensional aspect model with implicit filtering on.
		ValueAssertion a = resource(link, ValueAssertion.class, VALUE_ASSERTION, "valueAssertion", label);
		a.setAspectModel(AspectModel.Dimensional);
		a.setImplicitFiltering(true);
		return a;
	}

	public static XfmFormula createFormula(ExtendedLink link, String label) {
		// A null label becomes "formula", so formulas created without a label all share that
		// label.
		XfmFormula f = resource(link, XfmFormula.class, FORMULA, "formula", label == null ? "formula" : label);
		f.setAspectModel(AspectModel.Dimensional);
		f.setImplicitFiltering(true);
		return f;
	}

	public static FactVariable createFactVariable(ExtendedLink link, String label) {
		FactVariable v = resource(link, FactVariable.class, VARIABLE, "factVariable", label);
		// With bindAsSequence false, each candidate fact leads to its own evaluation in
		// FormulaProcessor.bind rather than one evaluation per group.
		v.setBindAsSequence(false);
		return v;
	}

	public static GeneralVariable createGeneralVariable(ExtendedLink link, String label) {
		GeneralVariable v = resource(link, GeneralVariable.class, VARIABLE, "generalVariable", label);
		v.setBindAsSequence(false);
		return v;
	}

	/** A parameter; with no label its name's local part labels it. */
	public static Parameter createParameter(ExtendedLink link, String label, String name) {
		// The label falls back to the whole name string, prefix included. For example, name
		// "p:rate" with no label is labelled "p:rate". When both are null, neither attribute is
		// set.
		Parameter p = resource(link, Parameter.class, VARIABLE, "parameter", label == null ? name : label);
		if (name != null)
			p.setAttribute("name", name);
		return p;
	}

	public static Precondition createPrecondition(ExtendedLink link, String label) {
		return resource(link, Precondition.class, VARIABLE, "precondition", label);
	}

	/** A concept name filter on one concept (prefixed name). */
	public static ConceptName createConceptName(ExtendedLink link, String label, String conceptName) {
		// Builds cf:conceptName, then cf:concept inside it, then cf:qname inside that. A null
		// conceptName leaves the qname empty for the caller to fill.
		ConceptName f = resource(link, ConceptName.class, CONCEPT_FILTER, "conceptName", label);
		ConceptNameConcept c = f.createConcept();
		f.appendChild(c);
		QNameElement q = f.createQname();
		c.appendChild(q);
		if (conceptName != null)
			q.setInnerText(conceptName);
		return f;
	}

	/** An explicit dimension filter on a dimension (prefixed name), with no member yet. */
	public static ExplicitDimension createExplicitDimension(ExtendedLink link, String label, String dimension) {
		// Same shape as the concept name filter: df:explicitDimension, then df:dimension, then
		// df:qname. Members such as the one from createExplicitDimensionChildMember are appended
		// afterwards by the caller.
		ExplicitDimension f = resource(link, ExplicitDimension.class, DIMENSION_FILTER, "explicitDimension", label);
		DimensionFilterDimension d = f.createDimension();
		f.appendChild(d);
		QNameElement q = f.createQname();
		d.appendChild(q);
		if (dimension != null)
			q.setInnerText(dimension);
		return f;
	}

	/**
	 * A df:member that takes the members one level under the dimension value of a variable's fact in a link role
	 * (domain-member arcs, axis child).
	 */
	public static ExplicitDimensionMember createExplicitDimensionChildMember(ExtendedLink link, String variable,
			String linkrole) {
		// Not a resource: it gets no xlink attributes, and the link only supplies the document.
		// The children are added in the order variable, linkrole, arcrole (domain-member) and axis
		// "child", and the caller appends the result to an explicit dimension filter.
		ExplicitDimensionMember m = (ExplicitDimensionMember) create(link.getOwnerDocument(), DIMENSION_FILTER, "member");
		XbrlElement v = create(link.getOwnerDocument(), DIMENSION_FILTER, "variable");
		v.setInnerText(variable);
		m.appendChild(v);
		XbrlElement role = create(link.getOwnerDocument(), DIMENSION_FILTER, "linkrole");
		role.setInnerText(linkrole);
		m.appendChild(role);
		XbrlElement arcrole = create(link.getOwnerDocument(), DIMENSION_FILTER, "arcrole");
		arcrole.setInnerText(XbrlConstants.DomainMember);
		m.appendChild(arcrole);
		XbrlElement axis = create(link.getOwnerDocument(), DIMENSION_FILTER, "axis");
		axis.setInnerText("child");
		m.appendChild(axis);
		return m;
	}

	public static General createGeneralFilter(ExtendedLink link, String label, String test) {
		General g = resource(link, General.class, GENERAL_FILTER, "general", label);
		// With a null test, the test expression is left unset.
		if (test != null)
			g.setTestExpression(test);
		return g;
	}

	public static VariableArc createVariableArc(ExtendedLink link) {
		// The caller still sets the arc's name and its from and to labels.
		return arc(link, VariableArc.class, VARIABLE, "variableArc", ARCROLE_VARIABLE_SET);
	}

	public static VariableFilterArc createVariableFilterArc(ExtendedLink link) {
		VariableFilterArc a = arc(link, VariableFilterArc.class, VARIABLE, "variableFilterArc", ARCROLE_VARIABLE_FILTER);
		// Defaults are not complemented and covering, so the filter's aspects count as covered in
		// implicit filtering.
		a.setComplement(false);
		a.setCover(true);
		return a;
	}

}
