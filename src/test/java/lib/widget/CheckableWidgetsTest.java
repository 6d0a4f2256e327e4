package lib.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CheckableWidgetsTest {
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            com.google.android.material.R.style.Theme_MaterialComponents_Light);

    @Test
    public void checkBoxListKeepsWhatTheUserTicks() {
        CheckableListAdapter adapter = new CheckableListAdapter() {
            @Override
            protected String getItemText(Context context, Object item) {
                return (String) item;
            }
        };
        adapter.addItems(Arrays.asList("a", "b"), false);
        adapter.addItem("c", true);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);

        CheckBox second = (CheckBox) list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("b", second.getText().toString());
        second.performClick();
        assertEquals(Arrays.asList("b", "c"), adapter.getCheckedItems());
        assertEquals(Arrays.asList("a"), adapter.getUncheckedItems());
        adapter.setAllChecked(false);
        assertFalse(adapter.hasCheckedItems());
    }

    @Test
    public void aRowIsCheckedThroughItsCheckableChild() {
        CheckableLinearLayout row = new CheckableLinearLayout(context);
        CheckableItemView cell = new CheckableItemView(context);
        cell.setId(View.generateViewId());
        row.addView(cell);
        row.setCheckableId(cell.getId());
        row.setChecked(true);
        assertTrue(cell.isChecked());
        row.toggle();
        assertFalse(row.isChecked());
    }
}
