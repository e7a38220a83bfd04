/*
 * Maps an axis tuple, which is a block of sheet rows or columns that repeats for each axis value,
 * and stores it as an m:axis-tuple element with its child mappings. readContent and writeContent
 * turn that element into fields and children and back again. The computeXY variants take the
 * anchor range from the caller or from ctx.currRange and register it. They then scan downward or
 * to the right until a cell mapped in the sheet mapping, a stop word or an empty block ends the
 * tuple, and record the exclusive end index in the context. computeXYCascade repeats this for
 * nested axis tuples, and sortTypedAxisValue orders axis values by their dotted numeric segments.
 */
package net.obsavex.xbrl.excel.template.mapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.obsavex.xbrl.excel.IXLRange;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.XlRangeContext;
import net.obsavex.xbrl.excel.report.IBuilder;
import net.obsavex.xbrl.excel.utils.RangeUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.codehaus.jackson.annotate.JsonIgnore;

import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmNode;

/**
 * 轴元组映射信息。
 */
public class MapAxisTuple extends MapConcept implements ITuple, MapLoop {
	/**
	 * Null means not set; getExpandDirection then reports Auto and writeContent omits the
	 * attribute.
	 */
	private ExpandDirection expandDirection;
	/**
	 * Set only by computeXY(IBuilder, XlRange): first one past the anchor row, then moved over the
	 * non-blank cells below it.
	 */
	private int lastIndex;

	/**
	 * 分段键。
	 *
	 */
	
	static class SegmentKey implements Comparable {
		/**
		 * Equality and toString use the original text, with null stored as empty, while ordering
		 * uses the parsed segments.
		 */
		private String text;
		public String toString() {
			return this.text;
		}

		/**
		 * Built from the segments in the constructor, so keys with equal text always get equal
		 * hashes, as equals requires.
		 */
		private int hash;
		public int hashCode() {
			return this.hash;
		}

		public boolean equals(Object other) {
			if (other instanceof SegmentKey) {
				return StringUtils.equals(this.text, ((SegmentKey) other).text);
			}
			return false;
		}

		private int[] segments;

		/**
		 * Splits on '.', so "1.2.3" gives segments 1, 2 and 3; StringUtils.split drops empty
		 * pieces, so "1..2" gives two segments and an empty text gives none, with hash 0.
		 */
		SegmentKey(String value) {
			this.text = (value == null ? "" : value);
			String[] items = StringUtils.split(this.text, '.');
			this.segments = new int[items.length];
			for (int i = 0; i < items.length; i++) {
				this.segments[i] = Int32.parse(items[i], Integer.MAX_VALUE);
				this.hash += this.hash * 31 + this.segments[i];
			}
		}

		/**
		 * Segments are aligned from the right and a missing one counts as 0. Example: "2" against
		 * "1.2" ties on 2 and 2, then compares 0 with 1, so "2" sorts first; "3.1" against "1.2"
		 * is decided at once by 1 against 2, so "3.1" sorts first.
		 */
		public int compareSegments(SegmentKey other) {
			// 从最后一段开始比较，哪个数字大就断定大，数字相同从高位依次比较
			int count = Math.max(other.segments.length, this.segments.length);
			for (int i = 0; i < count; i++) {
				int ly = other.segments.length - 1 - i;
				int tx = this.segments.length - 1 - i;
				int y = (ly < 0 ? 0 : other.segments[ly]);
				int x = (tx < 0 ? 0 : this.segments[tx]);
				if (y != x)
					return x - y;
			}
			return 0; // 所有段都相等
		}

		@Override
		public int compareTo(Object o) {
			// Casts without a check, so comparing with any other type throws ClassCastException.
			return compareSegments((SegmentKey) o);
		}
	}

	/**
	 * 构造新的对象映射信息对象。
	 * 
	 * @param owner
	 *            他的拥有者。
	 */
	public MapAxisTuple(WorkbookMapping owner) {
		super(owner);
	}

	public MapType getMapType() {
		return MapType.AxisTuple;
	}

