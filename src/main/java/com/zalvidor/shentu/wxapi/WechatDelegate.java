/*
 * Connects the app to WeChat and two other payment plugins, and everything in it is static. init
 * stores the activity, creates and registers the shared IWXAPI with GlobalStatus.WechatAPPID and
 * sets up the ipaynow plugin. Most other methods dereference this state, so init must run first.
 * The pay methods URL-decode an "a=b&c=d" order string into a map and pass its fields to the
 * WeChat SDK, PayPlugin or ipaynow. The share methods build SendMessageToWX requests. signIn
 * stores a random state that onAuthResponse later checks against the reply, which arrives through
 * the broadcasts onReceive handles.
 */
package com.zalvidor.shentu.wxapi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.ipaynow.plugin.api.IpaynowPlugin;
import com.swiftfintech.pay.activity.PayPlugin;
import com.swiftfintech.pay.bean.RequestMsg;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.PlatformSDK;
import com.zalvidor.shentu.R;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.constants.WXAuthCode;
import com.zalvidor.shentu.db.Config;
import com.zalvidor.shentu.ui.activity.AppActivity;
import com.zalvidor.shentu.util.Tools;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives broadcasts for three action strings (pay, auth, share); any other action is ignored.
 */
public class WechatDelegate extends BroadcastReceiver {
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";

	public static final int IMAGE_SIZE = 32768;
	
	/**
	 * Edge length in pixels of the square thumbnails built for shared images and webpages.
	 */
	private static final int THUMB_SIZE = 100;
	
	/**
	 * Stays null until init runs; only pay checks for null, so calling any other method that uses
	 * it first throws NullPointerException.
	 */
	private static IWXAPI wxApi;
	
	private static AppActivity mActivity;
	
	private static String mRefreshToken;
	
	/**
	 * Holds the state sent with the last signIn request; it is cleared only after a matching
	 * successful response.
	 */
	private static String mAuthState;
	
