/*
 * Single-line name entry field, wrapped in a vertical layout with a minimum width of 240 dp. It
 * listens to its own edit text, so an error that is showing goes away as soon as the user types.
 * Callers read the trimmed text and set errors through it.
 */
package app.filename;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Objects;

import app.stringkeys.ResourceUtils;
import lib.widget.ViewUtils;

public class NameInputLayout extends LinearLayout implements TextWatcher {

    private final TextInputLayout inputLayout;

    public NameInputLayout(Context context) {
        super(context);

        this.setOrientation(VERTICAL);
        this.setMinimumWidth(ResourceUtils.dpToPx(context, 240));

        inputLayout = ViewUtils.createTextInputLayout(context);
        inputLayout.setHint(ResourceUtils.getString(context, 688));
        inputLayout.setErrorEnabled(true);
        addView(inputLayout);

        EditText et = inputLayout.getEditText();
        // The TextInputLayout from the factory must already hold an edit text, so a missing one
        // fails here instead of at a later call.
        Objects.requireNonNull(et);

        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setSingleLine(true);
        ViewUtils.setImeAction(et, EditorInfo.IME_ACTION_DONE);
        et.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The text must be non-empty and an error must be showing, so most keystrokes make no
        // setError call at all.
        if (s.length() > 0 && inputLayout.getError() != null)
            inputLayout.setError(null);
    }
    @Override
    public void afterTextChanged(Editable s) {}

    /**
     * Leading and trailing whitespace is trimmed, so input of only spaces gives an empty string.
     */
    public String getResultName() {
        return inputLayout.getEditText().getText().toString().trim();
    }

    public void setError(String error) {
        inputLayout.setError(error);
    }

}
