/*
 * When clicked, this listener stores the warp editor's current spec under the key "data" in a new
 * preset entry. It then opens the preset list for "Object.Text.Warp" with that entry, passing a
 * SaveCallback bound to this listener. Its fields are kept for that callback, which applies a
 * picked preset and then resyncs the page and both panels.
 */
package app.shape;

import android.content.Context;
import android.view.View;

import app.database.SettingsDatabase;
import app.filename.PresetListDialog;
import lib.widget.ScrollContainer;

class SaveClickListener implements View.OnClickListener {

    final WarpView warpView;
    final Context context;
    final ScrollContainer scrollContainer;
    final TextWarpDialog.WarpPointsView pointsView;
    final TextWarpDialog.WarpOptionsView optionsView;

    SaveClickListener(final WarpView _warpView, final Context _context, final ScrollContainer _scrollContainer, final TextWarpDialog.WarpPointsView _pointsView, final TextWarpDialog.WarpOptionsView _optionsView) {
        warpView = _warpView;
        context = _context;
        scrollContainer = _scrollContainer;
        pointsView = _pointsView;
        optionsView = _optionsView;
    }

    @Override
    public void onClick(View view) {
        SettingsDatabase.PresetEntry entry2 = new SettingsDatabase.PresetEntry();
        entry2.putString("data", warpView.getWarp().toSpec());
        new PresetListDialog(context, "Object.Text.Warp").showPresetPicker(new SaveCallback(this), entry2);
    }
}
