package org.apache.poi.xssf.usermodel;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.formula.FormulaParser;
import org.apache.poi.ss.formula.FormulaRenderer;
import org.apache.poi.ss.formula.FormulaShifter;
import org.apache.poi.ss.formula.FormulaType;
import org.apache.poi.ss.formula.ptg.AreaErrPtg;
import org.apache.poi.ss.formula.ptg.AreaPtg;
import org.apache.poi.ss.formula.ptg.Ptg;
import org.apache.poi.ss.util.CellRangeAddress;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDataValidation;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDataValidations;

/**
 * Moves the data validations of a sheet along with shifted rows, which XSSFSheet.shiftRows
 * leaves in place: the ranges they apply to, and the references of their formulas. A range whose
 * rows were all shifted away is dropped, and a validation left with no range is removed. Not part
 * of POI: the report code keeps it under this package name.
 */
public class DataValidationRowShifter {
	private final XSSFSheet sheet;

	public DataValidationRowShifter(XSSFSheet sheet) {
		this.sheet = sheet;
	}

	public void updateDataValidations(FormulaShifter shifter) {
		if (!sheet.getCTWorksheet().isSetDataValidations())
			return;
		CTDataValidations validations = sheet.getCTWorksheet().getDataValidations();
		XSSFWorkbook wb = sheet.getWorkbook();
		int sheetIndex = wb.getSheetIndex(sheet);
		// One evaluation workbook is reused to parse and render every formula.
		XSSFEvaluationWorkbook fpb = XSSFEvaluationWorkbook.create(wb);
		// Walking backwards lets removeDataValidation(i) drop an entry without shifting the ones
		// still to visit.
		for (int i = validations.sizeOfDataValidationArray() - 1; i >= 0; i--) {
			CTDataValidation dv = validations.getDataValidationArray(i);
			List<String> shifted = new ArrayList<String>();
			for (Object ref : dv.getSqref()) {
				// An sqref holds space-separated ranges, such as "A1:A5 C3", and each one is
				// shifted on its own.
				for (String part : ref.toString().split(" ")) {
					if (part.isEmpty())
						continue;
					CellRangeAddress range = shiftRange(shifter, CellRangeAddress.valueOf(part), sheetIndex);
					if (range != null)
						shifted.add(range.formatAsString());
				}
			}
			if (shifted.isEmpty()) {
				validations.removeDataValidation(i);
				continue;
			}
			dv.setSqref(shifted);
			if (dv.isSetFormula1())
				dv.setFormula1(shiftFormula(shifter, dv.getFormula1(), fpb, sheetIndex));
			if (dv.isSetFormula2())
				dv.setFormula2(shiftFormula(shifter, dv.getFormula2(), fpb, sheetIndex));
		}
		// An empty dataValidations element is removed; otherwise count is set to the number of
		// validations left.
		if (validations.sizeOfDataValidationArray() == 0)
			sheet.getCTWorksheet().unsetDataValidations();
		else
			validations.setCount(validations.sizeOfDataValidationArray());
	}

	/** The range after the shift, or null when its rows were shifted away. */
	private static CellRangeAddress shiftRange(FormulaShifter shifter, CellRangeAddress range, int sheetIndex) {
		Ptg[] ptgs = { new AreaPtg(range.getFirstRow(), range.getLastRow(), range.getFirstColumn(),
				range.getLastColumn(), false, false, false, false) };
		// False means the shift did not touch the range, so it stays as it was.
		if (!shifter.adjustFormula(ptgs, sheetIndex))
			return range;
		if (ptgs[0] instanceof AreaPtg) {
			AreaPtg a = (AreaPtg) ptgs[0];
			return new CellRangeAddress(a.getFirstRow(), a.getLastRow(), a.getFirstColumn(), a.getLastColumn());
		}
		// The shifter gives an error area when all of the range's rows were deleted, and the range
		// is then dropped.
		if (ptgs[0] instanceof AreaErrPtg)
			return null;
		return range;
	}

	/** The formula with its references shifted; one that does not parse is kept as it is. */
	private static String shiftFormula(FormulaShifter shifter, String formula, XSSFEvaluationWorkbook fpb,
			int sheetIndex) {
		try {
			// Parsed as a data-validation formula of this sheet, so references without a sheet
			// name refer to it.
			Ptg[] ptgs = FormulaParser.parse(formula, fpb, FormulaType.DATAVALIDATION_LIST, sheetIndex);
			return shifter.adjustFormula(ptgs, sheetIndex) ? FormulaRenderer.toFormulaString(fpb, ptgs) : formula;
		} catch (RuntimeException e) {
			// A formula that does not parse is kept unchanged.
			return formula;
		}
	}
}
