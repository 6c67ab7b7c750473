/*
 * Records a location track as a foreground service and turns it into a GPX file when the service
 * is destroyed. onStartCommand reads the interval, elevation, accuracy and name extras, opens an
 * object stream on files/gpx/<name> and calls startTrack, whose timer polls the last known fix on
 * a background thread, broadcasts it, and appends each fix with a new time as a WayPoint.
 * onDestroy calls endTrack, which stops the timer and location updates, reads the waypoints back,
 * writes <name>.gpx plus a .tobeupload marker, and broadcasts a null location. The stream,
 * basetime and lastAltitude are shared between the timer thread and these callbacks.
 */
package org.wellerel.qtp.services;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import io.jenetics.jpx.GPX;
import io.jenetics.jpx.TrackSegment;
import io.jenetics.jpx.WayPoint;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.wellerel.qtp.R;
import org.wellerel.qtp.StartActivity;

public class TrackService extends Service {

    private static final String CHANNEL_ID = "org.wellerel.qtp";
    /**
     * Static so other classes can see whether a track is recording; set in onStartCommand and
     * cleared in onDestroy.
     */
    public static Boolean isRunning = false;
    /**
     * Name of the current track file under files/gpx; static like isRunning and replaced on every
     * start.
     */
    public static String name;
    /**
     * Kept so the timer can rebuild the notification with the latest fix time.
     */
    NotificationCompat.Builder builder;
    NotificationManagerCompat notificationManager;
    SimpleDateFormat sdf;
    /**
     * One id for startForeground and every later notify call, so updates replace the ongoing
     * notification instead of adding new ones.
     */
    private int notificationId = 142857;
    /**
     * A daemon timer whose tasks run on a background thread, which is why getLocation posts its
     * toast to the main looper; once cancelled in endTrack it cannot schedule again.
     */
    private Timer timer = new Timer(true);
    /**
     * Last nonzero altitude, reused when a fix reports 0.
     */
    private double lastAltitude = 0;
    /**
     * Time of the last recorded fix; a tick whose fix has the same time is broadcast but not
     * written again.
     */
    private Long basetime;
    private File serializerFile;
    /**
     * Written by the timer thread for each new fix and closed by endTrack after the points are
     * read back; null until a start succeeds.
     */
    private ObjectOutputStream oos;

    Receiver receiver = new Receiver();

    //the timer reads the last fix; asking for updates keeps it fresh
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    static class Receiver extends BroadcastReceiver {

        public Receiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {

        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Intent notificationIntent = new Intent(this, StartActivity.class);
        // Tapping the notification opens StartActivity with the extra fragment set to 3; CLEAR_TOP
        // brings back an existing instance rather than stacking a new one.
        notificationIntent.putExtra("fragment", 3);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent with the same
        // request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_map_black_24dp)
                .setContentTitle(getString(R.string.track))
                .setContentText(getString(R.string.tracktext))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent);

        notificationManager = NotificationManagerCompat.from(this);
        // From Android O the service is made foreground with the notification; on older versions
        // the same notification is only posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(notificationId, builder.build());
        } else
            notificationManager.notify(notificationId, builder.build());

