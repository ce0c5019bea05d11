package dst.net.droid;

/**
 * This class is automatically generated.
 * Do not modify this file.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dst.net.droid28";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "28.07";
  public static final int VERSION_CODE = 28007;
}
