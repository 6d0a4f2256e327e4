// Stand-in for the Google Mobile Ads SDK's banner size (AdSize), which no registry serves.
package mobileads;

import android.content.Context;

/**
 * Fixed dp sizes like the SDK's named banners; unlike the SDK's anchored adaptive size, whose
 * height depends on the screen, forWidth always gives 50 dp high.
 */
public final class BannerSize {
    public static final BannerSize STANDARD = new BannerSize(320, 50);
    public static final BannerSize TALL = new BannerSize(320, 100);
    public static final BannerSize MEDIUM = new BannerSize(468, 60);
    public static final BannerSize LARGE = new BannerSize(728, 90);
    public static final BannerSize INVALID = new BannerSize(0, 0);

    private final int width;
    private final int height;

    private BannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** An anchored banner as wide as the given width, 50 dp high. */
    public static BannerSize forWidth(Context context, int widthDp) {
        return widthDp > 0 ? new BannerSize(widthDp, 50) : INVALID;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BannerSize && ((BannerSize) o).width == width && ((BannerSize) o).height == height;
    }

    @Override
    public int hashCode() {
        return width * 31 + height;
    }
}
