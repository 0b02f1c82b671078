/*
 * Implements the remote service calls over the shared authenticated OkHttp client. Each public
 * method builds a URL from the API constants and sends it through get, post or a custom multipart
 * request. The read methods hand the response body text to a converter that parses it into a
 * domain object. All requests go through execute, which logs the call, turns error responses into
 * RemoteException via Http.body, and converts IO failures into OfflineException when the device is
 * offline. The instance is created on first access and remembered in a static field.
 */
package ru.quadaren.client.remote.java;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.List;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;

import ru.quadaren.client.Car;
import ru.quadaren.client.Place;
import ru.quadaren.client.TiType;
import ru.quadaren.client.Trailer;
import ru.quadaren.client.remote.API;
import ru.quadaren.client.remote.OfflineException;
import ru.quadaren.client.remote.RemoteException;
import ru.quadaren.client.remote.RemoteResponse;
import ru.quadaren.client.remote.RemoteService;
import ru.quadaren.client.remote.http.Http;
import ru.quadaren.client.storage.Scheme;
import ru.quadaren.client.storage.SchemeConverter;
import ru.quadaren.client.storage.result.TiResult;
import ru.quadaren.client.utils.JsonConverter;
import ru.quadaren.client.utils.PrefsUtils;

/**
 * Сетевые запросы к серверу.
 * Синглтон.
 * /api/inner/car/v1
 */

public class JavaRemoteService implements RemoteService {

    private static final String TAG = "TI24_SERV_REMOTE";

    /**
     * Fallback content type for uploaded files whose name maps to no known type.
     */
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");
    /**
     * Zero-length body reused for POST calls that send no data, since OkHttp's post needs a body
     * object.
     */
    private static final RequestBody EMPTY = RequestBody.create(new byte[0], null);

    private static JavaRemoteService self;

    /**
     * The constructor registers itself as the stored instance, so getInstance returns it on later
     * calls.
     */
    private JavaRemoteService() {
        self = this;
    }

    public static JavaRemoteService getInstance() {
        return self == null ? new JavaRemoteService() : self;
    }


    @Override
    public Scheme getScheme() throws IOException, RemoteException, OfflineException, JSONException {
        // The preTrip flag becomes the literal true or false in the query, for example
        // scheme?preTrip=true for a pre-trip inspection.
        return SchemeConverter.toScheme(get(
                Http.tiUrl(API.CAR_SCHEME + (PrefsUtils.getTiType() == TiType.PRE_TRIP))));
    }

    /**
     * GET /api/inner/car/v1/place?lat={широта}&lon={долгота}
     *
     * @param lat широта
     * @param lon долгота
     * @return место обследования
     */
    @Override
    public Place findPlace(double lat, double lon) throws RemoteException, OfflineException, IOException, JSONException {
        // Coordinates are appended with Java's default double formatting, for example
        // lat=55.75&lon=37.62.
        return JsonConverter.toPlace(get(
                Http.tiUrl(API.PLACE + "lat=" + lat + "&lon=" + lon)));
    }


    @Override
    public Car getProfile() throws RemoteException, OfflineException, IOException, JSONException {
        // Profile is the only call sent to the company host; the others go to the inspection host.
        return JsonConverter.toCar(get(Http.companyUrl(API.PROFILE)));
    }

    @Override
    public int getMileage() throws OfflineException, IOException, RemoteException, JSONException {
        return JsonConverter.toMileage(get(Http.tiUrl(API.MILEAGE)));
    }

    /**
     * POST /api/inner/car/v1/car/mileage
     */
    public void updateMileage(int mileage) throws RemoteException, OfflineException, IOException {
        // The response body is discarded, so only a failure reaches the caller, as an exception.
        execute(new Request.Builder()
                .url(Http.tiUrl(API.MILEAGE))
                .header("Accept", "application/json")
                .post(new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("mileage", "" + mileage)
                        .build())
                .build());
    }

    @Override
    public List<Trailer> getTrailers() throws OfflineException, IOException, RemoteException, JSONException {
        return JsonConverter.toTrailers(get(Http.tiUrl(API.TRAILERS)));
    }

