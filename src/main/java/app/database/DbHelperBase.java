/*
 * Base for the app's SQLite helpers: it hands the name, cursor factory and schema version to
 * SQLiteOpenHelper, logs the create and upgrade callbacks, and gives subclasses a clock and a
 * last-error holder.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

import logging.Logger;

public abstract class DbHelperBase extends SQLiteOpenHelper
{
  /**
   * Text of the most recent exception passed to setLastError; empty until one is recorded.
   */
  private String lastError = "";

  public DbHelperBase(Context context, String dbName, SQLiteDatabase.CursorFactory cursorFactory, int dbVer)
  {
    super(context, dbName, cursorFactory, dbVer);
  }

  protected long currentTime()
  {
    Date dt = new Date();
    // Milliseconds since the Unix epoch, which subclasses use as row timestamps.
    return dt.getTime();
  }

  protected void setLastError(Exception ex)
  {
    lastError = ex.toString();
  }

  @Override
  public void onCreate(SQLiteDatabase db)
  {
    Logger.debug(this, "onCreate");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer)
  {
    Logger.debug(this, "onUpgrade: from version " + oldVer + " to " + newVer);
  }
}
