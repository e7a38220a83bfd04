/*
 * Kinds of input control, with a case-insensitive parser from their names.
 */
package net.obsavex.xbrl.excel.template.mapping;

public enum ControlType {
	Default,

	Combobox,

	/// <summary>单选项</summary>
	Radio,

	/// <summary>多行文本编辑框</summary>
	TextArea,

	/// <summary>时间选择框</summary>
	DatePicker,

	/// <summary>多选框</summary>
	MultipleCombobox,

	/// <summary>行政区划级联选择框。</summary>
	DistrictPicker,

	/// <summary>文件上传控件。</summary>
	File;

	public static ControlType tryParse(String value) {
		// Every name except Default is matched case-insensitively, e.g. "radio" gives Radio; null,
		// empty or unrecognised text, and "Default" itself, yield Default, so parsing never
		// throws.
		if( (value == null) || (value.length() == 0) ) return Default;
		
		if (value.equalsIgnoreCase("Combobox"))
			return ControlType.Combobox;
		if (value.equalsIgnoreCase("Radio"))
			return ControlType.Radio;
		if (value.equalsIgnoreCase("TextArea"))
			return ControlType.TextArea;
		if (value.equalsIgnoreCase("DatePicker"))
			return ControlType.DatePicker;
		if (value.equalsIgnoreCase("MultipleCombobox"))
			return ControlType.MultipleCombobox;
		if (value.equalsIgnoreCase("DistrictPicker"))
			return ControlType.DistrictPicker;
		if (value.equalsIgnoreCase("File"))
			return ControlType.File;
		return ControlType.Default;
	}

}
