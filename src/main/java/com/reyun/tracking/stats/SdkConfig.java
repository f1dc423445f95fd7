/*
 * Holds process-wide SDK settings as public static non-final fields, so any code can read or
 * change them at runtime.
 */
package com.reyun.tracking.stats;

public class SdkConfig {
	public static boolean isDebug                   = false;
	public static String sdkVersion                 = "1.7.2";    // 表示当前sdk版本号
	public static String platform                   = "Android";
	public static boolean isEnabled                 = true;
	public static boolean isTestMode                = false;
	public static boolean isAutoReport              = true;      // 默认打开自动统计
}
