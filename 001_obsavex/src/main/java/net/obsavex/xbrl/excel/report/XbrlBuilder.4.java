package net.obsavex.xbrl.excel.report;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.api.UnitMeasures;
import net.obsavex.xbrl.api.UnitsRegistryPlugin;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ContextWrapper;
import net.obsavex.xbrl.core.Currencies;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.excel.ExcelProcessContext;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.XlRangeContext;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.AxisValue;
import net.obsavex.xbrl.excel.template.mapping.ForEach;
import net.obsavex.xbrl.excel.template.mapping.KeyActionType;
import net.obsavex.xbrl.excel.template.mapping.MapItem;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.MapTuple;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.utils.CellDummyRange;
import net.obsavex.xbrl.excel.utils.CellGroup;
import net.obsavex.xbrl.excel.utils.MergedRange;
import net.obsavex.xbrl.excel.utils.RangeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;
import org.slf4j.Logger;
import system.lang.CLRString;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class XbrlBuilder extends BaseBuilder implements IBuilder, IXbrlBuilder {
	private XbrlInstance instance2;
	boolean processed;
	ExcelProcessContext processContext;
	HashSet<QName> qnames = new HashSet<QName>();

	private WorkbookMapping mapping;
	private TaxonomySet taxonomySet;

	private Map<QName, List<Fact>> factsByName;
	String currentName, defaultUnitRef, cnyUnitRef, fourthKey;
	QName currencyQName;

	private static final FormulaEvaluator formulaEvaluator;
	static final String separators = ";；|";
	private Map<String, Unit> unitsById;
	XmtTemplate template;
	int counter;
	private static final Logger log;
	
	
	/** 配置“SplitItemValues”，以支持分类捆绑处理 */
	private void applySplitItemValues(Range baseRange, Fact currentFact, XdmElement parentElement, MapItemType mapItem) {
		// Expected format: '|'-separated entries of key=prefix:local or key=prefix:local:value.
		// Any malformed entry or unknown concept aborts the whole split and leaves the facts
		// untouched.
		try {
			String text = mapItem.getKeyCode(KeyActionType.SplitItemValues); //aa=band:ON_DISAG|bb=band:ON_DIS_MATURITY_DATE
			if (StringUtils.isEmpty(text)) {
				return;
			}
			String[] ss = StringUtils.split(text, '|');
			
			List<FactRecord> items = new ArrayList<>(); //支持任意数量
			for (String item : ss) {
				String[] cs = StringUtils.split(item, '=');
				if(cs.length!=2) {
					log.error("错误的SplitItemValues配置：" + text + " @" + mapItem.toString());
					return;
				}
				
				FactRecord fr = new FactRecord();				
				fr.key = cs[0];
				
				String[] qnameVal = StringUtils.split(cs[1], ':');
				if (qnameVal.length == 3) {
					//1=band:ON_DISAG:Y
					//2=band:ON_DISAG:N
					fr.label = qnameVal[0] + ":" + qnameVal[1];
					fr.text = qnameVal[2];
					fr.concept = getTaxonomySet().getConcept(fr.label);
					// Added before the concept check, but that check returns anyway, so a null
					// concept never reaches the later loops.
					items.add(fr);
					if(fr.concept == null) {
						log.error("错误的SplitItemValues配置（元素未找到）：" + text + " @" + mapItem.toString());
						return;
					}
				} else if (qnameVal.length == 2) {
					//aa=band:ON_DISAG
					fr.label = cs[1];
					fr.text = null;
					fr.concept = getTaxonomySet().getConcept(fr.label);
					// fr.text was just set to null, so the two-part form always writes "true" as
					// the fact value.
					if(StringUtils.isEmpty(fr.text)) {
						//是否使用默认值
						fr.text = "true";
					}
					if(fr.concept == null) {
						log.error("错误的SplitItemValues配置（元素未找到）：" + text + " @" + mapItem.toString());
						return;
					}
					items.add(fr);
				} else {
					log.error("错误的SplitItemValues配置：" + text + " @" + mapItem.toString());
					return;
				}
			}
			
			if (items.isEmpty()) {
				return;
			}
			
			// Binds each record to a fact of its concept under the same parent element; if several
			// match, the last one in factsByName order wins.
			for (FactRecord item3 : items) {
				List<Fact> existingFacts = factsByName.get(item3.concept.getQName());
				if(existingFacts !=null) {
					for (Fact existsFact : existingFacts) {
						if (existsFact.getParent() == parentElement) {
							item3.fact = existsFact;
						}
					}
				}
			}

			String rangeText = currentFact.getInnerText();
			// Empty cell text means no option is selected, so every bound split fact is removed
			// from the parent. factsByName still holds them on this path.
			if (StringUtils.isEmpty(rangeText)) {
				//移除这些
				for(FactRecord item3 : items) {
					if(item3.fact != null) { 
						parentElement.removeChild(item3.fact);
					}
				}
				return;
			}

			// 单元格文本可能包含多个选项，需拆分后逐一匹配
			String[] rangeList = null;
			// A Dummy key code of the form "SplitChar=x" sets a one-character separator; a longer
			// value is ignored and the fallbacks below apply.
			String utopt = mapItem.getKeyCode(KeyActionType.Dummy);

			//指定“SplitChar=;”是单字符
			if (StringUtils.startsWith(utopt, "SplitChar=")) {
				String sepa =utopt.substring("SplitChar=".length());
				if (sepa.length() == 1) {
					rangeList = StringUtils.split(rangeText, sepa);
				}
			}
			
			if (rangeList == null) {
				// '、' is tried before '；', and a separator is used only if it yields more than one
				// part. "A、B；C" therefore splits into "A" and "B；C".
				String[] v2 = StringUtils.split(rangeText, '、');
				String[] v3 = StringUtils.split(rangeText, '；');
				if (v2.length > 1) {
					rangeList = v2;
				} else if (v3.length > 1) {
					rangeList = v3;
				}
			}
			
			if (rangeList == null) {
				rangeList = new String[]{rangeText};
			}

			// Keys are matched exactly after trimming. An unmatched option is only logged and does
			// not stop the others.
			for (String rangeItem : rangeList) {
				rangeItem = CLRString.trim(rangeItem);
				boolean isIt = false;
				for (FactRecord item3 : items) {
					if( StringUtils.equals(item3.key, rangeItem)) {
						isIt = true;
						item3.changed = true;
						break;
					}
				}
				if (!isIt) {
					log.warn("未找到对应的配置："+rangeItem+" @" + mapItem.toString());
				}
			}

			for (FactRecord item3 : items) {
				// Records not named in the cell are deleted from both the document and
				// factsByName, so later lookups do not find them.
				if (!item3.changed) {
					if (item3.fact != null) { 
						parentElement.removeChild(item3.fact);
						List<Fact> existingFacts = factsByName.get(item3.concept.getQName());
						if(existingFacts!=null) {
							existingFacts.remove(item3.fact);
						}
					}
					continue;
				}
				
				if(item3.fact != null) {
					item3.fact.setInnerText(item3.text);
				} else {
					//无法创建：不同的时间类型或为数值
					if(currentFact.getConcept().isSimpleNumeric() || item3.concept.isSimpleNumeric() ||
							currentFact.getConcept().getPeriodType() != item3.concept.getPeriodType()) {
					} else {
						Fact existingFact2 = getXbrlInstance().createFact(item3.concept.getQName());
						existingFact2.setInnerText(item3.text);
						existingFact2.setContextRef(currentFact.getContextRef());
						registerFact(existingFact2);
						parentElement.appendChild(existingFact2);
					}
					//为拆分项创建映射项并处理
					MapItem item4 = new MapItem(mapping);
					item4.setConcept(item3.label);
					item4.setName(mapItem.getName() + "-" + item3.key);
					item4.setPeriodRef(mapItem.getPeriodRef());
					if (mapItem.getAxisValues() != null) {
						for(AxisValue ax : mapItem.getAxisValues()) {
							item4.addAxisValue(ax);
						}
					}
					// The split value is fed back through processMapItem using a dummy range
					// anchored at the source cell's top-left, with the record's text in place of
					// the cell text.
					Range tmpRange = new CellDummyRange(baseRange.getCell(0, 0)); 
					tmpRange.setText(item3.text);
					processMapItem(tmpRange, item4, mapping, parentElement);
				}
			}
		} catch (Throwable e) {
			log.error("split item values", e);
		}
	}

	private void assignUnit(Fact fact, MapItemType mapItem, XbrlConcept xsdElement, XdmElement parentElement) {
		boolean assigned = false;

		// The unit cell is looked up relative to the parent element's id. If the monetary or
		// decimal lookup fails, the defaults below take over. The per-share branch does not set
		// assigned, so a per-share fact given a unit cell can still be overwritten below.
		if (!StringUtils.isEmpty(mapItem.getUnitRef())) {
			net.obsavex.xbrl.excel.utils.CellValue cell = lookupCellValue(parentElement.getAttributeValue("id"),mapItem.getUnitRef());
			if (cell != null) {
				QName currencyQName = parseCurrencyQName(cell.getValue());
				if (xsdElement.isMonetaryItem()) {
					if (currencyQName != null) {
						String unitId = findIso4217Unit(currencyQName);
						if (unitId != null) {
							fact.setUnitRef(unitId);
							assigned = true;
						}
					}
				} else if (QNameConstants.numPerShareItemType.equals(xsdElement.getSchemaTypeName())) {
					// 与上一个最好能一致
					if (currencyQName != null) {
						fact.setUnitRef(findSharesUnit(currencyQName));
					}
				} else if (QNameConstants.decimalItemType.equals(xsdElement.getSchemaTypeName())) {
					if (currencyQName != null) {
						String unitId = findIso4217Unit(currencyQName);
						if (unitId != null) {
							fact.setUnitRef(unitId);
							assigned = true;
						}
					}
				}
			}
		}
		// 无货币等信息
		if (!assigned) {
			if (xsdElement.isMonetaryItem()) {
				// Monetary facts with no resolvable currency fall back to the CNY unit.
				fact.setUnitRef(cnyUnitRef); // 不应省略，以版本符合规则
			} else if (xsdElement.isSharesItem()) {
				// Shares items take their unit id from currentName.
				fact.setUnitRef(currentName);
			} else if (QNameConstants.numPerShareItemType.equals(xsdElement
					.getSchemaTypeName())) {
				// 默认均为元/股，以和金额单位一致
				fact.setUnitRef(defaultSharesUnit());
			} else {
				UnitsRegistryPlugin unitsPlugin = getUnitsPlugin();
				if (unitsPlugin != null) {
					UnitMeasures measures = unitsPlugin.getMeasures(
							taxonomySet, xsdElement.getSchemaTypeName(),
							null);
					if (measures != null && measures.getNumeratorMeasures()!=null
							&& measures.getNumeratorMeasures().length>0) {
						String unitId = findOrCreateUnit(measures);
						if (unitId != null) {
							fact.setUnitRef(unitId);
							assigned=true;
						}
					}
				}
				
				if (!assigned) {
					fact.setUnitRef(defaultUnitRef);
				}
			}
		}

	}

	/**
	 * A registered unit is reused when its measures match. Otherwise a new unit is created, looked
	 * up by id in the owner document, and registered so later calls find it.
	 */
	private String findOrCreateUnit(UnitMeasures measures) {
		if (measures == null || measures.getNumeratorMeasures()==null 
				||measures.getNumeratorMeasures().length==0) {
			return null;
		}
		
		if(unitsById!=null) {
			for(Unit u : unitsById.values()) {
				if(measures.isEquals(u)) {
					return u.getId();
				}
			}
		}
		
		String unitId = getUnitBuilder().createUnit(measures);
		XdmElement unit = instance2.getOwnerDocument().getElementById(unitId);
		if (unit instanceof Unit) {
			registerUnit((Unit)unit);
		}
		return unitId;
	}

	private String formatCellValue2(Range valueCell, XbrlConcept xsdElement) {
		try {
			Cell cell = valueCell.getCell(0, 0);

			DataFormatter formatter = new DataFormatter();
			String text = formatter.formatCellValue(cell, formulaEvaluator);
			return (text);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return "";
	}

	private String findIso4217Unit(QName currencyQName) {
		// Only the ISO 4217 namespace is accepted. CNY always maps to the preset cnyUnitRef
		// without searching.
		if(!currencyQName.getNamespaceURI().equals("http://www.xbrl.org/2003/iso4217")) {
			return null;
		}
		
		if("CNY".equals(currencyQName.getLocalPart())) {
			return this.cnyUnitRef;
		}
		
		if (unitsById != null) {
			for (Unit unit : unitsById.values()) {
				// Matches only simple units: exactly one numerator measure equal to the currency
				// and no denominator.
				if (unit.getDenominatorMeasures().length == 0) {
					QName[] m1 = unit.getNumeratorMeasures();
					if (m1.length == 1 && m1[0].equals(currencyQName)) {
						return unit.getId();
					}
				}
			}
		}

		String unitId = getUnitBuilder().createStdUnit(currencyQName);
		XdmElement unit = instance2.getOwnerDocument().getElementById(unitId);
		if (unit instanceof Unit) {
			registerUnit((Unit) unit);
		}
		return unitId;
	}

	private String findSharesUnit(QName currencyQName) {
		// A null currency or CNY uses the cached fourthKey unit built from the field currencyQName
		// over shares. This unit is not added to unitsById.
		if (currencyQName == null || currencyQName.getLocalPart().equals("CNY")) {
			if(StringUtils.isEmpty(fourthKey)) {
				fourthKey = getUnitBuilder()
						.createUnit(this.currencyQName, QNameConstants.shares); 
				
			}
			return fourthKey;
		}
		
		// No null check on unitsById here, unlike findIso4217Unit. The loop assumes at least one
		// unit is already registered.
		for (Unit unit : unitsById.values()) {
			QName[] m1 = unit.getDenominatorMeasures();
			if (m1.length == 1 && m1[0].equals(QNameConstants.shares)) {
				QName[] even = unit.getNumeratorMeasures();
				if (even.length == 1 && even[0].equals(currencyQName)) {
					return unit.getId();
				}
			}
		}

		String unitId = getUnitBuilder().createUnit(currencyQName, QNameConstants.shares); 
		XdmElement unit = instance2.getOwnerDocument().getElementById(unitId);
		if (unit instanceof Unit) {
			registerUnit((Unit) unit);
		}
		return unitId;
	}

	public static String getCellName(Cell cell) {
		if (cell != null) {
			String column = CellReference.convertNumToColString(cell
					.getColumnIndex());
			// Column letters plus a 1-based row, e.g. column index 2 and row index 4 give "C5".
			return column + (cell.getRowIndex() + 1);
		}
		return "";
	}

	private void registerUnit(Unit unit) {
		if(unit == null) {
			return ;
		}
		if (unitsById == null) {
			unitsById = new HashMap<String, Unit>();
		}
		if (unit != null) {
			unitsById.put(unit.getId(), unit);
		}
	}

	/**
	 * Accepts "iso4217:XXX" with a case-insensitive prefix, or a bare code that
	 * Currencies.IsValidCode accepts. Any other prefix returns null. A prefixed code is not
	 * validated.
	 */
	private QName parseCurrencyQName(String value) {

		if (StringUtils.isEmpty(value)) {
			return null;
		}
		int index = value.indexOf(":");
		boolean qnameFind = false;
		if (index != -1) {
			String prefix = value.substring(0, index);
			if (!prefix.equalsIgnoreCase("iso4217")) {
				return null;
			}
			qnameFind = true;
			value = value.substring(index + 1);
		}

		if (!qnameFind) {
			if (!Currencies.IsValidCode(value)) {
				return null;
			}
		}

		QName v2 = IQName.get("http://www.xbrl.org/2003/iso4217", value);
		return v2;
	}

	/**
	 * Lazily creates the currency-per-share unit once and caches its id in fourthKey, which
	 * findSharesUnit shares.
	 */
	private String defaultSharesUnit() {
		if (StringUtils.isEmpty(fourthKey)) {
			fourthKey = getUnitBuilder()
					.createUnit(currencyQName, QNameConstants.shares); 
		}
		return fourthKey;
	}

	private void registerFact(Fact fact) {
		List<Fact> groupsets = factsByName.get(fact.getNodeName());
		if (groupsets == null) {
			groupsets = new ArrayList<Fact>();
			factsByName.put(fact.getNodeName(), groupsets);
		}
		groupsets.add(fact);
	}

	/**
	 * When startElement has a parent, only its direct child facts are scanned. Otherwise
	 * candidates come from factsByName and must have startElement as their parent.
	 */
	private Fact findExistingFact(Fact targetFact, XdmElement startElement) {
		// 查找已存在的同名Fact
		if (startElement.getParent() != null) {
			Fact firstFact = null;
			{
				ContextWrapper fwork = null;
				ContextBuilder cbs = null;
				for (XdmNode mnd = startElement.firstChild(); mnd != null; mnd = mnd.nextSibling()) {
					if (mnd instanceof Fact) {
						Fact childFact = (Fact) mnd;
						// Node names are compared by reference, which relies on QName instances
						// being shared.
						if (childFact == null || targetFact.getNodeName() != childFact.getNodeName() || targetFact==childFact) {
							continue;
						}
						if (fwork == null) {
							fwork = targetFact.getContext().getContextWrapper();
							cbs = getContextBuilder(mapping);
						}

						Context ctx2 = childFact.getContext();
						ContextWrapper fwork2 = ctx2.getContextWrapper();
						// The wrapper hash check is a quick reject; isSameContext decides. A nil
						// duplicate in the same context is removed and the scan continues, so only
						// a non-nil fact is returned.
						if ((fwork2 == null || fwork2.hashCode() == fwork.hashCode())
								&& cbs.isSameContext(fwork, ctx2)) {
							if (!childFact.isNil()) {
								firstFact = childFact;
								break;
							} else {
								childFact.getParent().removeChild(childFact);
							}
						}
					}
				}
			}

			if (firstFact != null) {
				logDebug("find exists fact in instance: " + firstFact);
				return (firstFact);
			}
			return (null);
		} else {
			Fact firstFact = null;
			List<Fact> groupsets = factsByName.get(targetFact.getNodeName());
			if (groupsets != null && groupsets.size() > 0) {
				Context ctx = targetFact.getContext();
				ContextWrapper fwork = ctx.getContextWrapper();
				// Attaches a wrapper to the target context when it has none, so later comparisons
				// can reuse it.
				if (fwork == null) {
					fwork = new ContextWrapper(ctx);
					ctx.setContextWrapper(fwork);
				}
				ContextBuilder cbs = getContextBuilder(mapping);

				for (Fact groupChild : groupsets) {
					// ctx is reused as the loop variable; after this point it no longer refers to
					// the target's context.
					ctx = groupChild.getContext();
					ContextWrapper fwork2 = ctx.getContextWrapper();
					if ((fwork2 == null || fwork2.hashCode() == fwork.hashCode())
							&& groupChild.getParent() == startElement && cbs.isSameContext(fwork, ctx)) {
						if (!groupChild.isNil()) {
							firstFact = groupChild;
							break;
						} else {
							groupChild.getParent().removeChild(groupChild);
						}
					}
				}
			}
			if (firstFact != null) {
				logDebug("find exists fact in instance: " + firstFact);
				return (firstFact);
			}
			return (null);
		}
	}

	boolean isEnabled() {
		return (true);
	}

	private boolean acceptsFact(XdmElement parentItem,
			XbrlConcept conceptFilter, net.obsavex.xbrl.excel.Range currentRange) {
		// TODO 检查是否满足
		// 1、部分元素需单例
		// 2、期间/时点类型之外的元素在tuple内只能唯一
		return (true);
	}

	private void markModified() {
		instance2.getOwnerDocument().setModified(true);
	}
	
	
	private static class ValueGroup extends CellGroup {
		Map<String, net.obsavex.xbrl.excel.utils.CellValue> valuesByName = new HashMap<>();
		Map<String, net.obsavex.xbrl.excel.utils.CellValue> otherValues;

		Fact fact;
		String groupKey;

		/**
		 * Copies the base group's identity fields; a null group gets an empty id.
		 */
		ValueGroup(CellGroup group) {
			if (group != null) {
				// 复制基类基础信息
				this.setConceptName(group.getConceptName());
				this.setGroupType(group.getGroupType());
				this.setId(group.getId());
				this.setName(group.getName());
				this.setParentId(group.getParentId());
				this.setAction(group.getAction());
			} else {
				this.setId("");
			}
		}

		String getTupleName() {
			// Only groups of type "tuple" report a tuple name; others return an empty string.
			if ("tuple".equals(this.getGroupType())) {
				return this.getConceptName();
			}
			return "";
		}
		
		void addValue(net.obsavex.xbrl.excel.utils.CellValue cv) {
			valuesByName.put(cv.getName(), cv);
		}
	}
	
	/**
	 * Row and column bounds are inclusive, e.g. rows 3..5 give a row count of 3.
	 */
	static class IndexedMergedRange extends MergedRange {

		final int firstRow;

		final int endRow;

		final int colStart;

		final int colEnd;

		IndexedMergedRange(Cell firstCell, Cell lastCell, int firstRow2, int endRow2,
				int colStart2, int colEnd2) {
			super(firstCell, lastCell);
			this.firstRow = firstRow2;
			this.colStart = colStart2;
			this.endRow = endRow2;
			this.colEnd = colEnd2;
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

	/** SplitItemValues中的一个拆分项配置 */
	static class FactRecord {
		String key;
		String label;
		String text;
		XbrlConcept concept;

		Fact fact;
		Fact targetFact;
		boolean changed;
	}
	
	
	
	class RangeLocator {
		Range range;
		Sheet sheet;
		XlRange xlRange;
		int rowSpan, colSpan;
		MapTuple tuple;
		ForEach forEach;
		WorkbookMapping mapping;
		List<Fact> facts;
		
		/** 循环内 */
		XlRangeContext rangeContext;
		
		/** 循环时，当前的源Range */
		Range currentRange;
		int step;

		private Range cellAt(int row, int col) {
			Row row2 = sheet.getRow(row);
			if (row2 != null) {
				Cell cell = row2.getCell(col);
				if (cell != null) {
					return RangeUtils.create(cell);
				}
			}
			return null;
		}

		/** 是否网格布局 */
		private boolean isGridLayout() {
			// Only a span over several rows with a single column is treated as non-grid; every
			// other shape counts as grid.
			if (rowSpan > 1) {
				if (colSpan > 1) {
					return true;
				}
				return false;
			} else {
				return true;
			}
		}

		/** 尝试根据当前位置和附件的行列偏移量获取目标位置 */
		Range getOffsetRange(int rowOffset, int colOffset) {
			// The offset is applied from the range's own position, then the loop step moves it by
			// whole spans. In grid layout it moves down by step * rowSpan rows; otherwise it moves
			// right by step * colSpan columns.
			int row = xlRange.getRowIndex() + rowOffset;
			int col = xlRange.getColIndex() + colOffset;
			if (!isGridLayout()) {
				// 步长
				col += step * colSpan;
			} else {
				row += step * rowSpan;
			}
			// Returns null when the target row or cell does not exist in the sheet.
			return cellAt(row, col);
		}
	}
	
}
