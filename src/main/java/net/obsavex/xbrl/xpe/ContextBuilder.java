/*
 * Builds the XBRL contexts that facts in an instance refer to, and reuses an existing context
 * whenever an equivalent one is already present. The constructor indexes every existing context
 * into groups keyed by ContextKey and then finds or creates the default duration and instant
 * contexts. getFactContextRef and getMetaContextRef each build a new context element (entity,
 * period, dimension members, non-XDT content) and pass it to registerContext. registerContext
 * inserts the element, gives it a unique id, and either discards it in favour of an XDT-equal
 * context or keeps it and moves unplaced dimensions between segment and scenario according to the
 * concept's hypercubes. All methods share the instance document, the contextGroups index and the
 * lastContext insertion anchor.
 */
package net.obsavex.xbrl.xpe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.EndDate;
import net.obsavex.xbrl.core.Entity;
import net.obsavex.xbrl.core.Identifier;
import net.obsavex.xbrl.core.Instant;
import net.obsavex.xbrl.core.OpenContextComponent;
import net.obsavex.xbrl.core.Pair;
import net.obsavex.xbrl.core.Period;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Scenario;
import net.obsavex.xbrl.core.Segment;
import net.obsavex.xbrl.core.StartDate;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.dimension.ExplicitMember;
import net.obsavex.xbrl.core.dimension.MemberElement;
import net.obsavex.xbrl.core.dimension.TypedMember;
import net.obsavex.xbrl.core.dimension.XdtCompiledHypercube;
import net.obsavex.xbrl.core.dimension.XdtDRS;
import net.obsavex.xbrl.xpe.model.MetaAxisValue;
import net.obsavex.xbrl.xpe.model.MetaContext;
import net.obsavex.xbrl.xpe.model.MetaExplicitMember;
import net.obsavex.xbrl.xpe.model.MetaFact;
import net.obsavex.xbrl.xpe.model.MetaNonXdtValue;
import net.obsavex.xbrl.xpe.model.MetaOccValue;
import net.obsavex.xbrl.xpe.model.MetaTypedMember;

import org.apache.commons.lang.StringUtils;

import system.qizx.api.QName;
import system.qizx.extensions.XmlHelper;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

// 建立context并要合并context。
class ContextBuilder {
  /**
   * Maps each key to the contexts that share it. The key hash comes from computeHashCode and key
   * equality from XdtEqual2, so registerContext rescans the list with XdtEqual2 before it reuses a
   * member.
   */
  private Map<ContextKey, List<Context>> contextGroups = new HashMap<ContextKey, List<Context>>();

  /**
   * Report-wide dates taken unresolved from the settings. Every new context starts with these as
   * its period text, and a periodRef may later override them.
   */
  private String startDate, endDate;
  private XpeReport report;
  /**
   * Starts as the last existing context, so new contexts form a contiguous run after the original
   * ones. When a new context is merged away or rejected, this is restored so a removed node is
   * never used as the anchor. A null value means the context is appended at the end of the
   * instance.
   */
  private XdmNode lastContext; // 记录上一次加入的context节点，用来进行insertAfter定位。
  /**
   * Decides where a dimension with no contextElement goes. With None such members are put in the
   * scenario, and registerContext throws for them when it has no concept to place them by.
   */
  private ContextElementType defaultContextElement = ContextElementType.None;

  // 对应startDate/endDate的上下文标识
  private String durationContextId, instantContextId;
  /**
   * Both names refer to the same instance object passed to the constructor.
   */
  private XbrlInstance instance, sourceInstance;
  /**
   * Set only when this builder adds the xbrldi declaration itself. If the prefix was already bound
   * correctly, the flag stays false and the lookup repeats on later calls.
   */
  private boolean xbrldiDeclared;
  /**
   * When false, registerContext returns null instead of adding a context that has no equivalent,
   * and it rolls back the insertion.
   */
  private boolean allowNewContexts = true;

  /**
   * The order of steps matters. Existing contexts are indexed first so that the default contexts
   * created below can merge with them, and lastContext ends on the last existing context so the
   * defaults are inserted right after it. If startDate is empty, the first findOrCreateContext
   * call builds an instant context, so both default ids can point to instant contexts.
   */
  public ContextBuilder(XbrlInstance instance, XpeReport r) throws XpeException {
    report = r;
    sourceInstance = instance;
    this.instance = sourceInstance;

    startDate = report.getSetting().startDate;
    endDate = report.getSetting().endDate;

    defaultContextElement = report.getSetting().getDefaultContextElement();
    // 抓取现有的所有context用于合并判定。
    for (Context context : instance.getContexts()) {
      lastContext = context;
      ContextKey key = new ContextKey(context);
      List<Context> ls = contextGroups.get(key);
      if (ls == null) {
        ls = new ArrayList<Context>();
        contextGroups.put(key, ls);
      }
      ls.add(context);
    }

    durationContextId = this.findOrCreateContext(startDate, endDate); // 也会影响last
    instantContextId = this.findOrCreateContext(null, this.endDate);
  }

