/*
 * Runs the formula processor over the small instance in src/test/resources/formula and checks
 * assertion counts, formula firings, output facts and reported messages. Most tests call variant,
 * which copies f.xsd, f.xml and i.xbrl into a JUnit temporary folder and makes text substitutions
 * in one of them, so one fixture yields several scenarios. The run helper loads through
 * XbrlInstanceTest.load with a Collector that gathers the reported messages. It then processes the
 * instance with the process context of its DTS. Results are read from the processor's assertion
 * map, keyed by the assertion's id.
 */
package net.obsavex.xbrl.core.formula;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlInstanceTest;
import net.obsavex.xbrl.core.XbrlInstanceTest.Collector;
import net.obsavex.xbrl.core.XbrlMessage;
import system.qizx.xdm.IQName;

/** A value assertion over two concepts passes or fails with its message; a formula adds its output fact. */
class FormulaProcessorTest {
	/**
	 * Namespace of the test concepts; the Receivables output fact is looked up by a qualified name
	 * in it.
	 */
	static final String T = "http://example.com/test";

	/** Loads an instance as the parts do and runs its formulas; returns the processor. */
	static FormulaProcessor run(String path, Collector c) {
		XbrlInstance inst = XbrlInstanceTest.load(path, c);
		// process returns the processor itself, so the caller reads the result map and output
		// instance from the returned object.
		return new FormulaProcessor(inst.getOwnerDTS().getProcessContext()).process(inst);
	}

	@Test
	void valueAssertionAndFormula(@TempDir Path dir) throws Exception {
		Collector c = new Collector();
		FormulaProcessor p = run("src/test/resources/formula/i.xbrl", c);
		// The unchanged fixture must produce no message at all before any count is checked.
		assertEquals(List.of(), c.errors);
		IAssertionResult r = p.getAssertionResults().get("assetsCoverCash");
		assertEquals(1, r.getCountSatisfied());
		assertEquals(0, r.getCountNotSatisfied());
		// One formula firing means one Receivables fact is expected in the output instance.
		assertEquals(1, p.getFormulaFireCount());
		Fact out = p.getOutputInstance().getAllFacts(true).get(IQName.get(T, "Receivables")).get(0);
		// compareTo ignores scale, so 30 and 30.00 both pass where equals would not.
		assertEquals(0, new BigDecimal(30).compareTo(out.getDecimal()));
		// The output fact's period is the instant of the source facts' context.
		assertEquals("2015-12-31", out.getContext().getInstant());

		// Cash above Assets (calculation still consistent): the assertion fails with its own message
		p = run(variant(dir, "i.xbrl", ">60<", ">100<", ">30<", ">-10<"), c = new Collector());
		assertEquals(1, p.getAssertionResults().get("assetsCoverCash").getCountNotSatisfied());
		// Exactly one message is reported, the unsatisfied one, and no calculation inconsistency.
		assertEquals(1, c.errors.size());
		assertEquals(FormulaProcessor.MSG_UNSATISFIED, c.errors.get(0).getId());
		// The message text embeds the evaluated values, here Assets 90 and Cash 100.
		assertEquals("Assets 90 are less than Cash 100", c.errors.get(0).getMessage());
	}

	@Test
	void undefinedVariableIsStaticError(@TempDir Path dir) throws Exception {
		Collector c = new Collector();
		// The assertion's test expression in f.xml is rewritten to use $b, which no variable
		// declares, so the only message expected is the XPath static error err:XPST0008.
		run(variant(dir, "f.xml", "$assets ge $cash", "$b gt 0"), c);
		assertEquals(List.of("err:XPST0008"), c.errors.stream().map(XbrlMessage::getId).toList());
	}

	@Test
	void matchFilterNamesLaterVariable(@TempDir Path dir) throws Exception {
		// the assets variable matches the period of cash, which comes after it in the arcs
		FormulaProcessor p = run(variant(dir, "f.xml", "<cf:conceptName xlink:type=\"resource\" xlink:label=\"fCash\">",
				"<mf:matchPeriod xmlns:mf=\"http://xbrl.org/2008/filter/match\" xlink:type=\"resource\" xlink:label=\"fMatch\" variable=\"cash\"/>"
						+ "<variable:variableFilterArc xlink:type=\"arc\" xlink:arcrole=\"http://xbrl.org/arcrole/2008/variable-filter\" xlink:from=\"vAssets\" xlink:to=\"fMatch\" complement=\"false\" cover=\"true\"/>"
						+ "<cf:conceptName xlink:type=\"resource\" xlink:label=\"fCash\">"), new Collector());
		// The replacement puts a matchPeriod filter and its arc to vAssets before the existing
		// fCash resource, which it re-emits. The one evaluation must still be satisfied even
		// though assets depends on cash, which is declared after it.
		assertEquals(1, p.getAssertionResults().get("assetsCoverCash").getCountSatisfied());
	}

