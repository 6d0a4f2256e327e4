/*
 * Base activity that the app's screens extend, tying several concerns to one lifecycle. onCreate
 * records the screen size, orientation and night-mode state, applies the requested orientation,
 * registers with ActivityManager2 and creates the BillingController. Later configuration changes
 * are compared with the recorded values, and onScreenMetricChanged or onSystemThemeChanged is
 * raised only on a real change. Results from launched activities and permission requests reach a
 * single pending callback of each kind, and activity results also go to the DialogManager and the
 * controller. After a recreation, restore flags and an ActivityResult capture the first result
 * until the activity resumes or pauses.
 */
package app.core;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.MultiWindowModeChangedInfo;
import androidx.core.content.ContextCompat;

import app.storage.DeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.stringkeys.ResourceUtils;
import lib.widget.DialogManager;
import lib.widget.ErrorReports;
import lib.widget.ViewUtils;
import logging.Logger;

public abstract class CoreActivity extends AppCompatActivity implements SnackbarHost {
    /**
     * Created in onCreate, detached and nulled in onDestroy; every use checks it for null.
     */
    private BillingController controller;
    /**
     * Raw list of BillingStateListener, created on the first addBillingListener call.
     */
    private ArrayList billingListeners;

    public interface BillingStateListener {
        void onBillingStateChanged();
    }

    /**
     * Used here only to render request codes readably in the onActivityResult log.
     */
    public abstract String getRequestCodeName(int code);

    /**
     * onResult is called from onActivityResult when the request code matches; onError is called
     * when starting the launch throws.
     */
    public interface ActivityResultCallback {
        void onResult(int resultCode, Intent data);
        void onError(Exception error);
    }

    public interface PermissionResultCallback {
        void onPermissionsResult(int[] grantResults);
    }

    /**
     * Screen size
     */
    private int screenSize = Configuration.SCREENLAYOUT_SIZE_NORMAL;
    /**
     * Zero and the 65535 below are values that a real configuration does not yield for the range,
     * which can only be 0, 1 or 11, so the first checkScreenSizeChange always records the real
     * values.
     */
    private int screenSmallestWidthDp = 0;
    private int screenWidthRange = 65535;
    private int screenOrientation = Configuration.ORIENTATION_PORTRAIT;
    // Set when multi-window mode ends while the activity is stopped; applied in onStart().
    private boolean pendingScreenUpdate = false;
    /**
     * A negative reason picks the default orientation, or unspecified while in multi-window mode;
     * 0, used when leaving multi-window, picks the default without asking; any positive value,
     * used when entering multi-window, leaves it unspecified.
     */
    private void updateScreenOrientation(int reason) {
        int orientation = -1; // SCREEN_ORIENTATION_UNSPECIFIED
        if (reason < 0) {
            // Multi-window mode keeps the orientation unspecified.
            boolean multiWindow = false;
            if (Build.VERSION.SDK_INT >= 24) {
                try {
                    multiWindow = isInMultiWindowMode();
                } catch (Exception error) {
                    Logger.error(error);
                }
            }
            if (multiWindow) {
                orientation = -1; // SCREEN_ORIENTATION_UNSPECIFIED
            } else {
                orientation = getDefaultOrientation();
            }
        } else if (reason == 0) { // From onMultiWindowModeChanged()
            orientation = getDefaultOrientation();
        }
        try {
            // An IllegalStateException here is logged and the method still goes on to log the
            // result.
            setRequestedOrientation(orientation);
        } catch (IllegalStateException error) {
            Logger.error(error);
        }
        Logger.info(this, "updateScreenOrientation: type=" + DeviceInfo.getScreenTier(this) + ",req=" + orientation + " " + getRequestedOrientation());
    }
    /**
     * Supplies the orientation requested outside multi-window mode.
     */
    protected abstract int getDefaultOrientation();

    /**
     * Refreshes the DialogManager before the subclass hook, so the hook sees the refreshed state.
     */
    private void dispatchScreenMetricChange() {
        // Setup after screen metrics changes.
        taskLifecycle.onRefresh();
        // Just send the event notification
        onScreenMetricChanged();
    }

    /**
     * Stores the new orientation and returns true only when it differs from the recorded one.
     */
    private boolean checkScreenOrientationChange(Configuration configuration) {
        int orientation = configuration.orientation;
        if (orientation != screenOrientation) {
            Logger.info(this, "checkScreenOrientationChange: " + screenOrientation + "->" + orientation);
            screenOrientation = orientation;
            return true;
        }
        return false;
    }

