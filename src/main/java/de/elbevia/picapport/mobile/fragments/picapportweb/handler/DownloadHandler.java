/*
 * Turns each download the page starts into one DownloadManager request. The file name, guessed
 * from URL, content disposition and MIME type, serves both as the notification title and as the
 * file name in the public Downloads folder. The WebView's cookies, user agent and referer are
 * copied onto the request so the server sees the same client as the page.
 */
package de.elbevia.picapport.mobile.fragments.picapportweb.handler;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

/**
 * Hands the page's downloads to Android's DownloadManager, which saves them in the public
 * Downloads folder and notifies when done.
 */
public class DownloadHandler {
    private static final String TAG = DownloadHandler.class.getSimpleName();

    public static void onDownloadStart(Activity activity, String url, String userAgent, String contentDisposition,
                                       String mimetype, String referer, boolean privateBrowsing) {
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The server's session cookie lets the download manager fetch what the logged-on page offers.
        String cookies = privateBrowsing ? null : CookieManager.getInstance().getCookie(url);
        // In private browsing, or when the store has no cookie for the URL, the request goes
        // without a Cookie header.
        if (cookies != null) {
            request.addRequestHeader("Cookie", cookies);
        }
        request.addRequestHeader("User-Agent", userAgent);
        request.addRequestHeader("Referer", referer);
        request.setMimeType(mimetype);
        request.setTitle(fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns at once and the transfer runs in the system service; the returned id is
        // only logged, and completion is not tracked here.
        long id = downloadManager.enqueue(request);
        Log.d(TAG, "download " + id + ": " + fileName);
    }
}
