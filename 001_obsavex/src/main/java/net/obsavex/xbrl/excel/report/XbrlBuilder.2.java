package net.obsavex.xbrl.excel.report;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.obsavex.xbrl.core.ConceptType;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.XlRangeContext;
import net.obsavex.xbrl.excel.template.XmtSelect;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.ForEach;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.MapTuple;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.utils.BaseRange;
import net.obsavex.xbrl.excel.utils.CellGroup;
import net.obsavex.xbrl.excel.utils.RangeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;

/**
 * 生成新一代XbrlDocument的类
 */
public class XbrlBuilder extends BaseBuilder implements IBuilder, IXbrlBuilder
{
	private XbrlInstance instance;
	private XbrlInstance instance2;
    private ContextBuilder contextBuilder;	
	boolean initialized;
	private ExcelReport report;
	String durationContextId;
	String instantContextId;
	String defaultUnitRef;
	String pureUnitRef;
	String cnyUnitRef;
	String defaultCurrency = "CNY";

	private ReportSetting reportSetting;   //核心设置项
	private String periodEndDate;
	private String fiscalPeriodEnd;
	private ProcessContext contextProcess;
	
	DataFormatter dataFormatter = new DataFormatter();	
	static final String OPTION_SEPARATORS = ";；|";
	XmtTemplate template;

	/**
	 * 重复区域中按行或按列定位单元格的上下文;
	 */
	class RepeatRange {
		Range range;
		Sheet sheet;
		XlRange xlRange;
		int rowCount;
		int colCount;
		MapTuple tuple;
		ForEach forEach;
		WorkbookMapping mapping;
		List<Fact> facts;
		XlRangeContext rangeContext;
		Range currentRange;
		int index;

		/**
		 * Returns null when the row or the cell has never been created in the sheet, so callers
		 * must handle null.
		 */
		private Range getRange(int rowIndex, int colIndex) {
			Row row = sheet.getRow(rowIndex);
			if (row != null) {
				Cell cell = row.getCell(colIndex);
				if (cell != null) {
					return RangeUtils.create(cell);
				}
			}
			return null;
		}

		// 只有行列都多于一个时才按行重复, 单行时也按行重复
		private boolean repeatsByRow() {
			// A multi-row, single-column block repeats across columns. Every other shape repeats
			// down rows, including a single row and a single cell.
			if (rowCount > 1) {
				if (colCount > 1) {
					return true;
				}
				return false;
			}
			return true;
		}

		Range offset(int rowOffset, int colOffset) {
			int rowIndex = xlRange.getRowIndex() + rowOffset;
			int colIndex = xlRange.getColIndex() + colOffset;
			// Repeat copies of the block shift by whole block sizes. For example, a 2x3 block at
			// index 2 starts 4 rows down when repeating by row, or 6 columns right when repeating
			// by column.
			if (!repeatsByRow()) {
				colIndex += index * colCount;
			} else {
				rowIndex += index * rowCount;
			}
			return getRange(rowIndex, colIndex);
		}
	}

	private static class GroupValues extends CellGroup {
		Map<String, net.obsavex.xbrl.excel.utils.CellValue> cellValues = new HashMap<>();
		Map<String, net.obsavex.xbrl.excel.utils.CellValue> otherValues;
		Fact fact;
		String text;

		GroupValues(CellGroup group) {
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
			if ("tuple".equals(getGroupType())) {
				return getConceptName();
			}
			return "";
		}

		void addCellValue(net.obsavex.xbrl.excel.utils.CellValue value) {
			cellValues.put(value.getName(), value);
		}
	}

	@Override
	public String getPeriodStartDate() {
		// With no start date set, the period defaults to January 1 of the end date's year. For
		// example, "2023-06-30" gives "2023-01-01". This assumes the end date begins with a
		// four-digit year.
		if(StringUtils.isEmpty(fiscalPeriodEnd) && !StringUtils.isEmpty(periodEndDate)){
			fiscalPeriodEnd = periodEndDate.substring(0,4)+"-01-01";
		}
		return fiscalPeriodEnd;
	}

	public void setPeriodEndDate(String periodEndDate) {
		this.periodEndDate = periodEndDate;
		// The start date is derived only while it is still empty, so an explicit
		// setPeriodStartDate called earlier is kept.
		if(StringUtils.isEmpty(fiscalPeriodEnd) && !StringUtils.isEmpty(periodEndDate)){
			fiscalPeriodEnd = periodEndDate.substring(0,4)+"-01-01";
		}
	}

