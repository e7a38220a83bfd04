/*
 * Builds XBRL contexts in an output instance and returns their ids. There are three build paths:
 * template mappings (MapItemType), text-import items (TargetItem), and plain start/end date pairs.
 * Each path creates an entity identifier, a period and dimension members, then hands the context
 * to finishContext. finishContext drops empty segment and scenario containers. It then reuses an
 * existing XDT-equal context found through the _contextGroups wrapper index, or assigns a unique
 * id and inserts the new context after lastContext. It may also move automatically placed
 * dimensions into the container a matching hypercube requires. Shared state includes the PeriodKey
 * cache, contextAbstractIndex and dimensionValues, and setting a dimension value clears the cache.
 * isDynamicMatch works in reverse, testing a fact's context against a mapping.
 */
package net.obsavex.xbrl.excel.report;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.ContextWrapper;
import net.obsavex.xbrl.core.EndDate;
import net.obsavex.xbrl.core.Entity;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Identifier;
import net.obsavex.xbrl.core.Instant;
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
import net.obsavex.xbrl.excel.IRange;
import net.obsavex.xbrl.excel.template.OccContextElement;
import net.obsavex.xbrl.excel.template.OccType;
import net.obsavex.xbrl.excel.template.XmtOcc;
import net.obsavex.xbrl.excel.template.XmtPeriod;
import net.obsavex.xbrl.excel.template.XmtPeriodDate;
import net.obsavex.xbrl.excel.template.mapping.AxisValue;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.MapDimension;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.txt.TargetItem;
import net.obsavex.xbrl.excel.txt.mapping.TxtAxis;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.extensions.XmlHelper;
import system.qizx.xdm.IQName;
import system.qizx.xdm.NodeSequenceBase;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xmlmind.util.ArrayUtil;

/**
 * One instance belongs to one output instance and keeps per-run state between calls, so ids it
 * returns refer to contexts it has already inserted or reused.
 */
public class ContextBuilder {
	private final static Logger log = LoggerFactory.getLogger(ContextBuilder.class);
	//维度成员组合: [context1, [context1, context2..]]
	private Map<ContextWrapper, Object> _contextGroups = new HashMap<ContextWrapper, Object>();

	/**
	 * Default period bounds taken from the builder. Duration contexts use both dates, and instant
	 * contexts use only the end date.
	 */
	private String periodStartDate;
	private String periodEndDate;
	private ExcelReport report;
	/**
	 * Insertion anchor: each new context is inserted after the previous one, which keeps generated
	 * contexts together after the ones already in the instance.
	 */
	private XdmNode lastContext;
	/**
	 * Decides where an Auto-placed dimension goes. None and any unlisted value fall back to the
	 * scenario.
	 */
	private ContextElementType defaultContextElement=ContextElementType.None;
	private WorkbookMapping workbookMapping;
	private IBuilder builder;
	private TaxonomySet taxonomy;
	private XbrlInstance outputInstance;
	private XbrlInstance instance;
	
	/**
	 * Namespace URIs already registered on the instance. It is created lazily on the first
	 * registerNamespace call.
	 */
	private HashSet<String> registeredNamespaces;//已经注册过的命名空间
	/**
	 * When false, finishContext only returns ids of contexts that already exist and discards any
	 * newly built one.
	 */
	private boolean buildNew = true;
	/**
	 * Maps a concept plus mapping to the context id built for it. The key object itself carries
	 * the result in its name field. It is cleared whenever a dimension value changes.
	 */
	private Map<PeriodKey, PeriodKey> cache;
	
	/**
	 * Lookup from a context's abstract form (period plus dimensions) to the context, used by the
	 * text-import build path.
	 */
	private Map<XbrlContextAbstract,Context> contextAbstractIndex;

	private int counter;
	/**
	 * Records which build path is running, so finishContext knows whether to add the result to
	 * contextAbstractIndex.
	 */
	private BuildMode buildMode;
	
	public WorkbookMapping getWorkBookMapping(){
		return workbookMapping;
	}
	
	void setWorkBookMapping(WorkbookMapping workbookMap){
		this.workbookMapping=workbookMap;
	}
	
	/**
	 * Indexes every context already in the instance twice: by abstract for the text path, and by
	 * wrapper group for XDT-equality reuse. The period dates and default container are read once
	 * here, so later builder changes are not seen.
	 */
	public ContextBuilder(IBuilder builder,XbrlInstance inst, ExcelReport report, WorkbookMapping workbookMap) {
		this.builder = builder;
		this.workbookMapping = workbookMap;
		this.report = report;
		instance = inst;
		outputInstance = instance;
		taxonomy = instance.getOwnerDTS();
		//元素时开始日期和结束日期
		periodStartDate = builder.getPeriodStartDate();
		periodEndDate = builder.getPeriodEndDate();
		defaultContextElement = builder.getDefaultContextElement();
		//已存在的context创建分组
		contextAbstractIndex = new HashMap<XbrlContextAbstract, Context>();
		for(Context ctx:outputInstance.getContexts())
		{
			contextAbstractIndex.put(new XbrlContextAbstract(ctx), ctx);
		}
		// After this loop lastContext is the last existing context, so new contexts are placed
		// right after the existing ones.
		for (Context ctx : outputInstance.getContexts()) {
			lastContext = ctx;
			registerContext(new ContextWrapper(ctx), ctx);
		}
	}

	/**
	 * Each group value is either a single Context or a Context[] of contexts sharing an equal
	 * wrapper. For example, registering A then B under the same wrapper turns value A into the
	 * array [A, B]. Registering A again changes nothing.
	 */
	private void registerContext(ContextWrapper ctxNew, Context ctx) {
	    Object value = _contextGroups.get(ctxNew);
	    if (value == null) {
	    	_contextGroups.put(ctxNew, ctx);
	    }
	    else
	    {
	    	if (value instanceof Context)
	    	{
	    		Context exists= (Context)value;
	    		if (exists==ctx)
	    			return;
	    		Context[] array={exists,ctx};
	    		_contextGroups.put(ctxNew, array);
	    	}
	    	else if (value instanceof Context[])
	    	{
	    		Context[] array= (Context[])value;
	    		// Appending builds a new array, so the map entry must be replaced with the result.
	    		if (!ArrayUtils.contains(array, ctx)){
	    			array = (Context[]) ArrayUtil.append(
		    				(Context[]) value,(Object)ctx,Context.class);
		    		_contextGroups.put(ctxNew, array);
	    		}
	    	}
	    	else
	    	{
	    		// Only Context and Context[] are ever stored, so any other value type signals
	    		// corrupted grouping.
	    		throw new RuntimeException("grouped context value type error.");
	    	}
	    }
    }

