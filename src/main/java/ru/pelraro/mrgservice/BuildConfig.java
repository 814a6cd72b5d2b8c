package ru.pelraro.mrgservice;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ru.pelraro.mrgservice";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "regular";
  public static final int VERSION_CODE = 11160;
  public static final String VERSION_NAME = "3.8.122.11160";
}
