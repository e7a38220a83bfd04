package net.obsavex.xbrl.excel.tagging;

/**
 * A start index with a separately set end.
 */
class IndexRange {
   final int index;
   int end;

   IndexRange(int id) {
      this.index = id;
   }
}
