/*
 * Cell value holding a measure, valid only when its text is non-empty.
 */
package net.obsavex.xbrl.excel.utils;

import org.apache.commons.lang3.StringUtils;

/**度量值*/
public class MeasureCellValue extends CellValue {
	
	public MeasureCellValue() {
	}
	
	/**
	 * Reuses an existing MeasureCellValue, copies any other CellValue, and gives an empty instance
	 * for null.
	 */
	static MeasureCellValue asMeasure(CellValue cell) {
		if (cell == null)
			return new MeasureCellValue();
		if (cell instanceof MeasureCellValue)
			return (MeasureCellValue) cell;
		return new MeasureCellValue(cell);
	}
	
	/**复制CellValue的字段内容*/
	public MeasureCellValue(CellValue cell) {
		setName(cell.getName());
		setGroupId(cell.getGroupId());
		setValue(cell.getValue());
		setValue(cell.getValue());
	}
	
	
	public boolean isValid() {
		return !StringUtils.isEmpty(getValue());
	}
}
