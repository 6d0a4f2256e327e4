/*
 * When run, it copies the crop view's current mode text onto the listener's button label.
 */
package app.activity;

class ModeRefreshTask implements Runnable {
    final ModeClickListener listener;

    ModeRefreshTask(ModeClickListener listener) {
        this.listener = listener;
    }

    public void run() {
        listener.button.setText(listener.activity.cropView.getModeText());
    }
}
