/*
 * Collects device, app and screen state for diagnostics, and offers small helpers for
 * configuration lookups and window control, all as static methods on an abstract class.
 * buildDebugReport is the main path. It reads PackageManager, Build, Resources, window, memory,
 * storage and settings data from one CoreActivity and appends each section as a labeled line into
 * a StringBuilder, with appendDuration and appendFileAccess as formatters. Most fallible lookups
 * sit in their own try block that logs and moves on, so a failing probe usually leaves a gap in
 * its line rather than aborting the report. The screen helpers chain: getScreenTier combines
 * getScreenSizeBucket with getSmallestScreenWidthDp, and getScreenSizeName maps the same bucket to
 * a word.
 */
package app.storage;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import app.activity.AppSettings;
import app.ads.AdHelper;
import app.compat2.PackageCompat;
import app.core.CoreActivity;
import app.core.ProcessIdentity;
import app.stringkeys.ResourceUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import lib.image.filter.jni.LNativeFilter;

import logging.Logger;
import consent.ConsentInfo;
import androidx.webkit.WebViewCompat;

/**
 * 디바이스 &amp; 액티비티 상태 유틸리티.
 * 디버그 리포트 생성, 인텐트 레이블 해석, 화면 정보, 화면 유지 제어 등.
 */
public abstract class DeviceInfo
{
	/**
	 * Appends a compact access summary for a directory in the form "java:stat:uid". The first part
	 * comes from the File checks and the second from the owner bits of the stat mode; uppercase
	 * means allowed and lowercase denied. For example, an existing directory with full owner
	 * access owned by uid 10123 prints "RWX:RWX:10123". A path that is not a directory prints
	 * ERR-NOT-DIR in either part, and a missing path prints "---".
	 */
	private static void appendFileAccess(StringBuilder builder, File file)
	{
		try
		{
			if(file.exists())
			{
				if(file.isDirectory())
				{
					builder.append(file.canRead() ? 'R' : 'r');
					builder.append(file.canWrite() ? 'W' : 'w');
					builder.append(file.canExecute() ? 'X' : 'x');
				}
				else
				{
					builder.append("ERR-NOT-DIR");
				}
			}
			else
			{
				builder.append("---");
			}
			builder.append(':');

			// Os.stat runs even when the File checks found no file, so a missing path usually ends
			// in the catch below after "---:" has already been written.
			StructStat st = Os.stat(file.getAbsolutePath());
			if(st != null)
			{
				if((st.st_mode & OsConstants.S_IFDIR) != 0)
				{
					builder.append((st.st_mode & OsConstants.S_IRUSR) != 0 ? 'R' : 'r');
					builder.append((st.st_mode & OsConstants.S_IWUSR) != 0 ? 'W' : 'w');
					builder.append((st.st_mode & OsConstants.S_IXUSR) != 0 ? 'X' : 'x');
				}
				else
				{
					builder.append("ERR-NOT-DIR");
				}
				builder.append(':');
				builder.append(st.st_uid);
			}
			else
			{
				builder.append("---:");
			}
		}
		catch(Exception e)
		{
			// Any failure appends ERR-STAT- followed by the errno for an ErrnoException, or ETC
			// otherwise. Text written earlier in this call stays in the builder, so the marker may
			// follow a partial summary.
			Logger.error(e);
			builder.append("ERR-STAT-");
			if(e instanceof ErrnoException)
			{
				builder.append(((ErrnoException)e).errno);
			}
			else
			{
				builder.append("ETC");
			}
		}
	}

	/**
	 * Formats a millisecond span as hh:mm:ss, prefixed with a day count when it is at least one
	 * day. Example: 93784000 ms is 93784 s, then 1563 min and 4 s, then 26 h and 3 min, then 1 day
	 * and 2 h, printed "1+02:03:04". Sub-second remainders are dropped by integer division.
	 */
	private static void appendDuration(StringBuilder builder, long durationMillis)
	{
		long ss = durationMillis / 1000l;
		long mm = ss / 60;
		ss = ss - mm * 60;
		long hh = mm / 60;
		mm = mm - hh * 60;
		long dd = hh / 24;
		hh = hh - dd * 24;
		
		if(dd > 0)
		{
			builder.append(dd);
			builder.append('+');
		}
		// Locale.US keeps the digits ASCII whatever the device locale is.
		builder.append(String.format(Locale.US, "%02d:%02d:%02d", hh, mm, ss));
	}

	/**
	 * Resolves the activity that would handle the intent, limited to system and default-category
	 * matches, and returns its label. Returns null when nothing matches or when any lookup throws.
	 */
	public static String resolveIntentLabel(Context context, Intent intent)
	{
		try
		{
			PackageManager pm = context.getPackageManager();
			ResolveInfo ri = PackageCompat.resolveActivityCompat(pm, intent, PackageManager.MATCH_SYSTEM_ONLY | PackageManager.MATCH_DEFAULT_ONLY);
			if(ri != null)
			{
				return ri.loadLabel(pm).toString();
			}
		}
		catch(Throwable th)
		{
			Logger.error(th);
		}
		return null;
	}

