/*
 * Tags a data workbook against a template workbook. It finds, for each template defined name whose
 * text starts with "_GBC", the data-sheet cell or range that plays the same role, and creates a
 * defined name of the same text there. doAddTemplateNames either copies those names by sheet or
 * runs matchAllSheets, which pairs each visible template sheet with its SheetMapping and data
 * sheets and hands each pair to matchSheet. For a full match, matchTemplateSheet builds an
 * in-memory template grid (mappedGrid) and data grid (sheetGrid). It scores candidate data cells
 * by the row headers to their left and the column headers above them, and writes the winners
 * through defineName. Those two grids, the lazily built resolver and the loops list are per-sheet
 * state that each sheet pass resets. definedNames, namesByName and the CheckResult error list
 * persist across the whole run.
 */
package net.obsavex.xbrl.excel.tagging;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.report.XbrlError;
import net.obsavex.xbrl.excel.template.XmtOption;
import net.obsavex.xbrl.excel.template.XmtSelect;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.ExpandDirection;
import net.obsavex.xbrl.excel.template.mapping.ForEach;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.ITuple;
import net.obsavex.xbrl.excel.template.mapping.KeyActionType;
import net.obsavex.xbrl.excel.template.mapping.MapAxisTuple;
import net.obsavex.xbrl.excel.template.mapping.MapInfo;
import net.obsavex.xbrl.excel.template.mapping.MapItem;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.MapLoop;
import net.obsavex.xbrl.excel.template.mapping.MapTuple;
import net.obsavex.xbrl.excel.template.mapping.MapType;
import net.obsavex.xbrl.excel.template.mapping.SheetMapping;
import net.obsavex.xbrl.excel.template.mapping.TupleType;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.utils.AreaRange;
import net.obsavex.xbrl.excel.utils.BaseRange;
import net.obsavex.xbrl.excel.utils.ExcelUtils;
import net.obsavex.xbrl.excel.utils.RangeUtils;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.poi.ss.SpreadsheetVersion;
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
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.Internal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbrl.word.common.io.StorageGate;
import net.obsavex.xbrl.excel.utils.IniReader;

import net.obsavex.xbrl.excel.utils.Decimal;
import system.xmlmind.util.ArrayUtil;

/**
 * Stateful tagger meant for one template/data workbook pair per run: namesByName, cellNameMap,
 * sheetBlocks and definedNames are filled as sheets are processed and are not cleared between
 * sheets.
 */
public class SmartTagging {

	/** 是否仅修订名称区域，不需要碰触单元格 */
	private boolean namesOnly;
	
	/** Excel 数据工作簿 */
	private Workbook dataBook;

	/**
	 * 模板Excel。
	 */
	private Workbook templateBook;

	/**
	 * Created on first use by getCheckResult; addError2 appends every error here, and
	 * matchAllSheets reads isError to decide whether to skip a sheet that was not found.
	 */
	private CheckResult checkResult;

	/**
	 * 模板表格
	 */
	private SheetMatrix mappedGrid;
	/**
	 * Excel文件数据表格
	 */
	private SheetGrid sheetGrid;
	/**
	 * Cached by loadConfig after the first successful lookup so that config.ini is resolved at
	 * most once per instance.
	 */
	private IniReader iniReader;

	/**
	 * Keyed by Sheet object: buildMappedGrid stores a block sized to the sheet width, getCellNames
	 * creates one if missing and widens it with every name area, and buildMappedGrid later reads
	 * its maxRow to trim trailing template rows.
	 */
	private Map<Sheet, SheetBlock> sheetBlocks = new HashMap<Sheet, SheetBlock>();

	/**
	 * 工作簿中的名称定义
	 */
	private Map<String, Name> namesByName;
	
	/**
	 * 报告配置
	 */
	private ReportSetting reportSetting;
	
	public ReportSetting getReportSetting() {
		return reportSetting;
	}

	public void setReportSetting(ReportSetting reportSetting) {
		this.reportSetting = reportSetting;
	}

	/**
	 * 标注结果返回对象。
	 * 
	 * @return
	 */
	public CheckResult getCheckResult() {
		// Created on first access so callers can record errors without setting a result first.
		if (this.checkResult == null) {
			this.checkResult = new CheckResult();
		}
		return checkResult;
	}

	public void setCheckResult(CheckResult checkResult) {
		this.checkResult = checkResult;
	}


	/**
	 * Per sheet name, maps each template Cell to the single name (a String) or several names (an
	 * ArrayList of String) that cover it; built once per sheet name by getCellNames and only
	 * created, never reset, in this class.
	 */
	private Map<String, Map<Cell, Object>> cellNameMap;
	private WorkbookMapping workbookMapping;
	private XmtTemplate template;
	/**
	 * matchSheet sets this to null before each sheet, so needsRelocate always takes its automatic
	 * path there; the value from setRelocate only applies to calls made outside matchSheet.
	 */
	private Boolean relocate = true;

	private void loadNames(Workbook workbook) {
		// Reuses the existing map when present, so names from several workbooks accumulate in one
		// map.
		Map<String, Name> nameMap = namesByName == null ? new HashMap<String, Name>() : namesByName; 
		
		int nameCount = workbook.getNumberOfNames();
		for (int i = 0; i < nameCount; i++) {
			try {
				Name definedName = workbook.getNameAt(i);
				nameMap.put(definedName.getNameName(), definedName);
			} catch (Throwable ex) {
				// A name that throws on read ends the loop, so names after it in the workbook are
				// not loaded.
				break;
			}
		}
		namesByName = nameMap;
	}

	/**
	 * Normalises header text for both grids so template and data labels compare in the same form;
	 * matchAllSheets feeds it the alias labels from the report setting.
	 */
	private FinancialNameTable nameBuffer = new FinancialNameTable();


	/**
	 * 对Excel文件进行数据标注。
	 * 
	 * @param dataBook Excel数据工作簿
	 * @param tplBook Excel模板工作簿
	 * @param template 报表模板信息
	 * @param wbMapping 报表映射关系
	 */
	public void doAddTemplateNames(Workbook dataBook, Workbook tplBook,
			XmtTemplate template, WorkbookMapping wbMapping) {
		// Either workbook missing means nothing is tagged and report attributes are not validated.
		if (dataBook == null || tplBook == null) {
			return;
		}

		// Name-only mode: each "_GBC" name is recreated in the data workbook against the sheet
		// with the same name, keeping the template's formula text unchanged.
		if (this.namesOnly) {
			// 批量迁移模板域名到数据文件。
			int nameCount = tplBook.getNumberOfNames();

			Integer sheetIndex;
			@SuppressWarnings("rawtypes")
			Map haveParam = new HashMap();
			for (int i = 0; i < nameCount; i++) {
				Name rn = tplBook.getNameAt(i);
				if (rn.getNameName().startsWith("_GBC")) {
					String tplSheetName = rn.getSheetName();
					
					// haveParam caches the data sheet index per template sheet name, so each sheet
					// name is looked up once however many names it holds.
					sheetIndex = (Integer) haveParam.get(tplSheetName);
					if (sheetIndex == null) {
						sheetIndex = dataBook.getSheetIndex(tplSheetName);
						haveParam.put(tplSheetName, sheetIndex);
					}
					
					// getSheetIndex returns -1 for a sheet the data workbook lacks; names on such
					// sheets are skipped.
					if (sheetIndex == null || sheetIndex == -1) {
						continue;
					}
					defineName(rn.getNameName(), rn.getRefersToFormula(), sheetIndex);
				}
			}
		} else {
			this.dataBook = dataBook;
			this.templateBook = tplBook;
			this.template = template;
			this.workbookMapping = wbMapping;

			matchAllSheets();
		}

		// Runs after all sheets are tagged so that the attributes written by writeAttributes for
		// every sheet are in place before comparison.
		validateReportAttributes();
		// Debug dump of the tagged workbook, enabled only by the system property DUMP_TAGGED and
		// only on Windows; any write failure is swallowed.
		if ("true".equals(System.getProperty("DUMP_TAGGED"))) {
			try {
				if (SystemUtils.IS_OS_WINDOWS) {
					FileOutputStream os = new FileOutputStream("d:/tmp/tagged.xlsx");
					dataBook.write(os);
					os.close();
					System.out.println("D:/tmp/tagging.xlsx writed");
				}
			} catch (Throwable ex) {
				// 仅用于调试输出，忽略错误
			}
		}
	}

	/**
	 * 验证报告配置相关属性
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void validateReportAttributes() {
		try {
			// No config.ini means no keys to compare, so validation is silently skipped.
			IniReader ini = loadConfig();
			if (ini == null) {
				return;
			}
			
			// Each key in section "param-attr-cmp" names a value held both as a report parameter
			// and as an attribute read from the Excel file.
			List<String> keys = (List<String>) (List) ini.getKeys("param-attr-cmp");
			for (String paramKey : keys) {
				Object param = reportSetting.getParameter(paramKey);
				Object excelValue = reportSetting.getAttribute(paramKey);
				// Skips pairs that are the same object or equal in either direction, including
				// both null.
				if (param != excelValue &&
					(param == null || !param.equals(excelValue)) &&
					(excelValue == null || !excelValue.equals(param))) {
					
					// Values that differ as objects but parse to Decimals that compareTo as equal
					// are accepted as matching.
					Decimal p1 = Decimal.parse(param);
					Decimal p2 = Decimal.parse(excelValue);
					if (p1 != null && p2 != null && p1.compareTo(p2) == 0) {
						continue;
					}
					// The display name in the message comes from the ini value for the key and
					// falls back to the key itself.
					String propName = ini.getValue("param-attr-cmp", paramKey);
					if (StringUtils.isEmpty(propName)) {
						propName = paramKey;
					}
					addError2("报告属性“" + propName + "”不一致：" + 
							(param != null ? param.toString() : "NULL") + " , Excel文件：" + 
							(excelValue != null ? excelValue.toString() : "NULL"));
				}
			}
		} catch (Throwable e) {
			// Any failure, including a missing reportSetting, is only logged and does not stop
			// tagging.
			log.error("validate report attributes", e);
		}
	}

	
	/**
	 * Built lazily from the current mappedGrid and sheetGrid; set back to null before each sheet
	 * instance so it is rebuilt for the new grids.
	 */
	private SheetTagger resolver;

	SheetTagger getResolver() {
		if (this.resolver == null) {
			this.resolver = new SheetTagger(mappedGrid, sheetGrid);
		}
		return this.resolver;
	}
	/**
	 * 开始匹配
	 */
	private void matchAllSheets() {
		// Template names must be loaded before findSheetMapping, collectMapInfos and getCellNames
		// run, since all of them read namesByName.
		loadNames(this.templateBook);
		
		if (reportSetting != null) {
			nameBuffer.setReplacements(reportSetting.getAliasLabels());
		}
		
		//如果是接口调用，判断是否有封面
		boolean clientApi = reportSetting != null && reportSetting.isClientApiCall();
		// For API callers a cover-sheet mismatch aborts the whole run before any sheet is tagged.
		if (clientApi) {
			// 判断是否有 “封面”
			if (!checkCoverSheets(this.templateBook, this.dataBook)) {
				return;
			}
		}
		
		int sheetCount =  templateBook.getNumberOfSheets();
		//遍历模板工作表
		for (int i = 0; i < sheetCount; i++) {
			this.resolver = null;
			Sheet templateSheet = templateBook.getSheetAt(i);
			// Hidden and very hidden template sheets are never tagged.
			if (templateBook.isSheetHidden(i) || templateBook.isSheetVeryHidden(i)) {
				continue;
			}
			String sheetName = templateSheet.getSheetName();

			if (log.isDebugEnabled()) {
				log.debug("进度..." + i + "/" + sheetCount + " " + sheetName);
			}
			SheetMapping sm = findSheetMapping(sheetName);
			if (sm != null) {
				List<Sheet> dataSheets = findSheets(this.dataBook, sm, sheetName);
				// In API mode a missing data sheet is tolerated when the template sheet name
				// carries an optional marker, the mapping has a concept or is marked optional;
				// otherwise an error is recorded.
				if (clientApi && (dataSheets == null || dataSheets.isEmpty())) {
					//检测是已经定义的可选工作表（含"（如有）"）
					if (sheetName.contains("（如有）") || sheetName.contains("（或有）")) {
						continue;
					}
					if (!StringUtils.isEmpty(sm.getConcept()) || sm.isOptionalSheet()) {
						continue;
					}
					
					addError2("工作表“" + sheetName + "”未找到");		
					if (this.getCheckResult().isError()) {
						continue;
					}
				}
				// Fallback when no sheet matched by name: a template and data workbook that each
				// hold exactly one sheet are paired by position.
				if (dataSheets == null || dataSheets.size() <= 0) {
					if (sheetCount == 1 && this.dataBook.getNumberOfSheets() == sheetCount) {
						this.resolver = null;
						matchSheet(this.dataBook.getSheetAt(0), templateSheet, sm, 0);
					}
				} else {
					// Each matching data sheet is a separate instance; its index j becomes the
					// "_j" suffix on names for j greater than 0, so instance 0 keeps the bare
					// template name.
					for (int j = 0; j < dataSheets.size(); j++) {
						this.resolver = null;
						matchSheet(dataSheets.get(j), templateSheet, sm, j);
					}
				}
			}
		}
	}

	private boolean checkCoverSheets(Workbook tplBook, Workbook book) {
		// Uses the instance workbooks rather than the parameters; the template cover must be named
		// exactly "封面", while the first data sheet whose name contains it is taken.
		Sheet tsCover = templateBook.getSheet("封面");
		if (tsCover == null) {
			return true;
		}
		
		Sheet coverSheet = null;
		Sheet dtSheet;
		//遍历工作表
		int sheetCount = this.dataBook.getNumberOfSheets();
		for (int i = 0; i < sheetCount; i++) {
			dtSheet = this.dataBook.getSheetAt(i);
			if (dtSheet == null) {
				continue;
			}
			if (dtSheet.getSheetName().contains("封面")) {
				coverSheet = dtSheet;
				break;
			}
		}
		if (coverSheet == null) {
			addError2("Excel文件中“封面”工作表未找到");
			return false;
		}
		
		CoverInfo tplCoverInfo = new CoverInfo().loadSheet(tsCover);
		CoverInfo coverInfo = new CoverInfo().loadSheet(coverSheet);
		//比较封面
		if (!StringUtils.isEmpty(tplCoverInfo.getVersionNo())) {
			if (!StringUtils.equals(tplCoverInfo.getVersionNo(), coverInfo.getVersionNo())) {
				addError2("封面“版本号”不匹配，模板：" + tplCoverInfo.getVersionNo() + " Excel文件： " + coverInfo.getVersionNo());
				return false;
			}
		}
		if (!StringUtils.isEmpty(tplCoverInfo.getReportType())) {
			if (!StringUtils.equals(tplCoverInfo.getReportType(), coverInfo.getReportType())) {
				addError2("封面“报告类型”不匹配，模板：" + tplCoverInfo.getReportType() + " Excel文件： " + coverInfo.getReportType());
				return false;
			}			
		}
		return true;
	}
	
	/**
	 * 记录错误。
	 * 
	 * @param message
	 */
	void addError2(String message) {
		// Errors recorded here use catalog "EXCEL" and level Error, and accumulate on the shared
		// CheckResult.
		XbrlError error = new XbrlError();
		error.setCatalog("EXCEL");
		error.setDescription(message);
		error.setLevel(MsgLevel.Error);
		getCheckResult().addError(error);
	}
	
	/**
	 * 查找Excel工作表。
	 * 
	 * @param dataBook
	 * @param sheetMapping
	 * @param sheetName
	 * @return
	 */
	private List<Sheet> findSheets(Workbook dataBook, SheetMapping sheetMapping, String sheetName) {
		// Lookup order: exact name, then one of a fixed set of alternate titles for the same
		// statement, then every visible sheet matching the mapping's prefix and suffix, without
		// duplicates.
		List<Sheet> sheets = new ArrayList<Sheet>();
		// 判断是否为“可选”工作表。
		boolean optional = sheetName.contains("（如有）") || sheetName.contains("（或有）");

		Sheet sheet = dataBook.getSheet(sheetName);
		if (sheet == null && "合并所有者权益变动表".equals(sheetName)) {
			sheet = this.dataBook.getSheet("合并股东权益变动表");
		} else if (sheet == null && "母公司所有者权益变动表".equals(sheetName)) {
			sheet = this.dataBook.getSheet("母公司股东权益变动表");
		} else if (sheet == null && "所有者权益变动表".equals(sheetName)) {
			sheet = this.dataBook.getSheet("股东权益变动表");
		} else if (sheet == null && "分级基金基金份额变动情况".equals(sheetName)) {
			sheet = this.dataBook.getSheet("分级基金基金份额变动");
		} else if (sheet == null && "分级基金基金份额变动".equals(sheetName)) {
			sheet = this.dataBook.getSheet("分级基金基金份额变动情况");
		}
		
		if (sheet != null) {
			sheets.add(sheet);
		}
		String prefix = StringUtils.defaultString(sheetMapping.getPrefix());
		String suffix = StringUtils.defaultString(sheetMapping.getSuffix());
		
		// An empty prefix or suffix matches every name on that side, so a mapping with only a
		// suffix collects every visible sheet ending with it.
		if (!StringUtils.isEmpty(prefix) || !StringUtils.isEmpty(suffix)) {
			// 按前缀或者后缀查找。
			int count = dataBook.getNumberOfSheets();
			for (int i = 0; i < count; i++) {
				Sheet sheet2 = dataBook.getSheetAt(i);
				if (dataBook.isSheetHidden(i) || dataBook.isSheetVeryHidden(i)) {
					continue;
				}
				String name2 = sheet2.getSheetName();
				if (name2.startsWith(prefix) && name2.endsWith(suffix)) {
					if (sheet2 != null && !sheets.contains(sheet2)) {
						sheets.add(sheet2);
					}
				}
			}
		}
		// For an optional title such as "X（如有）" the list built above is discarded and replaced by
		// a search for "X"; the recursion ends because the stripped name no longer holds a marker.
		if (optional) {
			sheetName = StringUtils.replace(sheetName, "（如有）", "");
			sheetName = StringUtils.replace(sheetName, "（或有）", "");
			sheets = findSheets(dataBook, sheetMapping, sheetName);
		}
		
		return sheets;
	}
	
