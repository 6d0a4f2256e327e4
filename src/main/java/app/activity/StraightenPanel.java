/*
 * Builds rotation and flip controls around the photo view and keeps them in step with it through
 * events. User input from slider drags, the ±0.1° buttons and the flip toggles is pushed to the
 * view. The view reports back through event types 1, 4 and 18, registered at the end of
 * buildControls. onEvent then updates the angle field and stored size and refreshes the slider
 * through applyAngle. Two layouts share the same actions: full screen shows the options button and
 * the inline step buttons, while normal mode shows a bottom grid with step and flip buttons.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.core.ActivityResult;
import app.curve.EditEvent;
import app.curve.ColorMode;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import lib.widget.DropdownPopup;
import lib.widget.LabeledSlider;
import lib.widget.SplitGridView;
import lib.widget.ViewUtils;

/**
 * Editor panel that straightens the image by a fine rotation angle and flips it.
 */
public class StraightenPanel extends EditorPanel {
    /**
     * Size from the latest event, passed to getActionText for the title extra text. Event 18 takes
     * it from its RectF, truncated to int.
     */
    private int imageWidth = 0, imageHeight = 0;
    private ImageButton optionsButton;
    private LinearLayout sliderRow;
    private Button decreaseButton, increaseButton;
    private LabeledSlider angleSlider;
    private ImageButton flipHorizontalButton, flipVerticalButton;
    private SplitGridView bottomBar;
    /**
     * Last angle in degrees reported by the view, normalized into (-180, 180]. Events 1 and 4
     * reset it to 0.
     */
    private float angle;

    public StraightenPanel(EditorLayout host) {
        super(host);
        Context context = getContext();
        // Controls, including the event listener registrations, are created in the constructor, so
        // getPhotoView must already work at this point.
        buildControls(context);
    }

    // maps any angle into the range (-180, 180]
    private float normalizeAngle(float angle) {
        if (angle < 0F) {
            // Adds whole turns until the angle is non-negative. For -370 this adds (int)(370/360 +
            // 1) = 2 turns, giving 350. For -180 it adds one turn, giving 180.
            angle += (int) (Math.abs(angle / 360F) + 1) * 360;
        }
        angle %= 360F;
        // Only values above 180 wrap, so 180 itself is kept: 540 becomes 180, and 350 becomes -10.
        if (angle > 180F) {
            angle -= 360F;
        }
        return angle;
    }

