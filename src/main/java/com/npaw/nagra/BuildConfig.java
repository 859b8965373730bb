package com.npaw.nagra;

public final class BuildConfig {

  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "7.2.19";
  public static final String LIBRARY_PACKAGE_NAME = "com.npaw.nagra";
  public static final String BUILD_TYPE = "release";
}
