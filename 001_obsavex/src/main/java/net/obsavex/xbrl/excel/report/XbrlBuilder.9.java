package net.obsavex.xbrl.excel.report;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.obsavex.xbrl.api.UnitsRegistryPlugin;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlElement;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.formula.AssertionSet;
import net.obsavex.xbrl.core.messages.CalcDetail;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.XlRangeContext;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.ComplexRule;
import net.obsavex.xbrl.excel.template.mapping.ForEach;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.ITuple;
import net.obsavex.xbrl.excel.template.mapping.MapItem;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.MapTuple;
import net.obsavex.xbrl.excel.template.mapping.MapType;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.template.mapping.XbrlUsage;
import net.obsavex.xbrl.excel.utils.MergedRange;
import net.obsavex.xbrl.excel.utils.RangeUtils;
import net.obsavex.xbrl.excel.utils.StrUtils;
import net.obsavex.xbrl.io.XbrlStorage;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.slf4j.Logger;
import org.xbrl.word.common.ServerContext;
import system.qizx.api.QName;
import system.qizx.xdm.XQName;
import system.xml.schema.XmlSchema;

public class XbrlBuilder extends BaseBuilder implements IBuilder, IXbrlBuilder {

  private XbrlInstance instance; // 内存模型
  private XbrlInstance instance2; // 原生模型供生成Xbrl实例

  boolean dirty2;
  ServerContext serverContext;

  private WorkbookMapping mapping;
  private TaxonomySet taxonomySet;
  private Map<QName, List<Fact>> factsByName; // 已经导入的Facts，用于判断是否重复
  String currentName;
  QName currencyQName;
  String defaultCurrency = "CNY";
  Collection<String> pendingNames;

  private ReportSetting reportSetting; // 用于记忆当前报表的命名空间相关信息

  private XbrlAttributeBuilder attributeBuilder = new XbrlAttributeBuilder(
      formulaEvaluator);

  XmtTemplate template;
  private boolean singleSheet;

  int factCount;

  private static final Logger log;
  String savedPath;
  private UnitsRegistryPlugin unitsPlugin;

  private HashSet<String> processedSheets = new HashSet<String>();
  private XbrlStorage storage;

  protected HashSet<Fact> __inapplicableFacts = new HashSet<>();

  class RangeLocator {
    Range range;
    Sheet sheet;
    XlRange xlRange;
    int rowSpan;
    int colSpan;
    MapTuple tuple;
    ForEach forEach;
    WorkbookMapping mapping;
    List<Fact> facts;
    XlRangeContext rangeContext;
    Range currentRange;
    int step;

    private Range cellAt(int ri, int ci) {
      Row row = sheet.getRow(ri);
      if (row != null) {
        Cell cell = row.getCell(ci);
        if (cell != null) {
          return RangeUtils.create(cell);
        }
      }
      return null;
    }

    private boolean isGridLayout() {
      if (rowSpan > 1) {
        if (colSpan > 1)
          return true;
        return false;
      } else
        return true;
    }

    /**
     * Offsets r and c are relative to the top-left cell of xlRange; the result is null when the
     * target row or cell does not exist in the sheet.
     */
    Range getOffsetRange(int r, int c) {
      r = xlRange.getRowIndex() + r;
      c = xlRange.getColIndex() + c;

      if (!isGridLayout()) {
        // Horizontal layout (more than one row and more than one column per record is grid;
        // anything else is not): each step moves right by colSpan columns. Note isGridLayout
        // returns true when rowSpan <= 1, so a single-row mapping advances downward by rowSpan per
        // step.
        c += step * colSpan;
      } else {
        r += step * rowSpan;
      }

      return cellAt(r, c);
    }

  }

  private class BuilderHandlerContext extends HandlerContext {
    public void sendMessage(XbrlMessage msg) {
      XbrlBuilder.this.sendMessage(msg);
    };
  }

