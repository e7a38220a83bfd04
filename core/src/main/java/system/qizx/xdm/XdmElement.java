/*
 * Element node of an in-memory XML tree, holding attributes and namespace declarations in two
 * doubly linked lists of their own, apart from the children list inherited from XdmNode. String
 * names like "p:local" are resolved through getNamespaceOfPrefix, which walks up the parent chain,
 * checking explicit declarations and each element's own name. Mutators relink nodes and then call
 * changed(). setInnerXml parses a fragment inside a wrapper that re-declares every in-scope
 * binding, then moves the parsed nodes here. writeContentTo serializes children recursively to a
 * StAX writer, adding declarations only where the writer's context lacks them.
 */
package system.qizx.xdm;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import system.qizx.api.DataModelException;
import system.qizx.api.IXdmSchemaInfo;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.api.XdmNodeType;
import system.qizx.util.NamespaceContext;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaElement;
import system.xml.schema.XmlSchemaSet;
import system.xml.schema.XmlTypeCode;

/**
 * Element node: a name, attributes, namespace declarations and children. Subclasses (typed
 * nodes) are made by {@link XdmDocument#createElement(String, String, String)}.
 */
public class XdmElement extends XdmNode
{
  private static final long serialVersionUID = 1L;

  /**
   * Names in this namespace are routed by setAttribute and removeAttributeNode to namespace
   * declarations, never stored as attributes.
   */
  static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

  /**
   * Bound to the prefix "xml" without any declaration; both prefix lookups answer for it directly.
   */
  static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

  /**
   * Null for the document node built by the no-argument constructor, which is why scope walks skip
   * XdmDocument or test for null.
   */
  protected QName name;

  /**
   * Attribute list in insertion order, since linkAttribute always appends at the tail.
   */
  XdmAttribute firstAttr;

  XdmAttribute lastAttr;

  /**
   * Declaration list; addNamespace and declareNamespace keep at most one entry per prefix by
   * replacing the old one.
   */
  XdmNSAttribute firstNS;

  XdmNSAttribute lastNS;

  public XdmElement(String prefix, String localName, String namespaceURI,
      XdmDocument ownerDocument)
  {
    super(ownerDocument);
    // XQName takes namespace, local name, prefix, an order unlike this constructor's parameters.
    this.name = new XQName(namespaceURI, localName, prefix);
  }

  /** For the document node, which has no name. */
  XdmElement()
  {
    super(null);
  }

  @Override
  public int getNodeNature()
  {
    return Node.ELEMENT;
  }

  @Override
  public XdmNodeType getNodeType()
  {
    return XdmNodeType.Element;
  }

  @Override
  public boolean isElement()
  {
    return true;
  }

  @Override
  public QName getNodeName()
  {
    return name;
  }

  public QName getQName()
  {
    return name;
  }

  // ---------------------------------------------------------------- attributes

  @Override
  public XdmAttribute getAttribute(QName attrName) throws DataModelException
  {
    // Matching uses namespace URI and local name only; the QName's prefix plays no part.
    return findAttribute(attrName.getNamespaceURI(), attrName.getLocalPart());
  }

  XdmAttribute findAttribute(String ns, String local)
  {
    // A null namespace means no namespace, matched against the empty URI of unqualified
    // attributes.
    if (ns == null)
      ns = "";
    for (XdmAttribute a = firstAttr; a != null; a = (XdmAttribute) a.next)
      if (a.name.getLocalPart().equals(local) && a.name.getNamespaceURI().equals(ns))
        return a;
    return null;
  }

  /** Attribute named prefix:local (prefix resolved in scope) or local in no namespace. */
  XdmAttribute findAttribute(String qualifiedName)
  {
    // Example: "a:id" gives p = 1, and "a" is resolved on this element or its ancestors; an
    // unbound prefix yields null, not a no-namespace match. "id" is looked up in no namespace, not
    // the default one.
    int p = qualifiedName.indexOf(':');
    if (p < 0)
      return findAttribute("", qualifiedName);
    String ns = getNamespaceOfPrefix(qualifiedName.substring(0, p));
    return ns == null ? null : findAttribute(ns, qualifiedName.substring(p + 1));
  }

  /** Value of the attribute named local (or prefix:local), or null when it is absent. */
  public String getAttributeValue(String attrName)
  {
    if (attrName == null)
      return null;
    XdmAttribute a = findAttribute(attrName);
    return a == null ? null : a.getValue();
  }

