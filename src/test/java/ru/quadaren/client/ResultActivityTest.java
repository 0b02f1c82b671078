/*
 * Starts a pre-trip inspection on the test host, has the host record a permitting verdict with one
 * comment, then opens the result screen and waits for the permitted status. The screen must show
 * the mechanic's last name before the first name and enable printing. It must also save the
 * server's result, so that its fingerprint and its comment list can be read back from
 * TiResultStorage.
 */
package ru.quadaren.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import ru.lornelix.client.R;
import ru.quadaren.client.auth.TokenManager;
import ru.quadaren.client.storage.result.TiResultStorage;
import ru.quadaren.client.view.ResultActivity;

/** The inspector's verdict reaches the result screen and is saved for printing. */
@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    @Before
    public void setUp() throws Exception {
        HostRule.start();
        TokenManager.getInstance().login(HostRule.LOGIN, HostRule.PASSWORD);
        HostRule.startInspection(TiType.PRE_TRIP);
    }

    @Test
    public void showsVerdict() throws Exception {
        // The verdict is in place before the screen is built, so the screen's first fetch can
        // already return it.
        HostRule.admin("verdict", "{\"login\":\"" + HostRule.LOGIN + "\",\"allowed\":true,"
                + "\"masterFirstName\":\"Иван\",\"masterLastName\":\"Петров\",\"fingerprint\":\"AB:CD\","
                + "\"comments\":[{\"stepTitle\":\"Спереди\",\"text\":\"Чисто\"}]}");
        ResultActivity activity = Robolectric.buildActivity(ResultActivity.class).setup().get();
        TextView statusTv = activity.findViewById(R.id.statusTv);
        HostRule.await(() -> "Допущен".contentEquals(statusTv.getText()));
        assertEquals("Петров Иван", ((TextView) activity.findViewById(R.id.line5Tv)).getText().toString());
        assertTrue(activity.findViewById(R.id.printBtn).isEnabled());
        // Stored with its colon; only the printed signature drops it.
        assertEquals("AB:CD", TiResultStorage.getResult().getFingerprint());
        // The single comment in the verdict must survive into storage as a list of size 1.
        assertEquals(1, TiResultStorage.getResult().getComments().size());
    }
}
