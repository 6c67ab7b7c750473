/*
 * Sets up the app at process start: it prepares the local database and storage paths, then reads a
 * serialized map from a raw resource into GridProvider.overlayMap on a background thread. It also
 * points the map tile cache at app storage, starts GPS, tries to log in, and schedules an hourly
 * sync. It records the report start time on first start and sets an alarm that starts
 * MessageService ten seconds later. Crash reporting is set up in attachBaseContext, which runs
 * before onCreate, so a crash during this setup is still reported.
 */
package org.wellerel.qtp;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraDialog;
import org.acra.annotation.AcraHttpSender;
import org.acra.sender.HttpSender;
import org.wellerel.qtp.entity.Grid;
import org.wellerel.qtp.services.MessageService;
import org.wellerel.qtp.tool.CheckStatus;
import org.wellerel.qtp.tool.GpsService;
import org.wellerel.qtp.tool.GridProvider;
import org.wellerel.qtp.tool.SQLiteInit;
import org.wellerel.qtp.tool.SyncWorker;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;

/**
 * Crash reports show a dialog that asks the user for a comment, then are sent by HTTP POST.
 */
@AcraCore(buildConfigClass = BuildConfig.class)
@AcraDialog(
        resText = R.string.dialog_text,
        resTitle = R.string.app_name,
        resCommentPrompt = R.string.dialog_comment,
        resIcon = R.mipmap.ic_launcher_round,
        resTheme = R.style.DateTimeDialogStyle)
@AcraHttpSender(uri = "https://crash-reports.example/get/CrashReport/addReport",
        httpMethod = HttpSender.Method.POST)
public class ExpeditionApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SQLiteInit.init(this);
        // Static path read through Grid, so it is set before any later step that might use it.
        Grid.largeDir = getFilesDir() + "/file/grid/large/";
        // WorkManager is initialized here, before initSyncWorker calls WorkManager.getInstance().
        WorkManager.initialize(this, new androidx.work.Configuration.Builder().build());
        // Deserializing on a separate thread keeps onCreate from waiting, so overlayMap keeps its
        // previous value until the read finishes, and keeps it for good if the read fails.
        new Thread(() -> {
            // The resource is looked up by name at runtime; if it is missing, getIdentifier gives
            // 0, openRawResource throws, and the catch below takes it.
            try (ObjectInputStream in = new ObjectInputStream(getResources().openRawResource(getResources().getIdentifier("grid_global", "raw", getPackageName())))) {
                GridProvider.overlayMap = (HashMap) in.readObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        IConfigurationProvider provider = Configuration.getInstance();
        provider.setOsmdroidBasePath(new File(getCacheDir().getAbsolutePath(), "osmdroid"));
        // The tile cache is derived from the base path, so the base path must be set first.
        provider.setOsmdroidTileCache(new File(provider.getOsmdroidBasePath().getAbsolutePath(), "tile"));
        // All three steps share one try, so an exception while starting GPS also skips the login
        // and the sync scheduling.
        try {
            GpsService gpsService = new GpsService();
            gpsService.setContext(this);
            gpsService.onCreate();
            CheckStatus.tryLogin(this);
            initSyncWorker();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The report window starts at the first start until a report resets it.
        if (!getSharedPreferences("account", MODE_PRIVATE).contains("app_start_time"))
            MessageActivity.resetStartTime(this);
        initMessageService();
    }

    /**
     * Because cancel runs first and the PendingIntent always uses request code 0, each start
     * replaces any pending alarm rather than adding a second one.
     */
    private void initMessageService() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // elapsedRealtime matches the ELAPSED_REALTIME_WAKEUP base: it counts from boot and
        // ignores wall-clock changes.
        long triggerAt = SystemClock.elapsedRealtime() + 10 * 1000;

        PendingIntent mPendingIntent = PendingIntent.getService(this, 0,
                new Intent(this, MessageService.class), PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.cancel(mPendingIntent);
        // From M on, setExactAndAllowWhileIdle also fires in Doze; on KitKat, set became inexact,
        // so setExact is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, mPendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, mPendingIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, mPendingIntent);
        }
    }

    private void initSyncWorker() {
        // Defaults to true, so the sync is scheduled when the setting was never saved.
        boolean autoSyn = this.getSharedPreferences("setting", MODE_PRIVATE).getBoolean("settings_auto_syn", true);
        if (autoSyn) {
            try {
                // Cancelled work counts as finished, so KEEP then still enqueues the new request
                // and the hourly period restarts on every app start.
                WorkManager.getInstance().cancelAllWorkByTag("qtp_auto_syn_all_project");
                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.UNMETERED)
                        .build();
                Data inputData = new Data.Builder()
                        .putString("project", "all")
                        .build();
                PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(SyncWorker.class, 1, TimeUnit.HOURS)
                        .setInputData(inputData)
                        .setConstraints(constraints)
                        .addTag("qtp_auto_syn_all_project")
                        .build();
                WorkManager.getInstance().enqueueUniquePeriodicWork("qtp_auto_syn_all_project", ExistingPeriodicWorkPolicy.KEEP, request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs before onCreate, so ACRA is active before any setup step can crash.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ACRA.init(this);
    }
}
