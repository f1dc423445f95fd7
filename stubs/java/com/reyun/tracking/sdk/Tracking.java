// Stand-in for the Reyun tracking SDK's Tracking: keeps every event in memory (Tracking.events, readable by tests)
// and logs it with the app key; init starts the battery and motion samplers of com.reyun.tracking.stats.
package com.reyun.tracking.sdk;

import android.app.Application;
import android.util.Log;

import com.reyun.tracking.stats.EventBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tracking {
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private static String appKey = "";

    private static void record(String event) {
        events.add(event);
        Log.i("Reyun", appKey + " " + event);
    }

    public static void initWithKeyAndChannelId(Application app, String key, String channelId) {
        appKey = key;
        record("init " + channelId);
        EventBuffer.start(app);
    }

    public static void setEvent(String eventName) {
        record("event " + eventName);
    }

    public static void setRegisterWithAccountID(String accountId) {
        record("register " + accountId);
    }

    public static void setLoginSuccessBusiness(String accountId) {
        record("login " + accountId);
    }

    public static void setPayment(String transactionId, String paymentType, String currencyType, float currencyAmount) {
        record("payment " + transactionId + " " + paymentType + " " + currencyType + " " + currencyAmount);
    }

    public static void setOrder(String orderId, String currencyType, float currencyAmount) {
        record("order " + orderId + " " + currencyType + " " + currencyAmount);
    }
}
