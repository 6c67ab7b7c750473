/*
 * Robolectric tests of ProjectActivity, a project screen with a records tab and a photos tab, run
 * against rows written straight into record_project, record and record_image. open seeds project
 * p1 with records r1 and r2, one image each, plus one project photo whose record is '', so the
 * tabs start as Records-2 and Photos-1. The helpers insert, count and query rows, copy a photo
 * file and answer the picture picker. GpsManager.mlocation is cleared before and after each test,
 * so a location fix set in one test does not reach the next.
 */
package org.wellerel.qtp;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.wellerel.qtp.fragments.ImageRecordFragment;
import org.wellerel.qtp.tool.GpsManager;
import org.wellerel.qtp.tool.GridProvider;
import org.wellerel.qtp.tool.SQLiteInit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProjectTest extends AppTest {
    static final String P = "p1";

    @Before
    @After
    public void noFix() {
        GpsManager.mlocation = null;
    }

    /**
     * kv alternates column name and value, and String.valueOf stores every value as text; an odd
     * count throws ArrayIndexOutOfBoundsException.
     */
    static void row(String table, Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) v.put((String) kv[i], String.valueOf(kv[i + 1]));
        SQLiteInit.db.insert(table, null, v);
    }

    /**
     * where is inserted into the SQL exactly as written, quotes included.
     */
    static int count(String table, String where) {
        Cursor c = SQLiteInit.db.rawQuery("select * from " + table + " where " + where, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Fails the test when the query returns no row, and leaves the cursor on its first row for the
     * caller to read and close.
     */
    static Cursor query(String sql, String... args) {
        Cursor c = SQLiteInit.db.rawQuery(sql, args);
        assertTrue(c.moveToFirst());
        return c;
    }

    /** A project with records r1, r2 (one image each) and one project photo, opened as its screen. */
    static ProjectActivity open(String template) {
        row("record_project", "id", P, "name", "Cangshan", "template", template, "type", "私有项目", "creator", USER_ID, "creatorName", "张伟");
        for (int i = 1; i <= 2; i++) {
            // Record i gets codeIndex 40+i (41, 42) and day i of its month, so r2 is the newer
            // record.
            row("record", "id", "r" + i, "recordProject", P, "codePrefix", "HL", "codeIndex", 40 + i, "createTime", "2024-05-0" + i + " 10:00:00",
                    "observeTime", "2024-05-0" + i + " 09:00:00", "lat", 25.5, "lon", 100.2, "ele", 2000, "gatherer", "李华", "jsonInfo", "{\"habitat\":\"forest\"}");
            row("record_image", "id", "i" + i, "record", "r" + i, "recordProject", P, "image", "/x" + i + ".jpg", "identification_used", 0);
        }
        // An empty record marks this image as a project photo, not a record's image.
        row("record_image", "id", "pi", "record", "", "recordProject", P, "image", "/p.jpg", "createTime", "2024-05-01 10:00:00");
        ProjectActivity a = Robolectric.buildActivity(ProjectActivity.class, new Intent().putExtra("id", P)).setup().get();
        settle();
        return a;
    }

    static String tab(ProjectActivity a, int i) {
        return ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(i).getText().toString();
    }

    static RecyclerView list(ProjectActivity a, int page) {
        // page indexes the fragment manager's fragments: 0 is records, 1 is photos.
        return ((ImageRecordFragment) a.getSupportFragmentManager().getFragments().get(page)).requireView().findViewById(R.id.recycler_view);
    }

    static String photo(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // The seed photo path is resolved from the working directory, and REPLACE_EXISTING lets
        // tests reuse a name.
        Files.copy(Paths.get("stubs/server/seed/photo.jpg"), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return f.getPath();
    }

    /** PictureSelector's result holding the given files. */
    static Intent picked(String... paths) {
        List<LocalMedia> l = new ArrayList<>();
        for (String p : paths) {
            LocalMedia m = new LocalMedia();
            m.setPath(p);
            l.add(m);
        }
        return PictureSelector.putIntentResult(l);
    }

    /** PictureSelector ignores a call within 800 ms of its last one, as a user's double tap. */
    static void later() throws InterruptedException {
        Thread.sleep(800);
    }

    /** Presses the add-photo button and answers the picker with the given files. */
    static void pick(Activity a, String... paths) throws Exception {
        later();
        a.findViewById(R.id.add_photo).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, picked(paths));
        settle();
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void tabsCountARecordIsDeletedTheProjectEmptiedAndEdited() throws Exception {
        ProjectActivity a = open("普通调查记录");
        assertEquals("Records-2", tab(a, 0));
        assertEquals("Photos-1", tab(a, 1));
        // Newest first puts r2 at position 0, so confirming the long-press dialog deletes r2
        // together with its image.
        list(a, 0).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        settle();
        confirm();
        assertEquals(0, count("record", "id='r2'") + count("record_image", "record='r2'"));
        assertEquals(1, count("record", "id='r1'"));
        assertEquals("Records-1", tab(a, 0));

        // Emptying deletes every record and image of p1, the project photo included, but keeps the
        // project row.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_empty));
        confirm();
        assertEquals(0, count("record", "recordProject='p1'") + count("record_image", "recordProject='p1'"));
        assertEquals("Records-0", tab(a, 0));
        assertEquals("Photos-0", tab(a, 1));

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        AddProjectActivity edit = next(a);
        assertEquals(P, edit.getIntent().getStringExtra("id"));
        ((EditText) edit.findViewById(R.id.name)).setText("Cangshan East");
        edit.findViewById(R.id.submit).performClick();
        deliver(a, edit);
        // The edited name reaches the title once the edit screen is delivered back.
        assertEquals("Cangshan East", a.getTitle().toString());
    }

    @Test
    public void theRecordsPageStaysAListWhenTheScreenTurns() {
        open("普通调查记录");
        // recreate rebuilds the activity as a configuration change does, and the records page must
        // still list both records.
        ProjectActivity a = Robolectric.buildActivity(ProjectActivity.class, new Intent().putExtra("id", P)).setup().recreate().get();
        settle();
        assertEquals(2, list(a, 0).getAdapter().getItemCount());
    }

    @Test
    public void projectIsDeletedWithItsRecordsAndPhotos() throws Exception {
        ProjectActivity a = open("普通调查记录");
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        confirm();
        assertEquals(0, count("record_project", "id='p1'") + count("record", "recordProject='p1'") + count("record_image", "recordProject='p1'"));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // "changed" is read as the string "true", not as a boolean extra.
        assertEquals("true", shadowOf(a).getResultIntent().getStringExtra("changed"));
    }

    @Test
    public void projectPhotosAreAddedThenPreviewedAndDeleted() throws Exception {
        ProjectActivity a = open("普通调查记录");
        fix(25.61, 100.32, 2150);
        // Waits for the grid overlay so the add screen can fill the grid, which shows here as
        // N25E100 for 25.61, 100.32.
        waitFor(() -> GridProvider.overlayMap != null);
        ((ViewPager) a.findViewById(R.id.view_pager)).setCurrentItem(1);
        a.findViewById(R.id.fab).performClick();
        AddImgActivity add = next(a);
        assertEquals(P, add.getIntent().getStringExtra("projectId"));
        assertEquals("N25E100", ((EditText) add.findViewById(R.id.grid)).getText().toString());
        pick(add, photo("leaf.jpg"));
        add.findViewById(R.id.submit).performClick();
        assertEquals(P, shadowOf(add).getResultIntent().getStringExtra("id"));
        deliver(a, add);
        assertEquals("Photos-2", tab(a, 1));
        Cursor c = query("select image, lat, lon, ele, grid, size from record_image where record='' and id<>'pi' and recordProject=?", P);
        // The picked file is copied into the files dir under its own name, and size stores that
        // copy's length.
        assertEquals(new File(app.getFilesDir(), "leaf.jpg").getPath(), c.getString(0));
        assertEquals(new File(c.getString(0)).length(), c.getLong(5));
        assertEquals(25.61, c.getDouble(1), 1e-9);
        assertEquals(100.32, c.getDouble(2), 1e-9);
        assertEquals(2150, c.getDouble(3), 1e-9);
        assertEquals("N25E100", c.getString(4));
        c.close();

        // Waits out PictureSelector's 800 ms guard, so the preview click is not ignored.
        later();
        // The new photo sorts before pi at position 0.
        list(a, 1).findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity preview = next(a);
        preview.findViewById(R.id.ib_delete).performClick();
        settle();
        assertEquals("Photos-1", tab(a, 1));
        assertEquals(0, count("record_image", "image like '%leaf.jpg'"));
        // Only the previewed photo is deleted; pi remains and the tab drops back to Photos-1.
        assertEquals(1, count("record_image", "id='pi'"));
    }
}
