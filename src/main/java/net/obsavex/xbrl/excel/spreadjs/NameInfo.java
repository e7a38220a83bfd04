/*
 * Implements POI's Name as a standalone named range linked to a SpreadWorkbook. Setting the
 * formula parses it as an Excel 97 area reference and stores its first and last row and column,
 * which formatAsString, the full-range tests and getNumberOfCells then read. Renaming re-keys this
 * object in the workbook's names map. getSheetName takes the scope from the sheet index when one
 * is set, else from the formula. The function, comment and group-id members return fixed values
 * and their setters store nothing.
 */
package net.obsavex.xbrl.excel.spreadjs;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.formula.SheetNameFormatter;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;

/**
 * 命名范围
 *
 */
public class NameInfo implements Name {

	/**
	 * The bounds are 0-based indexes filled in from the formula; nothing keeps first at or below
	 * last, so the min and max helpers order them.
	 */
	private int firstRow;
	private int firstColumn;
	private int lastRow;
	private int lastColumn;

	/**
	 * JSON exposes only the first cell, as col and row; the last bounds are ignored.
	 */
	@JsonProperty("col")
	public int getFirstColumn() {
		return firstColumn;
	}

	@JsonProperty("row")
	public int getFirstRow() {
		return firstRow;
	}

	@JsonIgnore
	public int getLastColumn() {
		return lastColumn;
	}

	@JsonIgnore
	public int getLastRow() {
		return lastRow;
	}

	public final void setFirstColumn(int firstCol) {
		firstColumn = firstCol;
	}

	public final void setFirstRow(int firstRow) {
		this.firstRow = firstRow;
	}

	protected int getMinRow() {
		return Math.min(firstRow, lastRow);
	}

	protected int getMaxRow() {
		return Math.max(firstRow, lastRow);
	}

	protected int getMinColumn() {
		return Math.min(firstColumn, lastColumn);
	}

	protected int getMaxColumn() {
		return Math.max(firstColumn, lastColumn);
	}

	/**
	 * Returns the area reference for the named range, without sheet name and using relative references
	 */
	public String formatAsString() {
		return formatAsString(null, false);
	}

	/**
	 * @return {@code true} if the range refers to 1 or more entire columns in a sheet
	 */
	@JsonIgnore
	public final boolean isFullColumnRange() {
		// A full column range means rows 0 to 65535, the last Excel 97 row index, or both bounds
		// at -1.
		return (firstRow == 0 && lastRow == SpreadsheetVersion.EXCEL97.getLastRowIndex())
				|| (firstRow == -1 && lastRow == -1);
	}

	@JsonIgnore
	public final boolean isFullRowRange() {
		return (firstColumn == 0 && lastColumn == SpreadsheetVersion.EXCEL97.getLastColumnIndex())
				|| (firstColumn == -1 && lastColumn == -1);
	}

	/**
	 * Builds "Sheet!start[:end]", with the sheet name quoted by SheetNameFormatter when needed.
	 * For example, rows 0-2 and columns 0-1 with "Sheet1" and absolute addressing give
	 * "Sheet1!$A$1:$B$3", while a single cell gives just "A1". The end is also appended when the
	 * range spans whole rows or columns.
	 */
	public String formatAsString(String sheetName, boolean useAbsoluteAddressing) {
		StringBuffer sb = new StringBuffer();
		if (sheetName != null) {
			sb.append(SheetNameFormatter.format(sheetName));
			sb.append("!");
		}
		CellReference start = new CellReference(getFirstRow(), getFirstColumn(), useAbsoluteAddressing,
				useAbsoluteAddressing);
		CellReference end = new CellReference(getLastRow(), getLastColumn(), useAbsoluteAddressing,
				useAbsoluteAddressing);
		sb.append(start.formatAsString());
		if (!start.equals(end) || isFullColumnRange() || isFullRowRange()) {
			sb.append(':');
			sb.append(end.formatAsString());
		}
		return sb.toString();
	}

	@JsonIgnore
	public final void setLastColumn(int lastCol) {
		lastColumn = lastCol;
	}

	@JsonIgnore
	public final void setLastRow(int lastRow) {
		this.lastRow = lastRow;
	}

	@JsonIgnore
	public int getNumberOfCells() {
		// Assumes first is at or below last: rows 1 to 3 and columns 0 to 1 give 3 * 2 = 6 cells.
		return (lastRow - firstRow + 1) * (lastColumn - firstColumn + 1);
	}

	private String name;

	public NameInfo() {

	}

	SpreadWorkbook workbook;

	/**
	 * The no-arg constructor leaves workbook null, so renaming then leaves the names map
	 * untouched.
	 */
	protected NameInfo(String nameName, SpreadWorkbook wb) {
		this.workbook = wb;
		this.name = nameName;
	}

	/**
	 * Gets the named range name
	 *
	 * @return named range name
	 */
	@JsonProperty("name")
	public String getNameName() {
		return name;
	}

