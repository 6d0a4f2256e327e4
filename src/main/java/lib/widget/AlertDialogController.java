/*
 * Builds and shows a configurable alert dialog: setters store title, message, icon, buttons, list
 * items, extra views and sizing in fields, and show() turns that state into a new SizedAlertDialog
 * window. After a successful show the controller registers itself with DialogManager as an
 * overlay, and its overlay callbacks pass back presses, activity results, stop and destroy events
 * to the listeners the caller set. Each show() creates a DialogStateListener that the dialog uses
 * for cancel, dismiss and show events; it is released on the next show() or in onDestroy. List
 * mode puts the items in a RecyclerView backed by SingleChoiceAdapter, and selections reach the
 * item listener through a post to the main looper. Button and cancelable setters also update a
 * dialog already on screen, while the other setters only affect the next show().
 */
package lib.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.storage.DeviceInfo;
import logging.Logger;
import app.resources.ThemeColors;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Holds the dialog's configuration between calls and owns at most one live SizedAlertDialog at a
 * time through the dialog field.
 */
public class AlertDialogController implements OverlayHost, DialogStateListener.Callback
{
    public interface OnResultListener
    {
        void onResult(int requestCode, int resultCode, Intent data);
    }

    public interface OnCancelListener
    {
        void onCancel();
    }

    public interface OnButtonClickListener
    {
        void onClick2(AlertDialogController controller, int button);
    }

    public interface OnItemClickListener
    {
        void onItemClick(AlertDialogController controller, int position);
    }

    public interface OnDismissListener
    {
        void onDismiss(AlertDialogController controller);
    }

    public interface OnCloseListener
    {
        void onClose(AlertDialogController controller);
    }

    /**
     * Used to build each dialog, to resolve resources and as the key for adding or removing this
     * overlay in DialogManager.
     */
    protected Context context;
    /**
     * Theme passed to every SizedAlertDialog built by show() and used by getThemedContext.
     */
    protected int themeResId;
    /**
     * Only ever set to true here; when true, show() asks the new window to keep the soft keyboard
     * hidden.
     */
    protected boolean softInputHidden = false;
    protected int hardwareAccelerated = -1;
    protected Drawable icon;
    protected CharSequence title;
    protected CharSequence message;
    protected boolean linkify;
    /**
     * Upper limit in dp for the dialog size, used only while the matching percent field is 0; 0
     * means no limit, so the window wraps its content.
     */
    protected int width = 0;
    protected int height = 0;
    /**
     * Sizing mode passed to applySize: 0 uses width/height, a negative value fills the screen, and
     * a positive value is a percentage of a 600 or 720 dp bucket.
     */
    protected int percentWidth = 0;
    protected int percentHeight = 0;
    protected int minWidth = 0;
    protected int minHeight = 0;
    /**
     * Picks the custom view margins in setCustomViewMargin: BlockViewMode removes them,
     * SingleViewMode uses the message margin, and any other value uses the title margin.
     */
    protected int customViewMode = DefViewMode;
    protected View customView;
    protected boolean cancelable = true;
    /**
     * Row style for list mode: 0 shows a radio button, 1 shows a plain title text, and any other
     * value shows neither, leaving only the subtitle.
     */
    protected int layoutType = 0;
    /**
     * Bit set read by SingleChoiceAdapter: 1 makes titles single-line, 2 lets subtitles wrap, 4
     * stacks the subtitle under the title, and 8 turns off the kept selection.
     */
    protected long flags = 0;
    /**
     * Expected to hold ListItem objects, because the adapter casts each entry. A non-null value
     * switches show() into list mode, where customView and width are ignored.
     */
    protected ArrayList items = null;
    /**
     * Position marked as selected when the list is built; -1 marks nothing.
     */
    protected int checkedItem = -1;
    /**
     * Replaced by a new RecyclerView on every show() in list mode; it keeps the previous one
     * otherwise.
     */
    protected RecyclerView listView = null;

    /**
     * Indexed by DialogButtonPositive (0) and DialogButtonNegative (1). A null text hides that
     * button when the dialog is built.
     */
    protected String[] buttonTexts;
    protected boolean[] buttonVisible;
    protected boolean[] buttonEnabled;
    protected View extraView = null;
    protected boolean extraViewFullWidth = false;
    /**
     * Weak, so storing an anchor here does not keep the view alive after its screen is gone.
     */
    protected WeakReference anchorRef = null;

    protected OnItemClickListener itemListener;
    protected OnCancelListener cancelListener;
    protected OnCloseListener closeListener;
    protected OnDismissListener dismissListener;
    protected OnButtonClickListener buttonListener;
    protected OnResultListener resultListener;
    /**
     * Registered on the dialog's back dispatcher in show(); while it is null, the dispatcher is
     * left unchanged.
     */
    protected androidx.activity.OnBackPressedCallback backPressedCallback;

    /**
     * Recreated on every show(); the previous one is released first so that only the newest dialog
     * reports through it.
     */
    private DialogStateListener stateListener;
    /**
     * Non-null only from a successful show() until dismiss3() clears it, so setters use it to
     * decide whether to update a live window.
     */
    private SizedAlertDialog dialog;

    /**
     * Resolves the DialogAnim theme attribute from the context and uses the result as the dialog
     * theme.
     */
    public AlertDialogController(Context context)
    {
        this(context, ResourceUtils.resolveAttribute(context, DialogAnim));
    }

