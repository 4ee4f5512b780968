/*
 * Runs DOSwitchService synchronously through Robolectric against a MockWebServer. One test checks
 * that a served database replaces the installed one and that the sync file requested next is
 * applied on top of it. The other checks that a reply that is not a zip leaves the installed file
 * in place.
 */
package com.jalralor.showcase.dbdownload;

import static com.jalralor.showcase.ShowDbFixture.SHOW;
import static com.jalralor.showcase.ShowDbFixture.cfgDetail;
import static com.jalralor.showcase.ShowDbFixture.create;
import static com.jalralor.showcase.ShowDbFixture.invMast;
import static com.jalralor.showcase.ShowDbFixture.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.jalralor.showcase.BuildConfig;
import com.jalralor.showcase.ShowDbFixture;
import com.jalralor.showcase.db.DatabaseHelper;
import com.jalralor.showcase.persistent.KeyKeeper;

import java.io.File;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DOSwitchServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void replacesShowDatabaseAndAppliesSyncFile() throws Exception {
        // ShowDbSync takes its show key from KeyKeeper, so the key is stored before the service
        // runs.
        KeyKeeper.getInstance(context).setShowKey(SHOW);
        File installed = create(new File(DbDownloadUtils.getThisShowDbPath(context, SHOW)),
                invMast("key_id, title", "'B1', 'old'"));
        ShowDbFixture.attach(context, installed);
        File served = create(new File(context.getCacheDir(), "served.sqlite"),
                cfgDetail("a|42", 1), invMast("key_id, title", "'B1', 'new'"));
        MockWebServer server = ShowDbFixture.startServer();
        // MockWebServer answers in queue order: first the whole database, then the sync zip, whose
        // one line appends " synced" to each title.
        server.enqueue(new MockResponse().setBody(zip(served)));
        server.enqueue(new MockResponse().setBody(zip("sync.sql",
                "UPDATE inv_mast SET title = title || ' synced';\n".getBytes())));

        Robolectric.buildIntentService(DOSwitchService.class, new Intent()
                .putExtra(DOSwitchService.CLIENT_KEY, BuildConfig.CLIENT_KEY)
                .putExtra(DOSwitchService.SHOW_KEY, SHOW)).create().handleIntent();

        // The first request, for the database, is taken and dropped so that the next one is the
        // sync request. Its sync_number of 42 matches the served database's sub_type 1 row "a|42".
        server.takeRequest();
        assertEquals("show_key=SHOW1&sync_number=42", server.takeRequest().getBody().readUtf8());
        server.shutdown();
        try (Cursor cursor = DatabaseHelper.getInstance(context).db.rawQuery(
                "select title from SHOW_DB.inv_mast", null)) {
            cursor.moveToFirst();
            // "new" shows the served file replaced the installed "old" one, and " synced" shows
            // the sync line ran against the re-attached SHOW_DB.
            assertEquals("new synced", cursor.getString(0));
        }
        SharedPreferences global = context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
        // Both the sync number taken from the served database and the app version are expected in
        // preferences once the service finishes.
        assertEquals(42, global.getInt("db_sync_number", 0));
        assertEquals(BuildConfig.VERSION_CODE, global.getInt("installed_version", 0));
    }

    @Test
    public void keepsOldDatabaseWhenDownloadFails() throws Exception {
        File installed = create(new File(DbDownloadUtils.getThisShowDbPath(context, SHOW)));
        MockWebServer server = ShowDbFixture.startServer();
        // This test expects a body that is not a zip to leave the installed file where it was.
        server.enqueue(new MockResponse().setBody("not a zip"));

        Robolectric.buildIntentService(DOSwitchService.class, new Intent()
                .putExtra(DOSwitchService.CLIENT_KEY, BuildConfig.CLIENT_KEY)
                .putExtra(DOSwitchService.SHOW_KEY, SHOW)).create().handleIntent();

        server.shutdown();
        assertTrue(installed.exists());
    }
}
