/*
 * Checks scrollToPositionVisible on a horizontal-factory RecyclerView given a vertical
 * LinearLayoutManager, with 100 rows 50 pixels high in a 400x500 area, so ten rows fit fully at a
 * time. Also checks the number helpers on a no-suggestions EditText. Each layout pass first idles
 * the looper so posted scrolls apply before positions are read.
 */
package lib.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {
    /**
     * Material Components light theme wrapped around the application, used as the layout manager's
     * context.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            com.google.android.material.R.style.Theme_MaterialComponents_Light);

    /**
     * Runs queued main-looper work, then forces an exact 400x500 measure and layout so positions
     * can be read right away.
     */
    private static void layout(View view) {
        ShadowLooper.idleMainLooper();
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 500);
    }

    @Test
    public void scrollToPositionVisibleScrollsOnlyUntilTheTargetShows() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecyclerView list = ViewUtils.createHorizontalRecyclerView(activity);
        // Attached, so that the posted scrolls run
        activity.setContentView(list);
        LinearLayoutManager manager = new LinearLayoutManager(context);
        list.setLayoutManager(manager);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(400, 50));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 100;
            }
        });
        layout(list);
        // 500 pixels of 50-pixel rows show rows 0 to 9 fully.
        assertEquals(9, manager.findLastCompletelyVisibleItemPosition());

        ViewUtils.scrollToPositionVisible(list, 30);
        layout(list);
        // Brought in at the bottom edge, not scrolled to the top
        assertEquals(30, manager.findLastCompletelyVisibleItemPosition());

        ViewUtils.scrollToPositionVisible(list, 5);
        layout(list);
        // Row 5 is above the view, so it is brought to the top edge and becomes the first fully
        // visible row.
        assertEquals(5, manager.findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void numberFieldsFallBackToTheDefault() {
        EditText field = ViewUtils.createNoSuggestionsEditText(context);
        field.setText(" 42 ");
        // Surrounding spaces are ignored, so " 42 " gives 42.
        assertEquals(42, ViewUtils.getIntText(field, 7));
        field.setText("4x");
        // Text that does not parse as a whole gives the default 7.
        assertEquals(7, ViewUtils.getIntText(field, 7));
        ViewUtils.moveCursorToEnd(field);
        // The cursor lands after the two characters of "4x".
        assertTrue(field.getSelectionStart() == 2);
    }
}
