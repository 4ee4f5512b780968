package com.jalralor.showcase.dbdownload;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The multi-sync of several shows; DOSwitchService asks whether it runs before it replaces a
 * show database.
 */
public class MultiSync2AsyncTask {
    private static final AtomicBoolean syncRunning = new AtomicBoolean(false);

    public static boolean isSyncRunning() {
        return syncRunning.get();
    }
}
