package net.obsavex.xbrl.excel.report;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlElement;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.excel.ExcelProcessContext;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.XlRangeContext;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.ForEach;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.MapAxisTuple;
import net.obsavex.xbrl.excel.template.mapping.MapDimension;
import net.obsavex.xbrl.excel.template.mapping.MapItem;
import net.obsavex.xbrl.excel.template.mapping.MapTuple;
import net.obsavex.xbrl.excel.template.mapping.MapType;
import net.obsavex.xbrl.excel.template.mapping.NamespaceDeclare;
import net.obsavex.xbrl.excel.template.mapping.SheetMapping;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.utils.CellGroup;
import net.obsavex.xbrl.excel.utils.RangeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import system.lang.ChinesePinYin;
import system.qizx.api.QName;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaElement;

public class XbrlBuilder extends BaseBuilder implements IBuilder, IXbrlBuilder {

	private XbrlInstance instance;
	private XbrlInstance instance2;
	boolean active;
	HashSet<QName> qnames = new HashSet<QName>();
	
	/** 是否拥有控制指标 */
	private boolean saveControlInfo;
	private WorkbookMapping mapping;
	private ExcelReport report;
	String title;
	String caption;
	String code;
	String note;
	Collection<String> names;
	
	private ReportSetting reportSetting;
	private boolean built = false;
	private ValueGroup rootGroup = new ValueGroup(null);
	private Map<String, ValueGroup> groupsById = new HashMap<String, ValueGroup>();
	private WorkbookFile workbookFile;
	private boolean optionValue;
	XmtTemplate template;
	private int currentSheetIndex;
	private boolean singleSheet;
	int factCount;
	
