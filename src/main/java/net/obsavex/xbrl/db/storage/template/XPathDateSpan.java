/*
 * Enumerates named ways to shift or snap a reference date and turns a date string into the date a
 * chosen constant derives from it. tryParse maps a configured name to a constant. Both calcDate
 * overloads parse the reference date, switch on the constant and format the computed date, falling
 * back to the input string when nothing is computed or an exception escapes. Quarter cases go
 * through adjustToSpan, and week cases go through a Calendar and the Monday/Sunday helpers. The
 * Custom case compiles the configured XQuery expression in a fresh session from createSession2,
 * binds its variables from an XdbLogic context and evaluates it against the reference date. Only
 * the longer overload handles Fix, LatestYearEnd and Custom, and only it writes the "ANY" marker
 * to the XdbConfigDate.
 */
package net.obsavex.xbrl.db.storage.template;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;

import net.obsavex.xbrl.core.DateUnionElement;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.extensions.XQueryExtensions;
import net.obsavex.xbrl.core.xff.XffFunctionPlugger;
import net.obsavex.xbrl.core.xfi.XfiFunctionPlugger;
import net.obsavex.xbrl.db.storage.XdbConfigDate;
import net.obsavex.xbrl.db.storage.XdbLogic;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.componentModel.Description;
import system.lang.Int32;
import system.qizx.api.Expression;
import system.qizx.api.Item;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.api.XQuerySession;
import system.qizx.api.XQuerySessionManager;
import system.qizx.api.util.time.Date;
import system.qizx.api.util.time.DateTimeException;
import system.qizx.util.NamespaceContext;
import system.qizx.xquery.BasicStaticContext;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.XQItem;
import system.qizx.xquery.XQItemType;
import system.qizx.xquery.dt.SingleMoment;

/**
 * Each constant carries a label in Description. The first group also carries an XPathAttribute
 * expression for the same shift, in which "." stands for the reference date; the constants from
 * MinusP1M0101 on have no expression.
 */
public enum XPathDateSpan
{
	/**
	 * Default has an empty label and expression, and both calcDate overloads return the reference
	 * date unchanged for it, apart from the any-time case in the longer one.
	 */
	@Description("")
	@XPathAttribute("")
	Default
	,@Description("年初")
	@XPathAttribute("xs:date(fn:concat(fn:string(fn:year-from-date(.)) , '-01-01'))")
	P0Y0101
	,@Description("第一季度末")
	@XPathAttribute("xs:date(fn:concat(fn:string(fn:year-from-date(.)) , '-03-31'))")
	P0Y0331
	,@Description("年中")
	@XPathAttribute("xs:date(fn:concat(fn:string(fn:year-from-date(.)) , '-06-30'))")
	P0Y0630
	,@Description("第三季度初")
	@XPathAttribute("xs:date(fn:concat(fn:string(fn:year-from-date(.)) , '-07-01'))")
	P0Y0701
	,@Description("第三季度末")
	@XPathAttribute("xs:date(fn:concat(fn:string(fn:year-from-date(.)) , '-09-30'))")
	P0Y0930
	,@Description("年末")
	@XPathAttribute("xs:date(fn:concat(fn:string(fn:year-from-date(.)) , '-12-31'))")
	P0Y1231

	,@Description("上年初")
	@XPathAttribute("xs:date(fn:concat(fn:string(fn:year-from-date(.) - 1) , '-01-01'))")
	MinusP1Y0101
	,@Description("上年末")
	@XPathAttribute("xs:date(fn:concat(fn:string(fn:year-from-date(.) - 1) , '-12-31'))")
	MinusP1Y1231
	,@Description("减1天")
	@XPathAttribute(". - xs:dayTimeDuration('P1D')")
	MinusP1D
	,@Description("加1天")
	@XPathAttribute(". + xs:dayTimeDuration('P1D')")
	PlusP1D

