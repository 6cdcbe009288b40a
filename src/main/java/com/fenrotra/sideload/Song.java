/*
 * Holds one audio file's tag fields and cover image, and reads or rewrites them through
 * jaudiotagger. LoadMetadata fills the public fields from the file's tag and writes a downscaled
 * JPEG of its embedded picture to the cover path given at construction. SetMetadata and SetArtwork
 * write new values into the file and only then copy them into the fields. SetArtwork also moves
 * the new image into the covers folder, under a name built from the checksum and the file's
 * modification time, and points cover at it.
 */
package com.fenrotra.sideload;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

public class Song {

    /**
     * Bit in flags tested by isExcluded.
     */
    public static final int EXCLUDE = 1;
    private final String TAG = "Song";

    public String path = "";
    public String checksum = "";
    public String title = "";
    public String album = "";
    public String album_artist = "";
    public String artist = "";
    public String genre = "";
    public String cover = "";
    public long date = 0;
    public long duration = 0;
    public boolean hasCover = false;
    public boolean hasMetadata;

    // Bit flags, e.g. EXCLUDE
    public int flags = 0;

    public SongListner listener = null;

    MediaMetadataRetriever mmr = null;

    /**
     * Screen size in pixels from the system resources, used as the target size when downsampling
     * cover pictures.
     */
    final float SCREEN_WIDTH = Resources.getSystem().getDisplayMetrics().widthPixels;
    final float SCREEN_HEIGHT = Resources.getSystem().getDisplayMetrics().heightPixels;

    /**
     * The cover path is where LoadMetadata will later write the extracted picture; no file is read
     * or written here.
     */
    public Song(String checksum, String path, String cover) {
        this.checksum = checksum;
        this.path = path;
        this.cover = cover;
        hasMetadata = false;
        hasCover = false;
        flags = 0;
    }

