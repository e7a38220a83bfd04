/*
 * Holds the scale multiple for a mapped cell, either set as a number or parsed from spreadsheet
 * text such as a unit label. It also carries a mulName attribute that is written to and read back
 * from an m:multiple element in the mapping XML. The string setter first strips the text down to
 * digits, signs, the decimal point and the Chinese magnitude characters. It then matches whole
 * unit words before falling back to integer and decimal parsing. A null multiple marks the mapping
 * invalid, and toString labels the mapping in the error written when parsing fails.
 */
package net.obsavex.xbrl.excel.template.mapping;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;

public class MapMultiple extends MapItemType {
	/**
	 * Null until a setter succeeds, which is what isValid checks; it may hold an Integer, a Long
	 * or a Double depending on which branch of the string setter matched.
	 */
	Number multiple;

	public MapMultiple(WorkbookMapping workbook) {
		super(workbook);
		// The cell type is fixed to Scale at construction.
		setCellType(ItemCellType.Scale);
	}

	@Override
	public MapType getMapType() {
		return MapType.Multiple;
	}

	public Number getMultiple() {
		return multiple;
	}

	public boolean isValid() {
		if (multiple != null)
			return true;
		return false;
	}

	public void setMultiple(Number value) {
		multiple = value;
	}

	/**
	 * 设置倍数。
	 */
	public void setMultiple(String value) {
		if (!StringUtils.isEmpty(value)) {
			// 去掉货币符号和分隔符等。
			StringBuilder sb = new StringBuilder(value);
			// The loop walks from the end so that deleting a character never shifts positions
			// still to be visited; for example "(单位：万元)" shrinks to "万".
			for (int i = sb.length() - 1; i > -1; --i) {
				char ch = sb.charAt(i);
				if (ch == '十' || ch == '百' || ch == '千' || ch == '万' || ch == '亿' || ch == '.' || ch == '+'
						|| ch == '-'
						|| Character.isDigit(ch)) {
					continue;
				}
				sb.delete(i, i + 1);
			}
			value = sb.toString();
			// Only exact unit words match here, so text such as "5万" falls through every check,
			// fails both numeric parses and ends as null.
			if ("万".equals(value)) {
				multiple = 10000;
				return;
			}
			if ("百万".equals(value)) {
				multiple = 1000000;
				return;
			}
			if ("千万".equals(value)) {
				multiple = 10000000;
				return;
			}
			if ("亿".equals(value)) {
				multiple = 100000000;
				return;
			}
			if ("十亿".equals(value)) {
				multiple = 1000000000;
				return;
			}
			if ("百亿".equals(value)) {
				multiple = 10000000000L;
				return;
			}

			if ("百".equals(value)) {
				multiple = 100;
				return;
			}
			if ("千".equals(value)) {
				multiple = 1000;
				return;
			}
			if ("十".equals(value)) {
				multiple = 10;
				return;
			}

			// Text with no digits or unit characters, such as "元", is empty after stripping and
			// means a multiple of 1.
			if (value.length() == 0) {
				multiple = 1;
				return;
			}

			// 尝试进行数值解析。
			try {
				// Integer is tried first, so "1,000" (cleaned to "1000") stays an Integer, while
				// "0.5" falls through to Double.
				multiple = Integer.parseInt(value);
				return;
			} catch (NumberFormatException e2) {
			}

			try {
				multiple = Double.parseDouble(value);
				return;
			} catch (NumberFormatException e3) {
			}

			multiple = null;
			System.err.println(toString() + " set invalid multiple: " + value);
			logger.error(toString() + " set invalid multiple: " + value);
		} else {
			// Null or empty input clears the multiple, so isValid becomes false.
			multiple = null;
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(MapMultiple.class);

	/*
	 * 规范名称。
	 */
	public String MulName;

	/**
	 * Yields "MulName concept@period" when both concept and period are set, the bare concept when
	 * only the concept is set, and otherwise MulName alone, which may be null.
	 */
	@Override
	public String toString() {
		if (!StringUtils.isEmpty(getConcept())) {
			if (StringUtils.isEmpty(getPeriodRef()))
				return getConcept();

			return MulName + " " + getConcept() + "@" + getPeriodRef();
		}

		return MulName;
	}

	@Override
	protected void writeStartElement(XMLStreamWriter w) throws XMLStreamException {
		// loadAttribute reads the same mulName attribute back, so the attribute name must stay the
		// same in both places.
		w.writeStartElement("m", "multiple", "http://mapping.excel.org/2012/mapping");
		w.writeAttribute("mulName", MulName);
	}

	@Override
	protected void loadAttribute(Node attr) throws DataModelException {
		if (attr.getLocalName().equals("mulName")) {
			MulName = attr.getStringValue();
		}
	}
}
