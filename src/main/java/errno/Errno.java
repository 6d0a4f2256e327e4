/*
 * Maps Android errno values to their symbolic names and short descriptions, and back. The static
 * initializer first copies each code from OsConstants into a public field, then fills ERRNO_INFO
 * keyed by those values. findErrnoByName scans the table for the first entry named in a message,
 * describeErrno turns a code into readable text, and getErrnoOf takes the code from an exception.
 * The lookups return 0 when no code is found.
 */
package errno;

import android.system.OsConstants;
import android.util.SparseArray;

import lib.exception.LErrnoException;
import lib.exception.LException;

/**
 * Holds only static members and is declared abstract, so it cannot be instantiated directly.
 */
public abstract class Errno {
    /**
     * Each constant is read from OsConstants at class load rather than written as a literal, so it
     * carries the running platform's numbering.
     */
    public static final int EPERM;
    public static final int ENOENT;
    public static final int ESRCH;
    public static final int EINTR;
    public static final int EIO;
    public static final int ENXIO;
    public static final int E2BIG;
    public static final int ENOEXEC;
    public static final int EBADF;
    public static final int ECHILD;
    public static final int EAGAIN;
    public static final int ENOMEM;
    public static final int EACCES;
    public static final int EFAULT;
    public static final int EBUSY;
    public static final int EEXIST;
    public static final int EXDEV;
    public static final int ENODEV;
    public static final int ENOTDIR;
    public static final int EISDIR;
    public static final int EINVAL;
    public static final int ENFILE;
    public static final int EMFILE;
    public static final int ENOTTY;
    public static final int ETXTBSY;
    public static final int EFBIG;
    public static final int ENOSPC;
    public static final int ESPIPE;
    public static final int EROFS;
    public static final int EMLINK;
    public static final int EPIPE;
    public static final int EDOM;
    public static final int ERANGE;
    /**
     * Raw SparseArray from errno value to ErrnoInfo, so reads must cast. SparseArray keeps keys
     * sorted, so index order is ascending errno order.
     */
    private static final SparseArray ERRNO_INFO;

