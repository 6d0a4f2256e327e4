package app.activity;

import android.graphics.Bitmap;

import filter.ImageFilter;

/**
 * One cell of a filter list: the filter and its thumbnail.
 */
public class ImageInfo {
    public ImageFilter info;
    /**
     * The thumbnail drawn for info.
     */
    public Bitmap icon;
}
