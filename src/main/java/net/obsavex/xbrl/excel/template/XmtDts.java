/*
 * Describes one DTS entry of a template: an active flag, an id, a title, and two file lists, one
 * for XDT files and one for non-XDT files. read fills them from a dts element's attributes and its
 * file and nonXdtFile children. write emits them back and resets each file's xdt flag from the
 * list it sits in, so its element name matches that list.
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
import system.web.HttpUtility;
import system.xml.XmlBoolean;

public class XmtDts extends XmtNode {
	public boolean active;
	public String id;

	private String title;

	/**
	 * Without a stored title, the first file's localFile, or else its officialFile, is shown as a
	 * local path, and with no usable file the fixed text 未设置 is returned. write uses this getter,
	 * so a derived title is stored on output.
	 */
	public String getTitle() {
		if (StringUtils.isEmpty(title)) {
			if (this.getFiles().size() > 0) {
				String f = getFiles().get(0).localFile;
				if (StringUtils.isEmpty(f)) {
					f = getFiles().get(0).officialFile;
				}
				if (!StringUtils.isEmpty(f)) {
					return HttpUtility.toLocalPath(f);
				}
			}
			return "未设置";
		}
		return this.title;
	}

	public void setTitle(String value) {
		this.title = value;
	}

	@Override
	public String toString() {
		return getTitle();
	}

	public XmtDts(XmtNode parent) {
		super(parent);
	}

	private List<XmtFile> files;

	public List<XmtFile> getFiles() {
		if (files == null) {
			files = new ArrayList<>();
		}
		return files;
	}

	public void setFiles(List<XmtFile> value) {
		files = value;
	}

	/**
	 * 非XDT文件。
	 */
	private List<XmtFile> nonXdtFiles;

	public List<XmtFile> getNonXdtFiles() {
		if (nonXdtFiles == null) {
			nonXdtFiles = new ArrayList<>();
		}
		return nonXdtFiles;
	}

	public void setNonXdtFiles(List<XmtFile> value) {
		nonXdtFiles = value;
	}

	/**
	 * Skips an item already present by equals; nonXdtFile entries bypass this and are appended
	 * even when repeated.
	 */
	void addFile(XmtFile item) {
		if (this.files == null)
			this.files = new ArrayList<>();
		if (!this.files.contains(item))
			this.files.add(item);
	}

	void read(XdmElement ele) {
		// XmlBoolean parses the attribute; write emits only true or false.
		active = XmlBoolean.valueOf(ele.getAttributeValue("active"));
		id = ele.getAttributeValue("id");
		title = ele.getAttributeValue("title");
		for (XdmNode node = ele.getFirstChild(); node != null; node = node.getNextSibling()) {
			// 2: 元素节点
			if (node.getNodeNature() == Node.ELEMENT
					&& node.getNodeName().getNamespaceURI().equals("http://mapping.excel.org/2012/template")) {
				XdmElement e = (XdmElement) node;
				String na = node.getNodeName().getLocalPart();
				if ("file".equals(na)) {
					XmtFile f = new XmtFile(this);
					f.read(e);
					this.addFile(f);
				} else if ("nonXdtFile".equals(na)) {
					XmtFile f = new XmtFile(this);
					f.setXdt(false);
					f.read(e);
					this.getNonXdtFiles().add(f);
				}
			}
		}
	}

	void write(XMLStreamWriter output) throws XMLStreamException {
		output.writeStartElement("t", "dts", "http://mapping.excel.org/2012/template");

		output.writeAttribute("active", this.active ? "true" : "false");
		if (this.id != null) {
			output.writeAttribute("id", this.id);
		}
		output.writeAttribute("title", this.getTitle());

		if (this.getFiles() != null) {
			for (XmtFile item : this.getFiles()) {
				item.setXdt(true);
				item.write(output);
			}
			for (XmtFile item : this.getNonXdtFiles()) {
				item.setXdt(false);
				item.write(output);
			}
		}

		output.writeEndElement();
	}

}
