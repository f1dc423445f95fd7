/*
 * Receives callbacks from the WeChat SDK and turns them into app broadcasts, or simply closes
 * itself. onCreate builds a WeChat API handle from the app's WeChat id and passes it the launching
 * intent, which calls back onReq or onResp. onResp routes login and share results into broadcasts
 * and then finishes. A shared mini-program flag in GlobalStatus decides whether a failed hand-off
 * or a mini-program launch result just clears the flag and closes.
 */
package com.zalvidor.shentu.kuangbaostab.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.swiftfintech.pay.MainApplication;
import com.swiftfintech.pay.activity.UnifiedPay;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zalvidor.shentu.constants.GlobalStatus;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	private IWXAPI api;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the payment library's mini-program flag is set, the activity closes and hands
        // itself to UnifiedPay instead of the WeChat handler; returning here skips creating api.
        if(MainApplication.MINI_PROGRAM_TAG)
		{
			finish();
			UnifiedPay.sendTag(this);
			return;
		}
        
    	try {
    		api = WXAPIFactory.createWXAPI(this, GlobalStatus.WechatAPPID, false);
    		

            Intent intent = getIntent();
            // handleIntent returns false when the intent is not a WeChat callback; then only a
            // pending mini-program launch needs the screen closed.
            if(!api.handleIntent(intent, this)){
            	Log.d("shentu", "handle failure");
            	
            	if(GlobalStatus.isWXMiniProgram)
            	{
            		startGameActivityNoParam();
            	}
            }
		} catch (Exception e) {
			Log.d("shentu", "intent exception");
			e.printStackTrace();
		}
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the newest WeChat callback.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
	public void onReq(BaseReq req) {
    	Log.d("shentu", "WXEntryActivity on new intent");
	}

    @Override
	public void onResp(BaseResp resp) {
    	Log.d("shentu", "onResp type = " + String.valueOf(resp.getType()));
    	Log.d("shentu", "onResp code = " + String.valueOf(resp.errCode));
    	Log.d("shentu", "onResp err  = " + resp.errStr);
    	
    	switch (resp.getType()) {
        case ConstantsAPI.COMMAND_SENDAUTH:
        	// The cast holds because the response type is the login command.
        	SendAuth.Resp authResp = (SendAuth.Resp)resp;
        	onAuthResp(authResp);
            break;
            
        case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
        	onSendMsgToWX(resp);
            break;

        case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM:
        	startGameActivityNoParam();
        	break;
    	}
	}
    
	private void onAuthResp(SendAuth.Resp resp)
	{
		Log.d("shentu", "onAuthResp");
		
		Intent intent = new Intent();
		intent.setAction("com.zalvidor.shentu.wechat.auth");
		
		Bundle mBundle = new Bundle();
		resp.toBundle(mBundle);
		intent.putExtras(mBundle);
		
		sendBroadcast(intent);
		
		this.finish();
	}
	
	private void onSendMsgToWX(BaseResp resp)
	{
		Intent intent = new Intent();
		intent.setAction("com.zalvidor.shentu.wechat.share");
		
		Bundle mBundle = new Bundle();
		boolean value = false;
		
		// Only ERR_OK counts as a successful share; every other code, user cancel included, is
		// broadcast as false.
		switch(resp.errCode) {
		 case BaseResp.ErrCode.ERR_OK:
			 value = true;
			 break;
		}
		
		mBundle.putBoolean("wechat_share", value);
		intent.putExtras(mBundle);
		
		sendBroadcast(intent);
		
		this.finish();
	}
	
	private void startGameActivityNoParam()
	{
		// Clearing the shared flag means a later unhandled intent in onCreate no longer takes the
		// close-only path.
		GlobalStatus.isWXMiniProgram = false;
		finish();	
	}
}
