package lib.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.fastscroll.ItemTouchHelperCallback;

@RunWith(RobolectricTestRunner.class)
public class DraggableAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void dragMovesAnItemAndATapReportsItsPosition() {
        String[] items = {"a", "b", "c", "d"};
        ChoiceListAdapter adapter = new ChoiceListAdapter(new ArrayDataSource(items) {
            @Override
            public String formatItem(Context context, Object item) {
                return (String) item;
            }

            @Override
            public int getMovableStart() {
                return 1;
            }
        });
        final int[] clicked = {-1};
        adapter.setOnItemClickListener(new ChoiceListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                clicked[0] = position;
            }
        });
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        adapter.setDragEnabled(true);
        adapter.attachToRecyclerView(list);
        FrameLayout root = new FrameLayout(context);
        root.addView(list);
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 400, 800);

        ItemTouchHelperCallback callback = new ItemTouchHelperCallback(adapter);
        RecyclerView.ViewHolder b = list.findViewHolderForAdapterPosition(1);
        RecyclerView.ViewHolder a = list.findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder d = list.findViewHolderForAdapterPosition(3);
        callback.onMove(list, b, d);
        assertArrayEquals(new String[]{"a", "c", "d", "b"}, items);
        // The first item is fixed
        assertFalse(callback.onMove(list, d, a));

        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(2, clicked[0]);
    }
}
