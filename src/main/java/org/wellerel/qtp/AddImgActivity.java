/*
 * Collects photos for a project and saves each as an image row tagged with the form's place, time,
 * species and collector. onCreate reads the project and creator from the starting intent and binds
 * the form fields. It then runs continueCreate (listeners, date and time, prefilled collector and
 * coordinates, picker style) and builds the photo grid; each step is a protected hook. Picked
 * photos and the chosen species arrive through onActivityResult and are held in allSelectedPicture
 * and species. submitCheck validates the coordinates and submit writes the rows through
 * SQLiteReplacer before finish returns the project id to the caller.
 */
package org.wellerel.qtp;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import io.reactivex.disposables.CompositeDisposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;
import org.wellerel.qtp.entity.ImageAdapter;
import org.wellerel.qtp.entity.ImageEntity;
import org.wellerel.qtp.entity.MyLocation;
import org.wellerel.qtp.entity.ProjectImage;
import org.wellerel.qtp.tool.GlideEngine;
import org.wellerel.qtp.tool.GpsManager;
import org.wellerel.qtp.tool.GridProvider;
import org.wellerel.qtp.tool.PictureSelectorStyle;
import org.wellerel.qtp.tool.SQLiteInit;
import org.wellerel.qtp.tool.SQLiteReplacer;

/**
 * Adds photos to a project with their place and time. It is also the base of AddRecordActivity,
 * which sets its own layout before onCreate and adds the record form.
 */
