/*
 * Collects distinct index values and distinct mapping rows for one candidate row group, keeping
 * both lists free of repeats and in insertion order.
 */
package net.obsavex.xbrl.excel.tagging;

import java.util.ArrayList;
import java.util.List;

class RowSet {
   final List<Integer> indices = new ArrayList<>();
   private List<MapInfoSlots> rows = new ArrayList<>();

   /**
    * The constructor always adds one row, so index 0 exists.
    */
   MapInfoSlots getFirstRow() {
      return this.rows.get(0);
   }

   List<MapInfoSlots> getRows() {
      return this.rows;
   }

   int rowCount() {
      return this.rows != null ? this.rows.size() : 1;
   }

   /**
    * Copies only the index values of the ranges and drops repeats: ranges 2, 2 and 4 give [2, 4].
    */
   public RowSet(IndexRange[] indices, MapInfoSlots row) {
      IndexRange[] ranges = indices;
      int length = indices.length;

      for (int i = 0; i < length; ++i) {
         IndexRange index = ranges[i];
         if (!this.indices.contains(index.index)) {
            this.indices.add(index.index);
         }
      }

      this.rows.add(row);
   }

   public void addRow(MapInfoSlots row) {
      if (!this.rows.contains(row)) {
         this.rows.add(row);
      }

   }

   public void addIndex(int index) {
      if (!this.indices.contains(index)) {
         this.indices.add(index);
      }

   }

   public void addIndices(IndexRange[] indices) {
      IndexRange[] ranges = indices;
      int length = indices.length;

      for (int i = 0; i < length; ++i) {
         IndexRange index = ranges[i];
         if (!this.indices.contains(index.index)) {
            this.indices.add(index.index);
         }
      }

   }

   /**
    * Sums the rows' hash codes, so two sets holding the same rows in any order hash alike; the
    * indices do not count.
    */
   @Override
   public int hashCode() {
      int code = 0;

      for (MapInfoSlots row : this.rows) {
         code += row.hashCode();
      }

      return code;
   }
}
