/*
 * Bridges the song library held by the TheSongDB singleton to React Native JavaScript and keeps
 * TheMusicProvider filled from the same songs. On initialize the module registers itself as the
 * database listener. JS then calls LoadSongs to start loading and indicateJSReady once it can
 * receive events. Every "onSongsFetch" event carries a full snapshot built by constructSongsData:
 * metadata per checksum, the visible track list, album, artist, album-artist and genre groups, and
 * two folder trees. The mutating methods (delete, info and artwork updates, exclusion) change the
 * database and then resend the whole snapshot rather than a delta.
 */
package com.fenrotra.sideload;

import android.support.annotation.Nullable;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.fenrotra.player.TheMusicProvider;
import com.fenrotra.utils.JsonConvert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

public class SongsModule extends ReactContextBaseJavaModule implements TheSongDB.SongDBListener
{

    /**
     * Tag for every Crashlytics log line written by this module.
     */
    private String TAG = "SongsModule";
    private ReactApplicationContext mReactContext = null;

    /**
     * Key names of the event payload read by JS; TRACKS_KEY names both the top-level visible list
     * and the track list inside each group and folder node.
     */
    private final String TRACKS_KEY = "tracks";
    private final String ALBUMS_KEY = "albums";
    private final String ARTISTS_KEY = "artists";
    private final String ALBUM_ARTISTS_KEY = "album_artists";
    private final String GENRES_KEY = "genres";
    private final String NAME_KEY = "name";
    private final String EXCLUDE_KEY = "exclude";
    private final String TRACKS_COUNT_KEY = "tracks_count";
    private final String METADATA_KEY = "metadata";
    private final String FOLDERS_KEY = "folders";
    private final String ALL_FOLDERS_KEY = "allFolders";

    /**
     * Gate for sendSongsEvent: no snapshot is built or sent until JS has called indicateJSReady,
     * and nothing shown here sets it back to false.
     */
    private boolean isJSReady=false;

    @Override
    public String getName()
    {
        // Name under which JS finds this module in NativeModules.
        return "SongsModule";
    }

    public SongsModule(ReactApplicationContext reactContext)
    {
        super(reactContext);
        mReactContext = reactContext;
    }

    @Override
    public void initialize() {
        // The listener is assigned before init, so listener callbacks raised from within init
        // already reach this module.
        TheSongDB.GetInstance().listener = this;
        TheSongDB.GetInstance().init(mReactContext);
    }

    /**
     * Per-song notifications are ignored; JS is refreshed only when the whole load finishes
     * (SongsLoaded) or when a mutating method runs.
     */
    @Override
    public void SongLoaded(String checksum)
    {
    }

