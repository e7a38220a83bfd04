/*
 * Pairs a fact from the v1 report with its counterpart from the v2 report, where either side may
 * be absent, and classifies the pair as same, insert, update, delete or ignore. Unless the
 * three-argument constructor supplies it, the change type is worked out on the first getChangeType
 * call from which facts are present, and isChanged, isSame and toString build on that. For tuples,
 * children holds nested pairs, and primaryConcepts with primaryTitle give a key text made from
 * chosen child values. toString joins a zh-CN label with either that key or the two inner texts
 * into one display line.
 */
package net.obsavex.xbrl.versioning;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.LabelView;
import net.obsavex.xbrl.core.Pair;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlHelper;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.QName;

/**
 * 变化的财报数据：元素和元组Tuple，其中元组内部可能还有子项目或者子元组。下面有2个属性， v1Fact与v2Fact， 至少有一个非空。自身类型为changeType
 *     * 1. V1: yes, V2: yes -> Update
 *     * 2. V1: yes, V2: no -> Delete
 *     * 3. V1: no, V2: yes -> Add
 * 
 */
public class ChangeFact {
	/** 变化类型：相同 */
	public static final int CHANGE_TYPE_SAME = 0;
	/** 变化类型：v2新增 */
	public static final int CHANGE_TYPE_INSERT = 1;
	/** 变化类型：v2更新 */
	public static final int CHANGE_TYPE_UPDATE = 2;
	/** 变化类型：v2删除 */
	public static final int CHANGE_TYPE_DELETE = 3;
	/** 变化类型：v2阉割 */
	public static final int CHANGE_TYPE_IGNORE = 4;
	/** 未知 */
	public static final int CHANGE_TYPE_UNKOWN = -1;

	/** 
	 * 变化类型：
	 * 1. V1: yes, V2: yes -> Update
	 * 2. V1: yes, V2: no -> Delete
	 * 3. V1: no, V2: yes -> Add
	 */
	private int changeType = CHANGE_TYPE_UNKOWN;
	/**
	 * The v1 side of the pair; null means the fact appears only in v2, which getChangeType reads
	 * as an insert.
	 */
	private Fact v1Fact;
	private Fact v2Fact;
	/**
	 * Nested pairs for a tuple's sub-items; may be null, and toString counts the entries whose
	 * type is not SAME.
	 */
	private List<ChangeFact> children;
	/**
	 * Concepts whose values identify a tuple row; when non-empty, toString shows the key title
	 * instead of the two inner texts.
	 */
	private QName[] primaryConcepts;
	private String primaryTitle;
	
	public List<ChangeFact> getChildren() {
		return children;
	}

	public void setChildren(List<ChangeFact> children) {
		this.children = children;
	}

	public ChangeFact() {
	}

	/**
	 * 获取变化类型：0 相同，1 新增，2 更新，3 删除
	 * @return
	 */
	public int getChangeType() {
		// Derivation runs only while the type is unknown and the result is stored, so facts set
		// afterwards do not reclassify the pair. Example: v1 present and v2 null gives DELETE;
		// both present gives UPDATE even if the values match; both null gives SAME.
		if (changeType == CHANGE_TYPE_UNKOWN) {
			if (v1Fact != null)
				changeType = (v2Fact == null) ? CHANGE_TYPE_DELETE : CHANGE_TYPE_UPDATE;
			else
				changeType = (v2Fact == null) ? CHANGE_TYPE_SAME : CHANGE_TYPE_INSERT;
		}
		return changeType;
	}

	public boolean isChanged() {
		int value = getChangeType();
		// SAME and IGNORE both count as unchanged; INSERT, UPDATE and DELETE count as changed.
		return  (value != CHANGE_TYPE_SAME) && (value != CHANGE_TYPE_IGNORE);
	}

	public ChangeFact(Fact v1, Fact v2) {
		super();
		this.v1Fact = v1;
		this.v2Fact = v2;
	}

	/**
	 * Only this constructor sets the type directly, so it is the one way to get IGNORE, or SAME
	 * for a pair whose two facts are both present.
	 */
	public ChangeFact(Fact v1, Fact v2, int changeType) {
		super();
		this.v1Fact = v1;
		this.v2Fact = v2;
		this.changeType = changeType;
	}

	public boolean isIgnored() {
		// Reads the field without deriving; since derivation never yields IGNORE, the answer is
		// the same either way.
		if (this.changeType == CHANGE_TYPE_IGNORE) {
			return true;
		}
		return false;
	}

	public boolean isSame() {
		if (this.getChangeType() == CHANGE_TYPE_SAME) {
			return true;
		}
		return false;
	}

	public ChangeFact(Fact v1, Fact v2, List<ChangeFact> children) {
		super();
		this.v1Fact = v1;
		this.v2Fact = v2;
		this.children = children;
	}

	public Fact getV1Fact() {
		return v1Fact;
	}

	public void setV1Fact(Fact v1Fact) {
		this.v1Fact = v1Fact;
	}

	public Fact getV2Fact() {
		return v2Fact;
	}

	public void setV2Fact(Fact v2Fact) {
		this.v2Fact = v2Fact;
	}

