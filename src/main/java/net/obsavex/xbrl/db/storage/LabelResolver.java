/*
 * Resolves user-defined item labels to built-in sheet names through a list of ConfigSetting
 * entries. A lazily built index maps each entry's name, and each '|'-separated alias in its
 * remarks, to every entry carrying it, and maps each sheet name to an entry; setEntries discards
 * the index and the next lookup rebuilds it. Position -1 stands for a table header item and picks
 * the highest-positioned match, while other positions select entries whose getPosition equals it,
 * falling back to a walk up parent tables. Labels containing separator characters are split, each
 * part is resolved, and the results are joined by '|'.
 */
package net.obsavex.xbrl.db.storage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import system.lang.CLRString;
import system.xmlmind.util.ArrayUtil;

/**
 * 映射项目表示解析器。
 * 用户定义了自己的科目名称，要把它映射到系统内置的科目名称上。
 */
class LabelResolver
{
    /**
     * The source entries; while null, every lookup returns null.
     */
    private List<ConfigSetting> entries;
    /**
     * Null until first built and again after setEntries; every lookup checks it before use.
     */
    private Map<String, ConfigSetting[]> entriesByKey;
    /**
     * Keyed by sheet name; when several entries share one, the last in list order wins.
     */
    private Map<String, ConfigSetting> entriesByValue;

    /**
     * Stores the list reference itself, so later changes to that list are not indexed until
     * setEntries is called again.
     */
    public void setEntries(List<ConfigSetting> entries)
    {
        this.entries = entries;
        entriesByKey = null;
    }

    /**
     * For an entry named "Cash" with remarks "Bank|Money", the keys Cash, Bank and Money each list
     * that entry; entries sharing a key stay in list order, which find relies on when it takes the
     * first match.
     */
    private void buildIndex()
    {
        entriesByKey = new HashMap<>();
        entriesByValue = new HashMap<>();
        if (entries != null)
        {
            for (ConfigSetting entry : entries)
            {
                // Key
                ConfigSetting[] items = entriesByKey.get(entry.getName());
                if (items == null)
                { // key is unique
                    entriesByKey.put(entry.getName(), new ConfigSetting[] {entry});
                }
                else
                { // Multi-keys
                    entriesByKey.put(entry.getName(), ArrayUtil.append(items, entry, ConfigSetting.class));
                }

                // 2.Remarks
                String remarks = entry.getRemarks();
                // StringUtils.split drops empty tokens, so "A||B" yields only A and B.
                if (!StringUtils.isEmpty(remarks))
                {
                    for (String name : StringUtils.split(remarks, '|'))
                    {
                        ConfigSetting[] items2 = entriesByKey.get(name);
                        if (items2 == null)
                        { // key is unique
                            entriesByKey.put(name, new ConfigSetting[] {entry});
                        }
                        else
                        { // Multi-keys
                            entriesByKey.put(name, ArrayUtil.append(items2, entry, ConfigSetting.class));
                        }
                    }
                }

                // Value
                entriesByValue.put(entry.getSheetName(), entry);
            }
        }
    }

    // Chinese(en-zh): 、[顿号]、,[逗号]、;[分号]、[空格]、|
    private static final char[] separators = {'\u3001', ',', ';', ' ', '|'};

    /**
     * Header path: best key match, then the label used directly as a sheet name, then splitting;
     * other positions: find, then splitting. For "A、B", which is no key, each part is resolved,
     * giving for example "SheetA|SheetB", or null if no part matches.
     */
    public String resolve(String label, int position)
    {
        if (position == -1)
        {// Table Header Item.
            ConfigSetting set = findBest(label, null);
            if (set != null)
            {
                return set.getSheetName();
            }
            // findBest returns early without building the index when entries is null, so it is
            // built here before entriesByValue is read.
            if (entriesByKey == null)
            {
                buildIndex();
            }
            set = entriesByValue.get(label);
            if (set != null)
            {
                return set.getSheetName();
            }

            if (label != null && -1 != CLRString.indexOfAny(label, separators))
            {
                return resolveAll(label, position);
            }
            return null;
        }
        else
        {
            ConfigSetting set = find(label, position);
            if (set != null)
            {
                return set.getSheetName();
            }

            if (label != null && -1 != CLRString.indexOfAny(label, separators))
            {
                return resolveAll(label, position);
            }
            return null;
        }
    }

