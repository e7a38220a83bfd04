/*
 * Binds each labelled template cell (MappedCell in the rows of MapInfoSlots) to data cells
 * (TaggedCell) of a SheetGrid, storing the matches as the cell's spans. initialize runs a fixed
 * pipeline: exact and positional binding first, then whole-row binding, duplicate splitting,
 * merged-region and vertical-run normalisation, header-specific pruning, group tagging and
 * parent-axis matching. When a template row still has several candidate data rows,
 * resolveRowCandidates scores them using colour, row/column bands and the previous row, and
 * finalizeRows settles the remaining ties. Each later step reads and rewrites the spans left by
 * earlier ones, so the call order inside initialize matters. Band lists, groupMap and several
 * lazily built caches are shared state across these steps.
 */
package net.obsavex.xbrl.excel.tagging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.SheetMapping;
import net.obsavex.xbrl.excel.utils.StringHelper;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.xmlmind.util.ArrayUtil;

/**
 * 映射单元几何索引 支持行列两种索引方式访问 行列索引均从0开始
 */
class SheetMatrix implements IMatrix {
	private static final Logger logger = LoggerFactory
			.getLogger(SheetMatrix.class);

	/**
	 * Indexed by template row, and may hold null entries. getRow grows the array on demand by
	 * appending new empty MapInfoSlots, while ensureRow and trimRows may replace it entirely.
	 */
	MapInfoSlots[] rows;
	/**
	 * Grown on demand by getColumn to col+1 entries; it starts at colCount entries, all null.
	 */
	CellRow2[] columns;
	final int columnCount;
	/**
	 * Data grid set by initialize; every binding step reads its rows and cells by data row/column
	 * index.
	 */
	private SheetGrid tagData;
	String sheetName;

	/**
	 * Compared with the fill foreground colour of column 0 of a data sheet row in
	 * resolveRowCandidates to split highlighted from non-highlighted candidates.
	 */
	final Short highlightColor = (short) 64;
	/**
	 * Lazily built by getCellByInfo and never reset here, so it reflects rows as they were at the
	 * first lookup.
	 */
	private Map<IMapInfo, MappedCell> infoCellIndex;

	private boolean mapped;
	private List<CellRangeAddress> mergedRegions;
	private SheetMapping sheetMapping;
	private SmartTagging smartTagging;
	private FinancialNameTable nameBuffer;

	/**
	 * The first call fixes the buffer: it is the smart tagger's table when smartTagging is already
	 * set (it is only set in initialize), otherwise a fresh table that later calls keep returning.
	 */
	FinancialNameTable getNameBuffer() {
		if (nameBuffer == null) {
			if (smartTagging == null)
				nameBuffer = new FinancialNameTable();
			else
				nameBuffer = smartTagging.getNameBuffer();
		}

		return nameBuffer;
	}

	SheetMapping getSheetMapping() {
		return sheetMapping;
	}

	public String toString() {
		// Prints the current rows length, which can change through getRow growth or trimRows, and
		// the fixed column count.
		return new StringBuilder(String.valueOf(sheetName)).append(" R").append(rows.length)
				.append(" C").append(columnCount).toString();
	}

	/**
	 * 返回sheet对应合并单元的标识列表
	 * 
	 * @return
	 */
	public List<CellRangeAddress> getMergedRegions() {
		// Cached on first call from the sheet passed to the constructor; initialize's sheet
		// argument does not replace it.
		if (mergedRegions == null)
			mergedRegions = sheet.getMergedRegions();
		return mergedRegions;
	}

	/**
	 * 自动映射
	 */
	private boolean autoTagging = true;
	/**
	 * Set by adjustPeriodColumns to the greatest span row index found for a qualifying "上期" cell.
	 */
	int maxColumn;
	final Sheet sheet;
	/**
	 * Read only inside initialize, so setHeaderMatch must be called before load to enable
	 * adjustPeriodColumns.
	 */
	private boolean checkHeaders;
	/**
	 * When true, resolveRowCandidates never narrows a row to a single winning index.
	 */
	private boolean columnGap;

	/**
	 * 在前8行内按标签绑定单元
	 * 
	 */
	private void bindTemplateInfo() {
		// Reused buffer holding a copy of one data row's cells per pass; it is cleared before each
		// copy.
		List<net.obsavex.xbrl.excel.tagging.TaggedCell> datas = new ArrayList<net.obsavex.xbrl.excel.tagging.TaggedCell>();

		// 考虑前8行
		for (int i = 0, h = Math.min(8, rows.length); i < h; i++) {
			MapInfoSlots r = rows[i];
			if (r != null) {
				// A template row is skipped when the data grid has no row at the same index, even
				// though the inner scan looks at data rows 0 to 7 regardless of i.
				if (i >= tagData.rows.length)
					continue;

				for (int p = 0; p < r.cells.length; p++) {
					MappedCell c = r.cells[p];
					if (c != null) {
						for (int t = 0, t2 = Math.min(8, tagData.rows.length); t < t2; t++) {
							CellRow tr = tagData.rows[t];
							if (tr != null) {
								datas.clear();
								datas.addAll(Arrays.asList(tr.cells));
								for (int x = 0; x < datas.size(); x++) {
									net.obsavex.xbrl.excel.tagging.TaggedCell tc = datas.get(x);
									// Every data cell in data rows 0 to 7 that matches the label
									// is added, so a header label repeated across columns collects
									// several spans.
									if (tc != null && c.hasLabel()) {
										if (tc == null)
											continue;

										if (c.label == tc.text) {
											c.addSpan(tc);
										}
									}
								}
							}
						}
					}

				}
			}
		}
	}

	/**
	 * Returns null for row -1. For a row past the end, getRow first grows rows and the lookup is
	 * then done on the new empty row.
	 */
	MappedCell getCell(int row, int col) {
		MapInfoSlots r = getRow(row);
		if (r != null)
			return r.getCell(col);

		return null;
	}

	MapInfoSlots getRow(int row) {
		// Valid indices return the stored entry, which may be null. Index -1 means no row, and any
		// other index is treated as a request to grow.
		if (rows.length > row && row > -1) {
			return rows[row];
		} else if (row == -1) {
			return null;
		}

		// Growing copies the old entries and creates a MapInfoSlots for each new index, so a row
		// returned after growth is never null. Example: with 5 rows, getRow(7) creates rows 5, 6
		// and 7 and returns row 7. Indices below -1 are outside the accepted range.
		MapInfoSlots[] old = new MapInfoSlots[row + 1];
		System.arraycopy(rows, 0, old, 0, rows.length);
		for (int i = rows.length; i < row + 1; i++) {
			old[i] = new MapInfoSlots(i);
		}
		rows = old;
		return rows[row];
	}

	/**
	 * Within the current length, a missing column is created and stored on first access. Beyond
	 * it, the array is grown to col+1 and every new slot is filled.
	 */
	CellRow2 getColumn(int col) {
		if (columns.length > col) {
			CellRow2 c = columns[col];
			if (c == null) {
				c = new CellRow2(8);
				columns[col] = c;
			}
			return c;
		}

		CellRow2 old[] = new CellRow2[col + 1];
		System.arraycopy(columns, 0, old, 0, columns.length);
		for (int i = columns.length; i < col + 1; i++)
			old[i] = new CellRow2(i);
		columns = old;
		return columns[col];
	}

	/**
	 * Behaves like getRow's growth path without the -1 check; an index already in range returns
	 * the stored entry even when it is null.
	 */
	MapInfoSlots ensureRow(int index, MappedCell cell) {
		if (rows.length > index) {
			return rows[index];
		}

		MapInfoSlots[] old = new MapInfoSlots[index + 1];
		System.arraycopy(rows, 0, old, 0, rows.length);
		for (int i = rows.length; i < index + 1; i++) {
			old[i] = new MapInfoSlots(i);
		}
		rows = old;
		return rows[index];
	}

	/**
	 * rows and columns start with every entry null; rows must be populated by other code before
	 * load runs the binding pipeline.
	 */
	SheetMatrix(int rowLen, int colCount, Sheet sheet, SheetMapping tags) {
		this.sheetMapping = tags;
		this.columnCount = colCount;
		this.rows = new MapInfoSlots[rowLen];
		this.columns = new CellRow2[colCount];
		this.sheet = sheet;
	}

