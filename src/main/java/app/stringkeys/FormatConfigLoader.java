/*
 * Holds a fixed table of interface languages and answers lookups on it. Each FormatConfigEntry
 * bundles a code, English and native names, a right-to-left flag, a FormatSymbols set for number
 * and percent output, a localized app title, an AttrIds attribute id, an optional LanguageLink
 * list and an int revision. The table is private and static, so callers reach it only through
 * getDefaultLanguage, findByCode and getSortedLanguages. All three hand back the same shared entry
 * objects, and adding a language means adding a row to the array.
 */
package app.stringkeys;

import app.resources3.AttrIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Declared abstract with only static members, so it cannot be instantiated directly and acts as a
 * holder for the table and its lookups.
 */
public abstract class FormatConfigLoader {

    /**
     * Row order matters: index 0 is the default language, and findByCode returns the first row
     * whose code matches, so moving the en row changes the default and a repeated code leaves the
     * later row unreachable by code. Codes include region suffixes such as es-US, pt-BR, zh-CN and
     * zh-TW, and they are matched verbatim.
     */
    private static final FormatConfigEntry LANGUAGES[] = {
            new FormatConfigEntry("en", "English", "English", false, new FormatSymbols('%', "#,##0.##%", '.', ',', '-', "#,##0.##"), "Photo Editor", AttrIds.attrLowerH, new LanguageLink[]{
                    new LanguageLink("---", "")
            }, 0),
            new FormatConfigEntry("ar", "Arabic", "العربية", true, new FormatSymbols('%', "#,##0.##%", '.', ',', '-', "#,##0.##"), "محرر الصور", AttrIds.attrLowerA, null, 2023091600),
            new FormatConfigEntry("az", "Azerbaijani", "Azərbaycan", false, new FormatSymbols('%', "#,##0.##%", ',', '.', '-', "#,##0.##"), "Photo Editor", AttrIds.attrLowerB, new LanguageLink[]{
                    new LanguageLink("Tarn Holloway", "")
            }, 2023091600),
            new FormatConfigEntry("bn", "Bengali", "বাংলা", false, new FormatSymbols('%', "#,##0.##%", '.', ',', '-', "#,##,##0.##"), "Photo Editor", AttrIds.attrLowerC, null, 2020042500),
            new FormatConfigEntry("cs", "Czech", "Čeština", false, new FormatSymbols('%', "#,##0.##\u00A0%", ',', '\u00A0', '-', "#,##0.##"), "Photo Editor", AttrIds.attrLowerE, new LanguageLink[]{
                    new LanguageLink("Ivo Kaspar", "")
            }, 2023120400),
            new FormatConfigEntry("de", "German", "Deutsch", false, new FormatSymbols('%', "#,##0.##\u00A0%", ',', '.', '-', "#,##0.##"), "Photo Editor", AttrIds.attrLowerF, new LanguageLink[]{
                    new LanguageLink("Jan Weller", "")
            }, 2023120400),
            new FormatConfigEntry("el", "Greek", "Ελληνικά", false, new FormatSymbols('%', "#,##0.##%", ',', '.', '-', "#,##0.##"), "Photo Editor", AttrIds.attrLowerG, null, 2015072010),
            new FormatConfigEntry("es", "Spanish", "Español", false, new FormatSymbols('%', "#,##0.##\u00A0%", ',', '.', '-', "#,##0.##"), "Photo Editor", AttrIds.attrLowerI, new LanguageLink[]{
                    new LanguageLink("Mateo Lorca", "")
            }, 2023120400),
            new FormatConfigEntry("es-US", "Spanish (Americas)", "Español (América)", false, new FormatSymbols('%', "#,##0.##\u00A0%", '.', ',', '-', "#,##0.##"), "Photo Editor", AttrIds.attrLowerJ, new LanguageLink[]{
                    new LanguageLink("Mateo Lorca", "")
            }, 2023120400),
            new FormatConfigEntry("fa", "Persian", "فارسی", true, new FormatSymbols('%', "#,##0.##%", '.', ',', '-', "#,##0.##"), "Photo Editor", AttrIds.attrLowerK, null, 2020042500),
            new FormatConfigEntry("fr", "French", "Français", false, new FormatSymbols('%', "#,##0.##\u00A0%", ',', '\u202f', '-', "#,##0.##"), "Photo Editor", AttrIds.attrLowerL, new LanguageLink[]{
                    new LanguageLink("Remi Fontaine", "")
            }, 2022053000),
            new FormatConfigEntry("he", "Hebrew", "עִבְרִית", true, new FormatSymbols('%', "#,##0.##%", '.', ',', '-', "#,##0.##"), "Photo Editor", AttrIds.attrLowerM, new LanguageLink[]{
                    new LanguageLink("Avi Sharon", "https://translator1.example/")
            }, 2023010100),
            new FormatConfigEntry("hi", "Hindi", "हिन्दी", false, new FormatSymbols('%', "#,##,##0.##%", '.', ',', '-', "#,##,##0.##"), "Photo Editor", AttrIds.attrLowerN, null, 2020041600),
            new FormatConfigEntry("hu", "Hungarian", "Magyar", false, new FormatSymbols('%', "#,##0.##%", ',', '\u00A0', '-', "#,##0.##"), "Photo Editor", AttrIds.attrLowerO, new LanguageLink[]{
                    new LanguageLink("Bence Tamas", "")
            }, 2022031900),
            new FormatConfigEntry("id", "Indonesian", "Indonesia", false, new FormatSymbols('%', "#,##0.##%", ',', '.', '-', "#,##0.##"), "Photo Editor", AttrIds.attrLowerP, null, 2020063000),
            new FormatConfigEntry("it", "Italian", "Italiano", false, new FormatSymbols('%', "#,##0.##%", ',', '.', '-', "#,##0.##"), "Photo Editor", AttrIds.attrLowerQ, new LanguageLink[]{
                    new LanguageLink("Marco Bellini", "")
            }, 2023120400),
            new FormatConfigEntry("ja", "Japanese", "日本語", false, new FormatSymbols('%', "#,##0.##%", '.', ',', '-', "#,##0.##"), "Photo Editor", AttrIds.attrLowerR, null, 2016070430),
            new FormatConfigEntry("ko", "Korean", "한국어", false, new FormatSymbols('%', "#,##0.##%", '.', ',', '-', "#,##0.##"), "Photo Editor", AttrIds.attrLowerS, new LanguageLink[]{
                    new LanguageLink("---", "")
            }, 2023120400),
            new FormatConfigEntry("ms", "Malay", "Melayu", false, new FormatSymbols('%', "#,##0.##%", '.', ',', '-', "#,##0.##"), "Penyunting Foto", AttrIds.attrLowerT, null, 2014101810),
            new FormatConfigEntry("nl", "Dutch", "Nederlands", false, new FormatSymbols('%', "#,##0.##%", ',', '.', '-', "#,##0.##"), "Photo Editor", AttrIds.attrLowerU, null, 2019100200),
            new FormatConfigEntry("pl", "Polish", "Polski", false, new FormatSymbols('%', "#,##0.##%", ',', '\u00A0', '-', "#,##0.##"), "Photo Editor", AttrIds.attrLowerV, new LanguageLink[]{
                    new LanguageLink("pixel_walker", "https://translator2.example/")
            }, 2021032400),
            new FormatConfigEntry("pt-BR", "Portuguese (Brazil)", "Português (Brasil)", false, new FormatSymbols('%', "#,##0.##%", ',', '.', '-', "#,##0.##"), "Editor de Fotos", AttrIds.attrLowerW, new LanguageLink[]{
                    new LanguageLink("Paulo Ferraz", "")
            }, 2023091600),
            new FormatConfigEntry("ro", "Romanian", "Română", false, new FormatSymbols('%', "#,##0.##\u00A0%", ',', '.', '-', "#,##0.##"), "Photo Editor", AttrIds.attrLowerX, new LanguageLink[]{
                    new LanguageLink("Andrei Munteanu", "")
            }, 2023120400),
            new FormatConfigEntry("ru", "Russian", "Русский", false, new FormatSymbols('%', "#,##0.##\u00A0%", ',', '\u00A0', '-', "#,##0.##"), "Photo Editor", AttrIds.attrLowerY, null, 2020081500),
            new FormatConfigEntry("sv", "Swedish", "Svenska", false, new FormatSymbols('%', "#,##0.##\u00A0%", ',', '\u00A0', '\u2212', "#,##0.##"), "Fotoredigerare", AttrIds.attrLowerZ, new LanguageLink[]{
                    new LanguageLink("Olle Berg", "")
            }, 2021091900),
            new FormatConfigEntry("tr", "Turkish", "Türkçe", false, new FormatSymbols('%', "%#,##0.##", ',', '.', '-', "#,##0.##"), "Fotoğraf Düzenleyici", AttrIds.attrUpperA, new LanguageLink[]{
                    new LanguageLink("Kaan Demir", "")
            }, 2023092200),
            new FormatConfigEntry("uk", "Ukrainian", "Українська", false, new FormatSymbols('%', "#,##0.##%", ',', '\u00A0', '-', "#,##0.##"), "Редактор Фото", AttrIds.attrUpperB, new LanguageLink[]{
                    new LanguageLink("lumen_tr", "https://translator3.example/")
            }, 2023120400),
            new FormatConfigEntry("vi", "Vietnamese", "Tiếng Việt", false, new FormatSymbols('%', "#,##0.##%", ',', '.', '-', "#,##0.##"), "Photo Editor", AttrIds.attrUpperC, new LanguageLink[]{
                    new LanguageLink("Minh Tran", "")
            }, 2022060700),
            new FormatConfigEntry("zh-CN", "Simplified Chinese", "简体中文", false, new FormatSymbols('%', "#,##0.##%", '.', ',', '-', "#,##0.##"), "照片编辑器", AttrIds.attrUpperD, new LanguageLink[]{
                    new LanguageLink("Lin Xiao", "")
            }, 2023120400),
            new FormatConfigEntry("zh-TW", "Traditional Chinese", "繁體中文", false, new FormatSymbols('%', "#,##0.##%", '.', ',', '-', "#,##0.##"), "相片編輯器", AttrIds.attrUpperE, new LanguageLink[]{
                    new LanguageLink("Quiet River", "")
            }, 2023120400)
    };

