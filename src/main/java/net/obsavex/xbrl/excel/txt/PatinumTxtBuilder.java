/*
 * Builds facts in an XBRL instance from a delimited text data file. It uses an XML mapping file
 * that links each index code to a taxonomy concept with weight, scale and dimension axes, and a
 * dictionary file holding an organisation code and unit-name aliases. build starts the log
 * session, sets the rounding scale, loads both files, creates the standard shares, pure and
 * monetary units, and then passes each non-blank text line to importLine. Each line becomes a Fact
 * with a context and a unit, and is then added as new, merged into a matching existing fact
 * through a weighted running total, or deleted. Mappings, totals, unit and QName caches and
 * outcome counters live in fields that importLine reads and updates line by line, and an optional
 * conflict mode writes report files.
 */
package net.obsavex.xbrl.excel.txt;

import com.ctc.wstx.stax.WstxInputFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.Currencies;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.report.ContextAbstract;
import net.obsavex.xbrl.excel.report.ContextBuilder;
import net.obsavex.xbrl.excel.report.IBuilder;
import net.obsavex.xbrl.excel.report.UnitBuilder;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.txt.mapping.ItemFact;
import net.obsavex.xbrl.excel.txt.mapping.TxtAxis;
import net.obsavex.xbrl.excel.txt.mapping.TxtConcept;
import net.obsavex.xbrl.io.XbrlStorage;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import system.lang.BigDecimalConstants;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.extensions.PrefixLocalName;
import system.qizx.extensions.XmlHelper;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;
import system.xml.schema.XmlSchema;

/**
 * Implements IBuilder for text input, so the ContextBuilder and UnitBuilder it creates receive
 * this object; most of the Excel-oriented IBuilder members return null here.
 */
public class PatinumTxtBuilder implements IBuilder {

	private XbrlInstance xbrlInstance;

	/**
	 * Facts of the instance grouped by element name, loaded once in the constructor; addFact
	 * appends each newly inserted fact, so later lines of the same file find it as an existing
	 * fact.
	 */
	private Map<QName, List<Fact>> allFacts;

	// 按指标代码分组的映射项
	private Map<String, List<TxtConcept>> conceptsByIndexCode;

	// 自定义单位映射，自定义单位，统一货币单位
	private Map<String, String> unitRefMapping;

	// 指标总和
	private Map<ItemFact, BigDecimal> itemTotals;

	/**
	 * Maps a prefixed concept name from the mapping file to its resolved QName; only successful
	 * lookups are stored, so an unresolved name is searched again each time it appears.
	 */
	private Map<String, QName> qnameCache = new HashMap<String, QName>();

	/**
	 * Scratch holder that XmlHelper.split fills with prefix and local name; toQName overwrites it
	 * on every call.
	 */
	private PrefixLocalName qnameParts = new PrefixLocalName();

	private ReportSetting reportSetting;

	private TaxonomySet taxonomySet;

	private Map<String, Unit> unitsById;

	/**
	 * The shares, pure and monetary unit ids are created by initStandardUnits and serve as
	 * fallbacks when a line names no usable unit.
	 */
	private String sharesUnitId;

	private String pureUnitId;

	private String monetaryUnitId;

	/**
	 * Lazily created unit of the report currency per share, shared by findOrCreateShareUnit and
	 * getDefaultShareUnit.
	 */
	private String defaultShareUnitId;

	private UnitBuilder unitBuilder;

	private ProcessContext processContext;

	/**
	 * Default ISO 4217 code; setReportSetting replaces it with the setting's default currency, and
	 * initStandardUnits builds the monetary unit from it.
	 */
	private String currencyCode = "CNY";

	private QName currencyQName;

	/**
	 * When true, a line that matches an existing fact replaces the fact's value or deletes it;
	 * when false the existing fact is left as it is.
	 */
	private boolean overrideXbrlValue;

	private ContextBuilder contextBuilder;

	private String orgCodeId;

	/**
	 * Read from the dictionary's orgcode element; a line whose org code, with spaces removed,
	 * equals it counts as having an org code in hasAxisOrOrgCode.
	 */
	private String orgCodeName;

	private TxtChannel channel;

	private TxtActSession action;

	/**
	 * Outcome counters that getProcessedCount sums for the session summary; of these, only
	 * insertCount is reset after an import.
	 */
	private int insertCount = 0;

	private int updateCount = 0;

	private int deleteCount = 0;

	private int notImportedCount = 0;

	/**
	 * Negated power of ten of the report scale, set by adjustReportScale: a scale of 10000 gives
	 * -4. It is used as the rounding scale and decimals of monetary facts.
	 */
	private int decimalPlaces;

	private boolean outputZero;

	/**
	 * Holds the last c attribute read from the mapping file.
	 */
	private String currentConceptName;

	/**
	 * 当前项目属性
	 */
	private String currentAttribute;

	/**
	 * 项目重复时输出的文件
	 */
	private PrintWriter conflictWriter;

	/**
	 * 读取所有项目条目
	 */
	private Map<String, List<TargetItem>> conflictItems = new HashMap<String, List<TargetItem>>();

	/**
	 * 上一个项目名称，用于检测重复项
	 */
	private String lastConceptName = "";

	/**
	 * 冲突项目数量
	 */
	private int conflictCount = 0;

	/**
	 * 未导入项目数量
	 */
	private int missCount = 0;

	/**
	 * 冲突项目中数值为0的数量
	 */
	private int zeroCount = 0;

	/**
	 * 原始数据总计
	 */
	private int extraCount = 0;

	/**
	 * 是否冲突校验
	 */
	private boolean conflictLogEnabled = false;

	/**
	 * Leaves reportSetting null, and adjustReportScale dereferences it, so with this constructor
	 * setReportSetting must be called before build.
	 */
	public PatinumTxtBuilder(XbrlInstance xbrlInstance) {
		this.xbrlInstance = xbrlInstance;
		this.allFacts = xbrlInstance.getAllFacts(true);
		this.taxonomySet = xbrlInstance.getOwnerDTS();
		currencyQName = IQName.get("http://www.xbrl.org/2003/iso4217", currencyCode);
	}

	/**
	 * setReportSetting runs first, so currencyCode already reflects the setting when currencyQName
	 * is rebuilt below.
	 */
	public PatinumTxtBuilder(ReportSetting setting) {
		this.setReportSetting(setting);
		this.xbrlInstance = setting.getXbrlInstance();
		this.allFacts = xbrlInstance.getAllFacts(true);
		this.taxonomySet = xbrlInstance.getOwnerDTS();
		currencyQName = IQName.get("http://www.xbrl.org/2003/iso4217", currencyCode);
	}

