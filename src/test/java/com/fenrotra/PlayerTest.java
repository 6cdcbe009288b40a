/*
 * Drives the player and equalizer modules through Host.call and checks the newest playbackState
 * event after each command. It also checks the MediaPlayer and the audio effects, which are read
 * by reflection from host.playback and the equalizer singleton. Before each test, three mp3 files
 * of growing length are written and their checksums are kept in c; every command uses these as
 * track ids. start() loads the library and queues all three tracks, with loop -1 and shuffle off.
 * The equalizer tests compare the GetEqualizerParms reply against parms(), the live effect values
 * against effects(), and the stored EqualizerPrefs against saved().
 */
package com.fenrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;

import com.fenrotra.Equalizer.EqualizerModule;
import com.fenrotra.Equalizer.TheEqualizerMgr;
import com.fenrotra.player.TheMusicProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Playback from JS through the media session to the player, and the equalizer on its session. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private Host host;
    /**
     * Checksums of c1.mp3, c2.mp3 and c3.mp3, in that order; playing() puts them in the checksum
     * field.
     */
    private final String[] c = new String[3];

    @Before
    public void makeThreeSongs() throws Exception {
        for (int i = 0; i < 3; i++) {
            // The second argument grows 96, 192, 288, and the tests expect durations of 3000, 5000
            // and 8000 ms for these three files.
            c[i] = AudioFiles.checksum(AudioFiles.mp3(new File(storage.getRoot(), "c" + (i + 1) + ".mp3"), 96 * (i + 1)));
        }
    }

    /** Starts the app, loads the three songs and makes them the current tracks. */
    private void start() throws Exception {
        host = Host.start(storage.getRoot(), true);
        host.call("SongsModule.indicateJSReady");
        host.call("SongsModule.LoadSongs");
        // With loop -1 the list wraps both ways: previous from the first song goes to the last,
        // and the end of the last goes back to the first, as nextPreviousAndTrackEnd checks.
        host.call("MusicPlayerModule.setLoop -1");
        host.call("MusicPlayerModule.setShuffle false");
        host.call("MusicPlayerModule.setCurrentTracks [\"" + c[0] + "\",\"" + c[1] + "\",\"" + c[2] + "\"]");
    }

    private String state(String line) throws Exception {
        List<String> out = host.call(line);
        // Only the newest line counts, with its event prefix stripped; a command that emits
        // nothing yields an empty string, which matches no expected state.
        return out.isEmpty() ? "" : out.get(out.size() - 1).replaceFirst("event playbackState ", "");
    }

    /**
     * Builds the playbackState JSON with its fields in the order the player emits them; shuffle
     * prints as true or false.
     */
    private String playing(String state, int position, int duration, String checksum, boolean shuffle, int loop) {
        return String.format("{\"state\":\"%s\",\"position\":%d,\"duration\":%d,\"checksum\":\"%s\",\"shuffle\":%s,\"loop\":%d}",
                state, position, duration, checksum, shuffle, loop);
    }

    @Test
    public void playSeekPauseResume() throws Exception {
        start();
        assertEquals(playing("playing", 0, 3000, c[0], false, -1), state("MusicPlayerModule.playSong \"" + c[0] + "\""));
        assertEquals(playing("playing", 1000, 3000, c[0], false, -1), state("MusicPlayerModule.seekTo 1000"));
        assertEquals(playing("paused", 1000, 3000, c[0], false, -1), state("MusicPlayerModule.pauseSong"));
        assertEquals(playing("playing", 1000, 3000, c[0], false, -1), state("MusicPlayerModule.resumeSong"));
        // Besides the event, checks that the MediaPlayer in the playback object's mPlayer field is
        // really playing again.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(host.playback, "mPlayer")).isPlaying());
    }

    @Test
    public void nextPreviousAndTrackEnd() throws Exception {
        start();
        host.call("MusicPlayerModule.playSong \"" + c[0] + "\"");
        assertEquals(playing("playing", 0, 5000, c[1], false, -1), state("MusicPlayerModule.playNextSong"));
        assertEquals(playing("playing", 0, 3000, c[0], false, -1), state("MusicPlayerModule.playPrevSong"));
        // Previous from c[0], the first track, wraps to c[2] because loop is -1.
        assertEquals(playing("playing", 0, 8000, c[2], false, -1), state("MusicPlayerModule.playPrevSong"));
        assertEquals(playing("playing", 0, 3000, c[0], false, -1), state("wait 7600"));
    }

    @Test
    public void loopOneRepeatsAndPlayOnceStopsAtListEnd() throws Exception {
        start();
        host.call("MusicPlayerModule.setLoop 1");
        host.call("MusicPlayerModule.playSong \"" + c[1] + "\"");
        // With loop 1 the end of c[1] restarts c[1] at position 0 instead of moving on.
        assertEquals(playing("playing", 0, 5000, c[1], false, 1), state("wait 5100"));
        host.call("MusicPlayerModule.setLoop 0");
        // Under loop 0, playback that began on c[1] wraps from c[2] to c[0] and stops only after
        // c[0]. In the second half, which starts on c[0], it stops right after c[2].
        assertEquals(playing("playing", 0, 8000, c[2], false, 0), state("wait 5100"));
        assertEquals(playing("playing", 0, 3000, c[0], false, 0), state("wait 7600"));
        // A stopped player reports an empty checksum and zero position and duration.
        assertEquals(playing("stopped", 0, 0, "", false, 0), state("wait 2600"));

        // Queues the tracks again after the stop above, before the second half.
        host.call("MusicPlayerModule.setCurrentTracks [\"" + c[0] + "\",\"" + c[1] + "\",\"" + c[2] + "\"]");
        host.call("MusicPlayerModule.playSong \"" + c[0] + "\"");
        assertEquals(playing("playing", 0, 5000, c[1], false, 0), state("MusicPlayerModule.playNextSong"));
        assertEquals(playing("playing", 0, 8000, c[2], false, 0), state("MusicPlayerModule.playNextSong"));
        assertEquals(playing("stopped", 0, 0, "", false, 0), state("MusicPlayerModule.playNextSong"));
    }

    @Test
    public void shuffleFollowsShuffledOrder() throws Exception {
        start();
        host.call("MusicPlayerModule.setShuffle true");
        host.call("MusicPlayerModule.playSong \"" + c[0] + "\"");
        // Reads the provider's shuffled order to find the id that must follow c[0]; modulo 3 wraps
        // to the front when c[0] is last.
        List<String> order = ReflectionHelpers.getField(TheMusicProvider.GetInstance(), "mShuffledMusicList");
        String next = order.get((order.indexOf(c[0]) + 1) % 3);
        assertTrue(state("MusicPlayerModule.playNextSong").contains("\"checksum\":\"" + next + "\",\"shuffle\":true"));
    }

    @Test
    public void errorSkipsToNextTrack() throws Exception {
        start();
        // Overwrites the second song's file after its checksum was taken, so playing it fails.
        Files.write(new File(storage.getRoot(), "c2.mp3").toPath(), "not audio".getBytes());
        List<String> out = host.call("MusicPlayerModule.playSong \"" + c[1] + "\"");
        // One call yields two lines: an error state with no track, and then c[2] playing without
        // any further command.
        assertEquals("event playbackState " + playing("error", 0, 0, "", false, -1), out.get(0));
        assertEquals("event playbackState " + playing("playing", 0, 8000, c[2], false, -1), out.get(1));
    }

    @Test
    public void destroyStopsPlayback() throws Exception {
        start();
        host.call("MusicPlayerModule.playSong \"" + c[0] + "\"");
        // Pauses, stops and destroys the activity in lifecycle order; the last output line is read
        // once Host.settle returns.
        host.activity.pause().stop().destroy();
        Host.settle();
        assertTrue(host.output.get(host.output.size() - 1).contains("\"state\":\"stopped\""));
    }

    /**
     * Five bands with the bounds the equalizer reports, each written with level 50; parms replaces
     * that level for its preset.
     */
    private static final String BANDS = "\"bands\":[{\"low\":30000,\"high\":120000,\"level\":50},{\"low\":115000,\"high\":460000,"
            + "\"level\":50},{\"low\":455000,\"high\":1820000,\"level\":50},{\"low\":1800000,\"high\":7200000,\"level\":50},"
            + "{\"low\":7000000,\"high\":28000000,\"level\":50}]";

    /**
     * Every band level becomes 100*((preset-3)*100+1500)/3000 in integer math. Preset 3 gives
     * 150000/3000=50, preset 1 gives 130000/3000=43, and preset 7 gives 190000/3000=63.
     */
    private String parms(int reverb, int preset, int bass, int virtualizer) {
        return "callback error [{\"selectedReverb\":" + reverb + ",\"selectedPreset\":" + preset + ",\"presetNames\":"
                + "[\"Normal\",\"Classical\",\"Dance\",\"Flat\",\"Folk\",\"Heavy Metal\",\"Hip Hop\",\"Jazz\",\"Pop\",\"Rock\"],"
                + "\"isBassSupported\":true,\"bassStrength\":" + bass + ",\"isVirtualizerSupported\":true,"
                + "\"virtualizerStrength\":" + virtualizer + ","
                + BANDS.replace("\"level\":50", "\"level\":" + 100 * ((preset - 3) * 100 + 1500) / 3000) + "}]";
    }

    /** Preset, reverb, bass and virtualizer of the effects that the equalizer holds on the player's session. */
    private String effects() {
        TheEqualizerMgr equalizer = TheEqualizerMgr.GetInstance();
        // The live MediaPlayer's session id must equal the one the equalizer holds; otherwise the
        // effects would act on a different session.
        int session = ((MediaPlayer) ReflectionHelpers.getField(host.playback, "mPlayer")).getAudioSessionId();
        assertEquals(session, (int) ReflectionHelpers.getField(equalizer, "mAudioSessionId"));
        // Returns a list string in the order preset, reverb, bass strength, virtualizer strength.
        return Arrays.asList(((Equalizer) ReflectionHelpers.getField(equalizer, "mEqualizer")).getCurrentPreset(),
                ((PresetReverb) ReflectionHelpers.getField(equalizer, "mReverb")).getPreset(),
                ((BassBoost) ReflectionHelpers.getField(equalizer, "mBass")).getRoundedStrength(),
                ((Virtualizer) ReflectionHelpers.getField(equalizer, "mVirtualizer")).getRoundedStrength()).toString();
    }

    @Test
    public void equalizerSettingsApplyToPlayerAndAreSaved() throws Exception {
        start();
        host.call("MusicPlayerModule.playSong \"" + c[0] + "\"");
        assertEquals(parms(0, 3, 0, 0), host.call("EqualizerModule.GetEqualizerParms").get(0));
        assertEquals("[3, 0, 0, 0]", effects());
        ((EqualizerModule) host.modules.get("EqualizerModule")).GetEqualizerParms(null);

        host.call("EqualizerModule.SetSelectedPreset 1");
        host.call("EqualizerModule.SetSelectedReverb 2");
        host.call("EqualizerModule.setBassStrengthPercent 75");
        host.call("EqualizerModule.setVirtualizerStrengthPercent 120");
        assertEquals(parms(2, 1, 75, 120), host.call("EqualizerModule.GetEqualizerParms").get(0));
        // Bass at 75 percent reaches the effect as 750. Virtualizer at 120 percent shows as 1000
        // on the effect, the top of its 0 to 1000 range, but is saved as 1200 and reported back as
        // 120.
        assertEquals("[1, 2, 750, 1000]", effects());
        assertEquals("{BassStrength=750, SelectedPreset=1, SelectedReverb=2, VirtualizerStrength=1200}", saved());

        // Reset returns preset 3, reverb 0 and zero strengths, both on the effects and in the
        // saved preferences.
        host.call("EqualizerModule.resetEqualizer");
        assertEquals(parms(0, 3, 0, 0), host.call("EqualizerModule.GetEqualizerParms").get(0));
        assertEquals("[3, 0, 0, 0]", effects());
        assertEquals("{BassStrength=0, SelectedPreset=3, SelectedReverb=0, VirtualizerStrength=0}", saved());
    }

    @Test
    public void savedSettingsApplyToPlayerAfterStart() throws Exception {
        // The preferences are written before start() so the equalizer finds them when it starts;
        // commit writes them synchronously.
        RuntimeEnvironment.getApplication().getSharedPreferences("EqualizerPrefs", Context.MODE_PRIVATE).edit()
                .putInt("SelectedPreset", 7).putInt("SelectedReverb", 4).putInt("BassStrength", 300)
                .putInt("VirtualizerStrength", 0).commit();
        start();
        host.call("MusicPlayerModule.playSong \"" + c[0] + "\"");
        // Stored bass 300 reads back as 30 percent, and stored preset 7 changes the band levels
        // through parms.
        assertEquals(parms(4, 7, 30, 0), host.call("EqualizerModule.GetEqualizerParms").get(0));
        assertEquals("[7, 4, 300, 0]", effects());
    }

    @Test
    @Config(shadows = DeviceEffects.NoReverb.class)
    public void effectsApplyOnDeviceWithoutReverb() throws Exception {
        start();
        host.call("MusicPlayerModule.playSong \"" + c[0] + "\"");
        host.call("EqualizerModule.setBassStrengthPercent 75");
        assertEquals(750, ((BassBoost) ReflectionHelpers.getField(TheEqualizerMgr.GetInstance(), "mBass")).getRoundedStrength());
    }

    private static String saved() {
        // Copies every stored preference into a TreeMap so the keys print in sorted order and the
        // string compares stably.
        return new java.util.TreeMap<>(RuntimeEnvironment.getApplication()
                .getSharedPreferences("EqualizerPrefs", Context.MODE_PRIVATE).getAll()).toString();
    }
}
