package net.obsavex.xbrl.core.conformance;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import system.web.HttpUtility;

/**
 * A run of a conformance suite: opens its entry document, a suite index or a test case file.
 */
public class TestSession {
	private TestCaseDocument document;

	/**
	 * Whether a file is the entry of a conformance suite: an index (testcases, or documentation holding
	 * testcases, whose testcase elements name test case files by uri) or a test case file (testcase). The result
	 * files the runner writes (testcases without uri references) and files that cannot be read are not.
	 */
	public static boolean isTestEntry(String file) {
		if (file == null)
			return false;
		XMLInputFactory f = XMLInputFactory.newInstance();
		// DTDs and external entities are off: the probe reads only element names and attributes,
		// and no DTD a suite file names is fetched for it.
		f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		try (InputStream in = openStream(file)) {
			XMLStreamReader r = f.createXMLStreamReader(in);
			try {
				int depth = 0;
				while (r.hasNext()) {
					int event = r.next();
					if (event == XMLStreamConstants.START_ELEMENT) {
						String name = r.getLocalName();
						// depth is 0 only for the root element; a testcase root is a test case
						// file at once.
						if (depth++ == 0) {
							if (name.equals("testcase"))
								return true;
							if (!name.equals("testcases") && !name.equals("documentation") && !name.equals("testSuite"))
								return false;
						} else if (name.equals("testcase") && r.getAttributeValue(null, "uri") != null) {
							return true;
						}
					} else if (event == XMLStreamConstants.END_ELEMENT) {
						// Reading stops at the end of the root element; anything after it is
						// ignored.
						if (--depth == 0)
							break;
					}
				}
				return false;
			} finally {
				r.close();
			}
		} catch (IOException | XMLStreamException | RuntimeException e) {
			return false;
		}
	}

	private static InputStream openStream(String location) throws IOException {
		String path = HttpUtility.toLocalPath(location);
		// A scheme of two or more characters before ":/" is opened as a URL; "C:/x" has a
		// one-letter scheme, so a drive path stays a file.
		if (path.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:/.*"))
			return new java.net.URL(path).openStream();
		return new java.io.FileInputStream(path);
	}

	/** Reads the entry document of the suite (a file path or a URL). */
	public void open(String file) throws IOException {
		document = new TestCaseDocument(file);
	}

	public TestCaseDocument getDocument() {
		return document;
	}
}
