package system.qizx.xdm;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.InputSource;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.api.XdmNodeType;
import system.xml.schema.XmlSchemaSet;

/**
 * Document node: loads XML from a file, URL, stream or string, builds and changes the tree,
 * and writes it back. Every element it makes, while loading or on request, comes from
 * {@link #createElement(String, String, String)}, and every attribute from
 * {@link #createAttributeNode(String, String, String, String)}, so a subclass returns typed
 * nodes by overriding those two methods.
 */
public class XdmDocument extends XdmElement
{
  private static final long serialVersionUID = 1L;

  private String baseURI;

  /** Changes made to the tree; queries rebuild their view of it when this moves. */
  transient int modCount;

  /** View of the tree kept for the query engine, valid while modCount is mirrorModCount. */
  transient Object mirror;

  /**
   * -1 differs from modCount's initial 0, so the first use after loading or shrink() rebuilds the
   * mirror.
   */
  transient int mirrorModCount = -1;

  private transient XmlSchemaSet schemas;

  private transient Map<String, XdmElement> ids;

  /**
   * -1 differs from modCount's initial 0, so the first getElementById builds the index.
   */
  private transient int idsModCount = -1;

  /** Drops what is rebuilt on demand: the query engine's view of the tree and the id index. */
  public void shrink()
  {
    mirror = null;
    mirrorModCount = -1;
    ids = null;
    idsModCount = -1;
  }

  public XdmDocument()
  {
    super();
    // A document owns itself, so ownerDocument is never null on the document node.
    this.ownerDocument = this;
  }

  public XdmDocument(CoreDataModel dataModel)
  {
    this();
    // An empty base URI is ignored and baseURI stays null, so load(String) or load(InputSource)
    // can still set it.
    if (dataModel != null && dataModel.getBaseURI() != null
        && dataModel.getBaseURI().length() > 0)
      this.baseURI = dataModel.getBaseURI();
  }

  public XdmDocument(String baseURI)
  {
    this();
    this.baseURI = baseURI;
  }

  @Override
  public int getNodeNature()
  {
    return Node.DOCUMENT;
  }

  @Override
  public XdmNodeType getNodeType()
  {
    return XdmNodeType.Document;
  }

  @Override
  public boolean isElement()
  {
    // The document extends XdmElement for its child list, but code testing isElement must not take
    // it for an element.
    return false;
  }

  @Override
  public QName getNodeName()
  {
    return QName.Empty;
  }

  @Override
  public String getBaseURI()
  {
    return baseURI;
  }

  public void setBaseURI(String baseURI)
  {
    this.baseURI = baseURI;
  }

  /** Schemas that describe this document's elements, or null. */
  @Override
  public XmlSchemaSet getSchemas()
  {
    return schemas;
  }

  public void setSchemas(XmlSchemaSet schemas)
  {
    this.schemas = schemas;
  }

  /** The root element, or null when the document is empty. */
  public XdmElement getDocumentElement()
  {
    for (XdmNode n = first; n != null; n = n.next)
      if (n instanceof XdmElement)
        return (XdmElement) n;
    return null;
  }

  // ---------------------------------------------------------------- factory

  /**
   * Makes the element of a name; the parser calls it for every element it reads. Override it to
   * return typed elements, and call this for the names you do not type.
   */
  public XdmElement createElement(String prefix, String localName, String namespaceURI)
  {
    // Nulls become "", so names elsewhere are compared with equals without null checks.
    return new XdmElement(prefix == null ? "" : prefix, localName,
        namespaceURI == null ? "" : namespaceURI, this);
  }

  /** Makes the attribute node of a name; the parser calls it for every attribute it reads. */
  protected XdmAttribute createAttributeNode(String prefix, String localName,
      String namespaceURI, String value)
  {
    return new XdmAttribute(prefix, localName, namespaceURI, value, this);
  }

