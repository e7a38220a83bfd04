package net.obsavex.xbrl.core.conformance;

import java.io.IOException;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.web.HttpUtility;

/**
 * A conformance-suite document: an index (testcases, or documentation holding testcases) or a test case file,
 * read into typed nodes: {@link TestCase}, {@link Variation}, {@link VariationResult}, {@link DataFile},
 * {@link InstanceFile} and the index groups.
 */
public class TestCaseDocument {
	private final String baseURI;
	private final AbstractNode root;

	/** Reads a suite document from a file path or a URL. */
	TestCaseDocument(String location) throws IOException {
		// The base URI is the URI form of the location, so relative references resolve against the
		// document's own folder.
		baseURI = HttpUtility.toUriString(location);
		XdmDocument xml = new XdmDocument(baseURI);
		xml.load(location);
		XdmElement e = xml.getDocumentElement();
		// An empty document has no root node.
		root = e == null ? null : build(null, e);
	}

	/** The URI of the document. */
	String getBaseURI() {
		return baseURI;
	}

	/** The root node (an {@link ITestTarget} for suite documents), or null when the root element is not typed. */
	public AbstractNode getDocumentElement() {
		return root;
	}

	/** Makes the typed node of an element, or null, and adds the typed nodes below it to the nearest typed node. */
	private AbstractNode build(AbstractNode parent, XdmElement e) {
		AbstractNode node = create(parent, e);
		// Untyped elements make no node, but their children still go to the nearest typed
		// ancestor, so nodes reaches through untyped wrappers.
		if (node != null && parent != null)
			parent.nodes.add(node);
		for (XdmNode n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.isElement())
				build(node != null ? node : parent, (XdmElement) n);
		return node;
	}

	private AbstractNode create(AbstractNode parent, XdmElement e) {
		switch (e.getLocalName()) {
		case "testcases":
		case "documentation":
		case "testSuite":
			return new TestCases(this, e);
		case "testcase":
			return new TestCase(this, e);
		case "variation":
			return new Variation(this, e);
		case "result":
			// A result counts only under a variation; data files only under a variation or its
			// result, so the same names elsewhere make no node.
			return parent instanceof Variation ? new VariationResult(this, e) : null;
		case "instance":
			return parent instanceof Variation || parent instanceof VariationResult ? new InstanceFile(this, e) : null;
		case "xsd":
		case "schema":
		case "linkbase":
		case "file":
			return parent instanceof Variation || parent instanceof VariationResult ? new DataFile(this, e) : null;
		default:
			return null;
		}
	}
}
