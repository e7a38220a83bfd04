/*
 * Builds an Excel list of the taxonomy concepts used by each sheet of an Excel-to-XBRL template
 * mapping. main loads the template's WorkbookMapping and a taxonomy set and stores them, with a
 * target workbook, in the instance fields. It then calls exportSheets, which adds one sheet per
 * non-empty SheetMapping and fills it through writeMappingSheet before the workbook is written
 * out. Two further routines write label data to the first sheet of the workbook field. Both
 * advance the shared rowIndex field, so they append below rows already written, and they need a
 * workbook that has a sheet at index 0.
 */
package net.obsavex.xbrl.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.LabelView;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.excel.ExcelBridge;
import net.obsavex.xbrl.excel.report.WorkbookFile;
import net.obsavex.xbrl.excel.template.mapping.AxisValue;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.SheetMapping;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.xml.sax.InputSource;

import system.xml.schema.XmlSchemaElement;

public class OgiExcelMappingExtractor {

	Workbook workbook;
	/**
	 * Last row written by the label routines; it starts at 0, so their first row is 1 and row 0
	 * stays free. The shown code only ever increments it, so successive calls keep appending.
	 */
	private int rowIndex;

	/**
	 * Schema locations and namespaces used only by mapLabelsTo2015, to load two CAS taxonomy
	 * versions and pick schemas out of them.
	 */
	private String entryPoint2010Url = "http://xbrl.mof.gov.cn/taxonomy/2010-09-30/cas_entry_point_2010-09-30.xsd";
	private String entryPoint2015Url = "http://xbrl.mof.gov.cn/taxonomy/2015-03-31/cas_entry_point_2015-03-31.xsd";
	private String cas2010Namespace = "http://xbrl.mof.gov.cn/taxonomy/2010-09-30/cas";
	private String cas2015Namespace = "http://xbrl.mof.gov.cn/taxonomy/2015-03-31/cas";
	private String ifrsNamespace = "http://xbrl.iasb.org/taxonomy/2010-04-30/ifrs";

	/**
	 * Indexes the IFRS schema of the older set by Chinese label. Each concept of the newer CAS
	 * schema that has no same-named concept in the older CAS namespace has its label looked up in
	 * that index. On a hit, the next row gets the IFRS name, the new CAS name, the label and a
	 * fixed date string.
	 */
	private void mapLabelsTo2015() {

		XbrlLoader loader = new XbrlLoader();
		loader.load(entryPoint2010Url);
		TaxonomySet set2010 = loader.getActiveDTS();

		// 2015
		loader = new XbrlLoader();
		loader.load(entryPoint2015Url);
		TaxonomySet set2015 = loader.getActiveDTS();

		Sheet sheet = this.workbook.getSheetAt(0);
		XbrlSchema cas2015 = set2015.getSchema(cas2015Namespace);
		XbrlSchema cas2010 = set2010.getSchema(cas2010Namespace);

		// 获取ifrs标签映射
		XbrlSchema ifrs = set2010.getSchema(ifrsNamespace);
		// Keyed by label text, so when two IFRS concepts share a label, the one iterated later
		// wins.
		Map<String, XbrlConcept> ifrsLabels = new HashMap();
		for (XmlSchemaElement element : (Collection<XmlSchemaElement>) (Collection) ifrs.getElements().values()) {
			XbrlConcept concept = (XbrlConcept) element;
			String label = XbrlHelper.getLabel(concept, set2010, LabelView.Label, "zh");

			if (StringUtils.isEmpty(label)) {
				continue;
			}
			ifrsLabels.put(label, concept);
		}

		for (XmlSchemaElement element : (Collection<XmlSchemaElement>) (Collection) cas2015.getElements().values()) {
			XbrlConcept concept = (XbrlConcept) element;

			// 如果标准中还存在此元素，则略过
			XbrlConcept stdConcept = set2010.getConcept(concept.getName(), cas2010Namespace);
			if (stdConcept != null) {
				continue;
			}
			String label = XbrlHelper.getLabel(concept, set2015, LabelView.Label, "zh");

			// 映射到ifrs
			if (!StringUtils.isEmpty(label)) {
				XbrlConcept ifrsConcept = ifrsLabels.get(label);
				if (ifrsConcept != null) {
					rowIndex++;
					Row row = sheet.getRow(rowIndex);
					if (row == null) {
						row = sheet.createRow(rowIndex);
					}
					setCellValue(row, 0, ifrsConcept.getPrefixedName());
					setCellValue(row, 1, concept.getPrefixedName());
					setCellValue(row, 2, label);
					setCellValue(row, 3, "2015-03-31");
				}
			}
		}
	}

