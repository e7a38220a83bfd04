/*
 * Looks up the workbook's defined names and maps them to cells and text. Names are loaded once
 * into a map keyed by name text. getCellNames then builds a cache for each sheet name, from every
 * cell a name covers to that name or to a list of names. getRange, getCell and getText resolve a
 * name's refers-to formula into a Range and read it. getText formats cells without evaluating
 * formulas and cleans the result into a plain number string where it can.
 */
package net.obsavex.xbrl.excel.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.spreadjs.SpreadCell;
import net.obsavex.xbrl.excel.utils.AreaRange;
import net.obsavex.xbrl.excel.utils.BaseRange;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.Internal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * 辅助性的获取名称信息
 *
 */
public class ExcelNameContext {
	static final private Logger log = LoggerFactory.getLogger(ExcelNameContext.class);
	private final Workbook workbook;
	private final Sheet sheet;
	/**
	 * Keyed by name text and empty until loadNames runs; when two names share the same text, the
	 * later one replaces the earlier.
	 */
	private Map<String, Name> names = new HashMap<String, Name>();
	/**
	 * Sheet name to a cell map whose values are one name String, or an ArrayList of Strings when
	 * several names cover the cell; each sheet's map is built once and never rebuilt.
	 */
	private Map<String, Map<Cell, Object>> cellNames;
	/**
	 * Exception classes that loadNames has already printed, so each failing class is printed only
	 * once.
	 */
	private HashSet<Class<?>> reportedExceptionClasses;

	public ExcelNameContext(Workbook workbook) {
		this.workbook = workbook;
		// getCellNames always takes the sheet from the cell it is given.
		sheet = null;
	}

	public ExcelNameContext(Workbook workbook, Sheet sheet) {
		this.workbook = workbook;
		this.sheet = sheet;
	}

	public Name getName(String name) {
		return names.get(name);
	}

