package com.jalralor.showcase;

import android.content.Context;

import com.jalralor.showcase.constant.Defines;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Requests to the show service: the whole show database, or the sync file of the changes made
 * after a sync number.
 */
public class NewSync {
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * syncNumber -1 asks for the whole show database, N >= 0 for the changes after N; the body is
     * a zip holding one file.
     */
    public static Response getDbRequest(Context context, String clientKey, String showKey, int syncNumber)
            throws IOException {
        Request request = new Request.Builder()
                .url(Defines.INITIAL_WEB_SERVICES + clientKey)
                .post(new FormBody.Builder()
                        .add("show_key", showKey)
                        .add("sync_number", String.valueOf(syncNumber))
                        .build())
                .build();
        return client.newCall(request).execute();
    }
}