    private void buildControls(Context context) {
        View.OnClickListener onDecrease = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps from the angle last reported by the view, not from the slider, so repeated
                // taps build on the confirmed value, rounded to whole tenths.
                getPhotoView().setRotationAngle(normalizeAngle((Math.round(angle * 10F) - 1) / 10F));
            }
        };

        View.OnClickListener onIncrease = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same stepping upward: an angle of 2.37 rounds to 24 tenths, plus one gives 25,
                // so the view receives 2.5.
                getPhotoView().setRotationAngle(normalizeAngle((Math.round(angle * 10F) + 1) / 10F));
            }
        };

        // accept action
        setActionInfo(DrawableIds.iconSave,
                ResourceUtils.getString(context, 54), new Runnable() {
                    @Override
                    public void run() {
                        saveToFile(null);
                    }
                });

        int padding = ResourceUtils.getDimensionPixelSize(context, DimenIds.dimenLowerN);
        ColorStateList iconTint = ResourceUtils.getIconTint(context);

        ViewGroup topPanel = new FrameLayout(context);
        {
            // The frame fills the top panel, and the options button sits at its bottom end with a
            // top margin of padding.
            getTopPanel().addView(topPanel, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));

            // options button that opens the flip menu
            {
                optionsButton = ViewUtils.createImageButton(context);
                optionsButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ICON_OPTIONS, iconTint));
                optionsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showFlipMenu();
                    }
                });
                FrameLayout.LayoutParams wrap = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                wrap.gravity = Gravity.END | Gravity.BOTTOM;
                wrap.topMargin = padding;
                topPanel.addView(optionsButton, wrap);
            }
        }

        LinearLayout.LayoutParams match = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        {
            sliderRow = new LinearLayout(context);
            // Layout direction is forced to left-to-right so the minus button stays left of the
            // slider and the plus button stays right, even in right-to-left locales.
            sliderRow.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
            sliderRow.setOrientation(LinearLayout.HORIZONTAL);
            sliderRow.setGravity(Gravity.CENTER_VERTICAL);
            getBottomPanel().addView(sliderRow, match);

            // left button
            decreaseButton = ViewUtils.createPlainButton(context);
            decreaseButton.setText("-0.1°");
            decreaseButton.setOnClickListener(onDecrease);
            sliderRow.addView(decreaseButton);

            // slider
            {
                angleSlider = new LabeledSlider(context);
                // The slider works in tenths of a degree: -150 to 150 covers -15° to 15°, matching
                // the rotation range set on event 1.
                angleSlider.setRange(-150, 150);
                angleSlider.setProgress(0);
                angleSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public void onSliderStart(LabeledSlider slider) {
                        // A drag is bracketed by startPreview and endPreview on the view.
                        getPhotoView().startPreview(null);
                    }

                    @Override
                    public void onSliderStop(LabeledSlider slider) {
                        getPhotoView().endPreview();
                    }

                    @Override
                    public String formatLabel(int value) {
                        // Progress is shown as degrees, so 37 is labelled 3.7°.
                        return (value / 10F) + "°";
                    }

                    @Override
                    public void onProgressChanged3(LabeledSlider slider, int progress, boolean fromUser) {
                        // Only user changes are forwarded, so progress set by applyAngle is not
                        // sent back to the view.
                        if (fromUser) {
                            getPhotoView().setRotationAngle(normalizeAngle(progress / 10F));
                        }
                    }
                });
                // Weight 1 lets the slider take the width left over between the two step buttons.
                sliderRow.addView(angleSlider, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1F));
            }

            // right button
            increaseButton = ViewUtils.createPlainButton(context);
            increaseButton.setText("+0.1°");
            increaseButton.setOnClickListener(onIncrease);
            sliderRow.addView(increaseButton);

        }

        // A second pair of step buttons and the two flip toggles go into the grid shown outside
        // full screen, so each action exists in both layouts.
        ArrayList<View> list = new ArrayList<>();
        {
            androidx.appcompat.widget.AppCompatButton button;
            button = ViewUtils.createPlainButton(context);
            button.setText("-0.1°");
            button.setOnClickListener(onDecrease);
            {
                list.add(button);
            }

            button = ViewUtils.createPlainButton(context);
            button.setText("+0.1°");
            button.setOnClickListener(onIncrease);
            {
                list.add(button);
            }

            flipHorizontalButton = ViewUtils.createImageButton(context);
            flipHorizontalButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.iconFlipHorizontal, iconTint));
            flipHorizontalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the view's horizontal flip and reads the result back from the view
                    // for the button's selected state.
                    getPhotoView().setRotationFlipX(!getPhotoView().getRotationFlipX());
                    view.setSelected(getPhotoView().getRotationFlipX());
                }
            });
            {
                list.add(flipHorizontalButton);
            }

            flipVerticalButton = ViewUtils.createImageButton(context);
            flipVerticalButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.iconFlipVertical, iconTint));
            flipVerticalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same toggle for the vertical flip.
                    getPhotoView().setRotationFlipY(!getPhotoView().getRotationFlipY());
                    view.setSelected(getPhotoView().getRotationFlipY());
                }
            });
            {
                list.add(flipVerticalButton);
            }

            bottomBar = new SplitGridView(context, list, 1, 2);
            getBottomPanel().addView(bottomBar, match);
        }

        // add listener
        {
            // Registers for event types 1, 4 and 18, the three cases handled in onEvent, keyed by
            // this panel's name and id.
            ColorMode photoView = getPhotoView();
            photoView.addEventListener(getPanelName(), getPanelId(), 1, this);
            photoView.addEventListener(getPanelName(), getPanelId(), 4, this);
            photoView.addEventListener(getPanelName(), getPanelId(), 18, this);
        }
    }

    /**
     * Builds a popup holding the same two flip toggles, shown above the options button. Each
     * toggle closes the popup first, then flips the view and also updates the matching grid button
     * so both layouts show the same state.
     */
    private void showFlipMenu() {
        Context context = getContext();
        DropdownPopup popup = new DropdownPopup(context);
        {
            LinearLayout rootLayout = new LinearLayout(context);
            rootLayout.setOrientation(LinearLayout.HORIZONTAL);

            int blockWidth = ResourceUtils.dpToPx(context, 80);
            ColorStateList iconTint = ResourceUtils.getIconTint(context);
            {
                androidx.appcompat.widget.AppCompatImageButton button;

                button = ViewUtils.createImageButton(context);
                button.setMinimumWidth(blockWidth);
                button.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.iconFlipHorizontal, iconTint));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismissWindow();
                        getPhotoView().setRotationFlipX(!getPhotoView().getRotationFlipX());
                        flipHorizontalButton.setSelected(getPhotoView().getRotationFlipX());
                    }
                });
                rootLayout.addView(button);
                {
                    // The popup is rebuilt on every open, so its initial selected state is taken
                    // from the view each time.
                    button.setSelected(getPhotoView().getRotationFlipX());
                }
            }

            {
                androidx.appcompat.widget.AppCompatImageButton button;

                button = ViewUtils.createImageButton(context);
                button.setMinimumWidth(blockWidth);
                button.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.iconFlipVertical, iconTint));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismissWindow();
                        getPhotoView().setRotationFlipY(!getPhotoView().getRotationFlipY());
                        flipVerticalButton.setSelected(getPhotoView().getRotationFlipY());
                    }
                });
                rootLayout.addView(button);
                {
                    button.setSelected(getPhotoView().getRotationFlipY());
                }
            }

            popup.setContentView(rootLayout);
            popup.showAbove(optionsButton);
        }
    }

    /**
     * Moves the slider to the current angle, refreshes the title extra text from the stored size,
     * and enables the right button only when changed is true.
     */
    private void applyAngle(boolean changed) {
        // Degrees to slider tenths, rounded: 2.37 gives 24.
        angleSlider.setProgress(Math.round(angle * 10F));
        setTitleExtraText2(getActionText(imageWidth, imageHeight, true));
        setRightButtonEnabled2(changed);
    }

    @Override
    public void onSaveState(Bundle bundle) {
        super.onSaveState(bundle);
        // Editor state is written only while this panel is current; otherwise the bundle holds
        // only what the superclass saves.
        if (isCurrentPanel()) {
            getPhotoView().saveEditorState(getPanelName(), bundle);
        }
    }

    @Override
    public void onFullScreenChanged(boolean fullScreen) {
        super.onFullScreenChanged(fullScreen);
        // Full screen shows the options button and the inline step buttons and hides the grid;
        // normal mode does the reverse.
        if (fullScreen) {
            optionsButton.setVisibility(View.VISIBLE);
            decreaseButton.setVisibility(View.VISIBLE);
            increaseButton.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.GONE);
        } else {
            optionsButton.setVisibility(View.GONE);
            decreaseButton.setVisibility(View.GONE);
            increaseButton.setVisibility(View.GONE);
            bottomBar.setVisibility(View.VISIBLE);
        }
        int s = ResourceUtils.getDimensionPixelSize(getContext(), DimenIds.dimenLowerO);
        // The slider row gets vertical padding only outside full screen.
        sliderRow.setPadding(0, fullScreen ? 0 : s, 0, fullScreen ? 0 : s);
        bottomBar.arrangeViews(fullScreen);
    }

    @Override
    public void onEvent(EditEvent event) {
        super.onEvent(event);
        switch (event.type) {
            // On event 1 the panel sets its title, limits rotation to ±15° to match the slider's
            // ±150 tenths, and resets the angle, size and enabled state.
            case 1: {
                Context context = getContext();
                setActionViewFlags(false, false);
                setTitle(ResourceUtils.getString(context, 705), getPhotoView().getImageInfo().getName());

                getPhotoView().setRotationRange(-15F, 15F);
                getPhotoView().setRotationMode(2);

                // restore the saved rotation state once the view is laid out
                if (event.argObject instanceof ActivityResult) {
                    ActivityResult result = (ActivityResult) event.argObject;
                    // Posted work runs after the rest of this handler, so the restored state lands
                    // after the reset below, and the flip buttons are then re-synced from it.
                    getPhotoView().post(new Runnable() {
                        @Override
                        public void run() {
                            getPhotoView().restoreEditorState(getPanelName(), result.bundle);
                            flipHorizontalButton.setSelected(getPhotoView().getRotationFlipX());
                            flipVerticalButton.setSelected(getPhotoView().getRotationFlipY());
                        }
                    });
                }

                angle = 0F;
                imageWidth = event.width;
                imageHeight = event.height;

                applyAngle(false);

                flipHorizontalButton.setSelected(getPhotoView().getRotationFlipX());
                flipVerticalButton.setSelected(getPhotoView().getRotationFlipY());
            }
            break;
            // Event 4 does the same reset as event 1 without the title, range or restore steps.
            case 4: {
                angle = 0F;
                imageWidth = event.width;
                imageHeight = event.height;
                applyAngle(false);
                flipHorizontalButton.setSelected(getPhotoView().getRotationFlipX());
                flipVerticalButton.setSelected(getPhotoView().getRotationFlipY());
            }
            break;
            case 18: {
                // The event carries the new angle in argFloat and the rotated area as a RectF in
                // argObject. The cast throws if argObject is any other type.
                angle = normalizeAngle(event.argFloat);
                RectF rect = (RectF) event.argObject;
                imageWidth = (int) rect.width();
                imageHeight = (int) rect.height();
                // The right button is enabled when anything differs from no change: a nonzero
                // angle, either flip, or a nonzero argInt. With angle 0, no flips and argInt 0 it
                // is disabled.
                applyAngle(angle != 0F || getPhotoView().getRotationFlipX() || getPhotoView().getRotationFlipY() || event.argInt != 0);
            }
            break;
        }
    }

    /**
     * This name keys the listener registrations and the editor state saved to and restored from
     * the bundle.
     */
    @Override
    public String getPanelName() {
        return "Straighten";
    }

    @Override
    public int getPanelId() {
        // Passed with the name to each addEventListener call in buildControls.
        return 256;
    }

    @Override
    public boolean isAvailable() {
        return !isActionReady();
    }

}
