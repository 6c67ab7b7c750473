/*
 * Tracks GNSS reception and keeps one shared latest location. run() registers a status listener,
 * and each satellite-status event recounts the satellites that have a signal into static
 * per-constellation counters. The static methods pick the most accurate last-known fix across
 * enabled providers, turn it into a MyLocation and store it in mlocation. Both getMLocation and
 * GpsService's timer refresh mlocation, so it is shared across threads. getMLocation returns the
 * result only while it is under thirty minutes old.
 */
package org.wellerel.qtp.tool;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.wellerel.qtp.R;
import org.wellerel.qtp.entity.MyLocation;

public class GpsManager {
    /*GPS信息对象*/
    Context context;
    LocationManager locationManager;
    List<GpsSatellite> numSatelliteList;
    /**
     * Replaced by setLocation from any caller, including GpsService's timer thread, and read back
     * through getMLocation.
     */
    public static MyLocation mlocation;
    /**
     * Recounted from zero on every satellite-status event; numSTAR ends as the sum of the other
     * three counters.
     */
    public static int numSTAR;
    public static int numNAVSTAR;
    public static int numBEIDOU;
    public static int numOTHSTAR;

    /**
     * Must run before status events arrive, because the listener reads the context and
     * locationManager set here; without fine-location permission no listener is registered and the
     * counters keep their old values.
     */
    public void run(Context context){
        this.context = context;
        numSatelliteList = new ArrayList<>();
        //获取GPS服务
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager.addGpsStatusListener(statusListener);
    }