  /** Element of a qualified name (prefix:local resolved on the root element), no namespace else. */
  public XdmElement createElement(String qualifiedName)
  {
    int p = qualifiedName.indexOf(':');
    if (p < 0)
    {
      XdmElement root = getDocumentElement();
      // An unprefixed name takes the root's default namespace; with no root element it gets no
      // namespace.
      String ns = root == null ? "" : root.getNamespaceOfPrefix("");
      return createElement("", qualifiedName, ns == null ? "" : ns);
    }
    String prefix = qualifiedName.substring(0, p);
    XdmElement root = getDocumentElement();
    // An unbound prefix is kept on the element, but the element gets no namespace.
    String ns = root == null ? null : root.getNamespaceOfPrefix(prefix);
    return createElement(prefix, qualifiedName.substring(p + 1), ns == null ? "" : ns);
  }

  /** Element of a qualified name (prefix:local or local) in the given namespace. */
  public XdmElement createElement(String qualifiedName, String namespaceURI)
  {
    int p = qualifiedName.indexOf(':');
    if (p < 0)
      return createElement("", qualifiedName, namespaceURI);
    return createElement(qualifiedName.substring(0, p), qualifiedName.substring(p + 1),
        namespaceURI);
  }

  /** Element of a name; without a prefix in the name, the root element's prefix for it is used. */
  public XdmElement createElement(QName qname)
  {
    String prefix = qname.getPrefix();
    // The root's prefix is only looked up for a name in a namespace; a name in no namespace stays
    // unprefixed.
    if (prefix.length() == 0 && qname.getNamespaceURI().length() > 0)
    {
      XdmElement root = getDocumentElement();
      String p = root == null ? null : root.getPrefixOfNamespace(qname.getNamespaceURI());
      if (p != null)
        prefix = p;
    }
    return createElement(prefix, qname.getLocalPart(), qname.getNamespaceURI());
  }

  /** Name of a namespace and local name, with the prefix the root element binds to it. */
  public QName createQName(String namespaceURI, String localName)
  {
    XdmElement root = getDocumentElement();
    // The prefix is null when there is no root element or the root binds no prefix to the
    // namespace.
    String prefix = root == null || namespaceURI == null ? null
        : root.getPrefixOfNamespace(namespaceURI);
    return new XQName(namespaceURI, localName, prefix);
  }

  public XdmComment createComment(String text)
  {
    return new XdmComment(this, text);
  }

  public XdmText createTextNode(String text)
  {
    return new XdmText(this, text);
  }

  /** Namespace declaration of a prefix ("" or null for the default namespace). */
  public XdmNSAttribute createNSAttribute(String prefix, String namespaceURI)
  {
    return new XdmNSAttribute(prefix, namespaceURI, this);
  }

  /**
   * Copy of a node (of any document) owned by this document, made through this document's
   * factory methods; with deep, its attributes, declarations and descendants are copied too.
   */
  public XdmNode importNode(XdmNode node, boolean deep) throws DataModelException
  {
    if (node == null)
      throw new DataModelException("no node to import");
    // Otherwise copy would take the document for an element and return an unnamed element.
    if (node instanceof XdmDocument)
      throw new DataModelException("a document cannot be imported");
    return copy(node, deep);
  }

  private XdmNode copy(XdmNode node, boolean deep)
  {
    if (node instanceof XdmText)
      return new XdmText(this, ((XdmText) node).value);
    if (node instanceof XdmComment)
      return new XdmComment(this, ((XdmComment) node).value);
    // Declarations are tested before plain attributes, so one is never copied through
    // createAttributeNode.
    if (node instanceof XdmNSAttribute)
      return new XdmNSAttribute(((XdmNSAttribute) node).getDeclaredPrefix(),
          ((XdmNSAttribute) node).value, this);
    if (node instanceof XdmAttribute)
    {
      XdmAttribute a = (XdmAttribute) node;
      return createAttributeNode(a.name.getPrefix(), a.name.getLocalPart(),
          a.name.getNamespaceURI(), a.value);
    }
    // Every node not matched above is cast to an element.
    XdmElement src = (XdmElement) node;
    XdmElement e = createElement(src.name.getPrefix(), src.name.getLocalPart(),
        src.name.getNamespaceURI());
    // A shallow copy has no attributes and no namespace declarations either.
    if (!deep)
      return e;
    // Declarations are copied directly, not through a factory method; attributes go through
    // createAttributeNode so a subclass can type them.
    for (XdmNSAttribute a = src.firstNS; a != null; a = (XdmNSAttribute) a.next)
      e.linkNamespace(new XdmNSAttribute(a.getDeclaredPrefix(), a.value, this));
    for (XdmAttribute a = src.firstAttr; a != null; a = (XdmAttribute) a.next)
      e.linkAttribute(createAttributeNode(a.name.getPrefix(), a.name.getLocalPart(),
          a.name.getNamespaceURI(), a.value));
    for (XdmNode c = src.first; c != null; c = c.next)
      e.link(copy(c, true), null);
    return e;
  }

