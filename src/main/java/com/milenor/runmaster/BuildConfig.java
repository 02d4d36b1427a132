package com.milenor.runmaster;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.milenor.runmaster";
  public static final String BUILD_TYPE = "release";
  public static final String OPENWEATHER_API_KEY = "YOUR_OPENWEATHER_API_KEY";
  public static final String OSM_URL_OPENCYCLE_OUTDOOR_API_KEY = "YOUR_OPENCYCLE_API_KEY";
  public static final String OSM_URL_OPENCYCLE_TRANSPORT_DARK_API_KEY = "YOUR_OPENCYCLE_API_KEY";
  public static final int VERSION_CODE = 87;
  public static final String VERSION_NAME = "1.87";
}
