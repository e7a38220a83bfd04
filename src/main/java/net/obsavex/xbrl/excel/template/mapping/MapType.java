/*
 * Lists the kinds of mapping node, each tied to a fixed integer code returned by intValue; mapping
 * classes report their kind through getMapType.
 */
package net.obsavex.xbrl.excel.template.mapping;

/*
 * 映射节点类型。
 */
public enum MapType {
	None(0),

	Item(1),
	/* 维度 */
	Dimension(2),
	/* 期间 */
	Date(3),

	Tuple(4),

	Loop(5),

	FactVariable(6),

	Multiple(7),

	Parameter(8),

	/* 度量 */
	Measure(9),

	/* 编辑控件 */
	EditControl(10),

	/* 扩展度维度表格 */
	AxisTuple(11);

	private MapType(int value) {
		this.value = value;
	}

	private int value;

	public int intValue() {
		return value;
	}
}
