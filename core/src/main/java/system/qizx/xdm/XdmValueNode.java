package system.qizx.xdm;

/**
 * A node whose content is one string: a text, comment, attribute or namespace node.
 */
abstract class XdmValueNode extends XdmNode
{
  private static final long serialVersionUID = 1L;

  String value;

  XdmValueNode(XdmDocument ownerDocument, String value)
  {
    super(ownerDocument);
    // A null value is stored as "", so getValue and getInnerText never return null.
    this.value = value == null ? "" : value;
  }

  public String getValue()
  {
    return value;
  }

  @Override
  public String getInnerText()
  {
    return value;
  }

  @Override
  public void setInnerText(String text)
  {
    // Every call counts as a change, even one that sets the same text.
    value = text == null ? "" : text;
    changed();
  }
}
