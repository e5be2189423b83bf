package com.cytalix.hub;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.cytalix.hub";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.1.10";
  public static final boolean PLAY_STORE = false;
  public static final String SERVER_URL = "https://app-portal.example";
}
