package net.obsavex.xbrl.core.conformance;

import java.util.LinkedHashMap;
import java.util.Map;

import system.qizx.api.QName;
import system.qizx.xdm.XQName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * The expected result of a variation: valid or invalid (expected attribute), the error code it must raise (error),
 * the instance a formula must produce (instance), the counts of its assertions (assertionTests), or a result file
 * (file).
 */
public class VariationResult extends AbstractNode {

	VariationResult(TestCaseDocument document, XdmElement element) {
		super(document, element);
	}

	/** Whether the variation is expected to be valid (no error). */
	public boolean isExpected() {
		String expected = attribute("expected");
		if (expected != null)
			return !"invalid".equalsIgnoreCase(expected);
		return childText("error") == null;
	}

	/** The instance the variation expects as output, or null. */
	public InstanceFile getExpectedInstance() {
		for (AbstractNode n : nodes)
			if (n instanceof InstanceFile)
				return (InstanceFile) n;
		return null;
	}

	/** The expected result file, or null. */
	public DataFile getResultFile() {
		for (AbstractNode n : nodes)
			if (n instanceof DataFile && "file".equals(n.element.getLocalName()))
				return (DataFile) n;
		return null;
	}

	public boolean hasAssertionTest() {
		return child("assertionTests") != null;
	}

	/** The expected counts {satisfied, not satisfied} by assertion id. */
	Map<String, int[]> getAssertionTests() {
		Map<String, int[]> map = new LinkedHashMap<String, int[]>();
		for (XdmNode n = element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.isElement() && "assertionTests".equals(n.getLocalName())) {
				XdmElement e = (XdmElement) n;
				map.put(e.getAttributeValue("assertionID"),
						new int[] { count(e.getAttributeValue("countSatisfied")), count(e.getAttributeValue("countNotSatisfied")) });
			}
		return map;
	}

	private static int count(String s) {
		try {
			return s == null ? 0 : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The error code the variation expects, with the namespace its prefix has in the test case; null if none. */
	public QName getErrorQName() {
		XdmElement error = child("error");
		String code = childText("error");
		if (code == null)
			return null;
		int p = code.indexOf(':');
		if (p > 0) {
			String prefix = code.substring(0, p);
			String ns = error.getNamespaceOfPrefix(prefix);
			if (ns != null && !ns.isEmpty())
				return new XQName(ns, code.substring(p + 1), prefix);
		}
		return ErrorCodes.toQName(code);
	}

	/** An error code written with its prefix (the test case's prefix of its namespace, or the usual one). */
	public String getErrorPrefixedName(QName code) {
		if (code == null)
			return null;
		String prefix = code.getPrefix();
		String ns = code.getNamespaceURI();
		if ((prefix == null || prefix.isEmpty()) && !ns.isEmpty()) {
			prefix = element.getPrefixOfNamespace(ns);
			if (prefix == null || prefix.isEmpty())
				prefix = ErrorCodes.prefixOf(ns);
		}
		return prefix == null || prefix.isEmpty() ? code.getLocalPart() : prefix + ":" + code.getLocalPart();
	}

	/** The expected result in words, for the report. */
	String describe() {
		StringBuilder sb = new StringBuilder(isExpected() ? "valid" : "invalid");
		QName code = getErrorQName();
		if (code != null)
			sb.append(": ").append(getErrorPrefixedName(code));
		InstanceFile instance = getExpectedInstance();
		if (instance != null)
			sb.append("; instance: ").append(instance.getFileName());
		DataFile file = getResultFile();
		if (file != null)
			sb.append("; file: ").append(file.getFileName());
		for (Map.Entry<String, int[]> e : getAssertionTests().entrySet())
			sb.append("; ").append(e.getKey()).append(" satisfied ").append(e.getValue()[0]).append(", not satisfied ")
					.append(e.getValue()[1]);
		return sb.toString();
	}
}
