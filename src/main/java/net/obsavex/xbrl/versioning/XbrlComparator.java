/*
 * Compares two XBRL instances fact by fact and collects every difference as a ChangeFact in a
 * CompareResult, which a subclass then renders. compare checks the inputs, doCompareAction runs
 * the optional preprocessors, initVariables derives the filters, counts and context groups, and
 * doXbrlCompare walks the facts grouped by QName, handing each concept to compareItems or
 * compareTuples before statCmp tallies the changes. Items pair up when their contexts are
 * equivalent through the shared _groupedContexts map and their units match, and then their values
 * are compared. Tuples pair up by primary key items when the concept has them, and otherwise by
 * structural identity. initVariables must run before doXbrlCompare, because the filters, cmpMode,
 * hasV2WhiteID and the context wrappers stored on each Context all come from it.
 */
package net.obsavex.xbrl.versioning;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ContextWrapper;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.FractionDenominator;
import net.obsavex.xbrl.core.FractionNumerator;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.extensions.EqualExtensions;
import net.obsavex.xbrl.core.extensions.MathUtils;
import net.obsavex.xbrl.excel.utils.Decimal;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.lang.CLRString;
import system.lang.Int32;
import system.qizx.api.QName;
import system.qizx.xdm.XQName;
import system.xmlmind.util.ArrayUtil;

/**
 * Subclasses only supply renderResult; the static compare entry point builds a
 * DefaultXbrlComparator and drives it.
 */
public abstract class XbrlComparator {
	private static final Logger log = LoggerFactory
			.getLogger(XbrlComparator.class);

	/** 记录比较结果和统计变化事实数量 */
	CompareResult result = new CompareResult();

	/** 本次比较传人的参数上下文 */
	CompareContext _ctx;

	/** 元组待比较方式, 通过参数直接设定 */
	private CmpKeyType cmpKeyType;

	/** v1实例的所有事实, 包括元组事实 */
	Map<QName, List<Fact>> _v1Facts;
	/** v2实例的所有事实, 包括元组事实 */
	Map<QName, List<Fact>> _v2Facts;
	/** v1实例文档 */
	XbrlInstance _v1Xbrl;
	/** v2实例文档 */
	XbrlInstance _v2Xbrl;

	/** 含v1 XBRL实例关联的分类标准集 */
	TaxonomySet _v1Dts;
	/** 含v2 XBRL实例关联的分类标准集 */
	TaxonomySet _v2Dts;

	/** 预处理上下文 */
	Map<ContextWrapper, Object> _groupedContexts;

	/** 需要排除比较的事实概念列表，IdValue */
	List<String> _ignoreConcepts;

	/** 指定比较的事实概念列表，IdValue */
	List<String> _whiteConcepts;

	/** 排除比较的事实名称，转化自_ignoreConcepts */
	Set<QName> _blackQNames;

	/** 指定比较的事实名称，转化自_whiteConcepts */
	Set<QName> _whiteQNames;

    /** v1中需要比较的事实id  */
    private Set<String> _v1WhiteFactIDs;

    /** v2中需要比较的事实id*/
    private Set<String> _v2WhiteFactIDs;

    /** v1中不需要比较的事实id */
    private Set<String> _v1BlackFactIDs;

    /** v2中不需要比较的事实id */
    private Set<String> _v2BlackFactIDs;
    
    // 报告类型
    private String reportType;
    
    // 报表结束日期
    private String reportEndDate;

	/** 无id对比较 */
	public static final int CMP_FULL = 0;
	/** 黑名单比较 */
	public static final int CMP_BLACK = 1;
	/** 白名单比较 */
	public static final int CMP_WHITE = 2;
	/** 黑白名单比较 */
	public static final int CMP_MIX = 3;
	/** 用id比较 */
	public static final int CMP_FACTID = 4;
	
	/**
	 * -1 means no mode has been chosen yet; initVariables picks one of the CMP_ constants only
	 * while the value from the parameters is still -1.
	 */
	private int cmpMode = -1;

    /**
     * Selects which of the two filters applies: when true, concept-name filtering by cmpMode is
     * used and the fact-id checks pass everything; when false, the name check passes everything
     * and the fact-id sets decide.
     */
    private boolean _filterBySpedifiedQName;
    
    //根据excel数据配置里面的数据，设置比较忽略的字符
    private String _ignoreComparison;
    
    /**
     * Filled by splitting _ignoreComparison on commas; item text found here or empty text makes a
     * fact count as empty, but only while this list is non-empty.
     */
    private List<String> ignoreStrList = new ArrayList<String>();
    
	// 根据excel数据配置里面的数据，设置比较时忽略对比不同的纯shares 单位
	private boolean ignorePureShareUnit = false;

	// 根据excel数据配置里面的数据，设置比较时采用最小精度
	private boolean minPrecision = false;

	/**
	 * When true, v2 facts left over after the v1 pass are matched again against the remaining v1
	 * slots instead of being reported straight away as one-sided; it is set only when name
	 * filtering is off.
	 */
	private boolean hasV2WhiteID;
	
	/** 存放不同点对比详情, 包括元组, 之后视情况进行统计更新 到result对象里  */
	private List<ChangeFact> _changeFacts;
	
	/**
	 * Scratch list shared by the tuple matching in compareTuples; it is cleared before each
	 * isIdenticalTuple call and copied into the new ChangeFact, so stored results never hold this
	 * list itself.
	 */
	private List<ChangeFact> childChanged = new ArrayList<>();

	/**
	 * Name filter, used only when _filterBySpedifiedQName is set: CMP_FULL passes everything,
	 * CMP_WHITE and CMP_MIX pass only names in _whiteQNames (CMP_MIX does not consult the black
	 * set here), CMP_BLACK rejects names in _blackQNames, and any other mode, including
	 * CMP_FACTID, falls through to true.
	 */
	private boolean isNeedCompareFilterByElementName(QName name) {
		if (_filterBySpedifiedQName) {
			if (cmpMode == CMP_FULL) {
				return true;
			}
			// 白名单模式
			if (cmpMode == CMP_WHITE || cmpMode == CMP_MIX) {
				// 包含在白名单中
				if (_whiteQNames.contains(name))
					return true;
				else
					return false;
			}
			// 黑名单模式
			else if (cmpMode == CMP_BLACK)
				// 包含在黑名单中
				if (_blackQNames.contains(name))
					return false;
				else
					return true;
		} else {
			return true;
		}
		return true;
	}

	/**
	 * 确定事实是否需要比较，如果是元组事实，则只要其中的任意事实需要比较，该元组都需要比较
	 * 
	 * @param fact
	 *            事实
	 * @param xbrlNo
	 *            1表示v1实例，2表示v2实例
	 * @return
	 */
	private boolean isNeedCompareFilterByFactID(Fact fact, int xbrlNo) {
		if (fact == null) {
			return false;
		}
        if (!_filterBySpedifiedQName) {
        	//添加根据id去判断是否需比较
    		boolean ok = _isNeedCompareFilterByFactID(fact, xbrlNo);
    		// A tuple whose own id fails is still compared if any descendant passes, checked
    		// recursively; for example a tuple with no id holding a child whose id is in the white
    		// set returns true.
    		if (!ok) {
    			if (fact.isTuple()) {
    				for (Fact child : fact.getFacts()) {
    					if (isNeedCompareFilterByFactID(child, xbrlNo))
    						return true;
    				}	
    					
    			}
    		}
    		return ok;
        } else {
            return true;
        }

	}

	/**
	 * Per-fact id check without the tuple recursion. Only CMP_FACTID mode looks at ids at all; a
	 * blank id fails, an id in the instance's white set passes, and every other id fails, so
	 * membership in the black set gives the same false as not being listed.
	 */
	private boolean _isNeedCompareFilterByFactID(Fact fact, int xbrlNo) {
		if (fact == null) {
			return false;
		}
		if (!_filterBySpedifiedQName) {
			// 无id对比较
			if (CMP_FACTID != cmpMode) {
				return true;
			}
			String factID = fact.getId();
			// id为空的事实不需要比较
			if(StringUtils.isBlank(factID)){
				return false;
			}
			// xbrlNo selects the id sets of v1 or v2; any other number falls through to the final
			// true.
			if (xbrlNo == 1) {
				if (verificationFactIDs(_v1WhiteFactIDs, factID)) {
					return true;
				} else if (verificationFactIDs(_v1BlackFactIDs, factID)) {
					return false;
				} else {
					return false;
				}

			} else if (xbrlNo == 2) {
				if (verificationFactIDs(_v2WhiteFactIDs, factID)) {
					return true;
				} else if (verificationFactIDs(_v2BlackFactIDs, factID)) {
					return false;
				} else {
					return false;
				}
			}
		} else {
			return true;
		}
		return true;
	}
	
