/*
 * Collects the settings for one Excel import (share, data and template folders, company code,
 * report type, end date, template version, role URIs, scale and rounding) and turns them into
 * folder paths, a list of data workbooks matched to templates, and per-session log files.
 * getSelectableFiles resolves the template and data folders, checks them, refreshes the template
 * metadata index and passes each data workbook to collectDataFiles, which matches it to a template
 * of the same path level. The shared fields templateValid and templateMetaCenter carry results
 * from the checks and the refresh into the matching, so the refresh must run before files are
 * collected. importExcelFiles runs an import session over the selected files and then saveLogs
 * numbers the session and records it under the share home's logs folder.
 */
package net.obsavex.xbrl.excel.disclosureApi;

import java.io.File;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.XbrlUrlResolver;
import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.utils.RangeUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 
 * ExcelChannel contains the input item parameters for the Excel file generation. The parameters, including but not limited to, symbol, reportType, reportEndDate, roleURI, excelShareHome(xbrlCacheHome) are used to find the Excel template file and the output folder.
 */
public class ExcelChannel {

    /**
     * The excel share home(the xbrl cache home).
     */
    private String excelShareHome;

    /**
     * The data home.
     */
    private String dataHome;

    /**
     * The template home.
     */
    private String templateHome;

    /**
     * The company's symbol.
     */
    private String compCode;

    /**
     * The report type.
     */
    private String reportType;

    /**
     * The report date.
     */
    private String reportEndDate;

    /**
     * The template version.
     */
    private String templateVersion;

    /**
     * The role URIs.
     */
    private String[] roleURIs;

    /**
     * The role URI.
     */
    private String roleURI;

    /**
     * The report id.
     */
    private String reportId;

    /**
     * The scale.
     */
    private int scale = 1;

    /**
     * The round mode.
     */
    private int roundMode = 4;

    /**
     * Selected files.
     */
    private java.util.List<ExcelFile> selectedFiles;

    /**
     * The excel data path.
     */
    private String dataPath;

    /**
     * The excel template path.
     */
    private String templatePath;

    /**
     * Summary for logs.
     */
    private String logSummary;

    /**
     * Override the XBRL's fact value by the excel value.
     */
    private boolean overrideXbrlValue;

    /**
     * Selections.
     */
    private ExcelSelection selection;

    /**
     * Whether output zero.
     */
    private boolean outputZero = true;

    /** 模板 key(name) -> 模板文件路径 */
    private Map<String, String> templateMapCache;

    /** 用户名 */
    private String userName;

    /** 模板可用标识 */
    private boolean templateValid;

    /**
     * Template files are recognised by this suffix, compared case-insensitively, so "A.XLSX"
     * counts as a template while ".xls" files never do.
     */
    public static final String Excel2007Extension = ".xlsx";

    /**
     * Builds a fresh selection on every call; problems are reported as messages in the selection
     * rather than thrown, and data folders are still checked even when the template folders
     * failed.
     */
    public ExcelSelection getSelectableFiles() {
        selection = new ExcelSelection();

        // Reset here and cleared by any failing template folder; mapTemplatesByLevel reads it
        // later, so one bad template folder leaves every data file unmatched for this call.
        templateValid = true;

        // A template folder passes only if it exists as a directory and holds at least one .xlsx
        // file.
        Paths templatePaths = getTemplatePaths(); //获取Excel模板目录(多个目录)
        if (templatePaths.isEmpty()) {
            selection.getMessges().add(new CommonLog("无法获取Excel模板目录."));
            templateValid = false;
        }
        for (LevelPath p : templatePaths.getPaths()) {//是否多个目录模板
            File templateDir = new File(p.getPath());
            if (!templateDir.exists() || templateDir.isFile()) {
                LogWatch.error("excel/template_path not exists: " + templatePaths);
                selection.getMessges().add(new CommonLog("设置的Excel模板目录不存在."));
                templateValid = false;
            }
            else {
                // The loop stops at the first match, so the count is only ever 0 or 1 and works as
                // a flag.
                int templateFileCount = 0;
                for (File tf : templateDir.listFiles()) {
                    String nm = tf.getName();
                    if (StringUtils.endsWithIgnoreCase(nm, Excel2007Extension)) {
                        templateFileCount++;
                        break;
                    }
                }
                if (templateFileCount == 0) {
                    selection.getMessges().add(new CommonLog("设置的Excel模板目录下无模板文件."));
                    templateValid = false;
                }
            }
        }

        // Data folders come from getDataPaths, so compCode, reportType and reportEndDate must be
        // set before this call to reach the per-report subfolder.
        Paths dataPaths = getDataPaths();
        if (dataPaths.isEmpty()) {
            selection.getMessges().add(new CommonLog("无法获取Excel保存目录."));
        }

        // A missing data folder is reported and skipped; the remaining folders are still scanned.
        for (LevelPath p : dataPaths.getPaths()) {
            File dataDir = new File(p.getPath());
            if (!dataDir.exists() || dataDir.isFile()) {
                LogWatch.error("excel/data_path not exists: " + p.getPath());
                selection.getMessges().add(new CommonLog("设置的Excel保存目录不存在."));
                continue;
            }

            // Without valid templates no data file could be matched, so the listing is skipped but
            // the folder checks above still produce their messages.
            if (!templateValid)
                continue;

            // Runs once per existing data folder, rebuilding stale template metadata and reloading
            // templateMetaCenter before collectDataFiles reads it.
            refreshTemplatess();

            // Data files may be .xls or .xlsx, even though templates must be .xlsx; the data
            // folder's level limits which templates can match.
            for (File df : dataDir.listFiles()) {
                String nm = df.getName();
                if (StringUtils.endsWithIgnoreCase(nm, ".xls") || StringUtils.endsWithIgnoreCase(nm, ".xlsx")) {
                    collectDataFiles(df, selection, p.getLevel());
                }
            }
        }

        return selection;
    }

