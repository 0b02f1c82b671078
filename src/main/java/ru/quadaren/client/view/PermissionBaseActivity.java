/*
 * Gives subclasses a location-ready entry point. startLocationScan first makes sure location
 * permission is held, then that device location settings satisfy a high-accuracy request, and only
 * then calls the subclass's geoWork. Permission goes through requestPermission and
 * onRequestPermissionsResult, which loops back into startLocationScan. The settings check uses the
 * Play services SettingsClient and, for a resolvable failure, the system resolution dialog started
 * through an activity-result launcher. Cancelling any of the dialogs here, or a non-OK resolution
 * result, closes the whole task.
 */
package ru.quadaren.client.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;

public abstract class PermissionBaseActivity extends AppCompatActivity {

    private static final String TAG = "TI24_PERMISSION";
    protected LocationManager locationManager;
    /**
     * True from launching the resolution until its result arrives; checkLocationSettings returns
     * early while it is set, so a second resolution is not started on top.
     */
    private boolean locationSettingsInProgress;
    private ActivityResultLauncher<IntentSenderRequest> locationSettingsLauncher;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Registered in onCreate because AndroidX requires result launchers to be registered
        // before the activity is started.
        locationSettingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(),
                result -> {
                    locationSettingsInProgress = false;
                    if (result.getResultCode() != RESULT_OK) {
                        finishAndRemoveTask();
                    }
                }
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 10 is the request code passed by requestPermission(). The check reruns on a grant, and a
        // refusal goes back through requestPermission() while its rationale can still be shown. A
        // refusal for good closes the task, as the rationale's Cancel does.
        if (requestCode == 10) {
            // Any single grant counts, so coarse alone is enough. An empty grantResults, as from
            // an interrupted request, leaves granted false and skips the close branch, so nothing
            // happens unless the rationale can still be shown.
            boolean granted = false;
            for (int result : grantResults) {
                granted |= result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted || ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                startLocationScan();
            } else if (grantResults.length > 0) {
                finishAndRemoveTask();
            }
        }
    }

    void startLocationScan() {
        // Permission is requested only when both fine and coarse are missing; holding either one
        // goes straight to the settings check.
        if ((ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && (ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)) {
            requestPermission();
        } else {
            checkLocationSettings();
        }
    }

    private void checkLocationSettings() {
        if (locationSettingsInProgress) {
            return;
        }

        LocationRequest locationRequest = createLocationRequest();
        LocationSettingsRequest locationSettingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true)
                .build();

        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        // The listeners are bound to this activity, so they are dropped once it stops.
        settingsClient.checkLocationSettings(locationSettingsRequest)
                .addOnSuccessListener(this, locationSettingsResponse -> {
                    geoWork();
                })
                .addOnFailureListener(this, e -> {
                    if (e instanceof ResolvableApiException) {
                        // A resolvable failure can be fixed in place by the system dialog, without
                        // sending the user to the settings screen.
                        showResolutionDialog((ResolvableApiException) e);
                    } else {
                        Log.w(TAG, "Location settings check failed", e);
                        showSettingsDialog();
                    }
                });
    }

    private void showResolutionDialog(final ResolvableApiException e) {
        try {
            // Set before launching, so a check started meanwhile is skipped. It is reset in the
            // catch, because no result callback comes if launching fails.
            locationSettingsInProgress = true;
            IntentSenderRequest request = new IntentSenderRequest.Builder(
                    e.getResolution()).build();
            locationSettingsLauncher.launch(request);
        } catch (Exception ex) {
            locationSettingsInProgress = false;
            Log.e(TAG, "Can't show location resolution dialog", ex);
            showSettingsDialog();
        }
    }

    private void showSettingsDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage("Геолокация отключена! Включите её в настройках")
                .setTitle("Внимание!");
        alertDialog.setPositiveButton("Включить", (dialog, which) -> {
            dialog.dismiss();
            Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Opens the system location settings screen. The activity stays open, and geoWork is
            // not called from this path.
            PermissionBaseActivity.this.startActivity(locationIntent);
        });
        alertDialog.setNegativeButton("Отмена", (dialog, which) -> {
            finishAndRemoveTask();
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Called on the main thread once permission is held and location settings pass. It can run
     * again each time startLocationScan gets that far.
     */
    protected abstract void geoWork();

    /**
     * Protected so subclasses can change the request, and the settings check tests against
     * whatever it returns. As built: high accuracy, updates every 10 s, no faster than every 2 s,
     * delivered at most 5 s late.
     */
    protected LocationRequest createLocationRequest() {
        return new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000L)
                .setWaitForAccurateLocation(false)
                .setMinUpdateIntervalMillis(2000L)
                .setMaxUpdateDelayMillis(5000L)
                .build();
    }

    private void requestPermission() {
        // The rationale dialog only appears after an earlier refusal. Its OK button re-asks, and
        // its Cancel closes the task.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage("Необходимы права доступа к геолокации!")
                    .setTitle("Внимание!");
            alertDialog.setPositiveButton("Ок", (dialog, which) -> {
                dialog.dismiss();
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION}, 10);
            });
            alertDialog.setNegativeButton("Отмена", (dialog, which) -> {
                finishAndRemoveTask();
            });
            AlertDialog alert = alertDialog.create();
            alert.show();
        } else {
            // Both permissions are asked for under request code 10, which
            // onRequestPermissionsResult matches.
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION}, 10);
        }
    }
}
