/*
 * Uploads locally stored survey projects, their records and their images from SQLite to the
 * server, either one project or all of them, and reports progress to an optional Handler.
 * saveProjectToCloud walks the project rows. Each project, whether uploaded or skipped, passes its
 * server id to saveRecordToCloud, which sends that project's pending records and then calls
 * saveImgToCloud for the project's pending images. Each successful response writes the server id
 * into cloudId and sets synced to 1, so later runs pick up only rows still pending. Every outcome
 * goes through the onSave* callbacks into shared counters, and sendProgress posts those counters
 * to the Handler as message 2.
 */
package org.wellerel.qtp.tool;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;

import org.wellerel.qtp.R;
import org.wellerel.qtp.entity.ImageEntity;
import org.wellerel.qtp.fragments.UploadFragment;

import rxhttp.wrapper.entity.Progress;
import rxhttp.wrapper.param.RxHttp;

public class DataSync {
    Context context;
    private SQLiteDatabase db;
    private final String Tag = "Sync";
    /**
     * These are totals over all kinds: each onSave*Success or onSave*Fail call adds one here and
     * one to its kind counter below. Nothing resets them, so a second saveProjectToCloud on the
     * same instance keeps adding to them.
     */
    private int successCount = 0;
    private int failCount = 0;
    /**
     * Planned number of project, record and image uploads, sent with every progress message next
     * to the running totals.
     */
    private int operationCount = 0;
    /**
     * imgCount, projectCount and recordCount are overwritten by each getTotalOperation call, while
     * the matching success and fail counters only grow.
     */
    private int imgCount = 0;
    private int imgSuccess = 0;
    private int imgFail = 0;
    private int projectCount = 0;
    private int projectSuccess = 0;
    private int projectFail = 0;
    private int recordCount = 0;
    private int recordSuccess = 0;
    private int recordFail = 0;
    /**
     * Label of the current phase, switched as the sync moves from projects to records to images.
     * sendProgress adds upload size fields only while it holds the image label.
     */
    private String syncType = "";
    /**
     * Starts as an empty Progress so the image branch of sendProgress has values to read before
     * the first upload callback replaces it.
     */
    private Progress imgProgress = new Progress();
    /**
     * Last path segment of the image being uploaded, sent with image progress.
     */
    private String imgName;

    /**
     * Holds either the literal all or one local project id. getTotalOperation reads it, so it has
     * to be set before that call.
     */
    private String projects;

    /**
     * Static, so it collects the request subscriptions of every DataSync instance.
     */
    static CompositeDisposable mDisposable = new CompositeDisposable();

    private String userId, sessionId;
    /**
     * Gates every handler message. It is false when no handler was given, and then the sync also
     * ignores the UploadFragment cancel flag.
     */
    private boolean updateView;
    private Handler viewHandler;

    /**
     * If the login check fails, the constructor returns early and context, db and the account
     * fields stay unset, so saveProjectToCloud does nothing. Without a handler, updateView is false
     * and no view messages are sent.
     */
    public DataSync(Context cxt) {
        super();
        if (!CheckStatus.checkUserLoginStatus(cxt)) return;
        context = cxt;
        SharedPreferences sp = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        userId = sp.getString("id", "");
        sessionId = sp.getString("session", "");
        SQLiteInit.init(context);
        db = SQLiteInit.getDb(context);
        updateView = false;
    }

    /**
     * Same as the constructor above, but progress and messages go to the given handler, which gets
     * message 1 when the login check fails.
     */
    public DataSync(Context cxt, Handler handler) {
        super();
        if (!CheckStatus.checkUserLoginStatus(cxt)) {
            handler.sendEmptyMessage(1);
            return;
        }
        context = cxt;
        SharedPreferences sp = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        userId = sp.getString("id", "");
        sessionId = sp.getString("session", "");
        SQLiteInit.init(context);
        db = SQLiteInit.getDb(context);

        updateView = true;
        viewHandler = handler;
    }