	void load(SheetGrid baseData) {
		// With no sheet passed to finalizeRows, the colour stage of resolveRowCandidates is
		// skipped for every row.
		initialize(baseData, null, null);
	}

	void load(SheetGrid baseData, SmartTagging smartTagging) {
		initialize(baseData, null, smartTagging);
	}

	/**
	 * Only runs when checkHeaders is set. A "上期" cell with more than one span sets upColumn/upRow
	 * from the first such cell, and dowColumn becomes the largest span row seen. A "本期" cell's
	 * first span row becomes downRow. These values then prune spans on either side of upColumn.
	 */
	private void adjustPeriodColumns() {
		// 基于上期和本期的列设置映射的范围
		int upColumn = -1;
		int upRow = -1;
		int dowColumn = -1;
		int downRow = -1;
		for (MapInfoSlots r : rows)
			for (MappedCell c : r.cells) {
				if (c != null && c.label != null) {
					// 找到上期行
					if ("上期".equals(c.label) && c.spans != null
							&& c.spans.length > 1) {
						if (upColumn == -1)
							upColumn = c.column;
						if (upRow == -1)
							upRow = c.row;

						// 找到最右一列的列号
						for (net.obsavex.xbrl.excel.tagging.TaggedCell span : c.spans) {
							if (dowColumn < span.row)
								dowColumn = span.row;
						}

						// Leaves only the current template row's cell loop; later rows are still
						// scanned, so another "上期" cell further down can raise dowColumn while
						// upColumn and upRow keep their first values.
						break;
					} else if ("本期".equals(c.label) && c.spans != null
							&& c.spans.length > 0) {
						for (net.obsavex.xbrl.excel.tagging.TaggedCell span : c.spans) {
							if (downRow == -1)
								downRow = span.row;
						}
					}
				}
			}

		// No "上期" cell with several spans was found, so spans, maxColumn and columnGap are left
		// unchanged.
		if (dowColumn == -1)
			return;

		// Example: downRow 3 and dowColumn 10 differ by 7, which is more than 4, so columnGap is
		// set.
		if (downRow != dowColumn && Math.abs(downRow - dowColumn) > 4)
			columnGap = true;

		maxColumn = dowColumn;

		// 收缩上期的范围
		for (MapInfoSlots r : rows)
			for (MappedCell c : r.cells) {
				// Applies to cells left of upColumn (column above 0) at or below upRow: spans
				// whose row index exceeds dowColumn are dropped. Iterating from the end keeps the
				// remaining lower indices valid after each removal replaces c.spans.
				if (c != null && c.spans != null && c.spans.length > 1) {
					if (c != null && c.column > 0 && c.row >= upRow
							&& c.column < upColumn && c.spans != null
							&& c.spans.length > 1) {
						for (int i = c.spans.length - 1; i > -1; i--) {
							net.obsavex.xbrl.excel.tagging.TaggedCell span = c.spans[i];
							if (span.row > dowColumn) {
								c.setSpans(ArrayUtil.remove(c.spans, span));
							}
						}
					}
				}
			}

		// 本期
		for (MapInfoSlots r : rows)
			for (MappedCell c : r.cells) {
				// Cells at or right of upColumn, at or below upRow, with more than one span keep
				// only spans whose row index is at least dowColumn.
				if (c != null && c.spans != null && c.spans.length > 0) {
					if (c != null && c.row >= upRow && c.column >= upColumn
							&& c.spans != null && c.spans.length > 1) {
						for (int i = c.spans.length - 1; i > -1; i--) {
							net.obsavex.xbrl.excel.tagging.TaggedCell span = c.spans[i];
							if (span.row < dowColumn) {
								c.setSpans(ArrayUtil.remove(c.spans, span));
							}
						}
					}
				}
			}
	}

	/**
	 * Finds, within the first 10 rows, a header row with more than two cells whose first two
	 * labels are "行次"/"序号" and "评价指标"/"指标". Below it, a first-column label that parses as a number
	 * loses its spans. The first non-empty label that does not parse ends the scan. Example:
	 * labels "1", "2", "合计" clear the first two rows and stop at the third. Null cells and empty
	 * labels are passed over without stopping.
	 */
	private void clearNumericRowNumbers() {
		// 找到标题行
		int barIndex = -1;
		for (int i = 0; i < rows.length && i < 10; i++) {
			MapInfoSlots r = rows[i];
			if (r != null && r.cells != null && r.cells.length > 2) {
				MappedCell mc = r.cells[0];
				if (mc != null && mc.label != null) {
					if (StringUtils.equals(mc.label, "行次")
							|| StringUtils.equals(mc.label, "序号")) {
						String colItem = r.cells[1] == null ? null
								: r.cells[1].label;
						if (StringUtils.equals(colItem, "评价指标")
								|| StringUtils.equals(colItem, "指标")) {
							barIndex = i;
							break;
						}

					}
				}
			}
		}
		// Without such a header row, no spans are touched.
		if (barIndex == -1)
			return;

		// 如果是数字，清除
		for (int i = barIndex + 1; i < rows.length; i++) {
			MapInfoSlots r = rows[i];
			if (r != null && r.cells != null && r.cells.length > 0) {
				if (r.cells[0] == null)
					continue;

				String label = r.cells[0].label;
				if (!StringUtils.isEmpty(label)) {
					try {
						Double.parseDouble(label);
						r.cells[0].setSpans((net.obsavex.xbrl.excel.tagging.TaggedCell[]) null);
					} catch (Throwable t) {
						break;
					}
				}
			}
		}
	}

	/**
	 * The sheet argument only reaches finalizeRows; merged regions still come from the
	 * constructor's sheet. Exact positional matches are bound first so that bindByFlag can expand
	 * from the data rows they hit. The merged-region and vertical-run fixes need the bulk spans
	 * from fillRowsFromData to already exist. Candidate resolution runs last and only when
	 * autoTagging is on.
	 */
	void initialize(SheetGrid data, Sheet sheet, SmartTagging smartTagging2) {
		this.tagData = data;
		this.smartTagging = smartTagging2;
		bindSameIndexCells();
		bindTemplateInfo();
		bindExactMatches();

		// 按标记查找
		bindByFlag();

		fillByNormalizedLabels();

		resolveDuplicateLabels();

		fillRowsFromData();
		this.normalizeMergedRegions();

		this.matchUpdownCells();

		this.clearNumericRowNumbers();

		if (this.checkHeaders)
			this.adjustPeriodColumns();

		applySmartTagging();
		matchParentAxis();

		if (autoTagging)
			finalizeRows(data, sheet);
	}

	/**
	 * Targets a labelled cell outside any merged region (rangeIndex 0) whose spans, other than
	 * exactly one, all lie in one data column. The sum of their rows must equal the sum
	 * minUpRow..minUpRow+n-1; for example rows 5,6,7 give 18 both ways. If the n-1 template cells
	 * directly below carry the same label, each of the n cells gets the single span at its offset.
	 * Any exception is logged and ends the whole pass.
	 */
	private void matchUpdownCells() {
		try {
			for (int row = 0; row < rows.length; row++) {
				MapInfoSlots r = rows[row];
				if (r != null && r.hasSelectable(false)) {
					for (MappedCell c : r.cells)
						if (c != null && c.rangeIndex == 0 && c.hasLabel()
								&& c.spans != null && c.spans.length != 1) {
							int col = -1;
							int sumSim = 0;
							int sumOld = 0;
							int minUpRow = -1;

							for (net.obsavex.xbrl.excel.tagging.TaggedCell tc : c.spans) {
								if (minUpRow == -1 || minUpRow > tc.row)
									minUpRow = tc.row;
							}

							for (int k = 0; k < c.spans.length; k++) {
								net.obsavex.xbrl.excel.tagging.TaggedCell tc = c.spans[k];
								sumOld += tc.row;
								sumSim += minUpRow + k;
								if (col == -1)
									col = tc.col;
								else if (col != tc.col) {
									col = -2;
									break;
								}
							}

							if (col == -2 || sumOld != sumSim)
								continue;

							// Counts the cell itself plus consecutive same-label cells below it in
							// the same template column, stopping at the first different label.
							int sameCount = 1;
							for (int ci = row + 1; ci < rows.length
									&& ci <= row + c.spans.length; ci++) {
								MappedCell below = getCell(ci, c.column);
								String label = below == null ? null : below.label;
								if (StringUtils.equals(label, c.label))
									sameCount++;
								else
									break;
							}

							if (sameCount != c.spans.length)
								continue;

							// Kept aside because the first iteration (ci == row) clears c's own
							// spans before they are redistributed.
							net.obsavex.xbrl.excel.tagging.TaggedCell[] oldSpans = c.spans;
							for (int ci = row; ci < rows.length
									&& ci < row + oldSpans.length; ci++) {
								MappedCell tc2 = getCell(ci, c.column);
								tc2.setSpans((net.obsavex.xbrl.excel.tagging.TaggedCell[]) null);
								for (net.obsavex.xbrl.excel.tagging.TaggedCell span : oldSpans) {
									// Example: minUpRow 5 and template rows 20..22 give template
									// row 21 the span on data row 6.
									if (span.row == (minUpRow + (ci - row))) {
										tc2.addSpan(span);
										break;
									}
								}
							}

						}

				}

			}
		} catch (Throwable t) {
			logger.error("matchUpdownCells", t);
		}
	}

