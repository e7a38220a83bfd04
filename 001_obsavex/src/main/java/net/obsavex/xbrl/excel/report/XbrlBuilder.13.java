package net.obsavex.xbrl.excel.report;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.excel.ExcelProcessContext;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.RangeControl;
import net.obsavex.xbrl.excel.ReportConstants;
import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.XlRangeContext;
import net.obsavex.xbrl.excel.template.mapping.ForEach;
import net.obsavex.xbrl.excel.template.mapping.KeyActionType;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.MapTuple;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.utils.CellGroup;
import net.obsavex.xbrl.excel.utils.CellValue;
import net.obsavex.xbrl.excel.utils.ItemComparator;
import net.obsavex.xbrl.excel.utils.MergedRange;
import net.obsavex.xbrl.excel.utils.RangeUtils;
import net.obsavex.xbrl.excel.utils.StringHelper;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.slf4j.Logger;
import system.lang.CLRString;
import system.lang.Int32;
import system.qizx.api.QName;
import system.qizx.xdm.XdmComment;

public class XbrlBuilder extends BaseBuilder implements IBuilder, IXbrlBuilder {
	boolean dirty2;

	ExcelProcessContext processContext;

	protected Map<Fact, DuplicateItem> _duplicateItems = new HashMap<Fact, DuplicateItem>();

	HashSet<QName> conceptNames = new HashSet<QName>();

	private Map<QName, List<Fact>> factsByName;

	String currentText;

	private static final Logger log;

	Map<Fact, FactLocation> factLocations = new HashMap<Fact, FactLocation>();

	int idCounter;

	private boolean inProcess;

	StringBuilder buffer = new StringBuilder();

	private ItemComparator itemComparator = new ItemComparator(buffer);

	/**
	 * Trims whitespace at both ends using the shared buffer, so this method is not reentrant or
	 * thread-safe. It returns the original instance when nothing was removed, and returns "" for
	 * null.
	 */
	public String trim(String source) {
		if (source == null)
			return "";
		buffer.setLength(0);
		buffer.append(source);

		for (int i = buffer.length() - 1; i > -1; i--) {
			if (CLRString.isWhitespace(buffer.charAt(i)))
				buffer.delete(i, i + 1);
			else
				break;
		}

		while (buffer.length() > 0) {
			if (CLRString.isWhitespace(buffer.charAt(0)))
				buffer.delete(0, 1);
			else
				break;
		}

		if (buffer.length() == source.length())
			return source;
		return buffer.toString();
	}

	/**
	 * Unlike trim, this removes whitespace anywhere in the string. For example, "1 234 " becomes
	 * "1234".
	 */
	public String trimNumber(String source) {
		if (source == null)
			return "";
		buffer.setLength(0);
		buffer.append(source);

		for (int i = buffer.length() - 1; i > -1; i--) {
			if (CLRString.isWhitespace(buffer.charAt(i)))
				buffer.delete(i, i + 1);
		}

		if (buffer.length() == source.length())
			return source;
		return buffer.toString();
	}

