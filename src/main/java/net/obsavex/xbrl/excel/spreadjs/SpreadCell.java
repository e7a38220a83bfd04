package net.obsavex.xbrl.excel.spreadjs;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.excel.utils.Jackson2Helper;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.formula.FormulaParseException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * Defines an object represent a cell in spread.
 */
@JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
public class SpreadCell implements Cell {
	/**
	 * Cell value.
	 */
	private Object value;

	/**
	 * Tag.
	 */
	private Object tag;

	/**
	 * Kept apart from value, so setting a formula leaves the cached value and cell type as they
	 * were.
	 */
	private String formula;

	/**
	 * Cell style.
	 */
	private Object style;

	/**
	 * May be null for a cell built with the no-argument constructor; row, sheet, address and
	 * comment lookups then fail.
	 */
	SpreadRow row;

	/**
	 * @return the tag
	 */
	public Object getTag() {
		return tag;
	}

	/**
	 * @param tag the tag to set
	 */
	public void setTag(Object tag) {
		this.tag = tag;
	}

	/**
	 * @return the formula
	 */
	public String getFormula() {
		return formula;
	}

	/**
	 * @param formula the formula to set
	 */
	public void setFormula(String formula) {
		this.formula = formula;
	}

	/**
	 * Create a instance.
	 */
	public SpreadCell() {
	}

	/**
	 * Create a cell with specified row.
	 * 
	 * @param row the parent row.
	 */
	protected SpreadCell(SpreadRow row) {
		this.row = row;
	}

	/**
	 * -1 means not yet known; getColumnIndex fills it in lazily from the parent row.
	 */
	private int columnIndex = -1;

	protected void setCellNum(int num) {
		columnIndex = num;
	}

	@Override
	@JsonIgnore
	public int getColumnIndex() {
		// Scans the row's map by identity, so the cost is linear in the row's cell count, and the
		// index stays -1 if the cell is not stored in its row.
		if (columnIndex == -1 && row != null) {
			for (Map.Entry<Integer, SpreadCell> entry : row.entrySet()) {
				if (entry.getValue() == this) {
					columnIndex = entry.getKey();
					break;
				}
			}
		}
		return columnIndex;
	}

	/**
	 * @return the value
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(Object value) {
		this.value = value;

		// Only strings made of digits, '-' and '.' are flagged numeric, e.g. "-12.5"; "1e3" or "
		// 12" stay strings. Malformed text such as "--" or "1.2.3" stays a string as well.
		if (value instanceof String) {
			String str = (String) value;
			// An empty string is never treated as a number.
			boolean isNum = !StringUtils.isEmpty(str);
			for (int i = str.length() - 1; i > -1; i--) {
				char ch = str.charAt(i);
				if ((ch >= '0' && ch <= '9') || ch == '-' || ch == '.') {
					// Do nothing.
				} else {
					isNum = false;
					break;
				}
			}

			if (isNum) {
				try {
					Double.parseDouble(str);
				} catch (NumberFormatException e) {
					isNum = false;
				}
			}

			if (isNum) {
				setCellType(CELL_TYPE_NUMERIC);
			} else if (this.cellType == CellType.NUMERIC) {
				setCellType(CELL_TYPE_STRING);
			}
		} else if (value instanceof Number) {
			setCellType(CELL_TYPE_NUMERIC);
		}
	}

	/**
	 * @return the style.
	 */
	public Object getStyle() {
		// A named style is reported by its name, so a SpreadStyle with a name is written as that
		// name and not as the full object.
		if (style instanceof String) {
			return (String) style;
		} else if (style instanceof SpreadStyle) {
			SpreadStyle ss = ((SpreadStyle) style);
			return StringUtils.isEmpty(ss.getName()) ? ss : ss.getName();
		} else {
			return style;
		}
	}

	Object getRawStyle() {
		return this.style;
	}

	@Override
	@JsonIgnore
	public SpreadStyle getCellStyle() {
		// Returns null when the style is held only as a name string or is unset.
		return (SpreadStyle) (style instanceof SpreadStyle ? style : null);
	}

