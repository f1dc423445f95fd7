package com.zalvidor.shentu.db;

import android.app.Activity;

import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.constants.Constants;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.util.MD5Util;
import com.zalvidor.shentu.util.Tools;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

// TestSoVersion.xml: 测试服 (clientno 不为 0) 用的游戏库
public class TestSoInfo {
    private static TestSoInfo instance = null;
    private int version = 0;
    private String name = "";
    private long size = 0;
    private String md5 = "";
    private String cpuType = "armeabi-v7a";
    private ArrayList<String> urlList = new ArrayList<String>();

    private TestSoInfo() {}

    public static TestSoInfo getInstance() {
        if (instance == null) {
            instance = new TestSoInfo();
        }
        return instance;
    }

    public void parseXML(File file) {
        urlList.clear();
        try {
            InputStream is = new FileInputStream(file);
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(is, "UTF-8");
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if (tag.equals("Version")) {
                    version = Integer.parseInt(parser.nextText().trim());
                } else if (tag.equals("Name")) {
                    name = parser.nextText().trim();
                } else if (tag.equals("Size")) {
                    size = Long.parseLong(parser.nextText().trim());
                } else if (tag.equals("MD5")) {
                    md5 = parser.nextText().trim();
                } else if (tag.equals("CpuType")) {
                    cpuType = parser.nextText().trim();
                } else if (tag.equals("SoUrl")) {
                    Tools.splitUrlToList(parser.nextText(), urlList);
                }
            }
            is.close();
        } catch (Exception e) {
            Tools.printExceptionInfo(e);
        }
    }

    // 版本号与上次保存的不同, 或库文件不在了, 就要更新
    public boolean isUpgradeTestSo(Activity activity) {
        String savedVersion = SharedPreference.getInstance().getTestSoVersion(activity);
        return !savedVersion.equals(String.valueOf(version)) || !new File(getSoPath()).exists();
    }

    public String getSoPath() {
        return MainApplication.getInstance().getWritablePath() + "/so/test/" + cpuType + "/libcocos2dcpp.so";
    }

    public Constants.ErrorCode checkTestSo(long serverFileSize, long downFileSize) {
        File file = new File(getSoPath());
        if (!file.exists()) {
            GlobalStatus.sCheckFailureErrorMessage = "错误具体信息: 测试so文件不存在";
            return Constants.ErrorCode.TEST_SO_NOT_EXIST;
        }
        if (serverFileSize != downFileSize || downFileSize != size) {
            GlobalStatus.sCheckFailureErrorMessage = "错误具体信息:  测试so文件大小不对。控制文件中文件大小:" + size +
                    "   服务器文件大小:" + serverFileSize + "   实际文件大小:" + downFileSize;
            return Constants.ErrorCode.TEST_SO_SIZE;
        }
        String clientMD5 = MD5Util.getFileMD5(file);
        if (clientMD5 == null || !clientMD5.equalsIgnoreCase(md5)) {
            GlobalStatus.sCheckFailureErrorMessage = "错误具体信息:  测试so文件MD5不对。控制文件中MD5:" + md5 +
                    "   实际文件MD5:" + clientMD5;
            return Constants.ErrorCode.TEST_SO_MD5;
        }
        return Constants.ErrorCode.NULL;
    }

    public String getUrl(int index) {
        return index < urlList.size() ? urlList.get(index) : "";
    }

    public int getUrlNum() {
        return urlList.size();
    }

    public int getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public String getMD5() {
        return md5;
    }

    public String getCpuType() {
        return cpuType;
    }
}
