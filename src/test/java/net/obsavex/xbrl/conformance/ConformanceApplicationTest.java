/*
 * Runs the conformance tool through its command-line entry point on a small calculation suite,
 * then reads back what it wrote. The workbook file name carries the suite name and an overall
 * verdict. One sheet lists each variation with its verdict. A separate base_result_ XML file
 * records the errors raised per variation.
 */
package net.obsavex.xbrl.conformance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConformanceApplicationTest {

	/**
	 * The suite run from the command line: one variation valid as expected, one raising the error code it
	 * expects, one whose expectation is wrong; the workbook names the run NOPASS and marks that variation failed.
	 */
	@Test
	void runsSuiteFromCommandLine(@TempDir Path out) throws Exception {
		String suite = new File("src/test/resources/conformance/calc/calc-testcase.xml").getAbsolutePath();
		// The -output folder is a JUnit temp folder, so every file checked below was written by
		// this run alone.
		ConformanceApplication.main(new String[] { "-testCase", suite, "-output", out.toString() });

		// The name is the suite name plus NOPASS, because one of the three variations does not
		// meet its expectation.
		File xlsx = out.resolve("calc-NOPASS.xlsx").toFile();
		assertTrue(xlsx.isFile());
		List<String> verdicts = new ArrayList<String>();
		try (FileInputStream in = new FileInputStream(xlsx)) {
			Workbook book = WorkbookFactory.create(in);
			Sheet sheet = book.getSheet("测试结果");
			for (Row row : sheet)
				if (row.getRowNum() > 1 && row.getCell(5) != null)
					verdicts.add(row.getCell(2).getStringCellValue() + "=" + row.getCell(5).getStringCellValue());
		}
		assertEquals(List.of("V-01 Consistent totals=通过", "V-02 Inconsistent total=通过", "V-03 Wrong expectation=失败"),
				verdicts);

		// Exactly one base_result_ file must appear, so results[0] below is that file.
		File[] results = out.toFile().listFiles((d, n) -> n.startsWith("base_result_"));
		assertEquals(1, results.length);
		String xml = new String(Files.readAllBytes(results[0].toPath()), StandardCharsets.UTF_8);
		// The XML is passed as the failure message, so a mismatch shows everything that was
		// written.
		assertTrue(xml.contains("<variation id=\"V-02\"><result><error>xbrl.5.2.5.2</error></result></variation>"), xml);
	}
}
