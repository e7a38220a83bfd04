/*
 * Renders one worksheet as an HTML table and fills its mapped cells from facts of an XBRL
 * instance, following the sheet's mapping. setReportSetting, through setInstance, must run first:
 * it indexes the instance's facts by concept name and copies the period, identifier and currency
 * settings. beforeRender then picks the first workbook mapping that has a mapping for this sheet,
 * builds the period contexts and units, and fills multiplier and parameter cells. It then walks
 * the workbook's defined names for this sheet and fills single items, or the first fact of each
 * tuple block, queuing each tuple block as a SheetRegion. fillTupleBindings then expands the
 * remaining tuple facts and nested tuple entries into new rows. Filled values, group ids and tuple
 * groups are recorded in supportInfo maps keyed by mapping name.
 */
package net.obsavex.xbrl.excel.html.ui;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.XlRangeContext;
import net.obsavex.xbrl.excel.html.FormatContext;
import net.obsavex.xbrl.excel.html.HtmlCell;
import net.obsavex.xbrl.excel.html.HtmlFactory;
import net.obsavex.xbrl.excel.html.HtmlRow;
import net.obsavex.xbrl.excel.html.HtmlTable;
import net.obsavex.xbrl.excel.report.ContextBuilder;
import net.obsavex.xbrl.excel.report.ExcelReport;
import net.obsavex.xbrl.excel.report.IBuilder;
import net.obsavex.xbrl.excel.report.UnitBuilder;
import net.obsavex.xbrl.excel.report.WorkbookFile;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.ExpandDirection;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.MapItem;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.MapMultiple;
import net.obsavex.xbrl.excel.template.mapping.MapParameter;
import net.obsavex.xbrl.excel.template.mapping.MapTuple;
import net.obsavex.xbrl.excel.template.mapping.MapType;
import net.obsavex.xbrl.excel.template.mapping.SheetMapping;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.utils.AreaRange;
import net.obsavex.xbrl.excel.utils.BaseRange;
import net.obsavex.xbrl.excel.utils.CellGroup;
import net.obsavex.xbrl.io.XbrlStorage;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;

import system.lang.Int32;
import system.lang.MutableInteger;
import system.qizx.api.QName;
import system.qizx.xdm.XQName;
import system.qizx.xdm.XdmElement;

/**
 * Also serves as the IBuilder handed to ContextBuilder and UnitBuilder, which read the default
 * identifier, scheme, period dates and named ranges from it.
 */
public class SheetTable extends HtmlTable implements IBuilder {
	/**
	 * Non-null only when the table's factory is a SheetMappingFactory; without it beforeRender
	 * fills nothing.
	 */
	private SheetMappingFactory mappingFactory;
	private String sheetName;
	private Sheet sheet;
	private FormatContext formatContext;
	/**
	 * 映射取到的值是否覆盖单元格中已有的值。
	 */
	private boolean overrideExcelValue = true;
	/**
	 * Facts of the current instance keyed by concept QName; null until setInstance runs, and an
	 * empty map when the instance is null.
	 */
	private Map<QName, List<Fact>> factsByName;
	
	/** groupIds，将所有Cell与对应的groupid描述信息保存到这里。 */
	private Map<String, String> groupIds = new HashMap<String, String>();
	/** inputValues，将所有Cell与对应的值描述信息保存到这里。 */
	private Map<String, String> inputValues = new HashMap<String, String>();
	
	/**
	 * 乘数。 在说明性信息描述单位的时候，经常出现“单位：千元”之类的文字，这个多出来的乘数需要找到对应的标注并保存到这里。
	 * 填写单元格时，事实值需要除以这个乘数。
	 */
	private Map<IMapInfo, Number> multipliers;
	/**
	 * Pre-incremented, so generated ids run TMP_1, TMP_2, ... across every tuple block of this
	 * table.
	 */
	private int tempIdCounter;	
	/**
	 * Top-level tuple regions queued by fillTupleMapping and fillTupleByColumn; only their first
	 * fact is filled at once, and fillTupleBindings expands the rest.
	 */
	private List<SheetRegion> tupleBindings = new ArrayList<SheetRegion>();
	
	@Override
	public String[] getCellNames(Cell c){
		return null;
	}
	
	public SheetTable(HtmlFactory factory, Range range, String name){
		super(factory, range, name);
		if (this.factory instanceof SheetMappingFactory) {
			mappingFactory = (SheetMappingFactory)this.factory;
		}
		// sheet and sheetName stay null when there is no range or worksheet, which makes
		// beforeRender return early.
		if (range != null) {
			sheet = range.getWorkSheet();
			if (sheet != null) {
				sheetName = sheet.getSheetName();	// 页签名称
			}
		}
	}

	/**
	 * Unit ids filled by initUnits; currencyCode stays CNY unless the report setting supplies
	 * another code.
	 */
	String sharesUnit;
	String pureUnit;
	String currencyUnit;
	String currencyCode = "CNY";
	
	/**
	 * Must run after setReportSetting so a configured currency is used; a bare code such as "USD"
	 * becomes "iso4217:USD", while a code that already holds a colon is used as given.
	 */
	void initUnits(){
		sharesUnit = getUnitBuilder().createStdUnit("shares");
		pureUnit = getUnitBuilder().createStdUnit("pure");
		if (!currencyCode.contains(":")){
			currencyCode = "iso4217:" + currencyCode;
		}
		currencyUnit = getUnitBuilder().createStdUnit(currencyCode);
	}
	
	private UnitBuilder unitBuilder;
	/**
	 * Created on first use with the instance and report as they stand at that moment, then reused.
	 */
	private UnitBuilder getUnitBuilder() {
		if (unitBuilder == null) {
			unitBuilder = new UnitBuilder(this, instance_, report);
		}
		return unitBuilder;
	}
	
	/**
	 * Returns the text of the cell's range whatever the concept; any failure yields "", so
	 * fillItem treats the cell as empty.
	 */
	private String getCellText2(HtmlCell cell, XbrlConcept concept) {
		try 
		{
			if (concept == null) {
				return cell.getRange().text();
			}
			if (concept.isNumeric()){
				return cell.getRange().text();
			}
			return cell.getRange().text();
		}
		catch (Throwable ex) 
		{
			ex.printStackTrace();
			return "";
		}
	}
	
	private ReportSetting reportSetting;
	
	/**
	 * A null setting changes nothing and leaves factsByName null, so the fill methods need a
	 * non-null setting before rendering.
	 */
	public void setReportSetting(ReportSetting setting) {
		reportSetting = setting;
		if (reportSetting != null){
			overrideExcelValue = reportSetting.isOverrideExcelValue();
			defaultIdentifier = setting.getDefaultIdentifier();
			defaultScheme = setting.getDefaultScheme();
			reportEndDate = setting.getReportEndDate();
			reportStartDate = setting.getReportStartDate();
			setInstance(setting.getXbrlInstance());
			// The taxonomy is taken from the instance only when none was set before.
			if (taxonomySet == null && setting.getXbrlInstance() != null){
				taxonomySet = setting.getXbrlInstance().getOwnerDTS();
			}
			if (!StringUtils.isEmpty(setting.getDefaultCurrencyCode())){
				currencyCode = setting.getDefaultCurrencyCode();
			}
		}
	}
	private XbrlInstance instance_;
	
	/**
	 * Rebuilds the concept index that every fact lookup in this class reads.
	 */
	void setInstance(XbrlInstance instance) {
		instance_ = instance;
		if (instance == null){
			factsByName = new HashMap<QName, List<Fact>>();
		}
		else{
			factsByName = instance_.getAllFacts(true);
		}
	}
	
