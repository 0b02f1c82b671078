package ru.quadaren.client.storage.result;

import android.os.Parcel;
import android.util.Base64;

import ru.quadaren.client.GlobalApplication;

/**
 * Keeps the last inspection result in the TI preferences, so a later screen and a restart find it.
 */
public class TiResultStorage {

    private static final String KEY_RESULT = "ti_result";

    /** A null result (no inspection yet) removes the saved one. */
    public static void saveResult(TiResult result) {
        if (result == null) {
            GlobalApplication.getTiPreferences().edit().remove(KEY_RESULT).apply();
            return;
        }
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        String value = Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
        parcel.recycle();
        GlobalApplication.getTiPreferences().edit().putString(KEY_RESULT, value).apply();
    }

    /** The saved result, or null when none was saved. */
    public static TiResult getResult() {
        String value = GlobalApplication.getTiPreferences().getString(KEY_RESULT, null);
        if (value == null) return null;
        byte[] bytes = Base64.decode(value, Base64.NO_WRAP);
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        TiResult result = TiResult.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return result;
    }
}
