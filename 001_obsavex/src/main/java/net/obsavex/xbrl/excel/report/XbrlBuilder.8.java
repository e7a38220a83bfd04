package net.obsavex.xbrl.excel.report;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlElement;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.excel.ExcelProcessContext;
import net.obsavex.xbrl.excel.NamedRange;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.XlRangeContext;
import net.obsavex.xbrl.excel.template.mapping.ExpandDirection;
import net.obsavex.xbrl.excel.template.mapping.ForEach;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.MapAxisTuple;
import net.obsavex.xbrl.excel.template.mapping.MapDimension;
import net.obsavex.xbrl.excel.template.mapping.MapItem;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.MapTuple;
import net.obsavex.xbrl.excel.template.mapping.MapType;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.utils.CellGroup;
import net.obsavex.xbrl.excel.utils.CellValue;
import net.obsavex.xbrl.excel.utils.MergedRange;
import net.obsavex.xbrl.excel.utils.RangeUtils;
import net.obsavex.xbrl.excel.utils.SheetInfo;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import system.qizx.api.QName;
import system.qizx.xdm.XdmNode;

/// 表示一个Xbrl实例构建器。
public class XbrlBuilder extends BaseBuilder implements IBuilder, IXbrlBuilder {
	private XbrlInstance instance;
	boolean flag;
	ExcelProcessContext processContext;
	private WorkbookMapping workbookMapping;
	private TaxonomySet taxonomySet;
	private ExcelReport report;
	String text;
	private WorkbookFile workbookFile;
	int counter;

	class RangeLocator {
		private Range cellAt(int rowIndex, int colIndex) {
			Row row = sheet.getRow(rowIndex);
			if (row != null) {
				Cell obj = row.getCell(colIndex);
				if (obj != null)
					return RangeUtils.create(obj);
			}
			return null;
		}

		/**
		 * Only a layout spanning more than one row and more than one column counts as a grid; a
		 * single row or a single column always counts as one.
		 */
		private boolean isGridLayout() {
			if (rowSpan > 1) {
				return colSpan > 1;
			}

			return true;
		}

		/**
		 *
		 * @param rowOffset 首个数据行的偏移量。
		 * @param colOffset 首个数据列的偏移量。
		 */
		Range getOffsetRange(int rowOffset, int colOffset) {
			int tupleRowIndex = xlRange.getRowIndex();
			int tupleColIndex = xlRange.getColIndex();
			int rowIndex = tupleRowIndex + rowOffset;
			int columnIndex = tupleColIndex + colOffset;

			// A grid advances by rowSpan rows per step, any other layout by colSpan columns per
			// step; e.g. step 2 with colSpan 3 moves six columns right.
			if (!isGridLayout()) { // 非网格布局
				// 按列前进
				columnIndex += (step * colSpan);
			} else {
				// 网格布局：按行前进
				rowIndex += (step * rowSpan);
			}
			return cellAt(rowIndex, columnIndex);
		}

		ForEach forEach;

		WorkbookMapping mapping;
		Sheet sheet;
		Range range;
		Range currentRange;
		XlRange xlRange;
		XlRangeContext rangeContext;

		// 前进的步数
		int step;
		// 跨行的行数
		int rowSpan;

		int colSpan; // 跨列的列数

		MapTuple tuple;
		List<Fact> facts;
	}

	private static class ValueGroup extends CellGroup {

		// 组内的Item数据。
		Map<String, CellValue> valuesByName = new HashMap<String, CellValue>();

		ValueGroup(CellGroup group) {
			if (group != null) {
				this.setConceptName(group.getConceptName());
				this.setGroupType(group.getGroupType());
				this.setId(group.getId());
				this.setName(group.getName());
				this.setParentId(group.getParentId());
				this.setAction(group.getAction());
			} else {
				// With no source group, the id is set to an empty string rather than left null.
				this.setId("");
			}
		}

		Fact fact;

		String groupKey;

		Map<String, CellValue> otherValues; // 其它分组的值。

		// 返回Tuple名。
		String getTupleName() {
			// Only groups of type "tuple" have a tuple name; every other group type yields an
			// empty string.
			if ("tuple".equals(this.getGroupType()))
				return getConceptName();
			return "";
		}

		void addValue(CellValue val) {
			// Values are keyed by name, so a later value with the same name replaces the earlier
			// one.
			this.valuesByName.put(val.getName(), val);
		}
	}

