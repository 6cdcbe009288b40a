/*
 * Turns playback commands into MediaControllerCompat transport calls and reports session playback
 * changes to JavaScript as "playbackState" events. All callers share one instance. The context
 * must be set first; then connectToSession, called by TheMusicPlayer once its browser connects,
 * builds the media controller and registers the callback. Until that happens, every command except
 * stopSong logs an error and does nothing, and stopSong returns silently. Each state change is
 * mapped to a string and sent together with the provider's current id, its shuffle and loop
 * settings, and the track duration.
 */
package com.fenrotra.player;

import android.content.Context;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;

public class TheMusicController implements TheMusicPlayer.MusicCCPlayerListener {
  private static TheMusicController mMusicController =
    new TheMusicController();

  private String TAG = "TheMusicController";

  /**
   * Used only to build the media controller, so it must be set before connectToSession runs.
   */
  Context mContext;
  /**
   * Null until connectToSession succeeds; the null check in each command depends on this.
   */
  MediaControllerCompat mMediaController;
  /**
   * Needed by sendReactEvent, and every playback state event goes through that method, so it must
   * be set before the session starts reporting.
   */
  ReactApplicationContext mReactContext;

  public void setContext(Context context) {
    mContext = context;
  }

  /**
   * Plays by media id through the session; the id is not checked against the provider's catalogue
   * here.
   */
  public void playMusic(String mediaId) {
    if (mMediaController == null) {
      Crashlytics.log(Log.ERROR, TAG, "MediaControllerCompat is not setup yet");
      return;
    }

    MediaControllerCompat.TransportControls controls =
      mMediaController.getTransportControls();

    controls.playFromMediaId(mediaId, null);
  }

  public void pauseSong() {
    if (mMediaController == null) {
      Crashlytics.log(Log.ERROR, TAG, "MediaControllerCompat is not setup yet");
      return;
    }

    MediaControllerCompat.TransportControls controls =
      mMediaController.getTransportControls();

    controls.pause();
  }

  public void stopSong() {
    if (mMediaController == null) {
      return;
    }

    MediaControllerCompat.TransportControls controls =
      mMediaController.getTransportControls();

    controls.stop();
  }

  public void resumeSong() {
    if (mMediaController == null) {
      Crashlytics.log(Log.ERROR, TAG, "MediaControllerCompat is not setup yet");
      return;
    }

    MediaControllerCompat.TransportControls controls =
      mMediaController.getTransportControls();

    controls.play();
  }

  public void playNextSong() {
    if (mMediaController == null) {
      Crashlytics.log(Log.ERROR, TAG, "MediaControllerCompat is not setup yet");
      return;
    }

    MediaControllerCompat.TransportControls controls =
      mMediaController.getTransportControls();

    controls.skipToNext();
  }

  public void playPrevSong() {
    if (mMediaController == null) {
      Crashlytics.log(Log.ERROR, TAG, "MediaControllerCompat is not setup yet");
      return;
    }

    MediaControllerCompat.TransportControls controls =
      mMediaController.getTransportControls();

    controls.skipToPrevious();
  }

  public void seekTo(long pos) {
    if (mMediaController == null) {
      Crashlytics.log(Log.ERROR, TAG, "MediaControllerCompat is not setup yet");
      return;
    }

    MediaControllerCompat.TransportControls controls =
      mMediaController.getTransportControls();

    controls.seekTo(pos);
  }

  public void setReactContext(ReactApplicationContext context) {
    mReactContext = context;
  }

  /**
   * Emission is posted to the React JS queue thread instead of running on the thread that
   * delivered the media callback.
   */
  private void sendReactEvent(final String eventName, @Nullable final WritableMap params) {
    mReactContext.runOnJSQueueThread(new Runnable() {

      @Override
      public synchronized void run() {
        mReactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit(eventName, params);
      }
    });
  }

  @Override
  public void connectToSession(MediaSessionCompat.Token token) {
    Crashlytics.log(Log.DEBUG, TAG, "connectToSession : " + token);
    if (mContext == null) {
      Crashlytics.log(Log.ERROR, TAG, "Context is not set");
      return;
    }

    try {
      // Creating the controller can throw RemoteException; on failure the field is left unchanged,
      // so commands keep behaving as before.
      mMediaController = new MediaControllerCompat(mContext, token);
      // Registering the callback is what makes later state changes reach JavaScript; without it,
      // commands still work but no events are sent.
      mMediaController.registerCallback(mMediaControllerCallback);
    } catch (RemoteException e) {
      Crashlytics.log(Log.ERROR, TAG, "Failed to create MediaControllerCompat");
    }
  }

