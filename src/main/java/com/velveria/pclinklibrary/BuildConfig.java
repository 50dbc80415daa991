package com.velveria.pclinklibrary;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.velveria.pclinklibrary";
  public static final String BUILD_TYPE = "release";
}
