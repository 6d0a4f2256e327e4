package app.stringkeys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.os.ConfigurationCompat;

import com.example.photoeditor.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import app.application.LApplication;
import logging.Logger;

/**
 * The app's string table, language, metrics, colours, drawables and themes.
 * Strings: id 1 is the language's app name, id n >= 18 has the key StringKeys.getKeys()[n - 18],
 * ids below 18 have the key "#n". A key's text comes from the translation the user imported
 * with the translation tool; a key without text shows the key itself.
 * The translation file (strings.export.txt) has one "key=text" line per string; a backslash
 * in the text escapes a line break ("\n") or itself ("\\").
 */
public abstract class ResourceUtils {
    private static final String FILE_NAME = "strings.export.txt";
    private static HashMap<String, String> texts;

    // ---- strings and language

    public static String getString(Context context, int id) {
        // Id 1 is never looked up in the table; its text comes from the language entry, so a
        // translation can't rename the app.
        if (id == 1) {
            return getLanguageEntry(context).appName;
        }
        String[] keys = StringKeys.getKeys();
        // Ids map as 18 + index into the key list: id 20 gives keys[2], while id 5, or any id past
        // the list's end, gives "#5" or "#n".
        String key = id >= 18 && id - 18 < keys.length ? keys[id - 18] : "#" + id;
        String text = getTexts(context).get(key);
        // A key without text shows as itself, so a missing translation is visible rather than
        // blank.
        return text != null ? text : key;
    }

    public static String getAppName() {
        return getString(LApplication.getContext(), 1);
    }

    public static CharSequence formatHeading(String text, int style) {
        SpannableString s = new SpannableString(text);
        s.setSpan(new StyleSpan(style), 0, s.length(), 0);
        return s;
    }

    public static SpannableString colorText(CharSequence text, int color) {
        SpannableString s = new SpannableString(text);
        s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
        return s;
    }

    /** The app's language: the entry of the device locale's language, else the default one. */
    private static FormatConfigLoader.FormatConfigEntry getLanguageEntry(Context context) {
        Locale locale = getLocale(appContext(context).getResources().getConfiguration());
        // Only the language part of the tag is kept, e.g. "pt" from "pt-BR".
        String language = locale.toLanguageTag().split("-")[0];
        // Lookups run from most to least specific: "pt-BR", then "pt", then the first sorted entry
        // whose code starts with "pt-", then the default language.
        FormatConfigLoader.FormatConfigEntry entry = FormatConfigLoader.findByCode(language + "-" + locale.getCountry());
        if (entry == null) {
            entry = FormatConfigLoader.findByCode(language);
        }
        if (entry == null) {
            // The sorted order decides which regional entry wins when the device's own region has
            // none.
            for (Object o : FormatConfigLoader.getSortedLanguages()) {
                if (((FormatConfigLoader.FormatConfigEntry) o).code.startsWith(language + "-")) {
                    return (FormatConfigLoader.FormatConfigEntry) o;
                }
            }
            entry = FormatConfigLoader.getDefaultLanguage();
        }
        return entry;
    }

    public static String getLanguageCode(Context context) {
        return getLanguageEntry(context).code;
    }

    public static String getLanguageName(Context context) {
        return getLanguageEntry(context).nativeName;
    }

    public static boolean isRtl(Context context) {
        return getLanguageEntry(context).rtl;
    }

    /** The locale of the app's language. */
    public static Locale getLocale(Context context) {
        return Locale.forLanguageTag(getLanguageCode(context));
    }

    /** The device locale of a configuration. */
    public static Locale getLocale(Configuration configuration) {
        return ConfigurationCompat.getLocales(configuration).get(0);
    }

    // ---- translation tool

    private static Context appContext(Context context) {
        // A null context falls back to the application context, as isLanguageLoaded relies on.
        return context != null ? context.getApplicationContext() : LApplication.getContext();
    }

