package net.obsavex.xbrl.core.xfi.extension;

import static net.obsavex.xbrl.core.xfi.internal.XfiExtensions.*;

import java.math.BigDecimal;
import java.math.MathContext;
import java.time.LocalDate;
import java.time.LocalDateTime;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Period;
import net.obsavex.xbrl.core.PeriodType;
import system.qizx.xdm.XdmNode;
import system.qizx.xquery.FunctionPlugger;
import system.qizx.xquery.PredefinedModule;

/**
 * The extension functions (prefix xfix) that the generated formulas and the template date spans call: period
 * relations, numeric helpers and calendar arithmetic.
 */
public final class XfixFunctionPlugger implements FunctionPlugger {
	/**
	 * f declares every function under this namespace and again under XFIX_NS_2014; only this one
	 * is bound to the xfix prefix in plug.
	 */
	public static final String XFIX_NS = "http://www.xbrl.org/2008/function/instance/extension";
	/** The namespace of the 2014 edition of the same functions (the formula templates of 2013-12-31 use it). */
	public static final String XFIX_NS_2014 = "http://www.xbrl.org/2014/function/instance/extension";

	public static final FunctionPlugger Plugger = new XfixFunctionPlugger();

	/** The decimals that xfix:decimals gives for a fact reported exactly (INF). */
	static final int INF_DECIMALS = 99;

	private XfixFunctionPlugger() {
	}

	private static void f(PredefinedModule m, String name, int min, int max, Body body) {
		declare(m, XFIX_NS, name, min, max, body);
		declare(m, XFIX_NS_2014, name, min, max, body);
	}

	/**
	 * True when the instant period (of a fact, a context or a period element) is the start or the end ('start' or
	 * 'end') of the duration of one of the facts.
	 */
	static boolean instantDuration(XdmNode instant, java.util.List<Fact> durations, String boundary) {
		// A node with no period, or with a non-instant one, is never a boundary.
		Period p = period(instant);
		if (p == null || p.getPeriodType() != PeriodType.Instant)
			return false;
		// Both sides are compared as points in time. An instant date means the next midnight and a
		// start date means its own midnight, so instant 2019-12-31 (2020-01-01T00:00) matches the
		// start of a duration from 2020-01-01.
		LocalDateTime at = endDateTime(p.getInstant());
		for (Fact f : durations) {
			Context c = f.getContext();
			Period d = c == null ? null : c.getPeriod();
			// Facts without a context or a duration period, and forever durations, are skipped.
			if (d == null || d.getPeriodType() != PeriodType.Duration || d.isForever())
				continue;
			// Any boundary text other than "start" compares the end.
			LocalDateTime t = "start".equals(boundary) ? startDateTime(d.getStartDate()) : endDateTime(d.getEndDate());
			if (at.equals(t))
				return true;
		}
		return false;
	}

	static LocalDate firstDayOfQuarter(LocalDate d) {
		// Month 8 gives ((8 - 1) / 3) * 3 + 1 = 7, so 2021-08-15 gives 2021-07-01.
		return LocalDate.of(d.getYear(), ((d.getMonthValue() - 1) / 3) * 3 + 1, 1);
	}

	@Override
	public void plug(PredefinedModule m) {
		m.declareNamespace("xfix", XFIX_NS);
		f(m, "instantDuration", 3, 3, a -> bool(instantDuration(node(a[0]), facts(a[1]), text(a[2]).trim())));
		f(m, "power", 2, 2, a -> {
			BigDecimal base = number(a[0]), exp = number(a[1]);
			if (base == null || exp == null)
				return empty();
			// Whole exponents up to 999 in size are computed exactly; "2.0" counts, since trailing
			// zeros are stripped. A negative one divides to 34 digits, and a zero base then
			// throws.
			if (exp.stripTrailingZeros().scale() <= 0 && exp.abs().compareTo(BigDecimal.valueOf(999)) <= 0) {
				int n = exp.intValueExact();
				return decimal(n >= 0 ? base.pow(n) : BigDecimal.ONE.divide(base.pow(-n), MathContext.DECIMAL128));
			}
			// Any other exponent goes through double; a NaN or infinite result makes
			// BigDecimal.valueOf throw.
			return decimal(BigDecimal.valueOf(Math.pow(base.doubleValue(), exp.doubleValue())));
		});
		f(m, "decimals", 1, 1, a -> {
			XdmNode n = node(a[0]);
			if (!(n instanceof Fact))
				return decimal(BigDecimal.ZERO);
			Fact fact = (Fact) n;
			// A non-fact, or a fact with neither decimals nor precision, gives 0.
			if (fact.getDecimals() == null && fact.getPrecision() == null)
				return decimal(BigDecimal.ZERO);
			int d = fact.inferredDecimals();
			return decimal(BigDecimal.valueOf(d == Integer.MAX_VALUE ? INF_DECIMALS : d));
		});
		f(m, "square", 1, 1, a -> {
			BigDecimal x = number(a[0]);
			return x == null ? empty() : decimal(x.multiply(x));
		});
		f(m, "sqrt", 1, 1, a -> {
			BigDecimal x = number(a[0]);
			return x == null ? empty() : decimal(x.sqrt(MathContext.DECIMAL64));
		});
		f(m, "fact-has-axis-count", 1, 1, a -> {
			Context c = fact(a[0]).getContext();
			return decimal(BigDecimal.valueOf(c == null ? 0 : c.getDimensionContents().size()));
		});
		f(m, "add-months", 2, 2, a -> {
			LocalDate d = toDate(a[0]);
			BigDecimal n = number(a[1]);
			if (d == null || n == null)
				return empty();
			// Fractional months are truncated. plusMonths clamps to the end of the month, so 01-31
			// plus one month gives 02-28 or 02-29; below, 2023-02-28 plus one month becomes
			// 2023-03-31.
			LocalDate r = d.plusMonths(n.longValue());
			// the last day of a month stays the last day of the month
			if (d.getDayOfMonth() == d.lengthOfMonth())
				r = r.withDayOfMonth(r.lengthOfMonth());
			return date(r);
		});
		f(m, "first-day-of-month", 1, 1, a -> {
			LocalDate d = toDate(a[0]);
			return d == null ? empty() : date(d.withDayOfMonth(1));
		});
		f(m, "last-day-of-month", 1, 1, a -> {
			LocalDate d = toDate(a[0]);
			return d == null ? empty() : date(d.withDayOfMonth(d.lengthOfMonth()));
		});
		f(m, "first-day-of-quarter", 1, 1, a -> {
			LocalDate d = toDate(a[0]);
			return d == null ? empty() : date(firstDayOfQuarter(d));
		});
		f(m, "last-day-of-quarter", 1, 1, a -> {
			LocalDate d = toDate(a[0]);
			if (d == null)
				return empty();
			// 2021-08-15 gives 07-01, then 09-01, then 09-30.
			LocalDate e = firstDayOfQuarter(d).plusMonths(2);
			return date(e.withDayOfMonth(e.lengthOfMonth()));
		});
	}

}