  /** Value of the attribute of a local name in a namespace, or null. */
  public String getAttributeValue(String localName, String namespaceURI)
  {
    XdmAttribute a = findAttribute(namespaceURI, localName);
    return a == null ? null : a.getValue();
  }

  public String getAttributeValue(QName attrName)
  {
    if (attrName == null)
      return null;
    XdmAttribute a = findAttribute(attrName.getNamespaceURI(), attrName.getLocalPart());
    return a == null ? null : a.getValue();
  }

  /**
   * Sets an attribute named local (or prefix:local) to a value; a null value removes it. The
   * names xmlns and xmlns:p declare a namespace.
   */
  public void setAttribute(String attrName, String value)
  {
    int p = attrName.indexOf(':');
    // Example: "xmlns:a" gives p = 5 and prefix "a"; p > 0 rules out a name starting with a colon.
    if ("xmlns".equals(attrName) || (p > 0 && "xmlns".equals(attrName.substring(0, p))))
    {
      String prefix = p < 0 ? "" : attrName.substring(p + 1);
      if (value == null)
        removeNamespace(prefix);
      else
        declareNamespace(prefix, value);
      return;
    }
    if (p < 0)
      putAttribute("", attrName, "", value);
    else
    {
      String prefix = attrName.substring(0, p);
      String ns = getNamespaceOfPrefix(prefix);
      // An unbound prefix stores the attribute in no namespace with no prefix, so "q:x" with q
      // unbound becomes plain "x".
      putAttribute(ns == null ? "" : ns, attrName.substring(p + 1), ns == null ? "" : prefix,
          value);
    }
  }

  public void setAttribute(QName attrName, String value)
  {
    String ns = attrName.getNamespaceURI();
    putAttribute(ns, attrName.getLocalPart(), prefixForAttribute(ns, attrName.getPrefix()),
        value);
  }

  /** Sets the attribute of a local name in a namespace. */
  public void setAttribute(String localName, String namespaceURI, String value)
  {
    String ns = namespaceURI == null ? "" : namespaceURI;
    if (XMLNS_NS.equals(ns))
    {
      // Rewritten to its string form so the xmlns handling above applies; localName "xmlns" means
      // the default declaration.
      setAttribute("xmlns".equals(localName) ? "xmlns" : "xmlns:" + localName, value);
      return;
    }
    // With no wanted prefix, prefixForAttribute picks "xml", an in-scope prefix, or "".
    putAttribute(ns, localName, prefixForAttribute(ns, null), value);
  }

  /**
   * An empty namespace always gets "", an explicit prefix is kept, and otherwise a prefix in scope
   * is reused; "" for a namespaced attribute leaves writeTo to invent ns0, ns1 and so on.
   */
  private String prefixForAttribute(String ns, String wanted)
  {
    if (ns == null || ns.length() == 0)
      return "";
    if (wanted != null && wanted.length() > 0)
      return wanted;
    if (XML_NS.equals(ns))
      return "xml";
    String p = getPrefixOfNamespace(ns);
    return p == null ? "" : p;
  }

  /**
   * Single write path: a null value removes, an existing attribute keeps its node and prefix and
   * only gets the new value, and the prefix is used only on creation. changed() runs even when
   * removing an absent attribute.
   */
  void putAttribute(String ns, String local, String prefix, String value)
  {
    XdmAttribute a = findAttribute(ns, local);
    if (value == null)
    {
      if (a != null)
        unlinkAttribute(a);
      changed();
      return;
    }
    if (a != null)
      a.value = value;
    else
    {
      // A detached element has no owner document, so it builds a plain XdmAttribute with none.
      a = ownerDocument != null ? ownerDocument.createAttributeNode(prefix, local, ns, value)
          : new XdmAttribute(prefix, local, ns, value, null);
      linkAttribute(a);
    }
    changed();
  }

  void linkAttribute(XdmAttribute a)
  {
    // Appends at the tail; the caller must first detach a from any list, since its old neighbours
    // are not updated here.
    a.parent = this;
    a.previous = lastAttr;
    a.next = null;
    if (lastAttr != null)
      lastAttr.next = a;
    else
      firstAttr = a;
    lastAttr = a;
  }

  void unlinkAttribute(XdmAttribute a)
  {
    // Repairs neighbours or head and tail, then clears a's links so it can be relinked elsewhere.
    if (a.previous != null)
      a.previous.next = a.next;
    else
      firstAttr = (XdmAttribute) a.next;
    if (a.next != null)
      a.next.previous = a.previous;
    else
      lastAttr = (XdmAttribute) a.previous;
    a.parent = null;
    a.previous = null;
    a.next = null;
  }

