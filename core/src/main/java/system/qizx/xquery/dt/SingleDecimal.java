/*
 * Wraps a BigDecimal as a Saxon xs:decimal atomic item, adding no behavior beyond XQItem's.
 */
package system.qizx.xquery.dt;

import java.math.BigDecimal;

import net.sf.saxon.s9api.XdmAtomicValue;

import system.qizx.xquery.XQItem;

/**
 * An xs:decimal value.
 */
public class SingleDecimal extends XQItem
{
  public SingleDecimal(BigDecimal value)
  {
    super(new XdmAtomicValue(value));
  }
}
