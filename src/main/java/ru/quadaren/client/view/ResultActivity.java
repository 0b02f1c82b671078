/*
 * Shows the status of the user's latest inspection result and keeps refreshing it while the screen
 * is in front. Each fetch is a GetResultTask: onPreExecute puts the screen into a loading state
 * through getFromServer, the background step fetches the result, overlays the locally stored car
 * number and saves it, and then onResult or onErrorResult redraws the screen and decides whether
 * to post another poll. Fetches start on resume, from the restart button, from a local push
 * broadcast and from the poll timer. The static RUNNING flag is true from a valid onResume until
 * onPause and gates every rescheduled poll.
 */
package ru.quadaren.client.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.quadaren.client.FireBaseMessagingService;
import ru.quadaren.client.GlobalApplication;
import ru.quadaren.client.auth.TokenManager;
import ru.quadaren.client.remote.java.JavaRemoteService;
import ru.quadaren.client.storage.result.TiResult;
import ru.quadaren.client.storage.result.TiResultStorage;
import ru.quadaren.client.utils.PrefsUtils;
import ru.quadaren.client.utils.ViewUtils;
import ru.quadaren.client.view.profile.ProfileFragment;
import ru.lornelix.client.R;

public class ResultActivity extends AppCompatActivity {

    private static final String TAG = "TI24_ACT_RESULT";

    /**
     * Delay between a finished fetch and the next one; polling is not fixed-rate, because the next
     * poll is posted only after the previous result or error arrives.
     */
    private static final long POLL_INTERVAL_MS = 5000;

    public static final String KEY_RESULT = "result";

    /**
     * Static, so it is shared by every instance; scheduleNextPoll reads it, so a fetch that
     * completes after onPause posts no new poll.
     */
    public static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    private TextView dateStartTv;
    private TextView statusTv;
    private TextView dateEndLabelTv;
    private TextView dateEndTv;
    private TextView progressTv;
    private TextView masterLabelTv;
    private TextView masterTv;
    private ConstraintLayout resultCl;
    private LinearLayout progressLl;
    private ProgressBar progressPb;

    private Button restartBtn;
    private Button closeBtn;
    private Button printBtn;

    /**
     * Bound to the main looper so the runnable starts its AsyncTask on the UI thread, where
     * AsyncTask requires execute to be called.
     */
    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared runnable instance, so removeCallbacks can drop any pending post; each run builds
     * a new task because an AsyncTask executes only once.
     */
    private final Runnable pollRunnable = () -> new GetResultTask(this).execute();

    private RecyclerView commentsRv;
    private CommentRecyclerAdapter commentRecyclerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes the same name that SplashActivity's router matches to reopen this screen.
        PrefsUtils.updateActivityPrefs("ResultActivity");
        setContentView(R.layout.activity_result);
        ViewUtils.applySystemBarsInsets(this);
        dateStartTv = findViewById(R.id.dateStartTv);
        statusTv = findViewById(R.id.statusTv);
        dateEndLabelTv = findViewById(R.id.dateEndLabelTv);
        dateEndTv = findViewById(R.id.dateEndTv);
        progressTv = findViewById(R.id.progressTv);
        masterLabelTv = findViewById(R.id.masterLabelTv);
        masterTv = findViewById(R.id.line5Tv);
        progressPb = findViewById(R.id.progressPb);
        resultCl = findViewById(R.id.resultCl);
        progressLl = findViewById(R.id.progressLl);
        commentsRv = findViewById(R.id.commentsRv);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        commentsRv.setLayoutManager(layoutManager);
        commentRecyclerAdapter = new CommentRecyclerAdapter();
        commentsRv.setAdapter(commentRecyclerAdapter);

