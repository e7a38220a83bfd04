/*
 * Fills the mapped cells of a workbook with values pulled from other workbooks, then rebuilds the
 * workbook from the XBRL instance. gather finds the mapping and template custom XML parts in the
 * source workbook, or failing that in the target, and walks every sheet mapping through fillSheet.
 * For each mapped cell with a formula, fillItemValue resolves terms of the form Sheet!Cell against
 * peer files found through the channel's level-1 data paths, evaluates the result and rescales it.
 * Peer books, data meta objects and scale values are cached in maps held by the instance, and the
 * peer books are closed once the sheet loop ends.
 */
package net.obsavex.xbrl.excel.disclosureApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.ReportSetting;
import com.udojava.evalex.Expression;
import net.obsavex.xbrl.excel.report.ExcelReport;
import net.obsavex.xbrl.excel.report.WorkbookFile;
import net.obsavex.xbrl.excel.tagging.SmartTagging;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.MapItem;
import net.obsavex.xbrl.excel.template.mapping.SheetMapping;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.utils.BaseRange;
import net.obsavex.xbrl.excel.utils.RangeUtils;
import net.obsavex.xbrl.excel.utils.ScaleCellValue;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackageRelationshipCollection;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.xml.sax.InputSource;

import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmDocument;

/**
 * Per-run state for one gatherer: the mapping and template loaded by gather, the source workbook
 * and the caches used while filling cells.
 */
class ExcelGatherer
{
    /**
     * Set by loadMappingAndTemplate and cleared at the start of each gather, together with
     * template.
     */
    private WorkbookMapping mapping;
    private XmtTemplate template;
    static final String contentTypeCustomXml = "application/vnd.openxmlformats-officedocument.customXmlProperties+xml";
    static final String relationshipTypeCustomXml = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml";
    private ReportSetting setting;
    private ExcelChannel channel;
    /**
     * Kept in step with scaleFactor by the constructor; 1 means no default scaling is applied.
     */
    private int defaultScale = 1;
    /**
     * The default scale as a BigDecimal, used as the divisor for monetary values, for the dummy
     * concept and as the fallback for an unresolved mulRef.
     */
    private BigDecimal scaleFactor = new BigDecimal(1);
    /**
     * Taken from the owner DTS of the setting's XBRL instance; fillItemValue uses it to decide
     * whether a concept is numeric or monetary.
     */
    private TaxonomySet taxonomy;

