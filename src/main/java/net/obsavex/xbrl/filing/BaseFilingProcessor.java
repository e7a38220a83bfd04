/*
 * Shared base for filing business-rule processors. process(inst, processDTS) takes the handler
 * context from the instance's DTS if none is set, can run the DTS pass, and calls the
 * processInstance hook, which is empty here. It always ends with clear(), which drops the cached
 * facts and context groups. Subclasses call prepareInstance to cache facts, units by id and groups
 * of XDT-equal contexts, which getUniqueContext and the unit checks then read. Violations are
 * reported by looking up a rule code in the FILING message group and sending it through the
 * handler context, so that context must be set before any sendMessage call.
 */
package net.obsavex.xbrl.filing;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.obsavex.xbrl.core.ConceptType;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlContentType;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.messages.MessageManager;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * 报表业务规则基类。
 */
class BaseFilingProcessor implements IFilingProcessor {

	/** 通用 */
	protected String catalog = "Filing".toUpperCase();

	/**
	 * Units of the prepared instance keyed by id; when two units share an id, the first one listed
	 * is kept. The unit checks read only this map, so prepareInstance must run first.
	 */
	protected Map<String, Unit> _units;
	protected Map<String, Context> _contexts;
	protected TaxonomySet dts;
	/**
	 * Contexts grouped by ContextKey, that is by XdtEqual, with each list in instance order; the
	 * first entry is the one getUniqueContext returns.
	 */
	protected Map<ContextKey, List<Context>> _equalContexts;
	/**
	 * Key built for each context of the prepared instance; clear() does not reset it.
	 */
	private Map<Context, ContextKey> contextKeys;
	protected Map<QName, List<Fact>> facts;
	protected XbrlInstance instance;
	private HandlerContext handlerContext;
	private DisclosureSystemType disclosureSystemType;

	/** 报表业务规则选项。 */
	protected FilingProcessOptions options;

	public void setOptions(FilingProcessOptions value) {
		this.options = value;
	}

	/**
	 * Creates default options on first access so callers never get null.
	 */
	public FilingProcessOptions getOptions() {
		if (this.options == null) {
			this.options = new FilingProcessOptions();
		}
		return options;
	}

	/** 事实键：概念、父元素、单位、上下文均相同者视为相同。 */
	static class FactKey {
		XbrlConcept concept;
		XdmElement parent;
		Unit unit;
		Context context;

		/**
		 * Zero means not yet computed, so a key whose combined hash is zero is recomputed on every
		 * call. The fields must not change once the key is in a hash map.
		 */
		private int hashCache;

		/**
		 * The context is passed in rather than read from the fact. A caller can pass the result of
		 * getUniqueContext so that facts in XDT-equal contexts produce equal keys.
		 */
		public static FactKey of(Fact fact, Context context) {
			FactKey me = new FactKey();
			me.concept = fact.getConcept();
			me.parent = fact.getParent();
			me.unit = fact.getUnit();
			me.context = context;
			return me;
		}

		public boolean equals(Object obj) {
			if (obj instanceof FactKey) {
				FactKey fk = (FactKey) obj;
				if (obj.hashCode() == fk.hashCode()) {
					// All four fields are compared by reference, not by equals.
					if (this.context != fk.context) {
						return false;
					} else if (unit != fk.unit) {
						return false;
					} else if (concept != fk.concept) {
						return false;
					} else if (parent != fk.parent) {
						return false;
					}
					return true;
				}
			}
			return false;
		}

		public int hashCode() {
			if (hashCache == 0) {
				// Weighted sum context + unit*10 + parent*1000 + concept*10000; hashes 1, 2, 3, 4
				// give 1 + 20 + 3000 + 40000 = 43021. Context and unit may be null, but parent and
				// concept must not be, and the sum wraps on overflow.
				hashCache = (context == null ? 0 : context.hashCode()) + (unit == null ? 0
						: unit.hashCode()) * 10 + parent.hashCode() * 1000
						+ concept.hashCode() * 10000;
			}
			return hashCache;
		}

	}

	/**
	 * 上下文虚拟键: 便于比较是否相同。
	 */
	static private class ContextKey {
		private int hash;
		private Context context;

		public ContextKey(Context context) {
			this.context = context;
			// The hash is taken once here, so grouping only works if XDT-equal contexts give the
			// same computeHashCode.
			this.hash = context.computeHashCode();
		}

