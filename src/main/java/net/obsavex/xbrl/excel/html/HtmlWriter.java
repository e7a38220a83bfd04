/*
 * Renders one worksheet of a POI workbook as an HTML table. publish measures the used area of the
 * sheet and packs the workbook, sheet, area, factory and a copy of the default write options into
 * a FormatContext. render then drives the factory-built table through these steps in order:
 * building cells, merges and styles, common-style extraction, a pre-render hook and HTML output.
 * publish_spread runs the same steps but returns the table's support map instead of HTML. The
 * table field holds the last table built and is replaced on every call.
 */
package net.obsavex.xbrl.excel.html;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.obsavex.xbrl.excel.html.ui.SheetTable;
import net.obsavex.xbrl.excel.utils.AreaRange;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;

import system.io.IOHelper;

/**
 * 模板Html结构。
 * 
 */
public class HtmlWriter
{
    private HtmlTable table;

    public HtmlResult publish(Workbook wk, Sheet sheet)
    {
        // With no factory given, the three-argument publish falls back to a plain HtmlFactory.
        return publish(wk, sheet, null);
    }

    public HtmlResult publish(Workbook wk, Sheet sheet, HtmlFactory factory)
    {
        FormatContext ctx;
        if (factory == null)
            factory = new HtmlFactory();
        ctx = new FormatContext();
        ctx.Workbook_ = wk;
        ctx.label = "SheetA";
        // Cloning keeps later changes to this context's options from altering the shared static
        // default set.
        ctx.writeOptions = WriteOption.WH_DEFAULTS.clone();
        ctx.sheet = sheet;
        ctx.factory = factory;
        // 获取Sheet中有值的区域。

        int maxRowIdx = ctx.sheet.getLastRowNum();
        // Starts at 1 and takes the largest getLastCellNum, which POI reports as the last cell
        // index plus one; rows that were never created come back null and are skipped.
        short maxColIdx = 1;
        for (int ri = 0; ri <= maxRowIdx; ri++)
        {
            Row row = ctx.sheet.getRow(ri);
            if (row == null)
            {
                continue;
            }
            short sz = row.getLastCellNum();
            if (sz > maxColIdx)
                maxColIdx = sz;
        }

        // convertNumToColString takes a zero-based index, so if the widest row's last cell is in
        // column C (index 2), getLastCellNum gives 3 and endCol is "D".
        String endCol = CellReference.convertNumToColString(maxColIdx);
        // getLastRowNum is zero-based, so adding one gives the A1-style row number; a last row
        // index of 9 with endCol "D" yields "SheetName!A1:D10", parsed against the EXCEL97 grid.
        ctx.range = new AreaRange(ctx.Workbook_, new AreaReference(sheet.getSheetName() + "!A1:" + endCol + (maxRowIdx + 1),
                SpreadsheetVersion.EXCEL97));

        return render(ctx);
    }

    private HtmlResult render(FormatContext ctx)
    {
        table = ctx.factory.createTable(ctx.range, ctx.sheet.getSheetName());
        // The context is bound to the table and, for a SheetTable, handed over before buildCells,
        // so the table can read it while cells are built.
        ctx.initForTable(table);
        ctx.activeTable = table;
        if (table instanceof SheetTable)
        {
            ((SheetTable) table).setFormatContext(ctx);
        }
        table.buildCells();

        table.applyMergesAndStyles(ctx);

        // WH_FORMATTED is part of WH_DEFAULTS, so with the options set in publish, common styles
        // are always extracted.
        if (ctx.writeOptions.contains(WriteOption.WH_FORMATTED))
        {
            table.extractCommonStyles(ctx);
        }

        table.beforeRender(ctx);
        // toHtml builds the result from the table as left by beforeRender, which runs after all
        // merging and styling.
        return table.toHtml(ctx);
    }

    /**
     * Loads a workbook from a fixed file, publishes its first sheet and writes the HTML stream to
     * a file, printing FAIL--- when there is no result or output stream.
     */
    public static void main(String[] args) throws InvalidFormatException, IOException
    {
        File file = new File("E:\\CoFiles\\客户\\示例机构\\Excel\\收益凭证基本信息映射.xlsx");
        int sheetIndex = 0;
        Workbook wk = WorkbookFactory.create(file);
        HtmlWriter writer = new HtmlWriter();
        HtmlResult result = writer.publish(wk, wk.getSheetAt(sheetIndex));
        if (result == null || result.getOutputStream() == null)
        {
            System.out.println("FAIL---");
        }
        else
        {
            IOHelper.saveAsFile(result.getOutputStream().getInputStream(), "C:\\abc.html");
            System.out.println("OK---");
        }

    }

    /**
     * Same as publish, but returns the table's support info instead of HTML.
     */
    public Map<String, Object> publish_spread(Workbook wk, Sheet sheet, HtmlFactory factory)
    {
        // Context setup and area measurement match publish, including the one-column minimum and
        // the end column taken from getLastCellNum.
        FormatContext ctx;
        if (factory == null)
            factory = new HtmlFactory();
        ctx = new FormatContext();
        ctx.Workbook_ = wk;
        ctx.label = "SheetA";
        ctx.writeOptions = WriteOption.WH_DEFAULTS.clone();
        ctx.sheet = sheet;
        ctx.factory = factory;
        // 获取Sheet中有值的区域。

        int maxRowIdx = ctx.sheet.getLastRowNum();
        short maxColIdx = 1;
        for (int ri = 0; ri <= maxRowIdx; ri++)
        {
            Row row = ctx.sheet.getRow(ri);
            if (row == null)
                continue;
            short sz = row.getLastCellNum();
            if (sz > maxColIdx)
                maxColIdx = sz;
        }

        String endCol = CellReference.convertNumToColString(maxColIdx);
        ctx.range = new AreaRange(ctx.Workbook_, new AreaReference(
                sheet.getSheetName() + "!A1:" + endCol + (maxRowIdx + 1),
                SpreadsheetVersion.EXCEL97));

        return renderSupportInfo(ctx);
    }

    /**
     * Builds the table like render without producing HTML; returns its
     * support info, or an empty map when there is none.
     */
    private Map<String, Object> renderSupportInfo(FormatContext ctx)
    {
        // Created up front so callers get a non-null, mutable map even when the table has no
        // support info.
        HashMap<String, Object> defaultMap = new HashMap<String, Object>();
        table = ctx.factory.createTable(ctx.range, ctx.sheet.getSheetName());
        ctx.initForTable(table);
        ctx.activeTable = table;
        // As in render, a SheetTable takes the context and fills its mapped cells in beforeRender.
        if (table instanceof SheetTable)
        {
            ((SheetTable) table).setFormatContext(ctx);
        }
        table.buildCells();

        table.applyMergesAndStyles(ctx);

        if (ctx.writeOptions.contains(WriteOption.WH_FORMATTED))
        {
            table.extractCommonStyles(ctx);
        }

        table.beforeRender(ctx);

        Map<String, Object> rs = table.getSupportInfo();
        if (rs != null)
        {
            return rs;
        }
        else
        {
            return defaultMap;
        }
    }
}
