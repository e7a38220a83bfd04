/*
 * Adapts a SpreadCell to POI's EvaluationCell interface so the POI formula evaluator can read its
 * values and types. Every value, type and position query is passed straight to the wrapped cell.
 * getSheet returns the evaluation sheet given at construction, or one built around the cell's own
 * sheet.
 */
package net.obsavex.xbrl.excel.spreadjs;

import org.apache.poi.ss.formula.EvaluationCell;
import org.apache.poi.ss.formula.EvaluationSheet;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.util.Internal;

final class SpreadEvaluationCell implements EvaluationCell {
	  private final EvaluationSheet sheet;
	  private final SpreadCell cell;
	  
	  public SpreadEvaluationCell(SpreadCell cell, SpreadEvaluationSheet sheet) {
	    this.cell = cell;
	    this.sheet = sheet;
	  }
	  public SpreadEvaluationCell(SpreadCell cell) {
		  this(cell, new SpreadEvaluationSheet(cell.getSheet()));
	  }
	  /**
	   * The wrapped SpreadCell is the identity key, so two wrappers around the same cell count as
	   * one cell to the evaluator.
	   */
	  public Object getIdentityKey() {
	    return this.cell;
	  }

	  public SpreadCell getSpreadCell() {
	    return cell;
	  }

	  public boolean getBooleanCellValue(){
	    return cell.getBooleanCellValue();
	  }

	  public int getCellType() {
	    return cell.getCellType();
	  }

	  public CellType getCellTypeEnum() {
	    return cell.getCellTypeEnum();
	  }

	  public int getColumnIndex() {
	    return cell.getColumnIndex();
	  }

	  public int getErrorCellValue() {
	    return cell.getErrorCellValue();
	  }

	  public double getNumericCellValue() {
	    return cell.getNumericCellValue();
	  }

	  public int getRowIndex() {
	    return cell.getRowIndex();
	  }

	  public EvaluationSheet getSheet() {
	    return sheet;
	  }

	  /**
	   * Reads the rich-string value and returns its plain text.
	   */
	  public String getStringCellValue() {
	    return cell.getRichStringCellValue().getString();
	  }

	  public int getCachedFormulaResultType() {
	    return cell.getCachedFormulaResultType();
	  }
	  @Internal(since = "POI 3.15 beta 3")
	  public CellType getCachedFormulaResultTypeEnum() {
	    return cell.getCachedFormulaResultTypeEnum();
	  }
	}