    /**
     * Both buttons start with null text, visible and enabled, so no button bar appears until
     * setButtonText gives at least one button a label.
     */
    public AlertDialogController(Context context, int themeResId)
    {
        this.context = context;
        icon = null;
        linkify = false;
        buttonTexts = new String[DialogButtons];
        buttonVisible = new boolean[DialogButtons];
        buttonEnabled = new boolean[DialogButtons];
        for (int i = 0; i < DialogButtons; i++) {
            buttonTexts[i] = null;
            buttonVisible[i] = true;
            buttonEnabled[i] = true;
        }
        this.themeResId = themeResId;
    }

    /**
     * Does nothing before show() or after dismiss3(). Hiding keeps both the dialog instance and
     * the overlay entry, so a later call with true can show the same window again and register it
     * once more.
     */
    public void setVisible(boolean visible)
    {
        Dialog dlg = dialog;
        if (dlg != null) {
            if (visible) {
                dlg.show();
                DialogManager.addOverlay(context, this, false);
            }
            else {
                dlg.hide();
            }
        }
    }

    /**
     * Passes the result on to resultListener; a throw from the listener is logged instead of
     * reaching the caller.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        OnResultListener listener = resultListener;
        if (listener != null) {
            try {
                listener.onResult(requestCode, resultCode, data);
            }
            catch (Throwable ex) {
                Logger.error(ex);
            }
        }
    }

    /**
     * Same as dismiss3(); the overlay entry is not removed here.
     */
    @Override
    public void dismiss()
    {
        dismiss3();
    }

    /**
     * Recalculates the window size from the current screen size, then tells the cancel listener.
     * It always returns true, so the back press counts as handled even without a listener, and the
     * dialog is not closed here unless the listener closes it.
     */
    @Override
    public boolean handleBack()
    {
        if (dialog != null) {
            dialog.refreshSize();
        }
        OnCancelListener listener = cancelListener;
        if (listener != null) {
            try {
                listener.onCancel();
            }
            catch (Throwable ex) {
                Logger.error(ex);
            }
        }
        return true;
    }

    /**
     * No work is needed when the overlay starts.
     */
    @Override
    public void onStart()
    {
    }

    /**
     * Order matters: the state listener is released first, then the close listener is called, then
     * the overlay entry is removed from DialogManager.
     */
    @Override
    public void onDestroy()
    {
        DialogStateListener listener = stateListener;
        if (listener != null) {
            listener.release();
            stateListener = null;
        }
        // The close listener is called here, and any exception it throws is logged so the
        // overlay is still removed.
        OnCloseListener closeListener = this.closeListener;
        if (closeListener != null) {
            try {
                closeListener.onClose(this);
            }
            catch (Exception ex) {
                Logger.error(ex);
            }
        }
        DialogManager.removeOverlay(context, this);
    }

    /**
     * Tells the dismiss listener and logs any Exception it throws; an Error still propagates.
     */
    @Override
    public void onStop()
    {
        OnDismissListener listener = dismissListener;
        if (listener != null) {
            try {
                listener.onDismiss(this);
            }
            catch (Exception ex) {
                Logger.error(ex);
            }
        }
    }

    public Context getContext()
    {
        return context;
    }

    public void setButtonListener(OnButtonClickListener listener)
    {
        buttonListener = listener;
    }

    public void setResultListener(OnResultListener listener)
    {
        resultListener = listener;
    }

    public void setCancelListener(OnCancelListener listener)
    {
        cancelListener = listener;
    }

    public void setCloseListener(OnCloseListener listener)
    {
        closeListener = listener;
    }

    public void setItemListener(OnItemClickListener listener)
    {
        itemListener = listener;
    }

    public void setDismissListener(OnDismissListener listener)
    {
        dismissListener = listener;
    }

    /**
     * A null view clears the anchor.
     */
    public final void setAnchorView(View view)
    {
        anchorRef = view != null ? new WeakReference<>(view) : null;
    }

    /**
     * The field is cleared even when dismiss() throws, so later calls and later setter updates
     * skip the old window.
     */
    public void dismiss3()
    {
        if (dialog != null) {
            try {
                dialog.dismiss();
            }
            catch (Exception ex) {
                Logger.error(ex);
            }
            dialog = null;
        }
    }

    /**
     * Returns null before show() and after dismiss3().
     */
    public final CoordinatorLayout getContentContainer()
    {
        return dialog != null ? dialog.getContentContainer() : null;
    }

    /**
     * Creates a new WeakHostContext on every call, bound to this controller and its context.
     */
    public WeakHostContext getBuilder()
    {
        return new WeakHostContext(context, this);
    }

    /**
     * Indexes outside 0..1 are ignored. The text is only read by show(), so changing it on a live
     * dialog has no visible effect until the next show().
     */
    public void setButtonText(int button, String text)
    {
        if (button >= DialogButtonPositive && button <= DialogButtonNegative) {
            buttonTexts[button] = text;
        }
    }

    /**
     * Returns null when no anchor was set or when the view has already been garbage collected.
     */
    public final View getAnchorView()
    {
        return anchorRef != null ? (View)anchorRef.get() : null;
    }