	/**
	 * 扩展方向，未设置时为 Auto
	 */
	public ExpandDirection getExpandDirection() {
		return this.expandDirection == null ? ExpandDirection.Auto : this.expandDirection;
	}

	public void setExpandDirection(ExpandDirection value) {
		this.expandDirection = value;
	}

	/**
	 * Resolves Auto from the range shape. A single row, including a single cell, gives Row and a
	 * single column gives Column. Otherwise the longer side decides, so a 3x2 range gives Column.
	 * A square range of two or more rows prints a warning and falls back to Row.
	 */
	public ExpandDirection getActiveDirection(Range currRange) {
		ExpandDirection value = this.getExpandDirection();
		if (value == ExpandDirection.Auto) {
			if (currRange.getRowCount() == 1)
				return ExpandDirection.Row;
			else if (currRange.getColumnCount() == 1)
				return ExpandDirection.Column;
			else if (currRange.getRowCount() > currRange.getColumnCount())
				return ExpandDirection.Column;
			else if (currRange.getColumnCount() > currRange.getRowCount())
				return ExpandDirection.Row;
			System.out.println("MUST set tuple.expandDirection: " + toString());
			return ExpandDirection.Row;
		} else {
			return value;
		}
	}

	@Override
	public void writeContent(XMLStreamWriter writer) throws XMLStreamException {
		// Optional attributes are written only when they differ from Auto and Default, and
		// tupleType is written as its numeric value.
		writer.writeStartElement("m", "axis-tuple", "http://mapping.excel.org/2012/mapping");
		writer.writeAttribute("xlName", this.name);
		writer.writeAttribute("concept", this.getConcept());
		ExpandDirection expandDirection = this.getExpandDirection();
		if (expandDirection != ExpandDirection.Auto) {
			writer.writeAttribute("expandDirection", this.getExpandDirection().toString());
		}
		if (this.getTupleType() != TupleType.Default) {
			writer.writeAttribute("tupleType", Integer.toString(this.getTupleType().value()));
		}

		if (this.getChildren() != null) {
			// 写出子映射
			for (IMapInfo child : this.getChildren()) {
				child.writeContent(writer);
			}
		}
		writer.writeEndElement();
	}

	@Override
	void readContent(XdmNode node) throws DataModelException {
		/*
		 * <m:axis-tuple> xlName="材料名称" concept="frd:XY" expandDirection="Auto">
		 */
		String name, value;
		// Only these five attributes are read; any other attribute is ignored.
		for (Node attr : node.getAttributes()) {
			name = attr.getLocalName();
			value = attr.getStringValue();
			if ("xlName".equals(name)) {
				this.name = value;
			} else if ("concept".equals(name)) {
				this.concept = value;
			} else if ("expandDirection".equals(name)) {
				this.expandDirection = ExpandDirection.tryParse(value);
			} else if ("stopWords".equals(name)) {
				this.setStopWords(value); // 停用词，引擎遇到就停下
			} else if ("tupleType".equals(name)) {
				this.setTupleType(value);
			}
		}

		// Every child node is passed to createMapInfo, and nodes it returns null for are skipped,
		// so recognised children are appended in document order.
		XdmNode first = node.getFirstChild();
		while (first != null) {
			MapInfo mapInfo = getOwnerDocument().createMapInfo(first);
			if (mapInfo != null) {
				this.appendChild(mapInfo);
			}
			first = first.getNextSibling();
		}

	}

	@Override
	public List<IMapInfo> getChildren() {
		// Created on first use, so callers never receive null.
		if (this.children == null)
			this.children = new ArrayList<IMapInfo>();
		return children;
	}

	/**
	 * 记录处理这个tuple映射前最后使用的行号
	 */
	@JsonIgnore
	public int getLastIndex() {
		return this.lastIndex;
	}

