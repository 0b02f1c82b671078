package ru.quadaren.client.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Shows a camera shot in an image view, scaled to the preview's size.
 */
public class PhotoUtils {

    public static void byteArrayToBitmap(ImageView imageView, int width, int height, byte[] bytes) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap != null && width > 0 && height > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        imageView.setImageBitmap(bitmap);
    }
}
