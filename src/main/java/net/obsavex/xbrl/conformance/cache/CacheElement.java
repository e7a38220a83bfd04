/*
 * A cache element that starts loading by having each direct dts child load its taxonomy set at
 * depth 0.
 */
package net.obsavex.xbrl.conformance.cache;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class CacheElement extends XdmElement
{
  private static final long serialVersionUID = 8316662888294404442L;

  public CacheElement(String prefix, String localName, String namespaceURI,
      XdmDocument ownerDocument)
  {
    super(prefix, localName, namespaceURI, ownerDocument);
  }
  
  void loadTaxonomySets()
  {
    XdmNode node = this.getFirstChild();
    while (node != null)
    {
      // Other child types are skipped; dts elements nested deeper are reached through DtsElement's
      // own recursion.
      if (node instanceof DtsElement)
        ((DtsElement)node).loadTaxonomySet(0);
      node = node.getNextSibling();
    }
  }
}
