/*
 * Refreshes the open zoom menu after the preset editor is confirmed: it relabels each preset
 * button and hides the unused slots, then resets the slider to the view's current scale range and
 * scale.
 */
package app.activity;

import android.view.View;
import android.widget.Button;

import app.storage2.FormatUtils;

class PresetRefreshTask implements Runnable {

    final PresetClickListener clickListener;

    PresetRefreshTask(PresetClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {
        // Buttons are matched to presets by index, so the button array must be at least as long as
        // zoomPresets.
        for (int i = 0; i < clickListener.zoomPanel.zoomPresets.length; i++) {
            int value = clickListener.zoomPanel.zoomPresets[i];
            Button button = clickListener.buttons[i];
            button.setText(FormatUtils.formatPercentLong(value));
            // Unused preset slots hold -1, so their buttons are hidden.
            button.setVisibility(value > 0 ? View.VISIBLE : View.GONE);
        }
        clickListener.slider.setRange(
            (int) (clickListener.zoomPanel.photoView.getMinScale() * 100),
            (int) (clickListener.zoomPanel.photoView.getMaxScale() * 100));
        clickListener.slider.setProgress(Math.round(clickListener.zoomPanel.photoView.getScale() * 100));
    }
}