	/**
	 * Gets the cell style, creating and storing a new one if the cell has none.
	 */
	public SpreadStyle createStyle() {
		// A style held as a name string is replaced by a new style that inherits from that name.
		if (this.style == null) {
			this.style = new SpreadStyle();
		} else if (this.style instanceof String) {
			SpreadStyle child = new SpreadStyle();
			child.setParentName((String) this.style);
			this.style = child;
		}
		return this.getCellStyle();
	}

	@JsonIgnore
	SpreadStyle getOrCreateStyle() {
		return this.createStyle();
	}

	public void setSpreadStyle(SpreadStyle style) {
		this.style = style;
	}

	/**
	 * @param style the style to set
	 */
	@JsonDeserialize(using = SpreadStyleDeserializer.class)
	public void setStyle(Object style) {
		this.style = style;
		// A map from loosely typed input is converted to a SpreadStyle by a JSON round trip.
		if (style instanceof Map<?, ?>) {
			String json = Jackson2Helper.fromObject(style);
			this.style = Jackson2Helper.readValue(json, SpreadStyle.class);
		}
	}

	/**
	 * Sets the background-color property of the cell.
	 * 
	 * @param backColor the background color.
	 */
	public void backColor(String backColor) {
		getOrCreateStyle().setBackColor(backColor);
	}

	/**
	 * Sets the text-decoration property of the cell.
	 * 
	 * @param value False ,cancel the text-decoration property of the cell.
	 */
	public void textDecoration(boolean value) {
		// Turning decoration off on an unstyled cell creates no style, so the cell stays without
		// one.
		if (value || this.style != null) {
			getOrCreateStyle().setTextDecoration(value ? (short) 1 : (short) 0);
		}
	}

	/**
	 * Sets the color property of the cell.
	 * 
	 * @param color the fore color.
	 */
	public void foreColor(String color) {
		getOrCreateStyle().setForeColor(color);
	}

	/**
	 * Sets the text indent of the cell.
	 * 
	 * @param indent indent as in characters.
	 */
	public void textIndent(short indent) {
		// As with textDecoration, a zero indent on an unstyled cell creates no style; negative
		// values are still stored.
		if (indent > 0) {
			getOrCreateStyle().setTextIndent(indent);
		} else if (indent == 0 && this.style == null) {
			// Ignore.
		} else {
			getOrCreateStyle().setTextIndent(indent);
		}
	}

	/**
	 * Sets the hAlign property of the cell.
	 * 
	 * @param value the horizontal alignment code; 0 is general.
	 */
	public void hAlign(int value) {
		// Writes 0 only when a non-zero alignment is already stored, so default cells never gain a
		// style object.
		if (value != 0) {
			getOrCreateStyle().sethAlign(value);
		} else if (getCellStyle() == null || getCellStyle().gethAlign() == null
				|| getCellStyle().gethAlign() == value) {
			// If Current is general, and set to general again, ignore.
			return;
		} else {
			getOrCreateStyle().sethAlign(value);
		}
	}

	/**
	 * Sets the vAlign property of the cell.
	 * 
	 * @param value the vertical alignment code; 0 is top.
	 */
	public void vAlign(short value) {
		// Same rule as hAlign: 0 is written only to clear an existing non-zero value.
		if (value != 0) {
			getOrCreateStyle().setvAlign(value);
		} else if (getCellStyle() == null || getCellStyle().getvAlign() == null
				|| getCellStyle().getvAlign() == value) {
			// If Current is top, and set to top again, ignore.
			return;
		} else {
			getOrCreateStyle().setvAlign(value);
		}
	}

	/**
	 * Sets the borderLeft property of the cell.
	 * 
	 * @param value The LineBorder property to set the style and color of the
	 *        left border.
	 */
	public void borderLeft(LineBorder value) {
		getOrCreateStyle().setSpreadBorderLeft(value);
	}

	/**
	 * Sets the borderTop property of the cell.
	 * 
	 * @param value The LineBorder property to set the style and color of the
	 *        top border.
	 */
	public void borderTop(LineBorder value) {
		getOrCreateStyle().setSpreadBorderTop(value);
	}

