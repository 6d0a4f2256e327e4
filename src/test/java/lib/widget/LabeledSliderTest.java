package lib.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LabeledSliderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void reportsChangesAndSplitsThePivotRangeInTwoHalves() {
        final List<String> events = new ArrayList<>();
        LabeledSlider slider = new LabeledSlider(context);
        slider.setPivotRange(3000, 6500, 17000);
        slider.setStepBase(200);
        slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onSliderStart(LabeledSlider s) {
                events.add("start");
            }

            @Override
            public void onSliderStop(LabeledSlider s) {
                events.add("stop");
            }

            @Override
            public String formatLabel(int value) {
                return null;
            }

            @Override
            public void onProgressChanged3(LabeledSlider s, int progress, boolean fromUser) {
                events.add(progress + (fromUser ? " user" : ""));
            }
        });
        slider.setProgress(6500);
        // One bar position is 10500/200 above the pivot and 3500/200 below it
        assertEquals(53, slider.getStep(true));
        assertEquals(18, slider.getStep(false));

        SeekBar bar = (SeekBar) ((ViewGroup) slider.getChildAt(1)).getChildAt(0);
        assertEquals(400, bar.getMax());
        assertEquals(200, bar.getProgress());
        SeekBar.OnSeekBarChangeListener barListener = Shadows.shadowOf(bar).getOnSeekBarChangeListener();
        barListener.onStartTrackingTouch(bar);
        barListener.onProgressChanged(bar, 400, true);
        barListener.onStopTrackingTouch(bar);
        assertEquals(17000, slider.getProgress());
        assertEquals("[6500, start, 17000 user, stop]", events.toString());
    }
}
