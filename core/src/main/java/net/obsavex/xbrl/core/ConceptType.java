/*
 * Gives each content kind of a concept a fixed numeric code and, where it has one, the local name
 * of its xbrli item type. Codes 0–3 are non-item kinds, 10–29 are numeric item types and 40 upward
 * are non-numeric ones. A static table built from these names serves ofItemType, and valueOf maps
 * a code back to its constant.
 */
package net.obsavex.xbrl.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The kind of content of a concept: the XBRL 2.1 item type its type derives from, or a tuple, hypercube or
 * dimension. {@link XbrlConcept#getContentType()} answers one of these values.
 */
public enum ConceptType {
	None(0, null), Tuple(1, null), HypercubeItem(2, null), DimensionItem(3, null),
	DecimalItem(10, "decimalItemType"), FloatItem(11, "floatItemType"), DoubleItem(12, "doubleItemType"),
	IntegerItem(13, "integerItemType"), NonPositiveIntegerItem(14, "nonPositiveIntegerItemType"),
	NegativeIntegerItem(15, "negativeIntegerItemType"), LongItem(16, "longItemType"), IntItem(17, "intItemType"),
	ShortItem(18, "shortItemType"), ByteItem(19, "byteItemType"), NonNegativeIntegerItem(20, "nonNegativeIntegerItemType"),
	UnsignedLongItem(21, "unsignedLongItemType"), UnsignedIntItem(22, "unsignedIntItemType"),
	UnsignedShortItem(23, "unsignedShortItemType"), UnsignedByteItem(24, "unsignedByteItemType"),
	PositiveInteger(25, "positiveIntegerItemType"), MonetaryItem(26, "monetaryItemType"),
	SharesItem(27, "sharesItemType"), PureItem(28, "pureItemType"), FractionItem(29, "fractionItemType"),
	StringItem(40, "stringItemType"), BooleanItem(41, "booleanItemType"), HexBinaryItem(42, "hexBinaryItemType"),
	Base64BinaryItem(43, "base64BinaryItemType"), AnyURIItem(44, "anyURIItemType"), QNameItem(45, "QNameItemType"),
	DurationItem(46, "durationItemType"), DateTimeItem(47, "dateTimeItemType"), TimeItem(48, "timeItemType"),
	DateItem(49, "dateItemType"), GYearMonthItem(50, "gYearMonthItemType"), GYearItem(51, "gYearItemType"),
	GMonthDayItem(52, "gMonthDayItemType"), GDayItem(53, "gDayItemType"), GMonthItem(54, "gMonthItemType"),
	NormalizedStringItem(55, "normalizedStringItemType"), TokenItem(56, "tokenItemType"),
	LanguageItem(57, "languageItemType"), NameItem(58, "NameItemType"), NCNameItem(59, "NCNameItemType");

	/**
	 * Filled once the constants exist. Only constants with a type name go in, so None, Tuple,
	 * HypercubeItem and DimensionItem can't be found by name.
	 */
	private static final Map<String, ConceptType> byTypeName = new HashMap<>();
	static {
		for (ConceptType t : values())
			if (t.typeName != null)
				byTypeName.put(t.typeName, t);
	}

	private final int value;
	private final String typeName;

	ConceptType(int value, String typeName) {
		this.value = value;
		this.typeName = typeName;
	}

	public int value() {
		return value;
	}

	public boolean isNumeric() {
		// This depends on numeric types holding the contiguous codes 10 (DecimalItem) to 29
		// (FractionItem). MonetaryItem (26) is numeric and StringItem (40) is not, so a new
		// numeric type must get a code inside this range.
		return value >= DecimalItem.value && value <= FractionItem.value;
	}

	/** The content type of an xbrli item type, by its local name, or null. */
	public static ConceptType ofItemType(String localName) {
		// Matching is case-sensitive and ignores the namespace. "monetaryItemType" gives
		// MonetaryItem, while "MonetaryItemType" gives null.
		return byTypeName.get(localName);
	}

	public static ConceptType valueOf(int value) {
		// This is a linear search. An unknown code such as 30 gives None rather than null or an
		// exception.
		for (ConceptType t : values())
			if (t.value == value)
				return t;
		return None;
	}
}