    /**
     * Adds the sheet name for one split part to sb unless sb already contains it as a substring,
     * with '|' between names; header parts fall back to a sheet-name lookup as resolve does.
     */
    private void appendValue(String label, int position, StringBuilder sb)
    {
        if (position == -1)
        {// Table Header Item.
            ConfigSetting set = findBest(label, null);
            if (set != null)
            {
                if (sb.indexOf(set.getSheetName()) == -1) // 过滤重复项
                {
                    if (sb.length() > 0)
                        sb.append("|");
                    sb.append(set.getSheetName());
                }
                return;
            }
            set = entriesByValue.get(label);
            if (set != null)
            {
                if (sb.indexOf(set.getSheetName()) == -1) // 过滤重复项
                {
                    if (sb.length() > 0)
                        sb.append("|");
                    sb.append(set.getSheetName());
                }
            }
        }
        else
        {
            ConfigSetting set = find(label, position);
            if (set != null && sb.indexOf(set.getSheetName()) == -1) // 过滤重复项
            {
                if (sb.length() > 0)
                    sb.append("|");
                sb.append(set.getSheetName());
            }
        }
    }

    private String resolveAll(String label, int position)
    {
        StringBuilder sb = new StringBuilder();
        // Splits on any of the same characters as separators; empty parts are dropped.
        for (String key : StringUtils.split(label, "、,; |"))
        {
            appendValue(key, position, sb);
        }
        return (sb.length() == 0) ? null : sb.toString();
    }

    /**
     * Like resolve but narrowed by a qualifier value matched against each entry's getLabel
     * ignoring case; an empty value outside the header path falls back to resolve. Qualified
     * lookups never split the label.
     */
    public String resolveFor(String label, int position, String value)
    {
        if (position == -1)
        {// Table Header Item.
            ConfigSetting set = findBest(label, value);
            if (set != null)
            {
                return set.getSheetName();
            }
            return null;
        }

        if (StringUtils.isEmpty(value))
        {
            return resolve(label, position);
        }
        ConfigSetting set = findWithQualifier(label, position, value);
        if (set != null)
        {
            return set.getSheetName();
        }
        return null;
    }

    /**
     * Returns the entry under label with the highest position, the first one winning ties because
     * the comparison is strict; a non-empty value first limits candidates to labels equal to it
     * ignoring case. Positions below 0 never qualify since minpos starts at -1; positions 3, 7, 7
     * give the first 7.
     */
    private ConfigSetting findBest(String label, String value)
    {
        if (entries == null)
        {
            return null;
        }

        if (entriesByKey == null)
        {
            buildIndex();
        }
        ConfigSetting[] sets = entriesByKey.get(label);
        if (sets != null)
        {
            boolean filter = !StringUtils.isEmpty(value);
            int minpos = -1;
            ConfigSetting result = null;
            for (ConfigSetting cs : sets)
            {
                if (filter) // 1.带有Qualifier标签
                {
                    if (cs.getPosition() > minpos
                            && StringUtils.equalsIgnoreCase(value, cs.getLabel()))
                    {
                        result = cs;
                        minpos = cs.getPosition();
                    }
                }
                else
                { // Best
                    if (cs.getPosition() > minpos)
                    {
                        result = cs;
                        minpos = cs.getPosition();
                    }
                }
            }
            return result;
        }
        return null;
    }

