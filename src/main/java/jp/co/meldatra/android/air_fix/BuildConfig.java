/**
 * The class that the Android build generates, as it is for a debug build.
 */
package jp.co.meldatra.android.air_fix;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "jp.co.meldatra.android.air_fix";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