	/**
	 * 生成XBRL
	 * 
	 * @param txtFilePath
	 *            : 数据文本文件
	 * @param mappingName
	 *            : 映射文件
	 * @param dicName
	 *            : 字典文件
	 * @param txtShareHome
	 *            : 共享目录
	 * @return
	 * 
	 */
	public XbrlInstance build(String txtFilePath, String mappingName, String dicName, String txtShareHome) {

		// Session logging and the rounding scale are set up before the instance check, so both
		// need reportSetting even when the instance is missing.
		startSession(txtShareHome);
		adjustReportScale();

		if (xbrlInstance == null) {
			logErrorTrace("实例文档不存在.");
			return null;
		}

		// A false return means a file is missing and ends the build with null; an exception is
		// only logged, and the build goes on with whatever state loadMappings had reached.
		try {
			if (!loadMappings(mappingName, dicName))
				return null;
		} catch (FileNotFoundException e) {
			logErrorTrace("映射文件/字典文件不存在.");
			e.printStackTrace();
		} catch (XMLStreamException e) {
			logErrorTrace("映射文件/字典文件读取失败.");
			e.printStackTrace();
		}
		// The standard units must exist before lines are imported, because importLine falls back
		// on their ids.
		initStandardUnits();
		if (conflictLogEnabled)
			openConflictFile();
		importTxtFile(txtFilePath);

		// The session log is saved even when the import stopped on an error, because importTxtFile
		// catches its own exceptions.
		channel.saveLog(action);

		return xbrlInstance;
	}

	/**
	 * Creates the channel and the session only when none were supplied through setChannel or
	 * setAction, then runs the session against the current report setting.
	 */
	private void startSession(String txtShareHome) {
		if (channel == null) {
			channel = new TxtChannel();
			channel.setTxtShareHome(txtShareHome);
		}
		if (action == null)
			action = new TxtActSession();
		action.exec(this.reportSetting);
	}

	/**
	 * Conflict mode forces a scale of one million and turns overriding on. decimalPlaces is the
	 * base-10 logarithm, truncated to int and negated: scale 1000000 gives -6, scale 1 gives 0.
	 */
	private void adjustReportScale() {
		if (conflictLogEnabled) {
			this.reportSetting.setReportScale(1000000);
			this.overrideXbrlValue = true;
		}
		decimalPlaces = -(int) Math.log10(this.reportSetting.getReportScale());
	}

	/**
	 * Reads the file line by line with the platform default charset and passes non-blank lines to
	 * importLine; any exception ends the loop and is logged, and facts from earlier lines stay in
	 * the instance.
	 */
	private void importTxtFile(String txtFilePath) {
		try {
			File txtFile = new File(txtFilePath);
			if (!txtFile.isFile() || !txtFile.exists()) {
				logError("File Not Found!");
				logErrorTrace("文件读取失败.");
				return;
			}
			InputStreamReader read = new InputStreamReader(new FileInputStream(txtFile));
			BufferedReader bufferedReader = new BufferedReader(read);
			String line = null;
			// One TargetItem and one ContextAbstract serve the whole file; parseTxtLine writes
			// each line's fields into the same item.
			TargetItem targetItem = null;
			targetItem = new TargetItem();
			ContextAbstract contextAbstract = new ContextAbstract();
			while ((line = bufferedReader.readLine()) != null) {
				if (line.trim().length() > 0)
					importLine(line, targetItem, contextAbstract);
			}
			read.close();
			// 统计
			if (getProcessedCount() == 0)
				this.action.setSummary(new StringBuilder().append("信息 ：  插入: ").append(this.insertCount)
						.append(", 未导入：").append(this.notImportedCount).append(",  更新: ").append(this.updateCount)
						.append(",  删除: ").append(this.deleteCount).append(",  计 ").append(getProcessedCount())
						.append("个数据项.").toString());
			else
				this.action.setSummary(new StringBuilder().append("信息 ：  插入: ").append(this.insertCount)
						.append(", 未导入：").append(this.notImportedCount).append(",  更新: ").append(this.updateCount)
						.append(",  删除: ").append(this.deleteCount).append(",  计 ").append(getProcessedCount())
						.append("个数据项.").toString());
			// The conflict report needs the writer opened by build when conflict mode is on.
			if (conflictLogEnabled)
				writeConflictReport();
			// Only insertCount is cleared here; the other counters keep their totals across calls.
			this.insertCount = 0;
		} catch (Exception e) {
			e.printStackTrace();
			logError(new StringBuilder().append("导入").append(txtFilePath).append(" ").append(e.getMessage()).toString());
			logErrorTrace("文件读取失败.");
		}
	}

	/**
	 * Sum of the four outcome counters. Lines dropped for an unresolved QName, empty new values
	 * and existing facts left unchanged are counted in none of them.
	 */
	private int getProcessedCount() {
		return this.insertCount + this.updateCount + this.deleteCount + this.notImportedCount;
	}

