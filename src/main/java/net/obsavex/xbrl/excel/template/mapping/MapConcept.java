/*
 * Holds what concept-based mappings share: the concept name, stop words, caption, label, formula
 * and database column hints kept as unhandled attributes. Label, caption and the taxonomy concept
 * are resolved lazily from the owner document and cached in their fields, so once a value is
 * cached, later lookups reuse it. isEquals compares mappings by concept and defers to MapItemType
 * for cell-level mappings.
 */
package net.obsavex.xbrl.excel.template.mapping;

import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

import system.lang.Int32;

/**
 * 概念映射信息。
 */
public abstract class MapConcept extends MapInfo {

	/**
	 * 构造新的相应对象。
	 * 
	 * @param owner
	 */
	public MapConcept(WorkbookMapping owner) {
		super(owner);

	}

	void setPrimaryConcept(String value) {
		this.primaryConcept = value;
	}

	private String primaryConcept;

	@Override
	public String getPrimaryConcept() {
		return this.primaryConcept;
	}

	private String[] stopWords;

	/**
	 * Null or empty input leaves any earlier list in place. Otherwise the value is split on '|'
	 * and each word trimmed; StringUtils.split drops empty pieces, so "Total||Subtotal " gives
	 * Total and Subtotal.
	 */
	public void setStopWords(String value) {
		if (!StringUtils.isEmpty(value)) {
			this.stopWords = StringUtils.split(value, '|');
			for (int i = 0; i < this.stopWords.length; i++) {
				this.stopWords[i] = this.stopWords[i].trim();
			}
		}
	}

	@Override
	@JsonIgnore
	public String[] getStopWords() {
		// Falls back to MapInfo.emptyStopWords when none were set.
		return this.stopWords == null ? MapInfo.emptyStopWords : this.stopWords;
	}

	/**
	 * Package-private so that readContent in the subclasses can assign it directly.
	 */
	String concept;

	public String getConcept() {
		return this.concept;
	}

	private String caption;

	public String getCaption() {
		// Falls back to the columnComment unhandled attribute, then to tableComment, and stores
		// the fallback in caption, so the lookup runs again only while caption stays empty.
		if (StringUtils.isEmpty(this.caption)) {
			this.caption = this.getUnhandlerAttribute("columnComment");
		}
		if (StringUtils.isEmpty(this.caption)) {
			this.caption = this.getUnhandlerAttribute("tableComment");
		}
		return this.caption;
	}

	public void setCaption(String value) {
		this.caption = value;
	}

	// 源于：<m:tuple xlName="占款笔数" concept="d1200:AccuntNumber"/>
	public void setConcept(String value) {
		this.concept = value;
	}

	String label;

	@JsonIgnore
	public String getLabel() {
		// Resolution order is the owner's redefined label for this concept, then the first zh
		// taxonomy label whose role is empty or the standard label role, then the caption
		// attribute. A hit is cached in label. With none, "" is returned and the lookup repeats on
		// the next call.
		if (StringUtils.isEmpty(this.label)) {
			Map<?, ?> conceptRedefinedLabel = this.getOwnerDocument().getConceptRedefinedLabel();
			if (conceptRedefinedLabel != null && this.concept != null) {
				String conLabel = (String) conceptRedefinedLabel.get(this.concept);
				if (!StringUtils.isEmpty(conLabel)) {
					label = conLabel;
					return conLabel;
				}
			}

			// 1. 寻找标签的要素
			TaxonomySet tx = this.getOwnerDocument().getTaxonomySet();
			// Shares the cached xbrlConcept with getXbrlConcept, so whichever runs first does the
			// taxonomy lookup.
			if (xbrlConcept == null && !StringUtils.isEmpty(concept) && tx != null) {
				xbrlConcept = tx.getConcept(this.getConcept());
			}
			// 2. 寻找中文标签内容
			if (xbrlConcept != null) {
				for (Label item : xbrlConcept.getLabels(tx)) {
					String lang = item.getLang();
					// startsWith("zh") accepts zh, zh-CN and similar language tags.
					if (!StringUtils.isEmpty(lang) && lang.startsWith("zh")) {
						String role = item.getRole();
						if (!StringUtils.isEmpty(role)
								&& !"http://www.xbrl.org/2003/role/label".equals(role)) {
							continue;
						}
						this.label = item.getInnerText();
						break;
					}
				}
			}

			// 3. 寻找映射文件中的标签
			if (this.label == null) {
				this.label = this.getUnhandlerAttribute("caption");
			}
		}
		return (this.label == null ? "" : this.label);
	}

	public void setLabelDirect(String value) {
		this.label = value;
	}