    /**
     * Returns false when the file can't be read or parsed, or reports no positive length; any
     * exception is logged and turned into false, and fields set before the failure keep their new
     * values.
     */
    public boolean LoadMetadata() {

        try {

            File src = new File(path);
            AudioFile f = AudioFileIO.read(src);

            if (f == null) return false;

            Tag tag = f.getTagOrCreateDefault();

            // Track length comes in whole seconds and is stored in milliseconds, so a 215-second
            // track gives 215000.
            duration = f.getAudioHeader().getTrackLength() * 1000;

            if (duration <= 0)
                return false;

            album = tag.getFirst(FieldKey.ALBUM);
            if (album != null && album.length() > 0) {
                album = album.trim();
            } else {
                album = "unknown";
            }

            artist = tag.getFirst(FieldKey.ARTIST);
            if (artist != null && artist.length() > 0) {
                // Ampersands become commas and one trailing comma is stripped, so "Foo & Bar &"
                // becomes "Foo , Bar ," and then "Foo , Bar".
                artist = artist.replaceAll("&", ",");
                artist = artist.replaceAll("\\s*,\\s*$", "");
                artist = artist.trim();
            } else {
                artist = "unknown";
            }

            album_artist = tag.getFirst(FieldKey.ALBUM_ARTIST);
            if (album_artist != null && album_artist.length() > 0) {
                album_artist = album_artist.replaceAll("&", ",");
                album_artist = album_artist.replaceAll("\\s*,\\s*$", "");
                album_artist = album_artist.trim();
            } else {
                album_artist = "unknown";
            }

            genre = tag.getFirst(FieldKey.GENRE);
            if (genre != null && genre.length() > 0) {
                genre = genre.trim();
            } else {
                genre = "unknown";
            }

            title = tag.getFirst(FieldKey.TITLE);
            if (title != null && title.length() > 0) {
                title = title.trim();
            } else {
                // Untagged files fall back to the file name with its extension, e.g.
                // "track01.mp3".
                title = src.getName();
            }

            hasCover = false;

            List<Artwork> artworks = tag.getArtworkList();
            // Every picture with bytes is written to the same cover file, so when a tag holds
            // several, the last one written is the one kept.
            for (Artwork artwork : artworks) {

                // The tag's own format gives each picture's bytes; a linked picture has none.
                byte[] imageData = artwork.getBinaryData();

                if (imageData != null && imageData.length > 0) {


                    // Load cover
                    File coverFile = new File(cover);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // This first pass reads only the image dimensions, without allocating pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
                    int imageHeight = options.outHeight;
                    int imageWidth = options.outWidth;
                    float scaleWidth = SCREEN_WIDTH / imageWidth;
                    float scaleHeight = SCREEN_HEIGHT / imageHeight;
                    // The larger ratio is kept so the sampled image still covers the screen in
                    // both directions, and it is capped at 1 so small images are never enlarged.
                    float scaleX = scaleWidth > scaleHeight ? scaleWidth : scaleHeight;
                    if (scaleX > 1) scaleX = 1;
                    options = new BitmapFactory.Options();
                    // The sample size is the reciprocal truncated to an int. On a 1080x1920
                    // screen, a 4000x4000 picture gives ratios 0.27 and 0.48, and 1/0.48 = 2.08,
                    // so every second pixel is kept. A 3000x3000 picture gives 1/0.64 = 1.56,
                    // which truncates to 1 and keeps full size.
                    options.inSampleSize = ((int) (1F / scaleX));
                    Bitmap resizedBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

                    if (resizedBitmap != null) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // The picture is re-encoded as JPEG at quality 60 whatever its source
                        // format, which matches the .jpg names used for cover files.
                        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
                        byte[] byteArray = stream.toByteArray();

                        try (FileOutputStream fos = new FileOutputStream(coverFile)) {
                            fos.write(byteArray);
                            fos.flush();
                            // hasCover is set only after the bytes are written; a write failure is
                            // printed and the loop moves on.
                            hasCover = true;
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, e.toString());
            return false;
        }
        return true;
    }


    /**
     * Writes title, album, artist, album artist and genre into the file's tag, creating a tag if
     * the file has none; null arguments are stored as empty strings.
     */
    boolean SetMetadata(String songName, String albumName, String albumArtist,
                     String artistName, String genreName) {

        try {

            AudioFile f = AudioFileIO.read(new File(path));

            if (f == null) return false;

            if (songName == null)
                songName = "";

            if (albumName == null)
                albumName = "";

            if (albumArtist == null)
                albumArtist = "";

            if (artistName == null)
                artistName = "";

            if (genreName == null)
                genreName = "";

            Tag tag = f.getTagOrCreateAndSetDefault();

            tag.setField(FieldKey.TITLE, songName);
            tag.setField(FieldKey.ALBUM, albumName);
            tag.setField(FieldKey.ARTIST, artistName);
            tag.setField(FieldKey.ALBUM_ARTIST, albumArtist);
            tag.setField(FieldKey.GENRE, genreName);

            // If the write throws, the method returns false before the fields below are touched,
            // so they still describe the file as it was.
            AudioFileIO.write(f);

            // Update current class
            title = songName;
            album = albumName;
            album_artist = albumArtist;
            artist = artistName;
            genre = genreName;

        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, e.toString());
            return false;
        }



        return true;
    }


    /**
     * Embeds the image at coverPath into the audio file, then moves that image into coversDir as
     * the song's cover; returns false only when reading the file or another uncaught step throws.
     */
    boolean SetArtwork(String coverPath, File coversDir) {

        coverPath = coverPath.replace("file:///", "/");
        Log.i(TAG, "coverPath : " + coverPath);
        Log.i(TAG, "cover : " + cover);

        try {

            File src = new File(path);
            AudioFile f = AudioFileIO.read(src);

            if (f == null) return false;

            Tag tag = f.getTagOrCreateAndSetDefault();

            File coverFile = new File(coverPath);
            if (coverFile.exists()) {
                Log.i(TAG, coverFile.getAbsolutePath() + " exists!");
            } else {
                Log.i(TAG, coverFile.getAbsolutePath() + " doesn't exists!");
            }

            Artwork albumArt = ArtworkFactory.createArtworkFromFile(coverFile);


            // Failures while replacing the picture field are only logged, and the method still
            // goes on to commit and rename.
            if (albumArt != null) {

                try {
                    // Existing pictures are removed first, so the tag ends up with only the new
                    // one.
                    tag.deleteArtworkField();
                    tag.setField(albumArt);
                } catch (FieldDataInvalidException e) {
                    Log.i(TAG, "FieldDataInvalidException Error : " + e.toString());
                } catch (Exception e) {
                    Log.i(TAG, "Exception Error : " + e.toString());
                } catch (Error e) {
                    Log.i(TAG, "Error : " + e.toString());
                }


            }


            try {
                // A failed commit is only logged; the image is still moved below.
                f.commit();
            } catch (CannotWriteException e) {
                Log.i(TAG, "CannotWriteException Error : " + e.toString());
            } catch (Error e) {
                Log.i(TAG, "Error : " + e.toString());
            }



            // The name uses the audio file's modification time read after the commit, in the same
            // key_date.jpg form SongsLoaderThread builds after a scan, so a later scan that
            // records the new time builds this same path.
            String newCoverPath = coversDir + "/" + checksum + "_" + src.lastModified() + ".jpg";
            File newCoverFile = new File(newCoverPath);
            boolean isRenamed = coverFile.renameTo(newCoverFile);
            if (isRenamed) {
                Log.i(TAG, "Cover art successful replace from "+ coverFile.getAbsolutePath() + " to "+newCoverFile.getAbsolutePath());

                // Delete original artwork
                File originalArtwork = new File(cover);
                // The previous cover is deleted only once the rename has succeeded, and only when
                // the new cover did not take its name.
                if (!newCoverPath.equals(cover)) originalArtwork.delete();

                cover = newCoverPath;
                hasCover = true;
            } else {
                // When the rename fails, cover and hasCover are left unchanged and the method
                // still returns true.
                Log.i(TAG, "Cover art failed to replace from "+ coverFile.getAbsolutePath() + " to "+newCoverFile.getAbsolutePath());
            }


        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, e.toString());
            return false;
        }



        return true;

    }



    /**
     * True when the EXCLUDE bit is set, whatever other bits flags holds.
     */
    public boolean isExcluded() {
        return (flags & EXCLUDE) == EXCLUDE;
    }

    public interface SongListner {
        void SongLoadedCover(String cover);
        void SongLoadedMetadata(String song);
    }

    /**
     * Path and last-modified time of a file found by a scan; the time becomes part of the cover
     * file name.
     */
    public static class Props {
        public String path = "";
        public long date = -1;

        public Props(String path, long date) {
            this.path = path;
            this.date = date;
        }

    }
}
