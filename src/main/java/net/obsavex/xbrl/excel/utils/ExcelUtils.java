/*
 * Reads the borders of spreadsheet cells and builds cell addresses and column letters. hasBorder
 * reports whether one edge of a cell has a border, and for POI cells it also counts the facing
 * edge of the neighbouring cell. isTableCell combines the left and right checks and falls back to
 * the merged region that holds the cell. Edges are chosen by the integer codes declared at the
 * top, and getColumnName turns a 0-based column index into letters.
 */
package net.obsavex.xbrl.excel.utils;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.spreadjs.SpreadCell;
import net.obsavex.xbrl.excel.spreadjs.SpreadStyle;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;

public class ExcelUtils {
  // ~ Static fields/initializers =============================================

  public static final int xlEdgeTop = 8;
  /**
   * Edge codes passed to hasBorder; any other value is treated as having no border.
   */
  public static final int xlEdgeLeft = 7;
  public static final int xlEdgeBottom = 9;
  public static final int xlEdgeRight = 10;

  /**
   * Single quotes in the sheet name are doubled before the name goes to CellReference, and both
   * row and column are made absolute.
   */
  public static String GetAddressID(Range selection) {
    String s = selection.getWorkSheet().getSheetName();
    if (s.contains("'"))
      s = s.replace("'", "''");
    return new CellReference(s, selection.getRowIndex(), selection.getColumnIndex(), true, true)
        .formatAsString();
  }

  /**
   * Same as above, but the sheet name comes from the argument instead of the range's worksheet.
   */
  public static String GetAddressID(Range selection, String sheetName) {
    String s = sheetName;
    if (s.contains("'"))
      s = s.replace("'", "''");
    return new CellReference(s, selection.getRowIndex(), selection.getColumnIndex(), true, true)
        .formatAsString();
  }

  /**
   * 提供几种方式来判断模板是否为三维表格的方式， <br> 1）第１列单元格的左侧有边框
   * 2）最后一列单无格的右侧有边框
   * @param cell
   * @return if return true cell is table column.
   */
  public static boolean isTableCell(Cell cell) {
    // A null cell is never a table cell.
    if (cell == null) {
      return false;
    }
    boolean hasLeft = hasBorder(cell, xlEdgeLeft);
    boolean hasRight = hasBorder(cell, xlEdgeRight);
    // 还要检测该单元格的左右单元格，若左边有边框，则hasLeft = true;
    // 如果右边有边框，则 hasRight = true;
    if (hasLeft || hasRight) {
      // Neighbours are only consulted when at least one side of the cell itself has a border; a
      // missing left side may come from the right border of the cell to the left, and a missing
      // right side from the left border of the cell to the right.
      if (!hasLeft && cell.getColumnIndex() > 0) {
        Cell lftCell = cell.getRow().getCell(cell.getColumnIndex() - 1);
        if (lftCell != null) {
          hasLeft = hasBorder(lftCell, xlEdgeRight);
        }
      }
      if (!hasRight) {
        Cell rgtCell = cell.getRow().getCell(cell.getColumnIndex() + 1);
        if (rgtCell != null) {
          hasRight = hasBorder(rgtCell, xlEdgeLeft);
        }
      }
    } // 最后再次判断左右边框。
    boolean isTable = hasLeft && hasRight;
    // Without both sides, the first merged region that contains the cell decides, using the left
    // border of its top-left cell and the right border of its bottom-right cell.
    if (!isTable) {
      Sheet sheet = cell.getSheet();
      int n = sheet.getNumMergedRegions();
      for (int i = 0; i < n; ++i) {
        CellRangeAddress range = sheet.getMergedRegion(i);
        if (range.isInRange(cell.getRowIndex(), cell.getColumnIndex())) {
          Cell firstCell = sheet.getRow(range.getFirstRow()).getCell(range.getFirstColumn());
          Cell lastCell = sheet.getRow(range.getLastRow()).getCell(range.getLastColumn());
          return hasBorder(firstCell, xlEdgeLeft) && hasBorder(lastCell, xlEdgeRight);
        }
      }
    }
    return isTable;
  }

  /**
   * Converts a 0-based index to bijective base-26 letters, so 0 gives A, 25 gives Z, 26 gives AA
   * and 27 gives AB; negative input throws.
   */
  public static String getColumnName(int index) {
    if (index < 0) {
      throw new IllegalArgumentException("invalid parameter");
    }
    List<String> c = new ArrayList<String>();
    int col = index;
    do {
      if (c.size() > 0) {
        // Every letter after the last one is taken from a decremented value; trace 26: append A,
        // col becomes 1, decrement to 0, append A, stop, giving AA.
        col--;
      }
      c.add(0, Character.toString((char) (col % 26 + 'A')));
      col = (col - (col % 26)) / 26;
    } while (col > 0);

    return StringUtils.join(c.toArray());
  }

