package com.valtavia.app.aquastar;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.eden.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "EDEN";
  public static final int VERSION_CODE = 208;
  public static final String VERSION_NAME = "1.0.10";
  public static final boolean sensor_empty_icon = true;
}