	private static IpaynowPlugin paynowplugin;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		String action = intent.getAction();
		Tools.log("WechatDelegate onReceive action = " + action);
		// Pay results are only logged here and nothing is forwarded to PlatformSDK.
		if("com.zalvidor.shentu.wechat.pay".equals(action)){
			PayResp response=new PayResp();
			response.fromBundle(bundle);
			switch (response.errCode) {
			case BaseResp.ErrCode.ERR_USER_CANCEL:	//user cancel the payment
				Tools.log("wechat pay cancel");
				break;
			case BaseResp.ErrCode.ERR_COMM: //payment fail
				Tools.log("wechat pay failure");
				break;
			case BaseResp.ErrCode.ERR_OK: //payment success
				Tools.log("wechat pay success");
				break;
			default:
				break;
			}
		}else if("com.zalvidor.shentu.wechat.auth".equals(action)){
			Tools.log("WechatDelegate wechat_auth");
			// The auth reply is passed on only when MainApplication reports getLoadSo() true;
			// otherwise it is dropped after logging.
			if (MainApplication.getInstance().getLoadSo()) {
				Tools.log("already load so");
				SendAuth.Resp response=new SendAuth.Resp();
				response.fromBundle(bundle);
				onAuthResponse(response);
			}else{
				Tools.log("not load so");
			}
		}else if("com.zalvidor.shentu.wechat.share".equals(action)){
			if (MainApplication.getInstance().getLoadSo()) {
				// Only a true result calls PlatformSDK.onWeChatShare; false is only logged.
				boolean success = bundle.getBoolean("wechat_share");
				if (success) {
					Tools.log("wechat share success");
					PlatformSDK.onWeChatShare(true);
				}else{
					Tools.log("wechat share false");
				}
			}
		}
	}
	
	public static void init(Activity ac){
		mActivity = (AppActivity) ac;
		// In multi mode the app id is replaced before the API is created, so both createWXAPI and
		// registerApp use the replaced value.
		if(Config.getInstance().isMulti()){
			GlobalStatus.WechatAPPID = "YOUR_WECHAT_APP_ID";
		}
    	wxApi = WXAPIFactory.createWXAPI(mActivity, GlobalStatus.WechatAPPID, true);
		wxApi.registerApp(GlobalStatus.WechatAPPID);
		paynowplugin = IpaynowPlugin.getInstance().init(ac);
	}

	public static boolean isWXAppInstalled() {
		return wxApi.isWXAppInstalled();
	}

	/**
	 * For example "appid=wx1&sign=abc" decodes and splits into appid to wx1 and sign to abc, and
	 * those map values fill the PayReq fields. Any field whose key is absent stays null.
	 */
	public static void pay(String orderInfo) {
		GlobalStatus.isWXMiniProgram = false;
		String orderinfo = null;
		// Null or empty input leaves orderinfo null, so the check below returns without sending
		// anything.
		if (orderInfo != null && !orderInfo.equals("")) {
			try {
				orderinfo = URLDecoder.decode(orderInfo, "UTF-8");
			} catch (Exception e) {
				Tools.printExceptionInfo(e);
				return;
			}
		}

		if (orderinfo == null || orderinfo.equals("")) {
			return;
		}

		PayReq req = new PayReq();
		Map<String, String> map = new HashMap<String, String>();
		String []infos = orderinfo.split("&");
		int i = 0;
		String key = "";
		String value = "";
		for(String info : infos) {
			// The split is at the first '=', so "a=b=c" gives key "a" and value "b=c". Segments
			// with no '=' are skipped, and a repeated key keeps its last value.
			i = info.indexOf("=");
			if (i < 0) {
				continue;
			}
			key = info.substring(0, i);
			value = info.substring(i + 1, info.length());
			Tools.log("key = " + key + " value = " + value);
			map.put(key, value);
		}
		req.appId = map.get("appid");
		req.partnerId = map.get("partnerid");
		req.packageValue = map.get("package");
		req.timeStamp = map.get("timestamp");
		req.prepayId = map.get("prepayid");
		req.nonceStr = map.get("noncestr");
		req.sign = map.get("sign");
		if (wxApi != null) {
			// Registers again with the appid taken from the order, which can differ from the id
			// registered in init.
			wxApi.registerApp(req.appId);
			wxApi.sendReq(req);
		}
	}

	/**
	 * Any exception while decoding, including one caused by null input, yields "", so callers only
	 * need to check for the empty string.
	 */
	private static String urlDecodeString(String orderInfo) {
		String orderinfo = "";
		try {
			orderinfo = URLDecoder.decode(orderInfo, "UTF-8");
		} catch (Exception e) {
			Tools.printExceptionInfo(e);
			return "";
		}

		if (orderinfo == null) {
			return "";
		}

		return orderinfo;
	}

	public static void miniProgramPay(String orderInfo) {
		String orderinfo = urlDecodeString(orderInfo);
		if (orderinfo.equals("")) {
			return;
		}

		Map<String, String> map = new HashMap<String, String>();
		String []infos = orderinfo.split("&");
		int i = 0;
		String key = "";
		String value = "";
		for(String info : infos) {
			i = info.indexOf("=");
			if (i < 0) {
				continue;
			}
			key = info.substring(0, i);
			value = info.substring(i + 1, info.length());
			map.put(key, value);
		}

		String appid = map.get("appid");
		// Creates a separate API object for the order's appid instead of using the shared wxApi.
		IWXAPI api = WXAPIFactory.createWXAPI(mActivity, appid);

        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = map.get("mini_programid");
		// For example orderid=7 and rechargeamount=6 give
		// "pages/pay/index?orderid=7&rechargeamount=6". A missing key is inserted as the text
		// "null".
		req.path = "pages/pay/index?orderid=" + map.get("orderid") + "&rechargeamount="+ map.get("rechargeamount");
		req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
		// Set just before sending; every other entry point resets this flag to false.
		GlobalStatus.isWXMiniProgram = true;
		api.sendReq(req);
	}
	
	public static void wftPay(final String orderInfo) {
		GlobalStatus.isWXMiniProgram = false;
		// The parsing and payment run later on the UI thread, so this method returns before the
		// order is even decoded.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String orderinfo = null;
				if (orderInfo != null && !orderInfo.equals("")) {
					try {
						orderinfo = URLDecoder.decode(orderInfo, "UTF-8");
					} catch (Exception e) {
						Tools.printExceptionInfo(e);
						return;
					}
				}
				if (orderinfo == null || orderinfo.equals("")) {
					return;
				}
				Tools.log("orderinfo = " + orderinfo);

				Map<String, String> map = new HashMap<String, String>();
				String []infos = orderinfo.split("&");
				int i = 0;
				String key = "";
				String value = "";
				for(String info : infos) {
					i = info.indexOf("=");
					// This parser is stricter than the one in pay: a segment with no '=' or
					// starting with '=' (for example "=x", where i is 0) aborts the whole payment.
					if (i > 0 && i < info.length()) {
						key = info.substring(0, i);
						value = info.substring(i + 1, info.length());
						Tools.log("key = " + key + " value = " + value);
						map.put(key, value);
					}else{
						Tools.log("orderinfo error  i <= 0");
						return;
					}
				}

				// Only token_id is read; without it the payment is silently skipped.
				if (map.get("token_id") != null) {
					RequestMsg msg = new RequestMsg();
					msg.setTokenId(map.get("token_id"));
					//微信公众账号支付
					msg.setTradeType(com.swiftfintech.pay.MainApplication.PAY_WX_WAP);

					PayPlugin.unifiedH5Pay(mActivity, msg);
				}
			}
		});
	}

	public static void wftMiniProgramPay(final String orderInfo) {
		GlobalStatus.isWXMiniProgram = false;
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String orderinfo = null;
				if (orderInfo != null && !orderInfo.equals("")) {
					try {
						orderinfo = URLDecoder.decode(orderInfo, "UTF-8");
					} catch (Exception e) {
						Tools.printExceptionInfo(e);
						return;
					}
				}
				if (orderinfo == null || orderinfo.equals("")) {
					return;
				}
				Tools.log("orderinfo = " + orderinfo);

				Map<String, String> map = new HashMap<String, String>();
				String []infos = orderinfo.split("&");
				int i = 0;
				String key = "";
				String value = "";
				for(String info : infos) {
					i = info.indexOf("=");
					if (i > 0 && i < info.length()) {
						key = info.substring(0, i);
						value = info.substring(i + 1, info.length());
						map.put(key, value);
						Tools.log("key = " + key + " value = " + value);
					}else{
						Tools.log("orderinfo error  i <= 0");
						return;
					}
				}
				String token_id = map.get("token_id");
				String appid = map.get("appid");
				String mini_programid = map.get("mini_programid");
				// All three values are required; if any is missing, nothing is sent and nothing is
				// logged.
				if (token_id != null && appid != null && mini_programid != null) {
					RequestMsg msg = new RequestMsg();
					msg.setTokenId(token_id);//消息token 必填
					msg.setAppId(appid);//微信公众号id必填
					msg.setMiniProgramId(mini_programid);//微信小程序Id必填
					// 预发环境：0；沙箱环境：1；正式环境：2
					msg.setMiniProgramType(2);
					msg.setTradeType(com.swiftfintech.pay.MainApplication.PAY_MINI_PROGRAM);
					Tools.log("miniProgram start pay");
					PayPlugin.unifiedH5Pay(mActivity, msg);
				}
			}
		});
	}

	public static void nowWapPay(final String orderInfo) {
		GlobalStatus.isWXMiniProgram = false;
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String orderinfo = null;
				if (orderInfo != null && !orderInfo.equals("")) {
					try {
						orderinfo = URLDecoder.decode(orderInfo, "UTF-8");
					} catch (Exception e) {
						Tools.printExceptionInfo(e);
						return;
					}
				}
				if (orderinfo == null || orderinfo.equals("")) {
					return;
				}
				Tools.log("orderinfo = " + orderinfo);
				// The activity is set as the result receiver before each payment starts.
				paynowplugin.setCallResultReceiver(mActivity);
				paynowplugin.pay(orderinfo);
			}
		});
	}

	public static void shareText(int share_type, String params) {
		GlobalStatus.isWXMiniProgram = false;
		// Sharing is skipped when no app id is configured; the same guard opens the other share
		// methods.
		if (GlobalStatus.WechatAPPID == null || GlobalStatus.WechatAPPID.isEmpty()) {
			return;
		}

		WXTextObject textobj = new WXTextObject();
		textobj.text = params;
		WXMediaMessage msgBase = new WXMediaMessage();
		msgBase.mediaObject = textobj;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction id is the shared text followed by the current time in milliseconds.
		req.transaction = buildTransaction(params);
		req.message = msgBase;

		// Any share_type other than 1 or 2 leaves scene at the request's default value.
		if(share_type == 1){ //分享给好友
			req.scene = SendMessageToWX.Req.WXSceneSession; // 聊天界面
        }else if(share_type == 2){ //分享到朋友圈
			req.scene  = SendMessageToWX.Req.WXSceneTimeline; // 朋友圈
        }
		wxApi.sendReq(req);	
	}

	public static void shareCapture(int share_type, String path) {
		GlobalStatus.isWXMiniProgram = false;
		if (GlobalStatus.WechatAPPID == null || GlobalStatus.WechatAPPID.isEmpty()) {
			return;
		}

		Tools.log("path = " + path);
		// Decoded at half width and height with 2 bytes per pixel, which keeps the logged size
		// small.
		Bitmap bmp = getRGB565Bitmap(path);
		Tools.log("after compress = " + String.valueOf(bmp.getByteCount() / 1024) + "K");
		WXImageObject imgObj = new WXImageObject(bmp);
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		
		// The thumbnail must be scaled before bmp is recycled, because createScaledBitmap reads
		// its pixels.
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
		bmp.recycle();
		// Passing true recycles thumbBmp once its JPEG bytes are written.
		msg.thumbData = bmpToByteArray(thumbBmp, true);
		Tools.log("thumbBmp data = " + String.valueOf(msg.thumbData.length / 1024) + "K");
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		if(share_type == 1){ //分享给好友
    		req.scene = SendMessageToWX.Req.WXSceneSession; // 聊天界面
        }else if(share_type == 2){ //分享到朋友圈
        	req.scene  = SendMessageToWX.Req.WXSceneTimeline; // 朋友圈
        }
		boolean res = wxApi.sendReq(req);
		if (res) {
			Tools.log("share capture success");
		}else {
			Tools.log("share capture false");
		}
	}

	public static void shareWebpage(int share_type, String url, String title, String desc) {
		GlobalStatus.isWXMiniProgram = false;
		if (GlobalStatus.WechatAPPID == null || GlobalStatus.WechatAPPID.isEmpty()) {
			return;
		}

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = desc;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		
		// The thumbnail comes from the bundled wechat_share drawable rather than from the page
		// itself.
		Bitmap bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.wechat_share);
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
		bmp.recycle();
		msg.thumbData = bmpToByteArray(thumbBmp, true);

		if(share_type == 1){ //分享给好友
    		req.scene = SendMessageToWX.Req.WXSceneSession; // 聊天界面
        }else if(share_type == 2){ //分享到朋友圈
        	req.scene  = SendMessageToWX.Req.WXSceneTimeline; // 朋友圈
        }
		wxApi.sendReq(req);
	}
	
	/**
	 * Encodes as JPEG at quality 100. Recycling happens after compress, so the bytes are already
	 * in the stream, but the caller must not use the bitmap afterwards when needRecycle is true.
	 */
	public static byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle) {  
	    ByteArrayOutputStream output = new ByteArrayOutputStream();  
	    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);  
	    if (needRecycle) {  
	        bitmap.recycle();  
	    }  
	      
	    byte[] result = output.toByteArray();  
	    try {  
	        output.close();  
	    } catch (Exception e) {  
	        Tools.printExceptionInfo(e);
	    }  
	  
	    return result;  
	}

	public static Bitmap getRGB565Bitmap(String pathName) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		options.inInputShareable = true;
		// For example a 2000x1000 file decodes to 1000x500, and at 2 bytes per pixel that is about
		// 1,000,000 bytes.
		options.inSampleSize = 2;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeFile(pathName, options);
	}
	
	private static String buildTransaction(final String type) {
	      // For example "img" at time 1700000000000 gives "img1700000000000"; a null type gives
	      // only the digits.
	      return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	public static void signIn() {
		GlobalStatus.isWXMiniProgram = false;
		// Only an empty app id reports NO_APPID; any other value sends a request.
		if ("".equals(GlobalStatus.WechatAPPID)) {
			PlatformSDK.onWechatAuthResult(WXAuthCode.NO_APPID.value(), "");
		}else{
			SendAuth.Req req = new SendAuth.Req();
			// The state is "shentu" followed by a 128-bit random number in hex. It is kept so the
			// reply can be matched to this request.
			mAuthState = "shentu" + new BigInteger(128, new SecureRandom()).toString(16);
			req.state = mAuthState;
			req.scope = "snsapi_base,snsapi_userinfo";
			wxApi.sendReq(req);
		}
	}
	
	/**
	 * Checks run in order: cancel, then any other error, then state mismatch, then success. Only
	 * success passes resp.code to PlatformSDK, and every other outcome passes "".
	 */
	public static void onAuthResponse(SendAuth.Resp resp) {
		if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
			//user cancelled the authorization
			PlatformSDK.onWechatAuthResult(WXAuthCode.CANCEL.value(), "");
		}else if (resp.errCode != BaseResp.ErrCode.ERR_OK) { //authorization failed
			 PlatformSDK.onWechatAuthResult(WXAuthCode.FAILURE.value(), "");
		}else if (mAuthState == null || !mAuthState.equals(resp.state)) {
			Tools.log("wx auth state mismatch");
			PlatformSDK.onWechatAuthResult(WXAuthCode.FAILURE.value(), "");
		}else{
			// Clearing the state makes a second delivery of the same reply fail the state check.
			mAuthState = null;
			Tools.log("wx auth success");
			PlatformSDK.onWechatAuthResult(WXAuthCode.SUCCESS.value(), resp.code);
		}
	}
}
