package net.obsavex.xbrl.core.xff;

import static net.obsavex.xbrl.core.xfi.internal.XfiExtensions.*;

import net.obsavex.xbrl.core.xfi.internal.XfiExtensions;
import system.qizx.xquery.FunctionPlugger;
import system.qizx.xquery.PredefinedModule;

/**
 * The formula functions of the function registry (prefix xff): they ask the formula processor about the
 * evaluation in progress (fallback values, aspects not covered by filters).
 */
public final class XffFunctionPlugger implements FunctionPlugger {
	/**
	 * Functions are declared under this namespace, so the xff prefix is only a default binding.
	 */
	public static final String XFF_NS = "http://www.xbrl.org/2010/function/formula";

	public static final FunctionPlugger Plugger = new XffFunctionPlugger();

	private XffFunctionPlugger() {
	}

	/**
	 * These functions read the evaluation in progress. Calling one outside an evaluation fails
	 * here with an error instead of returning a value.
	 */
	private static Scope scope() {
		Scope s = XfiExtensions.getScope();
		if (s == null)
			throw new IllegalStateException("no formula evaluation is in progress");
		return s;
	}

	@Override
	public void plug(PredefinedModule m) {
		m.declareNamespace("xff", XFF_NS);
		// The single argument is the variable's QName.
		declare(m, XFF_NS, "has-fallback-value", 1, 1, a -> bool(scope().hasFallbackValue(toQName(a[0]))));
		// The first argument is the aspect name, trimmed. The optional second argument is a
		// dimension QName, passed as null when absent.
		declare(m, XFF_NS, "uncovered-aspect", 1, 2,
				a -> scope().uncoveredAspect(text(a[0]).trim(), a.length > 1 ? toQName(a[1]) : null));
		// Both of these share uncoveredAspect, with a fixed aspect name and no dimension.
		declare(m, XFF_NS, "uncovered-non-dimensional-aspects", 0, 0, a -> scope().uncoveredAspect("#non-dimensional", null));
		declare(m, XFF_NS, "uncovered-dimensional-aspects", 0, 0, a -> scope().uncoveredAspect("#dimensional", null));
	}
}
