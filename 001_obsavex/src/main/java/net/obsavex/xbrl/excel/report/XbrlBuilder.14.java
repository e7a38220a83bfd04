package net.obsavex.xbrl.excel.report;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.excel.ExcelProcessContext;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.XlRangeContext;
import net.obsavex.xbrl.excel.template.mapping.ForEach;
import net.obsavex.xbrl.excel.template.mapping.MapTuple;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.utils.CellGroup;
import net.obsavex.xbrl.excel.utils.MergedRange;
import net.obsavex.xbrl.excel.utils.RangeUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.db.Repository;
import system.qizx.api.QName;

/**
 * Excel到xLWB转换器。
 *
 */
public class XbrlBuilder extends BaseBuilder implements IBuilder, IXbrlBuilder {
	boolean dirty2;

	// 上下文
	ExcelProcessContext processContext;
	ServerContext serverContext;
	Repository repository;
	HashSet<QName> qnames = new HashSet<QName>();
	String currentName;


	class RangeLocator {
		Range range;
		Sheet sheet;
		XlRange xlRange;
		int rowSpan, colSpan;
		MapTuple tuple;
		ForEach forEach;
		WorkbookMapping mapping;
		List<Fact> facts;
		XlRangeContext rangeContext;
		Range currentRange;
		int step;

		/**
		 * Returns null when the row or the cell is absent, so callers must handle blank sheet
		 * areas.
		 */
		private Range cellAt(int row, int col) {
			Row sheetRow = sheet.getRow(row);
			if (sheetRow != null) {
				Cell cell = sheetRow.getCell(col);
				if (cell != null)
					return RangeUtils.create(cell);
			}

			return null;
		}

		/**
		 * Returns false only when rowSpan > 1 and colSpan <= 1; a single-row span, or a span over
		 * several rows and several columns, counts as grid.
		 */
		private boolean isGridLayout() {
			if (rowSpan > 1) {
				if (colSpan > 1)
					return true;
				return false;
			}
			return true;
		}

		Range getOffsetRange(int rowOffset, int colOffset) {
			int row = xlRange.getRowIndex() + rowOffset;
			int col = xlRange.getColIndex() + colOffset;

			// 按步长沿列或沿行偏移
			if (!isGridLayout())
				col += step * colSpan;
			else
				row += step * rowSpan;
			return cellAt(row, col);
		}
	}

	private static class ValueGroup extends CellGroup {
		Map<String, net.obsavex.xbrl.excel.utils.CellValue> valuesByName = new HashMap<String, net.obsavex.xbrl.excel.utils.CellValue>();
		Map<String, net.obsavex.xbrl.excel.utils.CellValue> otherValues;
		Fact fact;
		String groupKey;

		ValueGroup(CellGroup group) {
			if (group != null) {
				setConceptName(group.getConceptName());
				setGroupType(group.getGroupType());
				setId(group.getId());
				setName(group.getName());
				setParentId(group.getParentId());
				setAction(group.getAction());
			} else {
				setId("");
			}
		}

		String getTupleName() {
			// Only tuple groups report a name. Other group types return "" rather than null.
			if ("tuple".equals(getGroupType())) {
				return getConceptName();
			}
			return "";
		}

		/**
		 * Values are keyed by name, and a later value with the same name replaces the earlier one.
		 */
		void addValue(net.obsavex.xbrl.excel.utils.CellValue value) {
			String name = value.getName();
			valuesByName.put(name, value);
		}
	}

	static class IndexedMergedRange extends MergedRange {
		final int firstRow, endRow, colStart, colEnd;

		IndexedMergedRange(Cell startCell, Cell endCell, int firstRow, int endRow, int colStart, int colEnd) {
			super(startCell, endCell);
			this.firstRow = firstRow;
			this.colStart = colStart;
			this.endRow = endRow;
			this.colEnd = colEnd;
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
			// Bounds are inclusive, so firstRow 2 and endRow 4 give 3 rows.
			return endRow - firstRow + 1;
		}

		@Override
		public int getColumnCount() {
			return colEnd - colStart + 1;
		}
	}

	private class BuilderHandlerContext extends HandlerContext {
		/**
		 * 发送消息
		 *
		 * @param message      消息
		 */
		public void sendMessage(XbrlMessage message) {
			// Forwards messages to the enclosing builder so handlers share its message channel.
			XbrlBuilder.this.sendMessage(message);
		}
	}

	static class DecimalValue {
		final String name;
		final BigDecimal value;

		DecimalValue(String name, BigDecimal value) {
			this.name = name;
			this.value = value;
		}
	}

	static class FactRecord {
		String key;
		String label;
		String text;
		XbrlConcept concept;
		Fact fact;//事实
		Fact targetFact;//目标事实

		boolean changed;
	}

}
