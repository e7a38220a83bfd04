/*
 * Holds one template element: its metadata attributes plus the appInfo, instance, parameters and
 * options children. load(String) and loadXml parse a file or string into an XDM document and pass
 * its root to load(XdmElement), which fills the fields. The save overloads write the same
 * attributes and children back through a StAX writer, and writeTemplate emits them. Whether the
 * template is dimensional is cached after a scan of the instance's DTS files. Period, occ and
 * period-date lookups search the contexts of the instance, and a variable-name-to-occ map is kept
 * alongside.
 */
package net.obsavex.xbrl.db.storage.template;

import com.ctc.wstx.stax.WstxOutputFactory;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import system.qizx.api.QName;
import system.qizx.xdm.CoreDataModel;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.qizx.api.Node;

/**
 * 表示Template元素
 */
public class XmtTemplate extends XmtNode {
  @SuppressWarnings("unused")
  private String fileName;

  /**
   * Maps a variable name to the occ QName registered for it by addOccVarName; stays null until the
   * first entry is added.
   */
  private Map<String, QName> occNamesByVarName;

  @SuppressWarnings("unused")
  private String title;

  private List<XmtParameters> parameters;
  private XmtOptions options;

  private XmtAppInfo appInfo;
  private XmtInstance instance;

  /**
   * Built lazily by getDocument and reused on every later call.
   */
  private XdmDocument dummyDocument;

  private String reportName;
  private String guid;
  private String reportGuid;
  private String regulator;
  private String reportClass;
  private String reportType;
  private String reportFiles;
  private String guidelineDate;
  private String version;
  private String reportMonthDay;

  public XmtTemplate(XmtNode parent) {
    super(parent);
  }

  public XmtTemplate() {
    super(null);
  }

  /**
   * 获取当前模板的文件
   */
  public String getFileName() {
    return this.fileName;
  }

  /**
   * Both arguments must be non-null or the call is ignored; registering the same variable name
   * again replaces the occ stored for it.
   */
  public void addOccVarName(QName occ, String varName) {
    if (occ == null)
      return;
    if (varName == null)
      return;
    if (occNamesByVarName == null)
      occNamesByVarName = new HashMap<String, QName>();
    occNamesByVarName.put(varName, occ);
  }

  /**
   * Returns null for a null name, when nothing has been registered yet, or when the name has no
   * entry.
   */
  public QName getOccNameByVarName(String varName) {
    if (varName == null)
      return null;
    return occNamesByVarName == null ? null : occNamesByVarName.get(varName);
  }

  /**
   * 设置当前模板的文件
   */
  public void setFileName(String value) {
    this.fileName = value;
  }

  /**
   * 获取template的title属性的值
   */
  public String getTitle() {
    return title;
  }

  /**
   * 设置template的title属性的值
   */
  public void setTitle(String value) {
    this.title = value;
  }

  /**
   * 获取或指定一个值表示模板是否为维度报表模板
   */
  public boolean isDimensional() {
    // A cached value wins; the scan below only ever records true, so a template without the xbrldi
    // namespace keeps dimensional null, is rescanned on every call and reports false.
    if (dimensional != null)
      return dimensional;

    // Goes through getInstance, so an instance is created when none was loaded.
    for (XmtDts dts : getInstance().getAllDts()) {
      for (XmtFile file : dts.getNonXdtFiles()) {
        // Constant-first equals tolerates a file whose namespaceURI is null.
        if ("http://xbrl.org/2006/xbrldi".equals(file.namespaceURI)) {
          dimensional = true;
          break;
        }
      }
    }

    return dimensional != null ? dimensional : false;
  }

  /**
   * 获取或指定一个值表示模板是否为维度报表模板
   */
  public void setDimensional(boolean value) {
    // Returning early when the value already holds means repeated calls add no files; the check
    // also runs the detection scan before the field is overwritten.
    if (isDimensional() == value)
      return;
    this.dimensional = value;

    // Switching on gives every DTS of the instance a file entry for the xbrldi namespace, with its
    // prefix and official schema location, unless one is already present; switching off only
    // stores false and removes nothing.
    if (this.dimensional) { // 增加维度支持文件
      for (XmtDts dts : instance.getAllDts()) {
        boolean found = false;
        for (XmtFile file : dts.getNonXdtFiles()) {
          if ("http://xbrl.org/2006/xbrldi".equals(file.namespaceURI)) {
            found = true;
            break;
          }
        }
        if (!found) {
          XmtFile file = new XmtFile(dts);
          file.setXdtFile(true);
          file.prefix = "xbrldi";
          file.namespaceURI = "http://xbrl.org/2006/xbrldi";
          file.officialFile = "http://www.xbrl.org/2006/xbrldi-2006.xsd";
          dts.getNonXdtFiles().add(file);
        }
      }
    }
  }

  public String getReportName() {
    return reportName;
  }

  public String getGuid() {
    return guid;
  }

  public String getReportGuid() {
    return reportGuid;
  }

  public String getRegulator() {
    return regulator;
  }

