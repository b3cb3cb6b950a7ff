package in.appear.client;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "appear.in.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "playstore";
  public static final int VERSION_CODE = 38;
  public static final String VERSION_NAME = "1.1.2";
  public static final boolean REPORTING_ENABLED = true;
  public static final String GIT_SHA = "bfabd941";
  public static final String BUILD_TIME = "2017-01-12T13:54Z";
}