		public int hashCode() {
			return this.hash;
		}

		public boolean equals(Object obj) {
			ContextKey other = obj instanceof ContextKey ? (ContextKey) obj
					: null;
			if (other == null) {
				return false;
			}
			// The same object skips the structural XdtEqual comparison.
			if (other.context == this.context) {
				return true;
			}
			return this.context.XdtEqual(other.context);
		}
	}

	/**
	 * 在需要时候从instance缓存必要的临时对象。
	 */
	protected void prepareInstance(XbrlInstance inst) {
		// A null instance leaves every cache as it is.
		if (inst == null) {
			return;
		}
		if (instance == inst) {
			// Caches are reused only for the same instance while both facts and groups are
			// present. After clear() both are null, so the next call rebuilds everything.
			if (facts != null && _equalContexts != null) {
				return;
			}
		}
		instance = inst;
		dts = instance.getOwnerDTS();
		facts = instance.getAllFacts(true);

		List<Context> contexts = instance.getContexts();
		// 相同的上下文分组
		this._equalContexts = new HashMap<ContextKey, List<Context>>(
				contexts.size());
		this.contextKeys = new HashMap<Context, ContextKey>();

		ContextKey contextKey = null;
		List<Context> contextList = null;
		// For contexts c1, c2, c3 where only c1 and c3 are XdtEqual, key(c3) equals key(c1), so
		// the map ends as {key(c1): [c1, c3], key(c2): [c2]}.
		for (Context context : contexts) {
			contextKey = new ContextKey(context);
			contextKeys.put(context, contextKey);
			contextList = _equalContexts.get(contextKey);
			if (contextList == null) {
				contextList = new ArrayList<Context>(2);
				contextList.add(context);
				_equalContexts.put(contextKey, contextList);
			} else {
				contextList.add(context);
			}
		}
		// 创建临时单位
		_units = new HashMap<String, Unit>();
		// Monetary results are cached by unit id, which may name a different unit in the new
		// instance, so that cache is dropped. The pure and per-share caches hold Unit objects
		// instead.
		monetaryUnitIds = null;
		List<Unit> units = instance.getUnits();
		for (Unit u : units) {
			String uid = u.getId();
			Unit u2 = _units.get(uid);
			if (u2 == null) {
				_units.put(uid, u);
			}
		}
	}

	/**
	 * 得到相同上下文分组的第一个上下文，便于多个事实校验。
	 */
	protected Context getUniqueContext(Context context) {
		// Call only after prepareInstance and before clear(), while contextKeys and _equalContexts
		// are both filled.
		if (context == null) {
			return null;
		}
		ContextKey key = contextKeys.get(context);
		// A context that is not from the prepared instance has no key and is returned unchanged.
		if (key == null) {
			return context;
		}
		List<Context> list = this._equalContexts.get(key);
		if (list != null) {
			return list.get(0);
		}
		return context;
	}

