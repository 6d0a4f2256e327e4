/*
 * Shows up to three lines of text, ellipsised at the end, with a tappable three-dot icon on the
 * right that appears only when the text was cut off. A layout-change listener on the TextView
 * inspects its Layout after each layout and toggles the icon's container between visible and
 * invisible. Tapping the container passes the TextView's text to ErrorReports.showMessage.
 */
package lib.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Path;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import ui.drawable.PathDrawable;
import logging.Logger;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;

public class TruncatedTextLayout extends FrameLayout {

    private TextView textView;
    private FrameLayout infoContainer;

    public TruncatedTextLayout(Context context) {
        super(context);
        initLayout(context);
    }

    private void initLayout(final Context context) {
        ColorStateList colorStateList = ResourceUtils.getTextColors(context);
        // Icon
        int iconSize = ResourceUtils.dpToPx(context, 16);
        float halfSize = iconSize/2f;
        Path path = new Path();
        // Draws three dots of radius iconSize/8, centred at 1, 4 and 7 eighths of the width. For
        // an icon 16 pixels wide that is radius 2 at x 2, 8 and 14, so the row spans the full
        // 0..16 width.
        float dotSize = iconSize/8f;
        path.addCircle(dotSize,halfSize,dotSize, Path.Direction.CW);
        path.addCircle(dotSize*4,halfSize,dotSize,Path.Direction.CW);
        path.addCircle(dotSize*7,halfSize,dotSize,Path.Direction.CW);
        PathDrawable drawable = new PathDrawable(context,path,iconSize,iconSize,false);
        // Body
        int textMargin = ResourceUtils.dpToPx(context, 18);
        textView = ViewUtils.createTextView(context);
        textView.setMaxLines(3);
        textView.setTextColor(colorStateList);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams textViewLayoutParams = new FrameLayout.LayoutParams(-1,-1);
        // The end margin keeps the text clear of the icon, which sits over the same end edge.
        textViewLayoutParams.setMarginEnd(textMargin);
        addView(textView,textViewLayoutParams);
        // Trigger
        infoContainer = new FrameLayout(context);
        // The container starts hidden and only shows once a layout reveals truncation.
        infoContainer.setVisibility(View.INVISIBLE);
        infoContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ErrorReports.showMessage(context,textView.getText());
            }
        });
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(ViewUtils.getMinWidth(context), ViewUtils.getMinHeight(context));
        layoutParams2.gravity = Gravity.CENTER_VERTICAL|Gravity.END;
        addView(infoContainer,layoutParams2);
        // Info Icon
        androidx.appcompat.widget.AppCompatImageView imageView = ViewUtils.createImageView(context);
        imageView.setImageDrawable(ResourceUtils.tintDrawable(drawable, colorStateList));
        imageView.setBackground(ResourceUtils.getDrawable(context,DrawableIds.buttonBackground));
        FrameLayout.LayoutParams iconLayoutParams = new FrameLayout.LayoutParams(-2, -2);
        iconLayoutParams.gravity = Gravity.CENTER_VERTICAL|Gravity.END;
        infoContainer.addView(imageView,iconLayoutParams);
        // Listeners
        textView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int newVisibility = View.INVISIBLE;
                try {
                    Layout layout = textView.getLayout();
                    if(layout!=null){
                        int lineCount = layout.getLineCount();
                        // With END ellipsizing and a line limit, the cut shows on the last line,
                        // so a non-zero ellipsis count there means text was lost. A null Layout
                        // leaves the icon hidden.
                        if((lineCount > 0 && layout.getEllipsisCount(lineCount - 1) > 0)){
                            newVisibility = View.VISIBLE;
                        }
                    }
                } catch (Exception e) {
                    // An exception while reading the Layout is logged and the icon stays hidden.
                    Logger.error(e);
                }
                if(newVisibility != infoContainer.getVisibility()){
                    infoContainer.setVisibility(newVisibility);
                }
            }
        });
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

}
