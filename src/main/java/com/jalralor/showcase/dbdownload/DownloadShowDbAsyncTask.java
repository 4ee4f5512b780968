/*
 * Makes sure a show's database is on the device, downloading it when the file is missing or a
 * re-download is requested, and reports the result through two callbacks. preDelegate runs before
 * the background work, and postDelegate gets the ShowDbResponse after it. After a download, the
 * file gets a fixed name, is set as the current show database and is reattached. A sync number
 * from cfg_detail then goes into the GLOBAL preferences, and the show's public URL must be
 * non-empty. Runs that reach the end reset the application key and return the database path, while
 * failures return only an error message.
 */
package com.jalralor.showcase.dbdownload;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.jalralor.showcase.BuildConfig;
import com.jalralor.showcase.NewSync;
import com.jalralor.showcase.constant.Defines;
import com.jalralor.showcase.db.DatabaseHelper;
import com.jalralor.showcase.events.Event;
import com.jalralor.showcase.persistent.Database;
import com.jalralor.showcase.persistent.KeyKeeper;
import com.jalralor.showcase.utils.Download;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import okio.BufferedSource;

public class DownloadShowDbAsyncTask extends AsyncTask<Void, Void, ShowDbResponse> {
	private final AsyncPost postDelegate;
	private final AsyncPre preDelegate;

	private final Event event;
	private final boolean reDownload;

	/**
	 * Held weakly so the task does not keep a finished screen alive; a cleared reference ends the
	 * task with an error.
	 */
	private final WeakReference<Context> contextWeakReference;

	public DownloadShowDbAsyncTask(Context context,
	                               Event event,
	                               boolean reDownload,
	                               AsyncPre preDelegate,
	                               AsyncPost postDelegate) {
		this.event = event;
		this.reDownload = reDownload;
		contextWeakReference = new WeakReference<Context>(context);

		this.preDelegate = preDelegate;
		this.postDelegate = postDelegate;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// preDelegate is called with no null check, so one must be supplied; the same holds for
		// postDelegate in onPostExecute.
		preDelegate.processStart();
	}

