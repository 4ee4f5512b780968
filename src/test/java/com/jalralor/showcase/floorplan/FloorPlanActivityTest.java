/*
 * Drives FloorPlanActivity under Robolectric against a MockWebServer that serves a zipped show
 * database and PNG images, then checks what the activity shows. Each test queues responses in the
 * order the activity will ask for them and starts the activity through start, which waits for a
 * drawn image or an expected status text. It then reads the image, the status, the saved file and
 * KeyKeeper. The first test starts the activity three times on the same app data to check that a
 * drawn plan is reused until a booth's updated time changes; the second covers the two error
 * statuses.
 */
package com.jalralor.showcase.floorplan;

import static com.jalralor.showcase.ShowDbFixture.SHOW;
import static com.jalralor.showcase.ShowDbFixture.cfgDetail;
import static com.jalralor.showcase.ShowDbFixture.create;
import static com.jalralor.showcase.ShowDbFixture.invMast;
import static com.jalralor.showcase.ShowDbFixture.waitFor;
import static com.jalralor.showcase.ShowDbFixture.zip;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.jalralor.showcase.ShowDbFixture;
import com.jalralor.showcase.db.DatabaseHelper;
import com.jalralor.showcase.dbdownload.DOSwitchService;
import com.jalralor.showcase.dbdownload.DbDownloadUtils;
import com.jalralor.showcase.persistent.KeyKeeper;

