/*
 * Robolectric tests of the projects tab (fragment tag "2"), which lists rows of the record_project
 * SQLite table. They cover listing and adding projects, storing cloud projects on pull-to-refresh,
 * showing a project's share QR code, adding a project by scanning one, and translating template
 * names. Tests seed rows with insert, count them with rows, and call the stub server through post
 * with the stored session. Share codes join three parts with "@|@", and the third part is the
 * token.
 */
package org.wellerel.qtp;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.bingoogolapple.qrcode.zxing.QRCodeDecoder;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.wellerel.qtp.entity.Translator;
import org.wellerel.qtp.fragments.ProjectListFragment;
import org.wellerel.qtp.tool.SQLiteInit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProjectListTest extends AppTest {
    /**
     * Cloud ids of projects the stub server knows; local rows are matched to them through cloudId.
     */
    private static final String P1 = "6601a0c0e4b0a1b2c3d40001", P2 = "6601a0c0e4b0a1b2c3d40002";

    /**
     * The project's name is set to its id; a null cloudId marks a project that exists only on the
     * device.
     */
    private static void insert(String id, String cloudId, String type, String createTime) {
        ContentValues v = new ContentValues();
        v.put("id", id); v.put("cloudId", cloudId); v.put("name", id); v.put("type", type);
        v.put("template", "普通调查记录"); v.put("remark", ""); v.put("createTime", createTime);
        SQLiteInit.db.insert("record_project", null, v);
    }

    /**
     * A null where counts every row in the table.
     */
    private static long rows(String where) {
        return DatabaseUtils.queryNumEntries(SQLiteInit.db, "record_project", where);
    }

    private StartActivity projectsTab() throws Exception {
        return launch(new Intent(app, StartActivity.class).putExtra("fragment", 2));
    }

    private static ProjectListFragment fragment(StartActivity start) {
        return (ProjectListFragment) start.getSupportFragmentManager().findFragmentByTag("2");
    }

    /**
     * Measuring and laying out the list at 480x800 makes it create view holders; without a layout,
     * findViewHolderForAdapterPosition returns null.
     */
    private static View row(StartActivity start, int position) {
        RecyclerView list = fragment(start).getView().findViewById(R.id.project_list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** What SwipeRefreshLayout does when a pull ends (its spinner animation's end never comes under Robolectric). */
    private static SwipeRefreshLayout pull(StartActivity start) throws Exception {
        SwipeRefreshLayout s = fragment(start).getView().findViewById(R.id.swipe_refresh);
        // mListener is a private field of SwipeRefreshLayout and is read by reflection;
        // setRefreshing(true) comes first so tests can wait until the fragment turns refreshing
        // off.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        s.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(s)).onRefresh();
        return s;
    }

    /**
     * Opens the scanner from the scan button, hands it text as the scan result and delivers the
     * finished scanner back to the tab.
     */
    private void scan(StartActivity start, String text) throws Exception {
        fragment(start).getView().findViewById(R.id.fab_scan).performClick();
        ScanQRCodeActivity scan = next(start);
        scan.onScanQRCodeSuccess(text);
        deliver(start, scan);
    }

    /**
     * Sends one form field to the stub server named by R.string.server, with the stored session as
     * the PHPSESSID cookie, and parses the reply as JSON on the calling thread.
     */
    private JSONObject post(String path, String key, String value) throws Exception {
        Request request = new Request.Builder().url(app.getString(R.string.server) + path)
                .header("cookie", "PHPSESSID=" + app.getSharedPreferences("account", 0).getString("session", ""))
                .post(new FormBody.Builder().add(key, value).build()).build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    private static void waitForToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void listsProjectsAddsOneAndOpensIt() throws Exception {
        signIn(USER_PHONE, USER_PASSWORD);
        insert("old", null, "私有项目", "2020-01-01 00:00:00");
        StartActivity start = projectsTab();
        RecyclerView list = fragment(start).getView().findViewById(R.id.project_list);
        // The list has one more item than there are projects, because its ConcatAdapter adds
        // another adapter after the projects: 1 project gives 2 items, and 2 projects give 3 after
        // the add.
        assertEquals(2, list.getAdapter().getItemCount());
        fragment(start).getView().findViewById(R.id.fab_add_project).performClick();
        AddProjectActivity add = next(start);
        ((EditText) add.findViewById(R.id.name)).setText("Ferns");
        ((EditText) add.findViewById(R.id.department)).setText("KIB");
        ((Spinner) add.findViewById(R.id.type)).setSelection(2);
        ((Spinner) add.findViewById(R.id.template)).setSelection(1);
        add.findViewById(R.id.cover_img).performClick();
        File cover = new File(app.getFilesDir(), "pick.jpg");
        // A one-byte file is enough here, because the check below looks only at the stored path.
        Files.write(cover.toPath(), new byte[]{1});
        LocalMedia picked = new LocalMedia();
        picked.setPath(cover.getPath());
        // Answers the picture picker opened by the cover click, so the file's path becomes the new
        // project's coverImg.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK, PictureSelector.putIntentResult(new ArrayList<>(List.of(picked))));
        add.findViewById(R.id.submit).performClick();
        deliver(start, add);
        // Each underscore in the like pattern matches one character, so any timestamp of this
        // shape passes.
        assertEquals(1, rows("name='Ferns' and department='KIB' and type='团队项目' and template='标本采集记录' and coverImg='" + cover.getPath()
                + "' and creator='" + USER_ID + "' and creatorName='张伟' and createTime like '____-__-__ __:__:__'"));
        assertEquals(3, list.getAdapter().getItemCount());
        View first = row(start, 0);
        // The new project sorts first, and its stored template is shown in English.
        assertEquals("Ferns", ((TextView) first.findViewById(R.id.project_name)).getText().toString());
        assertEquals("Specimen collection", ((TextView) first.findViewById(R.id.template)).getText().toString());
        row(start, 1).performClick();
        ProjectActivity project = next(start);
        assertEquals("old", project.getIntent().getStringExtra("id"));
        RecyclerView.ViewHolder recycled = list.findViewHolderForAdapterPosition(1);
        // The private project's row keeps its share icon invisible.
        assertEquals(View.INVISIBLE, recycled.itemView.findViewById(R.id.code_image).getVisibility());
        // the private row's holder reused for the team row, as scrolling does, then for the private row again
        RecyclerView.Adapter projects = (RecyclerView.Adapter) ((ConcatAdapter) list.getAdapter()).getAdapters().get(0);
        // Binding the holder to the team row at 0 shows the share icon; binding it back to the
        // private row must then remove the click listener that the team binding set.
        projects.bindViewHolder(recycled, 0);
        assertEquals(View.VISIBLE, recycled.itemView.findViewById(R.id.code_image).getVisibility());
        projects.bindViewHolder(recycled, 1);
        assertFalse(recycled.itemView.findViewById(R.id.code_image).hasOnClickListeners());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pullToRefreshStoresTheUsersCloudProjects() throws Exception {
        signIn(SUPER_PHONE, SUPER_PASSWORD);
        post("user/record/saveproject", "coverImg", "file/cover/missing.jpg"); // a cloud project whose cover cannot be read
        StartActivity start = projectsTab();
        SwipeRefreshLayout s = pull(start);
        // Waits both for the two cloud projects to be stored and for the spinner to stop.
        waitFor(() -> rows("cloudId is not null") == 2 && !s.isRefreshing());
        // Only P1 and P2 end up stored, and both are stored under the signed-in user as creator.
        assertEquals(2, rows("creator='" + SUPER_ID + "' and cloudId in ('" + P1 + "','" + P2 + "')"));
        assertEquals(1, rows("cloudId='" + P2 + "' and name='玉龙雪山标本采集' and createTime='2024-06-02 08:15:00'"));
        // A cloud project's cover is saved in the files dir as <cloudId>.jpg.
        assertTrue(new File(app.getFilesDir(), P1 + ".jpg").length() > 0);
        assertEquals(3, ((RecyclerView) fragment(start).getView().findViewById(R.id.project_list)).getAdapter().getItemCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareShowsTheProjectsQrCode() throws Exception {
        signIn(SUPER_PHONE, SUPER_PASSWORD);
        insert("team", P1, "团队项目", "2024-01-01 00:00:00");
        StartActivity start = projectsTab();
        row(start, 0).findViewById(R.id.code_image).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("team", ((TextView) dialog.findViewById(R.id.name)).getText().toString());
        // The progress bar is hidden once the code image has been made.
        waitFor(() -> dialog.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // The code is decoded back from the bitmap, and split on the escaped "@\\|@" because a
        // bare | means alternation in a regex; the server resolves part 2 back to P1.
        String code = QRCodeDecoder.syncDecodeQRCode(((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.code_image)).getDrawable()).getBitmap());
        assertTrue(code, code.startsWith("ekk@|@shareProject@|@"));
        assertEquals(P1, post("user/record/getShareInfoByToken", "token", code.split("@\\|@")[2]).getJSONObject("data").getString("_id"));
    }

    @Test
    public void scannedShareCodeAddsTheProject() throws Exception {
        signIn(USER_PHONE, USER_PASSWORD);
        // The token is issued for P1, and the scan stores P1 with its owner as creator, not the
        // user who scans it.
        String token = post("user/record/getProjectShareToken", "_id", P1).getString("data");
        StartActivity start = projectsTab();
        scan(start, "ekk@|@shareProject@|@" + token);
        waitForToast("添加项目成功！");
        assertEquals(1, rows("cloudId='" + P1 + "' and creator='" + SUPER_ID + "' and name='苍山杜鹃调查' and type='团队项目'"));
        assertTrue(new File(app.getFilesDir(), P1 + ".jpg").length() > 0);
        // One project plus the extra item gives 2.
        assertEquals(2, ((RecyclerView) fragment(start).getView().findViewById(R.id.project_list)).getAdapter().getItemCount());
    }

    @Test
    public void translatorMapsTemplateNamesBothWays() {
        // true turns a stored template name into the English label and false does the reverse; a
        // name with no match comes back unchanged in both directions.
        assertEquals("Specimen collection", Translator.getProjectRecordType("标本采集记录", true, app));
        assertEquals("普通调查记录", Translator.getProjectRecordType("General survey", false, app));
        assertEquals("Other", Translator.getProjectRecordType("Other", true, app));
        assertEquals("其他", Translator.getProjectRecordType("其他", false, app));
    }

    @Test
    public void knownCloudProjectsAreSkippedOnRefreshButRefusedOnScan() throws Exception {
        signIn(SUPER_PHONE, SUPER_PASSWORD);
        insert("team", P1, "团队项目", "2024-01-01 00:00:00");
        StartActivity start = projectsTab();
        SwipeRefreshLayout s = pull(start);
        // The refresh stores only P2, keeps the single P1 row and shows no duplicate toast.
        waitFor(() -> rows("cloudId='" + P2 + "'") == 1 && !s.isRefreshing());
        assertEquals(1, rows("cloudId='" + P1 + "'"));
        assertNotEquals("该项目已存在，请勿重复添加！", ShadowToast.getTextOfLatestToast());
        scan(start, "ekk@|@shareProject@|@" + post("user/record/getProjectShareToken", "_id", P1).getString("data"));
        waitForToast("该项目已存在，请勿重复添加！");
        // A code whose second part is not shareProject is refused on the spot, so the toast is
        // checked without waiting.
        scan(start, "ekk@|@otherApp@|@" + P2);
        assertEquals("无效二维码！", ShadowToast.getTextOfLatestToast());
        // Both rows are P1 and P2; neither scan added one.
        assertEquals(2, rows(null));
        pull(start); // the refused scan left no addition counted
        waitFor(() -> !s.isRefreshing());
    }

    @Test
    public void shareFailuresAndSignedOutRefresh() throws Exception {
        signIn(SUPER_PHONE, SUPER_PASSWORD);
        // Rows sort newest first by createTime: local at 0, gone at 1, team at 2.
        insert("local", null, "公共项目", "2024-03-01 00:00:00");
        insert("gone", "6601a0c0e4b0a1b2c3d4ffff", "公共项目", "2024-02-01 00:00:00");
        insert("team", P1, "团队项目", "2024-01-01 00:00:00");
        StartActivity start = projectsTab();
        row(start, 0).findViewById(R.id.code_image).performClick();
        // A project with no cloudId is refused at once with a toast.
        assertEquals("请把项目同步至云端再进行分享操作！", ShadowToast.getTextOfLatestToast());
        row(start, 1).findViewById(R.id.code_image).performClick();
        // The cloud id unknown to the server makes the request fail, which shows the failure
        // toast.
        waitForToast("二维码生成失败，请检查网络！");
        // After server.reset the next share request and the refresh run without a known session.
        server.reset();
        row(start, 2).findViewById(R.id.code_image).performClick();
        waitForToast("您还未登录，请登录后再尝试！");
        SwipeRefreshLayout s = pull(start);
        waitFor(() -> !s.isRefreshing());
        // The refresh while signed out leaves the three rows as they were.
        assertEquals(3, rows(null));
    }
}
