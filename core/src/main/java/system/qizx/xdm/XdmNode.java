package system.qizx.xdm;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;

import system.qizx.api.CompilationException;
import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.api.ItemSequence;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.api.XdmNodeType;
import system.qizx.util.NamespaceContext;
import system.xml.schema.XmlSchemaSet;

/**
 * A node of the in-memory tree. Every node knows its owner document, its parent and its
 * siblings; elements and documents also hold children. Attributes and namespace declarations are
 * kept in their own sibling chains on their element. Changes made through these methods mark
 * the owner document as changed, so queries over it see the current tree.
 */
public abstract class XdmNode extends BasicNode
{
  private static final long serialVersionUID = 1L;

  /**
   * first and last hold the child chain; previous and next link this node among its siblings.
   */
  protected XdmDocument ownerDocument;

  XdmElement parent;

  XdmNode previous;

  XdmNode next;

  XdmNode first;

  XdmNode last;

  protected XdmNode(XdmDocument ownerDocument)
  {
    this.ownerDocument = ownerDocument;
  }

  // ---------------------------------------------------------------- identity

  public XdmDocument getOwnerDocument()
  {
    return ownerDocument;
  }

  @Override
  public abstract int getNodeNature();

  @Override
  public abstract XdmNodeType getNodeType();

  /**
   * Name of an element or attribute (a namespace node is named by its prefix); other nodes have
   * the empty name, so name tests on any node are safe.
   */
  @Override
  public QName getNodeName()
  {
    return QName.Empty;
  }

  @Override
  public String getLocalName()
  {
    QName name = getNodeName();
    return name == null ? null : name.getLocalPart();
  }

  public String getNamespaceURI()
  {
    QName name = getNodeName();
    return name == null ? null : name.getNamespaceURI();
  }

  public String getPrefix()
  {
    QName name = getNodeName();
    return name == null ? null : name.getPrefix();
  }

  /** prefix:local, or the local name when there is no prefix. */
  public String getPrefixedName()
  {
    QName name = getNodeName();
    if (name == null)
      return null;
    String prefix = name.getPrefix();
    return prefix.length() == 0 ? name.getLocalPart() : prefix + ":" + name.getLocalPart();
  }

  @Override
  public boolean isElement()
  {
    return false;
  }

  /** Schemas of the owner document (a document with schemas overrides this), or null. */
  @Override
  public XmlSchemaSet getSchemas()
  {
    // The check on this keeps a document that owns itself from calling its own getSchemas without
    // end.
    return ownerDocument != null && ownerDocument != this ? ownerDocument.getSchemas() : null;
  }

  /** Base URI of the owner document. */
  public String getBaseURI()
  {
    return ownerDocument == null ? null : ownerDocument.getBaseURI();
  }

  // ---------------------------------------------------------------- navigation

  public XdmElement getParent()
  {
    return parent;
  }

  public XdmElement parent()
  {
    return parent;
  }

  public XdmNode getFirstChild()
  {
    return first;
  }

  @Override
  public XdmNode firstChild()
  {
    return first;
  }

  @Override
  public XdmNode getNextSibling()
  {
    return next;
  }

  @Override
  public XdmNode nextSibling()
  {
    return next;
  }

  /** Attribute of this node with the given name; only elements have attributes. */
  public Node getAttribute(QName name) throws DataModelException
  {
    return null;
  }

  /** Attributes of this node (not its namespace declarations); only elements have any. */
  public Node[] getAttributes() throws DataModelException
  {
    return new Node[0];
  }

  /** Root of the tree this node belongs to: its document, or its top element when detached. */
  XdmNode getRoot()
  {
    XdmNode n = this;
    // A detached subtree has no parent above its top node, so that node is returned.
    while (n.parent != null)
      n = n.parent;
    return n;
  }

  // ---------------------------------------------------------------- values

