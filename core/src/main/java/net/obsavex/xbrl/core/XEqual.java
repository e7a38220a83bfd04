/*
 * Decides whether two XML elements, or two sets of dimension members, count as equal. sEqual
 * compares node names, then attribute values keyed by namespace and trimmed of whitespace, then
 * child elements pairwise by recursion. Only when neither side has child elements does it compare
 * trimmed text, or the dimension content for explicit members. sequenceEqual and memberEqual build
 * on it, and membersEqual pairs the members of two segments or scenarios by dimension before
 * comparing each pair.
 */
package net.obsavex.xbrl.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.obsavex.xbrl.core.dimension.ExplicitMember;
import net.obsavex.xbrl.core.dimension.MemberElement;
import net.obsavex.xbrl.core.dimension.TypedMember;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * The equality predicates of XBRL 2.1 4.10 (s-equal) and of XBRL Dimensions (dimension members).
 */
public final class XEqual {
	private XEqual() {
	}

	/**
	 * Keeps only direct element children in document order and drops text and other nodes. With
	 * skipMembers it also drops dimension members, so a segment's other content can be compared
	 * apart from its members.
	 */
	private static List<XdmElement> elements(XdmElement e, boolean skipMembers) {
		List<XdmElement> list = new ArrayList<>();
		if (e != null)
			for (XdmNode n = e.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof XdmElement && !(skipMembers && n instanceof MemberElement))
					list.add((XdmElement) n);
		return list;
	}

	/** The child element sequences of two elements are s-equal (a null element is an empty sequence). */
	public static boolean sequenceEqual(XdmElement a, XdmElement b, boolean skipMembers) {
		// Children are paired by position, so order matters: [a, b] against [b, a] fails.
		List<XdmElement> x = elements(a, skipMembers), y = elements(b, skipMembers);
		if (x.size() != y.size())
			return false;
		for (int i = 0; i < x.size(); i++)
			if (!sEqual(x.get(i), y.get(i)))
				return false;
		return true;
	}

	private static Map<QName, String> attributes(XdmElement e) {
		Map<QName, String> map = new HashMap<>();
		try {
			// Keys are namespace plus local name, so attributes with different prefixes still
			// match. If reading attributes throws, the error is logged and only the attributes
			// read so far are compared.
			for (Node n : e.getAttributes())
				if (n instanceof XdmAttribute) {
					XdmAttribute a = (XdmAttribute) n;
					map.put(system.qizx.xdm.IQName.get(a.getNamespaceURI(), a.getLocalName()), a.getValue().trim());
				}
		} catch (Exception ex) {
			LogWatch.debug(ex);
		}
		return map;
	}

	/** Two elements are s-equal: same name, same attributes, s-equal children, equal text. */
	public static boolean sEqual(XdmElement a, XdmElement b) {
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		if (!Objects.equals(a.getNodeName(), b.getNodeName()))
			return false;
		if (!attributes(a).equals(attributes(b)))
			return false;
		List<XdmElement> x = elements(a, false), y = elements(b, false);
		// Text is compared only for leaf elements; when there are element children, text between
		// them is ignored.
		if (x.isEmpty() && y.isEmpty()) {
			if (a instanceof ExplicitMember && b instanceof ExplicitMember)
				return Objects.equals(((ExplicitMember) a).getDimensionContent(),
						((ExplicitMember) b).getDimensionContent());
			// Null text counts as empty and both sides are trimmed, so ' 5 ' equals '5'.
			return Objects.equals(text(a), text(b));
		}
		if (x.size() != y.size())
			return false;
		for (int i = 0; i < x.size(); i++)
			if (!sEqual(x.get(i), y.get(i)))
				return false;
		return true;
	}

	private static String text(XdmElement e) {
		String s = e.getInnerText();
		return s == null ? "" : s.trim();
	}

	/** The dimension members of a segment or scenario, by dimension. */
	public static Map<QName, MemberElement> members(XdmElement c) {
		Map<QName, MemberElement> map = new HashMap<>();
		if (c != null)
			for (XdmNode n = c.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof MemberElement) {
					QName d = ((MemberElement) n).getDimension();
					if (d != null)
						map.put(d, (MemberElement) n);
				}
		return map;
	}

	/** Two members of a dimension are equal: the same explicit member, or s-equal typed content. */
	public static boolean memberEqual(MemberElement a, MemberElement b) {
		if (a == null || b == null)
			return a == b;
		if (a instanceof ExplicitMember != b instanceof ExplicitMember)
			return false;
		if (a instanceof ExplicitMember)
			return Objects.equals(((ExplicitMember) a).getDimensionContent(), ((ExplicitMember) b).getDimensionContent());
		if (a instanceof TypedMember)
			return sequenceEqual(a, b, false) && (!elements(a, false).isEmpty() || Objects.equals(text(a), text(b)));
		return sEqual(a, b);
	}

	public static boolean membersEqual(Map<QName, MemberElement> x, Map<QName, MemberElement> y) {
		// Differing dimension sets fail at once, so a dimension present on only one side never
		// reaches memberEqual.
		if (!x.keySet().equals(y.keySet()))
			return false;
		for (Map.Entry<QName, MemberElement> e : x.entrySet())
			if (!memberEqual(e.getValue(), y.get(e.getKey())))
				return false;
		return true;
	}

	public static boolean membersEqual(XdmElement a, XdmElement b) {
		return membersEqual(members(a), members(b));
	}
}