	/**
	 * 计算引用
	 * 
	 * @param builder
	 *            报表引用填报容器
	 */
	@Override
	public boolean computeXY(final IBuilder builder, final XlRange currRange) {
		// Anchors lastIndex one past the current row, then walks the first column of _xyRange
		// downward. Each non-blank cell moves lastIndex to that cell's row and a blank cell stops
		// the walk. A non-Range result from cells sets lastIndex to the anchor row plus the step
		// count.
		boolean result = super.computeXY(builder, currRange);
		this.lastIndex = currRange.getRowIndex() + 1;
		// 沿第一列向下查找，直到遇到空单元格或超出范围
		for (int r = 1;; r++) {
			// cells is called with r + 1, so r = 1 reads the second row of the column.
			Object cellObject = this._xyRange.getCellRange().cells(r + 1, 1);
			if (cellObject instanceof Range) {
				Range range = (Range) cellObject;
				if (StringUtils.isEmpty(range.text().trim())) {
					break;
				}
				lastIndex = range.getRowIndex();
			} else {
				this.lastIndex = currRange.getRowIndex() + r;
				break;
			}
		}

		return result;
	}

	/**
	 * 按列方向展开时计算轴元组的右边界
	 */
	private boolean computeXYWithContext(final IBuilder builder, final XlRangeContext ctx) {
		// Uses the range already registered in ctx for this tuple and makes it the current range
		// before the base computeXY reads it.
		XlRange xlRange = ctx.getXlRange(this);
		ctx.currRange = xlRange;
		Range range = xlRange.getCellRange();
		boolean result = super.computeXY(builder, ctx);
		// 1. 列数
		int cols = range.getColumnCount();
		int col = xlRange.getColIndex();
		// last starts as the column just past the anchor block and stays exclusive throughout.
		int last = col + cols;
		// Offset of the probed column; it grows by cols each round, so only one column per block
		// width is checked.
		int deltaCol = cols;
		int rows = range.getRowCount();
		Row row;
		Cell cell;
		String[] names;
		// 2. 逐段向右检查，遇到已映射的单元格或整段为空时停止
		while (true) {
			boolean hasContent = false;// 是否遇到非空单元格
			boolean stop = false;// 停止列
			// Rows or cells that do not exist are skipped and count as neither content nor a stop.
			for (int row0 = 0; row0 < rows; row0++) {
				row = xlRange.getCellRange().getRow(row0);
				if (row == null)
					continue;
				cell = row.getCell(xlRange.getColIndex() + deltaCol);
				if (cell == null)
					continue;
				Range cellRange = RangeUtils.create(cell);
				// The flag is set once any cell in the block has text. A block with no
				// text at all ends the scan.
				if (!(hasContent == false && StringUtils.isEmpty(cellRange.text()))) {
					hasContent = true;
				}
				names = builder.getCellNames(cell);
				if (names == null || names.length == 0)
					continue;
				for (String name : names) {
					if (this.getSheetMapping().getMapInfo(name) != null) {
						stop = true;
						break;
					}
				}
				if (stop)
					break;
			}
			// 3. 未遇到映射单元格且有内容，则朝右平移cols列继续判断
			if (stop || !hasContent)
				break;
			// Example: an anchor at column 2, one column wide, with unmapped text in columns 3 and
			// 4 and nothing in column 5. last goes 3, 4, 5 and the scan ends with last = 5.
			deltaCol += cols;
			last = col + deltaCol;
		}

		// The exclusive end column goes into the same last-index slot that the row scan uses for
		// its end row.
		ctx.setLastIndex(this, last);
		return result;
	}

	/**
	 * Unlike getActiveDirection, Auto becomes Column only for a range of several rows and exactly
	 * one column; everything else, including a 3x2 range, is Row.
	 */
	public ExpandDirection getEffectiveExpandDirection(final IXLRange currRange) {
		if (this.getExpandDirection() == ExpandDirection.Auto) {
			if (currRange.getRows() > 1 && currRange.getColumns() == 1) {
				return ExpandDirection.Column;
			}
			return ExpandDirection.Row;
		}
		return this.getExpandDirection();
	}

