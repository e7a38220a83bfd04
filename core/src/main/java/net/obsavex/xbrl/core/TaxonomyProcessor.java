package net.obsavex.xbrl.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * Turns the extended links of a linkbase into relationships of the DTS networks (XBRL 2.1 3.5.3.9: each arc
 * relates every end with its from label to every end with its to label).
 */
public class TaxonomyProcessor {
	private final TaxonomySet dts;
	private final ProcessContext context;

	public TaxonomyProcessor(TaxonomySet dts, ProcessContext context) {
		this.dts = dts;
		this.context = context;
	}

	/** Processes every extended link of a document (a linkbase, or an instance's footnote links). */
	public void processLinkbase(XbrlDocument doc) {
		XdmElement root = doc.getDocumentElement();
		if (root == null)
			return;
		for (XdmNode n = root.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof ExtendedLink)
				processLink((ExtendedLink) n);
			else if (n instanceof Linkbase)
				for (ExtendedLink l : ((Linkbase) n).getExtendedLinks())
					processLink(l);
	}

	/** Builds the relationships of one extended link. */
	public void processLink(ExtendedLink link) {
		for (Relationship r : new ArrayList<>(link.relationships))
			dts.unregisterRelationship(r);
		link.relationships.clear();
		link.syntaxError = false;
		Map<String, List<XbrlElement>> ends = new HashMap<>();
		List<Arc> arcs = new ArrayList<>();
		for (XdmNode n = link.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof ArcEnd) {
				String label = ((ArcEnd) n).getLabel();
				if (label != null)
					ends.computeIfAbsent(label, k -> new ArrayList<>()).add((XbrlElement) n);
			} else if (n instanceof Arc) {
				arcs.add((Arc) n);
			} else if (n instanceof XbrlElement) {
				XbrlElement e = (XbrlElement) n;
				String type = e.xlink("type");
				String label = e.xlink("label");
				if (("resource".equals(type) || "locator".equals(type)) && label != null)
					ends.computeIfAbsent(label, k -> new ArrayList<>()).add(e);
				else if ("arc".equals(type))
					context.sendMessage("xbrl.arc", "arc " + e.getNodeName() + " is not a known arc element",
							doc(link));
			}
		}
		java.util.Set<String> pairs = new java.util.HashSet<>();
		for (Arc arc : arcs) {
			if (!pairs.add(arc.getFrom() + "\u0000" + arc.getTo()))
				link.syntaxError = true; // XLink: two arcs of a link repeat a from/to pair
			List<XbrlElement> from = ends.get(arc.getFrom());
			List<XbrlElement> to = ends.get(arc.getTo());
			if (from == null || to == null) {
				link.syntaxError = true;
				context.sendMessage("xbrl.3.5.3.9", "arc from " + arc.getFrom() + " to " + arc.getTo()
						+ " names a label that the " + link.getNodeName() + " (" + link.getRole() + ") does not have",
						doc(link));
				continue;
			}
			for (XbrlElement f : from)
				for (XbrlElement t : to) {
					Relationship r = new Relationship(link, arc, f, t);
					link.relationships.add(r);
					dts.registerRelationship(r);
				}
		}
		dts.markProcessed(link);
	}

	private static String doc(ExtendedLink link) {
		return link.getOwnerDocument() == null ? "" : link.getOwnerDocument().getBaseURI();
	}
}
