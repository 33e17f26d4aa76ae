package com.quavovik.admin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.quavovik.admin.demo";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "0.8.0-rc";
  // Field from build type: debug
  public static final String API_BASE_URL = "http://10.0.2.2:5080";
}
