/*
 * Collects key values picked from workbook facts into an in-memory XML document rooted at keyRoot,
 * derives further keys from a rule file, and exports the results as word data items. addKeyValue
 * feeds facts in, and when the same pick name repeats it either compares rounded decimals or
 * reports a conflict. calculateNewValues then runs the rule file's keyItem XQuery expressions and
 * queryItem SQL with its fallbacks, and checks the results against keyInfo rules. getWordItems and
 * getDataResponse read the document back; the latter also walks instance facts through the
 * workbook mapping. setContext must be called before getActiveDocument or calculateNewValues.
 */
package net.obsavex.xbrl.excel.report;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.XbrlUrlResolver;
import net.obsavex.xbrl.excel.ExcelProcessContext;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.ReportConstants;
import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.MapTuple;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.beanutils.RowSetDynaClass;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;
import org.xbrl.word.common.db.DbReader;
import org.xbrl.word.common.protocol.HtmlFragment;
import org.xbrl.word.common.protocol.WdDataResponse;
import org.xbrl.word.common.protocol.WdDataRow;
import org.xbrl.word.common.protocol.WdDataTable;
import org.xbrl.word.common.protocol.WordItem;
import org.xml.sax.InputSource;

import net.obsavex.xbrl.excel.utils.Decimal;
import system.qizx.api.CompilationException;
import system.qizx.api.EvaluationException;
import system.qizx.api.Expression;
import system.qizx.api.ItemSequence;
import system.qizx.api.XQuerySession;
import system.qizx.api.XQuerySessionManager;
import system.qizx.util.basic.XMLUtil;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNamespaceManager;
import system.qizx.xdm.XdmNode;
import system.text.Html2Text;
import system.web.HttpUtility;

public class KeyContent {
	private static final Logger logger = Logger.getLogger(KeyContent.class);

	public KeyContent() {
	}
	
	KeyContent(IXbrlBuilder xbrlBuilder) {
		this.xbrlBuilder = xbrlBuilder;
	}
	
	void setXbrlBuilder(IXbrlBuilder xbrlBuilder) {
		this.xbrlBuilder = xbrlBuilder;
	}
	
	private WorkbookFile activeDocument;

	/**
	 * Lazily picks a workbook: the loop overwrites activeDocument on every step, so the last
	 * workbook the report's iterator yields wins. It needs a context to be set, and it stays null
	 * when the report has no workbooks.
	 */
	public WorkbookFile getActiveDocument() {
		if (activeDocument == null && context.getExcelReport() != null) {
			Iterator<?> it = context.getExcelReport().getWorkbooks().iterator();
			while (it.hasNext()) {
				activeDocument = (WorkbookFile) it.next();
			}
		}
		return activeDocument;
	}

	public void setActiveDocument(WorkbookFile activeDocument) {
		this.activeDocument = activeDocument;
	}

	static interface KeySource {
		String getKeyRef();
		
		String getKeyName();
	}
	
	/**
	 * One keyItem element of the rule file: its trimmed inner text is an XQuery expression
	 * evaluated against the key document, and fallbackValue is written as a literal only when that
	 * text is empty.
	 */
	static class KeyItem implements KeySource {
		String keyName;
		
		String value;
		
		String keyRef;
		
		String title;
		
		String fallbackValue;
		
		void load(XdmElement element) {
			if (element == null) return;
			keyName = element.getAttributeValue("keyName");
			keyRef = element.getAttributeValue("keyRef");
			value = element.getInnerText().trim();
			title = element.getAttributeValue("title");
			fallbackValue = element.getAttributeValue("fallbackValue");
		}

		@Override
		public String getKeyRef() {
			return keyRef;
		}
		
		@Override
		public String getKeyName() {
			return keyName == null ? "" : keyName;
		}
	}
	
	/**
	 * One keyInfo validation rule from a keys element, checked against the finished key document
	 * by validateKeyInfos.
	 */
	static class KeyInfo {
		String keyName;
		
		String dataType;
		
		String title;
		
		String message;
		
		String enums;
		
		String[] enumValues;
		
		Map<String, String> fixValues;
		
		void load(XdmElement element) {
			if (element == null) return;
			keyName = element.getAttributeValue("keyName");
			dataType = element.getAttributeValue("dataType");
			// Lower-cased so the rule file may write Number or BOOLEAN and still match the literal
			// comparisons in validateKeyInfos.
			if (dataType != null)
				dataType = dataType.toLowerCase();
			title = element.getAttributeValue("title");
			message = element.getAttributeValue("message");
			enums = element.getAttributeValue("enums");
			if (!StringUtils.isEmpty(enums))
				enumValues = StringUtils.split(enums, '|');
			// The fix attribute maps bad values to replacements as pairs separated by '|'. For
			// example, fix="Y=yes|N=no" yields {Y→yes, N→no}, while an entry without '=' splits
			// into one part and is only printed.
			String s = element.getAttributeValue("fix");
			if (!StringUtils.isEmpty(s)) {
				for (String e : StringUtils.split(s, '|')) {
					String[] a = StringUtils.split(e, '=');
					if (a.length == 2) {
						if (fixValues == null)
							fixValues = new HashMap<String, String>();
						fixValues.put(a[0], a[1]);
					} else {
						System.out.println("配置错误: " + s);
					}
				}
			}
		}
		
