/*
 * Keeps the active place and scheme in static fields and persists them to the preferences from
 * GlobalApplication.getTiPreferences. The place is stored as JSON under "place", the scheme's time
 * and step count as ints, and each step as JSON under "step" plus its order. The getters load
 * lazily from preferences when the cache is empty. init replaces the cache without writing
 * anything, so saveScheme must follow for the data to persist. Writes use apply, which returns
 * before the data reaches disk.
 */
package ru.quadaren.client.storage;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

import ru.quadaren.client.GlobalApplication;
import ru.quadaren.client.Place;
import ru.quadaren.client.utils.JsonConverter;

public class TiStorage {

    private static final String TAG = "TI24_DATA_INIT";

    public static final String KEY_SCHEME_TIME = "scheme_time";
    public static final String KEY_SCHEME_STEPS = "scheme_steps";
    public static final String KEY_STEP = "step";
    public static final String KEY_PLACE = "place";

    private static Place place;
    private static Scheme scheme;
    private static List<StepScheme> steps;

    /**
     * steps and scheme share one list, so the sort done by getSteps also reorders the scheme's
     * steps.
     */
    public static List<StepScheme> init(Scheme scheme) {
        TiStorage.scheme = scheme;
        steps = scheme.getStepSchemes();
        Log.d(TAG, "steps: " + steps);
        return steps;
    }

    /**
     * Reloads when the cache is null or empty, then sorts the cached list in place on every call.
     */
    public static List<StepScheme> getSteps() {
        if (steps == null || steps.isEmpty()) {
            scheme = TiStorage.loadScheme();
            Log.d(TAG, ">> getSteps scheme: " + scheme);
            steps = scheme.getStepSchemes();
        }
        Collections.sort(steps);
        Log.d(TAG, "steps: " + steps);
        return steps;
    }

    public static Scheme getScheme() {
        if (scheme == null) {
            scheme = TiStorage.loadScheme();
            steps = scheme.getStepSchemes();
        }
        return scheme;
    }

    /**
     * When nothing is stored this returns null, and the load is tried again on the next call.
     */
    public static Place getPlace() {
        if (place == null) {
            place = loadPlace();
        }
        return place;
    }

    public static void savePlace(Place place) {

        String json = null;
        try {
            json = JsonConverter.fromPlace(place);
        } catch (JSONException e) {
            Log.e(TAG, "error ", e);
        }

        // If conversion fails, json is null, and putting null removes any stored place.
        save(KEY_PLACE, json);
    }

    /**
     * This uses the cached scheme, so init or getScheme must have set it first. Keys of steps that
     * are not in this scheme stay in place and, if their orders are consecutive, are loaded again;
     * clear removes them.
     */
    public static void saveScheme() {
        SharedPreferences.Editor editor = GlobalApplication.getTiPreferences().edit();
        editor.putInt(KEY_SCHEME_TIME, scheme.getTime());
        editor.putInt(KEY_SCHEME_STEPS, scheme.getStepSchemes().size());
        editor.apply();
        for (StepScheme stepScheme : scheme.getStepSchemes()) {
            saveStep(stepScheme);
        }
    }

    /**
     * Removes every Ti entry, including the place, but leaves the static caches unchanged.
     */
    public static void clear() {
        SharedPreferences.Editor editor = GlobalApplication.getTiPreferences().edit();
        editor.clear();
        editor.apply();
    }

    private static void saveStep(StepScheme stepScheme) {
        String step = null;
        try {
            step = JsonConverter.fromStep(stepScheme);
        } catch (JSONException e) {
            Log.e(TAG, "error ", e);
        }

        // Order 4 is stored under "step4". When conversion fails a null value is put, which
        // SharedPreferences treats as removing the key.
        save(KEY_STEP + stepScheme.getOrder(), step);
    }

    private static void save(String key, String val) {
        SharedPreferences.Editor editor = GlobalApplication.getTiPreferences().edit();
        editor.putString(key, val);
        editor.apply();
    }

    private static Place loadPlace() {
        String json = GlobalApplication.getTiPreferences().getString(KEY_PLACE, "");
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        return JsonConverter.toPlace(json);
    }

    private static StepScheme loadStep(int order) {
        String json = GlobalApplication.getTiPreferences().getString(KEY_STEP + order, "");
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        return SchemeConverter.toStep(json);
    }

    private static Scheme loadScheme() {
        // 300 is used when no time has ever been saved.
        int time = GlobalApplication.getTiPreferences().getInt(KEY_SCHEME_TIME, 300);

        Scheme scheme = new Scheme();
        scheme.setTime(time);

        // steps are stored under consecutive orders starting at 1
        List<StepScheme> schemes = new ArrayList<>();
        // At most 99 steps are read, and reading stops at the first missing key, so a step stored
        // after a gap is never reached. The saved step count is not consulted.
        for (int i = 1; i < 100; i++) {
            StepScheme step = loadStep(i);
            if (step == null) {
                break;
            }
            schemes.add(step);
        }

        scheme.setStepSchemes(schemes);

        return scheme;
    }
}
