/*
 * Robolectric tests of the whole app, each starting it fresh through Host over a temporary folder
 * that serves as external storage. Tests drive modules through Host.call and compare the returned
 * event and callback lines. Where no accessor exists, they reach into fields with
 * ReflectionHelpers. Persistence is checked by swapping in a new module over the same files
 * through Host.restart. Every Host.start resets the app's singletons, so tests do not depend on
 * their order.
 */
package com.fenrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.media.MediaBrowserCompat;

import com.facebook.internal.CallbackManagerImpl;
import com.fenrotra.permissions.ThePermissionState;
import com.fenrotra.player.TheMusicController;
import com.fenrotra.playlists.PlaylistsModule;
import com.fenrotra.preference.PreferenceModule;
import com.fenrotra.utils.JsonConvert;
import com.fenrotra.utils.Utilities;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The app's start, its activity, and the modules that keep settings and files. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * A new folder for each test, so files written by one test never reach another.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /**
     * Most tests start with storage permission already granted.
     */
    private Host start() {
        return Host.start(storage.getRoot(), true);
    }

    @Test
    public void startRegistersModulesAndConnectsPlayer() {
        Host host = start();
        // Compared as sorted sets, so the order in which the package lists the modules does not
        // matter, but a missing or extra module fails.
        assertEquals(new TreeSet<>(Arrays.asList("AnalyticsModule", "ConfigModule", "EqualizerModule", "IAPModule",
                "MusicPlayerModule", "PlaylistsModule", "PreferenceModule", "SongsModule")), new TreeSet<>(host.modules.keySet()));
        // A media controller exists only once the player has connected to the session service.
        assertNotNull(ReflectionHelpers.getField(TheMusicController.GetInstance(), "mMediaController"));
        MediaBrowserCompat browser = ReflectionHelpers.getField(host.activity.get().musicPlayer, "mMediaBrowser");
        assertTrue(browser.isConnected());
        // Stopping the activity disconnects the browser and starting it reconnects. settle is
        // needed after each step because the connection changes arrive through the looper.
        host.activity.pause().stop();
        Host.settle();
        assertFalse(browser.isConnected());
        host.activity.start();
        Host.settle();
        assertTrue(browser.isConnected());
        // The first dialog shown is the splash, which start must have closed by now.
        Dialog splash = ShadowDialog.getShownDialogs().get(0);
        assertFalse(splash.isShowing());
        assertTrue(ThePermissionState.GetInstance().getStoragePermissions());
    }

    @Test
    public void storagePermissionDeniedAsksForIt() {
        Host host = Host.start(storage.getRoot(), false);
        // With the permission not granted at start, the state stays false and a dialog explains
        // the need before asking.
        assertFalse(ThePermissionState.GetInstance().getStoragePermissions());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Storage permission", shadowOf(dialog).getTitle().toString());
        // The neutral button closes the dialog and requests the permission with request code 1.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.settle();
        assertFalse(dialog.isShowing());
        MainActivity activity = host.activity.get();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);

        // The state follows the latest result: granted sets it, and a later denial clears it.
        activity.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(ThePermissionState.GetInstance().getStoragePermissions());
        activity.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(ThePermissionState.GetInstance().getStoragePermissions());
    }

    @Test
    public void backMovesTaskToBack() {
        MainActivity activity = start().activity.get();
        activity.onBackPressed();
        // Back keeps the activity alive and only moves the task behind others.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void activityResultReachesModulesAndCallbackManager() throws Exception {
        Host host = start();
        // An array, so the lambda can write the code it received.
        int[] facebook = new int[1];
        ((CallbackManagerImpl) MainApplication.getCallbackManager()).registerCallback(7, (code, data) -> {
            facebook[0] = code;
            return true;
        });
        host.activity.get().onActivityResult(7, Activity.RESULT_OK, new Intent());
        // RESULT_OK reaching the callback shows that the activity handed the result to the
        // callback manager.
        assertEquals(Activity.RESULT_OK, facebook[0]);
        // A request code not registered there reaches the modules, and the last output line must
        // be the purchase event with a null theme.
        host.activity.get().onActivityResult(198591, Activity.RESULT_OK, new Intent());
        assertEquals("event purchaseSuccess {\"theme\":null}", host.output.get(host.output.size() - 1));
    }

    @Test
    public void analyticsLogsSelectedTab() throws Exception {
        start().call("AnalyticsModule.logSelectedTab \"songs\"");
        // The first log line of that tag holds the logged bundle, printed as {tab=songs}.
        assertEquals("event selected_tab {tab=songs}", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
    }

    @Test
    public void configFetchListsOnlyJsonFiles() throws Exception {
        // Only the first file is listed: the second is not JSON, and the third lacks the .musicbox
        // ending.
        write("a/x.musicbox", "{\"theme\": 2}");
        write("b/y.musicbox", "not json");
        write("c/z.txt", "{}");
        // The expected path has each slash written as \/, as the callback's JSON text has it.
        assertEquals(Arrays.asList("callback success [[\"" + new File(storage.getRoot(), "a/x.musicbox").getPath()
                .replace("/", "\\/") + "\"]]"), start().call("ConfigModule.startConfigFetch"));
    }

    @Test
    public void preferencesAreKeptAcrossStarts() throws Exception {
        Host host = start();
        // A first launch counts 1, and the theme starts at 1.
        assertEquals("callback numCallback [1]", host.call("PreferenceModule.getLaunchCountPref").get(0));
        assertEquals("callback numCallback [1]", host.call("PreferenceModule.getThemePref").get(0));
        host.call("PreferenceModule.setThemePref 3");
        // An unset renderer answers through errorCallback with no arguments.
        assertEquals("callback errorCallback []", host.call("PreferenceModule.getRendererPref").get(0));
        host.call("PreferenceModule.setRendererPref 2");
        host.call("PreferenceModule.setThemeUnlockValue \"blue\" true");
        // A message is returned once; asked again with the same text, the answer is "".
        assertEquals("callback messageCallback [\"Hi\"]", host.call("PreferenceModule.checkDynamicMessagePref \"Hi\"").get(0));
        assertEquals("callback messageCallback [\"\"]", host.call("PreferenceModule.checkDynamicMessagePref \"Hi\"").get(0));

        // A new module over the same stored settings acts as a new process.
        host.restart(new PreferenceModule(Host.context()));
        // The launch count rises to 2, and each value set before the restart is read back. The
        // language was never set and answers en_us.
        assertEquals("callback numCallback [2]", host.call("PreferenceModule.getLaunchCountPref").get(0));
        assertEquals("callback numCallback [3]", host.call("PreferenceModule.getThemePref").get(0));
        assertEquals("callback successCallback [2]", host.call("PreferenceModule.getRendererPref").get(0));
        assertEquals("callback boolCallback [\"blue\",true]", host.call("PreferenceModule.getThemeUnlockValue \"blue\"").get(0));
        assertEquals("callback stringCallback [\"en_us\"]", host.call("PreferenceModule.getLanguage").get(0));
    }

    @Test
    public void playlistsChangeAndSendEvents() throws Exception {
        Host host = start();
        // With no playlists stored, loading sends an empty map.
        assertEquals(Arrays.asList("event onPlaylistsFetch {}"), host.call("PlaylistsModule.LoadPlaylists"));
        host.call("PlaylistsModule.addPlaylist \"Rock\"");
        // Adding a name that already exists sends no event and calls back with no arguments.
        assertEquals(Arrays.asList("callback callback []"), host.call("PlaylistsModule.addPlaylist \"Rock\""));
        assertEquals(Arrays.asList("event onPlaylistsFetch {\"Rock\":{\"name\":\"Rock\",\"tracks\":[\"s1\",\"s2\"]}}"),
                host.call("PlaylistsModule.addSongToPlaylist [\"s1\",\"s2\"] \"Rock\""));
        // Adding s1 to Rock again gives the event first, then a callback with false as the second
        // line.
        assertEquals("callback callback [false]", host.call("PlaylistsModule.addSongToPlaylist [\"s1\"] \"Rock\"").get(1));
        // A playlist that does not exist gets no event, only a callback with true.
        assertEquals(Arrays.asList("callback callback [true]"), host.call("PlaylistsModule.addSongToPlaylist [\"s1\"] \"Jazz\""));
        // Removing a song sends the whole updated map.
        assertEquals(Arrays.asList("event onPlaylistsFetch {\"Rock\":{\"name\":\"Rock\",\"tracks\":[\"s2\"]}}"),
                host.call("PlaylistsModule.removeSongFromPlaylist \"s1\" \"Rock\""));
        // Removing an unknown playlist only calls back with no arguments.
        assertEquals(Arrays.asList("callback callback []"), host.call("PlaylistsModule.removePlaylist \"Jazz\""));

        // A new module reads the playlists back from the file.
        host.restart(new PlaylistsModule(Host.context()));
        assertEquals(Arrays.asList("event onPlaylistsFetch {\"Rock\":{\"name\":\"Rock\",\"tracks\":[\"s2\"]}}"),
                host.call("PlaylistsModule.LoadPlaylists"));
        assertEquals(Arrays.asList("event onPlaylistsFetch {}"), host.call("PlaylistsModule.removePlaylist \"Rock\""));
    }

    @Test
    public void playlistsV1FileIsMigrated() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The old-format files are written to the app's private files directory before start,
        // which is where their deletion is later checked.
        Utilities.writeToFile(app, "playlists_file_v1.txt", "{\"Fav\":{\"name\":\"Fav\",\"tracks\":[\"c1\",\"gone\"]}}");
        Utilities.writeToFile(app, "songs_file_v1.txt", "[{\"checksum\":\"c1\",\"path\":\"/sdcard/Music/a b.mp3\"}]");
        // A track naming a song's checksum becomes that song's path id, so "/sdcard/Music/a b.mp3"
        // turns into "_sdcard_Music_a_b_mp3". "gone" has no song entry and is dropped.
        String migrated = "event onPlaylistsFetch {\"Fav\":{\"name\":\"Fav\",\"tracks\":[\"_sdcard_Music_a_b_mp3\"]}}";
        Host host = start();
        assertEquals(Arrays.asList(migrated), host.call("PlaylistsModule.LoadPlaylists"));
        // Both old files are deleted once migrated.
        assertFalse(app.getFileStreamPath("playlists_file_v1.txt").exists());
        assertFalse(app.getFileStreamPath("songs_file_v1.txt").exists());
        host.restart(new PlaylistsModule(Host.context()));
        // After a restart the same playlists come back, now from the new file alone.
        assertEquals(Arrays.asList(migrated), host.call("PlaylistsModule.LoadPlaylists"));
    }

    private void write(String path, String text) throws Exception {
        File file = new File(storage.getRoot(), path);
        // Parent folders are created first, so nested paths such as a/x.musicbox can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void jsonConvertKeepsFractionsAndLongs() throws Exception {
        // 1797482296167 is too large for an int and must stay a long, and 1.5 and 2.5 must keep
        // their fractions, both in a map and in an array.
        JSONObject json = new JSONObject("{\"f\":1.5,\"l\":1797482296167,\"a\":[2.5,1797482296167]}");
        // Converted to React values and back, the JSON text must match exactly.
        assertEquals(json.toString(), JsonConvert.reactToJSON(JsonConvert.jsonToReact(json)).toString());
    }
}
