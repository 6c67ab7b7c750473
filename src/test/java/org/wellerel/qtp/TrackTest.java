/*
 * Drives the track screen and TrackService under Robolectric. In the first test, the start
 * dialog's checks come first and a service is then run from the intent that was started. The
 * recording under files/gpx is read back as a .gpx file, uploaded to the test server, and the list
 * rows are checked. The other two tests run TrackService on its own: one gives it a name that
 * climbs out of the gpx folder, and one passes it a null intent. The two static helpers read list
 * rows, and they lay the RecyclerView out first so the rows exist.
 */
package org.wellerel.qtp;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import io.jenetics.jpx.GPX;
import io.jenetics.jpx.WayPoint;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.wellerel.qtp.fragments.TrackFragment;
import org.wellerel.qtp.services.TrackService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TrackTest extends AppTest {
    @Test
    public void recordedTrackIsWrittenListedAndUploaded() throws Exception {
        // The flag is static, so a value left by another test in the same JVM would carry over;
        // the test starts from not-running.
        TrackService.isRunning = false;
        signIn(USER_PHONE, USER_PASSWORD);
        // The activity is opened with fragment index 3, and that fragment is then found under the
        // tag "3"; requireView throws if it has no view yet.
        View track = launch(new Intent(app, StartActivity.class).putExtra("fragment", 3))
                .getSupportFragmentManager().findFragmentByTag("3").requireView();
        track.findViewById(R.id.gpx_start).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.gpx_dialog_name);
        // With the name still empty, start must set the required-field error on the name field.
        dialog.findViewById(R.id.start_gpx).performClick();
        assertEquals(app.getString(R.string.error_field_required), name.getError());
        name.setText("walk");
        EditText interval = dialog.findViewById(R.id.gpx_dialog_time);
        // The value 3000000 must be refused as too long and the dialog must stay open; the value 1
        // is then accepted and the dialog closes.
        interval.setText("3000000");
        dialog.findViewById(R.id.start_gpx).performClick();
        assertEquals(app.getString(R.string.error_interval_too_long), interval.getError());
        assertTrue(dialog.isShowing());
        interval.setText("1");
        dialog.findViewById(R.id.start_gpx).performClick();
        assertFalse(dialog.isShowing());
        // getAllStartedServices keeps every start in order, so the last entry is the one just
        // sent, and its intent is reused to build the service.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        Intent intent = started.get(started.size() - 1);
        assertEquals(TrackService.class.getName(), intent.getComponent().getClassName());

        // The latitude 25.25 and elevation 1850 given here are the values expected back as the
        // first point of the exported GPX.
        fix(25.25, 100.5, 1850);
        // Robolectric does not run a started service by itself, so it is built from the recorded
        // intent and onStartCommand is driven with flags 0 and startId 1.
        ServiceController<TrackService> service = Robolectric.buildService(TrackService.class, intent).create().startCommand(0, 1);
        // The extensionless file is the running recording; the .gpx, .tobeupload and .id files
        // share its path as a prefix.
        File gpx = new File(app.getFilesDir(), "gpx/walk");
        waitFor(() -> gpx.length() > 4); // a waypoint past the serializer's 4-byte stream header
        // The end button is clicked and the service destroyed before reading, and only then is
        // walk.gpx expected to hold the point.
        track.findViewById(R.id.gpx_end).performClick();
        service.destroy();
        WayPoint point = GPX.read(gpx.getPath() + ".gpx").getTracks().get(0).getSegments().get(0).getPoints().get(0);
        assertEquals(25.25, point.getLatitude().doubleValue(), 1e-9);
        assertEquals(1850, point.getElevation().get().doubleValue(), 1e-9);
        // A finished track leaves a .tobeupload marker, and its row shows the waiting text until
        // the upload ends.
        assertTrue(new File(gpx.getPath() + ".tobeupload").exists());
        RecyclerView list = track.findViewById(R.id.gpx_list);
        assertEquals("walk", text(row(list, 0), R.id.gpx_title));
        assertEquals(app.getString(R.string.waiting_for_upload), text(row(list, 0), R.id.gpx_description));

        track.findViewById(R.id.gpx_upload).performClick();
        // The upload ends on its own schedule, so the test polls until both the .id file and the
        // row's new text are there.
        waitFor(() -> new File(gpx.getPath() + ".id").exists() && text(row(list, 0), R.id.gpx_description).startsWith("id: "));
        JsonObject sent = server.stored("trajectories").get(0).getAsJsonObject();
        assertEquals("walk.gpx", sent.get("filename").getAsString());
        assertEquals(USER_ID, sent.get("creator").getAsString());
        // The .id file holds exactly the server _id, while the row text adds "id: " before it and
        // a newline after it.
        assertEquals(sent.get("_id").getAsString(), new String(Files.readAllBytes(new File(gpx.getPath() + ".id").toPath())));
        assertEquals("id: " + sent.get("_id").getAsString() + "\n", text(row(list, 0), R.id.gpx_description));
        assertFalse(new File(gpx.getPath() + ".tobeupload").exists());
        // With no marker left, a second upload must only show a toast and send nothing, so the
        // server still holds one trajectory.
        track.findViewById(R.id.gpx_upload).performClick();
        assertEquals(app.getString(R.string.no_gpx_for_upload), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.stored("trajectories").size());
        // A second track is started with only its name set, and the started intent must then carry
        // no "time" extra.
        track.findViewById(R.id.gpx_start).performClick();
        Dialog next = ShadowDialog.getLatestDialog();
        ((EditText) next.findViewById(R.id.gpx_dialog_name)).setText("walk2");
        next.findViewById(R.id.start_gpx).performClick();
        started = shadowOf(app).getAllStartedServices();
        assertFalse(started.get(started.size() - 1).hasExtra("time"));

        new TrackFragment(); // a track tab made anew, not yet added, when the upload ends
        // Recreating the marker makes one more upload pending.
        new File(gpx.getPath() + ".tobeupload").createNewFile();
        track.findViewById(R.id.gpx_upload).performClick();
        // The startsWith match also covers TrackFragment's nested and anonymous classes, so the
        // wait ends only when the marker is gone and no thread is still inside any of them.
        waitFor(() -> !new File(gpx.getPath() + ".tobeupload").exists() && Thread.getAllStackTraces().values().stream()
                .flatMap(Arrays::stream).noneMatch(f -> f.getClassName().startsWith(TrackFragment.class.getName())));
        settle();
        // The latest toast is read only after the wait and settle, and it must be the success
        // message.
        assertEquals(app.getString(R.string.upload_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackNameOutsideTheGpxDirectoryIsRefused() {
        // The name "../escape" would resolve to files/escape. The service must still create the
        // gpx folder, must not write that file, and must stop itself.
        ServiceController<TrackService> service = Robolectric.buildService(TrackService.class, new Intent(app, TrackService.class).putExtra("name", "../escape")).create().startCommand(0, 1);
        assertTrue(new File(app.getFilesDir(), "gpx").isDirectory());
        assertFalse(new File(app.getFilesDir(), "escape").exists());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void aTrackRestartedWithoutItsIntentAsksForFixesUnderADefaultName() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        fix(25.25, 100.5, 1850);
        // The service is created with no intent, and onStartCommand is given a null intent with
        // START_FLAG_RETRY, as on a restart by the system.
        ServiceController<TrackService> service = Robolectric.buildService(TrackService.class).create();
        service.get().onStartCommand(null, Service.START_FLAG_RETRY, 1);
        // Exactly one location listener must be registered even without an intent.
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        // The file is named after the static TrackService.name, since no name came with an intent.
        File ser = new File(app.getFilesDir(), "gpx/" + TrackService.name);
        waitFor(() -> ser.length() > 4);
        service.destroy();
        // Destroying the service must remove its location listener.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    /** The list's row at the position, laid out as the screen would. */
    static View row(RecyclerView list, int position) {
        // A RecyclerView creates row views only during layout, so it is measured and laid out at
        // 480×800 first; findViewByPosition gives null for a position that was not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    static String text(View view, int id) {
        // This throws ClassCastException if the view with that id is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
