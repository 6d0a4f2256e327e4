package lib.image.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader.TileMode;

import app.storage.StorageUtils;

import app.fs.StreamUtils;

import app.prefs.EventReporter;

import errno.Errno;

import logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import lib.exception.LErrnoException;
import lib.exception.LException;
import lib.image.filter.jni.LNativeFilter;

public class BitmapHolder {
	private Bitmap bitmap;
	private final Paint paint;
	private BitmapShader shader;
	private boolean shaderCreated;
	
	private final Context context;
	
	public BitmapHolder(Context context) {
		this.context = context;
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(false);
		paint.setFilterBitmap(true);
	}
	
	
	
	/*
	move the bitmap into a new BitmapHolder object
	this holder is left without a bitmap
	*/
	public synchronized BitmapHolder moveToNewHolder() {
		// The bitmap reference is moved, not copied. This holder ends up empty and does not
		// recycle the bitmap, so ownership passes to the returned holder.
		shader = null;
		shaderCreated = false;
		BitmapHolder copy = new BitmapHolder(context);
		copy.setBitmap(bitmap);
		bitmap = null;
		return copy;
	}
	
	
	
	/* recycle the bitmap and null the reference */
	public synchronized void recycle() {
		shader = null;
		shaderCreated = false;
		bitmap = BitmapUtils.recycleBitmap(bitmap);
	}
	
	public synchronized Bitmap getBitmap() {
		return bitmap;
	}
	
	public synchronized Bitmap releaseBitmap() {
		shader = null;
		shaderCreated = false;
		Bitmap tempBitmap = bitmap;
		bitmap = null;
		return tempBitmap;
	}
	
	public synchronized BitmapShader getShader() {
		// The shaderCreated flag makes creation happen only once, even when no bitmap was present
		// and the shader stayed null. Every method that changes the bitmap clears both fields so
		// that a fresh shader is built.
		if (shader == null && !shaderCreated) {
			shaderCreated = true;
			shader = (bitmap != null ? new BitmapShader(bitmap, TileMode.CLAMP, TileMode.CLAMP) : null);
			
			Logger.debug("LBitmapHolder", "BitmapShader created");
		}
		
		return shader;
	}
	
	public synchronized Config getConfig() {
		// With no bitmap this returns ARGB_8888, so scale() passes its config check and then fails
		// on the earlier hasBitmap test.
		return hasBitmap() ? bitmap.getConfig() : Config.ARGB_8888;
	}
	
	public synchronized int getHeight() {
		return hasBitmap() ? bitmap.getHeight() : 0;
	}
	
	public synchronized long getPixelCount() {
		// The widening to long happens before the multiplication, so large dimensions do not
		// overflow int.
		return hasBitmap() ? (long) bitmap.getWidth() * bitmap.getHeight() : 0L;
	}
	
	public synchronized int getWidth() {
		return hasBitmap() ? bitmap.getWidth() : 0;
	}
	
	public synchronized boolean hasBitmap() {
		Bitmap bitmap = this.bitmap;
		return (bitmap != null && !bitmap.isRecycled());
	}
	
	
	
