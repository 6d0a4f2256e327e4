/*
 * Shows a text filter parameter as a single-line value label, and both the row button and the
 * label open the SettingsPanel editor with this view as its edit callback. Edits come back through
 * onChanged, which refreshes the label and reports the parameter key to the parameter view.
 * insertText appends a string chosen in the date dialog to the editor's field.
 */
package app.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import filter.SettingsPanel;
import lib.widget.ViewUtils;
import app.resources3.DrawableIds;

class TextParameterView extends FilterParameterView implements SettingsPanel.EditCallback {
	public TextParameterView(Context context, ImageButtonRow button) {
		super(context, button);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click is ignored while no parameter is bound.
				SettingsPanel filter = (SettingsPanel) getFilterParameter();
				if (filter == null) return;
				filter.showEditor(context, TextParameterView.this, getTextMapEnabled());
			}
		};
		getButton().setOnClickListener(listener);

		valueView = ViewUtils.createGravityTextView(context, Gravity.CENTER);
		valueView.setSingleLine(true);
		valueView.setEllipsize(TextUtils.TruncateAt.END);
		valueView.setMinimumHeight(ViewUtils.getMinHeight(context));
		valueView.setBackgroundResource(DrawableIds.VALUE_BACKGROUND);
		valueView.setOnClickListener(listener);
		setControlView(valueView);
	}

	@Override
	public void insertText(final Context context, final EditText editText) {
		TextDialogs.showDateDialog(context, new TextDialogs.TextCallback() {
			@Override
			public void onTextChosen(String text, boolean multiLine) {
				// append adds the text at the end of the field, not at the cursor; the multiLine
				// flag is not used.
				editText.append(text);
			}
		});
	}

	@Override
	public void onChanged() {
		SettingsPanel filter = (SettingsPanel) getFilterParameter();
		if (filter == null) return;
		valueView.setText(filter.getText());
		// The label is updated before the parameter view is told which key changed.
		getParameterView().onParameterChanged(filter.getKey());
	}

	@Override
	protected void onBind() {
		// No null check here, so binding assumes a parameter is set.
		SettingsPanel filter = (SettingsPanel) getFilterParameter();
		valueView.setText(filter.getText());
	}

	private final TextView valueView;
}
