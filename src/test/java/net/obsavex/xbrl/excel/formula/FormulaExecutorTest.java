package net.obsavex.xbrl.excel.formula;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.excel.ReportSetting;

class FormulaExecutorTest {

	/** J5: a manual formula of the package computes the missing Assets fact into the instance. */
	@Test
	void calculateAddsFormulaOutput() throws Exception {
		String url = getClass().getResource("/fixtures/basic/test.xbrl").toString();
		XbrlLoader loader = new XbrlLoader();
		loader.load(url);
		XbrlInstance instance = (XbrlInstance) ((XbrlDocument) loader.getDocument(url)).getDocumentElement();
		for (Fact f : instance.getAllFactList())
			if (f.getConcept().getName().equals("Assets"))
				instance.removeChild(f);

		FormulaPackage pkg = new FormulaPackage();
		pkg.setFormulaCalculation(true);
		List<InputSource> formulas = new ArrayList<>();
		formulas.add(new InputSource(getClass().getResource("/excel/assets-formula.xml").toString()));
		pkg.setManualFormulas(formulas);
		ReportSetting setting = new ReportSetting();
		setting.setXbrlInstance(instance);
		setting.setFormulaPackage(pkg);

		assertNotNull(new FormulaExecutor().calculate(setting));
		Fact assets = null;
		for (Fact f : instance.getAllFactList())
			if (f.getConcept().getName().equals("Assets"))
				assets = f;
		assertNotNull(assets, "Assets calculated");
		assertEquals(90, Double.parseDouble(assets.getInnerText()));
		assertEquals("I2015", assets.getContextRef());
	}
}
