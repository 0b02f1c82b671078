/*
 * Runs a queue of step media uploads one file at a time and reports their state to a bound
 * client's Handler. A bound client supplies that Handler through setHandler and the steps through
 * startUpload, and starting the service with ACTION_START keeps a background thread waiting while
 * the static RUNNING flag is set. Each step goes to AndroidUploadService. The receiver registered
 * in onCreate picks up GlobalUploadObserver's result, saves the next step's index under
 * KEY_CURR_STEP and starts that step, so an interrupted run resumes at the saved step. Clearing
 * RUNNING after the last step, on error, on cancel or on ACTION_STOP lets the service stop itself.
 */
package ru.quadaren.client.upload;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.gotev.uploadservice.UploadService;

import org.json.JSONException;

import ru.quadaren.client.GlobalApplication;
import ru.quadaren.client.auth.TokenManager;
import ru.quadaren.client.remote.OfflineException;
import ru.quadaren.client.remote.RemoteException;
import ru.quadaren.client.remote.java.JavaRemoteService;
import ru.quadaren.client.storage.StepScheme;
import ru.quadaren.client.utils.MediaUtils;
import ru.quadaren.client.utils.PrefsUtils;

public class LornelixUploadService extends Service {
    public static final String ACTION_START = "ru.quadaren.client.upload.action.start";
    public static final String ACTION_STOP = "ru.quadaren.client.upload.action.stop";
    public static final String KEY_CURR_STEP = "current_step";
    public static final String KEY_FINISH_STATUS = "";
    public static final int FINISH_STATUS_SUCCEED = 0;
    public static final int FINISH_STATUS_ERROR = 1;

    /**
     * Shared across threads and instances. It is true from an accepted ACTION_START until the run
     * ends, and runService polls it to decide when the service stops.
     */
    public static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    private static final String TAG = "TI24_UPL_SERV";

    private final IBinder localBinder = new LornelixUploadBinder();
    private BroadcastReceiver br;
    private List<StepScheme> steps;
    private int completed = 0;
    private Handler handler;

