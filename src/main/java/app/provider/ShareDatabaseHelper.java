/*
 * Keeps a one-table SQLite record of the files most recently handed out for sharing, using columns
 * shaped like media-store rows. Each insert call first empties the table, then writes one row per
 * file with an _id computed from the current time, and returns or stores a content Uri built by
 * LShareProvider from that id and the display name. Rows are read back by _id, either with a fixed
 * column list or through a strict query builder limited to the projection map. One lazily created
 * instance on the application context serves all callers.
 */
package app.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import app.application.LApplication;

import app.storage.StorageUtils;

import logging.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class ShareDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Maps each public column to itself; the strict builder in queryShares accepts only these
	 * names in a projection, so _seq cannot be requested there.
	 */
	private static final HashMap projectionMap = new HashMap();

	static {
		projectionMap.put("_id", "_id");
		projectionMap.put("_data", "_data");
		projectionMap.put("_size", "_size");
		projectionMap.put("_display_name", "_display_name");
		projectionMap.put("mime_type", "mime_type");
		projectionMap.put("title", "title");
		projectionMap.put("date_added", "date_added");
		projectionMap.put("date_modified", "date_modified");
		projectionMap.put("datetaken", "datetaken");
		projectionMap.put("orientation", "orientation");
		projectionMap.put("_share_type", "_share_type");
		projectionMap.put("_share_time", "_share_time");
	}

	private static ShareDatabaseHelper instance;

	protected ShareDatabaseHelper(Context context) {
		// Database file share.db at version 1; raising the version makes onUpgrade discard every
		// stored row.
		super(context, "share.db", null, 1);
	}

	public static ShareDatabaseHelper getInstance() {
		if (instance == null) {
			instance = new ShareDatabaseHelper(LApplication.getContext());
		}
		return instance;
	}

	/**
	 * Reads the cursor's current row and throws IllegalArgumentException when the cursor has no
	 * _share_time column.
	 */
	public static long getShareTime(Cursor cursor) {
		return cursor.getLong(cursor.getColumnIndexOrThrow("_share_time"));
	}

	@Override
	public synchronized void onCreate(SQLiteDatabase db) {
		// _seq is the row key, so _id need not be unique; the index serves the lookups by _id.
		db.execSQL("CREATE TABLE share (_seq INTEGER PRIMARY KEY,_id INTEGER,_data TEXT,_size INTEGER,_display_name TEXT,mime_type TEXT,title TEXT,date_added INTEGER,date_modified INTEGER,datetaken INTEGER,orientation INTEGER,_share_type INTEGER,_share_time INTEGER);");
		db.execSQL("CREATE INDEX share_id_idx ON share(_id)");
	}

	@Override
	public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Rows are rebuilt on every share, so nothing is carried over on upgrade.
		db.execSQL("DROP TABLE IF EXISTS share");
		onCreate(db);
	}

	protected synchronized Cursor queryById(long id) {
		try {
			SQLiteDatabase db = getReadableDatabase();
			// The id is bound as an argument; on any failure the error is logged and null is
			// returned, and a returned cursor is the caller's to close.
			return db.query("share", new String[] { "_id", "_data", "_size", "_display_name", "mime_type", "title", "date_added", "date_modified", "datetaken", "orientation", "_share_type", "_share_time" }, "_id = ?", new String[] { id + "" }, null, null, null);
		} catch (Exception e) {
			Logger.error(e);
			return null;
		}
	}

	protected synchronized Cursor queryShares(long id, String[] projection, String selection, String[] selectionArgs) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setStrict(true);

		qb.setTables("share");
		qb.setProjectionMap(projectionMap);
		// This filter is ANDed with the caller's selection.
		qb.appendWhere("_id = " + id);
		SQLiteDatabase db = getReadableDatabase();
		return qb.query(db, projection, selection, selectionArgs, null, null, null);
	}

	public synchronized Uri insertFile(String path, String name, String mimeType) {
		try {
			long currentTime = System.currentTimeMillis();
			final SQLiteDatabase db = getWritableDatabase();
			// only the latest share is kept
			db.delete("share", null, null);

			// ids are derived from the current time
			long id = currentTime * 10;

			// For a missing file, lastModified and length are 0, so the row still inserts with
			// zero sizes and times.
			File file = new File(path);

			if (name == null) {
				name = file.getName();
			}

			long lastModified = file.lastModified();

			ContentValues values = new ContentValues();
			values.put("_id", id);
			values.put("_data", path);
			values.put("_size", file.length());

			values.put("_display_name", name);
			values.put("mime_type", mimeType);
			values.put("title", StorageUtils.removeExtension(name));
			// date_added and date_modified are in seconds, datetaken in milliseconds: 5,000,123 ms
			// gives 5,000 and 5,000,123.
			values.put("date_added", lastModified / 1000);
			values.put("date_modified", lastModified / 1000);
			values.put("datetaken", lastModified);
			values.put("orientation", 0);
			values.put("_share_type", 0);
			values.put("_share_time", currentTime);


			// insert returns -1 on failure, in which case the method falls through to null.
			if (db.insert("share", null, values) >= 0) {
				return LShareProvider.buildUri("d", "share", id, name);
			}

		} catch (Exception e) {
			Logger.error(e);
		}
		return null;
	}

	/**
	 * Items that already carry a uri get no row; each path item gets the next id, so at time 1000
	 * ms the first two get 10000 and 10001. A null path or failed insert returns false at once,
	 * leaving earlier rows and their uris in place.
	 */
	public boolean insertDataList(List files) {
		synchronized (this) {
			try {
				long currentTime = System.currentTimeMillis();
				final SQLiteDatabase db = getWritableDatabase();
				// only the latest share is kept
				db.delete("share", null, null);

				// ids are derived from the current time
				long id = currentTime * 10;

				final int numFiles = files.size();
				for (int i = 0; i < numFiles; i++) {
					ShareItem item = (ShareItem) files.get(i);
					if (item.uri == null) {
						if (item.path == null) {
							Logger.debug(ShareDatabaseHelper.class, "insertDataList: path == null");
							return false;
						}

						final File file = new File(item.path);

						String name = file.getName();

						long lastModified = file.lastModified();

						ContentValues values = new ContentValues();
						values.put("_id", id);
						values.put("_data", item.path);
						values.put("_size", file.length());

						values.put("_display_name", name);
						values.put("mime_type", item.mimeType);
						values.put("title", StorageUtils.removeExtension(name));
						values.put("date_added", lastModified / 1000);
						values.put("date_modified", lastModified / 1000);
						values.put("datetaken", lastModified);
						values.put("orientation", 0);
						values.put("_share_type", 0);
						values.put("_share_time", currentTime);


						if (db.insert("share", null, values) < 0) {
							return false;
						}
						item.uri = LShareProvider.buildUri("d", "share", id, name);
						id++;
					}
				}
				return true;
			} catch (Exception e) {
				Logger.error(e);
				return false;
			}
		}
	}

	/**
	 * Holds either a path with its mime type or an existing uri; insertDataList fills uri for path
	 * items.
	 */
	public static class ShareItem {
		public String path = null; // file path
		public String mimeType = null; //file mime type
		public Uri uri = null;

		public ShareItem(String path, String mimeType) {
			this.path = path;
			this.mimeType = mimeType;
		}

		public ShareItem(Uri uri) {
			this.uri = uri;
		}
	}
}