	/**
	 * Sets the borderRight property of the cell.
	 * 
	 * @param value The LineBorder property to set the style and color of the
	 *        right border.
	 */
	public void borderRight(LineBorder value) {
		getOrCreateStyle().setSpreadBorderRight(value);
	}

	/**
	 * Sets the borderBottom property of the cell.
	 * 
	 * @param value The LineBorder property to set the style and color of the
	 *        Bottom border.
	 */
	public void borderBottom(LineBorder value) {
		getOrCreateStyle().setSpreadBorderBottom(value);
	}

	/**
	 * Sets the border property of the cell.
	 * 
	 * @param value The LineBorder property to set the style and color of the
	 *        all borders.
	 */
	public void border(LineBorder value) {
		getOrCreateStyle().setBorder(value);
	}

	@Override
	@JsonIgnore
	public int getRowIndex() {
		return this.row.getRowNum();
	}

	@Override
	@JsonIgnore
	public SpreadSheet getSheet() {
		return this.row.getSheet();
	}

	@Override
	@JsonIgnore
	public Row getRow() {
		return this.row;
	}

	@Override
	public void setCellType(int cellType) {
		this.cellType = CellTypeEnums.getEnum(cellType);
	}

	/**
	 * Starts as STRING, so a fresh cell reports a string type and not blank.
	 */
	private CellType cellType = CellType.STRING;

	/**
	 * Numeric string value of &quot;0&quot; or &quot;1&quot;.
	 */
	private static final String FALSE_VALUE = "0";

	/**
	 * Booleans are stored as the strings "1" and "0", not as Boolean objects.
	 */
	private static final String TRUE_VALUE = "1";

	@Override
	@JsonIgnore
	public int getCellType() {
		return CellTypeEnums.getCode(cellType);
	}

	@Override
	@JsonIgnore
	public int getCachedFormulaResultType() {
		// Only a Double counts as numeric; a numeric-looking String still reports string here.
		if (this.value == null) {
			return Cell.CELL_TYPE_BLANK;
		} else if (this.value instanceof Double) {
			return Cell.CELL_TYPE_NUMERIC;
		} else if (this.value instanceof String) {
			return Cell.CELL_TYPE_STRING;
		} else {
			return Cell.CELL_TYPE_STRING;
		}
	}

	@Override
	@JsonIgnore
	public void setCellValue(double value) {
		if (Double.isInfinite(value)) {
			// Excel does not support positive/negative infinities,
			// rather, it gives a #DIV/0! error in these cases.
			setCellType(Cell.CELL_TYPE_ERROR);
			this.value = FormulaError.DIV0.getString();
		} else if (Double.isNaN(value)) {
			// Excel does not support Not-a-Number (NaN),
			// instead it immediately generates an #NUM! error.
			setCellType(Cell.CELL_TYPE_ERROR);
			this.value = FormulaError.NUM.getString();
		} else {
			setCellType(Cell.CELL_TYPE_NUMERIC);
			this.value = value;
		}
	}

	@Override
	@JsonIgnore
	public void setCellValue(Date value) {
		boolean date1904 = false;
		// Dates are stored as Excel serial numbers on the 1900 date system.
		setCellValue(DateUtil.getExcelDate(value, date1904));

	}

	@Override
	@JsonIgnore
	public void setCellValue(Calendar value) {
		setCellValue(DateUtil.getExcelDate(value, false));
	}

	@Override
	@JsonIgnore
	public void setCellValue(RichTextString text) {
		// The old value is kept but the cell type becomes blank.
		if (text == null || text.getString() == null) {
			setCellType(CELL_TYPE_BLANK);
		} else {
			final SpreadsheetVersion ver = SpreadsheetVersion.EXCEL2007;
			// The 2007 format caps a cell at 32,767 characters; longer text is rejected instead of
			// cut.
			if (text.length() > ver.getMaxTextLength()) {
				throw new IllegalArgumentException(
						"The maximum length of cell contents (text) is 32,767 characters");
			}
			this.value = text.getString();
			this.cellType = CellType.STRING;
		}
	}

