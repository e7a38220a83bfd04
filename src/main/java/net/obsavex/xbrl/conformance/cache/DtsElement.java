/*
 * One DTS in the cache tree: it loads a taxonomy set from the schemaRef and linkbaseRef hrefs
 * under its taxonomyRef child, using the parent dts's set as a base when nested. A successful load
 * registers the element in the owning CacheDocument under its depth. It then recurses into child
 * dts elements at depth plus one, after its own set has been assigned so the children can build on
 * it.
 */
package net.obsavex.xbrl.conformance.cache;

import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlLoader;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.NameBuffer;

public class DtsElement extends XdmElement
{
  /**
   * Nesting depth set by loadTaxonomySet: 0 directly under a cache element, parent depth + 1 below
   * another dts.
   */
  private int index;

  private static final long serialVersionUID = 8316662888294404442L;

  /**
   * Remains null until a load succeeds.
   */
  private TaxonomySet taxonomySet;

  public DtsElement(String prefix, String localName, String namespaceURI,
      XdmDocument ownerDocument)
  {
    super(prefix, localName, namespaceURI, ownerDocument);
  }

  public TaxonomySet getTaxonomySet()
  {
    return taxonomySet;
  }

  /**
   * Returns the first taxonomyRef child only, or null if there is none.
   */
  public TaxonomyRefElement getTaxonomyRef()
  {
    XdmNode node = this.getFirstChild();
    while (node != null)
    {
      if (node instanceof TaxonomyRefElement)
        return (TaxonomyRefElement) node;
      node = node.getNextSibling();
    }
    return null;
  }

  public String getCoreSchema()
  {
    return this.getAttributeValue("coreSchema");
  }

  int getDepth()
  {
    return index;
  }

  void loadTaxonomySet(int index)
  {
    this.index = index;
    TaxonomySet baseTaxSet = null;
    // The parent loads before its children, so its set is ready here; if the parent's load failed,
    // this dts loads without a base.
    if (this.getParent() instanceof DtsElement)
      baseTaxSet = ((DtsElement) this.getParent()).getTaxonomySet();
    HandlerContext context = new HandlerContext();
    // Loading runs with parallel loading and taxonomy validation switched off.
    context.getOptions().setParallelEnabled(false);
    context.getOptions().setValidateTaxonomy(false);
    XbrlLoader loader;
    if (baseTaxSet != null)
      loader = XbrlLoader.create(baseTaxSet);
    else
      loader = new XbrlLoader();

    if (baseTaxSet != null)
      loader.setNameTable(new NameBuffer(baseTaxSet.getNameTable()));
    loader.setHandlerContext(context);

    try
    {
      TaxonomyRefElement xdmTaxRef = this.getTaxonomyRef();
      SchemaRefElement xdmSchemaRef = xdmTaxRef.getSchemaRef();
      String[] linkbaseURIs = xdmTaxRef == null ? null : xdmTaxRef
          .getLinkbaseRefAsArray();
      // Linkbase hrefs are passed with the schema only when there is at least one; otherwise only
      // the schema is loaded.
      if (linkbaseURIs != null && linkbaseURIs.length != 0)
        loader.load(xdmSchemaRef.getHref(), linkbaseURIs, context);
      else
        loader.load(xdmSchemaRef.getHref());
      this.taxonomySet = loader.getActiveDTS();

      loader = XbrlLoader.create(this.taxonomySet);
      ((CacheDocument) this.getOwnerDocument()).cache(index, this);
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
    // Children are visited even when this element's load failed.
    XdmNode node = this.getFirstChild();
    while (node != null)
    {
      if (node instanceof DtsElement)
        ((DtsElement) node).loadTaxonomySet(index + 1);
      node = node.getNextSibling();
    }
  }
}
