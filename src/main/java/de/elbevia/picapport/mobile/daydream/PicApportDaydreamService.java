/*
 * Runs a screensaver that shows a server's photo slideshow in a WebView. When attached to its
 * window, it opens the server table and picks the server whose name is stored in the settings,
 * falling back to the first one. It then sets up the WebView once, with a JavaScript bridge and a
 * client that shows a splash or error layer and sends device data to the page after each load.
 * When dreaming starts, it builds a slideshow URL from the stored query settings, loads it, and
 * starts a background task that logs on to the server and reloads that URL on the main thread.
 * mParamUrl is shared between onDreamingStarted and that task, so it is set before the task
 * starts.
 */
package de.elbevia.picapport.mobile.daydream;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.service.dreams.DreamService;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.rongi.rotate_layout.layout.RotateLayout;

import de.elbevia.picapport.mobile.R;
import de.elbevia.picapport.mobile.ServletConnector;
import de.elbevia.picapport.mobile.data.DeviceProperties;
import de.elbevia.picapport.mobile.data.db.ServerObj;
import de.elbevia.picapport.mobile.data.db.ServersTable;
import de.elbevia.picapport.mobile.data.sharedpreference.SharedPreference;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Android DaydreamService Class -Screensaver-
 */

public class PicApportDaydreamService extends DreamService
{
	private static final String TAG = "PicApportDaydreamService";

	/**
	 * Set in onAttachedToWindow but not used elsewhere in this class.
	 */
	private RotateLayout rotateLayout;
	/**
	 * Created and configured only once per service instance; the null check in onAttachedToWindow
	 * keeps the first WebView and its client on a later attach.
	 */
	private WebView mWebView;
	private TextView tv;
	/**
	 * Set to this service in onAttachedToWindow; the dialogs, device properties, servlet connector
	 * and main-looper handler all read it from there.
	 */
	private Context ctx;

	/**
	 * Chosen again in onDreamingStarted, so the later choice is the one LoadSiteTask logs on with.
	 */
	private ServerObj       serverObj;
	/**
	 * Opened in onAttachedToWindow, read and closed in onDreamingStarted, and closed again on
	 * detach.
	 */
	private ServersTable    table;
	/**
	 * The slideshow URL built in onDreamingStarted; LoadSiteTask reloads it after logging on.
	 */
	private String          mParamUrl;

	public void onCreate()
	{
		super.onCreate();
	}


	/**
	 * Exposed to the page as the JavaScript object "Android" and given the chosen server's id, or
	 * -1 when no server exists.
	 */
	private PicApportDayDreamWebAppInterface webJsInterface;

	/**
	 * One reader serves all dream settings: the server name, sort order, show-all flag and the
	 * custom query parts.
	 */
	final SharedPreference sharedPreference = new SharedPreference();

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		ctx = this;

