/*
 * Keeps a process-wide registry of live CoreActivity instances as weak references, so being listed
 * never keeps an activity in memory. CoreActivity registers each instance from onCreate and
 * unregisters it from onDestroy. When a single-task activity is registered, any older live
 * instance of exactly the same class is finished first. The two bulk-finish methods call
 * onPrepareDestroy and then finish on each matching activity, logging and swallowing exceptions so
 * one failing activity does not stop the loop. The first registration in the process also logs the
 * environment through the new activity's AppInitializer.
 */
package app.core;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import logging.Logger;

public class ActivityManager2 {
    /**
     * Created on the first getInstance call and shared by every later caller.
     */
    private static ActivityManager2 instance;

    protected ActivityManager2() {
    }

    /**
     * Creates the manager on the first call; later calls return that same object.
     */
    public static ActivityManager2 getInstance() {
        if (instance == null) {
            instance = new ActivityManager2();
        }
        return instance;
    }

    /**
     * Raw list of WeakReference to CoreActivity in registration order, oldest first and newest
     * last; cleared or null entries are pruned only during the created and destroyed scans.
     */
    private final ArrayList activities = new ArrayList(16);
    /**
     * Becomes true after the first registration so the environment log runs once per process.
     */
    private boolean checked = false;

    /**
     * Joins the simple class names of still-live activities, oldest first, skipping cleared
     * references. For example, live MainActivity then SettingsActivity logs
     * "MainActivity,SettingsActivity", and an empty list logs nothing after the colon.
     */
    private void printActivityList() {
        String text = "";
        for (Object object : activities) {
            WeakReference reference = (WeakReference) object;
            if (reference != null) {
                CoreActivity activity = (CoreActivity) reference.get();
                if (activity != null) {
                    if (text.isEmpty() == false) {
                        text += ",";
                    }
                    text += activity.getClass().getSimpleName();
                }
            }
        }
        Logger.info("LActivityManager", "printActivityList: " + text);
    }

    /**
     * Adds the new activity at the end of the list; when singleTask is set, it first finishes
     * older instances of the same class and drops cleared entries along the way.
     */
    public synchronized void onActivityCreated(CoreActivity newActivity, boolean singleTask) {
        Logger.info("LActivityManager", "activityCreated: activity=" + newActivity + ",singleTaskActivity=" + singleTask);
        if (singleTask) {
            Class<?> clazz = newActivity.getClass();
            // Walks backwards so remove(i) only shifts entries that were already visited.
            for (int i = activities.size() - 1; i >= 0; --i) {
                WeakReference reference = (WeakReference) activities.get(i);
                if (reference != null) {
                    CoreActivity activity = (CoreActivity) reference.get();
                    if (activity != null) {
                        // Uses exact class equality, so a subclass or superclass instance is left
                        // running, unlike the isInstance match in finishActivity.
                        if (activity.getClass().equals(clazz)) {
                            activities.remove(i);
                            // onPrepareDestroy and finish sit in separate try blocks, so a failure
                            // in the first still lets the activity be finished.
                            try {
                                activity.onPrepareDestroy();
                            } catch (Exception error) {
                                Logger.error(error);
                            }
                            try {
                                activity.finish();
                            } catch (Exception error) {
                                Logger.error(error);
                            }
                        }
                    } else {
                        // A cleared reference means the activity was collected, so its entry is
                        // removed.
                        activities.remove(i);
                    }
                } else {
                    activities.remove(i);
                }
            }
        }
        // Appended only after the scan, so the new instance can never match and finish itself.
        activities.add(new WeakReference(newActivity));
        printActivityList();
        // Only the first registration in the process reaches this branch.
        if (checked == false) {
            checked = true;
            newActivity.createAppInitializer().logEnvironment(newActivity.getApplicationContext());
        }
    }

    /**
     * Removes every entry that refers to this exact instance, by identity, and also any cleared or
     * null entries.
     */
    public synchronized void onActivityDestroyed(CoreActivity newActivity) {
        Logger.info("LActivityManager", "activityDestroyed: activity=" + newActivity);
        for (int i = activities.size() - 1; i >= 0; --i) {
            WeakReference reference = (WeakReference) activities.get(i);
            if (reference != null) {
                CoreActivity activity = (CoreActivity) reference.get();
                if (activity == null || activity == newActivity) {
                    activities.remove(i);
                }
            } else {
                activities.remove(i);
            }
        }
        printActivityList();
    }

    /**
     * Finishes every live activity that is an instance of clazz, including subclasses. Entries
     * stay in the list until each activity's onDestroy reports back through onActivityDestroyed.
     */
    public synchronized void finishActivity(Class<?> clazz) {
        Logger.info("LActivityManager", "finishActivity: class=" + clazz);
        for (int i = activities.size() - 1; i >= 0; --i) {
            WeakReference reference = (WeakReference) activities.get(i);
            if (reference != null) {
                CoreActivity activity = (CoreActivity) reference.get();
                if (activity != null && clazz.isInstance(activity)) {
                    try {
                        activity.onPrepareDestroy();
                    } catch (Exception error) {
                        Logger.error(error);
                    }
                    try {
                        activity.finish();
                    } catch (Exception error) {
                        Logger.error(error);
                    }
                }
            }
        }
    }

    /**
     * Finishes every live activity except caller, which is compared by identity; a null caller
     * matches none, so all activities are finished.
     */
    public synchronized void finishAllActivities(CoreActivity caller) {
        Logger.info("LActivityManager", "finishAllActivities: activity=" + caller);
        for (int i = activities.size() - 1; i >= 0; --i) {
            WeakReference reference = (WeakReference) activities.get(i);
            if (reference != null) {
                CoreActivity activity = (CoreActivity) reference.get();
                if (activity != null && activity != caller) {
                    try {
                        activity.onPrepareDestroy();
                    } catch (Exception error) {
                        Logger.error(error);
                    }
                    try {
                        activity.finish();
                    } catch (Exception error) {
                        Logger.error(error);
                    }
                }
            }
        }
    }
}
