/*
 * Lets a user create or edit one field record of a project and its photos in SQLite, and
 * identifies the plant in a chosen photo through a network request. continueCreate resolves a JSON
 * form template from string-array resources. It then fills the fixed inputs either from the
 * project's newest record (new entry, autoWrite) or from the stored row (edit, setData), and only
 * afterwards builds the template inputs with createForm. Template inputs, spinners and the five
 * count fields share the formData map: listeners write each change into it, and submit serializes
 * it with Gson into the record's jsonInfo column once submitCheck has passed. Identification
 * starts from a long-pressed or first photo in iPlant, whose result is posted to handler, which
 * fills the species label and a candidate list through CatAdapter.
 */
package org.wellerel.qtp;

import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.gson.Gson;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.wellerel.qtp.entity.ImageEntity;
import org.wellerel.qtp.entity.ProjectRecord;
import org.wellerel.qtp.entity.RecordImage;
import org.wellerel.qtp.entity.Translator;
import org.wellerel.qtp.tool.DpPixelConvert;
import org.wellerel.qtp.tool.SQLiteInit;
import org.wellerel.qtp.tool.SQLiteReplacer;

import rxhttp.wrapper.param.RxHttp;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * Builds on AddImgActivity and uses inherited members such as db, intent, recordProject,
 * createTime, creatorName, allSelectedPicture, photoSelectPosition, mDisposable and the location
 * text views; the members here add the record fields, the template form and species
 * identification.
 */
public class AddRecordActivity extends AddImgActivity {


