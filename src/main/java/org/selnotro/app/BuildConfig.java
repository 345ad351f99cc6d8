package org.selnotro.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.selnotro.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1011801;
  public static final String VERSION_NAME = "0.22.0+1011801";
  public static final String FIRMWARE = "0.33.0";
  public static final boolean UPDATES = true;
}
