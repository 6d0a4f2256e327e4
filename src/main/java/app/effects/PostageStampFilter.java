/*
 * Copies the source image and punches transparent circles centred on all four edges, giving a
 * perforated border. A single paint first draws the image, then switches to CLEAR mode to erase
 * the circles. The paint is kept between calls, so its transfer mode is reset afterwards.
 */
package app.effects;

import static app.stringkeys.ResourceUtils.getString;
import static java.lang.Math.min;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import filter.ImageFilter;
import app.filterbase.IntParam;
import lib.image.bitmap.BitmapUtils;

public class PostageStampFilter extends ImageFilter {

	private final Paint fillPaint;
	private final PorterDuffXfermode clearMode;

	public PostageStampFilter ( @NonNull Context context, @NonNull String name, @NonNull String caption ) {
		super( context, name, caption );

		addParam( new IntParam( "Radius", getString( context, 161 ), 20, 100, 50 ) );

		fillPaint = createPaint();
		fillPaint.setStyle( Paint.Style.FILL );
		fillPaint.setColor( Color.WHITE );
		clearMode = new PorterDuffXfermode( PorterDuff.Mode.CLEAR );
	}

	@Override
	public int getFlags () {
		return 6145;
	}

	@Override
	public Rect apply( @NonNull Bitmap bmpOrig, @NonNull Bitmap bmpFiltered, boolean preview ) {
		int radius = ( (IntParam)getParam( 0 ) ).getValue();

		if( preview ) {
			radius = 100;
		}

		int bitmapWidth = bmpOrig.getWidth();
		int bitmapHeight = bmpOrig.getHeight();

		// Example: a shorter side of 1000 and radius 50 give rad = 25 px and a step of 75 px, so
		// circles 50 px wide leave 25 px of image between them. Preview uses radius 100, which
		// gives 100 px circles.
		float rad = ( radius * min( bitmapWidth, bitmapHeight ) ) / 2000.0f;

		float pos_x = 0;
		float pos_y = 0;
		float step = rad * 3;

		// 背景画像の複製
		Canvas canvas = new Canvas( bmpFiltered );
		// The output is cleared first, so only the copied image remains and the erased areas
		// become transparent.
		canvas.drawColor( 0, PorterDuff.Mode.CLEAR );
		BitmapUtils.drawBitmapAntiAlias( canvas, bmpOrig, 0, 0, fillPaint, false );

		// 消しゴムモード
		fillPaint.setXfermode( clearMode );

		// 上下画像端を描画
		float bx = bitmapWidth + rad;
		// Circles are centred on the top and bottom edges from x = 0 until the centre reaches
		// width+rad; for a width of 1000 the centres are 0, 75, ..., 975.
		while( pos_x < bx ) {
			canvas.drawCircle( pos_x, pos_y, rad, fillPaint );
			canvas.drawCircle( pos_x, pos_y + bitmapHeight, rad, fillPaint );
			pos_x += step;
		}

		// 左右画像端を描画
		pos_x = bitmapWidth;
		bx = bitmapHeight + rad;
		pos_y = 0;
		while( pos_y < bx ) {
			canvas.drawCircle( pos_x, pos_y, rad, fillPaint );
			canvas.drawCircle( 0, pos_y, rad, fillPaint );
			pos_y += step;
		}

		// Clearing the transfer mode lets the next call's image copy draw normally.
		fillPaint.setXfermode( null );
		BitmapUtils.releaseCanvas( canvas );

		return null;
	}

}
