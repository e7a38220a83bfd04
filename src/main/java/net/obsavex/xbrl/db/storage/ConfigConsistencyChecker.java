/*
 * Loads template table definitions from .xlsx workbooks through XdbConfigLoader and reports
 * inconsistencies as text blocks in a result map. checkConsistency looks within one set of
 * workbooks: columns of one table defined in several sheets must agree on data type and comment,
 * and tables grouped by the name TableGroupKey derives must agree on mapped concepts.
 * compareDirectories pairs each table of a source tree with its counterpart in a mirrored target
 * tree, and compareTables diffs each pair column by column. collectXlsxFiles gathers the inputs
 * for every public entry point. toRelativePath shortens file paths in messages using roots that
 * the entry points first store in instance fields.
 */
package net.obsavex.xbrl.db.storage;

import java.io.File;
import java.net.URI;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.db.storage.template.mapping.AxisValue;
import net.obsavex.xbrl.db.storage.template.mapping.MapItemType;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.InputSource;

import system.io.Path;
import system.lang.CLRString;

/**
 * 模板元素配置一致性检查
 */
class ConfigConsistencyChecker {
  /**
   * Roots given to loadConfigTables or checkConsistency. This is the caller's own list, not a
   * copy, so the date trimming in those methods rewrites the caller's entries. It stays set after
   * the call, and toRelativePath tries it before sourceRoot and targetRoot.
   */
  private List<String> rootPaths;

  /**
   * Recursively appends the absolute paths of workbook files under dirOrFile to list. A directory
   * whose name contains the self-test report marker is skipped along with everything below it.
   * After recursing, a directory still reaches the same name checks as a file.
   */
  public static void collectXlsxFiles(File dirOrFile, List<String> list) {
    if (dirOrFile.isDirectory()) {
      if (dirOrFile.getName().contains("自测报告"))
        return;
      // Entries are visited in the order listFiles returns them, which the file system decides, so
      // list order may differ between machines.
      for (File f : dirOrFile.listFiles())
        collectXlsxFiles(f, list);
    }
    // 检查后缀类型
    if (!dirOrFile.getName().endsWith(".xlsx") || dirOrFile.getName().startsWith("~"))
      return;
    // Workbooks whose names contain any of these report, test case, log or code list markers are
    // dropped by substring match wherever they sit in the tree. The checks are split over three
    // statements, but each works the same way.
    if (dirOrFile.getName().contains("测试报告") || dirOrFile.getName().contains("自测报告") || dirOrFile.getName().contains("表更新日志.xlsx"))
      return;
    if (dirOrFile.getName().contains("影响分析报告.xlsx") || dirOrFile.getName().contains("测试用例.xlsx"))
      return;
    if (dirOrFile.getName().contains("公告类型编码.xlsx") || dirOrFile.getName().contains("详细修订日志"))
      return;
    list.add(dirOrFile.getAbsolutePath());
  }

  /**
   * Set by compareDirectories and kept afterwards; toRelativePath tries it after rootPaths.
   */
  private String sourceRoot;
  private String targetRoot;
  /**
   * Strips the first matching root prefix from a path for display. It tries rootPaths in list
   * order, then sourceRoot, then targetRoot. It returns the path unchanged when no root matches or
   * anything throws. The separator after the root is kept: with root D:\cfg, D:\cfg\a\b.xlsx
   * becomes \a\b.xlsx.
   */
  private String toRelativePath(String path) {
    try {
      // A file: URI is first turned into a canonical file path so that it can be compared with the
      // plain directory roots. A malformed URI lands in the catch, and the original string is
      // returned.
      if (path.startsWith("file:"))
        path = new File(new URI(path)).getCanonicalPath();

      if (rootPaths != null) {
        for (String logPath : rootPaths) {
          if (path.startsWith(logPath))
            return path.substring(logPath.length());
        }
      }

      if (sourceRoot != null) {
        if (path.startsWith(sourceRoot))
          return path.substring(sourceRoot.length());
      }
      if (targetRoot != null) {
        if (path.startsWith(targetRoot))
          return path.substring(targetRoot.length());
      }
      return path;
    } catch (Exception e) {
      return path;
    }
  }