	/**
	 * Replaces the workbook field and writes one row per XbrlConcept root of every label
	 * relationship set. The row holds the name, a replacement name parsed from the deprecated
	 * label, then the standard, deprecated-date and deprecated labels.
	 */
	private void extractLabelRows(Workbook workbook, String url) {
		this.workbook = workbook;
		Sheet sheet = this.workbook.getSheetAt(0);

		XbrlLoader loader = new XbrlLoader();
		loader.load(url);
		TaxonomySet set = loader.getActiveDTS();

		for (RelationshipSet rs : (Collection<RelationshipSet>) (Collection) set.getLabelRelationships()) {
			for (Object root : rs.getRootNodes()) {
				if (!(root instanceof XbrlConcept)) {
					continue;
				}

				XbrlConcept rootConcept = (XbrlConcept) root;
				String qName = rootConcept.getPrefixedName();
				// For example, "cas-depr:Cash" becomes "cas:Cash".
				qName = StringUtils.replace(qName, "-depr:", ":");
				String labelName = null;
				// Unlike the other label fields this starts as "", so column 3 is never written as
				// null.
				String deprecatedDateLabel = "";
				String replacement = null;
				String deprecatedLabel = null;

				// If a concept has several labels of one role, the last one iterated is kept.
				for (Relationship rel : (List<Relationship>) (List) rs.getChildren(root)) {
					if (!(rel.toTarget() instanceof Label)) {
						continue;
					}

					Label label = (Label) rel.toTarget();
					String role = label.getRole();
					if ("http://www.xbrl.org/2003/role/label".equals(role)) {
						// 标签
						labelName = label.getInnerText();
					}
					else if ("http://www.xbrl.org/2009/role/deprecatedDateLabel".equals(role)) {
						// 废弃日期标签
						deprecatedDateLabel = label.getInnerText();
					}
					else if ("http://www.xbrl.org/2009/role/deprecatedLabel".equals(role)) {
						deprecatedLabel = label.getInnerText();
						continue;
					}
				}

				// 截取替换元素名字
				// Search cas pattern
				if (!StringUtils.isEmpty(deprecatedLabel)) {
					// Cuts from the first prefix found, trying cas, then ifrs, then bnk, then ogi,
					// so a text holding both cas and ifrs is cut at cas even when ifrs comes
					// earlier.
					int index = deprecatedLabel.indexOf("cas");
					if (index == -1) {
						index = deprecatedLabel.indexOf("ifrs");
					}
					if (index == -1) {
						index = deprecatedLabel.indexOf("bnk");
					}
					if (index == -1) {
						index = deprecatedLabel.indexOf("ogi");
					}
					if (index != -1) {
						replacement = deprecatedLabel.substring(index);
					}
				}
				if (replacement != null) {
					// For a cut text "cas_Cash，该元素废弃", the first underscore after the prefix
					// becomes a colon and the trailing phrase is dropped, giving "cas:Cash". Each
					// replaceOnce changes only its first match.
					replacement = StringUtils.replaceOnce(replacement, "cas_", "cas:");
					replacement = StringUtils.replaceOnce(replacement, "bnk_", "bnk:");
					replacement = StringUtils.replaceOnce(replacement, "ogi_", "ogi:");
					replacement = StringUtils.replaceOnce(replacement, "ifrs-full_", "ifrs-full:");
					replacement = StringUtils.replaceOnce(replacement, "ifrs_", "ifrs:");
					replacement = StringUtils.replaceOnce(replacement, "，该元素废弃", "");
					replacement = replacement.trim();
				}

				rowIndex++;
				Row row = sheet.getRow(rowIndex);
				if (row == null) {
					row = sheet.createRow(rowIndex);
				}
				setCellValue(row, 0, qName);
				setCellValue(row, 1, replacement);
				setCellValue(row, 2, labelName);
				setCellValue(row, 3, deprecatedDateLabel);
				setCellValue(row, 4, deprecatedLabel);

			}
		}
	}

