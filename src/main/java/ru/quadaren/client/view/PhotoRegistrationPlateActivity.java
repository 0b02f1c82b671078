/*
 * Takes one photo of a registration plate with the camera2 service and returns it to the calling
 * activity. The photo lives in a fixed file in the pictures directory, which is also passed to the
 * camera service; whether that file is empty decides at start-up between opening the camera and
 * showing the stored picture. A shot arrives through onMediaSave, is shown in the image view, and
 * the camera stops. Cancel deletes the file and reopens the preview. Done re-saves the shown
 * bitmap to the file in the background and returns RESULT_OK with the file name.
 */
package ru.quadaren.client.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import ru.quadaren.android.camera2.Camera2Service;
import ru.quadaren.android.camera2.CameraListener;
import ru.quadaren.android.camera2.impl.Camera2BasicService;
import ru.quadaren.android.camera2.view.AutoFitTextureView;
import ru.quadaren.client.GlobalApplication;
import ru.quadaren.client.utils.MediaUtils;
import ru.quadaren.client.utils.PermissionUtils;
import ru.quadaren.client.utils.PhotoUtils;
import ru.quadaren.client.utils.ViewUtils;
import ru.lornelix.client.R;

public class PhotoRegistrationPlateActivity extends AppCompatActivity implements CameraListener {

