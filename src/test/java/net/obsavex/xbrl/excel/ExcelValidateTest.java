package net.obsavex.xbrl.excel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

import net.obsavex.xbrl.excel.report.ValidateResult;
import net.obsavex.xbrl.excel.report.XbrlError;

class ExcelValidateTest {

	@TempDir
	File dir;

	/** J2: validating a tagged workbook reports the cell that breaks its mapping's simple rule. */
	@Test
	void validateReportsRuleViolation() throws Exception {
		File xlsx = MappedWorkbooks.write(new File(dir, "bad.xlsx"), -5, 30, 25, "Example Ltd", true);
		ExcelProcessContext ctx = new ExcelProcessContext();
		ctx.setValidateFormula(false);
		ctx = new ExcelBridge().fromExcel(new InputSource(xlsx.getPath()), ctx);
		ValidateResult result = ctx.getValidateResult();
		System.out.println(result.toText());
		assertTrue(result.hasError(), result.toText());
		assertNotNull(ctx.getInstance());
	}
}
