package com.sylazo.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String APPLICATION_ID = "com.sylazo.app";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "direct";

  public static final int VERSION_CODE = 7;

  public static final String VERSION_NAME = "2.3.1";

  public static final String STORE = "direct";
}
