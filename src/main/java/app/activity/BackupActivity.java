/*
 * Screen offering four actions: export or import the settings map, and export or import presets.
 * Each uses a UTF-8 text file whose first line is a fixed header followed by version "1". Exports
 * go through a FileSaveHelper whose callback runs exportConfig or exportPresets under a
 * BaseDialog. Imports go through an ImagePicker2 whose callback runs importConfig or importPresets
 * inside runInBackground. Each worker returns a summary message, or null after reporting its own
 * error, and showResultDialog displays that message from the dialog's dismiss callback. All four
 * helpers are built in onCreate, and onActivityResult forwards every result to each of them.
 */
package app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.ads.AdContainer;
import app.compat2.UriStreams;
import app.database.SettingsDatabase;
import app.filename.FilenameTemplate;
import app.fs.StreamUtils;
import logging.Logger;
import app.resources3.DrawableIds;
import app.storage.DeviceInfo;
import app.storage.StorageUtils;
import app.storage2.TemplateFormatter;
import app.stringkeys.ResourceUtils;
import lib.exception.LException;
import lib.widget.AlertDialogController;
import lib.widget.BaseDialog;
import lib.widget.ErrorReports;
import lib.widget.SplitGridView;

public class BackupActivity extends ToolbarActivity {
    /**
     * Ad banner placed under the menu. getContentView returns it, and the lifecycle callbacks
     * pause, resume and destroy its ad.
     */
    private AdContainer contentView;
    /**
     * Save helper for settings exports, built in onCreate with request code 6090 and the .pec
     * extension.
     */
    private FileSaveHelper configTransfer;
    /**
     * Open picker for settings imports, built in onCreate with request code 6100. Its callback
     * runs importConfig.
     */
    private ImagePicker2 configPicker;
    /**
     * Grid of the four menu items. refreshViews reads and rearranges it, so createMenuView must
     * run before the first refreshViews.
     */
    private SplitGridView optionGrid;
    /**
     * Save helper for preset exports, built in onCreate with request code 6110 and the .pep
     * extension.
     */
    private FileSaveHelper presetTransfer;
    /**
     * Open picker for preset imports, built in onCreate with request code 6120. Its callback runs
     * importPresets.
     */
    private ImagePicker2 presetPicker;
    /**
     * Screen-size bucket seen by the last refreshViews. The starting value of -1 makes the first
     * refresh resize the icons unless the bucket itself is -1.
     */
    private int lastDisplayMode = -1;

