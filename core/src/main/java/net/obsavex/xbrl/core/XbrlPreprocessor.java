package net.obsavex.xbrl.core;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Prepares an instance for comparison: the text of facts and period dates is trimmed and numbers are written
 * plainly (leading "+" and zeros, exponents removed), remembering the original text so that {@link #restore}
 * puts it back.
 */
public class XbrlPreprocessor {
	/**
	 * Keyed by identity, so each element gets back its own text even when two elements compare
	 * equal.
	 */
	private final Map<XbrlElement, String> original = new IdentityHashMap<>();
	private boolean wasModified;

	public void preprocessor(XbrlInstance instance) {
		XbrlDocument doc = instance.getOwnerDocument();
		// Read before any text changes, so restore can give the document back the flag it had.
		wasModified = doc != null && doc.isModified();
		for (Fact f : instance.getAllFactList()) {
			if (f.isTuple() || f.isNil())
				continue;
			String text = f.getInnerText();
			if (text == null)
				continue;
			String normalized = text.trim();
			// Only numeric facts without a numerator are rewritten: " +001.50E2 " becomes "150".
			// Text that BigDecimal rejects is only trimmed.
			if (!f.isNonNumeric() && f.getNumerator() == null) {
				try {
					normalized = new java.math.BigDecimal(normalized).toPlainString();
				} catch (NumberFormatException e) {
					// keep the text as it is
				}
			}
			// Only changed elements are recorded, so restore touches nothing else.
			if (!normalized.equals(text)) {
				original.put(f, text);
				f.setInnerText(normalized);
			}
		}
		for (Context c : instance.getContexts()) {
			Period p = c.getPeriod();
			if (p == null)
				continue;
			for (DateUnionElement d : p.children(DateUnionElement.class)) {
				String text = d.getInnerText();
				if (text != null && !text.trim().equals(text)) {
					original.put(d, text);
					d.setInnerText(text.trim());
				}
			}
			c.process(null);
		}
	}

	public void restore(XbrlInstance instance) {
		for (Map.Entry<XbrlElement, String> e : original.entrySet())
			e.getKey().setInnerText(e.getValue());
		// Cleared, so a second restore writes nothing.
		original.clear();
		for (Context c : instance.getContexts())
			c.process(null);
		XbrlDocument doc = instance.getOwnerDocument();
		if (doc != null)
			doc.setModified(wasModified);
	}
}
