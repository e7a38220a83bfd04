/*
 * Builds a W3C DOM copy of a tree so a Saxon configuration can read it through its DOM wrapper,
 * and translates nodes in both directions. The constructor copies the tree recursively, and map
 * records each tree node and its DOM node in an identity map, also tagging the DOM node with user
 * data. wrap finds or builds a mirror for a node's root and looks up the DOM node, while unwrap
 * reads the user data back from an engine node. A document's mirror is cached on the document
 * under its lock and rebuilt whenever its modCount or the configuration changes.
 */
package system.qizx.xdm;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.saxon.Configuration;
import net.sf.saxon.dom.DocumentWrapper;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.wrapper.VirtualNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The view of a tree that the query engine reads: a W3C DOM copy of the tree, wrapped by the
 * engine's DOM support, with each DOM node pointing back to its tree node. A document keeps its
 * view until the tree changes.
 */
public final class SaxonMirror
{
  /**
   * User-data key under which each DOM node stores its tree node; unwrap depends on it.
   */
  private static final String KEY = "system.qizx.xdm";

  private final DocumentWrapper wrapper;

  /**
   * Identity map, so distinct tree nodes that compare equal still get their own DOM nodes.
   */
  private final Map<XdmNode, org.w3c.dom.Node> toDom = new IdentityHashMap<XdmNode, org.w3c.dom.Node>();

  private SaxonMirror(XdmNode root, Configuration config)
  {
    Document dom;
    try
    {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      dom = f.newDocumentBuilder().newDocument();
    }
    catch (ParserConfigurationException e)
    {
      throw new IllegalStateException(e);
    }
    org.w3c.dom.Node top = dom;
    // A document root maps to a fragment holding its top-level children, so the fragment stands
    // for the document itself.
    if (root instanceof XdmDocument)
    {
      top = dom.createDocumentFragment();
      map(root, top);
      for (XdmNode n = root.first; n != null; n = n.next)
        top.appendChild(copy(n, dom));
    }
    else
      dom.appendChild(copy(root, dom));
    String base = root.getBaseURI();
    wrapper = new DocumentWrapper(top, base == null ? "" : base, config);
  }

  private void map(XdmNode node, org.w3c.dom.Node dom)
  {
    toDom.put(node, dom);
    // A null handler means the link is not passed on when the DOM node is cloned or imported.
    dom.setUserData(KEY, node, null);
  }

  private org.w3c.dom.Node copy(XdmNode node, Document dom)
  {
    org.w3c.dom.Node result;
    if (node instanceof XdmText)
      result = dom.createTextNode(((XdmText) node).value);
    else if (node instanceof XdmComment)
      result = dom.createComment(((XdmComment) node).value);
    else
    {
      // Any node that is not text or a comment must be an element here, or the cast fails.
      XdmElement e = (XdmElement) node;
      String ns = e.name.getNamespaceURI();
      String prefix = e.name.getPrefix();
      Element el = dom.createElementNS(ns.length() == 0 ? null : ns,
          prefix.length() == 0 || ns.length() == 0 ? e.name.getLocalPart() : prefix + ":"
              + e.name.getLocalPart());
      for (XdmNSAttribute a = e.firstNS; a != null; a = (XdmNSAttribute) a.next)
      {
        String p = a.getDeclaredPrefix();
        el.setAttributeNS(XdmElement.XMLNS_NS, p.length() == 0 ? "xmlns" : "xmlns:" + p, a.value);
        // Namespace attribute nodes are found by local name: "xmlns" for the default declaration,
        // otherwise the prefix.
        map(a, el.getAttributeNodeNS(XdmElement.XMLNS_NS, p.length() == 0 ? "xmlns" : p));
      }
      String declared = e.getNamespaceOfPrefix(prefix);
      // Adds a declaration when the prefix is not bound to the element's namespace, e.g. a:item in
      // urn:x with no xmlns:a gets xmlns:a="urn:x".
      if (ns.length() > 0 && !ns.equals(declared))
        el.setAttributeNS(XdmElement.XMLNS_NS, prefix.length() == 0 ? "xmlns" : "xmlns:"
            + prefix, ns);
      for (XdmAttribute a = e.firstAttr; a != null; a = (XdmAttribute) a.next)
      {
        String ans = a.name.getNamespaceURI();
        String ap = a.name.getPrefix();
        // A namespaced attribute with no prefix is written as ns0, but the lookup below uses only
        // its namespace and local name.
        if (ans.length() > 0 && ap.length() == 0)
          ap = "ns0";
        el.setAttributeNS(ans.length() == 0 ? null : ans,
            ans.length() == 0 ? a.name.getLocalPart() : ap + ":" + a.name.getLocalPart(), a.value);
        map(a, el.getAttributeNodeNS(ans.length() == 0 ? null : ans, a.name.getLocalPart()));
      }
      for (XdmNode c = e.first; c != null; c = c.next)
        el.appendChild(copy(c, dom));
      result = el;
    }
    map(node, result);
    return result;
  }

  /** The engine's node for a tree node, through the view of the tree it belongs to. */
  public static NodeInfo wrap(XdmNode node, Configuration config)
  {
    XdmNode root = node.getRoot();
    SaxonMirror m;
    if (root instanceof XdmDocument)
    {
      XdmDocument doc = (XdmDocument) root;
      synchronized (doc)
      {
        // A mirror is rebuilt when none exists, the tree changed since it was built, or it belongs
        // to another configuration.
        if (!(doc.mirror instanceof SaxonMirror) || doc.mirrorModCount != doc.modCount
            || ((SaxonMirror) doc.mirror).wrapper.getConfiguration() != config)
        {
          doc.mirror = new SaxonMirror(doc, config);
          doc.mirrorModCount = doc.modCount;
        }
        m = (SaxonMirror) doc.mirror;
      }
    }
    else
      m = new SaxonMirror(root, config);
    org.w3c.dom.Node dom = m.toDom.get(node);
    if (dom == null)
      throw new IllegalArgumentException("node is not part of its tree: " + node.getNodeType());
    // The fragment that stands for a document is answered with the wrapper's root node.
    if (dom instanceof org.w3c.dom.DocumentFragment)
      return m.wrapper.getRootNode();
    return m.wrapper.wrap(dom);
  }

  /** The tree node an engine node stands for, or null when it is not a view of a tree node. */
  public static XdmNode unwrap(NodeInfo node)
  {
    if (node instanceof VirtualNode)
    {
      Object real = ((VirtualNode) node).getRealNode();
      if (real instanceof org.w3c.dom.Node)
      {
        Object o = ((org.w3c.dom.Node) real).getUserData(KEY);
        return o instanceof XdmNode ? (XdmNode) o : null;
      }
    }
    return null;
  }
}
