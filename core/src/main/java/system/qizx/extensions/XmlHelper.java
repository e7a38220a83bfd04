package system.qizx.extensions;

import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNSAttribute;
import system.qizx.xdm.XdmNode;

/**
 * Helpers on qualified names and namespace declarations.
 */
public final class XmlHelper
{
  private XmlHelper()
  {
  }

  /**
   * Splits prefix:local into the parts; a name without prefix gives prefix "" and the whole
   * local name. True only when the name has a prefix and a local part.
   */
  public static boolean split(String qname, PrefixLocalName parts)
  {
    // Reset first, so a null or unprefixed name leaves no values from an earlier call.
    parts.prefix = "";
    parts.localName = "";
    if (qname == null)
      return false;
    // Surrounding spaces are ignored.
    String s = qname.trim();
    int p = s.indexOf(':');
    if (p < 0)
    {
      parts.localName = s;
      return false;
    }
    parts.prefix = s.substring(0, p);
    parts.localName = s.substring(p + 1);
    // ":x" and "p:" return false but still fill both parts.
    return p > 0 && parts.localName.length() > 0;
  }

  /**
   * Removes, on the element and its descendants, every namespace declaration that binds a prefix
   * to the namespace it already has in the scope of the parent.
   */
  public static void removeRedundantNamespaceDecl(XdmElement element)
  {
    if (element == null)
      return;
    XdmElement parent = element.getParent();
    XdmNSAttribute ns = element.getFirstNS();
    while (ns != null)
    {
      // The next declaration is read before any removal, so removing the current one does not end
      // the walk.
      XdmNSAttribute next = (XdmNSAttribute) ns.getNextSibling();
      String prefix = ns.getDeclaredPrefix();
      // The root of the walk has no parent, so its declarations are always kept.
      if (parent != null && ns.getValue().equals(parent.getNamespaceOfPrefix(prefix)))
        element.removeNamespace(prefix);
      ns = next;
    }
    // Recursion depth equals the depth of the subtree.
    for (XdmNode child = element.getFirstChild(); child != null; child = child.getNextSibling())
      if (child instanceof XdmElement)
        removeRedundantNamespaceDecl((XdmElement) child);
  }
}