  /**
   * Reads one tuple fact per column, starting at column and moving right until the mapping's last
   * index or until maxRowSpan records have been read (maxRowSpan <= 0 means no limit).
   */
  private void fillTupleFacts(int r1, int column, Sheet sheet,
      MapTuple tuple, WorkbookMapping mapping, XbrlElement p,
      int maxRowSpan) {
    if (tuple == null || StringUtils.isEmpty(tuple.getConcept())) {
      logDebug("tuple映射为空：" + tuple);
      return;
    }

    int colSpan = 1;
    int loop = 0;

    Fact fact;

    // 扩展dts
    XQName tn = mapping.tryNamespaceURI(tuple.getConcept());

    // 获取元素子相对区域
    XlRangeContext context = new XlRangeContext();
    Range range2 = getRange(sheet, tuple.getName());
    if (range2 == null)
      return;
    context.currRange = XlRange.create(range2);
    context.setRowMode(false);

    tuple.computeXY(this, context);

    int rowspan = 1;
    for (;;) {
      loop++;
      // rowspan counts records produced so far, starting at 1, so with maxRowSpan = 3 the loop
      // emits at most three tuples.
      if (maxRowSpan > 0 && rowspan > maxRowSpan) {
        break;
      }

      if (column >= context.getLastIndex(tuple)) {
        break;
      }

      // A new fact is created for every column, even when it ends up empty; only facts with inner
      // text are attached to p.
      fact = instance.createFact(tn);
      colSpan = 1;
      for (IMapInfo element : tuple.getChildren()) {
        XlRange xr = context.getXlRange(element);
        if (xr == null)
          continue;

        switch (element.getMapType()) {
        case Item:
          Row row = sheet.getRow(xr.getRowIndex());

          if (row != null) {
            Cell cell = row.getCell(column);
            if (cell != null) {
              Range cell2 = RangeUtils.create(cell);
              if (cell2 == null) {
                continue;
              }

              Range ma = cell2.getMergeArea();
              if (ma != null) {
                if (ma instanceof MergedRange) {
                  MergedRange mr = (MergedRange) ma;
                  // The widest merged cell among the item children decides how many columns this
                  // record spans, e.g. a value merged over 2 columns makes the next record start
                  // two columns later.
                  if (colSpan < mr.getColumnCount()) {
                    colSpan = mr.getColumnCount();
                  }
                }
              }

              mapItem(cell2, (MapItem) element, mapping, fact);
            }
          }
          break;
        default:
          break;
        }
      }

      // Child tuples run after all items so they receive the colSpan measured for this record.
      for (IMapInfo element : tuple.getChildren()) {
        switch (element.getMapType()) {
        case Tuple:
          MapTuple t2 = (MapTuple) element;
          this.mapTuple(r1, sheet, t2, mapping, fact, colSpan);
          break;
        default:
          break;
        }
      }

      if (!StringUtils.isEmpty(fact.getInnerText())) {
        // The fact is appended before the duplicate check, so the check runs with the fact already
        // placed under p; duplicates are then removed again.
        p.appendChild(fact);
        if (isDuplicateFact(fact)) {
          p.removeChild(fact);
        } else {
          XbrlHelper.optimizeTuple(fact);
          markModified();
        }
      }

      if (colSpan > 1) {
        column += colSpan;
      } else {
        column++;
      }
      rowspan++;
    }
  }

  /**
   * Compares only against facts already registered under the same node name; an empty or absent
   * list means no duplicate.
   */
  private boolean isDuplicateFact(Fact f0) {
    List<Fact> list = factsByName.get(f0.getNodeName());
    if (list == null || list.size() == 0)
      return false;

    for (Fact f : list) {
      if (f0.isDuplicate(f)) {
        return true;
      }
    }

    return false;
  }

  String getSavedPath() {
    return savedPath;
  }

