/*
 * Memory cache whose decode step fetches thumbnails from ThumbnailCache at the width and height
 * held here, initializing ThumbnailCache once, on the first decode. When the parent reports a new
 * size that differs from the stored one, the dimensions are replaced and evictAll is called, so
 * later decode calls ask for the new size.
 */
package app.image2;

import android.content.Context;
import android.graphics.Bitmap;

import app.storage.StorageUtils;
import logging.Logger;

public class SizedThumbnailSource extends ImageMemoryCache {
	private final StorageUtils.NoMediaCache noMediaCache = new StorageUtils.NoMediaCache();
	private boolean initialized = false;
    private final Context context;
    private int width;
    private int height;

    public SizedThumbnailSource(Context context, int width, int height) {
    	super(context, 1f);
        // Stores the application context rather than the one passed in, and hands it to
        // ThumbnailCache on every call.
        this.context = context.getApplicationContext();
        this.width = width;
        this.height = height;
    }

    @Override
    public void onCleared() {
    	super.onCleared();
    	
    	noMediaCache.clear();
    	ThumbnailCache.markAccess();
    }

    @Override
    public Bitmap decode(String uri) {
    	if (!initialized) {
    		initialized = true;
    		ThumbnailCache.init(context);
    	}
    	
    	return ThumbnailCache.getThumbnail(context, uri, width, height);
    }
    
    @Override
    public void onSizeChanged(int mainSize, int spareSize) {
    	super.onSizeChanged(mainSize, spareSize);
    	if (mainSize != width || spareSize != height) {
    		Logger.info(this, "setBitmapSize: " + width + "x" + height + " -> " + mainSize + "x" + spareSize);
    		width = mainSize;
    		height = spareSize;
    		evictAll();
    	}
    }
    
}