  public String getReportClass() {
    return reportClass;
  }

  public String getReportType() {
    return reportType;
  }

  public String getReportFiles() {
    return reportFiles;
  }

  public String getGuidelineDate() {
    return guidelineDate;
  }

  public String getVersion() {
    return version;
  }

  public String getReportMonthDay() {
    return reportMonthDay;
  }

  public XmtAppInfo getAppInfo() {
    return appInfo;
  }

  /**
   * 获取节点instance。
   */
  public XmtInstance getInstance() {
    // Lazily creates an empty instance parented to this template, so this getter never returns
    // null, unlike the field read by writeTemplate.
    if (instance == null)
      instance = new XmtInstance(this);
    return instance;
  }

  /**
   * 设置节点instance。
   */
  public void setInstance(XmtInstance value) {
    instance = value;
  }

  /**
   * 获取parameters集合
   */
  public List<XmtParameters> getParameters() {
    return parameters;
  }

  /**
   * 获取options
   */
  public XmtOptions getOptions() {
    return options;
  }

  /**
   * Creates the list on first use; entries keep insertion order, which writeTemplate follows when
   * writing them back.
   */
  void addParameters(XmtParameters dtsSet) {
    if (this.getParameters() == null)
      this.parameters = new ArrayList<XmtParameters>();
    this.getParameters().add(dtsSet);
  }

  /**
   * load指定xml文件
   * 
   * @param xml
   *          xml文件
   * @throws IOException
   */
  public void load(String xml) throws IOException {
    // A fresh data model and document per call; its document element is handed to
    // load(XdmElement).
    XdmDocument doc = new XdmDocument(new CoreDataModel(""));
    doc.load(xml);
    XmtTemplate result = this;
    result.load(doc.getDocumentElement());
    // Set only after parsing succeeds, since an IOException from doc.load propagates first; it is
    // set even when the root is not a template element and nothing was read.
    result.fileName = xml;
  }

  /**
   * load指定xml内容
   * 
   * @param xml
   *          xml内容
   */
  public void loadXml(String xml) {
    XdmDocument doc = new XdmDocument(new CoreDataModel(""));
    // A parse error is printed and swallowed, leaving the template as it was before the call.
    try {
      doc.loadXml(xml);
      XmtTemplate result = this;
      result.load(doc.getDocumentElement());
    } catch (XMLStreamException e) {
      e.printStackTrace();
    }
  }

  public void load(XdmElement ele) {
    if (ele == null)
      return;
    // A root with another local name leaves every field unchanged.
    if (!ele.getLocalName().equals("template"))
      return;
    this.title = ele.getAttributeValue("title");
    this.guidelineDate = ele.getAttributeValue("guidelineDate");
    this.guid = ele.getAttributeValue("guid");
    this.regulator = ele.getAttributeValue("regulator");
    this.reportClass = ele.getAttributeValue("reportClass");
    this.reportType = ele.getAttributeValue("reportType");
    this.reportName = ele.getAttributeValue("reportName");
    this.version = ele.getAttributeValue("version");
    this.reportMonthDay = ele.getAttributeValue("reportMonthDay");
    // The attribute name is all lower case, reportguid, and is mapped to reportGuid; writeTemplate
    // writes the same spelling.
    this.reportGuid = ele.getAttributeValue("reportguid");
    this.reportFiles = ele.getAttributeValue("reportFiles");

    // Only elements in the db-template namespace are read; text and foreign elements are skipped.
    // appInfo, instance and options replace any earlier object, while each parameters element is
    // appended, so loading twice into one template accumulates parameters.
    for (XdmNode node = ele.getFirstChild(); node != null; node = node
        .getNextSibling()) {
      // 2: 元素节点
      if (node.getNodeNature() == Node.ELEMENT
          && node.getNamespaceURI()
              .equals("http://mapping.excel.org/2013/db-template")) {
        XdmElement e = (XdmElement) node;
        String name = node.getLocalName();

        if ("appInfo".equals(name)) {
          this.appInfo = new XmtAppInfo(this);
          appInfo.writeElement(e);
        } else if ("instance".equals(name)) {
          this.instance = new XmtInstance(this);
          instance.readXml(e);
        } else if ("parameters".equals(name)) {
          XmtParameters dtsSet = new XmtParameters(this);
          dtsSet.loadFromElement(e);
          addParameters(dtsSet);
        } else if ("options".equals(name)) {
          this.options = new XmtOptions(this);
          this.options.loadFromElement(e);
        }
      }
    }
  }

  /**
   * 保存至xml文件
   * 
   * @param xml
   *          文件名
   * @throws IOException
   */
  public void save(String xml) throws IOException {
    try {
      WstxOutputFactory factory = new WstxOutputFactory();
      FileOutputStream os = new FileOutputStream(xml);
      try {
        // The XMLStreamWriter is closed before the file stream; closing a StAX writer does not
        // close its underlying output, which is why os is closed in the outer finally.
        XMLStreamWriter writer = factory.createXMLStreamWriter(
            new BufferedWriter(new OutputStreamWriter(os, "UTF-8")));
        try {
          save(writer);
          writer.flush();
        } finally {
          writer.close();
        }
      } finally {
        os.close();
      }
    } catch (XMLStreamException e) {
      e.printStackTrace();
      throw new IOException(e.getMessage());
    }
  }

