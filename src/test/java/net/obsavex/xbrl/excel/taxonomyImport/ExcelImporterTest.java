/*
 * Builds a small workbook in a temporary copy of the basic fixture, loads that fixture's instance
 * and DTS, and runs ExcelImporter on the workbook. The concepts sheet defines t:Inventory. The
 * presentation sheet places it under t:Assets through cell indention. The test then checks three
 * things: the summary text written to the options' output stream, the new monetary concept with
 * its Chinese label, and a presentation arc from Assets to Inventory in the role named on the
 * sheet.
 */
package net.obsavex.xbrl.excel.taxonomyImport;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obsavex.xbrl.core.LabelView;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import system.io.FastByteArrayOutputStream;

/** Concepts, labels and presentation rows of a workbook extend the writable schema of the DTS. */
class ExcelImporterTest {
	/**
	 * Fills cells 0 to values.length-1 of a new row r with strings. When a style is given, every
	 * filled cell gets it, which is how the presentation rows carry their indention level. A null
	 * style leaves the default style.
	 */
	static void row(Sheet s, int r, CellStyle style, String... values) {
		Row row = s.createRow(r);
		for (int c = 0; c < values.length; c++) {
			row.createCell(c).setCellValue(values[c]);
			if (style != null)
				row.getCell(c).setCellStyle(style);
		}
	}

	@Test
	void importsConceptAndArc(@TempDir Path dir) throws Exception {
		// Working on a copy lets the schema be rewritten and the label file be renamed without
		// touching the shared test resources.
		FileUtils.copyDirectory(new File("src/test/resources/fixtures/basic"), dir.toFile());
		// new labels go to the extension's label linkbase named ...cn.xml
		File xsd = new File(dir.toFile(), "test.xsd");
		// Both the schema reference and the file name must change before load at the end of the
		// setup, or the schema would point at a linkbase that does not exist.
		FileUtils.write(xsd, FileUtils.readFileToString(xsd, "UTF-8").replace("test_lab.xml", "test_lab_cn.xml"), "UTF-8");
		new File(dir.toFile(), "test_lab.xml").renameTo(new File(dir.toFile(), "test_lab_cn.xml"));
		File xlsx = new File(dir.toFile(), "ext.xlsx");
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			Sheet concepts = wb.createSheet("concepts");
			// Row 0 is the header giving the column order. Row 1 defines t:Inventory as an
			// instant, debit, monetary item with a zh and an en label.
			row(concepts, 0, null, "prefix", "name", "periodType", "balance", "substitutionGroup", "type", "abstract", "标签(zh)", "label(en)");
			row(concepts, 1, null, "t", "Inventory", "instant", "debit", "xbrli:item", "xbrli:monetaryItemType", "false", "存货", "Inventory");
			// Row 0 stays empty. Row 1 carries the role title and URI. Later rows carry labels and
			// the prefix in column 4. Assets at indent 1 and Inventory at indent 2 is what makes
			// the test expect Inventory as a child of Assets.
			Sheet pre = wb.createSheet("presentation");
			CellStyle indent1 = wb.createCellStyle(), indent2 = wb.createCellStyle();
			indent1.setIndention((short) 1);
			indent2.setIndention((short) 2);
			row(pre, 1, null, "Balance sheet", "http://example.com/role/BS");
			row(pre, 2, indent1, "资产", "Assets", "", "", "t");
			row(pre, 3, indent2, "存货", "Inventory", "", "", "t");
			wb.createSheet("labels");
			wb.createSheet("roles");
			try (FileOutputStream out = new FileOutputStream(xlsx)) {
				wb.write(out);
			}
		}
		XbrlLoader loader = new XbrlLoader();
		String path = new File(dir.toFile(), "test.xbrl").getPath();
		loader.load(path);
		TaxonomySet dts = loader.getActiveDTS();
		XbrlInstance instance = XbrlHelper.getXbrlInstance(loader.getDocument(path));
		ImportExcelOptions options = new ImportExcelOptions();
		options.setFile(xlsx);
		// The importer writes its summary here, and it is read back below.
		options.setOut(new FastByteArrayOutputStream());

		boolean done = new ExcelImporter(instance, dts).ImportExcel(options);
		assertTrue(done);
		// Trimming and dropping carriage returns makes the check independent of line endings. The
		// expected counts are one imported extension concept (Inventory) and one imported
		// relationship (the Assets to Inventory arc).
		assertEquals("导入1个扩展元素；\n导入1个元素关系；", new String(options.getOut().toByteArray(), "UTF-8").trim().replace("\r", ""));

		XbrlConcept inventory = dts.getConcept("t:Inventory");
		assertNotNull(inventory);
		assertTrue(inventory.isMonetaryItem());
		assertEquals("存货", XbrlHelper.getLabel(inventory, dts, LabelView.Label, "zh"));
		XbrlConcept assets = dts.getConcept("t:Assets");
		boolean found = false;
		// The test compares by identity, so the arc must point at the same concept object that the
		// DTS returns for t:Inventory.
		for (Relationship rel : dts.getRelationshipSet(QNameConstants.presentationLink, "http://example.com/role/BS").getChildren(assets))
			found |= rel.toTarget() == inventory;
		assertTrue(found);
	}
}
