/*
 * Shows an osmdroid map with a switchable tile layer, the device location and a compass, plus an
 * optional grid overlay read from a shapefile and a track drawn from broadcasts. onViewCreated
 * builds the map and the layer popup, whose buttons switch tiles through tileSwitch, toggle the
 * grid through setGrid and removeGrid, and open the grid list. The grid list comes from the
 * server, or from the device folder when the request fails, and arrives through dialogHandler.
 * Picking an entry either loads the stored shapefile or downloads its parts, and downloadHandler
 * calls setGrid once the .dbf is saved. The chosen tile key and grid name persist in the "map" and
 * "grid" preferences. overlayList holds the grid overlays now on the map, and grid overlay changes
 * are posted back to the map view's thread.
 */
package org.wellerel.qtp.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.codingending.popuplayout.PopupLayout;
import com.github.clans.fab.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.iryndin.jdbf.core.DbfRecord;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.wellerel.qtp.R;
import org.wellerel.qtp.entity.GoogleTileSource;
import org.wellerel.qtp.entity.Grid;
import org.wellerel.qtp.entity.GridAdapter;
import org.wellerel.qtp.tool.MapOverlaySelector;
import org.wellerel.qtp.tool.PositionUtils;
import org.wellerel.qtp.view.MyLocationNewestOverlay;
import org.osmdroid.api.IMapController;
import org.osmdroid.shape.ShapeConverter;
import org.osmdroid.shape.ShapeMetaSetter;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;

public class MapFragment extends Fragment {
    /**
     * Static, so both handlers are shared by every instance and replaced each time the constructor
     * runs. Each is tied to the looper of the thread that constructs the fragment, and their
     * callbacks touch views there.
     */
    private static Handler dialogHandler, downloadHandler;
    protected MapView mMapView;
    StartViewModel viewModel;
    /**
     * Null while no grid is shown. The grid button checks it to choose between hiding and showing,
     * and only setGrid and removeGrid change it, each on the map view's thread.
     */
    List<Overlay> overlayList = null;
    /**
     * Keyed by the tile names stored under "tile" in the "map" preferences. setPopupLayoutContext
     * fills it and must run before any lookup. A stored name outside its four keys makes the
     * requireNonNull lookups throw.
     */
    private Map<String, MapOverlaySelector> mapOverlaySelector;
    private ImageButton gridButton;
    private Drawable gridDrawable, gridBorderDrawable;
    private TextView gridText;
    /**
     * Name of the grid last chosen. setGrid persists it and builds the shapefile path from it, so
     * it must be set before setGrid runs.
     */
    String currentGridName;
    /**
     * Between broadcasts it holds at most the last fix, so each new fix draws one segment onward
     * from there.
     */
    List<GeoPoint> geoPointsRoute = new ArrayList<>();
    /**
     * Every track segment added to the map, kept so that the end-of-track broadcast can remove
     * them all at once.
     */
    List<Polyline> polylineRoute = new ArrayList<>();
    BroadcastReceiver receiver;

