/*
 * Stand-in for the inspection backend (ti. and company.inspection-service.example, uploads.example)
 * and for the OpenStreetMap reverse geocoder, which can't be had here. One HTTPS server on
 * 127.0.0.1:443 with real state seeded from stubs/server/seed.json; the host names reach it
 * through the JVM hosts file stubs/hosts, its certificate is trusted through
 * stubs/server/truststore.p12. An inspector sets a verdict with POST /admin/verdict.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendStub {

    private static final String API = "/api/inner/car/v1/";
    private static BackendStub running;

    private final File dir;
    private final JSONObject seed;
    private final Map<String, JSONObject> accounts = new HashMap<>();
    /** token -> {login, expires, refresh} */
    private final Map<String, JSONObject> tokens = new HashMap<>();
    /** login -> inspections, the last one current */
    private final Map<String, List<JSONObject>> inspections = new HashMap<>();
    private HttpsServer server;

    private BackendStub(File dir) throws IOException, JSONException {
        this.dir = dir;
        seed = new JSONObject(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), StandardCharsets.UTF_8));
        JSONArray list = seed.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject account = list.getJSONObject(i);
            accounts.put(account.getString("login"), account);
        }
    }

    /** Starts the server once per JVM; later calls return the running one. */
    public static synchronized BackendStub start(File dir) throws Exception {
        if (running != null) return running;
        BackendStub stub = new BackendStub(dir);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "stub.p12"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        stub.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        stub.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        running = stub;
        return stub;
    }

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "stubs/server"));
        System.out.println("backend stand-in on https://127.0.0.1:443");
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        try {
            synchronized (this) {
                body = route(exchange);
            }
        } catch (HttpError e) {
            code = e.code;
            body = error(e.code, e.getMessage());
        } catch (Exception e) {
            code = 500;
            body = error(500, String.valueOf(e));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String error(int status, String message) {
        try {
            return new JSONObject().put("status", status).put("message", message).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    private static final class HttpError extends Exception {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private String route(HttpExchange ex) throws Exception {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        byte[] raw = readAll(ex.getRequestBody());

        if (path.startsWith("/admin/")) return admin(path, new JSONObject(new String(raw, StandardCharsets.UTF_8)));
        // Every request to a host starting with nominatim. is answered as a reverse lookup,
        // whatever its path, and reads only lat and lon. The public Nominatim service also serves
        // other endpoints, such as search, and takes further parameters.
        if (host.startsWith("nominatim.")) return reverse(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
        if (path.equals(API + "token") && method.equals("POST")) return token(new JSONObject(new String(raw, StandardCharsets.UTF_8)));

        String login = login(ex);
        JSONObject account = accounts.get(login);
        if (host.startsWith("company.") && path.equals(API + "car")) {
            String file = Base64.getEncoder().encodeToString(Files.readAllBytes(new File(dir, "car.png").toPath()));
            return body(new JSONObject().put("file", file).put("car", account.getJSONObject("car")));
        }
        if (path.equals(API + "car/mileage")) {
            if (method.equals("POST")) {
                account.put("mileage", Integer.parseInt(multipart(ex, raw).get("mileage").text()));
            }
            return body(account.getInt("mileage"));
        }
        if (path.equals(API + "trailers")) return body(account.getJSONArray("trailers"));
        if (path.equals(API + "scheme")) return body(scheme(account, query.get("preTrip")));
        if (path.equals(API + "place")) return body(nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon"))));
        if (path.equals(API + "ti/start")) {
            Map<String, Part> form = multipart(ex, raw);
            int mileage = Integer.parseInt(form.get("mileage").text());
            if (mileage < account.getInt("mileage")) throw new HttpError(400, "Пробег меньше текущего");
            account.put("mileage", mileage);
            JSONObject inspection = new JSONObject()
                    .put("inspectionTime", System.currentTimeMillis())
                    .put("timeZone", form.get("zoneId").text())
                    .put("preTrip", Boolean.parseBoolean(form.get("preTrip").text()))
                    .put("address", form.get("address").text())
                    .put("trailerId", form.containsKey("trailerId") ? form.get("trailerId").text() : JSONObject.NULL)
                    .put("status", "STARTED")
                    .put("media", new JSONArray());
            inspections.computeIfAbsent(login, k -> new ArrayList<>()).add(inspection);
            return body(scheme(account, form.get("preTrip").text()));
        }
        JSONObject current = current(login);
        if (path.equals(API + "ti/media")) {
            if (current == null) throw new HttpError(404, "Нет начатого тех. осмотра");
            Map<String, Part> form = multipart(ex, raw);
            Part file = form.get("files");
            current.getJSONArray("media").put(new JSONObject()
                    .put("stepOrder", Integer.parseInt(form.get("stepOrder").text()))
                    .put("name", file.filename).put("size", file.data.length));
            return body(JSONObject.NULL);
        }
        if (path.equals(API + "ti/end") || path.equals(API + "ti/cancel")) {
            if (current == null) throw new HttpError(404, "Нет начатого тех. осмотра");
            current.put("status", path.endsWith("end") ? "ENDED" : "CANCELLED");
            return body(JSONObject.NULL);
        }
        if (path.equals(API + "ti/result")) {
            if (current == null) return body(JSONObject.NULL);
            JSONObject result = new JSONObject();
            for (String key : new String[]{"inspectionTime", "resultTime", "timeZone", "allowed",
                    "masterFirstName", "masterLastName", "fingeprint", "comments"}) {
                result.put(key, current.opt(key));
            }
            return body(result);
        }
        throw new HttpError(404, "Не найдено: " + path);
    }

    /** The inspector's verdict on the account's last inspection, and token expiry for tests. */
    private String admin(String path, JSONObject request) throws Exception {
        String login = request.getString("login");
        if (path.equals("/admin/verdict")) {
            JSONObject current = current(login);
            if (current == null) throw new HttpError(404, "Нет тех. осмотра");
            current.put("allowed", request.getBoolean("allowed"))
                    .put("masterFirstName", request.getString("masterFirstName"))
                    .put("masterLastName", request.getString("masterLastName"))
                    .put("fingeprint", request.optString("fingerprint"))
                    .put("comments", request.optJSONArray("comments"))
                    .put("resultTime", request.optLong("resultTime", System.currentTimeMillis()));
            return body(current);
        }
        if (path.equals("/admin/expire")) {
            for (JSONObject token : tokens.values()) {
                if (token.getString("login").equals(login) && (request.optBoolean("refresh") || !token.getBoolean("refresh"))) {
                    token.put("expires", 0);
                }
            }
            return body(JSONObject.NULL);
        }
        if (path.equals("/admin/inspection")) {
            JSONObject current = current(login);
            return body(current == null ? JSONObject.NULL : current);
        }
        throw new HttpError(404, "Не найдено: " + path);
    }

    /** The account's own scheme of the trip type, else the common one. */
    private JSONObject scheme(JSONObject account, String preTrip) throws JSONException {
        JSONObject own = account.optJSONObject("schemes");
        return own != null && own.has(preTrip) ? own.getJSONObject(preTrip) : seed.getJSONObject("schemes").getJSONObject(preTrip);
    }

    private JSONObject current(String login) {
        List<JSONObject> list = inspections.get(login);
        return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private String token(JSONObject request) throws Exception {
        String login;
        if (request.has("refreshToken")) {
            JSONObject refresh = tokens.get(request.getString("refreshToken"));
            if (refresh == null || !refresh.getBoolean("refresh") || refresh.getLong("expires") < System.currentTimeMillis()) {
                throw new HttpError(401, "Сессия истекла");
            }
            login = refresh.getString("login");
        } else {
            login = request.getString("login");
            JSONObject account = accounts.get(login);
            if (account == null || !account.getString("password").equals(request.getString("password"))) {
                throw new HttpError(401, "Неверный логин или пароль");
            }
        }
        long accessTtl = seed.getLong("accessTtl");
        long refreshTtl = seed.getLong("refreshTtl");
        return body(new JSONObject()
                .put("accessToken", issue(login, false, accessTtl))
                .put("refreshToken", issue(login, true, refreshTtl))
                .put("expiresIn", accessTtl)
                .put("refreshExpiresIn", refreshTtl));
    }

    private String issue(String login, boolean refresh, long ttlSeconds) throws JSONException {
        String token = UUID.randomUUID().toString();
        tokens.put(token, new JSONObject().put("login", login).put("refresh", refresh)
                .put("expires", System.currentTimeMillis() + ttlSeconds * 1000));
        return token;
    }

    private String login(HttpExchange ex) throws Exception {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        JSONObject token = header == null || !header.startsWith("Bearer ") ? null : tokens.get(header.substring(7));
        if (token == null || token.getBoolean("refresh") || token.getLong("expires") < System.currentTimeMillis()) {
            throw new HttpError(401, "Требуется авторизация");
        }
        return token.getString("login");
    }

    private JSONObject nearest(double lat, double lon) throws JSONException {
        JSONArray places = seed.getJSONArray("places");
        JSONObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            double d = Math.hypot(place.getDouble("latitude") - lat, place.getDouble("longitude") - lon);
            if (d < bestDistance) {
                bestDistance = d;
                best = place;
            }
        }
        return best;
    }

    /**
     * The address is that of the nearest seeded place by plain coordinate distance, and lat and
     * lon echo the query as numbers. The public Nominatim service looks the point up in
     * OpenStreetMap data and returns the found object's own lat and lon as strings, along with
     * further fields this answer lacks.
     */
    private String reverse(double lat, double lon) throws JSONException {
        JSONObject place = nearest(lat, lon);
        return new JSONObject().put("lat", lat).put("lon", lon).put("display_name", place.getString("address")).toString();
    }

    private static String body(Object value) throws JSONException {
        return new JSONObject().put("body", value).toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static final class Part {
        String filename;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** The parts of a multipart/form-data body, by field name. */
    private static Map<String, Part> multipart(HttpExchange ex, byte[] raw) throws HttpError {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) throw new HttpError(400, "Ожидается multipart/form-data");
        byte[] boundary = ("--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        int pos = indexOf(raw, boundary, 0);
        while (pos >= 0) {
            int start = pos + boundary.length + 2;
            int next = indexOf(raw, boundary, start);
            if (next < 0) break;
            int headerEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(raw, start, headerEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            part.data = java.util.Arrays.copyOfRange(raw, headerEnd + 4, next - 2);
            String name = between(headers, "name=\"");
            part.filename = between(headers, "filename=\"");
            parts.put(name, part);
            pos = next;
        }
        return parts;
    }

    private static String between(String headers, String key) {
        int at = headers.indexOf(key);
        if (at < 0) return null;
        int from = at + key.length();
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
