/*
 * Holds one row of mapped cells in an array and answers questions across them: which cells carry
 * labels, which rows and columns their tagged spans and candidate slots occupy, and whether a
 * given mapping info is present. The array grows on demand in putCell and cellAt, so positions
 * past the first width can be added later, and the queries skip null entries. Rows compare by the
 * column of their first non-null cell, which lets them be sorted. removeSpansNotAt changes the
 * contained cells' spans in place.
 */
package net.obsavex.xbrl.excel.tagging;

import net.obsavex.xbrl.excel.template.mapping.IMapInfo;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import system.xmlmind.util.ArrayUtil;

class CellRow2 implements Comparable {

  /**
   * Filled by putCell at the index given by each cell's row field; entries stay null where nothing
   * was put.
   */
  MappedCell[] cells;

  MappingEntry owner;

  static final CellRow2[] EMPTY_ROWS = new CellRow2[0];

  /**
   * Shared zero-length result of spanRows, flaggedSlotSeconds and slotFirsts when nothing matches,
   * so those methods never return null.
   */
  static int[] EMPTY_INTS = new int[0];

  /**
   * Stores the cell at index cell.row, replacing any cell already there; null is ignored. Past the
   * end, the array is copied into one of length row + 1 with the gap left null, e.g. length 3 and
   * row 5 gives length 6 with indices 3 and 4 empty.
   */
  void putCell(MappedCell cell) {
    if (cell == null)
      return;

    if (cell.row < cells.length) {
      cells[cell.row] = cell;
      return;
    }

    MappedCell[] clone = new MappedCell[cell.row + 1];
    System.arraycopy(cells, 0, clone, 0, cells.length);
    clone[cell.row] = cell;

    this.cells = clone;
  }

  CellRow2(int totalCols) {
    this.cells = new MappedCell[totalCols];
  }

  /**
   * Within the array the entry is returned as is and may be null. Past the end, the array grows to
   * columnIndex + 1 and each new position gets a fresh MappedCell, so the result is then never
   * null.
   */
  MappedCell cellAt(int columnIndex) {
    if (this.cells.length > columnIndex)
      return this.cells[columnIndex];

    MappedCell[] clone = new MappedCell[columnIndex + 1];
    System.arraycopy(this.cells, 0, clone, 0, this.cells.length);

    for (int c = this.cells.length; c < columnIndex + 1; ++c) {
      MappedCell cell = new MappedCell();
      cell.row = columnIndex;
      cell.column = indexIn(null);
      clone[c] = cell;
    }

    this.cells = clone;

    return clone[columnIndex];
  }

  String[] labels() {
    String[] labels = new String[cells.length];
    for (int i = 0; i < cells.length; ++i) {
      MappedCell cell = cells[i];
      if (cell != null)
        labels[i] = cell.label;
    }
    return labels;
  }

  boolean hasLabelled() {
    for (MappedCell c : cells) {
      if (c != null && c.hasLabel())
        return true;
    }
    return false;
  }

  int countLabelled() {
    int count = 0;
    for (MappedCell c : cells) {
      if (c != null && c.hasLabel())
        ++count;
    }
    return count;
  }

  MappedCell firstLabelled() {
    for (MappedCell c : cells) {
      if (c != null && c.hasLabel())
        return c;
    }
    return null;
  }

  /**
   * Since labels() builds a fresh array, clearing matched entries leaves the other row untouched.
   * Example: this row [A, A] against [A, B] counts 1, because the second A finds no uncleared
   * match.
   */
  int countSharedLabels(CellRow2 other) {
    if (other == null)
      return 0;
    int count = 0;
    String[] labels = other.labels();
    for (MappedCell c : cells) {
      if (c != null && c.label != null) {
        String label = c.label;
        for (int i = 0; i < labels.length; ++i) {
          // 按内容比较；匹配过的标签置空，只计一次。
          if (labels[i] != null && label.equals(labels[i])) {
            labels[i] = null;
            ++count;
            break;
          }
        }
      }
    }
    return count;
  }

