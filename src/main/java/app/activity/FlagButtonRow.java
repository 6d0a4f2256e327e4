/*
 * Keeps a row of two toggle image buttons, each owning one bit of a flag value (1 and 2). A click
 * flips the clicked button and reports the combined bits to the listener. setFlags sets the
 * selection directly from bits without notifying the listener.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import lib.widget.ViewUtils;
import logging.Logger;

public class FlagButtonRow {

    public interface FlagsListener {
        void onFlagsChanged(int value);
    }

    /**
     * Parallel to iconIds: the bit at index i belongs to the button with icon i.
     */
    private final int[] flagValues = new int[] {
            1,
            2
    };
    private final int[] iconIds = new int[] {
            DrawableIds.ic_flag_bit0,
            DrawableIds.ic_flag_bit1
    };
    private final ImageButton[] buttons;

    private FlagsListener listener;

    public FlagButtonRow(Context context) {

        buttons = new ImageButton[flagValues.length];

        // A single listener is shared by all buttons; it toggles the selection first so getFlags
        // sees the new state, and any exception from the callback is only logged.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                if (listener != null) {
                    try {
                        listener.onFlagsChanged(getFlags());
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }
        };

        ColorStateList tint = ResourceUtils.getIconTint(context);
        for (int i = 0; i < flagValues.length; i++) {
            ImageButton button = ViewUtils.createImageButton(context);
            button.setImageDrawable(ResourceUtils.getTintedDrawable(
                    context, iconIds[i], tint));
            button.setOnClickListener(clickListener);
            buttons[i] = button;
        }
    }

    public void addTo(LinearLayout container) {
        // Width 0 with weight 1 gives each button an equal share of the row at full height; the
        // same params object is reused for every button.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -1, 1);
        for (ImageButton button : buttons) {
            container.addView(button, p);
        }
    }

    public int getFlags() {
        // Example: both buttons selected gives 1|2 = 3, and only the second selected gives 2.
        int flags = 0;
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i].isSelected()) {
                flags |= flagValues[i];
            }
        }
        return flags;
    }

    public void setFlags(int flags) {
        for (int i = 0; i < buttons.length; i++) {
            // Bits other than 1 and 2 are ignored. Example: 5 selects only the first button, since
            // 1 & 5 is non-zero and 2 & 5 is zero.
            buttons[i].setSelected((flagValues[i] & flags) != 0);
        }
    }

    public void setListener(FlagsListener listener) {
        this.listener = listener;
    }
}
