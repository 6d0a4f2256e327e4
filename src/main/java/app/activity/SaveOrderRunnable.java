/*
 * Saves the string SelectionDialogs.joinTitles builds from the active sliders under
 * "Color.FilterOrder", where the panel constructor reads it, then lays out the grid again for the
 * current preview mode and refreshes the page.
 */
package app.activity;

import app.database.SettingsDatabase;

class SaveOrderRunnable implements Runnable {
    final OrderClickListener listener;

    SaveOrderRunnable(OrderClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        String order = SelectionDialogs.joinTitles(listener.panel.sliders);
        SettingsDatabase.getInstance().putString(listener.panel.getPanelName() + ".FilterOrder", order);
        listener.panel.layoutGrid(listener.context, listener.panel.isPreviewMode());
        listener.panel.refreshPage();
    }
}
