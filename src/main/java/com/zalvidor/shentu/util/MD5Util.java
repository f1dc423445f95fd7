/*
 * Computes MD5 checksums of single files and of whole directory trees, using BangcleCallBack's
 * byte-to-hex conversion. getDirMD5 checks the root and then lets addDirMD5 recurse through
 * subdirectories, filling one shared map keyed by a rewritten path.
 */
package com.zalvidor.shentu.util;

import com.zalvidor.shentu.sdk.bangcle.BangcleCallBack;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class MD5Util {

    // 文件的 md5, 小写十六进制, 读不了返回 null
    public static String getFileMD5(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        // The file is read in 8 KB chunks, so large files are never held in memory whole.
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return BangcleCallBack.bytesToHexString(digest.digest());
        } catch (Exception e) {
            Tools.printExceptionInfo(e);
            return null;
        }
    }

    /**
     * 目录下所有文件的 md5 (含子目录)
     * key: 绝对路径从 from 第一次出现处截起, from 换成 to; 目录不存在返回 null
     */
    public static Map<String, String> getDirMD5(String dirPath, boolean upperCase, String from, String to) {
        if (dirPath == null || !new File(dirPath).isDirectory()) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        addDirMD5(new File(dirPath), upperCase, from, to, map);
        return map;
    }

    private static void addDirMD5(File dir, boolean upperCase, String from, String to, Map<String, String> map) {
        // listFiles gives null for an unreadable directory, which is then skipped silently.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addDirMD5(file, upperCase, from, to, map);
                continue;
            }
            String md5 = getFileMD5(file);
            // A file that cannot be hashed is left out of the map rather than stored with a null
            // value.
            if (md5 == null) {
                continue;
            }
            String key = file.getAbsolutePath();
            // For example, with from "/res/" and to "res/", "/data/app/res/ui/a.png" becomes
            // "res/ui/a.png". A path without from keeps its full absolute form.
            int pos = key.indexOf(from);
            if (pos >= 0) {
                key = to + key.substring(pos + from.length());
            }
            map.put(key, upperCase ? md5.toUpperCase() : md5);
        }
    }
}
