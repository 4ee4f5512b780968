package com.jalralor.showcase.webservices.type;

import android.content.Context;

import com.jalralor.showcase.dbdownload.DbDownloadUtils;

/**
 * Addresses of the images that the show publishes under its public URL.
 */
public class ImageWebservices {
    private final Context context;

    private ImageWebservices(Context context) {
        this.context = context;
    }

    public static ImageWebservices getInstance(Context context) {
        return new ImageWebservices(context);
    }

    public String getHotSpotImage(String showKey, String boothKey) {
        // The public URL is looked up on every call, so SHOW_DB must be attached; with none found,
        // the address starts with "/hotspot/".
        return DbDownloadUtils.getPublicUrl(context, showKey) + "/hotspot/" + boothKey + ".png";
    }
}
