/*
 * Records one worksheet cell's position, text, merge-range link and border flags, together with
 * the mapping info, tagged spans and candidate slots assigned to it during tagging. Mapping info
 * is held as either one IMapInfo or a list of them: addMapInfo switches from the single form to a
 * list on the second add, and the lookups handle both forms. Spans and slots are arrays where null
 * means none, and retainColumn sets an emptied array back to null to keep that rule. applyCell
 * reads borders and indentation from a spreadsheet cell, and the merge-range methods resolve
 * rangeIndex against the sheet's merged regions.
 */
package net.obsavex.xbrl.excel.tagging;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.utils.ExcelUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.util.CellRangeAddress;

import system.xmlmind.util.ArrayUtil;

class MappedCell extends BorderCell {

  /**
   * Row and column stay -1 until set.
   */
  int row = -1;

  int column = -1;

  String label; // 本单元格文本。

  String fallbackLabel; // 备用标签。

  int rangeIndex; // 合并范围索引（从 1 开始）。

  boolean sideBorder; // 本单元格是否[左/右]均有边框。

  private Object mapInfo; // IMapInfo 实例或 IMapInfo 列表。

  TaggedCell[] spans;

  Candidate[] slots;

  /**
   * Falls back to fallbackLabel when label is null or empty; hasLabel and the other label tests
   * look only at label itself.
   */
  String label() {
    return label != null && label.length() > 0 ? label : fallbackLabel;
  }

  public Object getMapInfo() {
    return mapInfo;
  }

  public void setSlots(Candidate[] slots) {
    this.slots = slots;
  }

  public void setSpans(TaggedCell[] spans) {
    this.spans = spans;
  }

  /**
   * Checks by identity the stored info and, for each stored info, its parent chain. The walk stops
   * at a null parent or at a node that is its own parent, which ends the chain without looping.
   */
  boolean containsMapInfo(IMapInfo propertyInfo) {
    if (mapInfo != null) {
      if (mapInfo == propertyInfo)
        return true;
      if (mapInfo instanceof IMapInfo) {
        for (IMapInfo pi = (IMapInfo) mapInfo; pi != null;) {
          if (pi == propertyInfo)
            return true;
          if (pi.getParent() == pi)
            break;
          pi = pi.getParent();
        }
      } else if (mapInfo instanceof List) {
        Iterator<?> itr = ((List<?>) mapInfo).iterator();
        while (itr.hasNext()) {
          for (IMapInfo pi = (IMapInfo) itr.next(); pi != null;) {
            if (pi == propertyInfo)
              return true;
            if (pi.getParent() == pi)
              break;
            pi = pi.getParent();
          }
        }
      }
    }
    return false;
  }

  Candidate findSlotByFirst(int row) {
    if (slots != null) {
      for (Candidate slot : slots) {
        if (slot.row == row)
          return slot;
      }
    }
    return null;
  }

  Candidate findSlotBySecond(int col) {
    if (slots != null) {
      for (Candidate slot : slots) {
        if (slot.col == col)
          return slot;
      }
    }
    return null;
  }

