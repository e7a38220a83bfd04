/*
 * Exports a loaded XBRL taxonomy set into an existing Excel workbook, filling only the sheets it
 * finds by a fixed name fragment: a role list, presentation trees, calculation trees, extension
 * concepts and a concept list. The static export method builds a private instance and calls
 * writeAllSheets, which runs the fill steps in a fixed order and then strips custom XML parts from
 * an .xlsx package. The steps share mutable state: sheet is the sheet being written,
 * labelRelationships is loaded once and reused by every label lookup, and indentStyles holds one
 * indent style per tree depth for the whole workbook. Tree sheets are written by a recursion from
 * writeConceptTree into writeRelationshipRow that shares one row counter, so rows come out in
 * depth-first order.
 */
package net.obsavex.xbrl.conformance.statistic;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.BalanceType;
import net.obsavex.xbrl.core.CalculationArc;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.PresentationArc;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlSchema;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackageRelationshipCollection;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import system.lang.BigDecimalConstants;
import system.lang.MutableInteger;
import system.qizx.api.QName;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaElement;

/**
 * 将所有展示关系集合，输入到Excel文件。
 * 
 */
public class TaxonomyTree {
	private Workbook workbook;
	private TaxonomySet taxonomySet;
	/**
	 * Current output sheet; each fill step sets it before writing, and the tree writers write to
	 * whatever it holds at the time they are called.
	 */
	private Sheet sheet;
	/**
	 * Label networks used by every label lookup; must be non-null before any lookup runs, so the
	 * presentation step sets it and later steps load it only if it is still null.
	 */
	private Collection<RelationshipSet> labelRelationships;
	/**
	 * Keyed by indent level; shared by all tree sheets because styles belong to the workbook, not
	 * to a sheet.
	 */
	private Map<Integer, CellStyle> indentStyles = new HashMap<Integer, CellStyle>();

	/**
	 * Raw Comparator over XbrlConcept that orders by schema target namespace, then by concept
	 * name, so concepts of one schema stay together.
	 */
	class ConceptComparator implements Comparator {
		public int compareConcepts(XbrlConcept o1, XbrlConcept o2) {
			int r;
			// Any failure reading either namespace, such as a concept with no schema, counts as
			// equal namespaces, so ordering falls back to the name instead of aborting the sort.
			try {
				r = o1.getSchema().getTargetNamespace()
						.compareTo(o2.getSchema().getTargetNamespace());
			} catch (Throwable e) {
				r = 0;
			}
			if (r == 0)
				r = o1.getName().compareTo(o2.getName());
			return r;
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareConcepts((XbrlConcept) o1, (XbrlConcept) o2);
		}
	}

	/**
	 * Orders relationship sets by the human-readable role definition when the role URI has a
	 * registered role type, otherwise by the raw URI, so defined and undefined roles are sorted
	 * together as plain strings.
	 */
	class RoleComparator implements Comparator {
		public int compareRoles(RelationshipSet o1, RelationshipSet o2) {
			String r1 = o1.getRoleURI(), r2 = o2.getRoleURI();
			RoleType role1 = taxonomySet.getRoleTypes().getSingle(r1);
			RoleType role2 = taxonomySet.getRoleTypes().getSingle(r2);
			r1 = (role1 != null) ? role1.getDefinitionText() : r1;
			r2 = (role2 != null) ? role2.getDefinitionText() : r2;
			return r1.compareTo(r2);
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareRoles((RelationshipSet) o1, (RelationshipSet) o2);
		}
	}

	/**
	 * Instances are made only by export, which sets workbook and taxonomySet before any other
	 * method runs.
	 */
	private TaxonomyTree() {
	}

	/**
	 * An empty role makes findLabel use the standard label role.
	 */
	private String getLabel(XbrlConcept c) {
		return findLabel(c, "");
	}

	/**
	 * Returns the inner text of the first Chinese label (lang starting with "zh") in the given
	 * role, or the standard label role when role is null or empty; falls back to the prefixed
	 * concept name, and returns "" for a null concept.
	 */
	private String findLabel(XbrlConcept c, String role) {
		if (c == null)
			return "";
		if (StringUtils.isEmpty(role))
			role = "http://www.xbrl.org/2003/role/label";
		// Label networks are scanned in their collection order and the first match wins, so when
		// several networks carry a matching label, the earlier network decides.
		for (RelationshipSet rs : labelRelationships) {
			List<Relationship> labels = rs.getEffectiveChildren(c);
			for (Relationship a : labels) {
				// Only relationships for which isOptional is true and whose target is a Label are
				// considered; other children of the concept are ignored.
				if (a.isOptional() && a.toTarget() instanceof Label) {
					Label l = (Label) a.toTarget();
					if (l.getLang().startsWith("zh") && l.getRole().equals(role)) {
						return l.getInnerText();
					}
				}
			}
		}
		return c.getPrefixedName();
	}

