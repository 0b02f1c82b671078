package ru.quadaren.client.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a base64 image from the server to a file and reads it back as a bitmap.
 */
public class UtilBase64Image {

    private static final String TAG = "TI24_BASE64_IMAGE";

    public static void decode(String base64, String path) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Base64.decode(base64, Base64.DEFAULT));
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "can't write " + path, e);
        }
    }

    public static Bitmap base64ToBitmap(File file) {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}
