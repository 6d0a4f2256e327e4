/*
 * Builds menu content from PopupItem arrays, as a vertical list or a fixed-width grid inside a
 * ScrollView, or accepts any view, and shows it in a PopupWindow anchored to a view in one of
 * three ways. Each show call records its arguments and showMode, creates a fresh window around
 * contentView and registers it with DialogManager as an overlay. The window's dismiss listener
 * clears the window, tells dismissCallback and removes the overlay. relayout replays the last show
 * call when no window is open. Content must be set before any show, since every show measures
 * contentView.
 */
package lib.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import app.storage.DeviceInfo;
import logging.Logger;
import app.resources.ThemeColors;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.resources3.StyleIds;
import app.stringkeys.ResourceUtils;

import java.lang.ref.WeakReference;

public class DropdownPopup implements OverlayHost {
    /**
     * One menu entry: a non-negative itemId makes a clickable text row and a negative id a
     * separator, while customView, when set, is placed as it is in list mode; enabled and selected
     * become the row view's states.
     */
    public static class PopupItem {
        private Drawable icon;
        private int itemId;
        private String title;
        private View customView;
        private boolean enabled;
        private boolean selected;

        /**
         * Id -1 and disabled: in list mode this entry becomes a divider, in grid mode an empty
         * cell.
         */
        public PopupItem() {
            this.itemId = -1;
            this.title = "";
            this.icon = null;
            this.enabled = false;
            this.selected = false;
            this.customView = null;
        }

        public PopupItem(int itemId, String title) {
            this.itemId = itemId;
            this.title = title;
            this.icon = null;
            this.enabled = true;
            this.selected = false;
            this.customView = null;
        }

        public PopupItem(int itemId, String title, Drawable icon) {
            this.itemId = itemId;
            this.title = title;
            this.icon = icon;
            this.enabled = true;
            this.selected = false;
            this.customView = null;
        }

        /**
         * The id stays -1, so in grid mode this entry gets no view and only takes a cell; in list
         * mode the view itself is added.
         */
        public PopupItem(View customView) {
            this.itemId = -1;
            this.title = "";
            this.icon = null;
            this.enabled = true;
            this.selected = false;
            this.customView = customView;
        }

        /**
         * Non-empty bounds make buildItems keep them instead of the icon's intrinsic size; does
         * nothing when there is no icon.
         */
        public void setIconBounds(int left, int top, int right, int bottom) {
            if (this.icon != null) {
                this.icon.setBounds(left, top, right, bottom);
            }
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    public static interface OnDismissCallback {
        public void onDismissed(DropdownPopup entry);
    }

    public static interface OnItemClickListener {
        public void onItemClick(DropdownPopup entry, int itemId);
    }

    public static interface OnShowListener {
        public void onShow(DropdownPopup entry);
    }

    protected OnDismissCallback dismissCallback;
    protected View contentView;
    protected Context context;
    protected OnShowListener showListener;
    /**
     * Held weakly, so a remembered anchor is not kept alive for relayout; once it has been
     * collected, relayout shows nothing.
     */
    private WeakReference anchorRef;
    private PopupWindow popupWindow;
    // 1 = drop down, 2 = aligned drop down, 3 = at location; used by relayout()
    private int showMode;
    /**
     * The fields from gravity through preferAbove hold the last show call's arguments as passed,
     * before direction resolution, so relayout can replay them.
     */
    private int gravity;
    private int anchorFlags;
    private int gravityX;

    private int xOffset;
    private int yOffset;
    private boolean preferAbove;
    private final PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            // Clearing the window first lets relayout show again and turns dismissWindow into a
            // no-op; a failing dismissCallback is ignored, so the overlay is still removed.
            DropdownPopup.this.popupWindow = null;
            OnDismissCallback dismissCallback = DropdownPopup.this.dismissCallback;
            if (dismissCallback != null) {
                try {
                    dismissCallback.onDismissed(DropdownPopup.this);
                } catch (Exception ignored) {
                }
            }

            DialogManager.removeOverlay(DropdownPopup.this.context, DropdownPopup.this);
        }
    };

