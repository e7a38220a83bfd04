/*
 * Compiles a formula that mixes workbook names, a function, a range, unary minus and a percent,
 * and checks that the tokens come back in written order with their parentheses kept, each name
 * token shown as $ plus the name it indexes.
 */
package org.apache.poi.xssf.usermodel;

import static org.junit.jupiter.api.Assertions.*;

import org.apache.poi.ss.formula.ptg.NamePtg;
import org.apache.poi.ss.formula.ptg.Ptg;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Name;
import org.junit.jupiter.api.Test;

/** The tokens come in written order; names are NamePtgs of the workbook's names (as ExcelXfmFormula renders them). */
class FormulaCompilerTest {

	@Test
	void tokensInWrittenOrder() throws Exception {
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			XSSFSheet sheet = wb.createSheet("S");
			for (String n : new String[] { "Rev", "Cost" }) {
				Name name = wb.createName();
				name.setNameName(n);
				// The count already includes the name just created, so Rev refers to S!$A$1 and
				// Cost to S!$A$2.
				name.setRefersToFormula("S!$A$" + (wb.getNumberOfNames()));
			}
			Cell cell = sheet.createRow(5).createCell(0);
			cell.setCellFormula("(Rev-Cost)*2+SUM(B1:B2)-IF(Rev>0,-Cost,5%)");
			StringBuilder sb = new StringBuilder();
			for (Ptg ptg : FormulaCompiler.compile(cell, wb))
				sb.append(' ').append(ptg instanceof NamePtg ? "$" + wb.getNameAt(((NamePtg) ptg).getIndex()).getNameName()
						: ptg.toFormulaString());
			assertEquals(" ( $Rev - $Cost ) * 2 + SUM ( B1:B2 ) - IF ( $Rev > 0 , - $Cost , 5 % )", sb.toString());
		}
	}
}
