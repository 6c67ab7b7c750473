/*
 * Lists recorded GPX tracks stored under the app's files/gpx directory, starts and stops
 * TrackService recording, and uploads pending tracks to a server. The start button opens a dialog
 * that puts the track name and options as extras on the shared intent field and starts the
 * service. The end button stops the service through that same intent and appends the new track
 * file to the list. Upload looks for ".tobeupload" marker files and posts the matching ".gpx"
 * file. On success it deletes the marker and writes the returned id to a ".id" file, then messages
 * the static uploadHandler, which reloads the list. TrackAdapter shows each track's name and
 * either its id or a waiting text.
 */
package org.wellerel.qtp.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.wellerel.qtp.R;
import org.wellerel.qtp.services.TrackService;

public class TrackFragment extends Fragment {

    Button start;
    Button end;
    Button upload;
    RecyclerView gpxList;
    TrackAdapter adapter;
    Intent intent;
    Context context;
    StartViewModel viewModel;
    String currentFileName;
    /**
     * Static, so each new fragment replaces it and upload results reach the most recently
     * constructed instance.
     */
    static Handler uploadHandler;

    public TrackFragment() {
        // A Handler created without a Looper argument binds to the looper of the thread that
        // constructs the fragment.
        uploadHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                // Reloads from disk so a freshly written .id file shows up in the list. A fragment
                // without its view has no list; onViewCreated reloads it when the view comes.
                if (getView() != null) {
                    setList();
                    adapter.notifyDataSetChanged();
                }
                return true;
            }
        });
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_track, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept for the upload toasts, which can arrive after the fragment has left its activity.
        context = requireActivity();
        // One intent serves both starting and stopping the service, so extras set in the start
        // dialog persist between tracks.
        intent = new Intent(requireActivity(), TrackService.class);
        gpxList = view.findViewById(R.id.gpx_list);

        viewModel = new ViewModelProvider(requireActivity()).get(StartViewModel.class);

        start = view.findViewById(R.id.gpx_start);
        // The start button defaults to a toast and only opens the start dialog when the service is
        // not already running.
        start.setOnClickListener((e) ->
                Toast.makeText(requireActivity(), R.string.track_service_is_running, Toast.LENGTH_LONG).show());
        end = view.findViewById(R.id.gpx_end);
        end.setOnClickListener(this::endService);
        upload = view.findViewById(R.id.gpx_upload);
        upload.setOnClickListener(this::uploadGPX);
        // TrackService.name gives the name of a track still recording, so the end button can add
        // the right file.
        if (TrackService.isRunning) {
            currentFileName = TrackService.name;
        } else {
            start.setOnClickListener(this::startService);
        }

        setList();
    }

    /**
     * Rebuilds the adapter from disk on every call, listing only files ending in ".gpx"
     * (case-insensitive), in the order listFiles returns them.
     */
    void setList() {
        gpxList.removeAllViewsInLayout();
        File baseDir = new File(requireActivity().getFilesDir().getAbsolutePath() + "/gpx/");
        File[] gpxFiles = baseDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".gpx"));

        // listFiles returns null when the directory is missing or unreadable, which yields an
        // empty list.
        List<File> tracks = new ArrayList<>(gpxFiles != null ? Arrays.asList(gpxFiles) : new ArrayList<>());
        adapter = new TrackAdapter(tracks, requireActivity());
        gpxList.setAdapter(adapter);
        gpxList.setLayoutManager(new LinearLayoutManager(requireActivity()));
        adapter.notifyDataSetChanged();
    }

    /**
     * Works only on API 23 and later. The dialog is always built, but it is shown only when the
     * app is not exempt from battery optimization; OK opens the system's battery optimization
     * settings.
     */
    public void checkBatteryOptimize() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = requireActivity().getPackageName();
            PowerManager pm = (PowerManager) requireActivity().getSystemService(Context.POWER_SERVICE);
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            AlertDialog dialog = new AlertDialog.Builder(requireActivity(), R.style.AlertDialogTheme).
                    setIcon(null).
                    setMessage(R.string.optimization_message).
                    setTitle(R.string.optimization_title).
                    setPositiveButton(android.R.string.ok, (dialogInterface, i) -> startActivity(intent)).
                    setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss()).
                    create();
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                dialog.show();
            }
        }
    }


    private void startService(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // The layout is inflated with no parent because the dialog supplies its own container.
        @SuppressLint("InflateParams") View v = View.inflate(requireActivity(), R.layout.start_track_dialog, null);
        EditText title = v.findViewById(R.id.gpx_dialog_name);
        EditText fixFrequency = v.findViewById(R.id.gpx_dialog_time);
        Chip fine = v.findViewById(R.id.chip_fine);
        Chip addAltitude = v.findViewById(R.id.chip_altitude);
        Button dialogCancel = v.findViewById(R.id.cancel_gpx);
        Button dialogOK = v.findViewById(R.id.start_gpx);
        builder.setView(v);

        // show() returns the dialog so the buttons can close it. Because they are plain view
        // listeners, a failed check leaves the dialog open.
        AlertDialog dialog = builder.show();
        dialogCancel.setOnClickListener((x) -> dialog.dismiss());
        dialogOK.setOnClickListener((x) -> {
            // This name is stored before it is checked, and endService later uses it to build the
            // track's file path.
            currentFileName = title.getText().toString();
            if (TextUtils.isEmpty(currentFileName)) {
                title.setError(getString(R.string.error_field_required));
                title.requestFocus();
            } else {
                intent.putExtra("name", currentFileName);
                String intervalText = fixFrequency.getText().toString();
                if (!TextUtils.isEmpty(intervalText)) {
                    // The field is in seconds and is sent in milliseconds, so "5" becomes 5000.
                    // A value above 2147483 does not fit the int and keeps the dialog open with an
                    // error on the field. An empty field sends no "time" extra.
                    try {
                        intent.putExtra("time", Math.multiplyExact(Integer.parseInt(intervalText), 1000));
                    } catch (NumberFormatException | ArithmeticException e) {
                        fixFrequency.setError(getString(R.string.error_interval_too_long));
                        fixFrequency.requestFocus();
                        return;
                    }
                } else {
                    // The intent is reused, so the previous track's interval is taken off.
                    intent.removeExtra("time");
                }
                // The chip states are always sent, so each new track replaces the previous track's
                // flags on the reused intent.
                intent.putExtra("ele", addAltitude.isChecked());
                intent.putExtra("fine", fine.isChecked());
                // On API 26 and later the service is started as a foreground service.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    requireActivity().getApplicationContext().startForegroundService(intent);
                } else {
                    requireActivity().getApplicationContext().startService(intent);
                }
                // While recording, the start button only shows a toast, until endService restores
                // the dialog.
                start.setOnClickListener((o) ->
                        Toast.makeText(requireActivity(), R.string.track_service_is_running, Toast.LENGTH_LONG).show());
                dialog.dismiss();
            }
        });
    }

    private void endService(View view) {
        // stopService returns true only when a running service was stopped. Only then is the new
        // track appended directly to the list, for example name "walk" becomes files/gpx/walk.gpx.
        if (requireActivity().getApplicationContext().stopService(intent)) {
            adapter.dataSet.add(new File(requireActivity().getFilesDir().getAbsolutePath() + "/gpx/"
                    + currentFileName + ".gpx"));
            adapter.notifyItemInserted(adapter.dataSet.size() - 1);
            start.setOnClickListener(this::startService);
        }
    }

    private void uploadGPX(View view) {
        File baseDir = new File(requireActivity().getFilesDir().getAbsolutePath() + "/gpx/");
        // Each marker names a pending track; its siblings are found by swapping the suffix, so
        // "walk.tobeupload" maps to "walk.gpx" and "walk.id".
        File[] GPXForUploads = baseDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".tobeupload"));
        if (GPXForUploads != null && GPXForUploads.length != 0) {
            for (File f : GPXForUploads) {
                final File _gpx = new File(f.getAbsolutePath().replace(".tobeupload", ".gpx"));
                final File _id = new File(f.getAbsolutePath().replace(".tobeupload", ".id"));
                // Each pending file gets its own thread and OkHttpClient, so uploads run side by
                // side and each reports on its own.
                new Thread(()-> {
                    // A multipart form with one part, "gpx", carrying the track file as text/xml
                    // under its own file name.
                    RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("gpx", _gpx.getName(),
                                    RequestBody.create(MediaType.parse("text/xml"), _gpx)).build();
                    // The server base comes from a string resource, and the session is sent as a
                    // PHPSESSID cookie taken from the shared StartViewModel.
                    Request request = new Request.Builder().url(getString(R.string.server) + "/user/trajectory/savetrajectory")
                            .header("cookie", "PHPSESSID=" + viewModel.sessionId).post(requestBody).build();
                    new OkHttpClient().newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(@NonNull Call call, @NonNull IOException e) {
                            // OkHttp callbacks run on its worker threads, so the toasts go to the
                            // main looper.
                            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, R.string.upload_failed, Toast.LENGTH_LONG).show());
                        }

                        @Override
                        public void onResponse(@NonNull Call call, @NonNull Response response) {
                            try {
                                // The body must be JSON with a "status" key, and on "success" it
                                // carries the track id at data._id.
                                String responseString = Objects.requireNonNull(response.body()).string();
                                Log.i("Track", responseString);
                                JSONObject jsonObject = new JSONObject(responseString);
                                if (jsonObject.getString("status").equals("success")) {
                                    // Deleting the marker leaves this track out of later uploads,
                                    // and the .id file makes the list show its id instead of the
                                    // waiting text.
                                    f.delete();
                                    if (!_id.exists()) {
                                        _id.createNewFile();
                                    }
                                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(_id));
                                    try {
                                        outputStreamWriter.write(jsonObject.getJSONObject("data").getString("_id"));
                                    } finally {
                                        outputStreamWriter.close();
                                    }
                                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, R.string.upload_successful, Toast.LENGTH_LONG).show());
                                    // Asks the handler to reload the list; it does nothing if the
                                    // fragment has no view at that moment.
                                    uploadHandler.sendEmptyMessage(0);
                                } else {
                                    // Any other status leaves the marker in place, so a later
                                    // upload sends the file again.
                                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, R.string.upload_failed, Toast.LENGTH_LONG).show());
                                }
                            } catch (IOException | JSONException e) {
                                e.printStackTrace();
                                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, R.string.upload_failed, Toast.LENGTH_LONG).show());
                            }
                        }
                    });
                }).start();

            }
        } else {
            Toast.makeText(requireActivity(), R.string.no_gpx_for_upload, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Holds the track files as a list that endService also appends to directly.
     */
    static class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.ViewHolder> {

        List<File> dataSet;
        Context context;

        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView title, description;

            public ViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.gpx_title);
                description = itemView.findViewById(R.id.gpx_description);
            }


        }

        TrackAdapter(List<File> dataSet, Context context) {
            this.dataSet = dataSet;
            this.context = context;
        }

        @NonNull
        @Override
        public TrackAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_gpx, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            File f = dataSet.get(position);
            if (f != null) {
                try {
                    // The title is the file name up to its first dot, so "walk.2.gpx" shows as
                    // "walk".
                    holder.title.setText(f.getName().split("\\.")[0]);
                    // The uploaded id is read from a ".id" file next to the track file.
                    File idFile = new File(f.getAbsolutePath().replace(".gpx", ".id"));
                    FileInputStream inputStream = new FileInputStream(idFile);
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(inputStream));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    try {
                        while ((line = reader.readLine()) != null) {
                            // Every line gets a newline, so the shown id always ends with one.
                            sb.append(line).append('\n');
                        }
                    } finally {
                        inputStream.close();
                    }
                    holder.description.setText(String.format("id: %s", sb.toString()));
                } catch (FileNotFoundException e) {
                    // No .id file means the track has not been uploaded yet.
                    holder.description.setText(R.string.waiting_for_upload);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getItemCount() {
            return dataSet.size();
        }
    }
}