    private void createWindow() {
        // contentView may still sit in an earlier window's hierarchy, and a view can have only one
        // parent, so it is detached before going into the new window.
        ViewUtils.removeFromParent(this.contentView);
        PopupWindow window = new PopupWindow(this.context, null, ThemeColors.popupWindowStyle);
        window.setTouchable(true);
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        window.setOnDismissListener(this.dismissListener);
        window.setWidth(-2);
        window.setHeight(-2);
        window.setSoftInputMode(3);

        try {
            // Where the platform lacks this method, the error is logged and the window keeps its
            // default.
            window.setAttachedInDecor(false);
        } catch (NoSuchMethodError err) {
            Logger.error(err);
        }

        window.setContentView(this.contentView);
        this.popupWindow = window;
        // Each new window registers one overlay, which the dismiss listener removes.
        DialogManager.addOverlay(this.context, this, false);
    }

    public DropdownPopup(Context context) {
        this.context = context;
    }

    /**
     * Changes only the first item with a matching id; unknown ids leave the array unchanged. Rows
     * copy the state when buildItems creates them, so only rows built afterwards show the change.
     */
    public static void setItemEnabled(PopupItem[] items, int itemId, boolean enabled) {
        for (int i = 0; i < items.length; ++i) {
            if (items[i].itemId == itemId) {
                items[i].setEnabled(enabled);
                break;
            }
        }

    }