	/**
	 * Resolves a period date reference in this order: the report setting's value, then the
	 * template's named period date, then the input itself as a literal date. Empty input is
	 * returned unchanged.
	 */
	private String resolveDateValue(String v) {
		if(StringUtils.isEmpty(v))
			return v;
		if (report.getReportSetting() != null) {
			String value = report.getReportSetting().getDateValue(v);
			if (!StringUtils.isEmpty(value))
				return value;
		}
		XmtPeriodDate date = report.getTemplate().getPeriodDate(v);
		if (date != null)
			return date.value;
		return v;
	}

	/**
	 * A segment lives under the entity, so a missing entity is created first and the new segment
	 * is attached to it.
	 */
	private Segment getOrCreateSegment(Context ctx) {
		Segment segment = ctx.getSegment();
		if (segment == null) {
			Entity entity = ctx.getEntity();
			if (entity == null)
			{
				entity = ctx.createEntity();
			}
				
			segment = entity.createSegment();
			entity.appendChild(segment);
		}
		return segment;
	}

	/**
	 * The scenario is a direct child of the context and is appended when absent.
	 */
	private Scenario getOrCreateScenario(Context ctx) {
		Scenario scenario = ctx.getScenario();
		if (scenario == null) {
			scenario = ctx.createScenario();
			ctx.appendChild(scenario);
		}
		return scenario;
	}

	/**
	 * Deep-imports every element child of the sequence into the context's segment and skips
	 * non-element nodes. Evaluation or data-model errors are only printed, so a partial copy can
	 * remain.
	 */
	private void appendSegmentNodes(Context ctx, NodeSequenceBase seq) {
		Segment segment = getOrCreateSegment(ctx);
		try {
			while (seq.next()) {
				Node n = seq.getNode();
				XdmElement e = n instanceof XdmElement ? (XdmElement)n : null;
				if (e != null) {
					// The import creates a copy owned by the context's document before it is
					// appended. The redundant-namespace cleanup then strips declarations already
					// in scope.
					XdmNode xdmNode=segment.appendChild(ctx.getOwnerDocument().importNode(e, true));
					if (xdmNode!=null)
					{
						//去掉多余的命名空间声明
						XmlHelper.removeRedundantNamespaceDecl((XdmElement)xdmNode);
					}
				}
			}
		} catch (EvaluationException e1) {
			e1.printStackTrace();
		} catch (DataModelException e) {
			e.printStackTrace();
			}
	}

	/**
	 * Same copying as appendSegmentNodes, with the scenario as the target container.
	 */
	private void appendScenarioNodes(Context ctx, NodeSequenceBase seq) {
		Scenario scenario = getOrCreateScenario(ctx);
		try {
			while (seq.next()) {
				Node n = seq.getNode();
				XdmElement e = n instanceof XdmElement ? (XdmElement)n : null;
				if (e != null) {
					XdmNode xdmNode=scenario.appendChild(ctx.getOwnerDocument().importNode(e, true));
					if (xdmNode!=null)
					{
						//去掉多余的命名空间声明
						XmlHelper.removeRedundantNamespaceDecl((XdmElement)xdmNode);
					}
				}
			}
		} catch (EvaluationException e1) {
			e1.printStackTrace();
		} catch (DataModelException e) {
			e.printStackTrace();
			}
	}

	/**
	 * Resolves a "prefix:local" string to a QName through the output instance's prefixes, and
	 * falls back to the taxonomy's prefixes. Null input, a string without a colon, or an unknown
	 * prefix all give null.
	 */
	private QName toQName(String qn) {
		if (qn == null)
			return null;
		int pos=qn.indexOf(':');
		if (pos!=-1)
		{
		String prefix =qn.substring(0,pos);
		String localName = qn.substring(pos+1);
		String ns = outputInstance.getNamespaceOfPrefix(prefix);
		if (ns == null) {
			// 从分类标准中查找前缀对应的命名空间
			ns = outputInstance.getOwnerDTS().getNamespaceOfPrefix(prefix);
			//如果分类标准中有该前缀,在输出实例文档中添加该命名空间前缀
			if (!StringUtils.isEmpty(ns))
			{
				// Declaring the taxonomy prefix on the instance root lets the prefixed text
				// written into member elements resolve in the output document.
				outputInstance.setAttribute("xmlns:"+prefix, ns);
			}
		}
		if (ns != null){
			
			return IQName.get(ns, localName);
		}
		}
		return null;
	}

