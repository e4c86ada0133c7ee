package top.cydatec.android.client;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "top.cydatec.android.client";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 81;

  public static final String VERSION_NAME = "1.9.9";
}
