/*
 * Hosts a photo editor whose view is an EditorLayout filled with tool tabs in onCreate, with the
 * EditorHomeMenu tab kept as the controller that loads or restores images. Each onResume
 * re-applies user settings to the photo view, registers with RecentPhotos, and calls parseIntent
 * once storage permission is granted. parseIntent runs at most once per instance: it first tries
 * to restore from a saved ActivityResult, and otherwise reads one or several image URIs from the
 * launching intent. The other lifecycle callbacks pass saved state, activity results and tab
 * activity through to the layout.
 */
package app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.IntentCompat;
import androidx.core.os.BundleCompat;

import app.core.ActivityResult;
import app.curve.ColorMode;
import app.curve.RecentPhotos;
import logging.Logger;
import app.prefs.RemoteConfig;
import app.shape.Alignment;
import app.storage.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class PhotoViewActivity extends ToolbarActivity {

    private EditorLayout photoLayout;
    
    private EditorHomeMenu photoController;

    /**
     * Set before any loading is attempted, so a later resume never parses the intent again, even
     * if the first load or restore did nothing useful.
     */
    private boolean intentParsed = false;
    private void parseIntent() {
        if (intentParsed) {
            return;
        }
        intentParsed = true;
        
        // Selected before either branch below, so both the restore path and the intent path start
        // with the Home tab showing.
        photoLayout.selectTab("Home");

        ActivityResult restoreParams = getRestoreParam();
        // Intent data is ignored only when restore params exist and the controller reports a
        // successful restore; a failed restore falls through to the intent.
        if (restoreParams != null && photoController.restoreFromState(restoreParams)) {
            return;
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        Logger.debug(this,"parseIntent: action="+action);

        Uri uri = null;
        ArrayList<Uri> uris = null;
        // A null or unrecognised action reads the data URI. ACTION_SEND reads one stream extra.
        // ACTION_SEND_MULTIPLE and the custom OPEN_MULTIPLE action read a URI list.
        if (action==null) {
            uri = intent.getData();
        } else if (Intent.ACTION_SEND.equals(action)) {
            Bundle extras = intent.getExtras();
            if (extras!=null && extras.containsKey(Intent.EXTRA_STREAM)) {
                uri = BundleCompat.getParcelable(extras, Intent.EXTRA_STREAM, Uri.class);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            Bundle extras = intent.getExtras();
            if (extras!=null && extras.containsKey(Intent.EXTRA_STREAM)) {
                uris = BundleCompat.getParcelableArrayList(extras, Intent.EXTRA_STREAM, Uri.class);
            }
        } else if ("PhotoViewActivity.OPEN_MULTIPLE".equals(action)) {
            uris = IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri.class);
        } else {
            uri = intent.getData();
        }
        // The extras must be the exact string "true"; a boolean extra or "TRUE" counts as false.
        boolean readOnly = "true".equals(intent.getStringExtra("ReadOnly"));
        boolean modified = "true".equals(intent.getStringExtra("Modified"));
        // When no list was found, for example ACTION_SEND_MULTIPLE without a stream extra,
        // loadImage is called with whatever uri holds, which may be null.
        if (uris!=null) {
            photoController.loadImages(uris, readOnly);
        } else {
            photoController.loadImage(uri, readOnly, modified);
        }
    }
    
    @Override
    public View getContentView() {
        return photoLayout.getSnackbarAnchorView();
    }

    @Override
    protected boolean isSingleTaskActivity() { return true; }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Check restore flag first
        if (consumeRestoreFlag()) {
            return;
        }

        photoLayout.forwardActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        // Used only for the debug log; if the lookup throws, the error is logged and false is
        // reported.
        boolean isHardwareAccelerated = false;
        try {
            isHardwareAccelerated = getWindow().getDecorView().isHardwareAccelerated();
        } catch (Exception e) {
            Logger.error(e);
        }
        Logger.debug(this,"onAttachedToWindow: isHardwareAccelerated="+isHardwareAccelerated);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewGroup root = createContentContainer();
        photoLayout = new EditorLayout(this);
        getOnBackPressedDispatcher().addCallback(this, photoLayout.getOnBackPressedCallback());
        
        // The value registerTab returns is cast back to EditorHomeMenu and kept as the controller
        // that parseIntent calls.
        photoController = (EditorHomeMenu) photoLayout.registerTab(new EditorHomeMenu(photoLayout));
        photoLayout.registerTab(new ColorPanel(photoLayout));
        photoLayout.registerTab(new CurveEditorPanel(photoLayout));
        photoLayout.registerTab(new ColorCurveTab(photoLayout));
        // The three FilterPanel tabs differ only in the key string passed to them.
        photoLayout.registerTab(new FilterPanel(photoLayout, "Filter.Effect"));
        photoLayout.registerTab(new FilterPanel(photoLayout, "Filter.Effect2"));
        photoLayout.registerTab(new FilterPanel(photoLayout, "Filter.Frame"));
        photoLayout.registerTab(new FilterCorrectionFragment(photoLayout));
        photoLayout.registerTab(new DenoiseEditor(photoLayout));
        photoLayout.registerTab(new DrawingToolPanel(photoLayout));
        photoLayout.registerTab(new PixelEditorActivity(photoLayout));
        photoLayout.registerTab(new CloneToolView(photoLayout));
        photoLayout.registerTab(new CutoutFragment(photoLayout));
        photoLayout.registerTab(new ObjectToolPanel(photoLayout));
        photoLayout.registerTab(new RotationToolPanel(photoLayout));
        photoLayout.registerTab(new StraightenPanel(photoLayout));
        photoLayout.registerTab(new CropRatioPanel(photoLayout));
        photoLayout.registerTab(new CropFreeEditor(photoLayout));
        photoLayout.registerTab(new ResizeDialogHelper(photoLayout));
        photoLayout.registerTab(new ResizeFitPanel(photoLayout));
        
        photoLayout.showFloatingPanel();

        // Height 0 with weight 1 lets the layout take the space that is left in the container.
        root.addView(photoLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.f));
        
        addBillingListener(photoLayout);

        // The photo view's memory limit is set once, from the budget available when the activity
        // is created.
        photoLayout.getPhotoView().setMaxMemorySize(CacheBudget.getBudgetAvailable(this));
    }

    @Override
    protected void onDestroy() {
        photoLayout.releaseTabs();
        // onPause also unregisters when finishing, so on a normal finish this can run a second
        // time.
        RecentPhotos.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        boolean isFinishing = isFinishing();

        // The tabs get the finishing flag on every pause, not only when the activity is finishing.
        photoLayout.setTabsActive(isFinishing);
        if (isFinishing) {
            RecentPhotos.getInstance().unregister(this);
        }
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        photoLayout.restoreState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // read changeable settings
        DeviceInfo.setScreenBrightness(this, AppSettings.getBrightness());
        photoLayout.getPhotoView().setMaxRecent(AppSettings.getRecentMax());
        photoLayout.getPhotoView().setBackgroundCheckerboardScale(AppSettings.getCheckerboardSize());
        photoLayout.getPhotoView().setBackgroundCheckerboardColor(AppSettings.getCheckerboardColor());
        photoLayout.getPhotoView().setBackgroundGridSize(AppSettings.getGridSize());
        photoLayout.getPhotoView().setBackgroundGridColor(AppSettings.getGridColor());
        // The saved grid position string is parsed into separate horizontal and vertical parts
        // before it is applied.
        Alignment grid = new Alignment(false);
        grid.parse(AppSettings.getGridPosition());
        photoLayout.getPhotoView().setBackgroundGridAlignment(grid.getHorizontal(), grid.getVertical());
        photoLayout.getPhotoView().setCanvasBackgroundColor(AppSettings.getCanvasBackgroundColor());
        photoLayout.getPhotoView().setCanvasBitmapInterpolationMode(AppSettings.getForceBitmapInterpolation());
        photoLayout.getPhotoView().applyBackgroundMode(ColorMode.fromValue(AppSettings.getBackgroundMode()));

        photoLayout.getPhotoView().setUndoEnabled(AppSettings.getUndoEnabled());

        // This threshold comes from remote config, not from the local AppSettings read above.
        photoLayout.getPhotoView().setUndoStoreEngineLosslessThreshold(RemoteConfig.getLong("undo_lossless_threshold"));

        photoLayout.pauseEditing();
        
        // Paired with the unregister calls in onPause and onDestroy.
        RecentPhotos.getInstance().register(this);

        // Intent parsing waits until storage permission is granted; until then, later resumes retry it.
        if (ensureStoragePermission()) {
            parseIntent();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        photoLayout.saveState(state);
    }

    @Override
    public boolean isKeyHandled(int keyCode) {
        // Key handling is passed to the shared menu action table for this activity.
        return MenuActions.handleMenuClick(this, keyCode);
    }

    @Override
    public List getSharedViews() {
        return MenuActions.getMenuItems(this);
    }

    @Override
    public void onPrepareDestroy() {
        photoLayout.refreshLayout();
        super.onPrepareDestroy();
    }

    @Override
    public void onScreenMetricChanged() {
        super.onScreenMetricChanged();
        photoLayout.onPause2();
    }

    @Override
    public CoordinatorLayout getRootCoordinatorLayout() {
        // Both this and getContentView come from the layout's snackbar views, so snackbars attach
        // inside the editor layout.
        return photoLayout.getSnackbarCoordinatorLayout();
    }
}
