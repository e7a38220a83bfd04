/*
 * Stores a cell comment's text, visibility, author and 0-based position, and exposes them through
 * the POI Comment interface. SpreadCell.setComment creates one, stamps the cell's row and column
 * on it and registers it on the sheet by address.
 */
package net.obsavex.xbrl.excel.spreadjs;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.util.CellAddress;

/**
 * 
 * representation of a cell comment.<br>
 * Cells in a sheet reference comments by address.
 * 
 * @see Sheet#getCellComment(CellAddress)
 */
public class SpreadComment implements Comment {

	/**
	 * Whether the object is visible.
	 */
	private boolean visible = true;

	/**
	 * Comment anchored to cell.
	 */
	private String text;

	/**
	 * Row 0-based.
	 */
	private int row;

	/**
	 * Column 0-based.
	 */
	private int column;

	private String author;

	/**
	 * Create a spread comment.
	 */
	public SpreadComment() {
	}

	/**
	 * Create a spread comment.
	 * 
	 * @param text the comment text.
	 */
	public SpreadComment(String text) {
		this.text = text;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public boolean isVisible() {
		return this.visible;
	}

	/**
	 * The row and column accessor pairs map to the JSON names rowIndex and colIndex, so serialized
	 * comments carry these keys rather than row and column.
	 */
	@JsonProperty("rowIndex")
	public int getRow() {
		return this.row;
	}

	@Override
	@JsonProperty("rowIndex")
	public void setRow(int row) {
		this.row = row;
	}

	@JsonProperty("colIndex")
	public int getColumn() {
		return this.column;
	}

	@Override
	@JsonProperty("colIndex")
	public void setColumn(int col) {
		this.column = col;
	}

	@JsonIgnore
	public String getAuthor() {
		return this.author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * A new wrapper is built on each call; only the setters change the stored text.
	 */
	@Override
	@JsonIgnore
	public RichTextString getString() {
		return this.text == null ? null : new SpreadRichTextString(this.text);
	}

	/**
	 * A null rich string clears the text.
	 */
	@JsonIgnore
	public void setString(RichTextString string) {
		this.text = string == null ? null : string.getString();
	}

	@JsonIgnore
	public void setString(String string) {
		this.text = string;
	}

	/**
	 * JSON reads and writes the text only through this pair, because the RichTextString accessors
	 * are ignored.
	 */
	@JsonProperty("text")
	public void setText(String string) {
		this.text = string;
	}

	@JsonProperty("text")
	public String getText() {
		return this.text;
	}

	public void getText(String string) {
		this.text = string;
	}

	/**
	 * No anchor is kept; the position lives only in row and column.
	 */
	@Override
	@JsonIgnore
	public ClientAnchor getClientAnchor() {
		return null;
	}

	@Override
	@JsonIgnore
	public CellAddress getAddress() {
		return new CellAddress(this.row, this.column);
	}

	/**
	 * A null address is ignored and leaves the position unchanged.
	 */
	@Override
	public void setAddress(CellAddress address) {
		if (address != null) {
			this.row = address.getRow();
			this.column = address.getColumn();
		}
	}

	@Override
	public void setAddress(int row, int col) {
		this.row = row;
		this.column = col;
	}
}
