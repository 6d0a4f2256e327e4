/*
 * Shows a dialog with an embedded web map from which the user picks a latitude and longitude.
 * showMapPicker picks the starting point: the given location, or else the newest history entry, or
 * else fixed default coordinates. It then creates a MapBridge that holds the current coordinates
 * and a WebViewHolder, and has createMapLayout build the views and load an inline page. The page
 * sends clicks, info and errors as prefixed strings over a web message channel, and MapBridge
 * parses them, updates its coordinates and refreshes the label through its handler. Confirming
 * passes the bridge's coordinates to the callback and stores them in history, and closing the
 * dialog releases the web view and ports.
 */
package app.filename;

import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.List;
import java.util.Locale;

import clipboard.ClipboardHelper;
import app.database.SettingsDatabase;
import app.exif.GpsInfo;
import logging.Logger;
import app.prefs.EventReporter;
import app.prefs.RemoteConfig;
import app.resources3.DrawableIds;
import app.storage2.WeakHandler;
import app.stringkeys.ResourceUtils;
import lib.exception.LException;
import lib.widget.AlertDialogController;
import lib.widget.ErrorReports;
import lib.widget.ViewUtils;

public abstract class MapPicker {
    /**
     * Links the page's message callback to the dialog's views. It owns the current coordinates and
     * the label, and sends label refreshes and the error report through its own WeakHandler as
     * message codes 0 and 100.
     */
    private static class MapBridge implements WeakHandler.MessageListener {
        private TextView label = null;
        private double latitude;
        private double longitude;
        private final WeakHandler handler = new WeakHandler(this);
        /**
         * Set on the first reported script error so that only one error report is queued per
         * dialog; later errors are still logged.
         */
        private boolean scriptErrorReported = false;

        @Override
        public void onMessage2(WeakHandler handler, Message message) {
            // Ignores messages from any other handler; only this bridge's own handler posts codes
            // 0 and 100 here.
            if (handler == this.handler) {
                switch (message.what) {
                    // Refresh the coordinate label
                    case 0: {
                        // The label can still be null when a refresh runs, for example the refresh
                        // queued by the constructor before setLabel, and then the update is
                        // skipped.
                        if (label != null) {
                            // The label shows each value passed through GpsInfo.roundTo7Places,
                            // joined by a comma and a space. The clipboard copy in createMapLayout
                            // uses the raw doubles instead.
                            String s = GpsInfo.roundTo7Places(latitude) + ", " + GpsInfo.roundTo7Places(longitude);

                            label.setText(s);
                        }
                        break;
                    }
                    // Report the first script error of the map page
                    case 100: {
                        // Without a label there is no Context for the error dialog or the tracked
                        // event, so the report is dropped.
                        if (label == null)
                            break;

                        Context context = label.getContext();

                        // The error dialog appears only when this remote flag is on, but the event
                        // is tracked either way.
                        if (RemoteConfig.getBoolean("maps_show_script_error")) {
                            LException exception = new LException();
                            exception.setCode("map-script-error");

                            ErrorReports.showError(context, (String) message.obj, exception, true);
                        }

                        EventReporter.track(context, "map-script-error");
                        break;
                    }
                }
            }
        }

        /**
         * Queues a label refresh for the starting coordinates.
         */
        public MapBridge(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            handler.sendMessage(handler.obtainMessage(0));
        }