		public String getKeyName() {
			return keyName == null ? "" : keyName;
		}
	}
	
	/**
	 * One queryItem element: the inner text is a SQL query whose first column of the first row
	 * becomes the key value. fallbackSQL is tried next, and fallbackValue is a resource location
	 * template passed to lookupCodeValue.
	 */
	static class QueryItem implements KeySource {
		String keyName;
		
		String query;
		
		String fallbackValue;
		
		String keyRef;
		
		String fallbackSql;
		
		String title;
		
		@Override
		public String getKeyRef() {
			return keyRef;
		}
		
		void load(XdmElement element) {
			if (element == null) return;
			
			keyName = element.getAttributeValue("keyName");
			keyRef = element.getAttributeValue("keyRef");
			title = element.getAttributeValue("title");
			fallbackValue = element.getAttributeValue("fallbackValue");
			if (fallbackValue != null)
				fallbackValue = fallbackValue.trim();
			
			fallbackSql = element.getAttributeValue("fallbackSQL");
			if (!StringUtils.isEmpty(fallbackSql))
				fallbackSql = fallbackSql.trim();
			query = element.getInnerText().trim();
		}
		
		@Override
		public String getKeyName() {
			return keyName == null ? "" : keyName;
		}
	}
	
	private XdmDocument resultDocument;
	/**
	 * Names of every map item passed to addKeyValue on the non-tuple path, including those with
	 * empty values.
	 */
	private Set<String> usedItemNames = new HashSet<String>();
	private List<HtmlFragment> htmlFragments;
	private IXbrlBuilder xbrlBuilder;

	private XdmElement resultRoot;
	private ExcelProcessContext context;
	private String keyRuleFile;
	private WorkbookMapping workbookMapping;
	/**
	 * Receives every keyItem and queryItem loaded by calculateNewValues; it is not cleared, so a
	 * second calculation appends the rules again.
	 */
	private List<KeySource> keyItems = new ArrayList<KeySource>();

	private List<KeyInfo> keyInfos;
	
	private String stockCode;
	private String reportEndDate;
	private String reportStartDate;
	private String lastPeriodEndDate;
	private String reportType;
	/**
	 * Set once calculateNewValues has run, and reset by each non-tuple addKeyValue call, so rules
	 * are evaluated again only after new keys arrive.
	 */
	private boolean valuesCalculated;

	/**
	 * Latest entry per map item that came with a Range; findEntry searches it by pick name, not by
	 * key identity.
	 */
	private Map<MapItemType, KeyEntry> entryByItem;
	/**
	 * Every fact with non-empty text passed to addKeyValue, including members of tuples, in
	 * arrival order.
	 */
	private List<KeyEntry> pendingEntries;

	public ExcelProcessContext getContext() {
		return context;
	}

	public void setContext(ExcelProcessContext context) {
		this.context = context;
	}

	class KeyElements {
		XdmElement element;

		XdmElement valueElement;

		String name;

		String value;
	}

	/**
	 * Links one map item to the fact and range it was taken from; its key name is the item's pick
	 * name, or "" without an item.
	 */
	class KeyEntry implements KeySource {
        final MapItemType itemType;
        final Fact fact;
        final Range range;
        XdmElement element;
        XdmElement fallbackElement;
        KeyElements elements;
        
    	KeyEntry(MapItemType itemType, Fact fact, Range range) {
            this.itemType = itemType;
            this.fact = fact;
            this.range = range;
        }
    	
		@Override
		public String getKeyRef() {
			return null;
		}

		@Override
		public String getKeyName() {
			return itemType == null ? "" : itemType.getPickName();
		}
    }
	
    /**
     * Linear scan because two different MapItemType objects may share a pick name; the first match
     * in HashMap order is returned.
     */
    private KeyEntry findEntry(MapItemType type) {
        if (this.entryByItem == null)
            return null;
        String pickName = type.getPickName();
        for (Map.Entry<MapItemType, KeyEntry> entry : this.entryByItem.entrySet()) {
        	if (StringUtils.equals(pickName, entry.getKey().getPickName())) {
        		return entry.getValue();
        	}
        }
        return null;
    }
    
