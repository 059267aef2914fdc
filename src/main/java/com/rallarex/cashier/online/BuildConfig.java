package com.rallarex.cashier.online;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.rallarex.cashier.online";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "1.16.0";
  public static final String CLOUD_URL = "https://cloud.example";
}
