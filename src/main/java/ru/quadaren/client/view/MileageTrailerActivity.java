/*
 * Collects the odometer reading, plus an optional trailer on a pre-trip inspection, before moving
 * on to LocationActivity. onCreate starts LoadTask on a one-shot background executor. It fetches
 * the current mileage and, for pre-trip only, the trailer list, then hands both back to the main
 * thread through a Handler. The fetched mileage becomes the lower bound that next() enforces, and
 * the trailer list fills the spinner. The Next button stays disabled while loading and whenever
 * the entered text is not a parseable number.
 */
package ru.quadaren.client.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.quadaren.client.TiType;
import ru.quadaren.client.Trailer;
import ru.quadaren.client.auth.TokenManager;
import ru.quadaren.client.remote.java.JavaRemoteService;
import ru.quadaren.client.utils.PrefsUtils;
import ru.quadaren.client.utils.ViewUtils;
import ru.lornelix.client.R;

public class MileageTrailerActivity extends AppCompatActivity {

    private static final String TAG = "TI24_ACT_MILEAGE";
    private TextInputEditText mileageTi;
    private LinearLayout trailerLl;
    private Spinner trailerSp;
    private ProgressBar loadingPb;
    private Button nextBtn;
    /**
     * Last mileage fetched from the server. It stays 0 if the fetch fails, so next() then accepts
     * any non-negative entry.
     */
    private int currentMileage;
    /**
     * Trailers in spinner order, without the leading "none" entry. Written by showTrailers on the
     * main thread and read by selectedTrailerId.
     */
    private final List<Trailer> trailers = new ArrayList<>();
    private TextInputLayout mileageTil;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mileage_trailer);
        ViewUtils.applySystemBarsInsets(this);
        // The inspection type kept in prefs decides both the title and whether trailers are loaded
        // at all.
        boolean preTrip = PrefsUtils.getTiType() == TiType.PRE_TRIP;
        TextView titleTv = findViewById(R.id.titleTv);
        titleTv.setText(preTrip ? R.string.layout_mileage_trailer_title : R.string.layout_mileage_title);

        mileageTil = findViewById(R.id.mileageTil);
        mileageTi = findViewById(R.id.mileageTi);
        mileageTi.addTextChangedListener(new MileageWatcher());

        trailerLl = findViewById(R.id.trailerLl);
        trailerSp = findViewById(R.id.trailerSp);

        loadingPb = findViewById(R.id.loadingPb);
        nextBtn = findViewById(R.id.nextBtn);
        // Kept disabled until loading ends, because next() compares against currentMileage, which
        // is only set once LoadTask posts its result.
        nextBtn.setEnabled(false);
        nextBtn.setOnClickListener(v -> {
            next();
        });

        loadingPb.setVisibility(View.VISIBLE);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new LoadTask(preTrip));
        // shutdown() lets the one queued task finish and then ends the thread, so each onCreate
        // uses its own short-lived executor.
        executor.shutdown();
    }

    /**
     * Runs on the executor thread. task() makes the blocking calls and writes only this object's
     * fields; postTask() then copies them into the activity on the main thread.
     */
    private class LoadTask implements Runnable {

        private final List<Trailer> loaded = new ArrayList<>();
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Stays 0 when getMileage throws.
         */
        private int mileage;
        private final boolean preTrip;

        LoadTask(final boolean preTrip) {
            this.preTrip = preTrip;
        }

        @Override
        public void run() {
            task();
            postTask();
        }

        private void task() {
            JavaRemoteService remoteService = JavaRemoteService.getInstance();
            try {
                // Each remote call has its own try, so a failed mileage fetch does not stop the
                // trailer load.
                mileage = remoteService.getMileage();
                Log.d(TAG, "current mileage: " + mileage);
            } catch (Exception e) {
                Log.e(TAG, "Exception ", e);
                // toast() moves to the UI thread itself, so it can be called from here.
                toast("Ошибка : " + e.getMessage());
            }
            if (preTrip) {
                try {
                    loaded.addAll(remoteService.getTrailers());
                    Log.d(TAG, "trailers: " + loaded);
                } catch (Exception e) {
                    Log.e(TAG, "Exception ", e);
                    toast(getString(R.string.layout_trailers_load_error, e.getMessage()));
                }
            }
        }

        private void postTask() {
            handler.post(() -> {
                // The progress bar is hidden before Next is enabled, because MileageWatcher only
                // enables Next while the bar is not visible.
                loadingPb.setVisibility(View.GONE);

                currentMileage = mileage;

                if (preTrip) {
                    showTrailers(loaded);
                }
                // Covers text typed during loading, which MileageWatcher could not enable at the
                // time.
                nextBtn.setEnabled(mileage() != null);
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume; an expired session sends the user to MainActivity on a cleared
        // screen.
        if (!TokenManager.getInstance().isSessionValid()) {
            ViewUtils.startClearScreen(this, MainActivity.class);
        }
    }

    /**
     * Validates the entry, shows any error on the input layout, saves the mileage and trailer id
     * (null when none is chosen) to prefs, then opens LocationActivity. Example: with
     * currentMileage 12000, an entry of 11950 shows the less-than-current error and saves nothing.
     */
    private void next() {
        Integer mileage = mileage();
        if (mileage == null) {
            mileageTil.setError(getString(R.string.layout_mileage_empty));
            return;
        }

        if (mileage < currentMileage) {
            mileageTil.setError(
                    getString(R.string.layout_mileage_less_than_current, currentMileage));
            return;
        }
        mileageTil.setError(null);

        PrefsUtils.saveMileage(mileage);
        PrefsUtils.saveTrailerId(selectedTrailerId());

        Log.d(TAG, "next mileage: " + mileage + "; trailer: " + PrefsUtils.getTrailerId());

        ViewUtils.startClearScreen(this, LocationActivity.class);
    }

    private Integer mileage() {
        Editable mileageEd = mileageTi.getText();
        // Returns null for empty or non-digit text such as "-5" or "12.3". isDigitsOnly is true
        // for an empty string, so the emptiness test is what rejects "".
        if (TextUtils.isEmpty(mileageEd) || !TextUtils.isDigitsOnly(mileageEd)) {
            return null;
        }
        try {
            // Digit strings beyond int range, e.g. "3000000000", make parseInt throw and also
            // yield null.
            return Integer.parseInt(mileageEd.toString());
        } catch (NumberFormatException e) {
            Log.w(TAG, "mileage is not a number: " + mileageEd, e);
            return null;
        }
    }

    private Long selectedTrailerId() {
        // With trailers [A, B] the spinner shows [none, A, B], so position 2 returns B's id.
        // Position 0, an invalid position or a hidden section give null.
        if (trailerLl.getVisibility() == View.VISIBLE && !trailers.isEmpty()) {
            int trailerPos = trailerSp.getSelectedItemPosition();
            // position 0 is the "no trailer" entry
            if (trailerPos != Spinner.INVALID_POSITION && trailerPos != 0) {
                return trailers.get(trailerPos - 1).getId();
            }
        }
        return null;
    }

    /**
     * Builds the labels with "none" at index 0, so spinner index k maps to trailers.get(k - 1). An
     * empty list hides the section, which makes selectedTrailerId return null.
     */
    private void showTrailers(final List<Trailer> trailers) {
        this.trailers.clear();
        this.trailers.addAll(trailers);

        if (this.trailers.isEmpty()) {
            trailerLl.setVisibility(View.GONE);
            return;
        }
        List<String> trailerList = new ArrayList<>();
        trailerList.add(getString(R.string.layout_trailer_none));
        for (Trailer t : this.trailers) {
            trailerList.add(t.getTitle());
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, trailerList);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        trailerSp.setAdapter(spinnerArrayAdapter);
        trailerSp.setSelection(0);
        trailerLl.setVisibility(View.VISIBLE);
    }

    /**
     * Called from LoadTask's executor thread, so it posts to the UI thread.
     */
    private void toast(String msg) {
        runOnUiThread(() -> {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        });
    }

    private class MileageWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
            // Each edit clears any earlier validation error.
            mileageTil.setError(null);
            nextBtn.setEnabled(mileage() != null && loadingPb.getVisibility() != View.VISIBLE);
        }
    }
}
