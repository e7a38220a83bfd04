/*
 * Reads and writes the xbrldt attributes of a definition arc (targetRole, closed, contextElement,
 * usable) as typed values.
 */
package net.obsavex.xbrl.core;

/**
 * A link:definitionArc, with the XBRL Dimensions attributes.
 */
public class DefinitionArc extends Arc {

	public DefinitionArc(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	public String getTargetRole() {
		return attr(XbrlConstants.Xbrldt, "targetRole");
	}

	public boolean isClosed() {
		String s = attr(XbrlConstants.Xbrldt, "closed");
		// Only "true" or "1", after trimming, count as closed; an absent attribute reads as false.
		return s != null && ("true".equals(s.trim()) || "1".equals(s.trim()));
	}

	public void setClosed(boolean closed) {
		setAttr(XbrlConstants.Xbrldt, "closed", Boolean.toString(closed));
	}

	public void setClosed(Object closed) {
		// Boolean.parseBoolean ignores case, so "TRUE" sets true; null or any other text, "1"
		// included, sets false.
		setClosed(closed != null && Boolean.parseBoolean(closed.toString().trim()));
	}

	public ContextElementType getContextElement() {
		return ContextElementType.parse(attr(XbrlConstants.Xbrldt, "contextElement"));
	}

	public void setContextElement(ContextElementType type) {
		setAttr(XbrlConstants.Xbrldt, "contextElement",
				type == null || type == ContextElementType.None ? null : type == ContextElementType.Segment ? "segment" : "scenario");
	}

	public boolean isUsable() {
		String s = attr(XbrlConstants.Xbrldt, "usable");
		// Usable is the default: only a trimmed "false" or "0" makes the arc unusable.
		return s == null || !("false".equals(s.trim()) || "0".equals(s.trim()));
	}
}
