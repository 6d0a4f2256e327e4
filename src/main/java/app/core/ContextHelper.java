/*
 * Static helpers that unwrap a Context through the ContextWrapper.getBaseContext chain until they
 * find an Activity or an instance of a requested class.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import logging.Logger;

public abstract class ContextHelper {

    /**
     * Returns the first Activity on the chain; it returns null when the chain ends in a context
     * that is not a wrapper, or when given null.
     */
    public static Activity getActivity(Context context) {
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            } else {
                break;
            }
        }
        return null;
    }

    /**
     * Walks the same chain but tests clazz.isInstance, so the starting context itself can match,
     * as can any subclass of clazz.
     */
    public static Object getContextOf(Context context, Class<?> clazz) {
        while (context != null) {
            if (clazz.isInstance(context)) {
                return context;
            }
            if (context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            } else {
                break;
            }
        }
        return null;
    }

    /**
     * Throws a RuntimeException naming the class instead of returning null.
     */
    public static Object requireContextOf(Context context, Class<?> clazz) {
        Object object = getContextOf(context, clazz);
        if (object != null) {
            return object;
        }
        throw new RuntimeException("context != " + clazz.getSimpleName());
    }

    /**
     * Returns false below API 24, when no Activity is on the chain, or when the query throws,
     * which is logged.
     */
    public static boolean isInMultiWindowMode(Context context) {
        if (Build.VERSION.SDK_INT < 24) {
            return false;
        }
        Activity activity = getActivity(context);
        if (activity != null) {
            try {
                return activity.isInMultiWindowMode();
            } catch (Throwable error) {
                Logger.error(error);
            }
        } else {
            Logger.warn(ContextHelper.class, "isInMultiWindowMode: context != Activity");
        }
        return false;
    }
}