  /** Text content: the concatenated text of all descendants, or the value of a leaf. */
  public String getInnerText()
  {
    if (first == null)
      return "";
    // A single text child is returned as it is, without building a new string.
    if (first == last && first instanceof XdmText)
      return ((XdmText) first).getValue();
    StringBuilder sb = new StringBuilder();
    collectText(sb);
    return sb.toString();
  }

  void collectText(StringBuilder sb)
  {
    for (XdmNode n = first; n != null; n = n.next)
    {
      // Only text and element descendants contribute, so comments add nothing to the text.
      if (n instanceof XdmText)
        sb.append(((XdmText) n).getValue());
      else if (n.isElement())
        n.collectText(sb);
    }
  }

  /** Replaces the content by one text node (no node for null or empty text). */
  public void setInnerText(String text)
  {
    // This throws before anything is removed, so a node that cannot hold children is left
    // unchanged.
    checkContainer();
    clearChildren();
    if (text != null && text.length() > 0)
      link(new XdmText(ownerDocument, text), null);
    changed();
  }

  @Override
  public String getStringValue()
  {
    return getInnerText();
  }

  /** The markup of the children of this node. */
  public String getInnerXml() throws IOException
  {
    StringWriter sw = new StringWriter();
    XmlWriter w = new XmlWriter(sw);
    for (XdmNode n = first; n != null; n = n.next)
      w.writeNode(n, this);
    return sw.toString();
  }

  /** The markup of this node itself. */
  public String getOuterXml() throws IOException
  {
    StringWriter sw = new StringWriter();
    new XmlWriter(sw).writeNode(this, parent);
    return sw.toString();
  }

  // ---------------------------------------------------------------- Item

  @Override
  public boolean isNode()
  {
    return true;
  }

  @Override
  public Node getNode()
  {
    return this;
  }

  @Override
  public String getString()
  {
    return getStringValue();
  }

  @Override
  public BigDecimal getDecimal() throws EvaluationException
  {
    try
    {
      // Surrounding whitespace is ignored: " 12.50 " gives 12.50. Text that is not a number raises
      // EvaluationException carrying that text.
      return new BigDecimal(getStringValue().trim());
    }
    catch (NumberFormatException e)
    {
      throw new EvaluationException("not a decimal: " + getStringValue(), e);
    }
  }

  // ---------------------------------------------------------------- changes

  /** Appends a node as last child, detaching it from where it was; returns the node. */
  public XdmNode appendChild(XdmNode child)
  {
    insertChild(child, null);
    return child;
  }

  /** Inserts a node as first child. */
  public void prependChild(XdmNode child)
  {
    insertChild(child, first);
  }

  /** Inserts newChild just before refChild; appends it when refChild is null. */
  public void insertBefore(XdmNode newChild, XdmNode refChild)
  {
    if (refChild != null && refChild.parent != this)
      throw new IllegalArgumentException("reference node is not a child of this node");
    insertChild(newChild, refChild);
  }

  /** Inserts newChild just after refChild; inserts it first when refChild is null. */
  public void insertAfter(XdmNode newChild, XdmNode refChild)
  {
    if (refChild == null)
    {
      insertChild(newChild, first);
      return;
    }
    if (refChild.parent != this)
      throw new IllegalArgumentException("reference node is not a child of this node");
    // Inserting a node after itself leaves it where it is.
    if (newChild == refChild)
      return;
    // When newChild already follows refChild, it is unlinked before it is linked again, so the
    // node after it becomes the insertion point. For children A,B,C, inserting B after A targets C
    // and the order stays A,B,C.
    insertChild(newChild, refChild.next == newChild ? newChild.next : refChild.next);
  }

  /** Removes a child of this node; a node that is not a child is left alone. */
  public void removeChild(XdmNode child)
  {
    // A null node, a node that is not a child, or an attribute is ignored without an error, since
    // attributes are not in the child chain.
    if (child == null || child.parent != this || child instanceof XdmAttribute)
      return;
    unlink(child);
    changed();
  }

  /** Removes all children of this node. */
  public void removeAll()
  {
    clearChildren();
    changed();
  }

