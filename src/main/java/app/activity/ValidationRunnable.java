/*
 * Background step of the overwrite check. It loads existing-file data for the output path into the
 * settings' checker. A thrown LException goes into errors[0] for ValidationCallback.
 */
package app.activity;

import lib.exception.LException;

class ValidationRunnable implements Runnable {
    final StartButtonListener listener;
    final String path;
    final LException[] errors;

    ValidationRunnable(StartButtonListener listener, String path, LException[] errors) {
        this.listener = listener;
        this.path = path;
        this.errors = errors;
    }

    @Override
    public void run() {
        try {
            listener.settings.existingFileChecker.load(listener.activity, path);
        } catch (LException e) {
            errors[0] = e;
        }
    }
}