	// 查找父元素下与给定上下文一致且非空的事实
	@SuppressWarnings("unchecked")
	private List<Fact> findFacts(QName qName, Context context, XdmElement parentElement) {
		// Returns null rather than an empty list when the context is null or nothing matches, so
		// callers test for null before size.
		if (context == null) {
			return null;
		}
		List<Fact> result = null;
		List<Fact> list = factsByName.get(qName);
		// With more than 20 facts of this concept and a Fact as parent, only that parent's own
		// children are scanned instead of the whole list; for example 500 facts of a concept
		// inside one tuple means only the tuple's children are checked.
		if (list != null && list.size() > 20 && parentElement instanceof Fact){
			for (Fact fact : (List<Fact>)(List<?>)((Fact)parentElement).getFacts(qName)){
				// A fact is kept only if it has a context, XdtEqual2 accepts it against the target
				// context, and it is not nil.
				if (fact.getContext() != null && fact.getContext().XdtEqual2(context) && !fact.isNil()) {
					if (result == null)
					{
						result = new ArrayList<Fact>();
					}
					result.add(fact);
				}
			}
			return result;
		}
		
		// 标准情况
		if (list != null && list.size() > 0) {
			for (Fact fact : list)
			{
				// The parent is compared by reference, so top-level lookups must pass the instance
				// itself as the parent.
				if (fact.getParent() == parentElement && fact.getContext() != null && fact.getContext().XdtEqual2(context) && !fact.isNil()) {
					if (result == null) {
						result = new ArrayList<Fact>();
					}		
					result.add(fact);
				}
			}
			return result;
		}
		return result;
	}
	
