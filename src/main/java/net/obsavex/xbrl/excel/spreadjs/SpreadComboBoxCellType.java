package net.obsavex.xbrl.excel.spreadjs;

import java.util.ArrayList;
import java.util.List;

public class SpreadComboBoxCellType extends SpreadBaseCellType {

	private boolean editable = false;

	/**
	 * Default editor value type is 2, and at most 10 items are shown in the drop-down.
	 */
	private int editorValueType = 2;

	private int maxDropDownItems = 10;

	private List<SpreadComboBoxItem> items = new ArrayList<SpreadComboBoxItem>();

	public static final String TYPE_NAME = "7";

	public SpreadComboBoxCellType() {
		// Sets the code the deserializer uses to pick this class.
		setTypeName(TYPE_NAME);
	}

	/**
	 * @return the editable
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 * @param editable the editable to set
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * @return the editorValueType
	 */
	public int getEditorValueType() {
		return editorValueType;
	}

	/**
	 * @param editorValueType the editorValueType to set
	 */
	public void setEditorValueType(int editorValueType) {
		this.editorValueType = editorValueType;
	}

	/**
	 * @return the maxDropDownItems
	 */
	public int getMaxDropDownItems() {
		return maxDropDownItems;
	}

	/**
	 * @param maxDropDownItems the maxDropDownItems to set
	 */
	public void setMaxDropDownItems(int maxDropDownItems) {
		this.maxDropDownItems = maxDropDownItems;
	}

	/**
	 * @return the items
	 */
	public List<SpreadComboBoxItem> getItems() {
		return items;
	}

	public void addItem(String value, String text) {
		SpreadComboBoxItem item = new SpreadComboBoxItem();
		item.setText(text);
		item.setValue(value);
		items.add(item);
	}

	/**
	 * @param items the items to set
	 */
	public void setItems(List<SpreadComboBoxItem> items) {
		// The given list is stored as is; a null list makes addItem throw.
		this.items = items;
	}
}
