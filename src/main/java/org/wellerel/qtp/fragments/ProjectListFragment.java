/*
 * Shows the locally stored projects in a scrolling list and keeps it in step with a server. load()
 * reads the project table, newest first, into projectList and shows it with one fixed footer row;
 * pulling to refresh fetches the server's list and runs addProject on a new thread for each entry.
 * addProject is also used for a project found through a scanned share QR code. It skips cloud ids
 * that are already stored, saves the cover image into app files, appends the row, inserts it into
 * the database and reports back to the static handler by message code. Shared projects can show a
 * QR code built from a server token, and addingCount tracks refresh additions that have not yet
 * reported.
 */
package org.wellerel.qtp.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.bingoogolapple.qrcode.core.BGAQRCodeUtil;
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;

import com.bumptech.glide.Glide;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.disposables.CompositeDisposable;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.wellerel.qtp.AddProjectActivity;
import org.wellerel.qtp.ProjectActivity;
import org.wellerel.qtp.R;
import org.wellerel.qtp.ScanQRCodeActivity;
import org.wellerel.qtp.entity.Project;
import org.wellerel.qtp.entity.Translator;
import org.wellerel.qtp.tool.SQLiteInit;

import rxhttp.wrapper.param.RxHttp;

public class ProjectListFragment extends Fragment {
    /**
     * Used for both AddProjectActivity and ProjectActivity launches; onActivityResult reloads the
     * list when their result carries "changed" set to "true".
     */
    private final int REQUEST_CODE = 0x1;
    /**
     * Request code for the scanner activity, whose result carries the scanned text under "code".
     */
    private final int REQUEST_SCAN_CODE = 0x2;
    /**
     * Taken from SQLiteInit.db by openDb, and shared by load on the main thread and by addProject,
     * which also runs on worker threads.
     */
    private SQLiteDatabase db;
    RecyclerView recyclerView;
    /**
     * userName fills in creatorName for stored rows that have none; user is the account id written
     * into the user column of inserted rows. Both are read again from the "account" preferences
     * before network work.
     */
    private String userName, TAG = "ProjectListFragment", user;
    SwipeRefreshLayout swipeRefreshLayout;
    StartViewModel viewModel;
    CompositeDisposable mDisposable;
    AlertDialog showCodeDialog;
    View showCodeView;

    /**
     * Backs ProjectAdapter. load replaces it with a new list, and addProject's main-thread step
     * appends to whichever list is current at that moment.
     */
    List<Project> projectList = new ArrayList<>();
    /**
     * Project rows followed by the single footer row from BottomDadpter.
     */
    ConcatAdapter adapter;
    ProjectAdapter projectAdapter;
    /**
     * Refresh additions not yet reported. It goes up by the size of the server list and down by
     * one for each 0x8, all on the main thread.
     */
    int addingCount = 0;

    /**
     * Static, so the lambda can post a follow-up 0x8 to itself; each new fragment instance
     * replaces it.
     */
    private static Handler handler;

