/*
 * Lists one folder at a time and lets the user pick files from it. showDirectory reads the folder,
 * keeps the folders and the files that matchesType accepts, and sorts them into entries. It then
 * fills the adapter, resets the choices, title, up button and done button, and stores the folder
 * under folderKey. onCreate must set pickMode, multiple, mimeType and folderKey and build every
 * view before the first showDirectory call, which opens the last saved folder. Row positions in
 * the list and in the checked set both index entries, so entries must stay the list the adapter
 * was given.
 */
package app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import app.ads.AdContainer;
import app.database.SettingsDatabase;
import app.filebrowser.FileComparator;
import app.filebrowser.FileItem;
import app.filebrowser.FileListAdapter;
import app.filebrowser.ScrollStateCache;
import app.stringkeys.ResourceUtils;
import lib.widget.ErrorReports;

/**
 * Browses the device's folders (below API 29, where files can be read by path). Started with
 * GET_CONTENT it returns the chosen files of the intent's type as an EXTRA_STREAM list, several at
 * once with EXTRA_ALLOW_MULTIPLE or "FileBrowserActivity.extra.MULTI_SELECTION_ON"; otherwise a
 * chosen photo opens in the photo view. The last folder is kept per "...extra.CONFIG" key.
 */
public class FileBrowserActivity extends ToolbarActivity {
    private ListView listView;
    private Button upButton;
    private Button doneButton;
    private AdContainer adView;
    private FileListAdapter adapter;
    /**
     * The visible rows of the current folder in sorted order; both click handlers read it by list
     * position.
     */
    private final ArrayList entries = new ArrayList();
    /**
     * Holds saved scroll positions keyed by a folder's absolute path, so going up can return to
     * where the user was.
     */
    private final ScrollStateCache scrollCache = new ScrollStateCache();
    /**
     * Set only after a folder was listed successfully, so a failed listing keeps the previous
     * folder.
     */
    private File currentDir;
    private boolean pickMode;
    private boolean multiple;
    private String mimeType;
    private String folderKey;

    @Override
    public View getContentView() {
        return adView;
    }

    private boolean matchesType(File file) {
        if (mimeType == null || "*/*".equals(mimeType)) {
            return true;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase()) : null;
        if (type == null) {
            return false;
        }
        return mimeType.endsWith("/*") ? type.startsWith(mimeType.substring(0, mimeType.length() - 1)) : type.equals(mimeType);
    }

    /**
     * restoreScroll is true when going up, to return to the saved position; false starts at the
     * top row.
     */
    private void showDirectory(File dir, boolean restoreScroll) {
        File[] files = dir.listFiles();
        // listFiles gives null when the path cannot be listed; the error is shown and the fields,
        // list and saved folder stay as they were.
        if (files == null) {
            ErrorReports.showError(this, 29);
            return;
        }
        currentDir = dir;
        entries.clear();
        for (File file : files) {
            if (file.isHidden()) {
                continue;
            }
            if (file.isDirectory()) {
                // Folders are always listed whatever the type filter, with a trailing slash on the
                // shown name.
                entries.add(new FileItem(file, file.getName() + "/", true));
            } else if (matchesType(file)) {
                entries.add(new FileItem(file, file.getName(), true));
            }
        }
        Collections.sort(entries, new FileComparator(ResourceUtils.getLocale(this)));
        // Checked positions belong to the old rows, so they are cleared before the new list
        // replaces them.
        listView.clearChoices();
        adapter.setItems(entries);
        if (restoreScroll) {
            scrollCache.restoreScroll(listView, dir.getAbsolutePath());
        } else {
            listView.setSelection(0);
        }
        setActionBarTitle(dir.getAbsolutePath());
        upButton.setEnabled(dir.getParentFile() != null);
        // Saved on every successful listing so the next start with the same CONFIG key opens here.
        SettingsDatabase.getInstance().putString(folderKey, dir.getAbsolutePath());
        // With the choices just cleared this disables the done button.
        updateDoneButton();
    }

    private void updateDoneButton() {
        doneButton.setEnabled(listView.getCheckedItemCount() > 0);
    }