	/*
	get a scaled copy of the bitmap and return it
	caller is responsible for recycling the returned bitmap
	
	scaleMode 0 scales with an unfiltered canvas draw, any other value uses the native filter
	*/
	public Bitmap scale(int newWidth, int newHeight, int scaleMode) throws LException {
		if (!hasBitmap()) throw new LErrnoException(Errno.EINVAL, "bitmap is null");
		if (getConfig() != Config.ARGB_8888 && getConfig() != Config.RGB_565) throw new LErrnoException(Errno.EINVAL,
			"Unsupported Bitmap.Config: " + getConfig());
		
		Bitmap newBitmap = null;
		if (scaleMode == 0) {
			newBitmap = BitmapUtils.createBitmap(newWidth, newHeight, getConfig());
			Canvas canvas = new Canvas(newBitmap);
			// Filtering is switched off only for the fast draw and switched back on afterwards,
			// because the shared paint is also used by createScaledBitmap. Note that scale() is
			// not synchronized, so calls running at the same time share this paint and the bitmap
			// field.
			paint.setFilterBitmap(false);
			Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			Rect dst = new Rect(0, 0, newWidth, newHeight);
			
			BitmapUtils.drawBitmapRect(canvas, bitmap, src, dst, paint, false);
			paint.setFilterBitmap(true);
			BitmapUtils.releaseCanvas(canvas);
		} else if (bitmap.getWidth() > 32767 || bitmap.getHeight() > 32767
		|| newWidth > 32767 || newHeight > 32767) {
			// too big for the native filter, fall back to a canvas scale
			EventReporter.track(context, "resampling-too-big");
			
			newBitmap = createScaledBitmap(newWidth, newHeight);
		} else {
			newBitmap = BitmapUtils.createBitmap(newWidth, newHeight, getConfig());
			try {
				LNativeFilter.scale(bitmap, newBitmap);
			} catch (UnsatisfiedLinkError e) {
				// This recycles the destination before rethrowing, so a missing native library
				// does not leak the newly allocated bitmap.
				newBitmap = BitmapUtils.recycleBitmap(newBitmap);
				throw LException.wrap(e);
			}
		}
		
		return newBitmap;
	}
	
	private Bitmap createScaledBitmap(int newWidth, int newHeight) throws LException {
		float scaleX = (float) newWidth / bitmap.getWidth();
		float scaleY = (float) newHeight / bitmap.getHeight();
		Bitmap newBitmap = BitmapUtils.createBitmap(newWidth, newHeight, getConfig());
		Canvas canvas = new Canvas(newBitmap);
		canvas.scale(scaleX, scaleY, 0, 0);
		BitmapUtils.drawBitmapAntiAlias(canvas, bitmap, 0, 0, paint, false);
		BitmapUtils.releaseCanvas(canvas);
		
		return newBitmap;
	}
	
	
	
	/*
	recycle the current bitmap and replace it with the one stored under the given id
	return true upon success or false on error
	*/
	public boolean load(long id, Config bitmapConfig, boolean restoreAlpha, StoreListener listener) {
		System.currentTimeMillis();
		String path;
		boolean type;
		int newWidth;
		int newHeight;
		try {
			path = StorageUtils.getDataDir(context, "store", String.valueOf(id));
			
			// read the LZ4 header if exists
			int[] header = new int[4];
			readHeader(path + ".b", header);
			
			type = (header[0] > 0);
			newWidth = header[1];
			newHeight = header[2];
		} catch (LException e) {
			Logger.error(e);
			return false;
		}
		
		boolean result;
		if (type) {
			result = restoreLz4Store(path, bitmapConfig, newWidth, newHeight);
		} else {
			result = restoreStore(path, bitmapConfig, restoreAlpha);
		}
		
		// The listener runs even when restoring failed, and then receives 0x0 dimensions. Its
		// exceptions are logged and swallowed, so they cannot change the result.
		if (listener != null) {
			try {
				listener.onStore(context, id, getWidth(), getHeight(), restoreAlpha);
			} catch (Throwable e) {
				Logger.error(e);
			}
		}
		return result;
	}
	
