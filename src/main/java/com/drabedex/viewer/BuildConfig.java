package com.drabedex.viewer;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.drabedex.viewer.dev.debug";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "dev";
  public static final int VERSION_CODE = 163;
  public static final String VERSION_NAME = "0.1.163-debug";
  public static final String CATALOG_API_BASE_URL = System.getProperty("viewer.api.base", "https://www.service-host.example/api");
  public static final String VIEWER_ADMOB_APP_ID = "";
  public static final String VIEWER_ALLOWED_MARKETS = "US";
  public static final String VIEWER_CREATOR_CENTER_URL = "";
  public static final String VIEWER_PROMOTER_CENTER_URL = "";
  /** Share links live on the API host's origin (scheme and authority of the base URL). */
  public static final String VIEWER_SHARE_ORIGIN = CATALOG_API_BASE_URL.replaceFirst("^(https://[^/]+).*$", "$1");
  public static final boolean OVH_TEST_REWARD = false;
  public static final String OVH_REWARD_USER = "";
  public static final String TEST_CLEAR_EPISODE = "";
  public static final String APP_UPDATE_MANIFEST_URL = System.getProperty("viewer.update.manifest", "https://www.service-host.example/download/latest.json");
  public static final String NATIVE_AUTH_ENVIRONMENT = "production";
  public static final String NATIVE_APPROVAL_POLICY_VERSION = "v1-acceptance-approval";
}