  /**
   * False as soon as one cell has a label but no spans; unlabelled cells always pass, as isVisible
   * defines.
   */
  boolean allValid() {
    for (MappedCell c : cells) {
      if (c != null && !c.isVisible())
        return false;
    }
    return true;
  }

  /**
   * A cell qualifies if it has slots, or has spans whose first span text differs from the fixed
   * marker string; && binds tighter than ||, so the spans test applies only when slots is null.
   */
  MappedCell firstWithContent() {
    for (MappedCell c : cells) {
      if (c != null
          && (c.slots != null || c.spans != null
              && !c.spans[0].text.equals("\u2014\u2014")))
        return c;
    }
    return null;
  }

  /**
   * 所有跨度所在的行（去重）。
   */
  int[] spanRows() {
    // Rows keep the order in which they are first met.
    int[] rows = null;
    for (MappedCell c : cells) {
      if (c != null && c.spans != null) {
        for (TaggedCell span : c.spans) {
          if (rows == null) {
            rows = new int[] { span.row };
            continue;
          }
          if (!ArrayUtils.contains(rows, span.row)) {
            rows = ArrayUtils.add(rows, span.row);
          }
        }
      }
    }

    return rows == null ? EMPTY_INTS : rows;
  }

  /**
   * 带标记的候选所在的列（去重）。
   */
  int[] flaggedSlotSeconds() {
    int[] cols = null;
    for (MappedCell c : cells) {
      if (c != null && c.slots != null) {
        for (Candidate slot : c.slots) {
          if (slot.flagged) {
            if (cols == null) {
              cols = new int[] { slot.col };
              continue;
            }
            if (!ArrayUtils.contains(cols, slot.col)) {
              cols = ArrayUtils.add(cols, slot.col);
            }
          }
        }
      }
    }

    return cols == null ? EMPTY_INTS : cols;
  }

  /**
   * 所有候选所在的行（去重）。
   */
  int[] slotFirsts() {
    int[] rows = null;
    for (MappedCell c : cells) {
      if (c != null && c.slots != null) {
        for (Candidate slot : c.slots) {
          if (rows == null) {
            rows = new int[] { slot.row };
            continue;
          }
          if (!ArrayUtils.contains(rows, slot.row)) {
            rows = ArrayUtils.add(rows, slot.row);
          }
        }
      }
    }
    return rows == null ? EMPTY_INTS : rows;
  }

  /**
   * Matches by identity against the single stored info or the entries of a stored list; unlike
   * containsMapInfo, parents of the stored info are not followed. Null info gives null.
   */
  MappedCell findCellByInfo(IMapInfo propertyInfo) {
    if (propertyInfo != null) {
      for (MappedCell c : cells) {
        if (c != null && c.getMapInfo() != null) {
          if (c.getMapInfo() == propertyInfo) {
            return c;
          } else if (c.holdsMapInfo(propertyInfo)) {
            return c;
          }
        }
      }
    }
    return null;
  }

  /**
   * Cells without slots are skipped, so a row with no slots at all gives true; any other cell must
   * have a slot at the given row.
   */
  boolean allHaveSlotFirst(int row) {
    for (MappedCell c : cells) {
      if (c != null && c.slots != null) {
        boolean found = false;
        for (Candidate slot : c.slots) {
          if (slot.row == row) {
            found = true;
            break;
          }
        }
        if (!found)
          return false;
      }
    }
    return true;
  }

  /**
   * The inner loop walks the array saved before any removal, so replacing c.spans does not disturb
   * iteration; an array emptied this way becomes null.
   */
  void removeSpansNotAt(int col) {
    for (MappedCell c : cells) {
      if (c != null && c.spans != null) {
        TaggedCell[] spans = c.spans;
        for (TaggedCell span : spans) {
          if (span.col != col) {
            c.spans = ArrayUtil.remove(c.spans, span);
            if (c.spans.length == 0) {
              c.spans = null;
            }
          }
        }
      }
    }
  }

  boolean allHaveSpanSecond(int col) {
    for (MappedCell c : cells) {
      if (c != null && c.spans != null) {
        boolean found = false;
        for (TaggedCell span : c.spans) {
          if (span.col == col) {
            found = true;
            break;
          }
        }
        if (!found)
          return false;
      }
    }
    return true;
  }

