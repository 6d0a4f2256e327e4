/*
 * Keeps twelve PoolEntry records moving between three ordered lists, inUse, spare and free, to
 * choose the sampleSize, config and alpha flag handed to BitmapHolder.save and BitmapHolder.load.
 * acquire takes an entry for a save. recycleAndDecode steps the head of inUse onto spare, and
 * decodeFromSpare brings it back. decodeFromActive and reuseFirstOrSecond read entries without
 * moving them. When BitmapHolder.isLossyFormat(mode) is false, acquire uses a single entry and
 * most history queries answer false or zero. List changes happen under the object lock, but save
 * and load run outside it, so a failed acquire looks its entry up again before undoing; saveState
 * and readState parcel the lists and applySnapshot installs the restored result.
 */
package app.curve;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.os.BundleCompat;

import java.util.ArrayList;

import lib.image.bitmap.BitmapHolder;
import logging.Logger;

public class BitmapPool {

	/**
	 * One pooled record whose sampleSize is passed as the first argument of save and load; after a
	 * parcel round trip config is rebuilt from hasAlpha, so only ARGB_8888 or RGB_565 survives.
	 */
	private static class PoolEntry {
		public int sampleSize;
		public Bitmap.Config config;
		public boolean hasAlpha;

		public PoolEntry() {
			this.sampleSize = 0;
			this.config = Bitmap.Config.ARGB_8888;
			this.hasAlpha = true;
		}
	}

	/**
	 * Index 0 is the most recent save and index 1 is what recycleAndDecode and
	 * reuseFirstOrSecond(false) read; in lossy mode acquire trims it to 11 entries, otherwise
	 * acquire adds to it only when it is empty.
	 */
	private final ArrayList<PoolEntry> inUse;
	/**
	 * Entries stepped back from inUse by recycleAndDecode, newest first; decodeFromSpare returns
	 * them one at a time and every acquire moves them all to free.
	 */
	private final ArrayList<PoolEntry> spare;
	/**
	 * Entries available to acquire, taken from index 0; reset renumbers their sampleSize by
	 * position.
	 */
	private final ArrayList<PoolEntry> free;
	/**
	 * Checked with BitmapHolder.isLossyFormat to pick between the multi-entry and single-entry
	 * behaviour, and in lossy mode also passed to clampSampleSize as the fallback target size.
	 */
	private int mode;
	/**
	 * Set once an entry with sampleSize 0 has been saved; together with firstConfig and firstAlpha
	 * it lets reuseFirstOrSecond(true) load value 0 even after that entry was renamed to 1 and
	 * left inUse.
	 */
	private boolean firstOk;
	private Bitmap.Config firstConfig;
	private boolean firstAlpha;
	/**
	 * Source pixel count at or below which clampSampleSize returns 2; it starts at 0, so by
	 * default only a source with zero pixels gets 2.
	 */
	private long maxPixels;

	/**
	 * Restored pool contents built by readState and installed by applySnapshot; its lists share
	 * PoolEntry objects with the PoolState they came from.
	 */
	public static class PoolSnapshot {
		ArrayList<BitmapPool.PoolEntry> activeEntries;
		ArrayList<BitmapPool.PoolEntry> spareEntries;
		ArrayList<BitmapPool.PoolEntry> freeEntries;
		boolean firstOk;
		Bitmap.Config firstConfig;
		boolean firstAlpha;
	}

	/**
	 * Parcel layout is three counts, then for each entry in active, spare, free order an int
	 * sampleSize and a byte alpha flag, so the reading constructor must follow exactly the order
	 * writeToParcel uses.
	 */
	private static class PoolState implements Parcelable {
		public static final Creator<PoolState> CREATOR = new Creator<PoolState>() {
			public PoolState createFromParcel(Parcel in) {
				return new PoolState(in);
			}
			
			public PoolState[] newArray(int size) {
				return new PoolState[size];
			}
		};

		public final ArrayList<PoolEntry> activeEntries;
		public final ArrayList<PoolEntry> spareEntries;
		public final ArrayList<PoolEntry> freeEntries;

