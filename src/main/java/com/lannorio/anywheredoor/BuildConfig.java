package com.lannorio.anywheredoor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.lannorio.anywheredoor";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "0.2.3";
  public static final String AWD_ENVIRONMENT = "prod";
  public static final String RYBBIT_API_URL = "https://tracking.example/api/track";
  public static final String RYBBIT_API_KEY = "YOUR_RYBBIT_API_KEY";
  public static final String RYBBIT_SITE_ID = "YOUR_RYBBIT_SITE_ID";
}
