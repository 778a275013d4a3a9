/*
 * Runs the background logon path under Robolectric against a real PhotoServerProcess. Each test
 * stores server entries, registers user, device and token on the server, then triggers the check
 * by alarm or by calling BackgroundAlarmRunner directly. Results are read from three places: the
 * server's request lines, the Android log captured by ShadowLog, and the CookieManager. The server
 * runs inside try-with-resources, so it is closed at the end of each test.
 */
package de.elbevia.picapport.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;

import de.elbevia.picapport.mobile.data.db.ServerObj;
import de.elbevia.picapport.mobile.data.db.ServersTable;
import de.elbevia.picapport.mobile.data.sharedpreference.SharedPreference;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BackgroundLogonTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Scans every captured log message for a prefix, for example ServletConnector's "new photos on
     * Home: 2".
     */
    private static boolean logged(String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void serviceSchedulesAlarmWhoseCheckLogsOnAndCountsNewPhotos() throws Exception {
        // The service must schedule a repeating RTC_WAKEUP alarm every 60000 ms.
        Robolectric.buildService(Service.class).create().startCommand(0, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(60000L, alarm.getIntervalMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());

        try (PhotoServerProcess server = new PhotoServerProcess()) {
            ServerObj entry = PhotoServerProcess.storeServer(server.url("127.0.0.1"), "Home", "u1", "token-1", true);
            server.register("u1", entry.getDevice(), "token-1");
            assertTrue(new File(server.photos, "a.jpg").createNewFile());
            assertTrue(new File(server.photos, "b.jpg").createNewFile());

            alarm.operation.send();
            // Firing the alarm's PendingIntent only queues work; idling the main looper runs what
            // was posted there.
            shadowOf(Looper.getMainLooper()).idle();

            server.waitFor("publickey -> 200");
            server.waitFor("logon user=u1 -> 200");
            // The two empty files created above are the count of 2 that ServletConnector then logs
            // for the entry named Home.
            server.waitFor("newphotos -> 200 2");
            assertTrue(logged("new photos on Home: 2"));
            // The session cookie came from the servlet's Set-Cookie header and was copied into the
            // CookieManager by ServletConnector.send.
            assertTrue(CookieManager.getInstance().getCookie(entry.getUrl()).contains("PPSESSION="));
        }
    }

    @Test
    public void wrongTokenGetsNoSessionAndNoCount() throws Exception {
        try (PhotoServerProcess server = new PhotoServerProcess()) {
            // The entry holds "stolen" while the server registered "token-1" for this user and
            // device, so logon is answered with 403.
            ServerObj entry = PhotoServerProcess.storeServer(server.url("127.0.0.1"), "Home", "u1", "stolen", true);
            server.register("u1", entry.getDevice(), "token-1");

            new BackgroundAlarmRunner().onReceive(app, new Intent());
            // The logoff gives the test a last request to wait for, so the checks on the logon and
            // newphotos lines run after the runner's work.
            ServletConnector.getInstance(app).sendCloseSessionRequest(entry);

            server.waitFor("logoff user=u1");
            assertTrue(server.lines().toString().contains("logon user=u1 -> 403"));
            assertFalse(server.lines().toString().contains("newphotos"));
            assertFalse(logged("new photos on"));
            assertNull(CookieManager.getInstance().getCookie(entry.getUrl()));
        }
    }

    @Test
    public void stoppedServerEndsQuietly() {
        // Nothing listens on a fresh free port, so send fails and logs the address, which starts
        // with the URL checked below.
        PhotoServerProcess.storeServer("http://127.0.0.1:" + PhotoServerProcess.freePort() + "/picapport", "Home", "u1", "token-1", true);

        new BackgroundAlarmRunner().onReceive(app, new Intent());

        assertTrue(logged("http://127.0.0.1"));
        assertFalse(logged("new photos on"));
    }

    @Test
    public void exitLogsOffEntriesNotKeptLoggedIn() throws Exception {
        // With first use marked done, the drawer's setUp looks for a last selected server.
        new SharedPreference().writeBool(app, SharedPreference.KEY_FIRST_USE, false);
        try (PhotoServerProcess server = new PhotoServerProcess()) {
            ServerObj leaving = PhotoServerProcess.storeServer(server.url("127.0.0.1"), "Leaving", "u1", "token-1", false);
            // Different host names give the two entries different URLs on the same server.
            ServerObj staying = PhotoServerProcess.storeServer(server.url("localhost"), "Staying", "u2", "token-2", true);
            server.register("u1", leaving.getDevice(), "token-1");
            server.register("u2", staying.getDevice(), "token-2");
            new BackgroundAlarmRunner().onReceive(app, new Intent());
            // No photo files exist here, so the count is 0.
            server.waitFor("newphotos -> 200 0");

            ActivityController<MainNavigationDrawerActivity> screen = Robolectric.buildActivity(MainNavigationDrawerActivity.class).setup();
            screen.recreate();
            ServersTable table = new ServersTable(app);
            table.open();
            assertEquals("token-1", table.getServerById(leaving.getId()).getToken());
            // Only a full destroy, not the recreate above, logs off: the entry not kept logged in
            // loses its token and user id, while the other keeps its session.
            screen.pause().stop().destroy();

            server.waitFor("logoff user=u1 -> 200 closed");
            assertFalse(server.lines().toString().contains("logoff user=u2"));
            assertNull(table.getServerById(leaving.getId()).getToken());
            assertNull(table.getServerById(leaving.getId()).getUserid());
            assertEquals("token-2", table.getServerById(staying.getId()).getToken());
            table.close();

            ServletConnector connector = ServletConnector.getInstance(app);
            // After logoff the leaving entry's newphotos request gets no body, while the staying
            // entry's session still answers.
            assertNull(connector.sendNewPhotosRequest(leaving, null));
            assertNotNull(connector.sendNewPhotosRequest(staying, null));
        }
    }
}