	/**
	 * 确认事实是否与报告结束日期匹配
	 * 仅当报告类型为 PB0002 或 PB0003 时，通过事实的上下文引用匹配报告结束日期
	 * @param fact
	 * @return
	 */
	private boolean factNeedCompare(Fact fact){
		
		// With no report type or end date, or when the context asks to compare previous-period
		// data, every fact is kept.
		if(StringUtils.isEmpty(reportType) || StringUtils.isEmpty(reportEndDate)){
			return true;
		}
		
		if(_ctx.isComparisonPreviousPeriodData()){
			return true;
		}
		
		// For these two report types the dashes are removed from the end date and the fact is kept
		// only when its contextRef contains the result as a substring; the field keeps the
		// stripped form, so later calls see the same value.
		if("PB0002".equals(reportType) || "PB0003".equals(reportType)){
			reportEndDate = reportEndDate.replace("-", "");
			if(!StringUtils.contains(fact.getContextRef(), reportEndDate)){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 验证factID是否存在set中
	 * 
	 * @param factIDs
	 * @param factID
	 * @return true 存在
	 */
	private boolean verificationFactIDs(Set<String> factIDs, String factID) {
		// A null or empty set never contains the id.
		if (factIDs != null && factIDs.size() > 0) {
			if (factIDs.contains(factID)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 生成Context判断相等需要用的ContextWrapper
	 * 
	 * @param group
	 * @param contexts
	 */
	private void initContext(Map<ContextWrapper, Object> group,
			List<Context> contexts) {
		// Groups contexts by ContextWrapper equality. Each context also receives its wrapper,
		// which isXdtEqual and the compare loops later read back through getContextWrapper, so
		// this must run before any comparison.
		for (Context ctx : contexts) {
			ContextWrapper key = new ContextWrapper(ctx);
			ctx.setContextWrapper(key);
			Object ctxs = group.get(key);
			// 第一次出现
			if (ctxs == null) {
				group.put(key, ctx);
			} else
			// 已存过一个
			if (ctxs instanceof Context) {
				Context old = (Context) ctxs;
				if (old != ctx) {
					Context[] arr = new Context[] { old, ctx };
					group.put(key, arr);
				}
			} else
			// 已存过多个Context
			if (ctxs instanceof Context[]) {
				Context[] arr = (Context[]) ctxs;
				if (!ArrayUtils.contains((Object[]) ctxs, ctx)) {
					arr = (Context[]) ArrayUtil.append(arr, ctx, Context.class);
					group.put(key, arr);
				}
			} else {
				// Only Context or Context[] values are ever stored, so any other type means the
				// map was filled elsewhere.
				throw new RuntimeException("grouped context value type error.");
			}
		}
	}

	/**
	 * 准备工作，根据配置补充比较忽略条件
	 * 
	 * @param params
	 */
	void initVariables(CompareContext params) {
		// The obsavex:pk attribute on a v1 tuple has the form "prefix:local" and names its key
		// child. The prefix is resolved against the v1 instance, and the child's QName is
		// registered as a tuple primary item for that concept.
		Map<QName, List<Fact>> allFacts = params.getV1Xbrl().getAllFacts(false);
		// Reads every v1 fact, tuples included, and collects the key child named by each tuple's
		// pk attribute.
		for (QName qname : allFacts.keySet()) {
			List<Fact> list = allFacts.get(qname);
			List<QName> arr = new ArrayList<>();
			for (Fact fact : list) {
				if (fact.isTuple()) {
					String value = fact.getAttributeValue("pk",
							"http://www.obsavex.net");
					if (StringUtils.isNotEmpty(value)) {
						// The value must have the form prefix:local, since split[1] is read
						// directly; the prefix is resolved through the v1 instance's namespace
						// declarations.
						String[] split = value.split(":");
						String namespace = params.getV1Xbrl().getNamespaceUri(
								split[0]);
						Fact singleFact = fact.getSingleFact(new XQName(
								namespace, split[1], split[0]));
						if (singleFact == null) {
							log.info(value + "主键对应的元素不存在");
							continue;
						} else {
							arr.add(singleFact.getName());
						}
					}
				}
			}
			// One QName is added per tuple whose pk child exists, so three tuples of a concept
			// that all name the same child register that QName three times.
			if (arr.size() > 0) {
				params.addTuplePrimaryItems(qname, arr.toArray(new QName[arr.size()]));
			}
		}
		
		// cmpKeyType decides in getPrimaryItems whether the registered primary items or the first
		// non-numeric child serve as tuple keys.
		cmpKeyType = params.getCmpKeyType();

		// Replaces the result created at construction, so each run starts from zero counts.
		result = new CompareResult();
		_v1Xbrl = params.getV1Xbrl();
		_v2Xbrl = params.getV2Xbrl();
		_ctx = params;

		_v1Facts = _v1Xbrl.getFacts(false);
		_v2Facts = _v2Xbrl.getFacts(false);
		// 有利于进一步优化, 移除空元组
		removeEmptyTuple(_v1Facts);
		removeEmptyTuple(_v2Facts);

		_v1Dts = _v1Xbrl.getOwnerDTS();
		_v2Dts = _v2Xbrl.getOwnerDTS();
		
		// The same list object is shared with the result, so changes appended during comparison
		// appear in the result without a copy.
		_changeFacts = new ArrayList<>();
		result.setChangeFacts(_changeFacts);

		_ignoreConcepts = params.getIgnoreConcepts();
		_whiteConcepts = params.getWhiteConcepts();
		_v1BlackFactIDs = params.getV1BlackFactIDs();
		_v1WhiteFactIDs = params.getV1WhiteFactIDs();
		_v2BlackFactIDs = params.getV2BlackFactIDs();
		_v2WhiteFactIDs = params.getV2WhiteFactIDs();
 
		cmpMode = params.getCmpMode();
		_filterBySpedifiedQName = params.isSpedified();	
		_ignoreComparison = params.getIgnoreComparison();
		// 按照英文逗号分割成集合
		if(StringUtils.isNotEmpty(_ignoreComparison)){
			// Arrays.asList yields a fixed-size list and the parts are not trimmed: "-, N/A" gives
			// "-" and " N/A" with its leading space.
			ignoreStrList = Arrays.asList(_ignoreComparison.split(","));
		}
		
		// 若模板比较是concept周期，那么按照cmpMode指定的模式进行比较
		// 若模板比较是id周期，不按照cmpMode进行比较
		String templateCmpType = params.getTemplateCmpType();
		// The template comparison type overrides isSpedified: "id" forces fact-id filtering and
		// "concept" forces name filtering; with neither and no concept-QName setting, any
		// non-empty white id set switches to id filtering.
		if ("id".equals(templateCmpType)) {
			_filterBySpedifiedQName = false;
		} else if ("concept".equals(templateCmpType)) {
			_filterBySpedifiedQName = true;
		}  else if( params.isCompareConceptQName() == null ){
			// 以模板比较周期为主，若不存在比较周期的，以实例文档配置为主
			if (_v1WhiteFactIDs != null && !_v1WhiteFactIDs.isEmpty() || 
					 _v2WhiteFactIDs != null && !_v2WhiteFactIDs.isEmpty() ) {
				_filterBySpedifiedQName = false;
			}
		} 
		
		reportEndDate = params.getReportEndDate();
		reportType = params.getReportType();
		
		/***********************统计使用************************/
		// 统计v1实例事实项和元组数
		int itemCount = 0;
		int tupleCount = 0;

		// Counts v1 facts by the kind of their concept; QNames the v1 DTS does not know are
		// skipped.
		for (Map.Entry<QName, List<Fact>> ff : _v1Facts.entrySet()) {
			XbrlConcept concept = _v1Dts.getConcept(ff.getKey());
			if (concept == null) {
				continue;
			}
			// 项事实
			if (concept.isItem()) {
				itemCount += ff.getValue().size();
			}
			// 元组事实
			else {
				tupleCount += ff.getValue().size();
			}
		}
		result.v1ItemCount = itemCount;
		result.v1TupleCount = tupleCount;

        // Derives the mode only when the parameters gave none. Id mode wins when name filtering is
        // off and any of the four id sets is non-empty; otherwise ignore and white concept lists
        // together give CMP_MIX, ignore alone CMP_BLACK, white alone CMP_WHITE, and neither
        // CMP_FULL. For example two ignored concepts and no white list give CMP_BLACK.
        if (cmpMode == -1) {
            if (!_filterBySpedifiedQName && ((_v1BlackFactIDs != null && _v1BlackFactIDs.size() != 0) || (_v1WhiteFactIDs !=null && _v1WhiteFactIDs.size() !=0) || (_v2BlackFactIDs !=null && _v2BlackFactIDs.size() !=0) || (_v2WhiteFactIDs !=null && _v2WhiteFactIDs.size() !=0))) {
                // 根据Id进行比较
                cmpMode = CMP_FACTID;
            } else {
                if ((_ignoreConcepts != null && _ignoreConcepts.size() != 0)
                        || (_whiteConcepts != null && _whiteConcepts.size() != 0)) {
                    // 黑名单忽略配置确定的对比
                    if (_ignoreConcepts != null && _ignoreConcepts.size() != 0) {
                        if (_whiteConcepts != null && _whiteConcepts.size() != 0) {
                            cmpMode = CMP_MIX;
                        } else {
                            cmpMode = CMP_BLACK;
                        }
                        // 白名单
                    } else {
                        cmpMode = CMP_WHITE;
                    }
                } else {
                    cmpMode = CMP_FULL;
                }
            }
        }

		// 处理黑名单
		if (_ignoreConcepts != null && _ignoreConcepts.size() > 0) {
			// Concept ids are resolved through the v1 DTS only; an id it cannot resolve is dropped
			// without notice.
			_blackQNames = new HashSet<QName>();
			for (String name : _ignoreConcepts) {
				XbrlConcept concept = _v1Dts.getConcept(name);
				if (concept != null) {
					_blackQNames.add(concept.getQName());
				}
			}
		}

		// 处理白名单
		if (_whiteConcepts != null && _whiteConcepts.size() > 0) {
			_whiteQNames = new HashSet<QName>();
			for (String name : _whiteConcepts) {
				XbrlConcept concept = _v1Dts.getConcept(name);
				if (concept != null) {
					_whiteQNames.add(concept.getQName());
				}
			}
		}

		itemCount = 0;
		tupleCount = 0;
		for (Map.Entry<QName, List<Fact>> ff : _v2Facts.entrySet()) {
			XbrlConcept concept = _v2Dts.getConcept(ff.getKey());
			if (concept == null) {
				continue;
			}
			// 项事实
			if (concept.isItem()) {
				itemCount += ff.getValue().size();
			}
			// 元组事实
			else {
				tupleCount += ff.getValue().size();
			}
		}
		result.v2ItemCount = itemCount;
		result.v2TupleCount = tupleCount;
		/***********************统计end************************/

		// 预构建上下文结构，用于优化上下文相等判断
		_groupedContexts = new HashMap<ContextWrapper, Object>();

		// Both instances share one map, so an equivalent context in v1 and v2 lands in the same
		// bucket, which is what lets isXdtEqual pair facts across the two documents.
		initContext(_groupedContexts, _v1Xbrl.getContexts());
		initContext(_groupedContexts, _v2Xbrl.getContexts());

		// 根据标识确定是否忽略纯shares 单位
		ignorePureShareUnit = params.isIgnorePureShareUnit();

		// 根据标识确定是否采用最小精度进行校验
		minPrecision = params.isMinPrecision();

		// With name filtering on, hasV2WhiteID keeps its earlier value, false on a fresh
		// comparator.
		if (_filterBySpedifiedQName)
			return;

		hasV2WhiteID = _v2WhiteFactIDs != null && !_v2WhiteFactIDs.isEmpty();
	}

	/**
	 * 仅供子类扩展使用
	 */
	XbrlComparator() {
	}

	/**
	 * Preprocessors run before initVariables and are restored in the finally block whether the
	 * comparison succeeds or throws. Any Throwable is caught and its message stored on the result,
	 * leaving the compared flag unset.
	 */
	private static XbrlComparator doCompareAction(CompareContext params) {
		DefaultXbrlComparator simple = new DefaultXbrlComparator();
		try {
			// 前置预处理
			if (params.getV1Preprocessor() != null) {
				params.getV1Preprocessor().preprocessor(params.getV1Xbrl());
			}
			if (params.getV2Preprocessor() != null) {
				params.getV2Preprocessor().preprocessor(params.getV2Xbrl());
			}

			simple.initVariables(params);
			simple.doXbrlCompare();
			simple.result.setCompared(true);
			return simple;
		} catch (Throwable t) {
			t.printStackTrace();
			simple.result.setErrorMessage(t.getMessage());
		} finally {
			// 前置预处理复原
			if (params.getV1Preprocessor() != null) {
				params.getV1Preprocessor().restore(params.getV1Xbrl());
			}
			if (params.getV2Preprocessor() != null) {
				params.getV2Preprocessor().restore(params.getV2Xbrl());
			}
		}

		return simple;
	}

	/**
	 * Returns an error result at once when either instance is missing; otherwise the result of the
	 * run, with rendering done only after a successful comparison.
	 */
	public static CompareResult compare(CompareContext params) {
		if (params.getV1Xbrl() == null || params.getV2Xbrl() == null) {
			CompareResult result = new CompareResult();
			result.setErrorMessage("必须提供两个实例文档进行比较。");
			return result;
		}

		XbrlComparator cmp = doCompareAction(params);

		// doCompareAction returns the comparator even after a failure; result.isCompared() is false
		// in that case and rendering is skipped.
		if (cmp.result.isCompared()) {
			try {
				cmp.renderResult();
			} catch (IOException e) {
				cmp.result.setErrorMessage(e.getMessage());
			}
		}

		return cmp.result;
	}

	/** 生成最终结果 */
	protected abstract void renderResult() throws IOException;

	/**
	 * 移除空元组，对比较没有任何意义，可加快比较速度
	 * 
	 * @param facts
	 *            代比较的事实集合
	 * @see #isEmpty(Fact)
	 */
	private void removeEmptyTuple(Map<QName, List<Fact>> facts) {
		// Indexes run backwards so that removing an entry does not shift entries not yet visited.
		for (List<Fact> ffs : facts.values()) {
			for (int j = ffs.size() - 1; j > -1; j--) {
				if (isEmpty(ffs.get(j))) {
					ffs.remove(j);
				}
			}
		}
	}

	/**
	 * A nil or null fact is empty, an item is empty when its text is empty, and a tuple is empty
	 * when every child is empty, which includes a tuple with no children.
	 */
	private boolean isEmpty(Fact fact) {
		if (fact == null || fact.isNil())
			return true;

		if (fact.isItem()) {
			return StringUtils.isEmpty(fact.getInnerText());
		} else {
			for (Fact f : fact.getFacts()) {
				if (!isEmpty(f)) {
					return false;
				}
			}
			return true;
		}
	}

	// ----------------------- 比较算法功能 -----------------------

	/**
	 * 比较逻辑：
	 * 
	 * 1、遍历v1事实集中，所有事实的概念名 2、如果v2事实集中也存在此概念名的事实，则进行具体项比较 3、如果v2事实集中不存在此概念名，则所有的v1事实均为变化数据
	 */
	void doXbrlCompare() {
		// Records every v1 QName before any filtering, so the second loop sees only names absent
		// from v1, including names whose concept the v1 DTS does not know.
		Set<QName> processed = new HashSet<QName>();

		for (Map.Entry<QName, List<Fact>> v1 : _v1Facts.entrySet()) {
			QName qname = v1.getKey();

			processed.add(qname);

			XbrlConcept concept = _v1Dts.getConcept(qname);

			if (concept == null)
				continue;

			// 过滤概念
			if (!isNeedCompareFilterByElementName(concept.getQName())) {
				continue;
			}

			List<Fact> v2ff = _v2Facts.get(qname);

			// A concept with no v2 facts reports each v1 fact that passes the id filter as
			// one-sided; unlike the v2-only loop below, factNeedCompare is not applied here.
			if (v2ff == null || v2ff.isEmpty()) {
				// 如果不存在，仅执行一次
				for (Fact v1f : v1.getValue()) {
					//根据id过滤
					if (!isNeedCompareFilterByFactID(v1f, 1)) {
						continue;
					}
					appendChangeDetails(v1f, 1);
				}
				continue;
			}

			// A concept that is neither an item nor a tuple is not compared.
			if (concept.isItem()) {
				compareItems(concept, v1.getValue()
						.toArray(new Fact[v1.getValue().size()]),
						v2ff.toArray(new Fact[v2ff.size()]));
			} else if (concept.isTuple()) {
				compareTuples(concept, v1.getValue()
						.toArray(new Fact[v1.getValue().size()]),
						v2ff.toArray(new Fact[v2ff.size()]));
			}
		}

		// 只存在于v2的事实
		for (Map.Entry<QName, List<Fact>> v2 : _v2Facts.entrySet()) {
			QName qname = v2.getKey();
			if (processed.contains(qname)) {
				continue;
			}
			if (!isNeedCompareFilterByElementName(qname)) {
				continue;
			}
			// 确定该元素不出现在v1中
			List<Fact> v1ff = _v1Facts.get(qname);
			if (v1ff == null) {
				// v2-only facts must pass the id filter and factNeedCompare before being reported.
				for (Fact v2f : v2.getValue()) {
					if (!isNeedCompareFilterByFactID(v2f, 2)) {
						continue;
					}
					if (factNeedCompare(v2f)) {
						appendChangeDetails(v2f, 2);
					}	
				}
			}
		}

		// Counting runs once, after all change records have been appended.
		statCmp();
	}

	/**
	 * Builds the record for a one-sided fact. For a tuple it lists direct children and, for each
	 * nested tuple, that tuple's direct children, so the tree is at most two levels below the
	 * parent; xbrlNo 1 puts the fact on the v1 side, anything else on the v2 side.
	 */
	private void appendChangeDetails(Fact parentFact, int xbrlNo) {
		boolean isFirstXBRLInstance = false;
		if (1 == xbrlNo) {
			// 当前元素属于v1实例文件
			isFirstXBRLInstance = true;
		}
		if (parentFact.isTuple()) {
			List<ChangeFact> childChangeList = new ArrayList<ChangeFact>();
			List<Fact> facts = parentFact.getFacts();
			
			// Tuples and items that count as empty under the ignore strings produce no record at
			// all.
			if (isEmptyItemTuple(facts)) {
				return ;
			}
			
			// 获取子节点
			if (facts != null && facts.size() > 0) {
				for (Fact fact : facts) {
					if (fact.isTuple()) {
						List<ChangeFact> innerChildChangeList = new ArrayList<ChangeFact>();
						List<Fact> innerFacts = fact.getFacts();
						
						if (isEmptyItemTuple(innerFacts)) {
							continue;
						}
						
						if (innerFacts != null) {
							ChangeFact innerTupleCF = null;
							if (isFirstXBRLInstance) {
								// v1
								innerTupleCF = new ChangeFact(fact, null,
										innerChildChangeList);

							} else {
								innerTupleCF = new ChangeFact(null, fact,
										innerChildChangeList);
							}
							// 外层元组
							childChangeList.add(innerTupleCF);
							for (Fact innerFact : innerFacts) {
								ChangeFact innerChildCF = null;
								if (isFirstXBRLInstance) {
									// v1
									innerChildCF = new ChangeFact(innerFact,
											null);
								} else {
									// v2
									innerChildCF = new ChangeFact(null,
											innerFact);
								}
								innerChildChangeList.add(innerChildCF);
							}
						}
					} else {
						ChangeFact childCF = null;
						if (isFirstXBRLInstance) {
							// v1
							childCF = new ChangeFact(fact, null);

						} else {
							// v2
							childCF = new ChangeFact(null, fact);
						}
						childChangeList.add(childCF);
					}
				}
			}

			ChangeFact cf = null;
			if (isFirstXBRLInstance) {
				// v1
				cf = new ChangeFact(parentFact, null, childChangeList);

			} else {
				// v2
				cf = new ChangeFact(null, parentFact, childChangeList);
			}
			_changeFacts.add(cf);
		} else {
			if(isEmptyItem(parentFact)){
				return ;
			}
			// item
			if (isFirstXBRLInstance) {
				// v1
				_changeFacts.add(new ChangeFact(parentFact, null));
			} else {
				// v2
				_changeFacts.add(new ChangeFact(null, parentFact));
			}
		}
	}

	/** 统计差异事实数, 得出是否差异 */
	private void statCmp() {
		// Records flagged as ignored are skipped; items count toward the item totals, while a
		// tuple counts itself and only its direct child tuples.
		for (ChangeFact cf : _changeFacts) {
			if (cf.isIgnored()) { // 空项已忽略
				continue;
			}
			// Type 1 counts as added, 2 as changed and 3 as removed; other types, such as 0 for
			// unchanged and 4 for an ignored parent, are not counted.
			if (cf.isItem()) {
				// 项事实
				switch (cf.getChangeType()) {
				case ChangeFact.CHANGE_TYPE_INSERT:
					result.incAddItemCount();
					break;
				case ChangeFact.CHANGE_TYPE_UPDATE:
					result.incChangeItemCount();
					break;
				case ChangeFact.CHANGE_TYPE_DELETE:
					result.incRemoveItemCount();
					break;
				default:
					break;
				}
			} else { // 处理元组项
				// 对元组自身统计
				dealTupleCount(cf);
				// 对子类统计，包含项和元组和跨元组的项
				List<ChangeFact> children = cf.getChildren();
				
				if (children != null && children.size() > 0) {
					for (ChangeFact tmpCF : children) {
						if (tmpCF.isTuple()) {
							dealTupleCount(tmpCF);
						}
					}
				}
			}
		}
	}

	/** 统计元组事实, 空元组需在前期移除 */
	private void dealTupleCount(ChangeFact cf) {
		// Non-tuple records are ignored, so calling this on an item record changes nothing.
		if (!cf.isTuple()) {
			return;
		}
		switch (cf.getChangeType()) {
		case ChangeFact.CHANGE_TYPE_INSERT:
			result.incAddTupleCount();
			break;
		case ChangeFact.CHANGE_TYPE_DELETE:
			result.incRemoveTupleCount();
			break;
		case ChangeFact.CHANGE_TYPE_UPDATE:
			result.incChangeTupleCount();
			break;
		default:
			break;
		}
	}

	/**
	 * Two contexts are equivalent when they are the same object, or when ctx2 sits in the bucket
	 * of key1 in _groupedContexts. For example, v1 context A and v2 context B with equal wrappers
	 * share the bucket [A, B], so checking wrapper A against B finds B and returns true.
	 */
	boolean isXdtEqual(ContextWrapper key1, ContextWrapper key2) {
		Context ctx2 = key2.getContext();

		if (key1.getContext() == ctx2) {
			return true;
		}

		// A hash mismatch rules out equality before the map lookup.
		if (key1.getContext() == null || ctx2 == null
				|| key1.hashCode() != key2.hashCode()) {
			return false;
		}

		Object value = _groupedContexts.get(key1);

		if (value == null) {
			return false;
		}

		if (value instanceof Context) {
			return (value == ctx2) ? true : false;
		}

		if (value instanceof Context[]) {
			Context[] arr = (Context[]) value;
			for (int i = 0; i < arr.length; i++) {
				if (arr[i] == ctx2) {
					return true;
				}
			}
		}

		return false;
	}

	/** 优化，减少判断空的操作 */
	boolean UEqual(Fact thisFact, Fact otherFact) {
		Unit thisUnit = thisFact.getUnit();
		Unit othrUnit = otherFact.getUnit();

		// 均为null，相等
		if (thisUnit == othrUnit) {
			return true;
		}

		// 均不为null，继续判断
		if (thisUnit != null && othrUnit != null) {
            // 不忽略纯shares 单位
            if (ignorePureShareUnit == false) {
				return thisUnit.isMatch(othrUnit);
			}

			if (thisUnit.isMatch(othrUnit)) {
			    return true;
			}

			// 否则，判断是否为纯shares 单位
			QName[] nums1 = thisUnit.getNumeratorMeasures();
			QName[] deno1 = thisUnit.getDenominatorMeasures();
			QName[] nums2 = othrUnit.getNumeratorMeasures();
			QName[] deno2 = othrUnit.getDenominatorMeasures();

			// With the flag, two units that each have exactly one numerator and no denominator
			// also match when one is pure and the other shares; pure against a currency, or shares
			// with a denominator, still fails.
			if (nums1.length == nums2.length && nums2.length == 1
                    && deno1.length == deno2.length  
                    && deno1.length == 0 
                    &&  ((QNameConstants.pure.equals(nums1[0]) && QNameConstants.shares.equals(nums2[0]))||(QNameConstants.shares.equals(nums1[0]) && QNameConstants.pure.equals(nums2[0])))) {
					return true;
			}
			else {
				return false;
			}
		}

		// 其一为null，不相等
		return false;
	}

	// 是否相同的项，包含相等比较
	private boolean isIdenticalItem(Fact v1f, Fact v2f, boolean cmpValue) {
		// A fact excluded by the name filter counts as identical so that it never produces a
		// difference.
		if (!isNeedCompareFilterByElementName(v1f.getNodeName())) {
			return true;
		}
		ContextWrapper wrap1;
		Context ctx1 = v1f.getContext();

		// A fact without a context never matches.
		if (ctx1 == null)
			return false;

		wrap1 = ctx1.getContextWrapper();

		ContextWrapper wrap2;
		Context ctx2 = v2f.getContext();

		if (ctx2 == null)
			return false;

		wrap2 = ctx2.getContextWrapper();

		if (isXdtEqual(wrap1, wrap2) && UEqual(v1f, v2f)) {
			// With cmpValue false only context and unit are checked, which the tuple matching uses
			// to pair children before judging their values.
			return cmpValue ? isValueEqual(v1f, v2f) : true;
		}

		return false;
	}

	/**
	 * The checks run in order: equal trimmed text, both empty under the ignore strings, string
	 * equality for two non-numeric facts, differing nil flags, fractions, and finally numeric
	 * comparison after rounding.
	 */
	public boolean isValueEqual(Fact fact, Fact other) {
		// 优化：如果是字符串完全相同，退出
		String v1 = CLRString.trim(fact.getInnerText());
		String v2 = CLRString.trim(other.getInnerText());

		// 文本相等，返回退出
		if (StringUtils.equals(v1, v2)) {
			return true;
		}

		// 都为空的，返回true
		if (this.isEmptyItem(fact) && this.isEmptyItem(other)) {
			return true;
		}
		// 非数值相等
		if (fact.isNonNumeric()) {
			if (other.isNonNumeric()) {
				try {
					return fact.getStringValue()
							.equals(other.getStringValue());
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			} else {
				return false;
			}
		}
		// nil不相等
		boolean thisNil = fact.isNil();
		boolean othrNil = other.isNil();
		if (thisNil != othrNil)
			return false;
		// 数值，比较
		if (fact.isFraction()) {
			// A fraction compared with a non-fraction reaches the final false.
			if (other.isFraction()) {
				// 先把两个分数化简,再比较
				FractionNumerator thisNum = fact.getNumerator();
				FractionDenominator thisDeno = fact.getDenominator();
				FractionNumerator othrNum = other.getNumerator();
				FractionDenominator othrDeno = other.getDenominator();
				// 优化到如果是整数的情况下简化再比较,否则按照原有的逻辑
				try {
					String numString = thisNum.getStringValue();
					String denString = thisDeno.getStringValue();
					// When all four parts are written without a decimal point, both fractions are
					// reduced by their GCD and compared; for example 2/4 reduces with GCD 2 to 1/2
					// and equals 1/2. If only the v1 parts are integers, the code falls through to
					// comparing the unreduced parts.
					if (!numString.contains(".") && !denString.contains(".")) {
						long num1 = thisNum.getInteger();
						long den1 = thisDeno.getInteger();
						long gcd1 = MathUtils.GCD(num1, den1);
						if (gcd1 > 1) {
							num1 /= gcd1;
							den1 /= gcd1;
						}
						numString = othrNum.getStringValue();
						denString = othrDeno.getStringValue();
						if (!numString.contains(".")
								&& !denString.contains(".")) {
							long num2 = othrNum.getInteger();
							long den2 = othrDeno.getInteger();
							gcd1 = MathUtils.GCD(num2, den2);
							if (gcd1 > 1) {
								num2 /= gcd1;
								den2 /= gcd1;
							}
							if (num1 == num2 && den1 == den2) {
								return true;
							} else {
								return false;
							}
						}
					}

				} catch (Throwable t) {
					log.error(String.format(
							"precision compare exception: [%s] = [%s]", v1, v2),
							t);
					return false;
				}
				// 原有逻辑
				if (thisNum != null && EqualExtensions.XEqual(thisNum, othrNum)
						&& thisDeno != null
						&& EqualExtensions.XEqual(thisDeno, othrDeno)) {
					return true;
				} else {
					return false;
				}
			}
		} else {
			// A non-fraction never equals a fraction.
			if(other.isFraction())
				return false;
			Unit thisUnit = fact.getUnit();
			// Without a unit on the first fact the values are not compared numerically and count
			// as different.
			if (thisUnit != null) // 事实级或者声明级均有unit
			{
				try {
					// Empty text counts as 0, and both values are rounded to the precision
					// getDecimals picks before Decimal comparison.
					v1 = StringUtils.isEmpty(v1) ? "0" : v1;
					v2 = StringUtils.isEmpty(v2) ? "0" : v2;
					int decimals = getDecimals(fact, other);
					String value1 = Fact.getDecimalRoundedValue(v1, decimals);
					String value2 = Fact.getDecimalRoundedValue(v2, decimals);
					if (Decimal.parse(value1).compareTo(Decimal.parse(value2)) == 0) {
						return true;
					} else {
						return false;
					}
				} catch (Throwable t) {
					log.error(String.format(
							"precision compare exception: [%s] = [%s]", v1, v2),
							t);
					return false; // no decimals/precision
				}
			} else {
				return false;
			}
				
		}

		// 不可比类型
		return false;

	}

	/**
	 * 计算值的小数位数，空值按6位处理
	 */
	private int calcDecimals(String value) {

		// Counts the digits after the first '.'; "12.340" gives 3, "12" gives 0, and empty text
		// gives 6.
		if (StringUtils.isEmpty(value)) {
			return 6;
		}

		int j = value.indexOf('.');
		if (j == -1) {
			return 0;
		} else {
			return value.length() - j - 1;
		}
	}

	/** 获取decimals */
	private int getDecimals(Fact f1, Fact f2) {
		// "INF" takes the precision from the fact's own text, and any other value is read with
		// Int32.parse using 6 as its fallback. For example decimals "2" against "INF" on text
		// "1.2345" gives 2 and 4, so 4 is used, or 2 when minPrecision is set.
		String d1 = f1.getDecimals(); // 声明decimals值
		String d2 = f2.getDecimals(); // 声明decimals值
		int id1 = "INF".equals(d1) ? calcDecimals(f1.getInnerText()) : Int32
				.parse(d1, 6);
		int id2 = "INF".equals(d2) ? calcDecimals(f2.getInnerText()) : Int32
				.parse(d2, 6);
		if (minPrecision) {
			return Math.min(id1, id2);
		} else {
			return Math.max(id1, id2);
		}
	}

	/**
	 * 具体比较项事实
	 * 
	 * @param v1ff
	 *            v1实例中，相同概念的事实集合
	 * @param v2ff
	 *            v2实例中，相同概念的事实集合
	 */
	private void compareItems(XbrlConcept concept, Fact[] v1ff, Fact[] v2ff) {
		// 按照情景分组，相同的放一起
		ContextWrapper wrap1;
		// Each v1 fact is paired with the first v2 fact whose context and unit match; both slots
		// are then set to null, so each v2 fact pairs at most once and later loops can tell used
		// facts by the null.
		int v1Count = v1ff.length;

		for (int i = 0; i < v1Count; i++) {
			Fact v1f = v1ff[i];
			if (!isNeedCompareFilterByFactID(v1f, 1)) {
				continue;
			}
			if (!isNeedCompareFilterByElementName(v1f.getNodeName())) {
				continue;
			}
			Context ctx1 = v1f.getContext();

			// v1 facts without a context are skipped entirely and produce no record.
			if (ctx1 == null) // 有的XBRL实例没有提供context但却具有项事实
				continue;

			wrap1 = ctx1.getContextWrapper();

			boolean found = false; // 初始假设不存在
			int v2Count = v2ff.length;

			for (int j = 0; j < v2Count; j++) {
				Fact v2f = v2ff[j];

				if (v2f == null)
					continue;

				Context ctx2 = v2f.getContext();

				if (ctx2 == null) // 有的XBRL没有提供context但却提供了事实
					continue;

				ContextWrapper wrap2 = ctx2.getContextWrapper();

				if (isXdtEqual(wrap1, wrap2) && UEqual(v1f, v2f)) {
					v2ff[j] = null; // 标识下已被比较过
					v1ff[i] = null; // 标识下已被比较过

					// ----------------------------------

					boolean eq = false;
					// With minPrecision, a rounded numeric check runs first; when it finds the
					// values equal, isValueEqual is skipped.
					if (minPrecision) {
						Unit thisUnit = v1f.getUnit();
						if (thisUnit != null) {
							String v1 = CLRString.trim(v1f.getInnerText());
							v1 = StringUtils.isEmpty(v1) ? "0" : v1;
							String v2 = CLRString.trim(v2f.getInnerText());
							v2 = StringUtils.isEmpty(v2) ? "0" : v2;

							try {
								int decimals = getDecimals(v1f, v2f);
								String value1 = Fact.getDecimalRoundedValue(v1,
										decimals);
								String value2 = Fact.getDecimalRoundedValue(v2,
										decimals);
								eq = Decimal.parse(value1).compareTo(
										Decimal.parse(value2)) == 0;
							} catch (Throwable t) {
								eq = false;
								log.error(String.format(
										"min precision compare exception: [%s] = [%s]",
										v1, v2), t);
							}
						}
					}

					if (!eq && !isValueEqual(v1f, v2f)) {
						// 需要对比的事实标记为变化
						if(factNeedCompare(v2f)){
							_changeFacts.add(new ChangeFact(v1f, v2f));
						}
					}

					// ----------------------------------

					found = true;
					break;
				}

			} // end for j
			// An unpaired v1 fact is reported with an empty v2 side.
			if (!found) { // 新增项事实
				// 需要对比的事实标记为新增
				if(factNeedCompare(v1f)){
					_changeFacts.add(new ChangeFact(v1f, null));
				}
			}
		}
		// 判断是否存在Only existing in b 的情况
		if (hasV2WhiteID) {
			// 只存在v2的项事实
			int v2Count = v2ff.length;
			for (int i = 0; i < v2Count; i++) {
				Fact v2f = v2ff[i];
				if (v2f == null)
					continue;
				if (!isNeedCompareFilterByFactID(v2f, 2)) {
					continue;
				}
				if (!isNeedCompareFilterByElementName(v2f.getNodeName())) {
					continue;
				}
				Context ctx2 = v2f.getContext();
				if (ctx2 == null)
					continue;
				ContextWrapper wrap2 = ctx2.getContextWrapper();
				boolean found = false;
				int v1Count2 = v1ff.length;
				for (int j = 0; j < v1Count2; j++) {
					Fact v1f = v1ff[j];
					if (v1f == null)
						continue;

					Context ctx1 = v1f.getContext();
					if (ctx1 == null) // 有的XBRL没有提供context但却提供了事实
						continue;

					wrap1 = ctx1.getContextWrapper();

					if (isXdtEqual(wrap1, wrap2) && UEqual(v1f, v2f)) {
						v2ff[i] = null; // 标识下已被比较过
						v1ff[j] = null; // 标识下已被比较过
						// ----------------------------------

						boolean eq = false;
						if (minPrecision) {
							Unit thisUnit = v1f.getUnit();
							if (thisUnit != null) {
								// Unlike the v1-first loop above, this path trims with String.trim;
								// like it, it catches rounding failures, so an unparsable value is
								// logged and falls through to isValueEqual instead of propagating.
								String v1 = v1f.getInnerText();
								String v2 = v2f.getInnerText();
								try {
									v1 = StringUtils.isEmpty(v1) ? "0" : v1
											.trim();
									v2 = StringUtils.isEmpty(v2) ? "0" : v2
											.trim();

									int decimals = getDecimals(v1f, v2f);
									String value1 = Fact.getDecimalRoundedValue(
											v1, decimals);
									String value2 = Fact.getDecimalRoundedValue(
											v2, decimals);
									eq = Decimal.parse(value1).compareTo(
											Decimal.parse(value2)) == 0;
								} catch (Throwable t) {
									eq = false;
									log.error(
											String.format(
													"min precision compare exception: [%s] = [%s]",
													v1, v2), t);
								}
							}
						}

						if (!eq && !isValueEqual(v1f, v2f)) {
							// 需要对比的事实标记为变化
							if(factNeedCompare(v2f)){
								_changeFacts.add(new ChangeFact(v1f, v2f));
							}
						}
						// ----------------------------------
						found = true;
						break;
					}

				} // end for j
				if (!found) { // 新增项事实
					// 需要对比的事实标记为新增
					if(factNeedCompare(v2f)){
						_changeFacts.add(new ChangeFact(null, v2f));
					}
				}
			}
			return;
		}

		// 只存在v2的项事实
		int v2Count = v2ff.length;
		// Without white v2 ids, leftover v2 facts that pass the id filter are reported as
		// one-sided without another match attempt.
		for (int i = 0; i < v2Count; i++) {
			Fact v2f = v2ff[i];
			if (v2f == null) {
				continue;
			}
			if (!isNeedCompareFilterByFactID(v2f, 2)) {
				continue;
			}
			// 需要对比的事实标记为新增
			if(factNeedCompare(v2f)){
				_changeFacts.add(new ChangeFact(null, v2f));
			}	
		}
	}

	// -------------------------------------
	// 私有函数：专门比较元组
	// -------------------------------------

	/**
	 * 添加该事实及其子项事实作为变化
	 * 
	 * @param fact
	 * @param change
	 * @param parentIgnored
	 *            父事实是否被忽略比较
	 * @param xbrlNo
	 *            1表示v1实例，2表示v2实例
	 */
	void addTupleChild(Fact fact, List<ChangeFact> change,
			boolean parentIgnored, int xbrlNo) {
		// Flattens every item below a tuple into one list, descending through nested tuples; with
		// parentIgnored set, the records are marked as ignored so statCmp skips them.
		if (fact == null) {
			return;
		}
		if (fact.isItem()) {
			if (parentIgnored) {
				if (xbrlNo == 1) {
					change.add(new ChangeFact(fact, null, ChangeFact.CHANGE_TYPE_IGNORE));
				} else {
					change.add(new ChangeFact(null, fact, ChangeFact.CHANGE_TYPE_IGNORE));
				}
			} else {
				if (xbrlNo == 1) {
					change.add(new ChangeFact(fact, null));
				} else {
					change.add(new ChangeFact(null, fact));
				}
			}
		} else if (fact.isTuple()) {
			List<Fact> childFacts = fact.getFacts();
			// Nested tuples that count as empty under the ignore strings add nothing.
			if(isEmptyItemTuple(childFacts)){
				return ;
			}
			for (Fact childFact : childFacts) {
				addTupleChild(childFact, change, parentIgnored, xbrlNo);
			}
		}
	}

	/**
	 * 比较两个元组事实是否相等, 出现差异的项事实均加入change中, 剥茧抽丝 v1ParentIgnored:判断父事实是否根据id被过滤比较的
	 */
	boolean isIdenticalTuple(Fact v1, Fact v2, List<ChangeFact> change,
			boolean v1ParentIgnored, boolean v2ParentIgnored) {
		
		// Compares two facts and appends a record for each child pair or one-sided child to
		// change; returns true only when no v1 child produced a difference.
		if (v1 == v2) {
			return true;
		}
		if (v1 == null || v2 == null) {
			return false;
		}
		// 元素类型应均为项事实
		else if (v1.isItem() && v2.isItem()) {

			if (!isIdenticalItem(v1, v2, true)) {

				// A differing item under an ignored parent is kept but marked ignored.
				if (v1ParentIgnored || v2ParentIgnored) {
					change.add(new ChangeFact(v1, v2, ChangeFact.CHANGE_TYPE_IGNORE));
				} else {
					change.add(new ChangeFact(v1, v2));
				}
				return false;
			} else {
				change.add(new ChangeFact(v1, v2, ChangeFact.CHANGE_TYPE_SAME));
				return true;
			}

		} else if (v1.isTuple() && v2.isTuple()) {

			boolean isSame = true; // 假设相等
			List<Fact> thisFacts = v1.getFacts();
			List<Fact> othrFacts = v2.getFacts();
			List<Fact> matched = new ArrayList<Fact>(); // 已配对的

			// Each v1 child is matched greedily against v2 children of the same concept id;
			// matched holds the v2 children already taken so none is paired twice.
			for (int i = 0, thisCount = thisFacts.size(); i < thisCount; i++) {
				boolean factBeIgnored = false;
				boolean factCmp = false;
				boolean blackFlag = false;
				Fact currFact = thisFacts.get(i);
				// factBeIgnored marks a child excluded by its id, by its parent, or by the name
				// filter; blackFlag marks exclusion by name alone.
				factCmp = isNeedCompareFilterByFactID(currFact, 1);
				if ( v1ParentIgnored || !factCmp) {
					factBeIgnored = true;
				}
				if (!isNeedCompareFilterByElementName(currFact.getNodeName())) {
					factBeIgnored = true;
					blackFlag = true;
				}
				boolean found = false; // 初始假设不存在
				boolean isItem = currFact.isItem();

				for (int j = 0, othrCount = othrFacts.size(); j < othrCount; j++) {
					Fact testFact = othrFacts.get(j);
					if (!currFact.getConcept().getId()
							.equals(testFact.getConcept().getId())) {
						continue;
					}

					if (matched.contains(testFact)) {
						// 当前项已和之前的项事实匹配过
						continue;
					}

					if (isItem) {
						// Children pair by context and unit only, so differing values yield one
						// change record instead of a removal plus an addition.
						if (isIdenticalItem(currFact, testFact, false)) {
							boolean thisCmp = isNeedCompareFilterByFactID(testFact, 2);
							if (v2ParentIgnored ||  !thisCmp) {
								factBeIgnored = true;
							}
							factCmp = factCmp || thisCmp;
							found = true; // 存在一个匹配的项事实
							matched.add(testFact); // 收录已配对的事实, 防止产生新增
							// A name-filtered child is recorded as unchanged without comparing its
							// value.
							if (blackFlag) {
								change.add(new ChangeFact(currFact, testFact, ChangeFact.CHANGE_TYPE_SAME));
								break;
							}
							if (!isValueEqual(currFact, testFact)) {
								// 存在一个有差异的事实
								isSame = false;
								// If either side passes the id filter the difference is recorded
								// as a change even under an ignored parent.
								if (factCmp) {
									change.add(new ChangeFact(currFact,
											testFact));
								} else if (v1ParentIgnored
										|| v2ParentIgnored|| factBeIgnored) {
									change.add(new ChangeFact(currFact,
											testFact, ChangeFact.CHANGE_TYPE_IGNORE));
								} else {
									change.add(new ChangeFact(currFact,
											testFact));
								}
								break;
							} else {
								change.add(new ChangeFact(currFact, testFact, ChangeFact.CHANGE_TYPE_SAME));// 未变化事实
								break;
							}
						} else {
							continue;
						}
					} else {
						//用来判断元组节点是否相等,先对元素进行对比
						if (isIdenticalTuple(currFact, testFact)) {
							found = true; // 相同的元素差异为0
							matched.add(testFact); // 收录已配对的事实,防止产生新增
							change.add(new ChangeFact(currFact, testFact, ChangeFact.CHANGE_TYPE_SAME));// 未变化事实
							break;
						} else if (currFact.isTuple()) {
							// 元组不相同，记录其子项差异
							found = true;
							matched.add(testFact);
							List<ChangeFact> innerChildChanged = new ArrayList<>();
							ChangeFact changeFact = new ChangeFact(currFact,testFact,innerChildChanged);
							// The pair is recorded only when the recursive call reports a
							// difference.
							if (!isIdenticalTuple(currFact, testFact, innerChildChanged, v1ParentIgnored, v2ParentIgnored )) {
								change.add(changeFact);
								isSame = false;
							}
							break;
						} else {
							continue;
						}
					} // end if-else of item

				}// end for j

				// A v1 child with no partner is reported unless it counts as empty under the
				// ignore strings.
				if (!found) { // 多余项事实，即新增项事实或新增元组
					if (isItem) {
						if(!isEmptyItem(currFact)){
							isSame = false;
							if (v2ParentIgnored) {
								change.add(new ChangeFact(currFact, null, ChangeFact.CHANGE_TYPE_IGNORE));
							} else {
								change.add(new ChangeFact(currFact, null));
							}	
						}
					} else {
						if(!isEmptyItemTuple(currFact.getFacts())){
							isSame = false;
							if (v2ParentIgnored) {
								change.add(new ChangeFact(currFact, null, ChangeFact.CHANGE_TYPE_IGNORE));
							} else {
								change.add(new ChangeFact(currFact, null));
							}	
						}		
					}
				}
			}// end for i

			// 多余项事实，即新增项事实
			for (int j = 0, othrCount = othrFacts.size(); j < othrCount; j++) {
				boolean factBeIgnored = false;
				Fact testFact = othrFacts.get(j);
				if (!isNeedCompareFilterByFactID(testFact, 2)) {
					factBeIgnored = true;
				}
				if (!isNeedCompareFilterByElementName(testFact.getNodeName())) {
					factBeIgnored = true;
				}
				if (!matched.contains(testFact)) {
					if (testFact.isTuple()) {
						List<Fact> innerFacts = testFact.getFacts();
						if (innerFacts != null && innerFacts.size() > 0) {
							List<ChangeFact> innerChildChanged = new ArrayList<>();
							ChangeFact changeFact = new ChangeFact(null,testFact,innerChildChanged);
							change.add(changeFact);
							for (Fact innerItemFact : innerFacts) {
								ChangeFact innerCF = null;
								if (v2ParentIgnored || factBeIgnored) {
									innerCF = new ChangeFact(null, innerItemFact, ChangeFact.CHANGE_TYPE_IGNORE);
								} else {
									innerCF = new ChangeFact(null,innerItemFact);
								}
								innerChildChanged.add(innerCF);
							}
						}
					} else {
						if (v2ParentIgnored || factBeIgnored) {
							change.add(new ChangeFact(null, testFact, ChangeFact.CHANGE_TYPE_IGNORE));
						} else {
							change.add(new ChangeFact(null, testFact));
						}
					}
				}
			}

			return isSame;
		}

		return false;
	}

	/**
	 * 判断两个事实是否相同：项事实比较上下文、单位和值，元组事实逐个比较其需要比较的子事实
	 * 
	 * @param v1
	 * @param v2
	 * @return 相同返回true
	 */
	 boolean isIdenticalTuple(Fact v1, Fact v2) {
        // Boolean identity check that records nothing. Children failing the filters are skipped on
        // both sides, and identity is checked from the v1 side: every compared, non-empty v1 child
        // needs an unmatched v2 partner, while extra v2 children do not change the result.
        if (v1 == v2) {
            return true;
        }

        if (v1 == null || v2 == null) {
			return false;
		}

		// 元素类型应均为项事实
		else if (v1.isItem() && v2.isItem()) {

			if (!isIdenticalItem(v1, v2, true)) {
				return false;
			}

			return true;

		} else if (v1.isTuple() && v2.isTuple()) {
			List<Fact> thisFacts = v1.getFacts();
			List<Fact> othrFacts = v2.getFacts();
			List<Fact> matched = new ArrayList<Fact>(); // 已配对的

			for (Fact currFact : thisFacts) {
				if (!isNeedCompareFilterByFactID(currFact, 1)) {
					continue;
				}
				if (!isNeedCompareFilterByElementName(currFact.getNodeName())) {
					continue;
				}
				boolean found = false; // 初始假设不存在
				boolean isItem = currFact.isItem();

				for (Fact testFact : othrFacts) {

					if (!currFact.getConcept().getId()
							.equals(testFact.getConcept().getId())) {
						continue;
					}

					if (!isNeedCompareFilterByFactID(testFact, 2)) {
						continue;
					}

					if (matched.contains(testFact)) {
						// 当前项已和之前的项事实匹配过
						continue;
					}

					if (isItem) {
						// Unlike the recording variant, items must also have equal values to pair
						// here.
						if (isIdenticalItem(currFact, testFact, true)) {
							found = true; // 存在一个匹配的项事实
							matched.add(testFact); // 收录已配对的事实
							break;
						} else {
							continue;
						}
					} else {
						if (isIdenticalTuple(currFact, testFact)) {
							found = true; // 相同的元素差异为0
							matched.add(testFact); // 收录已配对的事实
							break;
						} else {
							continue;
						}
					} // end if-else of item

				}// end for j

				// A v1 child without a partner breaks identity unless it counts as empty under the
				// ignore strings.
				if (!found) { // 多余项事实，即新增项事实或新增元组

					if (isItem) {
						if (!isEmptyItem(currFact)) {
							return false;
						}
					} else {
						if(!isEmptyItemTuple(currFact.getFacts())){
							return false;
						}
					}

				}
			}// end for i

			return true;
		}

		return false;
	}

	// -----------------------

	/**
	 * 获取对应该元组概念的主项，主项可以定义一个或多个。
	 * 
	 * @param concept
	 * @return
	 */
	private QName[] getPrimaryItems(XbrlConcept concept) {
		// 优先级最高的是指定的主项
		Map<QName, QName[]> pks = _ctx.getTuplePrimaryItems();
		if (pks != null) {
			switch (cmpKeyType) {
			case SpecifiedAndNo:
			case SpedifiedAndFirst:
			case Unkown: {
				// 如果该事实单独指定了主元素，则返回
				QName qname = concept.getQName();
				QName[] values = pks.get(qname);
				if (values != null) {
					return values;
				}
				break;
			}
			default:
				break;
			}
		}

		// FirstNonNumericItem and SpedifiedAndFirst then fall back to the first child concept that
		// is a non-numeric item, looked up in the v1 DTS first and the v2 DTS next.
		switch (cmpKeyType) {
		case FirstNonNumericItem:
		case SpedifiedAndFirst: {
			// 取第一个非数值型的子项元素
			XbrlConcept[] children = concept.getChildConcepts();
			for (XbrlConcept child : children) {
				XbrlConcept childGlobal = _v1Dts.getConcept(child.getQName());
				if (childGlobal == null)
					childGlobal = _v2Dts.getConcept(child.getQName());
				if (childGlobal != null && childGlobal.isItem()
						&& childGlobal.isNonNumeric()) {
					return new QName[] { child.getQName() };
				}
			}
			break;
		}
		default:
			break;
		}

		// An empty array means tuples of this concept are matched by full identity rather than by
		// keys.
		return QName.EmptyArray;
	}

	/**
	 * 取出tuple事实的主元素值，用于匹配比较
	 * 
	 * @param tuple
	 * @param keyItems
	 * @return
	 * @see #getPrimaryItems(XbrlConcept)
	 */
	private boolean getKeyItemValues(Fact tuple, KeyItem[] keyItems) {
		// Fills the shared KeyItem objects with this tuple's key children; it fails when there are
		// no keys or any key child is missing, and each call overwrites the previous tuple's
		// values.
		if (keyItems.length == 0) {
			return false;
		}
		for (KeyItem ki : keyItems) {
			Fact f = tuple.getSingleFact(ki.getConcept());
			if (f == null) {
				return false;
			}
			ki.setItem(f);
		}
		return true;
	}

	/**
	 * 用于判断两个tuple是否可以初步认为是同一个元组
	 * 
	 * @param tuple
	 * @param keyItems
	 * @return
	 */
	private boolean isMatchedTuple(Fact tuple, KeyItem[] keyItems) {
		// A candidate matches only if, for every key, one of its children of that concept has an
		// equivalent context, a matching unit and an equal value.
		for (KeyItem ki : keyItems) {
			List<Fact> othrs = tuple.getFacts(ki.getConcept());
			if (othrs == null || othrs.size() == 0) {
				return false;
			}
			Fact v1f = ki.getItem();
			Context ctx0 = v1f.getContext();
			ContextWrapper wrap1 = ctx0.getContextWrapper();
			boolean found = false;
			for (Fact v2f : othrs) {
				Context ctx2 = v2f.getContext();
				ContextWrapper wrap2 = ctx2.getContextWrapper();
				if (isXdtEqual(wrap1, wrap2) && UEqual(v1f, v2f)
						&& isValueEqual(v1f, v2f)) {
					found = true;
					break;
				}
			}

			if (!found) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 比较项个数，超出各自的其它项作为改变事实
	 * 
	 * @param concept
	 * @param v1ff
	 * @param v2ff
	 */
	private void compareTuples(XbrlConcept concept, Fact[] v1ff, Fact[] v2ff) {
		// Tuples of a name-filtered concept are skipped entirely, including one-sided ones.
		QName tupleQName = concept.getQName();
		if (!isNeedCompareFilterByElementName(tupleQName)) {
			return;
		}

		// 元组中包含的主项名称，用于区分两个元组事实是否为同组的事实元素
		QName[] pks = getPrimaryItems(concept);
		KeyItem[] keyItems = new KeyItem[pks.length]; // 用于存tuple有主项存放的值
		for (int j = 0; j < pks.length; j++)
			keyItems[j] = new KeyItem(pks[j]);

		// 待原报比较的元组事实
		int v1Count = v1ff.length;

		for (int i = 0; i < v1Count; i++) {
			Fact v1f = v1ff[i];
			boolean v1ParentIgnored = false;

			if (!isNeedCompareFilterByFactID(v1f, 1)) {
				v1ParentIgnored = true;
				continue;
			}

			if (!isNeedCompareFilterByElementName(v1f.getNodeName())) {
				v1ParentIgnored = true;
				continue;
			}

			boolean matchKey = getKeyItemValues(v1f, keyItems); // 取主项的值
			boolean found = false; // 初始假设不存在
			int v2Count = v2ff.length;

			for (int j = 0; j < v2Count; j++) {
				Fact v2f = v2ff[j];

				if (v2f == null) {
					continue;
				}

				// 通过匹配元组主项来确定是否同一个元组
				if (matchKey) {
					boolean matched = isMatchedTuple(v2f, keyItems);

					if (!matched) {
						// With exactly one tuple on each side and one key, key children with
						// matching context and unit pair the tuples even when the key values
						// differ, so a changed key value shows as a change rather than a removal
						// plus an addition.
						if (v1Count == 1 && v2Count == 1 && keyItems.length == 1) {
							List<Fact> othrs = v2f.getFacts(keyItems[0].getConcept());
							if (othrs != null && othrs.size() == 1) {
								Fact v1fc = keyItems[0].getItem();
								Context ctx0 = v1fc.getContext();
								ContextWrapper wrap1 = ctx0
										.getContextWrapper();
								Fact v2fc = othrs.get(0);
								Context ctx2 = v2fc.getContext();
								ContextWrapper wrap2 = ctx2
										.getContextWrapper();
								if (isXdtEqual(wrap1, wrap2)
										&& UEqual(v1fc, v2fc)) {
									matched = true;
								}
							}
						}
					}

					if (!matched) {
						continue;
					}

					found = true;
					v2ff[j] = null; // 标识下已被比较过
					v1ff[i] = null; // 标识下已被比较过

					// The child records are copied into a new list before the shared buffer is
					// reused.
					childChanged.clear();
					if (!isIdenticalTuple(v1f, v2f, childChanged,
							v1ParentIgnored,false)) {
						// 加一个父项
						_changeFacts.add(new ChangeFact(v1f, v2f,
								new ArrayList<ChangeFact>(childChanged)));
					}

					break;
				} else {
					// Without keys only identical tuples pair; only the v2 slot is cleared, and
					// found stops the v1 tuple from being reported.
					if (isIdenticalTuple(v1f, v2f)) {
						v2ff[j] = null; // 标识下已被比较过
						found = true;
						break;
					}
				}
			} // end for j

			// An unmatched v1 tuple is reported with all its items flattened as children, unless
			// it counts as empty under the ignore strings.
			if (!found) { // 新增元组, 若为空元素则不进行比较
				if(isEmptyItemTuple(v1f.getFacts())){
					continue;
				}
				List<ChangeFact> v1fChildChanged = new ArrayList<>();
				addTupleChild(v1f, v1fChildChanged, v1ParentIgnored, 1);
				_changeFacts.add(new ChangeFact(v1f, null, new ArrayList<>(
						v1fChildChanged)));
			}
		} // end for i

		// 判断是否存在Only existing in b 的情况
		// 只存在v2的元组事实
		if (hasV2WhiteID) {
			int v2Count = v2ff.length;
			for (int i = 0; i < v2Count; i++) {
				Fact v2f = v2ff[i];
				if (v2f == null) {
					continue;
				}
				boolean v2ParentIgnored = false;
				if (!isNeedCompareFilterByFactID(v2f, 2)) {
					v2ParentIgnored = true;
					continue;
				}
				if (!isNeedCompareFilterByElementName(v2f.getNodeName())) {
					v2ParentIgnored = true;
					continue;
				}
				boolean matchKey = getKeyItemValues(v2f, keyItems); // 取主项的值
				boolean found=false;
				int v1Count2 = v1ff.length;
				for (int j = 0; j < v1Count2; j++) {
					Fact v1f = v1ff[j];
					if (v1f == null) {
						continue;
					}
					// 通过匹配元组主项来确定是否同一个元组
					if (matchKey) {
						boolean matched = isMatchedTuple(v1f, keyItems);
						if (!matched) {
							continue;
						}
						found=true;
						v1ff[j] = null; // 标识下已被比较过
						childChanged.clear();
						if (!isIdenticalTuple(v1f, v2f, childChanged, false,
								v2ParentIgnored)) {
							// 加一个父项
							_changeFacts.add(new ChangeFact(v1f, v2f,
									new ArrayList<ChangeFact>(childChanged)));
						}
						
						break;
					} else {
						if (isIdenticalTuple(v1f, v2f)) {
							v1ff[j] = null; // 标识下已被比较过
							found=true;
							break;
						}
					}
				}

				if (!found) {
					// 若为空元组则不进行比较 
					if(isEmptyItemTuple(v2f.getFacts())){
						continue;
					}
					List<ChangeFact> v2fChildChanged = new ArrayList<>();
					addTupleChild(v2f, v2fChildChanged, v2ParentIgnored, 2);
					_changeFacts.add(new ChangeFact(null, v2f, new ArrayList<>(
							v2fChildChanged)));
				}	
			} // end for
			return;
		}

		// 只存在v2的元组事实
		int v2Count = v2ff.length;
		// Without white v2 ids, leftover v2 tuples that pass the id filter are reported with their
		// items flattened as children.
		for (int i = 0; i < v2Count; i++) {
			Fact v2f = v2ff[i];
			if (v2f == null) {
				continue;
			}
			boolean v2ParentIgnored = false;
			if (!isNeedCompareFilterByFactID(v2f, 2)) {
				v2ParentIgnored = true;
				continue;
			}
			// 若为空元素则不进行比较
			if(isEmptyItemTuple(v2f.getFacts())){
				continue;
			}
			List<ChangeFact> v2fChildChanged = new ArrayList<>();
			addTupleChild(v2f, v2fChildChanged, v2ParentIgnored, 2);
			_changeFacts.add(new ChangeFact(null, v2f, new ArrayList<>(
					v2fChildChanged)));
		}
	}
	
	
	/**
	 * With no ignore strings nothing counts as empty; otherwise the list is empty when every
	 * child's raw text is empty or listed, so a list with no children also counts as empty.
	 */
	private boolean isEmptyItemTuple(List<Fact> facts) {
		if (ignoreStrList.isEmpty()) {
			return false;
		} else { 
			for (Fact fact : facts) {
				if (ignoreStrList.contains(fact.getInnerText()) || StringUtils.isEmpty(fact.getInnerText())) {
					continue;
				} else {
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * Uses the raw inner text, so a value with surrounding spaces does not match a listed string.
	 */
	private boolean isEmptyItem(Fact fact){
		if (ignoreStrList.isEmpty()) {
			return false;
		} else { 
			
			if (ignoreStrList.contains(fact.getInnerText()) || StringUtils.isEmpty(fact.getInnerText())) {
				return true;
			}
			return false;
		}
	}

}
