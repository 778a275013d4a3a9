package de.elbevia.picapport.mobile.fragments.picapportweb.handler;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import de.elbevia.picapport.mobile.fragments.picapportweb.PicApportWebFragment;

/**
 * Keeps links on the page's own server in the WebView and hands all others to the system.
 */
public class UrlHandler {
    private static final String TAG = UrlHandler.class.getSimpleName();

    private final Context mContext;

    public UrlHandler(Context context) {
        mContext = context;
    }

    /**
     * @return false when the link is on the page's server (same scheme, host and port), true when
     * it was handed to the system as ACTION_VIEW.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if (PicApportWebFragment.isSameOrigin(view.getUrl(), uri)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no app for " + url);
        }
        return true;
    }
}
