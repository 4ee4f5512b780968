/*
 * Replaces one show's database with a fresh copy from the server, as an IntentService that reads a
 * client key and a show key from its Intent extras. A static flag, checked together with
 * MultiSync2AsyncTask, keeps a second run from starting while one is in progress. The downloaded
 * file takes the old database's path and the show database is reattached. A sync number read from
 * cfg_detail then goes into the GLOBAL preferences, ShowDbSync downloads its sync file, and the
 * installed version is set to the build's version code.
 */
package com.jalralor.showcase.dbdownload;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.jalralor.showcase.BuildConfig;
import com.jalralor.showcase.NewSync;
import com.jalralor.showcase.db.DatabaseHelper;
import com.jalralor.showcase.dbdownload.Sync.ShowDbSync;
import com.jalralor.showcase.persistent.KeyKeeper;
import com.jalralor.showcase.utils.Download;
import com.jalralor.showcase.utils.VersionUtilsKt;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import okio.BufferedSource;

public class DOSwitchService extends IntentService {
  public static final String CLIENT_KEY = "CLIENT_KEY";
  public static final String SHOW_KEY = "SHOW_KEY";

  /**
   * Static, so every instance of the service shares it; it is set at the start of a run and
   * cleared on each exit after that.
   */
  private static final AtomicBoolean serviceRunning = new AtomicBoolean(false);

  public DOSwitchService() {
    super("DOSwitchService");
  }

  @Override protected void onHandleIntent(Intent intent) {
    // Returns at once, without touching the flag, when this service or a MultiSync2AsyncTask sync
    // is already running.
    if (isServiceRunning() || MultiSync2AsyncTask.isSyncRunning()) {
      return;
    }

    serviceRunning.set(true);
    Log.i("DOTest1", "DOSwitchService onHandleIntent() start");

    String clientKey = intent.getStringExtra(CLIENT_KEY);
    String showKey = intent.getStringExtra(SHOW_KEY);

    File showDbFolder = new File(DbDownloadUtils.getThisShowFolder(this, showKey));

    okhttp3.Response response = null;

    try {
      Log.i("DOTest1", "DOSwitchService onHandleIntent() before getDbRequest");
      // An IOException leaves response null, and the check below treats that as a failure.
      response = NewSync.getDbRequest(this, clientKey, showKey, -1);
      Log.i("DOTest1", "DOSwitchService onHandleIntent() after getDbRequest");
    } catch (IOException e) {
      Log.i("DOTest1", "DOSwitchService onHandleIntent() getDbRequest qxception");
      e.printStackTrace();
    }

    // A failed request ends the run with the old database untouched, after closing any body and
    // clearing the flag.
    if (response == null || !response.isSuccessful() || response.body() == null) {
      if (response != null && response.body() != null) {
        response.body().close();
      }
      serviceRunning.set(false);
      return;
    }

    BufferedSource source = response.body().source();

    String downloadedDbPath =
        Download.downloadFile(source, showDbFolder, "doSwitchDb.zip", "doSwitchDb.sqlite");

    // An empty path triggers one more attempt with the same source and file names; if that is also
    // empty, the run goes on with no download.
    if (TextUtils.isEmpty(downloadedDbPath)) {
      //try the download one more time
      downloadedDbPath =
          Download.downloadFile(source, showDbFolder, "doSwitchDb.zip", "doSwitchDb.sqlite");
      if (TextUtils.isEmpty(downloadedDbPath)) {
        Log.i("DOTest1", "DOSwitchService onHandleIntent() Error downloading database");
      }
    }

    if (response.body() != null) {
      response.body().close();
    }

    String oldDbPath = DbDownloadUtils.getThisShowDbPath(this, showKey);
    File oldDb = new File(oldDbPath);

    boolean oldDbDeleted = false;
    // With no old database at this path, the downloaded file stays where Download put it, and the
    // run goes on to the query and the sync.
    if (oldDb.exists()) {
      // A failed download keeps the old database in place.
      if (TextUtils.isEmpty(downloadedDbPath)) {
        serviceRunning.set(false);
        return;
      }

      // If the delete fails, the download is not moved and the run goes on with the old file in
      // place.
      oldDbDeleted = oldDb.delete();

      File downloadedDb = new File(downloadedDbPath);
      // The download is renamed to the old path only after a successful delete; a failed rename
      // ends the run, as there is no database to reattach or sync.
      if (oldDbDeleted && downloadedDb.exists()) {
        if (!downloadedDb.renameTo(oldDb)) {
          serviceRunning.set(false);
          return;
        }
        DatabaseHelper.getInstance(this).reAttachShowDB();
      }
    }

    String query = "Select cast(cfg_detail.title as char(150)) title" +
        " from "
        + "SHOW_DB"
        + ".cfg_detail Where cfg_detail.show_id = ?"
        + " and cfg_detail.type = 308 and cfg_detail.active = 1 and cfg_detail.sub_type = 1 ";

    Cursor cfgDetail = null;

    try {
      // The show key bound here comes from KeyKeeper, not from the Intent extra.
      cfgDetail = DatabaseHelper.getInstance(this)
          .db
          .rawQuery(query, new String[] { KeyKeeper.getInstance(this).getShowKey() });

      if (cfgDetail.moveToFirst()) {
        String detailTitle =
            cfgDetail.getString(cfgDetail.getColumnIndex("title"));

        // The title is split on "|" and its second part is stored as is; for example, "abc|12"
        // stores 12. A missing or non-numeric second part throws and is caught below, so nothing
        // is stored.
        if (!TextUtils.isEmpty(detailTitle) && detailTitle.contains("|")) {
          //we should set the db_sync_number in shared preferences
          String[] cfgDetailTitleStrings = detailTitle.split("\\|");

          int dbSyncNum = Integer.parseInt(cfgDetailTitleStrings[1]);
          SharedPreferences sp = getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
          sp.edit().putInt("db_sync_number", dbSyncNum).apply();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cfgDetail != null) {
        cfgDetail.close();
      }
    }

    try {
      // A failed sync-file download is only logged; reattaching and recording the version still
      // happen.
      new ShowDbSync(this).downloadSyncFile();
    } catch (IOException e) {
      e.printStackTrace();
    }

    DatabaseHelper.getInstance(this).reAttachShowDB();
    VersionUtilsKt.setInstalledVersion(this, BuildConfig.VERSION_CODE);

    serviceRunning.set(false);

    Log.i("DOTest1", "DOSwitchService onHandleIntent() finish");
  }

  public static boolean isServiceRunning() {
    return serviceRunning.get();
  }
}