	private boolean restoreStore(String path, Config bitmapConfig, boolean restoreAlpha) {
		Bitmap oldBitmap;
		// The old bitmap is detached under the lock but recycled outside it. Decoding also runs
		// unlocked, and the holder stays empty (hasBitmap false) until the final assignment.
		synchronized (this) {
			shader = null;
			shaderCreated = false;
			oldBitmap = bitmap;
			bitmap = null;
		}
		BitmapUtils.recycleBitmap(oldBitmap);
		
		// decode the normal (non-alpha) part of the bitmap (non-lz4 path)
		Bitmap tempBitmap;
		try {
			tempBitmap = BitmapUtils.decodePath(path + ".b",
				bitmapConfig,
				false,
				null);
		} catch (Exception e) {
			Logger.error(e);
			return false;
		}
		
		// now decode the alpha part of the bitmap
		if (restoreAlpha) {
			// The decoded bitmap is redrawn into a freshly created bitmap before restoreAlpha
			// writes into it. A failure in the alpha step is only logged, and the load still
			// succeeds, possibly without alpha.
			try {
				// copy the decoded bitmap into a new bitmap of the same size and config
				Bitmap origBitmap = tempBitmap;
				Bitmap copyBitmap = BitmapUtils.createBitmap(origBitmap.getWidth(), origBitmap.getHeight(),
					origBitmap.getConfig());
				Canvas canvas = new Canvas(copyBitmap);
				BitmapUtils.drawBitmapAntiAlias(canvas, origBitmap, 0, 0, null, false);
				BitmapUtils.releaseCanvas(canvas);
				BitmapUtils.recycleBitmap(origBitmap);
				tempBitmap = copyBitmap;
				
				// finally, merge alpha part from file onto bitmap
				LNativeFilter.restoreAlpha(tempBitmap, path + ".a");
			} catch (Exception | UnsatisfiedLinkError e) {
				Logger.error(e);
			}
		}
		
		// finally, assign tempBitmap to the bitmap holder
		synchronized (this) {
			bitmap = tempBitmap;
			shader = null;
			shaderCreated = false;
			// This returns true even when the alpha merge failed. Only a decode failure reports
			// false.
			return true;
		}
	}
	
	private boolean restoreLz4Store(String path, Config bitmapConfig, int newWidth, int newHeight) {
		Bitmap oldBitmap;
		synchronized (this) {
			shader = null;
			shaderCreated = false;
			oldBitmap = bitmap;
			bitmap = null;
		}
		// recycleBitmap is expected to return null here, so tempBitmap starts out null before the
		// allocation in the try block.
		Bitmap tempBitmap = BitmapUtils.recycleBitmap(oldBitmap);
		
		try {
			tempBitmap = BitmapUtils.createBitmap(newWidth, newHeight, bitmapConfig);
			if (!LNativeFilter.restoreBitmap(tempBitmap, path + ".b")) throw new LException(
				"restoreLZ4: error");
		} catch (Exception | UnsatisfiedLinkError e) {
			// On failure the holder is left with no bitmap, because the old one was already
			// recycled above.
			tempBitmap = BitmapUtils.recycleBitmap(tempBitmap);
			Logger.error(e);
			return false;
		}
		
		// finally, assign tempBitmap to the bitmap holder
		synchronized (this) {
			bitmap = tempBitmap;
			shader = null;
			shaderCreated = false;
			return true;
		}
	}
	
	
	
	/*
	restore from a "recent" file
	
	params in:
	path: name of the store file (without the "-b" or "-a" extension)
	alpha: true if the "-a" file should also be restored
	
	return true upon success or false on error
	*/
	public boolean restore(String path, boolean alpha) {
		System.currentTimeMillis();
		// read the LZ4 header if exists
		boolean type = false;
		int newWidth = 0, newHeight = 0, bpp = 32;
		try {
			int[] header = new int[4];
			readHeader(path + "-b", header);
			type = (header[0] > 0);
			newWidth = header[1];
			newHeight = header[2];
			bpp = header[3];
		} catch (LException e) {
			Logger.error(e);
			return false;
		}
		
		if (type) {
			// Any header bpp other than 32 maps to RGB_565, and readHeader only admits 16 or 32.
			return restoreRecentLz4(path, (bpp == 32 ? Config.ARGB_8888 : Config.RGB_565), newWidth,
				newHeight);
		} else {
			return restoreRecentJpeg(path, alpha);
		}
	}
	
