/*
 * Builds the crop-puzzle screen: a CropPuzzleView filling the body, a row of four equal-width
 * buttons below it, and an ad container at the bottom. Images arrive from the picker buttons, from
 * a clipboard paste, or from a restore parameter read once in onResume after storage permission.
 * Each of these goes through checkAndLoadImage, then ImageLoader, and then showImage. The view
 * reports back through onFinished, which enables save and re-evaluates the back callback; while
 * that callback is enabled, back asks for confirmation before finishing.
 */
package app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.os.BundleCompat;

import java.util.ArrayList;
import java.util.List;

import app.ads.AdContainer;
import clipboard.ClipboardHelper;
import app.filename.DialogHelper;
import app.resources3.DrawableIds;
import app.storage.ImageLoader;
import lib.widget.ViewUtils;
import logging.Logger;
import app.stringkeys.ResourceUtils;
import app.core.ActivityResult;

/**
 * Screen that loads one image into a CropPuzzleView and offers pickers, a mode button and save;
 * save stays disabled until the view reports a successful result.
 */
public class ToolCropPuzzleActivity extends ToolbarActivity implements CropPuzzleView.CropCallback {

    /**
     * Package-private so ModeClickListener and ModeRefreshTask can reach the view through the
     * activity.
     */
    CropPuzzleView cropView;
    private ImageButton saveButton;
    /**
     * Last URI handed to showImage; it stays null until an image loads and is written to saved
     * state as is.
     */
    private Uri imageUri = null;
    /**
     * Makes parseIntent run its body at most once per instance, even though onResume calls it
     * repeatedly.
     */
    private boolean intentParsed = false;
    private AdContainer adBanner;
    private LinearLayout buttonBar;

