package no.galdeto.basicasigns;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "galdeto.asign.inmarsat";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "SatelliteASIGN";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.2.6";
}
