/*
 * Base for an editor panel that owns three vertical strips (top, photo-bottom and bottom) and
 * mounts them into the slots of a shared EditorLayout host. show attaches the strips, marks this
 * panel active on the photo view, installs the right button from the values stored by
 * setActionInfo, and then runs the onPanelShown and onFullScreenChanged hooks. hidePanel runs
 * onPanelHidden and then hides and detaches the strips. Title, zoom and button state are kept here
 * and pushed to the host's action view. Exceptions from hooks that refresh, show and hidePanel
 * call are logged rather than propagated.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.core.ActivityResult;
import app.curve.ColorMode;
import app.curve.EditEvent;
import app.storage.DeviceInfo;
import app.filename.DialogHelper;
import lib.exception.LException;
import lib.widget.BaseDialog;
import lib.widget.ErrorReports;
import lib.widget.ViewUtils;
import logging.Logger;

public abstract class EditorPanel
        implements ColorMode.EditListener {
    private final FrameLayout.LayoutParams fullParams;
    private final EditorLayout host;
    /**
     * Changed only through setEditingEnabled, which also asks the host to update its back callback
     * each time.
     */
    private boolean resumeEnabled = true;
    private Runnable actionCallback;
    private String actionLabel;
    private String helpTopic;
    /**
     * actionCode, actionLabel and actionCallback are only recorded here; they reach the right
     * button when show runs.
     */
    private int actionCode;
    private String titleText;
    /**
     * Reapplied on every refresh as well as whenever setZoom changes it.
     */
    private int zoomLevel;

    private final LinearLayout photoBottomPanel, topPanel, bottomPanel;
    private final Context context;
    /**
     * Match-parent params for the top strip in the host's middle layout; the other two strips use
     * fullParams.
     */
    private final CoordinatorLayout.LayoutParams overlayParams;

    public EditorPanel(EditorLayout layout) {
        context = layout.getContext();
        host = layout;
        overlayParams = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        fullParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // All three strips start hidden and detached, and stay that way until show.
        topPanel = new LinearLayout(context);
        topPanel.setOrientation(LinearLayout.VERTICAL);
        topPanel.setVisibility(View.GONE);

        photoBottomPanel = new LinearLayout(context);
        photoBottomPanel.setOrientation(LinearLayout.VERTICAL);
        photoBottomPanel.setVisibility(View.GONE);

        bottomPanel = new LinearLayout(context);
        bottomPanel.setOrientation(LinearLayout.VERTICAL);
        bottomPanel.setVisibility(View.GONE);
    }

    private void applyZoom() {
        host.getActionView().setZoomForDisplay(zoomLevel);
    }

    private void updateTitle() {
        // Narrow screens have no room for the title.
        if (DeviceInfo.getScreenWidthDp(context) < 480) {
            host.getActionView().setTitleText("");
        } else {
            host.getActionView().setTitleText(titleText);
        }
    }

    @Override
    public void onEvent(EditEvent unused) {
    }

    public void onPanelVisibilityChanged(boolean unused) {
    }

    public void onRestoreState(Bundle unused) {
    }

    public abstract boolean isAvailable();

    public void onCreatePanel() {
    }

    public void onSaveState(Bundle unused) {
    }

    /**
     * Title and zoom are pushed before the hook runs, so a failing onFullScreenChanged only gets
     * logged and cannot undo them.
     */
    public final void refresh() {
        updateTitle();
        applyZoom();
        try {
            onFullScreenChanged(isPreviewMode());
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    public void onPanelShown() {
    }

    public void onFullScreenChanged(boolean unused) {
    }

    public final void setActionViewFlags(boolean primary, boolean secondary) {
        host.getActionView().setModes(primary, secondary);
    }

    public final void setActionListener(ActivityResult result) {
        // Passes the result straight to the host's restoreTab; nothing is stored in this panel.
        host.restoreTab(result);
    }

    /**
     * A change made while the panel is already shown does not reach the button until show is
     * called again.
     */
    public final void setActionInfo(int code, String label, Runnable callback) {
        actionCode = code;
        actionLabel = label;
        actionCallback = callback;
    }

    public final void setRightButtonEnabled2(boolean enabled) {
        host.getActionView().setRightButtonEnabled(enabled);
    }

    public final void setFullScreenMode(boolean fullScreen) {
        host.setFullScreenMode(fullScreen);
    }

    public final void setCompareEnabled2(boolean enabled) {
        host.getActionView().setCompareEnabled(enabled);
    }

    public final void setScaleEnabled2(boolean enabled) {
        host.getActionView().setScaleEnabled(enabled);
    }

    public final void setZoom(int zoom) {
        zoomLevel = zoom;
        applyZoom();
    }

    protected final void setEditingEnabled(boolean enabled) {
        resumeEnabled = enabled;
        host.updateBackCallback();
    }

    protected boolean allowsBack() {
        return true;
    }

    /**
     * topic is kept for the back dialog in confirmAndExit, while title goes to the action view at
     * once, subject to the narrow-screen rule.
     */
    public final void setTitle(String topic, String title) {
        helpTopic = topic;
        titleText = title;
        updateTitle();
    }

    public final void setTitleExtraText2(String text) {
        host.getActionView().setTitleExtraText(text);
    }

    /**
     * Each strip is removed from any current parent before being added, because an Android view
     * cannot be added to a second parent. Calling show again therefore just moves the strips back
     * into place.
     */
    public final void show(ActivityResult result) {
        topPanel.setVisibility(View.VISIBLE);
        bottomPanel.setVisibility(View.VISIBLE);
        photoBottomPanel.setVisibility(View.VISIBLE);

        ViewUtils.removeFromParent(topPanel);
        host.getMiddleLayout().addView(topPanel, overlayParams);

        ViewUtils.removeFromParent(photoBottomPanel);
        host.getPhotoBottomLayout().addView(photoBottomPanel, fullParams);

        ViewUtils.removeFromParent(bottomPanel);
        host.getBottomLayout().addView(bottomPanel, fullParams);

        // The panel is made active on the photo view before the hooks run, so onPanelShown already
        // sees it as active.
        host.getPhotoView().setActivePanel(getPanelName(), getPanelId(), result);
        host.getActionView().setRightButton(actionCode, actionLabel, actionCallback);
        try {
            onPanelShown();
        } catch (Exception ex) {
            Logger.error(ex);
        }
        try {
            onFullScreenChanged(isPreviewMode());
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    public final void navigate(String tab) {
        host.selectTab(tab);
    }

    public final void refreshPhotoPosition() {
        host.getPhotoView().updateMagnifier(
                AppSettings.getMagnifierSize(),
                AppSettings.magnifierListContains(getPanelName()));
    }

    /**
     * The save runs in the background of a dialog. Its outcome comes back through a one-slot
     * array, because the anonymous classes can only capture effectively final locals. When the
     * dialog is dismissed, success navigates to Home and a failure is shown as an error report
     * with 45 as its title id.
     */
    public final void saveToFile(String path) {
        final LException[] errorHolder = new LException[]{null};
        BaseDialog dialog = new BaseDialog(getContext());
        dialog.setDismissCallback(new BaseDialog.DismissCallback() {
            @Override
            public void onDismiss(BaseDialog unused) {
                if (errorHolder[0] == null) {
                    navigate("Home");
                    return;
                } else {
                    ErrorReports.showError(getContext(), 45, errorHolder[0], true);
                    return;
                }
            }
        });
        dialog.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    getPhotoView().saveToFile(path);
                } catch (LException e) {
                    errorHolder[0] = e;
                    Logger.error(e);
                }
            }
        });
    }

    public final LinearLayout getBottomPanel() {
        return bottomPanel;
    }

    public final Context getContext() {
        return context;
    }

    public final PhotoTabFloatingPanel getFloatingPanel() {
        return host.getFloatingPanel();
    }

    public abstract String getPanelName();

    public final LinearLayout getTopPanel() {
        return topPanel;
    }

    public final boolean isResumeEnabled() {
        return resumeEnabled;
    }

    public final ToolbarModeSelector getPanelPositionManager() {
        return host.getPanelPositionManager();
    }

    public final LinearLayout getPhotoBottomPanel() {
        return photoBottomPanel;
    }

    public final ColorMode getPhotoView() {
        return host.getPhotoView();
    }

    public abstract int getPanelId();

    /**
     * The hook runs first, while the strips are still attached and visible. Its exceptions are
     * logged so the strips are still hidden and detached afterwards.
     */
    public final void hidePanel() {
        try {
            onPanelHidden();
        } catch (Exception ex) {
            Logger.error(ex);
        }
        topPanel.setVisibility(View.GONE);
        bottomPanel.setVisibility(View.GONE);
        photoBottomPanel.setVisibility(View.GONE);
        ViewUtils.removeFromParent(topPanel);
        ViewUtils.removeFromParent(photoBottomPanel);
        ViewUtils.removeFromParent(bottomPanel);
    }

    public final boolean isActionReady() {
        return host.getActionView().isRightButtonEnabled();
    }

    public final boolean isCurrentPanel() {
        return host.isActiveTab(this);
    }

    public final boolean isPreviewMode() {
        return host.isPhotoFullWidth();
    }

    public final String getActionText(int first, int second, boolean flag) {
        return host.getActionView().formatBitmapSize(first, second, flag);
    }

    public void onActivityResult(int unused, int unused2, Intent unused3) {
    }

    public void onPanelHidden() {
    }

    public void onScaleChanged(float unused) {
    }

    /**
     * When isAvailable is true, this goes home at once. Otherwise a back dialog built from the
     * help topic set by setTitle and from allowsBack asks first; only confirming goes home, and
     * cancelling does nothing.
     */
    public void confirmAndExit() {
        if (isAvailable()) {
            goHome();
            return;
        }
        DialogHelper.showBackDialog(getContext(), helpTopic, allowsBack(), new DialogHelper.Callback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                goHome();
            }
        }, getPanelName());
    }

    /**
     * Empties the strips but leaves their visibility and attachment unchanged.
     */
    public void clearPanels() {
        topPanel.removeAllViews();
        photoBottomPanel.removeAllViews();
        bottomPanel.removeAllViews();
    }

    public void onFocusChanged(boolean unused) {
    }

    /**
     * Both exit paths of confirmAndExit end here, so overriding this changes where exiting leads.
     */
    protected void goHome() {
        navigate("Home");
    }
}
