/*
 * Stores app settings, per-category history lists and named presets in one SQLite database,
 * reached through a lazily created process-wide instance. Reads, writes, schema creation and
 * upgrade run under the static lock, and getString and putString also hold it while using the
 * 100-entry LRU cache in front of CONFIG. Config values are kept as strings, and the numeric and
 * boolean accessors convert on top of getString and putString. History and preset rows map to the
 * nested HistoryEntry and PresetEntry types, and PresetEntry turns its key/value params into the
 * escaped DATA text of a PRESET row. Failures are logged or kept in the base class's last-error
 * field, and are mostly reported as defaults, empty lists or false.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.LruCache;

import app.application.LApplication;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import logging.Logger;

public class SettingsDatabase extends DbHelperBase
{
  /**
   * It is public so callers can hold it around several calls. Java monitors are reentrant, so
   * calling these methods while already holding it does not block.
   */
  public static final Object lock = new Object();

  private static SettingsDatabase instance = null;

  /**
   * Marker cached for names that have no stored value. getString and putString compare it by
   * reference (==), so any string read from the table is never mistaken for it.
   */
  private static final String emptyValue = String.valueOf(new char[0]);
  /**
   * Holds up to 100 CONFIG names, each entry counting as one, mapped to their value or to
   * emptyValue.
   */
  private static final LruCache cache = new LruCache(100)
  {
    protected void onEntryEvicted(boolean evicted, String key, String oldValue, String newValue)
    {
    }

    // LruCache calls this whenever an entry leaves the cache, by eviction or replacement. It
    // forwards the call with typed arguments to the hook above.
    @Override
    protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue)
    {
      onEntryEvicted(evicted, (String)key, (String)oldValue, (String)newValue);
    }
  };

  /**
   * Sets the database file name and schema version 2. Raising the version makes SQLiteOpenHelper
   * call onUpgrade on the next open.
   */
  protected SettingsDatabase(Context context)
  {
    super(context, "database.db", null, 2);
  }

  /**
   * Creates the instance from the application context on the first call and returns the same one
   * afterwards. The lock keeps two threads from building two helpers.
   */
  public static SettingsDatabase getInstance()
  {
    synchronized (lock)
    {
      if (instance == null)
        instance = new SettingsDatabase(LApplication.getContext());
      return instance;
    }
  }

  @Override
  public void onCreate(SQLiteDatabase db)
  {
    // Logs through the base class, then builds all three tables at the current schema. That schema
    // already has the UID column, so a fresh database needs no upgrade step.
    super.onCreate(db);
    synchronized (lock)
    {
      createTables(db);
    }
  }

  /**
   * Adds the UID column and fills it for existing rows with the row id, a dash and the current
   * Unix time in seconds, so row 7 gets "7-" followed by that count. A SQL error is logged and not
   * rethrown.
   */
  private void upgradeToVersion2(SQLiteDatabase db)
  {
    Logger.debug(this, "upgradeTable2");
    try
    {
      String sql = "ALTER TABLE PRESET ADD COLUMN UID VARCHAR NOT NULL DEFAULT ''";
      db.execSQL(sql);
      sql = "UPDATE PRESET SET UID = _ID || '-' || STRFTIME('%s')";
      db.execSQL(sql);
    }
    catch (SQLException sqlEx)
    {
      Logger.error(sqlEx);
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    super.onUpgrade(db, oldVersion, newVersion);
    synchronized (lock)
    {
      // Only version 1 databases need work here. Each step is guarded by the old version, so a
      // database skips steps it already has.
      if (oldVersion < 2)
      {
        upgradeToVersion2(db);
      }
    }
  }

  /**
   * Drops every cached config value so the next reads go to the table. Passing false evicts
   * without taking the lock.
   */
  public static void clearCache(boolean lockToClear)
  {
    if (lockToClear)
      synchronized (lock)
      {
        cache.evictAll();
      }
    else
      cache.evictAll();
  }

  private void createTables(SQLiteDatabase db)
  {
    // One try covers all three statements, so a failure on one table is logged and the tables
    // after it are not created.
    try
    {
      String sql = "";
      sql = "CREATE TABLE CONFIG (";
      sql += "NAME     VARCHAR NOT NULL,";
      sql += "VALUE    VARCHAR,";
      sql += "PRIMARY KEY(NAME) )";
      db.execSQL(sql);

      sql = "CREATE TABLE HISTORY (";
      sql += "_ID      INTEGER NOT NULL,";
      sql += "CATEGORY VARCHAR NOT NULL,";
      sql += "DATA     VARCHAR NOT NULL,";
      sql += "TIME     INTEGER NOT NULL,";
      sql += "PRIMARY KEY(_ID) )";
      db.execSQL(sql);

      sql = "CREATE TABLE PRESET (";
      sql += "_ID      INTEGER NOT NULL,";
      sql += "CATEGORY VARCHAR NOT NULL,";
      sql += "NAME     VARCHAR NOT NULL,";
      sql += "DATA     VARCHAR NOT NULL,";
      sql += "TIME     INTEGER NOT NULL,";
      sql += "UID      VARCHAR NOT NULL,";
      sql += "PRIMARY KEY(_ID) )";
      db.execSQL(sql);
    } catch (SQLException sqlEx)
    {
      Logger.error(sqlEx);
    }
  }

  /**
   * Returns null instead of throwing on any failure, including errors that are not SQLExceptions.
   * Every caller checks for null and falls back to a default or false.
   */
  private SQLiteDatabase getDatabase(boolean write)
  {
    try
    {
      if (write)
      {
        SQLiteDatabase res = getWritableDatabase();
        if (res == null)
          throw new SQLException("getWritableDatabase() returns null");
        return res;
      } else
      {
        SQLiteDatabase res = getReadableDatabase();
        if (res == null)
          throw new SQLException("getReadableDatabase() returns null");
        return res;
      }
    } catch (SQLException sqlEx)
    {
      Logger.error(sqlEx);
      return null;
    } catch (Throwable th)
    {
      Logger.error(th);
      return null;
    }
  }

  public int getInt(String name, int defVal)
  {
    // The default goes in as text, so a missing name parses back to defVal. A stored value that is
    // not an int, such as "abc" or "3.5", also yields defVal.
    String sVal = getString(name, "" + defVal);
    try
    {
      return Integer.parseInt(sVal);
    } catch (Exception ex)
    {
      return defVal;
    }
  }

  public long getLong(String name, long defVal)
  {
    String sVal = getString(name, "" + defVal);
    try
    {
      return Long.parseLong(sVal);
    } catch (Exception ex)
    {
      return defVal;
    }
  }

  /**
   * Serves the value from the cache when it can. On a miss it queries CONFIG and caches either the
   * value or emptyValue, and a stored NULL counts as absent. If the database cannot be opened the
   * name is cached as absent too, so later reads return defVal from the cache until the entry is
   * evicted or clearCache runs.
   */
  public String getString(String name, String defVal)
  {
    synchronized (lock)
    {
      String sRes = (String)cache.get(name);
      if (sRes == null)
      {
        SQLiteDatabase db = getDatabase(false);
        if (db == null)
        {
          cache.put(name, emptyValue);
          return defVal;
        }

        Cursor cur = null;
        try
        {
          cur = db.query("CONFIG", new String[] { "VALUE" }, "NAME = ?", new String[] { name }, null, null, null);
          while (cur.moveToNext())
          {
            sRes = cur.getString(0);
            // NAME is the primary key, so at most one row matches and only the first is read.
            break;
          }
        } catch (SQLException sqlEx)
        {
          // A query error leaves sRes null, so the name is cached as absent and defVal is
          // returned.
          setLastError(sqlEx);
        } catch (Exception ex)
        {
          setLastError(ex);
          Logger.error(ex);
        } finally
        {
          if (cur != null)
            cur.close();
        }
        if (sRes == null)
        {
          cache.put(name, emptyValue);
          sRes = defVal;
        } else
          cache.put(name, sRes);
      } else
      {
        // Only the marker object itself means absent; any other cached string is returned as it
        // is.
        if (sRes == emptyValue)
          sRes = defVal;
      }
      return sRes;
    }
  }

  public boolean getBoolean(String name, boolean defVal)
  {
    // Booleans are stored as "1" or "0". Any positive integer reads as true and zero or a negative
    // as false, while non-numeric text such as "true" gives defVal.
    String sVal = getString(name, defVal ? "1" : "0");
    try
    {
      int val = Integer.parseInt(sVal);
      return val > 0 ? true : false;
    } catch (Exception ex)
    {
      return defVal;
    }
  }

  public void putInt(String name, int value)
  {
    putString(name, "" + value);
  }

  public void putLong(String name, long value)
  {
    putString(name, "" + value);
  }

  /**
   * Skips the write when the cache already holds the same value, or holds the absent marker and
   * value is null. Otherwise it updates the cache first and then writes; a null value is cached as
   * absent and stored as NULL.
   */
  public void putString(String name, String value)
  {
    synchronized (lock)
    {
      String sExisting = (String)cache.get(name);
      if (sExisting != null)
      {
        if (sExisting == emptyValue)
        {
          if (value == null)
            return;
        } else if (sExisting.equals(value))
          return;
      }
      cache.put(name, value != null ? value : emptyValue);
      SQLiteDatabase db = getDatabase(true);
      if (db == null)
        return;
      ContentValues values = new ContentValues();
      values.put("NAME", name);
      values.put("VALUE", value);
      try
      {
        // replace inserts the row, or overwrites the one with the same NAME primary key. A failure
        // is kept only in lastError.
        if (db.replace("CONFIG", null, values) == -1)
          throw new SQLException("replace() returns -1");
      } catch (SQLException sqlEx)
      {
        setLastError(sqlEx);
      }
    }
  }

  public void putBoolean(String name, boolean value)
  {
    putString(name, value ? "1" : "0");
  }

  /**
   * Reads every CONFIG row straight from the table, without using or filling the cache. A query
   * error yields an empty map rather than a partial one.
   */
  public Map getAllConfig()
  {
    synchronized (lock)
    {
      Map map = new HashMap();
      SQLiteDatabase db = getDatabase(false);
      if (db == null)
      {
        return map;
      }
      Cursor cur = null;
      String sName = null;
      String sValue = null;
      try
      {
        cur = db.query("CONFIG", new String[] { "NAME", "VALUE" }, null, null, null, null, null);
        while (cur.moveToNext())
        {
          sName = cur.getString(0);
          sValue = cur.getString(1);
          map.put(sName, sValue);
        }
      } catch (SQLException sqlEx)
      {
        map.clear();
        setLastError(sqlEx);
      } finally
      {
        if (cur != null)
          cur.close();
      }
      return map;
    }
  }

  /**
   * Returns the category's entries newest first. addHistory treats the tail of such a list as the
   * oldest entries when it trims.
   */
  public List getHistory(String category)
  {
    synchronized (lock)
    {
      List result = new LinkedList();
      SQLiteDatabase db = getDatabase(false);
      if (db == null)
        return result;

      Cursor cur = null;
      HistoryEntry entry = null;
      try
      {
        cur = db.query("HISTORY", new String[] { "_ID", "DATA", "TIME" }, "CATEGORY = ?", new String[] { category }, null,
            null, "TIME DESC");
        while (cur.moveToNext())
        {
          entry = new HistoryEntry();
          entry.recordId = cur.getLong(0);
          entry.data = cur.getString(1);
          entry.time = cur.getLong(2);
          result.add(entry);
        }
      } catch (SQLException sqlEx)
      {
        result.clear();
        setLastError(sqlEx);
      } finally
      {
        if (cur != null)
          cur.close();
      }
      return result;
    }
  }

  /**
   * Returns 0 both for an empty category and when the database or the query fails.
   */
  public long getHistoryCount(String category)
  {
    synchronized (lock)
    {
      SQLiteDatabase db = getDatabase(false);
      if (db == null)
        return 0;
      try
      {
        return DatabaseUtils.queryNumEntries(db, "HISTORY", "CATEGORY = ?", new String[] { category });
      } catch (SQLException sqlEx)
      {
        setLastError(sqlEx);
        return 0;
      }
    }
  }

  public List getPresets(String category)
  {
    return getPresetsSorted(category, false);
  }

  /**
   * A null category lists the presets of all categories. Sorting is by NAME only: descending when
   * the flag is true, otherwise ascending.
   */
  public List getPresetsSorted(String category, boolean bySiteNameDesk)
  {
    synchronized (lock)
    {
      List result = new LinkedList();
      SQLiteDatabase db = getDatabase(false);
      if (db == null)
        return result;

      Cursor cur = null;
      PresetEntry entry = null;

      try
      {
        String sql = null;
        String[] args = null;

        if (category != null)
        {
          sql = "CATEGORY = ?";
          args = new String[] { category };
        }

        cur = db.query("PRESET", new String[] { "_ID", "CATEGORY", "NAME", "DATA", "TIME", "UID" }, sql, args, null, null,
            (bySiteNameDesk ? "NAME DESC" : "NAME ASC"));

        while (cur.moveToNext())
        {
          entry = new PresetEntry();
          entry.recordId = cur.getLong(0);
          entry.category = cur.getString(1);
          entry.name = cur.getString(2);
          // DATA holds the escaped key=value text, and parseData rebuilds the params from it.
          entry.parseData(cur.getString(3));
          entry.time = cur.getLong(4);
          entry.uid = cur.getString(5);
          result.add(entry);
        }
      } catch (SQLException sqlEx)
      {
        result.clear();
        setLastError(sqlEx);
      } finally
      {
        if (cur != null)
          cur.close();
      }
      return result;
    }
  }

  /**
   * Stores the entry under the given category with the current time; entry.category is not read.
   * On success it writes the new row id and time back into the entry.
   */
  public boolean insertPreset(String category, PresetEntry entry)
  {
    synchronized (lock)
    {
      SQLiteDatabase db = getDatabase(true);
      if (db == null)
      {
        return false;
      }

      long time = currentTime();
      String uid = entry.uid;
      // A blank uid gets a fresh random one, while a non-blank uid is stored as given.
      if (uid == null || uid.trim().isEmpty())
      {
        UUID uuid = UUID.randomUUID();
        try
        {
          // URL-safe Base64 of the UUID bits followed by two zero bytes
          byte[] data = new byte[18];
          // The 16 UUID bytes plus two zero bytes make 18, a multiple of 3, so the Base64 text is
          // exactly 24 characters with no padding.
          data = ByteBuffer.wrap(data).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).put((byte)0)
              .put((byte)0).array();
          byte[] encoded = Base64.encode(data, Base64.URL_SAFE | Base64.NO_WRAP);
          uid = new String(encoded, StandardCharsets.UTF_8);
        } catch (Exception ex)
        {
          Logger.error(ex);
          uid = null;
        }
        // Falls back to the UUID's 32 hex digits without dashes.
        if (uid == null || uid.isEmpty())
          uid = uuid.toString().replace("-", "");
      }

      ContentValues values = new ContentValues();
      values.put("CATEGORY", category);
      values.put("NAME", entry.name);
      values.put("DATA", entry.serializeData());
      values.put("TIME", time);
      values.put("UID", uid);

      long id = -1;
      try
      {
        id = db.insert("PRESET", null, values);
        if (id == -1)
          throw new SQLException("insert() returns -1");
      } catch (SQLException sqlEx)
      {
        setLastError(sqlEx);
        return false;
      }

      entry.recordId = id;
      entry.time = time;
      return true;
    }
  }

  /**
   * Rewrites the name, data and time of the row with entry.recordId, leaving category and uid as
   * stored. Returns true whenever no SQLException occurs, even if no row has that id.
   */
  public boolean updatePreset(PresetEntry entry)
  {
    synchronized (lock)
    {
      SQLiteDatabase db = getDatabase(true);
      if (db == null)
      {
        return false;
      }

      long time = currentTime();

      ContentValues values = new ContentValues();
      values.put("NAME", entry.name);
      values.put("DATA", entry.serializeData());
      values.put("TIME", time);

      try
      {
        db.update("PRESET", values, "_ID = ?", new String[] { entry.recordId + "" });
      } catch (SQLException sqlEx)
      {
        setLastError(sqlEx);
        return false;
      }

      entry.time = time;
      return true;
    }
  }

  /**
   * Returns true whenever the delete raises no SQLException, whether or not a row was removed.
   */
  public boolean deletePreset(long recordId)
  {
    synchronized (lock)
    {
      SQLiteDatabase db = getDatabase(true);
      if (db == null)
      {
        return false;
      }

      try
      {
        db.delete("PRESET", "_ID = ?", new String[] { recordId + "" });
      } catch (SQLException sqlEx)
      {
        setLastError(sqlEx);
        return false;
      }

      return true;
    }
  }

  /**
   * Expects historyList to hold the category's entries newest first, as getHistory returns them,
   * and keeps it in step with the table. It trims to limit, then either moves a matching entry to
   * the front with a new time or inserts a new one there, then trims again. With limit 3 and list
   * [A,B,C], adding D gives [D,A,B,C] and the second trim deletes C. Adding B to [D,A,B] instead
   * moves it, giving [B,D,A].
   */
  public boolean addHistory(String category, List historyList, String data, int limit)
  {
    synchronized (lock)
    {
      SQLiteDatabase db = getDatabase(true);
      if (db == null)
      {
        return false;
      }

      // Null data changes nothing and returns false.
      if (data == null)
        return false;

      long time = currentTime();

      try
      {
        int listSize = historyList.size();

        // If number of existing entries will exceed limit - then remove olderst
        // ones
        if (listSize > limit)
        {
          // Remove records from database
          for (int n = listSize - 1; n >= limit; n--)
          {
            // Walks from the end, so removing index n does not shift the entries still to be
            // visited.
            HistoryEntry entry = (HistoryEntry)historyList.get(n);
            db.delete("HISTORY", "_ID = ?", new String[] { entry.recordId + "" });
            historyList.remove(n);
          }
        }

        // If entry with require data already exists - change it's timestamp
        // Then re-order in fast manner by setting time to the NOW in both
        // HistoryEntry and database.
        // After it just remove the element fro the list and set it's index to
        // 0.
        HistoryEntry existing = null;
        int foundOrder = 0;
        listSize = historyList.size();
        for (int n = 0; n < listSize; n++)
        {
          HistoryEntry entry = (HistoryEntry)historyList.get(n);
          // Matching uses exact text, and only the first entry with equal data is moved.
          if (entry.data.equals(data))
          {
            existing = entry;
            ContentValues values = new ContentValues();
            values.put("DATA", existing.data);
            values.put("TIME", time);
            db.update("HISTORY", values, "_ID = ?", new String[] { existing.recordId + "" });
            foundOrder = n;
            existing.time = time;
            historyList.remove(foundOrder);
            historyList.add(0, existing);
            break;
          }
        }

        // If no entry exists create a new one
        if (existing == null)
        {
          HistoryEntry entry = new HistoryEntry();
          entry.data = data;

          ContentValues values = new ContentValues();
          values.put("CATEGORY", category);
          values.put("DATA", entry.data);
          values.put("TIME", time);

          long id = -1;
          id = db.insert("HISTORY", null, values);
          // An insert failure throws into the catch below. Trims already done stay in both the
          // table and the list, since no transaction wraps these steps.
          if (id == -1)
            throw new SQLException("insert() returns -1");
          entry.recordId = id;
          entry.time = time;
          historyList.add(0, entry);
        }

        listSize = historyList.size();

        // If number of existing entries exceed limit - then remove olderst ones
        if (listSize > limit)
        {
          // Remove records from database
          for (int n = listSize - 1; n >= limit; n--)
          {
            // Drops the entries past limit after the new or moved entry has gone to the front. For
            // a non-negative limit the list then ends with at most limit entries.
            HistoryEntry entry = (HistoryEntry)historyList.get(n);
            db.delete("HISTORY", "_ID = ?", new String[] { entry.recordId + "" });
            historyList.remove(n);
          }
        }
      } catch (SQLException sqlEx)
      {
        setLastError(sqlEx);
        return false;
      }

      return true;
    }
  }

  public boolean deleteHistory(long recordId)
  {
    synchronized (lock)
    {
      SQLiteDatabase db = getDatabase(true);
      if (db == null)
      {
        return false;
      }

      try
      {
        db.delete("HISTORY", "_ID = ?", new String[] { recordId + "" });
      } catch (SQLException sqlEx)
      {
        setLastError(sqlEx);
        return false;
      }

      return true;
    }
  }

  /**
   * Removes all history rows of one category; any list already read by getHistory is not changed.
   */
  public boolean deleteHistoryByCategory(String category)
  {
    synchronized (lock)
    {
      SQLiteDatabase db = getDatabase(true);
      if (db == null)
      {
        return false;
      }

      try
      {
        db.delete("HISTORY", "CATEGORY = ?", new String[] { category });
      } catch (SQLException sqlEx)
      {
        setLastError(sqlEx);
        return false;
      }

      return true;
    }
  }

  /**
   * recordId stays -1 until the row is inserted, and time is in milliseconds from currentTime.
   */
  public static class HistoryEntry
  {
    public long recordId;
    public String data;
    public long time;

    public HistoryEntry()
    {
      recordId = -1;
    }

    @Override
    public String toString()
    {
      return "ID=" + recordId + ",DATA=" + data + ",TIME=" + time;
    }
  }

  /**
   * Keeps a preset's params in a TreeMap, so serializeData emits keys in sorted order, and caches
   * the encoded string until a change sets dataChanged. Extras sit beside the params, are never
   * serialized, and are dropped by parseData, copyFrom, setParams and reset. The accessors
   * synchronize on the instance.
   */
  public static class PresetEntry
  {
    public long recordId;
    public String category;
    public String name;
    public long time;
    public String uid;
    private String encodedData;
    private boolean dataChanged;
    private final TreeMap params;
    private HashMap extras;

    public PresetEntry()
    {
      recordId = -1;
      uid = "";
      encodedData = "";
      dataChanged = false;
      params = new TreeMap();
      extras = null;
    }

    /**
     * Reverses encode. %25 is undone last, so "%2526" becomes "%26" rather than "&", and only the
     * lowercase %3d form is recognised.
     */
    private String decode(String s)
    {
      return s.replace("%3d", "=").replace("%26", "&").replace("%25", "%");
    }

    /**
     * Escapes only %, & and =, doing % first so the escapes added for & and = are not escaped
     * again. For example, "a=b&c%" becomes "a%3db%26c%25".
     */
    private String encode(String s)
    {
      return s.replace("%", "%25").replace("&", "%26").replace("=", "%3d");
    }

    public synchronized void addExtra(String key, String val)
    {
      if (extras == null)
        extras = new LinkedHashMap();
      extras.put(key, val);
    }

    public synchronized void reset()
    {
      recordId = -1;
      category = null;
      name = null;
      time = 0;
      uid = "";
      encodedData = "";
      dataChanged = false;
      params.clear();
      extras = null;
    }

    public synchronized boolean hasParam(String name)
    {
      return params.containsKey(name);
    }

    /**
     * Returns a copy, so changes to it do not reach the entry; returns null when no extra was ever
     * added.
     */
    public synchronized HashMap getExtras()
    {
      if (extras == null)
        return null;
      return new LinkedHashMap(extras);
    }

    /**
     * Rebuilds the string only when params changed since the last build. Params {b=2, a=x=y} give
     * "a=x%3dy&b=2", and empty params give an empty string.
     */
    public synchronized String serializeData()
    {
      if (dataChanged)
      {
        boolean first = true;
        StringBuilder res = new StringBuilder();
        Iterator iter = params.entrySet().iterator();
        while (iter.hasNext())
        {
          Map.Entry pair = (Map.Entry)iter.next();
          if (!first)
            res.append("&");
          res.append(encode((String)pair.getKey()));
          res.append("=");
          res.append(encode((String)pair.getValue()));
          first = false;
        }
        encodedData = res.toString();
        dataChanged = false;
      }
      return encodedData;
    }

    /**
     * A missing key or unparsable text returns defVal; the other typed getters behave the same
     * way.
     */
    public synchronized float getFloat(String name, float defVal)
    {
      String sVal = (String)params.get(name);
      if (sVal == null)
        return defVal;
      try
      {
        return Float.parseFloat(sVal);
      } catch (Exception ex)
      {
        return defVal;
      }
    }

    public synchronized int getInt(String name, int defVal)
    {
      String sVal = (String)params.get(name);
      if (sVal == null)
        return defVal;
      try
      {
        return Integer.parseInt(sVal);
      } catch (Exception ex)
      {
        return defVal;
      }
    }

    public synchronized long getLong(String name, long defVal)
    {
      String sVal = (String)params.get(name);
      if (sVal == null)
        return defVal;
      try
      {
        return Long.parseLong(sVal);
      } catch (Exception ex)
      {
        return defVal;
      }
    }

    public synchronized String getString(String name, String defVal)
    {
      String sVal = (String)params.get(name);
      if (sVal == null)
        return defVal;
      return sVal;
    }

    /**
     * Any positive integer is true, and text such as "true" returns defVal.
     */
    public synchronized boolean getBoolean(String name, boolean defVal)
    {
      String sVal = (String)params.get(name);
      if (sVal == null)
        return defVal;
      try
      {
        int val = Integer.parseInt(sVal);
        return val > 0 ? true : false;
      } catch (Exception ex)
      {
        return defVal;
      }
    }

    /**
     * Marks the data changed even when the key was absent, which only costs a rebuild.
     */
    public synchronized void removeParam(String name)
    {
      if (name != null)
      {
        params.remove(name);
        dataChanged = true;
      }
    }

    /**
     * Replaces params with src's and drops this entry's extras. src's extras are not copied, and
     * id, name and the other fields stay as they are.
     */
    public synchronized void copyFrom(PresetEntry src)
    {
      params.clear();
      params.putAll(src.params);
      extras = null;
      dataChanged = true;
    }

    /**
     * Splits on & and then splits each piece at its first =. Pieces with no = or starting with =
     * are skipped, keys are trimmed, and a repeated key keeps its last value, so "a=1&&=x&b&k=u=v"
     * gives {a=1, k=u=v}. Marking the data changed makes the next serializeData re-encode from
     * params rather than return rawData.
     */
    public synchronized void parseData(String rawData)
    {
      params.clear();
      extras = null;
      if (rawData != null)
      {
        String[] array = rawData.split("&");
        for (String line : array)
        {
          if (line.length() > 0)
          {
            int index = line.indexOf("=");
            if (index > 0)
            {
              String key = line.substring(0, index).trim();
              key = decode(key);
              String value = line.substring(index + 1);
              value = decode(value);
              params.put(key, value);
            }
          }
        }
      }
      dataChanged = true;
    }

    /**
     * With begPrefix null every key is copied, with endPrefix added in front when given. Otherwise
     * only keys starting with begPrefix are copied, with that prefix swapped for endPrefix or
     * removed. For example, begPrefix "old." and endPrefix "new." copy "old.size" as "new.size"
     * and skip "other". Copied keys overwrite existing ones.
     */
    public synchronized void copyParams(PresetEntry src, String begPrefix, String endPrefix)
    {
      boolean modified = false;
      Iterator iter = src.params.entrySet().iterator();
      while (iter.hasNext())
      {
        Map.Entry next = (Map.Entry)iter.next();
        String key = (String)next.getKey();
        if (begPrefix == null)
        {
          if (endPrefix != null)
            key = endPrefix + key;
        } else
        {
          if (!key.startsWith(begPrefix))
            continue;
          key = key.substring(begPrefix.length());
          if (endPrefix != null)
            key = endPrefix + key;
        }
        params.put(key, (String)next.getValue());
        modified = true;
      }
      if (modified)
        dataChanged = true;
    }

    /**
     * Copies src's entries, so later changes to src do not reach this entry.
     */
    public synchronized void setParams(TreeMap src)
    {
      params.clear();
      params.putAll(src);
      extras = null;
      dataChanged = true;
    }

    public synchronized void putFloat(String name, float value)
    {
      putString(name, "" + value);
    }

    public synchronized void putInt(String name, int value)
    {
      putString(name, "" + value);
    }

    public synchronized void putLong(String name, long value)
    {
      putString(name, "" + value);
    }

    public synchronized void putString(String name, String value)
    {
      params.put(name, value);
      dataChanged = true;
    }

    public synchronized void putBoolean(String name, boolean value)
    {
      // Stored as "1" or "0", which is what getBoolean parses.
      putString(name, "" + (value ? 1 : 0));
    }

    @Override
    public String toString()
    {
      // Calls serializeData, so printing can rebuild the cached encoded string.
      return "ID=" + recordId + ",CATEGORY=" + category + ",NAME=" + name + ",DATA=" + serializeData() + ",TIME=" + time;
    }
  }
}
