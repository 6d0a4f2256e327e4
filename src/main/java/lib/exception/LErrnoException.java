/*
 * Exception carrying a numeric errno whose message comes from Errno.describeErrno. ENOSPC is
 * treated specially, with its own code and its own localized text.
 */
package lib.exception;

import android.content.Context;

import errno.Errno;

import app.stringkeys.ResourceUtils;

public class LErrnoException extends LException {
    private final int errno;

    public LErrnoException(int errno) {
        super(Errno.describeErrno(errno));
        this.errno = errno;
    }

    public LErrnoException(int errno, String detail) {
        super(Errno.describeErrno(errno));
        this.errno = errno;
        appendDetail(detail);
    }

    /**
     * Here the message comes from the cause rather than from the errno description.
     */
    public LErrnoException(int errno, Throwable cause) {
        super(cause);
        this.errno = errno;
    }

    public LErrnoException(String operation, int errno, String detail) {
        // For example, operation "open" gives "open failed: " plus the description, and getMessage
        // then adds ": " and the detail.
        super(operation + " failed: " + Errno.describeErrno(errno));
        this.errno = errno;
        appendDetail(detail);
    }

    @Override
    public String getCode() {
        // Any other errno falls back to whatever code was set through setCode.
        return this.errno == Errno.ENOSPC ? "save-nospc-error" : super.getCode();
    }

    @Override
    public CharSequence localize(Context context, CharSequence charSequence) {
        return this.errno == Errno.ENOSPC ? ResourceUtils.getString(context, 31) : super.localize(context, charSequence);
    }

    public int getErrno() {
        return this.errno;
    }
}
