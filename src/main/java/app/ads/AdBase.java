/*
 * Abstract base for ad controllers: it holds the Context and an integer ad type, and leaves attach
 * and refresh to subclasses. pause, resume and release are empty hooks, and destroy runs release
 * before dropping the Context, so getContext returns null afterwards.
 */
package app.ads;

import android.content.Context;
import android.widget.LinearLayout;

public abstract class AdBase {

    private Context context;
    private int adType;

    public interface AdCallback {
    }

    public AdBase(Context context, int adType) {
        this.context = context;
        this.adType = adType;
    }

    public abstract void attach(LinearLayout adContainer, boolean load);

    public AdCallback getBannerAd() {
        return null;
    }

    public final int getAdType() {
        return this.adType;
    }

    protected final Context getContext() {
        return this.context;
    }

    public void destroy() {
        this.release();
        this.context = null;
    }

    public void pause() {
    }

    public void release() {
    }

    public void resume() {
    }

    /**
     * Returns false without refreshing when the type is unchanged; otherwise the new type is
     * stored first so that refresh sees it.
     */
    public final boolean setAdType(int type) {
        if (type != getAdType()) {
            this.adType = type;
            return refresh();
        } else {
            return false;
        }
    }

    public abstract boolean refresh();
}