	/**
	 * 计算引用，以及所有子孙的引用和范围
	 * 
	 * @param builder
	 *            报表引用填报容器
	 */
	public boolean computeXYCascade(final IBuilder builder, final XlRangeContext ctx) {
		// This tuple is computed first and its return value is the result; results from nested
		// tuples are not folded into it.
		boolean result = this.computeXY(builder, ctx);
		XlRange current;
		for (IMapInfo mi : this.getChildren()) {
			if (!(mi instanceof MapAxisTuple))
				continue;
			MapAxisTuple m = (MapAxisTuple) mi;
			// Each nested axis tuple gets its own named range from the context builder when one
			// exists. Otherwise ctx.currRange keeps whatever range it held, and the child scans
			// from there.
			if (ctx.getBuilder() != null) {
				Range range = ctx.getBuilder().getRange(ctx.getSheet(), mi.getName());
				if (range != null) {
					current = XlRange.create(range);
					ctx.currRange = current;
					ctx.putXY(m, current);
				}
			}
			m.computeXYCascade(builder, ctx);
		}

		return result;
	}

	/**
	 * 计算引用
	 * 
	 * @param builder
	 *            报表引用填报容器
	 */
	@Override
	public boolean computeXY(final IBuilder builder, final XlRangeContext ctx) {
		// The caller must set ctx.currRange first, because it is registered as this tuple's range
		// before anything else reads it.
		XlRange currRange = ctx.currRange;
		ctx.putXY(this, currRange);

		Range range = currRange.getCellRange();

		boolean result = super.computeXY(builder, ctx);

		// 1.行数
		int row = currRange.getRowIndex() + range.getRowCount();
		// row is the absolute index of the first row below the block and rowCount is the same row
		// relative to the block; both advance together.
		int rowCount = range.getRowCount();

		// 2.列数
		int col = range.getColumnCount();
		Row xlRow;
		java.lang.String[] names;

		// 向右扩展处理
		if (this.getEffectiveExpandDirection(currRange) == ExpandDirection.Column) {
			// Column expansion hands over completely, so the row scan and stop words below apply
			// only to Row.
			return computeXYWithContext(builder, ctx);
		}

		final SheetMapping mappings = this.getSheetMapping();
		// 5.计算到哪一行
		// 若遇到已映射的单元格或停用词则停止
		StopWordIndex stopWordIndex = StopWordIndex.forMapInfo(this, ctx);
		// Each pass checks one row below the block, and the loop also ends when getRow returns
		// null. Example: a one-row block at row 10 starts with row = 11; if rows 11 and 12 are
		// clean and row 13 has a mapped cell, the last index is 13, exclusive.
		loop: while ((xlRow = currRange.getCellRange().getRow(rowCount)) instanceof Row) {
			// POI's getLastCellNum is one past the last cell, or -1 for an empty row, so the
			// scanned width is never less than the block's column count.
			int maxCellNum = Math.max(xlRow.getLastCellNum() + 1, col);
			boolean stop = false;
			Cell cell;
			for (int i = 0; i < maxCellNum; i++) {
				// Cells are read relative to the block's first column.
				cell = xlRow.getCell(i + currRange.getColIndex());
				if (cell == null)
					continue;
				Range cellRange = RangeUtils.create(cell);
				String text = cellRange.text();
				if ((names = builder.getCellNames(cell)) != null && names.length != 0) {
					for (String name : names) {
						if (mappings.getMapInfo(name) != null) {
							stop = true;
							break;
						}
					}
					if (stop)
						break;
				}
				// forMapInfo may yield null, and then only mapped cells end the scan; stop words
				// are matched by column index and trimmed text.
				if (stopWordIndex != null) {
					// 遇到停用词则停止
					if (stopWordIndex.containsStopWord(cellRange.getColumnIndex(), text == null ? text : text.trim())) {
						stop = true;
						break;
					}
				}
			}
			if (stop)
				break loop;
			row++;
			rowCount++;
		}

		ctx.setLastIndex(this, row);
		return result;
	}

	private TupleType tupleType = TupleType.Default;

	public TupleType getTupleType() {
		return this.tupleType;
	}

	public void setTupleType(String value) {
		this.tupleType = TupleType.parse(value);
	}