	/**
	 * Reuses an existing cell or row rather than creating a new one, so only the value changes and
	 * whatever else the template already holds there stays.
	 */
	private void setCellValue(Row row, int col, String value) {
		Cell cell = row.getCell(col);
		if (cell == null) {
			cell = row.createCell(col);
		}
		cell.setCellValue(value);
	}

	WorkbookMapping mapping;
	/**
	 * Concept names already written to the current output sheet. It is cleared per sheet, so a
	 * concept appears once per sheet but may repeat across sheets.
	 */
	Set<String> writtenConcepts = new HashSet<String>();

	/**
	 * Mappings with null or empty children get no output sheet. Each new sheet takes the mapping's
	 * name and is appended after the workbook's existing sheets.
	 */
	private void exportSheets() {

		for (SheetMapping sheetMapping : this.mapping.getSheetMappings()) {
			if (sheetMapping.getChildren() == null || sheetMapping.getChildren().size() == 0) {
				continue;
			}

			writtenConcepts.clear();

			Sheet sheet = this.workbook.createSheet(sheetMapping.getName());
			writeMappingSheet(sheetMapping, sheet, 0);
		}
	}

	TaxonomySet taxonomy;

	/**
	 * A null concept, such as a name the taxonomy does not resolve, yields an empty label.
	 */
	private String getConceptLabel(XbrlConcept concept) {
		if (concept != null) {
			return XbrlHelper.getLabel(concept, taxonomy, LabelView.Label);
		}
		return "";
	}

