/*
 * Background service that, one second after creation and then every three minutes, looks up
 * GpsManager's best last-known location and stores it as the shared location. Destroying the
 * service cancels the timer.
 */
package org.wellerel.qtp.tool;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

public class GpsService extends Service {
    /**
     * 定时任务类
     */
    private Timer timer = new Timer();
    private Context context;
    LocationManager lm;
    /**
     * Repeat period: 1000*60*3 = 180,000 ms, three minutes.
     */
    private int Time = 1000 * 60 * 3;

    /**
     * Sets the context the task passes to getBastLocation; a service the system starts uses its
     * own application context.
     */
    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
        // Falls back to the service itself when no context was supplied before onCreate.
        if (context == null) setContext(this);
        TimerTask task = new TimerTask() {
            public void run() {
                //execute the task
                Location bastLocation = GpsManager.getBastLocation(context);
                // A null result is skipped, so the last stored location survives a round with no
                // fix.
                if(bastLocation != null){
                    GpsManager.setLocation(bastLocation);
                }
            }
        };
        //启动任务
        timer.schedule(task, 1000, Time);
    }

    @Override
    public void onDestroy() {
        // Cancelling stops future runs; the timer cannot be scheduled again afterwards.
        timer.cancel();
        super.onDestroy();
    }
}
