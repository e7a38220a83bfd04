/*
 * Checks that when the rows from the fourth row down to the last are shifted two rows down, a
 * matching row-shift FormulaShifter moves a validation inside the block, both its region and its
 * list formula, and leaves a validation above the block unchanged.
 */
package org.apache.poi.xssf.usermodel;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.formula.FormulaShifter;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.junit.jupiter.api.Test;

/** Rows inserted as ExcelBuilder inserts them take the validations below them along; those above stay. */
class DataValidationRowShifterTest {

	@Test
	void validationsMoveWithShiftedRows() throws Exception {
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			XSSFSheet sheet = wb.createSheet("S");
			for (int r = 0; r < 8; r++)
				sheet.createRow(r).createCell(0);
			DataValidationHelper h = sheet.getDataValidationHelper();
			// Covers rows 4-5 (A5:A6), inside the block that moves, with a range formula that also
			// lies inside it.
			sheet.addValidationData(h.createValidation(h.createFormulaListConstraint("$C$5:$C$6"), new CellRangeAddressList(4, 5, 0, 0)));
			sheet.addValidationData(h.createValidation(h.createExplicitListConstraint(new String[] { "x" }), new CellRangeAddressList(1, 1, 0, 0)));
			int toRow = 3, last = sheet.getLastRowNum();
			// Rows 3..7 move to 5..9, and the FormulaShifter gets the same start, end and count,
			// so A5:A6 and $C$5:$C$6 both become rows 7-8.
			sheet.shiftRows(toRow, last, 2, true, true);
			new DataValidationRowShifter(sheet).updateDataValidations(
					FormulaShifter.createForRowShift(0, "S", toRow, last, 2, SpreadsheetVersion.EXCEL2007));
			List<String> found = new ArrayList<>();
			for (XSSFDataValidation dv : sheet.getDataValidations())
				found.add(dv.getRegions().getCellRangeAddress(0).formatAsString() + " " + dv.getValidationConstraint().getFormula1());
			assertTrue(found.contains("A7:A8 $C$7:$C$8"), found.toString());
			assertTrue(found.contains("A2 \"x\""), found.toString());
		}
	}
}
