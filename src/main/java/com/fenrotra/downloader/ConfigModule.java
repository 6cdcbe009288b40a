/*
 * Finds every file under external storage whose path contains ".musicbox" and whose content parses
 * as a JSON object, and returns their paths to JavaScript. startConfigFetch clears the shared
 * configs map, lets recursiveScan fill it, then passes the map's values as a converted JSON array
 * to the success callback.
 */
package com.fenrotra.downloader;

import android.os.Environment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.fenrotra.utils.JsonConvert;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigModule extends ReactContextBaseJavaModule {
    private ReactApplicationContext mReactContext = null;

    class MusicBoxConfig {
        public String checksum;
        public String path;
    }

    private HashMap<String, String> configs = new HashMap<>();
    private String TAG = "ConfigModule";

    public ConfigModule(ReactApplicationContext context) {
        super(context);
        mReactContext = context;
    }

    @ReactMethod
    public void startConfigFetch(final Callback success, Callback error) {
        configs.clear();
        recursiveScan(Environment.getExternalStorageDirectory());
        JSONArray array = new JSONArray();
        for (Map.Entry<String, String> entry : configs.entrySet()) {
            array.put(entry.getValue());
        }

        try {
            success.invoke(JsonConvert.jsonToReact(array));
        } catch (JSONException e) {
            e.printStackTrace();
            error.invoke();
        }
    }

    private void recursiveScan(File path) {
        // listFiles yields null for a path that is not a readable directory, which ends this
        // branch of the scan.
        File[] list = path.listFiles();
        if (list != null) {
            for (File f : list) {
                // Directories are scanned depth-first; for files, the ".musicbox" test looks at
                // the whole path, so a file inside a directory whose name contains it also
                // matches.
                if (f.isDirectory()) {
                    recursiveScan(f);
                } else if (f.isFile() && f.getPath().contains(".musicbox")) {
                    try {
                        StringBuilder text = new StringBuilder();
                        BufferedReader br = new BufferedReader(new FileReader(f));
                        String line;
                        while ((line = br.readLine()) != null) {
                            text.append(line);
                            text.append('\n');
                        }
                        br.close();
                        // Only accept files that contain valid JSON
                        new JSONObject(text.toString());
                        // Each run of non-alphanumeric characters becomes one underscore, e.g.
                        // /sdcard/a.musicbox gives _sdcard_a_musicbox; two paths with the same
                        // canonical file share a key, so that file is listed once.
                        String checksum = f.getCanonicalPath().replaceAll("[^A-Za-z0-9]+", "_");
                        configs.put(checksum, f.getPath());
                    } catch (Exception e) {
                        // Unreadable files and content that is not a JSON object are logged and
                        // skipped, and the scan goes on with the next entry.
                        Crashlytics.log(Log.DEBUG, TAG, e.toString());
                    }
                }
            }
        }
    }

    @Override
    public String getName() {
        return "ConfigModule";
    }
}
