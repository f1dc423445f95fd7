/*
 * Reads GameStartSetting.xml into an ordered key/value map and writes it back after GridWidth or
 * PackageName are set. parse takes the text of each direct child of root. The setters overwrite or
 * add entries, and save rewrites the whole file from the map, so settings read by parse that this
 * class never touches survive a save. Calling save without parse first writes only the values set
 * since.
 */
package com.zalvidor.shentu.db;

import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.util.FileUtil;
import com.zalvidor.shentu.util.Tools;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

// 游戏启动设置 /res/Setting/GameStartSetting.xml: <root> 下每个设置一个元素, 如 <GridWidth>48</GridWidth>
public class GameStartSetting {
    private static GameStartSetting instance = null;
    /**
     * LinkedHashMap keeps the file's element order on save; keys new to the file are written last.
     */
    private Map<String, String> settings = new LinkedHashMap<String, String>();

    private GameStartSetting() {}

    public static GameStartSetting getInstance() {
        if (instance == null) {
            instance = new GameStartSetting();
        }
        return instance;
    }

    private String getFilePath() {
        return MainApplication.getInstance().getWritablePath() + "/res/Setting/GameStartSetting.xml";
    }

    // 读取已有的设置 (官方资源里下发的), 保存时原样写回
    public void parse() {
        // Cleared first, so a missing file leaves no settings.
        settings.clear();
        File file = new File(getFilePath());
        if (!file.exists()) {
            return;
        }
        try (InputStream is = new FileInputStream(file)) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(is, "UTF-8");
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                // Depth 2 means children of root; deeper elements are skipped. A tag that repeats
                // keeps its last text.
                if (eventType == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                    String key = parser.getName();
                    settings.put(key, parser.nextText().trim());
                }
            }
        } catch (Exception e) {
            Tools.printExceptionInfo(e);
        }
    }

    public void setGridWidth(int width) {
        // Stored as decimal text, e.g. 48 becomes "48".
        settings.put("GridWidth", String.valueOf(width));
    }

    public void setPackageName(String packageName) {
        settings.put("PackageName", packageName);
    }

    public boolean save() {
        try {
            File file = FileUtil.createFile(getFilePath());
            FileOutputStream os = new FileOutputStream(file);
            XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
            serializer.setOutput(os, "utf-8");
            // The declaration is written with encoding utf-8 and standalone="yes".
            serializer.startDocument("utf-8", true);
            serializer.startTag(null, "root");
            for (Map.Entry<String, String> entry : settings.entrySet()) {
                serializer.startTag(null, entry.getKey());
                serializer.text(entry.getValue());
                serializer.endTag(null, entry.getKey());
            }
            serializer.endTag(null, "root");
            serializer.endDocument();
            os.flush();
            os.close();
            // True only after the whole document is written; any exception is logged and gives
            // false.
            return true;
        } catch (Exception e) {
            Tools.printExceptionInfo(e);
            return false;
        }
    }
}
