package system.qizx.api;

import java.io.Serializable;

/**
 * A qualified name: namespace URI, local part and an optional prefix. Two names are equal when
 * their namespace URIs and local parts are equal; the prefix takes no part.
 */
public class QName implements Comparable<QName>, Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Empty has no namespace and no local part. isEmpty is true for it and for every name equal to
   * it.
   */
  public static final QName Empty = new QName("", "", "");

  public static final QName[] EmptyArray = new QName[0];

  protected final String namespaceURI;
  protected final String localPart;
  protected final String prefix;

  /**
   * Nulls become empty strings, so equals, hashCode and compareTo never meet null.
   */
  protected QName(String namespaceURI, String localPart, String prefix)
  {
    this.namespaceURI = namespaceURI == null ? "" : namespaceURI;
    this.localPart = localPart == null ? "" : localPart;
    this.prefix = prefix == null ? "" : prefix;
  }

  public String getNamespaceURI()
  {
    return namespaceURI;
  }

  public String getLocalPart()
  {
    return localPart;
  }

  public String getPrefix()
  {
    return prefix;
  }

  public boolean isEmpty()
  {
    return localPart.length() == 0 && namespaceURI.length() == 0;
  }

  @Override
  public int compareTo(QName other)
  {
    // Names are ordered by namespace, then by local part. The prefix is ignored, consistent with
    // equals.
    int c = namespaceURI.compareTo(other.namespaceURI);
    return c != 0 ? c : localPart.compareTo(other.localPart);
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (!(obj instanceof QName))
      return false;
    QName other = (QName) obj;
    return localPart.equals(other.localPart) && namespaceURI.equals(other.namespaceURI);
  }

  @Override
  public int hashCode()
  {
    // The prefix is left out, matching equals. Names differing only in prefix therefore hash
    // alike.
    return namespaceURI.hashCode() * 31 + localPart.hashCode();
  }

  /** prefix:local when a prefix is known, {uri}local when only a namespace is, else local. */
  @Override
  public String toString()
  {
    // A prefixed name prints without its namespace, so two equal names can print differently.
    if (prefix.length() > 0)
      return prefix + ":" + localPart;
    if (namespaceURI.length() > 0)
      return "{" + namespaceURI + "}" + localPart;
    return localPart;
  }
}
