/*
 * Missing-file error whose message is the path, or "" for a null path. Its localized text is fixed
 * resource 21, so the path is never shown there.
 */
package lib.exception;

import android.content.Context;

import app.stringkeys.ResourceUtils;

public class LFileNotFoundException extends LException {
    public LFileNotFoundException(String path) {
        super(path == null ? "" : path);
    }

    @Override
    public CharSequence localize(Context context, CharSequence charSequence) {
        return ResourceUtils.getString(context, 21);
    }
}