    /**
     * Even a single file is returned as a one-item list under EXTRA_STREAM, so callers read one
     * extra in both modes.
     */
    private void finishWith(ArrayList<Uri> uris) {
        Intent data = new Intent();
        data.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        setResult(RESULT_OK, data);
        finish();
    }

    private void onFileChosen(File file) {
        Uri uri = Uri.fromFile(file);
        if (pickMode) {
            ArrayList<Uri> uris = new ArrayList<>();
            uris.add(uri);
            finishWith(uris);
        } else {
            Intent intent = new Intent(this, PhotoViewActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        pickMode = Intent.ACTION_GET_CONTENT.equals(intent.getAction());
        multiple = pickMode && (intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                || intent.getBooleanExtra("FileBrowserActivity.extra.MULTI_SELECTION_ON", false));
        // Outside a pick, only images are listed because a chosen file opens in the photo view.
        mimeType = pickMode ? intent.getType() : "image/*";
        String config = intent.getStringExtra("FileBrowserActivity.extra.CONFIG");
        // For example CONFIG "Export" gives the key "FileBrowser.Export.Folder"; with no CONFIG it
        // is "FileBrowser.Main.Folder".
        folderKey = "FileBrowser." + (config != null ? config : "Main") + ".Folder";

        ViewGroup container = createContentContainer();

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        upButton = new AppCompatButton(this);
        upButton.setText(ResourceUtils.getString(this, 65));
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // currentDir is null only if no folder has been listed yet; at the top the up
                // button is disabled anyway.
                File parent = currentDir != null ? currentDir.getParentFile() : null;
                if (parent != null) {
                    showDirectory(parent, true);
                }
            }
        });
        buttons.addView(upButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        doneButton = new AppCompatButton(this);
        doneButton.setText(ResourceUtils.getString(this, 84));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<Uri> uris = new ArrayList<>();
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                // Checked positions line up with entries because the adapter holds the same list;
                // a position never checked reads as false.
                for (int i = 0; i < entries.size(); i++) {
                    if (checked.get(i)) {
                        uris.add(Uri.fromFile(((FileItem) entries.get(i)).file));
                    }
                }
                finishWith(uris);
            }
        });
        doneButton.setVisibility(multiple ? View.VISIBLE : View.GONE);
        buttons.addView(doneButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        container.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        listView = new ListView(this);
        adapter = new FileListAdapter();
        listView.setAdapter(adapter);
        // In single mode no row can be checked, so a file click goes straight to onFileChosen.
        listView.setChoiceMode(multiple ? AbsListView.CHOICE_MODE_MULTIPLE : AbsListView.CHOICE_MODE_NONE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = ((FileItem) entries.get(position)).file;
                if (file.isDirectory()) {
                    // In multiple mode the ListView checks a folder row on click too; it is
                    // unchecked so folders never end up in the result.
                    listView.setItemChecked(position, false);
                    // Saved under the folder being left, before showDirectory changes currentDir.
                    scrollCache.saveScroll(listView, currentDir.getAbsolutePath());
                    showDirectory(file, false);
                } else if (multiple) {
                    // The ListView has already toggled the row's check, so only the done button
                    // needs updating.
                    updateDoneButton();
                } else {
                    onFileChosen(file);
                }
            }
        });
        // Height 0 with weight 1 lets the list fill the space left between the button row and the
        // ad.
        container.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        adView = new AdContainer(this);
        container.addView(adView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addBillingListener(adView);

        // Starts in the last saved folder, or external storage when none is saved; a saved folder
        // that no longer exists also falls back to external storage.
        File start = new File(SettingsDatabase.getInstance().getString(folderKey, Environment.getExternalStorageDirectory().getAbsolutePath()));
        showDirectory(start.isDirectory() ? start : Environment.getExternalStorageDirectory(), false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.resumeAd();
    }

    @Override
    protected void onPause() {
        // The ad is paused before the activity's own pause, and destroyed before its destroy.
        adView.pauseAd();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        adView.destroyAd();
        super.onDestroy();
    }
}
