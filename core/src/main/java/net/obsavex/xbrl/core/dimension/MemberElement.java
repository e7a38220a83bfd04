package net.obsavex.xbrl.core.dimension;

import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.OpenContextComponent;
import net.obsavex.xbrl.core.XEqual;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlElement;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * A dimension member of a context (xbrldi:explicitMember or xbrldi:typedMember): its @dimension names the
 * dimension.
 */
public class MemberElement extends XbrlElement {

	public MemberElement(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	public QName getDimension() {
		String d = getAttributeValue("dimension");
		// A member without @dimension has no dimension; the repetition check of XdtProcessor
		// passes over it.
		return d == null ? null : resolveQName(d);
	}

	public void setDimension(QName dimension) {
		setAttribute("dimension", prefixedName(dimension));
		XbrlDocument doc = getOwnerDocument();
		if (doc != null)
			doc.setModified(true);
	}

	/**
	 * The value of the member: the member QName of an explicit member, the element holding the value of a typed
	 * member (null when it has none).
	 */
	public Object getDimensionContent() {
		// Only the first child element counts; text and comments are skipped, so text-only content
		// gives null.
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof XdmElement)
				return n;
		return null;
	}

	public String getPrefixedName(QName name) {
		return prefixedName(name);
	}

	@Override
	public OpenContextComponent getParent() {
		// Any other parent, or none, gives null, and getContainerType then answers None.
		return super.getParent() instanceof OpenContextComponent ? (OpenContextComponent) super.getParent() : null;
	}

	/** Whether the member sits in a segment or in a scenario. */
	public ContextElementType getContainerType() {
		OpenContextComponent p = getParent();
		return p == null ? ContextElementType.None : p.getContainerType();
	}

	public boolean isExplicitMember() {
		return this instanceof ExplicitMember;
	}

	/** The same dimension with an equal member. */
	public boolean SEqual2(MemberElement other) {
		// Two null dimensions count as the same dimension here; the member test follows only then.
		return other != null && java.util.Objects.equals(getDimension(), other.getDimension())
				&& XEqual.memberEqual(this, other);
	}
}
