package com.zalvidor.shentu.db;

import android.app.Activity;

import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.constants.Constants;

import java.io.File;

// TestSoVersion.xml: 测试服 (clientno 不为 0) 用的游戏库, 格式同 SoVersion.xml
public class TestSoInfo extends SoInfo {
    private static TestSoInfo instance = null;

    private TestSoInfo() {}

    public static TestSoInfo getInstance() {
        if (instance == null) {
            instance = new TestSoInfo();
        }
        return instance;
    }

    public boolean isUpgradeTestSo(Activity activity) {
        return isUpgrade(SharedPreference.getInstance().getTestSoVersion(activity));
    }

    @Override
    public String getSoPath() {
        return MainApplication.getInstance().getWritablePath() + "/so/test/" + getCpuType() + "/libcocos2dcpp.so";
    }

    public Constants.ErrorCode checkTestSo(long serverFileSize, long downFileSize) {
        return checkFile(new File(getSoPath()), serverFileSize, downFileSize,
                Constants.ErrorCode.TEST_SO_NOT_EXIST, Constants.ErrorCode.TEST_SO_SIZE, Constants.ErrorCode.TEST_SO_MD5);
    }
}
