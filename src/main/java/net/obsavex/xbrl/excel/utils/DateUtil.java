/*
 * Formats, parses and shifts dates with java.util.Calendar and date patterns, mostly on yyyy-MM-dd
 * strings, and writes Chinese numerals for months and years. All members are static, and several
 * methods share the shortDateFormat formatter and the chineseDigits table. The parsing helpers
 * catch failures, print the stack trace and return null or false instead of throwing. Methods that
 * take a Calendar either change it in place (getBeforeDay, getAfterDay, getDayAfter,
 * gotoLastDayOfMonth) or work on a clone (getStringMonth, getStringDay), so callers must know
 * which kind they are calling.
 */
package net.obsavex.xbrl.excel.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

import system.lang.Int32;

/**
 * <p>Title: DateUtil</p>
 * <p>Description:
 * 提供一些处理日期的操作方法。<br>
 */
public class DateUtil {

  /**
   * Builds a new SimpleDateFormat from the pattern on each call; a null date gives an empty
   * string, unlike the one-argument overload.
   */
  public static String dateToString(Date date, String pattern) {
    if (date != null) {
      return new SimpleDateFormat(pattern).format(date);
    }
    return "";
  }

  /**
   * Uses the pattern yyyy-MM-dd HH:mm:ss; a null date gives null rather than an empty string.
   */
  public static String dateToString(Date date) {
    if (date != null) {
      return dateToString(date, "yyyy-MM-dd HH:mm:ss");
    }
    return null;
  }

  /**
   * Prints the current time, then the last day of the current month from the Calendar overload of
   * gotoLastDayOfMonth, then the current time as yyyyMMddHH.
   */
  public static void main(String[] args) {

    System.out.println(dateToString(new Date()));
    Calendar cal = Calendar.getInstance();
    DateUtil.gotoLastDayOfMonth(cal);
    System.out.println(new java.sql.Date(cal.getTime().getTime()));

    DateUtil.gotoLastDayOfMonth(new Date());
    String d = dateToString(new Date(), "yyyyMMddHH");
    System.out.println(d);
  }

