/*
 * Gives each payment platform a fixed int code. value() returns the code, and equals(int) compares
 * it with a raw int. equals(int) is an overload, not an override of Object.equals.
 */
package com.zalvidor.shentu.constants;

public enum PayPlatformType {

    WECHAT(1),
    ALIPAY(2),
    WECHAT_MINI_WFT(3),
    WECHAT_NOW_PAY_WAP(4),
    WECHAT_MINI_PROGRAM(5),
    ALIPAY_NOW_PAY(6);

    private int value = 0;

    PayPlatformType(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }

    public boolean equals(int command) {
        if(this.value == command) return true;
        return false;
    }
}
