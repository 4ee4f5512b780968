/*
 * Runs as a JUnit test so that the Robolectric host can be started from the command line, and
 * prints what it finds rather than asserting anything. The show key and the output path come from
 * system properties, and the printed GLOBAL values show what the service run left behind.
 */
package com.jalralor.showcase.floorplan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.jalralor.showcase.BuildConfig;
import com.jalralor.showcase.ShowDbFixture;
import com.jalralor.showcase.dbdownload.DOSwitchService;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Plays the host (Android) for the start command: starts FloorPlanActivity for -Dshow.key, writes
 * the floor plan it drew to -Dout, then delivers a DOSwitchService intent for the same show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloorPlanRunner {

    @Test
    public void run() throws Exception {
        // System.getProperty gives null when -Dshow.key is not set.
        String showKey = System.getProperty("show.key");
        Context context = RuntimeEnvironment.getApplication();
        FloorPlanActivity activity = Robolectric.buildActivity(FloorPlanActivity.class,
                new Intent(context, FloorPlanActivity.class).putExtra(DOSwitchService.SHOW_KEY, showKey)).setup().get();
        // Waits only for a drawable, with no status fallback as in the activity test.
        ShowDbFixture.waitFor(() -> activity.image.getDrawable() != null);
        System.out.println("Title: " + activity.getActionBar().getTitle());
        System.out.println("Status: " + activity.status.getText());
        if (activity.image.getDrawable() != null) {
            // Writes the drawn bitmap as PNG to the -Dout path; Android ignores the quality
            // argument 100 for lossless PNG.
            try (OutputStream out = new FileOutputStream(System.getProperty("out"))) {
                ((BitmapDrawable) activity.image.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Floor plan written to " + System.getProperty("out"));
        }

        // Robolectric creates the service, and handleIntent runs its work on this thread with the
        // build's client key and the same show key.
        Robolectric.buildIntentService(DOSwitchService.class, new Intent()
                .putExtra(DOSwitchService.CLIENT_KEY, BuildConfig.CLIENT_KEY)
                .putExtra(DOSwitchService.SHOW_KEY, showKey)).create().handleIntent();
        // Each value prints as -1 when the GLOBAL preferences hold no such key.
        SharedPreferences global = context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
        System.out.println("db_sync_number: " + global.getInt("db_sync_number", -1));
        System.out.println("installed version: " + global.getInt("installed_version", -1));
    }
}
