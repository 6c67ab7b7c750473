/*
 * WorkManager job that uploads one project, passed in as the "project" input string, through
 * DataSync. It runs only on Wi-Fi and when the auto-sync setting is on.
 */
package org.wellerel.qtp.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Objects;

public class SyncWorker extends Worker {

    public SyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // run's skips and return values are not passed back: the job reports success even when
        // nothing was uploaded.
        run();
        return Result.success();
    }

    public void run() {
        Log.i("SyncWorker", "run");
        int networkState = NetUtils.getNetworkState(getApplicationContext());
        // 1 = Wi-Fi connection
        if (networkState != 1) {
            return;
        }
        SharedPreferences settings = this.getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        // A missing setting counts as enabled.
        boolean isAutoSyn = settings.getBoolean("settings_auto_syn", true);
        if (!isAutoSyn) {
            return;
        }

        Data inputData = getInputData();
        String projectString = inputData.getString("project");

        // A missing "project" input makes requireNonNull throw here, and that exception leaves
        // doWork.
        new DataSync(this.getApplicationContext()).saveProjectToCloud(Objects.requireNonNull(projectString));
    }
}
