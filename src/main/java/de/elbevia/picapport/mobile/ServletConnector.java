package de.elbevia.picapport.mobile;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;

import com.google.common.io.CharStreams;

import de.elbevia.picapport.mobile.crypt.CryptKeyPair;
import de.elbevia.picapport.mobile.crypt.CryptManager;
import de.elbevia.picapport.mobile.data.db.ServerObj;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the photo server's app servlet at url + url path + SERVLET_PATH: fetches its public
 * key, logs on with the entry's token, asks for new photos and closes the session. Some callers
 * are on the main thread, where Android forbids network access, so each request runs on a worker
 * thread and is awaited with a timeout. Cookies the server sets go to the WebView's CookieManager.
 */
public class ServletConnector {

    private static final String TAG = ServletConnector.class.getSimpleName();
    private static final String SERVLET_PATH = "/appconnector";
    private static final int TIMEOUT_MS = 10000;

    private static ServletConnector instance;

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final CryptManager cryptManager = new CryptManager();

    private ServletConnector() {
    }

    public static synchronized ServletConnector getInstance(Context context) {
        if (instance == null) {
            instance = new ServletConnector();
        }
        return instance;
    }

    /**
     * @return the server's answer, JSON with its RSA key as hex "modulus" and "exponent", or null.
     */
    public String sendPublicKeyRequest(ServerObj serverObj) {
        return send(serverObj, "cmd=publickey");
    }

    public boolean isJSONValid(String text) {
        if (text == null) {
            return false;
        }
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Sends the entry's token, encrypted with the server's public key. The server opens a session
     * only for the token registered for this user and device.
     */
    public boolean sendLogonRequest(ServerObj serverObj, String publicKeyJson) {
        try {
            JSONObject key = new JSONObject(publicKeyJson);
            CryptKeyPair publicKey = cryptManager.createPublicKey(key.getString("modulus"), key.getString("exponent"));
            String token = cryptManager.encrypt(serverObj.getToken(), publicKey.getPublic());
            return send(serverObj, "cmd=logon" + userAndDevice(serverObj) + "&token=" + encode(token)) != null;
        } catch (Exception e) {
            Log.e(TAG, "logon to " + serverObj.getUrl() + " not sent: " + e);
            return false;
        }
    }

    /**
     * @return the number of new photos the server found since this user's last ask, or null.
     */
    public String sendNewPhotosRequest(ServerObj serverObj, String publicKeyJson) {
        String count = send(serverObj, "cmd=newphotos");
        if (count != null) {
            Log.i(TAG, "new photos on " + serverObj.getName() + ": " + count);
        }
        return count;
    }

    public boolean sendCloseSessionRequest(ServerObj serverObj) {
        return send(serverObj, "cmd=logoff" + userAndDevice(serverObj)) != null;
    }

    private static String userAndDevice(ServerObj serverObj) {
        return "&user=" + encode(serverObj.getUserid()) + "&device=" + encode(serverObj.getDevice());
    }

    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Posts the form to the servlet with the server's cookies and hands the cookies it sets to the
     * CookieManager.
     *
     * @return the answer's body, or null when the server is unreachable, too slow or refuses.
     */
    private String send(ServerObj serverObj, final String form) {
        final String serverUrl = serverObj.getUrl();
        final String address = serverUrl + serverObj.getUrlPath() + SERVLET_PATH;
        final CookieManager cookieManager = CookieManager.getInstance();
        final String cookies = cookieManager.getCookie(serverUrl);
        final List<String> newCookies = new ArrayList<>();
        Future<String> answer = executor.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                try {
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    if (cookies != null) {
                        connection.setRequestProperty("Cookie", cookies);
                    }
                    OutputStream out = connection.getOutputStream();
                    out.write(form.getBytes("UTF-8"));
                    out.close();
                    int status = connection.getResponseCode();
                    for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                        if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                            newCookies.addAll(header.getValue());
                        }
                    }
                    if (status != HttpURLConnection.HTTP_OK) {
                        Log.e(TAG, address + " refused: " + status);
                        return null;
                    }
                    return CharStreams.toString(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                } finally {
                    connection.disconnect();
                }
            }
        });
        try {
            String body = answer.get(2 * TIMEOUT_MS, TimeUnit.MILLISECONDS);
            for (String cookie : newCookies) {
                cookieManager.setCookie(serverUrl, cookie);
            }
            return body;
        } catch (Exception e) {
            answer.cancel(true);
            Log.e(TAG, address + " not reached: " + (e.getCause() != null ? e.getCause() : e));
            return null;
        }
    }
}
