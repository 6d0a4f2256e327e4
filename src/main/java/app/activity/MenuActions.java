/*
 * Builds the app's overflow menu entries and carries out the action of a chosen entry. Entries are
 * keyed by ids 100 to 107, which both methods must agree on. handleMenuClick returns true when it
 * handled an id and false for any other id, leaving that id to the caller.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;

import java.util.LinkedList;
import java.util.List;

import lib.widget.ErrorReports;
import menu.MenuEntry;
import app.resources3.DrawableIds;
import app.filename.AppLinks;
import app.storage2.TemplateFormatter;
import app.stringkeys.ResourceUtils;

public abstract class MenuActions {
    /**
     * Ids 100, 104, 105, 106 and 107 start an activity, while 101, 102 and 103 hand off to the
     * link and bug report helpers.
     */
    public static boolean handleMenuClick(Context context, int menuId) {
        if (menuId == 100) {
            Intent intent = new Intent(context, SettingsActivity.class);
            context.startActivity(intent);
            return true;
        } else if (menuId == 101) {
            AppLinks.rateApp(context);
            return true;
        } else if (menuId == 102) {
            AppLinks.shareApp(context);
            return true;
        } else if (menuId == 103) {
            ErrorReports.reportBug(context);
            return true;
        } else if (menuId == 104) {
            // Reachable only when buildMenuItems listed entry 104, which it does only if tap mode
            // is enabled.
            Intent intent = new Intent(context, AboutDetailActivity.class);
            intent.setAction("translation-tool");
            context.startActivity(intent);
            return true;
        } else if (menuId == 105) {
            Intent intent = new Intent(context, RestartActivity.class);
            context.startActivity(intent);
            return true;
        } else if (menuId == 106) {
            Intent intent = new Intent(context, BackupActivity.class);
            context.startActivity(intent);
            return true;
        } else if (menuId == 107) {
            Intent intent = new Intent(context, AboutActivity.class);
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    public static List getMenuItems(Context context) {
        // A selected id of 0 matches no entry, so every entry gets true as its last argument.
        return buildMenuItems(context, 0);
    }

    public static List buildMenuItems(Context context, int selectedId) {
        LinkedList items = new LinkedList();
        String appName = ResourceUtils.getString(context, 1);
        // The last argument is false only for the entry whose id equals selectedId. For example, a
        // selectedId of 102 gives false to the share entry and true to all the others.
        items.add(new MenuEntry(100, DrawableIds.iconSettings, ResourceUtils.getString(context, 723), selectedId != 100));
        // The rate entry is left out when app links are disabled, and entry 104 is left out when
        // tap mode is off, so the list holds six to eight entries.
        if (AppLinks.isEnabled()) {
            TemplateFormatter template = new TemplateFormatter(ResourceUtils.getString(context, 355));
            // The rate, share and about titles are templates whose app_name placeholder is filled
            // with the app name string.
            template.set("app_name", appName);
            items.add(new MenuEntry(101, DrawableIds.iconRate, template.format(), selectedId != 101));
        }
        TemplateFormatter shareTemplate = new TemplateFormatter(ResourceUtils.getString(context, 356));
        shareTemplate.set("app_name", appName);
        items.add(new MenuEntry(102, DrawableIds.iconShare, shareTemplate.format(), selectedId != 102));
        items.add(new MenuEntry(103, DrawableIds.iconFeedback, ResourceUtils.getString(context, 784), selectedId != 103));
        if (ResourceUtils.isTapModeEnabled(context)) {
            items.add(new MenuEntry(104, DrawableIds.iconTranslate, ResourceUtils.getString(context, 2), selectedId != 104));
        }
        items.add(new MenuEntry(105, DrawableIds.iconRestart, ResourceUtils.getString(context, 359), selectedId != 105));
        items.add(new MenuEntry(106, DrawableIds.iconBackup, ResourceUtils.getString(context, 714), selectedId != 106));
        TemplateFormatter aboutTemplate = new TemplateFormatter(ResourceUtils.getString(context, 763));
        aboutTemplate.set("app_name", appName);
        items.add(new MenuEntry(107, DrawableIds.iconAbout, aboutTemplate.format(), selectedId != 107));
        return items;
    }
}