        //Register Broadcast Receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.intent.action.TIME_SET");
        intentFilter.addAction("android.intent.action.DATE_CHANGED");
        intentFilter.addAction("android.intent.action.TIMEZONE_CHANGED");
        intentFilter.addAction("android.intent.action.BOOT_COMPLETED");
        intentFilter.addAction("android.intent.action.BATTERY_CHANGED");
        intentFilter.addAction("android.intent.action.ACTION_SHUTDOWN");
        // Paired with unregisterReceiver in onDestroy, which throws if the receiver was never
        // registered.
        registerReceiver(receiver, intentFilter);

    }

    @Override
    public void onDestroy() {
        try {
            // Runs first so the timer stops before the stream is closed; an IOException is only
            // logged so the foreground state, receiver and isRunning are still cleaned up.
            endTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        stopForeground(true);
        unregisterReceiver(receiver);
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        isRunning = true;
        // Formats fix times for the notification text in the device locale.
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", getResources().getConfiguration().locale);

        //load service input extra; a restart by the system brings no intent
        if (intent == null) intent = new Intent();
        // Default name is the current date string with spaces turned into underscores, so each
        // start without a name extra gets a new file.
        name = Calendar.getInstance().getTime().toString().replaceAll(" ", "_");
        // Defaults when an extra is absent: a 60000 ms (one minute) interval, no altitude
        // requirement and coarse accuracy.
        int time = 60000;
        boolean ele = false;
        boolean fine = false;
        if (intent.hasExtra("time")) {
            // hasExtra being true means getExtras is non-null, so requireNonNull does not fire
            // here.
            time = Objects.requireNonNull(intent.getExtras()).getInt("time");
        }
        if (intent.hasExtra("ele")) {
            ele = Objects.requireNonNull(intent.getExtras()).getBoolean("ele");
        }
        if (intent.hasExtra("fine")) {
            fine = Objects.requireNonNull(intent.getExtras()).getBoolean("fine");
        }

        if (intent.hasExtra("name")) {
            // The name becomes a file name below, so it is checked against the gpx directory.
            name = Objects.requireNonNull(intent.getExtras()).getString("name");
        }

        //make directories for upload gpx
        File gpx_dir = new File(getFilesDir().getAbsolutePath() + "/gpx");
        // A failure here surfaces later, when the track file is created.
        if (!gpx_dir.exists()) {
            gpx_dir.mkdirs();
        }

        //create track serializer
        try {
            File trackFile = new File(getFilesDir().getAbsolutePath() + "/gpx/" + name);
            // Rejects names that leave files/gpx after canonicalisation; for example "../x"
            // resolves to files/x, which lacks the gpx prefix, so the start fails.
            if (!trackFile.getCanonicalPath().startsWith(gpx_dir.getCanonicalPath() + File.separator))
                throw new IOException("Track name resolves outside gpx directory: " + name);
            serializerFile = trackFile;
            // An existing file with the same name is deleted and recreated empty, so a start with
            // a repeated name begins a new track.
            if (serializerFile.exists())
                serializerFile.delete();
            if (!serializerFile.exists()) {
                serializerFile.createNewFile();
            }
            // Closes a stream left from an earlier start of this instance before opening the new
            // one.
            if (oos != null) oos.close();
            // The ObjectOutputStream constructor writes the stream header that endTrack's
            // ObjectInputStream expects.
            oos = new ObjectOutputStream(new FileOutputStream(serializerFile));
        } catch (IOException e) {
            e.printStackTrace();
            //without a track file nothing can be recorded
            stopSelf();
            // Not sticky, so the system does not recreate a service that could not open its file.
            return START_NOT_STICKY;
        }

        // Reset so the first fix with a nonzero time is recorded.
        basetime = 0L;  //init basetime

        //inform user tracking started
        Toast.makeText(this, R.string.toast_start_tracking, Toast.LENGTH_SHORT).show();

        //begin track
        startTrack(time, ele, fine);

        // If the system kills the service it may recreate it with a null intent, which the
        // defaults above handle with a fresh timestamp name.
        return START_STICKY;
    }

    private void endTrack() throws IOException {

        //cancel timer now
        timer.cancel();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        // Without a successful start there is no track to convert, so only the timer and location
        // updates are stopped.
        if (oos == null) return;

        //read from serializer
        ObjectInputStream ois = new ObjectInputStream(new FileInputStream(serializerFile));
        boolean isFinished = false;
        // Local TrackSegment builder, separate from the notification builder field it shadows.
        TrackSegment.Builder builder = TrackSegment.builder();

        // Reads waypoints in write order until EOFException marks the end of the file; objects
        // whose class cannot be loaded are skipped.
        while (!isFinished) {
            try {
                WayPoint point = (WayPoint) ois.readObject();
                builder.addPoint(point);
            } catch (EOFException e) {
                isFinished = true;
            } catch (ClassNotFoundException e) {
                //when unfindable class exists in .ser, just ignore it
            }
        }
        ois.close();
        // The output stream is closed only after the reader is done.
        oos.close();

        //save
        GPX gpx = GPX.builder().addTrack(b -> b.addSegment(builder.build())).build();
        // The GPX file sits beside the serialized file, named by appending .gpx; the serialized
        // file is left in place.
        GPX.write(gpx, serializerFile.getAbsolutePath() + ".gpx");
        Toast.makeText(this, R.string.toast_gpx_write, Toast.LENGTH_SHORT).show();

        //mark file to be uploaded
        File mark = new File(serializerFile.getAbsolutePath() + ".tobeupload");
        // An empty marker beside the track; createNewFile leaves it unchanged if it already
        // exists.
        mark.createNewFile();

        //inform map to sync
        Intent intent = new Intent();
        intent.setAction("org.wellerel.qtp.TRACK_IN_MAP");
        // Same action as the per-fix broadcasts from the timer, but with a null location extra
        // instead of a fix.
        intent.putExtra("location", (Location) null);
        sendBroadcast(intent);

    }

    /**
     * Requests location updates so the last known fix stays current, then schedules the polling
     * task every millisec ms starting at once; ele and fine only shape the provider choice here.
     */
    private void startTrack(int millisec, boolean ele, boolean fine) {

        //ask for fixes as often as the track takes them, from an enabled provider that meets the options
        Criteria criteria = new Criteria();
        criteria.setAccuracy(fine ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(ele);
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // true limits the choice to enabled providers; null when none fits, in which case no
        // updates are requested but the timer still polls last known fixes.
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider != null && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
            locationManager.requestLocationUpdates(provider, millisec, 0, locationListener, Looper.getMainLooper());

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Null when permission is missing or no provider has a fix; the tick then does
                // nothing.
                Location newloc = getLocation(ele, fine);
                if (newloc != null) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction("org.wellerel.qtp.TRACK_IN_MAP");
                        intent.putExtra("location", newloc);
                        // Each non-null fix is broadcast, even one already recorded.
                        sendBroadcast(intent);
                        // getLastKnownLocation can return the same fix on several ticks; comparing
                        // its time with basetime records it once, so a 10 s interval with a fix
                        // updated every 30 s gives three broadcasts but one waypoint.
                        if (newloc.getTime() != basetime) {
                            basetime = newloc.getTime();
                            double altitude = newloc.getAltitude();
                            // An altitude of 0 is treated as missing and replaced by the last
                            // nonzero one: altitudes 120, 0, 130 are stored as 120, 120, 130;
                            // before any nonzero altitude it stays 0.
                            if (altitude == 0)
                                altitude = lastAltitude;
                            else {
                                lastAltitude = altitude;
                            }
                            WayPoint point = WayPoint.builder().lat(newloc.getLatitude()).lon(newloc.getLongitude()).ele(altitude).time(newloc.getTime()).build();
                            // An IOException here is logged and that point is lost, while later
                            // ticks go on.
                            oos.writeObject(point);
                            // Updates the ongoing notification with the fix time formatted by sdf.
                            notificationManager.notify(notificationId, builder.setContentText(getString(R.string.tracktext)
                                    + sdf.format(newloc.getTime())).build());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // Delay 0 takes the first sample at once; the period must be positive or schedule throws
        // IllegalArgumentException.
        timer.schedule(timerTask, 0, millisec);
    }

    /**
     * Returns the last known fix, preferring GPS, then network, then passive; it never waits for a
     * new fix and may return null.
     */
    private Location getLocation(boolean ele, boolean fine) {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Permission can be revoked while tracking, so it is checked on every tick, not only at
        // start.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //user may disable location permission at runtime; the timer thread has no looper for a toast
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, R.string.location_permission_denied, Toast.LENGTH_SHORT).show());
            return null;
        }

        // Only enabled providers are listed, so GPS or network is used only when switched on;
        // passive is the fallback either way.
        List<String> providers = locationManager.getProviders(true);

        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        return locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
    }

}
