package net.obsavex.xbrl.excel.txt;

import com.ctc.wstx.stax.WstxInputFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.Currencies;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.report.ContextAbstract;
import net.obsavex.xbrl.excel.report.ContextBuilder;
import net.obsavex.xbrl.excel.report.IBuilder;
import net.obsavex.xbrl.excel.report.UnitBuilder;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.txt.mapping.ItemFact;
import net.obsavex.xbrl.excel.txt.mapping.TxtAxis;
import net.obsavex.xbrl.excel.txt.mapping.TxtConcept;
import net.obsavex.xbrl.io.XbrlStorage;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import system.lang.BigDecimalConstants;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.extensions.PrefixLocalName;
import system.qizx.extensions.XmlHelper;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;
import system.xml.schema.XmlSchema;

public class TxtBuilder implements IBuilder {

    private XbrlInstance xbrlInstance;
    private Map<QName, List<Fact>> factsByName;
    private Map<String, List<TxtConcept>> conceptsByIndexCode; // 各模块的mapping
    private Map<String, String> unitRefMap;

    private Map<ItemFact, BigDecimal> itemSums;

    private Map<String, QName> qNameCache = new HashMap<String, QName>();
    private PrefixLocalName qNameParts = new PrefixLocalName();
    private TaxonomySet taxonomySet;
    private Map<String, Unit> units;

    private String sharesUnitId;
    private String pureUnitId;
    private String monetaryUnitId; // 使用报告设置中的默认币种
    private String perShareUnitId;
    private ContextBuilder contextBuilder;

    // [orgCodeName/orgCode]
    private String itsOrgCode;
    private String itsOrgCodeValue;

    private TxtChannel channel;

    private TxtActSession action;

    private int successCount = 0;
    private int updatedCnt = 0;
    private int cutCnt = 0;
    private int errCount = 0;
    private int decimalScale;

    private boolean outputZero; // 为True则导入数值为0的数据

    private ReportSetting reportSetting;

    public TxtBuilder(XbrlInstance xbrl) {
        xbrlInstance = xbrl;
        factsByName = xbrl.getAllFacts(true);
        taxonomySet = xbrl.getOwnerDTS();

        currencyQName = IQName.get("", currencyCode);
    }

    public TxtBuilder(ReportSetting setting) {
        setReportSetting(setting);

        xbrlInstance = setting.getXbrlInstance();

        factsByName = xbrlInstance.getAllFacts(true);
        taxonomySet = xbrlInstance.getOwnerDTS();

        currencyQName = IQName.get("", currencyCode);
    }

    public XbrlInstance build(String sFile, String sXbrlFile, final String sTxtDictionary, String shareHome) {
        initSession(shareHome);
        prepareScale();

        if (xbrlInstance == null) {
            logError("实例文档不存在.");
            return null;
        }

        try {
            if (!loadMappings(sXbrlFile, sTxtDictionary)) return null;
        }
        catch (FileNotFoundException e) {
            logError("映射文件/字典文件不存在.");
            e.printStackTrace();
        }
        catch (XMLStreamException e) {
            logError("映射文件/字典文件读取失败.");
            e.printStackTrace();
        }

        initUnits();
        if (isBalance) openBalanceWriter();

        processTxtFile(sFile);

        channel.saveLog(action);

        return xbrlInstance;
    }

    // 默认币种代码(不含前缀)
    private String currencyCode = "";
    private QName currencyQName;


    private void initSession(String shareHome) {
        if (channel == null) {
            channel = new TxtChannel();
            channel.setTxtShareHome(shareHome);
        }

        if (action == null) action = new TxtActSession();

        action.exec(reportSetting);
    }

    private void prepareScale() {
        if (isBalance) {
            reportSetting.setReportScale(1000000);
            overrideXbrlValue = true;
        }
        decimalScale = -(int) Math.log10(reportSetting.getReportScale());
    }

