/*
 * Opens input and output streams for file paths and content URIs, turning known platform failures
 * into LException values that carry a code. A missing file becomes LException.fromFileNotFound. A
 * SecurityException about external-storage access to media URIs (API 31+) and an
 * IllegalStateException about redaction (API 30+) are each wrapped as a non-reportable LException
 * and tracked as an event. On API 29+, openInputStream2 first tries the original media URI when
 * ImageLoader supports and enables it, and openOutputStream2 tries truncating "rwt" mode before
 * falling back to "w".
 */
package app.compat2;

import android.content.Context;

import lombok.SneakyThrows;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.prefs.EventReporter;
import app.storage.ImageLoader;
import lib.exception.LException;
import logging.Logger;

public abstract class UriStreams {
  @SneakyThrows
  private static @NonNull InputStream openContentInput(@NonNull Context context, @NonNull Uri uri) throws IOException {
    try {
      return context.getContentResolver().openInputStream(uri);
    } catch (FileNotFoundException e) {
      throw LException.fromFileNotFound(e, uri.toString());
    } catch (Exception ex) {
      LException le;
      // The wrappers run in order and each returns null unless its exception type, API level and
      // message text all match, so an unmatched failure is rethrown as it is.
      if ((le = wrapStorageSecurityError(context, ex)) != null) throw le;
      if ((le = wrapRedactError(context, ex)) != null) throw le;
      throw ex;
    }
  }

  private static LException wrapStorageSecurityError(Context context, Exception ex) {
    if (!(ex instanceof SecurityException)) return null;
    // Below API 31 this message gets no special handling and the exception passes through
    // unchanged.
    if (Build.VERSION.SDK_INT < 31) return null;

    String msg = ex.getMessage();
    if (msg == null) return null;
    // Matching relies on a substring of the platform message; if the wording differs, nothing is
    // wrapped.
    if (!msg.contains("com.android.externalstorage has no access to content://media/")) return null;

    LException le = LException.wrap(ex);
    le.setCode("open-stream-security-error");
    le.setReportable(false);

    EventReporter.trackEvent(context, "open-stream-security-error", true);

    return le;
  }

  private static LException wrapRedactError(Context context, Exception ex) {
    if (!(ex instanceof IllegalStateException)) return null;
    // Same pattern as the storage check, but for API 30+ and the redaction message.
    if (Build.VERSION.SDK_INT < 30) return null;

    String msg = ex.getMessage();
    if (msg == null) return null;
    if (!msg.contains("Failed to redact ")) return null;

    LException le = LException.wrap(ex);
    le.setCode("open-stream-redact-error");
    le.setReportable(false);

    EventReporter.trackEvent(context, "open-stream-redact-error", true);

    return le;
  }

  @NonNull
  @SneakyThrows
  public static InputStream openFileInput(@NonNull String file) throws IOException {
    try {
      return new FileInputStream(file);
    } catch (FileNotFoundException e) {
      throw LException.fromFileNotFound(e, file);
    }
  }

  @NonNull
  @SneakyThrows
  public static InputStream openInputStream2(@NonNull Context context, @NonNull Uri uri) throws IOException {
    if (Build.VERSION.SDK_INT >= 29) {
      // ImageLoader index 0 is checked first, and index 1 only when 0 does not support the URI.
      // The original-URI path is used only if the index that supports the URI is also enabled.
      boolean useRawImage2 = false;

      if (ImageLoader.isSupported(uri, 0)) {

        if (ImageLoader.isEnabled(context, 0)) useRawImage2 = true;
      } else if (ImageLoader.isSupported(uri, 1)) {

        if (ImageLoader.isEnabled(context, 1)) useRawImage2 = true;
      }

      if (useRawImage2) {
        Uri rawUri = null;
        try {
          // Any failure to build the original-media URI leaves rawUri null, and the plain URI is
          // opened instead.
          rawUri = MediaStore.setRequireOriginal(uri);
        } catch (Throwable e) {
          Logger.error(e);
        }

        if (rawUri != null) {
          try {
            return openContentInput(context, rawUri);
          } catch (UnsupportedOperationException | SecurityException e) {
            Logger.error(e);
          }
        }
      }
    }

    return openContentInput(context, uri);
  }

  @NonNull
  @SneakyThrows
  public static OutputStream openOutputStream2(@NonNull Context context, @NonNull Uri uri) throws IOException {
    if (Build.VERSION.SDK_INT >= 29) {
      try {
        // "rwt" truncates on open, so shorter new content leaves no tail of the old data.
        return context.getContentResolver().openOutputStream(uri, "rwt");
      } catch (Exception ex) {
        Logger.error(ex);

        LException le;
        // Only the storage-security case is rethrown here; the redact wrapper is not consulted,
        // and any other failure goes on to the "w" fallback.
        if ((le = wrapStorageSecurityError(context, ex)) != null) throw le;
        // Fall back to "w" mode and truncate the file channel where possible
        try {
          OutputStream os = context.getContentResolver().openOutputStream(uri, "w");
          // Only a FileOutputStream exposes a channel to truncate; other stream types are returned
          // untruncated, and a truncation failure is only logged.
          if (os instanceof FileOutputStream) {
            try {
              ((FileOutputStream)os).getChannel().truncate(0);
            } catch (Exception te) {
              Logger.error(te);
            }
          }

          return os;
        } catch (FileNotFoundException e) {
          Logger.error(e);
          throw LException.fromFileNotFound(e, uri.toString());
        }
      }
    } else {
      try {
        // Below API 29 the single-argument overload is used with no fallback.
        return context.getContentResolver().openOutputStream(uri);
      } catch (FileNotFoundException e) {
        Logger.error(e);
        throw LException.fromFileNotFound(e, uri.toString());
      } catch (Exception ex) {
        LException le;
        if ((le = wrapStorageSecurityError(context, ex)) != null) throw le;
        throw ex;
      }
    }
  }
}
