/*
 * Records, lists and uploads summaries of field work done since a saved start time, for the
 * signed-in account. createMessage counts project, image and record rows created after that time,
 * sums the counts in each record's JSON, joins the distinct grids, and stores one summary row with
 * submited 0 before posting it to the server. A row is flipped to submited 1 only on a success
 * reply, and saveMessage resends every row still at 0. The activity lists local rows, or for a
 * fixed set of account ids all server rows, and getMesInfo turns each row map into one line of
 * text. The static CompositeDisposable holds every request, including those started from the
 * static methods, and onDestroy disposes them all.
 */
package org.wellerel.qtp;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.wellerel.qtp.tool.SQLiteInit;

import rxhttp.wrapper.param.RxHttp;

public class MessageActivity extends AppCompatActivity {
    /**
     * Set in onCreate and used for string lookups and toasts by the request callbacks and the
     * handler.
     */
    Context context;
    /**
     * Static so saveMessage can read it; it only holds a value after onCreate has copied it from
     * the "account" preferences.
     */
    public static String sessionId;
    /**
     * Shared by all instances and by the static methods; clearing it in onDestroy disposes every
     * request still pending, including uploads started by createMessage or saveMessage.
     */
    static CompositeDisposable mDisposable = new CompositeDisposable();
    /**
     * Rows shown by the list, each a map of column or JSON key to text; loadLocData and
     * loadAllData each replace it with a new list rather than changing it in place.
     */
    List<Map<String, String>> mess;
    String userId;
    RecyclerView recyclerView;
    /**
     * True only for the ids listed in onCreate; loading(false) reads it to decide whether the
     * toggle button comes back.
     */
    Boolean isSuper = false;

    /**
     * 启动Activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        context = this;

        // 使用本地存储
        if (SQLiteInit.db == null) {
            // The other methods read SQLiteInit.db directly, so it must be opened before
            // loadLocData runs below.
            SQLiteInit.getDb(this);
        }

        // A missing session or id falls back to an empty string rather than null, so the cookie
        // and the creator comparison still get a value.
        SharedPreferences account = getSharedPreferences("account", Context.MODE_PRIVATE);
        sessionId = account.getString("session", "");
        userId = account.getString("id", "");
        // 可以查看全部数据的人
        List<String> superUserIdList = new ArrayList<>();
        superUserIdList.add("5ea7aad4b5220000e6002ba0");
        superUserIdList.add("5ea7aad4b5220000e6002ba1");
        superUserIdList.add("5ea7aad4b5220000e6002ba7");
        // indexOf returns -1 when the id is absent, so only the listed accounts see the toggle
        // button and get isSuper set.
        if (superUserIdList.indexOf(userId) > -1) {
            findViewById(R.id.btn).setVisibility(View.VISIBLE);
            isSuper = true;
        } else {
            isSuper = false;
            findViewById(R.id.btn).setVisibility(View.GONE);
        }

        this.recyclerView = findViewById(R.id.message);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Local rows are shown first, then any rows still marked unsubmitted are resent in the
        // background.
        loadLocData();
        saveMessage(this);
        // Passing true makes createMessage ask for confirmation in a dialog before it saves
        // anything.
        findViewById(R.id.fab_message).setOnClickListener(v -> createMessage(this, true));

        findViewById(R.id.btn).setOnClickListener(v -> {
            Button button = (Button) v;
            CharSequence text = button.getText();
            // The button text doubles as the mode flag: while it reads show_all_message the list
            // shows local rows, and a press switches to server rows and flips the text.
            if (text.equals(getString(R.string.show_all_message))) {
                button.setText(R.string.show_local);
                loadAllData();
            } else {
                button.setText(R.string.show_all_message);
                loadLocData();
            }


        });
    }

    @Override
    protected void onDestroy() {
        // Disposes pending requests so their callbacks no longer touch this activity's views or
        // handler; clear keeps the container usable for later adds.
        mDisposable.clear();
        super.onDestroy();
    }

    /**
     * Fetches summaries from the server and shows them; the list is swapped through the handler,
     * which runs on the thread that built the activity, instead of from the request callback.
     */
    public void loadAllData() {
        loading(true);
        // The adapter still holds the previous list, so if the request fails the screen keeps the
        // old rows even though mess is now empty.
        mess = new ArrayList<>();
        mDisposable.add(RxHttp.postJson(context.getString(R.string.server) + "/user/Message/getNewLyMessage")
                .addHeader("cookie", "PHPSESSID=" + sessionId)
                .asString()
                .subscribe(str -> {
                    Log.i("str", str);
                    JSONObject reply = new JSONObject(str);
                    if (reply.getBoolean("success") == true) {
                        JSONArray messageArray = reply.getJSONArray("data");
                        List<Map<String, String>> message = new ArrayList<>();
                        for (int i = 0; i < messageArray.length(); i++) {
                            Map<String, String> item = new HashMap<>();
                            JSONObject messageJson = messageArray.getJSONObject(i);
                            // Every key of each JSON object is copied with getString, which turns
                            // numbers and booleans into text, so the maps match the all-string
                            // shape that getMesInfo expects.
                            Iterator<String> iterator = messageJson.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                String value = messageJson.getString(key);
                                item.put(key, value);
                            }
                            message.add(item);

                        }
                        // The field is replaced only once the whole array has parsed; a JSON error
                        // is passed to the error callback below and reported as code 2.
                        mess = message;
                        Message msg = new Message();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    } else {
                        // A reply whose success is false ends in the same toast as a network
                        // error.
                        handler.sendEmptyMessage(2);
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    Message msg = new Message();
                    msg.what = 2;
                    handler.sendMessage(msg);
                })
        );
    }

