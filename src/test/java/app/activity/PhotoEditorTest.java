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
import lib.widget.ScrollContainer;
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
        Uri uri = Uri.parse("content://test.photos/" + name);
        // Streams without a ParcelFileDescriptor, whose close needs java.io opened to Robolectric.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new java.io.FileInputStream(file);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        });
        return uri;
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
        appliesAndUndoes(705, () -> click("+0.1°"));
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
    }

    @Test
    public void objectTool() throws Exception {
        appliesAndUndoes(615, () -> view.addObject(new CircleShape(activity)));
    }

    @Test
    public void freeCropTool() throws Exception {
        appliesAndUndoes(703, () -> { });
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
            // Left open: closing a provider's stream needs java.io opened to Robolectric (no --add-opens here).
            new java.io.DataInputStream(activity.getContentResolver().openInputStream(clipboard.getPrimaryClip().getItemAt(0).getUri())).readFully(head);
            String text = new String(head, java.nio.charset.StandardCharsets.ISO_8859_1);
            assertTrue(text, text.startsWith(magic[format]));
        }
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
        press(icon(activity.getWindow().getDecorView(), app.resources3.DrawableIds.ic_list));
        press(icon(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), toolIcon));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The image dialog's picker button, answered with a 40x30 picture of the colour. */
    private void pickImage(View dialog, int color) throws Exception {
        Uri uri = photo("pick.png", 40, 30);
        Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bm.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png"))) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        press(tip(dialog, string(227)));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, new Intent().setData(uri));
        // The picture loads behind a progress dialog, shown over the image dialog.
        settle(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Confirms the object's dialog with the button, applies the tab and returns the object's bounds in the photo. */
    private android.graphics.RectF applyObject(View dialog, int button) throws Exception {
        press(find(dialog, View.class, string(button)));
        android.graphics.RectF bounds = new android.graphics.RectF();
        ((app.shape.BaseShape) view.getObjectManager().getObjects().get(0)).getRotatedBounds(bounds);
        click(string(54));
        waitDialogs();
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) click(string(54));
        settle(() -> view.getUndoCount() == 1);
        return bounds;
    }

    @Test
    public void imageObjectDrawsThePickedImage() throws Exception {
        View dialog = addObject(app.resources3.DrawableIds.ic_image);
        pickImage(dialog, Color.rgb(200, 40, 60));
        android.graphics.RectF at = applyObject(dialog, 54);
        assertEquals(Color.rgb(200, 40, 60), view.getBitmap().getPixel((int) at.centerX(), (int) at.centerY()));
    }

    /** The image dialog's effect row: the gray filter from its list turns the image's pixels grey. */
    @Test
    public void grayFilterOnAnImageObject() throws Exception {
        View dialog = addObject(app.resources3.DrawableIds.ic_image);
        pickImage(dialog, Color.rgb(200, 40, 60));
        press(tip(dialog, string(644)));
        press(find(dialog, View.class, "filter_name_none"));
        RecyclerView groups = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class, null);
        RecyclerView filters = (RecyclerView) ((ViewGroup) groups.getParent()).getChildAt(2);
        filters.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        filters.layout(0, 0, 600, 6000);
        press((View) find(filters, TextView.class, string(560)).getParent());
        android.graphics.RectF at = applyObject(dialog, 54);
        int c = view.getBitmap().getPixel((int) at.centerX(), (int) at.centerY());
        assertTrue(Integer.toHexString(c), Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
    }

    /** The shape dialog: a strip of the object shapes, fill and outline settings, and a preview that draws. */
    @Test
    public void shapeDialogOffersTheObjectShapes() throws Exception {
        View dialog = addObject(app.resources3.DrawableIds.ic_shape);
        RecyclerView strip = find(dialog, RecyclerView.class, null);
        assertEquals(app.shape.ShapeFactory.getInstance(activity).getExtraShapes(activity).size(), strip.getAdapter().getItemCount());
        assertNotNull(find(dialog, android.widget.CheckBox.class, string(629)));
        assertNotNull(find(dialog, TextView.class, string(630)));
        assertNotNull(find(dialog, lib.widget.LabeledSlider.class, null));
        ShapeEditorView preview = find(dialog, ShapeEditorView.class, null);
        Bitmap drawn = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new android.graphics.Canvas(drawn));
        int[] p = new int[drawn.getWidth() * drawn.getHeight()];
        drawn.getPixels(p, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
        assertTrue(Arrays.stream(p).filter(c -> c != 0).count() > 1000);
    }

    /** Red picked for the fill (hex input of its colour picker), then the rect from the strip, added and applied. */
    @Test
    public void redFilledRectDrawsRed() throws Exception {
        View dialog = addObject(app.resources3.DrawableIds.ic_shape);
        press(find(dialog, lib.widget.GradientBar.class, null));
        View colors = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        press(icon(colors, app.resources3.DrawableIds.hexInput));
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.EditText.class, null).setText("#FF0000");
        click(string(54));
        press(find(colors, View.class, string(49)));
        RecyclerView strip = find(dialog, RecyclerView.class, null);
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
    }
}
