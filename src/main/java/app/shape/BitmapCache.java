package app.shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import lib.exception.LException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.jni.LNativeFilter;
import lib.widget.Toaster;
import logging.Logger;

public class BitmapCache {

  /**
   * When set, shapes are drawn into a downscaled, padded ALPHA_8 bitmap and blurred natively once.
   * Otherwise the blur comes from a mask filter applied on every draw.
   */
  private static final boolean useBlur = PaintCompat.hasBlurBug;

  private final Context context;
  private final BitmapHolder shadowBitmap;
  private final BitmapHolder blurBitmap;
  private final BitmapHolder sourceBitmap;
  private final Paint paint;
  private final BlurMaskCache maskFactory;
  private int width;
  private int height;
  private float scale;
  private float padding;

  /**
   * Creates a cache for blurred bitmap shadows.
   *
   * @param context      the context
   * @param cacheKey     cache identifier for mask reuse
   * @param sourceBitmap optional bitmap holding the shape to shadow; may be null
   */
  public BitmapCache(Context context, String cacheKey, BitmapHolder sourceBitmap) {
    this.context = context;
    this.sourceBitmap = sourceBitmap;
    shadowBitmap = new BitmapHolder(context);
    blurBitmap = new BitmapHolder(context);
    maskFactory = new BlurMaskCache(cacheKey + ".BitmapShadowHelper");

    Paint p = new Paint();
    p.setAntiAlias(true);
    p.setDither(false);
    p.setFilterBitmap(true);
    p.setColor(Color.WHITE);
    p.setStyle(Paint.Style.FILL);
    paint = p;
  }

  private void applyBlur(int strength) {
    // The blur amount is a percentage of the padding in bitmap pixels. A 1000x1000 shape gets
    // padding 100 and scale 1000/1200, so strength 50 gives (int) 41.6 = 41. Zero or less skips
    // the native call.
    int amount = (int) (padding * scale * strength / 100);
    if (amount <= 0)
      return;
    try {
      Bitmap b = blurBitmap.getBitmap();
      LNativeFilter.applyBlur(b, b, amount);
    } catch (UnsatisfiedLinkError err) {
      Logger.error(err);
    }
  }

  /**
   * Returns null when there is no bitmap to draw into. This includes the non-blur case with a
   * source bitmap, which is drawn directly instead. In blur mode the canvas maps shape coordinates
   * into the padded, scaled bitmap and clips to the shape size.
   */
  public Canvas getCanvas() {
    Canvas canvas = null;

    if (useBlur) {
      if (blurBitmap.hasBitmap()) {
        canvas = new Canvas(blurBitmap.getBitmap());
        // The bitmap is reused between frames, so old content is cleared first.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.scale(scale, scale);
        canvas.translate(padding, padding);
        canvas.clipRect(0, 0, width, height);
      }
    } else if (sourceBitmap == null && shadowBitmap.hasBitmap()) {
      canvas = new Canvas(shadowBitmap.getBitmap());
      canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }

    return canvas;
  }

  public void prepare(int width, int height, boolean allocate) {
    // Compared before the fields are overwritten below.
    boolean isSizeChanged = (width != this.width || height != this.height);

    this.width = width;
    this.height = height;

    // Both bitmaps are freed but the new size is kept. A later call with the same size and
    // allocate set still allocates, because the holders are empty.
    if (!allocate) {
      clear();
      return;
    }

    if (useBlur) {
      BitmapHolder bh;
      float paddedW, paddedH;
      float scale, downSample, padding;

      bh = blurBitmap;

      if (bh.hasBitmap() && isSizeChanged)
        bh.recycle();

      if (!bh.hasBitmap()) {
        paddedW = width;
        paddedH = height;
        scale = Math.min(width, height);
        // The shorter side is capped at 2500 pixels. For 5000x3000: downSample 2500/3000, padding
        // 300, padded 5600x3600, scale about 0.694, bitmap 3889x2500.
        downSample = (scale > 2500f) ? 2500f / scale : 1.0f;
        // Padding is 10% of the shorter side on every edge, leaving room for the blur to spread.
        // getBlurRadius uses the same 10%.
        padding = scale * .1f;
        paddedW += padding * 2;
        paddedH += padding * 2;
        // The padded size is shrunk to fit inside the unpadded size times downSample. A 1000x1000
        // shape gets a 1000x1000 bitmap holding 1200x1200 units.
        scale = Math.min(width * downSample / paddedW, height * downSample / paddedH);
        int bitmapW = Math.round(paddedW * scale);
        int bitmapH = Math.round(paddedH * scale);
        // scale and padding change only on reallocation; drawing reads them to undo the mapping.
        this.scale = scale;
        this.padding = padding;
        try {
          // At least 1x1, so a zero-sized shape still gets a bitmap.
          bh.setBitmap(BitmapUtils.createBitmap(Math.max(bitmapW, 1), Math.max(bitmapH, 1), Bitmap.Config.ALPHA_8));
        } catch (LException err) {
          // On failure the holder stays empty, so getCanvas returns null and drawShadow draws
          // nothing.
          Logger.error(err);
          showErrorToast();
        }
      }

    } else if (sourceBitmap == null) { // Without a source bitmap, allocate one to draw the shape into.
      BitmapHolder bh = shadowBitmap;

      if (bh.hasBitmap() && isSizeChanged)
        bh.recycle();

      if (!bh.hasBitmap())
        try {
          bh.setBitmap(BitmapUtils.createBitmap(this.width, this.height, Bitmap.Config.ALPHA_8));
        } catch (LException err) {
          Logger.error(err);
          showErrorToast();
        }
    }
  }