    private final GpsStatus.Listener statusListener = new GpsStatus.Listener() {

        @Override
        public void onGpsStatusChanged(int event) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Passing null makes getGpsStatus allocate a fresh GpsStatus for each event.
            GpsStatus gpsstatus = locationManager.getGpsStatus(null);
            updateGpsStatus(event, gpsstatus);
        }
    };

    private void updateGpsStatus(int event, GpsStatus status) {
        // Only satellite-status events recount; start, stop and first-fix events leave the
        // counters as they were.
        if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
            int maxSatellites = status.getMaxSatellites();
            Iterator<GpsSatellite> iters = status.getSatellites().iterator();
            numSatelliteList.clear();
            numSTAR = 0;
            numNAVSTAR = 0;
            numBEIDOU = 0;
            numOTHSTAR = 0;
            // Iteration ends when the satellites run out or once numSTAR passes
            // getMaxSatellites().
            while (iters.hasNext() && numSTAR <= maxSatellites) {
                GpsSatellite gpsSatellite = iters.next();
                // A satellite with SNR 0 is not being received, so it is left out of every
                // counter.
                if(gpsSatellite.getSnr() != 0){
                    GnssType gnssType = getGnssType(gpsSatellite.getPrn());
                    switch (gnssType){
                        case NAVSTAR:
                            numNAVSTAR++;
                            break;
                        case BEIDOU:
                            numBEIDOU++;
                            break;
                        default:
                            numOTHSTAR++;
                    }
                    numSTAR++;
                }
            }
        }
    }

    /**
     * 通过PRN号获取卫星类型
     * @param prn prn 伪随机数（卫星的 id）
     * @return 卫星类型
     */
    @Deprecated
    public static GnssType getGnssType(int prn) {
        // Ranges are tested in order: PRN 12 gives NAVSTAR, 70 GLONASS and 210 BEIDOU, while gaps
        // such as 34 or 100 give UNKNOWN and are counted in numOTHSTAR.
        if (prn >= 1 && prn <= 32) { return GnssType.NAVSTAR; }  // Satellite is part of NAVSTAR GPS
        else if (prn == 33) { return GnssType.SBAS; }  // Satellite is part of WAAS (US)
        else if (prn == 39) { return GnssType.SBAS; }  // Satellite is part of WAAS (US)
        else if (prn >= 40 && prn <= 41) { return GnssType.SBAS; }  // Satellite is part of EGNOS (EU)
        else if(prn == 46) { return GnssType.SBAS; } // Satellite is part of SDCM (RU)
        else if(prn == 48) { return GnssType.SBAS; } // Satellite is part of GAGAN (IN, planned)
        else if(prn == 49) { return GnssType.SBAS; } // Satellite is part of SACCSA (MX, planned)
        else if(prn == 51) { return GnssType.SBAS; } // Satellite is part of CMAS (CN, planned)
        else if(prn >= 65 && prn <= 96) { return GnssType.GLONASS; } // Satellite is part of GLONASS
        else if(prn >= 193 && prn <= 200) { return GnssType.QZSS; }  // Satellite is part of QZSS (Japan)
        else if(prn >= 201 && prn <= 235) { return GnssType.BEIDOU; }  // Satellite is part of BDS
        else if(prn >= 301 && prn <= 336) { return GnssType.GALILEO; }  // Satellite is part of Galileo
        else {
            return GnssType.UNKNOWN;
        }
    }

    /**
     * 获得当前精确定位
     * @return 查询的定位
     */
    public static MyLocation getMLocation(Context context){
        // Refreshes first; if no provider has a fix, setLocation is skipped and the earlier
        // mlocation is kept and judged below.
        setLocation(getBastLocation(context));
        if(mlocation == null) {
            return null;
        }
        // 30*60*1000 = 1,800,000 ms, so a stored location older than thirty minutes is reported as
        // none.
        if(System.currentTimeMillis() - mlocation.getCreateTime() > 30*60*1000){
            return null;
        }
        return mlocation;
    }

    /**
     * Returns the last-known fix with the smallest accuracy radius, or null when no enabled
     * provider has one or permission is missing.
     */
    public static Location getBastLocation(Context context){
        Location bestLocation = null;
        // Holds the first nonzero altitude met in provider order, so a chosen fix without altitude
        // can borrow one.
        double altitude = 0;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // true limits the list to enabled providers; an empty list skips the loop and yields null.
        List<String> providers = locationManager.getProviders(true);
        for (String provider : providers) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // GpsService's timer calls this on its own thread; a toast needs the main looper.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, R.string.location_permission_not_granted, Toast.LENGTH_SHORT).show());
                return null;
            }
            Location providerLocation = locationManager.getLastKnownLocation(provider);
            if(providerLocation == null){
                continue;
            }
            if(altitude == 0 && providerLocation.getAltitude() != 0){
                altitude = providerLocation.getAltitude();
            }

            // A smaller accuracy value means a tighter radius, so the lower value wins; on a tie
            // the provider that came first stays.
            if (bestLocation == null || providerLocation.getAccuracy() < bestLocation.getAccuracy()) {
                // Example: network (accuracy 20, altitude 43) then gps (accuracy 5, altitude 0)
                // picks gps and gives it altitude 43; only providers earlier in the list can
                // supply it.
                if(providerLocation.getAltitude() == 0 && altitude != 0){
                    providerLocation.setAltitude(altitude);
                }
                bestLocation = providerLocation;
            }
        }
        return bestLocation;
    }

    public static void setLocation(Location location){
        if(location == null){
            return;
        }
        double lon = location.getLongitude(); //经度
        double lat = location.getLatitude(); //纬度
        double ele = location.getAltitude(); //海拔
        // A longitude or latitude of exactly 0 rejects the fix and leaves mlocation unchanged.
        if(lon == 0 || lat == 0){
            return;
        }
        final MyLocation newLocation = new MyLocation();
        newLocation.setLat(lat);
        newLocation.setLon(lon);
        // A zero altitude keeps the previous nonzero elevation: with 43 stored, the new location
        // also gets 43; with no previous location, setEle is not called.
        if(ele == 0){
            if(mlocation!= null&&mlocation.getEle()!=0){
                newLocation.setEle(mlocation.getEle());
            } else if(mlocation!= null) {
                newLocation.setEle(ele);
            }
        } else {
            newLocation.setEle(ele);
        }
        // Each accepted fix swaps in a new object rather than editing the old one.
        mlocation = newLocation;
    }
}