  /**
   * Loads every table from the workbooks found under excelPaths and returns them flattened in
   * getTableNames order, with all tables sharing a name kept next to each other. It repeats the
   * loading half of checkConsistency, including the date trimming of rootPaths, but builds no
   * report.
   */
  public List<ConfigTable> loadConfigTables(List<String> excelPaths) {
    List<ConfigTable> cross = new ArrayList<ConfigTable>();

    rootPaths = excelPaths;

    List<String> excelFiles = new ArrayList<String>();
    for (String path : excelPaths) {
      // Missing paths are skipped without a message, so a mistyped root simply contributes no
      // files.
      File dirOrFile = new File(path);
      if (!dirOrFile.exists())// 忽略不存在的文件或目录
        continue;
      collectXlsxFiles(dirOrFile, excelFiles);
    }

    List<InputSource> sources = new ArrayList<InputSource>();
    for (String excelFile : excelFiles)
      sources.add(new InputSource(excelFile));

    // 对2021-10-01这种日期URL处理：去掉最后的[\]取前半部分
    for (int i = 0; i < rootPaths.size(); i++) {
      String oldPath = rootPaths.get(i);
      String path = oldPath;
      if (path.endsWith("/") || path.endsWith("\\"))
        path = path.substring(0, path.length() - 1);
      // Only a backslash is searched, so a root written with forward slashes is left as it is.
      // Example: D:\cfg\2021-10-01\ is first cut to D:\cfg\2021-10-01 and then to D:\cfg, so the
      // date folder stays visible in the relative paths shown later. Files were already collected
      // from the untrimmed roots.
      int li = path.lastIndexOf("\\");
      if (li == -1)
        continue;
      String dateS = path.substring(li + 1);
      try {
        // Date.valueOf serves only as a format test. It throws IllegalArgumentException unless the
        // segment is yyyy-[m]m-[d]d, and the empty catch then leaves the entry untouched.
        Date.valueOf(dateS);
        String newPath = path.substring(0, li);
        rootPaths.set(i, newPath);
      } catch (Exception e) {

      }
    }

    // A fresh context per load. After loadConfig, the parsed tables are read from
    // context.xdbConfig, where each table name maps to a list of ConfigTable.
    XdbContext context = new XdbContext();
    context.xdbResults = new XdbResults();
    context.inputSources = sources.toArray(new InputSource[sources.size()]);
    new XdbConfigLoader().loadConfig(context);
    for (String key : context.xdbConfig.getTableNames()) {
      List<ConfigTable> tables = context.xdbConfig.getConfigTable(key);
      cross.addAll(tables);
    }
    return cross;
  }

  // 源目录、目标目录
  public Map<String, Object> compareDirectories(final String sourcePath, final String targetPath) {
    // Both roots are stored so toRelativePath can shorten paths from either tree. A rootPaths list
    // left by an earlier call on this instance is still tried first.
    this.sourceRoot = sourcePath;
    this.targetRoot = targetPath;

    // The report holds at most one entry, cmpError, present only when a difference was found. An
    // empty map means every paired table matched or nothing could be paired.
    Map<String, Object> report = new HashMap<String, Object>();
    File sourceDir = new File(sourcePath);

    List<String> sourceXlsxFiles = new ArrayList<String>();
    if (sourceDir.exists())
      collectXlsxFiles(sourceDir, sourceXlsxFiles);

    List<String> targetXlsxFiles = new ArrayList<String>();
    // Target workbooks are found by mirroring each source path under targetPath. Example: with
    // source D:\src, the file D:\src\a\b.xlsx yields a\b.xlsx, which is joined to targetPath.
    // Target files with no source counterpart are never loaded, and mirrored paths that do not
    // exist are skipped.
    for (String xlsxFile : sourceXlsxFiles) {
      String subFile = xlsxFile.substring(sourcePath.length());
      // The leading separator left by the substring is dropped so the join treats subFile as
      // relative.
      if (subFile.startsWith("\\") || subFile.startsWith("/"))
        subFile = subFile.substring(1);
      String f = Path.combine(targetPath, subFile);
      File file = new File(f);
      if (file.exists()) {
        targetXlsxFiles.add(file.getAbsolutePath());
      }
    }

    List<InputSource> sources = new ArrayList<InputSource>();
    for (String excelFile : sourceXlsxFiles)
      sources.add(new InputSource(excelFile));

    XdbContext context = new XdbContext();
    context.xdbResults = new XdbResults();
    context.inputSources = sources.toArray(new InputSource[sources.size()]);
    new XdbConfigLoader().loadConfig(context);

    // The target tree is loaded into its own context, so each table name can be looked up on both
    // sides independently.
    List<InputSource> targetSources = new ArrayList<InputSource>();
    for (String excelFile : targetXlsxFiles)
      targetSources.add(new InputSource(excelFile));

    XdbContext targetContext = new XdbContext();
    targetContext.xdbResults = new XdbResults();
    targetContext.inputSources = targetSources.toArray(new InputSource[targetSources.size()]);
    new XdbConfigLoader().loadConfig(targetContext);

    StringBuilder typeError = new StringBuilder();
    // Only source tables drive the comparison, so a table present only in the target produces no
    // message.
    for (String tableId : context.xdbConfig.getTableNames()) {
      List<ConfigTable> myTables = context.xdbConfig.getConfigTable(tableId);
      List<ConfigTable> peerTables = targetContext.xdbConfig.getConfigTable(tableId);
      for (ConfigTable myTable : myTables) {
        // 在相同key/文件下的索引
        int myIdx = -1;
        // Counts the source tables with the same sheetKey and the same absolute file up to and
        // including myTable, which gives myTable's zero-based ordinal. myTable matches itself, so
        // myIdx ends at 0 or more. Example: tables A then B from one sheet and file give B the
        // ordinal 1.
        for (ConfigTable peerTable : myTables) {
          if (StringUtils.equals(peerTable.sheetKey, myTable.sheetKey)
              && StringUtils.equals(peerTable.configExcelFile, myTable.configExcelFile))
            myIdx++;
          if (peerTable == myTable)
            break;
        }

        ConfigTable peerTable = null;
        int peerIdx = -1;
        // The peer is the table at the same ordinal among target tables with the same sheetKey and
        // the same file relative to its root. Pairing therefore depends on both sides listing
        // their tables in the same order.
        for (ConfigTable pt : peerTables) {
          // Files are compared relative to their roots here. With sourceRoot D:\src and targetRoot
          // D:\dst, D:\src\a\b.xlsx and D:\dst\a\b.xlsx count as the same file.
          if (StringUtils.equals(pt.sheetKey, myTable.sheetKey)
              && StringUtils.equals(toRelativePath(pt.configExcelFile), toRelativePath(myTable.configExcelFile)))
            peerIdx++;
          if (peerIdx == myIdx) {
            peerTable = pt;
            break;
          }
        }

        // If the target has no table at that ordinal, the source table is skipped without a
        // message.
        if (peerTable == null)
          continue;

        compareTables(myTable, peerTable, typeError);
      }
    }

    if (typeError.length() > 0) {
      report.put("cmpError", typeError.toString());
    }

    return report;
  }

