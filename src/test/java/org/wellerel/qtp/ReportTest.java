/*
 * Covers work reports kept in the message table. MessageActivity builds a report from projects,
 * records and images created since the app_start_time preference, sends it to the server and lists
 * it. Pending reports are resent when the screen opens, and super users can switch to the server's
 * list. MessageService, started by an alarm, writes and sends a summary of the last 24 hours. A
 * report counts records, images and projects, sums the collection_number values from each record's
 * jsonInfo, and lists the grids touched. The static helpers insert rows with fresh ids, stamp
 * times relative to now in the columns' text format, and count message rows.
 */
package org.wellerel.qtp;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.wellerel.qtp.services.MessageService;
import org.wellerel.qtp.tool.SQLiteInit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.wellerel.qtp.TrackTest.row;
import static org.wellerel.qtp.TrackTest.text;

public class ReportTest extends AppTest {
    @Test
    public void reportCountsWhatIsNewSendsItAndListsIt() throws Exception {
        signIn(USER_PHONE, USER_PASSWORD);
        assertTrue(app.getSharedPreferences("account", 0).contains("app_start_time"));
        // Sign-in stores a start time. Moving it back one hour puts the rows made 5, 10 and 30
        // minutes ago inside the report and leaves the record made 120 minutes ago outside it, so
        // only grid N25E100, one record and collection number 2 remain.
        long startTime = System.currentTimeMillis() - 3600_000;
        app.getSharedPreferences("account", 0).edit().putLong("app_start_time", startTime).commit();
        insert("record_project", "createTime", ago(30));
        insert("record", "createTime", ago(10), "grid", "N25E100", "jsonInfo", "{\"collection_number\":\"2\"}");
        insert("record", "createTime", ago(120), "grid", "N24E99", "jsonInfo", "{\"collection_number\":\"5\"}");
        insert("record_image", "createTime", ago(5), "grid", "N25E100");
        // Fragment 4 holds a list whose fourth row opens the report screen.
        StartActivity start = launch(new Intent(app, StartActivity.class).putExtra("fragment", 4));
        row(start.getSupportFragmentManager().findFragmentByTag("4").requireView().findViewById(R.id.more_recycler), 3).performClick();
        MessageActivity report = next(start);
        RecyclerView list = report.findViewById(R.id.message);
        assertEquals(0, list.getAdapter().getItemCount());
        report.findViewById(R.id.fab_message).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.fab_message), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // Confirming the dialog creates the report, and settle lets the list refresh before it is
        // read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(text(row(list, 0), R.id.info).endsWith("考察了网格：N25E100,采集了1条记录,2份标本,拍摄图片1张。"));
        // The send completes later: submited turns to 1 once the server has accepted the report.
        waitFor(() -> count("submited = 1") == 1);
        JsonObject sent = server.stored("messages").get(0).getAsJsonObject();
        assertEquals(USER_ID, sent.get("creator").getAsString());
        assertEquals("1 1 1 2", sent.get("projectCount") + " " + sent.get("recordCount") + " " + sent.get("imageCount") + " " + sent.get("collectionCount"));
        // Creating the report moves app_start_time forward, so the next report counts only later
        // work.
        assertTrue(app.getSharedPreferences("account", 0).getLong("app_start_time", 0) > startTime);

        // Nothing has been created since, so a second request shows a no-results message and adds
        // no row.
        report.findViewById(R.id.fab_message).performClick();
        settle();
        assertEquals("无成果！", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(1, count(null));
    }

