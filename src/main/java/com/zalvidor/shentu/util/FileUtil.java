/*
 * File-system helpers: creating directories and files, copying, recursive deletion, and cutting
 * names and suffixes out of paths or URLs. I/O errors are logged through Tools rather than thrown.
 * Callers see a null, false or empty result on failure, except with createFile, which returns the
 * File either way.
 */
package com.zalvidor.shentu.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    // 创建目录, 失败返回 null
    public static File createDir(String dirPath) {
        File dir = new File(dirPath);
        // isDirectory is checked first because mkdirs returns false for a directory that already
        // exists.
        if (dir.isDirectory() || dir.mkdirs()) {
            return dir;
        }
        return null;
    }

    public static File createFile(String path) {
        // Deletes any old file, so the result is a new empty file.
        return createFile(path, true);
    }

    // 创建文件和上级目录, deleteOld 时先删掉旧文件
    public static File createFile(String path, boolean deleteOld) {
        File file = new File(path);
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                // The mkdirs result is ignored. A failure surfaces as the IOException from
                // createNewFile.
                parent.mkdirs();
            }
            if (deleteOld && file.exists()) {
                file.delete();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            Tools.printExceptionInfo(e);
        }
        return file;
    }

    // 复制文件
    public static boolean saveFile(File src, String destPath) {
        try {
            // Canonical forms resolve "..", "." and links, so two spellings of the same file are
            // caught before the destination stream truncates it.
            if (src.getCanonicalPath().equals(new File(destPath).getCanonicalPath())) {
                return true;    // 同一个文件, 不能边读边清空
            }
            // createFile creates the destination's parent directories and replaces any old
            // destination with an empty file before copying.
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(createFile(destPath))) {
                copy(in, out);
            }
            return true;
        } catch (IOException e) {
            Tools.printExceptionInfo(e);
            return false;
        }
    }

    public static boolean saveFile(String srcPath, String destPath) {
        return saveFile(new File(srcPath), destPath);
    }

    // 把输入流全部写到输出流, 不关闭
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        // The caller owns both streams and must close them.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    // 路径或链接中的文件名, 去掉参数
    public static String getFileNameWithSuffix(String pathOrUrl) {
        if (pathOrUrl == null) {
            return "";
        }
        String path = pathOrUrl;
        int pos = path.indexOf('?');
        if (pos >= 0) {
            path = path.substring(0, pos);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    // 扩展名, 不带点
    public static String getFileSuffix(String path) {
        String name = getFileNameWithSuffix(path);
        // Only the last dot counts, so "a.tar.gz" gives "gz". A name with no dot gives "".
        int pos = name.lastIndexOf('.');
        return pos >= 0 ? name.substring(pos + 1) : "";
    }

    // 文件所在目录
    public static String getLastFileDir(String path) {
        // Only '/' separators are recognised. "a/b/c.txt" gives "a/b", and "c.txt" gives "".
        int pos = path.lastIndexOf('/');
        return pos >= 0 ? path.substring(0, pos) : "";
    }

    // 目录路径的最后一级名字
    public static String getLastFileDirName(String dirPath) {
        // Takes the text after the last '/', so "x/GUIRes" gives "GUIRes". A path ending in '/'
        // gives "".
        return getFileNameWithSuffix(dirPath);
    }

    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // listFiles returns null for a plain file, which ends the recursion. Children are removed
        // first because a non-empty directory cannot be deleted. Only the top-level delete decides
        // the return value.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }

    public static boolean deleteFile(String path) {
        return deleteFile(new File(path));
    }
}
