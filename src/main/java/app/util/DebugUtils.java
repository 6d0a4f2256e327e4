/*
 * Creates dynamic interface proxies and tests collection membership, where eng and userdebug
 * builds also accept a ":dev" variant of the value.
 */
package app.util;

import android.os.Build;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Collection;

public abstract class DebugUtils {
    /**
     * Returns null for a null handler; otherwise every call on the result goes to the delegate,
     * with the proxy defined by this class's loader.
     */
    public static Object createProxy(Class clazz, InvocationHandler delegate) {
        if (delegate == null) {
            return null;
        }
        return clazz.cast(Proxy.newProxyInstance(DebugUtils.class.getClassLoader(), new Class[]{clazz}, delegate));
    }

    // On eng/userdebug builds an entry with a ":dev" suffix also matches.
    public static boolean containsOrDevVariant(Collection collection, String value) {
        // For example, on a userdebug build "a" matches a collection holding only "a:dev"; on
        // other build types only the exact "a" matches.
        return collection.contains(value) || (isEngOrUserdebugBuild() && collection.contains(new StringBuilder().append("")
                .append(value).append(":dev").toString()));
    }

    private static boolean isEngOrUserdebugBuild() {
        String buildType = Build.TYPE;
        return "eng".equals(buildType) || "userdebug".equals(buildType);
    }
}
