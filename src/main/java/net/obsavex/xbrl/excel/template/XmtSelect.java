/*
 * Models a drop-down list with a name, an optional id and option entries, and turns a displayed
 * option text into its stored value. readFrom adds an XmtOption for each child element named
 * option. writeTo writes id and name when they are non-empty, followed by each option. The options
 * list stays null until an option is added or a list is set, so getOptions can return null.
 */
package net.obsavex.xbrl.excel.template;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.Node;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * 下拉定义。
 */
public class XmtSelect extends XmtNode {
	private String name;
	private String selectId;
	private List<XmtOption> options;

	public XmtSelect(XmtNode parent) {
		super(parent);
	}

	/**
	 * 未设置 id 时返回名称.
	 */
	public String getId() {
		// The name fallback applies only to this getter. writeTo uses the raw id field, so the
		// fallback is never written out as an id attribute.
		if (StringUtils.isEmpty(this.selectId))
			return name;
		return selectId;
	}

	public void setId(String id) {
		this.selectId = id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public List<XmtOption> getOptions() {
		return this.options;
	}

	public void setOptions(List<XmtOption> value) {
		this.options = value;
	}

	/**
	 * Unlike add, this appends without checking whether an equal option is already present.
	 */
	XmtOption createOption(String t, String v) {
		XmtOption opt = new XmtOption(this);
		opt.setText(t);
		opt.setValue(v);
		if (this.options == null)
			this.options = new ArrayList<XmtOption>();
		this.options.add(opt);
		return opt;
	}

	public void add(XmtOption opt) {
		if (this.options == null)
			this.options = new ArrayList<XmtOption>();
		if (!this.options.contains(opt))
			this.options.add(opt);
	}

	public boolean Remove(XmtOption opt) {
		if (this.options != null)
			return this.options.remove(opt);
		return false;
	}

	void readFrom(XdmElement element) {
		this.name = element.getAttributeValue("name");
		this.selectId = element.getAttributeValue("id");

		for (XdmNode node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			// 2: 元素节点
			if (node.getNodeNature() == Node.ELEMENT) {
				XdmElement chileElem = (XdmElement) node;
				String localName = chileElem.getLocalName();
				if (localName.equals("option")) {
					XmtOption opt = new XmtOption(this);
					opt.loadFrom(chileElem);
					this.add(opt);
				}
			}
		}// for1
	}

	/**
	 * Null and empty values both leave the attribute out.
	 */
	void writeOptionalAttribute(XMLStreamWriter xmlWriter, String attrName, String attrValue) throws XMLStreamException {
		if (!StringUtils.isEmpty(attrValue))
			xmlWriter.writeAttribute(attrName, attrValue);
	}

	void writeTo(XMLStreamWriter xmlWriter) throws XMLStreamException {
		xmlWriter.writeStartElement("t", "select", "http://mapping.excel.org/2012/template");
		writeOptionalAttribute(xmlWriter, "id", this.selectId);
		writeOptionalAttribute(xmlWriter, "name", this.name);

		if (this.options != null) {
			for (XmtOption opt : this.options) {
				opt.writeTo(xmlWriter);
			}
		}

		xmlWriter.writeEndElement();
	}

	/**
	 * 根据选项文本查找值.
	 */
	public String getValue(String textValue) {
		// With no options, or a null text, the input comes back unchanged.
		if (this.options == null || textValue == null)
			return textValue;

		// The first option whose text equals the input decides the result. An option with text
		// "Yes" and value "Y" turns "Yes" into "Y". If that option's value is empty, the text
		// itself is returned, and text matching no option is returned as is.
		for (int i = 0; i < this.options.size(); i++) {
			if (textValue.equals(this.options.get(i).getText()))
				return !StringUtils.isEmpty(this.options.get(i).getValue()) ? this.options.get(i).getValue() : textValue;
		}// for

		return textValue;
	}

}
