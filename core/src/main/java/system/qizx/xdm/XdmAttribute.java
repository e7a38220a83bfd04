package system.qizx.xdm;

import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.api.XdmNodeType;

/**
 * Attribute node. Its parent is the element that holds it; its siblings are the other
 * attributes of that element.
 */
public class XdmAttribute extends XdmValueNode
{
  private static final long serialVersionUID = 1L;

  protected QName name;

  public XdmAttribute(String prefix, String localName, String namespaceURI, String value,
      XdmDocument ownerDocument)
  {
    super(ownerDocument, value);
    // XQName takes namespace, local name, prefix, which is not the order this constructor receives
    // them in.
    this.name = new XQName(namespaceURI, localName, prefix);
  }

  @Override
  public int getNodeNature()
  {
    return Node.ATTRIBUTE;
  }

  @Override
  public XdmNodeType getNodeType()
  {
    return XdmNodeType.Attribute;
  }

  @Override
  public QName getNodeName()
  {
    return name;
  }

  @Override
  void collectText(StringBuilder sb)
  {
    // An attribute's text is its value, unchanged.
    sb.append(value);
  }
}
