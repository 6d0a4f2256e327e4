package ui.drawable;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaddedDrawableTest {

    @Test
    public void contentSitsInsideInsetBorderAndRadius() {
        PaddedDrawable drawable = new PaddedDrawable(5, 2, Color.WHITE);
        drawable.setInsets(3);
        Rect padding = new Rect();
        drawable.getPadding(padding);
        assertEquals(new Rect(10, 10, 10, 10), padding);
    }
}
