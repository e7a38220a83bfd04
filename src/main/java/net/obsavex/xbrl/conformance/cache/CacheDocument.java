/*
 * Loads a cache description into an XDM tree and builds every taxonomy set it names. While
 * parsing, createElement turns elements with the local names dts, cache, schemaRef, taxonomyRef
 * and linkbaseRef into typed element classes. After load, initCaches asks each top-level cache
 * element to load its dts children, which recurse into nested dts elements and register themselves
 * through cache() by depth and by coreSchema. getBaseTaxonomySet then reads a schema's imports and
 * returns the taxonomy set of the deepest registered dts they match, so it depends on load having
 * run first.
 */
package net.obsavex.xbrl.conformance.cache;

import com.ctc.wstx.stax.WstxInputFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.obsavex.xbrl.core.TaxonomySet;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xmlmind.util.ArrayUtil;

public class CacheDocument extends XdmDocument
{
  /**
   * Groups the dts elements registered at one nesting depth; index equals the slot's position in
   * orderedCache.
   */
  static class CacheSlot
  {
    int index;

    DtsElement[] elements;

    /**
     * The first call creates a one-element array; later calls append only if an equal element is
     * not already present, so registering the same element twice changes nothing.
     */
    void addElement(DtsElement element)
    {
      if (elements == null)
        elements = new DtsElement[] { element };
      else if (!ArrayUtils.contains(elements, element))
        elements = (DtsElement[]) ArrayUtil.append(elements, element);
    }
  }

  private static final long serialVersionUID = 1L;

  public CacheDocument()
  {
    super();
  }

  @Override
  public void load(XMLStreamReader stream) throws XMLStreamException
  {
    // The tree, including the typed elements from createElement, must exist before initCaches
    // walks it.
    super.load(stream);

    initCaches();
  }

  @Override
  public XdmElement createElement(String prefix, String localName,
      String namespaceURI)
  {
    // Matching uses the local name only, so prefix and namespace play no part in choosing the
    // class.
    if ("dts".equals(localName))
      return new DtsElement(prefix, localName, namespaceURI, this);
    if ("cache".equals(localName))
      return new CacheElement(prefix, localName, namespaceURI, this);
    if ("schemaRef".equals(localName))
      return new SchemaRefElement(prefix, localName, namespaceURI, this);
    if ("taxonomyRef".equals(localName))
      return new TaxonomyRefElement(prefix, localName, namespaceURI, this);
    if ("linkbaseRef".equals(localName))
      return new LinkbaseRefElement(prefix, localName, namespaceURI, this);
    return super.createElement(prefix, localName, namespaceURI);
  }

  /**
   * Position i holds the slot for depth i; depths that were never registered stay null.
   */
  private List<CacheSlot> orderedCache;

  /**
   * Maps a coreSchema attribute value to the dts element that declared it; it stays null until
   * load runs.
   */
  private Map<String, DtsElement> coreDepth;

  private void initCaches()
  {
    orderedCache = new ArrayList<CacheSlot>();
    coreDepth = new HashMap<String, DtsElement>();
    // Only direct children of the document element are checked for cache elements.
    XdmNode node = this.getDocumentElement().getFirstChild();
    while (node != null)
    {
      if (node instanceof CacheElement)
        ((CacheElement) node).loadTaxonomySets();
      node = node.getNextSibling();
    }
  }

  void cache(int index, DtsElement e)
  {
    // Pads with nulls until index is valid, e.g. size 1 and index 3 adds positions 1, 2 and 3.
    for (int i = orderedCache.size(); i <= index; i++)
      orderedCache.add(null);
    CacheSlot slot;
    slot = orderedCache.get(index);
    if (slot == null)
    {
      slot = new CacheSlot();
      slot.index = index;
      orderedCache.set(index, slot);
    }
    slot.addElement(e);
    String coreSchema = e.getCoreSchema();
    if (!StringUtils.isEmpty(coreSchema))
    {
      // On a duplicate, a message goes to standard error and the later element replaces the
      // earlier one.
      if (coreDepth.containsKey(coreSchema))
        System.err.println("dup core schema: " + coreSchema);
      coreDepth.put(coreSchema, e);
    }
  }

  public TaxonomySet getBaseTaxonomySet(InputStream schemaStream)
  {
    if (schemaStream == null)
      return null;
    try
    {
      WstxInputFactory factory = new WstxInputFactory();
      factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
      XMLStreamReader reader = factory.createXMLStreamReader(schemaStream);
      String localName = "";
      List importList = new ArrayList();
      // Every import element at any nesting level of the schema is considered, not only top-level
      // ones.
      while (reader.hasNext())
      {
        switch (reader.next())
        {
          case XMLStreamReader.START_ELEMENT:
            localName = reader.getLocalName();
            if (localName.equals("import"))
            {
              String loc = reader.getAttributeValue("", "schemaLocation");
              // Only locations that equal a registered coreSchema value are kept; coreDepth never
              // holds a null or empty key, so an import without schemaLocation is dropped.
              if (coreDepth.containsKey(loc))
                importList.add(loc);
            }
            break;
          default:
            break;
        }
      }
      if (importList.size() > 0)
      {
        // Strict > keeps the first import in document order on ties. Example: matches at depths 0
        // and 2 return the depth-2 set.
        int depth = -1;
        DtsElement deepest = null;
        Iterator it = importList.iterator();
        while (it.hasNext())
        {
          String url = (String) it.next();
          DtsElement e = coreDepth.get(url);
          if (e != null && e.getTaxonomySet() != null)
          {
            if (e.getDepth() > depth)
            {
              depth = e.getDepth();
              deepest = e;
            }
          }
        }

        if (deepest != null)
          return deepest.getTaxonomySet();
      }
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }

    return null;
  }
}
