/*
 * Enumerates the keyword actions a mapping item can carry, each with a fixed integer code and a
 * level. The codes run from 0 to 97 and then jump to 100 and 101. valueOf(int) maps a stored code
 * back to its constant through a switch that mirrors the constructor arguments. Any code without a
 * case, such as 98, 99 or a negative number, comes back as None. Only SetValue and SetValue2 set a
 * non-zero level, 1 and 2; every other constant has level 0.
 */
package net.obsavex.xbrl.excel.template.mapping;

/**
 * 关键词活动类型的枚举值。
 */
public enum KeyActionType {
	/**未知*/
	None(0),
	/**移除章节*/
	RemoveSection(1),
	/**移除行*/
	RemoveRow(2),
	/**移除列*/
	RemoveColumn(3),
	/**选择参数*/
	SelectOption(4),
	/**设置值*/
	SetValue(5, 1),
	/**不移除章节*/
	NotRemoveSection(6),
	/**不移除行*/
	NotRemoveRow(7),
	/**不移除列*/
	NotRemoveColumn(8),
	/**比较数据*/
	CompareData(9),
	/**DB值*/
	SetDbValue(10),
	/**设置值2*/
	SetValue2(11, 2),
	/**绑定行业*/
	BindingIndustry(12),
	/**连接到*/
	LinkToStory(13),
	/**连接到注释*/
	LinkToAnnotation(14),
	/**连接到索引*/
	LinkToWarnIndex(15),
	/**设置值3*/
	SetValue3(16),
	/**移除文本符号*/
	RemoveParagraphSymbol(17),
	/**导出场景*/
	ExportScenario(18),
	/**书签开始*/
	BookmarkStart(19),
	/**书签结束*/
	BookmarkEnd(20),
	/**选择的参数*/
	CheckedOption(21),
	/**视为NULL*/
	ViewAsNull(22),
	/**项的小数位数*/
	ItemDecimals(23),
	/**报表期的标题*/
	PeriodTitle(24),
	/**重复书签*/
	RepeatableBookmark(25),
	/**移除报表中的控件*/
	RemoveControlInReport(26),
	/**打开报表中的控件*/
	UnlockControlInReport(27),
	/**生成子行业概念项*/
	SubIndustryConcept(28),
	/**Word文档中的内容索引*/
	ContentIndex(29),
	/**移除 Word 文档中的内容控件*/
	RemoveContentInReport(30),
	/**虚拟*/
	Dummy(31),
	/**存在为真*/
	TrueWhenExists(32),
	/**在表格之前添加空段落*/
	EmptyParagraphBeforeTable(33),
	/**在表格之后添加空段落*/
	EmptyParagraphAfterTable(34),
	/**针对单个 CheckBox 所在的分组判断，主要是 RadioButton 单击*/
	SingleCheckboxGroup(35),
	/**在报告中移除元素或内容控件*/
	RemoveInPDF(36),
	/**查询值*/
	LookupValue(37),
	/**忽略元素类型检查*/
	IgnoreElementTypeCheck(38),
	/**忽略元素内容检查*/
	IgnoreContent(39),
	/**根据元素的类型选择复制内容区域*/
	SectionContentType(40),
	/**父节点的xpath串*/
	ParentXPath(41),
	/**内容控件的显示优先级。当含有多个相同类型的内容控件需要显示时选择显示哪个优先级高*/
	ContentPriority(42),
	/**去除内容前缀*/
	TrimPrefix(43),
	/**去除内容后缀*/
	TrimSuffix(44),
	/**最大长度*/
	MaxLength(45),
	/**选择打印信息*/
	SelectMessage(46),
	/**隐藏测试时，设置此章节不隐藏*/
	SectionVisibleByKeyAction(47),
	/**内容控件的复制粘贴类型*/
	ContentType(48),
	/**插入补充标签*/
	ComplementTag(49),
	/**隐藏表格外边框*/
	TableBorderHidden(50),
	/**隐藏表格行*/
	TableRowHidden(51),
	/**隐藏空内容*/
	EmptyContentHidden(52),
	/**改正前置标题所在段落的标题层次*/
	PromoteOutline(53),
	/**仅一个前置标题且无标题内容，则删除前置标题*/
	RemoveParagraphWhenSingleOutline(54),
	/**无标题内容，则删除标题所在段落*/
	RemoveParagraphWhenNoContent(55),
	/**设置映射项的默认隐藏属性，用于标准版交付时需要缺省隐藏的控件*/
	DefaultHidden(56),
	/**输出填报时所有TUPLE项*/
	OutputAllItems(57),
	/**行业词表使用，用于移除之后单元格进行合并，合并跨度由其他映射项的 KeyAction中的值确定*/
	ShareGridSpan(58),
	/**用于自动RefreshContentControls*/
	AutoRefresh(59),
	/**用于需要设置多个期间的情况*/
	MultiplePeriods(60),
	/**自动编号功能中折线图映射*/
	ChartData(61),
	/**自动编号功能中数字重排序*/
	Reorder(62),
	/**填报对当前元素禁止操作*/
	LockCell(63),
	/**
	 * Constants without a doc comment follow the same rule as the rest: the argument is the code
	 * that is stored and matched by valueOf.
	 */
	SemanticsCheckType(64),
	/**标记该映射项不允许为空（若实例中没匹配到相关数据，则也需导出）*/
	NoEmptyCell(65),
	/**标记该映射项不允许复制*/
	NoAllowRepeat(66),
	/**映射项的输出的占位符值，输出时空时根据该值输出*/
	PlaceholderText(67),
	/**标识该映射项（元组/数据块）为实例中重复出现的第一个，映射维度复制时可实现字符数字重排序，据此实现自动编号*/
	PrimarySerialItem(68),
	/**行维度元组复制时，标记其子元组基于元组顺次自增行号*/
	ChildTupleRow(69),
	CaptionItemRef(70),
	RemoveBookmarkRange(71),
	/**行维度元组复制时，标记其子元组基于元组顺次自增列号*/
	ChildTupleCol(72),
	ReplaceTextAsBlankBeforeControl(73),
	/**默认映射项是否不在水印版/精简版中保留*/
	DefaultRemove(74),
	/**资本变动表根据当前维度项获取实例中的项目值时候使用*/
	TargetConcept(75),
	/**期间控制逻辑映射项配置使用*/
	PeriodControl(76),
	/**优先选择期间，配置值：特定日期；配合映射项PeriodControl使用*/
	PreferredPeriod(77),
	BookmarkTuple(78),
	/**字段建议值回填使用*/
	OutputSample(79),
	/**预留字段配置*/
	OutputRangeValue(80),
	DefaultText(81),
	/**接口参数长度限制开关*/
	ApiLength(82),
	/**表头行*/
	HeaderRow(83),
	/**是否动态进行注释项文本框标号*/
	StarContent(84),
	/**Word文档转Excel时，需要与Word文档中的简称保持同步*/
	SyncContent(85),
	/**在映射公式的计算中忽略该项目的计算（即公式中引用该项时不判断其值是否有填报）*/
	IgnoreCheck(86),
	OutputPercentSign(87),
	SignSwitch(88),
	SignRefStatement(89),
	AntonymTable(90),
	LockSign(91),
	OptionalTable(92),
	OptionalRow(93),
	OptionalCol(94),
	DeleteRange(95),
	IntervalCalc(96),
	SplitItemValues(97),
	VLookup(100),
	/**
	 * The codes skip 98 and 99, and valueOf has no case for either, so those two codes return
	 * None.
	 */
	Formula(101);