	static class IndexedMergedRange extends MergedRange {
		final int firstRow, endRow;
		final int colStart, colEnd;

		IndexedMergedRange(Cell s, Cell e, int r1, int r2, int c1, int c2) {
			super(s, e);
			firstRow = r1;
			colStart = c1;
			endRow = r2;
			colEnd = c2;
		}

		@Override
		public int getRowIndex() {
			return firstRow;
		}

		@Override
		public int getColumnIndex() {
			return colStart;
		}

		@Override
		public int getRowCount() {
			// Row and column counts are inclusive, e.g. rows 5 to 7 give 3.
			return endRow - firstRow + 1;
		}

		@Override
		public int getColumnCount() {
			return colEnd - colStart + 1;
		}
	}

	// 表格映射到Tuple，可能有多行。
	private void mapTuple(int rowIndex, Sheet sheet, MapTuple tuple, WorkbookMapping mapping, XbrlElement parent,
			int count) {
		mapTupleRows(rowIndex, sheet, tuple, mapping, parent, count, null);
	}

	private SheetInfo getSheetInfo(Sheet sheet) {
		if (sheet == null)
			return null;
		SheetInfo sheetInfo = sheetInfos.get(sheet);
		if (sheetInfo == null) {
			sheetInfo = new SheetInfo(sheet);
			sheetInfos.put(sheet, sheetInfo);
		}

		return sheetInfo;
	}

	private Map<Sheet, SheetInfo> sheetInfos = new HashMap<Sheet, SheetInfo>();

