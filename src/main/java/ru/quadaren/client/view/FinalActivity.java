/*
 * Final screen of the flow: it runs the upload of the stored steps through the bound
 * LornelixUploadService and shows one of four panels, progress, error, success or cancel. The
 * current panel is stored as a stage string in preferences, so onCreate restores it and each
 * status method and upload message saves it again. onResume starts or binds the service, and on
 * connection the activity hands it a CallbackHandler that switches panels on progress, complete
 * and error messages. When a NetworkChangeReceiver reports lost connectivity, a timer polls for
 * the network and starts the service again once it returns. Cancelling asks both the service and
 * the remote side to stop and shows the cancel panel.
 */
package ru.quadaren.client.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.quadaren.client.remote.NetworkChangeReceiver;
import ru.quadaren.client.remote.NetworkStatusListener;
import ru.quadaren.client.remote.OfflineException;
import ru.quadaren.client.remote.RemoteException;
import ru.quadaren.client.remote.java.JavaRemoteService;
import ru.quadaren.client.storage.TiStorage;
import ru.quadaren.client.upload.GlobalUploadObserver;
import ru.quadaren.client.upload.LornelixUploadService;
import ru.quadaren.client.upload.UploadInfo;
import ru.quadaren.client.utils.Cleaner;
import ru.quadaren.client.utils.PrefsUtils;
import ru.quadaren.client.utils.ViewUtils;
import ru.quadaren.client.view.dialog.CancelTiDialog;
import ru.lornelix.client.R;

public class FinalActivity extends AppCompatActivity implements NetworkStatusListener, CancelTiDialog.NoticeCancelTiListener {

    private static final String TAG = "TI24_ACT_END";

    /**
     * Preference flag saying the upload was already begun. onServiceConnected only starts an
     * upload while it is false, so rebinding on every resume does not start it twice.
     */
    public static final String KEY_UPLOADING = "final_uploading";
    /**
     * Preference key under which the current panel's stage is stored; onCreate reads it to pick
     * the panel.
     */
    public static final String INTERNAL_FINAL_STAGE = "final_stage";

    public static final String FINAL_UPLOAD = "final_upload";
    public static final String FINAL_ERROR = "final_error";
    public static final String FINAL_SUCCEED = "final_succeed";
    public static final String FINAL_CANCEL = "final_cancel";
    public static final String FINAL_OFFLINE = "final_offline";
    private static final String PROGRESS = "progress";

    /**
     * Set only in onServiceConnected and cleared on disconnect; null means no binding is in place
     * yet.
     */
    private LornelixUploadService lornelixUploadService;

    private NetworkChangeReceiver networkChangeReceiver;