	@Override
	@JsonIgnore
	public void setCellValue(String value) {
		this.value = value;
		this.cellType = CellType.STRING;
	}

	@Override
	public void setCellFormula(String formula) throws FormulaParseException {
		this.formula = formula;
	}

	@Override
	@JsonIgnore
	public String getCellFormula() {
		return this.formula;
	}

	@Override
	@JsonIgnore
	public double getNumericCellValue() {
		// A numeric value may be a Double or a numeric string; both are parsed from their text
		// form.
		int cellType = getCellType();
		switch (cellType) {
		case CELL_TYPE_NUMERIC:
		case CELL_TYPE_FORMULA:
			if (value == null) {
				return 0.0;
			}
			String valueText = String.valueOf(value);
			if (StringUtils.isEmpty(valueText)) {
				return 0.0;
			}
			try {
				return Double.parseDouble(valueText);
			} catch (NumberFormatException e) {
				// The mismatch is reported as string versus numeric, even when the stored type is
				// numeric or formula.
				throw cellTypeMismatchException(CELL_TYPE_NUMERIC, CELL_TYPE_STRING, false);
			}
		case CELL_TYPE_BLANK:
			return 0.0;
		default:
			throw cellTypeMismatchException(CELL_TYPE_NUMERIC, cellType, false);
		}
	}

	@Override
	@JsonIgnore
	public Date getDateCellValue() {
		// A blank cell gives null rather than the epoch date that 0.0 would convert to.
		if (getCellType() == CELL_TYPE_BLANK) {
			return null;
		}
		double value = getNumericCellValue();
		boolean date1904 = false;
		return DateUtil.getJavaDate(value, date1904);

	}

	@Override
	@JsonIgnore
	public RichTextString getRichStringCellValue() {
		switch (getCellType()) {
		case CELL_TYPE_BLANK:
			return new XSSFRichTextString("");
		default:
			return new XSSFRichTextString(value == null ? "" : String.valueOf(value));
		}
	}

	@Override
	@JsonIgnore
	public String getStringCellValue() {
		switch (getCellType()) {
		case CELL_TYPE_BOOLEAN: {
			// Anything but "1" reads as false.
			return TRUE_VALUE.equals(this.value) ? "true" : "false";
		}
		default:
			return value == null ? "" : String.valueOf(value);
		}

	}

	@Override
	@JsonIgnore
	public void setCellValue(boolean value) {
		this.setCellType(CELL_TYPE_BOOLEAN);
		this.value = value ? TRUE_VALUE : FALSE_VALUE;
	}

	@Override
	@JsonIgnore
	public void setCellErrorValue(byte errorCode) {
		FormulaError err = FormulaError.forInt(errorCode);
		this.setCellType(Cell.CELL_TYPE_ERROR);
		this.value = err.getString();
	}

	private static String cellTypeName(int cellTypeCode) {
		switch (cellTypeCode) {
		case CELL_TYPE_BLANK:
			return "blank";
		case CELL_TYPE_STRING:
			return "text";
		case CELL_TYPE_BOOLEAN:
			return "boolean";
		case CELL_TYPE_ERROR:
			return "error";
		case CELL_TYPE_NUMERIC:
			return "numeric";
		case CELL_TYPE_FORMULA:
			return "formula";
		}
		return "#unknown cell type (" + cellTypeCode + ")#";
	}

	private static RuntimeException cellTypeMismatchException(int expectedTypeCode, int actualTypeCode,
			boolean isFormulaCell) {
		String msg = "Cannot get a " + cellTypeName(expectedTypeCode) + " value from a " + cellTypeName(actualTypeCode)
				+ " " + (isFormulaCell ? "formula " : "") + "cell";
		return new IllegalStateException(msg);

	}

