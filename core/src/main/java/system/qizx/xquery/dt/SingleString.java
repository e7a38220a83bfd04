/*
 * Wraps a Java string as an xs:string item; a null string becomes the empty string.
 */
package system.qizx.xquery.dt;

import net.sf.saxon.s9api.XdmAtomicValue;

import system.qizx.xquery.XQItem;

/**
 * An xs:string value.
 */
public class SingleString extends XQItem
{
  public SingleString(String value)
  {
    super(new XdmAtomicValue(value == null ? "" : value));
  }
}