	private boolean restoreRecentJpeg(String path, boolean alpha) {
		Bitmap oldBitmap;
		synchronized (this) {
			shader = null;
			shaderCreated = false;
			oldBitmap = bitmap;
			bitmap = null;
		}
		BitmapUtils.recycleBitmap(oldBitmap);
		
		// decode the normal (non-alpha) part of the bitmap
		Bitmap tempBitmap;
		try {
			tempBitmap = BitmapUtils.decodePath(path + "-b",
				(alpha ? Config.ARGB_8888 : Config.RGB_565), false, null);
		} catch (Exception e) {
			Logger.error(e);
			return false;
		}
		
		// now decode the alpha part of the bitmap
		if (alpha) {
			try {
				// copy the decoded bitmap into a new bitmap of the same size and config
				Bitmap origBitmap = tempBitmap;
				Bitmap copyBitmap = BitmapUtils.createBitmap(origBitmap.getWidth(), origBitmap.getHeight(),
					origBitmap.getConfig());
				Canvas canvas = new Canvas(copyBitmap);
				BitmapUtils.drawBitmapAntiAlias(canvas, origBitmap, 0, 0, null, false);
				BitmapUtils.releaseCanvas(canvas);
				BitmapUtils.recycleBitmap(origBitmap);
				tempBitmap = copyBitmap;
				
				// finally, merge alpha part from file onto bitmap
				LNativeFilter.restoreAlpha(tempBitmap, path + "-a");
			} catch (Exception | UnsatisfiedLinkError e) {
				Logger.error(e);
			}
		}
		
		// finally, assign tempBitmap to the bitmap holder
		synchronized (this) {
			bitmap = tempBitmap;
			shader = null;
			shaderCreated = false;
			return true;
		}
	}
	
	private boolean restoreRecentLz4(String path, Config bitmapConfig, int newWidth, int newHeight) {
		Bitmap oldBitmap;
		synchronized (this) {
			shader = null;
			shaderCreated = false;
			oldBitmap = bitmap;
			bitmap = null;
		}
		Bitmap tempBitmap = BitmapUtils.recycleBitmap(oldBitmap);
		
		try {
			tempBitmap = BitmapUtils.createBitmap(newWidth, newHeight, bitmapConfig);
			if (!LNativeFilter.restoreBitmap(tempBitmap, path + "-b"))
				throw new LException("restoreRecentLZ4: error");
		} catch (Exception | UnsatisfiedLinkError e) {
			tempBitmap = BitmapUtils.recycleBitmap(tempBitmap);
			Logger.error(e);
			return false;
		}
		
		
		// finally, assign tempBitmap to the bitmap holder
		synchronized (this) {
			bitmap = tempBitmap;
			shader = null;
			shaderCreated = false;
			return true;
		}
	}
	
	
	
	/*
	store current bitmap to store files
	type 1: JPEG (plus alpha file if requested), type 2: LZ4
	
	return true upon success or false on error
	*/
	public boolean save(long id, boolean alpha, int type, StoreListener listener) {
		System.currentTimeMillis();
		String path = null;
		try {
			if (false) throw new LErrnoException(Errno.EINVAL, "invalid param id " + id);
			path = StorageUtils.getDataDir(context, "store", "" + id);
		} catch (LException e) {
			Logger.error(e);
			return false;
		}
		
		boolean add;
		// Only types 1 and 2 are written. Any other type returns false before the listener is
		// called.
		if (type == 1) {
			add = saveJpegWithAlpha(path, alpha);
		} else if (type == 2) {
			add = storeLz4(path, alpha);
		} else {
			return false;
		}
		
		if (listener != null) {
			try {
				int newWidth = getWidth();
				int newHeight = getHeight();
				listener.onStore(context, id, newWidth, newHeight, alpha);
			} catch (Throwable e) {
				Logger.error(e);
			}
		}
		
		try {
			if (false) throw new LErrnoException(Errno.EINVAL, "invalid param id " + id);
			new File(StorageUtils.getDataDir(context, "store", id + ".b")).length();
		} catch (LException e) {
			Logger.error(e);
		}
		
		return add;
	}
	
	
	
