package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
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
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import androidx.recyclerview.widget.RecyclerView;

import app.curve.ColorMode;
import app.resources3.DimenIds;
import app.shape.CircleShape;
import app.storage2.FormatUtils;
import lib.widget.LabeledSlider;
import lib.widget.ScrollContainer;
import lib.widget.SplitGridView;
import app.stringkeys.ResourceUtils;

/**
 * The editor as the program starts it: PhotoViewActivity opened with a VIEW intent of an image
 * file, each tool tab opened from the Home menu, its change applied and undone with Home's undo.
 */
@RunWith(RobolectricTestRunner.class)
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
    public void mount() {
        // The undo history is kept in the app's external files folder, as on a device.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Photos.class, "test.photos");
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

    /** Writes a photo into the cache and serves it as content://test.photos/name. */
    private Uri photo(String name, int width, int height) throws Exception {
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) bm.setPixel(x, y, Color.rgb(40 + x, 90, 160 + y % 60));
        bm.setPixel(9, 9, Color.WHITE);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.parse("content://test.photos/" + name);
    }

    private void open(Intent intent) throws Exception {
        intent.setClassName(RuntimeEnvironment.getApplication(), PhotoViewActivity.class.getName());
        activity = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
        view = find(activity.getWindow().getDecorView(), ColorMode.class, null);
        // The bitmap is set on the loader's thread; its progress dialog closes after Home took the result.
        settle(() -> view.isLoaded() && view.getWidth() > 0 && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()));
    }

    private void open() throws Exception {
        open(new Intent(Intent.ACTION_VIEW, photo("photo.png", 64, 48)));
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

    /** Clicks the view with the text in the showing dialog, else in the activity. */
    private void click(String text) throws Exception {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        View v = d != null && d.isShowing() ? find(d.getWindow().getDecorView(), View.class, text) : null;
        if (v == null) v = find(activity.getWindow().getDecorView(), View.class, text);
        assertNotNull(text + " " + d, v);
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

    /** Touches at image coordinates; the fitted image is centred in the view. */
    private void touch(float... xy) {
        float s = view.getScale();
        for (int i = 0; i < xy.length; i++) xy[i] = xy[i] * s + ((i % 2 == 0 ? view.getWidth() : view.getHeight()) - (i % 2 == 0 ? view.getBitmapWidth() : view.getBitmapHeight()) * s) / 2;
        touchView(xy);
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
        open();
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
        open();
        assertEquals(64, view.getBitmapWidth());
        assertEquals(48, view.getBitmapHeight());
        assertEquals("photo.png", view.getImageInfo().getName());
        assertEquals(Color.rgb(45, 90, 167), view.getBitmap().getPixel(5, 7));
    }

    @Test
    public void opensSeveralPhotosAsPages() throws Exception {
        open(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new java.util.ArrayList<>(Arrays.asList(photo("a.png", 64, 48), photo("b.png", 30, 20)))));
        assertEquals("a.png", view.getImageInfo().getName());
        click("2/2");
        settle(() -> view.getBitmapWidth() == 30);
        assertEquals("b.png", view.getImageInfo().getName());
    }

    /** A photo whose file is gone: the loader's error says the file was not found, with the photo's URI. */
    @Test
    public void aMissingPhotoIsNotFound() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://test.photos/gone.png"));
        activity = Robolectric.buildActivity(PhotoViewActivity.class, intent.setClassName(RuntimeEnvironment.getApplication(), PhotoViewActivity.class.getName())).setup().get();
        settle(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class,
                string(21) + "\n\n" + intent.getData()) != null);
    }

    @Test
    public void colorTool() throws Exception {
        appliesAndUndoes(476, () -> {
            // The first slider dragged to its end: its bar's top half reaches the slot's maximum.
            LabeledSlider slider = find(activity.getWindow().getDecorView(), LabeledSlider.class, null);
            SeekBar bar = find(slider, SeekBar.class, null);
            SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
            drag.onStartTrackingTouch(bar);
            drag.onProgressChanged(bar, bar.getMax(), true);
            drag.onStopTrackingTouch(bar);
            assertEquals(slider.getMax(), slider.getProgress());
            assertEquals(slider.getMax(), view.getColorTuner().getValue(0));
        });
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
        appliesAndUndoes(705, () -> click("+0.1°"));
    }

    /** The Home tools in their grid order; the last view is the button that opens the order editor. */
    private java.util.List<View> homeTools() {
        return ((SplitGridView) find(activity.getWindow().getDecorView(), View.class, string(476)).getParent().getParent()).getViews();
    }

    /** Drags the order editor's row at position by rows (negative: up) with its handle, and lets go. */
    private void drag(int position, int rows) {
        RecyclerView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class, null);
        ViewGroup row = (ViewGroup) list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getChildAt(1).getLeft() + row.getChildAt(1).getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The first move hands the gesture to the drag; each next one goes a row further once the list is laid out again.
        for (int i = 0; i <= Math.abs(rows); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x, y + Math.signum(rows) * (i * row.getHeight() + 5), 0));
        }
        // Let go before the looper runs: past the list's top the drag would scroll without end.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 99, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tool dragged in the order editor keeps its place when the editor opens again; fixed rows don't move. */
    @Test
    public void toolOrderIsKept() throws Exception {
        open();
        java.util.List<View> tools = homeTools();
        View color = tools.get(0);
        tools.get(tools.size() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        drag(0, 1);
        click(string(54));
        assertEquals(color, homeTools().get(1));
        activity.finish();
        open();
        assertEquals(string(476), ((TextView) homeTools().get(1)).getText().toString());
        // The filter order editor keeps its first row (no filter) in place.
        click(string(498));
        waitDialogs();
        ViewGroup frame = (ViewGroup) find(activity.getWindow().getDecorView(), RecyclerView.class, null).getParent();
        ((ViewGroup) frame.getChildAt(1)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class, null);
        TextView first = find(list.findViewHolderForAdapterPosition(0).itemView, TextView.class, null);
        String label = first.getText().toString();
        drag(1, -1);
        assertEquals(label, first.getText().toString());
    }

    /** Fifty taps of +0.1° show 5.0° and give the size of 5.0° typed in the rotation tool. */
    @Test
    public void straightenStepsAddUpToTenths() throws Exception {
        // At this size an angle a hair under 5° crops one pixel wider than 5°.
        open(new Intent(Intent.ACTION_VIEW, photo("wide.png", 341, 230)));
        click(string(705));
        for (int i = 0; i < 50; i++) click("+0.1°");
        assertEquals(50, find(activity.getWindow().getDecorView(), LabeledSlider.class, null).getProgress());
        click(string(54));
        settle(() -> view.getUndoCount() == 1);
        int width = view.getBitmapWidth();
        click(" 1 ");
        settle(() -> view.getUndoCount() == 0);
        click(string(704));
        ((ViewGroup) find(activity.getWindow().getDecorView(), LabeledSlider.class, null).getParent()).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.EditText.class, null).setText("5.0");
        click(string(54));
        click(string(54));
        settle(() -> view.getUndoCount() == 1);
        assertEquals(width, view.getBitmapWidth());
    }

    /** After the zoom presets are edited the zoom menu's slider keeps the percent the menu rounded to. */
    @Test
    public void zoomSliderKeepsItsRounding() throws Exception {
        // Fitted to the 450 px wide view: 45.7 %, which the menu shows as 46 %.
        open(new Intent(Intent.ACTION_VIEW, photo("long.png", 984, 100)));
        int percent = Math.round(view.getScale() * 100);
        LabeledSlider slider = zoomMenu();
        ViewGroup presets = presetRow(slider);
        presets.getChildAt(presets.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(string(54));
        assertEquals(percent, slider.getProgress());
    }

    /** Opens the zoom menu with the title bar's zoom label and returns its slider. */
    private LabeledSlider zoomMenu() {
        ((View) find(activity.getWindow().getDecorView(), TextView.class, FormatUtils.formatPercentLong(Math.round(view.getScale() * 100))).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), LabeledSlider.class, null);
    }

    /** The zoom menu's row of preset buttons, between its fit and edit buttons. */
    private static ViewGroup presetRow(LabeledSlider slider) {
        return (ViewGroup) ((ViewGroup) slider.getParent().getParent()).getChildAt(2);
    }

    /** The zoom menu's preset buttons shown, then its slider's maximum. */
    private static java.util.List<String> zoomPresets(LabeledSlider slider) {
        ViewGroup presets = presetRow(slider);
        java.util.List<String> shown = new java.util.ArrayList<>();
        for (int i = 1; i < presets.getChildCount() - 1; i++) {
            if (presets.getChildAt(i).getVisibility() == View.VISIBLE) shown.add(((TextView) presets.getChildAt(i)).getText().toString());
        }
        shown.add("" + slider.getMax());
        return shown;
    }

    /** The zoom menu offers the default presets at first, and the presets and maximum edited there once the editor is opened again. */
    @Test
    public void zoomPresetsAreKept() throws Exception {
        open();
        LabeledSlider slider = zoomMenu();
        assertEquals(Arrays.asList(FormatUtils.formatPercentLong(100), FormatUtils.formatPercentLong(300), "300"), zoomPresets(slider));
        ViewGroup presets = presetRow(slider);
        presets.getChildAt(presets.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 100 % off, 50 % and 400 % on; 400 % raises the maximum.
        for (int percent : new int[]{100, 50, 400}) click(FormatUtils.formatPercentLong(percent));
        click(string(54));
        activity.finish();
        open();
        assertEquals(Arrays.asList(FormatUtils.formatPercentLong(50), FormatUtils.formatPercentLong(300), FormatUtils.formatPercentLong(400), "400"), zoomPresets(zoomMenu()));
    }

    @Test
    public void cropTool() throws Exception {
        appliesAndUndoes(697, () -> click("1 : 1"));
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
        // Redone: the tap cleared all the photo's colour around the white pixel, whose edge keeps
        // half its alpha, and applying trimmed the photo to it.
        click(" 1 ");
        settle(() -> view.getUndoCount() == 1);
        assertEquals(1, view.getBitmapWidth());
        assertEquals(1, view.getBitmapHeight());
        assertEquals(0x7fffffff, view.getBitmap().getPixel(0, 0));
    }

    @Test
    public void objectTool() throws Exception {
        appliesAndUndoes(615, () -> view.addObject(new CircleShape(activity)));
    }

    @Test
    public void freeCropTool() throws Exception {
        appliesAndUndoes(703, () -> { });
    }

    // ---- where the photo view places filter shapes and guides; trim; right-angle turns

    /** The colour the photo view draws at the image point. */
    private int shown(float x, float y) {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(shot));
        float s = view.getScale();
        return shot.getPixel(Math.round(x * s + (view.getWidth() - view.getBitmapWidth() * s) / 2), Math.round(y * s + (view.getHeight() - view.getBitmapHeight() * s) / 2));
    }

    private static boolean gray(int c) {
        return Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c);
    }

    /**
     * Gray in shape mode: the default oval is placed on the photo, the preview shows gray through it under its
     * outline and handles, tinted by a mask colour from its popup, and its drag moves the gray region. At the
     * default hardness (100) the region's edge is hard; applied again (undone first) at hardness 50 it is soft.
     */
    @Test
    public void filterShapeRegion() throws Exception {
        open();
        int[] before = pixels();
        for (int hardness : new int[] {100, 50}) {
            click(string(498));
            waitDialogs();
            find(activity.getWindow().getDecorView(), RecyclerView.class, null).scrollToPosition(43);
            pickFilter(43);
            waitDialogs();
            int row = 24;
            if (hardness == 100) {
                find(activity.getWindow().getDecorView(), ModeLabelView.class, null).performClick();
                // The oval sits in the middle, (15, 10) to (49, 38): gray shows through it, a handle sits on its corner.
                int c = shown(32, 24);
                assertTrue(Integer.toHexString(c), gray(c) && c != Color.WHITE);
                assertTrue(shown(15, 10) != before[10 * 64 + 15]);
                press(icon(activity.getWindow().getDecorView(), app.resources3.DrawableIds.ic_border_color_24dp));
                press(find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), lib.widget.ColorChip.class, null));
                c = shown(32, 24);
                assertTrue(Integer.toHexString(c), Color.red(c) > Color.green(c) + 40);
                // Dragged by (-12, -8).
                touch(32, 24, 20, 16, 20, 16);
                row = 16;
            } else {
                press(icon(activity.getWindow().getDecorView(), app.resources3.DrawableIds.ic_layers_24dp));
                SeekBar bar = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SeekBar.class, null);
                shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
                click(string(54));
            }
            click(string(54));
            waitDialogs();
            settle(() -> view.getUndoCount() == 1);
            // Pixels of the oval's row that are neither gray nor as they were: the edge's blend.
            int soft = 0;
            for (int x = 0; x < 64; x++) {
                int c = view.getBitmap().getPixel(x, row);
                if (!gray(c) && c != before[row * 64 + x]) soft++;
            }
            assertTrue("" + soft, hardness == 100 ? soft <= 2 : soft > 10);
            if (hardness == 100) {
                int moved = view.getBitmap().getPixel(20, 16), left = view.getBitmap().getPixel(45, 24);
                assertTrue(gray(moved));
                assertEquals(before[24 * 64 + 45], left);
                assertEquals(before[47 * 64 + 63], view.getBitmap().getPixel(63, 47));
                click(" 1 ");
                settle(() -> view.getUndoCount() == 0);
            }
        }
    }

    /**
     * Free crop with trim. Opened in shape mode, fresh and remembered, apply is on and the default oval gives its
     * box, its inside kept and its outside cleared. In brush mode a stroke of the 8 px brush gives the stroke's box.
     * Opened again, it starts in that mode with apply off until a stroke is painted.
     */
    @Test
    public void freeCropTrimsToTheShape() throws Exception {
        open();
        int[] before = pixels();
        // A fill colour picked earlier is remembered, but its toggle starts off: no fill.
        app.database.SettingsDatabase.getInstance().putInt("Crop.Free.BackgroundColor", Color.RED);
        for (int i = 0; i < 4; i++) {
            click(string(703));
            waitDialogs();
            View apply = find(activity.getWindow().getDecorView(), View.class, string(54));
            if (i == 3) {
                assertFalse(apply.isEnabled());
                touch(20, 20, 30, 20);
            }
            assertTrue(apply.isEnabled());
            if (i > 1) find(activity.getWindow().getDecorView(), ModeLabelView.class, null).performClick();
            if (i == 2) touch(20, 20, 40, 20, 40, 20);
            click(string(54));
            waitDialogs();
            settle(() -> view.getUndoCount() == 1);
            if (i == 2) {
                assertEquals(28, view.getBitmapWidth(), 2);
                assertEquals(8, view.getBitmapHeight(), 2);
            } else {
                assertEquals(34, view.getBitmapWidth());
                assertEquals(28, view.getBitmapHeight());
                assertEquals(before[24 * 64 + 32], view.getBitmap().getPixel(17, 14));
                assertEquals(0, Color.alpha(view.getBitmap().getPixel(0, 0)));
            }
            if (i < 3) {
                click(" 1 ");
                settle(() -> view.getUndoCount() == 0);
            }
        }
    }

    /** Perspective (with its own apply button) and quad warp: a dragged guide corner warps the photo, opaque in the quad. */
    @Test
    public void filterGuidesWarp() throws Exception {
        open();
        int[] before = pixels();
        for (int filter : new int[] {139, 638}) {
            click(string(590));
            waitDialogs();
            click(string(filter));
            waitDialogs();
            touch(0, 0, 8, 6, 16, 12, 16, 12);
            waitDialogs();
            if (filter == 139) {
                FilterButtonBar bar = find(activity.getWindow().getDecorView(), FilterButtonBar.class, null);
                ((ViewGroup) bar.getChildAt(0)).getChildAt(2).performClick();
                waitDialogs();
            }
            click(string(54));
            waitDialogs();
            int steps = filter == 139 ? 1 : 2;
            settle(() -> view.getUndoCount() == steps);
            assertEquals(0xFF, Color.alpha(view.getBitmap().getPixel(40, 30)));
            assertFalse(Arrays.equals(before, pixels()));
            before = pixels();
        }
    }

    /** Rotation keeps a right-angle turn whole: +180 and +90 of 64x48 give 64x48 and 48x64. */
    @Test
    public void rotatesByRightAngles() throws Exception {
        open();
        click(string(704));
        click("+90");
        click("+90");
        click(string(54));
        settle(() -> view.getUndoCount() == 1);
        assertEquals(64, view.getBitmapWidth());
        assertEquals(48, view.getBitmapHeight());
        assertEquals(Color.WHITE, view.getBitmap().getPixel(63 - 9, 47 - 9));
        click(string(704));
        click("+90");
        click(string(54));
        settle(() -> view.getUndoCount() == 2);
        assertEquals(48, view.getBitmapWidth());
        assertEquals(64, view.getBitmapHeight());
    }

    /** Home's save button, each format's page of the save dialog and its clipboard tile: the clip is the file. */
    @Test
    public void savesEachFormat() throws Exception {
        open();
        String[] magic = {"\u00ff\u00d8\u00ff", "\u0089PNG", "GIF8", "RIFF", "%PDF"};
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        for (int format = 0; format < magic.length; format++) {
            clipboard.clearPrimaryClip();
            click(string(382));
            ScrollContainer pager = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ScrollContainer.class, null);
            ((View) find(pager.getChildAt(format), TextView.class, string(329)).getParent()).performClick();
            settle(() -> clipboard.hasPrimaryClip() && !ShadowDialog.getLatestDialog().isShowing());
            byte[] head = new byte[4];
            try (java.io.DataInputStream in = new java.io.DataInputStream(activity.getContentResolver().openInputStream(clipboard.getPrimaryClip().getItemAt(0).getUri()))) {
                in.readFully(head);
            }
            String text = new String(head, java.nio.charset.StandardCharsets.ISO_8859_1);
            assertTrue(text, text.startsWith(magic[format]));
        }
    }

    /** The share dialog's edit mode: the target dragged by its handle is highlighted, and let go it is drawn as before. */
    @Test
    public void draggedShareTargetIsHighlightedUntilLetGo() throws Exception {
        open();
        android.content.ComponentName target = new android.content.ComponentName("test.share", "test.share.Send");
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(target).exported = true;
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(target, filter);
        click(string(382));
        ScrollContainer pager = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ScrollContainer.class, null);
        press((View) find(pager.getChildAt(0), TextView.class, string(384)).getParent());
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        press(icon(dialog, app.resources3.DrawableIds.EDIT));
        RecyclerView grid = find(dialog, RecyclerView.class, null);
        ShareTargetAdapter.ShareViewHolder holder = (ShareTargetAdapter.ShareViewHolder) grid.findViewHolderForAdapterPosition(0);
        dragsHighlighted(grid, holder.itemView, holder.badgeView);
    }

    /** Drags the list's item by its handle and lets go: highlighted (a colour) while dragged, its own background after. */
    static void dragsHighlighted(RecyclerView list, View item, View handle) {
        long t = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(highlighted(item));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(highlighted(item));
    }

    private static boolean highlighted(View item) {
        return item.getBackground() instanceof android.graphics.drawable.ColorDrawable
                && ((android.graphics.drawable.ColorDrawable) item.getBackground()).getColor() != 0;
    }

    /** Draws the window into a bitmap, as the screen does, and gives its first shown list. */
    private static RecyclerView draw(View window) {
        window.draw(new android.graphics.Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        return find(window, RecyclerView.class, null);
    }

    /** Lists the code makes, with their scrollbars kept on screen: the effect tab's filters, the emoji dialog's grid. */
    @Test
    public void theFilterListAndTheEmojiDialogAreDrawn() throws Exception {
        open();
        click(string(498));
        waitDialogs();
        assertNotNull(draw(activity.getWindow().getDecorView()));
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        click(string(615));
        // The tool list button, then the emoji tool in its popup.
        ((ViewGroup) find(activity.getWindow().getDecorView(), lib.widget.SplitGridView.class, null).getChildAt(0)).getChildAt(0).performClick();
        ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(draw(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }

    // Object tab: image and shape objects added through its tool list, drawn into the photo on apply.

    /** The shown image view whose drawable was made from the resource id. */
    private static View icon(View v, int id) {
        if (v instanceof android.widget.ImageView && v.isShown() && ((android.widget.ImageView) v).getDrawable() != null
                && shadowOf(((android.widget.ImageView) v).getDrawable()).getCreatedFromResId() == id) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = icon(((ViewGroup) v).getChildAt(i), id);
            if (f != null) return f;
        }
        return null;
    }

    /** The shown view with the tooltip. */
    private static View tip(View v, String tip) {
        if (v.isShown() && tip.equals(String.valueOf(v.getTooltipText()))) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = tip(((ViewGroup) v).getChildAt(i), tip);
            if (f != null) return f;
        }
        return null;
    }

    private static void press(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a 160x120 photo in the Object tab, picks the tool from its list and returns the tool's dialog. */
    private View addObject(int toolIcon) throws Exception {
        open(new Intent(Intent.ACTION_VIEW, photo("photo.png", 160, 120)));
        click(string(615));
        waitDialogs();
        return tool(toolIcon);
    }

    private View tool(int toolIcon) throws Exception {
        press(icon(activity.getWindow().getDecorView(), app.resources3.DrawableIds.ic_list));
        press(icon(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), toolIcon));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The image dialog's picker button, answered with a 40x30 picture of the colour. */
    private void pickImage(View dialog, int color) throws Exception {
        Uri uri = photo(color + ".png", 40, 30);
        Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bm.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(), color + ".png"))) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        press(tip(dialog, string(227)));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, new Intent().setData(uri));
        // The picture loads behind a progress dialog, shown over the image dialog.
        settle(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Confirms the object's dialog with the button, applies the tab and returns the last object's bounds in the photo. */
    private android.graphics.RectF applyObject(View dialog, int button) throws Exception {
        press(find(dialog, View.class, string(button)));
        android.graphics.RectF bounds = bounds();
        click(string(54));
        waitDialogs();
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) click(string(54));
        settle(() -> view.getUndoCount() == 1);
        return bounds;
    }

    private android.graphics.RectF bounds() {
        java.util.List<?> objects = view.getObjectManager().getObjects();
        android.graphics.RectF bounds = new android.graphics.RectF();
        ((app.shape.BaseShape) objects.get(objects.size() - 1)).getRotatedBounds(bounds);
        return bounds;
    }

    /** Two pictures, the first dragged aside before the second is added: both are drawn at their places. */
    @Test
    public void imageObjectDrawsThePickedImage() throws Exception {
        View dialog = addObject(app.resources3.DrawableIds.ic_image);
        pickImage(dialog, Color.rgb(200, 40, 60));
        press(find(dialog, View.class, string(54)));
        android.graphics.RectF first = bounds();
        touch(first.centerX(), first.centerY(), first.centerX() - 30, first.centerY() - 20, first.centerX() - 30, first.centerY() - 20);
        first = bounds();
        dialog = tool(app.resources3.DrawableIds.ic_image);
        pickImage(dialog, Color.rgb(30, 200, 60));
        android.graphics.RectF at = applyObject(dialog, 54);
        assertEquals(Color.rgb(200, 40, 60), view.getBitmap().getPixel((int) first.left + 2, (int) first.top + 2));
        assertEquals(Color.rgb(30, 200, 60), view.getBitmap().getPixel((int) at.centerX(), (int) at.centerY()));
    }

    /** The image dialog's effect row: the gray filter from its list turns the image's pixels grey. */
    @Test
    public void grayFilterOnAnImageObject() throws Exception {
        View dialog = addObject(app.resources3.DrawableIds.ic_image);
        pickImage(dialog, Color.rgb(200, 40, 60));
        press(tip(dialog, string(644)));
        press(find(dialog, View.class, "filter_name_none"));
        // The dialog's lists as shown: the filters are scrolled down to the gray one.
        RecyclerView groups = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class, null);
        RecyclerView filters = (RecyclerView) ((ViewGroup) groups.getParent()).getChildAt(2);
        for (int i = 0; i < 20 && find(filters, TextView.class, string(560)) == null; i++) filters.scrollBy(0, filters.getHeight() / 2);
        press((View) find(filters, TextView.class, string(560)).getParent());
        android.graphics.RectF at = applyObject(dialog, 54);
        int c = view.getBitmap().getPixel((int) at.centerX(), (int) at.centerY());
        assertTrue(Integer.toHexString(c), Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
    }

    /** The object panel's layer list: the layer dragged by its handle is highlighted until let go. */
    @Test
    public void draggedLayerIsHighlightedUntilLetGo() throws Exception {
        View dialog = addObject(app.resources3.DrawableIds.ic_image);
        pickImage(dialog, Color.rgb(200, 40, 60));
        press(find(dialog, View.class, string(54)));
        press(icon(activity.getWindow().getDecorView(), app.resources3.DrawableIds.ic_layers));
        RecyclerView list = find(find(activity.getWindow().getDecorView(), LayerView.class, null), RecyclerView.class, null);
        View item = list.findViewHolderForAdapterPosition(0).itemView;
        dragsHighlighted(list, item, icon(item, app.resources3.DrawableIds.icDragHandle));
    }

    /** The image dialog's brush crop: after a stroke, the undo button takes it back and the redo button brings it again. */
    @Test
    public void brushUndoAndRedoButtonsInTheImageDialog() throws Exception {
        View dialog = addObject(app.resources3.DrawableIds.ic_image);
        pickImage(dialog, Color.rgb(200, 40, 60));
        app.curve.ImageEditorView editor = find(dialog, app.curve.ImageEditorView.class, null);
        while (editor.getMode() != 3) press(find(dialog, ModeLabelView.class, null));
        long t = SystemClock.uptimeMillis();
        float x = editor.getWidth() / 2f, y = editor.getHeight() / 2f;
        for (int i = 0; i < 3; i++) {
            editor.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : i == 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x + 10 * i, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, editor.getBrushUndoCount());
        Object panel = ToolsTest.field(find(dialog, ImageEditorView.class, null), "brushPanel");
        press((View) ToolsTest.field(panel, "undoButton"));
        assertEquals(0, editor.getBrushUndoCount());
        press((View) ToolsTest.field(panel, "redoButton"));
        assertEquals(1, editor.getBrushUndoCount());
    }

    /** The colour dialog's presets: a colour added, then dragged in the edit dialog, is highlighted until let go. */
    @Test
    public void draggedPresetColourIsHighlightedUntilLetGo() throws Exception {
        View dialog = addObject(app.resources3.DrawableIds.ic_shape);
        press(find(dialog, lib.widget.GradientBar.class, null));
        View colors = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        press(icon(colors, app.resources3.DrawableIds.addPreset));
        press(icon(colors, app.resources3.DrawableIds.editIcon));
        RecyclerView grid = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class, null);
        ViewGroup item = (ViewGroup) grid.findViewHolderForAdapterPosition(0).itemView;
        dragsHighlighted(grid, item, item.getChildAt(1));
    }

    /** The text dialog's Warp button: off, on once a shape is picked in the warp dialog; Perspective stays off. */
    @Test
    public void textWarpButtonIsOnOnlyWithAWarp() throws Exception {
        View dialog = addObject(app.resources3.DrawableIds.ic_text);
        click(string(644));
        TextView warp = rowButton(dialog, 638), perspective = rowButton(dialog, 139);
        assertEquals(string(89), warp.getText().toString());
        press(warp);
        View warpDialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        press(find(warpDialog, View.class, string(618)));
        ViewGroup pages = find(warpDialog, ScrollContainer.class, null);
        press(((ViewGroup) ((ViewGroup) pages.getChildAt(1)).getChildAt(0)).getChildAt(0));
        click(string(54));
        assertEquals(string(88), warp.getText().toString());
        assertEquals(string(89), perspective.getText().toString());
    }

    /** The button in the text dialog's row labelled with the string. */
    private TextView rowButton(View dialog, int label) {
        ViewGroup row = (ViewGroup) find(dialog, TextView.class, string(label)).getParent();
        return (TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(0);
    }

    /**
     * The shape dialog: its preview shows the shape's outline at first open. Red picked for the fill
     * (hex input of its colour picker), the shadow's distance slider to its end, then the rect
     * from the strip of object shapes, added and applied.
     */
    @Test
    public void redFilledRectDrawsRed() throws Exception {
        View dialog = addObject(app.resources3.DrawableIds.ic_shape);
        ShapeEditorView preview = find(dialog, ShapeEditorView.class, null);
        Bitmap drawn = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new android.graphics.Canvas(drawn));
        int[] p = new int[drawn.getWidth() * drawn.getHeight()];
        drawn.getPixels(p, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
        assertTrue(Arrays.stream(p).filter(c -> Color.alpha(c) > 128 && Color.red(c) < 128).count() > 100);
        press(find(dialog, lib.widget.GradientBar.class, null));
        View colors = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        press(icon(colors, app.resources3.DrawableIds.hexInput));
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.EditText.class, null).setText("#FF0000");
        click(string(54));
        press(find(colors, View.class, string(49)));
        View distance = find(dialog, View.class, string(138));
        while (!(distance instanceof LabeledSlider)) distance = (View) distance.getParent();
        SeekBar bar = find(distance, SeekBar.class, null);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, bar.getMax(), true);
        RecyclerView strip = find(dialog, RecyclerView.class, null);
        assertEquals(app.shape.ShapeFactory.getInstance(activity).getExtraShapes(activity).size(), strip.getAdapter().getItemCount());
        strip.measure(View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        strip.layout(0, 0, 6000, strip.getMeasuredHeight());
        java.util.List<?> shapes = app.shape.ShapeFactory.getInstance(activity).getExtraShapes(activity);
        for (int i = 0; i < shapes.size(); i++) {
            if ("Rect".equals(((app.shape.ShapeFactory.ShapeEntry) shapes.get(i)).getName())) press(strip.findViewHolderForAdapterPosition(i).itemView);
        }
        android.graphics.RectF at = applyObject(dialog, 73);
        assertEquals(Color.RED, view.getBitmap().getPixel((int) at.centerX(), (int) at.centerY()));
        // A rect, not the oval the dialog starts with: its corner is red too.
        assertEquals(Color.RED, view.getBitmap().getPixel((int) at.left + 1, (int) at.top + 1));
        // The shadow, down and right of it.
        int shadow = view.getBitmap().getPixel((int) at.right + 4, (int) at.bottom + 4);
        assertTrue(Integer.toHexString(shadow), Color.green(shadow) < 40);
    }
}
