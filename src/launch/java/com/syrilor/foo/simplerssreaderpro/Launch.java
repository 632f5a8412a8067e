/*
 * Starts the stub servers and launches the app the way Android would, then reports what the screen
 * shows. It follows the launcher intent through every activity that finishes during onCreate,
 * passing to the activity it started, and drives the first one that stays open up to visible. It
 * then runs the main looper for about five seconds so that work against the stubs can post its
 * results. Finally it prints the visible text in tree order, draws the window into a PNG, and
 * stops the servers.
 */
package com.syrilor.foo.simplerssreaderpro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.AppServers;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

// The host's part, played by Robolectric: starts the servers' replacement (stubs/) that the build's
// proxy settings point the app at, starts the activity that the manifest names as launcher (and the
// one it hands on to, as Android would), lets it load, prints what the screen shows and writes a PNG
// of the window to target/screen.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // The stub.directory property is optional; without it the servers get a null directory
        // file.
        String directory = System.getProperty("stub.directory");
        AppServers servers = new AppServers(Integer.getInteger("stub.port"), directory == null ? null : new File(directory));
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        Activity activity = null;
        // Each pass creates one activity. If that activity finishes during onCreate, the intent it
        // started becomes the next one to build. Otherwise the activity is taken to visible and
        // the loop ends.
        while (intent != null) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
            activity = controller.get();
            // The next started intent is read before the finishing check, and it is dropped when
            // the activity stays open.
            intent = shadowOf(activity).getNextStartedActivity();
            if (!activity.isFinishing()) {
                controller.start().postCreate(null).resume().visible();
                intent = null;
            }
        }
        // 50 rounds of idling the main looper plus a 100 ms real sleep, about 5 s, which gives
        // background threads time to post their results to the UI.
        for (int i = 0; i < 50; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(100);
        }
        View window = activity.getWindow().getDecorView();
        print(window);
        // The bitmap takes the decor view's laid-out size, which is only known once the activity
        // has been made visible above.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so a target directory must
        // already exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        servers.stop();
    }

    /**
     * Walks the tree depth first in child order. isShown is false when the view or any ancestor is
     * not visible, so a hidden branch is skipped whole, and empty texts are left out.
     */
    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
