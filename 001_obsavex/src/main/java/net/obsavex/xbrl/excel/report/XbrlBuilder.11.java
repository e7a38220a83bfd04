package net.obsavex.xbrl.excel.report;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.SchemaRef;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.excel.ExcelProcessContext;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.RangeControl;
import net.obsavex.xbrl.excel.ReportConstants;
import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.XlRangeContext;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.ForEach;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.MapTuple;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.utils.CellGroup;
import net.obsavex.xbrl.excel.utils.CellValue;
import net.obsavex.xbrl.excel.utils.MergedRange;
import net.obsavex.xbrl.excel.utils.RangeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.slf4j.Logger;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import system.lang.CLRString;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.web.HttpUtility;

public class XbrlBuilder extends BaseBuilder implements IBuilder, IXbrlBuilder {
	private XbrlInstance instance;
	// 输出
	private XbrlInstance instance2;
	boolean dirty2;
	ExcelProcessContext processContext;
	// 全局配置(config.ini)
	private IniReader configReader;
	private WorkbookMapping mapping;
	private Map<QName, List<Fact>> factsByName;
	String instantContextId;
	String currentName;
	String defaultUnitRef;
	String cnyUnitRef;
	String fourthKey;

	QName currencyQName;
	String defaultCurrency = "CNY";

	private String periodEndDate;
	private String fiscalPeriodEnd;
	XmtTemplate template;
	private static final Logger log;
	String savedPath;
	boolean changed;
	ValidateResult validateResult;
	private ExtendBuilder extendBuilder;
	int idCounter;

	class RangeLocator {
		Range range;
		Sheet sheet;
		XlRange xlRange;
		int rowSpan;
		int colSpan;

		MapTuple tuple;

		ForEach forEach;
		WorkbookMapping mapping;
		List<Fact> facts;
		XlRangeContext rangeContext;
		Range currentRange;
		int step;

		/**
		 * Returns null when the row or the cell is absent, so callers must treat a never-written
		 * cell as missing rather than empty.
		 */
		private Range cellAt(int rowIdx, int colIdx) {
			Row row = sheet.getRow(rowIdx);
			if (row != null) {
				Cell cell = row.getCell(colIdx);
				if (cell != null) {
					return RangeUtils.create(cell);
				}
			}
			return null;
		}

		/**
		 * 判断重复区域的推进方向，true-按行推进，false-按列推进
		 * */
		private boolean isGridLayout() {
			if (this.rowSpan > 1) {
				if (this.colSpan > 1) {
					return true;
				}
				return false;
			}
			return true;
		}

		/**
		 * Offsets are relative to the repeat block's base cell, shifted by the current step along
		 * the direction chosen by isGridLayout.
		 */
		Range getOffsetRange(int rowOffset, int colOffset) {
			int rowIdx = this.xlRange.getRowIndex() + rowOffset;
			int colIdx = this.xlRange.getColIndex() + colOffset;
			if (!isGridLayout()) {
				// A layout with several rows and one column advances sideways: each step moves
				// colSpan columns; every other shape moves down rowSpan rows per step. E.g.
				// rowSpan 3, colSpan 1, step 2 reads six columns right of the base cell.
				colIdx += this.step * this.colSpan;
			}
			else {
				rowIdx += this.step * this.rowSpan;
			}
			return this.cellAt(rowIdx, colIdx);
		}
	}

	private static class ValueGroup extends CellGroup {

		Map<String, CellValue> valuesByName = new HashMap<String, CellValue>();
		Map<String, CellValue> otherValues;
		Fact fact;
		String groupKey;

		/**
		 * A null group yields an anonymous group whose id is the empty string, so it can still be
		 * keyed and collected.
		 */
		ValueGroup(CellGroup group) {
			if (group != null) {
				this.setConceptName(group.getConceptName());
				this.setGroupType(group.getGroupType());
				this.setId(group.getId());
				this.setName(group.getName());
				this.setParentId(group.getParentId());
				this.setAction(group.getAction());
			}
			else
				this.setId("");
		}

		/**
		 * Only groups of type "tuple" expose their concept name; every other group type gives an
		 * empty string.
		 */
		String getTupleName() {
			if ("tuple".equals(this.getGroupType())) {
				return this.getConceptName();
			}
			return "";
		}

		void addValue(CellValue value) {
			// Values are keyed by cell name, so a later value with the same name replaces the
			// earlier one.
			this.valuesByName.put(value.getName(), value);
		}

	}

