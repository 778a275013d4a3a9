/*
 * Drives the main drawer activity under Robolectric. Each test seeds the first-use preference
 * through start, builds the activity, and drains the main looper after every click or drawer
 * change, so posted work has finished before anything is asserted. The helpers read what the
 * screen shows: the drawer's server list as cursor rows, the fragment in the content container,
 * and the web fragment's WebView, whose shadow records the URLs it loaded. Preferences and stored
 * servers written during a test stay in place for any activity built later in the same test, and
 * the first-use, restart and screen-on tests depend on that.
 */
package de.elbevia.picapport.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import de.elbevia.picapport.mobile.data.sharedpreference.SharedPreference;
import de.elbevia.picapport.mobile.fragments.manageservers.ManageServersFragment;
import de.elbevia.picapport.mobile.fragments.picapportweb.PicApportWebFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The same application the activity reads its preferences and strings from, so values written
     * through it here are the values the activity sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreference prefs = new SharedPreference();
    /**
     * Only a port number that makes the URLs well formed and distinct. No test in this class
     * starts a server on it, because the shadowed WebView only records the URL it was asked to
     * load.
     */
    private final String serverUrl = "http://127.0.0.1:" + PhotoServerProcess.freePort();

    /**
     * Runs the tasks already posted to the main looper, so the work a click or a fragment change
     * posts has happened before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The first-use flag is written before the activity is built because the activity decides at
     * creation whether to show the hints. setup() then takes the activity through creation to the
     * resumed state.
     */
    private MainNavigationDrawerActivity start(boolean firstUse) {
        prefs.writeBool(app, SharedPreference.KEY_FIRST_USE, firstUse);
        MainNavigationDrawerActivity activity = Robolectric.buildActivity(MainNavigationDrawerActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * The fragment currently in the content container, which the drawer's choices replace.
     */
    private static Fragment shown(MainNavigationDrawerActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Casts without checking, so it throws while another fragment, such as the manage-servers
     * screen, is shown.
     */
    private static WebView webView(MainNavigationDrawerActivity activity) {
        return ((PicApportWebFragment) shown(activity)).mWebView;
    }

    private static void click(MainNavigationDrawerActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Closes and opens the drawer without the animation, which never ends under Robolectric. */
    private static void openDrawer(MainNavigationDrawerActivity activity) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Closing first turns the open into a real state change even if the drawer was already
        // open, so the activity's reaction to opening runs each time.
        drawer.closeDrawer(GravityCompat.START, false);
        drawer.openDrawer(GravityCompat.START, false);
        idle();
    }

    /** The drawer's server entries as name and url. */
    private static List<String> drawerEntries(MainNavigationDrawerActivity activity) {
        openDrawer(activity);
        ListView list = activity.findViewById(R.id.navigation_drawer_servers);
        List<String> entries = new ArrayList<>();
        // Each position yields the cursor moved to that row. A server named Home stored at
        // serverUrl gives the entry "Home " followed by that URL.
        for (int i = 0; i < list.getCount(); i++) {
            Cursor row = (Cursor) list.getItemAtPosition(i);
            entries.add(row.getString(row.getColumnIndex("name")) + " " + row.getString(row.getColumnIndex("url")));
        }
        return entries;
    }

    /**
     * Always picks the first drawer entry, so the tests that call it store exactly one server.
     */
    private static void pickServer(MainNavigationDrawerActivity activity, boolean longPress) {
        openDrawer(activity);
        ListView list = activity.findViewById(R.id.navigation_drawer_servers);
        if (longPress) {
            // Calls the registered long-press listener directly, with a null row view and the
            // first row's id.
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
        } else {
            list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        }
        idle();
    }

    /**
     * Overwrites both form fields before saving. After tapManagedServer has loaded an entry, this
     * saves an edit of that entry rather than a new server.
     */
    private static void saveServer(MainNavigationDrawerActivity activity, String name, String url) {
        ((EditText) activity.findViewById(R.id.manage_servers_name)).setText(name);
        ((EditText) activity.findViewById(R.id.manage_servers_url)).setText(url);
        click(activity, R.id.manage_servers_save);
    }

    /**
     * Taps the first row of the managed-servers list without draining the looper. The caller reads
     * the form right after, relying on the click filling it at once.
     */
    private static void tapManagedServer(MainNavigationDrawerActivity activity) {
        ListView list = activity.findViewById(R.id.manage_servers_list);
        list.performItemClick(null, 0, 0);
    }

    @Test
    public void firstUseShowsHintsOverTheDemoPageUntilTheDrawerOpens() {
        // First use shows the system-bar hint over the demo page. Its OK button swaps it for the
        // left-menu hint, and opening the drawer hides that one too.
        MainNavigationDrawerActivity activity = start(true);
        View systemBarHint = activity.findViewById(R.id.rl_wizard_system_bar);
        View leftMenuHint = activity.findViewById(R.id.rl_wizard_leftmenu);
        assertEquals(View.VISIBLE, systemBarHint.getVisibility());
        assertEquals("https://onlinedemo.example:443/demo", shadowOf(webView(activity)).getLastLoadedUrl());

        click(activity, R.id.button_wizard_system_bar_ok);
        assertEquals(View.GONE, systemBarHint.getVisibility());
        assertEquals(View.VISIBLE, leftMenuHint.getVisibility());
        openDrawer(activity);
        assertEquals(View.GONE, leftMenuHint.getVisibility());

        // A second activity, built without writing the flag again, shows neither hint. So going
        // through the hints cleared the stored first-use flag.
        activity = Robolectric.buildActivity(MainNavigationDrawerActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.rl_wizard_system_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_wizard_leftmenu).getVisibility());
    }

    @Test
    public void launcherTakesASharedImage() {
        // The shared-image intent must resolve to this activity through its manifest filter, and
        // creating the activity with it must log that it handled an image.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/1"));
        assertEquals(MainNavigationDrawerActivity.class.getName(),
                app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        Robolectric.buildActivity(MainNavigationDrawerActivity.class, send).setup();
        boolean handled = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainNavigationDrawerActivity")) {
            // Any matching entry among the tag's log lines counts, so other logging under the same
            // tag does not matter.
            handled |= "HANDLE image".equals(item.msg);
        }
        assertTrue(handled);
    }

    @Test
    public void addedServerShowsInTheDrawerAndOpensAndLongPressReloads() {
        MainNavigationDrawerActivity activity = start(false);
        click(activity, R.id.navigation_drawer_manage_servers);
        assertTrue(shown(activity) instanceof ManageServersFragment);
        saveServer(activity, "Home", serverUrl.substring("http://".length()) + "/gallery");
        assertEquals(List.of("Home " + serverUrl), drawerEntries(activity));

        pickServer(activity, false);
        WebView first = webView(activity);
        assertEquals(serverUrl + "/gallery", shadowOf(first).getLastLoadedUrl());

        // A long press clears the old WebView's cache, including disk files, puts a new WebView in
        // its place and loads the same URL into it.
        pickServer(activity, true);
        assertTrue(shadowOf(first).didClearCacheIncludeDiskFiles());
        assertNotSame(first, webView(activity));
        assertEquals(serverUrl + "/gallery", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void editedServerChangesItsDrawerEntryAndDeletedOneLeavesIt() {
        MainNavigationDrawerActivity activity = start(false);
        click(activity, R.id.navigation_drawer_manage_servers);
        saveServer(activity, "Home", serverUrl);
        tapManagedServer(activity);
        // A URL saved with no path comes back with the default path /picapport appended.
        assertEquals(serverUrl + "/picapport", ((EditText) activity.findViewById(R.id.manage_servers_url)).getText().toString());
        // Saving over the loaded entry edits it: the drawer still holds one entry, now with the
        // new name and only the host and port.
        saveServer(activity, "Office", "http://127.0.0.2:8080/photos");
        assertEquals(List.of("Office http://127.0.0.2:8080"), drawerEntries(activity));

        tapManagedServer(activity);
        // Deleting the loaded entry leaves the drawer's server list empty.
        click(activity, R.id.manage_servers_delete);
        assertEquals(List.of(), drawerEntries(activity));
    }

    @Test
    public void emptyAndDuplicateUrlsAreRefused() {
        MainNavigationDrawerActivity activity = start(false);
        click(activity, R.id.navigation_drawer_manage_servers);
        saveServer(activity, "Home", serverUrl);

        // A blank URL counts as empty and is refused with its own toast.
        saveServer(activity, "Nothing", " ");
        assertEquals(app.getString(R.string.msg_url_empty), ShadowToast.getTextOfLatestToast());
        // A URL with the same scheme, host and port as the stored one but another path counts as
        // already stored. The drawer still holds only the first entry.
        saveServer(activity, "Again", serverUrl + "/other");
        assertEquals(app.getString(R.string.msg_url_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Home " + serverUrl), drawerEntries(activity));
    }

    @Test
    public void settingsStoreAndApplyEachChoice() {
        MainNavigationDrawerActivity activity = start(false);
        click(activity, R.id.navigation_drawer_settings);
        assertEquals("Version: 2.5.60", ((TextView) activity.findViewById(R.id.textView_settings_version)).getText().toString());

        // Each checkbox starts checked, so one click stores false. Reading with a default of true
        // makes the assertion fail if nothing was written.
        click(activity, R.id.settings_checkBox_screen_active);
        assertFalse(prefs.readBool(app, SharedPreference.KEY_SCREEN_STAY_ACTIVE, true));
        click(activity, R.id.settings_checkBox_override_system_font_size);
        assertFalse(prefs.readBool(app, SharedPreference.KEY_OVERRIDE_FONT_SIZE, true));
        // The horizontal choice is stored as a word and applied at once as landscape orientation.
        click(activity, R.id.settings_radioButton_screen_orientaition_h);
        assertEquals("horizontal", prefs.readString(app, SharedPreference.KEY_SCREEN_ORIENTATION, null));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // The "always" fullscreen choice sets the fullscreen flag on the decor view, and "auto"
        // clears it again.
        click(activity, R.id.settings_radioButton_fullscreen_always);
        assertEquals("always", prefs.readString(app, SharedPreference.KEY_FULLSCREEN, null));
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        click(activity, R.id.settings_radioButton_fullscreen_auto);
        assertEquals("auto", prefs.readString(app, SharedPreference.KEY_FULLSCREEN, null));
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Test
    public void infoShowsTheVersion() {
        MainNavigationDrawerActivity activity = start(false);
        click(activity, R.id.navigation_drawer_info);
        assertEquals("Version: 2.5.60", ((TextView) activity.findViewById(R.id.info_version)).getText().toString());
    }

    @Test
    public void sameServerComesBackAfterInfo() {
        // The server row is written straight to the table before the activity starts, so the
        // drawer lists it without the manage-servers screen. After Info has replaced the web
        // fragment, picking the entry again must load the same URL.
        PhotoServerProcess.storeServer(serverUrl + "/gallery", "Home", null, null, false);
        MainNavigationDrawerActivity activity = start(false);
        pickServer(activity, false);
        click(activity, R.id.navigation_drawer_info);
        pickServer(activity, false);
        assertEquals(serverUrl + "/gallery", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void exitAsksAndOnlyOkFinishes() {
        MainNavigationDrawerActivity activity = start(false);
        // The exit entry opens a confirmation dialog. The negative button must leave the activity
        // running, and only the positive one finishes it.
        click(activity, R.id.navigation_drawer_exit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());

        click(activity, R.id.navigation_drawer_exit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesBackInThePageElseOpensTheDrawer() {
        MainNavigationDrawerActivity activity = start(true);
        // The listener is added after start, so only the drawer changes caused by the back presses
        // are recorded.
        final List<Integer> drawerStates = new ArrayList<>();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                drawerStates.add(newState);
            }
        });
        // While the page can go back, back steps back once in the WebView and leaves the drawer
        // alone. Once it cannot, back starts opening the drawer, which shows up as a single
        // settling state.
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertEquals(List.of(), drawerStates);

        shadowOf(webView(activity)).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(List.of(DrawerLayout.STATE_SETTLING), drawerStates);
    }

    @Test
    public void lastPickedServerOpensAgainAfterARestart() {
        PhotoServerProcess.storeServer(serverUrl + "/gallery", "Home", null, null, false);
        // Picking the server in one activity stores that choice, so a freshly started activity
        // loads the same URL.
        pickServer(start(false), false);

        assertEquals(serverUrl + "/gallery", shadowOf(webView(start(false))).getLastLoadedUrl());
    }

    @Test
    public void windowKeepsTheScreenOnOnlyWhileScreenActiveIsSet() {
        // The keep-screen-on flag is set by default. With the screen-active preference stored as
        // false, a newly built activity leaves it off.
        int flags = start(false).getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        prefs.writeBool(app, SharedPreference.KEY_SCREEN_STAY_ACTIVE, false);
        flags = start(false).getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
