package io.nekohasekai.sfa;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "uk.kimoji.sync";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "other";
  public static final int VERSION_CODE = 72135;
  public static final String VERSION_NAME = "1.13.19-kimoji.34";
}
