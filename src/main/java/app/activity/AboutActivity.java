package app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import app.ads.AdContainer;
import androidx.appcompat.widget.AppCompatButton;
import app.resources3.DrawableIds;
import app.filename.AppLinks;
import java.util.List;
import lib.widget.ColumnGridLayout;
import lib.widget.CopyrightView;
import lib.widget.ViewUtils;
import app.resources.ThemeColors;
import app.storage.DeviceInfo;
import app.stringkeys.ResourceUtils;
import app.storage2.TemplateFormatter;

public class AboutActivity extends ToolbarActivity {
    private AdContainer adBanner;
    private LinearLayout rootLayout;
    private SplashView ratePanel;
    /**
     * Kept as fields so updateLayout can change these same params objects and reapply them
     * whenever the orientation or screen width changes.
     */
    private LinearLayout.LayoutParams ratePanelParams;
    private LinearLayout linksPanel;
    private LinearLayout.LayoutParams linksPanelParams;

    @Override
    protected boolean needsLegacyFix() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = this;
        ViewGroup container = createContentContainer();
        // The template's app_name placeholder is filled with the app's name before the title is
        // set.
        TemplateFormatter titleFormatter = new TemplateFormatter(ResourceUtils.getString(context, 763));
        titleFormatter.set("app_name", ResourceUtils.getString(context, 1));
        setActionBarTitle(titleFormatter.format());
        View content = buildContent(context);
        // Full width with zero height and weight 1 lets the content take whatever height is left
        // after the banner, which is added second with a wrap-content height.
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(-1, 0, 1.0f);
        container.addView(content, contentParams);
        adBanner = new AdContainer(context);
        LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(-1, -2);
        container.addView(adBanner, adParams);
        addBillingListener(adBanner);
    }

    @Override
    public View getContentView() {
        return adBanner;
    }

    /**
     * Assigns rootLayout, both panels and both params fields, then calls updateLayout last, which
     * needs all of them to be non-null.
     */
    private View buildContent(final Context context) {
        int cardPadding = ResourceUtils.dpToPx(context, 6);
        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER);
        rootLayout.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
        ratePanel = new SplashView(context);
        ratePanel.setOnEventListener(new SplashView.SplashClickListener() {
            @Override
            public void onActivated() {
                AppLinks.openStorePage(context);
            }
        });
        // These starting values match the stacked branch of updateLayout: the rate panel has
        // weight 2 and the links panel has weight 1.
        ratePanelParams = new LinearLayout.LayoutParams(-1, -2, 2.0f);
        rootLayout.addView(ratePanel, ratePanelParams);
        linksPanel = new LinearLayout(context);
        linksPanel.setOrientation(LinearLayout.VERTICAL);
        linksPanelParams = new LinearLayout.LayoutParams(-1, -2, 1.0f);
        rootLayout.addView(linksPanel, linksPanelParams);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A view with a null or non-string tag is ignored; each button built by
                // createLinkButton carries a string tag.
                Object tag = v.getTag();
                if (tag instanceof String) {
                    String link = (String) tag;
                    // The changelog and translators tags are not web addresses. They are prefixes
                    // matched only here and turned into an explicit intent whose action names the
                    // page to show.
                    if (link.startsWith("changelog://")) {
                        Intent intent = new Intent(context, AboutDetailActivity.class);
                        intent.setAction("changelog");
                        context.startActivity(intent);
                    } else if (link.startsWith("translators://")) {
                        Intent intent = new Intent(context, AboutDetailActivity.class);
                        intent.setAction("translators");
                        context.startActivity(intent);
                    } else {
                        // Any other tag, including the mailto link, is passed to the URL opener.
                        AppLinks.openUrl(context, link);
                    }
                }
            }
        };
        int highlightColor = ResourceUtils.getColor(context, ThemeColors.linkTextColor);
        // The grid buttons below use this condensed typeface, while the two top-row buttons use
        // the default one.
        Typeface condensedFont = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
        LinearLayout primaryRow = new LinearLayout(context);
        primaryRow.setOrientation(LinearLayout.HORIZONTAL);
        primaryRow.setGravity(Gravity.CENTER);
        linksPanel.addView(primaryRow);
        Typeface defaultFont = Typeface.DEFAULT;
        primaryRow.addView(createLinkButton(context, highlightColor, defaultFont, ResourceUtils.getString(context, 764), "changelog://", clickListener));
        primaryRow.addView(createLinkButton(context, highlightColor, defaultFont, ResourceUtils.getString(context, 765), "translators://", clickListener));
        // Eight web and mail links are placed in the grid, each sized to wrap its label.
        ColumnGridLayout linkGrid = new ColumnGridLayout(context);
        ViewGroup.LayoutParams linkParams = new ViewGroup.LayoutParams(-2, -2);
        linkGrid.addView(createLinkButton(context, highlightColor, condensedFont, "Website", "https://www.sample-app.example", clickListener), linkParams);
        linkGrid.addView(createLinkButton(context, highlightColor, condensedFont, "FAQ", "https://www.sample-app.example/app/faq", clickListener), linkParams);
        linkGrid.addView(createLinkButton(context, highlightColor, condensedFont, "Tutorials", "https://www.sample-app.example/app/tutorial", clickListener), linkParams);
        linkGrid.addView(createLinkButton(context, highlightColor, condensedFont, "Security", "https://www.sample-app.example/app/security", clickListener), linkParams);
        linkGrid.addView(createLinkButton(context, highlightColor, condensedFont, "Privacy", "https://www.sample-app.example/app/privacy", clickListener), linkParams);
        linkGrid.addView(createLinkButton(context, highlightColor, condensedFont, "Terms", "https://www.sample-app.example/app/terms", clickListener), linkParams);
        linkGrid.addView(createLinkButton(context, highlightColor, condensedFont, "License", "https://www.sample-app.example/app/license", clickListener), linkParams);
        linkGrid.addView(createLinkButton(context, highlightColor, condensedFont, "Contact", "mailto:contact@sample-app.example", clickListener), linkParams);
        LinearLayout.LayoutParams linkGridParams = new LinearLayout.LayoutParams(-2, -2);
        linkGridParams.gravity = Gravity.CENTER_HORIZONTAL;
        linksPanel.addView(linkGrid, linkGridParams);
        CopyrightView copyrightView = new CopyrightView(context);
        int copyrightPadding = ResourceUtils.dpToPx(context, 8);
        copyrightView.setPadding(copyrightPadding, copyrightPadding, copyrightPadding, 0);
        copyrightView.setCopyright(2011, 2023, "Example Studio Ltd.");
        linksPanel.addView(copyrightView);
        updateLayout();
        return rootLayout;
    }

    /**
     * Builds a single-line, underlined text button. The tag holds the link target and the shared
     * listener routes on it, so the visible label can differ from the target.
     */
    private Button createLinkButton(Context context, int color, Typeface font, String label, String tag, View.OnClickListener clickListener) {
        AppCompatButton btn = ViewUtils.createButton(context);
        btn.setText(label);
        btn.setSingleLine(true);
        btn.setTextColor(color);
        btn.setTypeface(font);
        ViewUtils.setUnderline(btn, true);
        btn.setBackgroundResource(DrawableIds.linkButtonBackground);
        btn.setTag(tag);
        btn.setOnClickListener(clickListener);
        return btn;
    }

    @Override
    protected void onDestroy() {
        // The banner is torn down before the superclass destroy runs.
        adBanner.destroyAd();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The banner is paused before the superclass pause, and in onResume it is resumed after
        // the superclass resume.
        adBanner.pauseAd();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adBanner.resumeAd();
    }

    @Override
    public boolean isKeyHandled(int keyCode) {
        return MenuActions.handleMenuClick(this, keyCode);
    }

    @Override
    public List getSharedViews() {
        return MenuActions.buildMenuItems(this, 107);
    }

    @Override
    public void onScreenMetricChanged() {
        super.onScreenMetricChanged();
        // Reapplies the panel arrangement for the new metrics, reusing the params objects kept
        // from buildContent.
        updateLayout();
    }

    // Stacks the panels vertically, or places them side by side on wide landscape screens
    private void updateLayout() {
        // Portrait, or any width under 600dp, stacks the panels. For example, a landscape screen
        // 411dp wide still gets the vertical layout because 411 < 600.
        if (isPortrait() || DeviceInfo.getScreenWidthDp(this) < 600) {
            rootLayout.setOrientation(LinearLayout.VERTICAL);
            // In stacked mode both panels span the full width with wrap-content heights, and any
            // extra height is split 2:1 in favour of the rate panel.
            ratePanelParams.width = -1;
            ratePanelParams.height = -2;
            ratePanelParams.weight = 2.0f;
            ratePanel.setLayoutParams(ratePanelParams);
            linksPanelParams.width = -1;
            linksPanelParams.height = -2;
            linksPanelParams.weight = 1.0f;
            linksPanel.setLayoutParams(linksPanelParams);
            // Centres the link rows horizontally while keeping them at the top of the stacked
            // panel.
            linksPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            rootLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Zero width with equal weights gives each panel half of the row. For example, 900dp
            // minus 6dp padding on each side leaves 888dp, so each panel gets 444dp, and each
            // fills the full height.
            ratePanelParams.width = 0;
            ratePanelParams.height = -1;
            ratePanelParams.weight = 1.0f;
            ratePanel.setLayoutParams(ratePanelParams);
            linksPanelParams.width = 0;
            linksPanelParams.height = -1;
            linksPanelParams.weight = 1.0f;
            linksPanel.setLayoutParams(linksPanelParams);
            // In the side-by-side arrangement the links are centred both ways inside their half.
            linksPanel.setGravity(Gravity.CENTER);
        }
    }
}
