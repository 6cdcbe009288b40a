/*
 * Builds a small storage tree before each test and records the checksums that serve as track ids,
 * then starts the host and loads the library. The tree holds a tagged mp3 with a red cover under
 * Music/Rock, an untagged mp3 under Music, a wav under Other and a text file. Each test sends
 * SongsModule commands through Host.call and inspects the library JSON from the newest
 * onSongsFetch event, walking its folder trees with folder(). Other checks read tags back from the
 * files with jaudiotagger or look at cover files on disk. One test replaces TheSongDB's static
 * instance before restarting the host with a new SongsModule.
 */
package com.fenrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.fenrotra.sideload.SongsModule;
import com.fenrotra.sideload.TheSongDB;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The songs library: scanning storage, reading and writing tags, covers, and the cache. */
@RunWith(RobolectricTestRunner.class)
public class SongsTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private Host host;
    /**
     * Kept so that tests can retag, delete or date-shift these files after the first load.
     */
    private File a, b;
    /**
     * Checksums of a, b and c, which key the metadata object and fill the track lists.
     */
    private String ca, cb, cc;

    @Before
    public void loadLibrary() throws Exception {
        File root = storage.getRoot();
        a = AudioFiles.mp3(new File(root, "Music/Rock/a.mp3"), 96);
        // The artist "A & B" is split into the two artists A and B, and the artist field reads "A
        // , B", as the load test checks.
        AudioFiles.tag(a, "One", "A & B", "X", "AA", "Rock", AudioFiles.jpeg(storage.newFile("cover.jpg"), Color.RED));
        b = AudioFiles.mp3(new File(root, "Music/b.mp3"), 96);
        File c = AudioFiles.wav(new File(root, "Other/c.wav"));
        // Not audio; the library holds three tracks, and Music counts two of them, so this file is
        // left out.
        new File(root, "Music/notes.txt").createNewFile();
        // Checksums are taken from the files as written, before the host starts.
        ca = AudioFiles.checksum(a);
        cb = AudioFiles.checksum(b);
        cc = AudioFiles.checksum(c);
        host = Host.start(root, true);
        host.call("SongsModule.indicateJSReady");
        host.call("SongsModule.LoadSongs");
    }

    /** The library as the last onSongsFetch event sent it. */
    private JSONObject library() throws Exception {
        // Walks back from the newest output line; if no onSongsFetch line exists, the index drops
        // below zero and get throws.
        for (int i = host.output.size() - 1; ; i--) {
            if (host.output.get(i).startsWith("event onSongsFetch ")) {
                return new JSONObject(host.output.get(i).substring("event onSongsFetch ".length()));
            }
        }
    }

    /** A folder of a tree, by its path below the storage folder. */
    private JSONObject folder(JSONObject tree, String path) throws Exception {
        // The storage root's own absolute path is part of the key chain, so the walk descends
        // through each of its directory names before reaching the given path.
        for (String name : (storage.getRoot().getPath() + "/" + path).split("/")) {
            tree = tree.getJSONObject("folders").getJSONObject(name);
        }
        return tree;
    }

    @Test
    public void loadSongsReadsTagsCoversAndFolders() throws Exception {
        // Loading reports progress up to 100 before the library is inspected.
        assertTrue(host.output.contains("event onSongsLoadingProgress {\"progress\":100}"));
        JSONObject library = library();
        // Three tracks, not four, because notes.txt is skipped.
        assertEquals(3, library.getJSONArray("tracks").length());
        assertEquals(3, library.getJSONObject("metadata").length());
        JSONObject one = library.getJSONObject("metadata").getJSONObject(ca);
        assertEquals("One|X|A , B|AA|Rock|true", one.getString("title") + "|" + one.getString("album") + "|"
                + one.getString("artist") + "|" + one.getString("album_artist") + "|" + one.getString("genre") + "|"
                + one.getBoolean("has_cover"));
        // The cover is a file written on load, and it is not empty.
        assertTrue(new File(one.getString("cover")).length() > 0);
        assertEquals("[\"" + ca + "\"]", library.getJSONObject("artists").getJSONObject("A").getString("tracks"));
        assertEquals("[\"" + ca + "\"]", library.getJSONObject("artists").getJSONObject("B").getString("tracks"));
        // The untagged b takes its file name as title and "unknown" for album, artist and genre.
        JSONObject two = library.getJSONObject("metadata").getJSONObject(cb);
        assertEquals("b.mp3|unknown|unknown|unknown|false", two.getString("title") + "|" + two.getString("album") + "|"
                + two.getString("artist") + "|" + two.getString("genre") + "|" + two.getBoolean("has_cover"));
        // The date is the file's modification time.
        assertEquals(b.lastModified(), two.getLong("date"));
        JSONObject folders = library.getJSONObject("folders");
        // Music counts 2: b directly and a inside Rock, so the count includes subfolders.
        assertEquals(2, folder(folders, "Music").getInt("tracks_count"));
        assertEquals("[\"" + ca + "\"]", folder(folders, "Music/Rock").getString("tracks"));
        assertEquals("[\"" + cc + "\"]", folder(folders, "Other").getString("tracks"));
    }

    @Test
    public void excludedSongLeavesListsButNotMetadata() throws Exception {
        // Excluding a takes it out of tracks, albums, artists and the folders tree. allFolders
        // still lists Music/Rock, marked as excluded, and metadata keeps a's entry with exclude
        // set.
        host.call("SongsModule.excludeSongs [\"" + ca + "\"] true");
        JSONObject library = library();
        assertFalse(library.getJSONArray("tracks").toString().contains(ca));
        assertFalse(library.getJSONObject("albums").has("X"));
        assertFalse(library.getJSONObject("artists").has("A"));
        // Rock holds only a, so it vanishes from Music's folders once a is excluded.
        assertFalse(folder(library.getJSONObject("folders"), "Music").toString().contains("Rock"));
        assertTrue(folder(library.getJSONObject("allFolders"), "Music/Rock").getBoolean("exclude"));
        assertTrue(library.getJSONObject("metadata").getJSONObject(ca).getBoolean("exclude"));

        // Passing false brings the song and its album back.
        host.call("SongsModule.excludeSongs [\"" + ca + "\"] false");
        assertTrue(library().getJSONArray("tracks").toString().contains(ca));
        assertTrue(library().getJSONObject("albums").has("X"));
    }

    @Test
    public void updateSongInfoWritesTags() throws Exception {
        List<String> out = host.call("SongsModule.updateSongInfo \"" + cb + "\" \"T\" \"Al\" \"Ar\" \"AAr\" \"G\"");
        // The last line of the call is the success callback.
        assertEquals("callback successCallback []", out.get(out.size() - 1));
        ((SongsModule) host.modules.get("SongsModule")).updateSongInfo(cb, "T", "Al", "Ar", "AAr", "G", null, null);
        JSONObject two = library().getJSONObject("metadata").getJSONObject(cb);
        assertEquals("T|Al|Ar|AAr|G", two.getString("title") + "|" + two.getString("album") + "|"
                + two.getString("artist") + "|" + two.getString("album_artist") + "|" + two.getString("genre"));
        // Reads b back from disk to show that the tags were written into the file itself.
        Tag tag = AudioFileIO.read(b).getTag();
        assertEquals("T|Al|Ar|AAr|G", tag.getFirst(FieldKey.TITLE) + "|" + tag.getFirst(FieldKey.ALBUM) + "|"
                + tag.getFirst(FieldKey.ARTIST) + "|" + tag.getFirst(FieldKey.ALBUM_ARTIST) + "|" + tag.getFirst(FieldKey.GENRE));
    }

    @Test
    public void updateSongArtworkEmbedsAndRenamesCover() throws Exception {
        File picture = AudioFiles.jpeg(storage.newFile("new.jpg"), Color.BLUE);
        host.call("SongsModule.updateSongArtwork \"" + cb + "\" \"" + picture.getPath() + "\"");
        JSONObject two = library().getJSONObject("metadata").getJSONObject(cb);
        assertTrue(two.getBoolean("has_cover"));
        // The cover file name combines the checksum and the file's modification time.
        assertEquals(cb + "_" + b.lastModified() + ".jpg", new File(two.getString("cover")).getName());
        assertTrue(new File(two.getString("cover")).exists());
        // The new picture is also embedded in the mp3's tag.
        assertNotNull(AudioFileIO.read(b).getTag().getFirstArtwork());
    }

    @Test
    public void deleteSongDropsIt() throws Exception {
        host.call("SongsModule.deleteSong \"" + ca + "\"");
        assertFalse(library().getJSONObject("metadata").has(ca));
        // a was artist A's only song, so deleting it drops artist A as well.
        assertFalse(library().getJSONObject("artists").has("A"));
    }

    @Test
    public void newProcessReadsCacheWithoutReadingTags() throws Exception {
        // Puts an empty TheSongDB into the static field, so the next load starts without the songs
        // held in memory.
        ReflectionHelpers.setStaticField(TheSongDB.class, "mSongsDB", new TheSongDB());
        // A new SongsModule is initialized and handed to host.restart.
        SongsModule songs = new SongsModule(Host.context());
        songs.initialize();
        host.restart(songs);
        host.call("SongsModule.indicateJSReady");
        List<String> out = host.call("SongsModule.LoadSongs");
        // Only one line comes back, so no progress events are sent, yet the library still has all
        // three tracks and a's tag title.
        assertEquals(1, out.size());
        assertEquals("One", library().getJSONObject("metadata").getJSONObject(ca).getString("title"));
        assertEquals(3, library().getJSONArray("tracks").length());
    }

    @Test
    public void rescanReadsChangedDropsRemovedAndDeletesUnusedCovers() throws Exception {
        File oldCover = new File(library().getJSONObject("metadata").getJSONObject(ca).getString("cover"));
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        // stray.jpg in the files folder belongs to no song, and keep.txt is not a jpg.
        File stray = new File(filesDir, "stray.jpg");
        stray.createNewFile();
        File keep = new File(filesDir, "keep.txt");
        keep.createNewFile();
        AudioFiles.tag(b, "New", "N", "N", "N", "N", null);
        // b gets new tags and a later modification time, and the rescan must report its new title.
        b.setLastModified(b.lastModified() + 5000);
        a.delete();
        File d = new File(storage.getRoot(), "Other/d.ogg");
        // Copies a short ogg from the test data folder so that a third format, with an embedded
        // cover, is scanned.
        Files.copy(new File("src/test/data/silence.ogg").toPath(), d.toPath());
        AudioFiles.tag(d, "Ogg", "O", "O", "O", "O", AudioFiles.jpeg(storage.newFile("d.jpg"), Color.GREEN));

        host.call("SongsModule.LoadSongs");
        JSONObject library = library();
        assertTrue(library.getJSONObject("metadata").getJSONObject(AudioFiles.checksum(d)).getBoolean("has_cover"));
        assertFalse(library.getJSONObject("metadata").has(ca));
        assertEquals("New", library.getJSONObject("metadata").getJSONObject(cb).getString("title"));
        // a's old cover file is removed once a is gone.
        assertFalse(oldCover.exists());
        assertFalse(stray.exists());
        // Only the unused jpg is deleted; the txt file stays.
        assertTrue(keep.exists());
    }
}
