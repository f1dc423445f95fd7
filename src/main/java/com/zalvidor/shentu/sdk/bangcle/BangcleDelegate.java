package com.zalvidor.shentu.sdk.bangcle;

import com.bangcle.everisk.core.RiskStubAPI;
import com.zalvidor.shentu.util.Tools;

public class BangcleDelegate {
    private static BangcleDelegate instance = null;

    // 游戏登录后由 PlatformSDK.bangcleSetGuid 设置, 为 0 时不上报心跳
    public long guid = 0;

    private BangcleDelegate() {}

    public static BangcleDelegate getInstance() {
        if (instance == null) {
            instance = new BangcleDelegate();
        }
        return instance;
    }

    // 游戏界面启动时注册梆梆回调
    public void start() {
        Tools.log("bangcle register callback");
        RiskStubAPI.registerService(new BangcleCallBack());
    }
}
