/*
 * Saves a template with a mapped sheet BS, writes a list workbook with an empty sheet, and runs
 * OgiExcelMappingExtractor.main with template, list, schema and output paths. The output sheet BS
 * is then read. It should list a header and one row per concept in first-mapped order, each with
 * its item type and Chinese label.
 */
package net.obsavex.xbrl.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obsavex.tools.MappedBooks;

/** One sheet per mapped sheet of the template, listing its concepts with type and label. */
class OgiExcelMappingExtractorTest {
	@Test
	void listsMappedConcepts(@TempDir Path dir) throws Exception {
		File template = new File(dir.toFile(), "template.xlsx");
		XSSFWorkbook tpl = new XSSFWorkbook();
		tpl.createSheet("BS");
		// Cash and Cash2 both map to t:Cash, so expecting only one t:Cash row checks that a
		// concept named by several mapping items is listed once.
		MappedBooks.save(tpl, template, MappedBooks.mapping("BS", "<m:item xlName='Cash' concept='t:Cash'/>"
				+ "<m:item xlName='Cash2' concept='t:Cash'/><m:item xlName='Rec' concept='t:Assets'/>"), "<template/>");
		File list = new File(dir.toFile(), "list.xlsx");
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(list)) {
			wb.createSheet("deprecated");
			wb.write(out);
		}
		File out = new File(dir.toFile(), "out.xlsx");

		OgiExcelMappingExtractor.main(new String[] { template.getPath(), list.getPath(),
				new File("src/test/resources/fixtures/basic/test.xsd").getAbsolutePath(), out.getPath() });

		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(out))) {
			Sheet bs = wb.getSheet("BS");
			// A last row index of 2 means the header plus two concept rows, so no duplicate row
			// for t:Cash is present.
			assertEquals(2, bs.getLastRowNum());
			// The t:Cash row expects an empty label cell, while t:Assets expects its label 资产.
			String[][] expected = { { "元素名", "元素类型", "中文标签" }, { "t:Cash", "monetaryItemType", "" },
					{ "t:Assets", "monetaryItemType", "资产" } };
			for (int r = 0; r < expected.length; r++) {
				Row row = bs.getRow(r);
				// Only the first three columns are compared; any further cells are ignored.
				for (int c = 0; c < 3; c++)
					assertEquals(expected[r][c], row.getCell(c).getStringCellValue());
			}
		}
	}
}
