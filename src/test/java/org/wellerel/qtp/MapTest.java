/*
 * Exercises the map tab through the real launcher. It covers choosing and remembering a tile
 * layer, the coordinate labels and centring on a fix, and picking, downloading, toggling and
 * restoring a grid overlay. It also covers estimating and downloading the tiles of a box into
 * osmdroid's cache database, and drawing track lines from broadcasts. Network effects are read
 * from the test server's stored collections, and network failure is produced by pointing the HTTP
 * proxy at a dead port.
 */
package org.wellerel.qtp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.wellerel.qtp.fragments.MapFragment;
import org.wellerel.qtp.tool.PositionUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics make the drawing calls below really render, which is what makes the map ask for
 * tiles.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest extends AppTest {
    @Test
    public void layerIsSwitchedAndRememberedAndTheFixFillsTheLabels() throws Exception {
        StartActivity start = launch(new Intent(app, StartActivity.class));
        View map = start.getSupportFragmentManager().findFragmentByTag("1").requireView();
        map.findViewById(R.id.layer_button).performClick();
        // Picks the AutoNavi road layer in the layer dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.amap_road).performClick();
        assertEquals("AutoNaviVector", ((MapView) map.findViewById(R.id.map)).getTileProvider().getTileSource().name());
        // Drawing makes the map request tiles, which the test server records by URL.
        draw(start);
        waitFor(() -> server.stored("tiles").toString().contains("autonavi.com"));

        Location fix = fix(25.5, 100.5, 2100);
        settle();
        draw(start);
        // The labels show the GCJ-02 coordinates to eight decimals in the default locale, while
        // the altitude is shown raw with two decimals.
        Location gcj = PositionUtils.gps_To_Gcj02(fix);
        assertEquals(start.getString(R.string.current_latitude) + String.format(Locale.getDefault(), "%.8f", gcj.getLatitude()),
                ((TextView) map.findViewById(R.id.current_latitude)).getText().toString());
        assertEquals(start.getString(R.string.current_longitude) + String.format(Locale.getDefault(), "%.8f", gcj.getLongitude()),
                ((TextView) map.findViewById(R.id.current_longitude)).getText().toString());
        assertEquals(start.getString(R.string.current_altitude) + "2100.00", ((TextView) map.findViewById(R.id.current_altitude)).getText().toString());
        map.findViewById(R.id.my_location_button).performClick();
        // The zoom changes after the click asynchronously, so the looper is pumped until it
        // reaches 15; the centre then lies on the shifted latitude.
        waitFor(() -> ((MapView) map.findViewById(R.id.map)).getZoomLevelDouble() == 15.0);
        assertEquals(gcj.getLatitude(), ((MapView) map.findViewById(R.id.map)).getMapCenter().getLatitude(), 1e-4);

        // A fresh launch must come back with the layer picked earlier.
        StartActivity again = launch(new Intent(app, StartActivity.class));
        MapView next = again.getSupportFragmentManager().findFragmentByTag("1").requireView().findViewById(R.id.map);
        assertEquals("AutoNaviVector", next.getTileProvider().getTileSource().name());
    }

    @Test
    public void gridIsPickedDownloadedDrawnToggledAndRestored() throws Exception {
        StartActivity start = launch(new Intent(app, StartActivity.class));
        MapView map = start.getSupportFragmentManager().findFragmentByTag("1").requireView().findViewById(R.id.map);
        map.getRootView().findViewById(R.id.layer_button).performClick();
        View grid = ShadowDialog.getLatestDialog().findViewById(R.id.grid_button);
        // The grid button opens an alert dialog whose positive button leads to the grid list.
        grid.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.grid_list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals("Yunnan grid", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        // Port 1 has no listener, so the first pick fails and a network error toast is shown.
        System.setProperty("http.proxyPort", "1"); // the network drops as the grid is picked
        // An empty non-proxy list sends every host, localhost included, through that dead proxy.
        System.setProperty("http.nonProxyHosts", "");
        list.performItemClick(null, 0, 0);
        waitFor(() -> start.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        // With the default non-proxy list back, the retry gets through and the grid's 12 cells are
        // drawn.
        System.clearProperty("http.nonProxyHosts");
        list.performItemClick(null, 0, 0);
        waitFor(() -> overlays(map, Polygon.class).size() == 12);
        // the button reads overlayList, which removeGrid clears on the main thread after taking the polygons off
        Field shown = MapFragment.class.getDeclaredField("overlayList");
        shown.setAccessible(true);
        Fragment tab = start.getSupportFragmentManager().findFragmentByTag("1");
        // Keeps the first list so that picking the same grid again can be seen to replace it
        // rather than add a second set.
        Object first = shown.get(tab);
        list.performItemClick(null, 0, 0);
        waitFor(() -> shown.get(tab) != first && overlays(map, Polygon.class).containsAll((List<?>) shown.get(tab)));
        // Still 12 polygons, not 24.
        assertEquals(12, overlays(map, Polygon.class).size());
        File dir = new File(app.getFilesDir(), "file/grid/large/Yunnan_grid");
        // The downloaded shapefile must match the server's seed file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/seed/grid/Yunnan_grid.shp").toPath()), Files.readAllBytes(new File(dir, "Yunnan_grid.shp").toPath()));
        assertFalse(new File(dir, "Yunnan_grid.sbn").exists()); // the server has none: its 404 is no grid file
        // The cell titled with its grid code carries its description as snippet and covers the
        // point 25.5, 100.5.
        Polygon cell = overlays(map, Polygon.class).stream().filter(p -> p.getTitle().equals("N25E100")).findFirst().get();
        assertEquals("Asia China", cell.getSnippet());
        assertTrue(cell.getBounds().contains(25.5, 100.5));
        // The grid button toggles: off removes every polygon and nulls overlayList, on draws the
        // 12 cells again.
        grid.performClick();
        waitFor(() -> overlays(map, Polygon.class).isEmpty() && shown.get(tab) == null);
        grid.performClick();
        waitFor(() -> overlays(map, Polygon.class).size() == 12);

        StartActivity again = launch(new Intent(app, StartActivity.class));
        MapView next = again.getSupportFragmentManager().findFragmentByTag("1").requireView().findViewById(R.id.map);
        // A new launch restores the drawn grid without asking.
        waitFor(() -> overlays(next, Polygon.class).size() == 12);
        System.setProperty("http.proxyPort", "1");
        System.setProperty("http.nonProxyHosts", "");
        try {
            next.getRootView().findViewById(R.id.layer_button).performClick();
            // With the network dead, a long click on the grid button must still list the
            // downloaded grid.
            ShadowDialog.getLatestDialog().findViewById(R.id.grid_button).performLongClick();
            ListView offline = ShadowDialog.getLatestDialog().findViewById(R.id.grid_list);
            waitFor(() -> offline.getAdapter() != null);
            assertEquals("Yunnan grid", ((TextView) offline.getAdapter().getView(0, null, offline)).getText().toString());
        } finally {
            // Only the non-proxy list is reset here; host() resets the proxy port before the next
            // test.
            System.clearProperty("http.nonProxyHosts");
        }
    }

    @Test
    public void tilesOfTheBoxAreEstimatedAndDownloadedIntoCacheDb() throws Exception {
        StartActivity start = launch(new Intent(app, StartActivity.class));
        Fragment map = start.getSupportFragmentManager().findFragmentByTag("1");
        map.requireView().findViewById(R.id.download_button).performClick();
        settle();
        View dialog = map.getChildFragmentManager().findFragmentByTag("TilesDownloadFragment").requireView();
        ((TextView) dialog.findViewById(R.id.cache_north)).setText("25.2");
        ((TextView) dialog.findViewById(R.id.cache_south)).setText("25.0");
        ((TextView) dialog.findViewById(R.id.cache_east)).setText("100.2");
        ((TextView) dialog.findViewById(R.id.cache_west)).setText("100.0");
        ((SeekBar) dialog.findViewById(R.id.slider_zoom_max)).setProgress(10);
        ((SeekBar) dialog.findViewById(R.id.slider_zoom_min)).setProgress(9);
        // The estimate follows from the box 25.0–25.2 N, 100.0–100.2 E at zooms 9 and 10. Zoom 9
        // spans x 398, y 218–219 (2 tiles) and zoom 10 spans x 796–797, y 437–438 (4 tiles), 6 in
        // all.
        assertTrue(((TextView) dialog.findViewById(R.id.cache_estimate)).getText().toString().endsWith("Total: 6 tiles"));
        dialog.findViewById(R.id.executeJob).performClick();
        ((DialogFragment) map.getChildFragmentManager().findFragmentByTag("TilesDownloadFragment")).dismiss(); // closed while the tiles come
        // The download runs on after the dialog is dismissed and reports completion by toast.
        waitFor(() -> "Download complete!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(6, server.stored("tiles").size());
        // Tile x=398, y=219 at zoom 9 is one of the six requested.
        assertTrue(server.stored("tiles").toString().contains("google.com/vt/lyrs=m&x=398&y=219&z=9"));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(Configuration.getInstance().getOsmdroidTileCache(), "cache.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // All six tiles are stored in the cache database under the GoogleRoads provider name.
        assertEquals(6, DatabaseUtils.queryNumEntries(db, "tiles", "provider = 'GoogleRoads'"));
        db.close();
    }

    @Test
    public void trackBroadcastsDrawTheLineAndAnEmptyOneRemovesIt() throws Exception {
        StartActivity start = launch(new Intent(app, StartActivity.class));
        MapView map = start.getSupportFragmentManager().findFragmentByTag("1").requireView().findViewById(R.id.map);
        Location a = new Location("gps"), b = new Location("gps");
        a.setLatitude(25.5);
        a.setLongitude(100.5);
        b.setLatitude(25.6);
        b.setLongitude(100.7);
        // Each broadcast carries one fix as a Location extra.
        for (Location l : new Location[]{a, b}) app.sendBroadcast(new Intent("org.wellerel.qtp.TRACK_IN_MAP").putExtra("location", l));
        settle();
        List<Polyline> lines = overlays(map, Polyline.class);
        // Two fixes give two polylines, the later one holding both points.
        assertEquals(2, lines.size());
        List<GeoPoint> last = lines.get(1).getActualPoints();
        assertEquals(2, last.size());
        // Points are stored GCJ-02-shifted, and the shift moves latitude 25.6 by more than 1e-4
        // degrees.
        assertEquals(PositionUtils.gps_To_Gcj02(a).getLongitude(), last.get(0).getLongitude(), 1e-9);
        assertEquals(PositionUtils.gps_To_Gcj02(b).getLatitude(), last.get(1).getLatitude(), 1e-9);
        assertTrue(Math.abs(last.get(1).getLatitude() - 25.6) > 1e-4);
        // A broadcast without a location removes every track line.
        app.sendBroadcast(new Intent("org.wellerel.qtp.TRACK_IN_MAP").putExtra("location", (Location) null));
        settle();
        assertTrue(overlays(map, Polyline.class).isEmpty());
        app.sendBroadcast(new Intent("org.wellerel.qtp.TRACK_IN_MAP").putExtra("location", b));
        settle();
        // A fix after the clearing starts a fresh line of a single point.
        assertEquals(1, overlays(map, Polyline.class).get(0).getActualPoints().size());
    }

    /**
     * Collects the map's overlays of the given type in overlay-list order.
     */
    private static <T> List<T> overlays(MapView map, Class<T> type) {
        List<T> l = new ArrayList<>();
        for (Overlay o : map.getOverlays()) if (type.isInstance(o)) l.add(type.cast(o));
        return l;
    }

    /**
     * Renders the window into a throwaway bitmap so the map lays itself out and draws.
     */
    private static void draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
