package net.obsavex.xbrl.excel.spreadjs;

/**
 * The default settings for rows and columns.
 */
public class SheetDefaults {
	/**
	 * Fields are boxed Floats, so null means the value is left unset rather than zero.
	 */
	private Float rowHeight;

	private Float colWidth;

	private Float colHeaderRowHeight;

	/**
	 * The property name is spelled this way in the getter and setter too; renaming any one of them
	 * changes the bean property and its JSON key.
	 */
	private Float rowHeaderColWidht;

	/**
	 * @return the rowHeight
	 */
	public Float getRowHeight() {
		return rowHeight;
	}

	/**
	 * @param rowHeight the rowHeight to set
	 */
	public void setRowHeight(Float rowHeight) {
		this.rowHeight = rowHeight;
	}

	/**
	 * @return the colWidth
	 */
	public Float getColWidth() {
		return colWidth;
	}

	/**
	 * @param colWidth the colWidth to set
	 */
	public void setColWidth(Float colWidth) {
		this.colWidth = colWidth;
	}

	public Float getColHeaderRowHeight() {
		return colHeaderRowHeight;
	}

	public void setColHeaderRowHeight(Float colHeaderRowHeight) {
		this.colHeaderRowHeight = colHeaderRowHeight;
	}

	public Float getRowHeaderColWidht() {
		return rowHeaderColWidht;
	}

	public void setRowHeaderColWidht(Float rowHeaderColWidht) {
		this.rowHeaderColWidht = rowHeaderColWidht;
	}

	
}
