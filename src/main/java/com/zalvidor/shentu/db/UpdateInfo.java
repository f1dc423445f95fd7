package com.zalvidor.shentu.db;

import com.zalvidor.shentu.util.Tools;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.FileInputStream;
import java.io.InputStream;

// UpdateInfo.xml: 官方资源列表 full.txt 所在目录和资源文件所在目录 (相对 UpdateInfo.xml 所在目录)
public class UpdateInfo {
    private static UpdateInfo instance = null;
    private String mainMd5Dir = "";
    private String fullResUrl = "";

    private UpdateInfo() {}

    public static UpdateInfo getInstance() {
        if (instance == null) {
            instance = new UpdateInfo();
        }
        return instance;
    }

    public void parseXML(String path) {
        try (InputStream is = new FileInputStream(path)) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(is, "UTF-8");
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("MainMd5Dir")) {
                    mainMd5Dir = parser.nextText().trim();
                } else if (parser.getName().equals("FullResUrl")) {
                    fullResUrl = parser.nextText().trim();
                }
            }
        } catch (Exception e) {
            Tools.printExceptionInfo(e);
        }
    }

    public String getMainMd5Dir() {
        return mainMd5Dir;
    }

    public String getFullResUrl() {
        return fullResUrl;
    }
}
