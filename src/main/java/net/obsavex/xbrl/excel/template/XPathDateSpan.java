/*
 * Defines the relative-date rules a template can apply to a reporting period, and computes the
 * date each rule yields. Each constant carries a display description and an XPath text over
 * $endDate or $startDate, read back through xpath(). tryParse turns stored text into a constant.
 * calcDate parses endDate and works out the date in Java for every constant except Custom, which
 * evaluates the caller's xpath argument in a new XQuery session. The quarter and week rules are
 * handed to private helpers. When a case yields no date, or a step throws, calcDate returns the
 * parsed base date instead.
 */
package net.obsavex.xbrl.excel.template;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Calendar;

import net.obsavex.xbrl.core.DateUnionElement;
import net.obsavex.xbrl.core.xff.XffFunctionPlugger;
import net.obsavex.xbrl.core.xfi.XfiFunctionPlugger;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.componentModel.Description;
import system.qizx.api.Expression;
import system.qizx.api.Item;
import system.qizx.api.ItemSequence;
import system.qizx.api.XQuerySession;
import system.qizx.api.XQuerySessionManager;
import system.qizx.api.util.time.Date;
import system.qizx.api.util.time.DateTimeException;
import system.qizx.xquery.BasicStaticContext;
import system.qizx.xquery.XQItem;
import system.qizx.xquery.XQItemType;
import system.qizx.xquery.dt.SingleMoment;

/**
 * xpath日期计算方式。
 */
public enum XPathDateSpan
{
	/**
	 * 默认终止日期({$endDate})。
	 */
	@Description("") @XPathAttribute("") Default("$endDate"),

	/**
	 * 本年初。
	 */
	@Description("年初") P0Y0101("xs:dateTime(fn:concat(fn:string(fn:year-from-date($endDate)) , '-01-01T00:00:00'))"),

	/// <summary>
	/// 本年中。
	/// </summary>
	@Description("年中") P0Y0630("xs:dateTime(fn:concat(fn:string(fn:year-from-date($endDate)) , '-06-30T00:00:00'))"),

	/**
	 * 本年末。
	 */
	@Description("年末") P0Y1231("xs:dateTime(fn:concat(fn:string(fn:year-from-date($endDate)) , '-12-31T00:00:00'))"),
	/**
	 * 上年初。
	 */
	@Description("上年初") MinusP1Y0101("xs:dateTime(fn:concat(fn:string(fn:year-from-date($endDate) - 1) , '-01-01T00:00:00'))"),

	/// <summary>
	/// 上年末。
	/// </summary>
	@Description("上年末") MinusP1Y1231("xs:dateTime(fn:concat(fn:string(fn:year-from-date($endDate) - 1) , '-12-31T00:00:00'))"),

	/// <summary>
	/// 减1天
	/// </summary>
	@Description("减1天") MinusP1D("xs:dateTime($endDate - xs:dayTimeDuration('P1D'))"),

	/// <summary>
	/// 加1天
	/// </summary>
	@Description("加1天") PlusP1D("xs:dateTime($endDate + xs:dayTimeDuration('P1D'))"),

	/// <summary>
	/// 减1年
	/// </summary>
	@Description("减1年") MinusP1Y("xs:dateTime($endDate - xs:yearMonthDuration('P1Y'))"),

	/// <summary>
	/// 加1年
	/// </summary>
	@Description("加1年") PlusP1Y("xs:dateTime($endDate + xs:yearMonthDuration('P1Y'))"),

	/// <summary>
	/// 减2年
	/// </summary>
	@Description("减2年") MinusP2Y("xs:dateTime($endDate - xs:yearMonthDuration('P2Y'))"),

	/// <summary>
	/// 加2年
	/// </summary>
	@Description("加2年") PlusP2Y("xs:dateTime($endDate + xs:yearMonthDuration('P2Y'))"),

