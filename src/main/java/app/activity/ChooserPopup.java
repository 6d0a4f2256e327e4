/*
 * Offers a choice of storage location and reports the picked path through a callback. On API 26
 * and above, or when StorageHelper lists no volumes, the public storage path from StorageUtils is
 * reported at once and no UI is shown. Otherwise a dropdown is built with one row per path: the
 * public path first with no label, then each listed volume's path with its label. Clicking a row
 * dismisses the popup and passes that row's path to the callback.
 */
package app.activity;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.Iterator;

import lib.widget.DropdownPopup;
import lib.widget.ViewUtils;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import app.storage.StorageUtils;

public abstract class ChooserPopup {

    /**
     * Receives the chosen path; it may be called before showChooserPopup returns, when no popup is
     * needed.
     */
    public interface ChoiceListener {
        void onChosen(String path);
    }

    public static void showChooserPopup(Context context, View anchor, ChoiceListener callback) {
        final int pad;
        String basePath = StorageUtils.getPublicStorageDir(null);
        // From API 26 on, volume listing is skipped entirely and the default path is reported
        // synchronously.
        if (Build.VERSION.SDK_INT >= 26) {
            callback.onChosen(basePath);
            return;
        }
        ArrayList<StorageHelper.VolumeInfo> volumes = StorageHelper.listVolumes(context);
        if (volumes.size() <= 0) {
            callback.onChosen(basePath);
            return;
        }

        // paths and labels are parallel lists read by the same index; the null label at index 0
        // makes the default row show the bare path.
        ArrayList<String> paths = new ArrayList<String>();
        ArrayList<String> labels = new ArrayList<String>();
        paths.add(basePath);
        labels.add(null);

        Iterator<StorageHelper.VolumeInfo> it = volumes.iterator();
        while (it.hasNext()) {
            StorageHelper.VolumeInfo volume = it.next();
            paths.add(volume.path);
            labels.add(volume.label);
        }

        final DropdownPopup popup = new DropdownPopup(context);
        pad = ResourceUtils.dpToPx(context, 16);

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        // One listener serves every row; it dismisses the popup first and reports only when the
        // tag is a String, so a row whose path was null reports nothing.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismissWindow();
                Object tag = v.getTag();
                if (tag instanceof String) {
                    String path = (String) tag;
                    callback.onChosen(path);
                }
            }
        };

        // Width -1 is MATCH_PARENT, so every row spans the popup and shares the list item height.
        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(-1, ResourceUtils.getDimensionPixelSize(context, DimenIds.listItemHeight));

        int size = paths.size();
        for (int i = 0; i < size; i++) {
            String path = paths.get(i);
            String label = labels.get(i);

            // A labelled volume with path "/storage/X" and label "SD" shows as "/storage/X (SD)",
            // while the tag keeps the bare path.
            String display = path;
            if (label != null) {
                display = path + " (" + label + ")";
            }

            AppCompatTextView item = ViewUtils.createGravityTextView(context, 16);
            item.setTag(path);
            item.setSingleLine(true);
            // Middle ellipsis keeps both the start of a long path and its label visible on one
            // line.
            item.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            item.setText(display);
            item.setBackgroundResource(DrawableIds.listItemBackground);
            item.setPadding(pad, 0, pad, 0);
            item.setOnClickListener(clickListener);

            container.addView(item, params);
        }

        popup.setContentView(container);
        popup.showAsDropDown(anchor, 3, 36, 0, 0, false);
    }
}