	/**
	 * Builds an SpannableStringBuilder with android.os.Build info.
	 *
	 * @param context Context
	 * @return Key-Value Pairs of Build info
	 */
	public static CharSequence buildBuildInfoText(Context context)
	{
		// Entries are collected first so that fields which exist only on newer API levels can be
		// added conditionally before the single formatting loop.
		List<Pair<String, String>> keyValueList;
		keyValueList = new ArrayList<>();
		keyValueList.add(Pair.create("BASE_OS", Build.VERSION.BASE_OS));
		keyValueList.add(Pair.create("CODENAME", Build.VERSION.CODENAME));
		keyValueList.add(Pair.create("INCREMENTAL", Build.VERSION.INCREMENTAL));
		// Each SDK guard keeps code from reading a Build field that is absent on older platforms,
		// where the access would fail at runtime with NoSuchFieldError.
		if(Build.VERSION.SDK_INT >= 31) { keyValueList.add(Pair.create("MEDIA_PERFORMANCE_CLASS", String.valueOf(Build.VERSION.MEDIA_PERFORMANCE_CLASS))); }
		keyValueList.add(Pair.create("PREVIEW_SDK_INT", String.valueOf(Build.VERSION.PREVIEW_SDK_INT)));
		keyValueList.add(Pair.create("RELEASE", Build.VERSION.RELEASE));
		if(Build.VERSION.SDK_INT >= 30) { keyValueList.add(Pair.create("RELEASE_OR_CODENAME", Build.VERSION.RELEASE_OR_CODENAME)); }
		if(Build.VERSION.SDK_INT >= 33) { keyValueList.add(Pair.create("RELEASE_OR_PREVIEW_DISPLAY", Build.VERSION.RELEASE_OR_PREVIEW_DISPLAY)); }
		keyValueList.add(Pair.create("SDK_INT", String.valueOf(Build.VERSION.SDK_INT)));
		keyValueList.add(Pair.create("SECURITY_PATCH", Build.VERSION.SECURITY_PATCH));
		// The null pair separates the VERSION fields from the device fields; the loop writes only
		// a newline for it.
		keyValueList.add(Pair.create(null, null));
		keyValueList.add(Pair.create("BOARD", Build.BOARD));
		keyValueList.add(Pair.create("BOOTLOADER", Build.BOOTLOADER));
		keyValueList.add(Pair.create("BRAND", Build.BRAND));
		keyValueList.add(Pair.create("DEVICE", Build.DEVICE));
		keyValueList.add(Pair.create("DISPLAY", Build.DISPLAY));
		keyValueList.add(Pair.create("FINGERPRINT", Build.FINGERPRINT));
		keyValueList.add(Pair.create("HARDWARE", Build.HARDWARE));
		keyValueList.add(Pair.create("HOST", Build.HOST));
		keyValueList.add(Pair.create("ID", Build.ID));
		keyValueList.add(Pair.create("MANUFACTURER", Build.MANUFACTURER));
		keyValueList.add(Pair.create("MODEL", Build.MODEL));
		if(Build.VERSION.SDK_INT >= 31) { keyValueList.add(Pair.create("ODM_SKU", Build.ODM_SKU)); }
		keyValueList.add(Pair.create("PRODUCT", Build.PRODUCT));
		if(Build.VERSION.SDK_INT >= 31)
		{
			keyValueList.add(Pair.create("SKU", Build.SKU));
			keyValueList.add(Pair.create("SOC_MANUFACTURER", Build.SOC_MANUFACTURER));
			keyValueList.add(Pair.create("SOC_MODEL", Build.SOC_MODEL));
		}
		keyValueList.add(Pair.create("SUPPORTED_32_BIT_ABIS", Arrays.toString(Build.SUPPORTED_32_BIT_ABIS)));
		keyValueList.add(Pair.create("SUPPORTED_64_BIT_ABIS", Arrays.toString(Build.SUPPORTED_64_BIT_ABIS)));
		keyValueList.add(Pair.create("SUPPORTED_ABIS", Arrays.toString(Build.SUPPORTED_ABIS)));
		keyValueList.add(Pair.create("TAGS", Build.TAGS));
		keyValueList.add(Pair.create("TIME", String.valueOf(Build.TIME)));
		keyValueList.add(Pair.create("TYPE", Build.TYPE));
		keyValueList.add(Pair.create("USER", Build.USER));

		// Values use the theme's primary text color with its alpha replaced by 0x9A, about 60%
		// opacity, so they render dimmer than the keys. For example, opaque black 0xFF000000
		// becomes 0x9A000000.
		int color = ResourceUtils.getColor(context, android.R.attr.textColorPrimary);
		color = (color & 0x00FFFFFF) | 0x9A000000;// alpha: 0x9A

		SpannableStringBuilder sb = new SpannableStringBuilder();
		for(Pair<String, String> keyValue : keyValueList)
		{
			if(keyValue.first != null)
			{
				sb.append(keyValue.first);
				sb.append(": ");
				// Only the value carries the span, and SPAN_EXCLUSIVE_EXCLUSIVE keeps the color
				// from spreading onto the text appended after it.
				sb.append(keyValue.second, new ForegroundColorSpan(color), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			sb.append('\n');
		}
		return sb;
	}

	/**
	 * PackageManager 를 통해 app 이름을 얻어낸다.
	 *
	 * @param context Context
	 * @param packageName 패키지 이름
	 * @return app 이름
	 */
	public static String getPackageLabel(Context context, String packageName)
	{
		try
		{
			// The name is passed to PackageCompat.resolveProviderCompat, and the label of the
			// returned item is used. A null result or any exception yields null.
			PackageManager pm = context.getPackageManager();
			PackageItemInfo packageItemInfo = PackageCompat.resolveProviderCompat(pm, packageName, 0);
			if(packageItemInfo != null)
			{
				return packageItemInfo.loadLabel(pm).toString();
			}
		}
		catch(Throwable th)
		{
			Logger.error(th);
		}
		return null;
	}

	/**
	 * 현재 화면 높이 (픽셀)
	 * @param context Context
	 * @return 화면 높이 (px)
	 */
	@SuppressWarnings("unused")
	public static int getScreenHeightPx(Context context)
	{
		Resources res = context.getResources();
		// Converts dp to px, rounding half up. For example, 731 dp at density 2.625 is 1918.875,
		// and adding 0.5 then truncating gives 1919. The dp value comes from Configuration, not
		// from the DisplayMetrics pixel counts.
		return (int)(res.getConfiguration().screenHeightDp * res.getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 현재 화면 높이 (dp)
	 * @param context Context
	 * @return 화면 높이
	 */
	@SuppressWarnings("unused")
	public static int getScreenHeightDp(Context context)
	{
		Resources res = context.getResources();
		return res.getConfiguration().screenHeightDp;
	}

	/**
	 * 디버그 정보 문자열을 가져온다. 버전정보, 단말정보, 설정정보 등.
	 *
	 * @param activity Activity
	 * @return 디버그 정보를 담은 문자열
	 */
	public static String buildDebugReport(CoreActivity activity)
	{
		// Each section becomes one "Label: value" line, and every section ends with a newline even
		// when its value is empty.
		StringBuilder s = new StringBuilder();

		String packageName = activity.getPackageName();
		PackageManager pm = activity.getPackageManager();
		// If the lookup fails, packageInfo stays null; later sections check it and skip the
		// package-dependent fields instead of throwing.
		PackageInfo packageInfo = null;
		try
		{
			packageInfo = PackageCompat.getPackageInfoCompat(pm, packageName, 0);
		}
		catch(Exception e)
		{
			Logger.error(e);
		}

		// These defaults stay when packageInfo is null, so the version check below then sees ""
		// and 0.
		long versionCode = 0;
		String versionName = "";
		if(packageInfo != null)
		{
			versionCode = PackageCompat.getVersionCodeCompat(packageInfo);
			versionName = packageInfo.versionName;
		}

		s.append("Version: ");
		s.append("9.7.1");
		s.append(':');
		s.append(2023121600);
		// The literal version pair is always printed. The installed package's name and code follow
		// in parentheses only when either one differs, which includes the failed-lookup defaults.
		if(!"9.7.1".equals(versionName) || 2023121600L != versionCode)
		{
			s.append(" (");
			s.append(versionName);
			s.append(':');
			s.append(versionCode);
			s.append(')');
		}
		s.append('\n');

		s.append("App Store: ");
		s.append("Google Play");
		s.append(isPlayStoreInstalled(activity) ? " (Y)" : " (N)");
		s.append('\n');

		s.append("Package Name: ");
		s.append(packageName);
		s.append('\n');

		String installer = null;
		String initiator = null;
		try
		{
			// On API 30+ the installer and initiator are combined: when both are present and
			// differ the result is "installer,initiator", and a null installer falls back to the
			// initiator. Older releases use the single installer query. Any exception leaves the
			// field blank.
			if(Build.VERSION.SDK_INT >= 30)
			{
				InstallSourceInfo installSourceInfo = pm.getInstallSourceInfo(packageName);
				installer = installSourceInfo.getInstallingPackageName();
				initiator = installSourceInfo.getInitiatingPackageName();
				if(installer != null)
				{
					if(initiator != null && !installer.equals(initiator))
					{
						installer = installer + "," + initiator;
					}
				}
				else
				{
					installer = initiator;
				}
			}
			else
			{
				installer = pm.getInstallerPackageName(packageName);
			}
		}
		catch(Exception e)
		{
			installer = null;
		}

		s.append("Installer: ");
		if(installer != null) { s.append(installer); }
		s.append('\n');

		s.append("Install Time: ");
		if(packageInfo != null)
		{
			// Shows the day of the last update in UTC. If the app was updated after its first
			// install, the gap between the two follows in appendDuration format; for example, a
			// 36-hour gap prints "(1+12:00:00)".
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			s.append(simpleDateFormat.format(new Date(packageInfo.lastUpdateTime)));
			if(packageInfo.lastUpdateTime > packageInfo.firstInstallTime)
			{
				s.append(" (");
				appendDuration(s, packageInfo.lastUpdateTime - packageInfo.firstInstallTime);
				s.append(')');
			}
		}
		s.append('\n');

		s.append("Manufacturer: ");
		s.append(Build.MANUFACTURER != null ? Build.MANUFACTURER : "");
		s.append('\n');

		s.append("Model: ");
		s.append(Build.MODEL != null ? Build.MODEL : "");
		s.append(" (");
		s.append(Build.BRAND != null ? Build.BRAND : "");
		s.append(' ');
		s.append(Build.PRODUCT != null ? Build.PRODUCT : "");
		// Adds a marker when hasArcFeature finds either ARC system feature, the same test
		// isChromebook uses.
		if(hasArcFeature(pm))
		{
			s.append(" Chromebook");
		}
		s.append(')');
		s.append('\n');

		// The SoC fields exist only from API 31, so the whole line is omitted on older releases.
		if(Build.VERSION.SDK_INT >= 31)
		{
			s.append("SocManufacturer: ");
			s.append(Build.SOC_MANUFACTURER);
			s.append(" (");
			s.append(Build.SOC_MODEL);
			s.append(')');
			s.append('\n');
		}

		String cpuAbi = null;
		try
		{
			// The ABI name comes from the native filter library. If that call throws, the line
			// shows "unknown", and the platform's supported ABIs still follow, separated by
			// spaces.
			cpuAbi = LNativeFilter.getAbiName();
		}
		catch(Throwable th)
		{
			Logger.error(th);
		}

		s.append("CPU ABI: ");
		s.append(cpuAbi != null ? cpuAbi : "unknown");
		s.append(" (");
		int i = 0;
		for(String supportedAbi : Build.SUPPORTED_ABIS)
		{
			if(i > 0)
			{
				s.append(" ");
			}
			s.append(supportedAbi);
			i++;
		}
		s.append(')');
		s.append('\n');

		Resources res = activity.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();

		s.append("Screen Size: ");
		// The size bucket is masked out of screenLayout, and any value other than the four named
		// buckets prints "unknown". Pixel sizes from DisplayMetrics come next, then dp sizes from
		// Configuration, then the smallest width.
		switch(conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
		{
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
			{
				s.append("small");
			}
			break;

			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			{
				s.append("normal");
			}
			break;

			case Configuration.SCREENLAYOUT_SIZE_LARGE:
			{
				s.append("large");
			}
			break;

			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			{
				s.append("xlarge");
			}
			break;

			default:
			{
				s.append("unknown");
			}
			break;
		}
		s.append(", ");
		s.append(dm.widthPixels);
		s.append("x");
		s.append(dm.heightPixels);
		s.append(" (");
		s.append(conf.screenWidthDp);
		s.append("x");
		s.append(conf.screenHeightDp);
		s.append(")");
		s.append(", ");
		s.append(conf.smallestScreenWidthDp);
		s.append("dp");
		s.append('\n');

		s.append("Screen Density: ");
		s.append(dm.densityDpi);
		s.append("dpi (");
		s.append(dm.density);
		s.append(", ");
		s.append(dm.scaledDensity);
		s.append(")");
		s.append('\n');

		// Compact flags follow. HA is the window's hardware-acceleration flag; MW is multi-window
		// mode, always N before API 24; FS is the raw font_scale system setting, or empty. NM is
		// night mode, and API 26+ adds HDR and wide color gamut. A failing probe drops its letter
		// but keeps its key.
		s.append("Screen Etc: ");
		s.append("HA=");
		Window window = activity.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		if((wlp.flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0)
		{
			s.append('Y');
		}
		else
		{
			s.append('N');
		}

		s.append(",MW=");
		if(Build.VERSION.SDK_INT >= 24)
		{
			s.append(activity.isInMultiWindowMode() ? 'Y' : 'N');
		}
		else
		{
			s.append('N');
		}

		s.append(",FS=");
		try
		{
			ContentResolver cr = activity.getContentResolver();
			String fontScale = android.provider.Settings.System.getString(cr, "font_scale");
			if(fontScale != null) { s.append(fontScale); }
		}
		catch(Throwable th)
		{
			Logger.error(th);
		}

		s.append(",NM=");
		s.append((conf.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ? 'Y' : 'N');

		if(Build.VERSION.SDK_INT >= 26)
		{
			s.append(",HDR=");
			try
			{
				s.append(conf.isScreenHdr() ? 'Y' : 'N');
			}
			catch(Throwable th)
			{
				Logger.error(th);
			}

			s.append(",WCG=");
			try
			{
				s.append(conf.isScreenWideColorGamut() ? 'Y' : 'N');
			}
			catch(Throwable th)
			{
				Logger.error(th);
			}
		}

		s.append('\n');

		s.append("System Insets: ");
		try
		{
			// getRootWindowInsets can return null before the view is attached; the dereference
			// then throws, the catch logs it, and the line stays empty. On API 30+ three groups
			// are printed (system bars, system gestures, mandatory gestures), each as
			// left,top,right,bottom and separated by '/'. API 29 uses the deprecated equivalents,
			// and older releases report only the system window insets.
			WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
			if(Build.VERSION.SDK_INT >= 30)
			{
				Insets inset;
				inset = windowInsets.getInsets(WindowInsets.Type.systemBars());
				s.append(inset.left);
				s.append(',');
				s.append(inset.top);
				s.append(',');
				s.append(inset.right);
				s.append(',');
				s.append(inset.bottom);
				inset = windowInsets.getInsets(WindowInsets.Type.systemGestures());
				s.append('/');
				s.append(inset.left);
				s.append(',');
				s.append(inset.top);
				s.append(',');
				s.append(inset.right);
				s.append(',');
				s.append(inset.bottom);
				inset = windowInsets.getInsets(WindowInsets.Type.mandatorySystemGestures());
				s.append('/');
				s.append(inset.left);
				s.append(',');
				s.append(inset.top);
				s.append(',');
				s.append(inset.right);
				s.append(',');
				s.append(inset.bottom);
			}
			else if(Build.VERSION.SDK_INT >= 29)
			{
				@SuppressWarnings("deprecation") Insets inset;
				inset = windowInsets.getSystemWindowInsets();
				s.append(inset.left);
				s.append(',');
				s.append(inset.top);
				s.append(',');
				s.append(inset.right);
				s.append(',');
				s.append(inset.bottom);
				inset = windowInsets.getSystemGestureInsets();
				s.append('/');
				s.append(inset.left);
				s.append(',');
				s.append(inset.top);
				s.append(',');
				s.append(inset.right);
				s.append(',');
				s.append(inset.bottom);
				inset = windowInsets.getMandatorySystemGestureInsets();
				s.append('/');
				s.append(inset.left);
				s.append(',');
				s.append(inset.top);
				s.append(',');
				s.append(inset.right);
				s.append(',');
				s.append(inset.bottom);
			}
			else
			{
				@SuppressWarnings("deprecation")
				int iLeft = windowInsets.getSystemWindowInsetLeft();
				s.append(iLeft);
				s.append(',');
				@SuppressWarnings("deprecation")
				int iTop = windowInsets.getSystemWindowInsetTop();
				s.append(iTop);
				s.append(',');
				@SuppressWarnings("deprecation")
				int iRight = windowInsets.getSystemWindowInsetRight();
				s.append(iRight);
				s.append(',');
				@SuppressWarnings("deprecation")
				int iBottom = windowInsets.getSystemWindowInsetBottom();
				s.append(iBottom);
			}
		}
		catch(Throwable th)
		{
			Logger.error(th);
		}
		s.append('\n');

		// Prints the normal and the large per-app heap limits reported by ActivityManager, and
		// marks low-RAM devices.
		ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
		s.append("Memory Class: ");
		s.append(am.getMemoryClass());
		s.append(" - ");
		s.append(am.getLargeMemoryClass());
		s.append(am.isLowRamDevice() ? " (Low RAM Device)" : "");
		s.append('\n');

		Runtime jr = Runtime.getRuntime();
		// All values are converted to MiB by integer division, so 1.5 MiB prints 1. The order is
		// Java heap total/free/max, then native heap allocated/free/size, then system
		// available/total memory with a lowMemory marker.
		s.append("Memory Usage: ");
		s.append(jr.totalMemory() / (1024 * 1024));
		s.append('/');
		s.append(jr.freeMemory() / (1024 * 1024));
		s.append('/');
		s.append(jr.maxMemory() / (1024 * 1024));
		s.append(' ');
		s.append(Debug.getNativeHeapAllocatedSize() / (1024 * 1024));
		s.append('/');
		s.append(Debug.getNativeHeapFreeSize() / (1024 * 1024));
		s.append('/');
		s.append(Debug.getNativeHeapSize() / (1024 * 1024));
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		try
		{
			am.getMemoryInfo(mi);
			s.append(' ');
			s.append(mi.availMem / (1024 * 1024));
			s.append('/');
			s.append(mi.totalMem / (1024 * 1024));
			if(mi.lowMemory) { s.append(" (lowMemory)"); }
		}
		catch(Throwable th)
		{
			Logger.error(th);
		}
		s.append('\n');

		s.append("Uptime: ");
		// From API 24 the time since this process started comes first, then the time since boot,
		// both in appendDuration format.
		if(Build.VERSION.SDK_INT >= 24)
		{
			long startMillis = android.os.Process.getStartElapsedRealtime();
			appendDuration(s, SystemClock.elapsedRealtime() - startMillis);
			s.append(" / ");
		}
		appendDuration(s, SystemClock.elapsedRealtime());
		s.append('\n');

		s.append("API Level: ");
		s.append(Build.VERSION.SDK_INT);
		s.append(" (");
		s.append(Build.VERSION.RELEASE);
		s.append(' ');
		s.append(Build.VERSION.CODENAME);
		s.append(")");
		s.append('\n');

		s.append("Locale: ");
		// The locale from the activity and the locale from its configuration are printed side by
		// side.
		s.append(ResourceUtils.getLocale(activity));
		s.append(" (");
		s.append(ResourceUtils.getLocale(activity.getResources().getConfiguration()));
		s.append(')');
		s.append('\n');

		s.append("Time Zone: ");
		try
		{
			s.append(TimeZone.getDefault().getID());
		}
		catch(Throwable th)
		{
			Logger.error(th);
		}
		s.append('\n');

		s.append("Process Info: ");
		s.append(ProcessIdentity.getInstance().describe());
		s.append('\n');

		s.append("App Info: ");
		// Package flags: SYS is a system app, ES is installed on external storage, ENL means
		// native libraries are extracted. API 28+ adds the standby bucket number (ASB) and
		// background restriction (BR); API 30+ adds the auto-revoke exemption (ARW). With no
		// packageInfo the line starts directly with ",AFA=".
		if(packageInfo != null)
		{
			s.append("SYS=");
			s.append((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM ? 'Y' : 'N');

			s.append(",ES=");
			try
			{
				s.append((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE ? 'Y' : 'N');
			}
			catch(Throwable th)
			{
				Logger.error(th);
			}

			s.append(",ENL=");
			try
			{
				s.append((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTRACT_NATIVE_LIBS) == ApplicationInfo.FLAG_EXTRACT_NATIVE_LIBS ? 'Y' : 'N');
			}
			catch(Throwable th)
			{
				Logger.error(th);
			}

			if(Build.VERSION.SDK_INT >= 28)
			{
				s.append(",ASB=");
				UsageStatsManager usageStatsManager = (UsageStatsManager)activity.getSystemService(Context.USAGE_STATS_SERVICE);
				if(usageStatsManager != null) { s.append(usageStatsManager.getAppStandbyBucket()); }

				s.append(",BR=");
				try
				{
					ActivityManager activityManager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
					s.append(activityManager.isBackgroundRestricted() ? 'Y' : 'N');
				}
				catch(Throwable th)
				{
					Logger.error(th);
				}
			}

			if(Build.VERSION.SDK_INT >= 30)
			{
				s.append(",ARW=");
				try
				{
					s.append(pm.isAutoRevokeWhitelisted() ? 'Y' : 'N');
				}
				catch(Throwable th)
				{
					Logger.error(th);
				}
			}
		}

		s.append(",AFA=");
		try
		{
			ContentResolver cr = activity.getContentResolver();
			// Reads the global setting that finishes activities once they are left, defaulting to
			// 0. On error it prints 0, so the field is never blank.
			int flag = Settings.Global.getInt(cr, "always_finish_activities", 0);
			s.append(flag);
		}
		catch(Throwable th)
		{
			s.append(0);
			Logger.error(th);
		}
		s.append('\n');

		s.append("App Path Info: ");
		try
		{
			// Probes the app-specific external files directory and then its parent with
			// appendFileAccess, separated by a comma. A null directory prints ERR-PATH-NULL
			// instead.
			File filesDir = activity.getExternalFilesDir(null);
			if(filesDir != null)
			{
				appendFileAccess(s, filesDir);
				
				File parent = filesDir.getParentFile();
				if(parent != null)
				{
					s.append(',');
					appendFileAccess(s, parent);
				}
			}
			else
			{
				s.append("ERR-PATH-NULL");
			}
		}
		catch(Exception e)
		{
			Logger.error(e);
			s.append("ERR-PATH-FAIL");
		}
		s.append('\n');

		s.append("Consent: GDPR=");
		boolean gdprConsented = ConsentInfo.isGdprConsented(activity);
		s.append(gdprConsented ? '1' : '0');

		s.append(",DATE=");
		// The consent date is written only when GDPR consent is recorded; otherwise DATE= stays
		// empty. Ad personalization 1 prints PA, 2 prints NPA, and any other value prints X.
		if(gdprConsented)
		{
			String consent_date = ConsentInfo.getConsentDate(activity);
			s.append(consent_date);
		}

		s.append(",AD=");
		int consent_ad = ConsentInfo.getAdPersonalization(activity);
		if(consent_ad == 1)
		{
			s.append("PA");
		}
		else if(consent_ad == 2)
		{
			s.append("NPA");
		}
		else
		{
			s.append("X");
		}
		s.append('\n');

		s.append("Etc: ");
		s.append("AD=");
		s.append(AdHelper.isAdAllowed(activity) ? 'Y' : 'N');
		s.append(",SSB=");
		s.append(AppSettings.isShowStatusBar(activity)? 'Y' : 'N');
		s.append(",DIR=");
		s.append(ResourceUtils.getStorageDirectoryName(activity));
		// The SAF and folder-picker settings are reported only below API 29.
		if(Build.VERSION.SDK_INT < 29)
		{
			s.append(",SAF=");
			s.append(AppSettings.isSafEnabled() ? 'Y' : 'N');
			s.append(",FP=");
			s.append(AppSettings.getFolderPicker());
		}
		s.append(",BM=");
		// Each of box, checkerboard and grid found in the background mode adds its own letter, so
		// a mode containing several gives several letters. A null mode leaves BM empty.
		String backMode = AppSettings.getBackgroundMode();
		if(backMode != null)
		{
			if(backMode.contains("box")) { s.append('B'); }
			if(backMode.contains("checkerboard")) { s.append('C'); }
			if(backMode.contains("grid")) { s.append('G'); }
		}
		s.append(",ZBI=");
		s.append(AppSettings.getForceBitmapInterpolation());
		// The setting is read as a three-digit number and split into its digits; for example, 420
		// prints 4:2:0.
		int jpegQuality = AppSettings.getJpegSubsampling();
		s.append(",JCS=");
		s.append(jpegQuality / 100);
		s.append(':');
		s.append((jpegQuality / 10) % 10);
		s.append(':');
		s.append(jpegQuality % 10);
		s.append(",MRR=");
		s.append(AppSettings.getMaxResolutionRatio());
		s.append(",THM=");
		s.append(ResourceUtils.getThemeName(activity));
		s.append('\n');

		PackageInfo webviewPkg = null;
		try
		{
			// A null result or a thrown error from the WebView lookup both end in N/A.
			webviewPkg = WebViewCompat.getCurrentWebViewPackage(activity);
		}
		catch(Throwable th)
		{
			Logger.error(th);
		}

		s.append("WebView: ");
		if(webviewPkg != null)
		{
			s.append(webviewPkg.versionName);
			s.append(" (");
			s.append(webviewPkg.packageName);
			s.append(')');
		}
		else
		{
			s.append("N/A");
		}
		s.append('\n');

		s.append("GMS: ");
		try
		{
			// A missing package either throws or yields null; the null dereference also lands in
			// the catch, so both print N/A. The Google Play lookup below works the same way.
			PackageInfo gmsPkg = PackageCompat.getPackageInfoCompat(pm, "com.google.android.gms", 0);
			s.append(gmsPkg.versionName);
		}
		catch(Throwable th)
		{
			s.append("N/A");
			Logger.error(th);
		}
		s.append('\n');

		s.append("Google Play: ");
		try
		{
			PackageInfo gpPkg = PackageCompat.getPackageInfoCompat(pm, "com.android.vending", 0);
			s.append(gpPkg.versionName);
		}
		catch(Throwable th)
		{
			s.append("N/A");
			Logger.error(th);
		}
		s.append('\n');

		s.append("Storage Permissions: ");
		// Prints one letter per granted permission: I, V and A for media reads on API 33+, R for
		// the external read before that, W for write below API 30, and L for media location on API
		// 29+. An empty value means none were granted.
		if(Build.VERSION.SDK_INT >= 33)
		{
			if(ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED)
			{
				s.append('I');
			}
			if(ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED)
			{
				s.append('V');
			}
			if(ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED)
			{
				s.append('A');
			}
		}
		else
		{
			if(ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			{
				s.append('R');
			}
		}
		if(Build.VERSION.SDK_INT < 30 && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			s.append('W');
		}
		if(Build.VERSION.SDK_INT >= 29)
		{
			if(ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				s.append('L');
			}
		}
		s.append('\n');

		// Shows the primary external storage path, its state and its flags. Writability is probed
		// only below API 30. "scoped" requires API 29+ without legacy storage, so older releases
		// always print legacy.
		String extStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		s.append("Primary Storage: ");
		s.append(extStoragePath);
		s.append(" (");
		s.append(Environment.getExternalStorageState());
		if(Environment.isExternalStorageRemovable()) { s.append(" removable"); }
		if(Environment.isExternalStorageEmulated()) { s.append(" emulated"); }
		if(Build.VERSION.SDK_INT < 30 && new File(extStoragePath).canWrite())
		{
			s.append(" writable");
		}
		if(Build.VERSION.SDK_INT >= 29 && !Environment.isExternalStorageLegacy())
		{
			s.append(" scoped");
		}
		else
		{
			s.append(" legacy");
		}
		s.append(")");
		s.append('\n');

		// On API 30+ each StorageVolume is listed with its directory, state and flags, and each
		// entry ends with ") ". A null StorageManager leaves the line empty.
		if(Build.VERSION.SDK_INT >= 30)
		{
			s.append("Storage Volumes: ");
			StorageManager storageManager = (StorageManager)activity.getSystemService(Context.STORAGE_SERVICE);
			if(storageManager != null)
			{
				try
				{
					List<StorageVolume> storageVolumeList = storageManager.getStorageVolumes();
					for(StorageVolume storageVolume : storageVolumeList)
					{
						s.append(storageVolume.getDirectory());
						s.append(" (");
						s.append(storageVolume.getState());
						if(storageVolume.isPrimary()) { s.append(" primary"); }
						if(storageVolume.isRemovable()) { s.append(" removable"); }
						if(storageVolume.isEmulated()) { s.append(" emulated"); }
						s.append(") ");
					}
				}
				catch(Throwable th)
				{
					Logger.error(th);
					s.append("error");
				}
			}
			s.append('\n');
		}
		else
		{
			s.append("Storage Volumes: ");
			File[] filesDirList = activity.getExternalFilesDirs(null);
			if(filesDirList != null && filesDirList.length > 0)
			{
				File extStorageDir = Environment.getExternalStorageDirectory();
				for(File filesDir : filesDirList)
				{
					if(filesDir != null)
					{
						try
						{
							// Walks up four levels from a per-app files directory to the volume
							// root, for example from /storage/emulated/0/Android/data/<pkg>/files
							// to /storage/emulated/0. A null parent throws, which prints "error ",
							// and a null array entry prints "null ".
							File storageDir = filesDir.getParentFile().getParentFile().getParentFile().getParentFile();
							s.append(storageDir.getAbsolutePath());
							s.append(" (");
							s.append(Environment.getExternalStorageState(storageDir));
							if(extStorageDir.equals(storageDir)) { s.append(" primary"); }
							if(Environment.isExternalStorageRemovable(storageDir)) { s.append(" removable"); }
							if(Environment.isExternalStorageEmulated(storageDir)) { s.append(" emulated"); }
							s.append(") ");
						}
						catch(Throwable th)
						{
							Logger.error(th);
							s.append("error ");
						}
					}
					else
					{
						s.append("null ");
					}
				}
			}
			s.append('\n');
		}

		return s.toString();
	}

	/**
	 * 앱매니페스트에서 문자열 메타데이터 가져오기
	 *
	 * @param context Context
	 * @param key 메타데이터 키
	 * @return 메타데이터 값
	 */
	public static String getManifestMetaData(Context context, String key)
	{
		try
		{
			PackageManager pm = context.getPackageManager();
			// Reads a string metadata value from this app's manifest. An absent metadata bundle or
			// a missing key yields null, and any exception, including a null ApplicationInfo, is
			// logged and also yields null.
			ApplicationInfo ai = PackageCompat.getApplicationInfoCompat(pm, context.getPackageName(), PackageManager.GET_META_DATA);
			if(ai.metaData != null)
			{
				return ai.metaData.getString(key);
			}
		}
		catch(Throwable th)
		{
			Logger.error(th);
		}
		return null;
	}

	/**
	 * 현재 화면 레이아웃 크기 버킷을 알려준다. (small / normal / large / xlarge)
	 * Configuration.SCREENLAYOUT_SIZE_MASK 비트로 판단한다.
	 *
	 * @param context Context
	 * @return 1=small, 2=normal, 3=large, 4=xlarge
	 */
	public static int getScreenSizeBucket(Context context)
	{
		// The masked values are 0 undefined, 1 small, 2 normal, 3 large and 4 xlarge. Undefined is
		// folded into 1, and anything above 3 into 4.
		int sizeInt = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if(sizeInt <= 1) { return 1; }
		if(sizeInt == 2) { return 2; }
		if(sizeInt == 3) { return 3; }
		return 4;
	}

	/**
	 * 현재 화면 레이아웃 크기 이름 문자열
	 *
	 * @param context Context
	 * @return "small" | "normal" | "large" | "xlarge"
	 */
	public static String getScreenSizeName(Context context)
	{
		// Maps the bucket from getScreenSizeBucket to its name.
		switch(getScreenSizeBucket(context))
		{
			case 1:
			{
				return "small";
			}
			
			case 2:
			{
				return "normal";
			}
			
			case 3:
			{
				return "large";
			}
			
			case 4:
			{
				return "xlarge";
			}
			
			default:
			{
				return "normal";
			}
		}
	}

	/**
	 * 가장 작은 화면 너비 (smallestScreenWidthDp), 최소 320dp
	 *
	 * @param context Context
	 * @return 최소 너비 dp
	 */
	public static int getSmallestScreenWidthDp(Context context)
	{
		Configuration conf = context.getResources().getConfiguration();
		int swdp = conf.smallestScreenWidthDp;
		int minDim = Math.min(conf.screenWidthDp, conf.screenHeightDp);
		// smallestScreenWidthDp is raised to at least the smaller of the current width and height,
		// then floored at 320. For example, sw 0 at 360x640 gives 360, and sw 300 at 300x500 gives
		// 320.
		if(swdp < minDim) { swdp = minDim; }
		return Math.max(swdp, 320);
	}

	/**
	 * 화면 규격 계층 번호 (1 / 2 / 3 / 4)
	 * Tier 4: xlarge
	 * Tier 3: large, 최소 너비 600dp 이상
	 * Tier 2: large, 최소 너비 600dp 미만
	 * Tier 1: 그 외
	 *
	 * @param context Context
	 * @return 1 ~ 4
	 */
	public static int getScreenTier(Context context)
	{
		int sizeBucket = getScreenSizeBucket(context);
		int swdp = getSmallestScreenWidthDp(context);
		// Examples: xlarge gives 4; large with swdp 540 gives 2; large with swdp 720 gives 3;
		// small and normal give 1.
		if(sizeBucket >= 4) { return 4; }
		if(sizeBucket >= 3) { return swdp < 600 ? 2 : 3; }
		return 1;
	}

	/**
	 * 현재 화면 폭 (픽셀)
	 *
	 * @param context Context
	 * @return 화면 폭 (px)
	 */
	public static int getScreenWidthPx(Context context)
	{
		Resources res = context.getResources();
		// Uses the same rounding as the height: 411 dp at density 2.625 is 1078.875, and adding
		// 0.5 then truncating gives 1079.
		return (int)(res.getConfiguration().screenWidthDp * res.getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 현재 화면 폭 (dp)
	 *
	 * @param context Context
	 * @return 화면 폭 (dp)
	 */
	public static int getScreenWidthDp(Context context)
	{
		return context.getResources().getConfiguration().screenWidthDp;
	}

	/**
	 * PlayStore 설치 여부
	 *
	 * @param context Context
	 * @return 설치 됨 여부
	 */
	public static boolean isPlayStoreInstalled(Context context)
	{
		// Delegates to isPackageInstalled with the Play Store package name.
		return isPackageInstalled(context, "com.android.vending");
	}

	/**
	 * Chromebook 여부를 판단한다.
	 *
	 * @param context Context
	 * @return Chromebook 여부
	 */
	public static boolean isChromebook(Context context)
	{
		return hasArcFeature(context.getPackageManager());
	}

	private static boolean hasArcFeature(PackageManager pm)
	{
		try
		{
			// Either feature string counts. A PackageManager exception is logged and treated as
			// absent.
			return pm.hasSystemFeature("org.chromium.arc") ||
				pm.hasSystemFeature("org.chromium.arc.device_management");
		}
		catch(Exception e)
		{
			Logger.error(e);
			return false;
		}
	}

	/**
	 * 패키지 설치 여부 확인
	 *
	 * @param context Context
	 * @param packageName 확인할 패키지 이름
	 * @return 설치 됨 여부
	 */
	public static boolean isPackageInstalled(Context context, String packageName)
	{
		try
		{
			PackageManager packageManager = context.getPackageManager();
			// NameNotFoundException is the expected not-installed case and is swallowed without
			// logging. Other failures are logged. Both return false.
			PackageInfo packageInfo = PackageCompat.getPackageInfoCompat(packageManager, packageName, 0);
			return packageInfo != null;
		}
		catch(PackageManager.NameNotFoundException e)
		{
		}
		catch(Throwable th)
		{
			Logger.error(th);
		}
		return false;
	}

	/**
	 * 화면 밝기 설정. 음수로 주면 시스템 설정을 따른다
	 *
	 * @param activity Activity
	 * @param percent 밝기, 0 ~ 100 [%]
	 */
	public static void setScreenBrightness(Activity activity, int percent)
	{
		try
		{
			WindowManager.LayoutParams lpWindow = activity.getWindow().getAttributes();
			// Maps percent onto the 0..1 window brightness: 50 gives 0.5, 150 clamps to 1, 0 gives
			// 0, and any negative value gives -1, which leaves brightness to the system. The
			// attributes must be written back with setAttributes for the change to apply.
			lpWindow.screenBrightness = percent < 0 ? -1f : Math.min(percent / 100f, 1f);
			activity.getWindow().setAttributes(lpWindow);
		}
		catch(Throwable th)
		{
			Logger.error(th);
		}
	}

	/**
	 * 화면 항상 켜두기 설정
	 *
	 * @param activity Activity
	 * @param keepScreenOn 화면 항상 켜두려면 true
	 */
	public static void setKeepScreenOn(Activity activity, boolean keepScreenOn)
	{
		// Sets or clears FLAG_KEEP_SCREEN_ON on this activity's window only, so the effect is tied
		// to that window.
		if(keepScreenOn)
		{
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else
		{
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
}