    private View createMenuView() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only views whose tag is an Integer react. The tag is taken as the menu id that
                // onMenuAction maps: 0 export settings, 1 import settings, 2 export presets, 3
                // import presets.
                Object tag = v.getTag();
                if (tag instanceof Integer) {
                    int menuId = ((Integer) tag).intValue();
                    BackupActivity.this.onMenuAction(menuId);
                }
            }
        };
        ArrayList<View> menuItems = new ArrayList<>();
        menuItems.add(IconLabelView.create(this, DrawableIds.ICON_ITEM_0, ResourceUtils.getString(this, 715), 0, clickListener));
        menuItems.add(IconLabelView.create(this, DrawableIds.ICON_ITEM_1, ResourceUtils.getString(this, 716), 1, clickListener));
        menuItems.add(IconLabelView.create(this, DrawableIds.ICON_ITEM_2, ResourceUtils.getString(this, 717), 2, clickListener));
        menuItems.add(IconLabelView.create(this, DrawableIds.ICON_ITEM_3, ResourceUtils.getString(this, 718), 3, clickListener));
        // The four items go into a SplitGridView, which refreshViews later arranges for portrait
        // or landscape.
        this.optionGrid = new SplitGridView(this, menuItems, 2, 2);
        ScrollView menuScrollView = new ScrollView(this);
        // fillViewport lets the grid stretch to the full height when it is shorter than the scroll
        // area, while it can still scroll when taller.
        menuScrollView.setFillViewport(true);
        menuScrollView.addView(this.optionGrid);
        return menuScrollView;
    }

    /**
     * Writes every settings entry to uri and returns a summary message, or null when writing fails
     * after the error was shown. The output is the header line PhotoEditor:Config:1, then one key
     * TAB value line per entry. Tabs and newlines inside keys and values become the two-character
     * sequences \t and \n, so key a with value x TAB y is written as a TAB x\ty. It is
     * package-private because ExportTask calls it.
     */
    final String exportConfig(Uri uri) {
        SettingsDatabase db = SettingsDatabase.getInstance();
        Map<String, String> configMap = db.getAllConfig();
        StringBuilder csv = new StringBuilder();
        csv.append("PhotoEditor:Config:");
        csv.append("1");
        csv.append("\n");
        for (Map.Entry<String, String> entry : configMap.entrySet()) {
            csv.append(entry.getKey().replace("\t", "\\t").replace("\n", "\\n"));
            csv.append("\t");
            csv.append(entry.getValue().replace("\t", "\\t").replace("\n", "\\n"));
            csv.append("\n");
        }
        try {
            String csvContent = csv.toString();
            writeFile(uri, csvContent);
        } catch (LException e) {
            // The error is reported here, and null tells showResultDialog to show nothing more.
            ErrorReports.showError(this, 32, e, false);
            return null;
        }
        // The summary template gets the target's display name as filename and the number of
        // entries written as n.
        TemplateFormatter tf = new TemplateFormatter(ResourceUtils.getString(this, 719));
        tf.set("filename", StorageUtils.getDisplayName(this, uri));
        tf.set("n", "" + configMap.size());
        // Asks the storage layer to scan the written file, using the path resolved from the URI.
        StorageUtils.scanFile(this, StorageUtils.getPathFromUri(this, uri), null);
        return tf.format();
    }

    /**
     * Same flow as exportConfig, but for presets. After the header PhotoEditor:Preset:1, each
     * preset takes two lines: UID=uid, then category TAB name TAB data, where data comes from
     * serializeData(). Both lines are escaped the same way as in exportConfig. importPresets
     * relies on this order, since a UID line only applies to the three-field line that follows it.
     */
    final String exportPresets(Uri uri) {
        SettingsDatabase db = SettingsDatabase.getInstance();
        List<SettingsDatabase.PresetEntry> presets = db.getPresets(null);
        StringBuilder csv = new StringBuilder();
        csv.append("PhotoEditor:Preset:");
        csv.append("1");
        csv.append("\n");
        for (SettingsDatabase.PresetEntry entry : presets) {
            csv.append("UID=");
            csv.append(entry.uid.replace("\t", "\\t").replace("\n", "\\n"));
            csv.append("\n");
            csv.append(entry.category.replace("\t", "\\t").replace("\n", "\\n"));
            csv.append("\t");
            csv.append(entry.name.replace("\t", "\\t").replace("\n", "\\n"));
            csv.append("\t");
            csv.append(entry.serializeData().replace("\t", "\\t").replace("\n", "\\n"));
            csv.append("\n");
        }
        try {
            String csvContent = csv.toString();
            writeFile(uri, csvContent);
        } catch (LException e) {
            ErrorReports.showError(this, 32, e, false);
            return null;
        }
        TemplateFormatter tf = new TemplateFormatter(ResourceUtils.getString(this, 719));
        tf.set("filename", StorageUtils.getDisplayName(this, uri));
        tf.set("n", "" + presets.size());
        StorageUtils.scanFile(this, StorageUtils.getPathFromUri(this, uri), null);
        return tf.format();
    }

    /**
     * Reads a settings backup from uri and writes each key/value line into SettingsDatabase. It
     * returns a summary with added and skipped counts, or null after showing an error. A file that
     * fails the header check or carries a version other than 1 changes nothing.
     */
    private String importConfig(Uri uri, String displayName) {
        String content;
        try {
            // The returned text still begins with the header, so lines[0] is the header line
            // checked below.
            content = readHeaderedFile(uri, "PhotoEditor:Config:");
        } catch (LException e) {
            TemplateFormatter tf5 = new TemplateFormatter(ResourceUtils.getString(this, 721));
            tf5.set("filename", displayName);
            ErrorReports.showError(this, tf5.format(), e, false);
            return null;
        }
        String[] lines = content.split("\n");
        int lineCount = lines.length;
        if (lineCount < 1) {
            TemplateFormatter tf = new TemplateFormatter(ResourceUtils.getString(this, 722));
            tf.set("filename", displayName);
            ErrorReports.showMessage(this, tf.format());
            return null;
        }
        String header = lines[0];
        if (!header.startsWith("PhotoEditor:Config:")) {
            TemplateFormatter tf2 = new TemplateFormatter(ResourceUtils.getString(this, 722));
            tf2.set("filename", displayName);
            ErrorReports.showMessage(this, tf2.format());
            return null;
        }
        // 19 is the length of PhotoEditor:Config:, so this leaves only the version; the line
        // PhotoEditor:Config:1 gives "1".
        String version = header.substring(19);
        if (!version.equals("1")) {
            TemplateFormatter tf3 = new TemplateFormatter(ResourceUtils.getString(this, 722));
            tf3.set("filename", displayName);
            ErrorReports.showMessage(this, tf3.format());
            return null;
        }
        int imported = 0;
        int skipped = 0;
        for (int i = 1; i < lineCount; i++) {
            // String.split drops trailing empty strings, so a line such as k TAB with an empty
            // value yields one field. Lines with other than two fields, blank ones included, are
            // neither imported nor counted as skipped.
            String[] fields = lines[i].split("\t");
            if (fields.length == 2) {
                String key = fields[0].replace("\\t", "\t").replace("\\n", "\n");
                String value = fields[1].replace("\\t", "\t").replace("\\n", "\n");
                // Only a line with an empty key, such as TAB v, counts as skipped.
                if (key.length() > 0) {
                    imported++;
                    SettingsDatabase db = SettingsDatabase.getInstance();
                    db.putString(key, value);
                } else {
                    skipped++;
                }
            }
        }
        if (imported > 0) {
            SettingsDatabase.clearCache(true);
        }
        // The summary template gets the file name plus the added and skipped counts.
        TemplateFormatter tf4 = new TemplateFormatter(ResourceUtils.getString(this, 720));
        tf4.set("filename", displayName);
        tf4.set("add", "" + imported);
        tf4.set("skip", "" + skipped);
        return tf4.format();
    }

    /**
     * Imports presets from uri, inserting each one that is not already present, and returns a
     * summary with added and skipped counts, or null after showing an error. A preset counts as
     * present when an existing preset in the same category produces the same serializeData()
     * string.
     */
    private String importPresets(Uri uri, String displayName) {
        SettingsDatabase db;
        SettingsDatabase db2;
        String content;
        try {
            content = readHeaderedFile(uri, "PhotoEditor:Preset:");
        } catch (LException e) {
            TemplateFormatter tf5 = new TemplateFormatter(ResourceUtils.getString(this, 721));
            tf5.set("filename", displayName);
            ErrorReports.showError(this, tf5.format(), e, false);
            return null;
        }
        db = SettingsDatabase.getInstance();
        List<SettingsDatabase.PresetEntry> presets = db.getPresets(null);
        // Existing presets grouped by category, used to skip duplicates
        HashMap<String, LinkedList<SettingsDatabase.PresetEntry>> existingCategories = new HashMap<>();
        for (SettingsDatabase.PresetEntry entry : presets) {
            // Reuses the list already stored for this category or starts a new one; putting an
            // existing list back leaves the map unchanged.
            LinkedList<SettingsDatabase.PresetEntry> list = existingCategories.containsKey(entry.category) ? existingCategories.get(entry.category) : new LinkedList<>();
            existingCategories.put(entry.category, list);
            list.add(entry);
        }
        String[] lines = content.split("\n");
        int lineCount = lines.length;
        if (lineCount < 1) {
            TemplateFormatter tf = new TemplateFormatter(ResourceUtils.getString(this, 722));
            tf.set("filename", displayName);
            ErrorReports.showMessage(this, tf.format());
            return null;
        }
        String header = lines[0];
        if (!header.startsWith("PhotoEditor:Preset:")) {
            TemplateFormatter tf2 = new TemplateFormatter(ResourceUtils.getString(this, 722));
            tf2.set("filename", displayName);
            ErrorReports.showMessage(this, tf2.format());
            return null;
        }
        // Strips the 19-character PhotoEditor:Preset: prefix, leaving only the version.
        String versionFrameCount = header.substring(19);
        if (!versionFrameCount.equals("1")) {
            TemplateFormatter tf3 = new TemplateFormatter(ResourceUtils.getString(this, 722));
            tf3.set("filename", displayName);
            ErrorReports.showMessage(this, tf3.format());
            return null;
        }
        // Holds the UID from the most recent UID= line. It is attached to the next three-field
        // preset line and then reset, so a preset line with no UID line before it gets an empty
        // uid.
        String uid = "";
        int added = 0;
        int skipped = 0;
        for (int i = 1; i < lineCount; i++) {
            String line = lines[i];
            String[] fields = line.split("\t");
            // Three fields mark a preset line. Any other line, including the UID line, goes to the
            // key=value branch below.
            if (fields.length == 3) {
                String category = fields[0].replace("\\t", "\t").replace("\\n", "\n");
                String name = fields[1].replace("\\t", "\t").replace("\\n", "\n");
                String data = fields[2].replace("\\t", "\t").replace("\\n", "\n");
                SettingsDatabase.PresetEntry entry2 = new SettingsDatabase.PresetEntry();
                entry2.name = name;
                entry2.uid = uid;
                // Parsing and then re-serializing means the new entry is compared through
                // serializeData(), the same method used for the stored presets.
                entry2.parseData(data);
                String newSerialized = entry2.serializeData();
                boolean dup = false;
                // Only presets of the same category are compared. For a category with no stored
                // presets, no line can count as a duplicate.
                LinkedList<SettingsDatabase.PresetEntry> existing = existingCategories.get(category);
                if (existing != null) {
                    Iterator<SettingsDatabase.PresetEntry> it = existing.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        SettingsDatabase.PresetEntry old = it.next();
                        if (old.serializeData().equals(newSerialized)) {
                            dup = true;
                            break;
                        }
                    }
                }
                if (dup) {
                    skipped++;
                } else {
                    db2 = SettingsDatabase.getInstance();
                    db2.insertPreset(category, entry2);
                    added++;
                }
                // Reset so that a UID is never carried over to a later preset line.
                uid = "";
            } else {
                // "KEY=value" line preceding a preset entry
                int idx = line.indexOf(61);
                // 61 is the character code of '=', so idx is the first '='. Requiring idx > 0
                // ignores lines with an empty key, and only the UID key is used.
                if (idx > 0) {
                    String key = line.substring(0, idx);
                    String value = line.substring(idx + 1).replace("\\t", "\t").replace("\\n", "\n");
                    if ("UID".equals(key)) {
                        uid = value.trim();
                    }
                }
            }
        }
        TemplateFormatter tf4 = new TemplateFormatter(ResourceUtils.getString(this, 720));
        tf4.set("filename", displayName);
        tf4.set("add", "" + added);
        tf4.set("skip", "" + skipped);
        return tf4.format();
    }

    private void saveConfigFile() {
        // The suggested name comes from the date template, passes through sanitizeFileName, and
        // gets .pec appended. The helper's ExportCallback performs the export once a target is
        // chosen.
        FilenameTemplate fileNameTemplate = new FilenameTemplate("PhotoEditor{#date#}");
        String fileName = fileNameTemplate.resolve("", 0L, 0L, 0L, null);
        String fileName2 = StorageUtils.sanitizeFileName(fileName, 4);
        this.configTransfer.showSaveDialog(fileName2 + ".pec");
    }

    private void savePresetFile() {
        // Same naming as saveConfigFile, but with .pep and the preset save helper.
        FilenameTemplate fileNameTemplate = new FilenameTemplate("PhotoEditor{#date#}");
        String fileName = fileNameTemplate.resolve("", 0L, 0L, 0L, null);
        String fileName2 = StorageUtils.sanitizeFileName(fileName, 4);
        this.presetTransfer.showSaveDialog(fileName2 + ".pep");
    }

    /**
     * Opens a picker in the last-used backup folder, filtered to names
     * ending in ".pec", optionally followed by space-separated suffixes. The chosen file is
     * imported.
     */
    private void pickConfigToImport() {
        SettingsDatabase db = SettingsDatabase.getInstance();
        String lastDir = db.getString("Backup.Dir", StorageUtils.getPublicStorageDir(null));
        this.configPicker.pickFile(lastDir, "\\.pec( .+)*$");
    }

    private void pickPresetsToImport() {
        SettingsDatabase db = SettingsDatabase.getInstance();
        String lastDir = db.getString("Backup.Dir", StorageUtils.getPublicStorageDir(null));
        // The pattern matches names ending in .pep, optionally followed by space-separated
        // suffixes, like the settings picker's pattern.
        this.presetPicker.pickFile(lastDir, "\\.pep( .+)*$");
    }

    // Reads the whole file as UTF-8, requiring it to start with the expected header
    private String readHeaderedFile(Uri uri, String expectedHeader) throws LException {
        // The header is compared byte by byte as UTF-8 before anything else is read, so another
        // kind of file fails within its first few bytes. For these ASCII headers, the -1 that
        // read() returns at end of stream matches no header byte, so a shorter file also fails.
        byte[] headerBytes = expectedHeader.getBytes(StandardCharsets.UTF_8);
        InputStream is = null;
        ByteArrayOutputStream buffer = null;
        try {
            try {
                is = UriStreams.openInputStream2(this, uri);
                buffer = new ByteArrayOutputStream();
                for (int i = 0; i < headerBytes.length; i++) {
                    int b = is.read();
                    if (b != headerBytes[i]) {
                        throw new LException("Invalid file format");
                    }
                    buffer.write(b);
                }
                // The rest is copied in 1024-byte chunks until read returns -1. The header bytes
                // stay in the buffer, so the returned text begins with the header.
                byte[] temp = new byte[1024];
                while (true) {
                    int r = is.read(temp, 0, 1024);
                    if (r == -1) {
                        break;
                    }
                    buffer.write(temp, 0, r);
                }
                String result = buffer.toString(StandardCharsets.UTF_8.name());
                StreamUtils.closeQuietly(is);
                StreamUtils.closeQuietly(buffer);
                return result;
            } catch (Exception | OutOfMemoryError e) {
                Logger.error(e);
                throw LException.wrap(e);
            }
        } catch (Throwable th) {
            if (is != null) {
                StreamUtils.closeQuietly(is);
            }
            if (buffer != null) {
                StreamUtils.closeQuietly(buffer);
            }
            throw th;
        }
    }

    /**
     * Ids 0 and 2 open the save dialogs for settings and presets, 1 and 3 open the import pickers,
     * and any other id does nothing.
     */
    private void onMenuAction(int whichItem) {
        if (whichItem == 0) {
            saveConfigFile();
            return;
        }
        if (whichItem == 1) {
            pickConfigToImport();
        } else if (whichItem == 2) {
            savePresetFile();
        } else if (whichItem == 3) {
            pickPresetsToImport();
        }
    }

    /**
     * Shows a one-button dialog with the given title and message. A null message means the worker
     * already reported an error, so nothing is shown.
     */
    final void showResultDialog(String titleKey, String messageText) {
        if (messageText == null) {
            return;
        }
        AlertDialogController dlg = new AlertDialogController(this);
        dlg.setTitle2(titleKey);
        dlg.setMessage(messageText);
        dlg.setButtonText(0, ResourceUtils.getString(this, 49));
        dlg.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int button) {
                dialog.dismiss3();
            }
        });
        dlg.show();
    }

    private void refreshViews() {
        // Icon sizes are recomputed only when the screen-size bucket changes. The grid arrangement
        // is redone on every call so that orientation changes take effect.
        int modeKey = DeviceInfo.getScreenSizeBucket(this);
        if (modeKey != this.lastDisplayMode) {
            this.lastDisplayMode = modeKey;
            List<View> itemViews = this.optionGrid.getViews();
            for (View v : itemViews) {
                if (v instanceof IconLabelView) {
                    IconLabelView iconLabel = (IconLabelView) v;
                    iconLabel.updateIconSize();
                }
            }
        }
        boolean isPortrait = isPortrait();
        this.optionGrid.arrangeViews(isPortrait);
    }

    /**
     * Writes text as UTF-8 to uri. close() sits inside the try, so a failed close is also logged
     * and reported as LException.
     */
    private void writeFile(Uri uri, String text) throws LException {
        OutputStream os = null;
        try {
            try {
                os = UriStreams.openOutputStream2(this, uri);
                os.write(text.getBytes(StandardCharsets.UTF_8));
                os.close();
            } catch (Exception | OutOfMemoryError e) {
                Logger.error(e);
                throw LException.wrap(e);
            }
        } catch (Throwable th) {
            if (os != null) {
                StreamUtils.closeQuietly(os);
            }
            throw th;
        }
    }

    @Override
    public View getContentView() {
        return this.contentView;
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent result) {
        super.onActivityResult(reqCode, resultCode, result);
        // Every result is handed to all four helpers, each of which was built with its own request
        // code: 6090, 6110, 6100 or 6120.
        this.configTransfer.handleFilePicked(reqCode, resultCode, result);
        this.presetTransfer.handleFilePicked(reqCode, resultCode, result);
        this.configPicker.handleResult(reqCode, resultCode, result);
        this.presetPicker.handleResult(reqCode, resultCode, result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu goes first with height 0 and weight 1, so it takes the space left over. The ad
        // container below it uses -1 (MATCH_PARENT) for width and -2 (WRAP_CONTENT) for height.
        ViewGroup layout = createContentContainer();
        setActionBarTitle(ResourceUtils.getString(this, 714));
        View scrollView = createMenuView();
        layout.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        this.contentView = new AdContainer(this);
        layout.addView(this.contentView, new LinearLayout.LayoutParams(-1, -2));
        addBillingListener(this.contentView);
        // refreshViews needs optionGrid, which createMenuView has just set.
        refreshViews();
        String configTitle = ResourceUtils.getString(this, 715);
        // Both save helpers and both pickers use the same Backup.Dir and Backup.Uri setting keys.
        this.configTransfer = new FileSaveHelper(this, 6090, configTitle, "Backup.Dir", StorageUtils.getPublicStorageDir(null), null, "config.pec", "Backup.Uri", "application/octet-stream", ".pec", new ExportCallback(this, configTitle));
        String presetTitle = ResourceUtils.getString(this, 717);
        // The preset save helper uses PresetExportCallback, whose task calls exportPresets.
        this.presetTransfer = new FileSaveHelper(this, 6110, presetTitle, "Backup.Dir", StorageUtils.getPublicStorageDir(null), null, "preset.pep", "Backup.Uri", "application/octet-stream", ".pep", new PresetExportCallback(this, presetTitle));
        this.configPicker = new ImagePicker2(this, 6100, "application/octet-stream", "Backup.Uri", new ImagePicker2.UriCallback() {
            @Override
            public void onUriPicked(final Uri uri) {
                String name;
                if ("file".equals(uri.getScheme())) {
                    File file = new File(uri.getPath());
                    name = file.getName();
                    File parent = file.getParentFile();
                    String dirPath = parent != null ? parent.getAbsolutePath() : "/";
                    SettingsDatabase db = SettingsDatabase.getInstance();
                    db.putString("Backup.Dir", dirPath);
                } else {
                    name = StorageUtils.getDisplayName(BackupActivity.this, uri);
                }
                final String displayName = name;
                // A one-element array lets the background runnable hand its message, or null, to
                // the dismiss callback that shows it.
                final String[] resultBox = {null};
                BaseDialog progress = new BaseDialog(BackupActivity.this);
                progress.setDismissCallback(new BaseDialog.DismissCallback() {
                    @Override
                    public void onDismiss(BaseDialog dlg) {
                        BackupActivity.this.showResultDialog(ResourceUtils.getString(BackupActivity.this, 716), resultBox[0]);
                    }
                });
                progress.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // The import runs inside runInBackground, and its message or null lands in
                        // resultBox[0].
                        resultBox[0] = BackupActivity.this.importConfig(uri, displayName);
                    }
                });
            }
        });
        this.presetPicker = new ImagePicker2(this, 6120, "application/octet-stream", "Backup.Uri", new ImagePicker2.UriCallback() {
            @Override
            public void onUriPicked(final Uri uri) {
                // Same handling as the settings picker, except the work is importPresets and the
                // result uses the preset-import title.
                String name;
                if ("file".equals(uri.getScheme())) {
                    File file = new File(uri.getPath());
                    name = file.getName();
                    File parent = file.getParentFile();
                    String dirPath = parent != null ? parent.getAbsolutePath() : "/";
                    SettingsDatabase db = SettingsDatabase.getInstance();
                    db.putString("Backup.Dir", dirPath);
                } else {
                    name = StorageUtils.getDisplayName(BackupActivity.this, uri);
                }
                final String displayName = name;
                final String[] resultBox = {null};
                BaseDialog progress = new BaseDialog(BackupActivity.this);
                progress.setDismissCallback(new BaseDialog.DismissCallback() {
                    @Override
                    public void onDismiss(BaseDialog dlg) {
                        BackupActivity.this.showResultDialog(ResourceUtils.getString(BackupActivity.this, 718), resultBox[0]);
                    }
                });
                progress.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        resultBox[0] = BackupActivity.this.importPresets(uri, displayName);
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The ad container follows the activity lifecycle: paused in onPause, resumed in onResume
        // and destroyed here.
        this.contentView.destroyAd();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        this.contentView.pauseAd();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.contentView.resumeAd();
    }

    @Override
    public void onScreenMetricChanged() {
        super.onScreenMetricChanged();
        // After a change in screen metrics, the grid is rearranged, and icons are resized if the
        // size bucket changed.
        refreshViews();
    }
}
