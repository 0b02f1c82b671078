/*
 * Collects the URL parts for the inspection service: a scheme, two hosts and endpoint paths built
 * on the shared API prefix, which callers join into full URLs.
 */
package ru.quadaren.client.remote;

public interface API {
    String SCHEME = "https://";

    String DOMAIN_TI = "ti.inspection-service.example";
    String DOMAIN_COMPANY = "company.inspection-service.example";

    String API = "/api/inner/car/v1/";

    /**
     * Ends with an open query parameter, so callers append true or false.
     */
    String CAR_SCHEME = API + "scheme?preTrip=";
    String PLACE = API + "place?";
    String PROFILE = API + "car";
    String MILEAGE = API + "car/mileage";
    String TRAILERS = API + "trailers";
    String RESULT = API + "ti/result";


    String START = API + "ti/start";
    String MEDIA = API + "ti/media";
    String TI_END = API + "ti/end";
    String TI_CANCEL = API + "ti/cancel";


    String KEY_HOST = "host";
    String KEY_PORT = "port";
    String TOKEN = API + "token";

}
