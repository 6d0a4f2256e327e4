/*
 * Out-of-memory error, created by LException.wrap for an OutOfMemoryError or thrown directly with
 * or without a message.
 */
package lib.exception;

import android.content.Context;

import app.stringkeys.ResourceUtils;

public class LOutOfMemoryException extends LException {
    public LOutOfMemoryException() {
    }

    public LOutOfMemoryException(String message) {
        super(message);
    }

    public LOutOfMemoryException(Throwable cause) {
        super(cause);
    }

    @Override
    public String getCode() {
        // Fixed value that takes precedence over any code stored through setCode or
        // setCodeOptionally.
        return "oom-error";
    }

    @Override
    public CharSequence localize(Context context, CharSequence charSequence) {
        // Always resource 25, regardless of the message or the fallback passed in.
        return ResourceUtils.getString(context, 25);
    }
}
