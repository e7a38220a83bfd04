package system.qizx.xdm;

import system.qizx.api.EvaluationException;
import system.qizx.api.Node;

/**
 * Cursor over the children or the descendants (document order) of a node that a filter
 * accepts. Call {@link #next()} before reading each node.
 */
public class NodeSequenceBase
{
  private final XdmNode root;

  private final boolean descendants;

  private final NodeFilter filter;

  private XdmNode current;

  /**
   * Tells before-first from past-end, since current is null in both.
   */
  private boolean started;

  public NodeSequenceBase(XdmNode root, boolean descendants, NodeFilter filter)
  {
    this.root = root;
    this.descendants = descendants;
    this.filter = filter;
  }

  /** Moves to the next accepted node; false at the end. */
  public boolean next() throws EvaluationException
  {
    // The first call starts at the root's first child; the root itself is never returned.
    XdmNode n = started ? step(current) : root.first;
    started = true;
    while (n != null && !accepts(n))
      n = step(n);
    current = n;
    return n != null;
  }

  private XdmNode step(XdmNode n)
  {
    if (n == null)
      return null;
    // In children mode, only siblings are visited.
    if (!descendants)
      return n.next;
    if (n.first != null)
      return n.first;
    // Climbs until an ancestor has a next sibling, stopping at the root so the walk stays inside
    // the subtree.
    while (n != null && n != root)
    {
      if (n.next != null)
        return n.next;
      n = n.parent;
    }
    return null;
  }

  private boolean accepts(XdmNode n)
  {
    if (filter == null)
      return true;
    // Such filters decide from kind and name alone, without touching the node.
    if (filter.staticallyCheckable())
      return filter.accepts(n.getNodeNature(), n.getNodeName());
    return filter.accepts(n);
  }

  public boolean isNode()
  {
    return current != null;
  }

  public Node getNode()
  {
    return current;
  }
}
