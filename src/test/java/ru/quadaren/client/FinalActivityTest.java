/*
 * Tests FinalActivity uploading the inspection's step files through LornelixUploadService against
 * the server HostRule provides. The server's inspection record is read back to check the uploaded
 * media and the final status. Each test logs in, starts a pre-trip inspection, writes step_1.jpg
 * and binds the activity to a real service instance. Whether step_2.mp4 exists, is missing or is a
 * directory decides whether the run succeeds, stops with an error, or fails while uploading.
 * Stored preference flags decide whether the screen starts a new upload or reattaches to one, and
 * which panel it shows on reopening.
 */
package ru.quadaren.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;

import ru.lornelix.client.R;
import ru.quadaren.client.auth.TokenManager;
import ru.quadaren.client.storage.TiStorage;
import ru.quadaren.client.upload.LornelixUploadService;
import ru.quadaren.client.utils.PrefsUtils;
import ru.quadaren.client.view.FinalActivity;
import ru.quadaren.client.view.MainActivity;

/** The steps' files go to the server one by one; error and retry, cancel, reopening. */
@RunWith(RobolectricTestRunner.class)
public class FinalActivityTest {

    private Application app;
    private ServiceController<LornelixUploadService> controller;
    private LornelixUploadService service;
    private File steps;

    @Before
    public void setUp() throws Exception {
        HostRule.start();
        app = RuntimeEnvironment.getApplication();
        TokenManager.getInstance().login(HostRule.LOGIN, HostRule.PASSWORD);
        // The inspection is started on the server first, so the uploads have a record to attach
        // to.
        TiStorage.init(HostRule.startInspection(TiType.PRE_TRIP));
        TiStorage.saveScheme();
        steps = app.getExternalFilesDir("steps");
        steps.mkdirs();
        // 2000 zero bytes. Only the size matters to the server checks.
        write("step_1.jpg", 2000);
        // The host runs the upload service and hands its binder to FinalActivity.
        LornelixUploadService.RUNNING.set(false);
        controller = Robolectric.buildService(LornelixUploadService.class).create();
        service = controller.get();
        // Robolectric does not bind to services by itself. This maps the component to the real
        // service's binder, so FinalActivity's bindService gets this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LornelixUploadService.class), service.onBind(new Intent()));
    }

    /** The process ends: the host destroys the service. */
    @After
    public void tearDown() {
        controller.destroy();
    }