  void insertChild(XdmNode child, XdmNode before)
  {
    checkContainer();
    if (child == null)
      throw new IllegalArgumentException("null child");
    // Attributes live in their own chain, and documents are only ever roots.
    if (child instanceof XdmAttribute || child instanceof XdmDocument)
      throw new IllegalArgumentException("not a child node: " + child.getNodeType());
    // This walks this node and all its ancestors, so a node cannot be put under itself or its own
    // descendant, which would make a cycle of parent links.
    for (XdmNode a = this; a != null; a = a.parent)
      if (a == child)
        throw new IllegalArgumentException("a node cannot contain itself");
    // When the reference is the moved node itself, its successor is used instead, because the node
    // is unlinked before it is linked again.
    if (before == child)
      before = child.next;
    // link expects a detached node, so the node is taken from its old parent first, and that
    // parent's document records the change.
    if (child.parent != null)
    {
      child.parent.changed();
      child.parent.unlink(child);
    }
    // A node from another document takes this node's owner through its whole subtree; a node
    // without an owner leaves the child's owner as it is.
    if (child.ownerDocument != ownerDocument && ownerDocument != null)
      child.adopt(ownerDocument);
    link(child, before);
    changed();
  }

  /** Puts a detached node into the child chain before 'before' (at the end when null). */
  void link(XdmNode child, XdmNode before)
  {
    // Callers in this class run checkContainer first, so this node is an element here.
    child.parent = (XdmElement) this;
    if (before == null)
    {
      child.previous = last;
      child.next = null;
      if (last != null)
        last.next = child;
      else
        first = child;
      last = child;
    }
    else
    {
      // before must already be in this chain; the new node takes its place and before moves after
      // it.
      child.next = before;
      child.previous = before.previous;
      if (before.previous != null)
        before.previous.next = child;
      else
        first = child;
      before.previous = child;
    }
  }

  void unlink(XdmNode child)
  {
    // child must be in this chain. Clearing its links afterwards leaves it detached and ready to
    // be inserted elsewhere.
    if (child.previous != null)
      child.previous.next = child.next;
    else
      first = child.next;
    if (child.next != null)
      child.next.previous = child.previous;
    else
      last = child.previous;
    child.parent = null;
    child.previous = null;
    child.next = null;
  }

  void clearChildren()
  {
    // Each child is detached so it can be reused; nx is saved because n.next is cleared.
    // Grandchildren stay attached to their own parents.
    XdmNode n = first;
    while (n != null)
    {
      XdmNode nx = n.next;
      n.parent = null;
      n.previous = null;
      n.next = null;
      n = nx;
    }
    first = null;
    last = null;
  }

  /** Moves this subtree to another owner document. */
  void adopt(XdmDocument doc)
  {
    // The new owner is set on this node and on every node reached through the child chains.
    ownerDocument = doc;
    for (XdmNode n = first; n != null; n = n.next)
      n.adopt(doc);
  }

  void checkContainer()
  {
    if (!(this instanceof XdmElement))
      throw new UnsupportedOperationException(getNodeType() + " node cannot have children");
  }

  /** Records a change of the tree in its owner document. */
  protected void changed()
  {
    // Nodes without an owner document record nothing.
    if (ownerDocument != null)
      ownerDocument.modCount++;
  }

  // ---------------------------------------------------------------- queries

  /** Evaluates an XPath or XQuery expression with this node as context item. */
  public ItemSequence selectItems(String query) throws CompilationException, EvaluationException
  {
    return selectItems(query, null);
  }

  /**
   * Evaluates an XPath or XQuery expression with this node as context item; prefixes are
   * resolved through the given context, then through the namespaces in scope on this node.
   */
  public ItemSequence selectItems(String query, NamespaceContext context)
      throws CompilationException, EvaluationException
  {
    return system.qizx.xquery.SaxonBridge.select(this, query, context);
  }

  @Override
  public String toString()
  {
    try
    {
      return getOuterXml();
    }
    catch (IOException e)
    {
      // If writing the markup fails, the default string form is used instead.
      return super.toString();
    }
  }
}
