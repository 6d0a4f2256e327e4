/*
 * Defines the loader operations that ImageMemoryCache calls: loading into a view, cache-hit
 * notice, cancelling, and clearing.
 */
package app.image2;

import android.widget.ImageView;

public abstract class ImageLoader {

    public abstract int cancelAllLoads();

    public abstract void loadImage(ImageMemoryCache cache, String uri, ImageView imageView);

    public abstract boolean loadFromCache(String uri, ImageView imageView);

    public abstract void clear();
}
