package net.obsavex.xbrl.core.dimension;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.OpenContextComponent;
import net.obsavex.xbrl.core.XbrlConcept;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * A hypercube as a has-hypercube relationship (all or notAll) of a primary item uses it: its dimensions with
 * their domains, the context element the dimension members go in, and whether it is closed.
 */
public class XdtCompiledHypercube {
	private final XbrlConcept concept;
	private final boolean all;
	private final boolean closed;
	private final ContextElementType contextElement;
	private final List<XdtDimension> dimensions = new ArrayList<>();

	XdtCompiledHypercube(XbrlConcept concept, boolean all, boolean closed, ContextElementType contextElement) {
		this.concept = concept;
		this.all = all;
		this.closed = closed;
		this.contextElement = contextElement;
	}

	/** The hypercube item. */
	public XbrlConcept getConcept() {
		return concept;
	}

	/** False for a notAll relationship: a context the hypercube accepts is then invalid. */
	boolean isAll() {
		return all;
	}

	public boolean isClosed() {
		return closed;
	}

	/** Where the dimension members go: segment or scenario. */
	public ContextElementType getContextElement() {
		return contextElement;
	}

	public XdtDimension[] getDimensions() {
		// A new array each call, so changing it leaves the cube as it is.
		return dimensions.toArray(new XdtDimension[dimensions.size()]);
	}

	public XdtDimension getDimension(QName dimension) {
		// First match by QName; compileHypercube never adds a dimension twice.
		for (XdtDimension d : dimensions)
			if (d.getQName().equals(dimension))
				return d;
		return null;
	}

	public boolean containsDimension(QName dimension) {
		return getDimension(dimension) != null;
	}

	void addDimension(XdtDimension dimension) {
		dimensions.add(dimension);
	}

	/**
	 * How well a dimension value fits the hypercube: 1 when the hypercube has the dimension and the member (an
	 * explicit member's QName) is a usable member of it, or when no member is given (a typed member); else 0.
	 */
	public int tryDimension(QName dimension, Object member) {
		XdtDimension d = getDimension(dimension);
		if (d == null)
			return 0;
		if (member == null)
			return 1;
		// A member given for a typed dimension never fits.
		if (d.isTyped())
			return 0;
		return member instanceof QName && d.isEffectiveMember((QName) member) ? 1 : 0;
	}

	/**
	 * True when the context has a valid value for each dimension in the context element of the hypercube (the
	 * default member where it has none) and, for a closed hypercube, nothing else there.
	 */
	boolean accepts(Context context) {
		// With contextElement None there is no container, so each dimension can only be met by its
		// default.
		OpenContextComponent container = contextElement == ContextElementType.Segment ? context.getSegment()
				: contextElement == ContextElementType.Scenario ? context.getScenario() : null;
		Map<QName, MemberElement> values = new LinkedHashMap<>();
		boolean other = false;
		if (container != null)
			for (XdmNode n = container.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof MemberElement) {
					QName dim = ((MemberElement) n).getDimension();
					if (dim != null)
						values.putIfAbsent(dim, (MemberElement) n);
				} else if (n instanceof XdmElement)
					other = true;
		for (XdtDimension d : dimensions) {
			MemberElement m = values.get(d.getQName());
			if (m == null) {
				// A dimension missing here fails when getDimensionValue of the context still
				// returns a value for it, or when it has no default that is a usable member
				// (isEffectiveMember(null) is false).
				if (context.getDimensionValue(d.getQName()) != null || !d.isEffectiveMember(d.getDefaultMember()))
					return false;
			} else if (d.isTyped()) {
				// Only the kind of member is checked here; the content of a typed member is
				// checked with the context.
				if (!(m instanceof TypedMember))
					return false;
			} else if (!(m instanceof ExplicitMember) || !d.isEffectiveMember(((ExplicitMember) m).getDimensionContent()))
				return false;
		}
		// An open hypercube ignores other elements and dimensions in the container.
		if (closed) {
			if (other)
				return false;
			for (QName dim : values.keySet())
				if (!containsDimension(dim))
					return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return (all ? "all " : "notAll ") + concept.getPrefixedName() + " " + dimensions;
	}
}