	@Override
	@JsonIgnore
	public boolean getBooleanCellValue() {
		int cellType = this.getCellType();
		switch (cellType) {
		case CELL_TYPE_BLANK:
			return false;
		case CELL_TYPE_BOOLEAN:
			break;
		case CELL_TYPE_FORMULA:
			// Formulas are not evaluated; the cached value is used.
			return TRUE_VALUE.equals(String.valueOf(value));
		default:
			throw cellTypeMismatchException(CELL_TYPE_BOOLEAN, cellType, false);
		}
		// Compares against "1", so a Boolean object stored by setValue reads as false.
		return TRUE_VALUE.equals(value);
	}

	@JsonIgnore
	public String getErrorCellString() {
		int cellType = this.getCellType();
		switch (cellType) {
		case CELL_TYPE_ERROR:
			break;
		default:
			throw cellTypeMismatchException(CELL_TYPE_ERROR, cellType, false);
		}
		return String.valueOf(value);
	}

	@Override
	@JsonIgnore
	public byte getErrorCellValue() {
		// getErrorCellString never returns null; a null value becomes the text "null", which
		// FormulaError.forString rejects.
		String code = getErrorCellString();
		if (code == null) {
			return 0;
		}
		return FormulaError.forString(code).getCode();
	}

	@Override
	public void setCellStyle(CellStyle style) {
		// Styles that are not a SpreadStyle are ignored.
		if (style instanceof SpreadStyle) {
			this.style = (SpreadStyle) style;
		}
	}

	public void setAsActiveCell() {
		this.getSheet().setActiveCell(getAddress());
	}

	@Override
	@JsonIgnore
	public CellAddress getAddress() {
		return new CellAddress(this);
	}

	@Override
	public void setCellComment(Comment comment) {
		if (comment == null) {
			removeCellComment();
			return;
		}
		// Only the comment's position is updated; it is not added to the sheet, unlike setComment.
		comment.setRow(getRowIndex());
		comment.setColumn(getColumnIndex());
	}

	public void setComment(String text) {
		if (text == null) {
			removeCellComment();
			return;
		}
		SpreadComment comment = new SpreadComment(text);
		comment.setRow(getRowIndex());
		comment.setColumn(getColumnIndex());
		// Comments live in the sheet's map keyed by address, not on the cell.
		this.getSheet().setCellComment(new CellAddress(this), comment);
	}

	@Override
	@JsonIgnore
	public Comment getCellComment() {
		return this.getSheet().getCellComment(new CellAddress(this));
	}

	public void removeCellComment() {
		this.getSheet().getCellComments().remove(new CellAddress(this));
	}

	@Override
	@JsonIgnore
	public Hyperlink getHyperlink() {
		return null;
	}

	public void setHyperlink(Hyperlink link) {
	}

	public void removeHyperlink() {
	}

	@JsonIgnore
	public CellRangeAddress getArrayFormulaRange() {
		return null;
	}

	@JsonIgnore
	public boolean isPartOfArrayFormulaGroup() {
		return false;
	}

	@JsonIgnore
	public Object getText() {
		final Object value2 = getValue();
		if (value2 == null) {
			return null;
		} else if (getRawStyle() instanceof SpreadStyle) {
			SpreadStyle style2 = (SpreadStyle) getRawStyle();
			// For a combo box cell the shown text of the item whose value matches is returned; no
			// match falls back to the raw value.
			if (style2.getCellType() != null && style2.getCellType() instanceof SpreadComboBoxCellType) {
				List<SpreadComboBoxItem> list = ((SpreadComboBoxCellType) style2.getCellType()).getItems();
				if (list != null) {
					String str = value2.toString();
					for (int i = 0; i < list.size(); i++) {
						if (str.equals(list.get(i).getValue())) {
							return list.get(i).getText();
						}
					}
					return value2;
				} else {
					return value2;
				}
			} else {
				return value2;
			}
		} else {
			return value2;
		}
	}

	@Override
	@JsonIgnore
	public void setCellType(CellType cellType) {
		this.cellType = cellType;
	}

	@Override
	@JsonIgnore
	public CellType getCellTypeEnum() {
		return this.cellType;
	}

	@Override
	@JsonIgnore
	public CellType getCachedFormulaResultTypeEnum() {
		// Gives the cell's own type since formulas are not evaluated.
		return this.cellType;
	}
}
