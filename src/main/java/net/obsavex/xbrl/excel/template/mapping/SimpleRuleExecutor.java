/*
 * Checks cell facts against the simple rules of their mapping items and reports failures through
 * the builder's sendMessage. check and checkNoControl test rules without a condition at once. They
 * queue rules that have a condition, and required cells whose whole row or tuple is empty, as
 * PendingCheck entries in pendingChecks. checkLast must run after all cells are checked: it drops
 * redundant empty entries per mapping item, then runs verifyPendingCheck on the rest, which reads
 * the condition's target cell through the builder. The scenario list given to
 * setScenarioConditions decides, through isScenarioOf, which rules apply at all.
 */
package net.obsavex.xbrl.excel.template.mapping;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.excel.RangeControl;
import net.obsavex.xbrl.excel.ReportConstants;
import net.obsavex.xbrl.excel.report.IXbrlBuilder;
import net.obsavex.xbrl.excel.template.XmtOption;
import net.obsavex.xbrl.excel.template.XmtSelect;
import net.obsavex.xbrl.excel.utils.CellValue;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import net.obsavex.xbrl.excel.utils.Decimal;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class SimpleRuleExecutor {
	final IXbrlBuilder xbrlBuilder;
	private static final Logger logger = Logger.getLogger(SimpleRuleExecutor.class);

	/**
	 * Active scenario names that each rule's scenario condition is tested against; null or empty
	 * makes every rule apply.
	 */
	private String[] scenarioConditions;

	public String[] getScenarioConditions() {
		return scenarioConditions;
	}

	/**
	 * Stores a copy, so later changes to the caller's array do not alter the active scenarios; the
	 * getter returns the stored array itself.
	 */
	public void setScenarioConditions(String[] value) {
		scenarioConditions = value != null ? Arrays.copyOf(value, value.length) : null;
	}

	public SimpleRuleExecutor(IXbrlBuilder builder) {
		this.xbrlBuilder = builder;
	}

	public IXbrlBuilder getXbrlBuilder() {
		return xbrlBuilder;
	}

	// 显示的事实名称
	private String getFactLabel(Fact fact) {
		// Looks up labels in the fact's own taxonomy set, or the builder's if it has none. It
		// returns the first label whose language starts with zh and whose role is empty or the
		// standard label role. With no concept or no such label, the prefixed name is used.
		XbrlConcept concept = fact.getConcept();
		if (concept != null) {
			TaxonomySet mtax = fact.getOwnerDTS();
			List<Label> labels = concept.getLabels(mtax != null ? mtax : this.xbrlBuilder.getTaxonomySet());
			// 仅限中文
			for (Label label : labels) {
				String lang = label.getLang();
				if (StringUtils.isEmpty(lang))
					continue;
				if (lang.startsWith("zh")) {
					String role = label.getRole();
					if (!StringUtils.isEmpty(role)) {
						if (!"http://www.xbrl.org/2003/role/label".equals(role)) {
							continue;
						}
					}
					return label.getInnerText();
				}
			}
		}
		return fact.getPrefixedName();
	}

	/**
	 * Builds "label = text" for messages. Text shorter than 20 characters is shown whole; longer
	 * text is cut to 18 characters plus "...", so a 25-character value shows its first 18. Facts
	 * without a concept give an empty string.
	 */
	private String describeFact(Fact fact) {
		if (fact.getConcept() != null) {
			String label = getFactLabel(fact);
			String text = fact.getInnerText();
			return label + " = " + (text.length() < 20 ? text : text.substring(0, 18) + "...");
		} else {
			return "";
		}
	}

	/**
	 * A check deferred until checkLast, holding the rule, the mapping item, the fact and its range
	 * control. parent and parentControl locate the enclosing tuple or multi-row table, which is
	 * used to group checks and to test whether a whole row is empty.
	 */
	static class PendingCheck {
		final MapItemType mapItem;
		final IMapInfo parent;
		final Fact fact; // 在检测合法性（即比较某字段的值）时引用的事实
		final RangeControl control;
		final SimpleRule rule;
		RangeControl parentControl; // 轴的父元素，如果存在
		/**
		 * Filled in by checkLast before grouping, not at construction.
		 */
		boolean matched; // 检查结果：内容完全为空
		private String tagName; // 名称
		private String conceptName;

		/**
		 * Computed once and cached. The mapping item's parent concept wins, then the concept of a
		 * tuple parent, else an empty string. checkLast uses it to find the tuple's facts in the
		 * instance.
		 */
		final String getConceptName() {
			if (conceptName == null) {
				if (mapItem != null && !StringUtils.isEmpty(mapItem.getParentConcept())) {
					conceptName = mapItem.getParentConcept();
					return conceptName;
				}
				if (parent != null && parent.getMapType() == MapType.Tuple) {
					conceptName = ((MapTuple) parent).getConcept();
				}
				if (conceptName == null)
					conceptName = "";
			}
			return conceptName;
		}

		/**
		 * Cached like getConceptName: a tuple parent's name, else the parent control's tag, else
		 * empty. Checks with an empty tag are not grouped in checkLast, so they are never removed
		 * there.
		 */
		final String getTagName() {
			if (tagName == null) {
				if (mapItem != null) {
					if (!StringUtils.isEmpty(mapItem.getParentConcept())) {
						;
					}
				}
				if (parent != null && parent.getMapType() == MapType.Tuple) {
					tagName = parent.getName();
				}
				if (tagName == null && parentControl != null)
					tagName = parentControl.getTag();
				if (tagName == null) {
					tagName = "";
				}
			}
			return tagName;
		}

		/**
		 * parentControl starts as the control's parent; checkNoControl sets it afterwards because
		 * it has no control to derive it from.
		 */
		PendingCheck(MapItemType mapItem, Fact fact, RangeControl control, SimpleRule rule) {
			this.mapItem = mapItem;
			this.fact = fact;
			this.control = control;
			this.rule = rule;
			this.parent = mapItem != null ? mapItem.getParent() : null;
			if (this.control != null) {
				parentControl = control.getParentControl();
			}
		}
	}

	/**
	 * Created on the first addPendingCheck; null means nothing is queued.
	 */
	private List<PendingCheck> pendingChecks;

	void addPendingCheck(PendingCheck check) {
		if (pendingChecks == null)
			pendingChecks = new ArrayList<PendingCheck>();
		pendingChecks.add(check);
	}

	/**
	 * 验证事实内容是否满足简单规则
	 */
	private void verifyPendingCheck(PendingCheck check) {
		// A parsed, valid condition makes the rule depend on the value of another cell. With no
		// condition, or an invalid one, the rule is applied to the fact directly, as in check.
		SimpleRule rule = check.rule;
		MapItemType childItem = check.mapItem;
		Fact fact = check.fact;
		// Entries from checkNoControl carry no fact and end here without a message, as do facts
		// with no parent element in which to find the target cell.
		if (fact == null || fact.getParent() == null) {
			return;
		}
		SimpleRule.ParsedCondition cond = rule.parseCondition();
		if (cond != null && !cond.invalid) {
			// The target mapping is resolved on first use and stored on the parsed condition. If
			// the condition lists no values and the target is a select item, the template's option
			// texts and values fill the value set.
			if (cond.mapInfo == null) {
				IMapInfo mi = xbrlBuilder.getMapping().getMapping(cond.targetName);
				cond.mapInfo = mi;
				Set<String> values = cond.values;
				if (values.size() == 0 && mi instanceof MapItemType) {
					MapItemType mt = (MapItemType) mi;
					if (!StringUtils.isEmpty(mt.getSelectOptions())) {
						XmtSelect sel = xbrlBuilder.getActiveTemplate().getOptions().getSelectById(mt.getSelectOptions());
						if (sel != null) {
							for (XmtOption opt : sel.getOptions()) {
								if (!StringUtils.isEmpty(opt.getText()))
									values.add(opt.getText());
								if (!StringUtils.isEmpty(opt.getValue()))
									values.add(opt.getValue());
							}
						} else {
							logger.error("template.select not found:" + mt.getSelectOptions());
						}
					}
				}
			}

			String content = fact.getInnerText();
			XdmElement parent = fact.getParent();
			// The target cell is read from the same parent element and under the row's parent
			// control, so the condition sees the sibling cell of the same row or tuple.
			RangeControl control = null;
			if (check.parentControl != null) {
				control = check.parentControl;
			} else if (check.control != null) {
				control = check.control.getParentControl();
			}
			CellValue cv = xbrlBuilder.getCellValue(cond.targetName, parent, control);
			// A missing target cell compares as empty text.
			String targetValue = cv == null ? "" : cv.getText();

			// When the condition is not met, only comparison types that check the unsatisfied case
			// report anything. Even then, a message is sent only if the rule is required and the
			// cell is filled, meaning the cell must stay empty.
			if (!cond.matches2(targetValue)) {
				if (cond.cmpType.isCheckUnsatisfied()) {
					if (rule.getMinOccurs() > 0 && !StringUtils.isEmpty(content)) {
						String text = StringUtils.isEmpty(rule.getErrorMessage()) ? "必须为空" : rule.getErrorMessage() + "，条件不满足，必须为空";
						String code = "MUST";
						String title = rule.getErrorMessage();
						if (StringUtils.isEmpty(title))
							title = childItem.toString() + " " + text;
						XbrlMessage xm = new XbrlMessage(code, title, rule.getMsgLevel(), fact);
						xm.setTag(childItem.getName());
						xbrlBuilder.sendMessage(xm);
					}
				}
			} else {
				// When the condition is met, the rule applies normally. A required but empty value
				// is reported as MUST, other failures as SIMPLE_RULE, and a custom error message
				// replaces the text in both cases.
				if (!rule.matchValue(content, childItem, false, this)) {
					String text = StringUtils.isEmpty(rule.getErrorMessage()) ? "输入值非法" : rule.getErrorMessage();
					String code = "SIMPLE_RULE";
					if (rule.getMinOccurs() > 0 && StringUtils.isEmpty(content)) {
						text = "必填";
						code = "MUST";
					}
					if (!StringUtils.isEmpty(rule.getErrorMessage())) {
						text = rule.getErrorMessage();
					}
					XbrlMessage xm = new XbrlMessage(code, childItem.toString() + " " + text, rule.getMsgLevel(), fact);
					xm.setTag(childItem.getName());
					xbrlBuilder.sendMessage(xm);
				}
			}
		} else {
			// With no usable condition, the test is the same as for an unconditioned rule. A
			// custom message becomes the whole title; otherwise MUST gets a prompt to fill in the
			// item, and other failures get the fact description plus the text.
			if (fact != null && !rule.matchValue(fact.getInnerText(), childItem, false, this)) {
				String text = StringUtils.isEmpty(rule.getErrorMessage()) ? "输入值非法" : rule.getErrorMessage();
				String code = "SIMPLE_RULE";
				if (rule.getMinOccurs() > 0 && StringUtils.isEmpty(fact.getInnerText())) {
					text = "必填";
					code = "MUST";
				}

				String title = null;
				if (StringUtils.isEmpty(rule.getErrorMessage())) {
					if (code == "MUST") {
						title = rule.getErrorMessage();
						if (StringUtils.isEmpty(title))
							title = "请填写“" + childItem.toString() + "” ";
					} else {
						title = describeFact(fact) + " " + text;
					}
				} else {
					title = rule.getErrorMessage();
				}
				XbrlMessage xm = new XbrlMessage(code, title, rule.getMsgLevel(), fact);
				xm.setTag(childItem.getName());
				xbrlBuilder.sendMessage(xm);
			}
		}
	}

	/**
	 * 处理最后的简单规则检测：<br>
	 * 输出延迟进行验证的结果 <br>
	 * 重复的待检测项，删除后面一项
	 */
	public void checkLast() {
		// Only checks queued by check or checkNoControl are processed; whether a row is empty
		// depends on every cell, so this runs after all cells are checked.
		if (pendingChecks == null || pendingChecks.size() == 0)
			return;

		// 判断是否重复：全部为空时只保留第一项，否则删除内容为空的项
		Map<MapItemType, List<PendingCheck>> listMap = new HashMap<MapItemType, List<PendingCheck>>();
		Map<QName, List<Fact>> factsMap = xbrlBuilder.getAllFacts();
		int len = pendingChecks.size();
		for (int i = 0; i < len; i++) {
			PendingCheck pc = pendingChecks.get(i);
			// Emptiness is computed here, on the instance as it stands when checkLast runs, rather
			// than at queue time.
			pc.matched = this.isEmptyContent(pc.mapItem, pc.fact, pc.control, pc.parentControl);
			if (StringUtils.isEmpty(pc.getTagName()))
				continue;
			// All queued checks for the same mapping item form one list.
			List<PendingCheck> list = listMap.get(pc.mapItem);
			if (list == null) {
				list = new ArrayList<PendingCheck>();
				listMap.put(pc.mapItem, list);
			}
			list.add(pc);
		}

		for (Map.Entry<MapItemType, List<PendingCheck>> entry : listMap.entrySet()) {
			List<PendingCheck> list = entry.getValue();
			// The group counts as empty only if every entry is; the first entry's tag is then
			// compared with the tuple facts below.
			String tag = list.get(0).getTagName();
			boolean matched = true;
			for (PendingCheck pc : list) {
				if (!pc.matched) {
					matched = false;
					break;
				}
			}
			// Even an all-empty group counts as filled when some fact of the parent tuple concept
			// with the same tag has non-empty text.
			if (matched) {
				String parentName = list.get(0).getConceptName();
				if (!StringUtils.isEmpty(parentName)) {
					XbrlConcept xc = xbrlBuilder.getTaxonomySet().getConcept(parentName);
					if (xc != null) {
						List<Fact> facts = factsMap.get(xc.getQName());
						if (facts != null) {
							for (Fact fact : facts) {
								// 同一tag的tuple事实内容非空，则不视为空
								String tag2 = (String) fact.getTag();
								if (!StringUtils.equals(tag2, tag))
									continue;
								if (!StringUtils.isEmpty(fact.getInnerText())) {
									matched = false;
									break;
								}
							}
						}
					}
				}
			}
			// If the group has content, its empty entries are dropped, so only rows with content
			// are verified. If all entries are empty, only the first is kept, giving one message
			// instead of one per row. For example, with three empty entries and no tuple text,
			// entries two and three are removed.
			if (!matched) {
				for (PendingCheck pc : list) {
					if (pc.matched) {
						pendingChecks.remove(pc);
					}
				}
			} else {
				for (int i = list.size() - 1; i > 0; i--) {
					pendingChecks.remove(list.get(i));
				}
			}
		}

		// Each remaining check is verified on its own; a failure in one is printed and the rest
		// still run.
		len = pendingChecks.size();
		for (int i = 0; i < len; i++) {
			try {
				PendingCheck pc = pendingChecks.get(i);
				verifyPendingCheck(pc);
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}
	}

	public void checkNoControl(MapItemType mmi, RangeControl parentControl) {
		if (mmi == null || !mmi.hasSimpleRules())
			return; // 不存在rule的无法进行检测
		// With no cell, every unconditioned rule is tested against an empty string, and any
		// required rule reports MUST.
		String content = "";
		for (SimpleRule rule : mmi.getSimpleRules()) {
			if (!isScenarioOf(rule.getScenarioCondition()))
				continue;

			if (StringUtils.isEmpty(rule.getCondition())) {
				if (!rule.matchValue(content, mmi, false, this)) {
					String text = StringUtils.isEmpty(rule.getErrorMessage()) ? "输入值非法" : rule.getErrorMessage();
					String code = "SIMPLE_RULE";
					if (rule.getMinOccurs() > 0) {
						text = "必填";
						code = "MUST";
					}
					if (!StringUtils.isEmpty(rule.getErrorMessage())) {
						text = rule.getErrorMessage();
					}
					// With no fact, the message is attached to none; the tag still names the item.
					XbrlMessage xm = new XbrlMessage(code, mmi.toString() + " " + text, rule.getMsgLevel(), null);
					xm.setTag(mmi.getName());
					xbrlBuilder.sendMessage(xm);
				}
			} else {
				// 带条件的规则延迟检测
				PendingCheck check = new PendingCheck(mmi, null, null, rule);
				// Without a fact, checkLast judges emptiness only through this control, and
				// verifyPendingCheck returns at its null-fact test.
				check.parentControl = parentControl;
				addPendingCheck(check);
			}
		}
	}

	/**
	 * 检测 mapItem 和 rangeControl 对应的Range中的事实及其tag与事实的parent是否完全为空。
	 */
	private boolean isEmptyContent(MapItemType mapItem, Fact fact, RangeControl control, RangeControl parentControl) {
		// A fact inside a tuple element is empty only if every element child has empty text.
		// Otherwise only a multi-row table (an AxisTuple parent) whose parent control carries the
		// table's tag can be empty, and whether it is depends on the control holding user content.
		// Everything else counts as filled.
		boolean empty = true;
		XdmElement parent = fact != null ? fact.getParent() : null;
		// A parent that is the xbrl root element means the fact is not inside a tuple.
		if (parent != null && !QNameConstants.xbrl.equals(parent.getNodeName())) {
			// 同一tuple内的列表项
			XdmNode child = parent.getFirstChild();
			for (; child != null; child = child.getNextSibling()) {
				if (child.isElement()) {
					if (!StringUtils.isEmpty(child.getInnerText())) {
						empty = false;
						break;
					}
				}
			}
		} else {
			// The control's own parent takes precedence over the passed parentControl.
			parentControl = control != null ? control.getParentControl() : parentControl;
			IMapInfo parent2 = mapItem != null ? mapItem.getParent() : null;
			// 是否为多行表？
			if (parent2 != null && parent2.getMapType() == MapType.AxisTuple) {
				// A control for a different tag cannot speak for this table's row, so the item is
				// treated as filled.
				if (parentControl != null && StringUtils.equals(parentControl.getTag(), parent2.getName())) {
					int contentType = parentControl.getContentType(true);
					// USER_CONTENT is a bit flag; the row is non-empty only if that bit is set in
					// the content type.
					if ((contentType & RangeControl.USER_CONTENT) == RangeControl.USER_CONTENT) {
						empty = false;
					} else {
						empty = true;
					}
				} else {
					empty = false;
				}
			} else {
				empty = false;
			}
		}
		return empty;
	}

	/**
	 * Expands ${cell} to the fact's recorded cell address with any sheet prefix up to "!" removed,
	 * so Sheet1!B5 becomes B5, and a missing address gives an empty replacement. ${value} is
	 * replaced by the fact's text.
	 */
	private String resolvePlaceholders(Fact fact, String text) {
		if (StringUtils.contains(text, "${cell}")) {
			String s = fact.getAttributeValue(ReportConstants.gbcAddr);
			if (s == null)
				s = "";
			int pos = s.indexOf("!");
			if (pos != -1)
				s = s.substring(pos + 1);
			text = StringUtils.replace(text, "${cell}", s);
		}
		if (StringUtils.contains(text, "${value}")) {
			text = StringUtils.replace(text, "${value}", fact.getInnerText());
		}
		return text;
	}

	/**
	 * 检查事实对应的内容是否满足简单规则要求 <br/>
	 * 1. 针对简单逻辑的直接检测，输出检测结果 <br/>
	 * 2. 针对带条件的规则保存待检测状态，延迟输出检测结果
	 */
	public void check(MapItemType childItem, Fact fact, RangeControl control) {
		// Returns quietly when the item has no rules or there is no fact.
		if (childItem == null || !childItem.hasSimpleRules() || fact == null)
			return; // 不存在rule的无法进行检测
		String content = fact.getInnerText();
		// 简单规则检测
		for (SimpleRule rule : childItem.getSimpleRules()) {
			if (!isScenarioOf(rule.getScenarioCondition()))
				continue;
			// Unconditioned rules are judged now. Conditional ones are queued, except those whose
			// condition starts with COMPLEX, which are not checked here.
			if (StringUtils.isEmpty(rule.getCondition())) {
				if (!rule.matchValue(content, childItem, false, this)) {
					String text = StringUtils.isEmpty(rule.getErrorMessage()) ? "输入值非法" : resolvePlaceholders(fact, rule.getErrorMessage());
					String code = "SIMPLE_RULE";
					// A required but empty cell in a row or tuple that is entirely empty is
					// deferred, so checkLast can report one such row instead of every cell. In a
					// partly filled row, it is reported at once as MUST.
					if (rule.getMinOccurs() > 0 && StringUtils.isEmpty(fact.getInnerText())) {
						if (isEmptyContent(childItem, fact, control, null)) {
							// 延迟验证
							addPendingCheck(new PendingCheck(childItem, fact, control, rule));
							continue;
						} else {
							text = "必填";
							code = "MUST";
						}
					}

					String title = null;
					// The title is, in order of precedence: the custom message with placeholders
					// expanded, then for MUST a "please fill" prompt naming the item and its cell,
					// then the fact description plus the text.
					if (!StringUtils.isEmpty(rule.getErrorMessage())) {
						title = resolvePlaceholders(fact, rule.getErrorMessage());
					} else if (code == "MUST") {
						title = rule.getErrorMessage();
						if (StringUtils.isEmpty(title))
							title = resolvePlaceholders(fact, "请填写“" + childItem.toString() + "” ${cell}");
					} else {
						title = (fact != null ? describeFact(fact) : childItem.toString()) + " " + text;
						// For percent-typed concepts checked as Decimal or Integer, the stored
						// fraction is shown multiplied by 100, so 0.25 reads as 25 followed by %,
						// with trailing zeros set by the product's scale. An unparsable value
						// keeps the plain description.
						if (fact.getConcept() != null) {
							QName qn = fact.getConcept().getSchemaTypeName();
							if (qn != null && qn.getLocalPart().equals("percentItemType")) {
								if (rule.getDataType() == ContentDataType.Decimal || rule.getDataType() == ContentDataType.Integer) {
									// 生成百分比值的提示信息
									String name = getFactLabel(fact);
									BigDecimal dval = Decimal.parse(fact.getInnerText());
									if (dval != null) {
										dval = dval.multiply(Decimal.valueOf(100L));
										title = name + " = " + dval.toPlainString() + "% " + text;
									}
								}
							}
						}
					}
					// 输出检测结果
					XbrlMessage xm = new XbrlMessage(code, title, rule.getMsgLevel(), fact);
					xm.setTag(childItem.getName());
					xbrlBuilder.sendMessage(xm);
				}
			} else {
				if (!StringUtils.startsWithIgnoreCase(rule.getCondition(), "COMPLEX")) {
					// 带条件的规则延迟检测
					PendingCheck check = new PendingCheck(childItem, fact, control, rule);
					addPendingCheck(check);
				}
			}
		}
	}

	/**
	 * Returns true when the rule has no scenario condition or no scenarios are active. The
	 * condition is a "|" list of alternatives, any one of which is enough: a plain name matches if
	 * active, and a "!"-prefixed name matches if not active. With active {A, B}, "C|!D" is true
	 * through !D, while "!A|C" is false.
	 */
	public boolean isScenarioOf(String scenarioCondition) {
		if (scenarioCondition == null || scenarioCondition.length() == 0)
			return true;
		String[] mvalues = getScenarioConditions();
		if (mvalues == null || mvalues.length == 0)
			return true;
		String[] values = StringUtils.split(scenarioCondition, '|');
		for (int i = 0; i < values.length; i++) {
			String srcValue = values[i];
			boolean neg = srcValue.startsWith("!");
			String value = neg ? srcValue.substring(1) : srcValue;
			boolean found = false;
			for (int j = 0; j < mvalues.length; j++) {
				if (StringUtils.equals(value, mvalues[j])) {
					found = true;
					break;
				}
			}
			if (!neg) {
				if (found)
					return true;
			} else {
				if (!found) // neg
					return true;
			}
		}
		return false;
	}
}