    @Test
    public void pendingReportsAreResentAndOnlySuperUsersSeeTheServerList() throws Exception {
        signIn(USER_PHONE, USER_PASSWORD);
        MessageActivity report = Robolectric.buildActivity(MessageActivity.class).setup().get();
        // The server-list button is hidden for an ordinary user.
        assertEquals(View.GONE, report.findViewById(R.id.btn).getVisibility());
        signIn(SUPER_PHONE, SUPER_PASSWORD);
        // One report by another user is already sent, and the super user's own report is still
        // pending; opening the screen resends the pending one.
        insert("message", "submited", "1", "creator", USER_ID, "creatorName", "张伟", "createTime", ago(600), "startTime", ago(700), "recordCount", "4");
        insert("message", "submited", "0", "creator", SUPER_ID, "creatorName", "李华", "createTime", ago(60), "startTime", ago(120), "imageCount", "2");
        report = Robolectric.buildActivity(MessageActivity.class).setup().get();
        waitFor(() -> count("submited = 0") == 0);
        assertEquals("2", server.stored("messages").get(0).getAsJsonObject().get("imageCount").getAsString());
        RecyclerView list = report.findViewById(R.id.message);
        // The newer row, the viewer's own report, opens in the second person; the other row opens
        // with its creator's name.
        assertTrue(text(row(list, 0), R.id.info).startsWith("您于"));
        assertTrue(text(row(list, 1), R.id.info).startsWith("张伟于"));
        Button toggle = report.findViewById(R.id.btn);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        // The toggle loads the server's list, which holds only the resent report, and relabels
        // itself to switch back to the local list.
        toggle.performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(app.getString(R.string.show_local), toggle.getText().toString());
        assertTrue(text(row(list, 0), R.id.info).endsWith("拍摄图片2张。"));
    }

    @Test
    public void aRefusedResendStaysPendingAndARefusedServerListEndsTheLoading() throws Exception {
        signIn(SUPER_PHONE, SUPER_PASSWORD);
        // An expired session makes the server refuse both the resend and the list request.
        app.getSharedPreferences("account", 0).edit().putString("session", "expired").commit();
        insert("message", "submited", "0", "creator", SUPER_ID, "createTime", ago(60), "startTime", ago(120), "imageCount", "2");
        MessageActivity report = Robolectric.buildActivity(MessageActivity.class).setup().get();
        report.findViewById(R.id.btn).performClick();
        // A refused list load still hides the progress bar and leaves the toggle usable, while the
        // report stays pending.
        waitFor(() -> report.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, report.findViewById(R.id.btn).getVisibility());
        assertEquals(1, count("submited = 0"));
    }

    @Test
    public void dailySummaryAlarmStoresAndSendsTheLastDay() throws Exception {
        // The alarm is set when the app starts. The test requires a window length of 0, and the
        // alarm's PendingIntent targets MessageService.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(0, alarm.getWindowLengthMs());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MessageService.class.getName(), intent.getComponent().getClassName());
        signIn(USER_PHONE, USER_PASSWORD);
        insert("record", "createTime", ago(60), "grid", "N25E100", "jsonInfo", "{\"collection_number\":\"3\"}");
        insert("record", "createTime", ago(25 * 60), "grid", "N24E99", "jsonInfo", "{\"collection_number\":\"5\"}");
        insert("record_project", "createTime", ago(25 * 60));
        // The device clock is set to now and that value is kept, so the expected cutoff is
        // computed from the same instant.
        long now = deviceClockNow();
        // Starting the service as the alarm would makes it write and send the day's report.
        Robolectric.buildService(MessageService.class, intent).create().startCommand(0, 1);
        waitFor(() -> count("submited = 1") == 1);
        Cursor c = SQLiteInit.db.query("message", null, null, null, null, null, null);
        c.moveToFirst();
        String cutoff = c.getString(c.getColumnIndex("startTime"));
        // The cutoff is 24 hours before now. The record from 60 minutes ago is inside it, while
        // the record and project from 25 hours ago are outside, which gives 0 projects, 1 record,
        // 3 collections and one grid.
        assertEquals(format(now - 24 * 3600_000L), cutoff);
        assertEquals("0 1 3 N25E100", c.getInt(c.getColumnIndex("projectCount")) + " " + c.getInt(c.getColumnIndex("recordCount"))
                + " " + c.getInt(c.getColumnIndex("collectionCount")) + " " + c.getString(c.getColumnIndex("grid")));
        c.close();
        JsonObject sent = server.stored("messages").get(0).getAsJsonObject();
        assertEquals(cutoff, sent.get("startTime").getAsString());
        assertEquals(1, sent.get("recordCount").getAsInt());
    }

