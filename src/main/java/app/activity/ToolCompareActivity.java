/*
 * Shows two images next to each other for comparison, stacked vertically in portrait and side by
 * side in landscape. Each ComparePanel picks its own image, decodes it within a memory cap, and
 * shows it in a SyncImageView that is linked to the other panel's view. Images can come from a
 * share intent, a picker result, the clipboard, or URIs saved before the activity was recreated.
 * Every source goes through loadImages, then ImageLoader, then loadWithProgress, then
 * ComparePanel.loadImage. The back callback asks for confirmation only while at least one panel
 * holds a bitmap.
 */
package app.activity;

import app.ads.AdContainer;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.os.BundleCompat;
import androidx.recyclerview.widget.RecyclerView;

import clipboard.ClipboardHelper;
import app.core.ActivityResult;
import app.core.CoreActivity;
import app.curve.ImageInfo;
import app.curve.SyncImageView;
import app.database.SettingsDatabase;
import app.filename.DialogHelper;
import app.image.BitmapCodecFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import lib.exception.LException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.AlertDialogController;
import lib.widget.BaseDialog;
import lib.widget.ColorPaletteRow;
import lib.widget.DropdownPopup;
import lib.widget.ErrorReports;
import lib.widget.ViewUtils;
import logging.Logger;
import app.resources3.DrawableIds;
import app.storage.DeviceInfo;
import app.storage.ImageLoader;
import app.storage.StorageUtils;
import app.storage2.FormatUtils;
import app.storage2.WeakHandler;
import app.stringkeys.ResourceUtils;

/**
 * Holds the first panel (mPanelO, picker request code 5030) and the second panel (mPanelT, request
 * code 5040), plus one background color shared by both panels.
 */
public class ToolCompareActivity extends ToolbarActivity {
    private ComparePanel mPanelO;
    private ComparePanel mPanelT;
    /**
     * Read from SettingsDatabase in onCreate and written back whenever the palette changes it. It
     * is always applied to both panels together.
     */
    private int mBackgroundColor;
    /**
     * Returned from getContentView and driven by the pause, resume and destroy callbacks.
     */
    private AdContainer mAd;
    private LinearLayout mRootLayout;
    /**
     * Makes parseIntent do its work once per instance, even though onResume calls it on every
     * resume.
     */
    private boolean mIsStateRestored = false;

