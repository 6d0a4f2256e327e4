/*
 * Looks up files by display name inside a Storage Access Framework tree URI, either with a one-off
 * query or through a name cache. load queries the tree's children once and replaces the cache with
 * a map from lower-cased display name to document URI. getCachedUri reads that map and addToCache
 * adds single entries to it. Below API level 29 the lookups return null or do nothing, and load
 * clears the cache.
 */
package app.activity;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import java.util.HashMap;
import java.util.Locale;

import androidx.documentfile.provider.DocumentFile;
import lib.exception.LException;
import lib.widget.ErrorReports;
import logging.Logger;

class StorageFileChecker {
   public static boolean SUPPORTED = Build.VERSION.SDK_INT >= 29;
   /**
    * Null until load succeeds and again after clearCache. While it is null, getCachedUri returns
    * null and addToCache does nothing.
    */
   public HashMap cache;

   public StorageFileChecker() {
   }

   public static Uri getExistingUriInPath(Context context, String path, String name) throws LException {
      Logger.debug("StorageFileChecker", "getExistingUriInPath: path=" + path + ",name=" + name);
      if (!SUPPORTED) {
         Logger.debug("StorageFileChecker", "getExistingUriInPath: SUPPORTED == false");
         return null;
      }
      Uri treeUri;
      Uri childrenUri;
      // Parse or tree-id failures, such as a path that is not a tree URI, are wrapped into
      // LException before any query runs.
      try {
         treeUri = Uri.parse(path);
         childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
      } catch (Exception e) {
         throw LException.wrap(e);
      }

      // Names are compared lower-cased in the US locale, so matching ignores case and does not
      // depend on the device locale. The first matching child wins; for example, searching for
      // "Photo.JPG" finds a child named "photo.jpg".
      String lowerName = name.toLowerCase(Locale.US);
      Cursor cursor = null;
      try {
         cursor = context.getContentResolver().query(childrenUri, new String[]{"document_id", "_display_name"}, null, null, null);
         while (cursor.moveToNext()) {
            String documentId = cursor.getString(0);
            if (lowerName.equals(cursor.getString(1).toLowerCase(Locale.US))) {
               Uri result = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
               Logger.debug("StorageFileChecker", "getExistingUriInPath: result=" + result);
               return result;
            }
         }
      } catch (Throwable e) {
         Logger.error(e);
         throw LException.wrap(e);
      } finally {
         if (cursor != null) {
            try {
               cursor.close();
            } catch (Exception e) {
               Logger.error(e);
            }
         }
      }

      Logger.debug("StorageFileChecker", "getExistingUriInPath: result=null");
      return null;
   }

   public static void showFindError(Context context, int titleId, LException error) {
      // Overwrites any code already set on the error before showing it.
      error.setCode("saf-find-file-q-error");
      ErrorReports.showError(context, titleId, error, true);
   }

   /**
    * Keys by lower-cased name so getCachedUri finds the entry. A failure while reading the name is
    * logged and the entry is skipped.
    */
   public void addToCache(Context context, Uri uri) {
      if (SUPPORTED && this.cache != null) {
         try {
            DocumentFile entry = DocumentFile.fromSingleUri(context, uri);
            this.cache.put(entry.getName().toLowerCase(Locale.US), uri);
         } catch (Throwable e) {
            Logger.error(e);
         }
      }
   }

   public Uri getCachedUri(String name) {
      if (SUPPORTED && this.cache != null) {
         return (Uri) this.cache.get(name.toLowerCase(Locale.US));
      } else {
         return null;
      }
   }

   public void load(Context context, String path) throws LException {
      Logger.debug("StorageFileChecker", "load: path=" + path);
      if (!SUPPORTED) {
         clearCache();
         Logger.debug("StorageFileChecker", "load: SUPPORTED == false");
         return;
      }
      Uri treeUri;
      Uri childrenUri;
      try {
         treeUri = Uri.parse(path);
         childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
      } catch (Exception e) {
         throw LException.wrap(e);
      }

      // The new map is assigned to cache only at the end, so a failed query keeps the previous
      // cache. Names that differ only in case collapse to one key, and the last row read wins.
      HashMap map = new HashMap<>();
      Cursor cursor = null;
      try {
         cursor = context.getContentResolver().query(childrenUri, new String[]{"document_id", "_display_name"}, null, null, null);
         while (cursor.moveToNext()) {
            String documentId = cursor.getString(0);
            map.put(cursor.getString(1).toLowerCase(Locale.US),
                  DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId));
         }
      } catch (Throwable e) {
         Logger.error(e);
         throw LException.wrap(e);
      } finally {
         if (cursor != null) {
            try {
               cursor.close();
            } catch (Exception e) {
               Logger.error(e);
            }
         }
      }

      this.cache = map;
      Logger.debug("StorageFileChecker", "load: result=" + map.size());
   }

   public void clearCache() {
      this.cache = null;
   }
}