	public void setTupleType(TupleType value) {
		this.tupleType = (value == null ? TupleType.Default : value);
	}

	/**
	 * 判断是否包含子级轴元组
	 */
	public boolean isNestedAxisTuple() {
		// Only direct children are checked, not deeper descendants.
		List<IMapInfo> children = getChildren();
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				IMapInfo node = children.get(i);
				if (node != null && node.getMapType() == MapType.AxisTuple)
					return true;
			}
		}

		return false;
	}

	/**
	 * Registers the range and runs the base computation as computeXY does. For Row direction it
	 * marks the context as nested and returns the result of NestedAxisTupleAnalyzer in place of
	 * the row scan.
	 */
	public boolean computeNestedXY(final IBuilder builder, final XlRangeContext ctx) {
		XlRange currRange = ctx.currRange;
		ctx.putXY(this, currRange);

		super.computeXY(builder, ctx);

		if (this.getEffectiveExpandDirection(currRange) == ExpandDirection.Column) {
			return computeXYWithContext(builder, ctx);
		}

		ctx.setNestedTuple(true);
		NestedAxisTupleAnalyzer analyzerTool = new NestedAxisTupleAnalyzer(this);
		return analyzerTool.analyze(builder, ctx);
	}

	@Override
	public boolean containRegexMatch() {
		// A tuple that is itself a regex match reports false. Otherwise it reports true when any
		// descendant, at any depth, is a regex match.
		if (isRegexMatch())
			return false;
		if (this.getChildren() != null) {
			Iterator<IMapInfo> iter = this.getChildren().iterator();
			IMapInfo mi;
			while (iter.hasNext()) {
				mi = iter.next();
				if (mi.isRegexMatch()) {
					return true;
				} else if (mi.getChildren() != null) {
					if (mi.containRegexMatch())
						return true;
				}
			}
		}
		return false;
	}

	@Override
	public String getCatalogConcept() {
		return null;
	}

	@Override
	public String getCatalogConceptValue() {
		return null;
	}

	@Override
	public int getDefaultRows() {
		return this.defaultRows;
	}

	@Override
	public TupleCheckType getCheckType() {
		return null;
	}

	// 直接映射的能区--begin
	private int defaultRows = 1;

	/**
	 * column, from and to are read nowhere in this class except by their own accessors.
	 */
	private boolean column = false;
	private int from;
	private int to;

	public boolean isColumn() {
		return column;
	}

	public void setColumn(boolean column) {
		this.column = column;
	}

	public int getFrom() {
		return from;
	}

	public void setFrom(int from) {
		this.from = from;
	}

	public int getTo() {
		return to;
	}

	public void setTo(int to) {
		this.to = to;
	}

	public void setDefaultRows(int rows) {
		this.defaultRows = rows;
	}

	// 固定行数
	private int rowCount = 1;

	/**
	 * This field is separate from the local rowCount that the row scan in computeXY advances.
	 */
	public int getRowCount() {
		return this.rowCount;
	}

	public void setRowCount(int value) {
		this.rowCount = value;
	}

	// 直接映射的能区--end

	/**
	 * 按分段数字对轴值排序。
	 * 
	 * @param src
	 *            原轴值集合
	 * @return 排序后的轴值集合
	 */
	public Collection<Object> sortTypedAxisValue(Collection<Object> src) {
		// Returns src itself when any element is not a String, null included, since instanceof
		// fails on null; otherwise it returns a new list. Example: "1.2", "3.1", "2" become "3.1",
		// "2", "1.2". Collections.sort is stable, so keys that compare equal keep their input
		// order.
		List<SegmentKey> values = new ArrayList<SegmentKey>();
		for (Object x : src) {
			if ((x instanceof String) == false) {
				return src; // 含非字符串值时不排序
			}
			if (x != null)
				values.add(new SegmentKey(x.toString()));
		}
		Collections.sort(values);
		List<Object> items = new ArrayList<Object>();
		for (SegmentKey item : values) {
			items.add(item.toString()); // 回到原值
		}
		return items;
	}

}
