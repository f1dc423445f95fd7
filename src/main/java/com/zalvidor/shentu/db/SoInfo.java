/*
 * Describes the native game library from SoVersion.xml and checks library files on disk. parseXML
 * fills version, name, size, md5, CPU type and the url lists. needUpgrade compares the parsed
 * version with the one in SharedPreference and checks that the installed file exists. checkSo
 * validates a freshly downloaded copy under /temp/so against the parsed size and md5, while
 * checkLastSo validates the installed copy against the size and md5 kept in SharedPreference.
 * Paths include cpuType, so parseXML should run before any path or check.
 */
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

// SoVersion.xml: 游戏库 libcocos2dcpp.so 的版本, 大小, md5, cpu 类型和下载链接, 以及 TestSoVersion.xml 的链接
// (TestSoInfo 读同样格式的 TestSoVersion.xml)
public class SoInfo {
    private static SoInfo instance = null;
    private int version = 0;
    private String name = "";
    private long size = 0;
    private String md5 = "";
    /**
     * Used when the file has no CpuType tag, or parseXML has not run.
     */
    private String cpuType = "armeabi-v7a";
    private ArrayList<String> urlList = new ArrayList<String>();
    private ArrayList<String> testSoUrlList = new ArrayList<String>();

    protected SoInfo() {}

    public static SoInfo getInstance() {
        if (instance == null) {
            instance = new SoInfo();
        }
        return instance;
    }

    public void parseXML(File file) {
        // Only the url lists are reset; the other fields keep earlier values when a tag is
        // missing.
        urlList.clear();
        testSoUrlList.clear();
        try (InputStream is = new FileInputStream(file)) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(is, "UTF-8");
            // Tags are matched by name at any depth.
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if (tag.equals("Version")) {
                    // A non-numeric Version or Size throws and ends parsing, keeping the fields
                    // set before it.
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
                    // The text of one tag is handed to Tools.splitUrlToList, which adds its urls
                    // to the list.
                    Tools.splitUrlToList(parser.nextText(), urlList);
                } else if (tag.equals("TestSoVersionUrl")) {
                    Tools.splitUrlToList(parser.nextText(), testSoUrlList);
                }
            }
        } catch (Exception e) {
            Tools.printExceptionInfo(e);
        }
    }

    public boolean needUpgrade() {
        Activity activity = MainApplication.getInstance().getCurrentActivity();
        // Without a current activity the saved version is taken as "0".
        return isUpgrade(activity == null ? "0" : SharedPreference.getInstance().getSoVersion(activity));
    }

    // 版本号与上次保存的不同, 或保存的库文件不在了, 就要更新
    protected boolean isUpgrade(String savedVersion) {
        // Versions are compared as strings: saved "12" against parsed 13 means upgrade. So does
        // the same version with the installed file gone.
        return !savedVersion.equals(String.valueOf(version)) || !new File(getSoPath()).exists();
    }

    public String getSoPath() {
        return MainApplication.getInstance().getWritablePath() + "/so/" + cpuType + "/libcocos2dcpp.so";
    }

    public String getSoCachePath() {
        return MainApplication.getInstance().getWritablePath() + "/temp/so/" + cpuType + "/libcocos2dcpp.so";
    }

    // 检查下载到缓存的库文件
    public Constants.ErrorCode checkSo(long serverFileSize, long downFileSize) {
        // Passes the SO-specific error codes to the shared check.
        return checkFile(new File(getSoCachePath()), serverFileSize, downFileSize,
                Constants.ErrorCode.SO_NOT_EXIST, Constants.ErrorCode.SO_SIZE, Constants.ErrorCode.SO_MD5);
    }

    // 文件要在, 大小与控制文件和服务器的一致, md5 与控制文件的一致
    protected Constants.ErrorCode checkFile(File file, long serverFileSize, long downFileSize, Constants.ErrorCode notExist,
                                            Constants.ErrorCode sizeError, Constants.ErrorCode md5Error) {
        if (!file.exists()) {
            GlobalStatus.sCheckFailureErrorMessage = "错误具体信息: so文件不存在";
            return notExist;
        }
        // All three sizes must agree. Example: list size 1000, server 1000, downloaded 998 returns
        // sizeError.
        if (serverFileSize != downFileSize || downFileSize != size) {
            GlobalStatus.sCheckFailureErrorMessage = "错误具体信息:  so文件大小不对。控制文件中文件大小:" + size +
                    "   服务器文件大小:" + serverFileSize + "   实际文件大小:" + downFileSize;
            return sizeError;
        }
        String clientMD5 = MD5Util.getFileMD5(file);
        // A null md5 from MD5Util counts as a mismatch.
        if (clientMD5 == null || !clientMD5.equalsIgnoreCase(md5)) {
            GlobalStatus.sCheckFailureErrorMessage = "错误具体信息:  so文件MD5不对。控制文件中MD5:" + md5 +
                    "   实际文件MD5:" + clientMD5;
            return md5Error;
        }
        return Constants.ErrorCode.NULL;
    }

    // 检查上次保存的可用库文件 (大小和 md5 与保存的一致), 新库用不了时可以继续用它
    public Constants.ErrorCode checkLastSo(boolean isDownFailure, long serverFileSize) {
        Tools.log("checkLastSo downFailure = " + isDownFailure + " server size = " + serverFileSize);
        File file = new File(getSoPath());
        Activity activity = MainApplication.getInstance().getCurrentActivity();
        // Without an activity the saved values cannot be read, and this is reported as
        // SO_NOT_EXIST.
        if (!file.exists() || activity == null) {
            return Constants.ErrorCode.SO_NOT_EXIST;
        }
        // The file length in decimal text must equal the saved size string. isDownFailure and
        // serverFileSize are only logged.
        if (!String.valueOf(file.length()).equals(SharedPreference.getInstance().getSoSize(activity))) {
            return Constants.ErrorCode.SO_SIZE;
        }
        String clientMD5 = MD5Util.getFileMD5(file);
        if (clientMD5 == null || !clientMD5.equalsIgnoreCase(SharedPreference.getInstance().getSoMD5(activity))) {
            return Constants.ErrorCode.SO_MD5;
        }
        return Constants.ErrorCode.NULL;
    }

    public String getUrl(int index) {
        // An index past the end gives "".
        return index < urlList.size() ? urlList.get(index) : "";
    }

    public int getUrlNum() {
        return urlList.size();
    }

    public String getTestSoUrl(int index) {
        return index < testSoUrlList.size() ? testSoUrlList.get(index) : "";
    }

    public int getTestSoUrlNum() {
        return testSoUrlList.size();
    }

    public int getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public String getMD5() {
        return md5;
    }

    public String getCpuType() {
        return cpuType;
    }
}
