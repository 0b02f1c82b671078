/*
 * Turns JSON response strings into app model objects, and model objects back into JSON strings.
 * Readers take the payload from a top-level "body" key, and toCar also accepts an unwrapped
 * object. They test optional keys with isNull first, so a missing or JSON-null key leaves the
 * model's default in place. toCar, toResult and toPlace catch JSONException and return whatever
 * was filled before the error, while the other readers and the writers let it reach the caller.
 * Writers copy getter values into a fresh JSONObject under keys from Scheme and StepScheme
 * constants or literal strings.
 */
package ru.quadaren.client.utils;

import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quadaren.client.Car;
import ru.quadaren.client.Comment;
import ru.quadaren.client.Place;
import ru.quadaren.client.Trailer;
import ru.quadaren.client.remote.TokenResponse;
import ru.quadaren.client.storage.Scheme;
import ru.quadaren.client.storage.StepScheme;
import ru.quadaren.client.storage.result.TiResult;

public class JsonConverter {
    private static final String TAG = "TI24_JSON_CONVERT";
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy_hh-mm");

    public static Car toCar(final String str) {
        Car car = new Car();
        try {
            JSONObject jo = new JSONObject(str);

            // When "body" is absent or null, the fields are read from the top-level object itself,
            // so both wrapped and bare car objects work.
            if (!jo.isNull("body")) {
                jo = jo.getJSONObject("body");
            }

            if (!jo.isNull("file")) {
                car.setFile(jo.getString("file"));
            }

            if (!jo.isNull("car")) {

                JSONObject joCar = jo.getJSONObject("car");

                if (!joCar.isNull("company")) {
                    // Only the nested company's "title" is kept. A company object without a title
                    // throws here, and the catch below returns the car without model, vin or
                    // number, even if they were present.
                    car.setCompany(joCar.getJSONObject("company").getString("title"));
                }

                if (!joCar.isNull("model")) {
                    car.setModel(joCar.getString("model"));
                }

                if (!joCar.isNull("vin")) {
                    car.setVin(joCar.getString("vin"));
                }

                if (!joCar.isNull("number")) {
                    car.setNumber(joCar.getString("number"));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "error", e);
            Log.w(TAG, "JSONException:", e);
        }
        return car;
    }

    /**
     * A missing or null "body" yields an empty list. Each element needs an "id", and one element
     * without it throws out of the method, so no partial list is returned; number, brand and model
     * are optional.
     */
    public static List<Trailer> toTrailers(final String str) throws JSONException {
        List<Trailer> trailers = new ArrayList<>();
        JSONObject jo = new JSONObject(str);

        if (jo.isNull("body")) {
            return trailers;
        }

        JSONArray ja = jo.getJSONArray("body");
        for (int i = 0; i < ja.length(); i++) {
            JSONObject joTrailer = ja.getJSONObject(i);

            Trailer trailer = new Trailer();
            trailer.setId(joTrailer.getLong("id"));

            if (!joTrailer.isNull("number")) {
                trailer.setNumber(joTrailer.getString("number"));
            }

            if (!joTrailer.isNull("brand")) {
                trailer.setBrand(joTrailer.getString("brand"));
            }

            if (!joTrailer.isNull("model")) {
                trailer.setModel(joTrailer.getString("model"));
            }

            trailers.add(trailer);
        }

        Log.d(TAG, "toTrailers: " + trailers);
        return trailers;
    }

    /**
     * Both a missing "body" and a body of 0 give 0. For example, {"body":12345} returns 12345, and
     * a body that isn't a number throws JSONException.
     */
    public static int toMileage(final String str) throws JSONException {
        JSONObject jo = new JSONObject(str);

        if (jo.isNull("body")) {
            return 0;
        }

        return jo.getInt("body");
    }

    /**
     * All four body fields are required; if any is missing the JSONException propagates and no
     * TokenResponse is returned.
     */
    public static TokenResponse toTokenResponse(String str) throws JSONException {
        JSONObject jo = new JSONObject(str);
        TokenResponse tokenResponse = new TokenResponse();

        JSONObject joBody = jo.getJSONObject("body");
        tokenResponse.setAccessToken(joBody.getString("accessToken"));
        tokenResponse.setRefreshToken(joBody.getString("refreshToken"));
        tokenResponse.setExpiresIn(joBody.getLong("expiresIn"));
        tokenResponse.setRefreshExpiresIn(joBody.getLong("refreshExpiresIn"));

        return tokenResponse;
    }

    /**
     * Three outcomes are possible. A missing or null "body" returns null, a parse error part-way
     * returns the partly filled result, and otherwise every present field is set. For example,
     * {"body":{"allowed":true}} gives a result with only allowed set.
     */
    public static TiResult toResult(String str) {
        Log.d(TAG, ">>> toResult: " + str);
        TiResult result = new TiResult();
        try {
            JSONObject jo = new JSONObject(str);
            if (!jo.isNull("body")) {
                JSONObject body = jo.getJSONObject("body");

                Log.d(TAG, "toResult body: " + body);

                if (!body.isNull("inspectionTime")) {
                    result.setInspectionTime(body.getLong("inspectionTime"));
                }

                if (!body.isNull("resultTime")) {
                    result.setResultTime(body.getLong("resultTime"));
                }

                if (!body.isNull("timeZone")) {
                    result.setTimeZone(body.getString("timeZone"));
                }

                if (!body.isNull("allowed")) {
                    result.setAllowed(body.getBoolean("allowed"));
                }

                if (!body.isNull("masterFirstName")) {
                    result.setMasterFirstName(body.getString("masterFirstName"));
                }

                if (!body.isNull("masterLastName")) {
                    result.setMasterLastName(body.getString("masterLastName"));
                }

                if (!body.isNull("fingeprint")) {
                    result.setFingerprint(body.getString("fingeprint"));
                }

                // If getComments throws, the catch below leaves comments unset, while the fields
                // read before it keep their values.
                if (!body.isNull("comments")) {
                    result.setComments(getComments(body.getJSONArray("comments")));
                }
            } else {
                return null;
            }
        } catch (JSONException e) {
            Log.e(TAG, "error", e);
            Log.w(TAG, "JSONException:", e);
        }
        return result;
    }

    /**
     * Each step gets only order, title, hint, step type and time. File names and the current flag
     * are written only by fromStep.
     */
    public static String fromScheme(Scheme scheme) throws JSONException {
        JSONObject body = new JSONObject();
        body.put(Scheme.TIME, scheme.getTime());

        JSONArray ja = new JSONArray();
        for (StepScheme stepScheme : scheme.getStepSchemes()) {
            JSONObject jo = new JSONObject();

            jo.put(StepScheme.ORDER, stepScheme.getOrder());
            jo.put(StepScheme.TITLE, stepScheme.getTitle());
            jo.put(StepScheme.HINT, stepScheme.getHint());
            jo.put(StepScheme.STEP_TYPE, stepScheme.getStepType());
            jo.put(StepScheme.TIME, stepScheme.getTime());

            ja.put(jo);
        }
        body.put(Scheme.STEP_SCHEMES, ja);

        return body.toString();
    }

    /**
     * Writes the full step state, adding both file names and the current flag to the five fields
     * used by fromScheme.
     */
    public static String fromStep(StepScheme stepScheme) throws JSONException {
        JSONObject jo = new JSONObject();

        jo.put(StepScheme.ORDER, stepScheme.getOrder());
        jo.put(StepScheme.TITLE, stepScheme.getTitle());
        jo.put(StepScheme.HINT, stepScheme.getHint());
        jo.put(StepScheme.STEP_TYPE, stepScheme.getStepType());
        jo.put(StepScheme.TIME, stepScheme.getTime());
        jo.put(StepScheme.FILE_NAME, stepScheme.getFileName());
        jo.put(StepScheme.SMALL_FILE_NAME, stepScheme.getSmallFileName());
        jo.put(StepScheme.CURRENT, stepScheme.isCurrent());

        return jo.toString();
    }

    /**
     * Produces a flat object with no "body" wrapper. toPlace reads these keys from inside "body",
     * so a string from here must be wrapped before toPlace can read it back; otherwise toPlace
     * returns an empty Place.
     */
    public static String fromPlace(Place place) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("id", place.getId());
        body.put("title", place.getTitle());
        body.put("address", place.getAddress());
        body.put("latitude", place.getLatitude());
        body.put("longitude", place.getLongitude());
        body.put("ssid", place.getSsid());
        body.put("password", place.getPassword());

        return body.toString();
    }

