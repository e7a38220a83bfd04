package net.obsavex.xbrl.excel.report;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.obsavex.xbrl.core.AccelerateType;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.LabelView;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.Pair;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.formula.FormulaProcessor;
import net.obsavex.xbrl.excel.ExcelProcessContext;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.XlRangeContext;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.BooleanEnum;
import net.obsavex.xbrl.excel.template.mapping.ForEach;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.KeyActionType;
import net.obsavex.xbrl.excel.template.mapping.MapConcept;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.MapTuple;
import net.obsavex.xbrl.excel.template.mapping.SimpleRuleExecutor;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.utils.CellGroup;
import net.obsavex.xbrl.excel.utils.MergedRange;
import net.obsavex.xbrl.excel.utils.RangeUtils;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.slf4j.Logger;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.db.Repository;
import system.lang.CLRString;
import system.lang.Decimal;
import system.qizx.api.EvaluationException;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.api.util.time.Date;
import system.qizx.xdm.IQName;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.dt.SingleMoment;
import system.qizx.xquery.dt.SingleString;
import system.text.Html2Text;

/**
 * Turns a mapped Excel workbook into an XBRL instance, then validates it, runs formulas and
 * reports duplicate values. Holds per-run state (facts by name, rule cache, duplicate items,
 * formula contexts), so one instance serves one report.
 */
public class XbrlBuilder extends BaseBuilder implements IBuilder, IXbrlBuilder {
	/**
	 * Options for the loader during validation; they skip presentation, reference and generic-link
	 * child processing and copy relationship sets, which shortens each validation run.
	 */
	public static EnumSet<AccelerateType> AccelarateTypes = EnumSet.of(AccelerateType.CopyRelationshipSet,
			AccelerateType.NoPresentationLinkProcess, AccelerateType.NoReferenceLinkProcess,
			AccelerateType.NoRelationshipSetPostProcess, AccelerateType.NoGenericLinkChildValidate);
	private XbrlInstance instance;
	private XbrlInstance instance2;
	boolean built;
	ExcelProcessContext processContext;
	ServerContext serverContext;
	Repository repository;
	HashSet<QName> qnames = new HashSet<>();
	private WorkbookMapping mapping;
	private TaxonomySet taxonomySet;
	private Map<QName, List<Fact>> factsByName;
	private ExcelReport excelReport;
	String identifierScheme;
	String identifier;
	String periodStartDate;
	String periodEndDate;
	String currency = "CNY";
	XmtTemplate template;
	private static final Logger log;
	private ProcessContext formulaProcessContext;
	Map<Fact, FactLocation> factLocations = new HashMap<>();

	class ForEachRange
	{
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

		private Range getCellRange(int rowIndex, int colIndex)
		{
			Row row = sheet.getRow(rowIndex);
			if(row != null)
			{
				Cell cell = row.getCell(colIndex);
				if(cell != null)
					return RangeUtils.create(cell);
			}
			return null;
		}

		//多行单列的区域按列重复，其余按行重复
		private boolean repeatsByRow()
		{
			// Example: a 3x1 block repeats by column, a 3x2 block by row, and a 1xN block by row.
			if(rowCount > 1)
				return colCount > 1;
			return true;
		}

		/**
		 * Returns the cell at the given offset inside copy number index of the repeated block, or
		 * null when the row or cell does not exist in the sheet.
		 */
		Range getRange(int rowOffset, int colOffset)
		{
			int rowIndex = xlRange.getRowIndex() + rowOffset;
			int colIndex = xlRange.getColIndex() + colOffset;
			// Example: with a 2-row block at row 10 and index 3, offset 0 maps to row 10 + 3*2 =
			// 16.
			if(!repeatsByRow())
				colIndex += index * colCount;
			else
				rowIndex += index * rowCount;
			return getCellRange(rowIndex, colIndex);
		}
	}

	static class IndexedMergedRange extends MergedRange
	{
		final int firstRow;
		final int colStart;
		final int endRow;
		final int colEnd;
		/**
		 * Keeps explicit start and end indices because the corner cells alone do not supply them;
		 * the counts are inclusive, so r_start == r_end gives one row.
		 */
		IndexedMergedRange(Cell leftCorner, Cell rightCorner, int r_start, int r_end, int c_start, int c_end)
		{
			super(leftCorner, rightCorner);
			firstRow = r_start;
			colStart = c_start;
			this.endRow = r_end;
			this.colEnd = c_end;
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
			return endRow - firstRow + 1;
		}