		InputMethodManager imm = (InputMethodManager)getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, 0);

		table = new ServersTable(this);
		table.open();
		// server from settings, the first server in the table as default
		List<ServerObj> servers = table.getAllServers();
		// The stored name wins; without one the first server's name is the default, and with an
		// empty table the lookup falls through to a null serverObj.
		String server_name = sharedPreference.readString(this, SharedPreference.KEY_DREAM_SELECTED_SERVER_ID, servers.isEmpty() ? "" : servers.get(0).getName());

		Log.d("DAYDREAM", server_name);
		serverObj = table.getServerByName(server_name);
		// A stored name that no longer matches falls back to the first server, as the settings show.
		if (serverObj == null && !servers.isEmpty()) serverObj = servers.get(0);

		// Interactive mode lets touches reach the WebView instead of ending the dream.
		this.setInteractive(true);
		this.setFullscreen(true);
		this.setScreenBright(true);


		this.setContentView(R.layout.pic_apport_daydream);

		final RelativeLayout webview_splash = findViewById(R.id.daydream_webview_splash);
		RelativeLayout errorLayout = findViewById(R.id.daydream_webview_error);

		rotateLayout = findViewById(R.id.daydream_rotate_layout);

		if (mWebView == null)
		{
			mWebView = findViewById(R.id.daydream_webview);
			// Init a javascript interface
			this.webJsInterface = new PicApportDayDreamWebAppInterface(this.ctx, this.mWebView, this, serverObj == null ? -1 : serverObj.getId());
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
			mWebView.addJavascriptInterface(this.webJsInterface, "Android");

			mWebView.getSettings().setDatabaseEnabled(true);
			mWebView.getSettings().setBlockNetworkImage(false);
			mWebView.getSettings().setLoadsImagesAutomatically(true);
			mWebView.getSettings().setLoadWithOverviewMode(true);
			mWebView.getSettings().setUseWideViewPort(true);
			mWebView.getSettings().setBuiltInZoomControls(true);
			mWebView.getSettings().setDisplayZoomControls(false);
			mWebView.getSettings().setSupportZoom(true);


			// The client captures the splash and error layouts found in this attach, so they stay
			// tied to this content view.
			mWebView.setWebViewClient(new WebViewClient(){

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
				{
					// The error layer is made visible here and is not hidden again anywhere in
					// this class.
					errorLayout.setVisibility(View.VISIBLE);
				}



				public void onReceivedClientCertRequest(WebView view, ClientCertRequest request)
				{
					Log.e(TAG, "ClientCertRequest:" + request.toString());
				}


				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					// The issuer's organisation name is shown to the user so they can judge the
					// certificate.
					String organisationUrCert = error.getCertificate().getIssuedBy().getOName();

					Log.i(TAG, "Web client received sll error: unknown cert. Showing trust dialog.");

					AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle);
					// Not cancelable, so the user must press OK, which lets the load continue, or
					// Cancel, which stops it; each answers the handler once.
					builder.setCancelable(false);
					builder.setTitle(ctx.getResources().getString(R.string.picapport_notification));
					builder.setMessage(ctx.getResources().getString(R.string.trust_ssl_connection) + "\nUrl: " + error.getUrl() + "\nFrom:" + organisationUrCert);
					builder.setPositiveButton(ctx.getResources().getString(R.string.OK),new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							handler.proceed();
							dialog.dismiss();
						}
					});
					builder.setNegativeButton(ctx.getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							handler.cancel();
							dialog.dismiss();
						}
					});
					// A service has no window token for a dialog of its own, so the dialog is
					// attached to the dream's window as a sub-window of the WebView.
					AlertDialog dialog = builder.create();
					dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
					dialog.getWindow().getAttributes().token = view.getWindowToken();
					dialog.show();
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon)
				{
					// show loading layer
					if (webview_splash != null)
					{
						// The splash covers the page while it loads, including the reload posted
						// by LoadSiteTask.
						if (webview_splash.getVisibility() != View.VISIBLE)
							webview_splash.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onPageFinished(WebView view, String url)
				{
					// show webview content
					if (webview_splash != null)
					{
						// The splash is hidden once the page has finished loading, before the init
						// call is sent.
						if (webview_splash.getVisibility() == View.VISIBLE)
							webview_splash.setVisibility(View.GONE);
					}

					DeviceProperties deviceProperties = DeviceProperties.getInstance(ctx);

					// Built fresh after every finished page, so each load and reload gets the
					// current device data.
					JSONObject object = new JSONObject();

					try
					{
						object.put("client_id", "android");
						object.put("client_mode", "screensaver");
						object.put("device_type", "smartphone");
						object.put("device_id", deviceProperties.getDevice_id());
						object.put("device_name", deviceProperties.getDevice_name());
						object.put("app_version", deviceProperties.getVersion());
						object.put("screen_x_pixels", deviceProperties.getScreenWidthInPixels());
						object.put("screen_y_pixels", deviceProperties.getScreenHeightInPixels());
						object.put("screen_x_centimeters", deviceProperties.getScreenWidthInCentimeters());
						object.put("screen_y_centimeters", deviceProperties.getScreenHeightInCentimeters());
						object.put("screen_dpi", deviceProperties.getScreenDensityDpi());
						object.put("use_real_screen_resolution", deviceProperties.shouldUseRealScreenResolution());


						Log.d(TAG, "call app init with:");
						// Indented by two spaces for readability in the log.
						Log.d(TAG, object.toString(2));
					}
					catch (JSONException e)
					{
						// If a put fails, the keys added before the failure are kept and the
						// partial object is still sent.
						e.printStackTrace();
					}


					if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
					{
						// evaluateJavascript exists only from API 19; older versions run the same
						// call through a javascript: URL. The JSON is passed as a quoted string
						// argument.
						mWebView.evaluateJavascript("AndroidAppInitJson('android'," + JSONObject.quote(object.toString()) + ");", null);
					}else{
						mWebView.loadUrl("javascript:AndroidAppInitJson('android'," + JSONObject.quote(object.toString()) + ");");
					}
				}

				@SuppressLint("NewApi")
				@Override
				public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
					// Newer-API errors are routed to the older overload, so both paths show the
					// same error layer.
					onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
				}
			});
		}

		tv = findViewById(R.id.dream_text);
	}

	@Override
	public void onDreamingStarted()
	{
		super.onDreamingStarted();

		List<ServerObj> servers = this.table.getAllServers();
		// With no servers nothing is loaded; tv shows a prompt to create a server instead.
		if (servers.size() > 0)
		{
			String server_name = sharedPreference.readString(this, SharedPreference.KEY_DREAM_SELECTED_SERVER_ID, servers.get(0).getName());

			Log.d("DAYDREAM", server_name);
			serverObj = this.table.getServerByName(server_name);
			if (serverObj == null) serverObj = servers.get(0);

			String url = serverObj.getUrl();
			String urlPath = serverObj.getUrlPath();
			// The table is closed as soon as the URL parts are read.
			table.close();

			boolean show_all = sharedPreference.readBool(this, SharedPreference.KEY_DREAM_CHECKBOX_SHOW_ALL, true);
			String sort = sharedPreference.readString(this, SharedPreference.KEY_DREAM_SORTING, null);

			// A missing sort setting becomes random, giving "&sort=random".
			String urlEndPrefix = "&sort=" + ((sort == null)?"random":sort);

			// Default query when show_all is on: every photo (@ll), autostart, nine-second view
			// time, then the sort suffix.
			mParamUrl = url + urlPath + "#slideshow?autostart=true&viewtime=9&query=@ll" + urlEndPrefix;


			// get custom query from settings
			if (!show_all)
			{

				// Defaults of 5, 1990 and 2016 take effect only when the matching checkbox is set.
				int custom_rating = sharedPreference.readInt(this, SharedPreference.KEY_DREAM_QUERY_RATING, 5);

				int custom_date_newer_year = sharedPreference.readInt(this, SharedPreference.KEY_DREAM_QUERY_DATE_NEWER_YEAR, 1990);
				int custom_date_older_year = sharedPreference.readInt(this, SharedPreference.KEY_DREAM_QUERY_DATE_OLDER_YEAR, 2016);

				String custom_advanced_mode = null;

				if(sharedPreference.readBool(this, SharedPreference.KEY_DREAM_CHECKBOX_ADVANCED_QUERY, false))
				{
					custom_advanced_mode = sharedPreference.readString(this, SharedPreference.KEY_DREAM_ADVANCED_QUERY, null);
					if (custom_advanced_mode != null && custom_advanced_mode.length() > 0)
					{
						// Spaces become '+' and @, =, > and < are percent-encoded, then the whole
						// term is wrapped in brackets; for example "a = b" becomes "(a+%3D+b)". An
						// empty stored query is used as it stands.
						custom_advanced_mode = "(" + custom_advanced_mode.replaceAll(" ", "+").replaceAll("@", "%40").replaceAll("=", "%3D").replaceAll(">", "%3E").replaceAll("<", "%3C") + ")";
					}

				}

				boolean custom_rating_check = sharedPreference.readBool(this, SharedPreference.KEY_DREAM_CHECKBOX_RATING, false);
				boolean custom_date_newer_check = sharedPreference.readBool(this, SharedPreference.KEY_DREAM_CHECKBOX_NEWER, false);
				boolean custom_date_older_check = sharedPreference.readBool(this, SharedPreference.KEY_DREAM_CHECKBOX_OLDER, false);

				// Without the rating checkbox the query starts with "0".
				String rating = "0";
				String date_newer_year = null;
				String date_older_year = null;

				if (custom_rating_check)
				{
					rating = "*" + custom_rating;
					// Lists the chosen rating first, then the lower ones; rating 3 gives
					// "*3+or+*1+or+*2", and rating 1 gives just "*1".
					for (int i = 1; i < custom_rating; i++)
					{
						rating += "+or+*" + i;
					}
				}

				if (custom_date_newer_check)
				{
					// With year 1990 this adds "+%3C1990", the encoded '<' joined by a '+'.
					date_newer_year = "+%3C" + custom_date_newer_year; // <
				}

				if (custom_date_older_check)
				{
					date_older_year = "+%3E" + custom_date_older_year; // >
				}


				// build url query params string form all available info
				mParamUrl = url + urlPath +
						"#slideshow?autostart=true&viewtime=9&query=" +
						rating +
						((date_newer_year != null) ? date_newer_year : "") +
						((date_older_year != null) ? date_older_year : "") +
						((custom_advanced_mode != null) ? "+" + custom_advanced_mode : "");

				// The sort suffix goes last; rating 2 with a newer year of 2000 gives
				// "...&query=*2+or+*1+%3C2000&sort=random".
				mParamUrl = mParamUrl + urlEndPrefix;
			}



			mWebView.loadUrl(mParamUrl);


			CookieManager.getInstance();

			// Sets up the legacy cookie sync manager for this context and syncs its cookies,
			// between the two loads of the same URL.
			CookieSyncManager.createInstance(ctx);
			CookieSyncManager.getInstance().sync();

			mWebView.loadUrl(mParamUrl);

			if(serverObj != null) {
				// The background logon runs only with a server object; it ends by reloading
				// mParamUrl.
				new LoadSiteTask().execute(serverObj);
			}else {
				Log.e(TAG, "cant login server object == null");
			}

		}
		else
		{
			tv.setText(R.string.nothig_to_show_please_create_a_server);
		}

	}

	/**
	 * Returns true only when ctx is set and the active network reports connected; a null ctx or no
	 * active network gives false.
	 */
	private boolean isNetworkAvailable()
	{
		boolean net = false;

		if(this.ctx != null)
		{
			ConnectivityManager cm = (ConnectivityManager)this.ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnected())
			{
				net = true;
			}
		}

		return net;
	}


	@Override
	public void onDreamingStopped()
	{
		super.onDreamingStopped();
	}

	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// The table is closed again when the window goes away.
		table.close();
	}


	/**
	 AsyncTask that logs on to the server in the background and reloads the site on the main thread
	 */
	private class LoadSiteTask extends AsyncTask<ServerObj, Void, Void> {
		@SuppressWarnings("Convert2Lambda")
		@Override
		protected Void doInBackground(ServerObj... servers) {

			Log.d(TAG, "start connection over servlet");


			Log.e(TAG, "stay logged in: "  + serverObj.getStayloggedin());


			ServletConnector servlet = ServletConnector.getInstance(PicApportDaydreamService.this.ctx);

			String publickey_response = servlet.sendPublicKeyRequest(serverObj);

			Log.d(TAG, "response from publickey request: " + publickey_response);

			if(servlet.isJSONValid(publickey_response))
			{
				servlet.sendLogonRequest(serverObj, publickey_response);
			}else{
				Log.e(TAG, "response from publickey request is invalid: " + publickey_response);
			}

			// Only the WebView call is posted to the main looper, where WebView calls must be made.
			Handler uiHandler = new Handler(PicApportDaydreamService.this.ctx.getMainLooper());

			uiHandler.post(new Runnable() {
				@Override
				public void run()
				{
					Log.d(TAG, "loading: "  + mParamUrl);


					mWebView.loadUrl(mParamUrl);

				}
			});

			return null;
		}


		/**
		 * Nothing is left to do here, since the reload was already posted from the background
		 * thread.
		 */
		protected void onPostExecute(Void uri)
		{

		}
	}
}
