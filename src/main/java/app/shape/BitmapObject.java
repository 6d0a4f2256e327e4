/*
 * Draws a bitmap scaled into the shape's bounds, with optional flips and an outer drop shadow. The
 * source bitmap arrives in `setBitmap` as a weak reference and is handed to a `BitmapHolder` by
 * `loadBitmap`; `readState` reloads or releases it according to the saved "bitmapValid" flag.
 * While an outer shadow is on, `updateCache` renders the flipped bitmap into a `BitmapCache`, and
 * `drawContent` paints that blurred copy shifted by the shadow vector, falling back to a blurred
 * rectangle when the cache cannot draw. `keepAspectRatio` ties resize constraints, aspect scaling
 * and reset to the bitmap's width-to-height ratio.
 */
package app.shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.lang.ref.WeakReference;

import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;

public class BitmapObject extends BaseShape {
	private final BitmapHolder bitmap;
	/**
	 * Held weakly, so `get()` returns null once the source is collected; `loadBitmap` then gives
	 * the holder null.
	 */
	private WeakReference bitmapRef;
	private final BlurMaskCache shadow = new BlurMaskCache("LGraphicBaseBitmapObject.Shadow");
	private final BitmapCache cache;
	/**
	 * Shared by cache rendering and the main draw; each use sets its own alpha, blend and mask,
	 * and color is put back to -1 (opaque white) afterwards.
	 */
	private final Paint paint;
	private boolean keepAspectRatio = true;

	public BitmapObject(Context context) {
		super(context);
		this.bitmap = new BitmapHolder(context);
		this.cache = new BitmapCache(context, "LGraphicBaseBitmapObject", null);

		Paint localPaint = new Paint();
		localPaint.setAntiAlias(true);
		localPaint.setDither(false);
		localPaint.setFilterBitmap(true);
		localPaint.setColor(-1);
		localPaint.setStyle(Paint.Style.STROKE);
		localPaint.setStrokeJoin(Paint.Join.ROUND);
		localPaint.setStrokeCap(Paint.Cap.ROUND);
		localPaint.setStrokeWidth(0.0f);
		localPaint.setStyle(Paint.Style.FILL);
		this.paint = localPaint;
	}

	/**
	 * Without an outer shadow the cache is dropped. `force` reallocates the cache at the bitmap's
	 * size; otherwise the existing canvas is redrawn, and a null canvas (cache never prepared)
	 * means there is nothing to do.
	 */
	private void updateCache(boolean force) {
		if (!hasOuterShadow()) {
			clearCache();
			return;
		}
		if (force) {
			this.cache.prepare(this.bitmap.getWidth(), this.bitmap.getHeight(), true);
		}
		Canvas canvas = cache.getCanvas();
		if (canvas == null) {
			return;
		}
		if (bitmap.hasBitmap()) {
			paint.setAlpha(255);
			BlendModeSetting.applyBlend(null, paint);
			// Applies the same flips as `drawContent`, about the bitmap center, so the shadow
			// silhouette matches the visible image.
			float f = isFlippedX() ? -1.0f : 1.0f;
			float f2 = isFlippedY() ? -1.0f : 1.0f;
			canvas.scale(f, f2, this.bitmap.getWidth() / 2f, this.bitmap.getHeight() / 2f);
			BitmapUtils.drawBitmapAntiAlias(canvas, this.bitmap.getBitmap(), 0.0f, 0.0f, this.paint, true);
			this.paint.setColor(-1);
			BitmapUtils.releaseCanvas(canvas);
			this.cache.setBlur(getShadowBlur());
		}
	}

	/**
	 * Shrinks the bounds to the largest box with the bitmap's ratio that fits inside them. For
	 * example, bounds 200x200 with a 100x50 bitmap give 2 < 4, so the result is 200x100.
	 */
	private void fitToBitmapAspect() {
		float bitmapWidth = this.bitmap.getWidth();
		float bitmapHeight = this.bitmap.getHeight();
		float width = getWidth();
		float height = getBoundsHeight();
		if (bitmapWidth <= 0.0f || bitmapHeight <= 0.0f || width <= 0.0f || height <= 0.0f || !this.keepAspectRatio) {
			return;
		}

		if (width / bitmapWidth < height / bitmapHeight) {
			resizeAround(width, (width * bitmapHeight) / bitmapWidth);
			return;
		}
		resizeAround((height * bitmapWidth) / bitmapHeight, height);
	}

