/*
 * Comment node holding its text as the XdmValueNode value; XdmDocument makes it in createComment,
 * in copies and while loading, and it reports the COMMENT nature.
 */
package system.qizx.xdm;

import system.qizx.api.Node;
import system.qizx.api.XdmNodeType;

/**
 * Comment node.
 */
public class XdmComment extends XdmValueNode
{
  private static final long serialVersionUID = 1L;

  public XdmComment(XdmDocument ownerDocument, String value)
  {
    super(ownerDocument, value);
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
}
