/*
 * Application subclass whose onCreate fills static holders for the app context, resources, three
 * private preference files and the Russian locale. It also creates the upload notification channel
 * and sets up the gotev upload service with an OkHttp stack and a global request observer. The
 * static getters return null until onCreate has run. The static block fixes the line separator and
 * a Russian-locale date format. Also provides the app's TI24 external directory and a log helper.
 */
package ru.quadaren.client;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.gotev.uploadservice.UploadServiceConfig;
import net.gotev.uploadservice.observer.request.GlobalRequestObserver;
import net.gotev.uploadservice.okhttp.OkHttpStack;

import ru.quadaren.client.log.LogService;
import ru.quadaren.client.remote.http.Http;
import ru.quadaren.client.upload.GlobalUploadObserver;

public class GlobalApplication extends Application {

    private static final String TAG="TI24_APPLICATION";

    public final static String LINE_SEPARATOR;
    public final static SimpleDateFormat df;

    private static final String SHARED_PREFS = "shared_prefs";
    private static final String TI_PREFS = "ti_prefs";
    private static final String EXT_CAMERA_PREFS = "ext_camera_prefs";


    private static Context appContext;
    private static Resources resources;
    private static SharedPreferences sharedPreferences;
    private static SharedPreferences tiPreferences;
    private static SharedPreferences extCameraPreferences;

    private static Locale locale;
    /**
     * Also serves as the notification channel id. The same value goes to createNotificationChannel
     * and to UploadServiceConfig.initialize, so the two stay linked.
     */
    public static String CHANNEL = "Загрузка на сервер";

    public static Context getAppContext() {
        return appContext;
    }

    public static Resources getAppResources() {
        return resources;
    }

    public static SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }
    public static SharedPreferences getTiPreferences() {
        return tiPreferences;
    }
    public static SharedPreferences getExtCameraPreferences() {
        return extCameraPreferences;
    }

    public static Locale getLocale() {
        return locale;
    }

    static {
        LINE_SEPARATOR = System.getProperty("line.separator");
        df = new SimpleDateFormat("dd MMM yyyy HH:mm", new Locale("ru", "RU"));
    }

    public void onCreate(){
        super.onCreate();
        // The static fields are filled only here, so static callers see null before the
        // Application's onCreate.
        appContext = GlobalApplication.this;
        resources = getResources();

        // Each name maps to a separate preferences file.
        sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        tiPreferences = getSharedPreferences(TI_PREFS, MODE_PRIVATE);
        extCameraPreferences = getSharedPreferences(EXT_CAMERA_PREFS, MODE_PRIVATE);
        // Creates the CHANNEL channel before the upload service is set up with that id, so upload
        // notifications have a channel to post to.
        createNotificationChannel();
        UploadServiceConfig.initialize(this, CHANNEL, false);
        // Upload requests go through the OkHttp client that Http.plain() returns.
        UploadServiceConfig.setHttpStack(new OkHttpStack(Http.plain()));


        // Observes upload requests across the app and passes their events to GlobalUploadObserver.
        GlobalRequestObserver globalRequestObserver =
                new GlobalRequestObserver(this, new GlobalUploadObserver());

        locale = new Locale("ru", "RU");

        // AppCompat themes follow the system's dark or light setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

    }

    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Результаты техосмотров", NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);
    }

    /** Получение пути к файловому хранилищу приложения */
    public static File getExternalAppDirectory() {
        // Builds TI24 under the app's external files directory and creates it, with any missing
        // parents, when it is absent. This needs appContext, which onCreate sets.
        File directory = new File(getAppContext().getExternalFilesDir(null), "TI24");

        if (!directory.exists())
            directory.mkdirs();
        return directory;
    }

    public static void log(String mess) {
        // Each message goes to logcat under TAG and also to the LogService singleton.
        Log.d(TAG, "mess: " + mess);
        LogService.getInstance().log(mess);
    }

}