  private void compareTables(ConfigTable myTable, ConfigTable peerTable, StringBuilder typeError) {
    // Names of source columns that found a peer; the final loop uses this set to skip those
    // already compared.
    Set<String> checked = new HashSet<String>();
    for (ConfigColumn column : myTable.getColumns()) {
      ConfigColumn column2 = peerTable.getColumn(column.getColumnName());
      // A source column missing from the peer ends all further checks for that column. The block
      // shows the peer table's comment and file, then the source column's definition.
      if (column2 == null) {
        typeError.append("（要统一）字段缺失, ");
        typeError.append(peerTable.getTableComment()).append(": ")
            .append(toRelativePath(peerTable.configExcelFile));
        typeError.append(myTable.getTableName()).append(".")
            .append(column.getColumnName()).append("\r\n");
        typeError.append("  ").append(column.getDataType());
        typeError.append(" ").append(column.getColumnComment());
        typeError.append(" @").append(column.getConfigTable().sheetKey).append(":")
            .append(column.getLineNo());
        typeError.append("!")
            .append(toRelativePath(column.getConfigTable().configExcelFile));
        typeError.append("\r\n");
        continue;
      }
      checked.add(column.getColumnName());

      // StringUtils.equals treats two nulls as equal and a single null as different. The same
      // holds for every comparison below.
      if (!StringUtils.equals(column.getDataType(), column2.getDataType())) {
        typeError.append("（要统一）字段配置, ");
        typeError.append(peerTable.getTableComment()).append(": ")
            .append(toRelativePath(peerTable.configExcelFile));
        typeError.append(myTable.getTableName()).append(".")
            .append(column.getColumnName()).append("\r\n");
        typeError.append("  ").append(column.getDataType());
        typeError.append(" @").append(column.getConfigTable().sheetKey).append(":")
            .append(column.getLineNo());
        typeError.append("!")
            .append(toRelativePath(column.getConfigTable().configExcelFile));
        typeError.append("\r\n");
        typeError.append("  ").append(column2.getDataType());
        typeError.append(" @").append(column.getConfigTable().sheetKey).append(":")
            .append(column.getLineNo());
        typeError.append("!")
            .append(toRelativePath(column.getConfigTable().configExcelFile));
        typeError.append("\r\n");
      }

      if (!StringUtils.equals(column.getColumnComment(), column2.getColumnComment())) {
        typeError.append("（要统一）字段配置, ");
        typeError.append(peerTable.getTableComment()).append(": ")
            .append(toRelativePath(peerTable.configExcelFile));
        typeError.append(myTable.getTableName()).append(".")
            .append(column.getColumnName()).append("\r\n");
        typeError.append("  ").append(column.getColumnComment());
        typeError.append(" @").append(column.getConfigTable().sheetKey).append(":")
            .append(column.getLineNo());
        typeError.append("!")
            .append(toRelativePath(column.getConfigTable().configExcelFile));
        typeError.append("\r\n");
        typeError.append("  ").append(column2.getColumnComment());
        typeError.append(" @").append(column2.getConfigTable().sheetKey).append(":")
            .append(column2.getLineNo());
        typeError.append("!")
            .append(toRelativePath(column2.getConfigTable().configExcelFile));
        typeError.append("\r\n");
      }

      // Only MapItemType mappings are compared. Any other mapping type, or no mapping, counts as
      // null here, so two columns whose mappings are both of some other type pass unchecked.
      MapItemType mapItem1 =
          column.mapping instanceof MapItemType ? (MapItemType) column.mapping : null;
      MapItemType mapItem2 =
          column2.mapping instanceof MapItemType ? (MapItemType) column2.mapping : null;

      // If both are null, nothing more is compared for this column. If exactly one is null, a
      // MAP-versus-NULL block is written and the remaining checks are skipped.
      if (mapItem1 == mapItem2 && mapItem1 == null)
        continue;
      if (mapItem1 == null || mapItem2 == null) {
        typeError.append("（要统一）字段配置, ");
        typeError.append(peerTable.getTableComment()).append(": ")
            .append(toRelativePath(peerTable.configExcelFile));
        typeError.append(myTable.getTableName()).append(".")
            .append(column.getColumnName()).append("\r\n");
        typeError.append("  ").append(mapItem1 != null ? "MAP" : "NULl");
        typeError.append(" ?=  ").append(mapItem2 != null ? "MAP" : "NULL").append("\r\n");
        continue;
      }

      if (!StringUtils.equals(mapItem1.getConcept(), mapItem2.getConcept())) {
        typeError.append("（要统一）字段配置, ");
        typeError.append(peerTable.getTableComment()).append(": ")
            .append(toRelativePath(peerTable.configExcelFile));
        typeError.append(myTable.getTableName()).append(".")
            .append(column.getColumnName()).append("\r\n");
        typeError.append("  ").append(mapItem1.getConcept());
        typeError.append(" @").append(column.getConfigTable().sheetKey).append(":")
            .append(column.getLineNo());
        typeError.append("!")
            .append(toRelativePath(column.getConfigTable().configExcelFile));
        typeError.append("\r\n");
        typeError.append("  ").append(mapItem2.getConcept());
        typeError.append(" @").append(column2.getConfigTable().sheetKey).append(":")
            .append(column.getLineNo());
        typeError.append("!")
            .append(toRelativePath(column2.getConfigTable().configExcelFile));
        typeError.append("\r\n");
      }

      if (!StringUtils.equals(mapItem1.getPeriodRef(), mapItem2.getPeriodRef())) {
        typeError.append("（要统一）字段配置, ");
        typeError.append(peerTable.getTableComment()).append(": ")
            .append(toRelativePath(peerTable.configExcelFile));
        typeError.append(myTable.getTableName()).append(".")
            .append(column.getColumnName()).append("\r\n");
        typeError.append("  ").append(mapItem1.getPeriodRef());
        typeError.append(" @").append(column.getConfigTable().sheetKey).append(":")
            .append(column.getLineNo());
        typeError.append("!")
            .append(toRelativePath(column.getConfigTable().configExcelFile));
        typeError.append("\r\n");
        typeError.append("  ").append(mapItem2.getPeriodRef());
        typeError.append(" @").append(column2.getConfigTable().sheetKey).append(":")
            .append(column2.getLineNo());
        typeError.append("!")
            .append(toRelativePath(column2.getConfigTable().configExcelFile));
        typeError.append("\r\n");
      }

      if (!StringUtils.equals(mapItem1.getMulRef(), mapItem2.getMulRef())) {
        typeError.append("（要统一）字段配置, ");
        typeError.append(peerTable.getTableComment()).append(": ")
            .append(toRelativePath(peerTable.configExcelFile));
        typeError.append(myTable.getTableName()).append(".")
            .append(column.getColumnName()).append("\r\n");
        typeError.append("  ").append(mapItem1.getMulRef());
        typeError.append(" @").append(column.getConfigTable().sheetKey).append(":")
            .append(column.getLineNo());
        typeError.append("!")
            .append(toRelativePath(column.getConfigTable().configExcelFile));
        typeError.append("\r\n");
        typeError.append("  ").append(mapItem2.getMulRef());
        typeError.append(" @").append(column2.getConfigTable().sheetKey).append(":")
            .append(column2.getLineNo());
        typeError.append("!")
            .append(toRelativePath(column2.getConfigTable().configExcelFile));
        typeError.append("\r\n");
      }

      if (!StringUtils.equals(mapItem1.getFallbackValue(), mapItem2.getFallbackValue())) {
        typeError.append("（要统一）字段配置, ");
        typeError.append(peerTable.getTableComment()).append(": ")
            .append(toRelativePath(peerTable.configExcelFile));
        typeError.append(myTable.getTableName()).append(".")
            .append(column.getColumnName()).append("\r\n");
        typeError.append("  ").append(mapItem1.getFallbackValue());
        typeError.append(" @").append(column.getConfigTable().sheetKey).append(":")
            .append(column.getLineNo());
        typeError.append("!")
            .append(toRelativePath(column.getConfigTable().configExcelFile));
        typeError.append("\r\n");
        typeError.append("  ").append(mapItem2.getFallbackValue());
        typeError.append(" @").append(column2.getConfigTable().sheetKey).append(":")
            .append(column2.getLineNo());
        typeError.append("!")
            .append(toRelativePath(column2.getConfigTable().configExcelFile));
        typeError.append("\r\n");
      }

      if (!StringUtils.equals(mapItem1.getProcessExpr(), mapItem2.getProcessExpr())) {
        typeError.append("（要统一）字段配置, ");
        typeError.append(peerTable.getTableComment()).append(": ")
            .append(toRelativePath(peerTable.configExcelFile));
        typeError.append(myTable.getTableName()).append(".")
            .append(column.getColumnName()).append("\r\n");
        typeError.append("  ").append(mapItem1.getProcessExpr());
        typeError.append(" @").append(column.getConfigTable().sheetKey).append(":")
            .append(column.getLineNo());
        typeError.append("!")
            .append(toRelativePath(column.getConfigTable().configExcelFile));
        typeError.append("\r\n");
        typeError.append("  ").append(mapItem2.getProcessExpr());
        typeError.append(" @").append(column2.getConfigTable().sheetKey).append(":")
            .append(column2.getLineNo());
        typeError.append("!")
            .append(toRelativePath(column2.getConfigTable().configExcelFile));
        typeError.append("\r\n");
      }

      // Process types are compared by their toString text, not with equals.
      if (!StringUtils.equals(mapItem1.getProcessType().toString(),
          mapItem2.getProcessType().toString())) {
        typeError.append("（要统一）字段配置, ");
        typeError.append(peerTable.getTableComment()).append(": ")
            .append(toRelativePath(peerTable.configExcelFile));
        typeError.append(myTable.getTableName()).append(".")
            .append(column.getColumnName()).append("\r\n");
        typeError.append("  ").append(mapItem1.getProcessType());
        typeError.append(" @").append(column.getConfigTable().sheetKey).append(":")
            .append(column.getLineNo());
        typeError.append("!")
            .append(toRelativePath(column.getConfigTable().configExcelFile));
        typeError.append("\r\n");
        typeError.append("  ").append(mapItem2.getProcessType());
        typeError.append(" @").append(column2.getConfigTable().sheetKey).append(":")
            .append(column2.getLineNo());
        typeError.append("!")
            .append(toRelativePath(column2.getConfigTable().configExcelFile));
        typeError.append("\r\n");
      }

      // 检查映射维度配置
      List<AxisValue> myAxis = mapItem1.getAxisValues();
      List<AxisValue> peerAxis = mapItem2.getAxisValues();
      // The same list object, or null on both sides, means no axis difference. A null on one side
      // is reported against the other side's size, for example Axis3 versus NULL.
      if (myAxis == peerAxis)
        continue;
      if (myAxis == null || peerAxis == null) {
        typeError.append("（要统一）字段配置, ");
        typeError.append(peerTable.getTableComment()).append(": ")
            .append(toRelativePath(peerTable.configExcelFile));
        typeError.append(myTable.getTableName()).append(".")
            .append(column.getColumnName()).append("\r\n");
        typeError.append("  ").append(myAxis != null ? "Axis" + myAxis.size() : "NULL");
        typeError.append(" @").append(column.getConfigTable().sheetKey).append(":")
            .append(column.getLineNo());
        typeError.append("!")
            .append(toRelativePath(column.getConfigTable().configExcelFile));
        typeError.append("\r\n");
        typeError.append("  ").append(peerAxis != null ? "Axis" + peerAxis.size() : "NULL");
        typeError.append(" @").append(column2.getConfigTable().sheetKey).append(":")
            .append(column2.getLineNo());
        typeError.append("!")
            .append(toRelativePath(column2.getConfigTable().configExcelFile));
        typeError.append("\r\n");
        continue;
      }

      // When the sizes differ, only the counts are reported and the per-value check is skipped.
      if (myAxis.size() != peerAxis.size()) {
        typeError.append("（要统一）字段配置, ");
        typeError.append(peerTable.getTableComment()).append(": ")
            .append(toRelativePath(peerTable.configExcelFile));
        typeError.append(myTable.getTableName()).append(".")
            .append(column.getColumnName()).append("\r\n");
        typeError.append("  ").append(myAxis != null ? "Axis" + myAxis.size() : "NULL");
        typeError.append(" @").append(column.getConfigTable().sheetKey).append(":")
            .append(column.getLineNo());
        typeError.append("!")
            .append(toRelativePath(column.getConfigTable().configExcelFile));
        typeError.append("\r\n");
        typeError.append("  ").append(peerAxis != null ? "Axis" + peerAxis.size() : "NULL");
        typeError.append(" @").append(column2.getConfigTable().sheetKey).append(":")
            .append(column2.getLineNo());
        typeError.append("!")
            .append(toRelativePath(column2.getConfigTable().configExcelFile));
        typeError.append("\r\n");
        continue;
      }

      // 检查维度配置是否存在
      for (AxisValue av1 : myAxis) {
        // Each source axis value is looked up in the peer list with AxisValue.equals, so order is
        // ignored. With equal sizes, [a, a] against [a, b] passes, because only the membership of
        // each source value is tested.
        boolean found = false;
        for (AxisValue av2 : peerAxis) {
          if (av1.equals(av2)) {
            found = true;
            break;
          }
        }
        // A source axis value with no equal peer is listed against NULL, one block per missing
        // value.
        if (!found) {
          typeError.append("（要统一）字段配置, ");
          typeError.append(peerTable.getTableComment()).append(": ")
              .append(toRelativePath(peerTable.configExcelFile));
          typeError.append(myTable.getTableName()).append(".")
              .append(column.getColumnName()).append("\r\n");
          typeError.append("  ").append(av1.toString());
          typeError.append(" @").append(column.getConfigTable().sheetKey).append(":")
              .append(column.getLineNo());
          typeError.append("!")
              .append(toRelativePath(column.getConfigTable().configExcelFile));
          typeError.append("\r\n");
          typeError.append("  ").append("NULL");
          typeError.append(" @").append(column2.getConfigTable().sheetKey).append(":")
              .append(column2.getLineNo());
          typeError.append("!")
              .append(toRelativePath(column2.getConfigTable().configExcelFile));
          typeError.append("\r\n");
        }
      }
    }

    // 检查对侧缺失定义字段
    for (ConfigColumn column : peerTable.getColumns()) {
      // Peer columns matched above are skipped. The rest are reported as missing from the source
      // table, using the peer column's own definition.
      if (checked.contains(column.getColumnName()))
        continue;
      if (myTable.getColumn(column.getColumnName()) == null) {
        typeError.append("（要统一）字段缺失, ");
        typeError.append(myTable.getTableComment()).append(": ")
            .append(toRelativePath(myTable.configExcelFile));
        typeError.append(myTable.getTableName()).append(".")
            .append(column.getColumnName()).append("\r\n");
        typeError.append("  ").append(column.getDataType());
        typeError.append(" ").append(column.getColumnComment());
        typeError.append(" @").append(column.getConfigTable().sheetKey).append(":")
            .append(column.getLineNo());
        typeError.append("!")
            .append(toRelativePath(column.getConfigTable().configExcelFile));
        typeError.append("\r\n");
      }
    }
  }

