/*
 * Runs the app under Robolectric and records what it shows. The test method reads system
 * properties and passes them to createIntent, which builds the launch intent. start then runs the
 * activity and waits until no showing dialog holds a ProgressBar, and write saves the window's
 * view tree as text and a drawing of it as a PNG. find and findText are depth-first searches of a
 * view tree that other tests in this package also call, and start relies on settle from
 * PhotoEditorTest for its waiting loop.
 */
package app.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.imageio.ImageIO;


/**
 * Starts the app in Robolectric, its host, and writes what a person would see: the launcher, or
 * the activity named by -Dstart.activity (with -Dstart.action and -Dstart.data for its intent),
 * runs the main looper, then writes screen.png (the window) and views.txt (its view tree) into
 * -Dstart.out (target/start). Run through the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    /**
     * The intent the host sends: the launcher's, or one for the named activity.
     */
    static Intent createIntent(String activity, String action, String data) {
        // Both branches resolve names against the test application's package and cache folder.
        Context context = RuntimeEnvironment.getApplication();
        Intent intent;
        // With no activity name, the intent asks the package manager for this app's MAIN/LAUNCHER
        // activities and uses the first one. If none is declared, found.get(0) throws
        // IndexOutOfBoundsException.
        if (activity == null || activity.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
            List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
            intent.setComponent(new ComponentName(context, found.get(0).activityInfo.name));
        } else {
            // A name without a dot is read as a simple class name in app.activity, so
            // "SettingsActivity" becomes "app.activity.SettingsActivity". A dotted name is used as
            // given.
            intent = new Intent().setClassName(context, activity.contains(".") ? activity : "app.activity." + activity);
            // Only a named activity gets the custom action; the launcher intent keeps ACTION_MAIN.
            if (action != null && !action.isEmpty()) {
                intent.setAction(action);
            }
        }
        if (data != null && data.startsWith("file:")) {
            // Served as a gallery app hands a photo over: a content URI of a copy in the cache.
            File file = new File(Uri.parse(data).getPath());
            try {
                // REPLACE_EXISTING lets a repeat run overwrite the copy from an earlier run
                // instead of failing.
                Files.copy(file.toPath(), new File(context.getCacheDir(), file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Registers the provider class under the authority "test.photos", so the content URI
            // built on the next line resolves through it.
            Robolectric.setupContentProvider(PhotoEditorTest.Photos.class, "test.photos");
            data = "content://test.photos/" + file.getName();
        }
        // Data that is not a file URI is set unchanged. Null or empty data leaves the intent
        // without data.
        if (data != null && !data.isEmpty()) {
            intent.setData(Uri.parse(data));
        }
        return intent;
    }

    /**
     * Creates, starts and resumes the intent's activity and lets the main looper run until its
     * background work is done: no progress dialog (a loader's) shows any more.
     */
    static Activity start(Intent intent) throws Exception {
        // The class name comes from the intent's component, which both branches of createIntent
        // set. asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // The condition passed to settle holds once every dialog that is still showing lacks a
        // ProgressBar anywhere in its window. Dialogs that were dismissed are ignored.
        PhotoEditorTest.settle(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d.isShowing() && find(d.getWindow().getDecorView(), ProgressBar.class) != null));
        return activity;
    }

    /**
     * The first view of the type in the tree, depth first.
     */
    static <T> T find(View view, Class<T> type) {
        // A view is tested before its children, so the root or the nearest ancestor wins over any
        // match deeper down.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof test in the loop condition ends the loop at once for a leaf view, so a
        // leaf that does not match returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The first text view whose text contains the given text.
     */
    static TextView findText(View view, String text) {
        // Matching is a case-sensitive substring test: "Recent" matches a label "Recent photos
        // kept", but "recent" does not.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Writes one line per view and recurses into children with the indent two spaces deeper, so
     * nesting in views.txt follows the view tree.
     */
    static void dump(View view, String indent, StringBuilder out) {
        out.append(indent).append(view.getClass().getName());
        if (view.getId() != View.NO_ID) {
            try {
                // getResourceEntryName throws for ids that do not come from resources, such as ids
                // made at run time. In that case the raw number is written instead.
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Exception e) {
                out.append(" #").append(view.getId());
            }
        }
        // Position is left and top within the parent, followed by the size, for example " [0,24
        // 1080x1800]".
        out.append(" [").append(view.getLeft()).append(',').append(view.getTop()).append(' ')
                .append(view.getWidth()).append('x').append(view.getHeight()).append(']');
        if (view.getVisibility() != View.VISIBLE) {
            // Any value other than VISIBLE or GONE is written as INVISIBLE.
            out.append(view.getVisibility() == View.GONE ? " GONE" : " INVISIBLE");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getContentDescription() != null) {
            out.append(" desc=\"").append(view.getContentDescription()).append('"');
        }
        out.append('\n');
        // Children of a GONE group are skipped because they take no space. Children of an
        // INVISIBLE group are still listed.
        if (view instanceof ViewGroup && view.getVisibility() != View.GONE) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ", out);
            }
        }
    }

    static void write(Activity activity, File dir) throws IOException {
        // The result of mkdirs is ignored: it is false when the folder already exists, and it also
        // creates missing parent folders.
        dir.mkdirs();
        View root = activity.getWindow().getDecorView();
        StringBuilder tree = new StringBuilder();
        dump(root, "", tree);
        try (FileWriter writer = new FileWriter(new File(dir, "views.txt"))) {
            writer.write(tree.toString());
        }

        // A window that has not been laid out has a size of 0, which both BufferedImage and
        // Bitmap.createBitmap reject. Each side is therefore at least 1 pixel.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The opaque white fill shows through wherever views draw nothing, so empty areas appear
        // white in the PNG rather than transparent.
        bitmap.eraseColor(0xffffffff);
        root.draw(new Canvas(bitmap));
        int[] pixels = new int[width * height];
        // Android's ARGB_8888 pixels come out as packed ARGB ints, the same layout that
        // TYPE_INT_ARGB takes in setRGB, so the array copies across unchanged with a row stride of
        // width.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ImageIO.write(image, "png", new File(dir, "screen.png"));
    }

    @Test
    public void start() throws Exception {
        Intent intent = createIntent(System.getProperty("start.activity"), System.getProperty("start.action"), System.getProperty("start.data"));
        Activity activity = start(intent);
        // Without -Dstart.out the files go to target/start, relative to the working directory.
        File dir = new File(System.getProperty("start.out", "target/start"));
        write(activity, dir);
        System.out.println("Started " + activity.getClass().getName() + "; wrote " + new File(dir, "screen.png").getAbsolutePath()
                + " and " + new File(dir, "views.txt").getAbsolutePath());
    }
}