    /**
     * 查找指定映射表示值对应的映射设置项。 另外处理“交易账户主要风险因素的风险价值”科目等等（向上级查找）内容。
     * @param label
     *            映射表示值
     * @param position
     *            报表ID
     * @return ConfigSetting
     */
    public ConfigSetting find(String label, int position)
    {
        // A null label or no entries gives null before the index is touched.
        if ((entries == null) || label == null)
        {
            return null;
        }
        if (entriesByKey == null)
        {
            buildIndex();
        }

        ConfigSetting[] sets = entriesByKey.get(label);
        // A label that is not a key may be a sheet name; that entry is returned at once for
        // position -1 or a matching position, otherwise it becomes the only candidate for the
        // parent walk below.
        if (sets == null)
        { // Define项目 这种情况只能是唯一的一个
            ConfigSetting v = entriesByValue.get(label);
            if (v != null)
            {
                if (position == -1 || position == v.getPosition())
                    return v;
                sets = new ConfigSetting[] {v};
            }
        }
        // Holds null, one ConfigSetting, or an array of all candidates matching the position, so a
        // single match needs no array.
        Object result = null;
        if (sets != null)
        {
            int len = sets.length;
            for (int i = 0; i < len; i++)
            {
                ConfigSetting cs = sets[i];
                if (position == cs.getPosition() || position == -1)
                {
                    if (result == null)
                        result = cs;
                    else if (result instanceof ConfigSetting)
                    {
                        result = new ConfigSetting[] {(ConfigSetting) result, cs};
                    }
                    else
                    {
                        result = ArrayUtil.append((ConfigSetting[]) result, cs, ConfigSetting.class);
                    }
                }
            }

            if (result instanceof ConfigSetting)
            {
                return (ConfigSetting) result;
            }
            if (result instanceof ConfigSetting[])
            {
                // With several matches, an entry with an empty label is preferred; otherwise the
                // first in index order is returned.
                for (ConfigSetting item : (ConfigSetting[]) result)
                {
                    if (StringUtils.isEmpty(item.getLabel()))
                        return item;
                }
                return ((ConfigSetting[]) result)[0];
            }

            // 处理衍生项目/交易项目。比如"交易账户主要风险因素的风险价值"
            // 其中不含任何和Role相关的元素。但是其上级为：交易账户主要风险因素的风险价值，后者和Role相关。
            for (int i = len - 1; i > -1; i--)
            {
                // Scanning from the end, the first candidate positioned above the requested one is
                // followed up its table-name chain through entriesByValue while positions stay
                // above it, and the entry whose position equals the request is returned. Example:
                // requested 5, candidate at 9 with table P, P at 7 with table Q, Q at 5 returns Q.
                ConfigSetting cs = sets[i];
                if (cs.getPosition() > position)
                {
                    String p = cs.getTableName();
                    while (!StringUtils.isEmpty(p))
                    {
                        cs = entriesByValue.get(p);
                        if (cs == null)
                            break;
                        if (cs.getPosition() == position)
                        {
                            return cs;
                        }
                        else if (cs.getPosition() > position)
                            p = cs.getTableName();
                        else
                            break;
                    }
                    // Only that one candidate is tried; if its chain ends without a match the
                    // result is null.
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Like find, but a match needs both the exact position and a label equal to value ignoring
     * case; there is no sheet-name fallback, and an empty value delegates to find.
     */
    public ConfigSetting findWithQualifier(String label, int position, String value)
    {
        if (StringUtils.isEmpty(value))
        {
            return find(label, position);
        }
        if (entries == null)
        {
            return null;
        }

        if (entriesByKey == null)
        {
            buildIndex();
        }
        ConfigSetting[] sets = entriesByKey.get(label);
        if (sets != null)
        {
            int len = sets.length;

            // 1.带有Qualifier标签的所有节点
            Object result = null;
            for (int i = 0; i < len; i++)
            {
                ConfigSetting cs = sets[i];
                if (position == cs.getPosition() && StringUtils.equalsIgnoreCase(value, cs.getLabel()))
                {
                    if (result == null)
                        result = cs;
                    else if (result instanceof ConfigSetting)
                    {
                        result = new ConfigSetting[] {(ConfigSetting) result, cs};
                    }
                    else
                    {
                        result = ArrayUtil.append((ConfigSetting[]) result, cs, ConfigSetting.class);
                    }
                }
            }

            if (result instanceof ConfigSetting)
            {
                return (ConfigSetting) result;
            }
            if (result instanceof ConfigSetting[])
            {
                for (ConfigSetting item : (ConfigSetting[]) result)
                {
                    if (StringUtils.isEmpty(item.getLabel()))
                        return item;
                }
                return ((ConfigSetting[]) result)[0];
            }

            // 处理衍生项目/交易项目。比如"交易账户主要风险因素的风险价值"
            // 其中不含任何和Role相关的元素。但是其上级为：交易账户主要风险因素的风险价值，后者和Role相关。
            for (int i = len - 1; i > -1; i--)
            {
                ConfigSetting cs = sets[i];
                // In the parent walk the label comparison is case-sensitive, unlike the
                // ignore-case match above.
                if (cs.getPosition() > position && StringUtils.equals(value, cs.getLabel()))
                {
                    String p = cs.getTableName();
                    while (!StringUtils.isEmpty(p))
                    {
                        cs = entriesByValue.get(p);
                        if (cs == null)
                            break;
                        if (cs.getPosition() == position)
                        {
                            return cs;
                        }
                        else if (cs.getPosition() > position)
                            p = cs.getTableName();
                        else
                            break;
                    }
                    return null;
                }
            }
            return null;
        }
        return null;
    }

}
