/*
 * Copies the bytes behind a content URI into a fixed-name file in the given folder, through an 8
 * KB buffer loop, and returns the copy's absolute path; if opening, reading or writing fails, it
 * logs the failure and returns null.
 */
package com.obdaren.obdaren;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gives a file path for a picked image, whose bytes are copied into the given folder.
 */
public class GetImagePath {

    public static String getPath(Context context, Uri uri, File folder) {
        // The name is fixed, so each call overwrites the copy left by the call before it.
        File copy = new File(folder, "picked_photo");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            Log.d("giddydebug", e.getMessage());
            return null;
        }
        return copy.getAbsolutePath();
    }
}
