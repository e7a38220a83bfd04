/*
 * Holds one period of a template: a name, an id, a custom flag, and either start and end dates, an
 * instant or a forever marker. readFrom fills the fields from an element's attributes and from
 * child elements in the template namespace, and writeTo emits the same shape back as a period
 * element. getDates lists period-date names only when the parent is an XmtContexts. getPeriodType
 * and toString each pick a case from whichever date fields are non-empty.
 */
package net.obsavex.xbrl.excel.template;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.obsavex.xbrl.core.PeriodType;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.Node;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;

/**
 * 期间定义。
 */
public class XmtPeriod extends XmtNode {
	/**
	 * 期间名称。
	 */
	public String name;

	/**
	 * 开始日期。
	 */
	public String startDate;

	/**
	 * 截至日期。
	 */
	public String endDate;

	/**
	 * 时点日期。
	 */
	public String instant;

	/**
	 * 永久。
	 */
	public boolean isForever;

	/**
	 * 是否自定义期间。
	 */
	public boolean isCustom;

	/**
	 * 是否系统内置
	 */
	public boolean isSystem() {
		// Any period not read or set as custom counts as built-in.
		return !isCustom;
	}

	public XmtPeriod(XmtNode parent) {
		super(parent);

	}

	/**
	 * 所有可用日期。
	 * 
	 * @return 日期名称集合.
	 */
	public List<String> getDates() {
		List<String> dates = new ArrayList<String>();
		// A period not attached to an XmtContexts parent gets an empty list, never null.
		XmtContexts contexts = (getParent() instanceof XmtContexts) ? (XmtContexts) getParent() : null;
		if (contexts != null) {
			for (XmtPeriodDate prd : contexts.getPeriodDates()) {
				dates.add(prd.name);
			}
		}

		return dates;
	}

	/**
	 * 期间类型。
	 */
	public PeriodType getPeriodType() {
		// The start date is checked first, so a period with both startDate and instant reports
		// Duration. A forever period, with no dates at all, also falls through to Duration.
		if (!StringUtils.isEmpty(this.startDate))
			return PeriodType.Duration;
		if (!StringUtils.isEmpty(this.instant))
			return PeriodType.Instant;
		return PeriodType.Duration;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(name).append("(");
		// Display checks instant before startDate, the reverse of getPeriodType. For name "P1"
		// with an instant this gives "P1(<instant>)", with only start and end dates it gives
		// "P1(<start>~<end>)", and with neither it gives "P1()".
		if (!StringUtils.isEmpty(this.instant)) {
			sb.append(instant);
		} else if (!StringUtils.isEmpty(this.startDate)) {
			sb.append(startDate).append("~").append(endDate);
		}
		sb.append(")");
		return sb.toString();
	}

	public String getId() {
		return periodId;
	}

	public void setId(String value) {
		this.periodId = value;
	}

	private String periodId;

	void readFrom(XdmElement element) {
		this.name = element.getAttributeValue("name");
		this.periodId = element.getAttributeValue("id");
		this.isCustom = XmlBoolean.valueOf(element.getAttributeValue("custom"));
		// Only direct children are visited. Text nodes, elements in other namespaces and unknown
		// local names are skipped, and fields with no matching child keep whatever value they
		// already had.
		for (XdmNode node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			// 2: 元素节点
			if (node.getNodeNature() == Node.ELEMENT) {
				if (node.getNamespaceURI().equals("http://mapping.excel.org/2012/template")) {
					XdmElement chileElem = (XdmElement) node;
					String localName = node.getLocalName();
					if ("startDate".equals(localName)) {
						startDate = chileElem.getInnerText();
					} else if ("endDate".equals(localName)) {
						endDate = chileElem.getInnerText();
					} else if ("instant".equals(localName)) {
						instant = chileElem.getInnerText();
					} else if ("forever".equals(localName)) {
						// Only the presence of the forever element counts; its content is not
						// read.
						isForever = true;
					} else if ("id".equals(localName)) {
						// An id child element, if any, wins over the id attribute that writeTo emits.
						periodId = chileElem.getInnerText();
					}
				}
			}
		} // for
	}

	void writeTo(XMLStreamWriter xmlWriter) throws XMLStreamException {
		xmlWriter.writeStartElement("t", "period", "http://mapping.excel.org/2012/template");
		// The name is written even when empty or null, while id and custom are written only when
		// set.
		xmlWriter.writeAttribute("name", name);
		if (!StringUtils.isEmpty(this.periodId))
			xmlWriter.writeAttribute("id", periodId);
		if (this.isCustom)
			xmlWriter.writeAttribute("custom", "true");

		// Start and end dates are written as a pair whenever either one is non-empty, so a period
		// with only an end date still gets a startDate element.
		if (!StringUtils.isEmpty(this.startDate) || !StringUtils.isEmpty(this.endDate)) {
			this.writeElementString(xmlWriter, "startDate", "http://mapping.excel.org/2012/template", startDate);
			this.writeElementString(xmlWriter, "endDate", "http://mapping.excel.org/2012/template", endDate);
		}
		if (!StringUtils.isEmpty(this.instant)) {
			this.writeElementString(xmlWriter, "instant", "http://mapping.excel.org/2012/template", instant);
		}
		if (this.isForever) {
			// Forever is written as an element whose empty content carries only the marker.
			this.writeElementString(xmlWriter, "forever", "http://mapping.excel.org/2012/template", "");
		}
		xmlWriter.writeEndElement();
	}
}