    public static void setItemSelected(PopupItem[] items, int itemId, boolean selected) {
        for (int i = 0; i < items.length; ++i) {
            if (items[i].itemId == itemId) {
                items[i].setSelected(selected);
                break;
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void dismiss() {
        this.dismissWindow();
    }

    @Override
    public boolean handleBack() {
        return false;
    }

    /**
     * Clears the window even if dismiss throws; a normal dismiss also runs dismissListener, which
     * clears the same field.
     */
    public void dismissWindow() {
        if (this.popupWindow != null) {
            try {
                this.popupWindow.dismiss();
            } catch (Throwable e) {
                Logger.error(e);
            }

            this.popupWindow = null;
        }

    }

    /**
     * Takes 4dp off the width but never returns less than 1: at density 2, 200px gives 192px and
     * 5px gives 1.
     */
    public int adjustWidth(int width) {
        return Math.max(width - ResourceUtils.dpToPx(this.context, 4), 1);
    }

    /**
     * Rebuilds the content view from items: more than 1 column gives a GridLayout, otherwise a
     * vertical list. maxLines 1 forces a single line, larger values cap the line count, and 0 or
     * less leaves text unlimited. The result is only stored, so it appears on the next show call.
     */
    public void buildItems(PopupItem[] items, int columns, int maxLines, final OnItemClickListener listener) {
        TextView[] gridViews;
        int idx;
        ViewGroup itemLayout;
        final ColorStateList textColors = ResourceUtils.getTextColors(this.context);
        final int menuItemMinHeight = ResourceUtils.getDimensionPixelSize(this.context, DimenIds.menuItemMinHeight);
        final int itemPadding = ResourceUtils.getDimensionPixelSize(this.context, DimenIds.menuItemPadding);
        final int layoutPaddingH = ResourceUtils.getDimensionPixelSize(this.context, DimenIds.menuGridItemPadding);
        int iconPadding = ResourceUtils.dpToPx(this.context, 8);
        int minWidth = ResourceUtils.dpToPx(this.context, 196);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup closes before the listener runs; listener exceptions are logged.
                DropdownPopup.this.dismissWindow();
                Object tag = v.getTag();
                if (tag instanceof Integer) {
                    try {
                        listener.onItemClick(DropdownPopup.this, (Integer) tag);
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }

            }
        };
        if (columns > 1) {
            gridViews = new TextView[items.length];
            GridLayout.LayoutParams[] gridParams = new GridLayout.LayoutParams[items.length];
            idx = 0;
            int row = 0;
            int column = 0;

            // Items are laid out row by row; separators (negative ids) still take a cell
            for (PopupItem item : items) {
                // Only non-negative ids get a view, but the row and column counters below advance
                // for every item. With 2 columns, the items A, separator, B put A at row 0 column
                // 0, leave row 0 column 1 empty, and put B at row 1 column 0.
                if (item.itemId >= 0) {
                    androidx.appcompat.widget.AppCompatTextView textView = ViewUtils.createGravityTextView(this.context, 16);
                    textView.setTextColor(textColors);
                    if (maxLines == 1) {
                        textView.setSingleLine(true);
                    } else if (maxLines > 1) {
                        textView.setMaxLines(maxLines);
                    }

                    textView.setText(item.title);
                    if (item.icon != null) {
                        // An icon with empty bounds is sized to its intrinsic bounds; otherwise
                        // the bounds set through setIconBounds are kept.
                        if (item.icon.getBounds().isEmpty()) {
                            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(item.icon, null, null, null);
                        } else {
                            textView.setCompoundDrawablesRelative(item.icon, null, null, null);
                        }

                        textView.setCompoundDrawablePadding(iconPadding);
                    }

                    textView.setEnabled(item.enabled);
                    textView.setSelected(item.selected);
                    textView.setMinimumHeight(menuItemMinHeight);
                    textView.setBackgroundResource(DrawableIds.dropdownItemBackground);
                    textView.setPadding(layoutPaddingH, 0, layoutPaddingH, 0);
                    textView.setTag(item.itemId);
                    textView.setOnClickListener(clickListener);
                    // idx counts only the created views, so gridViews and gridParams are filled
                    // densely and are read back below only up to idx.
                    gridViews[idx] = textView;
                    gridParams[idx] = new GridLayout.LayoutParams(GridLayout.spec(row, GridLayout.CENTER), GridLayout.spec(column));
                    ++idx;
                }

                ++column;
                if (column >= columns) {
                    column = 0;
                    ++row;
                }
            }

            int screenWidthDp = DeviceInfo.getScreenWidthDp(this.context);
            // Every cell gets the same width: 320dp, or 290dp on screens narrower than 480dp,
            // split across the columns, so 2 columns on a wide screen give 160dp cells. The list's
            // 196dp minimum width is not applied here.
            int popupWidth = screenWidthDp >= 480 ? ResourceUtils.dpToPx(this.context, 320) / columns : ResourceUtils.dpToPx(this.context, 290) / columns;
            GridLayout itemLayout2 = new GridLayout(this.context);

            for (int i = 0; i < idx; ++i) {
                GridLayout.LayoutParams params = gridParams[i];
                params.width = popupWidth;
                itemLayout2.addView(gridViews[i], params);
            }

            itemLayout = itemLayout2;
        } else {
            LinearLayout itemLayout2 = new LinearLayout(this.context);
            itemLayout2.setOrientation(LinearLayout.VERTICAL);
            itemLayout2.setMinimumWidth(minWidth);
            LinearLayout.LayoutParams menuItemLayoutParams = new LinearLayout.LayoutParams(-1, -2);

            for (PopupItem item : items) {
                // Custom views are checked before the id, so a PopupItem(View) is added as it is,
                // with itemPadding side margins and half of it above and below.
                if (item.customView != null) {
                    LinearLayout.LayoutParams menuItemLayoutParams1 = new LinearLayout.LayoutParams(-1, -2);
                    menuItemLayoutParams1.leftMargin = itemPadding;
                    menuItemLayoutParams1.rightMargin = itemPadding;
                    menuItemLayoutParams1.bottomMargin = itemPadding / 2;
                    menuItemLayoutParams1.topMargin = itemPadding / 2;
                    itemLayout2.addView(item.customView, menuItemLayoutParams1);
                } else if (item.itemId < 0) {
                    // Negative ids without a custom view become dividers inset by half the item
                    // padding on each side.
                    DividerView separator = new DividerView(this.context);
                    int halfPadding = itemPadding / 2;
                    separator.setPadding(halfPadding, 0, halfPadding, 0);
                    LinearLayout.LayoutParams sepLayoutParams = new LinearLayout.LayoutParams(-1, -2);
                    itemLayout2.addView(separator, sepLayoutParams);
                } else {
                    androidx.appcompat.widget.AppCompatTextView itemView = ViewUtils.createGravityTextView(this.context, 16);
                    itemView.setTextColor(textColors);
                    if (maxLines == 1) {
                        itemView.setSingleLine(true);
                    } else if (maxLines > 1) {
                        itemView.setMaxLines(maxLines);
                    }

                    itemView.setText(item.title);
                    if (item.icon != null) {
                        if (item.icon.getBounds().isEmpty()) {
                            itemView.setCompoundDrawablesRelativeWithIntrinsicBounds(item.icon, null, null, null);
                        } else {
                            itemView.setCompoundDrawablesRelative(item.icon, null, null, null);
                        }

                        itemView.setCompoundDrawablePadding(iconPadding);
                    }

                    itemView.setEnabled(item.enabled);
                    itemView.setSelected(item.selected);
                    itemView.setMinimumHeight(menuItemMinHeight);
                    itemView.setBackgroundResource(DrawableIds.dropdownItemBackground);
                    itemView.setPadding(itemPadding, 0, itemPadding, 0);

                    itemView.setTag(item.itemId);
                    itemView.setOnClickListener(clickListener);
                    itemLayout2.addView(itemView, menuItemLayoutParams);
                }
            }

            itemLayout = itemLayout2;
        }

        ScrollView scrollView = new ScrollView(this.context);
        // Scrollbars do not fade, so a menu taller than the popup visibly scrolls.
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.addView(itemLayout);
        this.setContentView(scrollView);
    }

    public void setItems(PopupItem[] items, OnItemClickListener listener) {
        this.buildItems(items, 1, 1, listener);
    }

    public void setDismissCallback(OnDismissCallback callback) {
        this.dismissCallback = callback;
    }

    public void setShowListener(OnShowListener listener) {
        this.showListener = listener;
    }

    public void setContentView(View view) {
        // Only stored; the next show call puts it into a new window.
        this.contentView = view;
    }

    // Shows the popup again the same way it was last shown, if it is not showing
    public void relayout() {
        View anchor = null;
        // Nothing happens while a window is open, before any show call (showMode 0), or once the
        // anchor has been collected. Replaying runs the full show path again, including direction
        // resolution and a new window.
        if (this.popupWindow == null) {
            if (this.showMode == 1) {
                if (this.anchorRef != null) {
                    anchor = (View) this.anchorRef.get();
                }

                if (anchor != null) {
                    this.showAsDropDown(anchor, this.gravity, this.anchorFlags, this.xOffset, this.yOffset, this.preferAbove);
                }
            } else if (this.showMode == 2) {
                if (this.anchorRef != null) {
                    anchor = (View) this.anchorRef.get();
                }

                if (anchor != null) {
                    this.showAsDropDownAligned(anchor, this.gravity, this.anchorFlags, this.xOffset, this.yOffset);
                }
            } else if (this.showMode == 3) {
                if (this.anchorRef != null) {
                    anchor = (View) this.anchorRef.get();
                }

                if (anchor != null) {
                    this.showAtLocation(anchor, this.gravity, this.gravityX, this.xOffset, this.yOffset);
                }
            }
        }

    }

    public void showDropDown(View anchor) {
        // Uses gravity 2 and flags 33, whose bit 1 aligns the popup to the anchor's start edge;
        // preferAbove lets it open above the anchor when there is more room there.
        this.showAsDropDown(anchor, 2, 33, 0, 0, true);
    }

    public void showDropDownAt(View anchor, int xOffset, int yOffset) {
        this.showAsDropDown(anchor, 2, 33, xOffset, yOffset, true);
    }

    /**
     * Computes offsets for PopupWindow.showAsDropDown, where the popup's top starts at the
     * anchor's bottom plus yOffset, as the clipping math below assumes. The flags choose the
     * horizontal alignment and a vertical shift, and yOffset is then adjusted to keep the popup
     * inside the visible frame minus the navigation bar.
     */
    public void showAsDropDown(View anchor, int gravity, int anchorFlags, int xOffset, int yOffset, boolean preferAbove) {
        int popupAnimationStyle;
        this.showMode = 1;
        this.anchorRef = new WeakReference(anchor);
        this.gravity = gravity;
        this.anchorFlags = anchorFlags;
        this.gravityX = 0;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.preferAbove = preferAbove;
        this.createWindow();
        Rect promptContentPaddings = new Rect();
        Drawable background = this.popupWindow.getBackground();

        if (background != null) {
            background.getPadding(promptContentPaddings);
        }

        // Measuring with 0 for both specs lets the content report its natural size; the
        // background's padding is added to get the window size.
        this.contentView.measure(0, 0);
        int popupW = this.contentView.getMeasuredWidth() + promptContentPaddings.left + promptContentPaddings.right;
        int popupH = this.contentView.getMeasuredHeight() + promptContentPaddings.top + promptContentPaddings.bottom;
        Rect displayFrame = new Rect();
        anchor.getWindowVisibleDisplayFrame(displayFrame);
        // The navigation bar height is taken off the visible frame, so the room-below test keeps
        // the popup off the navigation bar.
        displayFrame.bottom -= ViewUtils.getNavigationBarHeight(this.context);
        int[] anchorPos = new int[2];
        anchor.getLocationOnScreen(anchorPos);
        int anchorW = anchor.getWidth();
        int anchorH = anchor.getHeight();
        boolean aligned = false;

        int xShift;
        // Resolve start/end flags into left (64) or right (128) alignment for the layout direction
        if (ResourceUtils.isRtl(this.context)) {
            // Right-to-left: flag 1 becomes right (128) and flag 4 becomes left (64), with xOffset
            // negated so that a positive offset still moves toward the end side. When none of 2,
            // 64 or 128 (mask 194) is set, left is the default. Gravity 1 and 3 map to 5 and 4
            // here, and to 4 and 5 in the branch below.
            if ((anchorFlags & 1) != 0) {
                anchorFlags = anchorFlags & -2 | 128;
                xOffset = -xOffset;
            } else if ((anchorFlags & 4) != 0) {
                anchorFlags = anchorFlags & -5 | 64;
                xOffset = -xOffset;
            } else if ((anchorFlags & 194) == 0) {
                anchorFlags |= 64;
            }

            if (gravity == 1) {
                gravity = 5;
            } else if (gravity == 3) {
                gravity = 4;
            }
        } else {
            // Left-to-right: flag 1 becomes left (64) and flag 4 becomes right (128), with xOffset
            // unchanged.
            if ((anchorFlags & 1) != 0) {
                anchorFlags &= -2;
                anchorFlags |= 64;
            } else if ((anchorFlags & 4) != 0) {
                anchorFlags = anchorFlags & -5 | 128;
            } else if ((anchorFlags & 194) == 0) {
                anchorFlags |= 64;
            }

            if (gravity == 1) {
                gravity = 4;
            } else if (gravity == 3) {
                gravity = 5;
            }
        }

        // Flag 2 centers the popup on the anchor and 128 lines up the right edges: an anchor 100
        // wide and a popup 300 wide give a shift of -100 when centered and -200 when
        // right-aligned. Left alignment needs no shift.
        if ((anchorFlags & 2) != 0) {
            xShift = (anchorW - popupW) / 2;
            xOffset += xShift;
        } else if ((anchorFlags & 128) != 0) {
            xShift = anchorW - popupW;
            xOffset += xShift;
        }

        // Flag 16 raises the popup by half the anchor's height, and flag 8 by the full height, so
        // its top meets the anchor's top.
        if ((anchorFlags & 16) != 0) {
            yOffset -= anchorH / 2;
        } else if ((anchorFlags & 8) != 0) {
            yOffset -= anchorH;
        }

        // popupTopClipping is the room above the anchor, and popupBottomClipping the room below
        // the popup's current top, both measured in the adjusted frame.
        int popupTopClipping = anchorPos[1] - displayFrame.top;
        int popupBottomClipping = displayFrame.bottom - (anchorPos[1] + anchorH + yOffset);
        // Not enough room below: open above the anchor if allowed and there is more room, else shift up
        if (popupH > popupBottomClipping) {
            if (preferAbove && popupTopClipping > popupBottomClipping) {
                aligned = true;
                // Puts the popup's bottom on the anchor's top, replacing any earlier vertical
                // offset; if it is still too tall, it is pushed down until its top meets the frame
                // top. Example: frame 50-1000, anchor 860-900, popup 300 high: there is 100 below
                // and 810 above, so yOffset -340 places the popup at 560-860.
                yOffset = -(anchorH + popupH);
                if (popupH > popupTopClipping) {
                    yOffset += popupH - popupTopClipping;
                }
            } else {
                // Otherwise the popup moves up by the overflow, but its top never passes above the
                // frame top, so a popup taller than the frame runs past the bottom.
                yOffset -= popupH - popupBottomClipping;
                if (anchorPos[1] + anchorH + yOffset < displayFrame.top) {
                    yOffset = displayFrame.top - anchorPos[1] - anchorH;
                }
            }
        }

        // aligned is set only when the popup opened above, and picks the Alt animation styles;
        // gravity 4, 2 and 5 each choose a style, and any other value keeps the default of the
        // window style.
        if (gravity == 4) {
            popupAnimationStyle = aligned ? StyleIds.animStyleLeftAlt : StyleIds.animStyleLeft;
            this.popupWindow.setAnimationStyle(popupAnimationStyle);
        } else if (gravity == 2) {
            popupAnimationStyle = aligned ? StyleIds.animStyleRightAlt : StyleIds.animStyleRight;
            this.popupWindow.setAnimationStyle(popupAnimationStyle);
        } else if (gravity == 5) {
            popupAnimationStyle = aligned ? StyleIds.animStyleUpAlt : StyleIds.animStyleUp;
            this.popupWindow.setAnimationStyle(popupAnimationStyle);
        }

        try {
            // The show listener runs only after the window was shown without an exception;
            // exceptions are logged.
            this.popupWindow.showAsDropDown(anchor, xOffset, yOffset, 51);
            if (this.showListener != null) {
                this.showListener.onShow(this);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public void showAbove(View anchor) {
        // Uses gravity 2 and flags 9: bit 1 aligns to the start edge and bit 8 moves the reference
        // up to the anchor's top, so the popup's bottom sits on the anchor's top.
        this.showAsDropDownAligned(anchor, 2, 9, 0, 0);
    }

    public void showAboveAt(View anchor, int gravity, int anchorFlags) {
        this.showAsDropDownAligned(anchor, gravity, anchorFlags, 0, 0);
    }

    /**
     * Like showAsDropDown, but the popup always goes above its computed reference point, with no
     * room-below test and preferAbove forced false; only the Alt animation styles are used.
     */
    public void showAsDropDownAligned(View anchor, int gravity, int anchorFlags, int xOffset, int yOffset) {
        int popupAnimationStyle;
        this.showMode = 2;
        this.anchorRef = new WeakReference(anchor);
        this.gravity = gravity;
        this.anchorFlags = anchorFlags;
        this.gravityX = 0;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.preferAbove = false;
        this.createWindow();
        Rect promptContentPaddings = new Rect();
        Drawable background = this.popupWindow.getBackground();

        if (background != null) {
            background.getPadding(promptContentPaddings);
        }

        this.contentView.measure(0, 0);
        int popupW = this.contentView.getMeasuredWidth() + promptContentPaddings.left + promptContentPaddings.right;
        int popupH = this.contentView.getMeasuredHeight() + promptContentPaddings.top + promptContentPaddings.bottom;
        Rect displayFrame = new Rect();
        anchor.getWindowVisibleDisplayFrame(displayFrame);
        displayFrame.bottom -= ViewUtils.getNavigationBarHeight(this.context);
        int[] anchorPos = new int[2];
        anchor.getLocationOnScreen(anchorPos);
        int anchorW = anchor.getWidth();
        int anchorH = anchor.getHeight();
        int popupTopClipping;
        if (ResourceUtils.isRtl(this.context)) {
            if ((anchorFlags & 1) != 0) {
                anchorFlags = anchorFlags & -2 | 128;
                xOffset = -xOffset;
            } else if ((anchorFlags & 4) != 0) {
                anchorFlags = anchorFlags & -5 | 64;
                xOffset = -xOffset;
            } else if ((anchorFlags & 194) == 0) {
                anchorFlags |= 64;
            }

            if (gravity == 1) {
                gravity = 5;
            } else if (gravity == 3) {
                gravity = 4;
            }
        } else {
            if ((anchorFlags & 1) != 0) {
                anchorFlags = anchorFlags & -2;
                anchorFlags |= 64;
            } else if ((anchorFlags & 4) != 0) {
                anchorFlags = anchorFlags & -5 | 128;
            } else if ((anchorFlags & 194) == 0) {
                anchorFlags |= 64;
            }

            if (gravity == 1) {
                gravity = 4;
            } else if (gravity == 3) {
                gravity = 5;
            }
        }

        if ((anchorFlags & 2) != 0) {
            // popupTopClipping is reused here to hold the horizontal shift, computed as in
            // showAsDropDown.
            popupTopClipping = (anchorW - popupW) / 2;
            xOffset += popupTopClipping;
        } else if ((anchorFlags & 128) != 0) {
            popupTopClipping = anchorW - popupW;
            xOffset += popupTopClipping;
        }

        if ((anchorFlags & 16) != 0) {
            yOffset -= anchorH / 2;
        } else if ((anchorFlags & 8) != 0) {
            yOffset -= anchorH;
        }

        // Always opens above the anchor, pushed down if it would leave the top of the frame
        popupTopClipping = anchorPos[1] + anchorH + yOffset - displayFrame.top;
        // Room from the frame top to the popup's intended bottom. Example: anchor top 300, height
        // 40, flags 9 (yOffset -40), frame top 50 and popup 400 give 250, so yOffset rises by 150
        // to 110 and then drops by 400 to -290, putting the popup's top exactly on the frame top.
        if (popupH > popupTopClipping) {
            yOffset += popupH - popupTopClipping;
        }

        // Subtracting the height turns the reference point into the popup's bottom edge.
        yOffset -= popupH;
        if (gravity == 4) {
            popupAnimationStyle = StyleIds.animStyleLeftAlt;
            this.popupWindow.setAnimationStyle(popupAnimationStyle);
        } else if (gravity == 2) {
            popupAnimationStyle = StyleIds.animStyleRightAlt;
            this.popupWindow.setAnimationStyle(popupAnimationStyle);
        } else if (gravity == 5) {
            popupAnimationStyle = StyleIds.animStyleUpAlt;
            this.popupWindow.setAnimationStyle(popupAnimationStyle);
        }

        try {
            this.popupWindow.showAsDropDown(anchor, xOffset, yOffset, 51);
            if (this.showListener != null) {
                this.showListener.onShow(this);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Shows at window coordinates through PopupWindow.showAtLocation, with gravityX as the
     * platform gravity; the anchor only supplies the window, and gravity only picks the animation.
     * Only the measured height is used: yOffset is lowered so the popup's bottom stays within the
     * visible frame, with no navigation-bar allowance. For example, frame bottom 1000 and popup
     * height 300 turn yOffset 800 into 700.
     */
    public void showAtLocation(View anchor, int gravity, int gravityX, int xOffset, int yOffset) {
        this.showMode = 3;
        this.anchorRef = new WeakReference(anchor);
        this.gravity = gravity;
        this.anchorFlags = 96;
        this.gravityX = gravityX;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.preferAbove = false;
        this.createWindow();
        if (ResourceUtils.isRtl(this.context)) {
            if (gravity == 1) {
                gravity = 5;
            } else if (gravity == 3) {
                gravity = 4;
            }
        } else if (gravity == 1) {
            gravity = 4;
        } else if (gravity == 3) {
            gravity = 5;
        }

        Rect promptContentPaddings = new Rect();
        Drawable background = this.popupWindow.getBackground();

        if (background != null) {
            background.getPadding(promptContentPaddings);
        }

        this.contentView.measure(0, 0);
        this.contentView.getMeasuredWidth();
        int popupH = this.contentView.getMeasuredHeight() + promptContentPaddings.top + promptContentPaddings.bottom;
        Rect displayFrame = new Rect();
        anchor.getWindowVisibleDisplayFrame(displayFrame);
        if (yOffset + popupH > displayFrame.bottom) {
            yOffset = displayFrame.bottom - popupH;
        }

        int popupAnimationStyle;
        if (gravity == 4) {
            popupAnimationStyle = StyleIds.animStyleLeft;
            this.popupWindow.setAnimationStyle(popupAnimationStyle);
        } else if (gravity == 2) {
            popupAnimationStyle = StyleIds.animStyleRight;
            this.popupWindow.setAnimationStyle(popupAnimationStyle);
        } else if (gravity == 5) {
            popupAnimationStyle = StyleIds.animStyleUp;
            this.popupWindow.setAnimationStyle(popupAnimationStyle);
        }

        try {
            this.popupWindow.showAtLocation(anchor, gravityX, xOffset, yOffset);
            if (this.showListener != null) {
                this.showListener.onShow(this);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
