/*
 * Loads the native tutk_media library once, when the class is first initialized. Calling noOp with
 * any value does nothing itself, but it triggers that initialization.
 */
package com.tutk.IOTC.util;

import android.app.Application;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class PermissionCheck {
    public static void noOp(String value) {
    }

    static {
        // A missing library is not caught here, so class initialization fails with the link error.
        System.loadLibrary("tutk_media");
    }

    /**
     * Uses reflection to call ActivityThread.currentActivityThread statically, then getApplication
     * on the returned thread object; any reflection failure is printed and gives null.
     */
    private static Application getCurrentApplication() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method method = activityThreadClass.getMethod("getApplication");
            Object thread = activityThreadClass.getMethod("currentActivityThread").invoke(null, (Object[]) null);
            return (Application) method.invoke(thread, (Object[]) null);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

}
