package ru.bribeza.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ru.bribeza.android";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 53;
  public static final String VERSION_NAME = "1.1.2-event-dictionaries";
}