	/**
	 * 返回科目或数值按照时间分组的时期分类
	 */
	public PeriodType getPeriodType() {
		// Uses only the cached concept, so this reports None until getXbrlConcept or getLabel has
		// resolved it.
		if (xbrlConcept != null)
			return xbrlConcept.getPeriodType();
		return PeriodType.None;
	}

	// 公式
	private String formula;

	public String getFormula() {
		return this.formula;
	}

	public void setFormula(String value) {
		this.formula = value;
	}

	private XbrlConcept xbrlConcept;

	/**
	 * 获取科目要素
	 */
	@JsonIgnore
	public XbrlConcept getXbrlConcept() {
		if (xbrlConcept == null && !StringUtils.isEmpty(this.concept)) {
			TaxonomySet tx = this.getOwnerDocument().getTaxonomySet();
			if (tx != null)
				xbrlConcept = tx.getConcept(this.concept);
		}
		return this.xbrlConcept;
	}

	private ExtendConcept extendConcept;

	/**
	 * 获取（科目或数值日期）扩展的要素，其中包括标签信息等。
	 */
	public ExtendConcept getExtendConcept() {
		return this.extendConcept;
	}

	public void setExtendConcept(ExtendConcept value) {
		this.extendConcept = value;
	}

	// DDL
	public String getColumnName() {
		return this.getUnhandlerAttribute("columnName");
	}

	public void setColumnName(String value) {
		// Column names are stored upper-cased; null is stored as null.
		if (value != null)
			value = value.toUpperCase();
		this.setUnhandlerAttribute("columnName", value);
	}

	public String getTypeLength() {
		return this.getUnhandlerAttribute("typeLength");
	}

	public void setTypeLength(String value) {
		this.setUnhandlerAttribute("typeLength", value);
	}

	public String getDataType() {
		return this.getUnhandlerAttribute("dataType");
	}

	public void setDataType(String value) {
		this.setUnhandlerAttribute("dataType", value);
	}

	public String getComment() {
		return this.getUnhandlerAttribute("comment");
	}

	public void setComment(String value) {
		this.setUnhandlerAttribute("comment", value);
	}

	public String getDataLength() {
		String typeLength = this.getTypeLength(), precisionLength = this.getPrecisionLength();
		if (StringUtils.isEmpty(typeLength) && StringUtils.isEmpty(precisionLength))
			return null;
		// Both lengths are parsed with 0 passed as the fallback. Example: typeLength 18,
		// precisionLength 2 and baseScale "10000" add 4 digits and give "22.2". With typeLength 36
		// and baseScale "1000" the length reaches 39 and is capped to "38.2". The cap applies only
		// when baseScale is set.
		int length = Int32.parse(typeLength, 0), decLength = Int32.parse(precisionLength, 0);

		// 长度加上基数的位数-1，最多38
		String baseScale = getUnhandlerAttribute("baseScale");
		if (!StringUtils.isEmpty(baseScale)) {
			baseScale = baseScale.trim();
			int n = baseScale.length() - 1;
			if (n > 0)
				length += n;
			if (length > 38)
				length = 38;
		}

		return length + "." + decLength;
	}

	public String getPrecisionLength() {
		return this.getUnhandlerAttribute("precisionLength");
	}

	public void setPrecisionLength(String value) {
		this.setUnhandlerAttribute("precisionLength", value);
	}

	public String getMultiSelect() {
		return this.getUnhandlerAttribute("multiSelect");
	}

	public void setMultiSelect(String value) {
		this.setUnhandlerAttribute("multiSelect", value);
	}

	public String getLimitedDate() {
		return this.getUnhandlerAttribute("limitedDate");
	}

	public void setLimitedDate(String value) {
		this.setUnhandlerAttribute("limitedDate", value);
	}

	public String getOrderno() {
		return this.getUnhandlerAttribute("orderno");
	}

	public void setOrderno(String value) {
		this.setUnhandlerAttribute("orderno", value);
	}

	@JsonIgnore
	public String getCustomType() {
		return this.getUnhandlerAttribute("customType");
	}

	public void setCustomType(String value) {
		this.setUnhandlerAttribute("customType", value);
	}

	/**
	 * 判断是否相等（主要是概念部分）
	 */
	public boolean isEquals(MapConcept other) {
		// A MapItemType defers to MapItemType.isEquals and passes null when the other object is
		// not an item. Other mappings are equal when their concept strings match, two nulls
		// included.
		if (other == null)
			return false;
		if (this == other)
			return true;
		if (this instanceof MapItemType) { // 具体到单元格也相等
			return ((MapItemType) this).isEquals(other instanceof MapItemType ?
						(MapItemType) other : null);
		}
		if (StringUtils.equals(this.getConcept(), other.getConcept())) {
			return true;
		}
		return false;
	}

	String parentConcept;

	public String getParentConcept() {
		return this.parentConcept;
	}

	public void setParentConcept(String value) {
		this.parentConcept = value;
	}

}
