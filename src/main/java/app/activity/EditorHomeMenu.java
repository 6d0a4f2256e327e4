/*
 * Runs the editor's home panel: it keeps a list of images the user can page through, builds the
 * overlay controls above the photo and the action row and tool menu below it, and turns clicks
 * into numbered menu actions. New images enter through addUris, loadImage, loadImages or
 * restoreFromState and are shown through selectImage. selectImage loads the URI first and only
 * then, in a callback, moves currentIndex and refreshes the page buttons. Events from the photo
 * view enable or disable controls and update the title. State is saved as a nested bundle under
 * the panel name, with ImageListState parcelling a window of the image list. Width changes of the
 * top frame post a delayed handler message that moves the undo and redo buttons between rows.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.os.BundleCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.prefs.EventReporter;
import app.prefs.RemoteConfig;
import clipboard.ClipboardHelper;
import app.core.ActivityResult;
import app.core.CoreActivity;
import app.exif.Resolution;
import lib.exception.LException;
import lib.widget.AlertDialogController;
import lib.widget.BaseDialog;
import lib.widget.ButtonBar;
import lib.widget.DropdownPopup;
import lib.widget.ScrollContainer;
import lib.widget.SplitGridView;
import lib.widget.TabStripLayout;
import lib.widget.ViewUtils;
import logging.Logger;
import app.storage2.WeakHandler;
import app.curve.ColorMode;
import app.curve.EditEvent;
import app.curve.ImageInfo;
import app.resources3.ColorIds;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import app.storage.DeviceInfo;
import app.storage.ImageLoader;

/**
 * Listens to layout changes of the top overlay frame to pick a narrow or wide layout, and receives
 * the delayed message from its own WeakHandler that applies that layout.
 */
public class EditorHomeMenu extends EditorPanel implements View.OnLayoutChangeListener, WeakHandler.MessageListener {
    // \u00e9l\u00e9ments UI
    private Button prevPageButton;
    private Button nextPageButton;
    /**
     * Horizontal row with the previous and next buttons; updateVisibility shows it only while more
     * than one image is listed and the compare row is hidden.
     */
    private LinearLayout pageNavRow;
    private Button extraButton;
    private ImageButton addButton;
    private ImageButton optionsButton;
    private Button undoButton;
    private Button redoButton;
    private ImageButton compareButton;
    private ImageButton splitButton;
    private ImageButton compareToggleButton;
    private ImageButton compareHoldButton;
    private ImageButton closeSubMenuButton;
    private ImageButton filterMenuButton;
    /**
     * Top-aligned overlay row shown only in compare view mode 2, holding a back button plus the
     * toggle and hold compare buttons.
     */
    private LinearLayout compareRow;
    /**
     * Bottom bar row holding add, info, extra, compare, split and, in the wide layout, undo and
     * redo.
     */
    private LinearLayout actionRow;
    /**
     * Bottom-aligned overlay row that takes over the undo and redo buttons when layoutMode is 1;
     * it is shown only while the compare row is also visible.
     */
    private LinearLayout compactActionRow;
    /**
     * Shown in full screen mode, where subMenuView sits inside the horizontal scroller next to the
     * grid button.
     */
    private LinearLayout topMenuRow;
    /**
     * Shown outside full screen mode, where subMenuView sits inside the vertical scroller.
     */
    private LinearLayout subMenuContainer;

    private HorizontalScrollView menuHScroll;
    private ScrollView menuScroll;
    /**
     * A single grid of tool buttons that onFullScreenChanged detaches and re-adds to either
     * menuHScroll or menuScroll, so it only ever has one parent.
     */
    private SplitGridView subMenuView;
    /**
     * 6 dp in pixels, used as the bottom margin of the grid button, the bottom padding of the grid
     * in full screen, and extra minimum height for the horizontal scroller.
     */
    private int menuMargin;

    // \u00e9tat m\u00e9tier
    private FilterableSelection menuAdapter;
    /**
     * Save options panel; it reaches the photo view and the image list only through the anonymous
     * Host built in buildLayout.
     */
    private SaveOptionsPanel editorHost;
    private PhotoLoader imageLoader;
    /**
     * Index into imageItems of the image being shown; selectImage changes it only after a load
     * finishes, while loadImage, loadImages and restoreFromState set it directly.
     */
    private int currentIndex = 0;
    /**
     * Holds the inner ImageItem records, not the app.activity.ImageItem type stored in their
     * editState field.
     */
    private final ArrayList imageItems = new ArrayList();
    /**
     * Written by the Host's setPreference and returned by its getString; setCurrentIndex and
     * restoreFromState reset it to null, so the value never carries over to another image.
     */
    private String currentPath = null;
    /**
     * Holds the pending camera output URI, which onSaveState and onRestoreState carry across
     * activity recreation so a later camera result can still be consumed.
     */
    private final CameraHelper imagePicker = new CameraHelper();
    private final WeakHandler handler = new WeakHandler(this);
    /**
     * 0 for the wide layout and 1 when the top frame is narrower than 315 dp; onMessage2
     * rearranges the undo and redo buttons from this value.
     */
    private int layoutMode = 0;

    /**
     * Fixed default list of tool entries; buildLayout gives each one a button, and menuAdapter can
     * filter or reorder them from the saved menu order.
     */
    private final FilterableSelection.SelectableItem[] menuItems;

    // \u2501\u2501\u2501\u2501 constructeur \u2501\u2501\u2501\u2501

    public EditorHomeMenu(EditorLayout host) {
        super(host);

        // Each entry pairs the panel name that navigate receives with a number that buildLayout
        // passes to ResourceUtils.getString for the button label.
        ArrayList temp = new ArrayList();
        temp.add(new FilterableSelection.SelectableItem("Color", 476));
        temp.add(new FilterableSelection.SelectableItem("Filter.Color.Curve", 484));
        temp.add(new FilterableSelection.SelectableItem("Filter.Color.Level", 485));
        temp.add(new FilterableSelection.SelectableItem("Filter.Effect", 498));
        temp.add(new FilterableSelection.SelectableItem("Filter.Effect2", 499));
        temp.add(new FilterableSelection.SelectableItem("Filter.Frame", 500));
        temp.add(new FilterableSelection.SelectableItem("Filter.Correction", 590));
        temp.add(new FilterableSelection.SelectableItem("Denoise", 600));
        temp.add(new FilterableSelection.SelectableItem("Drawing", 605));
        temp.add(new FilterableSelection.SelectableItem("Pixel", 608));
        temp.add(new FilterableSelection.SelectableItem("Clone", 610));
        temp.add(new FilterableSelection.SelectableItem("Cutout", 606));
        temp.add(new FilterableSelection.SelectableItem("Object", 615));
        temp.add(new FilterableSelection.SelectableItem("Rotation", 704));
        temp.add(new FilterableSelection.SelectableItem("Straighten", 705));
        temp.add(new FilterableSelection.SelectableItem("Crop", 697));
        temp.add(new FilterableSelection.SelectableItem("Crop.Free", 703));
        temp.add(new FilterableSelection.SelectableItem("Resize", 706));
        temp.add(new FilterableSelection.SelectableItem("Fit", 713));

        menuItems = (FilterableSelection.SelectableItem[]) temp.toArray(new FilterableSelection.SelectableItem[temp.size()]);
        Context ctx = getContext();
        // The views are built in the constructor, so every field used by the event and lifecycle
        // callbacks already exists when they first run.
        buildLayout(ctx);
    }