		protected PoolState(Parcel in) {
	        activeEntries = new ArrayList<PoolEntry>();
	        spareEntries = new ArrayList<PoolEntry>();
	        freeEntries = new ArrayList<PoolEntry>();

	        try {
				int inUse = in.readInt();
				int spare = in.readInt();
				int free = in.readInt();
				
				PoolEntry entry;
				for (int i = 0; i < inUse; i++) {
					entry = new PoolEntry();
					entry.sampleSize = in.readInt();
					entry.hasAlpha = in.readByte() != 0;
					// config is not in the parcel; it is rebuilt from the alpha flag, so any
					// config other than ARGB_8888 comes back as RGB_565.
					entry.config = entry.hasAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
					activeEntries.add(entry);
				}

				for (int i = 0; i < spare; i++) {
					entry = new PoolEntry();
					entry.sampleSize = in.readInt();
					entry.hasAlpha = in.readByte() != 0;
					entry.config = entry.hasAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
					spareEntries.add(entry);
				}

				for (int i = 0; i < free; i++) {
					entry = new PoolEntry();
					entry.sampleSize = in.readInt();
					entry.hasAlpha = in.readByte() != 0;
					entry.config = entry.hasAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
					freeEntries.add(entry);
				}

	        } catch (Exception e) {
	        	// A failed read keeps only the entries read in full, so a parcel whose counts
	        	// summed to 12 then holds fewer and readState's 12-entry check rejects it.
	        	Logger.error(e);
	        }
	    }

		/**
		 * New lists are built, but the PoolEntry objects are shared with the pool rather than
		 * duplicated.
		 */
		public PoolState(ArrayList<PoolEntry> inUse, ArrayList<PoolEntry> spare, ArrayList<PoolEntry> free) {
			this.activeEntries = new ArrayList<PoolEntry>(inUse.size());
			this.activeEntries.addAll(inUse);

			this.spareEntries = new ArrayList<PoolEntry>(spare.size());
			this.spareEntries.addAll(spare);

			this.freeEntries = new ArrayList<PoolEntry>(free.size());
			this.freeEntries.addAll(free);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * readState accepts a parcel only when this total is exactly 12, the number of entries the
		 * constructor creates.
		 */
		public int getEntryCount() {
			return this.activeEntries.size() + this.spareEntries.size() + this.freeEntries.size();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeInt(this.activeEntries.size());
			out.writeInt(this.spareEntries.size());
			out.writeInt(this.freeEntries.size());
			
			for (PoolEntry entry: this.activeEntries) {
				out.writeInt(entry.sampleSize);
				out.writeByte((byte) (entry.hasAlpha ? 1 : 0));
			}

			for (PoolEntry entry: this.spareEntries) {
				out.writeInt(entry.sampleSize);
				out.writeByte((byte) (entry.hasAlpha ? 1 : 0));
			}

			for (PoolEntry entry: this.freeEntries) {
				out.writeInt(entry.sampleSize);
				out.writeByte((byte) (entry.hasAlpha ? 1 : 0));
			}
		}
	}

	/**
	 * Starts with every entry free, mode 1, maxPixels 0 and no recorded first entry.
	 */
	public BitmapPool() {
		this.inUse = new ArrayList<PoolEntry>();
		this.spare = new ArrayList<PoolEntry>();
		this.free = new ArrayList<PoolEntry>();
		this.mode = 1;
		this.maxPixels = 0;
		PoolEntry entry;
		for (int i = 0; i < 12; i++) {
			entry = new PoolEntry();
			// Index 0 gets 0 and index i gets i + 1, giving 0, 2, 3, ..., 12 with 1 skipped; reset
			// applies the same numbering.
			entry.sampleSize = i == 0 ? 0 : i + 1;
			entry.config = Bitmap.Config.ARGB_8888;
			entry.hasAlpha = true;
			this.free.add(entry);
		}

		this.firstOk = false;
		this.firstConfig = Bitmap.Config.ARGB_8888;
		this.firstAlpha = true;
	}

