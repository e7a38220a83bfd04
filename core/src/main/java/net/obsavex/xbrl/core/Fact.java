package net.obsavex.xbrl.core;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * A fact of an instance: an item (with context, unit for numeric items, decimals or precision, a value or nil)
 * or a tuple holding other facts.
 */
public class Fact extends XbrlElement {
	public static final Fact[] NoFacts = new Fact[0];

	/**
	 * Caller data kept on the object and never written to the XML.
	 */
	private Object tag;

	public Fact(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	// ---- owners ----

	/** The instance holding the fact. */
	public XbrlInstance getXbrlInstance() {
		// Takes the nearest instance ancestor, so a fact inside a tuple still finds it. A detached
		// fact falls back to the document root.
		for (XdmElement p = getParent(); p != null; p = p.getParent())
			if (p instanceof XbrlInstance)
				return (XbrlInstance) p;
		XbrlDocument doc = getOwnerDocument();
		XdmElement root = doc == null ? null : doc.getDocumentElement();
		return root instanceof XbrlInstance ? (XbrlInstance) root : null;
	}

	@Override
	public TaxonomySet getOwnerDTS() {
		XbrlInstance inst = getXbrlInstance();
		TaxonomySet dts = inst == null ? null : inst.getOwnerDTS();
		// Falls back to the element's own DTS when no instance is found or the instance has none.
		return dts != null ? dts : super.getOwnerDTS();
	}

	public XbrlConcept getConcept() {
		TaxonomySet dts = getOwnerDTS();
		return dts == null ? null : dts.getConcept(getNodeName());
	}

	public QName getName() {
		return getNodeName();
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	// ---- attributes ----

	public String getContextRef() {
		return getAttributeValue("contextRef");
	}

	public void setContextRef(String id) {
		setAttr("", "contextRef", id);
	}

	public String getUnitRef() {
		return getAttributeValue("unitRef");
	}

	public void setUnitRef(String id) {
		setAttr("", "unitRef", id);
	}

	public String getDecimals() {
		return getAttributeValue("decimals");
	}

	public void setDecimals(String decimals) {
		setAttr("", "decimals", decimals);
	}

	public String getPrecision() {
		return getAttributeValue("precision");
	}

	public void setPrecision(String precision) {
		setAttr("", "precision", precision);
	}

	public Context getContext() {
		XbrlInstance inst = getXbrlInstance();
		String ref = getContextRef();
		// The reference is trimmed before lookup. No instance or no reference gives null.
		return inst == null || ref == null ? null : inst.getContext(ref.trim());
	}

	public Unit getUnit() {
		XbrlInstance inst = getXbrlInstance();
		String ref = getUnitRef();
		return inst == null || ref == null ? null : inst.getUnit(ref.trim());
	}

	public boolean isNil() {
		String s = attr(XbrlConstants.XSI, "nil");
		return s != null && ("true".equals(s.trim()) || "1".equals(s.trim()));
	}

	/** Sets xsi:nil (and empties the fact), or removes it. */
	public void setNil(boolean nil) {
		if (nil) {
			// A nil fact holds no content, decimals or precision.
			removeAll();
			removeAttributeNode("decimals");
			removeAttributeNode("precision");
			setAttr(XbrlConstants.XSI, "nil", "true");
		} else {
			// Clearing nil leaves the content empty, so the value must be set again.
			setAttr(XbrlConstants.XSI, "nil", null);
		}
	}

	@Override
	public void setInnerText(String text) {
		super.setInnerText(text);
		touch();
	}

	// ---- kinds ----

	public boolean isTuple() {
		XbrlConcept c = getConcept();
		// A known concept decides. Otherwise, a fact with a child fact counts as a tuple.
		if (c != null)
			return c.isTuple();
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Fact)
				return true;
		return false;
	}

	public boolean isItem() {
		XbrlConcept c = getConcept();
		return c != null ? c.isItem() : !isTuple();
	}

	public boolean isFraction() {
		XbrlConcept c = getConcept();
		return c != null ? c.isFraction() : child(XbrlConstants.Xbrli, "numerator") != null;
	}

	public boolean isNonNumeric() {
		XbrlConcept c = getConcept();
		// Without a concept, a fact with no unitRef counts as non-numeric.
		return c != null ? c.isNonNumeric() : getUnitRef() == null;
	}

	/** True when the fact is a child of the instance root (not inside a tuple). */
	public boolean isRooted() {
		return getParent() instanceof XbrlInstance;
	}

	/** True when the fact has neither text nor child elements (and is not nil). */
	public boolean isEmpty() {
		if (isNil())
			return false;
		// Any child element, such as a fraction numerator, makes the fact non-empty.
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof XdmElement)
				return false;
		String s = getInnerText();
		return s == null || s.trim().isEmpty();
	}

