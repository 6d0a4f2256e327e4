/*
 * Shows one page of a PDF at a time and lets the user open a document (from a picker, the
 * clipboard or an incoming intent), change the render resolution, capture the current page with an
 * optional crop into the save options panel, or hand a page range to PdfCaptureSaveTask.
 * PdfPageRenderer renders into pageBitmap and reports back through renderListener, which ends the
 * loading state that setLoading(true) started. The batch path runs showBatchDialog,
 * BatchConfirmListener, StartCaptureTask, ConfirmStartCallback and then startBatch, whose task is
 * held in saveTask until cancelBatch. Settings are kept in SettingsDatabase under Tool.PdfCapture
 * keys and are mostly written when dialogs close.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.os.BundleCompat;

import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.ads.AdContainer;
import clipboard.ClipboardHelper;
import app.core.ActivityResult;
import app.database.SettingsDatabase;
import app.exif.Resolution;
import app.curve.ImageInfo;
import app.curve.SyncImageView;
import app.fs.StreamUtils;
import lib.exception.LException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.image.bitmap.PdfPageRenderer;
import lib.widget.AlertDialogController;
import lib.widget.ComplexPickerButton;
import lib.widget.ErrorReports;
import lib.widget.ProgressErrorView;
import lib.widget.ViewUtils;
import logging.Logger;
import app.resources3.ColorIds;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import app.storage.DeviceInfo;
import app.storage.ImageLoader;
import app.storage.StorageUtils;
import app.filename.AppLinks;
import app.filename.DialogHelper;
import app.filename.FilenameTemplate;
import app.filename.ImageFormatView;
import app.filename.ImageOptionView;
import app.filename.ImageQualityView;
import app.filename.RangeDialog;
import numbers.FloatFormat;
import units.PpiOptions;
import app.storage2.FormatUtils;

public class ToolPdfCaptureActivity extends ToolbarActivity {
    /**
     * The key differs by StorageFileChecker.SUPPORTED, so the overwrite choice stored in one mode
     * is never read in the other.
     */
    private static final String PREF_BATCH_OVERWRITE =
            "Tool.PdfCapture.Batch" + (StorageFileChecker.SUPPORTED ? ".Overwrite2" : ".Overwrite");

    /**
     * Default batch directory; it also replaces a direct path when the app has no storage access.
     */
    private static final String OUTPUT_DIR = StorageUtils.getPublicStorageDir("output");

    private AdContainer adContainer;
    private SyncImageView imageView;
    private LinearLayout pageBar;
    private ImageButton prevButton;
    private Button pageButton;
    private ImageButton nextButton;
    private LinearLayout toolBar;
    private ImageButton openButton;
    private ImageButton resolutionButton;
    private ImageButton captureButton;
    private ImageButton batchButton;
    private TextView messageView;
    /**
     * Package-private because BatchConfirmListener checks page indexes through it.
     */
    PdfPageRenderer renderer;
    /**
     * Replaced on every render callback; the initial empty instance lets the resolution dialog and
     * save host read it before the first render.
     */
    private PdfPageRenderer.PageInfo pageInfo = new PdfPageRenderer.PageInfo();
    /**
     * Name last typed in the capture dialog; reset to null by openPdf, so a new document starts
     * from its display name.
     */
    private String lastFileName;
    private BitmapHolder pageBitmap;
    /**
     * Holds the cropped copy from the capture dialog; while it has a bitmap the save host hands it
     * out instead of pageBitmap, and showPage releases it.
     */
    private BitmapHolder cropBitmap;
    private SaveOptionsPanel saveOptionsPanel;
    private SaveOptionsPanel.Host saveHost;
    /**
     * Makes parseIntent act only once even though onResume calls it repeatedly.
     */
    private boolean intentParsed = false;
    /**
     * Starts disabled; updateBackCallback enables it only while a document is open and
     * DialogHelper wants the exit question for this tool.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            DialogHelper.showBackDialog(
                    ToolPdfCaptureActivity.this,
                    ResourceUtils.getString(ToolPdfCaptureActivity.this, 305),
                    false,
                    new DialogHelper.Callback() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onConfirm() {
                            finish();
                        }
                    },
                    "Tool.PdfCapture"
            );
        }
    };
    private final PdfPageRenderer.RenderListener renderListener = new PdfPageRenderer.RenderListener() {
        @Override
        public void onPageRendered(PdfPageRenderer.PageInfo info, LException e) {
            // Stored even when e is set, so later size computations use whatever the renderer
            // returned.
            pageInfo = info;
            if (e != null) {
                ErrorReports.showError(
                        ToolPdfCaptureActivity.this, 45, e, true);
            }
            setLoading(false);
        }

        @Override
        public void onLoaded(Throwable th) {
            if (th != null) {
                // A SecurityException gets a plain message; for other failures the last argument
                // of showError is false only for IOException.
                if (th instanceof SecurityException) {
                    ErrorReports.showMessage(ToolPdfCaptureActivity.this, 308);
                } else {
                    ErrorReports.showError(
                            ToolPdfCaptureActivity.this, 45, LException.wrap(th), !(th instanceof IOException));
                }
            }
            updateButtons();
            updateBackCallback();
        }

    };
    private long cacheSize;
    /**
     * Clears the visible image; passed to renderPage and run by openPdf before a new document is
     * opened.
     */
    private final Runnable clearImageRunnable = new Runnable() {
        @Override
        public void run() {
            imageView.setBitmap(null);
        }
    };
    /**
     * The running batch, or null; set by startBatch and cleared by cancelBatch.
     */
    private PdfCaptureSaveTask saveTask;

    @Override
    public View getContentView() {
        return this.pageBar;
    }

    @Override
    protected boolean isSingleTaskActivity() {
        return true;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ViewGroup content = createContentContainer();
        setActionBarTitle(ResourceUtils.getString(this, 305));
        setMenuItemEnabled(false);
        ColorStateList toolTint = ResourceUtils.getIconTint(this);
        // The three page buttons wrap their content with equal weight; layoutParams2 has zero
        // width and weight 1, so the four tool buttons share the toolbar width evenly.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2, 1.0f);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, -1, 1.0f);
        FrameLayout frameLayout = new FrameLayout(this);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-1, 0, 1.0f);
        content.addView(frameLayout, layoutParams3);
        SyncImageView syncImageView = new SyncImageView(this);
        this.imageView = syncImageView;
        frameLayout.addView(syncImageView, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout linearLayout = new LinearLayout(this);
        this.pageBar = linearLayout;
        linearLayout.setOrientation(0);
        this.pageBar.setGravity(17);
        FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams(-2, -2);
        // 81 is bottom plus horizontal center, so the page bar floats at the bottom of the image.
        layoutParams4.gravity = 81;
        frameLayout.addView(this.pageBar, layoutParams4);
        int minButtonWidth = ResourceUtils.dpToPx(this, 42);
        ColorStateList pageTint = ResourceUtils.getColorStateList(this, ColorIds.page_button);
        ImageButton prev = ViewUtils.createImageButton(this);
        this.prevButton = prev;
        prev.setMinimumWidth(minButtonWidth);
        this.prevButton.setImageDrawable(ResourceUtils.autoMirror(ResourceUtils.getTintedDrawable(this, DrawableIds.ic_previous, pageTint)));
        this.prevButton.setBackgroundResource(DrawableIds.bg_page_button);
        this.prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled on page 0 by updateButtons, so this index does not go
                // below zero from the UI.
                showPage(renderer.getCurrentPage() - 1);
            }
        });
        this.pageBar.addView(this.prevButton, layoutParams);
        Button page = ViewUtils.createButton(this);
        this.pageButton = page;
        page.setMinimumWidth(minButtonWidth);
        this.pageButton.setTextColor(pageTint);
        this.pageButton.setBackgroundResource(DrawableIds.bg_page_button);
        this.pageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPageDialog();
            }
        });
        this.pageBar.addView(this.pageButton, layoutParams);
        ImageButton next = ViewUtils.createImageButton(this);
        this.nextButton = next;
        next.setMinimumWidth(minButtonWidth);
        this.nextButton.setImageDrawable(ResourceUtils.autoMirror(ResourceUtils.getTintedDrawable(this, DrawableIds.ic_next, pageTint)));
        this.nextButton.setBackgroundResource(DrawableIds.bg_page_button);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPage(renderer.getCurrentPage() + 1);
            }
        });
        this.pageBar.addView(this.nextButton, layoutParams);
        LinearLayout linearLayout2 = new LinearLayout(this);
        this.toolBar = linearLayout2;
        linearLayout2.setOrientation(0);
        content.addView(this.toolBar);
        ImageButton open = ViewUtils.createImageButton(this);
        this.openButton = open;
        open.setImageDrawable(ResourceUtils.getTintedDrawable(this, DrawableIds.ic_open, toolTint));
        this.openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From API 29 the URI picker is used, otherwise the document picker; both use
                // request code 5010, which handlePickResult matches.
                if (Build.VERSION.SDK_INT >= 29) {
                    ImagePicker.openImageUriPicker(
                            ToolPdfCaptureActivity.this,
                            5010,
                            "application/pdf",
                            false,
                            "Tool.PdfCapture");
                } else {
                    ImagePicker.startDocumentPicker(
                            ToolPdfCaptureActivity.this,
                            5010,
                            "application/pdf",
                            false,
                            "Tool.PdfCapture");
                }
            }
        });
        this.toolBar.addView(this.openButton, layoutParams2);
        ImageButton resolution = ViewUtils.createImageButton(this);
        this.resolutionButton = resolution;
        resolution.setImageDrawable(ResourceUtils.getTintedDrawable(this, DrawableIds.ic_resolution, toolTint));
        this.resolutionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showResolutionDialog();
            }
        });
        this.toolBar.addView(this.resolutionButton, layoutParams2);
        ImageButton capture = ViewUtils.createImageButton(this);
        this.captureButton = capture;
        capture.setImageDrawable(ResourceUtils.getTintedDrawable(this, DrawableIds.ic_capture, toolTint));
        this.captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCaptureDialog();
            }
        });
        this.toolBar.addView(this.captureButton, layoutParams2);
        ImageButton batch = ViewUtils.createImageButton(this);
        this.batchButton = batch;
        batch.setImageDrawable(ResourceUtils.getTintedDrawable(this, DrawableIds.ic_batch, toolTint));
        this.batchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBatchDialog();
            }
        });
        this.toolBar.addView(this.batchButton, layoutParams2);
        this.saveHost = new SaveOptionsPanel.Host() {
            private final ImageInfo imageInfo = new ImageInfo();
            private final Resolution resolution = new Resolution();

            @Override
            public ImageInfo getDocument() {
                // Sets the resolution from the current render dpi on each call, so saved metadata
                // follows a dpi changed in the resolution dialog.
                resolution.setValueWithUnit(ToolPdfCaptureActivity.this.pageInfo.renderDpi, 1);
                this.imageInfo.getMetadata().setResolution(resolution);
                return this.imageInfo;
            }

            @Override
            public Bitmap getBitmap() {
                // A crop made in the capture dialog takes priority over the full page.
                if (ToolPdfCaptureActivity.this.cropBitmap.hasBitmap()) {
                    return ToolPdfCaptureActivity.this.cropBitmap.getBitmap();
                }
                return ToolPdfCaptureActivity.this.pageBitmap.getBitmap();
            }

            @Override
            public String getImagePath() {
                // Millisecond time makes each call return a different path.
                return "ToolPdfCaptureActivity:" + System.currentTimeMillis();
            }
        };
        this.saveOptionsPanel = new SaveOptionsPanel(this, this.saveHost);
        AdContainer ads = new AdContainer(this);
        this.adContainer = ads;
        content.addView(ads, new LinearLayout.LayoutParams(-1, -2));
        addBillingListener(this.adContainer);
        TextView hintView = ViewUtils.createGravityTextView(this, 1);
        this.messageView = hintView;
        // Hidden (8 is GONE) until parseIntent handles a restore; openPdf hides it again.
        hintView.setVisibility(8);
        this.messageView.setText(ResourceUtils.getString(this, 309));
        CoordinatorLayout.LayoutParams layoutParams5 = new CoordinatorLayout.LayoutParams(-2, -2);
        layoutParams5.gravity = 17;
        getCoordinatorLayout().addView(this.messageView, layoutParams5);
        // One eighth of the cache budget, capped at 30,000,000: a budget of 160,000,000 gives
        // 20,000,000, while 400,000,000 gives 50,000,000 and is capped to 30,000,000.
        long cacheBudget = CacheBudget.getCacheBudget(this) / 8;
        long maxCacheSize = 30000000;
        if (cacheBudget > maxCacheSize) {
            cacheBudget = maxCacheSize;
        }
        this.cacheSize = cacheBudget;
        this.renderer = new PdfPageRenderer(this, cacheBudget, this.renderListener);
        this.renderer.setDpi(SettingsDatabase.getInstance().getInt("Tool.PdfCapture.PPI", PpiOptions.DEFAULT_PPI));
        this.pageBitmap = new BitmapHolder(this);
        this.cropBitmap = new BitmapHolder(this);
        // The page bar stays hidden and the capture buttons disabled until the first
        // onPageRendered.
        setLoading(true);
        getOnBackPressedDispatcher().addCallback(this, this.backCallback);
        // A pasted PDF is opened like a picked one; only the first URI is used and an empty list
        // is ignored.
        ClipboardHelper.register(this, frameLayout, new String[]{"application/pdf"}, new ClipboardHelper.PickResultListener() {
            @Override
            public void onPicked(ArrayList uris) {
                if (uris.size() > 0) {
                    loadPdf((Uri) uris.get(0));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The intent or restored result is only handled once storage permission is ensured; later
        // resumes return early through intentParsed.
        if (ensureStoragePermission()) {
            parseIntent();
        }
        updateBackCallback();
        this.adContainer.resumeAd();
    }

    @Override
    protected void onPause() {
        this.adContainer.pauseAd();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        this.saveOptionsPanel.saveState(bundle);
    }

    @Override
    protected void onDestroy() {
        // Any running batch is cancelled before the renderer it was given is closed and the
        // bitmaps are recycled.
        cancelBatch();
        StreamUtils.closeQuietly(this.renderer);
        this.imageView.syncLock();
        this.pageBitmap.recycle();
        this.cropBitmap.recycle();
        this.adContainer.destroyAd();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (consumeRestoreFlag()) {
            return;
        }
        handlePickResult(requestCode, resultCode, data);
    }

    @Override
    public boolean isKeyHandled(int keyCode) {
        return ItemBindings.isKeyHandled(this, keyCode);
    }

    private boolean handlePickResult(int requestCode, int resultCode, Intent data) {
        // A non-null uri means the result was a PDF pick; the boolean lets parseIntent tell a pick
        // apart from a directory chooser result.
        Uri uri = ImagePicker.getPickedUriWithConfig(5010, requestCode, resultCode, data, "Tool.PdfCapture");
        if (uri != null) {
            loadPdf(uri);
            return true;
        }
        return false;
    }

    private void parseIntent() {
        Uri uri;
        if (intentParsed) {
            return;
        }
        this.intentParsed = true;
        // After a restart while a picker was open, the pending result arrives here: a PDF pick
        // loads the document and returns, otherwise it is tried as a directory chooser result
        // before the save panel state is restored.
        ActivityResult restoreParam = getRestoreParam();
        if (restoreParam != null) {
            Logger.info(this, "parseIntent: restoreParam=" + restoreParam);
            if (restoreParam.hasResult) {
                if (handlePickResult(restoreParam.requestCode, restoreParam.resultCode, restoreParam.data)) {
                    return;
                }
                applyPickedDirectory(restoreParam);
            }
            // 0 is VISIBLE; the message stays until openPdf hides it.
            this.messageView.setVisibility(0);
            this.saveOptionsPanel.setPendingState(restoreParam);
            this.saveOptionsPanel.restoreSaveMethod();
            return;
        }
        Intent intent = getIntent();
        String action = intent.getAction();
        Logger.info(this, "parseIntent: action=" + action);
        if (action == null) {
            return;
        }
        // SEND carries the document in the stream extra, other actions in the data URI; a SEND
        // without a stream passes null on, and openPdf skips a null uri.
        if ("android.intent.action.SEND".equals(action)) {
            Bundle extras = intent.getExtras();
            uri = (extras == null || !extras.containsKey("android.intent.extra.STREAM")) ? null : (Uri) BundleCompat.getParcelable(extras, "android.intent.extra.STREAM", Uri.class);
        } else {
            uri = intent.getData();
        }
        loadPdf(uri);
    }

    /**
     * Stores the chosen directory as the batch default, trimmed like the dismiss listener does, so
     * the next batch dialog starts there.
     */
    public void applyPickedDirectory(ActivityResult activityResult) {
        String path = FileChooser.getPathFromResult(this, activityResult, 8000);
        if (path == null) {
            return;
        }
        SettingsDatabase.getInstance().putString("Tool.PdfCapture.Batch.Directory", path.trim());
        ErrorReports.showMessage(this, 396);
    }

    @Override
    public List getSharedViews() {
        return ItemBindings.getSharedViews(this);
    }

    private void loadPdf(Uri uri) {
        // The uri is handed to ImageLoader.load, and openPdf runs in its callback whatever the
        // success flag is.
        if (FileUriGuard.rejectFileUri(this, uri)) {
            return;
        }
        ImageLoader.load(
                this,
                9,
                uri,
                false,
                true,
                new ImageLoader.ImageLoadCallback() {
                    @Override
                    public void onLoaded(boolean success) {
                        openPdf(uri);
                    }
                }
        );
    }

    /**
     * Loading uses 4 (INVISIBLE), so the page bar keeps its space. When loading ends the label is
     * one-based, for example index 0 of 12 gives "1/12".
     */
    private void setLoading(boolean loading) {
        if (loading) {
            this.pageBar.setVisibility(4);
            this.imageView.setBitmap(null);
            this.pageButton.setText("");
        } else {
            this.pageBar.setVisibility(0);
            this.imageView.setBitmap(this.pageBitmap.getBitmap());
            this.pageButton.setText((renderer.getCurrentPage() + 1) + "/" + renderer.getPageCount());
        }
        updateButtons();
    }

    private void updateButtons() {
        // With no document all five buttons are off. Otherwise, for example, index 4 of 5 pages
        // enables prev and page, and disables next because 4 + 1 < 5 is false.
        boolean opened = this.renderer.isOpen();
        boolean hasNext = false;
        if (opened) {
            this.prevButton.setEnabled(this.renderer.getCurrentPage() > 0);
            this.pageButton.setEnabled(this.renderer.getPageCount() > 1);
            ImageButton imageButton = this.nextButton;
            if (this.renderer.getCurrentPage() + 1 < this.renderer.getPageCount()) {
                hasNext = true;
            }
            imageButton.setEnabled(hasNext);
            this.captureButton.setEnabled(true);
            this.batchButton.setEnabled(true);
            return;
        }
        this.prevButton.setEnabled(false);
        this.pageButton.setEnabled(false);
        this.nextButton.setEnabled(false);
        this.captureButton.setEnabled(false);
        this.batchButton.setEnabled(false);
    }

    private void showPageDialog() {
        // The dialog works in one-based page numbers from 1 to the page count; setValue turns its
        // choice back into a zero-based index.
        RangeDialog.showRange(this, ResourceUtils.getString(this, 165), new RangeDialog.RangeModel() {
            @Override
            public int getMinimum() {
                return 1;
            }

            @Override
            public int getMaximum() {
                return renderer.getPageCount();
            }

            @Override
            public int getDefaultValue() {
                return renderer.getCurrentPage() + 1;
            }

            @Override
            public void setValue(int value) {
                showPage(value - 1);
            }

            @Override
            public int getValue() {
                return renderer.getCurrentPage() + 1;
            }

            @Override
            public String formatLabel(int value) {
                return null;
            }
        });
    }

    private void openPdf(Uri uri) {
        this.messageView.setVisibility(8);
        if (uri != null) {
            this.clearImageRunnable.run();
            // The renderer opens the document into pageBitmap and reports through renderListener.
            renderer.open(uri, this.pageBitmap);
            lastFileName = null;
        }
    }

    private void showResolutionDialog() {
        // One list item per PpiOptions.VALUES entry in order, with the pixel size for the current
        // page when computePixelSize succeeds. selected stays 0 if the stored PPI is not among the
        // values.
        final int currentPpi = SettingsDatabase.getInstance().getInt("Tool.PdfCapture.PPI", PpiOptions.DEFAULT_PPI);
        AlertDialogController alertDialogController = new AlertDialogController(this);
        alertDialogController.setTitle2(ResourceUtils.getString(this, 93) + " - " + FloatFormat.unitLabel(this, 0) + "/" + FloatFormat.unitLabel(this, 1));
        alertDialogController.setButtonText(1, ResourceUtils.getString(this, 52));
        ArrayList items = new ArrayList();
        int[] size = {0, 0, 0};
        int selected = 0;
        for (int ppi : PpiOptions.VALUES) {
            if (renderer.computePixelSize(pageInfo.width, pageInfo.height, ppi, size)) {
                items.add(new AlertDialogController.ListItem(ppi + "", FormatUtils.formatSizeInt(size[0], size[1])));
            } else {
                items.add(new AlertDialogController.ListItem(ppi + ""));
            }
            if (ppi == currentPpi) {
                selected = items.size() - 1;
            }
        }
        alertDialogController.setSingleChoiceItems(items, selected);
        alertDialogController.setItemListener(new AlertDialogController.OnItemClickListener() {
            @Override
            public void onItemClick(AlertDialogController dialog, int position) {
                dialog.dismiss();
                // The list positions map one-to-one onto PpiOptions.VALUES because one item was
                // added per value, in order.
                int ppi = PpiOptions.VALUES[position];
                // Choosing the current value again only closes the dialog; a new value is stored
                // and the current page rendered again at it.
                if (ppi != currentPpi) {
                    SettingsDatabase.getInstance().putInt("Tool.PdfCapture.PPI", ppi);
                    renderer.setDpi(ppi);
                    showPage(renderer.getCurrentPage());
                }
            }
        });
        alertDialogController.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialogController.show();
    }

    private void showPage(int pageIndex) {
        // The crop was cut from the page now shown, so it is released before another page or dpi
        // is rendered.
        this.cropBitmap.recycle();
        this.renderer.renderPage(pageIndex, this.pageBitmap, this.clearImageRunnable);
    }

    private void showSaveOptions(String fileName, final BitmapHolder holder) {
        // The file name becomes the path of a capture URI so the save panel's document carries
        // that name, sized from the holder that will be saved.
        Uri.Builder uriBuilder = new Uri.Builder().scheme("capture");
        uriBuilder.authority("app.example");
        uriBuilder.appendPath(fileName);
        this.saveHost.getDocument().loadUri(uriBuilder.build(), holder.getWidth(), holder.getHeight());
        this.saveOptionsPanel.updateForBitmap();
    }

    private void showCaptureDialog() {
        BitmapHolder bitmapHolder = this.pageBitmap;
        // Without a rendered page there is nothing to crop, so no dialog opens.
        if (!bitmapHolder.hasBitmap()) {
            return;
        }
        AlertDialogController alertDialogController = new AlertDialogController(this);
        alertDialogController.setButtonText(1, ResourceUtils.getString(this, 52));
        alertDialogController.setButtonText(0, ResourceUtils.getString(this, 382));
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setFocusableInTouchMode(true);
        linearLayout.setOrientation(1);
        int padding = ResourceUtils.dpToPx(this, 8);
        linearLayout.setPadding(padding, padding, padding, padding);
        final ImageEditorView imageEditorView = new ImageEditorView(this, "Tool.PdfCapture", "Tool.PdfCapture.Crop");
        imageEditorView.setBitmap(bitmapHolder.getBitmap());
        imageEditorView.setControlViewEnabled(false);
        imageEditorView.setMode(1);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1, 1.0f);
        layoutParams.bottomMargin = ResourceUtils.dpToPx(this, 4);
        linearLayout.addView(imageEditorView, layoutParams);
        LinearLayout linearLayout2 = new LinearLayout(this);
        linearLayout2.setOrientation(0);
        linearLayout2.setGravity(16);
        linearLayout.addView(linearLayout2);
        TextInputLayout nameLayout = ViewUtils.createTextInputLayout(this);
        nameLayout.setHint(ResourceUtils.getString(this, 81));
        linearLayout2.addView(nameLayout, new LinearLayout.LayoutParams(0, -2, 1.0f));
        final EditText editText = nameLayout.getEditText();
        Objects.requireNonNull(editText);
        editText.setInputType(1);
        ViewUtils.setImeAction(editText, 6);
        editText.setSingleLine(true);
        final ComplexPickerButton complexPickerButton = new ComplexPickerButton(this);
        linearLayout2.addView(complexPickerButton);
        // Defaults to the last typed name, or the document's display name after a new document was
        // opened.
        String name = this.lastFileName;
        if (name == null) {
            name = renderer.getDisplayName();
        }
        editText.setText(name);
        ViewUtils.moveCursorToEnd(editText);
        // The suffix item starts at the one-based number of the shown page; the file name is later
        // built as base name, suffix, then ".jpg".
        complexPickerButton.setItems(new ComplexPickerButton.PickerItem[]{new ComplexPickerButton.PickerItem(
                "_",
                renderer.getCurrentPage() + 1,
                new ComplexPickerButton.NumericFormat())}, "Tool.PdfCapture.Suffix");
        alertDialogController.setCancelListener(new AlertDialogController.OnCancelListener() {
            @Override
            public void onCancel() {
                imageEditorView.cancelEdit();
            }
        });
        alertDialogController.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int which) {
                // The dialog closes for every button; only button 0 goes on to save.
                dialog.dismiss();
                if (which != 0) {
                    return;
                }
                String baseName = editText.getText().toString().trim();
                String suffix = complexPickerButton.getSuffix();
                String fileName = baseName + suffix + ".jpg";
                cropBitmap.recycle();
                Rect rect = imageEditorView.getRect();
                // A rect covering the whole page needs no copy, so the page bitmap is saved
                // directly.
                if (rect.width() == pageBitmap.getWidth() && rect.height() == pageBitmap.getHeight()) {
                    showSaveOptions(fileName, pageBitmap);
                    return;
                }
                Bitmap bitmap = null;
                // On an Exception, break leaves this block without saving the crop and falls to
                // the release below; any other Throwable releases the bitmap and is rethrown; on
                // success the bitmap is owned by cropBitmap and saved.
                cropFailed:
                {
                    try {
                        try {
                            bitmap = BitmapUtils.createBitmap(rect.width(), rect.height(), pageBitmap.getConfig());
                            Rect destRect = new Rect(0, 0, rect.width(), rect.height());
                            Canvas canvas = new Canvas(bitmap);
                            BitmapUtils.drawBitmapRect(canvas, pageBitmap.getBitmap(), rect, destRect, null, false);
                            BitmapUtils.releaseCanvas(canvas);
                            cropBitmap.setBitmap(bitmap);
                        } catch (Exception e) {
                            Logger.error(e);
                            // After a failed crop the user can still save the uncropped page.
                            ToolPdfCaptureActivity.this.showCropFailedDialog(fileName);
                            break cropFailed;
                        }
                    } catch (Throwable t) {
                        if (bitmap != null) {
                            BitmapUtils.recycleBitmap(bitmap);
                        }
                        throw t;
                    }
                    showSaveOptions(fileName, cropBitmap);
                    return;
                }
                // The cropped bitmap was not kept, so it is released here.
                if (bitmap != null) {
                    BitmapUtils.recycleBitmap(bitmap);
                }
            }
        });
        alertDialogController.setDismissListener(new AlertDialogController.OnDismissListener() {
            @Override
            public void onDismiss(AlertDialogController dialog) {
                // Runs on confirm and on cancel alike, so the editor state and typed name are kept
                // either way.
                imageEditorView.saveState();
                ToolPdfCaptureActivity.this.lastFileName = editText.getText().toString().trim();
            }
        });
        alertDialogController.setCustomView(linearLayout);
        alertDialogController.setPercents(100, -1);
        alertDialogController.show();
    }

    private void showCropFailedDialog(final String filename) {
        AlertDialogController alertDialogController = new AlertDialogController(this);
        alertDialogController.setButtonText(0, ResourceUtils.getString(this, 49));
        alertDialogController.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int which) {
                dialog.dismiss();
                // The only button saves the full page under the name already built.
                showSaveOptions(filename, pageBitmap);
            }
        });
        alertDialogController.setMessage(ResourceUtils.getString(this, 307));
        alertDialogController.show();
    }

    private void showBatchDialog() {
        // A one-element array so DirectoryPickCallback can replace the directory that the confirm
        // and dismiss listeners read later.
        final String[] directory = {SettingsDatabase.getInstance().getString("Tool.PdfCapture.Batch.Directory", OUTPUT_DIR)};
        String fileNameTemplate = SettingsDatabase.getInstance().getString("Tool.PdfCapture.Batch.Filename", "{#name#}");
        boolean overwrite = SettingsDatabase.getInstance().getBoolean(PREF_BATCH_OVERWRITE, false);
        // The format is stored by its label and defaults to JPEG; quality defaults to 95.
        LBitmapCodec.ImageFormat imageFormat = LBitmapCodec.formatFromName(SettingsDatabase.getInstance().getString("Tool.PdfCapture.Batch.Format", LBitmapCodec.formatLabel(LBitmapCodec.ImageFormat.JPEG)));
        final int quality = SettingsDatabase.getInstance().getInt("Tool.PdfCapture.Batch.Quality", 95);
        ScrollView scrollView = new ScrollView(this);
        final LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(1);
        linearLayout.setFocusableInTouchMode(true);
        scrollView.addView(linearLayout);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.bottomMargin = ResourceUtils.dpToPx(this, 8);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, -2, 1.0f);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-2, -2);
        TextView rangeLabel = ViewUtils.createPaddedTextView(this);
        rangeLabel.setText(ResourceUtils.getString(this, 165));
        linearLayout.addView(rangeLabel);
        LinearLayout linearLayout2 = new LinearLayout(this);
        linearLayout2.setOrientation(0);
        linearLayout2.setGravity(16);
        linearLayout.addView(linearLayout2, layoutParams);
        AppCompatEditText fromField = ViewUtils.createNoSuggestionsEditText(this);
        fromField.setInputType(2);
        ViewUtils.setImeAction(fromField, 5);
        // The default range runs from the shown page, one-based, to the last page.
        fromField.setText((renderer.getCurrentPage() + 1) + "");
        ViewUtils.moveCursorToEnd(fromField);
        linearLayout2.addView(fromField, layoutParams2);
        TextView separatorView = ViewUtils.createTextView(this);
        separatorView.setSingleLine(true);
        separatorView.setText(" ~ ");
        linearLayout2.addView(separatorView, layoutParams3);
        AppCompatEditText toField = ViewUtils.createNoSuggestionsEditText(this);
        toField.setInputType(2);
        ViewUtils.setImeAction(toField, 5);
        toField.setText(renderer.getPageCount() + "");
        ViewUtils.moveCursorToEnd(toField);
        linearLayout2.addView(toField, layoutParams2);
        TextView pageCountView = ViewUtils.createTextView(this);
        pageCountView.setSingleLine(true);
        pageCountView.setText(" / " + renderer.getPageCount());
        linearLayout2.addView(pageCountView, layoutParams3);
        TextView directoryLabel = ViewUtils.createPaddedTextView(this);
        directoryLabel.setText(ResourceUtils.getString(this, 396));
        linearLayout.addView(directoryLabel);
        final AppCompatButton pathButton = ViewUtils.createButton(this);
        pathButton.setSingleLine(false);
        linearLayout.addView(pathButton, layoutParams);
        LinearLayout linearLayout3 = new LinearLayout(this);
        linearLayout3.setOrientation(0);
        linearLayout3.setGravity(16);
        linearLayout.addView(linearLayout3, layoutParams);
        TextInputLayout nameLayout = ViewUtils.createTextInputLayout(this);
        nameLayout.setHint(ResourceUtils.getString(this, 397));
        linearLayout3.addView(nameLayout, layoutParams2);
        final EditText nameEdit = nameLayout.getEditText();
        Objects.requireNonNull(nameEdit);
        nameEdit.setInputType(1);
        ViewUtils.setImeAction(nameEdit, 6);
        nameEdit.setSingleLine(true);
        nameEdit.setText(fileNameTemplate);
        ViewUtils.moveCursorToEnd(nameEdit);
        ComplexPickerButton complexPickerButton = new ComplexPickerButton(this);
        complexPickerButton.setTurnOffEnabled(false);
        complexPickerButton.setUseFormatNameForButtonText(true);
        // Kept in a final so BatchConfirmListener can pass this same item on to startBatch.
        final ComplexPickerButton.PickerItem pickerItem = new ComplexPickerButton.PickerItem("_", renderer.getCurrentPage() + 1, new ComplexPickerButton.NumericFormat());
        complexPickerButton.setItems(new ComplexPickerButton.PickerItem[]{pickerItem}, "Tool.PdfCapture.Batch.Suffix");
        linearLayout3.addView(complexPickerButton);
        AppCompatImageButton tagButton = ViewUtils.createImageButton(this);
        tagButton.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.ic_tag));
        final ToolPdfCaptureActivity toolPdfCaptureActivity = this;
        tagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only number placeholders are offered (hasNumbers is true, the rest false); a
                // chosen tag is appended to the end of the name.
                FilenameTemplate.showPlaceholderMenu((Context) toolPdfCaptureActivity, new FilenameTemplate.FilenameOptions() {
                    @Override
                    public void insertPlaceholder(String tag) {
                        nameEdit.append(tag);
                    }

                    @Override
                    public boolean hasExif() {
                        return false;
                    }

                    @Override
                    public void setNumber(long timestamp) {
                    }

                    @Override
                    public boolean hasSize() {
                        return false;
                    }

                    @Override
                    public long getNumber() {
                        return 0L;
                    }

                    @Override
                    public boolean hasNumbers() {
                        return true;
                    }

                    @Override
                    public boolean hasName() {
                        return false;
                    }
                });
            }
        });
        linearLayout3.addView(tagButton);
        final CheckBox overwriteCheck = ViewUtils.createCheckBox(this);
        overwriteCheck.setText(ResourceUtils.getString(this, 398));
        overwriteCheck.setChecked(overwrite);
        linearLayout.addView(overwriteCheck);
        final ImageFormatView imageFormatView = new ImageFormatView(this, imageFormat);
        linearLayout.addView(imageFormatView, layoutParams);
        // Shared with the quality view and with BatchConfirmListener, which adds the option view's
        // values before starting.
        final HashMap options = new HashMap();
        final ImageQualityView imageQualityView = new ImageQualityView(this, imageFormat, false, true, options);
        imageQualityView.setQuality(quality);
        linearLayout.addView(imageQualityView, layoutParams);
        final ImageOptionView imageOptionView = new ImageOptionView(this, imageFormat);
        linearLayout.addView(imageOptionView, layoutParams);
        ImageFormatView.OnFormatChangedListener onFormatChangedListener = new ImageFormatView.OnFormatChangedListener() {
            @Override
            public void onFormatSelected(LBitmapCodec.ImageFormat format) {
                imageQualityView.setImageFormat(format);
                // The quality view is shown (0) only for formats that support quality, otherwise
                // hidden (8).
                imageQualityView.setVisibility(LBitmapCodec.supportsQuality(format) ? 0 : 8);
                imageOptionView.setImageFormat(format);
            }
        };
        imageFormatView.setOnFormatChangedListener(onFormatChangedListener);
        imageFormatView.setFormat(imageFormat);
        // Without storage access a stored direct path is replaced by the default directory.
        if (!AppSettings.hasStorageAccess() && StorageHelper.isDirectPath(directory[0])) {
            directory[0] = OUTPUT_DIR;
        }
        pathButton.setText(StorageHelper.getDisplayPath(this, directory[0]));
        // With the checker unsupported, overwrite is only offered for direct paths, the same rule
        // DirectoryPickCallback applies after a new pick.
        if (!StorageFileChecker.SUPPORTED) {
            overwriteCheck.setVisibility(StorageHelper.isDirectPath(directory[0]) ? 0 : 8);
        }
        pathButton.setOnClickListener(new DirectoryPickListener(this, this, directory, pathButton, overwriteCheck));
        AlertDialogController alertDialogController = new AlertDialogController(this);
        alertDialogController.setButtonText(1, ResourceUtils.getString(this, 52));
        alertDialogController.setButtonText(0, ResourceUtils.getString(this, 382));
        alertDialogController.setButtonListener(new BatchConfirmListener(this, directory, this, pathButton, nameEdit, overwriteCheck, imageFormatView, imageQualityView, imageOptionView, options, fromField, toField, pickerItem));
        alertDialogController.setDismissListener(new AlertDialogController.OnDismissListener() {
            @Override
            public void onDismiss(AlertDialogController dialog) {
                // Runs on every dismissal, including cancel. Quality is stored only for formats
                // that use it, so a format without quality keeps the earlier stored value.
                SettingsDatabase.getInstance().putString("Tool.PdfCapture.Batch.Directory", directory[0].trim());
                SettingsDatabase.getInstance().putString("Tool.PdfCapture.Batch.Filename", nameEdit.getText().toString().trim());
                SettingsDatabase.getInstance().putBoolean(ToolPdfCaptureActivity.PREF_BATCH_OVERWRITE, overwriteCheck.isChecked());
                SettingsDatabase.getInstance().putString("Tool.PdfCapture.Batch.Format", LBitmapCodec.formatLabel(imageFormatView.getFormat()));
                if (LBitmapCodec.supportsQuality(imageFormatView.getFormat())) {
                    SettingsDatabase.getInstance().putInt("Tool.PdfCapture.Batch.Quality", imageQualityView.getQuality());
                }
            }
        });
        alertDialogController.setCustomView(scrollView);
        alertDialogController.setSize(460, 0);
        alertDialogController.show();
    }

    /**
     * Shows a progress dialog that cannot be cancelled while the task runs: button 1 cancels and
     * button 0 stays disabled until onStateChange. The page bitmaps are released before the task
     * starts; dismissing cancels the task, renders the current page again and turns keep-screen-on
     * off.
     */
    final void startBatch(final int startPage, final int endPage, final String directory, final String fileName, final ComplexPickerButton.PickerItem pickerItem, final boolean overwrite, final StorageFileChecker storageFileChecker, final LBitmapCodec.ImageFormat imageFormat, final int quality, final int backgroundColor, final Map options) {
        final ProgressErrorView progressErrorView = new ProgressErrorView(this);
        progressErrorView.setOnErrorHelpClickListener(new ProgressErrorView.ErrorHelpClickListener() {
            @Override
            public void onHelpClick(String errorId) {
                AppLinks.openFaq(
                        ToolPdfCaptureActivity.this,
                        errorId);
            }
        });
        final AlertDialogController alertDialogController = new AlertDialogController(this);
        alertDialogController.setButtonText(1, ResourceUtils.getString(this, 52));
        alertDialogController.setButtonText(0, ResourceUtils.getString(this, 49));
        alertDialogController.setCancelable(false);
        alertDialogController.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int which) {
                // Button 1 only cancels the task and leaves the dialog open; closing it is left to
                // button 0 once the run has ended.
                if (which == 1) {
                    cancelBatch();
                } else {
                    dialog.dismiss();
                }
            }
        });
        alertDialogController.setDismissListener(new AlertDialogController.OnDismissListener() {
            @Override
            public void onDismiss(AlertDialogController dialog) {
                cancelBatch();
                showPage(renderer.getCurrentPage());
                DeviceInfo.setKeepScreenOn(ToolPdfCaptureActivity.this, false);
            }
        });
        alertDialogController.setButtonEnabled(1, true);
        alertDialogController.setButtonEnabled(0, false);
        alertDialogController.setCustomView(progressErrorView);
        alertDialogController.setPercents(90, 90);
        alertDialogController.show();
        setLoading(true);
        this.pageBitmap.recycle();
        this.cropBitmap.recycle();
        PdfCaptureSaveTask pdfCaptureSaveTask = new PdfCaptureSaveTask(
                this,
                this.renderer,
                startPage,
                endPage,
                directory,
                fileName,
                pickerItem,
                overwrite,
                storageFileChecker,
                imageFormat,
                quality,
                backgroundColor,
                options,
                new PdfCaptureSaveTask.ProgressListener() {
                    @Override
                    public void onProgress(int percent, CharSequence text) {
                        progressErrorView.appendLog(text);
                        // A negative percent adds only the log text and leaves the progress bar
                        // unchanged.
                        if (percent >= 0) {
                            progressErrorView.setProgress(percent);
                        }
                    }

                    @Override
                    public void onStateChange(boolean isError, String errorId, boolean canRetry) {
                        progressErrorView.setErrorId(errorId);
                        // The result shown is true only with no error and no retry; after any
                        // state change the buttons swap and the dialog may be cancelled.
                        progressErrorView.showResult(!isError && !canRetry);
                        alertDialogController.setButtonEnabled(1, false);
                        alertDialogController.setButtonEnabled(0, true);
                        alertDialogController.setCancelable(true);
                    }
                });

        // Stored before start2 so cancelBatch can reach the task from the first moment.
        this.saveTask = pdfCaptureSaveTask;
        pdfCaptureSaveTask.start2();
        DeviceInfo.setKeepScreenOn(this, true);
    }

    /**
     * Called from the cancel button, from dismissal and from onDestroy; clearing saveTask makes
     * any second call a no-op.
     */
    private void cancelBatch() {
        PdfCaptureSaveTask pdfCaptureSaveTask = this.saveTask;
        if (pdfCaptureSaveTask != null) {
            pdfCaptureSaveTask.cancel();
            this.saveTask = null;
        }
    }

    private void updateBackCallback() {
        boolean enabled = false;
        // Enabled only with an open document and when DialogHelper wants the exit question;
        // setEnabled is called only when the state changes.
        if (this.renderer.isOpen() && DialogHelper.shouldShowDialog("Tool.PdfCapture")) {
            enabled = true;
        }
        if (enabled != this.backCallback.isEnabled()) {
            this.backCallback.setEnabled(enabled);
        }
    }
}
