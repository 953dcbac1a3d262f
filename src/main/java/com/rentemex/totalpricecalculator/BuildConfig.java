package com.rentemex.totalpricecalculator;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.rentemex.totalpricecalculator";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Google_store";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.09";
}
