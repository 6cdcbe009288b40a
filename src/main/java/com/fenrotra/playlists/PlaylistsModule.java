/*
 * Keeps all playlists in one in-memory JSON object keyed by playlist name, each value holding a
 * name and a tracks array of song ids, and writes the whole object to a private app file after
 * each change. LoadPlaylists must run first: it fills playlistsJson from the current file, or
 * converts the older playlists file and its songs file into the current format. The add and remove
 * methods use playlistsJson without a null check. After each successful change the module rewrites
 * the file and calls sendPlaylistsEvent, which emits the object to the frontend as
 * onPlaylistsFetch. Failures and no-op cases are reported only through the callback passed in.
 */
package com.fenrotra.playlists;

import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.fenrotra.utils.JsonConvert;
import com.fenrotra.utils.Utilities;

import java.io.File;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Playlists persistence module
 */

public class PlaylistsModule extends ReactContextBaseJavaModule {
    private final String TAG = "PlaylistsModule";
    /**
     * Older format file, whose tracks hold song checksums; LoadPlaylists deletes it after
     * converting it.
     */
    private final String PLAYLISTS_FILE_V1 = "playlists_file_v1.txt"; // Old Playlists file name
    private final String PLAYLISTS_FILE = "playlists_file_v2.txt";

    // Playlist Object
    private JSONObject playlistsJson = null;

    private ReactApplicationContext mReactContext = null;

