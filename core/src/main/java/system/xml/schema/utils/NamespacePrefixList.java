package system.xml.schema.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * The namespace declarations (xmlns) made on one schema node, in declaration order. The empty
 * prefix stands for the default namespace.
 */
public class NamespacePrefixList implements NamespaceContext {
	private final Map<String, String> map = new LinkedHashMap<String, String>();

	/** Declares prefix for namespaceURI, replacing an earlier binding of the prefix. */
	public void add(String prefix, String namespaceURI) {
		// A null namespace declares nothing; a null prefix is the default one.
		if (namespaceURI == null)
			return;
		map.put(prefix == null ? "" : prefix, namespaceURI);
	}

	/** Removes the declaration of prefix when it binds namespaceURI. */
	public void remove(String prefix, String namespaceURI) {
		String p = prefix == null ? "" : prefix;
		String ns = map.get(p);
		// A null namespaceURI removes the prefix whatever it binds.
		if (ns != null && (namespaceURI == null || ns.equals(namespaceURI)))
			map.remove(p);
	}

	@Override
	public String getNamespaceURI(String prefix) {
		// xml and xmlns are answered without looking at the map, as the NamespaceContext contract
		// requires.
		if (XMLConstants.XML_NS_PREFIX.equals(prefix))
			return XMLConstants.XML_NS_URI;
		if (XMLConstants.XMLNS_ATTRIBUTE.equals(prefix))
			return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
		String ns = map.get(prefix == null ? "" : prefix);
		// An undeclared prefix answers "" just like a default of no namespace; isDeclared tells
		// them apart.
		return ns == null ? XMLConstants.NULL_NS_URI : ns;
	}

	/** Returns the first prefix declared for namespaceURI, or null. */
	@Override
	public String getPrefix(String namespaceURI) {
		for (Map.Entry<String, String> e : map.entrySet()) {
			// Values are never null, since add skips a null namespace, so a null argument matches
			// nothing.
			if (e.getValue().equals(namespaceURI))
				return e.getKey();
		}
		return null;
	}

	/** Returns the prefixes declared for namespaceURI; the iterator is a copy, so callers may remove while iterating. */
	@Override
	public Iterator<String> getPrefixes(String namespaceURI) {
		List<String> result = new ArrayList<String>();
		for (Map.Entry<String, String> e : map.entrySet()) {
			if (e.getValue().equals(namespaceURI))
				result.add(e.getKey());
		}
		return result.iterator();
	}

	/** Returns whether prefix is declared here. */
	public boolean isDeclared(String prefix) {
		return map.containsKey(prefix == null ? "" : prefix);
	}

	public String[] getDeclaredPrefixes() {
		// A copy, in declaration order.
		return map.keySet().toArray(new String[map.size()]);
	}

	public int size() {
		return map.size();
	}
}
