/*
 * Cuts the source image into a grid of rounded cells separated by solid gaps of one colour,
 * keeping each cell at the same position as in the original. apply fills the output with the gap
 * colour and adds one rounded rectangle per cell to a reusable path. It then fills that path with
 * a shader of the original image, so the image shows only through the cells.
 */
package app.effects;

import static app.stringkeys.ResourceUtils.getString;
import static java.lang.Math.max;
import static java.lang.Math.min;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import lib.image.filter.ColorOption;
import filter.ImageFilter;
import app.filterbase.IntParam;
import lib.image.bitmap.BitmapUtils;

class GridFilter extends ImageFilter {

	/** 描画パス */
	private final Path path;

	/** 塗りつぶしパレット */
	private final Paint fillPaint;

	/** 描画四角 */
	private final RectF cellRect;

	public GridFilter ( @NonNull Context context, @NonNull String name, @NonNull String caption ) {
		super( context, name, caption );

		// Rows and columns share one formatter instance.
		IntParam.IntParamCurve modifier = new IntParam.IntParamCurve();
		IntParam rows = new IntParam( "Rows", getString( context, 163 ), 1, 20, 3 );
		rows.setFormatter( modifier );
		addParam( rows );
		IntParam columns = new IntParam( "Columns", getString( context, 164 ), 1, 20, 2 );
		columns.setFormatter( modifier );
		addParam( columns );
		IntParam thickness = new IntParam( "Thickness", getString( context, 157 ), 1, 100, 30 );
		thickness.setScale( 100 );
		addParam( thickness );
		IntParam round = new IntParam( "Round", getString( context, 162 ), 0, 100, 15 );
		round.setScale( 100 );
		addParam( round );
		addParam( new ColorOption( "Color", getString( context, 141 ), 0xFFFFFFFF, 11 ) );

		fillPaint = createPaint();
		fillPaint.setStyle( Paint.Style.FILL );

		path = new Path();
		cellRect = new RectF();
	}

	@Override
	public int getFlags () {
		return 6145;
	}

	@Override
	public Rect apply( @NonNull Bitmap bmpOrig, @NonNull Bitmap bmpFiltered, boolean preview ) {
		int rows = ( (IntParam)getParam( 0 ) ).getValue();
		int columns = ( (IntParam)getParam( 1 ) ).getValue();
		int thickness = ( (IntParam)getParam( 2 ) ).getValue();
		int round = ( (IntParam)getParam( 3 ) ).getValue();
		int color = ( (ColorOption)getParam( 4 ) ).getColor();

		int canvasWidth = bmpOrig.getWidth();
		int canvasHeight = bmpOrig.getHeight();

		// Example for a 1000x1500 image with thickness 30, 3 rows and 2 columns: mrg = 1000*30/200
		// = 150 and cmax = 3, so every gap is 50 px wide.
		float mrg_x = ( min( canvasWidth, canvasHeight ) * thickness ) / 200.0f;
		float mrg_y = mrg_x;

		int cmax = max( rows, columns );
		// Gaps are divided by the larger grid count, so more cells give thinner gaps; the same gap
		// width is used in both directions.
		float mx = mrg_x / cmax;
		float my = mrg_y / cmax;

		Canvas canvas = new Canvas( bmpFiltered );
		canvas.drawColor( color, PorterDuff.Mode.SRC );

		path.reset();

		// Cells share what is left after columns+1 and rows+1 gaps: width (1000-3*50)/2 = 425 and
		// height (1500-4*50)/3 ≈ 433.3 in the example. With thickness at most 100, the gaps never
		// exceed the shorter side, so cell sizes stay non-negative.
		float cellSizeX = ( canvasWidth - ( columns + 1 ) * mx ) / columns;
		float cellSizeY = ( canvasHeight - ( rows + 1 ) * my ) / rows;

		// The corner radius is a share of the smaller cell side: 425*15/200 ≈ 31.9 in the example.
		float rx = ( min( cellSizeX, cellSizeY ) * round ) / 200.0f;

		float y = my;

		for( int i = 0; i < rows; i++ ) {
			float x = mx;
			for( int j = 0; j < columns; j++ ) {
				cellRect.set( x, y, x + cellSizeX, y + cellSizeY );
				path.addRoundRect( cellRect, rx, rx, Path.Direction.CW );
				x += ( cellSizeX + mx );
			}
			y += ( cellSizeY + my );
		}

		// The CLAMP shader is anchored at the canvas origin, so output pixels map one to one onto
		// the original and each cell shows the image beneath it.
		fillPaint.setShader( new BitmapShader( bmpOrig, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP ) );
		canvas.drawPath( path, fillPaint );
		fillPaint.setShader( null );

		BitmapUtils.releaseCanvas( canvas );

		// No bounds rectangle is returned; the output keeps the input's coordinates, with no
		// fitting or centring.
		return null;
	}

}
