/*
 * Screen that finds the device location, turns it into an address and then starts the session on
 * the server. Location updates run while the screen is resumed, and each fix is saved and handed
 * to GetPlaceTask. That task looks up the address on a worker thread, then shows either the found
 * address to confirm or a field to type one. Confirming, or saving a typed address, runs
 * StartTask, which sends the stored photo, mileage and trailer id, stores the returned Scheme and
 * opens PreviewActivity. Both tasks do their network work off the main thread and post UI changes
 * back through a main-looper Handler.
 */
package ru.quadaren.client.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.quadaren.client.Place;
import ru.quadaren.client.remote.java.JavaRemoteService;
import ru.quadaren.client.storage.GeocodingApiService;
import ru.quadaren.client.storage.Scheme;
import ru.quadaren.client.storage.TiStorage;
import ru.quadaren.client.utils.MediaUtils;
import ru.quadaren.client.utils.PrefsUtils;
import ru.quadaren.client.utils.ViewUtils;
import ru.quadaren.client.view.ti.PreviewActivity;
import ru.lornelix.client.R;

public class LocationActivity extends PermissionBaseActivity {

    private static final String TAG = "TI24_ACT_LOC";


    private TextInputEditText addressEt;
    private TextView scanLocTv;
    private LinearLayout oneLl;
    private LinearLayout twoLl;
    private LinearLayout twoOneLl;
    private LinearLayout twoTwoLl;
    private TextView addressTv;

    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        ViewUtils.applySystemBarsInsets(this);

