package app.quasaza.android;

public final class BuildConfig {
  public static final String APPLICATION_ID = "app.quasaza.android";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "1.0.5";
  public static final String QUASAZA_SERVER_URL = "https://service.example";
  public static final String QUASAZA_SITE_URL = "https://service.example";
}
