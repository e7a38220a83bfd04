/*
 * Typed linkbaseRef element whose href TaxonomyRefElement collects into the list of linkbases
 * loaded alongside a DTS schema.
 */
package net.obsavex.xbrl.conformance.cache;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class LinkbaseRefElement extends XdmElement
{
  private static final long serialVersionUID = 8316662888294404442L;

  public LinkbaseRefElement(String prefix, String localName,
      String namespaceURI, XdmDocument ownerDocument)
  {
    super(prefix, localName, namespaceURI, ownerDocument);
  }

  public String getHref()
  {
    return this.getAttributeValue("href");
  }
}
