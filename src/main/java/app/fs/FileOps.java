package app.fs;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;

import errno.Errno;
import lib.exception.LErrnoException;
import lib.exception.LException;
import logging.Logger;
import lombok.SneakyThrows;

/**
 * Static helpers that turn android.system.Os failures (ErrnoException) into LErrnoException
 * carrying the same errno, so callers can branch with Errno.getErrnoOf.
 */
public abstract class FileOps {
	/**
	 * Permission bits for new directories: rwx for the owner and group, r-x for others, 0775 in
	 * octal.
	 */
	private static final int dirMode = OsConstants.S_IRWXU | OsConstants.S_IRWXG | OsConstants.S_IROTH | OsConstants.S_IXOTH;

	/**
	 Deletes a file specified by the given {@code file}

	 @param file {@code non-null}
	 the file to delete
	 @throws LException
	 if the file cannot be deleted
	 */
	public static void deleteFile(File file) throws LException {
		removePath(file.getAbsolutePath());
	}

	/**
	 Deletes a path specified by the given {@code path}

	 @param path {@code non-null}
	 the path to delete
	 @throws LException
	 if the file cannot be deleted
	 */
	public static void deletePath(String path) throws LException {
		removePath(path);
	}

	/** {@link #deleteFile(File)} without throwing any exceptions */
	public static void deleteFileQuietly(File file) {
		try {
			removePath(file.getAbsolutePath());
		} catch (LException ignored) {
		}
	}

	/** {@link #deletePath(String)} without throwing any exceptions */
	public static void deletePathQuietly(String path) {
		try {
			removePath(path);
		} catch (LException ignored) {
		}
	}

	/**
	 * Logs the mode of an existing path and restores dirMode if the owner lacks any of rwx. Any
	 * failure is only logged, so this never throws and never hides the caller's own result.
	 */
	private static void checkDirMode(String path, String puff) {
		try {
			StructStat stat = Os.stat(path);
			if (stat != null) {
				Logger.debug(app.fs.FileOps.class,"mkdir: "+puff+",mode="+Integer.toOctalString(stat.st_mode));
				// Checks all three owner bits. For example, mode 0555 masked with 0700 gives 0500,
				// which is not 0700, so chmod runs.
				if ((stat.st_mode & OsConstants.S_IRWXU) != OsConstants.S_IRWXU) {/*no permission*/
					Logger.debug(app.fs.FileOps.class,"mkdir: "+puff+",fixing mode to "+Integer.toOctalString(dirMode));
					Os.chmod(path, dirMode);
				}
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/**
	 @see Os#mkdir(String, int)
	 */
	@SneakyThrows
	public static void makeDir(String path) throws LErrnoException {
		Logger.debug(app.fs.FileOps.class,"mkdir: path="+path);
		if (path == null) {
			throw new LErrnoException("mkdir", Errno.EINVAL, "path is null");
		}
		File file = new File(path);
		// An existing path still gets its mode checked before EEXIST is thrown, so a directory
		// left without owner access is repaired even though mkdir itself fails.
		if (file.exists()) {
			checkDirMode(path, "exist-0");
			throw new LErrnoException("mkdir", Errno.EEXIST, null);
		}
		try {
			Os.mkdir(path, dirMode);
		} catch (ErrnoException ex) {
			// The path can appear between exists() and mkdir. On EEXIST the mode is checked the
			// same way before the error is rethrown.
			if (ex.errno == OsConstants.EEXIST) {
				checkDirMode(path, "exist-1");
			}
			throw new LErrnoException(ex.errno, ex);
		} catch (Exception ex) {
			throw LException.wrap(ex);
		}
		// Os.mkdir applies the umask to dirMode, so the result is re-checked here.
		checkDirMode(path, "create");
	}

	/** Same with {@link File#mkdirs} except an exception will be thrown */
	@SneakyThrows
	public static void makeDirs(File file) throws LException {
		if (file == null)
			throw new LErrnoException("mkdirs", Errno.EINVAL, "file is null");
		if (file.exists()) {//No need to make again
			throw new LErrnoException("mkdirs", (file.isDirectory() ? Errno.EEXIST : Errno.ENOTDIR), null);
		}
		String path = file.getAbsolutePath();
		try {
			makeDir(path);
		} catch (LException ex) {
			// Only ENOENT, a missing parent, leads to a recursive retry. Every other errno goes
			// straight back to the caller.
			if (Errno.getErrnoOf(ex) != Errno.ENOENT) {//Unexpected
				throw ex;
			}
			//Try to create the parent directories firstly and then the full path again
			File parent = file.getParentFile();
			if (parent == null) {//Unexpected
				throw ex;
			}
			try {
				makeDirs(parent);
			} catch (Exception parentEx) {
				// makeDirs throws LException
				if (!(parentEx instanceof LException) || Errno.getErrnoOf((LException) parentEx) != Errno.EEXIST) {//Unexpected
					throw parentEx;
				}
			}
			//Try again
			makeDir(path);
		}
	}

	/** @see Os#remove(String) */
	public static void removePath(String path) throws LException {
		if (path == null) {
			throw new LErrnoException("remove", Errno.EINVAL, "path is null");
		}
		try {
			Os.remove(path);
		} catch (ErrnoException ex) {
			throw new LErrnoException(ex.errno, ex);
		} catch (Exception ex) {
			throw LException.wrap(ex);
		}
	}

	/** @see Os#rename(String, String) */
	public static void renamePath(String oldpath, String newpath) throws LException {
		if (oldpath == null || newpath == null)
			throw new LErrnoException("rename", Errno.EINVAL, "oldPath or newPath is null");
		try {
			Os.rename(oldpath, newpath);
		} catch (ErrnoException ex) {
			throw new LErrnoException(ex.errno, ex);
		} catch (Exception ex) {
			throw LException.wrap(ex);
		}
	}

}
