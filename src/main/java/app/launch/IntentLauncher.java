package app.launch;

import android.content.Intent;

import ui.ActivityHost;

/**
 * Runs the intent with request code 2; the flag argument to the constructor is ignored.
 */
final class IntentLauncher extends Task {
  final ActivityHost activity;
  final Intent intent;

  IntentLauncher(Intent intent, ActivityHost activity, int flag) {
    this.intent = intent;
    this.activity = activity;
  }

  @Override
  public final void run() {
    // With a null intent, run does nothing and nothing is started.
    if (intent != null) {
      activity.startActivityForResult(intent, 2);
    }
  }
}
