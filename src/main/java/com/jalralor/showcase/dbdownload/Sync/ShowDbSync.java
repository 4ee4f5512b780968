/*
 * Brings the current show database up to date. It reads the show key and the stored
 * db_sync_number, posts them to the show service with a client key, and saves the zipped reply in
 * the show's folder as sync.zip. It then extracts sync.sql beside it and runs that file line by
 * line on the helper's database. A refused reply or a failed extraction ends in an IOException
 * before any SQL runs.
 */
package com.jalralor.showcase.dbdownload.Sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.jalralor.showcase.BuildConfig;
import com.jalralor.showcase.NewSync;
import com.jalralor.showcase.constant.Defines;
import com.jalralor.showcase.db.DatabaseHelper;
import com.jalralor.showcase.dbdownload.DbDownloadUtils;
import com.jalralor.showcase.persistent.KeyKeeper;
import com.jalralor.showcase.utils.Download;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import okhttp3.Response;

/**
 * Applies to the current show database the changes made after the stored db_sync_number.
 */
public class ShowDbSync {
    private final Context context;

    public ShowDbSync(Context context) {
        this.context = context;
    }

    /**
     * Downloads the sync file and runs each of its lines as SQL against the database that has
     * the show attached.
     */
    public void downloadSyncFile() throws IOException {
        KeyKeeper keyKeeper = KeyKeeper.getInstance(context);
        String showKey = keyKeeper.getShowKey();
        // With nothing stored, the default 0 is sent, which asks for the changes after 0 and not
        // for the whole database, which would be -1.
        int syncNumber = context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE)
                .getInt("db_sync_number", 0);
        String syncPath;
        // Client-app builds send BuildConfig.CLIENT_KEY; the others send the client key kept in
        // preferences.
        try (Response response = NewSync.getDbRequest(context,
                !Defines.isClientApps() ? keyKeeper.getClientKey() : BuildConfig.CLIENT_KEY,
                showKey, syncNumber)) {
            if (!response.isSuccessful()) {
                throw new IOException("Sync file not served: " + response.code());
            }
            // The body is read to the end here, inside the try, because closing the response ends
            // its stream; Download returns "" on any failure, which the check below turns into an
            // exception.
            syncPath = Download.downloadFile(response.body().source(),
                    new File(DbDownloadUtils.getThisShowFolder(context, showKey)), "sync.zip", "sync.sql");
        }
        if (TextUtils.isEmpty(syncPath)) {
            throw new IOException("Sync file not downloaded");
        }
        SQLiteDatabase db = DatabaseHelper.getInstance(context).db;
        try (BufferedReader reader = new BufferedReader(new FileReader(syncPath))) {
            // Each line goes to execSQL as one whole statement, so a statement split over lines
            // fails; the lines run outside a transaction, so when one throws, the lines before it
            // stay applied.
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.trim().isEmpty()) {
                    db.execSQL(line);
                }
            }
        }
    }
}