    public ProjectListFragment() {
        // Results of background work are posted here and handled on the main thread
        handler = new Handler(msg -> {
            // Codes: 0x2 QR token ready, 0x3 QR token failed, 0x4 share lookup refused, 0x5 fetch
            // or save failed, 0x6 project added, 0x7 not logged in, 0x8 one refresh addition done,
            // 0x9 refresh entry already stored. Handled codes return true.
            switch (msg.what){
                case 0x9:
                    // Re-posted as 0x8 so that every refresh entry, skipped or added, counts down
                    // through the same case.
                    boolean isList = msg.getData().getBoolean("isList");
                    if (isList){
                        Message msg1 = new Message();
                        msg1.what = 0x8;
                        handler.sendMessage(msg1);
                    }
                    return true;
                case 0x8:
                    addingCount--;
                    // Example: a server list of three entries sets the count to 3, and the third
                    // 0x8 brings it to 0 and stops the spinner.
                    if (addingCount == 0)
                        swipeRefreshLayout.setRefreshing(false);
                    return true;
                case 0x7:
                    Toast.makeText(requireContext(), "您还未登录，请登录后再尝试！", Toast.LENGTH_SHORT).show();
                    return true;
                // The row was already appended by addProject, so both adapters only need notifying
                // here.
                case 0x6:
                    Toast.makeText(requireContext(), "添加项目成功！", Toast.LENGTH_SHORT).show();
                    ProjectListFragment.this.projectAdapter.notifyDataSetChanged();
                    ProjectListFragment.this.adapter.notifyDataSetChanged();
                    boolean isList1 = msg.getData().getBoolean("isList");
                    if (isList1) {
                        Message msg1 = new Message();
                        msg1.what = 0x8;
                        handler.sendMessage(msg1);
                    }
                    return true;
                case 0x5:
                    Toast.makeText(requireContext(), "拉取项目失败，请检查网络或稍后再试！", Toast.LENGTH_SHORT).show();
                    // Only messages carrying isList true count down. The scan path's network-error
                    // message has no data, so getBoolean returns its default of false.
                    boolean isList2 = msg.getData().getBoolean("isList");
                    if (isList2) {
                        Message msg1 = new Message();
                        msg1.what = 0x8;
                        handler.sendMessage(msg1);
                    }
                    return true;
                case 0x4:
                    // Sent when the share-token lookup fails for a reason other than an expired
                    // session.
                    Toast.makeText(requireContext(), "二维码过期！", Toast.LENGTH_SHORT).show();
                    return true;
                case 0x3:
                    Toast.makeText(requireContext(), "二维码生成失败，请检查网络！", Toast.LENGTH_SHORT).show();
                    return true;
                case 0x2:
                    // The token comes from createCode, whose dialog is already showing; showCode
                    // fills in its image.
                    showCode(msg.getData().getString("token"), msg.getData().getString("name"));
                    return true;
                default:
                    return false;
            }
        });
    }

