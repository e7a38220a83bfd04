/*
 * An xs:date value built on DateTimeBase with the time fixed at midnight. parseDate reads the
 * lexical form, and the constructors validate the fields through the base class. add and make send
 * duration arithmetic back into a Date that keeps this value's timezone.
 */
package system.qizx.api.util.time;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * An xs:date value: year, month, day and an optional timezone.
 */
public class Date extends DateTimeBase
{
  private static final long serialVersionUID = 1L;

  public Date(int year, int month, int day)
  {
    this(year, month, day, null);
  }

  public Date(int year, int month, int day, Integer timezone)
  {
    super(year, month, day, 0, 0, BigDecimal.ZERO, timezone);
  }

  /** Parses yyyy-mm-dd with an optional timezone. */
  public static Date parseDate(String text)
  {
    if (text == null)
      throw new DateTimeException("no date");
    String s = text.trim();
    int p = 0;
    boolean negative = s.startsWith("-");
    if (negative)
      p = 1;
    // The year ends at the first hyphen after an optional sign and needs at least four digits;
    // "-0044-03-15" gives p 1 and yearEnd 5.
    int yearEnd = s.indexOf('-', p);
    if (yearEnd < p + 4 || yearEnd + 6 > s.length() || s.charAt(yearEnd + 3) != '-')
      throw new DateTimeException("invalid date: " + text);
    int year = parseInt(s, p, yearEnd);
    int month = parseInt(s, yearEnd + 1, yearEnd + 3);
    int[] tz = new int[3];
    // parseTimeZone scans past the day digits before reading the timezone, so the day is parsed
    // only once its end is known. For "2024-03-15Z", end is 10, which matches yearEnd + 6, so the
    // day must have exactly two digits.
    int end = parseTimeZone(s, yearEnd + 4, tz);
    if (end != yearEnd + 6)
      throw new DateTimeException("invalid date: " + text);
    int day = parseInt(s, yearEnd + 4, end);
    return new Date(negative ? -year : year, month, day, timezoneOf(tz));
  }

  /** The parsed date, or null when the text is no date. */
  public static Date tryParseDate(String text)
  {
    try
    {
      return parseDate(text);
    }
    catch (RuntimeException e)
    {
      return null;
    }
  }

  /** First day of this date's month. */
  public Date getFirstDate()
  {
    return new Date(year, month, 1, timezone);
  }

  /** Last day of this date's month. */
  public Date getLastDate()
  {
    return new Date(year, month, getLastDay(), timezone);
  }

  @Override
  public Date add(Duration duration)
  {
    return (Date) super.add(duration);
  }

  @Override
  DateTimeBase make(LocalDateTime t)
  {
    return new Date(t.getYear(), t.getMonthValue(), t.getDayOfMonth(), timezone);
  }

  @Override
  public String toString()
  {
    return pad(year, 4) + "-" + pad(month, 2) + "-" + pad(day, 2) + timezoneText();
  }
}
