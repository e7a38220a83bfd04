/*
 * Opens a tagged workbook through ExcelBridge.getExcelReport and strips it with removeCustomParts.
 * It then writes the result out and reopens the raw package. The check is that the defined names
 * and all customXml parts are gone while cell data remain.
 */
package net.obsavex.xbrl.excel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

import net.obsavex.xbrl.excel.report.ExcelReport;
import net.obsavex.xbrl.excel.report.WorkbookFile;

class RemoveCustomPartsTest {

	@TempDir
	File dir;

	/** Stripping a tagged workbook drops its mapping names and its mapping/template customXml parts. */
	@Test
	void removeCustomPartsStripsMapping() throws Exception {
		File xlsx = MappedWorkbooks.write(new File(dir, "tagged.xlsx"), 60, 30, 90, "Example Ltd", true);
		InputSource src = new InputSource(xlsx.getPath());
		// The content is supplied as a stream alongside the path given to the InputSource.
		src.setByteStream(new FileInputStream(xlsx));
		ExcelBridge bridge = new ExcelBridge();
		ExcelReport report = bridge.getExcelReport(src);
		WorkbookFile wf = report.getWorkbooks().get(0);
		Workbook wb = wf.getWorkbook();
		// The four names are t_Cash, t_Receivables, t_Assets and t_Name, one per mapped cell.
		assertEquals(4, wb.getNumberOfNames());

		assertEquals(0, ExcelBridge.removeCustomParts(wb, wf.getMapping()));
		File out = new File(dir, "plain.xlsx");
		try (OutputStream os = new FileOutputStream(out)) {
			wb.write(os);
		}
		// Reopening the package directly exposes its parts by name, which the workbook API alone
		// does not.
		try (OPCPackage pkg = OPCPackage.open(new FileInputStream(out))) {
			XSSFWorkbook plain = new XSSFWorkbook(pkg);
			assertEquals(0, plain.getNumberOfNames());
			assertTrue(pkg.getPartsByName(java.util.regex.Pattern.compile("/customXml/.*")).isEmpty());
			// 60 is the Cash value in B1, which stripping must leave untouched.
			assertEquals(60, plain.getSheet("BS").getRow(0).getCell(1).getNumericCellValue());
		}
	}
}
