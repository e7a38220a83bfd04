package system.qizx.xdm;

import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.api.XdmNodeType;

/**
 * Namespace declaration of an element (xmlns or xmlns:prefix). Its local name is the declared
 * prefix, or "xmlns" for the default namespace; its text is the namespace URI.
 */
public class XdmNSAttribute extends XdmValueNode
{
  private static final long serialVersionUID = 1L;

  private final String prefix;

  public XdmNSAttribute(String prefix, String namespaceURI, XdmDocument ownerDocument)
  {
    super(ownerDocument, namespaceURI);
    // A null prefix is stored as "", so the name and prefix getters test its length without null
    // checks.
    this.prefix = prefix == null ? "" : prefix;
  }

  /** The declared prefix, "" for the default namespace. */
  public String getDeclaredPrefix()
  {
    return prefix;
  }

  @Override
  public int getNodeNature()
  {
    return Node.NAMESPACE;
  }

  @Override
  public XdmNodeType getNodeType()
  {
    return XdmNodeType.Namespace;
  }

  @Override
  public QName getNodeName()
  {
    // The default declaration is named xmlns with no prefix, a prefixed one xmlns:prefix; both
    // names are in the xmlns namespace.
    return prefix.length() == 0 ? new XQName(XdmElement.XMLNS_NS, "xmlns", "")
        : new XQName(XdmElement.XMLNS_NS, prefix, "xmlns");
  }
}