	/// <summary>
	/// 上一月初。
	/// </summary>
	@Description("上月初") MinusP1M0101("xs:dateTime(xfix:first-day-of-month( $endDate - xs:yearMonthDuration('P0Y1M')))"),

	/// <summary>
	/// 上一月末。
	/// </summary>
	@Description("上月末") MinusP1M1231("xs:dateTime(xfix:last-day-of-month( $endDate - xs:yearMonthDuration('P0Y1M')))"),

	/// <summary>
	/// 上年同期初。
	/// </summary>
	@Description("上年同期初") MinusP1P0101("xs:dateTime($startDate - xs:yearMonthDuration('P1Y'))"),

	/// <summary>
	/// 上年同期末。
	/// </summary>
	@Description("上年同期末") MinusP1P1231("xs:dateTime($endDate - xs:yearMonthDuration('P1Y'))"),

	/// <summary>
	/// 当前日期所在周周一
	/// </summary>
	@Description("本周初") P0W01(""),

	/// <summary>
	/// 当前日期所在周周日
	/// </summary>
	@Description("本周末") P0W07(""),

	/// <summary>
	/// 前一周周一
	/// </summary>
	@Description("上周初") MinusP1W01(""),

	/// <summary>
	/// 前一周周日
	/// </summary>
	@Description("上周末") MinusP1W07(""),

	/// <summary>
	/// 本月初。
	/// </summary>
	@Description("本月初") P0M01("xs:dateTime(xfix:first-day-of-month( $endDate ))"),

	/// <summary>
	/// 本月末。
	/// </summary>
	@Description("本月末") P0M31("xs:dateTime(xfix:last-day-of-month( $endDate ))"),

	/// <summary>
	/// 当前日期所在季度初
	/// </summary>
	@Description("本季度初") P0Q01("xs:dateTime(xfix:first-day-of-quarter( $endDate ))"),

	/// <summary>
	/// 当前日期所在季度末
	/// </summary>
	@Description("本季度末") P0Q31("xs:dateTime(xfix:last-day-of-quarter( $endDate ))"),

	/// <summary>
	/// 前一季度初
	/// </summary>
	@Description("上季度初") MinusP1Q01("xs:dateTime(xfix:add-months(xfix:first-day-of-quarter( $endDate ), -3))"),

	/// <summary>
	/// 前一季度末
	/// </summary>
	@Description("上季度末") MinusP1Q31("xs:dateTime(xfix:add-months(xfix:last-day-of-quarter( $endDate ), -3))"),

	/// <summary>
	/// 后一季度初
	/// </summary>
	@Description("下季度初") PlusP1Q01("xs:dateTime(xfix:add-months(xfix:first-day-of-quarter( $endDate ), 3))"),

	/// <summary>
	/// 后一季度末
	/// </summary>
	@Description("下季度末") PlusP1Q31("xs:dateTime(xfix:add-months(xfix:last-day-of-quarter( $endDate ), 3))"),

	/// <summary>
	/// 固定日期。
	/// </summary>
	@Description("固定日期") Fix(""),

	/// <summary>
	/// 自定义XPath。
	/// </summary>
	@Description("自定义") Custom(""),

	/// <summary>
	/// 执行时错误枚举。
	/// </summary>
	Error("");

	/**
	 * The XPath text for this constant. It is empty for the four week rules, Fix, Custom and
	 * Error, which have no expression here.
	 */
	private final String _xpath;

	public String xpath()
	{
		return _xpath;
	}

	XPathDateSpan(String xpath)
	{
		_xpath = xpath;
	}

	private static final Logger logger = LoggerFactory.getLogger(XmtContexts.class);

