/*
 * Full-screen translucent layer placed over the activity's coordinator layout once an interstitial
 * is shown. It swallows touches, shows a message with the app name and an optional subtitle, and
 * offers a close button. The close button and a message posted 1500 ms after construction both
 * finish the activity, and dismiss and the close button call clearListener on the handler.
 */
package app.ads;

import android.graphics.Color;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.core.CoreActivity;
import app.resources3.DrawableIds;
import app.storage2.TemplateFormatter;
import app.storage2.WeakHandler;
import app.stringkeys.ResourceUtils;

import lib.widget.ViewUtils;

import logging.Logger;

class InterstitialOverlay extends FrameLayout implements WeakHandler.MessageListener {
    /**
     * Built with this overlay as its listener, so the delayed message comes back to onMessage2.
     */
    private final WeakHandler handler = new WeakHandler(this);

    public InterstitialOverlay(final CoreActivity activity, String subtitle) {
        super(activity);
        setBackgroundColor(0xc0000000);

        // Swallow all touches while the overlay is shown
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });

        TextView staticText = ViewUtils.createStartAlignedTextView(activity);
        staticText.setTextColor(Color.WHITE);
        // The template's app_name placeholder is filled with the app name, or "name > subtitle"
        // when a subtitle is given.
        TemplateFormatter formatter = new TemplateFormatter(ResourceUtils.getString(activity, 226));

        String appName = ResourceUtils.getString(activity, 1);
        if (subtitle != null) {
            appName += " > " + subtitle;
        }

        formatter.set("app_name", appName);
        staticText.setText(formatter.format());

        ViewUtils.setTextSizePx(staticText, ResourceUtils.getTextSize(activity));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.CENTER;
        addView(staticText, lp);

        AppCompatImageButton view = ViewUtils.createImageButton(activity);
        view.setImageDrawable(ResourceUtils.getDrawable(activity, DrawableIds.ic_close));
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.clearListener();
                activity.finish();
            }
        });

        lp = new FrameLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.TOP | Gravity.END;
        addView(view, lp);

        // Adding itself here is what makes the overlay visible; construction alone displays it
        // with no further call.
        activity.getCoordinatorLayout2().addView(this, new CoordinatorLayout.LayoutParams(-1, -1));
        handler.sendEmptyMessageDelayed(0, 1500);
    }

    @Override
    public void onMessage2(WeakHandler source, Message message) {
        // Ignores messages from any other handler. If the context does not resolve to a
        // CoreActivity, it only logs a warning.
        if (source == handler) {
            CoreActivity activity = CoreActivity.getCoreActivity(getContext());
            if (activity == null) {
                Logger.warn(InterstitialOverlay.class, "context != LCoreActivity");
                return;
            }

            activity.finish();
        }
    }

    public void dismiss() {
        handler.clearListener();
    }
}
