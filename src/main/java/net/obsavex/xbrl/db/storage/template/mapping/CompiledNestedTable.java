/*
 * Parses a nested-table definition of three braced parts joined by "|" into a column separator, a
 * row separator and a positive column index. It then splits cell text into rows and columns with
 * those separators. compile must succeed and set valid before parseValue returns anything.
 */
package net.obsavex.xbrl.db.storage.template.mapping;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import system.lang.Int32;

public class CompiledNestedTable implements CompiledParams {
  private String columnSeparator;
  private String rowSeparator;
  private int columnIndex;

  /**
   * Set only at the end of a successful compile, and reset at the start of each compile.
   */
  private boolean valid;

  @Override
  public boolean isValid() {
    return this.valid;
  }

  /**
   * 解析参数定义
   */
  public CompiledNestedTable compile(String strDefine) {
    // Reset first so a failed compile does not report an earlier success, though fields parsed by
    // an earlier call remain.
    this.valid = false;

    strDefine = strDefine == null ? "" : strDefine.trim();
    // Without the outer braces the definition stays invalid and no field is parsed.
    if (strDefine.startsWith("{") && strDefine.endsWith("}")) {
      // 移除中间的空格
      StringBuilder value = new StringBuilder(strDefine);
      // For each "|", scanning from the end, a run of ASCII or full-width spaces between it and a
      // neighbouring brace is deleted, so "{,} | {;}" becomes "{,}|{;}"; a run not ending at a
      // brace is kept. Scanning from the end keeps deletions after a bar from shifting the bars
      // still to be visited.
      for (int i = value.length() - 1; i > 0; i--) {
        char c = value.charAt(i);
        if (c != '|')
          continue;

        // 前向检查
        for (int j = i + 1; j < value.length(); j++) {
          char tmp = value.charAt(j);
          if (tmp == '{') {
            // 移除 left
            if (j > i + 1)
              value.delete(i + 1, j);
            break;
          }

          if (tmp == ' ' || tmp == '　')
            continue;
          else
            break;
        }

        // 后向检查
        for (int j = i - 1; j > 0; j--) {
          char tmp = value.charAt(j);
          if (tmp == '}') {
            // 移除 right
            if (j < i - 1)
              value.delete(j + 1, i);
            break;
          }

          if (tmp == ' ' || tmp == '　')
            continue;
          else
            break;
        }
      }

      // 去除首尾
      value.delete(0, 1);
      value.delete(value.length() - 1, value.length());
      strDefine = value.toString();

      String[] defs = StringUtils.splitByWholeSeparator(strDefine, "}|{");
      // Fewer than three parts leaves the table invalid; parts after the third are ignored.
      if (defs.length < 3)
        return this;

      this.columnSeparator = defs[0];
      this.rowSeparator = defs[1];
      // An index of zero or less, including the -1 fallback handed to Int32.parse, leaves the
      // table invalid.
      this.columnIndex = Int32.parse(defs[2], -1);
      if (this.columnIndex <= 0)
        return this;

      this.valid = true;
    }

    return this;
  }

  @Override
  public String toString() {
    return (this.valid ? "T: [" : "F: [") + this.columnSeparator + "] ["
        + this.rowSeparator + "] " + this.columnIndex;
  }

  public static void main(String[] args) {
    System.out.println(new CompiledNestedTable().compile("{，、}|{；}|{1}"));
    CompiledNestedTable table = new CompiledNestedTable()
        .compile("{，、,} | {；}   |  {1}");
    System.out.println(table);
    List<String[]> values = table.parseValue("陈，1,回；尚,,家；；曹，2，亮");
    System.out.println(values);

    values = table.parseValue("123456");
    System.out.println(values);
  }

  public String getColumnSeparator() {
    return columnSeparator;
  }

  public void setColumnSeparator(String columnSeparator) {
    this.columnSeparator = columnSeparator;
  }

  public String getRowSeparator() {
    return rowSeparator;
  }

  public void setRowSeparator(String rowSeparator) {
    this.rowSeparator = rowSeparator;
  }

  public int getColumnIndex() {
    return columnIndex;
  }

  public void setColumnIndex(int columnIndex) {
    this.columnIndex = columnIndex;
  }

  /**
   * Returns null when not compiled or when value is empty. Rows come from StringUtils.split, which
   * treats each character of the separator as a delimiter and drops empty rows; cells come from
   * splitPreserveAllTokens, which keeps empty cells. With column "," and row ";", "a,b;;c,,d"
   * gives [a, b] and [c, "", d]; columnIndex plays no part here.
   */
  public List<String[]> parseValue(String value) {
    if (!this.valid || StringUtils.isEmpty(value))
      return null;

    String[] rows = StringUtils.isEmpty(this.rowSeparator)
        ? new String[] { value }
        : StringUtils.split(value, this.rowSeparator);

    List<String[]> dims = new ArrayList<String[]>(rows.length);
    // Without a column separator each row becomes a one-cell array.
    if (StringUtils.isEmpty(this.columnSeparator)) {
      for (String row : rows)
        dims.add(new String[] { row });
      return dims;
    }

    for (String row : rows)
      dims.add(StringUtils.splitPreserveAllTokens(row, this.columnSeparator));

    return dims;
  }
}