	@Override
	protected ShowDbResponse doInBackground(Void... params) {
    Log.i("DOTest1", "DownloadShowDbAsync doInBackground() start");

    ShowDbResponse showDbResponse = new ShowDbResponse();
		Context context = contextWeakReference.get();
		if (context == null) {
			showDbResponse.setErrorMessage("The screen that asked for the show db is gone");
			return showDbResponse;
		}

		try {
			//If the file exists, we don't need to download
			String thisShowDbPath =
          DbDownloadUtils.getThisShowDbPath(context, event.getShowKey());
			File thisShowDbFile = new File(thisShowDbPath);

			// A missing file clears the path, so the download branch runs. For example, a first
			// run with reDownload false downloads, while an existing file with reDownload false
			// skips straight to the key reset.
			if (!thisShowDbFile.exists()) {
				thisShowDbPath = null;
			}

			if (thisShowDbPath == null || reDownload) {
				File showDbFolder =
						new File(DbDownloadUtils.getThisShowFolder(context, event.getShowKey()));

				// With no client key built into the app, the key saved in KeyKeeper is sent;
				// otherwise the built-in key is sent.
				okhttp3.Response response =
						NewSync.getDbRequest(context,
								!Defines.isClientApps()
										? KeyKeeper.getInstance(context).getClientKey()
										: BuildConfig.CLIENT_KEY,
								event.getShowKey(),
								-1);

				// A null or unsuccessful response returns an error, after closing the body if
				// there is one.
				if (response == null || !response.isSuccessful()) {
					showDbResponse.setErrorMessage("Problem reaching server domain");

					if (response != null && response.body() != null) {
						response.body().close();
					}

					return showDbResponse;
				}
				BufferedSource source = response.body().source();

				thisShowDbPath =
						Download.downloadFile(source, showDbFolder, "showDb.zip", "eshowMainDBiOS7.sqlite");
				// An empty path triggers a second attempt on the same source; if that is also
				// empty, the task ends with an error just below.
				if (TextUtils.isEmpty(thisShowDbPath)) {
					thisShowDbPath =
							Download.downloadFile(source, showDbFolder, "showDb.zip", "eshowMainDBiOS7.sqlite");
					if (TextUtils.isEmpty(thisShowDbPath)) {
						Log.i("DOTest1",
								"DownloadShowDbAsyncTask doInBackground() Error downloading database");
					}
				}

				if (response.body() != null) {
					response.body().close();
				}

        if (TextUtils.isEmpty(thisShowDbPath)) {
          showDbResponse.setErrorMessage("There is a problem download show db ");
          return showDbResponse;
        }

        // Renames the downloaded file to the fixed database name; for example ".../abc.sqlite"
        // becomes ".../eshowMainDBiOS7.sqlite". Every match is replaced, and if the
        // rename fails the original path is kept.
        String newPath = thisShowDbPath.replace(
            thisShowDbPath.substring(thisShowDbPath.lastIndexOf("/") + 1),
            "eshowMainDBiOS7.sqlite");

        File db = new File(thisShowDbPath);
        File destDb = new File(newPath);
        if (db.renameTo(destDb)) {
          thisShowDbPath = destDb.getAbsolutePath();
        }

				// The final path is registered as the current show database before the show
				// database is reattached.
				Database.getInstance(context.getApplicationContext())
								.setCurrentShowDatabase(thisShowDbPath);

        DatabaseHelper.getInstance(context.getApplicationContext()).reAttachShowDB();

        String query = "Select cast(cfg_detail.title as char(150)) title" +
            " from "
            + "SHOW_DB"
            + ".cfg_detail Where cfg_detail.show_id = ?"
            + " and cfg_detail.type = 308 and cfg_detail.active = 1 and cfg_detail.sub_type = 1 ";

        Cursor cfgDetail = null;

        try {
          cfgDetail = DatabaseHelper.getInstance(context).db.rawQuery(query,
              new String[] { KeyKeeper.getInstance(context).getShowKey() });

          if (cfgDetail.moveToFirst()) {
            String detailTitle =
                cfgDetail.getString(cfgDetail.getColumnIndex("title"));

            // One less than the second "|"-separated part is stored; for example, "abc|12" stores
            // 11. A bad or missing number throws and is caught, leaving the preference unchanged.
            if (!TextUtils.isEmpty(detailTitle) && detailTitle.contains("|")) {
              //we should set the db_sync_number in shared preferences
              String[] cfgDetailTitleStrings = detailTitle.split("\\|");

              int dbSyncNum = Integer.parseInt(cfgDetailTitleStrings[1]) - 1;
              SharedPreferences sp =
                  context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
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

        // An empty public URL is reported as an error with no path returned, even though the new
        // database is already registered and attached.
        if (TextUtils.isEmpty(DbDownloadUtils.getPublicUrl(context, event.getShowKey()))) {
          showDbResponse.setErrorMessage("Problem reaching server domain");
          return showDbResponse;
        }
			}

			// Runs whether or not a download happened; a failed reset is only logged, and the path
			// is still returned.
			if (!DbDownloadUtils.resetApplicationKey(context, event.getShowKey(),
					KeyKeeper.getInstance(context).getUserKey())) {
				Log.e("potential Error", "reset application key, some bookmark may be lost");
			}

			showDbResponse.setShowDbPath(thisShowDbPath);
		} catch (IOException e) {
			e.printStackTrace();

			showDbResponse.setErrorMessage("There is an error from file download");
		}

    Log.i("DOTest1", "DownloadShowDbAsync doInBackground() start");

    return showDbResponse;
	}

	@Override
	protected void onPostExecute(ShowDbResponse showDbResponse) {
		postDelegate.processFinish(showDbResponse);
	}

	/**
	 * Receives the task's result on the main thread.
	 */
	public interface AsyncPost {
		void processFinish(ShowDbResponse showDbResponse);
	}

	/**
	 * Called on the main thread before the background work starts.
	 */
	public interface AsyncPre {
		void processStart();
	}
}
