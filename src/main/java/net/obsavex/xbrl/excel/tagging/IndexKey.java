/*
 * Groups one or more rows of mapping slots under a set of index values, so rows keyed by the same
 * indices can share one entry in a hash-based collection. Equality and hashing look only at the
 * index values of the ranges and ignore their order, end and score.
 */
package net.obsavex.xbrl.excel.tagging;

import java.util.ArrayList;
import java.util.List;

class IndexKey {
   final IndexRange[] indices;
   final MapInfoSlots row;
   private List<MapInfoSlots> rows;

   /**
    * Creates the list on the first call and seeds it with the constructor's row, so that row
    * always comes first.
    */
   List<MapInfoSlots> getRows() {
      if (this.rows == null) {
         this.rows = new ArrayList<>();
         this.rows.add(this.row);
      }

      return this.rows;
   }

   /**
    * Reports 1 without creating the list, because only the constructor's row exists until getRows
    * or addRow runs.
    */
   int rowCount() {
      return this.rows != null ? this.rows.size() : 1;
   }

   public IndexKey(IndexRange[] indices, MapInfoSlots row) {
      this.indices = indices;
      this.row = row;
   }

   public void addRow(MapInfoSlots row) {
      if (this.rows == null) {
         this.rows = new ArrayList<>();
         this.rows.add(this.row);
      }

      // Duplicates are detected by equals, so adding the same row twice keeps one entry.
      if (!this.rows.contains(row)) {
         this.rows.add(row);
      }

   }

   @Override
   public int hashCode() {
      // Sums the indices, so the result does not depend on their order: ranges with indices 3 and
      // 5 hash to 8 either way.
      int code = 0;
      IndexRange[] ranges = this.indices;
      int length = ranges.length;

      for (int i = 0; i < length; ++i) {
         IndexRange src = ranges[i];
         code += src.index;
      }

      return code;
   }

   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof IndexKey)) {
         return false;
      } else {
         IndexKey other = (IndexKey) obj;
         if (other.indices.length != this.indices.length) {
            return false;
         } else {
            IndexRange[] otherRanges = other.indices;
            int otherLength = otherRanges.length;

            for (int i = 0; i < otherLength; ++i) {
               IndexRange x = otherRanges[i];
               boolean ok = false;
               IndexRange[] ownRanges = this.indices;
               int ownLength = ownRanges.length;

               for (int j = 0; j < ownLength; ++j) {
                  IndexRange y = ownRanges[j];
                  if (x.index == y.index) {
                     ok = true;
                     break;
                  }
               }

               if (!ok) {
                  return false;
               }
            }

            return true;
         }
      }
   }
}
