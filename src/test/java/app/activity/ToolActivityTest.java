/*
 * Checks that the tool menu holds exactly one tile per tool activity, and that clicking a tile
 * starts the activity at the index stored in the tile's tag.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ToolActivityTest {
    /**
     * A view whose tag is an Integer counts as a tile, and its children are not searched. Any
     * other group is searched in child order.
     */
    private static void collectTiles(View view, ArrayList<View> tiles) {
        if (view.getTag() instanceof Integer) {
            tiles.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTiles(((ViewGroup) view).getChildAt(i), tiles);
            }
        }
    }

    @Test
    public void eachTileOpensItsTool() {
        ToolActivity activity = Robolectric.buildActivity(ToolActivity.class).setup().get();
        ArrayList<View> tiles = new ArrayList<>();
        collectTiles(activity.getWindow().getDecorView(), tiles);
        // Order matters: a tile's tag is used as an index into this array, so tag 0 must open the
        // crop puzzle tool and tag 9 the SVG rasterizer.
        Class[] tools = {ToolCropPuzzleActivity.class, ToolZipActivity.class, ToolPdfActivity.class, ToolGifActivity.class,
                ToolGifFrameActivity.class, ToolCompareActivity.class, ToolWebCaptureActivity.class,
                ToolVideoCaptureActivity.class, ToolPdfCaptureActivity.class, ToolSvgRasterizerActivity.class};
        // The count check catches tiles that are missing or extra, since the loop below alone
        // would pass with fewer tiles.
        assertEquals(tools.length, tiles.size());
        for (View tile : tiles) {
            tile.performClick();
            // getNextStartedActivity removes the intent it returns, so each loop step sees only
            // the intent its own click started. A tile that starts nothing gives null, and the
            // test ends in a NullPointerException.
            assertEquals(tools[(Integer) tile.getTag()].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
