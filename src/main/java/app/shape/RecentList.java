/*
 * Holds an ordered list of at most ten FittedText entries and converts it to and from a
 * comma-separated string of each entry's text. parse reads the form that toSettingsString writes,
 * and add, addParsed and parse refuse new entries once ten are stored.
 */
package app.shape;

import java.util.ArrayList;
import java.util.Iterator;

public class RecentList {
   private final ArrayList<FittedText> items = new ArrayList();

   /**
    * Returns false and drops item when ten entries are already held.
    */
   public boolean add(FittedText item) {
      if(this.items.size() < 10) {
         this.items.add(item);
         return true;
      } else {
         return false;
      }
   }

   public boolean addParsed(String s) {
      if(this.items.size() < 10) {
         this.items.add(EmojiTextUtils.createEmojiSegment(s));
         return true;
      } else {
         return false;
      }
   }

   /**
    * Replaces the contents with the entries of source, sharing the same FittedText objects; a null
    * source leaves the list empty. The ten-entry limit is not checked here.
    */
   public void copyFrom(RecentList source) {
      this.items.clear();
      if(source != null) {
         this.items.addAll(source.items);
      }

   }

   /**
    * Returns the backing list itself, so changes made through it alter this list.
    */
   public ArrayList<FittedText> getItems() {
      return this.items;
   }

   public int size() {
      return this.items.size();
   }

   public boolean removeLast() {
      if(this.items.size() > 0) {
         ArrayList list = this.items;
         list.remove(list.size() - 1);
         return true;
      } else {
         return false;
      }
   }

   public void clear() {
      this.items.clear();
   }

   /**
    * Empty tokens are skipped, so ",a,,b" yields two entries; tokens after the tenth stored entry
    * are ignored.
    */
   public void parse(String s) {
      this.items.clear();
      if(s != null) {
         String[] split = s.split(",");

         for(int i = 0; i < split.length; ++i) {
            String item = split[i];
            if(!item.isEmpty() && this.items.size() < 10) {
               this.items.add(EmojiTextUtils.createEmojiSegment(item));
            }
         }

      }
   }

   /**
    * Joins each entry's text with commas, e.g. a and b give "a,b"; an empty list gives an empty
    * string.
    */
   public String toSettingsString() {
      StringBuilder sb = new StringBuilder();
      Iterator iterator = this.items.iterator();

      while(iterator.hasNext()) {
         FittedText item = (FittedText)iterator.next();
         if(sb.length() > 0) {
            sb.append(',');
         }

         sb.append(item.text);
      }

      return sb.toString();
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      Iterator iterator = this.items.iterator();

      while(iterator.hasNext()) {
         sb.append(((FittedText)iterator.next()).text);
      }

      return sb.toString();
   }
}