    /**
     * Inserts new items and returns the index to select, or -1 for an empty list, which
     * selectImage then ignores. A single URI goes right after the current item when several are
     * listed, and replaces the only item when exactly one is listed. For example, with 3 items and
     * currentIndex 1 the new item lands at index 2 and 2 is returned. Several URIs are inserted in
     * their given order, starting right after the current item.
     */
    private int addUris(List list, int flag) {
        if (list.size() <= 0) {
            return -1;
        }

        int n;
        if (list.size() == 1) {
            ImageItem item = new ImageItem((Uri) list.get(0));
            item.setFlag(flag, true);
            // Math.min keeps the position inside the list if currentIndex were past its end; the
            // item can be added at index size, which appends it.
            if (imageItems.size() > 1) {
                n = Math.min(1 + currentIndex, imageItems.size());
            } else if (imageItems.size() == 1) {
                // The sole image is replaced instead of kept, so the list length stays 1 and page
                // navigation does not appear.
                imageItems.remove(0);
                n = 0;
            } else {
                n = 0;
            }
            imageItems.add(n, item);
            return n;
        } else {
            // The size is taken before inserting so the check below can tell whether the list just
            // grew past one item. For example, with size 1 and currentIndex 0, adding 3 URIs puts
            // them at 1, 2 and 3 and returns 1.
            int size = imageItems.size();
            n = Math.min(1 + currentIndex, imageItems.size());
            Iterator iterator = list.iterator();
            int index = n;

            while (iterator.hasNext()) {
                Uri uri = (Uri) iterator.next();
                ImageItem item = new ImageItem(uri);
                item.setFlag(flag, true);
                imageItems.add(index, item);
                ++index;
            }

            // Page navigation visibility depends on having more than one item, so it only needs
            // refreshing when the list held zero or one item before.
            if (size <= 1) {
                updateVisibility();
            }

            return n;
        }
    }

