/*
 * Weakly holds banner views that BannerAd.release found still loading, and destroys them when the
 * buffer overflows or when BannerAd.loadAd calls removeExpired after their ten seconds.
 */
package app.ads;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import logging.Logger;

import mobileads.BannerAdView;

// Ring buffer of released ad views that were still loading; old entries are destroyed
public class AdViewCache {
	private static AdViewCache instance;
	private static final int RESET_DELAY = 10000;
	private static final int CAPACITY = 9;

	public static AdViewCache getInstance() {
		if (instance == null) {
			instance = new AdViewCache();
		}
		return instance;
	}

	/**
	 * The slot at tail is always empty and entries run from tail + 1 to head, so at most 8 views
	 * are held.
	 */
	private final WeakReference[] views = new WeakReference[CAPACITY];
	private final long[] times = new long[CAPACITY];

	private int tail;
	private int head;

	private void evict(int index) {
		Reference ref = this.views[index];
		this.views[index] = null;
		this.times[index] = 0;
		if (ref != null) {
			Object o = ref.get();
			if (o instanceof BannerAdView) {
				try {
					((BannerAdView) o).destroy();
				} catch (Throwable error) {
					Logger.error(error);
				}
			}
		}
	}

	public void add(BannerAdView adView) {
		Logger.info(AdViewCache.class, "AdView is still loading");
		this.head = (this.head + 1) % CAPACITY;
		// Wrapping onto tail means the buffer is full, so the oldest entry is evicted. For
		// example, after 8 adds head is 8; the ninth add sets head to 0, moves tail to 1 and
		// destroys the view in slot 1.
		if (this.head == this.tail) {
			this.tail = (this.tail + 1) % CAPACITY;
			evict(this.tail);
		}

		this.views[this.head] = new WeakReference(adView);
		this.times[this.head] = System.currentTimeMillis();
	}

	public void removeExpired() {
		try {
			long now = System.currentTimeMillis();
			while (this.head != this.tail) {
				int next = (this.tail + 1) % CAPACITY;
				long t = this.times[next];
				// Entries are stored in time order, so the first entry younger than RESET_DELAY
				// ends the scan.
				if (Math.abs(t - now) < RESET_DELAY) {
					return;
				}

				this.tail = next;
				evict(next);
			}
		} catch (Throwable error) {
			Logger.error(error);
		}

	}

	private AdViewCache() {
	}
}