	public void setPeriodStartDate(String periodStartDate) {
		this.fiscalPeriodEnd = periodStartDate;
	}

	public void setDefaultCurrencyCode(String code){
		defaultCurrency = StringUtils.isEmpty(code) ? "CNY" : code;
	}
	
	
	void initUnits(){				
		defaultUnitRef = getUnitBuilder().createStdUnit("shares");
		pureUnitRef = getUnitBuilder().createStdUnit("pure");
		
		cnyUnitRef = getUnitBuilder().createStdUnit("iso4217:"+defaultCurrency);
		// The raw cast is needed because getUnits returns an untyped list. It is assumed to
		// contain only Unit objects.
		for(Unit unit : (List<Unit>) (List) instance2.getUnits()){
			registerUnit(unit);
		}
	}

	@Override
	public ProcessContext getProcessContext() {
		// Each call creates a new ProcessContext on the second instance's DTS and replaces the
		// stored one.
		contextProcess = new ProcessContext(instance2.getOwnerDTS());
		return contextProcess;
	}	
	

	void buildContexts(WorkbookMapping mapping) {
		ContextBuilder builder = getContextBuilder(mapping);
		// The duration context spans from the start date to the end date. The instant context
		// passes a null start, so it is the end date only.
		durationContextId = builder.build(getPeriodStartDate(), getPeriodEndDate());
        instantContextId = builder.build(null, getPeriodEndDate());
    }
	
	/**
	 * 根据概念类型，取得单元格对应的文本值;
	 * @param range
	 * @param concept
	 * @return
	 */
	private String readCellValue(Range range, XbrlConcept concept){		
		
		try {
		 if(concept ==null){
		      if (range instanceof BaseRange)
		          return  ((BaseRange)range).getRichText(this.dataFormatter, formulaEvaluator);
		      else  return range.text();
		    }

		    if(concept.isNumeric()){
		      String v = null;
		      Object o = this.report.getReportSetting().getParameter("excelImportActualValue");
		      // Cells with the "General" or "@" text format skip the actual-value path even when
		      // excelImportActualValue is "true".
		      String dataFmtStr = range.getCell(0, 0).getCellStyle().getDataFormatString();
		      String[] dataFmtStrLst = new String[]{"General", "@"};
		      if (("true".equals(o)) && (!Arrays.asList(dataFmtStrLst).contains(dataFmtStr))) {
		        v = range.text();
		        // For content types in numericTypeIds, the displayed text is truncated at the
		        // decimal point, not rounded. For example, "12.9" becomes "12".
		        if ((this.numericTypeIds.contains(concept.getContentType())) && 
		          (v.contains(".")))
		          v = v.substring(0, v.indexOf("."));
		        return v;
		      }
		      else if (range instanceof BaseRange) {
		        v = ((BaseRange)range).getText(this.dataFormatter, formulaEvaluator);
		        v = v != null ? v.replace(" ", "") : "";
		        // An empty value or a lone dash of either kind means "no value". Such a cell falls
		        // through to the isOutPutZero handling below.
		        if (!(StringUtils.isEmpty(v)) && !(("—".equals(v))) && !(("-".equals(v)))) {
		        	// Thousands separators and a trailing 元 are removed. For example, "34,56元"
		        	// becomes "3456".
		        	String rev = v != null ? v.replace(",", "") : ""; // 处理34,56元这样的文本;	        	
		        	if(rev.endsWith("元")){
		        		rev = rev.substring(0, rev.length()-1);
		        	}
		        	if(this.isNumericText(rev))
		        		return rev;
		        	
		        	v = range.text();
		        	if (!(StringUtils.isEmpty(v)) && !(("—".equals(v))) &&(!("-".equals(v)))) {
		        		return v;
		        	}		          
		          return "";
		        }
		        Object o2 = reportSetting.getParameter("isOutPutZero");
		        // A dash becomes a zero only when isOutPutZero is "yes". Only the ASCII "-"
		        // qualifies, not "—". Monetary and decimal items get two decimal places.
		        if (("-".equals(v)) && (null != o2) && ("yes".equalsIgnoreCase(o2.toString()))) {
		          if (concept.isMonetaryItem()) return "0.00";
		          if (concept.isTypeOf(ConceptType.DecimalItem)) return "0.00";
		          return "0";
		        }
		        return "";
		      }
		      else {
		        return range.text();
		      }
		    }
		    if (range instanceof BaseRange)
		      return ((BaseRange)range).getRichText(this.dataFormatter, formulaEvaluator);
		    return range.text();
		}catch (Throwable e) {
		      e.printStackTrace();
		   }
		 return "";
	}

