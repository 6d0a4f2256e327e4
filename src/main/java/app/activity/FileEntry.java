/*
 * Holds one file, given by path or URI, with its display name, lowercase sort key and modification
 * time, and converts it to and from a tab-separated line. loadInfo fills the name and time from
 * the content provider or the local file, while parse restores them from a saved line without
 * touching storage.
 */
package app.activity;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.Locale;

import app.storage.StorageUtils;
import logging.Logger;

/**
 * 序列化格式为 "path\ttitle\tmodified"。
 * path 以 "/" 开头时为本地绝对路径，否则为文件 URI。
 */
public class FileEntry {
	
	/**
	 * Used when a line is null or has fewer than three fields, giving an empty path, an empty name
	 * and modified 0.
	 */
	private static final String[] emptyFields = { null, "", "0" };
	
	public int index;
	/** 文件绝对路径或 URI 字符串 */
	public String path = "";
	/** 文件 URI，path 不以 "/" 开头时才有值 */
	public Uri uri = null;
	/** 显示标题（文件名） */
	public String name;
	/** 标题小写 */
	public String sortKey;
	/** 最后修改时间戳 */
	public long modified;
	public int kind = 0;
	public boolean selected;
	public int state = 0;

	public FileEntry(String path, Uri uri, int index) {
		this.path = path;
		this.uri = uri;
		this.index = index;
	}

	public FileEntry() {
	}
	
	public String serialize() {
		String ret = path + "\t" + name + "\t" + modified;
		return ret;
	}

	public void parse(String strData, Locale locale) {
		// 数据格式: path\ttitle\tmodified
		String[] tmp = strData == null ? emptyFields : strData.split("\t");
		// split drops trailing empty fields, so "a\t\t" yields one field and falls back to
		// emptyFields.
		if (tmp == null || tmp.length < 3) {
			tmp = emptyFields;
		}
		String p = tmp[0];
		if (p == null || p.isEmpty()) {
			path = "";
			uri = null;
		} else {
			path = p;
			if (p.startsWith("/")) {
				uri = null;
			} else {
				uri = Uri.parse(p);
			}
		}
		name = tmp[1];
		sortKey = name.toLowerCase(locale);
		try {
			// A time field that is not a number becomes 0 and is logged, while the path and name
			// are still kept.
			modified = Long.parseLong(tmp[2]);
		} catch (Exception e) {
			modified = 0;
			Logger.error(e);
		}
	}

	/**
	 * 读取 URI 或本地文件对应的元数据。
	 */
	public void loadInfo(Context context, Locale locale) {
		if (uri != null) {
			// Tabs are removed from names so serialize always writes exactly three fields.
			name = StorageUtils.getDisplayName(context, uri).replace("\t", "");
			sortKey = name.toLowerCase(locale);
			modified = StorageUtils.getFileInfo(context, uri, 8L).lastModified;
		} else if (path.startsWith("/")) {
			File file = new File(path);
			name = file.getName().replace("\t", "");
			sortKey = name.toLowerCase(locale);
			modified = file.lastModified();
		} else {
			name = "";
			sortKey = "";
			modified = 0;
		}
	}
}
