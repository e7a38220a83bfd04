/*
 * Holds a fixed index with a mutable end and score.
 */
package net.obsavex.xbrl.excel.tagging;

class IndexRange {
   final int index;
   int end;
   int score; // 候选行组的匹配得分。

   IndexRange(int id) {
      this.index = id;
   }
}
