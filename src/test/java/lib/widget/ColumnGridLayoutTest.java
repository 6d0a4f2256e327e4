package lib.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void placesChildrenInEqualColumnsRowByRow() {
        ColumnGridLayout grid = new ColumnGridLayout(context);
        grid.setColumnCount(2);
        grid.setSpacing(10, 20);
        for (int i = 0; i < 3; i++) {
            View cell = new View(context);
            cell.setMinimumHeight(30 + i * 10);
            grid.addView(cell, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        grid.measure(View.MeasureSpec.makeMeasureSpec(210, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Rows of 40 and 50 with 20 between
        assertEquals(110, grid.getMeasuredHeight());
        grid.layout(0, 0, 210, 110);
        View second = grid.getChildAt(1);
        assertEquals(110, second.getLeft());
        assertEquals(100, second.getWidth());
        assertEquals(60, grid.getChildAt(2).getTop());
    }
}
