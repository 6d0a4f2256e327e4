/*
 * Connects a ChoiceParam to a filter parameter row: onBind writes the selected option's label onto
 * the value button. Both the row's base button and the value button lead to showChoices. Each
 * dropdown item carries its option index, and a pick goes through applySelection, which writes the
 * index into the parameter and reports its key to the parameter view. applySelection does not set
 * the button text itself; the label changes on the next onBind.
 */
package app.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import filter.ChoiceParam;
import app.stringkeys.ResourceUtils;
import lib.widget.DropdownPopup;
import lib.widget.ViewUtils;

// Shows the selected option of a choice parameter; tapping it opens a dropdown of all options.
class FilterOptionView extends FilterParameterView {
    /**
     * Wrapper passed to setControlView so the value button keeps wrap-content width and full
     * height.
     */
    private final LinearLayout container;
    private final Button valueButton;

    public FilterOptionView(Context context, ImageButtonRow parent) {
        super(context, parent);

        getButton().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showChoices();
                    }
                }
        );

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);

        valueButton = ViewUtils.createPlainButton(context);
        valueButton.setSingleLine(true);
        valueButton.setEllipsize(TextUtils.TruncateAt.END);
        // At least 160dp wide; longer labels stay on one line and are ellipsized at the end.
        valueButton.setMinimumWidth(ResourceUtils.dpToPx(context, 160));

        valueButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showChoices();
                    }
                }
        );

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        container.addView(valueButton, params);
        setControlView(container);
    }

    /**
     * The parameter ignores an index outside its options, and the row is told of the change
     * either way.
     */
    private void applySelection(int index) {
        ChoiceParam param = (ChoiceParam) getFilterParameter();

        if (param != null) {
            param.setSelectedIndex(index);
            getParameterView().onParameterChanged(param.getKey());
        }
    }

    private void showChoices() {
        Context context = getContext();
        final ChoiceParam param = (ChoiceParam) getFilterParameter();

        // No popup opens while no parameter is bound.
        if (param == null) {
            return;
        }

        DropdownPopup popup = new DropdownPopup(context);
        ChoiceParam.ChoiceOption[] options = param.getOptions();
        DropdownPopup.PopupItem[] items = new DropdownPopup.PopupItem[options.length];

        for (int i = 0; i < options.length; i++) {
            // Item ids are array positions, so the clicked index maps straight back to the option
            // order.
            items[i] = new DropdownPopup.PopupItem(i, options[i].label);
        }

        popup.setItems(
                items,
                new DropdownPopup.OnItemClickListener() {
                    @Override
                    public void onItemClick(DropdownPopup popup, int index) {
                        applySelection(index);
                    }
                }
        );

        popup.showAboveAt(valueButton, 2, 9);
    }

    @Override
    protected void onBind() {
        ChoiceParam param = (ChoiceParam) getFilterParameter();
        // Requires a bound parameter, since getSelectedOption is called here without the null
        // check showChoices makes.
        valueButton.setText(param.getSelectedOption().label);
    }
}
