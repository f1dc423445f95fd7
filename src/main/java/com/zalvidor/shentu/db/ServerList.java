/*
 * Keeps the game server list and a set of website string settings in memory, loaded from and
 * written back to res/Setting/ServerList.xml under the application's writable path. One lazily
 * created instance holds two lists of server entry strings and a key/value map. parseXml fills
 * them once from the file, callers read or replace them through the accessors, and saveXml
 * rewrites the whole file from the current state. The file may be plain XML or an encoded form
 * marked by a YPK1 prefix. decrypt turns either form into a readable stream for the parser, and
 * encrypt converts the freshly written plain file into the encoded form when
 * GlobalStatus.isEncryptServerList is set.
 */
package com.zalvidor.shentu.db;

import android.util.Base64;

import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.sdk.reyun.ReyunDelegate;
import com.zalvidor.shentu.sdk.umeng.UmengDelegate;
import com.zalvidor.shentu.util.FileUtil;
import com.zalvidor.shentu.util.RC4;
import com.zalvidor.shentu.util.Tools;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class ServerList {
    private static ServerList instance = null;
    /**
     * Server entries read from vec elements outside the jump-server data block. saveXml writes
     * these, or a single default entry when the list is empty.
     */
    private ArrayList<String> mServerInfos = new ArrayList<String>();
    /**
     * Website settings keyed by the data element's name attribute. They are filled from non-bool
     * data elements inside the website group and written back as string entries.
     */
    private Map<String, String> mWebsiteMap = new HashMap<String, String>();
    /**
     * Entries from vec elements that follow the data element named m_JumpServerInfo. They are
     * written to the file only when the list is non-empty.
     */
    private ArrayList<String> mJumpServerInfos = new ArrayList<String>();
    /**
     * Set only after a parse reaches the end of the document, so a missing or unreadable file
     * leaves it false and a later parseXml call tries again.
     */
    private boolean mIsParsedXml = false;
    
    private ServerList() {}
    
    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static ServerList getInstance () {
        if (instance == null) {
            instance = new ServerList();
        }
        return instance;
    }
    
    /**
     * Empties both server lists but keeps the website map and the parsed flag, so a following
     * parseXml call does not refill them.
     */
    public void clear() {
        this.mServerInfos.clear();
        this.mJumpServerInfos.clear();
    }
    
    /**
     * Adds or overwrites a website setting; the change reaches the file only on the next saveXml.
     */
    public void changeMapValue(String key, String value) {
        this.mWebsiteMap.put(key, value);
    }

    /**
     * Returns null for a key that was never parsed or set.
     */
    public String getMapValue(String key) {
        return this.mWebsiteMap.get(key);
    }

    /**
     * Returns the live list, so changes a caller makes to it are exactly what saveXml writes.
     */
    public ArrayList<String> getServerInfos() {
        return mServerInfos;
    }
    
    /**
     * Replaces the list reference, so a later parse appends to the list passed in here.
     */
    public void setServerInfos(ArrayList<String> serverInfos) {
        this.mServerInfos = serverInfos;
    }
    
    public void setJumpServerInfos(ArrayList<String> jumpServerInfos) {
        this.mJumpServerInfos = jumpServerInfos;
    }
    
    /**
     * Appends to the current lists and map without clearing them first. Once mIsParsedXml is true,
     * any later call does nothing.
     */
    public void parseXml () {
        if (!this.mIsParsedXml) {
            try {
                String pszFilePath = MainApplication.getInstance().getWritablePath() + "/res/Setting/ServerList.xml";
                File file = new File(pszFilePath);
                // With no file there is nothing to load, and the parsed flag stays false.
                if (file.exists()) {
                    InputStream is = this.decrypt(file);
                    // decrypt returns null after a read or decode failure, which also leaves the
                    // flag unset.
                    if (is == null) {
                        return;
                    }
                    
                    XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
                    xmlFactory.setNamespaceAware(true);
                    XmlPullParser xpp = xmlFactory.newPullParser(); // 创建一XML解析器
                    xpp.setInput(is, "UTF-8"); // 输入流
                    
                    int eventType = xpp.getEventType();
                    // isWebSite is true from the start of a group named website until the end of
                    // any group. isJumpServer keeps the choice made by the last data element that
                    // was not a website string, so every vec after that element goes to the same
                    // list.
                    boolean isWebSite = false;
                    boolean isJumpServer = false;
                    while (eventType != XmlPullParser.END_DOCUMENT) { // 文档结束标记
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                            {
                                String name = xpp.getName();
                                // A vec goes to the jump list only if the latest such data element
                                // was m_JumpServerInfo. The m_ServerInfo element that saveXml
                                // writes sets the choice back to false.
                                if (name.equals("vec")) {
                                    (isJumpServer ? this.mJumpServerInfos : this.mServerInfos).add(xpp.getAttributeValue(null, "value"));
                                } else if (name.equals("group")) {
                                    if ("website".equals(xpp.getAttributeValue(null, "name"))) {                    
                                        isWebSite = true;
                                    }
                                } else if ("data".equals(name) && isWebSite && !"bool".equals(xpp.getAttributeValue(null, "type"))) {
                                    final String key = xpp.getAttributeValue(null, "name");                    
                                    final String value = xpp.getAttributeValue(null, "value");                    
                                    this.mWebsiteMap.put(key, value);
                                } else if ("data".equals(name)) {
                                    isJumpServer = "m_JumpServerInfo".equals(xpp.getAttributeValue(null, "name"));
                                }
                                break;
                            }
                            case XmlPullParser.END_TAG: // 结束标记
                            {
                                // The name is compared without case, so a closing GROUP or Group
                                // tag also ends the website section.
                                if (xpp.getName().equalsIgnoreCase("group")) {
                                    isWebSite = false;
                                }
                                break;
                            }
                        }
                        eventType = xpp.next(); // 处理下一个标记
                    }
                    // This is reached only at END_DOCUMENT. An exception in the loop leaves
                    // whatever was already added in the lists and map, while the flag stays false.
                    this.mIsParsedXml = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
            
        }
    }
    
    /**
     * Rebuilds the whole file from memory, overwriting it, then optionally encodes it in place,
     * using the layout parseXml reads back. Any exception is logged and swallowed, so callers get
     * no signal of failure.
     */
    public void saveXml() {
        try {
            Tools.log("save ServerList");
            String pszFilePath = MainApplication.getInstance().getWritablePath() + "/res/Setting/ServerList.xml";
            // The stream opened on the returned file truncates any existing content before the new
            // document is written.
            File f = FileUtil.createFile(pszFilePath);
            FileOutputStream os = new FileOutputStream(f);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlSerializer xmlSerializer = factory.newSerializer();
            xmlSerializer.setOutput(os, "utf-8");
            
//            <root desc="服务器列表" ver="1">
            xmlSerializer.startDocument("utf-8", true);
            xmlSerializer.startTag(null, "root");
            xmlSerializer.attribute("", "desc", "服务器列表");
            xmlSerializer.attribute("", "ver", "1");
            
//            <global>
            xmlSerializer.startTag(null, "global");
            {
//                <data type="include" name="wtypes.h" desc=""/>
                xmlSerializer.startTag(null, "data");        
                // These fixed global entries are written on every save. When read back, each one
                // is a data element outside the website group, so its only effect is to reset
                // isJumpServer to false.
                xmlSerializer.attribute("", "type", "include");
                xmlSerializer.attribute("", "name", "wtypes.h");
                xmlSerializer.attribute("", "desc", "");
                xmlSerializer.endTag(null, "data");
                
//                <data type="include" name="GlobalDefs.h" desc=""/>
                xmlSerializer.startTag(null, "data");        
                xmlSerializer.attribute("", "type", "include");
                xmlSerializer.attribute("", "name", "GlobalDefs.h");
                xmlSerializer.attribute("", "desc", "");
                xmlSerializer.endTag(null, "data");
                
//                <data type="include" name="ClassInfo.h" desc=""/>
                xmlSerializer.startTag(null, "data");        
                xmlSerializer.attribute("", "type", "include");
                xmlSerializer.attribute("", "name", "ClassInfo.h");
                xmlSerializer.attribute("", "desc", "");
                xmlSerializer.endTag(null, "data");
                
//                <data type="includestd" name="string" desc=""/>
                xmlSerializer.startTag(null, "data");        
                xmlSerializer.attribute("", "type", "includestd");
                xmlSerializer.attribute("", "name", "string");
                xmlSerializer.attribute("", "desc", "");
                xmlSerializer.endTag(null, "data");
                
//                <data type="using" name="std::string" desc=""/>
                xmlSerializer.startTag(null, "data");        
                xmlSerializer.attribute("", "type", "using");
                xmlSerializer.attribute("", "name", "std::string");
                xmlSerializer.attribute("", "desc", "");
                xmlSerializer.endTag(null, "data");                
            }
            xmlSerializer.endTag(null, "global");     

//            <class classfile="GameServerList.h" name="GameServerList" desc="">
            xmlSerializer.startTag(null, "class");
            xmlSerializer.attribute("", "classfile", "GameServerList.h");
            xmlSerializer.attribute("", "name", "GameServerList");
            xmlSerializer.attribute("", "desc", "");
            
                //            <group name="ServerList" desc="">
                xmlSerializer.startTag(null, "group");
                xmlSerializer.attribute("", "name", "ServerList");
                xmlSerializer.attribute("", "desc", "");        
                {
                    // The m_ServerInfo vector element is written on every save, with each entry as
                    // a child vec element.
                    xmlSerializer.startTag(null, "data");        
                    xmlSerializer.attribute("", "type", "vector");
                    xmlSerializer.attribute("", "eref", "string");
                    xmlSerializer.attribute("", "name", "m_ServerInfo");
                    xmlSerializer.attribute("", "value", "");
                    xmlSerializer.attribute("", "desc", "");
                    //                <vec value="无|127.0.0.1|9002|1"/>
                    if (this.mServerInfos.size() > 0) {
                        for (int i=0; i<this.mServerInfos.size(); i++) {
                            xmlSerializer.startTag(null, "vec");
                            xmlSerializer.attribute("", "value", this.mServerInfos.get(i));
                            xmlSerializer.endTag(null, "vec");
                        }
                    } else {
                        xmlSerializer.startTag(null, "vec");
                        xmlSerializer.attribute("", "value", "无|127.0.0.1|9002|1");
                        xmlSerializer.endTag(null, "vec");
                    }
                    xmlSerializer.endTag(null, "data");
                    
                    
                    // The jump block is left out when the list is empty, so a later parse leaves
                    // mJumpServerInfos empty.
                    if (this.mJumpServerInfos.size() > 0) {
                        xmlSerializer.startTag(null, "data");        
                        xmlSerializer.attribute("", "type", "vector");
                        xmlSerializer.attribute("", "eref", "string");
                        xmlSerializer.attribute("", "name", "m_JumpServerInfo");
                        xmlSerializer.attribute("", "value", "");
                        xmlSerializer.attribute("", "desc", "");
                        for (int i=0; i<this.mJumpServerInfos.size(); i++) {
                            xmlSerializer.startTag(null, "vec");
                            xmlSerializer.attribute("", "value", this.mJumpServerInfos.get(i));
                            xmlSerializer.endTag(null, "vec");
                        }
                        xmlSerializer.endTag(null, "data");
                    }
                    
                }
                xmlSerializer.endTag(null, "group");        
                
                
//                <group name="website" desc="网站">  
                xmlSerializer.startTag(null, "group");
                xmlSerializer.attribute("", "name", "website");
                xmlSerializer.attribute("", "desc", "网站");
                {
                    // HashMap iteration order is unspecified, so the order of entries in the file
                    // can change between saves.
                    Set<String> set= this.mWebsiteMap.keySet();
                    for (String key : set) {
                        xmlSerializer.startTag(null, "data");        
                        xmlSerializer.attribute("", "type", "string");
                        xmlSerializer.attribute("", "name",  key);
                        // A null map value is written as an empty string, so it reads back as an
                        // empty string rather than null.
                        if (this.mWebsiteMap.get(key) != null) {
                            xmlSerializer.attribute("", "value", this.mWebsiteMap.get(key));
                        } else {
                            xmlSerializer.attribute("", "value", "");
                        }
                        xmlSerializer.attribute("", "desc", "");
                        xmlSerializer.endTag(null, "data");
                    }
                    
                    xmlSerializer.startTag(null, "data");        
                    xmlSerializer.attribute("", "type", "bool");
                    xmlSerializer.attribute("", "name", "m_IsMulti");
                    // The text true or false comes from Config.getInstance().isMulti(). As a bool
                    // entry, it is not loaded into the map by parseXml.
                    if (Config.getInstance().isMulti()) {
                        xmlSerializer.attribute("", "value", "true");
                    } else {
                        xmlSerializer.attribute("", "value", "false");
                    }
                    xmlSerializer.attribute("", "desc", "");
                    xmlSerializer.endTag(null, "data");
                    
                    // The Reyun and Umeng flags are written only when set, and only as bool
                    // entries that parseXml skips.
                    if (ReyunDelegate.hasKey) {
                        xmlSerializer.startTag(null, "data");        
                        xmlSerializer.attribute("", "type", "bool");
                        xmlSerializer.attribute("", "name", "m_IsReyun");
                        xmlSerializer.attribute("", "value", "true");
                        xmlSerializer.attribute("", "desc", "");
                        xmlSerializer.endTag(null, "data");
                    }
                    
                    if (UmengDelegate.hasKey) {
                        xmlSerializer.startTag(null, "data");        
                        xmlSerializer.attribute("", "type", "bool");
                        xmlSerializer.attribute("", "name", "m_IsUmeng");
                        xmlSerializer.attribute("", "value", "true");
                        xmlSerializer.attribute("", "desc", "");
                        xmlSerializer.endTag(null, "data");
                    }
                    
                }
                xmlSerializer.endTag(null, "group");  
                

            xmlSerializer.endTag(null, "class");
//            </class>
            xmlSerializer.endTag(null, "root");
//            </root>
            xmlSerializer.endDocument();
            // The plain file has to be complete and closed before encrypt reopens and rewrites it.
            os.flush();
            os.close();
            // With the flag off, the file stays plain XML, which decrypt also accepts.
            if (GlobalStatus.isEncryptServerList) {
                this.encrypt(); 
            }
        } catch (Exception e) {
            Tools.printExceptionInfo(e);
        }
    }
     
    /**
     * 解密加密过的ServerList.xml
     */
    InputStream decrypt (File file) {
        // Stays null if anything below throws, and parseXml treats null as no data.
        InputStream is = null;
        try {
            StringBuilder sb = new StringBuilder();
                BufferedReader br = null;
                FileInputStream fs = new FileInputStream(file);
                br = new BufferedReader(new InputStreamReader(fs));
                // Each line is rejoined with a newline, so CRLF endings become LF and the text
                // always ends with a newline.
                for (String line = br.readLine(); line != null; line = br.readLine()) {
                    sb.append(line);
                    sb.append("\n");
                }
                br.close();
                fs.close();
                
                // A file shorter than four characters makes substring throw; the catch then leaves
                // the result null.
                String header = sb.substring(0,4);
                if (header.equals("YPK1")) {       //加密的XML
                    Tools.log(" derypte serverlist.xml");
                    String rc4Key = "RC4_KEY_PLACEHOLDER"; 
                    // Drops the four-character YPK1 marker and every newline and tab before Base64
                    // decoding. For example, YPK1 followed by abcd and a newline leaves just abcd.
                    String xmlContent = sb.substring(4).replace("\n", "").replace("\t", "");
                    // encrypt passes the plain bytes through the same RC4Base call with the same
                    // key string, and this call reverses that step.
                    byte[] xmlRC4Decode = RC4.RC4Base(Base64.decode(xmlContent, Base64.DEFAULT), rc4Key);
                    is = new ByteArrayInputStream(xmlRC4Decode);
                } else {                            //没有加密的XML
                    // Any content not starting with YPK1 is passed through unchanged as plain XML
                    // text.
                    Tools.log("serverlist not crypt");
                    is = new ByteArrayInputStream(sb.toString().getBytes());
                }
        } catch (Exception e) {
            Tools.printExceptionInfo(e);
        }
        
        return is;
    }
    
    /**
     * 加密ServerList.xml
     */
    void encrypt () {
        // Meant to run right after saveXml has written plain XML. Run on an already encoded file,
        // it would wrap that content again under a second YPK1 marker.
        try {
            String pszFilePath = MainApplication.getInstance().getWritablePath() + "/res/Setting/ServerList.xml";
            File file = new File(pszFilePath);
            // Without the file there is nothing to encode, and the method returns quietly.
            if (file.exists()) {
                StringBuffer sb = new StringBuffer();    
                
                InputStream is = new FileInputStream(pszFilePath);
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                for (String line = br.readLine(); line != null; line = br.readLine()) {
                    sb.append(line);
                    sb.append("\n");
                }
                br.close();
                is.close();
                
                //key
                String rc4Key = "RC4_KEY_PLACEHOLDER"; 
                // Base64.DEFAULT inserts line breaks, which are removed so the body is one line;
                // decrypt strips newlines anyway.
                String xmlRC4Encode = Base64.encodeToString(RC4.RC4Base(sb.toString().getBytes(), rc4Key), Base64.DEFAULT).replace("\n", "");
                // 包装xml头文件
                xmlRC4Encode = "YPK1" + xmlRC4Encode;
                //新的xml文件
                FileOutputStream fos;
                // The result overwrites the same path, so YPK1 becomes the first four characters,
                // which decrypt checks.
                File xmlFile = new File(pszFilePath);
                fos = new FileOutputStream(xmlFile);
                fos.write(xmlRC4Encode.getBytes());
                fos.close();
            }
            
        } catch (Exception e) {
            Tools.printExceptionInfo(e);
        }
    }
}
