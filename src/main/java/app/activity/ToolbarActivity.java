package app.activity;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.List;

import app.core.AppInitializer;
import app.core.BillingController;
import app.core.CoreActivity;
import app.core.SnackbarController;
import app.prefs.RemoteConfig;
import billing.StoreBillingController;
import lib.widget.ErrorReports;
import menu.MenuEntry;

/**
 * Base of every screen: a root CoordinatorLayout (snackbars and overlays) holding a toolbar above
 * the content. The toolbar shows the title or a center view, an Up or drawer button and the app
 * menu from getSharedViews(); a DrawerLayout in the content gets its column built by
 * onDrawerContentReady().
 */
public abstract class ToolbarActivity extends CoreActivity {
    private CoordinatorLayout rootLayout;
    private Toolbar toolbar;
    private View titleCenterView;
    private DrawerLayout drawerLayout;
    private SnackbarController snackbarController;
    private boolean homeUpEnabled = true;
    private boolean menuItemEnabled = true;
    private boolean widgetEnabled = true;
    // Menu id chosen in the drawer; run by dismissBackCallback() once the drawer has closed.
    private int pendingDrawerId = 0;
    private OnBackPressedCallback backCallback;
    private OnBackPressedCallback drawerCallback;

    @Override
    public String getRequestCodeName(int code) {
        return RequestCodes.describeRequestCode(code);
    }

    @Override
    public AppInitializer createAppInitializer() {
        return new AdsConfigInitializer();
    }

    @Override
    protected BillingController createBillingController() {
        return new StoreBillingController(this);
    }

    @Override
    protected int getDefaultOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    @Override
    public CoordinatorLayout getCoordinatorLayout2() {
        return rootLayout;
    }

    @Override
    public CoordinatorLayout getCoordinatorLayout() {
        return rootLayout;
    }

    @Override
    public CoordinatorLayout getRootCoordinatorLayout() {
        return rootLayout;
    }

    /**
     * The view snackbars are anchored above (the banner); screens override it.
     */
    @Override
    public View getContentView() {
        return null;
    }

    @Override
    public SnackbarController getSnackbarController() {
        if (snackbarController == null) {
            snackbarController = new BugReportDialog(this);
        }
        return snackbarController;
    }

    @Override
    public boolean post2(Runnable r) {
        // Returns false and drops the runnable once the screen is finishing or destroyed.
        if (isFinishing() || isDestroyed()) {
            return false;
        }
        runOnUiThread(r);
        return true;
    }

    /**
     * Screens whose content needs the fix for platform issue 294776102 keep it up to the API level
     * the remote config names; the simple screens turn it off.
     */
    protected boolean needsLegacyFix() {
        return Build.VERSION.SDK_INT <= RemoteConfig.getLong("api_level_fix_294776102_max");
    }

    /**
     * Below API 29 the storage permissions are asked for once; the screen's content waits until
     * they are answered, and stays away if they are refused.
     */
    protected boolean ensureStoragePermission() {
        // From API 29 nothing is requested and only canProceedWithPermissions() decides.
        if (Build.VERSION.SDK_INT < 29) {
            requestStoragePermissions();
        }
        return canProceedWithPermissions();
    }

    @Override
    protected void onPermissionResult(boolean granted) {
        if (!granted) {
            ErrorReports.showError(this, 47);
        }
    }

