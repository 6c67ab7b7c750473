/*
 * Tests moving local survey data to the stub server. DataSync uploads projects and then their
 * records and images, writing each server _id back as cloudId with synced = 1. UploadFragment
 * shows progress and ends the upload, SyncWorker repeats the upload in the background, and the
 * online-record screen pages records back down with thumbnails. Rows are inserted straight into
 * the database with the columns the add screens write, and synced() matches a server document to
 * its local row through uuId. UploadFragment keeps upLoading and upLoadCanceled in static fields,
 * which the @Before resets so one test's unfinished upload cannot block the next. sync() runs
 * DataSync directly and keeps a copy of every message its handler receives; their Bundles carry
 * the counts.
 */
package org.wellerel.qtp;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.wellerel.qtp.entity.ProjectRecord;
import org.wellerel.qtp.fragments.UploadFragment;
import org.wellerel.qtp.tool.CheckStatus;
import org.wellerel.qtp.tool.DataSync;
import org.wellerel.qtp.tool.SQLiteInit;
import org.wellerel.qtp.tool.SyncWorker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SyncTest extends AppTest {
    @Before
    public void idle() {
        UploadFragment.upLoading = false;
        UploadFragment.upLoadCanceled = false;
    }

    @Test
    public void uploadSendsProjectRecordsAndImagesAndKeepsTheirCloudIds() throws Exception {
        signIn(USER_PHONE, USER_PASSWORD);
        // A project with a cover, one record, an image of that record, and an image with an empty
        // record column that belongs to the project alone.
        String p = project(USER_ID, 0, photo("cover.jpg")), r = record(p), i1 = image(p, r, photo("a.jpg")), i2 = image(p, "", photo("b.jpg"));
        UploadFragment dialog = uploadDialog(p);
        TextView progress = dialog.requireView().findViewById(R.id.progress_title);
        dialog.requireView().findViewById(R.id.upload).performClick();
        // upLoading drops back to false when the upload ends, which is the signal to check the
        // results.
        waitFor(() -> !UploadFragment.upLoading);
        assertEquals("同步完成，成功:4，失败：0", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isAdded());
        assertTrue(progress.getText().toString().endsWith("图片上传(2): 成功 1 / 失败 0"));
        JsonObject sp = synced("projects", "record_project", p), sr = synced("records", "record", r);
        assertEquals(USER_ID, sp.get("creator").getAsString());
        assertFalse(sp.get("coverImg").getAsString().isEmpty());
        // Server copies are linked by cloud ids: the record points at the project's _id and the
        // image at the record's _id, not at the local ids.
        assertEquals(sp.get("_id").getAsString(), sr.get("recordProject").getAsString());
        assertEquals(sr.get("_id").getAsString(), synced("images", "record_image", i1).get("record").getAsString());
        // The image size sent is the file's length in bytes.
        assertEquals(new File(photo("b.jpg")).length(), synced("images", "record_image", i2).get("size").getAsLong());
        int records = server.stored("records").size();
        SQLiteInit.db.execSQL("update record set cloudId=null, synced=0 where id=?", new Object[]{r}); // as an edit rewrites the row
        // Uploading again updates the same server record instead of adding one: the count stays
        // the same and the original _id is written back.
        sync(p);
        assertEquals(records, server.stored("records").size());
        assertEquals(sr.get("_id").getAsString(), synced("records", "record", r).get("_id").getAsString());
    }

    @Test
    public void syncWorkerUploadsEveryProjectOnWifi() throws Exception {
        signIn(USER_PHONE, USER_PASSWORD);
        String p = project(USER_ID, 0, photo("cover.jpg")), r = record(p), i = image(p, r, photo("a.jpg")), p2 = project(USER_ID, 0, photo("cover.jpg"));
        WorkManagerImpl wm = WorkManagerImpl.getInstance(app);
        // Start-up registers a unique periodic job under this name. Its spec is read from
        // WorkManager's own database on a pool thread, and the result is joined.
        UUID id = wm.getWorkInfosForUniqueWork("qtp_auto_syn_all_project").get().get(0).getId();
        WorkSpec hourly = CompletableFuture.supplyAsync(() -> wm.getWorkDatabase().workSpecDao().getWorkSpec(id.toString())).get();
        // The job runs hourly and only on an unmetered network.
        assertEquals(3600_000L, hourly.intervalDuration);
        assertEquals(NetworkType.UNMETERED, hourly.constraints.getRequiredNetworkType());
        // The periodic job is cancelled so that only the one-time run below, with the same input,
        // runs under the test.
        wm.cancelUniqueWork("qtp_auto_syn_all_project").getResult().get();
        network(ConnectivityManager.TYPE_WIFI);
        // On Wi-Fi the worker uploads every project, including the second one, which has no
        // records.
        assertEquals(WorkInfo.State.SUCCEEDED, work(hourly.input));
        synced("projects", "record_project", p);
        synced("projects", "record_project", p2);
        synced("records", "record", r);
        synced("images", "record_image", i);
    }

    @Test
    public void onlineRecordsComePageByPageWithTheirThumbnails() throws Exception {
        signIn(SUPER_PHONE, SUPER_PASSWORD);
        // A team project is inserted unsynced, and the screen is opened before the cloud id is
        // set.
        String id = insert("record_project", "creator", SUPER_ID, "template", "普通调查记录", "name", "苍山杜鹃调查", "type", "团队项目", "synced", 0);
        ProjectActivity project = projectActivity(id);
        SQLiteInit.db.execSQL("update record_project set cloudId='6601a0c0e4b0a1b2c3d40001', synced=1 where id=?", new Object[]{id}); // as the upload does
        project.onOptionsItemSelected(new RoboMenuItem(R.id.action_online_record));
        OnlineRecordActivity online = next(project);
        List<List<ProjectRecord>> pages = online.getList();
        // Counting distinct cloud ids keeps a page delivered twice from ending the wait early. The
        // second condition waits until the first page is on screen.
        waitFor(() -> pages.stream().flatMap(List::stream).map(ProjectRecord::getCloudId).distinct().count() == 14 && shown(online) == pages.get(0).size());
        Thread.sleep(500); // time for a page asked for twice to come
        settle();
        // There are 14 records in total with none repeated, and the first page holds 12.
        assertEquals("no record on two pages", 14, pages.stream().mapToInt(List::size).sum());
        assertEquals("pages in order", 12, pages.get(0).size());
        for (List<ProjectRecord> page : pages) for (ProjectRecord rec : page)
            assertTrue(rec.getCoverImg().startsWith(online.getExternalFilesDir(null) + "/file/thumbnail/") && new File(rec.getCoverImg()).length() > 0);
        int loaded = pages.size();
        ViewPager2 pager = online.findViewById(R.id.online_view_pager);
        // Jumping to the last loaded page asks for the next one. Flipping back and forward without
        // animation before that page arrives must not ask a second time.
        pager.setCurrentItem(loaded - 1);
        pager.setCurrentItem(loaded - 2, false); // back, and to the last page again before the next one comes
        pager.setCurrentItem(loaded - 1, false);
        waitFor(() -> pages.size() > loaded && shown(online) == pages.get(loaded - 1).size());
        Thread.sleep(500);
        settle();
        // Exactly one more page arrives, and it adds no record because all 14 are already held.
        assertEquals("the next page once", loaded + 1, pages.size());
        assertEquals("no record on two pages", 14, pages.stream().mapToInt(List::size).sum());
    }

    @Test
    public void uploadDialogShowsProgressAndTheSummary() throws Exception {
        UploadFragment dialog = uploadDialog(project(USER_ID, 0, null));
        View v = dialog.requireView();
        // 8 operations with 3 done and 1 failed: 3/8 = 37.5% is shown as 37, and 8 − 3 − 1 = 4
        // remain.
        dialog.setProgressView(8, 3, 1);
        assertEquals("37% 3/8 正在同步，还有4操作", texts(v, R.id.progress_view, R.id.progress_view2, R.id.progress_title));
        Bundle b = new Bundle();
        b.putString("syncType", "上传图片");
        b.putInt("operationCount", 10);
        b.putInt("successCount", 3);
        // Byte sizes are shown in megabytes: 3145728 / 1048576 = 3.00 and 10485760 / 1048576 =
        // 10.00. The progress of 30.7 is cut to 30 for both the label and the bar.
        b.putDouble("progress", 30.7);
        b.putDouble("currentSize", 3145728);
        b.putDouble("totalSize", 10485760);
        dialog.setProgressView(b);
        assertEquals("上传图片 30.00% 3.00M / 10.00M", texts(v, R.id.info_title, R.id.progress_view, R.id.progress_view2));
        assertEquals(30, ((ProgressBar) v.findViewById(R.id.progressBar)).getProgress());
        // In a record phase the percentage comes from recordSuccess over recordCount, 1/4 = 25%,
        // and the title adds a line for that phase.
        b.putString("syncType", "同步记录");
        b.putInt("recordCount", 4);
        b.putInt("recordSuccess", 1);
        dialog.setProgressView(b);
        assertEquals("25% 1/4", texts(v, R.id.progress_view, R.id.progress_view2));
        assertTrue(texts(v, R.id.progress_title).contains("记录同步(4): 成功 1 / 失败 0"));
        UploadFragment.upLoading = true;
        // failCount 7 brings 3 + 7 up to the operationCount of 10. With upLoading set, this ends
        // the upload: the summary toast shows, upLoading resets and the dialog closes.
        b.putInt("failCount", 7);
        dialog.setProgressView(b);
        settle();
        assertEquals("同步完成，成功:3，失败：7", ShadowToast.getTextOfLatestToast());
        assertFalse(UploadFragment.upLoading || dialog.isAdded());
    }

    @Test
    public void projectsOfOthersOrAlreadySyncedCountAsDoneAndOnlyTheirRecordsGoUp() throws Exception {
        signIn(USER_PHONE, USER_PASSWORD);
        // One project belongs to another user and already has a cloud id but synced = 0; the other
        // is the user's own project and is already synced. The server holds 3 projects both before
        // and after.
        String others = insert("record_project", "creator", SUPER_ID, "cloudId", "6601a0c0e4b0a1b2c3d40001", "type", "团队项目", "synced", 0), r1 = record(others);
        String done = insert("record_project", "creator", USER_ID, "cloudId", "6601a0c0e4b0a1b2c3d40003", "type", "公共项目", "synced", 1), r2 = record(done);
        Bundle last = last(sync("all")).getData();
        // Both projects count as successes without being sent again, and both records go up, so
        // there are 2 + 2 = 4 successes.
        assertEquals("2 4 0", last.getInt("projectSuccess") + " " + last.getInt("successCount") + " " + last.getInt("failCount"));
        assertEquals(3, server.stored("projects").size());
        // The record of the existing cloud project points at that stored cloud id.
        assertEquals("6601a0c0e4b0a1b2c3d40001", synced("records", "record", r1).get("recordProject").getAsString());
        // The record in the project whose type marks it public is sent with isPublic set to true.
        assertEquals("true", synced("records", "record", r2).get("isPublic").getAsString());
    }

    @Test
    public void countsOfAllOrOneProjectAndAMissingCoverStopsTheSync() throws Exception {
        signIn(USER_PHONE, USER_PASSWORD);
        // The first project's cover file does not exist.
        String p = project(USER_ID, 0, "/missing/cover.jpg"), r = record(p);
        image(p, r, photo("a.jpg"));
        String done = project(USER_ID, 1, photo("cover.jpg"));
        // The done project's record is marked as uploaded, so only its project-level image is
        // still pending.
        SQLiteInit.db.execSQL("update record set synced=1, cloudId='c1' where id=?", new Object[]{record(done)});
        image(done, "", photo("b.jpg"));
        int records = server.stored("records").size();
        for (String one : new String[]{p, "all"}) {
            List<Message> got = sync(one);
            Bundle first = got.get(0).getData();
            // Operations are projects + records + images. One project gives 1 + 1 + 1 = 3; all
            // projects give 2 + 1 + 2 = 5, because the done project's synced record is not
            // counted.
            assertEquals(one.equals("all") ? "2 1 2 5" : "1 1 1 3", first.getInt("projectCount") + " " + first.getInt("recordCount") + " "
                    + first.getInt("imgCount") + " " + first.getInt("operationCount"));
            // Each run, for one project or for all, ends with message 3 and sends no project or
            // record.
            assertEquals(3, last(got).what);
        }
        assertEquals(3, server.stored("projects").size());
        assertEquals(records, server.stored("records").size());
    }

    @Test
    public void anImageWithoutItsFileIsMarkedCountedAsFailedAndLeftOut() throws Exception {
        signIn(USER_PHONE, USER_PASSWORD);
        String p = project(USER_ID, 0, photo("cover.jpg")), r = record(p), i = image(p, r, photo("a.jpg"));
        // Removing the file after the row exists leaves the image row pointing at nothing.
        new File(photo("a.jpg")).delete();
        List<Message> got = sync(p);
        Bundle end = last(got).getData();
        // The project and record succeed, and the image is one failure, also counted as an image
        // failure. A message of type 4 names the missing file.
        assertEquals("2 1 1", end.getInt("successCount") + " " + end.getInt("failCount") + " " + end.getInt("imgFail"));
        assertTrue(got.stream().anyMatch(m -> m.what == 4 && m.getData().getString("message").endsWith("a.jpg")));
        Cursor c = SQLiteInit.db.rawQuery("select synced from record_image where id=?", new String[]{i});
        c.moveToFirst();
        // synced = 2 marks the image as failed, so the next run counts only one operation and does
        // not retry the image.
        assertEquals(2, c.getInt(0));
        c.close();
        assertEquals(1, sync(p).get(0).getData().getInt("operationCount"));
    }

    @Test
    public void anImageNeverMarkedAndARecordWithoutAreaAreUploaded() throws Exception {
        signIn(USER_PHONE, USER_PASSWORD);
        String p = project(USER_ID, 0, photo("cover.jpg")), r = record(p), i = image(p, r, photo("a.jpg"));
        // A record with a null area and an image with a null synced flag are both still counted, 1
        // project + 1 record + 1 image = 3, and both are uploaded.
        SQLiteInit.db.execSQL("update record set administrative_area=null where id=?", new Object[]{r});
        SQLiteInit.db.execSQL("update record_image set synced=null where id=?", new Object[]{i});
        assertEquals(3, sync(p).get(0).getData().getInt("operationCount"));
        synced("records", "record", r);
        synced("images", "record_image", i);
    }

    @Test
    public void withoutNetworkOrSignInNothingIsUploaded() throws Exception {
        String p = project(USER_ID, 0, photo("cover.jpg"));
        UploadFragment dialog = uploadDialog(p);
        // A negative type clears the active network, so the upload stops with a network error.
        network(-1);
        dialog.saveToCloud();
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        network(ConnectivityManager.TYPE_MOBILE);
        // On mobile data without sign-in the check fails before any upload starts, and upLoading
        // stays false.
        dialog.saveToCloud();
        assertEquals(app.getString(R.string.not_login), ShadowToast.getTextOfLatestToast());
        assertFalse(UploadFragment.upLoading);
        assertFalse(CheckStatus.checkUserLoginStatus(app));
        // With an id and an expired session stored, the attempt ends with a not-logged-in toast
        // and then a request to sign in again. The account preferences are cleared, and the server
        // still holds its 3 projects.
        app.getSharedPreferences("account", 0).edit().putString("id", USER_ID).putString("session", "expired").commit();
        ShadowToast.reset();
        dialog.saveToCloud();
        waitFor(() -> !UploadFragment.upLoading);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.not_login)));
        assertEquals("云端保存失败，请尝试从新登录！", ShadowToast.getTextOfLatestToast());
        assertTrue(app.getSharedPreferences("account", 0).getAll().isEmpty());
        assertEquals(3, server.stored("projects").size());
    }

    @Test
    public void anUploadEndingAfterItsDialogWentLetsTheNextStart() throws Exception {
        signIn(USER_PHONE, USER_PASSWORD);
        UploadFragment dialog = uploadDialog(project(USER_ID, 0, photo("cover.jpg")));
        dialog.requireView().findViewById(R.id.upload).performClick();
        for (int i = 0; i < 200 && server.stored("projects").size() == 3; i++) Thread.sleep(50); // its messages wait on the main looper
        dialog.getParentFragmentManager().beginTransaction().remove(dialog).commitNow(); // as when the screen turns
        // The upload must still end and clear upLoading after its dialog is gone, so that a later
        // upload can begin.
        waitFor(() -> !UploadFragment.upLoading);
    }

    @Test
    public void syncWorkerSkipsWithoutWifiSettingOrSignIn() throws Exception {
        String p = project(USER_ID, 0, photo("cover.jpg"));
        // The input asks for every project.
        Data all = new Data.Builder().putString("project", "all").build();
        // The three runs are: not signed in on Wi-Fi, signed in on mobile data, and signed in on
        // Wi-Fi with auto sync switched off. Each run succeeds without sending a project, since
        // the server still holds 3.
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals(WorkInfo.State.SUCCEEDED, work(all));
        network(ConnectivityManager.TYPE_MOBILE);
        signIn(USER_PHONE, USER_PASSWORD);
        assertEquals(WorkInfo.State.SUCCEEDED, work(all));
        app.getSharedPreferences("setting", 0).edit().putBoolean("settings_auto_syn", false).commit();
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals(WorkInfo.State.SUCCEEDED, work(all));
        assertEquals(3, server.stored("projects").size());
    }

    private List<Message> sync(String projects) {
        List<Message> got = new ArrayList<>();
        // The handler runs on the main looper, so settle() delivers the messages posted to it
        // before the list is returned.
        new DataSync(app, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                // Message.obtain(m) takes a copy because the looper recycles the original once
                // handleMessage returns.
                got.add(Message.obtain(m));
            }
        }).saveProjectToCloud(projects);
        settle();
        return got;
    }

    /**
     * Throws on an empty list.
     */
    private static Message last(List<Message> messages) {
        return messages.get(messages.size() - 1);
    }

    private ProjectActivity projectActivity(String id) {
        return Robolectric.buildActivity(ProjectActivity.class, new Intent(app, ProjectActivity.class).putExtra("id", id)).setup().get();
    }

    private UploadFragment uploadDialog(String project) {
        ProjectActivity activity = projectActivity(project);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_upload));
        // settle lets the dialog's fragment transaction commit, so the dialog can be found by its
        // tag.
        settle();
        return (UploadFragment) activity.getSupportFragmentManager().findFragmentByTag("UploadDialog");
    }

    /** How many records the pager's current page lists. */
    private static int shown(OnlineRecordActivity online) {
        ViewPager2 pager = online.findViewById(R.id.online_view_pager);
        // ViewPager2's fragment adapter tags each page fragment with f and its item id. A result
        // of -1 means the page or its view is not made yet, which keeps a waitFor polling.
        Fragment page = online.getSupportFragmentManager().findFragmentByTag("f" + pager.getAdapter().getItemId(pager.getCurrentItem()));
        return page == null || page.getView() == null ? -1 : ((RecyclerView) page.getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    private static String texts(View v, int... ids) {
        StringBuilder s = new StringBuilder();
        // Joins the texts with single spaces.
        for (int id : ids) s.append(s.length() > 0 ? " " : "").append(((TextView) v.findViewById(id)).getText());
        return s.toString();
    }

    private WorkInfo.State work(Data input) throws Exception {
        WorkManager wm = WorkManager.getInstance(app);
        OneTimeWorkRequest once = new OneTimeWorkRequest.Builder(SyncWorker.class).setInputData(input).build();
        // Waits for the enqueue to be recorded, then polls until the work reaches a finished
        // state.
        wm.enqueue(once).getResult().get();
        waitFor(() -> wm.getWorkInfoById(once.getId()).get().getState().isFinished());
        return wm.getWorkInfoById(once.getId()).get().getState();
    }

    /** The server's copy of a local row, whose cloudId and synced = 1 the upload wrote back. */
    private JsonObject synced(String collection, String table, String id) {
        JsonObject found = null;
        // Every stored document is scanned, and the last one whose uuId equals the local id is
        // kept.
        for (JsonElement e : server.stored(collection)) if (e.getAsJsonObject().get("uuId").getAsString().equals(id)) found = e.getAsJsonObject();
        // Fails, with the local id as the message, when the server has no copy.
        assertNotNull(id, found);
        Cursor c = SQLiteInit.db.rawQuery("select cloudId, synced from " + table + " where id=?", new String[]{id});
        c.moveToFirst();
        assertEquals(found.get("_id").getAsString(), c.getString(0));
        assertEquals(1, c.getInt(1));
        c.close();
        return found;
    }

    private void network(int type) {
        // A negative type means there is no active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private String photo(String name) throws Exception {
        File f = new File(app.getFilesDir(), name);
        // The seed photo is copied once per name; an existing file is reused.
        if (!f.exists()) Files.copy(Path.of("stubs/server/seed/photo.jpg"), f.toPath());
        return f.getPath();
    }

    /** Rows with the columns AddProjectActivity, AddRecordActivity and AddImgActivity write. */
    private static String insert(String table, Object... kv) {
        ContentValues v = new ContentValues();
        String id = SQLiteInit.getUUID();
        v.put("id", id);
        // Values are put as strings, and null stays null.
        for (int i = 0; i < kv.length; i += 2) v.put((String) kv[i], kv[i + 1] == null ? null : kv[i + 1].toString());
        SQLiteInit.db.insert(table, null, v);
        return id;
    }

    private static String project(String creator, int synced, String cover) {
        // synced is 0 or 1, and cover may be null or a path that does not exist.
        return insert("record_project", "creator", creator, "creatorName", "张伟", "user", creator, "name", "西山样地", "type", "团队项目",
                "template", "普通调查记录", "department", "云南大学", "remark", "", "coverImg", cover, "createTime", "2024-05-01 09:00:00", "synced", synced);
    }

    private static String record(String project) {
        // A complete unsynced record with an area, filled in as the add-record screen writes it.
        return insert("record", "recordProject", project, "creator", USER_ID, "template", "普通调查记录", "lat", 25.0, "lon", 102.6, "ele", 1900.0,
                "grid", "N25E102", "codePrefix", "XS", "codeIndex", 1, "remark", "", "species", "", "jsonInfo", "{}", "fieldIdentification", "",
                "administrative_area", "云南省昆明市西山区", "small_place", "华亭寺", "gatherer", "张伟", "morphological_description", "",
                "createTime", "2024-05-01 10:00:00", "observeTime", "2024-05-01 10:00", "synced", 0);
    }

    private static String image(String project, String record, String path) {
        // An empty record makes the image belong to the project alone. size is read from the file
        // when the row is made.
        return insert("record_image", "record", record, "recordProject", project, "image", path, "size", new File(path).length(), "exif", "{}",
                "lat", 25.0, "lon", 102.6, "ele", 1900.0, "grid", "N25E102", "species", "", "administrative_area", "云南省昆明市西山区",
                "small_place", "华亭寺", "gatherer", "张伟", "createTime", "2024-05-01 10:00:00", "observeTime", "2024-05-01 10:00", "synced", 0);
    }
}
