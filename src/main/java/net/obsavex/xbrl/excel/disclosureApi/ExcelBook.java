/*
 * Wraps a POI workbook's defined names so callers can turn a name into a Range and find which
 * names cover a given cell. Each public lookup first calls loadNames with the workbook it is
 * handed. If that workbook differs from the one held, loadNames swaps in its name table and drops
 * the per-sheet cell index. getCellNames builds that index lazily, once per sheet name, by
 * expanding every name's referenced area into cells through mapNameToCells. close only drops the
 * workbook reference and closes the streams of the InputSource given to the constructor.
 */
package net.obsavex.xbrl.excel.disclosureApi;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.utils.AreaRange;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.xml.sax.InputSource;

public class ExcelBook implements Closeable {
	private Workbook workbook;
	/**
	 * Defined names keyed by getNameName; a later name with the same text replaces an earlier one.
	 */
	private Map<String, Name> names = new HashMap<String, Name>();
	/**
	 * Per sheet name, each referenced cell maps to one name String, or to an ArrayList of names
	 * once a second name covers it; null until getCellNames first runs, and reset by loadNames.
	 */
	private Map<String, Map<Cell, Object>> cellNameMaps;
	private InputSource inputSource;

	public ExcelBook() {
	}

	/**
	 * The workbook field is set through loadNames rather than assigned here; with a null workbook
	 * it stays null until the first lookup.
	 */
	public ExcelBook(Workbook workbook, InputSource is) {
		this.inputSource = is;
		if (workbook != null) {
			loadNames(workbook);
		}
	}

	public Range getRange(Sheet sheet, String name) {
		return getRange(sheet.getWorkbook(), name);
	}

	/**
	 * Records the name against every cell of the area, creating missing rows and cells in the
	 * sheet so each can act as a key, which means lookups change the sheet. Example: names X then
	 * Y both covering B2 leave B2 mapped first to "X", then to the list [X, Y], and a third name
	 * is appended to that list.
	 */
	@SuppressWarnings("unchecked")
	private void mapNameToCells(Name name, Sheet sheet, AreaReference ar,
			Map<Cell, Object> referCells) {
		CellReference[] crfs = ar.getAllReferencedCells();
		Row row;
		Cell cell;
		Object object;
		for (CellReference cellReference : crfs) {
			row = sheet.getRow(cellReference.getRow());
			if (row == null)
				row = sheet.createRow(cellReference.getRow());
			cell = row.getCell(cellReference.getCol());
			if (cell == null)
				cell = row.createCell(cellReference.getCol());
			object = referCells.get(cell);
			if (object == null) {
				referCells.put(cell, name.getNameName());
			} else {
				if (object instanceof String) {
					ArrayList<String> nameList = new ArrayList<String>();
					nameList.add((String) object);
					nameList.add(name.getNameName());
					referCells.put(cell, nameList);
				} else if (object instanceof ArrayList) {
					((ArrayList<String>) object).add(name.getNameName());
				}
			}
		}
	}

