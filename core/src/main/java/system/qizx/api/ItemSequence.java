package system.qizx.api;

/**
 * Cursor over the items of a sequence. It stands before the first item until
 * {@link #moveToNextItem()} is called; the Item members then answer for the current item.
 */
public interface ItemSequence extends Item
{
  /** Moves to the next item; false at the end. */
  boolean moveToNextItem() throws EvaluationException;

  /** The current item, or null before the first or after the last. */
  Item getCurrentItem();

  /** Places the cursor so that the next move reaches the item at this position (from 0). */
  void moveTo(long position) throws EvaluationException;

  /** Number of items of the whole sequence. */
  int countItems() throws EvaluationException;
}
