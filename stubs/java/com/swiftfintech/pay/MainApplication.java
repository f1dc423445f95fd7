// Stand-in for the SwiftPass/WFT payment plug-in's MainApplication: its trade-type constants and mini-program flag.
package com.swiftfintech.pay;

public class MainApplication {
    public static final String PAY_WX_WAP = "pay.weixin.wappay";
    public static final String PAY_MINI_PROGRAM = "pay.weixin.miniprogram";

    // 小程序支付进行中 (WXEntryActivity 见到它就交还给 UnifiedPay); 本替身从不打开微信, 故不置位
    public static boolean MINI_PROGRAM_TAG = false;
}
