package net.obsavex.xbrl.excel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.transform.stream.StreamResult;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;

class ExcelFillTest {

	@TempDir
	File dir;

	/** J3: an instance fills the mapped cells of an empty template workbook. */
	@Test
	void toExcelFillsTemplate() throws Exception {
		File template = MappedWorkbooks.write(new File(dir, "Normal.xlsx"), null, null, null, null, true);
		String url = getClass().getResource("/fixtures/basic/test.xbrl").toString();
		XbrlLoader loader = new XbrlLoader();
		loader.load(url);
		XbrlInstance instance = (XbrlInstance) ((XbrlDocument) loader.getDocument(url)).getDocumentElement();

		ExcelBridge bridge = new ExcelBridge();
		bridge.setReportSetting(new ReportSetting());
		File out = new File(dir, "out.xlsx");
		try (OutputStream os = new FileOutputStream(out)) {
			InputSource src = new InputSource(template.getPath());
			src.setByteStream(new FileInputStream(template));
			bridge.toExcel(instance, src, new StreamResult(os));
		}
		try (Workbook wb = WorkbookFactory.create(out)) {
			Sheet sheet = wb.getSheet("BS");
			assertEquals(60, sheet.getRow(0).getCell(1).getNumericCellValue());
			assertEquals(90, sheet.getRow(2).getCell(1).getNumericCellValue());
			assertEquals("Example Ltd", sheet.getRow(3).getCell(1).getStringCellValue());
		}
	}
}
