package net.obsavex.xbrl.core.conformance;

import system.qizx.xdm.XdmElement;
import system.web.HttpUtility;

/**
 * A file a variation names: a data file (xsd, schema, linkbase, instance), marked readMeFirst when it is an entry
 * point, or an expected result file.
 */
public class DataFile extends AbstractNode {

	DataFile(TestCaseDocument document, XdmElement element) {
		super(document, element);
	}

	/** The file name as the test case writes it. */
	String getFileName() {
		String s = element.getInnerText();
		return s == null ? null : s.trim();
	}

	/** The absolute URI of the file. */
	String getUri() {
		String name = getFileName();
		// An empty element has no URI, so it is never taken as an entry point.
		return name == null || name.isEmpty() ? null : resolve(getReferenceBase(), name);
	}

	/** The local path of the file (the URI when it is not a local file). */
	public String getAbsolutePath() {
		return HttpUtility.toLocalPath(getUri());
	}

	boolean isReadMeFirst() {
		// Only "true" and "1", the xs:boolean true forms, count; any other value, or none, is
		// false.
		return "true".equals(attribute("readMeFirst")) || "1".equals(attribute("readMeFirst"));
	}
}
