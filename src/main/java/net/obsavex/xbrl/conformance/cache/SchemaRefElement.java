/*
 * Typed schemaRef element whose href DtsElement passes to the loader as the DTS entry schema.
 */
package net.obsavex.xbrl.conformance.cache;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class SchemaRefElement extends XdmElement
{
  private static final long serialVersionUID = 8316662888294404442L;

  public SchemaRefElement(String prefix, String localName, String namespaceURI,
      XdmDocument ownerDocument)
  {
    super(prefix, localName, namespaceURI, ownerDocument);
  }

  public String getHref()
  {
    return this.getAttributeValue("href");
  }
}