    /**
     * Rebuilds the provider from scratch, so it mirrors the database at the moment of the last
     * snapshot, excluded songs included. It runs only through constructSongsData, so the provider
     * is filled only once JS is ready.
     */
    private void UpdateMusicProvider()
    {
        Crashlytics.log(Log.DEBUG, TAG,"UpdateMusicProvider");
        TheMusicProvider.GetInstance().clearProvider();
        int i = 0;
        for(Song s : TheSongDB.GetInstance().getSongs().values())
        {
            MediaMetadataCompat.Builder meta = new MediaMetadataCompat.Builder();

            meta.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,s.checksum);
            meta.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI,s.path);
            meta.putString(MediaMetadataCompat.METADATA_KEY_ALBUM,s.album);
            meta.putString(MediaMetadataCompat.METADATA_KEY_ARTIST,s.artist);
            meta.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST,s.album_artist);
            meta.putLong(MediaMetadataCompat.METADATA_KEY_DURATION,s.duration);
            meta.putString(MediaMetadataCompat.METADATA_KEY_GENRE,s.genre);
            meta.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,s.cover);
            meta.putString(MediaMetadataCompat.METADATA_KEY_TITLE,s.title);

            // Pre-increment gives a 1-based position in iteration order; the third song visited
            // gets track number 3.
            meta.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER,++i);
            meta.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS,TheSongDB.GetInstance().getSongs().size());

            MediaMetadataCompat compat = meta.build();
            if(compat != null)
                TheMusicProvider.GetInstance().addTrack(compat);
        }
    }
    /**
     * Builds the snapshot on the calling thread, then posts only the emit to the JS queue thread;
     * the final map is captured by the Runnable.
     */
    private void sendSongsEvent()
    {

        Crashlytics.log(Log.DEBUG, TAG, "sendSongsEvent : "+isJSReady );
        if(!isJSReady)
            return;
        final WritableMap data = constructSongsData();

        mReactContext.runOnJSQueueThread(new Runnable() {
            @Override
            public synchronized void run()
            {

                sendReactEvent("onSongsFetch",data);
            }
        });
    }

    @ReactMethod
    public void indicateJSReady()
    {
        Crashlytics.log(Log.DEBUG, TAG, "indicateJSReady, songs count : "+TheSongDB.GetInstance().getSongs().size());

        // The flag is set before sending, because sendSongsEvent returns early while it is false;
        // songs loaded before JS was ready are delivered here, as an empty snapshot if there are
        // none.
        isJSReady=true;
        sendSongsEvent();
        Crashlytics.log(Log.DEBUG, TAG, "indicateJSReady end");
    }

    /**
     * Only starts the database load; no event is sent from this method.
     */
    @ReactMethod
    public void LoadSongs()
    {
        Crashlytics.log(Log.DEBUG, TAG, "startSongsFetch, songs count : "+TheSongDB.GetInstance().getSongs().size()+ ", thread id : "+Thread.currentThread().getId());

        TheSongDB.GetInstance().Load();
        Crashlytics.log(Log.DEBUG, TAG, "startSongsFetch end");
    }

    @ReactMethod
    public void startSongsFetch()
    {
        Crashlytics.log(Log.DEBUG, TAG, "startSongsFetch, songs count : "+TheSongDB.GetInstance().getSongs().size()+ ", thread id : "+Thread.currentThread().getId());

        // With an empty database nothing is sent; otherwise the send is still subject to
        // isJSReady.
        if(TheSongDB.GetInstance().getSongs().size() > 0)
            sendSongsEvent();
    }

    @ReactMethod
    public void deleteSong(String checksum){
        TheSongDB.GetInstance().deleteSong(checksum);
        // The event is emitted before writeToDisk, so JS sees the deletion before it is persisted.
        sendSongsEvent();
        TheSongDB.GetInstance().writeToDisk();
    }

    @ReactMethod
    public void updateSongInfo(String checksum,String title,String album,String artist,String album_artist,String genre, @Nullable Callback successCallback, @Nullable Callback errorCallback){
        // The boolean result of the database update decides which branch runs.
        boolean success = TheSongDB.GetInstance().updateSongInfo(checksum,title,album,artist,album_artist,genre);
        // Only one of the two callbacks is invoked, if JS gave it. The event and the disk write
        // happen only when the update succeeded.
        if(success){
            sendSongsEvent();
            TheSongDB.GetInstance().writeToDisk();
            if(successCallback != null) successCallback.invoke();
        }else{
            if(errorCallback != null) errorCallback.invoke();
        }

    }

    @ReactMethod
    public void updateSongArtwork(String checksum,String art){
        // The update's result is not checked here, so the event and the disk write happen whatever
        // it did.
        TheSongDB.GetInstance().updateSongArtwork(checksum,art);
        sendSongsEvent();
        TheSongDB.GetInstance().writeToDisk();
    }

    @ReactMethod
    public void excludeSongs(ReadableArray array,boolean exclude)
    {
        // Each array element is read as a checksum string; a single event follows the whole batch
        // instead of one per song, and this method does not call writeToDisk.
        for(int i=0;i<array.size();i++)
        {
            TheSongDB.GetInstance().excludeSong(array.getString(i),exclude);

        }
        sendSongsEvent();
    }

    @Override
    public void SongsLoaded()
    {
        Crashlytics.log(Log.DEBUG, TAG, "SongsLoaded, thread id : "+Thread.currentThread().getId());

        // Load completion pushes the snapshot, but only if JS has already signalled readiness.
        sendSongsEvent();
    }

    @Override
    public void SongsLoadingProgress(int progress)
    {
        // Progress events skip the isJSReady gate that applies to song snapshots, and the value is
        // forwarded unchanged.
        final WritableMap data = new WritableNativeMap();

        data.putInt("progress",progress);

        mReactContext.runOnJSQueueThread(new Runnable() {
            @Override
            public synchronized void run()
            {
                sendReactEvent("onSongsLoadingProgress",data);

            }
        });


    }

    /**
     * Walks every song once and fills all payload sections in that single pass. As a side effect
     * it first refreshes TheMusicProvider. Excluded songs still appear in metadata and allFolders,
     * but are left out of tracks, the groups and the filtered folders tree.
     */
    private WritableMap constructSongsData()
    {
        UpdateMusicProvider();
        boolean isHiddenSong = false;

        JSONObject songsAsJson = new JSONObject();
        JSONObject albumsAsJson = new JSONObject();
        JSONObject artistsAsJson = new JSONObject();
        JSONObject albumArtistsAsJson = new JSONObject();
        JSONObject genresAsJson = new JSONObject();
        // allFoldersAsJson holds every song; foldersAsJson holds only non-excluded songs. Both are
        // roots of the same nested shape.
        JSONObject allFoldersAsJson = new JSONObject();
        JSONObject foldersAsJson = new JSONObject();
        JSONArray tracksArray = new JSONArray();


        Collection<Song> songsCollection = TheSongDB.GetInstance().getSongs().values();

        for (Song song : songsCollection)
        {

            // Check whether tracks is hidden
            if(song.isExcluded())
                isHiddenSong = true;
            else
                isHiddenSong = false;

            // Metadata is written for every song, hidden or not, so JS can still show excluded
            // tracks.
            JSONObject trackAsJSON = new JSONObject();

            try {
                trackAsJSON.put("title", song.title);
                trackAsJSON.put("album", song.album);
                trackAsJSON.put("genre", song.genre);
                trackAsJSON.put("artist", song.artist);
                trackAsJSON.put("album_artist", song.album_artist);
                trackAsJSON.put("path", song.path);
                trackAsJSON.put("checksum", song.checksum);
                trackAsJSON.put("cover", song.cover);
                trackAsJSON.put("has_metadata", song.hasMetadata);
                trackAsJSON.put("has_cover", song.hasCover);
                // Duration is narrowed to int for the JSON payload.
                trackAsJSON.put("duration", (int)song.duration);
                trackAsJSON.put("date", song.date);
                trackAsJSON.put("exclude",song.isExcluded());

                // Keyed by checksum; a later song with the same checksum replaces the earlier
                // entry.
                songsAsJson.put(song.checksum, trackAsJSON);

            } catch (JSONException e) {
                e.printStackTrace();
            }


            if(!isHiddenSong)
            {


                // The visible track list keeps the database iteration order.
                tracksArray.put(song.checksum);
                // Album
                if (song.album != null && song.album.length() > 0) {

                    JSONObject album = null;

                    try {
                        // Get-or-create: the first song with a given album name creates {name,
                        // tracks: []}, and later songs append to it. Names match exactly, so case
                        // or spacing differences give separate albums.
                        if (albumsAsJson.has(song.album)) {
                            album = (JSONObject) albumsAsJson.get(song.album);
                        } else {
                            album = new JSONObject();
                            album.put(NAME_KEY, song.album);
                            album.put(TRACKS_KEY, new JSONArray());
                            albumsAsJson.put(song.album, album);
                        }

                        JSONArray albumTracks = (JSONArray) album.get(TRACKS_KEY);
                        albumTracks.put(song.checksum);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                // Artist
                if (song.artist != null && song.artist.length() > 0) {


                    // Multi-artist tags are split on commas and trimmed, and empty pieces are
                    // skipped: "A, B" adds the song to both "A" and "B", and "A,,B" also yields
                    // only those two.
                    String[] songArtists = song.artist.split(",");
                    for (int i = 0; i < songArtists.length; i++) {

                        String currentArtist = songArtists[i];

                        currentArtist = currentArtist.trim();



                        if (currentArtist.length() > 0) {
                            JSONObject artist = null;

                            try {
                                if (artistsAsJson.has(currentArtist)) {
                                    artist = (JSONObject) artistsAsJson.get(currentArtist);
                                } else {
                                    artist = new JSONObject();
                                    artist.put(NAME_KEY, currentArtist);
                                    artist.put(TRACKS_KEY, new JSONArray());
                                    artistsAsJson.put(currentArtist, artist);
                                }


                                JSONArray artistTracks = (JSONArray) artist.get(TRACKS_KEY);
                                artistTracks.put(song.checksum);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }



                // Album Artist
                if (song.album_artist != null && song.album_artist.length() > 0) {


                    // Same comma splitting, trimming and empty-skipping as for artists, applied to
                    // the album-artist field.
                    String[] songAlbumArtists = song.album_artist.split(",");
                    for (int i = 0; i < songAlbumArtists.length; i++) {

                        String currentAlbumArtist = songAlbumArtists[i];
                        currentAlbumArtist = currentAlbumArtist.trim();


                        if (currentAlbumArtist.length() > 0) {
                            JSONObject albumArtist = null;

                            try {
                                if (albumArtistsAsJson.has(currentAlbumArtist)) {
                                    albumArtist = (JSONObject) albumArtistsAsJson.get(currentAlbumArtist);
                                } else {
                                    albumArtist = new JSONObject();
                                    albumArtist.put(NAME_KEY, currentAlbumArtist);
                                    albumArtist.put(TRACKS_KEY, new JSONArray());
                                    albumArtistsAsJson.put(currentAlbumArtist, albumArtist);
                                }

                                JSONArray albumArtistTracks = (JSONArray) albumArtist.get(TRACKS_KEY);
                                albumArtistTracks.put(song.checksum);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }

                // Genre
                if (song.genre != null && song.genre.length() > 0) {
                    // Genre is used whole, with no comma splitting, unlike the artist fields.
                    JSONObject genre = null;

                    try {
                        if (genresAsJson.has(song.genre)) {
                            genre = (JSONObject) genresAsJson.get(song.genre);
                        } else {
                            genre = new JSONObject();
                            genre.put(NAME_KEY, song.genre);
                            genre.put(TRACKS_KEY, new JSONArray());
                            genresAsJson.put(song.genre, genre);
                        }


                        JSONArray genreTracks = (JSONArray) genre.get(TRACKS_KEY);
                        genreTracks.put(song.checksum);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            }


            try
            {

                // The prefix is stripped, then the rest is split into segments;
                // "/storage/emulated/0/Music/Rock/a.mp3" gives ["Music","Rock","a.mp3"]. A path
                // without that prefix keeps its leading "/", so its first segment is the empty
                // string.
                String[] tSplit = song.path.replace("/storage/emulated/0/","").split("/");
                String fileName = tSplit[tSplit.length-1];

                int fileExtensionStartIndex = fileName.lastIndexOf('.');
                if (fileExtensionStartIndex > 0)
                    fileName.substring(fileExtensionStartIndex + 1);


                JSONObject currentFolder;
                JSONObject filteredFolder;

                // Two cursors descend the full tree and the filtered tree in step, starting at
                // their roots.
                currentFolder = allFoldersAsJson;
                filteredFolder = foldersAsJson;


                for (int i = 0; i < tSplit.length; i++) {
                    String folderName = tSplit[i];

                    // The last segment is the file, so the checksum goes into the tracks list of
                    // the folder reached so far, or of the root for a file with no folder.
                    if (i == tSplit.length - 1)
                    {

                        if (!currentFolder.has(TRACKS_KEY))
                            currentFolder.put(TRACKS_KEY, new JSONArray());

                        ((JSONArray)currentFolder.get(TRACKS_KEY)).put(song.checksum);


                        if(!song.isExcluded())
                        {

                            if (!filteredFolder.has(TRACKS_KEY))
                                filteredFolder.put(TRACKS_KEY, new JSONArray());

                            ((JSONArray)filteredFolder.get(TRACKS_KEY)).put(song.checksum);

                        }

                        break;
                    }


                    // Every non-final segment is a folder node holding name, exclude, tracks_count
                    // and a nested folders map.
                    if (!currentFolder.has(FOLDERS_KEY))
                        currentFolder.put(FOLDERS_KEY, new JSONObject());

                    JSONObject foldersObject = (JSONObject) currentFolder.get(FOLDERS_KEY);

                    if (foldersObject.has(folderName)) {
                        currentFolder = (JSONObject) foldersObject.get(folderName);

                        // A new folder takes the song's hidden state, and any visible song later
                        // clears it, so exclude stays true only while every song below the folder
                        // is hidden.
                        if(!isHiddenSong)
                            currentFolder.put(EXCLUDE_KEY, false);

                        // Each ancestor is incremented once per song, so the count includes nested
                        // files: Music/Rock/a.mp3 and Music/b.mp3 give Music 2 and Rock 1.
                        currentFolder.put(TRACKS_COUNT_KEY, currentFolder.getInt(TRACKS_COUNT_KEY) + 1);
                    } else {
                        currentFolder = new JSONObject();
                        currentFolder.put(NAME_KEY, folderName);
                        currentFolder.put(EXCLUDE_KEY, isHiddenSong);
                        currentFolder.put(TRACKS_COUNT_KEY, 1);
                        foldersObject.put(folderName, currentFolder);
                    }

                    // Hidden songs stop here for the filtered tree, whose nodes and counts reflect
                    // visible songs only.
                    if(isHiddenSong)
                        continue;

                    if (!filteredFolder.has(FOLDERS_KEY))
                        filteredFolder.put(FOLDERS_KEY, new JSONObject());

                    foldersObject = (JSONObject) filteredFolder.get(FOLDERS_KEY);

                    if (foldersObject.has(folderName)) {
                        filteredFolder = (JSONObject) foldersObject.get(folderName);
                        filteredFolder.put(TRACKS_COUNT_KEY, filteredFolder.getInt(TRACKS_COUNT_KEY) + 1);
                    } else {
                        filteredFolder = new JSONObject();
                        filteredFolder.put(NAME_KEY, folderName);
                        filteredFolder.put(TRACKS_COUNT_KEY, 1);
                        foldersObject.put(folderName, filteredFolder);
                    }



                }
            }catch(JSONException err){
                err.printStackTrace();
            }

        }

        // All sections share one try, so if any conversion throws, the keys after it are missing
        // from the returned map.
        WritableMap w = new WritableNativeMap();
        try
        {

            w.putMap(METADATA_KEY, JsonConvert.jsonToReact(songsAsJson));
            w.putArray(TRACKS_KEY,JsonConvert.jsonToReact(tracksArray));
            w.putMap(ALBUMS_KEY,JsonConvert.jsonToReact(albumsAsJson));
            w.putMap(ARTISTS_KEY,JsonConvert.jsonToReact(artistsAsJson));
            w.putMap(ALBUM_ARTISTS_KEY,JsonConvert.jsonToReact(albumArtistsAsJson));
            w.putMap(GENRES_KEY,JsonConvert.jsonToReact(genresAsJson));


            w.putMap(ALL_FOLDERS_KEY,JsonConvert.jsonToReact(allFoldersAsJson));
            w.putMap(FOLDERS_KEY,JsonConvert.jsonToReact(foldersAsJson));

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return w;
    }

    /**
     * Emits through RCTDeviceEventEmitter; JS subscribers receive the params under the given event
     * name.
     */
    private void sendReactEvent(String event, @Nullable WritableMap params) {

        Crashlytics.log(Log.DEBUG, TAG, "Sending react event "+event);
        mReactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(event, params);
    }
}