	/// 表格映射到多行的Tuple
	private void mapTupleRows(int rowIndex, Sheet sheet, MapTuple tuple, WorkbookMapping mapping, XbrlElement parent,
			int count, TupleContext tupleContext) {
		if (tuple != null && !StringUtils.isEmpty(tuple.getConcept())) // 映射内容不能为空。
		{
			// 已经创建的Key集合。
			Map<QName, Map<String, Fact>> keyMaps = (tupleContext != null ? tupleContext.getTupleKeyMaps() : null);

			XbrlConcept concept = taxonomySet.getConcept(tuple.getConcept());
			QName qn = (concept != null ? concept.getQName() : mapping.tryNamespaceURI(tuple.getConcept()));

			// 创建Xlr范围
			XlRangeContext context = new XlRangeContext();

			Range tupleRange = getRange(sheet, tuple.getName());
			if (tupleRange == null)
				return;

			if (tupleContext == null)
				tupleContext = new TupleContext();

			XlRange tupleXlRange = XlRange.create(tupleRange);
			ExpandDirection direction = tuple.getEffectiveExpandDirection(tupleXlRange);
			// Column-expanding tuples are handled entirely by fillTupleFacts, and no tuple context
			// is set up for them.
			if (direction == ExpandDirection.Column) {
				fillTupleFacts(rowIndex, tupleRange.getColumnIndex(), sheet, tuple, mapping, parent, count);
				return;
			}

			// 行优先
			moveKeyToFront(tuple); // key放到前面。
			context.currRange = tupleXlRange;
			context.setActiveTuple(tuple);
			tuple.computeXY(this, context, getSheetInfo(sheet));
			if (tupleContext.initialContext == null) {
				tupleContext.initialContext = context;
				tupleContext.setActiveContext(context);
			} else {
				if (tuple.getParent() == tupleContext.getActiveContext().getActiveTuple()) // 父子关系。
				{
					context.setParentContext(tupleContext.getActiveContext());
					// A child tuple's data ends where the parent's current row block ends: its
					// start row plus the parent's merged row count, e.g. row 10 with a 3-row merge
					// gives a last index of 13.
					context.setLastIndex(tuple, rowIndex + tupleContext.getActiveContext().getMergeRowCount());
					tupleContext.setActiveContext(context);
				} else if (tuple == tupleContext.getActiveContext().getActiveTuple()) {
					// A repeated call for the same tuple reuses the parent context, so each new
					// row block is bounded by the parent's merge height rather than the previous
					// sibling's.
					context.setParentContext(tupleContext.getActiveContext().getParentContext());
					context.setLastIndex(tuple, rowIndex + context.getParentContext().getMergeRowCount());
					tupleContext.setActiveContext(context);
				} else {
					System.out.println("不应该走到这里");
				}
			}

			int emptyCount = 0; // 连续空的数据行个数。

			boolean ignoreAllEmpty = tuple.isRegularTemplate(true);
			int tupleCount = 1;
			int maxRows = 0;
			boolean isAdjunct = "true".equals(report.getReportSetting().getParameter("isDbStorage"));

			while (true) {
				// The 25000-row cap only stops the scan on its own when "isDbStorage" is not
				// "true"; with it set, scanning past the cap continues until five consecutive
				// empty rows are seen, so a sheet with scattered data can run until the last row.
				if ((++maxRows > 25000) && (!isAdjunct || emptyCount >= 5))
					break;

				// A count of zero or less means no limit on the number of tuple instances.
				if (count > 0 && tupleCount > count)
					break;

				if (rowIndex > sheet.getLastRowNum()) // 超过了最大行号：返回。
					break;

				// The last index comes from computeXY or from the parent context and marks the
				// first row that no longer belongs to this tuple.
				if (rowIndex >= context.getLastIndex(tuple)) // 超过数据行末尾：返回。
					break;

				if (ignoreAllEmpty && (emptyCount >= 5)) // 规则模板：连续空行过多
					break;

				Fact fact = instance.createFact(qn);
				parent.appendChild(fact);
				// ignoredCount is raised for every created fact and lowered again whenever the
				// fact turns out empty, so the net change counts only non-empty facts.
				workbookFile.ignoredCount++;
				int maxRowSpan = 1;
				tuple.setPrimaryConceptValue(null);
				// 先处理值类型
				for (Object o : tuple.getChildren()) {
					IMapInfo mapInfo = (IMapInfo) o;
					switch (mapInfo.getMapType()) {
						case Item: // 处理值类型
						{
							XlRange chRange = context.getXlRange(mapInfo);
							if (chRange == null)
								break;

							int index = chRange.getColIndex();
							Row row = sheet.getRow(rowIndex);
							if (row == null)
								break;

							org.apache.poi.ss.usermodel.Cell cell = row.getCell(index);
							if (cell == null)
								break;

							Range valueRange = RangeUtils.create(cell);
							if (valueRange == null) {
								break;
							}

							maxRowSpan = expandRowCount(valueRange, maxRowSpan);

							buildFact(valueRange, (MapItem) mapInfo, mapping, fact, keyMaps, null);

							break;
						}
					}
				}

				// The merge height must be stored before the child tuples are mapped, because
				// their last index is computed from it.
				context.setMergeRowCount(maxRowSpan);

				for (Object o : tuple.getChildren()) {
					IMapInfo mapInfo = (IMapInfo) o;

					// 处理子节点
					switch (mapInfo.getMapType()) {
						case Tuple:
						case AxisTuple: {
							Range rg = getRange(sheet, mapInfo.getName());
							if (rg == null)
								break;
							// Child tuples keep their offset from the tuple's named range, e.g. a
							// child defined two rows below the tuple header starts two rows below
							// the current data row.
							int iChildTupleRow = rowIndex + (rg.getRowIndex() - tupleRange.getRowIndex());
							mapTupleRows(iChildTupleRow, sheet, (MapTuple) mapInfo, mapping, fact, 0, tupleContext);
							break;
						}
					}
				}

				boolean isEmptyFact = isEmptyFact(fact);
				if (isEmptyFact)
					emptyCount++;
				else
					emptyCount = 0;

				// Regular templates keep every fact, empty or not, so row positions stay aligned;
				// other templates drop empty facts and undo the ignoredCount increment made when
				// the fact was created.
				if (ignoreAllEmpty || !isEmptyFact) {
					registerFact(fact);
					XbrlHelper.normalizeTuple(fact);
					markModified();
					if (ignoreAllEmpty && isEmptyFact)
						workbookFile.ignoredCount--;
				} else {
					parent.removeChild(fact);
					workbookFile.ignoredCount--;
				}

				// A row block as tall as its tallest merged value cell is consumed at once, so a
				// value merged over 3 rows advances rowIndex by 3 and the covered rows are not
				// read as separate records.
				if (maxRowSpan > 1) // 合并单元格当做一行处理
					rowIndex += maxRowSpan;
				else
					rowIndex++;

				tupleCount++;
			}
		} else {
			logDebug("tuple映射为空：" + tuple);
		}
	}

	/// 判断 Fact 里是否全为空值。
	boolean isEmptyFact(Fact fact) {
		XbrlConcept concept = fact.getConcept();
		if (concept != null) {
			if (concept.isItem())
			{
				return StringUtils.isEmpty(fact.getInnerText());
			}

			XdmNode child = fact.getFirstChild();
			while (child != null) {
				if (child.isElement() && child instanceof Fact) {
					if (!isEmptyFact((Fact) child))
						return false;
				}
				child = child.getNextSibling();
			}
			return true;
		}

		return StringUtils.isEmpty(fact.getInnerText());
	}

