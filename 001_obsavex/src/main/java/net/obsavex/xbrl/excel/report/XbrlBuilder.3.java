package net.obsavex.xbrl.excel.report;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.obsavex.xbrl.core.ConceptType;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.XlRangeContext;
import net.obsavex.xbrl.excel.disclosureApi.FactHelper;
import net.obsavex.xbrl.excel.template.mapping.ForEach;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.KeyActionType;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.MapMultiple;
import net.obsavex.xbrl.excel.template.mapping.MapTuple;
import net.obsavex.xbrl.excel.template.mapping.MapType;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.utils.CellGroup;
import net.obsavex.xbrl.excel.utils.CellValue;
import net.obsavex.xbrl.excel.utils.RangeUtils;
import net.obsavex.xbrl.excel.utils.ScaleCellValue;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.slf4j.Logger;
import org.xbrl.word.common.db.Repository;

import system.lang.BigDecimalConstants;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;
import system.xml.XmlBoolean;

public class XbrlBuilder extends BaseBuilder implements IBuilder, IXbrlBuilder
{
	private WorkbookFile workbookFile;
	private XbrlInstance instance;
	// 是否覆盖XBRL值
	private boolean overrideXbrlValue = true;
	// 保存控制信息
	private boolean saveControlInfo;
	// 直接输出枚举选项自身值
	private boolean optionValue;
	private boolean built = false;
	private ExcelReport excelReport;
	// 分类标准
	private TaxonomySet taxonomySet;
	private XbrlAttributeBuilder attributeBuilder = new XbrlAttributeBuilder(XbrlBuilder.formulaEvaluator);
	HashSet<QName> qnames = new HashSet<QName>();

	QName currencyQName;
	final Set<String> knownCurrencies = new HashSet<String>();
	private ReportSetting reportSetting;

	boolean dirty2;

	private static final Logger log;


	int factCount;

	String instantContextId;
	String durationContextId;
	String currentName;
	Repository repository;

	class RangeLocator {
		int colSpan, rowSpan;
		XlRange xlRange;
		Sheet sheet;
		ForEach forEach;
		Range range, currentRange;
		MapTuple tuple;
		WorkbookMapping mapping;
		List<Fact> facts;
		int step;
		XlRangeContext rangeContext;

		Range getRange(int offsetRow, int offsetCol) {

			int rowIndex = this.xlRange.getRowIndex(), colIndex = this.xlRange.getColIndex();

			rowIndex += offsetRow;
			colIndex += offsetCol;

			if (!this.isGridLayout()) {
				colIndex += this.step * this.colSpan;

			} else {
				rowIndex += this.step * this.rowSpan;

			}

			// Returns null when the row or cell does not exist in the sheet.
			return cellAt(rowIndex, colIndex);
		}

		private Range cellAt(int rowIndex, int colIndex) {
			Row row = this.sheet.getRow(rowIndex);
			if (row != null) {
				Cell cell = row.getCell(colIndex);
				if (cell != null) {
					return RangeUtils.create(cell);
				}
			}
			return null;
		}

		private boolean isGridLayout() {
			// Grid layout holds unless both spans exceed one; in grid layout each step moves down
			// by rowSpan rows, otherwise it moves right by colSpan columns.
			return this.rowSpan > 1 ? this.colSpan > 1 : true;
		}
	}

	static class FactRecord {
		/** 文本内容 */
		String text;
		Fact fact;
		/** 原始Item对象 */
		XbrlConcept concept;
		String key, label;
		boolean changed;
		/**目标Fact */
		Fact targetFact;
	}