    static {
        EPERM = OsConstants.EPERM;
        ENOENT = OsConstants.ENOENT;
        ESRCH = OsConstants.ESRCH;
        EINTR = OsConstants.EINTR;
        EIO = OsConstants.EIO;
        ENXIO = OsConstants.ENXIO;
        E2BIG = OsConstants.E2BIG;
        ENOEXEC = OsConstants.ENOEXEC;
        EBADF = OsConstants.EBADF;
        ECHILD = OsConstants.ECHILD;
        EAGAIN = OsConstants.EAGAIN;
        ENOMEM = OsConstants.ENOMEM;
        EACCES = OsConstants.EACCES;
        EFAULT = OsConstants.EFAULT;
        EBUSY = OsConstants.EBUSY;
        EEXIST = OsConstants.EEXIST;
        EXDEV = OsConstants.EXDEV;
        ENODEV = OsConstants.ENODEV;
        ENOTDIR = OsConstants.ENOTDIR;
        EISDIR = OsConstants.EISDIR;
        EINVAL = OsConstants.EINVAL;
        ENFILE = OsConstants.ENFILE;
        EMFILE = OsConstants.EMFILE;
        ENOTTY = OsConstants.ENOTTY;
        ETXTBSY = OsConstants.ETXTBSY;
        EFBIG = OsConstants.EFBIG;
        ENOSPC = OsConstants.ENOSPC;
        ESPIPE = OsConstants.ESPIPE;
        EROFS = OsConstants.EROFS;
        EMLINK = OsConstants.EMLINK;
        EPIPE = OsConstants.EPIPE;
        EDOM = OsConstants.EDOM;
        ERANGE = OsConstants.ERANGE;
        // Built only after every field is assigned, because the fields are its keys. If two
        // constants had the same value, the later put would replace the earlier entry.
        ERRNO_INFO = new SparseArray();
        // These locals hold the same values as their fields and are used as keys for the matching
        // entries below.
        int ebusy = EBUSY;
        int efault = EFAULT;
        int eacces = EACCES;
        ERRNO_INFO.put(EPERM, new ErrnoInfo("EPERM", "Operation not permitted"));
        ERRNO_INFO.put(ENOENT, new ErrnoInfo("ENOENT", "No such file or directory"));
        ERRNO_INFO.put(ESRCH, new ErrnoInfo("ESRCH", "No such process"));
        ERRNO_INFO.put(EINTR, new ErrnoInfo("EINTR", "Interrupted system call"));
        ERRNO_INFO.put(EIO, new ErrnoInfo("EIO", "I/O error"));
        ERRNO_INFO.put(ENXIO, new ErrnoInfo("ENXIO", "No such device or address"));
        ERRNO_INFO.put(E2BIG, new ErrnoInfo("E2BIG", "Argument list too long"));
        ERRNO_INFO.put(ENOEXEC, new ErrnoInfo("ENOEXEC", "Exec format error"));
        ERRNO_INFO.put(EBADF, new ErrnoInfo("EBADF", "Bad file descriptor"));
        ERRNO_INFO.put(ECHILD, new ErrnoInfo("ECHILD", "No child processes"));
        ERRNO_INFO.put(EAGAIN, new ErrnoInfo("EAGAIN", "Try again"));
        ERRNO_INFO.put(ENOMEM, new ErrnoInfo("ENOMEM", "Out of memory"));
        ERRNO_INFO.put(eacces, new ErrnoInfo("EACCES", "Permission denied"));
        ERRNO_INFO.put(efault, new ErrnoInfo("EFAULT", "Bad address"));
        ERRNO_INFO.put(ebusy, new ErrnoInfo("EBUSY", "Device or resource busy"));
        ERRNO_INFO.put(EEXIST, new ErrnoInfo("EEXIST", "File exists"));
        ERRNO_INFO.put(EXDEV, new ErrnoInfo("EXDEV", "Cross-device link"));
        ERRNO_INFO.put(ENODEV, new ErrnoInfo("ENODEV", "No such device"));
        ERRNO_INFO.put(ENOTDIR, new ErrnoInfo("ENOTDIR", "Not a directory"));
        ERRNO_INFO.put(EISDIR, new ErrnoInfo("EISDIR", "Is a directory"));
        ERRNO_INFO.put(EINVAL, new ErrnoInfo("EINVAL", "Invalid argument"));
        ERRNO_INFO.put(ENFILE, new ErrnoInfo("ENFILE", "File table overflow"));
        ERRNO_INFO.put(EMFILE, new ErrnoInfo("EMFILE", "Too many open files"));
        ERRNO_INFO.put(ENOTTY, new ErrnoInfo("ENOTTY", "Inappropriate ioctl for device"));
        ERRNO_INFO.put(ETXTBSY, new ErrnoInfo("ETXTBSY", "Text file busy"));
        ERRNO_INFO.put(EFBIG, new ErrnoInfo("EFBIG", "File too large"));
        ERRNO_INFO.put(ENOSPC, new ErrnoInfo("ENOSPC", "No space left on device"));
        ERRNO_INFO.put(ESPIPE, new ErrnoInfo("ESPIPE", "Illegal seek"));
        ERRNO_INFO.put(EROFS, new ErrnoInfo("EROFS", "Read-only file system"));
        ERRNO_INFO.put(EMLINK, new ErrnoInfo("EMLINK", "Too many links"));
        ERRNO_INFO.put(EPIPE, new ErrnoInfo("EPIPE", "Broken pipe"));
        ERRNO_INFO.put(EDOM, new ErrnoInfo("EDOM", "Math argument out of domain of func"));
        ERRNO_INFO.put(ERANGE, new ErrnoInfo("ERANGE", "Math result not representable"));
    }

    /**
     * Returns the value of the first entry, in ascending errno order, whose name or description
     * appears in the message. For "open failed: ENOENT (No such file or directory)" it returns
     * ENOENT's value. A null message or no match gives 0.
     */
    public static int findErrnoByName(String errorMessage) {
        if (errorMessage != null) {
            // Matching is by substring, so if a message names several codes the lowest-numbered
            // one wins.
            for (int i = 0; i < ERRNO_INFO.size(); i++) {
                int errno = ERRNO_INFO.keyAt(i);
                if (((ErrnoInfo) ERRNO_INFO.get(errno)).matches(errorMessage)) {
                    return errno;
                }
            }
        }
        return 0;
    }

    /**
     * instanceof is false for null and for any other LException subtype, so both give 0.
     */
    public static int getErrnoOf(LException exception) {
        return exception instanceof LErrnoException ? ((LErrnoException) exception).getErrno() : 0;
    }

    /**
     * Gives "name (description)", so ENOENT yields "ENOENT (No such file or directory)". A value
     * with no entry, such as -1, yields "errno #-1".
     */
    public static String describeErrno(int errno) {
        ErrnoInfo info = (ErrnoInfo) ERRNO_INFO.get(errno, null);
        return info == null ? "errno #" + errno : info.describe();
    }

    /**
     * Pairs a symbolic name with its description; both are final.
     */
    private static class ErrnoInfo {

        public final String description;
        public final String name;

        public ErrnoInfo(String name, String description) {
            this.name = name;
            this.description = description;
        }

        /**
         * Case-sensitive substring test on either field. The message must not be null, which
         * findErrnoByName checks before calling.
         */
        public boolean matches(String errorMessage) {
            return errorMessage.contains(this.name) || errorMessage.contains(this.description);
        }

        public String describe() {
            return this.name + " (" + this.description + ")";
        }
    }
}