	/**
	 * @return false:构建失败(丢弃该维度)<br/>true:成功.<br/>
	 */
	private boolean applyOcc(Context ctx, XmtOcc occ) {
		// Adds one dimension member to the context, in the container the occ chooses. It returns
		// false only for a typed member given as "…", which tells the caller to drop this
		// dimension. Every other outcome, including a skipped default member, returns true.
		XdmElement octype = null;
		// 选择正确的容器元素(scenario 或 segment)
		switch (occ.contextElement) {
		case Segment:
			octype = getOrCreateSegment(ctx);
			break;
		case Scenario:
			octype = getOrCreateScenario(ctx);
			break;
		// For Auto placement, the dimension is recorded in a QName list kept in the context's tag.
		// finishContext reads that list later to move the member into the container a hypercube
		// needs.
		default: // auto
		{
			Object tag=ctx.getTag();
			List<QName> extDimesions = tag instanceof List ? (List<QName>)tag:null;
			if (extDimesions==null)
			{
				extDimesions=new ArrayList<>();
				ctx.setTag(extDimesions);
			}
			// toQName can return null here, so the list may hold null for an unresolvable
			// dimension.
			extDimesions.add(toQName(occ.dimension));
			switch (defaultContextElement) {
			case None:
			default: {
				XdmElement scenarioElement = getOrCreateScenario(ctx);
				octype = scenarioElement;
			}
				break;			
			case Scenario:{
				XdmElement scenarioElement = getOrCreateScenario(ctx);
				octype = scenarioElement;				
			}break;
			case Segment:
				octype = getOrCreateSegment(ctx);
				break;
			}
		}
		break;
		}

		switch (occ.getOccType()) {
		case ExplictDimension: {
			
				//注册 explicitMember
				registerNamespace(QNameConstants.explicitMember);
				QName dim = toQName(occ.dimension);
				QName mem = toQName(occ.member);
				// A member equal to the taxonomy's default member is not written, because XBRL
				// dimensions omit defaults. The dimension is also removed from the Auto list so no
				// relocation is attempted for it.
				if (dim!=null && mem!=null && mem.equals(outputInstance.getOwnerDTS().getDefaultDimensionMember(dim)))
				{
					//跳过默认成员
					if (ctx.getTag() instanceof List)
						((List<QName>)ctx.getTag()).remove(dim);
					return true;
				}
				ExplicitMember member = ctx.createExplicitMember();
				member.setAttribute("dimension", occ.dimension);
				member.setInnerText(occ.member);
				octype.appendChild(member);
		}
			break;
		// Typed member content is filled in this order: inner XML from the occ if present,
		// otherwise the member text wrapped in an element named after the dimension's typed
		// domain. If neither applies, the typedMember is appended empty.
		case TypedDimension: {
			//注册 typedMember
			registerNamespace(QNameConstants.typedMember);
			TypedMember typedMember = ctx.createTypedMember();
			typedMember.setAttribute("dimension", occ.dimension);
			try {
				if (!StringUtils.isEmpty(occ.getInnerXml())) {
					typedMember.setInnerXml(occ.getInnerXml());
				} else {
					if (!StringUtils.isEmpty(occ.getMember())) {
						XbrlConcept dim = instance.getOwnerDTS().getConcept(occ.dimension);
						if (dim!=null && dim.isTypedDimension())
						{
							XbrlConcept dom=dim.getTypedDomainDeclaration();
							if (dom!=null)
							{
						//先注册命名空间,避免getNamespaceOfPrefix("")时,错误使用别的命名空间前缀
						registerNamespace(dom.getQName());
						// "…" marks an unspecified typed value. Returning false leaves the
						// typedMember unappended.
						if ("…".equals(occ.getMember()) || StringUtils.isEmpty(occ.getMember()))
						{
							//丢掉维度,使用默认值
							return false;
						}
						XdmElement ele=instance.getOwnerDocument().createElement(dom.getQName());
						ele.setInnerText(occ.getMember());
						typedMember.appendChild(ele);
							}
						}

					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			octype.appendChild(typedMember);
		}
			break;
		default:
			break;
	}
		return true;
	}
	
	/**
	 * Registers a namespace on the instance at most once, keyed by URI. The dimension-instance
	 * namespace also attaches its standard schema to the taxonomy.
	 */
	private void registerNamespace(QName qname)	{
    	    	if (registeredNamespaces == null) {
    				registeredNamespaces = new HashSet<String>();
    			}
    		String ns = qname.getNamespaceURI();
    		if (!registeredNamespaces.contains(ns)) {
    			instance.registerNamespace(qname);
    			registeredNamespaces.add(ns);
    			if ("http://xbrl.org/2006/xbrldi".equals(ns))
    			{
    				//注册标准命名空间文件
    				instance.getOwnerDTS().attachStandardSchema(ns);
    			}
    		}
    	}

    	public Context getContext(String contextId) {
    		return instance.getContext(contextId);
    	}

    	/**
    	 * Controls whether finishContext may add contexts that have no existing equivalent.
    	 */
    	public void setBuildNew(boolean value) {
    		buildNew = value;
    	}

    	/**
    	 * contextId可能被替换.
    	 * @param concept
    	 * @param map
    	 * @return contextId
    	 */
    	public String build(XbrlConcept concept, MapItemType map) {
    		// Same as the three-argument build with no range.
    		return build(concept,map,null);
    	}
    	/**
    	 * contextId可能被替换.
    	 * @param concept
    	 * @param map
    	 * @param range 区间
    	 * @return contextId
    	 */
    	public String build(XbrlConcept concept, MapItemType map,IRange range) {

    		// Default-context mappings reuse the builder's current-period context for instant and
    		// duration concepts. Any other period type falls through to a normal build.
    		if (map.isDefaultContext()) {
    			switch (concept.getPeriodType()) {
    			case Instant:
    				return builder.getCurrentPeriodInstantContextId();
    			case Duration:
    				return builder.getCurrentPeriodDurationContextId();
    			default:
    				break;
    			}
    		}
    		buildMode = BuildMode.MapItemType;
    		// The cache map is created on the first call, so that call skips the lookup. Later
    		// calls return the cached id when the same concept and mapping were built before.
    		PeriodKey key=new PeriodKey(concept, map);
    		PeriodKey val;
    		if (cache==null)
    		{
    			cache= new HashMap<PeriodKey, PeriodKey>();
    		}
    		else
    		{
    			val = cache.get(key);
    			if (val!=null && !StringUtils.isEmpty(val.name))
    			{
    				return val.name;
    			}
    		}
    		Context ctx = outputInstance.createContext();
    		Entity entity = ctx.createEntity();
    		Identifier identifier = entity.createIdentifier();
    		identifier.setScheme(getDefaultScheme());
    		identifier.setIdentifierValue(getDefaultIdentifier());
    		entity.appendChild(identifier);
    		ctx.appendChild(entity);
    		Period period = ctx.createPeriod();
    		// The period starts with the builder's dates: start and end for duration, or the end
    		// date as the instant. A periodRef below may overwrite these.
    		switch (concept.getPeriodType()) {
    		case Duration: {
    			StartDate startDate = period.createStartDate();
    			startDate.setInnerText(this.periodStartDate);
    			period.appendChild(startDate);
    			EndDate endDate = period.createEndDate();
    			endDate.setInnerText(this.periodEndDate);
    			period.appendChild(endDate);

    		}
    			break;
    		case Instant: {
    			Instant instance = period.createInstant();
    			instance.setInnerText(this.periodEndDate);
    			period.appendChild(instance);
    		}
    			break;
    		default:
    			break;

    		}
    		ctx.appendChild(period);
    		// When a template period is referenced, its resolved dates replace the defaults.
    		// Instant uses the instant reference, or endDate if that is empty. Any date that
    		// resolves empty is written as "1000-01-01".
    		if (!StringUtils.isEmpty(map.getPeriodRef())) {
    			XmtPeriod xmtPeriod = report.getTemplate().getPeriod(map.getPeriodRef());
    			if (xmtPeriod != null) {
    				switch (concept.getPeriodType()) {
    				case Instant:
    					Instant instant = period.getInstantElement();
    					String v = resolveDateValue(
    							StringUtils.isEmpty(xmtPeriod.instant) ? xmtPeriod.endDate : xmtPeriod.instant);
    					if (!StringUtils.isEmpty(v))
    						instant.setInnerText(v);
    					else
    						instant.setInnerText("1000-01-01");

    					break;
    				case Duration:
    					StartDate startDate = period.getStartDateElement();
    					String startValue = resolveDateValue(xmtPeriod.startDate);
    					if (!StringUtils.isEmpty(startValue))
    						startDate.setInnerText(startValue);
    					else
    						startDate.setInnerText("1000-01-01");
    					EndDate endDate = period.getEndDateElement();
    					String endDateText = resolveDateValue(xmtPeriod.endDate);
    					if (!StringUtils.isEmpty(endDateText))
    						endDate.setInnerText(endDateText);
    					else
    						endDate.setInnerText("1000-01-01");
    					break;
    				default:
    					break;

    				}
    			} else {
    				// A missing template period only prints a warning, and the default dates stay
    				// in place.
    				System.err.println("periodRef missing: " + map.getPeriodRef());
    			}
    		}

    		// Deduplicates dimension definitions inside one mapping by XmtOcc equality, so a
    		// repeated occ is applied once.
    		Set<XmtOcc> dupSet = new HashSet<>();
    		if (map.getAxisValues() != null) {
    			// A single axis value can carry an occRef, a source and a dimension/member pair.
    			// The three branches are not exclusive, so all present parts are applied in that
    			// order.
    			for (AxisValue ax : map.getAxisValues()) {
    				//处理引用的OCC
    				if ( !StringUtils.isEmpty(ax.occRef) ) {
    					XmtOcc occ = report.getTemplate().getOcc(ax.occRef);
    					if (occ != null) {
    						if (dupSet.contains(occ)) {							
    							// 去重
    							continue;
    						} else {
    							dupSet.add(occ);
    							// NonXdt occs copy their raw child elements into the chosen
    							// container. Auto placement copies nothing in this branch.
    							if (occ.getOccType() == OccType.NonXdt) {
    								// 把元素下所有子节点复制到Scenario或Segment
    								if (occ.contextElement == OccContextElement.Segment)
    									appendSegmentNodes(ctx, occ.getOwnerElement().getChildren());
    								else if (occ.contextElement == OccContextElement.Scenario)
    									appendScenarioNodes(ctx, occ.getOwnerElement().getChildren());// 为scenario中复制节点
    							} else if (occ.getOccType() == OccType.ExplictDimension) {
    								// Explicit and typed occs go through applyOcc whatever their
    								// container, and the boolean result is ignored here.
    								if (occ.contextElement == OccContextElement.Segment) {
    									applyOcc(ctx, occ);
    								} else if (occ.contextElement == OccContextElement.Scenario)
    									applyOcc(ctx, occ);
    								else
    									applyOcc(ctx, occ);
    							} else if (occ.getOccType() == OccType.TypedDimension) {
    								if (occ.contextElement == OccContextElement.Segment) {
    									applyOcc(ctx, occ);
    									}
    								else if (occ.contextElement == OccContextElement.Scenario) {
    									applyOcc(ctx, occ);
    									}
    								else {
    									applyOcc(ctx, occ);
    									}
    							}
    						}
    					}
    				}
    				//处理引用的科目
    				if ( !StringUtils.isEmpty(ax.source) ) {
    					// A source names a workbook dimension mapping. Its member comes from
    					// dimensionValues, which setDimensionValue fills, and the taxonomy concept
    					// decides typed or explicit.
    					IMapInfo info = workbookMapping.tryGetMapping(ax.source);
    					if (info != null) {
    						MapDimension dim = info instanceof MapDimension ? (MapDimension) info : null;
    						if (dim != null) {
    							//创建OCC
    							XmtOcc occ = new XmtOcc(null);
    							XbrlConcept concept2 = instance.getOwnerDTS()
    									.getConcept(dim.getConcept());
    							occ.setOccType(
    									concept2.isTypedDimension() ? OccType.TypedDimension : OccType.ExplictDimension);
    							occ.contextElement = OccContextElement.Auto;
    							occ.setDimension(dim.getConcept());
    							occ.setMember(getDimensionValue(dim));
    							if (dupSet.contains(occ)) {
    								// 去重
    								continue;
    							} else {
    								// A dropped typed dimension abandons the whole context: null
    								// is returned and nothing is cached.
    								if (!applyOcc(ctx, occ))
    								return null;
    							}
    						}

    					} else {
    						log.error("科目引用的维度不存在：" + map.toString() + " -> " + ax.source);
    					}
    				}
    				
    				// A direct dimension/member pair is always explicit, and it is skipped here
    				// when it is the dimension's default member.
    				if (!StringUtils.isEmpty(ax.dimension) && !StringUtils.isEmpty(ax.member)
    						&& !isDefaultDimensionMember(ax.dimension,ax.member)){
    					//创建OCC
						XmtOcc occ = new XmtOcc(null);
						occ.setOccType(OccType.ExplictDimension);
						occ.contextElement = OccContextElement.Auto;
						occ.setDimension(ax.dimension);
						occ.setMember(ax.member);
						if (dupSet.contains(occ)) {
							// 去重
							continue;
						} else {
							dupSet.add(occ);
							applyOcc(ctx, occ);							
						}
					}
    			}
    		}

    		// finishContext may return the id of an existing equivalent context. That id is what
    		// gets cached.
    		String id=finishContext(concept,ctx);
    		key.name=id;
    		cache.put(key, key);
    		return id;
    	}

	/**
	 * True only when both dimension and member resolve to taxonomy concepts and the member is the
	 * dimension's declared default. An unknown dimension gives false.
	 */
	private boolean isDefaultDimensionMember(String dimension, String member) {
		XbrlConcept dim = this.taxonomy.getConcept(dimension);
		if (dim!=null)
		{
			XbrlConcept mem = this.taxonomy.getConcept(member);
			QName defaultMem = this.taxonomy.getDefaultDimensionMember(dim.getQName());
			return defaultMem!=null && mem!=null && defaultMem.equals(mem.getQName());
		}
		return false;
	}

	/**
	 * Text-import build: the period is the calendar year of the item's end date, with optional
	 * scenario dimensions. The abstract built first is looked up in contextAbstractIndex, so an
	 * equivalent context is reused before any new one is created.
	 */
	public String build(XbrlConcept concept, TargetItem item, boolean isAxis, List<TxtAxis> axisList, String separate,
			ContextAbstract abstract1) {
		abstract1 = buildAbstract(item, concept, abstract1, axisList, separate);
		if (contextAbstractIndex==null)
		{
			contextAbstractIndex = new HashMap<XbrlContextAbstract, Context>();
			for(Context ctx:outputInstance.getContexts())
			{
				contextAbstractIndex.put(new XbrlContextAbstract(ctx), ctx);
			}
		}
		buildMode = BuildMode.ContextAbstract;
		Context old = contextAbstractIndex.get(abstract1);
		if (old!=null)
			return old.getId();
		Context ctx = outputInstance.createContext();
		Entity entity = ctx.createEntity();
		Identifier identifier = entity.createIdentifier();
		identifier.setScheme(getDefaultScheme());
		identifier.setIdentifierValue(getDefaultIdentifier());
		entity.appendChild(identifier);
		ctx.appendChild(entity);
		Period period = ctx.createPeriod();
		// Duration spans the whole year of the item's end date, and instant is that year's last
		// day. Both are taken from the date's first four characters.
		switch (concept.getPeriodType()) {
		case Duration: {
			StartDate startDate = period.createStartDate();
			startDate.setInnerText(yearStart(item.getEndDate()));
			period.appendChild(startDate);
			EndDate endDate = period.createEndDate();
			endDate.setInnerText(yearEnd(item.getEndDate()));
			period.appendChild(endDate);

		}
			break;
		case Instant: {
			Instant instance = period.createInstant();
			instance.setInnerText(yearEnd(item.getEndDate()));
			period.appendChild(instance);
		}
			break;
		default:
			break;
		}

		ctx.appendChild(period);
		// An org code equal to separate adds the fixed
		// ConsolidatedAndIndividualFinancialStatementAxis / SeparateMember pair. The axis list
		// then adds further explicit members, skipping default members.
		if (isAxis) {
			XdmElement scenario = getOrCreateScenario(ctx);
			if (item.getOrgCode().trim().equals(separate)) {
				ExplicitMember member = ctx.createExplicitMember();
				member.setAttribute("dimension", "cas:ConsolidatedAndIndividualFinancialStatementAxis");
				member.setInnerText("cas:SeparateMember");

				scenario.appendChild(member);
			}
			if (axisList!=null&&axisList.size()>0)
			//添加多维度
			for(TxtAxis axis : axisList){

				QName dim = toQName(axis.getDimension());
				QName mem = toQName(axis.getMember());
				// Unresolvable dimension or member strings are still written as given, because
				// only a resolved default member is skipped.
				if (dim!=null && mem!=null && mem.equals(outputInstance.getOwnerDTS().getDefaultDimensionMember(dim)))
				{
					//跳过默认成员
					continue;
				}
				ExplicitMember member = ctx.createExplicitMember();
				member.setAttribute("dimension", axis.getDimension());
				member.setInnerText(axis.getMember());

				scenario.appendChild(member);
			}

		}
		return finishContext(concept, ctx);

	}
	/**
	 * 根据上下文指定必须的维度
	 * @param concept
	 * @param ctx
	 * @return contextId
	 */
	private String finishContext(XbrlConcept concept, Context ctx) {
		// Empty containers are removed before compiling and wrapping, so an empty scenario or
		// segment does not make otherwise equal contexts differ.
		Scenario scenario = ctx.getScenario();
		if (scenario!=null && scenario.elements().length==0)
		{
			scenario.getParent().removeChild(scenario);
			scenario=null;
		}
		Segment segment = ctx.getSegment();
		if (segment!=null && segment.elements().length==0)
		{
			segment.getParent().removeChild(segment);
			segment=null;
		}
		// The context is compiled before the wrapper is built, because the wrapper and XdtEqual2
		// rely on the compiled dimension data.
		ctx.miniCompile(builder.getProcessContext());
		ContextWrapper wrapper = new ContextWrapper(ctx);
		ctx.setContextWrapper(wrapper);
		// The wrapper narrows the search to a group of candidates, and XdtEqual2 gives the final
		// equality. On a match the new context is removed and the existing id is returned.
		Object ref = _contextGroups.get(wrapper);
		if (ref != null) {
		    if (ref instanceof  Context)
		    {
		    	Context c = (Context)ref;
		    	if (c.XdtEqual2(ctx)) {
		    		outputInstance.removeChild(ctx);
		    		return c.getId();
		    	}
		    } else if (ref instanceof Context[]) {
		    	for(Context c : (Context[])ref){
		    	if (c.XdtEqual2(ctx)) {
		    		outputInstance.removeChild(ctx);
		    		return c.getId();
		    	}
		    	}
		    }
		}
		// With buildNew off, a context with no equivalent is discarded and null is returned.
		if (buildNew == false && ctx.getParent() == outputInstance) {
			outputInstance.removeChild(ctx);
			return null;
		}
		ctx.setId(buildContextId(ctx));
		
		String baseId = ctx.getId();
		String contextId = baseId;
		XdmDocument ownerDoc = outputInstance.getOwnerDocument();
		XdmElement exists = ownerDoc.getElementById(contextId);
		int suffix = 1;
		// An id taken by another element gets a numeric suffix starting at 2. For example, if "X"
		// exists the id becomes "X_2", and if that exists too it becomes "X_3".
		while (exists != null) {
			if (exists == ctx) {
				break;
			}
			contextId = baseId + "_" + (++suffix);
			exists = ownerDoc.getElementById(contextId);
		}
		// This is a reference comparison: it is true only when the loop built a new string.
		if (contextId != baseId) {
			ctx.setId(contextId);
		}
		if (this.lastContext != null) {
			outputInstance.insertAfter(ctx, this.lastContext);
		} else
			outputInstance.appendChild(ctx);
		lastContext = ctx;

		// The context joins _contextGroups only when its wrapper had no group. If a group existed
		// but held no equal context, the new context is not added to it.
		if (ref == null) {
		    _contextGroups.put(wrapper, ctx);
        }

		// 根据上下文指定必须的维度
		Object tag=ctx.getTag();
		List<QName> extDimesions = tag instanceof List ? (List<QName>)tag:null;
		ctx.setTag(null);
		if (extDimesions!=null &&extDimesions.size()>0 && concept!=null)
		{
				// Relocation is attempted only when the taxonomy defines dimensional relationship
				// sets and a concept is known. The plain-period build passes null and so skips it.
				if (outputInstance.getOwnerDTS().getAllDRS()!=null && outputInstance.getOwnerDTS().getAllDRS().size()>0)
				{
				boolean hasNonXdtOccScenario= scenario==null?false:scenario.hasNonXdtOcc();
				boolean hasNonXdtOccSegment=segment==null?false:segment.hasNonXdtOcc();
				DimensionMatch dimMatch = findHypercubeMatch(outputInstance.getOwnerDTS(), concept, ctx, extDimesions,hasNonXdtOccSegment,hasNonXdtOccScenario);
				// After members move, a container that was emptied is removed and the context is
				// reprocessed so its compiled data matches the new structure.
				if (dimMatch!=null && dimMatch.changed)
				{
					if (segment!=null && segment.elements().length==0)
					{
						segment.getParent().removeChild(segment);
					}
					if (scenario!=null && scenario.elements().length==0)
					{
						scenario.getParent().removeChild(scenario);
					}
					ctx.process(builder.getProcessContext());
				}
				}
		}
		
		XmlHelper.removeRedundantNamespaceDecl(ctx);
		// Only the text-import path indexes by abstract. Mapping-path contexts are found through
		// the PeriodKey cache instead.
		if (buildMode==BuildMode.ContextAbstract){
			XbrlContextAbstract ca= new XbrlContextAbstract(ctx);
			contextAbstractIndex.put(ca, ctx);
		}
		return ctx.getId();
	}
	/**
	 * Fills the passed abstract, or a new one, with period type, yearly dates and dimensions.
	 * resetCache must come after these setters, so lookups use the updated values.
	 */
	private ContextAbstract buildAbstract(TargetItem item, XbrlConcept concept, ContextAbstract abstract1, List<TxtAxis> axisList, String separate) {
		if (abstract1==null)
			abstract1= new ContextAbstract();
		abstract1.setPeriodType(concept.getPeriodType());
		if (concept.getPeriodType()==PeriodType.Duration)
		{
			abstract1.setStartDate(yearStart(item.getEndDate()));
			abstract1.setEndDate(yearEnd(item.getEndDate()));
		}
		else if (concept.getPeriodType()==PeriodType.Instant)
		{
			abstract1.setInstant(yearEnd(item.getEndDate()));
		}
		//维度
		abstract1.setDimensions(buildDimensions(item,axisList,separate));
		abstract1.resetCache();
		return abstract1;
	}
	/**
	 * Builds the dimension map the same way the text build writes members. Unresolvable or default
	 * members are left out, so the map only holds QName pairs.
	 */
	private Map<QName, Object> buildDimensions(TargetItem item, List<TxtAxis> axisList, String separate) {
		Map<QName,Object> d=new HashMap<QName,Object>();
		//separate and combine
		if (item.getOrgCode().trim().equals(separate.trim())){
			QName dimension = toQName("cas:ConsolidatedAndIndividualFinancialStatementAxis");
			QName mem = toQName("cas:SeparateMember");
			d.put(dimension, mem);
		}
		//multi
		if (axisList!=null&&axisList.size()>0)
		for(TxtAxis axis : axisList){
			QName dim = toQName(axis.getDimension());
			QName mem = toQName(axis.getMember());
			if (dim==null || mem==null || mem.equals(outputInstance.getOwnerDTS().getDefaultDimensionMember(dim)))
			{
				//跳过默认成员
				continue;
			}
			d.put(dim, mem);
		}
		return d;
	}

	
	/**
	 * Takes the first four characters as the year and returns January 1 of that year. An input
	 * shorter than four characters throws.
	 */
	private String yearStart(String endDay)
	{
		return endDay.substring(0,4)+"-01-01";
	}
	/**
	 * Returns December 31 of the year in the first four characters.
	 */
	private String yearEnd(String endDay)
	{
		return endDay.substring(0,4)+"-12-31";
	}
	/**
	 * @param hasNonXdtOccSegment segment中是否有非XDT内容
	 * @param hasNonXdtOccScenario scenario中是否有非XDT内容
	 * @return null:不匹配.
	 */
	private DimensionMatch findHypercubeMatch(TaxonomySet dtsList, XbrlConcept concept, Context ctx, List<QName> extDimesions, boolean hasNonXdtOccSegment, boolean hasNonXdtOccScenario) {
		// A context without dimension contents never matches. Otherwise each relationship set's
		// hypercubes for the concept are tried in turn, and the first full match (score 100) is
		// returned.
		if (ctx.getDimensionContents()==null || ctx.getDimensionContents().size()==0)
			return null;
		if (dtsList!=null)
		for(XdtDRS drs : dtsList.getAllDRS().values())
		{
			XdtCompiledHypercube[] hypercubes = drs.tryGetHypercubes(concept);
			if (hypercubes!=null)
			{
				DimensionMatch match = this.matchHypercubes(hypercubes,ctx, extDimesions,hasNonXdtOccSegment,hasNonXdtOccScenario);
				if (match!=null && match.matchScore==100)
				{
					return match;
				}
			}
		}
		return null;
	}
	/**
	 * @param hasNonXdtOccSegment segment中是否有非XDT内容
	 * @param hasNonXdtOccScenario scenario中是否有非XDT内容
	 * @return null:不匹配.
	 */
	private DimensionMatch matchHypercubes(
			XdtCompiledHypercube[] hypercubes,
			Context ctx,
			List<QName> extDimesions, boolean hasNonXdtOccSegment, boolean hasNonXdtOccScenario) {
		// Scores how the context's dimensions fit a set of hypercubes. A dimension counts for a
		// hypercube's container only if it already sits there or is in the Auto list. Every
		// dimension must score in at least one hypercube. When all do, Auto dimensions are moved
		// to the container that scored them, and changed reports whether anything moved.
		DimensionMatch matchResult=new DimensionMatch();
		Map<QName, MemberElement[]> dimMap = ctx.getDimensionContents();
		// One counter per dimension, indexed by map iteration order. Both container loops walk the
		// same map, so the same index always refers to the same dimension.
		int [] counters=new int[dimMap.size()];

		for(XdtCompiledHypercube hd: hypercubes)
		{
			switch (hd.getContextElement())
			{
				case Segment:
				{
					int counter =-1;
					// A closed hypercube rejects containers holding non-dimensional content.
					if (hasNonXdtOccSegment&&hd.isClosed())
						return null;
					for(Map.Entry<QName, MemberElement[]> e : dimMap.entrySet())
					{
						QName dimName = e.getKey();
						//typeMember只有第一个有含义.
						MemberElement member = e.getValue()[0];
						if (!extDimesions.contains(dimName) &&  member.getContainerType()!= ContextElementType.Segment)
						{
							//存在既不在该容器里面,也不在额外维度里面的维度
							return null;
						}
						counter=counter+1;
						try {
							int ok = hd.tryDimension(e.getKey(), member.isExplicitMember() ? member.getQName() : null);
					         if (ok!=0) {
								counters[counter]=counters[counter]+ok;
								matchResult.matchScore+=ok;
								matchResult.segmentDimensions.add(e.getKey());
							}
						} catch (Exception e2) {
							e2.printStackTrace();
							return null;
						}
					}
				}	break;
				case Scenario:
				{
					int counter =-1;
					if (hasNonXdtOccScenario&&hd.isClosed())
						return null;
					for(Map.Entry<QName, MemberElement[]> e : dimMap.entrySet())
					{
						counter=counter+1;
						QName dimName = e.getKey();
						//typeMember只有第一个有含义.
						MemberElement member=e.getValue()[0];
						if (!extDimesions.contains(dimName)&&  member.getContainerType()!= ContextElementType.Scenario)
						{
							//存在既不在该容器里面,也不在额外维度里面的维度
							return null;
						}
						try {
							int ok = hd.tryDimension(e.getKey(), member.isExplicitMember() ? member.getQName() : null);
					         if (ok!=0) {
								counters[counter]=counters[counter]+ok;
								matchResult.matchScore+=ok;
								matchResult.scenarioDimensions.add(e.getKey());
							}
						} catch (Exception e2) {
							e2.printStackTrace();
							return null;
						}
					}
				}	break;
				default:
					break;
			}
		}
        // Any dimension that no hypercube accepted makes the whole match fail.
        for (int count : counters) {
            if (count == 0)
                return null;
        }
        matchResult.matchScore=100;
        //把额外的维度移到正确的容器
        for(QName d: extDimesions)
        {
        	MemberElement e = ctx.getDimensionValue(d);
        	ContextElementType current = e.getContainerType();
        	ContextElementType required = matchResult.getContainerType(d);
        	if (current!=required)
        	{
        		XdmElement newParent=null;
        		switch (required)
        		{
        		case Scenario:
        			newParent=getOrCreateScenario(ctx);
        			break;
        		case Segment:
        			newParent=getOrCreateSegment(ctx);
        			break;
        		default:
        			// An Auto dimension that neither container accepted ends the match with null.
        			return null;
        		}
        		if (e.getParent()!=newParent)
        		{
        			newParent.appendChild(e);
        			matchResult.changed=true;
        		}
        	}
        }
        return matchResult;
	}
	/**
	 * An empty start date makes an instant context on the end date; otherwise it builds a
	 * duration. A null concept is passed on, so no hypercube relocation happens.
	 */
	public String build(String periodStartDate2, String periodEndDate2) {
		Context ctx = outputInstance.createContext();
		Entity entity = ctx.createEntity();
		Identifier identifier = entity.createIdentifier();
		identifier.setScheme(getDefaultScheme());
		identifier.setIdentifierValue(getDefaultIdentifier());
		entity.appendChild(identifier);
		ctx.appendChild(entity);
		Period period = ctx.createPeriod();
		if (StringUtils.isEmpty(periodStartDate2)) {
			Instant instance = period.createInstant();
			instance.setInnerText(periodEndDate2);
			period.appendChild(instance);
		} else {
			XdmElement startDate = period.createStartDate();
			startDate.setInnerText(periodStartDate2);
			period.appendChild(startDate);
			XdmElement endDate = period.createEndDate();
			endDate.setInnerText(periodEndDate2);
			period.appendChild(endDate);
		}
		ctx.appendChild(period);
		return finishContext(null, ctx);
	}

	private String getDefaultScheme() {
		return builder.getDefaultScheme();
	}

	private String getDefaultIdentifier() {
		return builder.getDefaultIdentifier();
	}

	/**
	 * Builds a readable id from the period and the members. Dimensional contexts get "FY" plus the
	 * dash-free dates and "e2" (instant) or "d2" (duration). Plain contexts get "C_instant_" or
	 * "C_duration_" with the dates as written. Member tokens such as "Dim_Mem" are sorted and
	 * appended with "_", and all spaces are removed.
	 */
	private String buildContextId(Context item) {
		StringBuilder builder = new StringBuilder();
		Period period = item.getPeriod();
		if (item.getPeriodType() == PeriodType.Instant) {
			if (item.getDimensionContents().size() > 0) {
				builder.append("FY").append(StringUtils.replace(period.getInstant(), "-", "")).append("e2");
			} else
				builder.append("C_instant_").append(period.getInstant());

		} else {
			if (item.getDimensionContents().size() > 0) {
				builder.append("FY").append(StringUtils.replace(period.getStartDate(), "-", ""));
				builder.append("-").append(StringUtils.replace(period.getEndDate(), "-", "")).append("d2");
			} else
				builder.append("C_duration_").append(period.getStartDate()).append("_").append(period.getEndDate());
		}
		ArrayList<String> list = new ArrayList<>();
		if (item.getSegment()!=null)
		{
			// Explicit members give dimension and member local names, typed members give dimension
			// and text, and any other element gives its own name and text.
			for(XdmNode node = ((XdmNode)item.getSegment()).getFirstChild(); node!=null ; node=node.getNextSibling())
			{
				// 只处理元素节点
				if (node.getNodeNature()==Node.ELEMENT){
					if (node instanceof ExplicitMember){
						ExplicitMember ex = (ExplicitMember)node;
						 list.add(ex.getDimension().getLocalPart() + "_" + ex.getDimensionContent().getLocalPart());
					} else if (node instanceof TypedMember){
						TypedMember ex = (TypedMember)node;
						 list.add(ex.getDimension().getLocalPart() + "_" + ex.getInnerText());
					}
					else
					{
						 list.add(node.getLocalName() + "_" + node.getInnerText());
					}
				}
				
			}
		}
		
		if (item.getScenario()!=null)
		{
			for(XdmNode node = ((XdmNode)item.getScenario()).getFirstChild(); node!=null ; node=node.getNextSibling())
			{
				// 只处理元素节点
				if (node.getNodeNature()==Node.ELEMENT){
					if (node instanceof ExplicitMember){
						ExplicitMember ex = (ExplicitMember)node;
						 list.add(ex.getDimension().getLocalPart() + "_" + ex.getDimensionContent().getLocalPart());
					} else if (node instanceof TypedMember){
						TypedMember ex = (TypedMember)node;
						 list.add(ex.getDimension().getLocalPart() + "_" + ex.getInnerText());
					}
					else
					{
						 list.add(node.getLocalName() + "_" + node.getInnerText());
					}
				}
				
			}
		}
		
		// Sorting makes the id independent of member order and container, so the same members
		// always produce the same suffix.
		String[] vals = list.toArray(new String[list.size()]);
		Arrays.sort(vals);
		for (String v : vals) {
			builder.append("_").append(v);
		}
		return builder.toString().replace(" ", "");

	}
	
	/**
	 * Returns the member set for a workbook dimension mapping, or null for a null mapping or an
	 * unset dimension.
	 */
	String getDimensionValue(MapDimension dim){
		if (dim == null)
			return null;
		return this.dimensionValues.get(dim);
	}
	/**
	 * An empty member removes the entry. The cache is always cleared, because cached ids depend on
	 * these values.
	 */
	void setDimensionValue(MapDimension dim,String member){
		//clear cache
		if (dim!=null)
		{
			if (!StringUtils.isEmpty(member))
				this.dimensionValues.put(dim, member);
			else
				this.dimensionValues.remove(dim);
		}
		if (cache!=null)
		{
			cache .clear();
		}
	}
	/**
	 * Clears the cache even for a null dimension.
	 */
	void removeDimensionValue(MapDimension dim){
		if (dim!=null)
		{
			dimensionValues.remove(dim);
		}
		if (cache!=null)
		{
			cache .clear();
		}
	}
	
	/**
	 * Current member per workbook dimension mapping, read when a mapping refers to a dimension by
	 * source.
	 */
	private Map<MapDimension, String> dimensionValues=new HashMap<>();
	
	enum BuildMode
	{
		None,
		ContextAbstract,
		MapItemType,
	}
	/**
	 * Checks the fast cases first: identity, then a null context, then differing wrapper hash
	 * codes. Next it checks membership in the wrapper's group, and only then falls back to a full
	 * XDT comparison.
	 */
	boolean isSameContext(ContextWrapper left, Context right)
	{
		if(left.getContext()==right)
			return true;
		if(left.getContext()==null || right==null)
			return false;
		ContextWrapper wrapper = right.getContextWrapper();
		if(wrapper!=null&&wrapper.hashCode()!=left.hashCode())
			return false;
		Object ref = _contextGroups.get(left);
		if (ref != null) {
		    if (ref instanceof  Context)
		    {
		    	Context c = (Context)ref;
		    	return c==right;
		    } else if (ref instanceof Context[]) {
		    	for(Context c : (Context[])ref){
		    	if (c==right) {
		    		return true;
		    	}
		    	}
		    }
		}
		return left.getContext().XdtEqual2(right);
	}
	/**
	 * Result of matchHypercubes: the score, whether members moved, and which dimensions each
	 * container accepted.
	 */
	class DimensionMatch
	{
		int matchScore;//匹配分数,完全匹配时为100
		boolean changed;//结构发生变化
		List<QName> segmentDimensions=new ArrayList<>();
		List<QName> scenarioDimensions=new ArrayList<>();
		boolean isScenarioDimension(QName dimension)
		{
			return this.scenarioDimensions.contains(dimension);
		}
		/**
		 * Segment takes precedence when a dimension appears in both lists, and None means no
		 * container accepted it.
		 */
		ContextElementType getContainerType(QName dimension)
		{
			if (this.segmentDimensions.contains(dimension))
				return ContextElementType.Segment;
			if (this.scenarioDimensions.contains(dimension))
				return ContextElementType.Scenario;
			return ContextElementType.None;
		}
	}
	
	/**
	 * Compares the fact's period with the mapping's expected period. The pair's key holds the
	 * start and its value the end or instant. Without a periodRef the builder's dates are used. A
	 * missing template period only prints a warning and counts as a match.
	 */
	private boolean matchesPeriod(Fact item, MapItemType statementMap) {
		Context c= item.getContext();
		Pair<String, String> period=c.getPeriodDuration();
		XbrlConcept concept = item.getConcept();
		if (StringUtils.isEmpty(statementMap.getPeriodRef()))
		{
			switch (concept.getPeriodType()) {
			case Duration:{
				if (!StringUtils.equals(period.getKey(),periodStartDate))
				{
					return false;
				}
				if (!StringUtils.equals(period.getValue(),periodEndDate))
				{
					return false;
				}
			}	break;
			case Instant: {
				if (!StringUtils.equals(period.getValue(),periodEndDate))
				{
					return false;
				}
			}
				break;
			default:
				break;
		}
		}
		else
		{
			XmtPeriod t = report.getTemplate().getPeriod(statementMap.getPeriodRef());
			if (t!=null)
			{
				switch (concept.getPeriodType()) {
				case Duration:{
					String resolvedStartDate = resolveDateValue(t.startDate);
					if (!StringUtils.equals(period.getKey(),resolvedStartDate))
					{
						return false;
					}
					String resolvedEndData = resolveDateValue(t.endDate);
					if (!StringUtils.equals(period.getValue(),resolvedEndData))
					{
						return false;
					}
				}	break;
				case Instant: {
					String resolvedInstant = resolveDateValue(StringUtils.isEmpty(t.instant) ? t.endDate : t.instant);
					if (!StringUtils.equals(period.getValue(),resolvedInstant))
					{
						return false;
					}
				}
					break;
				default:
					break;
			}
			}
			else
			{
				System.err.println("periodRef missing: " + statementMap.getPeriodRef());
			}
		}
		return true;
	}
	
	/**
	 * Returns null when the fact does not match the mapping. On a match, it returns the fact's
	 * value on the dynamic axis: a QName for explicit, text for typed. This can also be null when
	 * no source refers to the dynamic axis. The fact must carry exactly as many dimensions as the
	 * mapping has axis values.
	 */
	public Object isDynamicMatch(MapItemType statementMap,Fact item,XbrlConcept dyanmicAxis) {
		//period 判断
		if (statementMap == null) {
			return null;
		}
		List<AxisValue> axisValues = statementMap.getAxisValues();
		if (axisValues==null)
			return null;
		
		if (!matchesPeriod(item,statementMap))
			return null;
		Context ctx=item.getContext();
		Object value=null;
		Map<QName, MemberElement[]> dimensionValues = ctx.getDimensionContents();
		if (dimensionValues.size() != axisValues.size())
			return null;
		for (AxisValue ax : axisValues) {
			// Each axis value is tested by its first non-empty part: a dimension/member pair, then
			// occRef, then source. An axis value with none of these rejects the fact.
			if (!StringUtils.isEmpty(ax.dimension) && !StringUtils.isEmpty(ax.member))
			{
				XbrlConcept dim = taxonomy.getConcept(ax.dimension);
				if (dim==null)
					return null;
				if (dim.isExplicitDimension())
				{
					QName value1 = ctx.getExplicitDimensionValue(dim.getQName());
					XbrlConcept mem = taxonomy.getConcept(ax.member);
					if (value1 == null || mem == null || !value1.equals(mem.getQName())) {
						return null;
					}
				}
				else
				{
					TypedMember m = ctx.getTypedDimensionValue(dim.getQName());
					if (m==null|| !StringUtils.equals(m.getInnerText(), ax.member))
						return null;
				}
			}
			else if (!StringUtils.isEmpty(ax.occRef))
			{
				XmtOcc occ=this.report.getTemplate().getOcc(ax.occRef);
				if (occ==null)
					return null;
				XbrlConcept dim = taxonomy.getConcept(occ.dimension);
				if (dim==null)
					return null;
				if (dim.isExplicitDimension())
				{
					QName value1 = ctx.getExplicitDimensionValue(dim.getQName());
					XbrlConcept mem = taxonomy.getConcept(occ.member);
					if (value1 == null || mem == null || !value1.equals(mem.getQName())) {
						return null;
					}
				}
				else
				{
					TypedMember m = ctx.getTypedDimensionValue(dim.getQName());
					if (m==null|| !StringUtils.equals(m.getInnerText(), occ.member))
						return null;
				}
			} 
			else if (!StringUtils.isEmpty(ax.source)) {
				IMapInfo info = this.workbookMapping.getMapping(ax.source);
				if (info != null) {
					if (info instanceof MapDimension) {
						MapDimension dim = (MapDimension) info;
						XbrlConcept dim2 = taxonomy.getConcept(dim.getConcept());
						if (dim2 == null)
							return null;
						// The dynamic axis is compared by identity with the taxonomy concept and
						// captures the fact's member instead of testing it.
						if (dyanmicAxis==dim2)
						{
							//fact=>axisValue
							if (dim2.isExplicitDimension()) {
								value = ctx.getExplicitDimensionValue(dim2.getQName());
							}
							else
							{
								TypedMember m = ctx.getTypedDimensionValue(dim2.getQName());
								if (m!=null) {
									value = m.getInnerText();
								}
								else
									return null;
							}
						}
						else
						{
							//staticValue match test
							String def = getDimensionValue(dim);
							// A non-dynamic source must equal the current dimensionValues entry.
							// Explicit members are compared as prefixed names.
							if (dim2.isExplicitDimension()) {
								if (!StringUtils.equals(ctx.prefixedName(ctx.getExplicitDimensionValue(dim2.getQName())), def))
									return null;
							}
							else
							{
								TypedMember m = ctx.getTypedDimensionValue(dim2.getQName());
								if (m!=null) {
									if (!StringUtils.equals(m.getInnerText(), def))
										return null;
								}
								else
									return null;
							}
						}
							
					} else {
						return null;
					}
				} else {
					return null;
				}
			}
			else
			{
				return null;
			}

		}
		return value;
	}
	
	/**
	 * Returns the builder parameter as text, or "" when it is unset.
	 */
	private String getParameterString(String name) {
		Object obj = builder.getParameterValue(name);
		if (obj == null)
			return "";
		else
			return obj.toString();
	}
  
}
