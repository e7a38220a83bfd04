/*
 * Checks that SmartTagging and SmartTaggingStatements write into a data workbook names that point
 * at the rows whose labels match the template's named rows. The helpers book, named and bordered
 * build the two workbooks and load the item mapping. Each case calls setReportSetting and
 * setDefaultRelocate(true) before doAddTemplateNames, then reads each written name's refersTo
 * formula.
 */
package net.obsavex.xbrl.excel.tagging;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import net.obsavex.tools.MappedBooks;
import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import system.qizx.xdm.XdmDocument;

/** A data workbook without names gets the template's mapped names, found by the row labels. */
class SmartTaggingTest {
	/**
	 * Builds one sheet "BS" with the label in column A and, unless the second entry is null, a
	 * text value in column B; the template's "" values still create a column B cell.
	 */
	static Workbook book(String[][] rows) {
		Workbook wb = new XSSFWorkbook();
		Sheet s = wb.createSheet("BS");
		for (int r = 0; r < rows.length; r++) {
			Row row = s.createRow(r);
			row.createCell(0).setCellValue(rows[r][0]);
			if (rows[r][1] != null)
				row.createCell(1).setCellValue(rows[r][1]);
		}
		return wb;
	}

	@Test
	void tagsByLabels() throws Exception {
		// The template's labels sit in rows 2 to 4, matching the names Cash $B$2, Rec $B$3 and
		// Assets $B$4 given below.
		Workbook tpl = book(new String[][] { { "项目", "期末余额" }, { "货币资金", "" }, { "应收账款", "" }, { "资产总计", "" } });
		WorkbookMapping mapping = named(tpl, "BS", new String[][] { { "Cash", "'BS'!$B$2" }, { "Rec", "'BS'!$B$3" }, { "Assets", "'BS'!$B$4" } },
				"<m:item xlName='Cash' concept='t:Cash'/><m:item xlName='Rec' concept='t:Receivables'/><m:item xlName='Assets' concept='t:Assets'/>");
		// An extra title row and swapped Cash and Receivables rows move the labels to 货币资金 in row
		// 4, 应收账款 in row 3 and 资产总计 in row 5, hence the expected $B$4, $B$3 and $B$5.
		Workbook data = book(new String[][] { { "资产负债表", null }, { "项目", "期末余额" }, { "应收账款", "30" },
				{ "货币资金", "60" }, { "资产总计", "90" } });

		SmartTagging st = new SmartTagging();
		st.setReportSetting(new ReportSetting());
		st.setDefaultRelocate(true);
		st.doAddTemplateNames(data, tpl, new XmtTemplate(), mapping);

		assertEquals("'BS'!$B$4", data.getName("Cash").getRefersToFormula());
		assertEquals("'BS'!$B$3", data.getName("Rec").getRefersToFormula());
		assertEquals("'BS'!$B$5", data.getName("Assets").getRefersToFormula());

		// the "statements" import scenario (SmartTaggingStatements) tags the same way
		Workbook data2 = book(new String[][] { { "项目", "期末余额" }, { "资产总计", "90" }, { "货币资金", "60" } });
		// Here data2 has 资产总计 in row 2 and 货币资金 in row 3 and no 应收账款 row, so Rec gets no name at
		// all.
		SmartTaggingStatements sts = new SmartTaggingStatements();
		sts.setReportSetting(new ReportSetting());
		sts.setDefaultRelocate(true);
		sts.doAddTemplateNames(data2, tpl, new XmtTemplate(), mapping);
		assertEquals("'BS'!$B$3", data2.getName("Cash").getRefersToFormula());
		assertEquals("'BS'!$B$2", data2.getName("Assets").getRefersToFormula());
		assertNull(data2.getName("Rec"));
	}

