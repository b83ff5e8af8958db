package jp.co.cyvatro.sbitoshinapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.cyvatro.fundrsv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "product";
  public static final int VERSION_CODE = 124002;
  public static final String VERSION_NAME = "1.2.40";
}
