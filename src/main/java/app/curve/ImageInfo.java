/*
 * Holds the properties of the current image (name, path, Uri, format, MIME type, byte size,
 * modification time and pixel size) next to an ExifManager with its metadata and a TemplateValues
 * set built from both for display. loadFile fills them from storage and the EXIF load, and loadUri
 * fills them from the Uri alone with the metadata reset. restoreState replays an ImageInfoState
 * that readState built from a Bundle written by saveState. Each of the three ends with
 * updateDisplay, so display follows the latest name and metadata.
 */
package app.curve;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Size;

import androidx.core.os.BundleCompat;

import app.exif.ExifHelper;
import app.exif.ExifManager;
import app.exif.Resolution;
import app.shape.TemplateValues;
import app.storage.StorageUtils;

import lib.image.bitmap.LBitmapCodec;

import java.io.File;
import java.util.List;

public class ImageInfo {

	/**
	 * The metadata of the current image and the values displayed for it.
	 */
	private final ExifManager metadata;
	private final TemplateValues display;

	/**
	 * The image properties.
	 */
	private String name;
	private String path;
	private Uri uri;
	private LBitmapCodec.ImageFormat codec;
	private String mimeType;
	private long size;
	private long modifiedTime;
	private int width;
	private int height;
	
	public ImageInfo() {
		this.metadata = new ExifManager();
		this.display = new TemplateValues();
	}
	
	public ExifManager getMetadata() {
		return this.metadata;
	}
	
	public long getModifiedTime() {
		return this.modifiedTime;
	}

	public long getSize() {
		return this.size;
	}

	public LBitmapCodec.ImageFormat getCodec() {
		return this.codec;
	}

	/**
	 * With swapped set and an orientation ExifHelper reports as rotated by 90, width and height
	 * trade places; e.g. a 4000 x 3000 image tagged that way gives 3000 x 4000.
	 */
	public Size getImageSize(boolean swapped) {

		if (swapped && ExifHelper.isRotatedBy90(this.metadata.getOrientation())) {
			return new Size(this.height, this.width);
		}
		return new Size(this.width, this.height);
	}

	public String getMimeType() {
		return this.mimeType;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}
	
	public TemplateValues getDisplay() {
		return this.display;
	}

	public Uri getUri() {
		return this.uri;
	}

	public void loadFile(Context context, Uri uri, int imageWidth, int imageHeight) {
		StorageUtils.FileInfo info = StorageUtils.getFileInfo(context, uri, 14L);

		this.uri = uri;
		this.path = StorageUtils.getPathFromUri(context, uri);
		this.name = info.name;
		this.size = info.size;
		this.modifiedTime = info.lastModified;

		// For content Uris with no usable modification time, a path starting with a slash is read
		// from the file system instead.
		if (ContentResolver.SCHEME_CONTENT.equals( uri.getScheme())) {
			if (this.modifiedTime <= 0 && this.path != null && this.path.startsWith("/")) { // local absolute path
				this.modifiedTime = new File(this.path).lastModified();
			}
		}
		// Pixel size comes from the caller, not from the file.
		this.width = imageWidth;
		this.height = imageHeight;

		// load EXIF data
		this.metadata.load(context, uri);

		// A format found by the EXIF load decides the MIME type; otherwise StorageUtils is asked,
		// and a null or empty answer becomes image/unknown.
		this.codec = this.metadata.getFormat();
		if (this.codec != LBitmapCodec.ImageFormat.UNKNOWN) {
			this.mimeType = LBitmapCodec.mimeType(this.codec);
		} else {
			this.mimeType = StorageUtils.getMimeType(context, uri);
		}

		if (this.mimeType == null || this.mimeType.isEmpty()) {
			this.mimeType = "image/unknown";
		}

		this.updateDisplay();
	}

	/**
	 * Nothing is read from storage here: the name is the last path segment or an empty string,
	 * format and MIME type are unknown, size and time are 0 and the metadata is reset.
	 */
	public void loadUri(Uri uri, int imageWidth, int imageHeight) {
		this.uri = uri;
		this.path = null;

		// get filename only
		List<String> segments = uri.getPathSegments();
		if (segments != null && segments.size() > 0) {
			this.name = segments.get(segments.size() - 1);
		} else {
			this.name = null;
		}
		if (this.name == null) {
			this.name = "";
		}

		this.codec = LBitmapCodec.ImageFormat.UNKNOWN;
		this.mimeType = "image/unknown";
		this.size = 0;
		this.modifiedTime = 0;
		this.width = imageWidth;
		this.height = imageHeight;
		this.metadata.reset();

		this.updateDisplay();
	}