  /**
   * Replaces a date name defined in the settings with that named date's value, and returns any
   * other string unchanged. Null or empty input is passed through, and callers treat it as a
   * missing date.
   */
  private String resolveDate(String date) {
    if (!StringUtils.isEmpty(date)) {
      XpeNamedDate nd = report.getSetting().getNamedDate(date);
      if (nd != null)
        return nd.getValue();
      return date;
    }
    return date;
  }

  /**
   * Makes the xbrldi prefix usable for explicit and typed members. It throws if the prefix is
   * already bound to a different namespace, and it only extends schemaLocation when it adds the
   * declaration itself.
   */
  private void ensureXbrldiNamespace() throws XpeException {
    if (this.xbrldiDeclared)
      return;

    String ns = instance.getNamespaceUri("xbrldi");
    if (ns == null) {
      instance.setAttribute("xmlns:xbrldi", "http://xbrl.org/2006/xbrldi");
      xbrldiDeclared = true;
      // 加入 schemaLocation
      String schema = StringUtils.defaultString(instance.getAttributeValue(QNameConstants.schemaLocation));
      if (!schema.contains("http://xbrl.org/2006/xbrldi")) {
        schema += (" " + "http://xbrl.org/2006/xbrldi" + " " + "http://www.xbrl.org/2006/xbrldi-2006.xsd");
        instance.setAttribute(QNameConstants.schemaLocation, schema.trim());
      }
    } else if (!"http://xbrl.org/2006/xbrldi".equals(ns)) {
      throw new XpeException("xbrldi前缀被" + ns + "使用。");
    }
  }

  /**
   * A segment lives inside the entity, so the entity is created first if it is missing. The new
   * segment is appended after the entity's existing children, such as the identifier.
   */
  private Segment getOrCreateSegment(Context ctx) {
    Segment seg = ctx.getSegment();
    if (seg == null) {
      Entity ent = ctx.getEntity();
      if (ent == null)
        ent = ctx.createEntity();
      seg = ent.createSegment();
      ent.appendChild(seg);
    }
    return seg;
  }

  /**
   * The scenario is a direct child of the context. Both builders add the period before any
   * members, so a scenario created here comes after the period.
   */
  private Scenario getOrCreateScenario(Context ctx) {
    Scenario sce = ctx.getScenario();
    if (sce == null) {
      sce = ctx.createScenario();
      ctx.appendChild(sce);
    }
    return sce;
  }

  private void appendToSegment(Context ctx, MetaNonXdtValue xdt) throws XpeException {
    Segment seg = getOrCreateSegment(ctx);
    appendValueXml(seg, xdt);
  }

  private void appendToScenario(Context ctx, MetaNonXdtValue xdt) throws XpeException {
    Scenario seg = getOrCreateScenario(ctx);
    appendValueXml(seg, xdt);
  }

  /**
   * Parses the raw inner XML of the value into the container as child nodes. Parse errors are
   * wrapped in XpeException.
   */
  private void appendValueXml(OpenContextComponent seg, MetaNonXdtValue xdt) throws XpeException {
    try {
      seg.appendXml(xdt.getInnerXml());
    } catch (XMLStreamException e) {
      e.printStackTrace();
      throw new XpeException(e);
    }
  }

  /**
   * Resolves a prefixed name such as "abc:Axis" against the instance bindings first and then
   * against the DTS. A prefix found only in the DTS is also declared on the instance, so the
   * prefixed text written into members resolves when the instance is read. Unprefixed names and
   * unknown prefixes give null.
   */
  private QName toQName(String name) {
    int pos = name.indexOf(':');
    if (pos != -1) {
      String prefix = name.substring(0, pos), local = name.substring(pos + 1);
      String ns = instance.getNamespaceOfPrefix(prefix);
      if (ns == null) {
        // 到模型中寻找该前缀的绑定。
        ns = instance.getOwnerDTS().getNamespaceOfPrefix(prefix);
        if (ns != null) {
          instance.setAttribute("xmlns:" + prefix, ns);
        }
      }
      if (ns != null)
        return instance.getOwnerDocument().createQName(ns, local);
    }
    return null;
  }

