/*
 * Boots the app the way a launcher would. It fetches the package's launch intent, checks that it
 * targets MainActivity, and runs that activity through its lifecycle with camera permission
 * already granted. The window's root view is then measured and laid out at 720×1280, drawn into a
 * bitmap of the same size and saved as a PNG in target/.
 */
package com.solnedex.gudakpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.solnedex.gudakpro.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the program as the launcher would and saves a picture of the camera screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void launcherIntentOpensCameraScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A new user answers the camera permission prompt with yes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity.
        assertNotNull(launch);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs the main-looper tasks posted during startup so that the drawing shows their
        // results.
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        // Fixed exact sizes make the layout match the 720×1280 bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));

        // The path is resolved against the working directory, and mkdirs creates target/ when it
        // is absent.
        File out = new File("target/camera-screen.png").getAbsoluteFile();
        out.getParentFile().mkdirs();
        FileOutputStream stream = new FileOutputStream(out);
        picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        // Only checks that some PNG bytes were written; the picture's content is not compared.
        assertTrue(out.length() > 0);
        System.out.println("Camera screen saved to " + out.getPath());
    }
}
