/*
 * Static view helpers covering geometry, text parsing, widget creation, gravity, window flags and
 * scrolling. Geometry helpers cover rects mapped into an ancestor, measure-spec resolution,
 * window-relative positions and the bottom gesture inset. Others read numbers from EditTexts,
 * create pre-styled widgets, turn relative START/END gravity into absolute LEFT/RIGHT, and set
 * status bar and dialog window flags. The RecyclerView and list scrolling helpers post their work
 * to the view's queue so it runs after pending layout. Two private listeners hold per-view state:
 * EllipsizeTooltip, stored as a view tag, toggles a tooltip on layout changes, and
 * RepeatClickListener repeats clicks on a main-thread Handler while a view is held.
 */
package lib.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.Layout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import app.core.ContextHelper;
import app.core.CoreActivity;
import app.stringkeys.ResourceUtils;
import app.prefs.EventReporter;
import app.fastscroll.FastScroller;
import logging.Logger;
import app.resources.ThemeColors;
import app.resources3.StyleIds;
import app.resources3.ViewIds;
import toggle.SwitchView;

public abstract class ViewUtils
{
    /**
     * The rect starts in the child's own coordinates, shifted by its scroll offset, and is then
     * converted into the group's coordinates. If the conversion throws, for instance because the
     * child is not a descendant of the group, the error is logged, false is returned and rect
     * keeps the unconverted child-local values.
     */
    public static boolean offsetRectToGroup(ViewGroup groupView, View childView, Rect rect) {
        int left = childView.getScrollX();
        int top = childView.getScrollY();
        int right = left + childView.getWidth();
        int bottom = top + childView.getHeight();
        rect.set(left, top, right, bottom);
        try {
            groupView.offsetDescendantRectToMyCoords(childView, rect);
        }
        catch (Exception e1)
        {
            Logger.error(e1);
            return false;
        }
        return true;
    }

    /**
     * EXACTLY returns the spec size, AT_MOST caps the desired size, and UNSPECIFIED returns the
     * desired size unchanged. For example, desired 120 with AT_MOST 100 gives 100, while desired
     * 80 with AT_MOST 100 gives 80.
     */
    public static int resolveSize(int desiredSize, int measureSpec) {
        int mode = View.MeasureSpec.getMode(measureSpec);
        int size = View.MeasureSpec.getSize(measureSpec);
        return switch (mode) {
            case View.MeasureSpec.EXACTLY -> size;
            case View.MeasureSpec.AT_MOST -> Math.min(desiredSize, size);
            default -> desiredSize;
        };
    }

    /**
     * Callers must check for null, which means the child could not be mapped into the group.
     */
    public static Rect getDescendantRect(ViewGroup groupView, View childView) {
        Rect result = new Rect();
        if (!offsetRectToGroup(groupView, childView, result)) {
            return null;
        }
        return result;
    }

    public static int getTwoDp(Context context) {
        return ResourceUtils.dpToPx(context, 2);
    }

    /**
     * Reads android:minWidth from the StyleIds.defaultStyle style. If the lookup throws, width
     * stays 0 and the 40dp floor alone decides the result. The TypedArray is recycled in finally
     * whether or not reading succeeded.
     */
    public static int getMinWidth(Context context) {
        TypedArray ta = null;
        int width = 0;
        try {
            ta = context.getTheme().obtainStyledAttributes(StyleIds.defaultStyle, new int[]{android.R.attr.minWidth});
            width = ta.getDimensionPixelSize(0, 0);
        }
        catch (Throwable t)
        {
            Logger.error(t);
        }
        finally {
            if (ta != null) {
                ta.recycle();
            }
        }
        // Never smaller than 40dp.
        return Math.max(width, ResourceUtils.dpToPx(context, 40));
    }

    /**
     * Same lookup, fallback and recycling as getMinWidth, but for android:minHeight.
     */
    public static int getMinHeight(Context context) {
        TypedArray ta = null;
        int height = 0;
        try {
            ta = context.getTheme().obtainStyledAttributes(StyleIds.defaultStyle, new int[]{android.R.attr.minHeight});
            height = ta.getDimensionPixelSize(0, 0);
        }
        catch (Throwable t)
        {
            Logger.error(t);
        }
        finally {
            if (ta != null) {
                ta.recycle();
            }
        }
        // Never smaller than 40dp.
        return Math.max(height, ResourceUtils.dpToPx(context, 40));
    }

