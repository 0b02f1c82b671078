package ru.quadaren.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.lornelix.client.R;
import ru.quadaren.client.auth.TokenManager;
import ru.quadaren.client.remote.java.JavaRemoteService;
import ru.quadaren.client.utils.PrefsUtils;
import ru.quadaren.client.view.LocationActivity;
import ru.quadaren.client.view.MileageTrailerActivity;

/** Mileage and trailer from the server, the mileage rules, then the address screen. */
@RunWith(RobolectricTestRunner.class)
public class MileageTrailerActivityTest {

    private MileageTrailerActivity activity;
    private int current;

    @Before
    public void setUp() throws Exception {
        HostRule.start();
        TokenManager.getInstance().login(HostRule.LOGIN, HostRule.PASSWORD);
        current = JavaRemoteService.getInstance().getMileage();
        PrefsUtils.saveTiType(TiType.PRE_TRIP);
        activity = Robolectric.buildActivity(MileageTrailerActivity.class).setup().get();
        // The hidden progress bar marks the end of loading; both tests need the loaded trailer
        // list and mileage.
        HostRule.await(() -> activity.findViewById(R.id.loadingPb).getVisibility() == View.GONE);
    }

    /**
     * Types the value, presses next and returns the layout's error, which is null when the value
     * is accepted.
     */
    private CharSequence errorFor(String mileage) {
        ((EditText) activity.findViewById(R.id.mileageTi)).setText(mileage);
        activity.findViewById(R.id.nextBtn).performClick();
        return ((TextInputLayout) activity.findViewById(R.id.mileageTil)).getError();
    }

    @Test
    public void mileageRules() {
        assertEquals("Введите пробег", errorFor("").toString());
        assertEquals("Пробег не может быть меньше текущего (" + current + ")", errorFor("" + (current - 1)).toString());
        // The lower bound is inclusive: current - 1 gets the error naming current, while current
        // itself passes.
        assertNull(errorFor("" + current));
    }

    @Test
    public void savesMileageAndTrailerThenOpensLocation() throws Exception {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.trailerLl).getVisibility());
        Spinner trailerSp = activity.findViewById(R.id.trailerSp);
        assertEquals("АВ1234 77 Schmitz S.KO", trailerSp.getItemAtPosition(1));
        trailerSp.setSelection(1);
        // The returned error is ignored; the call is only used to type a valid mileage and submit
        // it.
        errorFor("" + (current + 150));
        assertEquals(LocationActivity.class.getName(), HostRule.awaitStarted(activity).getComponent().getClassName());
        assertEquals(current + 150, PrefsUtils.getMileage());
        // The selected trailer's id must be saved as 7.
        assertEquals(Long.valueOf(7), PrefsUtils.getTrailerId());
    }
}