	/**
	 * A labelled cell left without spans borrows position from its left neighbour. For each
	 * neighbour span, the data cell one column to the right is taken when both texts are equal
	 * after StringHelper.nomalizeSymbols. Example: a neighbour bound to data (4,2) makes data
	 * (4,3) a candidate. Scanning starts at column 1 because column 0 has no left neighbour.
	 */
	private void fillByNormalizedLabels() {
		// 使用行的假名的位置重复填充
		for (int row = 0; row < rows.length; row++) {
			MapInfoSlots r = rows[row];
			if (r != null && r.hasSelectable(false)) {
				for (int i = 1, c = r.cells.length; i < c; i++) {
					MappedCell cell = r.cells[i];
					if (cell != null && cell.hasLabel() && cell.spans == null) {
						MappedCell beforeCell = r.cells[i - 1];
						if (beforeCell != null && beforeCell.spans != null) {
							String label = StringHelper.nomalizeSymbols(cell.label);
							for (net.obsavex.xbrl.excel.tagging.TaggedCell tc : beforeCell.spans) {
								net.obsavex.xbrl.excel.tagging.TaggedCell tc2 = tagData.getCell(tc.row, tc.col + 1);
								if (tc2 != null && tc2.text != null) {
									if (StringUtils.equals(label, StringHelper.nomalizeSymbols(tc2.text))) {
										cell.addSpan(tc2);
									}
								}
							}

						}
					}
				}
			}
		}
	}

	/**
	 * Does nothing without a smart tagger or when its resolver has no groups; otherwise each group
	 * is passed to tagGroup in list order.
	 */
	private void applySmartTagging() {
		// 进行组间的标记工作
		if (smartTagging == null || smartTagging.getResolver().getGroups().isEmpty()) {
			return;
		}

		SheetTagger resolver = smartTagging.getResolver();
		for (ExcelRegion group : resolver.getGroups()) {
			resolver.tagGroup(group);
		}

	}

	/**
	 * 返回合并单元的数字量
	 * 
	 * @return
	 */
	private int getMergedRegionCount() {
		// Loads the merged regions from the sheet on first use.
		return getMergedRegions().size();
	}

	/**
	 * 返回指定序号的合并区
	 * 
	 * @param region
	 * @return
	 */
	public CellRangeAddress getMergedRegion(int region) {
		// Out-of-range indices, including negatives, return null instead of throwing.
		if (region > -1 && region < getMergedRegions().size())
			return getMergedRegions().get(region);

		return null;
	}

	/**
	 * 返回单元格跨越的列数
	 * 
	 * @return
	 */
	public int getColumnSpan(MappedCell cell) {
		// rangeIndex is treated as one more than the merged region index, so 0 means the cell is
		// not in a region. Example: a region spanning columns 2 to 4 gives 3.
		if (cell != null && cell.rangeIndex != 0) {
			CellRangeAddress r = this.getMergedRegion(cell.rangeIndex - 1);
			if (r != null) {
				return r.getLastColumn() - r.getFirstColumn() + 1;
			}
		}

		return 1;
	}

	/**
	 * Pass one: when a merged region's top-left template cell has exactly rows×cols spans, they
	 * are laid out relative to their minimum row and column. If no two land on one slot, each
	 * template cell in the region gets the span at its own offset. Example: a 2×2 region with
	 * spans at (20,5),(20,6),(21,5),(21,6) gives its lower-right cell (21,6). Pass two then maps
	 * regions onto single-text data blocks of the same shape.
	 */
	private void normalizeMergedRegions() {
		int mergedRegions = getMergedRegionCount();

		// 如果是合并单元，且横向的跨域和上期本期数量相同，则可以一一对应
		for (int rangeId = 0; rangeId < mergedRegions; rangeId++) {
			CellRangeAddress r = getMergedRegion(rangeId);
			if (r == null)
				continue;

			int firstRow = r.getFirstRow();
			MappedCell leftTopCell = null;
			// A null template row or a column beyond the row's cells raises an exception here,
			// which simply skips the region.
			try {
				leftTopCell = firstRow < rows.length ? rows[firstRow].cells[r
						.getFirstColumn()] : null;
				if (leftTopCell == null || leftTopCell.spans == null)
					continue;
			} catch (Throwable t) {
				continue;
			}

			int startRow = r.getFirstRow();
			int startCol = r.getFirstColumn();
			int rowRegion = r.getLastRow() - r.getFirstRow() + 1;
			int colRegion = r.getLastColumn() - r.getFirstColumn() + 1;

			if (rowRegion * colRegion != leftTopCell.spans.length)
				continue;

			int sRow = -1;
			int sCol = -1;
			for (net.obsavex.xbrl.excel.tagging.TaggedCell tc : leftTopCell.spans) {
				if (sRow == -1 || sRow > tc.row)
					sRow = tc.row;
				if (sCol == -1 || sCol > tc.col)
					sCol = tc.col;
			}

			net.obsavex.xbrl.excel.tagging.TaggedCell[][] matrix = new net.obsavex.xbrl.excel.tagging.TaggedCell[rowRegion][colRegion];

			// 每个位置只能对应一个单元，出现重复则不处理
			boolean grayBlock = true;
			for (net.obsavex.xbrl.excel.tagging.TaggedCell tc : leftTopCell.spans) {
				int tr = tc.row - sRow;
				int tc2 = tc.col - sCol;
				// Spans outside the region-sized box are not placed, and the region is still
				// processed with the slots that remain.
				if (tr < matrix.length && tc2 < matrix[tr].length) {
					if (matrix[tr][tc2] != null)
						grayBlock = false;

					matrix[tr][tc2] = tc;
				}
			}

			if (!grayBlock)
				continue;

			// 填充到矩阵
			for (int row2 = startRow; row2 <= r.getLastRow()
					&& row2 < rows.length; row2++) {
				MapInfoSlots row = rows[row2];
				if (row == null)
					continue;
				int startCol2 = startCol;
				for (int col2 = startCol2; col2 <= r.getLastColumn(); col2++) {
					MappedCell mc = col2 < row.cells.length ? row.cells[col2] : null;
					if (mc == null)
						continue;

					int tr = row2 - startRow;
					int tc = col2 - startCol2;
					net.obsavex.xbrl.excel.tagging.TaggedCell code = (tr < matrix.length && tc < matrix[tr].length) ? matrix[tr][tc]
							: null;

					if (code == null)
						continue;

					mc.setSpans(new net.obsavex.xbrl.excel.tagging.TaggedCell[] { code });
				}
			}
		}

		// 合并单元检查
		int mc = getMergedRegionCount();
		for (int mergeIndex = 0; mergeIndex < mc; mergeIndex++) {
			CellRangeAddress range = getMergedRegion(mergeIndex);
			int startRow = range.getFirstRow();
			int startCol = range.getFirstColumn();
			int lastRow = range.getLastRow();
			int lastColumn = range.getLastColumn();
			try {

				// 找到关联区间
				int upStartRow = -1, upStartCol = -1, upLastRow = -1, upLastCol = -1;

				for (int row2 = startRow; row2 <= lastRow; row2++) {
					MapInfoSlots row = row2 < rows.length ? rows[row2] : null;
					if (row == null)
						continue;

					for (int col = startCol; col <= lastColumn; col++) {
						MappedCell cell = col < row.cells.length ? row.cells[col]
								: null;

						if (cell == null || cell.spans == null)
							continue;

						for (net.obsavex.xbrl.excel.tagging.TaggedCell hid : cell.spans) {
							if (upStartRow == -1 || upStartRow > hid.row)
								upStartRow = hid.row;
							if (upLastRow == -1 || upLastRow < hid.row)
								upLastRow = hid.row;

							if (upStartCol == -1 || upStartCol > hid.col)
								upStartCol = hid.col;
							if (upLastCol == -1 || upLastCol < hid.col)
								upLastCol = hid.col;
						}
					}
				}

				String firstLabel = null;
				int labelCount = 0;
				if (upLastRow != -1)
					for (int row2 = upStartRow; row2 <= upLastRow; row2++) {
						CellRow row = row2 < tagData.rows.length ? tagData.rows[row2]
								: null;
						if (row == null)
							continue;

						for (int col = upStartCol; col <= upLastCol; col++) {
							net.obsavex.xbrl.excel.tagging.TaggedCell cell = col < row.cells.length ? row.cells[col]
									: null;

							if (cell == null || StringUtils.isEmpty(cell.text))
								continue;

							if (firstLabel == null) {
								firstLabel = cell.text;
								labelCount++;
							} else if (firstLabel != cell.text) {
								labelCount++;
							}
						}
					}

				if (labelCount == 1) {
					if (lastRow - startRow == upLastRow - upStartRow
							&& (lastColumn - startCol == upLastCol - upStartCol)) {

						for (int row2 = startRow; row2 <= lastRow; row2++) {
							MapInfoSlots row = row2 < rows.length ? rows[row2]
									: null;
							if (row == null)
								continue;

							for (int col = startCol; col <= lastColumn; col++) {
								MappedCell cell = col < row.cells.length ? row.cells[col]
										: null;

								if (cell == null)
									continue;

								cell.spans = null;

								net.obsavex.xbrl.excel.tagging.TaggedCell tcell = tagData.getCell(upStartRow
										+ (row2 - startRow), upStartCol
										+ (col - startCol));
								if (tcell != null) {
									cell.spans = new net.obsavex.xbrl.excel.tagging.TaggedCell[] { tcell };
								}

							}
						}
					}
				}
			} catch (Throwable t) {
			}
		}

	}

