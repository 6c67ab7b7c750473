/*
 * Checks what starting the application and its launcher sets up: the SQLite tables, the grid map,
 * osmdroid's cache path, the periodic sync work, the MessageService alarm, the tab chosen by the
 * fragment extra and the background sign-in. It also checks that recreating the launcher does not
 * duplicate its tab fragments.
 */
package org.wellerel.qtp;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.osmdroid.config.Configuration;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.wellerel.qtp.fragments.TrackFragment;
import org.wellerel.qtp.services.MessageService;
import org.wellerel.qtp.tool.GridProvider;
import org.wellerel.qtp.tool.OnClearFromRecentService;
import org.wellerel.qtp.tool.SQLiteInit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTest {
    @Test
    public void applicationStartsItsPartsAndTheLauncherShowsTheAskedTab() throws Exception {
        // The four record and message tables must exist once the application has started, before
        // any activity.
        Cursor tables = SQLiteInit.db.rawQuery("select name from sqlite_master where type='table' and name in ('record_project','record_image','record','message')", null);
        assertEquals(4, tables.getCount());
        tables.close();
        waitFor(() -> GridProvider.overlayMap != null);
        // Grid keys are the whole-degree latitude and longitude joined by a semicolon.
        assertEquals("N25E100", GridProvider.overlayMap.get("25;100"));
        assertEquals(new File(app.getCacheDir(), "osmdroid"), Configuration.getInstance().getOsmdroidBasePath());
        // Exactly one sync work item under this tag, waiting to run.
        List<WorkInfo> sync = WorkManager.getInstance(app).getWorkInfosByTag("qtp_auto_syn_all_project").get();
        assertEquals(1, sync.size());
        assertEquals(WorkInfo.State.ENQUEUED, sync.get(0).getState());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(MessageService.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());

        // The fragment extra 3 selects the tab whose fragment is tagged 3; the map tab, tagged 1,
        // stays hidden.
        StartActivity start = launch(new Intent(app, StartActivity.class).putExtra("fragment", 3));
        Fragment track = start.getSupportFragmentManager().findFragmentByTag("3");
        assertTrue(track instanceof TrackFragment);
        assertFalse(track.isHidden());
        assertTrue(start.getSupportFragmentManager().findFragmentByTag("1").isHidden());
        assertEquals(OnClearFromRecentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The session token arrives from background work, so the looper is pumped until the
        // account preferences hold it.
        waitFor(() -> !app.getSharedPreferences("account", 0).getString("session", "").isEmpty());
    }

    @Test
    public void aRecreatedLauncherKeepsOneFragmentPerTab() throws Exception {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class,
                new Intent(app, StartActivity.class).putExtra("fragment", 3)).setup();
        // Each next call opens the activity the launcher asked for last, once for the first start
        // and once after recreation.
        next(controller.get());
        next(controller.recreate().get());
        settle();
        FragmentManager fragments = controller.get().getSupportFragmentManager();
        // Recreation restores the tab fragments, so exactly four may carry the tags 1 to 4.
        assertEquals(4, fragments.getFragments().stream().filter(f -> f.getTag() != null && f.getTag().matches("[1-4]")).count());
        assertFalse(fragments.findFragmentByTag("3").isHidden());
        assertTrue(fragments.findFragmentByTag("1").isHidden());
    }
}
