package org.wellerel.qtp;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would: the application from the manifest, then its MAIN/LAUNCHER
 * activity, with the runtime permissions granted. Shows each tab, prints what it shows and writes
 * a picture of the window per tab to target/screens/. Run: mvn -B test -Dtest=LaunchExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchExample {
    @Test
    public void launch() throws Exception {
        StandInServer.start();
        // Tile and crash-report hosts are answered by the server stand-in.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "18480");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Android creates the manifest's content providers before the app's first activity.
        for (ProviderInfo provider : RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
        // The permission screen the app starts finds the permissions granted and reports back.
        Intent permissionScreen = shadowOf(activity).getNextStartedActivity();
        Robolectric.buildActivity(Class.forName(permissionScreen.getComponent().getClassName())
                .asSubclass(Activity.class), permissionScreen).setup();
        settle();
        // The map asks for its tiles when it is drawn; they come from the tile hosts (the
        // stand-in) on osmdroid's own threads into its tile cache, which the next draw reads.
        draw(activity);
        for (int i = 0; i < 50 && StandInServer.start().stored("tiles").size() == 0; i++) settle();
        settle();
        draw(activity);
        settle();
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        File dir = new File("target/screens");
        dir.mkdirs();
        int[] tabs = {R.id.navigation_map, R.id.navigation_record, R.id.navigation_track, R.id.navigation_more};
        for (int i = 0; i < tabs.length; i++) {
            nav.setSelectedItemId(tabs[i]);
            settle();
            System.out.println("== tab " + (i + 1) + ": " + activity.getTitle());
            print(activity.getWindow().getDecorView(), "  ");
            try (FileOutputStream out = new FileOutputStream(new File(dir, "tab" + (i + 1) + ".png"))) {
                draw(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
