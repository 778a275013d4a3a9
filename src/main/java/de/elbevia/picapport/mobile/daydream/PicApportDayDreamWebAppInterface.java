/*
 * Exposes methods to JavaScript in the dream WebView, all bound to one server row chosen by
 * serverId. The server's device id is read once at construction. Later page calls store a token,
 * user id, stay-logged-in flag and server version into that row through the table opened here,
 * which close() releases. The page reports slideshow progress with signalInSlideShow, and
 * shouldExecuteBack ends the dream when no progress was reported since the previous back request.
 * createSession logs on through ServletConnector and then reloads the server page.
 */
package de.elbevia.picapport.mobile.daydream;

import android.content.Context;
import android.os.Build;
import android.service.dreams.DreamService;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import de.elbevia.picapport.mobile.ServletConnector;
import de.elbevia.picapport.mobile.crypt.TokenManager;
import de.elbevia.picapport.mobile.data.db.ServerObj;
import de.elbevia.picapport.mobile.data.db.ServersTable;

/**
 * Bridge called from the page's JavaScript. These methods run on a WebView background thread, so
 * logging and table access are posted to the WebView's UI thread; createSession's requests run on
 * a thread of their own.
 */
public class PicApportDayDreamWebAppInterface {
    private Context mContext;
    private WebView webView = null;
    private ServersTable serversTable;
    private DreamService mService;
    /**
     * Selects the row that every table read and write in this class targets.
     */
    private long serverId;


    /**
     * Stays empty when the server row is missing, and getDeviceID and setVersion then return it as
     * is.
     */
    private String deviceID ="";
    PicApportDayDreamWebAppInterface(Context c, WebView webview, DreamService dreamS, long sid) {
        mContext = c;
        webView = webview;
        mService = dreamS;
        serverId = sid;
        // get the DeviceID
        serversTable = new ServersTable(c);
        // Stays open until close() is called; getToken, setUserId and setVersion depend on it.
        serversTable.open();
        ServerObj server = serversTable.getServerById(sid);
        if (server!=null){
            deviceID=server.getDevice();
        }



    }

    protected void close(){
        serversTable.close();
    }

    /**
     * state counts slideshow advances and old_state holds the count seen at the previous back
     * request. They are volatile because the UI thread writes state while the JavaScript thread
     * reads it.
     */
    private volatile int state=0;
    private volatile int old_state=0;

    private final String TAG = this.getClass().getCanonicalName();


    @JavascriptInterface
    public void initApp() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "initApp() called from server " );
            }
        });
    }

    @JavascriptInterface
    public void terminateScreensaver() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"terminateScreensaver() called from server " );
                // DreamService.finish exists only from API 17, so older versions get only
                // stopSelf.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    mService.finish();
                }
                mService.stopSelf();
            }
        });

    }

    @JavascriptInterface
    public void signalInSlideShow(String photoURI){
        webView.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"call signalInSlideShow: "+ photoURI );
                // Incremented on the UI thread, where every post from this class runs.
                state++;
            }
        });
    }

    @JavascriptInterface
    public boolean shouldExecuteBack(){
        webView.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"shouldExecuteBack() called" );
            }
        });

        // terminate if the slideshow has not advanced since the last back request
        if (old_state==state){
            // Example: after two photos state is 2, so the first back request copies 2 into
            // old_state and returns. A second request with no new photo in between finds 2 == 2
            // and terminates.
            terminateScreensaver();
        } else {
            old_state = state;
        }

        // Returns true whichever branch ran.
        return true;
    }

    @JavascriptInterface
    public void signalNewPhotos(String photoCount){
        webView.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"signalNewPhotos() called from server " + photoCount );
            }
        });
    }

    @JavascriptInterface
    public void signalAutoPlay(boolean on){
        webView.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"signalAutoPlay() called: "+ on );
            }
        });
    }


    @JavascriptInterface
    public boolean createSession(){
        // The requests run on a thread of their own; only the reload is posted to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"signalCreateSession() called: ");
                Log.d(TAG,"start connection over servlet");
                // Uses its own table instance, opened and closed on this worker thread, instead of
                // the shared one.
                ServersTable st= new ServersTable(mContext);
                st.open();
                final ServerObj server = st.getServerById(serverId);
                st.close();
                // If the row is gone, nothing is requested and no reload happens.
                if (server == null) {
                    return;
                }
                ServletConnector servletConnector = ServletConnector.getInstance(mContext);
                String serverPublicKey = servletConnector.sendPublicKeyRequest(server);
                // Logon is sent only when the public-key reply is valid JSON; the page is reloaded
                // either way.
                if (servletConnector.isJSONValid(serverPublicKey)){
                    servletConnector.sendLogonRequest(server,serverPublicKey);
                }
                Log.d(TAG,"end connection over servlet");
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The URL is the server url with its path appended directly, with no
                        // separator added.
                        webView.loadUrl(server.getUrl()+server.getUrlPath());
                        Log.d(TAG,"Reload site");
                    }
                });
            }
        }).start();
        return true;
    }

    @JavascriptInterface
    public String getDeviceID(){
        webView.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"getDeviceID() called: "+deviceID);
            }
        });
        return deviceID;
    }

    @JavascriptInterface
    public String getToken(){
        // The token is returned at once, while the row update is posted, so the update may finish
        // after the page already has the token.
        final String token = TokenManager.createToken();
        webView.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"getToken() called");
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
    public void setUserId(final String user_id, final String stayLoggedIn){
        webView.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"setUserId() called: "+ user_id+ "stay logged in: "+Boolean.parseBoolean(stayLoggedIn));
                ServerObj server = serversTable.getServerById(serverId);
                if (server != null) {
                    server.setUserid(user_id);
                    // parseBoolean gives true only for "true" in any letter case; anything else,
                    // including null, stores false.
                    server.setStayloggedin(Boolean.parseBoolean(stayLoggedIn));
                    serversTable.updateServerUserId(server);
                    serversTable.updateServerStayLoggedIn(server);
                }
            }
        });
    }

    @JavascriptInterface
    public String setVersion(final String version){
        webView.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"setVersion() called, version: "+ version);
                ServerObj server = serversTable.getServerById(serverId);
                // check of server object exists
                if (server != null) {
                    // Version text that is not an integer is stored as 0.
                    server.setServerVersion(tryParseInt(version));
                    serversTable.updateServerVersion(server);
                } else {
                    Log.e(TAG,"server object ["+serverId+"] is null");
                }
            }
        });
        return deviceID;
    }

    /**
     * Example: "12" gives 12, while "1.2", empty text or null give 0, since Integer.parseInt
     * throws NumberFormatException for each of these.
     */
    private int tryParseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    @JavascriptInterface
    public boolean signalLogout(){
        // Reports true and changes no state.
        return true;
    }
}
