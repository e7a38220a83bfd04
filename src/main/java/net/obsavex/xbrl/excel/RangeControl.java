/*
 * Wraps a Range with a tag and an optional parent control, forming a chain from a control up to
 * its enclosing ones. The constructor takes the tag from the mapping item type's name, or null
 * when no type is given.
 */
package net.obsavex.xbrl.excel;

import net.obsavex.xbrl.excel.template.mapping.MapItemType;

public class RangeControl {
	public RangeControl(Range control, MapItemType itemM) {
		this.range = control;
		this.tag = (itemM !=null)?itemM.getName():null;
	}
	
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public Range getRange() {
		return range;
	}
	public void setRange(Range range) {
		this.range = range;
	}
	public RangeControl getParentControl() {
		return parentControl;
	}
	public void setParentControl(RangeControl parentControl) {
		this.parentControl = parentControl;
	}

	private String tag;
	private Range range;



	private RangeControl parentControl;
	/**
	 * Content kinds are distinct bits (1, 2, 4, 8), so they can be combined with bitwise OR.
	 */
	public static final int USER_CONTENT = 0x01;// 用户编辑区域
	public static final int SELECT_CONTENT = 0x02;// 选择区域
	public static final int PLACEHOLDER_CONTENT = 0x04;// 占位符区域
	public static final int CONTAINER_CONTENT = 0x08;

	/**
	 * Reports USER_CONTENT for every control, whatever isInnerXml is.
	 */
	public int getContentType(boolean isInnerXml) {
		return RangeControl.USER_CONTENT;
	}

}
