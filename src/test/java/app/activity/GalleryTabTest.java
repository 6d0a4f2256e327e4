/*
 * Tests the start screen's gallery tab and the image browser against a fake media store registered
 * under MediaStore.AUTHORITY. Media answers every query with the same two rows in the album
 * "Camera", whatever the uri or selection; Photos also serves a cached blue PNG for every uri. The
 * item helper waits for the adapter to fill, then lays out the list so view holders exist. The
 * tests check that the chosen tab comes back on the next start, that an album opens to its photos
 * and back, that cells span a third of the width and show thumbnails, and that the browser returns
 * a multi-selection in pick order.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import lib.widget.ScrollContainer;

@RunWith(RobolectricTestRunner.class)
public class GalleryTabTest {
    /** The system's photo store, holding two photos in the album "Camera". */
    public static class Media extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // MatrixCursor takes the caller's projection as its columns, and addRow needs one
            // value per column, so callers must ask for exactly six columns. Both rows share every
            // value after the second, including the album, so they fall into one album.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"7", "a.jpg", "a", "42", "Camera", MediaStore.VOLUME_EXTERNAL_PRIMARY});
            cursor.addRow(new Object[]{"8", "b.jpg", "b", "42", "Camera", MediaStore.VOLUME_EXTERNAL_PRIMARY});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // No type is reported here; Photos overrides this with image/png.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are ignored: insert returns null, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The photo store serving its photos too: each is a blue PNG. */
    public static class Photos extends Media {
        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every uri opens the same cached file, which the thumbnail test writes before
            // registering Photos.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "blue.png"), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /**
     * Polls up to 100 times, 20 ms apart, until the adapter has items. It then lays the list out
     * at 320 by 400 so findViewHolderForAdapterPosition can return a holder; a position outside
     * that area yields null.
     */
    private static RecyclerView.ViewHolder item(RecyclerView list, int position) throws Exception {
        // The photo store is read in the background, behind a progress dialog.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.layout(0, 0, 320, 400);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void theGalleryTabOpensAPhotoOfAnAlbumAndIsKeptForTheNextStart() throws Exception {
        // Grants the media read permission before the start screen queries the store.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        Activity activity = StartScreen.start(StartScreen.createIntent(null, null, null));
        // Switches to page 1, the gallery tab, and idles the looper; the second start below
        // expects page 1 to come back.
        StartScreen.find(activity.getWindow().getDecorView(), ScrollContainer.class).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        activity = StartScreen.start(StartScreen.createIntent(null, null, null));
        View root = activity.getWindow().getDecorView();
        assertEquals(1, StartScreen.find(root, ScrollContainer.class).getCurrentItem());
        RecyclerView list = StartScreen.find(StartScreen.find(root, MediaPickerView.class), RecyclerView.class);
        // Clears the activities started so far, so the one read after the clicks is the opened
        // photo.
        shadowOf(activity).clearNextStartedActivities();
        // The album, then its photo (after the entry back to the albums).
        item(list, 0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        item(list, 1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The expected uri is the external images uri with the first row's id, 7, appended.
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"),
                shadowOf(activity).getNextStartedActivity().getData());
        // The title bar's back button leaves the album for the album list.
        ((View) ToolsTest.field(ToolsTest.field(activity, "homeBar"), "backButton")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Back at the album list, the single "Camera" album is the only item.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void theGalleryTabShowsCellsOfAThirdOfTheScreenWithTheirThumbnails() throws Exception {
        // A 200x200 blue PNG saved under the name that Photos.openFile serves.
        Bitmap blue = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(), "blue.png"))) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
        Activity activity = StartScreen.start(StartScreen.createIntent(null, null, null));
        View root = activity.getWindow().getDecorView();
        StartScreen.find(root, ScrollContainer.class).setCurrentItem(1);
        RecyclerView list = StartScreen.find(StartScreen.find(root, MediaPickerView.class), RecyclerView.class);
        View cell = item(list, 0).itemView;
        // A delta of one pixel allows for rounding when the width is split into thirds.
        assertEquals(list.getWidth() / 3f, cell.getWidth(), 1);

        // The album's thumbnail is loaded on a thread, then drawn over the cell.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        int[] at = new int[2];
        cell.getLocationInWindow(at);
        // Samples the point half-way across the cell and a third of the way down. The loop redraws
        // the whole root into the bitmap until that pixel turns blue, with up to 100 tries 20 ms
        // apart.
        int x = at[0] + cell.getWidth() / 2, y = at[1] + cell.getHeight() / 3;
        for (int i = 0; i < 100 && screen.getPixel(x, y) != Color.BLUE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            root.draw(new Canvas(screen));
        }
        assertEquals(Color.BLUE, screen.getPixel(x, y));
    }

    @Test
    public void theImageBrowserReturnsTheSelectedPhotos() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // A GET_CONTENT request that allows several items, sent explicitly to the browser class.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                .setClass(RuntimeEnvironment.getApplication(), ImageBrowserActivity.class);
        Activity activity = StartScreen.start(intent);
        MediaPickerView picker = StartScreen.find(activity.getWindow().getDecorView(), MediaPickerView.class);
        RecyclerView list = StartScreen.find(picker, RecyclerView.class);
        // Opens the album; after that, position 1 is photo 7 and position 2 is photo 8, behind the
        // entry back to the albums.
        item(list, 0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A long press starts the selection; a tap adds to it.
        item(list, 2).itemView.performLongClick();
        item(list, 1).itemView.performClick();
        picker.submitSelection();

        ClipData clip = shadowOf(activity).getResultIntent().getClipData();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Both, in the order they were picked.
        assertEquals(2, clip.getItemCount());
        assertEquals("8", clip.getItemAt(0).getUri().getLastPathSegment());
    }
}