	/**
	 * The rowIndex parameter hides the field of the same name, so each sheet starts fresh, and the
	 * header is written only when called with 0. Concept rows come first, in mapping order.
	 * Dimension and member names gathered from axis values follow in HashSet order, which is not
	 * stable.
	 */
	private void writeMappingSheet(SheetMapping sheetMapping, Sheet sheet, int rowIndex) {

		if (rowIndex == 0) {
			Row row = sheet.getRow(rowIndex);
			if (row == null) {
				row = sheet.createRow(rowIndex);
			}
			setCellValue(row, 0, "元素名");
			setCellValue(row, 1, "元素类型");
			setCellValue(row, 2, "中文标签");
		}
		final Set<String> axes = new HashSet<String>();
		for (IMapInfo mapInfo : sheetMapping.getChildren()) {
			if (mapInfo instanceof MapItemType) {
				MapItemType item = (MapItemType) mapInfo;
				String concept = item.getConcept();

				// Axis values are gathered before the duplicate check, so a repeated concept still
				// contributes its dimensions and members.
				if (item.getAxisValues() != null) {
					for (AxisValue av : item.getAxisValues()) {
						if (!StringUtils.isEmpty(av.dimension)) {
							axes.add(av.dimension);
						}

						if (!StringUtils.isEmpty(av.member)) {
							axes.add(av.member);
						}
					}
				}

				if (writtenConcepts.contains(concept)) {
					continue;
				}
				writtenConcepts.add(concept);

				rowIndex++;
				Row row = sheet.getRow(rowIndex);
				if (row == null) {
					row = sheet.createRow(rowIndex);
				}

				// 元素名称
				setCellValue(row, 0, concept);

				// 元素类型
				XbrlConcept xbrlConcept = taxonomy.getConcept(concept);
				// Abstract dimensions get "Axis" and concrete concepts get the local part of their
				// schema type. Other abstract concepts and unresolved names leave column 1 unset.
				if (xbrlConcept != null) {
					if (xbrlConcept.isAbstract()) {
						if (xbrlConcept.isDimension()) {
							setCellValue(row, 1, "Axis");
						}
					}
					else {
						setCellValue(row, 1, xbrlConcept.getSchemaTypeName() != null ? xbrlConcept.getSchemaTypeName().getLocalPart() : "");
					}
				}

				// 获取元素最新标签
				setCellValue(row, 2, this.getConceptLabel(xbrlConcept));
			}
		}

		// Axis names are not checked against writtenConcepts, so a name can appear both as a
		// concept row and here.
		for (String axe : axes) {
			rowIndex++;
			Row row = sheet.getRow(rowIndex);
			if (row == null) {
				row = sheet.createRow(rowIndex);
			}

			// 元素名称
			setCellValue(row, 0, axe);

			// 元素类型
			XbrlConcept xbrlConcept = taxonomy.getConcept(axe);
			if (xbrlConcept != null) {
				if (xbrlConcept.isAbstract()) {
					if (xbrlConcept.isDimension()) {
						setCellValue(row, 1, "Axis");
					}
				}
				else {
					setCellValue(row, 1, xbrlConcept.getSchemaTypeName() != null ? xbrlConcept.getSchemaTypeName().getLocalPart() : "");
				}
			}

			// 获取元素最新标签
			XbrlConcept xconcept = xbrlConcept;
			setCellValue(row, 2, this.getConceptLabel(xconcept));
		}
	}

	/**
	 * 按模板映射导出每张表用到的元素清单
	 * Arguments: [template.xlsx list.xlsx taxonomy.xsd output.xlsx]
	 * 
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {

		// Arguments are used only when more than three are given; otherwise all four fall back to
		// fixed local paths. args[0] is the template whose mapping is read, args[1] the workbook
		// that gets the lists, args[2] the taxonomy schema and args[3] the output file.
		String xbrlPath = args.length > 3 ? args[0] : "E:/CoFiles/客户/示例企业/2015-06-09 已标记/XB模板 SAMPLE_0729_final4（公式标记）(20140821新合并)-没有数据.xlsx";
		Workbook templateBook = WorkbookFactory.create(new File(args.length > 3 ? args[1] : "E:/CoFiles/客户/示例企业/2015-06-09 已标记/Excel映射元素.xlsx"));

		String xsdFile = args.length > 3 ? args[2] : "E:\\CoFiles\\客户\\示例企业\\2015-06-09 已标记\\CAS-示例企业有限公司-000000-20131231\\示例企业有限公司-000000-20131231.xsd";

		// 加载模板
		InputSource template = new InputSource(xbrlPath);
		ExcelBridge bridge = new ExcelBridge();
		WorkbookFile wbook = bridge.loadTemplateFile(template);

		// 加载Taxonomy
		XbrlLoader loader = new XbrlLoader();
		loader.load(xsdFile);
		TaxonomySet dts = loader.getActiveDTS();

		WorkbookMapping mapping = wbook.getMapping();

		OgiExcelMappingExtractor app = new OgiExcelMappingExtractor();
		// The fields are set directly because exportSheets and writeMappingSheet read all three.
		app.workbook = templateBook;
		app.mapping = mapping;
		app.taxonomy = dts;

		app.exportSheets();

		// 输出excel
		FileOutputStream s = new FileOutputStream(args.length > 3 ? args[3] : "E:/CoFiles/客户/示例企业/2015-06-09 已标记/Excel映射元素清单.xlsx");
		// The whole workbook is written, its original sheets included, with the new sheets after
		// them.
		templateBook.write(s);
		s.flush();

		System.out.println("处理完毕");

	}

}
