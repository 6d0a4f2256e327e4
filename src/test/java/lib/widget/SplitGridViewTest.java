package lib.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplitGridViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void arrangesTheViewsInEitherRowCount() {
        View[] views = new View[5];
        for (int i = 0; i < views.length; i++) {
            views[i] = new View(context);
        }
        SplitGridView grid = new SplitGridView(context, views, 1, 2);
        assertEquals(1, grid.getChildCount());
        assertEquals(5, ((LinearLayout) grid.getChildAt(0)).getChildCount());

        grid.arrangeViews(false);
        assertEquals(2, grid.getChildCount());
        assertEquals(3, ((LinearLayout) grid.getChildAt(0)).getChildCount());
        assertEquals(views[3], ((LinearLayout) grid.getChildAt(1)).getChildAt(0));
    }
}
