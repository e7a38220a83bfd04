/*
 * Builds the database mapping configuration (XdbConfig) by one of two paths. The first path reads
 * .xlsx workbooks whose customXml parts carry a db-mapping and a db-template document, and caches
 * the result in a static map. The second path derives tables from the tuple concepts in an XBRL
 * instance, using presentation links for columns and label links for table names. On the workbook
 * path, loadConfig calls loadCachedConfig, which may call removeDuplicateSources and then
 * loadConfigFromSources; that goes on to loadSourceConfig and then loadMappingParts. On the tuple
 * path, buildTupleConfig calls createTable, then addColumns (recursively) and addStandardColumns.
 * The static configCache, seenTupleNames and cacheEnabled are shared by every loader instance.
 */
package net.obsavex.xbrl.db.storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLStreamException;

import net.obsavex.xbrl.core.ArcUse;
import net.obsavex.xbrl.core.ConceptType;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.LabelView;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.PresentationArc;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlUrlResolver;
import net.obsavex.xbrl.db.storage.template.XmtTemplate;
import net.obsavex.xbrl.db.storage.template.mapping.MapItem;
import net.obsavex.xbrl.db.storage.template.mapping.MapItemType;
import net.obsavex.xbrl.db.storage.template.mapping.SheetMapping;
import net.obsavex.xbrl.db.storage.template.mapping.WorkbookMapping;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackageRelationshipCollection;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

import system.io.IOHelper;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmDocument;
import system.web.HttpUtility;

/**
 * 配置加载器.
 */
class XdbConfigLoader {
	private static final Logger logger = LoggerFactory.getLogger(XdbConfigLoader.class);

	/**
	 * When true, a cached config for which allTablesFlagged() returns true is reloaded from its
	 * sources instead of being reused. It is volatile so that a change made on one thread is seen
	 * by the others.
	 */
	static volatile boolean cacheEnabled = true;
	/** key: 一个或多值(;分割) */
	private static final Map<String, WeakReference<XdbConfig>> configCache = new ConcurrentHashMap<String, WeakReference<XdbConfig>>();
	/**
	 * Every tuple table's qnames field points at this one shared set; buildTupleConfig reads it to
	 * decide whether a table is listed and whether the config stays derived. Both
	 * removeCachedConfig and clearAllCaches empty it.
	 */
	private static final Set<QName> seenTupleNames = Collections.synchronizedSet(new HashSet<QName>());