	/**
	 * Values read back by readState and applied by restoreState.
	 */
	public static class ImageInfoState {
		Uri uri;
		String path;
		String name;
		String format;
		String mimeType;

		long size;
		long modifiedTime;

		int width;
		int height;
		
		String metaPath;
		
		String density;
		String densityFile;
		String densityCurrent;
	}
	
	/**
	 * A Bundle without i.uri yields null; a missing name becomes empty and a missing MIME type
	 * image/unknown, while missing numbers read as 0.
	 */
	public ImageInfoState readState(Bundle in) {
		Uri uri = BundleCompat.getParcelable(in, "i.uri", Uri.class);
		if (uri == null) {
			return null;
		}
		
		ImageInfoState s = new ImageInfoState();
		s.uri = uri;
		s.path = in.getString("i.path");
		s.name = in.getString("i.name");
		if (s.name == null) {
			s.name = "";
		}
		s.format = in.getString("i.format");
		s.mimeType = in.getString("i.mimeType");
		if (s.mimeType == null || s.mimeType.isEmpty()) {
			s.mimeType = "image/unknown";
		}

		s.size = in.getLong("i.size");
		s.modifiedTime = in.getLong("i.modifiedTime");

		s.width = in.getInt("i.width");
		s.height = in.getInt("i.height");

		// saveState does not write this key, so it is null unless the Bundle carries it, and
		// restoreState then resets the metadata instead of loading a file.
		s.metaPath = in.getString("r.metaPath");
		s.density = in.getString("i.density");
		s.densityFile = in.getString("i.densityFile");
		s.densityCurrent = in.getString("i.densityCurrent");
		
		return s;
	}

	public void restoreState(Context context, ImageInfoState state) {
		this.uri = state.uri;
		this.path = state.path;

		this.name = state.name;
		// The stored format name is turned back into an ImageFormat by
		// LBitmapCodec.formatFromName.
		this.codec = LBitmapCodec.formatFromName( state.format);
		this.mimeType = state.mimeType;

		this.size = state.size;
		this.modifiedTime = state.modifiedTime;

		this.width = state.width;
		this.height = state.height;

		if (state.metaPath  != null) {
			this.metadata.load( context, Uri.fromFile(new File(state.metaPath)));
		} else {
			this.metadata.reset();
		}
		// Densities are parsed from their serialized strings; the same Resolution object is parsed
		// again for the current density passed to setIptcDensity.
		Resolution density = new Resolution();
		density.parse( state.density);
		Resolution densityFile = new Resolution();
		densityFile.parse(state.densityFile);
		this.metadata.setDensities( density, densityFile);
		density.parse( state.densityCurrent);
		this.metadata.setIptcDensity(density);
		
		this.updateDisplay();
	}
	
	/**
	 * Only the three densities are saved from the metadata, as serialized strings for restoreState
	 * to parse.
	 */
	public void saveState(Bundle out) {
		out.putParcelable("i.uri", this.uri);
		out.putString("i.path", this.path);

		out.putString("i.name", this.name);
		out.putString("i.format", LBitmapCodec.formatName( this.codec));
		out.putString("i.mimeType", this.mimeType);

		out.putLong("i.size", this.size);
		out.putLong("i.modifiedTime", this.modifiedTime);

		out.putInt("i.width", this.width);
		out.putInt("i.height", this.height);
		
		out.putString("i.density", this.metadata.getDensity().serialize());
		out.putString("i.densityFile", this.metadata.getFileDensity().serialize());
		out.putString("i.densityCurrent", this.metadata.getOutputDensity().serialize());
	}

	/**
	 * Updates the display metadata collection with the current image metadata (from memory)
	 */
	public void updateDisplay() {
		// Cleared first so nothing from the previous image survives the merge.
		this.display.clear();

		this.display.setName(this.name);
		this.display.merge(this.metadata);
	}
}