    /**
     * Widths are bucketed by screenWidthDp: 500 gives 0, 700 gives 1 and 900 gives 1 + 10 = 11. A
     * change in size class, smallest width or bucket updates all three fields and returns true.
     */
    private boolean checkScreenSizeChange(Configuration configuration) {
        int size = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        int smallestWidth = configuration.smallestScreenWidthDp;

        int range = 0;
        if (configuration.screenWidthDp >= 600) {
            range++;
        }
        if (configuration.screenWidthDp >= 800) {
            range += 10;
        }

        if (size != screenSize
                || smallestWidth != screenSmallestWidthDp
                || range != screenWidthRange) {
            Logger.info(this, "checkScreenSizeChange: " + screenSize + "->" + size + "," + screenSmallestWidthDp + "->" + smallestWidth + "," + screenWidthRange + "->" + range);
            screenSize = size;
            screenSmallestWidthDp = smallestWidth;
            screenWidthRange = range;
            return true;
        }
        return false;
    }

    // Real system theme
    private int systemTheme = -1;

    /**
     * Maps night mode to 1 and anything else to 0; the initial -1 makes the first check report a
     * change.
     */
    private boolean checkSystemThemeChange(Configuration configuration) {
        int theme = 0;
        int nightMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
            theme = 1;
        }
        if (theme != systemTheme) {
            Logger.info(this, "checkSystemThemeChange: " + systemTheme + "->" + theme);
            systemTheme = theme;
            return true;
        }
        return false;
    }

    /**
     * System Bars
     */
    private boolean systemBarsVisible = true;

    /**
     * Stores the requested value even when multi-window mode on API 24+ forces the bars visible;
     * onMultiWindowModeChanged reapplies the stored value when multi-window ends.
     */
    public void setSystemBarsVisible(boolean visible) {
        systemBarsVisible = visible;
        boolean effectiveVisible;
        if (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode()) {
            effectiveVisible = true;
        } else {
            effectiveVisible = visible;
        }
        ViewUtils.setStatusBarVisible(getWindow(), effectiveVisible);
    }

    public boolean isSystemBarsVisible() {
        return systemBarsVisible;
    }

    public boolean isApi29OrLater() {
        return Build.VERSION.SDK_INT >= 29;
    }

    /**
     * Instance restore state
     */
    private final boolean[] restoreFlags = new boolean[]{false, false};
    /**
     * Wraps the saved bundle in onRestoreInstanceState and is cleared in onPostResume and onPause,
     * so it is non-null only between a restore and the next resume or pause.
     */
    private ActivityResult restoreParam = null;

    protected ActivityResult getRestoreParam() {
        return restoreParam;
    }

    /**
     * Returns the second restore flag and clears it, so it reads true at most once per restore.
     */
    protected boolean consumeRestoreFlag() {
        boolean value = restoreFlags[1];
        restoreFlags[1] = false;
        return value;
    }

    /**
     * Extra passing
     */
    private androidx.collection.ArrayMap extras;

    /**
     * The map is created on first use with capacity 8; putting an existing name replaces its
     * value, and onDestroy discards the map.
     */
    public final void putExtra(String name, Object value) {
        if (extras == null) {
            extras = new androidx.collection.ArrayMap(8);
        }
        extras.put(name, value);
    }

    public final Object getExtra(String name) {
        if (extras != null) {
            return extras.get(name);
        }
        return null;
    }

    /**
     * Returns the default when the name is absent, when the stored value is null or when it is not
     * a String.
     */
    public final String getExtraString(String name, String defaultValue) {
        Object value = getExtra(name);
        if (value instanceof String) {
            return (String) value;
        }
        return defaultValue;
    }

    private String activityInstanceId;

    /**
     * The UUID is generated on first request and is saved and restored with instance state, so a
     * recreated activity keeps an id that was already generated.
     */
    public final String getActivityInstanceId() {
        if (activityInstanceId == null) {
            activityInstanceId = UUID.randomUUID().toString();
        }
        return activityInstanceId;
    }

    /**
     * Task lifecycle management
     */
    private final DialogManager taskLifecycle = new DialogManager();
    /**
     * This DialogManager receives start, stop, pause, destroy, activity-result and refresh events
     * from this class.
     */
    public final DialogManager getTaskLifecycle() {
        return taskLifecycle;
    }

    /**
     * startActivityForResult()
     */
    private int pendingRequestCode = 0;
    /**
     * Only one result callback can be pending at a time; a new launch with a callback replaces the
     * previous one, and a request code of 0 means none.
     */
    private ActivityResultCallback pendingResultCallback = null;

    /**
     * A launch failure is logged and shown as an error using errorMessageRes; no callback is
     * involved.
     */
    public void startActivitySafely(Intent intent, int requestCode, int errorMessageRes) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (Exception error) {
            Logger.error(error);
            ErrorReports.showError(this, errorMessageRes);
        }
    }

    /**
     * The pending code and callback are stored before launching so they are in place when
     * onActivityResult arrives; if the launch throws they are reset and the callback receives
     * onError.
     */
    public void startActivityForResultWithCallback(Intent intent, int requestCode, ActivityResultCallback callback) {
        try {
            this.pendingRequestCode = requestCode;
            this.pendingResultCallback = callback;
            startActivityForResult(intent, requestCode);
        } catch (Exception error) {
            this.pendingRequestCode = 0;
            this.pendingResultCallback = null;
            Logger.error(error);
            callback.onError(error);
        }
    }

    /**
     * Same contract as startActivityForResultWithCallback, launching through the IntentSender with
     * no fill-in intent and all flag arguments 0.
     */
    public void startIntentSenderForResultWithCallback(PendingIntent pendingIntent, int requestCode, ActivityResultCallback callback) {
        try {
            this.pendingRequestCode = requestCode;
            this.pendingResultCallback = callback;
            super.startIntentSenderForResult(pendingIntent.getIntentSender(), pendingRequestCode, null, 0, 0, 0);
        } catch (Exception error) {
            this.pendingRequestCode = 0;
            this.pendingResultCallback = null;
            Logger.error(error);
            callback.onError(error);
        }
    }

    /**
     * Animations
     */
    @Override
    public void startActivity(Intent intent) {
        // Below API 34 a fade transition replaces the default; on 34 and later the system
        // transition is left as is.
        super.startActivity(intent);
        if (Build.VERSION.SDK_INT < 34) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        if (Build.VERSION.SDK_INT < 34) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (Build.VERSION.SDK_INT < 34) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    public void setContentView(View view) {
        // Setup some default appearance.
        ResourceUtils.applyViewStyle(view);

        super.setContentView(view);
    }

    /**
     * Lifecycle
     */
    private boolean started = false;
    private boolean resumed = false;
    // Runnables pending to be executed in onResume
    private ArrayList pendingRunnables = null;

    /**
     * ActivityManager2 calls this on the first activity registered in the process to log the
     * environment.
     */
    public abstract AppInitializer createAppInitializer();
    protected abstract BillingController createBillingController();

    /**
     * Root layout whose children are removed during onDestroy.
     */
    public abstract CoordinatorLayout getCoordinatorLayout2();

    @Override
    protected void onDestroy() {
        // The controller is detached first, so any UI callback it posted later finds no activity
        // and only logs.
        if (controller != null) {
            controller.detach();
            controller = null;
        }
        taskLifecycle.onDestroy();
        pendingResultCallback = null;
        // Unregistering before super.onDestroy keeps ActivityManager2 from finishing an activity
        // that is already being torn down.
        ActivityManager2.getInstance().onActivityDestroyed(this);
        if (extras != null) {
            extras.clear();
            extras = null;
        }
        // Release the child views of the root layout.
        try {
            // Failures while removing views are logged so the remaining teardown and
            // super.onDestroy still run.
            getCoordinatorLayout2().removeAllViews();
        } catch (Exception error) {
            Logger.error(error);
        }
        super.onDestroy();
    }

    /**
     * ActivityManager2 calls this just before it finishes the activity; subclasses can override it
     * to release work early.
     */
    public void onPrepareDestroy() {
        Logger.info(this, "onPrepareDestroy");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.info(this, "onSaveInstanceState");
        // The class name saved here is what onRestoreInstanceState uses to detect a recreation.
        outState.putString("ActivityClass", getLocalClassName());
        outState.putString("ActivityInstanceId", activityInstanceId);
        outState.putByteArray("ActivityProcessInfo", ProcessIdentity.getInstance().toBytes());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Logger.info(this, "onRestoreInstanceState");
        String activityClass = savedInstanceState.getString("ActivityClass");
        activityInstanceId = savedInstanceState.getString("ActivityInstanceId");
        ProcessIdentity.getInstance().restore(savedInstanceState.getByteArray("ActivityProcessInfo"));
        // A non-null class name means the bundle came from this class's onSaveInstanceState, so
        // both restore flags are raised and the bundle is wrapped for the subclass.
        if (activityClass != null) {
            restoreFlags[0] = true;
            restoreFlags[1] = true;
            restoreParam = new ActivityResult(savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        // Applies an orientation update that onMultiWindowModeChanged deferred while the activity
        // was stopped.
        if (pendingScreenUpdate) {
            pendingScreenUpdate = false;
            updateScreenOrientation(-1);
        }
        taskLifecycle.onStart();
    }

    @Override
    protected void onStop() {
        taskLifecycle.onStop();
        started = false;
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Run pending runnables
        if (pendingRunnables != null && pendingRunnables.size() > 0) {
            // The list is detached before running, so a runnable that queues more work starts a
            // fresh list instead of changing the one being iterated.
            ArrayList runnables = pendingRunnables;
            pendingRunnables = null;

            for (Object object : runnables) {
                Runnable runnable = (Runnable) object;
                runnable.run();
            }
        }
        if (controller != null) {
            controller.onResume();
        }
    }

    @Override
    protected void onPostResume() {
        // Clearing the restore state here limits it to the create, start and resume calls that
        // follow a restore.
        super.onPostResume();
        // Clear restoring flags
        restoreFlags[0] = false;
        restoreFlags[1] = false;
        restoreParam = null;
    }

    @Override
    protected void onPause() {
        // The controller is paused before the DialogManager and the restore state is cleared
        // before super.onPause.
        if (controller != null) {
            controller.onPause();
        }
        taskLifecycle.onPause();
        resumed = false;

        // Clear restoring flags
        restoreFlags[0] = false;
        restoreFlags[1] = false;
        restoreParam = null;

        super.onPause();
    }

    public boolean isKeyHandled(int keyCode) {
        return false;
    }

    /**
     * Returns null unless a subclass overrides it.
     */
    public List getSharedViews() {
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.info(this, "onActivityResult: " + (restoreFlags[0] ? "recreated: " : "") + "requestCode=" + getRequestCodeName(requestCode) + ",resultCode=" + resultCode + ",data=" + data);

        // When nothing is pending the stored code is 0 and the callback null, so a result with
        // request code 0 only resets them.
        if (requestCode == pendingRequestCode) {
            pendingRequestCode = 0;
            ActivityResultCallback callback = pendingResultCallback;
            pendingResultCallback = null;
            if (callback != null) {
                callback.onResult(resultCode, data);
            }
        }

        // Every result goes to the DialogManager and the controller, whether or not it matched the
        // pending callback.
        taskLifecycle.onActivityResult(requestCode, resultCode, data);
        if (controller != null) {
            controller.onActivityResult(requestCode, resultCode, data);
        }
        // Only the first result after a restore is recorded in restoreParam; clearing the flag
        // keeps later results out.
        if (restoreFlags[0]) {
            restoreFlags[0] = false;
            if (restoreParam != null) {
                restoreParam.setResult(requestCode, resultCode, data);
            }
            Logger.info(this, "onActivityResult: mRestoreParam=" + restoreParam);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The process identity is refreshed before any restore can overwrite it from the saved
        // bundle.
        ProcessIdentity.getInstance().refresh();

        // Init screen config.
        Configuration configuration = getResources().getConfiguration();
        // The return values are ignored: these calls only seed the recorded metrics, so no change
        // events fire during creation.
        checkScreenSizeChange(configuration);
        checkScreenOrientationChange(configuration);
        checkSystemThemeChange(configuration);
        updateScreenOrientation(-1);

        // The listener applies orientation and status-bar changes when multi-window mode starts or
        // ends.
        addOnMultiWindowModeChangedListener(info -> onMultiWindowModeChanged(info));
        ResourceUtils.applyActivityStyle(this);

        // Registration happens before the controller exists, and a single-task activity may finish
        // older instances of its class here.
        ActivityManager2.getInstance().onActivityCreated(this, isSingleTaskActivity());

        controller = createBillingController();
    }

    protected boolean isSingleTaskActivity() {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        // Bit 1 marks a size change and bit 2 an orientation change; both checks always run, so
        // both recorded values stay current.
        int mask = 0;
        if (checkScreenSizeChange(configuration)) {
            mask |= 1;
        }
        if (checkScreenOrientationChange(configuration)) {
            mask |= 2;
        }

        if (mask != 0) {
            dispatchScreenMetricChange();
        }
        if (checkSystemThemeChange(configuration)) {
            onSystemThemeChanged();
        }
    }

    public void refreshScreenOrientation() {
        updateScreenOrientation(-1);
    }

    /**
     * Entering multi-window leaves the orientation unspecified and shows the bars. Leaving it
     * while started applies the default orientation, metrics refresh and stored bar visibility at
     * once; while stopped the orientation is deferred to onStart.
     */
    private void onMultiWindowModeChanged(MultiWindowModeChangedInfo info) {
        boolean isInMultiWindowMode = info.isInMultiWindowMode();
        Logger.info(this, "onMultiWindowModeChanged: " + isInMultiWindowMode);
        if (isInMultiWindowMode) {
            updateScreenOrientation(1);
            ViewUtils.setStatusBarVisible(getWindow(), true);
        } else {
            if (started) {
                pendingScreenUpdate = false;
                updateScreenOrientation(0);
                dispatchScreenMetricChange();
                ViewUtils.setStatusBarVisible(getWindow(), isSystemBarsVisible());
            } else {
                pendingScreenUpdate = true;
            }
        }
    }

    /**
     * Requires android.permission.READ_EXTERNAL_STORAGE & android.permission.WRITE_EXTERNAL_STORAGE
     */
    private boolean permissionRequested = false;
    /**
     * permissionRequested is set only by requestStoragePermissions, and permissionGranted only
     * when both storage permissions come back granted.
     */
    private boolean permissionGranted = false;

    protected abstract void onPermissionResult(boolean granted);

    /**
     * True when storage permissions were never requested here, or when both were granted.
     */
    protected final boolean canProceedWithPermissions() {
        return !permissionRequested || permissionGranted;
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Uses request code 3; a second call before the result replaces the pending callback.
     */
    public void requestPermissionsWithCallback(String[] permissions, PermissionResultCallback callback) {
        pendingPermissionCallback = callback;
        requestPermissions(permissions, 3);
    }

    private PermissionResultCallback pendingPermissionCallback;

    /**
     * Requests both storage permissions under request code 2, and only when at least one of them
     * is missing.
     */
    protected final void requestStoragePermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            this.permissionRequested = true;
            this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Result arrays shorter than two, such as empty ones, return without calling
        // onPermissionResult.
        if (requestCode == 2) {
            if (permissions.length < 2 || grantResults.length < 2) {
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                this.permissionGranted = true;
                this.onPermissionResult(true);
            } else {
                this.onPermissionResult(false);
            }
        } else if (requestCode == 3) {
            PermissionResultCallback callback = pendingPermissionCallback;
            pendingPermissionCallback = null;
            if (callback != null) {
                // The callback is posted to the main looper, so it runs after this method returns.
                new Handler(Looper.getMainLooper()).post(() -> callback.onPermissionsResult(grantResults));
            }
        }
    }

    /**
     * Billing controller
     */
    public final boolean isBillingSupported() {
        // False when no controller exists, including after onDestroy.
        return controller != null && controller.isSupported(this);
    }

    public final void notifyBillingStateChanged() {
        Logger.info(this, "dispatchBillingStateChange");
        if (billingListeners != null) {
            for (Object object : billingListeners) {
                BillingStateListener listener = (BillingStateListener) object;
                // Each listener runs in its own try block so one exception does not skip the rest.
                try {
                    listener.onBillingStateChanged();
                } catch (Exception error) {
                    Logger.error(error);
                }
            }
        }
    }

    public void addBillingListener(BillingStateListener listener) {
        if (billingListeners == null) {
            billingListeners = new ArrayList();
        }
        billingListeners.add(listener);
    }

    public final void sendControllerMessage(String message) {
        if (controller != null) {
            controller.handleMessage(message);
        }
    }

    /**
     * Util functions
     */
    public static CoreActivity getCoreActivity(Context context) {
        // Same unwrapping walk as ContextHelper.getActivity, but it stops at the first
        // CoreActivity.
        while (context != null) {
            if (context instanceof CoreActivity) {
                return (CoreActivity) context;
            }
            if (context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            } else {
                break;
            }
        }
        return null;
    }

    public static CoreActivity requireCoreActivity(Context context) {
        CoreActivity activity = getCoreActivity(context);
        if (activity == null) {
            throw new RuntimeException("context != LCoreActivity");
        }
        return activity;
    }

    /**
     * Any orientation other than portrait counts as landscape, including undefined.
     */
    public final boolean isLandscape() {
        return screenOrientation != Configuration.ORIENTATION_PORTRAIT;
    }

    public final boolean isPortrait() {
        return screenOrientation == Configuration.ORIENTATION_PORTRAIT;
    }

    // Event handlers
    public void onScreenMetricChanged() {
        // Subclasses override this to react after a size or orientation change; the default only
        // logs the recorded values.
        Logger.info(this, "onScreenMetricChanged: mScreenSize=" + screenSize + ",mScreenSmallestWidthDp=" + screenSmallestWidthDp + ",mScreenWidthRangeValue=" + screenWidthRange + ",mScreenOrientation=" + screenOrientation);
    }

    public void onSystemThemeChanged() {
        Logger.info(this, "onSystemThemeChanged: mSystemTheme=" + systemTheme);
    }
}
