package system.xml.schema;

/**
 * The built-in XML Schema type that a type is, or derives from (see
 * {@link XmlSchemaSet#getTypeCode(system.qizx.api.QName)}). None when unknown; Item for xs:anyType.
 */
public enum XmlTypeCode {
	/**
	 * XmlSchemaSet looks these names up through valueOf, so renaming a constant breaks its static
	 * initializer.
	 */
	None, Item, AnyAtomicType, String, Boolean, Decimal, Float, Double, Duration, DateTime, Time, Date,
	GYearMonth, GYear, GMonthDay, GDay, GMonth, HexBinary, Base64Binary, AnyUri, QName, Notation,
	NormalizedString, Token, Language, NmToken, Name, NCName, Id, Idref, Entity, Integer, NonPositiveInteger,
	NegativeInteger, Long, Int, Short, Byte, NonNegativeInteger, UnsignedLong, UnsignedInt, UnsignedShort,
	UnsignedByte, PositiveInteger
}