    private void processTxtFile(String sTxtFileList) {
        String sTxtDataFile = sTxtFileList;
        try {
            File file = new File(sTxtDataFile);
            if (file.isFile() && file.exists()) { // 判断文件是否存在
                InputStreamReader read = new InputStreamReader(new FileInputStream(file));
                BufferedReader bufferedReader = new BufferedReader(read);

                String lineText = null;

                TargetItem item = new TargetItem();
                ContextAbstract ctx = new ContextAbstract();
                while ((lineText = bufferedReader.readLine()) != null) {
                    if (lineText.trim().length() > 0) importLine(lineText, item, ctx);
                }
                read.close();

                if (getProcessedCount() == 0) {
                    action.setSummary("" + successCount + "" + errCount + "" + updatedCnt + "" + cutCnt + ""
                        + getProcessedCount() + "");
                } else {
                    action.setSummary("" + successCount + "" + errCount + "" + updatedCnt + "" + cutCnt + ""
                        + getProcessedCount() + "");
                }

                if (isBalance) writeBalanceReport();

                successCount = 0;
            } else {
                logWatchError("File Not Found!");
                logError("文件读取失败.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logWatchError(sTxtDataFile + " " + e.getMessage());
            logError("文件读取失败.");
        }
    }

    // 成功、出错、更新与删除的条数合计
    private int getProcessedCount() {
        return successCount + updatedCnt + cutCnt + errCount;
    }

    private Fact importLine(String lineText, TargetItem temp, ContextAbstract ctx) {
        if (lineText.equals("")) {
            System.out.println("");
        }

        TargetItem item = parseExtendedLine(lineText, temp);

        if (item == null) {
            logWatchError("item null while get targetItem from line: " + lineText + ".");
            unmatchedCnt++;
            return null;
        }

        QName conceptName = resolveQName(item.getConceptName());
        if (conceptName == null) {
            logWatchError("QName not found while process line: " + lineText + ".");
            return null;
        }

        XbrlConcept concept = taxonomySet.getConcept(conceptName);
        if (concept == null) {
            logError("qname: " + conceptName + " 元素在分类标准中未找到.");
            unmatchedCnt++;
            errCount++;
            return null;
        }

        if (!outputZero && (item.getAmount().equals("0") || item.getAmount().equals("0.00"))) {
            zeroCnt++;
            logWarn(lineText + " 的数据为0故不导入实例文档.");
            return null;
        }

        if (isBalance) {
            if (itemIdToItsvalue.get(item.getConceptName()) == null) {
                List<TargetItem> tempRecord = new ArrayList<TargetItem>();
                itemIdToItsvalue.put(item.getConceptName(), tempRecord);
            }
            itemIdToItsvalue.get(item.getConceptName()).add(item.clone());
        }

        int scaleFactor = 0;

        final boolean isNumeric = concept.isNumeric();
        boolean isPercent = QNameConstants.numPercentItemType.equals(concept.getSchemaTypeName());
        int scale = 0;

        String text = item.getAmount();
        boolean isPlainValue = false;

        // 数字串正规化
        if (isNumeric && text != null) {
            text = text.replaceAll("", "");
        }

        if (isPercent && text != null && text.length() > 1) {
            scale = new BigDecimal(text).scale();
            scaleFactor = 1;
        }

        // 判断Decimal
        boolean isDecimal = concept != null && isNumeric && isDecimal(text);

        // 分类标准的 decimal 非百分比
        if (isDecimal && scaleFactor == 0) {
            BigDecimal bigValue = new BigDecimal(text);
            scale = bigValue.scale();
            text = bigValue.toPlainString();

            isPlainValue = true;
        }

        if (!StringUtils.isEmpty(text) && item.getScale() != null) {
            BigDecimal scaleFactorBig = new BigDecimal(item.getScale());
            if (scaleFactorBig.compareTo(BigDecimalConstants.valueOf("-1")) == 0) { // 值反向
                text = new BigDecimal(text).multiply(BigDecimalConstants.MinusOne).toPlainString();
            } else {
                BigDecimal v = new BigDecimal(text);
                v = v.multiply(scaleFactorBig);
                text = v.toPlainString();
                scale = v.scale();
            }
        }

        Fact fact = xbrlInstance.createFact(conceptName);
        ItemFact key = new ItemFact(fact);

        fact.setInnerText(text);

        if (concept != null) {
            try {
                String contextId = getContextBuilder().build(concept, item, isOrgOrDimensioned(item),
                    findMapping(item).getAxisList(), itsOrgCodeValue, ctx);
                if (!StringUtils.isEmpty(contextId)) {
                    isPlainValue = true;
                    fact.setContextRef(contextId);
                }
            } catch (Exception e) {
            }

            try {
                if (fact.getAttribute(QNameConstants.contextRef) == null) {
                    switch (concept.getPeriodType()) {
                        case Instant:
                            fact.setContextRef(getCurrentPeriodInstantContextId());
                            break;
                        case Duration:
                            fact.setContextRef(getCurrentPeriodDurationContextId());
                            break;
                    }
                }
            } catch (DataModelException e) {
                e.printStackTrace();
            }

            if (concept.isNumeric()) {
                fact.setAttribute("decimals", Integer.toString(scale));

                boolean unitFound = false;
                // 使用导入数据中特定的货币单位
                if (!StringUtils.isEmpty(item.getUnitRef())) {
                    String unitValue = null;

                    if (unitRefMap.get(item.getUnitRef()) != null) {
                        unitValue = unitRefMap.get(item.getUnitRef());
                    }

                    else {
                        unitValue = item.getUnitRef();
                    }

                    if (unitValue != null) {
                        QName cur = parseCurrency(unitValue);

                        if (concept.isMonetaryItem()) {
                            if (cur != null) {
                                String unitId = findOrCreateStdUnit(cur);
                                if (unitId != null) {
                                    fact.setUnitRef(unitId);
                                    unitFound = true;
                                }
                            }
                        } else if (QNameConstants.numPerShareItemType.equals(concept.getSchemaTypeName())) {
                            if (cur != null) {
                                fact.setUnitRef(findOrCreateSharesUnit(cur));
                            }
                        } else if (QNameConstants.decimalItemType.equals(concept.getSchemaTypeName())) {
                            if (cur != null) {
                                String unitId = findOrCreateStdUnit(cur);
                                if (unitId != null) {
                                    fact.setUnitRef(unitId);
                                    unitFound = true;
                                }
                            }
                        }
                    }
                }

                // 单位不可判断且货币单位项未设置
                // 判断是否为股票或货币项目
                if (!unitFound) {
                    if (concept.isMonetaryItem()) {
                        fact.setUnitRef(monetaryUnitId);
                    } else if (concept.isSharesItem()) {
                        fact.setUnitRef(sharesUnitId);
                    } else if (QNameConstants.numPerShareItemType.equals(concept.getSchemaTypeName())) {
                        fact.setUnitRef(getPerShareUnitId());
                    } else {
                        fact.setUnitRef(pureUnitId);
                    }
                }
            }
        }


        // 金额为千或万时处理
        if (reportSetting.getReportScale() > 1 && concept != null && concept.isMonetaryItem()) {
            String value = fact.getInnerText().trim();

            if (!StringUtils.isEmpty(value)) {
                try {
                    BigDecimal number = new BigDecimal(value);
                    fact.setDecimals(Integer.toString(decimalScale));
                    fact.setInnerText(number.setScale(decimalScale, reportSetting.getReportRoundingMode()).toPlainString());
                } catch (Throwable e) {
                }
            }
        }

        xbrlInstance.appendChild(fact);

        Fact existing = findExistingFact(fact, xbrlInstance);

        // An empty or non-numeric text has no running total.
        BigDecimal newValue = isDecimal(fact.getInnerText()) ? new BigDecimal(fact.getInnerText()) : null;


        if (newValue != null && item.getWeight() != 0) {
            newValue = newValue.multiply(new BigDecimal(item.getWeight()));
            if (itemSums.get(key) != null)
                newValue = newValue.add(itemSums.get(key));
        }

        if (isBalance) {
            boolean flush = false;
            if (newValue != null && itemSums.get(key) != null && !isOrgOrDimensioned(item)) {
                if (new BigDecimal(item.getAmount())
                    .setScale(decimalScale, reportSetting.getReportRoundingMode())
                    .compareTo(itemSums.get(key).setScale(decimalScale, reportSetting.getReportRoundingMode())) != 0) {
                    if (!last.equals(item.getConceptName())) {
                        for (TargetItem i : itemIdToItsvalue.get(item.getConceptName())) {
                            if (i.getDanWei().equals(item.getDanWei()) && i.getEndDate().equals(item.getEndDate()) &&
                                i.getOrgCode().equals(item.getOrgCode()) && i.getAttr().equals(item.getAttr()) &&
                                i.getConceptName().equals(item.getConceptName())) {
                                if (!isOrgOrDimensioned(i)) {
                                    if (!new BigDecimal(i.getAmount())
                                        .setScale(decimalScale, reportSetting.getReportRoundingMode()).toPlainString()
                                        .equals(itemSums.get(key).toPlainString())) {
                                        continue;
                                    }

                                    else {
                                        balanceWriter.println(i.toString());
                                        flush = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if (flush) balanceWriter.println(lineText);
                    last = item.getConceptName();
                    conflictTube++;
                }
            }
        }

        if (newValue != null)
            itemSums.put(key, newValue);

        boolean isValueExists = fact.getInnerText() != null && !"".equals(fact.getInnerText().trim());

        if (existing == null) {
            if (isValueExists) {
                registerFact(fact);
                markModified();
                if (LogWatch.isDebugEnabled()) LogWatch.debug("put Fact: " + key);

                successCount++;

                return fact;
            }
            xbrlInstance.removeChild(fact);
            markModified();
            return null;
        }

        if (existing != null) {
            if (overrideXbrlValue) {
                if (isValueExists) {
                    String oldValue = existing.getInnerText();
                    String newStr = newValue != null ? newValue.toPlainString() : fact.getInnerText();

                    existing.setInnerText(newStr);

                    if (isDecimal) {
                        existing.setDecimals(fact.getDecimals());

                        if (!StringUtils.isEmpty(fact.getUnitRef())) {
                            existing.setUnitRef(fact.getUnitRef());
                        }
                    }
                    if (!StringUtils.equals(oldValue, newStr)) {
                        updatedCnt++;
                    }
                } else { // Xbrl文档原有fact存在，但新导入数据为空的情况
                    xbrlInstance.removeChild(fact);
                    xbrlInstance.removeChild(existing);
                    cutCnt++;
                    return null;
                }
            }
            xbrlInstance.removeChild(fact);
            return existing;
        }
        return null;
    }


    private PrintWriter balanceWriter;
    private Map<String, List<TargetItem>> itemIdToItsvalue = new HashMap<String, List<TargetItem>>(); // ItemID => 该分组名下的数据的集合

    private String last = "";

    private int conflictTube = 0;
    private int unmatchedCnt = 0;
    private int zeroCnt = 0;
    private int totalCount = 0;

    private boolean isBalance = false;
    private void openBalanceWriter() {
        try {
            balanceWriter = new PrintWriter(new FileWriter("D://conflict.txt"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void writeBalanceReport() {
        balanceWriter.close();
        BufferedReader bufferedReader = null;

        Map<String, List<TargetItem>> TargetItemMap = new HashMap<String, List<TargetItem>>();
        Map<String, String> distinguish = new HashMap<String, String>();

        try {
            InputStreamReader read = new InputStreamReader(new FileInputStream(new File("D://conflict.txt")));
            bufferedReader = new BufferedReader(read);
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                if (distinguish.get(line.substring(10)) == null) {
                    TargetItem i = parseLine(line, new TargetItem());

                    if (TargetItemMap.get(i.getConceptName()) == null) {
                        List<TargetItem> tempRecord = new ArrayList<TargetItem>();
                        TargetItemMap.put(i.getConceptName(), tempRecord);
                    }

                    TargetItemMap.get(i.getConceptName()).add(i);

                    distinguish.put(line.substring(10), line);
                }
            }


            balanceWriter = new PrintWriter(new File("D://conflict_output.txt"));

            Iterator iter = TargetItemMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry TargetEntry = (Map.Entry) iter.next();
                List<TargetItem> val = (List<TargetItem>) TargetEntry.getValue();

                for (int i = 0; i < val.size(); i++) {
                    TargetItem v = val.get(i);
                    if (v.getEndDate().equals("")) {
                        val.remove(i);
                        val.add(0, v);
                    }
                }

                for (int i = 0; i < val.size(); i++) {
                    TargetItem v = val.get(i);

                    if (i > 0 && val.get(i-1).getEndDate().equals("") && v.getEndDate().equals("")) balanceWriter.println();
                    balanceWriter.println(v.toString());
                }
                balanceWriter.println();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        balanceWriter.close();

        System.out.println("Conflict Num: " + conflictTube);
        System.out.println("Miss Num: " + unmatchedCnt);
        System.out.println("Zero Num: " + zeroCnt);

        try {
            File f = new File("C://out.csv");
            OutputStreamWriter os = new OutputStreamWriter(new FileOutputStream(f, true), "");
            BufferedWriter bw = new BufferedWriter(os);
            bw.newLine();
            bw.write("其中，导入时(单位为数据文件中的一行数据)：\r\n");
            bw.write("冲突数据,未导入的数据,数值为0的数据,原始数据总计,导入的数据总计\r\n");
            bw.write(conflictTube + "," + unmatchedCnt + "," + zeroCnt + "," + totalCount + "," + successCount + "\r\n");
            bw.close();
        } catch (IOException e){
            e.printStackTrace();
        }
    }

    private TargetItem parseLine(String lineText, TargetItem item) {
        if (item == null) {
            item = new TargetItem();
        }

        String lineTextParts[] = StringUtils.splitPreserveAllTokens(lineText, '\u0003');

        if (lineTextParts.length < 8) {
            logError(lineText + "");
            return null;
        }

        item.setIndexCode(lineTextParts[0]);

        String adm = null;

        if (lineTextParts[1].indexOf("") != -1) {
            adm = lineTextParts[1].replace("", "");
        }

        else if (lineTextParts[1].indexOf("\" periodDiff=\"-1") != -1){
            adm = lineTextParts[1].replace("\" periodDiff=\"-1", "");
        }

        else {
            adm = lineTextParts[1];
        }
        item.setConceptName(adm);

        item.setUnitRef(lineTextParts[2]);
        item.setDanWei(lineTextParts[3]);
        item.setAttr(lineTextParts[4]);

        String endDate = null;

        try {
            String d = lineTextParts[5];
            DateFormat format_input = new SimpleDateFormat("MM dd yyyy HH:mm");
            Date date = format_input.parse(d);
            DateFormat format_output = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            endDate = format_output.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        item.setEndDate(endDate);
        item.setOrgCode(lineTextParts[6]);

        if (Integer.parseInt(item.getDanWei()) > 1) {
            item.setAmount(new BigDecimal(lineTextParts[7].trim()).movePointRight(Integer.parseInt(item.getDanWei()) - 1).toPlainString());
        } else {
            item.setAmount(lineTextParts[7]);
        }

        TxtConcept concept = findMapping(item);

        if (concept == null) {
            LogWatch.error("ConceptName with indexCode: " + item.getIndexCode() + " not found in Mapping File.");
            logError("" + item.getIndexCode() + " 在映射文件中未找到对应元素.");
            return null;
        }

        item.setWeight(concept.getWeight());
        item.setScale(concept.getScale());

        return item;
    }

    private TargetItem parseExtendedLine(String lineText, TargetItem item) {
        String lineTextParts[] = StringUtils.splitPreserveAllTokens(lineText, '\u0003');

        if (lineTextParts.length < 8) {
            logError(lineText + "");
            return null;
        }

        if (lineTextParts.length >= 12) {
            int baseIndex = 4;
            item.setIndexCode(lineTextParts[baseIndex + 0]);

            String adm = null;
            if (lineTextParts[baseIndex + 1].indexOf("") != -1) {
                adm = lineTextParts[baseIndex + 1].replace("", "");
            }

            else if (lineTextParts[baseIndex + 1].indexOf("\" periodDiff=\"-1") != -1){
                adm = lineTextParts[baseIndex + 1].replace("\" periodDiff=\"-1", "");
            }

            else {
                adm = lineTextParts[baseIndex + 1];
            }

            item.setConceptName(adm);
            item.setUnitRef(lineTextParts[baseIndex + 2]);
            item.setDanWei(lineTextParts[baseIndex + 3]);
            item.setAttr(lineTextParts[baseIndex + 4]);

            String endDate = null;

            try {
                String d = lineTextParts[baseIndex + 5];
                DateFormat format_input = new SimpleDateFormat("MM dd yyyy HH:mm");
                Date date = format_input.parse(d);
                DateFormat format_output = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                endDate = format_output.format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }

            item.setEndDate(endDate);
            item.setOrgCode(lineTextParts[baseIndex + 6]);

            String amount = lineTextParts[baseIndex + 7];

            if (Integer.parseInt(item.getDanWei()) > 1) {
                item.setAmount(new BigDecimal(amount.trim()).movePointRight(Integer.parseInt(item.getDanWei()) - 1).toPlainString());
            } else {
                item.setAmount(amount);
            }
        } else if (lineTextParts.length >= 8) {
            item.setIndexCode(lineTextParts[0]);

            String adm = null;
            if (lineTextParts[1].indexOf("") != -1) {
                adm = lineTextParts[1].replace("", "");
            }
            else if (lineTextParts[1].indexOf("\" periodDiff=\"-1") != -1){
                adm = lineTextParts[1].replace("\" periodDiff=\"-1", "");
            }
            else {
                adm = lineTextParts[1];
            }

            item.setConceptName(adm);
            item.setUnitRef(lineTextParts[2]);
            item.setDanWei(lineTextParts[3]);
            item.setAttr(lineTextParts[4]);

            String endDate = null;

            try {
                String d = lineTextParts[5];
                DateFormat format_input = new SimpleDateFormat("MM dd yyyy HH:mm");
                Date date = format_input.parse(d);
                DateFormat format_output = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                endDate = format_output.format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }

            item.setEndDate(endDate);
            item.setOrgCode(lineTextParts[6]);

            String amount = lineTextParts[7];

            if (Integer.parseInt(item.getDanWei()) > 1) {
                item.setAmount(new BigDecimal(amount.trim()).movePointRight(Integer.parseInt(item.getDanWei()) - 1).toPlainString());
            } else {
                item.setAmount(amount);
            }
        }

        TxtConcept concept = findMapping(item);

        if (concept == null) {
            LogWatch.error("ConceptName with indexCode: " + item.getIndexCode() + " not found in Mapping File.");
            logError("" + item.getIndexCode() + " 在映射文件中未找到对应元素.");
            return null;
        }

        item.setWeight(concept.getWeight());
        item.setScale(concept.getScale());

        // 映射中指定了 periodDiff 时按其平移期末年份
        if (!StringUtils.isEmpty(concept.getPeriodDiff())) {
            item.setEndDate(shiftYear(item.getEndDate(), concept.getPeriodDiff()));
        }

        return item;
    }

    private QName resolveQName(String conceptName) {
        QName qname = qNameCache.get(conceptName);
        if (qname != null) {
            return qname;
        }

        XmlHelper.split(conceptName, qNameParts);

        String prefixUri = xbrlInstance.getNamespaceOfPrefix(qNameParts.prefix);
        if (prefixUri != null) {
            qname = xbrlInstance.getOwnerDocument().createQName(prefixUri, qNameParts.localName);
            qNameCache.put(conceptName, qname);
            return qname;
        } else {
            // find in taxonomySet.
            for (XmlSchema xs : taxonomySet.getSchemas()) {
                prefixUri = xs.getNamespaceOfPrefix(qNameParts.prefix);
                if (!StringUtils.isEmpty(prefixUri)) {
                    xbrlInstance.setAttribute("" + qNameParts.prefix, prefixUri);
                    qname = xbrlInstance.getOwnerDocument().createQName(prefixUri, qNameParts.localName);
                    qNameCache.put(conceptName, qname);
                    return qname;
                }
            }
            return qname;
        }
    }

    private TxtConcept findMapping(TargetItem item) {
        if (conceptsByIndexCode.get(item.getIndexCode()) != null) {
            for (TxtConcept i : conceptsByIndexCode.get(item.getIndexCode())) { // 在不同分组下的同组元素要进行匹配 例：如何区分 EquityAttributableToOwnersOfParentAbstract 与 EquityAbstract
                if (i.getAttribute().equals(item.getAttr()) && i.getConceptName().equals(item.getConceptName())) {
                    return i;
                }
            }
        }

        return null;
    }

    private boolean loadMappings(String xbrlMappingFile, final String defaultInfoMappingFile) throws XMLStreamException, FileNotFoundException {
        File xbrlMap = new File(xbrlMappingFile);
        File txtMap = new File(defaultInfoMappingFile);

        if (!xbrlMap.exists()) {
            LogWatch.error("Mapping File Not Found!");
            return false;
        }

        if (!txtMap.exists()) {
            LogWatch.error("Dictionary File Not Fount!");
            return false;
        }

        this.conceptsByIndexCode = new HashMap<String, List<TxtConcept>>();

        this.unitRefMap = new HashMap<String, String>();

        this.itemSums = new HashMap<ItemFact, BigDecimal>();

        FileInputStream ins = new FileInputStream(xbrlMap);

        WstxInputFactory inputFactory = new WstxInputFactory();
        inputFactory.setProperty(WstxInputFactory.IS_COALESCING, Boolean.TRUE);
        inputFactory.setProperty(WstxInputFactory.SUPPORT_DTD, Boolean.FALSE);

        XMLStreamReader reader = inputFactory.createXMLStreamReader(ins);

        TxtConcept currentMapping = null;

        while (reader.hasNext()) {
            switch (reader.next()) {
                case XMLStreamReader.START_ELEMENT: {

                    String qname = reader.getName().toString();
                    if ("".equals(qname)) {
                        // 标准项
                        TxtConcept Concept = new TxtConcept();
                        int atts = reader.getAttributeCount();

                        for (int i = 0; i < atts; i++) {
                            String attName = reader.getAttributeName(i).toString();
                            if (attName.equals("")) {
                                Concept.setIndexCode(reader.getAttributeValue(i));
                            }

                            else if (attName.equals("")) {
                                Concept.setConceptName(reader.getAttributeValue(i));
                            }

                            else if (attName.equals("")) {
                                Concept.setAttribute(reader.getAttributeValue(i));
                            }

                            else if (attName.equals("")) {
                                Concept.setScale(reader.getAttributeValue(i));
                            }

                            else if (attName.equals("")) {
                                Concept.setWeight(Integer.parseInt(reader.getAttributeValue(i)));
                            }

                            else if (attName.equals("periodDiff")) {
                                Concept.setPeriodDiff(reader.getAttributeValue(i));
                            }
                        }

                        if (conceptsByIndexCode.get(Concept.getIndexCode()) == null) {
                            List<TxtConcept> tempRecord = new ArrayList<TxtConcept>();
                            conceptsByIndexCode.put(Concept.getIndexCode(), tempRecord);
                        }

                        conceptsByIndexCode.get(Concept.getIndexCode()).add(Concept);

                        currentMapping = Concept;

                    } else if ("Axis".equals(qname)) {
                        TxtAxis Axis = new TxtAxis();
                        int atts = reader.getAttributeCount();
                        for (int i = 0; i < atts; i++) {
                            String attName = reader.getAttributeName(i).toString();

                            if (attName.equals("")) {
                                Axis.setDimension(reader.getAttributeValue(i));
                            }
                            else if (attName.equals("")) {
                                Axis.setMember(reader.getAttributeValue(i));
                            }

                        }

                        if (conceptsByIndexCode.get(currentMapping.getIndexCode()).get(conceptsByIndexCode.get(currentMapping.getIndexCode()).size() - 1).getAxisList() == null) {
                            List<TxtAxis> Axis_List = new ArrayList<TxtAxis>();
                            conceptsByIndexCode.get(currentMapping.getIndexCode()).get(conceptsByIndexCode.get(currentMapping.getIndexCode()).size() - 1).setAxisList(Axis_List);
                        }
                        conceptsByIndexCode.get(currentMapping.getIndexCode()).get(conceptsByIndexCode.get(currentMapping.getIndexCode()).size() - 1).getAxisList().add(Axis);
                    }
                    break;
                }
            }
        }

        XMLStreamReader reader_d = inputFactory.createXMLStreamReader(new FileInputStream(txtMap));

        while (reader_d.hasNext()) {
            switch (reader_d.next()) {
                case XMLStreamReader.START_ELEMENT: {


                    String adm_d = reader_d.getName().toString();
                    if ("orgcode".equals(adm_d)) {

                        int attsd = reader_d.getAttributeCount();

                        for (int i = 0; i < attsd; i++) {
                            String attName = reader_d.getAttributeName(i).toString();

                            if (attName.equals("")) {
                                this.itsOrgCode = reader_d.getAttributeValue(i);
                            } else if (attName.equals("")) {
                                this.itsOrgCodeValue = reader_d.getAttributeValue(i);
                            }
                        }
                    }

                    else if ("".equals(adm_d)) {

                        String unitId = null;
                        String unitValue = null;

                        int attsd = reader_d.getAttributeCount();

                        for (int i = 0; i < attsd; i++) {
                            String attName = reader_d.getAttributeName(i).toString();

                            if (attName.equals("")) {
                                unitId = reader_d.getAttributeValue(i);
                            } else if (attName.equals("")) {
                                unitValue = reader_d.getAttributeValue(i);
                            }
                        }
                        unitRefMap.put(unitId, unitValue);
                    }
                }
            }
        }

        return true;
    }

    public ReportSetting getReportSetting() {
        return reportSetting;
    }

    public void setReportSetting(ReportSetting setting) {
        this.reportSetting = setting;
        if (setting != null) {
            overrideXbrlValue = this.reportSetting.isOverrideXbrlValue();
            outputZero = this.reportSetting.isOutputZero();

            if (!StringUtils.isEmpty(setting.getDefaultCurrencyCode())) {
                currencyCode = setting.getDefaultCurrencyCode().trim();
                int index = currencyCode.indexOf(":");
                if (index != -1) {
                    currencyCode = currencyCode.substring(index + 1);
                }
            }
        }

        currencyQName = IQName.get("", currencyCode);
    }

    private boolean isDecimal(String strVal) {
        try {
            new BigDecimal(strVal);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public String getPeriodEndDate() {
        return reportSetting.getReportEndDate();
    }

    @Override
    public String getPeriodStartDate() {
        String startDate = reportSetting.getReportStartDate();
        if (StringUtils.isEmpty(startDate) && !StringUtils.isEmpty(reportSetting.getReportEndDate())) {
            startDate = "" + reportSetting.getReportEndDate().substring(0, 4) + "-01-01";
        }

        return startDate;
    }

    // 映射中带维度轴，或机构代码为字典中指定的机构时返回 true
    private boolean isOrgOrDimensioned(TargetItem item) {
        if (((findMapping(item).getAxisList() != null && findMapping(item).getAxisList().size() > 0) || item.getOrgCode().replaceAll(" ", "").equals(itsOrgCodeValue)))
            return true;
        else
            return false;
    }

    private boolean overrideXbrlValue = false;

    private QName parseCurrency(String currencyCode) {
        if (StringUtils.isEmpty(currencyCode)) return null;

        boolean isIso4217 = false;
        int index = currencyCode.indexOf(":");
        if (index != -1) {
            if (!currencyCode.substring(0, index).equalsIgnoreCase("iso4217")) return null;
            isIso4217 = true;
            currencyCode = currencyCode.substring(index + 1);
        }

        if (!isIso4217) {
            if (!Currencies.IsValidCode(currencyCode)) return null;
        }

        return IQName.get("", currencyCode);
    }

    private String findOrCreateSharesUnit(QName perShareCurrency) {
        if (perShareCurrency == null || perShareCurrency.getLocalPart().equals("")) {
            if (StringUtils.isEmpty(perShareUnitId)) {
                perShareUnitId = getUnitBuilder().createUnit(currencyQName, QNameConstants.shares);
            }
            return perShareUnitId;
        }

        Iterator it = units.values().iterator();
        while (it.hasNext()) {
            Unit o = (Unit) it.next();

            QName denominator[] = o.getDenominatorMeasures();

            if (denominator.length == 1 && denominator[0].equals(QNameConstants.shares)) {
                QName numerators[] = o.getNumeratorMeasures();
                if (numerators.length == 1 && numerators[0].equals(perShareCurrency)) {
                    return o.getId();
                }
            }
        }

        String sharesUnitId = getUnitBuilder().createUnit(perShareCurrency, QNameConstants.shares);

        XdmElement e = xbrlInstance.getOwnerDocument().getElementById(sharesUnitId);
        if (e instanceof Unit) {
            cacheUnit((Unit) e);
        }

        return sharesUnitId;
    }

    private String getPerShareUnitId() {
        if (StringUtils.isEmpty(perShareUnitId)) {
            perShareUnitId = getUnitBuilder().createUnit(currencyQName, QNameConstants.shares);
        }
        return perShareUnitId;
    }

    private void cacheUnit(Unit unit) {
        if (unit == null)
            return;

        if (units == null) {
            units = new HashMap<String, Unit>();
        }

        if (unit != null) {
            units.put(unit.getId(), unit);
        }
    }

    private String findOrCreateStdUnit(QName cur) {
        if (!cur.getNamespaceURI().equals("")) {
            return null;
        }

        if (cur.getLocalPart() == "") {
            return monetaryUnitId;
        }

        if (units != null) {
            Iterator it = units.values().iterator();
            while (it.hasNext()) {
                Unit o = (Unit) it.next();
                if (o.getDenominatorMeasures().length == 0) {
                    QName[] numerators = o.getNumeratorMeasures();
                    if (numerators.length == 1 && numerators[0].equals(cur)) {
                        return o.getId();
                    }
                }
            }
        }

        String unitId = getUnitBuilder().createStdUnit(cur);

        XdmElement e = xbrlInstance.getOwnerDocument().getElementById(unitId);
        if (e instanceof Unit) {
            cacheUnit((Unit) e);
        }

        return unitId;
    }

    private void initUnits() {
        sharesUnitId = getUnitBuilder().createStdUnit("shares");
        pureUnitId = getUnitBuilder().createStdUnit("pure");
        monetaryUnitId = getUnitBuilder().createStdUnit("iso4217:" + currencyCode);

        for (Unit unit : (List<Unit>) (List) xbrlInstance.getUnits()) {
            cacheUnit(unit);
        }
    }

    private UnitBuilder unitBuilder;

    private UnitBuilder getUnitBuilder() {
        if (unitBuilder == null) {
            unitBuilder = new UnitBuilder(this, xbrlInstance, null);
        }
        return unitBuilder;
    }

    private ProcessContext processContext;

    @Override
    public ProcessContext getProcessContext() {
        processContext = new ProcessContext(taxonomySet);
        return processContext;
    }

    @Override
    public String getDefaultScheme() {
        return reportSetting.getDefaultScheme();
    }

    @Override
    public String getDefaultIdentifier() {
        return reportSetting.getDefaultIdentifier();
    }

    @Override
    public ContextElementType getDefaultContextElement() {
        return (reportSetting == null) ? ContextElementType.None : reportSetting.getDefaultContextElement();
    }

    @Override
    public String getCurrentPeriodDurationContextId() {
        String startDate = reportSetting.getReportStartDate();
        String endDate = reportSetting.getReportEndDate();
        return getContextBuilder().build(startDate, endDate);
    }

    @Override
    public String getCurrentPeriodInstantContextId() {
        return getContextBuilder().build(null, reportSetting.getReportEndDate());
    }

    @Override
    public Range getRange(Sheet sheet, String rangeName) {
        return null;
    }

    @Override
    public Range getRange(Workbook workbook, String name) {
        return null;
    }

    @Override
    public String[] getCellNames(Cell c) {
        return null;
    }

    private Fact findExistingFact(Fact newFact, XdmElement parentWillBeChild) {
        List<Fact> list = factsByName.get(newFact.getNodeName());
        if (list != null && list.size() > 0) {
            for (Fact existing : list) {
                if (existing.getParent() == parentWillBeChild) {
                    if (existing.XdtEqual2(newFact)) {
                        if (existing.isNil()) {
                            existing.getParent().removeChild(existing);
                        } else {
                            LogWatch.debug("find exists fact in instance: " + existing);
                            return existing;
                        }
                    }

                }
            }
        }

        return null;
    }


    public void setChannel(TxtChannel channel) {
        this.channel = channel;
    }

    public void setAction(TxtActSession sess) {
        action = sess;
        this.channel = action.channel;
    }

    private void markModified() { // mark instance modified.
        xbrlInstance.getOwnerDocument().setModified(true);
    }

    private void registerFact(Fact fact) {
        List<Fact> list = factsByName.get(fact.getNodeName());
        if (list == null) {
            list = new ArrayList<Fact>();
            factsByName.put(fact.getNodeName(), list);
        }
        list.add(fact);
    }

    private ContextBuilder getContextBuilder() {
        if (contextBuilder == null) {
            contextBuilder = new ContextBuilder(this, xbrlInstance, null, null);
        }
        return contextBuilder;
    }

    // 期末年份加上偏移年数，返回该年的 1231
    private String shiftYear(String endDate, String shift) {
        int newYear = Integer.parseInt(endDate.substring(0, 4)) + Integer.parseInt(shift);
        return newYear + "1231";
    }

    private void logError(String msg) {
        if (msg != null && reportSetting != null && reportSetting.getLogTrace() != null)
            reportSetting.getLogTrace().error(msg.toString());
    }

    private void logMessage(String msg) {
        if (msg != null && reportSetting != null && reportSetting.getLogTrace() != null)
            reportSetting.getLogTrace().message(msg.toString());
    }

    private void logDebug(String msg) {
        if (msg != null && reportSetting != null && reportSetting.getLogTrace() != null)
            reportSetting.getLogTrace().debug(msg.toString());
    }

    private void logWarn(String msg) {
        if (msg != null && reportSetting != null && reportSetting.getLogTrace() != null)
            reportSetting.getLogTrace().warn(msg.toString());
    }

    static void logDebugObject(Object message) {
        LogWatch.debug(message);
    }

    private void logWatchError(String msg) {
        LogWatch.error(msg);
    }

    @Override
    public XbrlInstance getXbrlInstance() {
        return null;
    }

    @Override
    public XmtTemplate getActiveTemplate() {
        return null;
    }

    @Override
    public Map<QName, List<Fact>> getAllFacts() {
        return null;
    }

    @Override
    public WorkbookMapping getMapping() {
        return null;
    }

    @Override
    public XbrlStorage getStorage() {
        return null;
    }

    @Override
    public Set<Fact> getInapplicableFacts() {
        return null;
    }

    @Override
    public TaxonomySet getTaxonomySet() {
        return taxonomySet;
    }

    @Override
    public Object getParameterValue(String paramName) {
        return null;
    }

    @Override
    public String getLabel(TaxonomySet taxonomySet, XbrlConcept concept) {
        taxonomySet = (taxonomySet != null) ? taxonomySet : getTaxonomySet();
        if (taxonomySet == null && concept != null)
            taxonomySet = (TaxonomySet) concept.getSchema().getXmlSchemaSet();
        if (concept == null || taxonomySet == null) return (concept != null) ? concept.getPrefixedName() : "";
        List<Label> labels = (List<Label>) (List) concept.getLabels(taxonomySet);
        Iterator<Label> iter = labels.iterator();
        while (iter.hasNext()) {
            Label label = iter.next();
            String lang = label.getLang();
            if (StringUtils.isEmpty(lang) || !lang.startsWith("")) continue;
            String role = label.getRole();
            if (!StringUtils.isEmpty(role) && !"http://www.xbrl.org/2003/role/label".equals(role)) continue;
            return label.getInnerText();
        }

        return (concept != null) ? concept.getPrefixedName() : "";
    }
}
