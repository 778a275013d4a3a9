/*
 * Service that schedules the background alarm every time it is started, so the periodic server
 * check keeps running without the main screen; binding is not supported.
 */
package de.elbevia.picapport.mobile;

import android.content.Intent;
import android.os.IBinder;

public class Service extends android.app.Service {

    BackgroundAlarmRunner alarm = new BackgroundAlarmRunner();

    public Service() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        alarm.SetAlarm(this); //auch in MainActivity
        // START_STICKY asks the system to recreate the service after it is killed, which schedules
        // the alarm again.
        return Service.START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        alarm.SetAlarm(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