	/**
	 * 按标签绑定前两列的单元
	 * 
	 */
	private void bindExactMatches() {
		// Column 0 is treated as an id cell and column 1 as a default cell. When column 1 is
		// labelled, the whole data grid is scanned and the id label collects every match, while
		// the default label takes at most one match per data row. Otherwise only the id label is
		// searched, taking the first match per data row. A row with an empty cells array fails at
		// cells[0].
		for (int i = 0; i < rows.length; i++) {
			MapInfoSlots r = rows[i];
			if (r != null) {
				// 先绑定编码
				MappedCell idCell = r.cells[0];

				MappedCell defaultCell = r.cells.length > 1 ? r.cells[1] : null;
				if (defaultCell != null && defaultCell.hasLabel()) {
					for (int t = 0, t2 = tagData.rows.length; t < t2; t++) {
						CellRow tr = tagData.rows[t];
						if (tr != null) {
							for (int a = 0, cs = tr.cells.length; a < cs; a++) {
								net.obsavex.xbrl.excel.tagging.TaggedCell tc = tr.cells[a];
								if (idCell != null && idCell.hasLabel()
										&& tc != null && idCell.label == tc.text) {
									idCell.addSpan(tc);
								} else if (defaultCell != null
										&& defaultCell.hasLabel()
										&& tc != null
										&& defaultCell.label == tc.text) {
									defaultCell.addSpan(tc);
									break;
								}
							}
						}
					}
				} else {
					for (int t = 0, t2 = tagData.rows.length; t < t2; t++) {
						CellRow tr = tagData.rows[t];
						if (tr != null) {
							for (int a = 0, cs = tr.cells.length; a < cs; a++) {
								net.obsavex.xbrl.excel.tagging.TaggedCell tc = tr.cells[a];
								if (idCell != null && idCell.hasLabel()) {
									if (tc != null && idCell.label == tc.text) {
										idCell.addSpan(tc);
										break;
									}
								}
							}
						}
					}

				}
			}
		}
	}

	/**
	 * 找到一个有数据的行单元
	 * 
	 * @param tagRow
	 * @return
	 */
	private MapInfoSlots findPreviousRow(int tagRow, boolean altBorder) {
		// 找到含有数据的前1行
		for (int i = tagRow - 1; i > -1; i--) {
			// Returns the nearest row above tagRow that is non-null and selectable for the given
			// border flag, or null when none exists down to row 0.
			MapInfoSlots r2 = rows[i];
			if (r2 != null && r2.hasSelectable(altBorder)) {
				return r2;
			}
		}
		return null;
	}

	/**
	 * For each selectable row, scanning starts at the smallest data row already in its group ids,
	 * or at 0 when there are none. Every later data row not already in the ids is offered to
	 * bindRowData. Example: ids {7, 3} are sorted to {3, 7}, so data rows 4, 5, 6, 8 and onward
	 * are scanned.
	 */
	private void fillRowsFromData() {
		for (int i = 0; i < rows.length; i++) {
			MapInfoSlots r = rows[i];
			if (r != null && r.hasSelectable(false)) {
				int[] groupIds = r.getGroupIds();

				Arrays.sort(groupIds);
				int startRow = groupIds.length == 0 ? 0 : groupIds[0];
				for (int b = startRow; b < tagData.rows.length; b++) {
					if (ArrayUtils.contains(groupIds, b)) {
						continue;
					}

					CellRow tr = tagData.rows[b];
					if (tr != null) {
						bindRowData(r, tr);
					}
				}
			}
		}
	}

