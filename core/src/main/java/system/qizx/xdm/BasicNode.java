package system.qizx.xdm;

import java.io.Serializable;

import system.qizx.api.Node;

/**
 * Root of the node classes of the tree: the few navigation members every node answers without
 * raising a data-model error.
 */
public abstract class BasicNode implements Node, Serializable
{
  private static final long serialVersionUID = 1L;

  /** First child node, or null. */
  public abstract BasicNode firstChild();

  /** Next sibling node, or null. */
  public abstract BasicNode nextSibling();

  @Override
  public abstract boolean isElement();

  @Override
  public abstract String getLocalName();
}