    /**
     * 控制进度条
     */
    public void loading(Boolean isLoading) {
        // Hides the toggle button while a load runs so it cannot be pressed twice; the progress
        // bar takes its place.
        if (isLoading) {

            findViewById(R.id.btn).setVisibility(View.GONE);
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

        } else {
            // Restores the button only for accounts that were allowed to see it in onCreate.
            findViewById(R.id.btn).setVisibility(isSuper ? View.VISIBLE : View.GONE);
            findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }

    /**
     * 获取留言版数据
     */
    public void loadLocData(){
        loading(true);
        // createTime is stored as "yyyy-MM-dd HH:mm:ss", so sorting the text in descending order
        // puts the newest summary first.
        Cursor cursor = SQLiteInit.db.query(getString(R.string.MESSAGE_TABLE_NAME), null, null, null, null, null, "createTime desc");
        this.mess = new ArrayList<>();
        while (cursor.moveToNext()) {
            Map<String, String> message = new HashMap<>();
            // Each column is read by name; the keys here are the ones getMesInfo looks up, so
            // adding a shown field needs a key in both places.
            message.put("projectCount", cursor.getString(cursor.getColumnIndex("projectCount")));
            message.put("recordCount", cursor.getString(cursor.getColumnIndex("recordCount")));
            message.put("imageCount", cursor.getString(cursor.getColumnIndex("imageCount")));
            message.put("collectionCount", cursor.getString(cursor.getColumnIndex("collectionCount")));
            message.put("molecularMaterialsCount", cursor.getString(cursor.getColumnIndex("molecularMaterialsCount")));
            message.put("germplasmCount", cursor.getString(cursor.getColumnIndex("germplasmCount")));
            message.put("germplasmLivingMaterialsCount", cursor.getString(cursor.getColumnIndex("germplasmLivingMaterialsCount")));
            message.put("createTime", cursor.getString(cursor.getColumnIndex("createTime")));
            message.put("grid", cursor.getString(cursor.getColumnIndex("grid")));
            message.put("ele", cursor.getString(cursor.getColumnIndex("ele")));
            message.put("lon", cursor.getString(cursor.getColumnIndex("lon")));
            message.put("lat", cursor.getString(cursor.getColumnIndex("lat")));
            message.put("creatorName", cursor.getString(cursor.getColumnIndex("creatorName")));
            message.put("creator", cursor.getString(cursor.getColumnIndex("creator")));
            message.put("startTime", cursor.getString(cursor.getColumnIndex("startTime")));
            this.mess.add(message);
        }
        cursor.close();
        recyclerView = findViewById(R.id.message);
        // The query runs on the calling thread, so loading(true) and loading(false) both happen
        // within this one call.
        MessageAdapter messageAdapter = new MessageAdapter(this.mess);
        recyclerView.setAdapter(messageAdapter);
        loading(false);
    }

    /**
     * Built without a Looper argument, so it is bound to the thread that creates the activity and
     * its callback can update views.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // Code 1 means mess now holds server rows to show; code 2 means the request failed or
            // the server said success was false.
            switch (msg.what) {
                case 1:
                    MessageAdapter messageAdapter = new MessageAdapter(mess);
                    recyclerView.setAdapter(messageAdapter);
                    loading(false);
                    return true;
                case 2:
                    Toast.makeText(context, "加载列表失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                    loading(false);
                    return true;
            }
            // Any other code is left to the default handling by returning false.
            return false;
        }
    });

    /**
     * Binds each row map to one text view; the list it is given is shown as is and not copied.
     */
    class MessageAdapter extends RecyclerView.Adapter<MessageActivity.MessageAdapter.ViewHolder> {
        List<Map<String, String>> mapList;

        MessageAdapter(List<Map<String, String>> mapList) {
            this.mapList = mapList;
        }
        class ViewHolder extends RecyclerView.ViewHolder {
            View view;
            TextView messageText;

            ViewHolder(View view) {
                super(view);
                messageText = view.findViewById(R.id.info);
                this.view = view;
            }

        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_list, parent, false);
            ViewHolder holder = new ViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull MessageActivity.MessageAdapter.ViewHolder holder, int position) {
            Map<String, String> message = this.mapList.get(position);
            // Rows whose creator equals this activity's userId are written in the second person by
            // getMesInfo.
            holder.messageText.setText(getMesInfo(message, userId));
        }

        @Override
        public int getItemCount() {
            return this.mapList.size();
        }
    }

