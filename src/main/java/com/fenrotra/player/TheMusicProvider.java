/*
 * Holds the track catalogue keyed by media id, the current id, the queue set from JavaScript along
 * with a shuffled copy of it, and the shuffle and loop settings persisted in shared preferences.
 * getNextTrackMediaId and getPreviousTrackMediaId pick the neighbouring track from whichever order
 * shuffle selects, applying the loop mode and a play count. setReactContext must run first, since
 * it opens the preferences that setShuffle and setLoop write to.
 */
package com.fenrotra.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class TheMusicProvider {
  private static String TAG = "TheMusicProvider";
  private static TheMusicProvider mMusicProvider =
    new TheMusicProvider();

  private static String SHUFFLE_KEY = "shuffle";
  private static String LOOP_KEY = "loop";

  private String mCurrentMediaId; // checksum

  /**
   * Catalogue filled by addTrack; clearProvider empties it but leaves the queue and current id as
   * they are.
   */
  private ConcurrentMap<String, MediaMetadataCompat> mMusicList =
    new ConcurrentHashMap<String, MediaMetadataCompat>();
  private ArrayList<String> mCurrentMusicList = null;
  private ArrayList<String> mShuffledMusicList = null;
  /**
   * Counts moves made while loop is 0; both setCurrentMusicList and setLoop reset it.
   */
  private int mPlayCount = 0;

  private boolean mShuffle = true;
  private int mLoop = -1; // 0 : play list once, 1 : loop one, -1 : loop all

  private ReactApplicationContext mReactContext = null;
  SharedPreferences mSharedPref = null;

  public static TheMusicProvider GetInstance() {
    return mMusicProvider;
  }

  public void setReactContext(ReactApplicationContext context) {
    mReactContext = context;

    // Defaults when nothing is stored are shuffle on and loop all (-1).
    mSharedPref = mReactContext.getSharedPreferences("PlaybackControls", Context.MODE_PRIVATE);

    mShuffle = mSharedPref.getBoolean(SHUFFLE_KEY, true);
    mLoop = mSharedPref.getInt(LOOP_KEY, -1);
  }

  public void clearProvider() {
    Crashlytics.log(Log.DEBUG, TAG, "clearProvider");
    mMusicList.clear();
  }

  public void setCurrentMusicList(ArrayList<String> list) {
    mCurrentMusicList = list;

    // The shuffled copy is made once per list, so toggling shuffle later switches between two
    // fixed orders rather than reshuffling.
    mShuffledMusicList = new ArrayList<String>(mCurrentMusicList);

    Collections.shuffle(mShuffledMusicList);

    // The count is of the tracks moved on to, so it starts at 0, as setLoop sets it.
    mPlayCount = 0;
  }

  public void setShuffle(boolean shuffle) {
    mShuffle = shuffle;

    SharedPreferences.Editor edit = mSharedPref.edit();
    edit.putBoolean(SHUFFLE_KEY, mShuffle);
    edit.commit();
  }

  public void setLoop(int loop) {
    mLoop = loop;

    SharedPreferences.Editor edit = mSharedPref.edit();
    edit.putInt(LOOP_KEY, mLoop);
    edit.commit();

    mPlayCount = 0;
  }

  public void addTrack(MediaMetadataCompat item) {
    String checksum =
      item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
    Crashlytics.log(Log.DEBUG, TAG, "addTrack : " + checksum);
    // A later track with the same media id replaces the earlier one.
    mMusicList.put(checksum, item);
  }

  public void setCurrentTrack(String checksum) {
    mCurrentMediaId = checksum;
  }

  public MediaMetadataCompat getCurrentTrack() {
    return getMetadata(mCurrentMediaId);
  }

  public String getCurrentMediaId() {
    return mCurrentMediaId;
  }

  boolean getShuffle() {
    return mShuffle;
  }

  int getLoop() {
    return mLoop;
  }

  public MediaMetadataCompat getMetadata(String checksum) {
    // A null or empty id and an id missing from the catalogue both yield null, which callers treat
    // as having no metadata.
    if (checksum == null ||
        checksum.length() <= 0) {
      Crashlytics.log(Log.DEBUG, TAG, "Current track is not set, please set by calling setCurrentTrack");
      return null;
    }

    if (!mMusicList.containsKey(checksum)) {
      Crashlytics.log(Log.DEBUG, TAG, "mMusicList doesn't have music for index : " + checksum);
      return null;
    }
    return mMusicList.get(checksum);
  }

  private String getTrackMediaId(int diff) {
    if (mCurrentMusicList == null) {
      return "";
    }

    int listCnt = mCurrentMusicList.size();
    String trackId = "";

    if (listCnt <= 0) {
      return trackId;
    }

    // Loop one returns the current id unchanged, whatever the value of diff.
    if (mLoop == 1) {
      // Loop one
      trackId = mCurrentMediaId;
    } else {
      if (mLoop == 0) {
        mPlayCount++;
      }

      // With 3 tracks and loop 0, the third move raises the count to 3 and returns an empty id,
      // ending the list; next and previous moves both add to the count.
      if (mLoop == 0 &&
        mPlayCount >= listCnt) {
        trackId = "";
      } else {
        ArrayList<String> selList = null;
        if (mShuffle) {
          selList = mShuffledMusicList;
        } else {
          selList = mCurrentMusicList;
        }

        // indexOf gives -1 when the current id is not in the list, so next yields index 0, while
        // previous gives -2, which falls to the last track.
        int newIndex = selList.indexOf(mCurrentMediaId);
        newIndex += diff;

        // Example with 3 tracks: index 2 plus 1 wraps to 0, and index 0 minus 1 goes to 2.
        if (newIndex < 0) {
          newIndex = listCnt - 1;
        } else {
          newIndex = newIndex % listCnt;
        }

        trackId = selList.get(newIndex);
      }
    }

    return trackId;
  }

  public String getNextTrackMediaId() {
    return getTrackMediaId(1);
  }

  public String getPreviousTrackMediaId() {
    return getTrackMediaId(-1);
  }

}