    @Test
    public void dailySummaryCountsTheLastDayOnly() throws Exception {
        deviceClockNow();
        insert("record", "createTime", ago(25 * 60), "grid", "N24E99", "jsonInfo", "{\"collection_number\":\"5\"}");
        // With only a 25-hour-old record nothing is new, and no message row is written at all.
        MessageService.createMessage(app);
        assertEquals(0, count(null));
        insert("record_image", "createTime", ago(30), "grid", "N25E100");
        insert("record", "createTime", ago(10), "grid", "N25E101", "jsonInfo", "{\"collection_number\":\"2\"}");
        insert("record", "createTime", ago(20), "grid", "N25E100", "jsonInfo", "{\"collection_number\":\"\"}");
        insert("record", "createTime", ago(40), "grid", "N24E99", "jsonInfo", "{\"collection_number\":\"1\"}");
        MessageService.createMessage(app);
        Cursor c = SQLiteInit.db.query("message", null, null, null, null, null, null);
        c.moveToFirst();
        // The counts are one image and three records. The collection numbers 2, empty and 1 sum to
        // 3, so the empty value adds nothing. N25E100, used by both a record and the image, is
        // listed only once.
        assertEquals("1 3 3 N25E100,N25E101,N24E99", c.getInt(c.getColumnIndex("imageCount")) + " " + c.getInt(c.getColumnIndex("recordCount"))
                + " " + c.getInt(c.getColumnIndex("collectionCount")) + " " + c.getString(c.getColumnIndex("grid")));
        c.close();
    }

    @Test
    public void aCountThatIsNoNumberAddsNothing() {
        deviceClockNow();
        // Values that are not plain whole numbers, with other characters instead of or after the
        // digits, add nothing. Only the 2 is counted, while all three records are.
        insert("record", "createTime", ago(10), "jsonInfo", "{\"collection_number\":\"两份\"}");
        insert("record", "createTime", ago(20), "jsonInfo", "{\"collection_number\":\"2\"}");
        insert("record", "createTime", ago(30), "jsonInfo", "{\"collection_number\":\"3份\"}");
        MessageService.createMessage(app);
        assertEquals(1, count("recordCount = 3 and collectionCount = 2"));
    }

    @Test
    public void reportTextNamesTheCreatorAndLeavesOutEmptyCounts() {
        Map<String, String> m = new HashMap<>();
        m.put("creator", USER_ID);
        m.put("creatorName", "张伟");
        m.put("startTime", "2024-05-01 08:00:00");
        m.put("createTime", "2024-05-01 18:00:00");
        m.put("grid", "N25E100");
        m.put("recordCount", "3");
        m.put("collectionCount", "0");
        m.put("germplasmCount", "");
        // The viewer is the creator, so the text opens in the second person. Zero, empty and
        // absent counts are left out, as is the image clause when no imageCount is set.
        assertEquals("您于2024-05-01 08:00:00至2024-05-01 18:00:00考察了网格：N25E100,采集了3条记录", MessageActivity.getMesInfo(m, USER_ID));
        m.put("grid", "");
        m.put("imageCount", "2");
        // Seen by another user, the text opens with the creator's name, and an empty grid drops
        // the grid clause.
        assertEquals("张伟于2024-05-01 08:00:00至2024-05-01 18:00:00,采集了3条记录,拍摄图片2张。", MessageActivity.getMesInfo(m, SUPER_ID));
    }

    /** Robolectric's device clock starts in 1970 (android.icu's Calendar reads it): set it to now. */
    static long deviceClockNow() {
        long now = System.currentTimeMillis();
        SystemClock.setCurrentTimeMillis(now);
        return now;
    }

    /**
     * Arguments alternate column and value, and every value is stored as text; an odd count throws
     * when it reaches the missing value.
     */
    static void insert(String table, String... pairs) {
        ContentValues values = new ContentValues();
        values.put("id", SQLiteInit.getUUID());
        for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
        SQLiteInit.db.insert(table, null, values);
    }

    /**
     * The result uses the same pattern as the createTime and startTime columns, in the default
     * time zone.
     */
    static String ago(int minutes) {
        return format(System.currentTimeMillis() - minutes * 60_000L);
    }

    static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * A null where counts every message row.
     */
    static long count(String where) {
        return DatabaseUtils.queryNumEntries(SQLiteInit.db, "message", where);
    }
}
