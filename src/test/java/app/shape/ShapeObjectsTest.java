/*
 * Exercises the shape layer objects on a 400×300 canvas. Text, gradient rectangle and bitmap
 * objects are drawn on a canvas that records paths and bitmaps, serialized, and reloaded with
 * equal state. Other tests render warped and plain text twice and compare pixels, load old layer
 * files with scaling and a shape rename, refuse a newer version, and import an exported layer
 * bundle while refusing a plain image. Every test runs after startUp has mounted external storage
 * and initialised GraphicSettings.
 */
package app.shape;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.net.Uri;

import app.curve.ColorMode;
import lib.exception.LException;
import lib.exception.LFileFormatException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ShapeObjectsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A canvas over a bitmap that also notes what is drawn on it. */
    private static class RecordingCanvas extends Canvas {
        /**
         * Holds one entry per drawPath call, the paint's shader or null. bitmaps records only
         * calls to this four-argument drawBitmap overload.
         */
        final ArrayList<Shader> pathShaders = new ArrayList<>();
        final ArrayList<Bitmap> bitmaps = new ArrayList<>();
        int paths;

        RecordingCanvas(Bitmap bitmap) {
            super(bitmap);
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            paths++;
            pathShaders.add(paint.getShader());
            super.drawPath(path, paint);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            bitmaps.add(bitmap);
            super.drawBitmap(bitmap, src, dst, paint);
        }
    }

    @Before
    public void startUp() {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        GraphicSettings.init(context);
    }

    private LayerManager newLayers() {
        LayerManager layers = new ColorMode(context).getObjectManager();
        // 400×300 matches the bitmaps and pixel arrays used below, so drawing covers the whole
        // canvas.
        layers.setCanvasSize(400, 300);
        return layers;
    }

    private Uri imageFile() throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
        // A solid opaque 40×30 picture. Its width of 40 is what later identifies it among the
        // drawn bitmaps.
        for (int y = 0; y < 30; y++) for (int x = 0; x < 40; x++) image.setRGB(x, y, 0xff20a040);
        File file = new File(context.getCacheDir(), "picture.png");
        ImageIO.write(image, "png", file);
        return Uri.fromFile(file);
    }

    private RecordingCanvas draw(ArrayList items) {
        RecordingCanvas canvas = new RecordingCanvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        for (Object item : items) {
            // Saving and restoring around each item keeps one item's transforms and clips from
            // reaching the next.
            canvas.save();
            ((BaseShape) item).draw(canvas, true, false);
            canvas.restore();
        }
        return canvas;
    }

    @Test
    public void textGradientShapeAndImageAreDrawnSavedAndRestored() throws Exception {
        GraphicTextObject text = new GraphicTextObject(context);
        text.setText("Hello", null, -1, false);
        text.setFontSize(40);
        text.onReset();
        GraphicShape rect = ShapeFactory.getInstance(context).createShape(context, "Rect", null, false);
        rect.setFillColor(new ShapeGradient(Color.RED, Color.BLUE));
        rect.getFillColor().setTag("A1");
        rect.setBounds(20, 20, 220, 120);
        GraphicBitmapObject image = new GraphicBitmapObject(context);
        image.setImage(imageFile(), 1000000);
        image.render();
        ArrayList<BaseShape> items = new ArrayList<>();
        items.add(text);
        items.add(rect);
        items.add(image);
        LayerManager layers = newLayers();
        layers.addObjects(items, new Rect(0, 0, 400, 300));

        RecordingCanvas canvas = draw(items);
        assertTrue(canvas.paths >= 2);
        boolean gradient = false;
        // At least one path paint must carry a LinearGradient, showing that the rectangle's
        // gradient fill reached the canvas.
        for (Shader shader : canvas.pathShaders) gradient |= shader instanceof LinearGradient;
        assertTrue(gradient);
        assertEquals(1, canvas.bitmaps.size());
        assertEquals(40, canvas.bitmaps.get(0).getWidth());

        // The serialized bytes are written to a file so the load below goes through the same path
        // as a saved layer file.
        byte[] saved = layers.serialize(context, new HashSet(), new int[1]);
        File file = new File(context.getCacheDir(), "layers.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(saved);
        }
        LayerManager restored = newLayers();
        // loadFromPath is expected to return 3, one for each object saved.
        assertEquals(3, restored.loadFromPath(context, file.getPath(), false));
        restored.commitPendingObjects();
        for (int i = 0; i < 3; i++) {
            BaseShape before = (BaseShape) layers.getObjects().get(i);
            BaseShape after = (BaseShape) restored.getObjects().get(i);
            assertEquals(before.getClass(), after.getClass());
            // isStateChanged compares the reloaded object with the original's state snapshot, so
            // false means every saved property came back equal.
            assertFalse(after.isStateChanged(before.createState()));
        }
        assertEquals("Hello", ((GraphicTextObject) restored.getObjects().get(0)).getText());
        assertEquals(rect.getFillColor().toSpecString(),
                ((GraphicShape) restored.getObjects().get(1)).getFillColor().toSpecString());
    }

    /** Text on the rectangle outline: the warp's offset slider at its end, 100 %, goes once round to the start. */
    @Test
    public void warpedTextOffsetIsAShareOfTheWholeOutline() {
        // One pixel array per pass. Offset 0 and offset 100 must render identically, which shows
        // 100 % is a full trip round the outline.
        int[][] shots = new int[2][400 * 300];
        for (int i = 0; i < 2; i++) {
            GraphicTextObject text = new GraphicTextObject(context);
            text.setText("Hello", null, -1, false);
            text.setFontSize(40);
            text.getWarp().setFromString("shape:Rect|tilt=1&textdir=ltr&pathdir=cw&offset=" + (i * 100) + "&length=50&spacing=100");
            text.onReset();
            ArrayList<BaseShape> items = new ArrayList<>();
            items.add(text);
            // A fresh LayerManager per pass places each text on its own 400×300 canvas, so the two
            // passes do not share state.
            newLayers().addObjects(items, new Rect(0, 0, 400, 300));
            Bitmap shot = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            text.draw(new Canvas(shot), true, false);
            shot.getPixels(shots[i], 0, 400, 0, 0, 400, 300);
        }
        assertArrayEquals(shots[0], shots[1]);
    }

    /** A new text shape takes the line height last used and is drawn as it is once its text is entered. */
    @Test
    public void newTextShapeIsLaidOutWithTheLastUsedLineHeight() {
        ShapeText used = (ShapeText) ShapeFactory.getInstance(context).createShape(context, "ShapeText", null, false);
        used.setLineHeight(150);
        // onUpdate on the first shape is what makes 150 the last used line height for the next
        // created shape.
        used.onUpdate();
        ShapeText shape = (ShapeText) ShapeFactory.getInstance(context).createShape(context, "ShapeText", null, false);
        assertEquals(150, shape.getLineHeight());
        shape.setBounds(20, 20, 220, 120);
        int[][] shots = new int[2][400 * 300];
        for (int i = 0; i < 2; i++) {
            // The second pass sets the same text again. Equal pixels show the new shape was
            // already laid out as it would be after text entry.
            if (i == 1) shape.setText(shape.getText());
            Bitmap shot = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            shape.draw(new Canvas(shot), true, false);
            shot.getPixels(shots[i], 0, 400, 0, 0, 400, 300);
        }
        assertArrayEquals(shots[0], shots[1]);
    }

    private String layerFile(String text) throws Exception {
        File file = new File(context.getCacheDir(), "old.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file.getPath();
    }

    @Test
    public void oldRibbonShapeLoadsAsConcaveHexagonScaledToTheCanvas() throws Exception {
        // Saved on 800x500, loaded onto 400x300: the smaller ratio, 0.5, keeps it inside.
        String path = layerFile("version=1\nwidth=800\nheight=500\n\n[shape]\nshapeType=Ribbon\nboundingRect=10,10,90,60\n");
        LayerManager layers = newLayers();
        assertEquals(1, layers.loadFromPath(context, path, false));
        layers.commitPendingObjects();
        GraphicShape shape = (GraphicShape) layers.getObjects().get(0);
        // The old "Ribbon" type must come back as "HexagonConcave".
        assertEquals("HexagonConcave", shape.getShapeType());
        assertEquals(40, shape.getWidth(), 0.01f);
    }

    @Test
    public void newerLayerFileVersionIsRefused() throws Exception {
        try {
            newLayers().loadFromPath(context, layerFile("version=2\nwidth=400\nheight=300\n\n[shape]\nshapeType=Rect\n"), false);
            fail();
        } catch (LException e) {
            // Only the start of the message is fixed, so text after "Unsupported version: 2" may
            // change.
            assertTrue(e.getMessage().startsWith("Unsupported version: 2"));
        }
    }

    @Test
    public void exportedLayersImportWithTheirImageAndOtherFilesAreRefused() throws Exception {
        GraphicBitmapObject image = new GraphicBitmapObject(context);
        Uri picture = imageFile();
        image.setImage(picture, 1000000);
        ColorMode view = new ColorMode(context);
        view.getObjectManager().setCanvasSize(400, 300);
        view.addObject(image);
        File file = new File(context.getCacheDir(), "layers.ppl");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // saveLayers writes the layer with its picture into the stream, and the test expects a
            // count of 1.
            assertEquals(1, view.saveLayers(context, false, out, 0, new ArrayList<>()));
        }
        ColorMode imported = new ColorMode(context);
        imported.getObjectManager().setCanvasSize(400, 300);
        assertEquals(1, imported.loadLayers(context, Uri.fromFile(file)));
        imported.refreshLayers();
        RecordingCanvas canvas = draw(imported.getObjectManager().getObjects());
        // The imported layer must draw the 40-pixel-wide picture carried in the export, not an
        // empty bitmap.
        assertEquals(40, canvas.bitmaps.get(0).getWidth());
        try {
            // The source PNG itself is not a layer export, so loading it must fail with
            // LFileFormatException.
            imported.loadLayers(context, picture);
            fail();
        } catch (LFileFormatException expected) {
        }
    }
}
