/*
 * Draws an image chosen by URI over the source bitmap, with offset, opacity and fit, fill or
 * stretch scaling. The overlay is decoded only for full renders and cached together with its URI,
 * so later renders with the same URI reuse the bitmap; changing the URI or resetting recycles it.
 * Previews skip decoding and mark the overlay area with a translucent band. The EXIF orientation
 * read at decode time drives the sample size and the rotation and mirroring used when drawing.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;

import java.io.InputStream;

import app.exif.ExifHelper;
import app.image.BitmapCodecFilter;
import logging.Logger;
import filter.ChoiceParam;
import filter.ImageFilter;
import app.filterbase.IntParam;
import app.param.TextEntry;
import app.stringkeys.ResourceUtils;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;

class ImageOverlayFilter extends ImageFilter {
	
	private final Paint paint;
	/**
	 * Decoded overlay, or null when no image is set. This filter owns it and recycles it when it
	 * is replaced or reset.
	 */
	private Bitmap imageBitmap;
	/**
	 * EXIF orientation of the current overlay. loadBitmap sets it; computeSampleSize and apply
	 * read it.
	 */
	private int orientation;
	private Uri imageUri;
	/**
	 * Reused for every draw and reset before being rebuilt.
	 */
	private Matrix imageMatrix = new Matrix();
	
	public ImageOverlayFilter(Context context, String parentCategoryName, String categoryName) {
		super(
				context,
				parentCategoryName,
				categoryName
		);
		
		addParam(new TextEntry("ImageUri", ResourceUtils.getString(context, 505), Uri.parse("file://")));
		
		addParam(new IntParam("PositionX", ResourceUtils.getString(context, 117) + "(X)", -500, 500, 0));
		
		addParam(new IntParam("PositionY", ResourceUtils.getString(context, 117) + "(Y)", -500, 500, 0));
		
		addParam(new IntParam("Opacity", ResourceUtils.getString(context, 103), 0, 255, 255));
		
		addParam(new ChoiceParam(
				"ScaleMode",
				ResourceUtils.getString(context, 131),
				new ChoiceParam.ChoiceOption[]{
						new ChoiceParam.ChoiceOption("Fit", ResourceUtils.getString(context, 132)),
						new ChoiceParam.ChoiceOption("Fill", ResourceUtils.getString(context, 133)),
						new ChoiceParam.ChoiceOption("Stretch", ResourceUtils.getString(context, 134)),
				},
				0
		));
		
		this.paint = createPaint();
		this.imageUri = Uri.parse("file://");
		this.imageBitmap = null;
	}
	
	private void loadBitmap(Uri uri, final int reqWidth, final int reqHeight) throws LException {
		// The orientation must be read before decoding, because computeSampleSize uses it while
		// the decode runs.
		this.orientation = ExifHelper.getOrientationFromUri(getContext(), uri);
		
		this.imageBitmap = BitmapUtils.decodeUriDefaultSample(getContext(), uri, Bitmap.Config.ARGB_8888, false, new BitmapUtils.DecodeCallback() {
			@Override
			public boolean shouldDecode(LBitmapCodec.ImageFormat fmt, InputStream is) {
				return BitmapCodecFilter.isSupported(this, fmt, is);
			}
			
			@Override
			public boolean shouldDecodeSize(LBitmapCodec.ImageFormat fmt, int p1, int p2) {
				return true;
			}
			
			@Override
			public int computeSampleSize(int p1, int p2) {
				int inSampleSize;
				
				// For images rotated by 90 degrees, the decoded width and height are swapped
				// before comparing with the requested size. This makes sampling match the size the
				// image will have once drawn.
				if (ExifHelper.isRotatedBy90(orientation))
					inSampleSize = BitmapUtils.calculateInSampleSize(p2, p1, reqWidth, reqHeight);
				else
					inSampleSize = BitmapUtils.calculateInSampleSize(p1, p2, reqWidth, reqHeight);
				
				return inSampleSize;
			}
		});
	}
	
	private void updateImage(Uri value, int width, int height) throws LException {
		// Same URI as the cached one: keep the current bitmap and skip decoding.
		if (value.equals(this.imageUri))
			return;
		
		this.imageUri = value;
		if (this.imageBitmap != null) {
			BitmapUtils.recycleBitmap(this.imageBitmap);
			this.imageBitmap = null;
		}
		
		if ("file://".equals(imageUri.toString())) {
			return;
		}
		
		loadBitmap(value, width, height);
	}
	
	@Override
	protected void onReset() {
		// Clearing the cached URI forces the next full render to decode again, even if the
		// parameter is unchanged.
		this.imageUri = Uri.parse("file://");
		if (this.imageBitmap != null) {
			BitmapUtils.recycleBitmap(this.imageBitmap);
			this.imageBitmap = null;
		}
	}
	
	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean preview) throws LException {
		// This local shadows the field of the same name. updateImage compares it against the field
		// to decide whether to reload.
		Uri imageUri = ((TextEntry) getParam(0)).getUri();
		int positionX = ((IntParam) getParam(1)).getValue();
		int positionY = ((IntParam) getParam(2)).getValue();
		int opacity = ((IntParam) getParam(3)).getValue();
		int scaleMode = ((ChoiceParam) getParam(4)).getSelectedIndex();
		
		Canvas canvas = new Canvas(dst);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		
		// Alpha is reset because the shared paint still holds the overlay opacity from the
		// previous full render.
		paint.setAlpha(255);
		
		BitmapUtils.drawBitmapAntiAlias(canvas, src, 0, 0, paint, false);
		
		if (preview) {
			int w = dst.getWidth();
			int h = dst.getHeight();
			
			// The preview covers the middle 60 percent of the width, from 0.2w to 0.8w, with a
			// translucent blue band. The shared paint is then set back to opaque white.
			paint.setColor(0x802196f3);
			canvas.drawRect(w * 0.2f, 0, w * 0.8f, h, paint);
			
			paint.setColor(0xffffffff);
		} else {
			int w = dst.getWidth();
			int h = dst.getHeight();
			
			try {
				// Decoding targets the destination size. A failure is logged and rethrown to the
				// caller.
				updateImage(imageUri, w, h);
			} catch (LException e) {
				Logger.error(e);
				throw e;
			}
			
			if (imageBitmap != null && !imageBitmap.isRecycled()) {
				// position
				float offsetX = (float) w * positionX / 1000.0f;
				float offsetY = (float) h * positionY / 1000.0f;
				
				canvas.translate(offsetX, offsetY);
				
				int imageW = imageBitmap.getWidth();
				int imageH = imageBitmap.getHeight();
				
				imageMatrix.reset();
				
				float scaleX, scaleY;
				
				// The base scales map the image onto the output. For a 90-degree rotation the
				// image width is fitted to the output height, and the height to the width.
				if (ExifHelper.isRotatedBy90(orientation)) {
					scaleX = w / (float) imageH;
					scaleY = h / (float) imageW;
				} else {
					scaleX = w / (float) imageW;
					scaleY = h / (float) imageH;
				}
				
				// scale: 1 = fill, 2 = stretch, otherwise fit
				if (scaleMode == 1) {
					scaleX = Math.max(scaleX, scaleY);
					scaleY = scaleX;
				} else if (scaleMode != 2) {
					scaleX = Math.min(scaleX, scaleY);
					scaleY = scaleX;
				}
				
				// rotate
				float angle = ExifHelper.getRotationDegrees(orientation);
				// The matrix steps run in this order: rotate about the image centre, move that
				// centre to the output centre, then scale about the output centre. Mirrored
				// orientations use a negative x scale.
				imageMatrix.postRotate(angle, imageW / 2.f, imageH / 2.f);
				// centered in view
				imageMatrix.postTranslate(w / 2.f - imageW / 2.f, h / 2.f - imageH / 2.f);
				
				// flip horizontally
				if (ExifHelper.isMirrored(orientation))
					scaleX = -scaleX;
				
				imageMatrix.postScale(scaleX, scaleY, w / 2.f, h / 2.f);
				
				// Opacity applies only to the overlay; the source was already drawn at full alpha.
				paint.setAlpha(opacity);
				
				BitmapUtils.drawBitmapMatrix(canvas, imageBitmap, imageMatrix, paint, false);
			}
		}
		
		BitmapUtils.releaseCanvas(canvas);
		
		
		return null;
	}
	
	@Override
	public int getFlags() {
		return 7;
	}
}
