/*
 * Turns a list of XBRL facts or other XQuery items, matched to one configured output column, into
 * the value written for that column. The constructor takes the items and a ColumnContext, and from
 * it the column, its MapItemType mapping and the XbrlDB. withColumn or bindRow must set the record
 * scope first; withColumn also narrows the items by the column's dynamic dimensions and returns a
 * new instance over the survivors. getItems reduces the items by the mapping's process type, using
 * the nested-table variant when one is configured, then evaluates an optional process expression
 * with record and report variables bound. toString, getTextAt and getValueAt read that result and
 * split it into varchar-sized chunks, while applyFacts, applyResults, collectNames and collectRefs
 * report the underlying facts and their dimension members to the caller.
 */
package net.obsavex.xbrl.db.storage;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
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
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.dt.SingleDecimal;
import system.qizx.xquery.dt.SingleInteger;
import system.qizx.xquery.dt.SingleString;
import system.text.Html2Text;
import system.xmlmind.util.ArrayUtil;

/**
 * 基于Fact的值管理
 */
class FactItemValue extends XdbValue {
    /**
     * Source items, either facts or plain XQuery items; the constructor turns a null list into an
     * empty one, and withColumn builds new instances over filtered sublists instead of changing
     * this list.
     */
    private List<Item> items3;
    private static final Logger logger3 = LoggerFactory.getLogger(FactItemValue.class);
    /**
     * Cached word reference; getWordCc fills it from the items' element attributes, or loadWordCc
     * fills it from a referenced record column, and whichever runs first wins.
     */
    private WordCC wordCc;
    /**
     * The column's mapping, which supplies the process type, its parameters, the optional process
     * expression and the compiled nested table.
     */
    private MapItemType itemType;
    private XbrlDB xbrlDb;
    private ConfigColumn column;
    /**
     * Chunks of toString cut to the column's varchar length; getTextAt fills them on its first
     * call and every later call reuses them.
     */
    private String[] varcharParts;

    @Override
    void applyFacts(Map<Fact, Object> savedFacts, ConfigColumn column2) {
        // Non-fact items are ignored, and nothing happens without a map to write into.
        if (items3 == null || savedFacts == null) return;
        for (Item item : items3) {
            if (item instanceof Fact) {
                Fact f = (Fact) item;
                Object exist = savedFacts.get(f);
                if (exist == null)
                    savedFacts.put(f, column2);
                else if (exist instanceof ConfigColumn) {
                    // Identity comparison, so storing the same column object twice keeps the
                    // single value rather than creating a two-element array.
                    if (exist != column2)
                        savedFacts.put(f, new ConfigColumn[]{(ConfigColumn) exist, column2});
                } else if (exist instanceof ConfigColumn[]) {
                    ConfigColumn[] s = (ConfigColumn[]) exist;
                    // Appends only when the column is absent, so the array never holds duplicates.
                    int i = ArrayUtil.find(s, column2);
                    if (i == -1) {
                        savedFacts.put(f, ArrayUtil.append(s, column2, ConfigColumn.class));
                    }
                }
            }
        }
    }

    @Override
    public Fact getFirstFact() {
        if (items3 == null || items3 == null)
            return null;
        for (Item item : items3) {
            if (item instanceof Fact)
                return (Fact) item;
        }
        return null;
    }

    /**
     * 读取相关字ID或标识
     */
    @Override
    WordCC getWordCc() {
        if (wordCc != null || items3 == null || items3.size() <= 0) return wordCc;
        for (Item item : items3) {
            if (!item.isNode())
                continue;
            Node n = null;
            try {
                // If reading the node fails, n stays null and the instanceof check below skips the
                // item.
                n = item.getNode();
            } catch (EvaluationException e) {
                e.printStackTrace();
            }
            if (!(n instanceof XdmElement))
                continue;
            XdmElement e = (XdmElement) n;
            String tag = e.getAttributeValue(XdbValue.tag);
            if (StringUtils.isEmpty(tag))
                continue;
            String id = e.getAttributeValue(XdbValue.id);
            wordCc = new WordCC(tag, id);
            break;
        }
        return wordCc;
    }

    @Override
    boolean isNullValue() {
        if (itemType == null || !itemType.isIgnoreValue())
            return false;
        return true;
    }

    @Override
    boolean isValueEmpty() {
        if (items3 != null && items3.size() > 0)
            return !StringUtils.isEmpty(this.toString());
        if (itemType != null) {
            if (scope == null && !StringUtils.isEmpty(itemType.getProcessExpr()))
                return false;
            return !StringUtils.isEmpty(this.toString());
        }
        return false;
    }

    @Override
    ConfigColumn getColumnConfig() {
        return this.column;
    }

    /**
     * Column context supplying the column, the logic object (XbrlDB and source texts), the shared
     * context for compiled expressions and report metadata, and the debug and trace flags.
     */
    private ColumnContext runtime;