	/**
	 * Matches constant names ignoring case, so "minusp1y" gives MinusP1Y, and null or empty text
	 * gives Default. The Chinese descriptions are not matched. Text that names no constant reaches
	 * Enum.valueOf, which throws IllegalArgumentException.
	 */
	public static XPathDateSpan tryParse(String val)
	{
		if(StringUtils.isEmpty(val)){
			return Default;
		}
		XPathDateSpan[] xpathDateSpanArr = XPathDateSpan.class.getEnumConstants();
		for (XPathDateSpan e : xpathDateSpanArr){
			if(e.name().equalsIgnoreCase(val))
				return e;
		}
		return Enum.valueOf(XPathDateSpan.class, val);
	}

	/**
	 * Returns the date named by method for the period. endDate (and startDate, read only by
	 * MinusP1P0101) must be strings that Date.parseDate accepts. title appears only in the console
	 * message printed when Custom has no expression. If a bad date or a null method makes any step
	 * throw, the error is logged and baseDate is returned; that is still null when endDate itself
	 * failed to parse.
	 */
	public static Date calcDate(String title, XPathDateSpan method, String startDate, String endDate, String xpath)
    {
        Date baseDate = null;

        try {
            baseDate = Date.parseDate(endDate);
            Date result = null;
            // Worked out once from endDate and shared by the month-end-pinned year shifts;
            // MinusP1P0101 checks its own startDate instead.
            boolean isLastDay = baseDate.isLastDay();
            switch (method) {
                case Default:
                    result = baseDate;
                    break;
                // The year anchors keep only endDate's year: 2024-08-15 gives 2024-01-01,
                // 2024-06-30 or 2024-12-31, and 2023-01-01 or 2023-12-31 for the previous-year
                // rules.
                case P0Y0101:
                    result = new Date(baseDate.getYear(),1,1);
                    break;
                case P0Y0630:
                    result = new Date(baseDate.getYear(),6,30);
                    break;
                case P0Y1231:
                    result = new Date(baseDate.getYear(),12,31);
                    break;
                case MinusP1Y0101:
                    result = new Date(baseDate.getYear() - 1,1,1);
                    break;
                case MinusP1Y1231:
                    result = new Date(baseDate.getYear() - 1,12,31);
                    break;
                // One-day steps go through Date.add with DateUnionElement, so a month boundary is
                // crossed: 2024-03-01 minus one day gives 2024-02-29.
                case MinusP1D:
                    result = baseDate.add(DateUnionElement.MinusP1D);
                    break;
                case PlusP1D:
                    result = baseDate.add(DateUnionElement.P1D);
                    break;
                case MinusP1Y:
                    // When endDate is a month end, the result is pinned to a month end, taken from
                    // the 1st of the target month: 2024-02-29 minus one year gives 2023-02-28.
                    if (isLastDay){
                        result = new Date(baseDate.getYear() - 1, baseDate.getMonth(), 1).getLastDate();
                    } else {
                        result = new Date(baseDate.getYear() - 1, baseDate.getMonth(), baseDate.getDay());
                    }

                    break;
                case PlusP1Y:
                    // Uses the same month-end pinning as MinusP1Y. 2023-02-28 is a month end, so
                    // plus one year gives 2024-02-29, not 2024-02-28. A 29 February always counts
                    // as a month end, so the day-for-day branch never builds 29 February in a
                    // non-leap year.
                    if (isLastDay) {
                        result = new Date(baseDate.getYear() + 1, baseDate.getMonth(), 1).getLastDate();
                    } else {
                        result = new Date(baseDate.getYear() + 1, baseDate.getMonth(), baseDate.getDay());
                    }

                    break;
                case MinusP2Y:
                    // Two-year shifts keep the same rule: 2024-02-29 minus two years gives
                    // 2022-02-28.
                    if (isLastDay) {
                        result = new Date(baseDate.getYear() -  2, baseDate.getMonth(), 1).getLastDate();
                    } else {
                        result = new Date(baseDate.getYear() - 2, baseDate.getMonth(), baseDate.getDay());
                    }

                    break;
                case PlusP2Y:
                    if (isLastDay) {
                        result = new Date(baseDate.getYear() + 2, baseDate.getMonth(), 1).getLastDate();
                    } else {
                        result = new Date(baseDate.getYear() + 2, baseDate.getMonth(), baseDate.getDay());
                    }

                    break;
                case MinusP1M0101:
                    // 本月初减1天得到上月末，再取其月初
                    result = baseDate.getFirstDate().add(DateUnionElement.MinusP1D).getFirstDate();
                    break;
                case MinusP1M1231:
                    // The first of the month minus one day is the previous month's last day:
                    // 2024-03-15 gives 2024-02-29.
                    result = baseDate.getFirstDate().add(DateUnionElement.MinusP1D);
                    break;
                case MinusP1P0101:
                    // This case alone reads startDate, and it replaces baseDate, so a later fallback
                    // returns startDate, not endDate.
                    baseDate = Date.parseDate(startDate);
                    if (baseDate.isLastDay()) {
                        result = new Date(baseDate.getYear() - 1, baseDate.getMonth(), 1).getLastDate();
                    } else {
                        result = new Date(baseDate.getYear() - 1, baseDate.getMonth(), baseDate.getDay());
                    }

                    break;
                case MinusP1P1231:
                    // Gives the same result as MinusP1Y; both work from endDate.
                    if (isLastDay) {
                        result = new Date(baseDate.getYear() - 1, baseDate.getMonth(), 1).getLastDate();
                    } else {
                        result = new Date(baseDate.getYear() - 1, baseDate.getMonth(), baseDate.getDay());
                    }

                    break;
                case P0W01:
                    // The week cases copy the base date into a Calendar in the default time zone.
                    // The helpers then move that Calendar in place to Monday or Sunday.
                    Calendar tmpCal = Calendar.getInstance();
                    tmpCal.setTime(baseDate.toJavaDate());
                    result = getMondayOfThisWeek(tmpCal);
                    break;
                case P0W07:
                    tmpCal = Calendar.getInstance();
                    tmpCal.setTime(baseDate.toJavaDate());
                    result = getSundayOfThisWeek(tmpCal);
                    break;
                case MinusP1W01:
                    // Stepping back seven days lands in the previous week, and that week's Monday
                    // or Sunday is taken. From Wednesday 2024-06-05 this gives 2024-05-27 or
                    // 2024-06-02.
                    tmpCal = Calendar.getInstance();
                    tmpCal.setTime(baseDate.toJavaDate());
                    tmpCal.add(Calendar.DATE, -7); //这里传负数即可减少日期，获取一周前的日期
                    result = getMondayOfThisWeek(tmpCal);
                    break;
                case MinusP1W07:
                    tmpCal = Calendar.getInstance();
                    tmpCal.setTime(baseDate.toJavaDate());
                    tmpCal.add(Calendar.DATE, -7); //这里传负数即可减少日期，获取一周前的日期
                    result = getSundayOfThisWeek(tmpCal);
                    break;
                case P0M01:
                    // P0M01 keeps the year and month and sets day 1. P0M31 uses getLastDay as the
                    // day number for the same year and month.
                    result = new Date(baseDate.getYear(),baseDate.getMonth(),1);
                    break;
                case P0M31:
                    result = new Date(baseDate.getYear(),baseDate.getMonth(),baseDate.getLastDay());
                    break;
                case P0Q01:
                case P0Q31:
                case MinusP1Q01:
                case MinusP1Q31:
                case PlusP1Q01:
                case PlusP1Q31:
                    // All six quarter rules share one helper that branches on endDate's month.
                    result = getRelativeQuarterDate(method, baseDate);
                    break;
                case Fix:
                    // Fix returns the parsed endDate unchanged, the same as Default.
                    result = baseDate;
                    break;
                // The expression runs with the endDate value as the context item; startDate is not
                // passed in. A missing expression, an empty result or a non-XQItem result leaves
                // result null, and endDate is then returned.
                case Custom:
                {
                	//自定义时间计算，执行用户定义的xpath。
                	if(StringUtils.isEmpty(xpath)){
                		System.out.println("自定义计算方法，没有设置计算表达式：" + title);
                		break;
                	}

                	try{
	                	// A new session is built and the expression compiled on every call.
	                	// Compile or evaluation errors are logged and leave result null.
	                	Expression expr = createQuerySession().compileExpression(xpath);
	                	expr.setCurrentItem(new SingleMoment(baseDate, XQItemType.DATE));
	                	ItemSequence rslt = expr.evaluate();
						// Only the first item of the result is read; any further items are
						// ignored.
						if (rslt.moveToNextItem()) {
							Item itm = rslt.getCurrentItem();
							if (itm instanceof XQItem) {
								XQItem xqItem = (XQItem) itm;
								result = xqItem.getDate();
							}
						}
                	}
                	catch(Exception e){
                		logger.error(e.toString());
                	}
                    break;
                }
                case Error:
                    // Error yields no date, so the fallback below returns the base date.
                    break;
                default:
                    // Every current constant has its own case, so this branch runs only for a
                    // constant that has none. It prints a message and the base date is returned.
                    System.out.println("未实行时间计算方法：" + method);
                    break;
            }

            if (result == null){
                // A case that sets no result falls back to the parsed base date, so calcDate
                // returns null only when parsing endDate failed.
                result = baseDate;
            }

            return result;
        } catch (Exception ex) {
            // Parse failures, a null method, and errors raised while building a Date all end up
            // here.
            logger.error(ex.toString());
            return baseDate;
        }

    }

