/*
 * Renders the source image on a background-coloured card with padding and one or more centred
 * caption lines below it, then scales the card to fit the output bitmap and centres it there. The
 * constructor registers seven parameters in a fixed order, and apply reads them back by index 0 to
 * 6, so the addParam order and the casts in apply must stay in step. apply measures every caption
 * line before drawing anything, so the full card height is known in advance. It then clears the
 * output, paints the background inside the fitted rectangle, and draws the text and the image
 * under a single scale factor.
 */
package app.effects;

import static app.stringkeys.ResourceUtils.getString;
import static java.lang.Math.max;
import static java.lang.Math.min;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import androidx.annotation.NonNull;

import lib.image.filter.ColorOption;
import app.filter.FontOption;
import filter.ImageFilter;
import app.filterbase.IntParam;
import app.filter.TextOption;
import app.shape.EmojiTextUtils;
import app.shape.FontFace;
import app.storage2.TemplateFormatter;
import lib.image.bitmap.BitmapUtils;

import java.util.Map;

class ColorTextFilter extends ImageFilter {

	/**
	 * Reused across apply calls; its colour is set for the background fill and then reset to
	 * opaque white before it draws the image.
	 */
	private final Paint fillPaint;
	/**
	 * Shared text paint; apply sets its size, typeface and colour on every call and clears the
	 * typeface afterwards.
	 */
	private final TextPaint textPaint;

	public ColorTextFilter ( @NonNull Context context, @NonNull String name, @NonNull String caption ) {
		super( context, name, caption );

		addParam( new TextOption( "Description", getString( context, 504 ), "", false, true ) );
		addParam( new IntParam( "TextSize", getString( context, 652 ), 10, 100, 30 ) );
		addParam( new FontOption( "Font", getString( context, 317 ), FontFace.getDefault() ) );
		addParam( new ColorOption( "TextColor", getString( context, 616 ), 0xFF000000, 3 ) );
		addParam( new ColorOption( "BackgroundColor", getString( context, 634 ), 0xFFFFFFFF, 3 ) );
		// Padding amount; apply passes it through the margins setting at index 6 before scaling it
		// by the shorter image side.
		IntParam bgPad = new IntParam( "Thickness", getString( context, 157 ), 0, 2000, 500 );
		bgPad.setScale( 10000 );
		addParam( bgPad );
		addParam( new MarginsSetting( "ThicknessAmount", getString( context, 157 ) + "(%)" ) );

		fillPaint = createPaint();

		TextPaint textPaint = new TextPaint();
		textPaint.setAntiAlias( true );
		textPaint.setDither( false );
		textPaint.setFilterBitmap( true );
		this.textPaint = textPaint;
	}

	@Override
	public int getFlags () {
		return 6145;
	}

