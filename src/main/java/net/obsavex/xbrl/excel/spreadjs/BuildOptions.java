/*
 * Holds the settings for building output from one sheet: the target SpreadWorkbook and POI Sheet,
 * a formula flag, protection and tail-row trimming flags, and a map from cells to IMapInfo.
 * Setting a sheet records its name and workbook and indexes the workbook's defined names by sheet
 * name into namesBySheet. That index is built once per workbook and rebuilt only when a sheet from
 * another workbook is set.
 */
package net.obsavex.xbrl.excel.spreadjs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.excel.template.mapping.IMapInfo;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class BuildOptions {

	private SpreadWorkbook book;
	private Sheet sheet;

	/**
	 * HTML出口单元格是否为公式
	 */
	private boolean useFormula = false;

	private boolean protectSheet;

	private Map<Cell, IMapInfo> unlockedCells;
	private boolean trimTailEmptyRows;

	/**
	 * HTML是否去尾部空行
	 */
	public boolean isTrimTailEmptyRows() {
		return trimTailEmptyRows;
	}

	public void setTrimTailEmptyRows(boolean trimTailEmptyRows) {
		this.trimTailEmptyRows = trimTailEmptyRows;
	}

	/**
	 * HTML是否保护
	 */
	public boolean isProtectSheet() {
		return protectSheet;
	}

	public void setProtectSheet(boolean protectSheet) {
		this.protectSheet = protectSheet;
	}

	public Map<Cell, IMapInfo> getUnlockedCells() {
		return unlockedCells;
	}

	public void setUnlockedCells(Map<Cell, IMapInfo> unlockedCells) {
		this.unlockedCells = unlockedCells;
	}

	public BuildOptions() {

	}

	/**
	 * Assigns the fields directly without going through setSheet, so sheetName, workbook and
	 * namesBySheet stay unset until setSheet is called.
	 */
	public BuildOptions(SpreadWorkbook book, Sheet sheet) {
		this.book = book;
		this.sheet = sheet;
	}

	public SpreadWorkbook getBook() {
		return book;
	}

	public void setBook(SpreadWorkbook book) {
		this.book = book;
	}

	public Sheet getSheet() {
		return sheet;
	}

	public void setSheet(Sheet sheet) {
		this.sheet = sheet;
		// This check must run before workbook is reassigned below: a sheet from a different
		// workbook drops the old index so it gets rebuilt, while a sheet from the same workbook
		// keeps it.
		if (sheet != null && sheet.getWorkbook() != workbook) {
			namesBySheet = null;
		}
		if (this.sheet != null) {
			sheetName = this.sheet.getSheetName();
			workbook = sheet.getWorkbook();
			initNamesBySheet();
		}
	}

	/**
	 * Does nothing if the index already exists. Each name goes into the list for its sheet name in
	 * workbook order, e.g. two names on Sheet1 and one on Sheet2 give two keys with lists of sizes
	 * 2 and 1.
	 */
	private void initNamesBySheet() {
		if (namesBySheet == null) {
			System.out.println("init: " + sheetName + " " + workbook.getNumberOfNames());
			namesBySheet = new HashMap<String, List<Name>>();
			int count = this.workbook.getNumberOfNames();
			for (int i = 0; i < count; i++) {
				Name name = this.workbook.getNameAt(i);
				try {
					String sn = name.getSheetName();
					List<Name> list = namesBySheet.get(sn);
					if (list == null) {
						list = new ArrayList<Name>();
						namesBySheet.put(sn, list);
					}
					list.add(name);
				} catch (IllegalArgumentException e) {
					// names whose sheet cannot be resolved are skipped
				}
			}
		}
	}

	public boolean isUseFormula() {
		return useFormula;
	}

	public void setUseFormula(boolean useFormula) {
		this.useFormula = useFormula;
	}

	private String sheetName;

	private Workbook workbook;
	/**
	 * Package-visible index from sheet name to the workbook names on that sheet; it stays null
	 * until setSheet receives a non-null sheet.
	 */
	Map<String, List<Name>> namesBySheet;

}