	/** A sheet name with an apostrophe is quoted in the written names. */
	@Test
	void tagsSheetWithApostropheInItsName() throws Exception {
		Workbook tpl = book(new String[][] { { "项目", "期末余额" }, { "货币资金", "" } });
		tpl.setSheetName(0, "Co's BS");
		// The sheet attribute of the mapping text spells the apostrophe as the XML entity, while
		// the formula doubles it inside the quoted sheet name as Excel references require.
		WorkbookMapping mapping = named(tpl, "Co&apos;s BS", new String[][] { { "Cash", "'Co''s BS'!$B$2" } }, "<m:item xlName='Cash' concept='t:Cash'/>");
		// 货币资金 is in row 3 of the data, one row below its template row, so Cash is expected at
		// $B$3 in both runs.
		String[][] rows = { { "项目", "期末余额" }, { "应收账款", "30" }, { "货币资金", "60" } };
		Workbook data = book(rows);
		data.setSheetName(0, "Co's BS");
		SmartTagging st = new SmartTagging();
		st.setReportSetting(new ReportSetting());
		st.setDefaultRelocate(true);
		st.doAddTemplateNames(data, tpl, new XmtTemplate(), mapping);
		assertEquals("'Co''s BS'!$B$3", data.getName("Cash").getRefersToFormula());

		Workbook data2 = book(rows);
		data2.setSheetName(0, "Co's BS");
		SmartTaggingStatements sts = new SmartTaggingStatements();
		sts.setReportSetting(new ReportSetting());
		sts.setDefaultRelocate(true);
		sts.doAddTemplateNames(data2, tpl, new XmtTemplate(), mapping);
		assertEquals("'Co''s BS'!$B$3", data2.getName("Cash").getRefersToFormula());
	}

	/**
	 * In a bordered table the template's full-width title row is missing from the data: the repeated labels
	 * are still told apart by the headers above them.
	 */
	@Test
	void tagsRepeatedLabelsUnderTitleMissingFromData() throws Exception {
		// The template has a title in row 1, merged over A:B, then two blocks whose value rows
		// both carry the label 其他; End is B3 under 期末余额 and Start is B5 under 期初余额.
		Workbook tpl = bordered(book(new String[][] { { "资产", null }, { "项目", "期末余额" }, { "其他", "" }, { "项目", "期初余额" }, { "其他", "" } }));
		tpl.getSheetAt(0).addMergedRegion(new CellRangeAddress(0, 0, 0, 1));
		WorkbookMapping mapping = named(tpl, "BS", new String[][] { { "End", "'BS'!$B$3" }, { "Start", "'BS'!$B$5" } },
				"<m:item xlName='End' concept='t:Cash'/><m:item xlName='Start' concept='t:Receivables'/>");
		// Without the title every row moves up one, so End's 其他 is row 2 and Start's is row 4;
		// only the header above each row tells the identical labels apart.
		Workbook data = bordered(book(new String[][] { { "项目", "期末余额" }, { "其他", "10" }, { "项目", "期初余额" }, { "其他", "20" } }));

		SmartTagging st = new SmartTagging();
		st.setReportSetting(new ReportSetting());
		st.setDefaultRelocate(true);
		st.doAddTemplateNames(data, tpl, new XmtTemplate(), mapping);
		assertEquals("'BS'!$B$2", data.getName("End").getRefersToFormula());
		assertEquals("'BS'!$B$4", data.getName("Start").getRefersToFormula());
	}

	/** Gives the template's cells their names and loads the mapping of the sheet's items. */
	static WorkbookMapping named(Workbook tpl, String sheet, String[][] names, String items) throws Exception {
		for (String[] n : names) {
			Name name = tpl.createName();
			name.setNameName(n[0]);
			name.setRefersToFormula(n[1]);
		}
		// The mapping text built for the sheet is parsed as UTF-8 into an XdmDocument, which
		// WorkbookMapping then loads.
		XdmDocument doc = new XdmDocument();
		doc.load(new ByteArrayInputStream(MappedBooks.mapping(sheet, items).getBytes(StandardCharsets.UTF_8)));
		WorkbookMapping mapping = new WorkbookMapping();
		mapping.load(doc);
		return mapping;
	}

	/**
	 * One thin-bordered style goes on columns A and B of every existing row; CREATE_NULL_AS_BLANK
	 * creates a cell where column B has none, as in a title row, so those cells are bordered too.
	 */
	static Workbook bordered(Workbook wb) {
		CellStyle st = wb.createCellStyle();
		st.setBorderLeft(BorderStyle.THIN);
		st.setBorderRight(BorderStyle.THIN);
		st.setBorderTop(BorderStyle.THIN);
		st.setBorderBottom(BorderStyle.THIN);
		for (Row r : wb.getSheetAt(0))
			for (int c = 0; c < 2; c++)
				r.getCell(c, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).setCellStyle(st);
		return wb;
	}
}
