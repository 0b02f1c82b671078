/*
 * Turns JSON text into Scheme and StepScheme objects with org.json. toScheme unwraps a "body"
 * object and hands its step array to getSteps. toStep reads one standalone step, including the
 * file name and current fields that getSteps skips. Both public methods catch and log
 * JSONException, so callers get a partly filled or empty object rather than an exception. An
 * unknown step type name makes StepType.valueOf throw IllegalArgumentException, which is not
 * caught here.
 */
package ru.quadaren.client.storage;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quadaren.client.StepType;

public class SchemeConverter {

    private static final String TAG = "TI24_SCHEME_JSON";

    /**
     * Text that is not a JSON object returns the empty Scheme created first. A parsed object with
     * "body" missing or null returns null. A failure partway through the body returns the Scheme
     * filled up to that field.
     */
    public static Scheme toScheme(String jsonStr) {
        Log.d(TAG, ">>> toScheme: " + jsonStr);

        Scheme scheme = new Scheme();
        try {
            JSONObject result = new JSONObject(jsonStr);
            // The reference is cleared only after parsing succeeds, which is what separates the
            // null result from the empty one.
            scheme = null;
            if (!result.isNull("body")) {
                scheme = new Scheme();
                JSONObject json = result.getJSONObject("body");
                Log.d(TAG, "toScheme body: " + json);
                if (!json.isNull(Scheme.TIME)) {
                    scheme.setTime(json.getInt(Scheme.TIME));
                }
                if (!json.isNull(Scheme.STEP_SCHEMES)) {
                    scheme.setStepSchemes(getSteps(json.getJSONArray(Scheme.STEP_SCHEMES)));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "error", e);
            Log.w(TAG, "JSONException:", e);
        }

        return scheme;
    }

    /**
     * Every key is optional. isNull treats a missing key and a JSON null the same way, and empty
     * strings leave their field unset.
     */
    public static StepScheme toStep(String jsonStr) {
        Log.d(TAG, "toStep str: " + jsonStr);

        StepScheme stepScheme = new StepScheme();
        try {
            JSONObject json = new JSONObject(jsonStr);
            if (!json.isNull(StepScheme.ORDER)) {
                stepScheme.setOrder(json.getInt(StepScheme.ORDER));
            }
            if (!json.isNull(StepScheme.TITLE)) {
                if (!TextUtils.isEmpty(json.getString(StepScheme.TITLE))) {
                    stepScheme.setTitle(json.getString(StepScheme.TITLE));
                }
            }
            if (!json.isNull(StepScheme.HINT)) {
                if (!TextUtils.isEmpty(json.getString(StepScheme.HINT))) {
                    stepScheme.setHint(json.getString(StepScheme.HINT));
                }
            }
            if (!json.isNull(StepScheme.TIME)) {
                stepScheme.setTime(json.getInt(StepScheme.TIME));
            }
            if (!json.isNull(StepScheme.FILE_NAME)) {
                if (!TextUtils.isEmpty(json.getString(StepScheme.FILE_NAME))) {
                    stepScheme.setFileName(json.getString(StepScheme.FILE_NAME));
                }
            }
            if (!json.isNull(StepScheme.SMALL_FILE_NAME)) {
                if (!TextUtils.isEmpty(json.getString(StepScheme.SMALL_FILE_NAME))) {
                    stepScheme.setSmallFileName(json.getString(StepScheme.SMALL_FILE_NAME));
                }
            }
            if (!json.isNull(StepScheme.CURRENT)) {
                stepScheme.setCurrent(json.getBoolean(StepScheme.CURRENT));
            }

            // The step type is read last, and setStepType rebuilds fileName and smallFileName from
            // order and type. So any file names read above are replaced whenever a step type is
            // present; for order 3 and VIDEO they become step_3.mp4 and step_3small.jpg.
            if (!json.isNull(StepScheme.STEP_TYPE)) {
                if (!TextUtils.isEmpty(json.getString(StepScheme.STEP_TYPE))) {
                    stepScheme.setStepType(StepType.valueOf(json.getString(StepScheme.STEP_TYPE)));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "error", e);
            Log.w(TAG, "JSONException:", e);
        }

        return stepScheme;
    }


    /**
     * Steps keep the array's order and are not sorted, and a JSONException propagates to toScheme.
     * File names are set only through setStepType, so a step without a type keeps null names, and
     * current stays false.
     */
    private static List<StepScheme> getSteps(JSONArray jsonSteps) throws JSONException {
        Log.d(TAG, ">> getSteps: " + jsonSteps.toString());

        List<StepScheme> stepSchemes = new ArrayList<>();

        for (int i = 0; i < jsonSteps.length(); i++) {
            JSONObject json = jsonSteps.getJSONObject(i);
            StepScheme stepScheme = new StepScheme();
            if (!json.isNull(StepScheme.ORDER)) {
                stepScheme.setOrder(json.getInt(StepScheme.ORDER));
            }
            if (!json.isNull(StepScheme.TITLE)) {
                if (!TextUtils.isEmpty(json.getString(StepScheme.TITLE))) {
                    stepScheme.setTitle(json.getString(StepScheme.TITLE));
                }
            }
            if (!json.isNull(StepScheme.HINT)) {
                if (!TextUtils.isEmpty(json.getString(StepScheme.HINT))) {
                    stepScheme.setHint(json.getString(StepScheme.HINT));
                }
            }
            if (!json.isNull(StepScheme.TIME)) {
                stepScheme.setTime(json.getInt(StepScheme.TIME));
            }
            if (!json.isNull(StepScheme.STEP_TYPE)) {
                if (!TextUtils.isEmpty(json.getString(StepScheme.STEP_TYPE))) {
                    stepScheme.setStepType(StepType.valueOf(json.getString(StepScheme.STEP_TYPE)));
                }
            }
            stepSchemes.add(stepScheme);
        }

        return stepSchemes;
    }
}
