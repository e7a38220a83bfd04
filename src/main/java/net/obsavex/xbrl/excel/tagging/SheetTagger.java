/*
 * Finds bordered table regions on a sheet and assigns each group of flagged mapping rows to the
 * grid row where its data starts. findOrCreateGroup builds a group from the run of consecutive
 * flagged sheet rows around a cell. It then measures the group's bordered extent, marks optional
 * rows, columns and tables, collects header labels above it, and records it in the shared groups
 * list. tagGroup attaches spanned cells, picks a start grid row through chooseTagRow, extends each
 * block downward through adjustTagEnd and measures its borders through findRegion. Earlier groups
 * shape later choices, because a grid row already used as another group's block start is avoided.
 */
package net.obsavex.xbrl.excel.tagging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.obsavex.xbrl.excel.template.mapping.KeyActionType;
import net.obsavex.xbrl.excel.template.mapping.MapInfo;
import net.obsavex.xbrl.excel.template.mapping.SheetMapping;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SheetTagger {
   private static final Logger logger = LoggerFactory.getLogger(SheetTagger.class);
   /**
    * Every group created so far, in creation order; the row lookup and the checks for rows claimed
    * by other groups scan this list.
    */
   private final List<ExcelRegion> groups = new ArrayList<>();
   private SheetMatrix sheet;
   private SheetGrid grid;
   /**
    * Overwritten by every findOrCreateGroup call, including with null, and read only by
    * markOptional.
    */
   private SmartTagging tagging;

   SheetTagger(SheetMatrix sheet, SheetGrid matrix) {
      this.sheet = sheet;
      this.grid = matrix;
   }

   /**
    * The merged flag is set first so that findGroup tags a group only once. Blocks with first row
    * -1 are placeholders: they get no end row, and findRegion leaves them unchanged.
    */
   void tagGroup(ExcelRegion group) {
      group.setMerged(true);
      this.attachCellItems(group);
      this.chooseTagRow(group);
      DataRegion[] infos = group.getBlocks();
      if (infos != null && infos.length != 0) {

         for (DataRegion extN : infos) {
            if (extN.getFirstRow() != -1) {
               this.adjustTagEnd(group, extN);
            }

            this.findRegion(extN);
         }

         group.pruneBlocks();
      }
   }

   /**
    * Measures the bordered area around a block's data rows. The left column is the first column,
    * scanning from 0, whose cell in the first data row has a left border that every non-null cell
    * down to the last data row shares. The right column is found the same way scanning from the
    * last column, and it defaults to that last column. Any throwable is logged and swallowed;
    * because the setters run last, a failure before them leaves the block's region as it was.
    */
   private void findRegion(DataRegion ext) {
      try {
         if (ext != null && ext.getFirstRow() != -1) {
            int dataFirstRow = ext.getFirstRow();
            int standardRow = ext.getLastRow();
            SheetGrid matrix = ext.getMatrix();
            int leftCol = -1;

            CellRow cellForBorder = matrix.getRow(ext.getFirstRow());
            for (int i = 0; i < cellForBorder.cells.length; i++) {
               TaggedCell col = cellForBorder.getCell(i);
               if (col != null && col.hasLeftBorder()) {
                  boolean bordered = true;

                  for (int ll = dataFirstRow; ll <= standardRow; ++ll) {
                     TaggedCell other = grid.getCell(ll, i);
                     if (other != null && !other.hasLeftBorder()) {
                        bordered = false;
                        break;
                     }
                  }

                  if (bordered) {
                     leftCol = i;
                     break;
                  }
               }
            }

            int ww = matrix.getColumnCount() - 1;

            for (int i = ww; i > -1; --i) {
               TaggedCell cell = cellForBorder.getCell(i);
               if (cell != null && cell.hasRightBorder()) {
                  boolean bordered = true;

                  for (int ll = dataFirstRow; ll <= standardRow; ++ll) {
                     TaggedCell other = matrix.getCell(ll, i);
                     if (other != null && !other.hasRightBorder()) {
                        bordered = false;
                        break;
                     }
                  }

                  if (bordered) {
                     ww = i;
                     break;
                  }
               }
            }

            int du = dataFirstRow;
            int lldu = standardRow;
            // The row extent grows only when a left border column exists, upward and downward
            // while that column's cell has all borders. Example: data rows 5 to 7, with column 1
            // fully bordered in rows 3, 4 and 8 but not in rows 2 or 9, give rows 3 to 8.
            if (leftCol != -1) {
               for (int i = dataFirstRow - 1; i > -1; --i) {
                  CellRow row = matrix.getRow(i);
                  if (row == null) {
                     break;
                  }

                  TaggedCell aa = row.getCell(leftCol);
                  if (aa == null || !aa.hasAllBorder()) {
                     break;
                  }

                  du = i;
               }

               for (int i = standardRow + 1, length = matrix.rows.length; i < length; ++i) {
                  CellRow row = matrix.getRow(i);
                  if (row == null) {
                     break;
                  }

                  TaggedCell rn = row.getCell(leftCol);
                  if (rn == null || !rn.hasAllBorder()) {
                     break;
                  }

                  lldu = i;
               }
            }

            // Clamped so that the region always covers the data rows.
            if (du > dataFirstRow) {
               logger.error(
                     (new StringBuilder("表格边框首行 > 数据首行")).append(du).append(" vs ").append(dataFirstRow).append("  @").append(sheet.sheetName)
                           .toString());
               du = dataFirstRow;
            }

            if (lldu < standardRow) {
               logger.error(
                     (new StringBuilder("表格边框尾行 < 数据尾行")).append(lldu).append(" vs ").append(standardRow).append("  @").append(sheet.sheetName)
                           .toString());
               lldu = standardRow;
            }

            ext.setRowStart(du);
            ext.setRowEnd(lldu);
            // leftCol stays -1 when no column qualifies, and it is stored as is.
            ext.setColStart(leftCol);
            ext.setColEnd(ww);
            // Debug output goes to standard output rather than the logger, and only when debug
            // logging is enabled.
            if (SheetTagger.logger.isDebugEnabled()) {
               System.out.println((new StringBuilder(String.valueOf(ext.toString()))).append(" @").append(matrix.name).toString());
            }

         }
      } catch (Throwable e) {
         logger.error("find data table region", e);
      }
   }

   private void markOptional(ExcelRegion group) {
      // Runs only when the stored tagging is set and isClientApiCall2 holds, and then only when
      // the sheet has no mapping or its mapping has optional items.
      if (this.tagging != null && this.tagging.isClientApiCall2()) {
         SheetMapping mappingInfo = this.sheet.getSheetMapping();
         if (mappingInfo == null || mappingInfo.hasOptional()) {
            boolean optional = false;
            // One flag per sheet column, set when any mapping in that column within the group's
            // rows carries the optional column action.
            boolean[] hidden = new boolean[this.sheet.columnCount];
            int first = group.getFirstRow();
            int last = group.getLastRow();

            for (int row = first; row <= last; ++row) {
               MapInfoSlots rowInfo = this.sheet.getRow(row);
               if (rowInfo != null) {
                  boolean dimOptional = false;

                  for (MappedCell cell : rowInfo.cells) {
                     if (cell != null && cell.getMapInfo() != null) {
                        int col = cell.column;
                        Object obj = cell.getMapInfo();
                        // A cell's mapping may be a single MapInfo or a list of them; both are
                        // checked the same way, and list items of other types are ignored.
                        if (obj instanceof MapInfo) {
                           MapInfo item = (MapInfo) obj;
                           dimOptional = dimOptional || item.hasKeyAction(KeyActionType.OptionalRow);
                           optional = optional || item.hasKeyAction(KeyActionType.OptionalTable);
                           hidden[col] = hidden[col] || item.hasKeyAction(KeyActionType.OptionalCol);
                        } else if (obj instanceof List) {
                           List list = (List) obj;
                           Iterator iterator = list.iterator();

                           while (iterator.hasNext()) {
                              Object item = iterator.next();
                              if (item instanceof MapInfo) {
                                 MapInfo value = (MapInfo) item;
                                 dimOptional = dimOptional || value.hasKeyAction(KeyActionType.OptionalRow);
                                 optional = optional || value.hasKeyAction(KeyActionType.OptionalTable);
                                 hidden[col] = hidden[col] || value.hasKeyAction(KeyActionType.OptionalCol);
                              }
                           }
                        }
                     }
                  }

                  // Each row's expand flag reflects only the optional row actions of its own
                  // cells, while the table flag and column flags accumulate over all group rows.
                  rowInfo.setRowExpand(dimOptional);
               }
            }

            group.setChecked(optional);
            group.setHidden(hidden);
         }
      }
   }

   MapInfoSlots getRow(int index) {
      // Returns null for an index outside the sheet's rows instead of throwing.
      return index > -1 && index < this.sheet.rows.length ? this.sheet.rows[index] : null;
   }

   ExcelRegion findGroup(MappedCell cell) {
      // Passing null also clears the stored tagging, so a group first created through this method
      // skips markOptional.
      ExcelRegion group = this.findOrCreateGroup(null, cell);
      if (group != null && !group.isMerged()) {
         this.tagGroup(group);
      }

      return group;
   }

   private void addHeaderCells(ExcelRegion group) {
      // Walks upward from the row above the group, passing over null rows; the first flagged row
      // ends the walk. In a row of 4 cells, labeled cells in columns 0 to 2 are added and column 3
      // is skipped, while a single-cell row keeps its only cell.
      for (int i = group.getFirstRow() - 1; i > -1; --i) {
         MapInfoSlots rowInfo = this.sheet.getRow(i);
         if (rowInfo != null) {
            if (rowInfo != null && rowInfo.hasFlag()) {
               return;
            }

            int length = rowInfo.cells.length;

            for (int col = 0; col < length; ++col) {
               MappedCell cell = rowInfo.cells[col];
               if (cell != null && !StringUtils.isEmpty(cell.label())) {
                  if (length <= 1 || col != length - 1) {
                     group.addCell(cell);
                  }
               }
            }
         }
      }

   }

   private void attachCellItems(ExcelRegion group) {
      int first = group.getFirstRow();

      // Row slots are indexed from the group's first row, so sheet row first + i feeds slot i;
      // only labeled cells with spans contribute, and they contribute their spanned grid cells.
      for (int i = 0, count = group.getRowCount(); i < count; ++i) {
         MapInfoSlots rowInfo = this.sheet.getRow(first + i);
         if (rowInfo != null) {
            for (MappedCell cell : rowInfo.cells) {
               if (cell != null && cell.hasLabel() && cell.spans != null && cell.spans.length > 0) {
                  for (TaggedCell item : cell.spans) {
                     group.getRowSlot(i).addCell(item);
                  }
               }
            }
         }
      }

   }

   /**
    * True when another group already has a block starting at this grid row; the group itself is
    * excluded so that it can keep its own choice.
    */
   private boolean isRowTagged(int row, ExcelRegion self) {
      boolean used = false;

      for (ExcelRegion g : this.groups) {
         if (g != null && g != self && g.getBlocks() != null) {
            for (DataRegion ext : g.getBlocks()) {
               if (ext.getFirstRow() == row) {
                  used = true;
                  break;
               }
            }
         }

         if (used) {
            break;
         }
      }

      return used;
   }

   /**
    * Picks a start row by ordinal position when the first row slot has uniform cells. The ordinal
    * is the number of earlier sheet rows with the same names as the group's first row. The method
    * takes the grid row whose match of the slot's first cells has that ordinal, counting from 0.
    * Example: two such earlier rows give ordinal 2, so the third matching grid row is used. With
    * fewer matches it falls back to the sorted candidate rows at the same position.
    */
   private boolean tryAssignByColumn(ExcelRegion group, List<Integer> choosedRows) {
      CellMappingGroup rowSlot = group.getRowSlot(0);
      if (rowSlot.hasUniformCells()) {
         // Sorting reorders the caller's list in place.
         Collections.sort(choosedRows);
         int templateRowIndex = 0;
         MapInfoSlots testRow = this.sheet.rows[group.getFirstRow()];
         int firstRow = group.getFirstRow();

         for (int i = 0; i < firstRow; ++i) {
            MapInfoSlots sibling = this.sheet.rows[i];
            if (sibling != null && sibling.sameNamesAs(testRow)) {
               ++templateRowIndex;
            }
         }

         int tagIndex = -1;
         TaggedCell[] cells = rowSlot.firstCells();
         if (cells != null) {
            for (int i = 0, length = grid.rows.length; i < length; ++i) {
               CellRow row = grid.rows[i];
               if (row != null && row.matchesCells(cells)) {
                  ++tagIndex;
                  if (tagIndex == templateRowIndex) {
                     DataRegion ext = new DataRegion(group, grid);
                     ext.setFirstRow(i);
                     group.addBlock(ext);
                     this.applyColumn(group, i);
                     this.onTagAssigned(group, ext);
                     return true;
                  }
               }
            }
         }

         if (templateRowIndex < choosedRows.size()) {
            int i = choosedRows.get(templateRowIndex);
            DataRegion ext = new DataRegion(group, grid);
            ext.setFirstRow(i);
            group.addBlock(ext);
            this.applyColumn(group, i);
            this.onTagAssigned(group, ext);
            return true;
         } else {
            // When no row exists for this ordinal, a placeholder block with first row -1 is added
            // and the candidate list is emptied before returning false.
            DataRegion block = new DataRegion(group, grid);
            block.setFirstRow(-1);
            group.addBlock(block);
            choosedRows.clear();
            return false;
         }
      } else {
         return false;
      }
   }

   // Hook called after a block has been assigned; currently does nothing.
   private void onTagAssigned(ExcelRegion group, DataRegion ext) {
   }

   /**
    * Looks at up to maxDistance grid rows directly above rowIndex and succeeds when a non-empty
    * cell text is one of the group's labels. Example: maxDistance 2 with rowIndex 10 checks rows 9
    * and 8, while rowIndex 1 checks only row 0.
    */
   private boolean hasMatchingKey(ExcelRegion group, int rowIndex) {
      int maxDistance = group.getMaxDistance();
      Set<String> keys = group.getLabels();

      for (int j = 1; j <= maxDistance; ++j) {
         if (rowIndex >= j) {
            CellRow row = grid.rows[rowIndex - j];
            if (row != null) {
               for (TaggedCell cell : row.cells) {
                  if (cell != null && !StringUtils.isEmpty(cell.text)) {
                     if (keys.contains(cell.text)) {
                        return true;
                     }
                  }
               }
            }
         }
      }

      return false;
   }

   /**
    * Callers pass the chosen start grid row, and every row slot of the group removes its keys
    * below that value.
    */
   private void applyColumn(ExcelRegion group, int column) {
      for (int i = 0, count = group.getRowCount(); i < count; ++i) {
         group.getRowSlot(i).removeKeysBelow(column);
      }

   }

   private void adjustTagEnd(ExcelRegion group, DataRegion ext) {
      // A single end key below the start row fixes the last row directly; otherwise the end is
      // found by scanning.
      List<Integer> endRows = group.getLastRowSlot().keys();
      if (endRows.size() == 1) {
         int standardRow = endRows.get(0);
         if (standardRow > ext.getFirstRow()) {
            ext.setLastRow(standardRow);
            return;
         }
      }

      boolean hasContent = group.hasContent(this.sheet);
      int lastRow = -1;
      int start = ext.getFirstRow();

      // Stops just before the first null row, before the first row for which isResolved(false)
      // holds, or, when the group has content, before the first row lacking borders on both sides.
      // If nothing stops the scan, the block runs to the last grid row.
      for (int i = start, length = grid.rows.length; i < length; ++i) {
         CellRow row = grid.rows[i];
         if (row == null) {
            lastRow = i - 1;
            break;
         }

         if (hasContent && !row.hasBothBorders()) {
            lastRow = i - 1;
            break;
         }

         if (row.isResolved(false)) {
            lastRow = i - 1;
            break;
         }
      }

      if (lastRow == -1) {
         lastRow = grid.rows.length - 1;
      }

      // End keys past the scanned end are removed from the list returned by keys(); the scanned
      // end is used in every case.
      if (endRows.size() > 1) {
         for (int i = endRows.size() - 1; i > -1; --i) {
            int tmp = endRows.get(i);
            if (tmp > lastRow) {
               endRows.remove(i);
            }
         }

         if (endRows.size() == 1) {
            ext.setLastRow(lastRow);
            return;
         }
      }

      ext.setLastRow(lastRow);
   }

   /**
    * Chooses the grid row where the group's first block starts, trying strategies in order until
    * one adds a block. The order is: a single candidate not claimed by another group, candidates
    * narrowed by nearby header labels or by ordinal position, candidates cut off at the filled
    * indexes, the lowest unclaimed candidate, and finally a placeholder block when a similar group
    * owns a candidate.
    */
   private void chooseTagRow(ExcelRegion group) {
      CellMappingGroup rowSlot = group.getRowSlot(0);
      List<Integer> usableRows = rowSlot.keys();
      // Sorting lets each key be compared with the one before it; any key without a grid row
      // bordered on both sides, or a gap such as 4 then 6, keeps every candidate.
      if (usableRows.size() > 1) {
         Collections.sort(usableRows);
         boolean contiguous = true;

         for (int i = 0; i < usableRows.size(); ++i) {
            CellRow row = grid.getRow(usableRows.get(i));
            if (row == null || !row.hasBothBorders()) {
               contiguous = false;
               break;
            }

            if (i != 0) {
               int template = usableRows.get(i - 1);
               if (template + 1 != usableRows.get(i)) {
                  contiguous = false;
                  break;
               }
            }
         }

         // consecutive bordered rows: keep only the first one as candidate
         if (contiguous) {
            int template = usableRows.get(0);
            usableRows = new ArrayList<>(1);
            usableRows.add(template);
         }
      }

      // With no candidates, the second row slot's keys are tried, and that slot replaces the first
      // only when it offers exactly one key.
      if (usableRows.size() == 0) {
         CellMappingGroup nextSlot = group.getRowSlot(1);
         usableRows = nextSlot.keys();
         if (usableRows.size() == 1) {
            rowSlot = nextSlot;
         }
      }

      DataRegion block;
      int row;
      if (usableRows.size() == 1) {
         row = usableRows.get(0);
         if (!this.isRowTagged(row, group)) {
            block = new DataRegion(group, grid);
            block.setFirstRow(row);
            group.addBlock(block);
            this.applyColumn(group, row);
            return;
         }
      }

      // With header cells, only candidates that have a group label within maxDistance rows above
      // are kept. If none survive, the full key list goes to ordinal assignment. A single survivor
      // is used even when another group has already claimed it.
      if (usableRows.size() > 1 && group.getCells().size() > 0) {
         for (int i = usableRows.size() - 1; i > -1; --i) {
            if (!this.hasMatchingKey(group, usableRows.get(i))) {
               usableRows.remove(i);
            }
         }

         if (usableRows.size() == 0) {
            usableRows = rowSlot.keys();
            if (this.tryAssignByColumn(group, usableRows)) {
               return;
            }
         }

         if (usableRows.size() == 1) {
            row = usableRows.get(0);
            block = new DataRegion(group, grid);
            block.setFirstRow(row);
            group.addBlock(block);
            this.applyColumn(group, row);
            return;
         }
      }

      // For each filled index in turn, candidates past that index are dropped, and the method
      // returns as soon as exactly one unclaimed row remains.
      for (int filled : group.getFilledIndexes()) {
         for (int i = usableRows.size() - 1; i > -1; --i) {
            if (usableRows.get(i) > filled) {
               usableRows.remove(i);
            }
         }

         if (usableRows.size() == 1 && !this.isRowTagged(usableRows.get(0), group)) {
            row = usableRows.get(0);
            block = new DataRegion(group, grid);
            block.setFirstRow(row);
            group.addBlock(block);
            this.applyColumn(group, row);
            return;
         }
      }

      // Without header cells, the lowest unclaimed candidate is used.
      if (group.getBlocks() == null && group.getCells().isEmpty()) {
         Collections.sort(usableRows);

         for (int candidate : usableRows) {
            if (this.isRowTagged(candidate, group)) {
               continue;
            }

            block = new DataRegion(group, grid);
            block.setFirstRow(candidate);
            group.addBlock(block);
            this.applyColumn(group, candidate);
            return;
         }
      }

      // With header cells and no block yet, another group whose block starts at a candidate row
      // becomes the owner; if this group is similar to it, a placeholder block with first row -1
      // is added.
      if (group.getBlocks() == null && !group.getCells().isEmpty()) {
         Collections.sort(usableRows);
         ExcelRegion owner = null;

         for (int first : usableRows) {
            Iterator<ExcelRegion> iterator = this.groups.iterator();

            do {
               if (!iterator.hasNext()) {
                  break;
               }

               ExcelRegion g = iterator.next();
               if (g != null && g != group && g.getBlocks() != null) {
                  for (DataRegion ext : g.getBlocks()) {
                     if (ext.getFirstRow() == first) {
                        owner = g;
                        break;
                     }
                  }
               }
            } while (owner == null);
         }

         if (owner != null && group.isSimilarTo(owner)) {
            block = new DataRegion(group, grid);
            block.setFirstRow(-1);
            group.addBlock(block);
         }
      }
   }

   /**
    * Returns the existing group whose data rows contain the cell's row. Otherwise the data rows
    * are the unbroken run of flagged sheet rows around the cell: with rows 3 to 6 flagged and the
    * cell in row 4, the group spans rows 3 to 6.
    */
   ExcelRegion findOrCreateGroup(SmartTagging tagging, MappedCell cell) {
      this.tagging = tagging;
      int startRow = cell.row;

      for (int i = 0, ll = this.groups.size(); i < ll; ++i) {
         ExcelRegion existing = this.groups.get(i);
         if (startRow >= existing.getFirstRow() && startRow <= existing.getLastRow()) {
            return existing;
         }
      }

      int firstRow = startRow;

      for (int i = startRow - 1; i > -1; --i) {
         MapInfoSlots info = this.sheet.rows[i];
         if (info == null || !info.hasFlag()) {
            break;
         }

         firstRow = i;
      }

      int lastRow = startRow;

      for (int i = startRow + 1; i < this.sheet.rows.length; ++i) {
         MapInfoSlots info = this.sheet.rows[i];
         if (info == null || !info.hasFlag()) {
            break;
         }

         lastRow = i;
      }

      // The left and right border columns are found as in findRegion, but from the mapped cells of
      // the sheet rows instead of the grid.
      int leftCol = -1;
      MapInfoSlots row = this.sheet.getRow(startRow);

      for (int col = 0; col < row.cells.length; ++col) {
         MappedCell candidate = row.cells[col];
         if (candidate != null && candidate.hasLeftBorder()) {
            boolean bordered = true;

            for (int i = firstRow; i <= lastRow; ++i) {
               MappedCell other = this.sheet.getCell(i, col);
               if (other != null && !other.hasLeftBorder()) {
                  bordered = false;
                  break;
               }
            }

            if (bordered) {
               leftCol = col;
               break;
            }
         }
      }

      int rightCol = this.sheet.columnCount - 1;

      for (int col = rightCol; col > -1; --col) {
         MappedCell candidate = row.getCell(col);
         if (candidate != null && candidate.hasRightBorder()) {
            boolean bordered = true;

            for (int i = firstRow; i <= lastRow; ++i) {
               MappedCell other = this.sheet.getCell(i, col);
               if (other != null && !other.hasRightBorder()) {
                  bordered = false;
                  break;
               }
            }

            if (bordered) {
               rightCol = col;
               break;
            }
         }
      }

      // The border row extent follows the fully bordered cells of the left border column. Without
      // a left border column it starts as the cell's row alone, and the clamps below then widen it
      // to the data rows.
      int rowStart = startRow;
      int rowEnd = startRow;
      if (leftCol != -1) {
         for (int i = startRow - 1; i > -1; --i) {
            MapInfoSlots info = this.sheet.rows[i];
            if (info == null) {
               break;
            }

            MappedCell edge = info.getCell(leftCol);
            if (edge == null || !edge.hasAllBorder()) {
               break;
            }

            rowStart = i;
         }

         for (int i = startRow + 1; i < this.sheet.rows.length; ++i) {
            MapInfoSlots info = this.sheet.rows[i];
            if (info == null) {
               break;
            }

            MappedCell edge = info.getCell(leftCol);
            if (edge == null || !edge.hasAllBorder()) {
               break;
            }

            rowEnd = i;
         }
      }

      if (rowStart > firstRow) {
         logger.error("表格边框首行 > 数据首行" + rowStart + " vs " + firstRow + "  @" + this.sheet.sheetName);
         rowStart = firstRow;
      }

      if (rowEnd < lastRow) {
         logger.error("表格边框尾行 < 数据尾行" + rowEnd + " vs " + lastRow + "  @" + this.sheet.sheetName);
         rowEnd = lastRow;
      }

      ExcelRegion group = new ExcelRegion(this, this.sheet);
      group.setLastRow(lastRow);
      group.setFirstRow(firstRow);
      group.setRowStart(rowStart);
      group.setRowEnd(rowEnd);
      group.setColStart(leftCol);
      group.setColEnd(rightCol);
      // markOptional and addHeaderCells read the first and last rows set just above.
      this.markOptional(group);
      this.addHeaderCells(group);
      if (SheetTagger.logger.isDebugEnabled()) {
         System.out.println((new StringBuilder(String.valueOf(group.toString()))).append(" @").append(this.sheet.sheetName).toString());
      }

      // Once added, the group captures later cells whose row falls in its data rows through the
      // lookup at the top.
      this.groups.add(group);
      return group;
   }

   SheetMatrix getContext() {
      return this.sheet;
   }

   List<ExcelRegion> getGroups() {
      return this.groups;
   }
}