	/**
	 * Same search as findLabel but with a caller-chosen language prefix and the role fixed to the
	 * standard label; for example, lang "en" also matches "en-US".
	 */
	private String findLabelByLang(XbrlConcept c, String lang) {
		if (c == null)
			return "";
		for (RelationshipSet rs : labelRelationships) {
			List<Relationship> labels = rs.getEffectiveChildren(c);
			for (Relationship a : labels) {
				if (a.isOptional() && a.toTarget() instanceof Label) {
					Label l = (Label) a.toTarget();
					if (l.getLang().startsWith(lang)
							&& l.getRole().equals("http://www.xbrl.org/2003/role/label")) {
						return l.getInnerText();
					}
				}
			}
		}
		return c.getPrefixedName();
	}

	/**
	 * Language-prefix and exact-role match; when nothing matches, the prefixed name is returned,
	 * so a concept lacking an English label in a role still gets a non-empty cell.
	 */
	private String findLabelByLangAndRole(XbrlConcept c, String lang, String role) {
		if (c == null)
			return "";
		for (RelationshipSet rs : labelRelationships) {
			List<Relationship> labels = rs.getEffectiveChildren(c);
			for (Relationship a : labels) {
				if (a.isOptional() && a.toTarget() instanceof Label) {
					Label l = (Label) a.toTarget();
					if (l.getLang().startsWith(lang) && l.getRole().equals(role)) {
						return l.getInnerText();
					}
				}
			}
		}
		return c.getPrefixedName();
	}

	/**
	 * Fills r with every label role other than the standard label found on the concept, across all
	 * label networks; the set removes duplicates when several languages share one role.
	 */
	private void collectLabelRoles(XbrlConcept c, Set<String> r) {
		// The caller reuses one set per concept, so it is emptied first; a null concept leaves it
		// empty.
		r.clear();
		if (c == null)
			return;
		for (RelationshipSet rs : labelRelationships) {
			List<Relationship> labels = rs.getEffectiveChildren(c);
			for (Relationship a : labels) {
				if (a.isOptional() && a.toTarget() instanceof Label) {
					Label l = (Label) a.toTarget();
					if (!l.getRole().equals("http://www.xbrl.org/2003/role/label"))
						r.add(l.getRole());
				}
			}
		}
		return;
	}

	/**
	 * Turns a calculation weight into a prefix shown before a label.
	 */
	private String formatWeight(BigDecimal weight) {
		if (weight != null) {
			// compareTo ignores scale, so a weight of 1.0 or 1.00 still yields "(+) " where equals
			// would not.
			if (BigDecimal.ONE.compareTo(weight) == 0)
				return "(+) ";
			else if (BigDecimalConstants.MinusOne.compareTo(weight) == 0)
				return "(-) ";
		}
		// Any other weight is printed in full, for example 0.5 gives "(0.5) " and 2 gives "(2) ";
		// a missing weight gives "(?) ".
		return "(" + ((weight == null) ? "?" : weight.toPlainString()) + ") ";
	}

	/**
	 * Weighted form of the default Chinese standard label: the weight prefix followed by the
	 * label, or by the prefixed name when no label matches; a null concept yields the prefix
	 * alone.
	 */
	private String formatWeightedLabel(XbrlConcept c, BigDecimal weight) {
		if (c == null)
			return "" + formatWeight(weight);
		String r = "http://www.xbrl.org/2003/role/label";

		for (RelationshipSet rs : labelRelationships) {
			List<Relationship> labels = rs.getEffectiveChildren(c);
			for (Relationship a : labels) {
				if (a.isOptional() && a.toTarget() instanceof Label) {
					Label l = (Label) a.toTarget();
					if (l.getLang().startsWith("zh") && l.getRole().equals(r))
						return formatWeight(weight) + l.getInnerText();
				}
			}
		}
		return formatWeight(weight) + c.getPrefixedName();
	}