    /*
     * saveProjectToCloud() 上传项目到服务器
     * */
    public void saveProjectToCloud(String projects) {
        // db is null when the login check failed in the constructor, so nothing is sent.
        if (db == null) return;
        this.projects = projects;
        // Counting has to come after projects is stored, since getTotalOperation branches on it.
        operationCount = getTotalOperation();
        Cursor cursor;
        if (projects.equals("all")) {
            cursor = db.query(context.getString(R.string.RECORD_PROJECT_TABLE_NAME), null, null, null, null, null, null);
        } else {
            cursor = db.query(context.getString(R.string.RECORD_PROJECT_TABLE_NAME), null, "id=?", new String[]{projects}, null, null, null);
        }
        syncType = "同步项目";
        // The first progress message carries the planned totals with no successes or failures yet.
        sendProgress();
        while (cursor.moveToNext()) {
            // The cancel flag is only honored when a handler is attached; a run without a view
            // goes through every row.
            if (UploadFragment.upLoadCanceled && updateView) break;
            String creator = cursor.getString(cursor.getColumnIndex("creator"));
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String type = cursor.getString(cursor.getColumnIndex("type"));
            int sync = cursor.getInt(cursor.getColumnIndex("synced"));
            boolean isPublic = (type != null && type.equals("公共项目"));
            String cloudId = cursor.getString(cursor.getColumnIndex("cloudId"));
            // A project is not re-uploaded when it belongs to another user or is already synced,
            // as long as creator is non-empty. It still counts as a success, and its records go up
            // under the stored cloudId. Example: creator u2, userId u1 and synced 0 skip the
            // upload; an empty creator always leads to an upload.
            if ((!creator.equals(userId) || sync == 1) && !creator.isEmpty()) {
                onSaveProjectSuccess(id);
                saveRecordToCloud(id, cloudId, isPublic);
                continue;
            }
            // A project that is uploaded needs a readable cover file. If the file is missing,
            // message 3 is sent and the loop stops, so the remaining projects are neither uploaded
            // nor counted.
            String realFilepath = ImageEntity.getRealFilePath(context, cursor.getString(cursor.getColumnIndex("coverImg")));
            if (realFilepath == null || realFilepath.isEmpty()) {
                onProjectCoverImageError();
                break;
            }
            File coverImg = new File(realFilepath);
            if (!coverImg.exists()) {
                onProjectCoverImageError();
                break;
            }
            // subscribeOnCurrent keeps the request on the calling thread. The handlers use the
            // locals id, cloudId and isPublic taken from this row.
            mDisposable.add(RxHttp.postForm(context.getString(R.string.server) + "/user/record/saveproject")
                    .subscribeOnCurrent()
                    .addHeader("cookie", "PHPSESSID=" + sessionId)
                    .addFile("coverImg", realFilepath)
                    .add("_id", cursor.getString(cursor.getColumnIndex("cloudId")))
                    .add("uuId", cursor.getString(cursor.getColumnIndex("id")))
                    .add("type", cursor.getString(cursor.getColumnIndex("type")))
                    .add("name", cursor.getString(cursor.getColumnIndex("name")))
                    .add("creator", userId)
                    .add("department", cursor.getString(cursor.getColumnIndex("department")))
                    .add("createTime", cursor.getString(cursor.getColumnIndex("createTime")))
                    .add("remark", cursor.getString(cursor.getColumnIndex("remark")))
                    .add("template", cursor.getString(cursor.getColumnIndex("template")))
                    .asString()
                    .subscribe(s -> {
                                Log.i(Tag, s);
                                Gson gson = new Gson();
                                JsonObject jsonObject = gson.fromJson(s, JsonObject.class);
                                // Only when success is true are cloudId and synced written back.
                                // The new server id then becomes the recordProject value for this
                                // project's records.
                                if (jsonObject.get("success").getAsBoolean()) {
                                    JsonObject data = jsonObject.getAsJsonObject("data");
                                    ContentValues values = new ContentValues();
                                    values.put("cloudId", data.get("id").getAsString());
                                    values.put("synced", 1);
                                    db.update(context.getString(R.string.RECORD_PROJECT_TABLE_NAME), values, "id=?", new String[]{id});
                                    onSaveProjectSuccess(id);
                                    saveRecordToCloud(id, data.get("id").getAsString(), isPublic);
                                } else {
                                    // When success is false, the project counts as failed and its
                                    // records and images are not attempted.
                                    onSaveProjectFail(id, jsonObject);
                                }
                            }
                            , throwable -> {
                                // On a transport error, records still go up if the project already
                                // had a server id from an earlier run. A project with no cloudId
                                // gets no record upload here.
                                if (cloudId != null && !cloudId.isEmpty()) saveRecordToCloud(id, cloudId, isPublic);
                                throwable.getStackTrace();
                                onSaveProjectFail(id, null);
                            }
                    )
            );
        }
        cursor.close();
    }


