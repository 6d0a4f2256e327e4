/*
 * Replaces a banner holder's content with a plain text ad read from remote config. BannerAd uses
 * it when loading throws.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import app.activity.SettingsActivity;
import app.filename.AppLinks;
import app.prefs.RemoteConfig;
import app.resources3.ColorIds;
import app.stringkeys.ResourceUtils;

import lib.widget.ViewUtils;

abstract class LocalAdHelper {
    public static void addLocalAd(final LinearLayout parent) {
        // Format: "<title>|<link>"
        String value = RemoteConfig.getString("ads_local_data");
        String[] split = value.split("\\|");
        // A value without a pipe yields one part and shows nothing; parts after the second are
        // ignored.
        if (split.length < 2) {
            return;
        }

        final String title = split[0];
        final String url = split[1];
        final Context context = parent.getContext();
        // Shown only when isTablet and isLargeDevice are both true; otherwise the holder keeps its
        // current content.
        if (!AdHelper.isTablet(context) || !AdHelper.isLargeDevice(context)) {
            return;
        }

        parent.removeAllViews();

        AppCompatTextView textView = ViewUtils.createGravityTextView(context, Gravity.CENTER);
        textView.setText(title);
        textView.setTextColor(ResourceUtils.getColor(context, ColorIds.colorText));
        textView.setBackgroundColor(ResourceUtils.getColor(context, ColorIds.colorBackground));

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (url.startsWith("https://")) {
                    AppLinks.openUrl(context, url);
                } else if (url.equals("internal://settings/purchase")) {
                    final Intent intent = new Intent(context, SettingsActivity.class);
                    intent.putExtra("SettingsActivity.extra.MENU", "Billing");
                    context.startActivity(intent);
                }
            }
        });

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -1);
        parent.addView(textView, lp);
    }
}