	private void clearCache() {
		cache.clear();
	}

	/**
	 * Clears the shadow cache first so a shadow of the previous bitmap is not drawn; the cache is
	 * rebuilt only by `redraw` or a shadow setter.
	 */
	private void loadBitmap() {
		clearCache();
		if (bitmapRef != null) {
			bitmap.setBitmap((Bitmap) this.bitmapRef.get());
		}
	}

	private void releaseBitmap() {
		clearCache();
		bitmap.releaseBitmap();
	}

	@Override
	public boolean isResizable() {
		return getAlpha() < 255;
	}

	/**
	 * Redraws the existing cache only when the flip really changes and a shadow uses it.
	 */
	@Override
	public void setFlipX(boolean flipX) {
		boolean wasX = isFlippedX();
		super.setFlipX(flipX);
		if (hasOuterShadow() && wasX != flipX) {
			updateCache(false);
		}
	}

	@Override
	public void setFlipY(boolean flipY) {
		boolean wasY = isFlippedY();
		super.setFlipY(flipY);
		if (hasOuterShadow() && wasY != flipY) {
			updateCache(false);
		}
	}

	/**
	 * Turning the lock on refits the bounds to the bitmap; turning it off leaves the bounds as
	 * they are.
	 */
	@Override
	public void resetLockRatio(boolean lockRatio) {
		super.resetLockRatio(lockRatio);
		if (lockRatio != keepAspectRatio) {
			keepAspectRatio = lockRatio;
			if (keepAspectRatio) {
				fitToBitmapAspect();
			}
		}
	}