  /** The element whose id attribute has the value, or null. */
  public XdmElement getElementById(String id)
  {
    if (id == null)
      return null;
    // The index is rebuilt when modCount has moved. Only an "id" attribute in no namespace counts,
    // and on a duplicate value the first element in document order wins.
    if (ids == null || idsModCount != modCount)
    {
      Map<String, XdmElement> map = new HashMap<String, XdmElement>();
      XdmNode n = first;
      while (n != null)
      {
        if (n instanceof XdmElement)
        {
          XdmAttribute a = ((XdmElement) n).findAttribute("", "id");
          if (a != null && !map.containsKey(a.value))
            map.put(a.value, (XdmElement) n);
        }
        // Pre-order walk without recursion, so a deep tree cannot overflow the stack.
        if (n.first != null)
          n = n.first;
        else
        {
          // Climb until an ancestor has a next sibling; stopping at the document keeps the walk
          // inside this tree.
          while (n != null && n != this && n.next == null)
            n = n.parent;
          n = (n == null || n == this) ? null : n.next;
        }
      }
      ids = map;
      idsModCount = modCount;
    }
    return ids.get(id);
  }

  // ---------------------------------------------------------------- loading

  static XMLInputFactory inputFactory()
  {
    // A new factory on every call. Coalescing joins adjacent text into one event; with DTDs and
    // external entities off, loading never fetches anything outside the input.
    XMLInputFactory f = XMLInputFactory.newInstance();
    f.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
    f.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
    f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    return f;
  }

  /** Replaces the content of this document by the document read from the reader. */
  public void load(XMLStreamReader reader) throws XMLStreamException
  {
    // If reading fails, the children read so far stay and changed() is not called.
    clearChildren();
    readContent(reader, this);
    changed();
  }

  public void load(InputStream input) throws XMLStreamException
  {
    // The base URI is passed as the reader's system id.
    XMLStreamReader reader = baseURI != null
        ? inputFactory().createXMLStreamReader(baseURI, input)
        : inputFactory().createXMLStreamReader(input);
    try
    {
      load(reader);
    }
    finally
    {
      reader.close();
    }
  }

  /** Loads a file path or a URL; the base URI is set to it when none is set yet. */
  public void load(String location) throws IOException
  {
    // Set before opening, so the base URI stays set even when the location cannot be opened.
    if (baseURI == null)
      baseURI = location;
    InputStream in = openLocation(location);
    try
    {
      load(in);
    }
    catch (XMLStreamException e)
    {
      // Parse errors become IOException, prefixed with the location, e.g. "doc.xml: " followed by
      // the parser message.
      throw new IOException(location + ": " + e.getMessage(), e);
    }
    finally
    {
      // Closing the reader leaves the stream open, so this method closes the stream it opened.
      in.close();
    }
  }

  public void load(InputSource source) throws XMLStreamException, IOException
  {
    if (baseURI == null && source.getSystemId() != null)
      baseURI = source.getSystemId();
    // A byte stream wins over a character stream, which wins over the system id. A stream supplied
    // by the caller is not closed here.
    if (source.getByteStream() != null)
    {
      load(source.getByteStream());
      return;
    }
    XMLStreamReader reader;
    InputStream opened = null;
    if (source.getCharacterStream() != null)
      reader = inputFactory().createXMLStreamReader(source.getCharacterStream());
    else if (source.getSystemId() != null)
    {
      try
      {
        opened = openLocation(source.getSystemId());
      }
      catch (IOException e)
      {
        throw new XMLStreamException(e.getMessage(), e);
      }
      reader = inputFactory().createXMLStreamReader(source.getSystemId(), opened);
    }
    else
      throw new XMLStreamException("input source without content");
    try
    {
      load(reader);
    }
    finally
    {
      reader.close();
      // Only the stream opened from the system id is closed; a close failure is ignored.
      if (opened != null)
        try
        {
          opened.close();
        }
        catch (IOException e)
        {
          // the content is read already
        }
    }
  }