	/**
	 * Returns the names whose area covers the cell, or null when the cell is null or no name
	 * covers it. A sheet's index is built on first use and then reused, so names added to the same
	 * workbook later are not seen until a different workbook is loaded.
	 */
	public String[] getCellNames(Cell cell) {
		if (cell == null) {
			return null;
		}
		Sheet sheet = cell.getSheet();
		String sName = sheet.getSheetName();
		loadNames(sheet.getWorkbook());

		if (cellNameMaps == null) {
			cellNameMaps = new HashMap<String, Map<Cell, Object>>();
		}
		Map<Cell, Object> referCells = cellNameMaps.get(sheet.getSheetName());
		if (referCells == null) {
			referCells = new HashMap<Cell, Object>();
			cellNameMaps.put(sheet.getSheetName(), referCells);
			// sheet中的cell有两种方式enum到：
			// 1、有些cell有值、但是有些cell就是样式存在，但是其上未内容
			// 2、根据name和其引用的单元格
			// 后者更为全面
			for (Name name : names.values()) {
				String nameSheet;
				try {
					nameSheet = name.getSheetName();
				} catch (Throwable e) {
					// 个别name没有sheetname的发生异常 不能循环直接跳过循环
					continue;
				}
				// Only names on this cell's sheet go into the index, which is kept per sheet.
				if (!nameSheet.equals(sName)) {
					continue;
				}
				
				String f = name.getRefersToFormula();
				try {
					if (f != null) {
						// The formula is parsed with EXCEL97 limits; a formula this constructor
						// rejects with IllegalArgumentException goes to the catch below.
						mapNameToCells(name, sheet, new AreaReference(f,
								SpreadsheetVersion.EXCEL97), referCells);
					}
				} catch (IllegalArgumentException e) {
					// A non-contiguous reference, such as two comma-separated areas, is split into
					// contiguous areas and each one is indexed; any other rejected formula, or a
					// failure while splitting, leaves that name out of the index.
					if (!AreaReference.isContiguous(name.getRefersToFormula())) {
						try {
							for (AreaReference ar : AreaReference
									.generateContiguous(f)) {
								mapNameToCells(name, sheet, ar, referCells);
							}
						} catch (IllegalArgumentException e2) {
						}
					}
				}
			}
		}

		Object object = referCells.get(cell);
		if (object == null) {
			return null;
		} else {
			if (object instanceof String) {
				return new String[] { (String) object };
			} else {
				// More than one name means the value is the list built by mapNameToCells, and it
				// is copied into a new array.
				ArrayList<String> nameList = (ArrayList<String>) object;
				return nameList.toArray(new String[nameList.size()]);
			}
		}
	}

	public Workbook getWorkbook() {
		return workbook;
	}

	/**
	 * Does nothing for the workbook already loaded. A different workbook replaces the name map
	 * and clears cellNameMaps.
	 */
	private void loadNames(Workbook wb) {
		if (workbook == wb) {
			return;
		}
		Map<String, Name> map = null;
		// With no workbook held yet, names go into the existing map, so entries already in it stay
		// unless replaced; otherwise a fresh map is filled.
		if (workbook == null) {
			map = this.names;
		} else {
			map = new HashMap<String, Name>();
		}
		Name name = null;
		for (int i = 0, count = wb.getNumberOfNames(); i < count; i++) {
			try {
				name = wb.getNameAt(i);
				map.put(name.getNameName(), name);
			} catch (Throwable e) {
				// The first name that fails to load ends the scan, so names after it are not
				// indexed.
				break;
			}
		}
		workbook = wb;
		names = map;
		cellNameMaps = null;
	}

	/**
	 * 说明 获取name对应的range
	 * 
	 * @param wb
	 * @param name
	 * @return Range
	 */
	public Range getRange(Workbook wb, String name) {
		// This runs even for a null name, so passing a different workbook still switches the name
		// table and clears the cell index.
		loadNames(wb);
		if (name == null) {
			return null;
		}
		Name nm = names.get(name);
		
		if (nm != null) {
			// Any failure while reading or parsing the formula yields null, the same result as an
			// unknown or null name.
			try {
				
				String refersFormula = nm.getRefersToFormula();
				
				AreaReference area = new AreaReference(refersFormula ,SpreadsheetVersion.EXCEL97);
				return new AreaRange(wb,  area);
			} catch (Throwable e) {
				System.out.println(nm.getRefersToFormula()+"中的"+name+"被删除");
				System.out.println("111111111111111111111111111"+nm.getRefersToFormula());
				return null;
			}
		}
		return null;
	}

	@Override
	public void close() throws IOException {
		if (workbook != null) {
			workbook = null;
		}
		if (inputSource != null) {
			// Each stream is closed and then cleared, so a second close does not close it again.
			if (inputSource.getByteStream() != null) {
				inputSource.getByteStream().close();
				inputSource.setByteStream(null);
			}
			if (inputSource.getCharacterStream() != null) {
				inputSource.getCharacterStream().close();
				inputSource.setCharacterStream(null);
			}
		}
	}
}
