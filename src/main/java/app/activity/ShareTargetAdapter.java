package app.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.compat2.PackageCompat;
import app.database.SettingsDatabase;
import lib.widget.DraggableAdapter;
import lib.widget.ViewUtils;
import logging.Logger;
import app.resources3.ColorIds;
import app.resources3.DrawableIds;
import app.resources.ThemeColors;
import app.stringkeys.ResourceUtils;

/**
 * Lists installed activities that accept a share of one MIME type, lets the user reorder them by
 * dragging, and persists that order as a comma-joined list of target keys.
 */
public class ShareTargetAdapter extends DraggableAdapter {

    private final ArrayList targets = new ArrayList();
    private final ArrayList excludedComponents = new ArrayList();
    private final String mimeType;
    private ShareLauncher launcher;
    private LinkedList savedOrder;

    public interface ShareLauncher {
        void launch(String label, Intent intent, boolean useChooser, ComponentName[] excludedComponents);
    }

    public ShareTargetAdapter(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Exclusion is only attached on API 24 and later; on older versions the chooser may still list
     * this app's own activities.
     */
    public static Intent createChooserIntent(Intent intentToShare, ComponentName[] excludedComponents) {
        Intent chooser = Intent.createChooser(intentToShare, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && excludedComponents != null) {
            chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excludedComponents);
        }
        return chooser;
    }

    private void queryTargets(Context context, Intent intent, ArrayList targetList, ArrayList excludedComponents) {
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that can be started by an implicit intent
        // without naming the component.
        List<ResolveInfo> resolveList = PackageCompat.queryActivitiesCompat(packageManager, intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveList.isEmpty()) {
            return;
        }
        for (ResolveInfo resolveInfo : resolveList) {
            String pkg = resolveInfo.activityInfo.packageName;
            if (pkg == null) {
                continue;
            }
            if (pkg.equals(packageName)) {
                // Own activities are not offered; they are collected so a system chooser can hide them
                if (excludedComponents != null) {
                    excludedComponents.add(new ComponentName(pkg, resolveInfo.activityInfo.name));
                }
                continue;
            }
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            // Non-exported activities are skipped because another app cannot start them with an
            // explicit component.
            if (activityInfo.exported) {
                String className = activityInfo.name;
                CharSequence labelSequence = resolveInfo.loadLabel(packageManager);
                // A null label becomes an empty string so that sorting with compareTo never sees
                // null.
                String label = labelSequence != null ? labelSequence.toString() : "";
                Drawable icon = resolveInfo.loadIcon(packageManager);
                targetList.add(new ShareTarget(label, icon, pkg, className, intent.getAction()));
            }
        }
    }

    @Override
    public void onItemClick(int pos, DraggableAdapter.DraggableHolder holder) {
        launchTarget(pos, (ShareViewHolder) holder);
    }

    @Override
    public void setDragEnabled(boolean dragEnabled) {
        super.setDragEnabled(dragEnabled);
        notifyDataSetChanged();
    }

    public void backupOrder() {
        if (this.savedOrder == null) {
            this.savedOrder = new LinkedList();
        }
        this.savedOrder.clear();
        this.savedOrder.addAll(this.targets);
    }

    /**
     * Only the current targets order is written; savedOrder is cleared, so restoreOrder afterwards
     * would empty the list. backupOrder must have run first or this throws on a null savedOrder.
     */
    public void persistOrder() {
        this.savedOrder.clear();
        StringBuilder builder = new StringBuilder();
        Iterator it = this.targets.iterator();
        while (it.hasNext()) {
            ShareTarget entry = (ShareTarget) it.next();
            // A trailing comma is left after the last key; split drops the trailing empty entry
            // when loading.
            builder.append(entry.key());
            builder.append(",");
        }
        SettingsDatabase.getInstance().putString("Home.Save.Share.Order", builder.toString());
    }

