/*
 * Three image buttons act as a single-choice selector over the mode values 0, 1 and 2. A click
 * selects only the tapped button and reports its value to an optional listener; exceptions from
 * the listener are logged, not thrown. addTo places the buttons in a layout, and setSelectedMode
 * changes the selection without calling the listener.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.TooltipCompat;

import lib.widget.ViewUtils;
import logging.Logger;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;

public class ModeSelector {
    /**
     * The three arrays share indexes: button i shows labelIds[i], gets tooltip descIds[i] and
     * stands for modeValues[i].
     */
    private final int[] modeValues = new int[] { 0, 1, 2 };
    private final int[] labelIds = new int[] {
            DrawableIds.selectorModeFirstIcon,
            DrawableIds.selectorModeSecondIcon,
            DrawableIds.selectorModeThirdIcon
    };
    private final int[] descIds = new int[] { 109, 110, 111 };

    private final ImageButton[] buttons = new ImageButton[modeValues.length];

    private OnModeChangeListener listener;

    public ModeSelector(Context context) {
        final ColorStateList color = ResourceUtils.getIconTint(context);
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (ImageButton button : buttons) {
                    // Buttons are compared by identity with the clicked view, so exactly one
                    // button in this group ends up selected.
                    button.setSelected(button == view);
                }
                if (listener != null) {
                    try {
                        // Listener exceptions are logged so a failing listener cannot break the
                        // click.
                        listener.onModeSelected(getSelectedMode());
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }
        };

        for (int i = 0; i < modeValues.length; i++) {
            buttons[i] = ViewUtils.createImageButton(context);
            buttons[i].setImageDrawable(ResourceUtils.getTintedDrawable(context, labelIds[i], color));
            TooltipCompat.setTooltipText(buttons[i], ResourceUtils.getString(context, descIds[i]));
            buttons[i].setOnClickListener(clickListener);
        }
    }

    public void addTo(LinearLayout layout) {
        // One params object is shared, with width 0 and weight 1 for each button, so the buttons
        // split the layout equally.
        final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        for (ImageButton button : buttons) {
            layout.addView(button, param);
        }
    }

    public int getSelectedMode() {
        for (int i = 0; i < buttons.length; ++i) {
            if (buttons[i].isSelected()) {
                return modeValues[i];
            }
        }

        // Returns 1 when no button is selected, for example before any click or after
        // setSelectedMode with a value outside modeValues.
        return 1;
    }

    public void setSelectedMode(int mode) {
        // Changes only the selection state and does not call the listener.
        for (int i = 0; i < buttons.length; ++i) {
            buttons[i].setSelected(mode == modeValues[i]);
        }
    }

    public void setListener(OnModeChangeListener listener) {
        this.listener = listener;
    }

    public interface OnModeChangeListener {

        void onModeSelected(int mode);
    }
}