	private Fact processFact(Fact fact, MapItemType map, XbrlConcept concept, Range range, String lcid) {
		// 错误内容，用注释标记
		if (!StringUtils.isEmpty(lcid) && fact.getParent() != null) {
			if (!matchesValue(fact, lcid, concept, map)) {
				String comment = CLRString.trim(lcid);
				if (!StringUtils.isEmpty(comment) && !comment.endsWith("-") && !comment.contains("--")) {
					String id = fact.getId();
					if (StringUtils.isEmpty(id)) {
						fact.setId(id = "f" + String.valueOf(++idCounter));
					}
					XdmComment c = fact.getOwnerDocument().createComment("ST=" + id + " " + comment);
					fact.getParent().insertAfter(c, fact);
				}
			}
		}

		boolean in_p = inProcess;
		inProcess = false;
		int p = 0;
		if (map != null) {
			// A missing or unparsable MaxLength parses to 0, which disables the length check. The
			// text is trimmed in place before its length is measured.
			int maxLength = Int32.parse(map.getKeyCode(KeyActionType.MaxLength), 0);
			if (maxLength > 0) {
				String text = fact.getInnerText();
				String trimText = CLRString.trim(text);
				if (!StringUtils.equals(trimText, text)) {
					fact.setInnerText(trimText);
					text = trimText;
				}
				if (text.length() > maxLength) {
					String caption = null;
					if (concept != null)
						caption = XbrlHelper.getStandardLabel(_dts, concept, "zh-CN");
					if (StringUtils.isEmpty(caption))
						caption = StringUtils.isEmpty(map.getLabel()) ? fact.getPrefixedName() : map.getLabel();
					text = formatToken(text);
					// The error message shows at most the first 24 characters of the formatted
					// text.
					String prex = text.substring(0, Math.min(24, text.length()));
					sendMessage(new XbrlMessage("XBRL", caption + "不能超过" + maxLength + "个字:" + prex + "...",
							MsgLevel.Error, fact), false);
				}
			}

			p = map.getContentPriority();
			if (p != 0)
				fact.setAttribute(ReportConstants.obsavexPriority, Integer.toString(p));
		}
		// A nil numeric fact must not carry a decimals attribute, so it is removed.
		if (concept != null && concept.isSimpleNumeric() && fact.isNil()) {
			fact.removeAttributeNode(QNameConstants.decimals);
		}
		// Only facts whose concept belongs to the target schema of the extension builder get a
		// FactLocation. Note that `concept` is dereferenced here without a null check whenever the
		// map is a serial concept.
		if (map != null && map.isSerialConcept() && concept.getSchema() == getExtendBuilder().getTargetSchema()) {
			FactLocation locat = new FactLocation();
			locat.setTargetFact(fact);
			factLocations.put(fact, locat);
		}
		boolean fisnil = fact.isNil();
		Fact dup = findDuplicate(fact);
		if (dup == null) { // 新增
			registerFact(fact);
			// `map` is dereferenced here without a null check, so a null map reaches a
			// NullPointerException once the fact is new.
			if (dirty2 && (map.hasSimpleRules())) {
				fact.setAttribute("tag", "http://www.vendor.example", map.name);
			}
			if (map.hasSimpleRules()) {
				// 按预定义的简单规则校验
				try {
					RangeControl rc = new RangeControl(range, map);
					getRuleExecutor().check(map, fact, rc);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		} else { // 重复事实，可能有两次不同内容
			// The new fact is nil but the existing one has a value. The nil fact is detached and
			// only recorded for manual confirmation, so the existing value stays.
			if (fact.isNil() && !dup.isNil()) {
				// 此事实没有值，要放到序列项生成专门的注释供人工确认
				DuplicateItem ud = _duplicateItems.get(dup);
				if (ud == null) {
					ud = new DuplicateItem(dup, map);
					_duplicateItems.put(dup, ud);
				}
				ud.getSubItems().add(new DuplicateSubItem(fact));
				if ((fact.getParent() != null))
					fact.getParent().removeChild(fact);
				mergeOtherTags(dup, fact);
			} else if (dup.isNil()) { // 原事实没有值，用此事实代替

				// 空值，没有其他信息来源则丢弃
				if (fisnil && StringUtils.isEmpty(fact.getAttributeValue("sourceText", "http://www.vendor.example"))) {
					if (fact.getParent() != null) {
						fact.getParent().removeChild(fact);
					}
				} else {
					if (fact.getParent() != null)
						fact.getParent().removeChild(fact);
					mergeOtherTags(dup, fact);
					String newValue = fact.getInnerText();
					if (map.hasSimpleRules()) {
						try {
							RangeControl rc = new RangeControl(range, map);
							getRuleExecutor().check(map, fact, rc);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
					// Only a non-empty replacement value is recorded as a duplicate sub-item.
					// Either way, `dup` takes over the new text, nil state and decimals.
					if (!StringUtils.equals(newValue, "") && !StringHelper.isEqualNumber(newValue, "")) {
						DuplicateItem ud = _duplicateItems.get(dup);
						if (ud == null) {
							ud = new DuplicateItem(dup, map);
							_duplicateItems.put(dup, ud);
						}
						ud.getSubItems().add(new DuplicateSubItem(fact));
					}

					dup.setInnerText(newValue);
					dup.setNil(fisnil);
					dup.setDecimals(fact.getDecimals());
				}
			} else { // 重复项
				boolean equalValue = StringUtils.equals(fact.getInnerText(), dup.getInnerText());
				if (!equalValue) {
					if (map.hasSimpleRules()) {
						try {
							RangeControl rc = new RangeControl(range, map);
							getRuleExecutor().check(map, fact, rc);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
					int dup_p = 0;
					String attr = dup.getAttributeValue(ReportConstants.obsavexPriority);
					if (!StringUtils.isEmpty(attr)) {
						dup_p = Int32.parse(attr, 0);
					}
					String dupVal = trim(dup.getInnerText());
					String val = trim(fact.getInnerText());

					// When the two sources have different content priorities, the higher priority
					// is kept on `dup` and the comparator decides. Otherwise the trimmed values
					// are compared directly.
					if (dup_p != p) {
						dup.setAttribute(ReportConstants.obsavexPriority, Integer.toString(Math.max(dup_p, p)));
						itemComparator.compare(concept, dup, fact);
						if (!map.hasKeyCode(KeyActionType.Dummy, "NO_CMP")) {
							if (map.hasKeyCode(KeyActionType.Dummy, "CMP")
									|| (concept != null && concept.isMonetaryItem())) {
								// 存在历史的差异内容需要输出
								if (!itemComparator.isSameValue()) {
									DuplicateItem ud = _duplicateItems.get(dup);
									if (ud == null) {
										ud = new DuplicateItem(dup, map);
										_duplicateItems.put(dup, ud);
									}
									ud.getSubItems().add(new DuplicateSubItem(fact));
								}
							}
						}

						// The new value replaces the old one in two cases: the comparator reports
						// the values equal and prefers the new one, or the values differ, the new
						// fact has the strictly higher priority and its trimmed text is not empty.
						// The decimals and unitRef are copied only when the new fact actually
						// carries them.
						if ((itemComparator.isSameValue() && itemComparator.isSelectNew())
								|| (!itemComparator.isSameValue() && dup_p < p && !StringUtils.isEmpty(val))) {
							// 复制前次的内容，使用新值
							dup.setInnerText(fact.getInnerText());
							String para = fact.getDecimals();
							if (!StringUtils.isEmpty(para))
								dup.setDecimals(para);
							para = fact.getUnitRef();
							if (!StringUtils.isEmpty(para))
								dup.setUnitRef(para);
						}

					} else if (!dupVal.equals(val)) {
						if (StringUtils.isEmpty(trimNumber(dupVal))) {
							// 新值有效
							dup.setInnerText(fact.getInnerText());
							if (concept != null && concept.isNumeric()) {
								dup.setDecimals(fact.getDecimals());
							}
						} else {
							if (concept != null && concept.isNumeric()) {
								// Numeric conflicts are compared at the coarser of the two
								// inferred precisions. For example, 1234.567 (3 decimals) against
								// 1234.57 (2 decimals) rounds the first HALF_UP to 1234.57, so the
								// two are treated as the same value and no duplicate entry is
								// recorded.
								int dupValDec = dup.inferredDecimals();
								int valDec = fact.inferredDecimals();
								if (dupValDec == valDec) {
									String dupV = Fact.getDecimalRoundedValue(dup.getInnerText(), dupValDec);
									String v = Fact.getDecimalRoundedValue(fact.getInnerText(), dupValDec);
									if (!StringUtils.equals(dupV, v)) {
										DuplicateItem ud = _duplicateItems.get(dup);
										if (ud == null) {
											ud = new DuplicateItem(dup, map);
											_duplicateItems.put(dup, ud);
										}
										ud.getSubItems().add(new DuplicateSubItem(fact));
									}

								} else if (dupValDec > valDec) {
									// If string rounding disagrees, a BigDecimal comparison is the
									// fallback. It catches equal values written differently, such
									// as "100" and "100.0". Values that do not parse leave `dupV`
									// unchanged and are reported as duplicates.
									String dupV = Fact.getDecimalRoundedValue(dupVal, valDec);
									if (!StringUtils.equals(dupV, val)) {
										try {
											BigDecimal d1 = new BigDecimal(dupVal);
											d1 = d1.setScale(valDec, RoundingMode.HALF_UP);
											BigDecimal d2 = new BigDecimal(val);
											if (d1.compareTo(d2) == 0) {
												// 大精度转后等于低精度值
												dupV = val;
											}
										} catch (NumberFormatException e) {
										}
									}
									if (!dupV.equals(val)) {
										DuplicateItem ud = _duplicateItems.get(dup);
										if (ud == null) {
											ud = new DuplicateItem(dup, map);
											_duplicateItems.put(dup, ud);
										}
										ud.getSubItems().add(new DuplicateSubItem(fact));
									}
								} else {
									// The new fact is the more precise one. If it rounds to the
									// existing value, the existing fact adopts the more precise
									// text and decimals instead of reporting a conflict.
									String v = Fact.getDecimalRoundedValue(val, dupValDec);
									if (!StringUtils.equals(v, dupVal)) {
										try {
											BigDecimal d1 = new BigDecimal(val);
											d1 = d1.setScale(dupValDec, RoundingMode.HALF_UP);
											BigDecimal d2 = new BigDecimal(dupVal);
											if (d1.compareTo(d2) == 0) {
												// 大精度转后等于低精度值
												v = dupVal;
											}
										} catch (NumberFormatException e) {
										}
									}
									if (v.equals(dupVal)) {
										// 需要取大精度值
										dup.setInnerText(fact.getInnerText());
										dup.setDecimals(fact.getDecimals());
									} else {
										DuplicateItem ud = _duplicateItems.get(dup);
										if (ud == null) {
											ud = new DuplicateItem(dup, map);
											_duplicateItems.put(dup, ud);
										}
										ud.getSubItems().add(new DuplicateSubItem(fact));
									}
								}
							} else {
								int addDup = 1;
								try {
									// Two footnote-tagged text facts are concatenated with "、"
									// rather than reported as conflicting duplicates.
									boolean dupTag = "true".equals(dup.getAttributeValue(ReportConstants.obsavexFootnote));
									boolean factTag = "true".equals(fact.getAttributeValue(ReportConstants.obsavexFootnote));

									if (dupTag && factTag) {
										dup.setInnerText(dupVal + "、" + val);
										addDup = 0;
									}
								} catch (Exception e) {
									log.error("get footnote attibute true or false", e);
								}
								if (addDup == 1) {
									DuplicateItem ud = _duplicateItems.get(dup);
									if (ud == null) {
										ud = new DuplicateItem(dup, map);
										_duplicateItems.put(dup, ud);
									}
									ud.getSubItems().add(new DuplicateSubItem(fact));
								}
							}
						}
					}
				}
				// 重复项
				appendOtherTag(dup, fact);
				if ((fact.getParent() != null))
					fact.getParent().removeChild(fact);
				mergeOtherTags(dup, fact);
			}
		}

		// Value splitting runs on the surviving fact, which is `dup` when one was found.
		Fact tf = dup == null ? fact : dup;
		// 拆分事实值
		if (map.hasKeyAction(KeyActionType.SplitItemValues)) {
			applySplitItemValues(range, tf, tf.getParent(), map);
		}
		return tf;
	}

	/**
	 * Two facts are duplicates when they are distinct objects with the same parent and equal XDT
	 * context. For numeric concepts their units must also match. The concept is looked up at most
	 * once per call.
	 */
	Fact findDuplicate(Fact fact) {
		Fact factType = null;
		List<Fact> list = factsByName.get(fact.getNodeName());
		if (list != null && !list.isEmpty()) {
			XbrlConcept concept = null;
			for (Fact old : list) {
				if (old != null) {
					if (fact != old && old.getParent() == fact.getParent() && old.XdtEqual(fact)) {
						if (concept == null)
							concept = fact.getConcept();
						if (concept != null && concept.isNumeric()) {
							if (old.UEqual(fact)) {
								factType = old;
								break;
							}
						} else {
							factType = old;
							break;
						}
					}
				}
			}
		}
		return factType;
	}

	/**
	 * Appends the new fact's tag to gbcOthr with "|" as the separator. A substring check is used
	 * to skip tags already present, so a tag contained in another tag is also skipped.
	 */
	private void appendOtherTag(Fact dup, Fact fact) {
		if (dup == null || fact == null)
			return;
		String newTag = fact.getAttributeValue(ReportConstants.obsavexTag);
		if (StringUtils.isEmpty(newTag))
			return;

		String oldOthr = dup.getAttributeValue(ReportConstants.gbcOthr);
		if (StringUtils.isEmpty(oldOthr)) {
			dup.setAttribute(ReportConstants.gbcOthr, newTag);
		} else {
			if (!oldOthr.contains(newTag)) {
				dup.setAttribute(ReportConstants.gbcOthr, oldOthr + "|" + newTag);
			}
		}
	}

	/**
	 * Merges the new tag, followed by the new fact's own other-tags, into `dup`'s gbcOtherTags
	 * list. Nothing is merged when the tag equals `dup`'s own tag.
	 */
	private void mergeOtherTags(Fact dup, Fact fact) {
		if (dup == null || fact == null)
			return;
		String newTag = fact.getAttributeValue(ReportConstants.obsavexTag);
		if (StringUtils.isEmpty(newTag))
			return;
		if (newTag.equals(dup.getAttributeValue(ReportConstants.obsavexTag)))
			return;

		String oldTags = dup.getAttributeValue(ReportConstants.gbcOtherTags);
		String newTags = fact.getAttributeValue(ReportConstants.gbcOtherTags);

		String val = StringUtils.isEmpty(oldTags) ? newTag : oldTags + "|" + newTag;
		if (!StringUtils.isEmpty(newTags))
			val += "|" + newTags;
		dup.setAttribute(ReportConstants.gbcOtherTags, val);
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

	static class IndexedMergedRange extends MergedRange {
		final int firstRow;
		final int endRow;
		final int colStart;
		final int colEnd;

		IndexedMergedRange(Cell start, Cell end, int firstRow, int endRow, int colStart, int colEnd) {
			super(start, end);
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
			// The row and column bounds are inclusive. For example, rows 3 to 5 give a count of 3.
			return endRow - firstRow + 1;
		}

		@Override
		public int getColumnCount() {
			return colEnd - colStart + 1;
		}
	}

	class RangeLocator {
		Range range;
		/** 当前单元格所属表 */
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

		private Range cell(int rowNo, int colNo) {
			Row r = sheet.getRow(rowNo);
			if (r != null) {
				Cell c = r.getCell(colNo);
				if (c != null)
					return RangeUtils.create(c);
			}
			return null;
		}

		/**
		 * Only a range spanning more than one row and one column counts as a grid. Single-row
		 * ranges also return true, so only multi-row, single-column ranges step by column.
		 */
		private boolean isGridLayout() {
			if (rowSpan > 1) {
				if (colSpan > 1)
					return true;
				else
					return false;
			}
			return true;
		}

		// 相对 xlRange 偏移后，再按 step 倍的行跨或列跨移动，取该位置的单元格
		Range getOffsetRange(int rowOffset, int colOffset) {
			int rowIndex = this.xlRange.getRowIndex() + rowOffset;
			int colIndex = this.xlRange.getColIndex() + colOffset;
			if (isGridLayout()) {
				rowIndex += step * rowSpan;
			} else {
				colIndex += step * colSpan;
			}
			return cell(rowIndex, colIndex);
		}
	}

	private static class ValueGroup extends CellGroup {
		Map<String, CellValue> valuesByName = new HashMap<String, CellValue>();
		Map<String, CellValue> otherValues;
		Fact fact;
		String text;

		ValueGroup(CellGroup distribution) {
			if (distribution != null) {
				setConceptName(distribution.getConceptName());
				setGroupType(distribution.getGroupType());
				setId(distribution.getId());
				setName(distribution.getName());
				setParentId(distribution.getParentId());
				setAction(distribution.getAction());
			} else {
				setId("");
			}
		}

		String getTupleName() {
			// Only groups of type "tuple" expose a tuple name. All other groups return an empty
			// string.
			if ("tuple".equals(getGroupType())) {
				return getConceptName();
			}
			return "";
		}

		void addValue(CellValue v) {
			valuesByName.put(v.getName(), v);
		}
	}
}
