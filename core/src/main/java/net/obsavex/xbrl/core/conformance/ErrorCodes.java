package net.obsavex.xbrl.core.conformance;

import java.util.LinkedHashMap;
import java.util.Map;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XQName;

/**
 * The error codes of the XBRL specifications as QNames. A code is written "prefix:LocalName" (xbrldte:..., xbrlve:...),
 * with the usual prefix of its specification, or as a section number of XBRL 2.1 ("xbrl.4.9"), which has no namespace.
 */
final class ErrorCodes {
	/** The usual prefixes of the error namespaces. */
	static final Map<String, String> NAMESPACES = new LinkedHashMap<String, String>();

	static {
		NAMESPACES.put("xbrldte", "http://xbrl.org/2005/xbrldt/errors");
		NAMESPACES.put("xbrldie", "http://xbrl.org/2005/xbrldi/errors");
		NAMESPACES.put("xbrlve", "http://xbrl.org/2008/variable/errors");
		NAMESPACES.put("xbrlfe", "http://xbrl.org/2008/formula/errors");
		NAMESPACES.put("xbrlvarinste", "http://xbrl.org/2010/variable/instance/error");
		NAMESPACES.put("xbrlcae", "http://xbrl.org/2010/consistency-assertion/errors");
		NAMESPACES.put("xbrlvaage", "http://xbrl.org/2010/variable/aspect-cover/error");
		NAMESPACES.put("xbrlmsge", "http://xbrl.org/2010/message/error");
		NAMESPACES.put("xbrlgene", "http://xbrl.org/2008/generic/error");
		NAMESPACES.put("xbrlle", "http://xbrl.org/2008/label/error");
		NAMESPACES.put("xbrlre", "http://xbrl.org/2008/reference/error");
		NAMESPACES.put("xbrlcfie", "http://xbrl.org/2010/custom-function/implementation/error");
		NAMESPACES.put("xbrlacfe", "http://xbrl.org/2010/assertion/consistency/function/error");
		NAMESPACES.put("xfie", "http://www.xbrl.org/2008/function/instance/error");
		NAMESPACES.put("xffe", "http://www.xbrl.org/2010/function/formula/error");
		NAMESPACES.put("err", "http://www.w3.org/2005/xqt-errors");
		NAMESPACES.put("xbrli", "http://www.xbrl.org/2003/instance");
	}

	private ErrorCodes() {
	}

	/** The QName of a code; a prefix that is not known keeps its text as prefix, with no namespace. */
	static QName toQName(String code) {
		if (code == null)
			return null;
		code = code.trim();
		if (code.isEmpty())
			return null;
		int p = code.indexOf(':');
		// With no colon, or a colon first or last, the whole text is the local name with no
		// namespace, as for "xbrl.4.9".
		if (p <= 0 || p == code.length() - 1)
			return IQName.get("", code);
		String prefix = code.substring(0, p);
		String ns = NAMESPACES.get(prefix);
		// An unknown prefix is kept on the QName, so matches can still compare prefixes when the
		// namespace is empty.
		return new XQName(ns == null ? "" : ns, code.substring(p + 1), prefix);
	}

	/** The prefixes of the errors that formula, its variables, assertions and functions raise. */
	private static final java.util.Set<String> FORMULA_PREFIXES = new java.util.HashSet<String>(java.util.Arrays.asList(
			"xbrlve", "xbrlfe", "xbrlvarinste", "xbrlcae", "xbrlvaage", "xbrlmsge", "xbrlcfie", "xbrlacfe", "xfie", "xffe", "err"));

	/** Whether a code is one that formula processing raises. */
	static boolean isFormulaError(QName code) {
		if (code == null)
			return false;
		String prefix = prefixOf(code.getNamespaceURI());
		// A known namespace decides; otherwise the written prefix does, as for codes read with an
		// unknown prefix.
		return FORMULA_PREFIXES.contains(prefix != null ? prefix : code.getPrefix());
	}

	/** The usual prefix of an error namespace, or null. */
	static String prefixOf(String ns) {
		// Linear scan in insertion order; the first prefix mapped to the namespace wins.
		for (Map.Entry<String, String> e : NAMESPACES.entrySet())
			if (e.getValue().equals(ns))
				return e.getKey();
		return null;
	}

	/**
	 * Whether an error that occurred meets the expected one: the same QName; the same local name under the same
	 * prefix when either has no namespace; or, for XBRL 2.1 section numbers, a subsection of the expected one
	 * ("xbrl.4.6.2" meets "xbrl.4.6").
	 */
	static boolean matches(QName expected, QName occurred) {
		if (expected == null || occurred == null)
			return false;
		if (expected.equals(occurred))
			return true;
		String el = expected.getLocalPart(), ol = occurred.getLocalPart();
		String ens = expected.getNamespaceURI(), ons = occurred.getNamespaceURI();
		// A code read with an unknown prefix has no namespace; it still meets a namespaced one of
		// the same local name when the prefixes agree or one is missing.
		if (el.equals(ol) && (ens.isEmpty() || ons.isEmpty())) {
			String ep = expected.getPrefix(), op = occurred.getPrefix();
			return ep == null || op == null || ep.isEmpty() || op.isEmpty() || ep.equals(op);
		}
		// The dot after the expected number keeps "xbrl.4.1" from meeting "xbrl.4.10".
		return ens.isEmpty() && ons.isEmpty() && el.startsWith("xbrl.") && ol.startsWith(el + ".");
	}
}
