/*
 * Turns the results of compiled queries into plain Java values. It lists the variables an
 * expression uses without declaring them, and it computes the effective boolean value of a result
 * sequence by moving the sequence's cursor. Only the atomic path puts the cursor back at the
 * start; a node result leaves it on the first item.
 */
package net.obsavex.xbrl.core.extensions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import system.qizx.api.EvaluationException;
import system.qizx.api.Expression;
import system.qizx.api.Item;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.xquery.XQItem;

/**
 * Helpers on compiled queries and their results.
 */
public final class XQueryExtensions {
	private XQueryExtensions() {
	}

	/** The variables a compiled query uses and does not declare, as an ArrayList of QName. */
	public static List<QName> GetVariables(Expression expression) {
		// Copies the array into a new ArrayList, so callers can add to or remove from the list.
		return new ArrayList<>(Arrays.asList(expression.getVariableNames()));
	}

	/** The effective boolean value of a result (XPath 2.0, 2.4.3). */
	public static boolean IsEffectiveBoolean(ItemSequence seq) {
		if (seq == null)
			return false;
		try {
			// Starts from the first item even if the sequence was already read.
			seq.moveTo(0);
			if (!seq.moveToNextItem())
				return false;
			Item first = seq.getCurrentItem();
			// A node in first place makes the value true, whatever items follow it.
			if (first.isNode())
				return true;
			// Looks ahead for a second item, because more than one atomic item has no effective
			// boolean value.
			boolean single = !seq.moveToNextItem();
			seq.moveTo(0);
			if (!single)
				throw new EvaluationException("FORG0006: the effective boolean value of a sequence of atomic values");
			return effectiveBoolean(first);
		} catch (EvaluationException e) {
			throw e;
		}
	}

	/** The effective boolean value of one atomic item. */
	static boolean effectiveBoolean(Item item) {
		if (item instanceof XQItem) {
			XdmItem v = ((XQItem) item).getValue();
			if (v instanceof XdmAtomicValue) {
				XdmAtomicValue a = (XdmAtomicValue) v;
				String type = a.getPrimitiveTypeName().getLocalName();
				switch (type) {
				case "boolean":
					// Both lexical forms of true, "true" and "1", count as true.
					return "true".equals(a.getStringValue()) || "1".equals(a.getStringValue());
				case "string":
				case "anyURI":
				case "untypedAtomic":
					return !a.getStringValue().isEmpty();
				case "decimal":
				case "integer":
					return new BigDecimal(a.getStringValue()).signum() != 0;
				case "double":
				case "float": {
					// Double.parseDouble does not read the XML form "INF", so it is rewritten
					// first; for example "-INF" becomes "-Infinity", which is true. NaN is false.
					double d = Double.parseDouble(a.getStringValue().replace("INF", "Infinity"));
					return d != 0 && !Double.isNaN(d);
				}
				default:
					throw new EvaluationException("FORG0006: no effective boolean value for xs:" + type);
				}
			}
		}
		// Items that do not wrap a Saxon atomic value are judged by their string: "true" or
		// "false" as written, then the sign of a number ("0.0" gives false), else whether the
		// string is non-empty ("abc" gives true).
		String s = item.getString();
		if ("true".equals(s) || "false".equals(s))
			return "true".equals(s);
		try {
			return new BigDecimal(s.trim()).signum() != 0;
		} catch (NumberFormatException e) {
			return !s.isEmpty();
		}
	}
}
