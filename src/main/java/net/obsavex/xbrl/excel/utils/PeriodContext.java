/*
 * Resolves each named period date of a report context into a concrete date, using the report start
 * and end dates as the base. Dates may refer to other dates, so resolution runs in repeated passes
 * until no reference is left empty or ten passes are used. Results are written both to each
 * XmtPeriodDate's value and to the caller's map.
 */
package net.obsavex.xbrl.excel.utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.excel.template.XPathDateSpan;
import net.obsavex.xbrl.excel.template.XmtContexts;
import net.obsavex.xbrl.excel.template.XmtPeriodDate;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.util.time.Date;

public class PeriodContext {

	public PeriodContext(String start, String end, XmtContexts context) {
		this.reportEndDate = end;
		this.reportStartDate = start;
		this.context = context;
	}

	public String reportEndDate; // 年底日期
	public String reportStartDate;
	public XmtContexts context; // 报告期上下文

	/**
	 * A null map is replaced by a local one, so results then reach only the period dates
	 * themselves.
	 */
	public void calculateDates(Map<String, String> periodDates) {
		if (periodDates == null)
			periodDates = new HashMap<String, String>();
		String endDate = this.reportEndDate;
		// 没有日期，使用当前年份
		if (StringUtils.isEmpty(endDate)) {
			int y = Calendar.getInstance().get(Calendar.YEAR);
			endDate = Integer.toString(y) + "-12-31";
		}
		String startDate = this.reportStartDate;
		if (StringUtils.isEmpty(startDate)) {
			int y = Calendar.getInstance().get(Calendar.YEAR);
			startDate = Integer.toString(y) + "-01-01";
		}

		// Every period date is cleared first so nothing from an earlier run counts as resolved;
		// a fixed date without a reference keeps its configured value.
		for (XmtPeriodDate pd : context.getPeriodDates()) {
			periodDates.put(pd.name, null);
			if (pd.calcMethod != XPathDateSpan.Fix || !StringUtils.isEmpty(pd.refDate))
				pd.value = null;
		}
		// The first pass always runs; later passes run only while some date's reference was still
		// empty. Example: A refers to B and is listed first, so pass one skips A and resolves B,
		// pass two resolves A, and the loop stops.
		for (int tryTimes = 0, failedCount = 0; tryTimes == 0 || (tryTimes < 10 && failedCount != 0); tryTimes++) {
			failedCount = 0;
			for (XmtPeriodDate pd : context.getPeriodDates()) {
				String myValue = periodDates.get(pd.name);
				if (myValue != null)
					continue;

				String refDate = endDate;
				if (!StringUtils.isEmpty(pd.refDate)) {
					refDate = context.getPeriodDate(pd.refDate);
					if (StringUtils.isEmpty(refDate)) {
						failedCount++;
						continue;
					}
				}
				// A fixed date with its own value takes that value as its reference instead of the
				// end date or the referenced date.
				if (pd.calcMethod == XPathDateSpan.Fix && !StringUtils.isEmpty(pd.value)) {
					refDate = pd.value;
				}
				try {
					Date theDay = XPathDateSpan.calcDate(pd.name, pd.calcMethod, startDate, refDate, pd.calcXPath);
					if (theDay != null) {
						myValue = theDay.toString();					
					}
						
				} catch (Exception ex) {
					LogWatch.error(ex);
				}
				// A failed or null calculation stores null, so that date is tried again in any
				// later pass.
				pd.value = myValue;
				periodDates.put(pd.name, myValue);
			}
		}
	}

}