	,@Description("减1年")
	@XPathAttribute(". - xs:yearMonthDuration('P1Y')")
	MinusP1Y
	,@Description("加1年")
	@XPathAttribute(". + xs:yearMonthDuration('P1Y')")
	PlusP1Y

	,@Description("减2年")
	@XPathAttribute(". - xs:yearMonthDuration('P2Y')")
	MinusP2Y
	,@Description("加2年")
	@XPathAttribute(". + xs:yearMonthDuration('P2Y')")
	PlusP2Y

	,@Description("上月初")
	MinusP1M0101
	,@Description("上月末")
	MinusP1M1231

	,@Description("上年同期初")
	MinusP1P0101
	,@Description("上年同期末")
	MinusP1P1231
	
	,@Description("本周初")
	P0W01
	,@Description("本周末")
	P0W07
	,@Description("上周初")
	MinusP1W01
	,@Description("上周末")
	MinusP1W07


	//本月
	,@Description("本月初")
	P0M01
	,@Description("本月末")
	P0M31

	//当前季度 本季度
	,@Description("本季度初")
	P0Q01
	,@Description("本季度末")
	P0Q31


	//上季度 上一季度
	,@Description("上季度初")
	MinusP1Q01
	,@Description("上季度末")
	MinusP1Q31

	//下季度 下一季度
	,@Description("下季度初")
	PlusP1Q01
	,@Description("下季度末")
	PlusP1Q31

	//固定日期
	,@Description("固定日期")
	Fix

	,@Description("最近一期年报期末")
	LatestYearEnd

	,@Description("自定义")
	Custom

	,Error;

	/**
	 * Used only by the Custom branch to report expression failures; other branches print to
	 * standard output or go through LogWatch.
	 */
	private static final Logger logger = LoggerFactory.getLogger(XPathDateSpan.class);

	/**
	 * A null or empty string yields Default. Otherwise the first constant whose name matches
	 * ignoring case wins, so "p0q31" gives P0Q31. If none match, Enum.valueOf gets the same text
	 * and throws IllegalArgumentException, so an unknown name reaches the caller as an exception
	 * rather than mapping to Error.
	 */
	public static XPathDateSpan tryParse(String v)
	{
		if (StringUtils.isEmpty(v))
			return XPathDateSpan.Default;

		for (XPathDateSpan e : XPathDateSpan.class.getEnumConstants())
		{
			if (e.name().equalsIgnoreCase(v))
				return e;
		}
		return Enum.valueOf(XPathDateSpan.class, v);
	}

