/*
 * A Task that starts the held intent for a result from the held activity, with request code 2, and
 * does nothing when the intent is null.
 */
package app.launch;

import android.app.Activity;
import android.content.Intent;

final class IntentLauncher extends Task {
  final Activity activity;
  final Intent intent;

  IntentLauncher(Intent intent, Activity activity, int flag) {
    this.intent = intent;
    this.activity = activity;
  }

  @Override
  public final void run() {
    if (intent != null) {
      activity.startActivityForResult(intent, 2);
    }
  }
}