  public boolean draw(Canvas canvas, int blurRadius, float x, float y, int color, BlendModeSetting blendMode,
      boolean round) {
    return drawShadow(canvas, blurRadius, x, y, color, blendMode, round, 0.0F, 0.0F, true);
  }

  /**
   * Draws the shadow bitmap.
   *
   * @param canvas       the canvas to draw on
   * @param blurRadius   the blur strength, used for the mask filter when native blur is off
   * @param x            x position
   * @param y            y position
   * @param color        the color to apply
   * @param blendMode    the blend mode
   * @param roundCorners passed on to the bitmap drawing call
   * @param shadowX      the bitmap offset x when native blur is off
   * @param shadowY      the bitmap offset y when native blur is off
   * @param blend        passed on to the blend mode setup
   * @return true if something was drawn
   */
  public boolean drawShadow(Canvas canvas, int blurRadius, float x, float y, int color, BlendModeSetting blendMode,
      boolean roundCorners, float shadowX, float shadowY, boolean blend) {
    boolean didWork = false;

    if (useBlur) {
      if (blurBitmap.hasBitmap()) {
        canvas.save();
        // Undoes the mapping of getCanvas. Bitmap pixels go back to shape units, and the halo
        // starts padding before x, y.
        canvas.translate(x - padding, y - padding);
        canvas.scale(1 / scale, 1 / scale);

        paint.setColor(color);
        BlendModeSetting.applyBlendModulate(blendMode, paint, blend);
        BitmapUtils.drawBitmapAntiAlias(canvas, blurBitmap.getBitmap(), 0, 0, paint, roundCorners);
        // The paint is shared, so its color and blend are reset. Later draws, including the copy
        // in update, start from white with no blend.
        BlendModeSetting.applyBlend(null, paint);
        paint.setColor(0xFFFFFFFF);

        canvas.restore();
        didWork = true;
      }
    } else {
      BitmapHolder bh;
      float blurRadPix;

      // A given source bitmap takes precedence over the locally allocated one.
      bh = (sourceBitmap != null) ? sourceBitmap : shadowBitmap;

      if (bh.hasBitmap()) {
        canvas.save();
        canvas.translate(x, y);

        blurRadPix = getBlurRadius(blurRadius);

        paint.setMaskFilter(maskFactory.getBlurFilter(blurRadPix));
        paint.setColor(color);
        BlendModeSetting.applyBlendModulate(blendMode, paint, blend);
        BitmapUtils.drawBitmapAntiAlias(canvas, bh.getBitmap(), shadowX, shadowY, paint, roundCorners);
        BlendModeSetting.applyBlend(null, paint);
        paint.setColor(0xFFFFFFFF);
        // Cleared so the unblurred copy in update gets no mask filter.
        paint.setMaskFilter(null);

        canvas.restore();
        didWork = true;
      }
    }

    return didWork;
  }

  /**
   * Blurs whatever was drawn through getCanvas. Does nothing outside blur mode or without a
   * bitmap.
   */
  public void setBlur(int blurRadius) {
    if (useBlur && blurBitmap.hasBitmap())
      applyBlur(blurRadius);
  }

  public void clear() {
    shadowBitmap.recycle();
    blurBitmap.recycle();
  }

  public float getBlurRadius(int fraction) {
    // Ten percent of the shorter side, scaled by a percentage, matching the blur bitmap padding.
    // 1000x600 with fraction 50 gives 30 pixels.
    return Math.min(width, height) * .1f * fraction / 100;
  }

  public void showErrorToast() {
    Toaster.showToastRes(context, 657, 0);
  }

  /**
   * Copies the source bitmap into the blur bitmap with the same mapping as getCanvas, then
   * blurs it. Without a source the bitmap is left cleared and unblurred.
   */
  public void update(int blurRadius) {
    if (useBlur && blurBitmap.hasBitmap()) {
      Canvas canvas = new Canvas(blurBitmap.getBitmap());
      canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
      boolean didWork = false;
      if (sourceBitmap != null && sourceBitmap.hasBitmap()) {
        canvas.scale(scale, scale);
        canvas.translate(padding, padding);
        BitmapUtils.drawBitmapAntiAlias(canvas, sourceBitmap.getBitmap(), 0, 0, paint, false);
        didWork = true;
      }
      BitmapUtils.releaseCanvas(canvas);
      if (didWork)
        applyBlur(blurRadius);
    }
  }

  public boolean isEnabled() {
    return useBlur;
  }
}
