/*
 * Orders FileItem rows with folders before files. Within each group it compares names lowercased
 * in the given locale, so the comparison ignores case. For example, folder Zeta sorts before file
 * alpha. compare casts both arguments to FileItem, so any other element type throws
 * ClassCastException.
 */
package app.filebrowser;

import java.util.Comparator;
import java.util.Locale;

import app.storage2.NaturalOrderUtils;

public class FileComparator implements Comparator {

	private final Locale locale;

	public FileComparator (Locale locale) {
		this.locale = locale;
	}

	public int compareFileItems (FileItem item1, FileItem item2) {
		if (item1.file.isDirectory()) {
			if (item2.file.isDirectory())
				return NaturalOrderUtils.compareNatural(item1.file.getName().toLowerCase(locale), item2.file.getName().toLowerCase(locale));
			return -1;
		}
		if (item2.file.isDirectory())
			return 1;
		return NaturalOrderUtils.compareNatural(item1.file.getName().toLowerCase(locale), item2.file.getName().toLowerCase(locale));
	}

////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public int compare (Object arg0, Object arg1) {
		return compareFileItems((FileItem) arg0, (FileItem) arg1);
	}
}
