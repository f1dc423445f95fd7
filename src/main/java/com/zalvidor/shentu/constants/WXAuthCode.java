/*
 * Gives each login result a fixed int through value(), independent of declaration order.
 */
package com.zalvidor.shentu.constants;

// 微信登录结果, 传给游戏的 onWechatAuthResult
public enum WXAuthCode {

    SUCCESS(0),
    CANCEL(1),
    FAILURE(2),
    NO_APPID(3);

    private int value = 0;

    WXAuthCode(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }
}