  /**
   * Returns false without writing when path is empty. Missing directories are created, an empty
   * name defaults to instance.xbrl, and instance2, not instance, is what gets written.
   */
  boolean saveInstance(String path, String name) throws IOException {
    if (StringUtils.isEmpty(path)) {
      return false;
    }

    File f = new File(path);
    if (!f.exists()) {
      f.mkdirs();
    }

    if (StringUtils.isEmpty(name)) {
      name = "instance.xbrl";
    }

    savedPath = path + File.separator + name;
    instance2.getOwnerDocument().save(savedPath);

    return true;
  }

  // 记录各tuple映射所在的行号
  public List<IMapInfo> sortMappingAsc(Sheet sheet, // 要排序映射元素所在表
      List<IMapInfo> items) {
    List<IMapInfo> list = new ArrayList<IMapInfo>();
    Map<IMapInfo, Integer> map = new HashMap<IMapInfo, Integer>();
    for (IMapInfo m : items) {
      String address = m.getName();

      Range range = null;
      try {
        range = getRange(sheet, address);
      } catch (Exception e) {
        // 映射名称无法解析为区域时忽略
      }

      if (range == null) {
        continue;
      }

      switch (m.getMapType()) {
      case Tuple:
        MapTuple tuple;
        if (m instanceof MapTuple) {
          tuple = (MapTuple) m;
        } else {
          tuple = null;
        }

        if (tuple != null) {
          map.put(m, range.getRowIndex());
        }
        break;
      default:
        break;
      }
    }

    return list;
  }

  /**
   * Matches text to one of the concept's enum values of the form code|name, in order: same code
   * before '|', or the whole text equal to the name; then same trimmed name; then name contained
   * in text, or text falling in a range such as ≥10%. When nothing matches the original text is
   * returned.
   */
  public static String transferToEnumValue(String text,
      XbrlConcept concept) {
    String newMember = text;
    if (concept.getEnumValues() != null && StringUtils.isNotEmpty(text)) {
      // 1.扫描'|'两边完全匹配
      for (String v : concept.getEnumValues()) {
        String[] arr1 = StringUtils.split(v, '|');

        String[] arr2 = StringUtils.split(text, '|');
        // split drops empty tokens, so a value or text that is only separators produces an empty
        // array here.
        if (StringUtils.equals(arr1[0], arr2[0])) {
          newMember = v;
          return newMember;
        }

        if (arr1.length == 2) {
          if (StringUtils.equals(arr1[1], text)) {
            newMember = v;
            return newMember;
          }
        }

      }

      // 2.扫描名称模式
      for (String v : concept.getEnumValues()) {
        String v2 = text;
        if (text.contains("|")) { // eg: x|y
          // For text like "x|y" only the part after the first '|' is compared.
          v2 = text.split("\\|")[1].trim();
        }

        if (v.contains("|")) {
          if (v2.equals(v.split("\\|")[1].trim())) {
            newMember = v;
            return newMember;
          }
        }
      }

      // 3.扫描'|'后的名称包含及范围模式
      for (String v : concept.getEnumValues()) {
        if (!v.contains("|")) {
          // The first enum value without '|' ends the whole search and returns the text unchanged,
          // even if later values could match.
          log.info("分类标准枚举值定义中没有'|',name" + concept.getQName());
          return text;
        }

        String valueName = v.split("\\|")[1];
        if (text.contains(valueName)) {
          return v;
        }

        // 未找到, 则扫描范围模式(含%)
        if (valueName.contains("≥") || valueName.contains(">")
            || valueName.contains("≤") || valueName.contains("<")) {
          if (valueName.contains("%")) {
            // For percentage ranges the text must be a plain number; "15" becomes 0.15 before the
            // range test, and non-numeric text throws NumberFormatException.
            double percent = Double.valueOf(text) * 0.01;
            if (StrUtils.isInRange(percent, valueName)) {
              return v;
            }
          } else if (StrUtils.isInRange(text, valueName)) {
            return v;
          }

        }
      }
    }

    // 4.都未命中, 则返回原值
    return newMember;
  }

