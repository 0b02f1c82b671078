/*
 * Reads and writes the app's persistent settings through the single SharedPreferences instance
 * that GlobalApplication returns, each value under a fixed key. When a key is absent, the typed
 * getters fall back to defaults: 0 for mileage, start date and last order, an empty string for
 * strings, false for booleans and -1 for getInt. Two keys hold string sets of integers, confirmed
 * orders and completed tasks; each change copies the set, edits it and writes it back whole. Every
 * write uses apply(), so the new value is visible in memory at once and reaches disk later.
 */
package ru.quadaren.client.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import ru.quadaren.client.GlobalApplication;
import ru.quadaren.client.TiType;
import ru.quadaren.client.storage.TiStorage;
import ru.quadaren.client.view.profile.ProfileFragment;

public class PrefsUtils {

    public static final String TAG = "TI24_PREFS_UTIL";

    public static final String KEY_RECOGNITION_NUMBER = "recognition_number";
    public static final String KEY_TI_TYPE = "ti_type";
    public static final String KEY_CONFIRM_RECORD = "confirm_record";
    public static final String KEY_START_TI = "start_ti_date";
    public static final String KEY_LAST_ORDER = "last_order";
    public static final String KEY_COMPLETED_TASKS = "completed_tasks";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_ACTIVITY = "activity";
    public static final String KEY_MILEAGE = "mileage";
    public static final String KEY_TRAILER_ID = "trailer_id";
    public static final String KEY_FCM_TOKEN = "fcm_token";

    public static void saveFcmToken(String token) {
        save(KEY_FCM_TOKEN, token);
    }

    public static void saveMileage(int mileage) {
        save(KEY_MILEAGE, mileage);
    }

    public static int getMileage() {
        return GlobalApplication.getSharedPreferences().getInt(KEY_MILEAGE, 0);
    }

    /**
     * Passing null removes the key instead of storing a value, so getTrailerId can tell "no
     * trailer" apart from an id of 0.
     */
    public static void saveTrailerId(Long trailerId) {
        if (trailerId == null) {
            remove(KEY_TRAILER_ID);
            return;
        }
        GlobalApplication.getSharedPreferences()
                .edit()
                .putLong(KEY_TRAILER_ID, trailerId)
                .apply();
    }

    public static Long getTrailerId() {
        SharedPreferences sp = GlobalApplication.getSharedPreferences();
        // getLong requires a default value, so without this contains check an absent id would come
        // back as 0 instead of null.
        if (!sp.contains(KEY_TRAILER_ID)) return null;
        return sp.getLong(KEY_TRAILER_ID, 0);
    }

    public static void saveLatitude(double latitude) {
        // SharedPreferences has no double type, so coordinates are kept as decimal text.
        // Double.toString and Double.parseDouble round-trip the value exactly; for example, 55.75
        // reads back as 55.75.
        save(KEY_LATITUDE, latitude + "");
    }

    public static double getLatitude() {
        // A latitude must be saved before this is called. If the key is absent, getString returns
        // its empty default and parseDouble throws NumberFormatException; getLongitude behaves the
        // same way.
        return Double.parseDouble(getString(KEY_LATITUDE));
    }

    public static void saveLongitude(double longitude) {
        save(KEY_LONGITUDE, longitude + "");
    }

    public static double getLongitude() {
        return Double.parseDouble(getString(KEY_LONGITUDE));
    }

    public static void saveAddress(String address) {
        save(KEY_ADDRESS, address);
    }

    public static String getAddress() {
        return getString(KEY_ADDRESS);
    }

    public static void saveRecognitionNumber(String recognitionNumber) {
        save(KEY_RECOGNITION_NUMBER, recognitionNumber);
    }

    public static String getRecognitionNumber() {
        return getString(KEY_RECOGNITION_NUMBER);
    }

    public static void saveTiType(TiType tiType) {
        save(KEY_TI_TYPE, tiType.name());
    }

    public static TiType getTiType() {
        String type = getString(KEY_TI_TYPE);
        // An absent key maps to null. Any stored text must be the exact name of a TiType constant,
        // or valueOf throws IllegalArgumentException.
        if (TextUtils.isEmpty(type)) return null;
        return TiType.valueOf(type);
    }

    /** The confirmed steps are kept as the set of their orders under the one key. */
    public static boolean getConfirmRecord(int orderNumber) {
        // Order numbers are compared as decimal text, for example 7 as "7", which matches how
        // saveConfirmRecord adds them.
        return GlobalApplication.getSharedPreferences()
                .getStringSet(KEY_CONFIRM_RECORD, new HashSet<>()).contains(orderNumber + "");
    }

    public static void saveConfirmRecord(int orderNumber, boolean isConfirm) {
        // Copy: the set returned by SharedPreferences must not be modified in place
        Set<String> s = new HashSet<>(GlobalApplication
                .getSharedPreferences()
                .getStringSet(KEY_CONFIRM_RECORD, new HashSet<>()));
        // Adding an order that is already present, or removing one that is absent, leaves the set
        // unchanged, so repeated calls give the same result.
        if (isConfirm) {
            s.add(orderNumber + "");
        } else {
            s.remove(orderNumber + "");
        }
        GlobalApplication.getSharedPreferences()
                .edit()
                .putStringSet(KEY_CONFIRM_RECORD, s)
                .apply();
    }

