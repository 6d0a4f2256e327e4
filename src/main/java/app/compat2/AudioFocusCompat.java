/*
 * Requests and abandons audio focus and sets a MediaPlayer's audio usage, taking the stream-based
 * AudioManager calls below API 26 and AudioFocusRequest objects from 26 on. createFocusHandle
 * builds a FocusHandle that holds either the listener and gain or a built request. requestFocus
 * and abandonFocus each read only the fields their own branch expects, so they need a handle made
 * by createFocusHandle on the same device. Both return true only when the system reports
 * AUDIOFOCUS_REQUEST_GRANTED.
 */
package app.compat2;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import androidx.annotation.NonNull;

import logging.Logger;

public abstract class AudioFocusCompat {
  /**
   * Computed once at class load, so a handle and every call that later uses it take the same
   * branch.
   */
  private static final boolean legacyFocus = (Build.VERSION.SDK_INT < 26);

  public static boolean abandonFocus(Context context, FocusHandle fh) {
    int ret;
    if (legacyFocus) {
      ret = getAudioManager(context).abandonAudioFocus(fh.listener);
    } else {
      // The cast depends on the handle coming from the API 26+ branch of createFocusHandle; the
      // three-argument constructor leaves request null.
      ret = getAudioManager(context).abandonAudioFocusRequest((AudioFocusRequest)fh.request);
    }

    Logger.debug("LMediaCompat", "abandonAudioFocus: ret=" + ret);
    return (ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
  }

  public static FocusHandle createFocusHandle(AudioManager.OnAudioFocusChangeListener listener, boolean movieContent, int focusGain) {
    if (legacyFocus) {
      return new FocusHandle(listener, movieContent, focusGain);
    } else {
      AudioAttributes aa = new AudioAttributes.Builder().setUsage(
        AudioAttributes.USAGE_MEDIA
      ).setContentType(
        movieContent? AudioAttributes.CONTENT_TYPE_MOVIE : AudioAttributes.CONTENT_TYPE_MUSIC
      ).build();

      // The builder comes from AudioFocusRequests, so the API 26 class is only touched on this
      // branch. With setWillPauseWhenDucked(true), the listener receives duck losses instead of
      // the system lowering the volume itself.
      AudioFocusRequest af = AudioFocusRequests.newFocusRequestBuilder(
        focusGain
      ).setAudioAttributes(aa).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(listener).build();

      return new FocusHandle(af);
    }
  }

  private static AudioManager getAudioManager(Context mContext) {
    return (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
  }

  public static boolean requestFocus(Context context, FocusHandle fh) {
    int ret;
    if (legacyFocus) {
      // Legacy focus is tied to STREAM_MUSIC, the same stream that setPlayerAudioUsage gives the
      // player on these API levels.
      ret = getAudioManager(context).requestAudioFocus(fh.listener, AudioManager.STREAM_MUSIC, fh.focusGain);
    } else {
      ret = getAudioManager(context).requestAudioFocus((AudioFocusRequest)fh.request);
    }

    Logger.debug("LMediaCompat", "requestAudioFocus: ret=" + ret);
    return (ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
  }

  /**
   * From API 26 the content type follows movieContent the same way it does in the focus request's
   * attributes.
   */
  public static void setPlayerAudioUsage(MediaPlayer player, boolean movieContent) {
    if (legacyFocus) {
      player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    } else {
      AudioAttributes aa = new AudioAttributes.Builder().setUsage(
        AudioAttributes.USAGE_MEDIA
      ).setContentType(
        movieContent? AudioAttributes.CONTENT_TYPE_MOVIE : AudioAttributes.CONTENT_TYPE_MUSIC
      ).build();

      player.setAudioAttributes(aa);
    }
  }

  public static class FocusHandle {
    AudioManager.OnAudioFocusChangeListener listener;
    boolean movieContent;
    int focusGain;
    /**
     * Set only by the one-argument constructor; it is typed as Object and cast back to
     * AudioFocusRequest where it is used.
     */
    Object request;

    public FocusHandle(AudioManager.OnAudioFocusChangeListener listener, boolean movieContent, int focusGain) {
      this.listener = listener;
      this.movieContent = movieContent;
      this.focusGain = focusGain;
    }

    public FocusHandle(@NonNull Object request) {
      this.request = request;
    }
  }
}