  /**
   * Places one dimension value in the context's segment or scenario as an xbrldi member. It throws
   * when the axis concept is unknown and skips explicit members that are the dimension default. If
   * the axis is neither explicit nor typed, nothing is appended, but the container may already
   * have been created; registerContext later removes it if it is empty.
   */
  private void addDimensionMember(Context ctx, MetaAxisValue value) throws XpeException {

    OpenContextComponent container = null;
    // 根据contextElement属性来判定到底用哪一个。
    switch (value.getContextElement()) {
      case Segment:
        container = getOrCreateSegment(ctx);
        break;
      case Scenario:
        container = getOrCreateScenario(ctx);
        break;
      // 如果未指定，记录该维度为未决内容，稍后按DTS模型进行归属处理。
      default:
        // The context's tag holds the axis names that had no declared container. registerContext
        // reads this list, uses it to re-place those members, and then clears the tag.
        List<QName> ls = null;
        if (ctx.getTag() instanceof List<?>)
          ls = (List<QName>) ctx.getTag();
        if (ls == null) {
          ls = new ArrayList<QName>();
          ctx.setTag(ls);
        }
        ls.add(toQName(value.getAxisQName()));
        // 暂按缺省区域放置
        switch (defaultContextElement) {
          case Segment:
            container = getOrCreateSegment(ctx);
            break;
          case Scenario:
            container = getOrCreateScenario(ctx);
            break;
          case None:
          default:
            container = getOrCreateScenario(ctx);
            break;
        }
        break;
    }

    QName qname = toQName(value.getAxisQName());
    XbrlConcept axis = report.getTaxonomySet().getConcept(qname);
    if (axis == null)
      throw new XpeException("维度不存在：" + value.getAxisQName());
    // Under XDT a default member is expressed by leaving the dimension out, so writing it would
    // make the context differ from an equivalent one that omits it.
    if (axis.isExplicitDimension()) {
      MetaExplicitMember mexm = (MetaExplicitMember) value;
      // 特殊处理：如果映射的是维度的缺省成员，那么就不予添加该值。
      QName memberValue = toQName(mexm.getMemberQName());
      if (qname != null && (memberValue != null) && memberValue.equals(this.instance.getOwnerDTS().getDefaultDimensionMember(qname))) {
        return;
      }

      ensureXbrldiNamespace();
      ExplicitMember em = ctx.createExplicitMember();
      // The dimension attribute and member text are written as the given prefixed strings. toQName
      // has already declared their prefixes on the instance when the DTS knows them.
      em.setAttribute("dimension", value.getAxisQName());
      em.setInnerText(mexm.getMemberQName());
      ((XdmElement) container).appendChild(em);
    } else if (axis.isTypedDimension()) {
      ensureXbrldiNamespace();
      MetaTypedMember mexm = (MetaTypedMember) value;
      TypedMember tm = ctx.createTypedMember();
      tm.setAttribute("dimension", value.getAxisQName());
      // The typed member's content is copied as XML, and its element structure is kept for
      // comparison and id building.
      try {
        tm.setInnerXml(mexm.getInnerXml());
      } catch (IOException e) {
        e.printStackTrace();
      }
      ((XdmElement) container).appendChild(tm);
    }
  }

