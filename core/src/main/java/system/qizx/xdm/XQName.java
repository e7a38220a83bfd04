package system.qizx.xdm;

import system.qizx.api.QName;

/**
 * Qualified name that keeps the prefix it was written with.
 */
public class XQName extends QName
{
  private static final long serialVersionUID = 1L;

  public XQName(String namespaceURI, String localName, String prefix)
  {
    super(namespaceURI, localName, prefix);
  }

  /** The shared, prefix-less name equal to this one. */
  public IQName getIQName()
  {
    return IQName.get(namespaceURI, localPart);
  }

  /**
   * The name already carries its prefix, so it is returned as is rather than copied.
   */
  public QName getQName()
  {
    return this;
  }
}
