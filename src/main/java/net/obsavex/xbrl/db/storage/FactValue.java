/*
 * Wraps the XBRL facts matched to one configured column and turns them into a value for storage.
 * getTextAt calls toString, which calls getItems, which builds a base item sequence in
 * computeSequence (or computeNestedSequence when the mapping has a valid nested table) according
 * to the mapping's process type, then optionally binds that sequence as $value into a compiled
 * XQuery expression. withColumn narrows the facts by a record's dimension filters and returns a
 * new instance, while collectNames and collectRefs gather the dimension values the facts carry so
 * those filters can be built. The parts split by getTextAt and the WordCC from getWordCc are
 * cached per instance, and applyFacts and applyResults hand the facts on for saving.
 */
package net.obsavex.xbrl.db.storage;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Footnote;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.Scenario;
import net.obsavex.xbrl.core.Segment;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.dimension.MemberElement;
import net.obsavex.xbrl.core.extensions.EqualExtensions;
import net.obsavex.xbrl.core.extensions.XQueryExtensions;
import net.obsavex.xbrl.db.storage.template.mapping.CompiledNestedTable;
import net.obsavex.xbrl.db.storage.template.mapping.MapItemType;
import net.obsavex.xbrl.db.storage.template.mapping.ProcessType;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.obsavex.xbrl.excel.utils.Decimal;
import system.lang.Int32;
import system.lang.MutableString;
import system.qizx.api.CompilationException;
import system.qizx.api.EvaluationException;
import system.qizx.api.Expression;
import system.qizx.api.Item;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.dt.SingleDecimal;
import system.qizx.xquery.dt.SingleInteger;
import system.qizx.xquery.dt.SingleString;
import system.text.Html2Text;
import system.xmlmind.util.ArrayUtil;

class FactValue extends XdbValue {
	@Override
	public Fact getFirstFact() {
		if (facts == null) {
			return null;
		}
		if (facts != null) {
			for (Item item : facts) {
				if (item instanceof Fact) {
					return (Fact) item;
				}
			}
		}
		return null;
	}

	@Override
	WordCC getWordCc() {
		if (this.word == null && this.facts != null && facts.size() > 0) {
			for (Fact f1 : facts) {
				String tag = f1.getAttributeValue(XdbValue.tag);
				if (!StringUtils.isEmpty(tag)) {
					String word = f1.getAttributeValue(id);
					this.word = new WordCC(tag, word);
					break;
				}
			}
		}
		return this.word;
	}

	/**
	 * For decimal columns, part text that isNumeric rejects is passed through stripParentheses
	 * before it is returned; empty parts and non-decimal columns are returned as getTextAt
	 * produced them.
	 */
	String getValueAt2(int iPart) {
		String s = getTextAt(iPart);
		if (!StringUtils.isEmpty(s) && column.isDecimal() && !isNumeric(s)) {
			s = this.stripParentheses(s);
		}
		return s;
	}

