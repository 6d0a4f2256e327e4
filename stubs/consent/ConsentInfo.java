// Stand-in for the consent state of the Google User Messaging Platform, which no registry serves:
// no consent has been given, so nothing is recorded and ads stay non-personalized-unknown (0).
package consent;

import android.content.Context;

public class ConsentInfo {
    public static boolean isGdprConsented(Context context) {
        return false;
    }

    public static String getConsentDate(Context context) {
        return "";
    }

    public static int getAdPersonalization(Context context) {
        return 0;
    }
}
