/*
 * Tests the screensaver dream service and its settings activity under Robolectric. dream() plays
 * the system's part: it builds the service, gives it a window and starts the dream. The tests then
 * read the URL its WebView loaded to check how the stored preferences turn into the slideshow's
 * query and sort, or call the JavaScript bridge the page would call. The settings tests click
 * through the settings activity and read back the preferences it writes, which a later dream() in
 * the same test then uses. Only the first test runs a real server process.
 */
package de.elbevia.picapport.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.internal.policy.PhoneWindow;

import de.elbevia.picapport.mobile.daydream.DayDreamSettingsActivity;
import de.elbevia.picapport.mobile.daydream.PicApportDayDreamWebAppInterface;
import de.elbevia.picapport.mobile.daydream.PicApportDaydreamService;
import de.elbevia.picapport.mobile.data.DeviceProperties;
import de.elbevia.picapport.mobile.data.sharedpreference.SharedPreference;
import de.elbevia.picapport.mobile.utils.KeyValueArrayAdapter;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.json.JSONTokener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreensaverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreference prefs = new SharedPreference();
    /**
     * A free port with no server behind it, giving distinct URLs to tests that only check what
     * would be loaded.
     */
    private final String serverUrl = "http://127.0.0.1:" + PhotoServerProcess.freePort();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Does the system's part: attaches the dream to its window, then starts dreaming. */
    private static PicApportDaydreamService dream() {
        // setupService creates the service, but its window still has to be supplied here.
        PicApportDaydreamService dream = Robolectric.setupService(PicApportDaydreamService.class);
        // PhoneWindow is a hidden class, so it is built by reflection with the dream as its
        // context.
        PhoneWindow window = ReflectionHelpers.callConstructor(PhoneWindow.class,
                ReflectionHelpers.ClassParameter.from(Context.class, dream));
        window.setCallback(dream);
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // With a null manager the window takes the window service of its context, and no app token
        // is given.
        window.setWindowManager(null, null, "dream", true);
        // Puts the window into the dream service's private field, so the service's view lookups
        // and window calls use it.
        ReflectionHelpers.setField(dream, "mWindow", window);
        // Adding the decor view attaches the window as the system does before a dream starts. The
        // looper is drained so work posted while attaching runs before dreaming starts.
        window.getWindowManager().addView(window.getDecorView(), window.getAttributes());
        idle();
        dream.onDreamingStarted();
        idle();
        return dream;
    }

    private static WebView slideshow(PicApportDaydreamService dream) {
        return dream.findViewById(R.id.daydream_webview);
    }

    private static PicApportDayDreamWebAppInterface bridge(PicApportDaydreamService dream) {
        // The bridge is the object registered on the WebView under the JavaScript name Android.
        return (PicApportDayDreamWebAppInterface) shadowOf(slideshow(dream)).getJavascriptInterface("Android");
    }

    @Test
    public void filteredSlideshowLoadsItsQueryAndLogsOn() throws Exception {
        try (PhotoServerProcess server = new PhotoServerProcess()) {
            // The stored row carries user u1, a token and stay-logged-in. Its device value is
            // registered with the process together with that token, so a later logon by the dream
            // can succeed.
            String device = PhotoServerProcess.storeServer(server.url("127.0.0.1"), "Home", "u1", "token-1", true).getDevice();
            server.register("u1", device, "token-1");
            prefs.writeString(app, SharedPreference.KEY_DREAM_SELECTED_SERVER_ID, "Home");
            prefs.writeBool(app, SharedPreference.KEY_DREAM_CHECKBOX_SHOW_ALL, false);
            prefs.writeBool(app, SharedPreference.KEY_DREAM_CHECKBOX_RATING, true);
            prefs.writeInt(app, SharedPreference.KEY_DREAM_QUERY_RATING, 3);
            prefs.writeBool(app, SharedPreference.KEY_DREAM_CHECKBOX_NEWER, true);
            prefs.writeInt(app, SharedPreference.KEY_DREAM_QUERY_DATE_NEWER_YEAR, 2000);
            prefs.writeBool(app, SharedPreference.KEY_DREAM_CHECKBOX_ADVANCED_QUERY, true);
            prefs.writeString(app, SharedPreference.KEY_DREAM_ADVANCED_QUERY, "a >b");
            prefs.writeString(app, SharedPreference.KEY_DREAM_SORTING, "date_desc");

            WebView webView = slideshow(dream());
            // Rating 3 becomes *3 or *1 or *2, newer than 2000 becomes <2000 (%3C), and the
            // advanced query is added in parentheses. Spaces become + and > becomes %3E, while
            // autostart and viewtime appear although no preference here sets them.
            assertEquals(server.url("127.0.0.1") + "#slideshow?autostart=true&viewtime=9"
                    + "&query=*3+or+*1+or+*2+%3C2000+(a+%3Eb)&sort=date_desc", shadowOf(webView).getLastLoadedUrl());
            // The logon runs off the main thread, so the loop keeps draining the main looper for
            // up to five seconds while waiting for the program to log it.
            for (int i = 0; i < 50 && !server.lines().toString().contains("logon user=u1"); i++) {
                Thread.sleep(100);
                idle();
            }
            // The program's log line must show the logon of u1 answered with status 200.
            server.waitFor("logon user=u1 -> 200");
        }
    }

    @Test
    public void uncheckedNewerThanAddsNothingToTheQuery() {
        PhotoServerProcess.storeServer(serverUrl + "/picapport", "Home", null, null, false);
        prefs.writeBool(app, SharedPreference.KEY_DREAM_CHECKBOX_SHOW_ALL, false);
        // With show-all off and no filter checked, the query is just 0.
        assertEquals(serverUrl + "/picapport#slideshow?autostart=true&viewtime=9&query=0&sort=random",
                shadowOf(slideshow(dream())).getLastLoadedUrl());

        // A second dream reads the preferences afresh. Rating 3 plus older-than checked with no
        // year stored gives >2016, and the unchecked newer-than filter adds nothing.
        prefs.writeBool(app, SharedPreference.KEY_DREAM_CHECKBOX_RATING, true);
        prefs.writeInt(app, SharedPreference.KEY_DREAM_QUERY_RATING, 3);
        prefs.writeBool(app, SharedPreference.KEY_DREAM_CHECKBOX_OLDER, true);
        assertEquals(serverUrl + "/picapport#slideshow?autostart=true&viewtime=9&query=*3+or+*1+or+*2+%3E2016&sort=random",
                shadowOf(slideshow(dream())).getLastLoadedUrl());
    }

    @Test
    public void showAllTakesEveryPhotoInTheStoredOrderOrAtRandom() {
        PhotoServerProcess.storeServer(serverUrl + "/picapport", "Home", null, null, false);
        // Show-all, the default, sends the query @ll. Sorting defaults to random; otherwise the
        // stored key, here name, is passed through.
        assertEquals(serverUrl + "/picapport#slideshow?autostart=true&viewtime=9&query=@ll&sort=random",
                shadowOf(slideshow(dream())).getLastLoadedUrl());

        prefs.writeString(app, SharedPreference.KEY_DREAM_SORTING, "name");
        assertEquals(serverUrl + "/picapport#slideshow?autostart=true&viewtime=9&query=@ll&sort=name",
                shadowOf(slideshow(dream())).getLastLoadedUrl());
    }

    @Test
    public void aServerNoLongerStoredUnderThePickedNameGivesWayToTheFirst() {
        String device = PhotoServerProcess.storeServer(serverUrl + "/picapport", "Home", null, null, false).getDevice();
        // No server is stored under the picked name, so the dream falls back to the first stored
        // server, and its bridge reports that row's device.
        prefs.writeString(app, SharedPreference.KEY_DREAM_SELECTED_SERVER_ID, "Renamed");
        PicApportDaydreamService dream = dream();
        assertEquals(serverUrl + "/picapport#slideshow?autostart=true&viewtime=9&query=@ll&sort=random",
                shadowOf(slideshow(dream)).getLastLoadedUrl());
        assertEquals(device, bridge(dream).getDeviceID());
    }

    @Test
    public void pageGetsTheDeviceJsonAsOneStringWhateverTheDeviceIsCalled() throws Exception {
        PhotoServerProcess.storeServer(serverUrl + "/picapport", "Home", null, null, false);
        // A model name containing an apostrophe checks the quoting. The DeviceProperties singleton
        // is cleared before the run so it is rebuilt with this model, and again afterwards so
        // later tests do not see it.
        ShadowBuild.setModel("Bob's tablet");
        ReflectionHelpers.setStaticField(DeviceProperties.class, "instance", null);
        try {
            WebView webView = slideshow(dream());
            // Finishing the page makes the dream evaluate AndroidAppInitJson('android', …), and
            // the second argument is cut out of the script text.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, serverUrl + "/picapport");
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            String argument = script.substring("AndroidAppInitJson('android',".length(), script.length() - ");".length());
            // nextValue must yield a JavaScript string literal, which is then parsed as a JSON
            // object. So the device JSON has to arrive quoted as one string.
            JSONObject json = new JSONObject((String) new JSONTokener(argument).nextValue());
            assertEquals("screensaver", json.getString("client_mode"));
            assertTrue(json.getString("device_name").startsWith("Bob's tablet"));
        } finally {
            ReflectionHelpers.setStaticField(DeviceProperties.class, "instance", null);
        }
    }

    @Test
    public void logonWaitsForTheServerOffTheMainThread() throws Exception {
        // This socket is bound but never accepts, so connections wait in its backlog of five and
        // no request is ever answered.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            PhotoServerProcess.storeServer("http://127.0.0.1:" + silent.getLocalPort() + "/picapport", "Home", null, null, false);
            long start = System.currentTimeMillis();
            PicApportDaydreamService dream = dream();
            Thread.sleep(500);
            idle();
            bridge(dream).createSession();
            Thread.sleep(500);
            idle();
            // Starting the dream and creating a session must both return while the server stays
            // silent. Finishing within five seconds shows that neither waits for it on the main
            // thread.
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
    }

    @Test
    public void withoutAServerTheHintShows() {
        PicApportDaydreamService dream = dream();
        TextView text = dream.findViewById(R.id.dream_text);
        // With no stored server, the dream shows the hint text instead of a slideshow.
        assertEquals(app.getString(R.string.nothig_to_show_please_create_a_server), text.getText().toString());
        PicApportDayDreamWebAppInterface bridge = bridge(dream);
        // These bridge calls only have to return without throwing while no server is set.
        bridge.getToken();
        bridge.setUserId("u1", "true");
        idle();
    }

    @Test
    public void pageEndsTheDreamAndBackEndsItOnceTheSlideshowStopped() {
        PhotoServerProcess.storeServer(serverUrl, "Home", null, null, false);
        PicApportDaydreamService dream = dream();
        PicApportDayDreamWebAppInterface bridge = bridge(dream);
        // After the page reports a photo in the slideshow, the first back answer is true but
        // leaves the dream running, and the second one stops it.
        bridge.signalInSlideShow("photo1");
        idle();
        assertTrue(bridge.shouldExecuteBack());
        idle();
        assertFalse(shadowOf(dream).isStoppedBySelf());
        assertTrue(bridge.shouldExecuteBack());
        idle();
        assertTrue(shadowOf(dream).isStoppedBySelf());

        dream = dream();
        // A fresh dream whose page asks to terminate stops itself at once.
        bridge(dream).terminateScreensaver();
        idle();
        assertTrue(shadowOf(dream).isStoppedBySelf());
    }

    private static DayDreamSettingsActivity settings() {
        // Creating the activity writes defaults, such as the first server's name and random
        // sorting, which the tests then read back.
        DayDreamSettingsActivity activity = Robolectric.buildActivity(DayDreamSettingsActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void click(DayDreamSettingsActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void settingsListTheServersAndStoreThePickedOne() {
        PhotoServerProcess.storeServer(serverUrl, "Home", null, null, false);
        PhotoServerProcess.storeServer("http://127.0.0.2:8080", "Office", null, null, false);
        Spinner servers = settings().findViewById(R.id.daydream_spinner_servers);
        assertEquals(2, servers.getCount());
        // The stored selection is the server's name, and opening the settings already stores the
        // first one.
        assertEquals("Home", prefs.readString(app, SharedPreference.KEY_DREAM_SELECTED_SERVER_ID, null));
        servers.setSelection(1);
        idle();
        assertEquals("Office", prefs.readString(app, SharedPreference.KEY_DREAM_SELECTED_SERVER_ID, null));
    }

    @Test
    public void settingsStoreFiltersAndSortAndEnableAFilterOnlyWhenChosen() {
        DayDreamSettingsActivity activity = settings();
        assertEquals("random", prefs.readString(app, SharedPreference.KEY_DREAM_SORTING, null));
        ((Spinner) activity.findViewById(R.id.daydream_spinner_sort)).setSelection(1);
        idle();
        assertEquals("date_desc", prefs.readString(app, SharedPreference.KEY_DREAM_SORTING, null));

        Button rating = activity.findViewById(R.id.daydream_button_photos_rating);
        // The rating checkbox is disabled while show-all is checked, and the rating button stays
        // disabled until the rating checkbox itself is checked.
        assertFalse(activity.findViewById(R.id.daydream_cb_photos_rating).isEnabled());
        click(activity, R.id.daydream_cb_show_all_photos);
        assertFalse(prefs.readBool(app, SharedPreference.KEY_DREAM_CHECKBOX_SHOW_ALL, true));
        assertFalse(rating.isEnabled());
        click(activity, R.id.daydream_cb_photos_rating);
        assertTrue(rating.isEnabled());
        assertTrue(prefs.readBool(app, SharedPreference.KEY_DREAM_CHECKBOX_RATING, false));
        click(activity, R.id.daydream_cb_photos_newer);
        assertTrue(prefs.readBool(app, SharedPreference.KEY_DREAM_CHECKBOX_NEWER, false));
        click(activity, R.id.daydream_cb_photos_older);
        assertTrue(prefs.readBool(app, SharedPreference.KEY_DREAM_CHECKBOX_OLDER, false));
        click(activity, R.id.daydream_cb_advanced_query);
        assertTrue(prefs.readBool(app, SharedPreference.KEY_DREAM_CHECKBOX_ADVANCED_QUERY, false));
        ((TextView) activity.findViewById(R.id.daydream_editText_advanced)).setText("a >b");
        assertEquals("a >b", prefs.readString(app, SharedPreference.KEY_DREAM_ADVANCED_QUERY, null));

        // Checking show-all again disables the rating button but keeps its checkbox checked, so
        // the filter choices survive.
        click(activity, R.id.daydream_cb_show_all_photos);
        assertFalse(rating.isEnabled());
        assertTrue(((CheckBox) activity.findViewById(R.id.daydream_cb_photos_rating)).isChecked());
    }

    @Test
    public void slideshowUsesTheRatingThatTheSettingsShowBeforeOneIsPicked() {
        PhotoServerProcess.storeServer(serverUrl + "/picapport", "Home", null, null, false);
        DayDreamSettingsActivity activity = settings();
        click(activity, R.id.daydream_cb_show_all_photos);
        click(activity, R.id.daydream_cb_photos_rating);
        // Before any rating is picked the button shows 5, and the dream uses that same 5, giving
        // *5 followed by *1 to *4.
        assertEquals("5", ((Button) activity.findViewById(R.id.daydream_button_photos_rating)).getText().toString());
        assertEquals(serverUrl + "/picapport#slideshow?autostart=true&viewtime=9&query=*5+or+*1+or+*2+or+*3+or+*4&sort=random",
                shadowOf(slideshow(dream())).getLastLoadedUrl());
    }

    /**
     * Opens the number dialog from a button, sets the picker and presses the given dialog button.
     */
    private static void pick(DayDreamSettingsActivity activity, int button, int value, int answer) {
        click(activity, button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.daydream_numberPicker)).setValue(value);
        dialog.getButton(answer).performClick();
        idle();
    }

    @Test
    public void numberPickersStoreWhatOkPicksAndNothingOnCancel() {
        DayDreamSettingsActivity activity = settings();
        pick(activity, R.id.daydream_button_photos_rating, 4, DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, prefs.readInt(app, SharedPreference.KEY_DREAM_QUERY_RATING, -1));
        assertEquals("4", ((Button) activity.findViewById(R.id.daydream_button_photos_rating)).getText().toString());
        // Reopening the dialog and pressing OK without touching the picker keeps 4, so the picker
        // starts from the stored value.
        click(activity, R.id.daydream_button_photos_rating);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(4, prefs.readInt(app, SharedPreference.KEY_DREAM_QUERY_RATING, -1));
        pick(activity, R.id.daydream_button_photos_older, 1980, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1980, prefs.readInt(app, SharedPreference.KEY_DREAM_QUERY_DATE_OLDER_YEAR, -1));

        // Cancel stores nothing, so the read falls back to -1, and the button keeps its default
        // year 1990.
        pick(activity, R.id.daydream_button_photos_newer, 1999, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(-1, prefs.readInt(app, SharedPreference.KEY_DREAM_QUERY_DATE_NEWER_YEAR, -1));
        assertEquals("1990", ((Button) activity.findViewById(R.id.daydream_button_photos_newer)).getText().toString());
    }

    @Test
    public void sortChoicesShowTheirNamesAlsoInARowThatHoldsItsTextView() {
        // In simple_list_item_2 the text1 view sits inside another view, so the adapter has to
        // find the text view by id in each row rather than use the row itself.
        KeyValueArrayAdapter sorting = new KeyValueArrayAdapter(app, android.R.layout.simple_list_item_2, android.R.id.text1);
        sorting.setDropDownViewResource(android.R.layout.simple_list_item_2);
        sorting.setKeyValue(new String[] {"date_desc"}, new String[] {"Newest first"});
        FrameLayout parent = new FrameLayout(app);
        // Both the closed view and the drop-down row show the value stored for the key date_desc.
        assertEquals("Newest first", ((TextView) sorting.getView(0, null, parent).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Newest first", ((TextView) sorting.getDropDownView(0, null, parent).findViewById(android.R.id.text1)).getText().toString());
    }
}