    /**
     * Message 3 tells the view that a project's cover image file is missing; nothing is sent
     * without a handler.
     */
    private void onProjectCoverImageError() {
        if (!updateView) return;
        Message message = new Message();
        message.what = 3;
        viewHandler.sendMessage(message);
    }

    /*
     * saveRecordToCloud() 上传Record调查记录到服务器
     * */
    private void saveRecordToCloud(String projectId, String projectCloudId, boolean isPublic) {
        // Selects only this local project's records that lack synced=1 or a cloudId, the same
        // filter the record count in getTotalOperation uses.
        Cursor cursor = db.query(context.getString(R.string.RECORD_TABLE_NAME), null
                , "recordProject=? and (synced <> 1 or synced isnull or cloudId isnull)", new String[]{projectId}
                , null, null, null);
        syncType = "同步记录";
        while (cursor.moveToNext()) {
            // Cancelling returns before saveImgToCloud, so the project's images are skipped too.
            if (UploadFragment.upLoadCanceled && updateView) {
                cursor.close();
                return;
            }
            // These are kept in locals so the response handlers can update this exact record row
            // and decide on the place fallback.
            String uuId = cursor.getString(cursor.getColumnIndex("id"));
            String administrativeArea = cursor.getString(cursor.getColumnIndex("administrative_area"));
            // Records are linked to their project by its server id, not by the local id.
            mDisposable.add(RxHttp.postForm(context.getString(R.string.server) + "/user/record/saveRecord")
                    .subscribeOnCurrent()
                    .add("species", cursor.getString(cursor.getColumnIndex("species")))
                    .add("_id", cursor.getString(cursor.getColumnIndex("cloudId")))
                    .add("lat", cursor.getString(cursor.getColumnIndex("lat")))
                    .add("ele", cursor.getString(cursor.getColumnIndex("ele")))
                    .add("recordProject", projectCloudId)
                    .add("uuId", cursor.getString(cursor.getColumnIndex("id")))
                    .add("grid", cursor.getString(cursor.getColumnIndex("grid")))
                    .add("isPublic", isPublic)
                    .add("lon", cursor.getString(cursor.getColumnIndex("lon")))
                    .add("codePrefix", cursor.getString(cursor.getColumnIndex("codePrefix")))
                    .add("codeIndex", cursor.getString(cursor.getColumnIndex("codeIndex")))
                    .add("remark", cursor.getString(cursor.getColumnIndex("remark")))
                    .add("gatherer", cursor.getString(cursor.getColumnIndex("gatherer")))
                    .add("administrative_area", administrativeArea)
                    .add("small_place", cursor.getString(cursor.getColumnIndex("small_place")))
                    .add("morphological_description", cursor.getString(cursor.getColumnIndex("morphological_description")))
                    .add("info", cursor.getString(cursor.getColumnIndex("jsonInfo")))
                    .add("createTime", cursor.getString(cursor.getColumnIndex("createTime")))
                    .add("observeTime", cursor.getString(cursor.getColumnIndex("observeTime")))
                    .add("fieldIdentification", cursor.getString(cursor.getColumnIndex("fieldIdentification")))
                    .addHeader("cookie", "PHPSESSID=" + sessionId)
                    .asObject(JsonObject.class)
                    .subscribe(jsonObject -> {
                                Log.i(Tag, jsonObject.toString());
                                // A successful response stores the server id and synced=1, so the
                                // row drops out of the next pending query and count.
                                if (jsonObject.get("success").getAsBoolean()) {
                                    JsonObject data = jsonObject.getAsJsonObject("data");
                                    ContentValues values = new ContentValues();
                                    values.put("cloudId", data.get("id").getAsString());
                                    values.put("synced", 1);

                                    // When the record has an empty or no area, the server sends a
                                    // place in data.data. Its area and small place are written to
                                    // the record and to every image of that record.
                                    if (administrativeArea == null || administrativeArea.equals("")) {
                                        JsonObject place = data.get("data").getAsJsonObject();
                                        values.put("administrative_area", place.get("administrative_area").getAsString());
                                        values.put("small_place", place.get("small_place").getAsString());

                                        ContentValues imageValues = new ContentValues();
                                        imageValues.put("administrative_area", place.get("administrative_area").getAsString());
                                        imageValues.put("small_place", place.get("small_place").getAsString());
                                        db.update(context.getString(R.string.RECORD_IMAGE_TABLE_NAME), imageValues, "record=?", new String[]{uuId});
                                    }

                                    db.update(context.getString(R.string.RECORD_TABLE_NAME), values, "id=?", new String[]{uuId});
                                    onSaveRecordSuccess(uuId);
                                } else {
                                    onSaveRecordFail(uuId, jsonObject);
                                }
                            }
                            , throwable -> {
                                throwable.printStackTrace();
                                onSaveRecordFail(uuId, null);
                            }
                    )
            );
        }
        // Images are sent after all records so that the image query's join can read each record's
        // new cloudId as recordCloudId.
        saveImgToCloud(projectId, projectCloudId, isPublic);
        cursor.close();
    }