    /**
     * Builds a new themed context on every call from the same themeResId the dialog uses.
     */
    public Context getThemedContext()
    {
        return ResourceUtils.createThemedContext(context, themeResId);
    }

    public void setSoftInputHidden()
    {
        softInputHidden = true;
    }

    /**
     * Holds only one view, so a second call replaces the first. show() inserts it just above the
     * button bar, with a divider above it when fullWidth is true.
     */
    public void addExtraView(View view, boolean fullWidth)
    {
        extraView = view;
        extraViewFullWidth = fullWidth;
    }

    /**
     * The flag is also stored, so the next show() starts with the same state.
     */
    public void setButtonEnabled(int button, boolean enabled)
    {
        if (button >= DialogButtonPositive && button <= DialogButtonNegative) {
            buttonEnabled[button] = enabled;
            if (dialog != null) {
                dialog.setButtonEnabled(button, enabled);
            }
        }
    }

    public void setButtonVisible(int button, boolean visible)
    {
        if (button >= DialogButtonPositive && button <= DialogButtonNegative) {
            buttonVisible[button] = visible;
            if (dialog != null) {
                dialog.setButtonVisible(button, visible);
            }
        }
    }

    /**
     * A null title hides the title row when the dialog is built.
     */
    public void setTitle2(CharSequence text)
    {
        title = text;
    }

    /**
     * Also applied to a live dialog right away.
     */
    public void setCancelable(boolean state)
    {
        cancelable = state;
        if (dialog != null) {
            dialog.setCancelable(state);
        }
    }

    /**
     * hardwareAccelerated stays -1 until this is called, and that value is passed to applyTheme as is.
     */
    public void setHardwareAccelerated(boolean accelerated)
    {
        hardwareAccelerated = accelerated ? 1 : 0;
    }

    /**
     * Copies the list, so later changes to the caller's list do not reach the dialog. Unlike
     * setItems there is no null branch, and addAll on null throws NullPointerException.
     */
    public void setSingleChoiceItems(ArrayList itemList, int checkedItem)
    {
        items = new ArrayList();
        items.addAll(itemList);
        this.checkedItem = checkedItem;
    }

    /**
     * Each string becomes a ListItem with no subtitle that is enabled. Passing null leaves list
     * mode and resets the checked position to -1.
     */
    public void setItems(String[] itemList, int checkedItem)
    {
        if (itemList != null) {
            items = new ArrayList();
            for (String item : itemList) {
                items.add(new ListItem(item));
            }
            this.checkedItem = checkedItem;
        }
        else {
            items = null;
            this.checkedItem = -1;
        }
    }

    /**
     * Ignored in list mode, where the list view takes the custom view slot.
     */
    public void setCustomView(View view)
    {
        customView = view;
    }

    public void setCustomViewMode(int mode)
    {
        customViewMode = mode;
    }

    /**
     * Adds or clears bits. Starting from 0, setFlags(4, true) gives 4, then setFlags(1, true)
     * gives 5, then setFlags(4, false) gives 1.
     */
    public void setFlags(long flag, boolean add)
    {
        if (add) {
            flags |= flag;
        }
        else {
            flags &= ~flag;
        }
    }

    public void setLayoutType(int type)
    {
        layoutType = type;
    }

    public void setMessage(CharSequence text)
    {
        message = text;
    }

    /**
     * Values are dp limits. In list mode the width is replaced by a fixed 420.
     */
    public void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    /**
     * The least width and height of the dialog in pixels; 0 leaves that side free.
     */
    public void setMinHeight(int minWidth, int minHeight)
    {
        this.minWidth = minWidth;
        this.minHeight = minHeight;
    }

    /**
     * Percentages above 100 are treated as 100 by applySize; negative values make that side fill
     * the screen.
     */
    public void setPercents(int percentWidth, int percentHeight)
    {
        this.percentWidth = percentWidth;
        this.percentHeight = percentHeight;
    }

    public void setIcon(Drawable value)
    {
        icon = value;
    }

