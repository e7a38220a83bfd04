/*
 * An XML Schema duration kept as whole months plus BigDecimal seconds, both with one sign.
 * parseDuration folds years into months and folds days, hours and minutes into seconds. compareTo
 * and equals order by months first, and toString splits the seconds back into days, hours, minutes
 * and seconds.
 */
package system.qizx.api.util.time;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An XML Schema duration: a signed number of months and a signed number of seconds (both carry
 * the same sign).
 */
public class Duration implements Comparable<Duration>, Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Groups: 1 sign, 2 years, 3 months, 4 days, 5 hours, 6 minutes, 7 seconds with an optional
   * fraction.
   */
  private static final Pattern LEXICAL = Pattern.compile(
      "(-)?P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+(?:\\.\\d*)?|\\.\\d+)S)?)?");

  private final int months;

  private final BigDecimal seconds;

  public Duration(int months, BigDecimal seconds)
  {
    if (months != 0 && seconds.signum() != 0 && (months < 0) != (seconds.signum() < 0))
      throw new DateTimeException("duration with mixed signs");
    this.months = months;
    // Trailing zeros are stripped so that 1.50 and 1.5, which already compare equal, also give the
    // same hashCode.
    this.seconds = seconds.stripTrailingZeros();
  }

  /** A day-time duration of a number of milliseconds. */
  public static Duration newDayTime(double milliseconds)
  {
    // Dividing by 1000 always ends in a finite decimal, so divide without a rounding mode does not
    // throw; 1500.0 ms gives 1.5 s.
    return new Duration(0, BigDecimal.valueOf(milliseconds).divide(BigDecimal.valueOf(1000)));
  }

  /** Parses the lexical form, for example P1Y2M, -P1D or PT1H30M. */
  public static Duration parseDuration(String text)
  {
    String s = text == null ? "" : text.trim();
    Matcher m = LEXICAL.matcher(s);
    // Every group is optional, so "P" and "-P" match the pattern; the endsWith checks reject them,
    // along with a trailing T as in "P1DT". A digit group beyond int range raises
    // NumberFormatException from parse.
    if (!m.matches() || s.endsWith("P") || s.endsWith("T"))
      throw new DateTimeException("invalid duration: " + text);
    int months = parse(m.group(2)) * 12 + parse(m.group(3));
    BigDecimal secs = BigDecimal.valueOf(parse(m.group(4)) * 86400L + parse(m.group(5)) * 3600L
        + parse(m.group(6)) * 60L);
    if (m.group(7) != null)
      secs = secs.add(new BigDecimal(m.group(7).startsWith(".") ? "0" + m.group(7) : m.group(7)));
    if (m.group(1) != null)
      return new Duration(-months, secs.negate());
    return new Duration(months, secs);
  }

  private static int parse(String s)
  {
    return s == null ? 0 : Integer.parseInt(s);
  }

  public int getMonths()
  {
    return months;
  }

  /** The day-time part in seconds. */
  public BigDecimal getTotalSeconds()
  {
    return seconds;
  }

  @Override
  public int compareTo(Duration other)
  {
    // Months decide first, so P1M is greater than P40D, though no month is 40 days long.
    int c = Integer.compare(months, other.months);
    return c != 0 ? c : seconds.compareTo(other.seconds);
  }

  @Override
  public boolean equals(Object obj)
  {
    return obj instanceof Duration && compareTo((Duration) obj) == 0;
  }

  @Override
  public int hashCode()
  {
    return months * 31 + seconds.hashCode();
  }

  /** The canonical lexical form, for example P1DT12H. */
  @Override
  public String toString()
  {
    if (months == 0 && seconds.signum() == 0)
      return "PT0S";
    StringBuilder sb = new StringBuilder();
    if (months < 0 || seconds.signum() < 0)
      sb.append('-');
    sb.append('P');
    int m = Math.abs(months);
    if (m / 12 != 0)
      sb.append(m / 12).append('Y');
    if (m % 12 != 0)
      sb.append(m % 12).append('M');
    BigDecimal s = seconds.abs();
    if (s.signum() != 0)
    {
      // 93600.5 seconds split into 1 day, 2 hours, 0 minutes and 0.5 seconds, which is written as
      // P1DT2H0.5S.
      long whole = s.setScale(0, RoundingMode.DOWN).longValue();
      BigDecimal fraction = s.subtract(BigDecimal.valueOf(whole));
      long days = whole / 86400, hours = whole % 86400 / 3600, minutes = whole % 3600 / 60;
      BigDecimal secs = BigDecimal.valueOf(whole % 60).add(fraction);
      if (days != 0)
        sb.append(days).append('D');
      if (hours != 0 || minutes != 0 || secs.signum() != 0)
      {
        sb.append('T');
        if (hours != 0)
          sb.append(hours).append('H');
        if (minutes != 0)
          sb.append(minutes).append('M');
        if (secs.signum() != 0)
          sb.append(secs.stripTrailingZeros().toPlainString()).append('S');
      }
    }
    return sb.toString();
  }
}
