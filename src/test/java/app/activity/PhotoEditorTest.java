package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import androidx.recyclerview.widget.RecyclerView;

import app.curve.ColorMode;
import app.resources3.DimenIds;
import app.shape.CircleShape;
import lib.widget.ScrollContainer;
import app.stringkeys.ResourceUtils;

/**
 * The editor as the program starts it: PhotoViewActivity opened with a VIEW intent of an image
 * file, each tool tab opened from the Home menu, its change applied and undone with Home's undo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class PhotoEditorTest {
    private PhotoViewActivity activity;
    private ColorMode view;

    /** Serves the test's files as content URIs, the way a gallery app hands a photo over. */
    public static class Photos extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        private File file(Uri uri) { return new File(getContext().getCacheDir(), uri.getLastPathSegment()); }
        @Override public android.database.Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(new String[] {"_display_name", "_size"});
            c.addRow(new Object[] {uri.getLastPathSegment(), file(uri).length()});
            return c;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(file(uri), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Uri insert(Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void logs() {
        ShadowLog.stream = System.out;
        // The undo history is kept in the app's external files folder, as on a device.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    /** Runs the main looper until done holds; the editor's own work runs on threads. */
    static void settle(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("editor did not finish");
    }

    private void open(int width, int height) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) bm.setPixel(x, y, Color.rgb(40 + x, 90, 160 + y % 60));
        bm.setPixel(9, 9, Color.WHITE);
        File file = new File(context.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(Photos.class, "test.photos");
        Uri uri = Uri.parse("content://test.photos/photo.png");
        // Streams without a ParcelFileDescriptor, whose close needs java.io opened to Robolectric.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new java.io.FileInputStream(file);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        });
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setClassName(context, PhotoViewActivity.class.getName());
        activity = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
        view = find(activity.getWindow().getDecorView(), ColorMode.class, null);
        settle(() -> view.isLoaded() && view.getWidth() > 0);
    }

    static void dump(View v, String indent) {
        System.out.println(indent + v.getClass().getSimpleName() + (v.isShown() ? "" : " (hidden)") + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    /** The first view of type, and with the text or content description when text is given. */
    static <T> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && v.isShown() && (text == null || text.equals(String.valueOf(v.getContentDescription()))
                || (v instanceof TextView && text.equals(((TextView) v).getText().toString())))) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    private void click(String text) throws Exception {
        View root = ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                ? ShadowDialog.getLatestDialog().getWindow().getDecorView() : activity.getWindow().getDecorView();
        View v = find(root, View.class, text);
        assertNotNull(text, v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String string(int id) {
        return ResourceUtils.getString(activity, id);
    }

    private int[] pixels() {
        Bitmap b = view.getBitmap();
        int[] p = new int[b.getWidth() * b.getHeight() + 2];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        p[p.length - 2] = b.getWidth();
        p[p.length - 1] = b.getHeight();
        return p;
    }

    private void touch(float... xy) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float s = view.getScale();
            float ox = (view.getWidth() - view.getBitmapWidth() * s) / 2, oy = (view.getHeight() - view.getBitmapHeight() * s) / 2;
            view.onTouchEvent(MotionEvent.obtain(t, t + i, action, ox + xy[i] * s, oy + xy[i + 1] * s, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    interface Change {
        void run() throws Exception;
    }

    /** Touches in view coordinates (the curve and level tools work there). */
    private void touchView(float... xy) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.onTouchEvent(MotionEvent.obtain(t, t + i, action, xy[i], xy[i + 1], 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitDialogs() throws Exception {
        settle(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()
                || find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), View.class, string(54)) != null
                || find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), View.class, string(382)) != null);
    }

    /**
     * Opens the tool from the Home menu, lets change do what the tool's controls do, applies it
     * with the title bar's button, checks the photo changed, and undoes it with Home's undo.
     */
    private void appliesAndUndoes(int menuTitle, Change change) throws Exception {
        open(64, 48);
        int[] before = pixels();
        click(string(menuTitle));
        waitDialogs();
        change.run();
        waitDialogs();
        click(string(54));
        waitDialogs();
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) click(string(54));
        settle(() -> view.getUndoCount() == 1);
        assertFalse(Arrays.equals(before, pixels()));
        settle(() -> find(activity.getWindow().getDecorView(), TextView.class, " 1 ") != null);
        click(" 1 ");
        settle(() -> view.getUndoCount() == 0);
        assertTrue(Arrays.equals(before, pixels()));
    }

    @Test
    public void opensThePhotoOfAViewIntent() throws Exception {
        open(64, 48);
        assertEquals(64, view.getBitmapWidth());
        assertEquals(48, view.getBitmapHeight());
        assertEquals("photo.png", view.getImageInfo().getName());
        assertEquals(Color.rgb(45, 90, 167), view.getBitmap().getPixel(5, 7));
    }

    @Test
    public void colorTool() throws Exception {
        appliesAndUndoes(476, () -> view.getColorTuner().setValue(1, 60));
    }

    @Test
    public void drawingTool() throws Exception {
        appliesAndUndoes(605, () -> touch(10, 10, 30, 20, 50, 30));
    }

    @Test
    public void cloneTool() throws Exception {
        appliesAndUndoes(610, () -> {
            view.setCloneMode(3);
            touch(50, 40, 50, 40);
            view.setCloneMode(1);
            touch(5, 5, 20, 10);
        });
    }

    @Test
    public void pixelTool() throws Exception {
        appliesAndUndoes(608, () -> {
            touch(20, 20, 20, 20);
            touch(view.getBitmapWidth() / 2f, view.getBitmapHeight() / 2f, view.getBitmapWidth() / 2f, view.getBitmapHeight() / 2f);
        });
    }

    @Test
    public void rotationTool() throws Exception {
        appliesAndUndoes(704, () -> click("+90"));
    }

    @Test
    public void straightenTool() throws Exception {
        appliesAndUndoes(705, () -> view.setRotationAngle(5));
    }

    @Test
    public void cropTool() throws Exception {
        appliesAndUndoes(697, () -> view.setCropRatio(1, 1));
    }

    @Test
    public void resizeTool() throws Exception {
        appliesAndUndoes(706, () -> view.setResizeByRatio(50));
    }

    @Test
    public void fitTool() throws Exception {
        appliesAndUndoes(713, () -> view.setResizeSize(80, 80));
    }

    @Test
    public void curveTool() throws Exception {
        appliesAndUndoes(484, () -> {
            touchView(4, 4, 4, 4);
            float x = view.getWidth() / 2f - 1, y = view.getHeight() / 2f - 1;
            touchView(x, y, x, y - 40, x, y - 80);
        });
    }

    @Test
    public void levelTool() throws Exception {
        appliesAndUndoes(485, () -> {
            touchView(2, 2, 2, 2);
            int r = ResourceUtils.getDimensionPixelSize(activity, DimenIds.dimenLowerK);
            float y = view.getHeight() - 7 * r - 1;
            touchView(r, y, r + view.getWidth() / 6f, y, r + view.getWidth() / 3f, y);
        });
    }

    private void pickFilter(int position) {
        RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class, null);
        assertNotNull(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 600);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void effectFilter() throws Exception {
        appliesAndUndoes(498, () -> pickFilter(3));
    }

    @Test
    public void effect2Filter() throws Exception {
        appliesAndUndoes(499, () -> pickFilter(1));
    }

    @Test
    public void frameFilter() throws Exception {
        appliesAndUndoes(500, () -> pickFilter(1));
    }

    @Test
    public void correctionFilter() throws Exception {
        appliesAndUndoes(590, () -> {
            click(string(591));
            touch(20, 20, 20, 20);
        });
    }

    @Test
    public void denoiseFilter() throws Exception {
        appliesAndUndoes(600, () -> click(string(601)));
    }

    @Test
    public void cutoutTool() throws Exception {
        appliesAndUndoes(606, () -> {
            view.setCutoutMode(1);
            touch(30, 20, 30, 20);
        });
    }

    @Test
    public void objectTool() throws Exception {
        appliesAndUndoes(615, () -> view.addObject(new CircleShape(activity)));
    }

    @Test
    public void freeCropTool() throws Exception {
        appliesAndUndoes(703, () -> { });
    }

    /** Home's save button, the format's page in the save dialog, its "Save as" tile, and its Save. */
    private byte[] saveAs(int format, File folder) throws Exception {
        click(string(382));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ScrollContainer pager = find(dialog, ScrollContainer.class, null);
        View label = find(pager.getChildAt(format), TextView.class, string(386));
        assertNotNull(label);
        ((View) label.getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(string(382));
        settle(() -> folder.listFiles().length > 0 && folder.listFiles()[0].length() > 0
                && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()));
        File f = folder.listFiles()[0];
        byte[] head = new byte[12];
        try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
            assertEquals(12, in.read(head));
        }
        return head;
    }

    private byte[] saveFormat(int format) throws Exception {
        open(64, 48);
        File folder = new File(activity.getCacheDir(), "out" + format);
        folder.mkdirs();
        AppSettings.setExternalLocation(folder.getAbsolutePath());
        return saveAs(format, folder);
    }

    private static String ascii(byte[] b, int from, int to) {
        return new String(b, from, to - from, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    @Test
    public void savesJpeg() throws Exception {
        byte[] h = saveFormat(0);
        assertEquals((byte) 0xFF, h[0]);
        assertEquals((byte) 0xD8, h[1]);
    }

    @Test
    public void savesPng() throws Exception {
        assertEquals("PNG", ascii(saveFormat(1), 1, 4));
    }

    @Test
    public void savesGif() throws Exception {
        assertEquals("GIF8", ascii(saveFormat(2), 0, 4));
    }

    @Test
    public void savesWebp() throws Exception {
        byte[] h = saveFormat(3);
        assertEquals("RIFF", ascii(h, 0, 4));
        assertEquals("WEBP", ascii(h, 8, 12));
    }

    @Test
    public void savesPdf() throws Exception {
        assertEquals("%PDF", ascii(saveFormat(4), 0, 4));
    }
}
