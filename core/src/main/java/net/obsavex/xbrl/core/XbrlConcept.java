/*
 * Wraps a schema element declaration as an XBRL concept, reads and writes its xbrli and xbrldt
 * attributes, and works out what kind of concept it is. The kind comes from walking the
 * substitution group chain, and the item type from walking base types. Both walks resolve names
 * through the taxonomy set that owns the concept's schema; without that set they stop after the
 * first name. Results are cached in fields, and the type and substitution-group setters and
 * addUnhandledAttribute call reset so the next query recomputes them. Facets, labels and tuple
 * children are looked up on each call.
 */
package net.obsavex.xbrl.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmAttribute;
import system.xml.schema.XmlSchemaComplexContent;
import system.xml.schema.XmlSchemaComplexContentRestriction;
import system.xml.schema.XmlSchemaComplexType;
import system.xml.schema.XmlSchemaElement;
import system.xml.schema.XmlSchemaObject;
import system.xml.schema.XmlSchemaSequence;
import system.xml.schema.XmlSchemaSet;
import system.xml.schema.XmlSchemaType;

/**
 * A concept: a global element declaration of a taxonomy schema, with its XBRL attributes (period type, balance)
 * and what its substitution group and type make it (item, tuple, dimension, hypercube; monetary, numeric ...).
 */
public class XbrlConcept extends XmlSchemaElement {
	private static final QName XBRLDT_HYPERCUBE = IQName.get(XbrlConstants.Xbrldt, "hypercubeItem");
	private static final QName XBRLDT_DIMENSION = IQName.get(XbrlConstants.Xbrldt, "dimensionItem");

	/**
	 * -1 means the content type is not yet worked out; otherwise it holds a ConceptType value.
	 * getContentType fills it, or setContentType pins it until the next reset.
	 */
	private int contentType = -1;
	/**
	 * A null Boolean means the value is not yet worked out. Each is filled on first query and
	 * cleared by reset.
	 */
	private Boolean item;
	private Boolean tuple;
	private Boolean hypercube;
	private Boolean dimension;

	public XbrlConcept(XbrlSchema schema, boolean topLevel) {
		super(schema, topLevel);
	}

	@Override
	public XbrlSchema getSchema() {
		return (XbrlSchema) super.getSchema();
	}

	/**
	 * Returns null when the schema is absent or its schema set is not a TaxonomySet; many lookups
	 * below then yield null or false.
	 */
	TaxonomySet dts() {
		XbrlSchema s = getSchema();
		XmlSchemaSet set = s == null ? null : s.getXmlSchemaSet();
		return set instanceof TaxonomySet ? (TaxonomySet) set : null;
	}

	/** Forgets what was worked out from the type and substitution group (after they changed). */
	void reset() {
		contentType = -1;
		item = tuple = hypercube = dimension = null;
	}

	// ---- XBRL attributes ----

	public PeriodType getPeriodType() {
		return PeriodType.tryParse(getOtherAttribute(XbrlConstants.Xbrli, "periodType"));
	}

	public void setPeriodType(PeriodType type) {
		// Null and None both pass null; any other value writes instant or duration.
		setOtherAttribute(XbrlConstants.Xbrli, "periodType",
				type == null || type == PeriodType.None ? null : type == PeriodType.Instant ? "instant" : "duration");
	}

	public void setPeriodType(String type) {
		setPeriodType(PeriodType.tryParse(type));
	}

	public BalanceType getBalance() {
		return BalanceType.tryParse(getOtherAttribute(XbrlConstants.Xbrli, "balance"));
	}

	public void setBalance(BalanceType balance) {
		setOtherAttribute(XbrlConstants.Xbrli, "balance",
				balance == null || balance == BalanceType.None ? null : balance == BalanceType.Debit ? "debit" : "credit");
	}

	public void setBalance(String balance) {
		setBalance(BalanceType.tryParse(balance));
	}

	/** The xbrldt:typedDomainRef of a typed dimension, or null. */
	public String getTypedDomainRef() {
		return getOtherAttribute(XbrlConstants.Xbrldt, "typedDomainRef");
	}