    /**
     * Facts with empty text are dropped; when no entry is supplied, a new one is built from the
     * arguments.
     */
    private void addEntry(Fact fact, MapItemType itemType, Range range, KeyEntry entry) {
    	if (StringUtils.isEmpty(fact.getInnerText()))
    		return ;
    	if (entry == null)
    		entry = new KeyEntry(itemType, fact, range);
    	if (pendingEntries == null)
    		pendingEntries = new ArrayList<KeyEntry>();
    	pendingEntries.add(entry);
    }
    
    /**
     * 设置关键数据：
     * @param itemType - 项对应的项定位符
     * @param fact - 事实
     * @param range - 关联的控制元数据
     * @return 提示信息，如果返回非空表示需要提示用户
     */
    public String addKeyValue(final MapItemType itemType, final Fact fact, final Range range) {
    		// Members of a tuple never become keys: they are only queued as pending entries and
    		// leave the key document and the calculation flag untouched.
    		XdmElement parent = fact.getParent();
    		if (parent instanceof Fact && ((Fact)parent).isTuple()) {
    			addEntry(fact, itemType, range, null);
    			return null;
    		}
        this.valuesCalculated = false;
        
        // The key document is created on first use, so hasKeyContent stays false until a non-tuple
        // key arrives.
        if (this.resultDocument == null) {
            this.resultDocument = new XdmDocument();
            this.resultRoot = this.resultDocument.createElement("keyRoot");
            this.resultDocument.appendChild(this.resultRoot);
        } else if (this.resultRoot == null) {
            this.resultRoot = this.resultDocument.getDocumentElement();
        }
        String innerText = (fact == null) ? "" : fact.getInnerText();
        // Looked up before the new entry is stored, so oldEntry is the previous value under the
        // same pick name, if any.
        KeyEntry oldEntry = this.findEntry(itemType);
        if (range != null) {
            if (this.entryByItem == null)
                this.entryByItem = new HashMap<MapItemType, KeyEntry>();
            KeyEntry entry = new KeyEntry(itemType, fact, range);
            // An empty repeat does not replace an earlier entry under the same pick name, so the
            // earlier value survives.
            if (StringUtils.isEmpty(innerText) && oldEntry != null) {
                return null;
            }
            this.entryByItem.put(itemType, entry);
            this.addEntry(fact, itemType, range, entry);
        } else {
        		this.addEntry(fact, itemType, range, null);
        	}
        this.usedItemNames.add(itemType.getName());
        String keyName = itemType.getPickName();
        // The pick name becomes an element name, so it must be a valid NCName; otherwise the
        // caller gets the error text built at the end of this method.
        if (XMLUtil.isNCName(keyName)) {
            if (StringUtils.isEmpty(innerText)) {
                return null;
            }
            XdmElement element = this.resultRoot.element(IQName.get(keyName));
            if (element != null) {
                // An identical repeat is accepted silently. For a differing repeat, action 2 means
                // conflict; only a simple numeric concept of the old fact can change it through
                // compareDecimals.
                if (StringUtils.equals(element.getInnerText(), innerText)) {
                		return null;
                }
                int action = 2;
                if (oldEntry != null && oldEntry.fact != null) {
                		XbrlConcept concept = oldEntry.fact.getConcept();
                		if (concept != null && concept.isSimpleNumeric()) {
                			action = this.compareDecimals(oldEntry.fact, fact);
                			// 0 and 8 keep the old text in the element; 1 means the new value is
                			// the more precise form of the same number, so it replaces the
                			// element's text.
                			if (action == 0 || action == 8) {
                				element.setInnerText(oldEntry.fact.getInnerText());
                				return null;
                			}
                			if (action == 1) {
                				element.setInnerText(fact.getInnerText());
                				return null;
                			}
                		}
                }
                // Non-numeric concepts always end here. The label for the message comes from the
                // map item, else the concept's zh-CN standard label, else the prefixed fact name.
                if (action == 2) {
                    String oldV = "";
                    if (StringUtils.isEmpty(oldV = itemType.getLabel())) {
                    		if (fact != null && fact.getConcept() != null)
                    			oldV = XbrlHelper.getStandardLabel(fact.getOwnerDTS(), fact.getConcept(), "zh-CN");
                    		else
                    			oldV = fact.getPrefixedName();
                    }
                    StringBuilder buf = new StringBuilder("关键字“").append(oldV).append("”，提取重复：");
                    buf.append(element.getInnerText()).append("、").append(innerText);
                    return buf.toString();
                }
            }

            // First value for this pick name: a new child of keyRoot whose title attribute holds
            // the map item's string form.
            XdmElement e = this.resultDocument.createElement(keyName);
            e.setAttribute("title", itemType.toString());
            e.setInnerText(innerText);
            this.resultRoot.appendChild(e);
            return null;
        }
				System.err.println("KeyContent:" + keyName + " invalid.");
				return ("采集数据项，元素名不符合NCName要求：" + keyName);
    }
    /**
     * 比较两个数值事实按精度舍入后的值
     * @return 0 保留原值，1 采用当前值，8 舍入后相同，2 不一致
     */
    private int compareDecimals(Fact oldFact, Fact fact) {
				// Compares two readings of one number at the lower of the two inferred precisions.
				// Example: old 1234.56 (decimals 2) and new 1235 (decimals 0): the old text is
				// rounded to 0 decimals and compared as a string with "1235"; a match returns 0
				// and the element keeps 1234.56.
				final int dec1 = oldFact.inferredDecimals();
				final int dec2 = fact.inferredDecimals();
				final String curValue = fact.getInnerText();
				// 相同精度
        if (dec1 == dec2) {
        		// With equal precision both texts are rounded the same way, so differences only in
        		// formatting beyond that precision still count as equal (8).
        		if (StringUtils.equals(
        				Fact.getDecimalRoundedValue(oldFact.getInnerText(), dec2),
        				Fact.getDecimalRoundedValue(fact.getInnerText(), dec2))) {
        			return 8;
        		}
            return 2;
        }
        if (dec1 > dec2) { // 将原值按当前精度舍入再比较
            final String v = Fact.getDecimalRoundedValue(oldFact.getInnerText(), dec2);
            if (v.equals(curValue))
                return 0;
            return 2;
        }
        // dec1 < dec2，按当前数舍入 重新比较
        final String v = Fact.getDecimalRoundedValue(curValue, dec1);
        if (v.equals(oldFact.getInnerText()))
            return 1;
        return 2;
    }