  /**
   * 根据元素描述，提取其时期等上下文，或建立上下文。
   * 
   * @param fact 表示外部产生的上下文信息。
   * @return 已注册的上下文的ID
   * @throws XpeException
   */
  String getFactContextRef(XbrlConcept concept, MetaFact fact) throws XpeException {
    String contextRef = fact.getContextRef();
    if (!StringUtils.isEmpty(contextRef))
      return contextRef;

    // 无维度且无期间引用时，直接使用缺省上下文。
    if (fact.getAxisValues().size() == 0 && StringUtils.isEmpty(fact.getPeriodRef())) {
      switch (concept.getPeriodType()) {
        case Instant:
          return instantContextId;
        case Duration:
          return durationContextId;
        default:
          break;
      }
    }

    // Identity comes from the settings' scheme and identifier, which match the defaults, so only
    // the period and dimensions can distinguish this context.
    Context ctx = instance.createContext();
    Entity ent = ctx.createEntity();
    Identifier ident = ent.createIdentifier();
    ident.setScheme(getEntityScheme());
    ident.setIdentifierValue(getEntityIdentifier());
    ent.appendChild(ident);
    ctx.appendChild(ent);

    // 3 setup period node
    Period period = ctx.createPeriod();
    // The period elements are created to match the concept's type, so the periodRef step below can
    // always find the instant or start/end elements it overwrites.
    switch (concept.getPeriodType()) {
      case Instant: {
        Instant inst = period.createInstant();
        inst.setInnerText(endDate);
        period.appendChild(inst);
        break;
      }
      case Duration: {
        StartDate sdate = period.createStartDate();
        sdate.setInnerText(startDate);
        period.appendChild(sdate);
        EndDate edate = period.createEndDate();
        edate.setInnerText(endDate);
        period.appendChild(edate);
      }
      default:
        break;
    }
    ctx.appendChild(period);

    // 4 check periodRef if any
    if (!StringUtils.isEmpty(fact.getPeriodRef())) {
      XpePeriod xpePeriod = report.getSetting().getNamedPeriod(fact.getPeriodRef());
      if (xpePeriod != null) {
        if (concept.getPeriodType() != xpePeriod.getPeriodType()) {
          // 不匹配发生
          report.getInstanceEditor().periodTypeMismatch(concept.getPrefixedName());
        }
        // 尝试匹配。
        switch (concept.getPeriodType()) {
          case Instant: {
            Instant inst = period.getInstantElement();
            String d = this.resolveDate(xpePeriod.getInstant());
            // If the named date resolves empty, the literal date 1000-01-01 is written so the
            // period element never stays blank.
            if (!StringUtils.isEmpty(d))
              inst.setInnerText(d);
            else
              inst.setInnerText("1000-01-01");
            break;
          }
          case Duration: {
            StartDate sd = period.getStartDateElement();
            String d = resolveDate(xpePeriod.getStartDate());
            if (!StringUtils.isEmpty(d))
              sd.setInnerText(d);
            else
              sd.setInnerText("1000-01-01");
            EndDate ed = period.getEndDateElement();
            d = resolveDate(xpePeriod.getEndDate());
            if (!StringUtils.isEmpty(d))
              ed.setInnerText(d);
            else
              ed.setInnerText("1000-01-01");
            break;
          }
          default:
            break;
        }
      } else {
        // periodRef设定无效
        report.getInstanceEditor().periodRefNotFound(fact.getPeriodRef());
      }
    }

    if (fact.getAxisValues() != null) {
      // 5 处理维度
      for (MetaAxisValue mav : fact.getAxisValues()) {
        addDimensionMember(ctx, mav);
      }
    }
    // The concept is passed on so that dimensions without a container can be placed using the
    // concept's hypercubes.
    return registerContext(concept, ctx);
  }

  /**
   * 构造具备给出标识、期间、维度情况与非XDT信息的上下文。
   * 
   * @param ctx
   * @return 已注册的上下文的ID
   * @throws XpeException
   */
  String getMetaContextRef(MetaContext ctx) throws XpeException {
    PeriodType periodType = ctx.getPeriodType();
    if (periodType == null || periodType == PeriodType.None)
      return null;

    Context context = instance.createContext();
    Entity ent = context.createEntity();
    Identifier ident = ent.createIdentifier();

    // 1 setup entity scheme/identifier
    ident.setScheme(ctx.getIdentifierScheme());
    ident.setIdentifierValue(ctx.getIdentifierValue());
    ent.appendChild(ident);
    context.appendChild(ent);

    // 3 setup period node

    Period period = context.createPeriod();
    switch (periodType) {
      case Instant: {
        Instant inst = period.createInstant();
        inst.setInnerText(endDate);
        period.appendChild(inst);
        break;
      }
      case Duration: {
        StartDate sdate = period.createStartDate();
        sdate.setInnerText(startDate);
        period.appendChild(sdate);
        EndDate edate = period.createEndDate();
        edate.setInnerText(endDate);
        period.appendChild(edate);
      }
      default:
        break;
    }
    context.appendChild(period);

    XpePeriod xpePeriod = ctx.getPeriod();
    if (xpePeriod == null) {
      // 必须有一个期间设定。
      throw new XpeException("periodRef missing: " + ctx);
    }

    switch (periodType) {
      case Instant: {
        Instant inst = period.getInstantElement();
        String d = this.resolveDate(xpePeriod.getInstant());
        if (!StringUtils.isEmpty(d))
          inst.setInnerText(d);
        else
          inst.setInnerText("1000-01-01");
        break;
      }
      case Duration: {
        StartDate sd = period.getStartDateElement();
        String d = resolveDate(xpePeriod.getStartDate());
        if (!StringUtils.isEmpty(d))
          sd.setInnerText(d);
        else
          sd.setInnerText("1000-01-01");
        EndDate ed = period.getEndDateElement();
        d = resolveDate(xpePeriod.getEndDate());
        if (!StringUtils.isEmpty(d))
          ed.setInnerText(d);
        else
          ed.setInnerText("1000-01-01");
        break;
      }
      default:
        break;
    }

    // Axis values go through addDimensionMember. Non-XDT values must name segment or scenario, or
    // the call throws. Other value kinds are ignored.
    if (ctx.getOccValues() != null) {
      for (MetaOccValue metaOcc : ctx.getOccValues()) {
        if (metaOcc instanceof MetaAxisValue) {
          MetaAxisValue mav = (MetaAxisValue) metaOcc;
          addDimensionMember(context, mav);
        } else if (metaOcc instanceof MetaNonXdtValue) {
          MetaNonXdtValue mnv = (MetaNonXdtValue) metaOcc;
          if (mnv.getContextElement() == ContextElementType.Segment) {
            appendToSegment(context, mnv);
          } else if (mnv.getContextElement() == ContextElementType.Scenario) {
            appendToScenario(context, mnv);
          } else {
            throw new XpeException("没有指定NonXdtValue的contextElement");
          }
        }
      }
    }
    // No concept is passed here, so an axis value without a contextElement makes registerContext
    // throw unless a default container is configured.
    return registerContext(null, context);
  }

