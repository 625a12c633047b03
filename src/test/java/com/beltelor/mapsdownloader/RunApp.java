/*
 * Logs in with credentials taken from system properties and waits for the run to end. It then
 * accepts each install request, prints the install targets, final status and any dialog message,
 * and saves the drawn screen as a PNG.
 */
package com.beltelor.mapsdownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: runs Main as Robolectric hosts it against the download site, with -Duser and -Dpassword. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        // Missing properties fall back to empty strings.
        Main main = MainTest.login(System.getProperty("user", ""), System.getProperty("password", ""));
        MainTest.waitForEnd(main);
        ShadowActivity shadow = shadowOf(main);
        // Idling the looper after each accepted result lets the app handle it before the next
        // request is read.
        for (ShadowActivity.IntentForResult request; (request = shadow.getNextStartedActivityForResult()) != null; ) {
            System.out.println("Package installer: " + request.intent.getData());
            shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Status: " + ((TextView) main.findViewById(R.id.textViewStatus)).getText());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        }
        View screen = main.getWindow().getDecorView();
        // Sized from the decor view's laid-out width and height; native graphics mode lets draw
        // render real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative target folder must already exist, or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
