/*
 * Keeps one static FontListModel for every font dialog and step, loaded lazily: load rebuilds it
 * only while the stale flag is set. A load reads the built-in fonts and scans the font folder,
 * limited to the sub-folder in subDir. applyFontSelection steps through a section with no UI.
 * showFontDialog shows the same model through three tab adapters on one RecyclerView. A shared
 * reload runnable (requestRefresh then load) runs after entering or leaving a folder, after an
 * import and after a deletion, so the model always follows subDir and the folder's contents.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

import app.core.CoreActivity;
import app.resources3.DrawableIds;
import app.shape.FontFace;
import app.stringkeys.ResourceUtils;
import lib.widget.AlertDialogController;
import lib.widget.ButtonBar;
import lib.widget.ViewUtils;

/**
 * The font picker. Its list (FontListModel) has three sections: 0 the device's fonts, 1 the
 * folders and fonts of the app's font folder (installed by FontActivity), 2 the favorites.
 */
public abstract class FontManager {
    /**
     * In both pick paths the source passed here is the chosen font's file path.
     */
    public interface FontSelectListener {
        void onFontSelected(FontFace font, String source);
    }

    /**
     * Static, so its contents and selection persist between dialogs for the life of the process.
     */
    private static final FontListModel model = new FontListModel();
    /**
     * Starts true so the first use loads the model.
     */
    private static boolean stale = true;
    // The sub-folder of the font folder shown in section 1, or null for the folder itself.
    private static String subDir = null;

    /**
     * Fonts were installed or deleted: the list is read again when next needed.
     */
    public static void requestRefresh() {
        stale = true;
    }

    private static void load(Context context) {
        if (!stale) {
            return;
        }
        stale = false;
        ArrayList<FontFace> system = new ArrayList<>();
        FontFace.addAllFonts(system);
        ArrayList fonts = new ArrayList();
        ArrayList dirs = new ArrayList();
        // A null folder leaves section 1 empty, passes a size of 0 and tells the model there is no
        // font folder through the last argument.
        String dir = FontFace.getSystemFontName(context);
        // scanFonts fills the font and folder lists for the current subDir; its returned value is
        // handed to the model as size.
        long size = dir != null ? FontFace.scanFonts(dir, fonts, dirs, true, subDir) : 0;
        model.updateAll(system, fonts, dirs, size, dir != null);
    }

    private static void select(FontFace font, FontSelectListener listener) {
        listener.onFontSelected(font, font.getFilePath());
    }

    /**
     * Picks the font before (step -1) or after (step 1) the current one in its section, wrapping
     * round.
     */
    public static void applyFontSelection(Context context, int step, FontFace current, String source, FontSelectListener listener) {
        // Loads first so the section counts and items below are current.
        load(context);
        // Marks the current font, or the default when none is given, so the section and index read
        // next refer to it.
        model.select(0, current != null ? current : FontFace.getDefault(), false);
        int section = model.getSelectedSection();
        int count = model.getCount(section);
        int index = model.getSelectedIndex();
        // At most count steps, so one full round finds a font if the section has any; an empty
        // section or one with only folders selects nothing.
        for (int i = 0; i < count; i++) {
            // The double modulo keeps the index in 0..count-1 for negative steps: with count 5 and
            // index 0, step -1 gives (-1 % 5 + 5) % 5 = 4, and step 1 from 4 gives 0.
            index = ((index + step) % count + count) % count;
            Object item = model.getItem(section, index);
            // Folder items in section 1 are File objects and are skipped.
            if (item instanceof FontFace) {
                model.select(section, (FontFace) item, true);
                select((FontFace) item, listener);
                return;
            }
        }
    }