    /**
     * 组织留言内容
     */
    public static String getMesInfo(Map<String, String> message, String userId) {
        // Builds one sentence from a row map: the author, the time span, the grids, then only the
        // counts that are present, non-empty and not "0". For example creator equal to userId,
        // startTime S, createTime E, grid "G1", recordCount "2" and imageCount "0" give
        // "您于S至E考察了网格：G1,采集了2条记录".
        String info ;
        try {
            // A missing creator counts as the current user, so such rows are written with "您".
            if (message.get("creator") != null && !message.get("creator").equals(userId)) {
                // 其他用户生成
                info = message.get("creatorName");
            } else {
                info = "您";
            }
            // Missing times are joined in as the text "null" rather than raising an error.
            info += "于" + message.get("startTime") + "至" + message.get("createTime");
            if (message.get("grid") != null && !message.get("grid").isEmpty()) {
                info += ("考察了网格：").concat(message.get("grid"));
            }
            // Each count is added only when it holds some digits other than a single "0", so a
            // zero-only summary shows just the author, times and grids.
            if (message.get("recordCount") != null && !message.get("recordCount").isEmpty()
                    && !message.get("recordCount").equals("0")) {
                info += (",采集了").concat(message.get("recordCount")).concat("条记录");
            }
            if (message.get("collectionCount") != null && !message.get("collectionCount").isEmpty()
                    && !message.get("collectionCount").equals("0")) {
                info += (",").concat(message.get("collectionCount")).concat("份标本");
            }
            if (message.get("molecularMaterialsCount") != null && !message.get("molecularMaterialsCount").isEmpty()
                    && !message.get("molecularMaterialsCount").equals("0")) {
                info += (",").concat(message.get("molecularMaterialsCount")).concat("份分子材料");
            }

            if (message.get("germplasmCount") != null && !message.get("germplasmCount").isEmpty()
                    && !message.get("germplasmCount").equals("0")) {
                info += (",").concat(message.get("germplasmCount")).concat("份种质");
            }
            if (message.get("germplasmLivingMaterialsCount") != null && !message.get("germplasmLivingMaterialsCount").isEmpty()
                    && !message.get("germplasmLivingMaterialsCount").equals("0")) {
                info += (",").concat(message.get("germplasmLivingMaterialsCount")).concat("份活体");
            }
            if (message.get("imageCount") != null && !message.get("imageCount").isEmpty()
                    && !message.get("imageCount").equals("0")) {
                // Only the image clause ends with "。", so a sentence closes with a full stop only
                // when images were counted.
                info += (",拍摄图片").concat(message.get("imageCount")).concat("张。");
            }
            return info;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception gives an empty string, so a bad row shows a blank line instead of
            // stopping the list.
            return "";
        }

    }




