/*
 * Writes an input workbook holding one empty sheet, points xbrl.cache.home at a small test cache,
 * and runs DeprecatedConceptFinder.main with the input and output paths. It then reads the first
 * sheet of the output. It expects a deprecated cas concept with its replacement, label, date and
 * note, and an IFRS concept matched by label to a CAS concept.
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

/**
 * Deprecated concepts with their replacement and labels, then new 2015 concepts matched to IFRS by label;
 * the taxonomies come from a tiny XBRL cache folder.
 */
class DeprecatedConceptFinderTest {
	@Test
	void exportsAndMatches(@TempDir Path dir) throws Exception {
		File in = new File(dir.toFile(), "in.xlsx"), out = new File(dir.toFile(), "out.xlsx");
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream o = new FileOutputStream(in)) {
			wb.createSheet("list");
			wb.write(o);
		}
		// The previous value is kept so the finally block can restore it, or clear it when none
		// was set. Without that, later tests in the same JVM would read the test cache.
		String old = System.getProperty("xbrl.cache.home");
		System.setProperty("xbrl.cache.home", new File("src/test/resources/tools/cache").getAbsolutePath());
		try {
			DeprecatedConceptFinder.main(new String[] { in.getPath(), out.getPath() });
		} finally {
			if (old == null)
				System.clearProperty("xbrl.cache.home");
			else
				System.setProperty("xbrl.cache.home", old);
		}
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(out))) {
			Sheet s = wb.getSheetAt(0);
			// getLastRowNum is zero-based, so 2 means exactly three rows: a header and two data
			// rows.
			assertEquals(2, s.getLastRowNum());
			String[][] expected = { { "cas:Old", "cas:NewItem", "旧项目", "2015-03-31", "替代为cas_NewItem，该元素废弃" },
					{ "ifrs:Revenue", "cas:OperatingRevenue", "营业收入", "2015-03-31" } };
			for (int r = 0; r < expected.length; r++) {
				// r + 1 skips the header row, whose contents are not checked.
				Row row = s.getRow(r + 1);
				for (int c = 0; c < expected[r].length; c++)
					assertEquals(expected[r][c], row.getCell(c).getStringCellValue());
			}
		}
	}
}
