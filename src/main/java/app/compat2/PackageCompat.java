/*
 * Wraps PackageManager lookups so callers always pass plain int flags. From API 33 those flags are
 * wrapped in the typed flag objects; below 33 the int overloads are called. Version codes and
 * signing certificates likewise switch to the API 28 accessors when available. hasPermission
 * checks the permissions this app requests in its manifest, not whether they are granted.
 */
package app.compat2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.util.List;

import logging.Logger;

public abstract class PackageCompat {
  public static ApplicationInfo getApplicationInfoCompat(PackageManager pm, String packageName, int flags) throws PackageManager.NameNotFoundException {
    if (Build.VERSION.SDK_INT >= 33) {
      return pm.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(flags));
    } else {
      return pm.getApplicationInfo(packageName, flags);
    }
  }

  public static long getVersionCodeCompat(PackageInfo packageInfo) {
    if (Build.VERSION.SDK_INT >= 28) {
      // getLongVersionCode also carries the major version in its upper 32 bits; below 28 only the
      // int versionCode exists, and it is widened to long.
      return packageInfo.getLongVersionCode();
    } else {
      return packageInfo.versionCode;
    }
  }

  public static PackageInfo getPackageInfoCompat(PackageManager pm, String packageName, int flags) throws PackageManager.NameNotFoundException {
    if (Build.VERSION.SDK_INT >= 33) {
      return pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags));
    } else {
      return pm.getPackageInfo(packageName, flags);
    }
  }

  public static Signature[] getSignaturesCompat(PackageManager pm, String packageName) throws PackageManager.NameNotFoundException {
    if (Build.VERSION.SDK_INT >= 28) {
      PackageInfo info = getPackageInfoCompat(pm, packageName, PackageManager.GET_SIGNING_CERTIFICATES);
      SigningInfo si = info.signingInfo;
      // With several signers, the current signer set is returned; with one signer, its whole
      // rotation history is returned, which can include older certificates besides the current
      // one.
      return (si.hasMultipleSigners() ? si.getApkContentsSigners() : si.getSigningCertificateHistory());
    } else {
      // Below 28 this uses the deprecated GET_SIGNATURES flag and its signatures array.
      return getPackageInfoCompat(pm, packageName, PackageManager.GET_SIGNATURES).signatures;
    }
  }

  public static boolean hasPermission(Context context, String permission) {
    try {
      // Calls the int overload directly instead of going through getPackageInfoCompat. Any failure
      // is logged and gives false, and so does an app that requests no permissions (null array).
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
      if (packageInfo != null && packageInfo.requestedPermissions != null) {
        for (String p : packageInfo.requestedPermissions) {
          // The match is exact and case-sensitive. A null permission throws NullPointerException
          // here, which is caught and logged, giving false.
          if (permission.equals(p)) return true;
        }
      }
    } catch (Exception e) {
      Logger.error(e);
    }

    return false;
  }

  /**
   * Returns a raw List whose elements are the ResolveInfo objects PackageManager returns.
   */
  public static List queryActivitiesCompat(PackageManager pm, Intent intent, int flags) {
    if (Build.VERSION.SDK_INT >= 33) {
      return pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(flags));
    } else {
      return pm.queryIntentActivities(intent, flags);
    }
  }

  public static ResolveInfo resolveActivityCompat(PackageManager pm, Intent intent, int flags) {
    if (Build.VERSION.SDK_INT >= 33) {
      return pm.resolveActivity(intent, PackageManager.ResolveInfoFlags.of(flags));
    } else {
      return pm.resolveActivity(intent, flags);
    }
  }

  public static ProviderInfo resolveProviderCompat(PackageManager pm, String authority, int flags) {
    if (Build.VERSION.SDK_INT >= 33) {
      return pm.resolveContentProvider(authority, PackageManager.ComponentInfoFlags.of(flags));
    } else {
      return pm.resolveContentProvider(authority, flags);
    }
  }
}