	/**
	 * Maps the month to its calendar quarter (1-3, 4-6, 7-9, 10-12) and returns the first or last
	 * day of that quarter, or of the previous or next one. Only a step back from the first quarter
	 * or forward from the fourth changes the year. For example, 2024-02-10 with MinusP1Q31 gives
	 * 2023-12-31, and 2024-11-05 with PlusP1Q01 gives 2025-01-01. A non-quarter span or a month
	 * outside 1-12 returns date unchanged. So does a DateTimeException, whose stack trace is
	 * printed.
	 */
	private static Date getRelativeQuarterDate(XPathDateSpan xPathDateSpan, Date date)
    {
        Date result;
        try {
            switch (date.getMonth()) {
                case 1:
                case 2:
                case 3:
                    switch (xPathDateSpan) {
                        case P0Q01:
                            result = new Date(date.getYear(),1,1);
                            break;
                        case P0Q31:
                            result = new Date(date.getYear(),3,31);
                            break;
                        case MinusP1Q01:
                            result = new Date(date.getYear() - 1,10,1);
                            break;
                        case MinusP1Q31:
                            result = new Date(date.getYear() - 1,12,31);
                            break;
                        case PlusP1Q01:
                            result = new Date(date.getYear(),4,1);
                            break;
                        case PlusP1Q31:
                            result = new Date(date.getYear(),6,30);
                            break;
                        default:
                            result = date;
                            break;
                    }
                    break;
                case 4:
                case 5:
                case 6:
                    switch (xPathDateSpan) {
                        case P0Q01:
                            result = new Date(date.getYear(),4,1);
                            break;
                        case P0Q31:
                            result = new Date(date.getYear(),6,30);
                            break;
                        case MinusP1Q01:
                            result = new Date(date.getYear(),1,1);
                            break;
                        case MinusP1Q31:
                            result = new Date(date.getYear(),3,31);
                            break;
                        case PlusP1Q01:
                            result = new Date(date.getYear(),7,1);
                            break;
                        case PlusP1Q31:
                            result = new Date(date.getYear(),9,30);
                            break;
                        default:
                            result = date;
                            break;
                    }
                    break;
                case 7:
                case 8:
                case 9:
                    switch (xPathDateSpan) {
                        case P0Q01:
                            result = new Date(date.getYear(),7,1);
                            break;
                        case P0Q31:
                            result = new Date(date.getYear(),9,30);
                            break;
                        case MinusP1Q01:
                            result = new Date(date.getYear(),4,1);
                            break;
                        case MinusP1Q31:
                            result = new Date(date.getYear(),6,30);
                            break;
                        case PlusP1Q01:
                            result = new Date(date.getYear(),10,1);
                            break;
                        case PlusP1Q31:
                            result = new Date(date.getYear(),12,31);
                            break;
                        default:
                            result = date;
                            break;
                    }
                    break;
                case 10:
                case 11:
                case 12:
                    switch (xPathDateSpan) {
                        case P0Q01:
                            result = new Date(date.getYear(),10,1);
                            break;
                        case P0Q31:
                            result = new Date(date.getYear(),12,31);
                            break;
                        case MinusP1Q01:
                            result = new Date(date.getYear(),7,1);
                            break;
                        case MinusP1Q31:
                            result = new Date(date.getYear(),9,30);
                            break;
                        case PlusP1Q01:
                            result = new Date(date.getYear() + 1,1,1);
                            break;
                        case PlusP1Q31:
                            result = new Date(date.getYear() + 1,3,31);
                            break;
                        default:
                            result = date;
                            break;
                    }
                    break;
                default:
                    result = date;
                    break;
            }
        } catch (DateTimeException e) {
            e.printStackTrace();
            result = date;
        }
        return result;
    }