	/** The element declaration that the typedDomainRef of a typed dimension points at. */
	public XbrlConcept getTypedDomainDeclaration() {
		String ref = getTypedDomainRef();
		if (ref == null || getSchema() == null)
			return null;
		// Splits at the first '#': 'dims.xsd#d1' gives path 'dims.xsd' and id 'd1', and '#d1'
		// gives an empty path. With no '#', hash is -1, so the whole text becomes the id.
		int hash = ref.indexOf('#');
		String path = hash < 0 ? "" : ref.substring(0, hash);
		String id = ref.substring(hash + 1);
		XbrlSchema target = getSchema();
		// An empty path, or no taxonomy set, looks the id up in the concept's own schema.
		// Otherwise the path is resolved against that schema's base URI, and a document that is
		// not a schema gives null.
		if (!path.isEmpty() && dts() != null) {
			IXbrlDocument doc = dts().getDocument(new XbrlUrlResolver().resolveUri(getSchema().getBaseURI(), path));
			target = doc instanceof XbrlSchema ? (XbrlSchema) doc : null;
		}
		Object o = target == null ? null : target.getTargetById(id);
		return o instanceof XbrlConcept ? (XbrlConcept) o : null;
	}

	@Override
	public void setSchemaTypeName(QName name) {
		super.setSchemaTypeName(name);
		// The kind and content type depend on the type, so the caches are cleared after it
		// changes.
		reset();
	}

	public void setSchemaTypeName(String prefixedName) {
		setSchemaTypeName(getSchema() == null ? null : getSchema().resolvePrefixedName(prefixedName));
	}

	@Override
	public void setSubstitutionGroup(QName name) {
		super.setSubstitutionGroup(name);
		reset();
	}

	public void setSubstitutionGroup(String prefixedName) {
		setSubstitutionGroup(getSchema() == null ? null : getSchema().resolvePrefixedName(prefixedName));
	}

	public void setContentType(ConceptType type) {
		// Pins the cached value, so getContentType returns it without deriving anything until a
		// later reset.
		contentType = type == null ? ConceptType.None.value() : type.value();
	}

	/** The attributes of other namespaces, as attribute nodes. */
	public XdmAttribute[] getUnhandledAttributes() {
		List<XdmAttribute> list = new ArrayList<>();
		for (Map.Entry<javax.xml.namespace.QName, String> e : getOtherAttributes().entrySet()) {
			javax.xml.namespace.QName n = e.getKey();
			// Builds new attribute nodes from the stored names and values on every call.
			list.add(new XdmAttribute(n.getPrefix(), n.getLocalPart(), n.getNamespaceURI(), e.getValue(), null));
		}
		return list.toArray(new XdmAttribute[list.size()]);
	}

	public void addUnhandledAttribute(XdmAttribute attr) {
		setOtherAttribute(attr.getNamespaceURI(), attr.getLocalName(), attr.getValue());
		reset();
	}

	// ---- names ----

	public String getTargetNamespace() {
		XbrlSchema s = getSchema();
		return s == null ? null : s.getTargetNamespace();
	}

	/** The prefix of the concept's namespace in its schema. */
	public String getTargetPrefix() {
		XbrlSchema s = getSchema();
		String p = s == null ? null : s.getPrefixOfNamespace(s.getTargetNamespace());
		// Falls back to the schema's default prefix and then to the empty string; in that last
		// case getPrefixedName returns the bare name.
		if ((p == null || p.isEmpty()) && s != null)
			p = s.defaultPrefix();
		return p == null ? "" : p;
	}

	/** The name with its prefix, as in a taxonomy (prefix:name). */
	public String getPrefixedName() {
		String p = getTargetPrefix();
		return p.isEmpty() ? getName() : p + ":" + getName();
	}

	/** The name with its schema prefix (an XQName). */
	public QName getTargetQName() {
		return new system.qizx.xdm.XQName(getTargetNamespace(), getName(), getTargetPrefix());
	}

	// ---- kinds ----

	private QName substitutionRoot() {
		Set<QName> seen = new HashSet<>();
		QName sg = getSubstitutionGroup();
		TaxonomySet dts = dts();
		// Follows each head concept's substitution group through the taxonomy set and stops at
		// xbrli:item, xbrli:tuple, xbrldt:hypercubeItem or xbrldt:dimensionItem. The seen set ends
		// the walk if the chain loops, and a head that cannot be found ends it with null.
		while (sg != null && seen.add(sg)) {
			if (XbrlConstants.Xbrli.equals(sg.getNamespaceURI())
					&& ("item".equals(sg.getLocalPart()) || "tuple".equals(sg.getLocalPart())))
				return sg;
			if (sg.equals(XBRLDT_HYPERCUBE) || sg.equals(XBRLDT_DIMENSION))
				return sg;
			XbrlConcept head = dts == null ? null : dts.getConcept(sg);
			sg = head == null ? null : head.getSubstitutionGroup();
		}
		return sg;
	}

	private boolean substitutesFor(QName name) {
		Set<QName> seen = new HashSet<>();
		QName sg = getSubstitutionGroup();
		TaxonomySet dts = dts();
		while (sg != null && seen.add(sg)) {
			// Matches the concept's own substitution group as well as any group further up the
			// chain.
			if (sg.equals(name))
				return true;
			XbrlConcept head = dts == null ? null : dts.getConcept(sg);
			sg = head == null ? null : head.getSubstitutionGroup();
		}
		return false;
	}

