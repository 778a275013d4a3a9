package de.elbevia.picapport.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.elbevia.picapport.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.5.60";
  public static final int VERSION_CODE = 41;
}
