/*
 * Wraps the HTProtect protection library in a process-wide singleton that holds the application
 * context. init must run first: it creates the instance once, starts HTProtect with the game id
 * and registers a YiDunInfoReceiver. The instance methods then forward role info and ioctl calls
 * using the stored context.
 */
package com.zalvidor.shentu.sdk.yidun;

import android.content.Context;

import com.netease.htprotect.HTProtect;
import com.zalvidor.shentu.util.Tools;

public class YiDunDelegate {

    private final Context context;
    /**
     * Set to true when the singleton is constructed, so it shows whether init has created the
     * instance.
     */
    public static boolean use = false;

    private static YiDunDelegate INSTANCE;

    private YiDunDelegate(Context context) {
        this.context = context.getApplicationContext();

        use = true;
    }

    /**
     * Throws IllegalArgumentException until init has created the instance.
     */
    public static YiDunDelegate getInstance() {
        if (INSTANCE == null) {
            throw new IllegalArgumentException("please call init method first");
        }

        return INSTANCE;
    }

    /**
     * The null checks guard only construction; HTProtect.init and receiver registration run on
     * every call, so a repeated init repeats both.
     */
    public static void init(Context context, String gameId) {
        if (INSTANCE == null) {
            synchronized (YiDunDelegate.class) {
                if (INSTANCE == null) {
                    INSTANCE = new YiDunDelegate(context);
                }
            }
        }

        HTProtect.init(context.getApplicationContext(), gameId);

        getInstance().registerInfoReceiver();
    }

    public void setRoleInfo(String roleId, String roleName, String roleAccount, String roleServer, String gameJson) {
        checkContext();
        Tools.log("YidunDelegate setYidunRoleInfo roleId:" + roleId + " roleName:" + roleName + " roleAccount:" + roleAccount + " roleServer:" + roleServer + " gameJson:" + gameJson);
        HTProtect.setRoleInfo(context, roleId, roleName, roleAccount, roleServer, gameJson);
    }

    /**
     * gamePlayId and sceneId only go to the log; ImpIoctl receives just the context.
     */
    public void setHTPImpIoctl(int gamePlayId, int sceneId) {

        Tools.log("setHTPImpIoctl gamePlayId:" + gamePlayId + " sceneId:" + sceneId);

        HTProtect.ImpIoctl(context);
    }


    public void registerInfoReceiver() {
        checkContext();
        HTProtect.registInfoReceiver(new YiDunInfoReceiver(context));
    }

    private void checkContext() {
        if (context == null) {
            throw new IllegalArgumentException("context is null!!!!!!");
        }
    }
}
