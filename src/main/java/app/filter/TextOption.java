/*
 * Edits a string parameter through a dialog that wraps an edit field and, optionally, an insert
 * button. The dialog's button listener writes the edited text back with setValue. It calls
 * callback.onChanged only when the text really changed, so the caller hears of an edit only once
 * the dialog closes.
 */
package app.filter;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.stringkeys.ResourceUtils;
import filter.SettingsPanel;
import lib.widget.AlertDialogController;
import lib.widget.ViewUtils;

/**
 * A text parameter edited in a dialog; when insertable, the dialog offers to insert a date
 * template through the callback.
 */
public class TextOption extends SettingsPanel {
    private final boolean singleLine;
    private final boolean insertable;

    public TextOption(String key, String label, String text, boolean singleLine, boolean insertable) {
        super(key, label, text);
        this.singleLine = singleLine;
        this.insertable = insertable;
    }

    @Override
    public void showEditor(final Context context, final EditCallback callback, boolean textMapEnabled) {
        // The single-line field uses the no-suggestions variant; the other mode allows several
        // lines.
        final EditText editText = singleLine ? ViewUtils.createNoSuggestionsEditText(context)
                : ViewUtils.createMultiLineEditText(context);
        editText.setText(getValue());
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(editText, new LinearLayout.LayoutParams(-1, -2));
        // The insert button appears only when this option was made insertable and the caller
        // enables it for this call; the callback then edits the field in place.
        if (insertable && textMapEnabled) {
            Button button = ViewUtils.createButton(context);
            button.setText(ResourceUtils.getString(context, 311));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.insertText(context, editText);
                }
            });
            layout.addView(button, new LinearLayout.LayoutParams(-2, -2));
        }
        AlertDialogController dialog = new AlertDialogController(context);
        dialog.setTitle2(getLabel());
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 54));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController controller, int button) {
                // The dialog is dismissed for either button, before the text is read.
                controller.dismiss3();
                String text = editText.getText().toString();
                // Only button 0 commits the text; the other button discards it. Committing an
                // unchanged text triggers neither setValue nor onChanged.
                if (button == 0 && !text.equals(getValue())) {
                    setValue(text);
                    callback.onChanged();
                }
            }
        });
        dialog.setCustomView(layout);
        dialog.show();
    }
}
