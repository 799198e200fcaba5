package ru.fenvelio.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "ru.fenvelio.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.2.6";
  public static final int VERSION_CODE = 16;
  public static final boolean NOTIFICATION_DIAGNOSTICS = false;
}
