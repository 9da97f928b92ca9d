package ru.dorridex.osdelivery;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ru.dorridex.osdelivery";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "flavorDelivery";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "3.30.141";
}
