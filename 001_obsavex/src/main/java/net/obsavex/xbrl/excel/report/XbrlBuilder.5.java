package net.obsavex.xbrl.excel.report;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.dimension.XdtComponent;
import net.obsavex.xbrl.core.dimension.XdtDRS;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.XlRangeContext;
import net.obsavex.xbrl.excel.template.mapping.ForEach;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.MapDimension;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.MapMeasure;
import net.obsavex.xbrl.excel.template.mapping.MapMultiple;
import net.obsavex.xbrl.excel.template.mapping.MapTuple;
import net.obsavex.xbrl.excel.template.mapping.MapType;
import net.obsavex.xbrl.excel.template.mapping.SheetMapping;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.utils.CellGroup;
import net.obsavex.xbrl.excel.utils.CellValue;
import net.obsavex.xbrl.excel.utils.MeasureCellValue;
import net.obsavex.xbrl.excel.utils.RangeUtils;
import net.obsavex.xbrl.excel.utils.ScaleCellValue;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.text.CosineSimilarAlgorithm;

public class XbrlBuilder extends BaseBuilder implements IBuilder, IXbrlBuilder {

	private XbrlInstance instance2;

	boolean enabled;

	private WorkbookMapping mapping;

	private Map<QName, List<Fact>> factsByName;

	private ExcelReport report;

	String primaryText;

	String secondaryText;

	private ReportSetting reportSetting;

	private boolean ignoreFromSheet;

	private static final Logger log;

