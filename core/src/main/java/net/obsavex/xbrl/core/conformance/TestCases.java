package net.obsavex.xbrl.core.conformance;

import java.util.List;

import system.qizx.xdm.XdmElement;

/**
 * A group of test cases of a suite index: testcases (its testcase children name the test case files, relative to
 * its "root" folder when it has one), or the documentation element that holds such groups.
 */
class TestCases extends AbstractNode implements ITestTarget {

	TestCases(TestCaseDocument document, XdmElement element) {
		super(document, element);
	}

	@Override
	public List<AbstractNode> getChildren() {
		// Nested groups are test targets too, so a documentation element lists its testcases
		// groups here.
		return targetNodes();
	}

	@Override
	public String getLabel() {
		// Fallbacks in order: name, title, a name child, the root folder, then the element name.
		String s = attribute("name");
		if (s == null)
			s = attribute("title");
		if (s == null)
			s = childText("name");
		if (s == null)
			s = attribute("root");
		return s != null ? s : element.getLocalName();
	}

	@Override
	public String getDescription() {
		String s = attribute("description");
		return s != null ? s : childText("description");
	}
}
