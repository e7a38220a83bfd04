/*
 * Holds one configured abstract context and turns it into concrete variants and a fact filter; the
 * context is a period plus explicit-dimension members and non-XDT element names. expand must run
 * first: it stores the ContextBuilder that applyOcc and matches rely on. It then walks every
 * combination of period choice and option-group alternative, cloning this node once per
 * combination and applying the chosen occs to each clone through the builder. matches tests a
 * fact's context against the period and each configured occ, consuming what each occ accounts for
 * and rejecting the fact if anything remains. equals and a cached hashCode compare the period, the
 * dimension map and the unordered nonXdts against any IContextAbstract.
 */
package net.obsavex.xbrl.db.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Pair;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.dimension.ExplicitMember;
import net.obsavex.xbrl.core.dimension.MemberElement;
import net.obsavex.xbrl.core.dimension.TypedMember;
import net.obsavex.xbrl.core.xfi.internal.XfiExtensions;
import net.obsavex.xbrl.db.storage.template.OccContextElement;
import net.obsavex.xbrl.db.storage.template.OccType;
import net.obsavex.xbrl.db.storage.template.XmtOcc;
import net.obsavex.xbrl.db.storage.template.XmtPeriod;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;

/**
 * 抽象Context配置：如果抽象Context没有配置可选择部分，则一个抽象Context只对应生成一个实例Context；如果抽象Context有可选部分，则根据可选部分具体配置不同，可能对应0或多个实例Context。格式如：IContextAbstract(DEI_*);
 * 
 */
public class ContextAbstract implements Cloneable, IContextAbstract {
	/**
	 * Cached result of hashCode; 0 means not yet computed. The setters do not clear it, only reset
	 * does, so clones recompute.
	 */
	private int hashValue;
	private String startDate;
	private String endDate;
	private PeriodType periodType;
	private String instant;
	private Map<QName, QName> dimensions;

	/** 表示是否含有通配配置 */
	private boolean wildcard;
	/** 表示是否含有可选配置 */
	private boolean hasOptions;
	/**
	 * Names of period configurations to try; expandOne looks each up in the active template, and
	 * an empty entry keeps this node's own period. Null counts as a single choice.
	 */
	String[] periods;
	/**
	 * Option groups, each holding an anchor occ from configOccs and its alternatives; group i is
	 * digit i of the expansion counter.
	 */
	private List<OccGroup> occGroups;
	/** 展开后的抽象Context：没有可选配置时只含本节点，否则为各可选组合展开后的克隆 */
	List<ContextAbstract> expanded;

	/**
	 * Set by expand and shared with clones, since the shallow copy keeps it and reset leaves it
	 * alone.
	 */
	private ContextBuilder builder;
	/** 用于保存Context抽象所对应的周期配置 */
	XmtPeriod period;
	/**
	 * Names of non-dimension context elements, compared without regard to order.
	 */
	private List<String> nonXdts;
	/**
	 * Occs in configuration order; expansion applies them to clones, and matches tests each one
	 * against a fact.
	 */
	private List<XmtOcc> configOccs;

