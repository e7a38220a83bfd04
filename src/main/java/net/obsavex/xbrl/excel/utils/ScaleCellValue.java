/*
 * Holds a multiplier as a Number, parsed from a cell's text such as a unit caption; the raw text
 * stays in the inherited value.
 */
package net.obsavex.xbrl.excel.utils;

import java.math.BigDecimal;

import net.obsavex.xbrl.core.LogWatch;

import org.apache.commons.lang3.StringUtils;

/**放大倍数保留*/
public class ScaleCellValue extends CellValue {

	Number scale;

	public Number getScale() {
		return scale;
	}

	/**
	 * Goes through toString, so a Double 1.5 becomes exactly 1.5 rather than its binary expansion.
	 */
	public BigDecimal getScaleAsBigDecimal() {
		if (scale == null)
			return null;
		return new BigDecimal(scale.toString());
	}

	public ScaleCellValue() {

	}

	/**
	 * Follows the same reuse-or-copy rule as MeasureCellValue.asMeasure; null yields an empty
	 * instance.
	 */
	public static ScaleCellValue create(CellValue cell) {
		if (cell == null)
			return new ScaleCellValue();
		if (cell instanceof ScaleCellValue)
			return (ScaleCellValue) cell;
		return new ScaleCellValue(cell);
	}

	/** 复制CellValue的字段内容 */
	public ScaleCellValue(CellValue cell) {
		setName(cell.getName());
		setGroupId(cell.getGroupId());
		setValue(cell.getValue());
		// Parses the copied text into scale, which also sets the value again.
		setScale(cell.getValue());
	}

	public boolean isValid() {
		if (scale != null)
			return true;
		return false;
	}

	/**
	 * 设置放大倍数
	 */
	public void setScale(Number value) {
		this.scale = value;
	}

	/**
	 * 设置放大倍数
	 * 
	 * @param value
	 *            传入String类型将进行倍数关键字数字化
	 */
	public void setScale(String value) {
		// The raw text is kept as the value even when parsing fails.
		setValue(value);
		if (!StringUtils.isEmpty(value)) {
			StringBuilder buff = new StringBuilder(value);
			// Keeps digits, sign, dot and the unit characters; scanning backwards means a deletion
			// never shifts an index still to be visited. Example: '单位：万元' becomes '万' and gives
			// 10000, and '1,000' becomes '1000'.
			for (int c = buff.length() - 1; c > -1; c--) {
				char x = buff.charAt(c);
				switch (x) {
				case '十':
				case '百':
				case '千':
				case '万':
				case '亿':
				case '.':
				case '+':
				case '-':
					continue;
				default:
					if (!Character.isDigit(x)) {
						buff.delete(c, c + 1);
					}

				}
			}
			value = buff.toString();
			if ("万".equals(value)) {
				scale = 10000;
				return;
			} else if ("百万".equals(value)) {
				scale = 1000000;
				return;
			} else if ("千万".equals(value)) {
				scale = 10000000;
				return;
			} else if ("亿".equals(value)) {
				scale = 100000000;
				return;
			} else if ("十亿".equals(value)) {
				scale = 1000000000;
				return;
			} else if ("百亿".equals(value)) {
				// Ten billion exceeds the int range, so a long literal is needed.
				scale = 10000000000l;
				return;
			} else if ("百".equals(value)) {
				scale = 100;
				return;
			} else if ("千".equals(value)) {
				scale = 1000;
				return;
			} else if ("十".equals(value)) {
				scale = 10;
				return;
			} else if (value.length() == 0) {
				scale = 1;
				return;
			}
			// Integers come back as Integer and other numbers, such as '1.5', as Double; anything
			// else, like '万千', leaves scale null and is logged.
			try {
				scale = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				try {
					scale = Double.parseDouble(value);
				} catch (NumberFormatException error) {
					scale = null;
					System.err.println(this.toString() +" set invalid multiple: " + value);
					LogWatch.error(this.toString() +" set invalid multiple: " + value);
				}
			}
		} else
			scale = null;
	}	
}