    /**
     * Returns the row at index 0, which is the en entry as the table stands; it is never null
     * while the array is non-empty.
     */
    public static FormatConfigEntry getDefaultLanguage()
    {
        return LANGUAGES[0];
    }

    /**
     * Scans in array order with case-sensitive String.equals and returns the first exact match, or
     * null when nothing matches. Example: "pt-BR" finds the Brazilian Portuguese row, while "pt"
     * and "pt-br" both return null.
     */
    public static FormatConfigEntry findByCode(String code) {
        // A null code skips the scan entirely and falls through to return null.
        if(code != null)
            for(FormatConfigEntry l : LANGUAGES)
                if(l.code.equals(code))
                    return l;
        return null;
    }

    /**
     * Builds a new ArrayList on every call, so a caller can reorder or edit it without touching
     * LANGUAGES; the entries inside are still the shared instances.
     */
    public static List getSortedLanguages()
    {
        // Sizing the list to the table length lets addAll fill it without growing it.
        ArrayList arraylist = new ArrayList(LANGUAGES.length);
        Collections.addAll(arraylist, LANGUAGES);
        // Sorted by the language's own name.
        Collections.sort(arraylist, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                // String.compareTo orders by UTF-16 code units, not by locale collation. So
                // Deutsch precedes English, Español precedes Español (América) as its prefix, and
                // Tiếng Việt precedes Türkçe because i is below ü. Čeština sorts after every
                // plain-ASCII name and before Ελληνικά, and 한국어 comes last of all.
                return ((FormatConfigEntry) o1).nativeName.compareTo(((FormatConfigEntry) o2).nativeName);
            }
        });
        return arraylist;
    }

    /**
     * Value holder for one language row; every field is public and final and is assigned once in
     * the constructor.
     */
    public static class FormatConfigEntry {
        /**
         * Arguments are stored as given, with no checks. nativeName must be non-null, or
         * getSortedLanguages throws while comparing rows.
         */
        public FormatConfigEntry(String code, String englishName, String nativeName, boolean rtl, FormatSymbols numberFormat,
            String appName, int nameResId, LanguageLink contributors[], int revision) {
            this.code = code;
            this.englishName = englishName;
            this.nativeName = nativeName;
            this.rtl = rtl;
            this.symbols = numberFormat;
            this.appName = appName;
            this.nameResId = nameResId;
            this.contributors = contributors;
            this.revision = revision;
        }

        /**
         * The key findByCode compares against; it must be unique for every row to be reachable.
         */
        public final String code;
        public final String nativeName;
        public final String englishName;
        /**
         * True only for the ar, fa and he rows.
         */
        public final boolean rtl;
        public final FormatSymbols symbols;
        public final String appName;
        public final int nameResId;
        /**
         * Null for the ar, bn, el, fa, hi, id, ja, ms, nl and ru rows, so readers must handle
         * null; some links carry an empty url.
         */
        public final LanguageLink contributors[];
        public final int revision;
    }

    /**
     * Per-language characters and pattern strings for number and percent output. Each separator is
     * a single char, so it must fit in one UTF-16 code unit.
     */
    public static class FormatSymbols {
        /**
         * The two chars after percentPattern go to decimalSeparator and then groupingSeparator,
         * purely by position; swapping them swaps the stored fields.
         */
        public FormatSymbols(char percentSign, String percentPattern, char decimalSeparator, char groupingSeparator,
            char minusSign, String decimalPattern) {
            this.percentSign = percentSign;
            this.percentPattern = percentPattern;
            // The assignment order differs from the parameter order, but each field takes its
            // same-named parameter, so the mapping is unaffected.
            this.groupingSeparator = groupingSeparator;
            this.decimalSeparator = decimalSeparator;
            this.minusSign = minusSign;
            this.decimalPattern = decimalPattern;
        }

        public final char percentSign;
        /**
         * The % may lead the pattern, as in the tr row "%#,##0.##", and several rows put a U+00A0
         * no-break space before it.
         */
        public final String percentPattern;
        /**
         * U+00A0 no-break space in the cs, hu, pl, ru and sv rows, and U+202F narrow no-break
         * space in fr; the other rows use '.' or ','.
         */
        public final char groupingSeparator;
        public final char decimalSeparator;
        /**
         * '-' in every row except sv, which uses U+2212.
         */
        public final char minusSign;
        public final String decimalPattern;
    }

    /**
     * Pairs a display name with a url string; the url may be empty, and no format is checked.
     */
    public static class LanguageLink {
        public LanguageLink(String name, String url) {
            this.name = name;
            this.url = url;
        }

        public final String name;
        public final String url;
    }
}
