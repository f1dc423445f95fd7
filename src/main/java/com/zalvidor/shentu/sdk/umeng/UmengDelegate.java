/*
 * Reports account and payment events to Umeng analytics through static methods. preInit and init
 * run only with a non-empty appKey, and each event method returns early when the activity is null
 * or hasKey is false. startPay sends a submit event and stores the order in static fields.
 * finishPay sends a finish event from those fields, clears userID, and then reports the amount to
 * UMGameAgent. A second finishPay without a new startPay therefore does nothing.
 */
package com.zalvidor.shentu.sdk.umeng;

import android.app.Activity;
import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.commonsdk.UMConfigure;
import com.zalvidor.shentu.util.Tools;

import java.util.HashMap;
import java.util.Map;

public class UmengDelegate {

	public static String appKey = "";
	public static String channel = "";
	/**
	 * This is a separate gate from appKey, and this class never sets it. The init methods check
	 * appKey only.
	 */
	public static boolean hasKey = false;

	public static void preInit(Context context) {
		if (null == appKey || appKey.isEmpty()) {
			return;
		}

		Tools.log("umeng preInit: " + appKey + " channel: " + channel);
		UMConfigure.preInit(context, appKey, channel);
		MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
	}

	public static void init(Context context) {
		if (null == appKey || appKey.isEmpty()) {
			return;
		}

		Tools.log("umeng init: " + appKey + " channel: " + channel);

		// Passes null as the push secret and enables process events after initializing.
		UMConfigure.init(context, appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, null);
		UMConfigure.setProcessEvent(true);
	}

	public static void reg(Activity activity, String uid) {
		if (null == activity || !hasKey) {
			return;
		}

		Tools.log("umeng reg userid = " + uid);

		Map<String, Object> regMap = new HashMap<String,Object>();
		regMap.put("userid", uid);
		// Events use "__"-prefixed ids with a map keyed by "userid"; createRole and login send the
		// same shape under other ids.
		MobclickAgent.onEventObject(activity,"__register",regMap);


		// reg and login both sign in the profile, but createRole does not.
		UMGameAgent.onProfileSignIn(uid);
	}

	public static void createRole(Activity activity, String uid) {
		if (null == activity || !hasKey) {
			return;
		}

		Tools.log("umeng create userid = " + uid);

		Map<String, Object> regMap = new HashMap<String,Object>();
		regMap.put("userid", uid);
		MobclickAgent.onEventObject(activity,"__create_role",regMap);
	}

	public static void login(Activity activity, String uid) {
		if (null == activity || !hasKey) {
			return;
		}

		Tools.log("umeng login user id = " + uid);

		Map<String, Object> regMap = new HashMap<String,Object>();
		regMap.put("userid", uid);
		MobclickAgent.onEventObject(activity,"__login",regMap);

		UMGameAgent.onProfileSignIn(uid);
	}

	/**
	 * Written by startPay and read by finishPay. Only userID is cleared afterwards, so the other
	 * three keep the last order's values.
	 */
	public static String userID;
	public static String orderNo;
	public static String itemName;
	public static String price;

	public static void startPay(Activity activity, String uid, String oId, String itemId, String amount) {
		if (null == activity || !hasKey) {
			return;
		}

		Tools.log("umeng startPay userid = " + uid);
		Tools.log("umeng startPay orderID = " + oId);
		Tools.log("umeng startPay item = " + itemId);
		Tools.log("umeng startPay amount = " + amount);

		Map<String, Object> beginPayMap = new HashMap<String,Object>();
		beginPayMap.put("userid", uid);
		beginPayMap.put("orderid", oId);
		beginPayMap.put("item", itemId);
		beginPayMap.put("amount", amount);
		MobclickAgent.onEventObject(activity,"__submit_payment", beginPayMap);

		userID = uid;
		orderNo = oId;
		itemName = itemId;
		price = amount;
	}

	public static void finishPay(Activity activity,int payType) {
		if (null == activity || !hasKey) {
			return;
		}

		if (userID == null || userID.isEmpty()) {
			return;
		}

		Tools.log("umeng finishPay userID = " + userID);

		Map<String, Object> successPayMap = new HashMap<String,Object>();
		successPayMap.put("userid", userID);
		successPayMap.put("orderid", orderNo);
		successPayMap.put("item", itemName);
		successPayMap.put("amount", price);
		MobclickAgent.onEventObject(activity,"__finish_payment", successPayMap);
		// userID is cleared before the amount is parsed, so the pending payment counts as finished
		// even if the parse below fails.
		userID = null;

		try {
			// price must be an integer string. Example: "6" gives pay(6, 600, payType). "6.00" or
			// null throws NumberFormatException, which is logged, so the finish event is still
			// sent but UMGameAgent.pay is skipped.
			int real_moneyAmount = Integer.parseInt(price) ;
			int virtual_currencyAmount = Integer.parseInt(price) * 100;

			UMGameAgent.pay(real_moneyAmount,virtual_currencyAmount, payType);
		}catch (Exception e){
			Tools.printExceptionInfo(e);
		}
	}
}
