/*
 * Groups the schemaRef and linkbaseRef children of a dts, giving DtsElement the entry schema and
 * the list of linkbase hrefs to load.
 */
package net.obsavex.xbrl.conformance.cache;

import java.util.ArrayList;
import java.util.List;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class TaxonomyRefElement extends XdmElement
{
  private static final long serialVersionUID = 8316662888294404442L;

  public TaxonomyRefElement(String prefix, String localName,
      String namespaceURI, XdmDocument ownerDocument)
  {
    super(prefix, localName, namespaceURI, ownerDocument);
  }

  /**
   * Returns the first schemaRef child, or null when there is none.
   */
  public SchemaRefElement getSchemaRef()
  {
    XdmNode node = this.getFirstChild();
    while (node != null)
    {
      if (node instanceof SchemaRefElement)
        return (SchemaRefElement) node;
      node = node.getNextSibling();
    }
    return null;
  }

  /**
   * Built on the first call to getLinkbaseRefAsArray and then reused, so children added later are
   * not reflected.
   */
  private String[] linkbaseRefs;

  public String[] getLinkbaseRefAsArray()
  {
    if (linkbaseRefs == null)
    {
      List<String> list = new ArrayList<String>();
      XdmNode node = this.getFirstChild();
      while (node != null)
      {
        if (node instanceof LinkbaseRefElement)
          list.add(((LinkbaseRefElement) node).getHref());
        node = node.getNextSibling();
      }
      // Hrefs stay in document order; with no linkbaseRef children the result is an empty array,
      // never null.
      linkbaseRefs = list.toArray(new String[list.size()]);
    }
    return linkbaseRefs;
  }
}
