/*
 * Puts a selectable text area and a map button side by side. setGpsInfo stores the position that
 * the button's click handler reads, fills the text and shows or hides the button. The click
 * handler opens a map at the stored latitude and longitude.
 */
package lib.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.exif.GpsInfo;
import app.filename.AppLinks;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;

/**
 * An image's GPS position, in degrees-minutes-seconds and decimal form, with a button that shows
 * it on a map.
 */
public class GpsInfoRow extends LinearLayout {
    private final TextView textView;
    private final ImageButton mapButton;
    private GpsInfo gpsInfo;

    public GpsInfoRow(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        textView = ViewUtils.createStartAlignedTextView(context);
        textView.setTextIsSelectable(true);
        // Width 0 with weight 1 lets the text take whatever width the button leaves.
        addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        mapButton = ViewUtils.createImageButton(context);
        mapButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.GPS_ICON));
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Until setGpsInfo is first called, the button is visible while gpsInfo is still
                // null, so this guard keeps a click from reaching openMap without a position.
                if (gpsInfo != null) {
                    AppLinks.openMap(getContext(), gpsInfo.getLatitude(), gpsInfo.getLongitude());
                }
            }
        });
        addView(mapButton);
    }

    /**
     * Null clears the text and hides the map button.
     */
    public void setGpsInfo(GpsInfo info) {
        gpsInfo = info;
        // The degrees-minutes-seconds form goes on the first line and the decimal form on the
        // second.
        textView.setText(info != null ? info.toDmsString() + "\n" + info.toDecimalString() : "");
        mapButton.setVisibility(info != null ? View.VISIBLE : View.GONE);
    }
}