	public boolean isItem() {
		if (item == null) {
			QName root = substitutionRoot();
			// Any root whose local name is not tuple counts, so hypercube and dimension roots make
			// the concept an item too.
			item = root != null && !"tuple".equals(root.getLocalPart());
		}
		return item;
	}

	public boolean isTuple() {
		if (tuple == null) {
			QName root = substitutionRoot();
			tuple = root != null && XbrlConstants.Xbrli.equals(root.getNamespaceURI())
					&& "tuple".equals(root.getLocalPart());
		}
		return tuple;
	}

	public boolean isHypercube() {
		if (hypercube == null)
			hypercube = substitutesFor(XBRLDT_HYPERCUBE);
		return hypercube;
	}

	public boolean isDimension() {
		if (dimension == null)
			dimension = substitutesFor(XBRLDT_DIMENSION);
		return dimension;
	}

	public boolean isTypedDimension() {
		return isDimension() && getTypedDomainRef() != null;
	}

	public boolean isExplicitDimension() {
		return isDimension() && getTypedDomainRef() == null;
	}

	/** The {@link ConceptType#value()} of the concept's content. */
	public int getContentType() {
		if (contentType < 0) {
			ConceptType t;
			// The order sets priority: tuples, hypercubes and dimensions are classed before the
			// item type is ever looked at.
			if (isTuple())
				t = ConceptType.Tuple;
			else if (isHypercube())
				t = ConceptType.HypercubeItem;
			else if (isDimension())
				t = ConceptType.DimensionItem;
			else
				t = itemType();
			contentType = t.value();
		}
		return contentType;
	}

	private ConceptType itemType() {
		TaxonomySet dts = dts();
		Set<QName> seen = new HashSet<>();
		QName t = getSchemaTypeName();
		XmlSchemaType anonymous = getSchemaType();
		// An anonymous type starts the walk at its base type name.
		if (t == null && anonymous != null)
			t = anonymous.getBaseTypeName();
		// Follows base types through every schema of the type's namespace until it reaches an
		// xbrli name that ConceptType.ofItemType recognises. A type two derivations away from such
		// a name resolves after two steps. The seen set stops the walk on loops, and an
		// unresolvable type ends it with None.
		while (t != null && seen.add(t)) {
			if (XbrlConstants.Xbrli.equals(t.getNamespaceURI())) {
				ConceptType c = ConceptType.ofItemType(t.getLocalPart());
				if (c != null)
					return c;
			}
			XmlSchemaType type = null;
			if (dts != null)
				for (system.xml.schema.XmlSchema s : dts.getSchemas(t.getNamespaceURI())) {
					type = s.getTypeByName(t);
					if (type != null)
						break;
				}
			t = type == null ? null : type.getBaseTypeName();
		}
		return ConceptType.None;
	}

	public ConceptType getConceptType() {
		return ConceptType.valueOf(getContentType());
	}

	/** True when the concept's type is, or derives from, the item type of a content type. */
	public boolean isTypeOf(ConceptType type) {
		// Compares the exact cached value; derivation is already handled by the base-type walk in
		// itemType.
		return type != null && getContentType() == type.value();
	}

	public boolean isNumeric() {
		return isItem() && getConceptType().isNumeric();
	}

	/** Numeric, and not a fraction. */
	public boolean isSimpleNumeric() {
		return isNumeric() && !isFraction();
	}

	public boolean isNonNumeric() {
		return isItem() && !isNumeric();
	}

	public boolean isFraction() {
		return isTypeOf(ConceptType.FractionItem);
	}

	public boolean isMonetaryItem() {
		return isTypeOf(ConceptType.MonetaryItem);
	}

	public boolean isSharesItem() {
		return isTypeOf(ConceptType.SharesItem);
	}

	public boolean isStringItem() {
		return isTypeOf(ConceptType.StringItem);
	}

	public boolean isDateItem() {
		return isTypeOf(ConceptType.DateItem);
	}

	public boolean isDateTimeItem() {
		return isTypeOf(ConceptType.DateTimeItem);
	}

	// ---- facets ----

	private java.util.Map<String, List<String>> facets() {
		XbrlSchema s = getSchema();
		// An anonymous type has no name, so it yields an empty map and therefore no facets.
		return s == null || getSchemaTypeName() == null ? new java.util.HashMap<>() : s.getFacets(getSchemaTypeName());
	}

	/** The enumeration values of the concept's type, or null when it has none. */
	public List<String> getEnumValues() {
		List<String> values = facets().get("enumeration");
		return values == null || values.isEmpty() ? null : values;
	}