	/**
	 * Returns the derived date as a string. It returns "ANY" when Default or Custom meets an
	 * any-time config, and also writes "ANY" into d. It returns null only when a Custom expression
	 * evaluates without a date result. In every other case where no date is computed, or an
	 * exception escapes, it returns the unchanged date string. cp appears only in messages, and
	 * enor carries the fixed date, the year-end reference or the Custom expression, depending on
	 * the constant.
	 */
	public static String calcDate(XdbConfigDate d, String cp, XPathDateSpan dateSpan, String startDate, String date, String enor, NamespaceContext ctx)
	{
		Date sd = null;
		try
		{
			// A date string that fails to parse, or a null dateSpan reaching the switch, lands in
			// the outer catch and returns date unchanged.
			Date currentDate = Date.parseDate(date);
			boolean isLastDay = currentDate.isLastDay();

			switch (dateSpan)
			{
			// Parsing has already happened, so an unparseable date returns date rather than "ANY"
			// even for an any-time config.
			case Default:
				if (d.isAnyTime())
				{
					d.setValue("ANY");
					return "ANY";
				}

				sd = currentDate;
				break;
			case P0Y0101:
				// The fixed month/day cases keep only the year: 2024-08-15 gives 2024-01-01 here
				// and 2023-12-31 under MinusP1Y1231.
				sd = new Date(currentDate.getYear(), 1, 1);
				break;
			case P0Y0331:
				sd = new Date(currentDate.getYear(), 3, 31);
				break;
			case P0Y0630:
				sd = new Date(currentDate.getYear(), 6, 30);
				break;
			case P0Y0701:
				sd = new Date(currentDate.getYear(), 7, 1);
				break;
			case P0Y0930:
				sd = new Date(currentDate.getYear(), 9, 30);
				break;
			case P0Y1231:
				sd = new Date(currentDate.getYear(), 12, 31);
				break;
			case MinusP1Y0101:
				sd = new Date(currentDate.getYear() - 1, 1, 1);
				break;
			case MinusP1Y1231:
				sd = new Date(currentDate.getYear() - 1, 12, 31);
				break;
			case MinusP1D:
				sd = currentDate.add(DateUnionElement.MinusP1D);
				break;
			case PlusP1D:
				sd = currentDate.add(DateUnionElement.P1D);
				break;
			// An input flagged by isLastDay is rebuilt from day 1 of the same month in the target
			// year and passed through getLastDate, so its own day number is not reused. Any other
			// input changes only the year, so 2024-03-15 becomes 2023-03-15; the three cases below
			// apply the same rule with other offsets.
			case MinusP1Y:
				if (isLastDay)
					sd = new Date(currentDate.getYear() - 1, currentDate.getMonth(), 1).getLastDate();
				else
					sd = new Date(currentDate.getYear() - 1, currentDate.getMonth(), currentDate.getDay());
				break;
			case PlusP1Y:
				if (isLastDay)
					sd = new Date(currentDate.getYear() + 1, currentDate.getMonth(), 1).getLastDate();
				else
					sd = new Date(currentDate.getYear() + 1, currentDate.getMonth(), currentDate.getDay());
				break;
			case MinusP2Y:
				if (isLastDay)
					sd = new Date(currentDate.getYear() - 2, currentDate.getMonth(), 1).getLastDate();
				else
					sd = new Date(currentDate.getYear() - 2, currentDate.getMonth(), currentDate.getDay());
				break;
			case PlusP2Y:
				if (isLastDay)
					sd = new Date(currentDate.getYear() + 2, currentDate.getMonth(), 1).getLastDate();
				else
					sd = new Date(currentDate.getYear() + 2, currentDate.getMonth(), currentDate.getDay());
				break;
			// Steps one day back from the date getFirstDate returns, then takes getFirstDate
			// again. With getFirstDate as the month start, 2024-03-15 goes to 2024-03-01, then
			// 2024-02-29, then 2024-02-01.
			case MinusP1M0101:
				sd = currentDate.getFirstDate().add(DateUnionElement.MinusP1D);
				sd = sd.getFirstDate();
				break;
			// Stops after the one-day step, giving the day before the current month's first date.
			case MinusP1M1231:
				sd = currentDate.getFirstDate().add(DateUnionElement.MinusP1D);
				break;
			// Unlike the other cases, this one reads startDate, so a null or malformed startDate
			// throws here and returns date via the outer catch; the shift itself follows the
			// MinusP1Y rule.
			case MinusP1P0101:
				Date startd = Date.parseDate(startDate);
				if (startd.isLastDay())
					sd = new Date(startd.getYear() - 1, startd.getMonth(), 1).getLastDate();
				else
					sd = new Date(startd.getYear() - 1, startd.getMonth(), startd.getDay());
				break;
			// Same computation as MinusP1Y, applied to date rather than startDate.
			case MinusP1P1231:
				if (isLastDay)
					sd = new Date(currentDate.getYear() - 1, currentDate.getMonth(), 1).getLastDate();
				else
					sd = new Date(currentDate.getYear() - 1, currentDate.getMonth(), currentDate.getDay());
				break;
			// The Calendar is filled from the reference date and changed in place by the helper.
			// The previous-week cases first subtract seven days, so the same Monday/Sunday logic
			// lands one week earlier.
			case P0W01:
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(currentDate.toJavaDate());
				sd = getMondayOfThisWeek(calendar);
				break;
			case P0W07:
				calendar = Calendar.getInstance();
				calendar.setTime(currentDate.toJavaDate());
				sd = getSundayOfThisWeek(calendar);
				break;
			case MinusP1W01:
				calendar = Calendar.getInstance();
				calendar.setTime(currentDate.toJavaDate());
				calendar.add(Calendar.DATE, -1 * 7);
				sd = getMondayOfThisWeek(calendar);
				break;
			case MinusP1W07:
				calendar = Calendar.getInstance();
				calendar.setTime(currentDate.toJavaDate());
				calendar.add(Calendar.DATE, -1 * 7);
				sd = getSundayOfThisWeek(calendar);
				break;
			case P0M01:
				sd = new Date(currentDate.getYear(), currentDate.getMonth(), 1);
				break;
			case P0M31:
				sd = new Date(currentDate.getYear(), currentDate.getMonth(), currentDate.getLastDay());
				break;
			// All six quarter constants share adjustToSpan, which picks the quarter from the
			// month.
			case P0Q01:
			case P0Q31:
			case MinusP1Q01:
			case MinusP1Q31:
			case PlusP1Q01:
			case PlusP1Q31:
				sd = adjustToSpan(dateSpan, currentDate);
				break;
			// An empty or unparseable enor leaves sd null, so the reference date is returned.
			case Fix:
				if (!StringUtils.isEmpty(enor))
				{
					try
					{
						sd = Date.parseDate(enor);
					}
					catch (Exception e)
					{
						System.out.println("Fix Date dateRef must be a valid date：" + enor);
					}
				}
				break;
			// An enor ending in "-12-31" is used as it is. Otherwise its first four characters are
			// read as a year and the previous year end is taken, so "2024-06-30" gives 2023-12-31.
			// An enor shorter than four characters throws inside the try and falls back to date.
			case LatestYearEnd:
				if (!StringUtils.isEmpty(enor))
				{
					try
					{
						if (enor.endsWith("-12-31"))
						{
							sd = Date.parseDate(enor);
						}
						else
						{
							int year = Int32.parse(enor.substring(0, 4), 0);
							sd = Date.parseDate((year - 1) + "-12-31");
						}
					}
					catch (Exception e)
					{
						System.out.println("LatestYearEnd dateRef must be a valid date：" + enor);
					}
				}
				else
				{
					System.out.println("LatestYearEnd must config dateRef, " + d.getName());
				}
				break;
			case Custom:
				// Without an expression, this breaks with sd null, so the reference date is
				// returned.
				if (StringUtils.isEmpty(enor))
				{
					System.out.println("自定义计算方法，没有设置计算表达式：" + cp);
					break;
				}
				// This check comes after the expression check, so an any-time config with no
				// expression returns the reference date, not "ANY".
				if (d.isAnyTime())
				{
					d.setValue("ANY");
					return "ANY";
				}
				try
				{
					// A new session is created for every evaluation, so the XFI and XFF function
					// pluggers are registered before each compile.
					XQuerySession aqs = createSession2();
					Expression aexp = aqs.compileExpression(enor, ctx);

					// Each variable the compiled expression uses is bound from the XdbLogic
					// context. An ItemSequence value binds as a sequence, any other Item binds as
					// a single item, and a missing value binds as an empty ResultSequence. When
					// ctx is not an XdbLogic, nothing is bound.
					ArrayList<QName> l = (ArrayList<QName>) XQueryExtensions.GetVariables(aexp);

					for (QName qn : l)
					{
						XdbLogic logic = (ctx instanceof XdbLogic) ? (XdbLogic) ctx : null;
						if (logic != null)
						{
							Item variable = logic.getVariableValue(qn);
							if (variable != null)
							{
								if (variable instanceof ItemSequence)
									aexp.bindVariable(qn, (ItemSequence) variable);
								else aexp.bindVariable(qn, variable);
							}
							else
							{
								aexp.bindVariable(qn, new ResultSequence());
							}
						}

					}
					// The reference date becomes the context item, so "." in the expression refers
					// to it, as in the XPathAttribute expressions above.
					SingleMoment moment = new SingleMoment(currentDate, XQItemType.DATE);
					aexp.setCurrentItem(moment);
					ItemSequence rs = aexp.evaluate();
					// Only the first result is read. An empty result or a first item that is not
					// an XQItem leaves sd null.
					if (rs.moveToNextItem())
					{
						Item item = rs.getCurrentItem();
						if (item instanceof XQItem)
						{
							sd = ((XQItem) item).getDate();
						}
					}
					// This null return is distinct from the fallback to date that follows when the
					// evaluation throws and is logged below.
					if (sd == null)
						return null;
				}
				catch (Exception e)
				{
					logger.error("calc period date: " + cp + ", expr: " + enor, e);
				}
				break;
			case Error:
				break;
			default:
				System.out.println("未实行时间计算方法：" + dateSpan);
			}
			// Branches that leave sd null fall through to the unchanged input string: Fix or
			// LatestYearEnd without a usable reference, Error, and Custom without an expression or
			// after a caught failure.
			if (sd != null)
			{
				return sd.toString();
			}
			return date;
		}
		catch (Exception err)
		{
			LogWatch.error(err);
			return date;
		}
	}

