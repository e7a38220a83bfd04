package system.qizx.xdm;

import system.qizx.api.Node;
import system.qizx.api.XdmNodeType;

/**
 * Text node.
 */
public class XdmText extends XdmNode
{
  private static final long serialVersionUID = 1L;

  String value;

  public XdmText(XdmDocument ownerDocument, String value)
  {
    super(ownerDocument);
    this.value = value == null ? "" : value;
  }

  @Override
  public int getNodeNature()
  {
    return Node.TEXT;
  }

  @Override
  public XdmNodeType getNodeType()
  {
    return XdmNodeType.Text;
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
    value = text == null ? "" : text;
    changed();
  }
}
