package org.wellerel.qtp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host would (AppTest: the server stand-in, the manifest's providers,
 * permissions granted): the application from the manifest, then its MAIN/LAUNCHER activity. Shows
 * each tab, prints what it shows and writes a picture of the window per tab to target/screens/.
 * Run: mvn -B test -Dtest=LaunchExample
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchExample extends AppTest {
    @Test
    public void launch() throws Exception {
        Activity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The map asks for its tiles when it is drawn; they come from the tile hosts (the
        // stand-in) on osmdroid's own threads into its tile cache, which the next draw reads.
        draw(activity);
        for (int i = 0; i < 50 && server.stored("tiles").size() == 0; i++) settle(20);
        settle(20);
        draw(activity);
        settle(20);
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        File dir = new File("target/screens");
        dir.mkdirs();
        int[] tabs = {R.id.navigation_map, R.id.navigation_record, R.id.navigation_track, R.id.navigation_more};
        for (int i = 0; i < tabs.length; i++) {
            nav.setSelectedItemId(tabs[i]);
            settle(20);
            System.out.println("== tab " + (i + 1) + ": " + activity.getTitle());
            print(activity.getWindow().getDecorView(), "  ");
            try (FileOutputStream out = new FileOutputStream(new File(dir, "tab" + (i + 1) + ".png"))) {
                draw(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static void settle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            settle();
            Thread.sleep(100);
        }
    }

    private static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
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
