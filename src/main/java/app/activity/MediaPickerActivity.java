/*
 * Runs a reorderable grid of picked media files that concrete screens build on. Items come from
 * picker results, a SEND_MULTIPLE share intent, the clipboard or a saved-state restore, and all of
 * these go through SelectionAdapter.addFromUris or restoreItems. The adapter resolves URIs to
 * FileEntry objects behind a BaseDialog background task. It writes each entry's serialized form to
 * a StateDataStorage file and keeps only the returned handle in the entry, so saveItems and
 * restoreItems must work against the same store. After every list change, updateRunnable refreshes
 * the remove and toggle buttons, calls the subclass's updateContent and decides again whether Back
 * asks for confirmation. PickerPolicy and ThumbnailStyle let subclasses choose the MIME type,
 * filter or replace items and draw badges, and RotatableImageView draws each thumbnail at the
 * entry's rotation.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.os.BundleCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.AdContainer;
import clipboard.ClipboardHelper;
import app.core.ActivityResult;
import app.filename.DialogHelper;
import geometry.AngleUtils;
import app.resources3.ColorIds;
import app.resources3.DrawableIds;
import app.image.ScaleModes;
import logging.Logger;
import app.stringkeys.ResourceUtils;
import app.storage2.StateDataStorage;
import app.storage.DeviceInfo;
import app.storage.ImageLoader;
import app.storage.StorageUtils;
import app.resources.ThemeColors;
import app.image2.SizedThumbnailSource;
import lib.widget.BaseDialog;
import lib.widget.CheckableItemView;
import lib.widget.DraggableAdapter;
import lib.widget.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import lib.widget.LAutoFitGridLayoutManager;

/**
 * Subclasses supply the store name, title key, request tag and content hooks. onCreate, onPause,
 * onResume, onStop and onDestroy are final, so the adapter, thumbnail loader and banner are always
 * driven from here, and subclasses do their own work in the *Extra hooks.
 */
public abstract class MediaPickerActivity extends ToolbarActivity {
    /**
     * Set in onCreate and set to null in onDestroy. The guarded helpers below return empty
     * defaults once it is null.
     */
    private SelectionAdapter adapter;
    private AdContainer bannerView;
    private LinearLayout buttonBar;
    /**
     * Receives the pixel size from computeColumnCount, both at creation and again in
     * onScreenMetricChanged.
     */
    private LAutoFitGridLayoutManager layoutManager;
    /**
     * Created once in onCreate through createPolicy. The same instance is shared by the adapter
     * and every picker button, so its MIME type and canLoad answer stay consistent across all
     * sources.
     */
    private PickerPolicy policy;
    private RecyclerView recyclerView;
    private ImageButton removeButton;
    private ImageButton toggleAllButton;

    /**
     * Starts disabled and is switched only by updateButtons. While disabled, Back goes straight to
     * the default handling. While enabled, a confirmation dialog appears, and only onConfirm
     * finishes the activity; onCancel leaves everything as it was.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            DialogHelper.showBackDialog(MediaPickerActivity.this, getMimeTypeKey(), false,
                    new DialogHelper.Callback() {
                        @Override
                        public void onConfirm() {
                            finish();
                        }

                        @Override
                        public void onCancel() {
                        }
                    }, getRequestTag());
        }
    };

    /**
     * The enabled states must be set before updateButtons runs, because updateButtons reads
     * removeButton.isEnabled() to decide whether Back needs confirmation. An empty list disables
     * both buttons and therefore also the Back dialog.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            boolean hasItems = (adapter.getItemCount() > 0);
            removeButton.setEnabled(hasItems);
            toggleAllButton.setEnabled(hasItems);
            updateContent();
            updateButtons();
        }
    };

    /**
     * onResume runs many times, but saved items and the launch intent must be applied only once
     * per activity instance.
     */
    private boolean restoreDone = false;

