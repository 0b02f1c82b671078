/*
 * Static helpers for JSON REST calls made over HttpURLConnection. They open a plain or
 * certificate-pinned HTTPS connection, set JSON request headers (with or without a bearer token)
 * and write a UTF-8 body. They then check the response status, turning any status other than 200
 * or 201 into a RemoteException, and read response bodies. Headers must be filled before
 * writeToStream, because opening the output stream sends the request. A checkStatusError overload
 * runs before the caller reads the success body with readStream. No state is shared; each method
 * works only on the connection or stream passed in.
 */
package ru.quadaren.client.remote.java;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quadaren.client.GlobalApplication;
import ru.quadaren.client.remote.RemoteException;

/**
 * handler of requests thogh java  Restful service client
 */
public abstract class HttpHandler {

    private final static String TAG="TI24_HTTP_HANDLER";


    /**
     * Only 200 and 201 pass. A 401 throws a fixed credentials message with code 401 before any
     * body is read. Any other status reads the error body and expects JSON such as
     * {"message":"...","status":400}, whose fields become the exception's message and code. If the
     * body is not JSON or lacks either key, the raw body text and the HTTP status code are used
     * instead.
     */
    public static void checkStatusError(final HttpURLConnection conn) throws IOException, RemoteException {
        Log.i(TAG, "checkStatusError >>");
        if (conn.getResponseCode() != HttpURLConnection.HTTP_CREATED && conn.getResponseCode() != HttpURLConnection.HTTP_OK ) {
            {  Log.i(TAG, "checkStatusError  getResponseCode " + conn.getResponseCode());

                if(conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED ){
                    throw new RemoteException("Неверные учетные данные!", HttpURLConnection.HTTP_UNAUTHORIZED );
                }

                String result = readStream(conn.getErrorStream());

                Log.i(TAG, "getErrorStream " + result);
                try {
                    final JSONObject jo = new JSONObject(result);
                    throw new RemoteException(jo.getString("message"), jo.getInt("status") );
                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    throw new RemoteException(result, conn.getResponseCode());
                }
            }

        }
    }

    /**
     * Joins lines read with the platform default charset and appends '\n' after each one, so
     * "a\nb" comes back as "a\nb\n" and an empty stream as "". The stream is closed in every case;
     * an IOException is reported to Crashlytics and rethrown.
     */
    public static String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(is));
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            throw e;
        }finally {
            is.close();
        }
        return sb.toString();
    }


    /**
     * Same 200/201 rule but without the 401 shortcut. The error stream is read for logging and as
     * a fallback, while the message and status are parsed from the caller's result string. If
     * result is not JSON with both keys, the exception carries the error-stream text and the HTTP
     * status code.
     */
    public static void checkStatusError(final HttpURLConnection conn, String result) throws IOException, RemoteException {
        Log.i(TAG, "checkStatusError >>"+  result);
        if (conn.getResponseCode() != HttpURLConnection.HTTP_CREATED && conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            {Log.i(TAG, "getResponseCode " + conn.getResponseCode());

            String  errorResult = readStream(conn.getErrorStream());

            Log.i(TAG, "getErrorStream " + errorResult);
            Log.i(TAG, "getresult " + result);
            try {
                final JSONObject jo = new JSONObject(result);
                throw new RemoteException(jo.getString("message"), jo.getInt("status") );
            } catch (JSONException e) {
                e.printStackTrace();
                throw new RemoteException(errorResult, conn.getResponseCode());
            }}
        }
    }



    /**
     * setDoOutput must come before getOutputStream. The body is encoded as UTF-8, and close() also
     * closes the connection's output stream, so this can be called once per connection. The
     * response is left for the caller.
     */
    public static void writeToStream(HttpURLConnection connection, String data) throws IOException{
        connection.setDoOutput(true);
        Writer wr = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8));
        wr.write(data);
        wr.flush();
        wr.close();

    }

    /**
     * The token is concatenated as given, so a null token yields the header value "Bearer null".
     */
    public static void fillRequestHeadersOauth(HttpURLConnection  conn, String token) {
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty( "Authorization", "Bearer " + token);
    }

    /**
     * Sends no Authorization header and accepts any response type.
     */
    public static void fillRequestHeadersToken(HttpURLConnection  conn) {
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "*/*");
    }



    public static HttpsURLConnection setUpHttpsConnection(String urlString) {
        try {
            URL url = new URL(urlString);
            return (HttpsURLConnection) url.openConnection();
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.e(TAG, "Failed to establish SSL connection to server: " + ex);
            return null;
        }
    }



    /**
     * Trusts only the CA certificate loaded from the app asset cert.crt, and only for this
     * connection. Any failure (missing asset, unparsable certificate, non-HTTPS URL) is logged and
     * gives null.
     */
    public static HttpsURLConnection setUpSelfSignedHttpsConnection(String urlString) {
        try {
            // Load CAs from an InputStream
            // (could be from a resource or ByteArrayInputStream or ...)
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput =
                    new BufferedInputStream( GlobalApplication.getAppContext().getResources().getAssets().open("cert.crt"));
            Certificate ca = cf.generateCertificate(caInput);
            System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with nulls creates an empty keystore; setCertificateEntry throws if the
            // keystore was never loaded.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ti24", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // selects the default source.
            context.init(null, tmf.getTrustManagers(), null);

            URL url = new URL(urlString);

            final HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            // Delegates to the default verifier, so the server hostname must still match the
            // pinned certificate.
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            };

            // Set on this connection only, leaving the process-wide default socket factory
            // untouched.
            urlConnection.setSSLSocketFactory(context.getSocketFactory());
            urlConnection.setHostnameVerifier(hostnameVerifier);

            return urlConnection;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.e(TAG, "Failed to establish SSL connection to server: " + ex);
            return null;
        }
    }

}