  /** Removes the attribute named local or prefix:local; xmlns:p removes a declaration. */
  public void removeAttributeNode(String attrName)
  {
    if (attrName == null)
      return;
    if ("xmlns".equals(attrName))
    {
      removeNamespace("");
      return;
    }
    // substring(6) drops the six characters of "xmlns:".
    if (attrName.startsWith("xmlns:"))
    {
      removeNamespace(attrName.substring(6));
      return;
    }
    // Resolved like findAttribute(String): an unbound prefix removes nothing.
    XdmAttribute a = findAttribute(attrName);
    if (a != null)
    {
      unlinkAttribute(a);
      changed();
    }
  }

  public void removeAttributeNode(QName attrName)
  {
    XdmAttribute a = findAttribute(attrName.getNamespaceURI(), attrName.getLocalPart());
    if (a != null)
    {
      unlinkAttribute(a);
      changed();
    }
  }

  /** Removes the attribute of a local name in a namespace; in the xmlns namespace, a declaration. */
  public void removeAttributeNode(String localName, String namespaceURI)
  {
    if (XMLNS_NS.equals(namespaceURI))
    {
      // localName "xmlns" stands for the default namespace declaration.
      removeNamespace("xmlns".equals(localName) ? "" : localName);
      return;
    }
    XdmAttribute a = findAttribute(namespaceURI, localName);
    if (a != null)
    {
      unlinkAttribute(a);
      changed();
    }
  }

  @Override
  public Node[] getAttributes() throws DataModelException
  {
    // Namespace declarations sit in the firstNS list and are not returned here.
    List<Node> list = new ArrayList<Node>();
    for (XdmAttribute a = firstAttr; a != null; a = (XdmAttribute) a.next)
      list.add(a);
    return list.toArray(new Node[list.size()]);
  }

  @Override
  void adopt(XdmDocument doc)
  {
    super.adopt(doc);
    // The attribute and declaration lists are separate from the children, so their owner is reset
    // here too.
    for (XdmNode a = firstAttr; a != null; a = a.next)
      a.ownerDocument = doc;
    for (XdmNode a = firstNS; a != null; a = a.next)
      a.ownerDocument = doc;
  }

  // ---------------------------------------------------------------- namespaces

  /** First namespace declaration of this element; the others follow as its siblings. */
  public XdmNSAttribute getFirstNS()
  {
    return firstNS;
  }

  /** Adds (or replaces) the declaration of the node's prefix. */
  public void addNamespace(XdmNSAttribute ns)
  {
    String prefix = ns.getDeclaredPrefix();
    XdmNSAttribute old = findNamespace(prefix);
    // Unlinking the old declaration first means that if ns is that same node, its parent is null
    // by the next test and it is only re-appended.
    if (old != null)
      unlinkNamespace(old);
    if (ns.parent != null)
      ns.parent.unlinkNamespace(ns);
    linkNamespace(ns);
    changed();
  }

  /** Declares prefix ("" for the default namespace) as uri on this element. */
  public void declareNamespace(String prefix, String uri)
  {
    if (prefix == null)
      prefix = "";
    XdmNSAttribute old = findNamespace(prefix);
    if (old != null)
      old.value = uri;
    else
      linkNamespace(new XdmNSAttribute(prefix, uri, ownerDocument));
    changed();
  }

  /** Removes the declaration of a prefix made on this element. */
  public void removeNamespace(String prefix)
  {
    XdmNSAttribute old = findNamespace(prefix == null ? "" : prefix);
    if (old != null)
    {
      unlinkNamespace(old);
      changed();
    }
  }

  XdmNSAttribute findNamespace(String prefix)
  {
    // Uses equals on the given prefix, so callers must pass "" rather than null; the public
    // methods do.
    for (XdmNSAttribute a = firstNS; a != null; a = (XdmNSAttribute) a.next)
      if (a.getDeclaredPrefix().equals(prefix))
        return a;
    return null;
  }

  void linkNamespace(XdmNSAttribute a)
  {
    a.parent = this;
    a.previous = lastNS;
    a.next = null;
    if (lastNS != null)
      lastNS.next = a;
    else
      firstNS = a;
    lastNS = a;
  }