  /**
   * 检查模板配置结果&不一致性
   */
  public Map<String, Object> checkConsistency(List<String> excelPaths) {
    // Like loadConfigTables, this keeps the caller's list and rewrites its date-named roots. The
    // report always contains typeError, possibly empty. It contains configError when the loader
    // recorded a failure message, and conceptError only when a concept mismatch was found.
    rootPaths = excelPaths;

    List<String> excelFiles = new ArrayList<String>();
    for (String path : excelPaths) {
      File dirOrFile = new File(path);
      if (!dirOrFile.exists())// 忽略不存在的文件或目录
        continue;
      collectXlsxFiles(dirOrFile, excelFiles);
    }

    Map<String, Object> report = new HashMap<String, Object>();
    List<InputSource> sources = new ArrayList<InputSource>();
    for (String excelFile : excelFiles)
      sources.add(new InputSource(excelFile));

    // 对2021-10-01这种日期URL处理：去掉最后的[\]取前半部分
    for (int i = 0; i < rootPaths.size(); i++) {
      String oldPath = rootPaths.get(i);
      String path = oldPath;
      if (path.endsWith("/") || path.endsWith("\\"))
        path = path.substring(0, path.length() - 1);
      int li = path.lastIndexOf("\\");
      if (li == -1)
        continue;
      String dateS = path.substring(li + 1);
      try {
        Date.valueOf(dateS);
        String newPath = path.substring(0, li);
        rootPaths.set(i, newPath);
      } catch (Exception e) {

      }
    }

    // typeError collects both the data type findings and the column comment findings; conceptError
    // holds only the table group checks.
    StringBuilder typeError = new StringBuilder();
    StringBuilder conceptError = new StringBuilder();

    XdbContext context = new XdbContext();
    context.xdbResults = new XdbResults();
    context.inputSources = sources.toArray(new InputSource[sources.size()]);

    new XdbConfigLoader().loadConfig(context);

    // cross-check所有表字段名称
    Set<String> typeSet = new HashSet<String>();
    // Each table name is checked on its own. Its columns from every defining sheet are pooled by
    // column name, and names starting with a double underscore are skipped.
    for (String key : context.xdbConfig.getTableNames()) {
      List<ConfigTable> tables = context.xdbConfig.getConfigTable(key);

      Map<String, List<ConfigColumn>> columnMap = new HashMap<String, List<ConfigColumn>>();
      for (ConfigTable table : tables) {
        for (ConfigColumn cc : table.getColumns()) {
          String columnName = cc.getColumnName();
          if (columnName.startsWith("__"))
            continue;
          List<ConfigColumn> list = columnMap.get(columnName);
          if (list == null) {
            list = new ArrayList<ConfigColumn>();
            columnMap.put(columnName, list);
          }
          list.add(cc);
        }
      }

      // Column多处参与检查工作
      for (Map.Entry<String, List<ConfigColumn>> entry : columnMap.entrySet()) {
        String columnName = entry.getKey();
        // A column defined in only one place has nothing to compare with.
        if (entry.getValue().size() <= 1)
          continue;

        // 字段类型检查
        typeSet.clear();
        // typeSet is reused across entries, so it is cleared first. More than one distinct data
        // type, with null counted as a value, means the definitions disagree; each definition is
        // then listed.
        for (ConfigColumn cc : entry.getValue()) {
          typeSet.add(cc.getDataType());
        }
        if (typeSet.size() > 1) {
          typeError.append("（要统一）字段类型不一致, ");
          // The heading uses the comment of the first table under this name, even when the
          // mismatch comes from a later table.
          typeError.append(tables.get(0).getTableComment()).append(": ");
          typeError.append(key).append(".").append(columnName).append("\r\n");
          for (ConfigColumn cc : entry.getValue()) {
            typeError.append("  ").append(cc.getDataType());
            typeError.append(" ").append(cc.getColumnComment());
            typeError.append(" @").append(cc.getConfigTable().sheetKey).append(":")
                .append(cc.getLineNo());
            typeError.append("!").append(toRelativePath(cc.getConfigTable().configExcelFile));
            typeError.append("\r\n");
          }
        }
      }

      // Column多处参与检查工作
      for (Map.Entry<String, List<ConfigColumn>> entry : columnMap.entrySet()) {
        String columnName = entry.getKey();
        if (entry.getValue().size() <= 1)
          continue;

        // 字段名称检查
        typeSet.clear();
        // Applies the same distinct-value test to column comments. A mismatch here is tagged as
        // needing confirmation rather than unification.
        for (ConfigColumn cc : entry.getValue()) {
          typeSet.add(cc.getColumnComment());
        }
        if (typeSet.size() > 1) {
          typeError.append("（要确认）字段名称不一致, ");
          typeError.append(tables.get(0).getTableComment()).append(": ");
          typeError.append(key).append(".").append(columnName).append("\r\n");
          for (ConfigColumn cc : entry.getValue()) {
            typeError.append("  ").append(columnName).append(" ").append(cc.getDataType());
            typeError.append(" ").append(cc.getColumnComment());
            typeError.append(" @").append(cc.getConfigTable().sheetKey).append(":")
                .append(cc.getLineNo());
            typeError.append("!").append(toRelativePath(cc.getConfigTable().configExcelFile));
            typeError.append("\r\n");
          }
        }
      }

      // GroupKey-> Tables
      Map<TableGroupKey, List<TableGroupKey>> tableGroup = new HashMap<TableGroupKey, List<TableGroupKey>>();
      // Tables under this name are grouped by TableGroupKey, whose equality depends only on the
      // normalized name. Tables with the same derived name therefore share one list, kept in table
      // order.
      for (ConfigTable table : tables) {
        TableGroupKey gkey = new TableGroupKey(table);
        List<TableGroupKey> list = tableGroup.get(gkey);
        if (list == null) {
          list = new ArrayList<TableGroupKey>();
          tableGroup.put(gkey, list);
        }
        list.add(gkey);
      }

      // 多表元素名称检查
      for (List<TableGroupKey> list : tableGroup.values()) {
        // A group with a single table has no peer to compare concepts with.
        if (list.size() == 1)
          continue;
        checkConceptConsistency(list, conceptError);
      }
    }

    report.put("typeError", typeError.toString());

    if (context.xdbResults.getFailMessage() != null) {
      report.put("configError", context.xdbResults.getFailMessage());
    }

    if (conceptError.length() > 0) {
      report.put("conceptError", conceptError.toString());
    }

    return report;
  }

