/*
 * Fills the template with jxls 2, either in place or through the streaming SXSSF transformer.
 * execute builds a Context from the caller params, a "global" map and the result sets of
 * ctx.tableModel. It then drops the two settings sheets, fills the workbook and writes the result
 * into its own buffer. That buffer becomes the response's excelStream, so Db2Excel does not write
 * the workbook again. An IOException marks the response failed and returns false.
 */
package net.obsavex.xbrl.db.storage;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;
import org.jxls.area.Area;
import org.jxls.builder.xls.XlsCommentAreaBuilder;
import org.jxls.common.CellRef;
import org.jxls.common.Context;
import org.jxls.expression.JexlExpressionEvaluatorNoThreadLocal;
import org.jxls.transform.poi.PoiTransformer;
import org.jxls.util.JxlsHelper;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;

import system.io.FastByteArrayOutputStream;

public class Db2ExcelExecutorImpV2 implements Db2ExcelAction
{
    public Db2ExcelExecutorImpV2()
    {

    }

    /**
     * Db2Excel passes true when an "SXSSF" parameter entry is present.
     */
    public Db2ExcelExecutorImpV2(boolean sxssf)
    {
        this.sxssf = sxssf;
    }

    private boolean sxssf = false;

    @Override
    public boolean execute(Db2Excel ctx, Db2ExcelResponse r, Map<String, Object> params)
    {
        Context jxlsContext = new Context();
        if(params !=null)
        {
            for(Map.Entry<String,Object> entry : params.entrySet())
            {
                jxlsContext.putVar(entry.getKey(),entry.getValue());
            }
        }

        Map<String, Object> globalMap = new HashMap<String, Object>();
        jxlsContext.putVar("global", globalMap);

        // Sets the same variables as the jxls 1 filler. In addition, the first-row columns of a
        // disabled result set become top-level variables, and a later set with the same column
        // name replaces an earlier one.
        for (RowSyncer rowDefine : ctx.tableModel.getDynaClasses())
        {
            jxlsContext.putVar(rowDefine.label.toLowerCase(), rowDefine.rowSet == null ? null : rowDefine.rowSet.getRows());
            if (rowDefine.enabled == false && rowDefine.rowSet != null && rowDefine.rowSet.getRows().size() > 0)
            {
                Map<String, Object> levelMap = new HashMap<String, Object>();
                DynaBean bean = rowDefine.rowSet.getRows().get(0);
                for (DynaProperty p : rowDefine.rowSet.getDynaProperties())
                {
                    Object value = bean.get(p.getName());
                    globalMap.put(p.getName(), value);
                    jxlsContext.putVar(p.getName(), value);
                    levelMap.put(p.getName(), value);
                }
                jxlsContext.putVar(rowDefine.label.toLowerCase(), levelMap);
            }
        }

        jxlsContext.putVar("dateFormat", new Db2Excel.DateFormat());

        // These sheets are removed before the transformer is built, so the area scan below never
        // treats the settings sheets as template.
        String[] excludeSheets = { "查询设置", "表结构" };
        for (String sheetName : excludeSheets)
        {
            int sheetIndex = ctx.workbook.getSheetIndex(String.valueOf(sheetName));
            if (sheetIndex != -1)
                ctx.workbook.removeSheetAt(sheetIndex);
        }

        PoiTransformer transformer = null;
        if (this.sxssf)
        {
            transformer = PoiTransformer.createSxssfTransformer(ctx.workbook);
        }
        else
            transformer = PoiTransformer.createTransformer(ctx.workbook);
        transformer.getTransformationConfig().setExpressionEvaluator(
                new JexlExpressionEvaluatorNoThreadLocal());

        FastByteArrayOutputStream outputStream = new FastByteArrayOutputStream();
        transformer.setOutputStream(outputStream);
        try
        {
            if (this.sxssf)
            {
                // Formula processing is turned off in streaming mode. The streaming writer cannot
                // rewrite the template's rows, so each area is filled into a new sheet, which then
                // takes its template sheet's name and place.
                jxlsContext.getConfig().setIsFormulaProcessingRequired(false);
                Workbook wb = transformer.getWorkbook();
                Set<String> sheets = new LinkedHashSet<String>();
                for (Area area : new XlsCommentAreaBuilder(transformer).build())
                {
                    CellRef start = area.getStartCellRef();
                    sheets.add(start.getSheetName());
                    // For example, an area starting at B3 on sheet "Report", which is at index 1,
                    // is filled into a sheet named "~1" at the same row and column.
                    area.applyAt(new CellRef("~" + wb.getSheetIndex(start.getSheetName()), start.getRow(), start.getCol()), jxlsContext);
                }
                // Continuing the example, "Report" is removed, then "~1" is renamed "Report" and
                // moved back to index 1. The LinkedHashSet keeps each template sheet once, in the
                // order its first area was found.
                for (String name : sheets)
                {
                    int index = wb.getSheetIndex(name);
                    wb.removeSheetAt(index);
                    wb.setSheetName(wb.getSheetIndex("~" + index), name);
                    wb.setSheetOrder(name, index);
                }
                transformer.write();
            }
            else
                JxlsHelper.getInstance().processTemplate(jxlsContext, transformer);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            r.setSuccess(false);
            r.setMessage(e.getMessage());
            return false;
        }

        r.excelStream = outputStream;
        return true;
    }
}