	/**
	 * After the `canvas.scale`, one unit equals one bitmap pixel, so the shadow offsets and the
	 * fallback rectangle below are in bitmap pixels. The shadow is skipped when `isDetailed` is
	 * true.
	 */
	@Override
	protected void drawContent(Canvas canvas, boolean isExport, boolean isDetailed, int alpha, float scale) {
		super.drawContent(canvas, isExport, isDetailed, alpha, scale);
		if (!bitmap.hasBitmap()) {
			return;
		}
		float width = getWidth();
		float height = getBoundsHeight();
		float bmpWidth = bitmap.getWidth();
		float bmpHeight = bitmap.getHeight();
		int scaledAlpha = getScaledAlpha(alpha, scale);
		boolean applyBlur = isRotated();
		BlendModeSetting blendMode = getBlendModeFor(alpha);
		float scaleX = width / bmpWidth;
		float scaleY = height / bmpHeight;
		canvas.scale(scaleX, scaleY);
		if (!isDetailed && hasOuterShadow()) {
			// The spread is 20% of the bitmap diagonal times the distance percentage. For example,
			// a 300x400 bitmap has diagonal 500, and distance 50 gives 50 pixels.
			float diagonal = (float) Math.sqrt((bmpWidth * bmpWidth) + (bmpHeight * bmpHeight));
			float spread = diagonal * 0.2f * getShadowDistance() / 100f;
			float shadowAngle = getShadowRadians();
			float offsetX = (float) (spread * Math.cos(shadowAngle));
			float offsetY = (float) (spread * Math.sin(shadowAngle));

			// Rotates the offset vector by minus the shape's rotation, converted from degrees to
			// radians.
			if (getRotation() != 0.0f) {
				double r = (float) ((-getRotation() * 3.141592653589793d) / 180.0d);
				float sinR = (float) Math.sin(r);
				float cosR = (float) Math.cos(r);

				float adjustedX = (offsetX * cosR) - (offsetY * sinR);
				float adjustedY = (offsetX * sinR) + (offsetY * cosR);
				offsetX = adjustedX;
				offsetY = adjustedY;
			}

			if (isMirroredX()) {
				offsetX = -offsetX;
			}

			if (isMirroredY()) {
				offsetY = -offsetY;
			}

			int shadowColor = getShadowedColor(scaledAlpha);
			// When the cache cannot draw, a rectangle of the bitmap's size is drawn with a blur
			// mask in the shadow color. The mask and color are then cleared from the shared paint.
			if (!this.cache.draw(canvas, getShadowBlur(), offsetX, offsetY, shadowColor, blendMode, applyBlur)) {
				paint.setMaskFilter(shadow.getBlurFilter(cache.getBlurRadius(getShadowBlur())));
				paint.setColor(shadowColor);
				BlendModeSetting.applyBlend(blendMode, paint);
				canvas.drawRect(offsetX, offsetY, offsetX + bmpWidth, offsetY + bmpHeight, paint);
				paint.setColor(-1);
				paint.setMaskFilter(null);
			}
		}
		// Flips are applied after the shadow, so they do not affect the shadow offset; the cached
		// shadow already carries the flips.
		paint.setAlpha(scaledAlpha);
		int flipGraphicX = isFlippedX() ? -1 : 1;
		int flipGraphicY = isFlippedY() ? -1 : 1;
		if (flipGraphicX != 1 || flipGraphicY != 1) {
			canvas.scale((float) flipGraphicX, (float) flipGraphicY, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
		}
		BlendModeSetting.applyBlend(blendMode, paint);
		// Bitmap filtering is on only for export and is set back to true afterwards, the state
		// `updateCache` expects.
		paint.setFilterBitmap(isExport);
		BitmapUtils.drawBitmapAntiAlias(canvas, bitmap.getBitmap(), 0.0f, 0.0f, paint, applyBlur);
		paint.setFilterBitmap(true);
		paint.setColor(-1);
	}

	@Override
	protected boolean isStateChanged(ParamStore params) {
		if (!super.isStateChanged(params)) {
			if (keepAspectRatio == params.getBoolean("keepAspectRatio", keepAspectRatio)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Each "bitmapValid" lookup defaults to the current state, so a store without the key changes
	 * nothing. A saved true with no bitmap reloads from the weak reference, and a saved false with
	 * a bitmap releases it.
	 */
	@Override
	protected void readState(ParamStore params) {
		super.readState(params);
		keepAspectRatio = params.getBoolean("keepAspectRatio", keepAspectRatio);
		if (params.getBoolean("bitmapValid", bitmap.hasBitmap())) {
			if (!bitmap.hasBitmap()) {
				loadBitmap();
			}
		} else if (bitmap.hasBitmap()) {
			releaseBitmap();
		}
	}

	/**
	 * A change in whether an outer shadow exists forces the cache to be rebuilt. A blur change
	 * alone redraws the existing cache, and only when it is enabled.
	 */
	@Override
	public void setShadowBlur(int value) {
		boolean hadOuter = hasOuterShadow();
		int oldBlur = getShadowBlur();
		super.setShadowBlur(value);
		if (hasOuterShadow() != hadOuter) {
			updateCache(true);
		} else if (hasOuterShadow() && cache.isEnabled() && oldBlur != getShadowBlur()) {
			updateCache(false);
		}
	}

	@Override
	protected void writeState(ParamStore params) {
		super.writeState(params);
		params.putBoolean("keepAspectRatio", keepAspectRatio);
		params.putBoolean("bitmapValid", bitmap.hasBitmap());
	}

	@Override
	public boolean isKeepAspectRatio() {
		return keepAspectRatio;
	}

	/**
	 * Distance is read at draw time, so only turning the outer shadow on or off touches the cache.
	 */
	@Override
	public void setShadowDistance(int distance) {
		boolean hadOuter = hasOuterShadow();
		super.setShadowDistance(distance);
		if (hasOuterShadow() != hadOuter) {
			updateCache(true);
		}
	}

	/**
	 * With the lock on, the given side is converted through the bitmap ratio. For example, with a
	 * 400x200 bitmap, width 100 gives 50 and height 50 gives 100; a bitmap with no size returns
	 * the input.
	 */
	@Override
	public float getAspectScale(float virtualDimension, boolean isWidth) {
		if (keepAspectRatio) {
			float bmpWidth = bitmap.getWidth();
			float bmpHeight = bitmap.getHeight();
			if (bmpWidth <= 0.0f || bmpHeight <= 0.0f) {
				return virtualDimension;
			}
			if (isWidth) {
				return (virtualDimension * bmpHeight) / bmpWidth;
			}
			return (virtualDimension * bmpWidth) / bmpHeight;
		}
		return super.getAspectScale(virtualDimension, isWidth);
	}

	/**
	 * `redraw` builds the shadow cache, which copying alone does not.
	 */
	@Override
	public BaseShape createInstance(Context context) {
		BitmapObject bitmapObject = new BitmapObject(context);
		bitmapObject.copyFromBitmapObject(this);
		bitmapObject.redraw();
		return bitmapObject;
	}

	/**
	 * Refits the shape to the bitmap's ratio while keeping the current diagonal. For example,
	 * bounds 300x400 (diagonal 500) with a 60x80 bitmap (diagonal 100) give ratio 5 and size
	 * 300x400.
	 */
	@Override
	public void onReset() {
		super.onReset();
		float bmpWidth = bitmap.getWidth();
		float bmpHeight = bitmap.getHeight();
		float width = getWidth();
		float height = getBoundsHeight();
		if (bmpWidth <= 0.0f || bmpHeight <= 0.0f || width <= 0.0f || height <= 0.0f || !keepAspectRatio) {
			return;
		}

		float targetDiagonal = (float) Math.sqrt((width * width) + (height * height));
		float ratio = targetDiagonal / ((float) Math.sqrt((bmpWidth * bmpWidth) + (bmpHeight * bmpHeight)));
		resizeAround(bmpWidth * ratio, bmpHeight * ratio);
	}

	@Override
	public void clearCustomProperties() {
		super.clearCustomProperties();
		releaseBitmap();
	}

	/**
	 * With the lock on but no bitmap size, the rectangles are left unchanged rather than passed to
	 * the base rules.
	 */
	@Override
	protected void applyConstraints(RectF rect, RectF rect2, int mode, boolean i2) {
		if (!keepAspectRatio) {
			super.applyConstraints(rect, rect2, mode, i2);
			return;
		}
		float bitmapWidth = bitmap.getWidth();
		float bitmapHeight = bitmap.getHeight();
		if (!(bitmapWidth <= 0.0f || bitmapHeight <= 0.0f)) {
			applyAspectRatio(rect, rect2, mode, bitmapWidth, bitmapHeight);
		}
	}

	/**
	 * Gives this holder the other's bitmap and reuses the same weak reference, so both objects can
	 * reload the same source; the shadow cache is not built here.
	 */
	public void copyFromBitmapObject(BitmapObject other) {
		super.copyFrom(other);
		this.keepAspectRatio = other.keepAspectRatio;
		this.bitmap.setBitmap(other.bitmap.getBitmap());
		this.bitmapRef = other.bitmapRef;
	}

	/**
	 * Returns true if any of these hold: a non-"normal" blend, a non-identity perspective, bounds
	 * other than (0,0) to (offsetX, offsetY), a rotation that is not a multiple of 360, alpha
	 * below full, or a flip.
	 */
	public boolean needsLayer() {
		if (!"normal".equals(getBlendMode().getName())) {
			return true;
		}

		if (!getPerspective().isIdentity()) {
			return true;
		}

		RectF editRect = new RectF();
		getBoundsCopy(editRect);
		if (editRect.left != 0.0f || editRect.top != 0.0f || editRect.right != getOffsetX() || editRect.bottom != getOffsetY()) {
			return true;
		}

		if (getRotation() % 360.0f != 0.0f) {
			return true;
		}
		if (getAlpha() != 255) {
			return true;
		}
		if (isFlippedX() || isFlippedY()) {
			return true;
		}
		return false;
	}

	/**
	 * Only the weak reference is kept; call `redraw` afterwards to rebuild the shadow cache, which
	 * `loadBitmap` clears.
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmapRef = new WeakReference(bitmap);
		loadBitmap();
	}

	public void redraw() {
		updateCache(true);
	}
}
