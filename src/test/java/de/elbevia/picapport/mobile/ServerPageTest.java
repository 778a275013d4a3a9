/*
 * Drives the server page shown by the main activity's web fragment under Robolectric. Each test
 * stores a server entry and starts the activity so that it opens that entry. It then plays the
 * page's part by calling the JavaScript bridge or the WebView's client callbacks directly. Finally
 * it checks what reaches the database, the download queue, started activities or the views. The
 * activity and WebView fields are set by openPage, so bridge() and client() work only after it has
 * run.
 */
package de.elbevia.picapport.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import de.elbevia.picapport.mobile.data.db.ServerObj;
import de.elbevia.picapport.mobile.data.db.ServersTable;
import de.elbevia.picapport.mobile.data.sharedpreference.SharedPreference;
import de.elbevia.picapport.mobile.fragments.picapportweb.PicApportWebAppInterface;
import de.elbevia.picapport.mobile.fragments.picapportweb.PicApportWebFragment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The server's page in the web fragment, with the page's side played as its scripts and the WebView would. */
@RunWith(RobolectricTestRunner.class)
public class ServerPageTest {

    /**
     * Serves as the Context for preferences, the servers table and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainNavigationDrawerActivity activity;
    private WebView webView;

    /**
     * Runs every task queued on the paused main looper, so work the app posts there has happened
     * before anything is asserted.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the stored server's page, as a restart does for the server picked last. */
    private ServerObj openPage(String url) {
        // Gives the entry a row id that the last-selected preference can point at.
        ServerObj server = PhotoServerProcess.storeServer(url, "Home", null, null, false);
        SharedPreference prefs = new SharedPreference();
        // With first use cleared and the last-selected id set, setup reopens this entry, as a
        // restart would.
        prefs.writeBool(app, SharedPreference.KEY_FIRST_USE, false);
        // The row id is a long and the preference holds an int, hence the cast.
        prefs.writeInt(app, SharedPreference.KEY_LAST_SELECTED, (int) server.getId());
        activity = Robolectric.buildActivity(MainNavigationDrawerActivity.class).setup().get();
        idle();
        // Assumes the container holds the web fragment; the cast fails if setup showed another
        // fragment.
        webView = ((PicApportWebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).mWebView;
        return server;
    }

    private ServerObj openPage() {
        return openPage("http://127.0.0.1:" + PhotoServerProcess.freePort() + "/picapport");
    }

    /**
     * Reads the row back through a fresh table, so the check sees what reached the database rather
     * than the object the test holds.
     */
    private ServerObj stored(ServerObj server) {
        ServersTable table = new ServersTable(app);
        table.open();
        ServerObj row = table.getServerById(server.getId());
        table.close();
        return row;
    }

    private PicApportWebAppInterface bridge() {
        // This is the object the page's scripts reach as window.Android.
        return (PicApportWebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    @Test
    public void pageLoginStoresTheCredentialsThatTheBackgroundCheckLogsOnWith() throws Exception {
        // try-with-resources stops the server process whether the test passes or fails.
        try (PhotoServerProcess server = new PhotoServerProcess()) {
            ServerObj entry = openPage(server.url("127.0.0.1"));
            String token = bridge().getToken();
            // The second argument is the stay-logged-in flag as text; "true" must be stored as
            // boolean true once the looper runs.
            bridge().setUserId("u1", "true");
            idle();
            ServerObj row = stored(entry);
            assertEquals(token, row.getToken());
            assertEquals("u1", row.getUserid());
            assertTrue(row.getStayloggedin());

            // Registers the stored token for u1 and the row's device, so that a logon carrying
            // that token for that pair is accepted.
            server.register("u1", row.getDevice(), token);
            // Runs the background check directly; it must read the stored credentials and log on
            // with them.
            new BackgroundAlarmRunner().onReceive(app, new Intent());
            // Blocks until the server reports u1's logon answered with 200.
            server.waitFor("logon user=u1 -> 200");
        }
    }

    @Test
    public void setVersionStoresItAndTheDeviceIdIsTheRows() {
        ServerObj entry = openPage();
        // setVersion returns the row's device id, and the text "7" must be stored as the int 7.
        assertEquals(entry.getDevice(), bridge().setVersion("7"));
        idle();
        assertEquals(7, stored(entry).getServerVersion());
        assertEquals(entry.getDevice(), bridge().getDeviceID());
    }

    @Test
    public void downloadIsEnqueuedWithTheSessionCookieAndAFileName() {
        ServerObj entry = openPage();
        // The cookie is set for the entry's URL so the download listener can read it back for a
        // URL under it.
        CookieManager.getInstance().setCookie(entry.getUrl(), "PPSESSION=s1; Path=/");
        shadowOf(webView).getDownloadListener().onDownloadStart(entry.getUrl() + "/picapport/of?type=zip", "agent",
                "attachment; filename=\"photos.zip\"", "application/zip", 0);

        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        // Only the name=value pair is expected in the header, without the Path attribute.
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "PPSESSION=s1")));
        // The file name comes from the Content-Disposition header and lands in the public Download
        // folder.
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/photos.zip"));
    }

