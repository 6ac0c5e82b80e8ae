/*
 * Runs under Robolectric with native graphics on a fixed 411×731 dp xhdpi screen, so each run
 * gives the same view sizes. A dialog has its own window, which the activity's decor view does not
 * contain, so the test composes the licence image itself. It must do so before the Agree click and
 * draw the main screen after it.
 */
package com.cyvatra.linkdr.linkdr20;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (mvn -B test -Dtest=StartApp): a user's first launch of the app. Draws the
 * licence dialog over the activity, taps Agree, draws the main screen, and prints both paths.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void firstLaunch() throws Exception {
        MainActivity activity = AppDriver.start().get();
        View screen = activity.getWindow().getDecorView();
        // Takes the most recent dialog shown during start as the licence dialog, so another dialog
        // opened later in start would be captured instead.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View window = dialog.getWindow().getDecorView();

        // The dialog as the user sees it: centred on the dimmed activity.
        Bitmap bitmap = draw(screen);
        Canvas canvas = new Canvas(bitmap);
        // dimAmount runs from 0 to 1 and is scaled to an alpha for black, so a dimAmount of 0.6
        // gives alpha 153 over the whole activity image.
        canvas.drawARGB((int) (255 * dialog.getWindow().getAttributes().dimAmount), 0, 0, 0);
        // Centres the dialog. For example, a screen 822 px wide at xhdpi and a dialog 700 px wide
        // give a shift of 61 px.
        canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
        window.draw(canvas);
        File licence = write(bitmap, "licence-dialog.png");

        AppDriver.click(dialog.findViewById(R.id.license_Agree));
        File main = write(draw(screen), "main-screen.png");

        System.out.println("Licence dialog: " + licence.getAbsolutePath());
        System.out.println("Main screen:    " + main.getAbsolutePath());
    }

    private static Bitmap draw(View view) {
        // Uses the view's laid-out size, and Bitmap.createBitmap throws if either side is 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static File write(Bitmap bitmap, String name) throws Exception {
        // The path is relative to the working directory the test runs in.
        File file = new File("target/screenshots", name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG ignores the quality value; a false result from compress fails the test.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        return file;
    }
}