  /**
   * Index i holds the Chinese numeral for i, from 0 to 12, so the table serves both single digits
   * and month numbers.
   */
  private final static String[] chineseDigits =
      new String[] { "○", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十", "十一", "十二" };

  /**
   * Accepts 1 to 12 only; any other month gives an empty string.
   */
  public static String getChineseMonth(int mon) {
    if (mon > 0 && mon < 13)
      return chineseDigits[mon];
    return "";
  }

  public static String getChineseYear(String year) {
    // When Int32.parse yields 0 for the whole string, the input is returned as given.
    if (Int32.parse(year, 0) == 0)
      return year;
    StringBuilder sb = new StringBuilder();
    // Each character is parsed on its own and used as an index, so "2016" maps to the entries 2,
    // 0, 1 and 6 in turn.
    for (char c : year.toCharArray()) {
      int d = Int32.parse(Character.toString(c), 0);
      sb.append(chineseDigits[d]);
    }
    return sb.toString();
  }

  /**
   * One yyyy-MM-dd formatter reused by toShortDate, getBeforeDay, getAfterDay, getBeginYear,
   * getEndYear and getDayAfter.
   */
  private final static FastDateFormat shortDateFormat = FastDateFormat.getInstance("yyyy-MM-dd");

  public static String toShortDate(Date date) {
    if (date == null)
      return "";
    return shortDateFormat.format(date);
  }

  /**
   * 默认为yyyy-MM-dd
   * @param dateStr
   */
  public static Date parseDate(String dateStr) {
    return parseDate(dateStr, "yyyy-MM-dd");
  }

  /**
   * Returns null for a null or empty string and for text that does not match the format; the parse
   * error is printed, not thrown.
   */
  public static Date parseDate(String dateStr, String format) {
    Date d = null;
    try {
      if (StringUtils.isEmpty(dateStr)) {
        d = null;
      } else {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        // Dots become dashes before parsing, so "2016.03.01" is read with the default yyyy-MM-dd
        // pattern as 2016-03-01.
        dateStr = StringUtils.replace(dateStr, ".", "-");
        d = sdf.parse(dateStr);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    return d;
  }

  /**
   * Each thread that calls get receives its own yyyy-MM-dd formatter with US locale, created on
   * first use through initialValue.
   */
  public static final ThreadLocal<DateFormat> SimpleDateFormat = new ThreadLocal<DateFormat>() {
    public DateFormat createDateFormat() {
      return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    @Override
    public DateFormat initialValue() {
      return createDateFormat();
    }
  };

  /**
   *
   * @param date
   * @param addYear 添加或减小的年份
   * @param addMonth 添加或减小的月份
   * @param addDate 添加或减小的日期
   * @return date
   */
  public static Date getDate(Date date, int addYear, int addMonth, int addDate) {
    // YEAR, MONTH and DAY_OF_MONTH are added in that order. add clamps the day,
    // so 2016-02-29 plus one year gives 2017-02-28.
    Calendar cl = Calendar.getInstance();
    cl.setTime(date);
    cl.add(Calendar.YEAR, addYear);
    cl.add(Calendar.MONTH, addMonth);
    cl.add(Calendar.DAY_OF_MONTH, addDate);
    return cl.getTime();
  }

  /**
   * Changes the passed calendar in place and returns its new date as yyyy-MM-dd.
   */
  public static String getBeforeDay(Calendar cl, int count) {
    int day = cl.get(Calendar.DAY_OF_MONTH);
    day = day - count;
    // Calendar is lenient by default, so a day below 1 moves into the previous month: March 3
    // minus 5 sets day -2, which becomes February 26 in a non-leap year.
    cl.set(Calendar.DAY_OF_MONTH, day);
    return shortDateFormat.format(cl.getTime());
  }

  /**
   * Works like getBeforeDay in the other direction; a day past the month's end carries into the
   * next month, so January 30 plus 3 gives February 2.
   */
  public static String getAfterDay(Calendar cl, int count) {
    int day = cl.get(Calendar.DAY_OF_MONTH);
    day = day + count;
    cl.set(Calendar.DAY_OF_MONTH, day);

    return shortDateFormat.format(cl.getTime());
  }

  /**
   * 对于月份的格式进行转换
   * @param year
   * @param month
   * @return begin_date
   */
  public static String getBeginMonth(int year, int month) {
    // The month argument is 1-based and is converted to Calendar's 0-based field; the day is then
    // fixed to 1 and only the date part is formatted.
    Calendar cl = Calendar.getInstance();
    cl.set(cl.YEAR, year);
    cl.set(cl.MONTH, month - 1);
    cl.set(cl.DAY_OF_MONTH, 1);
    SimpleDateFormat bsDate = new SimpleDateFormat("yyyy-MM-dd");
    return bsDate.format(cl.getTime());
  }

  public static String getEndMonth(int year, int month) {
    Calendar cl = Calendar.getInstance();
    // Day 1 is set first so getActualMaximum measures the target month; for 2016 and 2 the result
    // is 2016-02-29.
    cl.set(year, month - 1, 1);
    cl.set(Calendar.DAY_OF_MONTH, cl.getActualMaximum(Calendar.DAY_OF_MONTH));
    SimpleDateFormat bsDate = new SimpleDateFormat("yyyy-MM-dd");
    return bsDate.format(cl.getTime());
  }

  public static String getBeginYear(int year) {
    Calendar cl = Calendar.getInstance();
    // clear resets every field, so setting only the year gives midnight on January 1 of that year.
    cl.clear();
    cl.set(cl.YEAR, year);
    return shortDateFormat.format(cl.getTime());
  }

  public static String getEndYear(int year) {
    Calendar cl = Calendar.getInstance();
    cl.clear();
    cl.set(cl.YEAR, year);
    // roll wraps inside the year instead of carrying into the previous one, so going back one day
    // from January 1 lands on December 31 of the same year.
    cl.roll(cl.DAY_OF_YEAR, -1);
    return shortDateFormat.format(cl.getTime());
  }

  public static String getDayAfter(Calendar cl, int count) {
    // Unlike getAfterDay this uses add; the passed calendar is still changed in place, and a
    // negative count moves backwards.
    cl.add(Calendar.DAY_OF_MONTH, count);
    return shortDateFormat.format(cl.getTime());
  }

  /**
   * 比较日期是否寄于另一个日期之前
   * @param source 开始日期
   * @param target 结束日期
   * @return
   */
  public static boolean isbeforeStringDate(String source, String target) {
    boolean flag = false;
    try {
      // An empty or null string on either side gives false without parsing; the comparison is
      // strict, so equal dates also give false.
      if ((StringUtils.isEmpty(source)) || (StringUtils.isEmpty(target))) {
        return false;
      }

      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
      Date bsDate = sdf.parse(source);
      Date edDate = sdf.parse(target);
      // Unparsable text throws before this test, so flag stays false.
      if (bsDate.before(edDate)) {
        flag = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return flag;
  }

  /**
   *验证日期是相等
   * @param source
   * @param target
   * @return
   */
  public static boolean equalsStringDate(String source, String target) {
    // Both strings are read as yyyy-MM-dd and compared as instants; any exception, such as one
    // from unparsable text, leaves the result false.
    boolean flag = false;
    try {
      SimpleDateFormat bsDate = new SimpleDateFormat("yyyy-MM-dd");
      Date bsd = bsDate.parse(source);
      SimpleDateFormat edDate = new SimpleDateFormat("yyyy-MM-dd");
      Date ebd = edDate.parse(target);
      if (bsd.equals(ebd)) {
        flag = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return flag;
  }

  public static int getStringMonth(Calendar cl, int count) {
    // Works on a clone, so the caller's calendar is unchanged; roll wraps within the year, so
    // December with a count of 1 returns 1. The result is 1-based.
    Calendar curDate = (Calendar) cl.clone();
    curDate.roll(Calendar.MONTH, count);
    return curDate.get(Calendar.MONTH) + 1;
  }

  /**
   * The caller's calendar is cloned, so only the copy is rolled.
   */
  public static int getStringDay(Calendar cl, int count) {
    int d = 0;
    Calendar curDate = (Calendar) cl.clone();
    // roll wraps inside the calendar's month. On the 31st, a count of 1 gives 1.
    curDate.roll(Calendar.DAY_OF_MONTH, count);
    d = curDate.get(Calendar.DAY_OF_MONTH);
    return d;
  }

  /**
   * Moves the passed calendar to the last day of its current month in place, keeping the time of
   * day; a null calendar is ignored. February 2016 ends on day 29.
   */
  public static void gotoLastDayOfMonth(Calendar cal) {
    if (cal == null)
      return;
    cal.set(Calendar.DAY_OF_MONTH, 1);
    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
  }

  /**
   * Does the same for a Date by computing on a Calendar and writing the result back with setTime,
   * so the caller's Date object itself changes.
   */
  public static void gotoLastDayOfMonth(Date cal) {
    if (cal == null)
      return;
    Calendar cl = Calendar.getInstance();
    cl.setTime(cal);
    cl.set(Calendar.DAY_OF_MONTH, 1);// 首先新建实现月份的首天设置
    cl.set(Calendar.DAY_OF_MONTH, cl.getActualMaximum(Calendar.DAY_OF_MONTH));
    cal.setTime(cl.getTimeInMillis());
  }

  /**
   * Formats the current time as yyyy-MM-dd and parses it back, which drops the time of day and
   * yields midnight today in the default time zone; null if the parse fails.
   */
  public static Date getNowDateShort() {
    Date currentTime = new Date();
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    String dateString = formatter.format(currentTime);
    Date currentTime_2 = null;
    try {
      currentTime_2 = formatter.parse(dateString);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return currentTime_2;
  }

  /**
   * Fields are joined without zero padding, so 9:05:07 on 1 March 2016 gives "2016-3-1 9:5:7".
   */
  public static String getStringDateCalendar() {
    Calendar cal = Calendar.getInstance();
    int year = cal.get(Calendar.YEAR);
    int month = cal.get(Calendar.MONTH) + 1;
    int day = cal.get(Calendar.DAY_OF_MONTH);
    int hour = cal.get(Calendar.HOUR_OF_DAY);
    int minute = cal.get(Calendar.MINUTE);
    int second = cal.get(Calendar.SECOND);
    int millisecond = cal.get(Calendar.MILLISECOND);
    return year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;
  }

  /**
   * Returns the calendar year of the date in the default time zone as a decimal string.
   */
  public static String getYear(Date date) {
    Calendar c = Calendar.getInstance();
    c.setTime(date);
    return String.valueOf(c.get(Calendar.YEAR));
  }

  /**
   * Reads the text as yyyy-MM and steps back one month with add, so the year carries over:
   * "2016-01" gives "2015-12". Unparsable text gives null.
   */
  public static String getLastMonth(String date) {
    String strLastDate = null;
    try {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
      java.util.Date d1 = sdf.parse(date);
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(d1);
      calendar.add(Calendar.MONTH, -1);
      strLastDate = sdf.format(calendar.getTime());
    } catch (ParseException e1) {
      e1.printStackTrace();
    }
    return strLastDate;
  }

  /**
   * Parses yyyy-MM-dd text, dotted input included, through parseDate before moving on one day.
   */
  public static Date getNextDate(String date) {
    return getNextDate(parseDate(date, "yyyy-MM-dd"));
  }

  /**
   * Setting DATE one past the current day relies on lenient normalization, so January 31 becomes
   * February 1; the time of day is kept.
   */
  public static Date getNextDate(Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 1);
    return calendar.getTime();
  }

  public static String getNextMonth(String date) {
    String strLastDate = null;
    try {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
      java.util.Date d1 = sdf.parse(date);
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(d1);
      calendar.add(Calendar.MONTH, 1);
      strLastDate = sdf.format(calendar.getTime());
    } catch (ParseException e1) {
      e1.printStackTrace();
    }
    return strLastDate;
  }

  /**
   * Moves a calendar set to the date one day forward; if it lands on day 1, the given date was the
   * last of its month, so 2016-02-29 reaches March 1 and returns true.
   */
  public static boolean isLastDayOfMonth(Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 1);
    if (calendar.get(Calendar.DATE) == 1)
      return true;
    return false;
  }

  /**
   * Milliseconds in 24 hours, 86,400,000; the product fits in an int before it is widened to long.
   */
  static private long millisPerDay = 24 * 3600 * 1000;

  /**
   * Counts whole 24-hour spans between the two instants; the order of the arguments does not
   * matter.
   */
  static public long distance(Date d1, Date d2) {
    long t1 = d1.getTime();
    long t2 = d2.getTime();
    long t;
    if (t1 > t2)
      t = t1 - t2;
    else
      t = t2 - t1;

    // Integer division drops the remainder, so instants 36 hours apart count as 1 day.
    return t / millisPerDay;
  }

  /**
     * 获取当前年份
     * @return String 当前年份
     */
  public static String getCurrentYear() {
    // Year of the current moment in the default time zone.
    Calendar now = Calendar.getInstance();
    now.setTime(new Date());
    return Integer.toString(now.get(Calendar.YEAR));
  }
}
