/*
 * Describes one DTS entry of a template: an active flag, an id, a title, and two file lists, one
 * of XDT files and one of non-XDT files. readXml reads the attributes and sorts the file and
 * nonXdtFile children into those lists. writeXml writes the dts element, with the XDT files first
 * and then the non-XDT files. Before writing, it sets each file's xdtFile flag so that XmtFile
 * picks the matching element name.
 */
package net.obsavex.xbrl.db.storage.template;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.web.HttpUtility;
import system.xml.XmlBoolean;
import system.qizx.api.Node;

/**
 * DTS信息类，DTS指入口文件和外部关联文件构成的文件体系，如分类标准
 */
public class XmtDts extends XmtNode {
	/**
	 * 构造函数。
	 * 
	 * @param parent 父节点。
	 */
	public XmtDts(XmtNode parent) {
		super(parent);
	}

	/** DTS是否有效 */
	public boolean active;

	/** DTS信息的代码 */
	public String id;

	/** DTS信息的标题 */
	private String title;

	/** 获取 DTS信息的标题 */
	public String getTitle() {
		// An empty title falls back to the first file's localFile, then its officialFile,
		// converted with HttpUtility.toLocalPath. With no files or no path it returns "未设置".
		// writeXml saves this derived text as the title attribute.
		if (StringUtils.isEmpty(this.title)) {
			if (this.getFiles().size() > 0) {
				String filePath = this.getFiles().get(0).localFile;
				if (StringUtils.isEmpty(filePath))
					filePath = this.getFiles().get(0).officialFile;
				if (!StringUtils.isEmpty(filePath))
					return HttpUtility.toLocalPath(filePath);
			}
			return "未设置";
		} else {
			return this.title;
		}
	}

	/**
	 * 设置 - DTS信息的标题。
	 * 
	 * @param value title 属性的新值。
	 */
	public void setTitle(String value) {
		this.title = value;
	}

	@Override
	public String toString() {
		// Lists and views that display this object show the derived title.
		return this.getTitle();
	}

	/** DTS信息的文件列表 */
	private List<XmtFile> files;

	/** 获取 DTS信息的文件列表 */
	public List<XmtFile> getFiles() {
		if (files == null)
			files = new ArrayList<XmtFile>();
		return files;
	}

	/**
	 * 设置 - DTS信息的文件列表。
	 * 
	 * @param value files 属性的新值。
	 */
	public void setFiles(List<XmtFile> value) {
		// Stores the given list as is; null is replaced lazily by getFiles.
		files = value;
	}

	/** 非XDT体系的文件 */
	private List<XmtFile> nonXdtFiles;

	/** 获取 非XDT体系的文件 */
	public List<XmtFile> getNonXdtFiles() {
		if (nonXdtFiles == null)
			nonXdtFiles = new ArrayList<XmtFile>();
		return nonXdtFiles;
	}

	/**
	 * 设置 - 非XDT体系的文件。
	 * 
	 * @param files 非XDT体系的文件列表。
	 * 
	 */
	public void setNonXdtFiles(List<XmtFile> files) {
		this.nonXdtFiles = files;
	}

	/**
	 * 添加 - DTS的文件。
	 * 
	 * @param file DTS的文件。
	 */
	void addFile(XmtFile file) {
		if (files == null)
			files = new ArrayList<XmtFile>();
		// Duplicates are judged by XmtFile.equals and skipped.
		if (!files.contains(file)) {
			files.add(file);
		}
	}

	/**
	 * 通过模板文件构建DTS信息类对象。
	 * 
	 * @param element 模板格式文件节点。
	 */
	void readXml(XdmElement element) {
		// The active flag is parsed by XmlBoolean from the attribute text.
		active = XmlBoolean.valueOf(element.getAttributeValue("active"));
		id = element.getAttributeValue("id");
		title = element.getAttributeValue("title");
		for (XdmNode child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeNature() == Node.ELEMENT) {
				if (child.getNodeName().getNamespaceURI().equals("http://mapping.excel.org/2013/db-template")) {
					XdmElement e = (XdmElement) child;
					String localName = child.getNodeName().getLocalPart();
					if ("file".equals(localName)) {
						XmtFile f = new XmtFile(this);
						f.readXml(e);

						addFile(f);
					} else if ("nonXdtFile".equals(localName)) {
						XmtFile file = new XmtFile(this);
						// The flag is set before loading because XmtFile.readXml does not read it.
						// Non-XDT files are appended with no duplicate check, unlike addFile.
						file.setXdtFile(false);
						file.readXml(e);

						getNonXdtFiles().add(file);
					}
				}
			}
		}
	}

	/**
	 * 将DTS信息类对象保存成子节点写入到该类数据对应的XML文档树中的节点下。
	 * 
	 * @param writer XML元素流写对象。
	 * @throws XMLStreamException 
	 */
	void writeXml(XMLStreamWriter writer) throws XMLStreamException {

		writer.writeStartElement("t", "dts", "http://mapping.excel.org/2013/db-template");
		writer.writeAttribute("active", active ? "true" : "false");
		writer.writeAttribute("id", this.id);
		writer.writeAttribute("title", this.getTitle());

		// getFiles never returns null, so both loops always run.
		if (this.getFiles() != null) {
			for (XmtFile f : this.getFiles()) {
				// The flags are reset on each write, so a file moved between the two lists is
				// written under the right element name.
				f.setXdtFile(true);
				f.writeXml(writer);
			}

			for (XmtFile file : getNonXdtFiles()) {
				file.setXdtFile(false);
				file.writeXml(writer);
			}
		}

		writer.writeEndElement();
	}
}