	private ContextBuilder getContextBuilder(WorkbookMapping mapping) {
		// The context builder is rebuilt only when a different mapping object is passed in. The
		// check compares references, not contents.
		if(contextBuilder==null){
			contextBuilder =  new ContextBuilder(this, instance, report, mapping);
		}else{
			if( contextBuilder.getWorkBookMapping()!=mapping){
				contextBuilder =  new ContextBuilder(this, instance, report, mapping);	
			}
		}
		return contextBuilder;
	}
	
	/**
	 * 增强对数字内容有效性的判断
	 * @param text
	 * @return
	 */
	private boolean isNumericText(String text){
		try {
			boolean td = StringUtils.isEmpty(text) ? false : true;
			if(!td){
				return false;
			}
			
			if(text!=null){
				int size = text.length();
				for(int i=0;i<size;i++){
					char ch = text.charAt(i);
					// Text made only of digits, '.' and '-' is accepted without parsing. So "1-2"
					// and "..." also pass. Anything else must parse as a BigDecimal, for example
					// "1E5".
					if(!((ch>='0'&&ch<='9')||(ch=='.')||(ch=='-'))){
						td = false;
						break;
					}
				}
			}
			
			if(td){
				return true;
			}else{
				new BigDecimal(text);
			}
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
	
	private static boolean isDateConcept(XbrlConcept concept){
		// The non-short-circuit | evaluates both sides, so getSchemaTypeName and isTypeOf are
		// always called.
		return IQName.get("http://www.xbrl.org/2003/instance", "dateTimeItemType").equals(concept.getSchemaTypeName()) |
				(concept.isTypeOf(ConceptType.DateItem) || concept.isTypeOf(ConceptType.DateTimeItem));
	}
	
	private Fact createFact2(Range range, MapItemType item,	WorkbookMapping mapping, XdmElement parent) {
	    return buildFact(range, item, mapping, parent, null, null);
	}
	
	private String translateOption(String value, MapItemType item) {
	      if ((StringUtils.isEmpty(value)) || (this.template == null) || (StringUtils.isEmpty(item.getSelectOptions()))) {
	        return value;
	      }
	      XmtSelect sel = this.template.getOptions().getSelectById(item.getSelectOptions());
	      if (sel == null) {
	        return value;
	      }
	      String v = sel.getValue(value);
	      // The option value "空" is mapped to an empty string.
	      if (v.equals("空")) {
	        v = "";
	      }

	      // The reference comparison assumes that sel.getValue returns the same instance when
	      // nothing matched. In that case the value is split on the first separator it contains,
	      // and each part is translated on its own.
	      if ((v == value) && (!(StringUtils.isEmpty(v)))) {
	        for (int i = 0; i < ";；|".length(); i++) {
	          char sp = ";；|".charAt(i);
	          if (v.indexOf(sp) != -1) {
	            boolean ok = false;
	            String[] ss = StringUtils.split(v, sp);
	            StringBuilder sb = new StringBuilder();
	            for (String s : ss) {
	              String s2 = sel.getValue(s);
	              if (!(StringUtils.equals(s2, s))) {
	                ok = true;
	              }
	              if (sb.length() > 0) {
	                sb.append(sp);
	              }
	              sb.append(s2);
	            }
	            // Joined parts are returned only if at least one part was translated. Otherwise
	            // the next separator is tried, and then the value is returned unchanged.
	            if (ok) {
	              return sb.toString();
	            }
	          }
	        }
	        return v;
	      }
	      return v;
	    }

	
	private static final FormulaEvaluator formulaEvaluator;

	static {
	    // This evaluator never computes anything. evaluate always returns null, so cell text is
	    // read without recalculating formulas.
	    formulaEvaluator = new FormulaEvaluator() {
	      public void clearAllCachedResultValues() {
	      }

	      public void notifySetFormula(Cell cell) {
	        
	      }

	      public void notifyUpdateCell(Cell cell) {
	      }

	      public void notifyDeleteCell(Cell cell) {
	        
	      }

	      public CellValue evaluate(Cell cell) {
	        return null;
	      }
	    };
	  }
	
	
	
}
