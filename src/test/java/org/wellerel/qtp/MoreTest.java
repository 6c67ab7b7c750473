/*
 * Robolectric tests of the More tab (fragment tag "4" in StartActivity) and the account screens it
 * leads to: sign-in, profile and sign-out, settings, about, refused credentials, background
 * session renewal through CheckStatus.tryLogin, and the service that records how the task ended.
 * All of them read the "account" SharedPreferences, where a sign-in writes id, phone, a
 * Base64-encoded pwd and session. Helpers such as launch, next, deliver, settle and waitFor are
 * inherited, while row and text come from TrackTest.
 */
package org.wellerel.qtp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.wellerel.qtp.tool.Base64Utils;
import org.wellerel.qtp.tool.CheckStatus;
import org.wellerel.qtp.tool.OnClearFromRecentService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.wellerel.qtp.TrackTest.row;
import static org.wellerel.qtp.TrackTest.text;

public class MoreTest extends AppTest {
    @Test
    public void signInShowsTheProfileAndSignOutTurnsTheTabBack() throws Exception {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class,
                new Intent(app, StartActivity.class).putExtra("fragment", 4)).setup();
        StartActivity start = controller.get();
        // The first activity started by StartActivity is taken off here, so the next(start) call
        // after the row click returns the LoginActivity.
        next(start);
        settle();
        SharedPreferences account = app.getSharedPreferences("account", 0);
        // Sign-in is only tried once a session has been stored in the account preferences; the
        // check on getSessionId later compares against this stored value.
        waitFor(() -> !account.getString("session", "").isEmpty());
        RecyclerView more = start.getSupportFragmentManager().findFragmentByTag("4").requireView().findViewById(R.id.more_recycler);
        // Row 0 is the sign-in entry while signed out and becomes the profile entry once signed
        // in.
        assertEquals(app.getString(R.string.action_sign_in), text(row(more, 0), R.id.more_text));
        row(more, 0).performClick();
        LoginActivity login = next(start);
        ((EditText) login.findViewById(R.id.phone)).setText(USER_PHONE);
        ((EditText) login.findViewById(R.id.password)).setText(USER_PASSWORD);
        login.findViewById(R.id.sign_in).performClick();
        waitFor(login::isFinishing);
        assertEquals(USER_ID, account.getString("id", null));
        assertEquals(USER_PHONE, account.getString("phone", null));
        // The password is stored Base64-encoded, so it is decoded before being compared.
        assertEquals(USER_PASSWORD, Base64Utils.decodeToString(account.getString("pwd", null)));
        // The login screen starts StartActivity again when it finishes; giving that intent to the
        // running controller's newIntent updates the existing tab instead of building a second
        // activity.
        controller.newIntent(shadowOf(login).getNextStartedActivity());
        deliver(start, login);
        assertEquals(app.getString(R.string.drawer_profile), text(row(more, 0), R.id.more_text));
        assertEquals(account.getString("session", null), start.getStartModel().getSessionId());

