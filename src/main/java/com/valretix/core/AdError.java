/*
 * Collects the SDK's numeric error codes, most with a matching English message constant. The first
 * digit groups them: negatives for unknown and internal faults, 1xxx for ad loading and showing,
 * 2xxx for initialization and setup, 3xxx for network, 4xxx for invalid calls and unavailable
 * platforms, 5xxx for configuration, server data and limits. A six-digit code refines a four-digit
 * one by adding two digits, as 3001 becomes 300101.
 */
package com.valretix.core;

public final class AdError {

  /**
   * Negative values stay clear of every positive range below, so they never collide with a grouped
   * code.
   */
  public static final int ERROR_CODE_UNKNOWN_ERROR = -1;
  public static final String ERROR_MSG_UNKNOWN_ERROR = "Unknown error!";

  /**
   * Internal error
   */
  public static final int ERROR_CODE_INTERNAL_ERROR = -2;
  public static final String ERROR_MSG_INTERNAL_ERROR = "Internal error!";

  /**
   * Success value at the base of the 1xxx range; it has no message constant, unlike the error
   * codes that follow.
   */
  public static final int CODE_OK = 1000;
  /**
   * Ad platform has no ads
   */
  public static final int ERROR_CODE_NO_AD = 1001;
  public static final String ERROR_MSG_NO_AD = "No AD ready.";

  /**
   * Ad show failed
   */
  public static final int ERROR_CODE_AD_SHOW_FAILED = 1002;
  public static final String ERROR_MSG_AD_SHOW_FAILED = "Ad show failed.";

  /**
   * AD platform initialization failed
   */
  public static final int ERROR_CODE_INITIALIZATION_FAILED = 2001;
  public static final String ERROR_MSG_INITIALIZATION_FAILED = "Initialization failed.";

  /*SDK 初始化失败*/
  public static final int ERROR_CODE_SDK_INITIALIZATION_FAILED = 2002;
  public static final String ERROR_MSG_SDK_INITIALIZATION_FAILED = "ValretixAds(SDK) initialize failed.";

  // 网络配置文件
  public static final int ERROR_CODE_NO_AD_CONFIG = 2003;
  public static final String ERROR_MSG_NO_AD_CONFIG = "No ads config.";

  public static final int ERROR_CODE_NO_AVAILABLE_PLATFORM = 2004;
  public static final String ERROR_MSG_NO_AVAILABLE_PLATFORM = "No available platform.";

  public static final int ERROR_CODE_BLOCK_ID_MISMATCH = 2005;
  public static final String ERROR_MSG_BLOCK_ID_MISMATCH = "Block id error(No found or mismatch).";
  public static final int ERROR_CODE_PLATFORM_INCLUDE_ERROR = 2006;
  /**
   * The trailing space lets text be appended straight after it to complete the sentence.
   */
  public static final String ERROR_MSG_PLATFORM_INCLUDE_ERROR = "Can not create the instance of platform ";

  /**
   * Network error
   */
  public static final int ERROR_CODE_NETWORK_ERROR = 3001;
  public static final String ERROR_MSG_NETWORK_ERROR = "Network error.";

  /**
   * Network disconnected
   */
  public static final int ERROR_CODE_NETWORK_DISCONNECT = 3002;
  public static final String ERROR_MSG_NETWORK_DISCONNECT = "Network disconnect";

  public static final int ERROR_CODE_NETWORK_TYPE_MISMATCH = 3003;
  public static final String ERROR_MSG_NETWORK_TYPE_MISMATCH = "Network type mismatch.";

  /**
   * These three refine 3001: appending 01, 02 and 03 to it gives 300101, 300102 and 300103, for
   * request, response and empty-body faults.
   */
  public static final int ERROR_CODE_HTTP_REQUEST_ERROR = 300101;
  public static final String ERROR_MSG_HTTP_REQUEST_ERROR = "HTTP request error.";
  public static final int ERROR_CODE_HTTP_RESPONSE_ERROR = 300102;
  public static final String ERROR_MSG_HTTP_RESPONSE_ERROR = "HTTP response error.";
  public static final int ERROR_CODE_EMPTY_RESPONSE = 300103;
  public static final String ERROR_MSG_EMPTY_RESPONSE = "Empty HTTP response.";

  /**
   * Invalid arguments in interface
   */
  public static final int ERROR_CODE_INVALID_ARGUMENTS = 4001;
  public static final String ERROR_MSG_INVALID_ARGUMENTS = "Invalid arguments.";

  /**
   * 4002 continues the 4xxx group, kept apart from the 2xxx setup codes though both concern
   * platforms.
   */
  public static final int ERROR_CODE_AD_PLATFORM_UNAVAILABLE = 4002;
  public static final String ERROR_MSG_AD_PLATFORM_UNAVAILABLE = "Ad platform is not available.";

  public static final int ERROR_CODE_INVALID_CONFIG = 5001;
  public static final String ERROR_MSG_INVALID_CONFIG = "Invalid config.";

  /**
   * 500101 to 500104 refine 5001 the same way; only 500101 has a message constant, the other three
   * have none here.
   */
  public static final int ERROR_CODE_SERVER_RESULT_ERROR = 500101;
  public static final String ERROR_MSG_SERVER_RESULT_ERROR = "Data error from server.";
  public static final int ERROR_CODE_NO_AVAILABLE_BLOCK = 500102;
  public static final int ERROR_CODE_NO_THIRD_PARTY_INFO = 500103;
  public static final int ERROR_CODE_NO_ADS_TRAFFIC_CONFIG = 500104;

  /**
   * Constants are grouped by prefix, not sorted by value, so 5002 follows 500104 and 500201 then
   * refines it.
   */
  public static final int ERROR_CODE_CONFIG_SYNTAX_ERROR = 5002;
  public static final String ERROR_MSG_CONFIG_SYNTAX_ERROR = "Syntax error in network configuration.";

  public static final int ERROR_CODE_SERVER_RESULT_EMPTY = 500201;
  public static final String ERROR_MSG_SERVER_RESULT_EMPTY = "Data returned from server is empty.";
  /**
   * Ad display limit reached
   */
  public static final int ERROR_CODE_DISPLAY_TIMES_EXCEEDED_LIMITS = 5003;
  public static final String ERROR_MSG_DISPLAY_TIMES_EXCEEDED_LIMITS = "The impressions is out of limits.";

  /**
   * 加载配置文件超时
   */
  public static final int ERROR_CODE_LOAD_CONFIG_TIMEOUT = 5004;
  public static final String ERROR_MSG_LOAD_CONFIG_TIMEOUT = "Load config timeout.";

  /**
   * 总开关被关闭了
   */
  public static final int ERROR_CODE_APP_CLOSE= 5005;
  public static final String ERROR_MSG_APP_CLOSE = "App state is closed.";

  /**
   * 广告位被关闭了
   */
  public static final int ERROR_CODE_BLOCK_CLOSE= 5006;
  public static final String ERROR_MSG_BLOCK_CLOSE = "Block state is closed.";
}
