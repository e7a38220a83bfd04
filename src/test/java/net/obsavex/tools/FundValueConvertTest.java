/*
 * Writes a net-value workbook: a title row, a row of fund codes, a row of fund names and one row
 * per date. It converts the workbook with FundValueConvert and reads the CSV written beside it
 * under the same base name.
 */
package net.obsavex.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** --value-file turns a wide net-value sheet (codes, names, one row per date) into CSV rows. */
class FundValueConvertTest {
	@Test
	void wideSheetToCsv(@TempDir Path dir) throws Exception {
		File xlsx = new File(dir.toFile(), "nav.xlsx");
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			Sheet s = wb.createSheet("nav");
			s.createRow(0).createCell(0).setCellValue("基金净值");
			Object[][] rows = { { "", "F001", "F002" }, { "", "Fund A", "Fund B" }, { "12/31/17", "1.25", "NULL" },
					{ "2018/1/2", "1.3", "0.98" } };
			for (int r = 0; r < rows.length; r++) {
				Row row = s.createRow(r + 1);
				for (int c = 0; c < rows[r].length; c++)
					row.createCell(c).setCellValue((String) rows[r][c]);
			}
			try (FileOutputStream out = new FileOutputStream(xlsx)) {
				wb.write(out);
			}
		}

		FundValueConvert.main(new String[] { "--value-file", xlsx.getPath() });

		List<String> csv = Files.readAllLines(new File(dir.toFile(), "nav.csv").toPath(), StandardCharsets.UTF_8);
		// Dates in either form, 12/31/17 or 2018/1/2, come out as yyyy-MM-dd; the NULL value of
		// F002 on 2017-12-31 yields no row, and rows are grouped by fund.
		assertEquals(List.of("内部代码,基金名称,净值日期,单位净值", "F001,Fund A,2017-12-31,1.25", "F001,Fund A,2018-01-02,1.3",
				"F002,Fund B,2018-01-02,0.98"), csv);
	}
}
