package com.elvara.kronosmanager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test of the default run: does the launcher's part under Robolectric, the app's
 * host. It starts MainActivity as the launcher does, follows every activity it starts, prints each
 * screen's title and draws each to a PNG in the folder that the system property start.pictures
 * names.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartLauncher {

    @Test
    public void start() throws Exception {
        File pictures = new File(System.getProperty("start.pictures", "target/start"));
        pictures.mkdirs();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ArrayDeque<Intent> opened = new ArrayDeque<>();
        opened.add(launch);
        while (!opened.isEmpty()) {
            Intent next = opened.poll();
            Activity activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            String name = activity.getClass().getSimpleName();
            CharSequence title = activity instanceof AppCompatActivity
                    && ((AppCompatActivity) activity).getSupportActionBar() != null
                    ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
            System.out.println("Opened " + name + ": " + title);
            View root = activity.getWindow().getDecorView();
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File png = new File(pictures, name + ".png");
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("  drawn to " + png);
            }
            // Robolectric hands the started intents back newest first: keep the order they were started in.
            ArrayDeque<Intent> started_now = new ArrayDeque<>();
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                started_now.addFirst(started);
            }
            opened.addAll(started_now);
        }
    }
}