  private final MediaControllerCompat.Callback mMediaControllerCallback =
    new MediaControllerCompat.Callback() {
      // Callbacks other than the playback state change only log; they change no state and send
      // nothing to JavaScript.
      @Override
      public void onAudioInfoChanged(MediaControllerCompat.PlaybackInfo info) {
        Crashlytics.log(Log.DEBUG, TAG, "onAudioInfoChanged");
      }

      @Override
      public void onSessionEvent(String event, Bundle extras) {
        Crashlytics.log(Log.DEBUG, TAG, "onSessionEvent");
      }

      @Override
      public void onPlaybackStateChanged(PlaybackStateCompat state) {
        Crashlytics.log(Log.DEBUG, TAG, "onPlaybackStateChanged");

        // A null state produces no event.
        if (state == null) {
          return;
        }
        String stateStr = "none";
        // Starts from the provider's current id; the error and stopped cases below blank it so
        // that JavaScript sees no current track.
        String curChecksum = TheMusicProvider.GetInstance().getCurrentMediaId();

        switch (state.getState()) {
        case PlaybackState.STATE_PLAYING:
          stateStr = "playing";
          break;
        case PlaybackState.STATE_PAUSED:
          stateStr = "paused";
          break;
        case PlaybackState.STATE_FAST_FORWARDING:
          stateStr = "fast-forwarding";
          break;
        case PlaybackState.STATE_BUFFERING:
          stateStr = "buffering"; // Not sure this is same with LOADING
          break;
        case PlaybackState.STATE_CONNECTING:
          stateStr = "connecting"; // Not sure this is same with LOADING
          break;
        case PlaybackState.STATE_ERROR:
          stateStr = "error";
          // An error also issues skipToNext through playNextSong, so playback moves on while
          // JavaScript still receives the error state with an empty checksum.
          curChecksum = "";

          // TODO : 강제로 다음 곡 플레이
          playNextSong();
          break;
        case PlaybackState.STATE_NONE:
          stateStr = "none";
          break;
        case PlaybackState.STATE_REWINDING:
          stateStr = "rewinding";
          break;
        case PlaybackState.STATE_SKIPPING_TO_NEXT:
          stateStr = "skipping-to-next";
          break;
        case PlaybackState.STATE_SKIPPING_TO_PREVIOUS:
          stateStr = "skipping-to-previous";
          break;
        case PlaybackState.STATE_SKIPPING_TO_QUEUE_ITEM:
          stateStr = "skipping-to-queue-item";
          break;
        case PlaybackState.STATE_STOPPED:
          stateStr = "stopped";
          curChecksum = "";
          break;
        // States not listed keep the initial "none".
        default:
          break;
        }

        Crashlytics.log(Log.DEBUG, TAG, "stateStr : " + stateStr + ", curChecksum : " + curChecksum );
        boolean shuffle = TheMusicProvider.GetInstance().getShuffle();
        int loop = TheMusicProvider.GetInstance().getLoop();

        int duration = 0;
        // Duration stays 0 when there is no current id or when the provider has no metadata for
        // it; for example, a stopped state reports duration 0 even if a track was loaded.
        if (curChecksum != null && curChecksum.length() > 0) {
          MediaMetadataCompat metadata = TheMusicProvider.GetInstance().getMetadata(curChecksum);
          if (metadata != null) {
            duration = (int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
          }
        }

        WritableMap params = Arguments.createMap();
        params.putString("state", stateStr);
        // Position and duration are longs narrowed to int for the React map.
        params.putInt("position", (int) state.getPosition());
        params.putInt("duration", duration);
        params.putString("checksum", curChecksum);
        params.putBoolean("shuffle", shuffle);
        params.putInt("loop", loop);

        // One event is emitted per state change, carrying state, position, duration, checksum,
        // shuffle and loop.
        sendReactEvent("playbackState", params);
      }

      @Override
      public void onMetadataChanged(MediaMetadataCompat metadata) {
        Crashlytics.log(Log.DEBUG, TAG, "onMetadataChanged, metadata : " + metadata);
      }

      @Override
      public void binderDied () {
        Crashlytics.log(Log.DEBUG, TAG, "binderDied");
      }

      @Override
      public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
        Crashlytics.log(Log.DEBUG, TAG, "onQueueChanged");
      }

      @Override
      public void onQueueTitleChanged(CharSequence title) {
        Crashlytics.log(Log.DEBUG, TAG, "onQueueTitleChanged");
      }

      @Override
      public void onExtrasChanged(Bundle extras) {
        Crashlytics.log(Log.DEBUG, TAG, "onExtrasChanged");
      }

      @Override
      public void onSessionDestroyed() {
        Crashlytics.log(Log.DEBUG, TAG, "onSessionDestroyed");
      }
    };

  /**
   * Returns the single eagerly created instance, so every caller shares the same controller and
   * media connection.
   */
  public static TheMusicController GetInstance() {
    return mMusicController;
  }
}
