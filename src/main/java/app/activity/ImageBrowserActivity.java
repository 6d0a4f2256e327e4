/*
 * Image grid picker that returns chosen images to its caller. A single opened item comes back as
 * the result data. A confirmed multi-selection under GET_CONTENT comes back as the data Uri when
 * there is one item, or as ClipData when there are several. The grid's listener reads and writes
 * the album and sort fields of the activity. onResume loads those fields from SettingsDatabase and
 * onPause writes them back, together with the first visible position scoped to the caller id,
 * under keys built from an optional config extra. BrowserToolbar shows the title and the refresh
 * and sort buttons and relays lifecycle calls to the grid, which bindGrid attaches at the end of
 * onCreate.
 */
package app.activity;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ads.AdContainer;
import app.database.SettingsDatabase;
import logging.Logger;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import lib.widget.ViewUtils;

import java.util.ArrayList;

public class ImageBrowserActivity extends ToolbarActivity {
    private MediaPickerView imageGrid;
    /**
     * From the CALLER_ID extra; when null, no scroll position is read or saved.
     */
    private String callerId;
    /**
     * Album id shared with the grid through saveFolder and getFolder, and persisted under
     * albumPrefKey.
     */
    private String selectedAlbum;
    /**
     * Sort key shared with the grid through saveSortOrder and getSortOrder, and persisted under
     * sortPrefKey.
     */
    private String sortValue;
    private BrowserToolbar toolbar;
    private AdContainer browserPreview;
    private String albumPrefKey;
    private String sortPrefKey;
    private String lastPosPrefKey;

    /**
     * Gives each config its own preferences. For example, config "edit" gives
     * "ImageBrowser.edit.LastAlbum", while null or "" gives "ImageBrowser.LastAlbum".
     */
    private void configurePrefKeys(String config) {
        String prefix = "ImageBrowser.";
        if (config != null && !config.isEmpty()) {
            prefix = "ImageBrowser." + config + ".";
        }
        albumPrefKey = prefix + "LastAlbum";
        sortPrefKey = prefix + "Sort";
        lastPosPrefKey = prefix + "LastPos";
    }

