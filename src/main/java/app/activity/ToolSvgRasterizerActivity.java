/*
 * Turns a picked SVG file into a bitmap and offers it for saving as a PNG. The open button starts
 * a picker with request code 5050. Its result arrives through onActivityResult, or through the
 * restore parameter in onResume after the activity was recreated, and both paths go through
 * handlePickResult into loadSvg. loadSvg draws the picture into a new ARGB_8888 bitmap, which the
 * BitmapHolder keeps and the SyncImageView shows, and only then enables saving. The save button
 * loads a capture URI named after the SVG into the shared ImageInfo, and SaveOptionsPanel reads
 * the document, bitmap and path key back through its Host callbacks.
 */
package app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.List;

import app.core.ActivityResult;
import app.curve.ImageInfo;
import app.curve.SyncImageView;
import app.resources3.DrawableIds;
import app.storage.StorageUtils;
import app.stringkeys.ResourceUtils;
import lib.exception.LException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.SvgSource;
import lib.widget.ErrorReports;
import lib.widget.ViewUtils;

/**
 * Opens an SVG (request 5050), draws it at its own size within the memory budget and hands the
 * bitmap to the save dialog.
 */
public class ToolSvgRasterizerActivity extends ToolbarActivity {
    private SyncImageView imageView;
    private ImageButton saveButton;
    /**
     * Holds the rendered picture. loadSvg replaces it after each successful load, and onDestroy
     * recycles it.
     */
    private BitmapHolder bitmap;
    private SaveOptionsPanel savePanel;
    private final ImageInfo document = new ImageInfo();
    /**
     * Set only after a load succeeds. The save button's file name and the panel's path key both
     * read it.
     */
    private Uri svgUri;
    /**
     * Makes onResume handle the restore parameter once per instance.
     */
    private boolean intentParsed = false;

    @Override
    protected boolean isSingleTaskActivity() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup content = createContentContainer();
        setActionBarTitle(ResourceUtils.getString(this, 306));
        setMenuItemEnabled(false);

        imageView = new SyncImageView(this);
        // Match-parent width and zero height with weight 1 give the image view all the height left
        // above the tool bar.
        content.addView(imageView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        LinearLayout toolBar = new LinearLayout(this);
        toolBar.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(toolBar);
        // Zero width with weight 1 splits the tool bar evenly between the buttons.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
        ImageButton openButton = ViewUtils.createImageButton(this);
        openButton.setImageDrawable(ResourceUtils.getTintedDrawable(this, DrawableIds.ic_open, ResourceUtils.getIconTint(this)));
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // API 29 and later use the URI picker, and older releases use the document picker.
                // Both pass request 5050 and the config key that handlePickResult expects.
                if (Build.VERSION.SDK_INT >= 29) {
                    ImagePicker.openImageUriPicker(ToolSvgRasterizerActivity.this, 5050, "image/svg+xml", false, "Tool.SvgRasterizer");
                } else {
                    ImagePicker.startDocumentPicker(ToolSvgRasterizerActivity.this, 5050, "image/svg+xml", false, "Tool.SvgRasterizer");
                }
            }
        });
        toolBar.addView(openButton, buttonParams);
        saveButton = ViewUtils.createImageButton(this);
        saveButton.setImageDrawable(ResourceUtils.getTintedDrawable(this, DrawableIds.iconSave, ResourceUtils.getIconTint(this)));
        // loadSvg enables this button once a picture exists, because the click handler reads
        // svgUri and the bitmap.
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first part of the split display name becomes the base of the .png name given
                // to the document.
                String name = StorageUtils.splitExtension(StorageUtils.getDisplayName(ToolSvgRasterizerActivity.this, svgUri))[0];
                document.loadUri(new Uri.Builder().scheme("capture").authority("app.example").appendPath(name + ".png").build(),
                        bitmap.getWidth(), bitmap.getHeight());
                // The panel reads the new document and bitmap back through the Host below.
                savePanel.updateForBitmap();
            }
        });
        toolBar.addView(saveButton, buttonParams);

        bitmap = new BitmapHolder(this);
        savePanel = new SaveOptionsPanel(this, new SaveOptionsPanel.Host() {
            @Override
            public ImageInfo getDocument() {
                return document;
            }

            @Override
            public Bitmap getBitmap() {
                return bitmap.getBitmap();
            }

            @Override
            public String getImagePath() {
                // The path key carries the SVG URI, so different sources give different keys.
                return "ToolSvgRasterizerActivity:" + svgUri;
            }
        });
    }

    /**
     * The picture keeps its own size, scaled down to at most an eighth of the cache budget in
     * pixels.
     */
    private void loadSvg(Uri uri) {
        try {
            SvgSource source = SvgSource.open(this, uri);
            // The cap passed on is an eighth of the budget. For example, a budget of 80,000,000
            // allows at most 10,000,000 pixels.
            Size size = source.getSizeWithin(CacheBudget.getCacheBudget(this) / 8);
            Bitmap rendered = BitmapUtils.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
            source.drawOnto(rendered, 0);
            // The view drops its reference to the previous bitmap before the holder replaces it.
            imageView.setBitmap(null);
            bitmap.setBitmap(rendered);
            imageView.setBitmap(rendered);
            // These two steps run only after drawing succeeded. An LException leaves the previous
            // picture, URI and button state as they were.
            svgUri = uri;
            saveButton.setEnabled(true);
        } catch (LException e) {
            ErrorReports.showError(this, 45, e, true);
        }
    }

    private boolean handlePickResult(int requestCode, int resultCode, Intent data) {
        // A null URI means the result is not a usable pick for this tool, and nothing is loaded.
        Uri uri = ImagePicker.getPickedUriWithConfig(5050, requestCode, resultCode, data, "Tool.SvgRasterizer");
        if (uri != null) {
            loadSvg(uri);
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When consumeRestoreFlag returns true, the result is dropped here, and onResume handles
        // results from the restore parameter instead.
        if (consumeRestoreFlag()) {
            return;
        }
        handlePickResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A pick that arrived while the screen was gone is replayed once through the restore
        // parameter, and the save dialog gets its own pending result.
        if (!intentParsed && ensureStoragePermission()) {
            // Set only once storage permission is granted. Until then, each resume checks again.
            intentParsed = true;
            ActivityResult restoreParam = getRestoreParam();
            if (restoreParam != null) {
                if (restoreParam.hasResult) {
                    handlePickResult(restoreParam.requestCode, restoreParam.resultCode, restoreParam.data);
                }
                // The panel gets the restore parameter even without a pick result, so it can
                // continue its own pending save.
                savePanel.setPendingState(restoreParam);
                savePanel.restoreSaveMethod();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only the save panel's state goes into the bundle. The rendered picture is not saved.
        savePanel.saveState(bundle);
    }

    @Override
    protected void onDestroy() {
        // The view lets go of the bitmap before the holder recycles it.
        imageView.setBitmap(null);
        bitmap.recycle();
        super.onDestroy();
    }

    @Override
    public boolean isKeyHandled(int keyCode) {
        return MenuActions.handleMenuClick(this, keyCode);
    }

    @Override
    public List getSharedViews() {
        return MenuActions.getMenuItems(this);
    }
}
