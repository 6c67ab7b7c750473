/*
 * Drives one ACRA crash report end to end. An exception raised through the error reporter opens
 * the report dialog, and accepting it with a comment schedules a JobScheduler job for
 * JobSenderService. Running that job by hand then posts the report to the test server, whose
 * stored crashReports collection is checked for the stack trace, the comment and the app version.
 */
package org.wellerel.qtp;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;

import java.util.concurrent.Callable;

import org.acra.ACRA;
import org.acra.dialog.CrashReportDialog;
import org.acra.sender.JobSenderService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CrashTest extends AppTest {
    @Test
    public void acceptedCrashReportIsPostedToTheReportServer() throws Exception {
        ACRA.getErrorReporter().handleException(new IllegalStateException("survey crash"));
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashReportDialog.class.getName(), asked.getComponent().getClassName());
        Robolectric.buildActivity(CrashReportDialog.class, asked).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        Callable<JobInfo> sending = () -> jobs.getAllPendingJobs().stream()
                .filter(j -> j.getService().getClassName().equals(JobSenderService.class.getName())).findFirst().orElse(null);
        // No sending job may exist before the user answers the dialog.
        assertNull(sending.call());
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText("lost the map");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting schedules the job asynchronously, so the looper is pumped until it shows up.
        waitFor(() -> sending.call() != null);
        JobInfo job = sending.call();
        // the JobScheduler runs its pending job
        Robolectric.buildService(JobSenderService.class).create().get()
                .onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        // The post goes out through the https proxy AppTest sets up, so the report lands in the
        // server's crashReports store.
        waitFor(() -> server.stored("crashReports").size() == 1);
        JsonObject report = server.stored("crashReports").get(0).getAsJsonObject();
        assertTrue(report.get("STACK_TRACE").getAsString().startsWith("java.lang.IllegalStateException: survey crash"));
        assertEquals("lost the map", report.get("USER_COMMENT").getAsString());
        assertEquals(BuildConfig.VERSION_NAME, report.get("APP_VERSION_NAME").getAsString());
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match, or null when the subtree has none.
     */
    static View find(View view, Class<? extends View> type) {
        if (type.isInstance(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
