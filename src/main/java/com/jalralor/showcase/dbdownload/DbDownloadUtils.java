package com.jalralor.showcase.dbdownload;

import android.content.Context;
import android.database.Cursor;

import com.jalralor.showcase.db.DatabaseHelper;

import java.io.File;

/**
 * Where each show's files live, and what the show database says about the show.
 */
public class DbDownloadUtils {

    /**
     * The show's folder under the app's files, made when missing.
     */
    public static String getThisShowFolder(Context context, String showKey) {
        File folder = new File(context.getFilesDir(), showKey);
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    public static String getThisShowDbPath(Context context, String showKey) {
        return new File(getThisShowFolder(context, showKey), "eshowMainDBiOS7.sqlite").getAbsolutePath();
    }

    /**
     * The show's public URL from the attached show database, or "" when it has none.
     */
    public static String getPublicUrl(Context context, String showKey) {
        String query = "Select cfg_detail.title from SHOW_DB.cfg_detail Where cfg_detail.show_id = ?"
                + " and cfg_detail.type = 308 and cfg_detail.active = 1 and cfg_detail.sub_type = 2";
        try (Cursor cursor = DatabaseHelper.getInstance(context).db.rawQuery(query, new String[] { showKey })) {
            return cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
        }
    }

    /**
     * Stores the user key as the show's application key; true when stored.
     */
    public static boolean resetApplicationKey(Context context, String showKey, String userKey) {
        return context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit()
                .putString("application_key_" + showKey, userKey).commit();
    }
}