	void buildXbrl(WorkbookFile workbookFile, boolean forceControlInfo, ExcelProcessContext xpc) {
		this.workbookFile = workbookFile;
		this.optionValue = this.reportSetting.isOptionValue();
		this.saveControlInfo = this.reportSetting.isSaveControlInfo();

        this.template = workbookFile.getTemplate();
		if (this.template == null) this.template = this.report.getTemplate();

        if (this.mapping == null) this.mapping = workbookFile.getMapping();

        // Regular templates are marked built before any facts are read, so the flag reflects the
        // mapping kind rather than completed work.
        if (this.mapping != null && this.mapping.isRegularTemplate()) this.built = true;

		logDebug("build xbrl for excel: " + workbookFile.getFileName());
		if (forceControlInfo)
			this.saveControlInfo = true;
		if (workbookFile.getWorkbook() == null) {
			logError("build xbrl without workbook.");
			traceError("缺Excel数据文件，无法导入.");
			return;
		}
		Workbook wk = workbookFile.getWorkbook();
		WorkbookMapping mapping = workbookFile.getMapping();
		if (mapping == null) {
			log.error("build xbrl without mapping.");
			traceError("缺Excel映射信息，无法导入.");
			return;
		}

		int sheetCount = 0;
		for (int i = 0, size = wk.getNumberOfSheets(); i < size; i++) {
			if (wk.isSheetHidden(i) == false && wk.isSheetVeryHidden(i) == false)
				sheetCount++;
		}
		
		// Only one visible sheet counts as single-sheet; hidden and very hidden sheets are ignored
		// by the count above.
		this.singleSheet = sheetCount > 1? false : true;
		
		// Several visible sheets still count as single-sheet when the mapping defines at most one
		// sheet mapping. This reads this.mapping, which is null when neither the field nor the
		// workbook supplied one.
		if (this.singleSheet == false) this.singleSheet = this.mapping.getSheetMappings().size() > 1? false : true;

		if (forceControlInfo) {
			instance2.setAttribute("xmlns:gbc", "http://www.obsavex.net");
		}

        // 确保使用的命名空间前缀 与 模板中使用的前缀一致.
        for(NamespaceDeclare nd : mapping.getNamespaceDeclares()) {
            if (nd.IsEmpty()) continue;
            // An empty prefix sets the default namespace and skips the comparison below.
            if (StringUtils.isEmpty(nd.Prefix)) {
                instance2.setAttribute("xmlns", nd.NamespaceURI);
                continue;
            }

            String ns = instance2.getNamespaceOfPrefix(nd.Prefix);
            if (StringUtils.isEmpty(ns)) {
                // A prefix unknown to the instance is looked up in its taxonomy set and declared
                // on the instance when found there.
                ns = instance2.getOwnerDTS().getNamespaceOfPrefix(nd.Prefix);
                if (!StringUtils.isEmpty(ns))
                    instance2.setAttribute("xmlns:" + nd.Prefix, ns);
            }

            if (!StringUtils.isEmpty(ns)) {
                String ref = null;

                if (ns.startsWith("http://")) {
                    // Searching from index 8 skips the "//" after the scheme, so p is the slash
                    // that ends the host.
                    int p = ns.indexOf("/", 8);
                    if (p != -1) ref = ns.substring(0, p + 1);
                }

                if (!ns.equals(nd.NamespaceURI) && StringUtils.getCommonPrefix(new String[]{nd.NamespaceURI, ns}).length() <= (ref == null ? 1 : ref.length())) {
                    this.traceDebug("change mapping ns "+ nd.NamespaceURI +" -> " + ns);
                    nd.NamespaceURI = ns;
                }
            } else {
                // With no namespace from either source, the template's own URI is declared under
                // its prefix.
                String qname = "xmlns:" + nd.Prefix;
                instance2.setAttribute(qname, nd.NamespaceURI);
            }
        }

		buildContexts(mapping);
		
		initUnits();

		this.report.getReportSetting().setXbrlInstance(this.instance);
		
		// The empty id maps to the root group; ValueGroup(null) gives the root the id "".
		this.groupsById.put("", this.rootGroup);

		ContextBuilder cb = getContextBuilder(mapping);
		TaxonomySet ts = instance2.getOwnerDTS();

		int fact_count = 0, tuple_count = 0, item_count = 0;
		StringBuilder import_message = new StringBuilder();
		
		List<SheetMapping> sheets = this.collectSheetMappings(mapping, wk);
		for(SheetMapping sm : sheets) {
			// Reset per sheet mapping; linked sheets below overwrite it with their position in the
			// list.
			this.currentSheetIndex = 0;
			Sheet sheet = sm.getActiveSheet();
			if (sheet == null) continue;
			
			List<Sheet> sheetList = new ArrayList<Sheet>();
			sheetList.add(sheet);
			// Linked sheets are only collected when the sheet mapping names a tuple concept,
			// because their facts go under one parent fact.
			if (!StringUtils.isEmpty(sm.getConcept()))
				this.addLinkedSheets(wk, sm, sheetList);
			
			int size = sheetList.size();
			
			for (int s = 0; s < size; s++) {
				this.currentSheetIndex = s;
				
				// dimension handled first.
				for (IMapInfo item : sm.getMapItems()) {
					if (item.getMapType() != MapType.Dimension) continue;
					if (item instanceof MapDimension == false) continue;
					this.applyDimension(item, cb, sheet);
				}
				
				XbrlElement parent = instance2;
				if (!StringUtils.isEmpty(sm.getConcept())) {
					XbrlConcept c = ts.getConcept(sm.getConcept());
					if (c == null) {
						log.error("Sheet.concept is not found: " + sm.getConcept());
						// Skips this linked sheet only; the remaining sheets of the mapping are
						// still processed.
						continue;
					}
					Fact pi = instance2.createFact(c.getQName());
					instance2.appendChild(pi);
					parent = pi;
				}

				List<IMapInfo> err_mappings = null;
				// Shared by every tuple and axis tuple on this sheet so duplicate tuple keys are
				// detected across mappings.
				HashMap tupleKeyMaps = new HashMap();

				for (IMapInfo mi : sm.getMapItems()) {
					String name = mi.getName();
					Range range = null;
					try {
						range = this.getRange(sheet, name);
					} catch (Exception ex) {
						log.error(ex.toString());
						if (err_mappings == null)
							err_mappings = new ArrayList<IMapInfo>();
						err_mappings.add(mi);
					}
					if (range != null) {
						switch (mi.getMapType()) {
						
						case Item:
							MapItem item = mi instanceof MapItem ? (MapItem) mi : null;
							if (item != null)
								createFact2(range, item, mapping, parent);
							break;
						case Tuple:
							MapTuple tuple = mi instanceof MapTuple ? (MapTuple) mi : null;
							if (tuple != null) {
								try {
									TupleContext tc = new TupleContext();
		                            tc.setTupleKeyMaps(tupleKeyMaps);
									mapTupleRows(range.getRowIndex(), range.getWorkSheet(), tuple, mapping, parent, 0, tc);
								} catch (Throwable ex) {
									ex.printStackTrace();
								}
							}
							break;
						case ForEach:
							ForEach fe = mi instanceof ForEach ? (ForEach) mi : null;
							if (fe != null) {
								try {
									expandForEach(range, fe, mapping);
								} catch (Throwable ex) {
									ex.printStackTrace();
								}
							}
							break;
	                        case AxisTuple:
	                            MapAxisTuple at = mi instanceof MapAxisTuple ? (MapAxisTuple) mi : null;
	                            if (at != null) {
	                                try {
	                                    mapAxisTuple(range.getRowIndex(), range.getWorkSheet(), at, mapping, parent, 0, tupleKeyMaps);
	                                } catch (Throwable ex) {
	                                    ex.printStackTrace();
	                                }
	                            }
						// AxisTuple falls through to default, which only breaks.
						default:
							break;
						}
					}
					// Runs after every map item, not once per sheet, so the parent tuple is
					// reworked repeatedly.
					if (parent instanceof Fact)
					   XbrlHelper.optimizeTuple((Fact) parent);
					
					// Removal happens inside the loop over the same map items; removing from that
					// collection during iteration may raise a ConcurrentModificationException.
					if (this.reportSetting != null && this.reportSetting.isRemoveErrorMapping() && err_mappings != null) {
						for (IMapInfo mp : err_mappings)
							sm.getMapItems().remove(mp);
					}
				}
			} // end for every-sheet.
			this.factCount += this.workbookFile.totalCount();
			tuple_count += this.workbookFile.ignoredCount;
			item_count += this.workbookFile.mappedCount + this.workbookFile.errorCount;
			
			StringBuilder sb = new StringBuilder();
			// Sheet name is prefixed only when more than one sheet mapping is processed; sb is new
			// each pass, so the line-break check never adds anything.
			if (sheets.size() > 1) {
				if (sb.length() > 0) sb.append("\r\n");
				sb.append(sheet.getSheetName()).append(" ");
			}
			// The workbook counters are reported under the labels added, updated and deleted,
			// using mappedCount, errorCount and warningCount respectively.
			sb.append("导入新增：").append(this.workbookFile.mappedCount);
			if (this.workbookFile.errorCount > 0) sb.append("，更新：").append(this.workbookFile.errorCount);
			if (this.workbookFile.warningCount > 0) sb.append("，删除：").append(this.workbookFile.warningCount);
			if (this.workbookFile.errorCount > 0 || this.workbookFile.warningCount > 0) sb.append("，计").append(this.workbookFile.totalCount()).append("个数据项;");
			else sb.append("个数据项;");
			
			String msg = sb.toString();
			import_message.append(msg);
			// Counters are reset only when traced, so without a log trace they keep accumulating
			// and later sheets include earlier totals.
			if (this.workbookFile.totalCount() > 0  && this.reportSetting.getLogTrace() != null) {
				this.traceMessage(msg);
				this.workbookFile.resetCounts();
			}
		} // end for every-sheet
		
		this.reportSetting.setInt32("fact_count", this.factCount);
		this.reportSetting.setInt32("tuple_count", tuple_count);
		this.reportSetting.setInt32("item_count", item_count);
		this.reportSetting.setString("import_message", import_message.toString());
	}
	
