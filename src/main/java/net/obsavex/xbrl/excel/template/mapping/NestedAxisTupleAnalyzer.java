/*
 * Finds where a repeating tuple block of a sheet mapping sits in a worksheet and how far it
 * stretches downward. analyze builds a NamedRange tree for the tuple from the context's cell
 * ranges, takes the last template row and classifies the layout by whether the first and last
 * template rows hold tuple children. Only the FixedDetail layout, with fixed rows above and a
 * tuple row at the bottom, goes through computeFixedDetail. That path scans the rows below for
 * detail lines, clones matching child ranges onto them, then merges the rows into one NamedRange
 * per record. Every other layout goes to computeDefault, which only records the last row index in
 * the context, so getRanges holds data only after analyze has taken the FixedDetail path.
 */
package net.obsavex.xbrl.excel.template.mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.excel.NamedNormalRow;
import net.obsavex.xbrl.excel.NamedRange;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.XlRangeContext;
import net.obsavex.xbrl.excel.report.IBuilder;
import net.obsavex.xbrl.excel.utils.RangeUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NestedAxisTupleAnalyzer {
	private final MapAxisTuple axisTuple;
	private static final Logger logger = LoggerFactory.getLogger(NestedAxisTupleAnalyzer.class);

	NestedAxisTupleAnalyzer(MapAxisTuple tuple) {
		this.axisTuple = tuple;
	}

	enum Layout {
		None, Fixed, MultiFixRow, FixedDetail, // 固定信息在上面，明细信息在下面
		DetailFixed // 明细信息在上面，固定信息在下面
	};

	private IBuilder builder;
	private XlRangeContext context;
	private Sheet sheet;
	private NamedRange rootRange; // 父Range
	/**
	 * Rows of the root that hold tuple children, keyed by absolute row index; filled by
	 * detectLayout.
	 */
	private Map<Integer, Boolean> tupleRows = new HashMap<Integer, Boolean>();
	/**
	 * Last row of the template block itself, as reported by the root range.
	 */
	private int lastRow;
	/**
	 * Last detail row below the template: the row before the first stopping row, or before the
	 * first row the sheet lacks.
	 */
	private int endRow;
	private NamedRange[] childTupleRanges;
	private List<NamedNormalRow> childNormalRowRanges;
	/**
	 * One merged NamedRange per detected record, built by buildMergedRanges and handed to the
	 * context.
	 */
	private List<NamedRange> result = new ArrayList<NamedRange>();

	/**
	 * Recursively mirrors an IMapInfo tree as NamedRanges, taking each node's cells from the
	 * context. A node with no XlRange yields null and is left out together with its whole subtree,
	 * and each built node attaches itself to the parent passed in.
	 */
	private NamedRange buildRange(IMapInfo info, NamedRange parent) {
		XlRange xlRange = context.getXlRange(info);
		if (xlRange == null) {
			return null;
		}
		NamedRange range = NamedRange.createNamedRange(info, xlRange.getCellRange());
		if (info.getChildren() != null) {
			for (IMapInfo child : info.getChildren()) {
				buildRange(child, range);
			}
		}
		if (parent != null) {
			parent.addRange(range);
		}
		return range;
	}

	/**
	 * Builds the tree from the tuple itself and sorts it; returns false when the tuple has no
	 * range in the context, which makes analyze fail.
	 */
	private boolean locateRoot() {
		NamedRange root = buildRange(axisTuple, null);
		if (root != null) {
			root.sort();
			rootRange = root;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 柔性行结构，分为明细和固定值两部分。请识别这两部分，明细的部分应该是柔性向下扩展，固定值部分是不需要扩展。
	 */
	private Layout detectLayout(int lastRow) {
		// Without children there is nothing to split into fixed and detail parts.
		if (rootRange.getChildren() == null) {
			return Layout.Fixed;
		}

		int top = rootRange.getRowIndex();
		// One flag per row from the root's top row to lastRow, indexed relative to top; e.g. top 5
		// and lastRow 8 give four flags, and a tuple child on row 8 sets flag 3.
		boolean[] rows = new boolean[lastRow - top + 1]; // 标识对应行是否为元组结构
		for (NamedRange r : rootRange.getChildren()) {
			if (r.getMapInfo() instanceof ITuple) {
				rows[r.getRowIndex() - top] = true;
				tupleRows.put(r.getRowIndex(), Boolean.TRUE);
			}
		}

		// Only the first and last template rows decide: a tuple row only at the bottom means
		// FixedDetail, only at the top means DetailFixed, and both or neither give None.
		boolean firstTuple = rows[0];
		boolean lastTuple = rows[rows.length - 1];

		if (!firstTuple && lastTuple) {
			return Layout.FixedDetail;
		} else if (firstTuple && !lastTuple) {
			return Layout.DetailFixed;
		} else {
			return Layout.None;
		}
	}

	/**
	 * Must run before getRanges. Returns false when the tuple has no range in the context,
	 * otherwise the result of the chosen computation.
	 */
	boolean analyze(IBuilder builder, XlRangeContext context) {
		this.builder = builder;
		this.context = context;
		if (!locateRoot()) {
			return false;
		}
		sheet = context.getSheet();
		int lastRow = rootRange.getLastRowIndex(-1);
		this.lastRow = lastRow;
		Layout layout = detectLayout(lastRow);

		// DetailFixed, None and Fixed all go to computeDefault.
		switch (layout) {
		case FixedDetail:
			return computeFixedDetail(lastRow);
		default:
			return computeDefault();
		}
	}

	private boolean computeFixedDetail(int lastRow) {
		SheetMapping sheetMapping = axisTuple.getSheetMapping();
		StopWordIndex mapInfoStopWords = StopWordIndex.forMapInfo(axisTuple, context);

		Sheet sheet = this.context.getSheet();

		if (sheet.getSheetName().startsWith("MR10")) {
			logger.debug(sheet.getSheetName() + "computeFixedDetail12");
		}

		// Scans downward from the row after the template, starting at column 0 of the sheet. The
		// detail zone ends before the first row holding a cell whose defined name is mapped in the
		// sheet mapping, or whose trimmed text is a stop word for its column.
		int endRow = -1;
		for (int i = lastRow + 1; true; i++) {
			Row row = sheet.getRow(i);
			if (row == null) {
				endRow = i - 1;
				break;
			}
			short numberOfCells = row.getLastCellNum();
			boolean stop = false;
			for (int col = 0; col < numberOfCells; col++) {
				Cell cell = row.getCell(col);
				if (cell != null) {
					Range cellRange = RangeUtils.create(cell);
					String cellValue = cellRange.text();
					String[] cellNames = builder.getCellNames(cell);
					if (cellNames != null && cellNames.length > 0) {
						for (String cellName : cellNames) {
							stop = sheetMapping.getMapInfo(cellName) != null;
							if (stop) {
								break;
							}
						}
						if (stop) {
							break;
						}
					}
					// Without stop words only mapped names can end the zone.
					if (mapInfoStopWords == null) {
						continue;
					}

					if (cellValue != null) {
						cellValue = cellValue.trim();
					}
					stop = mapInfoStopWords.containsStopWord(cellRange.getColumnIndex(), cellValue);
					if (stop) {
						break;
					}
				}
			}
			if (stop) {
				endRow = i - 1;
				break;
			}
		}

		// 是否为处于明细区的普通行
		this.endRow = endRow;

		Map<Integer, Boolean> rows = new HashMap<Integer, Boolean>();

		NamedRange[] tupleRanges = rootRange.getChildTupleRanges();
		this.childTupleRanges = tupleRanges;
		final StopWordIndex[] tupleStopWords = new StopWordIndex[tupleRanges.length];
		for (int i = 0; i < tupleRanges.length; i++) {
			tupleStopWords[i] = StopWordIndex.forMapInfo(tupleRanges[i].getMapInfo(), context);
		}

		// Rows missing inside the zone are created so every detail row can receive cloned ranges;
		// this also means the second pass below finds a row object for each index.
		for (int i = lastRow + 1; i <= endRow; i++) {
			Row row = sheet.getRow(i);
			if (row == null) { // 空行也要处理一下，因元组模式，空行也要一并插入。
				row = sheet.createRow(i);
			}
			for (int t = 0; t < tupleRanges.length; t++) {
				NamedRange r = tupleRanges[t];
				// A row must pass both the root's stop words and the tuple's own; a row can match
				// several tuple children and then gets a clone of each.
				boolean matches = matchesRow(row, r, mapInfoStopWords) && matchesRow(row, r, tupleStopWords[t]);
				if (matches) {
					r.addNextSibling(r.createNamedRange(row));
					rows.put(i, Boolean.TRUE);
				}
			}
		}

		List<NamedNormalRow> normalRanges = rootRange.getChildNormalRowRanges();
		this.childNormalRowRanges = normalRanges;
		StopWordIndex[] stopWords = new StopWordIndex[normalRanges.size()];
		for (int i = 0; i < normalRanges.size(); i++) {
			stopWords[i] = StopWordIndex.forNamedRange(normalRanges.get(i), context);
		}
		// Normal child rows are tried only on rows that no tuple child claimed.
		for (int i = lastRow + 1; i <= endRow; i++) {
			Boolean rowMatchesTuple = rows.get(i);
			if (rowMatchesTuple != null && rowMatchesTuple) {
				continue;
			}
			Row row = sheet.getRow(i);
			for (int t = 0; t < normalRanges.size(); t++) {
				NamedRange r = normalRanges.get(t);
				boolean matches = matchesRow(row, r, mapInfoStopWords) && matchesRow(row, r, stopWords[t]);
				if (matches) {
					r.addNextSibling(r.createNamedRange(row));
					rows.put(i, Boolean.TRUE);
				}
			}
		}

		buildMergedRanges();

		// Only this path hands named ranges to the context.
		context.setNamedRanges(result);
		return true;
	}

	/**
	 * Looks up the child range that starts on the given template row, preferring tuple children
	 * over normal rows; null when neither starts there.
	 */
	private NamedRange findRangeByRow(int idx) {
		if (childTupleRanges != null) {
			for (NamedRange r : childTupleRanges) {
				if (r.getRowIndex() == idx) {
					return r;
				}
			}
		}
		if (childNormalRowRanges != null) {
			for (NamedRange r : childNormalRowRanges) {
				if (r.getRowIndex() == idx) {
					return r;
				}
			}
		}
		return null;
	}

	List<NamedRange> getRanges() {
		return result;
	}

	private void buildMergedRanges() {
		int top = rootRange.getRowIndex();
		int lastRow = this.endRow;
		// Both arrays are indexed by absolute sheet row up to endRow; a category of 0 marks a row
		// that no range claimed.
		NamedRange[] rowRanges = new NamedRange[lastRow + 1];
		int[] rowCategories = new int[lastRow + 1];
		// Template rows get START_KIND for the top row, END_KIND for lastRow and MIDDLE_KIND in
		// between. Every detail-row clone of a template row inherits that row's category.
		for (int i = top; i <= this.lastRow; i++) { // 先记录第1部分
			NamedRange r = findRangeByRow(i);
			boolean firstRow = (i == top);
			boolean isLastRow = (i == this.lastRow);
			int category = firstRow ? START_KIND : (isLastRow ? END_KIND : MIDDLE_KIND);

			rowRanges[i] = r.getImage(sheet);
			rowCategories[i] = category;
			if (r.getNextSiblingRange() != null) {
				for (NamedRange nextR : r.getNextSiblingRange()) {
					if (nextR.getRowIndex() == -1) {
						int k = 2;
					}
					rowRanges[nextR.getRowIndex()] = nextR;
					rowCategories[nextR.getRowIndex()] = category;
				}
			}
		}

		final int columns = 1;
		int left = rootRange.getColIndex();
		int right = rootRange.getColIndex() + rootRange.getColumns() - 1;
		// Each START_KIND row opens a new record that runs until the row before the next
		// START_KIND row, skipping unclaimed rows. Example: template rows 3, 4, 5, clones of row 5
		// on rows 6 and 8 and a clone of row 3 on row 7 give categories 1, 6, 9, 9, 1, 9 and
		// records 3–6 and 7–8.
		for (int i = top; i <= lastRow; i++) {
			int index = i;
			int endIndex = i;
			for (int j = index + 1; j <= lastRow && rowCategories[j] != 1; j++) {
				if (rowCategories[j] == 0) {
					continue;
				}
				endIndex = j;
				i = j; // 为了减少循环，将i也顺延
			}
			// A record is emitted only when its first row carries a range.
			if (rowCategories[index] == 0) { // 处理完毕
				continue;
			}

			// The record spans the root's columns from its first to its last claimed row; getCell
			// creates any missing row or cell so both corners exist.
			Range r = RangeUtils.create(getCell(index, left), getCell(endIndex, right));
			NamedRange newRoot = NamedRange.createNamedRange(axisTuple, r);
			result.add(newRoot);

			for (int idx = index; idx <= endIndex; idx++) {
				NamedRange oldRange = rowRanges[idx];
				if (oldRange == null) {
					continue;
				}
				// A range without map info is a plain container, so its children move into the
				// record instead of the range itself.
				if (oldRange.getMapInfo() == null) {
					if (oldRange.getChildren() != null) {
						for (NamedRange childRange : oldRange.getChildren()) {
							newRoot.addRange(childRange);
						}
					}
				} else {
					newRoot.addRange(oldRange);
				}
			}
		}
	}

	/**
	 * Returns the cell at the given position, creating a blank row and cell in the sheet when
	 * absent.
	 */
	private Cell getCell(int r, int c) {
		Row row = sheet.getRow(r);
		if (row == null) {
			row = sheet.createRow(r);
		}
		return row.getCell(c, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
	}

	/**
	 * Row categories for buildMergedRanges; only START_KIND is tested by value there, while the
	 * others just mark a row as claimed.
	 */
	private static final int START_KIND = 1;
	private static final int MIDDLE_KIND = 6;
	private static final int END_KIND = 9;

	/**
	 * 行主结构的Range中包含了多个维度成员，请确定此Range应该放在此行中
	 */
	private boolean matchesRow(Row row, NamedRange range, StopWordIndex mapInfoStopWords) {
		// Checks each child's cell on this row. A regex child whose text fails its pattern rejects
		// the row, and with a stop-word index any child column whose text is a stop word rejects
		// it. When nothing rejects, the result is true.
		boolean regexMatched = false; // 需要有元素做为正则匹配才能作为明细行区。没有正则，所有行都会被认为是明细行
		boolean dimensionsMatched = true;
		for (NamedRange childRange : range.getChildren()) {
			IMapInfo childMapInfo = childRange.getMapInfo();
			String value = null;
			Cell cell = null;
			if (childMapInfo.isRegexMatch()) {
				regexMatched = true;
				cell = row.getCell(childRange.getColIndex());
				value = RangeUtils.getText(cell);
				dimensionsMatched = childMapInfo.isRegexMatch(value);
				if (!dimensionsMatched) {
					return false;
				}
			}

			// 停用词匹配。对于明细区，有些行的列不能匹配，此时就挡掉
			if (mapInfoStopWords != null) {
				// Non-regex children have not read their cell yet, so it is fetched here for the
				// stop-word check.
				if (cell == null) {
					if ((row == null) || (childRange == null)) {
						int k = 2;
					}
					cell = row.getCell(childRange.getColIndex());
					value = RangeUtils.getText(cell);
				}
				if (mapInfoStopWords.containsStopWord(childRange.getColIndex(), value)) {
					return false;
				}
			}
		}

		if (regexMatched) {
			return true;
		}

		return true;
	}

	private boolean computeDefault() {
		int rows = 0;
		// Registers the current context range for the tuple and lets the tuple compute its own
		// positions before scanning.
		XlRange myRange = this.context.currRange;
		this.context.putXY(axisTuple, myRange);
		Range cellRange = myRange.getCellRange();

		boolean shouldProceed = axisTuple.computeXY(this.builder, this.context);
		// The row count is read after computeXY, and scanning starts at the first row past the
		// template, counted relative to the range.
		rows = cellRange.getRowCount();

		int top = myRange.getRowIndex();
		// lastIndex is exclusive: top 10 with two template rows gives 12, and each following row
		// that does not stop extends it, so one accepted row makes it 13.
		int lastIndex = top + rows;
		int index = rows;
		int fillColumns = cellRange.getColumnCount();

		// ------------------映射之外标识模式--------------------
		SheetMapping sheetMapping = axisTuple.getSheetMapping();
		StopWordIndex mapInfoStopWords = StopWordIndex.forMapInfo(axisTuple, context);

		for (;; index++) { // 向下扩展有1到多行，继续向下扩展，直到发现下一个元组结构
			Row row = myRange.getCellRange().getRow(index);
			if (row == null) {
				break;
			}

			// Columns are counted from the range's left edge; an empty row still gets fillColumns
			// columns checked.
			int cols = Math.max(row.getLastCellNum() + 1, fillColumns);
			boolean stop = false;

			for (int col = 0; col < cols; col++) {
				Cell cell = row.getCell(col + myRange.getColIndex());
				if (cell != null) {
					Range cellRange2 = RangeUtils.create(cell);
					String cellValue = cellRange2.text();
					String[] cellNames = this.builder.getCellNames(cell);

					if (cellNames != null && cellNames.length > 0) {
						for (String cellName : cellNames) {
							if (sheetMapping.getMapInfo(cellName) != null) {
								stop = true;
								break;
							}
						}
						if (stop == true) {
							break;
						}
					}
					if (mapInfoStopWords == null) {
						continue;
					}

					if (cellValue != null) {
						cellValue = cellValue.trim();
					}
					if (mapInfoStopWords.containsStopWord(cellRange2.getColumnIndex(), cellValue)) {
						stop = true;
						break;
					} else {
						continue;
					}
				}
			}
			if (stop) { // 本行之前为最后
				break;
			} else {
				lastIndex = top + index + 1;
			}
		}

		// Stores the end in the context while result stays empty; the return value comes from
		// computeXY alone, whatever the scan finds.
		this.context.setLastIndex(axisTuple, lastIndex);

		return shouldProceed;
	}

}
