/*
 * Hosts a drawer-driven screen that shows one of three fragments (profile, OBD, fitness) in
 * nav_frame, and opens a separate results screen. onCreate reads an optional "car" extra, sets up
 * the toolbar and then the drawer, and shows the last fragment recorded in preferences.
 * changeFragment records each shown fragment's class name under CURR_FRAGMENT, and
 * getCurrentFragment maps that name back to a new instance. The car is passed only to the profile
 * fragment. On each resume, an invalid token session sends the user to MainActivity.
 */
package ru.quadaren.client.view.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ru.quadaren.client.Car;
import ru.quadaren.client.auth.TokenManager;
import ru.quadaren.client.utils.PrefsUtils;
import ru.quadaren.client.utils.ViewUtils;
import ru.quadaren.client.view.MainActivity;
import ru.quadaren.client.view.ResultActivity;
import ru.quadaren.client.view.profile.fit.FitFragment;
import ru.lornelix.client.R;

public class ProfileActivity extends AppCompatActivity {

    private static final String TAG = "TI24_ACT_PROFILE";
    /**
     * Preference key holding the fully qualified class name of the fragment last shown.
     */
    private static final String CURR_FRAGMENT = "current_fragment";
    private Toolbar toolbar;
    private DrawerLayout drawer;
    /**
     * Stays null when the intent has no extras or no "car" entry; ProfileFragment then rebuilds
     * its car from preferences.
     */
    private Car car;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefsUtils.updateActivityPrefs("ProfileActivity");
        setContentView(R.layout.activity_profile);
        applyInsets();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            car = extras.getParcelable("car");
            Log.d(TAG, "Car getExtras: " + car);
        }
        // initDrawer builds its toggle from the toolbar field set here, so this call must come
        // first.
        initToolbar();
        initDrawer();
        changeFragment(getCurrentFragment());
    }

    private void applyInsets() {
        ViewUtils.setupSystemBars(this);
        ViewUtils.applyInsetsAsPadding(findViewById(R.id.appBarLayout), true, false);
        ViewUtils.applyInsetsAsPadding(findViewById(R.id.nav_frame), false, true);
        ViewUtils.applyInsetsAsPadding(findViewById(R.id.navigationView), true, true);
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    private void initDrawer() {
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Matches the toolbar icon to the drawer's current open or closed state.
        toggle.syncState();

        TextView profileTv = findViewById(R.id.profileTv);
        profileTv.setOnClickListener(v -> {
            changeFragment(ProfileFragment.newInstance(car));
            getSupportActionBar().setTitle("Профиль");
            drawer.closeDrawers();
        });
        TextView obdTv = findViewById(R.id.obdTv);
        obdTv.setOnClickListener(v -> {
            changeFragment(ObdFragment.newInstance());
            getSupportActionBar().setTitle("OBD II");
            drawer.closeDrawers();
        });
        TextView resultTv = findViewById(R.id.resultTv);
        resultTv.setOnClickListener(v -> {
            drawer.closeDrawers();
            // Opens an activity instead of swapping a fragment, so the stored current-fragment
            // name stays as it was.
            ViewUtils.startScreen(ProfileActivity.this, ResultActivity.class);
        });
        TextView fitTv = findViewById(R.id.fitTv);
        fitTv.setOnClickListener(v -> {
            changeFragment(FitFragment.newInstance());
            getSupportActionBar().setTitle("Фитнес трекер");
            drawer.closeDrawers();
        });
    }

    /**
     * Uses the class name as the fragment tag. If a fragment with that tag is already in the
     * manager, the new instance is discarded and the existing one is returned. For example,
     * tapping "Профиль" while ProfileFragment is shown runs no transaction, and the car passed to
     * the new instance is not used. replace removes whatever fragment was in nav_frame.
     */
    private <T extends Fragment> T changeFragment(T newFragment) {
        T result = newFragment;
        String fullName = newFragment.getClass().getName();
        FragmentManager fm = getSupportFragmentManager();
        Fragment existingFragment = fm.findFragmentByTag(fullName);
        if (existingFragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.nav_frame, newFragment, fullName);
            ft.commit();
        } else {
            // Tags are class names, so the fragment found here was added under newFragment's class
            // name.
            result = (T) existingFragment;
        }
        // Saved even when no transaction ran; getCurrentFragment reads this value on the next
        // create.
        PrefsUtils.save(CURR_FRAGMENT, fullName);
        return result;
    }

    /**
     * A missing or empty stored name defaults to the profile page. Any name other than the three
     * known classes throws, so a new drawer page must also be added here, or the next onCreate
     * fails.
     */
    private Fragment getCurrentFragment() {
        Fragment result;
        String name = PrefsUtils.getString(CURR_FRAGMENT);
        if (TextUtils.isEmpty(name) || name.equals(ProfileFragment.class.getName())) {
            result = ProfileFragment.newInstance(car);
        } else if (name.equals(ObdFragment.class.getName())) {
            result = ObdFragment.newInstance();
        } else if (name.equals(FitFragment.class.getName())) {
            result = FitFragment.newInstance();
        } else {
            throw new UnsupportedOperationException("Can't find current fragment");
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        TokenManager tokenManager = TokenManager.getInstance();
        // Runs on every return to the foreground, so a session that expires while the app is in
        // the background redirects as soon as the screen is shown again.
        if (!tokenManager.isSessionValid()) {
            ViewUtils.startClearScreen(ProfileActivity.this, MainActivity.class);
        }
    }

}
