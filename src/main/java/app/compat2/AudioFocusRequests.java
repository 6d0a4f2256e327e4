/*
 * Creates an AudioFocusRequest.Builder for the given focus gain, and is marked as needing API 26
 * (O).
 */
package app.compat2;

import android.media.AudioFocusRequest;
import android.os.Build;

import androidx.annotation.RequiresApi;

@RequiresApi(Build.VERSION_CODES.O)
public abstract class AudioFocusRequests {

  public static AudioFocusRequest.Builder newFocusRequestBuilder(int focusGain) {
    return new AudioFocusRequest.Builder(focusGain);
  }
}
