/*
 * Drives each tool activity under Robolectric on small generated inputs and checks the files or
 * bitmaps it produces. photo writes single-color PNGs into the cache. entry turns them into
 * FileEntry objects, and share turns files into content URIs like those another app hands over.
 * Results go either to a file opened through an output supplier from output, or to the document
 * tree from TreeDocuments, chosen through the save dialog with OutputFolderTest.click. Tasks run
 * on their own threads, so waitFor polls a condition while idling the main looper, and field, call
 * and hasBitmap reach private members by reflection.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.EditText;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import app.provider.ShareDatabaseHelper;
import app.stringkeys.ResourceUtils;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.LBitmapCodec;
import lib.image.bitmap.PdfPageRenderer;
import lib.widget.BaseDialog;
import libcore.io.ForwardingOs;
import libcore.io.Libcore;
import libcore.io.Os;
import units.PpiOptions;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    /**
     * Files go under cache/in, so a later call with the same name overwrites the earlier one.
     * Quality 100 has no effect for PNG, which is lossless.
     */
    private static File photo(Context context, String name, int width, int height, int color) throws Exception {
        File dir = new File(context.getCacheDir(), "in");
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return file;
    }

    /**
     * The entry is loaded right away, so it describes the file as it was at this moment, even if
     * the file changes later.
     */
    private static FileEntry entry(Context context, File file) {
        FileEntry entry = new FileEntry(file.getPath(), null, 0);
        entry.loadInfo(context, Locale.US);
        return entry;
    }

    /** Content URIs for the files, as another app would share them. */
    static ArrayList<Uri> share(File... files) {
        // Every file is recorded with the generic binary MIME type, whatever its contents.
        ArrayList<ShareDatabaseHelper.ShareItem> items = new ArrayList<>();
        for (File file : files) {
            items.add(new ShareDatabaseHelper.ShareItem(file.getPath(), "application/octet-stream"));
        }
        // The insert gives each item its uri, which is read back afterwards, so the returned list
        // matches the order of the arguments.
        ShareDatabaseHelper.getInstance().insertDataList(items);
        ArrayList<Uri> uris = new ArrayList<>();
        for (ShareDatabaseHelper.ShareItem item : items) {
            uris.add(item.uri);
        }
        return uris;
    }

    private static Uri output(File file) {
        // Robolectric's content resolver opens output streams only through suppliers registered
        // for a URI. This supplier opens a new FileOutputStream on each request, so a second open
        // truncates the file.
        Uri uri = Uri.fromFile(file);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        return uri;
    }

    /** Lets background tasks run and their results reach the main thread. */
    private static void waitFor(BooleanSupplier done) throws Exception {
        // Polls up to 500 times at 20 ms, about 10 seconds in all. Each pass idles the main
        // looper, so results posted from background threads are delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One last pause and idle lets work posted just after the condition turned true finish. A
        // condition still false after the loop fails the assertion here.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    static Object field(Object object, String name) throws Exception {
        // Walks up from the runtime class, so fields declared in a superclass are found too.
        // NoSuchFieldException escapes only after Object itself has been searched.
        for (Class<?> c = object.getClass(); ; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    private static void call(Object object, String name) throws Exception {
        // Unlike field, only the runtime class is searched, and only for a method with no
        // parameters.
        Method method = object.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(object);
    }

    private static Bitmap savedBitmap(Object activity, String holder) throws Exception {
        // A bitmap with alpha is scanned first, behind BaseDialog's progress dialog.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().getClass().getEnclosingClass() != BaseDialog.class);
        return ((BitmapHolder) field(activity, holder)).getBitmap();
    }

    @Test
    public void cropPuzzleCutsAPhotoIntoTiles() throws Exception {
        // The folder returned is where files written into the picked tree end up, so the test
        // reads the results from it directly.
        File dir = TreeDocuments.install();
        ToolCropPuzzleActivity activity = Robolectric.buildActivity(ToolCropPuzzleActivity.class).setup().get();
        activity.cropView.loadImage(share(photo(activity, "p.png", 300, 300, Color.BLUE)).get(0));
        View saveButton = (View) field(activity, "saveButton");
        // The save button is enabled only after the photo has loaded, so clicking it earlier could
        // find nothing to save.
        waitFor(saveButton::isEnabled);

        // This sequence of dialog clicks, with the tree picked between them, is repeated in each
        // test below that saves into a document tree.
        saveButton.performClick();
        OutputFolderTest.click(activity, 390);
        TreeDocuments.pick(activity);
        OutputFolderTest.click(activity, 382);
        OutputFolderTest.click(activity, 61);
        // The default grid is three by three.
        waitFor(() -> new File(dir, "p_9.jpg").length() > 0);
        // The folder holds just the nine tiles, named p_1 to p_9. p_9 is waited on because it is
        // the last one written.
        assertEquals(9, dir.list().length);
        // The 300-pixel-wide photo split into three columns gives tiles 300 / 3 = 100 pixels wide.
        assertEquals(100, BitmapFactory.decodeFile(new File(dir, "p_5.jpg").getPath()).getWidth());
    }

    @Test
    public void zipHoldsEveryPhoto() throws Exception {
        ToolZipActivity activity = Robolectric.buildActivity(ToolZipActivity.class).setup().get();
        ArrayList<FileEntry> items = new ArrayList<>(Arrays.asList(
                entry(activity, photo(activity, "a.png", 10, 10, Color.RED)), entry(activity, photo(activity, "b.png", 10, 10, Color.GREEN))));
        File zip = new File(activity.getCacheDir(), "photos.zip");
        // One-element arrays let the anonymous listener store a result that the waiting lambda can
        // read.
        boolean[] finished = {false};
        // finished turns true only on a setRunning call with no message and no cancel, which the
        // test treats as success.
        new ZipSaveTask(activity, items, output(zip), 9, null, "UTF-8", new ZipSaveTask.ZipSaveListener() {
            @Override
            public void setRunning(String message, String title, boolean cancelled) {
                finished[0] = message == null && !cancelled;
            }

            @Override
            public void onProgress(int percent, CharSequence message) {
            }
        }).start2();
        waitFor(() -> finished[0]);
        try (ZipFile file = new ZipFile(zip)) {
            assertEquals(2, file.size());
            // getSize is the uncompressed size of the entry, so it matching the source length
            // shows that all of b.png's bytes went in.
            assertEquals(new File(items.get(1).path).length(), file.getEntry("b.png").getSize());
        }
    }

    @Test
    public void zipNamesTheEntryThatFailed() throws Exception {
        ToolZipActivity activity = Robolectric.buildActivity(ToolZipActivity.class).setup().get();
        File gone = photo(activity, "gone.png", 10, 10, Color.RED);
        ArrayList<FileEntry> items = new ArrayList<>(Arrays.asList(entry(activity, gone)));
        // The entry has already loaded its details, so it still lists the file, and reading the
        // file fails only while the zip is being written.
        gone.delete();
        StringBuilder log = new StringBuilder();
        String[] error = {null};
        new ZipSaveTask(activity, items, output(new File(activity.getCacheDir(), "x.zip")), 9, null, "UTF-8", new ZipSaveTask.ZipSaveListener() {
            @Override
            public void setRunning(String message, String title, boolean cancelled) {
                error[0] = message;
            }

            @Override
            public void onProgress(int percent, CharSequence message) {
                log.append(message);
            }
        }).start2();
        waitFor(() -> error[0] != null);
        // The progress log must begin with the file name, " : " and the same message passed to
        // setRunning. Passing the log as the assertion message shows what was written if the check
        // fails.
        assertTrue(log.toString(), log.toString().startsWith("gone.png : " + error[0]));
    }

    @Test
    public void pdfHasAPagePerPhotoAndAGroupBookmark() throws Exception {
        ToolPdfActivity activity = Robolectric.buildActivity(ToolPdfActivity.class).setup().get();
        FileEntry first = entry(activity, photo(activity, "a.png", 20, 10, Color.RED));
        FileEntry second = entry(activity, photo(activity, "b.png", 20, 10, Color.GREEN));
        // Indexes 0 and 1 line up with the two names "" and "G" in the list passed below, so the
        // second photo falls in the named group.
        first.index = 0;
        second.index = 1;
        File pdf = new File(activity.getCacheDir(), "a.pdf");
        boolean[] finished = {false};
        new PdfSaveTask(activity, new ArrayList<>(Arrays.asList(first, second)), new ArrayList<>(Arrays.asList("", "G")),
                output(pdf), 90, Color.WHITE, new HashMap(), true, 72, new File(activity.getCacheDir(), "t.jpg").getPath(),
                new PdfSaveTask.ProgressCallback() {
                    @Override
                    public void onProgress(int percent, CharSequence text) {
                    }

                    @Override
                    public void onFinished(String errorMessage, String errorId, boolean cancelled) {
                        finished[0] = errorMessage == null && !cancelled;
                    }
                }).start2();
        waitFor(() -> finished[0]);
        // ISO-8859-1 maps each byte to exactly one char, so binary streams survive and the text
        // searches below see the raw file.
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF"));
        // A limit of -1 keeps trailing empty pieces, so pieces minus one counts every occurrence
        // of "/Type/Page/". The trailing slash keeps "/Type/Pages" from counting.
        assertEquals(2, text.split("/Type/Page/", -1).length - 1);
        // Each 20x10 photo becomes a page with a MediaBox of 20 by 10.
        assertTrue(text.contains("/MediaBox[0 0 20 10]"));
        // The second group's bookmark carries its name, "G" in UTF-16.
        assertTrue(text.contains("<FEFF0047>"));
        // The outline root's /Last is its last direct child, that group, not the bookmark under it.
        Matcher group = Pattern.compile("(\\d+) 0 obj\r\n<</Title <FEFF0047>").matcher(text);
        assertTrue(group.find());
        // (?s) lets .* cross line breaks, so the pattern can match anywhere in the whole file.
        assertTrue(text.matches("(?s).*/Type/Outlines/First \\d+ 0 R/Last " + group.group(1) + " 0 R.*"));
    }

    @Test
    public void pdfSaveDialogOffersTheFolderUsedLast() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, ToolPdfActivity.class).setAction(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, share(photo(context, "a.png", 20, 10, Color.RED)));
        ToolPdfActivity activity = Robolectric.buildActivity(ToolPdfActivity.class, intent).setup().get();
        View saveButton = (View) field(activity, "saveButton");
        waitFor(saveButton::isEnabled);
        // The folder is typed where the system picker is off, which Settings offers before Android 10.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        AppSettings.setSafEnabled(false);
        try {
            String path = new File(activity.getCacheDir(), "pdfs/doc").getPath();
            saveButton.performClick();
            // Types the folder path into the dialog's text field, found without a text filter.
            OutputFolderTest.find(activity, EditText.class, null).setText(path);
            OutputFolderTest.click(activity, 382);
            // The button labelled with resource 49 has to become enabled before the click will
            // act.
            waitFor(() -> OutputFolderTest.find(activity, View.class, ResourceUtils.getString(activity, 49)).isEnabled());
            OutputFolderTest.click(activity, 49);

            // Opening the dialog a second time must show the path typed the first time.
            saveButton.performClick();
            assertEquals(path, OutputFolderTest.find(activity, EditText.class, null).getText().toString());
        } finally {
            AppSettings.setSafEnabled(true);
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void pdfPhotoListComesBackADayLater() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, ToolPdfActivity.class).setAction(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, share(photo(context, "a.png", 20, 10, Color.RED)));
        ActivityController<ToolPdfActivity> controller = Robolectric.buildActivity(ToolPdfActivity.class, intent).setup();
        // The adapter's items list and its store's directory and fileName fields are read by
        // reflection, since none of them is public.
        waitFor(((View) field(controller.get(), "saveButton"))::isEnabled);
        Object adapter = field(controller.get(), "adapter");
        String path = ((FileEntry) ((ArrayList<?>) field(adapter, "items")).get(0)).path;
        Bundle state = new Bundle();
        // The bundle keeps what survives when the process ends. After this, the store's file is
        // dated back two days (2 × 24 × 60 × 60 × 1000 = 172,800,000 ms).
        controller.pause().saveInstanceState(state).stop();
        // The system ends the process; the user comes back the next day.
        new File((String) field(field(adapter, "store"), "directory"), (String) field(field(adapter, "store"), "fileName"))
                .setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
        // Robolectric leaves the platform's remove undone; this does it on the JVM.
        Os os = Libcore.os;
        // compareAndSetOs swaps only if Libcore.os is still the saved instance. The finally block
        // swaps the saved one back in, so later tests get the usual remove.
        Libcore.compareAndSetOs(os, new ForwardingOs(os) {
            @Override
            public void remove(String file) {
                new File(file).delete();
            }
        });
        try {
            // setup(state) recreates the activity from the saved bundle with the same intent, as
            // the system would after the process ended.
            ToolPdfActivity restored = Robolectric.buildActivity(ToolPdfActivity.class, intent).setup(state).get();
            waitFor(((View) field(restored, "saveButton"))::isEnabled);
            // Each restored item must still be the shared photo.
            for (Object item : (ArrayList<?>) field(field(restored, "adapter"), "items")) {
                assertEquals(path, ((FileEntry) item).path);
            }
        } finally {
            Libcore.compareAndSetOs(Libcore.os, os);
        }
    }

    @Test
    public void gifHasAFramePerPhoto() throws Exception {
        ToolGifActivity activity = Robolectric.buildActivity(ToolGifActivity.class).setup().get();
        FileEntry first = entry(activity, photo(activity, "a.png", 20, 10, Color.RED));
        FileEntry second = entry(activity, photo(activity, "b.png", 20, 20, Color.BLUE));
        // For GIF entries the index is used as the frame delay: getDelay(1) below reads back 300
        // for the second photo.
        first.index = 200;
        second.index = 300;
        File gif = new File(activity.getCacheDir(), "a.gif");
        boolean[] finished = {false};
        new GifSaveTask(activity, new ArrayList<>(Arrays.asList(first, second)), gif.getPath(), 10, 10, 128, Color.WHITE, 0, 0,
                new OverlayObject("Tool.Gif"), new GifSaveTask.GifSaveCallback() {
            @Override
            public void setProgress(int percent, CharSequence text) {
            }

            @Override
            public void setResult(String errorMessage, String errorDetail, boolean cancelled) {
                finished[0] = errorMessage == null && !cancelled;
            }
        }).start2();
        waitFor(() -> finished[0]);
        // StandardGifDecoder needs a provider for its buffers; SimpleProvider just allocates new
        // ones.
        StandardGifDecoder decoder = new StandardGifDecoder(new SimpleProvider());
        assertEquals(GifDecoder.STATUS_OK, decoder.read(Files.readAllBytes(gif.toPath())));
        assertEquals(2, decoder.getFrameCount());
        assertEquals(300, decoder.getDelay(1));
        // The decoder starts before the first frame, so advance moves it to frame 0 and the frame
        // read comes from the red photo.
        decoder.advance();
        Bitmap frame = decoder.getNextFrame();
        assertEquals(Color.RED, frame.getPixel(5, 5));
        // The fitted photo leaves the frame's edges transparent.
        assertEquals(0, Color.alpha(frame.getPixel(5, 0)));
    }

    @Test
    public void gifFramesAreExtractedAndSaved() throws Exception {
        File dir = TreeDocuments.install();
        ToolGifFrameActivity activity = Robolectric.buildActivity(ToolGifFrameActivity.class).setup().get();
        File gif = new File(activity.getCacheDir(), "anim.gif");
        // Builds an 8x8 GIF with three single-color frames, red, green and blue, each with a delay
        // of 100.
        LBitmapCodec.openGif(gif.getPath(), 8, 8);
        for (int color : new int[]{Color.RED, Color.GREEN, Color.BLUE}) {
            Bitmap frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            frame.eraseColor(color);
            LBitmapCodec.addGifFrame(frame, 100, 0, Color.WHITE, 0);
        }
        LBitmapCodec.closeGif();
        // The pick button, and the host's answer with the GIF.
        OutputFolderTest.click(activity, 210);
        // The request the activity started is answered with the shared GIF's URI, as if a picker
        // had returned it.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(share(gif).get(0)));
        RecyclerView frames = StartScreen.find(activity.getWindow().getDecorView(), RecyclerView.class);
        // The list fills only after the GIF has been decoded on another thread, so the test waits
        // for all three frames.
        waitFor(() -> frames.getAdapter().getItemCount() == 3);

        // All frames come chosen; the first is left out.
        frames.layout(0, 0, 600, 400);
        // Clicking position 0 deselects the first frame, leaving the green and blue frames to
        // save.
        frames.findViewHolderForAdapterPosition(0).itemView.performClick();
        ((View) field(activity, "extractButton")).performClick();
        OutputFolderTest.click(activity, 390);
        TreeDocuments.pick(activity);
        OutputFolderTest.click(activity, 382);
        OutputFolderTest.click(activity, 61);
        waitFor(() -> new File(dir, "anim_2.gif").length() > 0);
        // The output names count the saved frames, not their places in the source: anim_1 holds
        // green, which was the source's second frame.
        assertEquals(2, dir.list().length);
        assertEquals(Color.GREEN, BitmapFactory.decodeFile(new File(dir, "anim_1.gif").getPath()).getPixel(4, 4));
    }

    @Test
    public void compareShowsBothSharedPhotos() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, ToolCompareActivity.class).setAction(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                        share(photo(context, "a.png", 30, 20, Color.RED), photo(context, "b.png", 20, 30, Color.BLUE)));
        ToolCompareActivity activity = Robolectric.buildActivity(ToolCompareActivity.class, intent).setup().get();
        Object first = field(activity, "mPanelO");
        Object second = field(activity, "mPanelT");
        // Both panels load in the background, so the test waits until each reports a bitmap.
        waitFor(() -> hasBitmap(first) && hasBitmap(second));
    }

    private static boolean hasBitmap(Object panel) {
        try {
            Method method = panel.getClass().getDeclaredMethod("hasBitmap");
            method.setAccessible(true);
            return (Boolean) method.invoke(panel);
        } catch (Exception e) {
            // Any reflection failure becomes an AssertionError, so the test fails rather than
            // stopping with a checked exception.
            throw new AssertionError(e);
        }
    }

    @Test
    public void webCaptureHandsThePageToTheSaveDialog() throws Exception {
        // Robolectric's WebView draws no page, so the capture is the empty page at its least size.
        ToolWebCaptureActivity activity = Robolectric.buildActivity(ToolWebCaptureActivity.class).setup().get();
        // capturePage is private and takes no arguments, hence the reflective call.
        call(activity, "capturePage");
        Bitmap page = savedBitmap(activity, "capture");
        assertEquals(256, page.getWidth());
        assertEquals(256, page.getHeight());
    }

    @Test
    public void videoCaptureTakesTheFrameAtThePlayingPosition() throws Exception {
        // Robolectric decodes no video; its retriever hands out the frame set here.
        ToolVideoCaptureActivity activity = Robolectric.buildActivity(ToolVideoCaptureActivity.class).setup().get();
        File file = new File(activity.getCacheDir(), "v.mp4");
        // A one-byte file is enough, because the retriever answers from the frame registered for
        // the URI and never reads the file's content.
        Files.write(file.toPath(), new byte[]{0});
        Uri video = share(file).get(0);
        Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        // The frame is registered at time 0, the playing position of a video that has just opened.
        ShadowMediaMetadataRetriever.addFrame(activity, video, 0, frame);
        // Hands the video to the activity as a picker's result would, using request code 5020.
        activity.onActivityResult(5020, Activity.RESULT_OK, new Intent().setData(video));

        // The saved bitmap keeps the registered frame's 32x24 size.
        call(activity, "captureFrame");
        Bitmap saved = savedBitmap(activity, "frame");
        assertEquals(32, saved.getWidth());
        assertEquals(24, saved.getHeight());
    }

    /** Robolectric renders no PDF; this stands for a document of two 60x80 pt pages. */
    @Implements(PdfRenderer.class)
    public static class TwoPages {
        /**
         * real is the PdfRenderer under the shadow. openPage passes it to each Page it builds.
         */
        @RealObject
        private PdfRenderer real;

        /**
         * The empty constructor replaces the platform one, so the descriptor is never parsed.
         */
        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) {
        }

        @Implementation
        protected int getPageCount() {
            return 2;
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // Calls the Page constructor directly; the Page shadow below takes over that
            // constructor.
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ReflectionHelpers.ClassParameter.from(PdfRenderer.class, real), ReflectionHelpers.ClassParameter.from(int.class, index));
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class Page {
        /**
         * An empty constructor, so building a page needs no native document.
         */
        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            return 60;
        }

        @Implementation
        protected int getHeight() {
            return 80;
        }

        /**
         * render leaves the bitmap as it is, so saved pages keep whatever the caller filled them
         * with.
         */
        @Implementation
        protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) {
        }

        @Implementation
        protected void close() {
        }
    }

    @Test
    @Config(shadows = {TwoPages.class, Page.class})
    public void pdfPagesAreSavedAsImages() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "doc.pdf");
        // Only a PDF header is written, since the shadows supply the pages.
        Files.write(file.toPath(), "%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        Intent intent = new Intent(Intent.ACTION_VIEW, share(file).get(0), context, ToolPdfCaptureActivity.class);
        ToolPdfCaptureActivity activity = Robolectric.buildActivity(ToolPdfCaptureActivity.class, intent).setup().get();
        PdfPageRenderer renderer = (PdfPageRenderer) field(activity, "renderer");
        // The renderer opens in the background, so the batch button is used only after it reports
        // being open.
        waitFor(renderer::isOpen);

        File dir = TreeDocuments.install();
        // The range is the whole document.
        ((View) field(activity, "batchButton")).performClick();
        OutputFolderTest.click(activity, 390);
        TreeDocuments.pick(activity);
        OutputFolderTest.click(activity, 382);
        OutputFolderTest.click(activity, 61);
        // The last page, doc_2, is waited on. The width check that follows converts points to
        // pixels as 60 pt × DEFAULT_PPI / 72; at 144 ppi, for example, that would be 120 pixels.
        waitFor(() -> new File(dir, "doc_2.jpg").length() > 0);
        // Pages are drawn at the tool's resolution.
        assertEquals(Math.round(60 * PpiOptions.DEFAULT_PPI / 72f), BitmapFactory.decodeFile(new File(dir, "doc_1.jpg").getPath()).getWidth());
    }

    @Test
    public void svgIsDrawnForTheSaveDialog() throws Exception {
        ToolSvgRasterizerActivity activity = Robolectric.buildActivity(ToolSvgRasterizerActivity.class).setup().get();
        File file = new File(activity.getCacheDir(), "a.svg");
        Files.write(file.toPath(), ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"30\">"
                + "<rect width=\"40\" height=\"30\" fill=\"#ff0000\"/></svg>").getBytes(StandardCharsets.UTF_8));
        // Delivers the SVG as a picker's result would, using request code 5050.
        activity.onActivityResult(5050, Activity.RESULT_OK, new Intent().setData(share(file).get(0)));

        ((View) field(activity, "saveButton")).performClick();
        // The drawn bitmap takes its size from the SVG's width and height attributes, 40 by 30.
        Bitmap bitmap = savedBitmap(activity, "bitmap");
        assertEquals(40, bitmap.getWidth());
        assertEquals(30, bitmap.getHeight());
    }

    /**
     * Allocates a new bitmap or array on every request and keeps nothing on release.
     */
    private static class SimpleProvider implements GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    }
}