    /**
     * Returns -1 when querying failed, 0 when no app accepts the MIME type, and 1 when the list is
     * filled.
     */
    public int loadTargets(Context context) {
        this.targets.clear();
        this.excludedComponents.clear();
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(this.mimeType);
            queryTargets(context, shareIntent, this.targets, this.excludedComponents);
            Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
            attachIntent.setType(this.mimeType);
            // ATTACH_DATA targets are not added to the exclusions, so only this app's SEND
            // activities are hidden from the chooser.
            queryTargets(context, attachIntent, this.targets, null);
        } catch (Throwable e) {
            Logger.error(e);
            return -1;
        }
        if (this.targets.size() <= 0) {
            return 0;
        }
        // The system share sheet entry is added only above API 24, so it is never added where the
        // chooser could not exclude this app. Its "@" package name makes the comparator place it
        // last and makes launchTarget open a chooser.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            this.targets.add(new ShareTarget(ResourceUtils.getString(context, 17), ResourceUtils.getDrawable(context, DrawableIds.shareSheet), "@AndroidShareSheet", "", Intent.ACTION_SEND));
        }
        Collections.sort(this.targets, new ShareTargetComparator());
        String[] order = SettingsDatabase.getInstance().getString("Home.Save.Share.Order", "").split(",");
        // An empty saved string still gives one empty key, which matches nothing, so the sorted
        // order is kept.
        if (order.length <= 0) {
            return 1;
        }
        HashMap map = new HashMap();
        int count = this.targets.size();
        // If two targets share a key, only the later index is kept in the map; the earlier one
        // falls through to the unsaved tail.
        for (int i = 0; i < count; i++) {
            map.put(((ShareTarget) this.targets.get(i)).key(), i);
        }
        // Saved entries come first in their saved order, the rest keep the sorted order
        LinkedList ordered = new LinkedList();
        for (String key : order) {
            Integer index = (Integer) map.get(key);
            if (index != null) {
                ShareTarget entry = (ShareTarget) this.targets.get(index.intValue());
                if (entry != null) {
                    ordered.add(entry);
                    // Nulling the slot keeps the indexes in the map valid and keeps a duplicate
                    // key in the saved order from adding the same entry twice.
                    this.targets.set(index.intValue(), null);
                }
            }
        }
        Iterator it = this.targets.iterator();
        while (it.hasNext()) {
            ShareTarget entry2 = (ShareTarget) it.next();
            if (entry2 != null) {
                ordered.add(entry2);
            }
        }
        this.targets.clear();
        this.targets.addAll(ordered);
        ordered.clear();
        return 1;
    }

    public void bindTarget(final ShareViewHolder holder, int index) {
        ShareTarget entry = (ShareTarget) this.targets.get(index);
        Context context = holder.titleView.getContext();
        holder.titleView.setText(entry.label);
        int size = ResourceUtils.dpToPx(context, 48);
        entry.icon.setBounds(0, 0, size, size);
        holder.titleView.setCompoundDrawables(null, entry.icon, null, null);
        // Zero is View.VISIBLE: the drag badge shows only while drag mode is on.
        holder.badgeView.setVisibility(this.isDragEnabled() ? 0 : View.GONE);
    }

    @Override
    public ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewTypeId) {
        Context context = parent.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(1);
        root.setBackgroundResource(DrawableIds.itemBackground);
        ViewGroup.MarginLayoutParams rootParams = new RecyclerView.LayoutParams(-1, -2);
        rootParams.leftMargin = ResourceUtils.dpToPx(context, 2);
        rootParams.rightMargin = rootParams.leftMargin;
        rootParams.bottomMargin = ResourceUtils.dpToPx(context, 8);
        root.setLayoutParams(rootParams);
        TextView titleView = ViewUtils.createGravityTextView(context, 1);
        titleView.setMaxLines(2);
        titleView.setLines(2);
        ViewUtils.setTextSizePx(titleView, ResourceUtils.getTextSize(context));
        int padding = ResourceUtils.dpToPx(context, 4);
        titleView.setPadding(padding, padding, padding, padding);
        titleView.setCompoundDrawablePadding(ResourceUtils.dpToPx(context, 4));
        root.addView(titleView);
        androidx.appcompat.widget.AppCompatImageView badge = ViewUtils.createImageView(context);
        badge.setScaleType(ImageView.ScaleType.CENTER);
        badge.setBackgroundColor(ResourceUtils.getColor(context, ColorIds.dragHandleBackground));
        badge.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.dragHandle));
        root.addView(badge, new LinearLayout.LayoutParams(-1, ViewUtils.getMinHeight(context)));
        ShareViewHolder holder = new ShareViewHolder(root, titleView, badge);
        return (ShareViewHolder) bindListeners(holder, true, false, badge);
    }

    @Override
    public int getItemCount() {
        return this.targets.size();
    }

    public void clearTargets() {
        this.targets.clear();
        LinkedList linkedList = this.savedOrder;
        if (linkedList != null) {
            linkedList.clear();
        }
    }

    /**
     * Clicks are ignored while dragging so that a drag does not launch an app. Failures while
     * launching are logged rather than thrown.
     */
    public void launchTarget(int index, ShareViewHolder holder) {
        if (!isDragEnabled() && this.launcher != null) {
            try {
                ShareTarget target = (ShareTarget) this.targets.get(index);
                boolean useChooser = "@AndroidShareSheet".equals(target.packageName);
                ComponentName[] excludedArray = null;
                if (this.excludedComponents.size() > 0) {
                    ArrayList arrayList = this.excludedComponents;
                    excludedArray = (ComponentName[]) arrayList.toArray(new ComponentName[arrayList.size()]);
                }
                Intent intent = new Intent(target.action);
                intent.setType(this.mimeType);
                if (!useChooser) {
                    // A normal target gets an explicit component; the share sheet entry stays
                    // implicit so that the chooser can resolve it.
                    intent.setClassName(target.packageName, target.className);
                }
                this.launcher.launch(target.label, intent, useChooser, excludedArray);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Clears the persisted order to an empty string, which loadTargets treats as no saved order.
     * savedOrder must already exist.
     */
    public void resetOrder() {
        this.savedOrder.clear();
        Collections.sort(this.targets, new ShareTargetComparator());
        notifyDataSetChanged();
        SettingsDatabase.getInstance().putString("Home.Save.Share.Order", "");
    }

    /**
     * Undoes drag changes made since backupOrder. If persistOrder already cleared savedOrder, the
     * list ends up empty.
     */
    public void restoreOrder() {
        this.targets.clear();
        this.targets.addAll(this.savedOrder);
        this.savedOrder.clear();
        notifyDataSetChanged();
    }

    public void setLauncher(ShareLauncher launcher) {
        this.launcher = launcher;
    }

    @Override
    public boolean onItemMove(int fromIndex, int toIndex) {
        // Repeated adjacent swaps shift the items in between by one. For example, moving from 1 to
        // 3 turns [a,b,c,d] into [a,c,d,b].
        if (fromIndex < toIndex) {
            for (int i = fromIndex; i < toIndex; i++) {
                Collections.swap(this.targets, i, i + 1);
            }
        } else {
            for (int i2 = fromIndex; i2 > toIndex; i2--) {
                Collections.swap(this.targets, i2, i2 - 1);
            }
        }
        notifyItemMoved(fromIndex, toIndex);
        return true;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
        bindTarget((ShareViewHolder) holder, index);
    }

    // Entries whose package starts with "@" are placed after the real apps
    private static class ShareTargetComparator implements Comparator {

        @Override
        public int compare(Object a, Object b) {
            return compareTargets((ShareTarget) a, (ShareTarget) b);
        }

        public int compareTargets(ShareTarget c1, ShareTarget c2) {
            boolean aspecial = c1.packageName.startsWith("@");
            boolean bspecial = c2.packageName.startsWith("@");
            if (aspecial && !bspecial) {
                return 1;
            }
            // This branch covers cases where both targets are special or neither is, ordering them
            // by label; a real app before a special one returns -1.
            if (aspecial || !bspecial) {
                return c1.label.compareTo(c2.label);
            }
            return -1;
        }
    }

    private static class ShareTarget {
        public ShareTarget(String label, Drawable icon, String packageName, String className, String action) {
            this.label = label;
            this.icon = icon;
            this.packageName = packageName;
            this.className = className;
            this.action = action;
        }

        public final String label;
        public final Drawable icon;
        public final String packageName;
        public final String className;
        public final String action;

        // Key used to persist the order: package:class:action, with the two known actions shortened
        public String key() {
            String suffix = action;
            if (suffix.equals(Intent.ACTION_SEND)) {
                suffix = "S";
            } else if (suffix.equals(Intent.ACTION_ATTACH_DATA)) {
                suffix = "A";
            }
            return packageName + ":" + className + ":" + suffix;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public static class ShareViewHolder extends DraggableAdapter.DraggableHolder {
        public final TextView titleView;
        public final ImageView badgeView;

        public ShareViewHolder(View itemView, TextView titleView, ImageView badgeView) {
            super(itemView);
            this.titleView = titleView;
            this.badgeView = badgeView;
        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(ResourceUtils.getColor(itemView.getContext(), ThemeColors.highlight));
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundResource(DrawableIds.itemBackground);
        }
    }
}
