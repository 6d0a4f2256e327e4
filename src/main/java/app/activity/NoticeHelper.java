/*
 * Decides at startup which one-time dialog to show. A store update prompt is shown when remote
 * config reports a version code above the built-in threshold that the user has not been prompted
 * about yet. Otherwise a "what's new" notice, built from a bundled text asset, is shown once
 * through the delayed runner. Both marks are kept in the "notice" preferences under long keys, and
 * older int keys are read as a fallback and then removed. The callback is called on each path that
 * returns, and on the notice path it is called from inside the runnable after the dialog is shown.
 */
package app.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import app.ads.AdHelper;
import app.filename.AppLinks;
import app.fs.StreamUtils;
import app.prefs.RemoteConfig;
import app.resources.ThemeColors;
import app.stringkeys.ResourceUtils;
import app.storage2.DelayedRunner;
import app.storage2.TemplateFormatter;
import lib.widget.AlertDialogController;
import lib.widget.ViewUtils;
import logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public abstract class NoticeHelper {
    /**
     * Built-in threshold. The remote version code must exceed it to prompt an update, and the
     * notice is shown once while the stored LastVersion is below it.
     */
    private static final long NOTICE_UPDATED = 2023121600L;

    public interface NoticeCallback {
        void onDone();
    }

    // reads the long value, falling back to the legacy int key
    private static long getLongPref(SharedPreferences prefs, String key, String oldKey) {
        long v;
        if(prefs.contains(key)) {
            v = prefs.getLong(key, 0);
        } else if(prefs.contains(oldKey)) {
            v = prefs.getInt(oldKey, 0);
        } else {
            v = 0;
        }
        return v;
    }

    /**
     * Removing the old key in the same edit means later reads take the new long key.
     */
    private static void putLongPref(SharedPreferences prefs, String key, String oldKey, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(oldKey);
        editor.putLong(key, value);
        editor.apply();
    }

    public static void showNoticeIfUpdated(Context context, DelayedRunner delayedRunner, boolean purchaseNotice, NoticeCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences("notice", Context.MODE_PRIVATE);
        // Expected form is versionCode,versionName,minSdk. Extra fields are ignored, and fewer
        // than three fields skip the update check.
        String s = RemoteConfig.getString("version_google");
        if(s != null && !s.isEmpty()) {
            String[] a = s.split(",");
            if(a != null && a.length >= 3) {
                try {
                    long rss_versionCode = Long.parseLong(a[0]);
                    String rss_versionName = a[1];
                    int rss_minSDK = Integer.parseInt(a[2]);
                    int sdkVer = android.os.Build.VERSION.SDK_INT;
                    // Prompts only when the device meets the advertised minimum SDK and the
                    // advertised code is newer than the threshold.
                    if(sdkVer >= rss_minSDK && rss_versionCode > NOTICE_UPDATED) {
                        Logger.info(NoticeHelper.class, "versionCode="+NOTICE_UPDATED+",sdkVersion="+sdkVer+" -> versionCode="+rss_versionCode+",versionName="+rss_versionName+",minSdkVersion="+rss_minSDK);
                        // The code is stored before the dialog is shown, so each remote version
                        // code prompts at most once even if the dialog is never answered.
                        if(getLongPref(prefs, "CheckVersion", "CheckVersionCode")<rss_versionCode) {
                            putLongPref(prefs, "CheckVersion", "CheckVersionCode", rss_versionCode);
                            showUpdateDialog(context, rss_versionCode, rss_versionName);
                            if(callback!=null) {
                                callback.onDone();
                            }
                            // When the update dialog appears, the notice is skipped for this call.
                            return;
                        }
                    }
                } catch(Exception e) {
                    // A malformed number is logged, and the method falls through to the notice
                    // check.
                    Logger.error(e);
                }
            }
        }
        // 0 means no notice has ever been recorded, for example on a first install.
        long ver = getLongPref(prefs, "LastVersion", "LastVersionCode");
        if(ver>=NOTICE_UPDATED) {
            if(callback!=null) {
                callback.onDone();
            }
            return;
        }
        // Recorded before scheduling, so the notice is not queued again on the next call.
        putLongPref(prefs, "LastVersion", "LastVersionCode", NOTICE_UPDATED);
        final boolean isNotKorean = !"ko".equals(ResourceUtils.getLanguageCode(context));
        delayedRunner.runOnce(context, new Runnable() {
            @Override
            public void run() {
                // The purchase section is added only for non-Korean locales, only when an earlier
                // mark existed (ver > 0, so not a fresh install), and only when it was requested
                // and ads are allowed.
                showNoticeDialog(context, isNotKorean && ver>0 && purchaseNotice && AdHelper.isAdAllowed(context));
                if(callback!=null) {
                    callback.onDone();
                }
            }
        });
    }

    private static void showUpdateDialog(Context context, long versionCode, String versionName) {
        AlertDialogController dialog = new AlertDialogController(context);
        // The template's app_name and version placeholders are filled in. The version code is
        // passed in but not used in the text.
        TemplateFormatter formatter = new TemplateFormatter(ResourceUtils.getString(context, 768));
        formatter.set("app_name", ResourceUtils.getString(context, 1));
        formatter.set("version", versionName);
        dialog.setMessage(formatter.format());
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 769));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int which) {
                dialog.dismiss3();
                // Button 0 opens the store listing. Any other button only dismisses.
                if(which == 0) {
                    AppLinks.openStoreListing(context);
                }
            }
        });
        dialog.show();
    }

    private static void showNoticeDialog(Context context, boolean purchaseNotice) {
        AssetManager am = context.getAssets();
        SpannableStringBuilder sb = new SpannableStringBuilder();
        InputStream in = null;
        BufferedReader r = null;
        try {
            in = am.open("notice.en.txt");
            r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String s;
            // Parses the asset: blank lines and "#" lines are skipped, and ":HEAD" gives the fixed
            // top heading. Any other ":x" line gives a blank line and then the heading "vx", so
            // ":1.2" becomes "\nv1.2\n". Every other line becomes a bullet.
            for(;;) {
                try {
                    s = r.readLine();
                } catch (IOException e) {
                    Logger.error(e);
                    // A read error ends parsing as if the end of the file had been reached, and
                    // keeps the lines read so far.
                    s = null;
                }
                if(s == null) {
                    break;
                }
                s = s.trim();
                if(s.isEmpty() || s.startsWith("#")) {
                    continue;
                }
                if(s.startsWith(":")) {
                    if(s.equals(":HEAD")) {
                        sb.append(ResourceUtils.formatHeading("v9.7.1", 1));
                    } else {
                        sb.append('\n');
                        sb.append(ResourceUtils.formatHeading("v" + s.substring(1), 1));
                    }
                    sb.append('\n');
                } else {
                    sb.append("\u2022 ");
                    sb.append(s);
                    sb.append('\n');
                }
            }
        } catch(Exception e) {
            // If the asset cannot be opened, the error is logged and the dialog still opens with
            // empty notes.
            Logger.error(e);
        } finally {
            if(in != null) {
                StreamUtils.closeQuietly(in);
            }
            if(r != null) {
                StreamUtils.closeQuietly(r);
            }
        }
        AlertDialogController dialog = new AlertDialogController(context, ResourceUtils.getThemeResId(context, "light"));
        Context ctx = dialog.getThemedContext();
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPaddingRelative(ResourceUtils.dpToPx(context, 8), 0, 0, 0);
        TextView textView = ViewUtils.createStartAlignedTextView(ctx);
        textView.setText(sb);
        layout.addView(textView);
        if(purchaseNotice) {
            // The builder is cleared and reused for the purchase section below the notes.
            sb.delete(0, sb.length());
            sb.append(ResourceUtils.getString(context, 767));
            sb.append('\n');
            sb.append("\u2022 ");
            sb.append(ResourceUtils.getString(context, 723));
            sb.append(" > ");
            sb.append(ResourceUtils.getString(context, 775));
            // The extra bullet depends on a remote config flag.
            if(RemoteConfig.getBoolean("google_play_show_in_notice")) {
                sb.append('\n');
                sb.append("\u2022 ");
                sb.append(ResourceUtils.getString(context, 781));
            }
            TextView descView = ViewUtils.createStartAlignedTextView(ctx);
            descView.setText(sb);
            descView.setTextColor(ResourceUtils.getColor(context, ThemeColors.secondaryText));
            layout.addView(descView);
            AppCompatButton text = ViewUtils.createPlainButton(ctx);
            text.setText(ResourceUtils.getString(context, 776));
            text.setSelected(true);
            text.setMinimumWidth(ResourceUtils.dpToPx(ctx, 120));
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss3();
                    // Closes the notice before opening the billing settings.
                    AdHelper.openBillingSettings(context);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.topMargin = ResourceUtils.dpToPx(context, 4);
            layout.addView(text, params);
        }
        dialog.setTitle2(ResourceUtils.getString(context, 766));
        dialog.setButtonText(0, ResourceUtils.getString(context, 49));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int which) {
                dialog.dismiss3();
            }
        });
        // The content is wrapped in a scroll view so that long notes scroll, and the scrollbar
        // stays visible.
        ScrollView scrollView = new ScrollView(context);
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.addView(layout);
        dialog.setCustomView(scrollView);
        dialog.setSize(420, 0);
        dialog.show();
    }
}
