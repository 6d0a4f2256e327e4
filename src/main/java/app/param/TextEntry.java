package app.param;

import android.net.Uri;

import filter.FilterParameter;

/**
 * A parameter that names an image by its Uri.
 */
public class TextEntry extends FilterParameter {
    /**
     * The Uri is stored as given, null included, and can be replaced through setUri.
     */
    private Uri uri;

    public TextEntry(String key, String label, Uri uri) {
        super(key, label);
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