    private void write(String name, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(steps, name))) {
            out.write(new byte[size]);
        }
    }

    private FinalActivity start() throws InterruptedException {
        FinalActivity activity = Robolectric.buildActivity(FinalActivity.class).setup().get();
        // A started service is only recorded by Robolectric, not run, so its onStartCommand is
        // called here with start id 1. When the screen only reattaches, no intent is recorded and
        // this step is skipped.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) service.onStartCommand(started, 0, 1);
        HostRule.await(() -> true);
        return activity;
    }

    private static JSONObject inspection() throws Exception {
        // Reads the inspection for the test login from HostRule's admin call and returns its
        // "body" object.
        return new JSONObject(HostRule.admin("inspection", "{\"login\":\"" + HostRule.LOGIN + "\"}")).getJSONObject("body");
    }

    @Test
    public void uploadsAllFilesThenSucceeds() throws Exception {
        write("step_2.mp4", 5000);
        FinalActivity activity = start();
        // The succeed panel can appear before the server has switched the status, so the status is
        // polled separately.
        HostRule.await(() -> activity.findViewById(R.id.succeedLl).getVisibility() == View.VISIBLE);
        HostRule.await(() -> {
            try {
                return "ENDED".equals(inspection().getString("status"));
            } catch (Exception e) {
                // A failed server call is rethrown as an AssertionError instead of counting as
                // "not yet".
                throw new AssertionError(e);
            }
        });
        JSONArray media = inspection().getJSONArray("media");
        // Two media entries in step order; the second has the 5000 bytes written at the start.
        assertEquals(2, media.length());
        assertEquals(1, media.getJSONObject(0).getInt("stepOrder"));
        assertEquals(2, media.getJSONObject(1).getInt("stepOrder"));
        assertEquals(5000, media.getJSONObject(1).getInt("size"));

        activity.findViewById(R.id.finishBtn).performClick();
        assertEquals(MainActivity.class.getName(), HostRule.awaitStarted(activity).getComponent().getClassName());
        // Finishing clears the stored stage to an empty string, so a later start does not reopen
        // on a panel.
        assertEquals("", PrefsUtils.getString(FinalActivity.INTERNAL_FINAL_STAGE));
    }

    @Test
    public void failedStepShowsErrorAndRetryResumesThere() throws Exception {
        // The second step's file is missing, so its upload can't start.
        FinalActivity activity = start();
        HostRule.await(() -> activity.findViewById(R.id.errorLl).getVisibility() == View.VISIBLE);
        // Only step 1 reached the server before the error.
        assertEquals(1, inspection().getJSONArray("media").length());

        write("step_2.mp4", 3000);
        activity.findViewById(R.id.tryBtn).performClick();
        HostRule.await(() -> activity.findViewById(R.id.succeedLl).getVisibility() == View.VISIBLE);
        JSONArray media = inspection().getJSONArray("media");
        assertEquals(2, media.length());
        // After the retry there are two entries, not three, so the retry went on from step 2
        // without sending step 1 again.
        assertEquals(2, media.getJSONObject(1).getInt("stepOrder"));
    }

    @Test
    public void uploadErrorEndsTheServiceRun() throws Exception {
        // The second step's file can't be read, so the library reports an error part-way.
        new File(steps, "step_2.mp4").mkdirs();
        FinalActivity activity = start();
        HostRule.await(() -> activity.findViewById(R.id.errorLl).getVisibility() == View.VISIBLE);
        // Besides showing the error, the service must stop itself when a run ends in failure.
        HostRule.await(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void cancelAsksThenCancelsOnServer() throws Exception {
        write("step_2.mp4", 3000);
        // An upload already under way: reopening only reattaches to the service.
        PrefsUtils.save(FinalActivity.KEY_UPLOADING, true);
        FinalActivity activity = start();
        activity.findViewById(R.id.cancelUploadBtn).performClick();
        HostRule.await(() -> activity.getSupportFragmentManager().findFragmentByTag("CancelTiDialog") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CancelTiDialog");
        // The dialog's buttons sit in the fragment's own view, not the activity's.
        dialog.getView().findViewById(R.id.yesBtn).performClick();
        HostRule.await(() -> activity.findViewById(R.id.cancelLl).getVisibility() == View.VISIBLE);
        HostRule.await(() -> {
            try {
                return "CANCELLED".equals(inspection().getString("status"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The cancel stage is stored, so the screen reopens on the cancel panel.
        assertEquals(FinalActivity.FINAL_CANCEL, PrefsUtils.getString(FinalActivity.INTERNAL_FINAL_STAGE));
    }

    @Test
    public void reopensOnStoredPanel() throws Exception {
        // KEY_UPLOADING keeps each start() from launching an upload, so each screen shows just the
        // panel stored in INTERNAL_FINAL_STAGE.
        PrefsUtils.save(FinalActivity.KEY_UPLOADING, true);
        PrefsUtils.save(FinalActivity.INTERNAL_FINAL_STAGE, FinalActivity.FINAL_SUCCEED);
        assertEquals(View.VISIBLE, start().findViewById(R.id.succeedLl).getVisibility());
        PrefsUtils.save(FinalActivity.INTERNAL_FINAL_STAGE, FinalActivity.FINAL_CANCEL);
        assertEquals(View.VISIBLE, start().findViewById(R.id.cancelLl).getVisibility());
        PrefsUtils.save(FinalActivity.INTERNAL_FINAL_STAGE, FinalActivity.FINAL_ERROR);
        FinalActivity error = start();
        assertEquals(View.VISIBLE, error.findViewById(R.id.errorLl).getVisibility());
        // Reopening on the error panel must leave the retry button usable.
        assertTrue(error.findViewById(R.id.tryBtn).isEnabled());
    }
}