	private Map<Sheet, List<IndexedMergedRange>> mergeAreas = new HashMap<Sheet, List<IndexedMergedRange>>();

	/// 返回指定范围所在的合并后的单元格区域。
	public Range getMergeArea(Range range) {
		final Sheet theSheet = range.getWorkSheet();
		if (theSheet == null)
			return range;

		List<IndexedMergedRange> areas = mergeAreas.get(theSheet);
		if (areas == null) {
			areas = new ArrayList<IndexedMergedRange>();
			mergeAreas.put(theSheet, areas);

			int count = theSheet.getNumMergedRegions();
			for (int i = 0; i < count; i++) {
				CellRangeAddress r = theSheet.getMergedRegion(i);
				if (r != null) {
					int firstRow = r.getFirstRow();
					Row row1 = theSheet.getRow(firstRow);
					// Missing rows and cells at region corners are created in the sheet so a
					// MergedRange can always be built from two real cells; this changes the
					// workbook as a side effect.
					if (row1 == null)
						row1 = theSheet.createRow(firstRow);
					int firstColumn = r.getFirstColumn();
					Cell cell1 = row1.getCell(firstColumn);
					if (cell1 == null)
						cell1 = row1.createCell(firstColumn);

					Row row2 = row1;
					int lastRow = r.getLastRow();
					if (firstRow != lastRow) {
						row2 = theSheet.getRow(lastRow);
						if (row2 == null)
							row2 = theSheet.createRow(lastRow);
					}

					int lastColumn = r.getLastColumn();
					Cell cell2 = row2.getCell(lastColumn);
					if (cell2 == null)
						cell2 = row2.createCell(lastColumn);

					areas.add(new IndexedMergedRange(cell1, cell2, firstRow, lastRow, firstColumn, lastColumn));
				}
			}
		}

		// 查找匹配。
		int rowIndex = range.getRowIndex();
		int columnIndex = range.getColumnIndex();
		int size = areas.size();
		// A linear scan is used; the first region containing the cell wins.
		for (int i = 0; i < size; i++) {
			IndexedMergedRange r = areas.get(i);
			if (r.firstRow <= rowIndex && rowIndex <= r.endRow)
				if (r.colStart <= columnIndex && columnIndex <= r.colEnd)
					return r;
		}

		return range;
	}

	/// 扩展当前个数
	/// <param name="currCount">当前已有个数。</param>
	private int expandRowCount(Range range, int currCount) {
		// 判断区域范围
		Range mrg = getMergeArea(range);
		if (mrg != null && (mrg instanceof MergedRange)) {
			MergedRange rmg = (MergedRange) mrg;
			if (currCount < rmg.getRowCount())
				currCount = rmg.getRowCount();
		}
		return currCount;
	}

