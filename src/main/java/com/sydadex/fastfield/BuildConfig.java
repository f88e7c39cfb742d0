package com.sydadex.fastfield;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.assettracker.mobileforms";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "AssetTracker";
  public static final int VERSION_CODE = 113;
  public static final String VERSION_NAME = "3.0.4";
}
