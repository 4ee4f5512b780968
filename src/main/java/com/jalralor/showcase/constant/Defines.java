package com.jalralor.showcase.constant;

import android.text.TextUtils;

import com.jalralor.showcase.BuildConfig;

/**
 * Static configuration shared by the app; the client key and title come from the build
 * configuration.
 */
public class Defines {
    /**
     * Current process version and database structure version
     */
    public static final String CLIENT_KEY_VALUE = BuildConfig.CLIENT_KEY;
    public static final String DB_VERSION_VALUE = "1.1";
    public static final String CODE_VERSION_VALUE = "1.0";
    public static final String APP_TITLE = BuildConfig.TITLE;

    /**
     * The client key is appended last, so this prefix must end with "&client_key=". The host
     * comes from the system property showcase.server, which points runs and tests at this machine.
     */
    public static final String INITIAL_WEB_SERVICES =
            System.getProperty("showcase.server", "https://s2.showservice.example") +
                    "/webservices/mobile/mobile_services_ios7.cfc?method=client_server&CODE_VERSION=" +
                    CODE_VERSION_VALUE + "&DB_VERSION=" +
                    DB_VERSION_VALUE +
                    "&client_key=";
    public static final String PROJECT_ID = BuildConfig.PROJECT_ID;



    /**
     * An empty client key means the app serves many clients and reads the key at runtime instead.
     */
    public static boolean isClientApps() {
        // true when a client key is built into the app
       return !TextUtils.isEmpty(CLIENT_KEY_VALUE);
    }
}
