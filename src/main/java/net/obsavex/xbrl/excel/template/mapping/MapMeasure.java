/*
 * Maps a cell that holds a unit of measure. Other entries refer to it by unitRef, and getMeasure
 * turns its text into the measure value; it is written as m:measure.
 */
package net.obsavex.xbrl.excel.template.mapping;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.obsavex.xbrl.excel.template.XmtSelect;
import net.obsavex.xbrl.excel.template.XmtTemplate;

import org.apache.commons.lang3.StringUtils;

/**
 * 计量单位单元格（m:measure，或 cellType="Measure" 的 m:item），其它项目通过 unitRef 引用它。
 */
public class MapMeasure extends MapItemType {

	public MapMeasure(WorkbookMapping owner) {
		super(owner);
		// Measure differs from Default, so writeContent also emits cellType="Measure" for this
		// entry.
		setCellType(ItemCellType.Measure);
	}

	@Override
	public MapType getMapType() {
		return MapType.Measure;
	}

	/**
	 * 单元格文本转为度量值：有选项列表时按模板中的选项把显示文本换成选项值（如 人民币 → iso4217:CNY），
	 * 否则为去掉空白的文本本身。
	 */
	public String getMeasure(String text, XmtTemplate template) {
		if (text == null)
			return null;
		String value = text.trim();
		// The option lookup runs only when a template with options and a selectOptions id are both
		// present. If no list has that id, the trimmed text is returned.
		if (template != null && template.getOptions() != null && !StringUtils.isEmpty(getSelectOptions())) {
			XmtSelect select = template.getOptions().getSelectById(getSelectOptions());
			if (select != null)
				value = select.getValue(value);
		}
		return value;
	}

	@Override
	protected void writeStartElement(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("m", "measure", "http://mapping.excel.org/2012/mapping");
	}
}
