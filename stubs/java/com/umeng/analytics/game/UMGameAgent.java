// Stand-in for Umeng's game analytics UMGameAgent (not served in a form that fits umeng common 9.8.9):
// hands on to MobclickAgent.
package com.umeng.analytics.game;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class UMGameAgent {

    public static void onProfileSignIn(String uid) {
        MobclickAgent.onProfileSignIn(uid);
    }

    // 付费事件, 由游戏界面上报 (context 取运行中的游戏 Activity)
    public static void pay(double money, double coin, int source) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("money", money);
        map.put("coin", coin);
        map.put("source", source);
        MobclickAgent.onEventObject(Cocos2dxActivity.getContext(), "__pay", map);
    }
}