        Button saveAndRunBtn = findViewById(R.id.saveAndRunBtn);
        saveAndRunBtn.setOnClickListener(v -> {
            // An empty field shows a warning instead of starting.
            if (TextUtils.isEmpty(addressEt.getText())) {
                showAddressEmptyDialog();
                return;
            }

            // The typed address replaces the geocoded one in preferences before the start request.
            PrefsUtils.saveAddress(Objects.requireNonNull(addressEt.getText()).toString());

            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new StartTask());
            executor.shutdown();

        });

        scanLocTv = findViewById(R.id.scanLocTv);


        // Panel one is the search state. Panel two holds the result: twoOne asks to confirm a
        // found address and twoTwo is for typing one.
        oneLl = findViewById(R.id.oneLl);
        oneLl.setVisibility(View.VISIBLE);

        twoLl = findViewById(R.id.twoLl);
        twoLl.setVisibility(View.GONE);

        twoOneLl = findViewById(R.id.twoOneLl);
        twoOneLl.setVisibility(View.VISIBLE);

        twoTwoLl = findViewById(R.id.twoTwoLl);
        twoTwoLl.setVisibility(View.GONE);

        addressTv = findViewById(R.id.addressTv);

        Button noOneBtn = findViewById(R.id.noOneBtn);
        // Rejecting the found address swaps to manual entry; noTwoBtn swaps back.
        noOneBtn.setOnClickListener(v -> ViewUtils.toggleFade(twoOneLl, twoTwoLl));

        Button yesOneBtn = findViewById(R.id.yesOneBtn);
        // Accepting starts at once, using the address GetPlaceTask already saved.
        yesOneBtn.setOnClickListener(v -> {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new StartTask());
            executor.shutdown();
        });

        addressEt = findViewById(R.id.addressEt);

        Button noTwoBtn = findViewById(R.id.noTwoBtn);
        noTwoBtn.setOnClickListener(v -> ViewUtils.toggleFade(twoTwoLl, twoOneLl));

        //------------------------- Location init
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Only the first location of each result is used. Each result starts its own geocoding
        // task until a finished task stops the updates.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                Iterator<Location> iterator = locationResult.getLocations().iterator();
                if (iterator.hasNext()) {
                    Location location = iterator.next();

                    ViewUtils.setAnimText(scanLocTv, "Получаем адрес...");

                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.execute(new GetPlaceTask(location.getLatitude(), location.getLongitude()));
                    executor.shutdown();
                }
            }
        };
    }


    @Override
    protected void onResume() {
        super.onResume();
        startLocationScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates run only while the screen is in front; onResume asks for them again through
        // startLocationScan.
        stopLocationUpdates();
    }

    /**
     * Shown when the save button is pressed with an empty address. Its OK button also asks again
     * for both location permissions, with request code 10.
     */
    void showAddressEmptyDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Вы должны ввести адрес!").setTitle("Внимание!");

        builder.setPositiveButton("Ок", (dialog, which) -> {
            dialog.dismiss();
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 10);
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void geoWork() {
        // Fixes are delivered to locationCallback on the main looper, using the request built by
        // createLocationRequest.
        fusedLocationClient.requestLocationUpdates(createLocationRequest(), locationCallback, Looper.getMainLooper());
    }

    private void stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }


    /**
     * Toasts must be shown on the main thread, and both tasks call this from worker threads.
     */
    private void toast(String text) {
        runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
    }

    /**
     * Runs on a worker thread. It shows a progress dialog, makes the blocking start request, then
     * hides the dialog and moves on if the request worked.
     */
    private class StartTask implements Runnable {

        private final Handler handler = new Handler(Looper.getMainLooper());

        private final ProgressDialog progressDialog = new ProgressDialog();

        @Override
        public void run() {

            preTask();

            Scheme scheme = task();

            postTask(scheme);
        }

        public StartTask() {
        }


        private void preTask() {
            // The show is only posted, but the dismiss in postTask is posted later to the same
            // handler, so it always runs after the show.
            handler.post(() -> progressDialog.show(getSupportFragmentManager(), "progressDialog"));
        }

        private Scheme task() {

            Scheme scheme = null;
            try {
                // The request sends the photo stored under
                // PhotoRegistrationPlateActivity.FILE_NAME in the pictures folder, together with
                // the stored mileage and trailer id.
                File file = MediaUtils.createMediaFile(LocationActivity.this,
                        PhotoRegistrationPlateActivity.FILE_NAME, Environment.DIRECTORY_PICTURES);
                scheme = JavaRemoteService.getInstance().start(file, PrefsUtils.getMileage(), PrefsUtils.getTrailerId());
                Log.d(TAG, ">> task scheme: " + scheme);
                // The scheme is stored in TiStorage and saved before the next screen opens.
                TiStorage.init(scheme);
                TiStorage.saveScheme();
                Log.d(TAG, "get scheme: " + scheme);

            } catch (Exception e) {
                // Any failure, network or storage, ends in a toast and a null scheme, which keeps
                // the user on this screen.
                scheme = null;
                toast("Ошибка : " + e.getMessage());
                Log.e(TAG, "Exception ", e);
            }

            return scheme;
        }

        private void postTask(Scheme scheme) {
            handler.post(() -> {
                progressDialog.dismiss();


                if (scheme == null) {
                    return;
                }


                Intent intent = new Intent(LocationActivity.this, PreviewActivity.class);
                intent.putExtra("scheme", scheme);
                // These flags open PreviewActivity in a new task, clear the current one and keep
                // it out of history, so Back cannot return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            });
        }


    }

    private class GetPlaceTask implements Runnable {

        private final Handler handler = new Handler(Looper.getMainLooper());
        private final double lat;
        private final double lon;

        private Place localPlace;

        public GetPlaceTask(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;

            // Coordinates are saved at once, on the main thread before geocoding, so they stay
            // stored even if the lookup fails.
            PrefsUtils.saveLatitude(lat);
            PrefsUtils.saveLongitude(lon);
        }

        @Override
        public void run() {

            task();

            postTask();
        }

        private void task() {
            try {
                // Created before the lookup: if osmGet throws, the place exists with no address,
                // and postTask treats that as not found.
                localPlace = new Place();
                String address = GeocodingApiService.osmGet(lat, lon);

                PrefsUtils.saveAddress(address);
                localPlace.setAddress(address);

                Log.d(TAG, "get place: " + address);

            } catch (Exception e) {
                toast("Ошибка : " + e.getMessage());
                Log.e(TAG, "Exception ", e);
            }

        }

        private void postTask() {
            handler.post(() -> {

                // The first finished lookup ends location scanning.
                stopLocationUpdates();

                // Example: a failed lookup or an empty result hides the confirm part and shows
                // manual entry; otherwise the found address is shown for confirmation. In both
                // cases panel one fades to panel two.
                if (TextUtils.isEmpty((localPlace == null) ? null : localPlace.getAddress())) {
                    twoOneLl.setVisibility(View.GONE);
                    twoTwoLl.setVisibility(View.VISIBLE);
                    ViewUtils.toggleFade(oneLl, twoLl);
                } else {
                    addressTv.setText(localPlace.getAddress());
                    ViewUtils.toggleFade(oneLl, twoLl);
                }
            });
        }
    }
}
