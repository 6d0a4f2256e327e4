/*
 * Static helpers for allocating, copying, rotating, scaling, drawing and decoding Android Bitmaps,
 * with no shared state. decodeUri and decodePath can run an optional DecodeCallback in two passes.
 * The first pass detects the format on a buffered stream, lets the callback veto the decode, reads
 * only the bounds and lets the callback pick the sample size. The source is then reopened for the
 * real decode. Transform helpers allocate the destination with createBitmap, draw into it through
 * a Canvas and detach it with releaseCanvas. Most methods set density 0 on new bitmaps and report
 * allocation failure as LOutOfMemoryException.
 */
package lib.image.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorSpace;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.image.BitmapOptions;

import app.compat2.UriStreams;

import errno.Errno;

import app.exif.ExifHelper;

import geometry.PolygonHitTest;

import app.fs.StreamUtils;

import logging.Logger;

import java.io.BufferedInputStream;
import java.io.InputStream;

import lib.exception.LException;
import lib.exception.LFileNotFoundException;
import lib.exception.LImageDecodeException;
import lib.exception.LOutOfMemoryException;
import lib.image.filter.jni.LNativeFilter;

/*
 * ビットマップ関係のユーティリティクラス
 */
public abstract class BitmapUtils {
	// デコードするかどうかとinSampleSizeを決めるためのコールバックインターフェース
	public interface DecodeCallback {
		/**
		 * Called first, with the format from LBitmapCodec.detectFormat and the same buffered
		 * stream that the bounds decode later reads; returning false makes decodeUri/decodePath
		 * return null, and any exception it throws is wrapped into an LException.
		 */
		boolean shouldDecode(LBitmapCodec.ImageFormat format, @NonNull InputStream in);
		/**
		 * Called after the bounds-only decode with the full image size, before any sampling; false
		 * aborts the decode and the caller gets null.
		 */
		boolean shouldDecodeSize(LBitmapCodec.ImageFormat format, int imageWidth, int imageHeight);
		/**
		 * Called only when shouldDecodeSize returned true; the value becomes inSampleSize for the
		 * final decode and replaces any sample size the caller passed in.
		 */
		int computeSampleSize(int imageWidth, int imageHeight);
	}