	/**
	 * The product is computed as long so large images cannot overflow int; e.g. with maxPixels
	 * 1000000 an 800 x 600 source (480000 pixels) gets 2, while a 2000 x 1500 source gets the
	 * value passed in.
	 */
	private int clampSampleSize(BitmapHolder source, int sampleSize) {
		
		if ((long) source.getWidth() * source.getHeight() <= this.maxPixels) {
			return 2;
		}
		return sampleSize;
	}

	/**
	 * Returns the previous mode; reset runs only when old and new modes differ in
	 * BitmapHolder.isLossyFormat, because the two behaviours use the lists differently, so
	 * switching between two modes with the same answer keeps the lists.
	 */
	public synchronized int setMode(int mode) {
		int prev = this.mode;
		if (this.mode != mode) {
			this.mode = mode;
			if (!BitmapHolder.isLossyFormat(prev) != !BitmapHolder.isLossyFormat(this.mode)) {
				this.reset();
			}
		}
		return prev;
	}

	public synchronized void setMaxPixels(long maxPixels) {
		this.maxPixels = maxPixels;
	}

	/**
	 * Returns inUse and then spare entries to the end of free, renumbers every free entry by
	 * position and clears firstOk; firstConfig and firstAlpha keep their old values.
	 */
	public synchronized void reset() {
		this.free.addAll(this.inUse);
		this.free.addAll(this.spare);
		this.inUse.clear();
		this.spare.clear();

		PoolEntry entry;
		int count  = this.free.size();
		for (int i = 0; i < count; i++) {
			entry = free.get(i);
			entry.sampleSize = i == 0 ? 0 : i + 1;
		}

		this.firstOk = false;
	}

	/**
	 * Replaces the contents of all three lists and the first-entry fields with those of a snapshot
	 * from readState; the PoolEntry objects are shared with the snapshot, not copied.
	 */
	public synchronized void applySnapshot(PoolSnapshot snapshot) {
		this.inUse.clear();
		this.inUse.addAll(snapshot.activeEntries);
		this.spare.clear();
		this.spare.addAll(snapshot.spareEntries);
		this.free.clear();
		this.free.addAll(snapshot.freeEntries);
		this.firstOk = snapshot.firstOk;
		this.firstAlpha = snapshot.firstAlpha;
		this.firstConfig = snapshot.firstConfig;
	}

