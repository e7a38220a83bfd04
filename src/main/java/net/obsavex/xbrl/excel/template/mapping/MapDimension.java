/*
 * Maps an XBRL dimension by reading and writing the m:dimension element. Attributes it does not
 * know are kept as unhandled attributes and written back, and an optional regular expression
 * restricts which values are accepted. isRegexMatch(String) tests a value against that expression,
 * and toString shows the title, else the label, else the concept.
 */
package net.obsavex.xbrl.excel.template.mapping;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.obsavex.xbrl.excel.template.IOccSource;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmNode;

/**
 * 维映射信息。
 */
public class MapDimension extends MapConcept implements IOccSource {
	private static final Logger logger = LoggerFactory.getLogger(MapDimension.class);

	public String drsRole;

	public String presentationRole;

	private String regexMatch;

	public String getRegexMatch() {
		return this.regexMatch;
	}

	/**
	 * Compiled in setRegexMatch; while it is null, every value is accepted.
	 */
	private Pattern pattern;

	/**
	 * A compile error is only logged, with the expression appended; an empty value leaves the
	 * previous pattern as it was.
	 */
	public void setRegexMatch(String value) {
		this.regexMatch = value;
		if (!StringUtils.isEmpty(value)) {
			try {
				pattern = Pattern.compile(this.regexMatch);
			} catch (Exception e) {
				logger.error(e.getMessage() + this.regexMatch);
			}
		}
	}

	/**
	 * 构造新的相应对象。
	 * 
	 * @param owner
	 */
	public MapDimension(WorkbookMapping owner) {
		super(owner);

	}

	public String getPresentationRole() {
		return this.presentationRole;
	}

	@Override
	public boolean fixedOcc() {
		return false;
	}

	@Override
	public MapType getMapType() {
		return MapType.Dimension;
	}

	public String Title;

	@Override
	public String toString() {
		String title = this.Title; // 标题
		if (!StringUtils.isEmpty(title))
			return title;

		String label = this.getLabel();
		if (!StringUtils.isEmpty(label)) {
			return label;
		}

		return this.getConcept();
	}

	@Override
	public void writeContent(XMLStreamWriter writer) throws XMLStreamException {
		// xlName and concept are always written, the optional attributes only when non-empty, and
		// then the unhandled ones collected by readAttribute.
		writer.writeStartElement("m", "dimension", "http://mapping.excel.org/2012/mapping");
		writer.writeAttribute("xlName", this.name);
		writer.writeAttribute("concept", this.concept);

		if (!StringUtils.isEmpty(this.drsRole)) {
			writer.writeAttribute("drsRole", this.drsRole);
		}

		if (!StringUtils.isEmpty(this.Title)) {
			writer.writeAttribute("title", this.Title);
		}

		if (!StringUtils.isEmpty(this.regexMatch)) {
			writer.writeAttribute("regexMatch", this.regexMatch);
		}

		if (!StringUtils.isEmpty(this.presentationRole)) {
			writer.writeAttribute("presentationRole", this.presentationRole);
		}

		super.writeUnhandledAttributes(writer);

		writer.writeEndElement();
	}

	@Override
	void readContent(XdmNode node) throws DataModelException {
		String name;
		String value;
		for (Node e : node.getAttributes()) {
			name = e.getNodeName().getLocalPart();
			value = e.getStringValue();
			if ("xlName".equals(name)) {
				this.name = value;
			} else if ("concept".equals(name)) {
				this.concept = value;
			} else if ("drsRole".equals(name)) {
				this.drsRole = value;
			} else if ("presentationRole".equals(name)) {
				this.presentationRole = value;
			} else if("title".equals(name)) {
				this.Title = value;
			} else if ("stopWords".equals(name)) {
				this.setStopWords(value); // 停用词，引擎遇到就停下
			} else if ("regexMatch".equals(name)) {
				this.setRegexMatch(value);
			} else {
				/*
				 * 其余属性
				 */
				readAttribute((XdmAttribute) e);
			}
		}

		// Child elements are walked, but nothing from them is stored.
		XdmNode first = node.getFirstChild();
		while (first != null) {
			if (first.getNodeNature() == Node.ELEMENT) {
				name = first.getLocalName();
				// 子元素目前不读取
				"axisValue".equals(name);
			}
			first = first.getNextSibling();
		}
	}

	@Override
	@JsonIgnore
	public boolean isRegexMatch() {
		return !StringUtils.isEmpty(this.regexMatch);
	}

	@Override
	public boolean isRegexMatch(String value) {
		// matches requires the whole value to match, not a substring; without a pattern every
		// value is accepted, null included.
		if (pattern != null) {
			if (value == null)
				return false;
			Matcher m = pattern.matcher(value);
			return m.matches();
		}
		return true;
	}

}
