/*
 * Singleton with two halves. setClientVersion reads the installed package's version and names from
 * PackageManager, and parseXML reads the server's version file into a version code and four URL
 * lists. isNeedUpgrade compares the two codes, so both should have run before it is asked; the
 * indexed URL getters return an empty string past the end of their list.
 */
package com.zalvidor.shentu.db;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zalvidor.shentu.PlatformSDK;
import com.zalvidor.shentu.util.Tools;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

// 已安装客户端的信息, 以及 ClientVersion.xml: 最新客户端版本和各个链接列表
public class AppInfo {
    private static AppInfo instance = null;
    private int versionCode = 0;
    private String versionName = "";
    private String packageName = "";
    private String appName = "";

    private int serverVersionCode = 0;
    private ArrayList<String> appUrlList = new ArrayList<String>();
    private ArrayList<String> soVersionUrlList = new ArrayList<String>();
    private ArrayList<String> agentListUrlList = new ArrayList<String>();
    private ArrayList<String> oemSvrLstUrlList = new ArrayList<String>();

    private AppInfo() {}

    public static AppInfo getInstance() {
        if (instance == null) {
            instance = new AppInfo();
        }
        return instance;
    }

    // 读取已安装的版本号, 版本名, 包名和应用名
    public void setClientVersion(Activity activity) {
        try {
            PackageManager pm = activity.getPackageManager();
            packageName = activity.getPackageName();
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            versionCode = info.versionCode;
            // The installed version code is also copied to PlatformSDK.appVersion.
            PlatformSDK.appVersion = versionCode;
            // A null version name becomes "".
            versionName = info.versionName == null ? "" : info.versionName;
            appName = pm.getApplicationLabel(activity.getApplicationInfo()).toString();
        } catch (Exception e) {
            // On failure, fields set before the error keep their new values and the rest keep
            // their old ones; for example, an unknown package still sets packageName.
            Tools.printExceptionInfo(e);
        }
    }

    public void parseXML(File file) {
        // Everything is reset before reading, so a file that fails to open leaves zero and empty
        // lists, and one that fails midway keeps only what was read before the error.
        serverVersionCode = 0;
        appUrlList.clear();
        soVersionUrlList.clear();
        agentListUrlList.clear();
        oemSvrLstUrlList.clear();
        try (InputStream is = new FileInputStream(file)) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(is, "UTF-8");
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if (tag.equals("VersionCode")) {
                    // The trimmed text must be an integer; otherwise NumberFormatException ends
                    // the parse and keeps only what came before.
                    serverVersionCode = Integer.parseInt(parser.nextText().trim());
                } else if (tag.equals("AppUrl")) {
                    Tools.splitUrlToList(parser.nextText(), appUrlList);
                } else if (tag.equals("SoVersionUrl")) {
                    Tools.splitUrlToList(parser.nextText(), soVersionUrlList);
                } else if (tag.equals("AgentListUrl")) {
                    Tools.splitUrlToList(parser.nextText(), agentListUrlList);
                } else if (tag.equals("OemServerListUrl")) {
                    Tools.splitUrlToList(parser.nextText(), oemSvrLstUrlList);
                }
            }
        } catch (Exception e) {
            Tools.printExceptionInfo(e);
        }
    }

    public boolean isNeedUpgrade() {
        // Example: a server code of 12 against an installed 11 is true. With no file read, the
        // server code is 0, which gives false for any installed code of 0 or more.
        return serverVersionCode > versionCode;
    }

    public String getAppUrl(int index) {
        // An index past the end gives "": with 2 URLs, index 2 returns "".
        return index < appUrlList.size() ? appUrlList.get(index) : "";
    }

    public int getAppUrlNum() {
        return appUrlList.size();
    }

    public String getSoVersionUrl(int index) {
        return index < soVersionUrlList.size() ? soVersionUrlList.get(index) : "";
    }

    public int getSoVersionUrlNum() {
        return soVersionUrlList.size();
    }

    public String getAgentListUrl() {
        // Only the first agent-list URL is ever returned; "" when there is none.
        return agentListUrlList.size() > 0 ? agentListUrlList.get(0) : "";
    }

    public String getOemSvrLstUrl(int index) {
        return index < oemSvrLstUrlList.size() ? oemSvrLstUrlList.get(index) : "";
    }

    public int getOemNum() {
        return oemSvrLstUrlList.size();
    }

    public String getVersionName() {
        return versionName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }
}