	/**
	 * <p />
	 * 导入文本文件中某一行数据项
	 * 
	 * @param line
	 * @return
	 */
	private Fact importLine(String line, TargetItem targetItem, ContextAbstract contextAbstract) {
		// The returned item is the shared one passed in, or null for a line with fewer than four
		// fields.
		targetItem = parseTxtLine(line, targetItem);
		// 得到该行数据指代的项目
		if (targetItem == null) {
			logError(new StringBuilder().append("item null while get targetItem from line: ").append(line).append(".")
					.toString());
			missCount++;
			return null;
		}

		// resolveConcept also copies the mapped concept name onto the item; conflictItems,
		// findMappedConcept and hasAxisOrOrgCode rely on that name below.
		if (resolveConcept(targetItem) == null) {
			logError(new StringBuilder().append("item null while get IndexCode from line: ")
					.append(targetItem.getIndexCode()).append(".").toString());
			notImportedCount++;
			return null;
		}
		QName qName = toQName(resolveConcept(targetItem).getConceptName());
		if (qName == null) {
			logError(new StringBuilder().append("item not found while process line: ")
					.append(resolveConcept(targetItem).getConceptName()).append(".").toString());
			logError(new StringBuilder().append("QName not found while process line: ").append(line).append(".")
					.toString());
			return null;
		}
		// 找到分类标准中的元素定义
		XbrlConcept concept = taxonomySet.getConcept(qName);

		// The QName resolved, but the taxonomy has no such element, so the line counts as both not
		// imported and missed.
		if (concept == null) {
			logErrorTrace(new StringBuilder().append("qname: ").append(qName).append(" 元素在分类标准中未找到.").toString());
			// 没找到对应的项目
			notImportedCount++;
			missCount++;
			return null;
		}

		// Stores a clone, because the next line overwrites the shared item; clones are grouped by
		// concept name for the conflict search below.
		if (conflictLogEnabled) {
			if (conflictItems.get(targetItem.getConceptName()) == null) {
				List<TargetItem> items = new ArrayList<TargetItem>();
				conflictItems.put(targetItem.getConceptName(), items);

			}
			conflictItems.get(targetItem.getConceptName()).add(targetItem.clone());
		}

		boolean percentFlag = false;
		boolean isNumeric = concept.isNumeric();
		boolean isNumPercentItem = QNameConstants.numPercentItemType.equals(concept.getSchemaTypeName());
		int decimal = 0;
		String value = targetItem.getAmount();
		boolean isDecimal = false;
		// Numeric concepts drop ASCII commas, full-width commas and spaces, so "1,234 567" becomes
		// "1234567".
		if (isNumeric && value != null)
			value = value.replaceAll("(?:,|，| )", "");
		// For percent items, decimals follow the written scale, so "12.50" gives 2, and a
		// one-character value keeps 0. A non-numeric percent value throws here, which ends the
		// file's import in importTxtFile.
		if (isNumPercentItem && value != null && value.length() > 1) {
			decimal = new BigDecimal(value).scale();
			percentFlag = true;
		}
		isDecimal = (concept != null && isNumeric && isDecimal(value));
		// Other decimals take their scale from the text and are written without an exponent:
		// "1.2E+3" gives decimal -2 and value "1200".
		if (isDecimal && !percentFlag) {
			BigDecimal bigDecimal = new BigDecimal(value);
			decimal = bigDecimal.scale();
			value = bigDecimal.toPlainString();
		}

		// A mapping scale of -1 only flips the sign and keeps decimal. Any other scale multiplies
		// the value and takes the product's scale: "1.5" times "10000" gives "15000.0" with
		// decimal 1.
		if (!StringUtils.isEmpty(value) && targetItem.getScale() != null) {
			BigDecimal scale = new BigDecimal(targetItem.getScale());
			if (scale.compareTo(BigDecimalConstants.valueOf("-1")) == 0) {
				value = new BigDecimal(value).multiply(BigDecimalConstants.MinusOne).toPlainString();
			} else {
				scale = new BigDecimal(value).multiply(scale);
				value = scale.toPlainString();
				decimal = scale.scale();
			}
		}
		// The new fact is created before any match is sought; ItemFact wraps it as the key into
		// itemTotals.
		Fact fact = xbrlInstance.createFact(qName);

		ItemFact temp = new ItemFact(fact);

		fact.setInnerText(value);
		if (concept != null) {
			try {

				// A context built from the concept, the mapped axes and the org code comes first;
				// any failure here, including a line with no matching mapping, is swallowed, and
				// the fallback below then acts.
				String contextId = getContextBuilder().build(concept, targetItem, hasAxisOrOrgCode(targetItem),
						findMappedConcept(targetItem).getAxisList(), orgCodeName, contextAbstract);

				if (!StringUtils.isEmpty(contextId)) {
					fact.setContextRef(contextId);
				}
			} catch (Exception err) {

			}
			try {
				// A fact that got no context from its line takes the report-period context that
				// matches the concept's period type; other period types leave it without one.
				if (fact.getAttribute(QNameConstants.contextRef) == null) {
					switch (concept.getPeriodType()) {
					case Instant:
						fact.setContextRef(getCurrentPeriodInstantContextId());
						break;
					case Duration:
						fact.setContextRef(getCurrentPeriodDurationContextId());
						break;
					default:
						break;
					}
				}
			} catch (DataModelException e) {
				e.printStackTrace();
			}

			// 设置Unit属性
			if (concept.isNumeric()) {
				// decimals is written before the unit is chosen, from the scale worked out above.
				fact.setAttribute("decimals", Integer.toString(decimal));
				boolean isUnitSet = false;
				// A unit from the line is first translated through the dictionary's o-to-t
				// aliases, then read as an ISO 4217 code. Only the monetary and decimal branches
				// set isUnitSet, so in every other case the type-based defaults below also run.
				if (!StringUtils.isEmpty(targetItem.getUnitRef())) {
					QName unitCode = null;
					String unitName = null;
					if (unitRefMapping.get(targetItem.getUnitRef()) != null)
						unitName = unitRefMapping.get(targetItem.getUnitRef());
					else
						unitName = targetItem.getUnitRef();
					if (unitName != null) {
						unitCode = parseCurrencyQName(unitName);
						if (concept.isMonetaryItem()) {
							if (unitCode != null) {
								String unitId = getStdUnitId(unitCode);
								if (unitId != null) {
									fact.setUnitRef(unitId);
									isUnitSet = true;
								}
							}
						} else if (QNameConstants.numPerShareItemType.equals(concept.getSchemaTypeName())) {
							if (unitCode != null) {
								String u = findOrCreateShareUnit(unitCode);
								fact.setUnitRef(u);
							}
						} else if (QNameConstants.decimalItemType.equals(concept.getSchemaTypeName())) {
							if (unitCode != null) {
								String unitId = getStdUnitId(unitCode);
								if (unitId != null) {
									fact.setUnitRef(unitId);
									isUnitSet = true;
								}
							}
						}
					}
				}

				// Type-based defaults: monetary facts use the report currency, shares facts the
				// shares unit, per-share facts the currency-per-share unit, and everything else
				// pure.
				if (!isUnitSet) {
					if (concept.isMonetaryItem()) {
						fact.setUnitRef(monetaryUnitId);
					} else if (concept.isSharesItem()) {
						fact.setUnitRef(sharesUnitId);
					} else if (QNameConstants.numPerShareItemType.equals(concept.getSchemaTypeName())) {
						String unitId = getDefaultShareUnit();
						fact.setUnitRef(unitId);
					} else {
						fact.setUnitRef(pureUnitId);
					}
				}
			}
		}

		// When the report is scaled, monetary values are rounded to decimalPlaces. With scale
		// 10000 and half-up rounding, "123456789" becomes "123460000" with decimals -4. Text that
		// does not parse is left as it is.
		if (reportSetting.getReportScale() > 1 && concept != null && concept.isMonetaryItem()) {
			String t = fact.getInnerText().trim();
			if (!StringUtils.isEmpty(t)) {
				try {
					BigDecimal bd = new BigDecimal(t);
					fact.setDecimals(Integer.toString(decimalPlaces));
					fact.setInnerText(
							bd.setScale(decimalPlaces, reportSetting.getReportRoundingMode()).toPlainString());
				} catch (Throwable skip) {

				}
			}
		}

		// The fact is appended before the lookup so that the code below can remove it again.
		// findExistingFact runs before addFact, so it cannot match the fact just created.
		this.xbrlInstance.appendChild(fact);

		Fact existFact = findExistingFact(fact, this.xbrlInstance);

		// An empty or non-numeric text has no running total.
		BigDecimal sum_add_1 = isDecimal(fact.getInnerText()) ? new BigDecimal(fact.getInnerText()) : null;

		// 权重为0的项目不计算在指标组总和中
		if (sum_add_1 != null && targetItem.getWeight() != 0) {
			// Example: weight 1 and value 100 on a total of 50 give 150; weight -1 and value 30
			// then give 120.
			sum_add_1 = sum_add_1.multiply(new BigDecimal(targetItem.getWeight()));
			if (this.itemTotals.get(temp) != null)
				sum_add_1 = sum_add_1.add(this.itemTotals.get(temp));
		}

		// A conflict is a line without axes or org code whose amount, rounded to decimalPlaces,
		// differs from the key's total as it stood before this line.
		if (conflictLogEnabled) {
			if (sum_add_1 != null && this.itemTotals.get(temp) != null
					&& !hasAxisOrOrgCode(targetItem)
					&& new BigDecimal(targetItem.getAmount()).setScale(this.decimalPlaces,
							this.reportSetting.getReportRoundingMode()).compareTo(this.itemTotals.get(temp).setScale(
							this.decimalPlaces, this.reportSetting.getReportRoundingMode())) != 0) {
				// 判断此项是否与上一个项目名称相同，如不同则获取前一个项目的数据
				boolean flag = false;
				// The earlier line is searched for only when the concept name changes. It must be
				// a stored item with the same DanWei, end date, org code, attribute and concept
				// name, no axes, and a rounded amount equal to the previous total. When one is
				// found, both it and this line are written.
				if (!lastConceptName.equals(targetItem.getConceptName())) {
					List<TargetItem> items = conflictItems.get(targetItem.getConceptName());
					Iterator<TargetItem> iterator = items.iterator();
					while (iterator.hasNext()) {
						TargetItem item = iterator.next();
						if (item.getDanWei().equals(targetItem.getDanWei()))
							if (item.getEndDate().equals(targetItem.getEndDate()))
								if (item.getOrgCode().equals(targetItem.getOrgCode()))
									if (item.getAttr().equals(targetItem.getAttr()))
										if (item.getConceptName().equals(targetItem.getConceptName()))
											if (!hasAxisOrOrgCode(item))
												if (new BigDecimal(item.getAmount()).setScale(this.decimalPlaces,
														this.reportSetting.getReportRoundingMode()).toPlainString()
														.equals(this.itemTotals.get(temp).toPlainString())) {
													conflictWriter.println(item.toString());
													flag = true;
													break;
												}
					}
				}
				if (flag)
					conflictWriter.println(line);
				lastConceptName = targetItem.getConceptName();
				conflictCount++;
			}
		}

		// Stores the total whenever the text is numeric, so later lines with an equal key add to
		// it.
		if (sum_add_1 != null)
			this.itemTotals.put(temp, sum_add_1);
		// Empty or whitespace-only text counts as no value.
		boolean hasValue = fact.getInnerText() != null && !"".equals(fact.getInnerText().trim());
		// 不存在的项
		if (existFact == null) {
			// A new value is inserted and registered in allFacts; an empty one is withdrawn from
			// the instance and not counted.
			if (hasValue) {
				addFact(fact);
				markDocumentModified();
				if (LogWatch.isDebugEnabled())
					LogWatch.debug(new StringBuilder().append("put Fact: ").append(temp).toString());
				// 添加的项
				insertCount++;

				return fact;
			} else {
				// 值为空不导入
				this.xbrlInstance.removeChild(fact);
				markDocumentModified();

			}
		} else {
			// 事实存在的项
			if (existFact != null) {
				// 执行修改或删除
				if (this.overrideXbrlValue) {
					// With overriding on, an empty line deletes both the new fact and the matching
					// existing fact.
					if (!hasValue) {
						// 在删除的情况下fact与existFact都删掉
						this.xbrlInstance.removeChild(fact);
						this.xbrlInstance.removeChild(existFact);
						// 被删除的项
						deleteCount++;
						return null;
					} else {
						String oldValue = existFact.getInnerText();
						// A numeric existing fact gets the weighted running total, not the single
						// line's value; a text fact gets the line's value.
						String newValue = sum_add_1 != null ? sum_add_1.toPlainString() : fact.getInnerText();
						existFact.setInnerText(newValue);
						// Decimals and unit are copied over only when the line's value was
						// numeric.
						if (isDecimal) {
							existFact.setDecimals(fact.getDecimals());
							if (!StringUtils.isEmpty(fact.getUnitRef()))
								existFact.setUnitRef(fact.getUnitRef());
						}

						// Only a changed text counts as an update; writing back the same value is
						// counted nowhere.
						if (!StringUtils.equals(oldValue, newValue)) {
							// 更新的项
							updateCount++;
						}
					}
				}
				// 在存在的情况下fact这条数据未被实例化
				this.xbrlInstance.removeChild(fact);
			}
		}
		// Returns the matched fact on the update and keep paths, or null for an empty new line.
		return existFact;
	}

