/*
 * Exposes playback commands to React Native JavaScript and forwards each one to the shared
 * controller or provider singletons. Construction hands the React context to both singletons: the
 * provider uses it to load saved shuffle and loop settings, and the controller uses it to emit
 * playback events back to JavaScript.
 */
package com.fenrotra.player;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import java.util.ArrayList;

public class MusicPlayerModule extends ReactContextBaseJavaModule {
  public static final String EXTRA_START_FULLSCREEN =
      "com.fenrotra.EXTRA_START_FULLSCREEN";

  public static final String EXTRA_CURRENT_MEDIA_DESCRIPTION =
      "com.fenrotra.CURRENT_MEDIA_DESCRIPTION";

  /**
   * This must run before any command below, because the provider's shuffle and loop setters write
   * through the preferences it opens here.
   */
  public MusicPlayerModule(ReactApplicationContext reactContext) {
    super(reactContext);
    TheMusicController.GetInstance().setReactContext(reactContext);

    TheMusicProvider.GetInstance().setReactContext(reactContext);
  }

  @ReactMethod
  public void playSong(String mediaId) {
    TheMusicController.GetInstance().playMusic(mediaId);
  }

  @ReactMethod
  public void pauseSong() {
    TheMusicController.GetInstance().pauseSong();
  }

  @ReactMethod
  public void resumeSong() {
    TheMusicController.GetInstance().resumeSong();
  }

  @ReactMethod
  public void playNextSong() {
    TheMusicController.GetInstance().playNextSong();
  }

  @ReactMethod
  public void playPrevSong() {
    TheMusicController.GetInstance().playPrevSong();
  }

  @ReactMethod
  public void seekTo(Integer position) {
    // JavaScript numbers arrive as Integer and are widened to the long that the transport controls
    // take.
    TheMusicController.GetInstance().seekTo(position.longValue());
  }

  @ReactMethod
  public void setCurrentTracks(ReadableArray array) {
    ArrayList<String> tracks = new ArrayList<String>();
    // Copies the JavaScript array into a Java list; the provider then builds a fresh shuffled
    // order from it and resets its play count.
    for (int i = 0; i < array.size(); ++i) {
      tracks.add(array.getString(i));
    }

    TheMusicProvider.GetInstance().setCurrentMusicList(tracks);
  }

  @ReactMethod
  public void setShuffle(boolean shuffle) {
    TheMusicProvider.GetInstance().setShuffle(shuffle);
  }

  @ReactMethod
  public void setLoop(int loop) {
    TheMusicProvider.GetInstance().setLoop(loop);
  }

  @Override
  public String getName() {
    return "MusicPlayerModule";
  }
}