    @Override
    public TiResult getLastResult() throws RemoteException, OfflineException, IOException, JSONException {
        return JsonConverter.toResult(get(Http.tiUrl(API.RESULT)));
    }

    /**
     * POST /api/inner/car/v1/ti/start
     * <p>
     * Поля формы: zoneId, longitude, latitude, address, recognizedText, preTrip, mileage,
     * file (фото одометра) и, если задан, trailerId.
     */
    @Override
    public Scheme start(File mileageFile, int mileage, Long trailerId) throws IOException, RemoteException, JSONException, OfflineException {

        boolean preTrip = PrefsUtils.getTiType() == TiType.PRE_TRIP;

        // Location, address and recognized text come from values saved in preferences, read at
        // call time.
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("zoneId", TimeZone.getDefault().getID())
                .addFormDataPart("longitude", "" + PrefsUtils.getLongitude())
                .addFormDataPart("latitude", "" + PrefsUtils.getLatitude())
                .addFormDataPart("address", PrefsUtils.getAddress())
                .addFormDataPart("recognizedText", PrefsUtils.getRecognitionNumber())
                .addFormDataPart("preTrip", "" + preTrip)
                .addFormDataPart("mileage", "" + mileage)
                .addFormDataPart("file",
                        mileageFile.getName(),
                        RequestBody.create(mileageFile, contentType(mileageFile)));

        // A null trailer leaves this part out entirely rather than sending an empty value.
        if (trailerId != null) {
            multipartBuilder.addFormDataPart("trailerId", "" + trailerId);
        }
        MultipartBody requestBody = multipartBuilder.build();

        // The start response carries the inspection scheme, parsed the same way as in getScheme.
        return SchemeConverter.toScheme(
                execute(new Request.Builder()
                        .url(Http.tiUrl(API.START))
                        .header("Accept", "application/json")
                        .post(requestBody)
                        .build()));
    }

    /**
     * POST /api/inner/car/v1/ti/end
     *
     * @return ответ сервера на запрос
     */
    @Override
    public RemoteResponse<?> end() throws RemoteException, OfflineException, IOException {
        // The response body is ignored and null is returned, so callers learn of success only by
        // the absence of an exception.
        post(Http.tiUrl(API.TI_END));
        return null;
    }

    /**
     * POST /api/inner/car/v1/ti/cancel
     *
     * @return ответ сервера на запрос
     */
    public RemoteResponse<?> cancel() throws RemoteException, OfflineException, IOException {
        // Same contract as end: failure throws, success returns null.
        post(Http.tiUrl(API.TI_CANCEL));
        return null;
    }


    private String get(String url) throws RemoteException, OfflineException, IOException{
        return execute(new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .get()
                .build());
    }

    private String post(String url) throws RemoteException, OfflineException, IOException{
        return execute(new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .post(EMPTY)
                .build());
    }


    private String execute(Request request) throws RemoteException, OfflineException, IOException{
        Log.d(TAG, request.method() + " " + request.url());
        // Try-with-resources closes the response after its body is read, freeing the connection
        // even when Http.body throws.
        try (Response response = Http.api().newCall(request).execute()) {
            return Http.body(response);
        } catch (IOException e) {
            Log.e(TAG, "error", e);
            // When a connection is reported, the original IOException is rethrown unchanged, for
            // example a timeout on a live network.
            OfflineException offline = Http.asOffline(e);
            if (offline != null) throw offline;
            throw e;

        } catch (RemoteException e) {
            Log.e(TAG, "error", e);
            throw e;
        }
    }

    /**
     * Guesses the type from the file extension, for example a .jpg name gives image/jpeg; unknown
     * or unparsable names fall back to octet-stream.
     */
    private static MediaType contentType(File file) {
        String name = URLConnection.guessContentTypeFromName(file.getName());
        MediaType type = name == null ? null : MediaType.parse(name);
        return type == null ? OCTET_STREAM : type;
    }


}
