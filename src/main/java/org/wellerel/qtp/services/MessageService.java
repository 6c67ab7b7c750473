/*
 * Builds an activity summary for the last day and records it locally and on the server. The
 * summary counts projects, images and records whose createTime falls after a cutoff one day back.
 * It sums four numeric fields from each record's JSON, collects distinct grids, and takes location
 * fields from the newest record, or else from the first image row. If any total is nonzero, it
 * inserts a message row with submited 0 and posts the same values as JSON with the session cookie;
 * a success response marks the row submited 1. The service runs createMessage on every start
 * command, and the method is static so it can also be called directly with any Context.
 */
package org.wellerel.qtp.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.icu.util.Calendar;
import android.os.IBinder;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.wellerel.qtp.R;
import org.wellerel.qtp.tool.SQLiteInit;

import rxhttp.wrapper.param.RxHttp;

public class MessageService extends Service {

    /**
     * Collects the upload subscriptions; being static, it is shared by every call of
     * createMessage.
     */
    static CompositeDisposable mDisposable = new CompositeDisposable();

    public MessageService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createMessage(this);
        // Not restarted after the system kills it, so a restart posts no second summary.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void createMessage(Context context) {
        // An SQLiteInit is constructed before getDb is called. The insert further down goes
        // through the static SQLiteInit.db, while the success update goes through db.
        new SQLiteInit(context);
        SQLiteDatabase db = SQLiteInit.getDb(context);
        // A local list, so de-duplication of grids covers one call only.
        List<String> grids = new ArrayList<String>();

        SharedPreferences sharedPreferences = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        long appStartTime = sharedPreferences.getLong("app_start_time",new Date().getTime());
        // The cutoff is compared as text in the queries below, which orders correctly against
        // createTime values stored in this same fixed-width "yyyy-MM-dd HH:mm:ss" format.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH,-1);
        String date = format.format(cal.getTime());
        String userId = sharedPreferences.getString("id","");
        String userName = sharedPreferences.getString("name","");

        // Only the row count of recent projects is used.
        Cursor project = db.query(context.getString(R.string.RECORD_PROJECT_TABLE_NAME),null,"createTime>?",new String[]{date},null,null,null);
        int projectCount = project.getCount();
        project.close();

