package com.pl.ajoinfinity.gejanonsepolska;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pl.ajoinfinity.gejanonseworld";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "world";
  public static final int VERSION_CODE = 68;
  public static final String VERSION_NAME = "1.01.68";
}
