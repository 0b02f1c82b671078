/*
 * Shows a splash screen for about three seconds and then reopens the screen whose name was
 * recorded in preferences, falling back to MainActivity. On create it checks Google Play services
 * and shows the library's error dialog when they are unavailable; cancelling that dialog finishes
 * the activity. Each resume starts a ChooserAsyncTask that sleeps on a background thread, reads
 * the recorded name and routes in onPostExecute. A valid session is required first; the
 * PreviewActivity route additionally requires a permissible date, otherwise stored data is cleared
 * and a timeout dialog is shown instead.
 */
package ru.quadaren.client.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import ru.quadaren.client.auth.TokenManager;
import ru.quadaren.client.utils.Cleaner;
import ru.quadaren.client.utils.PrefsUtils;
import ru.quadaren.client.utils.ViewUtils;
import ru.quadaren.client.view.profile.ProfileActivity;
import ru.quadaren.client.view.ti.PreviewActivity;
import ru.lornelix.client.R;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "TI24_SPLASH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_splash);
        ViewUtils.applySystemBarsInsets(this);
        checkGoogleApi();
    }

    /**
     * Replaced on every resume and cancelled on every pause, so only one routing task is live at a
     * time.
     */
    private ChooserAsyncTask chooser;

    @Override
    protected void onResume() {
        super.onResume();
        chooser = new ChooserAsyncTask(this);
        chooser.execute();
    }

    /** A screen left during the delay routes nowhere; the next resume starts over. */
    @Override
    protected void onPause() {
        super.onPause();
        // Passing true interrupts the sleeping background thread; a cancelled AsyncTask skips
        // onPostExecute.
        chooser.cancel(true);
    }

    private boolean checkGoogleApi() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            Dialog dialog = googleAPI.getErrorDialog(this, result,
                    1);
            dialog.setOnCancelListener(
                    di -> finish());
            dialog.show();
            return false;
        }
        return true;
    }

    private static class ChooserAsyncTask extends AsyncTask<Void, Void, String> {

        private final WeakReference<SplashActivity> wr;
        /**
         * Built with the task and shown only when the PreviewActivity route is refused.
         */
        private final TimeOutDialog timeOutDialog;

        ChooserAsyncTask(SplashActivity splashActivity) {
            wr = new WeakReference<>(splashActivity);
            timeOutDialog = new TimeOutDialog();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                TimeUnit.SECONDS.sleep(3);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Preferences are read after the delay, off the UI thread.
            return PrefsUtils.getActivityPrefs();
        }

        @Override
        protected void onPostExecute(String activityName) {
            Log.d(TAG, "activityName is " + activityName);

            // The session check comes before any recorded screen, so an invalid session always
            // lands on MainActivity.
            if (!TokenManager.getInstance().isSessionValid()) {
                ViewUtils.startClearScreen(wr.get(), MainActivity.class);
                return;
            }

            Log.d(TAG, ">> after checkLogin");

            // Null, empty or "MainActivity" all go to MainActivity; for example "ResultActivity"
            // falls through to the ResultActivity branch below.
            if (TextUtils.isEmpty(activityName) || activityName.equals("MainActivity")) {
                Log.d(TAG, "activityName is empty");
                ViewUtils.startClearScreen(wr.get(), MainActivity.class);
                return;
            }
            if (activityName.equals("ProfileActivity")) {
                Log.d(TAG, "start ProfileActivity");
                ViewUtils.startClearScreen(wr.get(), ProfileActivity.class);
            } else if (activityName.equals("FinalActivity")) {
                Log.d(TAG, "start FinalActivity");
                ViewUtils.startClearScreen(wr.get(), FinalActivity.class);
            } else if (activityName.equals("ResultActivity")) {
                Log.d(TAG, "start ResultActivity");
                ViewUtils.startClearScreen(wr.get(), ResultActivity.class);
            } else if (activityName.equals("PreviewActivity")) {
                // A date that is not permissible clears all stored data and keeps the user on this
                // screen with the dialog, with no navigation.
                if (!PrefsUtils.isPermissibleDate()) {
                    Log.d(TAG, "date not Permissible");
                    Cleaner.clearAll();
                    timeOutDialog.show(wr.get().getSupportFragmentManager(), "timeout_dialog");
                    return;
                }
                Log.d(TAG, "start PreviewActivity");
                ViewUtils.startClearScreen(wr.get(), PreviewActivity.class);
            } else {
                // Any unrecognised name is logged and treated like an empty one.
                Log.w(TAG, "activity name is " + activityName + ". Can't find activity with such name!");
                ViewUtils.startClearScreen(wr.get(), MainActivity.class);
            }
        }

        private void startMainActivityTransition() {
            Intent starter = new Intent(wr.get(), MainActivity.class);
            ActivityOptionsCompat options = ActivityOptionsCompat
                    .makeSceneTransitionAnimation(wr.get(),
                            new Pair<View, String>(wr.get().findViewById(R.id.logoIv), MainActivity.VIEW_NAME_IMAGE_LOGO)
                    );
            ActivityCompat.startActivity(wr.get(), starter, options.toBundle());
        }
    }
}
