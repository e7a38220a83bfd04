/*
 * Holds a magnitude multiplier for table values and builds it from free text. setMultiple(String)
 * strips the text down to a few allowed characters, matches what remains against fixed unit words,
 * and otherwise parses it as a number. The mapping is written as a multiple element carrying
 * mulName, and mulName is read back from attribute nodes. isValid reports whether a multiplier is
 * currently set.
 */
package net.obsavex.xbrl.db.storage.template.mapping;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.obsavex.xbrl.core.LogWatch;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;

/**
 * 映射表格中数值的量级<br>
 * 如元、十元、千元
 */
public class MapMultiple extends MapItemType {
	Number multiple;// 单位值

	public MapMultiple(WorkbookMapping workbook) {
		super(workbook);
	}

	@Override
	public MapType getMapType() {
		return MapType.Multiple;
	}

	public Number getMultiple() {
		return multiple;
	}

	public boolean isValid() {
		return multiple != null;
	}

	public void setMultiple(Number value) {
		multiple = value;
	}

	/**
	 * Null or empty input clears the multiplier. For example, "1,000" loses its comma and parses
	 * as the Integer 1000, and "1.5" fails Integer parsing and becomes the Double 1.5. Text left
	 * empty after stripping, such as "abc" or only spaces, yields 1.
	 */
	public void setMultiple(String multipleStr) {
		if (!StringUtils.isEmpty(multipleStr)) {
			StringBuilder sb = new StringBuilder(multipleStr);
			// Walks backwards so that deleting a character never shifts a position not yet
			// visited; only five fixed characters, '.', '+', '-' and digits survive.
			for (int i = sb.length() - 1; i > -1; i--) {
				char ch = sb.charAt(i);
				if (!(ch == 21313 || ch == 30334 || ch == 21315 || ch == 19975 || ch == 20159 || ch == '.' || ch == '+' || ch == '-')
						&& !Character.isDigit(ch)) {
					sb.delete(i, i + 1);
				}
			}
			multipleStr = sb.toString();
			if ("万".equals(multipleStr)) {
				multiple = 10000;
			} else if ("百万".equals(multipleStr)) {
				multiple = 1000000;
			} else if ("千万".equals(multipleStr)) {
				multiple = 10000000;
			} else if ("亿".equals(multipleStr)) {
				multiple = 100000000;
			} else if ("十亿".equals(multipleStr)) {
				multiple = 1000000000;
			}
			else if ("百亿".equals(multipleStr)) {
				multiple = 10000000000L;
			} else if ("百".equals(multipleStr)) {
				multiple = 100;
			} else if ("千".equals(multipleStr)) {
				multiple = 1000;
			} else if ("十".equals(multipleStr)) {
				multiple = 10;
			} else if (multipleStr.length() == 0) {
				multiple = 1;
			}
			else
			{
			    try {
    			    multiple = Integer.parseInt(multipleStr);
			    }
			    catch (NumberFormatException e)
			    {
			        try
			        {
			            multiple = Double.parseDouble(multipleStr);
			        }
			        catch (NumberFormatException e2)
			        {
                        // Unparseable text leaves the multiplier null, so isValid turns false, and
                        // toString gives the log line its context.
                        multiple = null;
                        System.err.println(this.toString() + " set invalid multiple: " + multipleStr);
                        LogWatch.error(this.toString() + " set invalid multiple: " + multipleStr);
			        }
			    }
			}
		} else {
			multiple = null;
		}
	}

	@Override
	public String toString() {
		// Without a concept only mulName is shown; with a concept but no period reference only the
		// concept is shown.
		if (!StringUtils.isEmpty(getConcept())) {
			if (StringUtils.isEmpty(getPeriodRef()))
				return getConcept();
			else
				return MulName + " " + getConcept() + "@" + getPeriodRef();
		} else
			return MulName;
	}

	/**
	 * 写映射标签开始部分
	 */
	@Override
	protected void	writeStartElement(XMLStreamWriter writer) throws XMLStreamException{
		 writer.writeStartElement("http://mapping.excel.org/2013/db-mapping", "multiple");
		 writer.writeAttribute("mulName", MulName);
	}
	/**
	 * 加载子节点属性
	 */
	protected void loadAttribute(Node node) throws DataModelException {
		if (node.getLocalName().equals("mulName")) {
			MulName = node.getStringValue();
		}
	}
	
	public String MulName;
}
