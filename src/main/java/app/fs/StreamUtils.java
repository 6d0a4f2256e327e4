package app.fs;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import app.compat2.UriStreams;
import lib.exception.LException;
import logging.Logger;

public abstract class StreamUtils {

	/**
	 Closes the given {@link AutoCloseable} without throwing any exceptions

	 @param closeable may {@code null}
	 */
	public static void closeQuietly(AutoCloseable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (RuntimeException ex) {
				throw ex;
			} catch (Exception ex) {
				Logger.error(ex);
			}
		}
	}



	/**
	 Copies all the bytes from the file specified by the given {@code filepath} to the output stream specified by the
	 given {@code destUri}

	 @param filepath {@code non-null}
	 a string specifying the file's path
	 @param destUri {@code non-null}
	 a destination uri to which all bytes are copied
	 @throws LException
	 if an I/O error occurs
	 */
	public static void copyFileToUri(Context context, String filepath, Uri destUri) throws LException {
		OutputStream out = null;
		try {
			out = UriStreams.openOutputStream2(context, destUri);
			copyFileToStream(filepath, out);
			// Closing explicitly inside the try lets a failure while flushing on close surface as
			// an LException instead of being swallowed by closeQuietly.
			out.close();
			// already closed, nothing left for the cleanup below
			out = null;
		} catch (Exception | OutOfMemoryError ex) {
			throw LException.wrap(ex);
		} finally {
			if (out != null) {
				closeQuietly(out);
			}
		}
	}



	/**
	 Copies all the bytes from the file specified by the given {@code filepath} to the given {@code out} stream

	 @param filepath {@code non-null}
	 a string specifying the file's path
	 @param out {@code non-null}
	 the output stream to which all bytes are copied
	 @throws LException
	 if an I/O error occurs
	 */
	public static void copyFileToStream(String filepath, OutputStream out) throws LException {
		// The caller owns out. It is written to but never closed here.
		File srcFile = new File(filepath);
		final int bufSz = 1024;
		InputStream in = null;
		try {
			try {
				in = new FileInputStream(srcFile);
				byte[] buffer = new byte[bufSz];
				int len;

				while ((len = in.read(buffer, 0, bufSz)) != -1) {
					out.write(buffer, 0, len);
				}
			} catch (FileNotFoundException ex) {
				Logger.error(ex);
				throw LException.fromFileNotFound(ex, filepath);
			} catch (IOException ex) {
				Logger.error(ex);
				throw LException.wrap(ex);
			}
		} finally {
			if (in != null) {
				closeQuietly(in);
			}
		}
	}



	/**
	 Copies all the bytes from the file specified by the given {@code srcFilePath}
	 to the file specified by the given {@code destFilePath}

	 @param srcFilePath {@code non-null}
	 a string specifying the source file's path
	 @param destFilePath {@code non-null}
	 a string specifying the destination file's path
	 @throws LException
	 if an I/O error occurs
	 */
	public static void copyFile(String srcFilePath, String destFilePath) throws LException {
		File srcFile = new File(srcFilePath);
		File destFile = new File(destFilePath);
		final int bufSz = 1024;
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			try {
				try {
					in = new FileInputStream(srcFile);
				} catch (FileNotFoundException ex) {
					Logger.error(ex);
					throw LException.fromFileNotFound(ex, srcFilePath);
				}
				try {
					// The result of createNewFile is only logged, and a failure is not fatal. The
					// FileOutputStream below creates or truncates the file anyway and reports any
					// real error.
					boolean created = destFile.createNewFile();
					Logger.debug(app.fs.StreamUtils.class,"create "+destFilePath+" : "+created);
				} catch (IOException ex) {
					Logger.error(ex);
				}
				out = new FileOutputStream(destFile);
				byte[] buffer = new byte[bufSz];
				int len;

				while ((len = in.read(buffer, 0, bufSz)) != -1) {
					out.write(buffer, 0, len);
				}
				out.close();
				// already closed, nothing left for the cleanup below
				out = null;
			} catch (FileNotFoundException ex) {
				Logger.error(ex);
				throw LException.fromFileNotFound(ex, destFilePath);
			} catch (IOException ex) {
				Logger.error(ex);
				throw LException.wrap(ex);
			}
		} finally {
			if (in != null) {
				closeQuietly(in);
			}
			if (out != null) {
				closeQuietly(out);
			}
		}
	}



	/**
	 Reads all the bytes from the given {@code in} stream and parses them into a string in UTF-8 encoding

	 @param in {@code non-null}
	 the input stream from which all bytes are read
	 @throws LException
	 if an I/O error occurs while reading from the input stream
	 */
	public static String readStreamToString(InputStream in) throws LException {
		final int bufSz = 1024;
		ByteArrayOutputStream byteOut = null;
		try {
			byteOut = new ByteArrayOutputStream();
		} catch (Exception | OutOfMemoryError ex) {
			throw LException.wrap(ex);
		}
		try {
			byte[] buffer = new byte[bufSz];
			int len;
			while ((len = in.read(buffer, 0, bufSz)) != -1) {
				byteOut.write(buffer, 0, len);
			}
			// Bytes are decoded only after the whole stream is read, so multibyte UTF-8 sequences
			// split across 1024-byte reads stay intact.
			return byteOut.toString(StandardCharsets.UTF_8.name());
		} catch (Exception | OutOfMemoryError ex) {
			throw LException.wrap(ex);
		} finally {
			if (byteOut != null) {
				closeQuietly(byteOut);
			}
		}
	}



	/**
	 Writes all characters of the given {@code s} to the file specified by the given {@code path} in UTF-8 encoding

	 @param path {@code non-null}
	 the file to write to
	 @param s {@code non-null}
	 all characters of the string will be written to the file
	 @throws LException
	 if an I/O error occurs while writing to the file
	 */
	public static void writeStringToFile(String path, String s) throws LException {
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		writeBytesToFile(path, bytes);
	}



	/**
	 Writes all the given {@code bytes} to the file specified by the given {@code path}

	 @param path {@code non-null}
	 the file to write to
	 @param bytes {@code non-null}
	 all the bytes
	 @throws LException
	 if an I/O error occurs while writing to the file
	 */
	public static void writeBytesToFile(String path, byte[] bytes) throws LException {
		FileOutputStream out = null;
		try {
			try {
				out = new FileOutputStream(path);
			} catch (FileNotFoundException ex) {
				Logger.error(ex);
				throw LException.fromFileNotFound(ex, path);
			} catch (Exception | OutOfMemoryError ex) {
				Logger.error(ex);
				throw LException.wrap(ex);
			}
			try {
				out.write(bytes);
				// The close is done inside the try so that close errors are reported, while the
				// finally block only cleans up after a failed write.
				out.close();
				// already closed, nothing left for the cleanup below
				out = null;
			} catch (FileNotFoundException ex) {
				Logger.error(ex);
				throw LException.fromFileNotFound(ex, path);
			} catch (Exception | OutOfMemoryError ex) {
				Logger.error(ex);
				throw LException.wrap(ex);
			}
		} finally {
			if (out != null) {
				closeQuietly(out);
			}
		}
	}


}
