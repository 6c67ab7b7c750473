/*
 * Shows a dialog that saves one project to the cloud on a background thread and reports its
 * progress. The project id comes from the activity-scoped UploadViewModel when the view is
 * created. The upload button runs saveToCloud, which checks the network and the stored login id,
 * sets the static upLoading flag and starts a thread that passes the main-looper handler to
 * DataSync. Messages reaching that handler become toasts, dismissal or progress updates through
 * setProgressView(Bundle). Creating the view also cancels WorkManager work tagged
 * qtp_auto_syn_all_project before any upload starts.
 */
package org.wellerel.qtp.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.WorkManager;

import org.wellerel.qtp.R;
import org.wellerel.qtp.tool.DataSync;
import org.wellerel.qtp.tool.NetUtils;

public class UploadFragment extends DialogFragment {


    /**
     * Bound to the main looper, so messages sent from the worker thread update views on the UI
     * thread; it is created in onCreate, before the upload button can start a save.
     */
    private Handler handler;

    private TextView progressView;
    private TextView progressTitle;

    private ProgressBar bar;
    /**
     * Project id copied from the view model in onViewCreated and read when the worker thread
     * starts.
     */
    private String id;

    /**
     * Guards against starting a second save while one runs. Being static, it is shared by every
     * instance and visible to other classes. It is cleared on completion, failure, cover error,
     * cancel and in both 100% branches.
     */
    public static Boolean upLoading = false;
    /**
     * Set by the cancel button and reset just before a new thread starts; this class only writes
     * it.
     */
    public static Boolean upLoadCanceled = false;
    private TextView title;
    private TextView progressView2;

    public UploadFragment() {
        // Required empty public constructor
    }

