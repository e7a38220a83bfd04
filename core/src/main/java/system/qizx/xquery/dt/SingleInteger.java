/*
 * Wraps a Java long as a Saxon xs:integer atomic item for queries.
 */
package system.qizx.xquery.dt;

import net.sf.saxon.s9api.XdmAtomicValue;

import system.qizx.xquery.XQItem;

/**
 * An xs:integer value.
 */
public class SingleInteger extends XQItem
{
  public SingleInteger(long value)
  {
    super(new XdmAtomicValue(value));
  }
}