	/**
	 * True only when there is a mapping item type with no process expression and no valid nested
	 * table, so the facts' own text is the value; a null item type yields false.
	 */
	private boolean isPlainProcess() {
		if (this.itemType != null) {
			if (StringUtils.isEmpty(this.itemType.getProcessExpr())) {
				CompiledNestedTable ct = itemType.getCompiledNestedTable();
				if (ct == null || !ct.isValid()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	boolean isNullValue() {
		if (itemType != null) {
			return itemType.isIgnoreValue();
		}
		return false;
	}

	@Override
	boolean isValueEmpty() {
		if (this.facts != null && this.facts.size() > 0) {
			if (isPlainProcess()) {
				for (Fact f1 : facts) {
					if (!StringUtils.isEmpty(f1.getInnerText())) {
						return true;
					}
				}
				return false;
			} else {
				for (Fact f1 : facts) {
					if (!StringUtils.isEmpty(f1.getInnerText())) {
						return true;
					}
				}
				return !StringUtils.isEmpty(toString());
			}
		} else if (itemType != null) {
			// With no bound row, getItems would leave the expression's row variables unbound, so a
			// mapping driven only by its expression counts as empty instead of being evaluated.
			if (this.variableSource == null && !StringUtils.isEmpty(itemType.getProcessExpr())) {
				return false;
			}
			String ret = toString();
			if (!StringUtils.isEmpty(ret)) {
				return true;
			}
		}

		return false;
	}

	@Override
	ConfigColumn getColumnConfig() {
		return this.column;
	}

	/**
	 * Builds the base sequence before any process expression runs; itemType is dereferenced here,
	 * so callers must only reach this with a MapItemType mapping.
	 */
	private ItemSequence computeSequence() {
		ResultSequence seq = new ResultSequence();
		if (this.facts == null || this.facts.size() == 0) {
			return seq;
		}
		CompiledNestedTable ct = itemType.getCompiledNestedTable();
		// A valid nested table takes over completely, so every process type below applies only to
		// flat fact text.
		if (ct != null && ct.isValid()) {
			return this.computeNestedSequence(ct);
		}

		BigDecimal sum;
		switch (itemType.getProcessType()) {
		// The sum stays null until the first value parses, so facts that are all empty add no item
		// rather than a zero; e.g. rounded values "100", "" and "abc" log "abc" and yield 100.
		case Sum:
			sum = null;
			for (Fact f1 : facts) {
				String s = f1.getDecimalRoundedValue();
				BigDecimal val;
				try {
					if (!StringUtils.isEmpty(s)) {
						val = new BigDecimal(s);
						if (sum == null) {
							sum = BigDecimal.ZERO;
						}
						sum = sum.add(val);
					}
				} catch (Throwable e) {
					String msg = "invalid number: " + s;
					LogWatch.error(msg);
				}
			}
			if (sum != null) {
				seq.addItem(new SingleDecimal(sum));
			}
			break;
		// Facts that toRMB cannot convert are skipped; as with Sum, no item is added when none
		// converted.
		case SumAsRmb:
			sum = null;
			for (Fact f1 : facts) {
				BigDecimal nv = xbrlDb.toRMB(f1);
				if (nv != null) {
					if (sum == null) {
						sum = BigDecimal.ZERO;
					}
					sum = sum.add(nv);
				}
			}
			if (sum != null) {
				seq.addItem(new SingleDecimal(sum));
			}
			break;
		// Only the first fact is converted; any further facts are ignored.
		case AsRmb:
			BigDecimal nv2 = xbrlDb.toRMB(facts.get(0));
			if (nv2 != null) {
				seq.addItem(new SingleDecimal(nv2));
			}
			break;
		// Prefers the logic's source text for each fact and skips it when it already occurs
		// anywhere in the joined text, so "A" after "AB" is dropped; otherwise the inner text is
		// appended followed by the unit text.
		case AsWord:
			StringBuilder sw = new StringBuilder();
			for (Fact f1 : facts) {
				try {
					Fact f2 = ((f1 instanceof Fact) ? f1 : null);
					String t = sheetContext.getLogic().getSourceText(f2);
					if (!StringUtils.isEmpty(t)) {
						if (sw.indexOf(t) != -1)
							continue;

						if (sw.length() > 0) {
							sw.append(",");
						}
						sw.append(t);
						continue;
					}
					t = ((f2 != null) ? f2.getInnerText() : f1.getString());
					if (StringUtils.isEmpty(t)) {
						continue;
					}
					Unit u = f2.getUnit();
					if (sw.length() > 0) {
						sw.append(",");
					}
					sw.append(t);
					if (u != null) {
						String curText = xbrlDb.toChinese(u);
						sw.append(curText);
					}
				} catch (EvaluationException e) {
					e.printStackTrace();
				}
			}
			seq.addItem(new SingleString(sw.toString()));
			break;
		// Counts every fact in the list, including ones with empty text.
		case Count:
			seq.addItem(new SingleInteger(this.facts.size()));
			break;
		// Joins each non-empty inner text with a comma and appends its unit text, keeping
		// duplicates.
		case SumAsString:
			StringBuilder st2 = new StringBuilder();
			for (Fact f1 : facts) {
				String t = f1.getInnerText();
				if (!StringUtils.isEmpty(t)) {
					Unit u = f1.getUnit();
					if (st2.length() > 0) {
						st2.append(",");
					}
					st2.append(t);
					if (u != null) {
						String curText = xbrlDb.toChinese(u);
						st2.append(curText);
					}
				}
			}
			seq.addItem(new SingleString(st2.toString()));
			break;
		// The four number cases below read amounts from all facts in fact order via parseNumbers,
		// which returns null when no text was found.
		case MaxInString: {
			List<BigDecimal> list = parseNumbers();
			BigDecimal dec = this.maxOf(list);
			if (dec != null) {
				seq.addItem(new SingleDecimal(dec));
			}
		}
			break;
		case MinInString: {
			List<BigDecimal> list = parseNumbers();
			BigDecimal dec = this.minOf(list);
			if (dec != null) {
				seq.addItem(new SingleDecimal(dec));
			}
		}
			break;
		// First amount of the first fact that yielded any; LastNumInString below takes the final
		// amount of the last such fact.
		case FirstNumInString: {
			List<BigDecimal> list = parseNumbers();
			if (list != null && list.size() > 0) {
				seq.addItem(new SingleDecimal(list.get(0)));
			}
		}
			break;
		case LastNumInString: {
			List<BigDecimal> list = parseNumbers();
			if (list != null && list.size() > 0) {
				seq.addItem(new SingleDecimal(list.get(list.size() - 1)));
			}
		}
			break;
		// Converts each fact's text from HTML and joins them with CRLF; the counter rises for
		// every fact, so an empty text still produces a line break.
		case HtmlAsText:
			StringBuilder tb = new StringBuilder();
			int i = 0;
			for (Fact f1 : facts) {
				String text = (f1 instanceof Fact) ? getFactText(f1) : f1.getInnerText();
				text = Html2Text.toText(text);
				if (i++ != 0) {
					tb.append("\r\n");
				}
				tb.append(text);
			}
			seq.addItem(new SingleString(tb.toString()));
			break;
		// Parameters have the form enumType|level|subType; empty tokens are preserved, so "T||S"
		// keeps S as the third token, and level is 1 when the second token is missing.
		case EnumCode:
			// Only the first fact's text is looked up; an unknown code adds no item and is logged
			// only when the context agrees to report it.
			String s = facts.get(0).getInnerText();
			try {
				if (!StringUtils.isEmpty(s)) {
					String[] paras = StringUtils.splitPreserveAllTokens(itemType.getProcessParams(), '|');
					String enumType = paras[0];
					int level = paras.length > 1 ? Int32.parse(paras[1], 1) : 1;
					String subType = paras.length > 2 ? paras[2] : null;
					XbrlDB db = this.sheetContext.getLogic().getXbrlDB();
					String code;
					if (StringUtils.isEmpty(subType)) {
						code = db.getEnumCode(enumType, s, level);
					} else {
						code = db.getEnumCode(enumType, s, level, subType);
					}
					if (!StringUtils.isEmpty(code)) {
						seq.addItem(new SingleString(code));
					} else if (sheetContext.getContext().reportUnknownEnum(s, level)) {
						if (logger2.isInfoEnabled()) {
							logger2.warn("enum code not found: " + s);
						}
					}

				}
			} catch (Throwable e) {
				// A null parameter string makes splitPreserveAllTokens return null, so indexing it
				// throws and this prints the expected parameter format.
				System.out.println("enumCode: " + itemType.getProcessExpr() + ", 格式: enumType|level|subType或enumType|level");
				e.printStackTrace();
			}
			break;
		// Converts the first fact's text with the mapping parameters through DataFixer; any
		// failure leaves the sequence empty.
		case StringAsNum: {
			String text;
			s = facts.get(0).getInnerText();
			text = "";
			try {
				String paras = itemType.getProcessParams();
				text = DataFixer.stringAsNum(s, paras, sheetContext);
				seq.addItem(new SingleString(text));
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		}
		// Keeps the first occurrence of each exact text-plus-unit string in order and joins them
		// with a full-width comma, unlike AsWord's substring check.
		case StringAggDistinct: {
			List<String> strList = new ArrayList<>();
			for (Fact f1 : facts) {
				String t = f1.getInnerText();
				if (!StringUtils.isEmpty(t)) {
					Unit u = f1.getUnit();
					if (u != null) {
						t += xbrlDb.toChinese(u);
					}
					if (!strList.contains(t)) {
						strList.add(t);
					}
				}
			}
			seq.addItem(new SingleString(StringUtils.join(strList, "，")));
		}
			break;
		// Numeric facts and facts without a concept are passed through unchanged; other facts may
		// have their inner text rewritten in place, and recordChange logs each rewrite.
		default:
			for (Fact f1 : facts) {
				boolean isHandled = false;
				if (f1.getConcept() == null || f1.getConcept().isSimpleNumeric()) {
					seq.addItem(f1);
					continue;
				}

				s = f1.getInnerText();
				if (s != null) {
					int oldSized = s.length();
					String text = this.removeNoteText(s, f1);
					// 脚注
					if (oldSized < 50 && StringUtils.isEmpty(text)) {
						XbrlInstance inst = f1.getXbrlInstance();
						if (inst != null) {
							List<Footnote> list2 = inst.getFootnotes(f1);
							if (list2 != null && list2.size() > 0) {
								s = null;
								for (Footnote fn : list2) {
									if (fn.getLang() != null && fn.getLang().startsWith("zh")) {
										String tx = fn.getInnerText();
										if (StringUtils.isEmpty(s)) {
											s = tx;
										} else if (!s.contains(tx)) {
											s += "\n" + fn.getInnerText();
										}
									}
								}
								if (s != null) {
									// Footnote text that starts with a tag is converted to plain
									// text unless the mapping keeps HTML.
									if ((this.itemType.getProcessType() != ProcessType.HtmlAsHtml) && this.startsWithTag(s)) {
										s = Html2Text.toText(s);
									}
									this.recordChange(f1, f1.getInnerText(), s);
									f1.setInnerText(s);
									seq.addItem(f1);
									isHandled = true;
								}
							}
						}
						// When no footnote was used, text reverts to the full inner text so an
						// empty stripped result is not written back.
						if (!isHandled) {
							text = f1.getInnerText();
						}
					}
					if (!isHandled && this.itemType.getProcessType() != ProcessType.HtmlAsHtml && this.startsWithTag(text)) {
						s = Html2Text.toText(text);
						if (!StringUtils.isEmpty(s)) {
							this.recordChange(f1, f1.getInnerText(), s);
							f1.setInnerText(s);
							seq.addItem(f1);
							isHandled = true;
						}
					}
					// Writes the note-stripped text back only when it differs from what the fact
					// already holds.
					if (!isHandled && !text.equals(f1.getInnerText())) {
						this.recordChange(f1, f1.getInnerText(), text);
						f1.setInnerText(text);
						seq.addItem(f1);
						isHandled = true;
					}
				}

				if (!isHandled) {
					seq.addItem(f1);
				}
			}
			break;
		}
		return seq;
	}

	/**
	 * Mirrors computeSequence, but each fact's text is parsed by the nested table into rows and
	 * only the cell at getColumnIndex() (1-based) is used; with index 2, rows ["a","5"] and ["b"]
	 * contribute only "5".
	 */
	private ItemSequence computeNestedSequence(CompiledNestedTable ct) {
		ResultSequence seq = new ResultSequence();
		if (this.facts == null || this.facts.size() == 0) {
			return seq;
		}

		BigDecimal sum;
		switch (itemType.getProcessType()) {
		case Sum:
			sum = null;
			for (Fact f1 : facts) {
				String s = f1.getInnerText();
				BigDecimal val;
				// The try wraps the whole fact, so one cell that does not parse logs an error and
				// skips the remaining rows of that fact.
				try {
					if (!StringUtils.isEmpty(s)) {
						List<String[]> lst = ct.parseValue(s);
						if (lst != null) {
							int icol = ct.getColumnIndex() - 1;
							for (String[] ns : lst) {
								if (icol < ns.length) {
									val = new BigDecimal(ns[icol]);
									if (sum == null) {
										sum = BigDecimal.ZERO;
									}
									sum = sum.add(val);
								}
							}
						}
					}
				} catch (Throwable e) {
					String msg = "invalid number: " + s;
					LogWatch.error(msg);
				}
			}
			if (sum != null) {
				seq.addItem(new SingleDecimal(sum));
			}
			break;
		case SumAsRmb:
			sum = null;
			for (Fact f1 : facts) {
				List<String[]> ls = ct.parseValue(f1.getInnerText());

				if (ls != null) {
					int icol = ct.getColumnIndex() - 1;
					for (String[] ns : ls) {
						if (icol < ns.length) {
							BigDecimal nv = xbrlDb.toRMB(ns[icol], null, f1.getContext());
							if (nv != null) {
								if (sum == null) {
									sum = BigDecimal.ZERO;
								}
								sum = sum.add(nv);
							}
						}
					}
				}
			}
			if (sum != null) {
				seq.addItem(new SingleDecimal(sum));
			}
			break;
		// Unlike the flat case, each qualifying row of the first fact adds its own converted item.
		case AsRmb:
			Fact f = facts.get(0);
			List<String[]> ls = ct.parseValue(f.getInnerText());

			if (ls != null) {
				int icol = ct.getColumnIndex() - 1;
				for (String[] ns : ls) {
					if (icol < ns.length) {
						BigDecimal nv2 = xbrlDb.toRMB(ns[icol], null, f.getContext());
						if (nv2 != null) {
							seq.addItem(new SingleDecimal(nv2));
						}
					}
				}
			}
			break;
		// Counts rows that reach the column across all facts, not the number of facts.
		case Count:
			try {
				int cnts = 0;
				for (Fact f1 : facts) {
					List<String[]> lst = ct.parseValue(f1.getInnerText());
					if (lst != null) {
						int icol = ct.getColumnIndex() - 1;
						for (String[] ns : lst) {
							if (icol < ns.length) {
								cnts++;
							}
						}
					}
				}
				seq.addItem(new SingleInteger(cnts));
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case SumAsString:
			try {
				StringBuilder st2 = new StringBuilder();
				for (Fact f1 : facts) {
					List<String[]> lst = ct.parseValue(f1.getInnerText());
					if (lst != null) {
						int icol = ct.getColumnIndex() - 1;
						for (String[] ns : lst) {
							if (icol < ns.length) {
								if (StringUtils.isEmpty(ns[icol])) {
									continue;
								}
								Unit u = f1.getUnit();
								if (st2.length() > 0) {
									st2.append(",");
								}
								st2.append(ns[icol]);
								if (u != null) {
									String curText = xbrlDb.toChinese(u);
									st2.append(curText);
								}
							}
						}
					}
				}
				seq.addItem(new SingleString(st2.toString()));
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case MaxInString: {
			List<BigDecimal> list = parseNestedNumbers(ct);
			BigDecimal dec = this.maxOf(list);
			if (dec != null) {
				seq.addItem(new SingleDecimal(dec));
			}
		}
			break;
		case MinInString: {
			List<BigDecimal> list = parseNestedNumbers(ct);
			BigDecimal dec = this.minOf(list);
			if (dec != null) {
				seq.addItem(new SingleDecimal(dec));
			}
		}
			break;
		case FirstNumInString: {
			List<BigDecimal> list = parseNestedNumbers(ct);
			if (list != null && list.size() > 0) {
				seq.addItem(new SingleDecimal(list.get(0)));
			}
		}
			break;
		case LastNumInString: {
			List<BigDecimal> list = parseNestedNumbers(ct);
			if (list != null && list.size() > 0) {
				seq.addItem(new SingleDecimal(list.get(list.size() - 1)));
			}
		}
			break;
		case HtmlAsText:
			StringBuilder tb = new StringBuilder();
			int i = 0;
			for (Fact f1 : facts) {
				List<String[]> lst = ct.parseValue(f1.getInnerText());
				if (lst != null) {
					int icol = ct.getColumnIndex() - 1;
					for (String[] ns : lst) {
						if (icol < ns.length) {
							String text = Html2Text.toText(ns[icol]);
							if (i++ != 0) {
								tb.append("\r\n");
							}
							tb.append(text);
						}
					}
				}
			}
			seq.addItem(new SingleString(tb.toString()));
			break;
		case EnumCode:
			// Parameters are parsed once; cells are trimmed and blank ones skipped, and all facts
			// and rows are looked up, not just the first fact.
			try {
				String[] paras = StringUtils.splitPreserveAllTokens(itemType.getProcessParams(), '|');
				String enumType = paras[0];
				int level = paras.length > 1 ? Int32.parse(paras[1], 1) : 1;
				String subType = paras.length > 2 ? paras[2] : null;
				for (Fact f1 : facts) {
					List<String[]> lst = ct.parseValue(f1.getInnerText());
					if (lst != null) {
						int icol = ct.getColumnIndex() - 1;
						for (String[] ns : lst) {
							if (icol < ns.length) {
								String s = (ns[icol] != null) ? ns[icol].trim() : null;
								if (StringUtils.isEmpty(s)) {
									continue;
								}
								String code;
								if (StringUtils.isEmpty(subType)) {
									code = this.xbrlDb.getEnumCode(enumType, s, level);
								} else {
									code = this.xbrlDb.getEnumCode(enumType, s, level, subType);
								}
								if (!StringUtils.isEmpty(code)) {
									seq.addItem(new SingleString(code));
								} else if (this.sheetContext.getContext().reportUnknownEnum(s, level)) {
									if (logger2.isInfoEnabled()) {
										logger2.warn("enum code not found: " + s);
									}
								}
							}
						}
					}
				}
			} catch (Throwable e) {
				System.out.println("enumCode: " + itemType.getProcessExpr() + ", 格式: enumType|level|subType或enumType|level");
				e.printStackTrace();
			}
			break;
		// Uses the first fact's raw text without the nested table, exactly as in computeSequence.
		case StringAsNum: {
			String text;
			String s = facts.get(0).getInnerText();
			text = "";
			try {
				String paras = itemType.getProcessParams();
				text = DataFixer.stringAsNum(s, paras, sheetContext);
				seq.addItem(new SingleString(text));
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		}
		case StringAggDistinct:
			try {
				List<String> strList = new ArrayList<>();
				for (Fact f1 : facts) {
					List<String[]> ls2 = ct.parseValue(f1.getInnerText());
					if (ls2 != null) {
						int icol = ct.getColumnIndex() - 1;
						for (String[] ns : ls2) {
							if (icol < ns.length) {
								String t = ns[icol];
								if (!StringUtils.isEmpty(t)) {
									Unit u = f1.getUnit();
									if (u != null) {
										t += xbrlDb.toChinese(u);
									}
									if (!strList.contains(t)) {
										strList.add(t);
									}
								}
							}
						}
					}
				}
				seq.addItem(new SingleString(StringUtils.join(strList, "，")));
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		// Every qualifying cell becomes its own string item, so one fact can contribute several
		// items.
		default:
			try {
				for (Fact f1 : facts) {
					List<String[]> lst = ct.parseValue(f1.getInnerText());
					if (lst != null) {
						int icol = ct.getColumnIndex() - 1;
						for (String[] ns : lst) {
							if (icol < ns.length) {
								seq.addItem(new SingleString(ns[icol]));
							}
						}
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		}
		return seq;
	}

	/**
	 * Concatenates, in fact order, the amounts parseAmounts finds in each fact's text; returns
	 * null rather than an empty list when facts is null or no fact has text, so callers check for
	 * null.
	 */
	private List<BigDecimal> parseNumbers() {
		List<BigDecimal> list = null;
		if (this.facts == null) {
			return null;
		}
		for (Fact f1 : facts) {
			String s = null;
			if (f1 instanceof Fact) {
				s = f1.getInnerText();
			} else {
				try {
					s = f1.getString();
				} catch (Exception ex) {
				}
			}
			if (s != null) {
				List<BigDecimal> list2 = this.parseAmounts(s);
				if (list == null) {
					list = list2;
				} else {
					list.addAll(list2);
				}
			}
		}
		return list;
	}

	/**
	 * Same accumulation as parseNumbers, but over the nested-table cells at the column index
	 * instead of whole fact texts.
	 */
	private List<BigDecimal> parseNestedNumbers(CompiledNestedTable ct) {
		List<BigDecimal> list = null;
		if (this.facts == null) {
			return null;
		}
		for (Fact f1 : facts) {
			List<String[]> lst = ct.parseValue(f1.getInnerText());
			if (lst != null) {
				int icol = ct.getColumnIndex() - 1;
				for (String[] ns : lst) {
					if (icol < ns.length) {
						String s = ns[icol];
						if (s != null) {
							List<BigDecimal> list2 = this.parseAmounts(s);
							if (list == null) {
								list = list2;
							} else {
								list.addAll(list2);
							}
						}
					}
				}
			}
		}
		return list;
	}

	@Override
	ItemSequence getItems() {
		ItemSequence seq = computeSequence();
		String expr = itemType.getProcessExpr();
		if (StringUtils.isEmpty(expr)) {
			return seq;
		}
		Expression compile = this.sheetContext.getContext().getCompiledExpression(expr, sheetContext);
		if (compile != null) {
			try {
				compile.bindVariable(XdbContext.valueName, seq);
				ArrayList<QName> vars = (ArrayList<QName>) (ArrayList) XQueryExtensions.GetVariables(compile);
				for (QName name : vars) {
					// A variable named after this column itself would make the column depend on
					// its own value, so it is bound to an empty sequence and an error is logged.
					if (name.getLocalPart().equals(column.getColumnName())) {
						logger2.error(column.getColumnName() + " 死循环，引用自己。");
						compile.bindVariable(name, new ResultSequence());
					} else if (name.equals(XdbContext.valueName)) {
						continue;
					} else if (XdbContext.reportEndDateName.equals(name) // 报告期末日期参数
							|| XdbContext.reportMarkDateName.equals(name) // 审计签字日期
					) {
						compile.bindVariable(name, new SingleString(this.sheetContext.getContext().getReportEndDate()));
					} else if (XdbContext.reportTypeName.equals(name)) // 报告类型
					{
						compile.bindVariable(name, new SingleString(this.sheetContext.getContext().getReportType()));
					} else if (XdbContext.stockCodeName.equals(name)) // 股票代码
					{
						compile.bindVariable(name, new SingleString(this.sheetContext.getContext().getStockCode()));
					} else if (this.variableSource != null) {
						ItemSequence var = variableSource.getSequenceByColumn(name.getLocalPart());
						if (var == null) {
							String value = this.sheetContext.getContext().getResolvedValue(name);
							if (!StringUtils.isEmpty(value)) {
								var = new ResultSequence();
								((ResultSequence) var).addItem(new SingleString(value));
							}
						}

						if (var == null) {
							var = new ResultSequence();
						}
						compile.bindVariable(name, var);
					}
				}
				// On either exception seq keeps the base sequence, since evaluate did not return;
				// the evaluation branch also dumps the instance when $value had text.
				seq = compile.evaluate();
			} catch (CompilationException e2) {
				logger2.error(column.getConfigTable().getTableName() + "." + column.getColumnName() + " Expr:" + expr);
			} catch (EvaluationException e3) {
				String ctxText = seq != null ? seq.toString() : "";
				logger2.warn(column.getConfigTable().getTableName() + "." + column.getColumnName() + " Expr:" + expr + " $value:" + ctxText);
				logger2.warn("eval exeption: " + e3.getMessage());
				if (!StringUtils.isEmpty(ctxText)) {
					sheetContext.getLogic().dumpInstance();
				}
			}
		} else {
			logger2.error(column.getConfigTable().getTableName() + "." + column.getColumnName() + " Compile Expr:" + expr);
		}
		return seq;
	}

	@Override
	public String toString() {
		if (this.items != null) {
			if (this.items.size() == 1) {
				try {
					return this.items.get(0).getString();
				} catch (EvaluationException e) {
					e.printStackTrace();
				}
			}
			return "";
		}
		ItemSequence seq = getItems();
		String s;
		try {
			if (!seq.moveToNextItem()) {
				return "";
			}
			s = seq.getString();
		} catch (EvaluationException e) {
			logger2.warn(column.getColumnName() + "@" + column.getLineNo() + " getSubString()", e);
			s = "";
		}
		s = passThrough(s);
		// In debug mode a decimal column whose text does not parse as a Decimal is logged but
		// still returned.
		if (this.sheetContext.isXbrlDebug()) {
			if (!StringUtils.isEmpty(s) && column.isDecimal()) {
				Decimal dec = Decimal.parse(s);
				if (dec == null) {
					logger2.warn(column.getColumnName() + "@" + column.getLineNo() + " = " + s);
				}
			}
		}
		return s;
	}

	private String passThrough(String s) {
		return s;
	}

	// 缺省值为NoFacts
	private List<Fact> facts;

	/**
	 * Cached by getWordCc once a fact with a tag is found.
	 */
	private WordCC word;

	/**
	 * Null when the column mapping is not a MapItemType; computeSequence and getItems dereference
	 * it.
	 */
	private MapItemType itemType;

	private XbrlDB xbrlDb;

	private ConfigColumn column;

	private ColumnContext sheetContext;

	/**
	 * Row that supplies expression variables in getItems; set by withColumn or bindRow, and its
	 * absence changes isValueEmpty.
	 */
	private XdbRecord variableSource;

	/**
	 * Filled once by getTextAt and never reset, so later changes to the facts or row do not alter
	 * parts already split.
	 */
	private String[] varcharParts;

	/**
	 * A null fact list is replaced by a list of Fact.NoFacts; the column, mapping and XbrlDB are
	 * all taken from the context, which must not be null.
	 */
	FactValue(List<Fact> fact, ColumnContext context) {
		this.facts = (fact == null) ? Arrays.asList(Fact.NoFacts) : fact;
		this.sheetContext = context;
		this.column = context.getColumn();
		this.itemType = column.mapping instanceof MapItemType ? (MapItemType) column.mapping : null;
		this.xbrlDb = this.sheetContext.getLogic().getXbrlDB();
	}

	@Override
	void collectNames(QName dim, Set<XdbFilter> names) {
		if (this.facts != null && dim != null) {
			for (Fact fact : facts) {
				Context ctx = fact.getContext();
				if (ctx != null) {
					MemberElement mem = ctx.getDimensionValue(dim);
					if (mem == null) {
						names.add(new QNameKey(QName.Empty));
					} else if (mem.isExplicitMember()) {
						try {
							names.add(new QNameKey(mem.getQName()));
						} catch (EvaluationException e) {
							e.printStackTrace();
						}
					} else {
						Object content = mem.getDimensionContent();
						if (content instanceof XdmElement) {
							names.add(new ElementValue((XdmElement) content));
						}
					}
				}
			}
		}
	}

	@Override
	XdbValue withColumn(XdbRecord r, ConfigColumn c) {
		variableSource = r;
		if (this.facts == null || this.facts.size() == 0) {
			return this;
		}
		QName[] dynas = c.getDynamicAxis2();
		QName[] dynaNo = c.getDynamicNonXDT2();
		if ((dynaNo == null || dynaNo.length == 0) && (dynas == null || dynas.length == 0)) {
			return this;
		}
		List<Fact> list2 = null;
		List<Fact> list = this.facts;
		// fact 需要过滤
		if (dynas != null && dynas.length != 0) {
			for (QName dim : dynas) {
				list2 = new ArrayList<>();
				XdbFilter filter = r.getOccurrence(dim);
				// No occurrence on the row keeps only facts whose context lacks the dimension;
				// facts without a context are dropped in every branch.
				if (filter == null) { // empty
					for (int i = 0; i < list.size(); i++) {
						Fact fact = list.get(i);
						Context ctx = fact.getContext();
						if (ctx == null) {
							continue;
						}
						MemberElement mem = ctx.getDimensionValue(dim);
						if (mem == null) { // 没有此blockAxis
							list2.add(fact);
						}
					}
				} else if (filter.isEmpty()) {
					QName curName = filter.getName();
					if (curName == null || curName.isEmpty()) {
						for (int i = 0; i < list.size(); i++) {
							Fact fact = list.get(i);
							Context ctx = fact.getContext();
							if (ctx == null) {
								continue;
							}
							MemberElement mem = ctx.getDimensionValue(dim);
							if (mem == null) { // 没有此blockAxis
								list2.add(fact);
							}
						}
					} else {
						for (int i = 0; i < list.size(); i++) {
							Fact fact = list.get(i);
							Context ctx = fact.getContext();
							if (ctx == null) {
								continue;
							}
							MemberElement mem = ctx.getDimensionValue(dim);
							if (mem == null) { // 没有此blockAxis
								continue;
							}
							// An empty filter with a name keeps facts whose member content equals
							// that name; a filter of any type not handled here leaves list2 empty
							// and drops all facts.
							if (curName.equals(mem.getDimensionContent())) {
								list2.add(fact);
							}
						}
					}
				} else if (filter instanceof ElementValue) {
					Object target = ((ElementValue) filter).element;
					if (target != null) {
						for (int i = 0; i < list.size(); i++) {
							Fact fact = list.get(i);
							Context ctx = fact.getContext();
							if (ctx == null) {
								continue;
							}
							MemberElement mem = ctx.getDimensionValue(dim);
							if (mem == null) {
								continue; // 没有此blockAxis
							}
							Object content = mem.getDimensionContent();
							// Typed members match when the element content is structurally equal
							// by SEqual2 to the filter's element.
							if ((content instanceof XdmElement) && (EqualExtensions.SEqual2((XdmElement) target, (XdmElement) content))) {
								list2.add(fact);
							}
						}
					}
				}
				list = list2;
			}
		}

		if (dynaNo != null && dynaNo.length != 0) {
			for (QName no : dynaNo) {
				list2 = new ArrayList<>();
				XdbFilter filter = r.getOccurrence(no);
				if (filter == null) { // empty
					for (int i = 0; i < list.size(); i++) {
						Fact fact = list.get(i);
						Context ctx = fact.getContext();
						if (ctx == null) {
							continue;
						}
						// Non-XDT axes are located with findElement instead of a dimension lookup;
						// with no occurrence, only facts lacking the element are kept.
						XdmElement elem = this.findElement(ctx, no);
						if (elem == null) {
							list2.add(fact);
						}
					}
				} else if (filter instanceof ElementKey) {
					Object target = ((ElementKey) filter).element;
					if (target != null) {
						for (int i = 0; i < list.size(); i++) {
							Fact fact = list.get(i);
							Context ctx = fact.getContext();
							if (ctx == null) {
								continue;
							}
							XdmElement elem = this.findElement(ctx, no);
							if (elem != null && ((((ElementKey) filter).element == elem) || EqualExtensions.SEqual2((((ElementKey) filter).element), elem))) {
								list2.add(fact);
							} else if (list2.isEmpty()) { // 默认
								String s = ctx.getId();
								if (StringUtils.endsWith(s, "_1") && (ctx.getScenario() == null) && (c.matchAnyIgnore(no))) {
									list2.add(fact);
								}
							}
						}
					}
				}
				list = list2;
			}
		}
		// Returns null, not an empty value, when filtering leaves no facts.
		if (list == null || list.size() == 0) {
			return null;
		}
		return new FactValue(list, sheetContext);
	}

	/**
	 * Puts the leading part of s that fits in len UTF-8 bytes into ss.value and returns the rest;
	 * a string shorter than len bytes goes whole into ss.value and "" is returned.
	 */
	static String truncateUtf8(String s, int len, MutableString ss) {
		ss.value = null;
		String s2;
		try {
			if (s.getBytes("UTF8").length < len) {
				ss.value = s;
				return "";
			}
			// Starts from at most len characters and drops one at a time until the bytes fit; with
			// len 4, "中文ab" shrinks from 8 bytes to "中" (3 bytes) and returns "文ab".
			s2 = s.substring(0, Math.min(len, s.length()));
			try {
				while (s2.getBytes("UTF8").length > len) {
					s2 = s.substring(0, s2.length() - 1);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			ss.value = s2;
			return s.substring(s2.length());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Character-count counterpart of truncateUtf8: with len 3, "abcdef" puts "abc" in ss.value and
	 * returns "def".
	 */
	static String truncateChars(String s, int len, MutableString ss) {
		ss.value = null;
		if (s.length() < len) {
			ss.value = s;
			return "";
		}
		String s2 = s.substring(0, len);
		ss.value = s2;
		return s.substring(s2.length());
	}

	@Override
	public String getTextAt(int ipart) {
		String s = toString();
		int varlen = column.getVarcharLength(xbrlDb.getVarcharAutoScale(), xbrlDb.getDBType());
		if (varlen == 0) { // not varchar
			return s;
		}
		if (this.varcharParts == null && s != null) {
			MutableString ms = new MutableString();
			// The loop stops when a truncate call yields an empty head; a 7-character string with
			// length 3 becomes "abc", "def", "g", and an empty string leaves no parts, so every
			// index gives null.
			while (s != null) {
				if (xbrlDb.isVarcharLengthInByte()) {
					s = truncateUtf8(s, varlen, ms);
				} else {
					s = truncateChars(s, varlen, ms);
				}
				if (StringUtils.isEmpty(ms.value)) {
					break;
				}
				if (this.varcharParts == null) {
					this.varcharParts = new String[] { ms.value };
				} else {
					this.varcharParts = ArrayUtil.append(this.varcharParts, ms.value);
				}
			}
		}
		// Indexes past the last part return null.
		if (this.varcharParts != null) {
			if (ipart < this.varcharParts.length) {
				return this.varcharParts[ipart];
			}
		}
		return null;
	}

	@Override
	void bindRow(XdbRecord row) {
		this.variableSource = row;
	}

	@Override
	boolean isReadOnly() {
		if (this.facts == null || this.facts.size() == 0) {
			return true;
		}
		return false;
	}

	@Override
	void collectRefs(QName dim, Set<XdbFilter> names) {
		if (this.facts != null && dim != null) {
			for (Fact f : facts) {
				Context ctx = f.getContext();
				if (ctx == null) {
					continue;
				}
				Segment seg = ctx.getSegment();
				XdmElement el;
				if (seg != null) {
					el = seg.element(dim);
					if (el != null) {
						names.add(new ElementKey(el));
						continue;
					}
				}
				Scenario scenario = ctx.getScenario();
				if (scenario == null) {
					continue;
				}
				el = scenario.element(dim);
				if (el == null) {
					continue;
				}
				names.add(new ElementKey(el));
			}
		}
	}

	@Override
	void applyResults(XdbResults results) {
		if (this.facts != null && facts.size() > 0) {
			for (Fact f : facts) {
				results.addSavedFact(f);
			}
		}
	}

	private static final Logger logger2 = LoggerFactory.getLogger(FactValue.class);

	@Override
	Object getValueAt(int ipart) {
		return this.getValueAt2(ipart);
	}

	@Override
	void applyFacts(Map<Fact, Object> toSave, ConfigColumn cc) {
		if (this.facts != null && toSave != null) {
			for (Fact f : facts) {
				Object cc2 = toSave.get(f);
				if (cc2 == null) {
					toSave.put(f, cc);
				} else if (cc2 instanceof ConfigColumn) {
					if (cc2 != cc) {
						toSave.put(f, new ConfigColumn[] { (ConfigColumn) cc2, cc });
					}
				} else if (cc2 instanceof ConfigColumn[]) {
					int k = ArrayUtil.find((ConfigColumn[]) cc2, cc);
					if (k == -1) {
						cc2 = ArrayUtil.append((ConfigColumn[]) cc2, cc, ConfigColumn.class);
						toSave.put(f, (ConfigColumn[]) cc2);
					}
				}
			}
		}
	}
}
