/*
 * Started service that, for each start intent, queues a loop on one worker thread. The loop toasts
 * the intent's "text" extra every two seconds until it is interrupted. The pool has a single
 * thread, so a later start's loop waits behind the running one, which never ends on its own.
 * shutdownNow in onDestroy interrupts the running loop and drops the queued ones.
 */
package ru.quadaren.client;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ru.quadaren.client.utils.ViewUtils;

public class ToastService extends Service {
    final String LOG_TAG = "TI24_TOAST_SERVICE";
    ExecutorService executor;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newFixedThreadPool(1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdownNow();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "MyService onStartCommand");
        // A null intent, which a sticky restart can deliver, schedules nothing.
        if (intent != null) {
            String text = intent.getStringExtra("text");
            TimerRun timerRun = new TimerRun(text);
            executor.execute(timerRun);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only works through start intents.
        return null;
    }

    class TimerRun implements Runnable {
        /**
         * Delay between toasts, in seconds.
         */
        int time = 2;
        String text;

        public TimerRun(String text) {
            this.text = text;
        }

        @Override
        public void run() {
            try {
                // показываем текст каждые time секунд, пока поток не прерван
                while (true) {
                    // Sleeping first makes the first toast appear two seconds after the start. An
                    // interrupt during the sleep is the only way the loop ends.
                    TimeUnit.SECONDS.sleep(time);
                    ViewUtils.toast(getApplication(), text);
                }

            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
