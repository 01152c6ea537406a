/*
 * Follows the app's chain of activities. Each launch intent's class is loaded by name and built
 * through Robolectric. The looper then runs until another activity start is recorded, after which
 * the screen is written. The count field numbers the files in the order they are written.
 */
package de.melterel.android;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.melterel.android.app.OnBoardingActivity;
import de.melterel.server.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does, with Robolectric as its host and the backend replacement
 * behind it: {@code mvn test -Dtest=AppStart}. It follows the screens the app moves to and leaves a
 * PNG and the shown texts of each in target/screens/. Where only the onboarding's pages wait for
 * the user, it pages on as the user would; it types nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Relative to the working directory.
     */
    private final File screens = new File("target/screens");
    /**
     * Increased before each use, so the first file is numbered 01.
     */
    private int count;

    @Test
    public void start() throws Exception {
        // Started before any activity exists to send a request.
        BackendServer.start();
        screens.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent starts the loop; the loop ends once no further activity is started.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // The screen is written only after this run, so it shows what the first requests
            // brought back.
            intent = runUntilNextActivity(app);
            show(activity);
            // Pages only through the onboarding, and only while it has started nothing else.
            if (intent == null && activity instanceof OnBoardingActivity) {
                View next = activity.findViewById(R.id.elvivio_onboarding_next);
                // Stops as soon as a click starts an activity or a dialog has appeared.
                while (intent == null && ShadowDialog.getLatestDialog() == null) {
                    next.performClick();
                    intent = runUntilNextActivity(app);
                    show(activity);
                }
            }
        }
    }

    /** Runs the main looper, and the app's background work, until an activity is started or all is quiet. */
    private Intent runUntilNextActivity(Application app) throws InterruptedException {
        // 50 rounds of 100 ms of looper clock (five seconds) with 20 ms of real sleep between
        // rounds, which gives background threads time to answer.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // getNextStartedActivity takes the intent off the queue, so each start is returned
            // only once.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }

    private void show(Activity activity) throws Exception {
        write(activity.getLocalClassName(), activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is written only while it is showing, with "-dialog" added to the name.
        if (dialog != null && dialog.isShowing()) {
            write(activity.getLocalClassName() + "-dialog", dialog.getWindow().getDecorView());
        }
    }

    private void write(String name, View view) throws Exception {
        // For example, the third file for "app.MainActivity" becomes "03-app-MainActivity".
        String file = String.format("%02d-%s", ++count, name.replace('.', '-'));
        // createBitmap rejects zero sizes, so a view without layout still gets a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(screens, file + ".png"))) {
            // PNG is lossless; the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter(new File(screens, file + ".txt"), "UTF-8")) {
            texts(view, out);
        }
        System.out.println("Screen " + file);
    }

    /**
     * Depth-first, in child order; a view that is not shown cuts off its whole subtree.
     */
    private static void texts(View view, PrintWriter out) {
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out of the file.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
