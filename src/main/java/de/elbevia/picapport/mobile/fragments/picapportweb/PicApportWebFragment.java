/*
 * Shows a stored gallery server's web interface in a WebView and wires that view's settings, page
 * callbacks, downloads, file uploads and permission requests. onCreate reads the server id from
 * the arguments. onCreateView looks up the server record to build the start URL, configures the
 * WebView only while its field is still null, loads the URL, and then starts LoadSiteTask. That
 * task sends a public-key request, then a logon request if the answer is valid JSON, and then
 * loads the URL again on the main thread. After each finished page, a JSON description of the
 * device is handed to the page's AndroidAppInitJson function, and file-chooser results come back
 * through onActivityResult to the stored WebView callback.
 */
package de.elbevia.picapport.mobile.fragments.picapportweb;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.elbevia.picapport.mobile.R;
import de.elbevia.picapport.mobile.ServletConnector;
import de.elbevia.picapport.mobile.customview.FontScaler;
import de.elbevia.picapport.mobile.customview.Fullscreen;
import de.elbevia.picapport.mobile.data.DeviceProperties;
import de.elbevia.picapport.mobile.data.db.ServerObj;
import de.elbevia.picapport.mobile.data.db.ServersTable;
import de.elbevia.picapport.mobile.data.sharedpreference.SharedPreference;
import de.elbevia.picapport.mobile.fragments.picapportweb.handler.DownloadHandler;
import de.elbevia.picapport.mobile.fragments.picapportweb.handler.UrlHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PicApportWebFragment extends Fragment {
    private static final String TAG = PicApportWebFragment.class.getSimpleName();

    /**
     * Argument keys shared by newInstance, onCreate and onCreateView; the "deviceId" key carries
     * the server row id, not a device identifier.
     */
    private static final String ARG_PARAM_URL = "url";
    private static final String ARG_PARAM_SERVER_ID = "deviceId";
    /**
     * Request code checked by the pre-KitKat branch of onActivityResult for a single-file result.
     */
    private static final int SELECT_PICTURE_REQUEST_CODE = 1;
    /**
     * Request code used when onShowFileChooser starts the chooser, and checked again by the
     * KitKat-and-later branch of onActivityResult before answering the stored callback.
     */
    private static final int SELECT_PICTURE_REQUEST_CODE_ANDROID_5 = 5;

    private UrlHandler mUrlHandler;
    /**
     * Start URL, taken from the stored server record (url plus path) or, when no record matches,
     * from the url argument; onCreateView, reloadHome, the download handler and LoadSiteTask all
     * use it.
     */
    private String mParamUrl;
    /**
     * Row id in the servers table; it stays 0 when the fragment has no arguments, and the lookup
     * in onCreateView then yields whatever the table returns for id 0.
     */
    private long serverId;

    /**
     * Cleared when the start URL itself is about to load; goBack then skips one back navigation
     * and sets the flag again.
     */
    private boolean flag_can_go_back = true;    // allows back navigation
    private SharedPreference sharedPreference = new SharedPreference();

    /**
     * Set to the hosting activity in onAttach and again in onCreateView; dialogs, the servers
     * table, the URL handler and LoadSiteTask all use it.
     */
    private Context ctx;

    /**
     * Null only until the first onCreateView; because the instance is retained, later onCreateView
     * calls keep this WebView and its clients.
     */
    public WebView mWebView;

    private PicApportWebAppInterface webJsInterface;
    private ServerObj serverObj;

    private ValueCallback<Uri> mFilePathCallback;
    /**
     * Pending answer for the page's file input; it holds the callback from onShowFileChooser until
     * onActivityResult answers it or a newer chooser request replaces it.
     */
    private ValueCallback<Uri[]> mFilePathCallback_android_5; // used only in Android > KitKat
    /**
     * File location that camera apps are asked to write to; onActivityResult reports it when the
     * result counts as a camera result.
     */
    private Uri outputFileUri;

    public PicApportWebFragment() {
        // Required empty public constructor.
    }

    /**
     * Erzeugt eine neue Instanz.
     *
     * @param url      die Url
     * @param deviceid die Device Id (in der Player Datenbank) welche von der Gallerie angemeldet werden soll.
     * @return Ein neues Webview Fragment
     */
    public static PicApportWebFragment newInstance(String url, long deviceid) {


        // The url argument is used only as a fallback, when onCreateView finds no stored server
        // for the id.
        PicApportWebFragment fragment = new PicApportWebFragment();
        Bundle args = new Bundle();

        args.putString(ARG_PARAM_URL, url);
        args.putLong(ARG_PARAM_SERVER_ID, deviceid);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Applied to the current resource configuration before super.onCreate, so the font scale
        // is settled before anything else in the fragment is created.
        FontScaler.capFontScale(getContext(), getResources().getConfiguration());

        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

            // Only the server id is read here; the url argument is read later in onCreateView and
            // only when the server lookup fails.
            serverId = getArguments().getLong(ARG_PARAM_SERVER_ID);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView's back/forward history into the same bundle; onViewStateRestored
        // reads it back with restoreState.
        mWebView.saveState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after onCreateView, so mWebView is already set when the saved history is restored
        // into it.
        mWebView.restoreState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Forwards the fragment's resume to the WebView so that its processing restarts together
        // with the screen.
        mWebView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView together with the fragment; onResume above undoes this.
        mWebView.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The splash panel covers the page from onPageStarted until onPageFinished; the error
        // panel is shown by onReceivedError and hidden again by the reload button.
        final View view = inflater.inflate(R.layout.fragment_pic_apport_web, container, false);
        final RelativeLayout webview_splash = view.findViewById(R.id.webview_splash);
        final RelativeLayout webview_error = view.findViewById(R.id.webview_error);
        Button reload_button = view.findViewById(R.id.button_reload);

        // Re-read here because a retained fragment can be re-attached to a new activity.
        ctx = getActivity();

        mUrlHandler = new UrlHandler(ctx);

        // The table is opened only for this one lookup and closed right after the start URL is
        // built.
        ServersTable serversTable = new ServersTable(ctx);
        serversTable.open();
        serverObj = serversTable.getServerById(serverId);
        // An entry that is no longer stored keeps the url it was opened with.
        mParamUrl = serverObj != null ? serverObj.getUrl() + serverObj.getUrlPath() : getArguments().getString(ARG_PARAM_URL);
        serversTable.close();

        // Re-hide the system UI when it becomes visible again
        view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            // Each time the system bars reappear, they are hidden again, but only while the
            // fullscreen preference is "always"; the default "auto" leaves them visible.
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Only on SYSTEM_UI_FLAG_VISIBLE and if fullscreen is set to "always"
                if (visibility == View.SYSTEM_UI_FLAG_VISIBLE &&
                        sharedPreference.readString(ctx, SharedPreference.KEY_FULLSCREEN, SharedPreference.VALUE_FULLSCREEN_AUTO).equals(SharedPreference.VALUE_FULLSCREEN_ALWAYS)) {
                    // Show immersive fullscreen
                    Fullscreen.hideSystemUI(getActivity());
                }

            }
        });

        reload_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The error panel is hidden before reloading; if the reload fails again,
                // onReceivedError shows it once more.
                webview_error.setVisibility(View.GONE);
                mWebView.reload();
            }
        });

        // Configuration runs once per fragment instance; with setRetainInstance(true), a new view
        // on rotation skips this block and reuses only the cookie sync and loading steps below.
        if (mWebView == null) {

            mWebView = view.findViewById(R.id.wvPortal);

            // Hardware layers from KitKat on, software layers on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // chromium, enable hardware acceleration
                mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                // older android version, disable hardware acceleration
                mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }


            // Remote debugging of the page is switched on only when the app itself is built as
            // debuggable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Debug Flag checken
                if (0 != (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
                    WebView.setWebContentsDebuggingEnabled(true); // enable debug remote debugging
            }

            // Im WebView eine Verbindung zum java-Code auf genau das
            // Interface "Android" herstellen.
            webJsInterface = new PicApportWebAppInterface(ctx, mWebView, getActivity(), serverId);


            // JavaScript must be on for the "Android" interface and for the AndroidAppInitJson
            // call made from onPageFinished.
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            // Expose our custom PicApportWebAppInterface to the webapp
            // The name "Android" will be the object the JS callbacks to.
            mWebView.addJavascriptInterface(webJsInterface, "Android");
            mWebView.getSettings().setDatabaseEnabled(true);
            mWebView.getSettings().setBlockNetworkImage(false);
            mWebView.getSettings().setLoadsImagesAutomatically(true);
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.getSettings().setDisplayZoomControls(false);
            mWebView.getSettings().setSupportZoom(true);
            mWebView.getSettings().setDomStorageEnabled(true); // html localstorage setzen.
            String appCachePath = view.getContext().getApplicationContext().getCacheDir().getAbsolutePath();
            mWebView.getSettings().setAppCachePath(appCachePath);
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setAppCacheEnabled(mParamUrl.startsWith("https:"));
            mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);


            // offline: load from cache only
            if (!isNetworkAvailable()) {
                // Without a connected network, pages come only from the cache; the check runs
                // once, during this configuration.
                mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
            }


            // Hides the system UI at setup time when the preference is "always"; the listener
            // above keeps it hidden afterwards.
            if (sharedPreference.readString(ctx, SharedPreference.KEY_FULLSCREEN, SharedPreference.VALUE_FULLSCREEN_AUTO).equals(SharedPreference.VALUE_FULLSCREEN_ALWAYS)) {
                Fullscreen.hideSystemUI(getActivity());
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                WebSettings webSettings = mWebView.getSettings();
                // From Lollipop on, mixed-content compatibility mode governs whether http
                // resources may load inside an https page.
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }


            mWebView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    Log.d("DOWNLOAD", "downloadlistener started");
                    Log.d("DOWNLOAD", "downloadlistener url: " + url);
                    Log.d("DOWNLOAD", "downloadlistener userAgent: " + userAgent);
                    Log.d("DOWNLOAD", "downloadlistener mimetype: " + mimetype);
                    Log.d("DOWNLOAD", "downloadlistener contentDisposition: " + contentDisposition);

                    // The download is handed to DownloadHandler together with the start URL and
                    // the WebView's private-browsing state; the WebView itself does not download
                    // the file.
                    DownloadHandler.onDownloadStart(getActivity(), url, userAgent, contentDisposition, mimetype, mParamUrl, mWebView.isPrivateBrowsingEnabled());
                }
            });

            mWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Log.d("DOWNLOAD", "onPageStarted started url:" + url);
                    Log.d("DOWNLOAD", "onPageStarted started content description:" + view.getContentDescription());
                    // The splash is shown at the start of each page load, not only the first one;
                    // onPageFinished hides it again.
                    if (webview_splash != null && webview_splash.getVisibility() != View.VISIBLE) {
                        webview_splash.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    Log.d("DOWNLOAD", "onLoadResource started url:" + url);
                    super.onLoadResource(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.d("shouldOverrideUrl2", url);
                    if (mParamUrl != null && url != null && url.equals(mParamUrl)) {
                        flag_can_go_back = false;
                        if (getActivity() == null) {
                            Log.d(TAG, "getActivity = null");
                        }
                        return false;
                    } else {

                        return mUrlHandler.shouldOverrideUrlLoading(view, url);
                    }
                }

                // Logs the request from Lollipop on, and for URLs ending in "of?type=zip" edits
                // the request's header map and syncs cookies. The base implementation then decides
                // the response, so no response is supplied from here.
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Log.d("IntercReq Method", request.getMethod());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Log.d("IntercReq isRedirect", "" + request.isRedirect());
                        }
                        Log.d("IntercReq url", request.getUrl().toString());

                        // Matches only the exact ending: "…/of?type=zip" matches, while
                        // "…/of?type=zip&n=1" does not.
                        if (request.getUrl().toString().endsWith("of?type=zip")) {
                            Log.d("IntercReq zip", "true");
                            request.getRequestHeaders().put("Save-Data", "on");
                            request.getRequestHeaders().put("Connection", "keep-alive");
                            request.getRequestHeaders().put("Cache-Control", "max-age=0");
                            request.getRequestHeaders().remove("X-Requested-With");
                            // Cookies are synced before the zip request is sent on, as is also
                            // done before the first page load in onCreateView.
                            CookieManager.getInstance();
                            CookieSyncManager.createInstance(ctx);
                            CookieSyncManager.getInstance().sync();

                        }
                    }
                    return super.shouldInterceptRequest(view, request);


                }

                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    Log.d("onPageCommitVisible", url);
                    super.onPageCommitVisible(view, url);
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    // The HTTP error is only logged; the base class handles it, so the error panel
                    // is not shown for HTTP status errors.
                    Log.d("onReceivedHttpError", view.getUrl());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Log.d("onReceivedHttpError", errorResponse.getReasonPhrase());
                    }
                    Log.d("onReceivedHttpError", "encoding: " + errorResponse.getEncoding());
                    super.onReceivedHttpError(view, request, errorResponse);
                }

                @Override
                public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                    Log.d("onFormResubmission", view.getUrl());
                    super.onFormResubmission(view, dontResend, resend);
                }

                @Override
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                    Log.d("onReceivedHttpAuthRequ", view.getUrl());
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }

                @Override
                public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                    Log.d("shouldOverrideKeyEvent", view.getUrl());
                    return super.shouldOverrideKeyEvent(view, event);
                }

                @Override
                public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                    Log.d("onUnhandledKeyEvent", view.getUrl());
                    super.onUnhandledKeyEvent(view, event);
                }

                @Override
                public void onScaleChanged(WebView view, float oldScale, float newScale) {
                    Log.d("onScaleChanged", view.getUrl());
                    super.onScaleChanged(view, oldScale, newScale);
                }

                public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
                    Log.d("onReceivedLoginRequest", view.getUrl());
                    super.onReceivedLoginRequest(view, realm, account, args);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Log.d("shouldOverrideUrl", request.getUrl().toString());
                    Log.d("shouldOverrideUrl", request.getMethod());

                    return shouldOverrideUrlLoading(view, request.getUrl().toString());
                }


                // The client certificate request is only logged here.
                public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                    Log.d(TAG, "ClientCertRequest:" + request.toString());
                }

                // Each certificate error opens a dialog that cannot be dismissed by tapping
                // outside or pressing back, so the handler is answered only through its buttons:
                // OK calls proceed and Cancel calls cancel, and the load waits until one of them
                // is tapped.
                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler,
                                               SslError error) {
                    // The issuer's organization name is taken from the certificate only to show it
                    // in the dialog text.
                    SslCertificate cert = error.getCertificate();
                    String orgName = cert.getIssuedBy().getOName();

                    // the issuer name alone proves nothing, so the user decides about trusting the certificate
                    Log.i(TAG, "Web client received sll error: unknown cert. Showing trust dialog.");
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle);
                    builder.setCancelable(false);
                    builder.setTitle(ctx.getResources().getString(R.string.picapport_notification));

                    builder.setMessage(ctx.getResources().getString(R.string.trust_ssl_connection) + "\nUrl: " + error.getUrl() + "\n" + "From:" + orgName);

                    builder.setPositiveButton(ctx.getResources().getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    handler.proceed();
                                    dialog.dismiss();
                                }
                            });
                    builder.setNegativeButton(ctx.getResources().getString(R.string.Cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    handler.cancel();
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                }


                // Runs after every finished page load: it hides the splash, builds the device JSON
                // and calls the page's AndroidAppInitJson with "android" and that JSON as a
                // string.
                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.d("onpageFinished", url);
                    if (webview_splash != null && webview_splash.getVisibility() == View.VISIBLE) {
                        webview_splash.setVisibility(View.GONE);
                    }
                    DeviceProperties devProperties = DeviceProperties.getInstance(ctx);
                    JSONObject json = new JSONObject();
                    // If a put throws, the fields added before it remain and the partial object is
                    // still sent to the page below.
                    try {

                        json.put("client_id", "android");
                        json.put("client_mode", "app");
                        json.put("device_type", "smartphone");
                        json.put("device_id", devProperties.getDevice_id());
                        json.put("device_name", devProperties.getDevice_name());
                        json.put("app_version", devProperties.getVersion());
                        json.put("screen_x_pixels", devProperties.getScreenWidthInPixels());
                        json.put("screen_y_pixels", devProperties.getScreenHeightInPixels());
                        json.put("screen_x_centimeters", devProperties.getScreenWidthInCentimeters());
                        json.put("screen_y_centimeters", devProperties.getScreenHeightInCentimeters());
                        json.put("screen_dpi", devProperties.getScreenDensityDpi());
                        json.put("use_real_screen_resolution", devProperties.shouldUseRealScreenResolution());
                        Log.d(TAG, "call app init with:");
                        Log.d(TAG, json.toString(2));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // pass the json text as an escaped JavaScript string literal
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // JSONObject.quote turns the JSON text into a quoted string with its inner
                        // quotes escaped, e.g. {"a":1} becomes "{\"a\":1}", so the page receives a
                        // string argument; KitKat and later use evaluateJavascript, older versions
                        // use a javascript: URL.
                        mWebView.evaluateJavascript("AndroidAppInitJson('android'," + JSONObject.quote(json.toString()) + ");", null);
                    } else {
                        mWebView.loadUrl("javascript:AndroidAppInitJson('android'," + JSONObject.quote(json.toString()) + ");");
                    }
                }

                // Any error reported through this overload shows the error panel; the loaded page
                // stays underneath it.
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Log.d("onReceivedError", "desctiption: " + description);
                    Log.d("onReceivedError", "failingUrl: " + failingUrl);

                    Log.d("onReceivedError", "errorCode: " + errorCode);


                    onReceivedError();
                }

                // The newer overload forwards every reported error to the older one without
                // checking request.isForMainFrame(), so a failing sub-resource also shows the
                // error panel.
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    Log.d("onReceivedError", "desctiption: " + error.getDescription());
                    Log.d("onReceivedError", "failingUrl: " + request.getUrl());

                    Log.d("onReceivedError", "errorCode: " + error.getErrorCode());
                    onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                }

                private void onReceivedError() {
                    webview_error.setVisibility(View.VISIBLE);
                }
            });

            mWebView.setWebChromeClient(new WebChromeClient() {

                // Both openFileChooser overloads only show the "upload not supported" dialog; the
                // callback they receive is not stored.
                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                    showUploadNotSupportedDialog();
                }

                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                    showUploadNotSupportedDialog();
                }

                // Up to KitKat this only shows the "not supported" dialog. From Lollipop on, it
                // stores the callback, prepares a camera output file, and starts one chooser that
                // combines a gallery picker with one capture intent per camera app. It returns
                // true in both branches, which tells the WebView that the app handles the request.
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                        showUploadNotSupportedDialog();
                    } else {

                        // The WebView expects one answer per callback, so an earlier pending
                        // request is ended with null before the new callback replaces it.
                        if (mFilePathCallback_android_5 != null) {
                            mFilePathCallback_android_5.onReceiveValue(null);
                        }

                        // Store the given callback, to be used later from onActivityResult to send back a selected image
                        mFilePathCallback_android_5 = filePathCallback;


                        // The capture folder sits in the root of external storage; mkdirs also
                        // returns false when the folder already exists, and its result is not
                        // checked.
                        File picapportRoot = new File(Environment.getExternalStorageDirectory() + File.separator + "PicApport" + File.separator);

                        picapportRoot.mkdirs();
                        // The file name is "img_" plus a yyyyMMdd_HHmmss timestamp plus ".jpg", so
                        // two captures started within the same second get the same name.
                        String fileName = "img_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".jpg";
                        File file = new File(picapportRoot, fileName);
                        outputFileUri = Uri.fromFile(file);

                        List<Intent> allIntents = new ArrayList<>();
                        PackageManager packageManager = ctx.getPackageManager();

                        // intent for capturing camera photo
                        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Every activity that can handle ACTION_IMAGE_CAPTURE gets its own copy of
                        // the intent, aimed at that component and told to write to outputFileUri.
                        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
                        for (ResolveInfo res : listCam) {
                            String packageName = res.activityInfo.packageName;
                            Intent intent = new Intent(captureIntent);
                            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                            intent.setPackage(packageName);
                            // set file location
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                            allIntents.add(intent);
                        }

                        // The gallery intent accepts any image type and, from Jelly Bean MR2 on,
                        // allows several images to be picked at once.
                        Intent galleryIntent = new Intent();
                        galleryIntent.setType("image/*");
                        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
                        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        }

                        // Create the chooser
                        Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

                        // Add target intents (camera)
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[allIntents.size()]));
                        // The camera intents are added to the chooser as extra initial choices
                        // beside the gallery picker; the answer arrives in onActivityResult under
                        // request code 5.
                        startActivityForResult(chooserIntent, SELECT_PICTURE_REQUEST_CODE_ANDROID_5);
                    }

                    return true;
                }

                // The decision runs on the UI thread because it reads mWebView.getUrl(); all
                // requested resources are granted when the requesting origin matches the current
                // page, and the request is denied otherwise.
                @Override
                public void onPermissionRequest(final PermissionRequest request) {
                    Log.d(TAG, "onPermissionRequest");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, request.getOrigin().toString());
                            if (isSameOrigin(mWebView.getUrl(), request.getOrigin())) {
                                Log.d(TAG, "GRANTED");
                                request.grant(request.getResources());
                            } else {
                                Log.d(TAG, "DENIED");
                                request.deny();
                            }

                        }
                    });


                }
            });
        }
        // Cookies are synced before every load from onCreateView, including loads on a reused
        // WebView.
        CookieManager.getInstance();
        CookieSyncManager.createInstance(ctx);
        CookieSyncManager.getInstance().sync();

        // The start URL loads at once, before any login; LoadSiteTask loads it a second time after
        // its requests finish.
        mWebView.loadUrl(mParamUrl);

        // The login task runs only when a stored server record was found; with only the url
        // argument, the page is loaded without it.
        if (serverObj != null) {
            new LoadSiteTask().execute(serverObj);
        } else {
            Log.e(TAG, "cant login server object == null");
        }
        return view;
    }

    /**
     * Returns the WebView to the start URL and keeps its history.
     */
    protected void reloadHome() {

            mWebView.loadUrl(mParamUrl);
    }

    public static boolean isSameOrigin(String url, Uri origin) {
        if (url == null || origin == null) {
            return false;
        }
        Uri pageUri = Uri.parse(url);
        String scheme = pageUri.getScheme();
        String host = pageUri.getHost();
        return scheme != null && scheme.equalsIgnoreCase(origin.getScheme())
                && host != null && host.equalsIgnoreCase(origin.getHost())
                && effectivePort(scheme, pageUri.getPort()) == effectivePort(origin.getScheme(), origin.getPort());
    }

    /**
     * A port of -1 means none was given; http becomes 80 and https becomes 443, while other
     * schemes keep -1, so two port-less URLs with such a scheme still compare equal.
     */
    private static int effectivePort(String scheme, int port) {
        if (port != -1) {
            return port;
        }
        if ("https".equalsIgnoreCase(scheme)) {
            return 443;
        }
        if ("http".equalsIgnoreCase(scheme)) {
            return 80;
        }
        return port;
    }


    /**
     * Shown by the file-chooser paths that cannot pass files to the page; OK only dismisses it,
     * and the page gets no answer from here.
     */
    private  void showUploadNotSupportedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx,
                R.style.AppCompatAlertDialogStyle);
        builder.setTitle(ctx.getResources().getString(R.string.title_not_supported));
        builder.setMessage(ctx.getResources().getString(R.string.msg_upload_not_supported));
        builder.setPositiveButton(ctx.getResources().getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * An OK result is answered only when its request code and the matching callback are both
     * present; other results go to super. Any other result code ends the pending callback with
     * null and clears it, so the next chooser request starts fresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // From KitKat on, only the chooser's code 5 and a stored Lollipop-style callback
                // are handled; a result with another request code is left to the base class.
                if (requestCode != SELECT_PICTURE_REQUEST_CODE_ANDROID_5 ||
                        mFilePathCallback_android_5 == null) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }

                // A result counts as a camera result when there is no data, or when the data's
                // action is ACTION_IMAGE_CAPTURE; anything else is treated as a gallery or
                // file-picker result.
                ArrayList<Uri> results = new ArrayList<>();

                // If there is no data, then we may have taken a photo
                boolean fromCamera = true;
                if (data != null) {
                    String action = data.getAction();
                    // checks is image is from camera or gallery
                    if (action == null || !action.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
                        // result comes from gallery/file picker
                        fromCamera = false;
                    }
                }

                if (fromCamera) {
                    // For a camera result, the file URI prepared in onShowFileChooser is reported,
                    // even though the camera app returned no URI itself.
                    results.add(outputFileUri);

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){

                    // With a multi-selection, every ClipData item becomes one entry; for example,
                    // three picked images give an array of three URIs. Otherwise the single data
                    // URI is used.
                    if (data.getClipData() != null) {
                        // checks if multiple files are selected
                        for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                            results.add(data.getClipData().getItemAt(i).getUri());
                        }

                    } else {
                        // when single file selected

                        results.add(data.getData());
                    }

                }

                // The callback is answered once and then cleared, so a later cancel or a new
                // chooser request does not answer it a second time.
                mFilePathCallback_android_5.onReceiveValue(results.toArray(new Uri[results.size()]));
                mFilePathCallback_android_5 = null;
                return;

            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                // Before KitKat, only request code 1 with a stored single-value callback is
                // handled; the result is either the camera file or the data URI.
                if (requestCode != SELECT_PICTURE_REQUEST_CODE ||
                        mFilePathCallback == null) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }

                Uri result = null;

                if (data == null) {
                    // If there is not data, then we may have taken a photo
                    result = outputFileUri;
                } else {
                    String action = data.getAction();
                    // checks is image is from camera or gallery
                    if (action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
                        // result comes from camera
                        result = outputFileUri;
                    } else {
                        // result comes from gallery/filePicker
                        result = data.getData();
                    }
                }

                // The single result is delivered and the callback cleared, following the same
                // answer-once rule as the array branch.
                mFilePathCallback.onReceiveValue(result);
                mFilePathCallback = null;
                return;
            }

        } else {
            // this code covers all android version greater or equal to 4.4
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // A canceled or failed chooser still has to answer the page, so null is sent and
                // the callback is dropped.
                if (mFilePathCallback_android_5 != null) {
                    mFilePathCallback_android_5.onReceiveValue(null);
                    mFilePathCallback_android_5 = null;
                }

            // Android version less than 4.4
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                }
            }
        }
    }

    /**
     * Returns whether history existed before going back. Right after the start URL was loaded from
     * a link, the flag is false, so one call returns false without navigating and turns the flag
     * back on.
     */
    public boolean goBack() {
        if (flag_can_go_back) {
            boolean canGoBack = mWebView.canGoBack();
            mWebView.goBack();
            return canGoBack;
        } else {
            flag_can_go_back = true;
            return false;
        }

    }

    /**
     * Returns false when the fragment is detached or there is no active network; an active network
     * counts only when it reports itself connected.
     */
    private boolean isNetworkAvailable() {
        boolean result = false;
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this fragment instance, and with it mWebView, when the activity is re-created, for
        // example on rotation; this is why onCreateView configures the WebView only while the
        // field is null.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching fails at once with a RuntimeException when the context lacks
        // OnFragmentInteractionListener; the listener itself is not kept.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        ctx = getActivity();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Because the instance is retained, this runs when the fragment is finally removed rather
        // than on each rotation; the interface is closed only if onCreateView created one.
        if (webJsInterface != null) {
            webJsInterface.close();
        }
    }

    /**
     * Requests a redraw of the WebView; it needs onCreateView to have run first.
     */
    public void invalidateWebView() {
        mWebView.invalidate();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Diese Schnittstelle muss von der Activity implementiert werden um die Callbacks entgegen nehmen zu koennen.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Performs the server's network requests away from the main thread and then reloads the start
     * URL on it, so the WebView loads the page again after the logon request has been sent.
     */
    private class LoadSiteTask extends AsyncTask<ServerObj, Void, Void> {

        /**
         * Reads the fragment's serverObj field, not params; at the one shown call site, params
         * holds that same object.
         */
        @Override
        protected Void doInBackground(ServerObj... params) {

            Log.d(TAG, "start connection over servlet");
            ServletConnector servletConnector = ServletConnector.getInstance(ctx);

            // The public-key answer is checked for valid JSON and then passed to the logon
            // request; if the check fails, no logon is sent, but the page is still reloaded below.
            String response = servletConnector.sendPublicKeyRequest(serverObj);
            Log.d(TAG, "response from publickey request: " + response);
            // checkt ob die website ueberhaupt per
            // public key authentifizierung arbeitet
            if (servletConnector.isJSONValid(response)) {
                servletConnector.sendLogonRequest(serverObj, response);
            } else {
                Log.e(TAG, "response from publickey request is invalid: " + response);
            }

            // Only the WebView call runs on the main looper; the requests above run in the background.
            Handler uiHandler = new Handler(ctx.getMainLooper());
            // WebView methods must run on the UI thread, so loadUrl is posted to a handler on the
            // main looper instead of being called from this background thread.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "loading: " + mParamUrl);
                    mWebView.loadUrl(mParamUrl);
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }
    }

}
