/*
 * Records in the "account" preferences, under key "kke", how this service ended: 2 when the app's
 * task is removed from recents, and 1 on any other destroy. START_NOT_STICKY keeps the system from
 * restarting it after it is killed.
 */
package org.wellerel.qtp.tool;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class OnClearFromRecentService extends Service {
    // Set by onTaskRemoved, so the stopSelf() that follows keeps its ending (2).
    private boolean taskRemoved;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ClearFromRecentService", "Service Started");
        getSharedPreferences("account", MODE_PRIVATE).getLong("kke", 0);

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skipped after a task removal, so the 2 written there is not overwritten by the destroy
        // that stopSelf triggers.
        if (!taskRemoved) createMessage(1);
        Log.d("ClearFromRecentService", "Service Destroyed");
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e("ClearFromRecentService", "END");
        taskRemoved = true;
        createMessage(2);
        stopSelf();
    }

    public void createMessage(int parm){
        // apply() writes to disk in the background, so the value is updated in memory before this
        // returns.
        getSharedPreferences("account", MODE_PRIVATE).edit().putLong("kke", parm).apply();
    }
}