	public String getKeyRuleFile() {
		return keyRuleFile;
	}

	public void setKeyRuleFile(String keyRuleFile) {
		this.keyRuleFile = keyRuleFile;
	}

	public XdmDocument getResultDocument() {
		return resultDocument;
	}
	
	public boolean hasKeyContent() {
		return resultDocument != null && resultDocument.getDocumentElement() != null;
	}

	private String joinStrings(List<String> values) {
		StringBuilder buf = new StringBuilder();
		for (String s : values) {
			buf.append(s);
		}
		return buf.toString();
	}

	public List<HtmlFragment> getHtmlFragments() {
		return htmlFragments;
	}
	
	/**
	 * Merges keys into the validation result's response map without overwriting codes already
	 * present, so values already in the response win over keys from this document.
	 */
	public WdDataResponse getDataResponse(ValidateResult result, XbrlInstance xbrl) {
		WdDataResponse dataMap = result.getDataResponse();
		if (dataMap == null) {
			dataMap = new WdDataResponse();
		}
		
		List<WordItem> dataItems = getWordItems();
		if (dataItems != null && dataItems.size() > 0) {
			for (WordItem item : dataItems) {
				String pickName = item.getCode();
				if (StringUtils.isEmpty(pickName)) continue;
				if (dataMap.containsKey(pickName)) continue;
				dataMap.put(pickName, item.getWordValue());
			}
		}
		
		WorkbookFile workbook = getActiveDocument();
		if (workbook != null) {
			final XmtTemplate template = workbook.getTemplate();
			// Instance facts are added only for templates that use concept names as pick names,
			// after the keys, so keys win on equal names.
			if (template != null && template.isConceptAsPickName() && workbook.getMapping() != null) {
				fillDataMap(xbrl, dataMap, workbook.getMapping(), template.isConceptAsPickName());
			}
			// ReportType is always overwritten when the template defines one, but ReportEndDate is
			// added only if absent; neither is added to an empty map.
			if (template != null && dataMap.size() > 0) {
				String lv = template.getReportType();
				if (!StringUtils.isEmpty(lv)) {
					dataMap.put("ReportType", lv);
					lv = template.getInstance().getContexts().getReportEndDate();
					if (!StringUtils.isEmpty(lv) && !dataMap.containsKey("ReportEndDate"))
						dataMap.put("ReportEndDate", lv);
				}
			}
		}
		
		return dataMap;
	}
	
	/**
	 * 按配置填充指标值
	 */
	private void fillDataMap(XdmNode root, Map<String, Object> dataMap,
			WorkbookMapping mapping, boolean onlyForProfile) {
		// Walks direct children of root. Mapped facts are named by pick name, or by the concept's
		// local part when onlyForProfile is set. Any other fact is named by its own local name,
		// and the first non-empty value for a name wins.
		for (XdmNode node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Fact)) continue;
			Fact fact = (Fact) node;
			