  void unlinkNamespace(XdmNSAttribute a)
  {
    if (a.previous != null)
      a.previous.next = a.next;
    else
      firstNS = (XdmNSAttribute) a.next;
    if (a.next != null)
      a.next.previous = a.previous;
    else
      lastNS = (XdmNSAttribute) a.previous;
    a.parent = null;
    a.previous = null;
    a.next = null;
  }

  /** Namespace bound to a prefix ("" for the default) in scope here, or null. */
  public String getNamespaceOfPrefix(String prefix)
  {
    if (prefix == null)
      prefix = "";
    // The reserved prefixes are answered before any lookup and cannot be rebound.
    if ("xml".equals(prefix))
      return XML_NS;
    if ("xmlns".equals(prefix))
      return XMLNS_NS;
    // Walks this element and its element ancestors; the document node is an XdmElement, so its
    // declarations are searched as well.
    for (XdmNode n = this; n instanceof XdmElement; n = n.parent)
    {
      XdmElement e = (XdmElement) n;
      XdmNSAttribute d = e.findNamespace(prefix);
      if (d != null)
        return d.getValue();
      // An element's own name binds its prefix implicitly; the explicit declarations of the same
      // element are checked first and win. An unprefixed element in no namespace does not count,
      // so the walk continues upward.
      if (e.name != null && e.name.getPrefix().equals(prefix) && !(e instanceof XdmDocument)
          && (prefix.length() > 0 || e.name.getNamespaceURI().length() > 0))
        return e.name.getNamespaceURI();
    }
    // An unbound default prefix means no namespace, ""; any other unbound prefix gives null.
    return prefix.length() == 0 ? "" : null;
  }

  /** A prefix bound to the namespace in scope here ("" for the default), or null. */
  public String getPrefixOfNamespace(String namespaceURI)
  {
    if (namespaceURI == null)
      return null;
    if (XML_NS.equals(namespaceURI))
      return "xml";
    for (XdmNode n = this; n instanceof XdmElement; n = n.parent)
    {
      XdmElement e = (XdmElement) n;
      // The check through getNamespaceOfPrefix on this element skips shadowed bindings: if an
      // ancestor binds p to urn:a but this element rebinds p to urn:b, p is not returned for
      // urn:a.
      for (XdmNSAttribute a = e.firstNS; a != null; a = (XdmNSAttribute) a.next)
        if (namespaceURI.equals(a.getValue())
            && namespaceURI.equals(getNamespaceOfPrefix(a.getDeclaredPrefix())))
          return a.getDeclaredPrefix();
      // The element's own name counts as a binding, under the same shadowing check.
      if (!(e instanceof XdmDocument) && namespaceURI.equals(e.name.getNamespaceURI())
          && namespaceURI.equals(getNamespaceOfPrefix(e.name.getPrefix())))
        return e.name.getPrefix();
    }
    return null;
  }

  /** Same as {@link #getPrefixOfNamespace(String)}. */
  public String getNamespacePrefix(String namespaceURI)
  {
    return getPrefixOfNamespace(namespaceURI);
  }

  /** All prefix to namespace bindings in scope here, the nearest declaration winning. */
  public Map<String, String> getInScopeNamespaces()
  {
    // Collects this element up to the root, then fills the map from the root down so nearer
    // bindings overwrite farther ones.
    List<XdmElement> chain = new ArrayList<XdmElement>();
    for (XdmNode n = this; n instanceof XdmElement; n = n.parent)
      chain.add((XdmElement) n);
    Map<String, String> map = new LinkedHashMap<String, String>();
    for (int i = chain.size() - 1; i >= 0; i--)
    {
      XdmElement e = chain.get(i);
      // The name's binding goes in before the element's declarations, so an explicit declaration
      // on the same element wins.
      if (!(e instanceof XdmDocument) && e.name.getNamespaceURI().length() > 0)
        map.put(e.name.getPrefix(), e.name.getNamespaceURI());
      for (XdmNSAttribute a = e.firstNS; a != null; a = (XdmNSAttribute) a.next)
        map.put(a.getDeclaredPrefix(), a.getValue());
    }
    return map;
  }

  /** Adds the namespace bindings in scope here to a context. */
  public void addNamespacesTo(NamespaceContext context)
  {
    for (Map.Entry<String, String> e : getInScopeNamespaces().entrySet())
      if (e.getValue() != null && e.getValue().length() > 0)
        context.addMapping(e.getKey(), e.getValue());
  }

  // ---------------------------------------------------------------- children

