/*
 * Launches the app from its launcher intent, follows the chain of activities it starts until one
 * settles, prints that activity's visible view tree with positions and sizes, and writes a PNG of
 * its window. NATIVE graphics mode makes the drawing produce real pixels, and the qualifiers fix
 * the screen at 360×640 dp, xhdpi.
 */
package com.dorvimex.riji;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Not part of the normal suite (excluded in surefire). Starts the app the way a launcher would:
 * the MAIN/LAUNCHER activity of the manifest, then each activity it starts in turn, with the
 * stand-in server running; prints the view tree of the last one and writes a PNG of its window.
 *   mvn -q test -Dtest=LaunchApp [-Dscreenshot=/tmp/riji.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @Test
    public void launch() throws Exception {
        // The launcher intent is looked up from the package's own manifest, as a home screen would
        // do.
        Application app = RuntimeEnvironment.getApplication();
        AppHost.bindSyncService();
        // AppHost.launch is relied on to return the last activity of that chain, not the first.
        Activity activity = AppHost.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        View root = activity.getWindow().getDecorView();
        dump(root, "");
        // Without the system property, the file is written to riji.png in the working directory.
        String out = System.getProperty("screenshot", "riji.png");
        // The bitmap takes the decor view's laid-out size; a view with zero width or height would
        // make createBitmap fail.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot " + root.getWidth() + "x" + root.getHeight() + " -> " + out);
    }

    private static void dump(View v, String indent) {
        // Skipping non-visible views also skips their whole subtree, so hidden fragments do not
        // appear in the dump.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only TextView and its subclasses, such as buttons, show their text; other views print
        // just class and bounds.
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + text
                + " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