    /**
     * Single-template-folder form of getSelectableFiles; it validates getTemplatePath and
     * refreshes with refreshTemplates, while the matching in collectDataFiles still goes through
     * getTemplatePaths by level.
     */
    @Deprecated
    public ExcelSelection getSelectableFile() {
        selection = new ExcelSelection();

        templateValid = true;

        String templatePath = getTemplatePath(); //获取Excel模板目录(单个目录)
        if (StringUtils.isEmpty(templatePath)) {
            selection.getMessges().add(new CommonLog("无法获取Excel模板目录."));
            templateValid = false;
        }
        else {
            File templateDir = new File(templatePath);
            if (!templateDir.exists() || templateDir.isFile()) {
                LogWatch.error("excel/template_path not exists: " + templatePath);
                selection.getMessges().add(new CommonLog("设置的Excel模板目录不存在."));
                templateValid = false;
            }
            else {
                int templateFileCount = 0;
                for (File tf : templateDir.listFiles()) {
                    String nm = tf.getName();
                    if (StringUtils.endsWithIgnoreCase(nm, Excel2007Extension)) {
                        templateFileCount++;
                        break;
                    }
                }
                if (templateFileCount == 0) {
                    selection.getMessges().add(new CommonLog("设置的Excel模板目录下无模板文件."));
                    templateValid = false;
                }
            }
        }

        Paths dataPaths = getDataPaths();
        if (dataPaths.isEmpty()) {
            selection.getMessges().add(new CommonLog("无法获取Excel保存目录."));
        }

        for (LevelPath p : dataPaths.getPaths()) {
            File dataDir = new File(p.getPath());
            if (!dataDir.exists() || dataDir.isFile()) {
                LogWatch.error("excel/data_path not exists: " + p);
                selection.getMessges().add(new CommonLog("设置的Excel保存目录不存在."));
                continue;
            }

            if (!templateValid)
                continue;

            refreshTemplates();

            for (File df : dataDir.listFiles()) {
                String nm = df.getName();
                if (StringUtils.endsWithIgnoreCase(nm, ".xls") || StringUtils.endsWithIgnoreCase(nm, ".xlsx")) {
                    collectDataFiles(df, selection, p.getLevel());
                }
            }
        }
        return selection;
    }

    /**
     * Maps each template's base name to its absolute path, taking only template folders whose
     * level equals the data folder's level. For example "Balance.XLSX" becomes key "Balance". If
     * two same-level folders hold the same name, the folder listed later wins. The map is rebuilt
     * on every call and is empty while templateValid is false.
     */
    private Map<String, String> mapTemplatesByLevel(ExcelSelection selection, int level) {
        Map<String, String> map = new HashMap<String, String>();

        if (templateValid) {

            Paths templatePaths = getTemplatePaths();
            for (LevelPath p : templatePaths.getPaths()) {
                if (p.getLevel() != level) {
                    continue;
                }

                File templateDir = new File(p.getPath());
                for (File tf : templateDir.listFiles()) {
                    String nm = tf.getName();
                    if (StringUtils.endsWithIgnoreCase(nm, Excel2007Extension)) {
                        // removeEndIgnoreCase strips the suffix in any letter case, matching the
                        // case-insensitive test above.
                        map.put(StringUtils.removeEndIgnoreCase(nm, Excel2007Extension), tf.getAbsolutePath());
                    }
                }
            }
        }

        return map;
    }

    /**
     * Single-folder variant that caches its map in templateMapCache on first call; later changes
     * to the folder or to templateValid are not seen until the cache is cleared.
     */
    @Deprecated
    private Map<String, String> loadTemplateMap(ExcelSelection selection) {
        if (templateMapCache == null) {
            templateMapCache = new HashMap<String, String>();

            if (templateValid) {

                String templatePath = getTemplatePath(); //获取Excel模板目录(单个目录)
                File templateDir = new File(templatePath);
                for (File tf : templateDir.listFiles()) {
                    String nm = tf.getName();
                    if (StringUtils.endsWithIgnoreCase(nm, Excel2007Extension)) {
                        String tmpKey = StringUtils.removeEndIgnoreCase(nm, Excel2007Extension);
                        templateMapCache.put(tmpKey, tf.getAbsolutePath());
                    }
                }
            }
        }

        return templateMapCache;
    }

