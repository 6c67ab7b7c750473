/*
 * Checks record-entry rules and the helper tools behind them under Robolectric: image
 * down-sampling arithmetic, the required-field checks run on submit, how record rows and species
 * search rows show their species, and degree–minute–second and EXIF coordinate handling. Form
 * tests open a project screen through ProjectTest.open with a template name, press its add button
 * and take the started AddRecordActivity with next. settle and waitFor from AppTest let posted
 * work and background results arrive before each check. Every test builds its own screens and
 * rows, so the tests can run in any order.
 */
package org.wellerel.qtp;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.wellerel.qtp.tool.CoordinateTool;
import org.wellerel.qtp.tool.ImageCompress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.wellerel.qtp.ProjectTest.count;
import static org.wellerel.qtp.ProjectTest.list;
import static org.wellerel.qtp.ProjectTest.open;
import static org.wellerel.qtp.ProjectTest.row;

public class RecordRulesTest extends AppTest {
    @Test
    public void sampleSizeIsTheSmallerRoundedRatioAbove512() {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.outWidth = 4000;
        o.outHeight = 3000;
        assertEquals(6, ImageCompress.calculateInSampleSize(o, 512, 512));
        o.outWidth = 1300;
        o.outHeight = 500;
        assertEquals(1, ImageCompress.calculateInSampleSize(o, 512, 512));
    }

    @Test
    public void submitStopsAtEmptyCodesCountsAndUnchosenRequiredFields() throws Exception {
        ProjectActivity a = open("标本采集记录");
        a.findViewById(R.id.fab).performClick();
        AddRecordActivity r = next(a);
        EditText index = r.findViewById(R.id.collection_index), specimens = r.findViewById(R.id.specimens_amount);
        ((EditText) r.findViewById(R.id.lon)).setText("100.3");
        ((EditText) r.findViewById(R.id.lat)).setText("25.6");
        ((EditText) r.findViewById(R.id.ele)).setText("2100");
        // Each blank is filled in before the next press, so each press meets exactly one missing
        // value, starting with the collection index.
        index.setText("");
        r.findViewById(R.id.submit).performClick();
        assertEquals(r.getString(R.string.error_field_required), index.getError().toString());
        index.setText("43");
        // This template shows the specimen count, which then becomes required as well.
        assertEquals(View.VISIBLE, specimens.getVisibility());
        specimens.setText("");
        r.findViewById(R.id.submit).performClick();
        assertEquals(r.getString(R.string.error_field_required), specimens.getError().toString());
        specimens.setText("2");
        // The first field of the form built from the template arrives prefilled with 1. Blanking
        // it fails with a toast naming the field rather than an inline error.
        EditText number = r.findViewById(R.id.form).findViewById(R.id.text);
        assertEquals("1", number.getText().toString());
        number.setText("");
        r.findViewById(R.id.submit).performClick();
        assertEquals("请填写必填字段:Collection number", ShadowToast.getTextOfLatestToast());
        number.setText("7");
        Spinner lifeForm = r.findViewById(R.id.form).findViewById(R.id.spanner);
        // The spinner is first moved to a real choice and then to position 4, which submit still
        // reads as not chosen. settle lets each selection callback run before the next one.
        lifeForm.setSelection(1);
        settle();
        lifeForm.setSelection(4);
        settle();
        r.findViewById(R.id.submit).performClick();
        assertEquals("请填写必填字段:Life form", ShadowToast.getTextOfLatestToast());
        // After every refused submit the screen stays open and no record row with index 43 has
        // been written.
        assertFalse(r.isFinishing());
        assertEquals(0, count("record", "codeIndex=43"));
    }

    @Test
    @Config(qualifiers = "zh")
    public void aSpecimenTemplateRecordShowsItsCountsAtZero() throws Exception {
        ProjectActivity a = open("植物标本记录");
        a.findViewById(R.id.fab).performClick();
        AddRecordActivity r = next(a);
        assertEquals(View.VISIBLE, r.findViewById(R.id.specimens).getVisibility());
        assertEquals("0", ((EditText) r.findViewById(R.id.specimens_amount)).getText().toString());
    }

