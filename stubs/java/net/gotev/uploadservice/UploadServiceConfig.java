/*
 * Stand-in for the net.gotev uploadservice 4.x library, which no registry here serves: only the
 * members this app calls, doing a real multipart upload through the configured OkHttp client.
 */
package net.gotev.uploadservice;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.gotev.uploadservice.extensions.ContextExtensionsKt;
import net.gotev.uploadservice.okhttp.OkHttpStack;

/** The library's settings: the HTTP stack, and the receiver of the notifications' cancel button. */
public final class UploadServiceConfig {

    private static OkHttpStack httpStack;

    private UploadServiceConfig() {
    }

    public static void initialize(Application application, String channel, boolean debug) {
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                UploadService.stopUpload(intent.getStringExtra(ContextExtensionsKt.EXTRA_UPLOAD_ID));
            }
        }, new IntentFilter(ContextExtensionsKt.ACTION_CANCEL));
    }

    public static void setHttpStack(OkHttpStack stack) {
        httpStack = stack;
    }

    public static OkHttpStack getHttpStack() {
        return httpStack;
    }
}
