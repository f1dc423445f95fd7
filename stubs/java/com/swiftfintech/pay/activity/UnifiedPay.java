// Stand-in for the SwiftPass/WFT payment plug-in's UnifiedPay activity: finishes at once with an unpaid result
// (Intent extra "resultCode" = "cancel"). Must be declared in the manifest.
package com.swiftfintech.pay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.swiftfintech.pay.MainApplication;

public class UnifiedPay extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra("resultCode", "cancel");
        setResult(RESULT_CANCELED, data);
        finish();
    }

    // 微信小程序支付返回时由 WXEntryActivity 调用
    public static void sendTag(Activity activity) {
        MainApplication.MINI_PROGRAM_TAG = false;
    }
}
