package app.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.exif.ImageMetadata;
import app.stringkeys.ResourceUtils;

/** The metadata editor on save: a value typed into a field reaches the metadata on OK. */
@RunWith(RobolectricTestRunner.class)
public class MetadataEditorTest {
    private static TextView find(View view, CharSequence text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void okCommitsTypedValues() {
        BatchActivity activity = Robolectric.buildActivity(BatchActivity.class).setup().get();
        ImageMetadata metadata = new ImageMetadata();
        metadata.reset();
        metadata.findField("Make").setEditedValue("Cam");
        new MetadataEditor(activity).buildEditor(metadata, new ImageOptionsView.ExportOptions(), true, null);
        shadowOf(Looper.getMainLooper()).idle();
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(root, "Cam").setText("Cam2");
        find(root, ResourceUtils.getString(activity, 54)).performClick();
        assertEquals("Cam2", metadata.findField("Make").getEditedValue());
    }
}