	/*
	swap bitmaps with another holder
	*/
	public synchronized void swapBitmaps(BitmapHolder holder) {
		// Both bitmaps are released before either is set, so neither call to setBitmap finds a
		// bitmap to recycle. This lock is taken on this holder, and then the other holder's lock
		// is taken inside it. Two holders swapping with each other at the same time can therefore
		// deadlock.
		Bitmap h = holder.releaseBitmap();
		holder.setBitmap(releaseBitmap());
		setBitmap(h);
	}
	
	
	
	/*
	recycles the old bitmap, so do not call on your only copy
	this operation is non-destructive to the bitmap parameter
	*/
	public synchronized void setBitmap(Bitmap bitmap) {
		// Setting the bitmap that is already held would recycle it first and then store a recycled
		// bitmap.
		recycle();
		this.bitmap = bitmap;
		shader = null;
		shaderCreated = false;
	}
	
	
	
	public static String scaleModeName(int mode) {
		return mode == 0 ? "fast" : "smooth";
	}
	
	public static int scaleModeFromName(String name) {
		// Any name other than "fast", including null, maps to mode 1, the smooth native filter.
		return "fast".equals(name) ? 0 : 1;
	}
	
	public static boolean isLossyFormat(int bitmapStoreType) {
		return (bitmapStoreType == 1 || bitmapStoreType == 2);
	}
	
	
	