  /** First child element with the given name, or null. */
  public XdmElement element(QName childName)
  {
    for (XdmNode n = first; n != null; n = n.next)
      if (n instanceof XdmElement && !(n instanceof XdmDocument) && childName.equals(n.getNodeName()))
        return (XdmElement) n;
    return null;
  }

  /** Child elements with the given name, in document order. */
  public XdmElement[] getElements(QName childName)
  {
    List<XdmElement> list = new ArrayList<XdmElement>();
    for (XdmNode n = first; n != null; n = n.next)
      if (n instanceof XdmElement && childName.equals(n.getNodeName()))
        list.add((XdmElement) n);
    return list.toArray(new XdmElement[list.size()]);
  }

  /**
   * What the schemas of the owner document declare for this element (a top-level declaration
   * of its name), or null when there are no schemas or no declaration.
   */
  public IXdmSchemaInfo getSchemaInfo()
  {
    final XmlSchemaSet schemas = getSchemas();
    if (schemas == null || name == null)
      return null;
    XmlSchemaElement decl = null;
    // Only top-level declarations are consulted; the first schema for the namespace that declares
    // the name wins.
    for (XmlSchema schema : schemas.getSchemas(name.getNamespaceURI()))
    {
      decl = schema.getElementByName(name);
      if (decl != null)
        break;
    }
    if (decl == null)
      return null;
    final QName typeName = decl.getSchemaTypeName();
    return new IXdmSchemaInfo()
    {
      @Override
      public DataType getDataType()
      {
        // A declaration without a type name gives no data type.
        if (typeName == null)
          return null;
        return new DataType()
        {
          @Override
          public XmlTypeCode getTypeCode()
          {
            // The type code is looked up on each call rather than cached.
            return schemas.getTypeCode(typeName);
          }
        };
      }
    };
  }

  /** Child elements in document order. */
  public XdmElement[] elements()
  {
    List<XdmElement> list = new ArrayList<XdmElement>();
    for (XdmNode n = first; n != null; n = n.next)
      if (n instanceof XdmElement)
        list.add((XdmElement) n);
    return list.toArray(new XdmElement[list.size()]);
  }

  /** True when the node is this element or one of its descendants. */
  public boolean contains(XdmNode node)
  {
    // Climbs parent links from node, so it is true for this element itself and for its attributes,
    // whose parent is this element; a null node gives false.
    for (XdmNode n = node; n != null; n = n.parent)
      if (n == this)
        return true;
    return false;
  }

  public NodeSequenceBase getChildren()
  {
    // false limits the sequence to children; getDescendants passes true.
    return new NodeSequenceBase(this, false, null);
  }

  public NodeSequenceBase getChildren(NodeFilter filter)
  {
    return new NodeSequenceBase(this, false, filter);
  }

  public NodeSequenceBase getDescendants(NodeFilter filter)
  {
    return new NodeSequenceBase(this, true, filter);
  }

  // ---------------------------------------------------------------- markup

  /** Replaces the content of this element by parsed markup; prefixes in scope here apply. */
  public void setInnerXml(String xml) throws IOException
  {
    // Example: scope {a → urn:a} gives <wrapper xmlns:a="urn:a">…</wrapper>, so prefixes in the
    // fragment resolve as they would here. A null xml leaves the element empty.
    StringBuilder sb = new StringBuilder("<wrapper");
    Map<String, String> scope = getInScopeNamespaces();
    for (Map.Entry<String, String> e : scope.entrySet())
    {
      sb.append(e.getKey().length() == 0 ? " xmlns" : " xmlns:" + e.getKey()).append("=\"");
      XmlWriter.escape(sb, e.getValue(), true);
      sb.append('"');
    }
    sb.append('>').append(xml == null ? "" : xml).append("</wrapper>");
    // A detached element parses into a fresh document.
    XdmDocument doc = ownerDocument != null ? ownerDocument : new XdmDocument();
    XdmElement holder = new XdmElement("", "wrapper", "", doc);
    try
    {
      XMLStreamReader reader = XdmDocument.inputFactory().createXMLStreamReader(
          new StringReader(sb.toString()));
      try
      {
        // Positions the reader on the wrapper's start tag before readContent fills holder.
        while (reader.hasNext() && reader.next() != XMLStreamReader.START_ELEMENT)
          ;
        doc.readContent(reader, holder);
      }
      finally
      {
        reader.close();
      }
    }
    catch (XMLStreamException e)
    {
      // Parsing happens before clearChildren, so a malformed fragment throws here and leaves the
      // current content untouched.
      throw new IOException(e.getMessage(), e);
    }
    // Declarations copied from the scope are dropped from the parsed nodes again.
    clearChildren();
    // Each parsed node is detached from holder and appended here; holder's list is emptied so it
    // keeps no reference to them.
    XdmNode n = holder.first;
    holder.first = null;
    holder.last = null;
    while (n != null)
    {
      XdmNode nx = n.next;
      n.parent = null;
      n.previous = null;
      n.next = null;
      if (n instanceof XdmElement)
        ((XdmElement) n).dropInheritedDeclarations(scope);
      link(n, null);
      n = nx;
    }
    changed();
  }

