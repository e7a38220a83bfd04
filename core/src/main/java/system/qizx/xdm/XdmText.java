/*
 * Text node of the in-memory tree; its value comes from the superclass constructor, which stores
 * null as the empty string.
 */
package system.qizx.xdm;

import system.qizx.api.Node;
import system.qizx.api.XdmNodeType;

/**
 * Text node.
 */
public class XdmText extends XdmValueNode
{
  private static final long serialVersionUID = 1L;

  public XdmText(XdmDocument ownerDocument, String value)
  {
    super(ownerDocument, value);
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
}
