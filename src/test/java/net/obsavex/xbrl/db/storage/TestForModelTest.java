/*
 * Writes a workbook with one table definition (a table row, a header row and column rows) and
 * checks the entity source that TestForModel.createModelFile generates from it. The generator
 * writes under src/main/java relative to user.dir, so the test points user.dir at the temporary
 * folder and restores it in finally.
 */
package net.obsavex.xbrl.db.storage;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An entity class is generated for each table defined in the workbook. */
class TestForModelTest {
	@Test
	void createModelFileWritesOneEntityPerTable(@TempDir Path dir) throws Exception {
		File book = dir.resolve("tables.xlsx").toFile();
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			Sheet s = wb.createSheet("tables");
			// The first row holds the table name and its comment. USER_ID is flagged TRUE in the
			// key column, and the AMOUNT row has only three cells.
			String[][] rows = { { "user_info", "Users" }, { "字段名", "说明", "类型", "模板", "主键" },
					{ "USER_ID", "Id", "varchar(32)", "", "TRUE" }, { "AMOUNT", "Amount", "decimal(18,2)" } };
			for (int i = 0; i < rows.length; i++) {
				Row r = s.createRow(i);
				for (int j = 0; j < rows[i].length; j++)
					r.createCell(j).setCellValue(rows[i][j]);
			}
			try (FileOutputStream out = new FileOutputStream(book)) {
				wb.write(out);
			}
		}
		String userDir = System.getProperty("user.dir");
		// The original is restored in finally so that a failing call does not leave later tests
		// writing into the temporary folder.
		System.setProperty("user.dir", dir.toString());
		try {
			new TestForModel().createModelFile(book.getPath(), "com/example/model");
		} finally {
			System.setProperty("user.dir", userDir);
		}
		// Table user_info becomes class UserInfo, and the package path's slashes become dots.
		String java = new String(Files.readAllBytes(dir.resolve("src/main/java/com/example/model/UserInfo.java")), StandardCharsets.UTF_8);
		assertTrue(java.startsWith("package\tcom.example.model;"), java);
		assertTrue(java.contains("@Table(name = \"user_info\""), java);
		// varchar(32) maps to a String of length 32 with @Id for the TRUE key; generated lines end
		// in \r\n.
		assertTrue(java.contains("\t@Id\r\n\t@Column(name = \"USER_ID\", unique = true, nullable = false, length = 32)\r\n\tprivate String userId;"), java);
		// decimal(18,2) maps to double, with precision 18 and scale 2.
		assertTrue(java.contains("\t@Column(name = \"AMOUNT\", precision = 18, scale = 2)\r\n\tprivate double amount;"), java);
		assertTrue(java.contains("public UserInfo(String userId,double amount){"), java);
	}
}