		@Override
		public int getColumnCount() {
			return colEnd - colStart + 1;
		}

	}
	
	/**
	 * Sends loader and formula messages through this builder's own message channel.
	 */
	private class BuilderHandlerContext extends HandlerContext
	{
		public void sendMessage(XbrlMessage e) {
			XbrlBuilder.this.sendMessage(e);
		}
	}
	
	static class DecimalValue
	{
        final String name;
        final BigDecimal value;
        
        DecimalValue(String name, BigDecimal val)
        {
        	this.name = name;
        	this.value = val;
        }
	}
	
	static class FactRecord
	{
		String key;
		String label;
		String text;
		XbrlConcept concept;
		Fact fact;
		Fact targetFact; //对应的target中事实
		boolean changed;
	}
	
 
	/**
	 * Walks every sheet mapping so that each MapItemType below it goes into the rule cache.
	 */
	private void cacheSheetRules(WorkbookMapping mapping)
	{
        for(IMapInfo info : mapping.getSheetMappings())
        {
        	cacheChildRules(info);
        }
	}
	
	/**
	 * Recurses into all children, including those under a MapItemType, so rules nested at any
	 * depth are cached.
	 */
	private void cacheChildRules(IMapInfo info)
	{
		if(info.getChildren() != null && info.getChildren().size() > 0)
		{
			for (IMapInfo child : info.getChildren()) 
			{
				if(child instanceof MapItemType)
				{
					MapItemType r = (MapItemType)child;
					if(r != null)
					  cacheRuleItem(r);
				}
				
				if(child.getChildren() != null)
					cacheChildRules(child);
			}
		}
	}
	
  
	/**
	 * Order matters: rules must be cached before buildFormulaLinkbase, because buildComplexRules
	 * builds only cached items or items holding a general rule. Any failure is logged and
	 * swallowed, leaving the mapping partly prepared.
	 */
	void prepareMapping()
	{
		try {
			int n = 0;
			for(List<Fact> list : factsByName.values())
			{
				n += list.size();
			}
			
			System.out.println("fact count: "+n + " --> "+factsByName.size());
			
			if(mapping != null)
			{
				for(IMapInfo info : mapping.getSheetMappings())
		        {
		        	cacheChildRules(info);
		        }
			}
			
			// Creates the extend builder first so the formula builder exists before its ready flag
			// is reset.
			getExtendBuilder();
			// This line runs even when mapping is null, so a null mapping fails here and is caught
			// below.
			mapping.setTaxonomySet(instance.getOwnerDTS());
			getExtendBuilder().getFormulaBuilder().ready = false;
        	
			for(IMapInfo info : mapping.getSheetMappings())
	        {
				buildFormulaLinkbase(info);
	        }
		} catch (Exception e) {
			log.error(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Builds formula rules for every MapItemType with complex rules that is either cached or has a
	 * general rule, recursing through the whole tree.
	 */
	private void buildComplexRules(IMapInfo info)
	{
		if(info == null || info.getChildren() == null)
			return;
		
		for(IMapInfo child : info.getChildren())
		{
			MapItemType r = null;
			if(child instanceof MapItemType)
			{
                r = (MapItemType)child;
			}
			if(r != null && r.getComplexRules() != null && r.getComplexRules().length > 0)
			{
				if(r.containsGeneralRule() || this.cachedRuleItems.contains(r))
				 getExtendBuilder().buildRule(r);
			}
			
			if(child.getChildren() != null && child.getChildren().size() > 0)
				buildComplexRules(child);
		}
	}
	
	private HashSet<MapItemType> cachedRuleItems = new HashSet<MapItemType>();

	/**
	 * Returns the formula linkbase for this sheet, or null on failure. The extend builder is
	 * always cleared afterwards, so each sheet starts with no rules left from the one before.
	 */
	Linkbase buildFormulaLinkbase(IMapInfo info)
	{
        buildComplexRules(info);	
        try
        {
        	return getExtendBuilder().getFormulaBuilder().getFormulaLinkbase();
        }
        catch (Exception e) {
			 e.printStackTrace();
        }
        finally
        {
        	getExtendBuilder().clear();
        }
        return null;
	}
	

	boolean changed;

	ValidateResult validateResult;
	private ExtendBuilder extendBuilder;
	private SimpleRuleExecutor ruleExecutor;
	
	private String describeFact(Fact fact)
	{
		if(fact.getConcept() != null)
		{
			String name = XbrlHelper.getLabel(fact.getConcept(), instance2.getOwnerDTS(), LabelView.Label, "zh-CN");
			String v = fact.getInnerText();
			// Values shorter than 20 characters are shown whole; longer ones are cut to 18
			// characters plus "...".
			if(v.length() < 20)
			{
				name += " = " + v;
			}
			else
			{
				name += " = " + v.substring(0, 18)+"...";
			}
			return name;
		}

		return "";
	}

	public ExtendBuilder getExtendBuilder() {
		if(extendBuilder == null)
			extendBuilder = new ExtendBuilder(taxonomySet, this.instance, this);
		return extendBuilder;
	}

	void setExtendBuilder(ExtendBuilder extendBuilder) {
		this.extendBuilder = extendBuilder;
	}

	/**
	 * Created lazily; scenario conditions are copied only when a process context existed at first
	 * use, so a context set later has no effect.
	 */
	SimpleRuleExecutor getRuleExecutor() {

		if(this.ruleExecutor == null)
		{
			this.ruleExecutor = new SimpleRuleExecutor(this);
			if(this.processContext != null)
				this.ruleExecutor.setScenarioConditions(this.processContext.getScenarioCondition());
		}
		return ruleExecutor;
	}

	/**
	 * Validates the instance and then runs formulas. Does nothing if no instance has been built.
	 * The order is fixed: compile the extended schema, report duplicates, run the identifier,
	 * column and name checks, validate the instance, run formulas, then report duplicates again.
	 */
	private void runValidation(ExcelProcessContext processContext) 
	{
		if(this.instance == null) {
			return;
		}

		// A context passed in takes precedence over the builder's own.
		ExcelProcessContext context = processContext == null ? this.processContext : processContext;

		if(this.validateResult == null)
		{
			this.validateResult = context.getValidateResult();
		}
		if(this.validateResult == null)
			this.validateResult = new ValidateResult();
		this.validateResult.setStarted(true);

		if(extendBuilder != null)
		  extendBuilder.compileExtendedSchema();

		reportDuplicates();
		XbrlLoader loader = XbrlLoader.create(this.excelReport.getTaxonomySet());
		this.excelReport.getTaxonomySet().getNameTable().setReadOnly(false);
		BuilderHandlerContext handler = new BuilderHandlerContext();
		// Calculation and formula checks are off for the structural pass; formula checking is
		// switched on further down, after validateInstance.
		handler.getOptions().setValidateCalculation(false);

		handler.setDefaultLang("zh-CN");
		handler.getOptions().setValidateFormula(false);//公式先不验证
		handler.getOptions().setValidateXmlAttributeValue(false);
		handler.getOptions().setTraceLoading(false);
		handler.getOptions().setAccelerateType(AccelarateTypes);
		handler.getOptions().setOptimizeTupleValidate(true);
		handler.getOptions().setValidateTupleModel(false);
		handler.getOptions().setLabelView(LabelView.Label);

		this.instance.getOwnerDTS().getHandlerContext();

		loader.setHandlerContext(handler);

		getRuleExecutor().checkLast();

        List<IMapInfo> list = new ArrayList<IMapInfo>();
		for (IMapInfo info : this.getMapping().getAllMapping().values()) {
			if(info.hasKeyAction(KeyActionType.NoAllowRepeat))
				list.add(info);
		}

		Map<IMapInfo, List<Fact>> map = new HashMap<IMapInfo, List<Fact>>();
		// Keeps only concept mappings whose facts carry a matching tag attribute. The whole fact
		// list for that concept is stored once for each mapping.
		for (IMapInfo item : this.getMapping().getNoAllowRepeatTuple()) {
            if(!(item instanceof MapConcept)) {
                continue;
            }
            String c = ((MapConcept)item).getConcept();
			XbrlConcept concept = this.instance2.getOwnerDTS().getConcept(c);
			if(concept == null) {
				continue;
			}

			List<Fact> facts = this.factsByName.get(concept.getQName());
			if(facts == null || facts.size() == 0)
				continue;

			for (Fact f : facts) {
                if(StringUtils.equals(f.getAttributeValue("tag", "http://www.obsavex.net"), item.getName())) {
                    if (!map.containsKey(item))
                        map.put(item, facts);
                }
			}

		}

		checkIdentifier();
		checkColumnLengths();

		checkDuplicateNames(map);
		resolveDuplicateFacts();

		loader.validateInstance(this.instance);

		boolean bValidateF = true;
		if(context != null) {
			bValidateF = context.isValidateFormula();
		}
		handler.getOptions().setValidateFormula(bValidateF);
		handler.getOptions().setIgnoreFormulaException(true);
		handler.getOptions().setTraceFormula(false);
		if(template != null && (template.getReportType().startsWith("GB") ||
				template.isOutputCalcDetailAllFacts())) {
			handler.getOptions().setOption("OUTPUT_CALC_DETAIL_ALL_FACTS", true);
		     
		}
		
		// Fact locations are moved to their create positions for formula evaluation. The finally
		// block always moves them back to target, even if processing throws.
		if(extendBuilder != null && extendBuilder.isContainFormula() && bValidateF) {
			try {
				if(factLocations != null) {
					for(FactLocation fl : factLocations.values()) {
						fl.GotoCreateLocation();
					}
				}

				instance.getOwnerDTS().setHandlerContext(handler);
				this.formulaProcessContext = new ProcessContext(instance.getOwnerDTS());

				FormulaProcessor fp = new FormulaProcessor(this.formulaProcessContext);
				Map<QName, ItemSequence> param = mergeParams(new HashMap<QName, ItemSequence>(),
						context != null ? context.getFormulaParams() : null);

				if(context != null && context.getValidateRequest() != null) {
					try {
						if(!StringUtils.isEmpty(context.getValidateRequest().getDisclosureDate())) {
							SingleMoment date = null;
							String val = context.getValidateRequest().getDisclosureDate();
							// A date that fails to parse is passed through fixDateValue and tried
							// again. If both attempts fail, no disclosureDate parameter is set.
							if(DataFixer.isValiateDate(val))
								date = SingleMoment.date(Date.parseDate(val));
							else {
								val = DataFixer.fixDateValue(val);
								if(DataFixer.isValiateDate(val))
									date = SingleMoment.date(Date.parseDate(val));
							}

							if(date != null)
							  param.put(IQName.get("http://www.sse.com.cn/cbm", "disclosureDate"), new ResultSequence(date));
						}

						String codes = context.getValidateRequest().getBondCodes();
						if(StringUtils.isNotEmpty(codes)) {
							// Bond codes are given as one string separated by '|'; each code
							// becomes an item in the sequence.
							String[] values = StringUtils.split(codes, "|");
							if(values != null) {
								ResultSequence val = new ResultSequence();
								for(String s : values) {
									val.addItem(new SingleString(s));
								}

								param.put(IQName.get("http://www.sse.com.cn/cbm", "bondCodes"), val);
							}
						}

						codes = context.getValidateRequest().getDisclosurePeriodCode();
						if(StringUtils.isNotEmpty(codes)) {
							SingleString[] values = new SingleString[1];
							values[0] = new SingleString(codes);
							ResultSequence val = new ResultSequence();
							for(SingleString s : values) {
								val.addItem(s);
							}

							param.put(IQName.get("http://www.sse.com.cn/cbm", "disclosurePeriodCode"), val);
						}

						codes = context.getValidateRequest().getDisclosurePeriodName();
						if(StringUtils.isNotEmpty(codes)) {
							SingleString[] values = new SingleString[1];
							values[0] = new SingleString(codes);
							ResultSequence val = new ResultSequence();
							for(SingleString s : values) {
								val.addItem(s);
							}

							param.put(IQName.get("http://www.sse.com.cn/cbm", "disclosurePeriodName"), val);
						}
					}
					catch (Throwable e)
					{
						log.error("bind request params:", e);
					}
				}

				// Clears the formula context right after processing so it does not hold on to
				// instance data.
				fp.process(this.instance,  param);
                this.formulaProcessContext.clear();

                FormulaBuilder formulaBuilder = this.getExtendBuilder().getFormulaBuilder();
                //公布公式检查
                if(formulaBuilder != null && formulaBuilder.getUsedAssertionIds() != null && formulaBuilder.getUsedAssertionIds().size() > 0 )
				{
					TaxonomySet templateDTS = this.extendBuilder.getOfficialTaxonomySet();
					this.officialProcessContext = new ProcessContext(templateDTS);
					this.officialProcessContext.setHandlerContext(handler);
					this.officialProcessContext.setFormulaContext(templateDTS.getFormulaContext() != null?
							templateDTS.getFormulaContext().clone() : null);
					this.officialProcessContext.getHandlerContext().setDefaultLang("zh-CN");
					FormulaProcessor fp1 = new FormulaProcessor(this.officialProcessContext);
					formulaBuilder.addPeriodDateParameters(param);
                    fp1.process(this.instance, formulaBuilder.getUsedAssertionIds(), param);


					StringBuilder sb = new StringBuilder();
					sb.append("[").append(this.getDefaultIdentifier()).append(" ").append(this.template.getReportType());
					sb.append(" ").append(this.getPeriodEndDate()).append("]");
					sb.append(" Reuse template formula: ").append(formulaBuilder.getUsedAssertionIds().size());
					log.info(sb.toString());
					// Swaps in a fresh handler before clearing, which detaches this builder's
					// message sink.
					this.officialProcessContext.setHandlerContext(new HandlerContext());
					this.officialProcessContext.clear();
                }

			} catch (Throwable e) {
				log.error(e.getMessage());
			}
			finally
			{
				if(factLocations != null) {
					for(FactLocation fl : factLocations.values()) {
						fl.GotoTarget();
					}
				}
			}
		}

		// Runs a second time to catch duplicates recorded during formula processing. Items already
		// reported were cleared by PostClear.
		reportDuplicates();

		TaxonomySet taxonomySet1 = this.instance.getOwnerDTS();
		// Removes the handler from the whole base-taxonomy chain so shared taxonomy sets keep no
		// reference to this builder.
		while (taxonomySet1 != null)
		{
			taxonomySet1.setHandlerContext(null);

			ProcessContext pctt = taxonomySet1.getProcessContext();
			if(pctt != null)
				pctt.setHandlerContext(null);

			taxonomySet1 = taxonomySet1.getBaseTaxonomySet();
		}
	}

    /**
     * Copies each external sequence item by item into a new ResultSequence; entries from external
     * overwrite entries with the same key in original. If iteration fails partway, the items read
     * so far are kept.
     */
    private Map<QName, ItemSequence> mergeParams(Map<QName, ItemSequence> original, Map<QName, ItemSequence> external)
	{
		if(external == null)
			return original;
		if(original == null)
			original = new HashMap<>();
		for(Map.Entry<QName, ItemSequence> e : external.entrySet()) {
			ResultSequence seq = new ResultSequence();
			ItemSequence ss = e.getValue();
			try {
				while (ss.moveToNextItem())
				{
					seq.addItem(ss.getCurrentItem());
				}
			}
			catch (EvaluationException e1)
			{
				e1.printStackTrace();
			}
			original.put(e.getKey(), seq);
		}
		return original;
	}

	protected Map<Fact, DuplicateItem> _duplicateItems = new HashMap<>();
	private ProcessContext officialProcessContext;

	protected void resolveDuplicateFacts() {
	}

	/**
	 * Sends one DUPLICATE error for each conflicting item and then clears it.
	 */
	void reportDuplicates()
	{
		for(DuplicateItem duplicateItem : this._duplicateItems.values()) {
			Set<String> values = duplicateItem.getDistictValues();

			MapItemType mapInfo = duplicateItem.getMapInfo() instanceof MapItemType ?
					(MapItemType) duplicateItem.getMapInfo() : null;
			if(mapInfo != null && duplicateItem.getConcept() != null) {
				// String values that are equal once HTML is removed and whitespace is trimmed are
				// not reported; the loop stops as soon as two different values are seen.
				if(duplicateItem.getConcept().isStringItem())
				{
                    Set<String> sets = new HashSet<>();
					for(String v : values)
					{
						sets.add(CLRString.trimAll(Html2Text.toText(v)));
						if(sets.size() > 1)
							break;
					}
					if(sets.size() == 1 )
						continue;
				}
				if(duplicateItem.getConcept().isSimpleNumeric())
				{
					boolean found = false;
					for(String v : values) {
                        if(StringUtils.isEmpty(v))
                            continue;
						Decimal dv = Decimal.parse(StringUtils.replace(v, ",", ""));
						// An unparseable number counts as nonzero, so it is reported.
						if(dv == null || BigDecimal.ZERO.compareTo(dv) != 0) {
							found = true;
							break;
						}
					}

					//重复值全部为0时不报告
					if(!found)
						continue;
				}
			}

			String mapInfoName = null;
			if(duplicateItem.getMapInfo() != null)
				mapInfoName = duplicateItem.getMapInfo().toString();

			if(StringUtils.isEmpty(mapInfoName)) {
				XbrlConcept concept = duplicateItem.getFirstFact().getConcept();

				mapInfoName = getLabel(getTaxonomySet(), concept);

				Context context = duplicateItem.getFirstFact().getContext();
				if(context != null) {
					Pair pp = context.getPeriodDuration();
					mapInfoName += "@" + (String)pp.getValue();
				}
			}


            StringBuilder sb = new StringBuilder();
			sb.append("“").append(mapInfoName).append("”出现").append(duplicateItem.getDistinctValueCount()).append("个不同取值，");
			int idx = 0;
			for(String v : values)
			{
				// Values are joined with the ideographic comma, and the last one ends with a full
				// stop.
				sb.append(v).append(++idx == values.size() ? "。" : "、");
			}

			String msgText = sb.toString();
			XbrlMessage msg = new XbrlMessage("DUPLICATE", msgText, MsgLevel.Error, null);
			msg.setTag(duplicateItem);
			sendMessage(msg);


			duplicateItem.PostClear();
		}
	}
	
	
	/**
	 * 1-based column number to spreadsheet letters: 1 gives "A", 26 gives "Z", 27 gives "AA". Zero
	 * or negative input returns null.
	 */
	private String toColumnName(int col)
	{
	  if(col <= 0)
		  return null;
	  
	  int r;
	  int s;
	  
	  int b = 26;
	  String cols = "";
	  s = col - 1;
	  while(true)
	  {
		  if(cols.length() > 0)
			  --s;
		  r = s % b;
		  cols = (char)(65 + r) + cols;
		  s -= r;
		  s /= 26;
		  
		  if(s <= 0)
			  break;
	  }
	  
	 return cols;
	}
	
	/**
	 * Once changed is true, it stays true. Otherwise a report type listed among the server's
	 * downgrade types sets it, and the template's DegradeCheck setting, when not None, overrides
	 * that result.
	 */
	void updateDegradeState()
	{
		if(changed)
			return ;
		
		if(this.serverContext != null)
		{
		   if(this.template != null)
		   {
			  String[] degrades = this.serverContext.getRunningParams().getDowngradeReportTypes();
			  String rpt = this.template.getReportType();
			  if(!StringUtils.isEmpty(rpt)) {
				  boolean b = ArrayUtils.contains(degrades, rpt);
				  if(b) {
					  changed = true;
				  }
			  }
			   
			   if(this.template.getDegradeCheck() != BooleanEnum.None)
			   {
				   switch (this.template.getDegradeCheck()) {
				   case True:
					   changed = true;
					   break;
				   case False:
					   changed = false;
					   break;
				   }
			   }
		   }
		}
		
	}

	private static class ValueGroup extends CellGroup
	{
		Map<String, net.obsavex.xbrl.excel.utils.CellValue> valuesByName = new HashMap<String, net.obsavex.xbrl.excel.utils.CellValue>();
		Map<String, net.obsavex.xbrl.excel.utils.CellValue> otherValues;
		Fact fact;
		String groupKey;
		/**
		 * A null source group gets an empty id and no other fields.
		 */
		ValueGroup(CellGroup fact)
		{
             if(fact != null)
             {
            	 setConceptName(fact.getConceptName());
            	 setGroupType(fact.getGroupType());
            	 setId(fact.getId());
            	 setName(fact.getName());
            	 setParentId(fact.getParentId());
            	 setAction(fact.getAction());
             }
             else
            	 setId("");
		}
		
		/**
		 * Returns the concept name only for groups of type "tuple"; for any other group it returns
		 * an empty string.
		 */
		String getTupleName()
		{
			if("tuple".equals(this.getGroupType()))
			{
				return this.getConceptName();
			}
			return "";
		}
		
		/**
		 * A later value with the same name replaces an earlier one.
		 */
		void addValue(net.obsavex.xbrl.excel.utils.CellValue v)
		{
			valuesByName.put(v.getName(), v);
		}
	}
}