  private void writeTemplate(XMLStreamWriter writer) throws XMLStreamException {
    // The element uses prefix t in the db-template namespace; the xmlns:t declaration is written
    // explicitly below because a non-repairing StAX writer does not emit the binding by itself.
    writer.writeStartElement("t", "template",
        "http://mapping.excel.org/2013/db-template");
    String nsurl = "http://mapping.excel.org/2013/db-template";

    writer.writeAttribute("xmlns", XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "t",
        nsurl);
    // Attributes go out in a fixed order, with reportGuid under the lower-case name reportguid
    // that load(XdmElement) reads.
    writer.writeAttribute("title", title);

    writer.writeAttribute("guid", guid);
    writer.writeAttribute("regulator", regulator);
    writer.writeAttribute("reportName", reportName);
    writer.writeAttribute("reportClass", reportClass);
    writer.writeAttribute("reportType", reportType);

    writer.writeAttribute("guidelineDate", guidelineDate);
    writer.writeAttribute("version", version);
    writer.writeAttribute("reportMonthDay", reportMonthDay);
    writer.writeAttribute("reportguid", reportGuid);
    writer.writeAttribute("reportFiles", reportFiles);

    // appInfo

    if (appInfo != null)
      appInfo.write(writer);

    // instance
    if (instance != null)
      instance.writeXml(writer);

    // parameters
    if (this.parameters != null) {
      // Children follow the order appInfo, instance, parameters, options, each skipped when
      // absent; the instance field is read directly, so saving does not create an empty instance.
      for (XmtParameters dtsSet : this.parameters)
        dtsSet.writeXml(writer);
    }

    // options
    if (options != null)
      options.writeXml(writer);

    writer.writeEndElement();
  }

  /**
   * The caller keeps ownership of stream: closing the StAX writer leaves it open, so the caller
   * must close it.
   */
  public void save(OutputStream stream) throws IOException {
    try {
      WstxOutputFactory factory = new WstxOutputFactory();
      XMLStreamWriter writer = factory.createXMLStreamWriter(stream, "UTF-8");

      try {
        save(writer);
        writer.flush();
      } finally {
        writer.close();
      }
    } catch (XMLStreamException e) {
      e.printStackTrace();
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Writes a complete document and flushes but does not close writer; the overloads that create
   * their own writer close it themselves.
   */
  public void save(XMLStreamWriter writer) throws XMLStreamException {
    writer.writeStartDocument();
    writeTemplate(writer);
    writer.writeEndDocument();
    writer.flush();
  }

  @Override
  XdmDocument getDocument() {
    // Lazily creates a document whose only content is an empty dummy element and keeps it; a parse
    // error is printed and the document is still returned.
    if (dummyDocument == null) {
      CoreDataModel dm = new CoreDataModel("");
      dummyDocument = new XdmDocument(dm);
      try {
        dummyDocument.loadXml("<dummy />");
      } catch (XMLStreamException e) {
        e.printStackTrace();
      }
    }
    return dummyDocument;
  }

  /**
   * 根据指定id从模板内容中查找期间标识
   * 
   * @param id
   *          期间标识id
   * @return Period实例
   */
  public XmtPeriod getPeriod(String id) {
    // Linear search returning the first period whose name equals id; unnamed periods never match,
    // and a null id or no match gives null.
    for (XmtPeriod period : getInstance().getContexts().getPeriods()) {
      if (period.name != null && period.name.equals(id)) {
        return period;
      }
    }
    return null;
  }

  /**
   * 根据指定id从模板内容中查找实例维度表描述
   * 
   * @param id
   *          occ id
   * @return OCC实例
   */
  public XmtOcc getOcc(String id) {
    // Same first-match search, over the occs of the instance contexts.
    for (XmtOcc occ : getInstance().getContexts().getOccs()) {
      if (occ.name != null && occ.name.equals(id)) {
        return occ;
      }
    }
    return null;
  }

  /**
   * 根据指定id从模板内容中查找期间起始日标识
   * 
   * @param id
   *          期间起始日id
   * @return XmtPeriodDate实例
   */
  public XmtPeriodDate getPeriodDate(String id) {
    // Goes through getInstance, like getPeriod and getOcc, so an instance is created when none was
    // loaded.
    for (XmtPeriodDate period : getInstance().getContexts().getPeriodDates()) {
      // Same first-match rule as getPeriod; null when no period date has that name.
      if (period.name != null && period.name.equals(id)) {
        return period;
      }
    }
    return null;
  }

  /**
   * Null until either the scan in isDimensional finds the xbrldi namespace or setDimensional
   * stores a value.
   */
  private Boolean dimensional;
}
