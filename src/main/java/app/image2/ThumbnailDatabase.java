/*
 * SQLite store for thumbnail bytes keyed by URI, where each row also carries a byte size, a
 * checked time, a modified time and a file size. A lookup goes through findByUri, which leaves the
 * DATA blob out of its column list, and the blob is then read separately with getData by row id.
 * updateCheckedTime refreshes a row's checked time, while getTotalSize and evictOldest let a
 * caller measure the table and delete the rows checked longest ago. The query and update methods
 * catch SQLException and report failure as null, 0, -1 or false instead of throwing.
 */
package app.image2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import logging.Logger;

import java.util.Collections;

public class ThumbnailDatabase extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares this with the stored version; onUpgrade adds FILE_SIZE to
     * databases created below version 2.
     */
    private static final int VERSION = 2;

    public ThumbnailDatabase(Context context, String databaseName) {
        super(context, databaseName, null, VERSION);
    }

    /**
     * Deletes by row id only, so the entry's URI is not consulted.
     */
    public boolean remove(ThumbnailEntry entry) {
        SQLiteDatabase db;
        try {
            db = getWritableDatabase();
        } catch (SQLException ex) {
            return false;
        }
        try {
            db.delete(ThumbnailTable.TABLE, ThumbnailTable.COLUMN_ID + " = ?", new String[] {
                entry.id + ""
            });
            // True whenever the statement ran, even if no row had that id, because the delete
            // count is not checked.
            return true;
        } catch (SQLException ex) {
            Logger.error(ex);
            return false;
        }
    }

    /**
     * 最終アクセス日時が古いデータを削除する
     */
    public int evictOldest(long bytes) {
        SQLiteDatabase db;
        try {
            db = getWritableDatabase();
        } catch (SQLException ex) {
            Logger.error(ex);
            return 0;
        } catch (Throwable ex) {
            Logger.error(ex);
            return 0;
        }
        // At most 20 rows go per call, however large bytes is: the query's LIMIT and the numIds
        // check both cap it, so reclaiming more space takes further calls.
        final int maxDeletions = 20;
        Cursor c = null;
        // Sized to the same cap as the LIMIT, so ids cannot overflow.
        long ids[] = new long[maxDeletions];
        int numIds = 0;
        try {
            long size = bytes;
            c = db.query(ThumbnailTable.TABLE,
                    new String[] { ThumbnailTable.COLUMN_ID, ThumbnailTable.COLUMN_SIZE },
                    null, null, null, null, ThumbnailTable.COLUMN_CHECKED_TIME + " ASC", maxDeletions + "");
            // Rows arrive oldest checked time first and their SIZE values are subtracted from the
            // requested count until it reaches zero or below. Example: bytes=100 with sizes 40,
            // 50, 30 gives 60, then 10, then -20, so three ids are collected, including the row
            // that pushes the count under zero.
            while (c.moveToNext()) {
            	ids[numIds++] = c.getLong(0);
                long s = c.getLong(1);
            	size -= s;
            	if (size <= 0 || numIds >= maxDeletions) {
            		break;
            	}
            }
        } catch (SQLException ex) {
        	// The ids collected before the error stay in ids and are still deleted below.
        	Logger.error(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // One statement with one placeholder per id, e.g. three ids build "_ID IN (?,?,?)"; the
        // result is the number of rows deleted, and 0 when none were collected or the delete
        // failed.
        if (numIds > 0) {
            String where = ThumbnailTable.COLUMN_ID + " IN (";
            where += TextUtils.join(",", Collections.nCopies(numIds, "?"));
            where += ")";
            String[] args = new String[numIds];
            for (int i = 0; i < numIds; i++) {
                args[i] = ids[i] + "";
            }
            try {
                return db.delete(ThumbnailTable.TABLE, where, args);
            } catch (SQLException ex) {
                Logger.error(ex);
            }
        }
        return 0;
    }

    public ThumbnailEntry findByUri(String uri) {
        SQLiteDatabase db;
        try {
            db = getReadableDatabase();
        } catch (SQLException ex) {
            Logger.error(ex);
            return null;
        } catch (Throwable ex) {
            Logger.error(ex);
            return null;
        }
        Cursor c = null;
        try {
            // URI is UNIQUE in the schema, so at most one row can match.
            c = db.query(ThumbnailTable.TABLE, new String[] {
                ThumbnailTable.COLUMN_ID,
                ThumbnailTable.COLUMN_URI,
                ThumbnailTable.COLUMN_SIZE,
                ThumbnailTable.COLUMN_CHECKED_TIME,
                ThumbnailTable.COLUMN_MODIFIED_TIME,
                ThumbnailTable.COLUMN_FILE_SIZE,
            }, ThumbnailTable.COLUMN_URI + " = ?", new String[] {
                uri
            }, null, null, null);
            // Column indexes follow the order of the projection above.
            if (c.moveToNext()) {
            	ThumbnailEntry entry = new ThumbnailEntry();
                entry.id = c.getLong(0);
                entry.uri = c.getString(1);
                entry.size = c.getLong(2);
                entry.checkedTime = c.getLong(3);
                entry.modifiedTime = c.getLong(4);
                entry.fileSize = c.getLong(5);
                return entry;
            }
            // Null both when no row has this URI and on an SQL error.
            return null;
        } catch (SQLException ex) {
            Logger.error(ex);
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public byte[] getData(ThumbnailEntry entry) {
        SQLiteDatabase db;
        try {
            db = getReadableDatabase();
        } catch (SQLException ex) {
            Logger.error(ex);
            return null;
        } catch (Throwable ex) {
            Logger.error(ex);
            return null;
        }
        Cursor c = null;
        try {
            // Keyed on entry.id, so the entry must carry the id of an existing row, as one from
            // findByUri does.
            c = db.query(ThumbnailTable.TABLE, new String[] {
                ThumbnailTable.COLUMN_DATA
            }, ThumbnailTable.COLUMN_ID + " = ?", new String[] {
                entry.id + ""
            }, null, null, null);
            if (c.moveToNext()) {
                return c.getBlob(0);
            } else {
                return null;
            }
        } catch (SQLException ex) {
            Logger.error(ex);
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public long getTotalSize() {
        SQLiteDatabase db;
        try {
			db = getReadableDatabase();
		} catch (SQLException ex) {
			Logger.error(ex);
			return 0;
		} catch (Throwable ex) {
			Logger.error(ex);
			return 0;
		}
        Cursor c = null;
        try {
			// The sum is computed in SQL over every row's SIZE column, so no row data or blobs are
			// loaded.
			c = db.query(ThumbnailTable.TABLE,
					new String[] { "SUM(" + ThumbnailTable.COLUMN_SIZE + ")" },
					null, null, null, null, null);
            if (c.moveToNext()) {
                return c.getLong(0);
            }
            return 0;
        } catch (SQLException ex) {
            Logger.error(ex);
            return 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates the table and the CHECKED_TIME index used by evictOldest's ordering; an error
        // here is logged and not rethrown.
        try {
            db.execSQL(ThumbnailTable.SQL);
            db.execSQL(ThumbnailTable.INDEX_SQL);
        } catch (SQLException ex) {
        	Logger.error(this, "createTable: couldn't create table: " + ex);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.info(this, "onUpgrade: from version " + oldVersion + " to " + newVersion);
        // The DEFAULT gives existing rows a FILE_SIZE of 0, which satisfies NOT NULL.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE " + ThumbnailTable.TABLE + " ADD COLUMN " + ThumbnailTable.COLUMN_FILE_SIZE + " INTEGER NOT NULL DEFAULT 0;");
        }
    }

    public long save(ThumbnailEntry entry) {
        SQLiteDatabase db;
		try {
			db = getWritableDatabase();
		} catch (SQLException ex) {
			return -1;
		}
        // entry.id is not written, so SQLite assigns the row id, which replace returns, or -1 on
        // failure.
        ContentValues values = new ContentValues();
        values.put(ThumbnailTable.COLUMN_URI, entry.uri);
        values.put(ThumbnailTable.COLUMN_DATA, entry.data);
        values.put(ThumbnailTable.COLUMN_SIZE, entry.size);
        values.put(ThumbnailTable.COLUMN_CHECKED_TIME, entry.checkedTime);
        values.put(ThumbnailTable.COLUMN_MODIFIED_TIME, entry.modifiedTime);
        values.put(ThumbnailTable.COLUMN_FILE_SIZE, entry.fileSize);
        try {
	        // replace is INSERT OR REPLACE: because URI is UNIQUE, an existing row for the same
	        // URI is removed before the new one is inserted.
	        return db.replace(ThumbnailTable.TABLE, null, values);
        } catch (SQLException ex) {
        	Logger.error(ex);
        	return -1;
        } catch (Throwable ex) {
        	Logger.error(ex);
        	return -1;
        }
    }

    public boolean updateCheckedTime(ThumbnailEntry entry, long checkedTime) {
    	SQLiteDatabase db;
		try {
			db = getWritableDatabase();
		} catch (SQLException ex) {
			return false;
		}
        ContentValues values = new ContentValues();
        // Only CHECKED_TIME changes, which moves the row later in evictOldest's order; the call
        // returns true even when no row has entry.id.
        values.put(ThumbnailTable.COLUMN_CHECKED_TIME, checkedTime);
        try {
	        db.update(ThumbnailTable.TABLE, values, ThumbnailTable.COLUMN_ID + " = ?",
	                new String[] {
	                    entry.id + ""
	                });
        } catch (SQLException ex) {
        	Logger.error(ex);
            return false;
        } catch (Throwable ex) {
            Logger.error(ex);
            return false;
        }
        return true;
    }


    /**
     * Names and DDL for every statement here; _ID is declared INTEGER and is the primary key, and
     * URI is unique, which findByUri and save depend on.
     */
    private static class ThumbnailTable {
        private static final String TABLE                   = "THUMBNAIL";
        private static final String COLUMN_ID               = "_ID";
        private static final String COLUMN_URI              = "URI";
        private static final String COLUMN_DATA             = "DATA";
        private static final String COLUMN_SIZE             = "SIZE";
        private static final String COLUMN_CHECKED_TIME     = "CHECKED_TIME";
        private static final String COLUMN_MODIFIED_TIME    = "MODIFIED_TIME";
        private static final String COLUMN_FILE_SIZE        = "FILE_SIZE";

        private final static String SQL =
            "CREATE TABLE " + TABLE + " (" +
            COLUMN_ID             + "           INTEGER NOT NULL," +
            COLUMN_URI            + "           VARCHAR NOT NULL," +
            COLUMN_DATA           + "          BLOB," +
            COLUMN_SIZE           + "          INTEGER NOT NULL," +
            COLUMN_CHECKED_TIME   + "  INTEGER NOT NULL," +
            COLUMN_MODIFIED_TIME  + " INTEGER NOT NULL," +
            COLUMN_FILE_SIZE      + "     INTEGER NOT NULL," +
             // Primary Key
            "PRIMARY KEY(" +
            COLUMN_ID + "),"+
            "UNIQUE(" + COLUMN_URI + ")" +

            " )";

        private static final String INDEX_SQL =
            "CREATE INDEX " + TABLE + "_" + COLUMN_CHECKED_TIME
            + "_IDX ON " + TABLE + "(" + COLUMN_CHECKED_TIME
            +")";
    }


}