  /** Loads the document from XML text. */
  public void loadXml(String xml) throws XMLStreamException
  {
    XMLStreamReader reader = inputFactory().createXMLStreamReader(new StringReader(xml));
    try
    {
      load(reader);
    }
    finally
    {
      reader.close();
    }
  }

  static InputStream openLocation(String location) throws IOException
  {
    int colon = location.indexOf(':');
    if (colon > 1 && !new File(location).exists())
      return new URL(location).openStream();
    return new FileInputStream(location);
  }

  /**
   * Reads nodes into a container: the whole document for the document node, else up to the end
   * of the element the reader stands on.
   */
  void readContent(XMLStreamReader r, XdmNode container) throws XMLStreamException
  {
    // depth counts elements opened by this call. An END_ELEMENT at depth 0 closes the element the
    // reader stood on, as the wrapper in setInnerXml, and ends reading.
    XdmNode current = container;
    int depth = 0;
    while (r.hasNext())
    {
      switch (r.next())
      {
        case XMLStreamReader.START_ELEMENT:
        {
          // Made through the factory, so a subclass gets typed elements; declarations and
          // attributes are linked before the element joins the tree.
          XdmElement e = createElement(nonNull(r.getPrefix()), r.getLocalName(),
              nonNull(r.getNamespaceURI()));
          for (int i = 0; i < r.getNamespaceCount(); i++)
            e.linkNamespace(new XdmNSAttribute(nonNull(r.getNamespacePrefix(i)),
                nonNull(r.getNamespaceURI(i)), this));
          for (int i = 0; i < r.getAttributeCount(); i++)
            e.linkAttribute(createAttributeNode(nonNull(r.getAttributePrefix(i)),
                r.getAttributeLocalName(i), nonNull(r.getAttributeNamespace(i)),
                r.getAttributeValue(i)));
          current.link(e, null);
          current = e;
          depth++;
          break;
        }
        case XMLStreamReader.END_ELEMENT:
          if (depth == 0)
            return;
          current = current.parent;
          depth--;
          break;
        case XMLStreamReader.CHARACTERS:
        case XMLStreamReader.CDATA:
        case XMLStreamReader.SPACE:
          // Text directly under the document node, such as whitespace around the root element, is
          // dropped.
          if (current instanceof XdmDocument)
            break;
          // Consecutive text, CDATA and whitespace events add to one text node rather than making
          // siblings.
          if (current.last instanceof XdmText)
            ((XdmText) current.last).value += r.getText();
          else
            current.link(new XdmText(this, r.getText()), null);
          break;
        case XMLStreamReader.COMMENT:
          current.link(new XdmComment(this, r.getText()), null);
          break;
        case XMLStreamReader.END_DOCUMENT:
          return;
        // Processing instructions, DTD and other events make no node.
        default:
          break;
      }
    }
  }

  /**
   * StAX reports a missing prefix or namespace as null; names here always hold "" instead.
   */
  private static String nonNull(String s)
  {
    return s == null ? "" : s;
  }

  // ---------------------------------------------------------------- saving

  /** Writes the document as UTF-8 XML to a file. */
  public void save(String path) throws IOException
  {
    OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(path)));
    try
    {
      save(out);
    }
    finally
    {
      // Closing the buffered stream flushes it and closes the file.
      out.close();
    }
  }

  /** Writes the document as UTF-8 XML to a stream, which is left open. */
  public void save(OutputStream out) throws IOException
  {
    Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    new XmlWriter(w).writeDocument(this, "UTF-8");
    // Flushed but not closed, so the caller's stream stays open.
    w.flush();
  }

  /** The whole document as XML text, with its declaration. */
  @Override
  public String getOuterXml() throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    save(bytes);
    // Decoded as UTF-8, the encoding that save writes and declares.
    return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
  }
}
