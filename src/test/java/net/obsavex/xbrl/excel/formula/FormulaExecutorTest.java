/*
 * Loads fixture instances with XbrlLoader and runs FormulaExecutor.calculate on a ReportSetting
 * that carries the instance and a FormulaPackage. Each test then reads the facts the calculation
 * wrote back into that same instance. One test removes Assets and recomputes it from a manual
 * formula file given twice. The other sums a dimension's members through an AxisAggModel.
 */
package net.obsavex.xbrl.excel.formula;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.excel.ReportSetting;

class FormulaExecutorTest {

	private XbrlInstance load(String resource) {
		String url = getClass().getResource(resource).toString();
		XbrlLoader loader = new XbrlLoader();
		loader.load(url);
		// The loaded document's root element is the instance, so it is cast directly.
		return (XbrlInstance) ((XbrlDocument) loader.getDocument(url)).getDocumentElement();
	}

	/** A manual formula of the package computes the missing Assets fact into the instance, once when given twice. */
	@Test
	void calculateAddsFormulaOutput() throws Exception {
		XbrlInstance instance = load("/fixtures/basic/test.xbrl");
		// Removing every Assets fact leaves the formula a fact to compute and makes the later
		// count start from zero.
		for (Fact f : instance.getAllFactList())
			if (f.getConcept().getName().equals("Assets"))
				instance.removeChild(f);

		FormulaPackage pkg = new FormulaPackage();
		pkg.setFormulaCalculation(true);
		List<InputSource> formulas = new ArrayList<>();
		// The same formula file is added twice, so the assertion below shows that a duplicate
		// formula does not yield a second output fact.
		formulas.add(new InputSource(getClass().getResource("/excel/assets-formula.xml").toString()));
		formulas.add(new InputSource(getClass().getResource("/excel/assets-formula.xml").toString()));
		pkg.setManualFormulas(formulas);
		ReportSetting setting = new ReportSetting();
		setting.setXbrlInstance(instance);
		setting.setFormulaPackage(pkg);

		assertNotNull(new FormulaExecutor().calculate(setting));
		Fact assets = null;
		int count = 0;
		for (Fact f : instance.getAllFactList())
			if (f.getConcept().getName().equals("Assets")) {
				assets = f;
				count++;
			}
		// Exactly one Assets fact after calculation means the output was added once and not once
		// per formula entry.
		assertEquals(1, count, "Assets calculated once");
		assertEquals(90, Double.parseDouble(assets.getInnerText()));
		assertEquals("I2015", assets.getContextRef());
	}

	/** An axis model sums the members of a dimension up its domain: South = SouthEast, the total = North + South. */
	@Test
	void axisModelSumsMembers() throws Exception {
		XbrlInstance instance = load("/excel/axis.xml");
		FormulaPackage pkg = new FormulaPackage();
		pkg.setFormulaCalculation(true);
		// The model aggregates along t:RegionAxis within the role R1.
		AxisAggModel model = new AxisAggModel();
		model.setRoleURI("http://example.com/role/R1");
		model.getAxes().add("t:RegionAxis");
		pkg.getModelPackage().getModels().add(model);
		ReportSetting setting = new ReportSetting();
		setting.setXbrlInstance(instance);
		setting.setFormulaPackage(pkg);

		assertNotNull(new FormulaExecutor().calculate(setting));
		// Facts are keyed by context, so two facts sharing a context would collapse; the size
		// check below also guards against that.
		Map<String, String> byContext = new HashMap<>();
		for (Fact f : instance.getAllFactList())
			byContext.put(f.getContextRef(), f.getInnerText());
		// Four distinct contexts are expected.
		assertEquals(4, byContext.size(), byContext.toString());
		assertEquals("40", byContext.get("c_duration_20200101_20201231_ClientAxis_42_RegionAxis_South"));
		// The context with no RegionAxis member holds the total, 140. With South at 40, that puts
		// North at 100.
		assertEquals("140", byContext.get("c_duration_20200101_20201231_ClientAxis_42"));
	}
}