	/**
	 * 创建一个Fact
	 */
	private Fact buildFact(Range range, MapItemType mapItem,
						   WorkbookMapping mapping,
						   XdmElement context,
						   Map<QName, Map<String, Fact>> primaryConceptTrace, TupleContext tupleContext) {
		// The mapped cell is created as blank if missing so it can be cached even when empty.
		if (this.reportSetting.isCacheMappedCell()) {
			Cell mappedCell = range.getCell(0, 0, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
			this.reportSetting.cacheCell(mappedCell, mapItem);
		}
		// Items that only add an attribute to another fact yield no fact of their own.
		if (this.attributeBuilder.addAttribute(range, mapItem)) { //处理只需要添加属性的Fact
			return null;
		}
		if (!StringUtils.isEmpty(mapItem.getConcept())) {
			String conceptQName = mapItem.getConcept();
			// Prefix replace:
			XbrlConcept concept = this.taxonomySet.getConcept(conceptQName);
			if (concept == null) {
				// Concepts under the "ifrs:" prefix are retried with "ifrs-full:" before the
				// mapping is reported as an error.
				if (!StringUtils.isEmpty(conceptQName) && conceptQName.startsWith("ifrs:")) {
					String replacedName = StringUtils.replaceOnce(conceptQName, "ifrs:", "ifrs-full:");
					concept = this.taxonomySet.getConcept(replacedName);
				}
				if (concept == null) { //未找到Concept跳出
					logError("concept not found:" + mapItem.getConcept());
					traceError("单元格[" + RangeUtils.getCellName(range.getCell(0, 0, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK)) + "]映射错误，元素未找到: " + mapItem.getConcept());
					return null;
				}
			}
			QName conceptQname = concept.getQName();
			boolean importActualValue = false;

			boolean numeric = concept.isNumeric();
			boolean percentItemType = QNameConstants.numPercentItemType.equals(concept.getSchemaTypeName());

			boolean dateItemType = concept.isTypeOf(ConceptType.DateItem);
			String cellValue = this.readCellValue(range, concept);

			String originalText = cellValue;
			if (cellValue != null) {
				cellValue = cellValue.trim();
			}
			if (!StringUtils.isEmpty(cellValue) && !StringUtils.isEmpty(mapItem.getTrimSuffix()))
				cellValue = StringUtils.removeEndIgnoreCase(cellValue, mapItem.getTrimSuffix());
			// Cells that display as blank through their number format (for example a zero section
			// that prints nothing or a dash) read back as "0.0"; these are treated as empty so no
			// zero fact is emitted.
			if ("0.0".equals(cellValue)) {
				Cell cell = range.getCell(0, 0);
				if (cell != null && cell.getCellStyle() != null) {
					String format = cell.getCellStyle().getDataFormatString();
					if (StringUtils.isEmpty(format) || format.contains("_ * \"\"??_") || "[=0]\"\"".equals(format)) {
						cellValue = "";
					} else {
						String[] fs = StringUtils.split(format, ';');
						// A four-section format is positive;negative;zero;text, so fs[2] is the
						// zero section checked for blank or dash output.
						if (fs.length == 4 && (StringUtils.isEmpty(fs[2]) || fs[2].contains("_ * \"-\"??_"))) {
							cellValue = "";
						}
					}
				}
			}

			if (this.optionValue && !StringUtils.isEmpty(mapItem.getSelectOptions())) {
				cellValue = translateOption(cellValue, mapItem);
			}

			// 设置tuple的PrimaryConcept值
			XdmElement contextToUse = null;
			MapTuple tuple = null;

			if (mapItem.getParent() instanceof MapTuple) {
				tuple = (MapTuple) mapItem.getParent();
			}
			// Tuples with a primary concept are merged by that concept's value: the first cell
			// value seen for a node name registers its context, and later tuples with the same
			// value reuse it while their own context is detached.
			if (tuple != null && primaryConceptTrace != null && tuple.getPrimaryConcept() != null) {
				if (primaryConceptTrace.containsKey(context.getNodeName())) {
					Map<String, Fact> dict = primaryConceptTrace.get(context.getNodeName());
					String pValue = tuple.getPrimaryConceptValue();
					if (pValue != null) {
						// An empty primary concept value from an earlier cell means the whole
						// tuple row is blank, so no fact is produced.
						if (pValue.equals("")) { // PrimaryConcept值为空
							return null;
						}
						contextToUse = (XdmElement) dict.get(pValue);
						if (context.getParent() != null && contextToUse != context) {
							context.getParent().removeChild(context);
						}
					} else {
						tuple.setPrimaryConceptValue(cellValue);
						if (StringUtils.isEmpty(cellValue)) {
							if (context.getParent() != null && contextToUse != context)
								context.getParent().removeChild(context);
						}
						if (!dict.containsKey(cellValue)) {
							dict.put(cellValue, (Fact) context);
						} else {
							contextToUse = (XdmElement) dict.get(cellValue);
							if (context.getParent() != null) {
								context.getParent().removeChild(context);
							}
						}
					}

				} else {
					HashMap<String, Fact> dict1 = new HashMap<String, Fact>();
					dict1.put(cellValue, (Fact) context);
					primaryConceptTrace.put(context.getNodeName(), dict1);
					tuple.setPrimaryConceptValue(cellValue);
				}
			}
			if (contextToUse == null) {
				contextToUse = context;
			}
			if (dateItemType) { // 是日期类型
				try {
					if (this.reportSetting != null && this.reportSetting.isStrictAsSource()) {
						String normalizedDate = normalizeDate(cellValue);
						if (!StringUtils.isEmpty(normalizedDate)) {
							cellValue = normalizedDate;
						}
					} else {
						boolean isCurrencyCode = this.knownCurrencies.contains(conceptQname);
						cellValue = completeDate(splitDateParts(cellValue), isCurrencyCode);
					}
				} catch (Throwable ignored) {
				}
			}
			if (numeric && cellValue != null) {
				// Thousands separators and spaces, ASCII or full-width commas, are stripped before
				// the numeric check.
				cellValue = cellValue.replaceAll("(?:,|，| )", "");
				concept.isMonetaryItem();
			}

			if (percentItemType && !StringUtils.isEmpty(cellValue)) {
				cellValue = formatCellValue2(range, concept);
				if("true".equals(this.excelReport.getReportSetting().getParameter("excelImportActualValue"))) {
					//实际值导入时使用原始值
					cellValue = range.text();
				}

				//去千分位
				if(cellValue != null) {
					cellValue = cellValue.replaceAll("(?:,|，| )", "");
				}

				// With isOutPutZero set to "yes", a dash is read as zero: "0.00" for monetary or
				// decimal concepts, "0" otherwise.
				if("-".equals(cellValue)&&"yes".equals(reportSetting.getParameter("isOutPutZero"))) {
					if(concept!=null&&(concept.isMonetaryItem()||concept.isTypeOf(ConceptType.DecimalItem)))
						cellValue = "0.00";
					else {
						cellValue = "0";
					}
				}

			}

			int factScale = 0;// 小数位数
			// A trailing percent sign is converted to a fraction: "12.5%" becomes 0.125 with scale
			// 3, and importActualValue stops the later numeric step from rescaling it.
			if (percentItemType && cellValue != null && cellValue.length() > 1 && (cellValue.endsWith("%") || cellValue.endsWith("％"))) {
				try {
					String temp = cellValue.substring(0, cellValue.length() - 1);
					BigDecimal d = new BigDecimal(temp).multiply(new BigDecimal("0.01"));
					factScale = d.scale();
					cellValue = d.toPlainString();
					importActualValue = true;
				} catch (Throwable ignored) {
				}
			}
			boolean cellIsNumeric = concept != null && numeric && isNumericText(cellValue);
			// Non-numeric text in a numeric concept is dropped unless the setting keeps source
			// values as they are.
			if (numeric && !cellIsNumeric && !StringUtils.isEmpty(cellValue)) {
				if (!this.reportSetting.isStrictAsSource()) {
					return null;
				}
			}

			if (cellIsNumeric && !importActualValue) {
				try {
					BigDecimal reader = new BigDecimal(cellValue);
					if(percentItemType&&mapItem.hasBaseScale()) {
						BigDecimal baseScale = mapItem.getBaseScale();
						// For percent items a base scale of 0.01 or -0.01 means the cell holds a
						// whole-number percent: 12 becomes 0.12; the sign for -0.01 is applied in
						// the next block.
						if(baseScale.compareTo(BigDecimalConstants.valueOf("0.01")) == 0
								|| baseScale.compareTo(BigDecimalConstants.valueOf("-0.01")) == 0) {
							reader = new BigDecimal(cellValue).multiply(new BigDecimal("0.01"));
						}

					}
					factScale = reader.scale();
					cellValue = reader.toPlainString();
				} catch (Throwable e) {
					System.out.println("无效数值：" + cellValue+" "+mapItem.toString()+" @"+mapItem.getName());
				}
			}

			if(!StringUtils.isEmpty(cellValue) && mapItem.hasBaseScale()) {
				BigDecimal _baseScale = mapItem.getBaseScale();
				if(percentItemType) {
					if(_baseScale.compareTo(BigDecimalConstants.valueOf("0.01"))==0) {

					}else if(_baseScale.compareTo(BigDecimalConstants.valueOf("-0.01"))==0) {
						cellValue = new BigDecimal(cellValue).multiply(BigDecimalConstants.MinusOne).toPlainString();
					}
				}else {
					// A base scale of -1 only flips the sign; any other base scale multiplies the
					// value, e.g. 5 with base 1000 gives 5000.
					if(_baseScale.compareTo(BigDecimalConstants.valueOf("-1"))==0){
						try {
							cellValue = new BigDecimal(cellValue).multiply(BigDecimalConstants.MinusOne).toPlainString();

						} catch (Exception e) {
							log.info("XbrlBuilder  BigDecimal   cellText:"+cellValue);
						}
					}else {
						try {
							cellValue = new BigDecimal(cellValue).multiply(_baseScale).toPlainString();

						} catch (Throwable e) {

						}
					}
				}

			}

			boolean nil = false;
			// Empty values become nil facts, except when values are not overridden and nothing is
			// built, in which case the cell is skipped unless it carries attributes.
			if (StringUtils.isEmpty(cellValue)) {
				cellValue = "";
				if (!this.overrideXbrlValue && !built && !attributeBuilder.hasAttribute(mapItem))
					return null;
				nil = true;
			} else if(!StringUtils.isEmpty(mapItem.getMulRef())) {
				IMapInfo mapGroup = mapping.tryGetMapping(mapItem.getMulRef());
				if(mapGroup==null) {
					logError(mapItem.getMulRef() + " mulRef not found. return.");
					traceError("单元格[" + this.getCellName(range.getCell(0, 0, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK)) + "]引用刻度不存在: " + mapItem.getMulRef());
					return null;
				}if(! (mapGroup instanceof MapMultiple)) {
					logError(mapItem.getMulRef() + " mulRef is not a multiple Node. return.");
					traceError("单元格[" + this.getCellName(range.getCell(0, 0, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK)) + "]引用刻度无效: " + mapItem.getMulRef());
					return null;
				}else {
					CellValue cv = lookupCellValue(contextToUse.getAttributeValue(QNameConstants.id),mapGroup.getName());
					if(cv == null) {
						traceError("单元格[" + this.getCellName(range.getCell(0, 0, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK)) + "]引用刻度值不存在: " + mapItem.getMulRef());
					}else {
						ScaleCellValue sc =  (ScaleCellValue) cv;
						if(!sc.isValid()) {
							logError(mapItem.getMulRef() + " mulRef is not valid. return.");
							traceError("单元格[" + this.getCellName(range.getCell(0, 0, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK)) + "]引用刻度值无效: " + mapItem.getMulRef());
							return null;
						}
						Number scale = sc.getScale();
						try {
							//scale.intValue() == 1 单位是元的刻度处理
							if(!(scale instanceof Integer)|| scale.intValue()!=1) {
								if(scale instanceof Integer) {
									BigDecimal bigDecimal = new BigDecimal(cellValue);
									BigDecimal bigDecimal2 = bigDecimal.multiply(new BigDecimal(scale.intValue()));
									//小数位数调整
									factScale = bigDecimal.scale() - (int) Math.log10(scale.intValue());

									if(factScale>=0)
										bigDecimal2 = bigDecimal2.setScale(factScale);
									else
										bigDecimal2 = bigDecimal2.setScale(0);

									cellValue = bigDecimal2.toPlainString();
								}else if(scale instanceof Double) {
									cellValue = new BigDecimal(cellValue).multiply(new BigDecimal(scale.doubleValue())).toPlainString();
								}else if(scale instanceof Long) {
									cellValue = new BigDecimal(cellValue).multiply(new BigDecimal(scale.longValue())).toPlainString();
								}else {
									cellValue = new BigDecimal(cellValue).multiply(new BigDecimal(scale.doubleValue())).toPlainString();
								}
							}
						} catch (Throwable e) {
							logError(mapItem.getMulRef() + " mulRef * baseValue error. return.");
							logError(e.getMessage());
							if(this.reportSetting==null||this.reportSetting.isStrictAsSource()) {

							}else {
								return null;
							}
						}
					}
				}
			}else if(concept.isMonetaryItem()) {
				//处理刻度问题
				try {
					int scale = reportSetting.getDefaultScale();
					// The default scale is applied only to numeric monetary values; a scale of 1
					// leaves them unchanged.
					if(scale==1||!cellIsNumeric) {

					}else {
						BigDecimal bigDecimal = new BigDecimal(cellValue);
						BigDecimal bigDecimal2 = bigDecimal.multiply(new BigDecimal(scale));
						//小数位数调整
						factScale = bigDecimal.scale() - (int) Math.log10(scale);
						// setScale returns a new BigDecimal; the result is discarded here, so
						// bigDecimal2 keeps the scale of the multiplication and factScale only
						// drives the decimals attribute.
						if(factScale>=0)
							bigDecimal2.setScale(factScale);
						else
							bigDecimal2.setScale(0);
						cellValue = bigDecimal2.toPlainString();
					}
				} catch (Exception e) {
					if(this.reportSetting==null||this.reportSetting.isStrictAsSource()) {

					}else {
						return null;
					}
				}
			}

			cellValue = transferToEnumValue(cellValue, concept);
			// create Fact element
			this.registerNamespace(conceptQname.getNamespaceURI());
			Fact fact = instance.createFact(conceptQname);
			// 增加报告模板填充后添加addr标识
			int idxColumn = range.getColumnIndex();
			int idxRow = range.getRowIndex();
			String colLetter = toColumnName(idxColumn + 1);
			String rowNum = String.valueOf(idxRow + 1);
			// 获取sheet的名称
			String wsName = range.getWorkSheet().getSheetName();
			// Each fact records its source cell as Sheet!A1, built from zero-based indexes plus
			// one.
			fact.setAttribute(IQName.get("http://www.report-builder.example", "addr"), wsName + "!" + colLetter + rowNum);
			if (this.saveControlInfo || this.built) {
				this.setFactAttributes(fact, range, mapItem);
			}

			boolean isDateConcept = isDateConcept(concept);
			Object month = null;
			String dateString = null;
			boolean isCurrencyCode = this.knownCurrencies.contains(conceptQname);
			if (isDateConcept) {
				String string = cellValue;
				try {
					if (this.reportSetting != null && this.reportSetting.isStrictAsSource()) {
						dateString = normalizeDate(string);

					} else {
						dateString = completeDate(splitDateParts(string), isCurrencyCode);
					}

				} catch (Throwable ignored) {
				} // Ignored exception
			}
			if (mapItem.getMapType() == MapType.Multiple) {
				try {
					MapMultiple mulNode = new MapMultiple(null);
					mulNode.setMultiple(cellValue);
					if (mulNode.isValid()) {
						cellValue = mulNode.getMultiple().toString();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			String dateToUse = dateString;
			// A normalized date is preferred over the raw cell text only when it parses as a date.
			if (!StringUtils.isEmpty(dateToUse) && isParsableDate(dateToUse)) {
				fact.setInnerText(dateToUse);
				this.markModified();
			} else {
				fact.setInnerText(cellValue);
			}
			String dateTimeString = null;
			if (concept.isTypeOf(ConceptType.DurationItem)) {
				dateTimeString = this.numberToDuration(cellValue);
				fact.setInnerText(dateTimeString);
				this.markModified();
			} else if (concept.getContentType() == ConceptType.BooleanItem.value() && !StringUtils.isEmpty(cellValue)) {
				// Besides XML boolean literals, the texts meaning yes and applicable also count as
				// true.
				boolean isTrue = XmlBoolean.valueOf(cellValue) || ("是".equals(cellValue)) || ("适用".equals(cellValue));
				fact.setInnerText(isTrue ? "true" : "false");
			} else {
				fact.setInnerText(cellValue);
			}

			// 关联上下文
			if (concept != null) {
				if(dirty2) {
					acceptsFact(fact, concept, range);
				}
				ContextBuilder cb = this.getContextBuilder(mapping);
				String ctxRef = null;
				try {
					ctxRef = cb.build(concept, mapItem, range);
				} catch (Exception e) {
					e.printStackTrace();
					traceError("单元格[" + this.getCellName(range.getCell(0, 0, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK)) + "]创建上下文失败: " + e.getMessage());
					return null;
				}
				// A null context reference means the fact must not be output; an empty one falls
				// back to the default instant or duration context chosen by period type.
				if (!StringUtils.isEmpty(ctxRef)) {
					fact.setAttribute("contextRef", ctxRef);
				} else if (ctxRef == null) {
					// 不可以输出Fact值
					return null;
				}
				try {
					if (fact.getAttribute(QNameConstants.contextRef) == null) {
						switch (periodTypeMap()[concept.getPeriodType().ordinal()]) {
						case 2:
							fact.setContextRef(this.instantContextId);
							break;
						case 3:
							fact.setContextRef(this.durationContextId);
							break;
						}
					}
				} catch (DataModelException e) {
					e.printStackTrace();
				}
				if (concept.isNumeric()) {
					if (!nil) {
						// Nil facts get no decimals attribute; numeric facts still get a unit.
						fact.setAttribute("decimals", Integer.toString(factScale));
					}
					this.assignUnit(fact, mapItem, concept, contextToUse);
				}
				if (nil) {
					fact.setNil(true);
				}
			}

			//设置报表刻度信息
			int reportScale = this.reportSetting.getReportScale();
			if(reportScale>1&&concept!=null&&concept.isMonetaryItem()) {
				String s = fact.getInnerText().trim();
				if (!StringUtils.isEmpty(s)) {
					try {
						BigDecimal val = new BigDecimal(s);
						BigDecimal val2 = val ;
						// Monetary facts are rounded to the report unit: a report scale of 1000
						// gives decimals -3, so "123456.78" becomes "1.23E+5" rounded and written
						// plainly as "123000" under the configured rounding mode.
						int reportDecimals = -(int) Math.log10(reportScale);
						fact.setDecimals(Integer.toString(reportDecimals));
						fact.setInnerText(val2.setScale(reportDecimals, reportSetting.getReportRoundingMode()).toPlainString());
					} catch (Throwable ignored) {
					}
				}
			}
			// The new fact is attached before the lookup so findExistingFact can compare it within
			// the same context; every path that keeps an existing fact instead removes this one
			// again.
			contextToUse.appendChild(fact);

			Fact existFact = findExistingFact(fact, contextToUse);
			boolean hasValue = fact.getInnerText() != null && !"".equals(fact.getInnerText().trim());

			if (existFact == null) {
				// 不存在使用
				boolean hasJustAttributes = applyAttributes(fact, mapItem);
				// A new fact is kept only if it has a value, the workbook is built, or it carries
				// attributes alone.
				if (hasValue || this.built || hasJustAttributes) {
					this.processFact(fact, mapItem, concept, range, originalText);
					this.markModified();
					if (log.isDebugEnabled()) {
						logDebug("put Fact: " + fact);
					}
					this.workbookFile.mappedCount++;
					return fact;
				} else {
					markModified();
					return null;
				}
			} else {
				if (this.overrideXbrlValue) { // 覆盖模式
					boolean hasJustAttributes = applyAttributes(existFact, mapItem);
					// Locked facts are never overwritten; they are only counted as skipped.
					if (FactHelper.isLocked(existFact)) {
						this.workbookFile.skippedCount++;
					} else
						if (hasValue || hasJustAttributes) {
							if (!StringUtils.equals(existFact.getInnerText(), fact.getInnerText())) {
								existFact.setInnerText(fact.getInnerText());
								if(cellIsNumeric) {
									existFact.setDecimals(Integer.toString(factScale));
									if(!StringUtils.isEmpty(fact.getUnitRef()))
										existFact.setUnitRef(fact.getUnitRef());
								}
								// Any changed value in override mode bumps errorCount, so that
								// counter tracks overwritten values rather than failures.
								this.workbookFile.errorCount++;
								if (mapItem.hasKeyAction(KeyActionType.SplitItemValues)) {
									applySplitItemValues(range, existFact, contextToUse, mapItem);
								}
							}
						} else {
							if (mapItem.hasKeyAction(KeyActionType.SplitItemValues)) {
								applySplitItemValues(range, fact, contextToUse, mapItem);
							}
							// An empty cell in override mode clears the value: both the new fact
							// and the existing one are removed and counted as a warning.
							contextToUse.removeChild(fact);
							contextToUse.removeChild(existFact);
							workbookFile.warningCount++;
							return null;
						}
				} else {
					applyAttributes(existFact, mapItem);
				}
			}
			// Reached only when an existing fact was found; the freshly built duplicate is
			// detached so the context holds one fact per concept and the existing one is returned.
			contextToUse.removeChild(fact);
			return existFact;
		}
		return null;
	}

	private static class ValueGroup extends CellGroup {
		Map<String, CellValue> valuesByName = new HashMap<String, CellValue>();
		Fact fact;
		Map<String, CellValue> otherValues;
		String groupKey;

		ValueGroup(CellGroup group) {
			if (group != null) {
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
			return "tuple".equals(this.getGroupType()) ? getConceptName() : "";
		}

		void addValue(CellValue cellValue) {
			this.valuesByName.put(cellValue.getName(), cellValue);
		}
	}

	static class DecimalValue {
		final BigDecimal value;
		final String name;

		DecimalValue(String name, BigDecimal value) {
			this.name = name;
			this.value = value;
		}
	}

}
