package net.obsavex.xbrl.core.conformance;

import java.util.LinkedHashMap;
import java.util.Map;

import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.formula.FormulaProcessor;
import net.obsavex.xbrl.core.formula.IAssertionResult;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmAtomicValue;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.XQItem;

/**
 * Runs the formula linkbases of a DTS over an instance for a variation, with the parameters its data gives
 * ({@code <parameter name="p" datatype="xs:decimal" value="1"/>}): keeps the instance the formulas produce and the
 * counts of each assertion.
 */
final class FormulaStep {
	private XbrlInstance outputInstance;
	private final Map<String, IAssertionResult> assertionResults = new LinkedHashMap<String, IAssertionResult>();

	/**
	 * Runs the formulas; the output instance is kept when a formula fired, or always when {@code keepOutput} (the
	 * variation expects an output instance).
	 */
	void run(TaxonomySet dts, XbrlInstance instance, XdmElement data, boolean keepOutput) {
		FormulaProcessor processor = new FormulaProcessor(dts.getProcessContext());
		processor.process(instance, parameters(data));
		// With no formula fired and no expected output, the output instance stays null, so the run
		// saves no result file.
		if (keepOutput || processor.getFormulaFireCount() > 0)
			outputInstance = processor.getOutputInstance();
		Map<String, IAssertionResult> results = processor.getAssertionResults();
		if (results != null)
			assertionResults.putAll(results);
	}

	/** The parameters a variation's data element gives, by name. */
	static Map<QName, ItemSequence> parameters(XdmElement data) {
		Map<QName, ItemSequence> map = new LinkedHashMap<QName, ItemSequence>();
		for (XdmNode n = data == null ? null : data.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.isElement() && "parameter".equals(n.getLocalName())) {
				XdmElement e = (XdmElement) n;
				String name = e.getAttributeValue("name");
				if (name == null || name.trim().isEmpty())
					continue;
				name = name.trim();
				int p = name.indexOf(':');
				// The prefix resolves against the parameter element's in-scope declarations; an
				// unprefixed or unbound name gets no namespace.
				String ns = p < 0 ? "" : e.getNamespaceOfPrefix(name.substring(0, p));
				// With no colon p is -1, so substring(0) keeps the whole name.
				QName qname = IQName.get(ns == null ? "" : ns, name.substring(p + 1));
				String value = e.getAttributeValue("value");
				// A missing value attribute gives the empty string.
				map.put(qname, new ResultSequence(new XQItem(atomic(value == null ? "" : value, e.getAttributeValue("datatype")))));
			}
		return map;
	}

	/** A value of an XML Schema type named by its prefixed name (xs:decimal ...); a string for other types. */
	private static XdmAtomicValue atomic(String value, String datatype) {
		// The prefix is dropped without checking its namespace: "xs:decimal" and "xsd:decimal"
		// both give decimal; no datatype means string.
		String local = datatype == null ? "string" : datatype.substring(datatype.indexOf(':') + 1).trim();
		ItemType type;
		switch (local) {
		case "decimal":
			type = ItemType.DECIMAL;
			break;
		case "integer":
			type = ItemType.INTEGER;
			break;
		case "double":
			type = ItemType.DOUBLE;
			break;
		case "float":
			type = ItemType.FLOAT;
			break;
		case "boolean":
			type = ItemType.BOOLEAN;
			break;
		case "date":
			type = ItemType.DATE;
			break;
		case "dateTime":
			type = ItemType.DATE_TIME;
			break;
		case "anyURI":
			type = ItemType.ANY_URI;
			break;
		default:
			return new XdmAtomicValue(value);
		}
		try {
			// Only typed values are trimmed; a value that does not parse as its type falls back to
			// a string instead of failing the run.
			return new XdmAtomicValue(value.trim(), type);
		} catch (SaxonApiException e) {
			return new XdmAtomicValue(value);
		}
	}

	XbrlInstance getOutputInstance() {
		return outputInstance;
	}

	Map<String, IAssertionResult> getAssertionResults() {
		return assertionResults;
	}
}
