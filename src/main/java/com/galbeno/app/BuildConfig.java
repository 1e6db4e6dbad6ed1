package com.galbeno.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.galbeno.app";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.19.0";
  public static final int VERSION_CODE = 36;
  public static final String AUTH_ORIGIN = "http://127.0.0.1:8080";
}
