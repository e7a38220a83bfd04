package system.qizx.api.util.time;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;

/**
 * Common part of dates and date-times: the fields, an optional timezone (minutes from UTC), the
 * parsing helpers and the arithmetic with durations.
 */
public abstract class DateTimeBase implements Comparable<DateTimeBase>, Serializable
{
  private static final long serialVersionUID = 1L;

  protected final int year;
  protected final int month;
  protected final int day;
  protected final int hour;
  protected final int minute;
  protected final BigDecimal second;
  /** Minutes east of UTC, or null when the value has no timezone. */
  protected final Integer timezone;

  protected DateTimeBase(int year, int month, int day, int hour, int minute, BigDecimal second,
      Integer timezone)
  {
    // Months run 1..12 and days stay within the month, leap years included. Hour 24 is allowed
    // only as 24:00:00, and seconds lie in [0, 60).
    if (month < 1 || month > 12 || day < 1 || day > lastDay(year, month) || hour < 0
        || hour > 24 || minute < 0 || minute > 59 || second.signum() < 0
        || second.compareTo(BigDecimal.valueOf(60)) >= 0
        || (hour == 24 && (minute != 0 || second.signum() != 0)))
      throw new DateTimeException("invalid date or time: " + year + "-" + month + "-" + day + " "
          + hour + ":" + minute + ":" + second);
    this.year = year;
    this.month = month;
    this.day = day;
    this.hour = hour;
    this.minute = minute;
    this.second = second;
    this.timezone = timezone;
  }

  public static boolean isLeapYear(int year)
  {
    // Gregorian rule: 2000 is a leap year, 1900 is not.
    return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
  }

  static int lastDay(int year, int month)
  {
    // The default also covers months 1, 3, 5, 7, 8, 10 and 12. The constructor checks the month
    // range before calling this.
    switch (month)
    {
      case 2:
        return isLeapYear(year) ? 29 : 28;
      case 4:
      case 6:
      case 9:
      case 11:
        return 30;
      default:
        return 31;
    }
  }

  /** The decimal number written in s from start (inclusive) to end (exclusive). */
  public static int parseInt(String s, int start, int end)
  {
    // An empty range or one past the end is rejected, and no sign is accepted.
    if (start >= end || end > s.length())
      throw new DateTimeException("missing digits in " + s);
    int v = 0;
    for (int i = start; i < end; i++)
    {
      char c = s.charAt(i);
      if (c < '0' || c > '9')
        throw new DateTimeException("digit expected in " + s + " at " + i);
      v = v * 10 + (c - '0');
    }
    return v;
  }

  /**
   * Reads the timezone that ends s after the digits starting at pos: nothing, Z, or +hh:mm /
   * -hh:mm. tzinfo receives {1 when present else 0, hours, minutes} (signed). Returns the
   * position where the timezone starts (the end of the digits).
   */
  public static int parseTimeZone(String s, int pos, int[] tzinfo)
  {
    int p = pos;
    // Skips the digits before the timezone; callers check where they end.
    while (p < s.length() && s.charAt(p) >= '0' && s.charAt(p) <= '9')
      p++;
    String tz = s.substring(p);
    tzinfo[0] = 0;
    tzinfo[1] = 0;
    tzinfo[2] = 0;
    if (tz.length() == 0)
      return p;
    if (tz.equals("Z"))
    {
      tzinfo[0] = 1;
      return p;
    }
    // Only "Z" or six characters +hh:mm / -hh:mm. "-05:30" gives {1, -5, -30}.
    if (tz.length() != 6 || (tz.charAt(0) != '+' && tz.charAt(0) != '-') || tz.charAt(3) != ':')
      throw new DateTimeException("invalid timezone in " + s);
    int sign = tz.charAt(0) == '-' ? -1 : 1;
    int h = parseInt(tz, 1, 3), m = parseInt(tz, 4, 6);
    // Offsets are limited to ±14:00.
    if (h > 14 || m > 59 || (h == 14 && m != 0))
      throw new DateTimeException("invalid timezone in " + s);
    tzinfo[0] = 1;
    tzinfo[1] = sign * h;
    tzinfo[2] = sign * m;
    return p;
  }

  static Integer timezoneOf(int[] tzinfo)
  {
    // {1, -5, -30} gives -330 minutes. No timezone gives null, which differs from Z, which gives
    // 0.
    return tzinfo[0] == 0 ? null : Integer.valueOf(tzinfo[1] * 60 + tzinfo[2]);
  }

