/*
 * Holds the root of an xmt template document in memory: the descriptive attributes of the template
 * element, plus the appInfo, instance, parameters and options child parts, each owned by this
 * root. load reads the template element's attributes into fields, keeps unknown ones in a map, and
 * hands each recognized child element to a new part object. The save overloads write the same data
 * back through one StAX writer, attributes first and then the parts. The instance and options are
 * created lazily on first access, and several helpers (dimension flag, context lookups, template
 * path and store settings) work from the instance or from an ExcelProcessContext, caching what
 * they compute.
 */
package net.obsavex.xbrl.excel.template;

import com.ctc.wstx.stax.WstxOutputFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.obsavex.xbrl.excel.ExcelProcessContext;
import net.obsavex.xbrl.excel.report.StoreMeta;
import net.obsavex.xbrl.excel.template.mapping.BooleanEnum;
import net.obsavex.xbrl.excel.template.mapping.PickType;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.xbrl.word.common.io.StorageGate;

import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.CoreDataModel;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;

/**
 * xmt文档的Root。
 */
public class XmtTemplate extends XmtNode {
	private static final Logger logger = Logger.getLogger(XmtTemplate.class);

	public XmtTemplate(XmtNode owner) {
		super(owner);
	}

	/**
	 * Creates a root with no owner node.
	 */
	public XmtTemplate() {
		super(null);
	}

	/**
	 * xmt文档的存储路径。
	 */
	private String fileName;

	public String getFileName() {
		return this.fileName;
	}

	public void setFileName(String value) {
		this.fileName = value;
	}

