/*
 * Lays out one filter parameter as a row: a single-line label button followed by a weighted
 * container for the parameter's control. bindParameter stores the parameter, labels the button,
 * runs the subclass's onBind and shows the row. clearParameter runs onReset, hides the row and
 * drops the parameter. Subclasses supply their control through setControlView and may override
 * onResult and onStateChanged, which do nothing here.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import lib.widget.ViewUtils;
import filter.FilterParameter;

public abstract class FilterParameterView extends LinearLayout {
    private final Button button;
    private final ImageButtonRow parameterView;
    private FilterParameter filterParameter;
    private final LinearLayout controlContainer;
    /**
     * Both flags start true and are only stored and returned here.
     */
    private boolean colorPickerEnabled = true;
    private boolean textMapEnabled = true;

    public FilterParameterView(Context context, ImageButtonRow filterParameterView) {
        super(context);
        parameterView = filterParameterView;
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        button = ViewUtils.createButton(context);
        button.setSingleLine(true);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(button, layoutParams);

        controlContainer = new LinearLayout(context);
        controlContainer.setOrientation(LinearLayout.HORIZONTAL);
        // Weight 1 gives the container the width left after the button.
        layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
        addView(controlContainer, layoutParams);
    }

    public void clearParameter() {
        // onReset runs while the old parameter can still be read through getFilterParameter; the
        // field is cleared only afterwards.
        onReset();
        setVisibility(View.GONE);
        filterParameter = null;
    }

    public void onResult(int requestCode, int resultCode, Intent intent) {
    }

    public void onStateChanged(int i) {
    }

    protected void onReset() {
    }

    protected abstract void onBind();

    public Button getButton() {
        return button;
    }

    public final boolean getColorPickerEnabled() {
        return colorPickerEnabled;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public ImageButtonRow getParameterView() {
        return parameterView;
    }

    public final boolean getTextMapEnabled() {
        return textMapEnabled;
    }

    public void bindParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
        button.setText(filterParameter.getLabel());
        // onBind runs after the parameter and label are set, so the subclass can read them; the
        // row becomes visible only after it returns.
        onBind();
        setVisibility(View.VISIBLE);
    }

    public final void setColorPickerEnabled(boolean enabled) {
        colorPickerEnabled = enabled;
    }

    protected void setControlView(View view) {
        // A null view is ignored and the current control stays; otherwise the container's previous
        // content is replaced.
        if (view != null) {
            controlContainer.removeAllViews();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            controlContainer.addView(view, layoutParams);
        }
    }

    public final void setTextMapEnabled(boolean enabled) {
        textMapEnabled = enabled;
    }
}