  /*
   * 注册上下文：将指定的context处理，且置入已存在的等价context组中，或创建新组。
   * 注意：本函数将自动处理id属性，因此确保返回可引用的context标识。
   */
  private String registerContext(XbrlConcept concept, Context ctx) throws XpeException {

    // 0 移除空的segment与scenario。
    Segment seg = ctx.getSegment();
    // Empty containers are removed before the id and key are built, so a context with an empty
    // segment is named and grouped like one with none. Clearing the locals stops the later checks
    // from touching detached nodes.
    if (seg != null && seg.elements().length == 0) {
      // 退回。
      seg.getParent().removeChild(seg);
      seg = null;
    }
    Scenario sce = ctx.getScenario();
    if (sce != null && sce.elements().length == 0) {
      sce.getParent().removeChild(sce);
      sce = null;
    }

    // 1 append context
    XdmNode savedLast = lastContext;
    if (lastContext != null) {
      // The context must be in the document before the id search, so getElementById can see it and
      // the loop can stop when it finds this element itself.
      instance.insertAfter(ctx, lastContext);
    } else {
      instance.appendChild(ctx);
    }
    lastContext = ctx;

    // 2 处理标识。
    // 解决id冲突
    ctx.setId(buildContextId(ctx));
    // For example, if the base id is already used by another context, the loop tries base_2, then
    // base_3, and so on. The first suffix is _2 because index is incremented before use.
    String memId = ctx.getId();
    String testId = memId;
    XdmDocument doc = this.instance.getOwnerDocument();
    int index = 1;
    XdmElement old = doc.getElementById(testId);
    while (old != null && old != ctx) {
      testId = memId + "_" + (++index);
      old = doc.getElementById(testId);
    }
    // A reference comparison is enough here, because testId is the same object as memId until the
    // loop assigns a new string.
    if (testId != memId)
      ctx.setId(testId);

    // 3 分析处理
    ctx.process(report.getProcessOptions());

    // 4 尝试分组并合并，以及其他各种处理。
    ContextKey key = new ContextKey(ctx);
    List<Context> ls = contextGroups.get(key);
    if (ls != null) {
      // 在同组内寻找。
      for (Context ct : ls) {
        // When an equivalent context exists, the new node is dropped, the anchor is restored, and
        // the existing id is returned. The suffixed id just assigned is discarded with the node.
        if (ct.XdtEqual2(ctx)) {
          // 在同组内找到可合并项。
          // 重新安排状态：移除刚安排的上项。
          this.instance.removeChild(ctx);
          lastContext = savedLast;
          return ct.getId(); // 返回找到的项的标识。
        }
      } // end of for

    }

    // 还原
    if (!allowNewContexts) {
      this.instance.removeChild(ctx);
      lastContext = savedLast;
      return null;
    }

    // The new context joins its group under the key computed before any dimension moves below.
    if (ls == null) {
      ls = new ArrayList<Context>();
      contextGroups.put(key, ls);
    }
    ls.add(ctx);

    // 处理未决的tag
    List<QName> modifyList = null;
    // The tag is read and then cleared, so the list of unplaced dimensions does not stay on the
    // kept element.
    if (ctx.getTag() instanceof List<?>)
      modifyList = (List<QName>) ctx.getTag();
    ctx.setTag(null);

    // 对于非合并的属性，执行重新的归类处理。
    if (modifyList != null && modifyList.size() > 0) {
      if (concept != null) {
        // 已知该项的概念定义，因此可参照DTS模型进行维度归属处理。
        Map<?, ?> allDRS = this.instance.getOwnerDTS().getAllDRS();
        if (allDRS != null && allDRS.size() > 0) {
          // 核心语义：执行维度归属检查与修改。
          // 不处理默认维度的问题。
          boolean bSegOcc = seg == null ? false : seg.hasNonXdtOcc();
          boolean bScenarioOcc = sce == null ? false : sce.hasNonXdtOcc();

          // 针对项目的概念，其在DTS模型拥有一些tableset，有一些hypercube，因此可依据规则执行合并与更新。
          DimensionMatch dm = this.matchDimensionPlacement(this.instance.getOwnerDTS(), concept, ctx, modifyList, bSegOcc, bScenarioOcc);
          // Moving members can leave a container empty, so empty containers are removed again
          // before the context is reprocessed.
          if (dm != null ? dm.modified : false) {
            // 需要考虑可能存在的退回。
            if (seg != null && seg.elements().length == 0) {
              seg.getParent().removeChild(seg);
            }
            if (sce != null && sce.elements().length == 0) {
              sce.getParent().removeChild(sce);
            }
            ctx.process(report.getProcessOptions());
          }
        }
      } else {
        // Without a concept and without a configured default container, the unplaced members
        // cannot be resolved, so the context is detached before the exception.
        if (this.defaultContextElement == null || defaultContextElement == ContextElementType.None) {
          if (ctx.getParent() != null)
            ctx.getParent().removeChild(ctx); // 移除
          throw new XpeException("存在未决的OCC内容，不知归入segment还是scenario");
        }
      }
    }

    // fix repeated ns attributes..
    XmlHelper.removeRedundantNamespaceDecl(ctx);

    ctx.getOwnerDocument().setModified(true);

    return ctx.getId();
  }