  /**
   * Moves the child item whose concept local name equals the local part of the primary concept
   * (prefix:name) to index 0 by swapping; the item previously first takes its old place.
   */
  private void moveKeyToFront(MapTuple t) {
    if (t.getPrimaryConcept() == null) {
      return;
    }
    String primaryConcept = t.getPrimaryConcept();
    for (int i = 0; i < t.getChildren().size(); i++) {
      IMapInfo child = t.getChildren().get(i);
      if (child.getMapType() == MapType.Item) {
        MapItem mapItem = (MapItem) child;
        QName conceptName = taxonomySet
            .getConcept(mapItem.getConcept()).getQName();
        // primaryConcept must contain ':', otherwise index 1 does not exist and this throws.
        String primaryName = primaryConcept.split(":")[1];
        if (primaryName.equals(conceptName.getLocalPart())) {
          if (i == 0) {
            return;
          } else {
            Collections.swap(t.getChildren(), i, 0);
            return;
          }
        }
      }
      // i never equals the size inside the loop, so this message is not reached.
      if (i == t.getChildren().size()) {
        log.info("未找到主键元素,请先改tupleName:" + t.getName());
      }
    }
  }

  public UnitsRegistryPlugin getUnitsPlugin() {
    return unitsPlugin;
  }

  public void setUnitsPlugin(UnitsRegistryPlugin unitsPlugin) {
    this.unitsPlugin = unitsPlugin;
  }

  /**
   * Declares each namespace prefix on instance2 once; processedSheets is used here as the set of
   * namespace URIs already handled.
   */
  private void registerNamespace(String nsUri) {
    if (!processedSheets.contains(nsUri)) {
      XmlSchema[] schemas = taxonomySet.getSchemas(nsUri);
      if (schemas != null) {
        for (XmlSchema x : schemas) {
          String prefix = x.getPrefixOfNamespace(nsUri);
          if (!StringUtils.isEmpty(nsUri)) {
            instance2.setAttribute("xmlns:" + prefix, nsUri);
          }
        }
      }

      processedSheets.add(nsUri);
    }
  }

  private void setFactAttributes(Fact fact, Range cell,
      IMapInfo mapping) {
    if (cell == null && fact == null) {
      return;
    }

    if (cell != null) {
      String id = "";
      // In single-sheet mode the address id is built with "_" as separator.
      if (!singleSheet) {
        id = net.obsavex.xbrl.excel.utils.ExcelUtils.GetAddressID(cell);
      } else {
        id = net.obsavex.xbrl.excel.utils.ExcelUtils.GetAddressID(cell,
            "_");
      }

      fact.setAttribute("id", "http://www.vendor.example", id);
    }
    if (mapping != null) {
      fact.setAttribute("tag", "http://www.vendor.example", mapping.getName());
    }
  }

  /**
   * Consumes the pending attributes for this item type from attributeBuilder. Each attribute name
   * is looked up in reportSetting to get a prefix key, and that key to get the namespace URI; the
   * prefix is declared on instance only when it is not yet bound there.
   */
  private boolean applyAttributes(Fact fact, MapItemType type) {
    boolean updated = false;
    Map<String, String> map = attributeBuilder.removeAttribute(type);
    if (map != null) {
      for (String name : map.keySet()) {
        String value = map.get(name);
        String key = (String) reportSetting.getParameter(name);
        String uri = null;
        if (key != null) {
          uri = (String) reportSetting.getParameter(key);
        }

        if (instance != null && uri != null
            && StringUtils.isEmpty(instance.getPrefixOfNamespace(uri))) {
          instance.setAttribute("xmlns:" + key, uri);
        }

        fact.setAttribute(name, uri, value);
        updated = true;
      }
    }

    return updated;
  }

  // ============================implement IXbrlBuilder
  // -------------------------- getters
  @Override
  public XmtTemplate getActiveTemplate() {
    return this.template;
  }
  
  @Override
  public Map<QName, List<Fact>> getAllFacts() {
    return factsByName;
  }

