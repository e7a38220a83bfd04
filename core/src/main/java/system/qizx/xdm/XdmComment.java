package system.qizx.xdm;

import system.qizx.api.Node;
import system.qizx.api.XdmNodeType;

/**
 * Comment node.
 */
public class XdmComment extends XdmNode
{
  private static final long serialVersionUID = 1L;

  String value;

  public XdmComment(XdmDocument ownerDocument, String value)
  {
    super(ownerDocument);
    this.value = value == null ? "" : value;
  }

  @Override
  public int getNodeNature()
  {
    return Node.COMMENT;
  }

  @Override
  public XdmNodeType getNodeType()
  {
    return XdmNodeType.Comment;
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