  public int getYear()
  {
    return year;
  }

  public int getMonth()
  {
    return month;
  }

  public int getDay()
  {
    return day;
  }

  /** Number of days of this value's month. */
  public int getLastDay()
  {
    return lastDay(year, month);
  }

  public boolean isLastDay()
  {
    return day == getLastDay();
  }

  LocalDateTime toLocal()
  {
    // Fractional seconds as nanoseconds: 5.25 gives 250000000. Digits past the ninth are dropped.
    long nanos = second.subtract(second.setScale(0, RoundingMode.DOWN)).movePointRight(9)
        .longValue();
    // 24:00:00 is the start of the next day, since LocalDateTime has no hour 24.
    if (hour == 24)
      return LocalDateTime.of(year, month, day, 0, 0).plusDays(1);
    return LocalDateTime.of(year, month, day, hour, minute, second.intValue(), (int) nanos);
  }

  /** The value plus a duration: months first (the day kept within the month), then seconds. */
  public DateTimeBase add(Duration duration)
  {
    LocalDateTime t = toLocal();
    // Months are added from a day every month has, then the original day is clamped to the target
    // month. Jan 31 plus one month gives Feb 28, or Feb 29 in a leap year.
    LocalDate d = LocalDate.of(t.getYear(), t.getMonth(), Math.min(t.getDayOfMonth(), 28))
        .plusMonths(duration.getMonths());
    int dd = Math.min(t.getDayOfMonth(), lastDay(d.getYear(), d.getMonthValue()));
    t = LocalDateTime.of(d.getYear(), d.getMonthValue(), dd, t.getHour(), t.getMinute(),
        t.getSecond(), t.getNano());
    BigDecimal secs = duration.getTotalSeconds();
    // FLOOR keeps the nanoseconds non-negative: -1.5 s gives -2 s plus 500000000 ns.
    long whole = secs.setScale(0, RoundingMode.FLOOR).longValue();
    long nanos = secs.subtract(BigDecimal.valueOf(whole)).movePointRight(9).longValue();
    t = t.plusSeconds(whole).plusNanos(nanos);
    // The result keeps this value's timezone; the offset itself is never changed.
    return make(t);
  }

  /** A value of this kind from a local date-time, keeping this value's timezone. */
  abstract DateTimeBase make(LocalDateTime t);

  /** Instant of this value as a Java date; a value without timezone is taken as local time. */
  public java.util.Date toJavaDate()
  {
    LocalDateTime t = toLocal();
    // Without a timezone, the result depends on the JVM's default zone.
    if (timezone == null)
      return java.util.Date.from(t.atZone(ZoneId.systemDefault()).toInstant());
    // The timezone is held in minutes, and the offset wants seconds.
    return java.util.Date.from(t.toInstant(ZoneOffset.ofTotalSeconds(timezone.intValue() * 60)));
  }

  @Override
  public int compareTo(DateTimeBase other)
  {
    int c = toJavaDate().compareTo(other.toJavaDate());
    // On equal instants, local fields decide only when neither value has a timezone. This
    // separates local times that a zone transition maps to one instant.
    return c != 0 || timezone != null || other.timezone != null ? c : toLocal().compareTo(
        other.toLocal());
  }

  @Override
  public boolean equals(Object obj)
  {
    // Only the same class can be equal, so a Date never equals a DateTime at the same instant.
    return obj != null && obj.getClass() == getClass() && compareTo((DateTimeBase) obj) == 0;
  }

  @Override
  public int hashCode()
  {
    // Equal values share an instant, so hashing the instant agrees with equals.
    return toJavaDate().hashCode();
  }

  static String pad(int v, int width)
  {
    // The sign does not count toward the width: -5 with width 4 gives "-0005".
    String s = Integer.toString(Math.abs(v));
    StringBuilder sb = new StringBuilder(v < 0 ? "-" : "");
    for (int i = s.length(); i < width; i++)
      sb.append('0');
    return sb.append(s).toString();
  }

  String timezoneText()
  {
    if (timezone == null)
      return "";
    int tz = timezone.intValue();
    if (tz == 0)
      return "Z";
    // -330 gives "-05:30", and 330 gives "+05:30".
    return (tz < 0 ? "-" : "+") + pad(Math.abs(tz) / 60, 2) + ":" + pad(Math.abs(tz) % 60, 2);
  }
}
