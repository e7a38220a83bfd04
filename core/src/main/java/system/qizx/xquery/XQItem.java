package system.qizx.xquery;

import java.math.BigDecimal;

import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;

import system.qizx.api.EvaluationException;
import system.qizx.api.Item;
import system.qizx.api.Node;
import system.qizx.api.util.time.Date;
import system.qizx.api.util.time.DateTimeException;

/**
 * An atomic value (or another non-node item) of a query: a string, number, date and so on.
 */
public class XQItem implements Item
{
  protected final XdmItem value;

  public XQItem(XdmItem value)
  {
    this.value = value;
  }

  /** The value as the query engine holds it. */
  public XdmItem getValue()
  {
    return value;
  }

  @Override
  public boolean isNode()
  {
    return false;
  }

  @Override
  public Node getNode()
  {
    return null;
  }

  @Override
  public String getString()
  {
    return value.getStringValue();
  }

  @Override
  public BigDecimal getDecimal() throws EvaluationException
  {
    try
    {
      // Atomic values convert through the engine, so a numeric value gives its decimal; any other
      // item is parsed from its trimmed string form.
      if (value instanceof XdmAtomicValue)
        return ((XdmAtomicValue) value).getDecimalValue();
      return new BigDecimal(value.getStringValue().trim());
    }
    catch (Exception e)
    {
      // Any failure, such as a non-numeric string, is reported as an EvaluationException that
      // names the text.
      throw new EvaluationException("not a decimal: " + value.getStringValue(), e);
    }
  }

  /** The date part of a date or dateTime value (or of a string in that form). */
  public Date getDate() throws EvaluationException
  {
    String s = value.getStringValue().trim();
    try
    {
      // For an xs:dateTime only the text before 'T' is parsed, so its time and timezone are
      // dropped; an xs:date or a string is parsed whole.
      if (value instanceof XdmAtomicValue
          && ItemType.DATE_TIME.matches(value))
        s = s.substring(0, s.indexOf('T'));
      return Date.parseDate(s);
    }
    catch (DateTimeException e)
    {
      throw new EvaluationException("not a date: " + s, e);
    }
  }

  @Override
  public String toString()
  {
    return value.getStringValue();
  }
}
