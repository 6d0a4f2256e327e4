/*
 * Draws the source image on a solid background with a soft shadow whose lower edge is deepest at
 * both corners, then scales the result to fit the output and centres it. apply builds a closed
 * path from two three-point Bezier curves and fills it with a horizontal gradient of the shadow
 * colour. It then blurs the whole output in place and only afterwards draws the sharp image on
 * top. Finally it clears the bands outside the fitted rectangle. The path, paint and point arrays
 * are fields that every apply call overwrites.
 */
package app.effects;

import static app.stringkeys.ResourceUtils.getString;
import static java.lang.Math.max;
import static java.lang.Math.min;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import lib.image.filter.ColorOption;
import filter.ImageFilter;
import app.filterbase.IntParam;
import app.geometry.BezierUtils;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.jni.LNativeFilter;

public class CurvedShadowFilter extends ImageFilter {

	private final Path path;
	private final Paint fillPaint;

	/**
	 * Five gradient stops across the image width. Both ends use the shadow colour with zero alpha
	 * and the middle three are the full shadow colour, so the shadow fades out toward the left and
	 * right edges.
	 */
	private final int[] gradientColors = { 0, 0, 0, 0, 0 };
	private final float[] gradientPositions = { 0, 0.3f, 0.5f, 0.7f, 1 };
	/**
	 * Three on-curve points each for the top and bottom edges of the shadow path; apply overwrites
	 * them on every call.
	 */
	private final PointF[] topCurves = { new PointF(), new PointF(), new PointF() };
	private final PointF[] btmCurves = { new PointF(), new PointF(), new PointF() };
	/**
	 * Filled by BezierUtils.computeControls: index 0 holds the first control points and index 1
	 * the second control points of the two cubic segments.
	 */
	private final PointF[][] topCtrls = { null, null };
	private final PointF[][] btmCtrls = { null, null };

	public CurvedShadowFilter ( @NonNull Context context, @NonNull String name, @NonNull String caption ) {
		super( context, name, caption );

		addParam( new IntParam( "Margin", getString( context, 118 ), 10, 100, 30 ) );
		addParam( new IntParam( "Amount", getString( context, 158 ), 30, 100, 50 ) );
		addParam( new IntParam( "Blur", getString( context, 635 ), 20, 100, 50 ) );
		addParam( new ColorOption( "BackgroundColor", getString( context, 634 ), 0xFFFFFFFF, 3 ) );
		addParam( new ColorOption( "ShadowColor", getString( context, 636 ), 0xFF000000, 3 ) );

		fillPaint = createPaint();
		fillPaint.setStyle( Paint.Style.FILL );
		fillPaint.setColor( Color.WHITE );
		path = new Path();
	}

