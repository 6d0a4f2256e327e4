/*
 * Stacks a TabLayout above a divider and can link it both ways to a ScrollContainer. Selecting a
 * tab moves the pager through PagerTabSelectListener, and the pager's scroll and page events move
 * the tab strip through WeakTabPageListener. setPager detaches both old listeners before attaching
 * new ones and then syncs the pager to the selected tab, so it can be called repeatedly. Every tab
 * selection is also forwarded, with its position and text, to any registered OnTabTextListener. In
 * auto mode the tabs scroll, and onMeasure stretches them to fill the strip when their natural
 * widths fall short.
 */
package lib.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import app.stringkeys.ResourceUtils;
import logging.Logger;
import app.resources.ThemeColors;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class TabStripLayout extends LinearLayout {
    private TabLayout tabLayout;

    /**
     * Auto mode means scrollable tabs with proportional stretching in onMeasure.
     */
    private boolean automatic = false;
    private ScrollContainer pager = null;
    /**
     * Reused across setPager calls and reset each time.
     */
    private WeakTabPageListener changeListener;
    private PagerTabSelectListener selectListener;

    /**
     * Created on the first addTabTextListener call; null means no listeners.
     */
    private ArrayList<OnTabTextListener> tabTextListeners;

    public TabStripLayout(Context context) {
        super(context);
        setupTabs(context);
    }

    private void setupTabs(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setPadding(0, 0, 0, 0);

        tabLayout = new TabLayout(context);
        {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

            tabLayout.addOnTabSelectedListener(
                new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                    }

                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        // Each listener runs in its own try, so one failure does not stop the
                        // rest. The text is the tab's own text, or null if it has none.
                        if (tabTextListeners != null)
                            for (OnTabTextListener listener : tabTextListeners) try {
                                listener.onTabText(tab.getPosition(), Objects.toString(tab.getText(), null));
                            }
                            catch (Exception exception) {
                                Logger.error(exception);
                            }

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                    }
                }
            );
        }
        addView(tabLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        DividerView divider;
        {
            divider = new DividerView(context);

            divider.setDividerColor(ResourceUtils.getColor(context, ThemeColors.colorSurfaceVariant));
        }
        addView(divider);
    }

    private TabLayout.Tab configureTab(Context context, TabLayout.Tab tab, String text) {
        // The custom view shows the text upper-cased in Locale.US, or empty for null. setText
        // keeps the original text, which is what tab-text listeners receive.
        TextView tabTextView = ViewUtils.createGravityTextView(context, Gravity.CENTER_HORIZONTAL);
        {
            tabTextView.setSingleLine(true);
            {
                tabTextView.setText(text != null ? text.toUpperCase(Locale.US) : "");
            }
            // Takes the TabLayout's tab text colors so the custom labels match the built-in ones.
            tabTextView.setTextColor(tabLayout.getTabTextColors());
        }
        tab.setCustomView(tabTextView);
        tab.setText(text);

        return tab;
    }

    public int getTabCount() {
        return tabLayout.getTabCount();
    }

    /**
     * Tabs are appended, and TabLayout selects the first one added.
     */
    public void addTab(String text) {
        tabLayout.addTab(configureTab(getContext(), tabLayout.newTab(), text));
    }

    public void addTabTextListener(OnTabTextListener listener) {
        if (tabTextListeners == null)
            tabTextListeners = new ArrayList();

        tabTextListeners.add(listener);
    }

    /**
     * Removing the old listeners first keeps repeated calls from stacking them on the old pager or
     * the tab strip; a null pager just detaches.
     */
    public void setPager(ScrollContainer pager, boolean smoothScroll) {
        if (this.pager != null && changeListener != null) {
            this.pager.removeOnPageChangeListener(changeListener);
        }

        if (selectListener != null) {
            tabLayout.removeOnTabSelectedListener(selectListener);
            selectListener = null;
        }

        if (pager != null) {
            this.pager = pager;
            {
                {
                    if (changeListener == null) {
                        changeListener = new WeakTabPageListener(tabLayout);
                    }

                    // Clears scroll state left from a previous pager so the first events are
                    // treated as starting from 0.
                    changeListener.reset();
                }
                this.pager.addOnPageChangeListener(changeListener);

                selectListener = new PagerTabSelectListener(this.pager, smoothScroll);
                tabLayout.addOnTabSelectedListener(selectListener);
            }
            // Moves the pager to the currently selected tab without animation, so both start in
            // step.
            this.pager.setCurrentItemSmooth(tabLayout.getSelectedTabPosition(), false);
        }
        else {
            this.pager = null;
        }
    }

    /**
     * Same as setPager, without smooth scrolling on tab selection.
     */
    public void setupWithPageLayout(ScrollContainer pager) {
        setPager(pager, false);
    }

    public int getSelectedItem() {
        return tabLayout.getSelectedTabPosition();
    }

    public void setSelectedItem(int position) {
        // Selection goes through the TabLayout, so its select listeners, including the pager link,
        // follow it.
        tabLayout.selectTab(tabLayout.getTabAt(position));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs only in auto mode, with tabs present and with the TabLayout holding exactly one
        // child.
        if (automatic && tabLayout.getChildCount() == 1 && tabLayout.getTabCount() > 0) {
            int count = tabLayout.getTabCount();

            // Reset the minimum widths so the tabs are measured at their natural size.
            try {
                for (int tab = 0; tab < count; tab++)
                    tabLayout.getTabAt(tab).view.setMinimumWidth(0);
            }
            catch (Exception tabException) {
                Logger.error(tabException);
            }

            // This first pass measures the tabs at their natural width.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // extraSpace is the TabLayout's whole measured width, not the leftover.
            int extraSpace = tabLayout.getMeasuredWidth();
            int totalSpace = 0;

            try {
                for (int tab = 0; tab < count; tab++)
                    totalSpace += tabLayout.getTabAt(tab).view.getMeasuredWidth();

                // Stretch the tabs proportionally when they don't fill the strip.
                if (totalSpace < extraSpace) {
                    // Guards the division below when every tab measured 0.
                    if (totalSpace <= 0)
                        totalSpace = 1;
                    for (int tab = 0; tab < count; tab++) {
                        View tabView = tabLayout.getTabAt(tab).view;

                        // Each tab gets its share of the width. For example, a 600 px strip with
                        // tabs of 100 and 200 px gives minimums of 200 and 400; integer division
                        // can leave a few pixels unused.
                        tabView.setMinimumWidth(tabView.getMeasuredWidth() * extraSpace / totalSpace);
                    }

                    // The second pass applies the new minimum widths.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                // Skips the final measure below, which runs only when auto mode does not apply or
                // a tab lookup threw.
                return;
            }
            catch (Exception tabException) {
                Logger.error(tabException);

            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setAutoMode(boolean value) {
        if (automatic != value) {
            automatic = value;
            // Scrollable mode lets tabs take their natural widths, which onMeasure then stretches;
            // fixed mode with fill gravity gives equal widths.
            tabLayout.setTabMode(value ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED);

        }
    }

    public interface OnTabTextListener {
        void onTabText(int position, String text);
    }

    /**
     * Moves the pager to the selected tab, animating only if smoothScroll was set.
     */
    public static class PagerTabSelectListener implements TabLayout.OnTabSelectedListener {
        private final ScrollContainer pager;
        private final boolean smoothScroll;

        public PagerTabSelectListener(ScrollContainer pager, boolean smoothScroll) {
            this.pager = pager;
            this.smoothScroll = smoothScroll;
        }


        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            // unused
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // unused
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            pager.setCurrentItemSmooth(tab.getPosition(), smoothScroll);
        }
    }

    public static class WeakTabPageListener implements ScrollContainer.OnPageChangeListener {
        /**
         * Held weakly so registration on the pager does not keep the TabLayout reachable.
         */
        private final WeakReference<TabLayout> tabLayoutRef;
        /**
         * The two latest values from onPageScrollStateChanged; they decide how tab text and
         * indicator follow the scroll.
         */
        private int previousState;
        private int state;

        public WeakTabPageListener(TabLayout tabLayout) {
            tabLayoutRef = new WeakReference<TabLayout>(tabLayout);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            TabLayout tabLayout = tabLayoutRef.get();
            if (tabLayout != null) {
                final int state = this.state;
                // Tab text selection updates unless the state is 2 after anything but 1, and the
                // indicator moves unless the state is 2 right after 0. For example, 2 after 1
                // updates both, and 2 after 0 updates neither.
                tabLayout.setScrollPosition(position, positionOffset, state != 2 || previousState == 1, state != 2 || previousState != 0);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            previousState = this.state;
            this.state = state;

        }

        @Override
        public void onPageSelected(int position) {
            TabLayout tabLayout = tabLayoutRef.get();
            // Skips positions that are already selected or beyond the last tab, so a pager with
            // more pages than tabs never selects a missing tab.
            if (tabLayout != null && tabLayout.getSelectedTabPosition() != position && position < tabLayout.getTabCount()) {
                final int state = this.state;
                // The indicator jumps with the selection only when the state is 0, or 2 straight
                // after 0.
                final boolean updateIndicator = state == 0 || (state == 2 && previousState == 0);
                tabLayout.selectTab(tabLayout.getTabAt(position), updateIndicator);
            }
        }

        /**
         * Puts both states back to 0, as for a newly attached pager.
         */
        void reset() {
            state = 0;
            previousState = 0;
        }
    }
}