	public String[] getCellNames(Cell cell) {
		if (cell == null)
			return null;
		Sheet sheet = cell.getSheet();
		String sheetName = sheet.getSheetName();

		// 从workbook内抽取附加名称信息，初始化this.names
		loadNames(sheet.getWorkbook());

		if (cellNames == null) {
			cellNames = new HashMap<String, Map<Cell, Object>>();
		}

		// The cache for a sheet is built on the first call for that sheet and reused by every
		// later call.
		Map map = (Map) cellNames.get(sheet.getSheetName());
		if (map == null) {
			map = new HashMap();
			cellNames.put(sheet.getSheetName(), map);
			for (Name name : names.values()) {
				String sheetName1 = null;
				// Names whose sheet cannot be read are skipped.
				try {
					sheetName1 = name.getSheetName();
				} catch (Throwable e) {
					continue;
				}
				// Only names whose sheet matches this cell's sheet contribute.
				if (sheetName1.equals(sheetName)) {
					String refersToFormula = name.getRefersToFormula();
					try {
						if (refersToFormula != null)
							addNameToCells(name, sheet, new AreaReference(refersToFormula, workbook.getSpreadsheetVersion()), map);
					} catch (IllegalArgumentException e) {
						// A refers-to formula listing several areas, such as two comma-separated
						// ranges, cannot be parsed as one AreaReference. It is split into
						// contiguous areas and each area is added; a formula that still fails is
						// dropped.
						if (!AreaReference.isContiguous(name.getRefersToFormula())) {
							try {
								AreaReference[] references = AreaReference.generateContiguous(refersToFormula);
								for (AreaReference area : references) {
									addNameToCells(name, sheet, area, map);
								}
							} catch (IllegalArgumentException e1) {
							}
						}
					}
				}
			}
		}
		// The lookup depends on the Cell's equals and hashCode matching the instance that
		// addNameToCells took from the same sheet's row.
		Object o = map.get(cell);
		if (o == null) {
			// A cell that no defined name covers can still carry one name as a String tag on a
			// SpreadCell.
			if (cell instanceof SpreadCell) {
				SpreadCell cell1 = (SpreadCell) cell;
				if (cell1.getTag() != null && (cell1.getTag() instanceof String)) {
					return new String[] { (String) cell1.getTag() };
				}
			}
			return null;
		}
		if (o instanceof String)
			return new String[] { (String) o };
		ArrayList list = (ArrayList) o;
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * Records the name against every cell in the area. Missing rows and cells are created on the
	 * sheet so each position has a Cell key, so calling getCellNames can add empty rows and cells
	 * to the sheet.
	 */
	private void addNameToCells(Name name, Sheet sheet, AreaReference reference, Map<Cell, Object> map) {
		CellReference[] allReferencedCells;
		int len = (allReferencedCells = reference.getAllReferencedCells()).length;
		for (int i = 0; i < len; i++) {
			CellReference ref = allReferencedCells[i];

			Row row2 = sheet.getRow(ref.getRow());
			if (row2 == null)
				row2 = sheet.createRow(ref.getRow());
			Cell cell = row2.getCell(ref.getCol());
			if (cell == null) {
				cell = row2.createCell(ref.getCol());
			}

			// The first name is stored as a bare String; a second turns the entry into a list
			// holding both; any later name is appended.
			Object o = map.get(cell);
			if (o == null)
				map.put(cell, name.getNameName());
			else if ((o instanceof String)) {
				ArrayList<String> list = new ArrayList<String>();
				list.add((String) o);
				list.add(name.getNameName());
				map.put(cell, list);
			} else if ((o instanceof ArrayList)) {
				((ArrayList) o).add(name.getNameName());
			}
		}
	}

	private void loadNames(Workbook workbook) {
		// Runs only while the map is empty, so names are read once per context; a workbook with no
		// names is scanned again on each call.
		if ((names == null) || (names.size() == 0)) {
			// With no workbook field, names go straight into the existing map; otherwise a new map
			// is filled and then swapped in.
			Map<String, Name> map = this.workbook == null ? names : new HashMap<>();
			int num = workbook.getNumberOfNames();
			for (int i = 0; i < num; i++) {
				try {
					Name t = workbook.getNameAt(i);
					map.put(t.getNameName(), t);
				} catch (Throwable e) {
					if (reportedExceptionClasses == null) {
						reportedExceptionClasses = new HashSet();
					}
					if (!reportedExceptionClasses.contains(e.getClass())) {
						reportedExceptionClasses.add(e.getClass());
						e.printStackTrace();
					}
				}
			}
			names = map;
		}
	}

	public Range getRange(String name) {
		loadNames(workbook);
		Name t = names.get(name);
		if (t != null) {
			// Any failure to parse the formula, for example a multi-area formula, is logged and
			// returns null, as an unknown name does.
			try {
				String formulaString = t.getRefersToFormula();
				AreaReference areaReference = new AreaReference(formulaString, workbook.getSpreadsheetVersion());
				return new AreaRange(workbook, areaReference);
			} catch (Throwable e) {
				log.warn("Error Range: " + t.getRefersToFormula());
				log.warn(e.getMessage());
				return null;
			}
		}
		return null;
	}

	DataFormatter formatter = new DataFormatter();
	/**
	 * evaluate returns null and formula result types come from each cell's cached result, so
	 * getText reads stored values and never recalculates formulas.
	 */
	private static final FormulaEvaluator noOpEvaluator = new FormulaEvaluator() {

		@Override
		public void clearAllCachedResultValues() {

		}

		@Override
		public void notifySetFormula(Cell cell) {

		}

		@Override
		public void notifyDeleteCell(Cell cell) {

		}

		@Override
		public void notifyUpdateCell(Cell cell) {

		}

		@Override
		public CellValue evaluate(Cell cell) {
			return null;
		}

		@Override
		public Cell evaluateInCell(Cell cell) {
			return null;
		}

		@Override
		public void setupReferencedWorkbooks(Map<String, FormulaEvaluator> workbooks) {

		}

		@Override
		public void setDebugEvaluationOutputForNextEval(boolean value) {

		}

		@Override
		public void setIgnoreMissingWorkbooks(boolean ignore) {

		}

		@Override
		public void evaluateAll() {

		}

		@Override
		public int evaluateFormulaCell(Cell cell) {
			return cell.getCachedFormulaResultType();
		}

		@Override
		@Internal(since = "POI 3.15 beta 3")
		public CellType evaluateFormulaCellEnum(Cell cell) {
			return cell.getCachedFormulaResultTypeEnum();
		}

	};

	public Cell getCell(String name) {
		Range r = getRange(name);
		// Returns the cell at offset (0, 0) of the named range, or null when the name does not
		// resolve.
		return r != null ? r.getCell(0, 0) : null;
	}

	public String getText(String name) {
		Range r = getRange(name);
		if (r != null) {
			if (r instanceof BaseRange) {
				String value = ((BaseRange) r).getText(formatter, noOpEvaluator);
				// The value is cleaned in steps: spaces are removed, empty text or a lone dash
				// gives blank, then thousands commas and a trailing 元 are removed; "1, 234.50元"
				// becomes "1234.50" and is returned.
				value = value != null ? value.replace(" ", "") : "";
				if (StringUtils.isEmpty(value) || "—".equals(value) || "-".equals(value))
					return "";
				else {
					value = value != null ? value.replace(",", "") : "";
					if (value.endsWith("元")) {
						value = value.substring(0, value.length() - 1);
					}
					if (isNumeric(value))
						return value;
					else {
						String text = r.text();
						if (StringUtils.isEmpty(text) || "—".equals(text) || "-".equals(text))
							text = "";
						return text;
					}
				}
			} else {
				// Ranges that are not a BaseRange return their text without cleaning.
				return r.text();
			}
		}
		return null;
	}

	/**
	 * Accepts a non-empty string made only of digits, '.' and '-', so "1-2" passes. Anything else
	 * goes to a BigDecimal parse, which lets "1E3" through; null or empty gives false.
	 */
	private boolean isNumeric(String str) {
		try {
			boolean result = !StringUtils.isEmpty(str);
			if (result) {
				if (str != null) {
					for (int i = 0, l = str.length(); i < l; i++) {
						char c = str.charAt(i);
						// 当从首位到最后一位有任何一个不是数字的字符
						if (!(c <= '9' && c >= '0' || c == '.' || c == '-')) {
							result = false;
							break;
						}
					}
				}
			}
			if (result)
				return true;
			new BigDecimal(str);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
}
