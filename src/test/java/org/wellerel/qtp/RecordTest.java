/*
 * Drives the add-record screen end to end. A new record's form is filled from the project's
 * template, a GPS fix and the grid map; photos are picked and sent for species identification; a
 * species can be searched by name; and submit writes record and record_image rows that load back
 * when the record is reopened. newRecord sets the fix and waits for the grid overlay before
 * opening the form, so both are ready when the form reads them. The static GPS location is cleared
 * before and after every test so a fix never carries over. Results from started screens are passed
 * back with deliver or with the shadow's receiveResult.
 */
package org.wellerel.qtp;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.wellerel.qtp.tool.GpsManager;
import org.wellerel.qtp.tool.GridProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.wellerel.qtp.ProjectTest.P;
import static org.wellerel.qtp.ProjectTest.list;
import static org.wellerel.qtp.ProjectTest.open;
import static org.wellerel.qtp.ProjectTest.query;
import static org.wellerel.qtp.ProjectTest.tab;

public class RecordTest extends AppTest {
    @Before
    @After
    public void noFix() {
        GpsManager.mlocation = null;
    }

    /**
     * Set by newRecord. Later steps deliver results to it and reopen records from its list.
     */
    ProjectActivity project;

    /** A noisy JPEG over Luban's 60 KB threshold, so identification compresses a copy. */
    String bigPhoto(String name) throws Exception {
        // The generator is seeded from the name, so the same name always gives the same pixels,
        // and random noise keeps the JPEG from shrinking much.
        BufferedImage img = new BufferedImage(320, 320, BufferedImage.TYPE_INT_RGB);
        Random r = new Random(name.hashCode());
        for (int x = 0; x < 320; x++) for (int y = 0; y < 320; y++) img.setRGB(x, y, r.nextInt());
        File f = new File(app.getCacheDir(), name);
        ImageIO.write(img, "jpg", f);
        return f.getPath();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The project screen's add-record form, with a GPS fix and the grid map ready. */
    AddRecordActivity newRecord() throws Exception {
        project = open("普通调查记录");
        fix(25.61, 100.32, 2150);
        // The grid field is filled from this overlay, so the form is not opened until the overlay
        // has loaded.
        waitFor(() -> GridProvider.overlayMap != null);
        ProjectTest.later();
        project.findViewById(R.id.fab).performClick();
        return next(project);
    }

    static void waitIdentified(AddRecordActivity r) throws Exception {
        // The progress view is hidden once identification has ended.
        waitFor(() -> r.findViewById(R.id.species_progress).getVisibility() == View.GONE);
    }

    @Test
    public void recordIsAddedWithItsPhotoAndLoadsBackForEditing() throws Exception {
        AddRecordActivity r = newRecord();
        LinearLayout form = r.findViewById(R.id.form);
        // This template builds two fields: a text field prefilled with forest and a spinner.
        assertEquals(2, form.getChildCount());
        assertEquals("forest", ((EditText) form.findViewById(R.id.text)).getText().toString());
        assertEquals("HL", text(r, R.id.collection_prefix));
        assertEquals("43", text(r, R.id.collection_index));
        assertEquals("100.32", text(r, R.id.lon));
        assertEquals("25.61", text(r, R.id.lat));
        assertEquals("2150.0", text(r, R.id.ele));
        // The grid name is made from the whole degrees of the fix: 25.61 and 100.32 give N25E100.
        assertEquals("N25E100", text(r, R.id.grid));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()), text(r, R.id.date));
        // Answers the last activity the form started with a picked photo, as the picker would.
        shadowOf(r).receiveResult(shadowOf(r).getNextStartedActivity(), Activity.RESULT_OK, ProjectTest.picked(bigPhoto("leaf.jpg")));
        waitIdentified(r);
        ((Spinner) form.findViewById(R.id.spanner)).setSelection(1);
        settle();
        r.findViewById(R.id.submit).performClick();
        assertTrue(r.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());

        Cursor c = query("select id, codePrefix, codeIndex, lat, lon, ele, grid, jsonInfo, observeTime, gatherer from record where recordProject=? and codeIndex=43", P);
        String id = c.getString(0);
        assertEquals("HL", c.getString(1));
        assertEquals(25.61, c.getDouble(3), 1e-9);
        assertEquals("N25E100", c.getString(6));
        JSONObject info = new JSONObject(c.getString(7));
        assertEquals("shrub", info.getString("life_form"));
        assertEquals("forest", info.getString("habitat"));
        // observeTime joins the date and time fields with one space.
        assertEquals(text(r, R.id.date) + " " + text(r, R.id.time), c.getString(8));
        assertEquals("李华", c.getString(9));
        c.close();
        c = query("select image, size from record_image where record=?", id);
        assertEquals(1, c.getCount());
        // The photo is kept under its own name in the files directory, and size holds the kept
        // file's length in bytes.
        assertEquals(new File(app.getFilesDir(), "leaf.jpg").getPath(), c.getString(0));
        assertEquals(new File(c.getString(0)).length(), c.getLong(1));
        c.close();
        // Passing the form's result to the project screen refreshes its list, whose tab title then
        // counts three records.
        deliver(project, r);
        assertEquals("Records-3", tab(project, 0));