	/**
	 * 根据行列索引，绑定数据
	 */
	private void bindSameIndexCells() {
		// Binds a template cell to the data cell with the same row and column index when the label
		// matches; only indices present in both grids are compared.
		for (int i = 0; i < rows.length; i++) {
			MapInfoSlots r = rows[i];
			if (r != null) {
				if (i >= tagData.rows.length)
					continue;
				CellRow tr = tagData.rows[i];
				if (tr != null) {

					for (int a = 0, amin = Math.min(r.cells.length,
							tr.cells.length); a < amin; a++) {
						MappedCell c = r.cells[a];
						net.obsavex.xbrl.excel.tagging.TaggedCell tc = tr.cells[a];
						if (c != null && c.hasLabel()) {
							if (tc != null && c.label == tc.text) {
								c.addSpan(tc);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Expands from the data rows that earlier steps already hit. Each such data row is bound as a
	 * whole row to the template row, which is how labels elsewhere in the row pick up their
	 * matching data cells.
	 */
	private void bindByFlag() {
		// 遍历每个行
		Set<Integer> existItems = new HashSet<Integer>();
		for (int i = 0; i < rows.length; i++) {
			MapInfoSlots r = rows[i];
			if (r != null && r.hasSelectable(false)) {
				existItems.clear();
				for (MappedCell c : r.cells) {
					if (c != null && c.hasLabel() && c.isVisible() && c.spans != null) {
						// Only labelled visible cells that already have spans are used. Each data row
						// is bound only once per template row, tracked in existItems.
						for (net.obsavex.xbrl.excel.tagging.TaggedCell tc : c.spans) {
							if (!existItems.contains(tc.row)) {
								// tc.row indexes tagData.rows directly, so spans are assumed to
								// refer to existing data rows.
								bindRowData(r, tagData.rows[tc.row]);
								existItems.add(tc.row);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * When a cell's several spans all sit on one data row, and the template row has exactly as
	 * many cells with that label, the spans are handed out one each. The cells receive them left
	 * to right, in stored span order. Example: two cells labelled alike with spans (7,3),(7,5) end
	 * with (7,3) and (7,5) respectively.
	 */
	private void resolveDuplicateLabels() {
		// 遍历所有行
		for (int i = 0; i < rows.length; i++) {
			// Null entries in rows are skipped.
			if (rows[i] == null)
				continue;
			MappedCell[] cells = rows[i].cells;
			for (MappedCell mc : cells) {
				if (mc != null) {
					net.obsavex.xbrl.excel.tagging.TaggedCell[] items = mc.spans;
					if (mc != null && items != null && items.length > 1) {
						int r = items.length;
						boolean allEquals = true;
						int row = items[0].row;
						for (int start = 1; start < r; start++) {
							if (row != items[start].row) {
								allEquals = false;
								break;
							}
						}
						if (allEquals) {
							String label = mc.label;

							int sameCount = 0;
							for (int st = 0, st2 = cells.length; st < st2; st++) {
								if (cells[st] != null
										&& label == cells[st].label)
									sameCount++;
							}

							if (sameCount == r) {
								int sameIdx = -1;
								for (int st = 0, st2 = cells.length; st < st2; st++) {
									if (cells[st] != null
											&& label == cells[st].label) {
										sameIdx++;
										cells[st]
												.setSpans(new net.obsavex.xbrl.excel.tagging.TaggedCell[] { items[sameIdx] });
									}
								}
							}
						}

					}
				}
			}

		}
	}

	/**
	 * The data cell in the template cell's own column is tried first, then every cell of the data
	 * row is checked, so any matching text in the row becomes a span.
	 */
	private void bindRowData(MapInfoSlots r, CellRow tr) {
		for (MappedCell c : r.cells) {
			if (c != null && c.hasLabel()) {
				if (tr.cells != null && tr.cells.length > c.column) {
					net.obsavex.xbrl.excel.tagging.TaggedCell tc = tr.cells[c.column];
					if (tc != null && tc.text == c.label) {
						c.addSpan(tc);
					}
				}

				// 遍历所有单元
				for (net.obsavex.xbrl.excel.tagging.TaggedCell tc : tr.cells) {
					if (tc != null && c.label == tc.text) {
						c.addSpan(tc);
					}
				}
			}
		}
	}

	/**
	 * Rows with several candidate data row indices go through resolveRowCandidates, and rows with
	 * one get assignIndexes. After that, ties recorded in groupMap are settled. Rows with more
	 * than two cells that share names are pooled in a RowSet together with all their tied indices.
	 * When a set holds as many indices as rows, both lists are sorted and paired in order.
	 * Example: two identical rows tied over {30, 12} keep 12 and 30.
	 */
	private void finalizeRows(SheetGrid data, Sheet excel) {
		// 根据循环数据给行选择候选
		// 将出现相同候选的行合并
		for (int row = 0; row < rows.length; row++) {
			MapInfoSlots r = rows[row];

			if (r != null) {
				int[] groupIds = r.getGroupIds();
				if (groupIds.length > 1) {
					// 多个候选行，按规则筛选
					resolveRowCandidates(r, row, groupIds, excel, data);
				} else if (groupIds.length == 1) {
					// 分配索引
					r.assignIndexes();
				}
			}
		}
		if (this.groupMap != null) {
			// 第二次过滤 去掉某些行组索引一致的
			List<RowSet> duplicateRows = new ArrayList<RowSet>();
			Iterator<IndexKey> nit = groupMap.keySet().iterator();
			while (nit.hasNext()) {
				IndexKey ik = nit.next();
				for (MapInfoSlots mas : ik.getRows()) {
					if (mas.countCells() > 2) {
						// 带复制的收集起来
						boolean added = false;
						for (RowSet g : duplicateRows) {
							// No break follows, so a row joins every existing set whose first row
							// has the same names.
							if (g.getFirstRow().sameNamesAs(mas)) {
								g.addRow(mas);
								g.addIndices(ik.indices);
								added = true;
							}
						}
						if (!added) {
							duplicateRows.add(new RowSet(ik.indices, mas));
						}
					}
				}
			}
			// 组内比例已经匹配的无争议的去掉
			for (RowSet g : duplicateRows) {
				// Sorting both lists makes the pairing independent of groupMap's hash iteration
				// order; sets whose counts differ keep their candidates.
				if (g.indices.size() == g.rowCount()) {
					Collections.sort(g.indices);
					Collections.sort(g.getRows());
					for (int i = 0; i < g.indices.size(); i++) {
						int keep = g.indices.get(i).intValue();
						g.getRows().get(i).removeOthers(keep);
					}
				}
			}
		}
	}

	boolean hasColumnGap() {
		return columnGap;
	}

	/**
	 * 设置本期上期
	 * 
	 * @param checkHeaders
	 */
	void setHeaderMatch(boolean checkHeaders) {
		// Takes effect only if set before load, because initialize is the only reader.
		this.checkHeaders = checkHeaders;
	}

	/**
	 * 根据复合条件筛选对应的行
	 * 
	 * @param r
	 * @param tagRow
	 * @param groupIds
	 * @param excel
	 * @param data
	 */
	private void resolveRowCandidates(final MapInfoSlots r, final int tagRow,
			int[] groupIds, final Sheet excel, SheetGrid data) {
		// 第1优先级： 颜色
		// !! 如果颜色没区分出来 有时同模式的匹配相同行
		// Candidates are narrowed in stages. First, a highlighted/non-highlighted pair found on
		// column 0 fill colour (64) keeps the non-highlighted one. Next, a single index that all
		// cells share wins outright. Then band overlap and label matches add scores. Last comes
		// closeness to the previous bound row. Remaining ties are recorded in groupMap for
		// finalizeRows.
		int[] only = null;
		// Keyed by highlight state, so it holds at most one index per state, the latest seen. Only
		// indices that every cell of the row has are checked.
		Map<Boolean, Integer> blockMap = new HashMap<Boolean, Integer>();
		for (int i = 0; i < groupIds.length; i++) {
			int index = groupIds[i];
			if (excel == null || !r.allHaveGroup(index))
				continue;

			Row row = excel.getRow(index);
			if (row == null)
				continue;
			Cell cell = row.getCell(0);
			if (cell == null || cell.getCellStyle() == null)
				continue;

			short fillForegroundColor = cell.getCellStyle()
					.getFillForegroundColor();
			boolean isHighlighted = fillForegroundColor == highlightColor
					.shortValue();

			// Once a highlighted and a non-highlighted index have both been seen, only the
			// non-highlighted one is kept. The method still continues to the later stages, which
			// work on the original groupIds.
			blockMap.put(isHighlighted, index);
			if (blockMap.size() == 2) {
				r.removeOthers(blockMap.get(false));
				break;
			}
		}

		// 仅保留1个存在的索引
		for (int i = 0; i < groupIds.length; i++) {
			if (!r.allHaveGroup(groupIds[i]))
				continue;
			if (only == null)
				only = new int[] { groupIds[i] };
			else
				only = ArrayUtils.add(only, groupIds[i]);
		}

		if (only != null) {
			// 有唯一匹配，直接返回
			if (only.length == 1) {
				r.removeOthers(only[0]);
				return;
			} else if (only.length > 1) {
				groupIds = only;
			}
		}

		net.obsavex.xbrl.excel.tagging.IndexRange[] ranges = new net.obsavex.xbrl.excel.tagging.IndexRange[groupIds.length];
		for (int g = 0; g < groupIds.length; g++) {
			ranges[g] = new net.obsavex.xbrl.excel.tagging.IndexRange(groupIds[g]);
		}

		// 第4，边框是顺从父轴
		boolean hasSideBorder = false;
		MapInfoSlots row = rows[tagRow];
		// Any template cell with a side border switches findPreviousRow, on both the template and
		// data side, to its border-aware mode.
		if (row != null && row.cells != null) {
			for (MappedCell cell2 : row.cells)
				if (cell2 != null && cell2.sideBorder) {
					hasSideBorder = true;
					break;
				}
		}

		// 获取名称
		RowBand rowBand = findRowBand(tagRow);
		// Without a row band around tagRow, this scoring stage is skipped entirely.
		if (rowBand != null) {
			Set<String> rowLabels = rowBand.getLabels();
			for (int k = 0; k < groupIds.length; k++) {
				ColBand colBand = findColBand(groupIds[k]);
				if (colBand != null) {
					// 边框使其得分高
					int matchCount = rowBand.countMatchingRows(colBand);
					if (matchCount > 0) {
						// Each template cell in the row band with a span inside the candidate's
						// column band adds one point.
						ranges[k].score += matchCount;
					}

					Set<String> colLabels = colBand.getLabels(data);
					if (!colLabels.isEmpty() && !rowLabels.isEmpty()) {
						for (String nr : rowLabels) {
							if (colLabels.contains(nr)) {
								// 至少在一个范围内匹配
								ranges[k].score += 10;
							}
						}
					}
				}
			}

			net.obsavex.xbrl.excel.tagging.IndexRange[] maxRanges = null;
			int maxScore = -1;
			for (net.obsavex.xbrl.excel.tagging.IndexRange range : ranges) {
				if (range.score > maxScore) {
					maxScore = range.score;
					maxRanges = new net.obsavex.xbrl.excel.tagging.IndexRange[] { range };
				} else if (range.score == maxScore) {
					maxRanges = ArrayUtil.append(maxRanges, range,
							net.obsavex.xbrl.excel.tagging.IndexRange.class);
				}
			}

			// A single top score decides unless columnGap is set. A tie is only narrowed when the
			// top score exceeds 1; otherwise all candidates go on, keeping the scores they have so
			// far.
			if (maxRanges.length == 1 && !columnGap) {
				r.removeOthers(maxRanges[0].index);
				return;
			} else if (maxRanges.length > 1 && maxScore > 1) {
				ranges = maxRanges;

				groupIds = new int[ranges.length];
				int idx = -1;
				for (net.obsavex.xbrl.excel.tagging.IndexRange range : maxRanges) {
					idx++;
					groupIds[idx] = range.index;
				}
			}
		}

		// 第5层次：计算和上一行的间距
		MapInfoSlots previousRow = findPreviousRow(tagRow, hasSideBorder);
		if (previousRow != null) {
			int nearTag = -1;
			if (previousRow.cells != null && previousRow.cells[0] != null
					&& previousRow.cells[0].spans != null) {
				// nearTag is the smallest candidate greater than the data row of the previous
				// row's first column-0 span. It is -1 when there is none or when fewer than two
				// candidates remain.
				nearTag = getNearestGreater(previousRow.cells[0].spans[0].row,
						groupIds);
			}
			for (int i = 0; i < groupIds.length; i++) {
				// Scores how well the previous template row matches the data row preceding each
				// candidate, plus one bonus for nearTag. The result is added on top of any band
				// scores.
				int previousRowScore = previousRow.countMatches(this.tagData.findPreviousRow(
						groupIds[i], hasSideBorder));
				if (groupIds[i] == nearTag) {
					previousRowScore++;
				}
				ranges[i].score += previousRowScore;
			}
		}

		net.obsavex.xbrl.excel.tagging.IndexRange[] maxRanges = null;
		int maxScore = -1;
		for (net.obsavex.xbrl.excel.tagging.IndexRange range : ranges) {
			if (range.score > maxScore) {
				maxScore = range.score;
				maxRanges = new net.obsavex.xbrl.excel.tagging.IndexRange[] { range };
			} else if (range.score == maxScore) {
				maxRanges = ArrayUtil.append(maxRanges, range,
						net.obsavex.xbrl.excel.tagging.IndexRange.class);
			}
		}

		// With columnGap set, even a single winner is not applied, and since only ties go to
		// groupMap, the row keeps every candidate.
		if (maxRanges != null && maxRanges.length == 1 && !columnGap) {
			r.removeOthers(maxRanges[0].index);
			return;
		}

		if (maxRanges != null && maxRanges.length > 1) {
			if (groupMap == null) {
				groupMap = new HashMap<IndexKey, IndexKey>();
			}

			// 确保不同行目标行不同
			IndexKey key = new IndexKey(maxRanges, r);
			IndexKey existedKey = groupMap.get(key);
			if (existedKey != null) {
				existedKey.addRow(r);
			} else {
				groupMap.put(key, key);
			}
		}
	}

	/**
	 * Filled by initRowBands or setParentAxes and searched in list order by findRowBand.
	 */
	private final List<RowBand> rowBands = new ArrayList<SheetMatrix.RowBand>();
	/**
	 * Filled by initColBands; each call appends, so calling it twice duplicates the bands.
	 */
	private final List<ColBand> colBands = new ArrayList<SheetMatrix.ColBand>();
	private List<ExcelRegion> parentAxes;

	/** 模板上下分区的分界行，-1 表示不分区。 */
	int partitionRow = -1;

	boolean hasPartition() {
		// A partitionRow of 0 counts as no partition, the same as -1.
		return partitionRow > 0;
	}

	/**
	 * Created on the first tie in resolveRowCandidates; it stays null when every row resolves,
	 * which finalizeRows checks.
	 */
	private Map<IndexKey, IndexKey> groupMap;

	/**
	 * Cache for getFilledRows, never cleared once built.
	 */
	private MapInfoSlots[] filledRows;

	class Band {
		int start;
		int end;

		boolean contains(int i) {
			// Both bounds are inclusive, so a band with start 4 and end 6 contains 4, 5 and 6.
			if (i < start || i > end)
				return false;
			return true;
		}
	}

	/**
	 * 获取指定行索引所属区间
	 * 
	 * @param i
	 * @return
	 */
	RowBand findRowBand(int i) {
		// Returns the first band in list order that contains the index, or null when none does.
		for (RowBand rb : rowBands) {
			if (rb.contains(i))
				return rb;
		}
		return null;
	}

	/**
	 * 获取指定列索引所属区间
	 * 
	 * @param i
	 * @return
	 */
	ColBand findColBand(int i) {
		// Bands cover data row indices; the first one in list order containing the index is
		// returned.
		for (ColBand b : colBands) {
			if (b.contains(i))
				return b;
		}
		return null;
	}

	/**
	 * Spans a run of template rows, with per-column-band match counts cached in cellCounts.
	 */
	class RowBand extends Band {
		// 和不同区间的交叉格数
		private Map<ColBand, Integer> cellCounts = new HashMap<ColBand, Integer>();
		private Set<String> labels;

		/**
		 * Collects non-empty labels from the template rows above the band, walking upward until a
		 * row-expand row. In rows with more than one cell the last cell is skipped. The result is
		 * cached on the first call.
		 */
		Set<String> getLabels() {
			if (labels != null)
				return labels;

			Set<String> result = new HashSet<String>();
			for (int index = start - 1; index > -1; index--) {
				MapInfoSlots r = getRow(index);
				if (r != null) {
					if (r != null && r.isRowExpand()) {
						break;
					}
					for (int ti = 0, c = r.cells.length; ti < c; ti++) {
						MappedCell t = r.cells[ti];
						if (t != null && !StringUtils.isEmpty(t.label())) {
							if (c > 1 && ti == c - 1) {
								continue;
							}
							result.add(t.label());
						}
					}
				}
			}
			labels = result;
			return labels;
		}

		/**
		 * Returns -1 for a null band. Otherwise it counts the cells in the band's rows that have
		 * at least one span whose data row lies in the column band, each cell counting once. The
		 * count is cached per ColBand.
		 */
		int countMatchingRows(ColBand band) {
			if (band == null)
				return -1;

			Integer count = cellCounts.get(band);
			if (count != null)
				return (int) count;

			// 统计映射到此列区间的单元数
			int matchCount = 0;
			for (int idx = start; idx <= end; idx++) {
				MapInfoSlots r = rows[idx];
				if (r != null && r.cells != null) {
					for (MappedCell cell : r.cells) {
						if (cell != null && cell.spans != null) {
							for (net.obsavex.xbrl.excel.tagging.TaggedCell cl : cell.spans) {
								if (band.contains(cl.row)) {
									// 有一列在此区间，+1
									matchCount++;
									break;
								}
							}

						}
					}
				}
			}

			cellCounts.put(band, matchCount);
			return matchCount;
		}
	}

	/**
	 * Spans a run of consecutive data rows that have both borders.
	 */
	class ColBand extends Band {
		private Set<String> labels;

		/**
		 * Collects non-empty data texts walking upward from the row above the band until a row
		 * with both borders. Because of caching, the data argument only matters on the first call.
		 */
		public Set<String> getLabels(SheetGrid data) {
			if (labels != null)
				return labels;

			Set<String> result = new HashSet<String>();
			for (int index = start - 1; index > -1; index--) {
				CellRow r = data.getRow(index);
				if (r != null) {
					if (r != null && r.hasBothBorders()) {
						break;
					}
					for (int ti = 0, c = r.cells.length; ti < c; ti++) {
						net.obsavex.xbrl.excel.tagging.TaggedCell t = r.cells[ti];
						if (t != null && !StringUtils.isEmpty(t.text)) {
							result.add(t.text);
						}
					}
				}
			}
			labels = result;
			return labels;
		}
	}

	void placeholder() {
	}

	/**
	 * 从指定单元向上收集单元
	 * 
	 * @param origin
	 * @param fromRow
	 * @param mapCol
	 * @param forceMathRow
	 * @param startRow
	 */
	void collectUpwardCells(Candidate origin, int fromRow, int mapCol,
			boolean forceMathRow, int startRow, int firstSelectRow) {
		// 往上找，先看是否同列，保留同行和其他列
		for (int i = fromRow - 1; i > -1 && i >= startRow; i--) {
			// Walks template column mapCol upward from fromRow-1 down to startRow inclusive. Spans
			// in origin's data column are added as non-left entries. With forceMathRow set, only
			// spans above origin's row count.
			MapInfoSlots r2 = rows[i];
			if (r2 == null || mapCol >= r2.cells.length)
				continue;

			MappedCell c2 = r2.cells[mapCol];
			// 遍历其所有此候选行的所有单元格
			if (c2 != null && c2.hasLabel() && c2.spans != null) {
				int count = 0;
				for (net.obsavex.xbrl.excel.tagging.TaggedCell s2 : c2.spans) {
					// 同列
					if (s2.col == origin.col) {
						if (!forceMathRow || (s2.row < origin.row)) {
							origin.addEntry(s2, false);
							count++;
						}
					}
				}
				// More than one same-column span in a single template cell is only reported at
				// debug level; all of them were still added.
				if (count > 1) {
					if (logger.isDebugEnabled()) {
						logger.debug("列加分多了：" + count);
					}
				}
			}
		}
	}

	/**
	 * 返回候选的全部映射列
	 * 
	 * @param excelRange
	 * @return
	 */
	int[] collectColumnIndexes(XlRange excelRange) {
		// Gathers the distinct candidate data columns of cells in the range's column over rows
		// rowIndex to rowIndex+rows-1, in first-seen order. Rows beyond the grid are ignored.
		int st = excelRange.getRowIndex();
		int end = excelRange.getRowIndex() + excelRange.getRows();
		int[] indexes = null;
		for (int i = st; i < end; i++) {
			if (i >= rows.length)
				continue;
			MapInfoSlots r2 = rows[i];
			if (r2 == null || excelRange.getColIndex() >= r2.cells.length)
				continue;

			MappedCell c2 = r2.cells[excelRange.getColIndex()];
			if (c2 == null || c2.slots == null)
				continue;

			for (Candidate c : c2.slots) {
				if (indexes == null)
					indexes = new int[] { c.col };
				else if (!ArrayUtils.contains(indexes, c.col))
					indexes = ArrayUtils.add(indexes, c.col);
			}
		}

		// Returns the shared empty array rather than null when nothing is found.
		return indexes == null ? MapInfoSlots.EMPTY_INTS : indexes;
	}

	/**
	 * 是否所有的单元在此索引有数据？
	 * 
	 * @param col
	 * @return
	 */
	boolean allCellsHaveIndex(int col, XlRange r) {
		// Cells without slots, and rows outside the grid, are not counted against the column. As a
		// result, an empty or slot-less range returns true.
		int st = r.getRowIndex();
		int end = r.getRowIndex() + r.getRows();
		for (int i = st; i < end; i++) {
			if (i >= rows.length)
				continue;

			MapInfoSlots r2 = rows[i];
			if (r2 == null || r.getColIndex() >= r2.cells.length)
				continue;

			MappedCell c2 = r2.cells[r.getColIndex()];
			if (c2 == null || c2.slots == null)
				continue;

			boolean targetColHas = false;
			for (Candidate c : c2.slots) {
				if (c.col == col) {
					targetColHas = true;
					break;
				}
			}

			if (!targetColHas)
				return false;
		}

		return true;
	}

	/**
	 * 找到从指定列中开始一个mapInfo所占的范围<br/>
	 * 返回一个长度为4的数组，0行开始，1行结束，2列开始，3列结束 2和3相同
	 * 
	 * @param mapCol
	 * @param mapInfo
	 * @param excelRange
	 * @return
	 */
	int[] findSpanFor(int mapCol, IMapInfo mapInfo, XlRange excelRange) {
		// Over cells in the range that contain mapInfo, result[0] and result[1] become the
		// smallest and largest candidate row in column mapCol. Example: rows 14, 9 and 11 give {9,
		// 14, mapCol, mapCol}. Both stay -1 when nothing matches.
		int[] result = new int[] { -1, -1, mapCol, mapCol };

		int st = excelRange.getRowIndex();
		int end = excelRange.getRowIndex() + excelRange.getRows();
		for (int i = st; i < end; i++) {
			if (i >= rows.length)
				continue;

			MapInfoSlots r2 = rows[i];
			if (r2 == null || excelRange.getColIndex() >= r2.cells.length)
				continue;

			MappedCell c2 = r2.cells[excelRange.getColIndex()];
			if (c2 == null || c2.slots == null)
				continue;

			if (!c2.containsMapInfo(mapInfo))
				continue;

			for (Candidate c : c2.slots) {
				if (c.col == mapCol) {
					if (result[0] == -1 || result[0] > c.row) {
						result[0] = c.row;
					}
					if (result[1] < c.row) {
						result[1] = c.row;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns the first cell from the top of the range whose map info is this same object or holds
	 * it, or null.
	 */
	MappedCell findCellByInfoInRange(IMapInfo mapInfo, XlRange excelRange) {
		if (mapInfo == null)
			return null;

		int st = excelRange.getRowIndex();
		int end = excelRange.getRowIndex() + excelRange.getRows();

		for (int i = st; i < end; i++) {
			if (i >= rows.length)
				continue;

			MapInfoSlots r2 = rows[i];
			if (r2 == null || excelRange.getColIndex() >= r2.cells.length)
				continue;

			MappedCell c2 = r2.cells[excelRange.getColIndex()];
			// A cell without map info is skipped even if holdsMapInfo might accept it.
			if (c2 == null || c2.getMapInfo() == null
					|| c2.getMapInfo() != mapInfo && !c2.holdsMapInfo(mapInfo))
				continue;

			return c2;
		}

		return null;
	}

	/**
	 * The index is built once from the rows present at the first call. A map info may be a single
	 * IMapInfo or a List of them, and for each info the first cell in row-major order wins.
	 */
	MappedCell getCellByInfo(IMapInfo mapInfo) {
		if (mapInfo == null)
			return null;

		if (infoCellIndex == null) {
			Map<IMapInfo, MappedCell> indexMap = new HashMap<IMapInfo, MappedCell>();
			for (int i = 0, c = rows.length; i < c; i++) {
				MapInfoSlots r = rows[i];
				if (r == null)
					continue;

				for (MappedCell cell : r.cells) {
					if (cell != null && cell.getMapInfo() != null) {
						Object info = cell.getMapInfo();
						if (info instanceof IMapInfo) {
							IMapInfo imi = (IMapInfo) info;
							if (!indexMap.containsKey(imi)) {
								indexMap.put(imi, cell);
							}
						} else if (info instanceof List) {
							List<?> infos = (List<?>) info;
							for (Object obj : infos) {
								if (obj instanceof IMapInfo) {
									IMapInfo imi = (IMapInfo) obj;
									if (!indexMap.containsKey(imi)) {
										indexMap.put(imi, cell);
									}
								}
							}
						}
					}
				}
			}
			this.infoCellIndex = indexMap;
		}

		return infoCellIndex.get(mapInfo);
	}

	/**
	 * Returns the element strictly greater than target with the smallest difference, keeping the
	 * earlier one on ties. Example: target 10 and {8, 15, 12} give 12. It returns -1 when none is
	 * greater or the array has fewer than two elements.
	 */
	public int getNearestGreater(int target, int[] array) {
		int min = -1;
		int distance = -1;
		for (int i = 0; array.length > 1 && i < array.length; i++) {
			int val = array[i] - target;
			if (val > 0) {
				if (min == -1) {
					min = i;
					distance = val;
				} else if (val < distance) {
					min = i;
					distance = val;
				}
			}
		}

		if (min > -1)
			return array[min];

		return -1;
	}

	// 获取紧邻的有数据的后一行的对应行索引
	public Integer findNextRowValue(int i) {
		// Returns the data row of the first span of the first cell with spans in a row after i, or
		// null when later rows have none.
		for (int k = i + 1; k < this.rows.length; k++) {
			MapInfoSlots r = this.rows[k];
			if (r != null && r.cells != null)
				for (MappedCell cell : r.cells) {
					if (cell != null && cell.spans != null) {
						return cell.spans[0].row;
					}
				}
		}
		return null;
	}

	/**
	 * Scans the template row leftward from mapCol-1. Spans on origin's data row and left of its
	 * column are added as left entries.
	 */
	void collectLeftCells(Candidate origin, int mapRow, int mapCol) {
		if (mapRow >= rows.length)
			return;

		MapInfoSlots r2 = rows[mapRow];
		if (r2 == null)
			return;

		for (int col = mapCol - 1; col > -1; col--) {
			if (col < r2.cells.length) {
				MappedCell c2 = r2.cells[col];
				// 遍历其所有此候选行的所有单元格
				if (c2 != null && c2.hasLabel() && c2.spans != null) {
					for (net.obsavex.xbrl.excel.tagging.TaggedCell s2 : c2.spans) {
						// 同行
						if (s2.row == origin.row && s2.col < origin.col)
							origin.addEntry(s2, true);
					}
				}
			}
		}

	}

	/**
	 * Walks upward in column mapCol, and spans in origin's data column are added with a weight
	 * that falls with distance. number counts the non-null rows passed, giving 0.9 for the first,
	 * 0.5 for the fifth, and 0.1 from the ninth row on.
	 */
	void collectDownCells(Candidate origin, int mapRow, int mapCol) {
		int number = 0;
		// 往上找，离当前候选越远加分越少
		for (int i = mapRow - 1; i > -1; i--) {
			MapInfoSlots r2 = rows[i];
			if (r2 == null || mapCol >= r2.cells.length)
				continue;

			number++;
			MappedCell c2 = r2.cells[mapCol];
			// 遍历其所有此候选行的所有单元格
			if (c2 != null && c2.hasLabel() && c2.spans != null) {
				for (net.obsavex.xbrl.excel.tagging.TaggedCell s2 : c2.spans) {
					// 同列
					if (s2.col == origin.col)
						origin.addEntry(s2, false, number > 9 ? .1
								: .1 * (10 - number));
				}
			}
		}
	}

	/**
	 * 返回没有指定映射单元的行
	 * 
	 * @return
	 */
	MapInfoSlots[] getFilledRows() {
		// Lists non-null rows for which hasInfo is false. The list is cached on the first call, so
		// later changes to rows are not reflected. It returns null while rows is null.
		if (filledRows != null || rows == null)
			return filledRows;

		List<MapInfoSlots> fRows = new ArrayList<MapInfoSlots>();
		for (MapInfoSlots r : rows) {
			// Null rows are skipped. The result is cached, and stays null when rows is null.
			if (r != null && !r.hasInfo())
				fRows.add(r);
		}

		filledRows = fRows.size() == 0 ? MapInfoSlots.EMPTY_ARRAY : fRows
				.toArray(new MapInfoSlots[fRows.size()]);
		return filledRows;
	}

	public void setAutoTagging(boolean autoTagging) {
		this.autoTagging = autoTagging;
	}

	/**
	 * Runs only while no bands exist. Each run of consecutive row-expand rows becomes one band.
	 */
	void initRowBands() {
		if (!rowBands.isEmpty())
			return;

		for (int i = 0, c = rows.length; i < c; i++) {
			MapInfoSlots r = rows[i];
			if (r != null && r.isRowExpand()) {
				RowBand b = new RowBand();
				b.start = i;
				b.end = i;
				rowBands.add(b);

				for (int k = i + 1; k < c; k++) {
					MapInfoSlots r2 = rows[k];
					if (r2 != null && r2.isRowExpand()) {
						b.end = k;
					} else {
						i = k;
						break;
					}
				}
			}
		}
	}

	/**
	 * Null or empty axes are ignored and leave parentAxes unchanged. The existing row bands are
	 * kept only when they match the axes one to one in start and end. Otherwise they are replaced
	 * by bands built from the axes, so axis order becomes band order.
	 */
	void setParentAxes(List<ExcelRegion> axes) {
		if (axes == null || axes.isEmpty())
			return;

		this.parentAxes = axes;

		// 计算和单元格行区间是否一致
		boolean valid = true;
		if (rowBands.size() == axes.size()) {
			for (int i = 0; i < axes.size(); i++) {
				ExcelRegion r = axes.get(i);
				RowBand band2 = rowBands.get(i);
				if (r.getRowStart() != band2.start
						|| r.getRowEnd() != band2.end) {
					valid = false;
					break;
				}
			}
		} else {
			valid = false;
		}

		if (!valid) {
			rowBands.clear();
			for (ExcelRegion r : axes) {
				RowBand c = new RowBand();
				c.start = r.getRowStart();
				c.end = r.getRowEnd();
				rowBands.add(c);
			}
		}
	}

	/**
	 * Groups consecutive data rows that have both borders into bands. i is moved to the first row
	 * after each run, so the runs do not overlap.
	 */
	void initColBands(SheetGrid data) {
		for (int i = 0, c = data.rows.length; i < c; i++) {
			CellRow r = data.rows[i];
			if (r != null && r.hasBothBorders()) {
				ColBand b = new ColBand();
				b.start = i;
				b.end = i;
				colBands.add(b);

				for (int k = i + 1; k < c; k++) {
					CellRow r2 = data.rows[k];
					if (r2 != null && r2.hasBothBorders()) {
						b.end = k;
						i = k;
					} else {
						i = k;
						break;
					}
				}
			}
		}
	}

	boolean isMapped() {
		return mapped;
	}

	void setMapped(boolean b) {
		this.mapped = b;
	}

	@Override
	public int getColumnCount() {
		return columnCount;
	}

	MapInfoSlots[] getRows() {
		// Returns the live array, so callers see and can change the same rows.
		return this.rows;
	}

	/**
	 * For each parent axis, the template cell at its top-left must have all borders. The axis must
	 * also carry exactly one block and a column start other than -1, and only then is that block
	 * applied. A cell without all borders only logs a warning. Any exception is logged and ends
	 * the remaining axes.
	 */
	private void matchParentAxis() {
		try {
			if (parentAxes == null)
				return;

			for (ExcelRegion r : this.parentAxes) {
				// getCell can grow rows when the axis starts below the current last row.
				MappedCell cell = getCell(r.getRowStart(), r.getColStart());
				if (cell != null && cell.hasAllBorder()) {
					DataRegion[] cells = r.getBlocks();
					if (cells == null
							|| (cells.length != 1 || r.getColStart() == -1))
						continue;

					// 匹配本期上期
					DataRegion c = cells[0];
					r.applyBlock(c);
				} else {
					logger.warn("template should has borders @" + this.sheetName
							+ " R" + r.getRowStart());
				}
			}
		} catch (Throwable t) {
			logger.error("matchParentAxis", t);
		}
	}

	/**
	 * Shortens rows to the first index entries; an index at or beyond the current length changes
	 * nothing. The infoCellIndex and filledRows caches are not rebuilt.
	 */
	public void trimRows(int index) {
		if (index >= this.rows.length)
			return;

		MapInfoSlots[] old = new MapInfoSlots[index];
		System.arraycopy(rows, 0, old, 0, index);
		rows = old;
	}
}
