/*
 * Tests the registration-plate photo screen and Camera2VideoService against Robolectric's camera
 * shadows. setUp grants both permissions and registers one back-facing camera, and every test
 * starts from that, except that the permission test denies them again first. The tests fire the
 * preview surface callback themselves, and for the photo they write the file and call onMediaSave
 * themselves. For video they drive the service's single action toggle and read its private
 * MediaRecorder to check the recorder's state and settings.
 */
package ru.quadaren.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import ru.lornelix.client.R;
import ru.quadaren.android.camera2.VideoSettings;
import ru.quadaren.android.camera2.impl.Camera2VideoService;
import ru.quadaren.android.camera2.view.AutoFitTextureView;
import ru.quadaren.client.view.PhotoRegistrationPlateActivity;

/**
 * The plate photo, and the video service's rules. The camera shadow opens the camera and its
 * session but delivers no frame: CameraCaptureSession.capture returns without an image reaching
 * the ImageReader, so the shot is handed to the screen through onMediaSave, as the service does
 * after writing the file.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    @Before
    public void setUp() throws Exception {
        HostRule.start();
        // Granted here so the screens open the camera at once. The permission test revokes these
        // grants itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // Camera id "0" with LENS_FACING_BACK is the one camera the shadow CameraManager reports.
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", back);
    }

    /** The platform makes the preview's surface once the view is on screen. */
    private static void surfaceReady(TextureView view) {
        // The listener must already be set on the view, so this can only run after the screen or
        // the service has attached it; otherwise it throws a NullPointerException.
        // SurfaceTexture(0) uses texture name 0 with a 640x480 size.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
    }

    /**
     * Produces real, non-empty JPEG bytes (64x48, quality 90), so the screen can decode them and
     * the file has a length.
     */
    private static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Click, then write the file, then call onMediaSave: this stands in for the service writing
     * the image and reporting it. The wait for photoIv makes sure the screen has switched to the
     * review state before the caller checks any buttons.
     */
    private static void shoot(PhotoRegistrationPlateActivity activity, File file) throws Exception {
        activity.findViewById(R.id.shootIb).performClick();
        byte[] shot = jpeg();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(shot);
        }
        activity.onMediaSave(shot);
        HostRule.await(() -> activity.findViewById(R.id.photoIv).getVisibility() == View.VISIBLE);
    }

    @Test
    public void plateShotRetakenThenDone() throws Exception {
        PhotoRegistrationPlateActivity activity = Robolectric.buildActivity(PhotoRegistrationPlateActivity.class).setup().get();
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "registration_plate.jpg");
        // The preview is shown from the start, before any surface exists.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.texture).getVisibility());
        surfaceReady(activity.findViewById(R.id.texture));

        shoot(activity, file);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.doneIb).getVisibility());
        // Retake: cancel must delete the saved file and bring back the shoot button.
        activity.findViewById(R.id.cancelIb).performClick();
        assertFalse(file.exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shootIb).getVisibility());

        shoot(activity, file);
        activity.findViewById(R.id.doneIb).performClick();
        // The result is only checked after finishing has begun, because the done button may set it
        // asynchronously.
        HostRule.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Only the bare file name is returned; the caller has to find it in the pictures
        // directory.
        assertEquals("registration_plate.jpg", shadowOf(activity).getResultIntent().getStringExtra("file_name"));
        assertTrue(file.length() > 0);

        // A fresh screen with nothing taken: back gives RESULT_CANCELED.
        PhotoRegistrationPlateActivity back = Robolectric.buildActivity(PhotoRegistrationPlateActivity.class).setup().get();
        back.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
    }

    @Test
    public void permissionsAskedOneAtATimeWithTheirOwnRationale() throws Exception {
        // Both permissions are missing, yet only CAMERA is requested first. This shows the screen
        // asks for one permission at a time.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        PhotoRegistrationPlateActivity first = Robolectric.buildActivity(PhotoRegistrationPlateActivity.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(first).getLastRequestedPermission().requestedPermissions);

        // The camera is granted; the audio rationale shows, and the screen turns while it does.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        ActivityController<PhotoRegistrationPlateActivity> controller =
                Robolectric.buildActivity(PhotoRegistrationPlateActivity.class).setup().recreate();
        // Runs the posted work so the dialog fragment is added and shown.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment rationale = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("DIALOG");
        ((AlertDialog) rationale.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void videoRecordsStopsAndEndsAtMaxDuration() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoFitTextureView texture = new AutoFitTextureView(activity);
        File file = new File(activity.getExternalFilesDir("steps"), "step_2.mp4");
        // The assertions below show the order: the frame rate is 20 and the size is 640x480.
        VideoSettings settings = new VideoSettings(20, 640, 480);
        settings.setBitRate(1000000);
        Camera2VideoService service = new Camera2VideoService(activity, texture, file, settings);
        AtomicInteger saved = new AtomicInteger();
        service.setCameraListener(bytes -> saved.incrementAndGet());
        // Given in seconds; the recorder receives it as 10_000 ms.
        service.setMaxDuration(10);
        service.start();
        surfaceReady(texture);
        // Actions are only sent once the camera has opened after the surface arrives.
        HostRule.await(service::isOpen);

        // action() toggles: the first press starts recording, the next one stops it and reports
        // the file through the listener, so saved becomes 1.
        service.action();
        // The private field is read by reflection, and read again after each start, so the shadow
        // always belongs to the recorder currently in use.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(service, "mediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(10_000, recorder.getMaxDuration());
        assertEquals(640, recorder.getVideoWidth());
        assertEquals(20, recorder.getVideoFrameRate());
        assertEquals(file.getAbsolutePath(), recorder.getOutputPath());
        service.action();
        assertEquals(1, saved.get());

        // A second recording ends by itself at the max duration.
        service.action();
        ShadowMediaRecorder second = shadowOf((MediaRecorder) ReflectionHelpers.getField(service, "mediaRecorder"));
        // Simulates the recorder reaching its limit. The service treats this as a stop and reports
        // the file, so saved goes from 1 to 2 without a press.
        second.getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertEquals(2, saved.get());
        // The next press starts a new recording rather than stopping one.
        service.action();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING,
                shadowOf((MediaRecorder) ReflectionHelpers.getField(service, "mediaRecorder")).getState());
        // Starting the third recording reports nothing; saved stays 2.
        assertEquals(2, saved.get());

        service.stop();
        // stop() closes the camera, so isOpen turns false.
        assertFalse(service.isOpen());
    }
}