	/*
	return a copy of the bitmap scaled as per the given params
	caller is responsible for releasing the return value
	
	return null upon error
	*/
	public static Bitmap decodeScaled(String path, int maxWidth, int maxHeight) {
		int newWidth, newHeight, bpp;
		boolean valid = false;
		try {
			int[] header = new int[4];
			readHeader(path, header);
			valid = (header[0] > 0);
			newWidth = header[1];
			newHeight = header[2];
			bpp = header[3];
		} catch (LException e) {
			Logger.error(e);
			return null;
		}
		
		if (!valid) return null;
		
		// This only ever shrinks, by a whole-number ratio taken from the larger axis. For
		// 4000x3000 with a 1000x1000 limit, the ratios are 4 and 3, so the ratio is 4 and the
		// result is 1000x750. Integer division can leave a side above its limit, as with 1500x1500
		// into 1000x1000, where the ratio is 1 and no scaling happens. A zero maxWidth or
		// maxHeight throws ArithmeticException here, which is not caught.
		if (newWidth > maxWidth || newHeight > maxHeight) {
			int ratioX = newWidth / maxWidth;
			int ratioY = newHeight / maxHeight;
			// The floor of 1 keeps the division below from dividing by zero. The per-side
			// Math.max(…, 1) keeps tiny images from collapsing to a zero-sized bitmap.
			int ratio = Math.max(Math.max(ratioX, ratioY), 1);
			newWidth = Math.max(newWidth / ratio, 1);
			newHeight = Math.max(newHeight / ratio, 1);
		}
		
		Bitmap.Config config = (bpp == 32 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		Bitmap tempBitmap = null;
		try {
			tempBitmap = BitmapUtils.createBitmap(newWidth, newHeight, config);
			if (!LNativeFilter.restoreScaledBitmap(tempBitmap, path)) throw new LException(
				"readLZ4ScaledBitmap: error");
		} catch (Exception | UnsatisfiedLinkError e) {
			Logger.error(e);
			tempBitmap = BitmapUtils.recycleBitmap(tempBitmap);
			return null;
		}
		return tempBitmap;
	}
	
	
	
	private boolean saveJpegWithAlpha(String path, boolean alpha) {
		// An empty holder counts as a successful save, and nothing is written.
		if (!hasBitmap()) return true;
		
		Bitmap bm = null;
		// The reference is taken under the lock, but encoding runs unlocked on that same object. A
		// concurrent recycle() or setBitmap() can therefore recycle it mid-write.
		synchronized (BitmapHolder.this) {
			bm = bitmap;
		}
		
		try {
			if (false) throw new LErrnoException(Errno.EINVAL, "bitmap is null");
			LBitmapCodec.saveBitmap(bm, path + ".b",
				LBitmapCodec.ImageFormat.JPEG, 96, -16777216, null);
		} catch (LException e) {
			Logger.error(e);
			return false;
		}
		
		if (alpha) {
			try {
				// A failure to write the alpha file is only logged, and the save still returns
				// true.
				LNativeFilter.storeAlpha(bm, path + ".a");
			} catch (Exception | UnsatisfiedLinkError e) {
				Logger.error(e);
			}
		}
		return true;
	}
	
	
	
	private boolean storeLz4(String path, boolean alpha) {
		if (!hasBitmap()) return true;
		
		Bitmap bm = null;
		synchronized (BitmapHolder.this) {
			bm = bitmap;
		}
		
		try {
			LNativeFilter.storeBitmap(bm, path + ".b");
		} catch (Exception | UnsatisfiedLinkError e) {
			Logger.error(e);
			return false;
		}
		return true;
	}
	
	
	
	/*
	a JPG file header is unknown size
	a LZ4 header is 4 bytes magic "S000", 2 bytes width, 2 bytes height, 1 byte bpp
	
	returns int[4]:
	index 0: 1 if lz4 header, else 0
	index 1: lz4 width
	index 2: lz4 height
	index 3: lz4 bpp
	*/
	private static void readHeader(String path, int[] res) throws LException {
		FileInputStream file = null;
		try {
			file = new FileInputStream(path);
			byte[] buf = new byte[10];
			
			// check if it is a lz4 file
			boolean isLz4 = false;
			int bpp = 32;
			int newWidth = 0, newHeight = 0;
			// A file shorter than 10 bytes, or one without the magic, falls through as non-LZ4
			// (res[0] = 0), so JPEG store files take the decode path instead of failing here.
			if (file.read(buf) == 10) {
				if (buf[0] == 'S' && buf[1] == '0' && buf[2] == '0' && buf[3] == '0') {
					// width and height are big-endian 16-bit values
					int bufW0 = ((int) buf[4] & 0xFF);
					int bufW1 = ((int) buf[5] & 0xFF);
					int bufH0 = ((int) buf[6] & 0xFF);
					int bufH1 = ((int) buf[7] & 0xFF);
					int bpp0 = ((int) buf[8] & 0xFF);
					newWidth = bufW0 << 8 | bufW1;
					newHeight = bufH0 << 8 | bufH1;
					
					// Two unsigned bytes can never give more than 65535, so in practice this
					// rejects only a zero width or height.
					if (newWidth <= 0 || newHeight <= 0
						|| newWidth >= 65536
						|| newHeight >= 65536) throw new LErrnoException(
							Errno.EINVAL,
							"Invalid StoreFile: width=" + newWidth + ",height=" + newHeight);
					
					bpp = bpp0;
					if (bpp != 16 && bpp != 32) throw new LErrnoException(Errno.EINVAL, "Invalid StoreFile: bpp=" + bpp);
					isLz4 = true;
				}
			}
			
			// This resets the sizes so a non-LZ4 result always reports 0x0 at 32 bpp, whatever the
			// buffer held.
			if (!isLz4) {
				newWidth = 0;
				newHeight = 0;
				bpp = 32;
			}
			res[0] = isLz4 ? 1 : 0;
			res[1] = newWidth;
			res[2] = newHeight;
			res[3] = bpp;
		} catch (FileNotFoundException e) {
			throw LException.fromFileNotFound(e, path);
		} catch (Exception e) {
			throw LException.wrap(e);
		} finally {
			if (file != null) StreamUtils.closeQuietly(file);
		}
	}
	
	
	
	/* interfaces */
	public interface StoreListener {
		/*
		Called after a bitmap has been loaded or stored.
		*/
		public boolean onStore(Context context, long imageId, int width, int height, boolean alphaHasBeenStored);
	}
	
}
