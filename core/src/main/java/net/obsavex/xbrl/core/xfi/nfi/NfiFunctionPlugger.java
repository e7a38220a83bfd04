package net.obsavex.xbrl.core.xfi.nfi;

import static net.obsavex.xbrl.core.xfi.internal.XfiExtensions.*;

import java.math.BigDecimal;
import java.math.RoundingMode;

import system.qizx.xquery.FunctionPlugger;
import system.qizx.xquery.PredefinedModule;

/**
 * Number functions (prefix nfi) for the queries of the database templates: reading numbers written with group
 * separators or full-width digits, and rounding half up.
 */
public final class NfiFunctionPlugger implements FunctionPlugger {
	public static final String NFI_NS = "http://xbrl.vendor.example/2014/function/number";

	public static final FunctionPlugger Plugger = new NfiFunctionPlugger();

	private NfiFunctionPlugger() {
	}

	/** The number a text stands for (group separators, full-width digits, a trailing % and (n) negation allowed). */
	static BigDecimal parse(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder();
		boolean negative = false, percent = false;
		for (char c : s.trim().toCharArray()) {
			// Full-width digits, point and minus become ASCII before the checks below.
			if (c >= '\uFF10' && c <= '\uFF19')
				c = (char) ('0' + (c - '\uFF10'));
			else if (c == '\uFF0E')
				c = '.';
			else if (c == '\uFF0D')
				c = '-';
			if (c == ',' || c == '\uFF0C' || c == ' ' || c == '\u00A0')
				continue;
			// Any opening parenthesis negates, so "(1,234)" gives -1234.
			if (c == '(' || c == '\uFF08') {
				negative = true;
				continue;
			}
			if (c == ')' || c == '\uFF09')
				continue;
			// "12.5%" gives 0.125, and "(5%)" gives -0.05.
			if (c == '%' || c == '\uFF05') {
				percent = true;
				continue;
			}
			sb.append(c);
		}
		// Text made only of separators, parentheses or % gives null, so nfi:number returns empty.
		if (sb.length() == 0)
			return null;
		BigDecimal d = new BigDecimal(sb.toString());
		if (percent)
			d = d.movePointLeft(2);
		return negative ? d.negate() : d;
	}

	@Override
	public void plug(PredefinedModule m) {
		m.declareNamespace("nfi", NFI_NS);
		declare(m, NFI_NS, "number", 1, 1, a -> decimal(parse(text(a[0]))));
		declare(m, NFI_NS, "round", 2, 2, a -> {
			BigDecimal x = number(a[0]), d = number(a[1]);
			// The digit count is truncated to an int. A negative count rounds left of the point,
			// so round(1250, -2) gives 1.3E+3.
			return x == null || d == null ? empty() : decimal(x.setScale(d.intValue(), RoundingMode.HALF_UP));
		});
	}
}