        row(more, 0).performClick();
        ProfileActivity profile = next(start);
        View shown = profile.getWindow().getDecorView();
        // The three fields are joined into one string, so a single failure shows name, email and
        // phone together.
        assertEquals("张伟 zhangwei@example.org " + USER_PHONE, text(shown, R.id.name) + " " + text(shown, R.id.email) + " " + text(shown, R.id.phone));
        profile.findViewById(R.id.sign_out).performClick();
        // Sign-out removes every key in the account preferences, the session included, not just
        // the user fields.
        assertTrue(account.getAll().isEmpty());
        controller.newIntent(shadowOf(profile).getNextStartedActivity());
        assertEquals(app.getString(R.string.action_sign_in), text(row(more, 0), R.id.more_text));
    }

    @Test
    public void settingsAndAboutOpenFromTheMoreTab() throws Exception {
        StartActivity start = launch(new Intent(app, StartActivity.class).putExtra("fragment", 4));
        Fragment tab = start.getSupportFragmentManager().findFragmentByTag("4");
        // Detaching and re-attaching rebuilds the tab's view, and the count of 4 read afterwards
        // checks that the rebuild does not add the rows again.
        start.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        start.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        RecyclerView more = tab.requireView().findViewById(R.id.more_recycler);
        assertEquals(4, more.getAdapter().getItemCount());
        row(more, 1).performClick();
        SwitchCompat autoSyn = ((SettingsActivity) next(start)).findViewById(R.id.settings_auto_syn);
        // Auto-sync starts switched on; one click stores false under "settings_auto_syn" in the
        // "setting" preferences, and the default of true passed to getBoolean makes a missing key
        // fail the check.
        assertTrue(autoSyn.isChecked());
        autoSyn.performClick();
        assertFalse(app.getSharedPreferences("setting", 0).getBoolean("settings_auto_syn", true));
        row(more, 2).performClick();
        AboutActivity about = next(start);
        assertEquals(app.getString(R.string.app_name), text(about.getWindow().getDecorView(), R.id.about_name));
        // The version label is only required to contain VERSION_NAME, because it may hold other
        // text around it.
        assertTrue(text(about.getWindow().getDecorView(), R.id.about_version).contains(BuildConfig.VERSION_NAME));
    }

    @Test
    public void signInRefusesEmptyFieldsAndWrongPasswords() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = login.findViewById(R.id.phone), password = login.findViewById(R.id.password);
        // With both fields empty, only the phone field gets the required error, because it is
        // checked first.
        login.findViewById(R.id.sign_in).performClick();
        assertEquals(app.getString(R.string.error_field_required), phone.getError());
        phone.setText(USER_PHONE);
        login.findViewById(R.id.sign_in).performClick();
        assertEquals(app.getString(R.string.error_field_required), password.getError());
        password.setText("wrong");
        login.findViewById(R.id.sign_in).performClick();
        // The wrong password is refused asynchronously, so the test waits for the failure toast
        // before checking that the screen stays open and no id was written.
        waitFor(() -> app.getString(R.string.login_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(app.getSharedPreferences("account", 0).getString("id", null));
    }

    @Test
    public void tryLoginRenewsTheSessionFromTheStoredPassword() throws Exception {
        // Sending io-scheduler work to trampoline runs tryLogin's Rx chain on the calling thread,
        // so the asserts right after each call see its outcome; reset in finally returns RxJava to
        // its default schedulers for other tests.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        try {
            SharedPreferences account = app.getSharedPreferences("account", 0);
            // commit writes synchronously, so tryLogin reads these values.
            account.edit().putString("phone", USER_PHONE).putString("pwd", Base64Utils.encodeToString("wrong")).putString("session", "old").commit();
            CheckStatus.tryLogin(app);
            // A failed renewal leaves the old session in place and writes no id.
            assertEquals("old", account.getString("session", null));
            assertNull(account.getString("id", null));
            account.edit().putString("pwd", Base64Utils.encodeToString(USER_PASSWORD)).commit();
            CheckStatus.tryLogin(app);
            assertNotEquals("old", account.getString("session", null));
            assertEquals(USER_ID, account.getString("id", null));
        } finally {
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void onClearFromRecentServiceRecordsHowTheTaskEnded() throws Exception {
        // Launching StartActivity starts OnClearFromRecentService, whose intent is reused to build
        // the service by hand.
        launch(new Intent(app, StartActivity.class));
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(OnClearFromRecentService.class.getName(), intent.getComponent().getClassName());
        ServiceController<OnClearFromRecentService> service = Robolectric.buildService(OnClearFromRecentService.class, intent).create().startCommand(0, 1);
        // onTaskRemoved writes 2 under "kke" and stops the service itself.
        service.get().onTaskRemoved(intent);
        assertEquals(2, app.getSharedPreferences("account", 0).getLong("kke", 0));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Destroying the service after onTaskRemoved keeps the 2, whereas a service destroyed
        // without it (startId 2 below) writes 1, so "kke" tells the two endings apart.
        assertEquals(2, app.getSharedPreferences("account", 0).getLong("kke", 0));
        Robolectric.buildService(OnClearFromRecentService.class, intent).create().startCommand(0, 2).destroy();
        assertEquals(1, app.getSharedPreferences("account", 0).getLong("kke", 0));
    }
}
