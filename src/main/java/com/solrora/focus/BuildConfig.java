package com.solrora.focus;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solrora.focus";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.0.7";
  public static final boolean ANALYTICS_CONFIGURED = true;
}
