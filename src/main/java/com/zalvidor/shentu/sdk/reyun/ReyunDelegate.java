/*
 * Wraps the Reyun Tracking SDK in static methods and static fields. init runs only with a
 * non-empty appKey, while every other method checks hasKey, which this class never sets. setOrder
 * stores a pending order, and pay later reports it once and then clears it. Because of that, pay
 * without an earlier setOrder does nothing, and so does a second pay.
 */
package com.zalvidor.shentu.sdk.reyun;

import android.app.Application;

import com.reyun.tracking.sdk.Tracking;
import com.zalvidor.shentu.util.Tools;

public class ReyunDelegate {

    public static String appKey = "";
    /**
     * This is a separate gate from appKey; init ignores it, and every event method checks only it.
     */
    public static boolean hasKey = false;
    private static String transactionId = "";
    private static String paymentType = "";
    private static String currencyType = "";
    private static float currencyAmount = 0;

    public static void init(Application app) {
        if (null == appKey || appKey.isEmpty()) {
            return;
        }

        Tools.log("reyun init: " + appKey);

        // Every install reports this fixed channel id.
        String channelId = "_default_";
        Tracking.initWithKeyAndChannelId(app, appKey, channelId);
        Tracking.setEvent("invoke");
    }

    //用户注册
    public static void register(String userId) {
        if (!hasKey) {
            return;
        }

        Tools.log("reyunRegister = " + userId);

        Tracking.setRegisterWithAccountID(userId);
    }

    //用户登录后
    public static void login(String userId) {
        if (!hasKey) {
            return;
        }

        Tools.log("reyunLogin = " + userId);

        Tracking.setLoginSuccessBusiness(userId);
    }

    public static void pay() {
        if (!hasKey) {
            return;
        }
        Tools.log("********* reyun Pay ************ id = " + transactionId);

        // An empty transactionId means no pending order, which ensures each setOrder is reported
        // at most once.
        if (transactionId.isEmpty()) {
            return;
        }

        Tools.log("reyunPay amount = " + currencyAmount);
        Tracking.setPayment(transactionId, paymentType, currencyType, currencyAmount);

        transactionId = "";
        paymentType = "";
        currencyType = "";
        currencyAmount = 0;
    }

    public static void setOrder(String orderNo, String payType, String currency, float rmb) {

        if (!hasKey) {
            return;
        }

        // This logs the previous transactionId, because the log runs before the new order number
        // is stored.
        Tools.log("reyunSetOrder = " + transactionId + " amount = " + rmb + " float = " + rmb);

        transactionId = orderNo;
        paymentType = payType;
        currencyType = currency;
        currencyAmount = rmb;

        // The order is sent right away without the payment type; paymentType is used only later,
        // in pay.
        Tracking.setOrder(orderNo, currency, rmb);
    }

    public static void setEvent(String eventName) {

        if (!hasKey) {
            return;
        }

        Tools.log("reyunSetEvent");

        Tracking.setEvent(eventName);
    }
}