	/**
	 * Handles only the calendar offsets, taking dateRef as the reference date and using startDate
	 * solely for MinusP1P0101. Default returns dateRef, and a parse failure or any other exception
	 * also returns dateRef.
	 */
	public static String calcDate(XPathDateSpan dateSpan, String startDate, String dateRef)
	{
		try
		{
			Date currentDate = Date.parseDate(dateRef);
			boolean isLastDay = currentDate.isLastDay();
			Date outDate = null;
			switch (dateSpan)
			{
			case Default:
				return dateRef;
			case P0Y0101:
				outDate = new Date(currentDate.getYear(), 1, 1);
				break;
			case P0Y0331:
				outDate = new Date(currentDate.getYear(), 3, 31);
				break;
			case P0Y0630:
				outDate = new Date(currentDate.getYear(), 6, 30);
				break;
			case P0Y0701:
				outDate = new Date(currentDate.getYear(), 7, 1);
				break;
			case P0Y0930:
				outDate = new Date(currentDate.getYear(), 9, 30);
				break;
			case P0Y1231:
				outDate = new Date(currentDate.getYear(), 12, 31);
				break;
			case MinusP1Y0101:
				outDate = new Date(currentDate.getYear() - 1, 1, 1);
				break;
			case MinusP1Y1231:
				outDate = new Date(currentDate.getYear() - 1, 12, 31);
				break;
			case MinusP1D:
				outDate = currentDate.add(DateUnionElement.MinusP1D);
				break;
			case PlusP1D:
				outDate = currentDate.add(DateUnionElement.P1D);
				break;
			case MinusP1Y:
				if (isLastDay)
					outDate = new Date(currentDate.getYear() - 1, currentDate.getMonth(), 1).getLastDate();
				else
					outDate = new Date(currentDate.getYear() - 1, currentDate.getMonth(), currentDate.getDay());
				break;
			case PlusP1Y:
				if (isLastDay)
					outDate = new Date(currentDate.getYear() + 1, currentDate.getMonth(), 1).getLastDate();
				else
					outDate = new Date(currentDate.getYear() + 1, currentDate.getMonth(), currentDate.getDay());
				break;
			case MinusP2Y:
				if (isLastDay)
					outDate = new Date(currentDate.getYear() - 2, currentDate.getMonth(), 1).getLastDate();
				else
					outDate = new Date(currentDate.getYear() - 2, currentDate.getMonth(), currentDate.getDay());
				break;
			case PlusP2Y:
				if (isLastDay)
					outDate = new Date(currentDate.getYear() + 2, currentDate.getMonth(), 1).getLastDate();
				else
					outDate = new Date(currentDate.getYear() + 2, currentDate.getMonth(), currentDate.getDay());
				break;
			case MinusP1M0101:
				outDate = currentDate.getFirstDate().add(DateUnionElement.MinusP1D);
				outDate = outDate.getFirstDate();
				break;
			case MinusP1M1231:
				outDate = currentDate.getFirstDate().add(DateUnionElement.MinusP1D);
				break;
			case MinusP1P0101:
				Date startd = Date.parseDate(startDate);
				if (startd.isLastDay())
					outDate = new Date(startd.getYear() - 1, startd.getMonth(), 1).getLastDate();
				else
					outDate = new Date(startd.getYear() - 1, startd.getMonth(), startd.getDay());
				break;
			case MinusP1P1231:
				if (isLastDay)
					outDate = new Date(currentDate.getYear() - 1, currentDate.getMonth(), 1).getLastDate();
				else
					outDate = new Date(currentDate.getYear() - 1, currentDate.getMonth(), currentDate.getDay());
				break;
			case P0W01:
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(currentDate.toJavaDate());
				outDate = getMondayOfThisWeek(calendar);
				break;
			case P0W07:
				calendar = Calendar.getInstance();
				calendar.setTime(currentDate.toJavaDate());
				outDate = getSundayOfThisWeek(calendar);
				break;
			case MinusP1W01:
				calendar = Calendar.getInstance();
				calendar.setTime(currentDate.toJavaDate());
				calendar.add(Calendar.DATE, -1 * 7);
				outDate = getMondayOfThisWeek(calendar);
				break;
			case MinusP1W07:
				calendar = Calendar.getInstance();
				calendar.setTime(currentDate.toJavaDate());
				calendar.add(Calendar.DATE, -1 * 7);
				outDate = getSundayOfThisWeek(calendar);
				break;
			case P0M01:
				outDate = new Date(currentDate.getYear(), currentDate.getMonth(), 1);
				break;
			case P0M31:
				outDate = new Date(currentDate.getYear(), currentDate.getMonth(), currentDate.getLastDay());
				break;
			case P0Q01:
			case P0Q31:
			case MinusP1Q01:
			case MinusP1Q31:
			case PlusP1Q01:
			case PlusP1Q31:
				outDate = adjustToSpan(dateSpan, currentDate);
				break;
			// Reached by Fix, LatestYearEnd, Custom and Error, which need inputs this overload
			// does not take, so the caller gets null rather than dateRef.
			default:
				System.out.println("未实行时间计算方法：" + dateSpan);
				return null;
			}
			if (outDate == null)
				return dateRef;
			return outDate.toString();
		}
		catch (Exception err)
		{
			LogWatch.error(err);
			return dateRef;
		}
	}

