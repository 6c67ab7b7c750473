/*
 * A dialog for caching map tiles: the user sets a latitude/longitude box and a zoom range, sees
 * how many tiles that range covers, and can start a download of those tiles into an SQLite
 * archive. The box fields are prefilled from the parent map's visible area. Each slider move or
 * text edit calls updateEstimate(false), which only counts tiles. The button calls
 * updateEstimate(true), which also builds a new archive writer and CacheManager and starts an
 * asynchronous download. The dialog must be a child of a MapFragment, because every path casts
 * requireParentFragment() to it and reads its mMapView.
 */
package org.wellerel.qtp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import org.wellerel.qtp.R;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.cachemanager.CacheManager;
import org.osmdroid.tileprovider.modules.SqliteArchiveTileWriter;
import org.osmdroid.tileprovider.tilesource.TileSourcePolicyException;
import org.osmdroid.util.BoundingBox;

public class TilesDownloadFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener, TextWatcher {

    EditText cache_east, cache_west, cache_north, cache_south;
    SeekBar zoom_max, zoom_min;
    TextView cache_estimate;
    Button executeJob;
    /**
     * Created on the first estimate and replaced on each download; later estimates reuse whichever
     * manager exists, including one built with a writer.
     */
    CacheManager mgr = null;
    AlertDialog downloadPrompt = null;
    /**
     * Archive of the most recent download, replaced each time the button is pressed; the task
     * callbacks keep their own reference to it.
     */
    SqliteArchiveTileWriter writer = null;
    String TAG = "TilesDownloadFragment";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sample_cachemgr_input, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Used only to fill the four coordinate fields below.
        BoundingBox boundingBox = ((MapFragment) requireParentFragment()).mMapView.getBoundingBox();

        this.zoom_max = view.findViewById(R.id.slider_zoom_max);
        // Both sliders run from 0 to the map's maximum zoom level; only the minimum slider is
        // given a starting value, taken from the map's minimum zoom.
        this.zoom_max.setMax((int) ((MapFragment) requireParentFragment()).mMapView.getMaxZoomLevel());
        this.zoom_max.setOnSeekBarChangeListener(this);

        this.zoom_min = view.findViewById(R.id.slider_zoom_min);
        this.zoom_min.setMax((int) ((MapFragment) requireParentFragment()).mMapView.getMaxZoomLevel());
        // The progress is set before this slider gets its listener, so it does not trigger an
        // estimate.
        this.zoom_min.setProgress((int) ((MapFragment) requireParentFragment()).mMapView.getMinZoomLevel());

        this.zoom_min.setOnSeekBarChangeListener(this);

        this.cache_east = view.findViewById(R.id.cache_east);
        this.cache_east.setText(String.valueOf(boundingBox.getLonEast()));

        this.cache_north = view.findViewById(R.id.cache_north);
        this.cache_north.setText(String.valueOf(boundingBox.getLatNorth()));

        this.cache_south = view.findViewById(R.id.cache_south);
        this.cache_south.setText(String.valueOf(boundingBox.getLatSouth()));

        this.cache_west = view.findViewById(R.id.cache_west);
        this.cache_west.setText(String.valueOf(boundingBox.getLonWest()));

        this.cache_estimate = view.findViewById(R.id.cache_estimate);
        // The text listeners are attached after the fields are prefilled, so setting the initial
        // text does not run four estimates.
        cache_east.addTextChangedListener(this);
        cache_north.addTextChangedListener(this);
        cache_south.addTextChangedListener(this);
        cache_west.addTextChangedListener(this);
        this.executeJob = view.findViewById(R.id.executeJob);

