/*
 * Error entry tied to a fact; it reports the type fact and carries the fact's tag, other tags and
 * value, plus the ids of the related name and value controls. It can be built from a calculation
 * contribution, taking the fact and its value from that contribution.
 */
package net.obsavex.xbrl.excel.report;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.messages.CalcDetail;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * 实例数据相关的校验错误对象。
 * 
 */
public class XbrlErrorFact extends XbrlError {
	private String tag;
	private String otherTags;
	private String value;
	private Fact targetFact;
	private String titleControl;// 表格中Name控件
	private String controlId;// 表格中Value控件或隐藏控件

	XbrlErrorFact() {
	}
	
	@Override
	public String getType() {
		return "fact";
	}

	/**
	 * A null contribution leaves all fields null; when the contribution has a fact, value ends up
	 * as that fact's inner text.
	 */
	XbrlErrorFact(CalcDetail.Contribution fact) {
		if (fact == null) {
			return;
		}
		this.targetFact = fact.getFact();
		this.value = fact.getValue2();

		if (fact == null || this.targetFact == null) {
			return;
		}
		// tag and otherTags are read from attributes in the obsavex namespace on the fact.
		this.tag = this.targetFact.getAttributeValue("tag", "http://www.obsavex.net");
		this.otherTags = this.targetFact.getAttributeValue("otherTags", "http://www.obsavex.net");
		this.value = this.targetFact.getInnerText();
	}

	/**
	 * Excluded from JSON serialization by JsonIgnore.
	 */
	@JsonIgnore
	public Fact getTargetFact() {
		return targetFact;
	}

	public void setTargetFact(Fact targetFact) {
		this.targetFact = targetFact;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Returns an empty string instead of null when unset.
	 */
	public String getOtherTags() {
		return otherTags == null ? "" : otherTags;
	}

	public void setOtherTags(String otherTags) {
		this.otherTags = otherTags;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getControlId() {
		return controlId;
	}

	public void setControlId(String value) {
		this.controlId = value;
	}

	public String getTitleControl() {
		return titleControl;
	}

	public void setTitleControl(String titleControl) {
		this.titleControl = titleControl;
	}
}
