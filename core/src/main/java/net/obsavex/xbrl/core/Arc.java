/*
 * Reads and writes the xlink:from, to, arcrole and title of an XLink arc, along with its plain
 * order, priority and use attributes, through the XbrlElement helpers. A missing or malformed
 * number falls back to a default instead of throwing.
 */
package net.obsavex.xbrl.core;

import java.math.BigDecimal;

/**
 * An XLink arc of an extended link.
 */
public class Arc extends XbrlElement {

	public Arc(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	public String getFrom() {
		return xlink("from");
	}

	public void setFrom(String from) {
		setXlink("from", from);
	}

	public String getTo() {
		return xlink("to");
	}

	public void setTo(String to) {
		setXlink("to", to);
	}

	public String getArcrole() {
		return xlink("arcrole");
	}

	public void setArcrole(String arcrole) {
		setXlink("arcrole", arcrole);
	}

	public String getTitle() {
		return xlink("title");
	}

	public void setTitle(String title) {
		setXlink("title", title);
	}

	/** The order attribute (1 when absent). */
	public BigDecimal getOrder() {
		// Absent, blank or non-decimal order gives 1. For example, " 2.5 " gives 2.5 after
		// trimming, and "x" gives 1.
		String s = getAttributeValue("order");
		if (s == null || s.trim().isEmpty())
			return BigDecimal.ONE;
		try {
			return new BigDecimal(s.trim());
		} catch (NumberFormatException e) {
			return BigDecimal.ONE;
		}
	}

	public void setOrder(String order) {
		setAttr("", "order", order);
	}

	public void setOrder(BigDecimal order) {
		setOrder(order == null ? null : order.toPlainString());
	}

	/** The priority attribute (0 when absent). */
	public int getPriority() {
		String s = getAttributeValue("priority");
		try {
			// A null priority gives 0. "-1" gives -1, while "1.5" fails parseInt and gives 0.
			return s == null ? 0 : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void setPriority(int priority) {
		setAttr("", "priority", Integer.toString(priority));
	}

	public ArcUse getUse() {
		return ArcUse.parse(getAttributeValue("use"));
	}

	public void setUse(ArcUse use) {
		// Only Prohibited writes a value. Optional passes null, and getUse reads anything other
		// than "prohibited" as Optional.
		setAttr("", "use", use == ArcUse.Prohibited ? "prohibited" : null);
	}

	public boolean isProhibited() {
		return getUse() == ArcUse.Prohibited;
	}

	public ExtendedLink getOwnerExtended() {
		// The result is null when the parent is missing or is not an ExtendedLink.
		return getParent() instanceof ExtendedLink ? (ExtendedLink) getParent() : null;
	}

	public static boolean isStandardArcrole(String arcrole) {
		return XbrlHelper.isStandardArcrole(arcrole);
	}

	@Override
	public void setAttribute(String name, String value) {
		// touch() runs only after the base class has applied the change.
		super.setAttribute(name, value);
		touch();
	}
}
