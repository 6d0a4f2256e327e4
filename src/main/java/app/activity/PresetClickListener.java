/*
 * Opens the zoom panel's preset editor when clicked, handing it a refresh task that redraws these
 * preset buttons and this slider once the editor is confirmed.
 */
package app.activity;

import android.view.View;
import android.widget.Button;

import lib.widget.LabeledSlider;

class PresetClickListener implements View.OnClickListener {

    final ZoomPanel zoomPanel;
    final Button[] buttons;
    final LabeledSlider slider;

    PresetClickListener(ZoomPanel zoomPanel, Button[] buttons, LabeledSlider slider) {
        this.zoomPanel = zoomPanel;
        this.buttons = buttons;
        this.slider = slider;
    }

    @Override
    public void onClick(View view) {
        zoomPanel.showPresetEditor(new PresetRefreshTask(this));
    }
}
