/*
 * Runs a timed capture session in which the user works through a list of steps, each needing a
 * photo or a video. A pager shows one fragment per step, a horizontal list shows one thumbnail per
 * step, and a countdown stops the session when time runs out. CameraPagesSynch is the one listener
 * that links them. Page changes update the title and counter and scroll the list; when a swipe
 * settles, it closes the previous page's camera and opens the current one's if that step has no
 * media yet. When a fragment reports done, it moves to the next page, or, once every step has
 * media, ends the session and opens the final screen.
 */
package ru.quadaren.client.view.ti;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import ru.quadaren.client.StepType;
import ru.quadaren.client.auth.TokenManager;
import ru.quadaren.client.storage.Scheme;
import ru.quadaren.client.storage.StepScheme;
import ru.quadaren.client.storage.TiStorage;
import ru.quadaren.client.utils.Cleaner;
import ru.quadaren.client.utils.MediaUtils;
import ru.quadaren.client.utils.PrefsUtils;
import ru.quadaren.client.utils.SpeechHelper;
import ru.quadaren.client.utils.ViewUtils;
import ru.quadaren.client.view.FinalActivity;
import ru.quadaren.client.view.MainActivity;
import ru.quadaren.client.view.TimeOutDialog;
import ru.lornelix.client.R;

public class PreviewActivity extends AppCompatActivity {

    private static final String TAG = "TI24_ACT_PREVIEW";
    public static final String KEY_SIX_MIN = "six_min";

    private RecyclerView stepsRv;
    private StepRecyclerAdapter adapter;
    private MyFragmentPagerAdapter pagerAdapter;
    private CameraPagesSynch synch;
    private StepViewPager pager;
    private TextView stepTv;
    private TextView titleTv;
    private TextView timerTv;
    private SpeechHelper speech;

    /**
     * Placeholder deadline that onCreate always replaces with the stored start time plus the
     * scheme's duration.
     */
    private long currTime = System.currentTimeMillis() + 6 * 60 * 1000;
    Handler timerHandler = new Handler(Looper.getMainLooper());
    Runnable timerRunnable = new Runnable() {

            @Override
            public void run() {
                // s is the remaining milliseconds; at 2000 or less the session is cleared, the
                // timeout dialog is shown and the tick is not posted again.
                long s = currTime - System.currentTimeMillis();
                if (s <= 2000) {
                    Cleaner.clearAll();
                    TimeOutDialog dialog = new TimeOutDialog();
                    dialog.show(getSupportFragmentManager(), "timeout_dialog");
                    timerHandler.removeCallbacks(this);
                    return;
                }

                // Example: s = 125400 gives 125 seconds, so 2 minutes and 5 seconds, shown as
                // "2:05".
                int seconds = (int) (s / 1000);
                int minutes = seconds / 60;
                seconds = seconds % 60;

                timerTv.setText(String.format(Locale.getDefault(),"%d:%02d", minutes, seconds));

                // Polling every half second keeps the shown seconds at most half a second behind
                // the real remaining time.
                timerHandler.postDelayed(this, 500);
            }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        speech = new SpeechHelper(this);

        Intent intent = getIntent();
        Scheme scheme = null;
        // A scheme passed in the launching intent takes priority; otherwise the one held by
        // TiStorage is used.
        if (intent != null && intent.hasExtra("scheme")) {
            scheme = intent.getParcelableExtra("scheme");
            Log.d(TAG, "scheme intent:" + scheme);
        } else {
            scheme = TiStorage.getScheme();
            Log.d(TAG, "scheme  Prefs:" + scheme);
        }
        PrefsUtils.updateActivityPrefs("PreviewActivity");

        setContentView(R.layout.activity_preview);

        ViewUtils.setupSystemBars(this, true);

        ViewUtils.applyInsetsAsPadding(findViewById(R.id.linearLayout2), true, false);
        ViewUtils.applyInsetsAsPadding(findViewById(R.id.stepsRv), false, true);

        titleTv = findViewById(R.id.titleTv);
        stepTv = findViewById(R.id.stepTv);
        timerTv = findViewById(R.id.timerTv);

        adapter = new StepRecyclerAdapter(this);

        adapter.setItems(TiStorage.getSteps());

        stepsRv = findViewById(R.id.stepsRv);
        stepsRv.setAdapter(adapter);

        // Must run before setOnStepClickListener, because it creates synch; called later, the list
        // would receive a null listener.
        initViewPager();

        adapter.setOnStepClickListener(synch);

        int pos = restorePosition();
        pager.setCurrentItem(pos);

        // A stored value of 0 means no session has started yet, so now is saved as the start; a
        // recreated activity then counts down to the same deadline instead of restarting the
        // countdown.
        long timeStart = PrefsUtils.getLong(PrefsUtils.KEY_START_TI);
        if (timeStart==0){
            timeStart = System.currentTimeMillis();
            PrefsUtils.newStartTIdate(timeStart);
        }

        // Example: a start of 1,000,000 ms and a scheme time of 360 s give a deadline of 1,360,000
        // ms.
        currTime = timeStart + scheme.getTime() * 1000L;
        timerHandler.postDelayed(timerRunnable, 0);

        // The title and counter of the first page shown are set directly here; later pages get
        // theirs through onPageSelected.
        StepScheme step = TiStorage.getSteps().get(pos);
        titleTv.setText(formatTitle(step));
        stepTv.setText(String.format(Locale.getDefault(),"%d из %d", step.getOrder(), TiStorage.getSteps().size()));
    }
    /**
     * Returns null for a null title. In landscape, "Front view (close-up)" becomes "Front view".
     */
    private String formatTitle(StepScheme step) {
        String title = step.getTitle();

        if (title == null) return null;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Регулярка убирает последнюю скобку и ВСЁ, что в ней находится, а также лишние пробелы вокруг
            return title.replaceAll("\\s*\\([^)]*\\)\\s*$", "");
        }

