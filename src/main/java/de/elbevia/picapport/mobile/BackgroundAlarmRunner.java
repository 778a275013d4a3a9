/*
 * Periodically checks every stored server for new photos in the background. A repeating alarm
 * delivers a broadcast to this receiver. Each broadcast takes a partial wake lock and opens the
 * servers table. For each server with a user id and a non-empty token, it runs a public-key
 * request, then a logon, then a new-photos request, and each step runs only if the previous one
 * succeeded. SetAlarm and CancelAlarm build the same broadcast intent with request code 0, so
 * cancelling matches the alarm that was scheduled.
 */
package de.elbevia.picapport.mobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import de.elbevia.picapport.mobile.data.db.ServerObj;
import de.elbevia.picapport.mobile.data.db.ServersTable;

import java.util.List;

public class BackgroundAlarmRunner extends BroadcastReceiver {

    private static final String TAG = BackgroundAlarmRunner.class.getSimpleName();
    private ServletConnector servletConnector;
    private ServersTable serversTable;

    public BackgroundAlarmRunner() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running while the network requests run with the
        // screen off; it is released after the table is closed.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Picapport:BackgroundAlarmRunner");
        wakeLock.acquire();
        // Connector and table are cached on this receiver instance and created only when missing,
        // or when the table has been closed by a previous run.
        if (servletConnector == null) {
            servletConnector = ServletConnector.getInstance(context);
        }
        if (serversTable == null || serversTable.isClosed()) {
            serversTable = new ServersTable(context);
        }
        serversTable.open();
        List<ServerObj> serverlist = serversTable.getAllServers();
        for (ServerObj serverObj : serverlist) {
            Log.d(TAG, "trying to connect: " + serverObj.getName());
            // Servers without stored credentials are skipped, because a logon would need the user
            // id and token.
            if (serverObj.getUserid() != null && serverObj.getToken() != null && !serverObj.getToken().isEmpty()) {
                String jsonPublicKey = servletConnector.sendPublicKeyRequest(serverObj);
                // The public-key response is used for the logon only when it parses as JSON.
                if (servletConnector.isJSONValid(jsonPublicKey)) {
                    if (servletConnector.sendLogonRequest(serverObj, jsonPublicKey)) {
                        servletConnector.sendNewPhotosRequest(serverObj, jsonPublicKey);
                    }
                }
            }
        }
        serversTable.close();
        wakeLock.release();
    }

    public void SetAlarm(Context context) {
        AlarmManager am=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, BackgroundAlarmRunner.class);
        // Request code 0 and flags 0 must match CancelAlarm exactly, otherwise cancel would not
        // find this alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        // RTC_WAKEUP wakes the device. The first trigger is now, and the interval is 60000 ms,
        // which the system may shift because the alarm is inexact.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000L * 60 * 1, pi); // Millisec * Second * Minute
    }

    public void CancelAlarm(Context context) {
        Intent intent = new Intent(context, BackgroundAlarmRunner.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

}