  /**
   * Returns the first column in peers, in list order, that is not myColumn itself, has a
   * MapItemType mapping and is not confirmed. Returns null when no column qualifies or when peers
   * is null.
   */
  private ConfigColumn findPeerColumn(List<ConfigColumn> peers, ConfigColumn myColumn) {
    if (peers == null)
      return null;

    for (ConfigColumn peer : peers) {
      if (peer == null)
        continue;
      if (!(peer.mapping instanceof MapItemType))
        continue;

      if (peer != null && (peer != myColumn)) {
        if (!peer.isConfirmConcept())
          return peer;
      }
    }
    return null;
  }

  // 表下元素名称一致检查
  private void checkConceptConsistency(List<TableGroupKey> tables, StringBuilder conceptError) {
    // ColumnName -> Columns
    Map<String, List<ConfigColumn>> columnMap = new HashMap<String, List<ConfigColumn>>();
    // Pools columns that have a mapping from every table of the group, the first included, keyed
    // by column name, skipping double-underscore names. These pools supply both the peer lookup
    // and the listing printed under each message.
    for (TableGroupKey key : tables) {
      ConfigTable table = key.table;
      for (ConfigColumn cc : table.getColumns()) {
        String columnName = cc.getColumnName();
        if (columnName.startsWith("__"))
          continue;
        if (cc.mapping == null)
          continue;
        List<ConfigColumn> list = columnMap.get(columnName);
        if (list == null) {
          list = new ArrayList<ConfigColumn>();
          columnMap.put(columnName, list);
        }
        list.add(cc);
      }
    }

    // Names already reported in this group, so each column name yields at most one message per
    // group.
    Set<String> columnSet = new HashSet<String>();
    // Starting at k = 1 means columns of the first table are never the subject of a check. They
    // still serve as peers through columnMap.
    for (int k = 1; k < tables.size(); k++) {
      TableGroupKey tableKey = tables.get(k);
      ConfigTable table = tableKey.table;
      for (ConfigColumn cc : table.getColumns()) {
        String columnName = cc.getColumnName();
        if (columnSet.contains(columnName))
          continue;
        // Confirmed, internal, unmapped and non-MapItemType columns are not checked.
        if (cc.isConfirmConcept())
          continue;
        if (columnName.startsWith("__"))
          continue;
        if (cc.mapping == null)
          continue;

        if (!(cc.mapping instanceof MapItemType))
          continue;

        // 找到与当前元素同名的对侧元素
        ConfigColumn peers = findPeerColumn(columnMap.get(columnName), cc);
        // No unconfirmed MapItemType column other than cc means there is nothing to compare.
        if (peers == null)
          continue;

        MapItemType peersMapItem = (MapItemType) peers.mapping;
        MapItemType currMapItem = (MapItemType) cc.mapping;
        // Only the concept is compared here. On a mismatch, the whole pool for that column name is
        // printed: each entry shows its concept, with a check mark when confirmed.
        if (!StringUtils.equals(peersMapItem.getConcept(), currMapItem.getConcept())
            && !cc.isConfirmConcept()) {
          columnSet.add(columnName);
          conceptError.append("（要确认）元素名称不一致, ");
          // The normalized group name appears in brackets only when it is not empty.
          if (!StringUtils.isEmpty(tableKey.normalizedName))
            conceptError.append("【").append(tableKey.normalizedName).append("】");
          conceptError.append(CLRString.trim(table.getTableComment())).append(": ");
          conceptError.append(table.getTableName()).append(".")
              .append(columnName).append("\r\n");
          for (ConfigColumn pc : columnMap.get(columnName)) {
            conceptError.append("  ").append(columnName).append(" ").append(pc.getDataType());
            conceptError.append("\t ").append(CLRString.trim(pc.getColumnComment()));
            if (pc.mapping instanceof MapItemType) {
              MapItemType mimt = (MapItemType) pc.mapping;
              conceptError.append(" [").append(mimt.getConcept()).append("]");
              if (pc.isConfirmConcept()) {
                conceptError.append(" [√]");
              }
            }
            conceptError.append("\t @").append(pc.getConfigTable().sheetKey)
                .append(":").append(pc.getLineNo());
            conceptError.append("!").append(toRelativePath(pc.getConfigTable().configExcelFile));
            conceptError.append("\r\n");
          }
        }
      }
    }

  }