  @Override
  public WorkbookMapping getMapping() {
    return mapping;
  }

  // ================implement Xbrl builder
  @Override
  public XbrlStorage getStorage() {
    // Created lazily on first request, so callers always get a non-null storage.
    if (this.storage == null) {
      this.storage = XbrlStorage.createStorage(0,
          "http://zip.local/");
    }

    return this.storage;
  }

  void setStorage(XbrlStorage storage) {
    this.storage = storage;
  }

  @Override
  public Set<Fact> getInapplicableFacts() {
    return __inapplicableFacts;
  }

  @Override
  public TupleKey getTupleKey(ITuple tuple) {
    return null;
  }

  @Override
  public void sendMessage(XbrlMessage msg) {
    sendMessage(msg, true);
  }

  /**
   * Only messages at Note level or above are recorded. Formula messages take their level from the
   * matching complex rule or from a GLOBAL_* prefix of the rule id; other messages are only
   * downgraded from Prohibit or Critical to Warning.
   */
  @Override
  public void sendMessage(XbrlMessage msg, boolean changeLevelFirst) {
    if (validateResult == null) {
      validateResult = new ValidateResult();
    }

    if (msg.getLevel().intValue() >= MsgLevel.Note.intValue()) {
      String id = msg.getId();
      String ruleItemId = null; // 信息项规则项对应映射树规则

      // 公式验证消息
      if ("90000".equals(id) || "90002".equals(id)
          || "Formula".equals(msg.getCatalog())) {
        String ruleId = msg.getTag() instanceof String
            ? (String) msg.getTag()
            : null;
        if (!StringUtils.isEmpty(ruleId)) {
          // 判断断言集
          String t2 = this.getAssertionId(ruleId);
          if (!StringUtils.isEmpty(t2)) {
            validateResult.addErrorRule(t2, msg);
          }

          // 通过complexRule模式配置而来
          ComplexRule rule = findComplexRule(ruleId);
          if (rule != null) {
            if (!StringUtils.isEmpty(rule.getRuleItem())) {
              validateResult.addErrorRule(rule.getRuleItem(), msg);
            }

            MsgLevel msgLevel = rule.getMsgLevel();
            // When changeLevelFirst is set and the data has changed, Prohibit and Critical results
            // are reported as Warning instead of the rule's level.
            if (changeLevelFirst && changed) {
              switch (msg.getLevel()) {
              case Prohibit:
              case Critical:
                msgLevel = MsgLevel.Warning; // 关键错误也视为警告
                break;
              }
            }

            // 降级处理
            msg.setLevel(msgLevel);

            // 映射树规则项
            MapItemType t1 = (rule
                .getParent() instanceof MapItemType)
                    ? (MapItemType) rule.getParent()
                    : null;
            if (t1 != null) {
              ruleItemId = t1.getName();
            }
          } else {
            if (ruleId.startsWith("GLOBAL_ERROR")) {
              msg.setLevel(MsgLevel.Error);
            } else if (ruleId.startsWith("GLOBAL_WARN")) {
              msg.setLevel(MsgLevel.Warning);
            } else if (ruleId.startsWith("GLOBAL_NOTE")) {
              msg.setLevel(MsgLevel.Note);
            } else if (ruleId.startsWith("GLOBAL_INFO")) {
              msg.setLevel(MsgLevel.Info);
            } else if (ruleId.startsWith("GLOBAL_FATAL")) {
              msg.setLevel(MsgLevel.Fatal);
            } else {
              // A rule id with no complex rule and no known prefix is reported as a Warning.
              msg.setLevel(MsgLevel.Warning);
            }
          }
        } else {
          if (changeLevelFirst && changed) {
            msg.setLevel(MsgLevel.Warning);
          }

          // 针对计算而来的验证消息, 按断言ID前缀设置级别
          CalcDetail detail = msg.getTag() instanceof CalcDetail
              ? (CalcDetail) msg.getTag()
              : null;
          if (detail != null
              && !StringUtils.isEmpty(detail.getAssertionId())) {
            String assertionId = detail.getAssertionId();
            if (assertionId.startsWith("GLOBAL_ERROR")) {
              msg.setLevel(MsgLevel.Error);
            } else if (assertionId.startsWith("GLOBAL_WARN")) {
              msg.setLevel(MsgLevel.Warning);
            } else if (assertionId.startsWith("GLOBAL_NOTE")) {
              msg.setLevel(MsgLevel.Note);
            } else if (assertionId.startsWith("GLOBAL_INFO")) {
              msg.setLevel(MsgLevel.Info);
            } else if (assertionId.startsWith("GLOBAL_FATAL")) {
              msg.setLevel(MsgLevel.Fatal);
            }
          }
        }
      } else {
        // REPORT catalog messages keep their level even after changes.
        if (changeLevelFirst && changed
            && !"REPORT".equals(msg.getCatalog())) {
          switch (msg.getLevel()) {
          case Prohibit:
          case Critical:
            msg.setLevel(MsgLevel.Warning);
            break;
          default:
            break;
          }
        }
      }

      if (validateResult != null) {
        validateResult.addError(msg, ruleItemId);
      }
    }
  }

