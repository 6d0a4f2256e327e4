/*
 * Builds and owns the photo editor's screen. It sets a ZoomPanel as the toolbar's centre view and
 * arranges the ColorMode photo view, the panel area below it and an ad container in one of two
 * layouts. In the full-width layout everything stacks in one column. In the other, the photo moves
 * into a side column next to a fixed-width panel column, and reorderColumns decides which side
 * each column sits on. EditorPanel tabs are registered by name; save and restore, pause and
 * resume, activity results and zoom changes are routed to them, with at most one active tab
 * changed only through switchTab. A back-press callback closes a visible floating panel first,
 * then asks the active tab to exit. On API 29+ the bottom padding is adjusted for the navigation
 * bar.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.activity.OnBackPressedCallback;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.HashMap;
import java.util.Map;

import app.ads.AdContainer;
import app.ads.AdHelper;
import app.core.ActivityResult;
import app.core.ContextHelper;
import app.core.CoreActivity;
import ui.drawable.PatternDrawable;
import lib.exception.LException;
import lib.widget.ErrorReports;
import lib.widget.ViewUtils;
import logging.Logger;
import app.curve.ColorMode;
import app.resources3.DimenIds;
import app.stringkeys.ResourceUtils;

public final class EditorLayout extends LinearLayout implements CoreActivity.BillingStateListener, ColorMode.ErrorListener {
    private LinearLayout sideColumn;
    private AdContainer adView;
    private FrameLayout bottomLayout;
    private LinearLayout panelContainer;
    private ZoomPanel actionView;
    private CoordinatorLayout middleLayout;
    private FrameLayout photoBottomLayout;
    private ColorMode photoView;
    private Space snackbarAnchor;
    private PhotoTabFloatingPanel floatingPanel;
    private LinearLayout leftColumn;
    private LinearLayout rightColumn;
    private LinearLayout.LayoutParams leftParams;
    private LinearLayout.LayoutParams middleParams;
    private LinearLayout.LayoutParams bottomParams;
    private LinearLayout.LayoutParams adParams;
    private Runnable paddingFixer;
    /**
     * Tabs keyed by panel name. Registering a second tab with the same name replaces the first.
     */
    private final HashMap tabs = new HashMap();
    private EditorPanel activeTab = null;
    private boolean photoFullWidth = true;
    private boolean fullScreen = false;
    private ToolbarModeSelector panelPositionManager;
    /**
     * Slot 0 holds the floating panel while it is visible. Slot 1 holds the active tab only when
     * it has resume enabled. updateBackCallback enables the back callback whenever either slot is
     * set.
     */
    private final Object[] backTargets = {null, null};
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // The floating panel is handled before the tab, so one back press closes it and the
            // next one reaches the tab. With both slots empty, the callback disables itself so
            // back presses fall through to the system.
            if (backTargets[0] instanceof PhotoTabFloatingPanel) {
                ((PhotoTabFloatingPanel) backTargets[0]).dismiss();
            } else if (backTargets[1] instanceof EditorPanel) {
                ((EditorPanel) backTargets[1]).confirmAndExit();
            } else {
                setEnabled(false);
            }
        }
    };

    public EditorLayout(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Returns true only when the layout actually switches between full width and side column. If
     * the mode is unchanged but the side column is in use, the columns may still be reordered for
     * the new position mode. The initial view tree built in initViews already matches the
     * full-width arrangement, since photoFullWidth starts as true, so an early return there leaves
     * it correct.
     */
    private boolean applyLayoutMode(boolean fullWidth, int positionMode) {
        Context context = getContext();
        this.actionView.closePopup();
        if (fullWidth == this.photoFullWidth) {
            if (!this.photoFullWidth) {
                reorderColumns(positionMode);
            }
            return false;
        }
        this.photoFullWidth = fullWidth;
        if (fullWidth) {
            this.leftParams.weight = 1.0f;
            // In the full-width layout the panel column fills the row, the side column is hidden
            // (8 is GONE), and the photo container returns to the top of the panel column. The
            // bottom area wraps its content, and the ad sits below the panel container at index 1.
            this.leftParams.width = -1;
            this.rightColumn.setLayoutParams(this.leftParams);
            this.sideColumn.setVisibility(8);
            ViewUtils.removeFromParent(this.middleLayout);
            this.panelContainer.addView(this.middleLayout, 0, this.middleParams);
            this.bottomParams.height = -2;
            this.bottomParams.weight = 0.0f;
            this.bottomLayout.setLayoutParams(this.bottomParams);
            ViewUtils.removeFromParent(this.adView);
            this.rightColumn.addView(this.adView, 1, this.adParams);
            this.adView.setAdType(0);
        } else {
            // In the side-column layout the panel column gets the fixed sidePanelWidth and no
            // weight, and the photo moves into the now visible side column. The bottom area takes
            // all remaining height, and the ad goes to the top of the panel column at index 0.
            reorderColumns(positionMode);
            this.leftParams.weight = 0.0f;
            this.leftParams.width = ResourceUtils.getDimensionPixelSize(context, DimenIds.sidePanelWidth);
            this.rightColumn.setLayoutParams(this.leftParams);
            this.sideColumn.setVisibility(0);
            ViewUtils.removeFromParent(this.middleLayout);
            this.sideColumn.addView(this.middleLayout, this.middleParams);
            this.bottomParams.height = -1;
            this.bottomParams.weight = 1.0f;
            this.bottomLayout.setLayoutParams(this.bottomParams);
            ViewUtils.removeFromParent(this.adView);
            this.rightColumn.addView(this.adView, 0, this.adParams);
            this.adView.setAdType(1);
        }
        updateVisibility();
        return true;
    }

    /**
     * In full screen the ad, the area under the photo and the bottom panel are hidden. The panel
     * column is hidden only in the side-column layout, because in the full-width layout it holds
     * the photo itself.
     */
    private void updateVisibility() {
        if (this.fullScreen) {
            this.adView.setVisibility(8);
            this.rightColumn.setVisibility(!this.photoFullWidth ? 8 : 0);
            this.photoBottomLayout.setVisibility(8);
            this.bottomLayout.setVisibility(8);
            return;
        }
        this.adView.applyVisibility();
        this.rightColumn.setVisibility(0);
        this.photoBottomLayout.setVisibility(0);
        this.bottomLayout.setVisibility(0);
    }

    private void reorderColumns(int positionMode) {
        // Position mode 1 puts the panel column after the side column (index 1); every other mode
        // puts it first (index 0). The view is moved only when it is not already at that index.
        int targetIndex = positionMode != 1 ? 0 : 1;
        if (this.leftColumn.indexOfChild(this.rightColumn) != targetIndex) {
            ViewUtils.removeFromParent(this.rightColumn);
            this.leftColumn.addView(this.rightColumn, targetIndex);
        }
    }

    /**
     * Pads the bottom by the navigation bar height while the side column is in use or ads are not
     * allowed; otherwise the padding is 0. Bar heights under 8dp also leave the padding at 0. Only
     * one Runnable is ever created and reused, and it is posted so it runs after the current
     * layout pass. Padding is set only when it differs, so the onLayout call that follows does not
     * keep resetting the same value.
     */
    private void fixBottomPadding() {
        if (Build.VERSION.SDK_INT >= 29) {
            if (this.paddingFixer == null) {
                this.paddingFixer = new Runnable() {
                    @Override
                    public void run() {
                        int bottomPadding = 0;
                        if (isPanelOpen() || !AdHelper.isAdAllowed(getContext())) {
                            int navHeight = ViewUtils.getNavigationBarHeight(getContext());
                            if (navHeight >= ResourceUtils.dpToPx(getContext(), 8)) {
                                bottomPadding = navHeight;
                            }
                        }
                        if (bottomPadding != getPaddingBottom()) {
                            Logger.debug(PhotoViewActivity.class, "Fix bottom padding for Gesture Navigation: " + bottomPadding);
                            setPadding(0, 0, 0, bottomPadding);
                        }
                    }
                };
            }
            post(this.paddingFixer);
        }
    }

    /**
     * Builds the view tree. The root holds leftColumn, a horizontal row. That row holds the panel
     * column (panel container, then ad) and a hidden side column. The panel container holds the
     * CoordinatorLayout with the photo, a 1dp snackbar anchor and the area under the photo,
     * followed by the bottom panel area. applyLayoutMode runs last, once every view it moves
     * exists.
     */
    private void initViews(final Context context) {
        this.panelPositionManager = new ToolbarModeSelector(context, this);
        setOrientation(1);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(-1, -1, 1.0f);
        LinearLayout.LayoutParams params1b = new LinearLayout.LayoutParams(-1, -2);
        this.actionView = new ZoomPanel(context);
        this.actionView.setOnEventListener(new ZoomPanel.ZoomListener() {
            @Override
            public void onZoomChanged(float scale) {
                // Zoom changes from the toolbar view are forwarded to the active tab as scale
                // changes.
                EditorLayout.this.onPanelSlide(scale);
            }
        });
        ((ToolbarActivity) ContextHelper.requireContextOf(context, ToolbarActivity.class)).setTitleCenterView(this.actionView);
        this.leftColumn = new LinearLayout(context);
        this.leftColumn.setOrientation(0);
        addView(this.leftColumn, params1);
        this.leftParams = new LinearLayout.LayoutParams(-1, -1, 1.0f);
        this.rightColumn = new LinearLayout(context);
        this.rightColumn.setOrientation(1);
        this.leftColumn.addView(this.rightColumn, this.leftParams);
        this.sideColumn = new LinearLayout(context);
        this.sideColumn.setOrientation(1);
        this.leftColumn.addView(this.sideColumn, params1);
        this.sideColumn.setVisibility(8);
        this.panelContainer = new LinearLayout(context);
        this.panelContainer.setOrientation(1);
        this.panelContainer.setBackground(PatternDrawable.create(context, 2));
        this.rightColumn.addView(this.panelContainer, params1);
        this.middleParams = new LinearLayout.LayoutParams(-1, -1, 1.0f);
        this.middleLayout = new CoordinatorLayout(context);
        this.panelContainer.addView(this.middleLayout, this.middleParams);
        this.bottomParams = new LinearLayout.LayoutParams(-1, -2, 0.0f);
        this.bottomLayout = new FrameLayout(context);
        this.panelContainer.addView(this.bottomLayout, this.bottomParams);
        LinearLayout splitLayout = new LinearLayout(context);
        splitLayout.setOrientation(1);
        this.middleLayout.addView(splitLayout, -1, -1);
        this.photoView = new ColorMode(context);
        this.photoView.setErrorListener(this);
        splitLayout.addView(this.photoView, params1);
        this.snackbarAnchor = new Space(context);
        splitLayout.addView(this.snackbarAnchor, new LinearLayout.LayoutParams(-1, ResourceUtils.dpToPx(context, 1)));
        this.photoBottomLayout = new FrameLayout(context);
        splitLayout.addView(this.photoBottomLayout, params1b);
        int positionMode = this.panelPositionManager.getMode();
        boolean showPanel = canShowPanel(positionMode);
        this.adParams = new LinearLayout.LayoutParams(-1, -2);
        // The ad type chosen here (0 or 1) is the same one applyLayoutMode would set for this
        // layout.
        this.adView = new AdContainer(context, showPanel ? 0 : 1);
        this.rightColumn.addView(this.adView, this.adParams);
        this.actionView.setPhotoView(this.photoView);
        this.actionView.loadZoomSettings();
        applyLayoutMode(showPanel, positionMode);
    }

    /**
     * Recomputes slot 1 from the active tab and enables the back callback only if either slot is
     * set. setEnabled is called only when the value changes.
     */
    public void updateBackCallback() {
        boolean enabled = true;
        EditorPanel editorPanel = this.activeTab;
        if (editorPanel != null) {
            this.backTargets[1] = editorPanel.isResumeEnabled() ? this.activeTab : null;
        } else {
            this.backTargets[1] = null;
        }
        if (this.backTargets[0] == null && this.backTargets[1] == null) {
            enabled = false;
        }
        if (enabled != this.backCallback.isEnabled()) {
            this.backCallback.setEnabled(enabled);
        }
    }

    @Override
    public void onError(LException exception) {
        ErrorReports.showError(getContext(), 45, exception, true);
    }

    /**
     * Mode 2 always gives the full-width layout. Other modes give it only when the position
     * manager reports it is not available.
     */
    public boolean canShowPanel(int mode) {
        if (mode == 2) {
            return true;
        }
        return !this.panelPositionManager.isAvailable();
    }

    /**
     * Each call creates a new floating panel and replaces the stored one. Its visibility changes
     * notify the active tab, update back slot 0 and refresh the back callback.
     */
    public void showFloatingPanel() {
        this.floatingPanel = new PhotoTabFloatingPanel(getContext(), this);
        this.floatingPanel.addVisibilityListener(new PhotoTabFloatingPanel.VisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                if (activeTab != null) {
                    activeTab.onFocusChanged(visible);
                }
                backTargets[0] = visible ? floatingPanel : null;
                EditorLayout.this.updateBackCallback();
            }
        });
    }

    public ZoomPanel getActionView() {
        return this.actionView;
    }

    public AdContainer getAdView() {
        return this.adView;
    }

    public FrameLayout getBottomLayout() {
        return this.bottomLayout;
    }

    public PhotoTabFloatingPanel getFloatingPanel() {
        return this.floatingPanel;
    }

    public CoordinatorLayout getMiddleLayout() {
        return this.middleLayout;
    }

    public OnBackPressedCallback getOnBackPressedCallback() {
        return this.backCallback;
    }

    public ToolbarModeSelector getPanelPositionManager() {
        return this.panelPositionManager;
    }

    public FrameLayout getPhotoBottomLayout() {
        return this.photoBottomLayout;
    }

    public ColorMode getPhotoView() {
        return this.photoView;
    }

    public View getSnackbarAnchorView() {
        return this.snackbarAnchor;
    }

    public CoordinatorLayout getSnackbarCoordinatorLayout() {
        return this.middleLayout;
    }

    /**
     * Stores the tab under its panel name and immediately calls its onCreatePanel.
     */
    public EditorPanel registerTab(EditorPanel tab) {
        String name = tab.getPanelName();
        this.tabs.put(name, tab);
        tab.onCreatePanel();
        return tab;
    }

    public boolean isActiveTab(EditorPanel tab) {
        return tab == this.activeTab;
    }

    public boolean isPanelOpen() {
        return !this.photoFullWidth;
    }

    public boolean isPhotoFullWidth() {
        return this.photoFullWidth;
    }

    /**
     * Only the active tab receives activity results. Exceptions it throws are caught and ignored.
     */
    public void forwardActivityResult(int requestCode, int resultCode, Intent intent) {
        if (this.activeTab != null) {
            try {
                this.activeTab.onActivityResult(requestCode, resultCode, intent);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onBillingStateChanged() {
        this.adView.onBillingStateChanged();
        // Billing changes can change whether ads are allowed, which fixBottomPadding uses to
        // decide the padding.
        fixBottomPadding();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Padding is recomputed only when the view's bounds changed.
        if (changed) {
            fixBottomPadding();
        }
    }

    /**
     * Stops editing, clears each tab's panels and destroys the ad, then forgets every tab. After
     * this, switchTab finds no tab until tabs are registered again.
     */
    public void releaseTabs() {
        this.photoView.stopEditing(true);
        java.util.Iterator<Map.Entry<String, EditorPanel>> it = this.tabs.entrySet().iterator();
        while (it.hasNext()) {
            try {
                it.next().getValue().clearPanels();
            } catch (Exception e) {
            }
        }
        this.adView.destroyAd();
        this.activeTab = null;
        this.tabs.clear();
    }

    public void onPanelSlide(float slideOffset) {
        if (this.activeTab != null) {
            this.activeTab.onScaleChanged(slideOffset);
        }
    }

    /**
     * Forwards the visibility flag to every tab, then passes it to the auto-saver's pause and
     * pauses the ad. Each tab's exceptions are caught so the remaining tabs still run.
     */
    public void setTabsActive(boolean active) {
        java.util.Iterator<Map.Entry<String, EditorPanel>> it = this.tabs.entrySet().iterator();
        while (it.hasNext()) {
            try {
                it.next().getValue().onPanelVisibilityChanged(active);
            } catch (Exception e) {
            }
        }
        this.photoView.getAutoFileSaver().pause(active);
        this.adView.pauseAd();
    }

    public void pauseEditing() {
        this.photoView.stopEditing(false);
    }

    /**
     * Acts only on a real change, updating view visibility and hiding or showing the activity's
     * navigation.
     */
    public void setFullScreenMode(boolean enabled) {
        if (enabled != this.fullScreen) {
            this.fullScreen = enabled;
            updateVisibility();
            ((ToolbarActivity) ContextHelper.requireContextOf(getContext(), ToolbarActivity.class)).setNavHidden(enabled);
        }
    }

    /**
     * Each tab restores itself from the shared bundle. The auto-save id saved by saveState is then
     * restored, or null when absent.
     */
    public void restoreState(Bundle bundle) {
        java.util.Iterator<Map.Entry<String, EditorPanel>> it = this.tabs.entrySet().iterator();
        while (it.hasNext()) {
            try {
                it.next().getValue().onRestoreState(bundle);
            } catch (Exception e) {
            }
        }
        this.photoView.setAutoSaveInstanceId(bundle.getString("PhotoView.AutoSaveInstanceId", null));
    }

    /**
     * Reloads zoom settings and calls every tab's onCreatePanel again. It then refreshes the
     * active tab's photo position and resumes the auto-saver and the ad.
     */
    public void onPause2() {
        this.actionView.loadZoomSettings();
        java.util.Iterator<Map.Entry<String, EditorPanel>> it = this.tabs.entrySet().iterator();
        while (it.hasNext()) {
            try {
                it.next().getValue().onCreatePanel();
            } catch (Exception e) {
            }
        }
        if (this.activeTab != null) {
            this.activeTab.refreshPhotoPosition();
        }
        this.photoView.getAutoFileSaver().resume();
        this.adView.resumeAd();
    }

    public void saveState(Bundle bundle) {
        java.util.Iterator<Map.Entry<String, EditorPanel>> it = this.tabs.entrySet().iterator();
        while (it.hasNext()) {
            try {
                it.next().getValue().onSaveState(bundle);
            } catch (Exception e) {
            }
        }
        // The active tab's name is stored under "ActiveTabId", the key restoreTab reads; null is
        // stored when no tab is active.
        String activeTabName = this.activeTab != null ? this.activeTab.getPanelName() : null;
        bundle.putString("ActiveTabId", activeTabName);
        bundle.putString("PhotoView.AutoSaveInstanceId", this.photoView.getAutoSaveInstanceId());
    }

    /**
     * Re-evaluates the layout for the current position mode, then lets the active tab refresh.
     */
    public void refreshLayout() {
        int positionMode = this.panelPositionManager.getMode();
        applyLayoutMode(canShowPanel(positionMode), positionMode);
        if (this.activeTab != null) {
            this.activeTab.refresh();
        }
    }

    public void restoreTab(ActivityResult result) {
        String tabName = result.bundle.getString("ActiveTabId", null);
        Logger.debug(this, "restoreTab: id=" + tabName);
        // No stored name, or the name "Home", leaves the current tab unchanged.
        if (tabName == null || "Home".equals(tabName)) {
            return;
        }
        switchTab(tabName, result);
    }

    public void selectTab(String tabName) {
        switchTab(tabName, null);
    }

    /**
     * Does nothing for an unknown name or for the tab that is already active. The old tab is
     * hidden, the floating panel dismissed and full screen turned off before the new tab is shown.
     * activeTab stays null while show runs, so isActiveTab is false for every tab during it. The
     * new tab becomes active even if show throws. The back callback and photo position are then
     * updated, and the switch is logged under the tab name.
     */
    public void switchTab(String tabName, ActivityResult result) {
        EditorPanel newTab = (EditorPanel) this.tabs.get(tabName);
        if (newTab == null || newTab == this.activeTab) {
            return;
        }
        if (this.activeTab != null) {
            try {
                this.activeTab.hidePanel();
            } catch (Exception e) {
            }
        }
        this.activeTab = null;
        if (this.floatingPanel != null) {
            this.floatingPanel.dismiss();
        }
        setFullScreenMode(false);
        try {
            newTab.show(result);
        } catch (Exception e2) {
        }
        this.activeTab = newTab;
        updateBackCallback();
        this.activeTab.refreshPhotoPosition();
        Logger.logEvent(getContext(), tabName);
    }
}
