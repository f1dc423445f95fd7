/*
 * Loads app settings from the config.xml asset into one shared Config object. Field initializers
 * are the defaults, and a setting only changes when its tag or attribute is found. Callers get the
 * object from getInstance() and should run parseXml(context) once before reading the getters,
 * which otherwise return the defaults. parseXml walks the pull-parser events: attributes on the
 * root element set the boolean flags and the oem value, and each known child tag sets one field
 * from its text. After parsing, the ClientVersion text is split into a list of URLs that is read
 * by index.
 */
package com.zalvidor.shentu.db;

import android.content.Context;

import com.zalvidor.shentu.util.Tools;

import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Config {
    private static Config instance = null;
    /**
     * Rebuilt only at the end of parseXml from clientVersionUrl, then read one entry at a time
     * through getClientVersionURL(int).
     */
    private ArrayList<String> clientVersionUrlList = new ArrayList<String>();
    private String clientVersionUrl = "";
    private String userProtocol = "";
    private String subAgentId = "";
    private String oem = "";
    private boolean isMulti = false;
    private boolean showContactUsBtn = true;
    private boolean requestFloatingWindowPermission = false;
    private int skin = 0;
    private String bgImage = "st_bg2";
    private String copyright = "审批文号：新广出审[2018]2069号 ISBN 978-7-498-05386-2 著作权人：示例互娱公司";
    private String privacy = "";

    private String subPackageId = "0";

    private String umengKey = "";
    private String umengChannel = "";
    private String reyunKey = "";
    private boolean useYidun = false;
    private String useDouyin = "0";
    private String gameServerApi = "http://api.game-vendor.example/gameserverapi.do";

    private Config() {}

    /**
     * Created on the first call; every later call returns the same object, so values set by
     * parseXml or the setters are seen by all callers.
     */
    public static Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    public String getCopyRight() {
        return this.copyright;
    }

    public String getClientVersionURL() {
        return clientVersionUrl;
    }

    /**
     * An index past the end gives "" instead of throwing; with two URLs loaded, index 2 returns
     * "".
     */
    public String getClientVersionURL(int index) {
        return this.clientVersionUrlList.size() > index ? this.clientVersionUrlList.get(index) : "";
    }

    public int getClientVersionUrlNum() {
        return this.clientVersionUrlList.size();
    }

    public String getUserProtocol() {
        return userProtocol;
    }

    public String getSubAgentID() {
        return subAgentId;
    }

    public boolean isMulti() {
        return isMulti;
    }

    public boolean showContactUsBtn() {
        return showContactUsBtn;
    }

    public boolean isRequestFloatingWindowPermission() {
        return requestFloatingWindowPermission;
    }

    public String getOem() {
        return oem;
    }

    public int getSkin() {
        return skin;
    }

    public String getBgImage() {
        return bgImage;
    }

    public String getPrivacy() {
        return privacy;
    }

    public String getSubPackageId() {
        return subPackageId;
    }

    public String getUmengKey() {
        return umengKey;
    }

    public String getUmengChannel() {
        return umengChannel;
    }

    public String getReyunKey() {
        return reyunKey;
    }

    public boolean isUseYidun() {
        return useYidun;
    }

    /**
     * Overwrites the parsed value; calling parseXml again would replace it if the SubAgentID tag
     * is present.
     */
    public void setSubAgentId(String id) {
        this.subAgentId = id;
    }
    public void setSubPackageId(String id) {
        this.subPackageId = id;
    }

    public String getUseDouyin() {
        return useDouyin;
    }

    public String getGameServerApi() {
        return gameServerApi;
    }

    /**
     * With a null context nothing is read and the URL list is left as it was.
     */
    public void parseXml(Context _context) {
        if (_context != null) {
            try {
                String strFileName = "config.xml";
                InputStream inputStream = _context.getAssets().open(strFileName);
                XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
                // Because the parser is namespace aware, attributes below are looked up with a
                // null namespace, which matches unprefixed attributes.
                xmlFactory.setNamespaceAware(true);
                XmlPullParser parser = xmlFactory.newPullParser();
                parser.setInput(inputStream, "UTF-8");
                int eventType = parser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;

                        case XmlPullParser.START_TAG:
                            String tag = parser.getName();
                            if (tag.equals("root")) {
                                // Each root flag changes only when its attribute is present, so an
                                // absent showContactUsBtn keeps its default true. Any value other
                                // than "1" turns the flag off.
                                String multi = parser.getAttributeValue(null, "isMulti");
                                if (multi != null) {
                                    this.isMulti = multi.equals("1");
                                }

                                // 是否显示联系我们的按钮
                                String show = parser.getAttributeValue(null, "showContactUsBtn");
                                if (show != null) {
                                    this.showContactUsBtn = show.equals("1");
                                }

                                // 是否申请android悬浮窗的权限
                                String request = parser.getAttributeValue(null, "requestFloatingWindowPermission");
                                if (request != null) {
                                    this.requestFloatingWindowPermission = request.equals("1");
                                }

                                String oem = parser.getAttributeValue(null, "oem");
                                // Unlike the flags, oem is reset to "" when the attribute is
                                // missing.
                                this.oem = (oem == null) ? "" : oem;

                            } else if (tag.equals("ClientVersion")) {
                                // Kept untrimmed, unlike most tags, and later handed as-is to
                                // splitUrlToList.
                                this.clientVersionUrl = parser.nextText();
                            } else if (tag.equals("UserProtocol")) {
                                this.userProtocol = parser.nextText().trim();
                            } else if(tag.equals("SubAgentID")) {
                                this.subAgentId = parser.nextText();
                            } else if(tag.equals("Skin")) {
                                // An empty Skin tag keeps the current value. Text that is not a
                                // number throws NumberFormatException, which the catch below
                                // handles, so tags after it are never read.
                                String skin = parser.nextText();
                                if (skin != null && !skin.isEmpty()) {
                                    this.skin = Integer.parseInt(skin);
                                }
                            } else if(tag.equals("BgImage")) {
                                String bgImage = parser.nextText();
                                // An empty BgImage resets to the default name rather than keeping
                                // an earlier value.
                                if (bgImage != null && !bgImage.isEmpty()) {
                                    this.bgImage = bgImage;
                                } else {
                                    this.bgImage = "st_bg2";
                                }
                            } else if(tag.equals("Privacy")) {
                                this.privacy = parser.nextText().trim();
                            } else if (tag.equals("SubPackageId")) {
                                this.subPackageId = parser.nextText().trim();
                            } else if (tag.equals("UMKey")) {
                                this.umengKey = parser.nextText().trim();
                            } else if (tag.equals("UMChannel")) {
                                this.umengChannel = parser.nextText().trim();
                            } else if (tag.equals("ReyunKey")) {
                                this.reyunKey = parser.nextText().trim();
                            } else if (tag.equals("UseYidun")) {
                                // Only the exact text "1", after trimming, enables this; anything
                                // else, including "true", disables it.
                                this.useYidun = parser.nextText().trim().equals("1");
                            } else if (tag.equals("UseDouyin")) {
                                // Stored as a string, so callers compare the text themselves.
                                this.useDouyin = parser.nextText().trim();
                            } else if (tag.equals("GameServerApi")) {
                                this.gameServerApi = parser.nextText().trim();
                            }
                            break;
                        default:
                            break;
                    }

                    // nextText() has already moved the parser to the matching end tag, so next()
                    // carries on after the element just read.
                    eventType = parser.next();
                }
                inputStream.close();
            } catch (Exception e) {
                Tools.printExceptionInfo(e);
            }
            // Runs even after an exception. The list is cleared first so that repeated calls do
            // not stack duplicate URLs.
            clientVersionUrlList.clear();
            Tools.splitUrlToList(clientVersionUrl,clientVersionUrlList);
        }
    }
}
