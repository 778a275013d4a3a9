package de.elbevia.picapport.mobile.fragments.picapportweb;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import de.elbevia.picapport.mobile.ServletConnector;
import de.elbevia.picapport.mobile.crypt.TokenManager;
import de.elbevia.picapport.mobile.data.db.ServerObj;
import de.elbevia.picapport.mobile.data.db.ServersTable;

/**
 * Bridge the gallery page's scripts reach as "Android" in the app; the screensaver's counterpart
 * is PicApportDayDreamWebAppInterface. These methods run on a WebView background thread, so
 * logging and table access are posted to the WebView's UI thread; createSession's requests run
 * on a thread of their own.
 */
public class PicApportWebAppInterface {
    private final String TAG = this.getClass().getCanonicalName();

    private final Context mContext;
    private final WebView webView;
    private final long serverId;
    private final ServersTable serversTable;
    private String deviceID = "";

    /**
     * The table opened here stays open until close() is called. The activity is not needed here.
     */
    public PicApportWebAppInterface(Context c, WebView webview, Activity activity, long sid) {
        mContext = c;
        webView = webview;
        serverId = sid;
        serversTable = new ServersTable(c);
        serversTable.open();
        ServerObj server = serversTable.getServerById(sid);
        if (server != null) {
            deviceID = server.getDevice();
        }
    }

    public void close() {
        serversTable.close();
    }

    private void log(final String message) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, message);
            }
        });
    }

    @JavascriptInterface
    public void initApp() {
        log("initApp() called from server");
    }

    @JavascriptInterface
    public void signalNewPhotos(String photoCount) {
        log("signalNewPhotos() called from server " + photoCount);
    }

    /**
     * Logs on to this server through the servlet on a worker thread, then loads its page again on
     * the WebView's UI thread.
     */
    @JavascriptInterface
    public boolean createSession() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "createSession() called");
                final ServerObj server = serversTable.getServerById(serverId);
                if (server == null) {
                    return;
                }
                ServletConnector servletConnector = ServletConnector.getInstance(mContext);
                String serverPublicKey = servletConnector.sendPublicKeyRequest(server);
                if (servletConnector.isJSONValid(serverPublicKey)) {
                    servletConnector.sendLogonRequest(server, serverPublicKey);
                }
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(server.getUrl() + server.getUrlPath());
                    }
                });
            }
        }).start();
        return true;
    }

    @JavascriptInterface
    public String getDeviceID() {
        log("getDeviceID() called: " + deviceID);
        return deviceID;
    }

    /**
     * The token is returned at once and stored in the table when the posted task runs.
     */
    @JavascriptInterface
    public String getToken() {
        final String token = TokenManager.createToken();
        webView.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "getToken() called");
                ServerObj server = serversTable.getServerById(serverId);
                if (server != null) {
                    server.setToken(token);
                    serversTable.updateServerToken(server);
                }
            }
        });
        return token;
    }

    @JavascriptInterface
    public void setUserId(final String uid, final String stayLoggedInStr) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "setUserId() called: " + uid + " stay logged in: " + Boolean.parseBoolean(stayLoggedInStr));
                ServerObj server = serversTable.getServerById(serverId);
                if (server != null) {
                    server.setUserid(uid);
                    server.setStayloggedin(Boolean.parseBoolean(stayLoggedInStr));
                    serversTable.updateServerUserId(server);
                    serversTable.updateServerStayLoggedIn(server);
                }
            }
        });
    }

    /**
     * Stores the server's version (0 when it is no number) and answers the device id.
     */
    @JavascriptInterface
    public String setVersion(final String version) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "setVersion() called, version: " + version);
                ServerObj server = serversTable.getServerById(serverId);
                if (server != null) {
                    int number = 0;
                    try {
                        number = Integer.parseInt(version);
                    } catch (NumberFormatException nfe) {
                        Log.d(TAG, "version is no number: " + version);
                    }
                    server.setServerVersion(number);
                    serversTable.updateServerVersion(server);
                } else {
                    Log.e(TAG, "server object [" + serverId + "] is null");
                }
            }
        });
        return deviceID;
    }

    @JavascriptInterface
    public boolean signalLogout() {
        return true;
    }
}