    private Snackbar snackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_final);

        ViewUtils.applySystemBarsInsets(this);

        PrefsUtils.updateActivityPrefs("FinalActivity");

        // Created here but registered only between onResume and onPause; it reports changes
        // through updateNetworkStatus.
        networkChangeReceiver = new NetworkChangeReceiver(this);

        // All four panels must be looked up before the stage switch below, since every status
        // method sets the visibility of each of them.
        initProgress();
        initError();
        initSucceed();
        initCancel();

        // A missing or empty stage means a first visit, so progress is shown. A value matching no
        // case leaves the panels as the init methods set them, with progress visible.
        String stage = PrefsUtils.getString(INTERNAL_FINAL_STAGE);
        if (!TextUtils.isEmpty(stage)) {
            switch (stage) {
                case FINAL_UPLOAD:
                    statusProgress();
                    break;
                // Restoring the error panel also starts and binds the service, so it is ready if
                // the user retries.
                case FINAL_ERROR:
                    statusError();
                    break;
                case FINAL_SUCCEED:
                    statusSucceed();
                    break;
                case FINAL_CANCEL:
                    statusCancel();
                    break;
            }
        } else {
            statusProgress();
        }
    }


    // ------------------------------------------------------------------ progress_layout
    private ProgressBar hprogressPb;
    private TextView titleTv;
    private TextView descriptionTv;
    private TextView progressTv;
    private Button cancelUploadBtn;
    private LinearLayout progressLl;

    private void initProgress() {
        progressLl = findViewById(R.id.progressLl);
        progressLl.setVisibility(View.VISIBLE);
        hprogressPb = findViewById(R.id.hprogressPb);
        titleTv = findViewById(R.id.titleTv);
        descriptionTv = findViewById(R.id.descriptionTv);
        progressTv = findViewById(R.id.progressTv);
        cancelUploadBtn = findViewById(R.id.cancelUploadBtn);
        cancelUploadBtn.setOnClickListener(v -> {
            showCancelTiDialog();
        });
    }

    /**
     * Receives upload messages from the service on the main looper. It holds the activity only
     * through a WeakReference, so it does not keep a closed screen in memory.
     */
    private static final class CallbackHandler extends Handler {

        private final WeakReference<FinalActivity> ref;

        public CallbackHandler(FinalActivity activity) {
            super(Looper.getMainLooper());
            this.ref = new WeakReference<>(activity);
        }


        @Override
        public void handleMessage(@NonNull Message msg) {
            // msg.obj must be an UploadInfo for every message; its progress, title, status and
            // file counts fill the progress panel.
            UploadInfo uploadState = (UploadInfo) msg.obj;
            // The screen may be gone; the stage below is still saved for the next one.
            boolean shown = ref.get() != null;

            if (shown) {
                ref.get().hprogressPb.setProgress(uploadState.getProgress());
                ref.get().titleTv.setText(uploadState.getTitle());
                ref.get().descriptionTv.setText(uploadState.getUploadStatus());
                // The first number is the sent file count and the second the total, for example 3
                // and 10.
                ref.get().progressTv.setText(String.format(Locale.getDefault(), "отправлено %d из %d файлов",
                        uploadState.getFileId(), uploadState.getFiles()));
            }

            // Complete shows the success panel and error the error panel; progress only records
            // the uploading stage. The stage is saved before the panel changes so that a restart
            // shows the same outcome.
            if (msg.what == GlobalUploadObserver.STATUS_COMPLETE) {
                PrefsUtils.save(INTERNAL_FINAL_STAGE, FINAL_SUCCEED);
                if (shown) {
                    ref.get().progressTv.setText("Все файлы были отправленны");
                    ViewUtils.toggleFade(ref.get().progressLl, ref.get().succeedLl);
                }
            } else if (msg.what == GlobalUploadObserver.STATUS_ERROR) {
                PrefsUtils.save(INTERNAL_FINAL_STAGE, FINAL_ERROR);
                if (shown) {
                    ViewUtils.toggleFade(ref.get().progressLl, ref.get().errorLl);
                }
            } else if (msg.what == GlobalUploadObserver.STATUS_PROGRESS) {
                PrefsUtils.save(INTERNAL_FINAL_STAGE, FINAL_UPLOAD);
            }
        }

    }

    // ------------------------------------------------------------------ error_layout
    private LinearLayout errorLl;
    private Button tryBtn;

    private void initError() {
        errorLl = findViewById(R.id.errorLl);
        errorLl.setVisibility(View.GONE);
        tryBtn = findViewById(R.id.tryBtn);
        // Retry fades from error back to progress, marks the stage as uploading and calls
        // beginUpload, which either starts at once or starts the service first.
        tryBtn.setOnClickListener(v -> {
            ViewUtils.toggleFade(errorLl, progressLl);
            PrefsUtils.save(INTERNAL_FINAL_STAGE, FINAL_UPLOAD);
            beginUpload();
        });
    }

    // ------------------------------------------------------------------ succeed_layout
    private LinearLayout succeedLl;
    private Button finishBtn;

    private void initSucceed() {

        succeedLl = findViewById(R.id.succeedLl);
        succeedLl.setVisibility(View.GONE);
        finishBtn = findViewById(R.id.finishBtn);
        // Finishing clears stored data through Cleaner and opens MainActivity as a fresh screen.
        finishBtn.setOnClickListener(v -> {
            Cleaner.clearAll();
            ViewUtils.startClearScreen(this, MainActivity.class);
        });

    }

    // ------------------------------------------------------------------ cancel_layout
    private LinearLayout cancelLl;
    private Button finish2Btn;

    private void initCancel() {
        cancelLl = findViewById(R.id.cancelLl);
        cancelLl.setVisibility(View.GONE);
        finish2Btn = findViewById(R.id.finish2Btn);
        // Same ending as the success panel: clear stored data and return to MainActivity.
        finish2Btn.setOnClickListener(v -> {
            Cleaner.clearAll();
            ViewUtils.startClearScreen(this, MainActivity.class);
        });
    }

    /**
     * Each status method saves its stage first and then makes only its own panel visible, so a
     * later onCreate shows the same one.
     */
    private void statusProgress() {
        PrefsUtils.save(INTERNAL_FINAL_STAGE, FINAL_UPLOAD);
        progressLl.setVisibility(View.VISIBLE);
        succeedLl.setVisibility(View.GONE);
        errorLl.setVisibility(View.GONE);
        cancelLl.setVisibility(View.GONE);
    }

    private void statusError() {
        PrefsUtils.save(INTERNAL_FINAL_STAGE, FINAL_ERROR);
        progressLl.setVisibility(View.GONE);
        succeedLl.setVisibility(View.GONE);
        errorLl.setVisibility(View.VISIBLE);
        cancelLl.setVisibility(View.GONE);
        startService();
    }


    private void statusSucceed() {
        PrefsUtils.save(INTERNAL_FINAL_STAGE, FINAL_SUCCEED);
        progressLl.setVisibility(View.GONE);
        succeedLl.setVisibility(View.VISIBLE);
        errorLl.setVisibility(View.GONE);
        cancelLl.setVisibility(View.GONE);
    }

    private void statusCancel() {
        PrefsUtils.save(INTERNAL_FINAL_STAGE, FINAL_CANCEL);
        cancelLl.setVisibility(View.VISIBLE);
        progressLl.setVisibility(View.GONE);
        succeedLl.setVisibility(View.GONE);
        errorLl.setVisibility(View.GONE);
    }


    // ------------------------- service

    private boolean isBound = false;

    /**
     * Binding callbacks; onServiceConnected runs on the main thread after a bindService call from
     * onResume or startService.
     */
    private final ServiceConnection boundServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, ">> onServiceConnected name:  " + name);
            LornelixUploadService.LornelixUploadBinder binder = (LornelixUploadService.LornelixUploadBinder) service;
            lornelixUploadService = binder.getService();
            isBound = true;
            // A new handler per binding points the service at this activity instance.
            lornelixUploadService.setHandler(new CallbackHandler(FinalActivity.this));

            // Example: the first binding sees the flag false, sets it and starts the upload. After
            // a pause and resume the flag is true, so the rebinding only re-attaches the handler
            // while the running upload keeps reporting.
            if (!PrefsUtils.getBoolean(KEY_UPLOADING)) {
                PrefsUtils.save(KEY_UPLOADING,true);
                PrefsUtils.save(INTERNAL_FINAL_STAGE, FINAL_UPLOAD);
                beginUpload();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, ">> onServiceDisconnected name:  " + name);

            // Android calls this when the service's process is lost, not on unbindService.
            isBound = false;
            lornelixUploadService =null;
        }
    };


    /**
     * Starting the service as well as binding it lets it keep running after onPause unbinds.
     * isBound takes the result of bindService, which is false if the binding could not be made.
     */
    private void startService() {
        Log.d(TAG, ">> startService  ");
        Intent intent = new Intent(this, LornelixUploadService.class);
        intent.setAction(LornelixUploadService.ACTION_START);
        startService(intent);
        isBound = bindService(intent, boundServiceConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * Called by CancelTiDialog when the user confirms. It dismisses the dialog, stops the local
     * upload if bound, sends the remote cancel off the main thread, then shows the cancel panel
     * and saves its stage.
     */
    @Override
    public void onCancelTi() {
        if (cancelTiDialog != null) {
            cancelTiDialog.dismiss();
            cancelTiDialog = null;
        }

        if (lornelixUploadService != null) {
            lornelixUploadService.cancelUpload();
        }

        // The remote cancel does network I/O, which Android forbids on the main thread, so a
        // one-thread pool runs it. shutdown lets that thread end after the task. Failures are only
        // logged, and the screen moves to the cancel panel anyway.
        ExecutorService executor = Executors.newFixedThreadPool(1);

        executor.execute(() -> {
            try {
                JavaRemoteService.getInstance().cancel();
            } catch (RemoteException | OfflineException | IOException e) {
                Log.d(TAG, "error",e);
            }
        });
        executor.shutdown();

        ViewUtils.toggleFade(progressLl, cancelLl);
        PrefsUtils.save(INTERNAL_FINAL_STAGE, FINAL_CANCEL);
    }


    private CancelTiDialog cancelTiDialog;



    /**
     * Keeps the dialog in a field so onCancelTi can dismiss it.
     */
    public void showCancelTiDialog() {
        cancelTiDialog = new CancelTiDialog();
        cancelTiDialog.show(getSupportFragmentManager(), "CancelTiDialog");
    }



    // -------------------------- network
    private void startAfterOffline() {
        // Runs on the main thread once the poll sees the network back. It starts the service only
        // if it is not already running, hides the offline warning and enables retry again.
        Log.d(TAG, ">> startAfterOffline   ");

        if (!LornelixUploadService.RUNNING.get()) {
            startService();
        }

        if (snackbar != null) {
            snackbar.dismiss();
        }
        tryBtn.setEnabled(true);

    }

    @Override
    public void updateNetworkStatus(boolean status) {
        Log.d(TAG, ">> updateNetworkStatus " + status);
        // Only a lost connection is handled here; a restored one is picked up by the polling timer
        // instead.
        if (!status) {
            snackbar = ViewUtils.displayWarnSnackBar(this, "Нет подключения к интернету!", R.id.rootCl);
            tryBtn.setEnabled(false);
            waitInetConnection();
        }
    }

    private Timer offlineTimer;

    private void waitInetConnection() {
        Log.d(TAG, ">> waitInetConnection  ");
        // Only one poll runs at a time; onDestroy cancels it.
        if (offlineTimer != null) {
            offlineTimer.cancel();
        }
        // Polls every 3000 ms, starting at once, on the timer's own thread. The local timerObj
        // lets the task cancel its own timer even after offlineTimer has been replaced.
        Timer timerObj = new Timer();
        offlineTimer = timerObj;
        TimerTask timerTaskObj = new TimerTask() {
            public void run() {
                boolean status = NetworkChangeReceiver.isInternetAvailable();
                if (status) {
                    timerObj.cancel();
                    // UI work must go back to the main thread, so startAfterOffline is posted
                    // there.
                    runOnUiThread(() -> startAfterOffline());
                }
            }
        };
        timerObj.schedule(timerTaskObj, 0, 3000);
    }

    /**
     * Registers the receiver while visible. If the service reports it is running, only a missing
     * binding is made. Otherwise it is started and bound, and onServiceConnected begins the upload
     * when the flag allows.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, ">> onResume RUNNING.get()" + LornelixUploadService.RUNNING.get());
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        if (LornelixUploadService.RUNNING.get()) {
            if (!isBound) {
                Intent intent = new Intent(this, LornelixUploadService.class);
                isBound = bindService(intent, boundServiceConnection, Context.BIND_AUTO_CREATE);
            }
        } else {
            startService();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, ">> onPause  ");
        // Undoes onResume: the receiver is unregistered and the binding dropped while the screen
        // is hidden.
        unregisterReceiver(networkChangeReceiver);
        if (isBound) {
            unbindService(boundServiceConnection);
            isBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a pending network poll so it cannot call back into a destroyed screen.
        super.onDestroy();
        if (offlineTimer != null) {
            offlineTimer.cancel();
        }
    }


    /**
     * If no service is bound yet, it is started instead, and the upload then begins from
     * onServiceConnected.
     */
    private void beginUpload() {
        if(lornelixUploadService == null){
            Log.w(TAG, "сервис загрузки ещё не привязан, стартуем его");
            // Clearing the flag makes the coming onServiceConnected begin the upload.
            PrefsUtils.save(KEY_UPLOADING, false);
            startService();
        }else{
            // Sends all stored steps to the service; progress then arrives through
            // CallbackHandler.
            lornelixUploadService.startUpload(TiStorage.getSteps());
        }

    }
}
