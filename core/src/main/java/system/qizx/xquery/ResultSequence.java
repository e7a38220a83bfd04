/*
 * A list of items with a cursor over it. The position is -1 before the first item and equals the
 * size after the last. The item accessors read the item under the cursor.
 */
package system.qizx.xquery;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import system.qizx.api.EvaluationException;
import system.qizx.api.Item;
import system.qizx.api.ItemSequence;
import system.qizx.api.Node;

/**
 * Item sequence held in memory: results of an evaluation, or items collected to be bound to a
 * variable.
 */
public class ResultSequence implements ItemSequence
{
  private final List<Item> items = new ArrayList<Item>();

  /**
   * Range -1..size; every method that moves it keeps it inside this range.
   */
  private int position = -1;

  public ResultSequence()
  {
  }

  public ResultSequence(Item item)
  {
    addItem(item);
  }

  /** Appends an item; the items of an item sequence are appended one by one. */
  public void addItem(Item item)
  {
    if (item == null)
      return;
    // A nested sequence is flattened: its items are copied in and its cursor is ignored. Null
    // items are dropped.
    if (item instanceof ResultSequence)
      items.addAll(((ResultSequence) item).items);
    else
      items.add(item);
  }

  /** Puts the cursor back before the first item. */
  public void reset()
  {
    position = -1;
  }

  /** All items, whatever the cursor. */
  public List<Item> getItems()
  {
    return Collections.unmodifiableList(items);
  }

  @Override
  public boolean moveToNextItem()
  {
    // The position stops at size, so calls after the end keep returning false and never run past
    // the list.
    if (position < items.size())
      position++;
    return position < items.size();
  }

  @Override
  public Item getCurrentItem()
  {
    return position >= 0 && position < items.size() ? items.get(position) : null;
  }

  @Override
  public void moveTo(long pos)
  {
    // Positions are 1-based and clamped: with 3 items, moveTo(1) gives index 0, moveTo(0) gives
    // -1, and moveTo(10) gives 3, where there is no current item.
    position = (int) Math.max(-1, Math.min(items.size(), pos - 1));
  }

  @Override
  public int countItems()
  {
    return items.size();
  }

  @Override
  public boolean isNode()
  {
    Item item = getCurrentItem();
    return item != null && item.isNode();
  }

  @Override
  public Node getNode()
  {
    Item item = getCurrentItem();
    return item == null ? null : item.getNode();
  }

  @Override
  public String getString() throws EvaluationException
  {
    Item item = getCurrentItem();
    return item == null ? null : item.getString();
  }

  @Override
  public BigDecimal getDecimal() throws EvaluationException
  {
    Item item = getCurrentItem();
    // Unlike getString, which returns null, a missing item is an error here.
    if (item == null)
      throw new EvaluationException("no current item");
    return item.getDecimal();
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder("(");
    for (int i = 0; i < items.size(); i++)
    {
      if (i > 0)
        sb.append(", ");
      Item it = items.get(i);
      try
      {
        // Nodes are shown by name and values by string; an item that fails shows as '?'.
        sb.append(it.isNode() ? it.getNode().getNodeName() : it.getString());
      }
      catch (Exception e)
      {
        sb.append('?');
      }
    }
    return sb.append(')').toString();
  }
}