	private void mapAxisTuple(int rowIndex, Sheet sheet, MapAxisTuple tuple, WorkbookMapping mapping,
			XbrlElement parent, int count, Map<QName, Map<String, Fact>> keyMaps) {
		if (tuple != null && !StringUtils.isEmpty(tuple.getConcept())) // 映射内容不能为空。
		{
			if (tuple.isNestedAxisTuple()) // 嵌套的AxisTuple类型处理。
			{
				mapNestedAxisTuple(rowIndex, sheet, tuple, mapping, parent, count, keyMaps);
				return;
			}

			XbrlConcept concept = taxonomySet.getConcept(tuple.getConcept());
			QName qn = (concept != null ? concept.getQName() : mapping.tryNamespaceURI(tuple.getConcept()));

			// 创建Xlr范围
			XlRangeContext context = new XlRangeContext();

			Range tupleRange = getRange(sheet, tuple.getName());
			if (tupleRange == null)
				return;

			RangeUtils.inTable(tupleRange);

			XlRange tupleXlRange = XlRange.create(tupleRange);
			ExpandDirection direction = tuple.getEffectiveExpandDirection(tupleXlRange);
			if (direction == ExpandDirection.Column)
				return; // 当前不支持纵向的AxisTuple

			// 行优先
			context.currRange = tupleXlRange;
			tuple.computeXY(this, context);

			int tupleCount = 1;
			int maxRows = 0;
			while (true) {
				// Axis tuples have a fixed cap of 20000 rows with no empty-row rule.
				if (++maxRows > 20000)
					break;

				if (count > 0 && tupleCount > count)
					break;

				if (rowIndex > sheet.getLastRowNum()) // 超过了最大行号：返回。
					break;

				if (rowIndex >= context.getLastIndex(tuple)) // 超过数据行末尾：返回。
					break;

				// A fresh TupleContext per row carries the row position to buildFact; the item
				// facts are appended straight to parent, not to a per-row tuple fact.
				TupleContext tc = new TupleContext(sheet, rowIndex, context);

				// 先处理枚举类型
				for (Object o : tuple.getChildren()) {
					IMapInfo mapInfo = (IMapInfo) o;
					switch (mapInfo.getMapType()) {
						case Dimension:
						{
							if (!(mapInfo instanceof MapDimension))
								break;

							MapDimension dim = (MapDimension) mapInfo;
							XlRange chRange = context.getXlRange(mapInfo);
							if (chRange == null)
								break;

							int index = chRange.getColIndex();
							Row row = sheet.getRow(rowIndex);
							if (row == null)
								break;

							org.apache.poi.ss.usermodel.Cell cell = row.getCell(index);
							if (cell != null) {
								ContextBuilder cb = getContextBuilder(workbookMapping);
								cb.setDimensionValue(dim, RangeUtils.getText(cell));
							} else {
								ContextBuilder cb = getContextBuilder(workbookMapping);
								cb.setDimensionValue(dim, "");
							}
						}
					}
				}

				int maxRowSpan = 1;

				// 处理值类型
				for (Object o : tuple.getChildren()) {
					IMapInfo mapInfo = (IMapInfo) o;
					switch (mapInfo.getMapType()) {
						case Item: {
							XlRange chRange = context.getXlRange(mapInfo);
							if (chRange == null)
								break;

							int index = chRange.getColIndex();
							Row row = sheet.getRow(rowIndex);
							if (row == null)
								break;

							org.apache.poi.ss.usermodel.Cell cell = row.getCell(index);
							if (cell == null)
								break;

							Range valueRange = RangeUtils.create(cell);
							if (valueRange == null)
								break;

							Range mrg = valueRange.getMergeArea();
							if (mrg != null && (mrg instanceof MergedRange)) {
								MergedRange rmg = (MergedRange) mrg;
								if (maxRowSpan < rmg.getRowCount())
									maxRowSpan = rmg.getRowCount();
							}
							buildFact(valueRange, (MapItem) mapInfo, mapping, parent, keyMaps, tc);
							break;
						}
					}
				}

				// 处理子节点
				for (Object o : tuple.getChildren()) {
					IMapInfo mapInfo = (IMapInfo) o;
					switch (mapInfo.getMapType()) {
						case Tuple:
						case AxisTuple: {
							Range rg = getRange(sheet, mapInfo.getName());
							if (rg == null)
								break;
							int iChildTupleRow = rowIndex + (rg.getRowIndex() - tupleRange.getRowIndex());
							mapTuple(iChildTupleRow, sheet, (MapTuple) mapInfo, mapping, parent, 0);
							break;
						}
					}
				}

				if (maxRowSpan > 1) // 合并单元格当做一行处理
					rowIndex += maxRowSpan;
				else
					rowIndex++;

				tupleCount++;
			}
		} else {
			logDebug("tuple映射为空：" + tuple);
		}
	}

