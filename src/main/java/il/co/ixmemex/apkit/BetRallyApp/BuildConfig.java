package il.co.ixmemex.apkit.BetRallyApp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.japan.sports.android";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "TenBetJapan";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "2.1";
}
