package ru.quadaren.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import ru.lornelix.client.R;
import ru.quadaren.client.view.InstructionActivity;
import ru.quadaren.client.view.MainActivity;
import ru.quadaren.client.view.PhotoRegistrationPlateActivity;
import ru.quadaren.client.view.profile.ProfileActivity;

/** Log in, the instructions, the support phone. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        HostRule.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A broadcast with the connectivity change action is sent right after setup.
        activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // The plate photo comes back from PhotoRegistrationPlateActivity.
        File plate = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "registration_plate.jpg");
        plate.getParentFile().mkdirs();
        plate.createNewFile();
        activity.findViewById(R.id.photoBtn).performClick();
        Intent shoot;
        // Any earlier started intents are skipped until the plate activity's intent turns up;
        // receiveResult then returns RESULT_OK with an empty data intent, while the file made
        // above sits at the expected path.
        do {
            shoot = shadowOf(activity).getNextStartedActivity();
        } while (!PhotoRegistrationPlateActivity.class.getName().equals(shoot.getComponent().getClassName()));
        shadowOf(activity).receiveResult(shoot, Activity.RESULT_OK, new Intent());
        HostRule.await(() -> true);
    }

    private void login(String number, String password) {
        ((EditText) activity.findViewById(R.id.numberEt)).setText(number);
        ((EditText) activity.findViewById(R.id.passwordEt)).setText(password);
        // Both fields filled must be enough to enable the button; the clearing check at the end of
        // loginErrors covers the opposite case.
        assertTrue(activity.findViewById(R.id.loginBtn).isEnabled());
        activity.findViewById(R.id.loginBtn).performClick();
    }

    @Test
    public void loginOpensProfileWithCar() throws Exception {
        // Cyrillic and Latin look-alikes, spaces and a dash: the login sent is a123bc77.
        login("а 123 BС-77", HostRule.PASSWORD);
        // ProfileActivity is started with the car as the parcelable extra car.
        Intent next = HostRule.awaitStarted(activity);
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        Car car = next.getExtras().getParcelable("car");
        // The number comes back in this form whatever spelling was typed.
        assertEquals("А123ВС77", car.getNumber());
        // A car.jpg must exist in the pictures directory once login has gone through.
        assertTrue(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "car.jpg").exists());
    }

    @Test
    public void loginErrors() throws Exception {
        TextView messageTv = activity.findViewById(R.id.messageTv);
        login("A123BC77", "wrong");
        HostRule.await(() -> "Неверный логин и/или пароль".contentEquals(messageTv.getText()));
        // A failed login leaves the button enabled, so the next attempt can be made straight away.
        assertTrue(activity.findViewById(R.id.loginBtn).isEnabled());

        // A plate no account has: the server refuses it like a wrong password.
        login("O001OO 99", HostRule.PASSWORD);
        // The unknown plate gives the same message as the wrong password.
        HostRule.await(() -> "Неверный логин и/или пароль".contentEquals(messageTv.getText()));

        activity.findViewById(R.id.passwordEt).setEnabled(true);
        ((EditText) activity.findViewById(R.id.passwordEt)).setText("");
        // With the password emptied, the button must be disabled.
        assertFalse(activity.findViewById(R.id.loginBtn).isEnabled());
    }

    @Test
    public void instructionAndPhone() throws Exception {
        activity.findViewById(R.id.instructionBtn).performClick();
        assertEquals(InstructionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        TextView phone = activity.findViewById(R.id.phoneTv);
        phone.performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent's data is tel: followed by exactly the text shown in phoneTv.
        assertEquals("tel:" + phone.getText(), dial.getDataString());
    }
}