    /**
     * Reduces items3 to a sequence according to the mapping's ProcessType. A valid nested table
     * takes precedence and delegates to processNestedItems; otherwise one switch branch builds the
     * result. With no items it returns an empty sequence.
     */
    private ItemSequence processItems() {
        ResultSequence processed = new ResultSequence();
        if (items3 == null || items3.size() == 0) return processed;
        ProcessType dataProcess = itemType.getProcessType();
        CompiledNestedTable nt = itemType.getCompiledNestedTable();
        // 处理嵌套表
        if (nt != null && nt.isValid()) {
            //如果nt格式定义正确
            try {
                // If the nested path throws, this method returns null instead of a sequence, and
                // getItems passes that null on.
                return processNestedItems(nt);
            } catch (EvaluationException e) {
                e.printStackTrace();
                return null;
            }
        }
        switch (dataProcess) {
            // Uses only the first item: a fact is converted by xbrlDb.toRMB, anything else is read
            // as a decimal, and a null result adds nothing.
            case AsRmb: {
                Item first = items3.get(0);
                Fact ff = (first instanceof Fact) ? (Fact) first : null;
                BigDecimal fv = null;
                try {
                    fv = (ff != null) ? xbrlDb.toRMB(ff) : first.getDecimal();
                } catch (EvaluationException e) {
                    e.printStackTrace();
                }
                if (fv != null)
                    processed.addItem(new SingleDecimal(fv));
                break;

            }

            // total stays null until the first non-null amount, so inputs that all convert to null
            // give an empty sequence rather than zero. Example: amounts 100 and null give 100.
            case SumAsRmb: {
                BigDecimal total = null;
                for (Item item : items3) {
                    Fact f = (item instanceof Fact) ? (Fact) item : null;
                    BigDecimal a = null;
                    try {
                        a = (f != null) ? xbrlDb.toRMB(f) : item.getDecimal();
                    } catch (EvaluationException e) {
                        e.printStackTrace();
                    }
                    if (a != null) {
                        if (total == null)
                            total = BigDecimal.ZERO;
                        total = total.add(a);
                    }
                }
                if (total != null)
                    processed.addItem(new SingleDecimal(total));
                break;
            }
            // Facts contribute their rounded decimal text and other items their string. Text that
            // BigDecimal cannot parse is logged and skipped. Example: "12.5", "abc" and "7" give
            // 19.5 with one logged error.
            case Sum: {
                BigDecimal total = null;
                for (Item item : items3) {
                    Fact f = (item instanceof Fact) ? (Fact) item : null;
                    String text = null;
                    try {
                        text = (f != null) ? f.getDecimalRoundedValue() : item.getString();
                        if (!StringUtils.isEmpty(text)) {
                            BigDecimal a = new BigDecimal(text);
                            if (total == null)
                                total = BigDecimal.ZERO;
                            total = total.add(a);
                        }
                    } catch (Throwable e) {
                        LogWatch.error("invalid number: " + text);
                    }
                }
                if (total != null)
                    processed.addItem(new SingleDecimal(total));
                break;
            }
            // Converts each item's text from HTML to plain text and joins the pieces with CRLF; n
            // counts the appended pieces so the separator goes only between them. One string is
            // always added, possibly empty.
            case HtmlAsText: {
                String text = null;
                StringBuilder sb = new StringBuilder();
                int n = 0;
                for (Item item : items3) {
                    try {
                        text = (item instanceof Fact) ? getFactText((Fact) item) : item.getString();
                        text = Html2Text.toText(text);
                        if (n++ != 0) sb.append("\r\n");
                        sb.append(text);
                    } catch (EvaluationException e) {
                        e.printStackTrace();
                    }
                }
                processed.addItem(new SingleString(sb.toString()));
                break;
            }
            // Prefers the source text the logic object gives for each item, passing null for
            // non-facts. Such text is skipped when the buffer already contains it as a substring,
            // so "A" is dropped after "AB". Otherwise it falls back to the inner text plus the
            // unit's Chinese name, with no duplicate check.
            case AsWord: {
                String text = null;
                StringBuilder sb = new StringBuilder();
                for (Item item : items3) {
                    try {
                        Fact f = (item instanceof Fact) ? (Fact) item : null;
                        text = runtime.getLogic().getSourceText(f);
                        if (!StringUtils.isEmpty(text)) {
                            if (sb.indexOf(text) != -1)
                                continue;
                            if (sb.length() > 0)
                                sb.append(",");
                            sb.append(text);
                        } else {
                            text = (f != null) ? f.getInnerText() : item.getString();
                            if (!StringUtils.isEmpty(text)) {
                                Unit ut = (f != null) ? f.getUnit() : null;
                                if (sb.length() > 0)
                                    sb.append(",");
                                sb.append(text);
                                if (ut != null)
                                    sb.append(xbrlDb.toChinese(ut));
                            }
                        }
                    } catch (EvaluationException e) {
                        e.printStackTrace();
                    }
                }
                processed.addItem(new SingleString(sb.toString()));
                break;
            }
            // Counts items, whatever their content.
            case Count: {
                processed.addItem(new SingleInteger(items3.size()));
                break;
            }
            // Joins the non-empty texts with commas, each followed by its fact's unit name when
            // there is a unit. No arithmetic is done: "5" and "7" become "5,7" plus unit names.
            case SumAsString: {
                String text;
                StringBuilder sb = new StringBuilder();
                for (Item item : items3) {
                    try {
                        Fact f = (item instanceof Fact) ? (Fact) item : null;
                        text = (f != null) ? f.getInnerText() : item.getString();
                        if (!StringUtils.isEmpty(text)) {
                            Unit ut = (f != null) ? f.getUnit() : null;
                            if (sb.length() > 0)
                                sb.append(",");
                            sb.append(text);
                            if (ut != null)
                                sb.append(xbrlDb.toChinese(ut));
                        }
                    } catch (EvaluationException e) {
                        e.printStackTrace();
                    }
                }
                processed.addItem(new SingleString(sb.toString()));
                break;
            }
            // Maximum of all numbers that parseAmounts finds in the item texts; nothing is added
            // when no number is found.
            case MaxInString: {
                List<BigDecimal> vs = collectDecimals();
                BigDecimal max = maxOf(vs);
                if (max != null)
                    processed.addItem(new SingleDecimal(max));
                break;
            }
            case MinInString: {
                List<BigDecimal> vs = collectDecimals();
                BigDecimal min = minOf(vs);
                if (min != null)
                    processed.addItem(new SingleDecimal(min));
                break;
            }
            // The first and last branches take the first or last number in item order, which is
            // also the order within each text.
            case FirstNumInString: {
                List<BigDecimal> vs = collectDecimals();
                if (vs != null && vs.size() > 0)
                    processed.addItem(new SingleDecimal(vs.get(0)));
                break;
            }
            case LastNumInString: {
                List<BigDecimal> vs = collectDecimals();
                if (vs != null && vs.size() > 0)
                    processed.addItem(new SingleDecimal(vs.get(vs.size() - 1)));
                break;
            }
            // Maps the first item's string through the XbrlDB enum table. Parameters are
            // "enumType|level|subType": the level is -1 when the second field is absent, and a
            // blank subType selects the three-argument lookup.
            case EnumCode: {
                try {
                    Item item = items3.get(0);
                    String enumVal = item.getString();
                    if (!StringUtils.isEmpty(enumVal)) {
                        // splitPreserveAllTokens keeps empty fields, so "type||sub" yields an
                        // empty level field and subType "sub", while "type" alone yields only
                        // psv[0].
                        String[] psv = StringUtils.splitPreserveAllTokens(itemType.getProcessParams(), '|');//par = enumType|level|subType
                        String enumType = psv[0];
                        int level = psv.length > 1 ? Int32.parse(psv[1], 1) : -1;
                        String subType = (psv.length > 2) ? psv[2] : null;
                        XbrlDB db = runtime.getLogic().getXbrlDB();
                        String enumCode = StringUtils.isEmpty(subType) ? db.getEnumCode(enumType, enumVal, level) : db.getEnumCode(enumType, enumVal, level, subType);
                        if (!StringUtils.isEmpty(enumCode))
                            processed.addItem(new SingleString(enumCode));
                        else {
                            //报告一个未知的枚举值
                            if (runtime.getContext().reportUnknownEnum(enumVal, level) && logger3.isInfoEnabled()) {
                                logger3.warn("enum code not found: " + enumVal);
                            }
                        }
                    }
                } catch (Throwable th) {
                    // Any failure, including a missing parameter string, prints the expected
                    // parameter format and adds nothing to the result.
                    System.out.println("enumCode: " + itemType.getProcessExpr() + ", 格式: enumType|level|subType或enumType|level");
                    th.printStackTrace();
                }
                break;
            }
            // Converts the first item's string with DataFixer.stringAsNum, using the process
            // parameters as the format.
            case StringAsNum: {
                try {
                    Item item = items3.get(0);
                    String entry = item.getString();
                    String fmt = itemType.getProcessParams();
                    processed.addItem(new SingleString(DataFixer.stringAsNum(entry, fmt, runtime)));
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                break;
            }
            // Each non-empty item string, followed by the unit's Chinese name when the item is a
            // fact with a unit, is kept once in first-seen order and joined with a full-width
            // comma. Example: "3"+unit seen twice and "4"+unit give two entries.
            case StringAggDistinct: {
                List<String> entries = new ArrayList<>();
                for (Item item : items3) {
                    String entry = null;
                    try {
                        entry = item.getString();
                    } catch (EvaluationException e) {
                        e.printStackTrace();
                    }
                    if (!StringUtils.isEmpty(entry)) {
                        Unit unit = (item instanceof Fact) ? ((Fact) item).getUnit() : null;
                        if (unit != null)
                            entry += xbrlDb.toChinese(unit);
                        if (!entries.contains(entry))
                            entries.add(entry);
                    }
                }
                processed.addItem(new SingleString(StringUtils.join(entries, "，")));
                break;
            }
            // Passes the items through unchanged, except that facts of non-numeric concepts get
            // their inner text cleaned in place: note text removed, a Chinese footnote substituted
            // when nothing is left, and HTML stripped. Each input item yields exactly one output
            // item, in the same order.
            default: {
                for (Item item : items3) {
                    String innerText;
                    boolean converted = false;
                    if (item instanceof Fact) {
                        Fact f = (Fact) item;
                        //如果为文本节点，过滤掉外部标签
                        if (f.getConcept() != null && !f.getConcept().isSimpleNumeric()) {
                            innerText = f.getInnerText();
                            if (innerText != null) {
                                int oldLength = innerText.length();
                                //移除脚注
                                innerText = removeNoteText(innerText, f);
                                //尝试读取脚注
                                if (oldLength < 50 && StringUtils.isEmpty(innerText)) {
                                    XbrlInstance xi = f.getXbrlInstance();
                                    if (xi != null) {
                                        List<Footnote> list = xi.getFootnotes(f);
                                        if (list != null && list.size() > 0) {
                                            String listText = null;
                                            for (Footnote footnote : list) {
                                                // Only footnotes whose language starts with "zh"
                                                // count; later notes are appended on a new line
                                                // unless the gathered text already contains them.
                                                if (footnote.getLang() != null && footnote.getLang().startsWith("zh")) {
                                                    String note = footnote.getInnerText();
                                                    if (StringUtils.isEmpty(listText))
                                                        listText = note;
                                                    else if (!listText.contains(note))
                                                        listText += "\n" + footnote.getInnerText();
                                                }
                                            }
                                            if (listText != null) {
                                                // recordChange receives the old inner text before
                                                // setInnerText overwrites it; HTML in the footnote
                                                // is stripped unless the process type is HtmlAsHtml.
                                                if (itemType.getProcessType() != ProcessType.HtmlAsHtml && startsWithTag(listText))
                                                    listText = Html2Text.toText(listText);
                                                recordChange(f, f.getInnerText(), listText);
                                                f.setInnerText(listText);
                                                processed.addItem(f);
                                                converted = true;
                                            }
                                        }
                                    }
                                    // With no footnote used, innerText is reset to the fact's
                                    // current text, so the comparison below sees no change.
                                    if (!converted)
                                        innerText = f.getInnerText();
                                }
                            }

                            // HTML is stripped only when the text starts with a tag and the plain
                            // result is non-empty; otherwise the original or note-stripped text is
                            // kept.
                            if (!converted && itemType.getProcessType() != ProcessType.HtmlAsHtml && startsWithTag(innerText)) {
                                String plainText = Html2Text.toText(innerText);
                                if (!StringUtils.isEmpty(plainText)) {
                                    recordChange(f, f.getInnerText(), plainText);
                                    f.setInnerText(plainText);
                                    processed.addItem(f);
                                    converted = true;
                                }
                            }
                            // Writes back the note-stripped text when it differs, again recording
                            // the change first.
                            if (!converted && !StringUtils.equals(innerText, f.getInnerText())) {
                                recordChange(f, f.getInnerText(), innerText);
                                f.setInnerText(innerText);
                                processed.addItem(f);
                                converted = true;
                            }
                        }
                    }
                    // Unchanged items go out as the original objects.
                    if (!converted)
                        processed.addItem(item);
                }
                break;
            }
        }
        return processed;
    }

    /**
     * Same process types as processItems, but each item's string is parsed by the nested table
     * into rows, and each row contributes the cell at getColumnIndex(), which counts from 1. Rows
     * too short are skipped. Example: with index 2, row {"a","b"} gives "b" and row {"a"} is
     * skipped.
     */
    private ItemSequence processNestedItems(CompiledNestedTable nt2) throws EvaluationException {
        ResultSequence processed = new ResultSequence();
        if (items3 == null || items3.size() == 0) return processed;
        ProcessType process = itemType.getProcessType();
        // 处理嵌套表
        switch (process) {
            // Unlike the flat case, every qualifying row of the first item yields its own decimal,
            // converted with the first fact's context.
            case AsRmb: {
                Item first = items3.get(0);
                Fact ff = (first instanceof Fact) ? (Fact) first : null;

                List<String[]> vs = nt2.parseValue(first.getString());
                if (vs != null) {
                    int idx = nt2.getColumnIndex() - 1;
                    for (String[] row : vs) {
                        if (idx >= row.length)
                            continue;
                        BigDecimal fv = xbrlDb.toRMB(row[idx], null, (ff != null) ? ff.getContext() : null);
                        if (fv != null)
                            processed.addItem(new SingleDecimal(fv));
                    }
                }
                break;
            }
            // Sums the converted cells of every row of every item, converting without a context.
            case SumAsRmb: {
                BigDecimal total = null;
                for (Item item : items3) {
                    List<String[]> vs = nt2.parseValue(item.getString());
                    if (vs != null) {
                        int idx = nt2.getColumnIndex() - 1;
                        for (String[] row : vs) {
                            if (idx >= row.length)
                                continue;
                            BigDecimal a = xbrlDb.toRMB(row[idx], null, null);
                            if (a != null) {
                                if (total == null)
                                    total = BigDecimal.ZERO;
                                total = total.add(a);
                            }
                        }
                    }
                }
                if (total != null)
                    processed.addItem(new SingleDecimal(total));
                break;
            }
            // The try surrounds the whole row loop of one item, so a bad cell abandons that item's
            // remaining rows while earlier cells stay in the total. Example: cells "1", "x", "2"
            // give 1 and one logged error.
            case Sum: {
                BigDecimal total = null;
                for (Item item : items3) {
                    String text = item.getString();
                    try {
                        if (!StringUtils.isEmpty(text)) {
                            List<String[]> vs = nt2.parseValue(text);
                            if (vs != null) {
                                int idx = nt2.getColumnIndex() - 1;
                                for (String[] row : vs) {
                                    if (idx >= row.length)
                                        continue;
                                    BigDecimal a = new BigDecimal(row[idx]);
                                    if (total == null)
                                        total = BigDecimal.ZERO;
                                    total = total.add(a);
                                }
                            }
                        }
                    } catch (Throwable e) {
                        LogWatch.error("invalid number: " + text);
                    }
                }
                if (total != null)
                    processed.addItem(new SingleDecimal(total));
                break;
            }
            // Counts rows that reach the cell index, across all items, rather than counting items.
            case Count: {
                try {
                    int n = 0;
                    for (Item item : items3) {
                        List<String[]> vs = nt2.parseValue(item.getString());
                        if (vs != null) {
                            int idx = nt2.getColumnIndex() - 1;
                            for (String[] row : vs) {
                                if (idx >= row.length)
                                    continue;
                                n++;
                            }
                        }
                    }
                    processed.addItem(new SingleInteger(n));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                break;
            }
            // Joins the selected cells with commas, each followed by the owning fact's unit name
            // when it has one.
            case SumAsString: {
                try {
                    String text;
                    StringBuilder sb = new StringBuilder();
                    for (Item item : items3) {
                        Fact f = (item instanceof Fact) ? (Fact) item : null;
                        List<String[]> vs = nt2.parseValue(item.getString());
                        if (vs != null) {
                            int idx = nt2.getColumnIndex() - 1;
                            for (String[] row : vs) {
                                if (idx >= row.length)
                                    continue;
                                text = row[idx];
                                if (!StringUtils.isEmpty(text)) {
                                    Unit ut = (f != null) ? f.getUnit() : null;
                                    if (sb.length() > 0)
                                        sb.append(",");
                                    sb.append(text);
                                    if (ut != null)
                                        sb.append(xbrlDb.toChinese(ut));
                                }
                            }
                        }
                    }
                    processed.addItem(new SingleString(sb.toString()));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                break;
            }
            // The min, max, first and last branches use the numbers that collectNestedDecimals
            // finds in the selected cells.
            case MaxInString: {
                List<BigDecimal> vs = collectNestedDecimals(nt2);
                BigDecimal max = maxOf(vs);
                if (max != null)
                    processed.addItem(new SingleDecimal(max));
                break;
            }
            case MinInString: {
                List<BigDecimal> min = collectNestedDecimals(nt2);
                BigDecimal min2 = minOf(min);
                if (min2 != null)
                    processed.addItem(new SingleDecimal(min2));
                break;
            }
            case FirstNumInString: {
                List<BigDecimal> vs = collectNestedDecimals(nt2);
                if (vs != null && vs.size() > 0)
                    processed.addItem(new SingleDecimal(vs.get(0)));
                break;
            }
            case LastNumInString: {
                List<BigDecimal> vs = collectNestedDecimals(nt2);
                if (vs != null && vs.size() > 0)
                    processed.addItem(new SingleDecimal(vs.get(vs.size() - 1)));
                break;
            }
            // Strips HTML from each selected cell and joins the cells with CRLF, in the same way
            // as the flat branch.
            case HtmlAsText: {
                String value1 = null;
                StringBuilder sb2 = new StringBuilder();
                int n = 0;
                for (Item item : items3) {
                    List<String[]> vs = nt2.parseValue(item.getString());
                    if (vs != null) {
                        int idx = nt2.getColumnIndex() - 1;
                        for (String[] row : vs) {
                            if (idx >= row.length)
                                continue;
                            value1 = Html2Text.toText(row[idx]);
                            if (n++ != 0) {
                                sb2.append("\r\n");
                            }
                            sb2.append(value1);
                        }
                    }
                }
                processed.addItem(new SingleString(sb2.toString()));
                break;
            }
            // Here the level is 1 when the second field is absent, not -1 as in the flat branch.
            // Every selected cell of every item is mapped, adding one code per known value and
            // reporting each unknown one through the context.
            case EnumCode: {
                try {
                    //par = enumType|level|subType
                    String[] psv = StringUtils.splitPreserveAllTokens(itemType.getProcessParams(), '|');
                    String enumType = psv[0];
                    int level = psv.length > 1 ? Int32.parse(psv[1], 1) : 1;
                    String subType = (psv.length > 2) ? psv[2] : null;
                    for (Item item : items3) {
                        List<String[]> vs = nt2.parseValue(item.getString());
                        if (vs != null) {
                            int idx = nt2.getColumnIndex() - 1;
                            for (String[] row : vs) {
                                if (idx >= row.length)
                                    continue;
                                String enumVal = row[idx];
                                if (!StringUtils.isEmpty(enumVal)) {
                                    String enumCode = StringUtils.isEmpty(subType) ? xbrlDb.getEnumCode(enumType, enumVal, level) : xbrlDb.getEnumCode(enumType, enumVal, level, subType);
                                    if (!StringUtils.isEmpty(enumCode)) {
                                        processed.addItem(new SingleString(enumCode.toString()));
                                    } else {
                                        //报告一个未知的枚举值
                                        if (runtime.getContext().reportUnknownEnum(enumVal, level) && logger3.isInfoEnabled()) {
                                            logger3.warn("enum code not found: " + enumVal);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable th) {
                    System.out.println("enumCode: " + itemType.getProcessExpr() + ", 格式: enumType|level|subType或enumType|level");
                    th.printStackTrace();
                }
                break;
            }
            // As in the flat branch, only the first item's whole string is converted; the nested
            // table is not applied.
            case StringAsNum: {
                try {
                    Item item = items3.get(0);
                    String entry = item.getString();
                    String fmt = itemType.getProcessParams();
                    processed.addItem(new SingleString(DataFixer.stringAsNum(entry, fmt, runtime)));
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                break;
            }
            // Collects distinct non-empty cells with their fact's unit name appended and joins
            // them with a full-width comma.
            case StringAggDistinct: {
                try {
                    List<String> entries = new ArrayList<>();
                    for (Item item : items3) {
                        Fact f = (item instanceof Fact) ? (Fact) item : null;
                        List<String[]> vs = nt2.parseValue(item.getString());
                        if (vs != null) {
                            int idx = nt2.getColumnIndex() - 1;
                            for (String[] row : vs) {
                                if (idx >= row.length)
                                    continue;
                                String entry = row[idx];
                                if (!StringUtils.isEmpty(entry)) {
                                    Unit unit = (f != null) ? f.getUnit() : null;
                                    if (unit != null)
                                        entry += xbrlDb.toChinese(unit);
                                    if (!entries.contains(entry))
                                        entries.add(entry);
                                }
                            }
                        }
                    }
                    processed.addItem(new SingleString(StringUtils.join(entries, "，")));
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                break;
            }
            // One string item per selected cell, across all items and rows.
            default: {
                try {
                    for (Item item : items3) {
                        List<String[]> vs = nt2.parseValue(item.getString());
                        if (vs != null) {
                            int idx = nt2.getColumnIndex() - 1;
                            for (String[] row : vs) {
                                if (idx >= row.length)
                                    continue;
                                processed.addItem(new SingleString(row[idx]));
                            }
                        }
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                break;
            }
        }
        return processed;
    }

    /**
     * Gathers the numbers parseAmounts finds in each selected nested-table cell, reading facts
     * through their inner text and other items through getString; a failed read leaves the text
     * null. Returns null when no cell was parsed; otherwise the first parsed list, with later
     * lists appended to it.
     */
    private List<BigDecimal> collectNestedDecimals(CompiledNestedTable nt2) {
        List<BigDecimal> result = null;
        if (items3 == null) return null;
        for (Item item : items3) {
            String text = null;
            if (item instanceof Fact) {
                Fact f = (Fact) item;
                text = f.getInnerText();
            } else
                try {
                    text = item.getString();
                } catch (Exception e) {
                }
            List<String[]> vs = nt2.parseValue(text);
            if (vs != null) {
                int idx = nt2.getColumnIndex() - 1;
                for (String[] row : vs) {
                    if (idx >= row.length)
                        continue;
                    String cell = row[idx];
                    if (text != null) {
                        List<BigDecimal> values = parseAmounts(cell);
                        if (result == null)
                            result = values;
                        else
                            result.addAll(values);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Gathers the numbers parseAmounts finds in each item's text, reading facts through
     * getFactText. Returns null when no item had text; otherwise the first parsed list with the
     * later ones appended.
     */
    private List<BigDecimal> collectDecimals() {
        List<BigDecimal> result = null;
        if (items3 == null) return null;
        for (Item item : items3) {
            String text = null;
            if (item instanceof Fact) {
                Fact f = (Fact) item;
                text = getFactText(f);
            } else
                try {
                    text = item.getString();
                } catch (Exception e) {
                }
            if (text != null) {
                List<BigDecimal> values = parseAmounts(text);
                if (result == null)
                    result = values;
                else
                    result.addAll(values);
            }
        }
        return result;
    }


    /**
     * The record row being built; withColumn and bindRow set it, and getItems and loadWordCc read
     * other columns' values from it.
     */
    private XdbRecord scope;

    /**
     * Takes the WordCC of a column the expression references, but only while no WordCC has been
     * found yet.
     */
    private void loadWordCc(String col) {
        if (wordCc == null) {
            WordCC cc = scope.getCCByColumn(col);
            if (cc != null)
                wordCc = cc;
        }
    }

    @Override
    ItemSequence getItems() {
        ItemSequence value = processItems();
        String expr = itemType.getProcessExpr();
        if (StringUtils.isEmpty(expr))
            return value;
        Expression compiled = runtime.getContext().getCompiledExpression(expr, runtime);
        if (compiled == null) {
            logger3.error(column.getConfigTable().getTableName() + "." + column.getColumnName() + " Compile Expr:" + expr);
            return value;
        }
        try {
            compiled.bindVariable(XdbContext.valueName, value);
            for (QName var : XQueryExtensions.GetVariables(compiled)) {
                if (var.equals(XdbContext.valueName))
                    continue;
                // The end-date and mark-date variables both receive the report end date.
                if (XdbContext.reportEndDateName.equals(var) || XdbContext.reportMarkDateName.equals(var)) {
                    compiled.bindVariable(var, new SingleString(runtime.getContext().getReportEndDate()));
                    continue;
                }
                if (XdbContext.reportTypeName.equals(var)) {
                    compiled.bindVariable(var, new SingleString(runtime.getContext().getReportType()));
                    continue;
                }
                if (XdbContext.stockCodeName.equals(var)) {
                    compiled.bindVariable(var, new SingleString(runtime.getContext().getStockCode()));
                    continue;
                }
                // Without a record scope, variables other than the report ones are left unbound.
                if (scope != null) {
                    ItemSequence vv = scope.getSequenceByColumn(var.getLocalPart());
                    if (runtime.isTraceWordEnabled())
                        loadWordCc(var.getLocalPart());
                    // Falls back to the context's resolved value and then to an empty sequence, so
                    // each variable named here is bound. Example: $x, which is neither a record
                    // column nor resolvable, is bound to an empty sequence.
                    if (vv == null) {
                        String str = runtime.getContext().getResolvedValue(var);
                        if (!StringUtils.isEmpty(str)) {
                            ResultSequence rs = new ResultSequence();
                            rs.addItem(new SingleString(str));
                            vv = rs;
                        }
                    }
                    if (vv == null)
                        vv = new ResultSequence();
                    compiled.bindVariable(var, vv);
                }
            }
            value = compiled.evaluate();
        } catch (CompilationException e1) {
            logger3.error(column.getConfigTable().getTableName() + "." + column.getColumnName() + " Expr:" + expr);
        } catch (EvaluationException e2) {
            logger3.warn(column.getConfigTable().getTableName() + "." + column.getColumnName() + " Expr:" + expr);
        }
        return value;
    }

    @Override
    public String toString() {
        if (items != null) {
            if (items.size() != 1)
                return "";
            try {
                return items.get(0).getString();
            } catch (EvaluationException e) {
                e.printStackTrace();
                return "";
            }
        }
        // Otherwise returns the first item of getItems as a string, or "" for an empty sequence or
        // an evaluation error. In XBRL debug mode, text in a decimal column that Decimal.parse
        // rejects is logged with the column's line number.
        ItemSequence rs = getItems();
        try {
            if (rs.moveToNextItem()) {
                String val = rs.getString();
                if (runtime.isXbrlDebug() && !StringUtils.isEmpty(val) && column.isDecimal()) {
                    Decimal parsed = Decimal.parse(val);
                    if (parsed == null)
                        logger3.warn(column.getColumnName() + "@Line:" + column.getLineNo() + " = " + val);
                }
                return val;
            }
        } catch (EvaluationException e) {
            logger3.error(column.getColumnName() + " " + e);
        }
        return "";
    }

    /**
     * Returns the chunk for subCol; for decimal columns whose chunk is not numeric, parentheses
     * are stripped first.
     */
    String getFormattedValue(int subCol) {
        String val = getTextAt(subCol);
        if (StringUtils.isEmpty(val))
            return val;
        if (column.isDecimal() && !isNumeric(val)) {
            return stripParentheses(val);
        }
        return val;
    }

    /**
     * The column's mapping must be a MapItemType, or the cast throws ClassCastException; a null
     * item list becomes an empty list.
     */
    FactItemValue(List<Item> f, ColumnContext runtime) {
        this.items3 = (f == null) ? new ArrayList<Item>() : f;
        this.runtime = runtime;
        this.column = runtime.getColumn();
        this.itemType = (MapItemType) this.column.mapping;
        xbrlDb = runtime.getLogic().getXbrlDB();
    }

    @Override
    void collectNames(QName dimension, Set<XdbFilter> into) {
        if (items3 == null || dimension == null)
            return;
        Context c;
        MemberElement member;
        for (Item item : items3) {
            Fact f = (item instanceof Fact) ? (Fact) item : null;
            if (f == null)
                continue;
            c = f.getContext();
            if (c == null)
                continue;
            member = c.getDimensionValue(dimension);
            if (member == null) {
                into.add(new QNameKey(QName.Empty));
                continue;
            }
            if (member.isExplicitMember()) {
                try {
                    into.add(new QNameKey(member.getQName()));
                } catch (EvaluationException e) {
                    e.printStackTrace();
                }
            } else {
                Object dim = member.getDimensionContent();
                if (dim instanceof XdmElement) {
                    into.add(new ElementValue((XdmElement) dim));
                }
            }
        }
    }

    @Override
    XdbValue withColumn(XdbRecord scope, ConfigColumn column2) {
        this.scope = scope;
        if (items3 == null || items3.size() == 0) return this;
        QName[] axes = column2.getDynamicAxis2();
        QName[] refs = column2.getDynamicNonXDT2();
        if ((refs == null || refs.length == 0) && (axes == null || axes.length == 0))
            return this;
        ArrayList<Item> sub = null;
        List<Item> src = items3;
        if (axes != null && axes.length > 0) {
            Context c;
            QName qk;
            for (QName qn : axes) {
                XdbFilter o = scope.getOccurrence(qn);
                sub = new ArrayList<>();
                // With no occurrence in the record, facts pass only if their context lacks the
                // dimension; facts without a context are dropped and non-facts are kept.
                if (o == null) {
                    for (int idx = 0; idx < src.size(); ++idx) {
                        Item item = src.get(idx);
                        if (item instanceof Fact) {
                            Fact f = (Fact) item;
                            if (f.isTuple()) {
                                sub.add(item);
                                continue;
                            }
                            c = f.getContext();
                            if (c != null && c.getDimensionValue(qn) == null)
                                sub.add(item);
                        } else
                            sub.add(item);
                    }
                } else if (o.isEmpty()) {
                    qk = o.getName();
                    if (qk == null || qk.isEmpty()) {
                        for (int idx = 0; idx < src.size(); ++idx) {
                            Item item = src.get(idx);
                            if (item instanceof Fact) {
                                Fact f = (Fact) item;
                                if (f.isTuple()) {
                                    sub.add(item);
                                    continue;
                                }
                                c = f.getContext();
                                if (c != null && c.getDimensionValue(qn) == null)
                                    sub.add(item);
                            } else
                                sub.add(item);
                        }
                    } else { // look for explicit values
                        for (int idx = 0; idx < src.size(); ++idx) {
                            Item item = src.get(idx);
                            if (item instanceof Fact) {
                                Fact f = (Fact) item;
                                if (f.isTuple()) {
                                    sub.add(item);
                                    continue;
                                }
                                c = f.getContext();
                                if (c != null) {
                                    MemberElement me = c.getDimensionValue(qn);
                                    if (me != null && qk.equals(me.getDimensionContent()))
                                        sub.add(item);
                                }
                            } else
                                sub.add(item);
                        }
                    }
                } else if (o instanceof ElementValue) {
                    ElementValue ev = (ElementValue) o;
                    if (ev.element != null) { //是轴标签
                        for (int idx = 0; idx < src.size(); ++idx) {
                            Item item = src.get(idx);
                            if (item instanceof Fact) {
                                Fact f = (Fact) item;
                                if (f.isTuple()) {
                                    sub.add(item);
                                    continue;
                                }
                                c = f.getContext();
                                if (c == null)
                                    continue;
                                MemberElement me = c.getDimensionValue(qn);
                                if (me != null) {
                                    Object e = me.getDimensionContent();
                                    if (e instanceof XdmElement && EqualExtensions.SEqual2(ev.element, (XdmElement) e)) {
                                        sub.add(item);
                                    }
                                }
                            } else
                                sub.add(item);
                        }
                    }
                }
                // The next axis filters only what survived this one.
                src = sub;
            }
        }
        if (refs != null && refs.length != 0) {
            for (QName qn : refs) {
                XdbFilter o = scope.getOccurrence(qn);
                sub = new ArrayList<>();
                // Non-fact items are not carried into this pass's result, and facts pass only when
                // findElement finds no element for the name.
                if (o == null) { // no provided occurrence, only pick up facts with no relation
                    for (int idx = 0; idx < src.size(); ++idx) {
                        Item item = src.get(idx);
                        if (item instanceof Fact) {
                            Fact f = (item instanceof Fact) ? (Fact) item : null;
                            if (f.isTuple()) {
                                sub.add(item);
                                continue;
                            }
                            Context c = f.getContext();
                            if (c != null && findElement(c, qn) == null) {
                                sub.add(f);
                            }
                        }
                    }
                } else if (o instanceof ElementKey) {
                    ElementKey fi = (ElementKey) o;
                    if (fi.element != null) {
                        for (int idx = 0; idx < src.size(); ++idx) {
                            Item item = src.get(idx);
                            if (item instanceof Fact) {
                                Fact f = (Fact) item;
                                if (f.isTuple()) {
                                    sub.add(item);
                                    continue;
                                }
                                Context c = f.getContext();
                                if (c != null) {
                                    XdmElement relation = findElement(c, qn);
                                    if (relation != null && EqualExtensions.SEqual2(fi.element, relation))
                                        sub.add(f);
                                }
                            } else
                                sub.add(item);
                        }
                    }
                }
                src = sub;
            }
        }
        // Reached only when at least one filter ran, so an empty result means every item was
        // filtered out.
        if (sub == null || sub.size() == 0) {
            return null;
        }
        return new FactItemValue(sub, runtime);
    }

    /**
     * Puts the longest head of value that fits into max UTF-8 bytes into chunk and returns the rest.
     */
    private String splitUtf8Prefix(String value, int max, MutableString chunk) {
        chunk.value = null;
        try {
            int byteMax = value.getBytes("UTF8").length;
            if (byteMax < max) {
                chunk.value = value;
                return ("");
            } else {
                int end = Math.min(max, value.length());
                String head = value.substring(0, end);
                try {
                    while (head.getBytes("UTF8").length > max) {
                        end--;
                        head = value.substring(0, end);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                chunk.value = head;
                return value.substring(head.length());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Character-based counterpart: a value shorter than max is returned whole, otherwise the first
     * max characters form the chunk. Example: "abcdef" with max 4 gives "abcd" and the rest "ef".
     */
    private String splitCharPrefix(String value, int max, MutableString chunk) {
        chunk.value = null;
        if (value.length() < max) {
            chunk.value = value;
            return ("");
        } else {
            String head = value.substring(0, max);
            chunk.value = head;
            return value.substring(head.length());
        }
    }


    @Override
    public String getTextAt(int subCol) {
        String val = toString();
        int cols = column.getVarcharLength(xbrlDb.getVarcharAutoScale(), xbrlDb.getDBType());
        if (cols == 0) return val;
        // Chunks are computed once, so later changes to the underlying value do not reach them.
        if (varcharParts == null && val != null) {
            MutableString chunk = new MutableString();
            while (val != null) {
                val = xbrlDb.isVarcharLengthInByte() ? splitUtf8Prefix(val, cols, chunk) : splitCharPrefix(val, cols, chunk);
                // The loop ends when the remainder is empty, because the splitter then returns an
                // empty chunk, or when an encoding failure makes the remainder null.
                if (StringUtils.isEmpty(chunk.value)) break;
                varcharParts = (varcharParts == null) ? new String[]{chunk.value} : ArrayUtil.append(varcharParts, chunk.value);
            }
        }
        return (varcharParts != null && subCol < varcharParts.length) ? varcharParts[subCol] : null;
    }

    @Override
    void bindRow(XdbRecord rs) {
        this.scope = rs;
    }

    @Override
    boolean isReadOnly() {
        return items3 == null || items3.size() == 0;
    }

    /**
     * 获取所有元素引用
     */
    @Override
    void collectRefs(QName dimension, Set<XdbFilter> into) {
        if (items3 == null || dimension == null)
            return;
        for (Item i : items3) {
            Fact f = (i instanceof Fact) ? (Fact) i : null;
            if (f == null)
                continue;
            Context context = f.getContext();
            if (context == null)
                continue;
            Segment s = context.getSegment();
            if(s!=null)
            {
                XdmElement e = s.element(dimension);
                if (e != null) {
                    into.add(new ElementKey(e));
                    continue;
                }
            }
            Scenario p = context.getScenario();
            if (p != null) {
                XdmElement o = p.element(dimension);
                if (o != null)
                    into.add(new ElementKey(o));
            }
        }
    }

    @Override
    void applyResults(XdbResults into3) {
        if (items3 == null || items3.size() <= 0)
            return;
        for (Item item : items3) {
            if (item.isNode()) {
                try {
                    Node n = item.getNode();
                    if (n instanceof Fact) {
                        into3.addSavedFact((Fact) n);
                    }
                } catch (EvaluationException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    Object getValueAt(int subCol) {
        return getFormattedValue(subCol);
    }

}