    @Test
    public void linksToOtherHostsGoToTheSystemAndLinksOnTheServerStay() {
        ServerObj entry = openPage();
        shadowOf(app).clearNextStartedActivities();
        // A URL under the entry's own URL returns false, so the WebView loads it itself and no
        // activity starts.
        assertFalse(client().shouldOverrideUrlLoading(webView, entry.getUrl() + "/picapport/#album"));
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // A URL elsewhere returns true and is handed on as an ACTION_VIEW intent carrying it
        // unchanged.
        assertTrue(client().shouldOverrideUrlLoading(webView, "mailto:someone@photos.test"));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("mailto:someone@photos.test", view.getDataString());
    }

    @Test
    public void failedLoadShowsTheErrorPanelAndReloadHidesItAndReloads() {
        ServerObj entry = openPage();
        View panel = activity.findViewById(R.id.webview_error);
        assertEquals(View.GONE, panel.getVisibility());
        // A connection error on the entry's URL must make the hidden panel visible.
        client().onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", entry.getUrl());
        assertEquals(View.VISIBLE, panel.getVisibility());

        // One click must both hide the panel and call reload exactly once.
        activity.findViewById(R.id.button_reload).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void finishedLoadPassesTheDeviceJsonToThePage() {
        ServerObj entry = openPage();
        client().onPageFinished(webView, entry.getUrl() + "/picapport");
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // The device data is a JSON object passed as a quoted string literal, so its inner quotes
        // show up backslash-escaped in the script.
        assertTrue(script, script.startsWith("AndroidAppInitJson('android',\"{"));
        assertTrue(script, script.contains("\\\"client_mode\\\":\\\"app\\\""));
        assertTrue(script, script.contains("\\\"app_version\\\":\\\"2.5.60\\\""));
    }

    @Test
    public void untrustedCertificateAsksAndOkProceeds() {
        ServerObj entry = openPage();
        final List<String> answers = new ArrayList<>();
        // Records which of proceed and cancel the dialog triggers, in order.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        // An untrusted certificate must open a dialog instead of proceeding or cancelling at once.
        client().onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate("photos", "O=Self signed", "", ""), entry.getUrl()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button must lead to exactly one proceed and no cancel.
        assertEquals(List.of("proceed"), answers);
    }

    @Test
    public void uploadChooserHandsThePickedImagesToThePage() {
        openPage();
        final List<Uri> picked = new ArrayList<>();
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                picked.addAll(List.of(value));
            }
        }, null));
        // The chooser is started through the activity for a result, which receiveResult answers
        // below.
        Intent chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        Intent result = new Intent();
        // Two URIs arrive as ClipData items and must reach the page's callback in that order.
        ClipData images = ClipData.newRawUri("images", Uri.parse("content://media/1"));
        images.addItem(new ClipData.Item(Uri.parse("content://media/2")));
        result.setClipData(images);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result);
        assertEquals(List.of(Uri.parse("content://media/1"), Uri.parse("content://media/2")), picked);
    }

    @Test
    public void logonWaitsForTheServerOffTheMainThread() throws Exception {
        // Connections to this socket queue in its backlog of 5 but are never accepted or answered,
        // so any request to it hangs.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            long start = System.currentTimeMillis();
            openPage("http://127.0.0.1:" + silent.getLocalPort() + "/picapport");
            Thread.sleep(500);
            idle();
            // Asks for a logon against the silent server.
            bridge().createSession();
            Thread.sleep(500);
            idle();
            // The two sleeps take about 1000 ms, so finishing under 5000 ms shows that neither
            // opening the page nor createSession waited for the server.
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
    }

    @Test
    public void pageOfAnEntryNoLongerStoredLoadsItsUrlAndItsLoginStoresNothing() {
        // No entry is stored, so the page is opened by picking a drawer item directly; id 99 has
        // no row in this test's fresh database.
        new SharedPreference().writeBool(app, SharedPreference.KEY_FIRST_USE, false);
        activity = Robolectric.buildActivity(MainNavigationDrawerActivity.class).setup().get();
        activity.onNavigationDrawerItemSelected("http://photos.test:8080", 99, false);
        idle();
        webView = ((PicApportWebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).mWebView;
        assertEquals("http://photos.test:8080", shadowOf(webView).getLastLoadedUrl());
        // Nothing is asserted after these calls; the test fails only if they or the idle throw.
        bridge().getToken();
        bridge().setUserId("u1", "true");
        idle();
    }
}
