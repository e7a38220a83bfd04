/*
 * Wraps one repeated fact and copies its inner text and its two location attributes at
 * construction. These copies stay readable after setFact(null) and do not follow later changes to
 * the fact.
 */
package net.obsavex.xbrl.excel.report;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.excel.ReportConstants;

public class DuplicateSubItem{
	/**
	 * 对应到该元素的Fact
	 */
	private Fact fact;
	Fact getFact() {
		return fact;
	}
	void setFact(Fact fact1) {
		this.fact = fact1;
	}
	/**
	 * 子元素在OOXML中的Id，可做定位标识
	 */
	String getObsavexId() {
		return obsavexId;
	}
	/**
	 * OOXML中子元素的映射项目，可做定位标识
	 */
	String getObsavexTag() {
		return obsavexTag;
	}
	private String obsavexId;
	private String obsavexTag;
	
	/**
	 * 子元素的纯文本值
	 */
	String getInnerText() {
		return innerText;
	}
	private String innerText;

	public DuplicateSubItem(Fact f) {
		this.fact = f;
		this.innerText = f.getInnerText();
		this.obsavexId = f.getAttributeValue(ReportConstants.ObsavexId);
		this.obsavexTag = f.getAttributeValue(ReportConstants.ObsavexTag);

	}

}