	public byte[] getUtf8(String text) {
		try {
			// Null or empty text yields an empty array, and so does an encoding failure after its
			// stack trace is printed.
			return StringUtils.isEmpty(text) ? new byte[0] : text
					.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return new byte[0];
	}

	/**
	 * 发信通用消息编辑（根据业务规则代码）。
	 */
	public void sendMessage(String ruleCode) {
		// An unknown rule code is only logged and nothing is sent; handlerContext must be non-null
		// when the code is found.
		XbrlMessage message = MessageManager.getMessageGroup(catalog, null)
				.getMessage(ruleCode);
		if (message != null) {
			this.handlerContext.sendMessage(message);
		} else {
			LogWatch.error(ruleCode + " not found message.");
		}
	}

	/**
	 * 发信通用消息编辑（根据业务规则代码）。
	 */
	public void sendMessage(String ruleCode, Object extendedData) {
		XbrlMessage message = MessageManager.getMessageGroup(catalog, null)
				.getMessage(ruleCode);
		if (message != null) {
			// The message sent is the one CloneMessage returns with the extra data, not the
			// looked-up group message.
			message = message.CloneMessage(extendedData);
			this.handlerContext.sendMessage(message);
		} else {
			LogWatch.error(ruleCode + " not found message.");
		}
	}

	/**
	 * 发信通用消息编辑 & 获得MSG；（根据业务规则代码）。
	 */
	public XbrlMessage sendMessage(String ruleCode, Object extendData,
			Object extendData2) {
		XbrlMessage message = MessageManager.getMessageGroup(catalog, null)
				.getMessage(ruleCode);
		// Returns the sent message to the caller, or null when the code is unknown.
		if (message != null) {
			message = message.CloneMessage(extendData, extendData2);
			this.handlerContext.sendMessage(message);
			return message;
		} else {
			LogWatch.error(ruleCode + " not found message.");
			return null;
		}
	}

	/**
	 * 发信通用通用消息编辑 & 获得MSG；（根据业务规则代码）。
	 */
	public XbrlMessage sendMessage(String ruleCode, Object extendData,
			Object extendData2, Object extendData3) {
		XbrlMessage message = MessageManager.getMessageGroup(catalog, null)
				.getMessage(ruleCode);
		if (message != null) {
			message = message.CloneMessage(extendData, extendData2, extendData3);
			this.handlerContext.sendMessage(message);
			return message;
		} else {
			LogWatch.error(ruleCode + " not found message.");
			return null;
		}
	}

	/**
	 * 发信通用通用消息编辑 & 获得MSG；（根据业务规则代码）。
	 */
	public XbrlMessage sendMessage(String ruleCode, Object[] args) {
		XbrlMessage message = MessageManager.getMessageGroup(catalog, null)
				.getMessage(ruleCode);
		if (message != null) {
			message = message.CloneMessage(args);
			this.handlerContext.sendMessage(message);
			return message;
		} else {
			LogWatch.error(ruleCode + " not found message.");
			return null;
		}
	}

	/**
	 * 发信通用消息编辑（四项扩展数据）。
	 */
	public XbrlMessage sendMessage(String ruleCode, Object extendData,
			Object extendData2, Object extendData3, Object extendData4) {
		// Packs the four values into an array and delegates to the Object[] overload.
		return sendMessage(ruleCode, new Object[] { extendData, extendData2,
				extendData3, extendData4 });
	}

	public DisclosureSystemType getDiscosureSystem() {
		return disclosureSystemType;
	}

	public void setHandlerContext(HandlerContext hc) {
		this.handlerContext = hc;
	}

	public HandlerContext getHandlerContext() {
		return handlerContext;
	}

	public BaseFilingProcessor(DisclosureSystemType disclosureSystemType) {
		this.disclosureSystemType = disclosureSystemType;
	}

	public void process(TaxonomySet dts) {
		// Only records the DTS; subclasses override this to add DTS-level checks.
		this.dts = dts;
	}

	/**
	 * Hook for instance-level rules; does nothing here.
	 */
	protected void processInstance(XbrlInstance inst) {
	}

	/**
	 * Takes the handler context from the DTS when none is set. Exceptions are printed and sent as
	 * an error message, not rethrown, and clear() always runs, so instance-derived caches do not
	 * outlive one call.
	 */
	public final void process(XbrlInstance inst, boolean processDTS) {
		try {
			// The handler comes from the DTS only when an instance is given. A null instance with
			// processDTS true throws inside the try and is caught below.
			if ((this.getHandlerContext() == null) && inst != null) {
				handlerContext = inst.getOwnerDTS().getHandlerContext();
			}
			// Only the instance reference is set. Facts, units and context groups stay unset until
			// a subclass calls prepareInstance.
			this.instance = inst;
			if (processDTS) {
				process(inst.getOwnerDTS());
			}
			processInstance(inst);
		} catch (Exception e) {
			e.printStackTrace();
			if (handlerContext != null)
				handlerContext.sendMessage(new XbrlMessage(catalog, e.toString(), MsgLevel.Error, null));
		} finally {
			clear();
		}
	}

	protected void clear() {
		// The instance, units, contextKeys and unit caches survive. Nulling facts forces
		// prepareInstance to rebuild even for the same instance.
		facts = null;
		_equalContexts = null;
	}

	/**
	 * 校验是否无单位。
	 */
	protected boolean isValidPureUnit(String unitRef) {
		// Pure means no denominator and exactly one numerator measure equal to the pure QName.
		// Unknown ids give false, and only matches are cached, so failing units are re-examined on
		// each call.
		Unit unit = _units.get(unitRef);
		if (unit == null) {
			return false;
		}
		if (this.pureUnits == null) {
			this.pureUnits = new HashSet<Unit>();
		}
		if (this.pureUnits.contains(unit)) {
			return true;
		}
		QName[] denominatorMeasures = unit.getDenominatorMeasures();// 分母
		if (denominatorMeasures != null && denominatorMeasures.length > 0) {
			return false;
		}
		QName[] numeratorMeasures = unit.getNumeratorMeasures();// 分子
		if (numeratorMeasures != null && numeratorMeasures.length == 1
				&& QNameConstants.pure.equals(numeratorMeasures[0])) {
			// 非分数型、单位为 pure！
			pureUnits.add(unit);
			return true;
		}
		return false;
	}

	protected boolean isValidPerShareUnit(String attributeValue) {
		// Per-share means exactly one denominator measure equal to shares and one numerator
		// measure in the ISO 4217 namespace, such as iso4217:CNY divided by xbrli:shares. Only
		// matches are cached.
		Unit unit = _units.get(attributeValue);
		if (unit == null) {
			return false;
		}
		if (this.perShareUnits == null) {
			this.perShareUnits = new HashSet<Unit>();
		}
		if (this.perShareUnits.contains(unit)) {
			return true;
		}
		QName[] denominatorMeasures = unit.getDenominatorMeasures();// 分母
		if (denominatorMeasures != null && denominatorMeasures.length == 1
				&& QNameConstants.shares.equals(denominatorMeasures[0])) {
			QName[] numeratorMeasures = unit.getNumeratorMeasures();// 分子
			if (numeratorMeasures != null && numeratorMeasures.length == 1
					&& ISO4217_NS.equals(numeratorMeasures[0].getNamespaceURI())) {
				perShareUnits.add(unit);
				return true;
			}
		}
		return false;
	}

	protected static final String ISO4217_NS = "http://www.xbrl.org/2003/iso4217";

	protected boolean isValidMonetaryUnit(String unitId) {
		// Null or empty ids are rejected before the cache is consulted.
		if (StringUtils.isEmpty(unitId)) {
			return false;
		}
		if (monetaryUnitIds == null) {
			monetaryUnitIds = new HashSet<String>();
		}
		if (monetaryUnitIds.contains(unitId)) {
			return true;
		}
		Unit unit = _units.get(unitId);
		if (unit == null) {
			return false;
		}

		// Monetary means no denominator and a single numerator measure in the ISO 4217 namespace.
		// Matches are cached by id.
		QName[] denominatorMeasures = unit.getDenominatorMeasures();// 分母
		if (denominatorMeasures != null && denominatorMeasures.length > 0) {
			return false;
		}
		QName[] numeratorMeasures = unit.getNumeratorMeasures();// 分子
		if (numeratorMeasures != null && numeratorMeasures.length == 1
				&& ISO4217_NS.equals(numeratorMeasures[0].getNamespaceURI())) {
			// 非分数型、单位名称是 ISO4217 货币单位！
			monetaryUnitIds.add(unitId);
			return true;
		}

		return false;
	}

	/* 单位校验结果缓存 */
	private HashSet<Unit> pureUnits;
	private HashSet<Unit> perShareUnits;
	private HashSet<String> monetaryUnitIds;

	// 扩展模式
	protected ExtendMode extendMode = ExtendMode.None;

	@Override
	public ExtendMode getExtendMode() {
		if (this.extendMode == null) {
			this.extendMode = ExtendMode.None;
		}
		if (extendMode == ExtendMode.None) {
			if (dts != null) {
				this.extendMode = ExtendMode.Redefine;
				outer: for (IXbrlDocument xdoc : dts.getDocuments()) {
					// 只读的外部关系库中含有展示、定义或计算关系，则认为重用标准库。
					if (xdoc != null
							&& xdoc.getContentType().contains(
									XbrlContentType.Linkbase)) {
						if (!xdoc.getContentType().contains(
								XbrlContentType.FileNotFound)) {
							if (xdoc.isReadOnly()) {
								if (xdoc.getBaseURI() != null && !xdoc.getBaseURI().startsWith("http://zip.local/")) {
									if (xdoc instanceof XbrlDocument) {
										XbrlDocument doc = (XbrlDocument) xdoc;
										if (doc.getDocumentElement() instanceof Linkbase) {
											Linkbase lb = (Linkbase) doc
													.getDocumentElement();
											XdmNode node = lb.getFirstChild();
											// Only direct children of the linkbase root are
											// scanned, and the first matching link ends the outer
											// document loop.
											while (node != null) {
												// 2: 元素节点
												if (node.getNodeNature() == Node.ELEMENT
														&& (QNameConstants.presentationLink
																.equals(node
																		.getNodeName())
																|| QNameConstants.definitionLink
																		.equals(node
																				.getNodeName()) || QNameConstants.calculationLink
																	.equals(node
																			.getNodeName()))) {
													this.extendMode = ExtendMode.Reuse;
													break outer;
												}
												node = node.getNextSibling();
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return this.extendMode;
	}

	public ExtendMode checkExtendMode(XbrlInstance inst) {
		ExtendMode extendMode = ExtendMode.None;
		if (inst != null) {
			for (IXbrlDocument xdoc : inst.getOwnerDTS().getDocuments()) {
				// 存在只读的外部关系库，则认为重用标准库。
				if (xdoc.getContentType().contains(XbrlContentType.Linkbase)
						&& xdoc.isReadOnly()) {
					if (!xdoc.getBaseURI()
							.startsWith("http://zip.local/")) {
						extendMode = ExtendMode.Reuse;
						break;
					}
				}
			}
			if (extendMode == ExtendMode.None) {
				extendMode = ExtendMode.Redefine;
			}
			return extendMode;
		} else {
			extendMode = ExtendMode.None;
		}
		return extendMode;
	}

	/**
	 * Null becomes None, which makes the next getExtendMode call recompute the mode.
	 */
	public void setExtendMode(ExtendMode extendMode) {
		this.extendMode = extendMode;
		if (this.extendMode == null) {
			this.extendMode = ExtendMode.None;
		}
	}

	/**
	 * 日期数据必须为yyyy-MM-dd格式，否则发送560消息。
	 */
	public void checkDateItems() {
		// Needs dts to be set, and reloads facts if clear() has dropped them. Facts with no
		// concept in the DTS are skipped, and each date-item fact that fails isIsoDate sends rule
		// 560 with the concept name and the raw text.
		if (instance == null) {
			return;
		}
		if (facts == null) {
			facts = instance.getAllFacts(true);
		}
		for (Map.Entry<QName, List<Fact>> e : this.facts.entrySet()) {
			XbrlConcept concept = dts.getConcept(e.getKey());
			if (concept == null) {
				continue;
			}
			if (concept.isTypeOf(ConceptType.DateItem)) {
				for (Fact fact : e.getValue()) {
					if (!isIsoDate(fact.getInnerText())) {
						sendMessage("560", concept.getName(),
								fact.getInnerText());
					}
				}
			}
		}
	}

	/**
	 * Among labels with the standard label role, the first whose language starts with "zh" is
	 * returned at once. Otherwise the last other-language label wins, and "" is returned when
	 * there is none or the concept is null.
	 */
	String getLabelText(XbrlConcept concept) {
		if (concept != null) {
			List<Label> labels = concept.getLabels(dts);
			Label label;
			String defText = null;
			for (int i = 0, s = labels.size(); i < s; i++) {
				label = labels.get(i);
				// 标准Label角色是
				// http://www.xbrl.org/2003/role/label（简/繁、英文）
				if ("http://www.xbrl.org/2003/role/label".equals(label
						.getRole())) {
					if (label.getLang().startsWith("zh")) {
						return label.getInnerText();
					} else {
						defText = label.getInnerText();
					}
				}
			}
			if (defText == null) {
				defText = "";
			}
			return defText;
		}
		return "";
	}

	private boolean isIsoDate(String str) {
		// 日期ISO格式为固定的“yyyy-MM-dd”
		String regex = "[0-9]{4}-[0-9]{2}-[0-9]{2}";
		boolean result = false;
		if (Pattern.compile(regex).matcher(str).matches()) {
			result = true;
		}
		return result;
	}

	/**
	 * 基金id。
	 */
	private String fundId;

	public void setFundid(String fundId) {
		this.fundId = fundId;
	}

	public String getFunid() {
		return fundId;
	}

}
