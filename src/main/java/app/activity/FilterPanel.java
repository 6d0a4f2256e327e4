/*
 * Editor panel that runs a FilterEditor for one of three filter kinds, chosen by the panel name.
 * The constructor sets the title and calls registerListeners, which builds the editor and
 * subscribes the panel to nine photo view event types. onEvent routes each of those events to the
 * editor or to the panel's own buttons, title and zoom. Saved state, full-screen changes, activity
 * results, clearing and hiding are all forwarded to the same editor.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.core.ActivityResult;
import app.curve.EditEvent;
import filter.ImageFilter;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;

public class FilterPanel extends EditorPanel {
    public FilterPanel(EditorLayout view, String panelName) {
        super(view);
        Context context = getContext();
        filterType = panelName;
        // "Filter.Effect2" and "Filter.Frame" get their own titles. Any other name falls back to
        // the generic title.
        if (filterType.equals("Filter.Effect2")) {
            title = ResourceUtils.getString(context, 499);
        } else if (filterType.equals("Filter.Frame")) {
            title = ResourceUtils.getString(context, 500);
        } else {
            title = ResourceUtils.getString(context, 498);
        }
        registerListeners(context);
    }

    private void registerListeners(Context context) {
        // The runnable reads controller only when it runs, after controller is assigned below.
        setActionInfo(DrawableIds.backIcon, ResourceUtils.getString(context, 54), new Runnable() {
            @Override
            public void run() {
                controller.onBack();
            }
        });

        // This local shadows the field and maps the name to an editor kind: Effect2 is 1, Frame is
        // 2, anything else is 0. It follows the same rule as the title.
        int filterType;
        if (this.filterType.equals("Filter.Effect2")) {
            filterType = 1;
        } else if (this.filterType.equals("Filter.Frame")) {
            filterType = 2;
        } else {
            filterType = 0;
        }
        controller = new FilterEditor(this, filterType);

        // Each type registered here must have a case in onEvent to have any effect.
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 1, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 2, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 5, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 7, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 9, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 10, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 12, this);

        getPhotoView().addEventListener(getPanelName(), getPanelId(), 22, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 21, this);
    }

    @Override
    public void onSaveState(Bundle bundle) {
        super.onSaveState(bundle);
        // Only the current panel writes its editor's state, so hidden filter panels add nothing to
        // the bundle.
        if (isCurrentPanel()) {
            controller.saveState(bundle);
        }
    }

    @Override
    public void onFullScreenChanged(boolean fullScreen) {
        super.onFullScreenChanged(fullScreen);
        controller.setExpanded(fullScreen);
    }

    @Override
    public void onEvent(EditEvent event) {
        super.onEvent(event);
        switch (event.type) {
            case 1:
                // A new image arrived. The title shows its name, the editor receives the bitmap
                // and any ActivityResult the event carries, and the right button stays disabled
                // until a case 7 event reports an effect.
                setActionViewFlags(true, true);
                setTitle(title, getPhotoView().getImageInfo().getName());
                controller.setBitmap(getPhotoView().getBitmap(), (event.argObject instanceof ActivityResult) ? (ActivityResult) event.argObject : null);
                setRightButtonEnabled2(false);
                break;
            case 7:
                // For this event, argObject must be an ImageFilter. Its hasEffect decides whether
                // the right button is enabled.
                setRightButtonEnabled2(((ImageFilter) event.argObject).hasEffect());
                break;
            case 5:
                setZoom(event.argInt);
                break;
            case 22:
                // argObject is an int array holding width at index 0 and height at index 1.
                controller.onSizeChanged(((int[]) event.argObject)[0], ((int[]) event.argObject)[1]);
                break;
            case 21:
                controller.onRequestResult(event.argInt);
                break;
            case 2:
                controller.clearFilter();
                break;
            case 12:
                controller.refreshOverlay();
                break;
            case 9:
                controller.pauseParameters();
                break;
            case 10:
                controller.resumeParameters();
                break;
        }
    }

    @Override
    public boolean isAvailable() {
        // The panel counts as available only while isActionReady is false.
        return !isActionReady();
    }

    @Override
    public String getPanelName() {
        return filterType;
    }

    @Override
    public int getPanelId() {
        // Fixed id 4, passed together with the panel name when registering listeners.
        return 4;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        controller.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    public void clearPanels() {
        controller.clearFilter();
    }

    @Override
    public void onPanelHidden() {
        controller.onPause();
    }

    private final String filterType;
    private final String title;
    private FilterEditor controller;
}
