package org.wellerel.qtp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.location.Location;
import android.location.LocationManager;

import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.wellerel.qtp.tool.Base64Utils;

import standin.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests: the server stand-in (tiles through it as the HTTP proxy, https
 * crash reports through its CONNECT proxy, its certificate trusted), the manifest's content providers, granted permissions, and starting the activities
 * the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StandInServer server;
    protected Application app;

    @Before
    public void host() throws Exception {
        server = StandInServer.start();
        server.reset();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(StandInServer.PORT));
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(StandInServer.TLS_PROXY_PORT));
        System.setProperty("javax.net.ssl.trustStore", StandInServer.KEY_STORE);
        System.setProperty("javax.net.ssl.trustStorePassword", StandInServer.KEY_PASS);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }

    /**
     * A process starts afresh on a device; here the next test reuses the classes, so WorkManager
     * forgets its instance for the next application to initialise it.
     */
    @After
    public void forgetWorkManager() throws Exception {
        for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * A device runs one application per process; here each test's application leaves its GPS timer
     * running, which may fire between tests, when no context answers. ACRA, the default handler,
     * would end the JVM; until the next application installs it again, such a failure is printed.
     */
    @After
    public void quietLeftTimers() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
    }

    /** The launcher activity with its permission screen answered, its tabs set up. */
    protected StartActivity launch(Intent intent) throws Exception {
        StartActivity start = (StartActivity) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        next(start);
        settle();
        return start;
    }

    /** Starts the activity the given one asked for last, as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /** Hands a finished activity's result back to the one that started it. */
    protected void deliver(Activity from, Activity finished) {
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        settle();
    }

    protected static void settle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds (background work posts to it). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            settle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.call());
    }

    /** A GPS fix, reported as the device's location provider would. */
    protected Location fix(double lat, double lon, double ele) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAltitude(ele);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        return fix;
    }

    /** Signs in on the server and keeps the account as LoginActivity does. */
    protected void signIn(String phone, String password) throws Exception {
        String reply = new OkHttpClient().newCall(new Request.Builder().url(app.getString(R.string.server) + "user/user/login")
                .post(new FormBody.Builder().add("phone", phone).add("password", password).build()).build()).execute().body().string();
        JSONObject data = new JSONObject(reply).getJSONObject("data");
        app.getSharedPreferences("account", 0).edit().putString("id", data.getString("id")).putString("name", data.getString("name"))
                .putString("email", data.getString("email")).putString("session", data.getString("token")).putString("phone", phone)
                .putString("pwd", Base64Utils.encodeToString(password)).commit();
    }

    protected static final String SUPER_PHONE = "13800000001", SUPER_PASSWORD = "survey-pass-1", SUPER_ID = "5ea7aad4b5220000e6002ba0";
    protected static final String USER_PHONE = "13800000002", USER_PASSWORD = "survey-pass-2", USER_ID = "5f1b2c3d4e5f607182930001";
}