	@Override
	public ContextAbstract clone() {
		try {
			// The shallow copy keeps period type, dates, period and builder; reset then drops
			// dimensions, names, options and expansion state, so each clone holds only what
			// expandOne applies to it.
			ContextAbstract clone = (ContextAbstract) super.clone();
			clone.reset();
			clone.configOccs = null;
			return clone;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * Builds expanded. The counter s works like an odometer over all: the last row indexes periods
	 * and row i indexes the alternatives of group i, the last digit turns fastest, and carries
	 * move left. Example: groups of 2 and 3 occs with periods null give rows of length 2, 3 and 1,
	 * so s runs 000, 010, 020, 100, 110, 120 and six clones are made.
	 */
	void expand(ContextBuilder contextBuilder) {
		builder = contextBuilder;
		if (hasOptions) {
			expanded = new ArrayList<>();
			int[][] all = new int[groupCount()][];
			int last = occGroups != null ? occGroups.size() : 0;
			// Without periods there is still one period choice, index 0, which expandOne maps to
			// this node's own period.
			int len = periods != null ? periods.length : 1;
			all[last] = new int[len];
			for (int i = 0; i < len; i++) {
				all[last][i] = i;
			}
			if (occGroups != null) {
				for (int i = 0; i < occGroups.size(); i++) {
					final int n = occGroups.get(i).occs.size();
					all[i] = new int[n];
					for (int j = 0; j < n; j++) {
						all[i][j] = j;
					}
				}
			}
			// 遍历所有可选组合
			int[] s = new int[all.length];
			// The loop ends once a carry pushes the first digit past its row. With no groups the
			// first row is the period row, so three periods give three clones.
			while (s[0] < all[0].length) {
				for (int i = 0; i < all.length; i++) {

				}
				expandOne(contextBuilder, s);
				s[s.length - 1]++;
				for (int i = s.length - 1; (i > 0) && (s[i] == all[i].length); i--) {
					s[i] = 0;
					s[i - 1]++;
				}
			}
		} else {
			// Without options the node stands for itself and is not cloned.
			expanded = new ArrayList<>();
			expanded.add(this);
		}
	}

	private void expandOne(ContextBuilder contextBuilder, int[] s) {
		// The clone is added before it is filled, so the steps below change the entry already in
		// expanded.
		ContextAbstract contextAbstract = clone();
		expanded.add(contextAbstract);
		int idx = s[s.length - 1];
		// The last digit of s always picks the period.
		String value = periods == null ? "" : periods[idx];
		if (StringUtils.isEmpty(value)) {
			contextAbstract.setInstant(instant);
			contextAbstract.setStartDate(startDate);
			contextAbstract.setEndDate(endDate);
			contextAbstract.period = period;
		} else {
			// A named period is resolved through the builder's active template. If the name is
			// unknown, the clone keeps the period fields it copied from this node.
			XmtPeriod xmtPeriod = contextBuilder.xdbLogic.getActiveConfig().template.getPeriod(value);
			if (xmtPeriod != null) {
				contextAbstract.period = xmtPeriod;
				// An any-time period turns the clone into a wildcard.
				if (xmtPeriod.isAnyTime()) {
					contextAbstract.setWidecard(true);
				}
				switch (periodType) {
				case Instant:
					// An instant context takes the period's instant, or its end date when the
					// instant is empty; a value that resolves to empty falls back to a fixed
					// literal date.
					String dt = contextBuilder
							.resolveConfigValue(StringUtils.isEmpty(xmtPeriod.instant) ? xmtPeriod.endDate : xmtPeriod.instant);
					if (!StringUtils.isEmpty(dt)) {
						contextAbstract.setInstant(dt);
					} else {
						contextAbstract.setInstant("1000-01-01");
					}
					break;
				case Duration:
					// Duration contexts resolve start and end separately, each with the same
					// fallback.
					dt = contextBuilder.resolveConfigValue(xmtPeriod.startDate);
					if (!StringUtils.isEmpty(dt)) {
						contextAbstract.setStartDate(dt);
					} else {
						contextAbstract.setStartDate("1000-01-01");
					}
					dt = contextBuilder.resolveConfigValue(xmtPeriod.endDate);
					if (!StringUtils.isEmpty(dt)) {
						contextAbstract.setEndDate(dt);
					} else {
						contextAbstract.setEndDate("1000-01-01");
					}
					break;
				default:
					break;
				}
			}
		}
		// Without groups, every configured occ applies as it is.
		if (occGroups == null || occGroups.size() == 0) {
			if (configOccs != null) {
				for (XmtOcc occ : configOccs) {
					applyOcc(occ, contextAbstract);
				}
			}
			return;
		}
		// With groups, an occ that anchors group c is replaced by the alternative the counter
		// picks for that group, s[c]; other occs apply unchanged. Example: s = {1, 0, 0} puts the
		// second alternative of group 0 in place of its anchor.
		for (XmtOcc occ : configOccs) {
			int c = groupIndexOf(occ);
			if (c == -1) {
				applyOcc(occ, contextAbstract);
			} else {
				int n = s[c];
				applyOcc(occGroups.get(c).occs.get(n), contextAbstract);
			}
		}
	}

	/**
	 * Marks wildcards and hands the occ and clone to the builder. Non-XDT occs pass the children
	 * of their owner element and are used only for Segment or Scenario; dimension occs go to
	 * addOccToAbstract for any context element.
	 */
	private void applyOcc(XmtOcc occ, ContextAbstract contextAbstract) {
		if (occ == null) {
			return;
		}
		if (occ.containWildcard()) {
			contextAbstract.wildcard = true;
		}
		if (occ.getOccType() == OccType.NonXdt) {
			if (occ.contextElement == OccContextElement.Segment) {
				builder.addNonXdtNodes(contextAbstract, occ, occ.getOwnerElement().getChildren());
			} else if (occ.contextElement == OccContextElement.Scenario) {
				builder.addNonXdtNodes(contextAbstract, occ, occ.getOwnerElement().getChildren());
			}
		} else if (occ.getOccType() == OccType.ExplictDimension) {
			if (occ.contextElement == OccContextElement.Segment) {
				builder.addOccToAbstract(contextAbstract, occ);
			} else if (occ.contextElement == OccContextElement.Scenario) {
				builder.addOccToAbstract(contextAbstract, occ);
			} else {
				builder.addOccToAbstract(contextAbstract, occ);
			}
		} else if (occ.getOccType() == OccType.TypedDimension) { // typed dimension：
			if (occ.contextElement == OccContextElement.Segment) {
				builder.addOccToAbstract(contextAbstract, occ);
			} else if (occ.contextElement == OccContextElement.Scenario) {
				builder.addOccToAbstract(contextAbstract, occ);
			} else {
				builder.addOccToAbstract(contextAbstract, occ);
			}
		}
	}

	/**
	 * Anchors are matched by identity, so only the exact XmtOcc instance registered as an anchor
	 * gets replaced.
	 */
	private int groupIndexOf(XmtOcc occ) {
		for (int i = 0; i < occGroups.size(); i++) {
			if (occGroups.get(i).anchor == occ) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * One row per option group plus one for the period choice, which keeps the period at the last
	 * index.
	 */
	int groupCount() {
		int i = 1;
		if (occGroups != null) {
			i += occGroups.size();
		}
		return i;
	}

	void addOccGroup(OccGroup group) {
		if (occGroups == null) {
			occGroups = new ArrayList<>();
		}
		occGroups.add(group);
	}

	public boolean hasOptions() {
		return hasOptions;
	}

	public void hasOptions(boolean hasOptions) {
		this.hasOptions = hasOptions;
	}

	public boolean isWidecard() {
		return wildcard;
	}

	public void setWidecard(boolean wideCard) {
		this.wildcard = wideCard;
	}

	/**
	 * Computed once and cached. Terms are summed, so the order of entries in the dimension map and
	 * nonXdts does not matter, consistent with equals. Dimensions add only their local parts, so
	 * names differing only in namespace hash alike and equals decides.
	 */
	@Override
	public int hashCode() {
		if (hashValue == 0) {
			// Dates count only for the period type that uses them, the same split equals makes.
			hashValue = getPeriodType().hashCode() * 13;
			if (getPeriodType() == PeriodType.Duration) {
				String str = getStartDate();
				if (!StringUtils.isEmpty(str)) {
					hashValue += str.hashCode() * 33;
				}
				str = getEndDate();
				if (!StringUtils.isEmpty(str)) {
					hashValue += str.hashCode() * 11;
				}
			} else if (getPeriodType() == PeriodType.Instant) {
				String str = getInstant();
				if (!StringUtils.isEmpty(str)) {
					hashValue += str.hashCode() * 17;
				}
			}
			if (dimensions != null) {
				for (Map.Entry<QName, QName> entry : dimensions.entrySet()) {
					if (entry.getKey() != null) {
						String str = entry.getKey().getLocalPart();
						hashValue += str.hashCode() * 7;
					}
					if (entry.getValue() != null) {
						String str = entry.getValue().getLocalPart();
						hashValue += str.hashCode() * 3;
					}
				}
			}
			if (nonXdts != null) {
				for (String str : nonXdts) {
					hashValue += str.hashCode() * 9;
				}
			}
		}
		return hashValue;
	}

	// 判断nonXdts是否相同（不区分顺序）
	private boolean sameNames(List<String> left, List<String> right) {
		// Checks size and membership, so duplicates are not counted: [a, a, b] and [a, b, b]
		// compare equal.
		if (left == null && right == null) {
			return true;
		}
		if (left == null || right == null) {
			return false;
		}
		if (left.size() != right.size()) {
			return false;
		}
		for (String s : left) {
			if (!right.contains(s)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Accepts any IContextAbstract and reads its fields through getters. Start and end dates are
	 * compared only for Duration, and the instant only for Instant.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof IContextAbstract)) {
			return false;
		}
		IContextAbstract that = (IContextAbstract) obj;
		if (getPeriodType() != that.getPeriodType()) {
			return false;
		}
		if (getPeriodType() == PeriodType.Duration) {
			if (!StringUtils.equals(getEndDate(), that.getEndDate())) {
				return false;
			}
			if (!StringUtils.equals(getStartDate(), that.getStartDate())) {
				return false;
			}
		} else if (getPeriodType() == PeriodType.Instant) {
			if (!StringUtils.equals(getInstant(), that.getInstant())) {
				return false;
			}
		}
		if (!sameDimensions(getDimensions(), that.getDimensions())) {
			return false;
		}
		// getNonXdts turns an empty list into null, so a node with no names equals one whose list
		// ended up empty.
		if (!sameNames(getNonXdts(), that.getNonXdts())) {
			return false;
		}
		return true;
	}

	/**
	 * Equal when both maps are null, or when they have the same keys and each member compares
	 * equal by compareTo.
	 */
	private boolean sameDimensions(Map<QName, QName> left, Map<QName, QName> right) {
		if (left == null && right == null) {
			return true;
		}
		if (left == null || right == null) {
			return false;
		}
		if (left.size() != right.size()) {
			return false;
		}
		for (QName qName : left.keySet()) {
			if (!right.containsKey(qName)) {
				return false;
			}
			if (left.get(qName).compareTo(right.get(qName)) != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Clears the hash cache, flags, dimensions, names, options and expansion state, but keeps
	 * period type, dates, period and builder, which clones inherit.
	 */
	void reset() {
		hashValue = 0;
		wildcard = false;
		hasOptions = false;
		dimensions = null;
		nonXdts = null;
		periods = null;
		occGroups = null;
		expanded = null;
		configOccs = null;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public void setPeriodType(PeriodType periodType) {
		this.periodType = periodType;
	}

	public void setInstant(String instant) {
		this.instant = instant;
	}

	public void setDimensions(Map<QName, QName> dimensions) {
		this.dimensions = dimensions;
	}

	@Override
	public String getStartDate() {
		return startDate;
	}

	@Override
	public String getEndDate() {
		return endDate;
	}

	@Override
	public PeriodType getPeriodType() {
		return periodType;
	}

	@Override
	public String getInstant() {
		return instant;
	}

	@Override
	public Map<QName, QName> getDimensions() {
		return dimensions;
	}

	public void addDimension(QName dimNode, QName memberNode) {
		if (dimensions == null) {
			dimensions = new HashMap<QName, QName>();
		}
		dimensions.put(dimNode, memberNode);
	}

	public void addNonXdts(String name) {
		if (nonXdts == null) {
			nonXdts = new ArrayList<>();
		}
		// Null names are stored as empty strings, so hashCode and comparison never meet null.
		nonXdts.add(name == null ? "" : name);
	}

	public void addConfigOcc(XmtOcc occ) {
		if (configOccs == null) {
			configOccs = new ArrayList<>();
		}
		configOccs.add(occ);
	}

	@Override
	public List<String> getNonXdts() {
		if (nonXdts != null && nonXdts.size() == 0) {
			nonXdts = null;
		}
		return nonXdts;
	}

	/**
	 * True when the fact's context has this period and every configured occ accepts it, with
	 * nothing left over. In the period Pair, the key is the start date and the value is the end
	 * date or instant.
	 */
	boolean matches(Fact fact) {
		Context context = fact.getContext();
		if (context == null) {
			return false;
		}
		Pair pairPeriod = context.getPeriodDuration();
		// 先判断周期相等否？
		switch (periodType) {
		case Instant:
			CharSequence s = (CharSequence) pairPeriod.getValue();
			// ANY as the configured value accepts any date in the fact.
			if (!StringUtils.equals(instant, s) && !"ANY".equals(instant)) {
				return false;
			}
			break;
		case Duration:
			s = (CharSequence) pairPeriod.getKey();
			if (!StringUtils.equals(startDate, s) && !"ANY".equals(startDate)) {
				return false;
			}
			s = (CharSequence) pairPeriod.getValue();
			if (!StringUtils.equals(endDate, s) && !"ANY".equals(endDate)) {
				return false;
			}
			break;
		default:
			break;
		}
		Map<QName, MemberElement[]> dimensionMap = context.getDimensionContents();
		// Works on a copy because matchOcc removes the entries it consumes; dimensions whose first
		// member is a typed member are dropped from the copy, so they never fail the leftover
		// check.
		if (dimensionMap.size() > 0) {
			// copy一份
			Map<QName, MemberElement[]> tmp = dimensionMap;
			dimensionMap = new HashMap<>(dimensionMap);
			for (Map.Entry<QName, MemberElement[]> entry : tmp.entrySet()) {
				MemberElement[] m = entry.getValue();
				if (m != null && m.length > 0 && m[0].getNodeName().equals(QNameConstants.typedMember)) {// 不处理
					dimensionMap.remove(entry.getKey());
				}
			}
		}

		// Extra elements the builder collects from the context are copied for the same reason.
		Map<QName, XdmElement> extraNodes = builder.collectContextElements(context);

		if (extraNodes != null && extraNodes.size() > 0) {
			extraNodes = new HashMap<>(extraNodes);
		}
		// 逐项匹配配置
		if (configOccs != null) {
			// Each occ removes what it accounts for, and one failing occ rejects the fact.
			for (XmtOcc occ : configOccs) {
				if (!matchOcc(occ, dimensionMap, extraNodes)) {
					return false; // 只要有一个不匹配，一票否决
				}
			}
		}
		// Anything left is a dimension or element the configuration does not mention. Example: a
		// fact with two explicit dimensions fails here against a configuration naming only one.
		if (dimensionMap != null && dimensionMap.size() > 0) {
			return false;// context中含有其他维度
		}
		if (extraNodes != null && extraNodes.size() > 0) {
			return false;// context中含有其他维度
		}
		return true;
	}

	/**
	 * Checks one occ and consumes what it matched. isAny requires the item and consumes it,
	 * isNothing requires it absent, and isIgnore consumes it whether or not it exists; any other
	 * text must match an item that is present.
	 */
	private boolean matchOcc(XmtOcc occ, Map<QName, MemberElement[]> dimensionMap, Map<QName, XdmElement> extraElements) {
		if (occ.getOccType() == OccType.NonXdt || occ.getOccType() == OccType.TypedDimension) {
			// Non-XDT and typed occs are matched against the extra context elements by element
			// name.
			XdmElement ele = occ.getTargetElement();
			if (ele == null) {
				return false;
			}
			QName qNode = ele.getNodeName();
			String innerText = ele.getInnerText();
			if (occ.isAny(innerText)) {
				boolean exists = extraElements.containsKey(qNode);
				extraElements.remove(qNode);
				if (!exists) {
					return false;// 不存在，false
				}
				return true;
			} else if (occ.isNothing(innerText)) {
				if (extraElements.containsKey(qNode)) { // 存在，false
					return false;
				}
				return true;
			} else if (occ.isIgnore(innerText)) {
				extraElements.remove(qNode);
				return true;
			}
			XdmElement ownerElement = extraElements.get(qNode);
			if (ownerElement == null) {
				return false;
			}
			// Removed before the value check, so a failed comparison still rejects the whole fact.
			extraElements.remove(qNode);

			ele.getOwnerDocument().setSchemas(builder.getTaxonomySet());
			// Text in braces is a variable: the element must exist, but its value is not compared.
			if (innerText.startsWith("{") && innerText.endsWith("}")) {
				// 是变量，不做比较
			} else {
				if (!XfiExtensions.NodeCorrespond(ownerElement, ele)) {
					return false;// 此配置在实例中不存在，所以此模板不匹配
				}
			}
		} else if (occ.getOccType() == OccType.ExplictDimension) {
			// Explicit dimensions are looked up in the copied map by the QName the builder
			// resolves; a dimension or member that cannot be resolved rejects the fact.
			QName dimension = builder.toQName(occ.dimension);
			if (dimension != null) {
				String innerText = occ.member;
				if (occ.isAny(innerText)) { // 元素必须存在
					boolean exists = dimensionMap.containsKey(dimension);
					dimensionMap.remove(dimension);
					if (!exists) {
						return false;// 不存在，false
					}
					return true;
				} else if (occ.isNothing(innerText)) {
					if (dimensionMap.containsKey(dimension)) { // 存在，false
						return false;
					}
					return true;
				} else if (occ.isIgnore(innerText)) {
					dimensionMap.remove(dimension);
					return true;
				}
				QName member = builder.toQName(occ.member);
				if (member == null) {
					return false;
				}
				MemberElement[] memberValues = dimensionMap.get(dimension);
				if (memberValues == null || memberValues.length == 0) {
					return false;// 此配置在实例中不存在，所以此模板不匹配
				}
				boolean yes = false;
				// The dimension is consumed only when one of its explicit members equals the
				// configured member.
				for (MemberElement mv : memberValues) {
					if (mv instanceof ExplicitMember) {
						QName thisMember = ((ExplicitMember) mv).getDimensionContent();
						if (member.equals(thisMember)) {
							dimensionMap.remove(dimension);
							yes = true;
							break;
						}
					}
				}
				if (!yes) {
					return false;// 此配置在实例中不存在，所以此模板不匹配
				}
			} else {
				return false;
			}
		} else if (occ.getOccType() == OccType.TypedDimension) {
			QName dimension = builder.toQName(occ.dimension);
			if (dimension != null) {
				String innerText = occ.getInnerXml();
				if (occ.isAny(innerText)) { // 元素必须存在
					boolean exists = dimensionMap.containsKey(dimension);
					dimensionMap.remove(dimension);
					if (!exists) {
						return false;// 不存在，false
					}
				} else if (occ.isNothing(innerText)) {
					if (dimensionMap.containsKey(dimension)) { // 存在，false
						return false;
					}
				} else if (occ.isIgnore(innerText)) {
					dimensionMap.remove(dimension);
					return true;
				}
				if (builder.toQName(occ.member) == null) {
					return false;
				}
				MemberElement[] memberValues = dimensionMap.get(dimension);
				if (memberValues == null || memberValues.length == 0) {
					return false;// 此配置在实例中不存在，所以此模板不匹配
				}
				boolean yes = false;
				for (MemberElement mv : memberValues) {
					if (mv instanceof TypedMember) {
						XdmElement[] values = ((TypedMember) mv).elements();

						XdmElement leftOccEle = occ.getOwnerElement();
						if (leftOccEle == null) {
							continue;
						}
						XdmElement[] thisMemberValues = leftOccEle.elements();
						if (thisMemberValues.length != 1) {
							continue;
						}
						thisMemberValues[0].getOwnerDocument().setSchemas(builder.getTaxonomySet());
						if (XfiExtensions.NodeCorrespond(values[0], thisMemberValues[0])) {
							yes = true;
						}
					}
				}
				if (!yes) {
					return false;// 此配置在实例中不存在，所以此模板不匹配
				}
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * An anchor occ and the alternatives that replace it during expansion; its position in
	 * occGroups ties it to one digit of the expansion counter.
	 */
	static class OccGroup {
		XmtOcc anchor;
		List<XmtOcc> occs;

		void addOcc(XmtOcc occ) {
			if (occs == null) {
				occs = new ArrayList<>();
			}
			occs.add(occ);
		}
	}
}