  /**
   * A null cell or style, or an unknown edge code, gives false; otherwise a code above NONE on the
   * requested side counts as a border.
   */
  public static boolean hasBorder(Cell fromCell, int fromedge) {
    if (fromCell == null)
      return false;
    CellStyle cellStyle = fromCell.getCellStyle();
    if (cellStyle == null)
      return false;
    BorderStyle borderStyle = BorderStyle.NONE;
    boolean b_hasBorder = false;
    switch (fromedge) {
      case ExcelUtils.xlEdgeLeft:
        borderStyle = cellStyle.getBorderLeftEnum();
        break;
      case ExcelUtils.xlEdgeTop:
        borderStyle = cellStyle.getBorderTopEnum();
        break;
      case ExcelUtils.xlEdgeBottom:
        borderStyle = cellStyle.getBorderBottomEnum();
        break;
      case ExcelUtils.xlEdgeRight:
        borderStyle = cellStyle.getBorderRightEnum();
        break;
      default:
        borderStyle = BorderStyle.NONE;
        break;
    }
    b_hasBorder = (borderStyle.getCode() > BorderStyle.NONE.getCode());
    // If the cell has no border there, the facing side of the adjacent cell is read: left uses the
    // left neighbour's right border, right the right neighbour's left, bottom the top of the cell
    // below, top the bottom of the cell above. Missing rows, cells or styles leave NONE.
    if (!b_hasBorder) {
      // 判断相邻单元格对应一侧的边框
      Sheet sheet = fromCell.getSheet();
      switch (fromedge) {
        case ExcelUtils.xlEdgeLeft:
          Row row = fromCell.getRow();
          if (row != null && fromCell.getColumnIndex() > 0) {
            CellStyle pcs;
            Cell lftCell = row.getCell(fromCell.getColumnIndex() - 1);
            if (lftCell != null && (pcs = lftCell.getCellStyle()) != null) {
              borderStyle = pcs.getBorderRightEnum();
            }
          }
          break;
        case ExcelUtils.xlEdgeRight:
          row = fromCell.getRow();
          if (row != null) {
            CellStyle ncs;
            Cell rgtCell = row.getCell(fromCell.getColumnIndex() + 1);
            if (rgtCell != null && (ncs = rgtCell.getCellStyle()) != null) {
              borderStyle = ncs.getBorderLeftEnum();
            }
          }
          break;
        case ExcelUtils.xlEdgeBottom:
          row = sheet.getRow(fromCell.getRowIndex() + 1);
          if (row != null) {
            CellStyle ncs;
            Cell rgtCell = row.getCell(fromCell.getColumnIndex());
            if (rgtCell != null && (ncs = rgtCell.getCellStyle()) != null) {
              borderStyle = ncs.getBorderTopEnum();
            }
          }
          break;
        case ExcelUtils.xlEdgeTop:
          row = fromCell.getRowIndex() > 0 ? sheet.getRow(fromCell.getRowIndex() - 1) : null;
          if (row != null) {
            CellStyle pcs;
            Cell rgtCell = row.getCell(fromCell.getColumnIndex());
            if (rgtCell != null && (pcs = rgtCell.getCellStyle()) != null) {
              borderStyle = pcs.getBorderBottomEnum();
            }
          }
          break;
      }
      return (borderStyle.getCode() > BorderStyle.NONE.getCode());
    }
    return b_hasBorder;
  }

  /**
   * Reads the border code straight from the SpreadStyle with no neighbour fallback; an unknown
   * edge leaves 0 and gives false.
   */
  public static boolean hasBorder(SpreadCell fromCell, int fromedge) {
    if (fromCell == null) {
      return false;
    }
    SpreadStyle cellStyle = fromCell.getCellStyle();
    short borderStyle = 0;
    switch (fromedge) {
      case ExcelUtils.xlEdgeLeft:
        borderStyle = cellStyle.getBorderLeft();
        break;
      case ExcelUtils.xlEdgeTop:
        borderStyle = cellStyle.getBorderTop();
        break;
      case ExcelUtils.xlEdgeBottom:
        borderStyle = cellStyle.getBorderBottom();
        break;
      case ExcelUtils.xlEdgeRight:
        borderStyle = cellStyle.getBorderRight();
        break;
    }
    if (borderStyle > BorderStyle.NONE.getCode()) {
      return true;
    } else {
      return false;
    }
  }

}
