/*
 * Mirrors each saved image state into a rolling list of recent entries kept on disk. The undo
 * store calls onStore, which copies the stored bitmap files under a timestamp name and then trims
 * the folder. listPhotos rebuilds entries from file names alone, and deletePhotos and trim remove
 * whole file sets. Registered owners decide whether saving happens at all. currentName, reset by
 * unregister or by deletion, ties consecutive saves to one entry, and every public method locks
 * the single instance.
 */
package app.curve;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import app.application.LApplication;
import app.fs.StreamUtils;
import app.storage.StorageUtils;
import lib.image.bitmap.BitmapHolder;
import logging.Logger;

/**
 * The recent photos: while a photo screen is registered, each image the undo store saves is kept
 * as its latest state in the "recent" data folder (files NAME-b, -a for alpha, -t for the
 * thumbnail, -i for the size), the first save of an image starting a new entry. At most the set number of entries
 * stay, newest first; ColorMode.openRecent() opens them by their recent:// URI.
 */
public class RecentPhotos implements BitmapHolder.StoreListener {
    /**
     * One entry as listPhotos builds it; path is the shared prefix that the suffixes are appended
     * to, and width and height stay 0 when the size file cannot be read.
     */
    public static class PhotoItem {
        public Uri uri;
        public String path;
        public String name;
        public String dpiText;
        public int width;
        public int height;
        public String extraText;
    }

    private static RecentPhotos instance;

    /**
     * Held weakly so this list does not keep an owner alive; a cleared reference still counts as
     * registered until unregister sweeps it out.
     */
    private final ArrayList<WeakReference<Object>> owners = new ArrayList<>();
    /**
     * Timestamp name of the entry that saves currently go into; null means the next save starts a
     * new entry.
     */
    private String currentName;
    private int recentMax = 5;

    public static synchronized RecentPhotos getInstance() {
        if (instance == null) {
            instance = new RecentPhotos();
        }
        return instance;
    }

    /**
     * Registering the same owner again is ignored, compared by identity rather than equals.
     */
    public synchronized void register(Object owner) {
        for (WeakReference<Object> ref : owners) {
            if (ref.get() == owner) {
                return;
            }
        }
        owners.add(new WeakReference<>(owner));
    }

    /**
     * The owner's image is done: a later save starts a new entry.
     */
    public synchronized void unregister(Object owner) {
        // Walks backwards so that removing at i does not shift entries that are still to be
        // checked.
        for (int i = owners.size() - 1; i >= 0; i--) {
            Object o = owners.get(i).get();
            if (o == null || o == owner) {
                owners.remove(i);
            }
        }
        currentName = null;
    }

    private static String getDir(Context context) {
        return StorageUtils.getDataDir(context, "recent", null);
    }

    @Override
    public synchronized boolean onStore(Context context, long imageId, int width, int height, boolean alphaHasBeenStored) {
        if (owners.isEmpty() || width <= 0 || height <= 0) {
            return false;
        }
        try {
            // An imageId of 0 always starts a new entry, even while another entry is open.
            if (imageId == 0 || currentName == null) {
                currentName = Long.toString(System.currentTimeMillis());
            }
            String source = StorageUtils.getDataDir(context, "store", Long.toString(imageId));
            String path = getDir(context) + "/" + currentName;
            StreamUtils.copyFile(source + ".b", path + "-b");
            File alpha = new File(source + ".a");
            if (alphaHasBeenStored && alpha.exists()) {
                StreamUtils.copyFile(alpha.getPath(), path + "-a");
            } else {
                // Removing a leftover alpha file stops an earlier save of this entry from adding
                // transparency to a later opaque one.
                new File(path + "-a").delete();
            }
            // The old thumbnail no longer matches the new bitmap, so it is dropped.
            new File(path + "-t").delete();
            writeText(path + "-i", width + "x" + height);
            trim(context);
            return true;
        } catch (Exception e) {
            Logger.error(e);
            return false;
        }
    }

    /**
     * Entries newest first.
     */
    public synchronized ArrayList listPhotos(Context context) {
        ArrayList list = new ArrayList();
        String dir = getDir(context);
        String[] names = new File(dir).list();
        if (names == null) {
            return list;
        }
        // Names are millisecond timestamps, so while they have the same digit count the string
        // sort is chronological, and walking it backwards gives newest first.
        Arrays.sort(names);
        for (int i = names.length - 1; i >= 0; i--) {
            // Only the -b file marks an entry; the other suffixes of the same name are skipped so
            // each entry is listed once.
            if (!names[i].endsWith("-b")) {
                continue;
            }
            String name = names[i].substring(0, names[i].length() - 2);
            PhotoItem item = new PhotoItem();
            item.path = dir + "/" + name;
            item.uri = new Uri.Builder().scheme("recent").authority("com.example.photoeditor").appendPath(name).build();
            try {
                item.name = DateFormat.getDateFormat(context).format(new Date(Long.parseLong(name))) + " "
                        + DateFormat.getTimeFormat(context).format(new Date(Long.parseLong(name)));
            } catch (NumberFormatException e) {
                item.name = name;
            }
            try {
                // The size file holds text such as 640x480, which splits into 640 and 480; a
                // missing or malformed file is logged and leaves both at 0.
                String[] size = readText(item.path + "-i").split("x");
                item.width = Integer.parseInt(size[0].trim());
                item.height = Integer.parseInt(size[1].trim());
            } catch (Exception e) {
                Logger.error(e);
            }
            item.extraText = "";
            list.add(item);
        }
        return list;
    }

    public synchronized void deletePhotos(Context context, ArrayList items) {
        for (Object object : items) {
            PhotoItem item = (PhotoItem) object;
            for (String suffix : new String[]{"-b", "-a", "-t", "-i"}) {
                new File(item.path + suffix).delete();
            }
            // When the open entry is removed, for example by trim with a limit of 0, the next save
            // starts a new entry instead of writing into a deleted name.
            if (item.path.endsWith("/" + currentName)) {
                currentName = null;
            }
        }
    }

    public synchronized void applyRecentMax(int max) {
        // Negative limits are taken as 0, which makes trim remove every entry.
        recentMax = Math.max(max, 0);
        try {
            trim(LApplication.getContext());
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private static void writeText(String path, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String readText(String path) throws IOException {
        // Reads a single block of at most 64 bytes, enough for the size text; an empty file makes
        // read return -1, which is clamped to 0.
        byte[] data = new byte[64];
        int length;
        try (FileInputStream in = new FileInputStream(path)) {
            length = Math.max(in.read(data), 0);
        }
        return new String(data, 0, length, StandardCharsets.UTF_8);
    }

    private void trim(Context context) {
        ArrayList list = listPhotos(context);
        if (list.size() > recentMax) {
            // The list is newest first, so the tail past recentMax holds the oldest entries; with
            // 7 entries and a limit of 5, the entries at 5 and 6 are deleted.
            deletePhotos(context, new ArrayList(list.subList(recentMax, list.size())));
        }
    }
}