    /**
     * Builds a new window from the stored fields on each call. The dialog field and overlay entry
     * are set only after the window actually shows.
     */
    public void show()
    {
        if (stateListener != null) {
            stateListener.release();
        }
        stateListener = new DialogStateListener(this);

        SizedAlertDialog dlg = new SizedAlertDialog(context, themeResId);
        dlg.applyTheme(context, hardwareAccelerated);
        dlg.setTitle(title);
        dlg.setMessage(message, icon, linkify);

        DialogInterface.OnClickListener listener = clickListener;
        // The clone keeps the default "Cancel" label out of buttonTexts. The visible and enabled
        // flags below, however, are written into the stored arrays.
        String[] texts = buttonTexts.clone();
        // A list without buttons gets a default cancel button that closes the dialog
        if (items != null && texts[DialogButtonPositive] == null && texts[DialogButtonNegative] == null) {
            texts[DialogButtonNegative] = "Cancel";
            buttonVisible[DialogButtonNegative] = true;
            buttonEnabled[DialogButtonNegative] = true;
            // Replaces the normal forwarding listener, so the default Cancel closes the dialog
            // without calling buttonListener.
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    dismiss3();
                }
            };
        }
        dlg.setButtons(texts, buttonVisible, buttonEnabled, listener);
        // Registered on the new dialog's dispatcher, so it applies only to this dialog instance.
        dlg.setBackPressedCallback(backPressedCallback);
        dlg.setCancelable(cancelable);
        // One object is used for cancel, dismiss and show events, and it reports to this
        // controller as its callback.
        dlg.setOnCancelListener(stateListener);
        dlg.setOnDismissListener(stateListener);
        dlg.setOnShowListener(stateListener);

        // List mode limits the width to 420 dp and 80% of the screen. For example, on a 400 dp
        // wide screen with percentWidth 0, the width is min(420, 320) = 320 dp.
        if (items != null) {
            listView = buildListView(context, layoutType, flags, items, checkedItem, itemSelectListener);
            dlg.setCustomView(listView);
            dlg.setWidthRatio(0.80F);
            dlg.setSizes(420, height, percentWidth, percentHeight);
        }
        else {
            dlg.setCustomView(customView);
            dlg.setSizes(width, height, percentWidth, percentHeight);
        }
        if (extraView != null) {
            dlg.addCustomView(extraView, extraViewFullWidth);
        }
        // Applied in both modes, so list mode also uses customViewMode margins.
        dlg.setCustomViewMargin(customViewMode);
        // These minimums are set in pixels on the root layout, while setSizes works in dp.
        dlg.rootLayout.setMinimumWidth(minWidth);
        dlg.rootLayout.setMinimumHeight(minHeight);
        if (softInputHidden) {
            dlg.hideSoftInput();
        }
        // If showing fails, the error is logged and the method returns with dialog still null and
        // no overlay entry. The new stateListener stays in place until the next show() or
        // onDestroy.
        try {
            dlg.show();
        }
        catch (Throwable ex) {
            Logger.error(ex);
            return;
        }
        dialog = dlg;
        DialogManager.addOverlay(context, this, false);
    }

    /**
     * Sends the button index (0 positive, 1 negative) to buttonListener. Button clicks never
     * dismiss on their own, so with no listener the dialog stays open.
     */
    private final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int button) {
            if (buttonListener != null) {
                buttonListener.onClick2(AlertDialogController.this, button);
            }
        }
    };

    /**
     * Posts to the main looper so the item listener runs after the adapter finishes handling the
     * click, for example so it can dismiss the dialog. itemListener is read when the post runs,
     * not when it was queued.
     */
    private final SingleChoiceAdapter.OnItemSelectListener itemSelectListener = new SingleChoiceAdapter.OnItemSelectListener() {
        @Override
        public void onItemSelected(int position)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run()
                {
                    if (itemListener != null) {
                        itemListener.onItemClick(AlertDialogController.this, position);
                    }
                }
            });
        }
    };

    /**
     * Binds ListItem entries to rows built in code. It tracks one selected position unless flag 8
     * is set, and passes every click to its select listener.
     */
    public static class SingleChoiceAdapter extends DraggableAdapter
    {
        public interface OnItemSelectListener
        {
            void onItemSelected(final int position);
        }

        public static class ChoiceViewHolder extends DraggableHolder
        {
            public final RadioButton radioButton;
            public final TextView titleView;
            public final TextView subtitleView;

            public ChoiceViewHolder(View view, RadioButton radioButton, TextView titleView, TextView subtitleView)
            {
                super(view);
                this.radioButton = radioButton;
                this.titleView = titleView;
                this.subtitleView = subtitleView;
            }
        }

        /**
         * A separate copy of the list it was given, so later changes to the controller's list do
         * not change the adapter.
         */
        private final ArrayList items = new ArrayList();
        private final int layoutType;
        private final long flags;
        private final ColorStateList primaryColor;
        /**
         * Subtitle color: the theme text colors at alpha 128 out of 255, about half opacity.
         */
        private final ColorStateList secondaryColor;
        final private int iconPadding;
        /**
         * -1 means no row is shown as selected; it stays -1 for good when flag 8 is set.
         */
        private int selectedPosition;
        private OnItemSelectListener itemSelectListener;

        public SingleChoiceAdapter(Context context, int layoutType, long flags, ArrayList items, int position)
        {
            this.primaryColor = ResourceUtils.getTextColors(context);
            this.secondaryColor = primaryColor.withAlpha(128);
            this.iconPadding = ResourceUtils.dpToPx(context, 8);
            this.layoutType = layoutType;
            this.flags = flags;
            this.items.addAll(items);
            // Flag 8: no selection is kept
            selectedPosition = (flags & 8L) != 0 ? -1 : position;
        }

        /**
         * A drawable whose bounds are empty is drawn at its intrinsic size; otherwise the bounds
         * already on it are kept. With no icon, the drawables and padding are cleared so a reused
         * view does not keep an older icon.
         */
        private void applyIcon(TextView view, Drawable icon, int padding)
        {
            if (icon != null) {
                if (icon.getBounds().isEmpty()) {
                    view.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
                }
                else {
                    view.setCompoundDrawablesRelative(icon, null, null, null);
                }
                view.setCompoundDrawablePadding(padding);
            }
            else {
                view.setCompoundDrawablesRelative(null, null, null, null);
                view.setCompoundDrawablePadding(0);
            }
        }

        @Override
        public void onItemClick(int position, DraggableHolder holder)
        {
            selectItem(position, (ChoiceViewHolder)holder);
        }

        /**
         * Every property is set on every bind, because RecyclerView reuses holders across
         * positions. The radio button or the title view gets the text; for other layout types
         * neither exists and only the subtitle is filled. The subtitle is shown only when it is
         * non-null and not empty.
         */
        public void bindItem(final ChoiceViewHolder holder, int position)
        {
            ListItem info = (ListItem)items.get(position);
            if (holder.radioButton != null) {
                holder.radioButton.setText(info.text);
                holder.radioButton.setChecked(position == selectedPosition);
                holder.radioButton.setEnabled(info.enabled);
                applyIcon(holder.radioButton, info.icon, iconPadding);
            }
            else if (holder.titleView != null) {
                holder.titleView.setText(info.text);
                // The text layout marks the selected row with the selected state and bold text
                // instead of a check mark.
                if (position == selectedPosition) {
                    holder.titleView.setSelected(true);
                    holder.titleView.setTypeface(null, Typeface.BOLD);
                }
                else {
                    holder.titleView.setSelected(false);
                    holder.titleView.setTypeface(null, Typeface.NORMAL);
                }
                holder.titleView.setEnabled(info.enabled);
                applyIcon(holder.titleView, info.icon, iconPadding);
            }

            holder.subtitleView.setText(info.subtitle != null ? info.subtitle : "");
            holder.subtitleView.setVisibility(info.subtitle != null && !info.subtitle.isEmpty() ? View.VISIBLE : View.GONE);
            holder.subtitleView.setEnabled(info.enabled);

            holder.itemView.setEnabled(info.enabled);
        }

        /**
         * Builds each row in code: an optional title widget followed by the subtitle, arranged
         * side by side or stacked depending on flag 4.
         */
        @Override
        public ChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            Context context = parent.getContext();
            // Flag 4: subtitle is placed below the title instead of beside it
            boolean horizontal = (flags & 4L) == 0;
            LinearLayout itemLayout = new LinearLayout(context);
            itemLayout.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            itemLayout.setGravity(Gravity.CENTER_VERTICAL);
            itemLayout.setBackgroundResource(DrawableIds.listItemBackground);
            int padding = ResourceUtils.getDimensionPixelSize(context, DimenIds.list_item_padding);
            // Only horizontal padding is set here; the row height comes from the minimum height
            // below.
            itemLayout.setPadding(padding, 0, padding, 0);
            itemLayout.setMinimumHeight(ResourceUtils.getDimensionPixelSize(context, DimenIds.listItemMinHeight));
            RecyclerView.LayoutParams rvLayoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            itemLayout.setLayoutParams(rvLayoutParams);

            androidx.appcompat.widget.AppCompatRadioButton radioButton = null;
            androidx.appcompat.widget.AppCompatTextView titleView = null;
            // Flag 1: single-line title
            if (layoutType == 0) {
                radioButton = ViewUtils.createRadioButton(context);
                radioButton.setSingleLine((flags & 1L) != 0);
                // Not focusable or clickable, so taps go to the row, which handles them through
                // bindListeners.
                radioButton.setFocusable(false);
                radioButton.setClickable(false);
                radioButton.setBackgroundColor(Color.TRANSPARENT);
                itemLayout.addView(radioButton, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            }
            else if (layoutType == 1) {
                titleView = ViewUtils.createGravityTextView(context, Gravity.CENTER_VERTICAL);
                titleView.setSingleLine((flags & 1L) != 0);
                titleView.setFocusable(false);
                titleView.setClickable(false);
                titleView.setTextColor(primaryColor);
                itemLayout.addView(titleView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            }

            androidx.appcompat.widget.AppCompatTextView subTextView = ViewUtils.createGravityTextView(context, Gravity.CENTER_VERTICAL);
            // Flag 2: multi-line subtitle
            if ((flags & 2L) == 0) {
                subTextView.setSingleLine(true);
                subTextView.setEllipsize(TextUtils.TruncateAt.END);
            }
            else {
                subTextView.setSingleLine(false);
            }
            subTextView.setFocusable(false);
            subTextView.setClickable(false);
            subTextView.setTextColor(secondaryColor);
            // Leaves 8 dp between the subtitle and the title when they are side by side.
            subTextView.setPaddingRelative(ResourceUtils.dpToPx(context, 8), 0, 0, 0);
            ViewUtils.setTextSizePx(subTextView, ResourceUtils.getSmallTextSize(context));
            // Side by side, width 0 with weight 1 gives the subtitle all the space left after the
            // title.
            if (horizontal) {
                itemLayout.addView(subTextView, new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            }
            else {
                // Stacked, the subtitle is indented 32 dp when a radio button is above it and not
                // at all for the text layout. Its bottom padding equals the row padding.
                int n = layoutType == 0 ? ResourceUtils.dpToPx(context, 32) : 0;
                subTextView.setPaddingRelative(n, 0, 0, padding);
                itemLayout.addView(subTextView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            }

            ChoiceViewHolder holder = new ChoiceViewHolder(itemLayout, radioButton, titleView, subTextView);
            return (ChoiceViewHolder)bindListeners(holder, true, false, null);
        }

        /**
         * Click handler for a row. Without flag 8, moving from row 2 to row 5 refreshes rows 2 and
         * 5. Clicking the selected row again refreshes nothing, but the listener is still called,
         * and it is also called when flag 8 is set.
         */
        public void selectItem(int position, final ChoiceViewHolder holder)
        {
            if ((flags & 8L) == 0 && position != selectedPosition) {
                int oldPosition = selectedPosition;
                selectedPosition = position;
                // Skips the refresh when no row was selected before, since -1 is not a valid
                // position.
                if (oldPosition >= 0) {
                    notifyItemChanged(oldPosition);
                }
                notifyItemChanged(selectedPosition);
            }

            if (itemSelectListener != null) {
                try {
                    itemSelectListener.onItemSelected(position);
                }
                catch (Exception ex) {
                    Logger.error(ex);
                }
            }
        }

        public void setItemSelectListener(OnItemSelectListener listener)
        {
            itemSelectListener = listener;
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            bindItem((ChoiceViewHolder)holder, position);
        }

    }

    /**
     * Data for one list row. None of these constructors sets an icon, so applyIcon clears the
     * drawable for such rows.
     */
    public static class ListItem
    {
        public final String text;
        public final Drawable icon;
        public final String subtitle;
        public final boolean enabled;

        public ListItem(String text)
        {
            this.text = text;
            this.icon = null;
            this.subtitle = null;
            this.enabled = true;
        }

        public ListItem(String text, String subtitle)
        {
            this.text = text;
            this.icon = null;
            this.subtitle = subtitle;
            this.enabled = true;
        }

        public ListItem(String text, String subtitle, boolean enabled)
        {
            this.text = text;
            this.icon = null;
            this.subtitle = subtitle;
            this.enabled = enabled;
        }
    }

    /**
     * A dialog whose views are built in code: from top to bottom a title row, a content area that
     * takes the remaining height and holds the message and the custom view, an optional extra
     * view, and a button bar. Its window size is computed in applySize.
     */
    private static class SizedAlertDialog extends androidx.appcompat.app.AppCompatDialog
    {
        private final TextView titleView;
        private final LinearLayout titleContainer;
        private final TextView messageView;
        private final FrameLayout customViewContainer;
        private final Button[] buttons = new Button[DialogButtons];
        private final LinearLayout buttonBar;
        private final LinearLayout rootLayout;
        private final CoordinatorLayout contentContainer;

        /**
         * Inputs to applySize, set through setSizes: the dp limits, the percentages and the screen
         * fractions they are scaled by.
         */
        private int maxWidth = 0;
        private int maxHeight = 0;
        private int widthPercent = 0;
        private int heightPercent = 0;
        /**
         * The part of the screen a limit may use; list mode lowers the width ratio to 0.80.
         */
        private float widthRatio = 0.96F;
        private float heightRatio = 0.96F;

        /**
         * Builds the whole view tree once. Title, message, custom view and button bar start hidden
         * until the setters show them.
         */
        public SizedAlertDialog(Context context, int themeResId)
        {
            super(context, themeResId);
            Context ctx = getContext();

            rootLayout = new LinearLayout(ctx);
            rootLayout.setOrientation(LinearLayout.VERTICAL);
            rootLayout.setGravity(Gravity.CENTER);
            ResourceUtils.applyViewStyle(rootLayout);

            titleContainer = new LinearLayout(ctx);
            titleContainer.setOrientation(LinearLayout.HORIZONTAL);
            titleContainer.setVisibility(View.GONE);
            rootLayout.addView(titleContainer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

            titleView = ViewUtils.createGravityTextView(ctx, Gravity.START);
            titleView.setSingleLine(true);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            ViewUtils.setTextSizeRes(titleView, DimenIds.titleTextSize);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            int titlePadding = ResourceUtils.getDimensionPixelSize(ctx, DimenIds.titleMargin);
            titleParams.topMargin = titlePadding;
            titleParams.setMarginStart(titlePadding);
            titleParams.setMarginEnd(titlePadding);
            titleContainer.addView(titleView, titleParams);

            contentContainer = new CoordinatorLayout(ctx);
            // Height 0 with weight 1 makes the content area fill the space between the title row
            // and the button bar.
            rootLayout.addView(contentContainer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1.0F));

            messageView = ViewUtils.createGravityTextView(ctx, Gravity.START);
            messageView.setVisibility(View.GONE);
            CoordinatorLayout.LayoutParams messageParams = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT,
                CoordinatorLayout.LayoutParams.WRAP_CONTENT);
            int messagePadding = ResourceUtils.getDimensionPixelSize(ctx, DimenIds.messageMargin);
            messageParams.topMargin = messagePadding;
            messageParams.setMarginStart(messagePadding);
            messageParams.setMarginEnd(messagePadding);
            contentContainer.addView(messageView, messageParams);

            customViewContainer = new FrameLayout(ctx);
            customViewContainer.setVisibility(View.GONE);
            // Shares the coordinator with the message view; setCustomView hides the message
            // whenever a custom view is present.
            contentContainer.addView(customViewContainer, new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT,
                CoordinatorLayout.LayoutParams.MATCH_PARENT));

            buttonBar = new LinearLayout(ctx);
            buttonBar.setOrientation(LinearLayout.HORIZONTAL);
            buttonBar.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            int buttonHorzPadding = ResourceUtils.dpToPx(ctx, 12);
            buttonBar.setPaddingRelative(buttonHorzPadding, ResourceUtils.dpToPx(ctx, 4), buttonHorzPadding, ResourceUtils.dpToPx(ctx, 8));
            buttonBar.setMinimumWidth(ResourceUtils.dpToPx(ctx, 260));
            buttonBar.setVisibility(View.GONE);
            rootLayout.addView(buttonBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

            // The negative button is added first, so with END gravity the positive button sits at
            // the end of the bar.
            buttons[DialogButtonNegative] = ViewUtils.createButton(ctx);
            buttonBar.addView(buttons[DialogButtonNegative], new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

            buttons[DialogButtonPositive] = ViewUtils.createButton(ctx);
            buttonBar.addView(buttons[DialogButtonPositive], new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

            setContentView(rootLayout);
        }

        public void applyTheme(Context context, int hardwareAccelerated)
        {
            // Passes the tri-state hardware flag (-1, 0 or 1) on unchanged.
            ViewUtils.applyDialogFlag(context, this, hardwareAccelerated);
            ViewUtils.applyStatusBarVisibility(context, this);
        }

        public CoordinatorLayout getContentContainer()
        {
            return contentContainer;
        }

        /**
         * Errors from the window call are logged instead of stopping show().
         */
        public void hideSoftInput()
        {
            try {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
            catch (Throwable ex) {
                Logger.error(ex);
            }
        }

        /**
         * Reads the current screen size again while keeping the stored limits and percentages.
         */
        public void refreshSize()
        {
            applySize(getContext());
        }

        /**
         * Wraps the view in a vertical layout padded like the button bar and inserts it just
         * before the last child, which is the bar. For example, with title, content and bar
         * present, it goes in at index 2. The bar's top padding is then removed because the
         * wrapper already provides it.
         */
        public void addCustomView(View view, boolean fullWidth)
        {
            Context context = getContext();
            LinearLayout wrapper = new LinearLayout(context);
            wrapper.setOrientation(LinearLayout.VERTICAL);
            wrapper.setPadding(buttonBar.getPaddingLeft(), buttonBar.getPaddingTop(),
                buttonBar.getPaddingRight(), 0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            if (fullWidth) {
                DividerView divider = new DividerView(context);
                divider.setPadding(0, 0, 0, ResourceUtils.dpToPx(context, 4));
                wrapper.addView(divider, lp);
            }
            wrapper.addView(view, lp);
            // Math.max keeps the index at 0 if the root somehow has no children.
            rootLayout.addView(wrapper, Math.max(0, rootLayout.getChildCount() - 1), lp);
            buttonBar.setPaddingRelative(buttonBar.getPaddingStart(), 0,
                buttonBar.getPaddingEnd(), buttonBar.getPaddingBottom());
        }

        /**
         * Ignores indexes outside 0..1 and missing buttons.
         */
        public void setButtonEnabled(int button, boolean enabled)
        {
            if (button >= DialogButtonPositive && button <= DialogButtonNegative && buttons[button] != null) {
                buttons[button].setEnabled(enabled);
            }
        }

        public void setButtonVisible(int button, boolean visible)
        {
            if (button >= DialogButtonPositive && button <= DialogButtonNegative && buttons[button] != null) {
                buttons[button].setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * A button with text gets its label with every '&' removed, so "&OK" shows as "OK". It
         * also gets its visible and enabled state and a click handler that calls the listener with
         * its index. Buttons without text are hidden. The bar is shown when at least one button
         * has text, even if that button is hidden by its visibility flag.
         */
        public void setButtons(String[] texts, boolean[] visibility, boolean[] enabled, final DialogInterface.OnClickListener listener)
        {
            int visibleCount = 0;
            for (int i = DialogButtonPositive; i <= DialogButtonNegative; i++) {
                if (buttons[i] != null) {
                    buttons[i].setMaxLines(2);
                    if (texts[i] != null) {
                        buttons[i].setText(texts[i].replaceAll("&", ""));
                        buttons[i].setVisibility(visibility[i] ? Button.VISIBLE : Button.GONE);
                        buttons[i].setEnabled(enabled[i]);
                        final int button = i;
                        buttons[i].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.onClick(SizedAlertDialog.this, button);
                            }
                        });
                        visibleCount++;
                    }
                    else {
                        buttons[i].setText("");
                        buttons[i].setVisibility(Button.GONE);
                    }
                }
            }
            buttonBar.setVisibility(visibleCount > 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * Affects only sizes calculated after this call; setSizes calculates them right away.
         */
        public void setWidthRatio(float ratio)
        {
            widthRatio = ratio;
        }

        /**
         * A null title hides the whole title row. The tooltip shows the full text, since the title
         * is single-line and cut off at the end.
         */
        @Override
        public void setTitle(CharSequence text)
        {
            if (text != null) {
                titleContainer.setVisibility(View.VISIBLE);
                titleView.setText(text);
                ViewUtils.setTooltip(titleView, text);
            }
            else {
                titleContainer.setVisibility(View.GONE);
            }
        }

        /**
         * A null message hides the message view. The icon and link handling are applied only when
         * requested, and link handling makes links in the text clickable.
         */
        public void setMessage(CharSequence text, Drawable icon, boolean linkify)
        {
            if (text != null) {
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(text);
                if (icon != null) {
                    messageView.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
                    messageView.setCompoundDrawablePadding(ResourceUtils.dpToPx(getContext(), 8));
                }
                if (linkify) {
                    messageView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
            else {
                messageView.setVisibility(View.GONE);
            }
        }

        public void setBackPressedCallback(androidx.activity.OnBackPressedCallback callback)
        {
            if (callback != null) {
                getOnBackPressedDispatcher().addCallback(callback);
            }
        }

        /**
         * Stores the inputs and applies them to the window right away.
         */
        public void setSizes(int maxWidth, int maxHeight, int widthPercent, int heightPercent)
        {
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.widthPercent = widthPercent;
            this.heightPercent = heightPercent;
            applySize(getContext());
        }

        /**
         * The custom view takes the message's place; a null view hides the container and leaves
         * the message visibility unchanged.
         */
        public void setCustomView(View view)
        {
            if (view != null) {
                customViewContainer.setVisibility(View.VISIBLE);
                messageView.setVisibility(View.GONE);
                customViewContainer.addView(view);
            }
            else {
                customViewContainer.setVisibility(View.GONE);
            }
        }

        public void setCustomViewMargin(int mode)
        {
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams)
                customViewContainer.getLayoutParams();
            if (mode == BlockViewMode) {
                lp.leftMargin = 0;
                lp.rightMargin = 0;
                lp.topMargin = 0;
            }
            else if (mode == SingleViewMode) {
                int margin = ResourceUtils.getDimensionPixelSize(getContext(), DimenIds.messageMargin);
                lp.leftMargin = margin;
                lp.rightMargin = margin;
                lp.topMargin = margin;
            }
            else {
                int margin = ResourceUtils.getDimensionPixelSize(getContext(), DimenIds.titleMargin);
                lp.leftMargin = margin;
                lp.rightMargin = margin;
                lp.topMargin = margin;
            }
            customViewContainer.setLayoutParams(lp);
        }

        /**
         * Works in dp and converts to pixels only when writing the window attributes. For example,
         * widthPercent 50 on an 800 dp wide screen uses the 720 bucket: 720 × 0.96 × 50 / 100 =
         * 345.6, which gives 345 dp. With the percent at 0 and no limit, the result is 0, which
         * means wrap content.
         */
        private void applySize(Context context)
        {
            int screenWidth = DeviceInfo.getScreenWidthDp(context);
            int screenHeight = DeviceInfo.getScreenHeightDp(context);

            int width;
            if (widthPercent == 0) {
                width = maxWidth > 0 ? Math.min(maxWidth, (int)(screenWidth * widthRatio)) : 0;
            }
            else if (widthPercent < 0) {
                width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            else {
                // Screens at least 720 dp use 720, screens from 600 to 719 dp use 600, and smaller
                // screens use their own size.
                int maxDp = screenWidth >= 720 ? 720 : (screenWidth >= 600 ? 600 : screenWidth);
                width = (int)(maxDp * widthRatio * Math.min(widthPercent, 100) / 100.0f);
            }

            int height;
            if (heightPercent == 0) {
                height = maxHeight > 0 ? Math.min(maxHeight, (int)(screenHeight * heightRatio)) : 0;
            }
            else if (heightPercent < 0) {
                height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            else {
                int maxDp = screenHeight >= 720 ? 720 : (screenHeight >= 600 ? 600 : screenHeight);
                height = (int)(maxDp * heightRatio * Math.min(heightPercent, 100) / 100.0f);
            }

            Logger.debug(AlertDialogController.class, "screenSize=" + screenWidth + "x" + screenHeight + ", dialogSize=" + width + "x" + height);

            Window window = getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // A negative result means fill the screen, 0 means wrap content, and a positive value
            // is converted from dp to pixels.
            if (width < 0) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            else if (width > 0) {
                lp.width = ResourceUtils.dpToPx(context, width);
            }
            else {
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            if (height < 0) {
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            else if (height > 0) {
                lp.height = ResourceUtils.dpToPx(context, height);
            }
            else {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            window.setAttributes(lp);
        }
    }

    /**
     * Builds the list for list mode and connects the adapter's selections to the given listener.
     */
    private static RecyclerView buildListView(Context context, int layoutType, long flags, ArrayList items, int checkedPosition, SingleChoiceAdapter.OnItemSelectListener listener)
    {
        RecyclerView rv = ViewUtils.createHorizontalRecyclerView(context);
        // LinearLayoutManager(context) lays out vertically, whatever orientation the created view
        // started with.
        rv.setLayoutManager(new LinearLayoutManager(context));
        SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, layoutType, flags, items, checkedPosition);
        adapter.setItemSelectListener(listener);
        rv.setAdapter(adapter);
        // Scrolls only when the position is above 0; position 0 is already at the top, and -1
        // means nothing is selected.
        if (checkedPosition > 0) {
            ViewUtils.scrollToCenter(rv, checkedPosition);
        }
        return rv;
    }

    private static final int DialogAnim = ThemeColors.dialogTheme;

    /**
     * Values for customViewMode; the default uses the title margin around the custom view.
     */
    private static final int DefViewMode = 1;
    private static final int BlockViewMode = 0;
    private static final int SingleViewMode = 2;

    /**
     * Button indexes shared by the text, visible and enabled arrays and by the button views;
     * DialogButtons is their count.
     */
    private static final int DialogButtonPositive = 0;
    private static final int DialogButtonNegative = 1;
    private static final int DialogButtons = 2;
}
