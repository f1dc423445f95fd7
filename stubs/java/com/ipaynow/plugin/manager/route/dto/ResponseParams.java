// Stand-in for the ipaynow payment plug-in's ResponseParams: the pay result handed to ReceivePayResult.
package com.ipaynow.plugin.manager.route.dto;

public class ResponseParams {
    // 00 成功, 01 失败, 02 取消, 03 未知
    public String respCode;
    public String errorCode;
    public String respMsg;
}