    private void buildLayout(Context ctx) {
        // The panel's action button triggers the save through editorHost.updateForBitmap, using
        // the string numbered 382 as its label.
        setActionInfo(DrawableIds.ic_save, ResourceUtils.getString(ctx, 382), new Runnable() {
            public void run() {
                editorHost.updateForBitmap();
            }
        });
        // The -1 and -2 values are LayoutParams.MATCH_PARENT and WRAP_CONTENT; the last two sets
        // carry a weight of 1 so they take the leftover space.
        LinearLayout.LayoutParams paramFwW = new LinearLayout.LayoutParams(-1, -2);
        LinearLayout.LayoutParams paramFWWw = new LinearLayout.LayoutParams(-2, -1);
        LinearLayout.LayoutParams paramWWfW1 = new LinearLayout.LayoutParams(-1, -1, 1.0f);
        LinearLayout.LayoutParams paramWWfW2 = new LinearLayout.LayoutParams(0, -2, 1.0f);
        menuAdapter = new FilterableSelection(menuItems);
        imageLoader = new PhotoLoader(getContext(), getPhotoView());
        editorHost = new SaveOptionsPanel(getContext(), new SaveOptionsPanel.Host() {
            public ImageInfo getDocument() {
                return EditorHomeMenu.this.getPhotoView().getImageInfo();
            }

            public View.OnClickListener getClickListener() {
                return new View.OnClickListener() {
                    public void onClick(View view) {
                        showOptionsDialog();
                    }
                };
            }

            // Whatever key is passed, the Host returns the path that setPreference stored last.
            public String getString(String key) {
                return currentPath;
            }

            // After a save, stores the returned state on the current item so the info dialog opens
            // on its second tab. It then clears the modified flag, which makes updateAcceptState
            // disable accepting in view mode 1.
            public void runTask(app.activity.ImageItem c1) {
                if (c1 != null) {
                    ImageItem item = (ImageItem) imageItems.get(currentIndex);
                    item.editState = c1;
                }

                EditorHomeMenu.this.getPhotoView().setModified(false);
                updateAcceptState();
            }

            public void applyOption(Resolution f1) {
                EditorHomeMenu.this.getPhotoView().setCurrentDensityHolder(f1);
            }

            public boolean isModified() {
                return true;
            }

            public Bitmap getBitmap() {
                return EditorHomeMenu.this.getPhotoView().getBitmap();
            }

            public void setPreference(String s1, String s2) {
                currentPath = s2;
            }

            public String getImagePath() {
                return EditorHomeMenu.this.getPhotoView().getBitmapId();
            }

            // True when bit 1 is clear in the current item's flags. The ImageItem constructor
            // leaves it clear for file URIs and for content from other providers, unless setFlag
            // later sets it.
            public boolean isAdvancedMode() {
                ImageItem item = (ImageItem) imageItems.get(currentIndex);
                return (item.flags & 1) == 0;
            }
        });

        int i = ResourceUtils.getDimensionPixelSize(ctx, DimenIds.bottom_bar_padding);
        ColorStateList colorstatelist = ResourceUtils.getIconTint(ctx);
        ColorStateList colorstatelist1 = ResourceUtils.getColorStateList(ctx, ColorIds.overlay_button_text);
        // Frame filling the top panel that stacks pageNavRow, compactActionRow at the bottom and
        // compareRow at the top; its layout changes drive layoutMode.
        FrameLayout ab1 = new FrameLayout(ctx);
        getTopPanel().addView(ab1, new LinearLayout.LayoutParams(-1, -1));
        pageNavRow = new LinearLayout(ctx);
        pageNavRow.setOrientation(0);
        // 8 is View.GONE and 0 is View.VISIBLE, used like this throughout.
        pageNavRow.setVisibility(8);
        ab1.addView(pageNavRow, new FrameLayout.LayoutParams(-1, -1));
        prevPageButton = ViewUtils.createButton(ctx);
        prevPageButton.setTextColor(colorstatelist1);
        // autoMirror makes the arrow icon flip for right-to-left layouts.
        prevPageButton.setCompoundDrawablesWithIntrinsicBounds(null, ResourceUtils.autoMirror(ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_prev, colorstatelist1)), null, null);
        prevPageButton.setBackgroundResource(DrawableIds.bg_overlay_button);
        prevPageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Action 98 moves to the previous image, first asking to discard unsaved edits if
                // the photo is modified.
                confirmAndRun(98, null, true);
            }
        });
        LinearLayout.LayoutParams f2 = new LinearLayout.LayoutParams(-2, -2);
        // 16 is Gravity.CENTER_VERTICAL.
        f2.gravity = 16;
        pageNavRow.addView(prevPageButton, f2);
        View bh1 = new Space(ctx);
        // Zero-width spacer with weight 1 that pushes the next button to the far end; the same
        // params are reused for the spacer in compareRow.
        LinearLayout.LayoutParams bk1 = new LinearLayout.LayoutParams(0, 1, 1.0f);
        pageNavRow.addView(bh1, bk1);
        nextPageButton = ViewUtils.createButton(ctx);
        nextPageButton.setTextColor(colorstatelist1);
        nextPageButton.setCompoundDrawablesWithIntrinsicBounds(null, ResourceUtils.autoMirror(ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_next, colorstatelist1)), null, null);
        nextPageButton.setBackgroundResource(DrawableIds.bg_overlay_button);
        nextPageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmAndRun(99, null, true);
            }
        });
        pageNavRow.addView(nextPageButton, f2);
        compactActionRow = new LinearLayout(ctx);
        compactActionRow.setOrientation(0);
        // 8388613 is Gravity.END, which right-aligns the undo and redo buttons in left-to-right
        // layouts.
        compactActionRow.setGravity(8388613);
        compactActionRow.setVisibility(8);
        FrameLayout.LayoutParams bl1 = new FrameLayout.LayoutParams(-1, -2);
        // 80 is Gravity.BOTTOM and the 48 below is Gravity.TOP, so the compact row and compare row
        // sit at opposite edges of the frame.
        bl1.gravity = 80;
        ab1.addView(compactActionRow, bl1);
        compareRow = new LinearLayout(ctx);
        compareRow.setOrientation(0);
        compareRow.setVisibility(8);
        FrameLayout.LayoutParams bm = new FrameLayout.LayoutParams(-1, -2);
        bm.gravity = 48;
        ab1.addView(compareRow, bm);
        AppCompatImageButton p2 = ViewUtils.createImageButton(ctx);
        p2.setImageDrawable(ResourceUtils.getTintedDrawable(ctx, DrawableIds.icBack, colorstatelist1));
        p2.setBackgroundResource(DrawableIds.bg_overlay_button);
        p2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Any mode other than 2 makes switchViewMode go back to view mode 1, leaving
                // compare mode.
                switchViewMode(1, false);
            }
        });
        compareRow.addView(p2);
        compareRow.addView(new Space(ctx), bk1);
        LinearLayout.LayoutParams bn = new LinearLayout.LayoutParams(-2, -1);
        bn.setMarginStart(ResourceUtils.dpToPx(ctx, 4));
        compareToggleButton = ViewUtils.createImageButton(ctx);
        compareToggleButton.setImageDrawable(ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_compare_toggle, colorstatelist1));
        compareToggleButton.setBackgroundResource(DrawableIds.bg_overlay_button);
        // A selected toggle keeps compare sub-mode 3 active and disables the hold button, since
        // holding would have no effect. When it is deselected, sub-mode 2 returns and holding is
        // allowed again.
        compareToggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean flag = compareToggleButton.isSelected();
                flag = !flag;
                compareToggleButton.setSelected(flag);
                compareHoldButton.setEnabled(!flag);
                getPhotoView().setViewCompareMode(!flag ? 2 : 3);
            }
        });
        compareRow.addView(compareToggleButton, bn);
        compareHoldButton = ViewUtils.createImageButton(ctx);
        compareHoldButton.setImageDrawable(ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_compare_hold, colorstatelist1));
        compareHoldButton.setBackgroundResource(DrawableIds.bg_overlay_button);
        // Masked actions 0, 1, 2 and 3 are DOWN, UP, MOVE and CANCEL. While the button is pressed,
        // sub-mode 1 is shown; release or cancel goes back to 2. Returning false lets the button's
        // normal press handling still run.
        compareHoldButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionevent) {
                switch (motionevent.getActionMasked()) {
                    case 0:
                        view.setSelected(true);
                        getPhotoView().setViewCompareMode(1);
                        break;

                    case 1:
                    case 3:
                        view.setSelected(false);
                        getPhotoView().setViewCompareMode(2);
                        break;

                    case 2:
                    default:
                        break;
                }

                return false;
            }
        });
        compareRow.addView(compareHoldButton, bn);
        actionRow = new LinearLayout(ctx);
        actionRow.setOrientation(0);
        actionRow.setGravity(16);
        // Only bottom padding is applied, using the bottom_bar_padding dimension.
        actionRow.setPadding(0, 0, 0, i);
        getPhotoBottomPanel().addView(actionRow, paramFwW);
        addButton = ViewUtils.createImageButton(ctx);
        addButton.setImageDrawable(ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_add, colorstatelist));
        addButton.setMinimumWidth(ResourceUtils.dpToPx(ctx, 48));
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAddMenu();
            }
        });
        actionRow.addView(addButton, paramFWWw);
        optionsButton = ViewUtils.createImageButton(ctx);
        optionsButton.setImageDrawable(ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_info, colorstatelist));
        optionsButton.setMinimumWidth(ResourceUtils.dpToPx(ctx, 48));
        optionsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showOptionsDialog();
            }
        });
        actionRow.addView(optionsButton, paramFWWw);
        extraButton = ViewUtils.createButton(ctx);
        extraButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens the panel position manager's menu anchored on this button;
                // onFullScreenChanged lets the manager update the button.
                getPanelPositionManager().showMenu(view);
            }
        });
        actionRow.addView(extraButton, paramFWWw);
        View bh2 = new Space(ctx);
        actionRow.addView(bh2, paramWWfW1);
        compareButton = ViewUtils.createImageButton(ctx);
        compareButton.setImageDrawable(ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_compare, colorstatelist));
        compareButton.setMinimumWidth(ResourceUtils.dpToPx(ctx, 48));
        compareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Compare and split both enter view mode 2 but pass different justLoaded values,
                // which reach hasOriginal and setViewMode.
                switchViewMode(2, true);
            }
        });
        actionRow.addView(compareButton, paramFWWw);
        // The compare tooltip joins the strings numbered 87 and 90; the split tooltip uses 87
        // alone.
        ViewUtils.setTooltip(compareButton, (new StringBuilder()).append(ResourceUtils.getString(ctx, 87)).append(" - ").append(ResourceUtils.getString(ctx, 90)).toString());
        splitButton = ViewUtils.createImageButton(ctx);
        splitButton.setImageDrawable(ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_split, colorstatelist));
        splitButton.setMinimumWidth(ResourceUtils.dpToPx(ctx, 48));
        splitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                switchViewMode(2, false);
            }
        });
        actionRow.addView(splitButton, paramFWWw);
        ViewUtils.setTooltip(splitButton, (new StringBuilder()).append(ResourceUtils.getString(ctx, 87)).toString());
        undoButton = ViewUtils.createButton(ctx);
        undoButton.setSingleLine(true);
        undoButton.setCompoundDrawablesRelativeWithIntrinsicBounds(ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_undo, colorstatelist), null, null, null);
        undoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                (new BaseDialog(getContext())).runInBackground(new Runnable() {
                    public void run() {
                        getPhotoView().undo();
                    }
                });
            }
        });
        actionRow.addView(undoButton);
        redoButton = ViewUtils.createButton(ctx);
        redoButton.setSingleLine(true);
        redoButton.setCompoundDrawablesRelativeWithIntrinsicBounds(ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_redo, colorstatelist), null, null, null);
        redoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                (new BaseDialog(getContext())).runInBackground(new Runnable() {
                    public void run() {
                        getPhotoView().redo();
                    }
                });
            }
        });
        actionRow.addView(redoButton);
        // Sets the starting enabled state and count text, before any image is loaded.
        updateUndoRedo();
        // The top frame's width decides layoutMode through onLayoutChange.
        ab1.addOnLayoutChangeListener(this);
        topMenuRow = new LinearLayout(ctx);
        topMenuRow.setOrientation(0);
        topMenuRow.setVisibility(8);
        getBottomPanel().addView(topMenuRow, paramFwW);
        subMenuContainer = new LinearLayout(ctx);
        subMenuContainer.setOrientation(1);
        subMenuContainer.setVisibility(8);
        getBottomPanel().addView(subMenuContainer, paramFwW);
        menuHScroll = ViewUtils.createHorizontalScrollView(ctx);
        menuHScroll.setScrollbarFadingEnabled(false);
        topMenuRow.addView(menuHScroll, paramWWfW1);
        menuMargin = ResourceUtils.dpToPx(ctx, 6);
        filterMenuButton = ViewUtils.createImageButton(ctx);
        filterMenuButton.setImageDrawable(ResourceUtils.getDrawable(ctx, DrawableIds.ic_menu_grid));
        filterMenuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFilterGrid();
            }
        });
        LinearLayout.LayoutParams bo = new LinearLayout.LayoutParams(-2, -1);
        bo.bottomMargin = menuMargin;
        topMenuRow.addView(filterMenuButton, bo);
        menuScroll = new ScrollView(ctx);
        menuScroll.setScrollbarFadingEnabled(false);
        subMenuContainer.addView(menuScroll, paramWWfW1);
        FilterableSelection.SelectableItem[] aselectableitem = menuItems;
        int j = aselectableitem.length;
        // Creates one single-line, ellipsized button per tool entry and stores it on the entry,
        // where updateMenuSizes, onEvent and menuAdapter.buildViews find it.
        for (int k = 0; k < j; ++k) {
            FilterableSelection.SelectableItem g1 = aselectableitem[k];
            // Final copy so each click listener captures its own entry.
            final FilterableSelection.SelectableItem item = g1;
            AppCompatButton f15 = ViewUtils.createButton(ctx);
            f15.setText(ResourceUtils.getString(ctx, g1.getIndex()));
            f15.setSingleLine(true);
            f15.setEllipsize(TextUtils.TruncateAt.END);
            f15.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    navigate(item.getName());
                }
            });
            g1.setButton(f15);
        }

        closeSubMenuButton = ViewUtils.createImageButton(ctx);
        closeSubMenuButton.setImageDrawable(ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_customize, colorstatelist));
        closeSubMenuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                toggleSubMenu();
            }
        });
        // Kept hidden until onFullScreenChanged shows it outside full screen mode.
        closeSubMenuButton.setVisibility(8);
        // Needs the entry buttons, closeSubMenuButton and menuHScroll, so it must run after they
        // are created.
        updateMenuSizes();
        subMenuView = new SplitGridView(ctx, menuAdapter.buildViews(closeSubMenuButton), 1, 2);
        subMenuView.setLayoutParams(paramWWfW1);
        // Subscribes this panel to photo view event types 1, 2, 3 and 5 under its own name and id;
        // type 4 is registered with a null name and 65535 instead.
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 1, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 2, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 3, this);
        getPhotoView().addEventListener(null, 65535, 4, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 5, this);
        // Image content pasted or dropped onto the top panel goes through action 50, which inserts
        // the received URIs after the current image.
        ClipboardHelper.register(CoreActivity.getCoreActivity(ctx), getTopPanel(), new String[]{"image/*"}, new ClipboardHelper.PickResultListener() {
            public void onPicked(ArrayList list) {
                confirmAndRun(50, list, true);
            }
        });
    }

    /**
     * Returns whether the result belonged to this panel. ImagePicker first tries to read a URI for
     * the base request code 2000; when that base has request offset 2, the new item gets flag bit
     * 1. Otherwise request code 2010 with RESULT_OK (-1) is treated as a camera result, whose URI
     * the camera helper hands over.
     */
    private boolean handlePickResult(int requestCode, int resultCode, Intent data) {
        Uri uri = ImagePicker.getPickedUriWithConfig(2000, requestCode, resultCode, data, getPanelName());
        if (uri != null) {
            boolean flag = ImagePicker.getRequestOffset(2000, requestCode) == 2;
            selectImage(addUris(Collections.singletonList(uri), (byte) (!flag ? 0 : 1)), false);
            return true;
        } else if (requestCode == 2010 && resultCode == -1) {
            // A camera result is selected with justLoaded set to true, unlike the other picker
            // results.
            selectImage(addUris(Collections.singletonList(imagePicker.consumeUri(getContext())), (byte) 0), true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs a numbered action. 0 opens an image (openImageUri on API 29 and above, the document
     * picker below), 1 the photo picker sheet, 2 the camera, 4 the image browser, 5 the file
     * browser, 6 the new image dialog, and 7 pastes from the clipboard. 50 inserts the given list,
     * 98 and 99 step back or forward, and 100 finishes the activity. Any other code, such as 3,
     * does nothing.
     */
    private void runMenuAction(int n, ArrayList list) {
        if (n != 0) {
            if (n != 1) {
                if (n != 2) {
                    if (n != 4) {
                        if (n != 5) {
                            if (n != 6) {
                                if (n != 7) {
                                    if (n != 50) {
                                        if (n != 98) {
                                            if (n != 99) {
                                                if (n == 100) {
                                                    CoreActivity.requireCoreActivity(getContext()).finish();
                                                }
                                            } else if (imageItems.size() > 1 && currentIndex + 1 < imageItems.size()) {
                                                selectImage(currentIndex + 1, false);
                                            }
                                        } else if (imageItems.size() > 1 && currentIndex > 0) {
                                            selectImage(currentIndex - 1, false);
                                        }
                                    } else if (list != null && list.size() > 0) {
                                        selectImage(addUris(list, 0), false);
                                    }
                                } else {
                                    ClipboardHelper.pick(getContext(), (String) "image/*", new ClipboardHelper.PickResultListener() {
                                        public void onPicked(ArrayList list) {
                                            // Clipboard images are added with flag bit 1 set,
                                            // while dialog-created and list-inserted images use 0.
                                            selectImage(addUris(list, 1), false);
                                        }
                                    });
                                }
                            } else {
                                CreateImageDialog.showCreateImageDialog(getContext(), new CreateImageDialog.OnUriCreated() {
                                    public void onCreated(Uri uri) {
                                        selectImage(addUris(Collections.singletonList(uri), (byte) 0), false);
                                    }
                                });
                            }
                        } else {
                            ImagePicker.startFileBrowserWithConfig(CoreActivity.requireCoreActivity(getContext()), 2000, false, getPanelName());
                        }
                    } else {
                        ImagePicker.startImageBrowserWithConfig(CoreActivity.requireCoreActivity(getContext()), 2000, false, getPanelName());
                    }
                } else {
                    // The camera request uses code 2010, which handlePickResult checks; the last
                    // argument is true only while at most one image is listed.
                    imagePicker.launchCamera(CoreActivity.requireCoreActivity(getContext()), 2010, imageItems.size() <= 1);
                }
            } else {
                ImagePicker.showPhotoPickerSheetWithConfig(CoreActivity.requireCoreActivity(getContext()), 2000, false, getPanelName());
            }
        } else if (Build.VERSION.SDK_INT >= 29) {
            ImagePicker.openImageUri(CoreActivity.requireCoreActivity(getContext()), 2000, false, getPanelName());
        } else {
            ImagePicker.startDocumentPickerWithConfig(CoreActivity.requireCoreActivity(getContext()), 2000, false, getPanelName());
        }

    }

    /**
     * With confirm true, the action runs at once when the photo is unmodified or its bitmap is
     * missing or recycled, and otherwise after a discard prompt. With confirm false, as
     * confirmAndExit uses it, the prompt is always shown.
     */
    private void confirmAndRun(final int n, final ArrayList list, boolean confirm) {
        Context ctx = getContext();
        if (confirm) {
            Bitmap bitmapobj = getPhotoView().getBitmap();
            if (!getPhotoView().isModified() || bitmapobj == null || bitmapobj.isRecycled()) {
                runMenuAction(n, list);
                return;
            }
        }

        AlertDialogController dialog = new AlertDialogController(ctx);
        dialog.setMessage(ResourceUtils.getString(ctx, 360));
        dialog.setButtonText(1, ResourceUtils.getString(ctx, 52));
        dialog.setButtonText(0, ResourceUtils.getString(ctx, 365));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            public void onClick2(AlertDialogController d, int i) {
                d.dismiss();
                // Only button 0, labelled with string 365, runs the action; button 1 just closes
                // the prompt.
                if (i == 0) {
                    runMenuAction(n, list);
                }
            }
        });
        dialog.show();
    }

    /**
     * Returns false without changes when the photo view is already in mode n, which confirmAndExit
     * uses to choose between leaving compare mode and exiting. Mode 2 enters full screen with the
     * compare row. The compare sub-mode is 3 when the toggle is selected and an original exists,
     * and 2 otherwise. Any other n restores view mode 1 with sub-mode 2.
     */
    private boolean switchViewMode(int n, boolean justLoaded) {
        if (getPhotoView().getViewMode() == n) {
            return false;
        }

        byte b1;
        if (n == 2) {
            setFullScreenMode(true);
            compareRow.setVisibility(0);
            if (getPhotoView().hasOriginal(justLoaded)) {
                compareToggleButton.setEnabled(true);
                if (compareToggleButton.isSelected()) {
                    compareHoldButton.setEnabled(false);
                    b1 = 3;
                } else {
                    compareHoldButton.setEnabled(true);
                    b1 = 2;
                }
            } else {
                // Without an original image both compare buttons are disabled and sub-mode 2 is
                // used.
                compareToggleButton.setEnabled(false);
                compareHoldButton.setEnabled(false);
                b1 = 2;
            }

            // updateVisibility reads the compare row's visibility, so it must run after that
            // visibility is set.
            updateVisibility();
            getPhotoView().setViewMode(2, b1, justLoaded);
        } else {
            setFullScreenMode(false);
            compareRow.setVisibility(8);
            updateVisibility();
            getPhotoView().setViewMode(1, 2, false);
        }

        // The accept button's rule depends on the view mode just set.
        updateAcceptState();
        return true;
    }

    /**
     * Builds a three-tab info dialog where every tab shares one InfoModel built from the image's
     * metadata and the current item's saved edit state. Each tab gets its own adapter with two
     * flags: tab 0 (true, false), tab 1 (false, true) and tab 2 (true, true). Only the starting
     * tab is refreshed at once; the others refresh when the tab strip reports their text.
     */
    private void showOptionsDialog() {
        final Context ctx = getContext();
        final AlertDialogController dialog = new AlertDialogController(ctx);
        LinearLayout rootLayout = new LinearLayout(ctx);
        rootLayout.setOrientation(1);
        TabStripLayout tabStrip = new TabStripLayout(ctx);
        rootLayout.addView(tabStrip);
        int i = ResourceUtils.dpToPx(ctx, 8);
        ScrollContainer scrollContainer = new ScrollContainer(ctx);
        scrollContainer.setPadding(i, i, i, i);
        rootLayout.addView(scrollContainer, new LinearLayout.LayoutParams(-1, -1, 1.0F));
        final String[] tabTitles = new String[]{
                ResourceUtils.getString(ctx, 90),
                ResourceUtils.getString(ctx, 382),
                ResourceUtils.getString(ctx, 87)
        };
        final ExifInfoAdapter[] adapters = new ExifInfoAdapter[tabTitles.length];
        // Reads the current item's edit state, so currentIndex must point to a valid entry in
        // imageItems here.
        app.activity.ImageItem editState = ((ImageItem) this.imageItems.get(this.currentIndex)).editState;
        app.activity.ImageItem metadata = app.activity.ImageItem.fromMediaItem(ctx, this.getPhotoView().getImageInfo());
        ExifInfoAdapter.InfoModel infoModel = new ExifInfoAdapter.InfoModel(ctx, metadata, editState, 1);
        infoModel.loadRows(ctx);
        // The dialog opens on the second tab once a save has stored an edit state through the
        // Host's runTask, and on the first tab otherwise.
        int activeTab = editState != null ? 1 : 0;

        for (int j = 0; j < tabTitles.length; ++j) {
            RecyclerView recyclerView = ViewUtils.createHorizontalRecyclerView(ctx);
            ExifInfoAdapter adapter = new ExifInfoAdapter(ctx, infoModel, j != 1, j != 0);
            adapter.setupGrid(recyclerView);
            adapters[j] = adapter;
            scrollContainer.addView(recyclerView);
            tabStrip.addTab(tabTitles[j]);
        }

        tabStrip.setupWithPageLayout(scrollContainer);
        tabStrip.setSelectedItem(activeTab);
        adapters[activeTab].refresh();
        tabStrip.addTabTextListener(new TabStripLayout.OnTabTextListener() {
            public void onTabText(int index, String text) {
                if (index >= 0 && index < adapters.length) {
                    adapters[index].refresh();
                }

            }
        });
        ButtonBar buttonBar = new ButtonBar(ctx);
        buttonBar.addTextButton(ResourceUtils.getString(ctx, 330), DrawableIds.ic_clipboard, new View.OnClickListener() {
            public void onClick(View view) {
                // The selected tab is range-checked before its adapter's text is copied, and the
                // same check is used for sharing below.
                int selectedTab = tabStrip.getSelectedItem();
                if (selectedTab >= 0 && selectedTab < tabTitles.length) {
                    ClipboardHelper.copyText(dialog.getContext(), ResourceUtils.getString(ctx, 372), adapters[selectedTab].getText());
                }

            }
        });
        buttonBar.addTextButton(ResourceUtils.getString(ctx, 79), DrawableIds.ic_share, new View.OnClickListener() {
            public void onClick(View view) {
                int selectedTab = tabStrip.getSelectedItem();
                if (selectedTab >= 0 && selectedTab < tabTitles.length) {
                    picker.ImagePicker.shareText(ctx, null, adapters[selectedTab].getText());
                }

            }
        });
        dialog.setButtonText(0, ResourceUtils.getString(ctx, 49));
        dialog.setCustomView(rootLayout);
        dialog.addExtraView(buttonBar, true);
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            public void onClick2(AlertDialogController d, int i) {
                d.dismiss();
            }
        });
        dialog.setCustomViewMode(0);
        dialog.setPercents(100, -1);
        dialog.show();
    }

    /**
     * Opens the adapter's selection dialog. On any change the grid is rebuilt and the selected
     * names are saved through AppSettings, where onCreatePanel reads them back.
     */
    private void toggleSubMenu() {
        menuAdapter.showSelectionDialog(getContext(), new FilterableSelection.SelectionCallback() {
            public void onSelectionChanged() {
                subMenuView.setViews(menuAdapter.buildViews(closeSubMenuButton));
                AppSettings.setMenuOrder(menuAdapter.getSelectedNames());
            }
        });
    }

    /**
     * Lays out the selected tool entries three per row in a popup, followed by a customize button
     * that fills the rest of the last row. With 5 entries, l is 2 after the loop, so the button
     * takes weight 1 in the second row. With 6 entries, l is 3, so it gets a new row with weight
     * 3, spanning the full width.
     */
    private void showFilterGrid() {
        final Context ctx = getContext();
        final DropdownPopup popup = new DropdownPopup(ctx);
        LinearLayout rootLayout = new LinearLayout(ctx);
        rootLayout.setOrientation(1);
        // Buttons are at least 120 dp wide on screen tier 2 or above and 100 dp otherwise, and at
        // least 48 dp high.
        int i = ResourceUtils.dpToPx(ctx, DeviceInfo.getScreenTier(ctx) >= 2 ? 120 : 100);
        int j = ResourceUtils.dpToPx(ctx, 48);
        FilterableSelection.SelectableItem[] selectedItems = menuAdapter.getSelectedItems();
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
        LinearLayout group = null;
        int l = 0;

        // three buttons per row
        for (final FilterableSelection.SelectableItem item : selectedItems) {
            // A new row starts for the first entry and after every third one.
            if (group == null || l == 3) {
                group = new LinearLayout(ctx);
                group.setOrientation(0);
                rootLayout.addView(group);
                l = 0;
            }

            AppCompatButton button = ViewUtils.createButton(ctx);
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setMinimumWidth(i);
            button.setMinimumHeight(j);
            button.setText(ResourceUtils.getString(ctx, item.getIndex()));
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    popup.dismiss();
                    navigate(item.getName());
                }
            });
            group.addView(button, buttonParams);
            ++l;
        }

        // New params are needed because the previous object is shared by every entry button and
        // its weight is about to change.
        buttonParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
        // Zero entries also reach this branch, so group is never null when the customize button is
        // added.
        if (l % 3 == 0) {
            group = new LinearLayout(ctx);
            group.setOrientation(0);
            rootLayout.addView(group);
            buttonParams.weight = 3.0F;
        } else {
            buttonParams.weight = (float) (3 - l);
        }

        AppCompatImageButton closeButton = ViewUtils.createImageButton(ctx);
        closeButton.setImageDrawable(ResourceUtils.getDrawable(ctx, DrawableIds.ic_customize));
        closeButton.setMinimumWidth(i);
        closeButton.setMinimumHeight(j);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                popup.dismiss();
                toggleSubMenu();
            }
        });
        group.addView(closeButton, buttonParams);
        popup.setContentView(rootLayout);
        popup.showAboveAt(filterMenuButton, 3, 12);
    }

    /**
     * Lists the add sources using ids that match the runMenuAction codes, then passes the clicked
     * value to confirmAndRun with confirmation, so unsaved edits are protected before a new image
     * loads.
     */
    private void showAddMenu() {
        Context ctx = getContext();
        DropdownPopup popup = new DropdownPopup(ctx);
        ColorStateList colorstatelist = ResourceUtils.getIconTint(ctx);
        ArrayList list = new ArrayList();
        list.add(new DropdownPopup.PopupItem(0, ResourceUtils.getString(ctx, 210), ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_open_file, colorstatelist)));
        // The entry with id 1 exists only on API 29 and above, and the folder entry with id 5 only
        // below it.
        if (Build.VERSION.SDK_INT >= 29) {
            list.add(new DropdownPopup.PopupItem(1, ResourceUtils.getString(ctx, 211), ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_open_document, colorstatelist)));
        }

        list.add(new DropdownPopup.PopupItem(2, ResourceUtils.getString(ctx, 212), ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_camera, colorstatelist)));
        boolean enableBuiltinPicker = false;
        // On API 33 and above, a nonzero remote config value for this key removes the gallery
        // entry with id 4.
        if (Build.VERSION.SDK_INT >= 33) {
            long longValue = RemoteConfig.getLong("builtin_image_picker_home");
            if (longValue != 0) {
                enableBuiltinPicker = true;
            }
        }
        if (!enableBuiltinPicker) {
            list.add(new DropdownPopup.PopupItem(4, ResourceUtils.getString(ctx, 227), ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_gallery, colorstatelist)));
        }

        if (Build.VERSION.SDK_INT < 29) {
            list.add(new DropdownPopup.PopupItem(5, ResourceUtils.getString(ctx, 213), ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_folder, colorstatelist)));
        }

        list.add(new DropdownPopup.PopupItem(6, ResourceUtils.getString(ctx, 214), ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_new_image, colorstatelist)));
        list.add(new DropdownPopup.PopupItem(7, ResourceUtils.getString(ctx, 329), ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_clipboard, colorstatelist)));
        int k = ResourceUtils.dpToPx(ctx, 24);
        int count = list.size();
        DropdownPopup.PopupItem[] aitem = new DropdownPopup.PopupItem[count];

        for (int j = 0; j < count; ++j) {
            DropdownPopup.PopupItem i = (DropdownPopup.PopupItem) list.get(j);
            // Every icon is bounded to a 24 dp square.
            i.setIconBounds(0, 0, k, k);
            aitem[j] = i;
        }

        popup.setItems(aitem, new DropdownPopup.OnItemClickListener() {
            public void onItemClick(DropdownPopup d, int i) {
                confirmAndRun(i, null, true);
            }
        });
        popup.showAboveAt(addButton, 1, 9);
    }

    /**
     * Screens at least 480 dp wide get 76 dp minimum button widths, narrower ones 60 dp. Screens
     * at least 720 dp tall get a 48 dp row height, shorter ones 40 dp, plus menuMargin on the
     * horizontal scroller. For example, a 400 by 800 dp screen gets 60 dp buttons and a scroller
     * at least 48 dp plus 6 dp high.
     */
    private void updateMenuSizes() {
        Context ctx = getContext();
        int i = DeviceInfo.getScreenWidthDp(ctx);
        int j = DeviceInfo.getScreenHeightDp(ctx);
        int minHeight;
        // i is reused: it first holds the width in dp, then the button width in pixels.
        if (i >= 480) {
            i = ResourceUtils.dpToPx(ctx, 76);
        } else {
            i = ResourceUtils.dpToPx(ctx, 60);
        }

        if (j >= 720) {
            minHeight = ResourceUtils.dpToPx(ctx, 48);
        } else {
            minHeight = ResourceUtils.dpToPx(ctx, 40);
        }

        FilterableSelection.SelectableItem[] aselectableitem = menuItems;
        int k = aselectableitem.length;
        int i1 = 0;

        while (true) {
            if (i1 >= k) {
                closeSubMenuButton.setMinimumWidth(i);
                menuHScroll.setMinimumHeight(minHeight + menuMargin);
                return;
            }

            FilterableSelection.SelectableItem item = aselectableitem[i1];
            item.getButton().setMinimumWidth(i);
            ++i1;
        }
    }

    /**
     * Outside view mode 1, accepting is always enabled. In mode 1, it is enabled only when the
     * photo is modified and its bitmap exists and is not recycled.
     */
    private void updateAcceptState() {
        if (getPhotoView().getViewMode() != 1) {
            setEditingEnabled(true);
        } else {
            Bitmap bitmapobj = getPhotoView().getBitmap();
            if (getPhotoView().isModified() && bitmapobj != null && !bitmapobj.isRecycled()) {
                setEditingEnabled(true);
            } else {
                setEditingEnabled(false);
            }
        }
    }

    /**
     * Each label shows the 1-based number of the page it leads to. With currentIndex 2 of 5
     * images, previous reads "2/5" and next reads "4/5". A button is disabled and hidden when it
     * has no target.
     */
    private void updatePageButtons() {
        int i = imageItems.size();
        boolean prevEnabled = currentIndex - 1 >= 0;
        prevPageButton.setText((new StringBuilder()).append(currentIndex).append("/").append(i).toString());
        prevPageButton.setEnabled(prevEnabled);
        prevPageButton.setVisibility(!prevEnabled ? 8 : 0);
        boolean nextEnabled = currentIndex + 1 < i;
        nextPageButton.setText((new StringBuilder()).append(currentIndex + 2).append("/").append(i).toString());
        nextPageButton.setEnabled(nextEnabled);
        nextPageButton.setVisibility(!nextEnabled ? 8 : 0);
    }

    /**
     * Compare mode hides page navigation. The compact row is shown only in the narrow layout and
     * only while comparing, which is when it carries undo and redo.
     */
    private void updateVisibility() {
        boolean compareVisible = compareRow.getVisibility() == 0;
        boolean pageNavVisible = imageItems.size() > 1;
        pageNavRow.setVisibility(!pageNavVisible || compareVisible ? 8 : 0);
        compactActionRow.setVisibility(layoutMode != 1 || !compareVisible ? 8 : 0);
    }

    /**
     * The split button needs an original image; the undo and redo counts are padded with spaces to
     * serve as button text.
     */
    private void updateUndoRedo() {
        int i = getPhotoView().getUndoCount();
        boolean flag = getPhotoView().hasOriginal(false);
        splitButton.setEnabled(flag);
        undoButton.setEnabled(i > 0);
        undoButton.setText((new StringBuilder()).append(" ").append(i).append(" ").toString());
        i = getPhotoView().getRedoCount();
        redoButton.setEnabled(i > 0);
        redoButton.setText((new StringBuilder()).append(" ").append(i).append(" ").toString());
    }

    /**
     * Ignores indexes outside the list. The PhotoLoader callback sets the index whatever the load
     * result, so the page buttons follow the requested image.
     */
    private void loadImageAt(final int i, final boolean needsReload) {
        if (i >= 0 && i < imageItems.size()) {
            ImageItem item = (ImageItem) imageItems.get(i);
            imageLoader.load(item.uri, needsReload, new PhotoLoader.LoadCallback() {
                public void onLoaded(boolean z1, Uri uri) {
                    setCurrentIndex(i);
                }
            });
        }
    }

    /**
     * Besides moving the index, this restores the save panel's save method and clears currentPath,
     * so choices made for one image do not apply to the next.
     */
    private void setCurrentIndex(int i) {
        currentIndex = i;
        updatePageButtons();
        editorHost.restoreSaveMethod();
        currentPath = null;
    }

    /**
     * Ignores out-of-range indexes, including the -1 that addUris returns for an empty list. If
     * FileUriGuard rejects the item's URI, the loader is reset and only the index moves. Otherwise
     * ImageLoader.load runs first and its callback starts loadImageAt, so the index changes only
     * after both stages finish.
     */
    private void selectImage(final int n, final boolean justLoaded) {
        if (n >= 0 && n < imageItems.size()) {
            if (FileUriGuard.rejectFileUri(getContext(), ((ImageItem) imageItems.get(n)).uri)) {
                imageLoader.reset();
                setCurrentIndex(n);
            } else {
                ImageLoader.load(getContext(), 0, ((ImageItem) imageItems.get(n)).uri, true, true, new ImageLoader.ImageLoadCallback() {
                    public void onLoaded(boolean flag) {
                        loadImageAt(n, justLoaded);
                    }
                });
            }

        }
    }

    @Override
    public void onRestoreState(Bundle bundle) {
        super.onRestoreState(bundle);
        // Brings back the camera helper's pending state so a camera result delivered after
        // recreation can still be consumed.
        imagePicker.restoreState(bundle);
    }

    @Override
    public void onCreatePanel() {
        super.onCreatePanel();
        // The grid is rebuilt only when applying the saved menu order reports a change.
        if (menuAdapter.filterItems(AppSettings.getMenuOrder())) {
            subMenuView.setViews(menuAdapter.buildViews(closeSubMenuButton));
        }

        updateUndoRedo();
    }

    /**
     * Replaces the whole list with one item; flag true sets bit 1 on it regardless of its URI
     * scheme.
     */
    public void loadImage(Uri uri, boolean flag, boolean justLoaded) {
        Logger.debug(this, (new StringBuilder()).append("loadImage: uri=").append(uri).toString());
        currentIndex = 0;
        imageItems.clear();
        ImageItem item = new ImageItem(uri);
        if (flag) {
            item.setFlag((byte) 1, true);
        }

        imageItems.add(item);
        updateVisibility();
        selectImage(currentIndex, justLoaded);
    }

    /**
     * Writes the picker and save panel state to the outer bundle, then a nested bundle under the
     * panel name with the photo view state, the windowed image list and the loaded flag. The
     * scroll offsets go to the outer bundle, which is where restoreFromState reads them.
     */
    @Override
    public void onSaveState(Bundle bundle) {
        super.onSaveState(bundle);
        imagePicker.saveState(bundle);
        editorHost.saveState(bundle);
        Bundle bundle1 = new Bundle();
        getPhotoView().saveState(bundle1);
        // Only a window of up to 30 items around the current one is stored, with the index rebased
        // into that window.
        ImageListState listState = new ImageListState(imageItems, currentIndex);
        bundle1.putParcelable("uriList", listState);
        bundle1.putBoolean("loaded", getPhotoView().isLoaded());
        bundle.putBundle(getPanelName(), bundle1);
        if (menuHScroll.getChildCount() > 0) {
            bundle.putInt("Menu.H.ScrollX", menuHScroll.getScrollX());
        }

        if (menuScroll.getChildCount() > 0) {
            bundle.putInt("Menu.V.ScrollY", menuScroll.getScrollY());
        }

    }

    /**
     * Rebuilds the list from the given URIs; a null or empty list still leaves one item with a
     * null URI, so index 0 can always be selected.
     */
    public void loadImages(ArrayList uris, boolean supportress) {
        Logger.debug(this, (new StringBuilder()).append("loadImage: uri=").append(uris).toString());
        currentIndex = 0;
        imageItems.clear();
        if (uris != null) {
            ArrayList arraylist = uris;
            int j = uris.size();

            for (int i = 0; i < j; ++i) {
                Uri uri = (Uri) arraylist.get(i);
                ImageItem item = new ImageItem(uri);
                // supportress true sets bit 1 on every item, just as flag does in loadImage.
                if (supportress) {
                    item.setFlag((byte) 1, true);
                }

                imageItems.add(item);
            }
        }

        if (imageItems.size() <= 0) {
            imageItems.add(new ImageItem(null));
        }

        updateVisibility();
        selectImage(currentIndex, false);
    }

    /**
     * Returns false when the bundle has no state for this panel or no non-empty image list; the
     * list and path have been cleared by then either way. A pending picker or camera result takes
     * priority: once handled, that image is selected instead of restoring. A loaded photo is then
     * restored, and otherwise only the page buttons are refreshed.
     */
    public boolean restoreFromState(final ActivityResult restoreParam) {
        Logger.debug(this, (new StringBuilder()).append("loadImageFromLastState: restoreParam=").append(restoreParam).toString());
        editorHost.setPendingState(restoreParam);
        currentIndex = 0;
        imageItems.clear();
        currentPath = null;
        final Bundle bundle = restoreParam.bundle;
        final Bundle state = bundle.getBundle(getPanelName());
        if (state == null) {
            return false;
        } else {
            // The parcelled list is a private class of this file, so the bundle needs this class
            // loader to rebuild it.
            state.setClassLoader(this.getClass().getClassLoader());
            if (state.containsKey("uriList")) {
                ImageListState listState = BundleCompat.getParcelable(state, "uriList", ImageListState.class);
                if (listState != null && listState.images.size() > 0) {
                    imageItems.addAll(listState.images);
                    currentIndex = listState.index;
                    updateVisibility();
                    if (restoreParam.hasResult) {
                        if (handlePickResult(restoreParam.requestCode, restoreParam.resultCode,
                                restoreParam.data)) {
                            return true;
                        }

                        // An activity result that handlePickResult did not take is passed to the
                        // error helper by request code, and restoring continues.
                        ErrorHelper.handleErrorCode(getContext(), restoreParam.requestCode);
                    }

                    if (state.getBoolean("loaded", false)) {
                        final ColorMode.RestoreResult info = getPhotoView().prepareRestore(state);
                        // An incomplete restore falls back to reloading the image from its URI,
                        // using the reload flag that prepareRestore reported.
                        if (!info.isComplete()) {
                            selectImage(currentIndex, info.needsReload);
                            return true;
                        } else {
                            // A one-element array lets the background Runnable report an exception
                            // to the dismiss callback, since a lambda or inner class cannot assign
                            // a local variable.
                            final LException[] errs = new LException[]{null};
                            BaseDialog dialog = new BaseDialog(getContext());
                            // Runs after the background restore. It restores the menu scroll
                            // offsets from the outer bundle, which default to 0 if absent. Then,
                            // on error it reloads the image, and otherwise it finishes the restore
                            // and restores the action listener and save method.
                            dialog.setDismissCallback(new BaseDialog.DismissCallback() {
                                public void onDismiss(BaseDialog d) {
                                    updatePageButtons();
                                    if (menuHScroll.getChildCount() > 0) {
                                        menuHScroll.setScrollX(bundle.getInt("Menu.H.ScrollX"));
                                    }

                                    if (menuScroll.getChildCount() > 0) {
                                        menuScroll.setScrollY(bundle.getInt("Menu.V.ScrollY"));
                                    }

                                    if (errs[0] != null) {
                                        selectImage(currentIndex, info.needsReload);
                                    } else {
                                        getPhotoView().finishRestore(info);
                                        setActionListener(restoreParam);
                                        editorHost.restoreSaveMethod();
                                    }

                                }
                            });
                            dialog.runInBackground(new Runnable() {
                                public void run() {
                                    try {
                                        getPhotoView().restore(info);
                                    } catch (LException e) {
                                        // The photo view is cleared on failure so no partly
                                        // restored image remains before the reload in the dismiss
                                        // callback.
                                        getPhotoView().clear();
                                        errs[0] = e;
                                    }

                                }
                            });
                        }
                    } else {
                        // The photo was not loaded when saved, so nothing is loaded here; only the
                        // page buttons reflect the restored list.
                        updatePageButtons();
                    }

                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    @Override
    public void onFullScreenChanged(boolean flag) {
        super.onFullScreenChanged(flag);
        updateMenuSizes();
        ViewUtils.removeFromParent(subMenuView);
        if (flag) {
            topMenuRow.setVisibility(0);
            subMenuContainer.setVisibility(8);
            closeSubMenuButton.setVisibility(8);
            subMenuView.setPadding(0, 0, 0, menuMargin);
            menuHScroll.addView(subMenuView);
        } else {
            topMenuRow.setVisibility(8);
            subMenuContainer.setVisibility(0);
            closeSubMenuButton.setVisibility(0);
            subMenuView.setPadding(0, 0, 0, 0);
            menuScroll.addView(subMenuView);
        }

        subMenuView.arrangeViews(flag);
        getPanelPositionManager().updateButton(extraButton);
    }

    /**
     * Only message 0 from this panel's own handler is handled. The buttons are removed from their
     * parent before being added, because a view with a parent cannot be added to another one. In
     * the narrow layout the compact row gets bottom padding equal to the action row's current
     * height.
     */
    @Override
    public void onMessage2(WeakHandler w1, Message message) {
        if (w1 == handler) {
            switch (message.what) {
                case 0:
                    if (layoutMode == 1) {
                        ViewUtils.removeFromParent(undoButton);
                        ViewUtils.removeFromParent(redoButton);
                        compactActionRow.addView(undoButton);
                        compactActionRow.addView(redoButton);
                        compactActionRow.setPadding(0, 0, 0, actionRow.getHeight());
                    } else {
                        ViewUtils.removeFromParent(undoButton);
                        ViewUtils.removeFromParent(redoButton);
                        actionRow.addView(undoButton);
                        actionRow.addView(redoButton);
                    }

                    updateVisibility();
                default:
                    break;
            }
        }

    }

    /**
     * Types 1 and 4 refresh the size text and enable or disable the tool and info controls
     * depending on whether a photo is loaded; type 1 also hides the compare row. Type 2 leaves
     * full screen. Type 3 sets the title from the image name and logs an event for RGB_565
     * bitmaps. Type 5 passes its integer to setZoom.
     */
    @Override
    public void onEvent(EditEvent event) {
        super.onEvent(event);
        int i = event.type;
        switch (i) {
            case 1:
            case 4:
                // The same enabled state is applied to every tool button, the grid button, the
                // info and compare buttons and the right action button.
                setActionViewFlags(true, false);
                setTitleExtraText2(getActionText(getPhotoView().getBitmapWidth(), getPhotoView().getBitmapHeight(), false));
                if (getPhotoView().isLoaded()) {
                    setRightButtonEnabled2(true);
                    optionsButton.setEnabled(true);
                    compareButton.setEnabled(true);
                    FilterableSelection.SelectableItem[] k = menuItems;
                    i = k.length;

                    for (int index = 0; index < i; ++index) {
                        FilterableSelection.SelectableItem item = k[index];
                        item.getButton().setEnabled(true);
                    }

                    filterMenuButton.setEnabled(true);
                } else {
                    setRightButtonEnabled2(false);
                    optionsButton.setEnabled(false);
                    compareButton.setEnabled(false);
                    FilterableSelection.SelectableItem[] k = menuItems;
                    i = k.length;

                    for (int index = 0; index < i; ++index) {
                        FilterableSelection.SelectableItem item = k[index];
                        item.getButton().setEnabled(false);
                    }

                    filterMenuButton.setEnabled(false);
                }

                updateUndoRedo();
                // Only type 1 hides the compare row here; its visibility does not go through
                // switchViewMode at this point.
                if (event.type == 1) {
                    compareRow.setVisibility(8);
                }

                updateAcceptState();
                break;
            case 2:
                setFullScreenMode(false);
                break;
            case 3:
                setTitle("", getPhotoView().getImageInfo().getName());
                setTitleExtraText2(getActionText(getPhotoView().getBitmapWidth(), getPhotoView().getBitmapHeight(), false));
                if (getPhotoView().getBitmapConfig() == Bitmap.Config.RGB_565) {
                    EventReporter.track(getContext(), "editor-bitmap-rgb565");
                }

                updateAcceptState();
                break;
            case 5:
                setZoom(event.argInt);
        }

    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public String getPanelName() {
        return "Home";
    }

    @Override
    public int getPanelId() {
        return 1;
    }

    /**
     * The width is converted to dp, and widths under 315 dp select layoutMode 1; for example, a
     * 300 dp width gives 1 and a 360 dp width gives 0. A change removes any pending message 0 and
     * posts a new one 200 ms later, so a burst of layout passes moves the buttons only once, using
     * the last mode.
     */
    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Layouts with a negative width are ignored.
        if (right >= left) {
            // narrow layouts move undo/redo into the compact row
            int i;
            if (ResourceUtils.pxToDp(getContext(), right - left) < 315) {
                i = 1;
            } else {
                i = 0;
            }

            if (i != layoutMode) {
                layoutMode = i;
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 200L);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result is offered to handlePickResult, which ignores request codes it does not know.
        handlePickResult(requestCode, resultCode, data);
    }

    /**
     * The first back press only leaves compare mode. When already in view mode 1, action 100 is
     * queued with confirm false, so the discard prompt is always shown before the activity
     * finishes.
     */
    @Override
    public void confirmAndExit() {
        if (!switchViewMode(1, false)) {
            confirmAndRun(100, null, false);
        }
    }

    /**
     * One listed image: its URI (null for the empty placeholder), a flags int in which bit 1 is
     * read by the Host's isAdvancedMode, and the state returned from a save.
     */
    private static class ImageItem {
        public int flags;
        public Uri uri;
        public app.activity.ImageItem editState;

        /**
         * Derives flag bit 1 from the URI. It stays clear for file URIs and for content URIs from
         * authorities other than the two fixed ones or those ImageLoader reports as internal. It
         * is set for those internal ones, for any other scheme and for a null URI.
         */
        public ImageItem(Uri u) {
            uri = u;
            editState = null;
            int external;
            if (u != null) {
                String s = u.getScheme();
                if ("file".equals(s)) {
                    external = 1;
                } else if (!"content".equals(s)) {
                    external = 0;
                } else {
                    s = u.getAuthority();
                    if ("com.example.photoeditor".equals(s) || "com.example.photoeditor.provider".equals(s) || ImageLoader.isInternalUri(u)) {
                        external = 0;
                    } else {
                        external = 1;
                    }
                }
            } else {
                external = 0;
            }

            // bit 1 stays clear for files and for content from other providers
            flags = external ^ 1;
        }

        /**
         * Used when unparcelling, so the stored flags are kept without checking the URI scheme
         * again.
         */
        public ImageItem(Uri u, int initFlags) {
            uri = u;
            flags = initFlags;
            editState = null;
        }

        public void setFlag(int flag, boolean isSet) {
            // Sets or clears only the given bits, leaving the others as they were.
            if (isSet) {
                flags |= flag;
            } else {
                flags &= ~flag;
            }

        }
    }

    /**
     * Parcels the image list as the index, the count, then each URI as a string (which may be
     * null) followed by its flags. The edit state is not written, so restored items start without
     * one.
     */
    private static class ImageListState implements Parcelable {
        public static final Parcelable.Creator<ImageListState> CREATOR = new Parcelable.Creator<ImageListState>() {
            public ImageListState createFromParcel(Parcel dest) {
                return new ImageListState(dest);
            }

            public ImageListState[] newArray(int n) {
                return new ImageListState[n];
            }
        };
        public final ArrayList images;
        public final int index;

        /**
         * Reads fields in the same order writeToParcel writes them; if reading fails, the error is
         * logged and the items read so far are kept.
         */
        protected ImageListState(Parcel src) {
            ArrayList arraylist = new ArrayList();
            int i = 0;

            try {
                i = src.readInt();
                int size = src.readInt();

                for (int offset = 0; offset < size; ++offset) {
                    String str = src.readString();
                    int itemFlags = src.readInt();
                    ImageItem item = new ImageItem(str != null ? Uri.parse(str) : null, itemFlags);
                    arraylist.add(item);
                }
            } catch (Exception e1) {
                Logger.error(e1);
            }

            images = arraylist;
            // Clamps the stored index into the range of the items actually read.
            this.index = Math.min(Math.max(0, i), images.size() - 1);
        }

        // keeps at most 30 items around the current one
        public ImageListState(ArrayList list, int index) {
            // The window starts 15 items before the current one, clamped at 0, and ends 29 items
            // later, clamped at the last index. With 100 items and index 50 it keeps items 35 to
            // 64 with selected 15; with index 5 it keeps 0 to 29 with selected 5.
            int begin = index - 15;
            int selected = 0;
            if (begin < 0) {
                begin = 0;
            }

            int end = begin + 29;
            if (end >= list.size()) {
                end = list.size() - 1;
            }

            ArrayList arraylist = new ArrayList();

            for (int offset = begin; offset <= end; ++offset) {
                ImageItem item = (ImageItem) list.get(offset);
                arraylist.add(item);
                if (offset == index) {
                    // The selected index is rebased to the item's position inside the window.
                    selected = arraylist.size() - 1;
                }
            }

            images = arraylist;
            this.index = selected;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order here must match the order the parcel constructor reads.
            dest.writeInt(index);
            dest.writeInt(images.size());
            ArrayList arraylist = images;
            int j = images.size();

            for (int i = 0; i < j; ++i) {
                ImageItem item = (ImageItem) arraylist.get(i);
                Uri uri = item.uri;
                String str = uri != null ? uri.toString() : null;
                dest.writeString(str);
                int f = item.flags;
                dest.writeInt(f);
            }
        }
    }
}
