/*
 * Starts whatever activity the manifest marks as the launcher, prints the titles of its home list,
 * then draws the whole window into a bitmap and saves it as a PNG. The native graphics mode makes
 * the drawing produce real pixels, and the fixed screen qualifiers give the window its size.
 */
package cyralix.ccsh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README), not part of the test run: starts the launcher activity that the
 * manifest names, prints the titles of the home list and saves target/home-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent gives only a class name, so the class is loaded by reflection and the
        // cast is unchecked.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs posted work so the list has its rows before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Started " + launcher.getName() + "; home list:");
        ListView list = activity.findViewById(R.id.activities_list);
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText());

        View screen = activity.getWindow().getDecorView();
        // The size comes from the laid-out window; createBitmap throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, so target must exist under the working directory.
        try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home-screen.png");
    }
}
