/*
 * Wraps a Locale array in an Android LocaleList through one static helper.
 */
package app.stringkeys;

import android.os.LocaleList;

import java.util.Locale;

public abstract class LocaleListCompat {
    public static LocaleList ofLocales(Locale[] locales)
    {
        return new LocaleList(locales);
    }
}
