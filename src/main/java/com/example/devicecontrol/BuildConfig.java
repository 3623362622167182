package com.example.devicecontrol;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.devicecontrol";
  public static final String BUILD_TYPE = "pilot";
  public static final int VERSION_CODE = 22;
  public static final String VERSION_NAME = "0.18.0-pilot";
  public static final boolean ONLINE_SERVICE = true;
  public static final boolean PRIVATE_PILOT = true;
  public static final String API_BASE_URL = "https://backend.example/api/v1";
}
