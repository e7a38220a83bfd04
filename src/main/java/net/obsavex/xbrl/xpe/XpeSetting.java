/*
 * Holds the settings of one XBRL report: identifier, reporting dates, defaults, named dates and
 * periods, string properties and business rules, read from and written to an XML settings document
 * in the settings namespace. loadSettings finds the document through the factory's storage, using
 * the guid when no settings URI is set, and copies the root attributes and known child elements
 * into fields and collections. save writes them back into that same document, or into a new one,
 * and hands the bytes to storage. The list and map fields are inner subclasses that raise the
 * shared modified flag on change, which tells callers a save is pending. calculateNamedDates
 * derives named date values from the report dates in up to ten passes, and custom calculations run
 * XPath through a query session that has extra function pluggers registered.
 */
package net.obsavex.xbrl.xpe;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.DateUnionElement;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.xff.XffFunctionPlugger;
import net.obsavex.xbrl.core.xfi.XfiFunctionPlugger;
import net.obsavex.xbrl.filing.DisclosureSystemType;
import net.obsavex.xbrl.xpe.rules.BusinessRule;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.InputSource;

import system.io.FastByteArrayOutputStream;
import system.io.IOHelper;
import system.qizx.api.Expression;
import system.qizx.api.Item;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.api.XQuerySession;
import system.qizx.api.XQuerySessionManager;
import system.qizx.api.util.time.Date;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;
import system.qizx.xquery.BasicStaticContext;
import system.qizx.xquery.XQItem;
import system.qizx.xquery.XQItemType;
import system.qizx.xquery.dt.SingleMoment;
import system.web.HttpUtility;
import system.xml.XmlUrlResolver;

public class XpeSetting {

  /**
   * If the report already holds a different, non-null setting object, the guid is copied from it,
   * so this instance resolves to the same stored settings URI.
   */
  public XpeSetting(XpeReport report) {
    this.report = report;
    if (this != this.report.getSetting() && this.report.getSetting() != null)
      guid = report.getSetting().getGuid();
  }

  public TaxonomySet getBaseTaxonomySet() {
    return baseTaxonomySet;
  }

  public void setBaseTaxonomySet(TaxonomySet baseTaxonomySet) {
    this.baseTaxonomySet = baseTaxonomySet;
  }

  /**
   * Namespace of the root element and of every child element this class reads or writes.
   */
  public static final String settings_NamespaceURI = "http://xbrl.obsavex.net/xpe/settings";

  /**
   * Sets the owning setting's modified flag before delegating each mutation. A call that changes
   * nothing, such as removing an absent object, still raises the flag, except for the two guarded
   * methods below.
   */
  private class SettingList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean add(E o) {
      setModified(true);
      return super.add(o);
    }

    @Override
    public void add(int index, E element) {
      setModified(true);
      super.add(index, element);
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
      setModified(true);
      return super.addAll(index, c);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
      // A null or empty collection returns false without touching the list or the flag, so null
      // never reaches ArrayList.addAll.
      if (c != null && c.size() > 0) {
        setModified(true);
        return super.addAll(c);
      }
      return false;
    }

    @Override
    public void clear() {
      // Clearing an already empty list leaves the flag alone.
      if (this.size() > 0) {
        setModified(true);
        super.clear();
      }
    }

    @Override
    public E remove(int index) {
      setModified(true);
      return super.remove(index);
    }

    @Override
    public boolean remove(Object o) {
      setModified(true);
      return super.remove(o);
    }

