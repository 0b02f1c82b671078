package ru.quadaren.client;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.lornelix.client.R;
import ru.quadaren.client.auth.TokenManager;
import ru.quadaren.client.remote.java.JavaRemoteService;
import ru.quadaren.client.view.FinalActivity;
import ru.quadaren.client.view.MileageActivity;

/** The older mileage screen sends the number and opens FinalActivity. */
@RunWith(RobolectricTestRunner.class)
public class MileageActivityTest {

    @Test
    public void sendsMileage() throws Exception {
        HostRule.start();
        TokenManager.getInstance().login(HostRule.LOGIN, HostRule.PASSWORD);
        // The value is 500 above the server's current reading, so it differs from the stored one
        // and is higher.
        int mileage = JavaRemoteService.getInstance().getMileage() + 500;
        MileageActivity activity = Robolectric.buildActivity(MileageActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.mileageTi)).setText("" + mileage);
        activity.findViewById(R.id.nextBtn).performClick();
        assertEquals(FinalActivity.class.getName(), HostRule.awaitStarted(activity).getComponent().getClassName());
        // Read back from the server, which shows the value was stored there and not only kept on
        // the device.
        assertEquals(mileage, JavaRemoteService.getInstance().getMileage());
    }
}