  void dropInheritedDeclarations(Map<String, String> scope)
  {
    // Only declarations equal to an in-scope binding are dropped; one that rebinds a prefix stays.
    // Example: scope a → urn:a; xmlns:a="urn:a" is removed, xmlns:a="urn:x" kept. Only top-level
    // parsed elements are checked.
    XdmNSAttribute a = firstNS;
    while (a != null)
    {
      XdmNSAttribute nx = (XdmNSAttribute) a.next;
      if (a.getValue().equals(scope.get(a.getDeclaredPrefix())))
        unlinkNamespace(a);
      a = nx;
    }
  }

  /** Writes the children of this element to a stream writer. */
  public void writeContentTo(XMLStreamWriter writer) throws XMLStreamException
  {
    // Writes children only, not this element's own start and end tags.
    for (XdmNode n = first; n != null; n = n.next)
      writeTo(n, writer);
  }

  private static void writeTo(XdmNode n, XMLStreamWriter w) throws XMLStreamException
  {
    // Node kinds other than text, comment and element write nothing.
    if (n instanceof XdmText)
      w.writeCharacters(((XdmText) n).getValue());
    else if (n instanceof XdmComment)
      w.writeComment(((XdmComment) n).getValue());
    else if (n instanceof XdmElement)
    {
      XdmElement e = (XdmElement) n;
      String prefix = e.name.getPrefix();
      String ns = e.name.getNamespaceURI();
      w.writeStartElement(prefix, e.name.getLocalPart(), ns);
      // Tracks the prefixes declared on this start tag, so generated attribute prefixes avoid
      // them.
      Map<String, String> written = new HashMap<String, String>();
      for (XdmNSAttribute a = e.firstNS; a != null; a = (XdmNSAttribute) a.next)
      {
        String p = a.getDeclaredPrefix();
        if (p.length() == 0)
          w.writeDefaultNamespace(a.getValue());
        else
          w.writeNamespace(p, a.getValue());
        written.put(p, a.getValue());
      }
      // The element's own binding is written only when its declarations and the writer's context
      // both lack it; a null from the context counts as "".
      if (!written.containsKey(prefix) && !ns.equals(nullToEmpty(
          w.getNamespaceContext().getNamespaceURI(prefix))))
      {
        if (prefix.length() == 0)
          w.writeDefaultNamespace(ns);
        else
          w.writeNamespace(prefix, ns);
        written.put(prefix, ns);
      }
      for (XdmAttribute a = e.firstAttr; a != null; a = (XdmAttribute) a.next)
      {
        String ans = a.name.getNamespaceURI();
        if (ans.length() == 0)
          w.writeAttribute(a.name.getLocalPart(), a.getValue());
        else
        {
          // An unprefixed attribute in a namespace gets ns0, or the next nsK not already declared
          // on this tag for another namespace. Example: ns0 written for urn:x and the attribute in
          // urn:y gives ns1.
          String ap = a.name.getPrefix().length() > 0 ? a.name.getPrefix() : "ns0";
          for (int k = 1; a.name.getPrefix().length() == 0 && written.containsKey(ap)
              && !ans.equals(written.get(ap)); k++)
            ap = "ns" + k;
          // Declared unless it is already on this tag, already in the writer's scope, or the
          // reserved xml prefix.
          if (!written.containsKey(ap) && !ans.equals(nullToEmpty(
              w.getNamespaceContext().getNamespaceURI(ap))) && !"xml".equals(ap))
          {
            w.writeNamespace(ap, ans);
            written.put(ap, ans);
          }
          w.writeAttribute(ap, ans, a.name.getLocalPart(), a.getValue());
        }
      }
      // Recursion depth follows the depth of the tree.
      for (XdmNode c = e.first; c != null; c = c.next)
        writeTo(c, w);
      w.writeEndElement();
    }
  }

  private static String nullToEmpty(String s)
  {
    return s == null ? "" : s;
  }
}
