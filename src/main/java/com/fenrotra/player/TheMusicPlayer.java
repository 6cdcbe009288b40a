/*
 * Binds a MediaBrowserCompat to MusicBrowserService and, once connected, hands the session token
 * to its listener so that a media controller can be built from it. Callers construct it and then
 * call Connect. onConnected fires later and calls connectToSession, which TheMusicController
 * implements.
 */
package com.fenrotra.player;

import android.content.ComponentName;
import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class TheMusicPlayer {
  private String TAG = "TheMusicPlayer";

  public static final String EXTRA_START_FULLSCREEN =
      "com.fenrotra.EXTRA_START_FULLSCREEN";

  public static final String EXTRA_CURRENT_MEDIA_DESCRIPTION =
      "com.fenrotra.CURRENT_MEDIA_DESCRIPTION";

  private Context mContext;

  private MusicCCPlayerListener mListener;

  private MediaBrowserCompat mMediaBrowser;

  public TheMusicPlayer(Context context, MusicCCPlayerListener listener) {
    mContext = context;
    mListener = listener;

    // The connection callback field is already set at this point, because field initializers run
    // before the constructor body.
    mMediaBrowser = new MediaBrowserCompat(mContext,
                      new ComponentName(mContext, MusicBrowserService.class),
                      mConnectionCallback, null);
  }

  public void Connect() {
    mMediaBrowser.connect();
  }

  public void Disconnect() {
    mMediaBrowser.disconnect();
  }

  private final MediaBrowserCompat.ConnectionCallback mConnectionCallback =
    new MediaBrowserCompat.ConnectionCallback() {
      @Override
      public void onConnected() {
        Crashlytics.log(Log.DEBUG, TAG, "onConnected");
        // The session token is available only after connection, which is why it is passed here
        // rather than in the constructor.
        mListener.connectToSession(mMediaBrowser.getSessionToken());
      }

      @Override
      public void onConnectionSuspended() {
        // Suspension and failure only log, so the listener keeps any controller it has already
        // built.
        Crashlytics.log(Log.DEBUG, TAG, "onConnectionSuspended");
      }

      @Override
      public void onConnectionFailed() {
        // The Service has refused our connection
        Crashlytics.log(Log.DEBUG, TAG, "onConnectionFailed");
      }
    };

  public interface MusicCCPlayerListener {
    public void connectToSession(MediaSessionCompat.Token token);
  }
}
