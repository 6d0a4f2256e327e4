/*
 * Builds a frame that holds one image button for closing an overlay. The button image comes from a
 * flag value and falls back to the platform dialog button. Padding and size come from the given
 * params, each passed through kg0.B. When a flag-controlled delay is positive, the button fades in
 * from transparent over that many milliseconds, and hiding the button cancels that fade. Clicks on
 * the frame or the button both go to the listener's onClose.
 */
package ads.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.gms.internal.ads.kg0;
import com.google.android.gms.internal.ads.ks;
import com.google.android.gms.internal.ads.rg0;
import com.google.android.gms.internal.ads.ts;

import client.AdClient;
import client.AdFlags;
import app.resources3.DrawableIds;
import runtime.AdRuntime;
import util.PlatformCheck;

/**
 * The close button for an overlay.
 */
public final class OverlayCloseButton extends FrameLayout implements View.OnClickListener {

    private final ImageButton closeButton;

    /**
     * May be null; clicks are then ignored.
     */
    private final DragListener listener;

    public OverlayCloseButton(Context context, CloseButtonParams params, DragListener listener) {
        super(context);
        this.listener = listener;
        // The frame listens as well, so taps that reach the frame rather than the button also call
        // onClose.
        super.setOnClickListener(this);

        // set the image for icon/button
        closeButton = new ImageButton(context);
        applyCloseButtonImage();

        // A transparent background means only the image shows.
        closeButton.setBackgroundColor(0);
        closeButton.setOnClickListener(this);

        AdClient.instance();
        int keyXOffsetPx1 = kg0.B(context, params.paddingLeft);
        AdClient.instance();
        int keyZOffsetPx = kg0.B(context, 0);
        AdClient.instance();
        int keyXOffsetPx2 = kg0.B(context, params.paddingRight);
        AdClient.instance();
        closeButton.setPadding(keyXOffsetPx1, keyZOffsetPx, keyXOffsetPx2, kg0.B(context, params.paddingBottom));
        closeButton.setContentDescription("Interstitial close button");

        AdClient.instance();
        // The width adds both horizontal paddings, while the height adds only the bottom padding,
        // matching the zero top padding. For size 32 and paddings of 4, the inputs to kg0.B are 40
        // and 36.
        int buttonPx = kg0.B(context, params.size + params.paddingLeft + params.paddingRight);
        AdClient.instance();
        int buttonPy = kg0.B(context, params.size + params.paddingBottom);
        super.addView(closeButton, new LayoutParams(buttonPx, buttonPy, Gravity.CENTER));

        ks CLOSE_BUTTON_FADE_DELAY_MS = ts.b1;
        long delay = (Long) AdFlags.instance().get(CLOSE_BUTTON_FADE_DELAY_MS);
        // A zero or negative delay leaves the button fully opaque, with no animation and no fade
        // listener.
        if (delay <= 0) {
            return;
        }

        ks FADE_APPEAR_MARK_SUPPORTED = ts.c1;
        FadeAnimatorListener fadeListener = null;
        // The listener is attached only when this flag is true; otherwise the animation runs with
        // a null listener.
        if ((Boolean) AdFlags.instance().get(FADE_APPEAR_MARK_SUPPORTED)) {
            fadeListener = new FadeAnimatorListener(this);
        }

        // Starting at alpha 0 makes the animation to alpha 1 visible. For example, a delay of 1000
        // fades the button in over one second.
        closeButton.setAlpha(0.0f);
        closeButton.animate().alpha(1.0f).setDuration(delay).setListener(fadeListener);
    }

    /**
     * Gives package classes that hold only the frame access to the inner button.
     */
    static ImageButton getCloseButton(OverlayCloseButton button) {
        return button.closeButton;
    }

    /**
     * Sets the icon/button for the ad close icon according to the configured flag.
     */
    private void applyCloseButtonImage() {
        ks CLOSE_BUTTON_IMAGE = ts.a1;

        String closeButton = (String) AdFlags.instance().get(CLOSE_BUTTON_IMAGE);
        // A failed platform check, an empty value and "default" each select the built-in dialog
        // button.
        if (!PlatformCheck.isSupported() || TextUtils.isEmpty(closeButton) || "default".equals(closeButton)) {
            this.closeButton.setImageResource(android.R.drawable.btn_dialog);
            return;
        }

        // Custom images come from the runtime's resource provider; null resources fall back to the
        // default.
        Resources resources = AdRuntime.resourceProvider().getResources();
        if (resources == null) {
            this.closeButton.setImageResource(android.R.drawable.btn_dialog);
            return;
        }

        Drawable drawable = null;
        try {
            // Only "white" and "black" map to drawables. Any other value leaves drawable null, so
            // the default is used below.
            if ("white".equals(closeButton)) {
                drawable = resources.getDrawable(DrawableIds.white);
            } else if ("black".equals(closeButton)) {
                drawable = resources.getDrawable(DrawableIds.black);
            }
        } catch (Resources.NotFoundException e) {
            rg0.b("Close button resource not found, falling back to default.");
        }

        // fall back to default resources if assets couldn't be loaded
        // this will ensure that the button itself is fully functional
        if (drawable == null) {
            this.closeButton.setImageResource(android.R.drawable.btn_dialog);
        } else {
            this.closeButton.setImageDrawable(drawable);
            // CENTER keeps the custom image at its own size instead of scaling it to the button.
            this.closeButton.setScaleType(ImageView.ScaleType.CENTER);
        }
    }

    public final void setCloseButtonHidden(boolean hidden) {
        if (hidden) {
            closeButton.setVisibility(View.GONE);

            // The fade exists only when the delay flag is positive, so only then is there an
            // animation to stop.
            ks CLOSE_BUTTON_FADE_DELAY_MS = ts.b1;
            long delay = (Long) AdFlags.instance().get(CLOSE_BUTTON_FADE_DELAY_MS);
            if (delay <= 0) {
                return;
            }

            // Cancelling stops the pending alpha animation so it does not keep running on a view
            // that is gone.
            closeButton.animate().cancel();
            closeButton.clearAnimation();
        } else {
            // Showing again only restores visibility; it does not restart the fade.
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onClick(View view) {
        if (listener != null) {
            listener.onClose();
        }
    }
}