    @Override
    public View getContentView() {
        return browserPreview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        // Multiple selection is allowed only for GET_CONTENT requests that set the ALLOW_MULTIPLE
        // extra.
        boolean allowMultiple = false;
        if (action != null) {
            String key = "android.intent.action.GET_CONTENT";
            boolean matchesGetContent = key.equals(action);
            if (matchesGetContent) {
                allowMultiple = intent.getBooleanExtra("android.intent.extra.ALLOW_MULTIPLE", false);
            }
        }
        String configKey = "ImageBrowserActivity.extra.CONFIG";
        String config = intent.getStringExtra(configKey);
        // Must run before lastPosPrefKey is read below.
        configurePrefKeys(config);
        String callerKey = "ImageBrowserActivity.extra.CALLER_ID";
        callerId = intent.getStringExtra(callerKey);
        // -1 means there is no saved position to restore.
        int startItemIndex = -1;
        // The saved position is stored as "<callerId>|<position>"
        if (callerId != null) {
            // For example, callerId "main" matches a stored "main|42": length is 4, the character
            // at index 4 is '|', and "42" parses to 42. "main7|3" fails the separator check, and a
            // stored "main" is not longer than the id, so it is rejected.
            int length = callerId.length();
            String lastPos = SettingsDatabase.getInstance().getString(lastPosPrefKey, null);
            boolean hasLastPosInfo;
            if (lastPos != null) {
                boolean longer = lastPos.length() > length;
                if (longer) {
                    boolean startsWithCall = lastPos.startsWith(callerId);
                    if (startsWithCall) {
                        char sep = lastPos.charAt(length);
                        char broadcastChar = '|';
                        hasLastPosInfo = sep == broadcastChar;
                    } else {
                        hasLastPosInfo = false;
                    }
                } else {
                    hasLastPosInfo = false;
                }
            } else {
                hasLastPosInfo = false;
            }
            if (hasLastPosInfo) {
                try {
                    int posStart = length + 1;
                    String posStr = lastPos.substring(posStart);
                    startItemIndex = Integer.parseInt(posStr);
                } catch (Exception error) {
                    Logger.error(error);
                }
            }
        }
        ViewGroup contentLayout = createContentContainer();
        toolbar = new BrowserToolbar(this);
        setTitleCenterView(toolbar);
        imageGrid = new MediaPickerView(this);
        imageGrid.setMultiSelectionEnabled(allowMultiple);
        imageGrid.setTopItemPositionOnStart(startItemIndex);
        imageGrid.setOnEventListener(new MediaPickerView.OnEventListener() {
            @Override
            public void onFolderSelected(String folderId, int folderIndex) {
                if (folderId != null) {
                    // Shows the folder as "name(index)"; a null folder clears the title.
                    toolbar.setTitleText2(folderId + "(" + folderIndex + ")");
                } else {
                    String empty = "";
                    toolbar.setTitleText2(empty);
                }
            }

            @Override
            public void onItemOpened(Uri uri) {
                // Opening a single item always ends the screen with RESULT_OK and that Uri, in any
                // mode.
                Intent resultIntent = new Intent();
                resultIntent.setData(uri);
                setResult(-1, resultIntent);
                finish();
            }

            @Override
            public String getSortOrder() {
                return sortValue;
            }

            @Override
            public void saveFolder(String folderId) {
                selectedAlbum = folderId;
            }

            @Override
            public void onSelectionConfirmed(ArrayList uris) {
                String captureAction = "android.intent.action.GET_CONTENT";
                // Compares against the intent action read in onCreate.
                boolean isContent = captureAction.equals(action);
                if (isContent) {
                    Intent resultIntent = new Intent();
                    int count = uris.size();
                    // With zero Uris the result is still RESULT_OK, with an intent that has
                    // neither data nor ClipData.
                    if (count == 1) {
                        resultIntent.setData((Uri) uris.get(0));
                    } else if (count > 1) {
                        String flatClip = "text/uri-list";
                        String[] mimeTypes = new String[]{flatClip};
                        Uri firstUri = (Uri) uris.get(0);
                        ClipData.Item firstItem = new ClipData.Item(firstUri);
                        // The ClipData has no label and the text/uri-list type. The first Uri goes
                        // in at construction and the rest are appended in order.
                        ClipData clipData = new ClipData(null, mimeTypes, firstItem);
                        for (int step = 1; step < count; ++step) {
                            Uri currentUri = (Uri) uris.get(step);
                            ClipData.Item currentItem = new ClipData.Item(currentUri);
                            clipData.addItem(currentItem);
                        }
                        resultIntent.setClipData(clipData);
                    }
                    setResult(-1, resultIntent);
                } else {
                    Intent emptyIntent = new Intent();
                    // Outside GET_CONTENT, a confirmed selection returns RESULT_CANCELED (0).
                    setResult(0, emptyIntent);
                }
                finish();
            }

            @Override
            public String getFolder() {
                return selectedAlbum;
            }

            @Override
            public void saveSortOrder(String sortOrderId) {
                sortValue = sortOrderId;
            }
        });
        // Height 0 with weight 1 lets the grid fill the space above the ad container.
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(-1, 0, 1.0F);
        contentLayout.addView(imageGrid, gridParams);
        browserPreview = new AdContainer(this);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(-1, -2);
        contentLayout.addView(browserPreview, previewParams);
        addBillingListener(browserPreview);
        // The toolbar's buttons and relay methods use grid, so this must follow the grid's
        // creation.
        toolbar.bindGrid(imageGrid);
    }

