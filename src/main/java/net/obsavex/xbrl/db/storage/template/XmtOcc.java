/*
 * Models one occ entry of a db template: either a dimension and member pair or free XML content
 * kept under a detached occChild element, plus a name and the context element (segment or
 * scenario) it belongs to. loadFromElement fills the fields from a t:occ element and sorts it into
 * explicit dimension, typed dimension or plain content, and writeXml writes the same shape back.
 * containVariable and containWildcard scan dimension, member and the occChild text for ${...}
 * markers and cache their answers. Later field changes are therefore not seen until a cache is
 * reset.
 */
package net.obsavex.xbrl.db.storage.template;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.CoreDataModel;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.qizx.api.Node;

public class XmtOcc extends XmtNode implements Cloneable, IOccSource {
	public XmtOcc(XmtNode parent) {
		super(parent);
	}

	/**
	 * Prefers the name, then a label such as dim=mem built from dimension and member, and
	 * otherwise falls back to the inherited toString.
	 */
	@Override
	public String toString() {
		if (!StringUtils.isEmpty(name)) {
			return name;
		} else if (!StringUtils.isEmpty(dimension)) {
			return dimension + "=" + member;
		}
		return super.toString();
	}

	/**
	 * The shallow copy would share occChild with this instance, so the field is nulled and then
	 * refilled from this occ's inner XML, which gives the clone its own element. With no content,
	 * getInnerXml returns an empty string and the clone ends up with no occChild. Null is returned
	 * only if cloning is refused.
	 */
	@Override
	public XmtOcc clone() {
		try {
			XmtOcc xmtOcc = (XmtOcc) super.clone();
			xmtOcc.ownerElement = null;
			xmtOcc.setInnerXml(this.getInnerXml());
			return xmtOcc;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Lazy answers of containVariable and containWildcard; null means not yet computed.
	 */
	private Boolean variableCache;
	private Boolean wildcardCache;// 含有通配符

	/**
	 * True when dimension or member holds a ${ marker that is not exactly one of the three
	 * wildcard tokens; for example, member ${year} counts but ${ANY} does not. Otherwise the
	 * occChild text decides. The answer is cached on the first call.
	 */
	public boolean containVariable() {
		if (this.variableCache == null) {
			if ((this.dimension != null) && this.dimension.contains("${")
					&& !isWildcard(this.dimension)) {
				this.variableCache = true;
			}

			if (this.variableCache == null && (this.member != null)
					&& this.member.contains("${") && !isWildcard(this.member)) {
				this.variableCache = true;
			}

			if (this.variableCache == null && (this.ownerElement != null)) {
				String innerXml = this.ownerElement.getInnerText();
				if (innerXml.contains("${")) {
					// In occChild text any ${ counts, except when ${IGNORE} appears without
					// ${NOTHING} or ${ANY} beside it.
					if (!innerXml.contains("${IGNORE}")
							|| innerXml.contains("${NOTHING}")
							|| innerXml.contains("${ANY}")) {
						this.variableCache = true;
					}
				}
			}
			if (this.variableCache == null) {
				this.variableCache = false;
			}
		}
		return this.variableCache;
	}

	/**
	 * Matches the whole text only, unlike containWildcard(String), which finds the tokens
	 * anywhere; null gives false.
	 */
	public static boolean isWildcard(String text) {
		if ("${ANY}".equals(text) || "${NOTHING}".equals(text)
				|| "${IGNORE}".equals(text)) {
			return true;
		}
		return false;
	}

	/**
	 * Calls contains directly, so a null text throws NullPointerException.
	 */
	public static boolean containWildcard(String text) {
		if (text.contains("${IGNORE}") || text.contains("${NOTHING}")
				|| text.contains("${ANY}")) {
			return true;
		}
		return false;
	}

	/**
	 * isAny, isNothing and isIgnore each look for their token anywhere in the text and return
	 * false for null.
	 */
	public boolean isAny(String text) {
		if (text != null && text.contains("${ANY}")) {
			return true;
		}
		return false;
	}

	public boolean isNothing(String text) {
		if (text != null && text.contains("${NOTHING}")) {
			return true;
		}
		return false;
	}

	public boolean isIgnore(String text) {
		if (text != null && text.contains("${IGNORE}")) {
			return true;
		}
		return false;
	}

	// 含有通配符
	public boolean containWildcard() {
		// Cached like containVariable. It is true when dimension or member is exactly a wildcard
		// token, or when the trimmed occChild text contains one. Text with no ${ that starts with
		// { or ends with } also counts, and on that path a variable name is registered with the
		// template.
		if (this.wildcardCache == null) {

			if ((this.dimension != null) && this.dimension.contains("${")
					&& isWildcard(this.dimension)) {
				this.wildcardCache = true;
			}

			if (this.wildcardCache == null && (this.member != null)
					&& this.member.contains("${") && isWildcard(this.member)) {
				this.wildcardCache = true;
			}

			if (this.wildcardCache == null && (this.ownerElement != null)) {
				String innerXml = this.ownerElement.getInnerText().trim();
				if (innerXml.contains("${")) {
					if (containWildcard(innerXml)) {
						this.wildcardCache = true;
					}
				} else if (innerXml.startsWith("{")
						|| innerXml.endsWith("}")) {
					this.wildcardCache = true;
					// Drops the first and last characters, so {code} gives code.
					String name = innerXml.substring(1, innerXml.length() - 1);
					XmtTemplate template = this.getTemplate();
					if (template != null) {
						XdmElement[] xdmElements = this.ownerElement
								.elements();
						// The name is registered only when occChild has exactly one child element,
						// keyed by that element's node name, and only on the first, uncached call.
						if (xdmElements.length == 1) {
							template.addOccVarName(
									xdmElements[0].getNodeName(), name);
						}
					}
				}
			}
			if (this.wildcardCache == null) {
				this.wildcardCache = false;
			}
		}
		return this.wildcardCache;
	}

	/**
	 * Resets only the variable flag; containWildcard keeps its cached answer.
	 */
	public void clearCache() {
		this.variableCache = null;
	}

	/**
	 * Detached wrapper whose children are this occ's XML content; null when there is none.
	 */
	private XdmElement ownerElement;// occChild

	public String name;

	public OccContextElement contextElement;

	/**
	 * Defaults to NonXdt; loadFromElement resets it before reading children.
	 */
	OccType occType = OccType.NonXdt;

	public String dimension;

	public String member;

	@Override
	public boolean fixedOcc() {
		return true;
	}

	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * Sums the two string hashes when both dimension and member are set, which matches equals
	 * comparing those two fields.
	 */
	@Override
	public int hashCode() {
		if (!StringUtils.isEmpty(this.dimension)
				&& !StringUtils.isEmpty(this.member)) {
			return this.dimension.hashCode() + this.member.hashCode();
		}
		return super.hashCode();
	}

	/**
	 * Two occs that both have a non-empty dimension and member are equal exactly when both strings
	 * match; if either side lacks one, the inherited equals decides.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof XmtOcc) {
			XmtOcc other = (XmtOcc) obj;
			if (!StringUtils.isEmpty(this.dimension)
					&& !StringUtils.isEmpty(this.member)
					&& !StringUtils.isEmpty(other.dimension)
					&& !StringUtils.isEmpty(other.member)) {
				if (this.dimension.equals(other.dimension)
						&& this.member.equals(other.member)) {
					return true;
				} else {
					return false;
				}
			}
		}
		return super.equals(obj);
	}

	public OccType getOccType() {
		return occType;
	}

	public void setOccType(OccType value) {
		this.occType = value;
	}

	public void setDimension(String value) {
		this.dimension = value;
	}

	public String getDimension() {
		return this.dimension;
	}

	public void setMember(String value) {
		this.member = value;
	}

	/**
	 * Returns an empty string both when there is no occChild and when serialising fails;
	 * loadFromElement concatenates onto this result.
	 */
	public String getInnerXml() {
		if (this.ownerElement != null) {
			try {
				return this.ownerElement.getInnerXml();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * First element child of occChild, skipping text and other nodes; null when there is none or
	 * no occChild.
	 */
	@JsonIgnore
	public XdmElement getTargetElement() {
		if (this.ownerElement != null) {
			XdmNode node = this.ownerElement.firstChild();
			while (node != null) {
				if (node.isElement()) {
					return (XdmElement) node;
				}
				node = node.getNextSibling();
			}
			return null;
		}
		return null;
	}

	/**
	 * Copies dom whole, as its outer XML, into occChild. When dom has a prefix, the prefix is
	 * declared on occChild so the copied text parses with the same namespace. A null dom or an
	 * empty serialisation clears occChild.
	 */
	public void setInnerXml(XdmElement dom) {
		if (dom == null) {
			this.ownerElement = null;
			return;
		}
		String innerXml = null;
		try {
			innerXml = dom.getOuterXml();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (StringUtils.isEmpty(innerXml)) {
			this.ownerElement = null;
			return;
		}
		XdmElement xdmElement = this.ensureOwnerElement();
		try {
			String prefix = dom.getPrefix();
			if (!StringUtils.isEmpty(prefix)) {
				xdmElement.setAttribute("xmlns:" + prefix,
						dom.getNamespaceURI());
			}
			xdmElement.setInnerXml(innerXml);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An empty value drops occChild. Otherwise the value replaces occChild's children, and
	 * occChild is created first in the template document, or in a fresh document when there is
	 * none.
	 */
	public void setInnerXml(String value) {
		if (StringUtils.isEmpty(value)) {
			this.ownerElement = null;
			return;
		}
		if (this.ownerElement != null) {
			try {
				this.ownerElement.setInnerXml(value);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			XdmDocument document = this.getDocument();
			if (document == null) {
				document = new XdmDocument(new CoreDataModel(""));
			}
			this.ownerElement = document.createElement("", "occChild", "");
			try {
				this.ownerElement.setInnerXml(value);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@JsonIgnore
	public XdmElement getOwnerElement() {
		return this.ownerElement;
	}

	/**
	 * Same creation as in setInnerXml(String), but hands the element back to callers that fill it
	 * themselves.
	 */
	@JsonIgnore
	XdmElement ensureOwnerElement() {
		if (this.getOwnerElement() != null) {
			return this.getOwnerElement();
		}
		XdmDocument document = this.getDocument();
		if (document == null) {
			document = new XdmDocument(new CoreDataModel(""));
		}
		this.ownerElement = document.createElement("", "occChild", "");
		return this.ownerElement;
	}

	/**
	 * Reads a t:occ element. Elements in the xbrldi namespace set the dimension fields. t:segment
	 * and t:scenario append their children to occChild and set the context element, and any other
	 * element is appended whole. An exception is printed and stops reading the remaining children.
	 */
	void loadFromElement(XdmElement xml) {
		this.name = xml.getAttributeValue("name");
		this.contextElement = OccContextElement.tryParse(xml
				.getAttributeValue("contextElement").toLowerCase());
		this.occType = OccType.NonXdt;
		XdmNode node = null;

		try {
			node = xml.getFirstChild();
			while (node != null) {
				// 2 = element node
				if (node.getNodeNature() == Node.ELEMENT) {
					XdmElement elemeElement = (XdmElement) node;
					if (node.getNamespaceURI().equals(
							"http://xbrl.org/2006/xbrldi")) {
						if ("explicitMember".equals(node.getLocalName())) {
							this.occType = OccType.ExplictDimension;
							this.dimension = elemeElement
									.getAttributeValue("dimension");
							this.member = node.getInnerText().trim();
						} else if ("typedMember".equals(node.getLocalName())) {
							this.occType = OccType.TypedDimension;
							this.dimension = elemeElement
									.getAttributeValue("dimension");
							String MemberXml = node.getInnerXml().trim();
							this.setInnerXml(MemberXml);
						}
					} else if (node.getNamespaceURI().equals(
							"http://mapping.excel.org/2013/db-template")) {
						if ("segment".equals(node.getLocalName())) {
							// Re-setting the old content plus the new keeps earlier children, so
							// content from several children builds up in document order.
							this.setInnerXml(this.getInnerXml()
									+ node.getInnerXml());
							this.contextElement = OccContextElement.Segment;
						} else if ("scenario".equals(node.getLocalName())) {
							this.setInnerXml(this.getInnerXml()
									+ node.getInnerXml());
							this.contextElement = OccContextElement.Scenario;
						}
					} else {
						this.setInnerXml(this.getInnerXml()
								+ node.getOuterXml());
					}
				}
				node = node.getNextSibling();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes the shape loadFromElement reads: name and lower-cased contextElement attributes, then
	 * an explicitMember, a typedMember wrapping occChild's children, or occChild's children alone
	 * for NonXdt.
	 */
	void writeXml(XMLStreamWriter xw) throws XMLStreamException {
		xw.writeStartElement("t", "occ",
				"http://mapping.excel.org/2013/db-template");
		xw.writeAttribute("name", this.name);
		xw.writeAttribute("contextElement", this.contextElement.toString()
				.toLowerCase());

		// With TypedDimension, a null occChild, for example after setInnerXml(""),
		// throws a NullPointerException here.
		switch (this.occType) {
		case ExplictDimension:
			xw.writeStartElement("xbrldi", "explicitMember",
					"http://xbrl.org/2006/xbrldi");
			xw.writeAttribute("dimension", this.dimension);
			xw.writeCharacters(this.member);
			xw.writeEndElement();
			break;
		case TypedDimension:
			xw.writeStartElement("xbrldi", "typedMember",
					"http://xbrl.org/2006/xbrldi");
			xw.writeAttribute("dimension", this.dimension);
			this.getOwnerElement().writeContentTo(xw);
			xw.writeEndElement();
			break;
		case NonXdt:
		default:
			if (this.getOwnerElement() != null) {
				this.getOwnerElement().writeContentTo(xw);
			}
		}
		xw.writeEndElement();

	}
}
