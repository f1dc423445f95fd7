/*
 * Persists launcher and update state as string entries in the private Cocos2dxPrefsFile preference
 * file: version and name strings, sizes, MD5 values, unzip and agreement flags, an agent id and
 * identifiers. Each getter and setter is a thin wrapper over getStringForKey and setStringForKey
 * with a fixed key and default, except the edition MD5 pair, which takes its key from the caller.
 * Booleans are stored as the strings 1 or 0. A single lazily created instance is shared, and it
 * keeps no state of its own.
 */
package com.zalvidor.shentu.db;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreference {
    private static SharedPreference instance = null;
    private SharedPreference() {}
    /**
     * Created on the first call; because the instance has no fields, sharing it only avoids
     * repeated allocation.
     */
    public static SharedPreference getInstance () {
        if (instance == null) {
            instance = new SharedPreference();
        }
        return instance;
    }
    
    /**
     * 获取so的版本号
     * @param activity
     * @return
     */
    public String getSoVersion (Activity activity) {
        // Reads 0 when no version was ever saved, so callers always get a value, even on first
        // launch.
        return this.getStringForKey(activity, "so_version", "0");
    }
    
    /**
     * 设置so的版本号
     * @param activity
     * @param value
     */
    public void setSoVersion (Activity activity, String value) {
        this.setStringForKey(activity, "so_version", value);
    }
    
    public String getSoName (Activity activity) {
        return this.getStringForKey(activity, "so_name", "0");
    }
    
    /**
     * 设置so名称
     * @param activity
     * @param value
     */
    public void setSoName (Activity activity, String value) {
        this.setStringForKey(activity, "so_name", value);
    }
    
    /**
     * The test copies use their own keys, so they never overwrite the values stored by
     * setSoVersion and setSoName.
     */
    public String getTestSoVersion (Activity activity) {
        return this.getStringForKey(activity, "test_so_version", "0");
    }
    
    public void setTestSoVersion (Activity activity, String value) {
        this.setStringForKey(activity, "test_so_version", value);
    }
    
    public String getTestSoName (Activity activity) {
        return this.getStringForKey(activity, "test_so_name", "0");
    }
    public void setTestSoName (Activity activity, String value) {
        this.setStringForKey(activity, "test_so_name", value);
    }
    
 
    /**
     * 获取res 的版本号
     * @param activity
     * @return
     */
    public String getResVersion (Activity activity) {
        return this.getStringForKey(activity, "res_version", "0");
    }
    
    /**
     * 设置res的版本号
     * @param activity
     * @param value
     */
    public void setResVersion (Activity activity, String value) {
        this.setStringForKey(activity, "res_version", value);
    }
    
    /**
     * 获取AgentId
     * @param activity
     * @return
     */
    public String getAgentID (Activity activity) {
        // Defaults to an empty string, unlike the version keys, which default to 0.
        return this.getStringForKey(activity, "agent_id", "");
    }
    
    /**
     * 设置 AgentId
     * @param activity
     * @param value
     */
    public void setAgentID (Activity activity, String value) {
        this.setStringForKey(activity, "agent_id", value);
    }
    
    /**
     * 获取ClientVersion
     * @param activity
     * @return
     */
    public String getClientVersion (Activity activity) {
        return this.getStringForKey(activity, "client_version", "");
    }
    
    /**
     * 设置 ClientVersion
     * @param activity
     * @param value
     */
    public void setClientVersion (Activity activity, String value) {
        this.setStringForKey(activity, "client_version", value);
    }
    
    /**
     * 获取是否是解压的downRes
     * @param activity
     * @return
     */
    public boolean isDownresUnzip (Activity activity) {
        // Only the exact string 1 counts as true; a missing key or any other stored text reads as
        // false.
        return this.getStringForKey(activity, "downres_unzip", "0").equals("1");
    }
    
    /**
     * 设置是否是解压的downRes
     * @param activity
     * @param isUnzip
     */
    public void setDownresIsUnzip (Activity activity, boolean isUnzip) {
        if (isUnzip) {
            this.setStringForKey(activity, "downres_unzip", "1");
        } else {
            this.setStringForKey(activity, "downres_unzip", "0");
        }
    }
    
    /**
     * 获取是否是解压的res
     * @param activity
     * @return
     */
    public boolean isResUnzip (Activity activity) {
        return this.getStringForKey(activity, "res_unzip", "0").equals("1");
    }
    
    /**
     * 设置是否是解压的res
     * @param activity
     * @param isUnzip
     */
    public void setResIsUnzip(Activity activity, boolean isUnzip) {
        if (isUnzip) {
            this.setStringForKey(activity, "res_unzip", "1");
        } else {
            this.setStringForKey(activity, "res_unzip", "0");
        }
    }
    
    /**
     * Opens the same named file on every call, so any setter's key is visible to every getter that
     * uses the same key.
     */
    private String getStringForKey(Activity activity, String key, String defaultValue) {   
        SharedPreferences settings = activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        return settings.getString(key, defaultValue);
    }
    
    private void setStringForKey(Activity activity, String key, String value) {
        SharedPreferences settings = activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // commit writes synchronously and returns only after the write, so an immediate read sees
        // the new value; its boolean result is ignored.
        editor.commit();
    }
    
    /**
     * 获取so文件大小
     * @param activity
     * @return
     */
    public String getSoSize (Activity activity) {
        // The size is kept as text that callers must parse, with 0 returned when nothing was
        // stored.
        return this.getStringForKey(activity, "so_size", "0");
    }
    
    /**
     * 设置so文件大小
     * @param activity
     * @param value
     */
    public void setSoSize (Activity activity, String value) {
        this.setStringForKey(activity, "so_size", value);
    }
    
    /**
     * 获取so文件的md5码
     * @param activity
     * @return
     */
    public String getSoMD5 (Activity activity) {
        return this.getStringForKey(activity, "so_md5", "0");
    }
    
    /**
     * 设置so文件的md5码
     * @param activity
     * @param value
     */
    public void setSoMD5 (Activity activity, String value) {
        this.setStringForKey(activity, "so_md5", value);
    }
    
    /**
     * 获取是否同意user protocol
     * @param activity
     */
    public boolean getAcceptUserProtocol (Activity activity) {
        return this.getStringForKey(activity, "user_protocol", "0").equals("1");
    }
    
    /**
     * 设置用户是否同意user protocol
     * @param activity
     * @param acceptUserProtocol
     */
    public void setAcceptUserProtocol (Activity activity, boolean acceptUserProtocol) {
        if (acceptUserProtocol) {
            this.setStringForKey(activity, "user_protocol", "1");
        } else {
            this.setStringForKey(activity, "user_protocol", "0");
        }
    }
    
    /**
     * Uses the caller's key as given, so it can replace a fixed key above; passing so_md5, for
     * example, would overwrite the value stored by setSoMD5.
     */
    public void setEditionMD5 (Activity activity, String key, String value) {
        this.setStringForKey(activity, key, value);
    }
    
    /**
     * Defaults to 0, while the notice MD5 defaults to an empty string.
     */
    public String getEditionMd5 (Activity activity, String key) {
        return this.getStringForKey(activity, key, "0");
    }
    
    public void setNoticeMD5 (Activity activity, String value) {
        this.setStringForKey(activity, "notice_md5", value);
    }
    
    public String getNoticeMD5 (Activity activity) {
        return this.getStringForKey(activity, "notice_md5", "");
    }
    
    /**
     * st-uuid and random-uuid are separate keys, and each reads back as an empty string until
     * stored.
     */
    public void setUUID (Activity activity, String value) {
        this.setStringForKey(activity, "st-uuid", value);
    }
    
    public String getUUID (Activity activity) {
        return this.getStringForKey(activity, "st-uuid", "");
    }
    
    public void setRandomUUID(Activity activity, String value) {
        this.setStringForKey(activity, "random-uuid", value);
    }
    public String getRandomUUID(Activity activity) {
        return this.getStringForKey(activity,"random-uuid", "");
    }
}