	@Override
	public Rect apply( @NonNull Bitmap bmpOrig, @NonNull Bitmap bmpFiltered, boolean preview ) {
		int margin = ( (IntParam)getParam( 0 ) ).getValue();
		int amount = ( (IntParam)getParam( 1 ) ).getValue();
		int blur = ( (IntParam)getParam( 2 ) ).getValue();
		int bgColor = ( (ColorOption)getParam( 3 ) ).getColor();
		int shColor = ( (ColorOption)getParam( 4 ) ).getColor();

		// Preview uses the largest margin and curve depth, with no blur.
		if( preview ) {
			margin = 100;
			amount = 100;
			blur = 0;
		}

		int bitmapWidth = bmpOrig.getWidth();
		int bitmapHeight = bmpOrig.getHeight();
		int canvasWidth = bmpFiltered.getWidth();
		int canvasHeight = bmpFiltered.getHeight();

		// Example with a shorter side of 1000 and the defaults 30 and 50: margin = 1000*30/400 =
		// 75, amount = 1000*50/1000 = 50, ofs = round(15) = 15. Each value is at least 1 px.
		int scaledMargin = min( bitmapWidth, bitmapHeight );
		margin = max( 1, ( scaledMargin * margin ) / 400 );
		amount = max( 1, ( scaledMargin * amount ) / 1000 );
		int ofs = max( Math.round( amount * 0.3f ), 1 );

		float totalWidth = bitmapWidth + ( margin * 2 );
		// The extra amount leaves room below the image for the part of the shadow that hangs past
		// its bottom edge.
		float totalHeight = bitmapHeight + ( margin * 2 ) + amount;

		// mk is the largest uniform scale at which image, margins and shadow fit the output. w and
		// h are truncated rather than rounded, and kept at least 1.
		float mk = min( canvasWidth / totalWidth, canvasHeight / totalHeight );
		int w = max( (int)( totalWidth * mk ), 1 );
		int h = max( (int)( totalHeight * mk ), 1 );

		int ofs_x = ( canvasWidth - w ) / 2;
		int ofs_y = ( canvasHeight - h ) / 2;

		// The blur radius grows with the curve depth and is capped at 150; with amount 50 and blur
		// 50 it is 50*50/200 = 12.
		blur = min( ( amount * blur ) / 200, 150 );

		Canvas canvas = new Canvas( bmpFiltered );
		// SRC replaces every output pixel, alpha included, with the background colour.
		canvas.drawColor( bgColor, PorterDuff.Mode.SRC );
		canvas.save();
		canvas.translate( ofs_x, ofs_y );

		// クリッピング領域のセット
		canvas.clipRect( 0, 0, w, h );

		// 変換係数を計算
		canvas.scale( mk, mk, 0.0f, 0.0f );

		// 影領域の描画
		gradientColors[0] = shColor & 0x00FFFFFF;
		gradientColors[1] = shColor;
		gradientColors[2] = shColor;
		gradientColors[3] = shColor;
		gradientColors[4] = shColor & 0x00FFFFFF;

		path.reset();
		// The top edge runs left to right, with its ends at margin+2*amount and its middle one
		// amount higher. It lies within the image area, so the image covers it later.
		topCurves[0].set( margin, margin + ( amount * 2 ) );
		topCurves[1].set( margin + ( bitmapWidth * 0.5f ), margin + amount );
		topCurves[2].set( margin + bitmapWidth, margin + ( amount * 2 ) );
		// The bottom edge runs back from right to left. Its ends lie ofs+amount below the image
		// bottom and its middle only ofs below it. Example: with image height 1000 and margin 75,
		// the corner y is 75+1000+15+50 = 1140 and the middle y is 1090.
		btmCurves[0].set( margin + bitmapWidth, margin + bitmapHeight + ofs + amount );
		btmCurves[1].set( margin + ( bitmapWidth * 0.5f ), margin + bitmapHeight + ofs );
		btmCurves[2].set( margin, margin + bitmapHeight + ofs + amount );

		// If either control computation fails, no shadow path is filled, but the blur and the
		// image drawing still run.
		if( BezierUtils.computeControls( topCurves, topCtrls ) && BezierUtils.computeControls( btmCurves, btmCtrls ) ) {
			PointF[] ctrl1 = topCtrls[0];
			PointF[] ctrl2 = topCtrls[1];

			// Each cubic segment joins on-curve points i-1 and i using the matching entries of the
			// two control arrays. A straight line links the top curve's right end to the bottom
			// curve's right end, and close joins the two left ends.
			path.moveTo( topCurves[0].x, topCurves[0].y );
			for( int i = 1; i < 3; ++i ) {
				path.cubicTo( ctrl1[i - 1].x, ctrl1[i - 1].y, ctrl2[i - 1].x, ctrl2[i - 1].y, topCurves[i].x, topCurves[i].y );
			}
			path.lineTo( btmCurves[0].x, btmCurves[0].y );

			ctrl1 = btmCtrls[0];
			ctrl2 = btmCtrls[1];

			for( int i = 1; i < 3; ++i ) {
				path.cubicTo( ctrl1[i - 1].x, ctrl1[i - 1].y, ctrl2[i - 1].x, ctrl2[i - 1].y, btmCurves[i].x, btmCurves[i].y );
			}
			path.close();

			// The gradient varies only along x, from the image's left edge to its right edge;
			// CLAMP keeps the transparent end colour beyond both.
			Shader shader = new LinearGradient( margin, 0, margin + bitmapWidth, 0, gradientColors, gradientPositions, Shader.TileMode.CLAMP );
			fillPaint.setShader( shader );
			canvas.drawPath( path, fillPaint );
			// The shader is removed so the same paint draws the image unshaded afterwards.
			fillPaint.setShader( null );
		}

		// Blurring before the image is drawn softens the shadow while the image stays sharp; the
		// uniform background is blurred as well.
		LNativeFilter.applyBlur( bmpFiltered, bmpFiltered, blur );

		BitmapUtils.drawBitmapAntiAlias( canvas, bmpOrig, margin, margin, fillPaint, false );

		// restore removes the translation, clip and scale, so the rectangles below are in raw
		// output pixels.
		canvas.restore();

		path.reset();

		// Collects the bands of the output outside the fitted rectangle, then clears them to
		// transparent, removing the background colour and any blur there.
		if( ofs_x > 0 ) path.addRect( 0, 0, ofs_x, canvasHeight, Path.Direction.CW );
		if( ( ofs_x + w ) < canvasWidth ) path.addRect( ofs_x + w, 0, canvasWidth, canvasHeight, Path.Direction.CW );
		if( ofs_y > 0 ) path.addRect( 0, 0, bitmapWidth, ofs_y, Path.Direction.CW );
		if( ( ofs_y + h ) < canvasHeight ) path.addRect( 0, ofs_y + h, bitmapWidth, canvasHeight, Path.Direction.CW );

		canvas.clipPath( path );
		canvas.drawColor( Color.TRANSPARENT, PorterDuff.Mode.CLEAR );

		BitmapUtils.releaseCanvas( canvas );

		return new Rect( ofs_x, ofs_y, ofs_x + w, ofs_y + h );
	}

	@Override
	public int getFlags () {
		return 6145;
	}

}
