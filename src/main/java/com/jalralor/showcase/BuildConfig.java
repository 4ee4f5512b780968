package com.jalralor.showcase;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.jalralor.AACC";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "AACC";
  public static final int VERSION_CODE = 69963;
  public static final String VERSION_NAME = "6.9.963";
  public static final String CLIENT_KEY= "YOUR_CLIENT_KEY";
  public static final String PROJECT_ID = "YOUR_PROJECT_ID";
  public static final String TITLE = "Sample Events";
}