	/** The facts of a tuple. */
	public List<Fact> getFacts() {
		return children(Fact.class);
	}

	public List<Fact> getFacts(QName name) {
		List<Fact> list = new ArrayList<>();
		for (Fact f : getFacts())
			if (f.getNodeName().equals(name))
				list.add(f);
		return list;
	}

	public Fact getSingleFact(QName name) {
		List<Fact> list = getFacts(name);
		return list.isEmpty() ? null : list.get(0);
	}

	public FractionNumerator getNumerator() {
		return (FractionNumerator) child(XbrlConstants.Xbrli, "numerator");
	}

	public FractionDenominator getDenominator() {
		return (FractionDenominator) child(XbrlConstants.Xbrli, "denominator");
	}

	// ---- values ----

	/** The numeric value, or null when the fact holds none. */
	@Override
	public BigDecimal getDecimal() {
		if (isNil())
			return null;
		FractionNumerator n = getNumerator();
		FractionDenominator d = getDenominator();
		try {
			// Divided to 16 significant digits, so 1/3 gives 0.3333333333333333.
			if (n != null && d != null)
				return new BigDecimal(n.getInnerText().trim()).divide(new BigDecimal(d.getInnerText().trim()),
						MathContext.DECIMAL64);
			String s = getInnerText();
			return s == null || s.trim().isEmpty() ? null : new BigDecimal(s.trim());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The value normalized: the number in plain notation for numeric facts, the trimmed text else. */
	public String getTypedValue() {
		BigDecimal d = isNonNumeric() ? null : getDecimal();
		if (d != null)
			return d.stripTrailingZeros().toPlainString();
		String s = getInnerText();
		return s == null ? null : s.trim();
	}

	/** The moment of a date or dateTime fact, or null. */
	public java.time.LocalDateTime getMoment() {
		return DateUnionElement.moment(getInnerText(), false);
	}

	/**
	 * The decimals of the value (XBRL 2.1 4.6.6): the decimals attribute, or inferred from the precision;
	 * {@link Integer#MAX_VALUE} for INF or when neither is given.
	 */
	public int inferredDecimals() {
		String d = getDecimals();
		if (d != null) {
			d = d.trim();
			// Unparseable decimals count as INF, and so does unparseable precision below.
			if ("INF".equals(d))
				return Integer.MAX_VALUE;
			try {
				return Integer.parseInt(d);
			} catch (NumberFormatException e) {
				return Integer.MAX_VALUE;
			}
		}
		String p = getPrecision();
		if (p == null)
			return Integer.MAX_VALUE;
		p = p.trim();
		if ("INF".equals(p))
			return Integer.MAX_VALUE;
		int precision;
		try {
			precision = Integer.parseInt(p);
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
		BigDecimal v = getDecimal();
		// A zero value or no value gives no magnitude, so precision cannot become decimals.
		if (v == null || v.signum() == 0)
			return Integer.MAX_VALUE;
		// decimals = precision - (floor(log10(|v|)) + 1)
		int magnitude = v.precision() - v.scale();
		// For 123.45 the magnitude is 5 - 2 = 3, so precision 4 gives decimals 1. For 0.012 it is
		// 2 - 3 = -1.
		return precision - magnitude;
	}

	/** The value rounded to the inferred decimals. */
	public String getDecimalRoundedValue() {
		return getDecimalRoundedValue(getInnerText(), inferredDecimals());
	}

	/**
	 * A numeric value rounded to a number of decimals (negative: tens, hundreds ...), half to even, in plain
	 * notation; other text comes back trimmed and unchanged.
	 */
	public static String getDecimalRoundedValue(String value, int decimals) {
		if (value == null)
			return null;
		String s = value.trim();
		// MAX_VALUE stands for INF and leaves the value unrounded.
		if (s.isEmpty() || decimals == Integer.MAX_VALUE)
			return s;
		try {
			// 1250 with -2 gives 1200 (half to even), and 2.345 with 2 gives 2.34.
			return round(new BigDecimal(s), decimals).toPlainString();
		} catch (NumberFormatException e) {
			return s;
		}
	}

	public static BigDecimal round(BigDecimal value, int decimals) {
		if (value == null || decimals == Integer.MAX_VALUE)
			return value;
		BigDecimal r = value.setScale(decimals, RoundingMode.HALF_EVEN);
		// A negative scale goes back to 0, so toString also gives 1200 rather than 1.2E+3.
		return decimals < 0 ? r.setScale(0) : r;
	}

	// ---- comparisons ----

	/** The units are u-equal (or both absent). */
	public boolean UEqual(Fact other) {
		Unit a = getUnit(), b = other == null ? null : other.getUnit();
		// With no unit here, the facts are equal only when the other has none either.
		return a == null ? b == null : a.SEqual(b);
	}

	public boolean XdtEqual(Fact other) {
		if (other == null)
			return false;
		Context a = getContext(), b = other.getContext();
		return (a == null ? b == null : a.XdtEqual(b)) && UEqual(other);
	}

	public boolean XdtEqual2(Fact other) {
		if (other == null)
			return false;
		Context a = getContext(), b = other.getContext();
		return (a == null ? b == null : a.XdtEqual2(b)) && UEqual(other);
	}

	private boolean cEqual(Fact other) {
		String r1 = getContextRef(), r2 = other.getContextRef();
		// The same trimmed contextRef is enough. Otherwise the contexts are compared with SEqual.
		if (r1 != null && r1.trim().equals(r2 == null ? null : r2.trim()))
			return true;
		Context a = getContext(), b = other.getContext();
		return a != null && a.SEqual(b);
	}

	/** Duplicate facts (XBRL 2.1 4.10): same name, same parent, c-equal, u-equal, same xml:lang. */
	public boolean isDuplicate(Fact other) {
		return isDuplicateExceptParent(other, true) && getParent() == other.getParent();
	}

	/** Duplicate facts without the same-parent condition (and, when {@code checkLang} is false, any language). */
	public boolean isDuplicateExceptParent(Fact other, boolean checkLang) {
		if (other == null || other == this || !getNodeName().equals(other.getNodeName()))
			return false;
		// Tuples are never duplicates here.
		if (isTuple() || other.isTuple())
			return false;
		if (!cEqual(other) || !UEqual(other))
			return false;
		// Language matters only for non-numeric items. Numeric duplicates ignore it.
		if (checkLang && isNonNumeric())
			return Objects.equals(lang(this), lang(other));
		return true;
	}

	private static String lang(XdmNode n) {
		// xml:lang is inherited, so the nearest ancestor's value counts. It is compared in lower
		// case.
		for (XdmNode e = n; e instanceof XdmElement; e = e.getParent()) {
			String l = ((XdmElement) e).getAttributeValue(QNameConstants.xmlLang);
			if (l != null)
				return l.trim().toLowerCase();
		}
		return null;
	}

	/** Copies the attributes and the content of this fact onto another (new) fact. */
	public void copyTo(Fact target) {
		try {
			for (Node n : getAttributes())
				if (n instanceof XdmAttribute) {
					XdmAttribute a = (XdmAttribute) n;
					// The id is skipped so that two facts in one document do not share it.
					if ("id".equals(a.getLocalName()) && a.getNamespaceURI().isEmpty())
						continue;
					target.setAttribute(a.getLocalName(), a.getNamespaceURI(), a.getValue());
				}
			XbrlDocument doc = target.getOwnerDocument();
			// Children are deep-imported into the target's document, so the source may belong to
			// another document.
			for (XdmNode c = getFirstChild(); c != null; c = c.getNextSibling())
				target.appendChild(doc.importNode(c, true));
		} catch (system.qizx.api.DataModelException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		target.touch();
	}

	@Override
	public String toString() {
		return getPrefixedName() + "[" + getContextRef() + "]=" + getInnerText();
	}
}