import java.io.File;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode gives real Bitmap drawing, which the pixel-colour checks below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloorPlanActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A new server for each test, started by the fixture in setUp and shut down in tearDown.
     */
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = ShowDbFixture.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Builds the activity with the show key extra and runs it through setup, then blocks until the
     * image has a drawable or, when an expected status is passed, the status view shows that text;
     * only the first argument is looked at, and with none the wait ends only on a drawable.
     */
    private FloorPlanActivity start(String... waitForStatus) throws Exception {
        FloorPlanActivity activity = Robolectric.buildActivity(FloorPlanActivity.class,
                new Intent(context, FloorPlanActivity.class).putExtra(DOSwitchService.SHOW_KEY, SHOW)).setup().get();
        waitFor(() -> activity.image.getDrawable() != null
                || waitForStatus.length > 0 && waitForStatus[0].contentEquals(activity.status.getText()));
        return activity;
    }

    /**
     * Builds a SQLite file from the statements and returns it zipped as a response body; the
     * delete removes any file an earlier call left at the same path before create writes it.
     */
    private Buffer served(String... statements) throws Exception {
        File file = new File(context.getCacheDir(), "served.sqlite");
        file.delete();
        return zip(create(file, statements));
    }

    @Test
    public void drawsFirstFloorPlanOnceUntilBoothIsUpdated() throws Exception {
        // Every image response is this blue PNG, so a hotspot pixel reads Color.BLUE.
        Buffer png = ShowDbFixture.png(Color.BLUE);
        // FP2 is inserted before FP1, yet the status check below expects Hall A, the plan with
        // display order 1. B1 is sold through the con_detail row on booth_no 101, B2 belongs to
        // group G1, B3 is neither, and H1 has sub_type 55, like the hotspot in
        // FloorPlanDataSetTest.
        server.enqueue(new MockResponse().setBody(served(
                cfgDetail(server.url("/K/" + SHOW).toString(), 2),
                "INSERT INTO sup_mast(key_id, title, display_order, active, show_id, type) VALUES"
                        + " ('FP2', 'Hall B', 2, 1, 'SHOW1', 979), ('FP1', 'Hall A', 1, 1, 'SHOW1', 979)",
                "INSERT INTO sup_mast(key_id, custom_text2, active, show_id, type) VALUES('G1', '1,2,3', 1, 'SHOW1', 904)",
                invMast("sub_type, size_x, size_y", "9, 1000, 500"),
                invMast("sub_type, custom_text1, custom_text3", "11, '10,20,30', '40,50,60'"),
                invMast("sub_type, key_id, booth_no, custom_text1, size_x, size_y, updated",
                        "1, 'B1', '101', '0,0', 100, 100, '2026-08-01 09:30:00'"),
                invMast("sub_type, key_id, booth_no, custom_text1, size_x, size_y, group_key",
                        "1, 'B2', '102', '200,0', 100, 100, 'G1'"),
                invMast("sub_type, key_id, booth_no, custom_text1, size_x, size_y", "1, 'B3', '103', '400,0', 100, 100"),
                invMast("sub_type, key_id, custom_text1, size_x, size_y", "55, 'H1', '600,0', 100, 100"),
                "INSERT INTO con_parent VALUES('C1', 'Acme', 2, 1, 'SHOW1', 623, NULL)",
                "INSERT INTO con_detail VALUES('101', 1, 'SHOW1', 407, 'C1', 2)")));
        // Queued after the database, in the order the requests are expected.
        server.enqueue(new MockResponse().setBody(png.clone()));
        server.enqueue(new MockResponse().setBody(png));

        FloorPlanActivity activity = start();

        assertEquals("Hall A", activity.status.getText().toString());
        Bitmap drawn = ((BitmapDrawable) activity.image.getDrawable()).getBitmap();
        // The 1000 by 500 plan is drawn at a factor of 2.048, so 500 becomes 1024 here and 1000
        // becomes the 2048 width checked below.
        assertEquals(1024, drawn.getHeight());
        // Each sample is the centre of a 100-unit booth at y 50 scaled by 2.048: x 50, 250, 450
        // and 650 give 102, 512, 922 and 1331 (650 * 2.048 = 1331.2, 50 * 2.048 = 102.4).
        int[] centres = { drawn.getPixel(102, 102), drawn.getPixel(512, 102), drawn.getPixel(922, 102),
                drawn.getPixel(1331, 102) };
        // Expected: the sub_type 11 custom_text1 sold colour for B1, group G1's colour for unsold
        // B2, the custom_text3 colour for unsold B3, and the blue image for hotspot H1.
        int[] colours = { Color.rgb(10, 20, 30), Color.rgb(1, 2, 3), Color.rgb(40, 50, 60), Color.BLUE };
        for (int i = 0; i < colours.length; i++) {
            assertEquals("booth " + i, Integer.toHexString(colours[i]), Integer.toHexString(centres[i]));
        }
        File saved = new File(DbDownloadUtils.getThisShowFolder(context, SHOW), "FP1.png");
        // The stored stamp is the updated value given to booth B1.
        assertEquals("2026-08-01 09:30:00", KeyKeeper.getInstance(context).getFloorPlanDateTime());
        // Sets a known time on the saved image so that a rewrite by the next start would show up
        // as a change.
        saved.setLastModified(1000);

        // The second start shows the saved 2048-wide image and, per the next check, leaves the
        // file unwritten.
        assertEquals(2048, ((BitmapDrawable) start().image.getDrawable()).getBitmap().getWidth());
        assertEquals(1000, saved.lastModified());

        // Moves every inv_mast row in the attached SHOW_DB to a later updated time, which the
        // third start has to record as the new floor plan stamp.
        DatabaseHelper.getInstance(context).db.execSQL("UPDATE SHOW_DB.inv_mast SET updated = '2026-09-01 10:00:00'");
        start();
        assertEquals("2026-09-01 10:00:00", KeyKeeper.getInstance(context).getFloorPlanDateTime());
        // Three requests for three queued responses: the first was answered with the database and
        // the other two with the PNGs, so the starts asked for nothing beyond them.
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void saysWhenShowCannotBeHadOrHasNoFloorPlan() throws Exception {
        // A 404 for the first request makes the activity report the server problem; start waits
        // for that status, since no image will appear.
        server.enqueue(new MockResponse().setResponseCode(404));
        assertEquals("Problem reaching server domain", start("Problem reaching server domain").status.getText().toString());

        // A database holding only the config row and no floor plan rows gives the no-floor-plan
        // status.
        server.enqueue(new MockResponse().setBody(served(cfgDetail("http://pub", 2))));
        assertEquals("This show has no floor plan", start("This show has no floor plan").status.getText().toString());
    }
}
