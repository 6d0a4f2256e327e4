package lib.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;

/**
 * A row of small extra buttons, such as help links or a check-all toggle, shown under a dialog's
 * content.
 */
public class ButtonBar extends LinearLayout {

    public ButtonBar(Context context) {
        super(context);
        // Buttons line up from the start side and are centred vertically in the row.
        setOrientation(HORIZONTAL);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }

    public Button addTextButton(String text, int iconId, View.OnClickListener listener) {
        Button button = ViewUtils.createButton(getContext());
        button.setText(text);
        // The icon sits on the start side, which follows right-to-left layouts; icon id 0 gives a
        // text-only button.
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(iconId != 0 ? ResourceUtils.getTintedDrawable(getContext(), iconId) : null, null, null, null);
        button.setOnClickListener(listener);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return button;
    }

    /**
     * A check-all toggle button.
     */
    public ImageButton addImageButton(View.OnClickListener listener) {
        ImageButton button = ViewUtils.createImageButton(getContext());
        // Always the select-all drawable, tinted like the text button icons.
        button.setImageDrawable(ResourceUtils.getTintedDrawable(getContext(), DrawableIds.icSelectAll));
        button.setOnClickListener(listener);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return button;
    }

    public CheckBox addCheckBox() {
        CheckBox checkBox = ViewUtils.createCheckBox(getContext());
        // Width 0 with weight 1 lets the check box take the space the buttons leave over.
        addView(checkBox, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        return checkBox;
    }
}