public class AddImgActivity extends AppCompatActivity {
    /**
     * Read once by setContentView in onCreate, so a subclass must assign it before super.onCreate
     * runs, and the layout must contain every view id this class looks up.
     */
    protected int layout = R.layout.activity_add_img;
    protected Intent intent;
    protected SQLiteDatabase db;
    /**
     * creatorId comes from the "creator" extra; createTime is the moment the form was opened, set
     * by setDateTime.
     */
    protected String recordProject, creatorName, creatorId, createTime;
    protected CompositeDisposable mDisposable = new CompositeDisposable();
    protected EditText lonText, latText, eleText, gridText, adminText, addressText, collectorText;
    protected Map<String, String> lastRecordInfo = new HashMap<>();
    /**
     * One list shared by the gallery picker (as preselected data), the grid adapter, the
     * full-screen preview and submit, so a change here shows once the grid is rebuilt.
     */
    protected List<LocalMedia> allSelectedPicture = new ArrayList<>();
    /**
     * The photo the species was identified from; -1 when none.
     */
    protected int photoSelectPosition = -1;
    /**
     * Made in initPictureSelector during continueCreate; the gallery and preview clicks read it
     * when they run.
     */
    private PictureSelectorStyle pictureSelectorStyle;
    /**
     * JSON text returned by the species screen; submit stores it as is, and it is null until a
     * species is chosen.
     */
    private String species;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // layout must already hold the right id here, because every findViewById below depends on
        // it.
        setContentView(layout);
        intent = getIntent();
        // recordProject ties each saved image to its project and is what getFinishIntent hands
        // back.
        recordProject = intent.getStringExtra("projectId");
        creatorName = intent.getStringExtra("creatorName");
        creatorId = intent.getStringExtra("creator");
        lonText = findViewById(R.id.lon);
        latText = findViewById(R.id.lat);
        eleText = findViewById(R.id.ele);
        gridText = findViewById(R.id.grid);
        adminText = findViewById(R.id.administrative_area);
        addressText = findViewById(R.id.detailed_address);
        collectorText = findViewById(R.id.collector);
        // Runs after the fields are bound, since autoWrite writes into collectorText and the
        // coordinate fields.
        continueCreate();
        setRecyclerView();
    }

    /**
     * setListener only attaches clicks; the date and time listeners parse whatever text is shown
     * when tapped, which setDateTime fills right after.
     */
    protected void continueCreate() {
        setListener();
        setDateTime();
        autoWrite();
        initPictureSelector();
    }

    @Override
    protected void onDestroy() {
        // Drops any subscriptions still held so their callbacks do not reach a destroyed activity.
        mDisposable.clear();
        super.onDestroy();
    }

    protected void openDb() {
        // Takes the shared handle from SQLiteInit on first use; later calls keep the same one.
        if (db == null) db = SQLiteInit.db;
    }

    /**
     * Prefills the collector with the creator name from the intent and the coordinates from the
     * last fix.
     */
    public void autoWrite() {
        collectorText.setText(creatorName);
        setCoordinateByLocation();
    }

    /**
     * Fills the coordinates and grid from the last fix; without a recent fix the fields stay
     * empty for the user to fill.
     */
    protected void setCoordinateByLocation() {
        MyLocation location = GpsManager.getMLocation(this);
        if (location != null) {
            lonText.setText(String.valueOf(location.getLon()));
            latText.setText(String.valueOf(location.getLat()));
            eleText.setText(String.valueOf(location.getEle()));
            // The grid code is looked up from the same fix's latitude and longitude, so it matches
            // the shown coordinates.
            gridText.setText(GridProvider.getGridCode(this, location.getLat(), location.getLon()));
        }
    }

    /**
     * Shows today's date and the time now, and keeps them as createTime.
     */
    protected void setDateTime() {
        Date now = new Date();
        ((TextView) findViewById(R.id.date)).setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(now));
        ((TextView) findViewById(R.id.time)).setText(new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(now));
        // Formatted from the same Date as the two fields, so it equals the shown date and time
        // joined by a space.
        createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(now);
    }

    protected void setListener() {
        TextView date = findViewById(R.id.date);
        TextView time = findViewById(R.id.time);
        date.setOnClickListener(v -> {
            // Opens the dialog at the shown date, split on "-". DatePickerDialog counts months
            // from 0, so 1 is subtracted here and added back when the pick is written; month text
            // 03 opens as 2 and a pick of 2 writes 03.
            String[] ymd = date.getText().toString().split("-");
            new DatePickerDialog(this, R.style.DateTimeDialogStyle, (picker, y, m, d) ->
                    date.setText(String.format(Locale.getDefault(), "%04d-%02d-%02d", y, m + 1, d)),
                    Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2])).show();
        });
        time.setOnClickListener(v -> {
            // The dialog gives only hours and minutes, so a pick is written with seconds set to
            // 00, e.g. 14 and 5 become 14:05:00; the last argument asks for the 24-hour view.
            String[] hms = time.getText().toString().split(":");
            new TimePickerDialog(this, R.style.DateTimeDialogStyle, (picker, h, m) ->
                    time.setText(String.format(Locale.getDefault(), "%02d:%02d:00", h, m)),
                    Integer.parseInt(hms[0]), Integer.parseInt(hms[1]), true).show();
        });
        // Request code 1 is what onActivityResult matches to read the species JSON.
        findViewById(R.id.species).setOnClickListener(v ->
                startActivityForResult(new Intent(this, GetSpeciesActivity.class), 1));
        // selectionData passes the current list so earlier picks show as chosen; the gallery
        // returns the whole new selection, which onActivityResult swaps in for the old one.
        findViewById(R.id.add_photo).setOnClickListener(v -> PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .theme(R.style.LuckSiegeStyle)
                .setPictureStyle(pictureSelectorStyle)
                .imageEngine(GlideEngine.createGlideEngine())
                .selectionData(allSelectedPicture)
                .forResult(PictureConfig.CHOOSE_REQUEST));
        findViewById(R.id.submit).setOnClickListener(v -> submitCheck());
    }

    protected void initPictureSelector() {
        pictureSelectorStyle = new PictureSelectorStyle(this);
    }

    /**
     * Opens the camera; its REQUEST_CAMERA result is appended to the selection rather than
     * replacing it.
     */
    protected void tackPhoto() {
        PictureSelector.create(this)
                .openCamera(PictureMimeType.ofImage())
                .imageEngine(GlideEngine.createGlideEngine())
                .forResult(PictureConfig.REQUEST_CAMERA);
    }

    /**
     * The coordinates are stored as numbers, so each must be filled before submit.
     */
    protected void submitCheck() {
        // Checks longitude, latitude, then elevation and stops at the first empty one, so only
        // that field shows the error and takes focus.
        for (EditText editText : new EditText[]{lonText, latText, eleText}) {
            if (editText.getText().toString().isEmpty()) {
                editText.setError(getString(R.string.error_field_required));
                editText.requestFocus();
                return;
            }
        }
        submit();
    }

    /**
     * Stores each photo of the project (record = "", as the project's image tab lists them).
     */
    public void submit() {
        // now is the save time; the observation time comes from the form fields instead.
        openDb();
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        List<ProjectImage> images = new ArrayList<>();
        // One row per selected photo; with nothing selected the list handed to SQLiteReplacer is
        // empty and the screen still finishes.
        for (LocalMedia media : allSelectedPicture) {
            // ImageEntity reads the EXIF from the source file and writes a compressed copy; the
            // stored path and size are those of the copy.
            ImageEntity imageEntity = new ImageEntity(this, media.getPath());
            ProjectImage image = new ProjectImage();
            // Each image gets its own fresh id, even when several share the same form values.
            image.setId(SQLiteInit.getUUID());
            image.setImage(imageEntity.getPath());
            image.setExif(imageEntity.getAsStringExif());
            image.setSize(imageEntity.getSize());
            image.setRecord("");
            image.setRecordProject(recordProject);
            image.setSpecies(species);
            // submitCheck has already made sure these three fields are not empty before they are
            // parsed here.
            image.setLat(Double.valueOf(latText.getText().toString()));
            image.setLon(Double.valueOf(lonText.getText().toString()));
            image.setEle(Double.valueOf(eleText.getText().toString()));
            image.setGrid(gridText.getText().toString());
            image.setAdministrativeArea(adminText.getText().toString());
            image.setDetailedAddress(addressText.getText().toString());
            image.setGatherer(collectorText.getText().toString());
            // Date and time text joined by a space, in the yyyy-MM-dd HH:mm:ss shape that
            // setDateTime and the pickers write.
            image.setObserveTime(((TextView) findViewById(R.id.date)).getText() + " " + ((TextView) findViewById(R.id.time)).getText());
            image.setCreateTime(now);
            image.setSync(0);
            images.add(image);
        }
        // All rows go to SQLiteReplacer in a single call, then finish reports RESULT_OK to the
        // caller.
        new SQLiteReplacer(this).singleImageReplacer(images);
        finish();
    }

    /**
     * Every way out reports RESULT_OK with getFinishIntent(), so the project screen reloads.
     */
    @Override
    public void finish() {
        setResult(RESULT_OK, getFinishIntent());
        super.finish();
    }

    protected Intent getFinishIntent() {
        // The project id goes back as "id"; subclasses may override to return more.
        return new Intent().putExtra("id", recordProject);
    }

    /**
     * Long-press handler handed to the adapter; this one acts on nothing and returns false for
     * every position.
     */
    protected Function1<Integer, Boolean> getLongClickFunction() {
        return position -> false;
    }

    /**
     * Shows the selected photos; the one the species was identified from is marked.
     */
    protected void setRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.photo_list);
        // Tapping a thumbnail opens the full-screen preview of the whole selection, starting at
        // that position.
        Function1<Integer, Unit> preview = position -> {
            PictureSelector.create(this).themeStyle(R.style.LuckSiegeStyle).setPictureStyle(pictureSelectorStyle)
                    .imageEngine(GlideEngine.createGlideEngine()).openExternalPreview(position, allSelectedPicture);
            return Unit.INSTANCE;
        };
        // Four thumbnails per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        // A new adapter is made on each call, which is why onActivityResult calls this method
        // again to show a changed selection.
        recyclerView.setAdapter(new ImageAdapter(allSelectedPicture, this, preview, getLongClickFunction()) {
            @Override
            public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
                super.onBindViewHolder(viewHolder, position);
                // Only the item at photoSelectPosition shows the check; with -1 no position
                // matches, so none is marked.
                viewHolder.getSelectImage().setVisibility(position == photoSelectPosition ? View.VISIBLE : View.GONE);
                viewHolder.getSelectImage().setImageDrawable(getColorfulDrawable(AddImgActivity.this, R.drawable.ic_check_circle, R.color.colorPrimary));
            }
        });
    }

    public Drawable getColorfulDrawable(Context context, int drawableId, int colorId) {
        // mutate gives this drawable its own state, so the tint does not change other users of the
        // same resource.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableId)).mutate();
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorId));
        return drawable;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data are ignored for every request code.
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == PictureConfig.CHOOSE_REQUEST || requestCode == PictureConfig.REQUEST_CAMERA) {
            // The gallery returns the whole selection; the camera one new photo.
            if (requestCode == PictureConfig.CHOOSE_REQUEST) allSelectedPicture.clear();
            // obtainMultipleResult reads the picked media list out of the result intent.
            allSelectedPicture.addAll(PictureSelector.obtainMultipleResult(data));
            setRecyclerView();
        } else if (requestCode == 1) {
            // The raw JSON is kept for submit; only its "latin" value is shown on the species
            // field.
            species = data.getStringExtra("species");
            try {
                ((TextView) findViewById(R.id.species)).setText(new JSONObject(species).getString("latin"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