    public static final String FILE_NAME = "registration_plate.jpg";
    private static final String TAG = "TI24_ACT_REG_PLATE";
    private Uri photoURI;
    private ImageView photoIv;
    private ImageButton shootIb;
    private ImageButton cancelIb;
    private ImageButton doneIb;
    //camera2
    private AutoFitTextureView mTextureView;
    private Camera2Service camera2PhotoService;
    /**
     * Set when the shutter is pressed and kept in instance state. togglePreview shows Done only
     * when it is true, so a photo found on a fresh start can be retaken but not confirmed.
     */
    private boolean cameraAction = false;
    private File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_registration_plate);
        ViewUtils.setupSystemBars(this, true);
        ViewUtils.applyBottomInsetAsMargin(findViewById(R.id.shootIb));
        ViewUtils.applyBottomInsetAsMargin(findViewById(R.id.cancelIb));
        ViewUtils.applyBottomInsetAsMargin(findViewById(R.id.doneIb));

        // Diagnostics only: the logged sizes are not read anywhere.
        logJpegSizes();

        mTextureView = findViewById(R.id.texture);

        file = MediaUtils.createMediaFile(this, FILE_NAME, Environment.DIRECTORY_PICTURES);
        // This URI is used only to read back an already stored photo further down.
        photoURI = FileProvider.getUriForFile(this, MediaUtils.FILE_PROVIDER_AUTHORITY, file);

        camera2PhotoService = new Camera2BasicService(this, mTextureView, file);
        camera2PhotoService.setCameraListener(this);

        shootIb = findViewById(R.id.shootIb);
        shootIb.setOnClickListener(v -> {
            cameraAction = true;
            camera2PhotoService.action();
        });

        photoIv = findViewById(R.id.photoIv);
        cancelIb = findViewById(R.id.cancelIb);
        cancelIb.setOnClickListener(view -> {
            // Removes the current shot before the camera reopens, so the file starts empty again.
            if (file.exists()) {
                deleteResultFile(FILE_NAME);
            }
            openCamera();
            togglePreview(true);
        });
        doneIb = findViewById(R.id.doneIb);
        doneIb.setOnClickListener(view ->
            new SavePhotoAsyncTask(this).execute(file.getAbsolutePath())
        );

        if (savedInstanceState != null) {
            // Restored before togglePreview runs below, so Done keeps its visibility after the
            // activity is recreated.
            cameraAction = savedInstanceState.getBoolean("cameraAction");
        }

        // File.length() is 0 both for an empty file and for one that does not exist; either way
        // there is no photo yet.
        if (file.length() == 0) {
            openCamera();
            togglePreview(true);
        } else {
            Bitmap bitmap = null;
            try {
                bitmap = MediaUtils.getBitmapFromUri(photoURI);
            } catch (IOException e) {
                Log.w(TAG, "error: ", e);
            }
            // If reading fails, the view gets a null bitmap but review mode is still shown.
            photoIv.setImageBitmap(bitmap);
            togglePreview(false);
        }
    }

    private void logJpegSizes() {
        CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            for (String cameraID : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraID);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // A camera with no reported facing is kept, as if it were a back camera.
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    continue;
                }
                StreamConfigurationMap configurationMap =
                        characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (configurationMap == null) {
                    continue;
                }

                Log.d(TAG, "JPEG sizes " + Arrays.asList(configurationMap.getOutputSizes(ImageFormat.JPEG)));
            }
        } catch (CameraAccessException e) {
            Log.w(TAG, "error ", e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("cameraAction", cameraAction);
        super.onSaveInstanceState(outState);
    }

    /**
     * Preview mode shows the live texture and shutter; review mode shows the image and Cancel,
     * plus Done only after a shutter press.
     */
    private void togglePreview(boolean preview) {
        mTextureView.setVisibility(preview ? View.VISIBLE : View.GONE);
        shootIb.setVisibility(preview ? View.VISIBLE : View.GONE);
        photoIv.setVisibility(!preview ? View.VISIBLE : View.GONE);
        cancelIb.setVisibility(!preview ? View.VISIBLE : View.GONE);
        if (!preview && cameraAction) {
            doneIb.setVisibility(View.VISIBLE);
        } else {
            doneIb.setVisibility(View.GONE);
        }

    }

    private void openCamera() {
        PermissionUtils.checkCameraPermission(this);
        camera2PhotoService.start();
    }

    private void deleteResultFile(String filename) {
        Log.d(TAG, ">> deleteFile filename: " + filename);
        if (!TextUtils.isEmpty(filename)) {
            File storage = GlobalApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            MediaUtils.deleteFiles(storage, filename);
        }
    }

    /**
     * Static, with a weak reference, so the task does not hold the activity itself.
     */
    private static class SavePhotoAsyncTask extends AsyncTask<String, Void, Void> {

        private final WeakReference<PhotoRegistrationPlateActivity> ref;

        SavePhotoAsyncTask(PhotoRegistrationPlateActivity activity) {
            ref = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(final String... params) {
            // Writes the bitmap currently shown in photoIv over the file at the given path.
            MediaUtils.bitmapToFile(
                    ((BitmapDrawable) ref.get().photoIv.getDrawable()).getBitmap(),
                    params[0]
            );
            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            Intent intent = new Intent();
            // Only the bare file name is returned, not its path.
            intent.putExtra("file_name", FILE_NAME);
            ref.get().setResult(Activity.RESULT_OK, intent);
            ref.get().finish();
        }
    }

    @Override
    public void onMediaSave(final byte[] byteImage) {
        // Moved to the UI thread because it touches views. The screen switches to review mode even
        // when decoding or stopping the camera fails.
        runOnUiThread(() -> {
            Log.d(TAG, "Run on UI thread");
            try {
                PhotoUtils.byteArrayToBitmap(photoIv,
                        mTextureView.getWidth(), mTextureView.getHeight(),  byteImage);
                camera2PhotoService.stop();
            } catch (Exception e) {
                Log.w(TAG, "error: ", e);
            }

            togglePreview(false);
        });
    }

    /**
     * Decodes the file and re-encodes it as JPEG at quality 100. Returns null if the file is
     * missing, can't be read or is not an image.
     */
    public static byte[] read(File file) {
        ByteArrayOutputStream baos = null;
        try (FileInputStream in = new FileInputStream(file)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) return null;
            // Created only after a successful decode. It holds nothing but memory, so it needs no
            // closing.
            baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            return baos.toByteArray();
        } catch (IOException e) {
            Log.w(TAG, "File not read: ", e);
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        // Cancels without deleting the file, so the next start finds it and opens in review mode.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