			// The mapping code comes from the obsavexTag attribute; tuples without it may carry
			// the code as their tag object.
			String miCode = fact.getAttributeValue(ReportConstants.obsavexTag);
			if (StringUtils.isEmpty(miCode)) {
				if (fact.isTuple()) {
					Object tag = fact.getTag();
					if (tag != null)
						miCode = tag.toString();
				}
			}
			
			if (!StringUtils.isEmpty(miCode)) {
				IMapInfo mapItem = mapping.getMapping(miCode);
				if (mapItem instanceof MapItemType) {
					String lv = fact.getInnerText();
					String concept = ((MapItemType)mapItem).getPickName();
					if (StringUtils.isEmpty(concept) && onlyForProfile) {
						concept = ((MapItemType) mapItem).getConcept();
						if (!StringUtils.isEmpty(concept)) {
							// Strips the prefix: "ifrs:Revenue" becomes "Revenue"; without a colon
							// indexOf is -1 and the whole string is kept.
							concept = concept.substring(concept.indexOf(":") + 1);
						}
					}
					if (!StringUtils.isEmpty(concept) && !dataMap.containsKey(concept)) {
						if (!StringUtils.isEmpty(lv)) {
							lv = convertValue(lv, mapping, null);
							dataMap.put(concept, lv);
						}
					}
					continue;
				} else if (mapItem instanceof MapTuple) {
					String concept = ((MapTuple)mapItem).getPickName();
					if (StringUtils.isEmpty(concept) && onlyForProfile) {
						concept = ((MapTuple)mapItem).getConcept();
						if (!StringUtils.isEmpty(concept)) {
							concept = concept.substring(concept.indexOf(":") + 1);
						}
					}
					if (!StringUtils.isEmpty(concept)) {
						WdDataTable table = null;
						// Each occurrence of a tuple adds one row to a table stored under its
						// name, and the tuple's children are filled into that row by recursion. A
						// non-table value already stored under the name is logged and the tuple
						// skipped.
						Object last = dataMap.get(concept);
						if (last == null) {
							table = new WdDataTable();
							dataMap.put(concept, table);
						} else if (last instanceof WdDataTable) {
							table = (WdDataTable) last;
						} else {
							logger.error("tuple value type conflict: " + concept + " -> " + last.getClass());
						}
						if (table != null) {
							WdDataRow row = new WdDataRow();
							table.add(row);
							fillDataMap(fact, row, mapping, onlyForProfile);
						}
					}
					continue;
				}
			}
			