    private static synchronized HashMap<String, String> getTexts(Context context) {
        if (texts == null) {
            // The map is set before the file is read, so a missing or unreadable file leaves an
            // empty table. It is not read again until an import replaces it.
            texts = new HashMap<>();
            File file = new File(appContext(context).getFilesDir(), FILE_NAME);
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    // The table is replaced only after the whole file has parsed, so a read error
                    // never leaves half a table.
                    texts = parse(in);
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }
        return texts;
    }

    private static HashMap<String, String> parse(InputStream in) throws Exception {
        HashMap<String, String> map = new HashMap<>();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = r.readLine()) != null; ) {
            int eq = line.indexOf('=');
            // Lines without '=', with an empty key or with nothing after '=' are skipped, so the
            // empty "key=" lines that format writes load as keys without text.
            if (eq <= 0 || eq == line.length() - 1) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            for (int i = eq + 1; i < line.length(); i++) {
                char c = line.charAt(i);
                // A backslash as the last character has nothing to escape and is kept as it is.
                if (c == '\\' && i + 1 < line.length()) {
                    c = line.charAt(++i);
                    // Any other escaped character stands for itself, so "\\" becomes one
                    // backslash. For example, "a\nb" becomes two lines.
                    sb.append(c == 'n' ? '\n' : c);
                } else {
                    sb.append(c);
                }
            }
            // The key is trimmed but the text is not, so spaces after '=' are part of the text. A
            // later line with the same key wins.
            map.put(line.substring(0, eq).trim(), sb.toString());
        }
        return map;
    }

    public static boolean isLanguageLoaded() {
        return !getTexts(null).isEmpty();
    }

    /** Where the translation file is exported to and imported from when no document is picked. */
    private static File getStorageFile(Context context) {
        return new File(getStorageDirectoryName(context), FILE_NAME);
    }

    public static String getStorageDirectoryName(Context context) {
        // The external files directory is null when shared storage is unavailable; the internal
        // files directory is used then.
        File dir = context.getExternalFilesDir(null);
        return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }

    /** The table in the file's form: every key, with its text when it has one. */
    private static byte[] format(HashMap<String, String> map) {
        StringBuilder sb = new StringBuilder();
        // Id 1 is left out because its text never comes from the table. Ids 2 to 17 are written as
        // "#n", then one line per known key. Keys outside these are not written.
        for (int id = 2; id < 18 + StringKeys.getKeys().length; id++) {
            String key = id < 18 ? "#" + id : StringKeys.getKeys()[id - 18];
            String text = map.get(key);
            sb.append(key).append('=');
            if (text != null) {
                // Backslashes are doubled before line breaks are escaped. In the reverse order,
                // the backslash of every "\n" would be doubled too.
                sb.append(text.replace("\\", "\\\\").replace("\n", "\\n"));
            }
            sb.append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Writes the table to uri (or the storage file) and shares it if asked. */
    public static boolean exportTranslations(Context context, boolean shareIt, Uri uri) {
        // "wt" truncates the document, so a shorter table leaves no tail of an older one.
        try (OutputStream out = uri != null ? context.getContentResolver().openOutputStream(uri, "wt")
                : new FileOutputStream(getStorageFile(context))) {
            out.write(format(getTexts(context)));
        } catch (Exception e) {
            Logger.error(e);
            return false;
        }
        // Only a picked document is shared, since the intent carries its content URI. The storage
        // file has no such URI here.
        if (shareIt && uri != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(Intent.createChooser(intent, null));
            } catch (Exception e) {
                // A failed share still returns true, because the file has already been written.
                Logger.error(e);
            }
        }
        return true;
    }

    /** Reads a translation from uri (or the storage file) and keeps it as the app's string table. */
    public static boolean importTranslations(Context context, Uri uri) {
        HashMap<String, String> map;
        try (InputStream in = uri != null ? context.getContentResolver().openInputStream(uri)
                : new FileInputStream(getStorageFile(context))) {
            map = parse(in);
        } catch (Exception e) {
            Logger.error(e);
            return false;
        }
        // A file with no usable line is rejected, so the current table is kept rather than
        // emptied.
        if (map.isEmpty()) {
            return false;
        }
        // The copy in the files directory is rewritten through format before the table is swapped
        // in. A failed write leaves both the file and the table as they were.
        try (OutputStream out = new FileOutputStream(new File(appContext(context).getFilesDir(), FILE_NAME))) {
            out.write(format(map));
        } catch (Exception e) {
            Logger.error(e);
            return false;
        }
        // This locks the same monitor as the static synchronized getTexts, so a reader sees either
        // the old map or the new one. The in-memory map keeps every parsed key, while the file
        // keeps only the known ones.
        synchronized (ResourceUtils.class) {
            texts = map;
        }
        return true;
    }

    public static boolean importFromStorage(Context context) {
        return importTranslations(context, null);
    }

    public static boolean isTapModeEnabled(Context context) {
        return context.getSharedPreferences("translation", Context.MODE_PRIVATE).getBoolean("TapMode", false);
    }

    public static void setTapModeEnabled(Context context, boolean enabled) {
        context.getSharedPreferences("translation", Context.MODE_PRIVATE).edit().putBoolean("TapMode", enabled).apply();
    }

    // ---- metrics

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * getDensity(context));
    }

    /**
     * dpToPx, a third larger on large screens (smallest width 600 dp and up), as the file choosers
     * size their buttons (48 against 64 dp).
     */
    public static int dpToPxLarge(Context context, int dp) {
        // Integer division rounds down: 48 dp becomes 64 dp, and 10 dp becomes 13 dp.
        return dpToPx(context, context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? dp * 4 / 3 : dp);
    }

    public static float scaleByDensity(Context context, float value) {
        return value * getDensity(context);
    }

    public static int pxToDp(Context context, int px) {
        return Math.round(px / getDensity(context));
    }

    public static int spToPx(Context context, int sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()));
    }

    /** The width in pixels of a grid column of minDp, the cell size the grid's callers take. */
    public static int getColumnSizePx(Context context, int minDp) {
        return dpToPx(context, minDp);
    }

    public static int getDimensionPixelSize(Context context, int dimenId) {
        return context.getResources().getDimensionPixelSize(dimenId);
    }

    public static int getTextSize(Context context) {
        return spToPx(context, 14);
    }

    public static int getSmallTextSize(Context context) {
        return spToPx(context, 12);
    }

    public static int getLargeTextSize(Context context) {
        return spToPx(context, 18);
    }

    public static int getSmallTextStyle(Context context) {
        return R.style.TextAppearance_AppCompat_Small;
    }

    /** The width of a thin line drawn over an image. */
    public static int getStrokeWidth(Context context) {
        return dpToPx(context, 1);
    }

    /** The width of the contrasting line drawn under a thin line. */
    public static int getOuterStrokeWidth(Context context) {
        return dpToPx(context, 3);
    }

    /** The outline width a new shape starts with, extra dp wider; extra 0 gives the default. */
    public static int getDefaultStrokeWidth(Context context, int extra) {
        return dpToPx(context, 2 + extra);
    }

    // ---- colours

    private static TypedValue resolve(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a reference is followed to its final value. resourceId is
        // non-zero when the attribute ends at a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value : null;
    }

    private static boolean isAttr(Context context, int id) {
        try {
            // Ids that aren't resources, such as 0, count as not an attribute and fall through to
            // the resource lookup.
            return "attr".equals(context.getResources().getResourceTypeName(id));
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    /** The colour of a colour resource or of a theme attribute. */
    public static int getColor(Context context, int id) {
        if (isAttr(context, id)) {
            TypedValue value = resolve(context, id);
            if (value == null) {
                // An attribute the theme doesn't define gives 0, a fully transparent colour.
                return 0;
            }
            // A non-zero resourceId means the attribute names a colour resource. Otherwise data
            // holds the colour itself.
            return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
        }
        return ContextCompat.getColor(context, id);
    }

    /** The colour state list of a colour resource or of a theme attribute. */
    public static ColorStateList getColorStateList(Context context, int id) {
        if (isAttr(context, id)) {
            TypedValue value = resolve(context, id);
            if (value == null) {
                return null;
            }
            if (value.resourceId == 0) {
                // An attribute holding a literal colour becomes a single-colour list with no
                // states.
                return ColorStateList.valueOf(value.data);
            }
            id = value.resourceId;
        }
        return AppCompatResources.getColorStateList(context, id);
    }

    /** Icons: normal, selected/checked and disabled states. */
    public static ColorStateList getIconTint(Context context) {
        return getColorStateList(context, R.color.icon_tint);
    }

    public static ColorStateList getTextColors(Context context) {
        return getColorStateList(context, android.R.attr.textColorPrimary);
    }

    public static ColorStateList getHighlightTint(Context context) {
        return getColorStateList(context, R.attr.colorSecondary);
    }

    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    public static int getSelectedTextColor(Context context) {
        return getColor(context, R.attr.colorSecondary);
    }

    /** Text on the highlight tint. */
    public static int getHighlightTextColor(Context context) {
        return getColor(context, R.attr.colorOnSecondary);
    }

    // ---- drawables

    /** The drawable of a drawable resource or of a theme attribute. */
    public static Drawable getDrawable(Context context, int id) {
        if (isAttr(context, id)) {
            TypedValue value = resolve(context, id);
            if (value == null) {
                return null;
            }
            if (value.resourceId == 0) {
                // An attribute holding a literal colour is drawn as a plain ColorDrawable.
                return new ColorDrawable(value.data);
            }
            id = value.resourceId;
        }
        return AppCompatResources.getDrawable(context, id);
    }

    /** Null for id 0, a button without an icon. */
    public static Drawable getTintedDrawable(Context context, int id, ColorStateList tint) {
        if (id == 0) {
            return null;
        }
        return tintDrawable(getDrawable(context, id), tint);
    }

    public static Drawable getTintedDrawable(Context context, int id) {
        return getTintedDrawable(context, id, getIconTint(context));
    }

    public static Drawable tintDrawable(Drawable drawable, ColorStateList tint) {
        // mutate keeps the tint from spreading to other drawables loaded from the same resource,
        // which share their state.
        drawable = drawable.mutate();
        drawable.setTintList(tint);
        return drawable;
    }

    /** Mirrors the drawable in right-to-left layouts. */
    public static Drawable autoMirror(Drawable drawable) {
        drawable.setAutoMirrored(true);
        return drawable;
    }

    /** Gives the drawable its intrinsic bounds, as an icon beside a text needs. */
    public static Drawable toIcon(Drawable drawable) {
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }

    // ---- themes and styles

    /** The resource a theme attribute points at, 0 when the theme has none. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = resolve(context, attr);
        return value != null ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return themeResId != 0 ? new ContextThemeWrapper(context, themeResId) : context;
    }

    /** "dark" under a night configuration, else "light". */
    public static String getThemeName(Context context) {
        // The mask keeps only the night bits of uiMode. "Not defined" counts as light.
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES ? "dark" : "light";
    }

    /** The dialog theme of a theme name ("light" or "dark"). */
    public static int getThemeResId(Context context, String themeName) {
        return "dark".equals(themeName) ? R.style.Theme_MaterialComponents_Dialog_Alert
                : R.style.Theme_MaterialComponents_Light_Dialog_Alert;
    }

    /** Lays the activity out in the direction of the app's language. */
    public static void applyActivityStyle(Activity activity) {
        applyViewStyle(activity.getWindow().getDecorView());
    }

    /** Lays the view out in the direction of the app's language. */
    public static void applyViewStyle(View view) {
        view.setLayoutDirection(isRtl(view.getContext()) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }
}