    /**
     * Surrounding whitespace is trimmed first, so "  42 " gives 42. An empty field, a decimal such
     * as "12.5" or a value beyond int range makes parseInt throw, and defaultValue is returned.
     */
    public static int getIntText(EditText editText, int defaultValue) {
        try {
            String text = editText.getText().toString().trim();
            return Integer.parseInt(text);
        }
        catch (Exception ignored) {
        }
        return defaultValue;
    }

    /**
     * Same as getIntText but with long range; any parse failure returns defaultValue.
     */
    public static long getLongText(EditText editText, long defaultValue) {
        try {
            String text = editText.getText().toString().trim();
            return Long.parseLong(text);
        }
        catch (Exception ignored) {
        }
        return defaultValue;
    }

    /**
     * Float.parseFloat also accepts forms such as "1e3" or "NaN"; anything it rejects returns
     * defaultValue.
     */
    public static float getFloatText(EditText editText, float defaultValue) {
        try {
            String text = editText.getText().toString().trim();
            return Float.parseFloat(text);
        }
        catch (Exception ignored) {
        }
        return defaultValue;
    }

    /**
     * Sets a 4dp scrollbar only from API 29, where the setter exists. Older versions keep the
     * default size.
     */
    public static void applyScrollBarSize(HorizontalScrollView horizontalView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) horizontalView.setScrollBarSize(ResourceUtils.dpToPx(horizontalView.getContext(), 4));
    }

    /**
     * Same API 29 guard and 4dp size as applyScrollBarSize, for a RecyclerView.
     */
    public static void applyRecyclerScrollBarSize(RecyclerView recyclerView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) recyclerView.setScrollBarSize(ResourceUtils.dpToPx(recyclerView.getContext(), 4));
    }

    /**
     * Walks down the ContextWrapper chain through getBaseContext until an Activity appears, then
     * returns its window's decor view. A context that is neither an Activity nor a ContextWrapper
     * ends the walk with null. Any exception on the way, such as a missing window, is logged and
     * also gives null.
     */
    private static View findDecorView(Context context) {
        try {
            do {
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    Window window = activity.getWindow();
                    return window.getDecorView();
                }
                if (!(context instanceof ContextWrapper)) {
                    return null;
                }
                ContextWrapper wrapper = (ContextWrapper) context;
                context = wrapper.getBaseContext();
            }
            while (true);
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }

    /**
     * xy needs at least two slots. On success it holds the child's screen position minus the decor
     * view's screen position and its left/top system bar insets. Example: decor at (0, 0), top
     * inset 60, child on screen at (10, 200) gives (10, 140). Without a decor view, false is
     * returned and xy is left untouched.
     */
    public static boolean getLocationInWindow(View childView, int[] xy) {
        View decorView = findDecorView(childView.getContext());
        if (decorView == null) {
            String message = "Cannot find main app view from view: " + childView;
            Logger.warn(ViewUtils.class, message);
            return false;
        }
        // xy is used first as scratch space for the decor position; the
        // childView.getLocationOnScreen call overwrites it with the child position after the
        // offsets have been copied out.
        decorView.getLocationOnScreen(xy);
        int systemInsetLeft = xy[0];
        int systemInsetTop = xy[1];
        WindowInsets windowInsets = decorView.getRootWindowInsets();
        if (windowInsets != null) {
            // API 30 and up read typed system-bar insets; older versions use the per-side getters.
            // When no insets are available, only the decor's screen offset is subtracted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars());
                systemInsetLeft += insets.left;
                systemInsetTop += insets.top;
            }
            else
            {
                systemInsetLeft += windowInsets.getSystemWindowInsetLeft();
                systemInsetTop += windowInsets.getSystemWindowInsetTop();
            }
        }
        childView.getLocationOnScreen(xy);
        // Make the position relative to the decor view's area inside the system bars.
        xy[0] -= systemInsetLeft;
        xy[1] -= systemInsetTop;
        return true;
    }

    /**
     * Returns how far the mandatory gesture inset at the bottom extends beyond the system bar
     * inset, never negative. Example: gesture 48 and system bars 0 gives 48; gesture 48 and system
     * bars 126 gives 0. Below API 29, without a decor view or without root insets, the result is
     * 0.
     */
    public static int getNavigationBarHeight(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            View decorView = findDecorView(context);
            if (decorView == null) {
                String message = "Cannot find main app view from context: " + context;
                Logger.warn(ViewUtils.class, message);
                return 0;
            }
            WindowInsets windowInsets = decorView.getRootWindowInsets();
            if (windowInsets != null) {
                int systemInsetBottom;
                int gestureInsetBottom;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars());
                    systemInsetBottom = insets.bottom;
                    insets = windowInsets.getInsets(WindowInsets.Type.mandatorySystemGestures());
                    gestureInsetBottom = insets.bottom;
                }
                else {
                    systemInsetBottom = windowInsets.getSystemWindowInsetBottom();
                    gestureInsetBottom = windowInsets.getMandatorySystemGestureInsets().bottom;
                }
                String message = "systemInsetBottom=" + systemInsetBottom + ",gestureInsetBottom=" + gestureInsetBottom;
                Logger.debug(ViewUtils.class, message);
                return gestureInsetBottom > systemInsetBottom ? gestureInsetBottom - systemInsetBottom : 0;
            }
        }
        return 0;
    }

    /**
     * Uses the view's window token, so the view must be attached to a window; any failure is
     * logged rather than thrown.
     */
    public static void hideKeyboard(View view) {
        try {
            Context context = view.getContext();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Moves the cursor from a posted runnable, so it runs on a later pass of the UI thread rather
     * than inside the current call.
     */
    public static void moveCursorToEndPosted(EditText editText) {
        editText.post(new Runnable() {
            @Override
            public void run() {
                moveCursorToEnd(editText);
            }
        });
    }

    /**
     * setSelection(length) places the cursor after the last character. Exceptions are swallowed,
     * so a failed move leaves the selection as it was.
     */
    public static void moveCursorToEnd(EditText editText) {
        try {
            int length = editText.length();
            editText.setSelection(length);
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Switches to software rendering if the view is hardware accelerated
     */
    public static void setSoftwareLayerIfAccelerated(View view) {
        // The log text names onAttachedToWindow, the point where the acceleration state of the
        // view is known.
        boolean hardwareAccelerated = view.isHardwareAccelerated();
        String message = "onAttachedToWindow: isHardwareAccelerated=" + hardwareAccelerated;
        Logger.debug(view, message);
        if (hardwareAccelerated) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Returns the same view so the call can feed straight into another parent's addView. Null
     * gives null, a parent that is not a ViewGroup is left alone, and a failing removeView is only
     * logged.
     */
    public static View removeFromParent(View view) {
        if (view == null) {
            return null;
        }
        ViewParent vp = view.getParent();
        if (vp instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) vp;
            try {
                vg.removeView(view);
            }
            catch (Exception e1)
            {
                Logger.error(e1);
            }
        }
        return view;
    }

    /**
     * Shows the tooltip only while the view is laid out narrower than its measured width.
     */
    public static void setTooltip(View view, CharSequence text) {
        EllipsizeTooltip.setTooltipIfTruncated(view, text);
    }

    public static void setTooltipText(View view, CharSequence text) {
        androidx.appcompat.widget.TooltipCompat.setTooltipText(view, text);
    }

    public static void setEnabledRecursive(View view, boolean enabled) {
        setEnabledRecursiveExcept(view, enabled, null);
    }

    /**
     * Depth-first over the tree. Matching except returns before its setEnabled and before
     * recursing, so that view and its whole subtree keep their current state.
     */
    public static void setEnabledRecursiveExcept(View view, boolean enabled, View except) {
        if (view == except) {
            return;
        }
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int count = group.getChildCount();
            for (int i = 0; i < count; ++i) {
                View child = group.getChildAt(i);
                setEnabledRecursiveExcept(child, enabled, except);
            }
        }
    }

    public static void setListEnabled(ArrayList<View> list, boolean enabled) {
        for (View view : list) {
            view.setEnabled(enabled);
        }
    }

    /**
     * Fires once at press, again after 500 ms, then every 100 ms until release. This replaces any
     * existing touch listener. Because the listener consumes the touches, a regular
     * OnClickListener on the view no longer fires from them.
     */
    public static void setRepeatClickListener(View view, View.OnClickListener listener) {
        view.setOnTouchListener(new RepeatClickListener(500, 100, listener));
    }

    /**
     * Only the action bits are replaced; flag bits already set stay. Example: NO_EXTRACT_UI |
     * ACTION_DONE with imeAction ACTION_SEARCH becomes NO_EXTRACT_UI | ACTION_SEARCH. Any
     * non-action bits in imeAction are masked away.
     */
    public static void setImeAction(EditText editText, int imeAction) {
        int options = editText.getImeOptions();
        options = (options & ~EditorInfo.IME_MASK_ACTION);
        options |= (imeAction & EditorInfo.IME_MASK_ACTION);
        editText.setImeOptions(options);
    }

    /**
     * Replaces every existing input filter with the single length filter.
     */
    public static void setMaxLength(EditText editText, int maxLength) {
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public static void selectAllOnFocus(EditText editText) {
        editText.setSelectAllOnFocus(true);
    }

    /**
     * flag may combine several bits; they are all set or all cleared together, and other options
     * are kept.
     */
    public static void setImeOptionFlag(EditText editText, int flag, boolean enable) {
        int options = editText.getImeOptions();
        if (enable) {
            options |= flag;
        }
        else {
            options &= ~flag;
        }
        editText.setImeOptions(options);
    }

    /**
     * Posted so the layout manager reports positions from a finished layout. Example: visible
     * 10..20 gives totalVisible 10 and paddingCount 5, so position 30 scrolls item 25 to the top,
     * which puts 30 about mid-screen. Targets near the start clamp to 0. Layout managers that are
     * not LinearLayoutManager are ignored.
     */
    public static void scrollToCenter(RecyclerView recyclerView, final int position) {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                if (lm instanceof LinearLayoutManager) {
                    LinearLayoutManager llm = (LinearLayoutManager) lm;
                    int totalVisible = llm.findLastVisibleItemPosition() - llm.findFirstVisibleItemPosition();
                    int paddingCount = Math.max(totalVisible / 2, 0);
                    int adjustedPos = Math.max(position - paddingCount, 0);
                    llm.scrollToPositionWithOffset(adjustedPos, 0);
                }
            }
        });
    }

    /**
     * Does nothing for non-linear layout managers, or when position already lies between the first
     * and last completely visible items. A position before the first one is scrolled to the
     * leading edge. A position after the last one shifts the window forward, keeping the current
     * leading and trailing gaps.
     */
    public static void scrollToPositionVisible(RecyclerView recyclerView, final int position) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return;
        }
        final LinearLayoutManager linearManager = (LinearLayoutManager) layoutManager;
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                int firstItem = linearManager.findFirstCompletelyVisibleItemPosition();
                int lastItem = linearManager.findLastCompletelyVisibleItemPosition();
                if (firstItem == RecyclerView.NO_POSITION || lastItem == RecyclerView.NO_POSITION) {
                    // No visible items
                    linearManager.scrollToPositionWithOffset(position, 0);
                }
                else if (position < firstItem) {
                    linearManager.scrollToPositionWithOffset(position, 0);
                }
                else if (position > lastItem) {
                    int offset = 0;
                    View view = linearManager.findViewByPosition(firstItem);
                    View screenLastView = linearManager.findViewByPosition(lastItem);
                    if (view != null && screenLastView != null) {
                        // If the first visible item sits below (or, horizontally, right of) the
                        // last one, the list runs in reverse, so the leading and trailing edges
                        // swap roles in the gap sums.
                        if (linearManager.getOrientation() == RecyclerView.VERTICAL)
                        {
                            if (view.getTop() > screenLastView.getTop())
                            {
                                offset = (linearManager.getHeight() - linearManager.getPaddingBottom() - linearManager.getDecoratedBottom(view))
                                        + (linearManager.getDecoratedTop(screenLastView) - linearManager.getPaddingTop());
                            }
                            else
                            {
                                offset = (linearManager.getDecoratedTop(view) - linearManager.getPaddingTop())
                                        + (linearManager.getHeight() - linearManager.getPaddingBottom() - linearManager.getDecoratedBottom(screenLastView));
                            }
                        }
                        else if (linearManager.getOrientation() == RecyclerView.HORIZONTAL)
                        {
                            if (view.getLeft() > screenLastView.getLeft())
                            {
                                offset = (linearManager.getWidth() - linearManager.getPaddingRight() - linearManager.getDecoratedRight(view))
                                        + (linearManager.getDecoratedLeft(screenLastView) - linearManager.getPaddingLeft());
                            }
                            else
                            {
                                offset = (linearManager.getDecoratedLeft(view) - linearManager.getPaddingLeft())
                                        + (linearManager.getWidth() - linearManager.getPaddingRight() - linearManager.getDecoratedRight(screenLastView));
                            }
                        }
                    }
                    // The first item moves forward by as many items as position lies past the
                    // last. Example: first 10, last 20, position 25 gives target 15, which is
                    // scrolled to the start with the summed gap as offset. For a grid with
                    // spanCount 3, the target is moved 2 further, to 17.
                    int targetPosition = firstItem + position - lastItem;
                    if (linearManager instanceof GridLayoutManager)
                    {
                        GridLayoutManager gridManager = (GridLayoutManager) linearManager;
                        int spanCount = gridManager.getSpanCount();
                        if (spanCount > 1)
                        {
                            targetPosition += (spanCount - 1);
                        }
                    }
                    linearManager.scrollToPositionWithOffset(targetPosition, offset);
                }
            }
        });
    }

    public static void disableWebViewAccess(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(false);
        settings.setGeolocationEnabled(false);
    }

    public static TextView createTextView(Context context) {
        TextView textView = new AppCompatTextView(context);
        setTextAppearanceSafe(textView, StyleIds.textStyle);
        return textView;
    }

    /**
     * Padding is 4dp on both sides and half of that, by integer division, at the bottom. At a
     * density of 3 that is 12 px left and right and 6 px bottom.
     */
    public static TextView createPaddedTextView(Context context) {
        TextView textView = createTextView(context);
        int paddingLeft = ResourceUtils.dpToPx(context, 4);
        int paddingRight = paddingLeft;
        int paddingTop = 0;
        int paddingBottom = paddingLeft / 2;
        textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        return textView;
    }

    public static HorizontalScrollView createHorizontalScrollView(Context context) {
        AppHorizontalScrollView scrollView = new AppHorizontalScrollView(context);
        applyScrollBarSize(scrollView);
        return scrollView;
    }

    /**
     * If applying the style throws, the error is logged and the text view keeps its current
     * appearance.
     */
    public static void setTextAppearanceSafe(TextView textView, int style) {
        try {
            textView.setTextAppearance(style);
        }
        catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * The existing gravity bits are kept and START | CENTER_VERTICAL added; setRtlGravity then
     * turns START into LEFT or RIGHT for the current layout direction.
     */
    public static AppCompatCheckBox createCheckBox(Context context) {
        AppCompatCheckBox startCenteredView = new AppCompatCheckBox(context);
        int gravity = startCenteredView.getGravity();
        setRtlGravity(startCenteredView, Gravity.START | Gravity.CENTER_VERTICAL | gravity);
        return startCenteredView;
    }

    public static AppCompatRadioButton createRadioButton(Context context) {
        AppCompatRadioButton spinner = new AppCompatRadioButton(context);
        int gravity = spinner.getGravity();
        setRtlGravity(spinner, Gravity.START | Gravity.CENTER_VERTICAL | gravity);
        return spinner;
    }

    /**
     * Only the three Layout break strategies are applied; any other value leaves the view's
     * strategy unchanged.
     */
    public static void setBreakStrategy(TextView textView, int strategy) {
        if (strategy == Layout.BREAK_STRATEGY_BALANCED) {
            textView.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
        }
        else if (strategy == Layout.BREAK_STRATEGY_HIGH_QUALITY) {
            textView.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
        }
        else if (strategy == Layout.BREAK_STRATEGY_SIMPLE) {
            textView.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        }
    }

    /**
     * A gravity that is already plain LEFT or RIGHT is applied unchanged. Otherwise the START/END
     * bits are cleared and an absolute side is added from ResourceUtils.isRtl: START maps to RIGHT
     * in RTL and LEFT in LTR, END the other way round, and centre stays centre. No horizontal
     * gravity falls back to the start side. Example: START | CENTER_VERTICAL in RTL becomes RIGHT
     * | CENTER_VERTICAL.
     */
    public static void setRtlGravity(TextView textView, int gravity) {
        int absoluteGravity = gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
        if (absoluteGravity == Gravity.LEFT || absoluteGravity == Gravity.RIGHT) {
            textView.setGravity(gravity);
            return;
        }
        // Clearing START and END also removes the CENTER_HORIZONTAL bit they share, which is why
        // the centre branches below add it back.
        int newGravity = gravity & ~Gravity.START & ~Gravity.END;
        if (ResourceUtils.isRtl(textView.getContext()))
        {
            if ((gravity & Gravity.START) == Gravity.START) {
                newGravity |= Gravity.RIGHT;
            }
            else if ((gravity & Gravity.END) == Gravity.END) {
                newGravity |= Gravity.LEFT;
            }
            else if ((gravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL) {
                newGravity |= Gravity.CENTER_HORIZONTAL;
            }
            else {
                newGravity |= Gravity.RIGHT;
            }
        }
        else
        {
            if ((gravity & Gravity.START) == Gravity.START) {
                newGravity |= Gravity.LEFT;
            }
            else if ((gravity & Gravity.END) == Gravity.END) {
                newGravity |= Gravity.RIGHT;
            }
            else if ((gravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL) {
                newGravity |= Gravity.CENTER_HORIZONTAL;
            }
            else {
                newGravity |= Gravity.LEFT;
            }
        }
        textView.setGravity(newGravity);
    }

    public static AppCompatTextView createStartAlignedTextView(Context context) {
        AppCompatTextView view = new AppCompatTextView(context);
        int gravity = view.getGravity();
        setRtlGravity(view, Gravity.START | gravity);
        return view;
    }

    public static AppCompatTextView createGravityTextView(Context context, int gravity) {
        AppCompatTextView view = new AppCompatTextView(context);
        setRtlGravity(view, gravity);
        return view;
    }

    /**
     * ThemeColors.widgetStyle is passed as the default style attribute, so the button takes its
     * look from whatever style the theme assigns to that attribute.
     */
    public static AppCompatButton createButton(Context context) {
        return new AppCompatButton(context, null, ThemeColors.widgetStyle);
    }

    public static AppCompatButton createPlainButton(Context context) {
        return new AppCompatButton(context);
    }

    /**
     * NO_EXTRACT_UI and NO_FULLSCREEN keep the keyboard from replacing the screen with a
     * full-screen editor in landscape.
     */
    public static AppCompatEditText createMultiLineEditText(Context context) {
        SafeTextInputEditText newEditText = new SafeTextInputEditText(context);
        setImeOptionFlag(newEditText, EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN, true);
        newEditText.setFixedHeightEnabled(true);
        return newEditText;
    }

    public static AppCompatEditText createNoSuggestionsEditText(Context context) {
        SafeTextInputEditText newEditText = new SafeTextInputEditText(context);
        setImeOptionFlag(newEditText, EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN, true);
        return newEditText;
    }

    /**
     * The built-in scrollbars are turned off and a FastScroller is attached to rv; no reference to
     * it is kept here.
     */
    public static RecyclerView createVerticalRecyclerView(Context context) {
        RecyclerView rv = new RecyclerView(context);
        rv.setHasFixedSize(true);
        rv.setVerticalScrollBarEnabled(false);
        rv.setHorizontalScrollBarEnabled(false);
        new FastScroller(rv);
        return rv;
    }

    public static RecyclerView createHorizontalRecyclerView(Context context) {
        RecyclerView rv = new RecyclerView(context);
        rv.setHasFixedSize(true);
        rv.setHorizontalScrollBarEnabled(false);
        applyRecyclerScrollBarSize(rv);
        return rv;
    }

    public static SwitchCompat createSwitch(Context context) {
        return new SwitchView(context);
    }

    /**
     * Builds the picker with a context themed by StyleIds.pickerStyle, so its styling comes from
     * that theme rather than the caller's.
     */
    public static NumberPicker createNumberPicker(Context context) {
        return new NumberPicker(ResourceUtils.createThemedContext(context, StyleIds.pickerStyle));
    }

    public static Chip createChip(Context context) {
        return new Chip(context);
    }

    public static com.google.android.material.chip.ChipGroup createChipGroup(Context context) {
        return new com.google.android.material.chip.ChipGroup(context);
    }

    public static AppCompatImageButton createImageButton(Context context) {
        return new AppCompatImageButton(context);
    }

    public static AppCompatImageView createImageView(Context context) {
        return new AppCompatImageView(context);
    }

    /**
     * Toggles only the underline paint flag; all other paint flags are kept.
     */
    public static void setUnderline(TextView textView, boolean enabled) {
        if (enabled) {
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            textView.setPaintFlags(textView.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
        }
    }

    /**
     * Toggles only the strike-through paint flag; all other paint flags are kept.
     */
    public static void setStrikeThrough(TextView textView, boolean enabled) {
        if (enabled) {
            textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            textView.setPaintFlags(textView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }
    }

    /**
     * The value is converted through ResourceUtils.spToPx and applied in pixels.
     */
    public static void setTextSizeDp(TextView textView, int sizeInDp) {
        int sizeInPx = ResourceUtils.spToPx(textView.getContext(), sizeInDp);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeInPx);
    }

    public static void setTextSizePx(TextView textView, int sizeInPx) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeInPx);
    }

    public static void setTextSizeRes(TextView textView, int dimenId) {
        setTextSizePx(textView, textView.getResources().getDimensionPixelSize(dimenId));
    }

    /**
     * The edit text is created with the layout's own context so it shares that context's theme,
     * then added as the layout's child.
     */
    public static TextInputLayout createTextInputLayout(Context context) {
        TextInputLayout layout = new TextInputLayout(context);
        SafeTextInputEditText editText = new SafeTextInputEditText(layout.getContext());
        setImeOptionFlag(editText, EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN, true);
        layout.addView(editText);
        return layout;
    }

    /**
     * API 30 and up use the window insets controller. Older versions set or clear FLAG_FULLSCREEN
     * using that flag as the mask, so no other window flag changes: visible false sets it and
     * visible true clears it. Failures are logged.
     */
    @SuppressWarnings("deprecation")
    public static void setStatusBarVisible(Window window, boolean visible)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            try {
                if (visible) {
                    window.getInsetsController().show(WindowInsets.Type.statusBars());
                } else {
                    window.getInsetsController().hide(WindowInsets.Type.statusBars());
                }
            }
            catch (Exception e) {
                Logger.error(e);
            }
        }
        else
        {
            int systemVisibility;
            if (visible) {
                systemVisibility = 0;
            } else {
                systemVisibility = WindowManager.LayoutParams.FLAG_FULLSCREEN;
            }
            try {
                window.setFlags(systemVisibility, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            catch (Exception e){
                Logger.error(e);
            }
        }
    }

    /**
     * hardwareAccelerated > 0 forces the flag on and 0 leaves it off. A negative value copies the
     * activity window's FLAG_HARDWARE_ACCELERATED. The flag is only ever added here, never
     * cleared. Nothing happens if no Activity is found.
     */
    public static void applyDialogFlag(Context context, Dialog dialog, int hardwareAccelerated)
    {
        Activity activity = ContextHelper.getActivity(context);
        if (activity != null) {
            boolean accelerated;
            if (hardwareAccelerated >= 0) {
                accelerated = (hardwareAccelerated > 0);
            } else {
                WindowManager.LayoutParams lp1 = activity.getWindow().getAttributes();
                accelerated = ((lp1.flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) == WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
            if (accelerated) {
                try {
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }
    }

    /**
     * Returns null when the constructor throws, for example when no WebView implementation can be
     * loaded. The failure is reported as an event, and callers must handle null.
     */
    public static WebView createWebView(Context context) {
        try {
            return new WebView(context);
        } catch (Throwable t) {
            Logger.error(t);
            EventReporter.track(context, "webview-init-exception");
            return null;
        }
    }

    /**
     * Null is ignored; anything thrown by destroy is logged, not rethrown.
     */
    public static void destroyWebView(WebView webView) {
        if (webView != null) {
            String message = "destroyWebView: webView=" + webView;
            Logger.debug(ViewUtils.class, message);
            try {
                webView.destroy();
            } catch (Throwable t) {
                Logger.error(t);
            }
        }
    }

    /**
     * The platform requires this before any WebView is created in the process, so it has to run
     * early; failures are logged.
     */
    public static void enableWebViewSlowDraw() {
        try {
            WebView.enableSlowWholeDocumentDraw();
        }
        catch (Throwable t)
        {
            Logger.error(t);
        }
    }

    /**
     * The dialog copies the CoreActivity's system bar visibility. In multi-window mode, or when no
     * CoreActivity is found, the status bar is shown.
     */
    public static void applyStatusBarVisibility(Context context, Dialog dialog)
    {
        boolean systemBarsVisible = true;
        CoreActivity coreActivity = CoreActivity.getCoreActivity(context);
        if (coreActivity != null)
        {
            systemBarsVisible = coreActivity.isSystemBarsVisible();
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) &&
                    (coreActivity.isInMultiWindowMode()))
            {
                systemBarsVisible = true;
            }
        }
        ViewUtils.setStatusBarVisible(dialog.getWindow(), systemBarsVisible);
    }

    /**
     * Each touch asks the parent chain not to intercept, so the edit text keeps the gesture
     * instead of the enclosing scroller. The request is lifted on ACTION_UP. Returning false lets
     * the edit text still handle the touch itself.
     */
    public static void disallowScrollOnTouch(EditText multiLineEditText, final ScrollView scrollView) {
        multiLineEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_UP) {
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });
    }

    public static GridView newGridView(Context context) {
        GridView gridView = new GridView(context);
        styleGridView(gridView);
        return gridView;
    }

    public static ListView newListView(Context context) {
        ListView listView = new ListView(context);
        styleListView(listView);
        return listView;
    }

    /**
     * An empty StateListDrawable removes the selection highlight, and a cache colour hint of 0 is
     * transparent.
     */
    public static void styleGridView(final GridView gridView) {
        gridView.setSelector(new StateListDrawable());
        gridView.setCacheColorHint(0);
    }

    /**
     * Dividers are transparent with zero height, so items sit flush; selection highlight and
     * choice mode are off.
     */
    private static void styleListView(ListView listView) {
        listView.setSelector(new StateListDrawable());
        listView.setDivider(new ColorDrawable(ResourceUtils.getColor(listView.getContext(), android.R.color.transparent)));
        listView.setDividerHeight(0);
        listView.setCacheColorHint(0);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
    }

    /**
     * Posted so the selection is applied after any pending adapter or layout work.
     */
    public static void setSelectionDeferred(final AbsListView listView, final int position) {
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(position);
            }
        });
    }

    /**
     * One instance per view, kept under the ViewIds.tooltipTag tag. The tooltip turns on when the
     * view is laid out narrower than its unconstrained width, and off again only past that width
     * plus 8dp. Example: natural width 200 px and 8dp of 24 px show it below 200 and hide it above
     * 224, so widths in between do not flicker.
     */
    private static class EllipsizeTooltip implements View.OnLayoutChangeListener
    {
        private CharSequence tooltipText;
        private boolean tooltipShown;
        /**
         * Width from measure(0, 0), that is with both specs UNSPECIFIED, taken once when the
         * helper is first attached.
         */
        private int originalWidth;
        private int widthThreshold;

        public static void setTooltipIfTruncated(View view, CharSequence tooltipText)
        {
            // On reuse only the text changes, and it reaches TooltipCompat at once only if the
            // tooltip is currently shown. originalWidth and widthThreshold stay as first measured.
            Object tagObject = view.getTag(ViewIds.tooltipTag);
            EllipsizeTooltip instance;
            if (tagObject instanceof EllipsizeTooltip)
            {
                instance = (EllipsizeTooltip) tagObject;
                instance.tooltipText = tooltipText;
                if (instance.tooltipShown)
                {
                    androidx.appcompat.widget.TooltipCompat.setTooltipText(view, tooltipText);
                }
            }
            else
            {
                instance = new EllipsizeTooltip();
                view.measure(0, 0);
                instance.originalWidth = view.getMeasuredWidth();
                instance.widthThreshold = instance.originalWidth + ResourceUtils.dpToPx(view.getContext(), 8);
                instance.tooltipText = tooltipText;
                instance.tooltipShown = false;
                // setTag throws if the key is not a valid resource id. In that case the tooltip is
                // set unconditionally and no layout listener is attached.
                try
                {
                    view.setTag(ViewIds.tooltipTag, instance);
                }
                catch (Exception e)
                {
                    Logger.error(e);
                    androidx.appcompat.widget.TooltipCompat.setTooltipText(view, tooltipText);
                    return;
                }
                view.addOnLayoutChangeListener(instance);
            }
        }

        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
        {
            // Layouts with zero or negative width are ignored, leaving the current state as it is.
            int newWidth = right - left;
            if (newWidth > 0)
            {
                if (tooltipShown)
                {
                    if (newWidth > widthThreshold)
                    {
                        tooltipShown = false;
                        androidx.appcompat.widget.TooltipCompat.setTooltipText(view, null);
                    }
                }
                else
                {
                    if (newWidth < originalWidth)
                    {
                        tooltipShown = true;
                        androidx.appcompat.widget.TooltipCompat.setTooltipText(view, tooltipText);
                    }
                }
            }
        }
    }

    /**
     * A click fires at once on press, then after initialDelay, then every repeatInterval until
     * release or cancel. All posting happens on a Handler bound to the main looper.
     */
    private static class RepeatClickListener implements View.OnTouchListener {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable repeatRunnable = new Runnable() {
            @Override
            public void run() {
                // Re-posting before calling onClick times each repeat from the start of the
                // previous run rather than from the end of the click work.
                if (pressedView != null) {
                    handler.postDelayed(this, repeatInterval);
                    listener.onClick(pressedView);
                }
            }
        };

        private final View.OnClickListener listener;
        private final int initialDelay;
        private final int repeatInterval;
        /**
         * Non-null only between a press and its release or cancel; the repeat runnable checks it
         * to know whether to keep going.
         */
        private View pressedView;

        public RepeatClickListener(int initialDelay, int repeatInterval, View.OnClickListener listener) {
            if (listener == null) {
                throw new IllegalArgumentException("null runnable");
            }
            if (initialDelay < 0 || repeatInterval < 0) {
                throw new IllegalArgumentException("negative interval");
            }

            this.initialDelay = initialDelay;
            this.repeatInterval = repeatInterval;
            this.listener = listener;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    // Removing pending callbacks first keeps a second press from starting a second
                    // repeat chain alongside the first.
                    handler.removeCallbacks(repeatRunnable);
                    handler.postDelayed(repeatRunnable, initialDelay);
                    pressedView = view;
                    view.setPressed(true);
                    listener.onClick(view);
                    // Consuming ACTION_DOWN is what makes the view receive the later UP or CANCEL
                    // that stops the repeats.
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    handler.removeCallbacks(repeatRunnable);
                    if (pressedView != null) {
                        pressedView.setPressed(false);
                        pressedView = null;
                    }
                    return true;
                }
            }
            // ACTION_MOVE and other actions fall through to false, so repeats continue while the
            // finger moves, even off the view.
            return false;
        }
    }
}
