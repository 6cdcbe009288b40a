/*
 * Hosts the React Native component "MusicBox" as the app's activity. On create it shows a splash,
 * gives the shared music controller this activity as context and builds a player on it. It also
 * records whether storage write permission is granted, asking the user at runtime when it is not.
 * The player connects on start and disconnects on stop, the song stops on destroy, and activity
 * results go on to the application's callback manager.
 */
package com.fenrotra;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.facebook.react.ReactActivity;
import com.mehcode.reactnative.splashscreen.SplashScreen;
import com.fenrotra.permissions.ThePermissionState;
import com.fenrotra.player.TheMusicController;
import com.fenrotra.player.TheMusicPlayer;

public class MainActivity extends ReactActivity {
    TheMusicPlayer musicPlayer;
    private String TAG = "MainActivity";

    @Override
    protected String getMainComponentName() {
        return "MusicBox";
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        // Back sends the task to the background instead of finishing the activity.
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SplashScreen.show(this, getReactInstanceManager());
        super.onCreate(savedInstanceState);
        TheMusicController musicController = TheMusicController.GetInstance();
        // The controller gets its context before the player is built with it.
        musicController.setContext(this);
        musicPlayer = new TheMusicPlayer(this, musicController);

        ThePermissionState.GetInstance().setStoragePermissions(true);
        // Before Marshmallow, permissions are granted at install, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            Log.v(TAG,"Permission is granted");
            ThePermissionState.GetInstance().setStoragePermissions(true);

        } else if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // The runtime check found the permission already granted.
            Log.v(TAG,"Permission is granted");
            ThePermissionState.GetInstance().setStoragePermissions(true);

        }
        else {
            // Stays false until onRequestPermissionsResult reports the user's answer.
            ThePermissionState.GetInstance().setStoragePermissions(false);
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

            AlertDialog alert = alertBuilder.create();
            alert.setTitle("Storage permission");
            alert.setMessage("Need storage permission to load music files from disk");
            // The system request appears only after the user taps OK; request code 1 is not
            // checked in the result handler.
            alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Fully qualified because this package's own Manifest class would otherwise be
                // picked up.
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
                }
            });
            alert.show();
        }




    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with Disconnect in onStop, so the player is connected only between start and
        // stop.
        musicPlayer.Connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        musicPlayer.Disconnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TheMusicController.GetInstance().stopSong();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read, matching the single permission requested; an empty result
        // counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG,"Permission: "+permissions[0]+ " was granted");
            ThePermissionState.GetInstance().setStoragePermissions(true);
        }else{
            ThePermissionState.GetInstance().setStoragePermissions(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result, whatever its request code, to MainApplication's callback manager.
        MainApplication.getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }

}
