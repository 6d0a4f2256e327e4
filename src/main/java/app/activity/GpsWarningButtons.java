/*
 * Creates the image button that opens the GPS redaction FAQ, choosing the FAQ topic and the icon
 * tint from the flag passed in, and exposes an API-level check.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.widget.ImageButton;

import app.filename.AppLinks;
import lib.widget.ViewUtils;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import app.resources3.ColorIds;

public abstract class GpsWarningButtons {
    public static ImageButton createGpsWarningButton(Context context, boolean isGpsWmsDetected) {
        ImageButton btn = ViewUtils.createImageButton(context);
        if (isGpsWmsDetected) {
            // Only the detected case tints the icon with the primary text color; the other case
            // keeps the drawable's own colors.
            btn.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.GPS_WARNING_ICON, ColorStateList.valueOf(ResourceUtils.getColor(context, ColorIds.TEXT_PRIMARY))));
        } else {
            btn.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.GPS_WARNING_ICON));
        }
        btn.setOnClickListener(e -> AppLinks.openFaq(context, isGpsWmsDetected ? "gps-redaction-detected" : "gps-redaction"));
        return btn;
    }

    /**
     * Evaluated once, when the class is initialized.
     */
    public static final boolean isAndroidQOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
}