	@Override
	public Rect apply( @NonNull Bitmap bmpOrig, @NonNull Bitmap bmpFiltered, boolean preview ) {
		String text = ( (TextOption)getParam( 0 ) ).getText();
		int textSize = ( (IntParam)getParam( 1 ) ).getValue();
		FontFace font = ( (FontOption)getParam( 2 ) ).getFace();
		int textColor = ( (ColorOption)getParam( 3 ) ).getColor();
		int bgColor = ( (ColorOption)getParam( 4 ) ).getColor();
		int bgPad = ( (IntParam)getParam( 5 ) ).getValue();
		MarginsSetting margins = (MarginsSetting)getParam( 6 );

		int bitmapWidth = bmpOrig.getWidth();
		int bitmapHeight = bmpOrig.getHeight();

		int width = bmpFiltered.getWidth();
		int height = bmpFiltered.getHeight();

		// In preview the user's text and padding are ignored, and a fixed sample is drawn at the
		// largest text size.
		if( preview ) {
			text = "TEXT";
			bgPad = 2000;
			textSize = 100;
		}

		// Indexes 0 to 3 give left, top, right and bottom, matching the variables they are
		// assigned to. Until they are scaled below, these values are in units of 1/10000 of the
		// shorter image side.
		int marginLeft = margins.scaleMargin( bgPad, 0 );
		int marginTop = margins.scaleMargin( bgPad, 1 );
		int marginRight = margins.scaleMargin( bgPad, 2 );
		int marginBottom = margins.scaleMargin( bgPad, 3 );

		// The text goes through the formatter with the map held in the "textMap" parameter before
		// it is split. Any line breaks in substituted values therefore also start new caption
		// lines.
		TemplateFormatter formatter = new TemplateFormatter( text );
		//noinspection unchecked
		formatter.setAll( (Map<String, String>)getParameter( "textMap" ) );
		text = formatter.format();

		String[] lines = text.split( "\n" );

		int scaledWidth = min( bitmapWidth, bitmapHeight );

		// Example: on an 800x1200 image the shorter side is 800, so a margin of 500 becomes
		// 800*500/10000 = 40 px.
		marginLeft = ( scaledWidth * marginLeft ) / 10000;
		marginTop = ( scaledWidth * marginTop ) / 10000;
		marginRight = ( scaledWidth * marginRight ) / 10000;
		marginBottom = ( scaledWidth * marginBottom ) / 10000;

		// Text size is a share of the shorter side: with side 800 and size 30 the paint size is
		// 800*30/500 = 48 px, and the preview size 100 gives 160 px.
		textPaint.setTextSize( scaledWidth * textSize / 500.0f );
		textPaint.setTypeface( font != null ? font.getTypeface( getContext() ) : null );
		textPaint.setColor( textColor );

		StaticLayout[] layouts = new StaticLayout[lines.length];
		int layoutHeight = 0;

		for( int j = 0; j < lines.length; j++ ) {
			CharSequence processedText = EmojiTextUtils.processEmoji( lines[j] );
			// Each layout is as wide as the image, so once it is translated by marginLeft the text
			// is centred over the image.
			StaticLayout textLayout = StaticLayout.Builder.obtain( processedText, 0, processedText.length(), textPaint, bitmapWidth )
				.setAlignment( Layout.Alignment.ALIGN_CENTER )
				.setLineSpacing( 1.0f, 0.0f )
				.setIncludePad( true )
				.build();
			// A line too long for the image width would wrap. It is rebuilt from only the
			// characters of its first visual line, so every input line takes exactly one row and
			// the rest is dropped.
			if( textLayout.getLineCount() > 1 ) {
				textLayout = StaticLayout.Builder.obtain( processedText, 0, textLayout.getLineEnd( 0 ), textPaint, bitmapWidth )
					.setAlignment( Layout.Alignment.ALIGN_CENTER )
					.setLineSpacing( 1.0f, 0.0f )
					.setIncludePad( true )
					.build();
			}
			layoutHeight += textLayout.getHeight();
			layouts[j] = textLayout;
		}

		float totalWidth = bitmapWidth + marginLeft + marginRight;
		// The text block sits below the image and its bottom margin, so the summed layout heights
		// are part of the height used for fitting.
		float totalHeight = bitmapHeight + marginTop + marginBottom + layoutHeight + marginBottom;

		// 変換係数を計算
		float mk = min( width / totalWidth, height / totalHeight );

		// mk is the largest uniform scale at which the whole card fits the output. The rounded
		// size is kept at least 1 px, and the offsets centre the card.
		int w = max( Math.round( totalWidth * mk ), 1 );
		int h = max( Math.round( totalHeight * mk ), 1 );

		int ofs_x = ( width - w ) / 2;
		int ofs_y = ( height - h ) / 2;

		Canvas canvas = new Canvas( bmpFiltered );
		// The whole output is cleared to transparent first, so only the fitted rectangle receives
		// pixels.
		canvas.drawColor( 0, PorterDuff.Mode.CLEAR );
		canvas.translate( ofs_x, ofs_y );

		// クリッピング領域のセット
		canvas.clipRect( 0, 0, w, h );

		// 下地の描画
		fillPaint.setColor( bgColor );
		// drawPaint fills everything inside the current clip, which is the fitted rectangle. The
		// paint is then reset to opaque white so the background's alpha does not carry over to the
		// image drawn later.
		canvas.drawPaint( fillPaint );
		fillPaint.setColor( 0xFFFFFFFF );

		canvas.scale( mk, mk, 0.0f, 0.0f );

		float posX = marginLeft;
		// Text starts below the image and both of its vertical margins; each layout moves posY
		// down by its own height.
		float posY = bitmapHeight + marginTop + marginBottom;

		for( int j = 0; j < lines.length; j++ ) {
			int textHeight = layouts[j].getHeight();

			canvas.save();
			canvas.translate( posX, posY );
			layouts[j].draw( canvas );
			canvas.restore();

			posY += textHeight;
		}

		// Clearing the typeface stops the shared paint from keeping the font between calls.
		textPaint.setTypeface( null );

		// The image is drawn after the text, at its margin offset, in the scaled coordinate space.
		BitmapUtils.drawBitmapAntiAlias( canvas, bmpOrig, marginLeft, marginTop, fillPaint, false );

		BitmapUtils.releaseCanvas( canvas );

		// Bounds of the drawn card in output pixels; everything outside them was left transparent.
		return new Rect( ofs_x, ofs_y, w + ofs_x, h + ofs_y );
	}

}
