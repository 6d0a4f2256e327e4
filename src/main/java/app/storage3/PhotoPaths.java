/*
 * Holds a folder path relative to the standard Pictures directory.
 */
package app.storage3;

import android.os.Environment;

import java.io.File;

public abstract class PhotoPaths {
    public static final String photoDirectory = Environment.DIRECTORY_PICTURES + File.separator + "Photo Editor";
}