  /**
   * Returns {minRow, maxRow, col, col} over slots in col of cells whose info, or one of its
   * ancestors, is mapInfo; both rows stay -1 when none match. Example: matching slot rows 7 and 4
   * give {4, 7, col, col}.
   */
  int[] slotRange(int col, IMapInfo mapInfo) {
    int[] range = { -1, -1, col, col };

    for (MappedCell c : cells) {
      if (c != null && c.slots != null && c.containsMapInfo(mapInfo)) {
        for (Candidate slot : c.slots) {
          if (slot.col == col) {
            if (range[0] == -1 || range[0] > slot.row) {
              range[0] = slot.row;
            }
            if (range[1] < slot.row) {
              range[1] = slot.row;
            }
          }
        }
      }
    }

    return range;
  }

  boolean hasFlaggedSlot(int col) {
    for (MappedCell c : cells) {
      if (c != null && c.slots != null) {
        for (Candidate slot : c.slots) {
          if (slot.flagged && slot.col == col) {
            return true;
          }
        }
      }
    }
    return false;
  }

  boolean hasSpanSecond(int col) {
    for (MappedCell c : cells) {
      if (c != null && c.spans != null) {
        for (TaggedCell span : c.spans) {
          if (span.col == col) {
            return true;
          }
        }
      }
    }
    return false;
  }

  boolean anyMapped() {
    for (MappedCell c : cells) {
      if (c != null && c.getMapInfo() != null)
        return true;
    }
    return false;
  }

  boolean anySideBorder() {
    if (cells == null)
      return false;
    for (MappedCell c : cells) {
      if (c != null && c.sideBorder)
        return true;
    }
    return false;
  }

  /**
   * Missing positions in the shorter row count as null, so [A, null] equals [A] but [A, B] does
   * not; row must not be null.
   */
  boolean sameLabels(CellRow2 row) {
    int totalCellCount = this.cells.length;
    int thatCellCount = row.cells.length;
    int maxCellCount = Math.max(totalCellCount, thatCellCount);
    for (int i = 0; i < maxCellCount; ++i) {
      MappedCell currentCell = i < totalCellCount ? this.cells[i] : null;
      MappedCell thatCurrentCell = i < thatCellCount ? row.cells[i] : null;

      String currentCellLabel = currentCell != null ? currentCell.label : null;
      String thatCurrentCellLabel = thatCurrentCell != null
          ? thatCurrentCell.label : null;

      if (!StringUtils.equals(currentCellLabel, thatCurrentCellLabel)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Stops at the first null or unlabelled cell; e.g. labels [A, B, empty, C] from 0 give 2, and a
   * start at or past the end gives 0.
   */
  int countRunFrom(int column) {
    int runningCount = 0;
    for (int i = column; i < cells.length; i++) {
      MappedCell cell = cells[i];
      if (cell != null && cell.hasLabel()) {
        ++runningCount;
        continue;
      }
      break;
    }

    return runningCount;
  }

  /**
   * Uses the column field of the first non-null cell; only a row with no cells falls back to its
   * position in sm.rows, and to -1 when sm is null too.
   */
  int indexIn(SheetMatrix sm) {
    if (cells != null && cells.length > 0) {
      for (int i = 0, cnt = cells.length; i < cnt; ++i) {
        MappedCell cell = cells[i];
        if (cell != null) {
          return cell.column;
        }
      }
    }
    if (sm != null) {
      return ArrayUtils.indexOf(sm.rows, this);
    }
    return -1;
  }

  /**
   * Passes no matrix, so a row with no cells ranks as -1.
   */
  public int compareIndex(CellRow2 o) {
    return indexIn(null) - o.indexIn(null);
  }

  private boolean flag;

  boolean getFlag() {
    return this.flag;
  }

  void setFlag(boolean value) {
    this.flag = value;
  }

  @Override
  public int compareTo(Object o1) {
    return compareIndex((CellRow2) o1);
  }
}
