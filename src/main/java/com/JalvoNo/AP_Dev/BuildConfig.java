package com.JalvoNo.AP_Dev;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.garsaren.rpprd";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 133;
  public static final String VERSION_NAME = "1.0.0.133";
}
