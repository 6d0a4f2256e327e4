/*
 * Frames the source image in a solid-color border with a vertical column of tiles along its left
 * side, then scales the whole frame to fit and centers it in the destination. The tile drawable is
 * loaded once in the constructor. If it is missing, the tile size falls back to 1×1 so the size
 * math never divides by zero, and the tile column is skipped. apply returns the destination
 * rectangle that the frame covers.
 */
package app.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.ColorOption;
import filter.ImageFilter;
import app.filterbase.IntParam;

class TiledBorder extends ImageFilter {

	public TiledBorder(
		Context context,
		String name,
		String title) {
		super(context, name, title);
		IntParam amountParam = new IntParam("Amount", ResourceUtils.getString(context, 158), 500, 1000, 500);
		amountParam.setScale(10000);
		addParam(amountParam);
		addParam(new ColorOption("Color", ResourceUtils.getString(context, 141), 0xffffffff, 3));
		paint = createPaint();
		tile = ResourceUtils.getDrawable(context, DrawableIds.TILE);
		if ( tile != null ) {
			tile.setFilterBitmap(true);
			tileWidth = tile.getIntrinsicWidth();
			tileHeight = tile.getIntrinsicHeight();
		} else {
			tileWidth = 1;
			tileHeight = 1;
		}
	}

	private final Paint paint;
	private final Drawable tile;
	private final int tileWidth;
	private final int tileHeight;

	@Override
	public int getFlags() {
		return 6145;
	}

	@Override
	public Rect apply(
		Bitmap src,
		Bitmap dst,
		boolean preview) {
		int amount = ((IntParam)getParam(0)).getValue();
		int color = ((ColorOption)getParam(1)).getColor();
		int w1 = src.getWidth();
		int h1 = src.getHeight();
		int w2 = dst.getWidth();
		int h2 = dst.getHeight();
		if ( preview ) {
			amount = 750;
		}
		// The border is one twentieth of the shorter side but at least 8 px. Tile width is capped
		// at a fifth of the image width, then scaled by amount/1000 (750 in preview), and tile
		// height keeps the drawable's aspect ratio. Example: a 1000×800 source, a 100×50 tile and
		// amount 500 give border 40, a 50×25 tile and a 1105×880 frame.
		int border = Math.max(8, Math.min(w1, h1) / 20);
		int tileW = Math.min(w1 / 5, tileWidth);
		tileW = Math.max(tileW * amount / 1000, 1);
		int tileH = tileW * tileHeight / tileWidth;
		tileH = Math.max(tileH, 1);
		float scale = Math.min((float)w2 / (w1 + border * 2 + tileW / 2), (float)h2 / (h1 + border * 2));
		w1 = Math.max((int)(scale * (w1 + border * 2 + tileW / 2)), 1);
		h1 = Math.max((int)(scale * (h1 + border * 2)), 1);
		int x1 = (w2 - w1) / 2;
		int y1 = (h2 - h1) / 2;
		Canvas canvas = new Canvas(dst);
		canvas.drawColor(0x0, PorterDuff.Mode.CLEAR);
		canvas.translate(x1, y1);
		canvas.clipRect(0, 0, w1, h1);
		paint.setColor(color);
		canvas.drawPaint(paint);
		paint.setColor(0xffffffff);
		// The second clip keeps the image and tiles inside the border. The image is drawn half a
		// tile to the right, so the tile column overlaps its left edge.
		canvas.clipRect(border * scale, border * scale, w1 - border * scale, h1 - border * scale);
		canvas.scale(scale, scale, 0, 0);
		BitmapUtils.drawBitmapAntiAlias(canvas, src, border + tileW / 2, border, paint, false);
		if ( tile != null ) {
			// h1 / scale recovers the frame height in source units. h3 is the number of whole
			// tiles that fit the inner height, and h4 centers the column by splitting the leftover
			// space evenly. In the example, 880 − 80 = 800 gives 32 tiles starting at 40.
			int h3 = (int)(Math.max((float)h1 / scale - (border * 2), 1) / (float)tileH);
			int h4 = (int)((Math.max((float)h1 / scale - (border * 2), 1) - (h3 * tileH)) / 2) + border;
			for( int i = 0; i < h3; ++i ) {
				tile.setBounds(border, h4, border + tileW, h4 + tileH);
				tile.draw(canvas);
				h4 += tileH;
			}
		}
		BitmapUtils.releaseCanvas(canvas);
		return new Rect(x1, y1, w1 + x1, h1 + y1);
	}

}
