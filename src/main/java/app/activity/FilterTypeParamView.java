/*
 * Edits a font parameter of a filter. The row button and a single-line value field, ellipsized at
 * the end, both open the font chooser preselected with the current face, and onBind shows the
 * bound option's face label. A choice is applied only if a parameter is still bound and the face
 * differs. Then the option's face, the label and the owning parameter view are updated, the last
 * by the option's key.
 */
package app.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.core.CoreActivity;
import app.shape.FontFace;
import lib.widget.ViewUtils;
import app.filter.FontOption;
import app.resources3.DrawableIds;

class FilterTypeParamView extends FilterParameterView {
    private final TextView valueView;

    public FilterTypeParamView(final Context context,
                               ImageButtonRow row) {
        super(context, row);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FontOption option = (FontOption) getFilterParameter();
                FontManager.showFontDialog(CoreActivity
                    .requireCoreActivity(context),
                    (option != null) ? option.getFace() : null,
                    null, new FontManager.FontSelectListener() {
                    @Override
                    public void onFontSelected(FontFace face, String name) {
                        FontOption p = (FontOption) getFilterParameter();
                        // No bound parameter, or an equal face, returns early, so no change is
                        // reported to the parameter view.
                        if(p == null || face.equals(p.getFace())) {
                            return;
                        }
                        p.setFace(face);
                        valueView.setText(face.getLabel(context));
                        // update ParameterView value
                        getParameterView().onParameterChanged(p.getKey());
                    }
                });
            }
        };
        getButton().setOnClickListener(listener);
        valueView = ViewUtils.createGravityTextView(context,
            Gravity.CENTER);
        valueView.setSingleLine(true);
        valueView.setEllipsize(TextUtils.TruncateAt.END);
        valueView.setMinimumHeight(ViewUtils.getMinHeight(context));
        valueView.setBackgroundResource(DrawableIds.FIELD_BACKGROUND);
        valueView.setOnClickListener(listener);
        setControlView(valueView);
    }


    @Override
    protected void onBind() {
        FontOption option = (FontOption) getFilterParameter();
        // Expects a bound FontOption with a face; the label is rebuilt from it on each bind.
        valueView.setText(option.getFace().getLabel(getContext()));
    }
}
