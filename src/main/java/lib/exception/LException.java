/*
 * Base checked exception holding optional detail text, key/value extras, an error code, a Plugin
 * info object and a reportable flag. getMessage joins the base message with the detail, and
 * getUserMessage prefers localized text, which subclasses supply by overriding localize. The
 * static wrap and fromFileNotFound methods map arbitrary throwables onto the matching subclasses.
 */
package lib.exception;

import android.content.Context;

import androidx.core.util.Pair;

import errno.Errno;
import errno.Plugin;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class LException extends Exception {
    private String detail = null;
    /**
     * Created on the first addExtra, so getExtras returns null until an extra has been added; each
     * entry is a key/value Pair.
     */
    private ArrayList extras = null;
    private String code = null;
    private Plugin info = null;
    /**
     * Starts true; only setReportable changes it.
     */
    private boolean reportable = true;

    public LException() {
    }

    public LException(String message) {
        super(message);
    }

    public LException(Throwable cause) {
        super(cause);
    }

    public boolean isReportable() {
        return this.reportable;
    }

    public void setReportable(boolean reportable) {
        this.reportable = reportable;
    }

    public void setInfo(Plugin info) {
        this.info = info;
    }

    public Plugin getInfo() {
        return this.info;
    }

    /**
     * Does not overwrite a code that is already set: setCode("a") then setCode("b") leaves "a".
     */
    public void setCode(String code) {
        setCodeOptionally(code, false);
    }

    // Sets the code if forced or if none has been set yet.
    public void setCodeOptionally(String code, boolean force) {
        if (force || this.code == null) {
            this.code = code;
        }
    }

    public String getCode() {
        return this.code;
    }

    public void addExtra(String key, String value) {
        if (this.extras == null) {
            this.extras = new ArrayList();
        }
        // Duplicate keys are kept as separate entries, in insertion order.
        this.extras.add(Pair.create(key, value));
    }

    /**
     * Null is ignored; successive details are joined with one space, so "x" then "y" gives "x y".
     */
    public void appendDetail(String detail) {
        if (detail != null) {
            if (this.detail == null) {
                this.detail = detail;
            } else {
                this.detail += " " + detail;
            }
        }
    }

    @Override
    public String getMessage() {
        // With message "Load" and detail "x" the result is "Load: x"; with no message it is just
        // "x"; with no detail it is the message, or "" when that is null.
        String str;
        String message = super.getMessage();
        if (message == null) {
            str = "";
        } else {
            str = message;
        }
        if (this.detail != null) {
            if (str.isEmpty()) {
                return this.detail;
            }
            return str + ": " + this.detail;
        }
        return str;
    }

    public String getUserMessage(Context context) {
        // Passing null as the fallback means the base localize yields null, so the plain message
        // is used.
        CharSequence localized = localize(context, null);
        if (localized != null) {
            return localized.toString();
        }
        String message = getMessage();
        if (message == null) {
            return toString();
        }
        return message;
    }

    public CharSequence localize(Context context, CharSequence charSequence) {
        // Returns the caller's fallback unchanged; subclasses return fixed resource strings
        // instead.
        return charSequence;
    }

    public ArrayList getExtras() {
        return this.extras;
    }

    /**
     * Checks run in order: an existing LException is returned as is; out-of-memory and link errors
     * get dedicated types; a message naming an errno (nonzero lookup result) gives
     * LErrnoException; anything else, including null, becomes a plain wrapper.
     */
    public static LException wrap(Throwable throwable) {
        if (throwable instanceof LException) {
            return (LException) throwable;
        }
        if (throwable instanceof OutOfMemoryError) {
            return new LOutOfMemoryException(throwable);
        }
        if (throwable instanceof UnsatisfiedLinkError) {
            return new LNativeException(throwable);
        }
        if (throwable != null) {
            int errno = Errno.findErrnoByName(throwable.getMessage());
            if (errno != 0) {
                return new LErrnoException(errno, throwable);
            }
        }
        return new LException(throwable);
    }

    public static LException fromFileNotFound(FileNotFoundException exception, String path) {
        // ENOENT or an unrecognised message means a missing file reported by path; any other errno
        // keeps the original exception as the cause.
        int errno = Errno.findErrnoByName(exception.getMessage());
        if (errno == 0 || errno == Errno.ENOENT) {
            return new LFileNotFoundException(path);
        }
        return new LErrnoException(errno, exception);
    }
}
