/*
 * Keeps an in-memory map of songs keyed by checksum, saves it as a JSON array in an app-private
 * file, and keeps it in step with a background SongsLoaderThread. init builds a Handler and starts
 * the loader, and Load must come after it: Load restores songs from the file, then asks the loader
 * for the current song paths. The handler compares those paths with tracks, drops removed or
 * changed songs and sends the changed and new ones for metadata loading. Each metadata batch is
 * merged, written to disk and reported to the listener, and after the last batch any jpg cover
 * that no song points to is deleted. One shared instance is reached through GetInstance.
 */
package com.fenrotra.sideload;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.fenrotra.utils.Utilities;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TheSongDB implements Song.SongListner {
    public static final String ALBUM_ARTIST_KEY = "album_artist";
    public static final String ALBUM_KEY = "album";
    public static final String ARTIST_KEY = "artist";
    public static final String CHECKSUM_KEY = "checksum";
    public static final String COVER_KEY = "cover";
    public static final String DATE_KEY = "date";
    public static final String DURATION_KEY = "duration";
    public static final String FLAGS_KEY = "flags";
    public static final String GENRE_KEY = "genre";
    public static final String HAS_COVER_KEY = "has_cover";
    public static final String HAS_METADATA_KEY = "has_metadata";
    public static final String PATH_KEY = "path";
    public static final String TITLE_KEY = "title";
    private static TheSongDB mSongsDB= new TheSongDB();
    private static final String SONGS_META_FILE = "songs_file_v4.txt";
    private final String TAG = "TheSongDB";
    /**
     * Keyed by song checksum, the same key used in the loader's messages and in the saved file.
     */
    private Map<String, Song> tracks= new HashMap<>();
    SongsLoaderThread mSongsLoaderThread;
    SongDBListener listener = null;
    ReactApplicationContext context = null;
    /**
     * Set on the first Load so that the cache file is parsed only once for this instance.
     */
    boolean tryLoadingFromDisk = false;
    boolean isFreshLoading = false;
    /**
     * Holds whichever trace was started last: the path trace from Load, or the metadata trace from
     * the handler.
     */
    Trace myTrace;

    public interface SongDBListener {
        void SongLoaded(String path);
        void SongsLoaded();
        void SongsLoadingProgress(int percent);
    }

    Handler mHandler;

    public final Map<String, Song> getSongs() {
        return this.tracks;
    }

    @SuppressLint("HandlerLeak")
    public void init(ReactApplicationContext context) {
        // Runs once: a later call returns early and creates no second handler or loader thread.
        if (this.context != null) return;

        this.context = context;
        // Handler() with no Looper argument binds to the calling thread's Looper, so init must run
        // on a thread that has one, and every case below runs on that thread.
        this.mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // song paths were loaded from disk
                    case SongsLoaderThread.LOADED_SONG_PATHS:
                        {
                            // Ends the path trace that Load started before calling
                            // loadSongsFromDisk.
                            myTrace.stop();
                            Map<String, Song.Props> newList = (Map<String, Song.Props>) msg.obj;
                            boolean isNeedToWriteToDisk = false;

                            // let's delete all the songs that are no longer in the new list
                            Iterator<Map.Entry<String, Song>> iter = tracks.entrySet().iterator();
                            while (iter.hasNext()) {
                                Map.Entry<String, Song> entry = iter.next();
                                String songChecksum = entry.getKey();

                                // Example: tracks holds A and B, the scan returns B and C, so A is
                                // removed here and the file must be rewritten.
                                if (!newList.containsKey(songChecksum)) {
                                    iter.remove();
                                    isNeedToWriteToDisk = true;
                                }
                            }
                            // let's identify all the new and changed songs
                            Map<String, Song.Props> changedAndNewList = new HashMap<String, Song.Props>();
                            for (Map.Entry<String, Song.Props> entry : newList.entrySet()) {
                                String songChecksum = entry.getKey();
                                String songPath = entry.getValue().path;
                                long ts = entry.getValue().date;
                                
                                // A known checksum with a different path or date counts as
                                // changed: its old cover file is deleted and its entry removed, so
                                // the reloaded metadata replaces it. Example: the same checksum
                                // with date 100 in tracks and 200 in the scan.
                                if (tracks.containsKey(songChecksum)) {
                                    if (tracks.get(songChecksum).path.equals(songPath)
                                       && tracks.get(songChecksum).date == ts
                                    ) {
                                        // no change
                                        continue;
                                    }
                                    // removing the cover
                                    String coverPath = tracks.get(songChecksum).cover;
                                    if (coverPath != null && coverPath.length() > 0) {
                                        File deleteFile = new File(coverPath);
                                        if(deleteFile.exists()) {
                                            deleteFile.delete();
                                        }
                                    }
                                    tracks.remove(songChecksum);
                                }

                                // Only new and changed checksums get here, because unchanged ones
                                // skip past this line with continue.
                                changedAndNewList.put(songChecksum, entry.getValue());
                            }
                            // the local disk store needs to be updated with deleted files
                            if (isNeedToWriteToDisk) {
                                writeToDisk();

                                // SongsLoaded fires here only when songs were removed; new songs
                                // are reported once their metadata arrives.
                                if (listener != null) {
                                    listener.SongsLoaded();
                                }
                            }

                            // load meta data if there are any new songs
                            if (changedAndNewList.size() > 0) {
                                // The metadata cases below stop this trace, so it must be started
                                // whenever the loader is asked for metadata.
                                if (isFreshLoading) {
                                    myTrace = FirebasePerformance.getInstance().newTrace("load_songs_metadata_fresh");
                                } else {
                                    myTrace = FirebasePerformance.getInstance().newTrace("load_songs_metadata");
                                }
                                myTrace.start();

                                // The results come back on mHandler as LOADED_SONGS_METADATA or
                                // LOADED_SONGS_METADATA_DONE messages.
                                mSongsLoaderThread.loadSongsMetaData(changedAndNewList);
                            }
                        }
                        break;

                    // metadata loading progress
                    case SongsLoaderThread.LOADING_SONGS_METADATA_PROGRESS:
                        if (listener != null) {
                            // arg1 of the message is passed on as the percent value.
                            listener.SongsLoadingProgress(msg.arg1);
                        }
                        break;

                    // metadata loading finished
                    case SongsLoaderThread.LOADED_SONGS_METADATA:
                    // Both message kinds merge a batch and save it; only the DONE kind goes on to
                    // clear unused covers.
                    case SongsLoaderThread.LOADED_SONGS_METADATA_DONE:
                        Map<String, Song> songList = (Map<String, Song>) msg.obj;

                        // putAll replaces any entry with the same checksum, so a reloaded song
                        // overwrites its old one.
                        tracks.putAll(songList);
                        writeToDisk();

                        if (listener != null) {
                            listener.SongsLoaded();
                        }

                        // turning off firebase trace
                        myTrace.stop();

                        // From now on, traces started by Load or by the handler use the names
                        // without "fresh".
                        isFreshLoading = false;

                        if (msg.what == SongsLoaderThread.LOADED_SONGS_METADATA_DONE) {
                            // delete any unused covers
                            File coverDir = getCoverDir();
                            // The cover directory is the app's files directory, which also holds
                            // the songs file; only files with a jpg extension are looked at below.
                            for (File file : coverDir.listFiles()) {
                                String fileName = file.getName();
                                String ext = "";
                                // The extension is the text after the last dot, and only when that
                                // dot is neither first nor last: "a.jpg" gives "jpg", while ".jpg"
                                // and "a." give "".
                                int i = fileName.lastIndexOf(".");
                                if (i > 0 && i < fileName.length() - 1) {
                                    ext = fileName.substring(i+1);
                                }

                                if (ext.compareTo("jpg") == 0) {
                                    boolean isInUse = false;

                                    Iterator<Song> iter = tracks.values().iterator();
                                    while(iter.hasNext()) {
                                        Song entry = iter.next();
                                        String coverName = "";
                                        // The cover's file name is taken after its last '/':
                                        // "/x/files/c.jpg" gives "c.jpg". A cover with no usable
                                        // slash gives "", which matches no file.
                                        int coverInd = entry.cover.lastIndexOf("/");
                                        if (coverInd > 0 && coverInd < entry.cover.length() - 1) {
                                            coverName = entry.cover.substring(coverInd + 1);
                                        }

                                        Log.i(TAG, "coverName : " + coverName + ", fileName : " + fileName);

                                        if (coverName.compareTo(fileName) == 0) {
                                            isInUse = true;
                                            break;
                                        }
                                    }

                                    // A jpg that no song's cover points to is deleted.
                                    if (isInUse == false && file.exists()) {
                                        Log.i(TAG, "Deleting file, name : " + file.getName() + ", path : " + file.getPath());
                                        file.delete();
                                    }
                                }
                            }
                        }

                        break;
                }
            }
        };

        // The loader gets this handler to post its results to, and the directory to store covers
        // in.
        this.mSongsLoaderThread = new SongsLoaderThread(this.mHandler, getCoverDir());
        this.mSongsLoaderThread.start();
    }

    public void Load() {
        Crashlytics.log(Log.DEBUG, TAG, "TheSongDB: Load");
        // Only the first call reads the cache file; later calls go straight to the rescan below.
        if (this.tryLoadingFromDisk == false) {
            this.tryLoadingFromDisk = true;
            this.isFreshLoading = true;

            // readFromFile returns "" when the file is missing or cannot be read, so the length
            // check below skips parsing.
            String songsList = Utilities.readFromFile(this.context, SONGS_META_FILE);
            Crashlytics.log(Log.DEBUG, TAG, "songsCacheData length : " + songsList.length());

            if (songsList.length() > 0) {
                try {
                    JSONArray jsonArray = new JSONArray(songsList);

                    Crashlytics.log(Log.DEBUG, TAG, "Loading songs form disk : " + jsonArray.length());

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);

                        // Entries without a checksum or a path are skipped.
                        if (jsonObj.has("checksum") && jsonObj.has("path")) {
                            String songChecksum = jsonObj.getString("checksum");
                            String songPath = jsonObj.getString("path");
                            String coverPath = jsonObj.getString("cover");

                            Song song = new Song(songChecksum, songPath, coverPath);
                            song.listener = this;

                            boolean songValid = false;

                            // When all nine metadata keys are stored, the song is rebuilt from the
                            // file; otherwise it reads its own metadata through LoadMetadata.
                            if ( jsonObj.has("title") &&
                                 jsonObj.has("album") &&
                                 jsonObj.has("artist") &&
                                 jsonObj.has("album_artist") &&
                                 jsonObj.has("genre") &&
                                 jsonObj.has("duration") &&
                                 jsonObj.has("date") &&
                                 jsonObj.has("flags") &&
                                 jsonObj.has("has_cover")
                            ) {
                                song.title  = jsonObj.getString("title");
                                song.album  = jsonObj.getString("album");
                                song.artist = jsonObj.getString("artist");
                                song.album_artist = jsonObj.getString("album_artist");
                                song.genre  = jsonObj.getString("genre");
                                song.duration = jsonObj.getLong("duration");
                                song.date = jsonObj.getLong("date");
                                song.flags = jsonObj.getInt("flags");
                                song.hasCover = jsonObj.getBoolean("has_cover");
                                song.hasMetadata = true;

                                songValid = true;
                            } else {
                                songValid = song.LoadMetadata();
                            }

                            // Songs whose metadata could not be loaded stay out of tracks, so the
                            // rescan's LOADED_SONG_PATHS message lists them as new.
                            if (songValid && song.hasMetadata) {
                                tracks.put(songChecksum, song);
                            }
                        }
                    }

                    // Fires after parsing, even when no entry made it into tracks.
                    if (this.listener != null) {
                        this.listener.SongsLoaded();
                    }
                } catch (Exception e) {
                    // Any parse error stops the loop; songs already added stay in tracks.
                    e.printStackTrace();
                }
            }
        }

        // isFreshLoading stays true until a metadata load finishes, so the trace
        // name marks the first run.
        if (isFreshLoading) {
            myTrace = FirebasePerformance.getInstance().newTrace("load_songs_path_fresh");
        } else {
            myTrace = FirebasePerformance.getInstance().newTrace("load_songs_path");
        }

        myTrace.start();
        // The result arrives on mHandler as LOADED_SONG_PATHS.
        this.mSongsLoaderThread.loadSongsFromDisk();
    }

    public void deleteSong(String checksum) {
        // Changes memory only; the file still lists the song until writeToDisk next runs.
        this.tracks.remove(checksum);
    }

    /**
     * The checksum must already be in tracks, since the song is looked up and called on directly.
     */
    public boolean updateSongInfo(String checksum, String title, String album, String artist, String albumArtist, String genre) {
        return this.tracks.get(checksum).SetMetadata(title, album, albumArtist, artist, genre);
    }

    public void updateSongArtwork(String checksum, String coverPath) {
        // The checksum must already be in tracks; the song receives the cover path and the cover
        // directory.
        this.tracks.get(checksum).SetArtwork(coverPath, getCoverDir());
    }

    public void excludeSong(String checksum, boolean excluded) {
        // the EXCLUDE bit of the flags marks an excluded song
        if (excluded) {
            Crashlytics.log(Log.DEBUG, TAG, "exclude");
            // OR sets only that bit, and AND with its complement clears only that bit, leaving
            // the other flag bits as they are.
            this.tracks.get(checksum).flags = this.tracks.get(checksum).flags | Song.EXCLUDE;
        } else {
            Crashlytics.log(Log.DEBUG, TAG, "NOT exclude");
            this.tracks.get(checksum).flags = this.tracks.get(checksum).flags & ~Song.EXCLUDE;
        }
        Crashlytics.log(Log.DEBUG, TAG, checksum + ": " + this.tracks.get(checksum).flags);

        // Saved at once, so the flag survives a restart.
        this.writeToDisk();
    }

    /**
     * Replaces the songs file with every song of the shared instance, using the same keys that
     * Load reads back.
     */
    public void writeToDisk() {
        JSONArray songsJS = new JSONArray();

        for(Song song : TheSongDB.GetInstance().getSongs().values()) {
            JSONObject obj = new JSONObject();

            try {
                obj.put("title", song.title);
                obj.put("album", song.album);
                obj.put("genre", song.genre);
                obj.put("artist", song.artist);
                obj.put("album_artist", song.album_artist);
                obj.put("path", song.path);
                obj.put("checksum", song.checksum);
                obj.put("cover", song.cover);
                obj.put("has_metadata", song.hasMetadata);
                obj.put("has_cover", song.hasCover);
                // duration is cast to int before it is written, while date is written as is.
                obj.put("duration", (int) song.duration);
                obj.put("flags", song.flags);
                obj.put("date", song.date);

                songsJS.put(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Utilities.writeToFile(this.context, SONGS_META_FILE, songsJS.toString());
    }

    private File getCoverDir() {
        // Needs init to have set context first.
        return this.context.getFilesDir();
    }

    @Override
    public void SongLoadedMetadata(String checksum) {
        if (this.listener != null) {
            this.listener.SongLoaded(checksum);
        }
    }

    @Override
    public void SongLoadedCover(String checksum) {
        if (this.listener != null) {
            this.listener.SongLoaded(checksum);
        }
    }

    public static TheSongDB GetInstance() {
        // The instance exists as soon as the class loads, but init is still needed before Load or
        // any disk access.
        return mSongsDB;
    }
}
