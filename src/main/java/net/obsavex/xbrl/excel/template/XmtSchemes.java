/*
 * Keeps a named list of scheme entries and maps a scheme address to its code. Each method that
 * adds to or reads the list creates it first if it is null, so getSchemes never returns null.
 * readFrom appends one XmtScheme for each namespaced scheme child. writeTo emits the name and then
 * each scheme in list order. addDefaultSchemes seeds two entries, only when the list is empty.
 */
package net.obsavex.xbrl.excel.template;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * 交易所集合.
 */
public class XmtSchemes extends XmtNode {
	private String name;
	private List<XmtScheme> schemes;

	public XmtSchemes(XmtNode parent) {
		super(parent);
	}

	public String getName() {
		return this.name;
	}

	public void setName(String value) {
		this.name = value;
	}

	/**
	 * New entries are appended without a duplicate check, unlike attachScheme, and their default
	 * flag stays false.
	 */
	public XmtScheme addScheme(String title, String scheme, String code) {
		if (this.schemes == null)
			this.schemes = new ArrayList<XmtScheme>();

		XmtScheme xssx = new XmtScheme(this);
		xssx.setCode(code);
		xssx.setScheme(scheme);
		xssx.setSchemeTitle(title);
		this.schemes.add(xssx);
		return xssx;
	}

	void addDefaultSchemes() {
		if (this.schemes == null)
			this.schemes = new ArrayList<XmtScheme>();

		// Seeding happens only for an empty list, so entries already loaded by readFrom are kept
		// as they are. The first seeded entry, code SS, becomes the default.
		if (this.schemes.size() == 0) {
			XmtScheme xssh = addScheme("上海交易所", "http://www.sse.com.cn", "SS");
			xssh.setDefault(true);
			addScheme("深圳交易所", "http://www.szse.com", "SZ");
		}
	}

	public List<XmtScheme> getSchemes() {
		if (this.schemes == null)
			this.schemes = new ArrayList<XmtScheme>();
		return schemes;
	}

	public void setSchemes(List<XmtScheme> value) {
		this.schemes = value;
	}

	void attachScheme(XmtScheme xs) {
		if (this.schemes == null)
			this.schemes = new ArrayList<XmtScheme>();
		if (!this.schemes.contains(xs)) {
			this.schemes.add(xs);
		}
	}

	void detachScheme(XmtScheme xs) {
		if (this.schemes != null) {
			this.schemes.remove(xs);
		}
	}

	void readFrom(XdmElement element) {
		this.name = element.getAttributeValue("name");

		for (XdmNode node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.isElement() && StringUtils.equals(node.getNamespaceURI(), "http://mapping.excel.org/2012/template")) {
				XdmElement chileElem = (XdmElement) node;
				String localName = chileElem.getLocalName();
				// Comparing the interned name by reference works because the literal "scheme" is
				// itself interned; the effect is the same as equals.
				if (localName.intern() == "scheme") {
					XmtScheme scheme = new XmtScheme(this);
					scheme.readFrom(chileElem);
					attachScheme(scheme);
				}
			}
		} // for

	}

	void writeTo(XMLStreamWriter xmlWriter) throws XMLStreamException {
		xmlWriter.writeStartElement("t", "schemes", "http://mapping.excel.org/2012/template");
		if (!StringUtils.isEmpty(name))
			xmlWriter.writeAttribute("name", name);
		if (this.schemes != null) {
			for (XmtScheme sch : this.schemes) {
				sch.writeTo(xmlWriter);
			}
		}
		xmlWriter.writeEndElement();
	}

	/**
	 * 根据地址映射
	 * 
	 * @param scheme
	 *            官网地址: 如 http://www.sse.com.cn
	 * @return 代码: 如: SS, SZ
	 */
	public String getSchemeCode(String scheme) {
		for (XmtScheme xs : this.getSchemes())
			if (StringUtils.equals(scheme, xs.getScheme()))
				return xs.getCode();
		return "";
	}
}