    @Override
    protected void onDestroy() {
        toolbar.releaseGrid();
        browserPreview.destroyAd();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        SettingsDatabase settingsDb = SettingsDatabase.getInstance();
        String emptyString = "";
        String albumValue;
        // A null is stored as "", the same default onResume reads back.
        if (selectedAlbum != null) {
            albumValue = selectedAlbum;
        } else {
            albumValue = emptyString;
        }
        settingsDb.putString(albumPrefKey, albumValue);
        SettingsDatabase db = SettingsDatabase.getInstance();
        String sortValueValue;
        if (sortValue != null) {
            sortValueValue = sortValue;
        } else {
            sortValueValue = emptyString;
        }
        db.putString(sortPrefKey, sortValueValue);
        if (callerId != null) {
            SettingsDatabase settings = SettingsDatabase.getInstance();
            // Saved as "<callerId>|<position>", so another caller's id fails the prefix check in
            // onCreate.
            int firstVisiblePos = imageGrid.getFirstVisibleItemPosition();
            String lastPos = callerId + "|" + firstVisiblePos;
            settings.putString(lastPosPrefKey, lastPos);
        }
        toolbar.pauseGrid();
        browserPreview.pauseAd();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SettingsDatabase settingsDb = SettingsDatabase.getInstance();
        String emptyString = "";
        // Reloaded on every resume, which overwrites whatever the grid set since the last pause.
        selectedAlbum = settingsDb.getString(albumPrefKey, emptyString);
        sortValue = SettingsDatabase.getInstance().getString(sortPrefKey, emptyString);
        toolbar.resumeGrid();
        browserPreview.resumeAd();
    }

    @Override
    protected void onStop() {
        toolbar.stopGrid();
        super.onStop();
    }

    @Override
    public void onScreenMetricChanged() {
        super.onScreenMetricChanged();
        // Recomputes the grid's column count after a screen metric change.
        imageGrid.applyColumnCount();
    }

    /**
     * Title bar whose own title text is hidden and replaced by a horizontal row holding a centered
     * single-line title, a refresh button and a sort button. Its relay methods and buttons use
     * grid, which is null until bindGrid runs.
     */
    private static class BrowserToolbar extends TitleBar {
        private ImageButton leftButton;
        private MediaPickerView grid;
        private TextView titleView2;
        private ImageButton rightButton2;
        private LinearLayout row;

        public BrowserToolbar(Context context) {
            super(context);
            setTitleTextVisible(false);
        }

        @Override
        protected void initViews(Context context) {
            row = new LinearLayout(context);
            // 0 is LinearLayout.HORIZONTAL.
            row.setOrientation(0);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -1, 1.0F);
            addView(row, rowParams);
            // Gravity 17 is Gravity.CENTER. The middle ellipsis keeps both ends of a long folder
            // name visible.
            titleView2 = ViewUtils.createGravityTextView(context, 17);
            titleView2.setSingleLine(true);
            titleView2.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -1, 1.0F);
            row.addView(titleView2, titleParams);

            // Wrap-content width and full height, so the title takes all remaining width.
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-2, -1);
            leftButton = ViewUtils.createImageButton(context);
            ImageButton btn = leftButton;

            int mediaIcon = DrawableIds.ic_refresh;
            Drawable mediaDrawable = ResourceUtils.getDrawable(context, mediaIcon);
            btn.setImageDrawable(mediaDrawable);

            int selectableBg = DrawableIds.bgToolbarButton;
            btn.setBackgroundResource(selectableBg);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Refresh calls the same grid.onResume that resumeGrid calls.
                    grid.onResume();
                }
            });
            row.addView(btn, buttonParams);

            rightButton2 = ViewUtils.createImageButton(context);
            ImageButton sec = rightButton2;
            int sortIcon = DrawableIds.ic_sort;
            Drawable sortDrawable = ResourceUtils.getDrawable(context, sortIcon);
            sec.setImageDrawable(sortDrawable);
            sec.setBackgroundResource(selectableBg);
            sec.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    grid.showSortDialog();
                }
            });
            row.addView(sec, buttonParams);
        }

        @Override
        protected void updateButtonSizing() {
            // Keeps both custom buttons at least as wide as the base bar's minimum button width.
            super.updateButtonSizing();
            int minWidth = getMinButtonWidth();
            leftButton.setMinimumWidth(minWidth);
            rightButton2.setMinimumWidth(minWidth);
        }

        public void releaseGrid() {
            grid.releaseAdapter();
        }

        public void pauseGrid() {
            grid.pauseLoading();
        }

        public void resumeGrid() {
            grid.onResume();
        }

        public void stopGrid() {
            grid.resumeLoading();
        }

        public void setTitleText2(String title) {
            titleView2.setText(title);
        }

        public void bindGrid(MediaPickerView picker) {
            grid = picker;
            // The action mode handler is built with the bar's themed context.
            ActionModeCallback callback = new ActionModeCallback(getThemedContext());
            picker.setActionModeHandler(callback);
        }
    }
}