    public MapFragment() {
        // Runs when the grid list is ready: it swaps the spinner for the list and handles a tap on
        // a new thread. objects must be the list, the ListView and the ProgressBar, in the order
        // openGridDialog packs them.
        dialogHandler = new Handler(msg -> {
            Object[] objects = (Object[]) msg.obj;
            final ArrayList<Grid> list = (ArrayList<Grid>) objects[0];
            final ListView dialogListView = (ListView) objects[1];
            dialogListView.setVisibility(View.VISIBLE);
            ProgressBar dialogProgressBar = (ProgressBar) objects[2];
            dialogProgressBar.setVisibility(View.GONE);
            GridAdapter adapter = new GridAdapter(requireActivity().getApplicationContext(), list);
            dialogListView.setAdapter(adapter);
            dialogListView.setOnItemClickListener((parent, view, position, id) -> new Thread(() -> {
                Grid grid = list.get(position);
                // Picking the grid already chosen just reloads it; setGrid takes the old overlays
                // off before adding the new ones.
                if (currentGridName != null && currentGridName.equals(grid.filename)) {
                    setGrid();
                } else {
                    removeGrid();
                    // A present .shp counts as downloaded, which is why onFailure deletes it, so a
                    // partial download is not taken for a full one.
                    File file = new File(grid.largePath + ".shp");
                    if (file.exists()) {
                        currentGridName = grid.filename;
                        setGrid();
                    } else {
                        boolean ignore = new File(grid.largePath).mkdirs();
                        // Each pick builds its own client, so cancelAll in a failure stops only
                        // this grid's parts.
                        OkHttpClient client = new OkHttpClient();
                        client.dispatcher().setMaxRequests(1);
                        FormBody body = new FormBody.Builder().build();
                        // Each part is saved as grid.largePath plus its suffix, and only ".dbf"
                        // makes downloadHandler load the grid.
                        final String[] gridFileSuffix = {".cpg", ".prj", ".sbn", ".sbx", ".shp", ".shp.xml", ".shx", ".dbf"};
                        Log.i("Grid", "下载准备完成 ");
                        // The eight requests are enqueued together and run one at a time in this
                        // order, so the .dbf is written last.
                        for (int i = 0; i < gridFileSuffix.length; i++) {
                            final int finalI = i;
                            Log.i("Grid", "下载 " + gridFileSuffix[i]);
                            // Every part is fetched by POST with an empty form and the session
                            // cookie from the shared view model.
                            Request request = new Request.Builder().url(getString(R.string.server) + "/file/grid/large/" + grid.filename + gridFileSuffix[i])
                                    .header("cookie", "PHPSESSID=" + viewModel.sessionId).post(body).build();
                            client.newCall(request).enqueue(new Callback() {
                                @Override
                                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                                    // The first part that fails cancels the rest and takes the .shp away,
                                    // so the incomplete grid is fetched again when picked next, and the
                                    // user is told.
                                    if (!call.isCanceled()) {
                                        boolean ignore = new File(grid.largePath + ".shp").delete();
                                        client.dispatcher().cancelAll();
                                        // The toast is posted to the map view because this
                                        // callback runs on an OkHttp thread, not the main one.
                                        mMapView.post(() -> Toast.makeText(mMapView.getContext(), R.string.network_error, Toast.LENGTH_SHORT).show());
                                    }
                                }

                                @Override
                                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                                    Log.i("Grid", "下载完成 " + gridFileSuffix[finalI]);
                                    // An error status, such as an expired session, saves nothing: its body
                                    // is no grid file.
                                    if (!response.isSuccessful()) {
                                        response.close();
                                        return;
                                    }
                                    File out_file = new File(grid.largePath + gridFileSuffix[finalI]);
                                    boolean create = out_file.exists();
                                    while (!create) {
                                        try {
                                            create = out_file.createNewFile();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Okio.sink on a File writes from the start, replacing any
                                    // earlier content of that part.
                                    BufferedSink sink = Okio.buffer(Okio.sink(out_file));
                                    try {
                                        sink.writeAll(Objects.requireNonNull(response.body()).source());
                                    } catch (IOException e) {
                                        // A connection dropped midway fails the part as well.
                                        onFailure(call, e);
                                        return;
                                    } finally {
                                        sink.close();
                                        Objects.requireNonNull(response.body()).close();
                                    }
                                    // Tells downloadHandler which part of which grid has been
                                    // saved; messages for parts other than the .dbf are ignored
                                    // there.
                                    Message message = downloadHandler.obtainMessage();
                                    message.obj = new Object[]{gridFileSuffix[finalI], grid.filename};
                                    downloadHandler.sendMessage(message);
                                }
                            });
                        }

                    }
                }
            }).start());
            return true;
        });
        // The grid is loaded once its last file (.dbf) has been downloaded
        downloadHandler = new Handler(msg -> {
            Object[] objects = (Object[]) msg.obj;
            // The identity test holds because the suffix sent is the array's ".dbf" literal, which
            // the language interns as the same object as this one.
            if (objects[0] == ".dbf") {
                // The name changes only now. An interrupted download therefore leaves the previous
                // name in place while the old grid is already off the map.
                currentGridName = (String) objects[1];
                setGrid();
            }
            return false;
        });
        // Draws the track from org.wellerel.qtp.TRACK_IN_MAP broadcasts. It only receives between
        // onResume and onPause.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keep only the last point so the new segment starts from it
                while (true) {
                    if (geoPointsRoute.size() <= 1) break;
                    geoPointsRoute.remove(0);
                }
                Bundle bundle = intent.getExtras();
                Location location = (Location) bundle.get("location");
                // A broadcast without a location ends the track: every route polyline leaves the
                // map, and the kept last point goes, so the next track starts from its own first fix.
                if (location == null) {
                    mMapView.getOverlayManager().removeAll(polylineRoute);
                    polylineRoute.clear();
                    geoPointsRoute.clear();
                } else {
                    geoPointsRoute.add(new GeoPoint(PositionUtils.gps_To_Gcj02(location)));
                    // Each fix gets its own Polyline with a 1-pixel outline. A track of n fixes
                    // therefore adds n Polyline overlays to the map, until a broadcast with no
                    // location removes them.
                    Polyline polyline = new Polyline();
                    polyline.setPoints(geoPointsRoute);
                    polyline.getOutlinePaint().setStrokeWidth(1);
                    polylineRoute.add(polyline);
                    mMapView.getOverlayManager().add(polyline);
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to the activity, so sessionId is the one that other fragments of the same
        // activity see.
        viewModel = new ViewModelProvider(requireActivity()).get(StartViewModel.class);
        final View mapLayerSelector = getLayoutInflater().inflate(R.layout.map_layer_selector, null);
        // Passing null still marks the panel clickable, so taps on its empty areas are consumed by
        // the panel itself.
        mapLayerSelector.setOnClickListener(null);
        // Must run before the tile lookup below, since it fills mapOverlaySelector.
        setPopupLayoutContext(mapLayerSelector);
        final PopupLayout popupWindow = PopupLayout.init(requireActivity(), mapLayerSelector);
        popupWindow.setUseRadius(true);
        FloatingActionButton myLocationButton = view.findViewById(R.id.my_location_button);
        FloatingActionButton layerButton = view.findViewById(R.id.layer_button);
        FloatingActionButton downloadButton = view.findViewById(R.id.download_button);
        layerButton.setOnClickListener(v -> layerOnclick(popupWindow));
        downloadButton.setOnClickListener(v -> showDownloadDialog());
        mMapView = view.findViewById(R.id.map);
        MapTileProviderBasic tileProvider = new MapTileProviderBasic(requireActivity());
        String tileName = getCurrentTileName();
        // On first run no key is stored, so the default is written back with commit. The next
        // getCurrentTileName, and therefore tileSwitch, then finds it.
        if (tileName == null) {
            tileName = "GoogleRoads";
            SharedPreferences.Editor sharedEdit = requireActivity().getSharedPreferences("map", Context.MODE_PRIVATE).edit();
            sharedEdit.putString("tile", "GoogleRoads");
            sharedEdit.commit();
        }
        tileProvider.setTileSource(Objects.requireNonNull(mapOverlaySelector.get(tileName)).getTileSource());
        popupAccentSet(tileName);
        // With a transparent loading background, transparent loading lines and no loading
        // drawable, tiles not yet loaded draw nothing.
        TilesOverlay mapTileLayerBasic = new TilesOverlay(tileProvider, getContext());
        mapTileLayerBasic.setLoadingBackgroundColor(Color.TRANSPARENT);
        mapTileLayerBasic.setLoadingLineColor(Color.TRANSPARENT);
        mapTileLayerBasic.setLoadingDrawable(null);
        mMapView.setTileProvider(tileProvider);
        mMapView.getOverlays().add(mapTileLayerBasic);
        IMapController mapController = mMapView.getController();
        // Starts at the lowest allowed zoom, 3.5, the same value as setMinZoomLevel below, centred
        // on a fixed point.
        mapController.setZoom(3.5);
        GeoPoint startPoint = new GeoPoint(28.0, 104.5);
        mapController.setCenter(startPoint);
        GpsMyLocationProvider gpsProvider = new GpsMyLocationProvider(requireActivity());
        // Adding the "passive" provider lets the overlay also take fixes that other apps request,
        // besides its own.
        gpsProvider.addLocationSource("passive");
        MyLocationNewestOverlay myLocationOverlay = new MyLocationNewestOverlay(gpsProvider, mMapView) {
            @Override
            protected void drawMyLocation(Canvas canvas, Projection pj, Location lastFix) {
                super.drawMyLocation(canvas, pj, lastFix);
                mMapView.invalidate();
                // Called on each location draw, so the labels follow lastFix: latitude and
                // longitude to eight decimals, altitude to two. An altitude that formats as
                // "0.00", such as 0.004, leaves the earlier altitude text in place.
                String formattedValue = String.format(Locale.getDefault(), "%.8f", lastFix.getLatitude());
                ((TextView) view.findViewById(R.id.current_latitude)).setText(String.format("%s%s", getString(R.string.current_latitude), formattedValue));
                formattedValue = String.format(Locale.getDefault(), "%.8f", lastFix.getLongitude());
                ((TextView) view.findViewById(R.id.current_longitude)).setText(String.format("%s%s", getString(R.string.current_longitude), formattedValue));
                formattedValue = String.format(Locale.getDefault(), "%.2f", lastFix.getAltitude());
                if (!formattedValue.equals("0.00"))
                    ((TextView) view.findViewById(R.id.current_altitude)).setText(String.format("%s%s", getString(R.string.current_altitude), formattedValue));
            }
        };
        myLocationOverlay.enableMyLocation();
        // The location dot is drawn without auto-follow; the location button recentres the map on
        // demand.
        myLocationOverlay.disableFollowLocation();
        myLocationOverlay.setDirectionArrow(((BitmapDrawable) requireActivity().getResources().getDrawable(R.drawable.osm_location_in_map, null)).getBitmap(), ((BitmapDrawable) requireActivity().getResources().getDrawable(R.drawable.osm_direction_in_map, null)).getBitmap());
        mMapView.getOverlays().add(myLocationOverlay);
        myLocationButton.setOnClickListener(v -> {
            GeoPoint myLocation = myLocationOverlay.getMyLocation();
            if (myLocation != null) {
                mMapView.getController().animateTo(myLocation);
                // Zoom levels up to 12 jump to 15, so 10 becomes 15 while 14 stays 14. Without a
                // fix the tap does nothing.
                if (mMapView.getZoomLevelDouble() <= 12) {
                    mMapView.getController().setZoom(15.0);
                }
                mMapView.invalidate();
            }
        });
        // Heading comes from the device's orientation sensors through
        // InternalCompassOrientationProvider.
        CompassOverlay compassOverlay = new CompassOverlay(requireActivity(), new InternalCompassOrientationProvider(requireActivity()), mMapView);
        compassOverlay.enableCompass();
        // Simulated tap on the compass overlay
        MotionEvent clickEvent = MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis() + 100,
                MotionEvent.ACTION_UP,
                0,
                0,
                0
        );
        compassOverlay.onSingleTapConfirmed(clickEvent, mMapView);
        mMapView.getOverlays().add(compassOverlay);
        // The built-in zoom buttons are hidden; pinch zoom works through multi-touch, limited to
        // 3.5 through 19.
        mMapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        mMapView.setMultiTouchControls(true);
        mMapView.setMaxZoomLevel(19.0);
        mMapView.setMinZoomLevel(3.5);
        // The world repeats east to west but not north to south, and scrolling stays within the
        // tile system's latitude range with no extra margin.
        mMapView.setHorizontalMapRepetitionEnabled(true);
        mMapView.setVerticalMapRepetitionEnabled(false);
        mMapView.setScrollableAreaLimitLatitude(
                MapView.getTileSystem().getMaxLatitude(),
                MapView.getTileSystem().getMinLatitude(),
                0);
        // A grid chosen in an earlier session is restored at start-up from the same preference key
        // that setGrid writes.
        SharedPreferences sharedPrefs = requireActivity().getSharedPreferences("grid", Context.MODE_PRIVATE);
        currentGridName = sharedPrefs.getString("current", null);
        if (currentGridName != null) {
            setGrid();
        }
    }

