/*
 * Immutable list row holding a file, its display label and whether a tap on it is accepted.
 */
package app.filebrowser;

import java.io.File;

public class FileItem {

	public final File file;
	public final String name;
	public final boolean selectable;

	public FileItem (File file, String name, boolean enabled) {
		this.file = file;
		this.name = name;
		this.selectable = enabled;
	}
}