    /**
     * Adds the URIs shared through the launch intent. A null action, missing extras or an empty
     * stream list simply adds nothing.
     */
    private void handleSendMultiple() {
        Intent intent = getIntent();
        String action = intent.getAction();

        Logger.debug(this, "parseIntent: action=" + action);
        if (action == null) {
            return;
        }

        // Only the multi-item share action is handled here. Any other action, including a single
        // SEND, leaves the list untouched.
        if ("android.intent.action.SEND_MULTIPLE".equals(action)) {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }

            if (extras.containsKey("android.intent.extra.STREAM")) {
                // BundleCompat performs the typed read on all API levels. Entries that are not Uri
                // instances do not become part of a usable list.
                ArrayList<Uri> sharedUris = BundleCompat.getParcelableArrayList(extras, "android.intent.extra.STREAM", Uri.class);
                if (sharedUris != null && sharedUris.size() > 0) {
                    adapter.addFromUris(this, sharedUris, updateRunnable);
                }
            }
        }
    }

    private void removeSelected() {
        adapter.removeSelectedItems(updateRunnable);
    }

    /**
     * toggleAll only flips the selected flags in the model, so every bound row has to be redrawn
     * to show the new check state.
     */
    private void toggleAllItems() {
        adapter.toggleAll();
        adapter.notifyDataSetChanged();
    }

    /**
     * Back asks for confirmation only when the list has items (the remove button is enabled) and
     * DialogHelper allows the dialog for this request tag. The callback is changed only when the
     * value actually differs.
     */
    private void updateButtons() {
        boolean enable = removeButton.isEnabled() && DialogHelper.shouldShowDialog(getRequestTag());
        if (enable != backCallback.isEnabled()) {
            backCallback.setEnabled(enable);
        }
    }

    /**
     * Uses the same request code, 90, that every picker button launches with. If that code yields
     * URIs they are added; otherwise the result is passed on to the subclass's onPickedResult.
     */
    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        ArrayList uris = ImagePicker.getPickedUrisWithConfig(90, requestCode, resultCode, data, getRequestTag());
        if (uris != null && uris.size() > 0) {
            adapter.addFromUris(this, uris, updateRunnable);
        } else {
            onPickedResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns a pixel size, not a count: the smallest screen width in dp divided by 3.2, capped at
     * 160 dp, then converted to pixels. For example, a 360 dp screen gives 112.5, which truncates
     * to 112 dp. A 600 dp screen gives 187.5, which is capped to 160 dp.
     */
    private int computeColumnCount(Context context) {
        return ResourceUtils.dpToPx(context, (int) Math.min(DeviceInfo.getSmallestScreenWidthDp(context) / 3.2f, 160.0f));
    }

    /**
     * Runs at most once per instance, on the first resume that has storage permission. It either
     * rebuilds the list from the restore parameter and replays any pending result, or reads the
     * share intent.
     */
    private void restoreSavedItems() {
        if (restoreDone) {
            return;
        }
        restoreDone = true;

        ActivityResult restoreParam = getRestoreParam();
        if (restoreParam != null) {
            Logger.debug(this, "parseIntent: restoreParam=" + restoreParam);
            // This runs only after the restored items are in the list. That ordering lets
            // duplicate filtering for the replayed result see the restored entries, and lets the
            // buttons reflect the restored count.
            Runnable afterRestore = new Runnable() {
                @Override
                public void run() {
                    updateRunnable.run();
                    // A stored pending activity result is fed through the normal result path and
                    // then through the subclass hook. ErrorHelper.handleImagePickerCode runs only
                    // when handleErrorCode reports that it did not handle the request code.
                    if (restoreParam.hasResult) {
                        handleActivityResult(restoreParam.requestCode, restoreParam.resultCode, restoreParam.data);
                        onRestoreParam(restoreParam);

                        if (!ErrorHelper.handleErrorCode(MediaPickerActivity.this, restoreParam.requestCode)) {
                            ErrorHelper.handleImagePickerCode(MediaPickerActivity.this, restoreParam.requestCode);
                        }
                    } else {
                        handleSendMultiple();
                    }
                }
            };

            // With no adapter there is nothing to restore into, but afterRestore still runs so a
            // pending result or share intent is processed.
            SelectionAdapter currentAdapter = adapter;
            if (currentAdapter != null) {
                currentAdapter.restoreItems(this, restoreParam.bundle, afterRestore);
            } else {
                afterRestore.run();
            }
            return;
        }

        // Fresh start without a restore parameter: only the share intent can provide initial
        // items.
        handleSendMultiple();
    }

    // ========== Abstract Methods ==========

    protected abstract void initContent();
    /**
     * Name of the StateDataStorage file that holds serialized entries for this screen.
     */
    protected abstract String getStoreName();
    /**
     * Used both as the action bar title and as the key for the Back confirmation dialog.
     */
    protected abstract String getMimeTypeKey();
    protected abstract void onPickedResult(int requestCode, int resultCode, Intent data);
    /**
     * Passed to every picker, to DialogHelper and to ImagePicker result parsing, so all of them
     * must agree on one value per subclass.
     */
    protected abstract String getRequestTag();
    /**
     * Called first in onDestroy, while the adapter and banner still exist.
     */
    protected abstract void releaseExtra();
    /**
     * Called from updateRunnable after every list change, and once at the end of onCreate's setup.
     */
    protected abstract void updateContent();

    // ========== Protected Methods ==========

    protected void onRestoreParam(ActivityResult restoreParam) {
        // Override if needed
    }

    protected void onPauseExtra() {
        // Override if needed
    }

    protected void onRestoreExtra(Bundle savedInstanceState) {
        // Override if needed
    }

    protected void onResumeExtra() {
        // Override if needed
    }

    protected void onSaveExtra(Bundle outState) {
        // Override if needed
    }

    /**
     * Returning null hides every badge and creates FileEntry objects with a column value of 0.
     */
    protected ThumbnailStyle createThumbnailStyle() {
        return null;
    }

    /**
     * Returns the index field of the first selected entry in list order, or 0 when nothing is
     * selected or the adapter is gone.
     */
    protected int getSelectedRotation() {
        if (adapter != null) {
            return adapter.getSelectedRotation();
        }
        return 0;
    }

    /**
     * Returns a new list, so the caller can change it without affecting the adapter's contents.
     */
    protected ArrayList getAllItems() {
        if (adapter != null) {
            return adapter.copyItems();
        }
        return new ArrayList();
    }

    /**
     * Entries are matched by path, so any entry with an equal path is removed, not only the same
     * object.
     */
    protected void removeItems(ArrayList items) {
        if (adapter != null) {
            adapter.removeItems(items, updateRunnable);
        }
    }

    /**
     * Writes value into each affected entry's index field, which is also the key ThumbnailStyle
     * uses for badge text and colors. When selectedOnly is true only selected entries change;
     * otherwise every entry changes. No redraw is requested here.
     */
    protected void setItemValue(boolean selectedOnly, int value) {
        if (adapter != null) {
            adapter.setRotation(selectedOnly, value);
        }
    }

    /**
     * Changes the rotation stored in each entry's state field. With relative true the degrees are
     * added to the current value, for example 270 plus 90 gives 360, before AngleUtils.normalize.
     * The view only picks up the new rotation on the next bind.
     */
    protected void rotateItems(boolean selectedOnly, int degrees, boolean relative) {
        if (adapter != null) {
            adapter.setFilter(selectedOnly, degrees, relative);
        }
    }

    /**
     * Also controls whether bindItem shows each row's drag handle icon.
     */
    public void setSelectionEnabled(boolean enabled) {
        adapter.setDragEnabled(enabled);
    }

    /**
     * While deferred, addUris skips the check against paths already in the list.
     */
    protected void setDeferLoad(boolean defer) {
        if (adapter != null) {
            adapter.setDeferLoad(defer);
        }
    }

    protected void setSortOrder(String sortKey) {
        if (adapter != null) {
            adapter.sortItems(sortKey);
        }
    }

    protected boolean hasSelection() {
        if (adapter != null) {
            return adapter.hasSelection();
        }
        return false;
    }

    /**
     * Not null-guarded, so this is only valid between onCreate and onDestroy.
     */
    protected final int getItemCount() {
        return adapter.getItemCount();
    }

    /**
     * Counts by scanning every entry, so the cost grows linearly with the list size.
     */
    protected final int getSelectedCount() {
        return adapter.countSelected();
    }

    protected ArrayList getSelectedItems() {
        if (adapter != null) {
            return adapter.getSelectedItems();
        }
        return new ArrayList();
    }

    @Override
    public View getContentView() {
        return buttonBar;
    }

    /**
     * Requires buttonBar to exist, so subclasses may call this only from initContent or later.
     * Each button gets weight 1 with match-parent size, so all buttons share the bar's width
     * equally.
     */
    protected ImageButton addToolButton(Drawable icon) {
        AppCompatImageButton btn = ViewUtils.createImageButton(this);
        btn.setImageDrawable(icon);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -1);
        lp.weight = 1.0f;
        buttonBar.addView(btn, lp);
        return btn;
    }

    protected PickerPolicy createPolicy() {
        return new PickerPolicy();
    }

    protected void refreshItems() {
        adapter.notifyDataSetChanged();
    }

    // ========== Lifecycle ==========

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the restore flag is consumed, the result is not processed here and this method
        // returns without adding anything.
        if (consumeRestoreFlag()) {
            return;
        }
        handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A pixel size from computeColumnCount. It is used as the grid's column width, the row
        // height and the thumbnail decode size.
        int columnCount = computeColumnCount(this);
        ColorStateList tint = ResourceUtils.getIconTint(this);
        ViewGroup contentContainer = createContentContainer();
        setActionBarTitle(getMimeTypeKey());

        policy = createPolicy();
        // The adapter must exist before the RecyclerView is configured, and createPolicy must run
        // before it so the adapter receives the policy.
        adapter = new SelectionAdapter(this, getStoreName(), columnCount, createThumbnailStyle(), policy);

        layoutManager = new LAutoFitGridLayoutManager(this, columnCount);
        recyclerView = ViewUtils.createHorizontalRecyclerView(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // attachToRecyclerView runs after setAdapter and binds the adapter's drag handling to this
        // view.
        adapter.attachToRecyclerView(recyclerView);
        // Zero height with weight 1 lets the grid take all the space left over by the button bar
        // and the banner below it.
        contentContainer.addView(recyclerView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

        buttonBar = new LinearLayout(this);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        contentContainer.addView(buttonBar);

        // Tool buttons
        {
            // The first button opens a system picker. AppSettings.isSafEnabled() decides which of
            // the two ImagePicker entry points is used, and both share request code 90, which
            // handleActivityResult listens for.
            ImageButton btn = addToolButton(ResourceUtils.getTintedDrawable(this, DrawableIds.icPickImage, tint));
            String desc = ResourceUtils.getString(this, 210);
            btn.setContentDescription(desc);
            ViewUtils.setTooltip(btn, desc);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppSettings.isSafEnabled()) {
                        ImagePicker.openImageUriPicker(MediaPickerActivity.this,
                                90, policy.getMimeType(), policy.canLoad(), getRequestTag());
                    } else {
                        ImagePicker.startDocumentPicker(MediaPickerActivity.this,
                                90, policy.getMimeType(), policy.canLoad(), getRequestTag());
                    }
                }
            });
        }

        // Build.VERSION.SDK_INT 29 or higher gets a photo-picker sheet as the second button; older
        // releases get a file browser instead.
        if (Build.VERSION.SDK_INT >= 29) {
            ImageButton btn = addToolButton(ResourceUtils.getTintedDrawable(this, DrawableIds.icPhotoPicker, tint));
            String desc = ResourceUtils.getString(this, 211);
            btn.setContentDescription(desc);
            ViewUtils.setTooltip(btn, desc);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImagePicker.showPhotoPickerSheet(MediaPickerActivity.this,
                            90, policy.getMimeType(), policy.canLoad(), getRequestTag());
                }
            });
        } else {
            ImageButton btn = addToolButton(ResourceUtils.getTintedDrawable(this, DrawableIds.icFileBrowser, tint));
            String desc = ResourceUtils.getString(this, 213);
            btn.setContentDescription(desc);
            ViewUtils.setTooltip(btn, desc);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the policy can load, meaning items are appended, the multi-select
                    // browser is used. Otherwise the single-file browser opens.
                    if (policy.canLoad()) {
                        ImagePicker.startMultiFileBrowser(MediaPickerActivity.this,
                                90, policy.getMimeType(), getRequestTag());
                    } else {
                        ImagePicker.startFileBrowser(MediaPickerActivity.this,
                                90, policy.getMimeType(), false, getRequestTag());
                    }
                }
            });
        }

        // Its enabled state doubles as the "list is non-empty" flag that updateButtons reads.
        removeButton = addToolButton(ResourceUtils.getTintedDrawable(this, DrawableIds.icRemove, tint));
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeSelected();
            }
        });

        toggleAllButton = addToolButton(ResourceUtils.getTintedDrawable(this, DrawableIds.icSelectAll, tint));
        toggleAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAllItems();
            }
        });

        // Subclass buttons added in initContent appear after the built-in ones. updateRunnable
        // runs only afterwards, so updateContent sees whatever initContent created.
        initContent();
        updateRunnable.run();

        // Added last so the banner sits below the button bar.
        bannerView = new AdContainer(this);
        contentContainer.addView(bannerView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        addBillingListener(bannerView);

        // The callback is tied to this activity's lifecycle, so it is removed automatically when
        // the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, backCallback);
        // Clipboard pastes into the grid are offered for the policy's single MIME type, and any
        // non-empty batch goes through the same addFromUris path as picker results.
        ClipboardHelper.register(this, recyclerView, new String[]{policy.getMimeType()}, new ClipboardHelper.PickResultListener() {
            @Override
            public void onPicked(ArrayList uris) {
                if (uris.size() > 0) {
                    adapter.addFromUris(MediaPickerActivity.this, uris, updateRunnable);
                }
            }
        });
    }

    @Override
    protected final void onDestroy() {
        releaseExtra();
        if (adapter != null) {
            adapter.onDetachLoader();
            adapter = null;
        }
        // bannerView is created in onCreate and never cleared, so it is available at every
        // lifecycle callback.
        bannerView.destroyAd();
        super.onDestroy();
    }

    @Override
    protected final void onPause() {
        onPauseExtra();
        if (adapter != null) {
            adapter.onPauseLoader();
        }
        bannerView.pauseAd();
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        onRestoreExtra(savedInstanceState);
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // Without permission the restore is skipped and restoreDone stays false, so it is tried
        // again on the next resume.
        if (ensureStoragePermission()) {
            restoreSavedItems();
        }

        // Re-evaluated on every resume because DialogHelper.shouldShowDialog is consulted again
        // each time.
        updateButtons();

        if (adapter != null) {
            adapter.onResumeLoader();
        }
        onResumeExtra();
        bannerView.resumeAd();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (adapter != null) {
            // The adapter writes its entries and store state first, then the subclass adds its own
            // keys to the same bundle.
            adapter.saveItems(outState);
        }
        onSaveExtra(outState);
    }

    @Override
    protected final void onStop() {
        if (adapter != null) {
            adapter.onStopLoader();
        }
        super.onStop();
    }

    // ========== Menu ==========

    @Override
    public boolean isKeyHandled(int menuId) {
        return MenuActions.handleMenuClick(this, menuId);
    }

    @Override
    public List getSharedViews() {
        return MenuActions.getMenuItems(this);
    }

    @Override
    public void onScreenMetricChanged() {
        super.onScreenMetricChanged();
        // The pixel size can change after a configuration change, so both the layout manager and
        // the adapter receive the new value.
        int columnCount = computeColumnCount(this);
        layoutManager.setColumnWidth(columnCount);
        layoutManager.requestLayout();
        if (adapter != null) {
            // Lets the thumbnail loader resize its cache for the new metrics even when the size
            // itself did not change.
            adapter.onAttach(this);
            // Re-setting the adapter makes the RecyclerView drop its existing rows, so
            // onCreateViewHolder builds new ones at the new itemWidth height. The drag handling is
            // then attached again.
            if (adapter.setColumnCount(columnCount)) {
                recyclerView.setAdapter(adapter);
                adapter.attachToRecyclerView(recyclerView);
            }
        }
    }

    // ========== Inner Classes ==========

    public static class PickerPolicy {
        public String getMimeType() {
            return "image/*";
        }

        /**
         * When false, prepareAndLoad clears the current list before loading, so each new batch
         * replaces the previous items instead of adding to them.
         */
        public boolean canLoad() {
            return true;
        }

        /**
         * Runs on the loading background task for each resolved entry. An override can skip the
         * entry, add it or add other entries to the list.
         */
        public void addItem(Context context, ArrayList items, FileEntry item) {
            items.add(item);
        }

        /**
         * The callback must run, otherwise loadThumbnails never starts and the batch is silently
         * dropped.
         */
        public void prepareItems(Context context, ArrayList items, Runnable callback) {
            callback.run();
        }

        /**
         * Called after selection changes, restores and removals.
         */
        public void onChanged() {
        }
    }

    /**
     * All lookups are keyed by the entry's index field, which setItemValue writes, not by the row
     * position.
     */
    public static abstract class ThumbnailStyle {
        public abstract String getBadgeText(int position);

        public int getBackgroundColor(int position) {
            return -1426063361;
        }

        public int getBadgeColor(int position) {
            return -16777216;
        }

        /**
         * The returned value is passed to every new FileEntry created in addUris.
         */
        public abstract int getColumnCount();
    }

    /**
     * Owns the FileEntry list and keeps it in the same order as the RecyclerView rows. Every
     * mutation pairs a list change with the matching notify call, and loads and restores run
     * behind a BaseDialog background task.
     */
    private static class SelectionAdapter extends DraggableAdapter {
        /**
         * When set, addUris skips filtering out paths already in the list.
         */
        private boolean deferLoad = false;
        private final ArrayList<FileEntry> items = new ArrayList<>();
        private final StateDataStorage store;
        /**
         * Pixel size from computeColumnCount. It is used as each row's layout height and as the
         * thumbnail loader's size.
         */
        private int itemWidth;
        /**
         * Holds the parsed thumbnail scale mode that bindItem passes to
         * RotatableImageView.setScaleMode; it is not a color.
         */
        private int accentColor;
        private final SizedThumbnailSource thumbLoader;
        private final ThumbnailStyle style;
        private final PickerPolicy policy;

        public static class ItemViewHolder extends DraggableHolder {
            public final CheckableItemView checkableView;
            public final ImageView checkIcon;
            public final TextView titleView;
            public final RotatableImageView thumbnailView;
            public final TextView badgeView;

            public ItemViewHolder(CheckableItemView cv, RotatableImageView iv, TextView tv, ImageView ci, TextView bv) {
                super(cv);
                checkableView = cv;
                thumbnailView = iv;
                titleView = tv;
                checkIcon = ci;
                badgeView = bv;
            }

            /**
             * Restores the normal background and unchecks the handle icon once DraggableAdapter
             * reports the holder is no longer selected.
             */
            @Override
            public void onItemClear() {
                itemView.setBackgroundResource(DrawableIds.itemBackground);
                checkIcon.setSelected(false);
            }

            /**
             * Highlights the row while DraggableAdapter reports the holder as selected.
             */
            @Override
            public void onItemSelected() {
                itemView.setBackgroundColor(ResourceUtils.getColor(itemView.getContext(), ThemeColors.highlight));
                checkIcon.setSelected(true);
            }
        }

        public SelectionAdapter(Context context, String storeName, int columnCount, ThumbnailStyle style, PickerPolicy policy) {
            store = new StateDataStorage(context, storeName);
            itemWidth = columnCount;
            accentColor = ScaleModes.parseMode(AppSettings.getThumbnailScaleMode());
            thumbLoader = new SizedThumbnailSource(context, columnCount, columnCount);
            this.style = style;
            this.policy = policy;
        }

        /**
         * The background task fills newItems and stores each entry. The dismiss callback then
         * appends them and runs callback. The items list is only changed in the dismiss step,
         * never during the background work.
         */
        private void loadThumbnails(Context context, ArrayList entries, Runnable callback) {
            ArrayList newItems = new ArrayList(entries.size());
            BaseDialog bg = new BaseDialog(context);
            bg.setDismissCallback(new BaseDialog.DismissCallback() {
                @Override
                public void onDismiss(BaseDialog dialog) {
                    // Appends at the end and reports just that range. For example, 3 existing
                    // entries plus 2 new ones gives insertPos 3 and count 2.
                    int insertPos = items.size();
                    int count = newItems.size();
                    items.addAll(newItems);
                    // The temporary list is emptied and trimmed because the dismiss callback keeps
                    // a reference to it after this call.
                    newItems.clear();
                    newItems.trimToSize();
                    notifyItemRangeInserted(insertPos, count);
                    callback.run();
                }
            });

            bg.runInBackground(new Runnable() {
                @Override
                public void run() {
                    // Each entry loads its info, then the policy decides what ends up in newItems,
                    // so newItems can hold fewer or more entries than the input.
                    Locale locale = ResourceUtils.getLocale(context);

                    for (FileEntry entry : (ArrayList<FileEntry>) entries) {
                        entry.loadInfo(context, locale);
                        policy.addItem(context, newItems, entry);
                    }

                    // The caller's list is emptied, so it must not be reused after the load.
                    entries.clear();
                    entries.trimToSize();

                    StateDataStorage.StateFile sf = store.openFile();
                    for (FileEntry item : (ArrayList<FileEntry>) newItems) {
                        // The value returned by writeString becomes the entry's kind, the handle
                        // that restoreItems later passes to readString to get the serialized text
                        // back.
                        item.kind = store.writeString(sf, item.serialize());
                    }
                    store.closeFile(sf);
                }
            });
        }

        /**
         * Turns URIs into FileEntry objects keyed by path. Null URIs, URIs without a scheme and
         * schemes other than file and content are skipped. A null list adds nothing and never runs
         * callback.
         */
        private void addUris(Context context, ArrayList uris, Runnable callback) {
            if (uris == null) {
                return;
            }

            ArrayList validItems = new ArrayList();
            HashMap newPaths = new HashMap();

            for (Uri uri : (ArrayList<Uri>) uris) {
                String scheme = (uri != null ? uri.getScheme() : null);
                if (scheme == null) {
                    continue;
                }

                // A file URI uses its decoded path directly, with no stored Uri.
                if (scheme.equals("file")) {
                    String path = uri.getPath();
                    if (path != null) {
                        int columnCount = (style != null ? style.getColumnCount() : 0);
                        FileEntry entry = new FileEntry(path, null, columnCount);
                        validItems.add(entry);
                        newPaths.put(path, Boolean.TRUE);
                    }
                } else if (scheme.equals("content")) {
                    String path = StorageUtils.getPathFromUri(context, uri);
                    // A content URI that resolves to an absolute path is treated like a file.
                    // Otherwise its full URI string becomes the key and the Uri itself is kept on
                    // the entry.
                    if (path != null && path.startsWith("/")) {
                        int columnCount = (style != null ? style.getColumnCount() : 0);
                        FileEntry entry = new FileEntry(path, null, columnCount);
                        validItems.add(entry);
                        newPaths.put(path, Boolean.TRUE);
                    } else {
                        String uriStr = uri.toString();
                        if (uriStr != null) {
                            int columnCount = (style != null ? style.getColumnCount() : 0);
                            FileEntry entry = new FileEntry(uriStr, uri, columnCount);
                            validItems.add(entry);
                            newPaths.put(uriStr, Boolean.TRUE);
                        }
                    }
                }
            }

            // In deferred mode every accepted entry goes straight to loading, even if its path is
            // already in the list.
            if (deferLoad) {
                if (validItems.size() > 0) {
                    prepareAndLoad(context, validItems, callback);
                }
            } else {
                // Remove duplicates
                for (FileEntry existingItem : items) {
                    newPaths.remove(existingItem.path);
                }

                // Build final list
                ArrayList finalList = new ArrayList();
                for (FileEntry item : (ArrayList<FileEntry>) validItems) {
                    if (newPaths.containsKey(item.path)) {
                        finalList.add(item);
                    }
                }

                // The source list has served its purpose once finalList holds the survivors. An
                // empty result skips loading, and callback does not run.
                validItems.clear();
                if (finalList.size() > 0) {
                    prepareAndLoad(context, finalList, callback);
                }
            }
        }

        private void prepareAndLoad(Context context, ArrayList entries, Runnable callback) {
            // A policy that cannot load replaces the list: items, cached thumbnails and rows are
            // all cleared before the new batch is prepared.
            if (!policy.canLoad()) {
                items.clear();
                thumbLoader.onCleared();
                thumbLoader.evictAll();
                notifyDataSetChanged();
            }

            policy.prepareItems(context, entries, new Runnable() {
                @Override
                public void run() {
                    loadThumbnails(context, entries, callback);
                }
            });
        }

        @Override
        public void onItemClick(int position, DraggableHolder holder) {
            toggleItem(position, (ItemViewHolder) holder);
        }

        public void addFromUris(Context context, ArrayList uris, Runnable callback) {
            // If the guard rejects the batch, nothing from it is added and callback does not run.
            if (FileUriGuard.rejectFileUris(context, uris)) {
                return;
            }

            // addUris runs after ImageLoader.load completes, whatever the success value.
            ImageLoader.load(context, 0, uris, true, true,
                    new ImageLoader.ImageLoadCallback() {
                        @Override
                        public void onLoaded(boolean success) {
                            addUris(context, uris, callback);
                        }
                    });
        }

        public void onAttach(Context context) {
            thumbLoader.adjustCacheSize(context);
        }

        public int countSelected() {
            int count = 0;
            for (FileEntry item : items) {
                if (item.selected) {
                    count++;
                }
            }
            return count;
        }

        public ArrayList getSelectedItems() {
            ArrayList result = new ArrayList();
            for (FileEntry item : items) {
                if (item.selected) {
                    result.add(item);
                }
            }
            return result;
        }

        @Override
        public boolean onItemMove(int from, int to) {
            // Uses adjacent swaps so the moved entry lands at to and the entries in between shift
            // by one. For example, moving index 1 to 3 swaps 1 with 2, then 2 with 3.
            if (from < to) {
                for (int i = from; i < to; i++) {
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = from; i > to; i--) {
                    Collections.swap(items, i, i - 1);
                }
            }
            notifyItemMoved(from, to);
            return true;
        }

        /**
         * Returns the first selected entry's index field, or 0 when none is selected.
         */
        public int getSelectedRotation() {
            for (FileEntry item : items) {
                if (item.selected) {
                    return item.index;
                }
            }
            return 0;
        }

        public ArrayList copyItems() {
            return new ArrayList(items);
        }

        public boolean hasSelection() {
            for (FileEntry item : items) {
                if (item.selected) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Rebinds every part of the row, since holders are reused for other positions.
         */
        public void bindItem(ItemViewHolder holder, int position) {
            FileEntry entry = (FileEntry) items.get(position);
            holder.checkableView.setChecked(entry.selected);
            holder.thumbnailView.setRotationDegrees(entry.state);
            holder.thumbnailView.setScaleMode(accentColor);
            thumbLoader.display(entry.path, holder.thumbnailView);
            holder.titleView.setText(entry.name);
            // The handle icon shows only while dragging is enabled.
            holder.checkIcon.setVisibility(isDragEnabled() ? View.VISIBLE : View.GONE);

            ThumbnailStyle currentStyle = style;
            if (currentStyle != null) {
                // The badge appears only when the style returns non-empty text for the entry's
                // index. Null or empty text hides it, just as a missing style does.
                String badge = currentStyle.getBadgeText(entry.index);
                if (badge != null && badge.length() > 0) {
                    holder.badgeView.setText(badge);
                    holder.badgeView.setTextColor(style.getBadgeColor(entry.index));
                    holder.badgeView.setBackgroundColor(style.getBackgroundColor(entry.index));
                    holder.badgeView.setVisibility(View.VISIBLE);
                } else {
                    holder.badgeView.setVisibility(View.GONE);
                }
            } else {
                holder.badgeView.setVisibility(View.GONE);
            }
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            CheckableItemView cv = new CheckableItemView(context);
            cv.setBackgroundResource(DrawableIds.itemBackground);

            // Full width, with height equal to itemWidth, so rows built before setColumnCount keep
            // the old height.
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(-1, itemWidth);
            cv.setLayoutParams(lp);

            RotatableImageView iv = new RotatableImageView(context);
            cv.addImageView(iv);

            TextView tv = cv.addTextView();

            AppCompatImageView ci = ViewUtils.createImageView(context);
            ci.setBackground(ResourceUtils.tintDrawable(new ColorDrawable(-16777216),
                    ResourceUtils.getColorStateList(context, ColorIds.overlayBackground)));
            ci.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.icDragHandle,
                    ResourceUtils.getColorStateList(context, ColorIds.overlayForeground)));
            ci.setScaleType(ImageView.ScaleType.CENTER);

            // 42 dp minimum so the handle stays a usable touch target even for small thumbnails.
            int buttonSize = ResourceUtils.dpToPx(context, 42);
            ci.setMinimumWidth(buttonSize);
            ci.setMinimumHeight(buttonSize);
            cv.setStartView(ci);

            TextView bv = ViewUtils.createGravityTextView(context, 16);
            int pad = ResourceUtils.dpToPx(context, 2);
            bv.setPadding(pad, pad, pad, pad);
            cv.setEndView(bv);

            ItemViewHolder itemHolder = new ItemViewHolder(cv, iv, tv, ci, bv);
            // The handle icon view is handed to bindListeners together with the holder.
            return (ItemViewHolder) bindListeners(itemHolder, true, false, ci);
        }

        protected void onDetachLoader() {
            thumbLoader.onDestroy();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * The view is toggled first and the entry copies its checked state, so model and row stay
         * in sync without a rebind.
         */
        public void toggleItem(int position, ItemViewHolder holder) {
            holder.checkableView.toggle();
            ((FileEntry) items.get(position)).selected = holder.checkableView.isChecked();
            policy.onChanged();
        }

        public void onPauseLoader() {
            thumbLoader.onRecycle();
        }

        /**
         * Replaces the list with the entries saved under "ItemList". Each entry's text is read
         * back from the store by its kind handle on a background task, then the entries are
         * appended when the dialog is dismissed.
         */
        public void restoreItems(Context context, Bundle outState, Runnable callback) {
            items.clear();
            EntryList entryList = null;
            try {
                // The store state must be restored before any readString call. The bundle's class
                // loader is set so the custom EntryList parcelable can be read.
                store.restoreState(outState);
                outState.setClassLoader(getClass().getClassLoader());
                entryList = (EntryList) BundleCompat.getParcelable(outState, "ItemList", EntryList.class);
            } catch (Exception e) {
                Logger.error(e);
            }

            // A missing or unreadable EntryList leaves the list empty but still notifies and runs
            // callback, so the restore flow always continues.
            if (entryList != null) {
                ArrayList restoredItems = entryList.items;
                BaseDialog bg = new BaseDialog(context);
                bg.setDismissCallback(new BaseDialog.DismissCallback() {
                    @Override
                    public void onDismiss(BaseDialog dialog) {
                        // callback runs before policy.onChanged, so updateRunnable and any
                        // pending-result handling see the restored list first.
                        items.addAll(restoredItems);
                        notifyDataSetChanged();
                        callback.run();
                        policy.onChanged();
                    }
                });

                bg.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        StateDataStorage.StateFile sf = store.openFile();
                        Locale locale = ResourceUtils.getLocale(context);

                        for (FileEntry item : (ArrayList<FileEntry>) restoredItems) {
                            item.parse(store.readString(sf, item.kind), locale);
                        }
                        store.closeFile(sf);
                    }
                });
            } else {
                notifyDataSetChanged();
                callback.run();
            }
        }

        /**
         * Rebinds all rows only when the scale mode setting changed or the thumbnail loader
         * reports a size change. If neither happened, nothing is redrawn.
         */
        public void onResumeLoader() {
            thumbLoader.checkSize();
            boolean sizeChanged = thumbLoader.consumeSizeChanged();
            int newAccent = ScaleModes.parseMode(AppSettings.getThumbnailScaleMode());

            if (newAccent != accentColor) {
                accentColor = newAccent;
            } else if (!sizeChanged) {
                return;
            }
            notifyDataSetChanged();
        }

        /**
         * Both the store state and the entry list go into the same bundle, and restoreItems reads
         * them back in that pairing.
         */
        public void saveItems(Bundle outState) {
            store.saveState(outState);
            outState.putParcelable("ItemList", new EntryList(items));
        }

        public void onStopLoader() {
            thumbLoader.clearMemory();
        }

        /**
         * Walks backwards so each removal does not shift indices that are still to be checked.
         * Callbacks fire only if at least one entry was removed.
         */
        public void removeSelectedItems(Runnable callback) {
            int removed = 0;
            for (int i = items.size() - 1; i >= 0; i--) {
                if (((FileEntry) items.get(i)).selected) {
                    items.remove(i);
                    removed++;
                }
            }
            if (removed > 0) {
                notifyDataSetChanged();
                callback.run();
                policy.onChanged();
            }
        }

        /**
         * Paths are collected into a map for constant-time lookups, then the list is walked
         * backwards as in removeSelectedItems.
         */
        public void removeItems(ArrayList entries, Runnable callback) {
            HashMap targetPaths = new HashMap();
            for (FileEntry entry : (ArrayList<FileEntry>) entries) {
                targetPaths.put(entry.path, Boolean.TRUE);
            }

            int removed = 0;
            for (int i = items.size() - 1; i >= 0; i--) {
                FileEntry item = (FileEntry) items.get(i);
                if (targetPaths.containsKey(item.path)) {
                    items.remove(i);
                    removed++;
                }
            }

            if (removed > 0) {
                notifyDataSetChanged();
                callback.run();
                policy.onChanged();
            }
        }

        /**
         * Returns true only when the size actually changes, which tells onScreenMetricChanged to
         * rebuild the rows.
         */
        public boolean setColumnCount(int columnCount) {
            if (columnCount != itemWidth) {
                itemWidth = columnCount;
                thumbLoader.onSizeChanged(columnCount, columnCount);
                return true;
            }
            return false;
        }

        /**
         * With all true only selected entries are updated; with all false every entry is updated.
         */
        public void setRotation(boolean all, int rotation) {
            if (all) {
                for (FileEntry item : items) {
                    if (item.selected) {
                        item.index = rotation;
                    }
                }
            } else {
                for (FileEntry item : items) {
                    item.index = rotation;
                }
            }
        }

        /**
         * Same selection rule as setRotation. With toggle true, filter is added to the current
         * state; otherwise it replaces the state. The result is always passed through
         * AngleUtils.normalize.
         */
        public void setFilter(boolean all, int filter, boolean toggle) {
            if (all) {
                for (FileEntry item : items) {
                    if (item.selected) {
                        int newFilter = (toggle ? item.state + filter : filter);
                        item.state = AngleUtils.normalize(newFilter);
                    }
                }
            } else {
                for (FileEntry item : items) {
                    int newFilter = (toggle ? item.state + filter : filter);
                    item.state = AngleUtils.normalize(newFilter);
                }
            }
        }

        public void setDeferLoad(boolean enabled) {
            deferLoad = enabled;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }

        public void sortItems(String sortKey) {
            // The row order is completely rewritten, so all rows are rebound rather than reported
            // as moves.
            Collections.sort(items, new SortComparator(sortKey));
            notifyDataSetChanged();
        }

        /**
         * If any entry is selected, all are cleared; otherwise all are selected. An empty list
         * changes nothing. The caller is responsible for redrawing the rows.
         */
        public void toggleAll() {
            boolean anyChecked = false;
            for (FileEntry item : items) {
                if (item.selected) {
                    anyChecked = true;
                    break;
                }
            }

            for (FileEntry item : items) {
                item.selected = !anyChecked;
            }
            policy.onChanged();
        }
    }

    /**
     * Draws its drawable itself instead of using ImageView's matrix, so scaleType has no effect.
     */
    private static class RotatableImageView extends AppCompatImageView {
        private int rotation = 0;
        /**
         * Defaults to 1, which takes the crop-to-fill branch in onDraw.
         */
        private int scaleMode = 1;

        public RotatableImageView(Context context) {
            super(context);
        }

        // Stores the rotation as a number of quarter turns (0..3)
        public final void setRotationDegrees(int degrees) {
            // Negative input is shifted into 0..359 before being reduced to quarter turns. For
            // example, -90 becomes 270 and then 3, -450 also gives 3, and 45 truncates to 0.
            int r = degrees;
            if (r < 0) {
                r = degrees - (degrees / 360) * 360 + 360;
            }
            r %= 360;
            r /= 90;
            if (r != rotation) {
                rotation = r;
                postInvalidate();
            }
        }

        public final void setScaleMode(int mode) {
            if (mode != scaleMode) {
                scaleMode = mode;
                postInvalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Drawable drawable = super.getDrawable();
            if (drawable == null) {
                return;
            }

            int intrinsicWidth = drawable.getIntrinsicWidth();
            int intrinsicHeight = drawable.getIntrinsicHeight();
            // Drawables without an intrinsic size cannot be scaled by this method, so nothing is
            // drawn for them.
            if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
                return;
            }

            drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);

            int viewWidth = getWidth();
            int viewHeight = getHeight();
            int targetWidth = viewWidth;
            int targetHeight = viewHeight;

            // For a quarter or three-quarter turn the drawable's width lies along the view's
            // height, so the target dimensions are swapped.
            if (rotation == 1 || rotation == 3) {
                targetWidth = viewHeight;
                targetHeight = viewWidth;
            }

            // For example, a 200x100 view with rotation 1 has a 100x200 target. A 400x200 drawable
            // then gives scaleX 0.25 and scaleY 1; fit uses 0.25 for both, crop uses 1 for both,
            // and stretch keeps them separate.
            float scaleX = (float) targetWidth / intrinsicWidth;
            float scaleY = (float) targetHeight / intrinsicHeight;

            // 0: fit inside, 2: stretch to fill, otherwise: crop to fill
            if (scaleMode == 0) {
                scaleX = scaleY = (scaleX > scaleY ? scaleY : scaleX);
            } else if (scaleMode != 2) {
                scaleX = scaleY = (scaleX < scaleY ? scaleY : scaleX);
            }

            // The transforms are applied around the view's center, and the final translate centers
            // the drawable on that point before drawing.
            canvas.translate(viewWidth * 0.5f, viewHeight * 0.5f);
            if (rotation != 0) {
                canvas.rotate(rotation * 90);
            }
            canvas.scale(scaleX, scaleY);
            canvas.translate(-intrinsicWidth * 0.5f, -intrinsicHeight * 0.5f);
            drawable.draw(canvas);
        }
    }
}
