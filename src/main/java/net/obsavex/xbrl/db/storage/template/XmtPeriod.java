/*
 * Describes a named reporting period of the template: start and end dates, an instant or forever,
 * plus a custom flag that separates user periods from system ones. loadFromElement reads these
 * from t:period children and writeXml writes them back. getPeriodType and toString derive a kind
 * and a label from whichever dates are set, and getDates lists the period-date names of a parent
 * XmtContexts.
 */
package net.obsavex.xbrl.db.storage.template;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.obsavex.xbrl.core.PeriodType;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;
import system.qizx.api.Node;

public class XmtPeriod extends XmtNode {

	public String name;
	public String startDate;
	public String endDate;
	public String instant;
	public boolean isForever;
	public boolean isCustom; // 系统自带或者自定义

	public XmtPeriod(XmtNode parent) {
		super(parent);
	}

	public XmtPeriod() {
		super(null);
	}

	public boolean isSystem() {
		return !this.isCustom;
	}

	/**
	 * Only changed through setAnyTime; neither loading nor writing touches it.
	 */
	private boolean anyTime;

	public boolean isAnyTime() {
		return anyTime;
	}

	public void setAnyTime(boolean value) {
		anyTime = value;
	}

	/**
	 * Names of all period dates of the parent contexts; an empty list when the parent is not an
	 * XmtContexts.
	 */
	public List<String> getDates() {
		List<String> metas = new ArrayList<String>();
		XmtContexts tmpContexts = this.getParent() instanceof XmtContexts ? (XmtContexts) this
				.getParent() : null;
		if (tmpContexts != null) {
			for (XmtPeriodDate item : tmpContexts.getPeriodDates()) {
				metas.add(item.name);
			}
			return metas;
		} else {
			return metas;
		}
	}

	/**
	 * A start date wins over an instant, and a period with neither, such as a forever one, is
	 * reported as a duration.
	 */
	public PeriodType getPeriodType() {
		if (!StringUtils.isEmpty(this.startDate)) {
			return PeriodType.Duration;
		} else if (!StringUtils.isEmpty(this.instant)) {
			return PeriodType.Instant;
		}
		return PeriodType.Duration;
	}

	/**
	 * With name P, startDate s and endDate e this gives P(s~e); with an instant i it gives P(i),
	 * because instant is checked first here, unlike in getPeriodType.
	 */
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(this.name).append("(");
		if (!StringUtils.isEmpty(this.instant)) {
			buffer.append(this.instant);
		} else if (!StringUtils.isEmpty(this.startDate)) {
			buffer.append(this.startDate).append("~").append(this.endDate);
		}
		buffer.append(")");
		return buffer.toString();
	}

	/**
	 * Only element children in the template namespace count, and forever is a flag whose content
	 * is ignored. Fields with no matching child keep their earlier values.
	 */
	void loadFromElement(XdmElement xml) {
		this.name = xml.getAttributeValue("name");
		this.isCustom = XmlBoolean.valueOf(xml.getAttributeValue("custom"));
		XdmNode node = xml.getFirstChild();
		while (node != null) {
			// 2 = element node
			if (node.getNodeNature() == Node.ELEMENT
					&& node.getNamespaceURI().equals(
							"http://mapping.excel.org/2013/db-template")) {
				XdmElement nodeEle = (XdmElement) node;
				String localName = node.getLocalName();
				if ("startDate".equals(localName)) {
					this.startDate = nodeEle.getInnerText();
				} else if ("endDate".equals(localName)) {
					this.endDate = nodeEle.getInnerText();
				} else if ("instant".equals(localName)) {
					this.instant = nodeEle.getInnerText();
				} else if ("forever".equals(localName)) {
					this.isForever = true;
				}
			}
			node = node.getNextSibling();
		}
	}

	void writeXml(XMLStreamWriter xw) throws XMLStreamException {
		xw.writeStartElement("t", "period", "http://mapping.excel.org/2013/db-template");
		xw.writeAttribute("name", this.name);
		if (this.isCustom) {
			xw.writeAttribute("custom", "true");
		}
		// startDate and endDate are written together whenever either is set.
		if (!StringUtils.isEmpty(this.startDate)
				|| !StringUtils.isEmpty(this.endDate)) {
			this.writeElementString(xw, "startDate",
					"http://mapping.excel.org/2013/db-template", this.startDate);
			this.writeElementString(xw, "endDate",
					"http://mapping.excel.org/2013/db-template", this.endDate);
		}
		if (!StringUtils.isEmpty(this.instant)) {
			this.writeElementString(xw, "instant",
					"http://mapping.excel.org/2013/db-template", this.instant);
		}
		// Written as an empty element; loadFromElement only checks that it exists.
		if (this.isForever) {
			this.writeElementString(xw, "forever",
					"http://mapping.excel.org/2013/db-template", "");
		}
		xw.writeEndElement();
	}
}