	/** The length (or maxLength) facet of the concept's type, 0 when it has none. */
	public int getLength() {
		java.util.Map<String, List<String>> f = facets();
		// length wins over maxLength when both are present; a value that is not an integer gives
		// 0.
		List<String> v = f.containsKey("length") ? f.get("length") : f.get("maxLength");
		try {
			return v == null ? 0 : Integer.parseInt(v.get(0).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** {integer digits, fraction digits} from the totalDigits and fractionDigits facets, or null. */
	public int[] getDataPrecision() {
		java.util.Map<String, List<String>> f = facets();
		List<String> total = f.get("totalDigits"), fraction = f.get("fractionDigits");
		if (total == null && fraction == null)
			return null;
		// Without totalDigits the total is 18 plus the fraction digits, so fractionDigits 2 alone
		// gives {18, 2}. totalDigits 10 with fractionDigits 4 gives {6, 4}. A facet value that is
		// not an integer throws NumberFormatException out of this method.
		int frac = fraction == null ? 0 : Integer.parseInt(fraction.get(0).trim());
		int all = total == null ? 18 + frac : Integer.parseInt(total.get(0).trim());
		return new int[] { all - frac, frac };
	}

	/** The code a taxonomy gives the concept (an attribute named code), or null. */
	public String getCode() {
		// Matches on local name only, in any namespace, and returns the first match the attribute
		// map yields.
		for (java.util.Map.Entry<javax.xml.namespace.QName, String> e : getOtherAttributes().entrySet())
			if ("code".equals(e.getKey().getLocalPart()))
				return e.getValue();
		return null;
	}

	/** The prefix the concept's schema declares for a namespace. */
	public String getPrefixOfNamespace(String ns) {
		XbrlSchema s = getSchema();
		String p = s == null ? null : s.getPrefixOfNamespace(ns);
		// The schema's own declarations come first; the taxonomy set is asked only when the schema
		// has none.
		if (p == null && dts() != null)
			p = dts().getPrefixOfNamespaceURI(ns);
		return p;
	}

	// ---- taxonomy ----

	/** The labels of the concept in the label networks of a DTS (standard and generic). */
	public List<Label> getLabels(TaxonomySet dts) {
		List<Label> labels = new ArrayList<>();
		// A null argument falls back to the concept's own taxonomy set; with neither, the list
		// stays empty.
		if (dts == null)
			dts = dts();
		if (dts == null)
			return labels;
		for (RelationshipSet rs : dts.getLabelRelationships())
			for (Relationship r : rs.getEffectiveChildren(this))
				if (r.toTarget() instanceof Label && !labels.contains(r.toTarget()))
					labels.add((Label) r.toTarget());
		return labels;
	}

	/** The concepts a tuple's content model refers to, in order. */
	public XbrlConcept[] getChildConcepts() {
		List<XbrlConcept> list = new ArrayList<>();
		collectChildren(getSchemaType(), list);
		// With no inline type, the named type is looked up in every schema of its namespace, and
		// each match adds its children.
		if (getSchemaType() == null && getSchemaTypeName() != null && dts() != null)
			for (system.xml.schema.XmlSchema s : dts().getSchemas(getSchemaTypeName().getNamespaceURI()))
				collectChildren(s.getTypeByName(getSchemaTypeName()), list);
		return list.toArray(new XbrlConcept[list.size()]);
	}

	private void collectChildren(XmlSchemaObject o, List<XbrlConcept> out) {
		if (o == null)
			return;
		if (o instanceof XmlSchemaComplexType) {
			collectChildren(((XmlSchemaComplexType) o).getParticle(), out);
			collectChildren(((XmlSchemaComplexType) o).getContentModel(), out);
		} else if (o instanceof XmlSchemaComplexContent) {
			collectChildren(((XmlSchemaComplexContent) o).getContent(), out);
		} else if (o instanceof XmlSchemaComplexContentRestriction) {
			collectChildren(((XmlSchemaComplexContentRestriction) o).getParticle(), out);
		} else if (o instanceof XmlSchemaSequence) {
			for (XmlSchemaObject i : ((XmlSchemaSequence) o).getItems())
				collectChildren(i, out);
		} else if (o instanceof XmlSchemaElement) {
			// Keeps only element references that the taxonomy set resolves, each concept at most
			// once; local declarations without a ref are skipped.
			QName ref = ((XmlSchemaElement) o).getRefName();
			XbrlConcept c = ref == null || dts() == null ? null : dts().getConcept(ref);
			if (c != null && !out.contains(c))
				out.add(c);
		}
	}

	@Override
	public String toString() {
		return getPrefixedName();
	}
}