    private Looper serviceLooper;
    private ServiceHandler serviceHandler;
    private final boolean firstSend = true;
    /**
     * A single worker, so step uploads start in submission order and the token lookup stays off
     * the receiver's thread.
     */
    private final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        Log.d(TAG, ">> onCreate ");
        super.onCreate();
        HandlerThread thread = new HandlerThread(getClass().getName());
        thread.start();
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);
        br = initBroadcast();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, ">> onStartCommand " + intent);
        if (Objects.equals(intent.getAction(), ACTION_START)) {
            // A second ACTION_START while a run is active is ignored, so only one waiting loop
            // exists at a time.
            if (RUNNING.get()) return START_NOT_STICKY;
            Toast.makeText(this, "Старт сервиса", Toast.LENGTH_SHORT).show();
            RUNNING.set(true);
            Message msg = serviceHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            serviceHandler.sendMessage(msg);
        } else if (Objects.equals(intent.getAction(), ACTION_STOP)) {
            // Only clears the flag; the waiting loop notices within about a second and stops the
            // service. Uploads already handed to the library are stopped only by cancelUpload.
            RUNNING.set(false);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, ">> onBind " + intent);
        return localBinder;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, ">> onDestroy ");
        RUNNING.set(false);
        stopForeground(true);
        uploadExecutor.shutdownNow();
        serviceLooper.quit();
        Toast.makeText(this, "Сервис остановлен", Toast.LENGTH_SHORT).show();
        if (br != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(br);
        }
    }

    private BroadcastReceiver initBroadcast() {
        BroadcastReceiver responseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int status = intent.getIntExtra(GlobalUploadObserver.PARAM_STATUS, 0);
                Log.d(TAG, "PARAM_STATUS " + status);
                String title = intent.getStringExtra(GlobalUploadObserver.PARAM_TITLE);
                String description = intent.getStringExtra(GlobalUploadObserver.PARAM_DESCRIPTION);
                StepScheme ss = findStep(title);
                UploadInfo ui = new UploadInfo();
                ui.setTitle(ss.getTitle());
                ui.setUploadStatus(description);
                ui.setFiles(steps.size());
                ui.setFileId(ss.getOrder());

                Message msg;
                if (status == GlobalUploadObserver.STATUS_PROGRESS) {
                    int progress = intent.getIntExtra(GlobalUploadObserver.PARAM_PROGRESS, 0);
                    ui.setProgress(progress);
                    msg = handler.obtainMessage(status, ui);
                } else if (status == GlobalUploadObserver.STATUS_SUCCESS) {
                    ui.setProgress(100);
                    // With 3 steps, the first success makes completed 1, so that index is saved
                    // and step 1 starts. The third success makes it 3, equal to the size, so the
                    // run ends instead.
                    completed++;
                    if (completed == steps.size()) {
                        completed = 0;
                        PrefsUtils.remove(KEY_CURR_STEP);
                        sendEndUpload();

                        PrefsUtils.save(KEY_FINISH_STATUS, FINISH_STATUS_SUCCEED);

                        msg = handler.obtainMessage(GlobalUploadObserver.STATUS_COMPLETE, ui);
                        // handleMessage is called directly, so completion is delivered
                        // synchronously on the receiver's thread before RUNNING is cleared. The
                        // early return skips the send at the end of the method.
                        handler.handleMessage(msg);
                        RUNNING.set(false);
                        return;
                    } else {
                        msg = handler.obtainMessage(GlobalUploadObserver.STATUS_PROGRESS, ui);
                    }
                    if (completed < steps.size()) {
                        StepScheme toUploadSs = steps.get(completed);
                        Log.d(TAG, "complete: " + completed + " toUploadSs: " + toUploadSs);
                        // The index is saved before the step starts, so a later start resumes with
                        // the step in progress rather than the one just finished.
                        PrefsUtils.save(KEY_CURR_STEP, completed);
                        uploadStep(toUploadSs);
                    }
                } else {
                    // Any other status records an error and ends the run. The saved index still
                    // points at this step, so the next startUpload retries it.
                    PrefsUtils.save(KEY_FINISH_STATUS, FINISH_STATUS_ERROR);
                    RUNNING.set(false);
                    ui.setProgress(100);
                    msg = handler.obtainMessage(status, ui);
                }
                handler.sendMessage(msg);
            }
        };
        IntentFilter statusIntentFilter = new IntentFilter(GlobalUploadObserver.BROADCAST_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(responseReceiver, statusIntentFilter);
        return responseReceiver;
    }

    /**
     * Sends the server end call on a one-thread pool; shutdown lets that single task finish and
     * then frees the thread. Failures are only logged.
     */
    private void sendEndUpload() {
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.execute(() -> {
            try {
                JavaRemoteService.getInstance().end();
            } catch (RemoteException | OfflineException | IOException e) {
                Log.d(TAG, "error", e);
            }
        });
        executor.shutdown();
    }

    /**
     * Stops every upload in the library and ends the run. KEY_CURR_STEP is left as saved, so the
     * next startUpload resumes at the interrupted step.
     */
    public void cancelUpload() {
        UploadService.stopAllUploads();
        RUNNING.set(false);
    }

    /**
     * startUpload and the receiver post to this handler, so it must be set first. notifyStepFailed
     * alone skips reporting when no handler is set.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Expects a non-empty list. The saved index is reused only when it lies inside the list: with
     * 3 steps, a saved 1 resumes at step 1, while a saved 5 restarts at step 0.
     */
    public void startUpload(List<StepScheme> steps) {
        Log.d(TAG, ">> startUpload " + steps);
        this.steps = steps;
        int tempCurr = PrefsUtils.getInt(KEY_CURR_STEP);
        int status = PrefsUtils.getInt(KEY_FINISH_STATUS);
        // -1 counts as no step pending. Together with a saved error status, no file is re-sent:
        // only the end call is made, success is recorded and completion goes straight to the
        // handler.
        if (tempCurr == -1 && status == FINISH_STATUS_ERROR) {
            UploadInfo ui = new UploadInfo();
            ui.setTitle("Завершение загрузки");
            ui.setUploadStatus("");
            ui.setFiles(steps.size());
            ui.setFileId(steps.size());
            ui.setProgress(100);
            sendEndUpload();
            PrefsUtils.save(KEY_FINISH_STATUS, FINISH_STATUS_SUCCEED);
            Message msg = handler.obtainMessage(GlobalUploadObserver.STATUS_COMPLETE, ui);
            handler.handleMessage(msg);
            RUNNING.set(false);
            return;
        }
        if (tempCurr != -1 && tempCurr < steps.size()) {
            this.completed = tempCurr;
        } else {
            tempCurr = completed = 0;
        }
        PrefsUtils.save(KEY_CURR_STEP, tempCurr);
        uploadStep(steps.get(completed));
    }

    /**
     * A failure to get a token or to queue the request never reaches the observer, so
     * notifyStepFailed reports it instead.
     */
    private void uploadStep(final StepScheme stepScheme) {
        uploadExecutor.execute(() -> {
            try {
                String accessToken = TokenManager.getInstance().getValidAccessToken();
                AndroidUploadService.upload(getFilePath(stepScheme), stepScheme.getOrder(), accessToken);
            } catch (JSONException | IOException | RemoteException | OfflineException ex) {
                Log.w(TAG, "не удалось стартовать загрузку шага " + stepScheme.getOrder(), ex);
                notifyStepFailed(stepScheme);
            }
        });
    }

    /**
     * Records the error and ends the run the same way as the receiver's error branch, leaving
     * KEY_CURR_STEP unchanged so the next start retries this step. It posts through sendMessage,
     * so the client gets the report on the handler's own thread rather than on the worker.
     */
    private void notifyStepFailed(StepScheme stepScheme) {
        PrefsUtils.save(KEY_FINISH_STATUS, FINISH_STATUS_ERROR);
        RUNNING.set(false);
        if (handler == null) return;
        UploadInfo ui = new UploadInfo();
        ui.setTitle(stepScheme.getTitle());
        ui.setUploadStatus("Ошибка отправки");
        ui.setFiles(steps != null ? steps.size() : 0);
        ui.setFileId(stepScheme.getOrder());
        ui.setProgress(100);
        handler.sendMessage(handler.obtainMessage(GlobalUploadObserver.STATUS_ERROR, ui));
    }

    /**
     * Blocks the HandlerThread, checking RUNNING once a second, and returns when the run ends or
     * the thread is interrupted. ServiceHandler then stops the service.
     */
    public void runService(Intent intent) throws Exception {
        Log.d(TAG, ">> runService");
        while (RUNNING.get()) {
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                return;
            }
        }
        Log.d(TAG, "<< runService");
    }

    private boolean isEmpty(Collection<?> coll) {
        return coll == null || coll.isEmpty();
    }

    private StepScheme findStep(String path) {
        for (StepScheme ss : steps) {
            if (getFilePath(ss).equals(path)) {
                return ss;
            }
        }
        return null;
    }

    /**
     * Both uploadStep and findStep build paths here, so the path a step is sent from matches the
     * path the observer reports back.
     */
    private String getFilePath(StepScheme stepScheme) {
        File dir = GlobalApplication.getAppContext().getExternalFilesDir(MediaUtils.DIRECTORY_STEP);
        return new File(dir, stepScheme.getFileName()).getAbsolutePath();
    }

    public class LornelixUploadBinder extends Binder {
        public LornelixUploadService getService() {
            return LornelixUploadService.this;
        }
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Intent intent = (Intent) msg.obj;
            try {
                runService(intent);
            } catch (Exception ex) {
                Log.e("VG2_CLN_SERV_COMM", "ERROR", ex);
            }
            stopSelf();
        }
    }
}
