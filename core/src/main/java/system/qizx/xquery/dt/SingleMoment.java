/*
 * Builds a Saxon xs:date or xs:dateTime item by reshaping a DateTimeBase's text to fit the
 * requested type, and keeps the given moment for getMoment.
 */
package system.qizx.xquery.dt;

import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmAtomicValue;

import system.qizx.api.util.time.Date;
import system.qizx.api.util.time.DateTimeBase;
import system.qizx.xquery.XQItem;
import system.qizx.xquery.XQItemType;
import system.qizx.xquery.XQType;

/**
 * A date or dateTime value of the given type (XQItemType.DATE, XQItemType.DATE_TIME).
 */
public class SingleMoment extends XQItem
{
  private final DateTimeBase moment;

  public SingleMoment(DateTimeBase moment, XQType type)
  {
    super(atomic(moment, type));
    this.moment = moment;
  }

  private static XdmAtomicValue atomic(DateTimeBase moment, XQType type)
  {
    // Types match by name, so XQType.DATE_TIME and XQItemType.DATE_TIME, though separate objects,
    // both pick dateTime; a null type gives an empty name and leads to the exception below.
    String name = type == null ? "" : type.getItemType().getName();
    String text = moment.toString();
    ItemType itemType;
    if (XQItemType.DATE.getName().equals(name))
    {
      itemType = ItemType.DATE;
      // For xs:date, any time part from the 'T' on is dropped.
      int t = text.indexOf('T');
      if (t >= 0)
        text = text.substring(0, t);
    }
    else if (XQItemType.DATE_TIME.getName().equals(name))
    {
      itemType = ItemType.DATE_TIME;
      if (text.indexOf('T') < 0)
      {
        // Midnight goes before any zone: before a final Z, or before a six-character offset whose
        // third-last character is a colon, or else at the end; so for a date D, D+05:00 becomes
        // DT00:00:00+05:00.
        int z = text.endsWith("Z") ? text.length() - 1
              : text.length() >= 6 && text.charAt(text.length() - 3) == ':' ? text.length() - 6
              : text.length();
        text = text.substring(0, z) + "T00:00:00" + text.substring(z);
      }
    }
    else
      throw new IllegalArgumentException("not a date or dateTime type: " + name);
    try
    {
      return new XdmAtomicValue(text, itemType);
    }
    catch (SaxonApiException e)
    {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  /** The xs:date value of a date. */
  public static SingleMoment date(Date date)
  {
    return new SingleMoment(date, XQItemType.DATE);
  }

  public DateTimeBase getMoment()
  {
    return moment;
  }
}
