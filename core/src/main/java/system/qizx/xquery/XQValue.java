/*
 * Holds one shared empty sequence whose addItem throws, so no caller can fill it; the class itself
 * has no instances.
 */
package system.qizx.xquery;

import system.qizx.api.Item;

/**
 * Values shared by queries.
 */
public final class XQValue
{
  /** The empty sequence. */
  public static final Item empty = new ResultSequence()
  {
    @Override
    public void addItem(Item item)
    {
      throw new UnsupportedOperationException("the empty sequence cannot be changed");
    }
  };

  private XQValue()
  {
  }
}
