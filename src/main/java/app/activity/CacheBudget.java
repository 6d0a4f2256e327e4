package app.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import logging.Logger;

// Determines cache budget from JVM heap size
public abstract class CacheBudget {
	// Returns the app's cache budget
	public static long getCacheBudget(Activity activity) {
		int totalMb = getMemoryClass(activity);
		if (totalMb <= 0)
			totalMb = 64; // Fallback when the memory class is unknown
		// Memory classes of 16 MB or less keep only 6 MB back from the cache.
		int integrationMb = totalMb - 6;

		// Reserve part of the memory class depending on its size
		if (totalMb > 16)
			integrationMb = (totalMb <= 24) ? 11 :
							(totalMb <= 48) ? 12 + (totalMb - 24) / 6 :
							(totalMb <= 128) ? 16 + (totalMb - 48) /  6 :
							(totalMb <= 256) ? 30 + (totalMb - 128) / 20 : 36;
		// The 1024L factors make the product a long, so large memory classes cannot overflow int.
		long cache = (totalMb - integrationMb) * 1024L * 1024L;

		// Scale cache size by the configured percentage
		int providerSize = AppSettings.getMaxResolutionRatio();
		// Values of 100 or more leave the cache unscaled; for example, 50 halves 46 MB to 23 MB.
		if (providerSize < 100)
			cache = cache * providerSize / 100;
		return cache;
	}

	// Returns the cache budget minus the given bytes, at least 4 MB
	public static long getBudgetAfter(Activity activity, long clearBytes) {
		long cacheBytes = getCacheBudget(activity);
		// The result never drops below 4 MB, even when clearBytes is larger than the budget.
		return Math.max(cacheBytes - clearBytes, 4 * 1024 * 1024);
	}

	// Returns the cache budget minus the filter adapter's estimated memory
	public static long getBudgetAvailable(Activity activity) {
		long cacheBytes = getCacheBudget(activity);
		long integration = FilterAdapter.estimateMemory(activity);
		// Clamped at zero, so callers never receive a negative budget.
		return Math.max(cacheBytes - integration, 0);
	}

	// Returns the memory class in MB, the large one only when the app requests a large heap
	public static int getMemoryClass(Activity activity) {
		ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
		// The large memory class is used only with a large heap request, so the budget stays
		// within the heap the app actually has.
		boolean largeHeap = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
		int integrationMb = largeHeap ? am.getLargeMemoryClass() : am.getMemoryClass();
		Logger.debug(CacheBudget.class, "getMemoryClass: memoryClass=" + integrationMb);
		return integrationMb;
	}
}