    /**
     * Id of the record being edited, read from the "record" extra; null or empty means a new
     * record, and submit then assigns a fresh UUID, so a retry after a failed save writes the same
     * row.
     */
    private String id;
    private static final String TAG = "AddRecordActivity";
    private EditText remark;
    private EditText codePrefix;
    private EditText codeIndex;
    private EditText molecularMaterials;
    private EditText molecularIndividuals;
    private EditText specimensAmount;
    private EditText germplasmAmount;
    private EditText germplasmLivingMaterials;
    private EditText fieldIdentification;
    private boolean isSpecimen;
    /**
     * Chosen species as a JSON object string with at least a "latin" key, saved in the species
     * column of the record and of its new image rows; setAcSpecies sets it, and a failed
     * identification sets it to "".
     */
    private String acIplant;
    /**
     * Stops a second identification while one is running: iPlant sets it, and handler clears it on
     * message 1 or 3, one of which every success and failure path of iPlant sends.
     */
    private Boolean iplantRuning = false;
    /**
     * Template values keyed by each field's "key", plus the five count keys; text watchers and
     * spinner listeners keep it current, itemCheck validates it and submit stores it as jsonInfo.
     * Values are Strings, which getSpinner and getEditText cast to.
     */
    private Map<String, Object> formData;
    /**
     * Template code from the "template" extra; Translator turns it into the display name used to
     * find the JSON, and submit saves it with the record.
     */
    private String template;
    /**
     * Path of the photo used for identification: setData reads it from the row flagged
     * identification_used, iPlant replaces it, and submit flags the image row whose path matches
     * it.
     */
    private String oldPath;
    /**
     * Observation time text in "date time" form; setData splits it into the date and time views,
     * while submit reads those views rather than this field.
     */
    private String observeTime;
    /**
     * Parsed template: an array of lines, each an array of field objects with "type", "name" and
     * "key", and optional "default", "follow", "setByLast", "entries", "inputType" and "required";
     * null when the resource string did not parse.
     */
    private JSONArray templateJson;
    private LinearLayout form;
    /**
     * jsonInfo of the record being edited; it stays null for a new record, and addLine then falls
     * back to existing formData, the previous record and defaults.
     */
    private JSONObject formDataObject;
    /**
     * jsonInfo of the previous record, read by fields marked "follow" and by the set-by-last
     * buttons; when null, those buttons show a toast instead.
     */
    private JSONObject lastArticleForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is assigned before super.onCreate so it is already set when the inherited
        // creation code runs.
        layout = R.layout.activity_add_record;
        super.onCreate(savedInstanceState);
    }

    /**
     * Overrides a hook of AddImgActivity: binds the fixed inputs, resolves the template JSON,
     * fills the screen for a new or an existing record, then builds the template form and the
     * long-press copy on the species label.
     */
    @Override
    protected void continueCreate() {
        findViewById(R.id.iplant_layout).setVisibility(View.VISIBLE);
        remark = findViewById(R.id.remark);
        codePrefix = findViewById(R.id.collection_prefix);
        codeIndex = findViewById(R.id.collection_index);
        molecularMaterials = findViewById(R.id.molecular_materials);
        molecularIndividuals = findViewById(R.id.molecular_individuals);
        specimensAmount = findViewById(R.id.specimens_amount);
        germplasmAmount = findViewById(R.id.germplasm_amount);
        germplasmLivingMaterials = findViewById(R.id.germplasm_living_materials);
        fieldIdentification = findViewById(R.id.field_identification);
        // The "record" extra carries the id of an existing record; without it the screen creates a
        // new one.
        id = intent.getStringExtra("record");
        if (id != null) {
            setTitle(R.string.edit_record);
        }
        // 录入模板选择
        template = intent.getStringExtra("template");
        formData = new HashMap<>();
        List<String> templates = Arrays.asList(getResources().getStringArray(R.array.template));
        List<String> templatesJson = Arrays.asList(getResources().getStringArray(R.array.template_json));
        List<String> specimenTemplates = Arrays.asList(getResources().getStringArray(R.array.specimen_template));
        // Template JSON sits at the same index as its name in R.array.template; names from
        // R.array.specimen_template come after those, so their JSON index is templates.size() plus
        // their position there. Example: with 4 template names, the specimen name at position 1
        // uses template_json entry 5. A name found in neither list gives position -1 and so entry
        // templates.size() - 1. An out-of-range index throws and is caught below.
        String templateName = Translator.getProjectRecordType(template, true, this);
        try {
            int index = templates.indexOf(templateName);
            String jsonString;
            if (index > -1) {
                jsonString = templatesJson.get(index);
            } else {
                jsonString = templatesJson.get(templates.size() + specimenTemplates.indexOf(templateName));
            }
            templateJson = new JSONArray(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This is true for names in R.array.template after position 0 and for names in
        // specimen_template. The flag decides whether the specimen, germplasm and molecular fields
        // are shown, defaulted to "0" and required.
        isSpecimen = templates.indexOf(templateName) > 0 || specimenTemplates.contains(templateName);
//        表单定义，并构建事件
        if (id == null || id.isEmpty()) {
            if(!Build.MANUFACTURER.equalsIgnoreCase("google")){
                tackPhoto();
            }
            setListener();
            // For a new record, the value createTime holds after setDateTime becomes the
            // observation time, and createTime is replaced by the current Date string; submit
            // overwrites it again with a formatted timestamp before saving.
            setDateTime();
            observeTime = createTime;
            createTime = new Date().toString();
            autoWrite();
        } else {
            setData();
            setListener();
        }
        initPictureSelector();
        // createForm runs after setData or autoWrite, so the saved values, entries already in
        // formData and lastArticleForm all exist when each template field picks its starting
        // value. If the template JSON did not parse, templateJson is null and the catch in
        // createForm leaves the form empty.
        createForm();
        //长按复制种名
        TextView species = findViewById(R.id.species);
        // Long-pressing the species label copies its shown text, including any bracketed
        // "latin_cn" part, to the clipboard and confirms with a toast.
        species.setOnLongClickListener(v -> {
            ClipboardManager cmb = (ClipboardManager)
                    getSystemService(CLIPBOARD_SERVICE);
            cmb.setText(species.getText().toString());
            Toast.makeText(getApplicationContext(),
                    "物种信息复制成功", Toast.LENGTH_SHORT).show();
            return true;
        });
    }

    /**
     * Prefills a new record from the project's most recent record: same code prefix, code index
     * plus one, its collector, its jsonInfo as lastArticleForm and all its columns into
     * lastRecordInfo. Counts default to "0" for specimen templates, the specimen sections are
     * hidden otherwise, and coordinates come from the current location.
     */
    @Override
    public void autoWrite() {
        ((EditText) findViewById(R.id.specimens_amount)).setText("0");
        openDb();
        // Sorting by datetime(createTime), newest first, makes the first row the latest record of
        // this project; it relies on createTime being in the "yyyy-MM-dd HH:mm:ss" form that
        // submit writes.
        Cursor cursor = db.query(getString(R.string.RECORD_TABLE_NAME), null, "recordProject=? "
                , new String[]{recordProject}, null, null, "datetime(createTime) desc");
        if (cursor.moveToFirst()) {
            // The code number continues the latest record's sequence: if it had codeIndex 41, this
            // record starts at 42 with the same prefix.
            int nextCodeIndex = cursor.getInt(cursor.getColumnIndex("codeIndex")) + 1;
            codePrefix.setText(cursor.getString(
                    cursor.getColumnIndex("codePrefix")));
            codeIndex.setText(String.valueOf(nextCodeIndex));
            String collector = cursor.getString(cursor.getColumnIndex("gatherer"));
            // A stored collector that is null or empty falls back to the current creator's name.
            if (collector == null || collector.isEmpty()) {
                collector = creatorName;
            }
            ((EditText) findViewById(R.id.collector)).setText(collector);
            // lastArticleForm stays null when the latest record's jsonInfo does not parse.
            try {
                lastArticleForm = new JSONObject(cursor.getString(
                        cursor.getColumnIndex("jsonInfo")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Every column of the latest record goes into lastRecordInfo as text.
            for (String columnName : cursor.getColumnNames()) {
                lastRecordInfo.put(columnName, cursor.getString(
                        cursor.getColumnIndex(columnName)));
            }
        } else {
            // With no earlier record in this project, prefix and index keep the layout's text and
            // only the collector is filled.
            collectorText.setText(creatorName);
        }
        cursor.close();
        observeTime = createTime;
        // Specimen templates start with all five counts at "0" in both formData and the inputs, so
        // submitCheck's required check passes unless the user clears one.
        if (isSpecimen) {
            formData.put("molecular_materials_number", "0");
            formData.put("molecular_materials_individual", "0");
            formData.put("specimensAmount", "0");
            formData.put("germplasm_number", "0");
            formData.put("germplasm_living_materials", "0");
            molecularMaterials.setText("0");
            molecularIndividuals.setText("0");
            specimensAmount.setText("0");
            germplasmAmount.setText("0");
            germplasmLivingMaterials.setText("0");
        } else {
            // Other templates hide the specimen, germplasm, molecular and field identification
            // sections, and submitCheck does not require the count inputs for them.
            this.findViewById(R.id.germplasm).setVisibility(View.GONE);
            this.findViewById(R.id.specimens).setVisibility(View.GONE);
            this.findViewById(R.id.molecular).setVisibility(View.GONE);
            this.findViewById(R.id.field_identification_continer).setVisibility(View.GONE);
        }
        // A location failure is only logged, so the form still opens without coordinates.
        try {
            setCoordinateByLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads an existing record into the screen: the stored row fills the fixed inputs and
     * observation time, the record with the preceding code index becomes the source for follow and
     * set-by-last values, saved jsonInfo fills formData and any layout view whose id name equals a
     * key, and the stored image rows become the selected pictures.
     */
    private void setData() {
        openDb();
        Cursor cursor = db.query(getString(R.string.RECORD_TABLE_NAME),
                null, "id=?", new String[]{id},
                null, null, null);
        if (cursor.moveToFirst()) {
            codePrefix.setText(cursor.getString(
                    cursor.getColumnIndex("codePrefix")));
            codeIndex.setText(cursor.getString(
                    cursor.getColumnIndex("codeIndex")));
            lonText.setText(cursor.getString(
                    cursor.getColumnIndex("lon")));
            latText.setText(cursor.getString(
                    cursor.getColumnIndex("lat")));
            eleText.setText(cursor.getString(
                    cursor.getColumnIndex("ele")));
            remark.setText(cursor.getString(
                    cursor.getColumnIndex("remark")));
            gridText.setText(cursor.getString(
                    cursor.getColumnIndex("grid")));
            fieldIdentification.setText(cursor.getString(
                    cursor.getColumnIndex("fieldIdentification")));
            // observeTime, species JSON and createTime come from the row; createTime is reused by
            // submit because id is already set.
            observeTime = cursor.getString(cursor.getColumnIndex("observeTime"));
            acIplant = cursor.getString(cursor.getColumnIndex("species"));
            createTime = cursor.getString(cursor.getColumnIndex("createTime"));
            // jsonInfo
            String jsonString = cursor.getString(cursor.getColumnIndex("jsonInfo"));
            try {
                // The jsonInfo parse shares this try with the four lines below, so a parse failure
                // also leaves administrative area, place, description and collector unfilled, and
                // formDataObject stays null.
                formDataObject = new JSONObject(jsonString);
                adminText.setText(cursor.getString(cursor.getColumnIndex("administrative_area")));
                addressText.setText(cursor.getString(cursor.getColumnIndex("small_place")));
                ((EditText) findViewById(R.id.morphological_description)).setText(cursor.getString(cursor.getColumnIndex("morphological_description")));
                collectorText.setText(cursor.getString(cursor.getColumnIndex("gatherer")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        // A stored observation time is "date time" joined by a space: the part before it goes to
        // the date view, the part after to the time view. An empty one is rebuilt as for a new
        // record.
        if (observeTime == null || observeTime.isEmpty()) {
            setDateTime();
            observeTime = createTime;
            createTime = new Date().toString();
        } else {
            ((TextView) findViewById(R.id.date)).setText(observeTime.split(" ")[0]);
            ((TextView) findViewById(R.id.time)).setText(observeTime.split(" ")[1]);
        }
        // The previous record is the one in the same project and prefix whose code index is one
        // lower: editing number 12 looks up number 11, newest first if several match.
        cursor = db.query(getString(R.string.RECORD_TABLE_NAME),
                null, "recordProject=? and codePrefix=? and codeIndex=? ",
                new String[]{recordProject, codePrefix.getEditableText().toString(), String.valueOf(Integer.parseInt(codeIndex.getEditableText().toString()) - 1)}, null, null, "datetime(createTime) desc");
        if (cursor.moveToFirst()) {
            try {
                // Its columns go into lastRecordInfo and its jsonInfo into lastArticleForm; with
                // no match, lastArticleForm stays null.
                for (String columnName : cursor.getColumnNames()) {
                    lastRecordInfo.put(columnName, cursor.getString(cursor.getColumnIndex(columnName)));
                }
                lastArticleForm = new JSONObject(cursor.getString(
                        cursor.getColumnIndex("jsonInfo")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        // Without a stored species the label shows a hint to long-press a picture; otherwise
        // setAcSpecies shows it and stores the JSON back in acIplant.
        if (acIplant == null || acIplant.equals("")) {
            ((TextView) findViewById(R.id.species)).setText("暂无物种记录，可长按图片匹配物种信息！");
        } else {
            try {
                JSONObject json = new JSONObject(acIplant);
                setAcSpecies(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Each saved jsonInfo key is copied into formData as a string, so keys absent from the
        // current template keep their values and are saved again by submit. If formDataObject is
        // null, keys() throws and the outer catch leaves formData without saved values.
        try {
            Iterator<String> iterator = formDataObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    formData.put(key, formDataObject.getString(key));
                    // A layout view whose id name equals the key also shows the value; keys
                    // without such a view only stay in formData.
                    EditText editText = findViewById(getResources().getIdentifier(key, "id", getPackageName()));
                    if (editText != null) {
                        editText.setText(formData.get(key).toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Records saved without some count keys get "0" for them, and all five inputs then show
        // the formData values.
        if (isSpecimen) {
            try {
                if (!formData.containsKey("molecular_materials_number")) {
                    formData.put("molecular_materials_number", "0");
                }
                if (!formData.containsKey("germplasm_number")) {
                    formData.put("germplasm_number", "0");
                }
                if (!formData.containsKey("molecular_materials_individual")) {
                    formData.put("molecular_materials_individual", "0");
                }
                if (!formData.containsKey("germplasm_living_materials")) {
                    formData.put("germplasm_living_materials", "0");
                }
                if (!formData.containsKey("specimensAmount")) {
                    formData.put("specimensAmount", "0");
                }
                molecularMaterials.setText(formData.get(
                        "molecular_materials_number").toString());
                molecularIndividuals.setText(formData.get(
                        "molecular_materials_individual").toString());
                germplasmAmount.setText(formData.get(
                        "germplasm_number").toString());
                germplasmLivingMaterials.setText(formData.get(
                        "germplasm_living_materials").toString());
                specimensAmount.setText(formData.get(
                        "specimensAmount").toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            this.findViewById(R.id.germplasm).setVisibility(View.GONE);
            this.findViewById(R.id.specimens).setVisibility(View.GONE);
            this.findViewById(R.id.molecular).setVisibility(View.GONE);
            this.findViewById(R.id.field_identification_continer).setVisibility(View.GONE);
        }
        // Stored images become the selected pictures in query order; position counts rows from 0,
        // and a row flagged identification_used "1" sets photoSelectPosition and oldPath. With
        // several flagged rows the last one wins.
        Cursor imageCursor = db.query(getString(R.string.RECORD_IMAGE_TABLE_NAME),
                null, "record=?",
                new String[]{id}, null, null, null);
        int position = -1;
        String photoPath;
        while (imageCursor.moveToNext()) {
            position++;
            photoPath = imageCursor.getString(imageCursor.getColumnIndex("image"));
            LocalMedia media = new LocalMedia();
            media.setPath(photoPath);
            allSelectedPicture.add(media);
            if (imageCursor.getString(imageCursor.getColumnIndex("identification_used"))
                    .equals("1")) {
                photoSelectPosition = position;
                oldPath = photoPath;
            }
        }
        imageCursor.close();
    }

    /**
     * Each element of templateJson is one input line; a JSON error on a line is caught outside the
     * loop, so that line and every line after it are left out.
     */
    protected void createForm() {
        form = findViewById(R.id.form);
        try {
            for (int i = 0; i < templateJson.length(); i++) {
                JSONArray lineArray = templateJson.getJSONArray(i);
                addLine(lineArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one row container for a template line and seeds formData for each field before its
     * view reads it. Each field gets weight 1, so fields in one line share its width equally. A
     * null or empty line adds nothing.
     */
    public void addLine(JSONArray lineArray) {
        if (lineArray == null || lineArray.length() < 1) {
            return;
        }
        LinearLayout line = new LinearLayout(new ContextThemeWrapper(
                this, R.style.input_line),
                null, R.style.input_line);
        LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        for (int x = 0; x < lineArray.length(); x++) {
            try {
                JSONObject item = lineArray.getJSONObject(x);
                String type = item.getString("type");
                String name = item.getString("name");
                String key = item.getString("key");
                switch (type) {
                    case "text":
                        // Starting value of a text field, first match wins: the edited record's
                        // saved value, then a value already in formData from setData or autoWrite,
                        // then "follow" with a value in the previous record, then "default".
                        // Example: default "0", follow true and a previous record holding "5"
                        // gives "5"; with no previous record it gives "0".
                        if (formDataObject != null && formDataObject.has(key)) {
                            formData.put(key, formDataObject.getString(key));
                        } else if (!formData.containsKey(key)) {
                            if (item.has("default")) {
                                formData.put(key, item.getString("default"));
                            }
                            if (item.has("follow")&&item.getBoolean("follow")&&lastArticleForm!=null&&lastArticleForm.has(key)){
                                formData.put(key, lastArticleForm.getString(key));
                            }
                        }
                        line.addView(getEditText(item), itemLp);
                        break;
                    case "Spinner":
                        // A Spinner without "entries" throws here, so that field is skipped before
                        // anything is stored. Its starting value is the saved one, or "", which
                        // getSpinner shows as no choice.
                        JSONArray entries = item.getJSONArray("entries");
                        if (formDataObject != null && formDataObject.has(key)) {
                            formData.put(key, formDataObject.getString(key));
                        } else {
                            formData.put(key, "");
                        }
                        line.addView(getSpinner(item), itemLp);
                        break;
                    // Other field types, such as dateTime or Coordinate, get no view here, and
                    // itemCheck counts them as filled.
                    default:
                }
            } catch (JSONException e) {
                // A malformed field drops only that field; the rest of the line is still built.
                e.printStackTrace();
            }
        }
        form.addView(line, itemLp);
    }

    /**
     * Builds a titled drop-down whose options are "entries" plus a trailing "" that stands for no
     * choice. The adapter's getCount hides that last entry from the drop-down, while selecting
     * index list.size() - 1 shows an empty choice. Every selection writes the chosen text into
     * formData.
     */
    public LinearLayout getSpinner(JSONObject item) throws JSONException {
        String name = item.getString("name");
        String key = item.getString("key");
        List<String> list = new ArrayList<>();
        JSONArray entries = item.getJSONArray("entries");
        for (int x = 0; x < entries.length(); x++) {
            list.add(entries.getString(x));
        }
        LinearLayout content = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_input_base_spinner, null);

        TextView title = content.findViewById(R.id.title);
        Spinner spinner = content.findViewById(R.id.spanner);
        // The set-by-last button shows unless "setByLast" is explicitly false, the opposite
        // default from text fields in getEditText.
        if (!item.has("setByLast") || item.getBoolean("setByLast")) {
            View setByLast = content.findViewById(R.id.set_by_last);
            setByLast.setVisibility(View.VISIBLE);
            setByLast.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the previous record's value for this key, or "" when it has none, and
                    // selects the matching entry; a value not among the entries selects the blank.
                    // Example: entries A and B give list [A, B, ""]; a last value of C selects
                    // index 2.
                    if (lastArticleForm != null) {
                        try {
                            String lastValue = "";
                            if (lastArticleForm.has(key)) {
                                lastValue = lastArticleForm.getString(key);
                            }
                            formData.put(key, lastValue);
                            int index = list.indexOf(lastValue);
                            if (index > -1) {
                                spinner.setSelection(index);
                            } else {
                                spinner.setSelection(list.size() - 1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        AddRecordActivity.this.runOnUiThread(() -> Toast.makeText(AddRecordActivity.this, R.string.last_record_not_found, Toast.LENGTH_SHORT).show());
                    }
                }
            });
        }
        title.setText(name);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_add_record_spinner, list) {
            @Override
            public int getCount() {
                int count = super.getCount();
                // Reports one item fewer than the list holds, which hides the blank appended
                // below; an empty list stays at 0.
                return count > 0 ? count - 1 : count;
            }
        };
        // The blank is appended after every entry, so its index equals the number of entries.
        list.add("");
        adapter.setDropDownViewResource(R.layout.item_spinner_dropdown); // 设置下拉选项布局资源
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes list directly, so the blank maps to "".
                formData.put(key, list.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinner.setAdapter(adapter);
        // The initial selection follows the value addLine put in formData; "" or an unknown value
        // selects the blank at list.size() - 1.
        int index = list.indexOf((String) formData.get(key));
        if (index > -1) {
            spinner.setSelection(index);
        } else {
            spinner.setSelection(list.size() - 1);
        }
        return content;
    }

    /**
     * Builds a titled text input for a template field, showing its formData value, an optional
     * set-by-last button and an input type; a watcher copies every edit back into formData, so
     * submit and itemCheck read formData, not the views.
     */
    public LinearLayout getEditText(JSONObject item) throws JSONException {
        String name = item.getString("name");
        String key = item.getString("key");
        String inputType = "";
        if (item.has("inputType")) {
            inputType = item.getString("inputType");
        }
        LinearLayout content = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_input_base_text, null);

        TextView title = content.findViewById(R.id.title);
        title.setText(name);
        EditText editText = content.findViewById(R.id.text);
        // Set before the watcher is attached, so showing the starting value does not write back
        // into formData.
        editText.setText((String) formData.get(key));
        ImageView setByLast = content.findViewById(R.id.set_by_last);
        // Here the set-by-last button appears only when "setByLast" is explicitly true.
        if (item.has("setByLast") && item.getBoolean("setByLast")) {
            setByLast.setVisibility(View.VISIBLE);
            setByLast.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replaces the value with the previous record's, or "" if it lacks this key;
                    // setting the text also fires the watcher, which stores the same value again.
                    if (lastArticleForm != null) {
                        try {
                            String lastValue = "";
                            if (lastArticleForm.has(key)) {
                                lastValue = lastArticleForm.getString(key);
                            }
                            formData.put(key, lastValue);
                            editText.setText(lastValue);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        AddRecordActivity.this.runOnUiThread(() -> Toast.makeText(AddRecordActivity.this, R.string.last_record_not_found, Toast.LENGTH_SHORT).show());
                    }
                }
            });
        } else {
            setByLast.setVisibility(View.GONE);
        }
        // TYPE_NUMBER_FLAG_DECIMAL needs the number class. Any other inputType keeps the layout's
        // own input type.
        switch (inputType) {
            case "numberDecimal":
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            case "number|numberDecimal":
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            // Plain "number" allows digits without a decimal point.
            case "number":
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change, clearing included, replaces the formData entry, so an emptied
                // input makes itemCheck fail for a required text field.
                formData.put(key, s.toString());
            }
        });
        return content;
    }

    /**
     * Checks required inputs before the inherited step: the code prefix and index, and for
     * specimen templates the five counts, must be non-empty while visible, and the first empty one
     * gets an error and focus. Then every template field marked "required" must pass itemCheck;
     * the first that fails shows a toast with its name and super.submitCheck is not reached.
     */
    @Override
    protected void submitCheck() {
        List<EditText> editTextList = new ArrayList<>();
        editTextList.add(codePrefix);
        editTextList.add(codeIndex);
        if (isSpecimen) {
            editTextList.add(molecularMaterials);
            editTextList.add(molecularIndividuals);
            editTextList.add(specimensAmount);
            editTextList.add(germplasmAmount);
            editTextList.add(germplasmLivingMaterials);
        }
        for (EditText editText : editTextList) {
            // A hidden input is never required, whatever its text.
            if (editText.getVisibility() == View.VISIBLE && editText.getEditableText().toString().isEmpty()) {
                editText.setError(getString(R.string.error_field_required));
                editText.requestFocus();
                return;
            }
        }
        // 特殊处理
        for (int i = 0; i < templateJson.length(); i++) {
            // A malformed field stops the check of the rest of its line only; later lines are
            // still checked.
            try {
                JSONArray lines = templateJson.getJSONArray(i);
                for (int x = 0; x < lines.length(); x++) {
                    JSONObject item = lines.getJSONObject(x);
                    if (item.has("required") && item.getBoolean("required")) {
                        if (!itemCheck(item)) {
                            Toast.makeText(this, "请填写必填字段:" + item.getString("name"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        super.submitCheck();
    }

    /**
     * Decides whether a required field counts as filled, using formData rather than the views.
     * Text and Spinner fields need a non-empty value under their key; dateTime, Coordinate and
     * unknown types always pass. A field missing "type" or "key" throws and returns false, so such
     * a required field blocks saving.
     */
    public boolean itemCheck(JSONObject item) {
        try {
            String type = item.getString("type");
            String key = item.getString("key");
            switch (type) {
                case "dateTime":
                    return true;

                case "Coordinate":
                    return true;

                case "Spinner":
                    // A spinner left on the blank entry holds "" and fails.
                    return formData.containsKey(key) && !formData.get(key).equals("");

                case "text":
                    return formData.containsKey(key) && !formData.get(key).toString().isEmpty();

                default:
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Saves the record and reconciles its images. The record row is built from the views and
     * formData and written with SQLiteReplacer; only when that reports at least one row are images
     * handled: photos already stored for this record are kept, new ones are inserted as
     * RecordImage rows, and stored rows whose path is no longer selected are deleted. The screen
     * closes only when kept plus inserted equals the number of selected pictures.
     */
    @Override
    public void submit() {
        openDb();
        ProjectRecord projectRecord = new ProjectRecord();
        // These four views are read in their own try, so a failure there leaves those fields unset
        // without stopping the save.
        try {
            projectRecord.setAdministrativeArea(((EditText) findViewById(R.id.administrative_area)).getText().toString());
            projectRecord.setDetailedAddress(((EditText) findViewById(R.id.detailed_address)).getText().toString());
            projectRecord.setGatherer(((EditText) findViewById(R.id.collector)).getText().toString());
            projectRecord.setMorphologicalDescription(((EditText) findViewById(R.id.morphological_description)).getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        projectRecord.setRecordProject(recordProject);
        projectRecord.setCreator(creatorId);
        projectRecord.setTemplate(template);
        projectRecord.setLat(Double.valueOf(latText.getEditableText().toString()));
        projectRecord.setLon(Double.valueOf(lonText.getEditableText().toString()));
        projectRecord.setEle(Double.valueOf(eleText.getEditableText().toString()));
        projectRecord.setGrid(gridText.getText().toString());
        projectRecord.setCodePrefix(codePrefix.getEditableText().toString());
        projectRecord.setCodeIndex(Integer.parseInt(codeIndex.getEditableText().toString()));
        projectRecord.setRemark(remark.getEditableText().toString());
        // The observation time is rebuilt from the date and time views as "date time", the form
        // setData splits on the space.
        projectRecord.setObserveTime(((TextView) findViewById(R.id.date)).getText() + " " + ((TextView) findViewById(R.id.time)).getText());
        projectRecord.setSync(0);
        projectRecord.setSpecies(acIplant);
        projectRecord.setFieldIdentification(fieldIdentification.getText().toString());
        // 打包特殊字段
        formData.put("molecular_materials_number", molecularMaterials.getEditableText().toString());
        formData.put("molecular_materials_individual", molecularIndividuals.getEditableText().toString());
        formData.put("specimensAmount", specimensAmount.getEditableText().toString());
        formData.put("germplasm_number", germplasmAmount.getEditableText().toString());
        formData.put("germplasm_living_materials", germplasmLivingMaterials.getEditableText().toString());
        // The five counts were just read from their inputs, replacing earlier formData values
        // under those keys, and the whole map becomes jsonInfo.
        projectRecord.setJsonInfo(new Gson().toJson(formData));
        // 输入
        if (id == null || id.isEmpty()) {
            // A new record gets its id and creation time only at save; the "yyyy-MM-dd HH:mm:ss"
            // form is what datetime(createTime) in autoWrite and setData sorts by. An edited
            // record keeps the createTime read in setData.
            id = SQLiteInit.getUUID();
            createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        }
        projectRecord.setId(id);
        projectRecord.setCreateTime(createTime);
        // The replacer takes a list, so the single record is wrapped; its return is read as the
        // number of rows written.
        long recordCount = new SQLiteReplacer(this).recordReplacer(
                new ArrayList<>(Collections.singleton(projectRecord)));
        ArrayList<RecordImage> list = new ArrayList<>();
        if (recordCount > 0) {
            List<String> pathList = new ArrayList<>();
            int okCount = 0;
            for (LocalMedia media : allSelectedPicture) {
                pathList.add(media.getPath());
                // An existing row for this record and path means the photo is already stored; it
                // counts toward okCount, and if it is the identification photo its
                // identification_used becomes 1.
                Cursor cursor = db.query(getString(R.string.RECORD_IMAGE_TABLE_NAME),
                        null, "record=? and image=?",
                        new String[]{id, media.getPath()}, null, null, null);
                if (cursor.getCount() > 0) {
                    if (oldPath != null && oldPath.equals(media.getPath())) {
                        ContentValues values = new ContentValues();
                        values.put("identification_used", "1");
                        db.update(getString(R.string.RECORD_IMAGE_TABLE_NAME), values,
                                "record=? and image=?", new String[]{id, media.getPath()});
                    }
                    okCount++;
                } else {
                    // A new photo becomes a RecordImage row with the record's location, place
                    // texts, species, observation and creation times, plus path, EXIF and size
                    // from ImageEntity, flagged when it is the identification photo.
                    RecordImage recordImage = new RecordImage();
                    ImageEntity imageEntity = new ImageEntity(this, media.getPath());
                    try {
                        recordImage.setAdministrativeArea(adminText.getText().toString());
                        recordImage.setDetailedAddress(addressText.getText().toString());
                        recordImage.setGatherer(collectorText.getText().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    recordImage.setId(SQLiteInit.getUUID());
                    recordImage.setImage(imageEntity.getPath());
                    recordImage.setObserveTime(((TextView) findViewById(R.id.date)).getText() + " " + ((TextView) findViewById(R.id.time)).getText());
                    recordImage.setExif(imageEntity.getAsStringExif());
                    recordImage.setSize(imageEntity.getSize());
                    recordImage.setRecord(id);
                    recordImage.setSync(0);
                    recordImage.setRecordProject(recordProject);
                    recordImage.setCreateTime(createTime);
                    recordImage.setSpecies(acIplant);
                    recordImage.setLat(Double.valueOf(latText.getEditableText().toString()));
                    recordImage.setLon(Double.valueOf(lonText.getEditableText().toString()));
                    recordImage.setEle(Double.valueOf(eleText.getEditableText().toString()));
                    recordImage.setGrid(gridText.getText().toString());
                    if (oldPath != null && oldPath.equals(media.getPath())) {
                        recordImage.setIdentificationUsed(1);
                    } else {
                        recordImage.setIdentificationUsed(0);
                    }
                    list.add(recordImage);
                }
                cursor.close();
            }
            // 删除其他图片已经选定
            Cursor imageCursor = db.query(getString(R.string.RECORD_IMAGE_TABLE_NAME),
                    null, "record=?",
                    new String[]{id}, null, null, null);
            while (imageCursor.moveToNext()) {
                String path = imageCursor.getString(imageCursor.getColumnIndex("image"));
                String imageId = imageCursor.getString(imageCursor.getColumnIndex("id"));
                // A stored path missing from the current selection means the photo was removed, so
                // its row is deleted; new photos are not in the table yet at this point.
                if (pathList.indexOf(path) < 0) {
                    db.delete(getString(R.string.RECORD_IMAGE_TABLE_NAME), "id=?", new String[]{imageId});
                }
            }
            imageCursor.close();
            // 输入
            if (okCount + new SQLiteReplacer(this).recordImageReplacer(
                    list) == allSelectedPicture.size()) {
                // Reached when every selected picture is accounted for. Example: 3 selected, 2
                // already stored and the replacer writing 1 new row gives 2 + 1 = 3, so the screen
                // finishes; if that row is not written, 2 differs from 3 and a failure toast shows
                // while the screen stays open.
                Toast.makeText(this, R.string.save_record_successful, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(this, R.string.save_record_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns the launching intent with "changed" set to "true" as the finishing result.
     */
    @Override
    protected Intent getFinishIntent() {
        Intent intent = getIntent();
        intent.putExtra("changed", "true");
        return intent;
    }

    /**
     * Request code 1 returns a species JSON string in the "species" extra, which replaces acIplant
     * and the label. Then, after any result, if pictures are selected but none is marked for
     * identification, the first one is identified as if long-pressed: a new record with 2 photos
     * and photoSelectPosition -1 starts on photo 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1) {
            if (intent != null) {
                acIplant = intent.getStringExtra("species");
                try {
                    JSONObject json = new JSONObject(acIplant);
                    setAcSpecies(json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (allSelectedPicture.size() > 0 && photoSelectPosition < 0) {
            getLongClickFunction().invoke(0);
        }
    }

    /**
     * Long-pressing picture n starts identification on its path, marks n as the selected picture
     * and redraws the picture list; while an identification runs, the press is consumed and
     * ignored.
     */
    @Override
    protected Function1<Integer, Boolean> getLongClickFunction() {
        return (integer) -> {
            if (!iplantRuning) {
                iPlant(allSelectedPicture.get(integer).getPath());
                photoSelectPosition = integer;
                setRecyclerView();
            }
            return true;
        };
    }

    /**
     * Stores the species JSON in acIplant and shows "latin", with "latin_cn" in brackets when
     * present and non-empty, for example {"latin":"Abc","latin_cn":"Xyz"} shows Abc(Xyz). acIplant
     * is set before the try, so it is kept even when "latin" is missing and the label stays
     * unchanged.
     */
    public void setAcSpecies(JSONObject acSpecies) {
        acIplant = acSpecies.toString();
        try {
            String species = acSpecies.getString("latin");
            if (acSpecies.has("latin_cn") && !acSpecies.get("latin_cn").toString().equals("")) {
                species += "(" + acSpecies.get("latin_cn").toString() + ")";
            }
            ((TextView) findViewById(R.id.species)).setText(species);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 执行植物识别
     *
     * @param path 需要进行植物识别的图片路径
     */
    public void iPlant(String path) {
        // The flag, progress view and oldPath are set before the asynchronous work, so this
        // picture becomes the identification photo at save even if the request fails.
        iplantRuning = true;
        View progressBar = findViewById(R.id.species_progress);
        progressBar.setVisibility(View.VISIBLE);
        oldPath = path;
//        图片压缩
        Luban.with(this).load(ImageEntity.getRealFilePath(this, path)).setFocusAlpha(false).setTargetDir(getFilesDir().getAbsolutePath()).ignoreBy(60).setCompressListener(new OnCompressListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int index, File file) {

                try {
                    // The whole compressed file is read into a buffer of its length and
                    // Base64-encoded for the JSON body; the compressed copy is then deleted.
                    FileInputStream input = new FileInputStream(file.getPath());
                    byte[] buffer = new byte[(int) file.length()];
                    input.read(buffer);
                    input.close();
                    // 将byte[] 转为 base64
                    String base64 = Base64.encodeToString(buffer, Base64.DEFAULT);
                    // 读取完删除
                    if (file != null && file.exists()) {
                        file.delete();
                        input.close();
                    }
                    // Posts the encoded image and a user id as JSON. The response body goes to
                    // handler as message 1 and a request error as message 3 with a failure text,
                    // so views change only in handler; the subscription joins mDisposable.
                    mDisposable.add(RxHttp.postJson(getString(R.string.server) + "/get/Species/iplant")
                            .addHeader("Content-Type: application/json")
                            .add("image", base64)
                            .add("userid", "YOUR_USER_ID")
                            .asString()
                            .subscribe(s -> {
                                        Message msg = new Message();
                                        msg.what = 1;
                                        Bundle data = new Bundle();
                                        data.putString("iplant_info", s);
                                        msg.setData(data);
                                        handler.sendMessage(msg);
                                    },
                                    throwable -> {
                                        throwable.printStackTrace();
                                        Message msg = new Message();
                                        msg.what = 3;
                                        Bundle data = new Bundle();
                                        data.putString("message", "物种识别失败！");
                                        msg.setData(data);
                                        handler.sendMessage(msg);
                                        Log.i(TAG, Objects.requireNonNull(throwable.getMessage()));
                                    }));
                } catch (Exception e) {
                    // A failure reading the file or starting the request ends like a request
                    // error, and handler then clears the running flag.
                    Message msg = new Message();
                    msg.what = 3;
                    Bundle data = new Bundle();
                    data.putString("message", "物种识别失败！");
                    msg.setData(data);
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int index, Throwable e) {
                // A compression failure is reported the same way.
                Message msg = new Message();
                msg.what = 3;
                Bundle data = new Bundle();
                data.putString("message", "物种识别失败！");
                msg.setData(data);
                handler.sendMessage(msg);
                e.printStackTrace();
            }
        }).launch();
    }

    /**
     * Applies identification results to the views. It is created while the activity is constructed
     * on the main thread, so its callback runs there. Message 1 carries the response body, 3 a
     * failure text and 4 a toast text; 0 and unknown codes return false as unhandled. Cases 1 and
     * 3 clear iplantRuning.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    break;
                case 1:
                    Bundle data = msg.getData();
                    String iplantInfo = data.getString("iplant_info");
                    iplantRuning = false;
                    findViewById(R.id.species_progress).setVisibility(View.GONE);
                    List<JSONObject> result = new ArrayList<>();
                    try {
                        // The response must hold a "data" object; an "is_plant" above 0 means the
                        // candidates are in "list", and the first becomes the species right away.
                        // An empty list throws at index 0 and ends in the catch below.
                        JSONObject iplant = new JSONObject(iplantInfo);
                        JSONObject responseData = iplant.getJSONObject("data");
                        // 检查是否为植物
                        if (responseData.getDouble("is_plant") > 0) {
                            // 检查状态，获取list
                            JSONArray list = responseData.getJSONArray("list");
                            JSONObject species = list.getJSONObject(0);
                            setAcSpecies(species);
                            // 最多保留三个标签
                            for (int i = 0; i < list.length(); i++) {
                                // Keeps at most the first three candidates, indices 0, 1 and 2.
                                if (i > 2) {
                                    break;
                                }
                                // 将每次循环内容存入list
                                result.add(list.getJSONObject(i));
                            }
                            // 使用list创建adapter
                            CatAdapter adapter = new CatAdapter(AddRecordActivity.this, R.layout.item_iplant_list, result);
                            ListView speciesList = findViewById(R.id.iplant_list);
                            // 使用adapter填充listview
                            speciesList.setAdapter(adapter);
                            ViewGroup.LayoutParams linearParams = speciesList.getLayoutParams();
                            if (result.size() == 0) {
                                linearParams.height = DpPixelConvert.dp2px(getApplicationContext(), 0);
                            } else {
                                // The list is sized to show every row at 52 dp each: 3 candidates
                                // give 156 dp, converted to pixels.
                                linearParams.height = DpPixelConvert.dp2px(getApplicationContext(), 52 * result.size());
                            }
                            speciesList.setLayoutParams(linearParams);
                        } else {
                            // Not a plant: the candidate list is emptied with zero height, the
                            // label shows failure and acIplant becomes "", which submit saves as
                            // the species unless another is chosen.
                            CatAdapter adapter = new CatAdapter(AddRecordActivity.this, R.layout.item_iplant_list, result);
                            ListView speciesList = findViewById(R.id.iplant_list);
                            speciesList.setAdapter(adapter);
                            ((TextView) findViewById(R.id.species)).setText("物种识别失败!");
                            acIplant = "";
                            ViewGroup.LayoutParams linearParams = speciesList.getLayoutParams();
                            if (result.size() == 0) {
                                linearParams.height = DpPixelConvert.dp2px(getApplicationContext(), 0);
                            } else {
                                linearParams.height = DpPixelConvert.dp2px(getApplicationContext(), 52 * result.size());
                            }
                            speciesList.setLayoutParams(linearParams);
                        }
                    } catch (Exception e) {
                        ((TextView) findViewById(R.id.species)).setText("物种识别失败!");
                        // Any parse error shows the failure text and hides the progress view;
                        // iplantRuning was already cleared above.
                        acIplant = "";
                        findViewById(R.id.species_progress).setVisibility(View.GONE);
                        e.printStackTrace();
                    }
                    return true;
                case 3:
                    // Failure from iPlant: clear the running flag, show the message in the species
                    // label and hide the progress view.
                    iplantRuning = false;
                    ((TextView) findViewById(R.id.species)).setText(msg.getData().getString("message"));
                    findViewById(R.id.species_progress).setVisibility(View.GONE);
                    return true;
                case 4:
                    // Message 4 shows the "toast" text from its data as a long toast.
                    Toast.makeText(getApplicationContext(), msg.getData().getString("toast"), Toast.LENGTH_LONG).show();
                    return true;
                default:
                    break;
            }
            return false;
        }
    });

    // 用什么填充数据，全部放在list里
    public class CatAdapter extends ArrayAdapter<JSONObject> {

        /**
         * Adapter for the identification candidates held in resultList: each row shows the
         * "latin_cn" name when non-empty, the "latin" name and the score; the first row starts
         * checked, tapping a row checks only it and makes it the species, and long-pressing copies
         * its Latin name. viewList collects the inflated rows so a tap can reset all of them.
         */
        List<JSONObject> resultList;
        List<View> viewList = new ArrayList<>();

        CatAdapter(Context context, int resource, List<JSONObject> list) {
            super(context, resource, list);
            resultList = list;
        }

        @Override
        public int getCount() {
            return resultList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject species = resultList.get(position);
            // A fresh row is inflated on every call and inserted into viewList at its position.
            View item = LayoutInflater.from(getContext()).inflate(R.layout.item_iplant_list, parent, false);
            viewList.add(position, item);
            // 适配layout格式
            ViewGroup.LayoutParams linearParams = item.getLayoutParams();
            item.setLayoutParams(linearParams);
            try {
                // After a failed identification acIplant is "", and drawing the first row then
                // takes that candidate as the species.
                if (position == 0 && acIplant != null && acIplant.equals("")) {
                    setAcSpecies(species);
                }
                TextView latin_cn_text = item.findViewById(R.id.cn_name);
                if (species.has("latin_cn") && !species.getString("latin_cn").equals("")) {
                    latin_cn_text.setVisibility(View.VISIBLE);
                    latin_cn_text.setText(species.getString("latin_cn"));
                } else {
                    latin_cn_text.setVisibility(View.GONE);
                }
                TextView latin_text = item.findViewById(R.id.en_name);
                latin_text.setText(species.getString("latin"));
                // The score gets two decimals and a "%" sign: 87.456 shows as 87.46%.
                DecimalFormat df = new DecimalFormat("######0.00");   //格式化小数
                TextView score_text = item.findViewById(R.id.score);
                score_text.setText(df.format(species.getDouble("score")) + "%");
            } catch (Exception e) {
                Log.i(TAG, e.getMessage());
            }
            // The first candidate starts with the checked icon, matching the species handler
            // picked.
            if (position == 0) {
                ((ImageView) item.findViewById(R.id.img)).setImageDrawable(getColorfulDrawable(parent.getContext(), R.drawable.ic_check_circle, R.color.colorPrimary));
            }
            // Resets the icon of every row in viewList, checks the tapped one and makes its
            // candidate the species.
            item.setOnClickListener(v -> {
                for (View view : viewList) {
                    ((ImageView) view.findViewById(R.id.img)).setImageDrawable(getColorfulDrawable(getApplicationContext(), R.drawable.ic_radio_button_unchecked, R.color.text));
                }
                ((ImageView) v.findViewById(R.id.img)).setImageDrawable(getColorfulDrawable(parent.getContext(), R.drawable.ic_check_circle, R.color.colorPrimary));
                try {
                    setAcSpecies(species);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            //长按复制种名
            item.setOnLongClickListener(v -> {
                // Copies the candidate's "latin" value, not the combined label text.
                try {
                    ClipboardManager cmb = (ClipboardManager)
                            getSystemService(CLIPBOARD_SERVICE);
                    cmb.setText(species.getString("latin"));
                    Toast.makeText(getContext(),
                            "物种信息复制成功", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            });
            return item;
        }
    }
}
