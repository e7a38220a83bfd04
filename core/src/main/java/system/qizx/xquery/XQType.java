package system.qizx.xquery;

import java.io.Serializable;

/**
 * A sequence type: an item type with an occurrence ("" exactly one, "?", "*" or "+").
 */
public class XQType implements Serializable
{
  private static final long serialVersionUID = 1L;

  public static final XQItemType BINARY = new XQItemType("xs:base64Binary");

  public static final XQItemType DATE_TIME = new XQItemType("xs:dateTime");

  /** The item type, or this type itself for an item type. */
  protected final XQItemType itemType;

  protected final String occurrence;

  /**
   * A null item type marks an XQItemType; occurrence is appended verbatim by toString.
   */
  protected XQType(XQItemType itemType, String occurrence)
  {
    this.itemType = itemType;
    this.occurrence = occurrence;
  }

  public XQItemType getItemType()
  {
    // The cast relies on a null item type meaning this object is an XQItemType.
    return itemType != null ? itemType : (XQItemType) this;
  }

  /** The type as written in a query, for example xs:date?. */
  @Override
  public String toString()
  {
    return getItemType().getName() + occurrence;
  }
}