    /**
     * Starts disabled, so back keeps its default handling until updateBackCallback turns this on.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            // onCancel does nothing and leaves the screen open; only onConfirm finishes the
            // activity.
            DialogHelper.showBackDialog(ToolCropPuzzleActivity.this, ResourceUtils.getString(ToolCropPuzzleActivity.this, 272), false, new DialogHelper.Callback() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm() {
                    ToolCropPuzzleActivity.this.finish();
                }
            }, "Tool.CropPuzzle");
        }
    };

    @Override
    protected boolean isSingleTaskActivity() {
        return true;
    }

    private void showImage(Uri image) {
        // The URI is recorded before the view loads it, so onSaveInstanceState stores the image
        // that is currently shown.
        imageUri = image;
        cropView.loadImage(image);
    }

    private void checkAndLoadImage(final Uri newUri) {
        // When the guard returns true, nothing is loaded and imageUri keeps its previous value.
        if (FileUriGuard.rejectFileUri(this, newUri)) {
            return;
        }
        // showImage runs only from this callback; the flag passed to onLoaded is not read, so the
        // view loads the URI whatever its value.
        ImageLoader.load(this, 0, newUri, false, true, new ImageLoader.ImageLoadCallback() {
            @Override
            public void onLoaded(boolean stam) {
                showImage(newUri);
            }
        });
    }

    private void parseIntent() {
        if (intentParsed) {
            return;
        }
        // Set before any work, so a failed load or an early return below still prevents a retry on
        // later resumes.
        intentParsed = true;

        // Handle internal ActivityResult.
        ActivityResult ar = getRestoreParam();
        if (ar != null) {
            Logger.error(this, "parseIntent: restoreParam=" + ar);

            // A result that the picker check accepts ends here, and the bundle's "uri" is skipped;
            // any other result goes to the crop view's pickDirectory.
            if (ar.hasResult) {
                if (handlePickerResult(ar.requestCode, ar.resultCode, ar.data)) {
                    return;
                }
                cropView.pickDirectory(ar);
            }

            // Reached both without a result and after an unmatched one; a missing "uri" simply
            // loads nothing.
            Uri uri = BundleCompat.getParcelable(ar.bundle, "uri", Uri.class);
            if(uri != null) {
                checkAndLoadImage(uri);
            }
        }
    }

    /**
     * Handle picker result for the "Tool.CropPuzzle" picker request; returns true if an image was picked.
     */
    private boolean handlePickerResult(int requestCode, int resultCode, Intent data) {
        // Uses request code 5000 and the "Tool.CropPuzzle" tag, the same ones every picker button
        // in onCreate launches with.
        Uri uri = ImagePicker.getPickedUriWithConfig(
                5000, requestCode, resultCode, data, "Tool.CropPuzzle");
        if (uri != null) {
            checkAndLoadImage(uri);
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When consumeRestoreFlag returns true, this result is not passed to the picker check
        // here.
        if (consumeRestoreFlag()) return;
        handlePickerResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewGroup body = createContentContainer();

        setActionBarTitle(ResourceUtils.getString(this, 272));

        // The activity is both the view's context and its CropCallback, so the view's results
        // arrive in onFinished.
        cropView = new CropPuzzleView(this, this);
        long budget = CacheBudget.getCacheBudget(this);
        // The view's pixel limit is one eighth of the cache budget; for example, a budget of
        // 80,000,000 gives setMaxPixels(10,000,000).
        cropView.setMaxPixels(budget / 8);
        // Width MATCH_PARENT and height 0 with weight 1 let the view take whatever height the
        // button bar and ad leave.
        body.addView(cropView, new LinearLayout.LayoutParams(-1, 0, 1));
        buttonBar = new LinearLayout(this);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        body.addView(buttonBar);

        // One shared params object with width 0 and weight 1 splits the bar evenly among its four
        // buttons.
        LinearLayout.LayoutParams workButtonParam = new LinearLayout.LayoutParams(0, -1, 1);
        AppCompatImageButton clipboardButton = ViewUtils.createImageButton(this);
        clipboardButton.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.ic_image_picker));
        ViewUtils.setTooltipText(clipboardButton, ResourceUtils.getString(this, 210));
        clipboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // API 29 and later open the image URI picker; older versions fall back to the
                // document picker.
                if (Build.VERSION.SDK_INT >= 29) {
                    ImagePicker.openImageUri(ToolCropPuzzleActivity.this, 5000, false, "Tool.CropPuzzle");
                } else {
                    ImagePicker.startDocumentPickerWithConfig(ToolCropPuzzleActivity.this, 5000, false, "Tool.CropPuzzle");
                }
            }
        });
        buttonBar.addView(clipboardButton, workButtonParam);
        // The second slot is the photo picker sheet on API 29 and later, and a file browser
        // otherwise, so the bar always has four buttons.
        if (Build.VERSION.SDK_INT >= 29) {
            AppCompatImageButton photoPickerButton = ViewUtils.createImageButton(this);
            photoPickerButton.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.icPhotoPicker));
            ViewUtils.setTooltipText(photoPickerButton, ResourceUtils.getString(this, 211));
            photoPickerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImagePicker.showPhotoPickerSheetWithConfig(ToolCropPuzzleActivity.this, 5000, false, "Tool.CropPuzzle");
                }
            });
            buttonBar.addView(photoPickerButton, workButtonParam);
        } else {
            AppCompatImageButton fileButton = ViewUtils.createImageButton(this);
            fileButton.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.icFileBrowser));
            ViewUtils.setTooltipText(fileButton, ResourceUtils.getString(this, 213));
            fileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImagePicker.startFileBrowserWithConfig(ToolCropPuzzleActivity.this, 5000, false, "Tool.CropPuzzle");
                }
            });
            buttonBar.addView(fileButton, workButtonParam);
        }
        final AppCompatButton modeButton = ViewUtils.createPlainButton(this);
        modeButton.setSingleLine(true);
        modeButton.setOnClickListener(new ModeClickListener(this, modeButton));
        // The initial label comes from the view; ModeRefreshTask refreshes it after the size
        // dialog.
        modeButton.setText(cropView.getModeText());
        buttonBar.addView(modeButton, workButtonParam);

        saveButton = ViewUtils.createImageButton(this);
        saveButton.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.ic_save));
        // Save stays off until onFinished reports success.
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cropView.showSaveDialog();
            }
        });
        buttonBar.addView(saveButton, workButtonParam);

        adBanner = new AdContainer(this);
        body.addView(adBanner, new LinearLayout.LayoutParams(-1, -2));
        addBillingListener(adBanner);

        // The callback is tied to this activity's lifecycle, and updateBackCallback toggles it.
        getOnBackPressedDispatcher().addCallback(this, backCallback);

        ClipboardHelper.register(this, cropView, new String[] { "image/*" }, new ClipboardHelper.PickResultListener() {
            @Override
            public void onPicked(ArrayList<Uri> uris) {
                // Only the first pasted URI is loaded; an empty list is ignored.
                if(uris.size() > 0) {
                    checkAndLoadImage(uris.get(0));
                }
            }
        });
    }

    @Override
    public View getContentView() {
        return buttonBar;
    }

    @Override
    protected void onDestroy() {
        // The crop view and the ad are released before the superclass teardown.
        cropView.reset();
        adBanner.destroyAd();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        adBanner.pauseAd();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The restore parameter is parsed only once storage permission is granted; until then later
        // resumes retry.
        if (ensureStoragePermission()) {
            parseIntent();
        }
        // This is re-checked on every resume, so the callback follows the save button and
        // DialogHelper's current setting.
        updateBackCallback();
        adBanner.resumeAd();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored even when null, under the same "uri" key that parseIntent reads from the restore
        // bundle.
        outState.putParcelable("uri", imageUri);
    }

    @Override
    public boolean isKeyHandled(int keyCode) {
        return MenuActions.handleMenuClick(this, keyCode);
    }

    @Override
    public List getSharedViews() {
        return MenuActions.getMenuItems(this);
    }

    @Override
    public void onFinished(boolean success) {
        // A failed result disables save again, which also disables the back confirmation through
        // updateBackCallback.
        saveButton.setEnabled(success);
        updateBackCallback();
    }

    private void updateBackCallback() {
        // For example, with save enabled and shouldShowDialog true, back shows the dialog; if
        // either is false, back proceeds normally.
        boolean enabled = saveButton.isEnabled()
                && DialogHelper.shouldShowDialog("Tool.CropPuzzle");
        // setEnabled is called only when the state actually changes.
        if (enabled != backCallback.isEnabled()) {
            backCallback.setEnabled(enabled);
        }
    }
}