	/**
	 * Maps the month to its calendar quarter and returns the first or last day of that quarter, of
	 * the previous one or of the next one. The year wraps at the ends: from February 2024,
	 * MinusP1Q01 gives 2023-10-01, and from November 2024, PlusP1Q31 gives 2025-03-31. A
	 * non-quarter span, a month outside 1 to 12 or a DateTimeException returns originalDate.
	 */
	private static Date adjustToSpan(XPathDateSpan span, Date originalDate)
	{
		try
		{
			int month = originalDate.getMonth();

			switch (month)
			{
			case 1:
			case 2:
			case 3: //一季度
				switch (span)
				{
				case P0Q01:
					return new Date(originalDate.getYear(), 1, 1);
				case P0Q31:
					return new Date(originalDate.getYear(), 3, 31);
				case MinusP1Q01:
					return new Date(originalDate.getYear() - 1, 10, 1);
				case MinusP1Q31:
					return new Date(originalDate.getYear() - 1, 12, 31);
				case PlusP1Q01:
					return new Date(originalDate.getYear(), 4, 1);
				case PlusP1Q31:
					return new Date(originalDate.getYear(), 6, 30);
				default:
					return originalDate;
				}
			case 4:
			case 5:
			case 6: //二季度
				switch (span)
				{
				case P0Q01:
					return new Date(originalDate.getYear(), 4, 1);
				case P0Q31:
					return new Date(originalDate.getYear(), 6, 30);
				case MinusP1Q01:
					return new Date(originalDate.getYear(), 1, 1);
				case MinusP1Q31:
					return new Date(originalDate.getYear(), 3, 31);
				case PlusP1Q01:
					return new Date(originalDate.getYear(), 7, 1);
				case PlusP1Q31:
					return new Date(originalDate.getYear(), 9, 30);
				default:
					return originalDate;
				}
			case 7:
			case 8:
			case 9: //三季度
				switch (span)
				{
				case P0Q01:
					return new Date(originalDate.getYear(), 7, 1);
				case P0Q31:
					return new Date(originalDate.getYear(), 9, 30);
				case MinusP1Q01:
					return new Date(originalDate.getYear(), 4, 1);
				case MinusP1Q31:
					return new Date(originalDate.getYear(), 6, 30);
				case PlusP1Q01:
					return new Date(originalDate.getYear(), 10, 1);
				case PlusP1Q31:
					return new Date(originalDate.getYear(), 12, 31);
				default:
					return originalDate;
				}
			case 10:
			case 11:
			case 12: //四季度
				switch (span)
				{
				case P0Q01:
					return new Date(originalDate.getYear(), 10, 1);
				case P0Q31:
					return new Date(originalDate.getYear(), 12, 31);
				case MinusP1Q01:
					return new Date(originalDate.getYear(), 7, 1);
				case MinusP1Q31:
					return new Date(originalDate.getYear(), 9, 30);
				case PlusP1Q01:
					return new Date(originalDate.getYear() + 1, 1, 1);
				case PlusP1Q31:
					return new Date(originalDate.getYear() + 1, 3, 31);
				default:
					return originalDate;
				}
			default:
				return originalDate;
			}
		}
		catch (DateTimeException ex)
		{
			ex.printStackTrace();
			return originalDate;
		}
	}

