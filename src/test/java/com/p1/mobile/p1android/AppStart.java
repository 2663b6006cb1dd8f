/*
 * A manual run rather than an assertion test. It starts the local test server and builds the
 * launcher activity under Robolectric. If that activity finished itself while starting another, it
 * builds that next activity from the captured intent instead. After running the main looper for
 * one simulated second, it draws the window's decor view into a bitmap, saves it as a PNG and
 * walks the view tree, printing the visible texts.
 */
package com.p1.mobile.p1android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.p1.mobile.p1android.testutil.TestServer;
import com.p1.mobile.p1android.ui.phone.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (not part of the default test run):
 * mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the stand-in server, starts the launcher activity against it (following a redirect such
 * as the one to the get-started screen), writes the screen to target/screen.png and prints the
 * texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server at " + TestServer.start().url());
        // setup() takes the activity through create, start and resume, so a redirect it starts in
        // onCreate is already recorded by its shadow when the next line reads it.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // A redirect is followed only when the launcher is finishing; if it started another
        // activity but stays open, its own screen is captured.
        if (activity.isFinishing() && next != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        // Runs the main-looper tasks due within one simulated second, so work posted during
        // startup has run before the view is drawn.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View decor = activity.getWindow().getDecorView();
        // A decor view with zero width or height would make createBitmap throw; native graphics
        // mode gives the view real pixels to draw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + activity.getClass().getSimpleName() + " written to target/screen.png");
        printTexts(decor);
    }

    private static void printTexts(View v) {
        // isShown is false if the view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        // Testing instanceof in the loop condition ends the loop at once for leaf views, so no
        // separate check is needed before the casts.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
