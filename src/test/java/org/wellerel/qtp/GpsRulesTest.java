/*
 * Checks GPS-related rules one by one: grid codes from the statically loaded grid map, the GCJ-02
 * shift in the location overlay, PRN-to-constellation mapping, how GpsManager filters and ages
 * fixes, GpsService's timer lifetime, and no satellite status without fine location. Several tests
 * write static fields of GridProvider and GpsManager directly, so each resets or restores them
 * itself.
 */
package org.wellerel.qtp;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.wellerel.qtp.entity.MyLocation;
import org.wellerel.qtp.tool.GnssType;
import org.wellerel.qtp.tool.GpsManager;
import org.wellerel.qtp.tool.GpsService;
import org.wellerel.qtp.tool.GridProvider;
import org.wellerel.qtp.view.MyLocationNewestOverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GpsRulesTest extends AppTest {
    @Test
    public void gridCodeIsTheTruncatedKeyOrEmptyWithAToast() throws Exception {
        // the application's own loader thread must be done before the map is taken away below
        waitFor(() -> GridProvider.overlayMap != null
                && Thread.getAllStackTraces().values().stream().noneMatch(t -> Arrays.toString(t).contains("ExpeditionApplication")));
        // 25.97, 100.99 falls in the 25;100 cell, so the fractions are dropped rather than
        // rounded.
        assertEquals("N25E100", GridProvider.getGridCode(app, 25.97, 100.99));
        // 40.5, 120.5 has no cell in the loaded grid, so the code is empty and a toast explains
        // it.
        assertEquals("", GridProvider.getGridCode(app, 40.5, 120.5));
        assertEquals(app.getString(R.string.grid_out_of_range), ShadowToast.getTextOfLatestToast());
        HashMap<String, String> loaded = GridProvider.overlayMap;
        // A null map models no grid being selected, which gives a different toast.
        GridProvider.overlayMap = null;
        try {
            assertEquals("", GridProvider.getGridCode(app, 25.5, 100.5));
            assertEquals(app.getString(R.string.no_grid_selected), ShadowToast.getTextOfLatestToast());
        } finally {
            // The static map outlives the test, so it is put back even when an assertion fails.
            GridProvider.overlayMap = loaded;
        }
    }

    @Test
    public void locationOverlayShiftsFixesInChinaToGcj02Only() {
        MyLocationNewestOverlay overlay = new MyLocationNewestOverlay(new MapView(app));
        overlay.onLocationChanged(fix(39.915, 116.404, 0), null);
        settle();
        assertEquals(39.91640428150164, overlay.getLastFix().getLatitude(), 1e-9);
        assertEquals(116.41024449916938, overlay.getLastFix().getLongitude(), 1e-9);
        overlay.onLocationChanged(fix(48.85, 2.35, 0), null);
        settle();
        // 48.85, 2.35 is outside the shifted box, so the fix is kept exactly, hence the zero
        // tolerance.
        assertEquals(48.85, overlay.getLastFix().getLatitude(), 0);
        assertEquals(2.35, overlay.getLastFix().getLongitude(), 0);
    }

    @Test
    public void gnssTypeFollowsThePrnRanges() {
        // Each PRN is paired by index with its expected type, probing both sides of edges such as
        // 32/33, 64/65, 96/97 and 336/337.
        int[] prns = {1, 32, 33, 34, 39, 41, 46, 64, 65, 96, 97, 193, 200, 201, 235, 236, 301, 336, 337};
        GnssType[] types = {GnssType.NAVSTAR, GnssType.NAVSTAR, GnssType.SBAS, GnssType.UNKNOWN, GnssType.SBAS, GnssType.SBAS, GnssType.SBAS,
                GnssType.UNKNOWN, GnssType.GLONASS, GnssType.GLONASS, GnssType.UNKNOWN, GnssType.QZSS, GnssType.QZSS, GnssType.BEIDOU,
                GnssType.BEIDOU, GnssType.UNKNOWN, GnssType.GALILEO, GnssType.GALILEO, GnssType.UNKNOWN};
        for (int i = 0; i < prns.length; i++) assertEquals("PRN " + prns[i], types[i], GpsManager.getGnssType(prns[i]));
    }

    @Test
    public void zeroCoordinatesAreIgnoredZeroAltitudeKeepsTheLastAndOldFixesExpire() throws Exception {
        // Clears the static last fix so the first fix below is taken as it is, zero altitude
        // included.
        GpsManager.mlocation = null;
        GpsManager.setLocation(location(25.5, 100.5, 0));
        assertEquals(0, GpsManager.mlocation.getEle(), 0);
        GpsManager.setLocation(location(25.5, 100.5, 2100));
        // A zero latitude or a zero longitude makes the fix ignored, so latitude 25.5 stays.
        GpsManager.setLocation(location(0, 100.6, 1000));
        GpsManager.setLocation(location(25.6, 0, 1000));
        assertEquals(25.5, GpsManager.mlocation.getLat(), 0);
        // A zero altitude updates the position but keeps the previous 2100 altitude.
        GpsManager.setLocation(location(25.7, 100.7, 0));
        assertEquals(25.7, GpsManager.mlocation.getLat(), 0);
        assertEquals(100.7, GpsManager.mlocation.getLon(), 0);
        assertEquals(2100, GpsManager.mlocation.getEle(), 0);
        // the clock the app reads is the real one, so the fix is made older instead
        Field made = MyLocation.class.getDeclaredField("createTime");
        made.setAccessible(true);
        // 29 minutes old is still returned and 31 minutes old is not, so the expiry lies between
        // them.
        made.setLong(GpsManager.mlocation, System.currentTimeMillis() - 29 * 60 * 1000);
        assertNotNull(GpsManager.getMLocation(app));
        made.setLong(GpsManager.mlocation, System.currentTimeMillis() - 31 * 60 * 1000);
        assertNull(GpsManager.getMLocation(app));
    }

    @Test
    public void gpsServiceTheSystemStartsReadsFixesUntilItIsDestroyed() throws Exception {
        fix(25.25, 100.5, 1850);
        // Threads are listed before and after creating the service so the new timer thread can be
        // picked out by its Timer name.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        long created = System.currentTimeMillis();
        ServiceController<GpsService> gps = Robolectric.buildService(GpsService.class).create();
        Thread timer = Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t) && t.getName().startsWith("Timer")).findFirst().get();
        // the application's own GPS timer reads its first fix a second after the application starts, before this one's
        waitFor(() -> GpsManager.mlocation != null && GpsManager.mlocation.getCreateTime() >= created + 1000);
        assertTrue(timer.isAlive());
        // Destroying the service must end its timer thread.
        gps.destroy();
        waitFor(() -> !timer.isAlive());
    }

    @Test
    public void satelliteStatusIsNotAskedForWithCoarseLocationOnly() {
        // With only coarse location granted, GpsManager must register no GPS status listener.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        new GpsManager().run(app);
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getGpsStatusListeners().isEmpty());
    }

    /**
     * Unlike fix in AppTest, this only builds the Location; it is handed straight to
     * GpsManager.setLocation and carries no time.
     */
    private static Location location(double lat, double lon, double ele) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(ele);
        return l;
    }
}
