package net.obsavex.xbrl.core;

/**
 * The xbrli:entity of a context: its identifier and an optional segment.
 */
public class Entity extends XbrlElement {

	public Entity(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	public Identifier getIdentifier() {
		return (Identifier) child(XbrlConstants.Xbrli, "identifier");
	}

	public Segment getSegment() {
		return (Segment) child(XbrlConstants.Xbrli, "segment");
	}

	/** A new xbrli:identifier (not attached). */
	public Identifier createIdentifier() {
		return (Identifier) newElement(XbrlConstants.Xbrli, "identifier");
	}

	/** A new xbrli:segment (not attached). */
	public Segment createSegment() {
		return (Segment) newElement(XbrlConstants.Xbrli, "segment");
	}

	/** Same identifier (scheme and value) and the same segment (dimension members and other content). */
	public boolean XdtEqual(Entity other) {
		if (other == null)
			return false;
		Identifier a = getIdentifier(), b = other.getIdentifier();
		// An entity without an identifier equals only another without one.
		if (a == null || b == null)
			return a == b;
		// Scheme and value are compared exactly here, with no trimming or case folding.
		if (!java.util.Objects.equals(a.getScheme(), b.getScheme())
				|| !java.util.Objects.equals(a.getIdentifierValue(), b.getIdentifierValue()))
			return false;
		Segment s1 = getSegment(), s2 = other.getSegment();
		// The dimension members and the rest of the segment content must both match.
		return XEqual.membersEqual(s1, s2) && XEqual.sequenceEqual(s1, s2, true);
	}
}