  /**
   * With no slot in col, a slot is created only when exactly one slot exists: it takes that slot's
   * row and goes first, e.g. [(4,2)] asked for column 6 becomes [(4,6), (4,2)]. Any other case
   * gives null.
   */
  Candidate findOrCreateSlot(int col) {
    if (slots != null) {
      for (Candidate slot : slots) {
        if (slot.col == col)
          return slot;
      }

      if (slots.length == 1) {
        Candidate slot = new Candidate(slots[0].row, col);
        slots = new Candidate[] { slot, slots[0] };
        return slot;
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  void addMapInfo(IMapInfo mapInfo) {
    if (this.mapInfo == null)
      this.mapInfo = mapInfo;
    else if (this.mapInfo instanceof IMapInfo) {
      List<IMapInfo> list = new ArrayList<IMapInfo>();
      list.add((IMapInfo) this.mapInfo);
      list.add(mapInfo);
      this.mapInfo = list;
    } else if (this.mapInfo instanceof List<?>) {
      ((List<IMapInfo>) this.mapInfo).add(mapInfo);
    } else {
      this.mapInfo = mapInfo;
    }
  }

  /**
   * Identity check against the single stored info or the list entries, without following parents;
   * a null argument gives false.
   */
  boolean holdsMapInfo(IMapInfo mapInfo) {
    if (mapInfo != null) {
      if (this.mapInfo != null) {
        if (this.mapInfo == mapInfo) {
          return true;
        } else if (this.mapInfo instanceof List<?>) {
          for (Object mi : ((List<?>) this.mapInfo)) {
            if (mi == mapInfo) {
              return true;
            }
          }
        }
      }
    }

    return false;
  }

  /**
   * Appends value unless ArrayUtil.indexOf already finds it; null is ignored.
   */
  void addSpan(TaggedCell value) {
    if (value == null)
      return;
    if (spans == null) {
      spans = new TaggedCell[] { value };
    } else {
      if (ArrayUtil.indexOf(spans, value) == -1) {
        spans = ArrayUtil.append(spans, value);
      }
    }
  }

  boolean isMapped() {
    return mapInfo != null;
  }

  /**
   * True when the single stored info, or any info in the list, is a MapItemType.
   */
  public boolean isMapItem() {
    if (mapInfo != null) {
      if (mapInfo instanceof IMapInfo) {
        return mapInfo instanceof MapItemType;
      } else {
        Iterator<?> itr = ((List<?>) mapInfo).iterator();
        while (itr.hasNext()) {
          IMapInfo mi = (IMapInfo) itr.next();
          if (mi instanceof MapItemType)
            return true;
        }
      }
    }
    return false;
  }

  /**
   * The single form compares with equals on the stored name; list entries use StringUtils.equals,
   * so there a null name matches an entry whose name is null.
   */
  boolean matchesName(String name) {
    if (mapInfo != null) {
      if (mapInfo instanceof IMapInfo) {
        return ((IMapInfo) mapInfo).getName().equals(name);
      } else if (mapInfo instanceof List) {
        Iterator<?> itr = ((List<?>) mapInfo).iterator();
        while (itr.hasNext()) {
          Object obj = itr.next();
          if (obj instanceof IMapInfo) {
            if (StringUtils.equals(((IMapInfo) obj).getName(), name))
              return true;
          }
        }
      }
    }

    return false;
  }

  boolean hasLabel() {
    return label != null && label.length() > 0;
  }

  boolean hasLabelText() {
    return label != null && label.length() > 0;
  }

  boolean isLabelEmpty() {
    return label == null || label.length() == 0;
  }

  /**
   * Only a labelled cell with null spans gives false; a cell with no label is always visible.
   */
  boolean isVisible() {
    boolean hasText = hasLabel();

    return (spans != null && hasText) || !hasText;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(50);

    sb.append(row).append(":");
    sb.append(column);
    sb.append(" = ").append(label);

    return sb.toString();
  }

  /**
   * Smallest span row, seeded from the first span; -1 when spans is null. maxRow mirrors this with
   * the largest row.
   */
  int minRow() {
    if (spans != null) {
      int row = -1;

      for (TaggedCell c : spans) {
        if (row == -1) {
          row = c.row;
          continue;
        }

        if (row > c.row)
          row = c.row;
      }

      return row;
    }
    return -1;
  }

  boolean coversRow(int row) {
    if (spans != null) {
      for (TaggedCell c : spans) {
        if (c.row == row)
          return true;
      }
      return false;
    }
    return false;
  }

  boolean coversColumn(int col) {
    if (spans != null) {
      for (TaggedCell c : spans) {
        if (c.col == col)
          return true;
      }
      return false;
    }
    return false;
  }

  /**
   * 只保留位于 col 列的跨度；有跨度被移除时返回 true。
   */
  boolean retainColumn(int col) {
    if (spans != null) {
      TaggedCell[] spans = this.spans;
      TaggedCell[] clone = spans;
      for (TaggedCell c : spans) {
        if (c.col != col) {
          clone = ArrayUtil.remove(clone, c);
        }
      }
      // A changed reference is taken as proof that a span was removed; only then is the new array
      // stored, with an empty result turned into null.
      if (clone != spans) {
        setSpans(clone);
        if (this.spans.length == 0)
          this.spans = null;
        return true;
      }
      return false;
    }
    return false;
  }

  int maxRow() {
    if (spans != null) {
      int row = -1;

      for (TaggedCell c : spans) {
        if (row == -1) {
          row = c.row;
          continue;
        }

        if (row < c.row)
          row = c.row;
      }

      return row;
    }
    return -1;
  }

  /**
   * Packs the four border flags into a bit mask: left 8, top 4, right 2, bottom 1. For example, a
   * cell with only top and left borders gives 8|4 = 12.
   */
  public static int computeBorderMask(Cell cell) {
    int leftBorder = ExcelUtils.hasBorder(cell, ExcelUtils.xlEdgeLeft)
        ? LEFT_FLAG : 0;
    int rightBorder = ExcelUtils.hasBorder(cell, ExcelUtils.xlEdgeRight)
        ? RIGHT_FLAG : 0;
    int topBorder = ExcelUtils.hasBorder(cell, ExcelUtils.xlEdgeTop)
        ? TOP_FLAG : 0;
    int bottomBorder = ExcelUtils.hasBorder(cell, ExcelUtils.xlEdgeBottom)
        ? BOTTOM_FLAG : 0;

    return leftBorder | rightBorder | topBorder | bottomBorder;
  }

  /**
   * The border mask is read from the cell only on a call that finds it uninitialised, while
   * sideBorder is recomputed each call from the stored flags; the style's indentation is kept via
   * setBorderStyle. A null cell changes nothing.
   */
  void applyCell(Cell cell, SheetMatrix matrixInfo) {
    if (cell != null) {
      if (!this.isBorderInitialized()) {
        setBorder(computeBorderMask(cell));
      }

      this.sideBorder = hasLeftBorder() && hasRightBorder();

      CellStyle style = cell.getCellStyle();
      if (style != null) {
        short indention = style.getIndention();

        this.setBorderStyle(indention);
      }
    }
  }

  private short borderStyle = 0;

  private String remark;

  public String getRemark() {
    return remark;
  }

  public void setRemark(String remark) {
    this.remark = remark;
  }

  public short getBorderStyle() {
    return borderStyle;
  }

  /**
   * 保存单元格样式的缩进值。
   */
  public void setBorderStyle(short style) {
    this.borderStyle = style;
  }

  /**
   * 返回主跨度：所有跨度同在一行且有跨度位于本列时，只返回该跨度。
   */
  public TaggedCell[] primarySpans() {
    // A new empty array rather than null, so callers can loop without a check.
    if (spans == null)
      return new TaggedCell[0];

    boolean sameRow = true;
    int rowIndex = -1;
    TaggedCell primarySpan = null;
    // sameRow turns false once any span's row differs from the first; primarySpan ends as the last
    // span lying in this cell's column.
    for (TaggedCell span : spans) {
      if (rowIndex == -1) {
        rowIndex = span.row;
      } else if (rowIndex != span.row) {
        sameRow = false;
      }

      if (span.col == this.column)
        primarySpan = span;
    }

    // 如果只有一行，且主跨度存在，则只返回主跨度。
    if (sameRow && primarySpan != null) {
      // Example: spans (3,2) and (3,5) in a cell of column 5 give only (3,5), while spans on rows
      // 3 and 4 fall through.
      return new TaggedCell[] { primarySpan };
    }

    // Returns the cell's own array, not a copy.
    return this.spans;
  }

  /**
   * rangeIndex is 1-based into the sheet's merged regions, so 2 reads entry 1; 0 or an index past
   * the list means no merge and gives false.
   */
  public boolean spansMultipleRows(SheetMatrix sheetMatrix) {
    if (rangeIndex > 0 && rangeIndex <= sheetMatrix.getMergedRegions().size()) {
      CellRangeAddress range = sheetMatrix.getMergedRegions()
          .get(rangeIndex - 1);
      if (range.getFirstRow() != range.getLastRow()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Same lookup as spansMultipleRows, testing first and last column instead.
   */
  public boolean spansMultipleColumns(SheetMatrix sheetMatrix) {
    if (rangeIndex > 0 && rangeIndex <= sheetMatrix.getMergedRegions().size()) {
      CellRangeAddress range = sheetMatrix.getMergedRegions()
          .get(rangeIndex - 1);
      if (range.getFirstColumn() != range.getLastColumn()) {
        return true;
      }
    }
    return false;
  }

  /**
   * 是合并单元格的左上角；不属于合并区域时也返回 true。
   */
  public boolean isTopLeftOf(SheetMatrix sheetMatrix) {
    // True only when row and column equal the merged region's first row and first column.
    if (rangeIndex > 0 && rangeIndex <= sheetMatrix.getMergedRegions().size()) {
      CellRangeAddress range = sheetMatrix.getMergedRegions()
          .get(rangeIndex - 1);
      if (range.getFirstRow() == row && range.getFirstColumn() == column)
        return true;
      return false;
    }

    return true;
  }
}