  // 依据指定的维度设置，尝试搜索与分析可用的hypercube成员数据，如可能，修改该context是更为合适的形式。
  // 结构如dm包含两个队列，分别表示应放入segment以及应放入scenario的维度集合。
  private DimensionMatch matchDimensionPlacement(TaxonomySet dts, XbrlConcept concept, Context ctx, List<QName> modifyList, boolean bSegOcc, boolean bScenarioOcc) {
    Map<QName, MemberElement[]> dims = ctx.getDimensionContents(); // 获取context的维度元素。
    if (dims == null || dims.size() == 0)
      return null;
    if (dts != null) {
      // 遍历每个DRS确定的hypercube集合，找到第一个完全匹配的结果。
      for (XdtDRS drs : dts.getAllDRS().values()) {
        // 尝试获取对应元素的hypercube集合
        XdtCompiledHypercube[] hypers = drs.tryGetHypercubes(concept);
        if (hypers == null)
          continue;
        DimensionMatch dm = this.matchHypercube(hypers, ctx, modifyList, bSegOcc, bScenarioOcc);
        if (dm != null ? dm.score == 100 : false)
          return dm;
      }
      return null;
    }
    return null;
  }

  /**
   * For each hypercube, every dimension in the context must either be unplaced or already sit in
   * that hypercube's container, or the whole set fails. tryDimension scores add up per dimension
   * in segCount, and the indexes stay consistent because the same map's entry order is used for
   * every hypercube. Hypercubes for other container types are skipped.
   */
  private DimensionMatch matchHypercube(XdtCompiledHypercube[] hypers, Context ctx, List<QName> modifyList, boolean bSegOcc, boolean bScenarioOcc) {
    DimensionMatch best = new DimensionMatch();
    Map<QName, MemberElement[]> dims = ctx.getDimensionContents(); // 获取context的维度元素。
    // For example, dimensions A (unplaced) and B (in segment) with one segment hypercube scoring
    // both give segCount [1,1] and segment list [A,B]. A is then moved from the scenario to the
    // segment, and modified is set.
    int[] segCount = new int[dims.size()];
    // A 根据保存好的维度集合，依次识别每个hyper是不是适用。
    for (XdtCompiledHypercube hyper : hypers) {
      switch (hyper.getContextElement()) {
        case Segment:
          // ctx中存在segment OCC且本hyper为closed时，本hyper直接终止，不再识别。
          if (bSegOcc && hyper.isClosed())
            return null;
          int sindex = -1;
          for (Map.Entry<QName, MemberElement[]> ent : dims.entrySet()) {
            QName dimName = ent.getKey();
            MemberElement member = ent.getValue()[0];
            // 检验：如果ctx的维度不属于segment，或者没有标记在modifyList中，本hyper直接终止，不再识别。
            if (!(modifyList.contains(dimName) || (member.getContainerType() == ContextElementType.Segment))) {
              return null;
            }
            sindex++;
            // 检验：如果ctx的维度在hyper中，记录匹配情况。
            try {
              int score = hyper.tryDimension(ent.getKey(), member.isExplicitMember() ? member.getQName() : null);
              if (score != 0) {
                segCount[sindex] += score;
                best.score += score;
                best.segmentDimensions.add(ent.getKey());
              }
            } catch (Exception e) {
              e.printStackTrace();
              return null;
            }
          }
          // OK in this case.
          break;
        case Scenario:
          // ctx中存在scenario OCC且本hyper为closed时，本hyper直接终止，不再识别。
          if (bScenarioOcc && hyper.isClosed())
            return null;
          sindex = -1;
          for (Map.Entry<QName, MemberElement[]> ent : dims.entrySet()) {
            QName dimName = ent.getKey();
            MemberElement member = ent.getValue()[0];
            // 检验：如果ctx的维度不属于Scenario，或者没有标记在modifyList中，本hyper直接终止，不再识别。
            if (!(modifyList.contains(dimName) || (member.getContainerType() == ContextElementType.Scenario))) {
              return null;
            }
            sindex++;
            // 检验：如果ctx的维度在hyper中，记录匹配情况。
            try {
              int score = hyper.tryDimension(dimName, member.isExplicitMember() ? member.getQName() : null);
              if (score != 0) {
                segCount[sindex] += score;
                best.score += score;
                best.scenarioDimensions.add(ent.getKey());
              }
            } catch (Exception e) {
              e.printStackTrace();
              return null;
            }
          }
          // OK in this case.
          break;
      }
    }

    // 存在未匹配的维度，本ctx中不可能存在适用的hypercube。
    for (int i : segCount) {
      if (i == 0)
        return null;
    }

    // The summed score is replaced by 100, the success marker that matchDimensionPlacement checks
    // for.
    best.score = 100;

    // 纠正为global dimension 的 contextElement
    for (QName qn : modifyList) {
      MemberElement me = ctx.getDimensionValue(qn);
      if (me == null)
        continue;
      ContextElementType et = me.getContainerType();
      // If a dimension matched both kinds of hypercube, the segment wins. A dimension matched by
      // neither returns null.
      ContextElementType cet = best.containerTypeOf(qn);
      if (et != cet) {
        OpenContextComponent container = null;
        // 根据DTS分析结果修正qn维度值的容器区域附属设置。
        switch (cet) {
          case Segment:
            container = this.getOrCreateSegment(ctx);
            break;
          case Scenario:
            container = this.getOrCreateScenario(ctx);
            break;
          default:
            return null;
        }
        // 如果发生了容器的改变，则添加到新的容器。
        if (me.getParent() != container) {
          ((XdmElement) container).appendChild(me);
          best.modified = true;
        }
      }
    } // for modifyList

    return best;
  }

