package net.obsavex.xbrl.core;


import net.obsavex.xbrl.core.dimension.ExplicitMember;
import net.obsavex.xbrl.core.dimension.MemberElement;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * The open content of a context: xbrli:segment or xbrli:scenario, holding dimension members (xbrldi) and other
 * elements.
 */
public class OpenContextComponent extends XbrlElement {

	public OpenContextComponent(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	/** Where dimension members of this component sit. */
	public ContextElementType getContainerType() {
		// Any name other than segment counts as a scenario.
		return "segment".equals(getLocalName()) ? ContextElementType.Segment : ContextElementType.Scenario;
	}

	/** A new xbrldi:explicitMember (not attached). */
	public ExplicitMember createExplicitMember() {
		return (ExplicitMember) getOwnerDocument().createElement(QNameConstants.explicitMember);
	}

	/** True when the component holds elements other than dimension members. */
	public boolean hasNonXdtOcc() {
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof XdmElement && !(n instanceof MemberElement))
				return true;
		return false;
	}

	/** s-equality of the non-dimension content (XBRL 2.1 4.10). */
	public boolean nonXdtEqual(OpenContextComponent other) {
		return XEqual.sequenceEqual(this, other, true);
	}
}
