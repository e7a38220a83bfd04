/*
 * Fills the template with jxls 1. execute gathers the caller params, a "global" map and each
 * result set of ctx.tableModel into one variable map. It then transforms ctx.workbook in place,
 * skipping the two settings sheets, and removes those sheets afterwards. It always returns true
 * and leaves writing the workbook to Db2Excel, which then recalculates formulas.
 */
package net.obsavex.xbrl.db.storage;

import java.util.HashMap;
import java.util.Map;

import net.sf.jxls.transformer.Configuration;
import net.sf.jxls.transformer.XLSTransformer;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;

public class Db2ExcelExecutorImpV1 implements Db2ExcelAction
{
    @Override
    public boolean execute(Db2Excel ctx, Db2ExcelResponse r, Map<String, Object> params)
    {
        Map<String, Object> map = new HashMap<String, Object>();
        if (params != null)
            map.putAll(params);
        Map<String, Object> globalMap = new HashMap<String, Object>();
        map.put("global", globalMap);

        for (RowSyncer rowDefine : ctx.tableModel.getDynaClasses())
        {
            // Labels are stored in upper case, so a result set labelled "ORG" is reached as "org".
            // A failed query gives null here.
            map.put(rowDefine.label.toLowerCase(), rowDefine.rowSet == null ? null : rowDefine.rowSet.getRows());
            // A result set with enabled false and at least one row is replaced by its first row as
            // a column-to-value map, and those columns are also copied into global. A later result
            // set with the same column name overwrites the earlier value there.
            if (rowDefine.enabled == false && rowDefine.rowSet != null && rowDefine.rowSet.getRows().size() > 0)
            {
                Map<String, Object> levelMap = new HashMap<String, Object>();
                DynaBean bean = rowDefine.rowSet.getRows().get(0);
                for (DynaProperty p : rowDefine.rowSet.getDynaProperties())
                {
                    Object value = bean.get(p.getName());
                    globalMap.put(p.getName(), value);
                    levelMap.put(p.getName(), value);
                }
                map.put(rowDefine.label.toLowerCase(), levelMap);
            }
        }

        map.put("dateFormat", new Db2Excel.DateFormat());
        Configuration config = new Configuration();
        config.addExcludeSheet("查询设置");
        config.addExcludeSheet("表结构");
        XLSTransformer transformer = new XLSTransformer(config);

        transformer.transformWorkbook(ctx.workbook, map);
        // The transform keeps the excluded sheets in the workbook, so they are dropped afterwards.
        // A sheet that is missing gives index -1 and is skipped.
        for (Object sheetName : config.getExcludeSheets())
        {
            int sheetIndex = ctx.workbook.getSheetIndex(String.valueOf(sheetName));
            if (sheetIndex != -1)
                ctx.workbook.removeSheetAt(sheetIndex);
        }

        return true;
    }

}
