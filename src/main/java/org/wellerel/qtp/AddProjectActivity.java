/*
 * Form for a project row. With an "id" extra it loads that row into the fields and cover image;
 * without one it starts empty. submit inserts a new row or updates the existing one, then returns
 * a "changed" flag. The cover is picked from the gallery and kept as a file path resolved by
 * ImageEntity.getRealFilePath, and the spinners are matched to stored values by position in the
 * project_type and template string arrays.
 */
package org.wellerel.qtp;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.wellerel.qtp.entity.ImageEntity;
import org.wellerel.qtp.entity.Translator;
import org.wellerel.qtp.tool.GlideEngine;
import org.wellerel.qtp.tool.SQLiteInit;

/**
 * Creates a project, or edits the one whose "id" it is started with. The template is shown in the
 * user's language and stored under its Chinese name.
 */
public class AddProjectActivity extends AppCompatActivity {
    /**
     * null means a new project; otherwise it is the id of the row being edited.
     */
    private String id;
    /**
     * Cover path, from the loaded row or the picker; null when neither has set it, and submit
     * stores it as it is.
     */
    private String coverImg;
    private EditText name, department, remark;
    private Spinner type, template;
    private SQLiteDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_project);
        db = SQLiteInit.db;
        name = findViewById(R.id.name);
        department = findViewById(R.id.department);
        remark = findViewById(R.id.remark);
        type = findViewById(R.id.type);
        template = findViewById(R.id.template);
        id = getIntent().getStringExtra("id");
        if (id != null) {
            Cursor cursor = db.query(getString(R.string.RECORD_PROJECT_TABLE_NAME), null, "id=?", new String[]{id}, null, null, null);
            // If no row has that id the form stays empty, yet submit still updates by that id
            // rather than inserting.
            if (cursor.moveToFirst()) {
                name.setText(cursor.getString(cursor.getColumnIndex("name")));
                department.setText(cursor.getString(cursor.getColumnIndex("department")));
                remark.setText(cursor.getString(cursor.getColumnIndex("remark")));
                // The stored type text is looked up in the project_type array to choose the
                // spinner position; text not in the array gives indexOf -1.
                type.setSelection(Arrays.asList(getResources().getStringArray(R.array.project_type))
                        .indexOf(cursor.getString(cursor.getColumnIndex("type"))));
                // Translator with true maps the stored template name to the displayed one before
                // the array lookup; submit uses false for the reverse.
                template.setSelection(Arrays.asList(getResources().getStringArray(R.array.template))
                        .indexOf(Translator.getProjectRecordType(cursor.getString(cursor.getColumnIndex("template")), true, this)));
                coverImg = cursor.getString(cursor.getColumnIndex("coverImg"));
                Glide.with(this).load(coverImg).into((ImageView) findViewById(R.id.cover_img));
            }
            // Closed whether or not a row was found.
            cursor.close();
        }
        findViewById(R.id.cover_img).setOnClickListener(v -> PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(GlideEngine.createGlideEngine())
                .selectionMode(PictureConfig.SINGLE)
                .forResult(PictureConfig.CHOOSE_REQUEST));
        findViewById(R.id.submit).setOnClickListener(v -> submit());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PictureConfig.CHOOSE_REQUEST && resultCode == RESULT_OK && data != null) {
            // Only the first item is used; a path that cannot be resolved leaves coverImg null.
            coverImg = ImageEntity.getRealFilePath(this, PictureSelector.obtainMultipleResult(data).get(0).getPath());
            Glide.with(this).load(coverImg).into((ImageView) findViewById(R.id.cover_img));
        }
    }

    private void submit() {
        // Name is the only required field; the others may be saved empty.
        if (name.getText().toString().isEmpty()) {
            name.setError(getString(R.string.error_field_required));
            name.requestFocus();
            return;
        }
        SharedPreferences account = getSharedPreferences("account", MODE_PRIVATE);
        ContentValues values = new ContentValues();
        values.put("name", name.getText().toString());
        values.put("department", department.getText().toString());
        values.put("remark", remark.getText().toString());
        // The spinner text is stored as shown, which is what onCreate searches the array for when
        // editing.
        values.put("type", type.getSelectedItem().toString());
        values.put("template", Translator.getProjectRecordType(template.getSelectedItem().toString(), false, this));
        values.put("coverImg", coverImg);
        // An edited project is sent to the cloud again on the next upload.
        values.put("synced", 0);
        // Id, creator, owner and creation time are written only for a new project, so an edit
        // keeps the stored ones; the account values are empty strings when no account is saved.
        if (id == null) {
            values.put("id", SQLiteInit.getUUID());
            values.put("creator", account.getString("id", ""));
            values.put("creatorName", account.getString("name", ""));
            values.put("user", account.getString("id", ""));
            values.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
            db.insert(getString(R.string.RECORD_PROJECT_TABLE_NAME), null, values);
        } else {
            db.update(getString(R.string.RECORD_PROJECT_TABLE_NAME), values, "id=?", new String[]{id});
        }
        // "changed" is sent as the string "true", not a boolean.
        setResult(RESULT_OK, new Intent().putExtra("changed", "true"));
        finish();
    }
}