  /**
   * Returns an id only when exactly one assertion set matches. With several matches the ids are
   * joined but the result is discarded and null is returned. Any failure also yields null.
   */
  private String getAssertionId(String id) {
    if (formulaProcessContext == null)
      return null;

    try {
      AssertionSet[] all = formulaProcessContext.formula()
          .getAssertionSets(id);
      if (all == null)
        return null;

      if (all.length == 1) {
        AssertionSet s = all[0];
        return s.getId();
      }

      // 忽略多于1个断言集
      if (all.length > 1) {
        StringBuilder ids = new StringBuilder();
        for (AssertionSet s : all) {
          String t2 = s.getId();
          if (!StringUtils.isEmpty(t2)) {
            if (ids.length() > 0) {
              ids.append("|");
            }

            ids.append(t2);
          }
        }

        return null;
      }

    } catch (Throwable e) {
      // 未知异常
    }

    return null;
  }

  private ProcessContext formulaProcessContext;
  private Map<String, ComplexRule> complexRules;
  private HashSet<MapItemType> cachedRuleItems = new HashSet<MapItemType>();

  /**
   * The rule index is built once, on the first lookup, from all MapItem mappings; each rule's
   * parent is set to its item so sendMessage can find the rule item name. Later changes to mapping
   * are not reflected, and a later rule with the same id replaces an earlier one.
   */
  private ComplexRule findComplexRule(String id) {
    if (complexRules == null) {
      complexRules = new HashMap<String, ComplexRule>();
      if (mapping != null) {
        for (IMapInfo info : mapping.getAllMapping().values()) {
          if (!(info instanceof MapItem))
            continue;

          MapItem it = (MapItem) info;
          if (it == null || it.getComplexRules() == null)
            continue;

          for (ComplexRule rule : it.getComplexRules()) {
            String id2 = rule.getId();
            if (!StringUtils.isEmpty(id2)) {
              rule.setParent(it);
              complexRules.put(id2, rule);
            }
          }
        }
      }
    }

    return complexRules.get(id);
  }

  boolean changed;
  ValidateResult validateResult;

  // ------------------getter setter
  @Override
  public void setTaxonomySet(TaxonomySet dts) {
    taxonomySet = dts;
    _dts = dts;
  }

  @Override
  public XbrlUsage getXbrlUsage() {
    return null;
  }

  @Override
  public TaxonomySet getTaxonomySet() {
    // _dts takes precedence; setTaxonomySet keeps both fields equal.
    return _dts != null ? _dts : taxonomySet;
  }

  protected void cacheRuleItem(MapItemType x) {
    if (x != null && x.getComplexRules() != null
        && x.getComplexRules().length > 0) {
      cachedRuleItems.add(x);
    }
  }

}
