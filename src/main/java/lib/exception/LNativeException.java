/*
 * Wraps native failures such as the link errors routed here by LException.wrap. The code is always
 * "native-error", whatever setCode stored, and the localized text is fixed.
 */
package lib.exception;

import android.content.Context;

import app.stringkeys.ResourceUtils;

public class LNativeException extends LException {
    public LNativeException(Throwable cause) {
        super(cause);
    }

    @Override
    public String getCode() {
        return "native-error";
    }

    @Override
    public CharSequence localize(Context context, CharSequence charSequence) {
        return ResourceUtils.getString(context, 26);
    }
}