    private void openDb(){
        // Once set, the handle is reused. If SQLiteInit.db is still null, db stays null and the
        // next call tries again.
        if (db == null){
            db = SQLiteInit.db;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_project_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to the activity, so the sessionId used in request cookies is the one held by the
        // activity's StartViewModel.
        viewModel = new ViewModelProvider(requireActivity()).get(StartViewModel.class);
        FloatingActionMenu fam = view.findViewById(R.id.fab_menu_add_project);
        fam.setClosedOnTouchOutside(true);
        view.findViewById(R.id.fab_add_project).setOnClickListener(this::addProject);
        view.findViewById(R.id.fab_scan).setOnClickListener(this::ScanQRCode);
        recyclerView = view.findViewById(R.id.project_list);
        mDisposable = new CompositeDisposable();
        // userName must be read before load so that rows without a creatorName can show it.
        SharedPreferences preferences = requireActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
        userName = preferences.getString("name", "");
        // Runs after the view lookups because load uses recyclerView and setRefresh uses
        // getView().
        load();
    }

    @Override
    public void onDestroy() {
        // Disposes pending RxHttp requests so that their callbacks do not run after the fragment
        // is gone.
        mDisposable.clear();
        super.onDestroy();
    }

    /**
     * Rebuilds everything from the database: a new list, new adapters and a freshly installed
     * refresh listener. It runs from onViewCreated and after activity results.
     */
    public void load(){
        projectList = new ArrayList<>();
        openDb();
        // No selection, so every row in the table is listed whatever its user column holds,
        // ordered by createTime descending.
        Cursor cursor = db.query(getString(R.string.RECORD_PROJECT_TABLE_NAME), null,null,null,
                null, null, "createTime desc");
        while (cursor.moveToNext()){
            Project project = new Project();
            project.id = cursor.getString(cursor.getColumnIndex("id"));
            project.cloudId = cursor.getString(cursor.getColumnIndex("cloudId"));
            project.coverImg = cursor.getString(cursor.getColumnIndex("coverImg"));
            project.creator = cursor.getString(cursor.getColumnIndex("creator"));
            project.creatorName = cursor.getString(cursor.getColumnIndex("creatorName"));
            project.department = cursor.getString(cursor.getColumnIndex("department"));
            project.name = cursor.getString(cursor.getColumnIndex("name"));
            project.remark = cursor.getString(cursor.getColumnIndex("remark"));
            project.template = cursor.getString(cursor.getColumnIndex("template"));
            project.type = cursor.getString(cursor.getColumnIndex("type"));
            // Rows saved without a creator name show the current account's name instead.
            if (project.creatorName == null || project.creatorName.isEmpty())
                project.creatorName = userName;
            projectList.add(project);
        }
        cursor.close();

        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        projectAdapter = new ProjectAdapter(projectList, requireActivity());
        // The footer is placed after the projects, so it stays the last row.
        adapter = new ConcatAdapter(projectAdapter, new BottomDadpter());
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Runs on every load, which reads the preferences again and replaces the refresh listener.
        setRefresh();

    }

    /**
     * Sets up pull-to-refresh. The spinner is stopped on each failure path, or by the handler once
     * addingCount falls to zero.
     */
    private void setRefresh(){
        swipeRefreshLayout = getView().findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimaryLight, R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorAccent);
        SharedPreferences preferences = requireActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
        userName = preferences.getString("name", "");
        // user is read here for addProject's inserts during a refresh.
        user = preferences.getString("id", "");
        swipeRefreshLayout.setOnRefreshListener(() -> {
            OkHttpClient client = new OkHttpClient();
            FormBody.Builder formBody = new FormBody.Builder();
            // An empty POST; the server identifies the account only by the PHP session cookie.
            Request request = new Request.Builder().url(getString(R.string.server) + "user/record/getProjectList")
                    .header("cookie", "PHPSESSID=" + viewModel.sessionId)
                    .addHeader("Connection", "close")
                    .post(formBody.build()).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    // OkHttp calls back on a background thread, so the spinner is stopped on the
                    // UI thread.
                    requireActivity().runOnUiThread(() -> {
                        swipeRefreshLayout.setRefreshing(false);
                    });
                    e.printStackTrace();
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) {
                    try {
                        JSONObject res = new JSONObject(Objects.requireNonNull(response.body()).string());
                        if (res.getString("status").equals("success")){
                            // The expected shape is {"status":"success","data":[[{...},{...}]]}:
                            // the first element of data holds the project array.
                            JSONArray projects = (JSONArray) Objects.requireNonNull(res.getJSONArray("data")).get(0);
                            // The additions are counted on the main thread before any of them starts,
                            // and each 0x8 counts one down there. An empty list ends the refresh here.
                            requireActivity().runOnUiThread(() -> {
                                addingCount += projects.length();
                                if (addingCount == 0)
                                    swipeRefreshLayout.setRefreshing(false);
                            });
                            // Each entry is re-serialised from org.json into a Gson JsonObject,
                            // because addProject takes Gson types.
                            for (int i = 0;i < projects.length();i++){
                                JSONObject projectJson = (JSONObject) projects.get(i);
                                JsonParser parser = new JsonParser();
                                JsonObject project = (JsonObject) parser.parse((projectJson.toString()));
                                // One thread per entry, since addProject downloads a cover image
                                // and writes to the database; true selects the list's id format.
                                new Thread(() -> addProject(project, true)).start();
                            }
                        }else {
                            // A status other than "success" just ends the refresh without a
                            // message.
                            requireActivity().runOnUiThread(() -> {
                                swipeRefreshLayout.setRefreshing(false);
                            });
                        }
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                        requireActivity().runOnUiThread(() -> {
                            swipeRefreshLayout.setRefreshing(false);
                        });
                    }
                }
            });
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // No result data, for example when the user backs out, still triggers a full reload.
        if (data == null){
            load();
            return;
        }
        switch (requestCode){
            case REQUEST_CODE:
                String changed = data.getStringExtra("changed");
                Log.i(TAG, data.toString());
                // Only the exact string "true" reloads; a missing or other value leaves the list
                // as it is.
                if (changed != null && changed.equals("true")){
                    load();
                }
                break;
            case REQUEST_SCAN_CODE:
                String code = data.getStringExtra("code");
                Log.i(TAG, code);
                // The pipe is escaped because split takes a regex. Example:
                // "ekk@|@shareProject@|@abc" gives ["ekk","shareProject","abc"], the format
                // showCode encodes.
                String[] codeInfo = code.split("@\\|@");
                SharedPreferences preferences = requireActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
                userName = preferences.getString("name", "");
                user = preferences.getString("id", "");
                // Exactly three parts with the two fixed prefixes; anything else is rejected with
                // a toast.
                if (codeInfo.length == 3 && codeInfo[0].equals("ekk") && codeInfo[1].equals("shareProject")){
                    // The server turns the share token into the project's data.
                    mDisposable.add(RxHttp.postForm(getString(R.string.server) + "user/record/getShareInfoByToken")
                            .add("token", codeInfo[2])
                            .addHeader("cookie", "PHPSESSID=" + viewModel.sessionId)
                            .asObject(JsonObject.class)
                            .subscribe(reply -> {
                                Log.i(TAG, reply.toString());
                                if (reply.get("success").getAsBoolean()){
                                    JsonObject project = reply.get("data").getAsJsonObject();
                                    // false because this reply gives _id and creator as plain
                                    // strings rather than {"$oid": ...} objects.
                                    addProject(project, false);
                                }else {
                                    // An expired session leads to the login prompt (0x7); any
                                    // other refusal leads to 0x4.
                                    if (reply.get("message").getAsString().equals("session过期")){
                                        Message message = new Message();
                                        message.what = 0x7;
                                        handler.sendMessage(message);
                                    }else {
                                        Message message = new Message();
                                        message.what = 0x4;
                                        handler.sendMessage(message);
                                    }
                                }
                            }, throwable -> {
                                throwable.printStackTrace();
                                // Sent without data, so the 0x5 case shows its toast but does not
                                // count down a refresh.
                                Message message = new Message();
                                message.what = 0x5;
                                handler.sendMessage(message);
                            }));
                }else {
                    Toast.makeText(requireActivity(), "无效二维码！", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Stores one server project locally. isList marks a call from a refresh, whose JSON nests ids
     * as {"$oid": ...}, and makes each outcome report with isList set for the addingCount
     * bookkeeping.
     */
    public void addProject(JsonObject projectJson, Boolean isList){
        openDb();
        // Every call from a refresh, including the early return, has to report back through a
        // message for the refresh to finish.
        String cloudId = isList? projectJson.get("_id").getAsJsonObject().get("$oid").getAsString(): projectJson.get("_id").getAsString();
        // cloudId is the duplicate key: a project already stored under it is not added a second
        // time.
        Cursor cursor = db.query(getString(R.string.RECORD_PROJECT_TABLE_NAME), null, "cloudId=?", new String[]{cloudId}, null, null, null);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isList", isList);
        if (cursor.getCount() > 0){
            // During a refresh a duplicate reports 0x9; from a scan it only shows a toast.
            if (isList){
                Message message = new Message();
                message.what = 0x9;
                message.setData(bundle);
                handler.sendMessage(message);
            }else {
                requireActivity().runOnUiThread(() -> {
                    Toast.makeText(requireActivity(), "该项目已存在，请勿重复添加！", Toast.LENGTH_SHORT).show();
                });
            }
            cursor.close();
            return;
        }
        // The server's coverImg is a path relative to the server base URL.
        String serverPath = getString(R.string.server) + projectJson.get("coverImg").getAsString();
        // The cover is saved as <cloudId>.jpg in app files, and that local path is what the row
        // stores and Glide later loads.
        String coverImgPath = requireActivity().getFilesDir().getAbsolutePath() + "/" + cloudId + ".jpg";
        try {
            // getImageStream returns null for any status other than 200.
            Bitmap bitmap = BitmapFactory.decodeStream(getImageStream(serverPath));
            FileOutputStream fileOutputStream = new FileOutputStream(coverImgPath);
            try {
                // Any failure while compressing ends the call with 0x5 before a row is created.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            }catch (Exception e){
                fileOutputStream.close();
                cursor.close();
                Message message = new Message();
                message.what = 0x5;
                message.setData(bundle);
                handler.sendMessage(message);
                return;
            }
            fileOutputStream.close();
            Project project = new Project();
            // The local id is a new UUID, separate from the cloud id used for duplicate checks.
            project.id = SQLiteInit.getUUID();
            project.cloudId = cloudId;
            project.coverImg = coverImgPath;
            // The creator id follows the same nested-or-plain rule as _id.
            project.creator = isList? projectJson.get("creator").getAsJsonObject().get("$oid").getAsString(): projectJson.get("creator").getAsString();
            project.creatorName = projectJson.get("creatorName").getAsString();
            project.department = projectJson.get("department").getAsString();
            project.name = projectJson.get("name").getAsString();
            project.remark = projectJson.get("remark").getAsString();
            project.template = projectJson.get("template").getAsString();
            project.type = projectJson.get("type").getAsString();
            // The row is shown before the database insert. If the insert fails, it stays visible
            // until the next load(). It is added on the main thread, which reads the list.
            requireActivity().runOnUiThread(() -> {
                projectList.add(project);
                adapter.notifyDataSetChanged();
            });
            ContentValues values = new ContentValues();
            values.put("id", project.id);
            values.put("creator", project.creator);
            values.put("cloudId", project.cloudId);
            values.put("creatorName", project.creatorName);
            values.put("coverImg", project.coverImg);
            values.put("type", project.type);
            values.put("name", project.name);
            values.put("department", project.department);
            values.put("remark", project.remark);
            values.put("template", project.template);
            values.put("user", user);
            // The server's createTime is stored as given, and load sorts by this column.
            values.put("createTime", projectJson.get("createTime").getAsString());
            db.insert(getString(R.string.RECORD_PROJECT_TABLE_NAME), null, values);
            // Reports success, which in a refresh also counts down addingCount.
            Message message = new Message();
            message.what = 0x6;
            message.setData(bundle);
            handler.sendMessage(message);
        }catch (Exception e){
            e.printStackTrace();
            Message message = new Message();
            message.what = 0x5;
            message.setData(bundle);
            handler.sendMessage(message);
        }
        cursor.close();
    }

    /**
     * GET with a 5-second connect timeout. Callers get the body stream only for HTTP 200, and null
     * for any other status.
     */
    public InputStream getImageStream(String path) throws Exception{
        HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
        conn.setConnectTimeout(5000);
        conn.setRequestMethod("GET");
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK){
            return conn.getInputStream();
        }
        return null;
    }

    /**
     * Handler for the add button; its result comes back with REQUEST_CODE.
     */
    public void addProject(View v){
        Intent intent = new Intent(requireActivity(), AddProjectActivity.class);
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Needs a cloud id. The dialog opens straight away with its progress bar, and the token
     * request then leads to showCode through message 0x2. The dialog and its view are kept in
     * fields for showCode.
     */
    public void createCode(Project project){
        if (project.cloudId == null || project.cloudId.isEmpty()){
            Toast.makeText(requireActivity(), "请把项目同步至云端再进行分享操作！", Toast.LENGTH_SHORT).show();
            return;
        }
        this.showCodeView = View.inflate(requireActivity(), R.layout.item_show_code, null);
        TextView name = showCodeView.findViewById(R.id.name);
        name.setText(project.name);
        AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setIcon(null)
                .setView(this.showCodeView)
                .create();
        showCodeDialog = dialog;
        // Outside taps do not close it; only the cancel button or a failed encode in showCode
        // dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        View cancel = showCodeView.findViewById(R.id.cancel);
        cancel.setOnClickListener(v -> {
            dialog.dismiss();
        });
        dialog.show();

        SharedPreferences preferences = requireActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
        userName = preferences.getString("name", "");
        user = preferences.getString("id", "");
        mDisposable.add(RxHttp.postForm(getString(R.string.server) + "user/record/getProjectShareToken")
                .add("_id", project.cloudId)
                .addHeader("cookie", "PHPSESSID=" + viewModel.sessionId)
                .asObject(JsonObject.class)
                .subscribe(reply -> {
                    Log.i(TAG, reply.toString());
                    if (reply.get("success").getAsBoolean()){
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        // The token is the data string of the reply, and the project name travels
                        // with it in the message.
                        bundle.putString("token", reply.get("data").getAsString());
                        bundle.putString("name", project.name);
                        message.what = 0x2;
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }else {
                        // Expired session goes to the login prompt; other refusals, and network
                        // errors below, report 0x3.
                        if (reply.get("message").getAsString().equals("session过期")){
                            Message message = new Message();
                            message.what = 0x7;
                            handler.sendMessage(message);
                        }else {
                            Message message = new Message();
                            message.what = 0x3;
                            handler.sendMessage(message);
                        }
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    Message message = new Message();
                    message.what = 0x3;
                    handler.sendMessage(message);
                }));
    }

    public void showCode(String token, String projectName){
        // Encodes on a background thread and updates the dialog in onPostExecute on the main
        // thread.
        new AsyncTask<Void, Void, Bitmap>(){
            @Override
            protected Bitmap doInBackground(Void... voids) {
                Bitmap logo = BitmapFactory.decodeResource(getResources(), R.mipmap.logo);
                // The payload is the exact format onActivityResult checks when scanning: prefix,
                // "shareProject" and token joined by "@|@". It is 150 dp square, black, with the
                // app logo bitmap.
                return QRCodeEncoder.syncEncodeQRCode("ekk@|@shareProject@|@" + token, BGAQRCodeUtil.dp2px(requireActivity(),150), Color.parseColor("#000000"), logo);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A null bitmap means encoding failed, so the waiting dialog is closed.
                if (bitmap != null){
                    // Uses showCodeView from the most recent createCode call.
                    ImageView imageView = showCodeView.findViewById(R.id.code_image);
                    imageView.setImageBitmap(bitmap);
                    View progressBar = showCodeView.findViewById(R.id.progress_bar);
                    progressBar.setVisibility(View.GONE);
                }else {
                    showCodeDialog.dismiss();
                    Toast.makeText(requireActivity(), "生成二维码失败", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Opens the scanner; the scanned text comes back under REQUEST_SCAN_CODE.
     */
    public void ScanQRCode(View v){
        Intent intent = new Intent(requireActivity(), ScanQRCodeActivity.class);
        this.startActivityForResult(intent, REQUEST_SCAN_CODE);
    }

    /**
     * Binds the list handed to it at construction. load builds a new adapter with each new list.
     */
    class ProjectAdapter extends RecyclerView.Adapter<ProjectAdapter.ViewHolder> {
        List<Project> projectList;
        Activity context;

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView projectImg;
            TextView projectName, note, template;
            ImageView accessibilityImage, showCode;
            View view;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                projectImg = itemView.findViewById(R.id.project_img);
                projectName = itemView.findViewById(R.id.project_name);
                template = itemView.findViewById(R.id.template);
                note = itemView.findViewById(R.id.note);
                accessibilityImage = itemView.findViewById(R.id.accessibility_image);
                // The share icon on each row; onBindViewHolder shows it only for shareable project
                // types.
                showCode = itemView.findViewById(R.id.code_image);
                view = itemView;
            }
        }

        ProjectAdapter(List<Project> projectList, Activity context) {
            this.projectList = projectList;
            this.context = context;
        }

        @NonNull
        @Override
        public ProjectAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_record_project, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ProjectAdapter.ViewHolder holder, int position) {
            final Project project = projectList.get(position);
            // Only the types drawn with the public and group icons below can be shared; the type
            // drawn with the private icon is not.
            if (project.type.equals("公共项目") || project.type.equals("团队项目")) {
                // A recycled row may come from a private project with the icon hidden.
                holder.showCode.setVisibility(View.VISIBLE);
                holder.showCode.setOnClickListener(v -> {
                    createCode(project);
                });
            } else {
                holder.showCode.setVisibility(View.INVISIBLE);
                holder.showCode.setOnClickListener(null);
            }
            holder.projectName.setText(project.name);
            holder.template.setText(Translator.getProjectRecordType(project.template, true, requireActivity()));
            switch (project.type) {
                case "公共项目":
                    holder.accessibilityImage.setImageDrawable(requireActivity().getDrawable(R.drawable.ic_public_project));
                    break;
                case "私有项目":
                    holder.accessibilityImage.setImageDrawable(requireActivity().getDrawable(R.drawable.ic_private_project));
                    break;
                case "团队项目":
                    holder.accessibilityImage.setImageDrawable(requireActivity().getDrawable(R.drawable.ic_group_project));
                    break;
            }
            // Opens the project by its local id; a result with "changed" set to "true" makes this
            // fragment reload.
            holder.view.setOnClickListener(v -> {
                Intent intent = new Intent(requireActivity(), ProjectActivity.class);
                intent.putExtra("id", project.id);
                startActivityForResult(intent, REQUEST_CODE);
            });
            // coverImg is the local file path written by addProject.
            Glide.with(context).load(project.coverImg).into(holder.projectImg);
            // An empty remark shows placeholder text instead of a blank line.
            if (project.remark.isEmpty())
                holder.note.setText("暂无备注");
            else
                holder.note.setText(project.remark);
        }

        @Override
        public int getItemCount() {
            return projectList.size();
        }
    }

    /**
     * Supplies the single footer row shown after the projects; it binds no data.
     */
    static class BottomDadpter extends RecyclerView.Adapter<BottomDadpter.ViewHolder>{
        public static class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }

        @NonNull
        @Override
        public BottomDadpter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_project_list, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull BottomDadpter.ViewHolder holder, int position) {

        }

        @Override
        public int getItemCount() {
            // Always one row, so the footer appears even when there are no projects.
            return 1;
        }
    }
}