        //计算图片和其对应记录
        Cursor image = db.query(context.getString(R.string.RECORD_IMAGE_TABLE_NAME),null,"createTime>?",new String[]{date},null,null,null);
        int imgCount = image.getCount();
        String grid = "";
        int collection_number = 0;
        int molecular_materials_number = 0;
        int germplasm_number = 0;
        int germplasm_living_materials = 0;
        String ele="",lon="",lat="",administrative_area="",small_place="";
        // Only the first image row is read; the query sets no order. Its grid starts the grid list
        // and its location fields are the fallback when no records match.
        if (image.moveToFirst()){
            grid = image.getString(image.getColumnIndex("grid"));
            if (grids.indexOf(grid) < 0) {
                grids.add(grid); //不计重网格
            }else grid = "";
            ele = image.getString(image.getColumnIndex("ele"));
            lon = image.getString(image.getColumnIndex("lon"));
            lat = image.getString(image.getColumnIndex("lat"));
            administrative_area = image.getString(image.getColumnIndex("administrative_area"));
            small_place = image.getString(image.getColumnIndex("small_place"));
        }
        image.close();
        //统计记录
        Cursor record = db.query(context.getString(R.string.RECORD_TABLE_NAME), null, "createTime>?", new String[]{date}, null, null, "createTime desc");
        int recordCount = record.getCount();
        if (record.moveToFirst()) {
            String recordJson = record.getString(record.getColumnIndex("jsonInfo"));
            String recordGrid = record.getString(record.getColumnIndex("grid"));
            ele = record.getString(record.getColumnIndex("ele"));
            lon = record.getString(record.getColumnIndex("lon"));
            lat = record.getString(record.getColumnIndex("lat"));
            administrative_area = record.getString(record.getColumnIndex("administrative_area"));
            small_place = record.getString(record.getColumnIndex("small_place"));

            // A grid joins the comma-separated string only the first time it is seen. For example,
            // image grid A and record grids A, B, A give "A,B".
            int i = grids.indexOf(recordGrid);
            if (i < 0) {
                grids.add(recordGrid); //不计重网格
                grid = grid.isEmpty() ? recordGrid : grid + "," + recordGrid;
            }
            try {
                JSONObject extraInfo = new JSONObject(recordJson);
                // Count fields are stored as strings, and a missing or empty one adds nothing. A
                // non-numeric value skips the record's counts from there on.
                if (extraInfo.has("collection_number") && !extraInfo.getString("collection_number").isEmpty()) {
                    collection_number += Integer.parseInt(extraInfo.getString("collection_number"));
                }
                if (extraInfo.has("molecular_materials_number") && !extraInfo.getString("molecular_materials_number").isEmpty()) {
                    molecular_materials_number += Integer.parseInt(extraInfo.getString("molecular_materials_number"));
                }
                if (extraInfo.has("germplasm_number") && !extraInfo.getString("germplasm_number").isEmpty()) {
                    germplasm_number += Integer.parseInt(extraInfo.getString("germplasm_number"));
                }
                if (extraInfo.has("germplasm_living_materials") && !extraInfo.getString("germplasm_living_materials").isEmpty()) {
                    germplasm_living_materials += Integer.parseInt(extraInfo.getString("germplasm_living_materials"));
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }

            // Later rows add only grids and counts; the location fields stay those of the newest
            // record.
            while (record.moveToNext()) {
                recordJson = record.getString(record.getColumnIndex("jsonInfo"));
                recordGrid = record.getString(record.getColumnIndex("grid"));

                i = grids.indexOf(recordGrid);
                if (i < 0) {
                    grids.add(recordGrid); //不计重网格
                    grid = grid.isEmpty() ? recordGrid : grid + "," + recordGrid;
                }
                try {
                    JSONObject extraInfo = new JSONObject(recordJson);
                    if (extraInfo.has("collection_number") && !extraInfo.getString("collection_number").isEmpty()) {
                        collection_number += Integer.parseInt(extraInfo.getString("collection_number"));
                    }
                    if (extraInfo.has("molecular_materials_number") && !extraInfo.getString("molecular_materials_number").isEmpty()) {
                        molecular_materials_number += Integer.parseInt(extraInfo.getString("molecular_materials_number"));
                    }
                    if (extraInfo.has("germplasm_number") && !extraInfo.getString("germplasm_number").isEmpty()) {
                        germplasm_number += Integer.parseInt(extraInfo.getString("germplasm_number"));
                    }
                    if (extraInfo.has("germplasm_living_materials") && !extraInfo.getString("germplasm_living_materials").isEmpty()) {
                        germplasm_living_materials += Integer.parseInt(extraInfo.getString("germplasm_living_materials"));
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        record.close();

        // When all seven totals are zero, nothing is stored or sent.
        if (projectCount != 0 || recordCount != 0 || imgCount != 0 || collection_number != 0
        || molecular_materials_number != 0 || germplasm_number != 0 || germplasm_living_materials != 0) {
            ContentValues values = new ContentValues();
            values.put("projectCount", projectCount);
            values.put("recordCount", recordCount);
            values.put("imageCount", imgCount);
            values.put("collectionCount", collection_number);
            values.put("molecularMaterialsCount", molecular_materials_number);
            values.put("germplasmCount", germplasm_number);
            values.put("germplasmLivingMaterialsCount", germplasm_living_materials);
            values.put("createTime", getTimes(new Date()));
            values.put("grid", grid);
            values.put("ele", ele);
            values.put("lon", lon);
            values.put("lat", lat);
            // The same UUID keys the local row and later finds it for the submited update.
            String messageId = SQLiteInit.getUUID();
            values.put("id", messageId);
            values.put("administrative_area", administrative_area);
            values.put("small_place", small_place);
            values.put("creator", userId);
            values.put("creatorName", userName);
            values.put("startTime", date);
            values.put("submited",0);

            Map<String,String> message = new HashMap<>();

            message.put("projectCount",""+projectCount);
            message.put("recordCount",""+recordCount);
            message.put("imageCount",""+imgCount);
            message.put("collectionCount",""+collection_number);
            message.put("molecularMaterialsCount",""+molecular_materials_number);
            message.put("germplasmCount",""+germplasm_number);
            message.put("germplasmLivingMaterialsCount",""+germplasm_living_materials);
            message.put("createTime",getTimes(new Date()));
            message.put("grid",grid);
            message.put("ele",ele);
            message.put("lon",lon);
            message.put("lat",lat);
            message.put("id",messageId);
            message.put("administrative_area",administrative_area);
            message.put("small_place",small_place);
            message.put("creator",userId);
            message.put("creatorName",userName);
            // startTime carries the same cutoff string that is stored locally.
            message.put("startTime",date);

            // The stored session value is sent as a PHPSESSID cookie; an empty value still sends
            // the header.
            String cookie = context.getSharedPreferences("account", Context.MODE_PRIVATE).getString("session", "");

            Observable<String> observable;

            // The fields go into a JSON body, and asString yields the response body as text once
            // the observable is subscribed.
            observable = RxHttp.postJson(context.getString(R.string.server) + "/user/Message/saveMessage")
                    .addHeader("cookie","PHPSESSID="+cookie)
                    .add("projectCount",projectCount)
                    .add( "recordCount", recordCount)
                    .add( "imageCount", imgCount)
                    .add( "collectionCount", collection_number)
                    .add( "molecularMaterialsCount", molecular_materials_number)
                    .add( "germplasmCount", germplasm_number)
                    .add( "germplasmLivingMaterialsCount", germplasm_living_materials)
                    .add( "createTime", getTimes(new Date()))
                    .add( "grid", grid)
                    .add( "ele", ele)
                    .add( "lon", lon)
                    .add( "lat", lat)
                    .add( "administrative_area", administrative_area)
                    .add( "small_place", small_place)
                    .add( "creator", userId)
                    .add( "creatorName", userName)
                    .add("startTime",date)
                    .asString();

            // The row is inserted with submited 0 before subscribing, so it exists when the
            // success handler updates it. A failed or unsuccessful request leaves it at 0.
            SQLiteInit.db.insert(context.getString(R.string.MESSAGE_TABLE_NAME),null, values);

            mDisposable.add(observable
                    .subscribe(
                            r -> {
                                // The response must be a JSON object with a boolean "success"
                                // field; any other value leaves the row unmarked.
                                JsonObject result = new Gson().fromJson(r, JsonObject.class);
                                boolean isSuccess = result.get("success").getAsBoolean();
                                if (isSuccess) {
                                    ContentValues submitedValue = new ContentValues();
                                    submitedValue.put("submited",1);
                                    db.update(context.getString(R.string.MESSAGE_TABLE_NAME), submitedValue,"id = ?", new String[]{messageId});
                                }
                            },
                            throwable -> {
                                // Network errors are only printed, and the row stays submited 0.
                                throwable.printStackTrace();
                            }
                    ));

        }

    }

    /**
     * Formats a date with the same pattern as the cutoff. Creating a new SimpleDateFormat on each
     * call avoids sharing one, since that class is not thread-safe.
     */
    private static String getTimes(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return format.format(date);
    }
}
