package com.braririo.service.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.braririo.service.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "nuwa";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.1.0.0";
  public static final boolean DEV_APP_AUTH = false;
  public static final boolean DEV_AUTH = false;
}
