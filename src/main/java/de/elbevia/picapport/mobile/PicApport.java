/*
 * Application entry point that creates the CookieSyncManager once at process start, before any
 * activity uses WebView cookies.
 */
package de.elbevia.picapport.mobile;

import android.app.Application;
import android.webkit.CookieSyncManager;

public class PicApport extends Application {

    static final boolean LOGD_ENABLED = true;
    public static final boolean LOGV_ENABLED = false;
    private static final String LOGTAG = "picapport";

    @Override
    public void onCreate() {
        super.onCreate();
        CookieSyncManager.createInstance(this);
    }
}
