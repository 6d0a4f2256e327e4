/*
 * Orders FileEntry objects using a sort-order string: "name" compares sortKey in natural order and
 * "time" compares modified, either ascending or descending. Any other string falls back to name
 * ascending.
 */
package app.activity;

import java.util.Comparator;
import app.storage2.NaturalOrderUtils;

public class SortComparator implements Comparator {
    private final int sortKey;
    private final int descending;
    
    public SortComparator(String sortOrder) {
      if ("name:asc".equals(sortOrder)) {
          this.sortKey = 0;
          this.descending = 0;
      } else if ("name:desc".equals(sortOrder)) {
          this.sortKey = 0;
          this.descending = 1;
      } else if ("time:asc".equals(sortOrder)) {
          this.sortKey = 1;
          this.descending = 0;
      } else if ("time:desc".equals(sortOrder)) {
          this.sortKey = 1;
          this.descending = 1;
      } else {
          this.sortKey = 0;
          this.descending = 0;
      }
    }

    
    public int compareItems(FileEntry e1, FileEntry e2) {
      long order;
      if (this.sortKey == 1) {
         order = e1.modified - e2.modified;
         if (this.descending == 1) {
            order = -order;
         }
      } else {
         order = (long)NaturalOrderUtils.compareNatural(e1.sortKey, e2.sortKey);
         if (this.descending == 1) {
            order = -order;
         }
      }

      // The difference is reduced to -1, 0 or 1.
      if (order > 0L) {
         return 1;
      } else if (order < 0L) {
         return -1;
      } else {
         // Time ties are broken by natural name order, ascending even in descending mode, e.g.
         // equal times put "a2" before "a10".
         return this.sortKey == 0 ? 0 : NaturalOrderUtils.compareNatural(e1.sortKey, e2.sortKey);
      }
   }

    public int compare(Object a, Object b) {
        FileEntry e1 = (FileEntry)a;
        FileEntry e2 = (FileEntry)b;
        return this.compareItems(e1, e2);
   }
}