	// 嵌套的AxisTuple类型处理。
	private void mapNestedAxisTuple(int rowIndex, Sheet sheet, MapAxisTuple tuple, WorkbookMapping mapping,
			XbrlElement parent, int count, Map<QName, Map<String, Fact>> keyMaps) {
		if (tuple != null && !StringUtils.isEmpty(tuple.getConcept()))// 映射内容不能为空。
		{
			Range tupleRange = getRange(sheet, tuple.getName());
			if (tupleRange == null)
				return;

			XlRange tupleXlRange = XlRange.create(tupleRange);
			ExpandDirection direction = tuple.getEffectiveExpandDirection(tupleXlRange);
			if (direction == ExpandDirection.Column)
				return; // 当前不支持纵向的AxisTuple

			XlRangeContext context = new XlRangeContext();
			context.setSheet(sheet);

			context.currRange = tupleXlRange;
			tuple.computeNestedXY(this, context);

			// 查找布局中的根节点，并按顺序生成Fact。
			if (context.getNamedRanges() == null)
				return;

			// 验证维度成员。
			ContextBuilder cb = getContextBuilder(workbookMapping);
			for (NamedRange parentNamedRange : context.getNamedRanges()) {
				if (parentNamedRange.getChildren() == null)
					continue;

				// validMapping reflects only the last dimension checked, because a non-empty value
				// resets it to true; an empty or unresolved last dimension skips creating facts
				// for this whole group.
				boolean validMapping = true;
				for (NamedRange namedRange : parentNamedRange.getChildren()) {
					IMapInfo mapInfo = namedRange.getMapInfo();
					if (mapInfo.getMapType() != MapType.Dimension)
						continue;

					if (!(mapInfo instanceof MapDimension))
						continue;

					MapDimension dim = (MapDimension) mapInfo;
					NamedRange chRange = parentNamedRange.getChildRange(mapInfo);
					if (chRange == null) {
						validMapping = false;
						continue;
					}

					int index = chRange.getColIndex();
					Row row = sheet.getRow(chRange.getRowIndex());
					if (row == null) {
						validMapping = false;
						continue;
					}

					org.apache.poi.ss.usermodel.Cell cell = row.getCell(index);
					String value = RangeUtils.getText(cell);
					if (!StringUtils.isEmpty(value)) {
						validMapping = true;
						cb.setDimensionValue(dim, value); // 设置上下文
					} else {
						cb.setDimensionValue(dim, ""); // 默认上下文
						validMapping = false;
					}
				}

				// 创建Facts
				if (!validMapping) {
					continue;
				}

				for (NamedRange namedRange : parentNamedRange.getChildren()) {
					mapNamedRange(namedRange, sheet, mapping, parent);
				}

			}

			return;
		} else {
			logDebug("tuple映射为空：" + tuple);
		}
	}

	// 映射Context+Fact
	private void mapNamedRange(NamedRange namedRange, Sheet sheet, WorkbookMapping mapping, XbrlElement parent) {
		IMapInfo mapInfo = namedRange.getMapInfo();
		if (mapInfo == null) {
			if (namedRange.getChildren() != null) {
				for (NamedRange chNamedRange : namedRange.getChildren()) {
					mapNamedRange(chNamedRange, sheet, mapping, parent);
				}
			}
			return;
		}

		ContextBuilder cb = getContextBuilder(workbookMapping);
		// 先设置上下文，然后才能创建Fact
		if (mapInfo.getMapType() == MapType.AxisTuple) {
			if (mapInfo.getChildren() != null && namedRange.getChildren() != null) {
				// 设置Context
				boolean validMapping = true;
				for (NamedRange chNamedRange : namedRange.getChildren()) {
					IMapInfo chMapInfo = chNamedRange.getMapInfo();
					if (chMapInfo.getMapType() != MapType.Dimension)
						continue;

					if (!(chMapInfo instanceof MapDimension))
						continue;

					MapDimension dim = (MapDimension) chMapInfo;
					NamedRange chRange = namedRange.getChildRange(chMapInfo);
					if (chRange == null) {
						validMapping = false;
						continue;
					}

					int index = chRange.getColIndex();
					Row row = sheet.getRow(chRange.getRowIndex());
					if (row == null) {
						validMapping = false;
						continue;
					}

					org.apache.poi.ss.usermodel.Cell cell = row.getCell(index);
					String value = RangeUtils.getText(cell);
					if (!StringUtils.isEmpty(value)) {
						validMapping = true;
						cb.setDimensionValue(dim, value); // 设置上下文
					} else {
						cb.setDimensionValue(dim, ""); // 默认上下文
						validMapping = false;
					}
				}

				// 创建Facts
				if (!validMapping) {
					return;
				}
			}
		}
		switch (mapInfo.getMapType()) {
			case Item: // 值类型
			{
				int index = namedRange.getColIndex();
				Row row = sheet.getRow(namedRange.getRowIndex());
				if (row != null) {
					org.apache.poi.ss.usermodel.Cell cell = row.getCell(index);
					if (cell != null) {
						Range valueRange = RangeUtils.create(cell);
						if (valueRange != null) {
							buildFact(valueRange, (MapItemType) mapInfo, mapping, parent, null, null);
						}
					}
				}
				break;
			}
		}

		if (mapInfo.getChildren() != null && namedRange.getChildren() != null) {
			for (NamedRange chNamedRange : namedRange.getChildren()) {
				mapNamedRange(chNamedRange, sheet, mapping, parent);
			}
			return;
		}
	}

}