	/**
	 * With fromFirst, true in lossy mode when firstOk is set and inUse is not just a lone entry
	 * with sampleSize 0, e.g. inUse holding only the 0 entry gives false since value 0 is then the
	 * head itself; without it, true when inUse has a second entry.
	 */
	public synchronized boolean hasReusable(boolean fromFirst) {
		if (fromFirst) {
			if (BitmapHolder.isLossyFormat(this.mode) && this.firstOk && this.inUse.size() > 0) {
				if (this.inUse.size() > 1 || this.inUse.get(0).sampleSize != 0) {
					return true;
				}
			}
		} else {
			if (BitmapHolder.isLossyFormat(this.mode) && this.inUse.size() > 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts the entries behind the head of inUse that recycleAndDecode can step back through; 0
	 * outside lossy mode.
	 */
	public synchronized int getReuseCount() {
		if (BitmapHolder.isLossyFormat(this.mode)) {
			return Math.max(this.inUse.size() - 1, 0);
		}
		return 0;
	}

	public synchronized int getSpareCount() {
		if (BitmapHolder.isLossyFormat(this.mode)) {
			return this.spare.size();
		}
		return 0;
	}

	public synchronized int getMode() {
		return this.mode;
	}

	/**
	 * Picks an entry under the lock, saves the source outside it and undoes the bookkeeping if the
	 * save fails; a source without a bitmap returns false with nothing changed.
	 */
	public boolean acquire(BitmapHolder source) {
		if (!source.hasBitmap()) {
			return false;
		}

		int sampleSize;
		Bitmap.Config config;
		boolean alpha;
		int targetSize;
		BitmapHolder.StoreListener paint;
		boolean first;
		PoolEntry entry;
		boolean result;
		boolean singleBuffer;

		synchronized (this) {
			singleBuffer = BitmapHolder.isLossyFormat(this.mode);
			if (singleBuffer) {
				// Needs free to be non-empty; after each lossy acquire the trim to 11 and the
				// emptying of spare leave at least one of the 12 entries in free.
				entry = this.free.remove(0);
				entry.config = source.getConfig();
				entry.hasAlpha = entry.config == Bitmap.Config.ARGB_8888;
				alpha = entry.hasAlpha;
				sampleSize = entry.sampleSize;
				// In lossy mode the target size is the mode value itself unless the source is
				// small enough for clampSampleSize to return 2.
				targetSize = this.clampSampleSize(source, this.mode);
				paint = RecentPhotos.getInstance();
				first = entry.sampleSize == 0;

				// The new entry becomes the head, pushing every earlier save back one index.
				this.inUse.add(0, entry);

				// Recorded before the save so the failure path below can clear firstOk again.
				if (entry.sampleSize == 0) {
					this.firstOk = true;
					this.firstConfig = entry.config;
					this.firstAlpha = entry.hasAlpha;
				}

				// move the entries beyond the limit back to the free list
				for (int i = this.inUse.size() - 1; i >= 11; i--) {
					// An entry carrying 0 is renamed to 1 on its way to free, so 0 is not handed
					// out again until reset; e.g. after reset, the twelfth successful acquire in a
					// row pushes the 0 entry to index 11 and out as 1.
					PoolEntry removed = this.inUse.remove(i);
					if (removed.sampleSize == 0) {
						removed.sampleSize = 1;
					}
					this.free.add(removed);
				}
				// Every new save drops all spare entries back to free, so decodeFromSpare has
				// nothing left to return.
				this.free.addAll(this.spare);
				this.spare.clear();

			} else {
				// Only one entry is used in this mode: the existing head is reused, or when inUse
				// is empty spare is folded into free and free's first entry is taken.
				if (this.inUse.size() <= 0) {
					// none in use, recycle everything to free list
					this.free.addAll(this.spare);
					this.spare.clear();

					entry = this.free.remove(0);
					this.inUse.add(entry);
				} else {
					// use first entry in-use
					entry = this.inUse.get(0);
				}

				sampleSize = entry.sampleSize;
				config = source.getConfig();
				alpha = config == Bitmap.Config.ARGB_8888;
				// Here the target size is 1 unless clampSampleSize returns 2, and no StoreListener
				// is passed.
				targetSize = this.clampSampleSize(source, 1);
				first = entry.sampleSize == 0;
				paint = null;

				entry.config = config;
				entry.hasAlpha = alpha;
			}
		}

		// Runs outside the lock, so other calls may change the lists while the save is in
		// progress.
		result = source.save( sampleSize, alpha, targetSize, paint);
		if (!result) {
			// undo the bookkeeping of the failed save
			synchronized (this) {
				if (singleBuffer) {
					if (first) {
						this.firstOk = false;
					}
					// The entry is searched for again because another call may have moved it while
					// the lock was released; if still present it goes to free, renamed from 0 to 1
					// like a trimmed entry.
					int ix = this.inUse.indexOf(entry);
					if (ix >= 0) {
						entry = this.inUse.remove(ix);
						if (entry.sampleSize == 0) {
							entry.sampleSize = 1;
						}
						this.free.add(entry);
					}
				} else {
					// Every inUse entry goes back to the front of free, leaving inUse empty so the
					// next acquire takes a free entry again.
					this.free.addAll(0, this.inUse);
					this.inUse.clear();
				}
			}
		}

		return result;
	}

	/**
	 * Steps back one save in lossy mode: the head of inUse moves to the front of spare and dest is
	 * loaded from the former index 1, now the head; with fewer than two entries it returns false
	 * and changes nothing.
	 */
	public boolean recycleAndDecode(BitmapHolder dest) {
		int sampleSize;
		Bitmap.Config config;
		boolean alpha;
		PoolEntry entry;

		synchronized (this) {
			if (!BitmapHolder.isLossyFormat(this.mode) || this.inUse.size() <= 1) {
				return false;
			}

			entry = this.inUse.get(1);
			sampleSize = entry.sampleSize;
			config = entry.config;
			alpha = entry.hasAlpha;

			this.spare.add( 0, this.inUse.remove(0));
		}

		return dest.load( sampleSize, config, alpha, RecentPhotos.getInstance());
	}

	/**
	 * Loads dest from the head of inUse without moving any entry and without the RecentPhotos
	 * listener; works in either mode and returns false at once when inUse is empty, otherwise the
	 * result of load.
	 */
	public boolean decodeFromActive(BitmapHolder dest) {
		int sampleSize;
		Bitmap.Config config;
		boolean alpha;
		PoolEntry entry;

		synchronized (this) {
			if (this.inUse.size() <= 0) {
				return false;
			}

			entry = this.inUse.get(0);
			sampleSize = entry.sampleSize;
			config = entry.config;
			alpha = entry.hasAlpha;
		}
		return dest.load( sampleSize, config, alpha, null);
	}

	/**
	 * Reverse of recycleAndDecode: the newest spare entry becomes the head of inUse again before
	 * dest is loaded from it.
	 */
	public boolean decodeFromSpare(BitmapHolder dest) {
		int sampleSize;
		Bitmap.Config config;
		boolean alpha;
		PoolEntry entry;

		synchronized (this) {
			if (!BitmapHolder.isLossyFormat(this.mode) || this.spare.size() <= 0) {
				return false;
			}

			entry = this.spare.remove(0);
			sampleSize = entry.sampleSize;
			config = entry.config;
			alpha = entry.hasAlpha;

			this.inUse.add(0, entry);
		}
		return dest.load(sampleSize, config, alpha, RecentPhotos.getInstance());
	}

	/**
	 * With first, loads value 0 with the recorded firstConfig and firstAlpha, which works even
	 * after the 0 entry has left inUse; otherwise loads inUse index 1 without moving it. Both need
	 * lossy mode.
	 */
	public boolean reuseFirstOrSecond(boolean first, BitmapHolder dest) {
		int sampleSize;
		Bitmap.Config config;
		boolean alpha;
		PoolEntry entry;

		synchronized (this) {
			if (first) {
				if (!BitmapHolder.isLossyFormat(this.mode) || !this.firstOk) {
					return false;
				}

				sampleSize = 0;
				config = this.firstConfig;
				alpha = this.firstAlpha;
			} else {
				if (!BitmapHolder.isLossyFormat(this.mode) || this.inUse.size() <= 1) {
					return false;
				}

				entry = this.inUse.get(1);
				sampleSize = entry.sampleSize;
				config = entry.config;
				alpha = entry.hasAlpha;
			}
		}
		return dest.load(sampleSize, config, alpha, null);
	}

	/**
	 * firstConfig is not written; readState rebuilds it from firstAlpha.
	 */
	public synchronized void saveState(Bundle out) {
		out.putParcelable("h.list", new PoolState(this.inUse, this.spare, this.free));
		out.putByte("h.firstOk", (byte) (this.firstOk ? 1 : 0));
		out.putByte("h.firstAlpha", (byte) (this.firstAlpha ? 1 : 0));
	}

	public synchronized PoolSnapshot readState(Bundle in) {
		// The class loader must be set so the Bundle can unparcel the private PoolState type.
		in.setClassLoader(this.getClass().getClassLoader());
		PoolState pool = BundleCompat.getParcelable(in, "h.list", PoolState.class);
		// A missing parcel or one not holding exactly 12 entries yields null; otherwise the
		// snapshot is only returned, and nothing changes until applySnapshot.
		if (pool != null && pool.getEntryCount() == 12) {
			PoolSnapshot snapshot = new PoolSnapshot();
			snapshot.activeEntries = pool.activeEntries;
			snapshot.spareEntries = pool.spareEntries;
			snapshot.freeEntries = pool.freeEntries;
			// Missing flags default to firstOk false and firstAlpha true, which makes firstConfig
			// ARGB_8888.
			snapshot.firstOk = in.getByte("h.firstOk", (byte) 0) != 0;
			snapshot.firstAlpha = in.getByte("h.firstAlpha", (byte) 1) != 0;
			snapshot.firstConfig = snapshot.firstAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
			return snapshot;
		}
		return null;
	}
}
