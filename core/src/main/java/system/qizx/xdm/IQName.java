package system.qizx.xdm;

import java.util.concurrent.ConcurrentHashMap;

import system.qizx.api.QName;

/**
 * Interned qualified name without prefix: {@link #get} returns one shared instance per
 * namespace URI and local name.
 */
public class IQName extends QName
{
  private static final long serialVersionUID = 1L;

  private static final ConcurrentHashMap<String, ConcurrentHashMap<String, IQName>> names =
      new ConcurrentHashMap<String, ConcurrentHashMap<String, IQName>>();

  protected IQName(String namespaceURI, String localName)
  {
    // Names made here never carry a prefix.
    super(namespaceURI, localName, "");
  }

  /** The shared name of the given namespace URI (null for none) and local name. */
  public static IQName get(String namespaceURI, String localName)
  {
    // A null namespace or local name becomes "", so get(null, x) and get("", x) share one
    // instance.
    String ns = namespaceURI == null ? "" : namespaceURI;
    String local = localName == null ? "" : localName;
    ConcurrentHashMap<String, IQName> byLocal = names.get(ns);
    if (byLocal == null)
    {
      // putIfAbsent then a re-read leaves one inner map per namespace even when threads race.
      names.putIfAbsent(ns, new ConcurrentHashMap<String, IQName>());
      byLocal = names.get(ns);
    }
    IQName name = byLocal.get(local);
    if (name == null)
    {
      // The same race rule for names, so equal names are always the same object. Entries are never
      // removed.
      byLocal.putIfAbsent(local, new IQName(ns, local));
      name = byLocal.get(local);
    }
    return name;
  }

  /** The shared name of a local name in no namespace. */
  public static IQName get(String localName)
  {
    return get("", localName);
  }

  /** The shared name of a local name and a namespace URI; note the order of the arguments. */
  public static IQName create(String localName, String namespaceURI)
  {
    return get(namespaceURI, localName);
  }

  /** Same as {@link #create(String, String)} (local name first), typed as a plain name. */
  public static QName getQName(String localName, String namespaceURI)
  {
    return get(namespaceURI, localName);
  }
}
