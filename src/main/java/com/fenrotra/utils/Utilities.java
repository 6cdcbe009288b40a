/*
 * Reads and writes whole text files in the app's private storage; errors are logged to Crashlytics
 * instead of thrown.
 */
package com.fenrotra.utils;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class Utilities {
    private static String TAG = "Utilities";
    /**
     * Returns the file's text, or "" when the file is missing or cannot be read.
     */
    public static String readFromFile(Context context, String file) {

        String ret = "";

        try {
            InputStream inputStream = context.openFileInput(file);

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String inputString;
                StringBuilder stringBuilder = new StringBuilder();

                while ( (inputString = bufferedReader.readLine()) != null ) {
                    // readLine removes line breaks and none are added back, so "a\nb" is read as
                    // "ab".
                    stringBuilder.append(inputString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
            Crashlytics.log(Log.ERROR, TAG, "File not found: " + e.toString());
        } catch (IOException e) {
            Crashlytics.log(Log.ERROR, TAG, "Can not read file: " + e.toString());
        }

        return ret;
    }

    public static void writeToFile(Context context, String file, String data) {
        // MODE_PRIVATE replaces any old contents, and try-with-resources closes the writer even if
        // the write fails.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(file, Context.MODE_PRIVATE))) {
            outputStreamWriter.write(data);
        }
        catch (IOException e) {
            Crashlytics.log(Log.ERROR, TAG, "File write failed: " + e.toString());
        }
    }
}