	/**
	 * If the path cannot be turned into a URI string, the error is printed and the raw path is
	 * used. The method then drops each cache entry whose live config has a workbook entry with
	 * exactly that source path, as recorded by loadSourceConfig.
	 */
	static void invalidateByUri(String filepathInServer) {
		if (StringUtils.isEmpty(filepathInServer))
			return;
		try {
			filepathInServer = HttpUtility.toUriString(filepathInServer);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Iterating over a copy of the key set lets the loop remove entries while it runs. Entries
		// whose weakly held config has already been collected are skipped, not removed.
		for (String key : new ArrayList<>(configCache.keySet())) {
			XdbConfig xc = configCache.get(key).get();
			if (xc == null)
				continue;
			boolean match = false;
			for (WorkbookConfigLoader entry : xc.entries) {
				if (filepathInServer.equals(entry.getSourcePath())) {
					match = true;
					break;
				}
			}
			if (match) {
				configCache.remove(key);
			}
		}
	}

	/**
	 * The derived copy goes only into the context, so the cache keeps the config under its source
	 * key. The method returns false when no key can be formed or no source loads.
	 */
	boolean loadConfig(XdbContext context) {
		if (loadCachedConfig(context)) {
			if (!StringUtils.isEmpty(context.oldPrefix) && !StringUtils.isEmpty(context.newPrefix)) {
				context.xdbConfig = context.xdbConfig.deriveConfig(context.oldPrefix, context.newPrefix);
			}
			return true;
		}
		return false;
	}

	/**
	 * 数据清理...去重.
	 */
	private void removeDuplicateSources(XdbContext context) {
		// The first source for each non-empty systemId is kept and null sources are dropped.
		// Sources with an empty systemId are never treated as duplicates. For example, [a, b, a,
		// null] becomes [a, b]. The array is replaced only when its size changed; if an error
		// occurs, it is logged and the array is left as it was.
		try {
			List<InputSource> list = new ArrayList<InputSource>();
			for (InputSource is : context.inputSources) {
				if (is == null)
					continue;
				boolean dup = false;
				String systemId = is.getSystemId();
				for (InputSource i : list) {
					if (StringUtils.equals(i.getSystemId(), systemId)) {
						if (!StringUtils.isEmpty(systemId)) {
							dup = true;
							break;
						}
					}
				}
				if (!dup)
					list.add(is);
			}
			if (list.size() != context.inputSources.length) {
				logger.info("Remove duplicate xbrl2db config: " + context.inputSources.length + " -> " + list.size());
				context.inputSources = list.toArray(new InputSource[list.size()]);
			}
		} catch (Throwable e) {
			logger.error("remove duplicate xbrl2db config: ", e);
		}
	}

	private boolean loadCachedConfig(XdbContext context) {
		if (context.inputSources == null)
			return false;
		// 整合成Key.
		String key = context.inputSources.length == 1 ? context.inputSources[0].getSystemId() : null;
		if (context.inputSources.length > 1) {
			removeDuplicateSources(context);
			key = null;
			for (InputSource is : context.inputSources) {
				if (is == null)
					continue;
				if (key != null) {
					key += ";" + is.getSystemId();
				} else {
					key = is.getSystemId();
				}
			}
		}
		if (StringUtils.isEmpty(key))
			return false;
		XdbConfig xdbConfig = null;
		WeakReference<XdbConfig> wr = configCache.get(key);
		if (wr != null)
			xdbConfig = wr.get();
		// A reload happens when the weak reference is missing or cleared, or when cacheEnabled is
		// true and every table is flagged.
		if (xdbConfig == null || (cacheEnabled && xdbConfig.allTablesFlagged())) {
			xdbConfig = loadConfigFromSources(context);
			if (xdbConfig != null) {
				xdbConfig.setKey(key);
				// Because the cache holds only a weak reference, the entry can be cleared by
				// garbage collection once no context holds the config, which forces a reload next
				// time.
				configCache.put(key, new WeakReference<XdbConfig>(xdbConfig));
				context.xdbConfig = xdbConfig;
				return true;
			}
			return false;
		}
		context.xdbConfig = xdbConfig;
		return true;
	}

	/**
	 * The in-memory config has one workbook entry, one sheet mapping and an empty XmtTemplate, and
	 * each tuple concept with facts may add one table. The method returns false only when there is
	 * no instance or no facts; otherwise it returns true, even if no table was created.
	 */
	boolean buildTupleConfig(XdbContext context) {
		if (context.xbrlInstance == null)
			return false;
		Set<QName> names = new HashSet<QName>();
		Map<QName, ?> nameKvs = context.getFactsByName();
		if (nameKvs == null || nameKvs.size() == 0)
			return false;
		WorkbookConfigLoader entry = new WorkbookConfigLoader();
		XmtTemplate xmt = new XmtTemplate();
		entry.workbookMapping = new WorkbookMapping();
		entry.template = xmt;
		SheetMapping sheetMapping = new SheetMapping();
		entry.workbookMapping.addSheetMapping(sheetMapping);
		entry.workbookMapping.setTemplate(entry.template);

		XdbConfig config = new XdbConfig();
		config.entries.add(entry);
		config.setDerived(true);
		TaxonomySet set = context.xbrlInstance.getOwnerDTS();
		for (QName qname : nameKvs.keySet()) {
			XbrlConcept concept = set.getConcept(qname);
			// Facts whose concept is missing from the DTS, or is not a tuple, produce no table.
			if (concept == null || !concept.isTuple() || names.contains(qname))
				continue;
			ConfigTable table = this.createTable(context, concept, set, entry);
			if (table == null)
				continue;
			this.addStandardColumns(table);
			// A name not yet in seenTupleNames makes its table listed and clears the derived flag.
			// The config therefore stays derived only if every created table's name had already
			// been seen.
			boolean nameSeen = seenTupleNames.contains(qname);
			if (!nameSeen)
				config.addListedTable(table.tableName);

			table.qname = qname;
			table.qnames = seenTupleNames;

			config.setDerived(config.isDerived() && nameSeen);
		}
		context.xdbConfig = config;
		return true;
	}

	/**
	 * Inserting at indices 0 through 4 puts these five columns ahead of the concept columns,
	 * whatever addColumns produced. Their cell values are $-placeholders rather than concept
	 * mappings.
	 */
	private void addStandardColumns(ConfigTable table) {
		// 增加5个公共字段...
		ConfigColumn col1 = new ConfigColumn();
		col1.setColumnName("STOCK_ID");
		col1.setColumnComment("报告主体");
		col1.setDataType("VARCHAR2(30)");
		col1.setCellValue("$STOCK_CODE");
		table.columns.add(0, col1);

		ConfigColumn col = new ConfigColumn();
		col.setColumnName("REPORT_YEAR");
		col.setColumnComment("报告年度");
		col.setDataType("VARCHAR2(4)");
		col.setCellValue("$REPORT_YEAR");
		table.columns.add(1, col);

		ConfigColumn col2 = new ConfigColumn();
		col2.setColumnName("REPORT_TYPE");
		col2.setColumnComment("报告类型");
		col2.setDataType("VARCHAR2(30)");
		col2.setCellValue("$REPORT_TYPE");
		table.columns.add(2, col2);

		ConfigColumn col3 = new ConfigColumn();
		col3.setColumnName("REPORT_MARK_DATE");
		col3.setColumnComment("报告期截止日");
		col3.setDataType("DATE");
		col3.setCellValue("$REPORT_END_DATE");
		table.columns.add(3, col3);

		ConfigColumn col4 = new ConfigColumn();
		col4.setColumnName("MODIFY_DATE");
		col4.setColumnComment("数据记录录入修改时间");
		col4.setDataType("DATE");
		col4.setCellValue("$SYSDATE");
		table.columns.add(4, col4);
	}

	/**
	 * Returns the text of the first unhandled attribute whose local name is tableName, compared
	 * without regard to case; otherwise it returns "".
	 */
	private String getTableName(XbrlConcept concept) {
		if (concept.getUnhandledAttributes() != null) {
			for (XdmAttribute att : concept.getUnhandledAttributes()) {
				if (StringUtils.equalsIgnoreCase("tableName", att.getLocalName()))
					return att.getInnerText();
			}
			return "";
		}
		return "";
	}

	/**
	 * A db label of the form "TABLE|PREFIX" is upper-cased and split. For example, "fin|x" gives
	 * table FIN and prefix X, and "fin|" gives prefix C because split drops empty tokens. Without
	 * "|", the table name comes from the tableName attribute and the prefix stays "". The method
	 * returns null, and adds nothing, when there is no table name, no presentation set or no
	 * column.
	 */
	private ConfigTable createTable(XdbContext context, XbrlConcept concept, TaxonomySet set, WorkbookConfigLoader sheetConfig) {
		ConfigTable table = new ConfigTable();
		String tableName = "";
		String dbLabel = this.findDbLabel(set, concept);
		String prefix = "";
		if (!StringUtils.isEmpty(dbLabel) && dbLabel.contains("|")) {
			String[] ns = StringUtils.split(dbLabel.toUpperCase(), "|");
			tableName = ns[0];
			// 未给出前缀时默认 "C"
			prefix = ns.length < 2 || StringUtils.isEmpty(ns[1]) ? "C" : ns[1];
		} else {
			tableName = getTableName(concept);
		}
		if (StringUtils.isEmpty(tableName))
			return null;
		table.tableName = tableName;
		table.rowConcept = concept.getPrefixedName();

		RelationshipSet presentationSet = this.findPresentationSet(set, concept);
		if (presentationSet == null)
			return null;
		addColumns(context, set, table, presentationSet, concept, prefix, sheetConfig);
		if (table.columns.size() > 0) {
			sheetConfig.addTable(table);
			return table;
		}
		return null;
	}

	/**
	 * Accepts either a column or a columnName attribute, compared without regard to case, and
	 * returns "" when neither is present.
	 */
	private String getColumnName(XbrlConcept concept) {
		if (concept.getUnhandledAttributes() != null) {
			for (XdmAttribute att : concept.getUnhandledAttributes()) {
				if (StringUtils.equalsIgnoreCase("column", att.getLocalName()) || StringUtils.equalsIgnoreCase("columnName", att.getLocalName()))
					return att.getInnerText();
			}
			return "";
		}
		return "";
	}

	/**
	 * 从一个RelationshipSet中加上此concept下的字段们.
	 */
	private void addColumns(XdbContext context, TaxonomySet set, ConfigTable table, RelationshipSet presentationSet, XbrlConcept concept, String prefix, WorkbookConfigLoader sheetConfig) {
		// Columns follow presentation order, and abstract children are recursed into, so that leaf
		// descendants at any depth land in the same table. Every mapping item goes into the first
		// sheet mapping.
		SheetMapping sheetMapping = sheetConfig.workbookMapping.getSheetMappings().get(0);
		for (Relationship children : presentationSet.getChildren(concept)) {
			XbrlConcept child = children.toConcept();
			if (child == null)
				continue;
			if (child.isAbstract()) {
				// 继续递归...
				addColumns(context, set, table, presentationSet, child, prefix, sheetConfig);
				continue;
			}
			if (StringUtils.isEmpty(child.getCode()) && StringUtils.isEmpty(getColumnName(child)))
				continue;
			// Not Abstract
			ConfigColumn column = new ConfigColumn();
			String code = child.getCode();
			column.setColumnName(this.getColumnName(child));
			// The fallback name is prefix + "_" + code. For example, prefix C and code 001 give
			// C_001; with an empty prefix the result is "_001".
			if (StringUtils.isEmpty(column.getColumnName()) && !StringUtils.isEmpty(code)) {
				column.setColumnName(prefix + "_" + child.getCode());
			}
			if (StringUtils.isEmpty(column.getColumnName()))
				continue;
			column.setColumnComment(XbrlHelper.getLabel(child, set, LabelView.Label));

			MapItemType mapItem = new MapItem(sheetConfig.workbookMapping);
			// The item name is fixed here as TABLE.COLUMN, before the "_QC" suffix below is added,
			// so it keeps the unsuffixed column name.
			mapItem.name = "" + table.tableName + "." + column.getColumnName();
			mapItem.setConcept(child.getPrefixedName());
			column.mapping = mapItem;

			sheetMapping.appendChild(mapItem);
			PresentationArc pa = children.arc() instanceof PresentationArc ? (PresentationArc) children.arc() : null;
			// An Instant with a periodStartLabel arc becomes a "_QC" column, with its comment
			// taken from that role's label, and maps to 期初数; other Instants get no period
			// reference. Durations map to 本期数, or, with a periodStartLabel arc, to a "_QC" column
			// mapped to 上期数.
			switch (child.getPeriodType()) {
			case Instant:
				if (pa != null && "http://www.xbrl.org/2003/role/periodStartLabel".equals(pa.getPreferredLabel())) {
					column.setColumnName(column.getColumnName() + "_QC");
					// 期初..
					String ps = findLabelByRole(set, child, pa.getPreferredLabel());
					column.setColumnComment(ps);
					mapItem.setPeriodRef("期初数");
				}
				break;
			case Duration:
				mapItem.setPeriodRef("本期数");
				if (pa != null && "http://www.xbrl.org/2003/role/periodStartLabel".equals(pa.getPreferredLabel())) {
					// 期初..
					column.setColumnName(column.getColumnName() + "_QC");
					String ps = findLabelByRole(set, child, pa.getPreferredLabel());
					column.setColumnComment(ps);
					mapItem.setPeriodRef("上期数");
				}
				break;
			default:
				break;
			}

			if (child.isSimpleNumeric()) {
				column.setDataType("NUMBER");
				// Total precision is ints[0] + ints[1] and the scale is ints[1]; {18,2} gives
				// NUMBER(20,2). Percent items raise the scale by 2, keeping the total if it is
				// larger, otherwise using scale + 3. So {18,2} gives NUMBER(20,4), and {1,4} gives
				// NUMBER(7,6).
				int[] ints = child.getDataPrecision();
				if (ints != null) {
					int totalPrecision = (ints[0] + ints[1]);
					column.setDataType("NUMBER(" + totalPrecision + "," + ints[1] + ")");
					if (child != null && QNameConstants.numPercentItemType.equals(child.getSchemaTypeName())) {
						totalPrecision = totalPrecision > (ints[1] + 2) ? totalPrecision : (ints[1] + 2 + 1);
						column.setDataType("NUMBER(" + totalPrecision + "," + (ints[1] + 2) + ")");
					}
				}
			} else if (child.isTypeOf(ConceptType.DateItem) || child.isTypeOf(ConceptType.DateTimeItem)) {
				column.setDataType("DATE");
			} else {
				if (child.isStringItem()) {
					// The multiplier stays 3 when there is no context or connection, or when
					// varchar length counts bytes; otherwise it is 1. A length of 0 or less gives
					// VARCHAR(30), over 2000 gives CLOB, and 100 gives VARCHAR(300) in byte mode.
					int mul = 3;// 按三字节一个汉字来算...
					if (context != null && context.connection != null && !context.connection.isVarcharLengthInByte())
						mul = 1;
					int len = child.getLength();
					if (len <= 0) {
						column.setDataType("VARCHAR(30)");
					} else if (len > 2000) {
						column.setDataType("CLOB");
					} else {
						column.setDataType("VARCHAR(" + len * mul + ")");
					}
				} else {
					// Other non-numeric, non-date types get VARCHAR(50), widened to VARCHAR(150)
					// when lengths count bytes.
					column.setDataType("VARCHAR(50)");
					if (context != null && context.connection != null && context.connection.isVarcharLengthInByte()) {
						column.setDataType("VARCHAR(150)");
					}
				}
			}
			table.columns.add(column);
		}
	}

	/**
	 * With one matching set, that set is used. With several, the first whose children of the
	 * concept number at least getChildConcepts().length is chosen, otherwise the first match. With
	 * none, the result is null.
	 */
	private RelationshipSet findPresentationSet(TaxonomySet set, XbrlConcept concept) {
		List<RelationshipSet> findSets = new ArrayList<RelationshipSet>();
		for (RelationshipSet ps : set.getPresentationRelationships()) {
			if (ps.contains(concept)) {
				findSets.add(ps);
			}
		}

		int nchildDirect = concept.getChildConcepts().length;

		if (findSets.size() == 0) {
			return null;
		} else if (findSets.size() == 1) {
			return findSets.get(0);
		} else {
			// 更多时，取第一个包含全部直接子节点的...
			for (RelationshipSet s : findSets) {
				if (s.getChildren(concept).size() >= nchildDirect) {
					return s;
				}
			}
			return findSets.get(0);
		}
	}

	/**
	 * Returns the text of the first optional-use label whose role ends with "/db", across all
	 * label sets, or "" when there is none.
	 */
	private String findDbLabel(TaxonomySet set, XbrlConcept concept) {
		for (RelationshipSet rs : set.getLabelRelationships()) {
			for (Relationship children : rs.getChildren(concept)) {
				if (children.arc().getUse() == ArcUse.Optional) {
					Object child = children.toTarget();
					if (child != null && child instanceof Label) {
						Label label = (Label) child;
						if (label.getRole().endsWith("/db")) {
							return label.getInnerText();
						}
					}
				}
			}
		}
		return "";
	}

	/**
	 * A label whose language starts with "zh" is returned at once. Otherwise the last matching
	 * label's text is returned, or "" when nothing matches.
	 */
	private String findLabelByRole(TaxonomySet set, XbrlConcept concept, String role) {
		String defaultText = "";
		for (RelationshipSet rs : set.getLabelRelationships()) {
			for (Relationship children : rs.getChildren(concept)) {
				if (children.arc().getUse() == ArcUse.Optional) {
					Object child = children.toTarget();
					if (child != null && child instanceof Label) {
						Label label = (Label) child;
						if (label.getRole().equals(role)) {
							if (label.getLang().startsWith("zh"))
								return label.getInnerText();
							defaultText = label.getInnerText();
						}
					}
				}
			}
		}
		return defaultText;
	}

	/**
	 * seenTupleNames is cleared in every case. An empty key clears the whole cache instead of a
	 * single entry.
	 */
	static void removeCachedConfig(String key) {
		seenTupleNames.clear();
		if (!StringUtils.isEmpty(key))
			configCache.remove(key);
		else
			configCache.clear();
	}

	static void clearAllCaches() {
		seenTupleNames.clear();
		configCache.clear();
	}

	/**
	 * Each source loads on its own. A failure is printed, its message is stored in xdbResults, and
	 * the loop goes on with the next source. Alias keys are upper-cased, and a later source
	 * overwrites an earlier one with the same alias. loadTableNames runs once all entries are in.
	 * The result is null when no source loaded.
	 */
	XdbConfig loadConfigFromSources(XdbContext context) {
		XdbConfig config = new XdbConfig();
		for (InputSource is : context.inputSources) {
			try {
				WorkbookConfigLoader loader = loadSourceConfig(context, is);
				if (loader != null) {
					config.entries.add(loader);
					for (Map.Entry<String, String> alias : loader.tableAliases.entrySet()) {
						config.properties.put(alias.getKey().toUpperCase(), alias.getValue());
					}
					for (String n : loader.startConcepts) {
						config.names.add(n);
					}
				}
			} catch (Throwable e) {
				System.err.println("OPEN ERROR: " + is.getSystemId());
				e.printStackTrace();
				context.xdbResults.setFailMessage(e.getMessage());
			}
		}
		config.loadTableNames();
		return config.entries.size() == 0 ? null : config;
	}

	/**
	 * The method follows the package's first officeDocument relationship to the workbook part,
	 * then each customXml relationship of that part. The root element's local name and namespace
	 * decide whether a part is the mapping or the template, and a later match replaces an earlier
	 * one. The template is attached to the mapping only when both exist. When either is missing,
	 * the method throws if isSolo is set and returns false otherwise.
	 */
	private boolean loadMappingParts(OPCPackage p, boolean isSolo, WorkbookConfigLoader config) throws InvalidFormatException, IOException, XMLStreamException, DataModelException {
		PackageRelationshipCollection rels = p.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument");
		PackageRelationship corePackageRel = rels.getRelationship(0);
		PackagePart documentPart = p.getPart(corePackageRel);
		PackageRelationshipCollection packageRelationshipCollection = documentPart.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml");
		XdmDocument mappingDocument = null;
		XdmDocument templateDocument = null;
		for (Iterator<PackageRelationship> iterator = packageRelationshipCollection.iterator(); iterator.hasNext();) {
			PackageRelationship rel = iterator.next();
			// A customXml relationship whose target part is absent stops the load with an
			// exception.
			PackagePart customXmlPart = p.getPart(PackagingURIHelper.createPartName(rel.getTargetURI()));
			if (customXmlPart == null) {
				// No data is found, so throw reasonable error here!
				throw new IllegalArgumentException("No data found for customXml with r:id " + rel.getId());
			}
			InputStream customXmlStream = customXmlPart.getInputStream();
			XdmDocument customXmlDocument = new XdmDocument();
			customXmlDocument.load(customXmlStream);
			String name = customXmlDocument.getDocumentElement().getLocalName();
			String namespace = customXmlDocument.getDocumentElement().getNamespaceURI();
			if (name.equals("mapping") && "http://mapping.excel.org/2013/db-mapping".equals(namespace)) {
				mappingDocument = customXmlDocument;
			} else if ("template".equals(name) && "http://mapping.excel.org/2013/db-template".equals(namespace)) {
				templateDocument = customXmlDocument;
			}
		}
		if (mappingDocument != null) {
			config.workbookMapping = new WorkbookMapping();
			config.workbookMapping.setExcelFile(config.getSourcePath());
			config.workbookMapping.load(mappingDocument);
		}
		if (templateDocument != null) {
			config.template = new XmtTemplate();
			config.template.load(templateDocument.getDocumentElement());
		}
		if (config.workbookMapping != null && config.template != null) {
			config.workbookMapping.setTemplate(config.template);
		}
		if (templateDocument == null || mappingDocument == null) {
			if (isSolo)
				throw new IllegalArgumentException("No data found for mapping.");
			return false;
		}
		return true;
	}

	/**
	 * A "/" takes precedence over "\\": "a/b\\c.xlsx" gives "b\\c.xlsx". A null path gives "".
	 */
	private String getFileName(String path) {
		if (path == null)
			return "";
		int pos = path.lastIndexOf("/");
		if (pos != -1)
			return path.substring(pos + 1);
		pos = path.lastIndexOf("\\");
		if (pos != -1)
			return path.substring(pos + 1);
		return path;
	}

	/**
	 * 加载单个映射配置工作簿.
	 */
	private WorkbookConfigLoader loadSourceConfig(XdbContext context, InputSource is) throws InvalidFormatException, IOException, DataModelException, XMLStreamException {
		// A given byte stream is used as is. Otherwise the URI form of the systemId is resolved,
		// and if that yields no stream, the local file path is read. The recorded source path is
		// that URI or local path, which invalidateByUri compares against. A missing file is logged
		// and reported by file name only.
		InputStream byteStream = is.getByteStream();
		String filepathInServer = is.getSystemId();
		if (byteStream == null) {
			XbrlUrlResolver resolver = context.getUrlResolver();
			filepathInServer = HttpUtility.toUriString(filepathInServer);
			InputSource resolved = resolver.resolveEntity(filepathInServer, filepathInServer, filepathInServer);
			if (resolved.getByteStream() == null) {
				filepathInServer = HttpUtility.toLocalPath(is.getSystemId());
				resolved.setByteStream(IOHelper.toInputStream(new File(filepathInServer)));
				if (resolved.getByteStream() == null) {
					LogWatch.error("db-mapping config file not found: " + filepathInServer);
					throw new IllegalArgumentException("File not found: " + getFileName(filepathInServer));
				}
			}
			byteStream = resolved.getByteStream();
		}

		WorkbookConfigLoader config = new WorkbookConfigLoader();
		config.setSourcePath(filepathInServer);
		Workbook workbook = WorkbookFactory.create(byteStream);
		config.workbook = workbook;

		// Only XSSF (.xlsx) workbooks carry the customXml parts; any other workbook type is
		// rejected.
		if (workbook instanceof XSSFWorkbook) {
			XSSFWorkbook xbook = (XSSFWorkbook) workbook;
			OPCPackage p = xbook.getPackage();
			this.loadMappingParts(p, false, config);
			// Because loadMappingParts runs here with isSolo false, a missing mapping or template
			// is detected by this check, and config.load runs only after both are attached.
			if (config.workbookMapping == null || config.template == null) {
				System.out.println(filepathInServer + 2);
				throw new IllegalArgumentException("模板格式错误: " + HttpUtility.decodeURIComponent(getFileName(filepathInServer)));
			}

			config.load(context);
		} else {
			throw new IllegalArgumentException("模板格式错误: " + getFileName(filepathInServer));
		}
		return config;
	}
}
