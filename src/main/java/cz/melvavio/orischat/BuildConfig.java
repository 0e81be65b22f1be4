package cz.melvavio.orischat;

/**
 * Automaticky generovaný kód BuildConfig.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "cz.melvavio.orischat";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.4.0";
  public static final int VERSION_CODE = 4;
  public static final String DEFAULT_SERVER_URL = "https://server.example";
}
