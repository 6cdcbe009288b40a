/*
 * Robolectric shadows that make the audio effect classes report what a real device does. Each
 * shadow answers getDefaultParameter, the value ShadowAudioEffect gives for a parameter not yet
 * set. The key buffer holds an int parameter id, and for per-band or per-preset queries an int
 * argument after it; buffer packs each answer in native byte order. The reverb shadow instead
 * fails in its constructor, so code that creates one meets a device without that effect.
 */
package com.fenrotra;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowEqualizer;

/** Host part: audio effects as a device has them (Robolectric's have no presets or strength). */
public class DeviceEffects {
    static final String[] PRESETS = {"Normal", "Classical", "Dance", "Flat", "Folk", "Heavy Metal",
            "Hip Hop", "Jazz", "Pop", "Rock"};
    /**
     * Five bands; the band count reported is this array's length.
     */
    static final int[] CENTER = {60000, 230000, 910000, 3600000, 14000000}; // milliHertz

    /** 5 bands of -15..+15 dB and the ten usual presets; preset p sets every band to (p - 3) dB. */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        @RealObject
        private Equalizer equalizer;

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
            // The key is read through a duplicate in native order, so the caller's buffer keeps
            // its position and order.
            ByteBuffer k = key.duplicate().order(ByteOrder.nativeOrder());
            // A key of 8 bytes or more carries a band or preset index at offset 4; shorter keys
            // get -1.
            int arg = k.limit() >= 8 ? k.getInt(4) : -1;
            switch (k.getInt(0)) {
                case 0: return buffer(2, (short) CENTER.length);                // PARAM_NUM_BANDS
                case 1: return buffer(2, (short) -1500, (short) 1500);           // PARAM_LEVEL_RANGE
                // Levels are in hundredths of a dB. Preset 7 gives 100 * (7 - 3) = 400, that is +4
                // dB on every band, and preset 0 gives -3 dB.
                case 2: return buffer(2, (short) (100 * (equalizer.getCurrentPreset() - 3))); // PARAM_BAND_LEVEL
                case 3: return buffer(4, CENTER[arg]);                           // PARAM_CENTER_FREQ
                // Each band spans half to twice its centre, so band 2, centred at 910000 mHz,
                // covers 455000 to 1820000.
                case 4: return buffer(4, CENTER[arg] / 2, CENTER[arg] * 2);      // PARAM_BAND_FREQ_RANGE
                case 6: return buffer(2, (short) 0);                             // PARAM_CURRENT_PRESET
                case 7: return buffer(2, (short) PRESETS.length);                // PARAM_GET_NUM_OF_PRESETS
                // The name is sent with a trailing zero byte, since the platform reads a preset
                // name up to its first zero.
                case 8: return Optional.of(ByteBuffer.wrap((PRESETS[arg] + "\0").getBytes(StandardCharsets.ISO_8859_1)));
                default: return super.getDefaultParameter(key);
            }
        }
    }

    /** Supports strength, which starts at 0. */
    @Implements(BassBoost.class)
    public static class DeviceBassBoost extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
            switch (key.duplicate().order(ByteOrder.nativeOrder()).getInt(0)) {
                // An int 1 reports strength as supported.
                case 0: return buffer(4, 1);           // PARAM_STRENGTH_SUPPORTED
                case 1: return buffer(2, (short) 0);   // PARAM_STRENGTH
                default: return super.getDefaultParameter(key);
            }
        }
    }

    /**
     * Virtualizer uses the same ids, 0 and 1, for strength support and strength, so it reuses the
     * bass boost answers.
     */
    @Implements(Virtualizer.class)
    public static class DeviceVirtualizer extends DeviceBassBoost {
    }

    /** A device without a reverb: making one fails. */
    @Implements(PresetReverb.class)
    public static class NoReverb extends ShadowAudioEffect {
        @Implementation
        protected void __constructor__(int priority, int audioSession) {
            throw new UnsupportedOperationException("no reverb");
        }
    }

    static Optional<ByteBuffer> buffer(int size, Number... values) {
        // size is each value's byte width: 2 packs shorts, and any other size packs ints. For
        // example, buffer(2, -1500, 1500) yields 4 bytes.
        ByteBuffer b = ByteBuffer.allocate(size * values.length).order(ByteOrder.nativeOrder());
        for (Number v : values) {
            if (size == 2) b.putShort(v.shortValue()); else b.putInt(v.intValue());
        }
        // flip sets the limit to what was written and the position to 0, so the reader sees
        // exactly these values.
        b.flip();
        return Optional.of(b);
    }
}
