/*
 * Helpers for image and video files under the app's external files directories. They write bitmaps
 * as JPEG at set qualities, delete and create files, and launch camera intents that write to a
 * FileProvider URI. They also decode a photo scaled to an ImageView and turned to match its EXIF
 * orientation, and list images or videos recursively by file suffix. The only shared state is the
 * cached steps folder path, which is filled on first use by getFullPathStepMedia.
 */
package ru.quadaren.client.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.quadaren.client.GlobalApplication;

public class MediaUtils {
    private static final String TAG = "TI24_UTIL_MEDIA";

    /**
     * Subdirectory name passed to getExternalFilesDir. Step images are written, checked and
     * created here, and Cleaner.clearPreview deletes them from here.
     */
    public static final String DIRECTORY_STEP = "steps";

    /**
     * FileProvider.getUriForFile needs an authority registered for a FileProvider; both camera
     * helpers and getUri use this one.
     */
    public static final String FILE_PROVIDER_AUTHORITY = "ru.quadaren.client.fileprovider";

    /**
     * Passed to startActivityForResult, so the camera result comes back to the fragment's
     * onActivityResult under these codes.
     */
    public static final int VIDEO_INTENT_REQUEST_CODE = 200;
    public static final int PHOTO_INTENT_REQUEST_CODE = 100;

    /**
     * Absolute steps path ending in "/", cached on the first call of getFullPathStepMedia and
     * never reset afterwards.
     */
    private static String stepMediaFolder;