	/*
	 * 当前表在A,B,C 多个不连续的区域, 分别映射部分Fact数据。
	 */
	private void addLinkedSheets(Workbook wk, SheetMapping sm, List<Sheet> sheetList) {
		
		// Links are found by the name suffix _1, _2, ...; each round adds at most one new sheet
		// and the search stops at the first round that adds none.
		int n = 0;
		boolean linkedNext = false;
		do {
			n++;
			linkedNext = false;
			
			for (IMapInfo mp : sm.getMapItems()) {
				Name name = this.getName(mp.getName() + "_" + n);
				if (name == null) continue;
				// The sheet comes from the defined name's sheet index, not from the sheet mapping.
				Sheet sheet = wk.getSheetAt(name.getSheetIndex());
				if (sheet == null) continue;
				if (!sheetList.contains(sheet)) {
					sheetList.add(sheet);
					
					linkedNext = true;
					break;
				}
			}// end for;
		} while(linkedNext);
	}

	private void traceDebug(String message) {
		if (message != null && this.reportSetting != null && this.reportSetting.getLogTrace() != null)
			this.reportSetting.getLogTrace().debug(message.toString());
	}

	static void logDebug(Object object) {
		if (object != null)
			log.debug(object.toString());
	}
	
	void traceError(String message)
	{
		if (message != null && this.reportSetting != null && this.reportSetting.getLogTrace() != null)
			this.reportSetting.getLogTrace().error(message.toString());
	}
	
