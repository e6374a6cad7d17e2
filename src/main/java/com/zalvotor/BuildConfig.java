package com.zalvotor;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.zalvotor";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
  public static final String GOOGLE_REDIRECT_URI = "com.googleusercontent.apps.YOUR_GOOGLE_CLIENT_ID:/oauth2redirect";
}
