/*
 * Runs DownloadShowDbAsyncTask against a MockWebServer and checks the ShowDbResponse that its
 * finish callback receives. A missing database is fetched and attached, and its sync number is
 * stored. A refused reply or a database without a public URL gives an error, and a collected
 * screen context gives an error with no request sent. An existing file is used without asking the
 * server.
 */
package com.jalralor.showcase.dbdownload;

import static android.os.Looper.getMainLooper;
import static com.jalralor.showcase.ShowDbFixture.SHOW;
import static com.jalralor.showcase.ShowDbFixture.cfgDetail;
import static com.jalralor.showcase.ShowDbFixture.create;
import static com.jalralor.showcase.ShowDbFixture.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;

import com.jalralor.showcase.ShowDbFixture;
import com.jalralor.showcase.db.DatabaseHelper;
import com.jalralor.showcase.events.Event;
import com.jalralor.showcase.persistent.KeyKeeper;

import java.io.File;
import java.lang.ref.WeakReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadShowDbAsyncTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MockWebServer server;
    /**
     * A one-element array lets the lambda in task store the callback's result; it is read only
     * after the main looper has run.
     */
    private final ShowDbResponse[] result = new ShowDbResponse[1];

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server on the configured port and has the show key SHOW1 stored.
        server = ShowDbFixture.startServer();
        KeyKeeper.getInstance(context).setShowKey(SHOW);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private ShowDbResponse run() throws Exception {
        return run(task(context));
    }

    private DownloadShowDbAsyncTask task(Context screen) {
        // The start callback does nothing, and the finish callback keeps the response for the test
        // to inspect.
        return new DownloadShowDbAsyncTask(screen, new Event(SHOW), false, () -> { }, r -> result[0] = r);
    }

    private ShowDbResponse run(DownloadShowDbAsyncTask task) throws Exception {
        // get() waits for the background work, then idling the main looper runs the finish
        // callback that fills result.
        task.execute().get();
        shadowOf(getMainLooper()).idle();
        return result[0];
    }

    private File served(String... statements) {
        return create(new File(context.getCacheDir(), "served.sqlite"), statements);
    }

    @Test
    public void downloadsMissingDatabaseAndAttachesIt() throws Exception {
        // The served database holds a sub_type 1 row and a sub_type 2 row; the second is the
        // public URL, whose absence the next test shows is an error.
        server.enqueue(new MockResponse().setBody(zip(served(cfgDetail("a|42", 1), cfgDetail("http://pub", 2)))));

        ShowDbResponse response = run();

        assertNull(response.getErrorMessage());
        assertEquals(DbDownloadUtils.getThisShowDbPath(context, SHOW), response.getShowDbPath());
        try (Cursor cursor = DatabaseHelper.getInstance(context).db.rawQuery(
                "select title from SHOW_DB.cfg_detail where sub_type = 2", null)) {
            cursor.moveToFirst();
            assertEquals("http://pub", cursor.getString(0));
        }
        // The test expects 41 to be stored when the served sub_type 1 row reads "a|42".
        assertEquals(41, context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).getInt("db_sync_number", 0));
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        // The client key travels in the URL's client_key parameter, while the form body asks for
        // the whole database with sync_number -1.
        assertEquals("YOUR_CLIENT_KEY", request.getRequestUrl().queryParameter("client_key"));
        assertEquals("show_key=SHOW1&sync_number=-1", request.getBody().readUtf8());
    }

    @Test
    public void failsWhenServerRefusesOrShowHasNoPublicUrl() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        assertEquals("Problem reaching server domain", run().getErrorMessage());

        // The second run overwrites result, and a served database lacking a sub_type 2 row gets
        // the same message as the 404 and no path.
        server.enqueue(new MockResponse().setBody(zip(served(cfgDetail("a|42", 1)))));
        ShowDbResponse response = run();
        assertEquals("Problem reaching server domain", response.getErrorMessage());
        assertNull(response.getShowDbPath());
    }

    @Test
    public void endsWithAnErrorWhenTheScreenIsGone() throws Exception {
        Context screen = new ContextWrapper(context);
        WeakReference<Context> gone = new WeakReference<>(screen);
        DownloadShowDbAsyncTask task = task(screen);
        screen = null;
        // This makes up to 50 collections 10 ms apart to clear the wrapper's last strong
        // reference; the expected error needs it to be gone.
        for (int i = 0; i < 50 && gone.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }

        assertEquals("The screen that asked for the show db is gone", run(task).getErrorMessage());
        // No request reached the server, so the task ended before asking for the database.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void reusesExistingDatabaseWithoutAsking() throws Exception {
        String path = DbDownloadUtils.getThisShowDbPath(context, SHOW);
        // create gives the file the fixture schema with no rows; the task still returns its path
        // and sends no request.
        create(new File(path));

        assertEquals(path, run().getShowDbPath());
        assertEquals(0, server.getRequestCount());
    }
}