	/**
	 * Holds explicit zero-based bounds; row and column counts are inclusive, so firstRow 2 and
	 * endRow 4 give 3 rows.
	 */
	static class IndexedMergedRange extends MergedRange {
		final int firstRow;
		final int endRow;
		final int colStart;
		final int colEnd;

		IndexedMergedRange(Cell startCell, Cell endCell, int firstRow, int endRow, int colStart, int colEnd) {
			super(startCell, endCell);
			this.firstRow = firstRow;
			this.colStart = colStart;
			this.endRow = endRow;
			this.colEnd = colEnd;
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

	void validate(ExcelProcessContext param) {
		if (param == null || param.getValidateRequest() == null) {
			// With no request the degrade flag keeps its prior value; otherwise the request's
			// downgrade setting is applied first, because updateDegradeState reads it.
			updateDegradeState();
		}
		else {
			changed = param.getValidateRequest().isDowngradeVerify();
			updateDegradeState();
		}

		try {
			if (this.mapping != null && (param == null || param.isValidateFormula())) {
				// The mapping must see the current taxonomy set before sheet mappings are
				// processed and complex rules are built from them.
				mapping.setTaxonomySet(_dts);

				for (IMapInfo map : mapping.getSheetMappings()) {
					this.process(map);
					this.buildComplexRules(map);
				}

				try {
					// Formulas are compiled only after every sheet mapping has contributed its
					// rules; an IOException here is printed and processing continues.
					this.getExtendBuilder().getFormulaBuilder()
							.compileFormulas();
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
				this.getExtendBuilder().clear();
				// On Windows the compiled formula file is loaded into the taxonomy set right away.
				if (SystemUtils.IS_OS_WINDOWS) {
					String formulaFile = this.extendBuilder.getFormulaBuilder().getFormulaFile();
					this.getTaxonomySet().getDocument(formulaFile);
				}
			}
			this.process(param);
		}
		catch (Exception er) {
			er.printStackTrace();
		}
		finally {
			// Whatever fails above, callers always receive an initialised result.
			if (this.validateResult.getResult() == null) {
				this.validateResult.initResult();
			}
		}
	}

	void removeFactIds() {
		for (List<Fact> facts : this.factsByName.values()) {
			for (Fact item : facts) {
				String id = item.getId();
				// Ids starting with "f" are kept; every other id, including an empty one, is
				// stripped.
				if (!StringUtils.isEmpty(id) && "f".equals(id.subSequence(0, 1)))
					continue;
				item.removeAttributeNode(QNameConstants.id);
			}
		}
	}

	/**
	 * 清除gbc标签属性
	 * */
	void removeTagAttributes() {
		if (this.instance == null)
			return;
		// Marked modified up front so the stripped attributes are written out on the next save.
		this.instance.getOwnerDocument().setModified(true);
		for (List<Fact> list : this.factsByName.values()) {
			for (Fact item : list) {
				// Other tags are removed only when a primary tag was present.
				if (item.removeAttributeNode(ReportConstants.obsavexTag) != null) {
					item.removeAttributeNode(ReportConstants.gbcOtherTags);
				}
				item.removeAttributeNode(ReportConstants.gbcId);
				item.removeAttributeNode(ReportConstants.gbcScaleRef);
				String id = item.getId();
				if (!StringUtils.isEmpty(id) && "f".equals(id.subSequence(0, 1)))
					continue;
				item.removeAttributeNode(QNameConstants.id);
			}
		}
	}

	/**
	 * 获取需要删除的文档实例
	 * @return IXbrlDocument集合
	 * */
	private List<IXbrlDocument> getRemovableDocuments() {
		boolean replaceHref = false;
		List<IXbrlDocument> documents = new ArrayList<IXbrlDocument>();
		// 目标架构
		XbrlSchema targetSchema = this.getExtendBuilder().getTargetSchema();

		if (this.getExtendBuilder().getOfficialSchemas() != null
				&& this.getExtendBuilder().getOfficialSchemas().length > 0) {
			// Official schemas replace the target schema only when the target schema declares no
			// elements and the output has exactly one schemaRef pointing at it.
			if (targetSchema == null || targetSchema.getElements().size() == 0) {
				List<?> schemaRefs = this.instance2.elements(QNameConstants.schemaRef);
				if (schemaRefs.size() == 1 && schemaRefs.get(0) instanceof SchemaRef) {
					SchemaRef schemaRef = (SchemaRef) schemaRefs.get(0);
					if (targetSchema == null || !schemaRef.getAbosoluteHref().equals(targetSchema.getBaseURI())) {
						return documents;
					}

					List<XbrlSchema> officialSchemaList = new ArrayList<XbrlSchema>();
					for (String href : this.getExtendBuilder().getOfficialSchemas()) {
						IXbrlDocument document = this._dts.getDocument(href);
						// If any official href does not resolve to a schema, nothing is replaced
						// and nothing is removed.
						if (!(document instanceof XbrlSchema))
							return documents;
						officialSchemaList.add((XbrlSchema) document);
					}

					replaceHref = true;
					for (XbrlSchema document : officialSchemaList) {
						SchemaRef newRef = this.instance2.createSchemaRef(document.getBaseURI());
						// New references go in before the old one so schemaRef order stays at the
						// original position.
						this.instance2.insertBefore(newRef, schemaRef);
					}
					this.instance2.removeChild(schemaRef);
					documents.add(targetSchema);
				}
			}
		}
		// Extra removable files are only dropped once the schema reference was really swapped.
		if (replaceHref) {
			for (String url : this.getExtendBuilder().getCanRemoveFiles()) {
				IXbrlDocument document = this._dts.getDocument(url);
				if (document != null) {
					documents.add(document);
				}
			}
		}

		return documents;
	}

	/**
	 * 保存实例文档
	 * */
	boolean saveInstance(String path, String entryName, boolean force) {
		if (StringUtils.isEmpty(path))
			return false;

		// Runs before saving because it rewrites the output's schemaRef elements; removed
		// documents are then skipped below.
		List<IXbrlDocument> removeDocs = this.getRemovableDocuments();
		for (IXbrlDocument document : removeDocs) {
			try {
				this.getStorage().removeEntry(document.getBaseURI());
			}
			catch (IOException er) {
				er.printStackTrace();
			}
		}

		if (StringUtils.isEmpty(entryName)) {
			// An empty entry name defaults to "instance.xbrl", e.g. path "out" saves to
			// "out/instance.xbrl".
			entryName = "instance.xbrl";
		}
		this.savedPath = path + "/" + entryName;

		try {
			// Without force, only modified documents are written, and the flag is cleared after a
			// successful write.
			if (force || this.instance2.getOwnerDocument().isModified()) {
				this.getStorage().putEntry(this.savedPath, this.instance2.getOwnerDocument());
				this.instance2.getOwnerDocument().setModified(false);
			}
		}
		catch (IOException er) {
			er.printStackTrace();
			return false;
		}

		for (IXbrlDocument document : this.getTaxonomySet().getDocuments()) {
			if (removeDocs.contains(document))
				continue;
			String localPath = HttpUtility.toLocalPath(document.getDocUri());
			// Only taxonomy documents stored under the output path are saved; the first write
			// failure stops saving and returns false.
			if (localPath.startsWith(path)) {
				try {
					if (force || document.isModified()) {
						this.getStorage().putEntry(document.getBaseURI(), document);
						document.setModified(false);
					}
				}
				catch (IOException er) {
					er.printStackTrace();
					return false;
				}
			}
		}
		return true;
	}

	// 校验同一组时期下Fact名称不能重复
	void checkDuplicateNames(Map<IMapInfo, List<Fact>> groupbyRule) {
		for (Map.Entry<IMapInfo, List<Fact>> entry : groupbyRule.entrySet()) {
			List<String> names = new ArrayList<String>();
			for (Fact fact : entry.getValue()) {
				// Only attached facts tagged with this rule's name are compared, by trimmed text;
				// each repeat after the first raises a warning.
				if (fact != null && fact.isRooted() && StringUtils.equals(
						fact.getAttributeValue("tag",
								"http://www.obsavex.net"),
						entry.getKey().getName())) {
					if (fact != null && !names.contains(fact.getInnerText().trim())) {
						names.add(fact.getInnerText().trim());
					}
					else if (fact != null && names.contains(fact.getInnerText().trim())) {
						XbrlMessage msg = new XbrlMessage("COMMON",
								"“" + getLabel(fact) + "”同一组时期下，名称不可重复，请重新填写:" + fact.getInnerText().trim(),
								MsgLevel.Warning, null);
						msg.setTargetFact(fact);
						this.sendMessage(msg);
					}
				}
			}
		}
	}

	public String getLabel(Fact fact) {
		XbrlConcept concept = fact.getConcept();
		if (concept != null) {
			TaxonomySet ownerDTS = fact.getOwnerDTS();
			if (ownerDTS == null)
				ownerDTS = this._dts;
			// The first Chinese label with the standard role or no role wins; without one the
			// prefixed element name is used.
			List<Label> labels = (List<Label>) (List) concept.getLabels(ownerDTS);
			for (Label label : labels) {
				String lang = label.getLang();
				if (!StringUtils.isEmpty(lang) && lang.startsWith("zh")) {
					String role = label.getRole();
					if (!StringUtils.isEmpty(role) && !"http://www.xbrl.org/2003/role/label".equals(role)) {
						continue;
					}
					return label.getInnerText();
				}
			}
		}
		return fact.getPrefixedName();
	}

	IniReader loadConfig() {
		// The reader is cached; a missing template or config.ini yields null, and a failed parse
		// is swallowed, leaving null too.
		if (this.configReader != null)
			return this.configReader;
		if (this.template == null)
			return null;
		// 模板路径
		String path = StorageGate.makePath(this.template.getTemplateFullPath(this.processContext), "config.ini");
		if (!new File(path).exists())
			return null;
		try {
			this.configReader = new IniReader(path);
		}
		catch (Exception er) {
		}
		return this.configReader;
	}

	/**
	 * 核对Excel中所填写的公司代码
	 * */
	void checkIdentifier() {
		try {
			IniReader ini = this.loadConfig();
			if (ini == null)
				return;
			String identifierTags = ini.getValue("common", "identifier");
			String reportYear = ini.getValue("common", "reportYear");

			if (StringUtils.isEmpty(identifierTags))
				return;

			String defaultIdentifier = this.getDefaultIdentifier();
			String excelCodes = null;
			boolean passed = false;

			// Tags are separated by "|"; the check passes as soon as any non-empty value equals
			// the default identifier. Nothing is reported when no value was filled in.
			for (String tag : StringUtils.split(identifierTags, '|')) {
				XbrlConcept concept = this._dts.getConcept(tag);
				if (concept == null)
					continue;
				List<Fact> facts = this.factsByName.get(concept.getQName());
				if (facts == null)
					continue;
				for (Fact fact : facts) {
					String value = fact.getInnerText().trim();
					if (StringUtils.isEmpty(value))
						continue;
					excelCodes = excelCodes == null ? value : excelCodes + "、" + value;
					if (StringUtils.equals(value, defaultIdentifier)) {
						passed = true;
						break;
					}
				}
				if (passed)
					break;
			}
			if (!passed && excelCodes != null) {
				String desc = "Excel报告属性（或参数传递）中公司代码（" + defaultIdentifier + "）和Excel中所填写公司代码（" + excelCodes
						+ "）不一致。";
				XbrlMessage msg = new XbrlMessage("REPORT", desc, MsgLevel.Fatal, null);
				this.sendMessage(msg);
			}
			// The year check runs even when the identifier check failed.
			this.checkReportYear(reportYear, this.getReportPeriod());
		}
		catch (Throwable er) {
			er.printStackTrace();
		}
	}

	/**
	 * 获取报告期末日期，并记下其中的年份
	 */
	String getReportPeriod() {
		String date = this.periodEndDate;
		if (!StringUtils.isEmpty(date)) {
			// Assumes a date starting with a four-digit year, e.g. "2023-12-31" sets
			// fiscalPeriodEnd to "2023".
			fiscalPeriodEnd = date.substring(0, 4);
		}
		return date;
	}

	private void checkReportYear(String reportYears, String reportEnd) {
		if (StringUtils.isEmpty(reportYears))
			return;
		try {
			String[] ss = StringUtils.split(reportYears, '|');
			// A null or shorter-than-four end date throws here; the catch below logs it instead of
			// reporting a mismatch.
			reportEnd = reportEnd.substring(0, 4);

			boolean passed = false;
			String excelCodes = null;
			Fact tag = null;

			for (String item : ss) {
				XbrlConcept concept = instance2.getOwnerDTS().getConcept(item);
				if (concept == null)
					continue;
				QName key = concept.getQName();
				if (key == null)
					continue;
				if (!factsByName.containsKey(key))
					continue;
				List<Fact> fList = factsByName.get(key);
				for (Fact fact : fList) {
					String value = CLRString.trimAll(fact.getInnerText());
					if (StringUtils.isEmpty(value))
						continue;
					// Only the first four characters are compared, so "2023年" matches a report end
					// of "2023".
					value = value.substring(0, Math.min(value.length(), 4));

					excelCodes = excelCodes == null ? value : excelCodes + "、" + value;
					tag = fact;
					if (StringUtils.equals(value, reportEnd)) {
						passed = true;
						break;
					}
				}
				if (passed)
					break;
			}

			if (!passed && excelCodes != null) {
				String desc = "Excel报告属性（参数传递）中报告年份(" + reportEnd + ")和Excel中所填写报告年份(" + excelCodes + ")不一致。";
				XbrlMessage msg = new XbrlMessage("REPORT", desc, MsgLevel.Fatal, null);
				msg.setTag(tag);
				this.sendMessage(msg);
			}
		}
		catch (Exception ex) {
			XbrlBuilder.log.error("年度比较", ex);
		}
	}

	/**
	 * 核对数据库字段长度
	 * */
	void checkColumnLengths() {
		try {
			if (this.template == null)
				return;
			StoreMeta meta = this.template.getStoreMeta(this.processContext);
			if (meta == null || meta.getStoreDates() == null || meta.getStoreDates().size() == 0)
				return;
			TaxonomySet taxonomySet = instance2.getOwnerDTS();

			for (StoreMeta storeDate : meta.getStoreDates()) {
				// Entries without a concept or with a non-positive length are skipped.
				if (StringUtils.isEmpty(storeDate.getConcept()) || storeDate.getTypeLength() <= 0)
					continue;
				XbrlConcept concept = taxonomySet.getConcept(storeDate.getConcept());
				if (concept == null)
					continue;
				QName qName = concept.getQName();
				List<Fact> facts = this.factsByName.get(qName);
				if (facts == null)
					continue;
				boolean isString = concept.isStringItem();
				boolean simpleNumeric = concept.isSimpleNumeric();
				for (Fact fact : facts) {
					String value = fact.getInnerText();
					if (value != null)
						value = value.trim();
					if (value == null || StringUtils.isEmpty(value))
						continue;
					if (isString) {
						if (storeDate.getTypeLength() == -1 || storeDate.getTypeLength() >= value.length())
							continue;
						XbrlMessage msg = new XbrlMessage("SELECT_VALUE", "“" + this.getLabel(fact)
								+ "”的内容长度超过数据库指定长度(" + storeDate.getTypeLength() + ")",
								MsgLevel.Warning, null);
						msg.setTargetFact(fact);
						this.sendMessage(msg);
					}
					else {
						if (simpleNumeric && storeDate.getTypeLength() > 0) {
							String[] values = StringUtils.split(value, '.');
							// Integer digits plus fraction digits capped at the allowed decimals
							// must fit the length. E.g. "12345.678" with length 6 and 2 decimals:
							// 5 + 2 = 7 > 6 warns, and 3 decimals > 2 warns separately.
							int digitsPos = values[0].length();
							int decimalPos = values.length == 2 ? values[1].length() : 0;
							if (decimalPos > storeDate.getTypeDecimals())
								decimalPos = storeDate.getTypeDecimals();
							if (digitsPos + decimalPos > storeDate.getTypeLength()) {
								XbrlMessage msg = new XbrlMessage("SELECT_VALUE",
										"“" + this.getLabel(fact) + "”的内容长度超过数据库指定长度("
												+ storeDate.getNumberLength() + ")" + value, MsgLevel.Warning, null);
								msg.setTargetFact(fact);
								this.sendMessage(msg);
							}
							if (values.length == 2) {
								if (values[1].length() > storeDate.getTypeDecimals()) {
									XbrlMessage msg = new XbrlMessage("SELECT_VALUE",
											"“" + this.getLabel(fact) + "”的小数位数超过数据库指定长度("
													+ storeDate.getNumberLength() + ")" + value,
											MsgLevel.Warning, null);
									msg.setTargetFact(fact);
									this.sendMessage(msg);
								}
							}
						}
					}
				}
			}
		}
		catch (Throwable er) {
			XbrlBuilder.log.error("compare db col length", er);
		}
	}

	@Override
	public CellValue getCellValue(String sheetNo, XdmElement holder, RangeControl code) {
		if (holder != null && StringUtils.isEmpty(holder.getAttributeValue(QNameConstants.id))
				&& holder != this.instance) {
			// Holders without an id, other than the instance itself, get a sequential "T" id so
			// their value can be looked up by id below.
			String id = "T" + (++this.idCounter);
			holder.setAttribute(QNameConstants.id, id);
		}
		if (code != null) {
			// A value found for the control's tag takes priority over the holder's own lookup.
			CellValue value = this.lookupCellValue(sheetNo, code.getTag());
			if (value != null)
				return value;
		}
		if (holder != null)
			return this.getCellValue(holder.getAttributeValue(QNameConstants.id), sheetNo, holder);
		return null;
	}
}
