/*
 * Collects the details of one image into public fields for display. fromMediaItem fills them from
 * an ImageInfo and the ExifManager it returns, and describeFormat turns the metadata's density
 * values into text.
 */
package app.activity;

import android.content.Context;
import android.net.Uri;
import android.util.Size;

import java.util.ArrayList;

import app.curve.ImageInfo;
import app.exif.ExifManager;
import app.exif.GpsInfo;
import app.exif.IptcTags;
import app.exif.Resolution;
import lib.image.bitmap.LBitmapCodec;

public class ImageItem {
    public ArrayList attributes;
    public String album;
    public long dateTaken;
    public long fileSize;
    public String formatDescription;
    public int height;
    public boolean gpsRedacted;
    public boolean isEditable;
    public GpsInfo metadata;
    public String path;
    public String summary;
    public String title;
    public IptcTags thumbnail;
    public String uri;
    public int width;
    public ArrayList extras;
    public String errorMessage;

    public static String describeFormat(Context context, LBitmapCodec.ImageFormat imageFormat, ExifManager metadata) {
        String result = "";
        Resolution density = metadata.getDensity();
        if (density.isSet()) {
            result = density.formatWithUnits(context);
            Resolution fileDensity = metadata.getFileDensity();
            if (fileDensity.isSet() && !fileDensity.equals(density)) {
                result = result + " ( " + LBitmapCodec.formatName(imageFormat) + ": " + fileDensity.formatWithUnits(context) + " )";
            }
        }
        return result;
    }

    public static ImageItem fromMediaItem(Context context, ImageInfo imageInfo) {
        ImageItem imageItem = new ImageItem();
        Uri uri = imageInfo.getUri();
        String str = "";
        // A missing Uri becomes an empty string rather than null.
        imageItem.uri = uri != null ? uri.toString() : str;
        // Mind the mapping: title holds the path, album the name, path the MIME type, metadata the
        // GPS info and gpsRedacted the canHaveDng result.
        imageItem.title = imageInfo.getPath();
        imageItem.album = imageInfo.getName();
        imageItem.path = imageInfo.getMimeType();
        imageItem.dateTaken = imageInfo.getModifiedTime();
        imageItem.fileSize = imageInfo.getSize();
        // Width and height come from the size returned by getImageSize(false).
        Size imageSize = imageInfo.getImageSize(false);
        imageItem.width = imageSize.getWidth();
        imageItem.height = imageSize.getHeight();
        ExifManager metadata = imageInfo.getMetadata();
        imageItem.metadata = metadata.getGpsInfo();
        imageItem.gpsRedacted = metadata.canHaveDng();
        imageItem.formatDescription = describeFormat(context, imageInfo.getCodec(), metadata);
        imageItem.summary = metadata.getIccName(context);
        imageItem.isEditable = metadata.isWritable();
        imageItem.attributes = metadata.getTagSections2(context);
        imageItem.thumbnail = metadata.getIptcInfo(context);
        imageItem.extras = metadata.getTagSections(context);
        // errorMessage stays null on this path.
        imageItem.errorMessage = null;
        return imageItem;
    }
}