			// Reached for facts with no code, or whose code maps to neither an item nor a tuple.
			if (fact.isItem()) {
				String concept = fact.getLocalName();
				String lv = fact.getInnerText();
				if (!StringUtils.isEmpty(concept) && !dataMap.containsKey(concept)) {
					if (!StringUtils.isEmpty(lv) && !dataMap.containsKey(concept)) {
						lv = convertValue(lv, mapping, null);
						dataMap.put(concept, lv);
					}
				}
			} else if (fact.isTuple()) {
				String concept = fact.getLocalName();
				WdDataTable table = null;
				Object last = dataMap.get(concept);
				if (last == null) {
					table = new WdDataTable();
					dataMap.put(concept, table);
				} else if (last instanceof WdDataTable) {
					table = (WdDataTable) last;
				} else {
					logger.error("tuple value type conflict: " + concept + " -> " + last.getClass());
				}
				if (table != null) {
					WdDataRow row = new WdDataRow();
					table.add(row);
					fillDataMap(fact, row, mapping, onlyForProfile);
				}
			}
		}
	}

	/**
	 * Only text that looks like a paragraph fragment ("<p " present, no "<table " or "<img ") is
	 * turned into plain text; tables and images keep their markup.
	 */
	private String convertValue(String val, WorkbookMapping mapping, MapItemType mapItem) {
		if (StringUtils.isEmpty(val))
			return val;
		boolean isFragment = false;
		if (val.contains("<")) {
			boolean p = val.contains("<p ");
			boolean table = val.contains("<table ");
			boolean img = val.contains("<img ");
			if (p && !table && !img) {
				isFragment = true;
			}
		}

		if (!isFragment)
			return val;

		return Html2Text.toText(val);
	}
	
	/**
	 * Each child element of keyRoot with non-empty text becomes a priority-1 item coded by its
	 * local name, carrying its htmlRef and, when present, its title as label.
	 */
	public List<WordItem> getWordItems() {
		List<WordItem> list = new ArrayList<WordItem>();
		if (resultRoot == null) return list;
		for (XdmNode node = resultRoot.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!node.isElement()) continue;
			XdmElement element = (XdmElement) node;
			String name = node.getLocalName();
			String value = element.getInnerText();
			if (StringUtils.isEmpty(value)) continue;
			
			WordItem item = new WordItem();
			item.setPriority(1);
			item.setCode(name);
			item.setWordValue(value);
			item.setHtmlRef(element.getAttributeValue("htmlRef"));
			String title = element.getAttributeValue("title");
			if (!StringUtils.isEmpty(title)) {
				item.setLabel(title);
			}
			list.add(item);
		}
		return list;
	}
	
	/**
	 * 指标计算
	 */
	public void calculateNewValues() {
		// Needs keys already added and a rule file set; the flag skips repeated runs until
		// addKeyValue resets it.
		if (resultDocument == null || resultRoot == null || keyRuleFile == null) return;
		
		if (valuesCalculated) return;
		
		Map<String, Object> dataMap = new HashMap<String, Object>();
		
		ReportSetting reportSetting = this.context.getExcelReport().getReportSetting();
		// These parameters are bound to the SQL of queryItem rules; the same values are kept in
		// fields for lookupCodeValue.
		dataMap.put("STOCK_CODE", reportSetting.getDefaultIdentifier());
		this.stockCode = reportSetting.getDefaultIdentifier();
		this.reportType = reportSetting.getReportType();

		String[] patterns = { "yyyy-MM-dd" };
		try {
			this.reportEndDate = reportSetting.getReportEndDate();
			dataMap.put("REPORT_END_DATE", DateUtils.parseDate(reportSetting.getReportEndDate(), patterns));
			this.reportStartDate = reportSetting.getReportStartDate();
			dataMap.put("REPORT_START_DATE", DateUtils.parseDate(reportSetting.getReportStartDate(), patterns));
			// The previous period end is derived textually: the first four characters are read as
			// the year and decremented, and the rest of the string is kept, giving the same day
			// one year earlier.
			int year = Integer.parseInt(reportSetting.getReportEndDate().substring(0, 4)) - 1;
			this.lastPeriodEndDate = String.valueOf(year) + reportSetting.getReportEndDate().substring(4);
			dataMap.put("LAST_PERIOD_END_DATE", DateUtils.parseDate(this.lastPeriodEndDate, patterns));
		} catch (ParseException ex) {
			ex.printStackTrace();
		}
		
		this.valuesCalculated = true;
		
		XdmDocument doc = new XdmDocument();
		try {
			// An IOException here is caught by the outer handler, which skips validateKeyInfos;
			// failures after loading still reach the finally block.
			doc.load(keyRuleFile);
			final String location;
			if (StringUtils.isEmpty(this.keyRuleFile)) {
				location = HttpUtility.toUriString(System.getProperty("user.dir"));
			} else {
				location = HttpUtility.toUriString(this.keyRuleFile);
			}

			try {
				XdmNamespaceManager nsm = new XdmNamespaceManager(resultRoot);
				// The location serves as base URI for the XQuery session; an empty rule path falls
				// back to the working directory.
				XQuerySessionManager sm = new XQuerySessionManager(new URL(location));
				final XQuerySession session = sm.createSession();
				// Rules run in document order, and each result is written into keyRoot at once, so
				// later expressions can read keys computed by earlier ones.
				for (XdmNode node = doc.getDocumentElement().getFirstChild(); node != null; node = node
						.getNextSibling()) {
					if (!node.isElement()) continue;
					String name = node.getLocalName();
					if ("keyItem".equals(name)) {
						KeyItem keyItem = new KeyItem();
						keyItem.load((XdmElement) node);
						keyItems.add(keyItem);

						boolean avlidName = XMLUtil.isNCName(keyItem.keyName);
						// A fallback never overwrites an element that already has non-blank text;
						// it only fills a missing or blank key.
						if (avlidName && StringUtils.isEmpty(keyItem.value)
								&& !StringUtils.isEmpty(keyItem.fallbackValue)) {
							XdmElement e = resultRoot.element(IQName.get(keyItem.keyName));
							if (e != null) {
								if (!StringUtils.isEmpty(e.getInnerText().trim()))
									continue;
								e.setAttribute("title", keyItem.title);
								e.setInnerText(keyItem.fallbackValue);
								continue;
							}
							e = resultDocument.createElement(keyItem.keyName);
							e.setAttribute("title", keyItem.title);
							e.setInnerText(keyItem.fallbackValue);
							resultRoot.appendChild(e);
						} else if (avlidName && !StringUtils.isEmpty(keyItem.value)) {
							try {
								Expression expression = session.compileExpression(keyItem.value, nsm);

								expression.setCurrentItem(resultRoot);
								ItemSequence evaluate = expression.evaluate();
								String value = "";
								// Only the last item of the sequence is kept, and a computed value
								// overwrites any key element already present, even one set by
								// addKeyValue.
								while (evaluate.moveToNextItem()) {
									value = evaluate.getString();
									if (value != null)
										value = value.trim();
								}

								XdmElement e = resultRoot.element(IQName.get(keyItem.keyName));
								if (e != null) {
									e.setAttribute("title", keyItem.title);
									e.setInnerText(value);
									continue;
								}
								e = resultDocument.createElement(keyItem.keyName);
								e.setAttribute("title", keyItem.title);
								e.setInnerText(value);
								resultRoot.appendChild(e);
							} catch (CompilationException ex) {
								System.err.println(keyItem.value + " " + ex.getMessage());
								ex.printStackTrace();
							} catch (EvaluationException ex) {
								System.err.println(keyItem.value + " " + ex.getMessage());
								ex.printStackTrace();
							}
						}
					} else if ("queryItem".equals(name)) {
						QueryItem queryItem = new QueryItem();
						queryItem.load((XdmElement) node);
						keyItems.add(queryItem);

						// Rules whose key name is not an NCName, or whose text holds no SELECT in
						// any case, are printed and skipped.
						if (!XMLUtil.isNCName(queryItem.keyName) || StringUtils.isEmpty(queryItem.query)
								|| queryItem.query.toUpperCase().contains("SELECT") == false) {
							System.err.println("Invalid: " + queryItem.keyName + " " + queryItem.query);
							continue;
						}
						DbReader dbReader = this.getContext().getDbReader();
						RowSetDynaClass rowSet = null;
						if (dbReader != null)
							rowSet = dbReader.queryByParams(queryItem.query, dataMap);
						boolean hasValue = false;
						// The first column of the first row is the value; a null column value
						// becomes an empty string but still counts as found, so fallbacks are
						// skipped.
						if (rowSet != null && rowSet.getRows().size() > 0 & rowSet.getDynaProperties().length > 0) {
							@SuppressWarnings("unchecked")
							List<DynaBean> rows = rowSet.getRows();
							DynaProperty prop = rowSet.getDynaProperties()[0];
							DynaBean row = rows.get(0);
							Object value = row.get(prop.getName());

							String vs = value == null ? "" : value.toString().trim();
							XdmElement keyEle = resultDocument.createElement(queryItem.keyName);
							keyEle.setAttribute("title", queryItem.title);
							keyEle.setInnerText(vs);
							resultRoot.appendChild(keyEle);
							hasValue = true;
						}
						if (!hasValue && !StringUtils.isEmpty(queryItem.fallbackSql)) {
							if (dbReader != null)
								rowSet = dbReader.queryByParams(queryItem.fallbackSql, dataMap);
							if (rowSet != null && rowSet.getRows().size() > 0 & rowSet.getDynaProperties().length > 0) {
								@SuppressWarnings("unchecked")
								List<DynaBean> rows = rowSet.getRows();
								DynaProperty prop = rowSet.getDynaProperties()[0];
								DynaBean row = rows.get(0);
								Object value = row.get(prop.getName());

								String vs = value == null ? "" : value.toString().trim();
								XdmElement keyEle = resultDocument.createElement(queryItem.keyName);
								keyEle.setAttribute("title", queryItem.title);
								keyEle.setInnerText(vs);
								resultRoot.appendChild(keyEle);
								hasValue = true;
							}
						}
						// Last resort: the fallback value names a code resource whose entry for
						// the current stock code is used; an empty lookup adds nothing.
						if (!hasValue && !StringUtils.isEmpty(queryItem.fallbackValue)) {
							String value = lookupCodeValue(queryItem.fallbackValue);
							if (!StringUtils.isEmpty(value)) {
								XdmElement keyEle = resultDocument.createElement(queryItem.keyName);
								keyEle.setAttribute("title", queryItem.title);
								keyEle.setInnerText(value);
								resultRoot.appendChild(keyEle);
								hasValue = true;
							}
						}

					} else if ("keys".equals(name)) {
						// A later keys element replaces the rules loaded from an earlier one.
						this.loadKeys(node);
						continue;
					}
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			} finally {
				this.validateKeyInfos();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private void loadKeys(XdmNode keysNode) {
		keyInfos = new ArrayList<>();
		for (XdmNode node = keysNode.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.isElement() && "keyInfo".equals(node.getLocalName())) {
				KeyInfo keyInfo = new KeyInfo();
				keyInfo.load((XdmElement) node);
				keyInfos.add(keyInfo);
			}
		}
	}

	/**
	 * Checks each rule's key by its first element of that name. A missing or empty value reports
	 * the message; boolean accepts only true, false, 1 or 0; number must parse as Decimal. Other
	 * types are checked only for presence.
	 */
	private void validateKeyInfos() {
		if (keyInfos == null || resultRoot == null)
			return;

		for (KeyInfo keyInfo : keyInfos) {
			XdmElement e = this.findChildElement(keyInfo.keyName);

			String value = e == null ? "" : e.getInnerText();
			if (StringUtils.isEmpty(value)) {
				sendError(keyInfo.message);
				continue;
			}

			if ("boolean".equals(keyInfo.dataType)) {
				if (!"true".equals(value) && !"false".equals(value) && !"1".equals(value) && !"0".equals(value))
					sendError(keyInfo.message + ", 值无效: " + value);
				continue;
			}

			if ("number".equals(keyInfo.dataType)) {
				Decimal dec = Decimal.parse(value);
				if (dec == null)
					sendError(keyInfo.message + ", 值无效: " + value);
				continue;
			}

			// Enum check with repair. For example, enums "A|B" and fix "a=A": value "a" is
			// rewritten to "A" in the document, while "c" has no fix and reports "…, 值无效: c" with
			// the original value.
			if ("string".equals(keyInfo.dataType) && keyInfo.enumValues != null && !ArrayUtils.contains(keyInfo.enumValues, value)) {
				String oldV = value;
				if (keyInfo.fixValues != null)
					if (!StringUtils.isEmpty(keyInfo.fixValues.get(value)))
						value = keyInfo.fixValues.get(value);
				if (!ArrayUtils.contains(keyInfo.enumValues, value))
					sendError(keyInfo.message + ", 值无效: " + oldV);
				else
					e.setInnerText(value);
			}
		}
	}

	/**
	 * Reports through the builder as an Error in the REPORT catalog; without a builder the text
	 * only goes to standard output.
	 */
	private void sendError(String message) {
		XbrlMessage msg = new XbrlMessage();
		msg.setCatalog("REPORT");
		msg.setMessage(message);
		msg.setLevel(MsgLevel.Error);
		if (this.xbrlBuilder != null)
			this.xbrlBuilder.sendMessage(msg, false);
		else
			System.out.println(message);
	}

	/**
	 * Requires resultRoot to be set; returns the first direct child with the local name, or null.
	 */
	private XdmElement findChildElement(String localName) {
		for (XdmNode node = resultRoot.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.isElement() && localName.equals(node.getLocalName()))
				return (XdmElement) node;
		}
		return null;
	}
	
	/**
	 * Fills the {…} placeholders from the values stored by calculateNewValues; a placeholder whose
	 * value is empty stays in the text literally.
	 */
	private String lookupCodeValue(String uri) {
		String url = uri;
		if (url.contains("{LAST_PERIOD_END_DATE}") && !StringUtils.isEmpty(this.lastPeriodEndDate)) {
			url = StringUtils.replace(url, "{LAST_PERIOD_END_DATE}", lastPeriodEndDate);
		}
		if (url.contains("{REPORT_END_DATE}") && !StringUtils.isEmpty(this.reportEndDate)) {
			url = StringUtils.replace(url, "{REPORT_END_DATE}", reportEndDate);
		}
		if (url.contains("{REPORT_START_DATE}") && !StringUtils.isEmpty(this.reportStartDate)) {
			url = StringUtils.replace(url, "{REPORT_START_DATE}", reportStartDate);
		}
		if (url.contains("{REPORT_TYPE}") && !StringUtils.isEmpty(this.reportType)) {
			url = StringUtils.replace(url, "{REPORT_TYPE}", reportType);
		}
		if (url.contains("{STOCK_CODE}") && !StringUtils.isEmpty(this.stockCode)) {
			url = StringUtils.replace(url, "{STOCK_CODE}", stockCode);
		}
		String stockCode = this.stockCode;
		
		// Resolved offline, so only resources the resolver can provide locally are read;
		// unreadable ones yield "".
		XbrlUrlResolver urlResolver = new XbrlUrlResolver();
		urlResolver.setOffline(true);
		InputSource inputSource = urlResolver.resolveEntity("", url, url);
		if (inputSource == null || inputSource.getByteStream() == null) // 资源不可读
			return "";
		
		XdmDocument doc = new XdmDocument();
		try {
			doc.load(inputSource);
			for (XdmNode node = doc.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
				if (!node.isElement()) continue;
				XdmElement e = (XdmElement) node;
				// Returns the trimmed text of the first child of the document element whose code
				// attribute equals the stock code; with no stock code nothing matches and "" is
				// returned.
				if (stockCode != null && stockCode.equals(e.getAttributeValue("code"))) {
					return e.getInnerText().trim();
				}
			}
		} catch (XMLStreamException ex) {
			ex.printStackTrace();
			return "";
		} catch (IOException ex) {
			ex.printStackTrace();
			return "";
		}
		return "";
	}

}