    private void showDownloadDialog() {
        // The tile download dialog is shown as a child of this fragment.
        TilesDownloadFragment fragment = new TilesDownloadFragment();
        fragment.show(getChildFragmentManager(), "TilesDownloadFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so track points sent while paused are never
        // drawn. The two calls must stay paired, because unregistering a receiver that is not
        // registered throws.
        IntentFilter intentFilter = new IntentFilter("org.wellerel.qtp.TRACK_IN_MAP");
        requireActivity().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onPause() {
        requireActivity().unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.i("onDestroy", "onDestroy");
        super.onDestroy();
    }

    private void layerOnclick(PopupLayout popupWindow) {
        popupWindow.dismiss();
        popupWindow.show(PopupLayout.POSITION_RIGHT);
    }

    private void setPopupLayoutContext(View mapLayerSelector) {
        // Each entry ties a layer button and its label to a tile source and to the two drawables
        // swapped by popupAccentSet and popupAccentRestore.
        mapOverlaySelector = new HashMap<>();
        mapOverlaySelector.put("GoogleRoads",
                new MapOverlaySelector(mapLayerSelector.findViewById(R.id.google_road),
                        mapLayerSelector.findViewById(R.id.google_road_text),
                        GoogleTileSource.GoogleRoads,
                        Objects.requireNonNull(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_layer_road)),
                        Objects.requireNonNull(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_layer_road_border))
                ));
        mapOverlaySelector.put("AutoNaviVector",
                new MapOverlaySelector(mapLayerSelector.findViewById(R.id.amap_road),
                        mapLayerSelector.findViewById(R.id.amap_road_text),
                        GoogleTileSource.AutoNaviVector,
                        Objects.requireNonNull(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_layer_amap)),
                        Objects.requireNonNull(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_layer_amap_border))
                ));
        mapOverlaySelector.put("GoogleSatelliteHybrid",
                new MapOverlaySelector(mapLayerSelector.findViewById(R.id.google_satellite),
                        mapLayerSelector.findViewById(R.id.google_satellite_text),
                        GoogleTileSource.GoogleSatelliteHybrid,
                        Objects.requireNonNull(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_layer_satellite)),
                        Objects.requireNonNull(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_layer_satellite_border))
                ));
        mapOverlaySelector.put("GoogleTerrainHybrid",
                new MapOverlaySelector(mapLayerSelector.findViewById(R.id.google_terrain),
                        mapLayerSelector.findViewById(R.id.google_terrain_text),
                        GoogleTileSource.GoogleTerrainHybrid,
                        Objects.requireNonNull(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_layer_terrain)),
                        Objects.requireNonNull(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_layer_terrain_border))
                ));
        gridButton = mapLayerSelector.findViewById(R.id.grid_button);
        gridText = mapLayerSelector.findViewById(R.id.grid_text);
        gridDrawable = Objects.requireNonNull(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_layer_grid));
        gridBorderDrawable = Objects.requireNonNull(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_layer_grid_border));
        // Toggles the grid. With a saved grid name, a shown grid is removed and an absent one is
        // loaded from that name. With no saved name, the hint dialog leads to the grid list. A
        // bold label marks a shown grid.
        gridButton.setOnClickListener(view -> {
            String local_grid = requireActivity().getSharedPreferences("grid", Context.MODE_PRIVATE).getString("current", null);
            if (local_grid != null) {
                if (overlayList != null) {
                    removeGrid();
                    gridText.setTypeface(Typeface.DEFAULT);
                } else {
                    currentGridName = local_grid;
                    setGrid();
                    gridText.setTypeface(Typeface.DEFAULT_BOLD);
                }
            } else {
                showHintDialog();
            }
        });
        gridButton.setLongClickable(true);
        // A long press always opens the grid list, even when a grid is already saved.
        gridButton.setOnLongClickListener(v -> {
            openGridDialog();
            return true;
        });
        // Each layer button switches to its own key, which must match one of the keys put above.
        Objects.requireNonNull(mapOverlaySelector.get("GoogleRoads")).getImageButton().setOnClickListener(v -> tileSwitch("GoogleRoads"));
        Objects.requireNonNull(mapOverlaySelector.get("AutoNaviVector")).getImageButton().setOnClickListener(v -> tileSwitch("AutoNaviVector"));
        Objects.requireNonNull(mapOverlaySelector.get("GoogleSatelliteHybrid")).getImageButton().setOnClickListener(v -> tileSwitch("GoogleSatelliteHybrid"));
        Objects.requireNonNull(mapOverlaySelector.get("GoogleTerrainHybrid")).getImageButton().setOnClickListener(v -> tileSwitch("GoogleTerrainHybrid"));
    }

    /**
     * Does nothing when no key is stored or when the tapped key is already current, so tapping the
     * highlighted button changes nothing. Otherwise the old button loses its accent, the map takes
     * the new source, the key is saved and the new button gets the accent.
     */
    private void tileSwitch(String mapTileName) {
        String tileName = getCurrentTileName();
        if (tileName != null && !Objects.equals(tileName, mapTileName)) {
            popupAccentRestore(tileName);
            mMapView.setTileSource(Objects.requireNonNull(mapOverlaySelector.get(mapTileName)).getTileSource());
            putTileName(mapTileName);
            popupAccentSet(mapTileName);
        }
    }

    /**
     * Returns null until a key has been saved, which onViewCreated does on first run.
     */
    private String getCurrentTileName() {
        return requireActivity().getSharedPreferences("map", Context.MODE_PRIVATE).getString("tile", null);
    }

    /**
     * commit writes synchronously, so the key is stored before tileSwitch goes on to update the
     * accent.
     */
    private void putTileName(String tileName) {
        SharedPreferences.Editor sharedEdit = requireActivity().getApplicationContext().getSharedPreferences("map", Context.MODE_PRIVATE).edit();
        sharedEdit.putString("tile", tileName);
        sharedEdit.commit();
    }

    /**
     * Accent for the current layer: selected drawable, primary colour and bold label.
     * popupAccentRestore undoes each of the three.
     */
    private void popupAccentSet(String tileName) {
        Objects.requireNonNull(mapOverlaySelector.get(tileName)).getImageButton().setImageDrawable(Objects.requireNonNull(mapOverlaySelector.get(tileName)).getSelectedDrawable());
        Objects.requireNonNull(mapOverlaySelector.get(tileName)).getTextView().setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorPrimary));
        Objects.requireNonNull(mapOverlaySelector.get(tileName)).getTextView().setTypeface(Typeface.DEFAULT_BOLD);
    }

    private void popupAccentRestore(String tileName) {
        Objects.requireNonNull(mapOverlaySelector.get(tileName)).getImageButton().setImageDrawable(Objects.requireNonNull(mapOverlaySelector.get(tileName)).getCommonDrawable());
        Objects.requireNonNull(mapOverlaySelector.get(tileName)).getTextView().setTextColor(ContextCompat.getColor(requireActivity(), R.color.text));
        Objects.requireNonNull(mapOverlaySelector.get(tileName)).getTextView().setTypeface(Typeface.DEFAULT);
    }

    /**
     * Saves currentGridName, then parses the shapefile on a new thread and adds it on the main
     * thread. The name is saved even when the file turns out to be missing.
     */
    final void setGrid() {
        new Thread(() -> {
            // apply queues the write and returns at once. The saved name is what onViewCreated and
            // the grid button read back later.
            SharedPreferences.Editor sharedEdit = requireActivity().getApplicationContext().getSharedPreferences("grid", Context.MODE_PRIVATE).edit();
            sharedEdit.putString("current", currentGridName);
            sharedEdit.apply();
            ShapeMetaSetter metaSetter = new ShapeMetaSetter() {
                /**
                 * Uses the DBF record attributes as the polygon's title, snippet and bounds description.
                 *
                 * @param metaRecord - DBF record of the shape
                 * @param polygon    - Polygon to be set attributes
                 */
                @Override
                public void set(@NonNull DbfRecord metaRecord, @NonNull Polygon polygon) {
                    // Attribute text is decoded with the platform default charset.
                    metaRecord.setStringCharset(Charset.defaultCharset());
                    String country = metaRecord.getString("country");
                    // The literal text "null" is treated like a missing field, and "china" is
                    // capitalised. For example, continent "Asia" with country "null" gives the
                    // snippet "Asia " with a trailing space.
                    if (country == null || country.equals("null")) {
                        country = "";
                    } else if (country.equals("china")) {
                        country = "China";
                    }
                    String code = metaRecord.getString("code");
                    String continent = metaRecord.getString("continent");
                    polygon.setSnippet(continent + " " + country);
                    polygon.setTitle(code);
                    BoundingBox boundingBox = polygon.getBounds();
                    // Lists the polygon's four bounds to one decimal, each line ending in CRLF;
                    // for example, an east edge of 104.56 shows as 104.6.
                    polygon.setSubDescription(getString(R.string.east) + String.format(Locale.getDefault(), "%.1f", boundingBox.getLonEast()) + "; \r\n" +
                            getString(R.string.west) + String.format(Locale.getDefault(), "%.1f", boundingBox.getLonWest()) + "; \r\n" +
                            getString(R.string.south) + String.format(Locale.getDefault(), "%.1f", boundingBox.getLatSouth()) + "; \r\n" +
                            getString(R.string.north) + String.format(Locale.getDefault(), "%.1f", boundingBox.getLatNorth()) + ". \r\n"
                    );
                    polygon.getOutlinePaint().setStrokeWidth(1);
                }

                // Marker and polyline records get no metadata, so only polygons are labelled.
                @Override
                public void set(@NonNull DbfRecord metaRecord, @NonNull Marker marker) {

                }

                @Override
                public void set(@NonNull DbfRecord metaRecord, @NonNull Polyline polyline) {

                }
            };

            Paint strokePaintDst = new Paint();
            strokePaintDst.setStrokeWidth(1);
            strokePaintDst.setColor(Color.BLACK);
            // Read from filesDir/file/grid/large/<name>/<name>.shp. When the file is missing,
            // nothing is shown and no error is logged.
            File file = new File(requireActivity().getFilesDir() + "/file/grid/large/" + currentGridName + "/" + currentGridName + ".shp");
            if (file.exists()) {
                try {
                    // Convert the shapefile into overlays attached to the map
                    List<Overlay> converted = ShapeConverter.convert(mMapView, file, ShapeConverter.getDefaultValidationPreferences(), metaSetter);
                    // The views and the map change on the main thread, in the order the grids came.
                    // The button and label are highlighted only after conversion succeeds. Any
                    // exception leaves them unchanged.
                    mMapView.post(() -> {
                        // The grid shown before, the same one when it is picked again, leaves the map first.
                        if (overlayList != null) mMapView.getOverlayManager().removeAll(overlayList);
                        overlayList = converted;
                        gridButton.setImageDrawable(Objects.requireNonNull(gridBorderDrawable));
                        mMapView.getOverlayManager().addAll(Objects.requireNonNull(overlayList));
                        gridText.setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorPrimary));
                        mMapView.invalidate();
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    final void removeGrid() {
        // Runs on the main thread, which draws the map and the views, ahead of any grid set after it.
        mMapView.post(() -> {
            // Does nothing when no grid, or an empty one, is shown. Otherwise it resets the button
            // and label and clears overlayList, so the grid button's next tap loads the grid
            // again.
            if (overlayList != null && overlayList.size() != 0) {
                mMapView.getOverlayManager().removeAll(overlayList);
                gridText.setTextColor(ContextCompat.getColor(requireActivity(), R.color.text));
                gridButton.setImageDrawable(Objects.requireNonNull(gridDrawable));
                mMapView.invalidate();
                overlayList = null;
            }
        });
    }

    private void showHintDialog() {
        // The hint's only button leads straight to the grid list.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AlertDialogTheme);
        builder.setTitle(getString(R.string.grid_hint_title));
        builder.setMessage(R.string.grid_hint_text);
        builder.setPositiveButton(R.string.grid_hint_button, (dialog, which) -> openGridDialog());
        builder.show();
    }

    private void openGridDialog() {
        // The dialog shows a spinner until dialogHandler swaps in the list. The request's
        // callbacks run on OkHttp threads, so their results reach the views only through
        // dialogHandler.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        final View gridDialog = View.inflate(requireActivity(), R.layout.dialog_grid_settings, null);
        final ListView listView = gridDialog.findViewById(R.id.grid_list);
        final ProgressBar dialogProgressBar = gridDialog.findViewById(R.id.dialog_progress_bar);
        listView.setVisibility(View.GONE);
        dialogProgressBar.setVisibility(View.VISIBLE);
        builder.setView(gridDialog);
        builder.show();
        OkHttpClient client = new OkHttpClient();
        FormBody body = new FormBody.Builder().build();
        final String url = getString(R.string.server) + "/user/grid/getlist";
        Log.i("Grid", "openGridDialog: " + url);
        // Uses the same session cookie as the part downloads.
        Request request = new Request.Builder().url(url).header("cookie", "PHPSESSID=" + viewModel.sessionId).post(body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Offline: list the grids already stored on the device
                ArrayList<Grid> list = new ArrayList<>();
                // Each entry in the grid folder becomes a list item, with underscores shown as
                // spaces in the first two fields and kept in the third. For example, "Grid_A"
                // gives "Grid A", "Grid A" and "Grid_A".
                String gridDir = requireActivity().getFilesDir() + "/file/grid/large";
                File[] files = new File(gridDir).listFiles();
                if (files != null) {
                    for (File file : files) {
                        list.add(new Grid(file.getName().replace("_", " "), file.getName().replace("_", " "), file.getName()));
                    }
                }
                Message msg = dialogHandler.obtainMessage();
                msg.obj = new Object[]{list, listView, dialogProgressBar};
                dialogHandler.sendMessage(msg);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                ArrayList<Grid> list = new ArrayList<>();
                try {
                    String responseText = Objects.requireNonNull(response.body()).string();
                    Log.i("Grid", responseText);
                    JSONObject jsonObject = new JSONObject(responseText);
                    // Only status "success" fills the list from data, one Grid per object. Any
                    // other status, a read error or malformed JSON leaves the list empty, and the
                    // empty list is still sent so that the spinner is replaced.
                    if (jsonObject.getString("status").equals("success")) {
                        JSONArray array = Objects.requireNonNull(jsonObject.getJSONArray("data"));
                        for (int j = 0; j < array.length(); j++) {
                            JSONObject object = (JSONObject) array.get(j);
                            Log.i("Grid", object.getString("file_path_large"));
                            list.add(new Grid(object));
                        }
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
                Message msg = dialogHandler.obtainMessage();
                msg.obj = new Object[]{list, listView, dialogProgressBar};
                dialogHandler.sendMessage(msg);
            }
        });
    }
}