    /**
     * Turns one data workbook into an ExcelFile when a template can be matched to its name; files
     * without a matching template are dropped without a message.
     */
    private void collectDataFiles(File document, ExcelSelection selection, int level) {

        // Rebuilt for every data file, so a folder with many files rescans the template folders
        // each time.
        Map<String, String> namedTemplates = mapTemplatesByLevel(selection, level);

        ExcelFile ef = new ExcelFile();
        String nm = document.getName();
        ef.setFileName(nm);
        ef.setFullName(document.getAbsolutePath());

        String shortName = nm;

        // Matching depends on the first underscore: without one, the whole name minus its last
        // extension is the key, e.g. "Balance.xlsx" looks up "Balance"; a name with neither
        // underscore nor dot cannot match.
        int index = shortName.indexOf("_");
        if (index == -1) {
            if (shortName.indexOf(".") != -1) {
                String key = shortName.substring(0, shortName.lastIndexOf("."));
                String templateUrl = namedTemplates.get(key);
                if (templateUrl != null) {
                    ef.setTemplateFullName(templateUrl);
                }
            }
        }

        // try growing prefixes of the file name, starting at the first underscore, as template keys
        while (index != -1 && index < shortName.length()) {
            // With an underscore, prefixes are tried from the first underscore onward, one
            // character longer each step, and the shortest hit wins. For "BS_2023.xlsx" the keys
            // are "BS", "BS_", "BS_2" and so on; prefixes shorter than the first underscore and
            // the full name are never tried.
            String key = shortName.substring(0, index);
            String templateUrl = namedTemplates.get(key);
            if (templateUrl != null) {
                ef.setTemplateFullName(templateUrl);
                break;
            }
            index++;
        }

        // No template means the file never reaches the selection.
        if (ef.getTemplateFullName() == null) {
            return;
        }

        String templateFileName = ef.getTemplateFile();

        // templateMetaCenter holds the index loaded by the most recent refresh; with several
        // template folders that is the last folder processed, so metadata of templates in other
        // folders is not found here.
        if (templateMetaCenter != null && templateFileName != null) {

            TemplateMeta meta = templateMetaCenter.getMetaInfos().get(templateFileName);
            if (meta != null) {

                // Role overlap with getRoleURIs marks the file selected, and the assignment below
                // does the same for any template that has a metadata entry.
                if (meta.getRoleURIs() != null && meta.containAnyRoleURI(getRoleURIs())) {
                    ef.setSelected(true);
                }

                // A sheet name is filled in only when the template lists exactly one sheet; with
                // several, the sheet is left for later choice.
                if (meta.getSheetNames() != null && meta.getSheetNames().length == 1) {
                    ef.setSheetName(meta.getSheetNames()[0]);
                }

                ef.setSelected(true);
            }
        }

        selection.getSelectableFiles().add(ef);
    }

    public List<ExcelFile> getSelectedFiles() {
        return selectedFiles;
    }


    public void setSelectedFiles(List<ExcelFile> selectedFiles) {
        this.selectedFiles = selectedFiles;
    }

    /**
     * Null entries are ignored and the list is created on first add, so getSelectedFiles stays
     * null until a file is added or a list is set.
     */
    public void addSelectedFiles(ExcelFile ef) {
        if (ef == null)
            return;

        if (selectedFiles == null)
            selectedFiles = new ArrayList<ExcelFile>();

        selectedFiles.add(ef);
    }

    /**
     * Resolves the data home folders from dataHome; getDataPaths falls back to share homes plus
     * "data" when this returns no paths.
     */
    public Paths getDataHomes() {
        if (StringUtils.isEmpty(dataHome) && getExcelShareHomes().isEmpty()) {
            Paths excelShareHomes = getExcelShareHomes();
            if (excelShareHomes != null) {
                excelShareHomes = excelShareHomes.clone();
            }
            for (LevelPath p : excelShareHomes.getPaths()) {
                if (p.getPath().charAt(p.getPath().length() - 1) == File.separatorChar) {
                    p.setPath(p.getPath() + "template");
                }
                else {
                    p.setPath(p.getPath() + File.separator + "template");
                }
            }
            return excelShareHomes;
        }
        // dataHome is parsed as configured, without the compCode, reportType or end-date segments
        // that getDataPaths adds.
        return Paths.parse(dataHome);
    }

    /**
     * Falls back to "<share home>/data", adding a separator only when the share home lacks a
     * trailing one: "/base/" and "/base" both give "/base/data".
     */
    @Deprecated
    public String getDataHome() {
        if (StringUtils.isEmpty(dataHome) && !StringUtils.isEmpty(getExcelShareHome())) {
            String esh = getExcelShareHome();
            if (esh.charAt(esh.length() - 1) == File.separatorChar) {
                return esh + "data";
            }
            return esh + File.separator + "data";
        }
        return dataHome;
    }

    public void setDataHome(String dataHome) {
        this.dataHome = dataHome;
    }

    /**
     * Same fallback as getDataHome but to "<share home>/template".
     */
    @Deprecated
    public String getTemplateHome() {
        if (StringUtils.isEmpty(templateHome) && !StringUtils.isEmpty(getExcelShareHome())) {
            String esh = getExcelShareHome();
            if (esh.charAt(esh.length() - 1) == File.separatorChar) {
                return esh + "template";
            }
            return esh + File.separator + "template";
        }
        return templateHome;
    }

    /**
     * Resolves template home folders from templateHome; getTemplatePaths falls back to share homes
     * plus "template" when the parsed result is empty.
     */
    public Paths getTemplateHomes() {
        if (StringUtils.isEmpty(templateHome) && !getExcelShareHomes().isEmpty()) {
            Paths excelShareHomes = getExcelShareHomes();
            if (excelShareHomes != null) {
                excelShareHomes = excelShareHomes.clone();
            }
            for (LevelPath p : excelShareHomes.getPaths()) {
                if (p.getPath().charAt(p.getPath().length() - 1) == File.separatorChar) {
                    p.setPath(p.getPath() + "template");
                }
                else {
                    p.setPath(p.getPath() + File.separator + "template");
                }
            }
        }
        // A "$EXCEL_SHARE_HOME" placeholder is replaced with the single share home and written
        // back to the field, so later calls see the resolved text: "$EXCEL_SHARE_HOME/tpl" with
        // share home "/base" becomes "/base/tpl".
        if (templateHome != null && templateHome.contains("$EXCEL_SHARE_HOME")) {
            templateHome = StringUtils.replace(templateHome, "$EXCEL_SHARE_HOME", getExcelShareHome());
        }
        return Paths.parse(templateHome);
    }

    public void setTemplateHome(String templateHome) {
        this.templateHome = templateHome;
    }

