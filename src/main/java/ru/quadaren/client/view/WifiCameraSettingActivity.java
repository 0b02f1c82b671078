/*
 * Walks the user through preparing a technical inspection in three steps, each shown by an
 * indicator: fetching the inspection scheme, joining the place's Wi-Fi network, and finding
 * external cameras on the local network. Remote calls and the camera search run on single-thread
 * executors, and their results come back to the main thread through main-looper Handlers, which
 * are the only code that changes views. The number of EXT_CAMERA steps in the scheme decides
 * whether the Wi-Fi and camera steps run; with none, the inspection can start at once. Joining
 * Wi-Fi differs by API level: below Q the activity adds and enables the network itself and waits
 * for a connectivity broadcast, while from Q it opens the connectivity panel and waits on a
 * network callback. Both paths end in the same SSID check. A missing scheme, a wrong network or
 * too few cameras ends in returnByError, which clears stored inspection state and goes to the
 * profile screen.
 */
package ru.quadaren.client.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.content.res.AppCompatResources;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.st_LanSearchInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import ru.quadaren.client.GlobalApplication;
import ru.quadaren.client.Place;
import ru.quadaren.client.StepType;
import ru.quadaren.client.remote.java.JavaRemoteService;
import ru.quadaren.client.storage.ExtCamera;
import ru.quadaren.client.storage.ExtCameraStorage;
import ru.quadaren.client.storage.Scheme;
import ru.quadaren.client.storage.StepScheme;
import ru.quadaren.client.storage.TiStorage;
import ru.quadaren.client.utils.MediaUtils;
import ru.quadaren.client.utils.PrefsUtils;
import ru.quadaren.client.utils.ViewUtils;
import ru.quadaren.client.view.profile.ProfileActivity;
import ru.quadaren.client.view.ti.PreviewActivity;
import ru.lornelix.client.R;

/**
 * Extends PermissionBaseActivity and overrides its geoWork hook.
 */
public class WifiCameraSettingActivity extends PermissionBaseActivity {
    private static final String TAG =  "TI24_ACT_WIFI_CAM";
    /**
     * Extras key under which the caller passes the Place parcelable; without it the default
     * network name is used.
     */
    public final static String KEY_PLACE = "place";

