package ru.quadaren.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.google.mlkit.common.sdkinternal.MlKitContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

import backend.BackendStub;
import net.posprinter.service.PosprinterService;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import ru.quadaren.client.remote.java.JavaRemoteService;
import ru.quadaren.client.storage.Scheme;
import ru.quadaren.client.utils.PrefsUtils;
import ru.quadaren.client.view.profile.fit.BluetoothLeService;

/**
 * What the Android host does and Robolectric doesn't (ML Kit's init provider), the backend
 * stand-in, and waiting for background work to reach the main looper.
 */
public final class HostRule {

    public static final String LOGIN = "a123bc77";
    public static final String PASSWORD = "secret";

    private HostRule() {
    }

    public static void start() throws Exception {
        BackendStub.start(new File("stubs/server"));
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication());
        // The host creates a bound service and hands its binder to whoever binds it.
        for (Class<? extends Service> service : new Class[]{BluetoothLeService.class, PosprinterService.class}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), service);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, intent.getComponent(), Robolectric.setupService(service).onBind(intent));
        }
        // FileProvider keeps its roots in a static cache; each test has its own files directory.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        java.lang.reflect.Field steps = ru.quadaren.client.utils.MediaUtils.class.getDeclaredField("stepMediaFolder");
        steps.setAccessible(true);
        steps.set(null, null);
    }

    /** Starts an inspection of the logged-in car on the server, as LocationActivity does. */
    public static Scheme startInspection(TiType type) throws Exception {
        PrefsUtils.saveTiType(type);
        PrefsUtils.saveLatitude(55.8);
        PrefsUtils.saveLongitude(37.59);
        PrefsUtils.saveAddress("Москва, ул. Складочная, 1");
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "odometer.jpg");
        photo.createNewFile();
        return JavaRemoteService.getInstance().start(photo, JavaRemoteService.getInstance().getMileage(), null);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in 10 s");
    }

    /** Waits until the activity starts another of the app's screens and returns that intent. */
    public static Intent awaitStarted(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        await(() -> {
            started[0] = shadowOf(activity).getNextStartedActivity();
            return started[0] != null && started[0].getComponent() != null;
        });
        return started[0];
    }

    /** An admin call of the backend stand-in (verdicts, token expiry). */
    public static String admin(String path, String json) throws Exception {
        Request request = new Request.Builder()
                .url("https://ti.inspection-service.example/admin/" + path)
                .post(RequestBody.create(json, MediaType.parse("application/json")))
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }
}
