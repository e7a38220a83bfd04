package system.qizx.xquery;

/**
 * An item type, named as in a query; {@link #opt} and {@link #star} are its "?" and "*"
 * sequence types.
 */
public class XQItemType extends XQType
{
  private static final long serialVersionUID = 1L;

  public static final XQItemType ANY = new XQItemType("item()");

  public static final XQItemType ANY_ATOMIC_TYPE = new XQItemType("xs:anyAtomicType");

  public static final XQItemType DATE = new XQItemType("xs:date");

  public static final XQItemType DATE_TIME = new XQItemType("xs:dateTime");

  public static final XQItemType ELEMENT = new XQItemType("element()");

  private final String name;

  /** Zero or one item of this type. */
  public final XQType opt;

  /** Any number of items of this type. */
  public final XQType star;

  XQItemType(String name)
  {
    // An item type is its own item type (a null itemType makes getItemType return this) and occurs
    // exactly once, written with no indicator.
    super(null, "");
    this.name = name;
    // Each item type owns one "?" and one "*" type that point back to it.
    this.opt = new XQType(this, "?");
    this.star = new XQType(this, "*");
  }

  public String getName()
  {
    return name;
  }

  @Override
  public boolean equals(Object obj)
  {
    // Equality and hash use the name only, so two instances with the same name are
    // interchangeable.
    return obj instanceof XQItemType && ((XQItemType) obj).name.equals(name);
  }

  @Override
  public int hashCode()
  {
    return name.hashCode();
  }
}