    /**
     * Starts disabled, so back finishes the activity normally. While updateBackCallback keeps it
     * enabled, back opens a confirmation dialog instead, and only onConfirm finishes the activity.
     */
    private final OnBackPressedCallback mOnBackPressedCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            DialogHelper.showBackDialog(
                    ToolCompareActivity.this,
                    ResourceUtils.getString(ToolCompareActivity.this, 298),
                    false,
                    new DialogHelper.Callback() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onConfirm() {
                            finish();
                        }
                    }, "Tool.Compare");
        }
    };

    /**
     * A vertical layout with the image view on top and a bar of equal-width buttons below. Caption
     * changes are sent as messages through mHandler and handled in onMessage2, so loadImage never
     * sets the caption text directly.
     */
    private static class ComparePanel extends LinearLayout implements WeakHandler.MessageListener {
        private final WeakHandler mHandler;
        private final SyncImageView mImageView;
        /**
         * Owns the decoded bitmap. loadImage and reset recycle it, and hasBitmap reads its state.
         */
        private final BitmapHolder mBitmapBuffer;
        /**
         * Records the URI and metadata of the loaded file. Its URI is what onSaveInstanceState
         * stores, and its metadata supplies the rotation applied when the bitmap is shown.
         */
        private final ImageInfo mRenderParams;
        private final ImageButton mSyncButton;
        private final ImageButton mLockButton;
        /**
         * mRequestCode, mRequestTag and mMaxSize are set by setRequestInfo right after
         * construction. The picker buttons and the decode step read them later.
         */
        private int mRequestCode;
        private String mRequestTag;
        private long mMaxSize;

        /**
         * menuListener drives the menu button. lockNavIcon and lockNavListener configure the
         * fourth button, which is the info button on the first panel and the rotate button on the
         * second.
         */
        public ComparePanel(final Context context, final View.OnClickListener menuListener, final int lockNavIcon, final View.OnClickListener lockNavListener) {
            super(context);

            mHandler = new WeakHandler(this);
            mBitmapBuffer = new BitmapHolder(context);
            mRenderParams = new ImageInfo();

            setOrientation(VERTICAL);

            mImageView = new SyncImageView(context);
            mImageView.setBackgroundColor(Color.BLACK);
            mImageView.setTextVisibleInFastModeOnly(true);
            // A height of zero with weight 1 lets the image take all the height the button bar
            // leaves free.
            addView(mImageView, new LayoutParams(
                    LayoutParams.MATCH_PARENT, 0, 1));

            LinearLayout barLayout = new LinearLayout(context);
            barLayout.setOrientation(HORIZONTAL);
            addView(barLayout, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            ColorStateList iconColor = ResourceUtils.getIconTint(context);
            // Width zero with weight 1 splits the bar equally. One params object is shared by
            // every button.
            LayoutParams buttonParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);

            AppCompatImageButton openButton = ViewUtils.createImageButton(context);
            openButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ICON_GALLERY, iconColor));
            String gallery = ResourceUtils.getString(context, 210);
            openButton.setContentDescription(gallery);
            ViewUtils.setTooltip(openButton, gallery);
            openButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker receives this panel's request code and tag, which is how
                    // onActivityResult and parseIntent route the picked URI back to the right
                    // panel.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ImagePicker.openImageUri(CoreActivity.getCoreActivity(context), mRequestCode, false, mRequestTag);
                    } else {
                        ImagePicker.startDocumentPickerWithConfig(CoreActivity.getCoreActivity(context), mRequestCode, false, mRequestTag);
                    }
                }
            });
            barLayout.addView(openButton, buttonParams);

            // The second button depends on the OS version: the photo picker sheet on Q and later,
            // a file browser before that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                AppCompatImageButton imagesButton = ViewUtils.createImageButton(context);
                imagesButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ICON_IMAGES, iconColor));
                String images = ResourceUtils.getString(context, 211);
                imagesButton.setContentDescription(images);
                ViewUtils.setTooltip(imagesButton, images);
                imagesButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImagePicker.showPhotoPickerSheetWithConfig(CoreActivity.getCoreActivity(context), mRequestCode, false, mRequestTag);
                    }
                });
                barLayout.addView(imagesButton, buttonParams);
            } else {
                AppCompatImageButton docButton = ViewUtils.createImageButton(context);
                docButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ICON_DOCUMENT, iconColor));
                String document = ResourceUtils.getString(context, 213);
                docButton.setContentDescription(document);
                ViewUtils.setTooltip(docButton, document);
                docButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImagePicker.startFileBrowserWithConfig(CoreActivity.getCoreActivity(context), mRequestCode, false, mRequestTag);
                    }
                });
                barLayout.addView(docButton, buttonParams);
            }

            AppCompatImageButton mainButton = ViewUtils.createImageButton(context);
            mainButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ICON_MENU, iconColor));
            mainButton.setOnClickListener(menuListener);
            barLayout.addView(mainButton, buttonParams);

            mLockButton = ViewUtils.createImageButton(context);
            mLockButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, lockNavIcon, iconColor));
            mLockButton.setOnClickListener(lockNavListener);
            barLayout.addView(mLockButton, buttonParams);

            AppCompatImageButton leftButton = ViewUtils.createImageButton(context);
            leftButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ICON_OVERLAY, iconColor));
            leftButton.setContentDescription(ResourceUtils.getString(context, 87));
            // The linked image is shown as an overlay only while the button is held down.
            leftButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Masked action, so pointer-index bits don't hide DOWN, UP or CANCEL.
                    int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_DOWN) {
                        v.setSelected(true);
                        mImageView.setSyncOverlayEnabled(true);
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        v.setSelected(false);
                        mImageView.setSyncOverlayEnabled(false);
                    }
                    // Returning false leaves the event unconsumed, so the button's own touch
                    // handling still runs.
                    return false;
                }
            });
            barLayout.addView(leftButton, buttonParams);

            mSyncButton = ViewUtils.createImageButton(context);
            mSyncButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ICON_SYNC, iconColor));
            // Starts in the same state as the image view's current sync flag.
            mSyncButton.setSelected(mImageView.getSyncEnabled());
            mSyncButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips linking for this panel only, and the selected state mirrors the new
                    // value.
                    boolean enabled = !mImageView.getSyncEnabled();
                    mImageView.setSyncEnabled(enabled);
                    mSyncButton.setSelected(enabled);
                }
            });
            barLayout.addView(mSyncButton, buttonParams);
        }

        @Override
        public void onMessage2(WeakHandler w, Message msg) {
            // Only messages from this panel's own handler count. what 0 clears the caption. what 1
            // shows msg.obj as the caption, and clears it when obj is not a String (for example
            // null).
            if (w == mHandler) {
                if (msg.what == 0) {
                    mImageView.setText("");
                } else if (msg.what == 1) {
                    if (msg.obj instanceof String) {
                        mImageView.setText((String) msg.obj);
                    } else {
                        mImageView.setText("");
                    }
                }
            }
        }

        /**
         * The rotate menu calls this with 90 each time, so the turns add up with every pick.
         */
        public void rotate(int angle) {
            mImageView.rotateBy(angle);
        }

        public ImageInfo getRenderParams() {
            return mRenderParams;
        }

        /**
         * Returns null while the panel is empty, and the info dialog is built with that null for
         * the empty side.
         */
        public ImageItem createSession(Context context) {
            if (mBitmapBuffer.hasBitmap()) {
                return ImageItem.fromMediaItem(context, mRenderParams);
            }
            return null;
        }

        public int getZoom() {
            return mImageView.getZoom();
        }

        /**
         * Uses the same monitor as reset and as the guarded blocks in loadImage, so it never reads
         * the holder in the middle of a clear or publish step.
         */
        public synchronized boolean hasBitmap() {
            return mBitmapBuffer.hasBitmap();
        }

        /**
         * Runs in three stages: it clears the view, buffer and caption under the lock, decodes
         * without holding the lock, then publishes the metadata, bitmap and caption under the
         * lock. On LException it logs, shows an error and returns with the panel empty. If the
         * decode returns null, the panel stays empty and the caption stays cleared.
         */
        public void loadImage(Uri uri) {
            final Context context = getContext();

            synchronized (ComparePanel.this) {
                mImageView.setBitmap(null);
                mBitmapBuffer.recycle();
                mHandler.sendMessage(mHandler.obtainMessage(0));
            }

            // Catches the source dimensions from shouldDecodeSize, because the bitmap may be
            // subsampled. For example, a 4000x3000 file decoded at sample size 2 gives a 2000x1500
            // bitmap, yet loadFile still receives 4000 and 3000.
            final int[] sizeHolder = new int[]{0, 0};
            Bitmap bitmap;
            try {
                bitmap = BitmapUtils.decodeUriDefaultSample(
                        context,
                        uri,
                        Bitmap.Config.ARGB_8888,
                        false,
                        new BitmapUtils.DecodeCallback() {
                            @Override
                            public boolean shouldDecode(LBitmapCodec.ImageFormat fmt, InputStream is) {
                                // Whether a format is decoded at all is left to BitmapCodecFilter.
                                return BitmapCodecFilter.isSupported(this, fmt, is);
                            }

                            @Override
                            public boolean shouldDecodeSize(LBitmapCodec.ImageFormat f, int w, int h) {
                                sizeHolder[0] = w;
                                sizeHolder[1] = h;
                                // Always returns true, so image size never rejects a decode. The
                                // call only records the size.
                                return true;
                            }

                            @Override
                            public int computeSampleSize(int w, int h) {
                                // The sample size comes from the source dimensions and this
                                // panel's mMaxSize budget.
                                return BitmapUtils.calculateSampleSizeForMemory(w, h, mMaxSize);
                            }
                        });
            } catch (final LException e) {
                Logger.error(e);
                ErrorReports.showError(context, 45, e, true);
                return;
            }

            if (bitmap != null) {
                synchronized (ComparePanel.this) {
                    // loadFile runs before the bitmap is shown, because the next line reads the
                    // orientation from the metadata it fills.
                    mRenderParams.loadFile(context, uri, sizeHolder[0], sizeHolder[1]);
                    mBitmapBuffer.setBitmap(bitmap);
                    mImageView.setBitmapWithRotation(bitmap, mRenderParams.getMetadata().getOrientation());
                    // The caption becomes the URI's display name, sent as message what 1.
                    mHandler.sendMessage(mHandler.obtainMessage(1, StorageUtils.getDisplayName(context, uri)));
                }
            }
        }

        /**
         * Locks syncing and frees the bitmap. Both onPrepareDestroy and onDestroy call it.
         */
        public synchronized void reset() {
            mImageView.syncLock();
            mBitmapBuffer.recycle();
        }

        public void applyBackgroundColor(int color) {
            mImageView.setBackgroundColor(color);
        }

        /**
         * Must be called before a picker button is used. Otherwise the request code is 0, the tag
         * is null and the size budget is 0.
         */
        public void setRequestInfo(int code, String tag, long maxSize) {
            mRequestCode = code;
            mRequestTag = tag;
            mMaxSize = maxSize;
        }

        public void setZoom(int zoom) {
            mImageView.setZoom(zoom);
        }

        /**
         * Called once in onCreate, with the first panel linking to the second.
         */
        public void syncWith(ComparePanel other) {
            mImageView.linkTo(other.mImageView);
        }
    }

    // Methods
    private void loadWithProgress(final Uri uriO, final Uri uriT) {
        // Loads the first panel and then the second, both inside the dialog's background runnable.
        // If the first load throws, the exception is logged and the second load is not attempted.
        // When the dialog is dismissed, the back callback is re-evaluated, since the panels may
        // now hold bitmaps.
        final BaseDialog dialog = new BaseDialog(this);
        dialog.setDismissCallback(new BaseDialog.DismissCallback() {
            @Override
            public void onDismiss(BaseDialog d) {
                updateBackCallback();
            }
        });
        dialog.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    if (uriO != null) mPanelO.loadImage(uriO);
                    if (uriT != null) mPanelT.loadImage(uriT);
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        });
    }

    /**
     * Collects the non-null URIs and stops when FileUriGuard.rejectFileUris returns true. After
     * ImageLoader reports, it passes the original pair on, nulls included, so each URI stays with
     * its own panel.
     */
    private void loadImages(final Uri uriO, final Uri uriT) {
        ArrayList<Uri> uris = new ArrayList<>();
        if (uriO != null) uris.add(uriO);
        if (uriT != null) uris.add(uriT);

        if (FileUriGuard.rejectFileUris(this, uris)) {
            return;
        }

        ImageLoader.load(
                this, 0, uris, true, true, new ImageLoader.ImageLoadCallback() {
                    @Override
                    public void onLoaded(boolean loadAll) {
                        loadWithProgress(uriO, uriT);
                    }
                });
    }

    /**
     * Checks two sources. If a restore parameter exists, the saved URIs are used, with any
     * matching picker result taking their place. It then returns without looking at the launch
     * intent. Otherwise only a SEND_MULTIPLE share is read.
     */
    private void parseIntent() {
        if (mIsStateRestored) return;
        mIsStateRestored = true;

        ActivityResult result = getRestoreParam();
        if (result != null) {
            Logger.debug(this, "parseIntent: restoreParam=" + result);

            Uri uriO = (Uri) BundleCompat.getParcelable(result.bundle, "uri0", Uri.class);
            Uri uriT = (Uri) BundleCompat.getParcelable(result.bundle, "uri1", Uri.class);

            // For example, if the activity was recreated while the second panel's picker was open,
            // the bundle supplies both saved URIs, group 5040 replaces uriT, and uriO keeps its
            // saved value.
            if (result.isSameRequestGroup(5030)) {
                Uri uri0 =
                        ImagePicker.getPickedUriWithConfig(
                                5030,
                                result.requestCode,
                                result.resultCode,
                                result.data,
                                "Tool.Compare.Open0");
                if (uri0 != null) uriO = uri0;
            } else if (result.isSameRequestGroup(5040)) {
                Uri uri1 =
                        ImagePicker.getPickedUriWithConfig(
                                5040,
                                result.requestCode,
                                result.resultCode,
                                result.data,
                                "Tool.Compare.Open1");
                if (uri1 != null) uriT = uri1;
            }

            // Nothing loads when neither slot has a URI, for example when both panels were empty
            // and the picker was cancelled.
            if (uriO != null || uriT != null) {
                loadImages(uriO, uriT);
            }
            return;
        }

        final Intent intent = getIntent();
        final String action = intent.getAction();
        Logger.debug(this, "parseIntent: action=" + action);

        ArrayList<Uri> uris = null;
        // Only ACTION_SEND_MULTIPLE is handled. Any other action, a single ACTION_SEND included,
        // loads nothing.
        if (action != null && Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
                uris = BundleCompat.getParcelableArrayList(extras, Intent.EXTRA_STREAM, Uri.class);
            }
        }

        if (uris != null) {
            // With three or more shared URIs, only the first two are used. A single URI goes to
            // the first panel.
            if (uris.size() >= 2) {
                loadImages(uris.get(0), uris.get(1));
            } else if (uris.size() >= 1) {
                loadImages(uris.get(0), null);
            }
        }
    }

    /**
     * Shows a numeric field prefilled with the panel's current zoom. Button 0 dismisses and
     * applies the typed value, and getIntText falls back to 0 when the field is empty or not a
     * number. Button 1 only dismisses.
     */
    private void showZoomDialog(final ComparePanel targetView) {
        final AlertDialogController d = new AlertDialogController(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        final EditText inputView = ViewUtils.createNoSuggestionsEditText(this);
        inputView.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(inputView, 6);
        inputView.setMinimumWidth(ResourceUtils.dpToPx(this, 100));
        inputView.setText("" + targetView.getZoom());
        ViewUtils.selectAllOnFocus(inputView);
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        inputParams.setMarginEnd(ResourceUtils.dpToPx(this, 8));
        layout.addView(inputView, inputParams);

        TextView percentView = ViewUtils.createTextView(this);
        percentView.setText(FormatUtils.getPercentSign());
        layout.addView(percentView);

        d.setButtonText(1, ResourceUtils.getString(this, 52));
        d.setButtonText(0, ResourceUtils.getString(this, 54));
        d.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int button) {
                dialog.dismiss();
                if (button == 0) {
                    int newZoom = ViewUtils.getIntText(inputView, 0);
                    targetView.setZoom(newZoom);
                }
            }
        });
        d.setCustomView(layout);
        d.show();
    }

    /**
     * Builds a dropdown with a row of preset zooms, a button that opens the zoom dialog, and a
     * palette row. The width is the smaller of 95% of the screen width and 420 dp. For example, a
     * 400 dp screen gives 380 dp, and a 600 dp screen gives 570, which is capped at 420.
     */
    private void showPanelMenu(final ComparePanel targetView, View anchorView) {
        final DropdownPopup popup = new DropdownPopup(this);

        int popupPadding = ResourceUtils.dpToPx(this, 8);
        int rowBottomPadding = ResourceUtils.dpToPx(this, 6);

        LinearLayout popupLayout = new LinearLayout(this);
        popupLayout.setOrientation(LinearLayout.VERTICAL);
        popupLayout.setPadding(popupPadding, popupPadding, popupPadding, popupPadding);

        int maxWidth = ResourceUtils.dpToPx(this, Math.min((int) (DeviceInfo.getScreenWidthDp(this) * 0.95f), 420));
        int targetWidth = popup.adjustWidth(maxWidth);
        popupLayout.setMinimumWidth(targetWidth);

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout zoomRow = new LinearLayout(this);
        zoomRow.setOrientation(LinearLayout.HORIZONTAL);
        zoomRow.setPadding(0, 0, 0, rowBottomPadding);
        popupLayout.addView(zoomRow, rowParams);

        // Each zoom button carries its value as an Integer tag, which the shared listener reads
        // back.
        int[] zooms = new int[]{100, 200, 400, 800};
        View.OnClickListener zoomListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object tag = v.getTag();
                        if (tag instanceof Integer) {
                            popup.dismiss();

                            int newZoom = (Integer) tag;
                            targetView.setZoom(newZoom);
                        }
                    }
                };

        LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1.0f);

        // The dialog button added after the loop joins the same row with the same weight as the
        // preset buttons.
        for (int zoom : zooms) {
            androidx.appcompat.widget.AppCompatButton btn = ViewUtils.createButton(this);
            btn.setSingleLine(true);
            btn.setTag(zoom);
            btn.setText(FormatUtils.formatPercent(zoom));
            btn.setOnClickListener(zoomListener);
            zoomRow.addView(btn, cellParams);
        }

        AppCompatImageButton dialogBtn = ViewUtils.createImageButton(this);
        dialogBtn.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.ICON_ZOOM));
        dialogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                showZoomDialog(targetView);
            }
        });
        zoomRow.addView(dialogBtn, cellParams);

        ColorPaletteRow paletteRow = new ColorPaletteRow(this,
                new ColorPaletteRow.ColorPaletteListener() {
                    @Override
                    public String getPreferenceKey() {
                        return "Tool.Compare.BackgroundColorList";
                    }

                    // Calls that are not committed still apply and store the color but leave the
                    // popup open. A committed choice also closes it. The color changes both
                    // panels, whichever panel opened the menu.
                    @Override
                    public void onColorSelected(int color, boolean committed) {
                        if (committed) {
                            popup.dismiss();
                        }
                        mBackgroundColor = color;
                        mPanelO.applyBackgroundColor(mBackgroundColor);
                        mPanelT.applyBackgroundColor(mBackgroundColor);
                        SettingsDatabase.getInstance().putInt("Tool.Compare.BackgroundColor", mBackgroundColor);
                    }

                    @Override
                    public int getCurrentColor() {
                        return mBackgroundColor;
                    }
                });
        popupLayout.addView(paletteRow, rowParams);

        popup.setContentView(popupLayout);
        popup.showDropDown(anchorView);
    }

    /**
     * Portrait stacks the panels, landscape places them side by side. This runs in onCreate and on
     * every screen metric change.
     */
    private void updateOrientation() {
        if (isPortrait()) {
            mRootLayout.setOrientation(LinearLayout.VERTICAL);
        } else {
            mRootLayout.setOrientation(LinearLayout.HORIZONTAL);
        }
    }

    /**
     * Enabled only when a panel holds a bitmap and DialogHelper.shouldShowDialog returns true for
     * this tool. The callback is changed only when the value actually differs.
     */
    private void updateBackCallback() {
        boolean enabled = (mPanelO.hasBitmap() || mPanelT.hasBitmap()) &&
                DialogHelper.shouldShowDialog("Tool.Compare");

        if (enabled != mOnBackPressedCallback.isEnabled()) {
            mOnBackPressedCallback.setEnabled(enabled);
        }
    }

    @Override
    public View getContentView() {
        return mAd;
    }

    @Override
    protected boolean isSingleTaskActivity() {
        return true;
    }

    /**
     * When consumeRestoreFlag returns true, this method returns without reading the result.
     * Otherwise the URI picked for each request code is routed to its own panel.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (consumeRestoreFlag()) return;

        Uri pickedUri0
                = ImagePicker.getPickedUriWithConfig(
                5030, requestCode, resultCode, intent, "Tool.Compare.Open0");
        Uri pickedUri1
                = ImagePicker.getPickedUriWithConfig(
                5040, requestCode, resultCode, intent, "Tool.Compare.Open1");
        // Normally only one of the two slots is set, and loadImages leaves the other panel
        // untouched.
        if (pickedUri0 != null || pickedUri1 != null) {
            loadImages(pickedUri0, pickedUri1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ViewGroup contentView = createContentContainer();
        setActionBarTitle(ResourceUtils.getString(this, 298));
        setMenuItemEnabled(false);

        // Each panel may use an eighth of the memory budget for its bitmap.
        long maxImageSize = CacheBudget.getCacheBudget(this) / 8;

        // Weight 1 with zero height gives the panels all the space above the ad container.
        mRootLayout = new LinearLayout(this);
        mRootLayout.setOrientation(LinearLayout.VERTICAL);
        contentView.addView(mRootLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);

        // Opens a dialog comparing both panels' image info in a horizontal grid. An empty panel
        // contributes a null session.
        View.OnClickListener infoListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final ToolCompareActivity activity = ToolCompareActivity.this;

                final AlertDialogController alertDialog = new AlertDialogController(activity);
                alertDialog.setButtonText(0, ResourceUtils.getString(activity, 49));

                RecyclerView recyclerView = ViewUtils.createHorizontalRecyclerView(activity);

                ExifInfoAdapter.InfoModel model = new ExifInfoAdapter.InfoModel(
                        activity, mPanelO.createSession(activity), mPanelT.createSession(activity), 0);
                model.loadRows(activity);
                ExifInfoAdapter adapter = new ExifInfoAdapter(activity, model);
                adapter.setupGrid(recyclerView);
                adapter.refresh();

                alertDialog.setCustomView(recyclerView);
                alertDialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
                    @Override
                    public void onClick2(AlertDialogController dialog, int button) {
                        dialog.dismiss();
                    }
                });
                alertDialog.setSize(100, -1);
                alertDialog.show();
            }
        };

        // Lists one +90° item per panel, each enabled only while that panel holds a bitmap.
        View.OnClickListener rotateListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ToolCompareActivity activity = ToolCompareActivity.this;
                final DropdownPopup popup = new DropdownPopup(activity);

                DropdownPopup.PopupItem[] mainItems
                        = new DropdownPopup.PopupItem[]{
                        new DropdownPopup.PopupItem(0, "#\u0031" + " " + "+90°"),
                        new DropdownPopup.PopupItem(1, "#\u0032" + " " + "+90°"),
                };

                DropdownPopup.setItemEnabled(mainItems, 0, mPanelO.hasBitmap());
                DropdownPopup.setItemEnabled(mainItems, 1, mPanelT.hasBitmap());

                popup.buildItems(mainItems, 1, -1, new DropdownPopup.OnItemClickListener() {
                    @Override
                    public void onItemClick(DropdownPopup popup, int which) {
                        if (which == 0) mPanelO.rotate(90);
                        else if (which == 1) mPanelT.rotate(90);
                    }
                });
                popup.showDropDown(v);
            }
        };

        // Black is the default when no color has been stored yet.
        mBackgroundColor = SettingsDatabase.getInstance().getInt(
                "Tool.Compare.BackgroundColor", Color.BLACK);

        // The first panel's fourth button opens the info comparison.
        mPanelO = new ComparePanel(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanelMenu(mPanelO, v);
            }
        }, DrawableIds.ICON_INFO, infoListener);
        mPanelO.applyBackgroundColor(mBackgroundColor);
        mPanelO.setRequestInfo(5030, "Tool.Compare.Open0", maxImageSize);
        mRootLayout.addView(mPanelO, viewParams);

        // A 4 dp square spacer, so the gap works in both vertical and horizontal layouts.
        int space = ResourceUtils.dpToPx(this, 4);
        mRootLayout.addView(new Space(this), new LinearLayout.LayoutParams(space, space));

        // The second panel's fourth button opens the rotate menu.
        mPanelT = new ComparePanel(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanelMenu(mPanelT, v);
            }
        }, DrawableIds.ICON_ROTATE, rotateListener);
        mPanelT.applyBackgroundColor(mBackgroundColor);
        mPanelT.setRequestInfo(5040, "Tool.Compare.Open1", maxImageSize);
        mRootLayout.addView(mPanelT, viewParams);

        // Links the two image views. Each panel's sync button can then turn linking on or off for
        // itself.
        mPanelO.syncWith(mPanelT);

        mAd = new AdContainer(this);
        contentView.addView(mAd, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addBillingListener(mAd);

        updateOrientation();
        // Registered with the activity as its lifecycle owner, and starts disabled until
        // updateBackCallback enables it.
        getOnBackPressedDispatcher().addCallback(this, mOnBackPressedCallback);

        // A pasted image goes only to the panel it was registered with. Only the first URI is
        // used.
        ClipboardHelper.register(this, mPanelO, new String[]{"image/*"}, new ClipboardHelper.PickResultListener() {
            @Override
            public void onPicked(ArrayList uris) {
                if (uris.size() > 0) {
                    loadImages((Uri) uris.get(0), null);
                }
            }
        });
        ClipboardHelper.register(this, mPanelT, new String[]{"image/*"}, new ClipboardHelper.PickResultListener() {
            @Override
            public void onPicked(ArrayList uris) {
                if (uris.size() > 0) {
                    loadImages(null, (Uri) uris.get(0));
                }
            }
        });
    }

    /**
     * Releases both bitmaps and the ad before the superclass finishes tearing down.
     */
    @Override
    protected void onDestroy() {
        mPanelO.reset();
        mPanelT.reset();
        mAd.destroyAd();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        mAd.pauseAd();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // parseIntent runs only once storage permission is granted. Its own flag keeps later resumes
        // from loading the images again.
        if (ensureStoragePermission()) parseIntent();
        // Checked on every resume as well as after each load dialog closes.
        updateBackCallback();
        mAd.resumeAd();
    }

    /**
     * The keys "uri0" and "uri1" are the same ones the restore path of parseIntent reads back. A
     * panel that never loaded an image stores whatever getUri returns for it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("uri0", mPanelO.getRenderParams().getUri());
        outState.putParcelable("uri1", mPanelT.getRenderParams().getUri());
    }

    @Override
    public boolean isKeyHandled(int menuId) {
        // Menu handling goes entirely to MenuActions.
        return MenuActions.handleMenuClick(this, menuId);
    }

    @Override
    public List getSharedViews() {
        return MenuActions.getMenuItems(this);
    }

    @Override
    public void onPrepareDestroy() {
        mPanelO.reset();
        mPanelT.reset();
        super.onPrepareDestroy();
    }

    @Override
    public void onScreenMetricChanged() {
        super.onScreenMetricChanged();
        updateOrientation();
    }
}
