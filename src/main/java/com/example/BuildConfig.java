package com.example;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.aistudio.upmusic.kxvrtn";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 243;
  public static final String VERSION_NAME = "2.4.3";
  public static final String UPMUSIC_APK_SECRET = "";
  public static final String UPMUSIC_PANEL_BASE_URL = "https://panel.example/api/apk/v1/";
}