    /*
     * saveImgToCloud() 上传Image图片到服务器
     * */
    public void saveImgToCloud(String projectId, String projectCloudId, boolean isPublic) {
        // without a view, images are only uploaded on network state 1
        if (NetUtils.getNetworkState(context) != 1 && !updateView) return;

        // Selects this project's pending images, leaving out synced=2 rows that earlier runs
        // marked as missing files. The left join adds each image's record server id; an image
        // whose record has no cloudId gets null here.
        String sql = "SELECT " +
                "img.id," +
                "img.cloudId," +
                "img.creator," +
                "img.record," +
                "img.recordProject," +
                "img.species," +
                "img.image," +
                "img.createTime," +
                "img.size," +
                "img.exif," +
                "img.lon," +
                "img.lat," +
                "img.ele," +
                "img.grid," +
                "img.observeTime," +
                "img.administrative_area," +
                "img.small_place," +
                "img.morphological_description," +
                "img.gatherer," +
                "img.identification_used," +
                "img.synced," +
                "record.cloudId as recordCloudId " +
                "from record_image img " +
                "left JOIN record on img.record=record.id " +
                "where img.recordProject=? " +
                "and (img.synced = 0 or img.synced isnull or img.cloudId isnull) " +
                "and ifnull(img.synced, 0)<>2";

        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(projectId)});
        syncType = "上传图片";
        while (cursor.moveToNext()) {
            if (UploadFragment.upLoadCanceled && updateView) break;
            try {
                String imgPath = cursor.getString(cursor.getColumnIndex("image"));
                String realFilepath = ImageEntity.getRealFilePath(context, imgPath);
                String uuId = cursor.getString(cursor.getColumnIndex("id"));
                // When the path cannot be resolved, the row is marked synced=2, so later queries
                // and counts leave it out, and one image failure is counted.
                if (realFilepath == null) {
                    ContentValues values = new ContentValues();
                    values.put("synced", 2);
                    db.update(context.getString(R.string.RECORD_IMAGE_TABLE_NAME), values, "id=?", new String[]{uuId});
                    sendMessage("图片不存在!");
                    onSaveImageFail(uuId, null);
                    continue;
                }
                File img = new File(realFilepath);

                // A resolved path whose file is gone gets the same synced=2 mark. The thrown
                // exception lands in the catch below, which counts the failure without an id.
                if (!img.exists()) {
                    ContentValues values = new ContentValues();
                    values.put("synced", 2);
                    db.update(context.getString(R.string.RECORD_IMAGE_TABLE_NAME), values, "id=?", new String[]{uuId});
                    sendMessage("图片不存在:" + realFilepath);
                    throw new NullPointerException();
                }
                // Example: /sdcard/DCIM/a.jpg splits on slashes and keeps the last segment, a.jpg.
                String[] strArray = realFilepath.split("/");
                imgName = strArray[strArray.length - 1];

                String createTime = cursor.getString(cursor.getColumnIndex("createTime"));
                String observeTime = cursor.getString(cursor.getColumnIndex("observeTime"));
                // A missing or blank observation time falls back to the creation time, e.g. an
                // observeTime of two spaces is replaced by createTime.
                if (observeTime == null || observeTime.trim().equals(""))
                    observeTime = createTime;

                // Project and record are sent as server ids. imgStatus carries a fixed label only
                // for public projects and is empty otherwise.
                mDisposable.add(RxHttp.postForm(context.getString(R.string.server) + "/user/record/saveimg")
                        .subscribeOnCurrent()
                        .add("uuId", uuId)
                        .addFile("image", realFilepath)
                        .add("recordProject", projectCloudId)
                        .add("record", cursor.getString(cursor.getColumnIndex("recordCloudId")))
                        .add("species", cursor.getString(cursor.getColumnIndex("species")))
                        .add("lat", cursor.getString(cursor.getColumnIndex("lat")))
                        .add("ele", cursor.getString(cursor.getColumnIndex("ele")))
                        .add("lon", cursor.getString(cursor.getColumnIndex("lon")))
                        .add("imgStatus", isPublic ? "公开" : "")
                        .add("grid", cursor.getString(cursor.getColumnIndex("grid")))
                        .add("exif", cursor.getString(cursor.getColumnIndex("exif")))
                        .add("gatherer", cursor.getString(cursor.getColumnIndex("gatherer")))
                        .add("administrative_area", cursor.getString(cursor.getColumnIndex("administrative_area")))
                        .add("small_place", cursor.getString(cursor.getColumnIndex("small_place")))
                        .add("morphological_description", cursor.getString(cursor.getColumnIndex("morphological_description")))
                        .add("createTime", createTime)
                        .add("observeTime", observeTime)
                        .addHeader("cookie", "PHPSESSID=" + sessionId)
                        .asUpload(progress -> {
                            // Each upload progress tick replaces imgProgress and posts progress
                            // again, which now includes the sizes and percentage because syncType
                            // holds the image label.
                            imgProgress = progress;
                            sendProgress();
                        }).subscribe(s -> {
                            Gson gson = new Gson();
                            JsonObject jsonObject = gson.fromJson(s, JsonObject.class);
                            Log.i(Tag, jsonObject.toString());
                            // Same write-back as for records: the server id goes into cloudId and
                            // synced becomes 1.
                            if (jsonObject.get("success").getAsBoolean()) {
                                JsonObject data = jsonObject.getAsJsonObject("data");
                                ContentValues values = new ContentValues();
                                values.put("cloudId", data.get("id").getAsString());
                                values.put("synced", 1);
                                db.update(context.getString(R.string.RECORD_IMAGE_TABLE_NAME), values, "id=?", new String[]{uuId});
                                onSaveImageSuccess(uuId);
                            } else {
                                onSaveImageFail(uuId, jsonObject);
                            }
                        }, err -> {
                            err.printStackTrace();
                            onSaveImageFail(uuId, null);
                        })
                );
            } catch (NullPointerException e) {
                // Reached from the missing-file branch above; the failure is counted with an empty
                // id, and the loop goes on with the next row.
                onSaveImageFail("", null);
            } catch (Exception e) {
                // Any other error while building this row's request also counts one image failure,
                // and the loop continues.
                e.printStackTrace();
                onSaveImageFail("", null);
            }
        }
        cursor.close();
    }


    /**
     * Counts the rows each phase will handle, in one of two scopes chosen by projects. Example:
     * with one project id, 1 project row, 3 pending records and 5 pending images give 9. The
     * project count includes projects later skipped as foreign or already synced, because those
     * still report a success. It throws if projects has not been set yet.
     */
    public int getTotalOperation() {
        int ops = 0;
        Cursor cursor;
        if (projects.equals("all")) {
            cursor = db.query(context.getString(R.string.RECORD_PROJECT_TABLE_NAME), null, null, null, null, null, null);
            projectCount = cursor.getCount();
            ops += projectCount;
            cursor.close();
            // In the all scope, records and images are counted across every project with the same
            // pending filters the upload queries use, and all projects are counted.
            cursor = db.query(context.getString(R.string.RECORD_TABLE_NAME)
                    , null
                    , "synced <> 1 or synced isnull or cloudId isnull"
                    , null
                    , null
                    , null
                    , null);
            recordCount = cursor.getCount();
            ops += recordCount;
            cursor.close();
            cursor = db.query(context.getString(R.string.RECORD_IMAGE_TABLE_NAME)
                    , null
                    , "(synced = 0 or synced isnull or cloudId isnull)" +
                            "and ifnull(synced, 0)<>2 "
                    , null
                    , null
                    , null
                    , null);
            imgCount = cursor.getCount();
            ops += imgCount;
            cursor.close();
        } else {
            // In the single scope, every count is limited to the given local project id.
            cursor = db.query(context.getString(R.string.RECORD_PROJECT_TABLE_NAME), null, "id=?", new String[]{projects}, null, null, null);
            projectCount = cursor.getCount();
            ops += projectCount;
            cursor.close();
            cursor = db.query(context.getString(R.string.RECORD_TABLE_NAME)
                    , null
                    , "recordProject=? and (synced <> 1 or synced isnull or cloudId isnull)"
                    , new String[]{projects}
                    , null
                    , null
                    , null);
            recordCount = cursor.getCount();
            ops += recordCount;
            cursor.close();
            cursor = db.query(context.getString(R.string.RECORD_IMAGE_TABLE_NAME)
                    , null
                    , "recordProject=? and (synced = 0  or synced isnull or cloudId isnull) " +
                            "and ifnull(synced, 0)<>2"
                    , new String[]{projects}
                    , null
                    , null
                    , null);
            imgCount = cursor.getCount();
            ops += imgCount;
            cursor.close();
        }

        return ops;
    }

    /**
     * Message 2 bundles every counter and the current phase. Upload progress, sizes and image name
     * are added only in the image phase.
     */
    public void sendProgress() {
        if (!updateView) return;
        Message msg = new Message();
        msg.what = 2;
        Bundle bd = new Bundle();
        bd.putInt("operationCount", operationCount);
        bd.putInt("failCount", failCount);
        bd.putInt("successCount", successCount);
        bd.putString("syncType", syncType);
        bd.putInt("projectCount", projectCount);
        bd.putInt("projectSuccess", projectSuccess);
        bd.putInt("projectFail", projectFail);
        bd.putInt("recordCount", recordCount);
        bd.putInt("recordSuccess", recordSuccess);
        bd.putInt("recordFail", recordFail);
        bd.putInt("imgSuccess", imgSuccess);
        bd.putInt("imgCount", imgCount);
        bd.putInt("imgFail", imgFail);
        if (syncType.equals("上传图片")) {
            bd.putDouble("progress", imgProgress.getProgress());
            bd.putDouble("currentSize", imgProgress.getCurrentSize());
            bd.putDouble("totalSize", imgProgress.getTotalSize());
            bd.putString("imgName", imgName);
        }
        bd.putString("syncType", syncType);
        msg.setData(bd);
        viewHandler.sendMessage(msg);
    }

    /**
     * Message 4 carries a free text note for the view, such as a missing image path.
     */
    public void sendMessage(String message) {
        if (!updateView) return;
        Message msg = new Message();
        msg.what = 4;
        Bundle bd = new Bundle();
        bd.putString("message", message);
        msg.setData(bd);
        viewHandler.sendMessage(msg);
    }

    /**
     * Shared by the per-kind callbacks below: each one bumps the total and then posts progress, so
     * every counted outcome produces one progress message.
     */
    public void onSuccess() {
        successCount++;
        sendProgress();
    }

    public void onFail() {
        failCount++;
        sendProgress();
    }

    /**
     * Each per-kind callback adds to its own counter before delegating. As long as onSuccess and
     * onFail are only reached this way, projectSuccess plus recordSuccess plus imgSuccess equals
     * successCount, and likewise for failures.
     */
    public void onSaveProjectSuccess(String projectId) {
        projectSuccess++;
        onSuccess();
    }

    public void onSaveProjectFail(String projectId, JsonObject jsonObject) {
        projectFail++;
        onFail();
    }

    public void onSaveRecordSuccess(String recordId) {
        recordSuccess++;
        onSuccess();
    }

    public void onSaveRecordFail(String recordId, JsonObject jsonObject) {
        recordFail++;
        onFail();
    }

    public void onSaveImageSuccess(String imgId) {
        imgSuccess++;
        onSuccess();
    }

    /**
     * Also reached with an empty id from both catch blocks in saveImgToCloud.
     */
    public void onSaveImageFail(String imgId, JsonObject jsonObject) {
        imgFail++;
        onFail();
    }
}
