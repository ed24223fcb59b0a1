package com.landetix.www.landetix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import backend.BackendServer;

/**
 * The app's start (README): starts the backend stand-in (unless -Dlandetix.backend=off), opens
 * MainActivity as the launcher would, waits for the version check, prints the texts of the first
 * screen and writes a picture of it to target/main-screen.png. Run by surefire only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        if (!"off".equals(System.getProperty("landetix.backend"))) {
            TestSupport.startBackend();
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        final View content = activity.findViewById(R.id.ll_content);
        final View noServer = activity.findViewById(R.id.lyt_no_item_server_icon);
        final View noInternet = activity.findViewById(R.id.lyt_no_item_internet_icon);
        TestSupport.waitUntil("the version check", () -> content.getVisibility() == View.VISIBLE
                || noServer.getVisibility() == View.VISIBLE || noInternet.getVisibility() == View.VISIBLE);

        View screen = activity.getWindow().getDecorView();
        for (String text : TestSupport.visibleTexts(screen)) {
            System.out.println(text);
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
        BackendServer.stop();
    }
}
