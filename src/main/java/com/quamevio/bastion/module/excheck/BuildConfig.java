package com.quamevio.bastion.module.excheck;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final int CONTRACT_MIN = 1;
  public static final int CONTRACT_MAX = 1;

  public static final String APPLICATION_ID = "com.quamevio.bastion.module.excheck";
  public static final String BUILD_TYPE = "release";
  public static final String MODULE_ID = "excheck";
  public static final String VERSION_NAME = "1.0.2";
  public static final int VERSION_CODE = 10002;

  public static final String DEBUG_HOST_CERT_SHA256 = "";
}
