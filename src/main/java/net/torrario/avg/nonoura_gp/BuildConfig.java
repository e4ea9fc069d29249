package net.torrario.avg.nonoura_gp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.torrario.avg.nonoura_gp";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.02.1013";
  public static final int VERSION_CODE = 15;
}