	// 标题
	private String title;

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String value) {
		this.title = value;
	}

	// 是否含有维度
	private Boolean dimensional;

	/**
	 * Returns the stored flag when one is set. Otherwise it scans the non-XDT files of every DTS
	 * in the current instance for the xbrldi namespace and stores true when one is found. A
	 * negative result is not stored, so later calls scan again. The instance field is read
	 * directly, so no instance is created here.
	 */
	public boolean isDimensional() {
		if (dimensional != null)
			return dimensional;
		if (this.instance != null) {
			for (XmtDts dts : instance.getAllDts()) {
				for (XmtFile f : dts.getNonXdtFiles()) {
					if (f.namespaceURI == "http://xbrl.org/2006/xbrldi") {
						this.dimensional = true;
						break;
					}// end if
				}// end for
			}// end for
		}
		return this.dimensional != null ? dimensional : false;
	}

	/**
	 * 设置是否含有维度
	 */
	public void setDimensional(boolean value) {
		// Acts only on a real change, compared against the computed value from isDimensional.
		// Switching on gives each DTS an xbrldi file entry if none has that namespace yet.
		// Switching off only stores false and leaves any such entries in place.
		if (isDimensional() != value) {
			this.dimensional = value;
			if (dimensional) {
				// Uses getInstance(), so an instance is created when none exists yet.
				for (XmtDts dts : getInstance().getAllDts()) {
					boolean found = false;
					for (XmtFile f : dts.getNonXdtFiles()) {
						if ("http://xbrl.org/2006/xbrldi".equals(f.namespaceURI)) {
							found = true;
							break;
						}
					}// end for
					if (!found) {
						// The entry goes into the non-XDT list, the same list searched above and
						// by isDimensional, so a later call finds it and adds no second copy.
						XmtFile newFile = new XmtFile(dts);
						newFile.setXdt(true);
						newFile.prefix = "xbrldi";
						newFile.namespaceURI = "http://xbrl.org/2006/xbrldi";
						newFile.officialFile = "http://www.xbrl.org/2006/xbrldi-2006.xsd";
						dts.getNonXdtFiles().add(newFile);
					}// end if
				}// end for
			}
		}
	}

	// 报表名称
	private String reportName;

	public String getReportName() {
		return this.reportName;
	}

	// 全局Id
	private String guid;

	public String getGuid() {
		return this.guid;
	}

	public void setGuid(String value) {
		this.guid = value;
	}

	// 报表全局Id
	private String reportGuid;

	public String getReportGuid() {
		return this.reportGuid;
	}

	// 监管机构名称
	private String regulator;

	public String getRegulator() {
		return this.regulator;
	}

	public void setRegulator(String value) {
		this.regulator = value;
	}


	// 报表类别
	private String reportClass;

	public String getReportClass() {
		return this.reportClass;
	}
	
	
	// 报表类型
	private String reportType;

	public String getReportType() {
		return this.reportType;
	}
	
	
	// 报表文件
	private String reportFiles;

	public String getReportFiles() {
		return this.reportFiles;
	}


	// 指南版本
	private String guidelineDate;

	public String getGuidelineDate() {
		return this.guidelineDate;
	}

	// 报表模板版本
	private String version;

	public String getVersion() {
		return this.version;
	}


	// 一年中报告发布的日期（格式：MM-DD ）
	private String reportMonthDay;

	public String getReportMonthDay() {
		return this.reportMonthDay;
	}

	public void setReportMonthDay(String value) {
		this.reportMonthDay =  value;
	}


	/**
	 * 应用程序信息。
	 */
	private XmtAppInfo appInfo;

	public XmtAppInfo getAppInfo() {
		return this.appInfo;
	}


	/**
	 * Instance 实例
	 */
	private XmtInstance instance;

	/**
	 * Creates an empty instance owned by this template on the first call and returns that same
	 * object afterwards; load replaces it when the document has an instance element.
	 */
	public XmtInstance getInstance() {
		if (this.instance == null) {
			this.instance = new XmtInstance(this);
		}//end if
		return this.instance;
	}

	public void setInstance(XmtInstance value) {
		this.instance = value;
	}

	/**
	 * 表示由用户手工维护的参数。
	 */
	private List<XmtParameters> parameters;

	/**
	 * Null until a parameters element is loaded or addParameters is called.
	 */
	public List<XmtParameters> getParameters() {
		return this.parameters;
	}

	/**
	 * 报表展现选项
	 */
	private XmtOptions options;

	/**
	 * Lazily created like the instance, so the result is never null.
	 */
	public XmtOptions getOptions() {
		if (this.options == null) {
			this.options = new XmtOptions(this);
		}//end if
		return this.options;
	}

	/**
	 * Parameters are kept in the order they are added, which is the order save writes them back.
	 */
	void addParameters(XmtParameters value) {
		if (getParameters() == null) {
			this.parameters = new ArrayList<XmtParameters>();
		}
		getParameters().add(value);
	}

	/**
	 * 以指定的文件名载入XmtTemplate。
	 * @param fileName 文件名称。
	 */
	public void load(String fileName) throws IOException {
		// When the file does not exist, nothing is parsed and the fields keep their current
		// values, but fileName is still set to the given path.
		File tpl = new File(fileName);
		if (tpl.exists()) {
			XdmDocument doc = new XdmDocument(new CoreDataModel(""));
			doc.load(fileName);
			this.load(doc.getDocumentElement());
		}
		this.fileName = fileName;
	}

	/**
	 * 以XML字符串的方式载入。
	 * @param value XML字符串。
	 */
	public void loadXml(String value) {
		// A parse failure is printed and swallowed before load is reached, leaving the object as
		// it was; callers get no exception.
		XdmDocument doc = new XdmDocument(new CoreDataModel(""));
		try {
			doc.loadXml(value);
			this.load(doc.getDocumentElement());
		}
		catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从 XML 文档中装入本对象。
	 * @param element XML文档根元素。
	 */
	public void load(XdmElement element) {
		// Only the local name is checked; any other root element leaves the object untouched.
		if (element == null || !element.getLocalName().equals("template"))
			return;
		// These direct reads fill the fields first; the loop below sets the same fields again from
		// the attribute list and also handles the attributes not read here.
		this.title = element.getAttributeValue("title");
		this.guidelineDate = element.getAttributeValue("guidelineDate");
		this.guid = element.getAttributeValue("guid");
		this.regulator = element.getAttributeValue("regulator"); // 监管机构名称
		this.reportClass = element.getAttributeValue("reportClass"); // 报表类别
		this.reportType = element.getAttributeValue("reportType"); // 报表类型
		this.industry = element.getAttributeValue("industry"); // 行业
		this.reportName = element.getAttributeValue("reportName"); // 报表名称
		this.version = element.getAttributeValue("version"); // 版本号
		this.reportMonthDay = element.getAttributeValue("reportMonthDay"); // 一年中报告发布的日期
		this.reportGuid = element.getAttributeValue("reportguid");
		this.reportFiles = element.getAttributeValue("reportFiles");
		
		String sCheckSingleTaggedItem = element.getAttributeValue("checkSingleTaggedItem");
		// The value is lower-cased before XmlBoolean.valueOf, so differently cased text such as
		// "True" reaches the parser as "true". An empty or absent attribute leaves the field as it
		// was.
		if (!StringUtils.isEmpty(sCheckSingleTaggedItem)) {
			this.checkSingleTaggedItem = XmlBoolean.valueOf(sCheckSingleTaggedItem.toLowerCase());
		}
		try {
			for (Node attr : element.getAttributes()) {
				// Interning lets the == comparisons below against string literals, which are
				// always interned, match by content.
				String localName = attr.getLocalName().intern();
				String attrvalue = attr.getStringValue();

				if (localName == "title")
					title = attrvalue;
				else if (localName == "guidelineDate")
					guidelineDate = attrvalue;
				else if (localName == "guid")
					this.guid = attrvalue;
				else if (localName == "regulator")
					this.regulator = attrvalue;
				else if (localName == "reportClass")
					this.reportClass = attrvalue;
				else if (localName == "reportType")
					this.reportType = attrvalue;
				else if (localName == "reportName")
					this.reportName = attrvalue;
				else if (localName == "version")
					this.version = attrvalue;
				else if (localName == "reportMonthDay")
					this.reportMonthDay = attrvalue;
				else if (localName == "reportguid")
					this.reportGuid = attrvalue;
				else if (localName == "reportFiles")
					this.reportFiles = attrvalue;
				else if (localName == "industry")
					this.industry = attrvalue;
				else if (localName == "degradeCheck") {
					// Exactly "true" gives BooleanEnum.True and any other non-empty text gives
					// False. An empty value leaves degradeCheck unchanged, and None is never set
					// here.
					String sV = element.getAttributeValue("degradeCheck");
					if (!StringUtils.isEmpty(sV)) {
						this.degradeCheck = ("true".equals(sV)) ? BooleanEnum.True : BooleanEnum.False;
					}
				}
				else if (localName == "discloureDate")
					this.discloureDate = attrvalue;
				else if (localName == "reportNo")
					this.reportNo = attrvalue;
				else if (localName == "reportVersion")
					this.reportVersion = attrvalue;
				else if (localName == "appVersion")
					this.appVersion = attrvalue;
				else if (localName == "pickType") {
					// Int32.parse is given -1 as its fallback. A result of -1 leaves pickType
					// unchanged; any other result passes the original text to PickType.parse.
					int ty = Int32.parse(attrvalue,-1);
					if (ty != -1)
						this.pickType = PickType.parse(attrvalue);
				}
				else if (localName == "entityRole")
					this.entityRole = attrvalue;
				else if (localName == "conceptAsPickName")
					this.conceptAsPickName = XmlBoolean.valueOf(attrvalue);
				else if (localName == "cryptoType")
					this.cryptoType = attrvalue;
				else if ("checkSingleTaggedItem".equals(localName)) {
					this.checkSingleTaggedItem = XmlBoolean.valueOf(attrvalue.toLowerCase());
				}
				else if ("detailCodeTitle".equals(localName)) {
					this.setDetailCodeTitle(attrvalue);
				}
				else if ("underlineText".equals(localName)) {
					this.underlineText = XmlBoolean.valueOf(attrvalue);
				}
				else if ("outputCalcDetailAllFacts".equals(localName)) {
					this.outputCalcDetailAllFacts = XmlBoolean.valueOf(attrvalue);
				}
				else if (attr instanceof XdmAttribute) {
					// Any attribute not matched above is kept in unhandledAttributes, so
					// writeTemplateElement can write it back.
					addUnhandledAttribute((XdmAttribute) attr);
				}
			}
		}
		catch (DataModelException e1) {
			// A failure while reading attributes is printed, the fields set so far are kept, and
			// child elements are still loaded.
			e1.printStackTrace();
		}

		// Only child elements in the template namespace are read; text, comments and elements in
		// other namespaces are ignored. A repeated appInfo, instance or options element replaces
		// the earlier object, while each parameters element is appended.
		for (XdmNode node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			switch (node.getNodeNature()) {
				case Node.ELEMENT: // 元素节点
					if (node.getNamespaceURI().equals("http://mapping.excel.org/2012/template")) {
						XdmElement e = (XdmElement) node;
						String localName = node.getLocalName();
						if ("appInfo".equals(localName)) {
							this.appInfo = new XmtAppInfo(this);
							this.appInfo.readXml(e);
						} 
						else if ("instance".equals(localName)) {
							this.instance = new XmtInstance(this);
							this.instance.loadFrom(e);
						}
						else if ("parameters".equals(localName)) {
							XmtParameters item = new XmtParameters(this);
							item.loadFrom(e);
							this.addParameters(item);
						}
						else if ("options".equals(localName)) {
							this.options = new XmtOptions(this);
							this.options.loadFrom(e);
						}
					}
					break;
			}
		}
	}

	void addUnhandledAttribute(XdmAttribute x) {
		if (this.unhandledAttributes == null) {
			this.unhandledAttributes = new HashMap<String, String>();
		}
		String key = StringUtils.isEmpty(x.getNamespaceURI()) ? x.getLocalName() : x.getNamespaceURI() + ":" + x.getLocalName();
		this.unhandledAttributes.put(key, x.getInnerText());
	}

	/**
	 * The name must use the same key form as addUnhandledAttribute. Returns "" when nothing is
	 * stored or the name is null, and the map's null for an unknown name.
	 */
	public String getUnhandlerAttribute(String attrName) {
		if (this.unhandledAttributes == null || attrName == null)
			return "";
		return this.unhandledAttributes.get(attrName);
	}

	public void save(String fileName) throws IOException {
		try {
			XMLOutputFactory f = new WstxOutputFactory();
			FileOutputStream fs = new FileOutputStream(fileName);
			XMLStreamWriter writer = f.createXMLStreamWriter(new BufferedWriter(new OutputStreamWriter(fs,"UTF-8")));
			try {
				this.save(writer);
				writer.flush();
			}
			finally {
				// XMLStreamWriter.close does not close the underlying output, so the file stream
				// is closed separately right after it.
				writer.close();
				fs.close();
			}
		}
		catch (XMLStreamException e) {
			// The stream error is printed and rethrown as an IOException carrying only its
			// message.
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Null and empty values produce no attribute, so an attribute read back as empty is dropped on
	 * the next save.
	 */
	void writeOptionalAttribute(XMLStreamWriter writer, String name, String value) throws XMLStreamException {
		if (!StringUtils.isEmpty(value))
			writer.writeAttribute(name, value);
	}

	private void writeTemplateElement(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("t", "template", "http://mapping.excel.org/2012/template");
		// Declares the t prefix on the root element, so nested elements written with that prefix
		// in the template namespace share this one declaration.
		writer.writeAttribute("xmlns", "http://www.w3.org/2000/xmlns/", "t", "http://mapping.excel.org/2012/template");
		writeOptionalAttribute(writer, "title", title);
		writeOptionalAttribute(writer, "guid", guid);
		writeOptionalAttribute(writer, "regulator", regulator); // 监管机构名称
		writeOptionalAttribute(writer, "reportName", reportName); // 报表名称
		writeOptionalAttribute(writer, "reportClass", reportClass); // 报表种类
		writeOptionalAttribute(writer, "reportType", reportType); // 报表类型
		writeOptionalAttribute(writer, "industry", industry); // 行业
		writeOptionalAttribute(writer, "guidelineDate", guidelineDate);
		writeOptionalAttribute(writer, "version", version);
		writeOptionalAttribute(writer, "reportMonthDay", reportMonthDay); // 一年中报告发布的日期
		writeOptionalAttribute(writer, "reportguid", reportGuid);
		writeOptionalAttribute(writer, "reportFiles", reportFiles);
		// A null flag writes nothing, while a set one is written as its string form, so a reload
		// restores either true or false.
		if(this.checkSingleTaggedItem != null)
			writer.writeAttribute("checkSingleTaggedItem", this.checkSingleTaggedItem.toString()); // 单标是否检测
		// None or null write nothing, which a reload leaves unset.
		if (this.degradeCheck != null && this.degradeCheck != BooleanEnum.None)
			writer.writeAttribute("degradeCheck", this.degradeCheck == BooleanEnum.True ? "true" : "false");
		writeOptionalAttribute(writer, "discloureDate", discloureDate);
		writeOptionalAttribute(writer, "reportNo", reportNo);
		writeOptionalAttribute(writer, "reportVersion", reportVersion);
		writeOptionalAttribute(writer, "appVersion", appVersion);
		// Written as the numeric value from pickType.value(), the form the load loop expects to
		// pass its Int32 check.
		if (this.pickType != null)
			writer.writeAttribute("pickType", String.valueOf(this.pickType.value()));
		writeOptionalAttribute(writer, "entityRole", entityRole);
		// These three flags are written only when true; a false flag is omitted and reads back as
		// the field default, false.
		if (this.conceptAsPickName)
			writer.writeAttribute("conceptAsPickName", "true");
		writeOptionalAttribute(writer, "cryptoType", cryptoType);
		writeOptionalAttribute(writer, "detailCodeTitle", detailCodeTitle);
		if (this.underlineText)
			writer.writeAttribute("underlineText", "true");
		if (this.outputCalcDetailAllFacts)
			writer.writeAttribute("outputCalcDetailAllFacts", "true");
		if (this.unhandledAttributes != null) {
			// A namespaced key "namespaceURI:localName" is written under a prefix bound here when
			// the writer has none for it.
			int n = 0;
			for (Map.Entry<String, String> a : this.unhandledAttributes.entrySet()) {
				int i = a.getKey().lastIndexOf(':');
				if (i < 0) {
					writer.writeAttribute(a.getKey(), a.getValue());
					continue;
				}
				String uri = a.getKey().substring(0, i);
				String prefix = writer.getPrefix(uri);
				// Fresh prefixes count up from ns1 within this element, so two unknown namespaces
				// get ns1 and ns2. setPrefix records the binding, so a later attribute with the
				// same URI reuses it.
				if (prefix == null) {
					prefix = "ns" + (++n);
					writer.writeNamespace(prefix, uri);
					writer.setPrefix(prefix, uri);
				}
				writer.writeAttribute(prefix, uri, a.getKey().substring(i + 1), a.getValue());
			}
		}
		// Every attribute is written before any child part, as StAX only accepts attributes while
		// the start tag is still open. The parts follow in the order appInfo, instance,
		// parameters, options.
		if (this.appInfo != null) {
			this.appInfo.writeXml(writer);
		}
		if (this.instance != null) {
			this.instance.writeTo(writer);
		}
		if (this.parameters != null) {
			for (XmtParameters p : this.parameters) {
				p.writeTo(writer);
			}
		}
		if (this.options != null) {
			this.options.writeTo(writer);
		}
		writer.writeEndElement();
	}

	/**
	 * Only the StAX writer is closed here, not the caller's stream, so the caller keeps ownership
	 * of it.
	 */
	public void save(OutputStream oStream) throws IOException {
		try {
			XMLOutputFactory f = new WstxOutputFactory();
			XMLStreamWriter writer = f.createXMLStreamWriter(oStream,"UTF-8");
			try {
				this.save(writer);
				writer.flush();
			}
			finally {
				writer.close();
			}
		}
		catch (XMLStreamException e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * 把XmtTemplate的内容输出为 XML 文档。
	 * @param writer XML输出流。
	 */
	public void save(XMLStreamWriter writer) throws XMLStreamException {
		// Writes the whole document, XML declaration included, so it expects a writer at the start
		// of its output. The writer is flushed but left open for the caller.
		writer.writeStartDocument();
		this.writeTemplateElement(writer);
		writer.writeEndDocument();
		writer.flush();
	}

	private XdmDocument dummyDocument;

	@Override
	XdmDocument findDocument() {
		// The document is built once on the first call from a one-element "<dummy />" text, and
		// the same object is returned afterwards. If parsing fails, the error is printed and the
		// document is still returned.
		if (this.dummyDocument == null) {
			this.dummyDocument = new XdmDocument(new CoreDataModel(""));
			try {
				this.dummyDocument.loadXml("<dummy />");
			}
			catch (XMLStreamException e) {
				e.printStackTrace();
			}
		}
		return this.dummyDocument;
	}

	/**
	 * 查找名称为指定名称的Period上下文节点。
	 * @param periodRef 查找名称。
	 * @return 返回Period上下文节点。
	 */
	public XmtPeriod getPeriod(String periodRef) {
		// getInstance creates an empty instance if none exists. The first context whose name
		// equals periodRef is returned, and a null periodRef never matches.
		XmtContexts contexts = getInstance().getContexts();
		for (XmtPeriod p : contexts.getPeriods()) {
			if (p.name != null && p.name.equals(periodRef))
				return p;
		}
		return null;
	}

	/**
	 * 查找名称为指定名称的Occ上下文节点。
	 * @param occRef 查找名称。
	 * @return 返回Occ上下文节点。
	 */
	public XmtOcc getOcc(String occRef) {
		// Same search as getPeriod, over the occ contexts.
		XmtContexts contexts = getInstance().getContexts();
		for (XmtOcc p : contexts.getOccs()) {
			if (p.name != null && p.name.equals(occRef))
				return p;
		}
		return null;
	}

	/**
	 * 查找名称为指定名称的PeriodDate上下文节点。
	 * @param periodRef 查找名称。
	 * @return 返回PeriodDate上下文节点。
	 */
	public XmtPeriodDate getPeriodDate(String periodRef) {
		// Unlike getPeriod, this reads the instance field directly, so an instance must already be
		// loaded or created before the call.
		XmtContexts contexts = this.instance.getContexts();
		for (XmtPeriodDate p : contexts.getPeriodDates()) {
			if (p.name != null && p.name.equals(periodRef))
				return p;
		}
		return null;
	}

	/**
	 * 计算 xmt 模板中各个上下文的日期。
	 */
	public void calculateDates() {
		// Also requires an existing instance; the date work itself is done by the contexts object.
		this.instance.getContexts().calculateDefaultDates();
	}

	// 行业
	private String industry;

	public String getIndustry() {
		return industry;
	}

	public void setIndustry(String industry) {
		this.industry = industry;
	}

	/*
	 * xmt 是否被更改过。
	 */
	private boolean modified;

	/**
	 * Plain flag kept for callers; load and save in this class neither read nor change it.
	 */
	public boolean isModified() {
		return this.modified;
	}

	public void setModified(boolean value) {
		this.modified = value;
	}

	// 单标是否检测
	private Boolean checkSingleTaggedItem;
	
	public Boolean isCheckSingleTaggedItem() {
		return checkSingleTaggedItem;
	}

	public void setCheckSingleTaggedItem(Boolean checkSingleTaggedItem) {
		this.checkSingleTaggedItem = checkSingleTaggedItem;
	}


	private String detailCodeTitle;

	public String getDetailCodeTitle() {
		return detailCodeTitle;
	}

	public void setDetailCodeTitle(String detailCodeTitle) {
		this.detailCodeTitle = detailCodeTitle;
	}


	// 引用上游规则（降级验证），取值: true/false
	private BooleanEnum degradeCheck;

	public BooleanEnum getDegradeCheck() {
		// A value that was never set is reported as BooleanEnum.None instead of null.
		return (degradeCheck == null) ? BooleanEnum.None : degradeCheck;
	}

	public void setDegradeCheck(BooleanEnum value) {
		this.degradeCheck = value;
	}


	// 报告发布日期
	private String discloureDate;

	public String getDiscloureDate() {
		return this.discloureDate;
	}

	public void setDiscloureDate(String value) {
		this.discloureDate = value;
	}

	// 报告编号
	private String reportNo;

	public String getReportNo() {
		return this.reportNo;
	}

	public void setReportNo(String value) {
		this.reportNo = value;
	}


	// 报告版本
	private String reportVersion;

	public String getReportVersion() {
		return this.reportVersion;
	}

	public void setReportVersion(String value) {
		this.reportVersion = value;
	}

	private String appVersion;

	public String getAppVersion() {
		return this.appVersion;
	}

	public void setAppVersion(String value) {
		this.appVersion = value;
	}

	/**
	 * 数据填报文件下载方式
	 */
	private PickType pickType;

	public PickType getPickType() {
		return this.pickType;
	}

	public void setPickType(PickType value) {
		this.pickType = value;
	}

	//  1 是 概念名称作为选择项， 0 是概念标题作为选择项
	private boolean conceptAsPickName;

	public boolean isConceptAsPickName() {
		return this.conceptAsPickName;
	}

	public void setConceptAsPickName(boolean value) {
		this.conceptAsPickName = value;
	}


	//  实体主体
	private String entityRole;

	public String getEntityRole() {
		return this.entityRole;
	}

	public void setEntityRole(String value) {
		this.entityRole = value;
	}


	/**
	 *  是否需要在Pick中为数据加下划线
	 */
	private boolean underlineText;

	public boolean isUnderlineText() {
		return this.underlineText;
	}

	public void setUnderlineText(boolean value) {
		this.underlineText = value;
	}

	private boolean outputCalcDetailAllFacts;

	public boolean isOutputCalcDetailAllFacts() {
		return this.outputCalcDetailAllFacts;
	}

	public void setOutputCalcDetailAllFacts(boolean value) {
		this.outputCalcDetailAllFacts = value;
	}

	// 加密方式
	private String cryptoType;

	public Boolean getCheckSingleTaggedItem() {
		return checkSingleTaggedItem;
	}

	public String getCryptoType() {
		return cryptoType;
	}

	/**
	 * Attributes of the template element that load does not recognize, keyed as in
	 * addUnhandledAttribute; null until the first one is stored.
	 */
	private HashMap<String, String> unhandledAttributes;


	private String templateFullPath;
	
	/**
	 * 返回模板路径。如果既没有配置路径也没有设置ServerContext上下文，则返回null。
	 */
	public String getTemplateFullPath(ExcelProcessContext ctx){
		// With no context, or once a path has been resolved, the stored value is returned as is,
		// which may be null.
		if (ctx == null || !StringUtils.isEmpty(templateFullPath))
			return templateFullPath;

		// This class's own getReportTemplatePath returns null, so the path comes from
		// ctx.getTemplateRelativePath() unless a subclass supplies one.
		String relativePath = this.getReportTemplatePath();
		if (StringUtils.isEmpty(relativePath))
		{// 使用运行参数中的指定
			relativePath = ctx.getTemplateRelativePath();
		}//end if
		// With no server context or running params nothing is resolved and null is returned while nothing is cached.
		if (ctx == null || ctx.getServerContext() == null || ctx.getServerContext().getRunningParams() == null)
		{
			return templateFullPath;
		}

		// When the running parameters enable path translation, the repository maps the relative
		// path first.
		if (ctx.getServerContext().getRunningParams() != null
				&& ctx.getServerContext().getRunningParams().isPathTranslateEnabled())
		{
			relativePath = ctx.getServerContext().getRepository().translatePath(relativePath);
		}//end if

		// The relative path is joined to the report home from the running parameters. On Linux
		// every backslash then becomes '/', so a joined path ending in "bank\a" ends in "bank/a".
		if (!StringUtils.isEmpty(relativePath))
			relativePath = StorageGate.makePath(ctx.getServerContext().getRunningParams().getReportHome(), relativePath);
		if (StringUtils.isEmpty(relativePath))
			return templateFullPath;
		if (ctx.getServerContext().isLinux()) {
			relativePath = StringUtils.replaceChars(relativePath, '\\', '/');
		}
		
		// Only a resolved non-empty path is stored, so calls that resolve nothing are retried
		// later.
		this.templateFullPath = relativePath;
		
		return this.templateFullPath;
	}

	/**
	模板的相对路径，以运行参数中的报表根目录作为根路径。
	 */
	public String getReportTemplatePath(){
		// Returns null here; getTemplateFullPath treats an empty result as a cue to use the
		// context's path.
		return null;
	}
	
	private StoreMeta storeMeta;
	/**
	 * 获取xdb存储配置信息
	 */
	public StoreMeta getStoreMeta(ExcelProcessContext ctx){
		// Created once and cached even when no config file exists or loading fails, so later calls
		// do not re-read configInfo.xml.
		if (this.storeMeta == null){
			String configFile = StorageGate.makePath(getTemplateFullPath(ctx), "configInfo.xml");
			this.storeMeta = new StoreMeta();
			File config = new File(configFile);
			if (config.exists())
			{
				try {
					storeMeta.loadXmlFile(configFile);
				} catch (IOException e) {
					// A read error is logged, and the StoreMeta created above is kept and
					// returned.
					logger.error("load xdb info error:",e);
				}
			}//end if
		}//end if
		return this.storeMeta;
	}
	
}
