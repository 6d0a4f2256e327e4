/*
 * Supplies the rows of a RecyclerView for one list of a FontListModel, picked by the mode passed
 * in. Font rows carry a favorite toggle, folder rows show an icon, and any other view type becomes
 * a header block with status text, a summary and, when LegacyFontMode.IS_ANDROID_10 is set,
 * storage-access help and an options button. The adapter registers itself with the model and asks
 * it for counts, items and view types on every call. For mode 1 it caches header state (empty
 * text, library count, summary, limited flag) in loadSettings, which refreshIfChanged reruns
 * before a full redraw. Row clicks leave through the pick listener, while permission grants and
 * legacy-mode changes leave through the change listener.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import app.filename.AppLinks;
import app.shape.FontFace;
import lib.widget.AlertDialogController;
import lib.widget.ButtonBar;
import lib.widget.DividerView;
import lib.widget.DraggableAdapter;
import lib.widget.VerticalDividerView;
import lib.widget.ViewUtils;
import logging.Logger;
import app.resources3.ColorIds;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.storage.ImageLoader;
import app.resources.ThemeColors;
import app.stringkeys.ResourceUtils;

public class FolderListAdapter extends DraggableAdapter {

    /**
     * Source of items, counts, view types, selection and favorite state; every query passes mode,
     * which selects the list inside the model.
     */
    private final FontListModel controller;
    /**
     * Which list of the model this adapter shows; only mode 1 gets the cached header fields and
     * the limited single-row state.
     */
    private final int mode;
    /**
     * Resolved once in the constructor and applied to the name text of every row created.
     */
    private final ColorStateList textColor;
    /**
     * Tint for the favorite drawable on each font row, resolved once in the constructor.
     */
    private final ColorStateList iconTint;
    /**
     * Cleared by detach; after that, favorite clicks are dropped and loadSettings leaves the
     * cached fields as they were.
     */
    private Context context;
    /**
     * emptyText is null when the model is ready, which hides emptyView; summary is shown in the
     * header. Both are assigned only in mode 1 and stay null otherwise.
     */
    private String emptyText, summary;
    /**
     * Library count from the model, set only in mode 1; the header hint is shown when it is zero
     * or less.
     */
    private int resultCount;
    // true while list mode 1 can only show the access help row
    private boolean limited;
    /**
     * Run after the legacy-mode option changes or storage permission is granted; anything it
     * throws is logged rather than passed on.
     */
    private Runnable changeListener;

    /**
     * Receives the position and item of a clicked row; may be null, in which case clicks do
     * nothing.
     */
    private ItemPickListener pickListener;

    /**
     * One listener shared by every favorite icon; it finds the font through the view tag that
     * bindItem sets, and file or blank rows hide the icon, so only font rows reach it.
     */
    private final View.OnClickListener tagClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View e) {
            FontFace tag = (FontFace) e.getTag();
            if (tag != null) {
                // Once detach has cleared context, clicks are ignored instead of toggling the
                // favorite.
                if (context != null) {
                    controller.toggleFavorite(mode, context, tag);
                }
            }
        }
    };

    /**
     * loadSettings runs last because it reads context, controller and mode, which must already be
     * assigned.
     */
    public FolderListAdapter(Context context, FontListModel controller, int mode) {
        this.context = context;
        this.controller = controller;
        controller.addListener(this);
        this.mode = mode;

        textColor = ResourceUtils.getTextColors(context);
        iconTint = ResourceUtils.getColorStateList(context, ColorIds.iconTint);

        loadSettings();
    }

    /**
     * In limited mode 1 every position yields null so the single help row never asks the model for
     * data; a pick listener can therefore receive a null item.
     */
    private Object getItem(int position) {
        if (mode == 1 && limited) return null;
        return controller.getItem(mode, position);
    }

    @Override
    public int getItemCount() {
        // Limited mode 1 collapses the list to one header row and ignores the model's count until
        // loadSettings clears limited.
        if (mode == 1 && limited) {
            return 1;
        } else {
            return controller.getCount(mode);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The int from isSeparator is used directly as the view type: 0 builds a font or folder
        // row, any other value a header. Limited mode forces 1 so the only row is a header.
        if (mode == 1 && limited) {
            return 1;
        } else {
            return controller.isSeparator(mode, position);
        }
    }

    @Override
    public void onItemClick(int position, DraggableHolder holderOriginal) {
        ItemViewHolder holder = (ItemViewHolder) holderOriginal;
        dispatchPick(position, holder);
    }

    /**
     * The checkbox is checked when legacy font mode is off, followed by an explanation and a
     * warning in the error color. Only button 0 applies it, and only when the box differs from its
     * starting state, so confirming without a change writes nothing and does not fire
     * changeListener. Example: legacy mode on, the box starts unchecked; the user checks it and
     * presses button 0, so setLegacyFontModeOff(true) runs and then changeListener.
     */
    private void showOptionsDialog(final Context context) {
        AlertDialogController dialog = new AlertDialogController(context);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        final boolean initialChecked = !LegacyFontMode.isLegacyFontMode();

        final CheckBox checkBox = ViewUtils.createCheckBox(context);
        checkBox.setText(ResourceUtils.getString(context, 323));
        checkBox.setChecked(initialChecked);
        content.addView(checkBox);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(ResourceUtils.getString(context, 324));
        builder.append("\n\n");
        builder.append(ResourceUtils.colorText(ResourceUtils.getString(context, 325),
                ResourceUtils.getColor(context, ThemeColors.colorError)));

        TextView text = ViewUtils.createStartAlignedTextView(context);
        text.setText(builder);
        // Relative padding puts the 32dp indent on the start edge, so it moves to the right side
        // in right-to-left layouts.
        text.setPaddingRelative(ResourceUtils.dpToPx(context, 32), 0, 0, 0);
        content.addView(text);

        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 54));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {

            @Override
            public void onClick2(AlertDialogController dialog, int which) {
                // Both buttons close the dialog first; only which == 0 goes on to apply the
                // choice.
                dialog.dismiss();
                if (which == 0) {
                    boolean checked = checkBox.isChecked();
                    if (initialChecked != checked) {
                        LegacyFontMode.setLegacyFontModeOff(checked);
                        if (changeListener != null) {
                            try {
                                changeListener.run();
                            } catch (Exception e) {
                                Logger.error(e);
                            }
                        }
                    }
                }
            }
        });

        dialog.setCustomView(content);

        dialog.show();
    }

    /**
     * Recomputes mode 1 header state from the model; other modes keep the field defaults. Without
     * a context nothing is updated, so after detach the last values stay. limited is true only
     * when IS_ANDROID_10 is set, legacy mode is off and permission 9 is missing; with all three,
     * getItemCount returns 1 and only the help header shows.
     */
    private void loadSettings() {
        if (mode == 1) {
            Context context = this.context;
            if (context != null) {
                if (controller.isReady()) {
                    emptyText = null;
                } else {
                    emptyText = ResourceUtils.getString(context, 29);
                }
                resultCount = controller.getLibraryCount();
                summary = controller.getSummary(context);
                limited = LegacyFontMode.IS_ANDROID_10 && !LegacyFontMode.isLegacyFontMode()
                        && !ImageLoader.hasPermission(context, 9);
            }
        }
    }

    /**
     * Type 0 rows are laid out by the item's runtime class: FontFace, File, or anything else
     * including null, which blanks the row so a recycled view keeps no old text. Header rows
     * switch between the help block and the status texts according to limited.
     */
    public void bindItem(ItemViewHolder holder, int position) {
        final int viewType = holder.getItemViewType();
        if (viewType == 0) {
            Object item = getItem(position);
            if (item instanceof FontFace) {
                holder.fileIcon.setVisibility(View.GONE);
                final FontFace font = (FontFace) item;
                // Selected state shows whether the font is a favorite; the tag is what
                // tagClickListener reads on click.
                holder.checkIcon.setSelected(controller.isFavorite(font));
                holder.checkIcon.setTag(font);
                holder.checkIcon.setVisibility(View.VISIBLE);
                Context context = holder.nameView.getContext();
                holder.nameView.setText(font.getLabel(context));
                // The name is drawn in the font's own typeface, and its selected state comes from
                // the model's current selection.
                holder.nameView.setTypeface(font.getTypeface(context));
                holder.nameView.setSelected(controller.isSelected(mode, position, font));
            } else if (item instanceof File) {
                holder.fileIcon.setVisibility(View.VISIBLE);
                holder.checkIcon.setVisibility(View.GONE);
                File file = (File) item;
                holder.nameView.setText(file.getName());
                // Typeface and selection are reset because a recycled holder may last have shown a
                // font.
                holder.nameView.setTypeface(Typeface.SANS_SERIF);
                holder.nameView.setSelected(false);
            } else {
                holder.fileIcon.setVisibility(View.GONE);
                holder.checkIcon.setVisibility(View.GONE);
                holder.nameView.setText("");
                holder.nameView.setTypeface(Typeface.SANS_SERIF);
                holder.nameView.setSelected(false);
            }
        } else {
            // limited can only be true in mode 1 with IS_ANDROID_10 set, which is also the only
            // case where onCreateViewHolder builds helpLayout; the null checks cover headers built
            // without it.
            if (limited) {
                if (holder.helpLayout != null) holder.helpLayout.setVisibility(View.VISIBLE);
                holder.emptyView.setVisibility(View.GONE);
                holder.hintView.setVisibility(View.GONE);
            } else {
                if (holder.helpLayout != null) holder.helpLayout.setVisibility(View.GONE);
                if (emptyText != null) {
                    holder.emptyView.setText(emptyText);
                    holder.emptyView.setVisibility(View.VISIBLE);
                } else {
                    holder.emptyView.setVisibility(View.GONE);
                }
                // Example: resultCount 0 shows the hint, while 3 hides it.
                holder.hintView.setVisibility(resultCount > 0
                        ? View.GONE : View.VISIBLE);
            }
            // Set in both branches; it may be null outside mode 1.
            holder.summaryView.setText(summary);
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final Context context = parent.getContext();

        ItemViewHolder holder;
        if (viewType == 0) {
            LinearLayout group = new LinearLayout(context);
            group.setOrientation(LinearLayout.HORIZONTAL);
            group.setGravity(Gravity.CENTER_VERTICAL);
            group.setBackgroundResource(DrawableIds.listItemBackground);
            int padding = ResourceUtils.dpToPx(context, 4);
            group.setPadding(padding, 0, padding, 0);
            int height = ResourceUtils.getDimensionPixelSize(context, DimenIds.listItemHeight);
            group.setMinimumHeight(height);
            RecyclerView.LayoutParams groupParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT);
            group.setLayoutParams(groupParams);

            // Shared by both icons: 48dp wide and full row height; bindItem makes at most one of
            // them visible per row.
            LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(ResourceUtils.dpToPx(context, 48),
                    LinearLayout.LayoutParams.MATCH_PARENT);

            final ImageView fileIcon = ViewUtils.createImageView(context);
            fileIcon.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.iconFolder));
            fileIcon.setScaleType(ImageView.ScaleType.CENTER);
            group.addView(fileIcon, param1);

            final androidx.appcompat.widget.AppCompatImageView checkIcon = ViewUtils.createImageView(context);
            checkIcon.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.iconFavorite, iconTint));
            checkIcon.setScaleType(ImageView.ScaleType.CENTER);
            checkIcon.setOnClickListener(tagClickListener);
            group.addView(checkIcon, param1);

            final TextView nameView = ViewUtils.createGravityTextView(context, Gravity.CENTER_VERTICAL);
            ViewUtils.setTextSizePx(nameView, ResourceUtils.dpToPx(context, 20));
            nameView.setSingleLine(true);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            nameView.setTextColor(textColor);
            // Weight 1 gives the name the width left after the icons, and the single line is
            // ellipsized at the end.
            LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            group.addView(nameView, param2);

            holder = new ItemViewHolder(group, fileIcon, checkIcon, nameView, null, null, null, null);
            holder = (ItemViewHolder) bindListeners(holder, true, false, null);
        } else {
            LinearLayout group = new LinearLayout(context);
            group.setOrientation(LinearLayout.VERTICAL);
            int padding = ResourceUtils.dpToPx(context, 4);
            group.setPadding(padding, padding, padding, padding);
            RecyclerView.LayoutParams headParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT);
            group.setLayoutParams(headParams);
            int padding2 = ResourceUtils.dpToPx(context, 16);

            // Stays null unless IS_ANDROID_10 is set, and the holder then stores null for it.
            LinearLayout helpLayout = null;
            if (LegacyFontMode.IS_ANDROID_10) {
                helpLayout = new LinearLayout(context);
                helpLayout.setOrientation(LinearLayout.VERTICAL);
                helpLayout.setPadding(0, padding2, 0, padding2);
                group.addView(helpLayout);

                TextView textView = ViewUtils.createGravityTextView(context, Gravity.CENTER_HORIZONTAL);
                textView.setText(ResourceUtils.getString(context, 326));
                helpLayout.addView(textView);

                // A local hint inside the help block, separate from the header's hintView built
                // below; only the permission callback shows it, bindItem never touches it, and
                // once shown it stays visible on this holder.
                final TextView hintView = ViewUtils.createGravityTextView(context, Gravity.CENTER_HORIZONTAL);
                hintView.setText(ResourceUtils.getString(context, 28));
                hintView.setTextColor(ResourceUtils.getColor(context, ThemeColors.colorError));
                hintView.setVisibility(View.GONE);
                helpLayout.addView(hintView);

                ButtonBar buttonLayout = new ButtonBar(context);
                buttonLayout.setGravity(Gravity.CENTER);

                buttonLayout.addTextButton(ResourceUtils.getString(context, 67), 0, new View.OnClickListener() {

                    @Override
                    public void onClick(View buttonView) {
                        // On grant, changeListener runs with its errors logged; on denial, the red
                        // hint above appears.
                        ImageLoader.requestPermission(context, 9, new ImageLoader.ImageLoadCallback() {

                            @Override
                            public void onLoaded(boolean granted) {
                                if (granted) {
                                    if (changeListener != null) {
                                        try {
                                            changeListener.run();
                                        } catch (Exception e) {
                                            Logger.error(e);
                                        }
                                    }
                                } else {
                                    hintView.setVisibility(View.VISIBLE);
                                }
                            }

                        });
                    }
                });

                buttonLayout.addTextButton(ResourceUtils.getString(context, 16), 0, new View.OnClickListener() {

                    @Override
                    public void onClick(View buttonView) {
                        AppSettings.open(context, true);
                    }
                });

                buttonLayout.addTextButton(ResourceUtils.getString(context, 63), 0, new View.OnClickListener() {

                    @Override
                    public void onClick(View buttonView) {
                        AppLinks.openPermissionsHelp(context);
                    }
                });
                helpLayout.addView(buttonLayout);
            }

            LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Zero width with weight 1: the options button and summary split buttonGroup evenly
            // when both exist, otherwise the summary fills it.
            LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

            final TextView emptyView = ViewUtils.createGravityTextView(context, Gravity.CENTER);
            emptyView.setPadding(0, padding2, 0, padding2);
            emptyView.setTextColor(ResourceUtils.getColor(context, ThemeColors.colorError));
            group.addView(emptyView, param1);
            final TextView hintView = ViewUtils.createGravityTextView(context, Gravity.CENTER);
            hintView.setPadding(0, padding2, 0, padding2);
            hintView.setText(ResourceUtils.getString(context, 320));
            group.addView(hintView, param1);

            group.addView(new DividerView(context), param1);

            LinearLayout buttonGroup = new LinearLayout(context);
            buttonGroup.setOrientation(LinearLayout.HORIZONTAL);
            buttonGroup.setGravity(Gravity.CENTER_VERTICAL);
            group.addView(buttonGroup, param1);

            final TextView summaryView = ViewUtils.createGravityTextView(context, Gravity.CENTER);
            // padding2 is reused here: 16dp above, 8dp around the summary.
            padding2 = ResourceUtils.dpToPx(context, 8);
            summaryView.setPadding(padding2, padding2, padding2, padding2);

            // The options button and its divider exist only when IS_ANDROID_10 is set, the same
            // condition as the help block.
            if (LegacyFontMode.IS_ANDROID_10) {
                androidx.appcompat.widget.AppCompatButton checkButton = ViewUtils.createPlainButton(context);
                checkButton.setText(ResourceUtils.getString(context, 323));
                checkButton.setSingleLine(true);
                checkButton.setTypeface(Typeface.DEFAULT);
                ViewUtils.setUnderline(checkButton, true);
                checkButton.setBackgroundResource(DrawableIds.buttonBackground);
                checkButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showOptionsDialog(context);
                    }
                });
                buttonGroup.addView(checkButton, param2);

                VerticalDividerView divider = new VerticalDividerView(context);
                divider.setDividerInsetRatio(0.5f);
                buttonGroup.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
            }
            buttonGroup.addView(summaryView, param2);

            holder = new ItemViewHolder(group, null, null, null,
                    helpLayout, emptyView, hintView, summaryView);
            holder = (ItemViewHolder) bindListeners(holder, false, false, null);
        }
        return holder;
    }

    /**
     * Reloads and redraws everything once if any given list type equals mode; the return skips
     * later matches, and an empty or non-matching call does nothing. Example: refreshIfChanged(0,
     * 1) on a mode 1 adapter reloads once.
     */
    public void refreshIfChanged(int... updates) {
        for (int listType : updates) {
            if (listType == mode) {
                loadSettings();
                notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Only the context is dropped; the listeners set on this adapter are kept.
     */
    public void detach() {
        context = null;
    }

    /**
     * holder is not used. The item may be null in limited mode, and exceptions from the listener
     * are logged so they do not escape the click handling.
     */
    public void dispatchPick(int position, final ItemViewHolder holder) {
        if (pickListener != null) {
            try {
                pickListener.onPicked(position, getItem(position));
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    public void setPickListener(ItemPickListener listener) {
        pickListener = listener;
    }

    public void setChangeListener(Runnable listener) {
        changeListener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((ItemViewHolder) viewHolder, position);
    }

    public static interface ItemPickListener {

        void onPicked(int pos, Object item);
    }

    /**
     * One holder class serves both view types: row fields are non-null only for type 0, header
     * fields only for other types, and helpLayout also needs IS_ANDROID_10.
     */
    public static class ItemViewHolder extends DraggableHolder {

        public final ImageView fileIcon;
        public final ImageView checkIcon;
        public final TextView nameView;
        public final LinearLayout helpLayout;
        public final TextView emptyView;
        public final TextView hintView;
        public final TextView summaryView;

        public ItemViewHolder(View itemView, ImageView fileIcon, ImageView checkIcon,
                TextView nameView, LinearLayout helpLayout, TextView emptyView, TextView hintView,
                TextView summaryView) {
            super(itemView);

            this.fileIcon = fileIcon;
            this.checkIcon = checkIcon;
            this.nameView = nameView;
            this.helpLayout = helpLayout;
            this.emptyView = emptyView;
            this.hintView = hintView;
            this.summaryView = summaryView;
        }
    }
}
