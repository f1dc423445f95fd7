/*
 * The Application subclass. On creation it stores itself as the static instance, loads Config and
 * hands the configured keys to the two delegate classes, marking each as keyed when its key is
 * non-empty. It also keeps its own list of activities in the order they were added, which
 * getCurrentActivity and exitApp walk, and a device id that getUUID reads from, or writes to,
 * SharedPreference through the newest live activity.
 */
package com.zalvidor.shentu;

import android.app.Activity;
import android.app.Application;

import com.zalvidor.shentu.db.Config;
import com.zalvidor.shentu.db.SharedPreference;
import com.zalvidor.shentu.sdk.reyun.ReyunDelegate;
import com.zalvidor.shentu.sdk.umeng.UmengDelegate;

import java.util.ArrayList;
import java.util.UUID;

public class MainApplication extends Application {
    private static MainApplication instance = null;
    private ArrayList<Activity> activityList = new ArrayList<Activity>();
    private boolean isLoadSo = false;
    private String tempUUID = null;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until the framework has created the application and this line
        // has run.
        instance = this;
        Config.getInstance().parseXml(this);

        UmengDelegate.appKey = Config.getInstance().getUmengKey();
        UmengDelegate.channel = Config.getInstance().getUmengChannel();
        UmengDelegate.hasKey = !UmengDelegate.appKey.isEmpty();
        UmengDelegate.preInit(this);

        ReyunDelegate.appKey = Config.getInstance().getReyunKey();
        ReyunDelegate.hasKey = !ReyunDelegate.appKey.isEmpty();
    }

    public String getWritablePath() {
        return getFilesDir().getAbsolutePath();
    }

    public void addActivity(Activity activity) {
        // Duplicates are skipped, so an activity appears once however often it is added.
        if (!activityList.contains(activity)) {
            activityList.add(activity);
        }
    }

    public void finishActivity(Activity activity) {
        activityList.remove(activity);
        activity.finish();
    }

    // 最后一个还活着的界面
    public Activity getCurrentActivity() {
        // Walks from the newest entry back; finishing or destroyed activities are passed over but
        // stay in the list.
        for (int i = activityList.size() - 1; i >= 0; i--) {
            Activity activity = activityList.get(i);
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    // 关闭所有界面退出, 不调用 System.exit
    public void exitApp() {
        // Every tracked activity is told to finish, then the list is emptied; activities never
        // added are left alone.
        for (Activity activity : activityList) {
            activity.finish();
        }
        activityList.clear();
    }

    // 设备标识: 存在 SharedPreference 中, 没有时生成随机 UUID 保存
    public String getUUID() {
        Activity activity = getCurrentActivity();
        // With no live activity there is nothing to reach SharedPreference through, so a random id
        // is kept in memory; it stays the same for the life of the process but is not saved.
        if (activity == null) {
            if (tempUUID == null) {
                tempUUID = UUID.randomUUID().toString();
            }
            return tempUUID;
        }
        String uuid = SharedPreference.getInstance().getUUID(activity);
        if (uuid.isEmpty()) {
            uuid = SharedPreference.getInstance().getRandomUUID(activity);
        }
        // A new id is made only when both stored values are empty; it is written under both keys,
        // so later calls find it.
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            SharedPreference.getInstance().setRandomUUID(activity, uuid);
            SharedPreference.getInstance().setUUID(activity, uuid);
        }
        return uuid;
    }

    public void setLoadSo(boolean isLoadSo) {
        this.isLoadSo = isLoadSo;
    }

    public boolean getLoadSo() {
        return isLoadSo;
    }
}