    /**
     * Decodes at full size through the content resolver in read mode. BitmapFactory returns null
     * when the data can't be decoded, and an unopenable URI throws FileNotFoundException.
     */
    public static Bitmap getBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor = GlobalApplication.getAppContext().getContentResolver().openFileDescriptor(uri, "r");
        Bitmap image = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
        parcelFileDescriptor.close();
        return image;
    }

    /**
     * fileName is a full path. The three writers differ only in JPEG quality and target: 30 here,
     * 10 in bitmapToSmallFile and 50 for step files. An IO failure is only logged, so the caller
     * gets no signal.
     */
    public static void bitmapToFile(Bitmap bitmap, String fileName) {
        try (final FileOutputStream out = new FileOutputStream(fileName)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, out);
        } catch (IOException e) {
            Log.e(TAG, "error", e);
            Log.e(TAG, "error: ", e);
        }
    }

    public static void bitmapToSmallFile(Bitmap bitmap, String fileName) {
        try (final FileOutputStream out = new FileOutputStream(fileName)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 10, out);
        } catch (IOException e) {
            Log.e(TAG, "error", e);
            Log.e(TAG, "error: ", e);
        }
    }

    /**
     * fileName is a bare name, resolved into the steps directory by getFullPathStepMedia.
     */
    public static void bitmapToStepFile(Bitmap bitmap, String fileName) {
        try (final FileOutputStream out = new FileOutputStream(MediaUtils.getFullPathStepMedia(fileName))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
        } catch (IOException e) {
            Log.e(TAG, "error", e);
            Log.e(TAG, "error: ", e);
        }
    }

    /**
     * Each name is resolved directly under the given directory, and missing files are skipped. The
     * result of delete is only logged, and a non-empty directory is not removed because
     * File.delete fails on it.
     */
    public static void deleteFiles(File file, String... fileNames) {

        Log.d(TAG, "deleteFile dir: " + file);
        for (String fileName : fileNames) {
            File fileForDelete = new File(file, fileName);
            if (!fileForDelete.exists()) {
                Log.d(TAG, "file not extist");
                continue;
            }
            Log.d(TAG, "file deleted: " + fileForDelete.delete());
        }
    }

    /**
     * Every descendant is deleted unconditionally; the name filter applies only to the top-level
     * file. For example, deleteAllContent(stepsDir, "a.jpg") empties stepsDir but keeps it, since
     * "steps" differs from "a.jpg". Called with no names at all, filename is an empty array rather
     * than null, so the top-level file also stays. A directory whose listing returns null throws
     * NullPointerException.
     */
    public static void deleteAllContent(File file, String... filename) {
        Log.d(TAG, "deleteAllContent: " + file);

        if (file.isDirectory()) {
            for (File child : Objects.requireNonNull(file.listFiles())) {
                // The cast makes null the array itself rather than one null element, which is what
                // turns on unconditional deletion for children.
                deleteAllContent(child, (String[]) null);
            }
        }

        if (filename == null) {
            file.delete();
        } else {
            for (String s : filename) {
                if (file.getName().equals(s)) {
                    file.delete();
                }
            }
        }
    }

    /**
     * On the first call the folder is resolved and a trailing "/" is added when needed, so plain
     * concatenation works. For example, ".../steps" becomes ".../steps/", and "a.jpg" yields
     * ".../steps/a.jpg".
     */
    public static String getFullPathStepMedia(String fileName) {
        if (TextUtils.isEmpty(stepMediaFolder)) {
            stepMediaFolder = GlobalApplication.getAppContext().getExternalFilesDir(MediaUtils.DIRECTORY_STEP).getAbsolutePath();

            if (!stepMediaFolder.endsWith("/")) {
                stepMediaFolder += "/";
            }
        }

        return stepMediaFolder + fileName;
    }

    /**
     * Does nothing, without any signal, when videoFile is null or no app handles video capture.
     * duration goes into EXTRA_DURATION_LIMIT, which the platform reads in seconds.
     */
    public static void dispatchTakeVideoIntent(Fragment parentFragment, File videoFile, int duration) {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        if (videoFile != null) {
            if (intent.resolveActivity(parentFragment.requireActivity().getPackageManager()) != null) {
                Uri photoURI = FileProvider.getUriForFile(parentFragment.requireActivity(), FILE_PROVIDER_AUTHORITY, videoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, duration);
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                parentFragment.startActivityForResult(intent, VIDEO_INTENT_REQUEST_CODE);
            }
        }
    }

    /**
     * Builds the same kind of content URI as the camera helpers, without starting anything.
     */
    public static Uri getUri(Fragment parentFragment, File mediaFile) {
        return FileProvider.getUriForFile(parentFragment.requireActivity(), FILE_PROVIDER_AUTHORITY, mediaFile);
    }

    /**
     * Checks only directly under the activity's external steps directory; subfolders are not
     * searched.
     */
    public static boolean stepExists(Activity activity, String fileName) {
        Log.d(TAG, "fileName: " + fileName);
        File dirFiles = activity.getExternalFilesDir(DIRECTORY_STEP);
        File file = new File(dirFiles, fileName);
        return file.exists();
    }

    /**
     * Returns the content URI only when the camera was launched; null means nothing started. The
     * camera writes into photoFile, and the result arrives under PHOTO_INTENT_REQUEST_CODE.
     */
    public static Uri dispatchTakePictureIntent(Fragment parentFragment, File photoFile) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (photoFile != null) {
            // Continue only if the File was successfully created
            if (takePictureIntent.resolveActivity(parentFragment.requireActivity().getPackageManager()) != null) {
                Uri photoURI = FileProvider.getUriForFile(parentFragment.requireActivity(), FILE_PROVIDER_AUTHORITY, photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                parentFragment.startActivityForResult(takePictureIntent, PHOTO_INTENT_REQUEST_CODE);

                return photoURI;
            }
        }

        return null;
    }

    /**
     * An existing file is left untouched. A failed create is only logged and the File is still
     * returned, so callers always get a path, whether or not the file exists.
     */
    public static File createMediaFile(Activity activity, String fileName, String mediaType) {
        Log.d(TAG, "createMediaFile fileName: " + fileName + "; directory: " + mediaType);
        File mediaDir = activity.getExternalFilesDir(mediaType);
        File mediaFile = new File(mediaDir, fileName);
        if (!mediaFile.exists()) {

            try {
                boolean result = mediaFile.createNewFile();
                Log.d(TAG, "file " + mediaFile.getAbsolutePath() + "is created: " + result);
            } catch (IOException e) {
                Log.w(TAG, "error: ", e);
            }
        }
        return mediaFile;
    }

    public static File createMediaFile(Activity activity, String fileName) {
        return createMediaFile(activity, fileName, MediaUtils.DIRECTORY_STEP);
    }

    /**
     * Writes the string as text, not as decoded image bytes, into the external Pictures directory.
     * FileWriter replaces any earlier content of the file.
     */
    public static void createAndSaveImageFile(String base64Image, String fileName) {
        File imageFile = new File(GlobalApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
        try {
            if (!imageFile.exists()) {
                imageFile.createNewFile();
            }
            try (FileWriter writer = new FileWriter(imageFile)) {
                writer.write(base64Image);
            }
        } catch (IOException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * The view size is read right now; before layout it is 0 and the image decodes at full size.
     */
    public static Bitmap fileToBitmap(ImageView destIv, String mCurrentPhotoPath) {
        Log.d(TAG, ">> fileToBitmap: " + destIv + "; " + mCurrentPhotoPath);

        int targetW = destIv.getWidth();
        int targetH = destIv.getHeight();

        return fileToBitmap(destIv, new Size(targetW, targetH), mCurrentPhotoPath);
    }

    /**
     * A bounds-only pass reads the photo size, then the real decode samples it down. For a
     * 4000x3000 photo in a 500x500 view, min(8, 6) gives 6, which the decoder rounds down to the
     * power of two 4, yielding 1000x750. Taking the smaller ratio keeps both sides at or above the
     * view's, and CENTER_CROP trims the rest. A photo smaller than the view gives 0, which the
     * decoder treats as 1.
     */
    public static Bitmap fileToBitmap(ImageView destIv, Size size, String mCurrentPhotoPath) {
        Log.d(TAG, ">> fileToBitmap2: " + destIv + "; " + mCurrentPhotoPath);

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = size.getWidth() == 0 || size.getHeight() == 0 ? 1 : Math.min(photoW / size.getWidth(), photoH / size.getHeight());

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);

        // Rotation may recycle the decoded bitmap, so from here only rotatedBitmap is used. That
        // bitmap is both set on destIv and returned.
        Bitmap rotatedBitmap = MediaUtils.formatBitmap(bitmap, mCurrentPhotoPath);

        destIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        destIv.setImageBitmap(rotatedBitmap);
        Log.d(TAG, "<< fileToBitmap2: " + rotatedBitmap);
        return rotatedBitmap;
    }

    /**
     * A missing orientation tag, or metadata that can't be read, defaults to ORIENTATION_ROTATE_270,
     * so an untagged image gets turned by -90 degrees.
     */
    public static Bitmap formatBitmap(Bitmap bitmap, String currentPhotoPath) {
        Log.d(TAG, ">> formatBitmap: " + bitmap + "; " + currentPhotoPath);
        ExifInterface ei = null;
        try {
            ei = new ExifInterface(currentPhotoPath);
        } catch (IOException e) {
            Log.e(TAG, "error", e);
            Log.w(TAG, "IOException:", e);
        }
        int orientation = ei == null ? ExifInterface.ORIENTATION_ROTATE_270
                : ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_270);

        return rotateBitmap(bitmap, orientation);
    }

    /**
     * For ORIENTATION_NORMAL or any unknown value, the source comes back as is and is not
     * recycled. Every other case builds a new, filtered bitmap and recycles the source, so callers
     * must not use the source afterwards. For example, ROTATE_90 on 4000x3000 returns 3000x4000.
     */
    public static Bitmap rotateBitmap(Bitmap source, int orientation) {
        Log.d(TAG, ">> rotateBitmap: " + source + "; " + orientation);
        Matrix matrix = new Matrix();
        switch (orientation) {

            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;

            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;

            // Rotating by 180 and then mirroring horizontally gives a vertical mirror.
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;

            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;

            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;

            case ExifInterface.ORIENTATION_NORMAL:
            default:
                return source;
        }
        Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        source.recycle();
        Log.d(TAG, "<< rotateBitmap: " + bitmap);
        return bitmap;
    }

    /**
     * Walks depth-first and returns only regular files, never directories, in whatever order
     * listFiles gives. parentDir must be a readable directory, because a null listing throws in
     * the loop.
     */
    public static List<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = parentDir.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                inFiles.addAll(getListFiles(file));
            } else {
                inFiles.add(file);
            }
        }
        return inFiles;
    }


    /**
     * Suffix checks are case-sensitive. For example, "a.jpg" is kept, while "a_small.jpg", "a.JPG"
     * and "a.jpeg" are left out.
     */
    public static List<File> getListImages(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = parentDir.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                inFiles.addAll(getListImages(file));
            } else {
                if (file.getName().endsWith(".jpg")
                        && !file.getName().endsWith("small.jpg")) {
                    inFiles.add(file);
                }
            }
        }
        return inFiles;
    }

    public static File[] getArrayImages(File parentDir) { // parentDir — путь к основной папке (вашей), включает вложенные папки
        return getListImages(parentDir).toArray(new File[0]);
    }

    public static File[] getArrayFiles(File parentDir) { // parentDir — путь к основной папке (вашей), включает вложенные папки
        return getListFiles(parentDir).toArray(new File[0]);
    }

    /**
     * Returns absolute paths, not bare names, in the order getListImages found them.
     */
    public static String[] getListImageNames(File parentDir) {
        List<File> files = getListImages(parentDir);
        String[] stringFiles = new String[files.size()];
        for (int i = 0; i < files.size(); i++) {
            stringFiles[i] = files.get(i).getAbsolutePath();
        }

        return stringFiles;
    }

    /**
     * Keeps only names ending in lowercase ".mp4", searching subfolders too.
     */
    public static List<File> getListVideos(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = parentDir.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                inFiles.addAll(getListVideos(file));
            } else {
                if (file.getName().endsWith(".mp4")) {
                    inFiles.add(file);
                }
            }
        }
        return inFiles;
    }

    public static File[] getArrayVideos(File parentDir) { // parentDir — путь к основной папке (вашей), включает вложенные папки
        return getListVideos(parentDir).toArray(new File[0]);
    }

    /**
     * Like getListImageNames, this gives absolute paths for the files getListVideos found.
     */
    public static String[] getListVideoNames(File parentDir) {
        List<File> files = getListVideos(parentDir);
        String[] stringFiles = new String[files.size()];
        for (int i = 0; i < files.size(); i++) {
            stringFiles[i] = files.get(i).getAbsolutePath();
        }

        return stringFiles;
    }
}
