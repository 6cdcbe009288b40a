/*
 * Runs a looper thread that scans storage for audio files and then reads their tags, reporting
 * each stage to the caller's Handler as messages. run has to have created mBackgroundHandler
 * before loadSongsFromDisk, loadSongsMetaData or exit are called, because each of them uses it.
 * loadSongsFromDisk walks primary external storage and other mounted volumes, keying each audio
 * file by a name built from its canonical path, and sends the map as LOADED_SONG_PATHS.
 * loadSongsMetaData builds a Song for each entry of such a map and sends them in batches, with
 * progress messages and a final LOADED_SONGS_METADATA_DONE.
 */
package com.fenrotra.sideload;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SongsLoaderThread extends Thread {

    private final String TAG = "SongsLoaderThread";
    private Handler mBackgroundHandler;
    private Handler mCallerHandler;
    private File coversDir;

    /**
     * Message codes sent to the caller's handler. LOADED_SONG_PATHS carries a Map of key to
     * Song.Props in obj. The two metadata messages carry a Map of key to Song, and the progress
     * message carries a percentage in arg1.
     */
    public static final int LOADED_SONG_PATHS = 0;
    public static final int LOADED_SONGS_METADATA = 2;
    public static final int LOADING_SONGS_METADATA_PROGRESS = 1;
    public static final int LOADED_SONGS_METADATA_DONE = 3;

    public SongsLoaderThread(Handler callHandler, File coversDir) {
        mCallerHandler = callHandler;
        this.coversDir = coversDir;
    }

    @Override
    public void run() {
        Looper.prepare();
        // The handler is created on this thread after Looper.prepare, so posted tasks run here one
        // at a time, in posting order.
        mBackgroundHandler = new Handler();
        Looper.loop();
    }

    public void loadSongsFromDisk() {
        Crashlytics.log(Log.DEBUG, TAG, "SongsLoaderThread: loadSongsFromDisk");
        mBackgroundHandler.post(new Runnable() {

            public void run() {
                Map<String, Song.Props> songFiles = new HashMap<String, Song.Props>();

                // Primary storage is scanned without symlink checks; only the extra volumes found
                // below are checked.
                recursiveScan(Environment.getExternalStorageDirectory(), songFiles, false);

                ArrayList<File> sdCards = new ArrayList<>();

                // Falls back to /mnt when /storage is absent. Each visible, non-link directory
                // there whose name isn't "emulated" (in any case) is scanned as another volume.
                File rootDir = new File("/storage");
                if (!rootDir.exists()) rootDir = new File("/mnt");
                // A root that is missing or can't be listed gives null, and no extra volumes are
                // scanned.
                File[] roots = rootDir.listFiles();
                if (roots != null) {
                    for (File f : roots) {
                        try {
                            if (f.isDirectory() &&
                                    f.exists() &&
                                    !f.isHidden() &&
                                    !isSymlink(f) &&
                                    f.getName().compareToIgnoreCase("emulated") != 0)
                                sdCards.add(f);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Scan SD cards
                if (sdCards.size() > 0) {
                    // Later volumes fill the same map, so a file whose key is already present
                    // replaces the earlier entry.
                    for (int i = 0; i < sdCards.size(); i++)
                        recursiveScan(sdCards.get(i), songFiles, true);

                }

                // The map is handed to the caller and is not touched again by this thread.
                Message message = mCallerHandler.obtainMessage(LOADED_SONG_PATHS);
                message.obj = songFiles;
                mCallerHandler.sendMessage(message);
            }
        });

    }

    /**
     * Files whose tags fail to load are skipped and never reported.
     */
    public void loadSongsMetaData(final Map<String, Song.Props> songFiles) {
        Crashlytics.log(Log.DEBUG, TAG, "SongsLoaderThread: loadSongsMetaData");

        mBackgroundHandler.post(new Runnable() {

            public void run() {

                int currentLoadedSongs = 0;
                Map<String, Song> _songs = new HashMap<String, Song>();
                for (Map.Entry<String, Song.Props> song : songFiles.entrySet()) {
                    String checksum = song.getKey();
                    String path = song.getValue().path;
                    // The cover path is coversDir/key_lastModified.jpg, so a file changed after
                    // its cover was made gets a new path.
                    String coverPath = coversDir + "/" + checksum + "_" + song.getValue().date + ".jpg";
                    Song _song = new Song(checksum, path, coverPath);
                    boolean isSuccessful = _song.LoadMetadata();
                    if (!isSuccessful) continue;

                    _song.date = song.getValue().date;
                    _songs.put(checksum, _song);

                    // A batch is sent once it holds 31 songs, and a fresh map is started because
                    // the one just sent now belongs to the caller.
                    if (_songs.size() > 30) {
                        // Report current progress
                        double progress = (double)(currentLoadedSongs + _songs.size()) * 10/songFiles.size();
                        Message progmessage = mCallerHandler.obtainMessage(LOADING_SONGS_METADATA_PROGRESS);
                        progmessage.arg1 = (int) progress*10;
                        mCallerHandler.sendMessage(progmessage);

                        // Report loaded songs metadata
                        Message message = mCallerHandler.obtainMessage(LOADED_SONGS_METADATA);
                        message.obj = _songs;
                        mCallerHandler.sendMessage(message);

                        currentLoadedSongs += _songs.size();
                        _songs = new HashMap<String, Song>();
                    }

                }
                // 100 is sent before the final message, which carries the last, possibly empty,
                // batch.
                Message progmessage = mCallerHandler.obtainMessage(LOADING_SONGS_METADATA_PROGRESS);
                progmessage.arg1 = 100;
                mCallerHandler.sendMessage(progmessage);

                Message message = mCallerHandler.obtainMessage(LOADED_SONGS_METADATA_DONE);
                message.obj = _songs;
                mCallerHandler.sendMessage(message);
            }
        });

    }

    public void exit() {
        // Looper.quit drops tasks still queued, so a posted scan that hasn't started never runs.
        mBackgroundHandler.getLooper().quit();
    }

    /**
     * Only the last path element is tested: the parent is made canonical first, so a folder inside
     * a linked directory is not itself reported as a link.
     */
    private static boolean isSymlink(File file) throws IOException {
        if (file.getParent() != null)
        {
            File fileInCanonicalDir = file.getParentFile().getCanonicalFile();
            file = new File(fileInCanonicalDir, file.getName());
        }

        return !file.getCanonicalFile().equals(file.getAbsoluteFile());
    }

    private void recursiveScan(File folder, Map<String, Song.Props> songFiles, boolean checkSymlink) {

        if (checkSymlink) {
            try {
                // If the path can't be resolved, the folder is scanned anyway.
                if (isSymlink(folder)) return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        File[] dirfiles = folder.listFiles();
        if (dirfiles!=null) {
            for (File dirfile : dirfiles) {
                if (dirfile.isDirectory()) {
                    recursiveScan(dirfile, songFiles, checkSymlink);
                } else if (dirfile.isFile()) {
                    // Matching on the lowercased path accepts extensions in any case, such as
                    // .MP3.
                    String lowerPath = dirfile.getPath().toLowerCase();

                    // Supported music file extensions
                    if (lowerPath.endsWith(".mp3")
                            || lowerPath.endsWith(".wav")
                            || lowerPath.endsWith(".aac")
                            || lowerPath.endsWith(".ogg")
                            || lowerPath.endsWith(".mka")
                            || lowerPath.endsWith(".m4a")
                            ) {

                        String checksum = null;
                        try {
                            checksum = dirfile.getCanonicalPath();
                            // Every run of non-alphanumeric characters becomes an underscore, e.g.
                            // "/storage/0A1B/Music/My Song.mp3" becomes
                            // "_storage_0A1B_Music_My_Song_mp3".
                            checksum = checksum.replaceAll("[^A-Za-z0-9]+", "_");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // A file whose canonical path can't be resolved is left out.
                        if (checksum != null) {
                            Crashlytics.log(Log.DEBUG, TAG, "Path : "+ dirfile.getPath());
                            songFiles.put(checksum, new Song.Props(dirfile.getPath(), dirfile.lastModified()));
                        }
                    }
                }
            }
        }
    }
}