	/**
	 * 填充扩展角色辅助信息。
	 */
	private void fillRoleSheet() {
		// Stops at the first sheet whose name contains the role marker, unlike the later steps,
		// which keep the last match.
		for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
			Sheet s = workbook.getSheetAt(i);
			if (s.getSheetName().contains("扩展角色")) {
				sheet = s;
				break;
			}
		}
		// Without a role sheet the step writes nothing, and the later steps still run.
		if (sheet == null)
			return;
		ArrayList<RelationshipSet> presentations = new ArrayList<RelationshipSet>();
		presentations.addAll(taxonomySet.getPresentationRelationships());
		RelationshipSet[] allSpd = new RelationshipSet[presentations.size()];
		allSpd = presentations.toArray(allSpd);
		Arrays.sort(allSpd, new RoleComparator());
		MutableInteger row = new MutableInteger(0);
		for (RelationshipSet spd : allSpd) {
			if (spd.getRoleURI().equals("http://www.xbrl.org/2003/role/link")) // 跳过Standard link
				continue;
			// The counter starts at 0 and is incremented before each write, so row 0 is never
			// written and data starts at row 1.
			row.increment();
			String roleURI = spd.getRoleURI();
			String title = getRoleDefinition(roleURI);
			Row datarow = sheet.createRow(row.intValue());
			Cell cell = datarow.createCell(0, Cell.CELL_TYPE_STRING);
			cell.setCellValue(title);
			cell = datarow.createCell(1, Cell.CELL_TYPE_STRING);
			cell.setCellValue(roleURI);
		}
	}

	/**
	 * For an .xlsx workbook, finds the main document part through the package's officeDocument
	 * relationship, then removes each custom XML part it links to together with its relationship;
	 * other workbook types are left unchanged.
	 */
	private void removeCustomXml() {
		if (workbook instanceof XSSFWorkbook) {
			XSSFWorkbook wb = (XSSFWorkbook) workbook;
			OPCPackage opcp = wb.getPackage();
			try {
				// getRelationship(0) takes the first officeDocument relationship as the main
				// workbook part.
				PackageRelationshipCollection prc = opcp
						.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument");
				PackagePart docPart = opcp.getPart(prc.getRelationship(0));

				prc = docPart.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml");
				Iterator<PackageRelationship> ite = prc.iterator();
				while (ite.hasNext()) {
					PackageRelationship item = ite.next();
					PackagePartName partName = PackagingURIHelper.createPartName(item
							.getTargetURI());
					PackagePart part = opcp.getPart(partName);
					// A relationship whose target part is absent from the package is skipped and
					// its relationship is kept.
					if (part == null)
						continue;
					opcp.removePart(part);
					docPart.removeRelationship(item.getId());
				}
				prc = docPart.getRelationshipsByType("application/vnd.openxmlformats-officedocument.customXmlProperties+xml");
				ite = prc.iterator();
				while (ite.hasNext()) {
					PackageRelationship item = ite.next();
					PackagePartName partName = PackagingURIHelper.createPartName(item
							.getTargetURI());
					PackagePart part = opcp.getPart(partName);
					if (part == null)
						continue;
					opcp.removePart(part);
					docPart.removeRelationship(item.getId());
				}
			} catch (Exception e) {
				// Failures are printed and swallowed, so the export still completes with whatever
				// parts were already removed.
				e.printStackTrace();
			}
		}
	}

	/**
	 * 写出所有分析结论到Excel表。
	 */
	private void writeAllSheets() {
		// 扩展角色
		fillRoleSheet();
		// 展示链接库
		sheet = null;
		// No break here, so when several sheet names contain the marker, the last one is filled.
		for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
			Sheet s = workbook.getSheetAt(i);
			if (s.getSheetName().contains("展示链接库")) {
				sheet = s;
			}
		}

		if (sheet != null) {
			// Loaded here because the tree writers below call getLabel and findLabel, which read
			// this field.
			labelRelationships = taxonomySet.getLabelRelationships();
			ArrayList<RelationshipSet> presentations = new ArrayList<RelationshipSet>();
			presentations.addAll(taxonomySet.getPresentationRelationships());
			RelationshipSet[] allSpd = new RelationshipSet[presentations.size()];
			allSpd = presentations.toArray(allSpd);
			Arrays.sort(allSpd, new RoleComparator());
			MutableInteger row = new MutableInteger(0);
			// Stays 0, so every root concept is written at indent 1 and its children at 2.
			int maxIndent = 0;
			// One shared root style per sheet for the network summary rows; the fill values apply
			// only when the style is an XSSFCellStyle.
			CellStyle rootStyle = workbook.createCellStyle();
			if (rootStyle instanceof XSSFCellStyle) {
				XSSFCellStyle xStyle = (XSSFCellStyle) rootStyle;
				xStyle.setFillForegroundColor(new XSSFColor(new Color(255, 255, 6)));
				xStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
			}
			for (RelationshipSet spd : allSpd) {
				// For the default link role only, a network is dropped entirely when any of its
				// root concepts belongs to the fixed base namespace.
				if (spd.getRoleURI().equals("http://www.xbrl.org/2003/role/link")) {
					boolean taxonomy = false;
					for (Object o : spd.getRootNodes()) {
						XbrlConcept r = (o instanceof XbrlConcept) ? (XbrlConcept) o : null;
						if (r != null
								&& "http://filling.mof.gov.cn/stat/2012-12-31".equals(r.getSchema()
										.getTargetNamespace())) {
							taxonomy = true;
							break;
						}
					}
					if (taxonomy)
						continue;
				}
				// Networks for which containValidRelationships is false get no summary row and no
				// tree.
				if (!spd.containValidRelationships())
					continue;
				// 角色概要信息行
				row.increment();
				String roleURI = spd.getRoleURI();
				String title = getRoleDefinition(roleURI);
				Row datarow = sheet.createRow(row.intValue());
				Cell cell = datarow.createCell(0, Cell.CELL_TYPE_STRING);
				cell.setCellValue(title);
				cell.setCellStyle(rootStyle);
				cell = datarow.createCell(1, Cell.CELL_TYPE_STRING);
				cell.setCellValue("[Network]");
				cell.setCellStyle(rootStyle);

				cell = datarow.createCell(2, Cell.CELL_TYPE_STRING);
				cell.setCellStyle(rootStyle);

				cell = datarow.createCell(3, Cell.CELL_TYPE_STRING);
				cell.setCellStyle(rootStyle);

				cell = datarow.createCell(4, Cell.CELL_TYPE_STRING);
				cell.setCellStyle(rootStyle);

				cell = datarow.createCell(5, Cell.CELL_TYPE_STRING);
				cell.setCellValue(roleURI);
				cell.setCellStyle(rootStyle);
				// Each root is written as its own tree, in getRootNodes order, only when it is a
				// concept and containValidTarget accepts it.
				for (Object o : spd.getRootNodes()) {
					XbrlConcept r = (o instanceof XbrlConcept) ? (XbrlConcept) o : null;
					if (r != null && spd.containValidTarget(r))
						writeConceptTree(spd, r, row, maxIndent + 1);
				}
			}
		}
		// Calculation
		fillCalculationSheet();
		// Extension Elements
		fillExtensionElements();
		// Element List
		fillElementList();
		// Runs after every sheet is filled and always runs, even when none of the named sheets
		// exists.
		removeCustomXml();
	}

	/**
	 * Lists the concepts that appear in presentation networks, excluding the fixed base namespace,
	 * one row per concept plus one extra row for each non-standard label role it has.
	 */
	private void fillElementList() {
		sheet = null;
		for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
			Sheet s = workbook.getSheetAt(i);
			if (s.getSheetName().contains("元素清单")) {
				sheet = s;
			}
		}

		if (sheet != null) {
			if (labelRelationships == null)
				labelRelationships = taxonomySet.getLabelRelationships();
			// Collects every node reached by a presentation relationship; only concepts in this
			// set are listed below.
			HashSet<Object> presentationNodes = new HashSet<Object>();
			for (RelationshipSet spd : taxonomySet.getPresentationRelationships()) {
				if ("http://www.xbrl.org/2003/role/link".equals(spd.getRoleURI())) {
					List<Relationship> links = spd.getRelationships();
					for (Relationship r : links) {
						try {
							// For the default link role, relationships whose arc comes from a
							// document with that base URI prefix are skipped; in every other role
							// all targets are kept.
							if (r.arc().getOwnerDocument().getBaseURI()
									.startsWith("http://filling.mof.gov.cn"))
								continue;
							presentationNodes.add(r.fromTarget());
							presentationNodes.add(r.toTarget());
						} catch (Exception e) {
							// If resolving the arc's document throws, both ends are still added
							// when non-null, so the relationship counts as included.
							if (r.fromTarget() != null)
								presentationNodes.add(r.fromTarget());
							if (r.toTarget() != null)
								presentationNodes.add(r.toTarget());
						}
					}
				} else {
					// getAllTargets adds this network's nodes into the same set.
					spd.getAllTargets(presentationNodes);
				}
			}

			ArrayList<XbrlConcept> concepts = new ArrayList<XbrlConcept>();
			// Only XbrlSchema instances other than the base namespace contribute, and only
			// elements that are XbrlConcept and were seen in a presentation network.
			for (XmlSchema s : taxonomySet.getSchemas()) {
				if (!(s instanceof XbrlSchema))
					continue;
				XbrlSchema common = (XbrlSchema) s;
				if ("http://filling.mof.gov.cn/stat/2012-12-31".equals(common.getTargetNamespace()))
					continue;
				for (XmlSchemaElement e : common.getElements().values()) {
					if (!(e instanceof XbrlConcept))
						continue;
					XbrlConcept d = (XbrlConcept) e;
					if (!presentationNodes.contains(d))
						continue;
					concepts.add(d);
				}
			}
			// Sorted by namespace, then name, so the row order does not depend on schema or map
			// iteration order.
			Collections.sort(concepts, new ConceptComparator());
			// Starts at 0 and increments before each row, so row 0 is left untouched; the extra
			// role rows advance the same counter.
			int index = 0;
			Set<String> roles = new HashSet<String>(); // 各种Label角色。
			for (XbrlConcept d : concepts) {
				index++;
				Row datarow = sheet.createRow(index);

				Cell cell = datarow.createCell(0, Cell.CELL_TYPE_STRING);
				cell.setCellValue(d.getTargetPrefix());

				cell = datarow.createCell(1, Cell.CELL_TYPE_STRING);
				cell.setCellValue(d.getName());

				cell = datarow.createCell(2, Cell.CELL_TYPE_STRING);
				cell.setCellValue(findLabelByLang(d, "zh"));

				cell = datarow.createCell(3, Cell.CELL_TYPE_STRING);
				cell.setCellValue(findLabelByLang(d, "en"));

				cell = datarow.createCell(4, Cell.CELL_TYPE_STRING);
				cell.setCellValue(getLocalName(d.getSubstitutionGroup()));

				cell = datarow.createCell(5, Cell.CELL_TYPE_STRING);
				cell.setCellValue(getDataTypeName(d));

				cell = datarow.createCell(6, Cell.CELL_TYPE_STRING);
				cell.setCellValue(getPeriodCode(d));

				cell = datarow.createCell(7, Cell.CELL_TYPE_STRING);
				cell.setCellValue(getBalanceCode(d));

				// Each extra role row leaves the name columns blank and carries Chinese and
				// English labels in that role, with the role URI in column 8; the set's iteration
				// order fixes their order.
				collectLabelRoles(d, roles);
				if (roles.size() > 0) {
					for (String role : roles) {
						index++;
						datarow = sheet.createRow(index);
						cell = datarow.createCell(2, Cell.CELL_TYPE_STRING);
						cell.setCellValue(findLabelByLangAndRole(d, "zh", role));

						cell = datarow.createCell(3, Cell.CELL_TYPE_STRING);
						cell.setCellValue(findLabelByLangAndRole(d, "en", role));

						cell = datarow.createCell(8, Cell.CELL_TYPE_STRING);
						cell.setCellValue(role);
					}
				}
			}
		}
	}

	/**
	 * Lists every concept of every schema that is not read-only, sorted like the concept list,
	 * with the same extra rows per non-standard label role but the columns shifted one place left
	 * and no prefix column.
	 */
	private void fillExtensionElements() {
		sheet = null;
		for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
			Sheet s = workbook.getSheetAt(i);
			if (s.getSheetName().contains("扩展元素")) {
				sheet = s;
			}
		}

		if (sheet != null) {
			if (labelRelationships == null)
				labelRelationships = taxonomySet.getLabelRelationships();
			ArrayList<XbrlConcept> concepts = new ArrayList<XbrlConcept>();
			for (XmlSchema s : taxonomySet.getSchemas()) {
				if (!(s instanceof XbrlSchema))
					continue;
				XbrlSchema customized = (XbrlSchema) s;
				// Read-only schemas are skipped, so only editable schemas appear here.
				if (customized.isReadOnly())
					continue;
				for (XmlSchemaElement e : customized.getElements().values()) {
					if (!(e instanceof XbrlConcept))
						continue;
					XbrlConcept d = (XbrlConcept) e;
					concepts.add(d);
				}
			}
			Collections.sort(concepts, new ConceptComparator());
			Set<String> roles = new HashSet<String>(); // 各种Label角色。
			int index = 0;
			for (XbrlConcept d : concepts) {
				index++;

				Row datarow = sheet.createRow(index);
				Cell cell = datarow.createCell(0, Cell.CELL_TYPE_STRING);
				cell.setCellValue(d.getName());

				cell = datarow.createCell(1, Cell.CELL_TYPE_STRING);
				cell.setCellValue(findLabelByLang(d, "zh"));

				cell = datarow.createCell(2, Cell.CELL_TYPE_STRING);
				cell.setCellValue(findLabelByLang(d, "en"));

				cell = datarow.createCell(3, Cell.CELL_TYPE_STRING);
				cell.setCellValue(getLocalName(d.getSubstitutionGroup()));

				cell = datarow.createCell(4, Cell.CELL_TYPE_STRING);
				cell.setCellValue(getDataTypeName(d));

				cell = datarow.createCell(5, Cell.CELL_TYPE_STRING);
				cell.setCellValue(getPeriodCode(d));

				cell = datarow.createCell(6, Cell.CELL_TYPE_STRING);
				cell.setCellValue(getBalanceCode(d));

				collectLabelRoles(d, roles);
				if (roles.size() > 0) {
					for (String role : roles) {
						index++;
						datarow = sheet.createRow(index);
						cell = datarow.createCell(1, Cell.CELL_TYPE_STRING);
						cell.setCellValue(findLabelByLangAndRole(d, "zh", role));

						cell = datarow.createCell(2, Cell.CELL_TYPE_STRING);
						cell.setCellValue(findLabelByLangAndRole(d, "en", role));

						cell = datarow.createCell(7, Cell.CELL_TYPE_STRING);
						cell.setCellValue(role);
					}
				}
			}
		}
	}

	/**
	 * 填充计算关系链接库结论。
	 */
	private void fillCalculationSheet() {
		// Cleared so a missing calculation sheet cannot leave the tree writers pointed at the
		// presentation sheet.
		sheet = null;
		for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
			Sheet s = workbook.getSheetAt(i);
			if (s.getSheetName().contains("计算关系")) {
				sheet = s;
			}
		}

		if (sheet != null) {
			if (labelRelationships == null)
				labelRelationships = taxonomySet.getLabelRelationships();
			ArrayList<RelationshipSet> calculations = new ArrayList<RelationshipSet>();
			calculations.addAll(taxonomySet.getCalculationRelationships());
			RelationshipSet[] allCal = new RelationshipSet[calculations.size()];
			allCal = calculations.toArray(allCal);
			Arrays.sort(allCal, new RoleComparator());
			MutableInteger row = new MutableInteger(0);
			int maxIndent = 0;
			CellStyle rootStyle = workbook.createCellStyle();
			if (rootStyle instanceof XSSFCellStyle) {
				XSSFCellStyle xStyle = (XSSFCellStyle) rootStyle;
				xStyle.setFillForegroundColor(new XSSFColor(new Color(255, 255, 6)));
				xStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
			}
			for (RelationshipSet spd : allCal) {
				if (spd.getRoleURI().equals("http://www.xbrl.org/2003/role/link")) {
					boolean taxonomy = false;
					for (Object o : spd.getRootNodes()) {
						XbrlConcept r = (o instanceof XbrlConcept) ? (XbrlConcept) o : null;
						if (r != null
								&& "http://filling.mof.gov.cn/stat/2012-12-31".equals(r.getSchema()
										.getTargetNamespace())) {
							taxonomy = true;
							break;
						}
					}
					if (taxonomy)
						continue;
				}
				if (!spd.containValidRelationships())
					continue;

				// 角色概要信息行
				row.increment();
				String roleURI = spd.getRoleURI();
				String title = getRoleDefinition(roleURI);
				Row datarow = sheet.createRow(row.intValue());
				Cell cell = datarow.createCell(0, Cell.CELL_TYPE_STRING);
				cell.setCellValue(title);
				cell.setCellStyle(rootStyle);

				cell = datarow.createCell(1, Cell.CELL_TYPE_STRING);
				cell.setCellValue("[Network]");
				cell.setCellStyle(rootStyle);

				cell = datarow.createCell(2, Cell.CELL_TYPE_STRING);
				cell.setCellStyle(rootStyle);

				cell = datarow.createCell(3, Cell.CELL_TYPE_STRING);
				cell.setCellStyle(rootStyle);

				cell = datarow.createCell(4, Cell.CELL_TYPE_STRING);
				cell.setCellStyle(rootStyle);

				cell = datarow.createCell(5, Cell.CELL_TYPE_STRING);
				cell.setCellValue(roleURI);
				cell.setCellStyle(rootStyle);

				// Unlike the presentation step, every root concept is written here without a
				// containValidTarget check.
				for (Object o : spd.getRootNodes()) {
					XbrlConcept r = (o instanceof XbrlConcept) ? (XbrlConcept) o : null;
					if (r == null)
						continue;
					writeConceptTree(spd, r, row, maxIndent + 1);
				}
			}
		}
	}

	/**
	 * 写出一个科目分析结论到Excel表。
	 * 
	 * @param root
	 * @param indentLevel
	 * @return true行已写出。
	 */
	private boolean writeConceptTree(RelationshipSet spd, XbrlConcept root,
			MutableInteger index, int indentLevel) {
		// Advances the shared counter before writing, so the root takes the next free row and its
		// descendants follow directly beneath it.
		index.increment();
		Row datarow = sheet.createRow(index.intValue());
		Cell cell = datarow.createCell(0, Cell.CELL_TYPE_STRING);
		cell.setCellValue(getLabel(root));
		// One style is shared by all tree rows with the same indent.
		cell.setCellStyle(getIndentStyle(indentLevel));

		cell = datarow.createCell(1, Cell.CELL_TYPE_STRING);
		cell.setCellValue(getConceptKind(root));

		cell = datarow.createCell(2, Cell.CELL_TYPE_STRING);
		cell.setCellValue(getDataTypeName(root));

		cell = datarow.createCell(3, Cell.CELL_TYPE_STRING);
		cell.setCellValue(getPeriodCode(root));

		cell = datarow.createCell(4, Cell.CELL_TYPE_STRING);
		cell.setCellValue(getBalanceCode(root));

		cell = datarow.createCell(5, Cell.CELL_TYPE_STRING);
		cell.setCellValue(root.getPrefixedName());

		cell = datarow.createCell(6, Cell.CELL_TYPE_STRING);
		cell.setCellValue(getLocalName(root.getSubstitutionGroup()));

		// 输出所有子节点
		List<Relationship> cs = spd.getEffectiveChildren(root);
		// Children are written one level deeper, in getEffectiveChildren order; relationships
		// whose toConcept is null are skipped.
		for (Relationship r : cs) {
			XbrlConcept child = r.toConcept();
			if (child == null)
				continue;
			writeRelationshipRow(spd, r, child, index, indentLevel + 1);
		}
		return true;
	}

	/**
	 * 写出一个科目分析结论到Excel表。
	 * 
	 * @param relationship
	 * @param target
	 * @param indentLevel
	 * @return true行已写出。
	 */
	private boolean writeRelationshipRow(RelationshipSet spd, Relationship relationship,
			XbrlConcept target, MutableInteger index, int indentLevel) {
		// Decides the label form for the whole row: calculation networks show a weighted label,
		// all others show the preferred label.
		boolean calLink = spd.getExtendedName().equals(QNameConstants.calculationLink);
		index.increment();
		Row datarow = sheet.createRow(index.intValue());
		Cell cell = datarow.createCell(0, Cell.CELL_TYPE_STRING);
		// The preferred label role of a presentation arc is passed to findLabel; a
		// non-presentation arc or an empty role falls back to the standard label.
		if (!calLink) {
			PresentationArc parc = (relationship.arc() instanceof PresentationArc) ? (PresentationArc) relationship
					.arc() : null;
			cell.setCellValue(findLabel(target,
					parc == null ? null : parc.getPreferredLabel()));
		} else {
			CalculationArc carc = (relationship.arc() instanceof CalculationArc) ? (CalculationArc) relationship
					.arc() : null;
			// A non-calculation arc gives a null weight, shown as "(?) ".
			cell.setCellValue(formatWeightedLabel(target, carc == null ? null : carc.getWeight()));
		}
		cell.setCellStyle(getIndentStyle(indentLevel));

		cell = datarow.createCell(1, Cell.CELL_TYPE_STRING);
		cell.setCellValue(getConceptKind(target));

		cell = datarow.createCell(2, Cell.CELL_TYPE_STRING);
		cell.setCellValue(getDataTypeName(target));

		cell = datarow.createCell(3, Cell.CELL_TYPE_STRING);
		cell.setCellValue(getPeriodCode(target));

		cell = datarow.createCell(4, Cell.CELL_TYPE_STRING);
		cell.setCellValue(getBalanceCode(target));

		cell = datarow.createCell(5, Cell.CELL_TYPE_STRING);
		cell.setCellValue(target.getPrefixedName());

		cell = datarow.createCell(6, Cell.CELL_TYPE_STRING);
		cell.setCellValue(getLocalName(target.getSubstitutionGroup()));

		// Column 7 gets the preferred label role only in presentation networks and only when it is
		// non-empty; otherwise the cell is not created.
		if (QNameConstants.presentationLink.equals(spd.getExtendedName())) {
			PresentationArc pa = (relationship.arc() instanceof PresentationArc) ? (PresentationArc) relationship
					.arc() : null;
			if (pa != null) {
				String pref = pa.getPreferredLabel();
				if (!StringUtils.isEmpty(pref)) {
					cell = datarow.createCell(7, Cell.CELL_TYPE_STRING);
					cell.setCellValue(pref);
				}
			}
		}
		// 输出所有子节点
		List<Relationship> cs = spd.getEffectiveChildren(target);
		// A row at level L writes its children only while L is at most 20; since roots are at 1,
		// the deepest rows are at level 21, which also bounds a cyclic network.
		for (Relationship r : cs) {
			XbrlConcept child = r.toConcept();
			if (child == null)
				continue;
			if (indentLevel <= 20) // 限制递归深度
				writeRelationshipRow(spd, r, child, index, indentLevel + 1);
		}
		return true;
	}

	/**
	 * Creates one style per indent level on first use and reuses it, so the workbook holds one
	 * indent style per distinct depth instead of one per row.
	 */
	private CellStyle getIndentStyle(int indentLevel) {
		CellStyle style = indentStyles.get(indentLevel);
		if (style == null) {
			style = workbook.createCellStyle();
			style.setIndention((short) indentLevel);
			indentStyles.put(indentLevel, style);
		}
		return style;
	}

	/**
	 * A null or empty QName gives an empty cell rather than failing.
	 */
	private String getLocalName(QName qname) {
		if (qname == null || qname.isEmpty())
			return "";
		return qname.getLocalPart();
	}

	/**
	 * Abstract concepts and concepts with any other balance get an empty string; non-abstract
	 * credit and debit concepts get their one-character codes.
	 */
	private String getBalanceCode(XbrlConcept d) {
		if (!d.isAbstract()) {
			if (d.getBalance() == BalanceType.Credit)
				return "贷";
			else if (d.getBalance() == BalanceType.Debit)
				return "借";
		}
		return "";
	}

	/**
	 * Same rule as the balance code: only non-abstract duration or instant concepts get a code.
	 */
	private String getPeriodCode(XbrlConcept d) {
		if (!d.isAbstract()) {
			if (d.getPeriodType() == PeriodType.Duration)
				return "段";
			else if (d.getPeriodType() == PeriodType.Instant)
				return "点";
		}
		return "";
	}

	/**
	 * Derives a display type name from the schema type's local part; abstract concepts and missing
	 * types give "".
	 */
	private String getDataTypeName(XbrlConcept d) {
		if (d.isAbstract())
			return "";
		QName tn = d.getSchemaTypeName();
		if (tn != null) {
			// Every "ItemType" occurrence is removed and the first letter upper-cased, for example
			// "monetaryItemType" becomes "Monetary"; a result shorter than two characters gives
			// "".
			String name = tn.getLocalPart().replace("ItemType", "");
			if (name.length() >= 2) {
				String b = "" + Character.toUpperCase(name.charAt(0));
				b += name.substring(1);
				return b;
			}
		}
		return "";
	}

	/**
	 * The checks run in priority order and the first match wins, so an abstract concept named
	 * "XMember" is reported as "[Member]", not "[Abstract]".
	 */
	private String getConceptKind(XbrlConcept d) {
		if (d.isHypercube())
			return "[Table]";
		if (d.isDimension())
			return "[Axis]";
		// A concept counts as a member either by its domain item type or by a name ending in
		// "Member".
		if (QNameConstants.nonnumDomainItemType.equals(d.getSchemaTypeName())
				|| d.getName().endsWith("Member"))
			return "[Member]";
		if (d.getName().endsWith("LineItems"))
			return "[Line Items]";
		if (d.isAbstract())
			return "[Abstract]";
		return "[Concept]";
	}

	/**
	 * Returns the role type's definition text when the role URI is registered, otherwise the URI
	 * itself.
	 */
	private String getRoleDefinition(String roleURI) {
		String title = roleURI;
		RoleType role = taxonomySet.getRoleTypes().getSingle(roleURI);
		if (role != null) {
			title = role.getDefinitionText();
		}
		return title;
	}

	/**
	 * Fills the caller's workbook in place and saves nothing; null arguments return without
	 * writing.
	 */
	public static void export(Workbook workbook, TaxonomySet taxonomy) {
		if (workbook == null || taxonomy == null)
			return;
		// Any Throwable is printed and swallowed, so a failure midway leaves the earlier sheets
		// filled and the later ones untouched.
		try {
			TaxonomyTree explorer = new TaxonomyTree();
			explorer.workbook = workbook;
			explorer.taxonomySet = taxonomy;
			explorer.writeAllSheets();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