        // The button runs the same path as the live estimate, but with a download at the end.
        executeJob.setOnClickListener(view1 -> updateEstimate(true));
    }

    /**
     * Reads the four fields as doubles; empty or half-typed text such as "-" throws
     * NumberFormatException, which the outer catch only prints, so the shown estimate stays
     * unchanged. Callbacks that fire before onViewCreated has assigned every view fall into the
     * empty branch and do nothing.
     */
    private void updateEstimate(boolean doDownload) {
        try {
            if (cache_east == null || cache_west == null || cache_north == null || cache_south == null || this.zoom_max
                    == null || this.zoom_min == null) {
            } else {
                final double north = Double.parseDouble(cache_north.getText().toString());
                final double south = Double.parseDouble(cache_south.getText().toString());
                final double east = Double.parseDouble(cache_east.getText().toString());
                final double west = Double.parseDouble(cache_west.getText().toString());
                if (doDownload) {
                    // Every download writes to the same file, cache.db, in osmdroid's tile cache
                    // directory.
                    String path = Configuration.getInstance().getOsmdroidTileCache().getAbsolutePath() + "/cache.db";

                    writer = new SqliteArchiveTileWriter(path);
                    try {
                        // A manager built with the writer stores the downloaded tiles in that
                        // archive.
                        mgr = new CacheManager(((MapFragment) requireParentFragment()).mMapView, writer);
                    } catch (TileSourcePolicyException e) {
                        // If the tile source refuses the manager, the error is logged, the archive
                        // is released and the button does nothing further.
                        Log.e(TAG, e.getMessage());
                        writer.onDetach();
                        return;
                    }
                } else {
                    if (mgr == null) {
                        try {
                            // A counting-only manager, built once and kept for later estimates.
                            mgr = new CacheManager(((MapFragment) requireParentFragment()).mMapView);
                        } catch (TileSourcePolicyException e) {
                            Log.e(TAG, e.getMessage());
                            return;
                        }
                    }
                }
                final int minZoom = this.zoom_min.getProgress();
                final int maxZoom = this.zoom_max.getProgress();
                // BoundingBox takes its bounds in the order north, east, south, west, not in the
                // order the fields are read.
                final BoundingBox box = new BoundingBox(north, east, south, west);
                int cacheEstimate = mgr.possibleTilesInArea(box, minZoom, maxZoom);
                // The estimate text is refreshed before any download starts, so the user sees the
                // count for the area being fetched.
                cache_estimate.setText("Min zoom level : " + zoom_min.getProgress() + ",\nmax zoom level: " + zoom_max.getProgress() + ".\nTotal: " + cacheEstimate + " tiles");
                if (doDownload) {
                    // Any prompt still held is dismissed and dropped before a new download starts.
                    if (downloadPrompt != null) {
                        downloadPrompt.dismiss();
                        downloadPrompt = null;
                    }

                    // Each task keeps its own writer and the activity it started on, so a later
                    // download or a closed dialog leaves its ending as it is.
                    final SqliteArchiveTileWriter taskWriter = writer;
                    final Activity activity = requireActivity();
                    // Both ending paths show a toast through the saved activity and release this
                    // task's writer; progress and start events are ignored.
                    final CacheManager.CacheManagerCallback mCallback = new CacheManager.CacheManagerCallback() {
                        @Override
                        public void onTaskComplete() {
                            Toast.makeText(activity, "Download complete!", Toast.LENGTH_LONG).show();
                            if (taskWriter != null) {
                                taskWriter.onDetach();
                            }
                        }

                        @Override
                        public void onTaskFailed(int errors) {
                            Toast.makeText(activity, "Download complete with " + errors + " errors", Toast.LENGTH_LONG).show();
                            if (taskWriter != null) {
                                taskWriter.onDetach();
                            }
                        }

                        @Override
                        public void updateProgress(int progress, int currentZoomLevel, int zoomMin, int zoomMax) {

                        }


                        @Override
                        public void downloadStarted() {
                        }

                        @Override
                        public void setPossibleTilesInArea(int total) {
                        }
                    };

                    // The download runs in the background and reports only through mCallback.
                    mgr.downloadAreaAsync(requireActivity(), box, minZoom, maxZoom, mCallback);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Fires for every change, including ones made in code, and recounts tiles.
        updateEstimate(false);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each keystroke in a coordinate field recounts tiles.
        updateEstimate(false);

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
