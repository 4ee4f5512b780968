package com.jalralor.showcase.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.jalralor.showcase.persistent.Database;

/**
 * The app's own database, with the current show database attached to it as SHOW_DB.
 */
public class DatabaseHelper {
    private static DatabaseHelper instance;

    public SQLiteDatabase db;
    private final Context context;

    private DatabaseHelper(Context context) {
        this.context = context;
        db = context.openOrCreateDatabase("showcase.db", Context.MODE_PRIVATE, null);
        reAttachShowDB();
    }

    /**
     * One helper per application.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new DatabaseHelper(application);
        }
        return instance;
    }

    /**
     * Detaches SHOW_DB when attached, then attaches the show database registered in Database.
     */
    public synchronized void reAttachShowDB() {
        for (Pair<String, String> attached : db.getAttachedDbs()) {
            if ("SHOW_DB".equals(attached.first)) {
                db.execSQL("DETACH DATABASE SHOW_DB");
            }
        }
        String path = Database.getInstance(context).getCurrentShowDatabase();
        if (!TextUtils.isEmpty(path)) {
            db.execSQL("ATTACH DATABASE ? AS SHOW_DB", new Object[] { path });
        }
    }
}
