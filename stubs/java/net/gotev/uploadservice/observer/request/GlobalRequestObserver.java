/*
 * Stand-in for the net.gotev uploadservice 4.x library, which no registry here serves: only the
 * members this app calls, doing a real multipart upload through the configured OkHttp client.
 */
package net.gotev.uploadservice.observer.request;

import android.app.Application;

/** Registers the delegate that hears all uploads of the application. */
public class GlobalRequestObserver {

    private static RequestObserverDelegate delegate;

    public GlobalRequestObserver(Application application, RequestObserverDelegate delegate) {
        GlobalRequestObserver.delegate = delegate;
    }

    public static RequestObserverDelegate getDelegate() {
        return delegate;
    }
}
