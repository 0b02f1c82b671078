/*
 * Checks two UI pieces under Robolectric. ToastService, started with a text extra, must show that
 * toast at least twice and show no more once it is destroyed. A MessageDialog shown in an activity
 * must close and leave the fragment manager when its OK button is clicked. The DeviceToast shadow,
 * installed for the whole class through @Config, gives text toasts a platform view, so the message
 * can also be read from the toast's own TextView.
 */
package ru.quadaren.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ru.lornelix.client.R;
import ru.quadaren.client.view.InstructionActivity;
import ru.quadaren.client.view.MessageDialog;

/** The repeating toast and the message dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToastServiceAndMessageDialogTest.DeviceToast.class)
public class ToastServiceAndMessageDialogTest {

    /** A text toast as the device makes it for the app's target: the platform's own text toast view. */
    @Implements(Toast.class)
    public static class DeviceToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // The base shadow builds the toast and records its text. Its view is then replaced,
            // through reflection, by the one the platform's hidden ToastPresenter.getTextToastView
            // builds; the test reads that view back through android.R.id.message.
            Toast toast = ShadowToast.makeText(context, text, duration);
            toast.setView(ReflectionHelpers.callStaticMethod(Toast.class.getClassLoader(), "android.widget.ToastPresenter",
                    "getTextToastView", ClassParameter.from(Context.class, context), ClassParameter.from(CharSequence.class, text)));
            return toast;
        }
    }

    @Test
    public void toastRepeatsUntilStopped() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ToastService.class).putExtra("text", "Проверка связи");
        ServiceController<ToastService> service = Robolectric.buildService(ToastService.class, intent).create().startCommand(0, 1);
        try {
            // Two shown toasts prove the service repeats rather than showing once.
            HostRule.await(() -> ShadowToast.shownToastCount() >= 2);
            assertEquals("Проверка связи", ShadowToast.getTextOfLatestToast());
            assertEquals("Проверка связи", ((TextView) ShadowToast.getLatestToast().getView()
                    .findViewById(android.R.id.message)).getText().toString());
        } finally {
            service.destroy();
        }
        // After destroy the count is frozen. The test sleeps 2.5 s of real time and idles the main
        // looper so that any toast still scheduled would appear; the count must stay the same.
        int shown = ShadowToast.shownToastCount();
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    @Test
    public void messageDialogClosesOnOk() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(InstructionActivity.class).setup().get();
        MessageDialog dialog = new MessageDialog();
        dialog.show(activity.getSupportFragmentManager(), "message");
        HostRule.await(() -> dialog.getDialog() != null && dialog.getDialog().isShowing());
        // The click goes through the dialog's own view, as a tap would, and the test then waits
        // for the tag to leave the fragment manager.
        dialog.getView().findViewById(R.id.okBtn).performClick();
        HostRule.await(() -> activity.getSupportFragmentManager().findFragmentByTag("message") == null);
        assertTrue(dialog.getDialog() == null || !dialog.getDialog().isShowing());
    }
}