    /**
     * 留言生成操作
     */
    public static void createMessage(Context context, Boolean isSync) {
        // Summarises work since the saved start time. With isSync false it saves and uploads at
        // once; with isSync true it first shows the text in a dialog and saves only when the user
        // confirms.
        SQLiteDatabase db = SQLiteInit.getDb(context);

        int projectCount = 0;
        int recordCount = 0;
        int imageCount = 0;
        int collectionCount = 0;
        int molecularCount =0;
        int germplasmCount = 0;
        int livingCount= 0;
        List<String> gridArr = new ArrayList<>();
        String gidStr = "";
        String ele = "";
        String lon = "";
        String lat = "";
        String administrativeArea = "";
        String smallPlace = "";
        // 获取开始时间
        SharedPreferences account = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        // If no start time was saved, the current time is used, so the queries below usually find
        // nothing and the "无成果" dialog is shown.
        long time = account.getLong("app_start_time", new Date().getTime());
        // Formatted the same way as the stored createTime columns, so the text comparison
        // "createTime>?" orders rows by time.
        String createTime = getTimes(new Date( time));
        String creator = account.getString("id", "");
        String creatorName = account.getString("name","");

        // 获取项目
        Cursor cursor = db.query(context.getString(R.string.RECORD_PROJECT_TABLE_NAME), null,
                "createTime>?", new String[]{createTime}, null, null, null);
        // Only the number of matching project rows is used; none of their columns are read.
        projectCount = cursor.getCount();
        cursor.close();

        // 获取图片
        cursor = db.query(context.getString(R.string.RECORD_IMAGE_TABLE_NAME), null,
                "createTime>?", new String[]{createTime}, null, null, null);
        imageCount = cursor.getCount();
        // Only the first matching image row supplies a grid and a location; later image rows are
        // counted but not read.
        if (cursor.moveToFirst()) {
            String gid = cursor.getString(cursor.getColumnIndex("grid"));
            // gridArr is still empty here, so the first image's grid is always taken and becomes
            // the start of gidStr.
            if (gridArr.indexOf(gid) < 0) {
                // 有效网格
                gidStr = gid;
                gridArr.add(gid);
            }
            ele = cursor.getString(cursor.getColumnIndex("ele"));
            lon = cursor.getString(cursor.getColumnIndex("lon"));
            lat = cursor.getString(cursor.getColumnIndex("lat"));
            administrativeArea = cursor.getString(cursor.getColumnIndex("administrative_area"));
            smallPlace = cursor.getString(cursor.getColumnIndex("small_place"));
        }
        cursor.close();

        // 获取记录，需要同时获取位置信息
        cursor = db.query(context.getString(R.string.RECORD_TABLE_NAME), null,
                "createTime>?", new String[]{createTime}, null, null, "createTime desc");
        recordCount = cursor.getCount();
        // Rows come newest first, so this first row is the latest record, and its location and
        // area replace those taken from the image.
        if (cursor.moveToFirst()) {
            String jsonInfo = cursor.getString(cursor.getColumnIndex("jsonInfo"));
            String gid = cursor.getString(cursor.getColumnIndex("grid"));
            ele = cursor.getString(cursor.getColumnIndex("ele"));
            lon = cursor.getString(cursor.getColumnIndex("lon"));
            lat = cursor.getString(cursor.getColumnIndex("lat"));
            administrativeArea = cursor.getString(cursor.getColumnIndex("administrative_area"));
            smallPlace = cursor.getString(cursor.getColumnIndex("small_place"));
            // A grid already taken from the image is skipped; for example an image in grid A and
            // records in A, B, A give gidStr "A,B".
            if (gridArr.indexOf(gid) < 0) {
                // 有效网格
                gridArr.add(gid);
                if (gidStr.isEmpty()) {
                    gidStr = gid;
                } else {
                    gidStr += ("," + gid);
                }
            }

            try {
                JSONObject info = new JSONObject(jsonInfo);
                // Each count adds only when the key exists and is not empty; for example two
                // records with collection_number "3" and "" give collectionCount 3.
                if (info.has("collection_number") && !info.getString("collection_number").isEmpty()) {
                    collectionCount += Integer.parseInt(info.getString("collection_number"));
                }
                if (info.has("molecular_materials_number") && !info.getString("molecular_materials_number").isEmpty()) {
                    molecularCount += Integer.parseInt(info.getString("molecular_materials_number"));
                }
                if (info.has("germplasm_number") && !info.getString("germplasm_number").isEmpty()) {
                    germplasmCount += Integer.parseInt(info.getString("germplasm_number"));
                }
                if (info.has("germplasm_living_materials") && !info.getString("germplasm_living_materials").isEmpty()) {
                    livingCount += Integer.parseInt(info.getString("germplasm_living_materials"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // moveToFirst has already used the first row, so this loop handles the second row onward
        // and reads only grids and counts, not locations.
        while (cursor.moveToNext()) {
            // 遍历记录表
            String jsonInfo = cursor.getString(cursor.getColumnIndex("jsonInfo"));
            String gid = cursor.getString(cursor.getColumnIndex("grid"));
            if (gridArr.indexOf(gid) < 0) {
                // 有效网格
                gridArr.add(gid);
                if (gidStr.isEmpty()) {
                    gidStr = gid;
                } else {
                    gidStr += ("," + gid);
                }
            }
            try {
                JSONObject info = new JSONObject(jsonInfo);
                if (info.has("collection_number") && !info.getString("collection_number").isEmpty()) {
                    collectionCount += Integer.parseInt(info.getString("collection_number"));
                }
                if (info.has("molecular_materials_number") && !info.getString("molecular_materials_number").isEmpty()) {
                    molecularCount += Integer.parseInt(info.getString("molecular_materials_number"));
                }
                if (info.has("germplasm_number") && !info.getString("germplasm_number").isEmpty()) {
                    germplasmCount += Integer.parseInt(info.getString("germplasm_number"));
                }
                if (info.has("germplasm_living_materials") && !info.getString("germplasm_living_materials").isEmpty()) {
                    livingCount += Integer.parseInt(info.getString("germplasm_living_materials"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        cursor.close();
        // Nothing is saved or sent when every count is zero; the dialog only tells the user there
        // are no results.
        if (projectCount == 0 && recordCount == 0 && imageCount == 0 &&
                collectionCount == 0 && molecularCount == 0 && germplasmCount == 0 && livingCount == 0) {
            AlertDialog alert = new AlertDialog.Builder(new ContextThemeWrapper(context,R.style.AlertDialogTheme)).setIcon(null)
                    .setTitle(R.string.fab_message)
                    .setMessage("无成果！")
                    .setPositiveButton("确定", ((dialog, which) -> {
                        dialog.dismiss();
                    }))
                    .create();
            alert.setCanceledOnTouchOutside(false);
            alert.show();
            // The window exists only after show, so the background is set after the dialog is
            // shown.
            Objects.requireNonNull(alert.getWindow()).setBackgroundDrawableResource(R.color.greyBackground);
        } else {
            // 需要插入本地数据库
            ContentValues values = new ContentValues();
            values.put("projectCount", projectCount);
            values.put("recordCount", recordCount);
            values.put("imageCount", imageCount);
            values.put("collectionCount", collectionCount);
            values.put("molecularMaterialsCount", molecularCount);
            values.put("germplasmCount", germplasmCount);
            values.put("germplasmLivingMaterialsCount", livingCount);
            values.put("createTime", getTimes(new Date()));
            values.put("grid", gidStr);
            values.put("ele", ele);
            values.put("lon", lon);
            values.put("lat", lat);
            // The same id is later used to find this row and mark it submitted when the upload
            // succeeds.
            String id = SQLiteInit.getUUID();
            values.put("id", id);
            values.put("administrative_area", administrativeArea);
            values.put("small_place", smallPlace);
            values.put("creator", creator);
            values.put("creatorName", creatorName);
            values.put("startTime", createTime);
            // Starts unsubmitted so saveMessage will resend it if this upload fails or never
            // finishes.
            values.put("submited", 0);
            // 需要显示的内容
            Map<String, String> message = new HashMap<>();
            message.put("projectCount", projectCount + "");
            message.put("recordCount", recordCount + "");
            message.put("imageCount", imageCount + "");
            message.put("collectionCount", collectionCount + "");
            message.put("molecularMaterialsCount", molecularCount + "");
            message.put("germplasmCount", germplasmCount + "");
            message.put("germplasmLivingMaterialsCount",livingCount + "");
            message.put("createTime", getTimes(new Date()));
            message.put("grid", gidStr);
            message.put("ele", ele);
            message.put("lon", lon);
            message.put("lat", lat);
            message.put("id", id);
            message.put("administrative_area", administrativeArea);
            message.put("small_place", smallPlace);
            message.put("creator", creator);
            message.put("creatorName", creatorName);
            message.put("startTime", createTime);


            // 网络请求参数

            String session = context.getSharedPreferences("account", Context.MODE_PRIVATE).getString("session", "");;
            // The request is only built here; nothing is sent until the observable is subscribed
            // in one of the branches below.
            Observable<String> observable = RxHttp.postJson(context.getString(R.string.server) + "/user/Message/saveMessage")
                    .addHeader("cookie", "PHPSESSID=" + session)
                    .add("projectCount", projectCount)
                    .add("recordCount", recordCount)
                    .add("imageCount", imageCount)
                    .add("collectionCount", collectionCount)
                    .add("molecularMaterialsCount", molecularCount)
                    .add("germplasmCount", germplasmCount)
                    .add("germplasmLivingMaterialsCount", livingCount)
                    .add("createTime", getTimes(new Date()))
                    .add("grid", gidStr)
                    .add("ele", ele)
                    .add("lon", lon).add("lat", lat)
                    .add("administrative_area", administrativeArea)
                    .add("small_place", smallPlace)
                    .add("creator", creator)
                    .add("creatorName", creatorName)
                    .add("startTime", createTime)
                    .asString();

            // The row is inserted before the start time is reset, so the next summary counts only
            // rows created after this one.
            if (!isSync) {
                SQLiteInit.db.insert(context.getString(R.string.MESSAGE_TABLE_NAME), null, values);
                resetStartTime(context);
                mDisposable.add(observable.subscribe(str -> {
                    // The reply must be a JSON object with a boolean success field; any other
                    // reply throws inside the callback and leaves the row unsubmitted.
                    if (new Gson().fromJson(str, JsonObject.class).get("success").getAsBoolean()) {
                        ContentValues submitted = new ContentValues();
                        submitted.put("submited", 1);
                        db.update(context.getString(R.string.MESSAGE_TABLE_NAME), submitted, "id = ?",
                                new String[]{id});
                    }

                }, Throwable::printStackTrace));

            } else {
                // The dialog text uses creator as the current user, so it always reads in the
                // second person.
                AlertDialog alert = new AlertDialog.Builder(new ContextThemeWrapper(context,R.style.AlertDialogTheme)).setIcon(null)
                        .setTitle(R.string.fab_message)
                        .setMessage(MessageActivity.getMesInfo(message, creator))
                        .setPositiveButton("汇报", ((dialog, which) -> {
                            // Saving, resetting the start time and uploading all wait for the user
                            // to press the report button.
                            SQLiteInit.db.insert(context.getString(R.string.MESSAGE_TABLE_NAME), null, values);
                            resetStartTime(context);
                            // Only an open MessageActivity reloads its list; other callers get the
                            // new row on their next load.
                            if (context instanceof MessageActivity) ((MessageActivity) context).loadLocData();
                            mDisposable.add(observable.subscribe(str -> {
                                if (new Gson().fromJson(str, JsonObject.class).get("success").getAsBoolean()) {
                                    ContentValues submitted = new ContentValues();
                                    submitted.put("submited", 1);
                                    db.update(context.getString(R.string.MESSAGE_TABLE_NAME), submitted, "id = ?",
                                            new String[]{id});
                                }
                            }, Throwable::printStackTrace));
                            dialog.dismiss();
                        }))
                        .setNegativeButton("取消", (dialog, which) -> {
                            // Cancelling saves nothing and keeps the old start time, so the same
                            // work is counted again next time.
                            dialog.dismiss();
                        }).create();
                alert.setCanceledOnTouchOutside(false);
                alert.show();
                Objects.requireNonNull(alert.getWindow()).setBackgroundDrawableResource(R.color.greyBackground);
            }
        }





    }

    /**
     * Moves the start of the next summary span to now; apply writes the preference asynchronously.
     */
    public static void resetStartTime(Context context) {
        SharedPreferences account = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = account.edit();
        editor.putLong("app_start_time", new Date().getTime());
        editor.apply();
    }



    /**
     * 自定义返回事件
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar home button closes the screen; any other item goes to the default handling.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 上传尚未提交的成果
     */
    public static void saveMessage(Context context) {
        // May be called before any activity has opened the database, so it is opened here if
        // needed.
        if (SQLiteInit.db == null) {
            SQLiteInit.getDb(context);
        }
        // Only the IllegalStateException below is caught; each row's upload result comes back
        // later through its own callback.
        SQLiteDatabase db = SQLiteInit.db;
        try {

            // submited is stored as 0 or 1, so the string "0" picks exactly the rows not yet
            // confirmed by the server.
            Cursor cursor = db.query(context.getString(R.string.MESSAGE_TABLE_NAME), null,
                    "submited = ?", new String[]{"0"}, null, null, null);
            while (cursor.moveToNext()) {
                // 遍历
                String id = cursor.getString(cursor.getColumnIndex("id"));


                // 网络请求参数
                mDisposable.add(RxHttp.postJson(context.getString(R.string.server) + "/user/Message/saveMessage")
                        .addHeader("cookie", "PHPSESSID=" + sessionId)
                        .add("projectCount", cursor.getString(cursor.getColumnIndex("projectCount")))
                        .add("recordCount", cursor.getString(cursor.getColumnIndex("recordCount")))
                        .add("imageCount", cursor.getString(cursor.getColumnIndex("imageCount")))
                        .add("collectionCount", cursor.getString(cursor.getColumnIndex("collectionCount")))
                        .add("molecularMaterialsCount", cursor.getString(cursor.getColumnIndex("molecularMaterialsCount")))
                        .add("germplasmCount", cursor.getString(cursor.getColumnIndex("germplasmCount")))
                        .add("germplasmLivingMaterialsCount", cursor.getString(cursor.getColumnIndex("germplasmLivingMaterialsCount")))
                        .add("createTime", cursor.getString(cursor.getColumnIndex("createTime")))
                        .add("grid", cursor.getString(cursor.getColumnIndex("grid")))
                        .add("ele", cursor.getString(cursor.getColumnIndex("ele")))
                        .add("lon", cursor.getString(cursor.getColumnIndex("lon")))
                        .add("lat", cursor.getString(cursor.getColumnIndex("lat")))
                        .add("administrative_area", cursor.getString(cursor.getColumnIndex("administrative_area")))
                        .add("small_place", cursor.getString(cursor.getColumnIndex("small_place")))
                        .add("creator", cursor.getString(cursor.getColumnIndex("creator")))
                        .add("creatorName", cursor.getString(cursor.getColumnIndex("creatorName")))
                        .add("startTime", cursor.getString(cursor.getColumnIndex("startTime")))
                        .asString()
                        .subscribe(str -> {
                            // The row is marked only when the reply has success true; any other
                            // reply or a request error leaves the row pending.
                            if (new Gson().fromJson(str, JsonObject.class).get("success").getAsBoolean()) {
                                ContentValues valuesIn = new ContentValues();
                                valuesIn.put("submited", 1);
                                db.update(context.getString(R.string.MESSAGE_TABLE_NAME), valuesIn, "id = ?",
                                        new String[]{id});
                            }
                        }, Throwable::printStackTrace)
                );
            }
            // The column values were read while building each request, so closing here does not
            // affect the uploads already queued.
            cursor.close();
        } catch (IllegalStateException e) {
            // The error is only logged, so rows that were not sent stay unsubmitted for a later
            // call.
            e.printStackTrace();
        }

    }

    /**
     * A new formatter is made on each call; the fixed-width pattern makes text comparison and text
     * sorting follow time order.
     */
    private static String getTimes(Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return simpleDateFormat.format(date);

    }

}
