package compat.sdk;

import app.compat.ThrowableCompat;
import kotlin.random.Random;
import kotlin.random.jdk8.PlatformThreadLocalRandom;

/**
 * Version aware provider to provide implementation based on SDK_INT.
 *
 */
public class VersionAwareProvider extends ThrowableCompat {

    private static final class SdkIntHolder {
        public static final SdkIntHolder INSTANCE = new SdkIntHolder();
        /**
         * Null means the version could not be read or was not positive.
         */
        public static final Integer sdkInt;

        static {
            Integer version;
            try {
                // Reflection avoids a hard link to the platform class, so this also loads where
                // that class is absent.
                Object valueObj = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
                if (valueObj instanceof Integer) {
                    version = (Integer) valueObj;
                } else {
                    version = null;
                }
            } catch (Throwable e) {
                version = null;
            }
            sdkInt = (version != null && version > 0) ? version : null;
        }
    }

    /**
     *
     * @param sdkVersion SDK target version
     * @return true if {@link android.os.Build.VERSION#SDK_INT} is unknown or at least the target version.
     */
    private boolean isSdkAtLeast(int sdkVersion) {
        Integer sdkInt = VersionAwareProvider.SdkIntHolder.sdkInt;
        // An unknown version counts as new enough, so the newest implementation is chosen by
        // default.
        return sdkInt == null || sdkInt >= sdkVersion;
    }

    @Override
    public Random defaultPlatformRandom() {
        // Levels 34 and above, or an unknown level, use the API 34 implementation.
        return isSdkAtLeast(34) ? new PlatformThreadLocalRandom() : super.defaultPlatformRandom();
    }
}