	public Boolean isRelocate() {
		return relocate;
	}

	boolean isClientApiCall2() {
		if ((getReportSetting() != null && getReportSetting().isClientApiCall())) {
			return true;
		}
		
		return false;
	}

	/**
	 * 设置是否重新映射模板。
	 * 
	 * @param value
	 */
	public void setRelocate(Boolean value) {
		this.relocate = value;
	}

	// 默认是否自动判断需要重新映射模板
	private Boolean defaultRelocate;

	public void setDefaultRelocate(Boolean value) {
		this.defaultRelocate = value;
	}
	// log
	private static final Logger log = LoggerFactory.getLogger(SmartTagging.class);

	/**
	 * 	判断是否需要重新映射。
	 */
	private boolean needsRelocate(SheetMapping sm) {
		// Null means decide automatically: true as soon as any top-level map item is a Tuple or a
		// Loop (AxisTuple alone does not count), otherwise false.
		Boolean localRelocate = isRelocate();
		if (localRelocate == null) {
			// 是否含有元组或者循环。
			if (sm.getMapItems() != null) {
				for (IMapInfo mi : sm.getMapItems()) {
					if (mi.getMapType() == MapType.Tuple || mi.getMapType() == MapType.Loop) {
						return true;
					}
				}
			}
			return false;
		}
		return localRelocate.booleanValue();
	}
	/**
	 * 通过Excel工作表名称查找匹配的模板工作表。
	 * 
	 * @param sheetName
	 * @return
	 */
	private SheetMapping findSheetMapping(String sheetName) {
		// Primary lookup is by exact sheet name in the workbook mapping.
		SheetMapping sm = this.workbookMapping.getSheetMapping(sheetName);
		// 如果命名不同，可以通过工作表中的元素名称进行匹配。
		if (sm == null) {
			// Fallback for renamed sheets: a template name whose formula begins with "Sheet!"
			// identifies the sheet; formulas that quote the sheet name start with an apostrophe
			// and do not match this prefix.
			String s = sheetName + "!"; // 根据工作表的名称。
			// 此处查找模板中的域名称。
			for (Name nm: namesByName.values()) {
				if (nm.getRefersToFormula().startsWith(s)) {
					// The break only leaves the inner loop, so when several names qualify the
					// mapping found for the last one in iteration order wins.
					for (SheetMapping m1: this.workbookMapping.getSheetMappings()) {
						if (m1.getMapInfo(nm.getNameName()) != null) {
							sm = m1;
							break;
						}
					}
				}
			}
		}
		return sm;
	}
	
	/**
	 * 对Excel工作表进行标注处理。
	 * 
	 * @param dataSheet
	 * @param templateSheet
	 * @param sm
	 * @param sheetInstance
	 */
	private void matchSheet(Sheet dataSheet, Sheet templateSheet, SheetMapping sm, int sheetInstance) {
		String sheetName = templateSheet.getSheetName();
		if (this.workbookMapping == null)
			return;
		if (sm == null || sm.getMapItems() == null || sm.getMapItems().size() == 0)
			return;

		// 是否需要重新映射
		this.relocate = null;
		// With defaultRelocate true, rp is false and every sheet is fully matched; with false or
		// null, names are copied unless the mapping holds a Tuple or Loop.
		boolean rp = defaultRelocate != null ? !defaultRelocate && !needsRelocate(sm) : !needsRelocate(sm);
		if (rp) {
			// 不需要重新映射时，直接复制模板中的名称
			String insSheetName = dataSheet.getSheetName();
			int sheetIndex = this.dataBook.getSheetIndex(dataSheet);
					
 			int nameCount =  this.templateBook.getNumberOfNames();
			for (int i = 0; i < nameCount; i++) {
				Name rn =  this.templateBook.getNameAt(i);
				try {
					if (!rn.getRefersToFormula().endsWith("#REF!") && sheetName.equals(rn.getSheetName())
							&& rn.getNameName().startsWith("_GBC")) {
						// These names are created directly rather than through defineName, so they
						// are not recorded in definedNames.
						Name name = this.dataBook.createName();
						name.setSheetIndex(sheetIndex);
						name.setNameName(rn.getNameName());
						String refersToFormula  = rn.getRefersToFormula().replace(sheetName, insSheetName);
						name.setRefersToFormula(refersToFormula);
					}
				} catch (Exception e) {
					log.error(e.getMessage());
				}
			}
			return;
		}
		matchTemplateSheet(dataSheet, templateSheet, sm, sheetInstance);
	}

	/**
	 * 获取模板名称范围对象。
	 * 
	 * @param key
	 * @return
	 */
	private Range getRange(String key) {
		// Returns null for unknown names and for names whose reference was deleted; an unparsable
		// formula throws from AreaReference, which is why callers wrap this call in try blocks.
		Name name = namesByName.get(key);
		if (name != null) {
			String rf = name.getRefersToFormula();
			if (rf.endsWith("#REF!")) {
				return null;
			}
			AreaReference ar = new AreaReference(rf, SpreadsheetVersion.EXCEL97);
			return new AreaRange(this.templateBook, ar);
		}
		return null;
	}
	
	private Name getDefinedName(String key) {	
		return namesByName.get(key);
	}

	/**
	 * 规范化单元格文本：去除占位文字和“（如有）”、“（选填）”标记。
	 */
	private String normalizeText(String text) {
		// Placeholder texts, including an empty string, become "" so they never act as labels.
		if (!StringUtils.isEmpty(text) && !"（空）".equals(text) && !"空".equals(text)
				&& !"单击此处输入文字。".equals(text)) {
			// Markers are only stripped from texts of at least six characters, and only the first
			// marker kind found is removed; for example "资产（如有）" has six characters and becomes
			// "资产".
			if (text.length() >= 6) {
				if (text.contains("（如有）")) {
					text = StringUtils.replace(text, "（如有）", "");
				} else if (text.contains("（选填）")) {
					text = StringUtils.replace(text, "（选填）", "");
				}
			}
			return text;
		}
		return "";
	}