  /**
   * 查找无维度且期间与实体相同的上下文，如不存在则建立新的上下文。
   * 
   * @param start 起始日期，为空时建立时点上下文
   * @param end 终止日期
   * @return 上下文元素标识
   */
  String findOrCreateContext(String start, String end) throws XpeException {

    String code = getEntityScheme();
    String ec = getEntityIdentifier();
    // 首先搜索重用
    for (Context context : instance.getContexts()) {
      if (context.getDimensionContents().size() == 0) {
        Pair<String, String> be = context.getPeriodDuration();
        if ((be.getKey() == start || (start != null && start.equals(be.getKey()))) && //
            (end != null && end.equals(be.getValue()))//
            && (context.getIdentifierValue().equals(ec))//
            && (context.getIdentifierScheme().equals(code))//
        ) {
          return context.getId();
        }
      }
    } // end for

    // 新建context
    Context context = instance.createContext();
    Entity ent = context.createEntity();
    Identifier ident = ent.createIdentifier();
    ident.setScheme(getEntityScheme());
    ident.setIdentifierValue(getEntityIdentifier());
    ent.appendChild(ident);
    context.appendChild(ent);

    // 3 setup period node
    Period period = context.createPeriod();

    // An empty start makes an instant context. A non-empty start makes a start/end duration.
    if (StringUtils.isEmpty(start)) {
      Instant inst = period.createInstant();
      inst.setInnerText(endDate);
      period.appendChild(inst);
    } else {
      XdmElement sdate = period.createStartDate();
      sdate.setInnerText(start);
      period.appendChild(sdate);
      XdmElement edate = period.createEndDate();
      edate.setInnerText(end);
      period.appendChild(edate);
    }
    context.appendChild(period);

    // No dimensions are present, so registerContext only assigns an id and may merge the context
    // with an equivalent one.
    return registerContext(null, context);
  }

