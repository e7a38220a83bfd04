/*
 * Exports a DTS loaded from the basic fixture into a workbook template, then checks the cell text
 * of a column in several sheets. The template is read from the classpath as a workbook, filled in
 * place by TaxonomyTree.export, and never written to disk.
 */
package net.obsavex.xbrl.conformance.statistic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;

import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.XbrlLoader;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

class TaxonomyTreeTest {

	/**
	 * Joins the text of one column with ';' after each cell, skipping row 0 and empty cells; one
	 * row holding "Balance sheet" gives "Balance sheet;".
	 */
	private static String column(Sheet sheet, int col) {
		StringBuilder sb = new StringBuilder();
		for (Row row : sheet)
			if (row.getRowNum() > 0 && row.getCell(col) != null)
				sb.append(row.getCell(col).toString()).append(';');
		return sb.toString();
	}

	/** Exports the roles, presentation and calculation trees and the concepts of a DTS into the template. */
	@Test
	void exportsDtsIntoTemplate() throws Exception {
		XbrlLoader loader = new XbrlLoader();
		// A fresh HandlerContext is set before load so that loading has somewhere to send its
		// messages.
		loader.setHandlerContext(new HandlerContext());
		loader.load(new File("src/test/resources/fixtures/basic/test.xsd").getAbsolutePath());
		Workbook book;
		// The template resource is opened with WorkbookFactory, which decides the format from the
		// content, not from the name.
		try (InputStream in = TaxonomyTree.class.getResourceAsStream("/dts-info-xlsx.png")) {
			book = WorkbookFactory.create(in);
		}
		TaxonomyTree.export(book, loader.getActiveDTS());

		assertEquals("Balance sheet;", column(book.getSheet("扩展角色"), 0));
		// Column 5 of both tree sheets holds the prefixed concept names, so contains() checks
		// presence without depending on row order.
		String pre = column(book.getSheet("展示链接库"), 5), cal = column(book.getSheet("计算关系"), 5);
		assertTrue(pre.contains("t:Assets") && pre.contains("t:Cash"), pre);
		assertTrue(cal.contains("t:Receivables"), cal);
		// the concept list holds the concepts of the presentation trees only (t:Name is in none)
		assertEquals("Assets;Cash;Receivables;Statement;", column(book.getSheet("元素清单"), 1));
	}
}