        // The new record sits in the first row. Clicking it opens the form for editing, with the
        // record id as an extra.
        list(project, 0).findViewHolderForAdapterPosition(0).itemView.performClick();
        AddRecordActivity e = next(project);
        assertEquals(id, e.getIntent().getStringExtra("record"));
        assertEquals("43", text(e, R.id.collection_index));
        assertEquals("N25E100", text(e, R.id.grid));
        // The saved spinner choice and the one photo come back when the record loads.
        assertEquals(1, ((Spinner) e.findViewById(R.id.form).findViewById(R.id.spanner)).getSelectedItemPosition());
        assertEquals(1, ((RecyclerView) e.findViewById(R.id.photo_list)).getAdapter().getItemCount());
    }

    static String label(JSONObject species) throws Exception {
        // Joins the Latin and Chinese names with no space, as the form's species field shows them.
        return species.getString("latin") + "(" + species.getString("latin_cn") + ")";
    }

    @Test
    public void speciesIsIdentifiedFromThePressedPhotoWhichIsFlaggedWhenSaved() throws Exception {
        AddRecordActivity r = newRecord();
        // Two photos are picked at once. Identification lists three candidates, and the first
        // candidate fills the species field.
        ProjectTest.pick(r, bigPhoto("a.jpg"), bigPhoto("b.jpg"));
        waitIdentified(r);
        ListView candidates = r.findViewById(R.id.iplant_list);
        assertEquals(3, candidates.getAdapter().getCount());
        assertEquals(label((JSONObject) candidates.getAdapter().getItem(0)), text(r, R.id.species));

        ((RecyclerView) r.findViewById(R.id.photo_list)).findViewHolderForAdapterPosition(1).itemView.performLongClick();
        assertEquals(View.VISIBLE, r.findViewById(R.id.species_progress).getVisibility());
        waitIdentified(r);
        JSONObject first = (JSONObject) ((ListView) r.findViewById(R.id.iplant_list)).getAdapter().getItem(0);
        assertEquals(label(first), text(r, R.id.species));
        ((Spinner) r.findViewById(R.id.form).findViewById(R.id.spanner)).setSelection(0);
        settle();
        r.findViewById(R.id.submit).performClick();
        assertTrue(r.isFinishing());
        // Ordering by image path puts a.jpg before b.jpg.
        Cursor c = query("select i.image, i.identification_used, r.species from record_image i join record r on i.record = r.id where r.codeIndex=43 order by i.image");
        assertEquals(2, c.getCount());
        // Only the long-pressed photo, b.jpg, is flagged as used for identification, and the saved
        // species is the first candidate of that second run.
        assertEquals("0", c.getString(1));
        assertEquals(first.getString("latin"), new JSONObject(c.getString(2)).getString("latin"));
        c.moveToNext();
        assertEquals(new File(app.getFilesDir(), "b.jpg").getPath(), c.getString(0));
        assertEquals("1", c.getString(1));
        c.close();
    }

    @Test
    public void speciesSearchedByNameReturnsToTheFormAndIsSaved() throws Exception {
        AddRecordActivity r = newRecord();
        // Tapping the species field opens the search screen.
        r.findViewById(R.id.species).performClick();
        GetSpeciesActivity s = next(r);
        ((EditText) s.findViewById(R.id.search_text)).setText("Pinus");
        s.findViewById(R.id.search).performClick();
        RecyclerView found = s.findViewById(R.id.species_list);
        waitFor(() -> found.getAdapter() != null);
        settle();
        // The search for Pinus returns two rows, with Pinus yunnanensis first.
        assertEquals(2, found.getAdapter().getItemCount());
        assertEquals("Pinus yunnanensis", ((TextView) found.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.latin)).getText().toString());
        found.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Choosing a row finishes the search screen. deliver hands its result to the form, which
        // shows the name as latin(latin_cn).
        assertTrue(s.isFinishing());
        deliver(r, s);
        assertEquals("Pinus yunnanensis(云南松)", text(r, R.id.species));
        ((Spinner) r.findViewById(R.id.form).findViewById(R.id.spanner)).setSelection(2);
        settle();
        r.findViewById(R.id.submit).performClick();
        Cursor c = query("select species from record where codeIndex=43");
        assertEquals("云南松", new JSONObject(c.getString(0)).getString("latin_cn"));
        c.close();
    }
}
