package lib.widget;

import android.content.Context;
import android.widget.HorizontalScrollView;

/**
 * The app's horizontal scroller, as ViewUtils creates it.
 */
public class AppHorizontalScrollView extends HorizontalScrollView {
    public AppHorizontalScrollView(Context context) {
        // Only the context constructor exists, so it cannot be inflated from XML.
        super(context);
    }
}
