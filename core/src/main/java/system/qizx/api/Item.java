package system.qizx.api;

import java.math.BigDecimal;

/**
 * An item of a sequence: a node or an atomic value.
 */
public interface Item
{
  /** True when this item is a node. */
  boolean isNode();

  /** This item as a node, or null when it is an atomic value. */
  Node getNode();

  /** The string value of the item. */
  String getString() throws EvaluationException;

  /** The item as a decimal number. */
  BigDecimal getDecimal() throws EvaluationException;
}