  private String getEntityScheme() {
    return report.getSetting().entityScheme;
  }

  private String getEntityIdentifier() {
    return report.getSetting().entityIdentifier;
  }

  /**
   * Builds an id from the period type and dates plus one key per segment or scenario child. Keys
   * from both containers are sorted together, so member order does not change the id. Hyphens and
   * spaces are stripped, so an instant context without dimensions becomes c_instant_ followed by
   * the instant digits.
   */
  private String buildContextId(Context ctx) {
    StringBuilder sb = new StringBuilder();
    Period period = ctx.getPeriod();
    if (ctx.getPeriodType() == PeriodType.Instant) {
      sb.append("c_instant_").append(period.getInstant());
    } else {
      sb.append("c_duration_").append(period.getStartDate()).append("_").append(period.getEndDate());
    }
    List<String> keys = new ArrayList<String>();
    XdmNode node;
    if (ctx.getSegment() != null) {
      for (node = ctx.getSegment().getFirstChild(); node != null; node = node.getNextSibling()) {
        // 仅处理元素节点
        if (node.getNodeNature() == 2) {
          if (node instanceof ExplicitMember) {
            ExplicitMember em = (ExplicitMember) node;
            // Explicit members add dimension and member local names. For example, Region with
            // member North adds _Region_North after sorting with any other keys.
            keys.add(em.getDimension().getLocalPart() + "_" + em.getDimensionContent().getLocalPart());
          } else if (node instanceof TypedMember) {
            TypedMember tm = (TypedMember) node;
            keys.add(tm.getDimension().getLocalPart() + "_" + tm.getInnerText());
          } else {
            // Non-dimension content contributes its element local name and text. Identical ids for
            // different contexts are resolved by registerContext's suffix loop.
            keys.add(node.getLocalName() + "_" + node.getInnerText());
          }
        }
      }
    }
    if (ctx.getScenario() != null) {
      for (node = ctx.getScenario().getFirstChild(); node != null; node = node.getNextSibling()) {
        if (node.getNodeNature() == 2) {
          if (node instanceof ExplicitMember) {
            ExplicitMember em = (ExplicitMember) node;
            keys.add(em.getDimension().getLocalPart() + "_" + em.getDimensionContent().getLocalPart());
          } else if (node instanceof TypedMember) {
            TypedMember tm = (TypedMember) node;
            keys.add(tm.getDimension().getLocalPart() + "_" + tm.getInnerText());
          } else {
            keys.add(node.getLocalName() + "_" + node.getInnerText());
          }
        }
      }
    }
    String[] ret = keys.toArray(new String[keys.size()]);
    Arrays.sort(ret);
    for (String s : ret) {
      sb.append("_").append(s);
    }
    return sb.toString().replace("-", "").replace(" ", "");
  }

  /**
   * The hash is computed once at construction and not updated if the context changes later. Two
   * keys are equal if they wrap the same context or their contexts are XdtEqual2.
   */
  class ContextKey {
    private int hash;
    private Context context;

    public ContextKey(Context ctx) {
      context = ctx;
      hash = ctx.computeHashCode();
    }

    @Override
    public int hashCode() {
      return hash;
    }

    @Override
    public boolean equals(Object other) {
      ContextKey ck = (other instanceof ContextKey) ? ((ContextKey) other) : null;
      if (ck == null)
        return false;
      if (ck.context == context)
        return true;
      return context.XdtEqual2(ck.context);
    }
  }

  /**
   * 记录维度匹配情况。
   */
  class DimensionMatch {
    int score;
    boolean modified;
    List<QName> segmentDimensions = new ArrayList<QName>();
    List<QName> scenarioDimensions = new ArrayList<QName>();

    /**
     * The segment is checked first, so a dimension in both lists counts as segment. A dimension in
     * neither list gives None.
     */
    ContextElementType containerTypeOf(QName name) {
      if (segmentDimensions.contains(name))
        return ContextElementType.Segment;
      if (scenarioDimensions.contains(name))
        return ContextElementType.Scenario;
      return ContextElementType.None;
    }
  }
}
