/*
 * Holds the app's fixed server addresses, catalog paths, local file names, a timeout and a feature
 * flag. The one method lets a system property replace the APK catalog server, so the catalog host
 * can change per device without rebuilding.
 */
package cn.fenvinor.toolbox.constant;

import android.text.TextUtils;

import cn.fenvinor.toolbox.util.SysPropUtils;

public class AppBuildConstant {
  public static final String BASE_URL = "https://service2.example";
  public static final String APK_VERSIONS = "/versions.json";
  public static final String APK_LIST = "/Apk/apps.json";

  /**
   * The APK catalog server: the system property persist.toolbox.apk_url when set, else the
   * catalog's own address.
   */
  public static String getApkServerUrl() {
    String url = SysPropUtils.getSystemProperty("persist.toolbox.apk_url");
    return TextUtils.isEmpty(url) ? "https://apk-service.example" : url;
  }

  /**
   * These match the last path segment of APK_VERSIONS and APK_LIST without the leading slash or
   * directory.
   */
  public static final String APK_VERSION_FILE_NAME = "versions.json";
  public static final String APK_FILE_NAME = "apps.json";

  public static final int REQUEST_TIME_OUT_SECOND = 10;
  /**
   * 是否支持推送账号
   */
  public static final boolean SUPPORT_PUSH_ACCOUNT_FLAG = false;
}