	public String getPrefixedName() {
		// Prefers the v1 fact's name and falls back to the v2 fact.
		return (v1Fact != null) ? v1Fact.getPrefixedName() : v2Fact.getPrefixedName();
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		Fact sample = null;
		// Marker choice: "[=]" when both facts exist and the stored type is SAME, "[*]" for both
		// present otherwise, "[-]" for v1 only and "[+]" for v2 only.
		if (v1Fact != null) {
			sample = v1Fact;
			if (v2Fact != null) {
				if (changeType == ChangeFact.CHANGE_TYPE_SAME) {
					buf.append("[=] ");
				} else {
					buf.append("[*] ");
				}
			} else {
				buf.append("[-] ");
			}
		} else {
			sample = v2Fact;
			buf.append("[+] ");
		}
		String label = XbrlHelper.getLabel(getConcept(), sample.getOwnerDTS(), LabelView.Label, "zh-CN");
		// Swaps the "[tuple]" marker in the label for "[行]".
		label = StringUtils.replace(label, "[tuple]", "[行]");
		buf.append(label).append(" ");

		// Keyed tuple rows print the key title plus a count of children not SAME; with children
		// typed SAME, UPDATE and INSERT this appends "，含2处子项", and nothing is appended when the
		// count is 0.
		if (primaryConcepts != null && primaryConcepts.length > 0 ) {
			buf.append(getPrimaryTitle());
			if (getChildren() != null && getChildren().size() > 0 ) {
				int count = 0, size = getChildren().size();
				for (int j = 0; j < size; ++j) {
					ChangeFact child = getChildren().get(j);
					if (child.getChangeType() != CHANGE_TYPE_SAME) {
						++count;
					}
				}
				if (count > 0) {
					buf.append("，含").append(count).append("处子项");
				}
			}
		} else {
			// Unkeyed facts print "old -> new", with " - " standing in for a missing side.
			buf.append((v1Fact != null) ? v1Fact.getInnerText() : " - ").append(" -> ");
			buf.append((v2Fact != null) ? v2Fact.getInnerText() : " - ");
		}
		return buf.toString();
	}

	public boolean isItem() {
		return getConcept().isItem();
	}
	public boolean isTuple() {
		return getConcept().isTuple();
	}
	public XbrlConcept getConcept() {
		// The concept comes from the v1 fact when present, else from the v2 fact.
		return v1Fact != null ? v1Fact.getConcept() : v2Fact.getConcept();
	}
	public String getPeriod() {
		if (v1Fact != null) {
			Context ctx = v1Fact.getContext();
			if (ctx == null)
				return null;
			// A non-null key gives "key ~ value", for example "A ~ B"; a null key gives the value
			// alone.
			Pair<String, String> kv = ctx.getPeriodDuration();
			return kv.getKey() != null ? new StringBuilder(kv.getKey()).append(" ~ ").append(kv.getValue()).toString()
					: kv.getValue();
		} else if (v2Fact != null) {
			Context ctx = v2Fact.getContext();
			if (ctx == null)
				return null;
			Pair<String, String> kv = ctx.getPeriodDuration();
			return kv.getKey() != null ? new StringBuilder(kv.getKey()).append(" ~ ").append(kv.getValue()).toString()
					: kv.getValue();
		}
		// Both facts absent gives an empty string, while a fact without a context gives null.
		return "";
	}

	public QName[] getPrimaryConcepts() {
		return primaryConcepts;
	}

	public void setPrimaryConcepts(QName[] primaryConcepts) {
		// Stores a copy of the array, so later changes to the caller's array do not affect this
		// pair; the getter hands out the stored array itself.
		this.primaryConcepts = primaryConcepts != null ? Arrays.copyOf(primaryConcepts, primaryConcepts.length) : null;
	}

	/**
	 * 根据关键项目的值构造主键显示
	 * @param primaryConcepts
	 * @param keys
	 */
	public void setPrimaryConcepts(QName[] primaryConcepts, KeyItem[] keys) {
		// Unlike the one-argument setter, this builds the title at once from the key items' inner
		// texts, each preceded by a space; keys must not be null, or the loop throws.
		this.primaryConcepts = primaryConcepts != null ? Arrays.copyOf(primaryConcepts, primaryConcepts.length) : null;
		
		StringBuilder buff = new StringBuilder();
		for (KeyItem item : keys) {
			buff.append(" ").append(item.getItem().getInnerText());
		}
		primaryTitle = buff.toString();
	}

	/**
	 * 打印原始的主键
	 * @return
	 */
	public String getPrimaryTitle() {
		// Built only once, from the v1 fact, or the v2 fact when v1 is absent, by looking up one
		// child per primary concept and skipping missing ones. Example: concepts A and B, where
		// A's child text is "X" and B has no child, give " X". The title stays null when there are
		// no primary concepts or no facts.
		if (primaryTitle == null && primaryConcepts != null && primaryConcepts.length > 0) {
			Fact thisFact = (v1Fact != null) ? v1Fact : v2Fact;
			if (thisFact != null) {
				StringBuilder buff = new StringBuilder();
				for(QName item : primaryConcepts) {
					Fact child = thisFact.getSingleFact(item);
					if (child != null)
						buff.append(" ").append(child.getInnerText());
				}
				primaryTitle = buff.toString();
			}
		}
		return primaryTitle;
	}

	public void setPrimaryTitle(String primaryTitle) {
		this.primaryTitle = primaryTitle;
	}

	/**
	 * Uses only the v1 fact and its tag attribute, and adds the tag to the caller's set as a side
	 * effect. Tag "S1" with id "f3" gives "S1!f3"; an id that is null or starts with "__TMP" gives
	 * "S1!"; a missing or empty tag gives null.
	 */
	public String getLocation(Set<String> tags) {
		if (v1Fact != null) {
			String tag = v1Fact.getAttributeValue(ReportConstants.tag);
			String id = v1Fact.getAttributeValue(ReportConstants.id);
			if (tag != null && tag.length() > 0) {
				tags.add(tag);
				String loc = new StringBuilder(tag).append("!").toString(); 
				if (id != null && !id.startsWith("__TMP")) 
					loc += id;
				return loc;
			}
		}
		return null;
	}
}
