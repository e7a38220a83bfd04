/*
 * An xs:dateTime value. parseDateTime splits the text at T, reads the date part through
 * Date.parseDate, then reads hours, minutes, seconds and timezone, and the base class validates
 * the fields. add goes through LocalDateTime, and make rebuilds a DateTime with this value's
 * timezone.
 */
package system.qizx.api.util.time;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * An xs:dateTime value.
 */
public class DateTime extends DateTimeBase
{
  private static final long serialVersionUID = 1L;

  public DateTime(int year, int month, int day, int hour, int minute, BigDecimal second,
      Integer timezone)
  {
    super(year, month, day, hour, minute, second, timezone);
  }

  /** Parses yyyy-mm-ddThh:mm:ss[.fff] with an optional timezone. */
  public static DateTime parseDateTime(String text)
  {
    if (text == null)
      throw new DateTimeException("no dateTime");
    String s = text.trim();
    int t = s.indexOf('T');
    if (t < 0)
      throw new DateTimeException("invalid dateTime: " + text);
    Date d = Date.parseDate(s.substring(0, t));
    String time = s.substring(t + 1);
    if (time.length() < 8 || time.charAt(2) != ':' || time.charAt(5) != ':')
      throw new DateTimeException("invalid dateTime: " + text);
    int hour = parseInt(time, 0, 2);
    int minute = parseInt(time, 3, 5);
    // Seconds end at index 8 unless a fraction follows; in "12:30:45.25+02:00", p stops at 11, the
    // seconds are 45.25 and +02:00 gives 120 minutes.
    int p = 8;
    if (p < time.length() && time.charAt(p) == '.')
    {
      p++;
      while (p < time.length() && Character.isDigit(time.charAt(p)))
        p++;
    }
    BigDecimal second;
    try
    {
      second = new BigDecimal(time.substring(6, p));
    }
    catch (NumberFormatException e)
    {
      throw new DateTimeException("invalid dateTime: " + text);
    }
    int[] tz = new int[3];
    // A digit run left after the seconds makes parseTimeZone return a position beyond p, so
    // "12:00:001" is rejected.
    if (parseTimeZone(time, p, tz) != p)
      throw new DateTimeException("invalid dateTime: " + text);
    return new DateTime(d.getYear(), d.getMonth(), d.getDay(), hour, minute, second,
        timezoneOf(tz));
  }

  @Override
  public DateTime add(Duration duration)
  {
    return (DateTime) super.add(duration);
  }

  @Override
  DateTimeBase make(LocalDateTime t)
  {
    // Nanoseconds become the fraction: 5 s and 250000000 ns give 5.250000000, which is trimmed
    // when printed.
    BigDecimal sec = BigDecimal.valueOf(t.getSecond()).add(
        BigDecimal.valueOf(t.getNano()).movePointLeft(9));
    return new DateTime(t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(),
        t.getMinute(), sec, timezone);
  }

  @Override
  public String toString()
  {
    // toPlainString avoids the exponent that stripping zeros can leave, so 30 prints as 30, not
    // 3E+1; a value under ten gets a leading zero, so 5.25 prints as 05.25.
    String sec = second.stripTrailingZeros().toPlainString();
    if (second.compareTo(BigDecimal.TEN) < 0)
      sec = "0" + sec;
    if (sec.indexOf('.') < 0 && sec.length() < 2)
      sec = "0" + sec;
    return pad(year, 4) + "-" + pad(month, 2) + "-" + pad(day, 2) + "T" + pad(hour, 2) + ":"
        + pad(minute, 2) + ":" + sec + timezoneText();
  }
}
