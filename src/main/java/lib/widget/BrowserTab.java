/*
 * Wraps a single Android WebView as a browser tab that can report page events, switch between a
 * desktop and a mobile user agent, show a back/forward history popup and render the page into a
 * bitmap. create() builds the tab and init() makes a themed CaptureWebView, enables JavaScript,
 * zoom and wide viewport, and installs clients that forward page start, finish, history and
 * progress events to an optional PageListener. The clients also keep lastUrl and pageScale current
 * for getLastUrl() and capturePage(). If the WebView cannot be constructed, webView stays null and
 * methods that touch it return false or null or do nothing, except capturePage, which needs a
 * created tab.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.prefs.EventReporter;
import app.resources3.StyleIds;
import app.stringkeys.ResourceUtils;
import androidx.webkit.WebViewFeature;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class BrowserTab {

    /**
     * True only when the WebView feature check succeeds and the caller allowed darkening; init()
     * uses it to choose the theme for the view's context.
     */
    private boolean algorithmicDarkening;

    private BrowserTab() {}

    public boolean isAlgorithmicDarkening() {
        return algorithmicDarkening;
    }

    /**
     * A throwing feature check is logged, reported under the same event name as a failed view
     * construction, and treated as unsupported.
     */
    public static boolean isAlgorithmicDarkeningSupported(Context c) {
        boolean result = false;
        try {
            result = WebViewFeature.isFeatureSupported("ALGORITHMIC_DARKENING");
        } catch (Throwable e) {
            Logger.error(e);
            EventReporter.track(c, "webview-init-exception");
        }
        Logger.debug(BrowserTab.class, "AlgorithmicDarkening: " + (result ? "supported" : "not supported"));
        return result;
    }
    /**
     * Written both by loadUrl (the requested URL) and by onPageStarted (the URL the page actually
     * started), so it holds whichever happened last.
     */
    private String lastUrl;

    /**
     * Desktop mode sends a fixed desktop user agent with overview mode on; mobile mode passes null
     * to return to the WebView's default agent. Does nothing when the view was never created or
     * was destroyed.
     */
    private void applyUserAgent() {
        if(webView != null) {
            if (desktopMode) {
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/107.0.0.0 Safari/537.36");
                Logger.debug(this, "Desktop mode");
            }
            else {
                webView.getSettings().setLoadWithOverviewMode(false);
                webView.getSettings().setUserAgentString(null);
                Logger.debug(this, "Mobile mode");
            }
        }
    }

    private boolean desktopMode;
    /**
     * Starts at the screen density and follows onScaleChanged; capturePage uses it to undo the
     * user's zoom.
     */
    private float pageScale;

    public interface PageListener {
        public void onPageStarted2(String url);
        public void onPageFinished2(String url);
        public void onHistoryUpdated(String url, boolean isReload);
        public void onProgressChanged2(int progress);
    }

    // 如果 webView 创建失败：返回对象的 isCreated() 为 false
    public static BrowserTab create(Context c, boolean allowDarkening, PageListener listener) {
        BrowserTab tab = new BrowserTab();
        tab.init(c, allowDarkening);
        tab.listener = listener;
        return tab;
    }

    private PageListener listener;
    private CaptureWebView webView;

    private static class CaptureWebView extends WebView {

        public CaptureWebView(Context context) {
            super(context);
        }

        public Bitmap capturePage(float scale) throws LException {
            Bitmap result;

            Context c = getContext();

            int scrollWidth = computeHorizontalScrollRange();
            int scrollHeight = computeVerticalScrollRange();
            int contentHeight = ResourceUtils.dpToPx(c, getContentHeight());
            // Converts the horizontal scroll range into the pixel units of contentHeight by the
            // ratio of heights, e.g. scrollWidth 1000, scrollHeight 3000 and contentHeight 6000 px
            // give width 2000.
            int width = (scrollHeight <= 0) ? 0 : scrollWidth * contentHeight / scrollHeight;
            // A zero or unknown size falls back to the view's own size, but never less than 256.
            if(width <= 0) width = Math.max(getWidth(), 256);
            int height = contentHeight;
            if(height <= 0) height = Math.max(getHeight(), 256);

            // 根据图像大小和预设像素上限，计算额外缩放比例
            float additionalZoom;
            long pixelLimit = capturePixelBudget;
            // A budget of zero or less (the default -1) means no limit. Otherwise both sides
            // shrink by the square root of the ratio, e.g. 2000 x 8000 = 16,000,000 pixels against
            // a 4,000,000 budget gives zoom 0.5 and a 1000 x 4000 bitmap.
            if(pixelLimit > 0 && ((long)width * height) > pixelLimit) {
                additionalZoom = (float)Math.sqrt((float)pixelLimit / (width * height));
                width = (int) (width * additionalZoom);
                height = (int) (height * additionalZoom);
            }
            else additionalZoom = 1;

            // 由屏幕密度和页面当前缩放比例计算绘制缩放比例
            float mainZoom = ResourceUtils.getDensity(c) / scale;

            float finalScale = additionalZoom * mainZoom;

            Logger.debug(this, "capturePage: scale=" + additionalZoom + ",webViewScale=" + scale + ",scaleDown=" + mainZoom + ",finalScale=" + finalScale);

            result = BitmapUtils.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            // The canvas is scaled before onDraw so the view draws straight into the smaller
            // bitmap at the combined scale.
            canvas.scale(finalScale, finalScale);
            onDraw(canvas);
            BitmapUtils.releaseCanvas(canvas);

            return result;
        }

        private long capturePixelBudget = -1;
        // 设置本次页面捕获的内存预设：页面截图描绘应占用的内存量上限
        public void setCaptureBudget(long size) {
            // Assumes 8 bytes per pixel, so a 32,000,000-byte budget allows 4,000,000 pixels.
            size /= 8; // 将内存量换算为像素数上限
            capturePixelBudget = size;
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Runs again on every attach to a window, not only the first.
            ViewUtils.setSoftwareLayerIfAccelerated(this);
        }

    }

    // 创建失败：webView 将为 null
    private void init(Context c, boolean allowDarkening) {
        algorithmicDarkening = isAlgorithmicDarkeningSupported(c) && allowDarkening;

        // The theme must be chosen before construction, because the view takes its context only
        // from its constructor.
        Context themedContext = ResourceUtils.createThemedContext(c, algorithmicDarkening ? StyleIds.darkeningTheme : StyleIds.defaultTheme);
        try {
            webView = new CaptureWebView(themedContext);
        } catch(Throwable e) {
            Logger.error(e);
            EventReporter.track(c, "webview-init-exception");
            // Leaves webView null and skips all further setup, which is what isCreated() reports.
            return;
        }
        ViewUtils.disableWebViewAccess(webView);

        // 打开 js 支持
        webView.getSettings().setJavaScriptEnabled(true);
        // 支持缩放
        webView.getSettings().setSupportZoom(true);
        // 设置内置的缩放控件，默认显示控件
        webView.getSettings().setBuiltInZoomControls(true);
        // 缩放至屏幕的大小
        webView.getSettings().setUseWideViewPort(true);

        pageScale = ResourceUtils.getDensity(c);
        // desktopMode is still false here, so this always sets the mobile agent.
        applyUserAgent();

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void doUpdateVisitedHistory(WebView webView, String url, boolean b) {
                super.doUpdateVisitedHistory(webView, url, b);
                // The boolean is WebView's isReload flag and is passed on unchanged.
                if(listener != null) listener.onHistoryUpdated(url, b);
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                if(listener != null) listener.onPageFinished2(s);
            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
                lastUrl = s;
                if(listener != null) listener.onPageStarted2(s);
            }

            @Override
            public void onScaleChanged(WebView webView, float oldScale, float newScale) {
                super.onScaleChanged(webView, oldScale, newScale);
                pageScale = newScale;
            }

            // Both overloads return false, so every navigation is loaded by the WebView itself
            // instead of being handed elsewhere.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                return false;
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int i) {
                super.onProgressChanged(webView, i);
                if(listener != null) listener.onProgressChanged2(i);
            }
        });
    }

    public boolean showHistoryMenu(Context c, View anchor, boolean back, boolean forward) {
        if(webView == null) return false;

        WebBackForwardList list = webView.copyBackForwardList();
        int size = list.getSize();
        int currentIndex = list.getCurrentIndex();
        // An empty history or no current entry shows nothing and returns false.
        if(size <= 0 || currentIndex < 0) return false;

        List<String> titleStrings = new ArrayList<>();
        if (forward) {
            // When forward is true the forward entries are listed, nearest first, and at most
            // five of them.
            for(int i = currentIndex + 1, count = 0; i < size && count < 5; ++i, ++count) {
                titleStrings.add(list.getItemAtIndex(i).getTitle());
            }
        }
        else {
            // Back entries are collected nearest first as well, also at most five.
            for(int i = currentIndex - 1, count = 0; i >= 0 && count < 5; --i, ++count) {
                titleStrings.add(list.getItemAtIndex(i).getTitle());
            }
        }

        size = titleStrings.size();
        if(size <= 0) return false;

        // Each item's id is its distance from the current entry, 1 for the nearest. With back set
        // the array is reversed, so for current index 4 the ids read 4, 3, 2, 1 from top to bottom
        // and the nearest entry sits last, next to the anchor when shown above it.
        DropdownPopup.PopupItem[] items = new DropdownPopup.PopupItem[size];
        for(int i = 0; i < size; ++i) {
            DropdownPopup.PopupItem item = new DropdownPopup.PopupItem(i + 1, titleStrings.get(i));
            if (back) items[size - 1 - i] = item;
            else items[i] = item;
        }

        DropdownPopup frame = new DropdownPopup(c);
        frame.setItems(items, new DropdownPopup.OnItemClickListener() {
            @Override
            public void onItemClick(DropdownPopup item, int index) {
                // The received index is used as the step count, negated unless forward was
                // requested.
                webView.goBackOrForward(forward ? index : -index);
            }
        });

        if(back) frame.showAbove(anchor);
        else frame.showDropDown(anchor);

        return true;
    }

    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }

    public boolean canGoForward() {
        return webView != null && webView.canGoForward();
    }

    /**
     * Requires a created tab; the view draws at the last scale reported by onScaleChanged.
     */
    public Bitmap capturePage() throws LException {
        return webView.capturePage(pageScale);
    }

    public void destroy() {
        if(webView != null) {
            // Detaches the view from its parent before destroying it; clearing the field makes
            // later calls no-ops and isCreated() false.
            ViewUtils.removeFromParent(webView);
            ViewUtils.destroyWebView(webView);
            webView = null;
        }
    }

    public String getLastUrl() {
        return lastUrl;
    }

    public String getTitle() {
        return webView != null ? webView.getTitle() : null;
    }

    public String getCurrentUrl() {
        return webView != null ? webView.getUrl() : null;
    }

    public WebView getWebView() {
        return webView;
    }

    public void goBack() {
        if(webView != null) webView.goBack();
    }

    public void goForward() {
        if(webView != null) webView.goForward();
    }

    public boolean isDesktopMode() {
        return desktopMode;
    }

    public boolean isCreated() {
        return webView != null;
    }

    /**
     * Returns false, and leaves lastUrl unchanged, when the tab has no view.
     */
    public boolean loadUrl(String url) {
        if(webView != null) {
            lastUrl = url;
            webView.loadUrl(url);
            return true;
        }
        return false;
    }

    public void pause() {
        if(webView != null) webView.onPause();
    }

    public void resume() {
        if(webView != null) webView.onResume();
    }

    public void reload() {
        if(webView != null) webView.reload();
    }

    public boolean setDesktopMode(boolean b) {
        // Returns false when the mode is already set; otherwise stores it and reapplies the user
        // agent without reloading the page itself.
        if(b == desktopMode) return false;

        desktopMode = b;
        applyUserAgent();
        return true;
    }

    public void setCaptureBudget(long size) {
        // Ignored when the tab has no view; the byte budget applies to later capturePage calls.
        if(webView != null) webView.setCaptureBudget(size);
    }

}