    public static void showFontDialog(final CoreActivity activity, FontFace current, String source, final FontSelectListener listener) {
        load(activity);
        final AlertDialogController dialog = new AlertDialogController(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tabs = new LinearLayout(activity);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(tabs);
        final RecyclerView list = ViewUtils.createHorizontalRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

        // One adapter per section over the same model; a tab click swaps which one the list shows.
        final FolderListAdapter[] adapters = new FolderListAdapter[3];
        // Marks the model stale and reloads it at once, so it reflects the current subDir and
        // folder contents.
        final Runnable reload = new Runnable() {
            @Override
            public void run() {
                requestRefresh();
                load(activity);
            }
        };
        for (int i = 0; i < adapters.length; i++) {
            adapters[i] = new FolderListAdapter(activity, model, i);
            adapters[i].setChangeListener(reload);
            adapters[i].setPickListener(new FolderListAdapter.ItemPickListener() {
                @Override
                public void onPicked(int pos, Object item) {
                    // A font closes the dialog and is reported; a folder becomes subDir and the
                    // model is reloaded with that folder's contents.
                    if (item instanceof FontFace) {
                        dialog.dismiss();
                        select((FontFace) item, listener);
                    } else if (item instanceof File) {
                        subDir = ((File) item).getName();
                        reload.run();
                    }
                }
            });
        }
        // Tab i shows section i, so the third tab, with the favorites icon, shows the favorites.
        final View[] buttons = {ViewUtils.createButton(activity), ViewUtils.createButton(activity), ViewUtils.createImageButton(activity)};
        ((Button) buttons[0]).setText(ResourceUtils.getString(activity, 318));
        ((Button) buttons[1]).setText(ResourceUtils.getString(activity, 319));
        ((ImageButton) buttons[2]).setImageDrawable(ResourceUtils.getDrawable(activity, DrawableIds.iconFavorite));
        for (int i = 0; i < buttons.length; i++) {
            final int section = i;
            buttons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the folder tab while it is already showing a sub-folder goes back to
                    // the font folder itself; coming from another tab keeps the sub-folder.
                    if (section == 1 && subDir != null && list.getAdapter() == adapters[1]) {
                        subDir = null;
                        reload.run();
                    }
                    list.setAdapter(adapters[section]);
                    for (View button : buttons) {
                        button.setSelected(button == view);
                    }
                }
            });
            tabs.addView(buttons[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        }
        // Selecting the current font picks the opening tab and row; a negative section or index
        // falls back to 0.
        model.select(0, current != null ? current : FontFace.getDefault(), false);
        // performClick runs the tab's own listener, so the adapter and the selected state are set
        // just as by a tap.
        buttons[Math.max(model.getSelectedSection(), 0)].performClick();
        list.scrollToPosition(Math.max(model.getSelectedIndex(), 0));

        ButtonBar bar = new ButtonBar(activity);
        bar.addTextButton(ResourceUtils.getString(activity, 73), 0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, FontActivity.class);
                intent.setAction("Import");
                // Imports into the shown sub-folder, or passes an empty name for the font folder
                // itself.
                intent.putExtra("dir", subDir != null ? subDir : "");
                activity.startActivityForResultWithCallback(intent, 7030, new CoreActivity.ActivityResultCallback() {
                    @Override
                    public void onResult(int resultCode, Intent data) {
                        // Reloads on any result code, including a cancel.
                        reload.run();
                    }

                    @Override
                    public void onError(Exception error) {
                    }
                });
            }
        });
        bar.addTextButton(ResourceUtils.getString(activity, 75), 0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Splits section 1 into folders (File items) and fonts for the delete dialog,
                // which runs reload afterwards.
                ArrayList fonts = new ArrayList();
                ArrayList dirs = new ArrayList();
                for (int i = 0; i < model.getCount(1); i++) {
                    Object item = model.getItem(1, i);
                    (item instanceof File ? dirs : fonts).add(item);
                }
                FontDeleteTask.showSelectionDialog(activity, fonts, dirs, reload);
            }
        });
        dialog.addExtraView(bar, true);
        dialog.setTitle2(ResourceUtils.getString(activity, 317));
        dialog.setButtonText(1, ResourceUtils.getString(activity, 52));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController d, int button) {
                d.dismiss();
            }
        });
        dialog.setCustomView(layout);
        dialog.setSize(420, 0);
        dialog.show();
    }
}
