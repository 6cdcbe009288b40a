/*
 * Plays the tracks held by TheMusicProvider for media-session clients. onCreate makes one
 * MediaPlayer and one active MediaSessionCompat. SessionCallback turns transport controls into
 * playTrack, stop or direct player calls, and the listener methods feed completion and errors back
 * the same way. Every change goes through setState, which keeps mState and the session's playback
 * state in step, and mState decides whether play, pause and seek act. Browsing offers a fixed root
 * with no children, so tracks are reached only by media id.
 */
package com.fenrotra.player;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.fenrotra.Equalizer.TheEqualizerMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * The playback service that TheMusicPlayer binds. Its media session takes the transport controls
 * and plays the tracks that TheMusicProvider holds on one MediaPlayer, whose audio session the
 * equalizer works on. Each change is set on the session as a playback state with the position.
 */
public class MusicBrowserService extends MediaBrowserServiceCompat
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "MusicBrowserService";
    private static final String ROOT_ID = "root";

    private MediaSessionCompat mSession;
    private MediaPlayer mPlayer;
    /**
     * Mirrors the last state given to setState. It starts as STATE_NONE, so play, pause and seek
     * do nothing until a track has been loaded.
     */
    private int mState = PlaybackStateCompat.STATE_NONE;

    @Override
    public void onCreate() {
        super.onCreate();
        // The listeners are set before any track is loaded, so the first completion or error
        // already reaches this service.
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);

        mSession = new MediaSessionCompat(this, TAG);
        mSession.setCallback(new SessionCallback());
        // The session is activated and its token published here, so a MediaBrowserCompat that
        // connects later gets a usable controller.
        mSession.setActive(true);
        setSessionToken(mSession.getSessionToken());
    }

    @Override
    public void onDestroy() {
        // Both the session and the player are released, and neither field can be used after this.
        mSession.release();
        mPlayer.release();
        super.onDestroy();
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every client, whatever its package or uid, gets the same root and is let in.
        return new BrowserRoot(ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Always an empty list: nothing is browsable, and clients pick tracks by media id through
        // the session.
        result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
    }

    /** "" (no next track) stops playback. */
    private void playTrack(String mediaId) {
        if (mediaId == null || mediaId.length() == 0) {
            stop();
            return;
        }
        // The provider's current track is set before loading, so later next and previous lookups
        // start from this track even when loading fails.
        TheMusicProvider.GetInstance().setCurrentTrack(mediaId);
        // By the first track, EqualizerModule has loaded the saved settings.
        TheEqualizerMgr.GetInstance().setupAudioSessionId(mPlayer.getAudioSessionId());
        MediaMetadataCompat track = TheMusicProvider.GetInstance().getMetadata(mediaId);
        try {
            // reset returns the player to the idle state from any state, which setDataSource
            // needs. prepare then blocks until the file is ready.
            mPlayer.reset();
            mPlayer.setDataSource(track.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
            mPlayer.prepare();
            mPlayer.start();
            // A new track always starts at position 0.
            setState(PlaybackStateCompat.STATE_PLAYING, 0);
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, TAG, "Can not play " + mediaId + ": " + e);
            mPlayer.reset();
            setState(PlaybackStateCompat.STATE_ERROR, 0);
        }
    }

    private void stop() {
        mPlayer.reset();
        setState(PlaybackStateCompat.STATE_STOPPED, 0);
    }

    /**
     * Speed is always 1.0, and no actions are set, so the builder's default action set is sent.
     */
    private void setState(int state, long position) {
        mState = state;
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(state, position, 1.0f)
                .build());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Moves on to the next track by itself; when the provider gives "" or null, playTrack
        // stops instead.
        playTrack(TheMusicProvider.GetInstance().getNextTrackMediaId());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Crashlytics.log(Log.ERROR, TAG, "Player error " + what + ", " + extra);
        mPlayer.reset();
        setState(PlaybackStateCompat.STATE_ERROR, 0);
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it and no next track is started.
        return true;
    }

    private final class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            playTrack(mediaId);
        }

        @Override
        public void onPlay() {
            // Only a paused track resumes. From STATE_NONE, STATE_STOPPED or STATE_ERROR, a track
            // must be started with onPlayFromMediaId.
            if (mState == PlaybackStateCompat.STATE_PAUSED) {
                mPlayer.start();
                setState(PlaybackStateCompat.STATE_PLAYING, mPlayer.getCurrentPosition());
            }
        }

        @Override
        public void onPause() {
            if (mState == PlaybackStateCompat.STATE_PLAYING) {
                mPlayer.pause();
                // The position is read after pausing, so the session shows where playback halted.
                setState(PlaybackStateCompat.STATE_PAUSED, mPlayer.getCurrentPosition());
            }
        }

        @Override
        public void onStop() {
            stop();
        }

        @Override
        public void onSeekTo(long pos) {
            // Seeking needs a loaded track. The state stays the same, only the position changes,
            // and pos is cast to int milliseconds for the player.
            if (mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_PAUSED) {
                mPlayer.seekTo((int) pos);
                setState(mState, pos);
            }
        }

        @Override
        public void onSkipToNext() {
            playTrack(TheMusicProvider.GetInstance().getNextTrackMediaId());
        }

        @Override
        public void onSkipToPrevious() {
            // The provider chooses the previous track; an empty id stops playback, just as at the
            // end of the list.
            playTrack(TheMusicProvider.GetInstance().getPreviousTrackMediaId());
        }
    }
}