	/**
	 * The explicit code read through value() and inverted by valueOf(int). Each code must stay
	 * unique, and each must have its own case, or valueOf returns None or the wrong constant for
	 * it.
	 */
	private int _value;
	/**
	 * The level read through getValueLevel(); it stays 0 unless the two-argument constructor is
	 * used.
	 */
	private int level;

	/**
	 * 设置字段值
	 */
	KeyActionType(int value) {
		// The single-argument form fixes the level at 0, so SetValue3(16) has level 0 even though
		// SetValue and SetValue2 have 1 and 2.
		this._value = value;
		this.level = 0;
	}

	/**
	 * 设置字段值和层次级别
	 */
	KeyActionType(int value, int level) {
		// Only SetValue (code 5, level 1) and SetValue2 (code 11, level 2) use this form.
		this._value = value;
		this.level = level;
	}

	/**
	 * 获取层次级别
	 */
	public int getValueLevel() {
		// Set-value variants can be told apart by this value: SetValue gives 1, SetValue2 gives 2,
		// and every other constant gives 0.
		return this.level;
	}

	/**
	 * 获取字段值
	 */
	public int value() {
		// Returns the explicit code, not ordinal(). The two agree up to SplitItemValues (97), but
		// VLookup has ordinal 98 and code 100, and Formula has ordinal 99 and code 101.
		return this._value;
	}

