/*
 * Holds a SpreadJS workbook in memory as an ordered sheet list, an optional list of named styles
 * and an insertion-ordered map of defined names. It exposes that model both as Jackson-mapped JSON
 * and through the POI Workbook interface. Auto-detection is switched off, so only @JsonProperty
 * members are mapped. Sheets travel as a name-keyed object that setSheets turns back into a list
 * sorted by each sheet's stored index. Name lookup goes through a lazily built, lower-cased cache,
 * which is discarded whenever sheets are created, removed or reloaded.
 */
package net.obsavex.xbrl.excel.spreadjs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.formula.udf.UDFFinder;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.PictureData;
import org.apache.poi.ss.usermodel.Row.MissingCellPolicy;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.SheetVisibility;
import org.apache.poi.ss.usermodel.Workbook;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A SpreadJS workbook: its sheets (keyed by name in the JSON, in order), the named styles the
 * cells refer to by name, and the workbook's defined names. It is written and read as the
 * SpreadJS workbook JSON with Jackson 2, and serves as a POI {@link Workbook} for the sheet model.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, fieldVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SpreadWorkbook implements Workbook {

	/**
	 * The order of this list is the sheet order used by getSheetAt, by the index methods and by
	 * the JSON output. It is final and only changed in place.
	 */
	private final List<SpreadSheet> sheets = new ArrayList<SpreadSheet>();
	/**
	 * Null until addStyle or setNamedStyles fills it; getNumCellStyles counts null as zero styles.
	 */
	private List<SpreadStyle> namedStyles;
	/** defined names by name; NameInfo re-keys its entry when it is renamed */
	Map<String, NameInfo> names = new LinkedHashMap<String, NameInfo>();
	/** sheets by name, built on demand; set to null when a sheet is renamed */
	Map<String, SpreadSheet> sheetCache;
	/**
	 * Jackson builds the object with the no-argument constructor, so these initial values stay in
	 * force when the JSON leaves a property out.
	 */
	private boolean newTabVisible = true;
	private int activeSheetIndex;
	private boolean forceFormulaRecalculation;
	private MissingCellPolicy missingCellPolicy = MissingCellPolicy.RETURN_NULL_AND_BLANK;

	public SpreadWorkbook() {
	}

	/**
	 * A fixed value written into every JSON output; because there is no setter, it is not read
	 * back from input.
	 */
	@JsonProperty("version")
	public String getVersion() {
		return "10.0.1";
	}

	/**
	 * Derived from the list, so it always equals the number of sheets written under "sheets".
	 */
	@JsonProperty("sheetCount")
	public int getSheetCount() {
		return sheets.size();
	}

	@JsonProperty("newTabVisible")
	public boolean isNewTabVisible() {
		return newTabVisible;
	}

	@JsonProperty("newTabVisible")
	public void setNewTabVisible(boolean newTabVisible) {
		this.newTabVisible = newTabVisible;
	}

	@Override
	@JsonProperty("activeSheetIndex")
	public int getActiveSheetIndex() {
		return activeSheetIndex;
	}

	@Override
	@JsonProperty("activeSheetIndex")
	public void setActiveSheet(int sheetIndex) {
		this.activeSheetIndex = sheetIndex;
	}

	/**
	 * Builds a fresh map on each call, keyed by getName() in list order; changing the returned map
	 * does not change the workbook.
	 */
	@JsonProperty("sheets")
	public Map<String, SpreadSheet> getSheets() {
		Map<String, SpreadSheet> map = new LinkedHashMap<String, SpreadSheet>();
		for (SpreadSheet sheet : sheets) {
			map.put(sheet.getName(), sheet);
		}
		return map;
	}

	@JsonProperty("sheets")
	public void setSheets(Map<String, SpreadSheet> map) {
		// Clearing first makes a reload replace every sheet; a null map leaves the workbook with
		// no sheets.
		sheets.clear();
		sheetCache = null;
		if (map == null) {
			return;
		}
		List<SpreadSheet> list = new ArrayList<SpreadSheet>();
		for (Map.Entry<String, SpreadSheet> entry : map.entrySet()) {
			SpreadSheet sheet = entry.getValue();
			// A sheet whose JSON carries no name of its own takes its key in the "sheets" object
			// as its name.
			if (StringUtils.isEmpty(sheet.getSheetName())) {
				sheet.setName(entry.getKey());
			}
			list.add(sheet);
		}
		// a sheet's stored index decides its position; the map order breaks ties
		Collections.sort(list, (a, b) -> Integer.compare(a.getIndex(), b.getIndex()));
		for (SpreadSheet sheet : list) {
			sheet.setWorkbook(this);
			sheets.add(sheet);
		}
	}

	@JsonProperty("namedStyles")
	public List<SpreadStyle> getNamedStyles() {
		return namedStyles;
	}

	@JsonProperty("namedStyles")
	public void setNamedStyles(List<SpreadStyle> namedStyles) {
		this.namedStyles = namedStyles;
	}

	/**
	 * Registers a style as a named style. An equal style already registered is returned in its
	 * place; a new one gets a name when it has none.
	 */
	public SpreadStyle addStyle(SpreadStyle style) {
		// Created lazily, so a workbook without styles writes no namedStyles property under
		// NON_NULL.
		if (namedStyles == null) {
			namedStyles = new ArrayList<SpreadStyle>();
		}
		for (SpreadStyle s : namedStyles) {
			// The same instance is always returned as is. An equal style is reused only when the
			// incoming one has no name, so a named style with equal formatting is added as its own
			// entry.
			if (s == style || (s.equals(style) && StringUtils.isEmpty(style.getName()))) {
				return s;
			}
		}
		if (StringUtils.isEmpty(style.getName())) {
			// Generated names count from the list size: with two styles registered, a new unnamed
			// style becomes "s3".
			style.setName("s" + (namedStyles.size() + 1));
		}
		namedStyles.add(style);
		return style;
	}

	@JsonProperty("names")
	public List<NameInfo> getNames() {
		// Returns null rather than an empty list so that NON_NULL leaves the "names" property out
		// of the JSON.
		return names.isEmpty() ? null : new ArrayList<NameInfo>(names.values());
	}

	@JsonProperty("names")
	public void setNames(List<NameInfo> list) {
		names.clear();
		if (list != null) {
			for (NameInfo name : list) {
				// Every loaded name is linked to this workbook, but one whose name string is null
				// is not put into the map, so later lookups and the JSON output do not include it.
				name.workbook = this;
				if (name.getNameName() != null) {
					names.put(name.getNameName(), name);
				}
			}
		}
	}

	/** Writes this workbook as SpreadJS JSON. */
	public String toJson() throws IOException {
		// Uses a new ObjectMapper on each call. Under the class annotations, only @JsonProperty
		// members with non-null values are written.
		return new ObjectMapper().writeValueAsString(this);
	}

	/** Reads a workbook from SpreadJS JSON. */
	public static SpreadWorkbook fromJson(String json) throws IOException {
		// Turning off FAIL_ON_UNKNOWN_PROPERTIES matches ignoreUnknown on the class, so extra
		// SpreadJS properties are skipped rather than rejected.
		return new ObjectMapper().configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.readValue(json, SpreadWorkbook.class);
	}

	public int indexOf(SpreadSheet sheet) {
		return sheets.indexOf(sheet);
	}

	private Map<String, SpreadSheet> sheetsByName() {
		// Keys are lower-cased, so lookups ignore case: "Sheet1" and "SHEET1" find the same sheet.
		// Sheets without a name are not indexed.
		Map<String, SpreadSheet> cache = sheetCache;
		if (cache == null) {
			cache = new LinkedHashMap<String, SpreadSheet>();
			for (SpreadSheet sheet : sheets) {
				if (sheet.getSheetName() != null) {
					cache.put(sheet.getSheetName().toLowerCase(), sheet);
				}
			}
			sheetCache = cache;
		}
		return cache;
	}

	@Override
	public SpreadSheet createSheet() {
		// Starts from the count plus one and skips names already taken. For example, with sheets
		// "Sheet1" and "Sheet3", n starts at 3, which is taken, so the new sheet is "Sheet4".
		int n = sheets.size() + 1;
		while (getSheet("Sheet" + n) != null) {
			n++;
		}
		return createSheet("Sheet" + n);
	}

	@Override
	public SpreadSheet createSheet(String sheetname) {
		// Because getSheet ignores case, a name that differs from an existing one only in letter
		// case is rejected as a duplicate.
		if (StringUtils.isEmpty(sheetname)) {
			throw new IllegalArgumentException("sheet name is null.");
		}
		if (getSheet(sheetname) != null) {
			throw new IllegalArgumentException(sheetname + " sheet is already exists.");
		}
		SpreadSheet sheet = new SpreadSheet(this);
		sheet.setName(sheetname);
		sheets.add(sheet);
		// The new sheet is not in the cache, so the cache is dropped and rebuilt by the next
		// lookup.
		sheetCache = null;
		return sheet;
	}

	@Override
	public SpreadSheet getSheet(String name) {
		return name == null ? null : sheetsByName().get(name.toLowerCase());
	}

	@Override
	public SpreadSheet getSheetAt(int index) {
		return sheets.get(index);
	}

	@Override
	public int getNumberOfSheets() {
		return sheets.size();
	}

	@Override
	public String getSheetName(int sheet) {
		return sheets.get(sheet).getSheetName();
	}

	@Override
	public void setSheetName(int sheet, String name) {
		sheets.get(sheet).setName(name);
	}

	@Override
	public int getSheetIndex(String name) {
		SpreadSheet sheet = getSheet(name);
		// Finds the sheet by name, ignoring case, then returns its list position; returns -1 when
		// there is no such sheet.
		return sheet == null ? -1 : sheets.indexOf(sheet);
	}

	@Override
	public int getSheetIndex(Sheet sheet) {
		return sheets.indexOf(sheet);
	}

	@Override
	public void removeSheetAt(int index) {
		// Dropping the cache keeps the removed sheet from still being found by name.
		sheets.remove(index);
		sheetCache = null;
	}

	@Override
	public void setSheetOrder(String sheetname, int pos) {
		SpreadSheet sheet = getSheet(sheetname);
		if (sheet == null) {
			throw new IllegalArgumentException("Sheet " + sheetname + " not found");
		}
		// Because the sheet is removed before it is inserted, pos counts in the list without it.
		// Moving the first of three sheets to pos 2 makes it the last. Names do not change, so the
		// cache stays valid.
		sheets.remove(sheet);
		sheets.add(pos, sheet);
	}

	@Override
	public Iterator<Sheet> sheetIterator() {
		// The wrapper makes the iterator's remove throw; sheets change only through createSheet,
		// removeSheetAt and the other workbook methods.
		return Collections.<Sheet>unmodifiableList(sheets).iterator();
	}

	@Override
	public Iterator<Sheet> iterator() {
		return sheetIterator();
	}

	@Override
	public NameInfo createName() {
		// The new name is linked to this workbook but is not added to names by this method.
		return new NameInfo(null, this);
	}

	@Override
	public Name getName(String name) {
		// Defined-name lookups are exact and case-sensitive, unlike sheet lookups.
		return names.get(name);
	}

	@Override
	public List<? extends Name> getNames(String name) {
		NameInfo n = names.get(name);
		return n == null ? Collections.<NameInfo>emptyList() : Collections.singletonList(n);
	}

	@Override
	public List<? extends Name> getAllNames() {
		return new ArrayList<NameInfo>(names.values());
	}

	@Override
	public int getNumberOfNames() {
		return names.size();
	}

	@Override
	public Name getNameAt(int nameIndex) {
		// Positions follow the map's insertion order; each call copies the values into a new list.
		return new ArrayList<NameInfo>(names.values()).get(nameIndex);
	}

	@Override
	public int getNameIndex(String name) {
		// Returns -1 when no defined name has this exact key.
		return new ArrayList<String>(names.keySet()).indexOf(name);
	}

	@Override
	public void removeName(int index) {
		removeName(getNameAt(index));
	}

	@Override
	public void removeName(String name) {
		names.remove(name);
	}

	@Override
	public void removeName(Name name) {
		// Removes the first entry whose value equals the given name, whatever key it is stored
		// under.
		names.values().remove(name);
	}

	@Override
	public CreationHelper getCreationHelper() {
		return new SpreadCreationHelper();
	}

	@Override
	public CellStyle createCellStyle() {
		// The new style is not registered; passing it to addStyle makes it a named style.
		return new SpreadStyle();
	}

	@Override
	public void write(OutputStream stream) throws IOException {
		// Writes UTF-8 JSON bytes and neither flushes nor closes the stream, which stays with the
		// caller.
		stream.write(toJson().getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public MissingCellPolicy getMissingCellPolicy() {
		return missingCellPolicy;
	}

	@Override
	public void setMissingCellPolicy(MissingCellPolicy missingCellPolicy) {
		this.missingCellPolicy = missingCellPolicy;
	}

	@Override
	public void setForceFormulaRecalculation(boolean value) {
		this.forceFormulaRecalculation = value;
	}

	@Override
	public boolean getForceFormulaRecalculation() {
		return forceFormulaRecalculation;
	}

	@Override
	public SpreadsheetVersion getSpreadsheetVersion() {
		// Fixed, so row and column bounds always follow the Excel 2007 limits.
		return SpreadsheetVersion.EXCEL2007;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public boolean isSheetHidden(int sheetIx) {
		return sheets.get(sheetIx).getVisible() != null;
	}

	@Override
	public boolean isSheetVeryHidden(int sheetIx) {
		return false;
	}

	@Override
	public void setSheetHidden(int sheetIx, boolean hidden) {
		// Kept as the inverse flag: hiding a sheet sets its visible value to false.
		sheets.get(sheetIx).setVisible(Boolean.valueOf(!hidden));
	}

	@Override
	public void setSheetHidden(int sheetIx, int hidden) {
		// Any state other than SHEET_STATE_VISIBLE, including very hidden, hides the sheet the
		// same way.
		setSheetHidden(sheetIx, hidden != SHEET_STATE_VISIBLE);
	}

	@Override
	public SheetVisibility getSheetVisibility(int sheetIx) {
		return isSheetHidden(sheetIx) ? SheetVisibility.HIDDEN : SheetVisibility.VISIBLE;
	}

	@Override
	public void setSheetVisibility(int sheetIx, SheetVisibility visibility) {
		// VERY_HIDDEN is stored as plain hidden, since only one visible flag is kept.
		setSheetHidden(sheetIx, visibility != SheetVisibility.VISIBLE);
	}

	// What a SpreadJS workbook does not hold: fonts, cell style tables, pictures, print areas,
	// external links and tab selection live in the sheets' own JSON or not at all.

	@Override
	public int getFirstVisibleTab() {
		// No first visible tab is kept, so this always reports 0 and the setter ignores its
		// argument.
		return 0;
	}

	@Override
	public void setFirstVisibleTab(int sheetIndex) {
	}

	@Override
	public void setSelectedTab(int index) {
		// Selecting a tab just makes it the active sheet; no separate selection is stored.
		setActiveSheet(index);
	}

	@Override
	public Sheet cloneSheet(int sheetNum) {
		throw new UnsupportedOperationException("cloneSheet");
	}

	@Override
	public Font createFont() {
		throw new UnsupportedOperationException("createFont");
	}

	@Override
	public Font findFont(short boldWeight, short color, short fontHeight, String name, boolean italic,
			boolean strikeout, short typeOffset, byte underline) {
		// There is no font table, so font searches find nothing and the font count is zero.
		return null;
	}

	@Override
	public Font findFont(boolean bold, short color, short fontHeight, String name, boolean italic,
			boolean strikeout, short typeOffset, byte underline) {
		return null;
	}

	@Override
	public short getNumberOfFonts() {
		return 0;
	}

	@Override
	public Font getFontAt(short idx) {
		throw new UnsupportedOperationException("getFontAt");
	}

	@Override
	public int getNumCellStyles() {
		// Named styles serve as POI's cell style table: the count and the indexes follow the order
		// of namedStyles.
		return namedStyles == null ? 0 : namedStyles.size();
	}

	@Override
	public CellStyle getCellStyleAt(int idx) {
		return namedStyles.get(idx);
	}

	@Override
	public int linkExternalWorkbook(String name, Workbook workbook) {
		throw new UnsupportedOperationException("linkExternalWorkbook");
	}

	@Override
	public void setPrintArea(int sheetIndex, String reference) {
		throw new UnsupportedOperationException("setPrintArea");
	}

	@Override
	public void setPrintArea(int sheetIndex, int startColumn, int endColumn, int startRow, int endRow) {
		throw new UnsupportedOperationException("setPrintArea");
	}

	@Override
	public String getPrintArea(int sheetIndex) {
		// No print area is stored: the getter returns null, removal does nothing and the setters
		// throw.
		return null;
	}

	@Override
	public void removePrintArea(int sheetIndex) {
	}

	@Override
	public DataFormat createDataFormat() {
		throw new UnsupportedOperationException("createDataFormat");
	}

	@Override
	public int addPicture(byte[] pictureData, int format) {
		throw new UnsupportedOperationException("addPicture");
	}

	@Override
	public List<? extends PictureData> getAllPictures() {
		// There are no pictures at workbook level, so this is always an empty list.
		return Collections.emptyList();
	}

	/**
	 * Workbook-level hiding is not stored, and isHidden always reports false.
	 */
	@Override
	public void setHidden(boolean hiddenFlag) {
	}

	@Override
	public void addToolPack(UDFFinder toopack) {
		throw new UnsupportedOperationException("addToolPack");
	}

	@Override
	public int addOlePackage(byte[] oleData, String label, String fileName, String command) throws IOException {
		throw new UnsupportedOperationException("addOlePackage");
	}
}
