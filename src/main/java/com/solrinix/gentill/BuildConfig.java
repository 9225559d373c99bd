package com.solrinix.gentill;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solrinix.gentill";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 44142;
  public static final String VERSION_NAME = "4.41.42";
}