    /**
     * "body" is required here: without it the JSONException is caught and an empty Place is
     * returned. Empty strings for title, address, ssid and password are skipped like nulls, so
     * {"body":{"id":7,"title":""}} gives id 7 with the title left at its default.
     */
    public static Place toPlace(String str) {
        Log.d(TAG, "toPlace str: " + str);
        Place place = new Place();
        try {
            JSONObject jo = new JSONObject(str);
            jo = jo.getJSONObject("body");
            if (!jo.isNull("id")) {
                place.setId(jo.getLong("id"));
            }

            if (!jo.isNull("title")) {
                if (!TextUtils.isEmpty(jo.getString("title"))) {
                    place.setTitle(jo.getString("title"));
                }
            }

            if (!jo.isNull("address")) {
                if (!TextUtils.isEmpty(jo.getString("address"))) {
                    place.setAddress(jo.getString("address"));
                }
            }

            if (!jo.isNull("latitude")) {
                place.setLatitude(jo.getDouble("latitude"));
            }

            if (!jo.isNull("longitude")) {
                place.setLongitude(jo.getDouble("longitude"));
            }

            if (!jo.isNull("ssid")) {
                if (!TextUtils.isEmpty(jo.getString("ssid"))) {
                    place.setSsid(jo.getString("ssid"));
                }
            }

            if (!jo.isNull("password")) {
                if (!TextUtils.isEmpty(jo.getString("password"))) {
                    place.setPassword(jo.getString("password"));
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "error", e);
            Log.w(TAG, "JSONException:", e);
        }
        return place;
    }

    /**
     * Every array element becomes a Comment, even one with no usable fields, so the list length
     * equals the array length. An element that isn't an object throws, and the exception goes to
     * toResult.
     */
    private static List<Comment> getComments(JSONArray commentsJa) throws JSONException {
        Log.d(TAG, ">> getComments: " + commentsJa.toString());
        List<Comment> comments = new ArrayList<>();
        for (int i = 0; i < commentsJa.length(); i++) {
            JSONObject jo = commentsJa.getJSONObject(i);
            Comment comment = new Comment();

            if (!jo.isNull("stepTitle")) {
                if (!TextUtils.isEmpty(jo.getString("stepTitle"))) {
                    comment.setStepTitle(jo.getString("stepTitle"));
                }
            }

            if (!jo.isNull("text")) {
                if (!TextUtils.isEmpty(jo.getString("text"))) {
                    comment.setText(jo.getString("text"));
                }
            }

            comments.add(comment);
        }
        Log.d(TAG, "<< getComments: " + comments);
        return comments;
    }
}
