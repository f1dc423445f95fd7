/*
 * Process-wide state kept as public static fields with defaults: login settings, whether the
 * server list is encrypted, network status, resource paths and the chosen server. Any class can
 * read and write them; they start from these values each time the process starts.
 */
package com.zalvidor.shentu.constants;

import com.zalvidor.shentu.model.Server;

public class GlobalStatus {
    // 微信
    public static String WechatAPPID = "YOUR_WECHAT_APP_ID";
    public static boolean isWXMiniProgram = false;

    // ServerList.xml 是否加密
    public static boolean isEncryptServerList = true;

    // 网络状态, 由 PingUtil 定时探测
    public static boolean sNetworkCanUse = true;
    public static long sNetworkDelay = 0;

    // 文件校验失败的具体信息
    public static String sCheckFailureErrorMessage = "";

    // 资源路径
    public static String sOfficialPath = "";
    public static String sOfficialResourcePath = "";
    public static String sDownResourcePath = "";
    public static String sExtraPath = "";
    public static String sResourceType = "";

    // 当前选择的区服
    public static int sServerID = 0;
    public static String sServerName = "";
    public static String sGameID = "";
    public static String sGroupAppID = "";
    /**
     * null by default, before any server is chosen.
     */
    public static Server selectServer = null;

    // 是否进入游戏
    public static boolean sEnterGame = false;
}
