package fun.elvodor.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "fun.elvodor.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "site";
  public static final int VERSION_CODE = 2080200;
  public static final String VERSION_NAME = "2.8.2";
  public static final String CHANNEL = "site";
  public static final String CLIENT_PLATFORM = "android";
}
