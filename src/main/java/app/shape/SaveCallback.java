package app.shape;

import app.database.SettingsDatabase;
import app.filename.PresetListDialog;

/**
 * Applies a picked preset to the preview warp and brings the page and both option views in line
 * with it.
 */
class SaveCallback implements PresetListDialog.OnPresetPickedListener {

    final SaveClickListener listener;

    SaveCallback(SaveClickListener _listener) {
        listener = _listener;
    }

    @Override
    public void onPicked(SettingsDatabase.PresetEntry entry) {
        // A missing "data" value is passed on as "", so the result depends on how setFromString
        // treats empty input.
        String data = entry.getString("data", "");

        listener.warpView.getWarp().setFromString(data);

        int m = listener.warpView.getWarp().getType();
        // Chooses the page from the loaded mode. This also fires the page listener, which writes
        // the mode back.
        listener.scrollContainer.setCurrentItemSmooth(m != 1 ? 0 : 1, false);

        listener.warpView.refreshSpline();
        listener.pointsView.refresh();
        listener.optionsView.refresh();
    }
}