    public static Date getStartTIdate() {
        // A stored 0 and an absent key both read as "no start date".
        long startDate = GlobalApplication.getSharedPreferences().getLong(KEY_START_TI, 0);
        if (startDate == 0)
            return null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startDate);
        return calendar.getTime();
    }


    /**
     * The value is in epoch milliseconds, the unit that getStartTIdate and isPermissibleDate read
     * back.
     */
    public static void newStartTIdate(long startTIdate) {
        GlobalApplication.getSharedPreferences()
                .edit()
                .putLong(KEY_START_TI, startTIdate)
                .apply();
    }

    public static int getLastOrder() {
        return GlobalApplication.getSharedPreferences().getInt(KEY_LAST_ORDER, 0);
    }

    public static void updateLastOrder(int order) {
        GlobalApplication.getSharedPreferences()
                .edit()
                .putInt(KEY_LAST_ORDER, order)
                .apply();
    }

    public static boolean isPermissibleDate() {
        long startDate = GlobalApplication.getSharedPreferences()
                .getLong(KEY_START_TI, 0);

        if (startDate == 0) return false;

        // The scheme time is treated as seconds and scaled to milliseconds. For example, a start
        // of 1,000,000 ms and a time of 3600 give a finish of 4,600,000 ms. The long literal keeps
        // the multiplication in long arithmetic.
        long finishTime = startDate + (TiStorage.getScheme().getTime()) * 1000L;

        // Returns true only strictly before the finish instant. At the finish instant or after it,
        // and when no start is stored, the result is false.
        return System.currentTimeMillis() < finishTime;
    }

    public static Set<Integer> getCompletedTask() {
        Set<String> s = GlobalApplication
                .getSharedPreferences()
                .getStringSet(KEY_COMPLETED_TASKS, new HashSet<>());
        Set<Integer> res = new HashSet<>();
        for (String s1 : s) {
            // Integer.valueOf accepts only decimal text, which is the form saveOrder writes.
            res.add(Integer.valueOf(s1));
        }
        return res;
    }

    public static void saveOrder(int order) {
        // Copy: the set returned by SharedPreferences must not be modified in place
        Set<String> s = new HashSet<>(GlobalApplication
                .getSharedPreferences()
                .getStringSet(KEY_COMPLETED_TASKS, new HashSet<>()));
        s.add(order + "");
        GlobalApplication.getSharedPreferences()
                .edit()
                .putStringSet(KEY_COMPLETED_TASKS, s)
                .apply();
    }

    public static void removeOrders() {
        // Drops the whole completed-task set. Confirmed records are kept under their own key and
        // are not affected.
        remove(KEY_COMPLETED_TASKS);
    }

    public static void updateActivityPrefs(String clazzName) {
        GlobalApplication.getSharedPreferences()
                .edit()
                .putString(KEY_ACTIVITY, clazzName)
                .apply();
    }

    public static String getActivityPrefs() {
        return GlobalApplication.getSharedPreferences()
                .getString(KEY_ACTIVITY, "");
    }

    public static void clearMainPrefs() {
        // Clears only the recognition number. Other main-screen keys, such as the type and the
        // start date, remain.
        remove(KEY_RECOGNITION_NUMBER);
    }

    public static void clearProfilePrefs() {
        remove(ProfileFragment.KEY_CAR);
        remove(ProfileFragment.KEY_CAR_FILE);
        remove(ProfileFragment.KEY_CAR_COMPANY);
        remove(ProfileFragment.KEY_CAR_MODEL);
        remove(ProfileFragment.KEY_CAR_NUMBER);
        remove(ProfileFragment.KEY_CAR_VIN);
    }

    /**
     * Each save overload opens its own editor and applies it, so saving several keys costs one
     * write per key, and the writes are not applied as one unit.
     */
    public static void save(String key, String val) {
        GlobalApplication.getSharedPreferences()
                .edit()
                .putString(key, val)
                .apply();
    }

    public static void save(String key, boolean val) {
        GlobalApplication.getSharedPreferences()
                .edit()
                .putBoolean(key, val)
                .apply();
    }

    public static void save(String key, int val) {
        GlobalApplication.getSharedPreferences()
                .edit()
                .putInt(key, val)
                .apply();
    }

    public static void remove(String key) {
        GlobalApplication.getSharedPreferences()
                .edit()
                .remove(key)
                .apply();
    }

    public static boolean getBoolean(String key) {
        return GlobalApplication.getSharedPreferences().getBoolean(key, false);
    }

    public static long getLong(String key) {
        return GlobalApplication.getSharedPreferences().getLong(key, 0);
    }

    public static String getString(String key) {
        return GlobalApplication.getSharedPreferences().getString(key, "");
    }

    /**
     * Absent int keys read as -1 here, while getMileage and getLastOrder read them as 0.
     */
    public static int getInt(String key) {
        return GlobalApplication.getSharedPreferences().getInt(key, -1);
    }

}
