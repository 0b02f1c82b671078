package ru.quadaren.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import ru.lornelix.client.R;
import ru.quadaren.android.camera2.impl.Camera2VideoService;
import ru.quadaren.client.auth.TokenManager;
import ru.quadaren.client.remote.java.JavaRemoteService;
import ru.quadaren.client.storage.Scheme;
import ru.quadaren.client.storage.TiStorage;
import ru.quadaren.client.utils.PrefsUtils;
import ru.quadaren.client.view.FinalActivity;
import ru.quadaren.client.view.TimeOutDialog;
import ru.quadaren.client.view.ti.PageFragment;
import ru.quadaren.client.view.ti.PreviewActivity;
import ru.quadaren.client.view.ti.StepViewPager;

/**
 * The inspection steps. The camera shadow delivers no image, so each page gets its media
 * through CameraListener.onMediaSave with bytes made here, as the camera service would hand them.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    /**
     * Fetched in setUp and put into every start intent; the countdown test stores it again through
     * TiStorage.
     */
    private Scheme scheme;
    /**
     * The external steps directory, where files named step_1.jpg, step_1small.jpg and step_2.mp4
     * are expected.
     */
    private File steps;

    @Before
    public void setUp() throws Exception {
        HostRule.start();
        TokenManager.getInstance().login(HostRule.LOGIN, HostRule.PASSWORD);
        PrefsUtils.saveTiType(TiType.PRE_TRIP);
        scheme = JavaRemoteService.getInstance().getScheme();
        // The scheme is initialised in TiStorage and then saved, in that order, before any
        // activity is built.
        TiStorage.init(scheme);
        TiStorage.saveScheme();
        steps = RuntimeEnvironment.getApplication().getExternalFilesDir("steps");
        // The device speaks Russian and its sound is on.
        ShadowTextToSpeech.addLanguageAvailability(new java.util.Locale("ru", "RU"));
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
    }

    /**
     * Each call builds a new activity; the init listener is taken from the last created speech
     * instance, so it must be called right after the build.
     */
    private PreviewActivity start() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class).putExtra("scheme", scheme);
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        // The speech engine reports that it is ready, as the device's engine does.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        HostRule.await(() -> true);
        return activity;
    }

    /**
     * Matches on the step's order, not on the pager position, and fails the test when no fragment
     * for that order exists.
     */
    private static PageFragment page(PreviewActivity activity, int order) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PageFragment && ((PageFragment) f).getStep().getOrder() == order) return (PageFragment) f;
        }
        throw new AssertionError("no page " + order);
    }

    /**
     * The list is measured and laid out at 1000 by 200 pixels so its view holders get bound;
     * without a layout pass the position lookup would find no holder.
     */
    private static ImageView thumbnail(PreviewActivity activity, int position) {
        RecyclerView stepsRv = activity.findViewById(R.id.stepsRv);
        stepsRv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        stepsRv.layout(0, 0, 1000, 200);
        return stepsRv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.fotoIv);
    }

    /**
     * A 64 by 48 single-colour bitmap compressed to JPEG at quality 90 is what onMediaSave
     * receives as a shot.
     */
    private static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static String spoken() {
        // Reads the last text spoken by the most recently created speech instance.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return shadowOf(tts).getLastSpokenText();
    }

    @Test
    public void stepsToFinal() throws Exception {
        PreviewActivity activity = start();
        StepViewPager pager = activity.findViewById(R.id.cameraVp);
        // The step counter reads one of two when the pager is on the first page.
        assertEquals("1 из 2", ((TextView) activity.findViewById(R.id.stepTv)).getText().toString());

        PageFragment photo = page(activity, 1);
        // The take button is clicked first, then the bytes arrive through onMediaSave.
        photo.getView().findViewById(R.id.takeVidBtn).performClick();
        photo.onMediaSave(jpeg());
        HostRule.await(() -> photo.getView().findViewById(R.id.doneIb).getVisibility() == View.VISIBLE);
        // Done on the photo page saves step_1.jpg and step_1small.jpg and moves the pager to page
        // 1.
        photo.getView().findViewById(R.id.doneIb).performClick();
        HostRule.await(() -> pager.getCurrentItem() == 1);
        assertTrue(new File(steps, "step_1.jpg").exists());
        assertTrue(new File(steps, "step_1small.jpg").exists());
        assertEquals("2 из 2", ((TextView) activity.findViewById(R.id.stepTv)).getText().toString());

        // The strip shows the shot; a reached step opens from its thumbnail; Cancel deletes the files.
        assertEquals(ImageView.ScaleType.CENTER_CROP, thumbnail(activity, 0).getScaleType());
        // Page 0 has been reached, so its thumbnail opens it.
        thumbnail(activity, 0).performClick();
        HostRule.await(() -> pager.getCurrentItem() == 0);
        // Cancel on the photo page must delete the saved shot.
        photo.getView().findViewById(R.id.cancelIb).performClick();
        assertFalse(new File(steps, "step_1.jpg").exists());
        // A step not reached yet does not open.
        PrefsUtils.updateLastOrder(1);
        // With last order 1, the second step's thumbnail is ignored and the pager stays on page 0.
        thumbnail(activity, 1).performClick();
        HostRule.await(() -> true);
        assertEquals(0, pager.getCurrentItem());

        // The photo step is redone so the test can go on to the video step.
        photo.onMediaSave(jpeg());
        HostRule.await(() -> photo.getView().findViewById(R.id.doneIb).getVisibility() == View.VISIBLE);
        photo.getView().findViewById(R.id.doneIb).performClick();
        HostRule.await(() -> pager.getCurrentItem() == 1);

        // The recorder writes the video; its thumbnail comes from the media retriever.
        File video = new File(steps, "step_2.mp4");
        // The file holds only an eight-byte MP4 box header of size 24 and type ftyp; the frame and
        // metadata below come from the retriever shadow.
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        Bitmap frame = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888);
        DataSource source = DataSource.toDataSource(video.getAbsolutePath());
        // The retriever reports 480 by 360 and a duration of 10000 ms, and holds one frame at
        // 5,000,000 µs, which is 5 s, halfway through those 10 s.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "480");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        ShadowMediaMetadataRetriever.addFrame(source, 5_000_000L, frame);
        PageFragment recorded = page(activity, 2);
        // The video page gets an empty array; its media is the file written above.
        recorded.onMediaSave(new byte[0]);
        HostRule.await(() -> recorded.getView().findViewById(R.id.doneIb).getVisibility() == View.VISIBLE);
        recorded.getView().findViewById(R.id.doneIb).performClick();
        // Done on the last step opens FinalActivity instead of moving the pager.
        assertEquals(FinalActivity.class.getName(), HostRule.awaitStarted(activity).getComponent().getClassName());
    }

    @Test
    public void commandsAreSpokenInTurn() throws Exception {
        PreviewActivity activity = start();
        PageFragment photo = page(activity, 1);
        photo.getView().findViewById(R.id.takeVidBtn).performClick();
        // The first command is spoken after the take button, and the counter shows 1/2.
        HostRule.await(() -> "спереди".equals(spoken()));
        TextView ttsTv = photo.getView().findViewById(R.id.ttsTv);
        assertEquals("1/2", ttsTv.getText().toString());
        // Each tap on ttsCl speaks the next command; after 2/2 it wraps back to the first.
        photo.getView().findViewById(R.id.ttsCl).performClick();
        assertEquals("номер", spoken());
        assertEquals("2/2", ttsTv.getText().toString());
        photo.getView().findViewById(R.id.ttsCl).performClick();
        assertEquals("спереди", spoken());
        assertEquals("1/2", ttsTv.getText().toString());
    }

    @Test
    public void countdownTimeoutAndDoubleBack() throws Exception {
        PreviewActivity running = start();
        String shown = ((TextView) running.findViewById(R.id.timerTv)).getText().toString();
        // The timer starts at 30:00 or a few seconds below it, so the pattern also accepts 29:50
        // to 29:59.
        assertTrue(shown, shown.matches("(30:00|29:5\\d)"));
        // A single back press does not finish the screen; only the second one does.
        running.onBackPressed();
        assertFalse(running.isFinishing());
        running.onBackPressed();
        assertTrue(running.isFinishing());

        // getTime is in seconds and is multiplied by 1000, so the start lies one second short of
        // the limit. For example, with getTime 1800 the start is 1,799,000 ms ago.
        PrefsUtils.newStartTIdate(System.currentTimeMillis() - (scheme.getTime() - 1) * 1000L);
        PreviewActivity late = start();
        HostRule.await(() -> late.getSupportFragmentManager().findFragmentByTag("timeout_dialog") instanceof TimeOutDialog);
        // Once the timeout has fired, the stored start date must be reset to 0.
        assertEquals(0, PrefsUtils.getLong("start_ti_date"));

        // The deadline passes while the screen is in the background: the dialog shows on return.
        TiStorage.init(scheme);
        TiStorage.saveScheme();
        // The scheme is stored again and the start is moved so that three seconds remain.
        PrefsUtils.newStartTIdate(System.currentTimeMillis() - (scheme.getTime() - 3) * 1000L);
        ActivityController<PreviewActivity> away = Robolectric.buildActivity(PreviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class).putExtra("scheme", scheme)).setup();
        // The activity is paused and stopped before any time is advanced, so the limit is reached
        // while it is in the background.
        away.pause().stop();
        // The main looper's clock moves on in 500 ms steps until currentTimeMillis has passed 1.5
        // s from now.
        long passed = System.currentTimeMillis() + 1500;
        HostRule.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return System.currentTimeMillis() > passed;
        });
        // After restart and resume, the timeout dialog must appear.
        away.restart().resume();
        HostRule.await(() -> away.get().getSupportFragmentManager().findFragmentByTag("timeout_dialog") instanceof TimeOutDialog);
    }

    @Test
    public void resumesAtFirstStepWithoutMedia() throws Exception {
        // Step 1 has a confirmed file, so the screen opens on page 1, the first step without
        // media.
        steps.mkdirs();
        new File(steps, "step_1.jpg").createNewFile();
        PrefsUtils.saveConfirmRecord(1, true);
        assertEquals(1, ((StepViewPager) start().findViewById(R.id.cameraVp)).getCurrentItem());

        // With both steps confirmed and last order 2, the screen still opens on page 1, the last
        // page.
        new File(steps, "step_2.mp4").createNewFile();
        PrefsUtils.saveConfirmRecord(2, true);
        PrefsUtils.updateLastOrder(2);
        assertEquals(1, ((StepViewPager) start().findViewById(R.id.cameraVp)).getCurrentItem());
        // Lowering last order to 1 makes the screen open on page 0.
        PrefsUtils.updateLastOrder(1);
        assertEquals(0, ((StepViewPager) start().findViewById(R.id.cameraVp)).getCurrentItem());
    }

    @Test
    public void confirmFlagIsPerStep() throws Exception {
        steps.mkdirs();
        new File(steps, "step_1.jpg").createNewFile();
        new File(steps, "step_2.mp4").createNewFile();
        // Both files exist, but only step 2 is marked confirmed.
        PrefsUtils.saveConfirmRecord(2, true);
        PreviewActivity activity = start();
        // Only the video was confirmed: the photo's leftover file goes and its hint shows again.
        assertEquals(View.VISIBLE, page(activity, 1).getView().findViewById(R.id.hintCl).getVisibility());
        assertFalse(new File(steps, "step_1.jpg").exists());
        assertEquals(View.GONE, page(activity, 2).getView().findViewById(R.id.hintCl).getVisibility());
        assertTrue(new File(steps, "step_2.mp4").exists());
    }

    @Test
    public void videoRedoneAfterItsTimeRanOut() throws Exception {
        // The camera and audio permissions are granted, and a back-facing camera with id 0 is
        // registered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", back);
        steps.mkdirs();
        // Step 1 is confirmed, so the work happens on the video page.
        new File(steps, "step_1.jpg").createNewFile();
        PrefsUtils.saveConfirmRecord(1, true);
        PreviewActivity activity = start();
        View page = page(activity, 2).getView();
        TextureView texture = page.findViewById(R.id.texture);
        // The platform makes the preview's surface once the view is on screen.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        // The test waits for the camera to open before reading the page's private
        // camera2VideoService field.
        HostRule.await(page(activity, 2)::isCameraOpen);
        Camera2VideoService service = ReflectionHelpers.getField(page(activity, 2), "camera2VideoService");

        // Take, then shoot, starts recording; three seconds of main-looper time then pass.
        page.findViewById(R.id.takeVidBtn).performClick();
        page.findViewById(R.id.shootIb).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The recorder reaches the step's time and stops by itself.
        shadowOf((MediaRecorder) ReflectionHelpers.getField(service, "mediaRecorder")).getInfoListener()
                .onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        // After the recorder reports it reached its maximum duration, the page must show Done.
        HostRule.await(() -> page.findViewById(R.id.doneIb).getVisibility() == View.VISIBLE);

        // Cancel discards the recording; the surface is reported again and the test waits for the
        // camera to reopen.
        page.findViewById(R.id.cancelIb).performClick();
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        HostRule.await(page(activity, 2)::isCameraOpen);
        page.findViewById(R.id.takeVidBtn).performClick();
        page.findViewById(R.id.shootIb).performClick();
        // The timer is visible while the second recording runs.
        assertEquals(View.VISIBLE, page.findViewById(R.id.timerTv).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A second shoot tap stops this recording by hand, and Done must appear again.
        page.findViewById(R.id.shootIb).performClick();
        HostRule.await(() -> page.findViewById(R.id.doneIb).getVisibility() == View.VISIBLE);
    }
}
