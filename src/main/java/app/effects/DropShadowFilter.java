/*
 * Draws the source image on a solid background with an offset, blurred silhouette of itself as a
 * shadow, then scales the result to fit the output and centres it. apply draws the shadow through
 * a colour matrix, blurs the whole output in place, and then draws the unfiltered image on top
 * with the same paint. Finally it clears the bands outside the fitted rectangle.
 */
package app.effects;

import static app.stringkeys.ResourceUtils.getString;
import static java.lang.Math.PI;
import static java.lang.Math.max;
import static java.lang.Math.min;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import lib.image.filter.ColorOption;
import filter.ImageFilter;
import app.filterbase.IntParam;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.jni.LNativeFilter;

class DropShadowFilter extends ImageFilter {

	private final Path path;
	private final Paint shadowPaint;

	public DropShadowFilter ( @NonNull Context context, @NonNull String name, @NonNull String caption ) {
		super( context, name, caption );

		addParam( new IntParam( "Margin", getString( context, 118 ), 10, 100, 30 ) );
		addParam( new IntParam( "Distance", getString( context, 138 ), 0, 100, 80 ) );
		IntParam angle = new IntParam( "Angle", getString( context, 135 ), 0, 360, 45 );
		angle.setFormatter( new IntParam.AngleCurve() );
		addParam( angle );
		addParam( new IntParam( "Blur", getString( context, 635 ), 0, 100, 50 ) );
		addParam( new ColorOption( "BackgroundColor", getString( context, 634 ), 0xFFFFFFFF, 3 ) );
		addParam( new ColorOption( "ShadowColor", getString( context, 636 ), 0xFF000000, 3 ) );

		shadowPaint = createPaint();
		path = new Path();
	}

	@Override
	public int getFlags () {
		return 6145;
	}

	@Override
	public Rect apply( @NonNull Bitmap bmpOrig, @NonNull Bitmap bmpFiltered, boolean preview ) {
		int margin = ( (IntParam)getParam( 0 ) ).getValue();
		int distance = ( (IntParam)getParam( 1 ) ).getValue();
		int angle = ( (IntParam)getParam( 2 ) ).getValue();
		int blur = ( (IntParam)getParam( 3 ) ).getValue();
		int bgColor = ( (ColorOption)getParam( 4 ) ).getColor();
		int shColor = ( (ColorOption)getParam( 5 ) ).getColor();

		// Preview forces a half-transparent black shadow on white, at maximum margin and distance,
		// with no blur.
		if( preview ) {
			margin = 100;
			distance = 100;
			shColor = 0x80000000;
			bgColor = 0xFFFFFFFF;
			blur = 0;
		}

		int bitmapWidth = bmpOrig.getWidth();
		int bitmapHeight = bmpOrig.getHeight();
		int canvasWidth = bmpFiltered.getWidth();
		int canvasHeight = bmpFiltered.getHeight();

		int scaledMargin = min( bitmapWidth, bitmapHeight );
		// The margin is a share of the shorter side: 1000*30/400 = 75 px with the defaults.
		margin = max( 1, ( scaledMargin * margin ) / 400 );

		float totalWidth = bitmapWidth + ( margin * 2 );
		float totalHeight = bitmapHeight + ( margin * 2 );

		// Only the image and margins are fitted. The largest shadow offset, 100*margin/150 divided
		// by cos 45, is about 0.94 of the margin, so the offset silhouette stays inside the
		// margin.
		float mk = min( canvasWidth / totalWidth, canvasHeight / totalHeight );
		int w = max( (int)( totalWidth * mk ), 1 );
		int h = max( (int)( totalHeight * mk ), 1 );

		int ofs_x = ( canvasWidth - w ) / 2;
		int ofs_y = ( canvasHeight - h ) / 2;

		// 影位置のオフセットを計算
		float rad = (float)( ( 90 - angle ) * PI / 180.0f );
		// The angle is measured from straight down toward the right, because rad = (90-angle)
		// degrees. An angle of 0 gives an offset of (0, +dist) and an angle of 90 gives (+dist,
		// 0).
		float radx = (float)Math.cos( rad );
		float rady = (float)Math.sin( rad );
		// Dividing by the larger of |cos| and |sin| makes the larger offset component equal
		// distance*margin/150. With margin 75, distance 80 and angle 45, dist = 40/0.707 ≈ 56.6
		// and both offsets are 40.
		float dist = ( distance * margin ) / 150.0f;
		dist /= Math.max( Math.abs( radx ), Math.abs( rady ) );
		float sh_ofs_x = radx * dist;
		float sh_ofs_y = rady * dist;

		// Blur follows the offset length and is capped at 150: 56.6*50/200 gives 14.
		blur = min( (int)( dist * blur / 200.0f ), 150 );

		Canvas canvas = new Canvas( bmpFiltered );
		canvas.drawColor( bgColor, PorterDuff.Mode.SRC );
		canvas.save();
		canvas.translate( ofs_x, ofs_y );

		// クリッピング領域のセット
		canvas.clipRect( 0, 0, w, h );

		// 変換係数を計算
		canvas.scale( mk, mk, 0.0f, 0.0f );

		// 影画像の描画
		float[] cm = {
			0.0f, 0.0f, 0.0f, 0.0f, ( shColor >> 16 ) & 0xFF,
			0.0f, 0.0f, 0.0f, 0.0f, ( shColor >> 8 ) & 0xFF,
			0.0f, 0.0f, 0.0f, 0.0f, shColor & 0xFF,
			0.0f, 0.0f, 0.0f, ( ( shColor >> 24 ) & 0xFF ) / 255.0f, 0.0f,
		};

		// The matrix ignores the source colour. R, G and B become the shadow colour's channels as
		// constant offsets, and alpha becomes source alpha times shadow alpha/255, so the shadow
		// takes on the image's shape.
		shadowPaint.setColorFilter( new ColorMatrixColorFilter( cm ) );

		BitmapUtils.drawBitmapAntiAlias( canvas, bmpOrig, margin + sh_ofs_x, margin + sh_ofs_y, shadowPaint, false );

		// The colour filter is cleared before the same paint draws the real image.
		shadowPaint.setColorFilter( null );

		// Blurring after the shadow and before the image keeps the image sharp.
		LNativeFilter.applyBlur( bmpFiltered, bmpFiltered, blur );
		BitmapUtils.drawBitmapAntiAlias( canvas, bmpOrig, margin, margin, shadowPaint, false );

		canvas.restore();

		// The bands outside the fitted rectangle are cleared in raw output pixels, since restore
		// has already removed the scale and clip.
		path.reset();

		if( ofs_x > 0 ) path.addRect( 0, 0, ofs_x, canvasHeight, Path.Direction.CW );
		if( ( ofs_x + w ) < canvasWidth ) path.addRect( ofs_x + w, 0, canvasWidth, canvasHeight, Path.Direction.CW );
		if( ofs_y > 0 ) path.addRect( 0, 0, bitmapWidth, ofs_y, Path.Direction.CW );
		if( ( ofs_y + h ) < canvasHeight ) path.addRect( 0, ofs_y + h, bitmapWidth, canvasHeight, Path.Direction.CW );

		canvas.clipPath( path );
		canvas.drawColor( Color.TRANSPARENT, PorterDuff.Mode.CLEAR );

		BitmapUtils.releaseCanvas( canvas );

		return new Rect( ofs_x, ofs_y, ofs_x + w, ofs_y + h );
	}

}