        /**
         * Logs every error, but forwards only the first to the handler as code 100, with the
         * message text as its object.
         */
        public void reportScriptError(String errorMessage) {
            Logger.error(MapPicker.class, errorMessage);

            if (!scriptErrorReported) {
                scriptErrorReported = true;
                handler.sendMessage(handler.obtainMessage(100, errorMessage));
            }
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void logInfo(String errorMessage) {
            Logger.info(MapPicker.class, errorMessage);
        }

        /**
         * Stores the new coordinates at once, so the getters return them, and queues a label
         * refresh.
         */
        public void setLocation(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            handler.sendMessage(handler.obtainMessage(0));
        }

        // Messages posted by the map page: "geo:", "info:" or "error:"
        public void handleScriptMessage(String message) {
            // A null message, or one with none of the three prefixes, is dropped.
            if (message != null) {
                // For "geo:12.5,-3.25" the text after the prefix splits into "12.5" and "-3.25",
                // which become the new latitude and longitude. Text with fewer than two parts is
                // ignored, parts past the second are ignored, and a number that fails to parse is
                // logged without changing the location.
                if (message.startsWith("geo:")) {
                    String s = message.substring(4);
                    String[] parts = s.split(",");
                    if (parts.length >= 2) {
                        try {
                            double latitude = Double.parseDouble(parts[0]);
                            double longitude = Double.parseDouble(parts[1]);
                            setLocation(latitude, longitude);
                        } catch (Exception ex) {
                            Logger.error(ex);
                        }
                    }
                } else if (message.startsWith("info:")) {
                    String s = message.substring(5);
                    logInfo(s);
                } else if (message.startsWith("error:")) {
                    String s = message.substring(6);
                    reportScriptError(s);
                }
            }
        }

        public void setLabel(TextView label) {
            this.label = label;
        }
    }

    /**
     * Holds the web view and message-channel ports created in createMapLayout so that the dialog's
     * close listener can release them. Both stay null when no web view could be created.
     */
    private static class WebViewHolder {
        public WebView webView;
        public WebMessagePort[] ports;

        /**
         * Closes each port and logs any failure so the rest still close, then detaches and
         * destroys the web view. The fields are cleared, so a second call does nothing.
         */
        public void release() {
            if (ports != null) {
                for (WebMessagePort port : ports) {
                    try {
                        port.close();
                    } catch (Exception ex) {
                        Logger.error(ex);
                    }
                }

                ports = null;
            }

            if (webView != null) {
                ViewUtils.removeFromParent(webView);
                ViewUtils.destroyWebView(webView);
                webView = null;
            }
        }
    }