	//计算本周一
	private static Date getMondayOfThisWeek(Calendar cal) throws DateTimeException
	{
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Subtracting one and turning Sunday's 0
		// into 7 numbers the week Monday=1 to Sunday=7, so a Sunday belongs to the week that began
		// six days earlier.
		int day_of_week = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (day_of_week == 0)
			day_of_week = 7;
		// Moves cal back day_of_week-1 days, changing the caller's Calendar: a Wednesday (3) moves
		// back two days to Monday, and a Sunday (7) moves back six.
		cal.add(Calendar.DATE, -day_of_week + 1);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int data = cal.get(Calendar.DATE);
		// Calendar.MONTH is zero-based, hence the +1 for Date.
		return new Date(year, month + 1, data);
	}

	//计算本周末
	public static Date getSundayOfThisWeek(Calendar cal) throws DateTimeException
	{
		int day_of_week = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (day_of_week == 0)
			day_of_week = 7;
		// Moves cal forward 7-day_of_week days in place: a Wednesday (3) moves ahead four days to
		// Sunday, and a Sunday stays put.
		cal.add(Calendar.DATE, -day_of_week + 7);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int data = cal.get(Calendar.DATE);
		return new Date(year, month + 1, data);
	}

	/**
	 * Creates a session whose manager is rooted at the URL of the current working directory. When
	 * its context is a BasicStaticContext, the XFI and XFF function pluggers are registered in the
	 * predefined module so Custom expressions can call those functions; with any other context
	 * type, the session is returned without them.
	 */
	private static XQuerySession createSession2() throws MalformedURLException
	{
		XQuerySession session = new XQuerySessionManager(new File(".").getAbsoluteFile().toURL()).createSession();

		BasicStaticContext sc = null;
		if (session.getContext() instanceof BasicStaticContext)
			sc = (BasicStaticContext) session.getContext();

		if (sc != null)
		{
			sc.getPredefinedModule().registerFunctionPlugger(XfiFunctionPlugger.Plugger);
			sc.getPredefinedModule().registerFunctionPlugger(XffFunctionPlugger.Plugger);
		}

		return session;
	}
}
