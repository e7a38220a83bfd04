package net.obsavex.xbrl.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.obsavex.xbrl.core.TaxonomySet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;

/**
 * Gives the unit of a numeric item type from a units registry in the XBRL Units Type Registry
 * format (utr element, units/unit entries with unitId, nsUnit, itemType, nsItemType and, for a
 * divide, numeratorItemType and denominatorItemType with their namespaces). The default registry
 * is the shipped resource utr.xml beside this class.
 */
public class UnitsRegistryPlugin {
	static final String DEFAULT_REGISTRY = "utr.xml";

	private static class Entry {
		String unitId;
		QName measure;
		QName itemType;
		QName numeratorItemType;
		QName denominatorItemType;
	}

	private final List<Entry> entries = new ArrayList<Entry>();

	public UnitsRegistryPlugin() throws IOException {
		// Looked up on the classpath relative to this class's package.
		InputStream in = UnitsRegistryPlugin.class.getResourceAsStream(DEFAULT_REGISTRY);
		if (in == null)
			throw new IOException("Units registry not found: " + DEFAULT_REGISTRY);
		try {
			load(in);
		} finally {
			// Closed even when parsing fails.
			in.close();
		}
	}

	private void load(InputStream in) throws IOException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Namespace-aware, so elements match by local name whatever prefix the registry uses.
			f.setNamespaceAware(true);
			Element root = f.newDocumentBuilder().parse(in).getDocumentElement();
			// Only unit elements under units under the root are read; everything else is skipped.
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && "units".equals(n.getLocalName())) {
					for (Node u = n.getFirstChild(); u != null; u = u.getNextSibling()) {
						if (u instanceof Element && "unit".equals(u.getLocalName()))
							entries.add(read((Element) u));
					}
				}
			}
		} catch (ParserConfigurationException e) {
			// Parser failures become IOException, so the constructor has a single checked error.
			throw new IOException(e);
		} catch (SAXException e) {
			throw new IOException("Invalid units registry: " + e.getMessage(), e);
		}
	}

	private static Entry read(Element unit) {
		Entry e = new Entry();
		e.unitId = text(unit, "unitId");
		// The measure is the unitId as local name in the nsUnit namespace.
		e.measure = IQName.get(text(unit, "nsUnit"), e.unitId);
		e.itemType = qname(unit, "nsItemType", "itemType");
		e.numeratorItemType = qname(unit, "nsNumeratorItemType", "numeratorItemType");
		e.denominatorItemType = qname(unit, "nsDenominatorItemType", "denominatorItemType");
		return e;
	}

	private static QName qname(Element unit, String ns, String local) {
		String name = text(unit, local);
		// A missing element gives null, so a unit without numeratorItemType counts as simple.
		return name.isEmpty() ? null : IQName.get(text(unit, ns), name);
	}

	private static String text(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && localName.equals(n.getLocalName()))
				return n.getTextContent().trim();
		}
		// A missing child reads as empty.
		return "";
	}

	/**
	 * The measures of the registered unit of the item type: the one with the given unitId, or
	 * else the first one registered. A divide unit takes the first unit of its numerator and
	 * denominator item types. Null when the type has no unit in the registry.
	 *
	 * @param ts the taxonomy set of the report
	 * @param itemType the schema type of the concept
	 * @param unitId the preferred unit, or null
	 */
	public UnitMeasures getMeasures(TaxonomySet ts, QName itemType, String unitId) {
		if (itemType == null)
			return null;
		Entry found = null;
		for (Entry e : entries) {
			// The first entry of the type is held until one with the wanted unitId turns up, e.g.
			// with units A then B of the type and unitId B, A is held and B replaces it.
			if (itemType.equals(e.itemType) && (found == null || e.unitId.equals(unitId))) {
				found = e;
				// Without a wanted unitId the first entry of the type is enough.
				if (unitId == null || e.unitId.equals(unitId))
					break;
			}
		}
		if (found == null)
			return null;
		// A simple unit: one numerator measure and no denominator.
		if (found.numeratorItemType == null)
			return new UnitMeasures(new QName[] { found.measure }, null);
		QName num = simpleMeasure(found.numeratorItemType);
		QName den = simpleMeasure(found.denominatorItemType);
		// No measures are given for a divide whose part types have no simple unit.
		if (num == null || den == null)
			return null;
		return new UnitMeasures(new QName[] { num }, new QName[] { den });
	}

	private QName simpleMeasure(QName itemType) {
		for (Entry e : entries) {
			// Only simple units count, so a divide is never built from another divide.
			if (e.numeratorItemType == null && e.itemType != null && e.itemType.equals(itemType))
				return e.measure;
		}
		return null;
	}
}