    /**
     * Number of EXT_CAMERA steps in the fetched scheme, and so the least number of cameras the LAN
     * search must find. It starts at 0 and is counted once, in GetSchemeTask.postTask.
     */
    private int wifiCamerasCount;
    private Place place;
    /**
     * Network name the device must be on before the camera search, compared ignoring case and
     * without quotes.
     */
    private String targetSsid;
    /**
     * Indicators for scheme, Wi-Fi and cameras. Gray fill means running, green fill means done,
     * the error drawable means failed, and the empty drawables mean pending.
     */
    private RelativeLayout step1Rl;
    private RelativeLayout step2Rl;
    private RelativeLayout step3Rl;
    private TextView messageWifiTv;
    private TextView descriptionWifiTv;
    private ProgressBar wifiPb;
    private Button actionBtn;
    /**
     * Written by GetSchemeTask on its worker thread and read in the posted main-thread block.
     * StartTask works with its own local scheme instead.
     */
    private Scheme scheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_setting);
        ViewUtils.applySystemBarsInsets(this);
        PrefsUtils.updateActivityPrefs("WifiCameraSettingActivity");

        // Extras can be absent, in which case place stays null and the default network applies.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            place = bundle.getParcelable(KEY_PLACE);
            Log.d(TAG, "place getExtras: " + place);
        }

        // An empty SSID counts as missing, so a place without one falls back to the same default
        // name that connectL10 uses.
        if (place == null || TextUtils.isEmpty(place.getSsid())) {
            targetSsid = "lornelix";
        } else {
            targetSsid = place.getSsid();
        }

        step1Rl = findViewById(R.id.step1Rl);
        step2Rl = findViewById(R.id.step2Rl);
        step3Rl = findViewById(R.id.step3Rl);
        messageWifiTv = findViewById(R.id.messageWifiTv);
        descriptionWifiTv = findViewById(R.id.descriptionWifiTv);
        wifiPb = findViewById(R.id.wifiPb);
        actionBtn = findViewById(R.id.actionBtn);

        // First step of the chain; each later step is started from the result of the one before.
        getSchemeStep();
    }

    private void getSchemeStep() {
        step1Rl.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_fill_gray));
        step2Rl.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_empty));
        step3Rl.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_empty));
        messageWifiTv.setText("Получение схемы тех. осмотра...");
        descriptionWifiTv.setVisibility(View.GONE);
        wifiPb.setVisibility(View.VISIBLE);
        actionBtn.setVisibility(View.GONE);
        // A fresh executor per task; shutdown lets the already submitted task finish and then ends
        // the thread, so nothing has to keep the executor.
        var executor = Executors.newSingleThreadExecutor();
        executor.execute(new GetSchemeTask());
        executor.shutdown();
    }

    private void noWifiCameraStepResult() {
        step1Rl.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_fill_green));
        step2Rl.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_empty_green));
        step3Rl.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_empty_green));
        messageWifiTv.setText("Схема не содержит внешних камер.");
        descriptionWifiTv.setText("Можете переходить непосредственно к тех. осмотру");
        descriptionWifiTv.setVisibility(View.VISIBLE);
        wifiPb.setVisibility(View.GONE);

        actionBtn.setText("Начать тех. осмотр");
        actionBtn.setVisibility(View.VISIBLE);
        // The inspection can start straight away because there is no Wi-Fi or camera step to wait
        // for.
        actionBtn.setOnClickListener((l) -> {
            var executor = Executors.newSingleThreadExecutor();
            executor.execute(new StartTask());
            executor.shutdown();
        });
    }

    private void settingWifiStep() {
        step1Rl.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_fill_green));
        step2Rl.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_fill_gray));
        step3Rl.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_empty));
        messageWifiTv.setText("Получение данных wifi и подключение...");
        descriptionWifiTv.setVisibility(View.GONE);
        wifiPb.setVisibility(View.VISIBLE);

        actionBtn.setVisibility(View.GONE);

        // startLocationScan is inherited from PermissionBaseActivity, as is the geoWork hook
        // below, where the network check and connection happen.
        startLocationScan();
    }

    @Override
    protected void geoWork() {
        Log.d(TAG, ">> geoWork");
        // If the device is already on the target network, connecting is skipped. The comparison
        // ignores case, so a current Lornelix matches the target lornelix.
        if (wifiIsConnected()) {
            String currentSsid = getSsid();
            Log.d(TAG, "geoWork currentSsid: " + currentSsid + "; targetSsid: " + targetSsid);

            if (currentSsid.equalsIgnoreCase(targetSsid)) {
                settingWifiCameraStep();
                return;
            }
        }

        // From Q the app cannot join the network itself here, so the user is asked to choose it in
        // the system panel; older versions configure it programmatically.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            descriptionWifiTv.setText("Подключитесь пожалуйста к нужной wifi сети (" + targetSsid + ")");
            descriptionWifiTv.setVisibility(View.VISIBLE);
            connectGe10();
        } else {
            connectL10();
        }
    }

    private void settingWifiCameraStep() {
        step1Rl.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_fill_green));
        step2Rl.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_fill_green));
        step3Rl.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_fill_gray));
        messageWifiTv.setText("Поиск и подключение к внешним камерам");
        descriptionWifiTv.setVisibility(View.GONE);
        wifiPb.setVisibility(View.VISIBLE);

        actionBtn.setVisibility(View.GONE);

        var executor = Executors.newSingleThreadExecutor();
        executor.execute(new FindCameraRunnable());
        executor.shutdown();
    }

    private void connectL10() {
        // The receiver is registered before the network is enabled so that the resulting
        // connectivity change is not missed; listening lets onDestroy unregister it.
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        listening = true;

        WifiConfiguration conf = new WifiConfiguration();
        // As for targetSsid, a place lacking its SSID joins the default network with the default
        // key; a place SSID without a password is an open network.
        if (place == null || TextUtils.isEmpty(place.getSsid())) {
            // WifiConfiguration expects the SSID and key wrapped in double quotes, e.g. lornelix
            // becomes "lornelix".
            conf.SSID = String.format("\"%s\"", "lornelix");
            conf.preSharedKey = String.format("\"%s\"", "lornelix");
        } else if (TextUtils.isEmpty(place.getPassword())) {
            conf.SSID = String.format("\"%s\"", place.getSsid());
            // KeyMgmt.NONE marks the configuration as an open network, with no key.
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            conf.SSID = String.format("\"%s\"", place.getSsid());
            conf.preSharedKey = String.format("\"%s\"", place.getPassword());
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        // addNetwork returns the new network id, or -1 if the platform rejects the configuration,
        // and the calls below use the value as is.
        int netId = wifiManager.addNetwork(conf);
        wifiManager.disconnect();
        // Passing true disables the other configured networks, so the reconnect that follows can
        // only attach to this one.
        wifiManager.enableNetwork(netId, true);
        wifiManager.reconnect();
    }

    final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            // The platform calls this on its own thread; the check updates views.
            runOnUiThread(() -> checkSsidAndGoNext());
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void connectGe10() {
        // The request matches any Wi-Fi network, not just the target; whether it is the right one
        // is decided by the SSID check in checkSsidAndGoNext.
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
        ConnectivityManager connectivityManager = getApplicationContext().getSystemService(ConnectivityManager.class);
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
        listening = true;

        // Opens the system connectivity panel over this activity; the user picks the network
        // there, and the callback reports when a Wi-Fi network becomes available.
        Intent panelIntent = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
        startActivity(panelIntent);
    }

    private String getSsid() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        var wi = wifiManager.getConnectionInfo();

        String ssId = wi.getSSID();

        // WifiInfo returns the SSID in double quotes when it decodes as UTF-8, e.g. "lornelix"
        // becomes lornelix here so it can be compared with targetSsid.
        if (ssId.startsWith("\"")) {
            ssId = ssId.substring(1);
        }
        if (ssId.endsWith("\"")) {
            ssId = ssId.substring(0, ssId.length() - 1);
        }

        return ssId;
    }

    /**
     * True only when the active network, the one the system routes traffic through by default, has
     * Wi-Fi transport; a null manager, network or capabilities all count as not connected.
     */
    private boolean wifiIsConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null)
            return false;

        Network network = connectivityManager.getActiveNetwork();

        if (network == null)
            return false;

        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * Posts to the UI thread, so the worker tasks can call it directly.
     */
    private void toast(String msg) {
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG)
                .show());
    }

    // Получение сообщения об изменении статуса сети
    private final BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only an active and connected Wi-Fi network goes on to the SSID check. Other
            // connectivity broadcasts are ignored, and the receiver stays registered for the next
            // one.
            if (isConnect(context)) {
                checkSsidAndGoNext();
            }
        }

        public boolean isConnect(Context context) {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            return (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
        }
    };

    private void checkSsidAndGoNext() {
        // Listeners are removed first so that a later network event cannot run this check again.
        // clearListeners uses the same SDK test as geoWork, so it removes whichever listener was
        // registered.
        clearListeners();
        String currentSsid = getSsid();
        if (currentSsid.equalsIgnoreCase(targetSsid)) {
            settingWifiCameraStep();
            return;
        }

        // One failed check is final here: step 2 shows an error, and the only action offered is
        // leaving the flow.
        step1Rl.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_fill_green));
        step2Rl.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_error));
        step3Rl.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_empty));
        messageWifiTv.setText("Ошибка подключения.");
        descriptionWifiTv.setText("Невозможно подключится к сети " + targetSsid);
        descriptionWifiTv.setVisibility(View.VISIBLE);
        wifiPb.setVisibility(View.GONE);

        actionBtn.setText("Выход");
        actionBtn.setVisibility(View.VISIBLE);
        actionBtn.setOnClickListener((l) -> returnByError());
    }

    // Set while a listener waits for the connection, so that onDestroy can remove it.
    private boolean listening;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded because unregisterReceiver and unregisterNetworkCallback both throw
        // IllegalArgumentException for a listener that is not registered, for instance after
        // checkSsidAndGoNext has already removed it.
        if (listening) {
            clearListeners();
        }
    }

    private void clearListeners() {
        listening = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            ConnectivityManager connectivityManager = (ConnectivityManager) GlobalApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } else {
            unregisterReceiver(networkChangeReceiver);
        }
    }

    private void returnByError() {
        TiStorage.clear();
        ViewUtils.startClearScreen(this, ProfileActivity.class);
    }

    /**
     * Fetches the scheme off the main thread, then on the main thread chooses between the Wi-Fi
     * path and starting directly.
     */
    private class GetSchemeTask implements Runnable {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void run() {
            task();
            postTask();
        }

        private void task() {
            try {
                JavaRemoteService javaRemoteService = JavaRemoteService.getInstance();
                // On an exception the scheme field keeps its previous value, which is null on the
                // first run, and postTask treats that as failure.
                scheme = javaRemoteService.getScheme();
                Log.d(TAG, "get scheme: " + scheme);
            } catch (Exception e) {
                toast("Ошибка : " + e.getMessage());
                Log.e(TAG, "Exception ", e);
            }
        }

        private void postTask() {
            handler.post(() -> {
                // The error was shown by task(); without a scheme the flow goes back.
                if (scheme == null) {
                    returnByError();
                    return;
                }
                // Counts the EXT_CAMERA steps. For example, a scheme with steps of types
                // EXT_CAMERA, another type and EXT_CAMERA gives 2.
                for (StepScheme stepScheme: scheme.getStepSchemes()) {
                    if (stepScheme.getStepType() == StepType.EXT_CAMERA) {
                        wifiCamerasCount++;
                    }
                }

                // Any EXT_CAMERA step sends the flow through the Wi-Fi and camera steps; with
                // none, the Wi-Fi step is skipped entirely.
                if (wifiCamerasCount > 0) {
                    settingWifiStep();
                } else {
                    noWifiCameraStepResult();
                }
            });
        }
    }

    /**
     * Runs the LAN camera search on a worker thread, keeps the results if there are enough, and
     * posts the outcome to the main thread.
     */
    public class FindCameraRunnable implements Runnable {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void run() {
            // The remainder of the current milliseconds modulo 10000 plus 10000 gives a value from
            // 10000 to 19999. For example, a time ending in 4321 gives 14321.
            int initVal = (int) ((System.currentTimeMillis() % 10000L) + 10000L);
            IOTCAPIs.IOTC_Initialize2(initVal);
            // Each search result carries UID and IP as byte arrays, plus a port.
            st_LanSearchInfo[] lanSearchInfos = Camera.SearchLAN();

            Log.d(TAG, Arrays.toString(lanSearchInfos));

            List<ExtCamera> extCameras = new ArrayList<>();
            for (st_LanSearchInfo searchInfo: lanSearchInfos) {
                // String.trim strips leading and trailing characters up to U+0020, including NUL
                // bytes, so padded arrays become plain text, and an all-padding array becomes
                // empty.
                String uid = new String(searchInfo.UID).trim();
                String ip = new String(searchInfo.IP).trim();
                int port = searchInfo.port;

                // Entries without a UID or an IP are dropped and do not count toward
                // wifiCamerasCount.
                if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(ip)) {
                    continue;
                }

                ExtCamera extCamera = new ExtCamera();
                extCamera.setUuid(uid);
                extCamera.setIp(ip);
                extCamera.setPort(port);

                extCameras.add(extCamera);
            }

            // Enough cameras means at least as many as the scheme's camera steps, and every camera
            // found is saved, extras included. For example, with 2 required, 3 found saves all 3,
            // while 1 found saves nothing and reports failure.
            if (extCameras.size() >= wifiCamerasCount) {
                for (ExtCamera camera: extCameras) {
                    ExtCameraStorage.save(camera);
                }

                // Views may only change on the main thread, so both outcomes are posted through
                // the main-looper handler.
                handler.post(this::postRunSucceed);
            } else {
                handler.post(this::postRunFailed);
            }
        }

        private void postRunFailed() {
            step1Rl.setBackground(AppCompatResources.getDrawable(WifiCameraSettingActivity.this, R.drawable.round_fill_green));
            step2Rl.setBackground(AppCompatResources.getDrawable(WifiCameraSettingActivity.this, R.drawable.round_fill_green));
            step3Rl.setBackground(AppCompatResources.getDrawable(WifiCameraSettingActivity.this, R.drawable.round_error));
            messageWifiTv.setText("Ошибка настройки камер");
            descriptionWifiTv.setText("Найдено камер в сети меньше чем необходимо");
            descriptionWifiTv.setVisibility(View.VISIBLE);
            wifiPb.setVisibility(View.GONE);

            actionBtn.setText("Выход");
            actionBtn.setVisibility(View.VISIBLE);
            actionBtn.setOnClickListener((l) -> returnByError());
        }

        private void postRunSucceed() {
            step1Rl.setBackground(AppCompatResources.getDrawable(WifiCameraSettingActivity.this, R.drawable.round_fill_green));
            step2Rl.setBackground(AppCompatResources.getDrawable(WifiCameraSettingActivity.this, R.drawable.round_fill_green));
            step3Rl.setBackground(AppCompatResources.getDrawable(WifiCameraSettingActivity.this, R.drawable.round_fill_green));
            messageWifiTv.setText("Поиск и настройка камер завершены");
            descriptionWifiTv.setText("Можете переходить к размещению камер");
            descriptionWifiTv.setVisibility(View.VISIBLE);
            wifiPb.setVisibility(View.GONE);

            actionBtn.setText("Дальше");
            actionBtn.setVisibility(View.VISIBLE);
            // The same start path as when the scheme has no cameras.
            actionBtn.setOnClickListener((l) -> {
                var executor = Executors.newSingleThreadExecutor();
                executor.execute(new StartTask());
                executor.shutdown();
            });
        }
    }

    /**
     * Starts the inspection on the remote service and opens the preview with the scheme it
     * returns.
     */
    private class StartTask implements Runnable {
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Created when the task object is built; it is shown and dismissed only through posts to
         * the main thread.
         */
        private final ProgressDialog progressDialog = new ProgressDialog();

        @Override
        public void run() {
            preTask();
            Scheme scheme = task();
            postTask(scheme);
        }

        private void preTask() {
            // Both the show and the later dismiss go through the same main-looper handler, which
            // runs posts in order, so the dismiss cannot run before the show.
            handler.post(() -> progressDialog.show(getSupportFragmentManager(), "progressDialog"));
        }

        private Scheme task() {
            Scheme scheme = null;
            try {
                JavaRemoteService javaRemoteService = JavaRemoteService.getInstance();
                // The photo file is located by PhotoRegistrationPlateActivity.FILE_NAME in the
                // pictures directory, and the stored mileage and trailer id are sent together with
                // it.
                var inputPhoto = MediaUtils.createMediaFile(WifiCameraSettingActivity.this, PhotoRegistrationPlateActivity.FILE_NAME, Environment.DIRECTORY_PICTURES);
                scheme = javaRemoteService.start(inputPhoto,
                        PrefsUtils.getMileage(),
                        PrefsUtils.getTrailerId());

                // Reached only if start returned without throwing, so TiStorage is never
                // initialised from a failed call.
                TiStorage.init(scheme);

                Log.d(TAG, "get scheme: " + scheme);
            } catch (Exception e) {
                toast("Ошибка : " + e.getMessage());
                Log.e(TAG, "Exception ", e);
            }

            return scheme;
        }

        private void postTask(Scheme scheme) {
            handler.post(() -> {
                progressDialog.dismiss();
                // The error was shown by task(); the user may start again.
                if (scheme == null) return;
                Intent intent = new Intent(WifiCameraSettingActivity.this, PreviewActivity.class);
                intent.putExtra("scheme", scheme);
                // NEW_TASK together with CLEAR_TASK clears the existing task, removing this
                // activity and everything under it, so Back from the preview does not return to
                // this setup.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            });
        }
    }
}
