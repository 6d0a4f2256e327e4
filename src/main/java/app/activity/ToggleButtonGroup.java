/*
 * Makes four single-line buttons act as one exclusive choice. A click selects that button,
 * deselects the others and reports the chosen mode value to the listener. modeValues and labelIds
 * pair with the buttons index by index.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import lib.widget.ViewUtils;
import logging.Logger;
import app.stringkeys.ResourceUtils;

public class ToggleButtonGroup {
    private final int[] modeValues;
    private final int[] labelIds;
    private final Button[] buttons;
    private SelectionListener listener;

    public interface SelectionListener {
        void onSelected(int buttonId);
    }

    public ToggleButtonGroup(Context context) {
        modeValues = new int[]{0, 1, 2, 3};
        labelIds = new int[]{112, 113, 114, 115};
        buttons = new Button[modeValues.length];

        // Clicking any button: mark it selected, deselect others, notify listener
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // Selection is updated before the listener runs. Any exception the listener throws
                // is logged and does not escape the click handler.
                Button[] arr = buttons;
                int count = arr.length;
                for (int i = 0; i < count; i++) {
                    Button current = arr[i];
                    current.setSelected(current == clicked);
                }

                if (listener != null) {
                    try {
                        listener.onSelected(getSelectedValue());
                    } catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
            }
        };

        // Create one toggle button per mode entry
        for (int i = 0; i < modeValues.length; i++) {
            Button btn = ViewUtils.createButton(context);
            btn.setSingleLine(true);
            btn.setText(ResourceUtils.getString(context, labelIds[i]));
            btn.setOnClickListener(clickListener);
            buttons[i] = btn;
        }
    }

    // Add all toggle buttons into a LinearLayout with equal weight allocation
    public void addButtonsTo(LinearLayout layout) {
        // Every button shares one params instance, with width 0 and weight 1. Call this method
        // only once, because Android rejects adding a view that already has a parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1.0f);
        Button[] arr = buttons;
        int count = arr.length;
        for (int i = 0; i < count; i++) {
            layout.addView(arr[i], params);
        }
    }

    /** Returns the value of the currently selected mode, or 1 if none. */
    public int getSelectedValue() {
        for (int i = 0; i < buttons.length; i++) {
            // Returns the value of the first selected button; if button 2 is selected, the result
            // is 2.
            if (buttons[i].isSelected()) return modeValues[i];
        }
        return 1;
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /** Programmatically selects the button matching the given value. */
    public void selectValue(int value) {
        // A value not found in modeValues leaves every button deselected, so getSelectedValue then
        // returns 1. This method does not call the listener.
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setSelected(value == modeValues[i]);
        }
    }
}
