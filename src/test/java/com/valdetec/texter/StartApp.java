package com.valdetec.texter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as a user does (README: start command): the backend stand-in comes up, the
 * launcher activity from the manifest starts, and once a screen is up its texts are printed and a
 * screenshot is saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestHost host = TestHost.start();
        try {
            host.launch();
            host.waitFor("a screen", () -> host.top() != null && !host.top().getClass().getSimpleName().equals("StartupActivity"));
            Activity screen = host.top();
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            System.out.println("Texts: " + TestHost.texts(screen));
            View root = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(System.getProperty("screenshot", "target/screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            host.stop();
        }
    }
}
