package system.qizx.xdm;

import system.qizx.api.Node;
import system.qizx.api.QName;

/**
 * Test applied to the nodes of {@link XdmElement#getChildren(NodeFilter)} and
 * {@link XdmElement#getDescendants(NodeFilter)}.
 */
public interface NodeFilter
{
  /** Node nature the filter can accept, or 0 for any. */
  int getNodeKind();

  /** Decides on the node itself. */
  boolean accepts(Node node);

  /** Decides from the nature and name alone. */
  boolean accepts(int nodeKind, QName name);

  /** True when {@link #accepts(Node)} needs the node. */
  boolean needsNode();

  /** True when {@link #accepts(int, QName)} is enough to decide. */
  boolean staticallyCheckable();
}