        return title;
    }

    /**
     * Opens on the first step whose media file does not exist yet. Only when every step has media
     * does it fall back to the saved 1-based last order, clamped to a valid index.
     */
    private int restorePosition() {
        List<StepScheme> steps = TiStorage.getSteps();
        for (int i = 0; i < steps.size(); i++) {
            if (!MediaUtils.stepExists(this, steps.get(i).getFileName())) {
                return i;
            }
        }
        // Example with 5 steps: a last order of 0 gives max(0, min(-1, 4)) = 0, and 9 gives 4. An
        // empty list also yields 0.
        return Math.max(0, Math.min(PrefsUtils.getLastOrder()-1, steps.size()-1));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the scheme survives if the process is killed in the background.
        TiStorage.saveScheme();
    }

    /** The countdown stops while the screen is in the background and goes on when it returns. */
    @Override
    protected void onStop() {
        super.onStop();
        timerHandler.removeCallbacks(timerRunnable);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Unless the time already ran out and its dialog shows.
        if (getSupportFragmentManager().findFragmentByTag("timeout_dialog") == null) {
            timerHandler.post(timerRunnable);
        }
    }

    @Override
    protected void onDestroy() {
        // The same SpeechHelper is handed to every page fragment through the adapter, so it is
        // released only here.
        if (speech != null) {
            speech.shutdown();
        }
        super.onDestroy();
    }

    private void initViewPager(){
        // Created before the adapter because getItem attaches synch to each fragment it creates.
        synch = new  CameraPagesSynch(this);

        pager = findViewById(R.id.cameraVp);
        pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(synch);
    }

    @Override
    public void onBackPressed() {
        // A second press within 3000 ms of the first finishes the screen; the posted reset clears
        // the flag after that window.
        if (doubleBackToExitPressedOnce) {
            finish();
        }
        doubleBackToExitPressedOnce = true;
        Toast.makeText(this, R.string.back_exit_message, Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 3000);
    }
    private boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onResume() {
        super.onResume();
        // An invalid session sends the user to MainActivity through startClearScreen.
        if (!TokenManager.getInstance().isSessionValid()) {
            ViewUtils.startClearScreen(this, MainActivity.class);
        }
    }

    /**
     * Static and holding the activity only weakly, so it keeps no strong reference to the screen.
     * oldPf is the page whose camera was last opened, or the page last reported done.
     */
    static class CameraPagesSynch implements ViewPager.OnPageChangeListener, PageDispatcher, StepRecyclerAdapter.OnStepClickListener {

        WeakReference<PreviewActivity> ref;
        PageFragment oldPf;

        CameraPagesSynch(PreviewActivity activity){
            this.ref = new WeakReference<>(activity);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            Log.d(TAG, "onPageSelected: " + position);

            StepScheme step = TiStorage.getSteps().get(position);
            ref.get().titleTv.setText(ref.get().formatTitle(step));
            ref.get().stepTv.setText(String.format(Locale.getDefault(),"%d из %d", step.getOrder(), TiStorage.getSteps().size()));
            // Targets position+1 so the scroll also brings the next step's thumbnail into view.
            ref.get().stepsRv.smoothScrollToPosition(position+1);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            Log.d(TAG, "onPageScrollStateChanged" + state);
            // Cameras switch only when a swipe has fully settled, not on every intermediate scroll
            // callback.
            if (ViewPager.SCROLL_STATE_IDLE == state) {
                toggleCameraPage();
            }
        }

        /**
         * Pages are compared by step order, so settling again on the same page neither closes nor
         * reopens its camera. Only pages whose step still lacks media get a camera (checkPreview).
         */
        public void toggleCameraPage(){
            int position = ref.get().pager.getCurrentItem();
            PageFragment pf = ((PageFragment)ref.get().pagerAdapter.getRegisteredFragment(position));
            Log.d(TAG, "onPageScrollStateChanged SCROLL_STATE_IDLE: " + pf);
            if (oldPf !=null && pf.getStep().getOrder() == oldPf.getStep().getOrder()){
                return;
            }
            if (oldPf !=null && checkPreview(oldPf)){
                if(oldPf.isCameraOpen()){
                    oldPf.closeCamera();
                }
            }
            if(checkPreview(pf)){
                pf.openCamera();
            }
            oldPf =pf;
        }

        @Override
        public void done(final PageFragment pageFragment) {
            Log.d(TAG, ">> done: " + pageFragment);
            oldPf =pageFragment;
            ref.get().adapter.notifyDataSetChanged();
            // When every step has media, the saved last order is removed and the countdown stopped
            // before the final screen opens, so the timeout dialog cannot appear afterwards.
            if (isFinish()){
                PrefsUtils.remove(PrefsUtils.KEY_LAST_ORDER);
                ref.get().timerHandler.removeCallbacks(ref.get().timerRunnable);
                ViewUtils.startClearScreen(ref.get(), FinalActivity.class);
                return;
            }
            int position = ref.get().pager.getCurrentItem();
            int newPos = position+1;
            int size = TiStorage.getSteps().size();
            // Past the last page it wraps to page 0, because isFinish has shown that some step is
            // still without media.
            if(newPos == size){
                ref.get().pager.setCurrentItem(0);
            } else {
                ref.get().pager.setCurrentItem(newPos);
                int lastOrder= PrefsUtils.getLastOrder();
                // The saved last order is 1-based and only ever raised. Example: finishing index 2
                // of 5 moves to index 3 and stores 4 if the saved value was lower.
                if (newPos +1 > lastOrder)PrefsUtils.updateLastOrder(newPos +1);
            }
        }

        @Override
        public void onResume(final PageFragment pageFragment) {
            Log.d(TAG, "Dispatcher onResume: " + pageFragment.getStep());
            Log.d(TAG, "Dispatcher registeredFragments.size() : "+ ref.get().pagerAdapter.registeredFragments.size());

            if (oldPf == null){
                 if(checkPreview(pageFragment)){
                    pageFragment.openCamera();
                    oldPf = pageFragment;
                }
            }
        }

        private boolean checkPreview(PageFragment pf) {
            return !MediaUtils.stepExists(ref.get(), pf.getStep().getFileName());
        }

        @Override
        public void update() {
            Log.d(TAG, ">> update");
            ref.get().adapter.notifyDataSetChanged();
        }

        /**
         * True when every step has its media file, and also for an empty step list.
         */
        private boolean isFinish(){
            List<StepScheme> steps = TiStorage.getSteps();
            for (StepScheme step : steps) {
                if (!MediaUtils.stepExists(ref.get(), step.getFileName())) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void onClick(final StepScheme step) {
            Log.d(TAG, "onClick: " + step);
            int last = PrefsUtils.getLastOrder();
            // Only steps up to the furthest order reached can be opened; order minus 1 is the page
            // index, matching the order+1 stored in done.
            if (step.getOrder()<= last){
                ref.get().pager.setCurrentItem(step.getOrder()-1);
            }
        }
    }

    /**
     * An inner class so it can hand the activity's synch and speech to every fragment it creates.
     */
    private class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Maps each page index to its live fragment so CameraPagesSynch can reach it; entries are
         * added on instantiate and restore and removed on destroy.
         */
        SparseArray<PageFragment> registeredFragments = new SparseArray<>();
        PageFragment primary;
        FragmentManager fm;

        public MyFragmentPagerAdapter(FragmentManager fm) {
            // With this behaviour only the current page's fragment reaches the resumed state, so
            // the dispatcher's onResume fires for the visible page.
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.fm=fm;
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        @Override
        public int getCount() {
            return TiStorage.getSteps().size();
        }

        @Override
        public Fragment getItem(int position) {
            Log.d(TAG, "MyFragmentPagerAdapter.getItem pos: "+position);
            PageFragment pageFragment;
            StepScheme step = TiStorage.getSteps().get(position);
            if (step.getStepType() == StepType.VIDEO){
                pageFragment = VideoPageFragment.newInstance(position);
            } else {
                pageFragment = PhotoPageFragment.newInstance(position);
            }
            pageFragment.setDispatcher(synch);
            pageFragment.setSpeech(speech);
            return pageFragment;
        }

        @Override
        public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
            primary = (PageFragment) object;
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            Log.d(TAG, "instantiateItem: "+position);
            // Recorded here rather than in getItem, because the superclass skips getItem when it
            // reuses a saved fragment.
            PageFragment fragment = (PageFragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public void restoreState(final Parcelable state, final ClassLoader loader) {
            super.restoreState(state, loader);
            if (state != null) {
                Bundle bundle = (Bundle) state;
                Log.i(TAG, "restore bundle: " + bundle);

                for (String key: bundle.keySet()) {
                    Log.d(TAG, "restore key: " + key + "; value: " + bundle.get(key));
                    // Fragment entries sit under keys made of "f" and the page index; the index is
                    // parsed from the rest of the key.
                    if (key.startsWith("f")) {
                        int index = Integer.parseInt(key.substring(1));
                        PageFragment f = (PageFragment) fm.getFragment(bundle, key);
                        if(f!=null){
                            registeredFragments.put(index, f);
                            f.setDispatcher(synch);
                        } else {
                            Log.w(TAG, "Bad fragment at key " + key);
                        }
                    }
                }
            }
        }
    }
}