	/**
	 * Opens the conflict file that importLine writes to; an IOException leaves conflictWriter
	 * null.
	 */
	private void openConflictFile() {
		try {
			conflictWriter = new PrintWriter(new FileWriter("D://conflict.txt"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 项目重复时输出
	 */
	private void writeConflictReport() {
		// Closes the writer first, so the conflict file is complete before it is read back.
		conflictWriter.close();
		InputStreamReader read;
		Map<String, List<TargetItem>> canFindDate = new HashMap<String, List<TargetItem>>();
		Map<String, String> canFind = new HashMap<String, String>();
		// 查找重复的原始数据
		try {
			read = new InputStreamReader(new FileInputStream(new File("D://conflict.txt")));
			BufferedReader bufferedReader = new BufferedReader(read);
			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				// A line whose text after the first ten characters has already been seen is
				// skipped, so one copy of each remains.
				if (canFind.get(line.substring(10)) != null)
					continue;
				// parseLine reads conflict-file lines with its own eight-field layout.
				TargetItem targetItem = new TargetItem();
				targetItem = parseLine(line, targetItem);
				if (canFindDate.get(targetItem.getConceptName()) == null) {
					List<TargetItem> items = new ArrayList<TargetItem>();
					canFindDate.put(targetItem.getConceptName(), items);
				}
				canFindDate.get(targetItem.getConceptName()).add(targetItem);
				canFind.put(line.substring(10), line);
			}
			conflictWriter = new PrintWriter(new File("D://conflict_output.txt"));

			Iterator<Map.Entry<String, List<TargetItem>>> iterator = canFindDate.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, List<TargetItem>> entry = iterator.next();
				List<TargetItem> items = entry.getValue();
				// Items whose end date equals "20111231" are moved to the front of their group.
				for (int i = 0; i < items.size(); i++) {
					// 将20111231的年份数据放在最前面
					TargetItem tempTargetItem = items.get(i);
					if (tempTargetItem.getEndDate().equals("20111231")) {
						items.remove(i);
						items.add(0, tempTargetItem);
					}
				}
				// A blank line separates a "20111231" item from a following "20121231" item, and
				// another blank line ends each group.
				for (int i = 0; i < items.size(); i++) {
					TargetItem targetItem = items.get(i);
					if (i > 0 && items.get(i - 1).getEndDate().equals("20111231")
							&& targetItem.getEndDate().equals("20121231"))
						conflictWriter.println();
					conflictWriter.println(targetItem.toString());
				}
				conflictWriter.println();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		conflictWriter.close();

		System.out.println("Conflict Num: " + conflictCount);
		System.out.println("Miss Num: " + missCount);
		System.out.println("Zero Num: " + zeroCount);

		File file;
		try {
			// Appends a header naming the five counts and a row of their values to the CSV file,
			// encoded as GB2312.
			file = new File("C://out.csv");
			OutputStreamWriter os = new OutputStreamWriter(new FileOutputStream(file, true), "GB2312");
			BufferedWriter writer = new BufferedWriter(os);
			writer.newLine();
			writer.write("其中，");
			writer.write("导入时(单位为数据文件中的一行数据)：\r\n");
			writer.write("冲突数据,未导入的数据,数值为0的数据,原始数据总计,导入的数据总计\r\n");
			writer.write(conflictCount + "," + missCount + "," + zeroCount + "," + extraCount + "," + insertCount
					+ "\r\n");
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 解析冲突集合
	 * 
	 * @param line
	 * @param targetItem
	 * @return
	 */
	private TargetItem parseLine(String line, TargetItem targetItem) {
		if (targetItem == null)
			targetItem = new TargetItem();

		// Needs at least eight fields split on control character 3; fewer give null.
		String[] fields = StringUtils.splitPreserveAllTokens(line, (char) 3);
		if (fields.length < 8) {
			logErrorTrace(new StringBuilder().append("指标：").append(line).append("格式非法.").toString());
			return null;
		}

		targetItem.setIndexCode(fields[2]);
		targetItem.setUnitRef(fields[3]);

		String endDate = null;
		try {
			String dateString = fields[0];
			// Field 0 is read as "MM dd yyyy HH:mm" and stored as "yyyy-MM-dd HH:mm:ss"; a parse
			// failure leaves the end date null.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM dd yyyy HH:mm");
			Date date = simpleDateFormat.parse(dateString);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			endDate = sdf.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		targetItem.setEndDate(endDate);
		targetItem.setOrgCode(fields[1]);
		// 根据万元数据扩大amount
		if (Integer.parseInt(targetItem.getDanWei()) > 1) {
			// A DanWei above 1 multiplies the amount by ten to the power of DanWei minus 1, so
			// DanWei 5 turns "1.5" into "15000.0".
			targetItem.setAmount(Double.toString(Double.parseDouble(fields[4])
					* Math.pow(10, Double.parseDouble(targetItem.getDanWei()) - 1)));
		} else
			targetItem.setAmount(fields[4]);

		// The mapping match needs the item's attribute and concept name; when found, it supplies
		// weight and scale.
		TxtConcept txtConcept = findMappedConcept(targetItem);
		if (txtConcept == null) {
			logError(new StringBuilder().append("ConceptName with indexCode: ").append(targetItem.getIndexCode())
					.append(" not found in Mapping File.").toString());
			logErrorTrace(new StringBuilder().append("指标代码: ").append(targetItem.getIndexCode()).append(" 在映射文件中未找到对应元素.")
					.toString());
			return null;
		} else {
			targetItem.setWeight(txtConcept.getWeight());
			targetItem.setScale(txtConcept.getScale());
		}
		return targetItem;
	}

	/**
	 * 解析原始文本行
	 * 
	 * @param line
	 * @param targetItem
	 * @return
	 */
	private TargetItem parseTxtLine(String line, TargetItem targetItem) {
		if (targetItem == null)
			targetItem = new TargetItem();

		// A line that does not start with "|" has every "|" replaced by control character 3, so
		// both separators split the same way; a line that starts with "|" is split only on
		// character 3.
		if (line.indexOf("|") != 0)
			line = line.replace("|", (char) 3 + "");

		String[] fields = StringUtils.splitPreserveAllTokens(line, (char) 3);
		// Fewer than four fields gives null; only lines with five or more fields write values into
		// the item.
		if (fields.length < 4) {
			logErrorTrace(new StringBuilder().append("指标：").append(line).append("格式非法.").toString());
			return null;
		}

		// Field layout: 0 is the end date as yyyyMMdd, 1 the org code, 2 the index code, 3 the
		// unit and 4 the amount. For example, "20121231" becomes "2012-12-31 00:00:00".
		if (fields.length >= 5) {
			String endDate = null;
			try {
				String dateString = fields[0];
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
				Date date = simpleDateFormat.parse(dateString);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				endDate = sdf.format(date);
			} catch (Exception e) {
				e.printStackTrace();
			}
			targetItem.setEndDate(endDate);

			// The attribute is the one of the first mapping listed under the line's index code.
			List<TxtConcept> mappedConcepts = conceptsByIndexCode.get(fields[2]);
			targetItem.setAttr(mappedConcepts != null && !mappedConcepts.isEmpty() ? mappedConcepts.get(0)
					.getAttribute() : currentAttribute);
			// Text lines are always read at DanWei "1", so no magnitude scaling applies here.
			targetItem.setDanWei("1");
			targetItem.setOrgCode(fields[1]);
			targetItem.setIndexCode(fields[2]);
			targetItem.setUnitRef(fields[3]);
			targetItem.setAmount(fields[4]);
		}
		return targetItem;
	}

	/**
	 * 根据限定名取得QName定义
	 * 
	 * @param qn
	 * @return
	 */
	private QName toQName(String qn) {
		// The prefix is looked up on the instance first, then in each taxonomy schema; a schema
		// hit also declares the prefix on the instance. The result is null when no schema knows
		// the prefix.
		QName qname = qnameCache.get(qn);
		if (qname != null)
			return qname;
		XmlHelper.split(qn, qnameParts);

		String nsName = xbrlInstance.getNamespaceOfPrefix(qnameParts.prefix);
		if (nsName == null) {
			// 从所有Schema中查找该名字空间
			for (XmlSchema s : taxonomySet.getSchemas()) {
				nsName = s.getNamespaceOfPrefix(qnameParts.prefix);
				if (!StringUtils.isEmpty(nsName)) {
					xbrlInstance.setAttribute("xmlns:" + qnameParts.prefix, nsName);// 前缀自动生效
					qname = xbrlInstance.getOwnerDocument().createQName(nsName, qnameParts.localName);
					qnameCache.put(qn, qname);
					break;
				}
			}
		} else {
			qname = xbrlInstance.getOwnerDocument().createQName(nsName, qnameParts.localName);
			qnameCache.put(qn, qname);
		}
		return qname;
	}

	/**
	 * Returns the first mapping listed for the item's index code, and copies its concept name,
	 * without spaces, onto the item when the codes agree; returns null when the code has no
	 * mappings.
	 */
	private TxtConcept resolveConcept(TargetItem targetItem) {
		if (conceptsByIndexCode.get(targetItem.getIndexCode()) != null) {
			for (TxtConcept txtConcept : conceptsByIndexCode.get(targetItem.getIndexCode())) {
				if (txtConcept.getIndexCode().equals(targetItem.getIndexCode())) {
					targetItem.setConceptName(txtConcept.getConceptName().replace(" ", ""));
				}
				return txtConcept;
			}
		}
		return null;
	}

	/**
	 * Finds the mapping for the item's index code whose attribute and concept name both equal the
	 * item's, or null. resolveConcept must run first, because it sets the concept name compared
	 * here.
	 */
	private TxtConcept findMappedConcept(TargetItem targetItem) {
		TargetItem temp = targetItem;
		if (conceptsByIndexCode.get(temp.getIndexCode()) != null) {
			for (TxtConcept txtConcept : conceptsByIndexCode.get(temp.getIndexCode())) {
				if (txtConcept.getAttribute().equals(temp.getAttr())
						&& txtConcept.getConceptName().equals(temp.getConceptName()))
					return txtConcept;
			}
		}
		return null;
	}

	/**
	 * 载入映射文件和字典文件
	 * 
	 * @param mappingFileName
	 * @param dicFileName
	 * @throws XMLStreamException
	 * @throws FileNotFoundException
	 */
	private boolean loadMappings(String mappingFileName, String dicFileName) throws XMLStreamException,
			FileNotFoundException {

		File mappingsFile = new File(mappingFileName);
		File dicFile = new File(dicFileName);
		// Both files must exist; otherwise the method returns false and no map is reset. The maps
		// are recreated on each call, so totals from an earlier build are dropped.
		if (!mappingsFile.exists()) {

			logError("Mapping File Not Found!");
			return false;
		}
		if (!dicFile.exists()) {
			logError("Dictionary File Not Fount!");
			return false;
		}

		this.conceptsByIndexCode = new HashMap<String, List<TxtConcept>>();
		this.unitRefMapping = new HashMap<String, String>();
		this.itemTotals = new HashMap<ItemFact, BigDecimal>();
		FileInputStream input = new FileInputStream(mappingsFile);
		XMLStreamReader reader = null;
		// Woodstox reads with coalesced text and no DTD processing.
		WstxInputFactory factory = new WstxInputFactory();
		factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		reader = factory.createXMLStreamReader(input);
		TxtConcept currentConcept = null;

		while (reader.hasNext()) {
			int eventType = reader.next();
			if (eventType == XMLStreamConstants.START_ELEMENT) {
				String elementName = reader.getName().toString();
				// Each m element is one mapping: z index code, c concept name, a attribute, s
				// scale, w integer weight, and periodDiff. Mappings are appended per index code in
				// file order.
				if ("m".equals(elementName)) {
					TxtConcept conceptMapping = new TxtConcept();
					currentConcept = conceptMapping;
					int attributeCount = reader.getAttributeCount();
					for (int i = 0; i < attributeCount; i++) {
						String attName = reader.getAttributeName(i).toString();
						if (attName.equals("z")) {
							conceptMapping.setIndexCode(reader.getAttributeValue(i));
						} else if (attName.equals("c")) {
							conceptMapping.setConceptName(reader.getAttributeValue(i));
							currentConceptName = reader.getAttributeValue(i);
						} else if (attName.equals("a")) {
							conceptMapping.setAttribute(reader.getAttributeValue(i));
							currentAttribute = reader.getAttributeValue(i);
						} else if (attName.equals("s")) {
							conceptMapping.setScale(reader.getAttributeValue(i));
						} else if (attName.equals("w")) {
							// A non-integer w throws NumberFormatException, which build does not
							// catch.
							conceptMapping.setWeight(Integer.parseInt(reader.getAttributeValue(i)));
						} else if (attName.equals("periodDiff")) {
							conceptMapping.setPeriodDiff(reader.getAttributeValue(i));
						}
					}
					if (conceptsByIndexCode.get(conceptMapping.getIndexCode()) == null) {
						List<TxtConcept> txtConcepts = new ArrayList<TxtConcept>();
						conceptsByIndexCode.put(conceptMapping.getIndexCode(), txtConcepts);
					}
					conceptsByIndexCode.get(conceptMapping.getIndexCode()).add(conceptMapping);
				} else if ("Axis".equals(elementName)) {
					TxtAxis conceptAxis = new TxtAxis();
					int attributeCount = reader.getAttributeCount();
					for (int i = 0; i < attributeCount; i++) {
						String attName = reader.getAttributeName(i).toString();
						if (attName.equals("d")) {
							conceptAxis.setDimension(reader.getAttributeValue(i));
						} else if (attName.equals("m")) {
							conceptAxis.setMember(reader.getAttributeValue(i));
						}
					}

					if (conceptsByIndexCode.get(currentConcept.getIndexCode())
							.get(conceptsByIndexCode.get(currentConcept.getIndexCode()).size() - 1).getAxisList() == null) {
						List<TxtAxis> conceptMappings = new ArrayList<TxtAxis>();
						conceptsByIndexCode.get(currentConcept.getIndexCode())
								.get(conceptsByIndexCode.get(currentConcept.getIndexCode()).size() - 1)
								.setAxisList(conceptMappings);
					}
					conceptsByIndexCode.get(currentConcept.getIndexCode())
							.get(conceptsByIndexCode.get(currentConcept.getIndexCode()).size() - 1).getAxisList()
							.add(conceptAxis);
				}
			}
		}

		// The dictionary's orgcode elements give the org code id and name, with later elements
		// overwriting earlier ones; its u elements give the o-to-t unit aliases.
		FileInputStream inTemp = new FileInputStream(dicFile);
		reader = factory.createXMLStreamReader(inTemp);
		while (reader.hasNext()) {
			int eventType = reader.next();
			if (eventType == XMLStreamConstants.START_ELEMENT) {
				String elementName = reader.getName().toString();
				if ("orgcode".equals(elementName)) {
					int count = reader.getAttributeCount();
					for (int i = 0; i < count; i++) {
						String attName = reader.getAttributeName(i).toString();
						if (attName.equals("i"))
							orgCodeId = reader.getAttributeValue(i);
						else if (attName.equals("s"))
							orgCodeName = reader.getAttributeValue(i);
					}
				} else if ("u".equals(elementName)) {
					String originalUnitName = null;
					String standardUnitName = null;
					int count = reader.getAttributeCount();
					for (int i = 0; i < count; i++) {
						String attName = reader.getAttributeName(i).toString();
						if (attName.equals("o"))
							originalUnitName = reader.getAttributeValue(i);
						else if (attName.equals("t"))
							standardUnitName = reader.getAttributeValue(i);
					}
					unitRefMapping.put(originalUnitName, standardUnitName);
				}
			}
		}
		return true;
	}

	public ReportSetting getReportSetting() {

		return reportSetting;
	}

	/**
	 * The default currency may carry a prefix: "iso4217:USD" is cut down to "USD". currencyQName
	 * is rebuilt even for a null setting, in which case the previous code is kept.
	 */
	public void setReportSetting(ReportSetting reportSetting) {
		this.reportSetting = reportSetting;

		if (reportSetting != null) {
			this.overrideXbrlValue = reportSetting.isOverrideXbrlValue();
			this.outputZero = this.reportSetting.isOutputZero();
			if (!StringUtils.isEmpty(this.reportSetting.getDefaultCurrencyCode())) {
				currencyCode = this.reportSetting.getDefaultCurrencyCode().trim();
				int pos = currencyCode.indexOf(":");
				if (pos != -1)
					currencyCode = currencyCode.substring(pos + 1);
			}
		}
		this.currencyQName = IQName.get("http://www.xbrl.org/2003/iso4217", currencyCode);
	}

	/**
	 * 判断实数
	 * 
	 * @param str
	 * @return
	 */
	private boolean isDecimal(String str) {
		// True when BigDecimal parses the text; null, empty text and text like "1,000" give false.
		try {
			new BigDecimal(str);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	@Override
	public String getPeriodEndDate() {
		return this.reportSetting.getReportEndDate();
	}

	@Override
	public String getPeriodStartDate() {
		// Without a start date, the start is January 1 of the end date's year, so "2012-12-31"
		// gives "2012-01-01"; with neither date it stays empty.
		String startDate = this.reportSetting.getReportStartDate();
		if (StringUtils.isEmpty(this.reportSetting.getReportStartDate()))
			if (!StringUtils.isEmpty(this.reportSetting.getReportEndDate()))
				startDate = this.reportSetting.getReportEndDate().substring(0, 4) + "-01-01";

		return startDate;
	}

	/**
	 * 判断项目是否带有维度成员或组织机构
	 * 
	 * @param targetItem
	 * @return
	 */
	private boolean hasAxisOrOrgCode(TargetItem targetItem) {
		// True when the mapping has axes or the line's org code, with spaces removed, equals the
		// dictionary's orgCodeName; findMappedConcept must find a mapping for this to work.
		if (findMappedConcept(targetItem).getAxisList() != null && findMappedConcept(targetItem).getAxisList().size() > 0
				|| targetItem.getOrgCode().replaceAll(" ", "").equals(orgCodeName))
			return true;
		else
			return false;
	}

	/**
	 * A prefixed code is accepted only with an iso4217 prefix, in any case, and the code after it
	 * is not checked; a bare code must pass Currencies.IsValidCode. "xyz:USD" gives null.
	 */
	private QName parseCurrencyQName(String currencyCode) {
		if (StringUtils.isEmpty(currencyCode))
			return null;
		boolean hasNsPrefix = false;
		int pos = currencyCode.indexOf(":");
		if (pos != -1) {
			if (!currencyCode.substring(0, pos).equalsIgnoreCase("iso4217"))
				return null;
			hasNsPrefix = true;
			currencyCode = currencyCode.substring(pos + 1);
		}

		if (!hasNsPrefix && !Currencies.IsValidCode(currencyCode))
			return null;

		return IQName.get("http://www.xbrl.org/2003/iso4217", currencyCode);
	}

	/**
	 * 获取xbrl中共享单位，如找不到则新建一个共享单位
	 * 
	 * @param currencyCode
	 * @return
	 */
	private String findOrCreateShareUnit(QName currencyCode) {
		// A null or CNY currency uses the report-currency share unit. Any other currency reuses a
		// registered unit with exactly one numerator equal to that currency and one denominator of
		// shares, or else creates and registers such a unit.
		if (currencyCode == null || currencyCode.getLocalPart().equals("CNY")) // 缺省为人民币单位
		{
			if (StringUtils.isEmpty(this.defaultShareUnitId))
				this.defaultShareUnitId = getUnitBuilder().createUnit(this.currencyQName, QNameConstants.shares);
			return this.defaultShareUnitId;
		}

		for (Unit unit : unitsById.values()) {
			QName[] denominatorMeasures = unit.getDenominatorMeasures();
			if (denominatorMeasures.length != 1 || !denominatorMeasures[0].equals(QNameConstants.shares)) {
				continue;
			}
			QName[] numeratorMeasures = unit.getNumeratorMeasures();
			if (numeratorMeasures.length != 1 || !numeratorMeasures[0].equals(currencyCode)) {
				continue;
			}
			return unit.getId();
		}

		// 找不到存在的单位，为该币种创建一个单位定义
		String unitId = getUnitBuilder().createUnit(currencyCode, QNameConstants.shares);
		XdmElement e = xbrlInstance.getOwnerDocument().getElementById(unitId);
		if (e instanceof Unit) {
			registerUnit((Unit) e);
		}
		return unitId;
	}

	/**
	 * Shares defaultShareUnitId with findOrCreateShareUnit, so both reuse the same created unit.
	 */
	private String getDefaultShareUnit() {
		if (StringUtils.isEmpty(this.defaultShareUnitId))
			this.defaultShareUnitId = getUnitBuilder().createUnit(this.currencyQName, QNameConstants.shares);
		return this.defaultShareUnitId;
	}

	/**
	 * Creates the map on first use; units are keyed by id, so a repeated id replaces the earlier
	 * entry.
	 */
	private void registerUnit(Unit unit) {
		if (unit == null)
			return;

		if (unitsById == null)
			unitsById = new HashMap<String, Unit>();

		if (unit != null)
			unitsById.put(unit.getId(), unit);
	}

	private String getStdUnitId(QName currencyCode) {
		// Only ISO 4217 measures are handled; any other measure gives null, and the caller then
		// falls back on the default units.
		if (!currencyCode.getNamespaceURI().equals("http://www.xbrl.org/2003/iso4217")) // 仅支持货币单位
		{
			return null;
		}
		if (currencyCode.getLocalPart() == "CNY") // 人民币
			return this.monetaryUnitId;

		// Reuses a registered unit that has no denominator and the currency as its only numerator,
		// or else creates a standard unit and registers it.
		if (unitsById != null) {
			for (Unit unit : unitsById.values()) {
				if (unit.getDenominatorMeasures().length != 0) {
					continue;
				}
				QName[] numeratorMeasures = unit.getNumeratorMeasures();
				if (numeratorMeasures.length != 1 || !numeratorMeasures[0].equals(currencyCode)) {
					continue;
				}
				return unit.getId();
			}
		}

		// 创建标准单位
		String unitId = getUnitBuilder().createStdUnit(currencyCode);
		XdmElement e = xbrlInstance.getOwnerDocument().getElementById(unitId);
		if (e instanceof Unit) {
			registerUnit((Unit) e);
		}
		return unitId;
	}

	@SuppressWarnings("unchecked")
	private void initStandardUnits() {
		// Creates the shares, pure and report-currency units, then registers every unit already in
		// the instance for the searches in getStdUnitId and findOrCreateShareUnit.
		sharesUnitId = getUnitBuilder().createStdUnit("shares");
		pureUnitId = getUnitBuilder().createStdUnit("pure");
		monetaryUnitId = getUnitBuilder().createStdUnit("iso4217:" + currencyCode);
		for (Unit unit : (List<Unit>) (List) xbrlInstance.getUnits()) {
			registerUnit(unit);
		}
	}

	private UnitBuilder getUnitBuilder() {
		// Created on first use with this builder as its IBuilder, and reused for every line.
		if (unitBuilder == null)
			unitBuilder = new UnitBuilder(this, xbrlInstance, null);
		return unitBuilder;
	}

	@Override
	public String[] getCellNames(Cell cell) {
		return null;
	}

	@Override
	public ProcessContext getProcessContext() {
		// Each call builds a new ProcessContext over the taxonomy set and replaces the stored one.
		this.processContext = new ProcessContext(taxonomySet);
		return processContext;
	}

	@Override
	public String getDefaultScheme() {
		return this.reportSetting.getDefaultScheme();
	}

	@Override
	public String getDefaultIdentifier() {
		return this.reportSetting.getDefaultIdentifier();
	}

	@Override
	public ContextElementType getDefaultContextElement() {
		return this.reportSetting == null ? ContextElementType.None : this.reportSetting.getDefaultContextElement();
	}

	@Override
	public String getCurrentPeriodDurationContextId() {
		// Uses the setting's start date as given, not the one derived by getPeriodStartDate.
		return getContextBuilder().build(this.reportSetting.getReportStartDate(),
				this.reportSetting.getReportEndDate());
	}

	@Override
	public String getCurrentPeriodInstantContextId() {
		// An instant context has no start date, only the report end date.
		return getContextBuilder().build(null, this.reportSetting.getReportEndDate());
	}

	@SuppressWarnings("deprecation")
	@Override
	public Range getRange(Sheet sheet, String name) {
		return null;
	}

	@Override
	public Range getRange(Workbook wb, String name) {
		return null;
	}

	/**
	 * 查找相同指标的fact
	 * 
	 * @param fact
	 * @param context
	 * @return
	 */
	private Fact findExistingFact(Fact fact, XdmElement context) {
		// Scans facts with the same element name whose parent is the given element and matches
		// them by XdtEqual2. Nil matches are removed from the document and skipped, and the first
		// non-nil match is returned.
		Fact found = null;
		List<Fact> existItems = allFacts.get(fact.getNodeName());
		if (existItems != null && existItems.size() > 0) {
			for (Fact ei : existItems) {
				// 确保作用域相同
				if (ei.getParent() != context)
					continue;

				if (ei.XdtEqual2(fact)) {
					if (ei.isNil()) {
						// 删除无值项
						ei.getParent().removeChild(ei);
						continue;
					}
					found = ei;
					LogWatch.debug(new StringBuilder().append("find exists fact in instance: ").append(found)
							.toString());
					break;
				}
			}
		}
		return found;
	}

	/**
	 * 设置通道信息
	 * 
	 * @param channel
	 */
	public void setChannel(TxtChannel channel) {
		this.channel = channel;
	}

	/**
	 * 添加会话
	 * 
	 * @param action
	 */
	public void setAction(TxtActSession action) {
		this.action = action;
		// Also takes the channel from the session, replacing any channel set through setChannel.
		this.channel = this.action.channel;
	}

	/**
	 * 标记文档改动
	 */
	private void markDocumentModified() {
		this.xbrlInstance.getOwnerDocument().setModified(true);
	}

	/**
	 * 添加Fact
	 * 
	 * @param fact
	 */
	private void addFact(Fact fact) {
		// 添加至实例
		List<Fact> factListForName = allFacts.get(fact.getNodeName());
		// Keeps allFacts in step with the document, so a later line with the same name and context
		// updates this fact instead of adding another.
		if (factListForName == null) {
			factListForName = new ArrayList<Fact>();
			allFacts.put(fact.getNodeName(), factListForName);
		}
		factListForName.add(fact);
	}

	/**
	 * 获取上下文Builder
	 * 
	 * @return
	 */
	private ContextBuilder getContextBuilder() {
		if (contextBuilder == null)
			contextBuilder = new ContextBuilder(this, this.xbrlInstance, null, null);
		return contextBuilder;
	}

	private String computeEndDate(String startDate, String periodDiff) {
		// Adds periodDiff years to the start year and returns that year's December 31 as yyyyMMdd:
		// "2012-01-01" with "-1" gives "20111231".
		int currentYear = Integer.parseInt(startDate.substring(0, 4)) + Integer.parseInt(periodDiff);
		return new StringBuilder().append(currentYear).append("1231").toString();
	}

	/**
	 * 打印日志
	 * 
	 * @param msg
	 */
	private void logErrorTrace(String msg) {
		// Trace messages go to the setting's log trace and are dropped when there is none;
		// logError below writes to LogWatch instead.
		if (msg != null && this.reportSetting != null && this.reportSetting.getLogTrace() != null)
			this.reportSetting.getLogTrace().error(msg.toString());
	}

	private void logMessage(String msg) {
		if (msg != null && this.reportSetting != null && this.reportSetting.getLogTrace() != null)
			this.reportSetting.getLogTrace().message(msg.toString());
	}

	private void logDebug(String msg) {
		if (msg != null && this.reportSetting != null && this.reportSetting.getLogTrace() != null)
			this.reportSetting.getLogTrace().debug(msg.toString());
	}

	private void logWarn(String msg) {
		if (msg != null && this.reportSetting != null && this.reportSetting.getLogTrace() != null)
			this.reportSetting.getLogTrace().warn(msg.toString());
	}

	static void debugLog(Object msg) {
		LogWatch.debug(msg);
	}

	private void logError(String msg) {
		LogWatch.error(msg);
	}

	@Override
	public XbrlInstance getXbrlInstance() {

		// Returns null, like the other IBuilder members below; the built instance is returned by
		// build.
		return null;
	}

	@Override
	public XmtTemplate getActiveTemplate() {

		return null;
	}

	@Override
	public Map<QName, List<Fact>> getAllFacts() {

		return null;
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
		return null;
	}

	@Override
	public Object getParameterValue(String name) {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public String getLabel(TaxonomySet dts, XbrlConcept concept) {
		// getTaxonomySet returns null here, so without a dts argument the concept's schema set is
		// used.
		dts = (dts != null ? dts : getTaxonomySet());
		if (dts == null && concept != null) {
			dts = (TaxonomySet) concept.getSchema().getXmlSchemaSet();
		}

		if (concept != null && dts != null) {
			List<Label> labels = (List<Label>) (List) concept.getLabels(dts);
			// Returns the first label whose language starts with "zh" and whose role is empty or
			// the standard label role; otherwise the prefixed name, or an empty string for a null
			// concept.
			for (Label label : labels) {
				String lang = label.getLang();
				if (StringUtils.isEmpty(lang) || !lang.startsWith("zh")) {
					continue;
				}
				String role = label.getRole();
				if (StringUtils.isEmpty(role) || "http://www.xbrl.org/2003/role/label".equals(role)) {
					return label.getInnerText();
				}
			}
		}
		return concept != null ? concept.getPrefixedName() : "";
	}

}
