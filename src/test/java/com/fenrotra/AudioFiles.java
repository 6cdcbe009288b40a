package com.fenrotra;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.ArtworkFactory;

/** Test audio made at run time: silent mp3 and wav files, tagged with jaudiotagger. */
final class AudioFiles {
    private AudioFiles() {}

    /** The app's id of a song file: its path with each run of other characters than letters and digits made "_". */
    static String checksum(File file) throws Exception {
        return file.getCanonicalPath().replaceAll("[^A-Za-z0-9]+", "_");
    }

    /** frames of 1152 samples at 44.1 kHz: 96 frames last 2.5 s. */
    static File mp3(File file, int frames) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < frames; i++) {
                byte[] frame = new byte[417];
                frame[0] = (byte) 0xFF;
                frame[1] = (byte) 0xFB;
                frame[2] = (byte) 0x90;
                out.write(frame);
            }
        }
        return file;
    }

    /** One second of silence, 8 kHz mono 8 bit. */
    static File wav(File file) throws Exception {
        file.getParentFile().mkdirs();
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + 8000).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 8000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(8000);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    /** Sets title, artist, album, album artist and genre, and a cover when one is given. */
    static void tag(File file, String title, String artist, String album, String albumArtist, String genre,
            File cover) throws Exception {
        AudioFile audio = AudioFileIO.read(file);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, title);
        tag.setField(FieldKey.ARTIST, artist);
        tag.setField(FieldKey.ALBUM, album);
        tag.setField(FieldKey.ALBUM_ARTIST, albumArtist);
        tag.setField(FieldKey.GENRE, genre);
        if (cover != null) {
            tag.setField(ArtworkFactory.createArtworkFromFile(cover));
        }
        audio.commit();
    }

    /** A solid-colour JPEG. */
    static File jpeg(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