    public String getCompCode() {
        return compCode;
    }

    public void setCompCode(String compCode) {
        this.compCode = compCode;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public String getReportEndDate() {
        return reportEndDate;
    }

    public void setReportEndDate(String reportEndDate) {
        this.reportEndDate = reportEndDate;
    }

    /**
     * With no explicit version, the report end date names the version subfolder, which
     * getTemplatePaths uses only if that folder exists.
     */
    public String getTemplateVersion() {
        if (StringUtils.isEmpty(templateVersion) && !StringUtils.isEmpty(reportEndDate)) {
            return reportEndDate;
        }
        return templateVersion;
    }

    public void setTemplateVersion(String templateVersion) {
        this.templateVersion = templateVersion;
    }

    public String[] getRoleURIs() {
        return roleURIs;
    }

    /**
     * Import selected Excel files.
     */
    public Session importExcelFiles(ReportSetting setting) {
        // The setting is kept in reportSetting and receives this channel's scale and rounding mode
        // before the session runs, so those values must be set first.
        reportSetting = setting;
        reportSetting.setReportScale(this.getScale());
        reportSetting.setReportRoundingMode(this.getReportRoundingMode());
        // An end date from the setting is borrowed only when this channel has none, and must be in
        // place before the session resolves data paths.
        if (StringUtils.isEmpty(this.getReportEndDate()) && !StringUtils.isEmpty(reportSetting.getReportEndDate())) {
            this.setReportEndDate(reportSetting.getReportEndDate());
        }

        ExcelActSession action = null;
        // The Cnooc process type gets its own session subclass; every other type uses the default
        // session.
        if (setting.getExcelProcessType() == ExcelProcessType.Cnooc) {
            action = new CnoocExcelActSession(this);
        }
        else {
            action = new ExcelActSession(this);
        }

        // Only files placed in selectedFiles are imported; getSelectableFiles alone does not fill
        // that list.
        action.run(setting, getSelectedFiles());

        // Logging happens after the run so the session's errors and summary are complete; saveLogs
        // also assigns the session id the caller gets back.
        saveLogs(action);

        return action;
    }

    /**
     * Separate from the integer roundMode field; only this RoundingMode is copied into the
     * ReportSetting by importExcelFiles.
     */
    private RoundingMode reportRoundingMode;

    /**
     * Defaults lazily to HALF_UP and stores the default, so a later null setter call brings back
     * HALF_UP on the next read.
     */
    public RoundingMode getReportRoundingMode() {
        if (reportRoundingMode == null) {
            reportRoundingMode = RoundingMode.HALF_UP;
        }
        return reportRoundingMode;
    }

    public void setReportRoundingMode(RoundingMode roundingMode) {
        this.reportRoundingMode = roundingMode;
    }

    /**
     * Get import session log by sessionId.
     */
    public Session getSessionLog(String sessionId) {
        // Returns null only if getLogCenters does; a session id missing from the index is left to
        // LogCenter to handle.
        LogCenter logCenter = getLogCenters();
        if (logCenter != null) {
            return logCenter.getSession(sessionId);
        }
        return null;
    }

    public byte[] getSessionLogBytes(String sessionId) {
        LogCenter logCenter = getLogCenters();
        if (logCenter != null) {
            return logCenter.getSessionLogBytes(sessionId);
        }
        return null;
    }

    /**
     * Finds the log index for this report, creating the log folder under each share home as a side
     * effect. With several homes, the last home that has an index.json wins; if none has one, an
     * empty center tied to the first home's folder is returned.
     */
    public LogCenter getLogCenters() {
        Paths excelShareHomes = getExcelShareHomes();
        if (excelShareHomes.isEmpty()) {
            return new LogCenter();
        }
        LogCenter logCenter = null;
        for (LevelPath p : excelShareHomes.getPaths()) {
            // Without a report id, sessions are read from "<home>/logs", where saveLogs writes them.
            String dir = getReportId() != null ? p.getPath() + File.separator + "logs" + File.separator + this.getReportId() : p.getPath() + File.separator + "logs";
            // Canonical-path check keeps a reportId such as "../other" from resolving outside the
            // logs folder; such an id yields an empty LogCenter with no folder.
            if (!isWithin(p.getPath() + File.separator + "logs", dir)) {
                return new LogCenter();
            }
            File fd = new File(dir);
            if (!fd.exists())
                fd.mkdirs();

            File indexFile = new File(dir + File.separator + "index.json"); //日志目录索引文件
            if (indexFile.exists()) {
                logCenter = LogCenter.fromFile(indexFile);
                logCenter.setDir(dir);
            }

            // Set only once, so a later home without an index does not replace a center already
            // chosen.
            if (logCenter == null) {
                logCenter = new LogCenter();
                logCenter.setDir(dir);
            }
        }
        return logCenter;
    }

    /**
     * Single-share-home version of getLogCenters; it always appends the report id as a subfolder
     * name.
     */
    @Deprecated
    public LogCenter getLogCenter() {
        String excelShareHome = this.getExcelShareHome();
        if (StringUtils.isEmpty(excelShareHome)) {
            return new LogCenter();
        }

        LogCenter logCenter = null;
        String dir = excelShareHome + File.separator + "logs" + File.separator + this.getReportId();
        if (!isWithin(excelShareHome + File.separator + "logs", dir)) {
            return new LogCenter();
        }
        File fd = new File(dir);
        if (!fd.exists())
            fd.mkdirs();

        File indexFile = new File(dir + File.separator + "index.json"); //日志目录索引文件
        if (indexFile.exists()) {
            logCenter = LogCenter.fromFile(indexFile);
            logCenter.setDir(dir);
        }

        if (logCenter == null) {
            logCenter = new LogCenter();
            logCenter.setDir(dir);
        }

        return logCenter;
    }

    /**
     * Timestamp format written into each log index entry.
     */
    static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private ReportSetting reportSetting;

    /**
     * Numbers and writes one session log per share home. The session id is the index's last id
     * plus one, e.g. last id 4 gives "sid_5". With several homes the counter and the session id
     * advance once per home, and the action keeps the id from the last home.
     */
    public void saveLogs(ExcelActSession action) {

        Paths excelShareHomes = getExcelShareHomes();
        if (excelShareHomes.isEmpty()) {
            return;
        }
        LogCenter logCenter = null;
        File indexFile = null;
        // The logCenter variable is not reset per home, so a home without index.json continues
        // with the center, and counter, loaded for the previous home.
        for (LevelPath p : excelShareHomes.getPaths()) {
            String dir = getReportId() != null ? p.getPath() + File.separator + "logs" + File.separator + this.getReportId() : p.getPath() + File.separator + "logs";
            // Homes where the report id would escape the logs folder are skipped rather than
            // aborting the whole save.
            if (!isWithin(p.getPath() + File.separator + "logs", dir)) {
                continue;
            }
            File fd = new File(dir);
            if (!fd.exists())
                fd.mkdirs();

            indexFile = new File(dir + File.separator + "index.json"); //日志目录索引文件
            if (indexFile.exists()) {
                logCenter = LogCenter.fromFile(indexFile);
            }

            if (logCenter == null) {
                logCenter = new LogCenter();
            }

            this.setLogSummary(action.getSummary());
            logCenter.setDir(dir);

            int sid = logCenter.getLastSessionId();
            sid++;
            logCenter.setLastSessionId(sid);
            action.setSessionId("sid_" + sid);

            if (action.countErrors() > 0 || 2 > 0) {
                // The index entry is added and index.json rewritten only when the session file
                // itself was written, so the index never points to a missing session.
                if (logCenter.writeSession(action)) {

                    // 更新索引
                    LogIndex li = new LogIndex();
                    li.setDateTime(dateTimeFormat.format(new Date()));
                    li.setErroCount(action.countErrors());
                    li.setRoleURIs(roleURIs);
                    li.setUserName(this.getUserName());
                    li.setSessionId(action.getSessionId());
                    li.setSummary(action.getSummary());

                    logCenter.addIndex(li);
                    logCenter.saveToFile();
                }
            }
        }
    }

    /**
     * Single-share-home version of saveLogs with the same numbering and index update.
     */
    @Deprecated
    public void saveLog(ExcelActSession action) {
        String excelShareHome = this.getExcelShareHome();
        if (StringUtils.isEmpty(excelShareHome)) {
            return;
        }

        LogCenter logCenter = null;
        File indexFile = null;
        String dir = getReportId() != null ? excelShareHome + File.separator + "logs" + File.separator + this.getReportId() : excelShareHome + File.separator + "logs";
        if (!isWithin(excelShareHome + File.separator + "logs", dir)) {
            return;
        }
        File fd = new File(dir);
        if (!fd.exists())
            fd.mkdirs();

        indexFile = new File(dir + File.separator + "index.json"); //日志目录索引文件
        if (indexFile.exists()) {
            logCenter = LogCenter.fromFile(indexFile);
        }

        if (logCenter == null) {
            logCenter = new LogCenter();
        }

        this.setLogSummary(action.getSummary());
        logCenter.setDir(dir);

        int sid = logCenter.getLastSessionId();
        sid++;
        logCenter.setLastSessionId(sid);
        action.setSessionId("sid_" + sid);

        if (action.countErrors() > 0 || 2 > 0) {
            if (logCenter.writeSession(action)) {

                // 更新索引
                LogIndex li = new LogIndex();
                li.setDateTime(dateTimeFormat.format(new Date()));
                li.setErroCount(action.countErrors());
                li.setRoleURIs(roleURIs);
                li.setUserName(this.getUserName());
                li.setSessionId(action.getSessionId());
                li.setSummary(action.getSummary());

                logCenter.addIndex(li);
                logCenter.saveToFile();
            }
        }
    }

    public void setRoleURIs(String[] roleURIs) {
        this.roleURIs = roleURIs;
    }

    private boolean useDefaultPaths = true;

    /**
     * Set by refreshTemplatess or refreshTemplates and read by collectDataFiles; stays null until
     * one of them runs.
     */
    private TemplateMetaCenter templateMetaCenter;

    /**
     * Builds the data folders for this report. Without an explicit dataPath, each home gets
     * compCode, reportType and reportEndDate appended as subfolders, skipping empty ones: home
     * "/base/data", code "C1", type "T", end date "D" gives "/base/data/C1/T/D". The result is not
     * cached.
     */
    public Paths getDataPaths() {

        if (StringUtils.isEmpty(dataPath)) {
            Paths dataHomes = getDataHomes();
            if (dataHomes.isEmpty()) {
                // Cloned so appending "data" changes only this result, not the parsed share-home
                // paths.
                dataHomes = getExcelShareHomes();
                if (dataHomes != null) {
                    dataHomes = dataHomes.clone();
                }
                for (LevelPath Lp : dataHomes.getPaths()) {
                    if (Lp.getPath().charAt(Lp.getPath().length() - 1) == File.separatorChar) {
                        Lp.setPath(Lp.getPath() + "data");
                    }
                    else {
                        Lp.setPath(Lp.getPath() + File.separator + "data");
                    }
                }
            }

            // One builder is reused per path; setLength(0) clears the previous path before the
            // next is built.
            StringBuilder sb = new StringBuilder();
            for (LevelPath Lp : dataHomes.getPaths()) {
                if (StringUtils.isEmpty(Lp.getPath())) {
                    continue;
                }
                sb.setLength(0);
                sb.append(Lp.getPath());
                if (!StringUtils.isEmpty(getCompCode())) {
                    if (sb.charAt(sb.length() - 1) != File.separatorChar) {
                        sb.append(File.separatorChar);
                    }
                    sb.append(getCompCode());
                }

                if (!StringUtils.isEmpty(getReportType())) {
                    if (sb.charAt(sb.length() - 1) != File.separatorChar) {
                        sb.append(File.separatorChar);
                    }
                    sb.append(getReportType());
                }

                if (!StringUtils.isEmpty(getReportEndDate())) {
                    if (sb.charAt(sb.length() - 1) != File.separatorChar) {
                        sb.append(File.separatorChar);
                    }
                    sb.append(getReportEndDate());
                }
                // Values such as ".." in compCode, reportType or the end date would climb out of
                // the home folder; that aborts the whole call with IllegalArgumentException.
                if (!isWithin(Lp.getPath(), sb.toString())) {
                    throw new IllegalArgumentException("Invalid data path: " + sb);
                }
                Lp.setPath(sb.toString());
            }
            return dataHomes;
        }

        if (useDefaultPaths && dataPath == null) {
            return Paths.parse("C:\\temp\\excel\\data");
        }
        else {
            // An explicit dataPath, including one cached by getDataPath, is used as given, without
            // appended segments or the containment check.
            return Paths.parse(dataPath);
        }
    }

    /**
     * Builds up to five data folders as one ';'-joined string and caches it in dataPath, after
     * which getDataPaths also treats the joined value as an explicit path. More than five entries
     * makes System.arraycopy throw.
     */
    @Deprecated
    public String getDataPath() {
        if (StringUtils.isEmpty(dataPath)) {
            StringBuilder sb = new StringBuilder();
            String dataHome = this.getDataHome();
            String[] strs = new String[5];
            if (StringUtils.isEmpty(dataHome)) {
                String excelShareHome = this.getExcelShareHome();
                if (StringUtils.isEmpty(excelShareHome)) {
                    return "";
                }
                strs[0] = excelShareHome + File.separator + "data";
            }
            else if (dataHome.contains(";") || dataHome.contains("；")) {
                dataHome = dataHome.replace("；", ";");
                String[] dataPaths = dataHome.split(";");
                // Unused array slots stay null and are skipped in the loop below.
                System.arraycopy(dataPaths, 0, strs, 0, dataPaths.length);
            }
            else {
                strs[0] = dataHome;
            }
            for (String str : strs) {
                if (StringUtils.isEmpty(str)) {
                    continue;
                }
                int start = sb.length();
                sb.append(str);
                if (!StringUtils.isEmpty(this.getCompCode())) {
                    if (sb.charAt(sb.length() - 1) != File.separatorChar) {
                        sb.append(File.separatorChar);
                    }
                    sb.append(this.getCompCode());
                }

                if (!StringUtils.isEmpty(this.getReportType())) {
                    if (sb.charAt(sb.length() - 1) != File.separatorChar) {
                        sb.append(File.separatorChar);
                    }
                    sb.append(this.getReportType());
                }

                if (!StringUtils.isEmpty(this.getReportEndDate())) {
                    if (sb.charAt(sb.length() - 1) != File.separatorChar) {
                        sb.append(File.separatorChar);
                    }
                    sb.append(this.getReportEndDate());
                }
                // Only the part built for this entry, from start onward, is checked against its
                // own base, since sb already holds earlier entries.
                if (!isWithin(str, sb.substring(start))) {
                    throw new IllegalArgumentException("Invalid data path: " + sb.substring(start));
                }
                sb.append(";");
            }
            if (sb.charAt(sb.length() - 1) == ';') {
                sb.delete(sb.length() - 1, sb.length());
            }
            // Cached in the field, so later changes to compCode, reportType or the end date do not
            // change the result until dataPath is reset.
            dataPath = sb.toString();
        }

        if (useDefaultPaths && dataPath == null)
            return "C:\\temp\\excel\\data";
        else
            return dataPath;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    /**
     * Builds the template folders: each home gets reportType and then the template version
     * appended. The version folder is kept only if it exists on disk, e.g. "/base/template/T/V" if
     * present, otherwise "/base/template/T". compCode is never part of a template path, and the
     * result is not cached.
     */
    public Paths getTemplatePaths() {
        if (StringUtils.isEmpty(templatePath)) {
            Paths templateHomes = getTemplateHomes();
            if (templateHomes.isEmpty()) {
                templateHomes = getExcelShareHomes();
                if (templateHomes != null) {
                    templateHomes = templateHomes.clone();
                }
                for (LevelPath p : templateHomes.getPaths()) {
                    if (p.getPath().charAt(p.getPath().length() - 1) == File.separatorChar) {
                        p.setPath(p.getPath() + "template");
                    }
                    else {
                        p.setPath(p.getPath() + File.separator + "template");
                    }
                }
            }
            for (LevelPath p : templateHomes.getPaths()) {
                StringBuilder sb = new StringBuilder(p.getPath());
                // reportType is always appended when set, whether or not that folder exists.
                if (!StringUtils.isEmpty(getReportType())) {
                    if (sb.charAt(sb.length() - 1) != File.separatorChar) {
                        sb.append(File.separatorChar);
                    }
                    sb.append(getReportType());
                }

                // n marks the length before the separator, so a missing version folder is cut back
                // cleanly to the report-type folder.
                if (!StringUtils.isEmpty(getTemplateVersion())) {
                    int n = sb.length();
                    if (sb.charAt(sb.length() - 1) != File.separatorChar) {
                        sb.append(File.separatorChar);
                    }
                    sb.append(getTemplateVersion());
                    if (!new File(sb.toString()).exists()) {
                        sb.setLength(n);
                    }
                }
                // As for data paths, segments that climb out of the home folder throw
                // IllegalArgumentException.
                if (!isWithin(p.getPath(), sb.toString())) {
                    throw new IllegalArgumentException("Invalid template path: " + sb);
                }
                p.setPath(sb.toString());
            }

            return templateHomes;
        }

        if (useDefaultPaths && templatePath == null) {
            return Paths.parse("C:\\temp\\excel\\template");
        }
        else {
            return Paths.parse(templatePath);
        }
    }

    /**
     * Single-folder form of getTemplatePaths; it falls back to "<share home>/template" and returns
     * "" when neither a template home nor a share home is set.
     */
    @Deprecated
    public String getTemplatePath() {
        if (StringUtils.isEmpty(templatePath)) {
            StringBuilder sb = new StringBuilder();
            String templateHome = this.getTemplateHome();
            if (StringUtils.isEmpty(templateHome)) {
                String excelShareHome = this.getExcelShareHome();
                if (StringUtils.isEmpty(excelShareHome)) {
                    return "";
                }
                sb.append(excelShareHome + File.separator + "template");
            }
            else {
                sb.append(templateHome);
            }
            String base = sb.toString();

            if (!StringUtils.isEmpty(this.getReportType())) {
                if (sb.charAt(sb.length() - 1) != File.separatorChar) {
                    sb.append(File.separatorChar);
                }
                sb.append(this.getReportType());
            }

            if (!StringUtils.isEmpty(this.getTemplateVersion())) {
                int n = sb.length();
                if (sb.charAt(sb.length() - 1) != File.separatorChar) {
                    sb.append(File.separatorChar);
                }
                sb.append(this.getTemplateVersion());
                // as in getTemplatePaths, a missing version folder falls back to the report-type folder
                if (!new File(sb.toString()).exists()) {
                    sb.setLength(n);
                }
            }

            if (!isWithin(base, sb.toString())) {
                throw new IllegalArgumentException("Invalid template path: " + sb);
            }
            // Cached like dataPath.
            templatePath = sb.toString();
        }

        if (useDefaultPaths && templatePath == null)
            return "C:\\temp\\excel\\template";
        else
            return templatePath;
    }

    /*
     * 刷新所有模板的信息索引
     */
    public void refreshTemplatess() {
        // For each existing template folder, loads meta_index.json into templateMetaCenter,
        // rebuilds the metadata of changed templates and saves the index if anything changed. The
        // field is reassigned per folder, so afterwards it holds only the last folder's index.
        Paths templatePaths = getTemplatePaths();
        if (templatePaths.isEmpty()) {
            return;
        }
        for (LevelPath p : templatePaths.getPaths()) {
            File templateDir = new File(p.getPath());
            if (!templateDir.exists()) {
                continue;
            }

            // The folder-wide index sits beside the templates, while each template also gets its
            // own sidecar file.
            String metaIndexPath = templateDir.getAbsolutePath() + File.separator + "meta_index.json";
            templateMetaCenter = TemplateMetaCenter.fromFile(metaIndexPath);
            for (File templateFile : templateDir.listFiles()) {
                String fn = templateFile.getAbsolutePath();
                if (!StringUtils.endsWithIgnoreCase(fn, ".xlsx"))
                    continue;

                // The sidecar shares the template's base name: "Balance.xlsx" pairs with
                // "Balance.json".
                String metaFile = fn.substring(0, fn.length() - ".xlsx".length()) + ".json";
                File mif = new File(metaFile);
                // Rebuilt when the sidecar is missing or older than the template by modification
                // time; templates with a current sidecar rely on what meta_index.json already
                // holds.
                if (!mif.exists() || mif.lastModified() < templateFile.lastModified()) {
                    buildTemplateMeta(templateFile, mif, templateMetaCenter);
                }
            }

            // Saved only when addMeta reported a change, avoiding a rewrite on every refresh.
            if (templateMetaCenter != null && templateMetaCenter.isChanged()) {
                templateMetaCenter.toFile(metaIndexPath);
            }
        }
    }

    /**
     * Single-folder form of refreshTemplatess, working on getTemplatePath.
     */
    @Deprecated
    public void refreshTemplates() {
        String templatePath = getTemplatePath();
        if (StringUtils.isEmpty(templatePath)) {
            return;
        }
        File templateDir = new File(templatePath);
        if (!templateDir.exists()) {
            return;
        }

        String metaIndexPath = templateDir.getAbsolutePath() + File.separator + "meta_index.json";
        templateMetaCenter = TemplateMetaCenter.fromFile(metaIndexPath);
        for (File templateFile : templateDir.listFiles()) {
            String fn = templateFile.getAbsolutePath();
            if (!StringUtils.endsWithIgnoreCase(fn, ".xlsx"))
                continue;

            String metaFile = fn.substring(0, fn.length() - ".xlsx".length()) + ".json";
            File mif = new File(metaFile);
            if (!mif.exists() || mif.lastModified() < templateFile.lastModified()) {
                buildTemplateMeta(templateFile, mif, templateMetaCenter);
            }
        }

        if (templateMetaCenter != null && templateMetaCenter.isChanged()) {
            templateMetaCenter.toFile(metaIndexPath);
        }
    }

    /**
     * Reads one template and records its roles and non-empty sheet names in the index and its
     * sidecar. The old sidecar is deleted first, so a failed parse leaves none and the next
     * refresh tries again. The result is always false, and callers ignore it.
     */
    private boolean buildTemplateMeta(File f, File metaFile, TemplateMetaCenter templateMetaCenter) {
        Workbook wb = null;
        try {
            if (metaFile.exists()) {
                metaFile.delete();
            }

            // 解析并缓存Excel模板信息
            wb = WorkbookFactory.create(f, null, true);
            // Opened read-only with no password, so the template file itself is never changed.
            TemplateMeta meta = new TemplateMeta();
            meta.setFileName(f.getName());
            // Only .xlsx workbooks are inspected; for others, or when readTemplateRoles returns
            // false, nothing is added to the index, though an empty sidecar is still written
            // below.
            if (wb instanceof XSSFWorkbook) {
                if (ExcelGatherer.readTemplateRoles(((XSSFWorkbook) wb).getPackage(), meta)) {
                    for (int si = 0; si < wb.getNumberOfSheets(); ++si) {
                        Sheet tSheet = wb.getSheetAt(si);
                        int lastRow = tSheet.getLastRowNum();
                        // Row numbers start at 0, so a sheet whose last row index is 0 or 1 is
                        // never listed.
                        if (lastRow <= 1)
                            continue;

                        boolean isValidSheet = false;
                        for (int rj = 0; rj <= lastRow; ++rj) {
                            Row r = tSheet.getRow(rj);
                            if (r != null) {
                                for (int i = 0; i <= r.getLastCellNum(); ++i) {
                                    Cell c = r.getCell(i);
                                    if (c == null)
                                        continue;

                                    // A sheet counts once any cell has non-blank text; the scan
                                    // stops at the first such cell.
                                    if (!StringUtils.isEmpty(RangeUtils.getText(c).trim())) {
                                        isValidSheet = true;
                                        break;
                                    }
                                }
                            }

                            if (isValidSheet)
                                break;
                        }

                        if (!isValidSheet)
                            continue;

                        // Sheet names recorded here let collectDataFiles preset the sheet when
                        // there is exactly one.
                        meta.addSheetName(tSheet.getSheetName());
                    }

                    templateMetaCenter.addMeta(meta);
                }
            }

            // Written even when no roles were found, so the template is not re-read until it is
            // modified again.
            meta.toFile(metaFile.getAbsolutePath());

        }
        catch (InvalidFormatException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // Runs on success and on failure so the workbook is closed either way.
            ExcelActSession.closeWorkbook(wb);
        }
        return false;
    }

    /**
     * Tells whether path lies at or under base after both are made canonical, which resolves ".."
     * and links. Appending the separator before the prefix test keeps "/base/data2" from counting
     * as inside "/base/data". An IOException counts as outside.
     */
    private static boolean isWithin(String base, String path) {
        try {
            String b = new File(base).getCanonicalPath();
            String c = new File(path).getCanonicalPath();
            return c.equals(b) || c.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
        }
        catch (IOException e) {
            return false;
        }
    }

    public void setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
    }

    public String getRoleURI() {
        return roleURI;
    }

    public void setRoleURI(String roleURI) {
        this.roleURI = roleURI;
    }

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getRoundMode() {
        return roundMode;
    }

    public void setRoundMode(int roundMode) {
        this.roundMode = roundMode;
    }

    public boolean isOverrideXbrlValue() {
        return overrideXbrlValue;
    }

    public void setOverrideXbrlValue(boolean overrideXbrlValue) {
        this.overrideXbrlValue = overrideXbrlValue;
    }

    /**
     * A leading "$XBRL_CACHE_HOME" (any letter case) is replaced by the XBRL cache base and
     * written back to the field, so it is resolved once and later calls parse the stored result.
     */
    public Paths getExcelShareHomes() {
        if (excelShareHome != null && StringUtils.startsWithIgnoreCase(excelShareHome, "$XBRL_CACHE_HOME")) {
            XbrlUrlResolver xbrlResolver = new XbrlUrlResolver();
            String xch = xbrlResolver.getCacheBase();
            // One trailing slash or backslash is removed because the remainder normally starts
            // with its own separator: base "/cache/" and "$XBRL_CACHE_HOME/excel" give
            // "/cache/excel".
            if (xch.endsWith("\\") || xch.endsWith("/")) {
                xch = xch.substring(0, xch.length() - 1);
            }
            excelShareHome = xch + excelShareHome.substring("$XBRL_CACHE_HOME".length());
        }
        return Paths.parse(excelShareHome);
    }

    /**
     * Single-path form of getExcelShareHomes with the same placeholder replacement, returning the
     * raw string.
     */
    @Deprecated
    public String getExcelShareHome() {
        if (excelShareHome != null && StringUtils.startsWithIgnoreCase(excelShareHome, "$XBRL_CACHE_HOME")) {
            XbrlUrlResolver xbrlResolver = new XbrlUrlResolver();
            String xch = xbrlResolver.getCacheBase();
            if (xch.endsWith("\\") || xch.endsWith("/")) {
                xch = xch.substring(0, xch.length() - 1);
            }
            excelShareHome = xch + excelShareHome.substring("$XBRL_CACHE_HOME".length());
        }
        return excelShareHome;
    }

    public void setExcelShareHome(String excelShareHome) {
        this.excelShareHome = excelShareHome;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getLogSummary() {
        return logSummary;
    }

    public void setLogSummary(String logSummary) {
        this.logSummary = logSummary;
    }

    public boolean isOutputZero() {
        return outputZero;
    }


    public void setOutputZero(boolean outputZero) {
        this.outputZero = outputZero;
    }
}