	/**
	 * Sets the named range name
	 *
	 * @param name2
	 *            named range name
	 */
	@JsonProperty("name")
	public void setNameName(String name2) {
		// Validation runs first, so an invalid name throws before the old key is removed. The old
		// key is then removed before the new one is put, so renaming A to B leaves only B mapped
		// to this object.
		validateName(name2);
		if (!StringUtils.isEmpty(this.name) && workbook != null && workbook.names != null) {
			workbook.names.remove(this.name);
		}
		name = name2;
		if (!StringUtils.isEmpty(this.name) && workbook != null && workbook.names != null) {
			workbook.names.put(this.name, this);
		}
	}

	private String refersToFormula;

	/**
	 * Gets the formula the named range refers to
	 *
	 * @return the reference the named range refers to
	 */
	@JsonProperty("formula")
	public String getRefersToFormula() {
		return refersToFormula;
	}

	/**
	 * Sets the formula the named range refers to
	 *
	 * @param refersToFormula2
	 */
	@JsonProperty("formula")
	public void setRefersToFormula(String refersToFormula2) {
		// The text is stored even if parsing fails; the exception is swallowed and the bounds keep
		// their earlier values. For example, "Sheet1!$B$2:$C$4" sets rows 1-3 and columns 1-2, and
		// null leaves the bounds untouched.
		this.refersToFormula = refersToFormula2;
		try {
			if (this.refersToFormula != null) {
				AreaReference ref = new AreaReference(refersToFormula, SpreadsheetVersion.EXCEL97);
				CellReference firstCell = ref.getFirstCell();
				this.firstColumn = firstCell.getCol();
				this.firstRow = firstCell.getRow();
				CellReference lastCell = ref.getLastCell();
				this.lastColumn = lastCell.getCol();
				this.lastRow = lastCell.getRow();
			}
		} catch (Throwable ex) {
		}
	}

	@JsonIgnore
	public boolean isDeleted() {
		if (getRefersToFormula() == null) {
			return false;
		}
		return false;
	}

	@Override
	public void setSheetIndex(int index) {
		if (index == -1) {
			index = -1;
		}
		sheetIndex = index;
	}

	@JsonIgnore
	public int getSheetIndex() {
		return this.sheetIndex;
	}

	@JsonIgnore
	public void setFunction(boolean value) {

	}

	@JsonIgnore
	public boolean getFunction() {
		return false;
	}

	public void setFunctionGroupId(int functionGroupId) {

	}

	@JsonIgnore
	public int getFunctionGroupId() {
		return 0;
	}

	/**
	 * -1 means no sheet index, and getSheetName then falls back to the formula.
	 */
	private int sheetIndex = -1;

	/**
	 * Get the sheet name this named range is scoped to, from the sheet index if set, else from the formula
	 * 
	 * @return the sheet name
	 */
	@JsonIgnore
	public String getSheetName() {
		// A set index needs a non-null workbook. With no index, the formula must be non-null and
		// parseable, and the name comes from its first cell, which is null when the formula names
		// no sheet.
		if (sheetIndex != -1) {
			return workbook.getSheetName(sheetIndex);
		}
		String refersToFormula = getRefersToFormula();
		AreaReference ref = new AreaReference(refersToFormula, SpreadsheetVersion.EXCEL97);
		return ref.getFirstCell().getSheetName();
	}

	@JsonIgnore
	public boolean isFunctionName() {
		return getFunction();
	}

	@JsonIgnore
	public String getComment() {
		return null;
	}

	public void setComment(String comment) {

	}

	/**
	 * Excel's reserved built-in names; the criteria and extract entries end in a colon.
	 */
	public static final String BUILTIN_PRINT_AREA = "_xlnm.Print_Area";
	public static final String BUILTIN_PRINT_TITLE = "_xlnm.Print_Titles";
	public static final String BUILTIN_CRITERIA = "_xlnm.Criteria:";
	public static final String BUILTIN_EXTRACT = "_xlnm.Extract:";
	public static final String BUILTIN_FILTER_DB = "_xlnm._FilterDatabase";
	public static final String BUILTIN_CONSOLIDATE_AREA = "_xlnm.Consolidate_Area";
	public static final String BUILTIN_DATABASE = "_xlnm.Database";
	public static final String BUILTIN_SHEET_TITLE = "_xlnm.Sheet_Title";

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof NameInfo)) {
			return false;
		}

		NameInfo that = (NameInfo) obj;
		return this.toString().equals(that.toString());
	}

	@Override
	public String toString() {
		String sheetName = null;
		return "";
	}

	/**
	 * Rejects empty names, names whose first character is neither a letter nor an underscore, and
	 * names containing a space anywhere. For example, "_x" passes, while "1a" and "a b" throw. A
	 * null name throws NullPointerException from length().
	 */
	private static void validateName(String name) {
		if (name.length() == 0) {
			throw new IllegalArgumentException("Name cannot be blank");
		}
		char first = name.charAt(0);
		if (first != '_' && !Character.isLetter(first) || name.indexOf(' ') != -1) {
			throw new IllegalArgumentException("Invalid name: '" + name
					+ "'; Names must begin with a letter or underscore and not contain spaces");
		}
	}
}
