package system.qizx.extensions;

/**
 * The two parts of a qualified name, as filled by {@link XmlHelper#split}.
 */
public class PrefixLocalName
{
  /**
   * Both parts start empty, not null, and split resets them.
   */
  public String prefix = "";

  public String localName = "";
}