  // 表规范化名称组键值
  static class TableGroupKey {
    /**
     * The table wrapped by this key; it plays no part in grouping.
     */
    final ConfigTable table;

    /**
     * The derived grouping name; it is the only input to equals and hashCode.
     */
    final String normalizedName;

    /**
     * Builds the name by concatenating, in column order, the cell value of each column that is a
     * line concept or whose comment is one of the three header markers. For such a column it also
     * appends any line item taken from its confirm text. Because this is string concatenation, a
     * null cell value adds the text null.
     */
    TableGroupKey(ConfigTable table) {
      this.table = table;

      String name = "";
      for (ConfigColumn cc : table.getColumns()) {
        boolean isConcept = false;
        if ("横表名称".equals(cc.getColumnComment()) || "横表字段".equals(cc.getColumnComment())
            || "备案类别".equals(cc.getColumnComment())) {
          isConcept = true;
        } else {
          if (cc.isLineConcept())
            isConcept = true;
        }

        if (isConcept) {
          name += cc.getCellValue();
          if (cc.getConfirm() != null) {
            String confirm = cc.getConfirm();
            // Example: the confirm text x!LINE_ITEM:Revenue!y yields Revenue. With no later '!' or
            // whitespace, the rest of the string is taken.
            int idx = confirm.indexOf("!LINE_ITEM:");
            if (idx > -1) {
              // 取到下一个'!'或空白字符为止
              int start = idx + "!LINE_ITEM:".length();
              int end = confirm.length();
              for (int pos = start; pos < confirm.length(); pos++) {
                char ch = confirm.charAt(pos);
                if (ch == '!' || CLRString.isWhitespace(ch)) {
                  end = pos;
                  break;
                }
              }
              String midName = confirm.substring(start, end);
              name += midName;
            }
          }
        }
      }

      // 去掉本期、上年期末等期间名称
      if ("本期".equals(name) || "上期".equals(name) || "上年期末".equals(name) || "上年同期".equals(name)
          || "本期期末".equals(name) || "上期期末".equals(name) || "本期期初".equals(name)
          || "上年期末".equals(name)) {
        // A name made up only of one of these period labels is emptied before the general
        // stripping below.
        name = "";
      }

      // 去掉修饰字样
      name = name.replace("期末", "");
      // Together with the period-end removal above, every occurrence of each modifier is removed
      // in this order. So 合并X期末 ends as X, and tables that differ only in such modifiers fall into
      // one group.
      name = name.replace("期初", "");
      name = name.replace("本期", "");
      name = name.replace("上期", "");
      name = name.replace("本年", "");
      name = name.replace("上年", "");
      name = name.replace("合并", "");
      name = name.replace("母公司", "");

      this.normalizedName = name;
    }

    /**
     * Hash and equality both use normalizedName alone, which keeps them consistent for the HashMap
     * grouping; the wrapped table is ignored.
     */
    @Override
    public int hashCode() {
      return this.normalizedName.hashCode();
    }

    @Override
    public boolean equals(Object othr) {
      // Any object that is not a TableGroupKey, null included, is unequal.
      if (othr instanceof TableGroupKey) {
        TableGroupKey other = (TableGroupKey) othr;
        return other.normalizedName.equals(this.normalizedName);
      }
      return false;
    }
  }
}
