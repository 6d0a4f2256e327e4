/*
 * Holds the data behind a three-section font list: section 0 is a primary list, section 1 shows
 * system fonts followed by library fonts plus one trailing separator row, and section 2 lists
 * favorites kept as SettingsDatabase presets under "FontManager". Update methods replace a
 * section's contents, reset the selection when it pointed into that section, and then pass the
 * changed section numbers to every registered FolderListAdapter. Selection is a section and index
 * pair using the same positions as getItem, and a non-empty search query overrides it in
 * isSelected by prefix-matching display names.
 */
package app.activity;

import android.content.Context;

import app.database.SettingsDatabase;
import app.storage2.FormatUtils;
import app.storage2.TemplateFormatter;
import lib.widget.ErrorReports;
import app.stringkeys.ResourceUtils;
import app.shape.FontFace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class FontListModel {
    /**
     * Favorite fonts in the comparator's order, rebuilt from entries by rebuildSorted; this is
     * what section 2 shows.
     */
    private final ArrayList<FontFace> sortedItems = new ArrayList<>();
    private final ArrayList<FontFace> primaryItems = new ArrayList<>();
    private final ArrayList<FontFace> libraryItems = new ArrayList<>();
    private final ArrayList<FontFace> systemItems = new ArrayList<>();
    private final ArrayList<FontEntry> entries = new ArrayList<>();
    /**
     * Keys of favorite fonts, so isFavorite can check membership without scanning entries.
     */
    private final HashMap<String, Boolean> pathSet = new HashMap<>();
    private final ArrayList<FolderListAdapter> listeners = new ArrayList<>();
    private final FontSortComparator comparator = new FontSortComparator();
    /**
     * Section of the current selection, or -1 before any; update methods reset selectedIndex only
     * when this matches the section they changed.
     */
    private int selectedSection = -1;
    private int selectedIndex = -1;
    /**
     * Trimmed, lower-cased query from the last search; it stays set after a search with no match,
     * so isSelected keeps prefix matching until an empty query clears it.
     */
    private String searchQuery = "";
    private boolean searchActive = false;
    private long totalFontSize = 0;
    /**
     * Reported by isReady; setLibrary takes the value from its caller and clearLibrary sets it
     * back to true.
     */
    private boolean initialized = true;

    private void clearLibrary() {
        this.libraryItems.clear();
        this.systemItems.clear();
        this.totalFontSize = 0L;
        this.initialized = true;
    }

    private void clearEntries() {
        this.entries.clear();
        this.pathSet.clear();
        this.sortedItems.clear();
    }

    private void clearPrimary() {
        this.primaryItems.clear();
    }

    /**
     * The first list becomes the library fonts and the second the system fonts, which section 1
     * shows first.
     */
    private void setLibrary(ArrayList<FontFace> arrayList, ArrayList<FontFace> arrayList2, long j, boolean z) {
        this.libraryItems.clear();
        this.libraryItems.addAll(arrayList);
        this.systemItems.clear();
        this.systemItems.addAll(arrayList2);
        this.totalFontSize = j;
        this.initialized = z;
        // Section 1 positions shift when either list is replaced, so a selected index there would
        // point at the wrong font and is dropped.
        if (this.selectedSection == 1) {
            this.selectedIndex = -1;
        }
    }

    private void loadFonts() {
        this.entries.clear();
        this.pathSet.clear();
        int i = 0;
        // At most 500 stored fonts are loaded.
        for (SettingsDatabase.PresetEntry presetEntry : (List<SettingsDatabase.PresetEntry>) SettingsDatabase.getInstance().getPresets("FontManager")) {
            String string = presetEntry.getString("path", "");
            // Presets with an empty path are skipped and don't count toward the limit.
            if (!string.isEmpty() && i < 500) {
                FontEntry fontEntry = new FontEntry();
                fontEntry.key = presetEntry.recordId;
                fontEntry.date = presetEntry.time;
                fontEntry.font = FontFace.fromKey(string);
                this.entries.add(fontEntry);
                this.pathSet.put(string, Boolean.TRUE);
                i++;
            }
        }
        rebuildSorted();
        if (this.selectedSection == 2) {
            this.selectedIndex = -1;
        }
    }

    private void setPrimary(ArrayList<FontFace> arrayList) {
        this.primaryItems.clear();
        this.primaryItems.addAll(arrayList);
        if (this.selectedSection == 0) {
            this.selectedIndex = -1;
        }
    }

    private void rebuildSorted() {
        Collections.sort(this.entries, this.comparator);
        this.sortedItems.clear();
        Iterator<FontEntry> it = this.entries.iterator();
        while (it.hasNext()) {
            this.sortedItems.add(it.next().font);
        }
    }

    /**
     * Returns the position as shown in section 1, after the system fonts; e.g. with 3 system
     * fonts, library index 2 maps to 5.
     */
    private int indexInLibrary(FontFace fontFace) {
        int indexOf = this.libraryItems.indexOf(fontFace);
        if (indexOf < 0) {
            return -1;
        }
        return indexOf + this.systemItems.size();
    }

    private int indexInSorted(FontFace fontFace) {
        int indexOf = this.sortedItems.indexOf(fontFace);
        if (indexOf < 0) {
            return -1;
        }
        return indexOf;
    }

    private int indexInPrimary(FontFace fontFace) {
        int indexOf = this.primaryItems.indexOf(fontFace);
        if (indexOf < 0) {
            return -1;
        }
        return indexOf;
    }

    /**
     * Each listener receives the changed section numbers and decides for itself whether to
     * refresh.
     */
    public void notifyChanged(int... iArr) {
        Iterator<FolderListAdapter> it = this.listeners.iterator();
        while (it.hasNext()) {
            it.next().refreshIfChanged(iArr);
        }
    }

    /**
     * clearAll already notifies listeners about all three sections before they are detached.
     */
    public void reload() {
        clearAll();
        Iterator<FolderListAdapter> it = this.listeners.iterator();
        while (it.hasNext()) {
            it.next().detach();
        }
    }

    /**
     * Scans the chosen section from its end, so the last item whose lower-cased display name
     * starts with the query wins; e.g. with "Arial" and "Arimo" in section 0, "ar" returns 1. In
     * section 1 only library fonts are searched, and the result is shifted past the system fonts.
     */
    public int search(int i, String str) {
        ArrayList<FontFace> arrayList;
        int size;
        String lowerCase = str.trim().toLowerCase(Locale.US);
        this.searchQuery = lowerCase;
        if (lowerCase.length() > 0) {
            if (i == 0) {
                arrayList = this.primaryItems;
            } else if (i == 1) {
                arrayList = this.libraryItems;
            } else {
                arrayList = i == 2 ? this.sortedItems : null;
            }
            if (arrayList != null) {
                for (int size2 = arrayList.size() - 1; size2 >= 0; size2--) {
                    if (arrayList.get(size2).getDisplayName().toLowerCase(Locale.US).startsWith(this.searchQuery)) {
                        if (i != 1) {
                            size = size2;
                        } else {
                            size = size2 + this.systemItems.size();
                        }
                        this.searchActive = true;
                        notifyChanged(i);
                        return size;
                    }
                }
            }
        }
        // No match, an empty query or an unknown section ends here; listeners are told only if an
        // earlier search was highlighting, and -1 is returned either way.
        boolean z = this.searchActive;
        this.searchActive = false;
        if (z) {
            notifyChanged(i);
            return -1;
        }
        return -1;
    }

    public void updateLibrary(ArrayList<FontFace> arrayList, ArrayList<FontFace> arrayList2, long j, boolean z) {
        setLibrary(arrayList, arrayList2, j, z);
        notifyChanged(1);
    }

    /**
     * Favorites are reloaded from the database after the other sections are set, and one
     * notification then covers all three sections.
     */
    public void updateAll(ArrayList<FontFace> arrayList, ArrayList<FontFace> arrayList2, ArrayList<FontFace> arrayList3, long j, boolean z) {
        setPrimary(arrayList);
        setLibrary(arrayList2, arrayList3, j, z);
        loadFonts();
        notifyChanged(0, 1, 2);
    }

    public void setSortOrder(String str) {
        // setKey reports whether the mode changed, so an unchanged key causes no resort and no
        // notification.
        if (this.comparator.setKey(str)) {
            rebuildSorted();
            if (this.selectedSection == 2) {
                this.selectedIndex = -1;
            }
            notifyChanged(2);
        }
    }

    public void addListener(FolderListAdapter folderListAdapter) {
        this.listeners.add(folderListAdapter);
    }

    /**
     * Toggles by key: every stored entry with that key is deleted from the database and from
     * memory. Only when none existed is a new preset inserted, and that is refused with a message
     * once 500 favorites exist.
     */
    public void toggleFavorite(int i, Context context, FontFace fontFace) {
        String key = fontFace.getKey();
        boolean removed = false;
        for (int size = this.entries.size() - 1; size >= 0; size--) {
            FontEntry fontEntry = this.entries.get(size);
            if (fontEntry.font.getKey().equals(key)) {
                SettingsDatabase.getInstance().deletePreset(fontEntry.key);
                this.entries.remove(size);
                this.pathSet.remove(key);
                removed = true;
            }
        }
        if (!removed) {
            if (this.entries.size() >= 500) {
                TemplateFormatter templateFormatter = new TemplateFormatter(ResourceUtils.getString(context, 696));
                templateFormatter.set("max", "500");
                ErrorReports.showMessage(context, templateFormatter.format());
                return;
            }
            SettingsDatabase.PresetEntry presetEntry = new SettingsDatabase.PresetEntry();
            // The preset name is the current time in milliseconds.
            presetEntry.name = "" + new Date().getTime();
            presetEntry.putString("path", key);
            // The entry is added in memory only when the insert succeeds, so memory follows the
            // database.
            if (SettingsDatabase.getInstance().insertPreset("FontManager", presetEntry)) {
                FontEntry fontEntry2 = new FontEntry();
                fontEntry2.key = presetEntry.recordId;
                fontEntry2.date = presetEntry.time;
                fontEntry2.font = fontFace;
                this.entries.add(fontEntry2);
                this.pathSet.put(key, Boolean.TRUE);
            }
        }
        // Reached after a delete or after an insert attempt, whether or not the insert succeeded.
        rebuildSorted();
        if (this.selectedSection == 2) {
            this.selectedIndex = -1;
        }
        // Section 2 always changes here; the calling section is refreshed with it, and a call from
        // section 2 refreshes all three.
        if (i == 0) {
            notifyChanged(0, 2);
        } else if (i == 1) {
            notifyChanged(1, 2);
        } else if (i == 2) {
            notifyChanged(0, 1, 2);
        }
    }

    public void clearAll() {
        clearPrimary();
        clearLibrary();
        clearEntries();
        notifyChanged(0, 1, 2);
    }

    /**
     * Only the library section is emptied; primary items and favorites stay.
     */
    public void resetLibraryView() {
        clearLibrary();
        notifyChanged(1);
    }

    /**
     * Looks the font up in section i; when z is false and it is missing there, the other sections
     * are tried and the selection moves to the one that holds it. E.g. select(2, f, false) for a
     * non-favorite font at library index 2, with 3 system fonts, sets section 1 and index 5. A
     * null font or an unknown section keeps section i with index -1.
     */
    public void select(int i, FontFace fontFace, boolean z) {
        int i2;
        if (fontFace != null) {
            switch (i) {
                case 0:
                    i2 = indexInPrimary(fontFace);
                    if (!z && i2 < 0) {
                        i2 = indexInLibrary(fontFace);
                        if (i2 >= 0) {
                            i = 1;
                        }
                    }
                    break;
                case 1:
                    i2 = indexInLibrary(fontFace);
                    if (!z && i2 < 0) {
                        i2 = indexInPrimary(fontFace);
                        if (i2 >= 0) {
                            i = 0;
                        }
                    }
                    break;
                case 2:
                    i2 = indexInSorted(fontFace);
                    if (!z && i2 < 0) {
                        i2 = indexInPrimary(fontFace);
                        if (i2 >= 0) {
                            i = 0;
                        } else {
                            i2 = indexInLibrary(fontFace);
                            if (i2 >= 0) {
                                i = 1;
                            }
                        }
                    }
                    break;
                default:
                    i2 = -1;
                    break;
            }
        } else {
            i2 = -1;
        }
        this.selectedSection = i;
        this.selectedIndex = i2;
    }

    public int getCount(int i) {
        if (i == 0) {
            return this.primaryItems.size();
        }
        if (i == 1) {
            // The extra row is the trailing separator, for which getItem returns null and
            // isSeparator returns 1.
            return this.systemItems.size() + this.libraryItems.size() + 1;
        }
        if (i == 2) {
            return this.sortedItems.size();
        }
        return 0;
    }

    public int getLibraryCount() {
        return this.libraryItems.size();
    }

    public String getSummary(Context context) {
        return this.libraryItems.size() + " / " + FormatUtils.formatBytesDefault(this.totalFontSize);
    }

    /**
     * In section 1, positions below the system count map to system fonts and the rest to library
     * fonts; e.g. with 3 system fonts, position 4 is library index 1. Positions past the end
     * return null.
     */
    public Object getItem(int i, int i2) {
        if (i == 0) {
            if (i2 >= this.primaryItems.size()) {
                return null;
            }
            return this.primaryItems.get(i2);
        }
        if (i == 1) {
            int size = this.systemItems.size();
            if (i2 < size) {
                return this.systemItems.get(i2);
            }
            int i3 = i2 - size;
            if (i3 >= this.libraryItems.size()) {
                return null;
            }
            return this.libraryItems.get(i3);
        }
        if (i == 2) {
            if (i2 >= this.sortedItems.size()) {
                return null;
            }
            return this.sortedItems.get(i2);
        }
        return null;
    }

    public int isSeparator(int i, int i2) {
        return (i == 1 && i2 >= this.systemItems.size() + this.libraryItems.size()) ? 1 : 0;
    }

    public String getSortKey() {
        return this.comparator.getKey();
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public int getSelectedSection() {
        return this.selectedSection;
    }

    public boolean isReady() {
        return this.initialized;
    }

    public boolean isFavorite(FontFace fontFace) {
        return this.pathSet.containsKey(fontFace.getKey());
    }

    /**
     * While a query is set, every font whose name starts with it counts as selected, in any
     * section; otherwise only the exact section and index pair does.
     */
    public boolean isSelected(int i, int i2, FontFace fontFace) {
        return !this.searchQuery.isEmpty() ? fontFace.getDisplayName().toLowerCase(Locale.US).startsWith(this.searchQuery) : i == this.selectedSection && i2 == this.selectedIndex;
    }

    /**
     * Orders favorites: modes 0 and 1 by display name ascending or descending, modes 2 and 3 by
     * stored date ascending or descending, with date ties broken by ascending name. Mode 2 is the
     * starting mode.
     */
    private static class FontSortComparator implements Comparator<FontEntry> {
        private int mode = 2;

        @Override // java.util.Comparator
        public int compare(FontEntry fontEntry, FontEntry fontEntry2) {
            return compareEntries(fontEntry, fontEntry2);
        }

        public int compareEntries(FontEntry fontEntry, FontEntry fontEntry2) {
            long j;
            switch (this.mode) {
                case 0:
                    return fontEntry.font.compareDisplayName(fontEntry2.font);
                case 1:
                    return fontEntry2.font.compareDisplayName(fontEntry.font);
                case 2:
                    // Only the sign of the difference is used; it is turned into -1, 0 or 1 below.
                    j = fontEntry.date - fontEntry2.date;
                    break;
                case 3:
                    j = fontEntry2.date - fontEntry.date;
                    break;
                default:
                    j = 0;
                    break;
            }
            if (j > 0) {
                return 1;
            }
            if (j < 0) {
                return -1;
            }
            return fontEntry.font.compareDisplayName(fontEntry2.font);
        }

        public String getKey() {
            int i = this.mode;
            if (i == 0) {
                return "name:asc";
            }
            if (i == 1) {
                return "name:desc";
            }
            if (i == 2) {
                return "time:asc";
            }
            // Any mode outside 0 to 3 reports the default key.
            return i == 3 ? "time:desc" : "time:asc";
        }

        /**
         * Unknown strings, null included, select mode 2; the result is true only when the mode
         * actually changes.
         */
        public boolean setKey(String str) {
            int i;
            if ("name:asc".equals(str)) {
                i = 0;
            } else if ("name:desc".equals(str)) {
                i = 1;
            } else if (!"time:asc".equals(str)) {
                i = "time:desc".equals(str) ? 3 : 2;
            } else {
                i = 2;
            }
            if (i == this.mode) {
                return false;
            }
            this.mode = i;
            return true;
        }
    }

    /**
     * One stored favorite: key is the preset's record id, used for deletion, and date its stored
     * time, used for time sorting.
     */
    private static class FontEntry {
        public long date;
        public FontFace font;
        public long key;
    }
}