	/**
	 * BitmapFactory.Options#inPreferredColorSpaceを設定可能な場合は、sRGBに設定する
	 * Android 7.0未満ではinPreferQualityOverSpeedを有効、inDitherを無効にする
	 */
	@NonNull
	private static BitmapFactory.Options createOptions(@NonNull final Bitmap.Config preferredConfig) {
		// Every decode path starts from these options, so a change here affects decodeUri,
		// decodePath, decodeFile and decodeByteArray alike.
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Below Android 7.0 the decoder prefers quality and does not dither.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			options.inPreferQualityOverSpeed = true;
			options.inDither = false;
		}
		// From Android 8.0 the decoder is asked for sRGB through the BitmapOptions helper.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			BitmapOptions.setPreferredColorSpace(options, ColorSpace.get(ColorSpace.Named.SRGB));
		}
		options.inPreferredConfig = preferredConfig;
		// inScaled false stops density-based scaling, so the output size depends only on
		// inSampleSize.
		options.inScaled = false;
		// 1 decodes at full size; callers overwrite it after a bounds pass.
		options.inSampleSize = 1;
		return options;
	}

	/**
	 * 特殊な拡張画像情報(Gainmap)が有る時に削除する
	 */
	private static void clearGainmap(@NonNull final Bitmap bitmap) {
		// The gainmap API exists only from API 34; a failure is logged and swallowed, so the
		// decoded bitmap is still returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			try {
				if (bitmap.hasGainmap()) {
					bitmap.setGainmap(null);
				}
			} catch (final Exception e) {
				Logger.error(e);
			}
		}
	}

	/**
	 * Calculate an inSampleSize for use in a {@link BitmapFactory.Options} object when decoding
	 * bitmaps using the decode* methods from {@link BitmapFactory}. This implementation returns
	 * the smallest power of 2 with which the image width and height become equal to or smaller
	 * than the requested width and height.
	 *
	 * @param imageW  画像の幅
	 * @param imageH  画像の高さ
	 * @param reqW    required width
	 * @param reqH    required height
	 * @return 1 if reqW or reqH is not positive
	 */
	public static int calculateInSampleSize(
		@IntRange(from = 1,to = Integer.MAX_VALUE) final int imageW,
		@IntRange(from = 1,to = Integer.MAX_VALUE) final int imageH,
		@IntRange(from = 1,to = Integer.MAX_VALUE) final int reqW,
		@IntRange(from = 1,to = Integer.MAX_VALUE) final int reqH) {

		// Doubles result until both sides fit. Example: 4000x3000 with req 1000x1000 gives 1, then
		// 2 (4000 > 2000), then 4 (4000 <= 4000 and 3000 <= 4000), so 4.
		int result = 1;
		// Without this guard a zero request would loop forever, because result * 0 never reaches
		// the image size.
		if ((reqW <= 0) || (reqH <= 0)) return result;
		while ((imageW > result * reqW)
			|| (imageH > result * reqH)) {
			result *= 2;
		}
		return result;
	}

	/**
	 * 画素数が指定した最大値以下になるようなサンプルサイズを計算
	 * @param maxMemorySize 最大画素数, 0以下なら無制限
	 * @return 1 / 2 / 4 / 8 / 16など2の累乗値
	 */
	public static int calculateSampleSizeForMemory(
		@IntRange(from = 1,to = Integer.MAX_VALUE) final int imageW,
		@IntRange(from = 1,to = Integer.MAX_VALUE) final int imageH,
		@IntRange(from = 0,to = Integer.MAX_VALUE) final long maxMemorySize) {

		// Sampling by result divides each side, so the pixel count shrinks by result squared; that
		// is why the loop compares against maxMemorySize * result * result.
		int result = 1;
		// Zero or negative means no limit, so the image is decoded at full size.
		if (maxMemorySize <= 0) return result;	// 無制限
		final long imageSize = (long)imageW * imageH;
		// Example: 4000x3000 = 12,000,000 pixels, max 1,000,000: 12M > 4M gives 4, and 12M <= 16M
		// stops, so 4, and the decoded size is 1000x750 = 750,000 pixels.
		while (imageSize > maxMemorySize * result * result) {
			result *=2;
		}
		return result;
	}

	/**
	 * Bitmapをコピーする
	 * ただしコピーできないときはlib.exception.LOutOfMemoryException例外が返る
	 * コピーしたBitmapの密度は0(=デフォルト密度)に設定される
	 */
	@NonNull
	public static Bitmap copyBitmap(
		@NonNull final Bitmap src, @NonNull final Bitmap.Config config, final boolean isMutable) throws LException {

		// Bitmap#copy can return null instead of throwing; that case is reported as out of memory
		// with the source size.
		try {
			final Bitmap result = src.copy(config, isMutable);
			if (result == null) {
				throw new LOutOfMemoryException("bitmap=null"
					+ ",width=" + src.getWidth() + ",height=" + src.getHeight());
			}
			// Density 0 so later drawing does not rescale the copy by the source's density.
			result.setDensity(0);
			return result;
		} catch (final OutOfMemoryError e) {
			final LException e_ = new LOutOfMemoryException(e);
			e_.appendDetail("width=" + src.getWidth() + ",height=" + src.getHeight());
			throw e_;
		} catch (final Exception e) {
			throw LException.wrap(e);
		}
	}

	/**
	 * Bitmapを生成する
	 * ただし生成できないときはlib.exception.LOutOfMemoryException例外が返る
	 * 作成したBitmapの密度は0(=デフォルト密度)に設定される
	 */
	@NonNull
	public static Bitmap createBitmap(
		@IntRange(from = 1,to = Integer.MAX_VALUE) final int width,
		@IntRange(from = 1,to = Integer.MAX_VALUE) final int height,
		@NonNull final Bitmap.Config config) throws LException {

		try {
			// A null from Bitmap.createBitmap is treated like an allocation failure, so callers
			// always receive a non-null bitmap or an LException.
			final Bitmap result = Bitmap.createBitmap(width, height, config);
			if (result == null) {
				throw new LOutOfMemoryException("bitmap=null"
					+ ",width=" + width + ",height=" + height);
			}
			result.setDensity(0);
			return result;
		} catch (final OutOfMemoryError e) {
			final LException e_ = new LOutOfMemoryException(e);
			e_.appendDetail("width=" + width + ",height=" + height);
			throw e_;
		} catch (final Exception e) {
			throw LException.wrap(e);
		}
	}

	/**
	 * アンチエイリアス設定を指定してBitmapを描画
	 */
	public static void drawBitmapAntiAlias(
		@NonNull final Canvas canvas,
		@NonNull final Bitmap src,
		final float left, final float top,
		@Nullable final Paint paint, final boolean antiAlias) {

		// アンチエイリアス設定変更
		int old_flag;
		// old_flag is -1 when nothing needs restoring (no paint, or its flag already matches
		// antiAlias), otherwise 0 or 1 for the paint's original setting; with a null paint the
		// antiAlias argument has no effect.
		if (paint != null) {
			old_flag = paint.isAntiAlias() ? 1 : 0;
			// アンチエイリアス設定が異なっていれば、変更する
			if ((antiAlias ? 1 : 0) != old_flag) {
				paint.setAntiAlias(antiAlias);
			} else {
				old_flag = -1;
			}
		} else {
			old_flag = -1;
		}

		// The caller's paint is changed only for the duration of this draw call.
		canvas.drawBitmap(src, left, top, paint);

		// アンチエイリアス設定を元に戻す
		if (old_flag >= 0) {
			// Restores the caller's anti-alias flag, so the shared Paint comes back unchanged.
			paint.setAntiAlias(old_flag > 0);
		}
	}

	/**
	 * アンチエイリアス設定を指定してBitmapを描画
	 */
	public static void drawBitmapMatrix(
			@NonNull final Canvas canvas,
			@NonNull final Bitmap src, @Nullable final Matrix matrix,
			@Nullable final Paint paint, final boolean antiAlias) {

		// アンチエイリアス設定変更
		int old_flag;
		// Same -1/0/1 flag scheme as drawBitmapAntiAlias; with a null paint antiAlias is ignored.
		if (paint != null) {
			old_flag = paint.isAntiAlias() ? 1 : 0;
			// アンチエイリアス設定が異なっていれば、変更する
			if ((antiAlias ? 1 : 0) != old_flag) {
				paint.setAntiAlias(antiAlias);
			} else {
				old_flag = -1;
			}
		} else {
			old_flag = -1;
		}

		// A null matrix draws the bitmap untransformed.
		canvas.drawBitmap(src, matrix, paint);

		// アンチエイリアス設定を元に戻す
		if (old_flag >= 0) {
			// Puts back the paint's original anti-alias state after drawing.
			paint.setAntiAlias(old_flag > 0);
		}
	}
	/**
	 * アンチエイリアス設定を指定してBitmapを描画
	 */
	public static void drawBitmapRect(
			@NonNull final Canvas canvas,
			@NonNull final Bitmap src,
			@Nullable final Rect src_rect, @Nullable final Rect dst_rect,
			@Nullable final Paint paint, final boolean antiAlias) {

		// アンチエイリアス設定変更
		int old_flag;
		// Same temporary anti-alias switch as the other draw helpers, applied around the
		// Rect-to-Rect draw.
		if (paint != null) {
			old_flag = paint.isAntiAlias() ? 1 : 0;
			// アンチエイリアス設定が異なっていれば、変更する
			if ((antiAlias ? 1 : 0) != old_flag) {
				paint.setAntiAlias(antiAlias);
			} else {
				old_flag = -1;
			}
		} else {
			old_flag = -1;
		}

		// The source rect selects part of src and the destination rect is where it is stretched
		// to; a null source rect uses the whole bitmap.
		canvas.drawBitmap(src, src_rect, dst_rect, paint);

		// アンチエイリアス設定を元に戻す
		if (old_flag >= 0) {
			// Puts back the caller's original anti-alias setting.
			paint.setAntiAlias(old_flag > 0);
		}
	}

	/**
	 * アンチエイリアス設定を指定してBitmapを描画
	 */
	public static void drawBitmapRectF(
			@NonNull final Canvas canvas,
			@NonNull final Bitmap src, @Nullable final Rect src_rect, @Nullable final RectF dst_rectf,
			@Nullable final Paint paint, final boolean anti_alias) {

		// アンチエイリアス設定変更
		int old_flag;
		// Same temporary anti-alias switch, for a float destination rectangle.
		if (paint != null) {
			old_flag = paint.isAntiAlias() ? 1 : 0;
			// アンチエイリアス設定が異なっていれば、変更する
			if ((anti_alias ? 1 : 0) != old_flag) {
				paint.setAntiAlias(anti_alias);
			} else {
				old_flag = -1;
			}
		} else {
			old_flag = -1;
		}

		canvas.drawBitmap(src, src_rect, dst_rectf, paint);

		// アンチエイリアス設定を元に戻す
		if (old_flag >= 0) {
			// Puts back the original anti-alias flag on the caller's paint.
			paint.setAntiAlias(old_flag > 0);
		}
	}

	/**
	 * 指定した角度(degree)でビットマップを回転
	 * 0, 90, 180, 270以外の角度の場合はCanvas#drawBitmapを使って回転させる
	 * @param degrees 回転角度
	 */
	@NonNull
	public static Bitmap rotateBitmap(@NonNull final Bitmap src, int degrees) throws LException {
		// Brings negative angles into range. Example: -450 gives n = -1, then -90, then 270; -360
		// gives 360, which the modulo below turns into 0.
		if (degrees < 0) {
			final int n = degrees / 360;
			degrees -= n * 360;
			degrees += 360;
		}
		// Folds 360 and above into 0..359, so 450 becomes 90 and takes the right-angle path.
		degrees %= 360;
		if ((degrees == 0) || (degrees == 90) || (degrees == 180) || (degrees == 270)) {
			// 90度単位で回転させる場合
			// 90, 180, 270度行列を使って回転
			return rotateBitmapRightAngle(src, degrees);
		}
		// angle != 90, 180, 0, 270の場合
		final int w = src.getWidth();
		final int h = src.getHeight();
		final RectF dstRect = new RectF();
		// dstRect gets the bounds computed by PolygonHitTest.computeRotatedBounds for w x h at
		// this angle; its width and height, cut to int, set the destination size.
		PolygonHitTest.computeRotatedBounds(dstRect, w, h, degrees);
		final int newW = (int)dstRect.width();
		final int newH = (int)dstRect.height();
		final Bitmap dst = BitmapUtils.createBitmap(newW, newH, src.getConfig());
		final Canvas canvas = new Canvas(dst);
		// The canvas rotates about the destination centre, and dx/dy place the source centred in
		// it. Example: 100x50 into 120x90 gives dx 10 and dy 20.
		canvas.rotate(degrees, newW * 0.5f, newH * 0.5f);
		final float dx = (newW - w) * 0.5f;
		final float dy = (newH - h) * 0.5f;
		// 回転させるとジャギーが目立つのでアンチエイリアス有効
		drawBitmapAntiAlias(canvas, src, dx, dy, null, (degrees % 90) != 0);
		// Canvasからbitmapを切り離す
		releaseCanvas(canvas);
		// The source is left untouched; the caller owns both bitmaps.
		return dst;
	}

	/**
	 * 0, 90, 180, 270度単位でビットマップを回転(それ以外の角度は指定禁止)
	 */
	@NonNull
	private static Bitmap rotateBitmapRightAngle(@NonNull final Bitmap src, int degrees) throws LException {
		// Only 0, 90, 180 and 270 are valid here; rotateBitmap ensures this.
		final int w = src.getWidth();
		final int h = src.getHeight();
		final int newW;
		final int newH;
		// A quarter turn swaps width and height.
		if ((degrees == 90) || (degrees == 270)) {
			newW = h;
			newH = w;
		} else {
			newW = w;
			newH = h;
		}
		// With 0 degrees no transform is set, so the result is a plain redraw of src into a new
		// bitmap.
		Bitmap dst = BitmapUtils.createBitmap(newW, newH, src.getConfig());
		final Canvas canvas = new Canvas(dst);
		// 90, 180, 270度回転の場合は直接描画
		if (degrees == 90) {
			// Canvas rotation maps (x,y) to (-y,x), which puts content left of zero; shifting by
			// h, the new width, brings it back. For 100x50, (0,0) goes to (50,0) and (100,50) to
			// (0,100).
			canvas.translate(h, 0);
			canvas.rotate(degrees, 0, 0);
		} else if (degrees == 180) {
			// 180 degrees maps (x,y) to (-x,-y); translating by (w,h) brings the image back into
			// view.
			canvas.translate(w, h);
			canvas.rotate(degrees, 0, 0);
		} else if (degrees == 270) {
			// 270 degrees maps (x,y) to (y,-x); translating by w, the new height, brings it back.
			canvas.translate(0, w);
			canvas.rotate(degrees, 0, 0);
		}
		// 90度単位の回転はアンチエイリアス有効/無効にかかわらず同じ(回転時にpixel間で補完を行わないので)
		drawBitmapAntiAlias(canvas, src, 0, 0, null, false);
		// Canvasからbitmapを切り離す
		releaseCanvas(canvas);
		// Returns a new bitmap; src is not recycled here.
		return dst;
	}

	/**
	 * EXIF orientationに従って画像を回転/向きを変更する
	 * 変換が不要な場合はコピーを返す
	 */
	public static Bitmap applyExifOrientation(
		@NonNull final Bitmap src, final int orientation) throws LException {

		// When no transform is needed a mutable copy is returned, so callers always get a new
		// bitmap distinct from src and may recycle src.
		if (!ExifHelper.isTransformed(orientation)) {
			// EXIFによる変換が必要なければそのまま返す
			return copyBitmap(src, src.getConfig(), true);
		}
		// EXIF用orientationの値を変換する
		final int rotation = ExifHelper.getRotationDegrees(orientation);
		final boolean flipped = ExifHelper.isMirrored(orientation);
		final boolean interchanged = ExifHelper.isRotatedBy90(orientation);
		final int width = src.getWidth();
		final int height = src.getHeight();
		final int newWidth, newHeight;
		// Orientations that turn by a quarter swap the output width and height.
		if (interchanged) {
			newWidth = height;
			newHeight = width;
		} else {
			newWidth = width;
			newHeight = height;
		}
		final Bitmap dst = createBitmap(newWidth, newHeight, src.getConfig());
		final Canvas canvas = new Canvas(dst);
		// Set before the rotation steps, so on each point the rotation applies first and this
		// mirror last, flipping the already rotated image across the full new width.
		if (flipped) {
			// 左右反転
			canvas.translate(newWidth, 0f);
			canvas.scale(-1, 1);
		}
		// 90, 180, 270度回転の場合は直接描画
		if (rotation == 90) {
			// 右 90度回転
			canvas.translate(height, 0);
			canvas.rotate(rotation, 0, 0);
		} else if (rotation == 180) {
			// 180度回転
			canvas.translate(width, height);
			canvas.rotate(rotation, 0, 0);
		} else if (rotation == 270) {
			// 左 90度回転
			canvas.translate(0, width);
			canvas.rotate(rotation, 0, 0);
		}
		// 90度単位の回転はアンチエイリアス有効/無効にかかわらず同じ(回転時にpixel間で補完を行わないので)
		drawBitmapAntiAlias(canvas, src, 0, 0, null, false);
		// Canvasからbitmapを切り離す
		releaseCanvas(canvas);
		// src is left for the caller to recycle; decodeFile does this in its finally block.
		return dst;
	}

	/**
	 * アスペクト比を変えずに指定したサイズにビットマップを拡大・縮小+クロッピング
	 * 作成したBitmapの密度は0(=デフォルト密度)に設定される
	 */
	@NonNull
	public static Bitmap scaleCenterCrop(
		@NonNull final Bitmap src,
		@IntRange(from = 1,to = Integer.MAX_VALUE) final int newWidth,
		@IntRange(from = 1,to = Integer.MAX_VALUE) final int newHeight) throws LException {
		final int width = src.getWidth();
		final int height = src.getHeight();
		// Same size still returns a mutable copy rather than src itself.
		if ((newWidth == width) && (newHeight == height)) {
			// リサイズしない場合はそのまま返す
			return copyBitmap(src, src.getConfig(), true);
		}
		// The destination is exactly the requested size; overflow from scaling is cropped.
		final Bitmap dst = createBitmap(newWidth, newHeight, src.getConfig());
		final float scaleX = newWidth / (float)width;
		final float scaleY = newHeight / (float)height;
		// The larger factor makes the image cover the whole target. Example: 200x100 to 100x100
		// gives 0.5 and 1.0, so 1.0, and the 200-pixel width is cropped.
		final float maxScale = Math.max(scaleX, scaleY);
		final Canvas canvas = new Canvas(dst);
		canvas.scale(maxScale, maxScale);
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(false);
		paint.setFilterBitmap(true);
		// Offsets are in pre-scale units because the canvas is already scaled. Example above: dx =
		// (100 / 1.0 - 200) / 2 = -50 and dy = 0, keeping the middle 100 columns.
		final float dx = (newWidth / maxScale - width) / 2.0f;
		final float dy = (newHeight / maxScale - height) / 2.0f;
		// Passing false turns the paint's anti-alias off just for this draw and restores it
		// afterwards; bitmap filtering stays on for smoothing.
		drawBitmapAntiAlias(canvas, src, dx, dy, paint, false);
		// Canvasからbitmapを切り離す
		releaseCanvas(canvas);
		return dst;
	}

	/**
	 * 画像に透明画素があるかどうかを検査
	 * @return 透明画素を含む時、または検査に失敗した時はtrue
	 * 		 bitmapがnullまたはアルファを持たない時はfalse
	 */
	@WorkerThread
	public static boolean hasTransparentPixels(
			@Nullable final Bitmap bitmap,
			final int image_type) {

		// Only bitmaps that report an alpha channel are checked; null or opaque bitmaps return
		// false without the native call.
		if ((bitmap != null) && bitmap.hasAlpha()) {
			// 透明色を含む可能性がある時
			try {
				final long t = System.currentTimeMillis();
				// A native result of 0 means no transparent pixel; any other value, an exception,
				// or a missing native library (UnsatisfiedLinkError) leads to true.
				final int ret = LNativeFilter.hasAlpha(bitmap, image_type);
				Logger.debug("LBitmapUtils", "hasAlpha: ret=" + ret + ",elapsed time=" + (System.currentTimeMillis() - t) + "ms");
				if (ret == 0) {
					return false;
				}
			} catch (final Exception | UnsatisfiedLinkError e) {
				Logger.error(e);
			}
			// 検査に失敗した時も透明画素が有るとみなす
			return true;
		}
		return false;
	}

	///////////////////////////////////////////////////////////////////////////
	// ファイル/URIからBitmapを読み込むヘルパーメソッド群
	// ・ファイル/URIから読み込みできない時はエラーで戻る
	// ・condがfalseを返した時は戻り値はnull
	// エラー関係
	// ・ExceptionとOutOfMemoryErrorはLExceptionに変換してuri/pathを付加して投げる
	///////////////////////////////////////////////////////////////////////////
	/**
	 * 指定したURIをデコードしてBitmapを生成
	 * 生成したBitmapの密度は0(=デフォルト密度)に強制設定する
	 * @param preferred_config デコードした時に設定するビットマップのpixel format(#inPreferredConfig)
	 *                         実際に生成されるBitmap.ConfigとConfigが一致しない時はconvert_configを参照
	 * @param inSampleSize condがnullの時に使うサンプルサイズ
	 * @param convert_config 生成したBitmapのConfigがBitmapFactory#inPreferredConfigと異なる時にBitmap#copyで指定したConfigへ変換する
	 * @param cond streamをチェックしてtrueを返した時だけ実際のデコード処理を行う
	 *             サンプルサイズもcondで決める、nullならチェックしない
	 * @return デコードしたBitmap, condでデコードを中止した時はnull
	 * @throws LFileNotFoundException uriがnullの時
	 * @throws LImageDecodeException 画像をデコードできなかった時
	 */
	@WorkerThread
	@Nullable
	public static Bitmap decodeUri(
		@NonNull final Context context,
		@Nullable final Uri uri,
		@NonNull final Bitmap.Config preferred_config,
		@IntRange(from = 1,to = Integer.MAX_VALUE) final int inSampleSize,
		final boolean convert_config,
		@Nullable final DecodeCallback cond) throws LException {

		// A null URI fails before any stream is opened, with a null uri extra.
		if (uri == null) {
			// uriがnullならエラーで戻る
			final LException e = new LFileNotFoundException(null);
			e.addExtra("uri", null);
			throw e;
		}
		// デコードに渡すオプションの初期化
		final BitmapFactory.Options options = createOptions(preferred_config);
		// This sample size applies only when cond is null; with a callback it is replaced by
		// computeSampleSize.
		options.inSampleSize = inSampleSize;
		// 1回目として画像ファイルかどうかをチェック
		BufferedInputStream in = null;
		InputStream src = null;
		Bitmap result = null;
		try {
			// The first stream is consumed by the bounds decode, so a second stream is opened
			// afterwards for the pixel decode.
			if (cond != null) {
				// condでチェックしてからデコードに進む
				src = UriStreams.openInputStream2(context, uri);
				// The stream helper can return null, which is reported as a decode failure for
				// this URI.
				if (src == null) {
					final LException e = new LImageDecodeException(uri.toString());
					throw e;
				}
				// InputStream#markがサポートされるようにバッファリングさせる
				in = new BufferedInputStream(src, 1024);
				LBitmapCodec.ImageFormat fmt = LBitmapCodec.detectFormat(in);
				Logger.debug("LBitmapUtils", "loadBitmap: format=" + fmt);
				boolean should_decode;
				try {
					// Callback exceptions are wrapped so the outer handler adds the uri extra.
					should_decode = cond.shouldDecode(fmt, in);
				} catch (final Exception e) {
					throw LException.wrap(e);
				}
				if (!should_decode) {
					// condがデコードしないと判定した時
					Logger.debug("LBitmapUtils", "loadBitmap: stop decode bitmap");
					// The finally block closes the stream on this early return.
					return null;
				}
				// サイズだけを取得する
				options.inJustDecodeBounds = true;
				// inJustDecodeBounds = trueなのでBitmapは生成されない
				BitmapFactory.decodeStream(in, null, options);
				// BitmapFactory reports a failed bounds decode with negative sizes.
				if ((options.outWidth < 0) || (options.outHeight < 0)) {
					final LException e = new LImageDecodeException(uri.toString());
					throw e;
				}
				// 最終的にsample sizeを決める
				try {
					if (!cond.shouldDecodeSize(fmt, options.outWidth, options.outHeight)) {
						Logger.debug("LBitmapUtils", "loadBitmap: stop decode bitmap");
						return null;
					}
					options.inSampleSize = cond.computeSampleSize(options.outWidth, options.outHeight);
					Logger.debug("LBitmapUtils", "loadBitmap: inSampleSize=" + options.inSampleSize);
				} catch (final Exception e) {
					throw LException.wrap(e);
				}
				// Closing the buffered stream also closes src; both references are cleared so the
				// finally block does not close them again.
				StreamUtils.closeQuietly(in);
				src = null;
				in = null;
			}
			// 最終デコード処理
			src = UriStreams.openInputStream2(context, uri);
			if (src == null) {
				final LException e = new LImageDecodeException(uri.toString());
				throw e;
			}
			// InputStream#markがサポートされるようにバッファリングされたストリームで渡す
			in = new BufferedInputStream(src, 1024);
			// The format is detected again here only for the log line.
			LBitmapCodec.ImageFormat fmt = LBitmapCodec.detectFormat(in);
			Logger.debug("LBitmapUtils", "loadBitmap: format=" + fmt + ",inSampleSize=" + options.inSampleSize);
			options.inJustDecodeBounds = false;
			result = BitmapFactory.decodeStream(in, null, options);
			if (result == null) {
				throw new LImageDecodeException(uri.toString());
			}
			clearGainmap(result);	// 特殊な拡張画像情報が有る時に削除する
			// The stream is closed before any config conversion, so it is not held open during the
			// copy.
			StreamUtils.closeQuietly(in);
			src = null;
			in = null;
			if (convert_config) {
				// 生成したBitmapとconfigが異なる時はconfigを変更する
				final Bitmap.Config config = result.getConfig();
				// A copy is made when the decoded config differs from the preferred one, or is
				// neither ARGB_8888 nor RGB_565. Example: RGBA_F16 when ARGB_8888 is preferred is
				// copied to ARGB_8888.
				if (((config != Bitmap.Config.ARGB_8888) && (config != Bitmap.Config.RGB_565))
					|| (config != options.inPreferredConfig)) {

					Logger.debug("LBitmapUtils", "loadBitmap: converting config: " + config
						+ " -> " + options.inPreferredConfig);
					// Configを変換する
					final Bitmap old_result = result;
					try {
						// The pre-conversion bitmap is recycled even if the copy throws, so only
						// the returned bitmap survives.
						result = copyBitmap(old_result, options.inPreferredConfig, true);
					} finally {
						recycleBitmap(old_result);
					}
				}
			}
			// Needed for the path without conversion; copyBitmap already sets density 0 on
			// converted results.
			result.setDensity(0);
			return result;
		} catch (final Exception | OutOfMemoryError e) {
			// 例外発生時
			LException e_ = LException.wrap(e);
			if (Errno.getErrnoOf(e_) == Errno.EISDIR) {
				// EISDIRの時はLImageDecodeException例外に置き換える
				e_ = new LImageDecodeException(uri.toString());
			}
			e_.addExtra("uri", uri.toString());
			throw e_;
		} finally {
			// Closing in also closes src; src alone is closed when it was opened but not yet
			// wrapped.
			if (in != null) {
				StreamUtils.closeQuietly(in);
			} else if (src != null) {
				StreamUtils.closeQuietly(src);
			}
		}
	}

	/**
	 * 指定したURIをデフォルトのsample sizeでデコードする
	 * @see #decodeUri
	 */
	@Nullable
	@WorkerThread
	public static Bitmap decodeUriDefaultSample(
		@NonNull final Context context,
		@Nullable final Uri uri,
		@NonNull final Bitmap.Config preferred_config,
		final boolean convert_config,
		@Nullable final DecodeCallback cond) throws LException {

		// With sample size 1 and a null cond the image is decoded at full size.
		return decodeUri(context, uri, preferred_config, 1, convert_config, cond);
	}

	/**
	 * 指定したパスのファイルをデコードしてBitmapを生成
	 * @param path	読み込むファイルのパス
	 * @param preferred_config デコードした時に設定するビットマップのpixel format(#inPreferredConfig)
	 *                         実際に生成されるBitmap.ConfigとConfigが一致しない時はconvert_configを参照
	 * @param convert_config 生成したBitmapのConfigがBitmapFactory#inPreferredConfigと異なる時にBitmap#copyで指定したConfigへ変換する
	 * @param cond streamをチェックしてtrueを返した時だけ実際のデコード処理を行う
	 *             サンプルサイズもcondで決める、nullならチェックしない
	 * @return デコードしたBitmap, condでデコードを中止した時はnull
	 * @throws LFileNotFoundException pathがnullの時
	 */
	@WorkerThread
	@Nullable
	public static Bitmap decodePath(
		@Nullable final String path,
		@NonNull final Bitmap.Config preferred_config,
		boolean convert_config,
		@Nullable final DecodeCallback cond) throws LException {

		// A null path fails at once, with the string "null" as its path extra.
		if (path == null) {
			// pathがnullならエラーで戻る
			final LException e = new LFileNotFoundException(null);
			e.addExtra("path", "null");
			throw e;
		}
		// デコードに渡すオプションの初期化
		final BitmapFactory.Options options = createOptions(preferred_config);
		BufferedInputStream in = null;
		Bitmap result = null;
		try {
			if (cond != null) {
				// condでチェックしてからデコードに進む
				// InputStream#markがサポートされるようにバッファリングさせる
				in = new BufferedInputStream(UriStreams.openFileInput(path), 1024);
				LBitmapCodec.ImageFormat fmt = LBitmapCodec.detectFormat(in);
				Logger.debug("LBitmapUtils", "loadBitmap: format=" + fmt);
				boolean should_decode;
				try {
					should_decode = cond.shouldDecode(fmt, in);
				} catch (final Exception e) {
					throw LException.wrap(e);
				}
				if (!should_decode) {
					// condがデコードしないと判定した時
					Logger.debug("LBitmapUtils", "loadBitmap: stop decode bitmap");
					return null;
				}
				// サイズだけを取得する
				options.inJustDecodeBounds = true;
				// inJustDecodeBounds = trueなのでBitmapは生成されない
				BitmapFactory.decodeStream(in, null, options);
				// Negative bounds mean BitmapFactory could not read the header.
				if ((options.outWidth < 0) || (options.outHeight < 0)) {
					final LException e = new LImageDecodeException(path);
					throw e;
				}
				// 最終的にsample sizeを決める
				try {
					if (!cond.shouldDecodeSize(fmt, options.outWidth, options.outHeight)) {
						Logger.debug("LBitmapUtils", "loadBitmap: stop decode bitmap");
						return null;
					}
					options.inSampleSize = cond.computeSampleSize(options.outWidth, options.outHeight);
					Logger.debug("LBitmapUtils", "loadBitmap: inSampleSize=" + options.inSampleSize);
				} catch (final Exception e) {
					throw LException.wrap(e);
				}
				// Closed before reopening, so the file is not held twice.
				StreamUtils.closeQuietly(in);
				in = null;
			}
			// 最終デコード処理
			// InputStream#markがサポートされるようにバッファリングされたストリームで渡す
			in = new BufferedInputStream(UriStreams.openFileInput(path), 1024);
			LBitmapCodec.ImageFormat fmt = LBitmapCodec.detectFormat(in);
			Logger.debug("LBitmapUtils", "loadBitmap: format=" + fmt + ",inSampleSize=" + options.inSampleSize);
			options.inJustDecodeBounds = false;
			result = BitmapFactory.decodeStream(in, null, options);
			if (result == null) {
				throw new LImageDecodeException(path);
			}
			clearGainmap(result);	// 特殊な拡張画像情報が有る時に削除する
			StreamUtils.closeQuietly(in);
			in = null;
			if (convert_config) {
				// 生成したBitmapとconfigが異なる時はconfigを変更する
				final Bitmap.Config config = result.getConfig();
				// Same conversion rule as in decodeUri: any config other than the preferred one,
				// or one outside ARGB_8888 and RGB_565, is copied.
				if (((config != Bitmap.Config.ARGB_8888) && (config != Bitmap.Config.RGB_565))
					|| (config != options.inPreferredConfig)) {

					Logger.debug("LBitmapUtils", "loadBitmap: converting config: " + config
						+ " -> " + options.inPreferredConfig);
					// Configを変換する
					final Bitmap old_result = result;
					try {
						// The original is recycled in finally whether or not the copy succeeds.
						result = copyBitmap(old_result, options.inPreferredConfig, true);
					} finally {
						recycleBitmap(old_result);
					}
				}
			}
			result.setDensity(0);
			return result;
		} catch (final Exception | OutOfMemoryError e) {
			// 例外発生時
			LException e_ = LException.wrap(e);
			// A directory path is reported as LImageDecodeException, and the path extra is added
			// in every case.
			if (Errno.getErrnoOf(e_) == Errno.EISDIR) {
				// EISDIRの時はLImageDecodeException例外に置き換える
				e_ = new LImageDecodeException(path);
			}
			e_.addExtra("path", path);
			throw e_;
		} finally {
			if (in != null) {
				// Closes the file on early returns and failures alike.
				StreamUtils.closeQuietly(in);
			}
		}
	}

	/**
	 * 指定したファイルから指定したサイズ/圧縮率でBitmapを読み込む
	 * @param reqW 0:指定なし 0以外:max横サイズ
	 * @param reqH 0:指定なし 0以外:max高さ
	 * @param orientation ExifHelperで変換するorientation
	 *                    変換しない場合は 0 を指定
	 * @return 読み込めなかった時はnull
	 */
	@WorkerThread
	@Nullable
	public static Bitmap decodeFile(@Nullable final String path,
		@IntRange(from = 0,to = Integer.MAX_VALUE) final int reqW,
		@IntRange(from = 0,to = Integer.MAX_VALUE) final int reqH,
		final int orientation) throws LException {

		Bitmap bitmap = null;
		try {
			// A size limit applies only when both reqW and reqH are positive; otherwise the image
			// is decoded at full size.
			final boolean resizeToMax = (reqW > 0) && (reqH > 0);
			// RGB_565 is preferred, so no alpha channel is requested.
			final BitmapFactory.Options options = createOptions(Bitmap.Config.RGB_565);
			if (resizeToMax) {
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				if ((options.outWidth < 0) || (options.outHeight < 0)) {
					throw new LImageDecodeException(path);
				}
				// 最終的にsample sizeを決める
				options.inSampleSize = calculateSampleSizeForMemory(
					options.outWidth, options.outHeight, reqW * reqH);
			}
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap == null) {
				throw new LImageDecodeException(path);
			}
			clearGainmap(bitmap);	// 特殊な拡張画像情報が有る時に削除する
			bitmap.setDensity(0);
			// Orientation 0 skips the ExifHelper check entirely.
			if ((orientation != 0) && ExifHelper.isTransformed(orientation)) {
				try {
					// applyExifOrientation returns a new bitmap, so the decoded one is recycled in
					// finally on success and on failure.
					final Bitmap result = applyExifOrientation(bitmap, orientation);
					return result;
				} catch (final LException e) {
					Logger.error(e);
					throw e;
				} finally {
					recycleBitmap(bitmap);
				}
			} else {
				return bitmap;
			}
		} catch (final Exception | OutOfMemoryError e) {
			// Every failure is logged and turned into null, so callers never see an exception from
			// here.
			Logger.error(e);
			// 例外発生時はBitmapを解放して戻る
			recycleBitmap(bitmap);
			return null;
		}
	}

	/**
	 * 指定したバイト配列からBitmapを生成
	 * @param reqW 0:指定なし 0以外:max横サイズ
	 * @param reqH 0:指定なし 0以外:max高さ
	 * @return 読み込めなかった時はnull
	 */
	@WorkerThread
	@Nullable
	public static Bitmap decodeByteArray(@Nullable final byte[] data,
		@IntRange(from = 0,to = Integer.MAX_VALUE) final int reqW,
		@IntRange(from = 0,to = Integer.MAX_VALUE) final int reqH) {

		// A null array returns null without logging.
		if (data == null) {
			return null;
		}
		Bitmap bitmap = null;
		try {
			final boolean resizeToMax = (reqW > 0) && (reqH > 0);
			// Same options as decodeFile: RGB_565 with no density scaling.
			final BitmapFactory.Options options = createOptions(Bitmap.Config.RGB_565);
			if (resizeToMax) {
				// サイズが指定された時は自動調整する
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				if ((options.outWidth < 0) || (options.outHeight < 0)) {
					// No source name exists for a byte array, so the exception carries null.
					throw new LImageDecodeException(null);
				}
				// 最終的にsample sizeを決める
				options.inSampleSize = calculateSampleSizeForMemory(
					options.outWidth, options.outHeight, reqW * reqH);
			}
			options.inJustDecodeBounds = false;
			// The second decode uses the sample size found in the bounds pass, or 1 when no size
			// was given.
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			if (bitmap == null) {
				throw new LImageDecodeException(null);
			}
			clearGainmap(bitmap);	// 特殊な拡張画像情報が有る時に削除する
			bitmap.setDensity(0);
			return bitmap;
		} catch (final Exception | OutOfMemoryError e) {
			// Errors are logged, the partial bitmap is recycled and null is returned.
			Logger.error(e);
			// 例外発生時はBitmapを解放して戻る
			recycleBitmap(bitmap);
			return null;
		}
	}

	/**
	 * Bitmapを解放する(nullなら何もしない)
	 * @return 常にnull
	 */
	@SuppressWarnings("UnusedReturnValue")
	@Nullable
	public static Bitmap recycleBitmap(@Nullable final Bitmap src) {
		// Returns null so a caller can clear its reference in the same statement.
		if (src != null) {
			src.recycle();
		}
		return null;
	}

	/**
	 * Canvasからbitmapを切り離す
	 * @return 常にnull
	 */
	@Nullable
	public static Canvas releaseCanvas(@NonNull final Canvas canvas) {
		try {
			// Detaches the destination bitmap from the canvas; a failure is only logged, since the
			// bitmap is already drawn.
			canvas.setBitmap(null);
		} catch (final Exception e) {
			Logger.error(e);
		}
		return null;
	}

}