    public PlaylistsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
    }

    @Override
    public String getName() {
        return "PlaylistsModule";
    }

    /**
     * Once playlistsJson is set, later calls only re-emit the cached object, and the fallback
     * below always sets it, so the file is read at most once per module instance.
     */
    @ReactMethod
    public void LoadPlaylists() {
        if(playlistsJson != null){
            sendPlaylistsEvent();
        }
        else {
            playlistsJson = null;
            // An existing old file takes priority: its data is converted and both old files are
            // deleted, even when either file is empty or fails to parse.
            File oldPlaylistsFile = mReactContext.getFileStreamPath(PLAYLISTS_FILE_V1);

            // Pull Existing Playlists Data If First Time
            if (oldPlaylistsFile != null && oldPlaylistsFile.exists()) {
                String playlistsData = Utilities.readFromFile(mReactContext, PLAYLISTS_FILE_V1);
                if (playlistsData.length() > 0) {
                    // Song list of the old format, a JSON array of objects with checksum and path,
                    // used to turn each stored checksum into a track id.
                    String songsData = Utilities.readFromFile(mReactContext, "songs_file_v1.txt");
                    if(songsData.length() > 0){
                        try {
                            playlistsJson = new JSONObject(playlistsData);
                            JSONArray songsArray = new JSONArray(songsData);

                            Iterator<String>keys = playlistsJson.keys();
                            while(keys.hasNext()){
                                String key = keys.next();
                                JSONObject playlist = (JSONObject) playlistsJson.get(key);
                                JSONArray tracks = (JSONArray)playlist.get("tracks");
                                JSONArray newTracks = new JSONArray();

                                // Each checksum is compared with every song, so a checksum with no
                                // matching song is dropped, and one matched by two songs is added
                                // twice, in song order.
                                for(int i=0; i<tracks.length(); i++) {
                                    String checksum = tracks.getString(i);
                                    for(int x=0; x<songsArray.length(); x++){
                                        JSONObject song = songsArray.getJSONObject(x);
                                        if(song.has("checksum") && song.has("path")){
                                            if(song.getString("checksum").compareTo(checksum) == 0){
                                                String path = (String)song.get("path");
                                                // The track id is the path with each run of
                                                // non-alphanumeric characters replaced by one
                                                // underscore, e.g. "/music/a b.mp3" becomes
                                                // "_music_a_b_mp3".
                                                newTracks.put(path.replaceAll("[^A-Za-z0-9]+", "_"));
                                            }
                                        }
                                    }
                                }

                                playlist.put("tracks", newTracks);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // If a JSON error was thrown after playlistsJson was created, the object written
                // here may have only some playlists converted; if creation itself failed, it is
                // null and nothing is written.
                Crashlytics.log(Log.DEBUG, TAG, "Playlist Data : " + playlistsJson);
                if (playlistsJson != null) {
                    Utilities.writeToFile(mReactContext, PLAYLISTS_FILE, playlistsJson.toString());
                }
                // Deleting both old files makes later loads take the branch that reads the current
                // file.
                mReactContext.deleteFile(PLAYLISTS_FILE_V1);
                mReactContext.deleteFile("songs_file_v1.txt");
            }
            else {
                String playlistsData = Utilities.readFromFile(mReactContext, PLAYLISTS_FILE);
                if (playlistsData.length() > 0) {
                    try {
                        playlistsJson = new JSONObject(playlistsData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Covers a missing, empty or unparseable file: an empty object is stored and written
            // so the frontend always receives a map.
            if(playlistsJson == null){
                playlistsJson = new JSONObject();
                Utilities.writeToFile(mReactContext, PLAYLISTS_FILE, playlistsJson.toString());
            }
            sendPlaylistsEvent();
        }
    }

    @ReactMethod
    public void addPlaylist(String playlistName, Callback callback){
        // An existing name leaves the data unchanged and invokes the callback with no arguments;
        // on success the callback is not invoked, and the new state reaches the frontend only
        // through the event.
        if(playlistsJson.has(playlistName)) {
            //If playlist with the given name exists already
            callback.invoke();
        }
        else {
            addNewPlaylist(playlistsJson, playlistName);
            Utilities.writeToFile(mReactContext, PLAYLISTS_FILE, playlistsJson.toString());
            sendPlaylistsEvent();
        }
    }

    @ReactMethod
    public void removePlaylist(String playlistName,  Callback callback){
        // Removing an absent name invokes the callback with no arguments; removing an existing one
        // is reported only through the event.
        if(playlistsJson.has(playlistName)){
            playlistsJson.remove(playlistName);
            Utilities.writeToFile(mReactContext, PLAYLISTS_FILE, playlistsJson.toString());
            sendPlaylistsEvent();
        }else{
            callback.invoke();
        }
    }

    @ReactMethod
    public void addSongToPlaylist(ReadableArray songIds, String playlistName, Callback callback){
        if(playlistsJson.has(playlistName)){
            // Set when any id in the batch is already in the playlist; the other ids are still
            // appended.
            boolean playlistUpdated = false;
            for (int songIndex = 0; songIndex < songIds.size(); songIndex++){
                String songId = songIds.getString(songIndex);
                // Add the song to the playlist unless it is already there
                try {
                    // The tracks are looked up again for each id, so ids added earlier in this
                    // batch count as present, e.g. ids [a, a] append a once and set
                    // playlistUpdated.
                    JSONObject playlist = (JSONObject) playlistsJson.get(playlistName);
                    JSONArray tracks = (JSONArray) playlist.get("tracks");
                    //Check if the song Id exists in the array of tracks, skipping it if so
                    boolean skipNewTrack = false;
                    for(int idx = 0; idx < tracks.length(); idx++) {
                        if(tracks.getString(idx).equals(songId)) {
                            playlistUpdated = true;
                            skipNewTrack = true;
                            break;
                        }
                    }
                    if(!skipNewTrack)
                        //TODO: Is this too time consuming?
                        tracks.put(songId);
                } catch (JSONException e) {
                    // A JSON error stops the batch: ids already appended stay in memory but are
                    // not written or sent, and the callback gets no arguments.
                    e.printStackTrace();
                    //Probably not the right thing to be doing in this function as its non-specific
                    callback.invoke();
                    return;
                }
            }
            // The file is written and the event is sent even when every id was already present.
            Utilities.writeToFile(mReactContext, PLAYLISTS_FILE, playlistsJson.toString());
            sendPlaylistsEvent();
            // The callback receives false only when some id was already present and true only when
            // the playlist is missing; it is not invoked when every id was new.
            if(playlistUpdated){
                //this is a little awkward, invoke is a an end to the javascript method in
                //order to retrieve a returned value in the callback is a tad confusing
                //might be better to use Promises, but it is an easy implementation
                callback.invoke(false);
            }
        }else{
            Crashlytics.log(Log.DEBUG, TAG, playlistName + " playlist doesn't exist.");
            callback.invoke(true);
        }
    }

    @ReactMethod
    public void removeSongFromPlaylist(String songId, String playlistName, Callback callback){
        if(playlistsJson.has(playlistName)){
            boolean hasSong = false; // Keep track of whether the song was removed from the playlist
            // Iterate through each of the playlist to delete the given song from the specified playlist
            try{
                JSONObject playlist = (JSONObject) playlistsJson.get(playlistName);
                JSONArray tracks = (JSONArray) playlist.get("tracks");
                // Only the first occurrence of songId is removed; songId.equals compares against
                // the stored value, so entries that are not strings never match.
                for(int idx = 0; idx < tracks.length(); idx++){
                    if(songId.equals(tracks.get(idx))){
                        // JSONArray.remove exists only from KitKat. Below that the loop stops at
                        // the match and hasSong stays false, so nothing is written or sent.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            tracks.remove(idx);
                            hasSong = true;
                        }
                        break;
                    }
                }
            }
            catch(JSONException e){
                // The only JSON errors come from the lookups before any removal, so hasSong is
                // still false and nothing is written.
                e.printStackTrace();
                //These errors will only occur if we have moved invalid data into the playlist
                callback.invoke();
                Crashlytics.log(Log.DEBUG, TAG, e.toString());
            }
            // A song that is not in the playlist leaves everything unchanged and invokes no
            // callback.
            if (hasSong) {
                // User's song to be removed has been removed from specified playlist
                // Update the playlists file and send to frontend
                Utilities.writeToFile(mReactContext, PLAYLISTS_FILE, playlistsJson.toString());
                sendPlaylistsEvent();
            }
        }
        else {
            // Playlist doesn't exist
            Crashlytics.log(Log.DEBUG, TAG, playlistName + " playlist doesn't exist.");
            callback.invoke();
        }
    }

    /**
     * Puts {name, tracks: []} under playlistName, replacing any entry with that name; a JSON error
     * is only printed.
     */
    private void addNewPlaylist(JSONObject allPlaylists, String playlistName) {
        try {
            JSONObject playlist = new JSONObject();
            playlist.put("name", playlistName);
            playlist.put("tracks", new JSONArray());
            allPlaylists.put(playlistName, playlist);
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    private void sendPlaylistsEvent(){
        Crashlytics.log(Log.DEBUG, TAG, "sendPlaylistsEvent");

        try{
            // Conversion runs on the calling thread before the emit is posted to the JS queue
            // thread; a conversion error is printed and no event is sent.
            final WritableMap playlistsData = JsonConvert.jsonToReact(playlistsJson);
            mReactContext.runOnJSQueueThread(new Runnable() {

                @Override
                public synchronized void run() {
                    sendReactEvent("onPlaylistsFetch", playlistsData);
                }
            });

        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Emits through the device event emitter, so any JS listener registered for eventName receives
     * params.
     */
    private void sendReactEvent(String eventName,  @Nullable WritableMap params) {
        Crashlytics.log(Log.DEBUG, TAG, "Sending react event " + eventName);
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }
}