	//创建xpath会话。
    private static XQuerySession createQuerySession()
            throws MalformedURLException
    {
        // The session manager is rooted at the URL of the working directory. A new manager and
        // session are made on each call, and none is kept between Custom evaluations.
        XQuerySession session = new XQuerySessionManager(new File(".").getAbsoluteFile().toURL()).createSession();

        BasicStaticContext sctx = session.getContext() instanceof BasicStaticContext ? (BasicStaticContext) session.getContext() : null;
        // The XFI and XFF function pluggers are registered only when the context is a
        // BasicStaticContext. Otherwise they are skipped and the session is returned without them.
        if (sctx != null)
        {
			sctx.getPredefinedModule().registerFunctionPlugger(XfiFunctionPlugger.Plugger);
			sctx.getPredefinedModule().registerFunctionPlugger(XffFunctionPlugger.Plugger);
        }

        return session;
    }
    
	/**
	 * Treats a week as Monday to Sunday. DAY_OF_WEEK runs from Sunday 1 to Saturday 7, and is
	 * renumbered so Monday is 1 and Sunday is 7; the Calendar is then moved back to Monday.
	 * Wednesday 2024-06-05 gives 3, a shift of -2, and so 2024-06-03. A Sunday counts as day 7, so
	 * it moves back six days. The caller's Calendar is changed.
	 */
	private static Date getMondayOfThisWeek(Calendar c) throws DateTimeException
	{
		int day_of_week = c.get(Calendar.DAY_OF_WEEK) - 1;
		if (day_of_week == 0)
			day_of_week = 7;
		c.add(Calendar.DATE, -day_of_week + 1);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH counts from 0, so 1 is added before building the Date.
		return new Date(year,month + 1,day);
	}
	
	/**
	 * Uses the same day numbering but moves forward to Sunday. Wednesday 2024-06-05 moves by -3 +
	 * 7 = 4 days to 2024-06-09, and a Sunday stays where it is. The passed Calendar is changed as
	 * well.
	 */
	public static Date getSundayOfThisWeek(Calendar c) throws DateTimeException
	{
		int day_of_week = c.get(Calendar.DAY_OF_WEEK) - 1;
		if (day_of_week == 0)
			day_of_week = 7;
		c.add(Calendar.DATE, -day_of_week + 7);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		return new Date(year,month + 1,day);
	}
}