	/**
	 * 获取Sheet集合
	 * 
	 * @param mapping
	 *            the workbook mapping
	 * @param book
	 *            the book
	 * @return the sheet mapping item list
	 */
	private List<SheetMapping> collectSheetMappings(WorkbookMapping mapping,
			Workbook book) {
		this.mapping = mapping;

		List<SheetMapping> sheets = new ArrayList<SheetMapping>();
		for (SheetMapping sm : mapping.getSheetMappings()) {

			if (sm.getChildren() == null || sm.getChildren().size() == 0)
				continue;

			// A sheet is skipped only when it is both not included and ignoreFromSheet is set;
			// otherwise excluded sheets are still processed.
			if (!this.isSheetIncluded(sm.getName()) && this.ignoreFromSheet) {
				this.logDebug("build xbrl ignore sheet: " + sm.getName());
				continue;
			}

			Sheet sheet = null;
			try {
				sheet = book.getSheet(sm.getName());

				// When the sheet name no longer matches, the sheet is found through the first
				// mapped item whose named range still resolves, so renamed sheets keep working.
				if (sheet == null) {
					for (IMapInfo item2 : sm.getMapItems())
					{
						try {
							Range ra = getRange(book, item2.getName());
							if (ra != null) {

								sheet = ra.getWorkSheet();
								log
										.info("Sheet名字已修改:" + sm.getName()
												+ " -> " + sheet.getSheetName());

								sm.setActiveSheet(sheet);
								break;
							}
						} catch (Exception e) {
							log.error("映射节点可能已删除，不同步造成！");
							log.error(e.toString());
						}
					}

				}

				// Also clears a stale active sheet when no sheet is found, before the skip below.
				sm.setActiveSheet(sheet);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (sheet == null) {
				if (log.isDebugEnabled())
					log.debug("工作表没有找到：" + sm.getName());
				continue;
			}

			sheets.add(sm);

			ArrayList<IMapInfo> removeList = new ArrayList<IMapInfo>();

			for (IMapInfo item : sm.getMapItems()) {
				if (item == null)
					continue;

				if (item.getMapType() == MapType.Multiple) {
					MapMultiple multiple = item instanceof MapMultiple ? (MapMultiple) item
							: null;
					if (multiple != null) {
						Range r = getRangeSafely(sheet, item, removeList);
						if (r != null)
						{
							// With a concept, the scale comes from the fact built for that cell;
							// without one, the raw cell text is used. Failures here are only
							// logged so one bad scale cell does not stop the rest.
							if (!StringUtils.isEmpty(multiple.getConcept())) {
								try {
									Fact f = this.createFact2(r, multiple, this.mapping, instance2);
									if (f != null) {
										String scale = f.getInnerText().trim();
										ScaleCellValue v = new ScaleCellValue();
										v.setName(multiple.getName());
										v.setScale(scale);
										rootGroup.addValue(v);
									}
								} catch (Throwable e) {
									LogWatch.warn(multiple.getConcept());
									LogWatch.warn("Build scale item: " + e.getMessage());

								}
							} else {
								ScaleCellValue v = new ScaleCellValue();
								v.setName(multiple.getName());
								v.setScale(r.text());
								rootGroup.addValue(v);
							}
						} else {
							logDebug("multiple cell missing.");
						}
					}
				} else if (item.getMapType() == MapType.Measure) {
					MapMeasure measure = item instanceof MapMeasure ? (MapMeasure) item
							: null;
					if (measure != null) {
						Range r = getRangeSafely(sheet, item, removeList);
						if (r != null) {
							if (!StringUtils.isEmpty(measure.getConcept())) {
								// Unlike the scale branch above, errors from building this fact
								// are not caught and end the whole collection.
								Fact f = this.createFact2(r, measure, this.mapping, instance2);
								if (f != null) {
									String scale = f.getInnerText().trim();
									MeasureCellValue v = new MeasureCellValue();
									v.setName(measure.getName());
									v.setValue(measure.getMeasure(scale,this.report.getTemplate()));
									rootGroup.addValue(v);
								}
							} else {
								MeasureCellValue v = new MeasureCellValue();
								v.setName(measure.getName());
								v.setValue(measure.getMeasure(r.text(),this.report.getTemplate()));
								rootGroup.addValue(v);
							}
						} else {
							logError(sheet.getSheetName() + "!"
									+ item.getName() + " measure cell missing.");
						}
					}
				}
			}

			// Failing items are removed only after iterating, as removing inside the loop over
			// getMapItems would break that iteration.
			if (reportSetting != null && reportSetting.isRemoveErrorMapping()) {
				for (IMapInfo item : removeList) {
					sm.getMapItems().remove(item);
				}
			}
		}
		return sheets;
	}

	private static class ValueGroup extends CellGroup {
		ValueGroup(CellGroup template) {
			if (template != null) {
				setConceptName(template.getConceptName());
				setGroupType(template.getGroupType());
				setId(template.getId());
				setName(template.getName());
				setParentId(template.getParentId());
				setAction(template.getAction());
			} else {
				// A group built without a template is the root, identified by the empty id used as
				// the default parent id.
				this.setId("");
			}
		}

		Map<String, CellValue> valuesByName = new HashMap<String, CellValue>();
		Map<String, CellValue> otherValues;

		/**
		 * Only groups of type "tuple" report a tuple name; all others give an empty string, never
		 * null.
		 */
		String getTupleName() {
			if ("tuple".equals(this.getGroupType()))
				return this.getConceptName();

			return "";
		}

		void addValue(CellValue v) {
			this.valuesByName.put(v.getName(), v);
		}

		Fact fact;

		String groupKey;
	}

	private ValueGroup rootGroup = new ValueGroup(null);

	private Map<String, ValueGroup> groupsById = new HashMap<String, ValueGroup>();

	private CellValue findCellValue(ValueGroup group, String name) {
		CellValue val = group.valuesByName.get(name);
		if (val != null)
			return val;
		
		if(group.otherValues != null)
		{
			val = group.otherValues.get(name);
			if (val != null)
				return val;
		}
		
		String parentId = group.getParentId();
		if (parentId == null)
			parentId = "";
		
		// Climbs to the parent group until a group names itself as parent; the root has id "" and
		// a null parent treated as "", which ends the walk there.
		if (!parentId.equals( group.getId())) {
			ValueGroup g = groupsById.get(parentId);
			if (g != null)
				return this.findCellValue(g, name);
		}
		return null;
	}

	private CellValue lookupCellValue(String parentId, String name) {
		if (parentId == null)
			parentId = "";
		ValueGroup group = groupsById.get(parentId);
		CellValue val = null;
		if (group != null) {
			val = findCellValue(group, name);
			if (val != null)
				return val;
		}

		// Falls back to facts already in the instance only when the group exists and the name maps
		// to an item; a fact counts only if its parent element is the group's element, or the
		// instance itself for the root.
		IMapInfo tmplItem = this.mapping.tryGetMapping(name);
		if (group != null && tmplItem != null && tmplItem instanceof MapItemType) {
			MapItemType itemType = (MapItemType) tmplItem;
			XbrlConcept targetConcept = instance2.getOwnerDTS().getConcept(
					itemType.getConcept());
			if (targetConcept != null) {
				List<Fact> list = this.factsByName.get(targetConcept
						.getQName());
				if (list != null && list.size() > 0) {
					XdmElement parentE = StringUtils.isEmpty(parentId) ? this.instance2
							: (XdmElement) this.instance2.getOwnerDocument()
									.getElementById(parentId);
					if (parentE != null) {
						for (Fact f : list) {
							if (f.getParent() == parentE) {
								ScaleCellValue scaleCellValue = new ScaleCellValue();
								scaleCellValue.setName(name);
								scaleCellValue.setValue(f.getInnerText());
								// The fact text serves as both value and scale, so either accessor
								// gives the same result.
								scaleCellValue.setScale(f.getInnerText());
								scaleCellValue.setGroupId(parentId);
								// Caches the fact found in otherValues so the next lookup of the
								// same name in this group is answered by findCellValue without
								// scanning the facts again.
								if (group.otherValues == null) {
									group.otherValues = new HashMap<String, CellValue>();
								}
								group.otherValues.put(name, scaleCellValue);
								return scaleCellValue;
							}
						}
					}
				}
			}
		}

		return null;

	}

	private Range getRangeSafely(Sheet sheet, IMapInfo item,
			ArrayList<IMapInfo> removeList) {
		String name = item.getName();

		Range r = null;

		try {
			r = getRange(sheet, name);
		} catch (Exception e) {
			log.error(e.toString());
			// The list passed in collects failures for the caller; a list created here is local
			// and lost.
			if (removeList == null)
				removeList = new ArrayList<IMapInfo>();
			removeList.add(item);
		}

		return r;
	}

	private Map<XbrlConcept, String[]> conceptParts;

	private String[] getLabelTexts(TaxonomySet taxonomySet,
			XbrlConcept concept2) {
		// Label texts are cached per concept for the lifetime of this builder, trimmed with a
		// trailing "[member]" removed in any case, so dimension member labels compare by their
		// plain names.
		if (this.conceptParts == null) {
			this.conceptParts = new HashMap<XbrlConcept, String[]>();
		}
		String[] ret = this.conceptParts.get(concept2);
		if (ret == null) {

			List<Label> linkLabels = concept2.getLabels(taxonomySet);
			List<String> labels = new ArrayList<String>();
			for (Label label : linkLabels) {
				String t = label.getInnerText().trim();
				t = StringUtils.removeEndIgnoreCase(t, "[member]");
				t = t.trim();
				labels.add(t);
			}

			ret = labels.toArray(new String[labels.size()]);
			this.conceptParts.put(concept2, ret);
		}

		return ret;
	}

	private Set<XbrlConcept> conceptSet;

	private XbrlConcept findMatchingConcept(TaxonomySet taxonomySet,
			XbrlConcept c, String name, String role) {
		// conceptSet is shared with searchChildConcept and cleared per call, so a concept already
		// scored in this search is not rescored, but each new dimension lookup starts fresh.
		if (this.conceptSet == null)
			this.conceptSet = new HashSet<XbrlConcept>();
		else
			this.conceptSet.clear();
		XbrlConcept result = null;

		for (final XdtDRS drs : taxonomySet.getAllDRS().values()) {
			XdtComponent component = drs.tryGetComponent(c);
			if (component != null) {
				for (XdtComponent child : component.getChildren()) {
					XbrlConcept concept2 = child.getConcept();
					if (!this.conceptSet.contains(concept2)) {
						this.conceptSet.add(concept2);
						String[] labels = this.getLabelTexts(taxonomySet,
								concept2);
						if (labels != null) {
							for (String le : labels) {
								double d = CosineSimilarAlgorithm
										.getSimilarity(le, name);
								// Only a cosine similarity above 0.9 counts as a match; the first
								// such label wins, so DRS iteration order decides between
								// near-equal members.
								if (d > 0.9) {
									return concept2;
								}
							}
						}
					}

					if (child.getChildSize() != 0) {
						result = this.searchChildConcept(taxonomySet, child,
								name, 0);
						if (result != null)
							return result;
					}
				}
			}
		}

		return null;
	}

	private XbrlConcept searchChildConcept(TaxonomySet taxonomySet,
			XdtComponent parent, String name, int level) {
		for (XdtComponent child : parent.getChildren()) {
			XbrlConcept concept2 = child.getConcept();
			if (!this.conceptSet.contains(concept2)) {
				this.conceptSet.add(concept2);
				String[] labels = this.getLabelTexts(taxonomySet, concept2);
				if (labels != null) {
					for (String le : labels) {
						double d = CosineSimilarAlgorithm.getSimilarity(le,
								name);
						if (d > 0.9) {
							return concept2;
						}
					}
				}
			}

			// Recursion stops after depth 10 below the first child level, bounding the walk on
			// deep or cyclic member trees; conceptSet also keeps each concept's labels from being
			// compared twice.
			if (child.getChildSize() != 0 && level < 10) {
				XbrlConcept result = this.searchChildConcept(taxonomySet, child,
						name, level + 1);
				if (result != null)
					return result;
			}
		}

		return null;
	}

	private int currentSheetIndex;

	private StringBuilder messageBuffer = new StringBuilder();

	/*
	 * Looks up the range by name, suffixed with the current sheet index when it is not 0.
	 */
	@Override
	public Range getRange(Sheet sheet, String name) {
		// Index 0 uses the plain name; any other index looks up "name_index", e.g. "Total_2" for
		// sheet index 2. The shared buffer makes this method non-reentrant.
		if (this.currentSheetIndex == 0) {
			return super.getRange(sheet, name);
		}

		this.messageBuffer.setLength(0);
		this.messageBuffer.append(name).append("_").append(currentSheetIndex);

		return super.getRange(sheet, this.messageBuffer.toString());
	}

	private void applyDimension(IMapInfo itemInfo, ContextBuilder context,
			Sheet sheet) {
		MapDimension dimention = (MapDimension) itemInfo;
		// The old value is cleared first, so a missing cell or no matching member leaves the
		// dimension unset instead of keeping a stale value.
		context.removeDimensionValue(dimention);

		Range range = null;
		try {
			range = getRange(sheet, itemInfo.getName());
		} catch (Exception e) {
			log.error(e.toString());
			return;
		}
		if (null == range) {
			return;
		}

		// A leading "机构：" prefix is dropped before matching, so only the text after it is compared
		// with member labels.
		String textExtent = range.text().trim();
		if (textExtent.startsWith("机构：")) {
			textExtent = textExtent.substring(3);
		}

		TaxonomySet taxonomySet = this.instance2.getOwnerDTS();
		XbrlConcept c = taxonomySet.getConcept(dimention.getConcept());
		if (c != null) {
			XbrlConcept ch = this.findMatchingConcept(taxonomySet, c,
					textExtent, dimention.getPresentationRole());
			if (ch != null)
				context.setDimensionValue(dimention, ch.getPrefixedName());
		}
	}
	
	class RangeLocator {
		/**
		 * Returns null for an absent row or cell, not an empty range.
		 */
		private Range cellAt(int row, int col) {
			Row xlRow = this.sheet.getRow(row);
			if (xlRow != null) {
				Cell xlCell = xlRow.getCell(col);
				if (xlCell != null) {
					return RangeUtils.create(xlCell);
				}
			}
			return null;
		}

		/**
		 * True unless the range is several rows tall and only one column wide.
		 */
		private boolean isGridLayout() {
			if (rowSpan > 1)// 多行
			{
				if (colSpan > 1)// 多列
					return true;
				
				return false;
			}
			return true;
		}

		Range getOffsetRange(int i, int j) {
			int row = this.xlRange.getRowIndex() + i;
			int col = this.xlRange.getColIndex() + j;
			// A range one row tall or one column wide repeats horizontally, shifting the column by
			// step*colSpan; a multi-row, multi-column block repeats vertically, shifting the row
			// by step*rowSpan. For example, rowSpan 3, colSpan 2 and step 4 move the row down by
			// 12.
			if (!this.isGridLayout())// 横向
				col += (this.step * colSpan);
			else// 纵向
				row += (this.step * rowSpan);

			return this.cellAt(row, col);
		}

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
	}

}
