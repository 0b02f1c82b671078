/*
 * Screen where the user types a mileage number and submits it. The Next button is enabled only
 * while the field holds digits only. Pressing it runs NextTask, which shows a progress dialog and
 * sends the parsed value through JavaRemoteService.updateMileage off the main thread. It then
 * opens FinalActivity, or shows an error toast if the task was cancelled. Typed text survives
 * recreation under the MILEAGE bundle key, and each resume sends the user to MainActivity when the
 * token session is no longer valid.
 */
package ru.quadaren.client.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

import java.lang.ref.WeakReference;

import ru.lornelix.client.R;
import ru.quadaren.client.auth.TokenManager;
import ru.quadaren.client.remote.java.JavaRemoteService;
import ru.quadaren.client.utils.PrefsUtils;
import ru.quadaren.client.utils.ViewUtils;

public class MileageActivity extends AppCompatActivity {
    private final static String TAG = "TI24_ACT_MILEAGE";

    public static final String MILEAGE = "mileage";

    private Button nextBtn;
    private TextInputEditText mileageTi;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PrefsUtils.updateActivityPrefs(MileageActivity.class.getSimpleName());

        setContentView(R.layout.activity_mileage);
        mileageTi = findViewById(R.id.mileageTi);

        mileageTi.addTextChangedListener(new MileageWatcher());

        nextBtn = findViewById(R.id.nextBtn);
        // TextUtils.isDigitsOnly("") is true, so clearing the field re-enables the button; the
        // empty string then fails Integer.parseInt in NextTask and ends in onCancelled.
        nextBtn.setEnabled(false);

        nextBtn.setOnClickListener((v) -> {
            new MileageActivity.NextTask(MileageActivity.this).execute(mileageTi.getText().toString());
        });


        // This runs after the watcher is attached, so restoring the text also sets the button
        // state.
        if (savedInstanceState != null && savedInstanceState.containsKey(MILEAGE)) {
            mileageTi.setText(savedInstanceState.getString(MILEAGE));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!TokenManager.getInstance().isSessionValid())
            ViewUtils.startClearScreen(this, MainActivity.class);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Empty text is not saved, so the restore branch in onCreate is skipped.
        if (!TextUtils.isEmpty(mileageTi.getText()))
            outState.putString(MILEAGE, mileageTi.getText().toString());
    }


    /**
     * Static, holding the activity only through a WeakReference, so the running task does not keep
     * the activity strongly reachable.
     */
    private static class NextTask extends AsyncTask<String, Void, Void> {

        private final WeakReference<MileageActivity> weakReference;
        private final ProgressDialog progressDialog;

        /**
         * Set on the background thread when the call fails and shown by onCancelled.
         */
        private String mess;

        public NextTask(final MileageActivity activity) {
            weakReference = new WeakReference<>(activity);
            progressDialog = new ProgressDialog();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show(weakReference.get().getSupportFragmentManager(), "progressDialog");
        }

        @Override
        protected Void doInBackground(final String... params) {
            Log.d(TAG, "doInBackground");
            try {
                // A non-digit value returns without cancelling, so onPostExecute still opens
                // FinalActivity.
                if (!TextUtils.isDigitsOnly(params[0])) {
                    Toast.makeText(weakReference.get(), "Ошибка : Некорректное значение " + params[0], Toast.LENGTH_LONG).show();
                    return null;
                }
                JavaRemoteService remoteService = JavaRemoteService.getInstance();
                // A digit string beyond int range, such as "99999999999", makes parseInt throw and
                // takes the cancel path.
                remoteService.updateMileage(Integer.parseInt(params[0]));
                return null;
            } catch (Exception e) {
                Log.e(TAG, "Exception ", e);
                mess = e.getMessage();
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute; false
                // means the thread is not interrupted.
                cancel(false);
                return null;
            }
        }

        @Override
        protected void onPostExecute(final Void result) {
            Log.d(TAG, "result ");
            progressDialog.dismiss();

            ViewUtils.startClearScreen(weakReference.get(), FinalActivity.class);
        }

        @Override
        protected void onCancelled() {
            Log.i(TAG, "onCancelled ");
            super.onCancelled();
            progressDialog.dismiss();
            Toast.makeText(weakReference.get(), "Ошибка : " + mess, Toast.LENGTH_LONG).show();
        }
    }




    private class MileageWatcher implements TextWatcher {


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

            // Re-checks the whole field after every edit rather than the changed characters.
            nextBtn.setEnabled(TextUtils.isDigitsOnly(mileageTi.getText()));
        }
    }
}
