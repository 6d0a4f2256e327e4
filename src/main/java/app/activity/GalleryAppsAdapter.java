/*
 * Lists the activities that can pick images as rows of a draggable RecyclerView and turns a tapped
 * row into an explicit pick Intent handed to a PickListener. loadApps asks the PackageManager for
 * ACTION_GET_CONTENT handlers and the system ACTION_PICK_IMAGES handler, then sorts them. The
 * entry matching the stored last-used key is pulled out of the list into selectedApp, and
 * createLastUsedView shows it as a separate row. onItemClick launches an entry and records it as
 * last used. loadApps must run before the list or the last-used row has content, and a listener
 * must be set before a launch reaches anyone.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.compat2.PackageCompat;
import app.database.SettingsDatabase;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import lib.widget.DraggableAdapter;
import lib.widget.ViewUtils;
import logging.Logger;

public class GalleryAppsAdapter extends DraggableAdapter {
    /**
     * Raw list of AppEntry shown by the adapter, already sorted and never containing selectedApp
     * as loaded; loadApps replaces its contents wholesale.
     */
    private final ArrayList apps = new ArrayList();
    private final String mimeType;
    private final boolean allowMultiple;
    /**
     * Last-used entry: set by loadApps from the stored key, or by onItemClick after a launch; null
     * when the stored key matched nothing.
     */
    private AppEntry selectedApp;
    private PickListener listener;

    public interface PickListener {
        void onPickIntent(Intent intent, boolean fromImagePicker);
    }

    /**
     * One pickable activity; pickImages decides which Intent launch builds, ACTION_PICK_IMAGES
     * when true and ACTION_GET_CONTENT otherwise.
     */
    private static class AppEntry {
        public final String label;
        public final Drawable icon;
        public final String packageName;
        public final String activityName;
        public final boolean pickImages;

        public AppEntry(String label, Drawable icon, String packageName, String activityName, boolean pickImages) {
            this.label = label;
            this.icon = icon;
            this.packageName = packageName;
            this.activityName = activityName;
            this.pickImages = pickImages;
        }

        /**
         * Package and activity joined by ':', e.g. package p with activity p.Pick gives
         * "p:p.Pick"; loadApps compares this with the first stored field.
         */
        public String getKey() {
            return packageName + ":" + activityName;
        }
    }

    public static class AppHolder extends DraggableAdapter.DraggableHolder {
        public final TextView labelView;

        public AppHolder(View root, TextView labelView) {
            super(root);
            this.labelView = labelView;
        }
    }

    private static class AppComparator implements Comparator {

        @Override
        public int compare(Object a, Object b) {
            return compareApps((AppEntry) a, (AppEntry) b);
        }

        public int compareApps(app.activity.GalleryAppsAdapter.AppEntry a, app.activity.GalleryAppsAdapter.AppEntry b) {
            boolean aAtSymbol = a.packageName.startsWith("@");
            boolean bAtSymbol = b.packageName.startsWith("@");

            if (aAtSymbol && !bAtSymbol) {
                return 1; // a comes after b
            } else if (!aAtSymbol && bAtSymbol) {
                return -1; // a comes before b
            } else {
                return a.label.compareTo(b.label); // sort by label
            }
        }
    }

    /**
     * mimeType becomes the type of every launched Intent and allowMultiple adds the multi-select
     * extra; the list stays empty until loadApps runs.
     */
    public GalleryAppsAdapter(String mimeType, boolean allowMultiple) {
        this.selectedApp = null;
        this.mimeType = mimeType;
        this.allowMultiple = allowMultiple;
    }

    /**
     * Launch app by app entry
     * @param appEntry the app entry
     */
    private void launch(AppEntry appEntry) {
        try {
            // With allowMultiple, EXTRA_PICK_IMAGES_MAX is the platform limit from
            // MediaStore.getPickImagesMaxLimit on API 33 and up, and 100 below; without it no
            // limit extra is added.
            if (appEntry.pickImages) {
                Intent intent = new Intent();
                if (Build.VERSION.SDK_INT >= 33) {
                    // Android 13+
                    intent.setAction(MediaStore.ACTION_PICK_IMAGES);
                    if (allowMultiple) {
                        intent.putExtra(android.provider.MediaStore.EXTRA_PICK_IMAGES_MAX, MediaStore.getPickImagesMaxLimit());
                    }
                } else {
                    intent.setAction(MediaStore.ACTION_PICK_IMAGES);
                    if (allowMultiple) {
                        intent.putExtra(android.provider.MediaStore.EXTRA_PICK_IMAGES_MAX, 100);
                    }
                }
                intent.setType(mimeType);
                // setClassName makes the Intent explicit so it goes straight to the chosen
                // activity; the boolean passed to onPickIntent tells the listener which of the two
                // actions was built.
                intent.setClassName(appEntry.packageName, appEntry.activityName);
                listener.onPickIntent(intent, true);
            } else {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                if (allowMultiple) {
                    intent.putExtra(android.content.Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                intent.setType(mimeType);
                intent.setClassName(appEntry.packageName, appEntry.activityName);
                listener.onPickIntent(intent, false);
            }
        } catch (Exception e) {
            // Any failure here, including one thrown by the listener, is logged and swallowed, so
            // the caller gets no signal that nothing was launched.
            Logger.error(e);
        }
    }

    /**
     * Build a holder (just the view, without binding)
     * @param c the context
     * @return the app holder
     */
    private AppHolder buildHolder(Context c) {
        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        // Row padding and background come from app resources; the row fills the width and is as
        // tall as its single label.
        int paddingDp = ResourceUtils.getDimensionPixelSize(c, DimenIds.dimenLowerW);
        layout.setPadding(paddingDp, paddingDp, paddingDp, paddingDp);
        layout.setBackgroundResource(DrawableIds.rowBackground);

        ViewGroup.LayoutParams layoutParams = new RecyclerView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);

        // Create app label, icon TextView
        TextView label = ViewUtils.createGravityTextView(c, Gravity.CENTER_VERTICAL);
        label.setSingleLine(true);
        // Long labels are cut in the middle to fit one line, and the icon set later by
        // setCompoundDrawables sits left of the text with 8dp between.
        label.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        label.setCompoundDrawablePadding(ResourceUtils.dpToPx(c, 8));
        layout.addView(label);

        return new AppHolder(layout, label);
    }

    /**
     * Make an AppEntry object
     * @param pm the package manager
     * @param skipPackage the package name to skip
     * @param iconSize the icon size is pixel
     * @param resolveInfo the resolve info
     * @param pickImages pick image action or not ?
     * @return the AppEntry object
     */
    private AppEntry makeAppEntry(PackageManager pm, String skipPackage, int iconSize, ResolveInfo resolveInfo, boolean pickImages) {
        String packageName = resolveInfo.activityInfo.packageName;
        // A null package, this app's own package (skipPackage) or a non-exported activity yields
        // null, which both callers drop.
        if (packageName == null || packageName.equals(skipPackage) || !resolveInfo.activityInfo.exported) {
            // just ignore
        } else {
            String activityName = resolveInfo.activityInfo.name;
            CharSequence l = resolveInfo.loadLabel(pm);
            Drawable icon = resolveInfo.loadIcon(pm);
            if (icon != null) {
                // setCompoundDrawables draws by the drawable's bounds, so these square iconSize
                // bounds are what give the icon its size; a null icon leaves the row text-only.
                icon.setBounds(0, 0, iconSize, iconSize);
            }
            // A null label becomes "" so the comparator and onItemClick can call String methods on
            // it.
            return new AppEntry(l != null ? l.toString() : "", icon, packageName, activityName, pickImages);
        }
        return null;
    }

    /**
     * Load all applications.
     *
     * @param context Context.
     */
    public int loadApps(Context context) {
        String selectedKey = null;
        // The stored value has the form key|0|label as written by onItemClick; fewer than three
        // fields leaves selectedKey null, so no entry is pulled out as last used.
        String[] parts = SettingsDatabase.getInstance().getString("ImagePicker.GalleryApps.LastUsedApp", "").split("\\|");
        if (parts.length >= 3) {
            selectedKey = parts[0];
        }

        ArrayList list = new ArrayList();
        AppEntry defaultApp = null;
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        final int iconSize = ResourceUtils.dpToPx(context, 36);

        // add get content actions
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");

            List l = PackageCompat.queryActivitiesCompat(pm, intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (!l.isEmpty()) {
                Iterator i = l.iterator();
                while(i.hasNext()) {
                    AppEntry app = makeAppEntry(pm, packageName, iconSize, (ResolveInfo) i.next(), false);
                    if (app != null) {
                        // Only the first entry whose key matches becomes defaultApp and is kept
                        // out of the list; any later entry with the same key stays listed.
                        if (defaultApp == null && selectedKey != null && selectedKey.equals(app.getKey())) {
                            defaultApp = app;
                        } else {
                            list.add(app);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        // add pick images action
        try {
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= 33) {
                // Android 13+
                intent.setAction(MediaStore.ACTION_PICK_IMAGES);
            } else {
                intent.setAction(MediaStore.ACTION_PICK_IMAGES);
            }
            intent.setType("image/*");

            // MATCH_SYSTEM_ONLY restricts the photo-picker entry to a system activity, and only
            // the single best match is considered.
            ResolveInfo ri = PackageCompat.resolveActivityCompat(pm, intent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.MATCH_SYSTEM_ONLY);
            if (ri != null) {
                AppEntry app = makeAppEntry(pm, packageName, iconSize, ri, true);
                if (app != null) {
                    boolean addToList = true;
                    // The picker entry is dropped when its package already appears, as defaultApp
                    // or as any GET_CONTENT entry, even if the activity differs, so that package
                    // keeps one row.
                    if (defaultApp != null && defaultApp.packageName.equals(app.packageName)) {
                        addToList = false;
                    } else {
                        int len = list.size();
                        for (int i=0;i<len;i++) {
                            AppEntry a1 = (AppEntry) list.get(i);
                            if (a1.packageName.equals(app.packageName)) {
                                addToList = false;
                                break;
                            }
                        }
                    }

                    if (addToList) {
                        // Same last-used rule as for GET_CONTENT entries: a key match becomes
                        // defaultApp only if none was found before.
                        if (defaultApp == null && selectedKey != null && selectedKey.equals(app.getKey())) {
                            defaultApp = app;
                        } else {
                            list.add(app);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        // Sorting runs after defaultApp was set aside, so the last-used app does not appear among
        // the sorted rows.
        Collections.sort(list, new AppComparator());
        this.selectedApp = defaultApp;

        // The shown list is replaced in one step after both queries; a query that threw just
        // contributes no entries. The returned count excludes selectedApp.
        apps.clear();
        apps.addAll(list);

        // Update data
        notifyDataSetChanged();
        return apps.size();
    }

    /**
     * Bind application entry.
     *
     * @param holder Holder.
     * @param position Position.
     */
    public void bindEntry(AppHolder holder, int position) {
        AppEntry entry = (AppEntry) apps.get(position);
        holder.labelView.setText(entry.label);
        // Icon size comes from the bounds set in makeAppEntry.
        holder.labelView.setCompoundDrawables(entry.icon, null, null, null);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int pos) {
        this.bindEntry((AppHolder) holder, pos);
    }

    @Override
    public AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AppHolder holder = buildHolder(parent.getContext());
        // The holder is passed through the base class's bindListeners and the result cast back to
        // AppHolder.
        return (AppHolder) bindListeners(holder, true, false, null);
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    public void clear() {
        // Empties the backing list so getItemCount becomes 0; selectedApp is left as it was.
        apps.clear();
    }

    @Override
    public void onItemClick(int position, DraggableHolder holder) {
        // The cast makes Java choose the AppHolder overload, so this forwards to it instead of
        // calling itself.
        onItemClick(position, (AppHolder) holder);
    }


    /**
     * Returns null when loadApps found no last-used match; otherwise a standalone row built the
     * same way as list rows.
     */
    public View createLastUsedView(Context context) {
        if (selectedApp == null) {
            return null;
        }

        final AppHolder holder = buildHolder(context);
        holder.labelView.setText(selectedApp.label);
        holder.labelView.setCompoundDrawables(selectedApp.icon, null, null, null);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // selectedApp is read at click time, so after onItemClick changes it this row
                // launches the newer entry while still showing the older label.
                launch(selectedApp);
            }
        });
        return holder.itemView;
    }

    /**
     * Select application.
     *
     * @param holder Holder.
     * @param position Position.
     */
    public void onItemClick(int position, AppHolder holder) {
        // Without a listener nothing is launched and the last-used choice is not recorded.
        if (listener == null) {
            return;
        }

        AppEntry entry = null;
        try {
            // An out-of-range position throws here; the error is logged and entry stays null, so
            // nothing is saved.
            entry = (AppEntry) apps.get(position);
            launch(entry);
        } catch (Exception e) {
            Logger.error(e);
        }

        // Identity check: tapping the entry that is already selectedApp writes nothing. The choice
        // is saved even when launch failed, because launch catches its own errors.
        if (entry != null && entry != selectedApp) {
            selectedApp = entry;

            String label = entry.label.trim();
            // A blank label becomes "?" because split drops trailing empty strings: "key|0|" would
            // give two parts and loadApps would ignore it.
            if (label.isEmpty()) {
                label = "?";
            }
            // '|' separates the stored fields
            label = label.replace('|', ' ');

            // Saved as key|0|label, e.g. "p:p.Pick|0|My Gallery"; loadApps reads back only the
            // first field.
            SettingsDatabase.getInstance().putString("ImagePicker.GalleryApps.LastUsedApp",
                     entry.getKey() + "|0|" + label);
        }
    }

    public void setListener(PickListener listener) {
        this.listener = listener;
    }
}
