/*
 * Image decoding error whose message is the given detail, or "" when that is null. The user-facing
 * text is always fixed resource 24.
 */
package lib.exception;

import android.content.Context;

import app.stringkeys.ResourceUtils;

public class LImageDecodeException extends LException {
    private final String detail;

    public LImageDecodeException(String detail) {
        super(detail != null ? detail : "");
        this.detail = detail;
    }

    @Override
    public CharSequence localize(Context context, CharSequence charSequence) {
        return ResourceUtils.getString(context, 24);
    }
}
