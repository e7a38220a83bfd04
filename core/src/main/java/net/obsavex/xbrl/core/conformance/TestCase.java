package net.obsavex.xbrl.core.conformance;

import java.util.Collections;
import java.util.List;

import net.obsavex.xbrl.core.LogWatch;
import system.qizx.xdm.XdmElement;
import system.web.HttpUtility;

/**
 * A test case: the root of a test case file, whose children are its variations, or an entry of a suite index
 * ({@code <testcase uri="..."/>}) that names such a file, read the first time its children or labels are asked.
 */
public class TestCase extends AbstractNode implements ITestTarget {
	private ITestTarget target;
	/**
	 * Set before the file is read, so a file that cannot be read is tried only once and the target
	 * then stays null.
	 */
	private boolean resolved;

	TestCase(TestCaseDocument document, XdmElement element) {
		super(document, element);
	}

	/** The uri attribute of an index entry; for a test case file, the file itself. */
	public String getUri() {
		String uri = attribute("uri");
		if (uri != null)
			return uri;
		// A test case file names itself by its own local path.
		return HttpUtility.toLocalPath(document.getBaseURI());
	}

	/** The local path (or URL) of the test case file. */
	public String getAbsoluteUri() {
		String uri = attribute("uri");
		if (uri == null)
			return getUri();
		return HttpUtility.toLocalPath(resolve(getReferenceBase(), uri));
	}

	/** What this node stands for: itself, or the root of the file it names (null when that cannot be read). */
	private ITestTarget getTarget() {
		if (attribute("uri") == null)
			return this;
		if (!resolved) {
			resolved = true;
			// Relative to the root folder of the enclosing testcases element, when it has one.
			String location = resolve(getReferenceBase(), attribute("uri"));
			try {
				TestCaseDocument doc = new TestCaseDocument(HttpUtility.toLocalPath(location));
				AbstractNode root = doc.getDocumentElement();
				if (root instanceof ITestTarget)
					target = (ITestTarget) root;
				else
					LogWatch.warn("not a test case: " + location);
			} catch (Exception e) {
				LogWatch.error("cannot read test case " + location + ": " + e.getMessage());
			}
		}
		return target;
	}

	@Override
	public List<AbstractNode> getChildren() {
		ITestTarget t = getTarget();
		// An entry whose file cannot be read, or is not a test case, has no children.
		if (t == null)
			return Collections.emptyList();
		if (t != this)
			return t.getChildren();
		// For a test case file, its children are the variations found below it.
		return targetNodes();
	}

	@Override
	public String getLabel() {
		ITestTarget t = getTarget();
		if (t != null && t != this)
			return t.getLabel();
		String s = attribute("name");
		if (s == null)
			s = childText("name");
		String number = childText("number");
		// The number is prefixed unless the name already starts with it: number "0001" and name
		// "Sample" give "0001 Sample".
		if (number != null && (s == null || !s.startsWith(number)))
			s = s == null ? number : number + " " + s;
		if (s == null) {
			String uri = getUri();
			// The last segment after either separator: a/b\c.xml gives "c.xml".
			s = uri == null ? element.getLocalName() : uri.substring(Math.max(uri.lastIndexOf('/'), uri.lastIndexOf('\\')) + 1);
		}
		return s;
	}

	@Override
	public String getDescription() {
		ITestTarget t = getTarget();
		if (t != null && t != this)
			return t.getDescription();
		String s = attribute("description");
		return s != null ? s : childText("description");
	}
}