    /**
     * Builds the dialog content: the map, or a text message when ViewUtils.createWebView returns
     * null, above a bottom row with the coordinate label and a button that opens the location in
     * an external map. It also gives the bridge its label and, when a web view exists, wires the
     * message channel and loads the page.
     */
    private static LinearLayout createMapLayout(Context context, final AlertDialogController dialog, final MapBridge bridge, final WebViewHolder holder) {
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        WebView webView = ViewUtils.createWebView(context);

        if (webView != null) {
            mainLayout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        } else {
            TextView textView = ViewUtils.createGravityTextView(context, Gravity.CENTER);
            textView.setText(ResourceUtils.getString(context, 42));

            mainLayout.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }

        LinearLayout bottomLayout = new LinearLayout(context);
        bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
        bottomLayout.setGravity(Gravity.CENTER_VERTICAL);
        mainLayout.addView(bottomLayout);

        dialog.setAnchorView(bottomLayout);

        AppCompatTextView label = ViewUtils.createGravityTextView(context, Gravity.CENTER);
        label.setSingleLine(true);
        label.setMinimumHeight(ViewUtils.getMinHeight(context));

        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the unrounded doubles joined by a comma with no space, e.g. "12.5,-3.25".
                String s = bridge.getLatitude() + "," + bridge.getLongitude();

                ClipboardHelper.copyText(dialog.getBuilder(), "Copied coordinates", s);
            }
        });

        bottomLayout.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        AppCompatImageButton mapButton = ViewUtils.createImageButton(context);
        mapButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.mapIcon));
        mapButton.setMinimumWidth(ResourceUtils.dpToPx(context, 48));

        ViewUtils.setTooltipText(mapButton, ResourceUtils.getString(context, 475));

        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the bridge's current coordinates, which are the last clicked point or the
                // starting point.
                AppLinks.openMap(context, bridge.getLatitude(), bridge.getLongitude());
            }
        });

        bottomLayout.addView(mapButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        bridge.setLabel(label);

        // Without a web view the holder stays empty, so release has nothing to free and the map
        // area shows only the fallback text.
        if (webView == null)
            return mainLayout;

        holder.webView = webView;
        ViewUtils.disableWebViewAccess(webView);

        WebSettings settings = webView.getSettings();

        settings.setUseWideViewPort(true);
        // JavaScript is required, because the whole map page is script and it talks to the app
        // only through the message channel.
        settings.setJavaScriptEnabled(true);

        // ports[0] stays on the app side and receives the page's messages; ports[1] is handed to
        // the page in onPageFinished.
        holder.ports = holder.webView.createWebMessageChannel();

        holder.ports[0].setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override
            public void onMessage(WebMessagePort port, WebMessage message) {
                bridge.handleScriptMessage(message.getData());
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Sends "init" with ports[1]. The page stores it as messagePort and flushes any
                // messages it queued before it arrived. The target origin is the same base URL
                // passed to loadDataWithBaseURL, so only the page loaded there receives the port.
                holder.webView.postWebMessage(new WebMessage("init", new WebMessagePort[] {holder.ports[1]}), Uri.parse("https://www.mapview.example/app/tmp/"));
            }

            // Requests to the page's own base host are answered with an empty response
            @Override
            public synchronized WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // The base URL gives the inline page an https origin. Requests to its host are
                // answered locally with an empty response, while other hosts, such as the map
                // script's, get null here and load normally.
                if ("https".equalsIgnoreCase(uri.getScheme()) && "www.mapview.example".equalsIgnoreCase(uri.getHost())) {
                    return new WebResourceResponse(null, null, null);
                }
                return null;
            }
        });

        String language = ResourceUtils.getLanguageCode(context);
        Locale locale = ResourceUtils.getLocale(context);

        String country = null;

        // An empty country code is turned into null, so buildMapsScriptUrl gets either a real
        // country or nothing.
        if (locale != null) {
            country = locale.getCountry();

            if ((country == null) || (country.length() <= 0))
                country = null;
        }

        // The third argument matches the name of the page function initialize defined in the
        // inline script below, which builds the map.
        String s = AppLinks.buildMapsScriptUrl(language, country, "initialize");

        // Messages sent before the port arrives wait in pendingMessages. The error listener
        // forwards uncaught errors as "error:" text, and in_call_error stops re-entry if sending
        // raises an error itself. initialize centres the map and marker on the bridge's starting
        // coordinates, which are concatenated into the script as numbers. Each map click moves the
        // marker and sends "geo:lat,lng".
        String html = "<!doctype html>" +
                "<html lang=\"en\">" +
                "<head>" +
                "<meta charset=\"utf-8\">" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\">" +
                "<meta name=\"color-scheme\" content=\"light dark\">" +
                "<title>Map</title>" +

                "<script>" +
                "var messagePort = null;" +
                "var pendingMessages = [];" +
                "window.addEventListener( 'message', function(event) {if ( event.data == 'init' ) {messagePort = event.ports[0];if ( pendingMessages.length > 0 ) {for ( var i = 0; i < pendingMessages.length; i++ ) {try {messagePort.postMessage( pendingMessages[i] );} catch ( error ) {}}}}} );" +
                "function sendMessageToAndroid(message) {if ( messagePort != null ) {try {messagePort.postMessage( message );} catch ( error ) {}}else {pendingMessages.push( message );}}" +
                "var in_call_error = false;" +
                "window.addEventListener( 'error', function(event) {if ( !in_call_error ) {in_call_error = true;sendMessageToAndroid( 'error:' + event.message );in_call_error = false;}return false;} );" +

                "function initialize() {" +
                "var latLng = new google.maps.LatLng( " + bridge.getLatitude() + ", " + bridge.getLongitude() + " );" + "var myOptions = {" +
                "zoom: 10," +
                "center: latLng," +
                "panControl: false," +
                "zoomControl: true," +
                "mapTypeControl: true," +
                "scaleControl: false," +
                "streetViewControl: false," +
                "rotateControl: false," +
                "overviewMapControl: false," +
                "fullscreenControl: false," +
                "zoomControlOptions: { style: google.maps.ZoomControlStyle.SMALL }," +
                "mapTypeId: google.maps.MapTypeId.ROADMAP " +
                "};" +
                "var map = new google.maps.Map( document.getElementById( 'map' ), myOptions );" +
                "var marker = new google.maps.Marker( {position: latLng,title: 'Select Position',map: map,draggable: false } );" +
                "google.maps.event.addListener( map, 'click', function(event) {var pos = event.latLng;marker.setPosition( pos );sendMessageToAndroid( 'geo:' + pos.lat() + ',' + pos.lng() ); } );" +
                "sendMessageToAndroid( 'info:google.maps.version=' + google.maps.version );" +
                "}" +
                "</script>" +

                "<script async defer src=\"" + s + "\"></script>" +

                "<style>html,body { height: 100%; margin: 0; padding: 0; } #map { width: 100%; height: 100%; }</style>" +
                "</head>" +
                "<body><div id=\"map\"></div></body>" +
                "</html>";

        // Loaded after the channel and the client are set up, so onPageFinished finds the ports
        // already created.
        webView.loadDataWithBaseURL("https://www.mapview.example/app/tmp/", html, "text/html", "UTF-8", null);

        return mainLayout;
    }

    public interface LocationCallback {
        void onLocationPicked(GpsInfo location);
    }

    /**
     * Opens the picker. The callback runs only when the user confirms and the resulting GpsInfo is
     * valid.
     */
    public static void showMapPicker(final Context context, GpsInfo location, final LocationCallback callback) {
        SettingsDatabase settingsDatabase = SettingsDatabase.getInstance();

        // Reads the history under "View.Map.Location". Entry 0 seeds the start when no valid
        // location is given, and the same list is passed back to addHistory on confirm.
        final List<SettingsDatabase.HistoryEntry> history = settingsDatabase.getHistory("View.Map.Location");
        // Fixed default start, used when there is neither a valid location nor a parseable history
        // entry.
        double lat = 37.422074;
        double lon = -122.084670;

        if ((location != null) && location.isValid()) {
            lat = location.getLatitude();
            lon = location.getLongitude();
        } else if (history.size() > 0) {
            GpsInfo value = GpsInfo.parse(history.get(0).data);
            if (value != null) {
                lat = value.getLatitude();
                lon = value.getLongitude();
            }
        }

        final MapBridge bridge = new MapBridge(lat, lon);
        final WebViewHolder holder = new WebViewHolder();

        AlertDialogController dialog = new AlertDialogController(context);

        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 54));

        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int button) {
                // Dismisses before handling, so the callback runs with the dialog already closed.
                // Button 0 confirms; any other button only closes.
                dialog.dismiss3();

                if (button == 0) {
                    GpsInfo result = new GpsInfo(bridge.getLatitude(), bridge.getLongitude());

                    // Validity is decided by GpsInfo.isValid; an invalid result is neither
                    // reported nor stored.
                    if (result.isValid()) {
                        callback.onLocationPicked(result);

                        // Stores the picked point as its decimal string under the same key that
                        // seeds the start of a later picker.
                        SettingsDatabase.getInstance().addHistory("View.Map.Location", history, result.toDecimalString(), 5);
                    }
                }
            }
        });

        dialog.setCloseListener(new AlertDialogController.OnCloseListener() {
            @Override
            public void onClose(AlertDialogController dialog) {
                // Frees the web view and its ports when the dialog closes.
                holder.release();
            }
        });

        // createMapLayout receives the dialog because it sets the anchor view and uses the
        // dialog's builder for the clipboard copy.
        dialog.setCustomView(createMapLayout(context, dialog, bridge, holder));
        dialog.setPercents(90, 90);
        dialog.show();
    }
}
