package app.util2;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class SharedPrefsUtils
{
    /** Always throws: world-readable shared preferences are not supported.
     *
     * @param context The app's context
     * @param editor The sharedPrefs editor
     * @param fileName The name of the shared preference file.
     */
    public static void failWorldReadable(Context context,
               SharedPreferences.Editor editor, String fileName)
    {
        // The arguments are ignored and the method never returns normally.
        throw new IllegalStateException("world-readable shared preferences "
                        + "should only be used by apk");
    }

}