	/**
	 * 获取枚举变量
	 */
	public static KeyActionType valueOf(int value) {
		// Overloads the built-in valueOf(String), which looks a constant up by its name; this one
		// looks it up by code. For example, valueOf(11) returns SetValue2, while valueOf(98) falls
		// to the default and returns None.
		switch (value){
		case 0 : {
			// Code 0 and the default branch both yield None, so a stored 0 and an unknown code
			// cannot be told apart after conversion.
			return KeyActionType.None;
		}
		case 1 : {
			return KeyActionType.RemoveSection;
		}
		case 2 : {
			return KeyActionType.RemoveRow;
		}
		case 3 : {
			return KeyActionType.RemoveColumn;
		}
		case 4 : {
			return KeyActionType.SelectOption;
		}
		case 5 : {
			// Code 5 is SetValue, the only constant at level 1.
			return KeyActionType.SetValue;
		}
		case 6 : {
			return KeyActionType.NotRemoveSection;
		}
		case 7 : {
			return KeyActionType.NotRemoveRow;
		}
		case 8 : {
			return KeyActionType.NotRemoveColumn;
		}
		case 9 : {
			return KeyActionType.CompareData;
		}
		case 10 : {
			return KeyActionType.SetDbValue;
		}
		case 11 : {
			// Code 11 is SetValue2, at level 2. Code 16 below is SetValue3, which stays at level
			// 0.
			return KeyActionType.SetValue2;
		}
		case 12 : {
			return KeyActionType.BindingIndustry;
		}
		case 13 : {
			return KeyActionType.LinkToStory;
		}
		case 14 : {
			return KeyActionType.LinkToAnnotation;
		}
		case 15 : {
			return KeyActionType.LinkToWarnIndex;
		}
		case 16 : {
			return KeyActionType.SetValue3;
		}
		case 17 : {
			return KeyActionType.RemoveParagraphSymbol;
		}
		case 18 : {
			return KeyActionType.ExportScenario;
		}
		case 19 : {
			return KeyActionType.BookmarkStart;
		}
		case 20 : {
			return KeyActionType.BookmarkEnd;
		}
		case 21 : {
			return KeyActionType.CheckedOption;
		}
		case 22 : {
			return KeyActionType.ViewAsNull;
		}
		case 23 : {
			return KeyActionType.ItemDecimals;
		}
		case 24 : {
			return KeyActionType.PeriodTitle;
		}
		case 25 : {
			return KeyActionType.RepeatableBookmark;
		}
		case 26 : {
			return KeyActionType.RemoveControlInReport;
		}
		case 27 : {
			return KeyActionType.UnlockControlInReport;
		}
		case 28 : {
			return KeyActionType.SubIndustryConcept;
		}
		case 29 : {
			return KeyActionType.ContentIndex;
		}
		case 30 : {
			return KeyActionType.RemoveContentInReport;
		}
		case 31 : {
			return KeyActionType.Dummy;
		}
		case 32 : {
			return KeyActionType.TrueWhenExists;
		}
		case 33 : {
			return KeyActionType.EmptyParagraphBeforeTable;
		}
		case 34 : {
			return KeyActionType.EmptyParagraphAfterTable;
		}
		case 35 : {
			return KeyActionType.SingleCheckboxGroup;
		}
		case 36 : {
			return KeyActionType.RemoveInPDF;
		}
		case 37 : {
			return KeyActionType.LookupValue;
		}
		case 38:{
			return KeyActionType.IgnoreElementTypeCheck;
		}
		case 39:{
			return KeyActionType.IgnoreContent;
		}
		case 40:{
			return KeyActionType.SectionContentType;
		}
		case 41:{
			return KeyActionType.ParentXPath;
		}
		case 42:{
			return KeyActionType.ContentPriority;
		}
		case 43:{
			return KeyActionType.TrimPrefix;
		}
		case 44:{
			return KeyActionType.TrimSuffix;
		}
		case 45:{
			return KeyActionType.MaxLength;
		}
		case 46:{
			return KeyActionType.SelectMessage;
		}
		case 47:{
			return KeyActionType.SectionVisibleByKeyAction;
		}
		case 48:{
			return KeyActionType.ContentType;
		}
		case 49:{
			return KeyActionType.ComplementTag;
		}
		case 50:{
			return KeyActionType.TableBorderHidden;
		}
		case 51:{
			return KeyActionType.TableRowHidden;
		}
		case 52:{
			return KeyActionType.EmptyContentHidden;
		}
		case 53:{
			return KeyActionType.PromoteOutline;
		}
		case 54:{
			return KeyActionType.RemoveParagraphWhenSingleOutline;
		}
		case 55:{
			return KeyActionType.RemoveParagraphWhenNoContent;
		}
		case 56:{
			return KeyActionType.DefaultHidden;
		}
		case 57:{
			return KeyActionType.OutputAllItems;
		}
		case 58:{
			return KeyActionType.ShareGridSpan;
		}
		case 59:{
			return KeyActionType.AutoRefresh;
		}
		case 60:{
			return KeyActionType.MultiplePeriods;
		}
		case 61:{
			return KeyActionType.ChartData;
		}
		case 62:{
			return KeyActionType.Reorder;
		}
		case 63:{
			return KeyActionType.LockCell;
		}
		case 64:{
			return KeyActionType.SemanticsCheckType;
		}
		case 65:{
			return KeyActionType.NoEmptyCell;
		}
		case 66:{
			return KeyActionType.NoAllowRepeat;
		}
		case 67:{
			return KeyActionType.PlaceholderText;
		}
		case 68:{
			return KeyActionType.PrimarySerialItem;
		}
		case 69:{
			return KeyActionType.ChildTupleRow;
		}
		case 70:{
			return KeyActionType.CaptionItemRef;
		}
		case 71:{
			return KeyActionType.RemoveBookmarkRange;
		}
		case 72:{
			return KeyActionType.ChildTupleCol;
		}
		case 73:{
			return KeyActionType.ReplaceTextAsBlankBeforeControl;
		}
		case 74:{
			return KeyActionType.DefaultRemove;
		}
		case 75:{
			return KeyActionType.TargetConcept;
		}
		case 76:{
			return KeyActionType.PeriodControl;
		}
		case 77:{
			return KeyActionType.PreferredPeriod;
		}
		case 78:{
			return KeyActionType.BookmarkTuple;
		}
		case 79:{
			return KeyActionType.OutputSample;
		}
		case 80:{
			return KeyActionType.OutputRangeValue;
		}
		case 81:{
			return KeyActionType.DefaultText;
		}
		case 82:{
			return KeyActionType.ApiLength;
		}
		case 83:{
			return KeyActionType.HeaderRow;
		}
		case 84:{
			return KeyActionType.StarContent;
		}
		case 85:{
			return KeyActionType.SyncContent;
		}
		case 86:{
			return KeyActionType.IgnoreCheck;
		}
		case 87:{
			return KeyActionType.OutputPercentSign;
		}
		case 88:{
			return KeyActionType.SignSwitch;
		}
		case 89:{
			return KeyActionType.SignRefStatement;
		}
		case 90:{
			return KeyActionType.AntonymTable;
		}
		case 91:{
			return KeyActionType.LockSign;
		}
			case 92:{
				return KeyActionType.OptionalTable;
			}
			case 93:{
				return KeyActionType.OptionalRow;
			}
			case 94:{
				return KeyActionType.OptionalCol;
			}
			case 95:{
				return KeyActionType.DeleteRange;
			}
			case 96:{
				return KeyActionType.IntervalCalc;
			}
			case 97:{
				// This is the same constant as KeyActionType.SplitItemValues; inside the enum the
				// unqualified name resolves to it.
				return SplitItemValues;
			}
			case 100:{
				// Case 100 follows case 97 directly; there is no case for 98 or 99.
				return KeyActionType.VLookup;
			}
			case 101:{
				return KeyActionType.Formula;
			}
			default : {
				// Every code not listed, including negative codes and codes above 101, maps to
				// None.
				return KeyActionType.None;
			}
		}
	}
}
