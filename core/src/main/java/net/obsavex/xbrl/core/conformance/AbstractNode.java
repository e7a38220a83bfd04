package net.obsavex.xbrl.core.conformance;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.web.HttpUtility;

/**
 * A node of a conformance-suite document (testcases, testcase, variation, result, data files) over its element.
 */
public abstract class AbstractNode {
	final TestCaseDocument document;
	final XdmElement element;
	/** The typed nodes found below this one (not below another typed node). */
	final List<AbstractNode> nodes = new ArrayList<AbstractNode>();

	AbstractNode(TestCaseDocument document, XdmElement element) {
		this.document = document;
		this.element = element;
	}

	/** The first child element of a local name (any namespace), or null. */
	XdmElement child(String localName) {
		// Only direct children are scanned, and the namespace is ignored, so a suite element
		// matches in any namespace.
		for (XdmNode n = element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.isElement() && localName.equals(n.getLocalName()))
				return (XdmElement) n;
		return null;
	}

	/** The text of the first child element of a local name, spaces collapsed, or null when absent or empty. */
	String childText(String localName) {
		XdmElement e = child(localName);
		String s = e == null ? null : e.getInnerText();
		// Runs of whitespace, newlines included, become one space: "  a\n   b " gives "a b".
		s = s == null ? null : s.replaceAll("\\s+", " ").trim();
		return s == null || s.isEmpty() ? null : s;
	}

	/** The value of an attribute of a local name, or null when absent or empty. */
	String attribute(String localName) {
		String s = element.getAttributeValue(localName);
		return s == null || s.trim().isEmpty() ? null : s.trim();
	}

	/**
	 * The base against which the references of this node resolve: the document URI, under the folder that a
	 * "root" attribute of an enclosing element names.
	 */
	String getReferenceBase() {
		String base = document.getBaseURI();
		// The search starts at the parent, so this element's own root attribute is not used; the
		// nearest enclosing non-blank one wins.
		for (XdmElement e = element.getParent(); e != null; e = e.getParent()) {
			String r = e.getAttributeValue("root");
			if (r != null && !r.trim().isEmpty()) {
				r = r.trim();
				// A trailing slash makes the folder the base: root "tests" resolves "a.xml" to
				// ".../tests/a.xml" instead of replacing "tests".
				return resolve(base, r.endsWith("/") ? r : r + "/");
			}
		}
		return base;
	}

	/** A reference resolved against a base URI. */
	static String resolve(String base, String location) {
		if (location == null)
			return null;
		// Backslashes and spaces would make URI.create throw, so both are rewritten first.
		String loc = location.trim().replace('\\', '/').replace(" ", "%20");
		try {
			if (base == null)
				return HttpUtility.toUriString(location.trim());
			return URI.create(base.replace('\\', '/').replace(" ", "%20")).resolve(loc).normalize().toString();
		} catch (IllegalArgumentException e) {
			return location.trim();
		}
	}

	/** The typed nodes below this one that are test targets (test cases, variations). */
	List<AbstractNode> targetNodes() {
		List<AbstractNode> list = new ArrayList<AbstractNode>();
		for (AbstractNode n : nodes)
			if (n instanceof ITestTarget)
				list.add(n);
		return list;
	}
}
