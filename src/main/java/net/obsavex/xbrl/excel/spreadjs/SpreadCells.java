package net.obsavex.xbrl.excel.spreadjs;

import java.util.ArrayList;

/**
 * Represents SpreadCell collection.
 */
public class SpreadCells extends ArrayList<SpreadCell> {
	/**
	 * Bulk setters delegate to each cell, so every cell follows the per-cell rules on creating
	 * styles.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Sets the background-color property of each cell.
	 * 
	 * @param backColor the background color.
	 */
	public void backColor(String backColor) {
		for (SpreadCell cell : this) {
			cell.backColor(backColor);
		}
	}

	/**
	 * Sets the hAlign property of each cell.
	 * 
	 * @param value the horizontal alignment code; 0 is general.
	 */
	public void hAlign(int value) {
		// A 0 value leaves cells without a stored alignment untouched, as in SpreadCell.hAlign.
		for (SpreadCell cell : this) {
			cell.hAlign(value);
		}
	}

	/**
	 * Sets the borderLeft property of each cell.
	 * 
	 * @param value The LineBorder property to set the style and color of the
	 *        left border.
	 */
	public void borderLeft(LineBorder value) {
		for (SpreadCell cell : this) {
			cell.borderLeft(value);
		}
	}

	/**
	 * Sets the borderTop property of each cell.
	 * 
	 * @param value The LineBorder property to set the style and color of the
	 *        top border.
	 */
	public void borderTop(LineBorder value) {
		for (SpreadCell cell : this) {
			cell.borderTop(value);
		}
	}

	/**
	 * Sets the borderRight property of each cell.
	 * 
	 * @param value The LineBorder property to set the style and color of the
	 *        right border.
	 */
	public void borderRight(LineBorder value) {
		for (SpreadCell cell : this) {
			cell.borderRight(value);
		}
	}

	/**
	 * Sets the borderBottom property of each cell.
	 * 
	 * @param value The LineBorder property to set the style and color of the
	 *        Bottom border.
	 */
	public void borderBottom(LineBorder value) {
		for (SpreadCell cell : this) {
			cell.borderBottom(value);
		}
	}

	/**
	 * Sets the border property of each cell.
	 * 
	 * @param value The LineBorder property to set the style and color of the
	 *        all borders.
	 */
	public void border(LineBorder value) {
		// A cell holding only a style name ends up with no SpreadStyle to change, since
		// getOrCreateStyle then returns null.
		for (SpreadCell cell : this) {
			cell.border(value);
		}
	}
}
