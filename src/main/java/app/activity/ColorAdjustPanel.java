/*
 * Builds and shows a dialog in which each ChannelSetting with at least one set value gets a tab
 * and a circle preview, while one shared set of size, softness and alpha sliders edits whichever
 * setting's tab is selected. Working values live per setting in sliderValues and sliderEnabled. A
 * tab change sets selectedTab and calls refreshControls, which loads that row into the sliders and
 * the preview, and each slider listener writes its value back into that same row. Confirming with
 * button 0 copies every row into the settings array and passes selectedLevel to the listener. When
 * a BrushHandle is given, a row of level buttons, plus a popup for all nine levels, maintains
 * selectedLevel.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import app.curve.BrushHandle;
import androidx.gridlayout.widget.GridLayout;
import lib.widget.AlertDialogController;
import lib.widget.DropdownPopup;
import lib.widget.LabeledSlider;
import lib.widget.ScrollContainer;
import lib.widget.StepperView;
import lib.widget.TabStripLayout;
import lib.widget.ViewUtils;
import app.resources3.ColorIds;
import app.resources3.DrawableIds;
import app.shape.Brush;
import app.stringkeys.ResourceUtils;

// Dialog to adjust size, softness and opacity for each setting, with an optional level selector
public class ColorAdjustPanel {

    /**
     * Levels offered by the level buttons; entry i pairs with levelIcons[i], and levelButtons is
     * sized from this array, so both arrays must keep the same length and order.
     */
    private final static int[] levelValues = {
        1, 2, 3, 4, 5, 6, 7, 8, 9
    };

    private final static int[] levelIcons = {
        DrawableIds.level1,
        DrawableIds.level2,
        DrawableIds.level3,
        DrawableIds.level4,
        DrawableIds.level5,
        DrawableIds.level6,
        DrawableIds.level7,
        DrawableIds.level8,
        DrawableIds.level9
    };

    /**
     * Index into settings, not a tab position, of the setting the sliders currently show and edit;
     * it also indexes previews, sliderValues, sliderEnabled and autoFlags.
     */
    private int selectedTab = 0;

    private final CirclePreview[] previews; // Per-setting preview, null = no tab
    /**
     * Per setting, the working [size, softness, alpha]; an unset channel gets a default (base
     * size, 100 or 255), so every slider always has a position to show.
     */
    private final int[][] sliderValues;
    /**
     * Per setting, which of the three channels were set (non-negative) on entry; refreshControls
     * uses this to show or hide each slider for the selected tab.
     */
    private final boolean[][] sliderEnabled;
    private final boolean[] channelUsed; // Sliders are used in at least one tab
    /**
     * Passed to the preview as its blurred flag, so a setting without a size draws its blur from
     * the base size.
     */
    private final boolean[] autoFlags; // Size is not specified
    private final TextView hintText;
    private final LabeledSlider sizeSlider;
    private final StepperView sizeLabel;
    private final LabeledSlider softSlider;
    private final StepperView softLabel;
    private final LabeledSlider alphaSlider;
    private final StepperView alphaLabel;

    /**
     * Filled only when a BrushHandle is given; rebuildLevelRow places a subset of these into
     * levelRow.
     */
    private final ImageButton[] levelButtons = new ImageButton[levelValues.length];
    /**
     * Reported to the listener on confirm; it starts from the handle's level, or 5 when there is
     * no handle.
     */
    private int selectedLevel;
    /**
     * Null when there is no handle, which turns updateSelection and rebuildLevelRow into early
     * returns.
     */
    private final LinearLayout levelRow;
    private ImageButton customButton;
    private int layoutMode = -1; // -1 = not laid out, 0 = odd levels plus custom button

    /**
     * Called with selectedLevel after the confirm button has stored the slider values into the
     * settings.
     */
    public interface OnLevelSelectedListener {
        void onLevelSelected(int level);
    }

    // Size, softness and opacity; a negative value means unset
    public static class ChannelSetting {
        public int size;
        public int softness;
        public int alpha;
        /**
         * String resource id that ResourceUtils.getString turns into the tab title.
         */
        public int titleRes;

        public ChannelSetting(int size, int softness, int alpha, int titleRes) {
            this.size = size;
            this.softness = softness;
            this.alpha = alpha;
            this.titleRes = titleRes;
        }
    }

    /**
     * Builds the whole dialog and shows it before returning. channel is the settings index whose
     * tab starts selected; if that setting gets no tab, page 0 stays selected. The settings
     * objects are changed in place only when button 0 is pressed.
     */
    public ColorAdjustPanel(final Context context, float density, final ChannelSetting[] settings, int channel, final BrushHandle handle, final OnLevelSelectedListener listener) {
        final int size = settings.length;

        final TabStripLayout tabStrip = new TabStripLayout(context);

        // Used both as the default for an unset size and as the size slider's maximum; for
        // example, with a base size of 40 an unset size starts at 40 and the slider runs 1..40.
        int defaultSize = Brush.baseSizeFor(context);

        // One tab and preview per setting that has an adjustable value
        final int[] tabChannels = new int[size];
        final ScrollContainer pager = new ScrollContainer(context);
        previews = new CirclePreview[size];
        sliderValues = new int[size][];
        sliderEnabled = new boolean[size][];
        channelUsed = new boolean[3];
        autoFlags = new boolean[size];
        int selectedPageIndex = 0;

        for(int i = 0; i < size; i++) {
            sliderValues[i] = new int[3];
            sliderEnabled[i] = new boolean[3];
            final boolean[] enabledRow = sliderEnabled[i];

            final ChannelSetting s = settings[i];

            // A negative value means unset: for example, size -1 gives slider value defaultSize,
            // enabled false and autoFlags true.
            boolean enabledSize = s.size >= 0;
            sliderValues[i][0] = enabledSize? s.size : defaultSize;
            enabledRow[0] = enabledSize;

            boolean enabledSoftness = s.softness >= 0;
            sliderValues[i][1] = enabledSoftness? s.softness : 100;
            enabledRow[1] = enabledSoftness;

            boolean enabledAlpha = s.alpha >= 0;
            sliderValues[i][2] = enabledAlpha? s.alpha : 255;
            enabledRow[2] = enabledAlpha;

            autoFlags[i] = !enabledSize;

            // A setting with nothing set gets no tab and no preview; its previews entry stays
            // null, but its defaults are still written back on confirm.
            if(!enabledSize && !enabledSoftness && !enabledAlpha) {
                previews[i] = null;
                continue;
            }

            // The page index is the count of tabs added so far, so skipped settings leave no gaps:
            // if settings 0 and 2 get tabs, they become pages 0 and 1 and tabChannels starts {0,
            // 2}.
            final int pageIndex = tabStrip.getTabCount();
            if(i == channel) {
                selectedPageIndex = pageIndex;
            }
            tabStrip.addTab(ResourceUtils.getString(context, s.titleRes));

            tabChannels[pageIndex] = i;

            CirclePreview preview = new CirclePreview(context);
            preview.setScale(density);
            previews[i] = preview;
            pager.addView(preview);
        }

        // Whether each slider is used by any setting
        for(int i=0; i<3; i++) {
            // channelUsed[c] becomes true as soon as any setting has channel c set;
            // refreshControls removes a channel's row entirely only when no setting uses it.
            boolean isUsed = false;
            for(int j=0; j<size; j++) {
                if(sliderEnabled[j][i]) {
                    isUsed = true;
                    break;
                }
            }
            channelUsed[i] = isUsed;
        }

        AlertDialogController alert = new AlertDialogController(context);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams MW = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);

        final int cellCount = tabStrip.getTabCount();
        tabStrip.setSelectedItem(selectedPageIndex);
        // Switching tabs changes which setting's row the sliders edit, then reloads the sliders,
        // hint and preview for that setting.
        tabStrip.addTabTextListener(new TabStripLayout.OnTabTextListener() {
            @Override
            public void onTabText(int index, String name) {
                selectedTab = tabChannels[index];
                refreshControls();
            }
        });

        // Hide tab strip if only one entry
        if(cellCount <= 1) {
            tabStrip.setVisibility(View.GONE);
        }

        root.addView(tabStrip, MW);

        // Scrollable body with the preview pager and the sliders
        ScrollView scrollView = new ScrollView(context);
        scrollView.setScrollbarFadingEnabled(false);
        root.addView(scrollView, MW);

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        int bodyPadding = ResourceUtils.dpToPx(context, 4);
        body.setPadding(bodyPadding, bodyPadding, bodyPadding, bodyPadding);
        scrollView.addView(body);

        // The pager height is fixed at Brush.getMaxSize() plus 50, converted from dp to px, and
        // does not depend on the current slider values.
        LinearLayout.LayoutParams pagerParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            ResourceUtils.dpToPx(context, Brush.getMaxSize() + 50)
            );
        body.addView(pager, pagerParams);

        tabStrip.setupWithPageLayout(pager);

        // Hint text under the preview; its visibility follows softness: hidden at 100, hidden when
        // the tab has no softness, and gone when no setting uses softness.
        hintText = ViewUtils.createGravityTextView(context, 1);
        ViewUtils.setTextSizePx(hintText, ResourceUtils.getSmallTextSize(context));
        hintText.setText(ResourceUtils.getString(context, 156));
        hintText.setPadding(0, ResourceUtils.dpToPx(context, 4), 0, 0);
        body.addView(hintText, MW);

        GridLayout grid = new GridLayout(context);
        body.addView(grid, MW);

        // Used as the top margin of every grid row, including the level row.
        final int rowPadding = ResourceUtils.dpToPx(context, 6);

        // Size label and slider
        {
            sizeSlider = new LabeledSlider(context);
            // The upper bounds match the unset defaults: base size for size, 100 for softness and
            // 255 for alpha, so a default always lies inside its slider's range.
            sizeSlider.setRange(1, defaultSize);
            sizeLabel = new StepperView(sizeSlider, context);
            sizeLabel.setText(ResourceUtils.getString(context, 152));
            grid.addView(sizeLabel, createGridParams(0, 0, rowPadding));
            grid.addView(sizeSlider, createGridParams(0, 1, rowPadding));
        }

        // Softness label and slider
        {
            softSlider = new LabeledSlider(context);
            softSlider.setRange(0, 100);
            softLabel = new StepperView(softSlider, context);
            softLabel.setText(ResourceUtils.getString(context, 155));
            grid.addView(softLabel, createGridParams(1, 0, rowPadding));
            grid.addView(softSlider, createGridParams(1, 1, rowPadding));
        }

        // Alpha label and slider
        {
            alphaSlider = new LabeledSlider(context);
            alphaSlider.setRange(0, 255);
            alphaLabel = new StepperView(alphaSlider, context);
            alphaLabel.setText(ResourceUtils.getString(context, 103));
            grid.addView(alphaLabel, createGridParams(2, 0, rowPadding));
            grid.addView(alphaSlider, createGridParams(2, 1, rowPadding));
        }

        if(handle != null) {
            // Level buttons for selecting number of levels
            selectedLevel = handle.getLevel();
            final LinearLayout levelsLayout = new LinearLayout(context);
            this.levelRow = levelsLayout;
            levelsLayout.setOrientation(LinearLayout.HORIZONTAL);
            // A column of -1 makes createGridParams span both grid columns, so the level row is as
            // wide as label and slider together.
            grid.addView(levelsLayout, createGridParams(3, -1, rowPadding));

            // Shared by all row buttons; each button's Integer tag is the level it selects.
            final View.OnClickListener levelClicked = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Integer level = (Integer)view.getTag();
                    if(level != null) {
                        selectedLevel = level;
                        updateSelection();
                    }
                }
            };

            final ColorStateList tint = ResourceUtils.getIconTint(context);

            // Build level buttons
            for(int i=0; i < levelValues.length; i++) {
                AppCompatImageButton button = ViewUtils.createImageButton(context);
                button.setImageDrawable(ResourceUtils.getTintedDrawable(context, levelIcons[i], tint));
                // The tag is what the click handlers and updateSelection compare against
                // selectedLevel.
                button.setTag(levelValues[i]);
                button.setOnClickListener(levelClicked);
                levelButtons[i] = button;
            }

            // Custom button shows popup with all levels
            customButton = ViewUtils.createImageButton(context);
            customButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.levelMore, tint));
            customButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showLevelPicker(context);
                }
            });
        } else {
            selectedLevel = 5;
            levelRow = null;
        }

        // Listeners update the preview and store the values of the selected tab
        sizeSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onSliderStart(LabeledSlider slider) {}
            @Override
            public void onSliderStop(LabeledSlider slider) {}
            @Override
            public String formatLabel(int value) { return null; }
            @Override
            public void onProgressChanged3(LabeledSlider slider, int progress, boolean fromUser) {
                previews[selectedTab].applyValues(progress, softSlider.getProgress(), alphaSlider.getProgress());
                sliderValues[selectedTab][0] = progress;
            }
        });

        softSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onSliderStart(LabeledSlider slider) {}
            @Override
            public void onSliderStop(LabeledSlider slider) {}
            @Override
            public String formatLabel(int value) { return null; }
            @Override
            public void onProgressChanged3(LabeledSlider slider, int progress, boolean fromUser) {
                previews[selectedTab].applyValues(sizeSlider.getProgress(), progress, alphaSlider.getProgress());
                // Softness is stored and the hint updated only when the selected setting has
                // softness set.
                if(sliderEnabled[selectedTab][1]) {
                    sliderValues[selectedTab][1] = progress;
                    // Hide softness hint at max value
                    hintText.setVisibility(progress == 100? View.INVISIBLE : View.VISIBLE);
                }
            }
        });

        alphaSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onSliderStart(LabeledSlider slider) {}
            @Override
            public void onSliderStop(LabeledSlider slider) {}
            @Override
            public String formatLabel(int value) { return null; }
            @Override
            public void onProgressChanged3(LabeledSlider slider, int progress, boolean fromUser) {
                previews[selectedTab].applyValues(sizeSlider.getProgress(), softSlider.getProgress(), progress);
                sliderValues[selectedTab][2] = progress;
            }
        });

        // Show the tab matching the pager's initial selection
        selectedTab = tabChannels[tabStrip.getSelectedItem()];
        // This must run after all three sliders, labels and listeners exist, because it sets
        // visibility and progress on each of them.
        refreshControls();

        // Button 0 is the confirm button handled below; button 1 only dismisses.
        alert.setButtonText(1, ResourceUtils.getString(context, 52));
        alert.setButtonText(0, ResourceUtils.getString(context, 54));

        alert.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController controller, int whichButton) {
                if(whichButton == 0) {
                    controller.dismiss();

                    // Store values back into the channel settings
                    for(int i = 0; i < size; i++) {
                        ChannelSetting s = settings[i];
                        s.size = sliderValues[i][0];
                        s.softness = sliderValues[i][1];
                        s.alpha = sliderValues[i][2];
                    }

                    listener.onLevelSelected(selectedLevel);
                } else {
                    // Any other button only dismisses, so the settings and the listener are left
                    // untouched.
                    controller.dismiss();
                }
            }
        });

        alert.setCancelListener(new AlertDialogController.OnCancelListener() {
            @Override
            public void onCancel() {
                rebuildLevelRow(context);
            }
        });

        // Puts the level buttons into the row and highlights the current level before the dialog
        // is shown.
        rebuildLevelRow(context);
        alert.setCustomView(root);
        alert.setCustomViewMode(0);
        alert.setPercents(100, 0);
        alert.show();
    }

    /**
     * Column 0 puts a label in grid column 0. Column 1 puts a slider in grid column 1 with weight
     * 1 and width 0, so it takes the remaining width. Any other value, such as the -1 used for the
     * level row, spans columns 0 and 1.
     */
    private GridLayout.LayoutParams createGridParams(int row, int col, int margin) {
        GridLayout.LayoutParams params;

        if(col == 0) {
            params = new GridLayout.LayoutParams(
                GridLayout.spec(row, GridLayout.CENTER),
                GridLayout.spec(0, GridLayout.FILL));
        } else if(col == 1) {
            params = new GridLayout.LayoutParams(
                GridLayout.spec(row, GridLayout.CENTER),
                GridLayout.spec(1, 1.0f));
            params.width = 0;
        } else {
            params = new GridLayout.LayoutParams(
                GridLayout.spec(row, GridLayout.CENTER),
                GridLayout.spec(0, 2, GridLayout.FILL));
        }

        params.topMargin = margin;

        return params;
    }

    /**
     * Shows all nine levels in a popup above the custom button, so levels missing from the row
     * (the even ones) can still be picked; a pick dismisses the popup and updates the row
     * highlight.
     */
    private void showLevelPicker(Context context) {
        final DropdownPopup popup = new DropdownPopup(context);

        final int cellWidth = ResourceUtils.dpToPx(context, 90);

        final View.OnClickListener levelClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismissWindow();

                Integer level = (Integer)view.getTag();
                if(level != null) {
                    selectedLevel = level;
                    updateSelection();
                }
            }
        };

        final ColorStateList tint = ResourceUtils.getIconTint(context);

        // 3x3 grid of levels
        GridLayout levelGrid = new GridLayout(context);
        // Forced left-to-right so the grid order does not mirror in right-to-left layouts.
        levelGrid.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        for(int i=0; i < levelValues.length; i++) {
            final int level = levelValues[i];
            AppCompatImageButton button = ViewUtils.createImageButton(context);

            button.setImageDrawable(ResourceUtils.getTintedDrawable(context, levelIcons[i], tint));
            button.setTag(level);
            button.setSelected(level == selectedLevel);
            button.setMinimumWidth(cellWidth);
            button.setOnClickListener(levelClicked);

            // Arrange in 3 columns
            int row = i / 3;
            int column = i % 3;
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                GridLayout.spec(row), GridLayout.spec(column));
            levelGrid.addView(button, params);
        }

        popup.setContentView(levelGrid);
        popup.showAboveAt(customButton, 2, 12);
    }

    // Highlight selected level button; select the custom button if the level matches none
    private void updateSelection() {
        final ViewGroup levelRow = this.levelRow;
        if(levelRow == null) {
            return;
        }

        // isCustom becomes true when a row button's tag equals selectedLevel, and the custom
        // button is selected only when it stays false; for example, level 4 matches none of 1, 3,
        // 5, 7, 9, so only the custom button is highlighted.
        final int childCount = levelRow.getChildCount();
        boolean hasCustom = false;
        boolean isCustom = false;

        for(int i=0; i < childCount; i++) {
            View child = levelRow.getChildAt(i);

            if(child == customButton) {
                hasCustom = true;
                continue;
            }

            Object tag = child.getTag();
            if(tag instanceof Integer) {
                if(((Integer)tag) == selectedLevel) {
                    child.setSelected(true);
                    isCustom = true;
                } else {
                    child.setSelected(false);
                }
            }
        }

        if(hasCustom) {
            customButton.setSelected(!isCustom);
        }
    }

    // Lay out level buttons
    private void rebuildLevelRow(Context context) {
        // Returns at once without a level row, or when the row already holds the mode-0 layout.
        if(levelRow == null) {
            return;
        }
        if(layoutMode == 0) {
            return;
        }
        layoutMode = 0;

        final int buttonCount = levelButtons.length;

        // Clear buttons
        for(int i=0; i < buttonCount; i++) {
            ViewUtils.removeFromParent(levelButtons[i]);
        }
        ViewUtils.removeFromParent(customButton);

        // Width 0 with weight 1 gives every button an equal share of the row width.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        if(layoutMode == 0) {
            // Indices 0, 2, 4, 6 and 8 are levels 1, 3, 5, 7 and 9, followed by the custom button.
            levelRow.addView(levelButtons[0], params);
            levelRow.addView(levelButtons[2], params);
            levelRow.addView(levelButtons[4], params);
            levelRow.addView(levelButtons[6], params);
            levelRow.addView(levelButtons[8], params);
            levelRow.addView(customButton, params);
        } else {
            for(int i=0; i < buttonCount; i++) {
                levelRow.addView(levelButtons[i], params);
            }
        }
        // Re-applies the highlight to the newly added buttons.
        updateSelection();
    }

    /**
     * Loads the selected setting into the sliders and the preview. Each channel is GONE when no
     * setting uses it, INVISIBLE when only this tab lacks it (its grid row keeps its space), and
     * VISIBLE otherwise.
     */
    private void refreshControls() {
        // Show only the sliders that matter for the selected tab
        {
            int visibility = !channelUsed[0]? View.GONE : (sliderEnabled[selectedTab][0])? View.VISIBLE : View.INVISIBLE;
            sizeSlider.setVisibility(visibility);
            sizeLabel.setVisibility(visibility);
        }

        {
            int visibility;
            if(!channelUsed[1]) {
                hintText.setVisibility(View.GONE);
                visibility = View.GONE;
            } else if(sliderEnabled[selectedTab][1]) {
                // Uses the same rule as the softness listener: the hint is hidden at the maximum
                // softness of 100.
                hintText.setVisibility(sliderValues[selectedTab][1] == 100? View.INVISIBLE : View.VISIBLE);
                visibility = View.VISIBLE;
            } else {
                hintText.setVisibility(View.INVISIBLE);
                visibility = View.INVISIBLE;
            }
            softSlider.setVisibility(visibility);
            softLabel.setVisibility(visibility);
        }

        {
            int visibility = !channelUsed[2]? View.GONE : (sliderEnabled[selectedTab][2])? View.VISIBLE : View.INVISIBLE;
            alphaSlider.setVisibility(visibility);
            alphaLabel.setVisibility(visibility);
        }

        // Progress is set from the stored row even for hidden channels, so the preview below
        // always gets all three values.
        sizeSlider.setProgress(sliderValues[selectedTab][0]);
        softSlider.setProgress(sliderValues[selectedTab][1]);
        alphaSlider.setProgress(sliderValues[selectedTab][2]);

        // The blurred flag must be set before applyValues, because applyValues reads it to choose
        // the blur width.
        previews[selectedTab].setBlurred(autoFlags[selectedTab]);
        previews[selectedTab].applyValues(sizeSlider.getProgress(), softSlider.getProgress(), alphaSlider.getProgress());
    }

    /**
     * Draws a filled circle centred in the view; its diameter comes from the size value, its
     * opacity from alpha and a mask filter from softness.
     */
    private static class CirclePreview extends View {
        private boolean blurred;
        private final Paint paint;
        private final Path path;
        private float strokeWidth;
        private float scale;

        public CirclePreview(Context context) {
            super(context);

            // The paint fills the circle path; the circle's diameter comes from the strokeWidth
            // field, although the paint's stroke width is kept equal to it.
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            paint.setColor(ResourceUtils.getColor(context, ColorIds.previewFill));
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(0);

            this.paint = paint;

            this.path = new Path();

            this.strokeWidth = Brush.baseSizeFor(context);
            this.scale = 1;

            this.paint.setStrokeWidth(this.strokeWidth);
        }

        public void setBlurred(boolean blurred) {
            this.blurred = blurred;
        }

        public void applyValues(int size, int softness, int alpha) {
            float scale = this.scale;

            // Size is divided by the density because onDraw scales the canvas by the same factor:
            // size 40 at density 2 gives strokeWidth 20, a radius of 10 scaled to 20 px, so the
            // circle is 40 px across.
            this.strokeWidth = size / scale;
            paint.setStrokeWidth(strokeWidth);
            Context context = getContext();
            // When the setting has no size, the blur is computed from the base size rather than
            // the current width.
            float blurWidth = blurred? Brush.baseSizeFor(context) : strokeWidth;
            paint.setMaskFilter(Brush.createBlurFor(context, blurWidth, softness));
            paint.setAlpha(alpha);
            // postInvalidate only schedules a redraw, which onDraw then carries out with the new
            // paint.
            postInvalidate();
        }

        public void setScale(float density) {
            this.scale = density;
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Lets ViewUtils switch this view to a software layer when it is hardware-accelerated;
            // the paint carries a mask filter on each update.
            ViewUtils.setSoftwareLayerIfAccelerated(this);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            float scale = this.scale;
            // Because the canvas is scaled by the density, the centre and radius below are in
            // unscaled units: width / scale / 2.
            canvas.scale(scale, scale, 0, 0);

            Path path = this.path;
            path.reset();
            path.addCircle(getWidth() / scale / 2, getHeight() / scale / 2, strokeWidth / 2, Path.Direction.CW);
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
