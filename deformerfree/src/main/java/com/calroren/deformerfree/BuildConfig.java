package com.calroren.deformerfree;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calroren.deformer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 201089;
  public static final String VERSION_NAME = "2.1.8";
  public static final boolean IS_LITE = false;
  public static final boolean IS_PLUS = false;
}