    @Override
    public E set(int index, E element) {
      setModified(true);
      return super.set(index, element);
    }
  }

  /**
   * Marks the owning setting modified only when the map content appears to change.
   */
  private class SettingMap<K, V> extends HashMap<K, V> {

    private static final long serialVersionUID = 1L;

    @Override
    public void clear() {
      if (size() > 0) {
        super.clear();
        setModified(true);
      }
    }

    @Override
    public V put(K key, V value) {
      // Values are compared by reference. An equal but distinct string counts as a change, while
      // putting null under an absent key is skipped, because get returns null either way, so no
      // entry is created.
      if (super.get(key) != value) {
        setModified(true);
        return super.put(key, value);
      }

      return value;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
      if (m != null && m.size() > 0)
        setModified(true);
      super.putAll(m);
    }

    @Override
    public V remove(Object key) {
      // The flag is raised only when a non-null value was actually removed.
      Object old = super.remove(key);
      if (old != null)
        setModified(true);
      return (V) old;
    }
  }

  /**
   * Kept after loading so that save rewrites the same document, which preserves any child elements
   * this class does not handle.
   */
  private XpeSettingDocument settingDocument;

  private XpeReport report;

  /**
   * Both lists are SettingLists, so adding, removing or replacing entries marks the settings
   * modified.
   */
  private List<XpeNamedDate> namedDates = new SettingList<XpeNamedDate>();
  private List<XpePeriod> namedPeriods = new SettingList<XpePeriod>();

  /**
   * A null name is ignored. The first date with a matching name is updated in place and the flag
   * is set here, because editing an element does not pass through the list; otherwise a new date
   * is appended and the list sets the flag.
   */
  public void setNameDateValue(String name, String value) {
    if (name == null)
      return;
    int size = namedDates.size();
    for (int i = 0; i < size; i++) {
      XpeNamedDate nd = namedDates.get(i);
      if (nd.getName().equals(name)) {
        nd.setValue(value);
        setModified(true);
        return;
      }
    }
    XpeNamedDate nd = new XpeNamedDate();
    nd.setName(name);
    nd.setValue(value);
    namedDates.add(nd);

  }

  /**
   * Returns the value of the first date with this name. An empty value and an unknown name both
   * give null.
   */
  public String getNamedDateValue(String name) {
    int size = namedDates.size();
    for (int i = 0; i < size; i++) {
      XpeNamedDate nd = namedDates.get(i);
      if (nd.getName().equals(name)) {
        String v = nd.getValue();
        return StringUtils.isEmpty(v) ? null : v;
      }
    }
    return null;
  }

  private List<BusinessRule> businessRules = new SettingList<BusinessRule>();
  private boolean modified;
  private TaxonomySet baseTaxonomySet;

  private XpeFactory getFactory() {
    return report.getFactory();
  }

  /**
   * Entries with a null name are skipped, and a null dateName matches nothing.
   */
  public XpeNamedDate getNamedDate(String dateName) {
    for (XpeNamedDate nd : namedDates) {
      if (nd.getName() != null && nd.getName().equals(dateName)) {
        return nd;
      }
    }
    return null;
  }

  public XpePeriod getNamedPeriod(String periodName) {
    for (XpePeriod pe : namedPeriods) {
      if (pe.getName() != null && pe.getName().equals(periodName))
        return pe;
    }
    return null;
  }

  /**
   * Returns the live list, so callers' edits go through SettingList and raise the modified flag.
   */
  public List<XpeNamedDate> getNamedDates() {
    return namedDates;
  }

  public List<XpePeriod> getNamedPeriods() {
    return namedPeriods;
  }

  /**
   * 计算命名时间
   * 
   * @param reCalc
   *          是否重新计算前面已经计算过的值。
   * @throws XpeException
   */
  void calculateNamedDates(boolean reCalc) throws XpeException {
    // With no report end date, the base is the last day of the current calendar year (year Y gives
    // "Y-12-31"). The start date likewise falls back to the first of January of year Y.
    String endDateStr = reportEndDate;
    if (StringUtils.isEmpty(endDateStr)) {
      int year = Calendar.getInstance().get(Calendar.YEAR);
      endDateStr = Integer.toString(year) + "-12-31";
    }
    String startDateStr = reportStartDate;
    if (StringUtils.isEmpty(startDateStr)) {
      int year = Calendar.getInstance().get(Calendar.YEAR);
      startDateStr = Integer.toString(year) + "-01-01";
    }
    // reCalc clears only values marked as calculated, so fixed values survive. Without it, any
    // date that already has a value is left unchanged below.
    if (reCalc) {
      for (XpeNamedDate nd : namedDates) {
        if (nd.isCalcValue())
          nd.setValue(null);
      }
    }
    boolean notReady = false;
    // Runs at least once, then repeats while some date waits on a referenced date, for at most ten
    // passes. For example, if A refers to B and B comes later in the list, pass one skips A and
    // fills B, and pass two fills A. Longer chains stay null.
    for (int i = 0; i == 0 || i < 10 && notReady; i++) {
      notReady = false;
      for (XpeNamedDate nd : namedDates) {
        if (nd.getValue() != null)
          continue;
        String endDateStr1 = endDateStr;
        // A referenced date replaces the report end date as the base. An unknown reference throws
        // XpeException out of the method, since this happens outside the try block.
        if (!StringUtils.isEmpty(nd.getRefDate())) {
          XpeNamedDate nd1 = getNamedDate(nd.getRefDate());
          if (nd1 == null) {
            throw new XpeException("命名时间未找到：" + nd.getRefDate());
          }
          endDateStr1 = nd1.getValue();
          if (StringUtils.isEmpty(endDateStr1)) {
            notReady = true;
            continue;
          }
        }

        Date value = null;
        try {
          // Any exception while parsing or computing is logged by the catch below, and the date is
          // then stored as null.
          Date endDate = Date.parseDate(endDateStr1);

          // For the year shifts, a base that is the last day of its month is rebuilt from
          // getLastDay() rather than getDay().
          boolean isLastDay = endDate.isLastDay();
          Date newDate = null;
          switch (nd.getCalcMethod()) {
            // Error produces no date, so the value becomes null.
            case Error:
              break;
            case Default:
              newDate = endDate;
              break;
            case MinusP1Y: // 上期 比如：2008年12月31日
              if (isLastDay)
                newDate = new Date(endDate.getYear() - 1, endDate.getMonth(), endDate.getLastDay());
              else
                newDate = new Date(endDate.getYear() - 1, endDate.getMonth(), endDate.getDay());
              break;
            // Gives the day before the base's getFirstDate().
            case MinusP1M1231:
              newDate = (Date) endDate.getFirstDate().add(DateUnionElement.MinusP1D);
              break;
            case MinusP1M0101:
              // Takes the day before the base's getFirstDate(), then applies getFirstDate() to
              // that result.
              newDate = ((Date) endDate.getFirstDate().add(DateUnionElement.MinusP1D)).getFirstDate();
              break;
            case P0Y0101:
              // Months are 1-based here, as the (12, 31) constructions below also show.
              newDate = new Date(endDate.getYear(), 1, 1);
              break; // 本年年初
            case P0Y0630:
              newDate = new Date(endDate.getYear(), 6, 30);
              break; // 本年中期（6月30日）
            case P0M01:
              newDate = new Date(endDate.getYear(), endDate.getMonth(), 1);
              break; // 本月初
            case P0M31:
              newDate = new Date(endDate.getYear(), endDate.getMonth(), endDate.getLastDay());
              break; // 本月末

            case PlusP1Y: // 下一年度
              if (isLastDay)
                newDate = new Date(endDate.getYear() + 1, endDate.getMonth(), endDate.getLastDay());
              else
                newDate = new Date(endDate.getYear() + 1, endDate.getMonth(), endDate.getDay());
              break;

            case MinusP2Y: { // 前两年
              if (isLastDay)
                newDate = new Date(endDate.getYear() - 2, endDate.getMonth(), endDate.getLastDay());
              else
                newDate = new Date(endDate.getYear() - 2, endDate.getMonth(), endDate.getDay());
              break;
            }
            case PlusP2Y: { // 下两年
              if (isLastDay)
                newDate = new Date(endDate.getYear() + 2, endDate.getMonth(), endDate.getLastDay());
              else
                newDate = new Date(endDate.getYear() + 2, endDate.getMonth(), endDate.getDay());
              break;
            }

            case P0Y1231: // 本年末
              newDate = new Date(endDate.getYear(), 12, 31); // 本年末
              break;
            case MinusP1Y0101: // 上年初
              newDate = new Date(endDate.getYear() - 1, 1, 1);
              break;
            // The only method that uses the report start date instead of the base or reference
            // date. For a month-end start, it takes getLastDate() of the first day of the same
            // month one year earlier.
            case MinusP1P0101: { // 上期初日
              Date start = Date.parseDate(startDateStr);
              if (start.isLastDay()) {
                // 如果开始日期是月底日期，则取上一年同月的最后一天
                newDate = new Date(start.getYear() - 1, start.getMonth(), 1).getLastDate();
              } else {
                newDate = new Date(start.getYear() - 1, start.getMonth(), start.getDay());
              }
              break;
            }
            // Gives the day before the base.
            case MinusP1D:
              newDate = (Date) endDate.add(DateUnionElement.MinusP1D);
              break;
            case MinusP1Y1231: // 上年末（2008-12-31）
              newDate = new Date(endDate.getYear() - 1, 12, 31);
              break;
            case MinusP1P1231: // 上期末 （2010-12-31）
              // For a month-end base, the date is built from the first of the same month a year
              // earlier, and getLastDate() of that is used.
              if (isLastDay) {
                newDate = new Date(endDate.getYear() - 1, endDate.getMonth(), 1).getLastDate();
              } else {
                newDate = new Date(endDate.getYear() - 1, endDate.getMonth(), endDate.getDay());
              }
              break;
            // An empty expression only prints a message, so the value stays null. Otherwise the
            // XPath runs with the base date as the context item, and the first result is used if
            // it is an XQItem. Expression errors are logged here, which also leaves null.
            case Custom: {
              if (StringUtils.isEmpty(nd.getCalcXPath())) {
                System.out.println("自定义计算方法，没有设置计算表达式："
                  + nd.getName());
                break;
              }
              try {
                Expression expression = createQuerySession().compileExpression(nd.getCalcXPath());

                expression.setCurrentItem(new SingleMoment(endDate, XQItemType.DATE));
                ItemSequence result = expression.evaluate();
                if (result.moveToNextItem()) {
                  Item currentItem = result.getCurrentItem();
                  if (currentItem instanceof XQItem) {
                    XQItem xi = (XQItem) currentItem;
                    newDate = xi.getDate();
                  }
                }
              }
              catch (Exception expressionError) {
                LogWatch.error(expressionError);
              }
              break;
            }
            default:
              // This XpeException is thrown inside the surrounding try, so the catch below logs it
              // and the date is set to null rather than propagated.
              throw new XpeException("未实行时间计算方法：" + nd.getCalcMethod());
          }
          if (newDate != null)
            value = newDate;
        }
        catch (Exception e) {
          LogWatch.error(e);
        }
        // A null result keeps the value null, so a later pass, if one runs, tries this date again.
        nd.setValue(value == null ? null : value.toString());
      }
    }
  }

  /**
   * Created lazily on the first session request and reused afterwards, with the current working
   * directory as its base URL.
   */
  private XQuerySessionManager sessionManager;

  /**
   * Each call returns a new session. When its context is a BasicStaticContext, the XFI and XFF
   * function pluggers are registered so that custom expressions can call those functions.
   */
  XQuerySession createQuerySession() {
    if (sessionManager == null) {
      try {
        sessionManager = new XQuerySessionManager(new File(".").getAbsoluteFile().toURL());
      }
      catch (MalformedURLException e1) {
        e1.printStackTrace();
      }
    }
    XQuerySession session = sessionManager.createSession();
    BasicStaticContext sc = session.getContext() instanceof BasicStaticContext
      ? (BasicStaticContext) session.getContext() : null;
    if (sc != null) {
      sc.getPredefinedModule().registerFunctionPlugger(XfiFunctionPlugger.Plugger);
      sc.getPredefinedModule().registerFunctionPlugger(XffFunctionPlugger.Plugger);
    }
    return session;
  }

  String guid;
  String customPrefix;
  String customNamespaceURI;
  DisclosureSystemType disclosureSystemType;
  String identifierValue;
  String identifierScheme;
  String reportStartDate;
  String reportEndDate;
  String defaultCurrency;
  String defaultLang;
  String settingUri;
  ContextElementType defaultContextElement;
  String separateMember;
  String separateAxis;
  String entryKey;
  private String dtsKey; // TaxonomySet实例中存放的Key
  private String templateGuid; // 模版Guid
  private String customEntryFile; // 非标准报告文件入口文件；如果为空，则使用instanceLocation的值。
  /**
   * Raw inner text of the unhandledRules element, kept as it was read and written back by save.
   */
  private String unhandledRules;

  public String getSeparateMember() {
    return separateMember;
  }

  public void setSeparateMember(String separateMember) {
    this.separateMember = separateMember;
  }

  public String getSeparateAxis() {
    return separateAxis;
  }

  public void setSeparateAxis(String separateAxis) {
    this.separateAxis = separateAxis;
  }

  /**
   * A SettingMap of named string values. It also serves as the fallback source for the identifier
   * and template guid getters.
   */
  private Map<String, String> properties = new SettingMap<String, String>();
  String standardEntryPath;
  /**
   * Stored as written in the document and resolved against the settings URI on read.
   */
  String instanceLocation;

  /**
   * Resolves instanceLocation against the settings URI and converts the result to a local path.
   */
  public String getInstanceLocation() throws URISyntaxException {
    return resolveInstanceLocation(getFactory());
  }

  public String getCustomEntryFile() {
    return customEntryFile;
  }

  /**
   * Marks modified when the value goes from empty to non-empty, or when a non-null value differs
   * from the current one. For example, null to "" is marked by the second test, while setting null
   * is never marked.
   */
  public void setCustomEntryFile(String value) {
    if ((StringUtils.isEmpty(customEntryFile) && !StringUtils.isEmpty(value))
        || (value != null && !value.equals(customEntryFile)))
      this.modified = true;
    this.customEntryFile = value;
  }

  public String getGuid() {
    return guid;
  }

  void setGuid(String guid) {
    this.guid = guid;
  }

  /**
   * Returns "" instead of null.
   */
  public String getDtsKey() {
    return dtsKey == null ? "" : dtsKey;
  }

  public void setDtsKey(String _key) {
    dtsKey = _key;
  }

  public void setIdentifierValue(String iv) {
    identifierValue = iv;
  }

  public void setIdentifierScheme(String is) {
    identifierScheme = is;
  }

  /**
   * When the field is empty, it falls back to the "identifierValue" property and caches the result
   * in the field, so a later save writes it as an attribute.
   */
  public String getIdentifierValue() {
    if (StringUtils.isEmpty(identifierValue)) {
      identifierValue = getProperties().get("identifierValue");
    }
    return identifierValue;
  }

  public String getIdentifierScheme() {
    if (StringUtils.isEmpty(identifierScheme)) {
      identifierScheme = getProperties().get("identifierScheme");
    }
    return identifierScheme;
  }

  /**
   * Falls back to the "reportTemplateGuid" property and caches it, just as the identifier getters
   * do.
   */
  public String getTemplateGuid() {
    if (StringUtils.isEmpty(templateGuid))
      templateGuid = getProperties().get("reportTemplateGuid");
    return templateGuid;
  }

  public void setTemplateGuid(String templateGuid) {
    // Compared by reference, so an equal but distinct string still sets the modified flag.
    if (this.templateGuid != templateGuid) {
      this.templateGuid = templateGuid;
      this.modified = true;
    }
  }

  /**
   * The settings URI comes from resolveSettingUri, so a relative instanceLocation is taken
   * relative to the settings document.
   */
  String resolveInstanceLocation(XpeFactory factory) throws URISyntaxException {
    XmlUrlResolver xmlUrlResolver = new XmlUrlResolver();
    return HttpUtility.toLocalPath(xmlUrlResolver.resolveUri(IOHelper.toURI(resolveSettingUri(factory)),
      instanceLocation).toString());
  }

  String resolveCustomEntryFile(XpeFactory factory) throws URISyntaxException {
    // A non-empty custom entry file is resolved the same way. Otherwise the instance location is
    // used.
    if (!StringUtils.isEmpty(customEntryFile)) {
      XmlUrlResolver xmlUrlResolver = new XmlUrlResolver();
      return HttpUtility.toLocalPath(xmlUrlResolver.resolveUri(IOHelper.toURI(resolveSettingUri(factory)),
        customEntryFile).toString());
    }
    return resolveInstanceLocation(factory);
  }

  public String getCustomNamespaceURI() {
    return customNamespaceURI;
  }

  public ContextElementType getDefaultContextElement() {
    // A null value is replaced by None and cached.
    if (defaultContextElement == null)
      defaultContextElement = ContextElementType.None;
    return defaultContextElement;
  }

  public String getDefaultLang() {
    // An empty value falls back to the factory environment's default, which is not cached, so it
    // follows later environment changes.
    if (StringUtils.isEmpty(defaultLang))
      return getFactory().getEnviroment().getDefaultLang();
    return defaultLang;
  }

  public String getCustomPrefix() {
    return customPrefix;
  }

  public void setCustomPrefix(String prefix) {
    customPrefix = prefix;
  }

  public void setCustomNamespaceURI(String nsURI) {
    customNamespaceURI = nsURI;
  }

  public void setInstanceLocation(String instance) {
    instanceLocation = instance;
  }

  public String getDefaultCurrency() {
    // Same fallback as getDefaultLang, using the environment's default currency.
    if (StringUtils.isEmpty(defaultCurrency))
      return getFactory().getEnviroment().getDefaultCurrency();
    return defaultCurrency;
  }

  public String getStandardEntryPath() {
    return standardEntryPath;
  }

  public String getEntryKey() {
    return entryKey;
  }

  public void setEntryKey(String entryKey) {
    this.entryKey = entryKey;
  }

  void loadSettings(XpeFactory factory) throws IOException, XpeException {
    // Parsing adds to SettingLists and the SettingMap, which would raise the flag. The previous
    // flag value is restored in finally, even when parsing throws.
    boolean hasModify = isModified();
    try {
      parseSettingDocument(factory);
    }
    finally {
      setModified(hasModify);
    }
  }

  /**
   * Qualified names compared with the children of the root element when parsing, and looked up
   * again when saving.
   */
  private static final QName ASPECTS = IQName.get(settings_NamespaceURI, "aspects");
  private static final QName DATE = IQName.get(settings_NamespaceURI, "date");
  private static final QName PERIOD = IQName.get(settings_NamespaceURI, "period");
  private static final QName PROPERTIES = IQName.get(settings_NamespaceURI, "properties");
  private static final QName PROPERTY = IQName.get(settings_NamespaceURI, "property");
  private static final QName BUSINESS_RULES = IQName.get(settings_NamespaceURI, "businessRules");
  private static final QName RULE = IQName.get(settings_NamespaceURI, "rule");
  private static final QName UNHANDLED_RULES = IQName.get(settings_NamespaceURI, "unhandledRules");

  private void parseSettingDocument(XpeFactory factory) throws IOException, XpeException {
    // An empty settings URI returns without reading anything and leaves the fields as they were.
    String uri = resolveSettingUri(factory);
    if (StringUtils.isEmpty(uri))
      return;
    InputSource source = factory.getStorage().resolve(report, uri);

    settingDocument = new XpeSettingDocument();
    settingDocument.setBaseURI(uri);
    try {
      settingDocument.load(source);
    }
    catch (XMLStreamException e) {
      // Only the message of the XMLStreamException is carried into the IOException.
      throw new IOException(e.getMessage());
    }

    XdmElement docE = settingDocument.getDocumentElement();
    // Each listed root attribute overwrites its field, including values that were set before
    // loading.
    guid = docE.getAttributeValue("guid");
    identifierValue = docE.getAttributeValue("identifierValue");
    identifierScheme = docE.getAttributeValue("identifierScheme");
    reportStartDate = docE.getAttributeValue("reportStartDate");
    reportEndDate = docE.getAttributeValue("reportEndDate");
    defaultCurrency = docE.getAttributeValue("defaultCurrency");
    defaultLang = docE.getAttributeValue("defaultLang");
    disclosureSystemType = DisclosureSystemType.tryParse(docE.getAttributeValue("disclosureSytemType"));
    customPrefix = docE.getAttributeValue("customPrefix");
    customNamespaceURI = docE.getAttributeValue("customNamespaceURI");
    instanceLocation = docE.getAttributeValue("instanceLocation");
    standardEntryPath = docE.getAttributeValue("standardEntryPath");
    defaultContextElement = ContextElementType.parse(docE.getAttributeValue("defaultContextElement"));
    entryKey = docE.getAttributeValue("entryKey");
    dtsKey = docE.getAttributeValue("dtsKey");
    templateGuid = docE.getAttributeValue("templateGuid");
    customEntryFile = docE.getAttributeValue("customEntryFile");

    // Only direct children with these names are read, and their entries are appended to the
    // current lists and map. Other children are ignored here but stay in settingDocument.
    for (XdmElement e : docE.elements()) {
      if (ASPECTS.equals(e.getNodeName())) {
        for (XdmElement e0 : e.elements()) {
          if (DATE.equals(e0.getNodeName())) {
            namedDates.add(new XpeNamedDate(e0));
          }
          else if (PERIOD.equals(e0.getNodeName())) {
            namedPeriods.add(new XpePeriod(e0));
          }
        }
      }
      else if (PROPERTIES.equals(e.getNodeName())) {
        for (XdmElement e0 : e.elements()) {
          if (PROPERTY.equals(e0.getNodeName())) {
            String key = e0.getAttributeValue("name");
            String vildae = e0.getAttributeValue("value");
            getProperties().put(key, vildae);
          }
        }
      }
      else if (BUSINESS_RULES.equals(e.getNodeName())) {
        for (XdmElement e0 : e.elements()) {
          if (RULE.equals(e0.getNodeName())) {
            // Rules for which fromSetting returns null are dropped.
            BusinessRule rule = BusinessRule.fromSetting(e0);
            if (rule != null) {
              getBusinessRules().add(rule);
            }
          }
        }
      }
      else if (UNHANDLED_RULES.equals(e.getNodeName())) {
        unhandledRules = e.getInnerText();
      }
    }
  }

  private String resolveSettingUri(XpeFactory factory) {
    // Looked up from storage by guid only while empty. Once cached, a later guid change does not
    // alter the URI.
    if (StringUtils.isEmpty(settingUri)) {
      settingUri = factory.getStorage().getSettingUri(guid);
    }
    return settingUri;
  }

  public void save() throws IOException {
    // Serializes to memory and stores the bytes under settingUri, which save(out) has just
    // resolved. The flag is cleared only after storage returns, so a failed store leaves it set.
    FastByteArrayOutputStream out = new FastByteArrayOutputStream();
    save(out);
    getFactory().getStorage().save(report, settingUri, out.getInputStream());
    setModified(false);
  }

  public String getReportEndDate() {
    return reportEndDate;
  }

  public String getReportStartDate() {
    return reportStartDate;
  }

  public void setReportStartDate(String reportStartDate) {
    this.reportStartDate = reportStartDate;
  }

  public void setReportEndDate(String reportEndDate) {
    this.reportEndDate = reportEndDate;
  }

  public void save(FastByteArrayOutputStream out) throws IOException {
    settingUri = resolveSettingUri(getFactory());

    XdmElement docE;
    // Reuses the loaded document, or builds a new root "xpe:report" that declares the settings and
    // XML Schema instance namespaces.
    if (settingDocument == null) {
      settingDocument = new XpeSettingDocument();
      settingDocument.setBaseURI(settingUri);
      docE = settingDocument.createElement("xpe:report", settings_NamespaceURI);
      docE.setAttribute("xmlns:xpe", settings_NamespaceURI);
      docE.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
      settingDocument.appendChild(docE);
    }
    else {
      docE = settingDocument.getDocumentElement();
    }

    docE.setAttribute("guid", guid);
    docE.setAttribute("identifierValue", identifierValue);
    docE.setAttribute("identifierScheme", identifierScheme);
    docE.setAttribute("reportStartDate", reportStartDate);
    docE.setAttribute("reportEndDate", reportEndDate);
    docE.setAttribute("disclosureSytemType", disclosureSystemType != null ? disclosureSystemType.toString() : "");

    docE.setAttribute("customPrefix", customPrefix);
    docE.setAttribute("customNamespaceURI", customNamespaceURI);
    docE.setAttribute("instanceLocation", instanceLocation);
    docE.setAttribute("standardEntryPath", standardEntryPath);
    docE.setAttribute("defaultContextElement", defaultContextElement == null ? "" : defaultContextElement.toString());
    docE.setAttribute("defaultCurrency", defaultCurrency);
    docE.setAttribute("defaultLang", defaultLang);
    // These three attributes are written only when non-empty. In a reused document, an attribute
    // read earlier therefore stays when the field is empty.
    if (!StringUtils.isEmpty(customEntryFile)) {
      docE.setAttribute("customEntryFile", customEntryFile);
    }
    if (!StringUtils.isEmpty(entryKey)) {
      docE.setAttribute("entryKey", entryKey);
    }
    if (!StringUtils.isEmpty(templateGuid)) {
      docE.setAttribute("templateGuid", templateGuid);
    }

    // The aspects element always exists after saving: it is created if missing, otherwise emptied,
    // and then refilled with every named date and each non-temporary period.
    XdmElement appendE = docE.element(ASPECTS);
    if (appendE == null) {
      appendE = settingDocument.createElement("xpe:aspects", settings_NamespaceURI);
      docE.appendChild(appendE);
    }
    else {
      appendE.removeAll();
    }

    for (XpeNamedDate nd : getNamedDates()) {
      XdmElement e = settingDocument.createElement("xpe:date", settings_NamespaceURI);
      appendE.appendChild(e);
      nd.applyTo(e);
    }
    for (XpePeriod nd : getNamedPeriods()) {
      if (!nd.isTemporary()) {
        XdmElement e = settingDocument.createElement("xpe:period", settings_NamespaceURI);
        appendE.appendChild(e);
        nd.applyTo(e);
      }
    }

    // Properties are rewritten in full, with null keys or values written as empty strings. An
    // empty map removes the element.
    if (getProperties().size() > 0) {
      appendE = docE.element(PROPERTIES);
      if (appendE == null) {
        appendE = settingDocument.createElement("xpe:properties", settings_NamespaceURI);
        docE.appendChild(appendE);
      }
      else {
        appendE.removeAll();
      }

      for (Map.Entry<String, String> item : getProperties().entrySet()) {
        XdmElement e = settingDocument.createElement("xpe:property", settings_NamespaceURI);
        e.setAttribute("name", item.getKey() == null ? "" : item.getKey());
        e.setAttribute("value", item.getValue() == null ? "" : item.getValue());
        appendE.appendChild(e);
      }
    }
    else {
      XdmElement e = docE.element(PROPERTIES);
      if (e != null) {
        docE.removeChild(e);
      }
    }

    // Business rules are rebuilt from toSetting, and the element is dropped when there are no
    // rules.
    if (getBusinessRules().size() > 0) {
      appendE = docE.element(BUSINESS_RULES);
      if (appendE == null) {
        appendE = settingDocument.createElement("xpe:businessRules", settings_NamespaceURI);
        docE.appendChild(appendE);
      }
      else {
        appendE.removeAll();
      }

      for (BusinessRule item : getBusinessRules()) {
        XdmElement e = settingDocument.createElement("xpe:rule", settings_NamespaceURI);
        appendE.appendChild(item.toSetting(e));
      }
    }
    else {
      XdmElement e = docE.element(BUSINESS_RULES);
      if (e != null) {
        docE.removeChild(e);
      }
    }

    // Updates or creates the unhandledRules element, and removes it when the text is empty.
    if (!StringUtils.isEmpty(unhandledRules)) {
      appendE = docE.element(UNHANDLED_RULES);
      if (appendE != null) {
        appendE.setInnerText(unhandledRules);
      }
      else {
        appendE = settingDocument.createElement("xpe:unhandledRules", settings_NamespaceURI);
        appendE.setInnerText(unhandledRules);
        docE.appendChild(appendE);
      }
    }
    else {
      XdmElement e = docE.element(UNHANDLED_RULES);
      if (e != null) {
        docE.removeChild(e);
      }
    }
    settingDocument.save(out);
  }

  public boolean isModified() {
    return modified;
  }

  public void setModified(boolean modified) {
    this.modified = modified;
  }

  void addBusinessRules(List<BusinessRule> ruleList) {
    // Null or empty input is ignored. Otherwise the SettingList marks the settings modified.
    if (ruleList != null && ruleList.size() > 0)
      businessRules.addAll(ruleList);
  }

  /**
   * Returns the live list, so additions and removals raise the modified flag.
   */
  List<BusinessRule> getBusinessRules() {
    return businessRules;
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  public String getUnhandledRules() {
    return unhandledRules;
  }

  public void setUnhandledRules(String value) {
    // Always marks modified, even when the value is unchanged.
    this.unhandledRules = value;
    this.modified = true;
  }
}