    @Test
    public void recordRowsLabelTheirSpecies() throws Exception {
        // The five species values cover a Latin name alone, a Latin name with a local name, an
        // empty string, text that is not JSON, and a local name without a Latin one.
        String[] species = {"{\"latin\":\"Pinus armandii\"}", "{\"latin\":\"Pinus armandii\",\"name\":\"华山松\"}", "", "Pinus", "{\"name\":\"华山松\"}"};
        for (int i = 0; i < species.length; i++)
            row("record", "id", "s" + i, "recordProject", ProjectTest.P, "codePrefix", "S", "codeIndex", i, "createTime", "2024-06-0" + (5 - i) + " 10:00:00", "species", species[i]);
        RecyclerView l = list(open("普通调查记录"), 0);
        RecyclerView.Adapter ad = l.getAdapter();
        String[] shown = new String[species.length];
        for (int i = 0; i < species.length; i++) {
            // A new holder is created and bound for each position instead of reading laid-out
            // rows, so all five are checked however many fit on screen.
            RecyclerView.ViewHolder h = ad.createViewHolder(l, 0);
            ad.bindViewHolder(h, i);
            shown[i] = ((TextView) h.itemView.findViewById(R.id.species_text)).getText().toString();
        }
        String none = app.getString(R.string.not_identified);
        // Only a present latin key yields a label, with the local name added in brackets after a
        // space. The other three values fall back to the not-identified text.
        assertArrayEquals(new String[]{"Pinus armandii", "Pinus armandii (华山松)", none, none, none}, shown);
    }

    @Test
    public void anEmptySearchBringsTheSearchButtonBack() throws Exception {
        GetSpeciesActivity s = Robolectric.buildActivity(GetSpeciesActivity.class).setup().get();
        // An empty query hides the search button at once and brings it back when the search ends,
        // with the progress bar hidden and no result adapter set.
        s.findViewById(R.id.search).performClick();
        assertEquals(View.GONE, s.findViewById(R.id.search).getVisibility());
        waitFor(() -> s.findViewById(R.id.search).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, s.findViewById(R.id.progressBar).getVisibility());
        assertNull(((RecyclerView) s.findViewById(R.id.species_list)).getAdapter());
    }

    @Test
    public void aSpeciesRowWithoutFamilyOrGenusShowsNoneOfTheRowBefore() {
        GetSpeciesActivity s = Robolectric.buildActivity(GetSpeciesActivity.class).setup().get();
        RecyclerView.Adapter ad = s.new SpeciesAdapter(JsonParser.parseString(
                "[{\"latin\":\"Pinus armandii\",\"family_latin\":\"Pinaceae\",\"genus_latin\":\"Pinus\"},{\"latin\":\"Ericaceae\"}]").getAsJsonArray());
        RecyclerView.ViewHolder h = ad.createViewHolder(new FrameLayout(s), 0);
        // The same holder is bound to a full row and then to a row with only a Latin name, so the
        // second bind must clear the family and genus texts left by the first.
        ad.bindViewHolder(h, 0);
        ad.bindViewHolder(h, 1);
        assertEquals("", ((TextView) h.itemView.findViewById(R.id.family_latin)).getText() + "" + ((TextView) h.itemView.findViewById(R.id.genus_latin)).getText());
    }

    @Test
    public void coordinatesConvertToDegreesMinutesSecondsAndExifGpsIsRead() throws Exception {
        CoordinateTool t = new CoordinateTool();
        // 0.2625° × 60 = 15.75′, which gives 15′, and 0.75′ × 60 = 45″. The sign of a negative
        // input is dropped.
        assertEquals("100°15′45.00″", t.convertToString("100.2625"));
        assertEquals("25°36′45.00″", t.convertToString("-25.6125"));
        // The map form holds the same parts under du, fen and miao, with the seconds as a decimal.
        Map<String, Number> dms = t.convertToArray(25.6125);
        assertEquals(25, dms.get("du"));
        assertEquals(36, dms.get("fen"));
        assertEquals(45.0, dms.get("miao").doubleValue(), 0.01);

        String path = ProjectTest.photo("gps.jpg");
        ExifInterface e = new ExifInterface(path);
        // A southern latitude is written to the photo so the reference letters can be checked
        // apart from the magnitudes.
        e.setLatLong(-25.6125, 100.2625);
        e.setAltitude(2150);
        e.saveAttributes();
        // getExif reports latitude and longitude as positive degrees with separate S and E
        // references, and the altitude as a decimal string.
        Map<String, String> exif = t.getExif(path);
        assertEquals(25.6125, Double.parseDouble(exif.get("TAG_GPS_LATITUDE")), 1e-4);
        assertEquals("S", exif.get("TAG_GPS_LATITUDE_REF"));
        assertEquals(100.2625, Double.parseDouble(exif.get("TAG_GPS_LONGITUDE")), 1e-4);
        assertEquals("E", exif.get("TAG_GPS_LONGITUDE_REF"));
        assertEquals("2150.0", exif.get("TAG_GPS_ALTITUDE"));
        // A file that does not exist and a content Uri that no provider row answers both give null
        // instead of throwing.
        assertNull(t.getExif(path + ".missing"));
        assertNull(CoordinateTool.getFilePathFromContentUri(Uri.parse("content://media/external/images/media/404"), app.getContentResolver()));
    }
}