    /**
     * Opens the file in append mode and writes the text as UTF-8 bytes. Errors are printed rather
     * than thrown, and the stream is closed in finally whether or not the write succeeded.
     */
    public static void appendToFile(File f, String text)
    {
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(f, true);
            byte[] textBuffer = text.getBytes("UTF-8");
            fos.write(textBuffer, 0, textBuffer.length);
            fos.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The setting must already carry an XBRL instance, because its owner DTS is read here. For
     * example, a default scale of 10000 gives scaleFactor 10000, while a default of 1 leaves both
     * fields unchanged.
     */
    ExcelGatherer(ReportSetting st, ExcelChannel ch)
    {
        this.setting = st;
        taxonomy = setting.getXbrlInstance().getOwnerDTS();
        this.channel = ch;
        if (this.setting.getDefaultScale() != 1)
        {
            defaultScale = this.setting.getDefaultScale();
            scaleFactor = new BigDecimal(defaultScale);
        }
    }

    /**
     * Scans the custom XML parts of the main document part for one whose root element's local name
     * is mapping. It adds every role URI of every sheet mapping to tm, marks tm as a template and
     * returns true. Any exception, including a relationship that points to a missing part, is
     * printed and gives false.
     */
    static boolean readTemplateRoles(OPCPackage pkg, TemplateMeta tm)
    {
        try
        {
            PackageRelationshipCollection roots = pkg
                .getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument");
            // Only the first officeDocument relationship is used; a package without one throws,
            // and the exception is caught below.
            PackageRelationship mainDoc = roots.getRelationship(0);
            // 获得自定义数据的关系
            PackagePart documentPart = pkg.getPart(mainDoc);
            PackageRelationshipCollection customXmls = documentPart
                .getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml");
            XdmDocument mappingDoc = null;
            for (Iterator<PackageRelationship> it = customXmls.iterator(); it
                .hasNext();)
            {
                PackageRelationship r = it.next();
                PackagePartName partName = PackagingURIHelper.createPartName(r
                    .getTargetURI());
                PackagePart customXmlPart = pkg.getPart(partName);
                if (customXmlPart == null)
                    throw new IllegalArgumentException(
                        "No data found for customXml with r:id " + r.getId());
                InputStream s = customXmlPart.getInputStream();
                XdmDocument doc = new XdmDocument();
                doc.load(s);
                String docTag = doc.getDocumentElement().getLocalName();
                // Only the local name is compared, so the namespace of the root element is
                // ignored; if several parts match, the last one wins.
                if (docTag.equals("mapping"))
                {
                    mappingDoc = doc;
                }
            }
            if (mappingDoc != null)
            {
                WorkbookMapping tmpMapping = new WorkbookMapping();
                tmpMapping.load(mappingDoc);
                // 预先搜集本模版的实际引用情况
                for (SheetMapping _sm : tmpMapping.getSheetMappings())
                {
                    String[] _refs = _sm.getRoleURIs();
                    // A sheet mapping with no roles, whether the array is null or empty, adds
                    // nothing to tm.
                    if (_refs != null && _refs.length != 0)
                    {
                       for(String _ref : _refs)
                       {
                           tm.addRoleURI(_ref);
                       } 
                    }
                }
                tm.setTemplate(true);
                return true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Scans the package in the same way as readTemplateRoles but keeps both the mapping and the
     * template documents. The fields are assigned as a side effect even when it returns false: a
     * package with only a mapping part still sets mapping, and that mapping stays in place if the
     * later look-up in the target finds nothing. When must is true, a missing part throws instead
     * of returning false.
     */
    private boolean loadMappingAndTemplate(OPCPackage pkg, boolean must)
        throws InvalidFormatException, IOException, XMLStreamException,
        DataModelException
    {
        PackageRelationshipCollection roots = pkg
            .getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument");
        PackageRelationship mainDoc = roots.getRelationship(0);
        // 获得自定义数据的关系
        PackagePart documentPart = pkg.getPart(mainDoc);
        PackageRelationshipCollection customXmls = documentPart
            .getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml");
        XdmDocument mappingDoc = null;
        XdmDocument templateDoc = null;
        for (Iterator<PackageRelationship> it = customXmls.iterator(); it
            .hasNext();)
        {
            PackageRelationship r = it.next();
            PackagePartName partName = PackagingURIHelper.createPartName(r
                .getTargetURI());
            PackagePart customXmlPart = pkg.getPart(partName);
            if (customXmlPart == null)
                throw new IllegalArgumentException(
                    "No data found for customXml with r:id " + r.getId());
            InputStream s = customXmlPart.getInputStream();
            XdmDocument doc = new XdmDocument();
            doc.load(s);
            String docTag = doc.getDocumentElement().getLocalName();
            if (docTag.equals("mapping"))
            {
                mappingDoc = doc;
            }
            else if ("template".equals(docTag))
            {
                templateDoc = doc;
            }
        }
        if (mappingDoc != null)
        {
            mapping = new WorkbookMapping();
            mapping.load(mappingDoc);
        }
        if (templateDoc != null)
        {
            template = new XmtTemplate();
            template.load(templateDoc.getDocumentElement());
        }
        if (templateDoc == null || mappingDoc == null)
        {
            if (must)
                throw new IllegalArgumentException("No data found for mapping.");
            return false;
        }
        return true;
    }

    /**
     * Runs in a fixed order: load the mapping, fill every mapped sheet of from, close the peer
     * books, build the report into from, and recalculate. It returns the count field, which this
     * method does not change.
     */
    int gather(Workbook from, Workbook to) throws FileNotFoundException,
        IOException, XMLStreamException, DataModelException,
        OpenXML4JException
    {
        // Cleared first so that a reused gatherer does not keep the mapping or template from an
        // earlier workbook.
        this.template = null;
        this.mapping = null;
        // Used by resolveScale as the workbook in which mulRef names are looked up.
        this.workbook = from;
        boolean tagged = false;
        if (from instanceof XSSFWorkbook)
        {
            OPCPackage pkgFrom = ((XSSFWorkbook) from).getPackage();
            tagged = this.loadMappingAndTemplate(pkgFrom, false);
        }
        if (!tagged) // 尝试找 to
        {
            if (to instanceof XSSFWorkbook)
            {
                OPCPackage pkgTo = ((XSSFWorkbook) to).getPackage();
                tagged = this.loadMappingAndTemplate(pkgTo, false);
            }
            // When the mapping came from the target, the source needs the matching _GBC defined
            // names so that item names resolve on its sheets.
            if (tagged)
            {
                // 在 from 中补 _GBC 名称
                tagTemplateNames(from, to);
            }
        }
        // This local WorkbookFile wraps from with the mapping for the reporter, and it shadows the
        // workbook field; the file name is left empty.
        WorkbookFile workbook = new WorkbookFile();
        workbook.setFileName("");
        workbook.setMapping(mapping);
        workbook.setWorkbook(from);
        
        // With no mapping in either workbook, nothing is filled or built, and the method returns
        // early.
        if (this.mapping == null)
        {
            return count;
        }
        // Binds the mapping to from, so that getActiveSheet below returns sheets of the source
        // workbook.
        this.mapping.setActiveWorkbook(this.workbook);

        // Stored in the book field, because resolveScale reads mulRef cells through it.
        book = new ExcelBook();
        try
        {
            for (SheetMapping sheet : mapping.getSheetMappings())
            {
                // Sheet mappings without children, or with no matching sheet in from, are skipped.
                if (sheet.getChildren() == null
                    || sheet.getChildren().size() == 0)
                {
                    continue;
                }
                Sheet ws = sheet.getActiveSheet();
                if (ws == null)
                {
                    continue;
                }
                fillSheet(sheet, ws, book);
            }
        }
        finally
        {
            // Runs even when filling throws, so every peer workbook opened by openBook during this
            // run is closed.
            for (ExcelBook eb : bookCache.values())
            {
                eb.close();
            }
        }
        // 直接导出文件
        ExcelReport reporter = new ExcelReport(this.template);
        reporter.getWorkbooks().add(workbook);

        reporter.setReportSetting(setting);
        // The override flag is forced to true only for buildExcel and is then set back to its
        // saved value once the call returns.
        boolean bak = setting.isOverrideExcelValue();
        setting.setOverrideExcelValue(true);
        reporter.buildExcel(setting.getXbrlInstance(), null);
        setting.setOverrideExcelValue(bak);
        try
        {
            // 重新计算公式
            from.getCreationHelper().createFormulaEvaluator().evaluateAll();
        }
        catch (Exception evx)
        {
            evx.printStackTrace();
        }
        return count;
    }

    /**
     * Walks the mapping tree depth first. MapItems that have a formula are filled, and any other
     * node with children is descended into. When an item's range can't be resolved, the error is
     * logged and only that item is skipped.
     */
    private void fillSheet(IMapInfo parent, Sheet ws, ExcelBook eb)
    {
        int ix = 0;
        for (IMapInfo mi : parent.getChildren())
        {
            ix++;
            if (mi instanceof MapItem)
            {
                MapItem item = (MapItem) mi;
                if (StringUtils.isEmpty(item.getFormula()))
                {
                    continue;
                }
                String cellName = item.getName();
                String subOrName = item.parent.getName();
                Range range = null;
                try
                {
                    // Resolves the item's name to a range on the current sheet through the
                    // ExcelBook.
                    range = eb.getRange(ws, cellName);
                }
                catch (Exception e)
                {
                    LogWatch.error(e);
                    continue;
                }
                fillItemValue(item, range);
            }
            else
            {
                if (mi.getChildren() != null && mi.getChildren().size() > 0)
                {
                    fillSheet(mi, ws, eb);
                }
            }
        }

    }

    /**
     * Shared by every peer-cell read in fillItemValue to turn cell values into display text.
     */
    DataFormatter formatter = new DataFormatter();
    
    /**
     * An evaluator that recalculates nothing and is passed to getText in place of a real one.
     * Every method is a no-op or returns null, except the two that report a formula cell's cached
     * result type, so peer formulas are read from their stored results.
     */
    private static final FormulaEvaluator evaluator = new FormulaEvaluator() {

        @Override
        public void clearAllCachedResultValues()
        {
        }

        @Override
        public void notifySetFormula(Cell cell)
        {
        }

        @Override
        public void notifyDeleteCell(Cell cell)
        {
        }

        @Override
        public void notifyUpdateCell(Cell cell)
        {
        }

        @Override
        public CellValue evaluate(Cell cell)
        {
            return null;
        }

        @Override
        public Cell evaluateInCell(Cell cell)
        {
            return null;
        }

        @Override
        public void evaluateAll()
        {
        }

        @Override
        public int evaluateFormulaCell(Cell cell)
        {
            return cell.getCachedFormulaResultType();
        }

        @Override
        public void setDebugEvaluationOutputForNextEval(boolean value)
        {
        }

        @Override
        public void setIgnoreMissingWorkbooks(boolean ignore)
        {
        }

        @Override
        public void setupReferencedWorkbooks(Map<String, FormulaEvaluator> wbPoiMap)
        {
        }

        @Override
        public CellType evaluateFormulaCellEnum(Cell cell)
        {
            return cell.getCachedFormulaResultTypeEnum();
        }
    };

    /**
     * Pads each of + - * / with spaces and splits on spaces, so "S1!B5+S2!C7" becomes the terms
     * S1!B5, + and S2!C7. A term containing ! is read from a peer file, and every other term is
     * appended as it stands. For numeric concepts the joined text is evaluated and rescaled. For
     * other concepts the text of the last reference term becomes the value.
     */
    private void fillItemValue(MapItem item, Range range)
    {
        String[] terms = StringUtils.split(
            StringUtils.replaceEach(item.getFormula(), new String[]
            { "+", "-", "*", "/" }, new String[]
            { " + ", " - ", " * ", " / " }), ' ');
        StringBuilder sb = new StringBuilder();
        boolean num = true;
        // A concept missing from the taxonomy is treated as numeric.
        XbrlConcept concept = taxonomy.getConcept(item.getConcept());
        if (concept != null)
        {
            num = concept.isNumeric();
        }
        String value = null;
        for (String term : terms)
        {
            if (term.contains("!") && !term.equals("!"))
            {// 公式包含引用其它FILE
                String peerFile = null;
                String valueReport = null;
                int index = term.indexOf("!");
                // The text before the first ! is the sheet name, used both to find the peer file
                // and to pick the sheet in it.
                String sheetName = term.substring(0, index);

                // Searches the template metas of every level-1 data path. The first meta whose
                // sheet names contain sheetName gives the peer path, for example a path plus the
                // separator plus the meta's file name, and the labelled break leaves both loops.
                List<LevelPath> type1Paths = channel.getDataPaths().getLevelPaths(1);
                LOOP_TYPE1: for (LevelPath p : type1Paths) 
                {
                    CnoocDataMeta meta = getDataMeta(p.getPath());
                    Map<String, TemplateMeta> dms = meta.getMetaCenter().getMetaInfos();
                    for (TemplateMeta tm : dms.values())
                    {

                        if (tm.getSheetNames() == null)
                            continue;
                        if(ArrayUtils.contains(tm.getSheetNames(), sheetName))
                        {
                            peerFile = p.getPath() +File.separator+tm.getFileName();
                            break LOOP_TYPE1;
                        }
                    }
                }

                if (!StringUtils.isEmpty(peerFile))
                {// 找到对应文件                    
                    ExcelBook peer = openBook(peerFile);                    
                    // The whole term, sheet prefix included, is parsed; only its first row and
                    // column are read.
                    CellRangeAddress cra = CellRangeAddress.valueOf(term);
                    Workbook peerWb = peer != null ? peer.getWorkbook() : null;
                    Sheet peerSheet = peerWb != null ? peerWb.getSheet(sheetName) : null;
                    int fr = cra.getFirstRow();
                    // A first row index of 0, which is sheet row 1, is not read here, and the
                    // value falls back to the defaults below.
                    if (fr != 0 && peerSheet != null)
                    {
                        Row peerRow = peerSheet.getRow(fr);                        
                        if(peerRow != null)
                        {
                            Cell peerCell = peerRow.getCell(cra.getFirstColumn());
                            if(peerCell != null)
                            {
                                Range peerCellRange = RangeUtils.create(peerCell);
                                if (peerCellRange instanceof BaseRange)
                                {
                                    valueReport = ((BaseRange) peerCellRange).getText(formatter, evaluator);
                                    // Empty text and the dash placeholders become "0", whether or
                                    // not the concept is numeric. For numeric concepts, commas and
                                    // "* " are removed and parentheses turn into a leading minus,
                                    // so "(1,234.50)" becomes "-1234.50".
                                    if (!StringUtils.isEmpty(valueReport) && !"-".equals(valueReport)
                                        && !"—".equals(valueReport) && !"".equals(valueReport)
                                        && !"——".equals(valueReport))
                                    {
                                        if (num)
                                        {
                                            valueReport = valueReport != null ? valueReport.replace(",", "").replace("* ", "").replace("(", "-").replace(")", "") : "";
                                        }
                                    }
                                    else
                                    {
                                        valueReport = "0";
                                    }
                                }
                            }
                        }
                    }
                }                                
                // A missing file, sheet, row or cell yields "0". Wrapping the value in parentheses
                // keeps a negative operand valid after an operator, as in "10 - (-5)".
                if (num)
                {
                    if (StringUtils.isEmpty(valueReport))
                    {
                        valueReport = "0";
                    }
                    sb.append("(").append(valueReport).append(")");
                }
                else
                {
                    // Each reference term overwrites value, so for a non-numeric concept only the
                    // last reference counts.
                    value = StringUtils.defaultString(valueReport);
                }

            }
            else
            {
                sb.append(" ").append(term);
            }
        }
        if (num)
        {
            value = sb.toString();
            // Text containing % is not evaluated; only the parentheses are stripped, so "(12.5%)"
            // becomes "12.5%", and the BigDecimal steps below then fail and leave it as it is.
            if (value.indexOf("%") == -1)
            {
                try
                {
                    // For example, "(1200) + (300)" evaluates to "1500". A failure prints the
                    // expression and keeps the raw text as the value.
                    value = new Expression(value, MathContext.DECIMAL128).eval().toPlainString();
                }
                catch (Exception e)
                {
                    System.out.println("CnooExcelGather437: invalid expr: " + value); 
                }
            }
            else
            {
                value = value != null ? value.replace("(", "").replace(")", "") : "";
            }       
            // Only a negative base scale is applied here, by multiplication: a base scale of -1
            // turns 1500 into -1500.
            if (item.getBaseScale().compareTo(BigDecimal.ZERO) < 0)
            {
                // 返回负数
                int ss = 0;
                try
                {
                    value = new BigDecimal(value).multiply(item.getBaseScale()).toPlainString();
                }
                catch (Exception evx)
                {
                    evx.printStackTrace();
                }
            }           
            String mulRef = item.getMulRef();

            // 虚拟元素 ObsavexDummy：按默认系数换算
            if (item.getConcept().split(":")[1].toString().equals("ObsavexDummy"))
            {
                try
                {
                    value = new BigDecimal(value).divide(scaleFactor).toPlainString();
                }
                catch (Exception evx)
                {
                    evx.printStackTrace();
                }
            }

            // With no mulRef, the default scale is applied only to monetary items, and only when
            // it isn't 1. For example, a default of 10000 turns 25000000 into 2500. divide has no
            // MathContext, so a non-terminating quotient throws, and the catch keeps the undivided
            // value.
            if (StringUtils.isEmpty(mulRef))
            {// 无需参考系数
                // 无mulRef, 若有scale, 仅对monetary项使用之
                if(this.defaultScale == 1 || concept == null || !concept.isMonetaryItem())
                {
                    
                }
                else
                {
                    try
                    {
                        value = new BigDecimal(value).divide(scaleFactor).toPlainString();
                    }
                    catch (Exception e)
                    {
                        System.out.println("CnooExcelGather471: invalid number: " + value);                       
                    }                   
                }
            }
            else
            {// 需按mulRef对应单元格取scale
                // The cell is passed only so that an error message can name it. An unresolved
                // scale falls back to the default scale when that isn't 1, and a multiplier equal
                // to 1 leaves the value unchanged.
                BigDecimal multiplier = resolveScale(range.getCell(0, 0, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK), item, mulRef);
                // 若单位没取到
                if (multiplier == null)
                {
                    if(this.defaultScale != 1) // 且有默认系数
                        // 单位除数取为默认系数
                        multiplier = this.scaleFactor;
                }
                try
                {
                    if (multiplier.compareTo(BigDecimal.ONE) != 0)
                    {
                        value = new BigDecimal(value).divide(multiplier).toPlainString();
                    }
                }
                catch (Exception evx)
                {
                    evx.printStackTrace();
                }
            }
        }
        // A non-numeric item with no reference term writes null.
        range.setText(value);
    }

    /**
     * Looks up mulRef in the source workbook and parses its text as a scale. Each valid result is
     * cached under its mulRef, and the map is created on the first call. A missing reference or
     * invalid text returns null and is not cached, so it is tried again on every call.
     */
    private BigDecimal resolveScale(Cell cell, MapItem item, String mulRef)
    {
        if (this.scaleCache == null)
        {
            scaleCache = new HashMap<String, BigDecimal>();
        }
        else
        {
            if (scaleCache.containsKey(mulRef))
            {
                return scaleCache.get(mulRef);
            }
        }

        String scale = null;
        try
        {
            Range scaleRef = book.getRange(workbook, mulRef);
            if (scaleRef == null)
            {
                StringBuilder sb = new StringBuilder();
                sb.append("单元格[");
                sb.append(RangeUtils.getCellName(cell));
                sb.append("]引用刻度值不存在: ").append(mulRef);
                // Reported through the setting's log trace, so the message goes to the report's
                // log rather than only the console.
                logError(sb.toString());
                return null;
            }
            String textScale = scaleRef.text();
            ScaleCellValue scaleCellValue = new ScaleCellValue();
            scaleCellValue.setScale(textScale);
            if (scaleCellValue.isValid())
            {
                BigDecimal sz = scaleCellValue.getScaleAsBigDecimal();
                this.scaleCache.put(mulRef, sz);
                return sz;
            }
        }
        catch (Exception evx)
        {
            LogWatch.error(evx);
        }
        return null;

    }

    private void logError(String msg)
    {
        this.setting.getLogTrace().error(msg);
    }

    private static BigDecimal minusOne = new BigDecimal("-1");

    /**
     * One data meta object per extract path, created on first use by getDataMeta.
     */
    private Map<String, CnoocDataMeta> metaCache = new HashMap<String, CnoocDataMeta>();

    /**
     * Keyed by full path name; filled by openBook and closed at the end of gather.
     */
    private Map<String, ExcelBook> bookCache = new HashMap<String, ExcelBook>();
    private Workbook workbook;
    private Map<String, BigDecimal> scaleCache;
    private ExcelBook book;

    /**
     * Returns the cached book for the path, or opens and caches it. If opening fails, null is
     * returned and nothing is cached, so a later call tries the file again. The InputSource wraps
     * the same stream and carries the path as its system id for the ExcelBook.
     */
    private ExcelBook openBook(String fullPathname)
    {
        ExcelBook eb = bookCache.get(fullPathname);
        if (eb == null)
        {
            try
            {
                StopWatch sw = new StopWatch();
                sw.start();
                FileInputStream fis = new FileInputStream(fullPathname);
                InputSource source = new InputSource(fis);
                source.setSystemId(fullPathname);
                Workbook wb = WorkbookFactory.create(fis);
                sw.split();
                eb = new ExcelBook(wb, source);
                bookCache.put(fullPathname, eb);
            }
            catch (InvalidFormatException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return eb;
    }

    /**
     * Creates the data meta for an extract path on first request and returns that same object
     * afterwards.
     */
    private CnoocDataMeta getDataMeta(String _extractPath)
    {
        CnoocDataMeta m = metaCache.get(_extractPath);
        if (m == null)
        {
            m = new CnoocDataMeta(_extractPath);
            this.metaCache.put(_extractPath, m);
        }
        return m;
    }

    /**
     * Returned by gather in both of its return paths.
     */
    int count;

    /**
     * True as soon as any defined name starts with _GBC; a workbook with no names gives false.
     */
    private boolean hasDefinedNames(Workbook wb)
    {
        int nc = wb.getNumberOfNames();
        for (int i = 0; i < nc; i++)
        {
            if (wb.getNameAt(i).getNameName().startsWith("_GBC"))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds names only when both workbooks exist and from has no _GBC names yet, so a workbook that
     * already has these names is left as it is.
     */
    private void tagTemplateNames(Workbook from, Workbook to)
    {
        if (from == null || to == null)
        {
            return;
        }
        if (hasDefinedNames(from))
        {
            return;
        }
        // 在source中自动加templateRefs
        addTemplateNames(from, to);
    }

    /**
     * Delegates to SmartTagging, passing the template and mapping that loadMappingAndTemplate
     * loaded from the target workbook.
     */
    private void addTemplateNames(Workbook source, Workbook template)
    {
        SmartTagging st = new SmartTagging();
        st.doAddTemplateNames(source, template, this.template, mapping);
    }

}