	private void buildMappedGrid(Sheet sheet, SheetMapping sm) {
		// Grid width is the largest getLastCellNum over all rows, which is one past the last used
		// column index, with a floor of 1.
		int lastRow = sheet.getLastRowNum();
		short maxCol = 1;
		for (int i = 0; i <= lastRow; i++) {
			Row row = sheet.getRow(i);
			if (row != null) {
				short lastColNum = row.getLastCellNum();
				if (lastColNum > maxCol) {
					maxCol = lastColNum;
				}
			}
		}
		
		// The block is registered before getCellNames runs below, so that call reuses it and
		// widens it with the name areas.
		SheetBlock block = new SheetBlock(sheet, maxCol);
		this.sheetBlocks.put(sheet, block);
		mappedGrid = new SheetMatrix(lastRow + 1, maxCol, sheet, sm);
		mappedGrid.sheetName = sheet.getSheetName();
		for (int i = 0; i <= lastRow; i++) {
			MapInfoSlots mr = new MapInfoSlots(maxCol);
			mappedGrid.rows[i] = mr;
			Row row = sheet.getRow(i);
			if (row == null) {
				continue;
			}
			
			short lastCol = row.getLastCellNum();
			short firstCol = row.getFirstCellNum();
			if (firstCol == -1) {
				continue;
			}

			for (int j = firstCol; j <  lastCol; j++) {
		    	// CREATE_NULL_AS_BLANK makes POI create a blank cell for each gap, so template
		    	// rows gain blank cells while being scanned.
		    	Cell cell = row.getCell(j, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
		    	if (cell == null) {
		    		continue;
				}
		    	
		    	String text = normalizeText(((BaseRange) RangeUtils.create(cell)).getText(formatter, noopEvaluator));
		    	if (text != null)  {
		    		text = text.trim();
		    		// Formula results are blanked so that computed values in the template never
		    		// act as headers.
		    		if (cell.getCellTypeEnum() == CellType.FORMULA) {
		    			text = "";
					}
				}

		    	MappedCell memoryCell = null;
		    	
		    	// Every template name covering the cell that the sheet mapping knows is attached,
		    	// so one cell can carry several map infos.
		    	String[] aliases = getCellNames(cell);
		    	if (aliases != null && aliases.length != 0) {
		    		for (String n : aliases) {
		    			IMapInfo mi = sm.getMapInfo(n);
		    			if (mi != null) {
		    				if (memoryCell == null) {
								memoryCell = new MappedCell();
								memoryCell.addMapInfo(mi);
							} else {
								memoryCell.addMapInfo(mi);
							}
						}
					}
				}
		    	
		    	boolean labelEmpty = StringUtils.isEmpty(text);
		    	int borderFlag = MappedCell.computeBorderMask(cell);
		    	
		    	// A grid slot is kept only when the cell carries a map info, a label or any
		    	// border; other cells stay null.
		    	if (memoryCell != null || !labelEmpty || borderFlag != 0) {
		    		if (memoryCell == null) {
						memoryCell = new MappedCell();
					}
		    		memoryCell.setBorder(borderFlag);
		    		memoryCell.row = i;
		    		memoryCell.column = j;
		    		memoryCell.label = labelEmpty ? null : this.nameBuffer.normalizeHeader(text);
		    		// A cell that is itself a mapped item keeps its text only as fallbackLabel, so
		    		// it is not treated as a header by the left and upward scans.
		    		if (memoryCell.label != null && memoryCell.isMapItem()) {
						memoryCell.fallbackLabel = memoryCell.label;
						memoryCell.label = null;
					}
		    		memoryCell.applyCell(cell, mappedGrid);
		    		mr.cells[j] = memoryCell;
				}
			}
		}
		//合并单元格...
		applyMergedRegions(sheet, mappedGrid);
		// Trailing rows past the named area are trimmed: scanning upward from the last row to just
		// below block.maxRow, the first row with a flag sets the cut at the next row; for example
		// lastRow 50, maxRow 30 and row 45 flagged call trimRows(46), and no flagged row means no
		// trim.
		if (block.maxRow > 0 && block.maxRow < lastRow) {
			for (int i = lastRow; i > block.maxRow; i--) {
				MapInfoSlots r = mappedGrid.rows[i];
				if (r.hasFlag()) {
					if (i < lastRow) {
						mappedGrid.trimRows(i + 1);
					}
					break;
				}
			}		
		}
		// Row bands are set up only after merging and trimming, so they see the final grid.
		mappedGrid.initRowBands();
	}
	
	public FinancialNameTable getNameBuffer() {
		return nameBuffer;
	}

	private void applyMergedRegions(Sheet sheet, SheetMatrix grid) {
		// Regions are read from the grid's own merged-region list by the same index as the sheet
		// count; mergeIndex is 1-based so rangeIndex 0 means not merged.
		int mergeCount = sheet.getNumMergedRegions();
		for (int i = 0; i < mergeCount; i++) {
			int mergeIndex = i + 1;
			CellRangeAddress cr = grid.getMergedRegions().get(i);
			MappedCell topLeft;
			
			try {
				int rn = cr.getFirstRow();
				if (rn >= grid.rows.length) {
					continue;
				}
				// Regions beyond the grid or whose top-left slot is empty (no label, map info or
				// border) are skipped.
				topLeft = grid.rows[rn].cells[cr.getFirstColumn()];
				if (topLeft == null) {
					continue;
				}
			} catch (Throwable ex) {
				continue;
			}
			Row rw1 = sheet.getRow(cr.getFirstRow());
			Cell cell1 = rw1.getCell(cr.getFirstColumn());
			Row rw2 = sheet.getRow(cr.getLastRow());
			Cell cell2 = rw2.getCell(cr.getLastColumn());
			// 7：左，8：上，9：下，10：右
			boolean hasLeft = ExcelUtils.hasBorder(cell1, ExcelUtils.xlEdgeLeft);
			// Left and top come from the top-left cell, right from the bottom-right cell, and
			// bottom from either bottom corner.
			boolean hasRight = ExcelUtils.hasBorder(cell2, ExcelUtils.xlEdgeRight);
			boolean hasTop = ExcelUtils.hasBorder(cell1, ExcelUtils.xlEdgeTop);
			Row tw2 = sheet.getRow(cr.getLastRow());
			Cell tcell2 = tw2.getCell(cr.getFirstColumn());
			boolean hasBottom = ExcelUtils.hasBorder(cell2, ExcelUtils.xlEdgeBottom) || ExcelUtils.hasBorder(tcell2, ExcelUtils.xlEdgeBottom);
			// sideBorder marks a region bordered on both sides; the left and upward scans in a
			// table region only accept such cells.
			topLeft.sideBorder = hasLeft && hasRight;
			topLeft.setLeftBorder(hasLeft);
			topLeft.setTopBorder(hasTop);
			topLeft.setRightBorder(hasRight);
			topLeft.setBottomBorder(hasBottom);
			
			// Every slot in the region gets the top-left label, fallback label and borders, so a
			// header merged over several cells is found from any of its columns.
			for (int x = cr.getFirstRow(); x <= cr.getLastRow(); x++) {
				MapInfoSlots r = grid.rows[x];
				for (int y = cr.getFirstColumn(); y <= cr.getLastColumn(); y++) {
					MappedCell regionCell = y < r.cells.length ? r.cells[y] : null;
					if (regionCell == topLeft) {
						regionCell.rangeIndex = mergeIndex;
					} else if (regionCell == null) {
						regionCell = new MappedCell();
						regionCell.row = x;
						regionCell.column = y;				
						regionCell.label = topLeft.label;
						regionCell.fallbackLabel = topLeft.fallbackLabel;
						regionCell.setBorder(topLeft.getBorder());
						regionCell.sideBorder = topLeft.sideBorder;
						regionCell.rangeIndex = mergeIndex;
						if (y < r.cells.length) {
							r.cells[y] = regionCell;
						} else {
							// A column beyond the row array is appended to the end of the cell
							// array.
							r.cells = ArrayUtil.append(r.cells, regionCell);
						}
					} else {
						regionCell.fallbackLabel = topLeft.fallbackLabel;
						regionCell.label = topLeft.label;
						regionCell.sideBorder = topLeft.sideBorder;
						regionCell.setBorder(topLeft.getBorder());
						regionCell.rangeIndex = mergeIndex;
					}
				}
			}
		}
	}
	
	/**
	 * 计算合并单元格的边框。
	 * 
	 * @param sheet
	 * @param grid
	 */
	private void applyMergedRegionsGrid(Sheet sheet, SheetGrid grid) {
		// Same spreading as applyMergedRegions, applied to the data grid with TaggedCell text.
		int mergeCount = sheet.getNumMergedRegions();
		for (int i = 0; i < mergeCount; i++) {
			int mergeIndex = i + 1;
			CellRangeAddress cr = sheet.getMergedRegion(i);
			// A region starting beyond the grid, or on a missing row, ends the loop for all
			// remaining regions rather than just this one.
			if (grid.rows.length <= cr.getFirstRow()) {
				return;
			}
			CellRow rw = grid.rows[cr.getFirstRow()];
			if (rw == null) {
				return;
			}
			TaggedCell topLeft = rw.getCell(cr.getFirstColumn());
			if (topLeft == null) {
				continue;
			}
			Cell cell1 = sheet.getRow(cr.getFirstRow()).getCell(cr.getFirstColumn());
			Cell cell2 = sheet.getRow(cr.getLastRow()).getCell(cr.getLastColumn());
			boolean hasLeft = ExcelUtils.hasBorder(cell1, ExcelUtils.xlEdgeLeft);
			boolean hasRight = ExcelUtils.hasBorder(cell2, ExcelUtils.xlEdgeRight);
			boolean hasTop = ExcelUtils.hasBorder(cell2, ExcelUtils.xlEdgeTop);
			boolean hasBottom = ExcelUtils.hasBorder(cell2, ExcelUtils.xlEdgeBottom);
			topLeft.bothBorders = hasLeft && hasRight;
			topLeft.setLeftBorder(hasLeft);
			topLeft.setTopBorder(hasTop);
			topLeft.setRightBorder(hasRight);
			topLeft.setBottomBorder(hasBottom);
			
			for (int x = cr.getFirstRow(); x <= cr.getLastRow(); x++) {
				if (x >= grid.rows.length) {
					continue;
				}
				CellRow r = grid.rows[x];
				int cnt =  r.cells.length;
				for (int y = cr.getFirstColumn(); y <= cr.getLastColumn(); y++) {
					// Columns past the row's cell array are skipped instead of appended.
					if (y >= cnt) {
						continue;
					}
					TaggedCell regionCell = r.getCell(y);
					if (regionCell == topLeft) {
						regionCell.mergeIndex = mergeIndex;
					} else if (regionCell == null) {
						regionCell = new TaggedCell();
						regionCell.row = x;
						regionCell.col = y;				
						regionCell.text = topLeft.text;
						regionCell.mergeIndex = mergeIndex;
						regionCell.bothBorders = topLeft.bothBorders;
						regionCell.setBorder(topLeft.getBorder());
						r.setCell(y, regionCell);
					} else {						
						regionCell.text = topLeft.text;
						regionCell.mergeIndex = mergeIndex;
						regionCell.bothBorders = topLeft.bothBorders;
						regionCell.setBorder(topLeft.getBorder());
					}
				}
			}
		}
	}
	
	/** 不计算公式，直接使用缓存结果的计算器 */
	private static final FormulaEvaluator noopEvaluator = new FormulaEvaluator() {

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

	/**
	 * Shared by both grid builders so template and data texts are formatted alike.
	 */
	DataFormatter formatter = new DataFormatter();
	
	/** 
	 * 建立Excel数据工作表的格子
	 * 
	 * @param sheet
	 */
	private void buildSheetGrid(Sheet sheet) {
		// Mirrors buildMappedGrid for the data sheet, but formula cells keep their cached text
		// because data values may be formulas.
		int lastRow = sheet.getLastRowNum();
		short maxCol = 1;
		for (int i = 0; i <= lastRow; i++) {
			Row row = sheet.getRow(i);
			if (row != null) {
				short lastColNum = row.getLastCellNum();
				if (lastColNum > maxCol) {
					maxCol = lastColNum;
				}
			}
		}
		sheetGrid = new SheetGrid(lastRow + 1, maxCol, sheet);
		sheetGrid.name = sheet.getSheetName();
		
		for (int i = 0; i <= lastRow; i++) {
			CellRow rr = new CellRow(maxCol);
			this.sheetGrid.rows[i] = rr;
			Row row = sheet.getRow(i);
			if (row == null) {
				continue;
			}
			
			short lastColNum = row.getLastCellNum();
			short firstCellNum = row.getFirstCellNum();
			if (firstCellNum == -1) {
				continue;
			}

			for (int j = firstCellNum; j <  lastColNum; j++) {
		    	Cell cell = row.getCell(j, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
		    	if (cell == null) {
		    		continue;
				}
		    	String text = normalizeText(((BaseRange) RangeUtils.create(cell)).getText(formatter, noopEvaluator));
		    	if (text != null) {
		    		text = text.trim();
				}
		    	int borderFlag = MappedCell.computeBorderMask(cell);
		    	// Data cells are kept when they have text or a border; no names are looked up on
		    	// the data side.
		    	if (!StringUtils.isEmpty(text) || borderFlag != 0) {
		    		TaggedCell tc = new TaggedCell();
		    		tc.setBorder(borderFlag);
		    		tc.row = i;
		    		tc.col = j;
		    		tc.text = this.nameBuffer.normalizeHeader(text);
		    		tc.bindCell(cell);
		    		rr.setCell(j, tc);
				}
			}
		}
		
		//合并单元格...
		applyMergedRegionsGrid(sheet, sheetGrid);
		// Must run after buildMappedGrid since it writes into mappedGrid; from here on
		// mappedGrid.sheetName holds the data sheet name, which is the name shown in verifyMatches
		// messages.
		mappedGrid.sheetName = sheet.getSheetName();
		mappedGrid.initColBands(sheetGrid);
		
	}
	
	/**
	 * Keeps only mapped items whose defined name exists in the template and lies on this sheet, in
	 * mapping order; loops found here are appended to the loops list, which the caller must reset
	 * first.
	 */
	private List<IMapInfo> collectMapInfos(SheetMapping section, String sheetName) {
		List<IMapInfo> result = new ArrayList<IMapInfo>();
		for (IMapInfo ii : section.getMapItems()) {
			Name name = getDefinedName(ii.getName());
			if (name != null) {
				try {
					if (StringUtils.equals(name.getSheetName(), sheetName)) {
						MapLoop loop = null;
						if (ii instanceof MapLoop) {
							loop = (MapLoop) ii;
							loops.add((MapLoop) ii);
						}
						section.getMapTuples(ii, loops);
						result.add(ii);
						
						// Column-expanding loops also bring in all descendants so their cells take
						// part in the item passes.
						if (loop != null && loop.getExpandDirection() == ExpandDirection.Column) {
							addChildren(ii, result);
						}
					}
				} catch (Throwable ex) {
					// 忽略无法解析的名称
				}
			}
		}
	
		return result;
	}
	
	/**
	 * 获取模板中mapInfo相关的名称
	 * 
	 * @param mi 模板中mapInfo
	 * @param mapInfos 返回名称映射
	 */
	private void addChildren(IMapInfo mi, Set<IMapInfo> mapInfos) {
		// Depth-first walk adding every descendant once; recursion continues into children already
		// present, so a shared subtree is still walked again.
		if (mi.getChildren() != null) {
			for (IMapInfo ii : mi.getChildren()) {
				if (!mapInfos.contains(ii)) {
					mapInfos.add(ii);
				}
				if (ii.getChildren() != null) {
					addChildren(ii, mapInfos);
				}
			}
		}
	}
	
	/**
	 * 获取模板中mapInfo相关的名称
	 * 
	 * @param mi 模板中mapInfo
	 * @param mapInfos 返回名称映射
	 */
	private void addChildren(IMapInfo mi, List<IMapInfo> mapInfos) {
		// List version of the same walk, used to keep mapping order; contains is linear, so large
		// trees cost quadratic time.
		if (mi.getChildren() != null) {
			for (IMapInfo ii : mi.getChildren()) {
				if (!mapInfos.contains(ii)) {
					mapInfos.add(ii);
				}
				if (ii.getChildren() != null) {
					addChildren(ii, mapInfos);
				}
			}
		}
	}	
	/**
	 * 对模板工作表和Excel工作表进行比较。
	 * 
	 * @param dataSheet
	 * @param tplSheet
	 * @param sm
	 * @param sheetInstance
	 */
	@SuppressWarnings("unchecked")
	private void matchTemplateSheet(Sheet dataSheet, Sheet tplSheet, 
			SheetMapping sm, int sheetInstance) {
		// Runs the full match for one data sheet. The order matters: both grids are built before
		// groups, and every slot is computed before names are written.
		String sheetName = tplSheet.getSheetName();
		int sheetIndex = dataBook.getSheetIndex(dataSheet);
		Range tplRange;
		// Sheets whose name contains the equity-change statement fragment use header matching on
		// the template grid.
		boolean keepHeader = sheetName.contains("权益变动表"); //是否保留标题
		this.loops = new ArrayList<MapLoop>();
		List<IMapInfo> mapInfos = collectMapInfos(sm, sheetName);
		buildMappedGrid(tplSheet, sm);
		// Must follow buildMappedGrid, because it finishes by writing column bands into
		// mappedGrid.
		buildSheetGrid(dataSheet);
		
		//选择词语匹配，或者字符串匹配
		mappedGrid.setHeaderMatch(keepHeader);
		prepareGroups(mapInfos);
		
		mappedGrid.load(this.sheetGrid, this);

		// A regular single-row tuple template is named by the shortcut matcher; that path skips
		// verifyMatches and writeAttributes.
		if (this.regularMatcher.tryRegularTemplate(tplSheet, dataSheet, mapInfos)) {
			mappedGrid = null;
			sheetGrid = null;
			return;
		}
		
		this.hasLoops = this.loops.size() > 0;
		// 遍历模板内容，找到映射关联的域。
		for (IMapInfo mi : mapInfos) {
			try {
				tplRange = getRange(mi.getName());
				if (tplRange == null) {
					continue;
				}
			} catch (Throwable ex) {
				System.err.println(ex.getMessage());			
				continue;			
			}

			switch (mi.getMapType()) {
			case Tuple:
			case Loop:
			case AxisTuple:
				continue;
			default:
				matchItem(dataSheet, tplSheet, tplRange, mi, sm);
				// Multiple-valued items get a second, header-based search when the first pass left
				// no single slot.
				if (mi instanceof MapItemType && ((MapItemType) mi).getMapType() == MapType.Multiple) {
					matchCellsByHeader(dataSheet, tplSheet, tplRange, mi, sm);
				}
			}
		}
		
		// Each collected loop is matched as a tuple, filling the row or column owners used by
		// matchLoopRows.
		for (MapLoop ml : loops) {
			Range tr;
			try {
				tr = getRange(ml.getName());
				if (tr == null) {
					continue;
				}
			} catch (Throwable ex) {
				System.err.println(ex.getMessage());
				continue;
			}
			matchTuple(dataSheet, tplSheet, tr, ml, sm);
		}
		
		// 按配置的元素名称直接使用模板位置
		List<String> keys = null;
		// The "getNameByIni" parameter lists concepts that are named at exactly their template
		// coordinates on the data sheet, without searching.
		if (this.reportSetting != null && this.reportSetting.getParameter("getNameByIni") != null) {
			keys = (List<String>) this.reportSetting.getParameter("getNameByIni");
		}
		// Only the first sheet instance gets these fixed-position names.
		if (sheetInstance == 0) {
			for (IMapInfo mi : mapInfos) {
				MapItem item = null;
				if (mi instanceof MapItem) {
					item = (MapItem)mi;
				}
				
				if (item != null && keys != null && keys.contains(item.getConcept())) {
					try {
						tplRange = getRange(mi.getName());
						if (tplRange == null) {
							continue;
						}
					} catch (Throwable ex) {
						System.err.println(ex.getMessage());
						continue;
					}
					switch (mi.getMapType()) {
						case Tuple:
						case Loop:
						case AxisTuple:
							continue;
						default:
							if (tplRange.getRowIndex() < mappedGrid.rows.length) {
								MapInfoSlots rw = mappedGrid.rows[tplRange.getRowIndex()];
								if (tplRange.getColumnIndex() < rw.cells.length ) {
									MappedCell mc = rw.cells[tplRange.getColumnIndex()];
									if (mc == null) {
										log.info("Should not occur, cell not found!");
										continue;
									}
									String cellAlias = getDefinedName(mi.getName()).getNameName();
									String nf = null;
									// Keeps the template range's size; for example a template
									// range at C5 spanning two columns and three rows on data
									// sheet "A'B" gives "'A''B'!$C$5:$D$7".
									if (tplRange.getColumnCount() > 1  || tplRange.getRowCount() > 1) {
										formulaBuilder.setLength(0);
										nf = formulaBuilder.append("'").append(dataSheet.getSheetName().replace("'", "''")).append("'!$").append(CellReference.convertNumToColString(tplRange.getColumnIndex()))
											.append("$").append(tplRange.getRowIndex() + 1).append(":").append(CellReference.convertNumToColString(tplRange.getColumnIndex() + tplRange.getColumnCount() - 1)).append("$")
											.append(tplRange.getRowIndex() + tplRange.getRowCount()).toString();
									} else {
										formulaBuilder.setLength(0);
										nf = formulaBuilder.append("'").append(dataSheet.getSheetName().replace("'", "''")).append("'!$").append(CellReference.convertNumToColString(tplRange.getColumnIndex()))
											.append("$").append(tplRange.getRowIndex() + 1).toString();
									}
									defineName(cellAlias, nf, sheetIndex);
								}
							}
							continue;
					}
				}
			}
		}
		
		mappedGrid.placeholder();

		// Final pass writes names: tuple-like entries through matchLoopRows; a plain item is named
		// only when exactly one slot remains, which replaces any fixed-position name defined above
		// for the same name.
		for (IMapInfo mi : mapInfos) {
			Range mapRange = null;
			try {
				mapRange = getRange(mi.getName());
				if (mapRange == null) {
					continue;
				}
			} catch (Throwable ex) {
				System.err.println(ex.getMessage());
				continue;
			}

			switch (mi.getMapType()) {
			case Tuple:
				MapTuple mt = (MapTuple) mi;
				if (mt.getTupleType() == TupleType.NestedLevel1) {
					matchLoopRows(dataSheet, tplSheet, mapRange, mi, sm, -1, sheetInstance);
				} else {
					matchLoopRows(dataSheet, tplSheet, mapRange, mi, sm, -1, sheetInstance);
				}
				break;
			case Loop:
			case AxisTuple:
				matchLoopRows(dataSheet, tplSheet, mapRange, mi, sm, -1, sheetInstance);
				break;
			default: {
				if (mapRange.getRowIndex() < mappedGrid.rows.length) {
					MapInfoSlots rw = mappedGrid.rows[mapRange.getRowIndex()];
					if (mapRange.getColumnIndex() < rw.cells.length) {
						MappedCell mc = rw.cells[mapRange.getColumnIndex()];
						if (mc == null) {
							log.info("Should not occur, cell not found!");
							continue;
						}
						Candidate[] slots = mc.slots;
						if (slots != null && slots.length == 1) {
							addNameForCell(getDefinedName(mi.getName()), slots[0], sheetIndex, mapRange,
									tplSheet.getSheetName(), dataSheet.getSheetName(), sheetInstance);
							continue;
						}
					}
				}
				continue;
			}
			}
		}
		
		// Must precede clearing the grids: verification and writeAttributes both read mappedGrid.
		verifyMatches();
		// 属性与界面对应
		writeAttributes(sm);
		this.mappedGrid = null;
		this.sheetGrid = null;
	}

	/**
	 * 为带左右边框的元素建立表格分组，并确定元组的展开方向。
	 */
	private boolean prepareGroups(List<IMapInfo> mapInfos) {
		// Registers a table group for every item, including descendants, whose template cell is
		// bordered on both sides, and resolves Auto expand directions of tuples from their
		// template ranges.
		if (resolver == null) {
			resolver = new SheetTagger(mappedGrid, sheetGrid);
		}
		Set<IMapInfo> allInfos = new HashSet<IMapInfo>(mapInfos);
		for (IMapInfo mi : mapInfos) {
			addChildren(mi, allInfos);
		}
		for (IMapInfo mi : allInfos) {
			if (mi instanceof MapItemType) {
				try {
					Range range = getRange(mi.getName());
					if (range == null) {
						continue;
					}
					MappedCell mc = mappedGrid.rows[range.getRowIndex()].getCell(range.getColumnIndex());
					if (mc != null && mc.sideBorder) {
						resolver.findOrCreateGroup(this, mc);
					}
					// Exceptions for an item are logged and skip only that item.
					continue;
				} catch (Throwable ex) {
					log.error("matchTable", ex);
					continue;
				}
			}
			if (mi instanceof ITuple) {
				ITuple tuple = (ITuple) mi;
				Range range = getRange(mi.getName());
				if (range != null && tuple.getExpandDirection() == ExpandDirection.Auto) {
					tuple.setExpandDirection(tuple.getActiveDirection(range));
				}
			}
		}
		if (resolver.getGroups() != null) {
			// Groups are ordered by first row so later passes see tables from top to bottom.
			resolver.getGroups().sort(new Comparator<ExcelRegion>() {
				@Override
				public int compare(ExcelRegion r1, ExcelRegion r2) {
					return r1.getFirstRow() - r2.getFirstRow();
				}
			});
		}
		mappedGrid.setParentAxes(resolver.getGroups());
		// Returns true on every path.
		return true;
	}

	/**
	 * 检查表格中未匹配的行与列，接口调用时记录错误。
	 */
	private boolean verifyMatches() {
		if (resolver == null) {
			resolver = new SheetTagger(mappedGrid, sheetGrid);
		}
		// Groups that are not merged are tagged for every caller; only API calls go on to report
		// what was not found.
		for (ExcelRegion group : resolver.getGroups()) {
			if (!group.isMerged()) {
				resolver.tagGroup(group);
			}
		}
		if (!isClientApiCall2()) {
			return true;
		}
		Set<MappedCell> reported = new HashSet<MappedCell>();
		for (ExcelRegion group : resolver.getGroups()) {
			if (group.isChecked()) {
				continue;
			}
			// A group with no data blocks is reported once unless it is a single cell whose
			// template cell matched exactly one data cell.
			if (group.getBlocks() == null || group.getBlocks().length == 0) {
				MappedCell mc = mappedGrid.getCell(group.getFirstRow(), group.getColStart());
				if (group.isSingleCell() && mc != null && mc.spans != null && mc.spans.length == 1) {
					continue;
				}
				addError2("工作表“" + mappedGrid.sheetName + "”第" + (group.getFirstRow() + 1) + "行表，未在上传Excel中找到");
			}
			reported.clear();
			// Row check: in non-expanding, non-empty rows, an unmatched labelled cell in the
			// group's first column gives one error per row, shown with a 1-based row number.
			for (int i = group.getFirstRow(); i <= group.getLastRow(); i++) {
				MapInfoSlots rw = mappedGrid.getRow(i);
				if (rw != null && !rw.isRowExpand() && !rw.isEmpty()) {
					boolean rowReported = false;
					for (MappedCell mc : rw.cells) {
						if (mc != null && mc.hasLabel() && !mc.isMapped() && !group.isHidden(mc.column) && mc.column == group.getColStart()
								&& (mc.spans == null || mc.spans.length == 0)) {
							if (!rowReported) {
								rowReported = true;
								addError2("模板工作表“" + mappedGrid.sheetName + "”第" + (i + 1) + "行“" + mc.label()
										+ "”，未在上传Excel中找到");
							}
							// Cells reported by row are remembered so the column check below does
							// not report them again.
							reported.add(mc);
						}
					}
				}
			}
			List<String> captions = new ArrayList<String>();
			// Column check: labels down each visible column are joined with "/" as its caption,
			// and the column is reported once when its first-row cell is labelled but unmatched.
			for (int col = group.getColStart(); col <= group.getColEnd(); col++) {
				if (group.isHidden(col)) {
					continue;
				}
				captions.clear();
				boolean columnReported = false;
				for (int i = group.getFirstRow(); i <= group.getLastRow(); i++) {
					MappedCell mc = mappedGrid.getCell(i, col);
					if (mc != null && !StringUtils.isEmpty(mc.label())) {
						String text = mc.label();
						if (!StringUtils.isEmpty(text) && !captions.contains(text)) {
							captions.add(text);
						}
					}
					if (mc != null && mc.hasLabel() && !mc.isMapped() && mc.row == group.getFirstRow()
							&& (mc.spans == null || mc.spans.length == 0) && !reported.contains(mc) && !columnReported) {
						String joined = StringUtils.join(captions, "/");
						addError2("模板工作表“" + mappedGrid.sheetName + "”第" + ExcelUtils.getColumnName(col) + "列“"
								+ joined + "”，未在上传Excel中找到");
						columnReported = true;
					}
				}
			}
		}
		return true;
	}

	/**
	 * 获取单元格所属的模板名称。
	 */
	public String[] getCellNames(Cell cell) {
		// Returns null for a cell without names, otherwise the name or names covering it.
		if (cell == null) {
			return null;
		}
		Sheet sheet = cell.getSheet();
		String sheetName = sheet.getSheetName();
		if (cellNameMap == null) {
			cellNameMap = new HashMap<String, Map<Cell, Object>>();
		}
		// The map for a sheet is built once on first request by mapping every cell of every name
		// on that sheet.
		Map<Cell, Object> cellNames = cellNameMap.get(sheet.getSheetName());
		if (cellNames == null) {
			SheetBlock block = sheetBlocks.get(sheet);
			if (block == null) {
				block = new SheetBlock(sheet);
				sheetBlocks.put(sheet, block);
			}
			cellNames = new HashMap<Cell, Object>();
			cellNameMap.put(sheet.getSheetName(), cellNames);
			for (Name name : namesByName.values()) {
				String nameSheet;
				try {
					nameSheet = name.getSheetName();
				} catch (Throwable ex) {
					continue;
				}
				if (nameSheet.equals(sheetName)) {
					String rf = name.getRefersToFormula();
					try {
						AreaReference ar = new AreaReference(rf, SpreadsheetVersion.EXCEL97);
						mapNameCells(name, sheet, ar, cellNames);
						block.update(ar);
					} catch (IllegalArgumentException ex) {
						// 非连续区域，逐段处理
						if (!AreaReference.isContiguous(name.getRefersToFormula())) {
							try {
								AreaReference[] parts = AreaReference.generateContiguous(rf);
								for (AreaReference part : parts) {
									mapNameCells(name, sheet, part, cellNames);
									block.update(part);
								}
							} catch (IllegalArgumentException ex2) {
								// 忽略无法解析的区域
							}
						}
					}
				}
			}
		}
		Object value = cellNames.get(cell);
		if (value == null) {
			return null;
		}
		if (value instanceof String) {
			return new String[] { (String) value };
		}
		@SuppressWarnings("unchecked")
		ArrayList<String> list = (ArrayList<String>) value;
		return list.toArray(new String[list.size()]);
	}

	@SuppressWarnings("unchecked")
	private void mapNameCells(Name name, Sheet sheet, AreaReference ar, Map<Cell, Object> cellNames) {
		for (CellReference ref : ar.getAllReferencedCells()) {
			Row row = sheet.getRow(ref.getRow());
			if (row == null) {
				row = sheet.createRow(ref.getRow());
			}
			Cell cell = row.getCell(ref.getCol());
			if (cell == null) {
				cell = row.createCell(ref.getCol());
			}
			Object value = cellNames.get(cell);
			if (value == null) {
				cellNames.put(cell, name.getNameName());
			} else if (value instanceof String) {
				ArrayList<String> list = new ArrayList<String>();
				list.add((String) value);
				list.add(name.getNameName());
				cellNames.put(cell, list);
			} else if (value instanceof ArrayList) {
				((ArrayList<String>) value).add(name.getNameName());
			}
		}
	}

	/**
	 * 查找元素在Excel文件中对应的单元格。
	 */
	private void matchItem(Sheet dataSheet, Sheet tplSheet, Range tplRange, IMapInfo mi, SheetMapping sm) {
		// Items in a side-bordered table are searched once per data block belonging to their own
		// group; when the group has no blocks the whole sheet is searched.
		MapInfoSlots rw = mappedGrid.rows[tplRange.getRowIndex()];
		if (rw == null) {
			log.info("Should not occur, template sheet row missing.");
			return;
		}
		try {
			MappedCell mc = rw.getCell(tplRange.getColumnIndex());
			boolean sideBorder = mc != null ? mc.sideBorder : false;
			if (sideBorder) {
				if (this.resolver == null) {
					this.resolver = new SheetTagger(this.mappedGrid, this.sheetGrid);
				}
				ExcelRegion group = this.resolver.findGroup(mc);
				group.resolveLevels();
				DataRegion[] blocks = group.getBlocks();
				if (blocks != null && blocks.length != 0) {
					for (DataRegion block : blocks) {
						if (block.getSheet() == group) {
							matchItemInRegion(dataSheet, tplSheet, tplRange, mi, sm, block);
						}
					}
					return;
				}
				matchItemInRegion(dataSheet, tplSheet, tplRange, mi, sm, null);
			} else {
				matchItemInRegion(dataSheet, tplSheet, tplRange, mi, sm, null);
			}
		} catch (Throwable ex) {
			// A failure is logged for this item only, so the remaining items are still matched.
			log.error(String.format("find item [%s] data cell exception: [%s]", mi.getName(), mi.toString()), ex);
		}
	}

	/**
	 * Bounds-checked read of normalised data text; returns null outside the grid or for an empty
	 * slot.
	 */
	private String getGridText(int row, int col) {
		if (row > -1 && row < sheetGrid.rows.length) {
			CellRow rr = sheetGrid.rows[row];
			if (rr != null && col > -1 && col < rr.cells.length) {
				TaggedCell tc = rr.cells[col];
				if (tc != null) {
					return tc.text;
				}
			}
		}
		return null;
	}

	/**
	 * 根据行标题（左侧）与列标题（上方）查找元素的数据单元格。
	 */
	private void matchItemInRegion(Sheet dataSheet, Sheet tplSheet, Range tplRange, IMapInfo mi, SheetMapping sm,
			DataRegion region) {
		// 调试指定的域
		boolean traced = "_GBC_719dbac00e3647d5aabd5ae0c7332d01".contentEquals(mi.getName());
		if (traced) {
			log.info("开始调试：" + mi.getName() + " " + mi.toString());
		}
		boolean selectOption = false;
		// Key code "1" for SelectOption means the first new candidate from a row header is taken
		// without further scoring.
		if (mi instanceof MapInfo) {
			selectOption = "1".equals(((MapInfo) mi).getKeyCode(KeyActionType.SelectOption));
		}
		// probe is a mutable lookup key; it is copied before being stored in candidates so stored
		// keys keep their position.
		Candidate probe = new Candidate(-1, -1);
		MapInfoSlots rw = mappedGrid.rows[tplRange.getRowIndex()];
		if (rw == null) {
			log.info("Should not occur, template sheet row missing. ");
			return;
		}
		MapItemType mit = mi instanceof MapItemType ? (MapItemType) mi : null;
		boolean rowHeaderFound = false;
		boolean hasRowLabel = false;
		MappedCell mc = rw.cells[tplRange.getColumnIndex()];
		if (mc == null) {
			return;
		}
		// Slots from an earlier search are cleared so a failed search leaves the item unmatched.
		mc.slots = null;
		boolean regexMatch = mi.isRegexMatch();
		boolean inRegion = region != null;
		ExcelRegion group = inRegion ? region.getSheet() : null;
		Map<Candidate, Candidate> candidates = new HashMap<Candidate, Candidate>();
		int columnIndex = tplRange.getColumnIndex();
		int preferredColumn = -1;
		MappedCell lastLabel = null;
		// 向左查找行标题
		leftScan: for (int i = columnIndex - 1; i > -1; i--) {
			MappedCell left = rw.cells[i];
			if (left != null && (!inRegion || left.sideBorder)
					&& (lastLabel == null || lastLabel.rangeIndex == 0 || lastLabel.rangeIndex != left.rangeIndex)) {
				boolean isLabel = left.hasLabel();
				hasRowLabel = hasRowLabel || isLabel;
				if (left.hasLabel() && left.spans != null) {
					lastLabel = left;
					rowHeaderFound = true;
					int offset = columnIndex - i;
					int width = rw.countRun(i);
					for (TaggedCell tc : left.spans) {
						if (region == null || tc.row >= region.getFirstRow() && tc.row <= region.getLastRow()) {
							probe.row = tc.row;
							probe.col = tc.col + offset;
							// A header with a single match fixes preferredColumn; otherwise the
							// first proposed column is kept.
							if (left.spans.length == 1) {
								preferredColumn = probe.col;
							} else if (preferredColumn == -1) {
								preferredColumn = probe.col;
							}
							Candidate found = candidates.get(probe);
							if (found == null) {
								found = probe.copy();
								candidates.put(found, found);
								if (selectOption) {
									break leftScan;
								}
							}
							found.addEntry(tc, true);
							// Further labels to the left on the template row add their evidence to
							// this candidate.
							mappedGrid.collectLeftCells(found, tplRange.getRowIndex(), i);
							CellRow dataRow = this.sheetGrid.rows[tc.row];
							int length = dataRow.cells.length;
							// Every other cell right of the header's run on that data row also
							// becomes a candidate sharing the header's evidence, so the item can
							// sit in a shifted column.
							for (int k = tc.col + 1 + width; k < length; k++) {
								if (k != found.col) {
									// Inside a table only cells bordered left and right qualify,
									// and a cell with neither top nor bottom border ends the row.
									if (inRegion) {
										Row row = dataSheet.getRow(found.row);
										if (row == null) {
											continue;
										}
										Cell cell = row.getCell(k);
										if (cell == null || !ExcelUtils.hasBorder(cell, ExcelUtils.xlEdgeLeft)
												|| !ExcelUtils.hasBorder(cell, ExcelUtils.xlEdgeRight)) {
											continue;
										}
										if (!ExcelUtils.hasBorder(cell, ExcelUtils.xlEdgeTop) && !ExcelUtils.hasBorder(cell, ExcelUtils.xlEdgeBottom)) {
											break;
										}
									}
									probe.col = k;
									Candidate other = candidates.get(probe);
									if (other == null) {
										other = probe.copy();
										candidates.put(other, other);
									}
									other.mergeWithin(found);
								}
							}
						}
					}
				}
			}
		}
		if (traced) {
			log.info("行选定（个）：" + candidates.size());
		}
		// With SelectOption and a single candidate, the data cell is claimed at once unless
		// another item already holds it.
		if (selectOption && candidates.size() == 1) {
			Candidate only = candidates.keySet().iterator().next();
			CellRow dataRow = this.sheetGrid.rows[only.row];
			if (dataRow != null) {
				TaggedCell tc = dataRow.getCell(only.col);
				if (tc == null) {
					tc = new TaggedCell();
					dataRow.setCell(only.col, tc);
				}
				if (tc.getMapInfo() != null) {
					mc.slots = null;
					return;
				}
				mc.setSpans(new TaggedCell[] { tc });
				mc.slots = new Candidate[] { only };
				tc.setMapping(mi, only.totalScore(), mc);
				return;
			}
		}
		// The template row has labels but none matched, so the item's data row cannot be placed.
		if (hasRowLabel && !rowHeaderFound) {
			return;
		}
		boolean hasColumnLabel = false;
		boolean columnHeaderFound = false;
		double gapCount = 0.0;
		int labelCount = -1;
		int rowIndex = tplRange.getRowIndex();
		int firstRow = region == null ? -1 : region.getFirstRow();
		int lastRow = region == null ? -1 : region.getLastRow();
		// 向上查找列标题
		for (int i = rowIndex - 1; !(i <= -1 || inRegion && group != null && i < group.getFirstRow()); i--) {
			rw = mappedGrid.rows[i];
			if (rw != null && columnIndex < rw.cells.length) {
				MappedCell upper = rw.cells[columnIndex];
				// Outside a table, only cells without side borders count as column headers.
				if (upper != null && (inRegion || upper.sideBorder == inRegion)) {
					boolean isLabel = upper.hasLabel() && upper.getMapInfo() == null;
					hasColumnLabel = hasColumnLabel || isLabel;
					if (isLabel) {
						labelCount++;
						if (upper.spans == null) {
							// Unmatched labels within three rows, other than unit captions, lower
							// the score of the next matched header by 0.01 each through its
							// weight.
							if (upper.getMapInfo() == null && upper.label != null && !upper.label.contains("单位")
									&& rowIndex - i < 4) {
								gapCount += 1.0;
							}
							// labelCount starts at -1, so the nearest label above the item is
							// counted as 0; if it has no data match the search ends.
							if (labelCount == 0) {
								return;
							}
						}
					}
					if (upper.hasLabel() && upper.spans != null) {
						double weight = -0.01 * gapCount;
						gapCount = 0.0;
						columnHeaderFound = true;
						// The candidate is the header's data position moved down by the same row
						// distance; every later data row in that column then shares the header's
						// evidence.
						int offset = rowIndex - i;
						for (TaggedCell tc : upper.spans) {
							probe.row = tc.row + offset;
							probe.col = tc.col;
							Candidate cand = probe.copy();
							cand.addEntry(tc, false);
							mappedGrid.collectUpwardCells(cand, i, columnIndex, false, firstRow, lastRow);
							if (weight != 0.0) {
								cand.weight = weight;
							}
							Candidate found = candidates.get(cand);
							if (found == null) {
								candidates.put(cand, cand);
							} else {
								found.mergeWithin(cand);
								candidates.put(found, found);
							}
							int length = this.sheetGrid.rows.length;
							for (int k = tc.row + 1; k < length; k++) {
								if (k != cand.row) {
									if (inRegion && region != null && k > region.getLastRow()) {
										break;
									}
									probe.row = k;
									Candidate other = candidates.get(probe);
									if (other == null) {
										other = probe.copy();
										candidates.put(other, other);
									}
									other.mergeWithin(cand);
								}
							}
						}
					}
				}
			}
		}
		if (traced) {
			log.info("列选定：" + candidates.size());
		}
		// Column headers exist but none matched, so the column cannot be placed.
		if (hasColumnLabel && !columnHeaderFound) {
			return;
		}
		// 按后缀在整个工作表中查找
		if (!inRegion && mc.spans == null && mi instanceof MapItemType && !StringUtils.isEmpty(mit.getTrimSuffix())
				&& candidates.size() != 1) {
			candidates.clear();
			String trimSuffix = mit.getTrimSuffix();
			int length = this.sheetGrid.rows.length;
			for (int i = 0; i < length; i++) {
				CellRow dataRow = this.sheetGrid.rows[i];
				int length1 = dataRow.cells.length;
				for (int j = 0; j < length1; j++) {
					TaggedCell tc = dataRow.getCell(j);
					if (tc != null && tc.text != null && tc.text.endsWith(trimSuffix)) {
						mc.setSpans(mc.spans == null ? new TaggedCell[] { tc }
								: ArrayUtil.append(mc.spans, tc));
						Candidate cand = new Candidate(tc.row, tc.col);
						cand.addEntry(tc, true);
						candidates.put(cand, cand);
					}
				}
			}
		}
		if (traced) {
			log.info("补选：" + candidates.size());
		}
		// In a table without row labels, the cell directly left of the item may serve as row
		// header even without side borders.
		if (!hasRowLabel && !rowHeaderFound && inRegion && candidates.isEmpty() && columnIndex > 0) {
			int leftIndex = columnIndex - 1;
			MappedCell left = rw.cells[leftIndex];
			if (left != null && !left.sideBorder && left.hasLabel() && left.spans != null) {
				int offset = columnIndex - leftIndex;
				for (TaggedCell tc : left.spans) {
					if (region == null || tc.row >= region.getFirstRow() && tc.row <= region.getLastRow()) {
						probe.row = tc.row;
						probe.col = tc.col + offset;
						if (left.spans.length == 1) {
							preferredColumn = probe.col;
						} else if (preferredColumn == -1) {
							preferredColumn = probe.col;
						}
						Candidate found = candidates.get(probe);
						if (found == null) {
							found = probe.copy();
							candidates.put(found, found);
						}
						found.addEntry(tc, true);
					}
				}
			}
		}
		if (candidates.size() == 0) {
			log.debug("not found matched cells:  " + mi.getName() + " - " + mi.toString());
			return;
		}
		// 选取匹配度最高的单元格
		int bestScore = 0;
		Candidate[] best = null;
		String label = mc.label;
		boolean hasLabel = !StringUtils.isEmpty(label);
		for (Candidate cand : candidates.keySet()) {
			String text = getGridText(cand.row, cand.col);
			if (regexMatch && !mi.isRegexMatch(text)) {
				continue;
			}
			// When the template cell has a label, the data text must contain it, unless the item
			// has select options and the text is empty or equals one option's text.
			if (hasLabel && !StringUtils.contains(text, label)) {
				boolean accepted = false;
				if (mit != null && !StringUtils.isEmpty(mit.getSelectOptions())) {
					if (StringUtils.isEmpty(text)) {
						accepted = true;
					} else {
						XmtSelect select = template.getOptions().getSelectById(mit.getSelectOptions());
						if (select != null) {
							for (Object option : select.getOptions()) {
								if (StringUtils.equals(((XmtOption) option).getText(), text)) {
									accepted = true;
									break;
								}
							}
						}
					}
				}
				if (!accepted) {
					continue;
				}
			}
			if (cand.totalScore() > bestScore) {
				best = new Candidate[] { cand };
				bestScore = cand.totalScore();
				continue;
			}
			if (cand.totalScore() == bestScore && bestScore != 0) {
				best = ArrayUtil.append(best, cand);
			}
		}
		if (traced) {
			log.info("选取最大匹配度：" + (best == null ? 0 : best.length));
		}
		// Without column headers, ties are narrowed to the column proposed by the row header, when
		// any candidate lies there.
		if (!hasColumnLabel && best != null && best.length > 1 && preferredColumn != -1) {
			Candidate[] sameColumn = null;
			for (Candidate cand : best) {
				if (cand.col == preferredColumn) {
					if (sameColumn == null) {
						sameColumn = new Candidate[] { cand };
					} else {
						sameColumn = ArrayUtil.append(sameColumn, cand);
					}
				}
			}
			if (sameColumn != null) {
				best = sameColumn;
			}
		}
		// 排除位于合并单元格内部（非左上角）的候选
		if (best != null && best.length > 1) {
			int mergeCount = dataSheet.getNumMergedRegions();
			int removed = 0;
			for (int i = 0; i < best.length; i++) {
				Candidate cand = best[i];
				for (int j = 0; j < mergeCount; j++) {
					CellRangeAddress cr = dataSheet.getMergedRegion(j);
					if (cr.isInRange(cand.row, cand.col) && (cr.getFirstColumn() != cand.col
							|| cr.getFirstRow() != cand.row)) {
						best[i] = null;
						removed++;
					}
				}
			}
			if (removed > 0) {
				Candidate[] kept = new Candidate[best.length - removed];
				int pos = 0;
				for (Candidate cand : best) {
					if (cand != null) {
						kept[pos++] = cand;
					}
				}
				best = kept;
				if (traced) {
					log.info("消除合并单元格：" + (best == null ? 0 : best.length));
				}
			}
		}
		mc.slots = best;
		// A single suffix match claims its data cell unless another item already holds it.
		if (best != null && best.length == 1 && mit != null && !StringUtils.isEmpty(mit.getTrimSuffix())) {
			Candidate cand = best[0];
			CellRow dataRow = this.sheetGrid.rows[cand.row];
			if (dataRow != null) {
				TaggedCell tc = cand.col < dataRow.cells.length ? dataRow.cells[cand.col] : null;
				if (tc == null) {
					tc = new TaggedCell();
					try {
						dataRow.setCell(cand.col, tc);
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
				}
				if (tc.getMapInfo() == null) {
					tc.setMapping(mi, cand.totalScore(), mc);
				}
			}
		}
		if (best != null && best.length > 1) {
			if (traced) {
				log.info("根据前面科目筛选（前）：" + (mc.slots == null ? 0 : mc.slots.length));
			}
			// Several candidates remain, so the labels above the item are used to narrow them.
			narrowSlots(mc, region);
			if (traced) {
				log.info("根据前面科目筛选（后）：" + (mc.slots == null ? 0 : mc.slots.length));
			}
			if (mc.slots != null && mc.slots.length > 1) {
				// With a partition row, candidates above it win: any candidate above drops those
				// below, otherwise those above are dropped; for example partitionRow 20 with rows
				// 10 and 30 keeps row 10.
				if (mappedGrid.hasPartition()) {
					boolean upperPart = false;
					boolean lowerPart = false;
					for (Candidate cand : mc.slots) {
						if (cand.row < mappedGrid.partitionRow) {
							upperPart = true;
						}
						if (cand.row > mappedGrid.partitionRow) {
							lowerPart = true;
						}
					}
					if (upperPart) {
						if (mappedGrid.partitionRow > 0) {
							for (int i = mc.slots.length - 1; i > -1; i--) {
								Candidate cand = mc.slots[i];
								if (cand.row > mappedGrid.partitionRow) {
									mc.slots = ArrayUtil.remove(mc.slots, cand);
								}
							}
						}
					} else if (lowerPart && mappedGrid.partitionRow > 0) {
						for (int i = mc.slots.length - 1; i > -1; i--) {
							Candidate cand = mc.slots[i];
							if (cand.row < mappedGrid.partitionRow) {
								mc.slots = ArrayUtil.remove(mc.slots, cand);
							}
						}
					}
				}
				if (mc.slots != null && mc.slots.length > 1) {
					log.debug("found more1 than " + mc.slots.length + " matched cells: " + mi.getName() + " - "
							+ mi.toString());
				}
				if (traced) {
					log.info("根据前面科目筛选：" + (mc.slots == null ? 0 : mc.slots.length));
				}
			}
		}
		// Items of an axis tuple without row labels keep their topmost candidate.
		if (mc.slots != null && mc.slots.length > 1 && mi.getParent() != null
				&& mi.getParent() instanceof MapAxisTuple && !hasRowLabel) {
			keepTopSlotForAxis(mc);
		}
		// Without column headers, repeated items take the first unclaimed candidate by row, so
		// successive items with the same label fill successive data rows in matching order.
		if (!hasColumnLabel && mc.slots != null && mc.slots.length > 1) {
			// 依次选用第一个未被占用的单元格
			Candidate.sortByRow(mc.slots);
			for (Candidate cand : mc.slots) {
				CellRow dataRow = this.sheetGrid.rows[cand.row];
				if (dataRow != null) {
					TaggedCell tc = cand.col < dataRow.cells.length ? dataRow.cells[cand.col] : null;
					if (tc == null) {
						tc = new TaggedCell();
						try {
							dataRow.setCell(cand.col, tc);
						} catch (Throwable ex) {
							ex.printStackTrace();
						}
					}
					if (tc.getMapInfo() == null) {
						mc.slots = new Candidate[] { cand };
						tc.setMapping(mi, cand.totalScore(), mc);
						return;
					}
				}
			}
			// If every candidate is already claimed and the item has axis values directly under
			// the sheet mapping, it is left unmatched rather than ambiguous.
			if (mc.slots.length > 1 && mit != null && mit.getAxisValues() != null
					&& mit.getAxisValues().size() > 0 && mit.getParent() instanceof SheetMapping) {
				mc.slots = null;
			}
		}
		if (traced) {
			log.info("最终：" + (mc.slots == null ? 0 : mc.slots.length));
		}
		// A single winner claims its data cell, creating an empty TaggedCell when the grid slot is
		// empty.
		if (mc.slots != null && mc.slots.length == 1) {
			CellRow dataRow = this.sheetGrid.rows[mc.slots[0].row];
			if (dataRow != null) {
				int score = mc.slots[0].totalScore();
				int col = mc.slots[0].col;
				TaggedCell tc = col < dataRow.cells.length ? dataRow.cells[col] : null;
				if (tc == null) {
					tc = new TaggedCell();
					tc.col = col;
					tc.row = mc.slots[0].row;
					dataRow.setCell(col, tc);
				}
				if (tc.getMapInfo() != null && tc.getMapInfo() != mi) {
					// 已被匹配度更高的元素占用
					if (tc.getMapOrder() >= score) {
						mc.slots = null;
						return;
					}
					MappedCell owner = tc.getBorder2();
					if (owner != null) {
						owner.slots = null;
					}
				}
				mc.setSpans(new TaggedCell[] { tc });
				tc.setMapping(mi, score, mc);
				if (traced) {
					log.info("最终：" + mi.getName() + " - " + tc.toString());
				}
			}
		}
	}

	/**
	 * 保留行号最小的候选单元格。
	 */
	private void keepTopSlot(MappedCell mc) {
		// Keeps the candidate with the smallest row; on ties the first in array order is kept, and
		// an empty array leaves slots unchanged.
		int minRow = Integer.MAX_VALUE;
		Candidate top = null;
		for (Candidate cand : mc.slots) {
			if (cand.row < minRow) {
				minRow = cand.row;
				top = cand;
			}
		}
		if (minRow != Integer.MAX_VALUE) {
			mc.slots = new Candidate[] { top };
		}
	}

	/**
	 * Does nothing when the template row is absent; otherwise keeps the topmost candidate.
	 */
	private void keepTopSlotForAxis(MappedCell mc) {
		if (this.mappedGrid.rows[mc.row] == null) {
			return;
		}
		if ((this.mappedGrid.rows.length > mc.row + 1 ? this.mappedGrid.rows[mc.row + 1] : null) == null) {
			keepTopSlot(mc);
			return;
		}
		keepTopSlot(mc);
	}

	/**
	 * Walks template rows below startRow while they are row-expanding, taking the largest maxRow
	 * of cells in rows with selectable cells; the first non-expanding row is still examined and
	 * ends the walk, and defaultRow is returned when nothing is found.
	 */
	private int findMaxRow(int startRow, int defaultRow) {
		int maxRow = -1;
		int length = mappedGrid.rows.length;
		for (int i = startRow + 1; i < length; i++) {
			MapInfoSlots rw = mappedGrid.rows[i];
			if (rw != null) {
				if (rw.hasSelectable(false)) {
					for (MappedCell mc : rw.cells) {
						if (mc != null) {
							int row = mc.maxRow();
							if (row > maxRow) {
								maxRow = row;
							}
						}
					}
				}
				if (!rw.isRowExpand()) {
					break;
				}
			}
		}
		return maxRow == -1 ? defaultRow : maxRow;
	}

	/**
	 * 根据上方的科目文本筛选候选单元格。
	 */
	private void narrowSlots(MappedCell mc, DataRegion region) {
		int column = mc.column;
		int row = mc.row;
		if (this.mappedGrid.rows[mc.row] == null) {
			return;
		}
		Candidate[] slots = mc.slots;
		MapItemType mit = mc.getMapInfo() instanceof MapItemType ? (MapItemType) mc.getMapInfo() : null;
		// Suffix items outside tables take the first unclaimed candidate in Candidate's natural
		// order; Arrays.sort reorders mc.slots in place since slots refers to the same array.
		if (mit != null && region == null && !StringUtils.isEmpty(mit.getTrimSuffix()) && mc.spans != null) {
			Arrays.sort(slots);
			try {
				for (Candidate cand : slots) {
					CellRow dataRow = this.sheetGrid.rows[cand.row];
					if (dataRow != null) {
						TaggedCell tc = dataRow.getCell(cand.col);
						if (tc == null) {
							tc = new TaggedCell();
							tc.row = cand.row;
							tc.col = cand.col;
							dataRow.setCell(cand.col, tc);
						}
						if (tc.getMapInfo() == null) {
							mc.slots = new Candidate[] { cand };
							return;
						}
					}
				}
			} catch (Throwable ex) {
				log.error("分级基金名称从上到下依次匹配：", ex);
			}
		}
		boolean sameRow = true;
		int firstRow = -1;
		Candidate sameColumn = null;
		for (Candidate cand : mc.slots) {
			if (firstRow == -1) {
				firstRow = cand.row;
			} else if (firstRow != cand.row) {
				sameRow = false;
			}
			if (cand.col == mc.column) {
				sameColumn = cand;
			}
		}
		// All candidates on one row with one in the item's own template column: that one is
		// chosen.
		if (sameRow && sameColumn != null) {
			mc.slots = new Candidate[] { sameColumn };
			return;
		}
		CandidateRef[] ranked = new CandidateRef[mc.slots.length];
		for (int i = 0; i < slots.length; i++) {
			ranked[i] = new CandidateRef(slots[i]);
		}
		List<CandidateRef> hits = new ArrayList<CandidateRef>();
		ExcelRegion group = region != null ? region.getSheet() : null;
		int topLimit = group == null ? -1 : group.getFirstRow() - 1;
		int dataTop = region == null ? 0 : region.getFirstRow();
		// Context match: labels up to five template rows above (not above the group's top) are
		// looked for in up to six data rows above each candidate, in columns up to the
		// candidate's.
		for (int i = row - 1; i > row - 6 && i > topLimit; i--) {
			MapInfoSlots rw = this.mappedGrid.rows[i];
			for (int j = 0; j <= column; j++) {
				MappedCell upper = rw.cells[j];
				if (upper != null && upper.hasLabel() && upper.label != null) {
					boolean found = false;
					for (int shift = -1; shift >= -6; shift--) {
						for (CandidateRef rc : ranked) {
							int dataRowIndex = rc.getRow() + shift;
							if (dataRowIndex < 0 || dataRowIndex < dataTop) {
								break;
							}
							CellRow dataRow = dataRowIndex < this.sheetGrid.rows.length ? this.sheetGrid.rows[dataRowIndex] : null;
							if (dataRow != null) {
								for (int k = 0; k <= rc.getCol(); k++) {
									TaggedCell tc = dataRow.cells.length > k ? dataRow.cells[k] : null;
									if (tc != null && tc.text == upper.label) {
										found = true;
										rc.recordHit();
										if (hits.indexOf(rc) == -1) {
											hits.add(rc);
										}
									}
								}
							}
						}
						// A single hit wins; several hits are ranked by bestCandidates and, if
						// still tied, become the pool for the next label.
						if (hits.size() != 0) {
							if (hits.size() == 1) {
								mc.slots = new Candidate[] { hits.get(0).candidate };
								return;
							}
							CandidateRef[] selected = CandidateRef.bestCandidates(hits);
							if (selected != null && selected.length == 1) {
								mc.slots = new Candidate[] { selected[0].candidate };
								return;
							}
							ranked = hits.toArray(new CandidateRef[hits.size()]);
							hits.clear();
							if (found) {
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 根据表头（“单位”等）查找多值元素的单元格。
	 */
	private void matchCellsByHeader(Sheet dataSheet, Sheet tplSheet, Range tplRange, IMapInfo mi, SheetMapping sm) {
		// Used for Multiple items left without a single slot; the left scan spreads evidence over
		// every column from 1 on the header's data row.
		Candidate probe = new Candidate(-1, -1);
		MapInfoSlots rw = mappedGrid.rows[tplRange.getRowIndex()];
		if (rw == null) {
			return;
		}
		MappedCell mc = rw.cells[tplRange.getColumnIndex()];
		if (mc != null && (mc.slots == null || mc.slots.length != 1)) {
			boolean hasRowLabel = false;
			Map<Candidate, Candidate> candidates = new HashMap<Candidate, Candidate>();
			int columnIndex = tplRange.getColumnIndex();
			for (int i = columnIndex - 1; i > -1; i--) {
				MappedCell left = rw.cells[i];
				if (left != null) {
					boolean isLabel = left.hasLabel();
					hasRowLabel = hasRowLabel || isLabel;
					if (left.hasLabel() && left.spans != null) {
						int offset = columnIndex - i;
						for (TaggedCell tc : left.spans) {
							probe.row = tc.row;
							probe.col = tc.col + offset;
							Candidate found = candidates.get(probe);
							if (found == null) {
								found = probe.copy();
								candidates.put(found, found);
							}
							found.addEntry(tc, true);
							mappedGrid.collectLeftCells(found, tplRange.getRowIndex(), i);
							int length = sheetGrid.rows[tc.row].cells.length;
							for (int k = 1; k < length; k++) {
								if (k != found.col) {
									probe.col = k;
									Candidate other = candidates.get(probe);
									if (other == null) {
										other = probe.copy();
										candidates.put(other, other);
									}
									other.mergeWithin(found);
								}
							}
						}
					}
				}
			}
			// Without row headers, the first data row holding a unit or RMB caption is used: the
			// caption cell itself if it contains "元", otherwise the next cell when it does.
			if (candidates == null || candidates.size() == 0) {
				// 查找含“单位”或“人民币”并以“元”计的单元格
				for (int i = 0; i < sheetGrid.rows.length; i++) {
					CellRow dataRow = sheetGrid.rows[i];
					if (dataRow != null) {
						int length = dataRow.cells.length;
						for (int j = 0; j < length; j++) {
							TaggedCell tc = dataRow.getCell(j);
							if (tc != null) {
								String text = tc.text;
								if (text != null && (text.contains("单位") || text.contains("人民币"))) {
									if (text.contains("元")) {
										probe.col = j;
										probe.row = i;
										if (candidates.get(probe) == null) {
											Candidate cand = probe.copy();
											candidates.put(cand, cand);
											cand.addEntry(tc, true);
										}
										break;
									}
									if (j + 1 >= length) {
										break;
									}
									TaggedCell next = dataRow.getCell(j + 1);
									if (next != null) {
										if (next.text != null && next.text.contains("元")) {
											probe.col = j + 1;
											probe.row = i;
											if (candidates.get(probe) == null) {
												Candidate cand = probe.copy();
												candidates.put(cand, cand);
												cand.addEntry(tc, true);
											}
										}
										break;
									}
								}
							}
						}
						if (candidates.size() > 0) {
							break;
						}
					}
				}
			}
			// Same scoring as matchItemInRegion: highest non-zero totalScore, ties kept; slots
			// become null when nothing scores.
			int bestScore = 0;
			Candidate[] best = null;
			for (Candidate cand : candidates.keySet()) {
				if (cand.totalScore() > bestScore) {
					best = new Candidate[] { cand };
					bestScore = cand.totalScore();
					continue;
				}
				if (cand.totalScore() == bestScore && bestScore != 0) {
					best = ArrayUtil.append(best, cand);
				}
			}
			mc.slots = best;
			if (best != null && best.length > 1) {
				log.info("found more than 2 matched cells: " + mi.getName() + " - " + mi.toString());
			}
		}
	}

	private IniReader loadConfig() {
		// Cached after the first success; returns null without a report setting, or when there is
		// neither a config.ini parameter nor a template path.
		if (iniReader != null)
			return iniReader;
		if (getReportSetting() == null)
			return null;
		Object tplPath = getReportSetting().getParameter("template_path");
		Object ini = getReportSetting().getParameter("config.ini");
		if (ini == null && (tplPath == null || StringUtils.isEmpty(tplPath.toString()))) {
			return null;
		}
		// A reader already stored under "config.ini" is reused and stored back.
		if (ini instanceof IniReader) {
			iniReader = (IniReader) ini;
		}		
		if (iniReader != null) {
			getReportSetting().addParameter("config.ini", iniReader);
			return iniReader;
		}
		// Otherwise config.ini is read from the template path and stored as a parameter for later
		// callers; a missing or unreadable file yields null.
		String fileName  = StorageGate.makePath(tplPath != null ? tplPath.toString() : "", "config.ini");
		File iniFile = new File(fileName);
		if (!iniFile.exists()) {
			return null;
		}
		
		try {
			iniReader = new IniReader(fileName);
			getReportSetting().addParameter("config.ini", iniReader);
		} catch (Exception ex) {
			// 配置文件无法读取时不做比较
		}
		
		return iniReader;
	}
	
	/**
	 * 把匹配的Excel文件值写入报告属性中，与逻辑校验作比较。
	 * 
	 * @param sm
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void writeAttributes(SheetMapping sm) {
		// Copies matched values into report attributes for validateReportAttributes: for each key
		// in "param-attr-cmp", every mapped item whose template cell matched exactly one data cell
		// contributes its source text, or its display text when the source is empty.
		IniReader ini = loadConfig();
		if (ini == null) {
			return;
		}
		//提取属性值
		Map pas = sm.getAttributeItems();
		if (pas == null || pas.size() == 0)
			return;
		
		List<String> keys = (List<String>) (List) ini.getKeys("param-attr-cmp");
		Name rn;
		MappedCell mcell;
		Cell targetCell;
		for (String key : keys) {
			IMapInfo[] items = (IMapInfo[]) pas.get(key);
			if (items == null) {
				continue;
			}
			for (IMapInfo nt : items) {
				rn = getDefinedName(nt.getName());
				if (rn == null) {
					continue;
				}
				targetCell = firstCellOf(rn);
				if (targetCell == null) {
					continue;
				}
				
				mcell = mappedGrid.getCell(targetCell.getRowIndex(), targetCell.getColumnIndex());
				if (mcell == null) {
					continue;
				}
				
				if (mcell.spans == null || mcell.spans.length != 1) {
					continue;
				}
				
				TaggedCell tc = mcell.spans[0];
				String s = tc.source;
				if (StringUtils.isEmpty(s)) {
					s = tc.text;
				}
				if (!StringUtils.isEmpty(s)) {
					// Later items for the same key overwrite earlier ones.
					reportSetting.addAttribute(key, s);
				}
			}
		}
	}

	/**
	 * Shared by every formula builder, including the inner matcher; each use resets it and
	 * finishes before the next begins.
	 */
	private StringBuilder formulaBuilder = new StringBuilder();
	/**
	 * 在Excel文件中创建一个名称与单元格位置的关系。
	 * 
	 * @param rnMapInfo
	 * @param loc
	 * @param sheetIndex
	 * @param templateRange
	 * @param templateSheetName
	 * @param dataSheetName
	 * @param sheetInstance
	 */
	private void addNameForCell(Name rnMapInfo, Candidate loc, int sheetIndex, Range templateRange,
			String templateSheetName, String dataSheetName, int sheetInstance) {
		if (rnMapInfo == null || templateRange == null || loc == null) {
			return;
		}
		// Apostrophes in the sheet name are doubled for the quoted reference, for example A'B
		// becomes 'A''B'.
		dataSheetName = dataSheetName.replace("'", "''");
		
		// Sheet instance 0 keeps the template name; instance 2 of "_GBC_x" becomes "_GBC_x_2".
		String idName = sheetInstance > 0 ? rnMapInfo.getNameName() + "_" + sheetInstance : rnMapInfo.getNameName();
		String nf = null;
		// When the data cell sits where the template cell does, a single-cell reference is written
		// even if the template range is larger.
		if (templateRange.getColumnIndex() == loc.col && templateRange.getRowIndex() == loc.row) {
			// 域名与单元格相同。
			rnMapInfo.getRefersToFormula();
			formulaBuilder.setLength(0);
			nf = formulaBuilder.append("'").append(dataSheetName).append("'!$").append(CellReference.convertNumToColString(loc.col))
				.append("$").append(loc.row + 1).toString();
		} else {
			// 定义名称
			formulaBuilder.setLength(0);
			// Otherwise the template range's size is kept from the found cell; template size 2x2
			// with data cell at row 9, column 4 gives $E$10:$F$11.
			if (templateRange.getColumnCount() > 1  || templateRange.getRowCount() > 1) {
				nf = formulaBuilder.append("'").append(dataSheetName).append("'!$").append(CellReference.convertNumToColString(loc.col))
					.append("$").append(loc.row + 1).append(":").append(CellReference.convertNumToColString(loc.col + templateRange.getColumnCount() - 1)).append("$")
					.append(loc.row + templateRange.getRowCount()).toString();
			} else {
				nf = formulaBuilder.append("'").append(dataSheetName).append("'!$").append(CellReference.convertNumToColString(loc.col))
					.append("$").append(loc.row + 1).toString();
			}
		}	

		defineName(idName, nf, sheetIndex);	
	}

	/**
	 * Last formula written by defineName for each name, so identical rewrites are skipped and a
	 * changed one replaces the old name.
	 */
	private Map<String, String> definedNames = new HashMap<String, String>();
		
	private void defineName(String idName, String nf, int sheetIndex) {
		String lastRf = definedNames.get(idName);
		// An identical formula is skipped; a different one removes the existing name before
		// creating the new one.
		if (StringUtils.equals(lastRf, nf)) {
			return;
		}
		if (!StringUtils.isEmpty(lastRf)) {
			this.dataBook.removeName(idName);
		}
		try {
			Name name = this.dataBook.createName();
			name.setSheetIndex(sheetIndex);
			name.setNameName(idName);
			name.setRefersToFormula(nf);
			// Cached only after creation succeeds, so a failed name is retried on the next call.
			definedNames.put(idName, nf);
		} catch (Exception e2) {
			log.error(new StringBuilder("new name: ").append(idName).append(" => ").append(nf).toString(), e2);
		}		
	
	}

	private boolean hasLoops;
	/**
	 * Reset by matchTemplateSheet for each sheet and filled by collectMapInfos.
	 */
	private List<MapLoop> loops; 
	/**
	 * One matcher per tagger; its fields are overwritten on each tryRegularTemplate call.
	 */
	RegularTemplateMatcher regularMatcher = new RegularTemplateMatcher();
	
	/**
	 * 匹配按行展开的元组或循环。
	 * 
	 * @param dataSheet
	 * @param tplSheet
	 * @param tplRange
	 * @param loopInfo
	 * @param sm
	 * @param columnIndex
	 * @param sheetInstance
	 */
	private void matchLoopRows(Sheet dataSheet, Sheet tplSheet, Range tplRange, IMapInfo loopInfo,
			SheetMapping sm, int columnIndex, int sheetInstance) {
		if (tplRange.getRowIndex() >= mappedGrid.rows.length) {
			return;
		}

		// Column-expanding tuples and loops are delegated to matchLoopColumns.
		XlRange xr = XlRange.create(tplRange);
		if (loopInfo instanceof MapTuple) {
			if (((MapTuple)loopInfo).getEffectiveExpandDirection(xr) == ExpandDirection.Column) {
				matchLoopColumns(dataSheet, tplSheet, tplRange, loopInfo, sm, columnIndex, sheetInstance);
				return;
			}
		} else if (loopInfo instanceof ForEach && ((ForEach)loopInfo).getEffectiveExpandDirection(xr) == ExpandDirection.Column) {
			matchLoopColumns(dataSheet, tplSheet, tplRange, loopInfo, sm, columnIndex, sheetInstance);
			return;
		}	
		
		MapInfoSlots rr = mappedGrid.rows[tplRange.getRowIndex()];
		int selectedColumnIndex = columnIndex;
		// With no index from a parent, the template row's ids are used: a single id shared by all
		// its cells is preferred, otherwise the first.
		if (selectedColumnIndex == -1) {
			int[]  ids = rr.getAllIds();
			if (ids.length == 0) {
				return;
			}
			selectedColumnIndex = ids[0];
			if (ids.length > 1) {
				// 优选所有元素都匹配的行
				int[] newIds = null;
				for (int cid : ids) {
					if (rr.allHaveId(cid)) {
						if (newIds == null) {
							newIds = new int[1];
							newIds[0] = cid;
						} else {
							newIds = ArrayUtils.add(newIds, cid);
						}
					}
				}
				if (newIds != null && newIds.length == 1) {
					selectedColumnIndex = newIds[0];
				}
			}
		}

		int sheetIndex = this.dataBook.getSheetIndex(dataSheet);

		if (loopInfo.getChildren() == null) {
			return;
		}
		for (IMapInfo mi : loopInfo.getChildren()) {
			Range tplRange2;
			switch (mi.getMapType()) {
			case Tuple:
			case Loop:
			case AxisTuple:
				try {
					Name tplName = getDefinedName(mi.getName());
					tplRange2 = getRange(mi.getName());
					if (tplName != null && tplRange2 != null) {
						// Nested tuples get the parent's index shifted by their row offset; for
						// example parent at template row 5 with index 20 passes 22 to a child at
						// row 7.
						matchLoopRows(dataSheet, tplSheet, tplRange2, mi, sm, 
								selectedColumnIndex + (tplRange2.getRowIndex() - tplRange.getRowIndex()), sheetInstance);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				break;
			default:
				try {
					// Items are named at the slot whose first index equals the selected index.
					MappedCell mc = rr.findCell(mi);
					if (mc != null) {
						Candidate aa = mc.findSlotByFirst(selectedColumnIndex);
						if (aa != null) {
							addNameForCell(getDefinedName(mi.getName()), aa, sheetIndex, getRange(mi.getName()),
									tplSheet.getSheetName(), dataSheet.getSheetName(), sheetInstance);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		// The span is widened over every template row of the tuple; indices 0 and 1 are the first
		// and last data rows, 2 and 3 the first and last columns, so {9, 12, 1, 4} gives
		// $B$10:$E$13.
		int[] tmpSpan = rr.getSpan(selectedColumnIndex, loopInfo);
		for (int i = 1; i < tplRange.getRowCount(); i++) {
			int[] ranges2 = rr.getSpan(selectedColumnIndex + i, loopInfo);
			if (ranges2[1] > tmpSpan[1]) {
				tmpSpan[1] = ranges2[1];
			}
			if (ranges2[3] > tmpSpan[3]) {
				tmpSpan[3] = ranges2[3];
			}
		}

		String idName = sheetInstance > 0 ? new StringBuilder(loopInfo.getName()).append("_").append(sheetInstance).toString()
				: loopInfo.getName();

		formulaBuilder.setLength(0);
		String sheetInstanceName = dataSheet.getSheetName().replace("'", "''");
		String nf = formulaBuilder.append("'").append(sheetInstanceName).append("'!$").append(CellReference.convertNumToColString(tmpSpan[2]))
			.append("$").append(tmpSpan[0] + 1).append(":").append(CellReference.convertNumToColString(tmpSpan[3]))
			.append("$").append(tmpSpan[1] + 1).toString();
		defineName(idName, nf, sheetIndex);	
	}

	/**
	 * 匹配按列展开的元组或循环。
	 */
	private void matchLoopColumns(Sheet dataSheet, Sheet tplSheet, Range tplRange, IMapInfo loopInfo,
			SheetMapping sm, int rowIndex, int sheetInstance) {
		if (tplRange.getRowIndex() >= mappedGrid.rows.length) {
			return;
		}
		XlRange xr = XlRange.create(tplRange);
		int selectedRowIndex = rowIndex;
		if (selectedRowIndex == -1) {
			// A column owner with exactly one index, as set by assignColumns, decides the index;
			// otherwise the most complete index among the column's cells.
			CellRow2 column = mappedGrid.getColumn(xr.getColIndex());
			if (column != null && column.owner != null && column.owner.indexes != null && column.owner.indexes.length == 1) {
				selectedRowIndex = column.owner.indexes[0];
			} else {
				int[] ids = mappedGrid.collectColumnIndexes(xr);
				if (ids.length == 0) {
					return;
				}
				selectedRowIndex = ids[0];
				if (ids.length > 1) {
					int[] newIds = null;
					for (int cid : ids) {
						if (mappedGrid.allCellsHaveIndex(cid, xr)) {
							if (newIds == null) {
								newIds = new int[] { cid };
							} else {
								newIds = ArrayUtils.add(newIds, cid);
							}
						}
					}
					if (newIds != null && newIds.length == 1) {
						selectedRowIndex = newIds[0];
					}
				}
			}
		}
		int sheetIndex = this.dataBook.getSheetIndex(dataSheet);
		if (loopInfo.getChildren() == null) {
			return;
		}
		for (IMapInfo mi : loopInfo.getChildren()) {
			// Only Tuple and Loop children recurse here; AxisTuple children fall through to the
			// item branch.
			switch (mi.getMapType()) {
			case Tuple:
			case Loop:
				try {
					Name tplName = getDefinedName(mi.getName());
					Range tplRange2 = getRange(mi.getName());
					if (tplName != null && tplRange2 != null) {
						// Nested entries get the parent's index shifted by their column offset.
						matchLoopRows(dataSheet, tplSheet, tplRange2, mi, sm,
								selectedRowIndex + (tplRange2.getColumnIndex() - tplRange.getColumnIndex()), sheetInstance);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			default:
				try {
					MappedCell mc = mappedGrid.findCellByInfoInRange(mi, xr);
					if (mc != null) {
						Candidate aa = mc.findSlotBySecond(selectedRowIndex);
						if (aa != null) {
							addNameForCell(getDefinedName(mi.getName()), aa, sheetIndex, getRange(mi.getName()),
									tplSheet.getSheetName(), dataSheet.getSheetName(), sheetInstance);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		int[] tmpSpan = mappedGrid.findSpanFor(selectedRowIndex, loopInfo, xr);
		String idName = sheetInstance > 0 ? new StringBuilder(loopInfo.getName()).append("_").append(sheetInstance).toString()
				: loopInfo.getName();
		formulaBuilder.setLength(0);
		String sheetInstanceName = dataSheet.getSheetName().replace("'", "''");
		String nf = formulaBuilder.append("'").append(sheetInstanceName).append("'!$").append(CellReference.convertNumToColString(tmpSpan[2]))
			.append("$").append(tmpSpan[0] + 1).append(":").append(CellReference.convertNumToColString(tmpSpan[3]))
			.append("$").append(tmpSpan[1] + 1).toString();
		defineName(idName, nf, sheetIndex);
	}
	
	private void matchTuple(Sheet dataSheet, Sheet tplSheet, 
			Range tplRange, IMapInfo parentMi, SheetMapping sm) {
		// Flags from the tuple's template range: checked marks a single-row tuple, dirty a
		// single-column tuple, locked that some child uses a regex, visible a regular template.
		SheetTagContext st = new SheetTagContext();
		if (parentMi instanceof ITuple) {
			st.tuple = (ITuple) parentMi;
			st.sheetMapping = sm;
			st.rowIndex = tplRange.getRowCount();
			st.colIndex = tplRange.getColumnCount();
			st.checked = st.rowIndex == 1;
			st.dirty = st.colIndex == 1;
			st.locked = st.tuple.containRegexMatch();
			st.visible = parentMi instanceof MapTuple ? ((MapTuple) parentMi).isRegularTemplate(true) : false;
		}
		// step 1:先匹配使用正则表达式的子项目，确定候选行
		if (st.locked && st.checked) {
			for (IMapInfo mi : parentMi.getChildren()) {
				if (mi.isRegexMatch()) {
					Range tr;
					try {
						tr = getRange(mi.getName());
						if (tr == null) {
							continue;
						}
					} catch (Throwable ex) {					
						continue;
					}
					switch (mi.getMapType()) {
					case Tuple:
					case Loop:
					case AxisTuple:
						break;
					default:
						matchTupleItem(this.sheetGrid, this.mappedGrid, tr, mi, sm, st);
						break;
					}
				}
				for (MapInfoSlots r : st.pages) {
					int[] rowIds = r.getVisibleIds();
					if (st.rowKeys == null) {
						st.rowKeys = new HashSet<Integer>();
						for (int i : rowIds) {
							st.rowKeys.add(i);
						}
						continue;
					}
					for (Integer rowId : rowIds) {
						if (!st.rowKeys.contains(rowId)) {
							st.rowKeys.remove(rowId);
						}
					}
				}
				if (st.dirty) {
					for (CellRow2 r2 : st.nodes) {
						int[] colIds = r2.flaggedSlotSeconds();
						if (st.colKeys == null) {
							st.colKeys = new HashSet<Integer>();
							for (int i : colIds) {
								st.colKeys.add(i);
							}
							continue;
						}
						for (Integer colId : colIds) {
							if (!st.colKeys.contains(colId)) {
								st.colKeys.remove(colId);
							}
						}
					}
				}
			}
		}
		
		// step 2:子项目优先查找位置。
		for (IMapInfo mi : parentMi.getChildren()) {
			Range tr;
			try {
				tr = getRange(mi.getName());
				if (tr == null) {
					continue;
				}
			} catch (Throwable ex) {
				System.err.println(ex.getMessage());
				continue;
			}
			
			switch (mi.getMapType()) {
			case Tuple:
			case Loop:
			case AxisTuple:
				matchTuple(dataSheet, tplSheet, tr, mi, sm);
				continue;
			default:
			}
			// Regex children already matched in step 1 are not matched again.
			if (st.locked && st.checked && mi.isRegexMatch()) {
				continue;
			}
			matchTupleItem(this.sheetGrid, this.mappedGrid, tr, mi, sm, st);
		}
		
		// Assigns data rows or columns to the tuple once all children have slots; regular
		// templates then fail loudly on any unmatched column.
		assignRows(st);
		if (st.visible && st.tuple != null) {
			    checkUnmatchedColumns(st);
		} 
		return;
	}

	/**
	 * Lists the captions of every item child whose template cell found no slot and throws
	 * TaggingRuntimeException with them, which ends tagging of this sheet.
	 */
	private void checkUnmatchedColumns(SheetTagContext st) {
		StringBuilder sb = new StringBuilder();
		for (IMapInfo mi : st.tuple.getChildren()) {
			Range r = null;
			try {
				r = getRange(mi.getName());
				if (r == null) {
					continue;
				}
			} catch (Throwable ex) {
				System.err.println(ex.getMessage());
				continue;				
			}	
			if (mi instanceof MapItemType) {
				MapItemType mt = (MapItemType) mi;
				Cell cf = r.getCell(0, 0);
				int rowIndex = cf.getRowIndex();
				int columnIndex = cf.getColumnIndex();
				MapInfoSlots ri = mappedGrid.getRow(rowIndex);
				if (ri != null && columnIndex < ri.cells.length) {
					MappedCell tc = ri.cells[columnIndex];
					if (tc == null) {
						continue;
					}
					if (tc.slots == null) {
						// 该列未找到
						if (sb.length() != 0) {
							sb.append("、");
						}
						if (StringUtils.isEmpty(mt.getCaption()) && StringUtils.isEmpty(mt.getColumnName()) && 
								StringUtils.isEmpty(mt.getConcept()) && StringUtils.isEmpty(mt.getLabel())) {
							mt.getConcept();
						}
						sb.append("“").append(mt.getCaption()).append("”");
					}
				}
			}
		}
		if (sb.length() > 0) {
			sb.insert(0, "列：");
			sb.append("未找到，请检查Excel文件是否和模板一致！");
			throw new TaggingRuntimeException(sb.toString());
		}

	}
	
	/**
	 * 匹配元组的条件列
	 * 
	 * @param sheetGrid
	 * @param mappedGrid
	 * @param tplRange
	 * @param mi
	 * @param sm
	 * @param st
	 */
	private void matchTupleItem(SheetGrid sheetGrid, SheetMatrix mappedGrid, Range tplRange,
			IMapInfo mi, SheetMapping sm, SheetTagContext st) {
		// Records the template row, and for single-column tuples the template column, for the
		// later assignment step.
		try {
			Cell idx = tplRange.getCell(0, 0);
			int rowIndex2 = idx.getRowIndex();
			int columnIndex2 = idx.getColumnIndex();
			MapInfoSlots rw = mappedGrid.getRow(rowIndex2);
			if (rw == null) {
				log.info("Should not occur, template sheet row missing.");
				return;			
			}
			st.pages.add(rw);
			MappedCell mc = rw.cells[columnIndex2];		
			if (mc == null) {
				return;
			}
			if (st.dirty) { 
				CellRow2 owner = mappedGrid.getColumn(columnIndex2);
				owner.putCell(mc);
				st.nodes.add(owner);
			}
			
			if (mc.sideBorder) {
				if (this.resolver == null) {
					this.resolver = new SheetTagger(this.mappedGrid, this.sheetGrid);
				}
				ExcelRegion groupInfo = this.resolver.findGroup(mc);
				DataRegion[] blocks = groupInfo.getBlocks();
				if (blocks == null || blocks.length == 0) {
					matchTupleItemInRule(sheetGrid, mappedGrid, tplRange, mi, sm, st, null);
					return;
				}
	    		for (DataRegion block : blocks) {
	    			ExcelRegion sc = block.getSheet();
	    			if (sc != groupInfo) {
	    				continue;
	    			}
	    			// A block with first row -1 is the table's header area, so the item gets no
	    			// slot there.
	    			if (block.getFirstRow() == -1) {
	    				// 如果是标题区
		    			mc.slots = null;
		    		} else {
		    			matchTupleItemInRule(sheetGrid, mappedGrid, tplRange, mi, sm, st, block);
		    		}
	    		}
	    		return;			
			}
			matchTupleItemInRule(sheetGrid, mappedGrid, tplRange, mi, sm, st, null);
			
		} catch (Throwable e3) {
			// Exceptions are logged and only affect this item.
			log.error(String.format("find tuple item [%s] data cell exception: [%s]", mi.getName(), mi.toString()), e3);
		}
	}

	/**
	 * 根据行标题与列标题匹配元组中元素的位置。
	 */
	private void matchTupleItemInRule(SheetGrid sheetGrid, SheetMatrix mappedGrid, Range tplRange,
			IMapInfo mi, SheetMapping sm, SheetTagContext st, DataRegion region) {
		// Tuple version of matchItemInRegion: rows that already hold this map info are excluded,
		// spreading across columns only happens for multi-column tuples, and negative scores are
		// allowed.
		Candidate probe = new Candidate(-1, -1);
		Cell idx = tplRange.getCell(0, 0);
		int rowIndex = idx.getRowIndex();
		int columnIndex = idx.getColumnIndex();
		MapInfoSlots rw = mappedGrid.getRow(rowIndex);
		if (rw == null) {
			log.info("Should not occur, template sheet row missing.");
			return;
		}
		st.pages.add(rw);
		boolean rowHeaderFound = false;
		boolean hasRowLabel = false;
		MappedCell mc = rw.cells[columnIndex];
		if (st.dirty) {
			CellRow2 owner = mappedGrid.getColumn(columnIndex);
			owner.putCell(mc);
			st.nodes.add(owner);
		}
		boolean inRegion = region != null;
		ExcelRegion group = inRegion ? region.getSheet() : null;
		int columnLimit = inRegion && group != null ? group.getColCount() : -1;
		Map<Candidate, Candidate> candidates = new HashMap<Candidate, Candidate>();
		// 向左查找行标题
		for (int i = columnIndex - 1; i > -1; i--) {
			MappedCell left = rw.cells[i];
			if (left != null && (!inRegion || left.sideBorder)) {
				boolean isLabel = left.hasLabel();
				hasRowLabel = hasRowLabel || isLabel;
				if (isLabel && left.spans != null) {
					rowHeaderFound = true;
					int offset = columnIndex - i;
					int width = rw.countRun(i + 1);
					for (TaggedCell tc : left.spans) {
						probe.row = tc.row;
						probe.col = tc.col + offset;
						Candidate found = candidates.get(probe);
						if (found == null) {
							found = probe.copy();
							candidates.put(found, found);
						}
						found.addEntry(tc, true);
						mappedGrid.collectLeftCells(found, rowIndex, i);
						if (!st.dirty) {
							CellRow dataRow = this.sheetGrid.rows[tc.row];
							int length = dataRow.cells.length;
							for (int k = tc.col + 1 + width; k < length; k++) {
								if (k != found.col) {
									probe.col = k;
									Candidate other = candidates.get(probe);
									if (other == null) {
										other = probe.copy();
										candidates.put(other, other);
									}
									other.mergeWithin(found);
								}
							}
						}
					}
				}
			}
		}
		// Without row labels, an item whose own label matched exactly one data cell uses that cell
		// as its candidate.
		if (!hasRowLabel && mc.hasLabel() && mc.spans != null && mc.spans.length == 1) {
			TaggedCell tc = mc.spans[0];
			probe.row = tc.row;
			probe.col = tc.col;
			Candidate found = candidates.get(probe);
			if (found == null) {
				found = probe.copy();
				candidates.put(found, found);
			}
			found.addEntry(tc, true);
		}
		if (hasRowLabel && !rowHeaderFound) {
			return;
		}
		// 同行没有标题时，在上面两行中查找
		if (!hasRowLabel && candidates.size() == 0) {
			for (int up = 1; up < 3; up++) {
				int upperRow = rowIndex - up;
				if (upperRow >= 1 && candidates.size() <= 0) {
					MapInfoSlots rw2 = mappedGrid.getRow(upperRow);
					for (int min = Math.min(1, columnIndex - 1); min > -1; min--) {
						MappedCell left = rw2.cells[min];
						if (left != null && (!inRegion || left.sideBorder)) {
							boolean isLabel = left.hasLabel();
							hasRowLabel = hasRowLabel || isLabel;
							if (isLabel && left.spans != null) {
								rowHeaderFound = true;
								int offset = columnIndex - min;
								List<String> titles = new ArrayList<String>();
								boolean directAbove = false;
								for (int i = rowIndex - 1; i > -1; i--) {
									MapInfoSlots rw3 = mappedGrid.getRow(i);
									MappedCell upper = rw3 != null ? rw3.getCell(columnIndex) : null;
									if (upper == null || !upper.sideBorder) {
										break;
									}
									if (upper.hasLabel() && !StringUtils.isEmpty(upper.label)) {
										if (!titles.contains(upper.label)) {
											titles.add(upper.label);
										}
										if (i == rowIndex - 1) {
											directAbove = true;
										}
									}
								}
								// The column titles stacked above the item are matched upward in
								// the data sheet, trying columns at growing distance right and
								// left; a column matching every title sets the offset.
								if (!titles.isEmpty()) {
									// 查找与列标题最相符的数据列
									int bestHits = -1;
									int bestColumn = -1;
									for (int dist = 0; dist < columnIndex; dist++) {
										boolean[] directions = new boolean[2];
										directions[0] = true;
										for (boolean right : directions) {
											int col = columnIndex + (right ? 1 : -1) * dist;
											for (TaggedCell tc : left.spans) {
												int start = tc.row + up;
												int hits = 0;
												for (int r = start; r > -1; r--) {
													TaggedCell cell = sheetGrid.getCell(r, col);
													if (cell == null || !cell.bothBorders) {
														break;
													}
													if (!StringUtils.isEmpty(cell.text) && titles.contains(cell.text)) {
														hits++;
													}
												}
												if (hits > 0 && hits > bestHits) {
													bestHits = hits;
													bestColumn = col;
													if (bestHits == titles.size()) {
														break;
													}
												}
											}
											if (bestHits == titles.size()) {
												break;
											}
										}
										if (bestHits == titles.size()) {
											break;
										}
									}
									if (bestHits >= titles.size() && bestColumn != -1) {
										offset = bestColumn - min;
									} else if (directAbove) {
										return;
									}
								}
								int width = rw2.countRun(min + 1);
								for (TaggedCell tc : left.spans) {
									probe.row = tc.row + up;
									probe.col = tc.col + offset;
									Candidate found = candidates.get(probe);
									if (found == null) {
										found = probe.copy();
										candidates.put(found, found);
									}
									found.addEntry(tc, true);
									mappedGrid.collectLeftCells(found, rowIndex, min);
									CellRow dataRow = this.sheetGrid.rows[tc.row];
									// In a table, spreading across columns stops at the group's
									// column count.
									int limit = columnLimit != -1 ? columnLimit : dataRow.cells.length;
									for (int k = tc.col + 1 + width; k < limit; k++) {
										if (k != found.col) {
											probe.col = k;
											Candidate other = candidates.get(probe);
											if (other == null) {
												other = probe.copy();
												candidates.put(other, other);
											}
											other.mergeWithin(found);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		boolean hasColumnLabel = false;
		boolean columnHeaderFound = false;
		int gapCount = 0;
		int labelCount = -1;
		int firstRow = region == null ? -1 : region.getFirstRow();
		int lastRow = region == null ? -1 : region.getLastRow();
		// 向上查找列标题
		for (int i = rowIndex - 1; i > -1 && (!inRegion || group == null || i >= group.getFirstRow()); i--) {
			MapInfoSlots rw2 = mappedGrid.getRow(i);
			if (rw2 != null && columnIndex < rw2.cells.length) {
				MappedCell upper = rw2.cells[columnIndex];
				if (upper != null) {
					boolean isLabel = upper.hasLabel() && upper.getMapInfo() == null;
					hasColumnLabel = hasColumnLabel || isLabel;
					if (isLabel) {
						labelCount++;
						if (upper.spans == null) {
							gapCount++;
						}
					}
					if (isLabel && upper.spans != null) {
						double weight = -0.01 * gapCount;
						gapCount = 0;
						columnHeaderFound = true;
						int offset = rowIndex - i;
						for (TaggedCell tc : upper.spans) {
							if (!inRegion || region == null || tc.row + offset >= region.getFirstRow() && tc.row + offset <= region.getLastRow()) {
								int dataRowIndex = tc.row + offset;
								probe.row = dataRowIndex;
								probe.col = tc.col;
								Candidate cand = probe.copy();
								cand.addEntry(tc, false);
								mappedGrid.collectUpwardCells(cand, i, columnIndex, false, firstRow, lastRow);
								if (weight != 0.0) {
									cand.weight = weight;
								}
								// Rows already holding this map info are skipped so repeated tuple
								// items land on distinct rows.
								if (!rowHasMapInfo(dataRowIndex, mi)) {
									Candidate found = candidates.get(cand);
									if (found == null) {
										candidates.put(cand, cand);
									} else {
										found.absorb(cand);
										candidates.put(found, found);
									}
								}
								// Spreading down later rows only happens when the template row has
								// row labels.
								if (hasRowLabel) {
									int length = this.sheetGrid.rows.length;
									for (int k = tc.row + 1; k < length && (!inRegion || region == null || k <= region.getLastRow()); k++) {
										if (k != cand.row && !rowHasMapInfo(k, mi)) {
											probe.row = k;
											Candidate other = candidates.get(probe);
											if (other == null) {
												other = probe.copy();
												candidates.put(other, other);
											}
											other.absorb(cand);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		if (hasColumnLabel && !columnHeaderFound) {
			return;
		}
		if (candidates.size() == 0) {
			return;
		}
		// Starts below any weighted score so negative candidates can win; zero-score ties are
		// still not collected.
		int bestScore = -10000;
		Candidate[] best = null;
		boolean regexMatch = mi.isRegexMatch();
		for (Candidate cand : candidates.values()) {
			if (regexMatch) {
				if (!mi.isRegexMatch(getGridText(cand.row, cand.col))) {
					continue;
				}
				// Regex matches are flagged so assignColumns can prefer them.
				cand.flagged = true;
			}
			if (st.rowKeys != null && st.checked && st.locked && !st.rowKeys.contains(cand.row)) {
				continue;
			}
			int score = cand.totalScore();
			if (score > bestScore) {
				best = new Candidate[] { cand };
				bestScore = score;
				continue;
			}
			if (score == bestScore && bestScore != 0) {
				if (best == null) {
					best = new Candidate[] { cand };
					continue;
				}
				best = ArrayUtil.append(best, cand);
			}
		}
		if (best == null) {
			best = new Candidate[0];
		}
		// A single-column tuple with all best candidates on one row takes the first in natural
		// order.
		if (best.length > 0 && st.dirty && Candidate.allSameRow(best)) {
			Arrays.sort(best);
			mc.setSlots(new Candidate[] { best[0] });
			return;
		}
		mc.setSlots(best);
		narrowSlots(mc, region);
		Candidate[] slots = mc.slots;
		if (slots != null && slots.length > 1 && !rowHeaderFound) {
			boolean sameColumn = true;
			int firstColumn = -1;
			for (Candidate cand : slots) {
				if (firstColumn == -1) {
					firstColumn = cand.col;
				} else if (firstColumn != cand.col) {
					sameColumn = false;
					break;
				}
			}
			// Candidates in one column are claimed from the top, so repeated items fill successive
			// rows.
			if (sameColumn) {
				// 同一列的多个候选，依次选用第一个未被占用的单元格
				Candidate.sortByRow(slots);
				for (Candidate cand : slots) {
					if (cand.row < this.sheetGrid.rows.length) {
						CellRow dataRow = this.sheetGrid.rows[cand.row];
						if (dataRow != null) {
							TaggedCell tc = cand.col < dataRow.cells.length ? dataRow.cells[cand.col] : null;
							if (tc == null) {
								tc = new TaggedCell();
								try {
									dataRow.setCell(cand.col, tc);
								} catch (Throwable ex) {
									ex.printStackTrace();
								}
							}
							if (tc.getMapInfo() == null) {
								mc.setSlots(new Candidate[] { cand });
								tc.setMapInfo(mi);
								return;
							}
						}
					}
				}
				if (mc.slots.length > 1 && mc.getMapInfo() instanceof MapItemType) {
					MapItemType mit = (MapItemType) mc.getMapInfo();
					if (mit.getAxisValues() != null && mit.getAxisValues().size() > 0
							&& mit.getParent() instanceof SheetMapping) {
						mc.setSlots((Candidate[]) null);
						return;
					}
				}
			}
		}
		mc.setSlots(slots);
	}

	/**
	 * True when the data row already holds this map info; rows beyond the grid count as free.
	 */
	private boolean rowHasMapInfo(int row, IMapInfo mi) {
		if (row < sheetGrid.rows.length) {
			CellRow dataRow = sheetGrid.rows[row];
			return dataRow != null ? dataRow.containsMapInfo(mi) : false;
		}
		return false;
	}

	private void removeTitleRows(SheetTagContext st, Set<Integer> rowIds) {
		CellRow[] dataRows = sheetGrid.rows;
		MapInfoSlots[] titleRows = mappedGrid.getFilledRows();
		if (titleRows != null && titleRows.length > 1) {
			for (Integer id : rowIds) {
				int row = id;
				if (row >= dataRows.length) {
					rowIds.remove(id);
					continue;
				}
				CellRow dataRow = dataRows[row];
				if (dataRow.cells.length == 0) {
					rowIds.remove(id);
					continue;
				}
				String first = dataRow.cells[0] != null ? dataRow.cells[0].text : null;
				if (!StringUtils.isEmpty(first)) {
					for (int i = 0; i < titleRows.length; i++) {
						MappedCell mc = titleRows[i].cells[0];
						if (mc != null && StringUtils.equals(first, mc.label)) {
							rowIds.remove(id);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * 为元组的每个模板行确定数据行。
	 */
	private void assignRows(SheetTagContext st) {
		// Single-column tuples assign columns instead.
		if (st.tuple == null || loops == null) {
			return;
		}
		if (st.dirty) {
			assignColumns(st);
			return;
		}
		Set<Integer> rowCandidates = st.collectRowIds();
		for (MapInfoSlots rw : st.pages) {
			int length = rw.cells.length;
			Set<Integer> rowIds = new HashSet<Integer>();
			CellRow[] dataRows = sheetGrid.rows;
			// Single-row regex tuples take the candidate ids visible in this template row.
			if (st.checked && st.locked) {
				for (Integer id : rowCandidates) {
					if (rw.hasVisibleId(id.intValue())) {
						rowIds.add(id);
					}
				}
			}
			// Otherwise ids whose data cell array length is closest to the template row's are
			// chosen, widening the tolerance from 0 to 4; for example a template length of 8 first
			// accepts 8, then 7 or 9.
			if (rowIds.size() == 0) {
				// 按单元格数量相近选择
				for (int diff = 0; diff < 5; diff++) {
					for (Integer id : rowCandidates) {
						if (id.intValue() < dataRows.length
								&& Math.abs(dataRows[id.intValue()].cells.length - length) <= diff) {
							rowIds.add(id);
						}
					}
					if (rowIds.size() > 0) {
						break;
					}
				}
			}
			int pos = -1;
			int[] ids = new int[rowIds.size()];
			for (Integer id : rowIds) {
				pos++;
				ids[pos] = id;
			}
			MappingEntry entry = new MappingEntry();
			entry.indexes = ids;
			entry.mapInfo = st.tuple;
			// Regular templates may move the chosen rows up when the headers above do not line up.
			if (st.visible && ids.length > 0) {
				try {
					shiftRows(st, entry, rw);
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
			rw.owner = entry;
		}
	}

	/**
	 * 为元组的每个模板列确定数据列。
	 */
	private void assignColumns(SheetTagContext st) {
		// For each template column the tuple's data column is chosen: flagged regex candidates
		// when locked, otherwise the column most often proposed by the column's cells.
		if (st.tuple == null || loops == null) {
			return;
		}
		Set<Integer> colCandidates = st.collectColIds();
		for (CellRow2 column : st.nodes) {
			Set<Integer> colIds = new HashSet<Integer>();
			if (st.dirty && st.locked) {
				for (Integer id : colCandidates) {
					if (column.hasFlaggedSlot(id.intValue())) {
						colIds.add(id);
					}
				}
			}
			if (colIds.size() == 0) {
				// 选用出现次数最多的列
				Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
				for (MappedCell mc : column.cells) {
					if (mc != null && mc.slots != null) {
						for (Candidate cand : mc.slots) {
							Integer count = counts.get(cand.col);
							counts.put(cand.col, count != null ? count.intValue() + 1 : 1);
						}
					}
				}
				int maxCount = 0;
				int bestColumn = -1;
				for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
					// Strictly greater counts win, so among equal counts the first in HashMap
					// iteration order is kept.
					if (entry.getValue().intValue() > maxCount) {
						maxCount = entry.getValue();
						bestColumn = entry.getKey();
					}
				}
				if (bestColumn != -1) {
					colIds.add(bestColumn);
				}
			}
			int pos = -1;
			int[] ids = new int[colIds.size()];
			for (Integer id : colIds) {
				pos++;
				ids[pos] = id;
			}
			MappingEntry entry = new MappingEntry();
			entry.indexes = ids;
			entry.mapInfo = st.tuple;
			column.owner = entry;
		}
	}

	/**
	 * 若数据行上方的标题与模板不一致，则把数据行向上调整。
	 */
	private void shiftRows(SheetTagContext st, MappingEntry entry, MapInfoSlots rw) {
		// For each data row, template rows up to five above are compared with the data rows the
		// same distance above; shift grows until a level where all labels, or more than half,
		// cover the data row.
		if ((entry.mapInfo instanceof MapTuple ? (MapTuple) entry.mapInfo : null) == null) {
			return;
		}
		int tplRow = rw.indexIn(mappedGrid);
		if (tplRow == -1) {
			return;
		}
		int[] ids = entry.indexes;
		int length = ids.length;
		for (int i = 0; i < length; i++) {
			int dataRow = ids[i];
			int shift = 0;
			for (int k = 1; k < 6; k++) {
				int upperRow = tplRow - k;
				if (upperRow < 0) {
					break;
				}
				MapInfoSlots upper = mappedGrid.rows[upperRow];
				if (upper == null) {
					break;
				}
				int upperDataRow = dataRow - k;
				if (upperDataRow < 0) {
					break;
				}
				int labels = 0;
				int hits = 0;
				for (MappedCell mc : upper.cells) {
					if (mc != null && mc.hasLabel()) {
						labels++;
						if (mc.coversRow(upperDataRow)) {
							hits++;
						}
					}
				}
				// A row with no labels counts as matching, so it stops the search.
				if (labels == hits || hits > 0 && 1.0 * hits / labels > 0.5) {
					break;
				}
				shift = k;
			}
			// For example, no hits at distance 1 and full hits at distance 2 give shift 1, moving
			// data row 15 to 14 together with every slot of this template row on row 15.
			if (shift != 0) {
				int newRow = dataRow - shift;
				ids[i] = newRow;
				for (MappedCell mc : rw.cells) {
					if (mc != null && mc.slots != null) {
						for (Candidate cand : mc.slots) {
							if (cand.row == dataRow) {
								cand.row = newRow;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 获取名称在模板中引用的第一个单元格。
	 */
	private Cell firstCellOf(Name name) {
		// Returns the first referenced cell whose row exists; that cell itself may be null, and
		// any failure gives null.
		String sheetName;
		try {
			sheetName = name.getSheetName();
		} catch (Throwable ex) {
			return null;
		}
		try {
			Sheet sheet = templateBook.getSheet(sheetName);
			String rf = name.getRefersToFormula();
			for (CellReference ref : new AreaReference(rf, SpreadsheetVersion.EXCEL97).getAllReferencedCells()) {
				Row row = sheet.getRow(ref.getRow());
				if (row != null) {
					return row.getCell(ref.getCol());
				}
			}
			return null;
		} catch (Throwable ex) {
		}
		return null;
	}

	/**
	 * 规则模板（单行元组）的快速匹配。
	 */
	private class RegularTemplateMatcher {
		private Sheet templateSheet;
		private Sheet dataSheet;
		private MapTuple tuple;
		private int rowIndex;
		private List<MapItemType> items;
		private List<Range> ranges;
		private List<MappedCell> headerCells;
		private List<TaggedCell> dataCells;

		private boolean tryRegularTemplate(Sheet tplSheet, Sheet dataSheet, List<IMapInfo> mapInfos) {
			// Any other shape returns false so the full matcher runs.
			if (mapInfos.size() != 1) {
				return false;
			}
			IMapInfo info = mapInfos.get(0);
			if (info.getMapType() != MapType.Tuple) {
				return false;
			}
			tuple = (MapTuple) info;
			if (!tuple.isRegularTemplate(true)) {
				return false;
			}
			Range range = SmartTagging.this.getRange(tuple.getName());
			if (range != null && range.getRowCount() <= 1) {
				rowIndex = range.getRowIndex();
				if (!collectItems()) {
					return false;
				}
				this.templateSheet = tplSheet;
				this.dataSheet = dataSheet;
				// 查找各列标题不同的第一行
				int startRow = 0;
				for (; startRow < rowIndex; startRow++) {
					MapInfoSlots rw = SmartTagging.this.mappedGrid.rows[startRow];
					if (rw == null) {
						return false;
					}
					String first = null;
					boolean differs = false;
					for (int col = range.getColumnIndex(); col <= range.getColumnIndex() + range.getColumnCount(); col++) {
						if (col >= rw.cells.length || rw.cells[col] == null) {
							continue;
						}
						String label = rw.cells[col].label;
						if (first == null || label == first) {
							first = label;
							continue;
						}
						differs = true;
						break;
					}
					if (differs) {
						break;
					}
				}
				if (startRow == rowIndex) {
					return false;
				}
				int headerRow = findHeaderRow(startRow);
				if (headerRow == -1) {
					return false;
				}
				// A negative result throws TaggingRuntimeException, stopping tagging of this
				// sheet.
				int dataHeaderRow = findDataHeaderRow(startRow, headerRow);
				if (dataHeaderRow < 0) {
					throw new TaggingRuntimeException("未找到标题行，请检查Excel文件是否和模板一致！");
				}
				int valueRow = findFirstValueRow(headerRow, dataHeaderRow);
				int sheetIndex = SmartTagging.this.dataBook.getSheetIndex(dataSheet);
				int minCol = -1;
				int maxCol = 0;
				// findDataHeaderRow throws when any column is missing, so each dataCells entry is
				// non-null here.
				for (int i = 0; i < items.size(); i++) {
					MapItemType mit = items.get(i);
					int col = dataCells.get(i).col;
					Candidate loc = new Candidate(valueRow, col);
					addNameForRange(SmartTagging.this.getDefinedName(mit.getName()), loc, sheetIndex, loc,
							tplSheet.getSheetName(), dataSheet.getSheetName(), 0);
					if (col > maxCol) {
						maxCol = col;
					}
					if (minCol < 0 || col < minCol) {
						minCol = col;
					}
				}
				// The tuple itself is named from its leftmost to its rightmost item column on the
				// value row.
				Candidate start = new Candidate(valueRow, minCol);
				Candidate end = new Candidate(valueRow, maxCol);
				addNameForRange(SmartTagging.this.getDefinedName(tuple.getName()), start, sheetIndex, end,
						tplSheet.getSheetName(), dataSheet.getSheetName(), 0);
				SmartTagging.log.info("Use Regular Template: " + tplSheet.getSheetName());
				return true;
			}
			return false;
		}

		/**
		 * 按列顺序收集元组中的元素。
		 */
		private boolean collectItems() {
			// Orders Item children by template column with an insertion sort; for example columns
			// [2, 5] with 4 added give [2, 4, 5], and equal columns go after existing ones.
			items = new ArrayList<MapItemType>();
			ranges = new ArrayList<Range>();
			List<Integer> columns = new ArrayList<Integer>();
			for (IMapInfo info : tuple.getChildren()) {
				Range range = SmartTagging.this.getRange(info.getName());
				if (range == null) {
					continue;
				}
				// A child on another row means the tuple is not a single row, so the shortcut is
				// refused.
				if (range.getRowIndex() != rowIndex) {
					return false;
				}
				if (info.getMapType() != MapType.Item) {
					continue;
				}
				int columnIndex = range.getColumnIndex();
				int pos;
				for (pos = 0; pos < columns.size() && columnIndex >= columns.get(pos).intValue(); pos++) {
				}
				if (pos < columns.size()) {
					columns.add(pos, Integer.valueOf(columnIndex));
					items.add(pos, (MapItemType) info);
					ranges.add(pos, range);
				} else {
					columns.add(Integer.valueOf(columnIndex));
					items.add((MapItemType) info);
					ranges.add(range);
				}
			}
			return true;
		}

		/**
		 * 查找模板中各元素都有标题的行。
		 */
		private int findHeaderRow(int startRow) {
			// First pass from the top: a row where every item column has a non-empty label that
			// differs from the previous column's label.
			headerCells = new ArrayList<MappedCell>();
			for (int i = startRow; i < rowIndex; i++) {
				MapInfoSlots rw = SmartTagging.this.mappedGrid.rows[i];
				if (rw == null) {
					return -1;
				}
				boolean ok = true;
				String prev = null;
				headerCells.clear();
				for (Range range : ranges) {
					if (rw.cells.length <= range.getColumnIndex() || rw.cells[range.getColumnIndex()] == null) {
						ok = false;
						break;
					}
					String label = rw.cells[range.getColumnIndex()].label;
					if (StringUtils.isEmpty(label) || label == prev) {
						ok = false;
						break;
					}
					headerCells.add(rw.cells[range.getColumnIndex()]);
					prev = label;
				}
				if (ok) {
					return i;
				}
			}
			// Second pass from the bottom: a row where every item column is labelled, except that
			// the row directly above the tuple is rejected when most of it is hint text.
			for (int i = rowIndex - 1; i >= startRow; i--) {
				MapInfoSlots rw = SmartTagging.this.mappedGrid.rows[i];
				if (rw == null) {
					return -1;
				}
				boolean ok = true;
				headerCells.clear();
				for (Range range : ranges) {
					if (rw.cells.length <= range.getColumnIndex() || rw.cells[range.getColumnIndex()] == null) {
						ok = false;
						break;
					}
					if (StringUtils.isEmpty(rw.cells[range.getColumnIndex()].label)) {
						ok = false;
						break;
					}
					headerCells.add(rw.cells[range.getColumnIndex()]);
				}
				if (ok && rowIndex - 1 == i) {
					ok = !isHintRow(headerCells);
				}
				if (ok) {
					return i;
				}
			}
			// headerCells is left holding the found row's cells, or empty when none qualify.
			headerCells.clear();
			return -1;
		}

		/**
		 * 在Excel文件中查找与模板标题对应的标题行。
		 */
		private int findDataHeaderRow(int startRow, int headerRow) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < headerCells.size(); i++) {
				// Every header must have matched somewhere in the data sheet, otherwise all
				// missing captions are reported at once.
				TaggedCell[] spans = headerCells.get(i).spans;
				if (spans == null || spans.length == 0) {
					if (sb.length() != 0) {
						sb.append("、");
					}
					String caption = getColumnCaption(i);
					sb.append("“").append(caption).append("”");
				}
			}
			if (sb.length() > 0) {
				sb.insert(0, "列：").append("未找到，请检查Excel文件是否和模板一致！");
				throw new TaggingRuntimeException(sb.toString());
			}
			// The data header row is the row holding the most header matches, and it must hold at
			// least half; for example four headers need a row with two matches.
			Map<Integer, Integer> rowCounts = new HashMap<Integer, Integer>();
			for (int i = 0; i < headerCells.size(); i++) {
				for (TaggedCell tc : headerCells.get(i).spans) {
					Integer row = tc.row;
					Integer count = rowCounts.get(row);
					rowCounts.put(row, count == null ? 1 : count.intValue() + 1);
				}
			}
			int bestRow = -1;
			int bestCount = -1;
			for (Integer row : rowCounts.keySet()) {
				if (rowCounts.get(row).intValue() > bestCount) {
					bestRow = row;
					bestCount = rowCounts.get(row);
				}
			}
			if (bestCount == -1) {
				return -1;
			}
			if (bestCount * 2 < headerCells.size()) {
				return -1;
			}
			// Cells in the chosen row with the same text as a header are added to its matches.
			CellRow dataRow = SmartTagging.this.sheetGrid.rows[bestRow];
			if (dataRow != null) {
				for (int i = 0; i < headerCells.size(); i++) {
					MappedCell mc = headerCells.get(i);
					int length = dataRow.cells.length;
					for (int j = 0; j < length; j++) {
						TaggedCell tc = dataRow.cells[j];
						if (tc != null && mc.label == tc.text) {
							mc.addSpan(tc);
						}
					}
				}
			}
			StringBuilder duplicated = new StringBuilder();
			dataCells = new ArrayList<TaggedCell>();
			for (int i = 0; i < headerCells.size(); i++) {
				MappedCell mc = headerCells.get(i);
				List<TaggedCell> inRow = new ArrayList<TaggedCell>();
				for (TaggedCell tc : mc.spans) {
					if (tc.row == bestRow) {
						inRow.add(tc);
					}
				}
				// A header matching several cells in the row is disambiguated by comparing the
				// template labels above it with data cells at the same distance above each match.
				if (inRow.size() > 1) {
					// 根据上方的标题排除重复的单元格
					int distance = 0;
					for (int r = headerRow - 1; r >= startRow; r--) {
						distance++;
						MapInfoSlots rw = SmartTagging.this.mappedGrid.rows[r];
						if (rw == null || rw.cells.length <= mc.column) {
							break;
						}
						MappedCell upper = rw.cells[mc.column];
						if (upper != null && !StringUtils.isEmpty(upper.label)) {
							for (int k = inRow.size() - 1; k >= 0; k--) {
								TaggedCell tc = inRow.get(k);
								boolean same = false;
								if (tc.row - distance >= 0) {
									CellRow upperRow = SmartTagging.this.sheetGrid.rows[tc.row - distance];
									if (upperRow != null && upperRow.cells.length > tc.col) {
										TaggedCell upperCell = upperRow.cells[tc.col];
										same = upperCell != null && upperCell.text == upper.label;
									}
								}
								if (!same) {
									inRow.remove(k);
								}
							}
						}
						if (inRow.size() <= 1) {
							break;
						}
					}
				}
				// One match gives the data column, none is reported as missing, and more than one
				// is reported as duplicated.
				if (inRow.size() == 1) {
					dataCells.add(inRow.get(0));
				} else if (inRow.size() == 0) {
					dataCells.add(null);
				} else {
					if (duplicated.length() != 0) {
						duplicated.append("、");
					}
					duplicated.append("“").append(getColumnCaption(i)).append("”");
				}
			}
			if (duplicated.length() > 0) {
				duplicated.insert(0, "列：").append("重复，请检查Excel文件是否和模板一致！");
				throw new TaggingRuntimeException(duplicated.toString());
			}
			StringBuilder missing = new StringBuilder();
			for (int i = 0; i < dataCells.size(); i++) {
				if (dataCells.get(i) == null) {
					if (missing.length() != 0) {
						missing.append("、");
					}
					String caption = getColumnCaption(i);
					missing.append("“").append(caption).append("”");
				}
			}
			if (missing.length() > 0) {
				missing.insert(0, "列：").append("未找到，请检查Excel文件是否和模板一致！");
				throw new TaggingRuntimeException(missing.toString());
			}
			return bestRow;
		}

		/**
		 * 跳过标题下方的说明行，返回第一个数据行。
		 */
		private int findFirstValueRow(int headerRow, int dataHeaderRow) {
			// Template rows between the header and the tuple may be instruction rows; while the
			// data row at valueRow mirrors one (same match position or same hint word in more than
			// half of its cells) it is skipped.
			int valueRow = dataHeaderRow + 1;
			for (int i = headerRow + 1; i < rowIndex; i++) {
				MapInfoSlots rw = SmartTagging.this.mappedGrid.rows[i];
				int matched = 0;
				int total = 0;
				for (int j = 0; j < headerCells.size(); j++) {
					MappedCell mc = rw.cells[headerCells.get(j).column];
					if (mc != null) {
						total++;
						boolean found = false;
						TaggedCell dataCell = dataCells.get(j);
						if (mc.spans != null) {
							for (TaggedCell tc : mc.spans) {
								if (tc.col == dataCell.col && tc.row == valueRow) {
									found = true;
									break;
								}
							}
						}
						if (!found && valueRow < SmartTagging.this.sheetGrid.rows.length) {
							String label = mc.label;
							CellRow dataRow = SmartTagging.this.sheetGrid.rows[valueRow];
							if (dataCell.col < dataRow.cells.length && dataRow.cells[dataCell.col] != null
									&& containsSameHint(label, dataRow.cells[dataCell.col].text)) {
								found = true;
							}
						}
						if (found) {
							matched++;
						}
					}
				}
				// For example three cells with two matched give 4 <= 3 false and the data row is
				// skipped; one matched gives 2 <= 3 and valueRow is returned.
				if (matched * 2 <= total) {
					return valueRow;
				}
				valueRow++;
			}
			return valueRow;
		}

		/**
		 * Words marking instruction text: unit, format-is and please-fill-in.
		 */
		String[] hintWords = {"单位", "格式为", "请填写"};

		private boolean containsSameHint(String s1, String s2) {
			for (String word : hintWords) {
				if (s1 != null && s2 != null && s1.contains(word) && s2.contains(word)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * 判断是否多数单元格为填写说明。
		 */
		private boolean isHintRow(List<MappedCell> cells) {
			// True when at least half of the labelled cells contain a hint word; for example 2 of
			// 3 gives 4 >= 3. A list with no labels is never a hint row.
			int total = 0;
			int hints = 0;
			for (MappedCell mc : cells) {
				String label = mc.label;
				if (StringUtils.isEmpty(label)) {
					continue;
				}
				total++;
				for (String word : hintWords) {
					if (label.contains(word)) {
						hints++;
						break;
					}
				}
			}
			if (hints * 2 >= total && total > 0) {
				return true;
			}
			return false;
		}

		/**
		 * Falls back from the header label to the item's caption, column name, concept and label,
		 * in that order.
		 */
		private String getColumnCaption(int index) {
			if (headerCells.size() <= index) {
				return "";
			}
			MappedCell mc = headerCells.get(index);
			if (mc != null && mc.label != null) {
				return mc.label;
			}
			MapItemType mit = items.get(index);
			String caption = mit.getCaption();
			if (StringUtils.isEmpty(caption)) {
				caption = mit.getColumnName();
				if (StringUtils.isEmpty(caption)) {
					caption = mit.getConcept();
					if (StringUtils.isEmpty(caption)) {
						caption = mit.getLabel();
						if (StringUtils.isEmpty(caption)) {
							caption = mit.getConcept();
						}
					}
				}
			}
			return caption;
		}

		void addNameForRange(Name name, Candidate start, int sheetIndex, Candidate end, String tplSheetName,
				String dataSheetName, int sheetInstance) {
			if (name != null && end != null && start != null) {
				dataSheetName = dataSheetName.replace("'", "''");
				String idName = sheetInstance > 0
						? new StringBuilder(String.valueOf(name.getNameName())).append("_").append(sheetInstance).toString()
						: name.getNameName();
				// Counts are inclusive; start (9, 1) and end (9, 4) give a 1-row, 4-column
				// reference $B$10:$E$10.
				int rowCount = end.row - start.row + 1;
				int colCount = end.col - start.col + 1;
				String nf;
				StringBuilder fb = SmartTagging.this.formulaBuilder;
				// Equal start and end give counts of 1, so a single-cell reference is written.
				if (end.col == start.col && end.row == start.row) {
					name.getRefersToFormula();
					fb.setLength(0);
					if (rowCount <= 1 && colCount <= 1) {
						nf = fb.append("'").append(dataSheetName).append("'!$")
								.append(CellReference.convertNumToColString(start.col)).append("$").append(start.row + 1)
								.toString();
					} else {
						nf = fb.append("'").append(dataSheetName).append("'!$")
								.append(CellReference.convertNumToColString(start.col)).append("$").append(start.row + 1)
								.append(":").append(CellReference.convertNumToColString(start.col + colCount - 1)).append("$")
								.append(start.row + rowCount).toString();
					}
				} else {
					fb.setLength(0);
					if (colCount <= 1 && rowCount <= 1) {
						nf = fb.append("'").append(dataSheetName).append("'!$")
								.append(CellReference.convertNumToColString(start.col)).append("$").append(start.row + 1)
								.toString();
					} else {
						nf = fb.append("'").append(dataSheetName).append("'!$")
								.append(CellReference.convertNumToColString(start.col)).append("$").append(start.row + 1)
								.append(":").append(CellReference.convertNumToColString(start.col + colCount - 1)).append("$")
								.append(start.row + rowCount).toString();
					}
				}
				SmartTagging.this.defineName(idName, nf, sheetIndex);
			}
		}
	}
}