	@Test
	void consistencyAssertionByLabel(@TempDir Path dir) throws Exception {
		// A strict consistency assertion labelled ca, with id receivablesConsistent, is inserted
		// before the closing generic:link, with an arc from it to the formula labelled fm.
		XbrlInstance inst = XbrlInstanceTest.load(variant(dir, "f.xml", "</generic:link>",
				"<ca:consistencyAssertion xmlns:ca=\"http://xbrl.org/2008/assertion/consistency\" xlink:type=\"resource\" xlink:label=\"ca\" id=\"receivablesConsistent\" strict=\"true\"/>"
						+ "<generic:arc xlink:type=\"arc\" xlink:arcrole=\"http://xbrl.org/arcrole/2008/consistency-assertion-formula\" xlink:from=\"ca\" xlink:to=\"fm\"/></generic:link>"),
				new Collector());
		FormulaProcessor p = new FormulaProcessor(inst.getOwnerDTS().getProcessContext());
		// This overload receives the xlink label "ca" as its second argument; the result is still
		// found under the resource's id attribute, not its label.
		p.process(inst, "ca", null);
		assertEquals(1, p.getAssertionResults().get("receivablesConsistent").getCountSatisfied());
	}

	@Test
	void unitRuleCancelsSourceDenominator(@TempDir Path dir) throws Exception {
		// Receivables in CNY times cash in shares per CNY is in shares
		String path = variant(dir, "f.xml", "implicitFiltering=\"true\" value=", "implicitFiltering=\"false\" value=",
				"</formula:aspects>", "<formula:unit><formula:multiplyBy source=\"cash\"/></formula:unit></formula:aspects>");
		// The f.xml variant turns implicit filtering off and adds a unit rule that multiplies by
		// the unit of the cash variable; the instance copy is then edited below.
		File i = new File(path);
		// In the copied i.xbrl, the fact with value 60 in context I2015 moves from CNY to unit
		// SPC. SPC is declared as shares divided by CNY and inserted just before the first
		// t:Assets element.
		FileUtils.writeStringToFile(i, FileUtils.readFileToString(i, StandardCharsets.UTF_8).replace("contextRef=\"I2015\" unitRef=\"CNY\" decimals=\"0\">60",
				"contextRef=\"I2015\" unitRef=\"SPC\" decimals=\"0\">60").replace("<t:Assets", "<xbrli:unit id=\"SPC\"><xbrli:divide>"
				+ "<xbrli:unitNumerator><xbrli:measure>xbrli:shares</xbrli:measure></xbrli:unitNumerator>"
				+ "<xbrli:unitDenominator><xbrli:measure>iso4217:CNY</xbrli:measure></xbrli:unitDenominator></xbrli:divide></xbrli:unit><t:Assets"),
				StandardCharsets.UTF_8);
		Fact out = run(path, new Collector()).getOutputInstance().getAllFacts(true).get(IQName.get(T, "Receivables")).get(0);
		// CNY times shares per CNY cancels to shares, so the numerator holds only xbrli:shares.
		assertEquals(List.of(IQName.get("http://www.xbrl.org/2003/instance", "shares")), List.of(out.getUnit().getNumeratorMeasures()));
		// The cancelled CNY leaves the denominator empty.
		assertEquals(0, out.getUnit().getDenominatorMeasures().length);
	}

	/** Copies the test data to a folder with some texts of one file replaced; returns the instance's path. */
	static String variant(Path dir, String file, String... replace) throws Exception {
		// Relative path, so the tests must run with the project root as working directory.
		File src = new File("src/test/resources/formula");
		for (String name : new String[] { "f.xsd", "f.xml", "i.xbrl" }) {
			String text = FileUtils.readFileToString(new File(src, name), StandardCharsets.UTF_8).replace(
					"\"../fixtures/", "\"" + new File(src, "../fixtures").getCanonicalFile().toURI());
			// replace holds from/to pairs, so its length must be even; the pairs apply only to the
			// file named by file, in order.
			for (int i = 0; name.equals(file) && i < replace.length; i += 2)
				text = text.replace(replace[i], replace[i + 1]);
			// All three files are written, changed or not, so the references between them resolve
			// inside the temporary folder.
			FileUtils.writeStringToFile(dir.resolve(name).toFile(), text, StandardCharsets.UTF_8);
		}
		// The path of the copied instance is what the tests load.
		return dir.resolve("i.xbrl").toString();
	}
}
