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
import android.database.Cursor;

import com.jalralor.showcase.ShowDbFixture;
import com.jalralor.showcase.db.DatabaseHelper;
import com.jalralor.showcase.events.Event;
import com.jalralor.showcase.persistent.KeyKeeper;

import java.io.File;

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

    @Before
    public void setUp() throws Exception {
        server = ShowDbFixture.startServer();
        KeyKeeper.getInstance(context).setShowKey(SHOW);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private ShowDbResponse run() throws Exception {
        ShowDbResponse[] result = new ShowDbResponse[1];
        new DownloadShowDbAsyncTask(context, new Event(SHOW), false, () -> { }, r -> result[0] = r)
                .execute().get();
        shadowOf(getMainLooper()).idle();
        return result[0];
    }

    private File served(String... statements) {
        return create(new File(context.getCacheDir(), "served.sqlite"), statements);
    }

    @Test
    public void downloadsMissingDatabaseAndAttachesIt() throws Exception {
        server.enqueue(new MockResponse().setBody(zip(served(cfgDetail("a|42", 1), cfgDetail("http://pub", 2)))));

        ShowDbResponse response = run();

        assertNull(response.getErrorMessage());
        assertEquals(DbDownloadUtils.getThisShowDbPath(context, SHOW), response.getShowDbPath());
        try (Cursor cursor = DatabaseHelper.getInstance(context).db.rawQuery(
                "select title from SHOW_DB.cfg_detail where sub_type = 2", null)) {
            cursor.moveToFirst();
            assertEquals("http://pub", cursor.getString(0));
        }
        assertEquals(41, context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).getInt("db_sync_number", 0));
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("YOUR_CLIENT_KEY", request.getRequestUrl().queryParameter("client_key"));
        assertEquals("show_key=SHOW1&sync_number=-1", request.getBody().readUtf8());
    }

    @Test
    public void failsWhenServerRefusesOrShowHasNoPublicUrl() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        assertEquals("Problem reaching server domain", run().getErrorMessage());

        server.enqueue(new MockResponse().setBody(zip(served(cfgDetail("a|42", 1)))));
        ShowDbResponse response = run();
        assertEquals("Problem reaching server domain", response.getErrorMessage());
        assertNull(response.getShowDbPath());
    }

    @Test
    public void reusesExistingDatabaseWithoutAsking() throws Exception {
        String path = DbDownloadUtils.getThisShowDbPath(context, SHOW);
        create(new File(path));

        assertEquals(path, run().getShowDbPath());
        assertEquals(0, server.getRequestCount());
    }
}