	/**
	 * 对于给定的映射类型，从已有事实中返回匹配的一个。
	 * @param cell 要填写的单元格
	 * @param mapInfo 当前对应的映射类型
	 * @param mapping 映射对象
	 */
	Fact fillItem(FactCell cell, MapItemType mapInfo, WorkbookMapping mapping) {

		// 数据类型映射
		MapItemType mapItem = mapInfo;
			
		// An empty concept, a concept unknown to the taxonomy, or a concept with no facts returns
		// null; the cell's text is left as it is.
		String concept = mapItem.getConcept();
		if (StringUtils.isEmpty(concept)) {
			return null;
		}
		
		// The concept is resolved by its string and then again by its QName, and xbrlConcept is
		// null if either step fails.
		XbrlConcept itemConcept = taxonomySet.getConcept(concept);
		QName itemQName = itemConcept != null ? itemConcept.getQName() : null;
		
		XbrlConcept xbrlConcept = taxonomySet.getConcept(itemQName);
		
		if (xbrlConcept == null) {
			return null;
		}
		
		cell.setConcept(xbrlConcept);
		cell.setMapInfo(mapItem);
		
		String cellText = getCellText2(cell, xbrlConcept).trim();
		
		// If the cell already shows text and the setting forbids overriding Excel values, the
		// existing value wins and nothing is filled.
		if (cellText.length() != 0){
			// 如果当前规则不允许覆盖Excel中的单元格值，则直接返回。
			if (!overrideExcelValue){
				return null;
			}
		}
		
		// 根据concept来筛选事实。如果没有，直接返回空。
		List<Fact> facts = factsByName.get(itemQName);
		if (facts == null || facts.size() == 0){
			return null;
		}
		
		Fact resultFact = null;
		
		if (xbrlConcept.getName().equals("FixedAssetsPendingForDisposal")){
			int kk = 0;
		}
		
		// 上下文创建
		ContextBuilder contextBuilder = getContextBuilder(mapping);
		String contextId = null;
		try 
		{
			contextId = contextBuilder.build(xbrlConcept, mapItem, cell.getRange());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		if (StringUtils.isEmpty(contextId)) {
			System.out.println("error:没有找到合适的上下文，Concept:" + xbrlConcept.getName());
			return null;
		}
		
		// 找到唯一的事实时才填写到对应单元格
		Context targetContext = contextBuilder.getContext(contextId);
		// Passing the instance as parent restricts matches to facts that sit directly under the
		// instance, not inside tuples.
		List<Fact> list2 = findFacts(itemQName, targetContext, instance_);
		
		// The cell is written only for exactly one matching fact; two or more are just logged, and
		// the method returns null with the cell untouched.
		if (list2 != null && list2.size() > 0) {
			if (list2.size() == 1) {
					try 
					{
						Fact fact = list2.get(0);
						String txtVal = computeItemValue(mapItem, mapping, fact);
						applyItemValue(cell, xbrlConcept, txtVal, fact);
						// 记录填入的值
						inputValues.put(mapItem.getName(), txtVal);
						supportInfo.put("inputValues", getInputValues());
						resultFact = list2.get(0);
					}
					catch (Throwable ex)
					{
						ex.printStackTrace();
						return null;
					}
				}
				else {
					LogWatch.debug("ExcelBuilder: " + mapItem.toString() + ", found items:" + list2.size());
					for (Fact fact : list2){
						LogWatch.debug("fact: " + fact);
					}
				}
		}
		
		return resultFact;
	}
	
	/**
	 * 取所有单元格值。
	 */
	public Map<String, String> getInputValues() {
		return inputValues;
	}
	
	/**
	 * 对于给定的映射类型，从给定事实的子事实中返回匹配的一个。
	 * @param cell 要填写的单元格
	 * @param mapInfo 当前对应的映射节点
	 * @param mapping 映射对象
	 * @param fact 当前对应的事实
	 */
	Fact fillItemFromFact(FactCell cell, MapItemType mapInfo, WorkbookMapping mapping, Fact fact, boolean isLow) {

		// Unlike fillItem, the map info and group id are recorded before the concept is resolved,
		// so the cell carries its tuple's group id even when no fact is found, and existing cell
		// text is always replaced when one child fact matches.
		String concept = mapInfo.getConcept();
		if (StringUtils.isEmpty(concept)) {
			return null;
		}
		
		cell.setMapInfo(mapInfo);
		cell.setGroupId(fact.getId());
		groupIds.put(mapInfo.getName(), fact.getId());
		supportInfo.put("groupIds", groupIds);
		
		XbrlConcept itemConcept2 = taxonomySet.getConcept(concept);
		if (itemConcept2 == null)
		{
			return null;
		}
		
		QName itemQName2 = itemConcept2.getQName();
		cell.setConcept(itemConcept2);
		
		// 根据concept来筛选子事实。如果没有，直接返回空。
		List<?> facts2 = fact.getFacts(itemQName2);
		if (facts2 == null || facts2.size() == 0){
			return null;
		}

		Fact resultFact = null;
		
		ContextBuilder contextBuilder = getContextBuilder(mapping);
		String contextId = null;
		try 
		{
			contextId = contextBuilder.build(itemConcept2, mapInfo, cell.getRange());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		if (StringUtils.isEmpty(contextId)) {
			return null;
		}
		
		// With the tuple fact as parent, findFacts scans its children directly when the concept
		// has more than 20 facts, and otherwise compares parents by reference.
		List<Fact> list2 = findFacts(itemQName2, contextBuilder.getContext(contextId), fact);
		
		if (list2 != null && list2.size() > 0) {
			if (list2.size() == 1) {
					try 
					{
						Fact fact2 = list2.get(0);
						String txtVal = computeItemValue(mapInfo, mapping, fact2);
						applyItemValue(cell, itemConcept2, txtVal, fact2);
						// 记录填入的值
						inputValues.put(mapInfo.getName(), txtVal);
						supportInfo.put("inputValues", getInputValues());
						resultFact = list2.get(0);
					}
					catch (Throwable ex)
					{
						ex.printStackTrace();
						return null;
					}
				}
				else {
					LogWatch.debug("SheetTable: " + mapInfo.toString() + ", found items:" + list2.size());
					for (Fact fact2 : list2){
						LogWatch.debug("fact: " + fact2);
					}
				}
		}
		return resultFact;
	}
	
	/**
	 * 填写值到单元格。
	 * @param cell
	 * @param concept
	 * @param value
	 */
	private void applyItemValue(FactCell cell, XbrlConcept concept, String value, Fact f){
		// Stores the fact, concept and text on the cell; the text is stored as given for every
		// kind of concept, and failures are printed rather than thrown.
		try {
			cell.setFact(f);
			cell.setConcept(concept);
			if (concept.isSimpleNumeric()){
				cell.setRawValue(value);
			}
			else if (concept.isNonNumeric()){
				cell.setRawValue(value);
			}
			else{
				cell.setRawValue(value);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	private String computeItemValue(MapItemType mapItem, WorkbookMapping mapping, Fact fact) {
		// 首先取原值
		String txtVal = fact.getTypedValue();
		if (!StringUtils.isEmpty(txtVal)){
			// 设置了基准比例的，需要除以该比例
			if (mapItem.hasBaseScale()){
				BigDecimal d = mapItem.getBaseScale();
				txtVal = new BigDecimal(txtVal).divide(d).toPlainString();
			}
		}
		
		// 乘数
		if (!StringUtils.isEmpty(mapItem.getMulRef())) {
			IMapInfo mp2 = mapping.tryGetMapping(mapItem.getMulRef());
			if (mp2 == null){
				LogWatch.error(mapItem.getMulRef() + " mulRef not found. return.");
				return txtVal;
			}
			// 缓存中是否有了，没有则需要添加
			if (multipliers == null || !multipliers.containsKey(mp2)){
				Range range = getRange(sheet, mp2.getName());
				if (range != null){
					HtmlCell cell2 = getHtmlRow(range.getRowIndex()).getHtmlCell(range.getColumnIndex());
					if (cell2 == null) {
						cell2 = this.factory.createCell();
						getHtmlRow(range.getRowIndex()).setHtmlCell(range.getColumnIndex(), cell2);
					}
					if (cell2 instanceof FactCell && mp2 instanceof MapItemType){
						MapItemType mapItem2 = (MapItemType)mp2;
						if (!StringUtils.isEmpty(mapItem.getConcept())){
							Fact f = fillItem((FactCell)cell2, mapItem2, mapping);
							if (f != null){
								putMultiplier(mapItem2, f.getInnerText().trim());
							}
							else{
								putMultiplier(mapItem2, range.text());
							}
						}
						else{
							putMultiplier(mapItem2, range.text());	
						}
					}
				}
		}
			
			if (multipliers != null){
				Number v = multipliers.get(mp2);
				try 
				{
					// A missing multiplier is logged and leaves the value unscaled; the multiplier
					// 1 leaves the text unchanged.
					if (v == null){
						logError(mapItem.getMulRef() + " mulRef missing value.");
					}
					else if (v instanceof Integer){
						// Worked example: value 1234500, multiplier 10000, decimals -2 gives
						// quotient 123.45 and scale d = -2 + log10(10000) = 2, so the text is
						// "123.45". With decimals INF or absent, the plain quotient is used, and d
						// of zero or below keeps the quotient's own scale.
						if (v.intValue() != 1){
							BigDecimal b = new BigDecimal(txtVal).divide(new BigDecimal(v.intValue()));	
							String decimals = fact.getDecimals();
							if ("INF".equals(decimals) || StringUtils.isEmpty(decimals)){
								txtVal = b.toPlainString();
							}
							else {
								int d = Integer.valueOf(decimals) + (int)Math.log10(v.intValue());
								if (d > 0) {
									b = b.setScale(d, RoundingMode.HALF_UP);
								}
								txtVal = b.toPlainString();
							}
						}
					}
					else if (v instanceof Double){
						// Double and Long multipliers divide without rounding; a non-terminating
						// quotient such as 100 / 3, or a non-numeric text, throws and is caught
						// below, leaving txtVal as it was before this step.
						txtVal = new BigDecimal(txtVal).divide(new BigDecimal(v.doubleValue())).toPlainString();
					}
					else if (v instanceof Long){
						txtVal = new BigDecimal(txtVal).divide(new BigDecimal(v.longValue())).toPlainString();
					}
					else {
						txtVal = new BigDecimal(txtVal).divide(new BigDecimal(v.doubleValue())).toPlainString();
					}
				} catch (Exception e) {
					logDebug(mapItem.getMulRef() + " mulRef * baseValue error. return.");
					logDebug(e.getMessage());
				}
			}
			else{
				// multipliers is null only when no multiplier has been recorded for this table
				// yet.
				logDebug(mapItem.getMulRef() + " mulRef is not a multiple Node. return.");
			}
		}

		return txtVal;
	}
	
	static void logError(Object msg){
		LogWatch.error(msg);
	}
	
	static void logDebug(Object msg){
		LogWatch.debug(msg);
	}
	
	HtmlRow[] getRows(){
		return rows;
	}
	
	HtmlFactory getHtmlFactory(){
		return this.factory;
	}
	
	@Override
	protected void beforeRender(FormatContext context) {
		super.beforeRender();
		// Nothing is filled without a mapping factory, a workbook in the report, or a worksheet.
		if (mappingFactory == null) {
			return;
		}
		if (mappingFactory.getReport().getWorkbooks().size() == 0) {
			return;
		}
		if (sheet == null) {
			return;
		}
		
		SheetMapping sheetMap = null;
		WorkbookMapping workbookMapping = null;
		// The guard plus the break below mean contexts and units are built once, for the first
		// matching workbook mapping only.
		int i = 0;
		Map<String, IMapInfo> map = new HashMap<String, IMapInfo>();
		report = mappingFactory.getReport();				
		if (mappingFactory.getReport() != null) {
			// The first workbook whose mapping has a sheet mapping named like this sheet is used,
			// and the search stops there.
			for (WorkbookFile wb : mappingFactory.getReport().getWorkbooks()) {	
				if (sheetMap == null) {
					WorkbookMapping wm = wb.getMapping();
					SheetMapping sm = wm.getSheetMapping(sheetName);	// 按Sheet名获取SheetMapping
					if (sm == null) {
						continue;
					}							
					sheetMap = sm;		
					workbookMapping = wm;
					// 按映射名称索引
					for (IMapInfo info : sheetMap.getMapItems()) {
						map.put(info.getName(), info);
					}
					
					if (i == 0) {
						// Period contexts and units come first, then multiplier and parameter
						// cells, so multipliers are usually cached before item cells divide by
						// them.
						initContexts(workbookMapping);
						initUnits();
						i = 1;
					}
					
					// 乘数与参数的填写
					fillMappedCells(wm, sheetMap);
					break;
				}
			}
		}
		
		if (sheetMap == null) {
			LogWatch.error("sheetMapping not found: " + sheetName);
			return;				
		}
		
		Workbook wb2 = sheet.getWorkbook();
		int cnt = wb2.getNumberOfNames();
		
		// Every defined name of the workbook is checked, and only those referring to this sheet
		// and naming a mapping entry are filled; any error for one name is swallowed so the
		// remaining names are still processed.
		for (int loop = 0; loop < cnt; loop++) {
			try
			{
				// 获取名称引用
				Name nm = wb2.getNameAt(loop);
				String sheetNameV = nm.getSheetName();
				if (sheetNameV.equals(sheetName)) {
					String key = nm.getNameName();
					IMapInfo info = map.get(key);					
					if (info == null) {
						continue;
					}
					// Deleted names and function names carry no cell reference to fill.
					if (nm.isDeleted() || nm.isFunctionName()) {
						continue;
					}
					String txt = nm.getRefersToFormula();
					// 位置（区域）
					AreaReference ref = new AreaReference(txt, SpreadsheetVersion.EXCEL97);
					// 取其左上角
					CellReference refCell = ref.getFirstCell();
					// 按引用名称取Range（范围）
					Range range = getRange(wb2, key);
					// Only fully absolute references such as $B$3 are filled; names with a
					// relative row or column are skipped.
					if (refCell.isRowAbsolute() && refCell.isColAbsolute()) {
						HtmlCell cell = getHtmlRow(refCell.getRow()).getHtmlCell(refCell.getCol());
						// Mapped positions with no cell in the rendered content get a new cell
						// from the factory, which is filled only if that cell is a FactCell.
						if (cell == null) {
							// 如果原始内容里没有，就补一个
							cell = this.factory.createCell();
							getHtmlRow(refCell.getRow()).setHtmlCell(refCell.getCol(), cell);
						}
						
						if (cell instanceof FactCell) {
							FactCell cell2 = (FactCell)cell;
							
							cell2.setMapInfo(info);
							
							// 根据映射类型来做填充
							switch (info.getMapType())
							{
								// Item and Measure mappings are filled the same way, from
								// top-level facts through fillItem.
								case Item:
								case Measure:
								{
									MapItemType mapInfo = (info instanceof MapItemType)? (MapItemType)info :null;
									if (mapInfo != null)
									{
										if (mapInfo.getConcept().endsWith("ChangQiDaiTanBenQiZengJia"))  
										{
											int kk = 2;
										}
										fillItem(cell2, mapInfo, workbookMapping);
									}
									break;
								}
								// Tuple mappings start from the instance as parent, so only
								// top-level tuples are matched here.
								case Tuple:
								{							
									MapTuple mapTuple = (info instanceof MapTuple)? (MapTuple)info :null;
									if (mapTuple != null)
									{
										fillTupleMapping(range, cell2, mapTuple, workbookMapping,instance_);
									}
									break;
								}
								default:
									break;
							}
						}
					}
				}
			} 
			catch (Throwable ex) 
			{
			}
		}
		
		// 填写多项区块的其余事实
		fillTupleBindings();
	}
	
	/**
	 * Multiple mappings parse their cell into the multiplier cache; Parameter mappings write
	 * setting parameter values into their cell. All other mapping types are ignored here.
	 */
	private void fillMappedCells(WorkbookMapping mapping, SheetMapping sheetMap) {
		for (IMapInfo info : sheetMap.getMapItems()) {
			if (info == null){
				continue;
			}
			if (info.getMapType() == MapType.Multiple) {
				MapMultiple multiInfo = (info instanceof MapMultiple)? (MapMultiple)info :null;
				if (multiInfo != null){
					Range range = getRange(sheet, info.getName());
					if (range != null){
						int rowIndex = range.getRowIndex();
						int colIndex = range.getColumnIndex();
						HtmlCell cell = getHtmlRow(rowIndex).getHtmlCell(colIndex);
						if (cell == null) {
							cell = this.factory.createCell();
							getHtmlRow(rowIndex).setHtmlCell(colIndex, cell);
						}
						if (cell instanceof FactCell) {
							// With a concept, the multiplier is taken from the filled fact's text
							// if a single fact was found, otherwise from the cell's existing text.
							if (!StringUtils.isEmpty(multiInfo.getConcept())){
								// 乘数事实填写
								Fact f = fillItem((FactCell)cell, multiInfo, mapping);
								if (f != null){
									putMultiplier(multiInfo, f.getInnerText().trim());
								}
								else{
									putMultiplier(multiInfo, range.text());
								}
							}
							else{
								putMultiplier(multiInfo, range.text());	
							}
						}
					}
					else
					{
						// A multiple whose name resolves to a #REF area is only logged, and no
						// multiplier is cached for it.
						logError("multiple cell missing.");
					}
				}
			}
			else if (info.getMapType() == MapType.Parameter){
				MapParameter parameterInfo = (info instanceof MapParameter)? (MapParameter)info :null;
				// Parameter ids may be separated by an ASCII comma, a full-width comma, a
				// full-width semicolon or a semicolon; every separator becomes ";" before
				// splitting.
				if (parameterInfo != null && !StringUtils.isEmpty(parameterInfo.getParamId())){
					Range range = getRange(sheet, info.getName());
					//获取参数值
					if (reportSetting != null && range != null){
						String text = range.text();
						// 不论用逗号，还是分号。
						String paramIds = parameterInfo.getParamId().replace(',', ';')
								.replace('，', ';')
								.replace('；', ';');
						String[] ids = StringUtils.split(paramIds, ";");
						
						for (String id : ids){
							// Ids not found in the setting fall back to built-ins: "T" is the
							// first four characters of the period end, and "T-n" or "T+n" adds the
							// signed offset, so with year Y "T-2" gives Y-2; unknown ids become
							// "".
							Object value = reportSetting.getParameters().get(id);
							
							// 内置参数
							if (value == null){
								value = "";
								if (id.equals("T")){
									// 当前年
									value = getPeriodEndDate().substring(0, 4);
								}
								else if (id.startsWith("T-") || id.startsWith("T+")){
									String t = getPeriodEndDate().substring(0, 4);
									String val2 = id.substring(1);
									MutableInteger outVal = new MutableInteger();
									
									if (Int32.tryParse(val2, outVal)) {
										value = Integer.parseInt(t) + outVal.intValue();
									}
								}
							}
							if (ids.length > 1 && value == null){
								value = "";
							}
							if (value != null){
								// 单元格文字中有占位符（? 或 _）时替换占位符，否则直接写入值
								if (!StringUtils.isEmpty(text) && (text.contains("?") || text.contains("_"))){
									char mask = '?';
									for (int i=0;i < text.length(); i++){
										if (text.charAt(i) == '?' || text.charAt(i) == '_'){
											mask = text.charAt(i);
											break;
										}
									}
									text = ids.length > 1 ? StringUtils.replaceOnce(text, mask+"", value.toString()) : StringUtils.replace(text, mask+"", value.toString());
									range.setValue(text);
								}
								else{
									// Without a mask, each id overwrites the cell, so with several
									// ids the last value remains.
									range.setValue(value);
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * 记录一个乘数。
	 * @param info
	 * @param numText
	 */
	private void putMultiplier(IMapInfo info, String numText){
		// Keeps only digits, '.', '+', '-' and the characters 十 百 千 万 亿, scanning from the end so
		// deletions never shift unvisited positions; for example "单位：千元" reduces to "千" and caches
		// 1000, while "单位：元" reduces to "" and caches 1.
		if (multipliers == null){
			multipliers = new HashMap<IMapInfo, Number>();
		}
		Number number = null;
		if (!StringUtils.isEmpty(numText)){
			StringBuilder sb = new StringBuilder(numText);
			for (int i=sb.length()-1; i>-1; i--){
				char c = sb.charAt(i);					
				if (c == '十' || c == '百' || c == '千' || c == '万' || c == '亿'
						|| c == '.' || c == '+' || c == '-' || Character.isDigit(c)) {
					continue;
				}
				sb.delete(i, i + 1);	// 去其它字符，只保留这些字符
			}
			// 上面筛出来的字符序列
			String txt = sb.toString();
			
			// 换算成阿拉伯数字
			if ("万".equals(txt)) {
				number = 10000;
			} else if ("百万".equals(txt)) {
				number = 1000000;
			} else if ("千万".equals(txt)) {
				number = 10000000;
			} else if ("亿".equals(txt)) {
				number = 100000000;
			} else if ("十亿".equals(txt)) {
				number = 1000000000;
			} else if ("百亿".equals(txt)) {
				// 10000000000 exceeds the int range, so this multiplier is stored as a Long and
				// computeItemValue divides it through its Long branch.
				number = 10000000000l;
			} else if ("百".equals(txt)) {
				number = 100;
			} else if ("千".equals(txt)) {
				number = 1000;
			} else if ("十".equals(txt)) {
				number = 10;
			}
			else if (txt.length() == 0){
				number = 1;
			}
			else{
				// 数字文本
				try {
					// Plain numbers parse as Integer first and then as Double, as in "0.001"; a
					// mix such as "100万" fails both and caches null, which later logs a missing
					// value.
					number = Integer.parseInt(txt);
				} catch (NumberFormatException e) {
					try {
						number = Double.parseDouble(txt);
					} catch (NumberFormatException dv) {
						number = null;
						System.err.println(this.toString() + " set invalid multiple: " + txt);
						logError(this.toString() + " set invalid multiple: " + txt);
					}
				}
			}
		}
		else{
			// Empty or null text means no scaling, so 1 is cached.
			number = 1;
		}
		multipliers.put(info, number);	// 把乘数信息记录到容器字典里
	}
	
	/**
	 * 填写多项内容。
	 */
	private void fillTupleBindings(){
		// Only top-level regions are expanded, and only when they hold more than one fact or
		// contain nested tuples; a single-fact region without children was already completed in
		// fillTupleMapping.
		if (tupleBindings.size() == 0){
			return;
		}
		for (SheetRegion r : tupleBindings){
			if (r.parent == null && (r.facts.size() > 1 || r.getChildren().length != 0)){
				try 
				{
					fillTupleBinding(r);
				}
				catch (Throwable ex)
				{
					// An error in one region is printed so that the remaining regions are still
					// filled.
					ex.printStackTrace();
				}
			}
		}
	}
	
	private void fillTupleBinding(SheetRegion region){
		MapTuple mapTuple = region.mapTuple;
		XlRangeContext context = region.context;
		WorkbookMapping mapping = region.mapping;
		// Entry 0 was filled in place by fillTupleMapping; every later fact i gets a new row from
		// expandRows(i), its items filled from that fact, and one entry added to each nested
		// region with that fact's own child facts. After all rows are made, each nested region's
		// entries are selected and filled in order.
		region.syncAnchorPosition();
		boolean hasChild = region.getChildren().length != 0;
		
		// 第一条事实已填写，从索引1开始处理其余事实。
		for (int i=1;i < region.facts.size();i++)
		{
			region.offset = i;
			
			HtmlRow htmlRow = region.expandRows(region.offset);	// 产生新行
			Fact f = region.facts.get(i);
			// A row records its tuple fact only when the region has nested tuples, as
			// fillTupleMapping does for the anchor row.
			if (hasChild && htmlRow != null && htmlRow instanceof FactRow){
				((FactRow)htmlRow).fact = f;		// 行中记录当前对应的事实
			}
			
			// 分摊到每一个子节点
			for (IMapInfo info : mapTuple.getChildren()){
				XlRange xlRange2 = context.getXlRange(info);
				if (xlRange2 == null){
					continue;
				}
				
				HtmlCell cell = region.cellAt(xlRange2.getRowOffset(), xlRange2.getColOffset());	
				FactCell cell2 = null;
				if (cell instanceof FactCell){
					cell2 = (FactCell)cell;
				}
				if (cell2 != null){
					switch (info.getMapType())
					{
						case Item:
						{
							// 子项目映射处理
							MapItem mapItem = (MapItem)info;
							fillItemFromFact(cell2, mapItem, mapping, f, false);
							break;
						}
						case Tuple:
						{
							// 子多项目映射处理
							TupleRegion childRegion = region.findChild(info);
							if (childRegion != null){
								// Entries added here filter children by parent only, without the
								// primary-concept value used for entry 0.
								childRegion.addEntry(i, f, filterFacts(factsByName.get(childRegion.qname), f));
							}
							break;
						}
					}
				}
			}
		}
		
		if (hasChild){
			for (TupleRegion childRegion : region.getChildren()){
				int entryCount = childRegion.getEntryCount();
				for (int j=0; j<entryCount; j++){
					childRegion.selectEntry(j);
					fillTupleGroup(childRegion);
				}
			}
		}
	}
	
	/**
	 * 为多项(Tuple)区块填写内容。
	 * @param region
	 */
	private void fillTupleGroup(TupleRegion region){
		MapTuple mapTuple = region.mapTuple;
		XlRangeContext context = region.context;
		WorkbookMapping mapping = region.mapping;
		
		// Binds the region to the parent fact of the entry selected by selectEntry before its rows
		// are filled.
		region.setCurrentFact(region.current.fact);
		
		List<Fact> facts = region.facts;
		// fake one fact
		if (facts.size() == 0){
			QName qname = region.qname;
			String ns = instance_.getPrefixOfNamespace(qname.getNamespaceURI());
			if (StringUtils.isEmpty(ns)){
				ns = qname.getPrefix();
				if (!StringUtils.isEmpty(ns)){
					instance_.setAttribute("xmlns:" + ns, qname.getNamespaceURI());
				}
			}
			Fact f = new Fact(ns, qname.getLocalPart(), qname.getNamespaceURI(), instance_.getOwnerDocument());
			f.setId("TMP_" +(++tempIdCounter));
			facts.add(f);
		}
		
		@SuppressWarnings("unchecked")
		Map<String, CellGroup> groups = (Map<String, CellGroup>)supportInfo.get("groups");
		if (groups == null){
			groups = new HashMap<String, CellGroup>();
			supportInfo.put("groups", groups);
		}
		
		@SuppressWarnings("unchecked")
		Map<String, List<String>> ordered = (Map<String, List<String>>)supportInfo.get("orderedGroups");
		if (ordered == null){
			ordered = new HashMap<String, List<String>>();
			supportInfo.put("orderedGroups", ordered);
		}
		
		// Group ids are appended per tuple mapping name in fact order, and each group points to
		// the current parent fact's id.
		List<String> list = ordered.get(mapTuple.getName());
		if (list == null){
			list = new ArrayList<String>();
			ordered.put(mapTuple.getName(), list);
		}
		for (Fact f : facts){
			String id = XbrlHelper.setFactId(f);
			CellGroup group = new CellGroup();
			group.setGroupType("tuple");
			group.setConceptName(mapTuple.getConcept());
			group.setId(id);
			group.setName(mapTuple.getName());
			if (region.parent != null){
				group.setParentId(XbrlHelper.setFactId(region.current.fact));
			}
			groups.put(id, group);
			list.add(id);
		}
		
		for (int i=0;i < facts.size();i++)
		{
			// Unlike fillTupleBinding, this loop starts at 0 because nested entries have no
			// pre-filled first row.
			region.offset = i;
			region.expandRows(region.offset);	// 产生新行
			Fact f = region.facts.get(i);
			
			// 分摊到每一个子节点
			for (IMapInfo info : mapTuple.getChildren()){
				// As in fillTupleBinding, a child with no computed range is skipped.
				XlRange xlRange2 = context.getXlRange(info);
				if (xlRange2 == null){
					continue;
				}
				
				HtmlCell cell = region.cellAt(xlRange2.getRowOffset(), xlRange2.getColOffset());	
				FactCell cell2 = null;
				if (cell instanceof FactCell){
					cell2 = (FactCell)cell;
				}
				if (cell2 != null){
					switch (info.getMapType())
					{
					case Item:
						// 子项目映射处理
						info.getName().equals("_GBC_1147766d84614a28932693b1f5e7fe3e");
						MapItem mapItem = (MapItem)info;
						fillItemFromFact(cell2, mapItem, mapping, f, false);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * 过滤事实。只保留父元素为 e 的事实。
	 * @param facts
	 * @param e
	 */
	private List<Fact> filterFacts(List<Fact> facts, XdmElement e){
		// Same as filterFactsByTuple without a tuple, so the only test is the parent.
		return filterFactsByTuple(facts, e, null, null);
	}
	
	/**
	 * 过滤事实。只考虑父元素为 e 的事实；tuple 设有主概念时，按主概念的值匹配。
	 * @param facts
	 * @param e
	 * @param tuple
	 * @param value 主概念对应单元格的值
	 */
	@SuppressWarnings("unchecked")
	private List<Fact> filterFactsByTuple(List<Fact> facts, XdmElement e, MapTuple tuple, String value){
		// Returns a new list that is never null, empty for null input, and keeps only facts whose
		// parent is e by reference.
		List<Fact> list = null;
		if (facts != null){
			list = new ArrayList<Fact>(facts.size());
			for (Fact f : facts){
				if (f.getParent() == e){		
					if (tuple != null && tuple.getPrimaryConcept() != null){
						// 处理带有primary的情况。
						String primary = "";
						// The primary concept's local part after the colon is compared with child
						// concept names; a primary with no colon leaves "", which matches no named
						// child.
						if (tuple.getPrimaryConcept().contains(":")){
							primary = tuple.getPrimaryConcept().split(":")[1];
						}
						// 在子事实中找主概念，和Excel的值一致即可
						for (Fact f2 : (List<Fact>)(List<?>)f.getFacts()){
							if (primary.equals(f2.getConcept().getName())){
								String v2 = f2.getInnerText();
								// A child matches when its text contains the cell value, or when
								// its text holds "|" and the value contains the part after the
								// first "|"; for example the child "01|North" matches the cell
								// text "North region". The first match is returned alone.
								if ((StringUtils.isNotEmpty(value) && v2.contains(value)) 
										||(v2.contains("|") &&  value.contains(v2.split("\\|")[1])) ){
									// 找到匹配的事实即返回
									list.add(f);
									return list;
								}
								else if (StringUtils.isEmpty(value)){
									// With an empty cell value, every tuple that has a primary
									// child is kept.
									list.add(f);
								}
							}
						}
						continue;
					}
					
					// 无主概念时
					if (tuple == null || tuple.isFromFact(f, tuple)){
						list.add(f);
					}
				}
			}
		}
		else{
			list = new ArrayList<Fact>(0);
		}
		return list;
	}

	/**
	 * 填写多项(Tuple)映射区块。
	 * @param range 区块所在范围
	 * @param cell 区块所在的单元格
	 * @param mapTuple 当前对应的映射类型
	 * @param mapping 映射对象
	 * @param element 父元素
	 */
	private void fillTupleMapping(Range range, FactCell cell, MapTuple mapTuple, WorkbookMapping mapping, XdmElement element) {
		if (mapTuple != null && !StringUtils.isEmpty(mapTuple.getConcept())) {
			// Tuples that expand across columns follow the same steps in fillTupleByColumn.
			if (mapTuple.getEffectiveExpandDirection(XlRange.create(range)) == ExpandDirection.Column){
				fillTupleByColumn(range, cell, mapTuple, mapping, element);
				return;
			}
			
			String concept = mapTuple.getConcept();			
			XbrlConcept itemConcept = this.taxonomySet.getConcept(concept);
			// A concept unknown to the taxonomy is resolved through the mapping's namespaces; if
			// that also fails the tuple is logged and skipped.
			QName qname = itemConcept != null ? itemConcept.getQName() : mapping.tryNamespaceURI(concept);
			if (qname == null) {
				LogWatch.error("Mapping error can not resolve: " + mapTuple.getConcept());
				return;
			}
			
			String primaryValue = null;
			if (mapTuple.getPrimaryConcept() != null){
				// The text displayed in the tuple's own named cell selects which tuple fact
				// belongs to this block.
				primaryValue = readRangeText(mapTuple.getName());
			}
			
			if (mapTuple.getName().equals("_GBC_2d37abeede234c8c93254df3dab9fa7f")){
				int tt = 0;
			}
			
			List<Fact> facts = filterFactsByTuple(factsByName.get(qname), element, mapTuple, primaryValue);
			// Fake one fact.
			if (facts.size() == 0){
				String ns = instance_.getPrefixOfNamespace(qname.getNamespaceURI());
				if (StringUtils.isEmpty(ns)){
					ns = qname.getPrefix();
					if (!StringUtils.isEmpty(ns)){
						instance_.setAttribute("xmlns:" + ns, qname.getNamespaceURI());		
					}
				}
				Fact f = new Fact(ns, qname.getLocalPart(), qname.getNamespaceURI(), instance_.getOwnerDocument());
				f.setId("TMP_" +(++tempIdCounter));
				facts.add(f);
			}
			
			// 记录事实分组
			@SuppressWarnings("unchecked")
			Map<String, CellGroup> groups = (Map<String, CellGroup>)supportInfo.get("groups");
			// supportInfo "groups" maps each fact id to its CellGroup, and "orderedGroups" lists
			// those ids per tuple mapping name in fact order; setFactId returns the fact's id.
			if (groups == null){
				groups = new HashMap<String, CellGroup>();
				supportInfo.put("groups", groups);
			}
			@SuppressWarnings("unchecked")
			Map<String, List<String>> ordered = (Map<String, List<String>>)supportInfo.get("orderedGroups");
			if (ordered == null){
				ordered = new HashMap<String, List<String>>();
				supportInfo.put("orderedGroups", ordered);
			}
			List<String> list = ordered.get(mapTuple.getName());
			if (list == null){
				list = new ArrayList<String>();
				ordered.put(mapTuple.getName(), list);
			}
			for (Fact f : facts){
				String id = XbrlHelper.setFactId(f);
				CellGroup group = new CellGroup();
				group.setGroupType("tuple");
				group.setConceptName(mapTuple.getConcept());
				group.setId(id);
				group.setName(mapTuple.getName());
				// 不是第一层的：建立父子关系
				if (instance_ != element && element != null && element instanceof Fact){
					group.setParentId(XbrlHelper.setFactId((Fact)element));
				}
				groups.put(id, group);
				list.add(id);
			}
			
			// computeXY stores each child mapping's range relative to this tuple range in context;
			// children without a computed range are skipped below.
			XlRange xlRange = XlRange.create(range);
			XlRangeContext context = new XlRangeContext();
			context.currRange = xlRange;
			mapTuple.computeXY(this, context);
			
			// The region is queued for fillTupleBindings, which fills the facts from index 1 on;
			// only facts.get(0) is written now.
			SheetRegion sheetRegion = new SheetRegion(this);
			sheetRegion.context = context;
			sheetRegion.offset = 0;
			sheetRegion.bind(range, xlRange);
			sheetRegion.facts = facts;
			sheetRegion.mapping = mapping;
			sheetRegion.mapTuple = mapTuple;
			this.tupleBindings.add(sheetRegion);		// 收集多值区块列表
			
			// 先用第一条事实填写
			Fact currFact = facts.get(0);
			XbrlHelper.setFactId(currFact);
			for (IMapInfo info : mapTuple.getChildren()){	
				XlRange xlRange2 = context.getXlRange(info);
				if (xlRange2 == null){
					continue;
				}
				
				if (info.getName().equals("_GBC_0df8e274661945ccb92c515ab9fce732")){
					System.out.println("问题格子");
				}
				
				// Offsets are relative to the region's anchor, so the same child offsets address
				// each expanded row.
				HtmlCell cellInfo = sheetRegion.cellAt(xlRange2.getRowOffset(), xlRange2.getColOffset());	
				
				FactCell cell2 = null;
				if (cellInfo instanceof FactCell){
					cell2 = (FactCell)cellInfo;
				}
				if (cell2 != null){
					switch (info.getMapType())
					{
					case Item:
						// 子项目映射处理
						MapItem mapItem = (MapItem)info;
						fillItemFromFact(cell2, mapItem, mapping, currFact, false);
						break;
					// A nested tuple gets its own region whose first entry holds the child tuples
					// of the current first fact; later entries are added by fillTupleBinding.
					case Tuple:
						// 内嵌的多项区块
						MapTuple mapTuple2 = (MapTuple)info;
						XlRangeContext context2 = new XlRangeContext();
						context2.currRange = xlRange2;
						mapTuple2.computeXY(this, context2);
						
						String primaryValue2 = null;
						if (mapTuple2.getPrimaryConcept() != null){
							primaryValue2 = readRangeText(mapTuple2.getName());
						}
						
						TupleRegion childRegion = new TupleRegion(this);
						// A nested concept unknown to the taxonomy is resolved through the mapping's
						// namespaces; one that cannot be resolved is logged and skipped.
						XbrlConcept concept2 = taxonomySet.getConcept(mapTuple2.getConcept());
						childRegion.qname = concept2 != null ? concept2.getQName() : mapping.tryNamespaceURI(mapTuple2.getConcept());
						if (childRegion.qname == null){
							LogWatch.error("Mapping error can not resolve: " + mapTuple2.getConcept());
							break;
						}
						List<Fact> factList = filterFactsByTuple(factsByName.get(childRegion.qname), currFact, mapTuple2, primaryValue2);
						childRegion.context = context2;
						childRegion.bind(xlRange2.getCellRange(), xlRange2);
						childRegion.facts = factList;
						childRegion.mapping = mapping;
						childRegion.mapTuple = mapTuple2;
						childRegion.addEntry(0, currFact, factList);
						sheetRegion.addChild(childRegion);
						break;
					}
				}
			}
			
			// With nested tuples, the anchor row records the first fact, as the rows made later in
			// fillTupleBinding do.
			if (sheetRegion.getChildren().length != 0){
				HtmlRow htmlRow = getHtmlRow(sheetRegion.getXlRange().getRowIndex());
				if (htmlRow instanceof FactRow){
					((FactRow)htmlRow).fact = currFact;
				}
			}
		}
		else {
			LogWatch.debug("tuple映射为空：" + mapTuple);
		}
	}
	
	/**
	 * 按列方向展开的tuple
	 * @param range 当前所在范围
	 */
	private void fillTupleByColumn(Range range, FactCell cell, MapTuple mapTuple, WorkbookMapping mapping, XdmElement element) {
		// Follows fillTupleMapping, except that the concept always resolves through the mapping's
		// namespaces and tuples are filtered by parent only, without a primary concept.
		if (mapTuple != null && !StringUtils.isEmpty(mapTuple.getConcept())) {
			
			String concept = mapTuple.getConcept();			
			XQName qname = mapping.tryNamespaceURI(concept);
			if (qname == null) {
				LogWatch.error("Mapping error can not resolve: " + mapTuple.getConcept());
				return;
			}
			
			List<Fact> facts = filterFacts(factsByName.get(qname), element);
			
			// Fake one fact.
			if (facts.size() == 0){
				String ns = instance_.getPrefixOfNamespace(qname.getNamespaceURI());
				if (StringUtils.isEmpty(ns)){
					ns = qname.getPrefix();
					if (!StringUtils.isEmpty(ns)){
						instance_.setAttribute("xmlns:" + ns, qname.getNamespaceURI());
					}
				}
				Fact f = new Fact(ns, qname.getLocalPart(), qname.getNamespaceURI(), instance_.getOwnerDocument());
				f.setId("TMP_" +(++tempIdCounter));
				facts.add(f);
			}
			
			// 记录事实分组
			@SuppressWarnings("unchecked")
			Map<String, CellGroup> groups = (Map<String, CellGroup>)supportInfo.get("groups");
			if (groups == null){
				groups = new HashMap<String, CellGroup>();
				supportInfo.put("groups", groups);
			}
			@SuppressWarnings("unchecked")
			Map<String, List<String>> ordered = (Map<String, List<String>>)supportInfo.get("orderedGroups");
			if (ordered == null){
				ordered = new HashMap<String, List<String>>();
				supportInfo.put("orderedGroups", ordered);
			}
			List<String> list = ordered.get(mapTuple.getName());
			if (list == null){
				list = new ArrayList<String>();
				ordered.put(mapTuple.getName(), list);
			}
			for (Fact f : facts){
				String id = XbrlHelper.setFactId(f);
				CellGroup group = new CellGroup();
				group.setGroupType("tuple");
				group.setConceptName(mapTuple.getConcept());
				group.setId(id);
				group.setName(mapTuple.getName());
				// 不是第一层的：建立父子关系
				if (instance_ != element && element != null && element instanceof Fact){
					group.setParentId(XbrlHelper.setFactId((Fact)element));
				}
				groups.put(id, group);
				list.add(id);
			}
			
			XlRange xlRange = XlRange.create(range);
			XlRangeContext context = new XlRangeContext();
			context.currRange = xlRange;
			mapTuple.computeXY(this, context);
			
			SheetRegion sheetRegion = new SheetRegion(this);
			sheetRegion.context = context;
			sheetRegion.offset = 0;
			sheetRegion.bind(range, xlRange);
			sheetRegion.facts = facts;
			sheetRegion.mapping = mapping;
			sheetRegion.mapTuple = mapTuple;
			this.tupleBindings.add(sheetRegion);		// 收集多值区块列表
			
			// 先用第一条事实填写
			Fact currFact = facts.get(0);
			XbrlHelper.setFactId(currFact);
			
			for (IMapInfo info : mapTuple.getChildren()){	
				XlRange xlRange2 = context.getXlRange(info);
				HtmlCell cellInfo = sheetRegion.cellAt(xlRange2.getRowOffset(), xlRange2.getColOffset());	
				
				FactCell cell2 = null;
				if (cellInfo instanceof FactCell){
					cell2 = (FactCell)cellInfo;
				}
				if (cell2 != null){
					switch (info.getMapType())
					{
					case Item:
						// 子项目映射处理
						MapItem mapItem = (MapItem)info;
						fillItemFromFact(cell2, mapItem, mapping, currFact, false);
						break;
					case Tuple:
						// 内嵌的多项区块
						MapTuple mapTuple2 = (MapTuple)info;
						XlRangeContext context2 = new XlRangeContext();
						context2.currRange = xlRange2;
						mapTuple2.computeXY(this, context2);
						
						TupleRegion childRegion = new TupleRegion(this);
						childRegion.context = context2;
						childRegion.bind(xlRange2.getCellRange(), xlRange2);
						childRegion.facts = facts;
						childRegion.mapping = mapping;
						childRegion.mapTuple = mapTuple2;
						childRegion.qname = mapping.tryNamespaceURI(mapTuple2.getConcept());
						childRegion.addEntry(0, currFact, filterFacts(factsByName.get(childRegion.qname), currFact));
						sheetRegion.addChild(childRegion);
						break;
					}
				}
			}
			
			if (sheetRegion.getChildren().length != 0){
				HtmlRow htmlRow = getHtmlRow(sheetRegion.getXlRange().getRowIndex());
				if (htmlRow instanceof FactRow){
					((FactRow)htmlRow).fact = currFact;
				}
			}
		}
		else {
			LogWatch.debug("tuple映射为空：" + mapTuple);
		}
	}
	
	private ContextBuilder contextBuilder;
	
	/**
	 * One builder is cached and recreated whenever a different WorkbookMapping is passed; both
	 * paths create it with setBuildNew(false).
	 */
	private ContextBuilder getContextBuilder(WorkbookMapping mapping){
		if (contextBuilder == null){
			contextBuilder = new ContextBuilder(this, instance_, report, mapping);
   			contextBuilder.setBuildNew(false);
		}
		else if (contextBuilder.getWorkBookMapping() != mapping){
			// 映射对象变化时重建
			contextBuilder = new ContextBuilder(this, instance_, report, mapping);
	   		contextBuilder.setBuildNew(false);
		}
		return contextBuilder;
	}
	
	/**
	 * Builds the duration context from period start to end and the instant context at period end,
	 * kept for getCurrentPeriodDurationContextId and getCurrentPeriodInstantContextId.
	 */
	void initContexts(WorkbookMapping mapping){
		ContextBuilder builder = getContextBuilder(mapping);
		// 上下文创建
		durationContextId = builder.build(getPeriodStartDate(), getPeriodEndDate()); 	// 区间
		instantContextId = builder.build(null, getPeriodEndDate());	// 时点
	}
	
	@Override
	public ProcessContext getProcessContext() {
		// Creates a new ProcessContext on each call from the instance's DTS, so an instance must
		// be set.
		processContext = new ProcessContext(instance_.getOwnerDTS());
		return processContext;
	}
	
	private ProcessContext processContext;
	
	ExcelReport report;
	
	String durationContextId;
	String instantContextId;
	
	@Override
	public String getDefaultScheme() {
		return defaultScheme;
	}
	
	String defaultIdentifier;
	String defaultScheme;
	String reportEndDate;
	String reportStartDate;
	TaxonomySet taxonomySet;
	
	@Override
	public String getDefaultIdentifier() {
		return defaultIdentifier;
	}

	@Override
	public String getPeriodEndDate() {
		return reportEndDate;
	}

	@Override
	public ContextElementType getDefaultContextElement() {
		return reportSetting == null ? ContextElementType.None : reportSetting.getDefaultContextElement();
	}
	
	@Override
	public String getPeriodStartDate() {
		// A missing start is derived from the end's first four characters and cached, so an end of
		// YYYY-06-30 gives YYYY-01-01.
		if (StringUtils.isEmpty(reportStartDate) && !StringUtils.isEmpty(reportEndDate)){
			reportStartDate = reportEndDate.substring(0,4) + "-01-01";
		}
		return reportStartDate;
	}
	
	@Override
	public String getCurrentPeriodDurationContextId() {
		return durationContextId;
	}
	
	@Override
	public String getCurrentPeriodInstantContextId() {
		return instantContextId;
	}

	private Workbook workbook;
	private Map<String, Name> namedRanges;
	
	@Override
	public Range getRange(Sheet sheet, String rangeName) {
		return getRange(sheet.getWorkbook(), rangeName);
	}
	
	/**
	 * Defined names are cached per workbook and reread when a different workbook is passed.
	 * Reading stops at the first name that throws, and a later duplicate name overwrites an
	 * earlier one. A #REF target returns null, and an unknown name throws
	 * IllegalArgumentException.
	 */
	@Override
	public Range getRange(Workbook wb, String rangeName) {
		// 按工作簿缓存定义的名称
		if (workbook != wb){
			Map<String, Name> range = (workbook == null) ? namedRanges : new HashMap<String, Name>();
			if (range == null){
				range = new HashMap<String, Name>();
			}
			else {
				range.clear();
			}
			for (int n=0;n < wb.getNumberOfNames();n++){
				try
				{
					Name nm = wb.getNameAt(n);
					range.put(nm.getNameName(), nm);
				}
				catch (Throwable ex)
				{
					break;
				}
			}
			workbook = wb;
			namedRanges = range;
		}

		Name mname = namedRanges.get(rangeName);
		if (mname != null){
			String txt = mname.getRefersToFormula();
			if (txt.contains("#REF")){
				return null;
			}
			AreaReference aref = new AreaReference(txt, SpreadsheetVersion.EXCEL97);
			return new AreaRange(wb, aref);
		}
		else{
			throw new IllegalArgumentException("There are no defined name '" + rangeName + "' in this workbook");
		}		
	}
	
	public FormatContext getFormatContext() 
	{
		return formatContext;
	}
	
	public void setFormatContext(FormatContext formatContext) 
	{
		this.formatContext = formatContext;
	}
	
	// 读取名称对应单元格的显示文字
	private String readRangeText(String name){
		// Needs setFormatContext to have been called; reads the displayed text of the named
		// range's top-left cell through the table's formatter and evaluator.
		Range ref = getRange(getFormatContext().Workbook_, name);
		return ((BaseRange)getHtmlRow(ref.getRowIndex()).getRange(ref.getColumnIndex())).getText(getFormatter(), getDummyevaluator());
	}

	@Override
	public XbrlInstance getXbrlInstance() {
		return null;
	}

	@Override
	public XmtTemplate getActiveTemplate() {
		return null;
	}
	
	@Override
	public Map<QName, List<Fact>> getAllFacts() {
		return factsByName;
	}

	@Override
	public WorkbookMapping getMapping() {
		return null;
	}

	@Override
	public XbrlStorage getStorage() {
		return null;
	}

	@Override
	public Set<Fact> getInapplicableFacts() {
		return null;
	}

	@Override
	public TaxonomySet getTaxonomySet() {
		return taxonomySet;
	}

	@Override
	public Object getParameterValue(String name) {
		return null;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public String getLabel(TaxonomySet dts, XbrlConcept concept)
	{
		// Returns the first Chinese label whose role is empty or the standard label role,
		// otherwise the concept's prefixed name, and "" for a null concept.
		dts = (dts != null) ? dts : getTaxonomySet();
		if (dts == null && concept != null)
		{
			dts = (TaxonomySet)concept.getSchema().getXmlSchemaSet();
		}
		if (concept != null && dts != null)
		{
			// 取中文说明文字
			List<Label> labels = (List<Label>)(List<?>)concept.getLabels(dts);
			for (Label l : labels)
			{
				String lang = l.getLang();
				if (!StringUtils.isEmpty(lang) && lang.startsWith("zh"))
				{
					String role = l.getRole();
					if (!StringUtils.isEmpty(role) && !"http://www.xbrl.org/2003/role/label".equals(role))
					{
						continue;
					}
					return l.getInnerText();
				}
			}
		}
		return (concept != null) ? concept.getPrefixedName() : "";
	}
}
