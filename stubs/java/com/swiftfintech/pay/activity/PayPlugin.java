// Stand-in for the SwiftPass/WFT payment plug-in's PayPlugin. Billing stand-in: it opens UnifiedPay for result,
// which answers unpaid at once (the Intent extra "resultCode" is "cancel"), so AppActivity.onActivityResult gets it.
package com.swiftfintech.pay.activity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.swiftfintech.pay.bean.RequestMsg;

public class PayPlugin {
    private static final int REQUEST_CODE = 0x5f7;

    /**
     * Here msg is only logged, while the real plug-in starts a payment from it.
     */
    public static void unifiedH5Pay(Activity activity, RequestMsg msg) {
        Log.i("swiftpass", "unifiedH5Pay " + msg);
        activity.startActivityForResult(new Intent(activity, UnifiedPay.class), REQUEST_CODE);
    }
}