    /**
     * Applies the theme setting: "" follows the system, "light" is day, "dark" and "black" night.
     */
    protected static void applyTheme() {
        String theme = AppSettings.getTheme();
        // Any other value follows the system as well.
        AppCompatDelegate.setDefaultNightMode("light".equals(theme) ? AppCompatDelegate.MODE_NIGHT_NO
                : ("dark".equals(theme) || "black".equals(theme)) ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate() so this activity is created in the chosen night mode.
        applyTheme();
        super.onCreate(savedInstanceState);
        if (AppSettings.isHardwareAcceleration()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        setSystemBarsVisible(AppSettings.isShowStatusBar(this));

        rootLayout = new CoordinatorLayout(this);
        toolbar = new Toolbar(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Otherwise the click goes through the back dispatcher, so the drawer and finish
                // callbacks apply as they do for Back.
                if (drawerLayout != null && !homeUpEnabled) {
                    drawerLayout.openDrawer(GravityCompat.START);
                } else {
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Menu ids reach isKeyHandled() like key codes.
                return isKeyHandled(item.getItemId());
            }
        });
    }

    /**
     * Puts the view under the toolbar in the root layout. A DrawerLayout view gets its drawer
     * column filled by onDrawerContentReady(); other views pass null.
     */
    @Override
    public void setContentView(View view) {
        // setContentView() may be called again, and the toolbar must leave its old frame before it
        // can be added to the new one.
        rootLayout.removeAllViews();
        if (toolbar.getParent() != null) {
            ((ViewGroup) toolbar.getParent()).removeView(toolbar);
        }
        LinearLayout frame = new LinearLayout(this);
        frame.setOrientation(LinearLayout.VERTICAL);
        frame.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the content all the height below the toolbar.
        frame.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        rootLayout.addView(frame, new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Cleared on every call, so a content without a drawer drops the old one.
        drawerLayout = null;
        LinearLayout column = null;
        if (view instanceof DrawerLayout) {
            drawerLayout = (DrawerLayout) view;
            for (int i = 0; i < drawerLayout.getChildCount(); i++) {
                View child = drawerLayout.getChildAt(i);
                // The drawer column is a LinearLayout child with a gravity set; if there are
                // several, the last one is used.
                if (child instanceof LinearLayout && ((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity != 0) {
                    column = (LinearLayout) child;
                }
            }
            drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerOpened(View drawerView) {
                    // While the drawer is open, Back closes it.
                    if (drawerCallback != null) {
                        drawerCallback.setEnabled(true);
                    }
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    // Cleared before the call, so a later close without a choice passes 0.
                    int id = pendingDrawerId;
                    pendingDrawerId = 0;
                    dismissBackCallback(id);
                }
            });
        }
        // Runs before the root is set as the window content, and always, with null when there is
        // no drawer.
        onDrawerContentReady(column);
        super.setContentView(rootLayout);
        updateToolbar();
    }

    /**
     * Sets an empty vertical LinearLayout as the content and returns it; screens add their views
     * to it.
     */
    public ViewGroup createContentContainer() {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        setContentView(content);
        return content;
    }

    public void setActionBarTitle(CharSequence title) {
        toolbar.setTitle(title);
    }

    /**
     * Replaces the title with a view that fills the toolbar between its buttons.
     */
    public void setTitleCenterView(View view) {
        if (titleCenterView != null) {
            toolbar.removeView(titleCenterView);
        }
        titleCenterView = view;
        // The title is cleared even when view is null.
        toolbar.setTitle(null);
        if (view != null) {
            toolbar.addView(view, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * With Up off, the navigation button opens the drawer, or is hidden when there is none.
     */
    public void setHomeUpEnabled(boolean enabled) {
        homeUpEnabled = enabled;
        updateToolbar();
    }

    /**
     * Hides the toolbar, for full-screen editing.
     */
    public void setNavHidden(boolean hidden) {
        toolbar.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    /**
     * Whether the drawer also opens by a swipe from the edge; off where the content swipes
     * sideways itself.
     */
    public void setWidgetEnabled(boolean enabled) {
        widgetEnabled = enabled;
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Whether the toolbar offers the app menu of getSharedViews().
     */
    public void setMenuItemEnabled(boolean enabled) {
        menuItemEnabled = enabled;
        updateToolbar();
    }

    public boolean hasDrawerLayout() {
        return drawerLayout != null;
    }

    /**
     * Called with the drawer column to fill, or null when the content has no drawer.
     */
    protected void onDrawerContentReady(LinearLayout column) {
    }

    /**
     * Closes the drawer, then runs the menu id through dismissBackCallback().
     */
    public void handleDrawerBack(int id) {
        // With the drawer open the id waits for onDrawerClosed(); otherwise it is run at once.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            pendingDrawerId = id;
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            dismissBackCallback(id);
        }
    }

    /**
     * The drawer has closed (after a choice of the menu id, or 0): Back no longer closes it.
     */
    public void dismissBackCallback(int keyCode) {
        if (drawerCallback != null) {
            drawerCallback.setEnabled(false);
        }
    }

    /**
     * Registers the callback that makes Back finish the screen, also the root one that the system
     * would only move to the back.
     */
    public void ensureBackCallback() {
        if (backCallback == null) {
            backCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    finish();
                }
            };
            getOnBackPressedDispatcher().addCallback(this, backCallback);
        }
    }

    /**
     * Registers the callback that makes Back close an open drawer; register it after the others so
     * it comes first.
     */
    public void ensureDrawerCallback() {
        if (drawerCallback == null) {
            // Starts enabled only if the drawer is already open.
            drawerCallback = new OnBackPressedCallback(drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
                @Override
                public void handleOnBackPressed() {
                    handleDrawerBack(0);
                }
            };
            getOnBackPressedDispatcher().addCallback(this, drawerCallback);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateToolbar();
    }

    private void updateToolbar() {
        if (toolbar == null) {
            return;
        }
        // An arrow when Up is on, the drawer icon (progress 0) when Up is off and there is a
        // drawer, and no button otherwise.
        if (homeUpEnabled || drawerLayout != null) {
            DrawerArrowDrawable icon = new DrawerArrowDrawable(toolbar.getContext());
            icon.setProgress(homeUpEnabled ? 1.0f : 0.0f);
            toolbar.setNavigationIcon(icon);
        } else {
            toolbar.setNavigationIcon(null);
        }
        if (drawerLayout != null) {
            // Applies the lock mode to a drawer set after setWidgetEnabled() was called.
            setWidgetEnabled(widgetEnabled);
        }
        Menu menu = toolbar.getMenu();
        // The menu is rebuilt on every call, and onResume() calls it, so entries pick up their
        // current enabled state.
        menu.clear();
        List items = menuItemEnabled ? getSharedViews() : null;
        if (items != null) {
            for (Object object : items) {
                // getSharedViews() must return MenuEntry objects; anything else fails this cast.
                MenuEntry entry = (MenuEntry) object;
                menu.add(Menu.NONE, entry.id, Menu.NONE, entry.title).setEnabled(entry.enabled);
            }
        }
    }
}