	void traceMessage(String message)
	{
		if (message != null && this.reportSetting != null && this.reportSetting.getLogTrace() != null)
			this.reportSetting.getLogTrace().message(message.toString());
	}

	void logError(Object m) {
		if (m != null)
			log.error(m.toString());
	}

	private static final Logger log;

	private XbrlConcept findLabelConcept(String label) {
		TaxonomySet ts = this.instance2.getOwnerDTS();
		Collection<RelationshipSet> rs = (Collection<RelationshipSet>) (Collection) ts.getLabelRelationships();
		XbrlConcept result = null;
		String title2 = null;
		for (RelationshipSet s : rs) {
			for (Object o : s.getToTargets()) {
				if (!(o instanceof Label))
					continue;
				Label lab = (Label) o;
				// Only labels whose language starts with "zh" are considered.
				if (!lab.getLang().startsWith("zh"))
					continue;
				// A label matches when it equals the text or the text followed by " [member]"; the
				// concept is taken from the first optional relationship parent that has a source
				// concept.
				if (lab.getInnerText().startsWith(label)) {
					String s2 = lab.getInnerText();
					if (title2 == null)
						title2 = label + " [member]";
					if (s2.equals(label) || s2.equals(title2)) {
						Collection<Relationship> parents = s.getParents(lab);
						for (Relationship r : parents) {
							if (!r.isOptional())
								continue;
							if (r.fromConcept() != null)
								return r.fromConcept();
						}
					}
				}
			}
		}
		return result;
	}

	private XbrlConcept getOrCreateDimensionMember(MapDimension md, String ns, String label) {
		if (StringUtils.isEmpty(ns))
			return null;
		// The member element name is the pinyin of the label plus "Member", so labels with the
		// same pinyin share one concept.
		String pinyin = ChinesePinYin.getPinyin(label, true);
		String name = pinyin + "Member";
		String label2 = label + " [member]";

		XmlSchema[] list = this.instance2.getOwnerDTS().getSchemas(ns);
		// Without a schema for the namespace no member is created and null is returned.
		if (list == null || list.length == 0)
			return null;

		// Only the first schema for the namespace receives new members.
		XbrlSchema schema = (XbrlSchema) list[0];
		XbrlConcept result = null;
		XmlSchemaElement ele = schema.getElementByName(name);
		if (ele == null) {
			ele = findLabelConcept(label);
		}
		if (ele == null) {
			String prefix = schema.getPrefixOfNamespace(ns);
			// A new member is abstract, nillable, duration and of domain item type, gets Chinese
			// and English labels with " [member]", and marks the schema modified.
			result = new XbrlConcept(schema, true);
			result.setName(name);

			result.setId(prefix + "_" + name);
			result.setNillable(true);
			result.setAbstract(true);
			result.setSubstitutionGroup(QNameConstants.Item);
			result.setSchemaTypeName(QNameConstants.nonnumDomainItemType);
			result.setPeriodType(PeriodType.Duration);
			result.getSchema().setModified(true);
			importSchemaForName(instance.getOwnerDTS(), schema, QNameConstants.nonnumDomainItemType);

			setConceptLabel(result, instance.getOwnerDTS(), label2, "zh");
			String en = ChinesePinYin.getPinyinWord(label, false);
			String label_en = StringUtils.capitalize(en) + " [member]";
			setConceptLabel(result, instance.getOwnerDTS(), label_en, "en");
		} else {
			result = (XbrlConcept) ele;
		}

		final TaxonomySet ts = instance.getOwnerDTS();
		XbrlConcept hc = ts.getConcept(md.getConcept());
		if (hc != null) {
			String role = md.presentationRole;
			RelationshipSet rs = ts.getPresentationRelationships(role);
			// When the configured presentation role does not exist, the member is attached in
			// every presentation role that already contains the dimension concept.
			if (rs == null) { // 不存在的角色?
				// 查找实际存在的角色
				Collection<RelationshipSet> rsall = (Collection<RelationshipSet>) (Collection) ts.getPresentationRelationships();
				for (RelationshipSet rs2 : rsall) {
					if (rs2.contains(hc)) {
						String role2 = rs2.getRoleURI();
						addPresentationArc(hc, result, ts, rs2);
						Collection<RelationshipSet> dimRs = ts.getDefinitionRelationships();
						for (RelationshipSet rsd : dimRs) {
							// A definition role is matched by prefix of the presentation role URI;
							// only the first matching set containing the dimension gets the arc.
							if (!rsd.getRoleURI().startsWith(role2))
								continue;
							if (!rsd.contains(hc))
								continue;
							addDimensionArc(hc, result, ts, rsd);
							break;
						}
					}
				} // loop for all roles.
			} // no define role.
			else {
				addPresentationArc(hc, result, ts, rs);
				Collection<RelationshipSet> dimRs = ts.getDefinitionRelationships();
				for (RelationshipSet rsd : dimRs) {
					if (!rsd.getRoleURI().startsWith(role))
						continue;
					if (!rsd.contains(hc))
						continue;
					addDimensionArc(hc, result, ts, rsd);
					break;
				}
			} // ensure relation to dimension.
		} // end if check relation.
		return result;
	}

