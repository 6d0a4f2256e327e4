/*
 * Builds an image editing screen: a canvas view fills the top, and below it a strip holds either a
 * panel stack (brush panel, a button bar, and any views added through addPanelView) or a filter
 * view, one shown at a time. Most getters and setters forward to the brush panel or the canvas and
 * keep the matching bar button's selected state in step. The crop rectangle is stored in
 * SettingsDatabase under settingsPrefix plus ".Rect" by saveState, restored and clipped in
 * setBitmap, and copied into startRect there so that cancelEdit can return to it. The filter
 * options popup brackets its open time, and the opacity slider its drags, with beginTouch and
 * endTouch on the canvas.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.ArrayList;

import app.database.SettingsDatabase;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import app.shape.BaseShape;
import app.shape.BitmapEffect;
import app.shape.Brush;
import app.shape.GraphicBitmapObject;
import app.shape.GraphicShape;
import lib.widget.DropdownPopup;
import lib.widget.LabeledSlider;
import lib.widget.PickerDialog;
import lib.widget.ViewUtils;

public class ImageEditorView extends CoordinatorLayout {
    /**
     * Canvas that draws the bitmap and handles flip, opacity and the magnifier; its events go to
     * brushPanel.
     */
    private final app.curve.ImageEditorView imageView;
    private final BrushPanelView brushPanel;
    /**
     * Shares controlContainer with panelLayout; setFilterViewVisible shows one of the two and
     * hides the other.
     */
    private final GraphicFilterView filterView;
    private final ImageButton opacityButton;
    private final ImageButton filterButton;
    private final ImageButton filterViewButton;
    private final ImageButton flipXButton;
    private final ImageButton flipYButton;
    private final ImageButton optionButton;
    private final LinearLayout buttonBar;
    private final LinearLayout panelLayout;
    /**
     * One LayoutParams instance reused for every child of panelLayout, giving each a 2dp top and
     * bottom margin.
     */
    private final LinearLayout.LayoutParams itemParams;
    /**
     * Holds panelLayout and filterView; setControlViewEnabled(false) removes this whole strip from
     * below the canvas.
     */
    private final FrameLayout controlContainer;
    /**
     * Key prefix for the saved crop; it comes from the constructor's sp2, which is also handed to
     * the brush panel.
     */
    private final String settingsPrefix;
    /**
     * The crop the bitmap came with, which cancelEdit puts back.
     */
    private final Rect startRect = new Rect();

    /**
     * sp1 is used only to pick the magnifier setting through AppSettings.magnifierListContains;
     * sp2 becomes the settings prefix.
     */
    public ImageEditorView(Context context, String sp1, String sp2) {
        super(context);
        settingsPrefix = sp2;

        LinearLayout actView = new LinearLayout(context);
        actView.setOrientation(LinearLayout.VERTICAL);
        addView(actView);

        imageView = new app.curve.ImageEditorView(context);
        imageView.getMagnifier().setRootCoordinatorLayout(this);
        imageView.getMagnifier().setSize(AppSettings.getMagnifierSize(), AppSettings.magnifierListContains(sp1));

        // Weight 1 lets the canvas take all the height left once the wrap-content control strip is
        // measured.
        actView.addView(imageView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

        controlContainer = new FrameLayout(context);
        actView.addView(controlContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout.LayoutParams matchParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Zero width with weight 1 splits the bar evenly, so each of the six buttons gets one
        // sixth of its width.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

        int mp = ResourceUtils.dpToPx(context, 2);
        itemParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        itemParams.topMargin = mp;
        itemParams.bottomMargin = mp;

        panelLayout = new LinearLayout(context);
        panelLayout.setOrientation(LinearLayout.VERTICAL);
        controlContainer.addView(panelLayout, matchParams);

        brushPanel = new BrushPanelView(context, imageView, sp2);
        panelLayout.addView(brushPanel, itemParams);

        buttonBar = new LinearLayout(context);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        buttonBar.setGravity(Gravity.CENTER_VERTICAL);
        panelLayout.addView(buttonBar, itemParams);

        opacityButton = ViewUtils.createImageButton(context);
        opacityButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_opacity));
        ViewUtils.setTooltipText(opacityButton, ResourceUtils.getString(context, 103));
        opacityButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showOpacitySlider();
            }
        });
        buttonBar.addView(opacityButton, buttonParams);

        filterButton = ViewUtils.createImageButton(context);
        filterButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_color_filter));
        ViewUtils.setTooltipText(filterButton, ResourceUtils.getString(context, 141));
        filterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterPicker();
            }
        });
        buttonBar.addView(filterButton, buttonParams);

        filterViewButton = ViewUtils.createImageButton(context);
        filterViewButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_filter_view));
        ViewUtils.setTooltipText(filterViewButton, ResourceUtils.getString(context, 644));
        filterViewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFilterViewVisible(true);
            }
        });
        buttonBar.addView(filterViewButton, buttonParams);

        flipXButton = ViewUtils.createImageButton(context);
        flipXButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_flip_x));
        flipXButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle starts from the canvas's current flip state, and the button stays
                // selected while the image is flipped.
                boolean b = !imageView.getFlipX();
                v.setSelected(b);
                imageView.setFlipX(b);
                imageView.postInvalidate();
            }
        });
        buttonBar.addView(flipXButton, buttonParams);

        flipYButton = ViewUtils.createImageButton(context);
        flipYButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_flip_y));
        flipYButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as for X, on the vertical axis.
                boolean b = !imageView.getFlipY();
                v.setSelected(b);
                imageView.setFlipY(b);
                imageView.postInvalidate();
            }
        });
        buttonBar.addView(flipYButton, buttonParams);

        optionButton = ViewUtils.createImageButton(context);
        optionButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_option));
        // No click listener yet; setOptionButtonClickListener supplies one.
        buttonBar.addView(optionButton, buttonParams);

        // Canvas events are delivered to the brush panel.
        imageView.setEventListener(brushPanel);

        filterView = new GraphicFilterView(context);
        filterView.setDimBehind(false);
        filterView.setCloseButtonEnabled(true);
        // INVISIBLE rather than GONE keeps the filter view counted when the FrameLayout measures,
        // so the strip's height does not jump when the two views are swapped.
        filterView.setVisibility(View.INVISIBLE);
        filterView.setOnEventListener(new GraphicFilterView.FilterListener() {

            @Override
            public void onBitmapChanged(Bitmap bitmap) {
                // Each filtered bitmap replaces the one on the canvas, and a redraw is scheduled.
                imageView.setBitmap(bitmap, false);
                imageView.scheduleRedraw();
            }

            @Override
            public void onReset() {
                // Resetting the filter view closes it and brings the panel stack back.
                setFilterViewVisible(false);
            }

            @Override
            public void onSelectionChanged(boolean selected) {
                // The filter-view button stays selected while the filter view reports a selection.
                filterViewButton.setSelected(selected);
            }
        });
        controlContainer.addView(filterView, matchParams);

        // initExtras is an empty hook here; because it is called from this constructor, an
        // override in a subclass runs before that subclass's own field initialisers.
        initExtras();
    }

    /**
     * Opens a dropdown of options for the current filter object above the button bar; with no
     * filter object it does nothing.
     */
    private void showFilterPicker() {
        final GraphicBitmapObject filter = filterView.getFilterObject();
        if (filter == null) return;

        DropdownPopup popup = new DropdownPopup(getContext());
        OptionPanelBuilder.PanelHost host =
                new OptionPanelBuilder.PanelHost(popup);
        OptionPanelBuilder.fillPanel(getContext(), host, popup.adjustWidth(getWidth()),
                true, filter, 0.0f, 8,
                new OptionPanelBuilder.EditCallback() {
                    @Override
                    public void notifyChanged(BaseShape obj, int keyCode) {
                        // After each change the canvas takes the filter's current bitmap, and the
                        // filter button is selected whenever the color filter differs from its
                        // default.
                        imageView.setBitmap(filter.getBitmap(), false);
                        imageView.scheduleRedraw();
                        filterButton.setSelected(!filter.getColorFilter().isDefault());
                    }

                    @Override
                    public void notifySelected(PickerDialog o) {
                    }

                    @Override
                    public void notifyUpdated(BaseShape obj) {
                    }

                    @Override
                    public void notifyDismissed() {
                    }
                }, false);
        popup.setShowListener(new DropdownPopup.OnShowListener() {
            @Override
            public void onShow(DropdownPopup panel) {
                // beginTouch on show and endTouch on dismiss bracket the time the popup is open.
                imageView.beginTouch();
            }
        });
        popup.setDismissCallback(
                new DropdownPopup.OnDismissCallback() {
                    @Override
                    public void onDismissed(DropdownPopup panel) {
                        imageView.endTouch();
                    }
                });
        popup.showAbove(buttonBar);
    }

    /**
     * Shows an opacity slider from 0 to 255 above the button bar, starting at the canvas's current
     * alpha.
     */
    private void showOpacitySlider() {
        Context context = getContext();
        DropdownPopup popup = new DropdownPopup(context);
        int dp_6 = ResourceUtils.dpToPx(context, 6);

        LinearLayout layout = new LinearLayout(context);
        layout.setPadding(dp_6, dp_6, dp_6, dp_6);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setMinimumWidth(popup.adjustWidth(getWidth()));

        LabeledSlider slider = new LabeledSlider(context);
        slider.setRange(0, 255);
        slider.setProgress(imageView.getBitmapAlpha());
        slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onSliderStart(LabeledSlider widget) {
                imageView.beginTouch();
            }

            @Override
            public void onSliderStop(LabeledSlider widget) {
                imageView.endTouch();
            }

            @Override
            public void onProgressChanged3(LabeledSlider widget, int progress, boolean fromUser) {
                // 255 is fully opaque; any lower value, such as 128, leaves the opacity button
                // selected to mark the change.
                imageView.setBitmapAlpha(progress);
                imageView.scheduleRedraw();
                opacityButton.setSelected(progress != 255);
            }

            @Override
            public String formatLabel(int progress) {
                return null;
            }
        });
        // The step button uses the same string resource as the opacity tooltip.
        slider.addStepButton(ResourceUtils.getString(context, 103));
        layout.addView(slider, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        popup.setContentView(layout);
        popup.showAbove(buttonBar);
    }

    /**
     * Added views join the panel stack after the brush panel and the button bar, with the shared
     * 2dp margins.
     */
    public void addPanelView(View w) {
        panelLayout.addView(w, itemParams);
    }

    /**
     * Frees the filter view's resources, empties the canvas and unhooks the brush panel's shape
     * listeners.
     */
    public void reset() {
        filterView.release();
        imageView.clear();
        brushPanel.detachShapeListeners();
    }

    public void setRect(Rect rect) {
        brushPanel.setRect(rect);
    }

    /**
     * Drops the crop edits made since the bitmap was set.
     */
    public void cancelEdit() {
        brushPanel.setRect(startRect);
    }

    /**
     * Keeps the crop, so the next editor given a bitmap under the same settings starts with it.
     */
    public void saveState() {
        SettingsDatabase.getInstance().putString(settingsPrefix + ".Rect", getRect().flattenToString());
    }

    public Rect getRect() {
        return brushPanel.getRect();
    }

    public void setPathItemList(ArrayList<Brush> list) {
        brushPanel.setPathItemList(list);
    }

    public ArrayList<Brush> getPathItemList() {
        return brushPanel.getPathItemList();
    }

    public void setInverted(boolean b) {
        brushPanel.setInverted(b);
    }

    public boolean getInverted() {
        return brushPanel.getInverted();
    }

    public GraphicShape getShapeObject(boolean focus) {
        return brushPanel.prepareShapeObject(focus);
    }

    public void setShapeObject(GraphicShape extra) {
        brushPanel.setShapeObject(extra);
    }

    public void initExtras() {
    }

    /**
     * Counterpart of the opacity slider for calls from code: sets the alpha, requests a redraw and
     * marks the button selected unless alpha is 255.
     */
    public void setBitmapAlpha(int alpha) {
        imageView.setBitmapAlpha(alpha);
        imageView.postInvalidate();
        opacityButton.setSelected(alpha != 255);
    }

    public int getBitmapAlpha() {
        return imageView.getBitmapAlpha();
    }

    /**
     * GONE drops the strip from layout, so the weighted canvas takes the full height.
     */
    public void setControlViewEnabled(boolean b) {
        controlContainer.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * Also updates flipXButton, so the bar matches a flip set from code.
     */
    public void setFlipX(boolean b) {
        imageView.setFlipX(b);
        imageView.postInvalidate();
        flipXButton.setSelected(b);
    }

    public boolean getFlipX() {
        return imageView.getFlipX();
    }

    public void setFlipY(boolean b) {
        imageView.setFlipY(b);
        imageView.postInvalidate();
        flipYButton.setSelected(b);
    }

    public boolean getFlipY() {
        return imageView.getFlipY();
    }

    /**
     * Hands the bitmap to the brush panel, restores the saved crop when it fits, records
     * startRect, and enables the filter buttons only for a usable bitmap.
     */
    public void setBitmap(Bitmap bitmap) {

        // A null or recycled bitmap disables the filter controls and skips the crop restore.
        boolean enable = bitmap != null && !bitmap.isRecycled();
        brushPanel.setBitmap(bitmap);
        // A crop kept by saveState is taken up again, cut to the new bitmap.
        Rect savedRect = Rect.unflattenFromString(SettingsDatabase.getInstance().getString(settingsPrefix + ".Rect", ""));
        // intersect clips the saved crop to the bitmap bounds in place and returns false when they
        // do not overlap: a saved 0,0,4000,3000 on a 2000×1500 bitmap becomes 0,0,2000,1500, while
        // 2500,0,3000,100 is ignored and the crop left by brushPanel.setBitmap stays.
        if (enable && savedRect != null && savedRect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            brushPanel.setRect(savedRect);
        }
        // The copy is taken after the restore, so cancelEdit returns to the restored crop and not
        // to the one brushPanel.setBitmap chose.
        startRect.set(getRect());
        filterButton.setEnabled(enable);
        filterViewButton.setEnabled(enable);

        // The filter view's selection is restored first, then the filter button shows whether the
        // restored filter differs from its default.
        filterView.restoreSelection();
        GraphicBitmapObject f = filterView.getFilterObject();
        filterButton.setSelected(f != null && !f.getColorFilter().isDefault());
    }

    public void setGraphicBitmapFilter(BitmapEffect extra_filter) {
        filterView.setGraphicBitmapFilter(extra_filter);
    }

    /**
     * The filter button's selected state follows the new filter; null clears it.
     */
    public void setFilterObject(GraphicBitmapObject filter) {
        filterView.setFilterObject(filter);
        filterButton.setSelected(
                filter != null && !filter.getColorFilter().isDefault());
    }

    public void setMode(int mode) {
        brushPanel.setMode(mode);
    }

    public int getMode() {
        return brushPanel.getMode();
    }

    public void setDrawingLockObject(Object object) {
        imageView.setDrawingLockObject(object);
    }

    /**
     * Swaps the panel stack and the filter view; both switch between VISIBLE and INVISIBLE, so the
     * strip keeps its height.
     */
    public void setFilterViewVisible(boolean visible) {
        if (visible) {
            panelLayout.setVisibility(View.INVISIBLE);
            filterView.setVisibility(View.VISIBLE);
        } else {
            panelLayout.setVisibility(View.VISIBLE);
            filterView.setVisibility(View.INVISIBLE);
        }
    }

    public void setOptionButtonClickListener(View.OnClickListener listener) {
        optionButton.setOnClickListener(listener);
    }

    public void setOnDrawEnabled(boolean b) {
        imageView.setOnDrawEnabled(b);
    }
}