        restartBtn = findViewById(R.id.restartBtn);
        // Each click is a fresh fetch; getFromServer disables this button until the result or
        // error arrives.
        restartBtn.setOnClickListener(view -> new GetResultTask(this).execute());
        closeBtn = findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(view -> ViewUtils.startClearScreen(this, MainActivity.class));
        printBtn = findViewById(R.id.printBtn);
        printBtn.setOnClickListener(view -> ViewUtils.startClearScreen(this, PrintActivity.class));

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An invalid session leaves before RUNNING is set or the receiver is registered, so no
        // polling starts.
        if (!TokenManager.getInstance().isSessionValid()) {
            ViewUtils.startClearScreen(this, MainActivity.class);
            return;
        }
        RUNNING.set(true);
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(FireBaseMessagingService.PUSH_IN_ACTION));
        // Drops a poll still pending, so the immediate fetch below does not run alongside a timer
        // fetch.
        pollHandler.removeCallbacks(pollRunnable);
        new GetResultTask(this).execute();
    }

    /** A pushed result: fetches the server's full result, as a poll does. */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new GetResultTask(ResultActivity.this).execute();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        RUNNING.set(false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        pollHandler.removeCallbacks(pollRunnable);
    }

    /**
     * Removing first keeps at most one pending poll: if a push fetch and a timer fetch both
     * finish, the second call replaces the first post instead of adding another.
     */
    private void scheduleNextPoll(boolean stopPolling) {
        pollHandler.removeCallbacks(pollRunnable);
        if (!stopPolling && RUNNING.get()) {
            pollHandler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
        }
    }

    /**
     * Errors pass false, so while resumed a failed connection is retried every 5 seconds. Print is
     * re-enabled here, unlike in onResult's empty and waiting branches.
     */
    private void onErrorResult() {
        restartBtn.setEnabled(true);
        closeBtn.setEnabled(true);
        printBtn.setEnabled(true);
        setVisibilityExtraData(View.GONE);
        progressPb.setVisibility(View.GONE);
        progressTv.setText("Ошибка подключения!");
        scheduleNextPoll(false);
    }

    private void onResult(TiResult result) {
        Log.d(TAG, ">>> onResult: " + result);
        restartBtn.setEnabled(true);
        closeBtn.setEnabled(true);

        // Polling stops once there is no inspection, or it has a result time or an assigned master
        boolean terminal = result == null
                || result.getResultTime() != null
                || result.getMasterFirstName() != null;
        // Deciding before drawing keeps the schedule independent of the view updates below.
        scheduleNextPoll(terminal);

        // No inspection at all: only the message is shown.
        if (result == null) {
            setVisibilityExtraData(View.GONE);
            progressPb.setVisibility(View.GONE);
            progressTv.setText("У вас нет ни одного Тех. Осмотра");
        } else {
            // Waiting state: neither a result time nor a master yet, so only the start time and a
            // neutral status are shown.
            if (result.getResultTime() == null && result.getMasterFirstName() == null) {
                setVisibilityExtraData(View.GONE);
                dateStartTv.setText(result.formatInspectionTime());
                statusTv.setText("Ожидает...");
                statusTv.setTextColor(Color.BLACK);
                progressLl.setVisibility(View.GONE);
                resultCl.setVisibility(View.VISIBLE);
            } else {
                // Showing all extra data first and then hiding the end date below is
                // order-dependent: reversing it would show an empty end date when only a master is
                // assigned.
                setVisibilityExtraData(View.VISIBLE);
                dateStartTv.setText(result.formatInspectionTime());
                if (result.getResultTime() != null) {
                    dateEndTv.setText(result.formatResultTime());
                    dateEndTv.setVisibility(View.VISIBLE);
                    dateEndLabelTv.setVisibility(View.VISIBLE);
                } else {
                    dateEndTv.setVisibility(View.GONE);
                    dateEndLabelTv.setVisibility(View.GONE);
                }
                printBtn.setEnabled(true);
                // Status and colour come from isAllowed whenever this branch runs, including when
                // a master is set but no result time exists.
                statusTv.setText(result.isAllowed() ? "Допущен" : "Не допущен");
                statusTv.setTextColor(result.isAllowed() ? Color.GREEN : Color.RED);
                masterTv.setText(getMasterName(result));
                // A null or empty comment list still resets the adapter with an empty list, so
                // comments from an earlier result do not stay on screen.
                if (result.getComments() != null && !result.getComments().isEmpty()) {
                    commentRecyclerAdapter.setCommentItems(result.getComments());
                } else {
                    commentRecyclerAdapter.setCommentItems(new ArrayList<>());
                }
                progressLl.setVisibility(View.GONE);
                resultCl.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only switches the screen into the loading state; the fetch itself is in GetResultTask.
     * Restart and close are re-enabled by both result handlers, while print only by onErrorResult
     * and onResult's final branch. The comment list hidden here comes back through
     * setVisibilityExtraData.
     */
    private void getFromServer() {
        restartBtn.setEnabled(false);
        closeBtn.setEnabled(false);
        printBtn.setEnabled(false);
        resultCl.setVisibility(View.GONE);
        commentsRv.setVisibility(View.GONE);
        progressLl.setVisibility(View.VISIBLE);
        progressPb.setVisibility(View.VISIBLE);
        progressTv.setText("Загружаем результат...");
    }

    /**
     * The weak reference lets a finished screen be collected while a fetch is still running; the
     * callbacks below check it before touching views.
     */
    private static class GetResultTask extends AsyncTask<Void, Void, TiResult> {

        private final WeakReference<ResultActivity> weakReference;
        private String mess;

        public GetResultTask(ResultActivity context) {
            this.weakReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            weakReference.get().getFromServer();
        }

        @Override
        protected TiResult doInBackground(Void... voids) {
            Log.d(TAG, "doInBackground");
            try {
                SharedPreferences preferences = GlobalApplication.getSharedPreferences();
                TiResult result = JavaRemoteService.getInstance().getLastResult();

                // The locally stored car number replaces the server value only when the key
                // exists.
                if (result != null && preferences.contains(ProfileFragment.KEY_CAR_NUMBER)) {
                    result.setCarNumber(preferences.getString(ProfileFragment.KEY_CAR_NUMBER, ""));
                }

                // Saved after the car-number overlay, so the stored copy carries the local number.
                TiResultStorage.saveResult(result);

                return result;
            } catch (Exception e) {
                Log.e(TAG, "Exception ", e);
                mess = e.getMessage();
                this.cancel(false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final TiResult result) {
            Log.d(TAG, "result " + result);
            // A screen that is already gone has nothing to show.
            if (weakReference.get() == null) return;
            weakReference.get().onResult(result);
        }

        @Override
        protected void onCancelled() {
            Log.i(TAG, "onCancelled ");
            super.onCancelled();
            if (weakReference.get() == null) return;
            weakReference.get().onErrorResult();
        }
    }

    /**
     * Empty strings count as missing: last "A" and first "B" give "A B", last "A" alone gives "A",
     * and neither gives the fallback text.
     */
    private String getMasterName(TiResult result) {
        String name;

        if (!TextUtils.isEmpty(result.getMasterLastName()) && !TextUtils.isEmpty(result.getMasterFirstName())) {
            name = result.getMasterLastName() + " " + result.getMasterFirstName();
        } else if (!TextUtils.isEmpty(result.getMasterLastName())) {
            name = result.getMasterLastName();
        } else if (!TextUtils.isEmpty(result.getMasterFirstName())) {
            name = result.getMasterFirstName();
        } else {
            name = "Нет имени";
        }

        return name;
    }

    /**
     * Toggles the end date, master and comments as one group; onResult may then hide the end date
     * again.
     */
    private void setVisibilityExtraData(int visibility) {
        dateEndLabelTv.setVisibility(visibility);
        dateEndTv.setVisibility(visibility);
        masterTv.setVisibility(visibility);
        masterLabelTv.setVisibility(visibility);
        commentsRv.setVisibility(visibility);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

}