	/**
	 * Locates the cells of one repetition of a repeated block; repeatIndex selects the copy,
	 * offset by whole block heights or widths.
	 */
	class RepeatCursor {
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
		int repeatIndex;

		/**
		 * Returns null for a missing row or cell rather than creating it.
		 */
		private Range getCellRange(int rowIndex, int colIndex) {
			Row row = sheet.getRow(rowIndex);
			if (row != null) {
				Cell cell = row.getCell(colIndex);
				if (cell != null)
					return RangeUtils.create(cell);
			}
			return null;
		}

		// repeats downwards unless the block is several rows high and only one column wide
		private boolean isRowRepeat() {
			if (rowCount > 1) {
				if (colCount > 1)
					return true;
				return false;
			}
			return true;
		}

		/**
		 * Offsets are relative to the block's top-left cell; e.g. a 2x3 block at row 5 with
		 * repeatIndex 2 and rowOffset 1 reads row 5 + 1 + 2*2 = 10.
		 */
		Range getOffsetRange(int rowOffset, int colOffset) {
			int rowIndex = xlRange.getRowIndex() + rowOffset;
			int colIndex = xlRange.getColIndex() + colOffset;
			if (!isRowRepeat()) {
				colIndex += repeatIndex * colCount;
			} else {
				rowIndex += repeatIndex * rowCount;
			}
			return getCellRange(rowIndex, colIndex);
		}
	}

	static class FactRecord {
		String key;
		String label;
		String text;
		XbrlConcept concept;
		Fact fact;
		Fact targetFact;
		boolean changed;
	}

	/**
	 * The root group has the id "" and no source; other groups copy their identity fields from the
	 * given cell group.
	 */
	private static class ValueGroup extends CellGroup {
		Map<String, net.obsavex.xbrl.excel.utils.CellValue> valuesByName = new HashMap<String, net.obsavex.xbrl.excel.utils.CellValue>();
		Map<String, net.obsavex.xbrl.excel.utils.CellValue> otherValues;
		Fact fact;
		String groupKey;

		ValueGroup(CellGroup source) {
			if (source != null) {
				this.setConceptName(source.getConceptName());
				this.setGroupType(source.getGroupType());
				this.setId(source.getId());
				this.setName(source.getName());
				this.setParentId(source.getParentId());
				this.setAction(source.getAction());
			} else {
				this.setId("");
			}
		}

		/**
		 * Only groups of type "tuple" have a tuple name; all others return "".
		 */
		String getTupleName() {
			if ("tuple".equals(this.getGroupType()))
				return this.getConceptName();
			return "";
		}

		void addValue(net.obsavex.xbrl.excel.utils.CellValue value) {
			// Values are keyed by name, so a later value with the same name replaces the earlier
			// one.
			this.valuesByName.put(value.getName(), value);
		}
	}

}