    public static UploadFragment newInstance() {
        return new UploadFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                // requireContext and requireDialog throw IllegalStateException once the fragment
                // is detached; the catch turns a late message into a printed stack trace instead
                // of a crash, and upLoading is cleared before them so a late end still ends it.
                try {
                    switch (msg.what) {
                        case 0:  //完成上传
                            upLoading = false;
                            Toast.makeText(requireContext(), "云端保存完成", Toast.LENGTH_SHORT).show();
                            requireDialog().dismiss();
                            break;
                        case 1: //失败
                            // The failure toast shows only while an upload is still marked
                            // running, so a failure arriving after cancel or completion stays
                            // silent.
                            if (upLoading) {
                                upLoading = false;
                                Toast.makeText(requireContext(), "云端保存失败，请尝试从新登录！", Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 2: //正常上传过程中设置上传状态
                            Bundle data = msg.getData();
                            setProgressView(data);
                            break;
                        case 3:  //异常
                            upLoading = false;
                            Toast.makeText(requireContext(), "项目封面图丢失，请重新设置后再试！", Toast.LENGTH_SHORT).show();
                            requireDialog().dismiss();
                            break;
                        case 4: //弹出异常信息
                            Bundle info = msg.getData();
                            Toast.makeText(requireContext(), info.getString("message"), Toast.LENGTH_SHORT).show();
                            break;
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_upload, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        SharedPreferences sharedPreferences = requireContext().getSharedPreferences("account", Context.MODE_PRIVATE);
        // Every work item with this tag is cancelled each time the dialog's view is created.
        WorkManager manager = WorkManager.getInstance();
        manager.cancelAllWorkByTag("qtp_auto_syn_all_project");

        super.onViewCreated(view, savedInstanceState);
        // Scoped to the activity, so the id must already be set on the activity's model when this
        // view is created.
        UploadViewModel model = new ViewModelProvider(requireActivity()).get(UploadViewModel.class);
        id = model.id;

        progressView = view.findViewById(R.id.progress_view);
        progressView2 = view.findViewById(R.id.progress_view2);
        progressTitle = view.findViewById(R.id.progress_title);
        title = view.findViewById(R.id.info_title);
        progressTitle.setText("请点击上传按钮开始上传");

        bar = view.findViewById(R.id.progressBar);
        view.findViewById(R.id.upload).setOnClickListener(v -> saveToCloud());
        view.findViewById(R.id.cancel).setOnClickListener(v -> {
            // Clearing the flag lets the upload button start again and silences a later failure
            // message; nothing here stops the running thread.
            upLoading = false;
            upLoadCanceled = true;
            dismiss();
        });
    }

    public void saveToCloud() {
        // A network state of 0 is treated as offline.
        if (NetUtils.getNetworkState(requireContext()) == 0) {
            Toast.makeText(requireContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences sharedPreferences = requireContext().getSharedPreferences("account", Context.MODE_PRIVATE);
        String userId = sharedPreferences.getString("id","");
        // An empty stored id means no login, and no thread is started.
        if (userId == null || userId.isEmpty()) {
            Toast.makeText(requireContext(), R.string.not_login, Toast.LENGTH_SHORT).show();
            return;
        }

        // Checked after the network and login toasts, so repeated taps during an upload do
        // nothing.
        if (upLoading) return;

        upLoading = true;
        Thread saveProject = new Thread(()->{
            DataSync dataSync = new DataSync(requireActivity(), handler);
            dataSync.saveProjectToCloud(id);
        });
        // Reset before start so the new run does not see a cancel left over from an earlier one.
        upLoadCanceled = false;
        saveProject.start();
    }

    /**
     * Failed items count toward completion but not toward the bar. For example, total 10, success
     * 4 and fail 2 give 6 operations, below 10, so the bar is 4 of 10, the text reads 40%, four
     * operations remain and the second line reads 4/10. A total of 0 goes straight to the finished
     * branch.
     */
    public void setProgressView(int total, int successCount, int failCount) {
        int operationCount = successCount + failCount;
        if (operationCount >= total || total == 0) {
            bar.setProgress(100);
            progressView.setText("100%");
            String info = "同步完成"+"，成功:"+successCount+"，失败："+failCount;
            Toast.makeText(requireContext(), info, Toast.LENGTH_SHORT).show();
            requireDialog().dismiss();
            upLoading = false;
        }else {
            bar.setMax(total);
            bar.setProgress(successCount);
            int percent = successCount * 100 / total;
            progressView.setText(percent + "%");
            progressTitle.setText("正在同步，还有"+(total - operationCount)+"操作");
            progressView2.setText(successCount + "/" + total);
        }
    }

    public void setProgressView(Bundle data) {

        // Missing int keys read as 0, so a bundle without counts behaves as an empty sync.
        int overallSuccessCount = data.getInt("successCount");
        int overallFailCount = data.getInt("failCount");
        int overallOperationCount = data.getInt("operationCount");
        String syncName = data.getString("syncType");
        int total = 0;
        int successCount = 0;
        int imgCount = data.getInt("imgCount");
        int imgSuccess = data.getInt("imgSuccess");
        int imgFail = data.getInt("imgFail");
        int pCount = data.getInt("projectCount");
        int pSuccess = data.getInt("projectSuccess");
        int pFail = data.getInt("projectFail");
        int rCount = data.getInt("recordCount");
        int rSuccess = data.getInt("recordSuccess");
        int rFail = data.getInt("recordFail");
        String imgName = data.getString("imgName");

        // The sync type picks which of the three per-kind counters drives the bar. An unmatched
        // type leaves total and successCount at 0.
        switch (syncName) {
            case "同步项目" : total = pCount; successCount = pSuccess;break;
            case "同步记录" : total = rCount; successCount = rSuccess;break;
            case "上传图片" : total = imgCount; successCount = imgSuccess;break;
        }
        title.setText(syncName);

        // Completion is judged by the overall counts, not the current kind's, so the dialog closes
        // only when every operation of every kind has succeeded or failed.
        if (overallSuccessCount + overallFailCount >= overallOperationCount || overallOperationCount == 0) {
            upLoading = false;
            bar.setProgress(100);
            progressView.setText("100%");
            String info = "同步完成"+"，成功:"+overallSuccessCount+"，失败："+overallFailCount;
            Toast.makeText(requireContext(), info, Toast.LENGTH_SHORT).show();
            requireDialog().dismiss();
        }else {
            // For images the bar follows the sent "progress" value, while the text is computed
            // from bytes. For example, currentSize 1572864 and totalSize 3145728 give 50.00% and
            // "1.50M / 3.00M".
            if (syncName.equals("上传图片")) { //上传图片单独处理，按大小或已上传的大小
                bar.setMax(100);
                bar.setProgress((int) data.getDouble("progress"));
                double currentSize = data.getDouble("currentSize");
                double totalSize = data.getDouble("totalSize");
                double currentProgress =  totalSize == 0 ? 0 : currentSize * 100 / totalSize ;
                progressView.setText(String.format("%.2f", currentProgress) + "%");
                currentSize = currentSize / 1024 / 1024; //换算成M单位
                totalSize = totalSize / 1024 / 1024;
                String info = String.format("%.2f", currentSize) + "M / " + String.format("%.2f", totalSize) + "M" ;
                progressView2.setText(info);

            }else {
                bar.setMax(total);
                bar.setProgress(successCount);
                // Integer division truncates: success 3 of total 8 gives 300 / 8 = 37, shown as
                // 37% and 3/8.
                int percent = successCount * 100 / total;
                progressView.setText(percent + "%");
                progressView2.setText(successCount + "/" + total);
            }
            // The three-line summary lists every kind's counts whatever kind is current.
            String progressInfo = "";
            progressInfo = progressInfo + "项目同步(" +pCount +"): 成功 " + pSuccess + " / 失败 " + pFail + "\n";
            progressInfo = progressInfo + "记录同步(" +rCount+"): 成功 "+rSuccess+" / 失败 "+rFail + "\n";
            progressInfo = progressInfo + "图片上传(" +imgCount+"): 成功 "+imgSuccess+" / 失败 "+imgFail;
            progressTitle.setText(progressInfo);

        }
    }

}
